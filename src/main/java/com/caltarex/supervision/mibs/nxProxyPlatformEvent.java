package com.caltarex.supervision.mibs;

import com.caltarex.supervision.agent.pdus.NxTrap;

/**
 * This class defines the platform traps.
 */
public class nxProxyPlatformEvent extends NxTrap {

  /**
   * Defines the basic SNMP specific trap value to use with the platform event.
   */
  private int specificCode;

  // severity information used by the MIB "structure"
  private int nxProxyTrapSeverity;

  /**
   * The alarm code is 0 after the no-argument constructor and 50 when the five-argument
   * constructor is used.
   */
  private int nxProxyTrapAlarmCode;

  // trap message used by the MIB "structure"
  private String nxProxyTrapMessage;

  // element where the trap is generated
  private String nxProxyTrapHost;

  // instance of software (ex: SS7 - ROSE ...)
  private String nxProxyTrapInstance;

  // the timestamp at which the event as occurred
  private int nxProxyTrapTimestamp;

  /**
   * Creates a default instance of the trap.
   */
  public nxProxyPlatformEvent() {

  }

  /**
   * Creates a trap with the following parameters.
   * 
   * @param specificTrapId the SNMP specific trap value set for the trap.
   * @param severity the severity of the trap according to the MIB "structure".
   * @param message the message of the trap.
   * @param host the host where the event occured.
   * @param instance the software where the event occured.
   */
  public nxProxyPlatformEvent(int specificTrapId, int severity, String message, String host, String instance) {

    // This delegates with alarm code 50. The timestamp is then taken from the clock by the next
    // constructor.
    this(specificTrapId, severity, 50, message, host, instance);
  }

  /**
   * Creates a trap with the following parameters.
   * 
   * @param specificTrapId the SNMP specific trap value set for the trap.
   * @param severity the severity of the trap according to the MIB "structure".
   * @param alarmCode the alarm code used by the MIB "structure".
   * @param message the message of the trap according to the MIB "structure".
   * @param host the host where the event occured according to the MIB "structure".
   * @param instance the software where the event occured according to the MIB "structure".
   */
  public nxProxyPlatformEvent(int specificTrapId, int severity, int alarmCode, String message, String host, String instance) {

    // Stamped with the current time in whole seconds, as ManagerBinding stamps its traps.
    this(specificTrapId, severity, alarmCode, message, host, instance, (int) (System.currentTimeMillis() / 1000));
  }

  /**
   * Creates a trap with the following parameters.
   * 
   * @param specificTrapId the SNMP specific trap value set for the trap.
   * @param severity the severity of the trap according to the MIB "structure".
   * @param alarmCode the alarm code used by the MIB "structure".
   * @param message the message of the trap according to the MIB "structure".
   * @param host the host where the event occured according to the MIB "structure".
   * @param instance the software where the event occured according to the MIB "structure".
   * @param timestamp the time where the event occured timestamp.
   */
  public nxProxyPlatformEvent(int specificTrapId,
                              int severity,
                              int alarmCode,
                              String message,
                              String host,
                              String instance,
                              int timestamp) {

    // Values are stored as given, with no range or null checks, so null strings stay null.
    this.specificCode = specificTrapId;
    this.nxProxyTrapSeverity = severity;
    this.nxProxyTrapAlarmCode = alarmCode;
    this.nxProxyTrapMessage = message;
    this.nxProxyTrapHost = host;
    this.nxProxyTrapInstance = instance;
    this.nxProxyTrapTimestamp = timestamp;
  }

  /**
   * Gets the specific trap id for the platform trap.
   * 
   * @return the specific trap id.
   */
  public int getSpecificCode() {

    return this.specificCode;
  }

  /**
   * Sets the specific trap id for the platform trap.
   * 
   * @param specific Trap id to set.
   */
  public void setSpecificCode(int specific) {

    this.specificCode = specific;
  }

  /**
   * Gets the severity of the trap.
   * 
   * @return number defining trap severity according to the MIB
   *         "structure".
   */
  public int getnxProxyTrapSeverity() {

    // Getters start with getnx while setters start with setNx, and the timestamp getter uses
    // getNx. Renaming either changes the method name seen by callers and by reflection.
    return this.nxProxyTrapSeverity;
  }

  /**
   * Changes the severity of the trap.
   * 
   * @param severity number defining trap severity according to the MIB
   *            "structure".
   */
  public void setNxProxyTrapSeverity(int severity) {

    this.nxProxyTrapSeverity = severity;
  }

  /**
   * Gets the message of the trap.
   * 
   * @return the message associated with trap according to the MIB "structure".
   */
  public String getnxProxyTrapMessage() {

    return this.nxProxyTrapMessage;
  }

  /**
   * Changes the message of the trap.
   * 
   * @param message the new value set according to the MIB "structure".
   */
  public void setNxProxyTrapMessage(String message) {

    this.nxProxyTrapMessage = message;
  }

  /**
   * Gets the host where the event has occured.
   * 
   * @return the host associated with the trap according to the MIB "structure".
   */
  public String getnxProxyTrapHost() {

    return this.nxProxyTrapHost;
  }

  /**
   * Changes the host where the event has occured.
   * 
   * @param host the new host set according to the MIB "structure".
   */
  public void setNxProxyTrapHost(String host) {

    this.nxProxyTrapHost = host;
  }

  /**
   * Gets the instance where the event has occured.
   * 
   * @return the instance associated with the trap according to the MIB "structure".
   */
  public String getnxProxyTrapInstance() {

    return this.nxProxyTrapInstance;
  }

  /**
   * Changes the instance where the event has occured.
   * 
   * @param instance the new instance set according to the MIB "structure".
   */
  public void setNxProxyTrapInstance(String instance) {

    this.nxProxyTrapInstance = instance;
  }

  /**
   * Gets the alarm code associated with the trap.
   * 
   * @return the alarm code for the trap according to the MIB "structure".
   */
  public int getnxProxyTrapAlarmCode() {

    return this.nxProxyTrapAlarmCode;
  }

  /**
   * Changes the alarm code for the trap.
   * 
   * @param newCode the new alarm code set according to the MIB "structure".
   */
  public void setNxProxyTrapAlarmCode(int newCode) {

    this.nxProxyTrapAlarmCode = newCode;
  }

  /**
   * Gets the timestamp at which the event occured.
   * 
   * @return the timestamp at which the event occured.
   */
  public int getNxProxyTrapTimestamp() {

    return this.nxProxyTrapTimestamp;
  }

  /**
   * Sets the timestamp at which the event occured.
   * 
   * @param newTimestamp the timestamp at which the event occured.
   */
  public void setNxProxyTrapTimestamp(int newTimestamp) {

    // No conversion is done here. To match traps built by the constructors, pass the time in
    // seconds.
    this.nxProxyTrapTimestamp = newTimestamp;
  }
}
