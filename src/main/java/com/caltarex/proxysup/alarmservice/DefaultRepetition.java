package com.caltarex.proxysup.alarmservice;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is used to display repetition of an alarm and its associated status
 * message.
 * 
 */
public class DefaultRepetition {
    /**
     * Same pattern as DefaultOperation, so repetition and operation lines show matching time
     * stamps.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd' 'HH:mm:ss");

    private long timestamp = 0;
    private String displayTimeStamp = null;
    private String message = null;

    /**
     * Init the Repetition object with a time stamp and ... a message
     * 
     * @param time
     *            system milliseconds time
     * @param msg
     *            stack trace that should be associated with the alarm message
     */
    public DefaultRepetition(long time, String msg) {
        // The time is in milliseconds; the display string is built lazily from it and then cached.
        timestamp = time;
        this.message = msg;
    }

    /**
     * Returns alarm message time stamp that is the number of system
     * milliseconds that elapsed since 1st January 1970.
     */
    public synchronized long getTimeStamp() {
        return timestamp;
    }

    /**
     * Returns alarm repetition time stamp under readable format. The format is
     * CCYY/MM/DD &lt space &gt HH:Mm:SS
     */
    public synchronized String getDisplayTimeStamp() {
        // Cached on first use; setMessage never changes the time, so the cache stays valid.
        if (displayTimeStamp == null)
            synchronized (df) { displayTimeStamp = df.format(new Date(timestamp)); }
        return displayTimeStamp;
    }

    /**
     * Returns alarm repetition stack trace.
     */
    public synchronized String getMessage() {
        return message;
    }

    /**
     * Set alarm repetition stack trace.
     */
    public synchronized void setMessage(String msg) {
        // Synchronized with the getters, so readers see the latest message set on this instance.
        message = msg;
    }

    /**
     * Returns untagged repetition line
     */
    @Override
    public synchronized String toString() {
        // A null message prints as "null".
        return getDisplayTimeStamp() + ";" + message;
    }
}
