package com.caltarex.mgmt.reporter;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

/**
 * Stand-in for the management platform's reporting handler: start() reads the configuration
 * "&lt;application name&gt;.properties", calls init, has stop() called when the process is asked to
 * end (SIGTERM, Ctrl-C), then calls run().
 */
public abstract class ReportingHandler {

	protected ReportingHandlerParams monParams;

	public ReportingHandler(ReportingHandlerParams p) {
		monParams = p;
	}

	public void start() throws ConfigException {
		init(new Config(monParams.getApplName() + ".properties"));
		Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "stop"));
		run();
	}

	public abstract void init(Config config) throws ConfigException;

	public abstract void run();

	public abstract void stop();
}
