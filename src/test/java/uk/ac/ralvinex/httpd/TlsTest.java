/*
 * Checks the server's TLS handling against a server started through Harness with a self-signed
 * keystore generated by keytool. The constructor prepares a working directory holding a page, a
 * data file and a configuration, and creates the server keystore. Each test then starts the server
 * with JSSE system properties and talks to it through socket factories built by client. After each
 * test, stop shuts the server down.
 */
package uk.ac.ralvinex.httpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;

public class TlsTest {
	private static final String PASSWORD = "other-passphrase";	// set for the server as javax.net.ssl.keyStorePassword
	private static final char[] PASS = PASSWORD.toCharArray();
	private final Harness h;
	private final File serverKeys;

	public TlsTest() throws Exception {
		h = new Harness();
		// The certificate is self-signed, so this one file is the server's keystore and also the
		// trust store that client loads.
		serverKeys = keystore("server", "localhost");
		h.write("www/page.txt", "plain words");
		h.write("data/form.txt", "stored data");
		h.config("SSLkeystore=" + serverKeys.getPath(), "echo=uk.ac.ralvinex.httpd.EchoServlet",
				"datastore=uk.ac.ralvinex.ecldh.DataStore", "DATASTORE.root=" + h.dir + "/data");
	}

	@After
	public void stop() throws Exception {
		h.stop();
	}

	private File keystore(String alias, String cn) throws Exception {
		File f = new File(h.dir, alias + ".p12");
		// With PKCS12 and only -storepass, the key password equals the store password, so PASS
		// unlocks both the store and the key.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + cn, "-validity", "365",
				"-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", PASSWORD)
				.redirectErrorStream(true).start();
		// The merged output is drained before waitFor so that keytool cannot block on a full pipe.
		Harness.readAll(p.getInputStream());
		assertEquals(0, p.waitFor());
		return f;
	}

	private static KeyStore load(File f) throws Exception {
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(f)) {
			k.load(in, PASS);
		}
		return k;
	}

	/** A client that trusts the server's certificate and, if given one, presents its own. */
	private SSLSocketFactory client(File keys) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Only the server's self-signed certificate is trusted.
		tmf.init(load(serverKeys));
		KeyManager[] km = null;
		if (keys != null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(load(keys), PASS);
			km = kmf.getKeyManagers();
		}
		SSLContext c = SSLContext.getInstance("TLS");
		// A null key manager array means no client certificate is presented; a null random source
		// lets the provider choose one.
		c.init(km, tmf.getTrustManagers(), null);
		return c.getSocketFactory();
	}

	private String get(SSLSocketFactory f, int port, String path) throws Exception {
		// HTTP/1.0 with no headers, so exchange reads the reply until the server closes.
		return Harness.exchange(f.createSocket("127.0.0.1", port), "GET " + path + " HTTP/1.0\r\n\r\n");
	}

	@Test
	public void tlsListenerServesDirectlyAndThroughAProxyTunnel() throws Exception {
		int u = Harness.freePort(), p = Harness.freePort();
		h.server(Arrays.asList("-Djavax.net.ssl.keyStorePassword=" + PASSWORD), "u" + u, "p" + p);
		SSLSocketFactory f = client(null);
		assertTrue(get(f, u, "/page.txt").endsWith("\r\n\r\nplain words"));
		Socket plain = new Socket("127.0.0.1", p);
		// The CONNECT goes over a plain socket to port p; once the reply is read, TLS is layered
		// on that same socket, with true so that closing the TLS socket also closes the plain one.
		plain.getOutputStream().write(("CONNECT 127.0.0.1:" + u + " HTTP/1.1\r\n\r\n").getBytes());
		ProxyTest.connectReply(plain);
		String r = Harness.exchange(f.createSocket(plain, "127.0.0.1", u, true), "GET /page.txt HTTP/1.0\r\n\r\n");
		assertTrue(r, r.endsWith("\r\n\r\nplain words"));
	}

	@Test
	public void clientCertificateReachesTheRequest() throws Exception {
		File clientKeys = keystore("client", "Test Client");
		int s = Harness.freePort();
		// The server's trust store is the client's own keystore, so it accepts the self-signed
		// client certificate.
		h.server(Arrays.asList("-Djavax.net.ssl.keyStorePassword=" + PASSWORD, "-Djavax.net.ssl.trustStore="
				+ clientKeys.getPath(), "-Djavax.net.ssl.trustStorePassword=" + PASSWORD), "s" + s);
		X509Certificate cert = (X509Certificate) load(clientKeys).getCertificate("client");
		String r = get(client(clientKeys), s, "/echo");
		assertTrue(r, r.contains("subject=CN=Test Client issuer=CN=Test Client serial="
				+ cert.getSerialNumber() + " cert=true"));
		assertTrue(get(client(clientKeys), s, "/datastore/form.txt").endsWith("\r\n\r\nstored data"));
		// Without a client certificate, the echo reports nulls and the datastore request is
		// refused.
		r = get(client(null), s, "/echo");
		assertTrue(r, r.contains("subject=null issuer=null serial=null cert=false"));
		assertTrue(get(client(null), s, "/datastore/form.txt").contains("Invalid request"));
	}
}
