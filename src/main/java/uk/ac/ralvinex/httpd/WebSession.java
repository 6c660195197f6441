/*
 * Keeps one static table of sessions keyed by string. identify looks a key up, creating and
 * registering a session if it is absent. Each call to identify advances a shared counter that
 * serves as the clock for expiry. invalidate stamps an expiry counter value and removes the
 * session from the table. Each session holds a single value that is shared by every attribute
 * name.
 */
package uk.ac.ralvinex.httpd;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
* Simple implementation of HttpSession
*/

class WebSession implements HttpSession {
  private static Hashtable sessions = new Hashtable();

  // Counts calls to identify, used in place of a timestamp
  private static long counter = 0;

  // Number of counter ticks an invalidated session is kept
  private static final long timeToLive = 0;

  private String key;

  // Counter value at which the session expires; -1 while in use
  private long endTime;

  private WebSession(String key) {
    this.key = key;
    sessions.put(key, this);
  }

  public String toString() {
    return key + ": " + value;
  }

  /**
  * Returns Enumeration of all current sessions */

  public static Enumeration getSessions() {
    return sessions.elements();
  }

  public static WebSession identify(String key) {
    WebSession ws = (WebSession)sessions.get(key);
    if (ws == null)
      ws = new WebSession(key);
    // Marks the session live, so the sweep below never removes the session about to be returned.
    ws.endTime = -1;
    counter += 1;

    // We dump old sessions now.
    Enumeration e = sessions.elements();
    while (e.hasMoreElements()) {
      WebSession old = (WebSession)e.nextElement();
      // A session expires once the counter passes its end value. With timeToLive 0, a session
      // invalidated at counter 5 gets end 5 and is dropped on the next identify, when the counter
      // reaches 6.
      if (old.endTime >= 0 && old.endTime < counter) {
        sessions.remove(old.key);
      }
    }

    return ws;
  }

  public void invalidate() {
    System.out.println("End of session for " + key);
    endTime = counter + timeToLive;
    sessions.remove(key);
  }

  // Only a single value is stored; names are ignored.
  Object value = null;

  boolean newsess = true;

  /**
   * Returns true only on the first call for this session and false after that.
   */
  public boolean isNew() {
    boolean b = newsess;
    newsess = false;
    return b;
  }

  long tlast = new Date().getTime();
  public long getLastAccessedTime() {return tlast;}

  public String getId() {
    return key;
  }
  /**
   * The name is ignored: this returns the one stored value, which putValue and setAttribute
   * replace.
   */
  public Object getValue(String name) {
    return value;
  }
  public String[] getValueNames() {
    throw new UnsupportedOperationException();
  }
  public void putValue(String name, Object value) {
    this.value = value;
  }
  public void removeValue(String name) {
    throw new UnsupportedOperationException();
  }
  public ServletContext getServletContext() {
    throw new UnsupportedOperationException("getServletContext");
  }
  public void setMaxInactiveInterval(int i) {
    throw new UnsupportedOperationException("setMaxInactiveInterval");
  }
  public int getMaxInactiveInterval() {
    throw new UnsupportedOperationException("getMaxInactiveInterval");
  }
  public Enumeration getAttributeNames() {
    throw new UnsupportedOperationException("getAttributeNames");
  }
  public void removeAttribute(String s) {
    throw new UnsupportedOperationException("removeAttribute");
  }
  public long getCreationTime() {
    throw new UnsupportedOperationException();
  }
  public void setAttribute(String s, Object o) {
    value = o;
  }
  public Object getAttribute(String s) {
    return value;
  }
}
