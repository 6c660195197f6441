/*
 * Holds the name and value given to the constructor; path and domain are always null and version
 * is always zero.
 */
package javax.servlet.http;

// Emulation of servlet Cookie class
public class Cookie {
	
	private String name;
	private String value;
	
	public Cookie(String name, String value) {
		this.name = name;
		this.value = value;
	}
	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
	public String getPath() {
		return null;
	}
	public String getDomain() {
		return null;
	}
	public int getVersion() {
		return 0;
	}
}
