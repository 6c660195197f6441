package javax.servlet;

// Emulation of servlet ServletContext interface
public interface ServletContext {
	String getMimeType(String file);
	void log(String msg);
}
