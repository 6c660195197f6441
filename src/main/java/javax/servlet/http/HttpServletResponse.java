/*
 * Response view the servlets here write through. They set the content type and headers before
 * taking the output stream, and DataStore may redirect instead of writing.
 */
package javax.servlet.http;

import javax.servlet.ServletOutputStream;

// Emulation of servlet HttpServletResponse interface
public interface HttpServletResponse {
	ServletOutputStream getServletOutputStream();
	void setContentType(String contentType);
	void sendRedirect(String url) throws java.io.IOException;
	ServletOutputStream getOutputStream();
	void setHeader(String s1, String s2);
	void addCookie(Cookie cookie);
	boolean containsHeader(String s);
	void setStatus(int sc, String sm);
	void setStatus(int sc);
	void setIntHeader(String s, int val);
	void setDateHeader(String s, long val);
	void sendError(int sc, String msg) throws java.io.IOException;
	void sendError(int sc) throws java.io.IOException;
	String encodeUrl(String url);
	String encodeRedirectUrl(String url);
	void setContentLength(int len);
	java.io.PrintWriter getWriter() throws java.io.IOException;
}
