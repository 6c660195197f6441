/*
 * Request view used by the servlets here. They read the path, parameters, method and attributes
 * through it, and whoever calls service supplies the implementation.
 */
package javax.servlet.http;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletInputStream;

// Emulation of servlet HttpServletRequest interface
public interface HttpServletRequest extends ServletRequest {
	ServletInputStream getServletInputStream() throws java.io.IOException;
	HttpSession getSession(boolean create);
	String getParameter(String n);
	Object getAttribute(String name);
	String toString();
	Enumeration getParameterNames();
	/**
	 * DataStore, EventList, Maths and NoCache each append this to their root directory to locate
	 * the file.
	 */
	String getPathInfo();
	String getRemoteAddr();
	String getRemoteHost();
	String getMethod();
	Cookie[] getCookies();
	String getRequestURI();
	String getServletPath();
	String getPathTranslated();
	String getQueryString();
	String getRemoteUser();
	String getAuthType();
	String getHeader(String name);
	int getIntHeader(String name);
	long getDateHeader(String name);
	Enumeration getHeaderNames();
	String getRequestedSessionId();
	boolean isRequestedSessionIdValid();
	boolean isRequestedSessionIdFromCookie();
	boolean isRequestedSessionIdFromUrl();
	/**
	 * EventList and NoCache strip its leading slash to form the name of their root init parameter.
	 */
	String getContextPath();
	Map getParameterMap();
}
