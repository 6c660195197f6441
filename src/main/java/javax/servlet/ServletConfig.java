package javax.servlet;

// Emulation of servlet ServletConfig interface
public interface ServletConfig {
	String getInitParameter(String name);
	ServletContext getServletContext();
}
