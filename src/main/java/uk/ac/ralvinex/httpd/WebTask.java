/*
 * Serves one accepted socket per instance: run optionally performs a handshake, sets a read
 * timeout and calls respond, which reads the request line and headers and then handles GET, HEAD
 * or POST. Each request goes either to a servlet found through DHZipServ or to a static file, ZIP
 * entry or generated ZIP listing. The same object is passed to servlets as request, response and
 * output stream, so request fields (pars, attrs, requestURI, caller, method) and response settings
 * (topLine, contentType, length, modified, location, cookies) all live on it. The print, println,
 * write and close methods send the header once, on first use, so response setters only take effect
 * before output starts. Opening archives and building listings go through one class-wide lock that
 * also guards the single cached open ZipFile.
 */
package uk.ac.ralvinex.httpd;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.Principal;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/*
** Class WebTask - thread to deal with web browser requests
*/

class WebTask extends javax.servlet.ServletOutputStream
    implements Runnable, HttpServletRequest, HttpServletResponse
{
    /**
     * Size of the buffer used for request lines and POST body chunks; a request line that fills it
     * is read in several pieces.
     */
    static private final int
	buffLen = 10240;

    /**
     * Marker for a connection that sent no request line; it is compared by reference, so only this
     * exact object means "no input" and such a connection gets no reply at all.
     */
    static private final String
	emptyLine = "NULL";

    /**
     * Two leading spaces separate the right-aligned size column from the date in ZIP listings.
     */
    static private DateFormat
	dfz = new SimpleDateFormat ("  dd/MM/yy HH:mm");	// only used inside synchronized getInputStream

    // HTTP dates, in GMT; one formatter per thread, as SimpleDateFormat is not thread-safe
    static private final ThreadLocal<DateFormat> df = ThreadLocal.withInitial (() -> {
	// Locale.US keeps the day and month names in English whatever the default locale is.
	DateFormat d = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	// The zone is set to GMT so that the literal GMT suffix in the pattern is true.
	d.setTimeZone (TimeZone.getTimeZone ("GMT"));
	return d; });

    /**
     * Form-decodes s: '+' becomes a space and %XX with two hex digits becomes the char of that
     * value, one byte per char, so "a%41+b" gives "aA b".
     */
    private static String decode (String s) throws Exception {
	int len = s.length();
	StringBuffer buffer = new StringBuffer (len);
	int i = -1;
	try {
	    while (++i < len) {
		char ch = s.charAt (i);
		if (ch == '+') {
		    buffer.append (' ');
		} else if (ch == '%' && i + 2 < len) {	// a cut-off escape is kept as it is
		    int ch1 = Character.digit (s.charAt (++i), 16),
			ch2 = Character.digit (s.charAt (++i), 16);
		    if (ch1 >= 0 && ch2 >= 0) {
			buffer.append ((char) (ch1 * 16 + ch2));
		    } else {
			buffer.append ('%');
			// For an invalid escape such as "%zz", only '%' is emitted and i steps back so both
			// following chars are read again as ordinary text, giving "%zz" unchanged.
			i -= 2;
		    }
		} else buffer.append (ch);
		}
	    return buffer.toString();
	} catch (Throwable e) {
	    System.out.println ("i = "+i+"   s = "+s);
	    e.printStackTrace (System.out);
	    // Any unexpected failure is logged with the index reached and surfaces as a checked
	    // Exception, which readParams turns into a null result.
	    throw new Exception ("Mystery crash in decode"); }
    }

    /**
     * Parses "name=Jo+X&age=5" into {name="Jo X", age="5"}, with keys decoded and lower-cased and
     * values decoded; a value with no '=' before it is stored under the previous key.
     */
    static private Properties readParams (String s) {
	int i = 0, equCount = 0, startStr = i, item = 0;
	try {
	    int len = s.length();
	    Properties par = new Properties();
	    // Key used when text comes before any '=', so "x" alone gives {blank="x"} and an empty
	    // string gives {blank=""}.
	    String lastItem = "blank";
	    while (i < len) {
		char ch = s.charAt (i++);
		if (ch == '=') {
		    // Keys are lower-cased here, which is why getParameter lower-cases its argument too;
		    // with "a=b=c" the second '=' makes "b" the key and "c" its value.
		    lastItem = decode (s.substring (startStr, i-1)).toLowerCase();
		    startStr = i;
		} else if (ch == '&') {
		    par.put (lastItem, decode (s.substring (startStr, i-1)));
		    startStr = i; }
		}
	    // The text after the last '&' is always stored, so a trailing pair needs no separator.
	    par.put (lastItem, decode (s.substring (startStr, len)));
	    return par;
	} catch (Throwable e) {
	    System.out.println ("Vars: i = "+i+", equCount = "+equCount
		    +", startStr = "+startStr+", item = "+item);
	    System.out.println ("Input: "+s);
	    System.out.println (e);
	    e.printStackTrace (System.out);
	    // Callers receive null whenever decoding fails.
	    return null; }
    }

    /**
     * One archive is kept open and shared by all threads; it is read and replaced only inside the
     * static synchronized methods, which share the class lock.
     */
    private static ZipFile currentZipFile = null;	// Zip file currently open
    private static String currentZipName = null;	// Zip name for the above

    private static synchronized void closeCurrentZip() throws IOException {	// the lock of getInputStream
	// The name is cleared so that the next getInputStream call opens the archive again.
	if (currentZipName != null) {
	    currentZipName = null;
	    currentZipFile.close(); }
    }

    /**
     * Copies the default-charset bytes of s into b from start and returns the index after the last
     * byte copied; for example, a 10-byte string at start 1020 in a 1024-byte buffer copies 4
     * bytes and returns 1024. start must lie between 0 and b.length.
     */
    static int addChars (String s, byte[] b, int start) {
	byte [] sb = s.getBytes();
	int len;
	System.arraycopy (sb, 0, b, start, len = Math.min (sb.length, b.length - start));	// what does not fit is left out
	return start + len;
    }

    // Make text safe for inclusion in an HTML page
    private static String htmlEscape (String s) {
	// The four characters replaced are those with meaning in HTML text and double-quoted
	// attributes; single quotes pass through.
	StringBuffer sb = new StringBuffer (s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt (i);
	    if (c == '<') sb.append ("&lt;");
	    else if (c == '>') sb.append ("&gt;");
	    else if (c == '&') sb.append ("&amp;");
	    else if (c == '"') sb.append ("&quot;");
	    else sb.append (c);
	    }
	return sb.toString();
    }

    /**
     * Opens the resource for uri and records its size and time on wt.length and wt.modified for
     * sendHeader. If the first segment is a key in DHZipServ.zipServ, the rest names an archive
     * entry: "/docs/a/b.html" looks up "docs" and entry "a/b.html". Anything else, including URIs
     * with only one slash such as "/index.html", is a file under DHZipServ.root_dir.
     */
    private static synchronized InputStream getInputStream (
		String uri, WebTask wt)
	throws FileNotFoundException, IOException
    {
	InputStream infStr = null;
	int slash;
	// Searching from index 1 skips the leading slash, so slash marks the end of the first segment.
	if ((slash = uri.indexOf ('/',1)) > 0) {
	    String zipName = DHZipServ.zipServ.getProperty
		    (uri.substring (1, slash));	// uri followed by '/'
	    if (zipName != null) {
		String entName = uri.substring (slash+1);
		// The names are compared by identity, so the archive is reopened whenever the name object
		// differs, even when the text is the same.
		if (zipName != currentZipName) {
		    System.out.println ("Opening ZIP file: "+zipName
			    +"   Entry: "+entName);
		    closeCurrentZip();
		    try {
			currentZipFile = new ZipFile (zipName);
			currentZipName = zipName;
		    } catch (IOException ze) {	// a missing file as well as a damaged one
			// Re-thrown as FileNotFoundException so that relayFile answers with its not-found
			// page.
			throw new FileNotFoundException
				("Zip file not found: "+zipName); }
		    }
		ZipEntry ze = currentZipFile.getEntry (entName);
		if (ze != null) {	//then it will load
		    // ZipEntry.getSize returns -1 when the size is unknown, and sendHeader then leaves
		    // Content-Length out.
		    wt.length = ze.getSize();
		    wt.modified = ze.getTime();
		    // The download reads its own copy of the archive, closed with the stream, so that
		    // currentZipFile can be closed for another archive while the download goes on.
		    final ZipFile own = new ZipFile (zipName);
		    // Closing the stream closes the private ZipFile, which also closes the entry streams
		    // it opened.
		    infStr = new FilterInputStream (own.getInputStream (ze)) {
			public void close() throws IOException { own.close(); } };
		} else {
		    // A listing is generated only for a missing index.html entry; any other missing entry
		    // gives a 404.
		    if (entName.equals ("index.html")) {
			//  Zip file exists but not the index
			//  So create one from the file entries
			System.out.println ("Request for index: "+zipName);
			// Links are absolute under the archive key, so each entry is fetched back through this
			// same archive branch.
			String prefix = " <A HREF=/"+uri.substring(1,slash)+"/";
			Enumeration enu = currentZipFile.entries();
			ByteArrayOutputStream f = new ByteArrayOutputStream();	// each request its own listing
			PrintWriter pw = new PrintWriter (f);
			pw.println ("<HTML>");
			pw.println ("<BODY>");
			pw.println ("<PRE>");
			final String spaces = "          ";
			while (enu.hasMoreElements()) {
			    ZipEntry ze1 = (ZipEntry) enu.nextElement();
			    String href = ze1.toString();
			    String size = Long.toString (ze1.getSize());
			    if (ze1.isDirectory()) {
				// The DIR marker is written with HTML entities because the listing is served as
				// HTML.
				size = "     &lt;DIR&gt;";
			    } else {
				int slen;
				// Right-aligns sizes in ten columns: "512" has 3 chars, so 7 spaces go before it;
				// sizes of ten or more digits are left as they are.
				if ((slen = size.length()) < 10) {
				    size = spaces.substring (slen) + size; }
				}
			    pw.println (size + dfz.format (new Date
				    (ze1.getTime())) + prefix
				    + href + ">" + href + "</A> ") ;
			    }
			pw.println ("</PRE>");
			pw.println ("</BODY>");
			pw.println ("</HTML>");
			// Closing the writer flushes its text into f; without this, f.size() would not yet
			// count the buffered rows.
			pw.close();
			// modified is not set for a generated listing, so it keeps its earlier value.
			wt.length = f.size();
			infStr = new ByteArrayInputStream (f.toByteArray());
		    } else {
			throw new FileNotFoundException
				("Zip entry not found: "+entName); }
		    }
	    } else {
		File f = new File (DHZipServ.root_dir+uri);
		// A missing file, or a directory, makes FileInputStream throw FileNotFoundException, which
		// leads to the 404 page.
		infStr = new FileInputStream(f);
		wt.length = f.length();
		wt.modified = f.lastModified(); }
	} else {
	    File f = new File (DHZipServ.root_dir+uri);
	    infStr = new FileInputStream (f);
	    wt.length = f.length();
	    wt.modified = f.lastModified(); }
	return infStr;
    }

    /**
     * Reads the first block before anything is written, so that an open failure can still replace
     * the body with an error page and change status and content type; the header goes out with the
     * first write, then the rest is copied in 1024-byte blocks.
     */
    private void relayFile (String uri, String contentType)
	throws FileNotFoundException, IOException
    {
	ServletOutputStream sos = this;
	int len;
	byte [] b = new byte [1024];
	InputStream infstr = null;
	try {
	    infstr = getInputStream (uri, this);
	    // Reading one block here keeps the copy loop below the same for normal and error pages.
	    len = infstr.read (b);
	} catch (FileNotFoundException e) {
	    // The error page is the first block of notfound.htm, then the escaped URI, then closing
	    // tags, all in the same 1024-byte buffer.
	    System.out.println ("Not found: "+uri);
	    infstr = new FileInputStream
		    (DHZipServ.fileNamePrefix + "notfound.htm");
	    len = infstr.read (b);
	    // The URI is appended at len and the tags after it; for a 200-byte page and uri "/x<y>",
	    // the escaped 11 bytes end at 211 and the 15 tag bytes end at 226.
	    len = addChars ("\n</BODY></HTML>", b, addChars (htmlEscape (uri), b, len));
	    // Content-Length is set to the bytes assembled in b.
	    length = len;
	    contentType = "text/html";
	    setStatus (404, "Not found");
	} catch (SecurityException se) {
	    // An open refused by a SecurityException is answered with the forbidden page in the same
	    // way, with status 403.
	    System.out.println ("Not allowed: "+uri);
	    infstr = new FileInputStream
		    (DHZipServ.fileNamePrefix + "notallow.htm");
	    len = infstr.read (b);
	    len = addChars ("\n</BODY></HTML>", b, addChars (htmlEscape (uri), b, len));
	    length = len;
	    contentType = "text/html";
	    setStatus (403, "Forbidden");
	    }
	// Content type and status must be set before the first write below, which sends the header.
	setContentType (contentType);
	sos = getOutputStream();
	if (len > 1024) len = 1024;
	try {
	    // Copying stops when read returns -1 at end of stream.
	    while (len > 0) {
		sos.write (b, 0, len);
		len = infstr.read (b);
		}
	} catch (IOException e) {
	    System.out.println ("Download aborted: "+e); }
	// The input is closed even when the client broke off the download.
	infstr.close();
	}

    // Prevent access to parent directories by not allowing
    // consecutive dots within the path

    private static String noDots (String s) throws SecurityException {
	// Walks from the end down to index 1 so every adjacent pair is checked; "/a/../b" and "a..b"
	// both throw, while strings shorter than two chars pass.
	int i = s.length();
	while (--i > 0) {
	    if (s.charAt (i) == '.' && s.charAt (i-1) == '.') {
		throw new SecurityException
		    ("Probably attempt to access forbidden area"); }
	    }
	return s;
    }

    /**
     * Status line sent by sendHeader and passed to DHZipServ.properLog after the reply; setStatus
     * replaces it.
     */
    private String topLine = "HTTP/1.0 200 OK";	// initial response

    /**
     * Whole "DHZipServ=..." text; when set, sendHeader sends it back in a Set-Cookie header.
     */
    private String sessCookie = null;	// returned standard cookie
    /**
     * Only one application cookie can be held; addCookie throws on a second.
     */
    private Cookie applicationCookie = null;
    /**
     * Cookies other than DHZipServ ones, in reverse header order, with unused null slots at the
     * end.
     */
    private String[] receivedCookies = null;	// From the browser

    /**
     * Local port the connection arrived on, reported by getServerPort and in logs.
     */
    private int ipPort;

    private String analyseCookies (String h) {
    // Create an array of String objects, each of which is one cookie.
    // Return the DHZipServ one.
    // Copy all the rest into the receivedCookies array
	if (h == null) return null;
	int i, j, p, hlen;
	// One extra char holds a leading ';', so the first cookie also has a separator before it.
	char [] ch = new char [hlen = h.length() + 1];
	ch [0] = ';';
	h.getChars (0, hlen-1, ch, 1);
	// Find the boundaries and count items
	int count = 1;
	// The array gets one slot more than the number of cookies, and the DHZipServ cookie takes no
	// slot, so trailing slots stay null.
	i = hlen;
	while (--i >= 0) if (ch [i] == ';') count++;
	String [] cx = receivedCookies = new String [count];
	int n = 0;
	i = j = hlen;
	String dz = null;
	// Scans right to left; for "a=1; DHZipServ=77; b=2", "b=2" goes to slot 0, "DHZipServ=77" is
	// returned and "a=1" goes to slot 1, and with several DHZipServ cookies the leftmost wins.
	while (--i >= 0) if (ch [i] == ';') {
	    // Skips spaces after the separator so the cookie text starts at its name.
	    for (p=i; ch [++p] == ' ';);
	    // j holds the previous separator, so each segment runs from after the spaces up to the
	    // next ';' on the right.
	    String hv = new String (ch, p, j-p);
	    j = i;
	    if (hv.startsWith("DHZipServ")) dz = hv;
	    else cx [n++] = hv;
	    }
	return dz;
    }

    /**
     * Handles one request from start to finish; headers may already hold values from the handshake
     * in run, such as "subject". Any failure is reported to the console, to the client if output
     * is set up, and to pm.txt, and the finally block always closes the socket.
     */
    private void respond (Hashtable headers) {
	String line = "no input read yet";
	int i;
	WebInput wis = null;
	WebTask wt = null;
	try {

	    // InetAddress.toString gives "hostname/address" or "/address"; getRemoteAddr strips the
	    // part up to '/'.
	    caller = connection.getInetAddress().toString();
	    String subject;
	    String subj2 = ((subject=(String)headers.get ("subject"))==null)
		    ? "" : "   subject "+subject;
	    System.out.println ("Request accepted from "
		    +caller+" on port "+ipPort+subj2);
	    // Called on each request before zipServ and mimeList are read below.
	    DHZipServ.loadLists();

	    // Read the first line of input
	    wis = new WebInput (connection.getInputStream());
	    byte[] b = new byte [buffLen];
	    int inputLen = wis.readLine (b, 0, buffLen);
	    // readLine returns a negative count when the client sent nothing before closing.
	    if (inputLen < 0) line = emptyLine;
	    else if (inputLen < buffLen) {
		while (--inputLen >=0 && b[inputLen]<=' ');
		// Trailing bytes up to ' ', including CR and LF, were trimmed, and inputLen now indexes
		// the last kept byte.
		line = new String (b, 0, inputLen+1);
	    } else {
		// A line that fills the buffer is collected piece by piece until a piece ends in '\n';
		// that last piece is added without the newline and the whole is trimmed.
		ByteArrayOutputStream baos
			= new ByteArrayOutputStream (2*buffLen);
		System.out.println ("len = "+inputLen+"  data: "+new String(b));
		while (b [inputLen-1] != '\n') {
		    baos.write (b, 0, inputLen);
		    inputLen = wis.readLine (b, 0, buffLen);
		    }
		baos.write (b, 0, inputLen-1);
		line = baos.toString().trim();
		}

	    String firstLine = line;
	    System.out.println ("First line = "+firstLine);
	    // Read the header lines up to the first blank one
	    while (inputLen > 0) {
		inputLen = Math.max (wis.readLine (b, 0, buffLen), 0);	// end of input ends the header too
		while (--inputLen >= 0 && b [inputLen] <= ' ');
		// ++inputLen turns the index of the last kept byte back into a length; a blank line gives
		// 0, which ends the loop.
		String s = new String (b, 0, ++inputLen);
		int k;
		// k > 0 needs a non-empty name; names are stored lower-cased with trimmed values, a
		// repeated header keeps its last value, and lines without ':' are dropped.
		if ((k = s.indexOf (':')) > 0) {
		    headers.put (s.substring (0, k).toLowerCase(),
		    s.substring (k+1).trim());
		    }
		}
	    String forwardedFor;
	    if ((forwardedFor = (String) headers.get ("x-forwarded-for")) != null) {
		System.out.println ("Proxy request accepted via "
			+caller+" from "+forwardedFor+" on port "+ipPort+subj2);
		// The forwarded value then becomes the caller used for session keys, getRemoteAddr and the
		// log.
		caller = forwardedFor;
		}
	    // The request target lies between the method and " HTTP/"; without that suffix endPos is
	    // -1 and the substring calls below throw into the catch block.
	    int endPos = firstLine.lastIndexOf (" HTTP/");
	    // outstr must be set before any write, as sendLine and the write methods use it.
	    outstr = connection.getOutputStream();
	    ServletOutputStream sos
		= this;		// normal output stream for replies
	    // wt is set only once output exists, so the catch block writes to the client only after
	    // this point.
	    wt = this;

	    String path;
	    // From a loopback address only, a line starting "GET /ZIP" clears the archive table and
	    // closes the cached archive; startsWith means longer paths starting with "/ZIP" match too.
	    if (firstLine.startsWith ("GET /ZIP")
			&& connection.getInetAddress().isLoopbackAddress()) {
		synchronized (DHZipServ.class) {	// the lock of loadLists
		    DHZipServ.zipServ = null; }
		closeCurrentZip();
		sos.println ("ZIP reset");
	    } else if (firstLine.startsWith ("GET /")) {
		// "GET /a/b?x=1 HTTP/1.0" gives "/a/b?x=1"; the dot check covers the query string as well.
		path = noDots (firstLine.substring (4, endPos));
		HttpServlet hs = DHZipServ.identifyServlet (path.substring (1));
		if (hs == null && DHZipServ.rootServlet != null) {
			// Fall back to the root servlet if no servlet matches
		    hs = DHZipServ.rootServlet;
		    // With "/." in front, "/page?x" gives requestURI "./page", so getContextPath returns
		    // "/." and getPathInfo returns "/page".
		    path = "/."+path;
		    }
		if (hs != null) {
		    // The part after '?' is kept raw in queryString and parsed into parameters; with no
		    // '?' the servlet gets an empty parameter set.
		    i = path.indexOf ('?');
		    queryString = null;
			// Send the rest of the uri (if any) and all the parameters
		    if (i < 0) setHttpServletRequest
			    (path.substring (1), new Properties(),
			    headers, caller, "GET");
		    else setHttpServletRequest (
			    path.substring (1, i), readParams
			    (queryString = path.substring (i+1)),
			    headers, caller, "GET");
		    // The servlet receives this object as both its request and its response.
		    hs.service (this, this);
		} else {
		    int j;
		    String contentType = "text/html";
		    // A non-servlet wants to return a "static" file.

			// Determine the file to load
		    if ((j = path.lastIndexOf ('.')) < 0) {
			// Reached when the path has no '.' anywhere, directory names included.
			if (path.equals ("/")) {
			    String fname;
			    String host = (String) headers.get ("host");
			    // The whole Host value, port included, is the key for a per-host start page; a
			    // null contentType marks a redirect.
			    if (host != null && (fname = DHZipServ.zipServ.getProperty (host)) != null) {
				// Redirect to the page configured for this host
				path = fname;
				contentType = null;
			    } else path = "/index.html";
			} else if (path.endsWith ("/")) path += "index.html";  
			else {				// redirect from "/abc" to "/abc/"
			    // "/abc" is answered with a redirect whose Location is "/abc/index.html".
			    path += "/index.html";
			    contentType = null;
			    }
		    } else {
			// The icon path can be set per host under the key "host.icon", otherwise the default
			// is used, always as image/x-icon.
			if (path.equals ("/favicon.ico")) {	// special handling
			    String host = (String) headers.get ("host");
			    if (host == null || (path = DHZipServ.zipServ.getProperty (host+".icon")) == null) {
				path = "/favicon.ico"; }
			    contentType = "image/x-icon";
			} else {
			    String s;
			    // Content type comes from the text after the last '.', for example "png" for
			    // "/a/pic.png"; an unknown extension keeps text/html.
			    if ((s=DHZipServ.mimeList.getProperty (path.substring (j+1)))!=null) {
				contentType = s;
				}
			    }
			}
		    // Redirects are sent as an empty 302 reply; a path under "/U/" is relayed without the
		    // "/U" prefix and with "; charset=UTF-8" added to its type.
		    if (contentType == null) {
			sendRedirect (path);
		    } else if (path.startsWith ("/U/")) {
				// force UTF-8
			relayFile (path.substring (2), contentType+"; charset=UTF-8");
		    } else {
			relayFile (path, contentType);
		    }
		    }
		System.out.println ("Reply sent");
	    } else if (firstLine.startsWith ("HEAD /")) {
		// HEAD resolves paths like GET, but without servlets or icon handling, and only sends the
		// header; exceptions from opening the resource go to the catch block.
		path = noDots (firstLine.substring (5, endPos));
		int j;
		String contentType = "text/html";
		// Determine the file to load
		if ((j = path.lastIndexOf ('.')) < 0) {
		    if (path.equals ("/")) {
			String fname; 
			String host = (String) headers.get ("host");
			if (host != null && (fname=DHZipServ.zipServ.getProperty (host)) != null) {
			    // Redirect to the page configured for this host
			    path = fname;
			    contentType = null;
			} else path = "/index.html";
		    } else if (path.endsWith ("/")) path += "index.html";
		    else {				// redirect from "/abc" to "/abc/"
			path += "/index.html";
			contentType = null;
			}
		} else {
		    String s;
		    if ((s = DHZipServ.mimeList.getProperty (path.substring (j+1))) != null) {
			contentType = s;
			}
		    }
		if (contentType == null) {
		    sendRedirect (path);
		} else {
		    // The stream is opened only to fill length and modified, and is closed at once.
		    getInputStream (path, this).close();
		    setContentType (contentType);
		    // sendHeader sets headingSent, so the close in the finally block sends no second
		    // header.
		    sendHeader();
		    }
	    } else if (firstLine.startsWith ("POST /")) {
		String query;
		if ((query = (String) headers.get ("content-length")) != null) {
		    // A malformed Content-Length makes parseInt throw into the catch block.
		    int len = Integer.parseInt (query);
		    String contType = (String) headers.get ("content-type");
		    // Multipart bodies stay unread so the servlet can read them through getInputStream,
		    // with the declared length passed to setRemainder.
		    if (contType != null && contType.startsWith ("multipart/")) {
			// Let the servlet read the data from the input stream
			inputStream = wis;
			System.out.println ("Multipart data: "+contType+'\n');
			query = "";
			wis.setRemainder (len);
		    } else {
			inputStream = null;
			// The starting capacity is clamped to 0..buffLen, so a large declared length does not
			// allocate up front; the stream grows as data arrives.
			ByteArrayOutputStream body = new ByteArrayOutputStream
				(Math.min (Math.max (len, 0), buffLen));
			int start = 0;
			// Each read asks for at most the bytes still due; 25000 bytes are read as 10240, 10240
			// and 4520, and reading stops early if the stream ends.
			while (len > start && (i = wis.read (b, 0, Math.min (buffLen, len-start))) > 0) {
			    body.write (b, 0, i);
			    start += i;
			    }
			// The body is decoded with the default charset and parsed as form parameters.
			query = new String (body.toByteArray()); 
			}
		    }
		if (query == null) query = "";	// If no content
		// For "POST /form HTTP/1.0" the URI is "form", without a leading slash; a '?' in the
		// target is not split off as it is for GET.
		setHttpServletRequest (firstLine.substring (6, endPos), readParams(query), headers, caller, "POST");
		HttpServlet hs = DHZipServ.identifyServlet (firstLine.substring (6, endPos));
		if (hs == null) {
		    setStatus (404, "Not found");
		    // The echoed path keeps its slash and is escaped because it goes into the reply.
		    sos.println ("Not found: " + htmlEscape (firstLine.substring (5, endPos)));
		} else hs.service (this, this);
	    } else if (firstLine.equals ("STOP")
				&& connection.getInetAddress().isLoopbackAddress()) {
		// "STOP" from a loopback address ends the whole process.
		System.exit (0);
	    } else if (firstLine != emptyLine) {
		// Any other first line gets a one-line reply, but an empty connection gets none.
		sos.println ("Invalid input"); }
DHZipServ.properLog (caller, firstLine, topLine);
	} catch (Throwable e) {
	// The stack trace goes to the console, then to the client inside a PRE block, then to pm.txt.
	e.printStackTrace (System.out);
	if (wt != null) {
	    try {
		wt.println ("<PRE>");
	    } catch (IOException e0) {
		/* ignore */
	    }
	    // Printing through wt sends the header first if no output has yet been written.
	    e.printStackTrace (new PrintStream (wt));
	    }
	try {
	    // FileOutputStream without append replaces the file, so pm.txt holds only the latest
	    // failure.
	    PrintStream pm = new PrintStream (new FileOutputStream (DHZipServ.root_dir + "/pm.txt"));
	    pm.println (df.get().format (new GregorianCalendar().getTime()));
	    pm.println (caller);
	    pm.println (line);
	    e.printStackTrace (pm);
	    pm.close();
	} catch (IOException e2) {
	    System.out.println ("Cannot write PM file");
	    e2.printStackTrace (System.out);
		}
	} finally {
	try {
	    // close sends the header if nothing else was written and half-closes output; it is skipped
	    // when no request line arrived, so such clients get no bytes.
	    if (wt != null && line != emptyLine) wt.close();
	    if (wis != null) wis.close();
	    connection.close();
	} catch (IOException e) {
	    System.out.println ("Socket closure problem");
	    e.printStackTrace (System.out);
	    // If closing the streams failed part way, the socket is still closed here.
	    try { connection.close(); } catch (IOException e1) { /* ignore */ }
	    }
	}
    }

    public WebTask() {
    }

    private boolean identifyCaller = false;
    private boolean handshakeNeeded = false;

    private Socket connection = null;

    /**
     * ic chooses a handshake that fills the header table and hn a handshake without it; hn also
     * changes println and close.
     */
    public WebTask (Socket s, boolean ic, boolean hn, int port) {
	connection = s;
	identifyCaller = ic;
	handshakeNeeded = hn;
	ipPort = port;
    }

    public void run() {    
	Hashtable h = new Hashtable();
	try {
	    // The handshake runs before the timeout is set and before any HTTP data is read.
	    if (identifyCaller) SSLServerSocket.handshake (connection, h);
	    else if (handshakeNeeded) SSLServerSocket.handshake (connection, null);
	    // With the timeout set, a read that blocks longer fails with SocketTimeoutException, which
	    // respond reports; 0 means no limit.
	    connection.setSoTimeout (DHZipServ.soTimeout);	// time out in ms
	    respond (h);
	} catch (Throwable e) {
	    System.out.println (e);
	    e.printStackTrace (System.out);
	    }
    }

    // These methods allow WebTask to run servlets

    private boolean headingSent = false;
    /**
     * Raw socket output, set in respond; every response byte passes through it.
     */
    private OutputStream outstr;
    /**
     * Keeps shutdownOutput to a single call however many times close runs.
     */
    private boolean outputStillOpen = true;
    private WebSession session = null;

    // Source of unguessable session cookie values
    private static final SecureRandom random = new SecureRandom();

    /**
     * Fills the request fields read by the servlet-facing getters; called once per request before
     * service.
     */
    private void setHttpServletRequest (String uri, Properties par, Hashtable h, String caller, String method)
    {
	this.pars = par;
	this.requestURI = uri;
	this.attrs = h;
	this.caller = caller;
	this.method = method;
    }

    private static byte [] crlf = "\r\n".getBytes();

    /**
     * Text is encoded with the default charset and ended with CRLF as HTTP requires.
     */
    private void sendLine (String s) throws IOException {
	byte [] b = s.getBytes();
	outstr.write (b);
	outstr.write (crlf);
    }

    /**
     * Writes the whole response header once, in a fixed order: a 401 line with authheader wins
     * over a 302 with location, else topLine; then optional headers, cookies, content type and the
     * blank line. topLine is updated so the log shows the status actually sent, and the one-shot
     * fields are cleared.
     */
    private void sendHeader() throws IOException {
	String lln;
	String a = authheader;
	if (a != null) {	// send request for password
	    topLine = "HTTP/1.0 401 Unauthorized";
	    sendLine ("HTTP/1.0 401 Unauthorized");
	    sendLine (a);
	    authheader = null; // only need this once
	} else if (location == null) {
	    sendLine (topLine);
	} else {
	    topLine = "HTTP/1.0 302 OK";
	    sendLine ("HTTP/1.0 302 OK");
	    sendLine ("Location: "+location);
	    location = null; // only need this once
	    }
	if (extraheader != null) {
	    sendLine (extraheader);
	    extraheader = null;
	    }
	// Negative length or modified means the header is left out.
	if (length >= 0) sendLine ("Content-Length: "+length);
	if (modified >= 0) sendLine ("Last-Modified: "+df.get().format (new Date (modified)));
	if (noCache) {
	    sendLine ("Cache-Control: no-cache");
	    sendLine ("Pragma: no-cache");
	    noCache = false;
	} else {
	    // Without no-cache the reply may be cached for 36000000 ms, which is ten hours.
	    sendLine ("Expires: "+df.get().format
		    (new Date (System.currentTimeMillis()+36000000)));
	    }
	if (sessCookie != null) {
	    String hdmn = (String) attrs.get ("host");
	    if (hdmn == null) {
		lln = "Set-Cookie: "+sessCookie+";Path=/;version=1";
	    } else {
		int p;
		// The Domain attribute drops any port, so "host:8080" gives Domain=host.
		if ((p = hdmn.indexOf (':')) > 0) {
		    hdmn = hdmn.substring (0, p); }
		lln = "Set-Cookie: "+sessCookie+";Path=/;Version=1;Domain=" +hdmn;
		}
	    sendLine (lln);
	    System.out.println (lln);
	    }
	if (applicationCookie != null) {
	    String ap = applicationCookie.getPath();
	    int ver = applicationCookie.getVersion();
	    String dm = applicationCookie.getDomain();
	    // Path and Domain are added only when the cookie has them.
	    if (ap != null) ap = ";Path="+ap;
	    else ap = "";
	    if (dm != null) dm = ";Domain="+dm;
	    else dm = "";
	    lln = "Set-Cookie: "+applicationCookie.getName()+'='
		    +applicationCookie.getValue()+";Version="+ver+ap+dm;
	    sendLine (lln);
	    System.out.println (lln);
	    }
	sendLine ("Content-type: "+contentType);	// must be last
	outstr.write (crlf);	// send terminating blank line
	headingSent = true;
    }

    /**
     * Once false, println and print send nothing more, though the write methods still pass bytes
     * on.
     */
    private boolean notSuppressed = true;

	// Item= key-word, value= values from Post
    Properties pars;

    // "key" = name of attribute, value is its value
    Hashtable attrs;

    // uri = path after the "/" but before the "?"
    private String requestURI, queryString, caller, method;

    public void println (String s) throws IOException {
	if (!headingSent) {
	    sendHeader();
	    // Without a handshake, a page whose first line starts with "<HTML S" is replaced by a
	    // notice that https is needed.
	    if (!handshakeNeeded && s.startsWith ("<HTML S")) {
		notSuppressed = false;
		sendLine ("<HTML>\n<BODY>\n"
		+"<H1>This facility needs <TT>https</TT></H1>\n"
		+"</BODY>\n</HTML>"); }
	    }
	if (notSuppressed) sendLine (s);
	}

    public void print (String s) throws IOException {
	if (!headingSent) sendHeader();
	// Unlike println, no CRLF is added.
	if (notSuppressed) outstr.write (s.getBytes());
	}

    public void write (int x) throws IOException {
	if (!headingSent) sendHeader();
	outstr.write (x);
	}

    public void write (byte [] b) throws IOException {
	if (!headingSent) sendHeader();
	outstr.write (b);
	}

    public void write (byte [] b, int start, int len) throws IOException {
	if (!headingSent) sendHeader();
	outstr.write (b, start, len);
	}

    /**
     * Does not send the header, so a flush before any write pushes no response bytes.
     */
    public void flush() throws IOException {
	outstr.flush();
	}

    public void close() throws IOException {
	if (!headingSent) sendHeader();
	// Half-closing output marks the end of the body for an HTTP/1.0 client; the socket itself is
	// closed in respond.
	if (outputStillOpen && !handshakeNeeded) connection.shutdownOutput();
	outputStillOpen = false;
	}

    /**
     * Always throws; servlets use getInputStream, which is set for multipart POSTs.
     */
    public ServletInputStream getServletInputStream() throws IOException {
	throw new IOException ("getServletInputStream not implemented");
    }

    // WebTask methods

    public HttpSession getSession (boolean create) {
	// Reuses the DHZipServ cookie from the request if present; this also fills receivedCookies.
	if (sessCookie == null) sessCookie = analyseCookies((String)attrs.get ("cookie"));
	// Masking with Long.MAX_VALUE clears the sign bit, so the number is never negative.
	if (sessCookie == null) sessCookie = "DHZipServ="+Long.toString(random.nextLong() & Long.MAX_VALUE);
	// The key is the caller text followed by the cookie text after "DHZipServ", '=' included, so
	// the same cookie from another address gives another session; the create flag is not used.
	session = WebSession.identify
		(caller + sessCookie.substring (9));
	session.tlast = new Date().getTime();
	return session;
    }

    public String getParameter (String s) {
	// Keys were lower-cased by readParams; an absent name gives null.
	return pars.getProperty (s.toLowerCase());
    }

    public Object getAttribute (String s) {
	Object o = attrs.get (s);
	// Header names were stored lower-cased, so a mixed-case name such as "Host" is found on the
	// second try.
	if (o == null) o = attrs.get (s.toLowerCase());
	return o;
    }

    public String toString() {
	return pars.toString();
    }

    public Enumeration getParameterNames() {
	return pars.propertyNames();
    }

    public String getPathInfo() {	// Argument, not file name
	int n;
	// "app/x/y" gives "/x/y"; "app" with no slash gives null.
	if ((n = requestURI.indexOf ('/')) < 0) return null;
	else return requestURI.substring (n);
    }

    public String getRemoteAddr() {
	int n;
	// Reduces "name/addr" to "addr"; a forwarded value without '/' is returned whole.
	if ((n = caller.indexOf ('/')) < 0) return caller;
	return caller.substring (n+1);
    }

    public String getRemoteHost() {
	return caller;
    }

    public String getMethod() {
	return method;	// http method will be GET or POST
    }

    private Cookie [] keptCookies = null;

    public Cookie [] getCookies() {
	// Parses the Cookie header if getSession has not done so; with no header the result is null.
	if (receivedCookies == null) analyseCookies ((String) attrs.get ("cookie"));
	if (receivedCookies == null) return null;
	// The first result is cached and returned by later calls.
	if (keptCookies != null) return keptCookies;
	int len = receivedCookies.length;
	// Unused slots are at the end
	while (len > 0 && receivedCookies [len-1] == null) len--;
	// Excludes DHZipServ cookies; if that is the only cookie, the array is empty.
	keptCookies = new Cookie [len];
	while (--len >= 0) {
	    String s = receivedCookies [len];
	    int p;
	    // A cookie without '=' gets a null value.
	    if ((p = s.indexOf ('=')) < 0) {
		keptCookies [len] = new Cookie (s, null);
	    } else keptCookies [len] = new Cookie (s.substring (0, p).trim(), s.substring(p+1).trim());
	    }
	return keptCookies;
    }

    public String getRequestURI() {
	// Adds back the slash dropped when the request was parsed; the query string is not included.
	return '/'+requestURI;
    }

    public String getServletPath() {
	// Always empty, so the whole path after the slash is in requestURI.
	return "";
    }

    public String getPathTranslated() {
	return '/'+requestURI;
    }

    public String getQueryString() {
	return queryString;
    }

    public String getRemoteUser() {
	return null;
    }

    public String getAuthType() {
	return null;
    }

    public String getHeader (String s) { return (String) attrs.get (s); }

    public int getIntHeader (String s) {
	// An absent or non-numeric header makes parseInt throw NumberFormatException.
	return Integer.parseInt ((String) attrs.get (s)); }

    /**
     * Date headers are never parsed.
     */
    public long getDateHeader (String s) { return -1; }

    /**
     * Lower-cased request header names, plus any entries added by the handshake.
     */
    public Enumeration getHeaderNames() { return attrs.keys(); }

    public String getRequestedSessionId() { return null; }

    public boolean isRequestedSessionIdValid() { return true; }

    public boolean isRequestedSessionIdFromCookie() { return true; }

    public boolean isRequestedSessionIdFromUrl() { return false; }

    public int getContentLength() {
	throw new UnsupportedOperationException ("getContentLength"); }

    public String getContentType() { return (String) attrs.get ("content-type"); }

    public String getProtocol() { return "HTTP/1.0"; }

    public String getScheme() {
	throw new UnsupportedOperationException ("getScheme"); }

    /**
     * The Host header as sent, port included.
     */
    public String getServerName() { return (String) attrs.get ("host"); }

    public int getServerPort() { return ipPort; }

    public String getRealPath (String s) {
	throw new UnsupportedOperationException ("getRealPath"); }


    public ServletInputStream getInputStream() throws IOException {
	// Only a multipart POST sets inputStream; other requests get an IOException here.
	if (inputStream == null) throw new IOException ("getInputStream has null input stream");
	return inputStream;
    }

    private ServletInputStream inputStream;	// for multipart data

    public String [] getParameterValues (String s) {
	throw new UnsupportedOperationException ("getParameterValues"); }

    public BufferedReader getReader() throws IOException {
	throw new UnsupportedOperationException ("getReader"); }

    public String getCharacterEncoding() {
	throw new UnsupportedOperationException ("getCharacterEncoding"); }

    // WebTask methods related to sending the output

	// parameters which can be set up by the servlet
    String contentType = "text/html";	// default type
    /**
     * Each is a single slot read by sendHeader; a later setHeader call replaces an earlier
     * extraheader.
     */
    String	location = null,	// URL to redirect to
		authheader = null,	// "WWW-Authenticate" if needed
		extraheader = null;	// additional header item
    boolean noCache = false;
    /**
     * Both start at -1 so that sendHeader leaves their headers out until a value is known.
     */
    long length = -1,			// Content-length
	 modified = -1;			// Last modified time

    public ServletOutputStream getServletOutputStream() { return this; }

    public void setContentType (String s) { contentType = s; }

    public void sendRedirect (String s) throws IOException {
	// Printing an empty line forces the 302 header out at once, so response settings made
	// afterwards have no effect.
	location = s;
	getOutputStream().println("");
    }

    public ServletOutputStream getOutputStream() { return this; }

    public void setHeader (String name, String value) {
	// A header whose value is exactly "no-cache" sets the flag whatever its name; any other
	// non-authentication header replaces extraheader.
	if (name.equalsIgnoreCase ("WWW-Authenticate"))
		authheader = name + ": " + value;
	else if (value.equals ("no-cache")) noCache = true;
	else extraheader = name + ": " + value;
    }

    public void addCookie (Cookie cookie) {
	// A second cookie throws, as only one Set-Cookie slot exists besides the session cookie.
	if (applicationCookie == null) applicationCookie = cookie;
	else throw new UnsupportedOperationException();
    }

    public boolean containsHeader (String name) {
	// Looks at the request headers, not at headers set on the response.
	return attrs.get (name) != null;
    }

    /**
     * setStatus(404, "Not found") gives "HTTP/1.0 404 Not found"; it takes effect only before the
     * header is sent.
     */
    public void setStatus (int sc, String sm) { topLine = "HTTP/1.0 "+sc+" "+sm; }

    /**
     * setStatus(500) gives "HTTP/1.0 500 Error".
     */
    public void setStatus (int sc) { topLine = "HTTP/1.0 "+sc+" Error"; }

    public void setIntHeader (String s, int i) { /* ignore */ }

    public void setDateHeader (String s, long tick) {
	// Only the exact name "Last-Modified" is kept; other date headers are dropped.
	if (s.equals ("Last-Modified")) modified = tick; }

    public void sendError (int sc, String msg) throws IOException {
	throw new UnsupportedOperationException
		("sendError("+sc+')'+msg); }

    public void sendError (int sc) throws IOException {
	throw new UnsupportedOperationException
		("sendError("+sc+')'); }

    public String encodeUrl (String s) {
	throw new UnsupportedOperationException
		("encodeUrl"); }

    public String encodeRedirectUrl (String s) {
	throw new UnsupportedOperationException
		("encodeRedirectUrl"); }

    public void setContentLength (int len) { length = len; }

    /**
     * A PrintWriter buffers, so text reaches this stream, and the header goes out, only when the
     * writer flushes or closes.
     */
    public PrintWriter getWriter() throws IOException {
	return new PrintWriter (this); }	// through this stream, so the header goes first

    public HttpSession getSession() {
	// getSession(false) still creates a session, as getSession ignores its flag.
	return getSession (false); }

    public Enumeration getHeaders (String s) {
	throw new UnsupportedOperationException ("getHeaders"); }

    public String getContextPath() {
	int n;
	// The first path segment with a slash in front: "app/x" and "app" both give "/app".
	if ((n = requestURI.indexOf ('/')) < 0) return '/'+requestURI;
	else return '/'+requestURI.substring (0, n);
    }

    /**
     * The unsupported calls throw UnsupportedOperationException, which, unless the servlet catches
     * it, reaches respond's catch block and its stack trace is written into the reply.
     */
    public boolean isUserInRole (String s) {
	throw new UnsupportedOperationException ("isUserInRole"); }

    public Principal getUserPrincipal() {
	throw new UnsupportedOperationException ("getUserPrincipal"); }

    public StringBuffer getRequestURL() {
	throw new UnsupportedOperationException ("getRequestURL"); }
 
    public boolean isRequestedSessionIdFromURL() { return false; }

    public String encodeURL (String s) {
	throw new UnsupportedOperationException ("encodeURL"); }

    public String encodeRedirectURL (String s) {
	throw new UnsupportedOperationException ("encodeRedirectURL"); }

    public void addDateHeader (String s, long l) {
	throw new UnsupportedOperationException ("addDateHeader"); }

    public void addHeader (String s1, String s2) {
	throw new UnsupportedOperationException ("addHeader"); }

    public void addIntHeader (String s, int i) {
	throw new UnsupportedOperationException ("addIntHeader"); }

    public void setBufferSize (int i) {
	throw new UnsupportedOperationException ("setBufferSize"); }

    public int getBufferSize() {
	throw new UnsupportedOperationException ("getBufferSize"); }

    public void flushBuffer() throws IOException {
	throw new UnsupportedOperationException ("flushBuffer"); }

    public void resetBuffer() {
	throw new UnsupportedOperationException ("resetBuffer"); }

    public boolean isCommitted() {
	throw new UnsupportedOperationException ("isCommitted"); }

    public void reset() {
	throw new UnsupportedOperationException ("reset"); }

    public void setLocale (Locale locale) {
	throw new UnsupportedOperationException ("setLocale"); }

    public Locale getLocale() {
	throw new UnsupportedOperationException ("getLocale"); }

    public Enumeration getAttributeNames() {
	throw new UnsupportedOperationException ("getAttributeNames"); }

    public void setCharacterEncoding (String s)
	    throws UnsupportedEncodingException {
	throw new UnsupportedOperationException ("setCharacterEncoding"); }

    /**
     * Returns the parameter table itself, so changes through the map change what getParameter
     * sees.
     */
    public Map getParameterMap() { return pars; }

    public void setAttribute (String s, Object o) {
	throw new UnsupportedOperationException ("setAttribute"); }

    public void removeAttribute (String s) {
	throw new UnsupportedOperationException ("removeAttribute"); }

    public Enumeration getLocales() {
	throw new UnsupportedOperationException ("getLocales"); }

    public boolean isSecure() {
	throw new UnsupportedOperationException ("isSecure"); }
}
