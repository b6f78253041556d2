package com.caltarex.proxysup.snmpservice;

import alcatel.tess.hometop.gateways.tracer.Tracer;

import com.caltarex.supervision.agent.NxSupervisionAgent;
import com.caltarex.supervision.agent.NxTrapConnectionHandler;
import com.caltarex.supervision.mibs.nxProxyPlatformEvent;

/**
 * This class is the caltarex SNMP agent instance that is used to pull/push SNMP
 * supervision information.
 * 
 */
public class SnmpService {

  private Tracer logger = null;

  private boolean enabled = false;

  private boolean running = false;

  private String traphost = null;

  private int trapport = 0;

  private int xmlport = 0;

  private String mibpackage = null;

  private NxSupervisionAgent myAgent = null;

  /**
   * Starts the supervision service (SNMP agent).
   * 
   * @return false if supervision service cannot be started, true otherwise.
   */
  public boolean startService() {

    boolean serviceStarted = false;
    // A second call while running returns true without building a new agent. Port, MIB package and
    // trap settings changed since the first start only take effect after stopService and a new
    // start.
    if (isRunning()) {
      // the agent is already running
      if ((this.logger != null) && this.logger.isEnabled(6)) {
        this.logger.logInfo("startService: service already running. Exiting with success.");
      }
      return true;
    }
    if (this.isEnabled()) {
      try {
        // The XML port and MIB package are read here, so their setters must be called before
        // starting.
        this.myAgent = new NxSupervisionAgent(this.xmlport, this.mibpackage);
        if (this.logger != null) {
          this.logger.logInfo("Supervision agent started");
        }
        // The trap target is set through a static call, and only after the agent was built. If the
        // constructor throws, this step is skipped.
        NxTrapConnectionHandler.setTrapAgentInfo(this.traphost, this.trapport);
        if ((this.logger != null) && this.logger.isEnabled(6)) {
          this.logger.logInfo("Configured trap connection handler wiht [" + this.traphost + "] host on port [" + this.trapport + "]");
        }
        serviceStarted = true;
      } catch (Exception e) {
        // Any failure is swallowed and reported as false. If only the trap setup failed, myAgent
        // may already hold an agent.
        if ((this.logger != null) && this.logger.isEnabled(4)) {
          this.logger.logWarn("failed to start supervision agent", e);
        }
      }
    } else {
      if (this.logger != null) {
        this.logger.logErr("SNMP Supervision cannot be started. Service is not enabled. This can be due to configuration or missing license.");
      }
    }
    // On failure this also resets running to false, so sendTrap refuses traps until a start
    // succeeds.
    this.running = serviceStarted;
    return serviceStarted;
  }

  /**
   * Stops the supervision service (SNMP agent).
   * 
   * @return false if service cannot be stopped, true otherwise
   */
  public boolean stopService() {

    // This works when never started and always returns true. Running is cleared either way.
    if (this.myAgent != null) {
      // ask GC to remove the agent
      this.myAgent = null;
      System.gc();
    }
    this.running = false;
    return true;
  }

  /**
   * Send an SNMP trap through the trap connection handler.
   * 
   * @return false if trap cannot be sent, typically because the supervision
   *         service is not running, true otherwide
   */
  public boolean sendTrap(nxProxyPlatformEvent trap) {

    boolean success = false;
    // When not running, the trap is dropped and false is returned. True only means the handler was
    // called without throwing.
    if (this.isRunning()) {
      // send the trap
      NxTrapConnectionHandler.sendTrap(trap);
      success = true;
    }
    return success;
  }

  /**
   * Sets the logger.
   * 
   * @param logger
   *          logger to use for logging.
   */
  public void setLogger(Tracer logger) {

    this.logger = logger;
  }

  /**
   * Indicates whether the supervision service (agent) is running.
   * 
   * @return true if supervision service is running, false otherwise
   */
  public boolean isRunning() {

    return this.running;
  }

  /**
   * Sets the enabled state of the supervision service. Setting the flag to true
   * does not mean that the service is running. This is set by calling
   * startService/stopService.
   * 
   * @param enabled
   *          if true supervision service is allowe to start, otherwise the
   *          supervision service cannot be.
   */
  public void setEnabled(boolean enabled) {

    this.enabled = enabled;
  }

  /**
   * Checks the status on the service. The service cannot be started unless this
   * request returns true.
   * 
   * @return true if supervision service is enabled
   */
  public boolean isEnabled() {

    return this.enabled;
  }

  /**
   * Set the trap configuration (ip and port) where traps should be sent
   * 
   * @param traphost
   *          IP address of host where traps should be sent
   * @param trapport
   *          port on which traps should be sent
   */
  public void setTrapConfiguration(String traphost, int trapport) {

    this.traphost = traphost;
    this.trapport = trapport;
  }

  /**
   * Sets the package name where all the MIB java bean objects can be found.
   * 
   * @param mibpackage
   *          package name where all MIB objects must be searched for.
   */
  public void setMibPackage(String mibpackage) {

    this.mibpackage = mibpackage;
  }

  /**
   * sets the port number for the XML interface.
   * 
   * @param port
   *          port number to be used by XML protocol.
   */
  public void setXMLPort(int port) {

    this.xmlport = port;
  }
}
