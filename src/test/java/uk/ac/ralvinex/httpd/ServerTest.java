/*
 * Starts DHZipServ through Harness in a fresh temp folder for each test and checks it over raw
 * sockets. The checks cover HEAD replies, configuration reload, concurrent archive reads, per-host
 * root pages and icons, servlet requests and responses, a catch-all root servlet, numbered access
 * logs, special task ports and shutdown. Each test writes zipserv.dat with h.config before
 * h.server starts the process, and stop kills every process and deletes the folder.
 */
package uk.ac.ralvinex.httpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.ac.ralvinex.httpd.Harness.body;
import static uk.ac.ralvinex.httpd.Harness.get;
import static uk.ac.ralvinex.httpd.Harness.http;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class ServerTest {
	private final Harness h;
	private final int port;

	public ServerTest() throws Exception {
		h = new Harness();
		port = Harness.freePort();
		h.write("www/page.txt", "plain words");
	}

	@After
	public void stop() throws Exception {
		h.stop();
	}

	@Test
	public void headGivesTheHeadersOfGetWithoutBody() throws Exception {
		h.config();
		h.server("w" + port);
		String g = get(port, "/page.txt");
		String r = http(port, "HEAD /page.txt HTTP/1.0\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.0 200") && r.endsWith("\r\n\r\n"));
		// Each header must appear in both the GET and HEAD replies, showing that HEAD carries the
		// same headers without the body.
		for (String header : new String[] {"Content-type: text/plain", "Content-Length: 11", "Last-Modified: "})
			assertTrue(r, g.contains(header) && r.contains(header));
		r = http(port, "HEAD /dir HTTP/1.0\r\n\r\n");
		// A directory named without a trailing slash is redirected to its index.html, even for
		// HEAD.
		assertTrue(r, r.startsWith("HTTP/1.0 302") && r.contains("Location: /dir/index.html"));
	}

	@Test
	public void zipRequestReloadsTheConfiguration() throws Exception {
		h.config();
		h.server("w" + port);
		String late = "late=" + h.zip("late.zip", "a.txt", "from the archive").getPath();
		// The archive is added to the configuration only after the server has started, so it stays
		// unknown until /ZIP reloads the file.
		h.config(late);
		assertTrue(get(port, "/late/a.txt").startsWith("HTTP/1.0 404"));
		assertTrue(get(port, "/ZIP").contains("ZIP reset"));
		assertTrue(get(port, "/late/a.txt").endsWith("\r\n\r\nfrom the archive"));
	}

	@Test
	public void anotherArchiveCanBeOpenedDuringADownload() throws Exception {
		char[] big = new char[32 << 20];	// more than the socket buffers hold
		Arrays.fill(big, 'x');
		h.config("a=" + h.zip("a.zip", "big.txt", new String(big)).getPath(),
				"b=" + h.zip("b.zip", "b.txt", "from b").getPath());
		h.server("w" + port);
		Socket s = new Socket("127.0.0.1", port);
		s.getOutputStream().write("GET /a/big.txt HTTP/1.0\r\n\r\n".getBytes());
		InputStream in = s.getInputStream();
		// Reading one byte proves the big download has started; with the socket buffers full, it
		// stays blocked while /b is fetched.
		in.read();
		assertTrue(get(port, "/b/b.txt").endsWith("from b"));
		// readAll returns everything after the first byte, so prefixing the consumed H restores
		// the status line before body strips the headers.
		assertEquals(big.length, body("H" + Harness.readAll(in)).length());
		s.close();
	}

	@Test
	public void hostGetsItsOwnRootPageAndIcon() throws Exception {
		h.write("www/icons/my.ico", "my icon");
		h.write("www/favicon.ico", "plain icon");
		h.config("myhost=/welcome.html", "myhost.icon=/icons/my.ico");
		h.server("w" + port);
		// Host myhost maps / to /welcome.html, and its .icon key replaces /favicon.ico; any other
		// host gets the web root's icon.
		String r = http(port, "GET / HTTP/1.0\r\nHost: myhost\r\n\r\n");
		assertTrue(r, r.startsWith("HTTP/1.0 302") && r.contains("Location: /welcome.html\r\n"));
		r = http(port, "GET /favicon.ico HTTP/1.0\r\nHost: myhost\r\n\r\n");
		assertTrue(r, r.contains("Content-type: image/x-icon\r\n") && r.endsWith("\r\n\r\nmy icon"));
		assertTrue(http(port, "GET /favicon.ico HTTP/1.0\r\nHost: other\r\n\r\n").endsWith("plain icon"));
	}

	@Test
	public void servletGetsTheRequestAndSetsTheResponse() throws Exception {
		h.config("echo=uk.ac.ralvinex.httpd.EchoServlet", "broken=uk.ac.ralvinex.httpd.BrokenServlet");
		h.server("w" + port);
		// %2B decodes to + and + decodes to a space, giving a=x+y z, and no Set-Cookie is sent
		// when no session is asked for.
		String r = http(port, "GET /echo/more?a=x%2By+z HTTP/1.0\r\nUser-Agent: tester\r\n"
				+ "Cookie: DHZipServ=42; app=v1\r\n\r\n");
		assertTrue(r, r.contains("Content-type: text/x-echo\r\n") && r.contains("path=/more uri=/echo/more a=x+y z")
				&& r.contains("agent=tester") && r.contains("cookie app=v1") && !r.contains("Set-Cookie"));
		// Asking for a session with an existing DHZipServ cookie echoes that id back, while a
		// request without the cookie gets a numeric id issued.
		r = http(port, "GET /echo?session=1 HTTP/1.0\r\nCookie: DHZipServ=42\r\n\r\n");
		assertTrue(r, r.contains("Set-Cookie: DHZipServ=42;Path=/"));
		r = get(port, "/echo?session=1");
		assertTrue(r, r.matches("(?s).*Set-Cookie: DHZipServ=\\d+;Path=/.*"));
		r = get(port, "/echo?redirect=there.html");
		assertTrue(r, r.startsWith("HTTP/1.0 302") && r.contains("Location: there.html\r\n"));
		assertTrue(get(port, "/echo?status=418").startsWith("HTTP/1.0 418 Set"));
		r = get(port, "/echo?writer=1");
		assertTrue(r, r.startsWith("HTTP/1.0 200") && r.endsWith("\r\n\r\nwritten"));
		assertTrue(get(port, "/broken").startsWith("HTTP/1.0 302"));	// no servlet: a plain redirect
		// Form values are URL-decoded: 1+2 becomes "1 2" and %26 becomes "&".
		assertEquals("a=1 2 b=&", body(Harness.post(port, "/echo", "application/x-www-form-urlencoded",
				"a=1+2&b=%26")));
		String data = "--XX\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nvalue\r\n--XX--\r\n";
		// A multipart body reaches the servlet unparsed, byte for byte.
		assertEquals("multipart=" + data, body(Harness.post(port, "/echo/m", "multipart/form-data; boundary=XX", data)));
	}

	@Test
	public void rootServletTakesWhatNoOtherServletTakes() throws Exception {
		// The key "." registers a servlet for any path that no other servlet claims, and such
		// paths appear under /. in the URI; nocache still keeps its own prefix.
		h.config(".=uk.ac.ralvinex.httpd.EchoServlet", "nocache=uk.ac.ralvinex.ecldh.NoCache");
		h.server("w" + port);
		assertTrue(get(port, "/page.txt?a=1").contains("path=/page.txt uri=/./page.txt a=1"));
		assertTrue(get(port, "/nocache/page.txt").endsWith("plain words"));
	}

	@Test
	public void accessLogIsWrittenAndClosedAndNumbered() throws Exception {
		new File(h.dir, "logs").mkdir();
		h.config("LOGS=" + new File(h.dir, "logs").getPath(), "echo=uk.ac.ralvinex.httpd.EchoServlet");
		Process p = h.server("w" + port);
		get(port, "/page.txt");
		get(port, "/missing.txt");
		// Each line is in common log format with no byte count, and numbering starts at
		// log00001.log.
		String log = h.read("logs/log00001.log");
		assertTrue(log, log.matches("127\\.0\\.0\\.1 - - \\[[^]]+\\] \"GET /page.txt HTTP/1.0\" 200 -\n"
				+ "127\\.0\\.0\\.1 - - \\[[^]]+\\] \"GET /missing.txt HTTP/1.0\" 404 -\n"));
		get(port, "/echo?log=Close+Log");
		// Logging "Close Log" through the servlet context starts a new file, so even the request
		// that sent it is recorded in log00002.log.
		assertTrue(h.read("logs/log00002.log").contains("\"GET /echo?log=Close+Log HTTP/1.0\" 200"));
		p.destroy();
		p.waitFor();
		// A restarted server continues the numbering at log00003 and does not overwrite older
		// logs.
		h.server("w" + port);
		get(port, "/page.txt");
		assertTrue(h.read("logs/log00003.log").contains("GET /page.txt"));
	}

	@Test
	public void specialTaskServesItsPort() throws Exception {
		int x = Harness.freePort();
		h.config("x" + x + "=uk.ac.ralvinex.httpd.EchoTask");
		h.server("w" + port, "x" + x);
		// EchoTask replies with its own port, the ROOT setting and the line it read in capitals.
		assertEquals("task " + x + " " + h.www.getPath() + " HELLO\n", http(x, "hello\n"));
	}

	@Test
	public void stopLineEndsTheProcess() throws Exception {
		h.config();
		Process p = h.server("w" + port);
		Socket s = new Socket("127.0.0.1", port);
		// A bare STOP line on the web port ends the whole process.
		s.getOutputStream().write("STOP\r\n".getBytes());
		s.shutdownOutput();
		assertTrue(Harness.ends(p));
	}

	@Test
	public void closeDownLogStopsTheListeners() throws Exception {
		int other = Harness.freePort();
		h.config("echo=uk.ac.ralvinex.httpd.EchoServlet");
		Process p = h.server("w" + port, "w" + other);
		get(port, "/echo?log=Close+Down");
		// After Close Down the first listener still serves, and the process exits only once the
		// second listener has also had a request.
		assertTrue(p.isAlive());
		assertTrue(get(port, "/page.txt").endsWith("plain words"));
		get(other, "/page.txt");
		assertTrue(Harness.ends(p));
	}
}
