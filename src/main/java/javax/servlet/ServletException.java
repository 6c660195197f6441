package javax.servlet;

// Emulation of servlet ServletException interface
public class ServletException extends Exception {
	
	public ServletException(String s) {
		throw new UnsupportedOperationException(s);
	}
}
