/*
 * Test servlet driven by query parameters. doGet checks log, redirect, status, session and writer
 * in that order, and each can change the reply; it then echoes the path, URI, headers, certificate
 * presence and cookies. doPost returns a multipart body raw, or else the two form fields a and b.
 * The ServletConfig stored by init supplies the context used by the log parameter.
 */
package uk.ac.ralvinex.httpd;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Test servlet: echoes what the request gives it and uses the response API on request. */
public class EchoServlet extends HttpServlet {
	private ServletConfig config;

	public void init(ServletConfig conf) {
		config = conf;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (req.getParameter("log") != null)
			config.getServletContext().log("test === " + req.getParameter("log"));
		if (req.getParameter("redirect") != null) {
			res.sendRedirect(req.getParameter("redirect"));
			// Returning here keeps anything else from being added after the redirect.
			return;
		}
		if (req.getParameter("status") != null)
			res.setStatus(Integer.parseInt(req.getParameter("status")), "Set");
		if (req.getParameter("session") != null)
			req.getSession(true);
		if (req.getParameter("writer") != null) {
			PrintWriter w = res.getWriter();
			w.print("written");
			// The writer path ends the reply, so neither the echo text nor its text/x-echo content
			// type follows it.
			w.close();
			return;
		}
		res.setContentType("text/x-echo");
		ServletOutputStream out = res.getOutputStream();
		// A missing parameter or header prints as null, which lets tests tell an absent value from
		// an empty one.
		out.println("path=" + req.getPathInfo() + " uri=" + req.getRequestURI() + " a=" + req.getParameter("a"));
		out.println("agent=" + req.getHeader("user-agent") + " subject=" + req.getHeader("subject")
				+ " issuer=" + req.getHeader("issuer") + " serial=" + req.getHeader("serial-number")
				+ " cert=" + (req.getAttribute("javax.servlet.request.X509Certificate") instanceof X509Certificate));
		Cookie[] cookies = req.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++)
			out.println("cookie " + cookies[i].getName() + "=" + cookies[i].getValue());
		out.close();
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		ServletOutputStream out = res.getOutputStream();
		// A POST must carry a Content-Type header, because getContentType's result is used
		// directly.
		if (req.getContentType().startsWith("multipart/"))
			out.print("multipart=" + Harness.readAll(req.getInputStream()));
		else
			out.print("a=" + req.getParameter("a") + " b=" + req.getParameter("b"));
		out.close();
	}
}
