/*
 * Text output for responses. println adds CR LF, print encodes the text with the platform default
 * charset and writes the bytes, and write(int) throws unless a subclass overrides it.
 */
package javax.servlet;

import java.io.IOException;
import java.io.OutputStream;

// Emulation of servlet ServletOutputStream interface
public abstract class ServletOutputStream extends OutputStream {
	
	public void println(String s) throws java.io.IOException {
		print(s + "\r\n");
	}
	
	public void println() throws java.io.IOException {
		println("");
	}
	
	public void print(String s) throws java.io.IOException {
		write(s.getBytes());
	}
	
	public void write(int b) throws java.io.IOException {
		throw new IOException("This method is over-ridden");
	}
}
