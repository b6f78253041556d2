/*
 * Sorts DisplayableAlarm entries by the timestamp on the last repetition of each alarm's message.
 * It serves both as a named AlarmIndex and as the Comparator that AlarmDisplay.selectIndex passes
 * to Arrays.sort. compare reads the direction chosen through setOrdering on every call, so the
 * direction must be set before the sort runs.
 */
package com.caltarex.proxysup.alarmservice.indexes;

import com.caltarex.mgmt.api.AlarmIndex;
import com.caltarex.mgmt.api.AlarmMessage;
import com.caltarex.proxysup.alarmservice.DefaultRepetition;
import com.caltarex.proxysup.alarmservice.servlet.DisplayableAlarm;

import java.util.Comparator;
import java.util.Vector;

public class DateAlarmIndex implements AlarmIndex, Comparator {

	private String name = "Date";

	// both orderings (1 and 2) are supported
	private int sortOrders = 3;

	// 1 = ascending, 2 = descending
	private int currentSortOrder = 2;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.caltarex.mgmt.api.AlarmIndex#getName()
	 */
	public String getName() {
		return name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.caltarex.mgmt.api.AlarmIndex#setName(java.lang.String)
	 */
	public void setName(String name) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.caltarex.mgmt.api.AlarmIndex#getSupportedOrdering()
	 */
	public int getSupportedOrdering() {
		return sortOrders;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.caltarex.mgmt.api.AlarmIndex#setSupportedOrdering(int)
	 */
	public void setSupportedOrdering(int orders) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.caltarex.mgmt.api.AlarmIndex#setOrdering(int)
	 */
	public void setOrdering(int order) {
		// Values other than 1 or 2 are ignored, which keeps the previous direction; that starts as
		// descending.
		if (order == 1 || order == 2)
			currentSortOrder = order;
	}

	public int compare(Object o1, Object o2) {
		// A null argument also fails instanceof, so nulls raise this ClassCastException rather
		// than a NullPointerException.
		if (!(o1 instanceof DisplayableAlarm) || !(o2 instanceof DisplayableAlarm))
			throw (new ClassCastException("Both objects to be compared are not of class DisplayableAlarm ( " + (o1 != null ? o1.getClass().getName() : "null") + " and "
					+ (o2 != null ? o2.getClass().getName() : "null") + " )"));

		// Descending flips the sign. With stamps 100 and 200, ascending gives -1 and descending
		// gives 1, which puts the newer alarm first.
		return Long.compare(extractUnixDate((DisplayableAlarm) o1), extractUnixDate((DisplayableAlarm) o2)) * (currentSortOrder == 2 ? -1 : 1);
	}

	public boolean equals(Object o) {
		return o instanceof DateAlarmIndex;
	}

	private long extractUnixDate(DisplayableAlarm alm) {
		long result = 0L;

		AlarmMessage query = alm.getAlarm();
		if (query != null) {
			Vector reps = query.getRepetitions();
			DefaultRepetition curr = null;
			// lastElement throws on an empty vector, so a non-null repetition list must hold at
			// least one entry. An alarm with no message or no list counts as time 0 and sorts as
			// the oldest.
			if (reps != null && ((curr = (DefaultRepetition) reps.lastElement()) != null)) {
				result = curr.getTimeStamp();
			}
		}

		return result;
	}

}
