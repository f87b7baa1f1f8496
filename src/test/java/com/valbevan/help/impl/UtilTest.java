package com.valbevan.help.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.help.impl.linked.LinkedHelpProvider;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Util in a child JVM, as its users do: usage() ends the JVM. */
class UtilTest {

	/**
	 * Passed as Util's first argument, naming the provider class to load.
	 */
	private static final String PROVIDER = LinkedHelpProvider.class.getName();

	@TempDir
	Path dir;

	/**
	 * Set by run() from the most recent child process.
	 */
	private int exitCode;

	@Test
	void checkDumpsTheCatalog() throws Exception {
		String out = run(PROVIDER, "file=" + catalog("help.properties", "en_US", 8080), "check=true");
		assertTrue(out.contains("Catalog:        Help en_US"), out);
		assertTrue(out.contains("Text:        Introduction"), out);
		// Port 8080 stays in the URL because it is not http's default. The path is product,
		// version, area, then the topic path.
		assertTrue(out.contains("URL:         http://127.0.0.1:8080/p/1/a/intro.html"), out);
		assertTrue(out.endsWith("... done.\n"), out);
		assertEquals(0, exitCode);
	}

	@Test
	void checkLinksFetchesEachUrl() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back with getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Length -1 sends no body. Only intro.html gets 200, so each catalog's missing.html
			// link yields 404.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("intro.html") ? 200 : 404, -1);
			exchange.close();
		});
		server.start();
		int closedPort;
		// Binding and then closing a socket yields a port with nothing listening, so connecting to
		// it is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		try {
			String served = catalog("served.properties", "en_US", server.getAddress().getPort());
			String unreachable = catalog("unreachable.properties", "de_DE", closedPort);
			// Both catalogs are given in one comma-separated file value, so one run checks links
			// for both.
			String out = run(PROVIDER, "file=" + served + "," + unreachable, "check=true", "checklinks=true");
			assertTrue(out.contains("Link Status: OK: 200"), out);
			assertTrue(out.contains("Link Status: * ERROR: 404"), out);
			// The unreachable catalog fails before any HTTP status exists, so the exception text
			// is reported instead.
			assertTrue(out.contains("Link Status: * ERROR: Exception during check: java.net.ConnectException"), out);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void argumentsAreCheckedAndParsed() throws Exception {
		assertTrue(run().contains("Usage:"));
		assertEquals(255, exitCode);
		// "a=b=c" is rejected as a name=value pair, and the message is printed before the usage
		// text.
		assertTrue(run(PROVIDER, "a=b=c").contains("Configuration args must be name=value pairs.\nUsage:"));
		assertEquals(255, exitCode);

		String out = run(PROVIDER, "file=" + catalog("us.properties", "en_US", 80) + "," + catalog("de.properties", "de_DE", 80), "check=true");
		assertTrue(out.contains("Catalog:        Help en_US") && out.contains("Catalog:        Help de_DE"), out);

		// Without a file setting the provider's configuration error escapes Util wrapped in a
		// RuntimeException, giving a nonzero exit.
		assertTrue(run(PROVIDER, "check=true").contains("RuntimeException: com.valbevan.help.ex.HelpConfigurationException"));
		assertNotEquals(0, exitCode);
	}

	private String catalog(String name, String locale, int port) throws Exception {
		// Each catalog has two keys: intro is served by the test server, and missing is not.
		return Files.writeString(dir.resolve(name), "@name=Help " + locale + "\n@scheme=http\n@host=127.0.0.1\n@port=" + port
				+ "\n@product=p\n@version=1\n@area=a\n@locale=" + locale + "\nintro=Introduction\nintro.tp=intro.html\nmissing=Missing\nmissing.tp=missing.html\n").toString();
	}

	private String run(String... args) throws Exception {
		// Uses the running JVM's own java binary and class path, so the child sees the same
		// compiled classes.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Util.class.getName()));
		command.addAll(List.of(args));
		// Merges stderr into stdout so that exception traces appear in the returned text.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reads all output before waitFor, so the child cannot block on a full output pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		exitCode = process.waitFor();
		return out;
	}
}
