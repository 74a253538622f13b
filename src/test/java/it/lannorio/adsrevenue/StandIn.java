/*
 * Starts StandInServer once per test JVM and lets tests read its log and edit its data file. The
 * system property standin.data is the shared flag: run sets it only after the log starts with
 * "ready", and both start and run skip their work once it is set.
 */
package it.lannorio.adsrevenue;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Runs the stand-in server (stubs/StandInServer.java) in a JVM of its own, once per test JVM; its
 * output, crash reports included, goes to target/standin/server.log.
 */
final class StandIn {
	static final File DIR = new File("target/standin");
	static final File LOG = new File(DIR, "server.log");
	/** The tests' copy of stubs/accounts.properties, which they may change. */
	static final File DATA = new File(DIR, "accounts.properties");

	/** For the tests: the server on a fresh copy of the shipped accounts. */
	static void start() throws Exception {
		// Only before the first server start; later calls keep the data file as earlier tests left
		// it.
		if (System.getProperty("standin.data") == null)
			Files.copy(new File("stubs/accounts.properties").toPath(), DATA.toPath(), REPLACE_EXISTING);
		run(DATA);
	}

	/**
	 * Synchronized so that concurrent callers cannot launch two servers on the same port.
	 */
	static synchronized void run(File data) throws Exception {
		if (System.getProperty("standin.data") != null)
			return;
		// Launches the single-file source with the current JVM's java, passing the data file and
		// DIR/server.p12; stdout and stderr both go to LOG, where readiness and crash reports are
		// read.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java",
				data.getPath(), new File(DIR, "server.p12").getPath()).redirectErrorStream(true).redirectOutput(LOG).start();
		// The server process is destroyed when the test JVM exits, not after each test.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Polls up to 600 × 100 ms, stopping early if the process has died; StandInServer prints
		// "ready" as its first output.
		for (int i = 0; i < 600 && server.isAlive() && !log().startsWith("ready"); i++)
			Thread.sleep(100);
		if (!log().startsWith("ready"))
			throw new IllegalStateException("the stand-in server did not start:\n" + log());
		// Set only once the server is ready, so a failed start is tried again on the next call.
		System.setProperty("standin.data", data.getPath());
	}

	static String log() throws IOException {
		// An empty string before the server has written anything, so callers can poll without
		// checking for the file.
		return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), UTF_8) : "";
	}

	/** Changes one entry of the tests' data file; the server reads it on its next request. */
	static void set(String key, String value) throws IOException {
		// The whole file is read and rewritten, so concurrent calls could lose one another's
		// change.
		Properties data = new Properties();
		try (Reader in = Files.newBufferedReader(DATA.toPath(), UTF_8)) {
			data.load(in);
		}
		data.setProperty(key, value);
		try (Writer out = Files.newBufferedWriter(DATA.toPath(), UTF_8)) {
			data.store(out, null);
		}
	}
}
