package com.caltarex.mgmt.manager;

import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.bos.AppState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Stand-in for the management server connection. Manager events are read from standard input,
 * one a line, fields split on ';':
 * <pre>
 * alarm;host;application;instance;level;code;message
 * up;host;application;instance;version[;counter...]
 * update;host;application;instance;version[;counter...]
 * down;host;application;instance
 * dbfailure
 * </pre>
 * A malformed line is reported on standard error and skipped.
 */
public class Manager {

	private ManagerInterface callbacks;
	private volatile boolean running = false;

	public Manager(ManagerInterface callbacks) {
		this.callbacks = callbacks;
	}

	public void start() throws ManagerException {
		if (running)
			throw new ManagerException("manager already started");
		running = true;
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		Thread t = new Thread(() -> {
			try {
				String line;
				while (running && (line = in.readLine()) != null) {
					if (running && line.trim().length() > 0)
						deliver(line.trim());
				}
			} catch (Exception e) {
				System.err.println("manager: " + e);
			}
		}, "manager-events");
		t.setDaemon(true);
		t.start();
	}

	private void deliver(String line) {
		String[] f = line.split(";", line.startsWith("alarm;") ? 7 : -1);
		try {
			if (f[0].equals("alarm") && f.length == 7)
				callbacks.alarmReceived(new Alarm(f[1], f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5]),
					f[6], new Date()));
			else if ((f[0].equals("up") || f[0].equals("update")) && f.length >= 5) {
				int[] counters = new int[f.length - 5];
				for (int i = 0; i < counters.length; i++)
					counters[i] = Integer.parseInt(f[5 + i]);
				AppState state = new AppState(f[1], f[2], f[3], f[4], counters);
				if (f[0].equals("up"))
					callbacks.activeApplicationAdded(state);
				else
					callbacks.activeApplicationUpdated(state);
			} else if (f[0].equals("down") && f.length == 4)
				callbacks.activeApplicationRemoved(new AppState(f[1], f[2], f[3], null, new int[0]));
			else if (f[0].equals("dbfailure") && f.length == 1)
				callbacks.databaseFailure();
			else
				System.err.println("manager: malformed event skipped [" + line + "]");
		} catch (NumberFormatException e) {
			System.err.println("manager: malformed event skipped [" + line + "]");
		}
	}

	public void stopNow() {
		running = false;
	}

	public void sendApplicationCommand(String instance, int command) throws ManagerException {
		System.out.println("manager: command " + command + " sent to instance " + instance);
	}
}
