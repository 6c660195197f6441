/*
 * Adds an init step that prints a start message; subclasses call it through super.init before
 * their own setup.
 */
package javax.servlet.http;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

// Emulation of servlet HttpServlet interface
public abstract class HttpServlet extends Servlet {
	
	public void init(ServletConfig conf) throws ServletException {
		System.out.println("Init");
	}
}
