/*
 * Listens on a free loopback port chosen when it is built, using HTTPS when built by selfSigned. A
 * daemon thread takes one connection at a time and sends one response on it before taking the
 * next. Each request is parsed into a Request and added to requests before its answer is chosen,
 * so tests on their own thread can check what the app sent. Setting status turns every later
 * answer into an error page, and close ends the accept loop. await runs Robolectric's main looper,
 * so app callbacks posted there run while a test waits.
 */
package com.welredex.nagios;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * A Nagios CGI server on 127.0.0.1 for the tests: status.cgi answers with the host or service page
 * of src/test/resources/nagios, cmd.cgi with Nagios' answer; every request is recorded. It reads
 * plain sockets, since the JDK's HttpServer refuses the "//nagios/..." paths that Apache takes.
 */
class FakeNagios implements AutoCloseable {
	/**
	 * The tests compare the toasted text of a cmd.cgi answer against this string.
	 */
	static final String ANSWER = "Your command request was successfully submitted to Nagios for processing.";

	static class Request {
		/**
		 * A header that was not sent leaves its field null; with no Content-Length the body is the
		 * empty string.
		 */
		String method, uri, authorization, userAgent, body;
	}

	/**
	 * The server thread appends to this list while the test thread reads it, so it needs a
	 * thread-safe list.
	 */
	final List<Request> requests = new CopyOnWriteArrayList<Request>();
	final ServerSocket server;
	/**
	 * It is volatile so that a value set by the test thread is seen by the server thread on the
	 * next request.
	 */
	volatile int status = 200;

	FakeNagios() throws IOException {
		// Port 0 lets the system pick a free port, which domain() reports. 50 is the backlog of
		// waiting connections.
		this(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
	}

	/** The same server over HTTPS, with a certificate that it signed itself. */
	static FakeNagios selfSigned() throws IOException, GeneralSecurityException {
		char[] password = "selfsigned".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = FakeNagios.class.getResourceAsStream("/nagios/self-signed.p12")) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		// A server socket only needs the key managers, which present the stored certificate; null
		// trust managers and random source take the platform defaults.
		tls.init(keys.getKeyManagers(), null, null);
		return new FakeNagios(tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
	}

	private FakeNagios(ServerSocket server) {
		this.server = server;
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				// close() makes accept throw, and the empty catch lets the loop test see the
				// closed socket. A failed handshake or a broken request is swallowed in the same
				// way, and only that connection is dropped.
				try (Socket socket = server.accept()) {
					answer(socket);
				} catch (IOException closed) {
				}
			}
		});
		// As a daemon the thread cannot keep the JVM alive after the tests end.
		thread.setDaemon(true);
		thread.start();
	}

	private void answer(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		// Splits a request line such as "POST /nagios/cgi-bin/cmd.cgi HTTP/1.1" into method, path
		// with query, and protocol.
		String[] requestLine = in.readLine().split(" ");
		Request request = new Request();
		request.method = requestLine[0];
		request.uri = requestLine[1];
		char[] body = new char[0];
		// Headers end at the first empty line. The name is lower-cased and the value is cut at the
		// first colon, so "Content-Length: 42" makes a 42-char body.
		for (String header = in.readLine(); !header.isEmpty(); header = in.readLine()) {
			String name = header.substring(0, header.indexOf(':')).toLowerCase();
			String value = header.substring(header.indexOf(':') + 1).trim();
			if (name.equals("authorization")) request.authorization = value;
			if (name.equals("user-agent")) request.userAgent = value;
			// The length is used as a char count, which equals the byte count only for ASCII
			// bodies such as URL-encoded forms.
			if (name.equals("content-length")) body = new char[Integer.parseInt(value)];
		}
		// A single read may return fewer chars than asked for, so it repeats until the array is
		// full.
		for (int read = 0; read < body.length; ) {
			read += in.read(body, read, body.length - read);
		}
		request.body = new String(body);
		requests.add(request);

		// Any status other than 200 wins. Otherwise cmd.cgi gets ANSWER, and status.cgi gets
		// hosts.html when the query has hostgroup=all; "?host=db01", for example, gets
		// services.html.
		String page = status != 200 ? "Nagios is down"
				: request.uri.contains("cmd.cgi") ? ANSWER
				: read(request.uri.contains("hostgroup=all") ? "hosts.html" : "services.html");
		// Content-Length must count the UTF-8 bytes, not the chars of the page.
		byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		// Every status other than 200, not only 500, is given the reason phrase "Internal Server
		// Error".
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Internal Server Error")
				+ "\r\nContent-Type: text/html\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}

	String domain() {
		return (server instanceof SSLServerSocket ? "https" : "http") + "://127.0.0.1:" + server.getLocalPort();
	}

	Request last() {
		// This throws while no request has been recorded yet.
		return requests.get(requests.size() - 1);
	}

	private static String read(String name) throws IOException {
		try (InputStream in = FakeNagios.class.getResourceAsStream("/nagios/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the main looper, where loopj hands its answers, until the condition holds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds of about 10 ms, so roughly ten seconds, before the assertion below
		// fails.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
