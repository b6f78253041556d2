/*
 * Builds a throwaway install folder under the working directory and runs a separate JVM in it,
 * with target/classes on the class path and a relative config.dir that resolves to the folder's
 * conf. The conf file is copied from the repository on the first write and then rewritten in
 * place, so overrides from later settings calls add to earlier ones. Standard output and error
 * land in files of the folder, and send writes lines to the child's standard input. Tests poll
 * those files with waitFor; start must run before send, stop or waitForExit, since only start sets
 * process and in.
 */
package com.caltarex.proxysup;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * One install folder (conf/ from the repo, with overrides, and resource/) and a program of this
 * build started in it as the README starts it, manager events on its standard input.
 */
public class AgentProcess {

	/**
	 * Repository root, two levels up unless the basedir property says otherwise; the conf file and
	 * target/classes are resolved from it.
	 */
	public static final File BASE = new File(System.getProperty("basedir", "../.."));
	public static final String AGENT = "com.caltarex.proxysup.agent.ProxySupervision";

	public final File dir;
	private Process process;
	private OutputStream in;

	/** settings: key, value, key, value... over conf/proxysup.properties */
	public AgentProcess(String... settings) throws IOException {
		dir = Files.createTempDirectory(new File(".").getAbsoluteFile().toPath(), "install").toFile();
		new File(dir, "conf").mkdirs();
		new File(dir, "resource").mkdirs();
		settings(settings);
	}

	public void settings(String... settings) throws IOException {
		File conf = new File(dir, "conf/proxysup.properties");
		Properties p = new Properties();
		// The repository copy is read only while the folder has none, so a second call keeps what
		// the first one wrote.
		try (FileInputStream f = new FileInputStream(conf.exists() ? conf : new File(BASE, "conf/proxysup.properties"))) {
			p.load(f);
		}
		// Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// when the last key has no value.
		for (int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		try (FileOutputStream f = new FileOutputStream(conf)) {
			p.store(f, null);
		}
	}

	public AgentProcess start(String mainClass, String... args) throws IOException {
		String[] cmd = new String[5 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-Dconfig.dir=conf";
		cmd[2] = "-cp";
		cmd[3] = new File(BASE, "target/classes").getAbsolutePath();
		cmd[4] = mainClass;
		System.arraycopy(args, 0, cmd, 5, args.length);
		// The folder becomes the working directory, so relative paths such as var/log resolve
		// inside it; the output files are truncated on each start.
		process = new ProcessBuilder(cmd).directory(dir).redirectOutput(new File(dir, "stdout"))
			.redirectError(new File(dir, "stderr")).start();
		in = process.getOutputStream();
		return this;
	}

	public AgentProcess start() throws IOException {
		return start(AGENT, "proxysup", "proxysup", "1", "localhost", "1", "localhost", "8090");
	}

	public void send(String... lines) throws IOException {
		for (String line : lines)
			in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		in.flush();
	}

	public String read(String file) throws IOException {
		File f = new File(dir, file);
		// A file not yet created reads as empty, so polling goes on instead of throwing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	public static int count(String text, String part) {
		int n = 0;
		// The search restarts one character after each hit, so overlapping matches count: "aa"
		// occurs twice in "aaa".
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
			n++;
		return n;
	}

	/** Waits up to ten seconds for the file to hold the text that many times; returns the file. */
	public String waitFor(String file, String text, int times) throws Exception {
		// 100 polls 100 ms apart give roughly ten seconds.
		for (int i = 0; i < 100; i++) {
			String content = read(file);
			if (count(content, text) >= times)
				return content;
			Thread.sleep(100);
		}
		fail(file + " never held " + times + " x [" + text + "]:\n" + read(file) + "\nstderr:\n" + read("stderr"));
		return null;
	}

	public String waitFor(String file, String text) throws Exception {
		return waitFor(file, text, 1);
	}

	/** SIGTERM, then the exit status. */
	public int stop() throws Exception {
		process.destroy();
		// The child gets ten seconds to end after the normal termination request before it is
		// killed; the last waitFor then returns its status.
		if (!process.waitFor(10, TimeUnit.SECONDS))
			process.destroyForcibly();
		return process.waitFor();
	}

	public int waitForExit() throws Exception {
		// No termination request is sent here: the child must end by itself, and one still running
		// after ten seconds is killed and fails the test.
		if (!process.waitFor(10, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail("still running");
		}
		return process.exitValue();
	}
}
