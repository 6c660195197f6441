/*
 * Checks two proxies against the same expectations: the proxy listener run inside DHZipServ and
 * the standalone WebProxy program. Both must forward GET, POST and HEAD requests given by absolute
 * URL, open a CONNECT tunnel, and refuse unknown methods. Each test starts a web server on one
 * free port and a proxy on another, then runs the shared checks in forwardsAndTunnels against the
 * proxy port.
 */
package uk.ac.ralvinex.httpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.ac.ralvinex.httpd.Harness.http;
import static uk.ac.ralvinex.httpd.Harness.post;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class ProxyTest {
	private final Harness h;
	private final int web;
	private final int proxy;

	public ProxyTest() throws Exception {
		h = new Harness();
		web = Harness.freePort();
		proxy = Harness.freePort();
		h.write("www/page.txt", "plain words");
		h.config("echo=uk.ac.ralvinex.httpd.EchoServlet");
	}

	@After
	public void stop() throws Exception {
		h.stop();
	}

	/** Reads the proxy's reply to CONNECT, up to and including its blank line. */
	static String connectReply(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		StringBuilder b = new StringBuilder();
		// Reading one byte at a time consumes nothing past the blank line, so the tunnelled reply
		// is left for exchange to read.
		while (!b.toString().endsWith("\r\n\r\n"))
			b.append((char) in.read());
		return b.toString();
	}

	private void forwardsAndTunnels() throws Exception {
		String target = "http://127.0.0.1:" + web;
		Socket s;
		String r = http(proxy, "GET " + target + "/echo?a=1 HTTP/1.0\r\nUser-Agent: secret\r\n\r\n");
		// The proxy rewrites the User-Agent value, so the echo servlet sees xxxxxxx in place of
		// secret.
		assertTrue(r, r.contains("a=1\r\nagent=xxxxxxx subject"));
		r = post(proxy, target + "/echo", "application/x-www-form-urlencoded", "a=1&b=2");
		assertTrue(r, r.endsWith("\r\n\r\na=1 b=2"));
		// An empty form body must still produce a reply, with both fields null.
		r = post(proxy, target + "/echo", "application/x-www-form-urlencoded", "");
		assertTrue(r, r.endsWith("\r\n\r\na=null b=null"));
		s = new Socket("127.0.0.1", proxy);
		// Sends six of the seven declared body bytes and pauses, to check that the proxy waits for
		// the full Content-Length before the servlet reads b=2.
		s.getOutputStream().write(("POST " + target + "/echo HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded"
				+ "\r\nContent-Length: 7\r\n\r\na=1&b=").getBytes());
		Thread.sleep(500);
		r = Harness.exchange(s, "2");
		assertTrue(r, r.endsWith("\r\n\r\na=1 b=2"));
		r = http(proxy, "HEAD " + target + "/page.txt HTTP/1.0\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.0 200") && r.contains("Content-Length: 11") && r.endsWith("\r\n\r\n"));
		s = new Socket("127.0.0.1", proxy);
		s.getOutputStream().write(("CONNECT 127.0.0.1:" + web + " HTTP/1.1\r\n\r\n").getBytes());
		assertEquals("HTTP/1.1 200 OK\r\n\r\n", connectReply(s));
		r = Harness.exchange(s, "GET /page.txt HTTP/1.0\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.0 200") && r.endsWith("\r\n\r\nplain words"));
		// An unknown method gets the proxy's refusal text and is not forwarded.
		assertTrue(http(proxy, "BREW /pot HTTP/1.0\r\n\r\n").contains("No can do!"));
	}

	@Test
	public void proxyListenerForwardsAndTunnels() throws Exception {
		h.server("w" + web, "p" + proxy);
		forwardsAndTunnels();
	}

	@Test
	public void webProxyForwardsAndTunnels() throws Exception {
		h.server("w" + web);
		Process p = h.start(new ArrayList<String>(), "uk.ac.ralvinex.httpd.WebProxy", Arrays.asList("" + proxy));
		// Polls every 50 ms until the proxy accepts a connection, and gives up after about 200
		// tries or once the process has exited.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", proxy).close();
				break;
			} catch (IOException e) {
				if (i > 200 || !p.isAlive())
					throw e;
				Thread.sleep(50);
			}
		}
		forwardsAndTunnels();
	}
}
