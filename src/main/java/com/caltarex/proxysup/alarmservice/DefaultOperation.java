package com.caltarex.proxysup.alarmservice;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class displays information regarding alarm status.
 *
 */
public class DefaultOperation {
    /**
     * Pattern gives "yyyy/MM/dd HH:mm:ss" with one space, in the JVM default time zone.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd' 'HH:mm:ss");
	
    private long timestamp=0;
    private String displayTimeStamp=null;
	private String message=null;
	private String who=null;
	
    /**
     * Init the Operation object with a time stamp, a user name and a message
	 * @param time in system milliseconds
	 * @param who user name
	 * @param msg operation message
	 */
	public DefaultOperation(long time, String who, String msg) {
		// The message may be null; serialization stores it as "" and reading turns that back into
		// null.
		timestamp=time; this.who=who; message=msg;
    }
    
    /**
     * Returns operation time stamp that is the number of system
     * milliseconds that elapsed since 1st January 1970.
	 * @return the time
     */
    public long getTimeStamp() {
		return timestamp;
    }
    
    /**
     * Returns operation time stamp under readable format.
     * The format is CCYY/MM/DD &lt space &gt HH:Mm:SS
	 * @return the time stamp
     */
    public String getDisplayTimeStamp() {
    	// Formatted once and cached, which holds because the timestamp never changes after
    	// construction.
    	if(displayTimeStamp==null)
    		synchronized (df) { displayTimeStamp = df.format(new Date(timestamp)); }
		return displayTimeStamp;
    }
    
	/**
	 * Returns status message
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	public String getWho() {
		return who;
	}
	/**
	 * Returns untagged operation text. No formatting occurs nor checking
	 * about target status.
	 * @return the result
	 */
	@Override
	public String toString() { return getDisplayTimeStamp()+";"+who+";"+message; }
}
