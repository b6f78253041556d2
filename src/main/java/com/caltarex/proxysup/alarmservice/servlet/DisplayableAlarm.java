/*
 * Pairs an alarm's key with its current AlarmMessage and a representation value that stays -1
 * until set. Its static methods convert keys to and from uppercase hex strings so that keys can
 * travel as text.
 */
package com.caltarex.proxysup.alarmservice.servlet;

import com.caltarex.mgmt.api.AlarmMessage;

public class DisplayableAlarm {

	private byte[] key = null;

	private AlarmMessage alarm = null;

	private int representation = -1;

	public DisplayableAlarm(byte[] key, AlarmMessage alarmMessage) {
		this.key = key;
		alarm = alarmMessage;
	}

	public byte[] getKey() {
		return key;
	}

	public AlarmMessage getAlarm() {
		return alarm;
	}

	public void setAlarm(AlarmMessage alm) {
		this.alarm = alm;
	}

	public void setRepresentation(int r) {
		this.representation = r;
	}

	public int getRepresentation() {
		return this.representation;
	}

	private static final String[] hexTable = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

	public static String keyToString(byte[] key) {
		StringBuffer sb = null;

		if (key != null) {
			sb = new StringBuffer();
			for (int y = 0; y < key.length; y++) {
				int b = key[y] & 0x00FF;
				// Writes the upper nibble and then the lower one. Byte 0xAB (171) gives (171 - 11)
				// / 16 = 10, which is "A", and 171 & 15 = 11, which is "B".
				sb.append(hexTable[(b - (b % 16)) / 16]).append((hexTable[b & 0x000F]));
			}
			return sb.toString();
		} else
			return null;
	}

	public static byte[] stringToKey(String key) {
		if (key == null)
			return null;
		else
			try {
				byte[] tags = new byte[key.length() / 2];
				for (int y = 0; y < key.length(); y += 2) {
					// Each two-character pair is read as hex through the "#" prefix that
					// Integer.decode accepts, then narrowed to a byte, so "FF" gives 255 and is
					// stored as -1. An odd length or a non-hex pair throws, and the method then
					// returns null.
					int b = Integer.decode("#" + key.substring(y, y + 2)).intValue();
					tags[y / 2] = (byte) b;
				}

				// we check here the validity of the alarm string. If ovalue is
				// spoofed, the decode call will fail.
				return tags;
			} catch (Exception e) {
				return null;
			}
	}

}
