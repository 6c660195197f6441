/*
 * Appends form submissions to existing data files and sends those files back to clients that
 * present a certificate. doPost checks the postcode, then writes a record to the file under
 * dataRoot holding the client address, the time and every parameter. It then echoes the values as
 * HTML or redirects. doGet copies a file as plain text. init may replace the root from an init
 * parameter, so it must run before requests.
 */
package uk.ac.ralvinex.ecldh;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataStore extends HttpServlet {
	
	/**
	 * Static and shared by all instances; init replaces it when DATASTORE.root is set.
	 */
	private static String dataRoot = "F:/dhwww/data";
	// One formatter per thread, as SimpleDateFormat is not thread-safe
	private static ThreadLocal<SimpleDateFormat> df = ThreadLocal.withInitial(() ->
			new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss"));
	
	public void init(ServletConfig sc) throws ServletException {
		super.init(sc);
		System.out.println("Start DataStore init");
		String root = sc.getInitParameter("DATASTORE.root");
		if (root != null)
			dataRoot = root;
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		
		String name = req.getPathInfo();
		String parm = null;
		ServletOutputStream out;
		
		log("POST: "+name);
		
		if (name.indexOf("..") >= 0)
			throw new IOException("Access denied");
		// Uppercased so the prefix tests below ignore case, e.g. bd2 4xy becomes BD2 4XY and is
		// accepted. A missing postcode is accepted too.
		parm = req.getParameter("postcode");
		if (parm!=null)
			parm = parm.toUpperCase();
		res.setContentType("text/html");
		out = res.getOutputStream();
		File outfile = new File(dataRoot+name);
		// Posts never create files; the path must already name a file under dataRoot.
		if (!outfile.exists()) {
			out.println("Invalid data submission");
		} else if (parm==null ||
				parm.startsWith("BD2") ||
				parm.startsWith("BB") ||
				parm.startsWith("LA")) {
			// Opened in append mode, so each submission adds one record ending in a dashed line.
			BufferedWriter ofl = new BufferedWriter(
					new FileWriter(outfile, true));
			
			String response = req.getParameter("response");
			String xresponse = req.getParameter("xresponse");
			
			ofl.write("IP number/time = "+req.getRemoteAddr()+'/'+
					df.get().format(new Date()));
			ofl.newLine();
			for (Enumeration<String> e = req.getParameterNames(); e.hasMoreElements(); ) {
				String n = e.nextElement();
				parm = req.getParameter(n).trim();
				ofl.write(n+" = "+parm);
				ofl.newLine();
				// A value starting with x switches the redirect target to xresponse, which also
				// stops the echo for the parameters after it.
				if (parm.startsWith("x") && xresponse!=null) {
					response = xresponse;
				}
				if (response==null) {
					out.println("<BR>"+escapeHtml(n)+" = "+escapeHtml(parm));
				}
			}
			ofl.write("-------------");
			ofl.newLine();
			ofl.close();
			// The redirect comes after the file is closed, so the record is written first.
			if (response != null)
				res.sendRedirect(response);
		} else {
			out.println("<B>Invalid postcode</B>");
		}
		out.close();
	}
	
	// Escape HTML special characters before echoing submitted values
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Sends the file only when the request carries an X509Certificate attribute and the file
	 * exists; otherwise it writes one error line.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		
		String name = req.getPathInfo();
		ServletOutputStream out;
		
		log("GET: "+name);
		if (name.indexOf("..") >= 0)
			throw new IOException("Access denied");
		
		res.setContentType("text/plain");
		out = res.getOutputStream();
		
		Object cert = req.getAttribute("javax.servlet.request.X509Certificate");
		File outfile = new File(dataRoot+name);
		// Only the handshake stores a certificate; a request header is a String
		if (!(cert instanceof X509Certificate) || !outfile.exists()) {
			out.println("Invalid request");
		} else {
			InputStream fl = new FileInputStream(outfile);
			byte buf[] = new byte[2048];
			int n;
			
			try {
				// read returns -1 at end of stream, which ends the copy.
				while ((n = fl.read(buf)) > 0)
					out.write(buf, 0, n);
			} finally {
				fl.close();
			}
		}
		out.close();
	}
}
