package com.caltarex.proxysup.alarmservice;

import com.caltarex.mgmt.api.AlarmMessage;
import com.caltarex.mgmt.api.AlarmPersistentFormat;

/**
 * Sample custom logger handler that can be used to replace alarm tracer. The
 * main idea behind this sample is to show how a custom handler works. It has
 * not special use in real life situation.<br>
 * In this case, the 'handler' turns around the existing log entry usually
 * inserted into the persistent traces.
 * <p>
 * It is obvious that this feature MUST be used with care and that is no control
 * is done on whether it weakens the robustness of the service or not.
 */
public class SampleCustomLogger implements AlarmPersistentFormat {

    // there us no constructor. Only default constructor is called.

    /**
     * The handling method does nothing useful, simply reverses the existing log
     * entry to create the customized one.
     */
    public String toPersistentFormat(AlarmMessage alarm) {
        // The whole default entry, operation lines included, is replaced by the reversed alarm
        // text, e.g. "abc" becomes "cba". getLogEntry rejects null and invalid alarms before
        // calling this.
        return new StringBuffer(alarm.toString()).reverse().toString();
    }
}
