package uk.ac.ralvinex.httpd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: writes a configuration and web root into a temp folder and
 * starts the real programs on it as child processes.
 */
public class Harness {
	public final File dir;
	public final File www;
	private final List<Process> processes = new ArrayList<>();

	public Harness() throws IOException {
		dir = Files.createTempDirectory("dhzipserv").toFile();
		www = new File(dir, "www");
		write("mimelist.dat", "html=text/html\ntxt=text/plain\nico=image/x-icon\ngif=image/gif\n");
		write("notfound.htm", "<HTML><BODY>\n<H1>Not found</H1>\n");
		write("notallow.htm", "<HTML><BODY>\n<H1>Not allowed</H1>\n");
	}

	/** Writes zipserv.dat: ROOT is the temp web root, then the given lines. */
	public void config(String... lines) throws IOException {
		write("zipserv.dat", "ROOT=" + www.getPath() + "\n" + String.join("\n", lines) + "\n");
	}

	public File write(String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/** Writes a zip archive of name/text pairs. */
	public File zip(String name, String... entries) throws IOException {
		File f = new File(dir, name);
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(f.toPath()))) {
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry(entries[i]));
				z.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return f;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts DHZipServ with the given listener arguments and waits for each listener. */
	public Process server(List<String> jvmOptions, String... listeners) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList("d" + dir.getPath() + "/"));
		args.addAll(Arrays.asList(listeners));
		int before = log().length();
		Process p = start(jvmOptions, "uk.ac.ralvinex.httpd.DHZipServ", args);
		for (String l : listeners) {
			String wanted = "Listener Active on port " + l.substring(1);
			for (int i = 0; !log().substring(before).contains(wanted); i++) {
				if (i > 200 || !p.isAlive())
					throw new IllegalStateException("Server did not start:\n" + log());
				Thread.sleep(50);
			}
		}
		return p;
	}

	public Process server(String... listeners) throws Exception {
		return server(new ArrayList<String>(), listeners);
	}

	/** Starts a program's main class with the test classes on its class path. */
	public Process start(List<String> jvmOptions, String mainClass, List<String> args) throws IOException {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(new File("target/classes").getAbsolutePath() + File.pathSeparator
				+ new File("target/test-classes").getAbsolutePath());
		cmd.addAll(jvmOptions);
		cmd.add(mainClass);
		cmd.addAll(args);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "out.log"))).start();
		processes.add(p);
		return p;
	}

	/** Reads a file of the temp folder, waiting a little for it to be written. */
	public String read(String name) throws Exception {
		File f = new File(dir, name);
		for (int i = 0; i < 100 && f.length() == 0; i++)
			Thread.sleep(50);	// a servlet's reply can end before its request is logged
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** What the child processes printed. */
	public String log() throws IOException {
		File f = new File(dir, "out.log");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "";
	}

	public static boolean ends(Process p) throws InterruptedException {
		return p.waitFor(10, TimeUnit.SECONDS);
	}

	public void stop() throws Exception {
		for (Process p : processes)
			p.destroyForcibly().waitFor();
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	/** Sends a raw request on the socket and returns all that comes back until the peer closes. */
	public static String exchange(Socket s, String request) throws IOException {
		try (Socket sock = s) {
			sock.setSoTimeout(20000);
			OutputStream out = sock.getOutputStream();
			out.write(request.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return readAll(sock.getInputStream());
		}
	}

	public static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			b.write(buf, 0, n);
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	public static String http(int port, String request) throws IOException {
		return exchange(new Socket("127.0.0.1", port), request);
	}

	public static String get(int port, String path) throws IOException {
		return http(port, "GET " + path + " HTTP/1.0\r\n\r\n");
	}

	public static String post(int port, String path, String type, String body) throws IOException {
		return http(port, "POST " + path + " HTTP/1.0\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
	}

	/** The body of a response: what follows the blank line. */
	public static String body(String response) {
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}
}
