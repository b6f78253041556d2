/*
 * Sets up and runs a supervision agent process: init reads the configuration into a
 * ManagerBinding, together with the statistics, SNMP and alarm services it feeds, and writes the
 * configuration to resource/proxysup.properties. run needs init to have assigned logger and mbind
 * first. It holds this object's monitor and loops, alternating an SNMP pass with a statistics pass
 * separated by a wait. propertyChanged, handleEvent and stop change the shared state (statsFreq,
 * the SNMP switch, the license id, running) and call notify, so the waiting loop picks up the
 * change at once. When running goes false, the loop stops the binding, flushes the log and ends
 * the process.
 */
package com.caltarex.proxysup.agent;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.ConfigListener;

import com.caltarex.licensemgr.interfaces.LicenseMgr;
import com.caltarex.licensemgr.interfaces.LicenseMgrEvent;
import com.caltarex.licensemgr.interfaces.LicenseMgrListener;
import com.caltarex.licensemgr.kernel.LicenseMgrImpl;
import com.caltarex.mgmt.api.AlarmCustomFormat;
import com.caltarex.mgmt.api.AlarmDynamicFormat;
import com.caltarex.mgmt.api.AlarmPersistentFormat;
import com.caltarex.mgmt.api.AlarmService;
import com.caltarex.mgmt.api.AlarmServiceException;
import com.caltarex.mgmt.reporter.ReportingHandler;
import com.caltarex.mgmt.reporter.ReportingHandlerParams;
import com.caltarex.proxysup.snmpservice.SnmpService;
import com.caltarex.supervision.agent.NxSupervisionAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Reporting handler that also listens for configuration changes and license events; all of its
 * behaviour goes through the single ManagerBinding held in mbind.
 */
public class ProxySupervision extends ReportingHandler implements ConfigListener, LicenseMgrListener {

	/**
	 * Passed to ReportingHandlerParams.setVersion in main.
	 */
	private static final int VERSION = 131073;
	/**
	 * Loop flag for run; it is set false by stop or by an interrupt, always under this object's
	 * monitor.
	 */
	private boolean running = false;
	private ManagerBinding mbind = null;
	private NxSupervisionAgent myAgent = null;
	/**
	 * License id returned by haveLicenseFor; null means no license is held. isSnmpLicenseEnabled
	 * tests only this field, and it is reset to null when the license is released in stop or on a
	 * type 1 license event.
	 */
	private java.lang.Integer nLicenseEnabled = null;
	private int xmlport = 15656;
	private String mibpackage = null;
	private AlarmService alarmService = null;
	private SnmpService snmpService = null;
	private StatsService statsService = null;
	private Tracer logger = null;
	private LicenseMgr licmgr = new LicenseMgrImpl();
	/**
	 * Seconds between statistics passes in run; zero or a negative value makes run wait until
	 * something calls notify.
	 */
	private int statsFreq = 0;

	public ProxySupervision(ReportingHandlerParams p) throws Exception {
		super(p);
	}

	/**
	 * The steps run in order: tracer, license identity, listeners, binding, watched applications,
	 * stats service, SNMP service, alarm service, then the properties file. A null config, a
	 * missing ManagerBinding, a null AlarmService or an AlarmServiceException aborts with
	 * ConfigException, and whatever was already wired stays in place.
	 */
	public void init(Config config) throws ConfigException {
		if (config == null)
			throw new ConfigException("Invalid config reference (null) received");

		// Must run first, because every later step logs through the tracer obtained here.
		TracerManager.init(config, monParams.getApplInstance());
		logger = TracerManager.getTracer();

		licmgr.setAppName(monParams.getApplName());
		licmgr.setInstanceName(monParams.getApplInstance());
		licmgr.setHostname(monParams.getApplHost());

		// Register to Config service so that we are notified of any
		// changes to specific configuration properties.
		config.registerListener(this, "proxysup.*");
		// With these two registrations, propertyChanged only receives keys starting with proxysup.
		// or stats.service.
		config.registerListener(this, "stats.service.*");

		mbind = ManagerBinding.getInstance();
		if (mbind == null) {
			if (logger.isEnabled(4))
				logger.logWarn("could not create an " + "ManagerBinding instance. Supervision will fail.");
			throw new ConfigException("Could not create an " + "ManagerBinding instance");
		}

		// The binding gets the database address before any application is started in it.
		mbind.configureBinding(monParams.getDbAddr(), monParams.getDbPort());

		// look for apps to monitor

		changeWatchedApps(config.getStringVector("proxysup.watchedmibs", ",", null));
		mbind.supportLegacyTraps(config.getBoolean("proxysup.nolegacymessages", false));

		// load statistics services
		statsFreq = config.getInt("stats.service.frequency", 0);
		if (logger.isEnabled(7)) {
			logger.logDebug("Statistics logging frequency set to [" + statsFreq + "] seconds");
		}
		// The stats service is handed to the binding, which calls it during runStats passes.
		statsService = new StatsService(config);
		if (statsService != null) {
			statsService.setApplicationByName(config.getBoolean("stats.service.appbyname", true));
			mbind.setStatsService(statsService);
		} else {
			if (logger.isEnabled(3))
				logger
					.logErr("Could not instanciate statistics "
						+ "service. Logging of counters will not take place.");
		}

		// load SNMP services
		snmpService = new SnmpService();

		if (snmpService != null) {
			snmpService.setLogger(logger);
			// The trap host defaults to null and the trap port to 0 when the keys are absent.
			snmpService.setTrapConfiguration(config.getString("proxysup.traps.host", null), config.getInt(
					"proxysup.traps.port", 0));
			snmpService.setXMLPort(config.getInt("proxysup.xmlport", 15656));
			snmpService.setMibPackage(config.getString("proxysup.mibpackage", "com.caltarex.supervision.mibs"));
			snmpService.setEnabled(config.getBoolean("proxysup.enablesnmp", true));
			mbind.setSnmpService(snmpService);
		} else {
			if (logger.isEnabled(3))
				logger.logErr("Could not instanciate " + "SnmpService instance.  SNMP Support will not "
					+ "be enabled.");
		}

		// instanciate implementations of the alarm service
		// according to what is specified in the configuration
		Properties props = System.getProperties();
		// Both names go into the JVM system properties ahead of AlarmService.getInstance() below,
		// so they are already set when the instance is obtained.
		props.setProperty("alarm.service.implementation", config.getString("alarm.service.implementation"));
		props.setProperty("alarm.message.implementation", config.getString("alarm.message.implementation"));
		if (logger.isEnabled(7)) {
			logger.logDebug("Using alarm.service."
				+ "implementation [" + config.getString("alarm.service.implementation") + "]");
			logger.logDebug("Using alarm.message." + "implementation ["
				+ config.getString("alarm.message.implementation") + "]");
		}
		alarmService = AlarmService.getInstance();

		if (alarmService == null)
			throw new ConfigException("Could not get a " + "valid instance of AlarmService.");

		String dynConnInfo = null, persConnInfo = null;
		try {
			// Without the key, the dynamic connection string is built from the launch parameters,
			// e.g. address dbhost and port 5000 give "dbhost:5000".
			dynConnInfo = config.getString("alarm.service.dynconninfo", monParams.getDbAddr() + ":"
				+ monParams.getDbPort());
			persConnInfo = config.getString("alarm.service.persconninfo", "alarmlog");
			if (logger.isEnabled(7)) {
				logger.logDebug("service implemenation is ["
					+ config.getString("alarm.service.implementation") + "], message " + "implementation is ["
					+ config.getString("alarm.message.implementation") + "], persconninfo is ["
					+ persConnInfo + "], dynconninfo is [" + dynConnInfo + "]");
			}

			// After init, the maximum lifespan is read in days and turned into seconds: 2 days
			// gives 2 * 86400 = 172800.
			alarmService.init(logger, persConnInfo, dynConnInfo);

			// set maximum alarm lifespan and purging setup
			alarmService.setMaxLifespan(config.getInt("proxysup.almsrv.maxtime", 0) * 60 * 60 * 24);
			alarmService.setClearTimeout(config.getInt("proxysup.almsrv.cleartimeout", 0));

			// load custom formatters for persistent/dynamic alarms
			String tmpval = config.getString("proxysup.almsrv.perscustomlogfmt", null);
			// The optional class name is loaded by reflection and cast to AlarmCustomFormat. It is
			// installed only if it is also an AlarmPersistentFormat; otherwise it is ignored. A
			// missing class, a failed cast or a failed construction is caught and logged below,
			// and init carries on.
			Class tmpclass = null;
			if ((tmpval != null) && (tmpval.trim().length() > 0)) {
				try {
					tmpclass = Class.forName(tmpval.trim());
					if (tmpclass != null) {
						// Class.newInstance needs an accessible no-argument constructor.
						AlarmCustomFormat tmpformatter = (AlarmCustomFormat) tmpclass.newInstance();
						if (tmpformatter != null
								&& tmpformatter instanceof AlarmPersistentFormat) {
							if (!alarmService
								.setCustomFormatHandler(tmpformatter)) {
								if (logger.isEnabled(3))
									logger.logErr("Could not set "
										+ "custom persistent logger on alarm service. The "
										+ "alarm service probably does not support custom "
										+ "loggers.");
							}
						}
					}
				} catch (Exception e) {
					if (logger.isEnabled(3))
						logger.logErr("Could not instanciate " + "custom persistent logger", e);
				}
			}

			// Same steps as the persistent formatter, except that the instance must be an
			// AlarmDynamicFormat.
			tmpval = config.getString("proxysup.almsrv.dyncustomlogfmt", null);
			tmpclass = null;
			if ((tmpval != null) && (tmpval.trim().length() > 0)) {
				try {
					tmpclass = Class.forName(tmpval.trim());
					if (tmpclass != null) {
						AlarmCustomFormat tmpformatter = (AlarmCustomFormat) tmpclass.newInstance();
						if (tmpformatter != null && tmpformatter instanceof AlarmDynamicFormat) {
							if (!alarmService
								.setCustomFormatHandler(tmpformatter)) {
								if (logger.isEnabled(3))
									logger.logErr("Could not set "
										+ "custom dynamic logger on alarm service. The "
										+ "alarm service probably does not support custom "
										+ "loggers.");
							}
						}
					}
				} catch (Exception e) {
					if (logger.isEnabled(3))
						logger.logErr("Could not instanciate " + "custom dynamic logger", e);
				}
			}
		} catch (AlarmServiceException ase) {
			// The reference is cleared and the error turned into ConfigException, so init fails
			// and the binding never receives a half-initialised alarm service.
			alarmService = null;
			if (logger.isEnabled(3))
				logger.logErr("Could not initialise the alarm service", ase);
			throw new ConfigException("Could not initialise the alarm service");
		}
		if (logger.isEnabled(7))
			logger.logDebug("Alarm Service successfully started");
		// Reached only after the alarm service initialised without an AlarmServiceException.
		mbind.setAlarmService(alarmService);

		// allow webadmin to find us
		config.setProperty("proxysup.instancename", monParams.getApplInstance());
		// Written after proxysup.instancename is set, so the dumped file contains it.
		dumpProperties(config);
	}

	/**
	 * Runs under the monitor so that clearing running and the notify reach run together; the
	 * notify wakes a waiting run, which then sees running false and leaves its loop. The file
	 * written by dumpProperties is deleted, the stats service is released, and any held license is
	 * returned.
	 */
	public void stop() {
		synchronized (this) {
			running = false;
			try {
				File resource = new File("resource/proxysup.properties");
				if ((resource != null) && (resource.exists())) {
					resource.delete();
				}
			} catch (Exception nfe) {
				if (logger.isEnabled(7))
					logger.logDebug("Failed to remove " + "resource/proxysup.properties.", nfe);
			}

			// no longer allowed to get statistics
			if (statsService != null) {
				statsService.release();
			}

			if (nLicenseEnabled != null) {
				licmgr.releaseLicenseFor(nLicenseEnabled);
				nLicenseEnabled = null;
			}

			// advance to notified state so that we are not still in "wait()"
			// cycle when the service exits
			notify();
		}
	}

	/**
	 * Overwrites resource/proxysup.properties with the whole configuration; the stream is closed
	 * in finally even when writeTo fails. Errors are only logged, so init and propertyChanged go
	 * on.
	 */
	public void dumpProperties(Config config) {
		try {
			FileOutputStream w = new FileOutputStream("resource/proxysup.properties");
			if (w != null) {
				try {
					config.writeTo(w);
				} finally {
					w.close();
				}
				w = null;
			}
		} catch (Exception ce) {
			if (logger.isEnabled(3))
				logger.logErr("Non fatal error: could not write proxysup "
					+ "resource. Webadmin will fail but service is ok.", ce);
		}
	}

	/**
	 * Every command code falls to the empty default, so commands have no effect.
	 */
	public void applCommand(int fd, int[] requestId, String[] values) {
		switch (fd) {
			default:
				break;
		}
	}

	/**
	 * No statistics are reported through this handler; the array is always empty.
	 */
	public int[] getStatInfo() {
		return new int[0];
	}

	/**
	 * Each key is tested against every name independently, so one call can act on several keys.
	 * The SNMP switch and the statistics frequency notify the run loop, so the new value takes
	 * effect without waiting out the current timeout: with statsFreq 0, run sits in wait(); a
	 * change to 30 wakes it, runStats runs once, and the following waits last 30 seconds.
	 */
	public void propertyChanged(Config config, String[] keys) throws ConfigException {
		// Look for any changes that we are concerned with. The set of
		// properties passed in should be from the set that we registered
		// interest in.
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].equals("proxysup.watchedmibs")) {
				if (logger.isEnabled(7))
					logger.logDebug("handling [" + keys[i] + "] " + "property change notification");
				changeWatchedApps(config.getStringVector(keys[i], ",", null));
			}
			if (keys[i].equals("proxysup.almsrv.indexes")) {
				if (logger.isEnabled(7))
					logger.logDebug("handling [" + keys[i] + "] " + "property change notification");
				dumpProperties(config);
			}
			if (keys[i].equals("proxysup.enablesnmp")) {
				if (logger.isEnabled(7))
					logger.logDebug("handling [" + keys[i] + "] " + "property change notification");
				snmpService.setEnabled(config.getBoolean("proxysup.enablesnmp", true));
				synchronized (this) {
					// make sure we are not still sleeping
					notify();
				}
			}
			if (keys[i].equals("proxysup.nolegacymessages")) {
				if (logger.isEnabled(7))
					logger.logDebug("handling [" + keys[i] + "] " + "property change notification");
				mbind.supportLegacyTraps(config.getBoolean("proxysup.nolegacymessages", false));
			}
			// Same conversion as in init: the configured value is in days and is stored in
			// seconds.
			if (keys[i].equals("proxysup.almsrv.maxtime")) {
				// update the maximum alarm lifespan
				alarmService.setMaxLifespan(config.getInt("proxysup.almsrv.maxtime", 0) * 60 * 60 * 24);
				if (logger.isEnabled(7))
					logger.logDebug("handling [" + keys[i] + "] " + "property change notification");
			}
			if (keys[i].equals("proxysup.almsrv.cleartimeout")) {
				// update the timeout on cleared permanent alarms
				alarmService.setClearTimeout(config.getInt("proxysup.almsrv.cleartimeout", 0));
				if (logger.isEnabled(7))
					logger.logDebug("handling [" + keys[i] + "] " + "property change notification");
			}
			if (keys[i].equals("stats.service.frequency")) {
				if (logger.isEnabled(7))
					logger.logDebug("handling [" + keys[i] + "] " + "property change notification");
				statsFreq = config.getInt("stats.service.frequency", 0);
				// wake up to inform of change
				synchronized (this) {
					// make sure we are not still sleeping
					notify();
				}
			}
			if (keys[i].equals("stats.service.appbyname")) {
				if (logger.isEnabled(7))
					logger.logDebug("handling [" + keys[i] + "] " + "property change notification");
				if (statsService != null)
					statsService.setApplicationByName(config.getBoolean("stats.service.appbyname", true));
			}
		}
	}

	/**
	 * wait releases the monitor, which lets the synchronized sections of stop, propertyChanged and
	 * handleEvent run meanwhile. While the binding is disabled, the loop checks again every
	 * second. Otherwise it runs SNMP with the current license flag, waits, then runs statistics.
	 * Any notify ends the wait early, so runStats can run before the interval has passed. An
	 * interrupt clears running.
	 */
	public void run() {
		logger.logInfo("ProxySupervision starting");

		synchronized (this) {
			running = true;
			mbind.start();

			// Checked before the loop so the first runSnmp already sees whether a license is held.
			checkLicense();

			while (running) {
				try {
					if (!mbind.isEnabled()) {
						wait(1000);
						continue;
					}

					// only send traps if license is present
					mbind.runSnmp(this.isSnmpLicenseEnabled());
					try {
						if (statsFreq <= 0) {
							wait();
						} else {
							// The frequency is in seconds: 60 gives wait(60000).
							wait(statsFreq * 1000);
						}
						mbind.runStats();
					} catch (InterruptedException ie) {
						running = false;
					}
				} catch (InterruptedException ie) {
					running = false;
				}
			}

			mbind.stop();

			logger.logInfo("ProxySupervision going down");
			logger.flush();
		}
		// Reached only after the loop ends; the process then exits with status 1.
		mbind = null;
		System.exit(1);
	}

	/**
	 * For event type 1 the license is released and the id cleared, so the next runSnmp gets false.
	 * The notify happens for every event type, which wakes run to apply the change. Exceptions are
	 * logged and not passed on.
	 */
	public void handleEvent(LicenseMgrEvent e) {
		try {
			if (e.getEventType() == 1) {
				licmgr.releaseLicenseFor(e.getEventLicenseId());
				nLicenseEnabled = null;
				if (logger.isEnabled(4))
					logger.logWarn("License expired");
			}
			synchronized (this) {
				// make sure we are not still sleeping
				notify();
			}
		} catch (Exception ex) {
			if (logger.isEnabled(3))
				logger.logErr("Problem while " + "handling license event. ", ex);
		}
	}

	/**
	 * Asks only when no license is held, so repeated calls do not request a second license. this
	 * is passed as the listener, so later license events reach handleEvent. A failure leaves the
	 * id null and SNMP runs unlicensed.
	 */
	public void checkLicense() {
		if (this.licmgr != null) {
			try {
				if (nLicenseEnabled == null)
					nLicenseEnabled = licmgr.haveLicenseFor("D310", null, this);
			} catch (Exception le) {
				if (logger.isEnabled(3))
					logger.logErr("Problem while " + "checking license event. License will not " + "be available.", le);
				nLicenseEnabled = null;
			}
		} else {
			if (logger.isEnabled(4))
				logger
					.logWarn("License manager reference is " + "null. License will not be enabled.");
			this.nLicenseEnabled = null;
		}
	}

	public boolean isSnmpLicenseEnabled() {
		return nLicenseEnabled != null;
	}

	protected void licensePropertyChanged(String key, String value) {
	}

	/**
	 * Applies only the difference. With old {a, b} and new {b, c}, a is stopped, c is started and
	 * b is left running. A null list stops everything. A name repeated in the new list is started
	 * once.
	 */
	private void changeWatchedApps(Vector apps) {
		// The current names are copied before any stop or start, so changes to the binding's own
		// list cannot affect this loop or the contains checks.
		Vector oldapps = new Vector(mbind.getMonitoredApplicationNames());

		for (int i = 0; i < oldapps.size(); i++) {
			String app = (String) oldapps.get(i);
			if (apps == null || !apps.contains(app)) {
				this.mbind.stopMonitoring(app);
			}
		}

		if (apps != null) {
			for (int i = 0; i < apps.size(); i++) {
				String app = (String) apps.get(i);
				if (!oldapps.contains(app)) {
					this.mbind.startMonitoring(app);
				}
			}
		}
	}

	/**
	 * Expects seven positional arguments: name, instance, numeric id, host, numeric pid, database
	 * address and numeric database port. Missing or non-numeric arguments throw; the error is
	 * printed and the process exits with status 1.
	 */
	public static void main(String[] args) {
		try {
			ReportingHandlerParams p = new ReportingHandlerParams();
			p.setVersion(VERSION);
			p.setApplName(args[0]);
			p.setApplInstance(args[1]);
			p.setApplId(Integer.parseInt(args[2]));
			p.setApplHost(args[3]);
			p.setApplPid(Integer.parseInt(args[4]));
			p.setDbAddr(args[5]);
			p.setDbPort(Integer.parseInt(args[6]));
			// The agent requests its license itself through licmgr in checkLicense.
			p.setNeedsLicense(false);

			new ProxySupervision(p).start();
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}
}
