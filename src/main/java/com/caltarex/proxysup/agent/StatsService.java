/*
 * Writes application counters to the tracer named statslog, as one semicolon-separated line for
 * each instance. The constructor gets the tracers and sets the syslog facility for statslog from
 * configuration, with LOCAL6 as the default. writeStats walks a two-level table, application name
 * to instance name to ManagedDbInstance, and flushes statslog once at the end. release flushes all
 * tracers.
 */
package com.caltarex.proxysup.agent;

import alcatel.tess.hometop.gateways.tracer.Syslog;
import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class StatsService {

	private Tracer logger = null;
	private Tracer statslog = null;
	private boolean appbyname = true;

	public StatsService(Config cfg) {

		logger = TracerManager.getTracer();

		statslog = TracerManager.getTracer("statslog");
		if (statslog != null) {
			statslog.setFacility(Syslog.getCode(cfg.getString("tracer.handler.stats_syslog.facility", "LOCAL6")));
		}
	}

	public void release() {
		TracerManager.flush();
	}

	public void setApplicationByName(boolean byname) {
		this.appbyname = byname;
	}

	/**
	 * The formatter is static and shared by every StatsService instance.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd' 'HH:mm:ss");
	private String getDisplayTimeStamp(long ms) {
		if (df == null) {
			return Long.toString(ms);
		}
		return df.format(new Date(ms));
	}
	
	/**
	 * Returns false only when statslog or data is null; entries without instances or values are
	 * logged and skipped, and the result is still true. With version 2 and counters {3, 7},
	 * instance i1 of application app gives "<timestamp>;app;i1;2;3;7".
	 */
	public boolean writeStats(Hashtable data) {
		// Taken once, so every line written by one call carries the same timestamp.
		long stamp = System.currentTimeMillis();
		StringBuffer buff = new StringBuffer();

		if (statslog == null) {
			if (logger != null && logger.isEnabled(3))
				logger.logErr("Unable to write statistics: statslog " + "is null");
			return false;
		}
		if (data == null) {
			if (logger != null && logger.isEnabled(3))
				logger.logErr("Unable to write statistics: data " + "provided is null");
			return false;
		}
		// get list of applications
		Set appset = data.keySet();
		if (appset != null) {

			Iterator appkeys = appset.iterator();

			while (appkeys.hasNext()) {

				String appkey = (String) appkeys.next();

				Hashtable itable = (Hashtable) data.get(appkey);
				if (itable == null) {
					if (logger != null && logger.isEnabled(3))
						logger.logErr("Unable to write statistics for " + "[" + appkey
							+ "]: no instances in set");
					continue;
				}
				Set instset = itable.keySet();
				if (instset != null) {
					Iterator instkeys = instset.iterator();

					while (instkeys.hasNext()) {
						// The buffer is reused, so it is emptied before each instance's line.
						buff.setLength(0);

						String instkey = (String) instkeys.next();

						ManagedDbInstance mbinst = (ManagedDbInstance) itable.get(instkey);
						if (mbinst != null) {
							buff.append(getDisplayTimeStamp(stamp)).append(";");
							buff.append(appkey);
							buff.append(";").append(instkey);
							buff.append(";").append(mbinst.getVersion());
							int[] counters = mbinst.getCounters();
							for (int i = 0; i < counters.length; i++) {
								buff.append(";").append(counters[i]);
							}
							statslog.logNotice(buff.toString());
						} else {
							if (logger != null && logger.isEnabled(3))
								logger.logErr("no value for instance: [" + instkey
									+ "]");
						}
					}
				}
			}
		} else {
			if (logger != null && logger.isEnabled(3))
				logger.logErr("Unable to write statistics: no " + "application in data set");
		}
		// Flushed once after all lines have been logged.
		statslog.flush();
		return true;
	}
}
