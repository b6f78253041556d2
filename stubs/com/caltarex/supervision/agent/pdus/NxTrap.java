package com.caltarex.supervision.agent.pdus;

/**
 * Stand-in for the SNMP supervision agent's trap base class.
 */
public class NxTrap {
}
