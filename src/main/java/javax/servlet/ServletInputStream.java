package javax.servlet;

import java.io.InputStream;

// Emulation of servlet ServletInputStream interface
public abstract class ServletInputStream extends InputStream {
	
	public int readLine(byte buf[], int offset, int len)
				throws java.io.IOException {
		int n;
		int pos = offset - 1;
		while (++pos < len && (n = read()) != '\n' && n >= 0)
			buf[pos] = (byte)n;
		return pos;
	}
	
	public int read() throws java.io.IOException {
		return 0;
	}
}
