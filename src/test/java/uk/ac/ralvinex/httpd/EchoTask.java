package uk.ac.ralvinex.httpd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import javax.servlet.ServletConfig;

/** Test SpecialServerTask: answers the line it reads in capitals, with its port and the ROOT setting. */
public class EchoTask extends SpecialServerTask {
	private Socket socket;
	private int port;
	private ServletConfig config;

	public void init(Socket soc, int port, ServletConfig config) {
		socket = soc;
		this.port = port;
		this.config = config;
	}

	public void run() {
		try (Socket s = socket) {
			String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			s.getOutputStream().write(("task " + port + " " + config.getInitParameter("ROOT") + " "
					+ line.toUpperCase() + "\n").getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
