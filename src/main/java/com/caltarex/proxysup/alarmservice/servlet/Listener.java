package com.caltarex.proxysup.alarmservice.servlet;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.api.AlarmMessage;
import com.caltarex.mgmt.api.AlarmService;

/**
 * This class is independent from any Servlet implementation and can be used
 * as such.
 * It aims to provide a simple API to get database's original FastEntry object
 * containing the complete set of events over your AlarmMessage set.
 */
public class Listener implements Runnable {

	private int dbid = 0;
	private String dbhost = null;
	private int dbport = 0;
	private FastCache db = null;
	private Thread th = null;
	private volatile boolean running = false;
	private AlarmDisplay listener = null;
	private AlarmService almsrv = null;
	
	/**
	 * 
	 * @param dbid the database identifier, between 10 and 255.
	 * @param dbhost the database's IP address as String or URL.
	 * @param dbport the database's targeted port.
	 * @param almsrv AlarmService's instance capable of handling AlarmMessages.
	 */
	public Listener(int dbid, String dbhost, int dbport, AlarmService almsrv) {
		this.dbid = dbid;
		this.dbhost = dbhost;
		this.dbport = dbport;
		this.almsrv = almsrv;
		// Bad parameters are rejected before any thread exists.
		if ((dbid < 10) || (dbid > 255) 
				|| (dbhost == null) || (almsrv == null)) {
			throw new RuntimeException("Invalid database parameter");
		}
	}
	
	/**
	 * Each call starts a new thread; stop ends it.
	 */
	public void start() {
		th = new Thread(this);
		running = true;
		th.start();
	}
	
	/**
	 * The outer loop reconnects: after any failure it waits 2 s and registers again. The display
	 * is wiped on each connect because initial-content events (code 1) repopulate it.
	 */
	public void run() {
		try {
			db = new FastCache();
				
			while (running) {
				try {	
					db.setListenCriteria(dbid, 39, null);
					db.activateListener(false);

					listener.removeAllAlarms(); // wipes it clean
					
					while (running) {
						try {
							FastCache.Entry event = db.getEvent();
							
							if (event != null) {
								AlarmMessage msg;
									
								// Event codes other than 1, 32, 2 and 4 are ignored.
								switch (event.getEvent()) {
								case 1:  // initial content
								case 32: // created
									msg = almsrv.fromByteArray(event.getValue());
									if (msg != null) {
										listener.addAlarm(event.getKey(), msg);
									}
									break;
									
								case 2: // modified
									msg = almsrv.fromByteArray(event.getValue());
									listener.updateAlarm(event.getKey(), msg);
									break;
									
								case 4: // removed
									listener.removeAlarm(event.getKey());
									break;
								}
							}
						}
						catch (FastCacheException e) {
							// A cache error ends the thread only when stopping; otherwise it drops
							// to the retry loop.
							if (!running)
								return;
							throw new Exception();
						}
					}
				} catch (Exception e) {
					if (!running)
						return;

					try {
						if (!running)
							return;
						Thread.sleep(2000);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		} catch(FastCacheException fce) {
			fce.printStackTrace();
			if (!running) {
				return;
			}
		}
	}
	
	/**
	 * Shutdown cleanly the listener.
	 */
	public void stop() {
		// Disconnecting makes a getEvent call in progress throw, and the thread then ends.
		running = false;
		if (db != null)
			db.disconnect();
	}
	

        public void setListener(AlarmDisplay listener) {
            this.listener = listener;
        }
}
