package javax.servlet.http;

// Emulation of servlet HttpSession interface

/* Make me into the full class
 * when needed */
public interface HttpSession {
}
