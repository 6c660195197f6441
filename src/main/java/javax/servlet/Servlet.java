/*
 * Base class for the servlets here: service passes each request to doGet or doPost according to
 * its method name. The default handlers only print a note, so subclasses override the ones they
 * serve.
 */
package javax.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Emulation of servlet Servlet interface
public abstract class Servlet {
	
	public void service(HttpServletRequest req, HttpServletResponse res) 
				throws ServletException, IOException {
		// Only the first letter is checked, so any method starting with G reaches doGet. Methods
		// other than these two get nothing written.
		if (req.getMethod().charAt(0) == 'G') {
			doGet(req, res);
		} else if (req.getMethod().equals("POST")) {
			doPost(req, res);
		}
		
	}
	public void doGet(HttpServletRequest req, HttpServletResponse res) 
				throws ServletException, IOException {
		System.out.println("HttpServlet.doGet normally overridden");
	}
	public void doPost(HttpServletRequest req, HttpServletResponse res) 
				throws ServletException, IOException {
		System.out.println("HttpServlet.doPost normally overridden");
	}
	
	public void log(String s) {
	}
}
