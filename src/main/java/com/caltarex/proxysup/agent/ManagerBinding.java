/*
 * Connects a management Manager to SNMP traps, an alarm store and stats output through one shared
 * instance. start creates a Manager with this object as its ManagerInterface listener. The
 * listener methods then keep watchedmibs in step as applications go up, change and go down. State
 * changes and received alarms are checked against instanceFilter, passed to the AlarmService and
 * turned into traps by sendAlarm. Services are injected through setters before use. stop releases
 * them and drops the watched table, so later monitoring calls do nothing.
 */
package com.caltarex.proxysup.agent;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.mgmt.api.AlarmMessage;
import com.caltarex.mgmt.api.AlarmService;
import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.bos.HostState;
import com.caltarex.mgmt.manager.Manager;
import com.caltarex.mgmt.manager.ManagerException;
import com.caltarex.mgmt.manager.ManagerInterface;
import com.caltarex.proxysup.snmpservice.SnmpService;
import com.caltarex.supervision.mibs.nxProxyPlatformEvent;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

public class ManagerBinding implements ManagerInterface {

    /**
     * Created on the first getInstance call and reused afterwards; the static getManager reads it.
     */
    private static ManagerBinding singleton = null;

    /**
     * Maps an application name to a Hashtable of instance name to ManagedDbInstance. Only names
     * registered by startMonitoring collect instances, and stop sets the table to null.
     */
    private Hashtable watchedmibs = null;
    private Manager manager = null;
    private AlarmService alarmService = null;
    private SnmpService snmpService = null;
    private StatsService statsService = null;
    private Tracer logger = null;
    private boolean snmpEnabled = false;
    /**
     * While false, sendAlarm drops traps with alarm code 50.
     */
    private boolean sendLegacyTraps = false;
    /**
     * Cleared by stop and databaseFailure. Set again by start and by the first later call to any
     * listener method other than databaseFailure.
     */
    private boolean isEnabled = false;
    /**
     * Instance names seen by activeApplicationAdded since this object was created. Entries are
     * never removed, so only the very first appearance of an instance goes without an event.
     */
    private HashMap<String, String> firstStartMap = null;
    /**
     * Semicolon-separated substrings; an empty value turns filtering off. An instance name
     * containing any of the substrings suppresses both the stored alarm and the trap.
     */
    private String instanceFilter = "";

    private ManagerBinding() {
        watchedmibs = new Hashtable();
        logger = TracerManager.getTracer();
    }

    public static ManagerBinding getInstance() {
        if (singleton == null)
            singleton = new ManagerBinding();
        return singleton;
    }

    public void setInstanceFilter(String filterValues) {
        instanceFilter = filterValues;
    }

    public void setAlarmService(AlarmService alarmService) {
        this.alarmService = alarmService;
    }

    public void setSnmpService(SnmpService snmpService) {
        this.snmpService = snmpService;
    }

    public void setStatsService(StatsService statsService) {
        this.statsService = statsService;
    }

    /**
     * A ManagerException is only logged. isEnabled is set after the try block, so it becomes true
     * even when the manager did not start.
     */
    public void start() {
        try {
            manager = new Manager(this);
            manager.start();
        } catch ( ManagerException e ) {
            logger.logWarn("Unexpected exception in ManagerBinding.start method", e);
        }
        isEnabled = true;
    }

    /**
     * Each service is nulled after it is released, so alarms arriving later take the no-service
     * paths and sendAlarm stops sending traps.
     */
    public void stop() {
        isEnabled = false;
        if (alarmService != null) {
            alarmService.release();
            alarmService = null;
        }
        if (snmpService != null) {
            snmpService.stopService();
            snmpService = null;
        }
        if (manager != null)
            manager.stopNow();
        // After this, startMonitoring and stopMonitoring do nothing and
        // getMonitoredApplicationNames returns null.
        watchedmibs = null;
    }

    /**
     * Expects setSnmpService to have been called, since snmpService is used without a null check.
     * The service should run only if the caller asks and the service is enabled, and it is started
     * or stopped only when its current state differs. For example, running=true on an enabled,
     * stopped service starts it; a second identical call changes nothing.
     */
    public void runSnmp(boolean running) {
        boolean do_run = running && snmpService.isEnabled();
        if (do_run && !snmpService.isRunning()) {
            if (logger.isEnabled(6))
                logger.logInfo("runsnmp: starting snmpservice");
            if (!snmpService.startService()) {
                if (logger.isEnabled(3))
                    logger.logErr("runSnmp: could not start snmpservice");
            }
        }
        if (!do_run && snmpService.isRunning()) {
            if (logger.isEnabled(6))
                logger.logInfo("runsnmp: stopping snmpservice");
            if (!snmpService.stopService()) {
                if (logger.isEnabled(3))
                    logger.logErr("runSnmp: could not stop snmpservice");
            }
        }
    }

    /**
     * Hands the whole watched table, every application with its instances, to the stats service.
     */
    public void runStats() {
        if (statsService != null) {
            statsService.writeStats(watchedmibs);
        } else
            if (logger != null && logger.isEnabled(3))
                logger.logErr("runstas: no writing since statslog is null");
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void configureBinding(String host, int port) {
    }

    /**
     * A name that is already watched is ignored, so the instances collected for it are kept.
     */
    public void startMonitoring(String appName) {
        if (watchedmibs != null && appName != null
                && watchedmibs.get(appName) == null) {
            if (logger.isEnabled(7))
                logger.logDebug("Starting monitoring of [" + appName + "]");
            watchedmibs.put(appName, new Hashtable());
        }
    }

    public void stopMonitoring(String appName) {
        if (watchedmibs != null && appName != null) {
            if (logger.isEnabled(7))
                logger.logDebug("Stopping monitoring of [" + appName + "]");
            // Removing the name drops every instance collected for that application.
            watchedmibs.remove(appName);
        }
    }

    public Set getMonitoredApplicationNames() {
        return (watchedmibs != null ? watchedmibs.keySet() : null);
    }

    /**
     * Unlike the other accessors, this one reads watchedmibs without a null check.
     */
    public Hashtable getInstances(String appName) {
        return (appName == null ? null : (Hashtable) watchedmibs.get(appName));
    }

    /**
     * Throws until getInstance has been called and start has created the manager.
     */
    public static Manager getManager() {
        if (singleton != null && singleton.manager != null)
            return singleton.manager;
        else
            throw new RuntimeException("ManagerBinding singleton not yet initialized");
    }

    /**
     * The lookups only confirm that the instance is tracked under the platform and has an
     * AppState. The command itself goes to the manager by instance name alone. A command of -1, an
     * empty name, or an untracked application or instance is reported on standard output and
     * dropped.
     */
    public void doAction(String platform, String instance, int command) {
        if (manager == null) {
            // no binding to the mgmt server ... so dont do anything.
            return;
        }

        if (platform == null || platform.length() <= 0 || instance == null || instance.length() <= 0
                || command == -1) {
            System.out.println("Invalid parameters");
            return;
        }

        // Retrieve the interesting stuff
        Hashtable apps = (Hashtable) watchedmibs.get(platform);
        if (apps == null) {
            System.out.println("app not monitored");
            return;
        }
        ManagedDbInstance mi = (ManagedDbInstance) apps.get(instance);
        if (mi == null) {
            System.out.println("Invalid managed instance");
            return;
        }
        AppState appi = mi.getAppInstance();
        if (appi == null) {
            System.out.println("Invalid app state");
            return;
        }

        // Another command sent !
        try {
            ManagerBinding.getManager().sendApplicationCommand(instance, command);
        } catch (ManagerException e) {
            logger.logErr("ManagerBind.doAction: error while sending command", e);
        }
    }

    public void supportLegacyTraps(boolean send) {
        sendLegacyTraps = send;
    }

    // all the ManagerInterface methods.

    public void databaseFailure() {
        // Marks the binding disabled. The first later call to any other listener method logs
        // "Manager reconnected" and enables it again.
        logger.logErr("Database failure reported by manager. Waiting for reconnection.");
        isEnabled = false;
    }

    public void knownHostAdded(String hostName) {
        // well... no use for this ...
        if (!isEnabled) {
            logger.logErr("Manager reconnected");
            isEnabled = true;
        }
    }

    public void knownHostRemoved(String hostName) {
        // well... no use for this ...
        if (!isEnabled) {
            logger.logErr("Manager reconnected");
            isEnabled = true;
        }
    }

    public void activeHostAdded(HostState host) {
        // well... no use for this ...
        if (!isEnabled) {
            logger.logErr("Manager reconnected");
            isEnabled = true;
        }
    }

    public void activeHostRemoved(HostState host) {
        // well... no use for this ...
        if (!isEnabled) {
            logger.logErr("Manager reconnected");
            isEnabled = true;
        }
    }

    public void instanceCreated(AppInstance instance, boolean isAddOn) {
        // well... no use for this ...
        if (!isEnabled) {
            logger.logErr("Manager reconnected");
            isEnabled = true;
        }
    }

    public void instanceUpdated(AppInstance instance) {
        // well... no use for this ...
        if (!isEnabled) {
            logger.logErr("Manager reconnected");
            isEnabled = true;
        }
    }

    public void instanceDestroyed(AppInstance instance) {
        // well... no use for this ...
        if (!isEnabled) {
            logger.logErr("Manager reconnected");
            isEnabled = true;
        }
    }

    public void activeApplicationAdded(AppState appi) {
        if (!isEnabled) {
            logger.logErr("Manager reconnected");
            isEnabled = true;
        }
        if (appi != null) {
            String appName = appi.getName();
            // Created on the first application added.
            if (firstStartMap == null) {
                firstStartMap = new HashMap<String, String>();
            }
            // Example: the first add of instance "a1" finds no entry, so it stores one and raises
            // no event. A later add of "a1", for instance after activeApplicationRemoved, finds
            // the entry and raises event 19 at level 0.
            if (firstStartMap.size() > 0 && firstStartMap.get(appi.getInstance()) != null) {
                appStateEvent(appi, 19, 0, "Application went up");
            } else {
                // skip the first start.
                firstStartMap.put(appi.getInstance(), "1");
                if (logger.isEnabled(7))
                    logger.logDebug("This is the first time start for:" + appi.getInstance()
                            + " since SNMP Agent start,just skip it!");
            }
            // The instance is stored only if its application was registered with startMonitoring;
            // the event above is raised either way.
            Hashtable watched_apps = (Hashtable) watchedmibs.get(appName);
            if (watched_apps != null) {
                // Set up this instance.
                watched_apps.put(appi.getInstance(), new ManagedDbInstance(appi, appi.getCounters()));
                logger.logInfo("Adding " + appi.getInstance());
            }
        } else
            System.out.println("NULL APPSTATE in activeApplicationAdded.");
    }

    public void activeApplicationUpdated(AppState appi) {
        if (!isEnabled) {
            logger.logErr("Manager reconnected");
            isEnabled = true;
        }
        if (appi != null) {
            String appName = appi.getName();
            Hashtable watched_apps = (Hashtable) watchedmibs.get(appName);
            if (watched_apps != null) {
                ManagedDbInstance db_inst = (ManagedDbInstance) watched_apps.get(appi.getInstance());
                if (db_inst != null) {
                    // Update counters !
                    db_inst.setCounters(appi.getCounters());
                } else { // Place the instance here
                    // An unknown instance of a watched application goes through
                    // activeApplicationAdded, which also applies the first-start rule.
                    activeApplicationAdded(appi);
                }
            }
        }
    }

    public void activeApplicationRemoved(AppState appi) {
        if (!isEnabled) {
            logger.logErr("Manager reconnected");
            isEnabled = true;
        }
        if (appi != null) {
            String appName = appi.getName();
            // The down event is raised before the watched check, so it is raised for unwatched
            // applications too. The instance also stays in firstStartMap.
            appStateEvent(appi, 21, 2, "Application went down");
            Hashtable watched_apps = (Hashtable) watchedmibs.get(appName);
            if (watched_apps != null) {
                // Remove this instance.
                watched_apps.remove(appi.getInstance());
            }
        }
    }

    public void alarmReceived(Alarm al) {
        if (!isEnabled) {
            logger.logErr("Manager reconnected");
            isEnabled = true;
        }
        // Filtering runs only when the alarm service is set and the message initialises. Otherwise
        // isToBeSkipped stays false and the trap is still attempted.
        boolean isToBeSkipped = false;
        if (alarmService != null) {
            try {
                AlarmMessage message = AlarmMessage.getInstance();
                if (message == null && logger.isEnabled(3))
                    logger.logErr("Failed to get a valid instance of AlarmMessage. Check implementation definition.");
                if (message != null && message.init(al)) {

                    if (instanceFilter != null && instanceFilter.length() > 0) {
                        String[] filters = instanceFilter.split(";");
                        for (int i = 0; i < filters.length; i++) {
                            if (logger.isEnabled(6))
                                logger.logInfo("Filter Instance: " + filters[i]);
                            // Example: with filter "db1;db2" and instance name "proxy-db2", the
                            // second part matches, so the alarm is neither stored nor sent as a
                            // trap.
                            if (message.getInstanceName().indexOf(filters[i]) >= 0) {
                                if (logger.isEnabled(6))
                                    logger.logInfo("Skip instance: " + message.getInstanceName() + ", "
                                            + al.getMessage());
                                isToBeSkipped = true;
                                // Later parts are still checked and logged, but none can undo the
                                // skip.
                                continue;
                            }
                        }
                    }

                    if (!isToBeSkipped) {
                        if (logger.isEnabled(6))
                            logger.logInfo("handleAlarm, store alarm message into table 95");
                        alarmService.handleAlarm(message);
                    }
                } else if (logger.isEnabled(3))
                    logger.logErr("Failed to initialise alarm from message");
            } catch (Exception e) {
                logger.logErr("alarm service failure", e);
            }
        } else
            logger.logErr("Received an alarm message but alarm service not started yet !! message will be lost. It was ["
                    + al.toString() + "]");

        // send it from here, if not to be skipped
        if (!isToBeSkipped) {
            // The alarm's timestamp is cut from milliseconds to whole seconds; for example,
            // 12345678 ms gives 12345.
            sendAlarm(1, al.getLevel(), al.getAlarmCode(), al.getMessage(), al.getHost(),
                    al.getInstance(), ((int) ((al.getTimeStamp()).getTime() / 1000)));
        }
    }

    /**
     * Bypasses the alarm service and the instance filter and only attempts the trap.
     */
    public void sendalarmDirect(Alarm al) {
        sendAlarm(1, al.getLevel(), al.getAlarmCode(), al.getMessage(), al.getHost(),
                al.getInstance(), ((int) ((al.getTimeStamp()).getTime() / 1000)));

    }

    /**
     * Builds the alarm from the AppState's host, name and instance with the current time, then
     * applies the same filter as alarmReceived.
     */
    public synchronized void appStateEvent(AppState appi, int eventid, int level, String message) {
        boolean isToBeSkipped = false;
        if (alarmService != null) {
            try {
                AlarmMessage msg = AlarmMessage.getInstance();
                if (msg != null
                        && msg.init(System.currentTimeMillis(), appi.getHost(), appi.getName(), appi.getInstance(),
                                eventid, level, message)) {

                    if (instanceFilter != null && instanceFilter.length() > 0) {
                        String[] filters = instanceFilter.split(";");
                        for (int i = 0; i < filters.length; i++) {
                            if (logger.isEnabled(6))
                                logger.logInfo("Filter Instance: " + filters[i]);
                            if (msg.getInstanceName().indexOf(filters[i]) >= 0) {
                                if (logger.isEnabled(6))
                                    logger.logInfo("Skip instance: " + msg.getInstanceName());
                                isToBeSkipped = true;
                                continue;
                            }
                        }
                    }

                    if (!isToBeSkipped) {
                        alarmService.handleAlarm(msg);
                    }
                } else if (logger.isEnabled(3))
                    logger.logErr("Failed to initialise alarm in app state event");
            } catch (Exception e) {
                logger.logErr("alarm service failure", e);
            }
        }

        // send it from here, if not to be skipped
        if (!isToBeSkipped) {
            // Unlike alarmReceived, nothing is logged when the alarm service is missing, and the
            // trap is still attempted.
            sendAlarm(1, level, eventid, message, appi.getHost(), appi.getInstance(),
                    ((int) (System.currentTimeMillis() / 1000)));
        }
    }

    /**
     * Stamps the trap with the current time in seconds.
     */
    public synchronized void sendAlarm(int alarmtype, int level, int alarm, String message, String hostname,
            String instance) {
        sendAlarm(alarmtype, level, alarm, message, hostname, instance, (int) (System.currentTimeMillis() / 1000));
    }

    public synchronized void sendAlarm(int alarmtype, int level, int alarm, String message, String hostname,
            String instance, int trapTimeStamp) {
        // While the SNMP service is missing or not running, the alarm is dropped here rather than
        // held for later.
        if (snmpService != null && snmpService.isRunning()) {

            // Alarm code 50 passes only after supportLegacyTraps(true); every other code passes.
            if (alarm != 50
                    || // Either not sending ADMIN_CMD
                    (alarm == 50 && sendLegacyTraps) // Or configured to send ADMIN_CMD
            ) {
                // the trap is always sent with alarm type 1
                nxProxyPlatformEvent trap = new nxProxyPlatformEvent(1, level, alarm, message, hostname,
                        instance, trapTimeStamp);
                snmpService.sendTrap(trap);
            }
        }
    }

    /**
     * Demo run: watches one application, starts the manager, prints what it collects, then stops.
     */
    public static void main(String[] args) {
        ManagerBinding b = ManagerBinding.getInstance();
        ManagerBinding c = ManagerBinding.getInstance();
        // Two getInstance calls must return the same object.
        if (c == b)
            System.out.println("Singleton object: ok");
        else
            System.out.println("Singleton object: nok [" + b + "] != [" + c + "]");
        c = null;
        System.gc();
        b.startMonitoring("Wap Agent");
        b.configureBinding("mgmt-host.example", 2000);

        b.start();
        // Polls ten times, five seconds apart, printing each tracked instance with its counter
        // values.
        for (int i = 0; i < 10; ++i) {
            System.out.print(i + " ... ");
            try {
                Thread.sleep(5000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Hashtable apps = b.getInstances("Wap Agent");
            if (apps != null) {
                System.out.println(" gives ");
                for (Enumeration instances = apps.elements(); instances.hasMoreElements();) {
                    ManagedDbInstance mi = (ManagedDbInstance) instances.nextElement();
                    if (mi != null) {
                        System.out.print("\t" + mi.getAppInstance().getInstance() + ", ");
                        int[] vals = mi.getCounters();
                        for (int j = 0; j < vals.length; ++j)
                            System.out.print(vals[j] + (j == vals.length - 1 ? "\n" : ", "));
                    }
                }
            } else
                System.out.println(" gives null");

        }
        b.stop();
        b = null;
    }

}
