/*
 * readLine builds on read. It fills buf from offset until len bytes are stored, a newline has been
 * copied, or the stream ends. It returns the count, or -1 if nothing was read.
 */
package javax.servlet;

import java.io.InputStream;

// Emulation of servlet ServletInputStream interface
public abstract class ServletInputStream extends InputStream {
	
	public int readLine(byte buf[], int offset, int len)
				throws java.io.IOException {
		int n = 0;
		int pos = offset;
		while (pos < offset + len && n != '\n' && (n = read()) >= 0)
			buf[pos++] = (byte)n;
		return (pos == offset && len > 0) ? -1 : pos - offset;
	}
	
	public int read() throws java.io.IOException {
		return 0;
	}
}
