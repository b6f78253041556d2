package com.caltarex.supervision.agent;

/**
 * Stand-in for the SNMP supervision agent. No agent is served here: it only keeps its settings.
 */
public class NxSupervisionAgent {

	private int xmlPort;
	private String mibPackage;

	public NxSupervisionAgent(int xmlPort, String mibPackage) {
		this.xmlPort = xmlPort;
		this.mibPackage = mibPackage;
	}
}
