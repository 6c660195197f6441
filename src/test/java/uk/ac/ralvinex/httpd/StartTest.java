/*
 * Smoke test of one DHZipServ web listener on a single configuration. It covers plain files typed
 * from mimelist.dat, the notfound.htm page, directory redirects and index pages, and files and
 * listings from a zip archive. It also checks a configured archive that does not exist and the
 * NoCache servlet.
 */
package uk.ac.ralvinex.httpd;

import static org.junit.Assert.assertTrue;
import static uk.ac.ralvinex.httpd.Harness.get;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	private final Harness h;

	public StartTest() throws Exception {
		h = new Harness();
	}

	@After
	public void stop() throws Exception {
		h.stop();
	}

	@Test
	public void servesFilesArchivesAndServlets() throws Exception {
		int port = Harness.freePort();
		h.write("www/page.txt", "plain words");
		h.write("www/dir/index.html", "dir index");
		h.config("arch=" + h.zip("arch.zip", "inner/a.txt", "zipped words").getPath(),
				"nocache=uk.ac.ralvinex.ecldh.NoCache", "gone=" + h.dir + "/gone.zip");
		h.server("w" + port);

		String r = get(port, "/page.txt");
		assertTrue(r, r.startsWith("HTTP/1.0 200") && r.contains("Content-type: text/plain\r\n")
				&& r.endsWith("\r\n\r\nplain words"));
		r = get(port, "/missing.txt");
		// The 404 body is notfound.htm followed by the requested path.
		assertTrue(r, r.startsWith("HTTP/1.0 404") && r.contains("<H1>Not found</H1>\n/missing.txt"));
		r = get(port, "/dir");
		assertTrue(r, r.startsWith("HTTP/1.0 302") && r.contains("Location: /dir/index.html\r\n"));
		assertTrue(get(port, "/dir/").endsWith("dir index"));
		r = get(port, "/arch/inner/a.txt");
		assertTrue(r, r.contains("Content-type: text/plain\r\n") && r.endsWith("\r\n\r\nzipped words"));
		// gone points at an archive that was never written, so its paths answer 404.
		assertTrue(get(port, "/gone/a.txt").startsWith("HTTP/1.0 404"));
		r = get(port, "/arch/");
		// Requesting the archive root lists each entry as a link under the archive's prefix.
		assertTrue(r, r.contains("<A HREF=/arch/inner/a.txt>inner/a.txt</A>"));
		r = get(port, "/nocache/page.txt");
		assertTrue(r, r.contains("Cache-Control: no-cache\r\n") && r.endsWith("plain words"));
	}
}
