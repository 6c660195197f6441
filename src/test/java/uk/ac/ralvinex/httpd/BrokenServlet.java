/*
 * Servlet whose init always throws, so tests see the server answer its path with a plain 302
 * redirect.
 */
package uk.ac.ralvinex.httpd;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/** Test servlet whose init fails. */
public class BrokenServlet extends HttpServlet {
	public void init(ServletConfig conf) throws ServletException {
		throw new ServletException("init fails");
	}
}
