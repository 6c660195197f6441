package javax.servlet.http;

import javax.servlet.ServletInputStream;

// Emulation of servlet ServletRequest interface
public interface ServletRequest {
	String getContentType();
	ServletInputStream getInputStream() throws java.io.IOException;
	int getServerPort();
}
