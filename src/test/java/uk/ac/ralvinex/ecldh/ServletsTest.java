package uk.ac.ralvinex.ecldh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.ac.ralvinex.httpd.Harness.body;
import static uk.ac.ralvinex.httpd.Harness.http;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import uk.ac.ralvinex.httpd.Harness;

public class ServletsTest {
	private static final String FORM = "application/x-www-form-urlencoded";
	private final Harness h;
	private final int port;
	private final Process server;

	public ServletsTest() throws Exception {
		h = new Harness();
		port = Harness.freePort();
		h.write("www/page.txt", "plain words");
		h.write("upload.map", "k1=" + h.www + "/up\nm1=" + h.www + "/mir/.\n");
		h.config("upload=uk.ac.ralvinex.ecldh.Upload", "Upload.map=" + h.dir + "/upload.map",
				"datastore=uk.ac.ralvinex.ecldh.DataStore", "DATASTORE.root=" + h.dir + "/data",
				"events=uk.ac.ralvinex.ecldh.EventList", "maths=uk.ac.ralvinex.ecldh.Maths",
				"nocache=uk.ac.ralvinex.ecldh.NoCache", "stop=uk.ac.ralvinex.httpd.WebStop");
		server = h.server("w" + port);
	}

	@After
	public void stop() throws Exception {
		h.stop();
	}

	private String get(String path) throws Exception {
		return Harness.get(port, path);
	}

	private String get(String path, String from) throws Exception {
		return http(port, "GET " + path + " HTTP/1.0\r\nX-Forwarded-For: " + from + "\r\n\r\n");
	}

	private static String part(String disposition, String content) {
		return "--BOUND\r\nContent-Disposition: form-data; " + disposition + "\r\n"
				+ (disposition.contains("filename") ? "Content-Type: application/octet-stream\r\n" : "")
				+ "\r\n" + content + "\r\n";
	}

	private static String file(String name, String content) {
		return part("name=\"file\"; filename=\"" + name + "\"", content);
	}

	private String upload(String path, String... parts) throws Exception {
		return Harness.post(port, path, "multipart/form-data; boundary=BOUND", String.join("", parts) + "--BOUND--\r\n");
	}

	@Test
	public void uploadStoresReplacesRevertsAndConfirms() throws Exception {
		String first = "line one\r\n--BOUN\n\r\u0000\u00ff end\r", second = "second";
		assertTrue(upload("/upload/P/k1", file("a.bin", first)).contains("New contents written to"));
		assertEquals(first, h.read("www/up/a.bin"));
		upload("/upload/P/k1", file("a.bin", second), part("name=\"submit\"", "Go"));
		assertEquals(second, h.read("www/up/a.bin"));
		assertEquals(first, h.read("www/up/old/a.bin"));
		assertTrue(Harness.post(port, "/upload/P/k1", FORM, "Revert=1").contains("Reinstating old files"));
		assertEquals(first, h.read("www/up/a.bin"));
		assertFalse(new File(h.dir, "www/up/old").exists());
		upload("/upload/P/k1", file("a.bin", second));
		assertTrue(upload("/upload/P/k1", part("name=\"Confirm\"", "1")).contains("Deleting old files"));
		assertEquals(second, h.read("www/up/a.bin"));
		assertFalse(new File(h.dir, "www/up/old").exists());
		assertTrue(Harness.post(port, "/upload/P/k1", FORM, "Other=1").contains("Function not recognised"));
	}

	@Test
	public void uploadsToOneDirectoryAtOnceKeepTheirOwnData() throws Exception {
		String slow = String.join("", file("slow.txt", "slow text"), "--BOUND--\r\n");
		Socket s = new Socket("127.0.0.1", port);
		s.getOutputStream().write(("POST /upload/P/k1 HTTP/1.0\r\nContent-Type: multipart/form-data; boundary=BOUND\r\n"
				+ "Content-Length: " + slow.length() + "\r\n\r\n" + slow.substring(0, slow.length() - 20)).getBytes());
		Thread.sleep(500);
		upload("/upload/P/k1", file("fast.txt", "fast text"));
		assertTrue(Harness.exchange(s, slow.substring(slow.length() - 20)).contains("New contents written to"));
		assertEquals("fast text", h.read("www/up/fast.txt"));
		assertEquals("slow text", h.read("www/up/slow.txt"));
	}

	@Test
	public void uploadUnpacksZipsIntoMirrorAndFollowsPathAndUrl() throws Exception {
		String zip = h.read(h.zip("pack.zip", "sub/z.txt", "zipped").getName());
		assertTrue(upload("/upload/P/m1", file("pack.zip", zip)).contains("Writing sub/z.txt"));
		assertEquals("zipped", h.read("www/mir/sub/z.txt"));
		assertTrue(upload("/upload/P/m1", file("pack.zip", zip)).contains("Not over-writing"));
		upload("/upload/P/m1", part("name=\"Path\"", "/deep/er"), file("a.txt", "deep text"));
		assertEquals("deep text", h.read("www/mir/deep/er/a.txt"));
		String r = Harness.post(port, "/upload/P/k1", FORM,
				"URL=http://127.0.0.1:" + port + "/page.txt&filename=got.txt");
		assertTrue(r, r.contains("Opened: http://127.0.0.1:" + port + "/page.txt"));
		assertEquals("plain words", h.read("www/up/got.txt"));
	}

	@Test
	public void uploadGetFunctions() throws Exception {
		h.write("www/up/a.txt", "file a");
		h.write("www/up/sub/b.txt", "file b");
		h.write("www/up/index.html", "<PRE>old listing");
		h.write("www/up/sub/index.html", "<HTML>kept");
		String r = get("/upload/F/k1/a.txt");
		assertTrue(r, r.contains("Content-type: application/octet-stream") && r.endsWith("\r\n\r\nfile a"));
		r = get("/upload/D/k1/");
		assertTrue(r, r.contains(">a.txt</A>") && r.contains(">sub</A>") && !r.contains("b.txt"));
		assertTrue(get("/upload/F/k1/sub").contains(">sub/b.txt</A>"));
		assertTrue(get("/upload/R/k1/").contains(">sub/b.txt</A>"));
		assertTrue(get("/upload/I/k1/").contains("also rewriting"));
		assertTrue(h.read("www/up/index.html").startsWith("<PRE>Listing directory ") && h.read("www/up/index.html").contains(">a.txt</A>"));
		get("/upload/I/k1/sub");
		assertEquals("<HTML>kept", h.read("www/up/sub/index.html"));
		assertTrue(get("/upload/L/k1/sub").contains("b.txt"));
		assertTrue(get("/upload/K/k1/once").contains("One-time-key set"));
		assertTrue(get("/upload/F/once/a.txt").endsWith("file a"));
		assertTrue(get("/upload/F/once/a.txt").contains("access denied"));
		get("/upload/Q/k1/bulk");
		get("/upload/K/m1/other");
		assertTrue(get("/upload/D/bulk/").contains(">a.txt</A>"));
		assertTrue(get("/upload/D/bulk/", "192.0.2.9").contains("access denied"));
		get("/upload/Q/k1/");
		assertTrue(get("/upload/D/bulk/").contains("access denied"));
	}

	@Test
	public void uploadLocksOutAHostThatKeepsTrying() throws Exception {
		new File(h.www, "up").mkdir();
		for (int i = 0; i < 4; i++)
			assertTrue(get("/upload/D/nokey/", "192.0.2.7").contains("access denied"));
		assertTrue(get("/upload/D/k1/", "192.0.2.7").contains("Empty directory"));
		for (int i = 0; i < 5; i++)
			get("/upload/D/nokey/", "192.0.2.7");
		assertTrue(get("/upload/D/k1/", "192.0.2.7").contains("access denied"));
		assertTrue(get("/upload/D/k1/", "192.0.2.8").contains("Empty directory"));
	}

	@Test
	public void dataStoreAppendsAcceptedFormsOnly() throws Exception {
		h.write("data/form.txt", "");
		String r = Harness.post(port, "/datastore/form.txt", FORM, "name=Ann+%3Cb%3E&postcode=bd2+1aa");
		assertTrue(r, r.contains("<BR>name = Ann &lt;b&gt;"));
		String stored = h.read("data/form.txt");
		assertTrue(stored, stored.matches("IP number/time = 127\\.0\\.0\\.1/[-0-9/:]+\n(name = Ann <b>\n"
				+ "postcode = bd2 1aa\n|postcode = bd2 1aa\nname = Ann <b>\n)-------------\n"));
		assertTrue(Harness.post(port, "/datastore/form.txt", FORM, "postcode=XY1").contains("Invalid postcode"));
		assertEquals(stored, h.read("data/form.txt"));
		r = Harness.post(port, "/datastore/form.txt", FORM, "choice=plain&response=thanks.html&xresponse=other.html");
		assertTrue(r, r.startsWith("HTTP/1.0 302") && r.contains("Location: thanks.html\r\n"));
		r = Harness.post(port, "/datastore/form.txt", FORM, "choice=xmas&response=thanks.html&xresponse=other.html");
		assertTrue(r, r.contains("Location: other.html\r\n"));
		assertTrue(h.read("data/form.txt").contains("choice = xmas"));
		assertTrue(Harness.post(port, "/datastore/none.txt", FORM, "a=1").contains("Invalid data submission"));
		assertTrue(get("/datastore/form.txt").contains("Invalid request"));
	}

	@Test
	public void eventListRendersEachMode() throws Exception {
		h.write("www/ev/page.html", "<HTML>\n<SCRIPT LANGUAGE=EVENT>\ntalk: <B>{0}</B> by {1}\n</SCRIPT>\n"
				+ "<INSERT src=events.txt>\n</HTML>\n");
		h.write("www/ev/events.txt", "before\nmarker: 2000/01/01:00:00\n// note\ntalk: Old | Zed\n"
				+ "marker: 2990/01/01:00:00\ntalk: Soon | Ann\nplain line\nmarker: 2995/01/01:00:00\ntalk: Later | Bob\n");
		String f = body(get("/events/F/ev/page.html"));
		assertTrue(f, f.contains("<B>Soon</B> by Ann\r\nplain line\r\n <B>Later</B> by Bob") && !f.contains("Old")
				&& !f.contains("SCRIPT") && !f.contains("note") && !f.contains("before"));
		String n = body(get("/events/N/ev/page.html"));
		assertTrue(n, n.contains("Soon") && !n.contains("Later") && !n.contains("Old"));
		String all = body(get("/events/A/ev/page.html"));
		assertTrue(all, all.contains("<B>Old</B> by Zed\r\n<A NAME=next>&nbsp;</A>\r\n <B>Soon</B>")
				&& all.contains("Later"));
		String r = get("/events/A/ev/events.txt");
		assertTrue(r, r.contains("Content-type: text/plain\r\n") && r.contains("talk: Later | Bob"));

		Process p = h.start(new ArrayList<String>(), "uk.ac.ralvinex.ecldh.EventList",
				Arrays.asList("www/ev/page.html", "out.html", "2992/01/01:00:00"));
		assertTrue(Harness.ends(p));
		String out = h.read("out.html");
		assertTrue(out, out.contains("<B>Later</B> by Bob") && !out.contains("Soon") && out.endsWith("</HTML>\r\n"));
	}

	@Test
	public void mathsSubstitutesLongestKeysFirst() throws Exception {
		h.write("www/m/page.htm", "<HTML>\n!x a ab abc\n<SCRIPT LANGUAGE=SUB>\nab = [AB]\n</SCRIPT>\n!x a ab abc\n"
				+ "plain a\n</HTML>\nafter\n");
		h.write("www/m/page.sub", "a=[A]\nabc=[ABC]\n");
		h.write("www/m/pic.gif", "GIF89a");
		String r = body(get("/maths/m/page.htm"));
		assertEquals("<HTML>\r\nx [A] [A]b [ABC]\r\nx [A] [AB] [ABC]\r\nplain a\r\n</HTML>\r\n", r);
		r = get("/maths/m/pic.gif");
		assertTrue(r, r.contains("Content-type: image/gif\r\n") && r.endsWith("GIF89a"));
	}

	@Test
	public void noCacheSendsFreshFilesWithRefresh() throws Exception {
		File old = h.write("www/old.txt", "old text");
		old.setLastModified(System.currentTimeMillis() - 60000);
		h.write("www/new.txt", "new text");
		String r = get("/nocache/new.txt");
		assertTrue(r, r.contains("refresh: 3\r\n") && r.contains("Cache-Control: no-cache\r\nPragma: no-cache\r\n")
				&& r.contains("Content-type: text/plain\r\n") && r.endsWith("new text"));
		r = get("/nocache/old.txt");
		assertTrue(r, !r.contains("refresh") && r.contains("Pragma: no-cache") && r.endsWith("old text"));
		h.write("www/aged.txt", "aged text").setLastModified(System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
		assertTrue(!get("/nocache/aged.txt").contains("refresh"));
		assertTrue(get("/nocache/gone.txt").contains("The requested file was not found /gone.txt"));
		h.write("outside/secret.txt", "secret");
		Files.createSymbolicLink(new File(h.www, "link").toPath(), new File(h.dir, "outside").toPath());
		r = get("/nocache/link/secret.txt");
		assertTrue(r, r.contains("Access denied") && !r.contains("secret\r"));
	}

	@Test
	public void webStopClosesOnlyForThisMachine() throws Exception {
		assertTrue(get("/stop", "192.0.2.1").contains("<B>not</B> Closed Down"));
		assertTrue(server.isAlive());
		assertTrue(get("/stop").contains("DHZipServ Closed Down"));
		assertTrue(Harness.ends(server));
	}
}
