package com.caltarex.supervision.agent;

import com.caltarex.supervision.agent.pdus.NxTrap;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Stand-in for the SNMP supervision agent's trap sender: each trap is one UDP datagram to the
 * trap host and port, its text the trap's class name and the values of its getters,
 * "name getA=1 getB=x".
 */
public class NxTrapConnectionHandler {

	private static String host = null;
	private static int port = 0;

	public static void setTrapAgentInfo(String traphost, int trapport) {
		host = traphost;
		port = trapport;
	}

	public static void sendTrap(NxTrap trap) {
		StringBuilder text = new StringBuilder(trap.getClass().getName());
		Method[] methods = trap.getClass().getMethods();
		Arrays.sort(methods, Comparator.comparing(Method::getName));
		try (DatagramSocket socket = new DatagramSocket()) {
			for (int i = 0; i < methods.length; i++) {
				Method m = methods[i];
				if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class)
					text.append(' ').append(m.getName()).append('=').append(m.invoke(trap));
			}
			byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
		} catch (Exception e) {
			System.err.println("trap to " + host + ":" + port + " not sent: " + e);
		}
	}
}
