package com.caltarex.proxysup.alarmservice;

import alcatel.tess.hometop.gateways.tracer.Syslog;
import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.dbase.api.FastCacheTimer;
import com.caltarex.mgmt.api.AlarmCustomFormat;
import com.caltarex.mgmt.api.AlarmDynamicFormat;
import com.caltarex.mgmt.api.AlarmMessage;
import com.caltarex.mgmt.api.AlarmPersistentFormat;
import com.caltarex.mgmt.api.AlarmService;
import com.caltarex.mgmt.api.AlarmServiceException;
import com.caltarex.mgmt.api.OperationInfo;
import com.caltarex.mgmt.api.OperationLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Vector;

/**
 * The default alarm service provided with the proxy.<br>
 * This service allows alarms to be logged into both persistent and dynamic log
 * systems.<br>
 * In order to comply with 'dynamic' alarm requirements, alarms have to be
 * regularly reviewed and not accumulate in the log. Therefore, it is necessary
 * to provide a way to sort out alarms and clear the 'ones that have to go
 * away'.<br>
 * This service relies on what is called the alarmTag. A hashing system
 * extracts the tag from an alarm and this value allows the service to guess
 * whether two alarms are the same or not.<br>
 * Please refer to the {@link DefaultAlarmService#computeTag computeTag} method.
 */
public class DefaultAlarmService extends AlarmService {

    /**
     * Version 1 stored no repetition list size, so fromByteArray still reads it by reusing the
     * repetition count.
     */
    private static final int SERIAL_VERSION_1 = 1; // first stored version
    /**
     * toByteArray always writes this version; changing the layout needs a new value here and a
     * matching case in fromByteArray.
     */
    private static final int SERIAL_VERSION = 2; // latest stored version

    /**
     * Table number that hosts the dynamic alarm log
     */
    public static final int DYNAMIC_STORE = 95;

    /**
     * internal logger (where alarms are displayed)
     */
    private Tracer logger = null;

    /**
     * persistent storage (ALARM TRACER)
     */
    private Tracer persistentLog = null;

    /**
     * Database host name
     */
    private String dbhost = null;

    /**
     * Database port
     */
    private int dbport = 0;

    /**
     * FCDB object used to access the dynamic log system
     */
    private FastCache dynamicLog = null;

    /**
     * true is the service is ready to proceed
     */
    private boolean initialized = false;

    /**
     * additional persistent log formatter/validator
     */
    private AlarmPersistentFormat apfLogger = null;

    /**
     * additional dynamic log formatter/validator
     */
    private AlarmDynamicFormat adfLogger = null;

    /**
     * Set to !null is operation info needs to be logged
     */
    private OperationLog oplog = null;

    /**
     * Maximum alarm life span in the dynamic log, in seconds
     */
    private int maxlifespan = 0;

    /**
     * Clear timeout value
     */
    private int cleartimeout = 0;

    // placed there for hex display
    private final static String[] hexTable = { "0", "1", "2", "3", "4", "5",
                                               "6", "7", "8", "9", "A", "B",
                                               "C", "D", "E", "F" };

    /**
     * Restores an Alarm Message from its serialized form (produced by a call to
     * {@link #toByteArray})
     * 
     * @param binaryAlarm
     *            the serialized form of the alarm message
     * 
     * @return an AlarmMessage or null if operation failed.
     * 
     * @see AlarmMessage
     */
    @Override
    public AlarmMessage fromByteArray(byte[] binaryAlarm) {
        // Takes a fresh instance before anything else, so a null instance aborts even when a
        // custom dynamic handler is set.
        AlarmMessage alarm = AlarmMessage.getInstance();
        if (alarm == null)
            return null;
        // A custom dynamic handler owns both directions: toByteArray defers to the same handler,
        // so the binary layout below is never mixed with its format.
        if (adfLogger != null)
            return adfLogger.fromDynamicFormat(binaryAlarm);
        ByteArrayInputStream bais = new ByteArrayInputStream(binaryAlarm);
        DataInputStream dis = new DataInputStream(bais);
        DefaultOperation ack, clear;
        Vector comments, repetitions;
        try {
            // Read order must mirror toByteArray exactly: version, host, application, instance,
            // severity, code, repetition count, list size (version 2 only), pairs of time and
            // message, then ack, clear and comments.
            int serial_version = dis.readInt();
            String host = dis.readUTF();
            String application_name = dis.readUTF();
            String instance_name = dis.readUTF();
            int severity = dis.readInt();
            int code = dis.readInt();
            int repcount = dis.readInt();
            // Stays -1 for any version other than 1 or 2, so such data is rejected by the check
            // below.
            int repsize = -1;
            switch (serial_version) {
                case SERIAL_VERSION_1:
                    // first version did not store the repetition list size
                    repsize = repcount;
                    break;
                case SERIAL_VERSION:
                    repsize = dis.readInt();
                    break;
            }
            // An alarm with no stored repetitions is never restored.
            if (repsize <= 0)
                return null;
            repetitions = new Vector();
            for (int i = 0; i < repsize; i++)
                repetitions.add(new DefaultRepetition(dis.readLong(), dis
                        .readUTF()));
            ack = null;
            int n = dis.readInt();
            // Only the flag value 1 means an operation record follows; any other value is read as
            // absent.
            if (n == 1)
                ack = operationFromByteArray(dis);
            clear = null;
            n = dis.readInt();
            if (n == 1)
                clear = operationFromByteArray(dis);
            comments = null;
            n = dis.readInt();
            if (n > 0) {
                comments = new Vector();
                for (int i = 0; i < n; i++)
                    comments.add(operationFromByteArray(dis));
            }
            // The counter and the list are passed apart, since the count of occurrences may differ
            // from the entries kept.
            return alarm.restore(host, application_name, instance_name, code,
                    severity, repcount, repetitions, ack, clear, comments) ? alarm
                    : null;
        } catch (Exception e) {
            // Truncated or foreign bytes end here through EOFException or a UTF error, and the
            // caller gets null.
            e.printStackTrace();
            return null;
        } finally {
            try {
                dis.close();
                bais.close();
            } catch (Exception e) {
            }
            bais = null;
            dis = null;
        }
    }

    /**
     * Serializes the AlarmMessage object into a byte array and therefore allows
     * it to be stored dynamically.
     * 
     * @param alarm
     *            the alarm message to be serialized
     * 
     * @return a byte array or null is operation failed
     * 
     * @see AlarmMessage
     */
    public byte[] toByteArray(AlarmMessage alarm) {
        if (alarm == null)
            return null;
        // Invalid alarms are never stored, so everything read back was valid when written.
        if (!alarm.isValid())
            return null;
        if (adfLogger != null)
            return adfLogger.toDynamicFormat(alarm);
        DefaultOperation ack, clear;
        Vector comments, repetitions;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // serialization starts here
            dos.writeInt(SERIAL_VERSION);
            dos.writeUTF(alarm.getHost());
            dos.writeUTF(alarm.getApplicationName());
            dos.writeUTF(alarm.getInstanceName());
            dos.writeInt(alarm.getSeverity());
            dos.writeInt(alarm.getAlarmCode());
            dos.writeInt(alarm.getRepetitionCount());
            repetitions = alarm.getRepetitions();
            // The list size is written after the count so the reader knows how many time and
            // message pairs follow.
            dos.writeInt(repetitions.size());
            for (Iterator<DefaultRepetition> it = repetitions.iterator(); it
                    .hasNext();) {
                DefaultRepetition dr = it.next();
                if (dr == null)
                    continue;
                dos.writeLong(dr.getTimeStamp());
                dos.writeUTF(dr.getMessage());
            }
            // The acknowledgment must be a DefaultOperation; any other type throws
            // ClassCastException and the method returns null.
            ack = (DefaultOperation) alarm.getAcknowledgment();
            // 0 or 1 presence flag, matching the check in fromByteArray.
            if (ack == null)
                dos.writeInt(0);
            else {
                dos.writeInt(1);
                operationToByteArray(dos, ack);
            }
            clear = (DefaultOperation) alarm.getClearInfo();
            if (clear == null)
                dos.writeInt(0);
            else {
                dos.writeInt(1);
                operationToByteArray(dos, clear);
            }
            comments = alarm.getComments();
            if (comments == null)
                dos.writeInt(0);
            else {
                // The comment count is written even when it is zero; the reader then leaves
                // comments null.
                dos.writeInt(comments.size());
                for (Iterator<DefaultOperation> it = comments.iterator(); it
                        .hasNext();)
                    operationToByteArray(dos, it.next());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a string over 65535 encoded bytes in writeUTF, yields null
            // and no partial bytes.
            baos.reset();
            return null;
        }
        return baos.toByteArray();
    }

    /**
     * Provide a way for the service to format the log entries into its own
     * persistent 'storage'. It will apply specific format to textual
     * 'interpretation' for the AlarmMessage object
     * <p>
     * In order to be used, a custom handler MUST implement AlarmPersistentFormat
     * interface. Once set, it replaces default handler. Therefore, caller MUST
     * make sure that the handling method is valid and that it *should* return
     * null in case of error.
     * 
     * @param alarm
     *            the AlarmMessage object
     * 
     * @return the formatted string or null is operation failed
     * 
     * @see AlarmMessage
     */
    public String getLogEntry(AlarmMessage alarm) {
        if (alarm == null)
            return null;
        if (!alarm.isValid())
            return null;
        // A custom persistent formatter replaces the whole default text, but only after the null
        // and validity checks above.
        if (apfLogger != null)
            return apfLogger.toPersistentFormat(alarm);

        OperationInfo oi;
        StringBuffer line;
        // tag for persistent log

        String tag = convertToHex(getAlarmTag(alarm));

        if (alarm.operationInfoSupported()) {
            oi = null;
            int code;
            line = new StringBuffer();
            // Each operation becomes one line, joined by newlines, until getOperation returns
            // null.
            while ((oi = alarm.getOperation()) != null) {
                code = oi.getCode();
                if (line.length() > 0)
                    line.append("\n");
                // Default repetition line: "<code name> [<tag>] yyyy/MM/dd
                // HH:mm:ss;host;application;instance;severity;code;message".
                line.append(OperationInfo.codeToString(code)).append(" [")
                        .append(tag).append("] ");
                switch (code) {
                    case 1: // repetition
                        DefaultRepetition dr = (DefaultRepetition) alarm
                                .getRepetition(oi.getIndex());
                        // When the repetition is missing, the line keeps only its "<code name>
                        // [<tag>] " prefix.
                        if (dr != null)
                            line.append(dr.getDisplayTimeStamp()).append(";");
                        else
                            break;
                        line.append(alarm.getHost()).append(";");
                        line.append(alarm.getApplicationName()).append(";");
                        line.append(alarm.getInstanceName()).append(";");
                        line.append(alarm.getSeverity()).append(";");
                        line.append(alarm.getAlarmCode()).append(";");
                        line.append(dr.getMessage());
                        break;
                    case 2: // acknowledgment
                        DefaultOperation ack = (DefaultOperation) alarm
                                .getAcknowledgment();
                        if (ack != null) {
                            line.append(ack.getDisplayTimeStamp()).append(";");
                            line.append(ack.getWho());
                            if (ack.getMessage() != null)
                                line.append(";").append(ack.getMessage());
                        }
                        break;
                    case 3: // clear
                        DefaultOperation clear = (DefaultOperation) alarm
                                .getClearInfo();
                        if (clear != null) {
                            line.append(clear.getDisplayTimeStamp()).append(";");
                            line.append(clear.getWho());
                            if (clear.getMessage() != null)
                                line.append(";").append(clear.getMessage());
                        }
                        break;
                    case 4: // comment
                        DefaultOperation comm = (DefaultOperation) alarm
                                .getComment(oi.getIndex());
                        if (comm != null) {
                            line.append(comm.getDisplayTimeStamp()).append(";");
                            line.append(comm.getWho());
                            if (comm.getMessage() != null)
                                line.append(";").append(comm.getMessage());
                        }
                        break;
                    default:
                        // An unknown operation code drops the whole entry; writeAlarm then returns
                        // 2 and writes nothing.
                        return null;
                }
            }
            return line.toString();
        }
        // Without operation info the alarm's own text is the log entry.
        return alarm.toString();
    }

    /**
     * The message is stored as "" when null, and operationFromByteArray turns "" back into null,
     * so an empty message also restores as null.
     */
    private void operationToByteArray(DataOutputStream dos, DefaultOperation o)
            throws IOException {
        dos.writeLong(o.getTimeStamp());
        // writeUTF throws on a null who; toByteArray then returns null.
        dos.writeUTF(o.getWho());
        String t = o.getMessage();
        dos.writeUTF(t == null ? "" : t);
    }

    private DefaultOperation operationFromByteArray(DataInputStream dis)
            throws IOException {
        long time = dis.readLong();
        String who = dis.readUTF();
        String text = dis.readUTF();
        if (text.length() == 0)
            text = null;
        return new DefaultOperation(time, who, text);
    }

    /**
     * Computes a tag ID for a specific alarm. This is a hashing key that
     * provides a way to identify two alarms as being the same. In order from
     * subsequent calls to generate the same key.
     * <p>
     * The base for the hashing is :
     * <UL>
     * <LI>host</LI>
     * <LI>instance name</LI>
     * <LI>alarm code</LI>
     * <LI>severity</LI>
     * </UL>
     * Therefore, any message, stack trace will NOT be part of the hashing
     * process.
     * 
     * @param alarm
     *            the alarm message that is to be used to calculate alarm hashed
     *            tag.
     * @return an array of bytes that is going to be used as the alarm hashed tag
     * 
     * @see MessageDigest
     */
    public byte[] computeTag(AlarmMessage alarm) {
        byte[] computed_tag = null;
        MessageDigest md = null;
        try {
            // MD5 gives 16 bytes, so convertToHex yields 47 characters: 32 hex digits and 15
            // spaces.
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return null;
        }
        if (alarm == null || md == null)
            return null;
        try {
            if (!alarm.isValid())
                return null;
            StringBuffer text = new StringBuffer();
            // Only the host is trimmed, so instance names differing by spaces give different tags.
            // The application name and messages are left out, so alarms differing only in those
            // share one dynamic store entry.
            text.append(alarm.getHost().trim()).append(";");
            text.append(alarm.getInstanceName()).append(";");
            text.append(alarm.getAlarmCode()).append(";");
            text.append(alarm.getSeverity());
            md.reset();
            // getBytes uses the platform default charset, so non-ASCII fields give the same tag
            // only between processes sharing that charset.
            computed_tag = md.digest(text.toString().getBytes());
            md = null;
        } catch (Exception e) {
            // A null field or any other failure gives a null tag, which callers report as a
            // malformed alarm, code 1.
            return null;
        }
        return computed_tag;
    }

    public static String convertToHex(byte[] src) {
        if (src != null) {
            int i;
            StringBuffer h = new StringBuffer();
            for (i = 0; i < src.length; i++) {
                // The mask maps a signed byte to 0..255, e.g. -1 to 255, which prints as "FF".
                int v = src[i] & 0xff;
                h.append(hexTable[v / 16]).append(hexTable[v & 0x0F]);
                // Bytes are space separated with no trailing space: {0x0A, 0xFF} gives "0A FF". An
                // empty array gives "".
                if (i < (src.length - 1))
                    h.append(' ');
            }
            return h.toString();
        }
        return null;
    }

    /**
     * Initializes the alarm service and connect to the database. The database
     * is going to be a fastcache instance.
     * 
     * @param logger
     *            tracer where alarms are to be sent
     * @param persistent_store
     *            where to log persistent messages
     * @param dynamic_store
     *            host address and port number (separated by a ':') of the
     *            dynamic store (ex. localhost:8090)
     * 
     * @return true if everything was ok; errors are reported through an
     *         AlarmServiceException
     * 
     * @see FastCache
     */
    @Override
    public boolean init(Object logger, String persistent_store,
            String dynamic_store) throws AlarmServiceException {
        if (persistent_store == null || dynamic_store == null)
            throw new AlarmServiceException("missing connection information");

        this.logger = (Tracer) logger;
        // looking up which tracer for persistent storage
        int pos = persistent_store.indexOf(':');
        if (pos > 0 && (pos + 1) < persistent_store.length()) {
            persistentLog = TracerManager.getTracer(persistent_store
                    .substring(0, pos)); // tracer's name
            // An unknown tracer name leaves persistentLog null without an error; writeAlarm then
            // ends in AlarmServiceException.
            if (persistentLog != null)
                // setting facility
                persistentLog.setFacility(Syslog.getCode(persistent_store
                        .substring(pos + 1)));
        } else
            throw new AlarmServiceException(
                    "Persistent storage connection info is malformed");

        pos = dynamic_store.indexOf(':');
        // Expects "host:port", e.g. "localhost:8090" gives host "localhost" and port 8090; a
        // non-numeric port throws NumberFormatException uncaught.
        if (pos > 0 && (pos + 1) < dynamic_store.length()) {
            dbhost = dynamic_store.substring(0, pos);
            dbport = Integer.parseInt(dynamic_store.substring(pos + 1));
        } else
            throw new AlarmServiceException(
                    "Dynamic storage connection info is malformed");

        try {
            dynamicLog = new FastCache();
            if (dynamicLog == null)
                throw new AlarmServiceException(
                        "Could not create FastCache instance for table "
                                + DYNAMIC_STORE + " of FCDB");
            // Set only once the store object exists; every other public entry point checks this
            // flag.
            initialized = true;
        } catch (FastCacheException e) {
            if (this.logger != null && this.logger.isEnabled(3))
                this.logger.logErr("Impossible to initialize FastCache object");
            dynamicLog = null;
            throw new AlarmServiceException(
                    "Impossible to connect to FCDB (table " + DYNAMIC_STORE
                            + ")");
        }

        // A missing operation log only warns; acknowledge and clear then skip recording.
        oplog = OperationLog.getInstance();
        if (oplog == null && this.logger != null && this.logger.isEnabled(4))
            this.logger
                    .logWarn("Could not get a valid OperationLog instance. Operation regarding alarms will NOT be logged.");
        // Always true when it returns; every failure is reported by exception.
        return true;
    }

    /**
     * Releases resources allocated for the alarm service.
     */
    @Override
    public void release() {
        // Cleared first, so handleAlarm, writeAlarm and getAlarmTag stop working before the store
        // is disconnected.
        initialized = false;
        if (logger != null)
            logger.flush();
        flush();
        if (dynamicLog != null) {
            dynamicLog.disconnect();
            dynamicLog = null;
        }
    }

    /**
     * Entry point for subscribing applications. The alarm message is either
     * displayed, logged in the persistent and dynamic stores.<br>
     * If the system was not initialized, the method returns without doing
     * anything.<br>
     * The method returns an error code if something is wrong with the alarm
     * message or the call itself :
     * <UL>
     * <LI>1 : the given alarm message is malformed or one of its field violates
     * accepted values.</LI>
     * <LI>2 : an error occurred writing the persistent log behind the alarm
     * message.</LI>
     * <LI>3 : an error occurred storing the message in the fastcache database.</LI>
     * <LI>0 : the operation was completed with success.</LI>
     * </UL>
     * 
     * @param alarm
     *            the message that will be proceeded
     * @return an integer that indicates the status of the operation
     */
    @Override
    public int handleAlarm(AlarmMessage alarm) throws AlarmServiceException {
        // A null alarm passes this check but gets a null tag below, so it also returns 1.
        if (!initialized && alarm != null)
            return 1;

        AlarmMessage old_alarm = null;
        try {
            old_alarm = alarm;
            byte tag[] = getAlarmTag(alarm);
            if (tag == null)
                // at least one required parameter is false
                return 1;
            // getting alarm from dynamic storage
            if (dynamicLog.check(DYNAMIC_STORE, tag)) {
                old_alarm = fromByteArray(dynamicLog.get(DYNAMIC_STORE, tag));
                if (old_alarm == null)
                    // none. use the one passed as argument
                    old_alarm = alarm;
                else if (!old_alarm.addRepetition(alarm)) // appends
                    old_alarm = alarm;
            }
        } catch (Exception e) {
            throw new AlarmServiceException(e.getMessage());
        }
        return writeAlarm(old_alarm);
    }

    /**
     * Writes the AlarmMessage's persistent log to the logger passed during the
     * call to {@link #init init} and reflects the alarm in the dynamic log.<br>
     * 
     * @param alarm
     *            the AlarmMessage object to be written in the logs
     * 
     * @return an error code
     * @see AlarmMessage
     */
    public int writeAlarm(AlarmMessage alarm) throws AlarmServiceException {
        // we first need to check whether the system is ready for call.
        if (!initialized && alarm != null)
            return 1;
        try {
            // the alarm's tag is the key in the dynamic store
            byte[] tag = getAlarmTag(alarm);
            if (tag == null)
                return 1; // alarm fails to produce a valid hashed tag.

            // log to persistent traces, but first, let's take a look
            // on the format handler (if any)
            String line = getLogEntry(alarm);
            // Code 2 is returned before either store is touched.
            if (line == null)
                return 2;
            // additional precautions
            if (line.trim().length() > 0)
                persistentLog.logNotice(line);
            else
                persistentLog.logNotice("EMPTY LOG LINE " + alarm.toString());

            // write alarm to dynamic storage (fcdb)
            try {
                // The alarm is first stored with a lifespan of 0, then either removed below or
                // written again with its computed lifespan.
                dynamicLog.update(DYNAMIC_STORE, tag, toByteArray(alarm), 0,
                        true);

                int new_lifespan = 0;
                // State bit 4 marks a cleared alarm; it leaves the dynamic store and only the
                // persistent line remains.
                if ((alarm.state() & 4) == 4) {
                    // since the alarm is cleared, we can delete it from the
                    // log, the sucessful traces in the permanent log is enough
                    dynamicLog.remove(DYNAMIC_STORE, tag);
                    return 0;
                }
                // does this alarm have a maximum lifespan ?
                // BTW, 0 means *infinite* life span (when option is not set,
                // all alarms are to remain in log system all the time)
                if (maxlifespan == 0)
                    // infinite life span ! See above for explanation.
                    new_lifespan = 0;
                else {
                    // otherwise, life span is computed
                    new_lifespan = (int) (System.currentTimeMillis() / 1000)
                            + maxlifespan;
                }
                dynamicLog.update(DYNAMIC_STORE, tag, toByteArray(alarm),
                        new_lifespan, true);
            } catch (Exception fe) {
                // Code 3 means the persistent line was already written while the dynamic store was
                // not updated.
                return 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new AlarmServiceException(e.getMessage());
        }
        return 0;
    }

    /**
     * Flushes output.
     */
    public void flush() {
        if (persistentLog != null)
            persistentLog.flush();
    }

    /**
     * Retrieve an alarm hashing tag...
     * 
     * @param alarm
     *            the alarm message for which we need a tag
     * 
     * @return an array of bytes or null
     * 
     * @see #computeTag
     */
    public byte[] getAlarmTag(AlarmMessage alarm) {
        // Null until init succeeds, which makes every caller treat the alarm as malformed.
        if (!initialized)
            return null;
        if (alarm == null)
            return null;
        // otherwise compute it
        return computeTag(alarm);
    }

    /**
     * Replaces the default persistent/dynamic log handler with a custom one.
     * The handler must implement AlarmPersistentFormat or AlarmDynamicFormat,
     * otherwise it is rejected.
     * 
     * @param o
     *            the handler that implements AlarmPersistentFormat or
     *            AlarmDynamicFormat.
     * 
     * @return true or false according to the sanity of the object
     * 
     * @see AlarmCustomFormat
     */
    @Override
    public boolean setCustomFormatHandler(AlarmCustomFormat o) {
        if (o != null) {
            // An object implementing both interfaces is taken only as the persistent formatter. A
            // handler, once set, cannot be removed, since null returns false.
            if (o instanceof AlarmPersistentFormat)
                apfLogger = (AlarmPersistentFormat) o;
            else if (o instanceof AlarmDynamicFormat)
                adfLogger = (AlarmDynamicFormat) o;
            else
                return false;
            return true; // got what we need
        }
        return false;
    }

    /**
     * Checks if a data set exists in the dynamic database
     * 
     * @param tag
     *            the alarm's tag
     * 
     * @return true if alarm exists, false if either an error occurred or data
     *         were not present on the database system
     */
    public boolean exists(byte[] tag) {
        // Returns false early only when not initialized while a store object exists and the tag is
        // non-null; other failures, including a missing store, end in the catch.
        if ((!initialized && dynamicLog != null) && tag != null)
            return false;

        try {
            return dynamicLog.check(DYNAMIC_STORE, tag);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Retrieves the alarm message stored in the dynamic database
     * 
     * @param tag
     *            the alarm's tag
     * 
     * @return the AlarmMessage object matching the tag or null
     */
    public AlarmMessage get(byte[] tag) {
        if ((!initialized && dynamicLog != null) && tag != null)
            return null;

        try {
            // Bytes that do not decode give null, the same as an absent tag.
            return fromByteArray(dynamicLog.get(DYNAMIC_STORE,
                    tag));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes an alarm object from the dynamic log
     * 
     * @param tag
     *            the alarm's tag
     */
    public boolean remove(byte[] tag) {
        if ((!initialized && dynamicLog != null) && tag != null)
            return false;

        try {
            dynamicLog.remove(DYNAMIC_STORE, tag);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds a comment to an alarm object stored in the dyanmic log.
     * 
     * @param tag
     *            the alarm's tag
     * @param who
     *            the login of the person that brings a comment to the alarm
     * @param text
     *            the comment itself
     * 
     * @return true if everything is ok or false if an error occurred
     * 
     * @see AlarmMessage#addComment
     */
    @Override
    public boolean addComment(byte[] tag, String who, String text) {
        AlarmMessage alarm = get(tag);
        if (alarm == null || who == null || text == null)
            return false;
        // The comment is stamped with the current time, and the rewrite restarts the alarm's
        // lifespan.
        if (!alarm.addComment(System.currentTimeMillis(), who, text))
            return false;
        try {
            return writeAlarm(alarm) == 0;
        } catch (AlarmServiceException e) {
            return false;
        }
    }

    /**
     * Alternative way to add an additional repetition to an alarm message. The
     * difference with {@link #handleAlarm handleAlarm} is that messages passed
     * here may be older or more recent than the one that sits in the dynamic
     * log system
     * 
     * @param tag
     *            the alarm's tag
     * @param time
     *            the message's time stamp
     * @param msg
     *            the repetition message (aka. stack trace)
     * 
     * @return false if the message cannot be added
     * 
     * @see #handleAlarm
     * @see AlarmMessage#addRepetition
     */
    public boolean addRepetition(byte[] tag, long time, String msg) {
        AlarmMessage alarm = get(tag);
        if (alarm == null || msg == null)
            return false;
        // The given time is kept as is, so the repetition may be older than those already stored.
        if (!alarm.addRepetition(time, msg))
            return false;
        try {
            return writeAlarm(alarm) == 0;
        } catch (AlarmServiceException e) {
            return false;
        }
    }

    /**
     * Acknowledges an alarm.
     * 
     * @param tag
     *            the alarm's tag
     * @param who
     *            the login of the person acknowledging the alarm
     * @param text
     *            the comment itself
     * 
     * @return true if everything is ok or false if an error occurred
     * 
     * @see AlarmMessage#acknowledge
     */
    @Override
    public boolean acknowledge(byte[] tag, String who, String text) {

        AlarmMessage alarm = get(tag);
        if (alarm == null || who == null)
            return false;
        if (!alarm.acknowledge(who, text))
            return false;
        // The operation log below is written whatever writeAlarm returned, as long as it did not
        // throw; only the result reflects r.
        int r = 0;
        try {
            r = writeAlarm(alarm);
        } catch (AlarmServiceException e) {
            return false;
        }
        // record the operation in the operation log
        if (oplog != null) {
            oplog.setCurrentUserId(who);
            // Operation code 1 records an acknowledgment, keyed by host and hex tag.
            if (oplog.alarm(alarm.getHost(), 1,
                    convertToHex(tag)) != 0) {
                if (logger != null && logger.isEnabled(4))
                    logger
                            .logWarn("Failed to log ack in operation log. Error is ["
                                    + oplog.getLastErrorMsg() + "]");
            }
        }
        return r == 0;
    }

    /**
     * Clears an alarm (mark it as being cleared).
     * 
     * @param tag
     *            the alarm's tag
     * @param who
     *            the login of the person clearing the alarm
     * @param text
     *            the comment itself
     * 
     * @return true if everything is ok or false if an error occurred
     * 
     * @see AlarmMessage#clear
     * @see #handleAlarm
     */
    @Override
    public boolean clear(byte[] tag, String who, String text) {
        AlarmMessage alarm = get(tag);
        if (alarm == null || who == null)
            return false;
        if (!alarm.clear(who, text))
            return false;
        int r = 0;
        try {
            // A cleared alarm is removed from the dynamic store by writeAlarm, so get(tag) returns
            // null afterwards.
            r = writeAlarm(alarm);
        } catch (AlarmServiceException e) {
            return false;
        }
        // record the operation in the operation log
        if (oplog != null) {
            oplog.setCurrentUserId(who);
            // Operation code 2 records a clear.
            if (oplog.alarm(alarm.getHost(), 2,
                    convertToHex(tag)) != 0) {
                if (logger != null && logger.isEnabled(4))
                    logger
                            .logWarn("Failed to log clear in operation log. Error is ["
                                    + oplog.getLastErrorMsg() + "]");
            }
        }
        return r == 0;
    }

    /**
     * Replaces the stored form of an alarm that is already present in the
     * dynamic log, without checking whether the operation is consistent or not
     * (that is the transmitter is to check is alarm transition is valid or
     * not).
     * 
     * @param alarm
     *            the alarm message to be inserted in the dynamic log
     * 
     * @return true if everything is ok or false if an error occurred
     */
    public boolean update(AlarmMessage alarm) {
        if (!initialized || alarm == null)
            return false;

        byte[] tag = getAlarmTag(alarm);
        // Replaces only an entry that already exists. No persistent line is written and no
        // lifespan is computed, unlike writeAlarm.
        if (exists(tag)) {
            try {
                dynamicLog.update(DYNAMIC_STORE, tag, toByteArray(alarm),
                        new FastCacheTimer(), false);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else
            return false;
    }

    /**
     * Internal use only.
     */
    public boolean setExpirationDate(byte[] tag, long value) {
        // An absent tag counts as success.
        if (exists(tag)) {
            try {
                // The value must fit in an int; a larger long wraps.
                dynamicLog.setTimer(DYNAMIC_STORE, tag, (int) value);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the list of alarms held in the dynamic storage. The vector
     * will have an undefined length and therefore it is important to take into
     * account values returned by {@link Vector#size size}. If the flag is 1,
     * each element in the vector will be an array of bytes. This byte array can
     * be used to access the alarm message object via a call to {@link #get get}.
     * Otherwise, the vector will contain AlarmMessage objects instead.<br>
     * In the event of an error, the method will return null.
     * 
     * @param flag
     *            whether element should be byte array or AlarmMessage objects
     * @return a vector of byte array or AlarmMessage
     */
    public Vector getAllAlarms(int flag) {
        Vector entries = null;
        FastCache db = null;

        try {
            // Uses its own connection instead of dynamicLog, so it does not depend on init.
            db = new FastCache();
            if (db == null)
                return null;
            // With no entries, entries stays null, so an empty store returns null, not an empty
            // vector.
            if (db.listSetup(DYNAMIC_STORE, null, false) > 0) {
                // retrieving 1st set of entries.
                Vector blocks = db.listEntries(1);
                if (blocks != null) {
                    entries = new Vector<Object>();
                    FastCache.Entry block = (FastCache.Entry) blocks.get(0);
                    do {
                        if (block == null) {
                            // A missing entry block discards everything gathered and yields null.
                            entries = null;
                            break;
                        }
                        // Flag 1 collects keys for get; any other value collects decoded alarms
                        // and skips those that fail to decode.
                        if (flag == 1)
                            entries.add(block.getKey());
                        else {
                            byte[] bytes = db.get(DYNAMIC_STORE, block.getKey());
                            AlarmMessage alarm = fromByteArray(bytes);
                            if (alarm != null)
                                entries.add(alarm);
                        }
                        if (block.getEntriesLeft() <= 0)
                            break;
                        block = (FastCache.Entry) db.listEntries(1).get(0);
                    } while (true);
                }
            }
            db.disconnect();
            return entries;
        } catch (Exception fe) {
            fe.printStackTrace();
            if (db != null)
                db.disconnect();
        }
        return null;
    }

    /**
     * Sets the clear timeout value. The default is 0.
     */
    @Override
    public void setClearTimeout(int n) {
        cleartimeout = n;
    }

    /**
     * Sets the maximum alarm life span, expressed in seconds. After that delay,
     * if no new alarms occurs, the alarm message is erased from the dynamic
     * database. If the value is set to 0 (the default) then alarm life span is
     * infinite.
     */
    @Override
    public void setMaxLifespan(int n) {
        // Applies only to later writes; alarms already stored keep their expiry until rewritten.
        maxlifespan = n;
    }
}
