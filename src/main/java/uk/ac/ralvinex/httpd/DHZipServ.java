package uk.ac.ralvinex.httpd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
* This class implements a simple multi-threaded HTTP server.
*<p>
* The start-up command is:
* <pre>
*          java DHZipServ [dconfig] [scheme]p#
* </pre>
* where
* <ul>
* <li>the optional parameter d specifies a directory prefix for the
* configuration files (*.dat). By default these are expected to be in
* the current directory; and
* <li>the scheme character is followed by a port number: the
* command can start any number of listener threads.
*</ul>
*<p>
* The optional "scheme" characters are:
* <ul>
* <li> "w": plain HTTP,
* <li> "u": SSL without client certificate,
* <li> "s": SSL requesting a client certificate too.
* <li> "p": <b><i>p</i></b>roxy server
* <li> "x": SpecialServerTask from zipServ.dat
* </ul>
* The flags are retained and passed to the WebTask constructor. They
* determine whether or not remote client certificates are sought.
* <p>
* The default is to configure for normal HTTP traffic.
* <p>
* For each connection coming in, the server instance spawns off a WebTask
* (or a SpecialServerTask) as a Thread to handle the operation.
*/

public class DHZipServ implements Runnable,ServletContext,ServletConfig
{
    /**
     * Shared config passed to every servlet's init(). It has no listener and is never run. Any
     * instance can serve, because everything it reports is static.
     */
    private static ServletConfig ourConfig = new DHZipServ();

   /**
   * The zipserv.dat configuration. It maps names to zip files or to the
   * Java classes implementing servlets, and it looks like a Java .properties
   * file. It also holds settings such as "ROOT", "LOGS", "TIMEOUT" and
   * "SSLkeystore".
   */
    protected static Properties zipServ = null;

   /**
   * Keyed servlet lookup.
   */
    private static Hashtable servlets = new Hashtable();


   /**
   * Maps file extensions to MIME types, loaded from mimelist.dat.
   */
    protected static Properties mimeList = null;

   /**
   * Identifies the stem (if any) to go on the front of any persistent data
   * files that need to be read by the system.
   */
    protected static String fileNamePrefix = "";


   /**
   * Socket timeout in milliseconds, set from the "TIMEOUT" entry (in
   * seconds) of zipserv.dat.
   */
    protected static int soTimeout = 9000; // 9 seconds


   /**
   * Holds state of the system: true means keep running. Clearing it
   * closes the listeners down.
   */
    static boolean keepGoing = true;

   /**
   * Root directory taken from zipServ.dat - used by getResourceAsStream()
   */
    static String root_dir = ".";

   /**
   * Obtains the servlet for "." and hence for tree root requests.
   */
    static HttpServlet rootServlet = null;

   /**
   * Loads the zipserv.dat and mimelist.dat configuration files once.
   */
    protected static synchronized void loadLists()
       throws ServletException,IOException
    {
        // zipServ is assigned before the files are read, so later calls never reload, even if a
        // read below threw.
        if(zipServ == null)
        {
            mimeList = new Properties();
            zipServ = new Properties();
            InputStream in = new FileInputStream(fileNamePrefix+"zipserv.dat");
            zipServ.load(in);
            in.close();
            if(fileNamePrefix.length()==0)
            {
                System.out.println("zipList loaded from current directory");
            }
            else
            {
                System.out.println("zipList loaded from directory "
                    +fileNamePrefix);
            }
            in = new FileInputStream(fileNamePrefix+"mimelist.dat");
            mimeList.load(in);
            in.close();
            System.out.println("mimeList loaded");
            String value;
            // "./" resolves to the name ".", so the root servlet is cached under "." like any
            // other entry.
            if((value = zipServ.getProperty(".")) != null)
            {
            // Make sure this servlet is loaded as ROOT!
                rootServlet = identifyServlet("./");
            }
         // The TIMEOUT value is given in seconds.
            if((value = zipServ.getProperty("TIMEOUT")) != null)
            {
                try
                {
                    // For example "TIMEOUT=30" gives 30000 ms. A value that is not a number keeps
                    // the previous timeout.
                    soTimeout = Integer.parseInt(value.trim())*1000;
                }
                catch(NumberFormatException n)
                {
                }
            }
        }
    }
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized properLog().
     */
    private static DateFormat df =
        new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss zzz");
    private static Writer logFile = null;


   /**
   * Writes the IP and request details followed by the status code.
   */
    protected static synchronized void properLog(String ip,String req,String code)
        throws FileNotFoundException,IOException
    {
        // The log file is opened lazily on the first logged request, and again after a "=== Close
        // Log" message.
        if(logFile == null)
        {
            if(zipServ == null)
                return; // No config. file yet, so can't log.
            String r = zipServ.getProperty("LOGS");
            if(r == null)
                return; // No directory defined, so don't log.
               
            String out = "log00000.log";
            // LOGS must name an existing directory. Every name in it that starts with "log" is
            // taken to be at least 12 characters, as in "logNNNNN.log". The greatest such name,
            // compared as strings, is the newest.
            String[] files = new File(r).list();
            int i = files.length;
            while(--i >= 0)
            {
                if(files[i].startsWith("log")
                    &&(files[i].compareTo(out) > 0))
                    out = files[i];
            }
            i = r.length();
            // Room for the directory, a '/' and the 12-character file name.
            char[] a = new char[i+13];
            r.getChars(0,i,a,0);
            a[i] = '/';
            out.getChars(0,12,a,i+1);
            // Leaves i on the '.' of the copied name, so the loop starts at the last digit. For
            // example "log00041.log" becomes "log00042.log", and "log00049.log" becomes
            // "log00050.log".
            i += out.length()-3;
            // Increments the number in the newest name, carrying over nines
            while(--i >= 0)
            {
                if(a[i] == '9')
                    a[i] = '0';
                else
                {
                    a[i]++;
                    break;
                }
            }
            out = new String(a);
            logFile = new FileWriter(out);
            System.out.println("New log file "+out);
        }
        Date now = new GregorianCalendar().getTime();
        int i = ip.indexOf('/');
        if(i >= 0)
            ip = ip.substring(i+1);
        // code is a status line: characters 9 to 11 of "HTTP/1.0 200 OK" give "200". The line
        // follows the common log format, with "-" for user and size.
        logFile.write(ip+" - - [" + df.format(now)
           + "] \"" + req + "\" "+ code.substring(9,12)+" -\n");
        logFile.flush();
    }

   /**
   * Instantiates the HttpServer object with default values.
   */
    public DHZipServ()
    {
    }


   /**
   * Set true if the client has to be identified by its certificate.
   */
    private boolean identifyCaller = false;

   /**
   * Set true if SSL is used on this port.
   */
    private boolean handshakeNeeded = false;

   /**
   * Set to true if this instance is a Web Proxy server.
   */
    private boolean proxyPort = false;

   /**
   * The port this instance listens on.
   */
    protected int ipPort;

   /**
   * Retains the actual live connection (if any).
   */
    private Socket connection = null;

   /**
   * Retains the special task static class for this server if there is one.
   */
    private Class specialTaskClass = null;

   /**
   * The listening socket for this instance. If this stays null, run()
   * shuts the server down on the port instead of listening.
   */
    private ServerSocket listen;

   /**
   * Creates an instance without a listener; its run() shuts the server
   * down on the given port.
   */
    public DHZipServ(int port)
    {
        listen = null;
        ipPort = port;
    }


   /**
   * Requests the port number to be used and performs the listen() and
   * identifies whether any handshake is required and whether the caller
   * has to be identified. The latter if set true results in an empty
   * Properties instance being passed to the SSL subsystem.
   *
   * @param ss Starts with:
   * <ul>
   *  <li>s for client certificate and SSL handshake,
   *  <li>u for plain SSL (server to client),
   *  <li>w for web (plain HTTP),
   *  <li>p for proxy,
   *  <li>x for Special. For example: x64 uses the Special in the zipserv
   *  definition for port 64.
   * </ul>
   */
    public DHZipServ(String ss)
       throws Exception
    {
        int port = 80;
        Properties authorisation = null;
        // ss must not be empty. "s" and "u" default to port 443 and the rest to 80. An argument
        // with no scheme letter, such as "8080", is plain HTTP.
        if(ss.charAt(0) == 's')
        {
            port = 443;
            identifyCaller = true;
            handshakeNeeded = true;
            ss = ss.substring(1);
            authorisation = new Properties();
        }
        else if(ss.charAt(0) == 'u')
        {
            port = 443;
            handshakeNeeded = true;
            ss = ss.substring(1);
        }
        else if(ss.charAt(0) == 'w')
        {
            ss = ss.substring(1);
        }
        else if(ss.charAt(0) == 'p')
        {
            ss = ss.substring(1);
            proxyPort = true;
        }
        else if(ss.charAt(0) == 'x')
        {
            // The lookup key keeps the "x": "x64" reads the zipserv.dat entry "x64" and then
            // listens on port 64. loadLists() must have run first.
            String cname = zipServ.getProperty(ss);
            if(cname == null)
                throw new ClassNotFoundException("No configuration entry for "+ss);
            specialTaskClass = Class.forName(cname);
            System.out.println("Loaded module: "+specialTaskClass);
            ss = ss.substring(1);
        }
        // Digits are optional, so "s" alone listens on 443. A number followed by other characters
        // makes parseInt throw.
        if((ss.length() > 0) && Character.isDigit(ss.charAt(0)))
        {
            port = Integer.parseInt(ss);
        }
        ipPort = port;
        if(handshakeNeeded)
        {
            // authorisation is non-null only for "s", which makes the SSL socket ask for client
            // certificates.
            listen = SSLServerSocket.getInstance(port,authorisation);
        }
        else
        {
            listen = new ServerSocket(port);
        }
    }


   /**
   * Starts the HTTP service from this configuration on the allocated port.
   */
    public void run()
    {
        if(listen == null)
        {
           // Signals a close down by making a dummy client connection
           // to the port in question. This wakes up accept() so that
           // the listener loop sees the keepGoing value.
            System.out.println("Shut down on port " + ipPort);
            keepGoing = false;
            try
            {
                new Socket("localhost",ipPort).close();
            }
            catch(IOException ioe){}
        }
        else
        {
            System.out.println("Listener Active on port "+ipPort);
            // On JVM shutdown, stop this listener loop as well.
            Runtime.getRuntime().addShutdownHook(new Thread(new DHZipServ(ipPort)));
            Runnable task;
            while(keepGoing)
            {
                try
                {
                    connection = listen.accept();
                    if(proxyPort)
                    {
                        (new Thread(new WebProxy(connection))).start();
                    }
                    else if(specialTaskClass != null)
                    {
                        // The configured class needs a public no-argument constructor and must
                        // extend SpecialServerTask; otherwise the exception is printed and the
                        // loop goes on.
                        task = (SpecialServerTask)specialTaskClass.newInstance();
                        ((SpecialServerTask)task).init(connection,ipPort,this);
                        (new Thread(task)).start();
                    }
                    else
                    {
                        task = new WebTask(connection,identifyCaller,handshakeNeeded,ipPort);
                        (new Thread(task)).start();
                    }
                }
                catch(Throwable t)
                {
                   t.printStackTrace(System.out);
                }
            }
        }
    }

   /**
   * Looks for servlet entry and loads servlet using init() provided from
   * the known zipServ.dat entry. Also updates the "current servlet" name in
   * effect so the following getServletName() does something sensible. Deals
   * with requests like "foo" as well as "foo/more".
   */
    private static String nameOfCurrentServlet = null;
    /**
     * Returns null when there is no entry, when the entry names a .zip file, or when the class
     * cannot be created or its init() fails. Such a class is not cached and is tried again on the
     * next request. Synchronized because the cache and nameOfCurrentServlet are shared by all
     * connection threads.
     */
    public static synchronized HttpServlet identifyServlet(String req)
        throws ServletException
    {
        int i = req.indexOf('/');
        String name = req;
        // '?' is only searched for when no '/' follows the first character. "foo/more" and
        // "foo?a=1" both give "foo", while "/foo" and "/foo?a=1" give "/foo".
        if((i > 0)||((i = req.indexOf('?')) > 0))
            name = req.substring(0,i);
        HttpServlet servlet = (HttpServlet)servlets.get(name);
        if(servlet == null)
        {
            String sname = zipServ.getProperty(name);
            if(sname != null)
            {
                if(!sname.endsWith(".zip")) // ie is not just a zip file!
                {
                    try
                    {
                        System.out.println("Loading servlet "+name+" = "+sname);
                        servlet = (HttpServlet)(Class.forName(sname).newInstance());
                        // Set before init(), so getServletName() called from init() returns this
                        // servlet's name.
                        nameOfCurrentServlet = name;
                        servlet.init(ourConfig);
                        servlets.put(name,servlet);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace(System.out);
                        servlet = null;
                    }
                }
            }
        }
        else
        {
            nameOfCurrentServlet = name;
        }
        return servlet;
    }


   /**
   * Starts the server from the command line.
   * <p>
   * Format: DHZipServ [dconfig] [scheme#]
   *
   * Each argument starts a listener thread; with no arguments plain HTTP
   * is served on port 80. An "s" or "u" prefix selects SSL, using the
   * keystore named by the "SSLkeystore" entry of zipserv.dat.
   */
    public static void main(String[] av)
    {
        try
        {
            int i = 0;
            // A "d" argument is recognised only in first place. Its text goes directly in front of
            // the file names, so it needs a trailing separator: "dconf/" reads "conf/zipserv.dat".
            if((av.length > 0) && (av[0].charAt(0) == 'd'))
            {
                fileNamePrefix = av[i++].substring(1);
                System.out.println("Prefix = "+fileNamePrefix);
            }
            loadLists();
            root_dir = zipServ.getProperty("ROOT");
            String keystore = zipServ.getProperty("SSLkeystore");
            // Must be set before any "s" or "u" listener is created, since the SSL factory reads
            // keystore when it builds its first socket.
            if(keystore != null)
            {
                SSLServerSocket.keystore = keystore;
            }
            // The default applies only to an empty list; with just a "d" argument no listener
            // starts.
            if(av.length == 0)
            {
                av = new String[]{"w80"};
            }
            DHZipServ server;
            while(i < av.length)
            {
                // An argument that fails ends the loop; listeners already started keep running.
                server = new DHZipServ(av[i++]);
                (new Thread(server)).start();
            }
        }
        catch(Throwable he)
        {
            System.out.println(he);
            he.printStackTrace(System.out);
        }
        // main returns here; the non-daemon listener threads keep the JVM alive.
        System.out.println("End of initialisation loop");
    }

   /**
   * Gets a configuration parameter of the servlet.
   */
    public String getInitParameter(String key)
    {
        // Any zipserv.dat key can be read, including settings such as "ROOT".
        return zipServ.getProperty(key);
    }


   /**
   * Returns names of the servlet's configuration parameters.
   */
    public Enumeration getInitParameterNames()
    {
        return null;
    }

   /**
   * Returns this object as the servlet context.
   */
    public ServletContext getServletContext()
    {
        return this;
    }


   /**
   * Returns the value for the named attribute as an Object,
   * or null if no attribute of the given name exists
   */
    public Object getAttribute(String key)
    {
        return zipServ.getProperty(key);
    }


   /**
   * Returns the MIME type of the specified file, or null if the MIME type
   * is not known
   */
    public String getMimeType(String f)
    {
        // Uses the text after the last dot, so "a.tar.gz" looks up "gz". The lookup is
        // case-sensitive.
        int i = f.lastIndexOf('.');
        if(i < 0)
            return null;
        return mimeList.getProperty(f.substring(i+1));
    }


   /**
   * Not implemented; always returns null.
   */
    public String getRealPath(String f)
    {
        return null;
    }


   /**
   * Returns name and version of this container
   */
    public String getServerInfo()
    {
        return "DHZipServ v" + getMajorVersion() + '.' + getMinorVersion();
    }


   /**
   * Returns the servlet with a given name, or null if no servlet with
   * that name exists.
   */
   public  Servlet getServlet(String name)
   {
        return (HttpServlet)servlets.get(name);
   }


   /**
   * Returns the servlet names as an Enumeration
   */
    public Enumeration getServletNames()
    {
        return null;
    }


   /**
   * Returns the servlets in this ServletContext as an Enumeration
   */
    public Enumeration getServlets()
    {
        return null;
    }


   /**
   * Writes the specified exception and message to the HttpServer log.
   */
    public void log(Exception e,String msg)
    {
        System.out.println("Log: "+msg);
        e.printStackTrace();
    }


   /**
   * Writes the message to the HttpServer log. Messages ending in
   * "=== Close Down" stop the listeners and those ending in
   * "=== Close Log" close the log file.
   */
    public void log(String msg)
    {
        System.out.println("Log: "+msg);
        if(msg.endsWith("=== Close Down"))
        {
            // Only the flag is cleared; each listener stops after its next accepted connection.
            keepGoing = false;
        }
        else if(msg.endsWith("=== Close Log"))
        {
            synchronized(DHZipServ.class) // the lock of properLog()
            {
                if(logFile != null)
                {
                    try
                    {
                        logFile.close();
                    }
                    catch(IOException i2)
                    {
                    }
                    // The next properLog() call opens a new file with the next number.
                    logFile = null;
                }
            }
        }
    }

   /**
   * Returns servlet context for a given URI path
   */
    public ServletContext getContext(String p)
    {
        return this;
    }

   /**
   * Returns the major version of Web API that this servlet container supports
   */
    public int getMajorVersion()
    {
        return 1;
    }

   /**
   * Returns the minor version of Web API that this servlet container supports
   */
    public int getMinorVersion()
    {
        return 0;
    }


   /**
   * Not supported.
   */
    public Set getResourcePaths(String p)
    {
        throw new UnsupportedOperationException("getResourcePaths");
    }


   /**
   * Not supported.
   */
    public URL getResource(String p)
        throws MalformedURLException
    {
        throw new UnsupportedOperationException("getResource");
    }


   /**
   * Returns the resource located at the named path as an
   * InputStream object.
   */
    public InputStream getResourceAsStream(String p)
    {
        // ROOT and p are joined with no separator added, e.g. ROOT "/srv/www" with "/index.html".
        File f= new File(root_dir+p);
        if(!f.exists())
            return null;
        try
        {
            return new FileInputStream(f);
        }
        catch(FileNotFoundException f2)
        {
            return null;
        }
    }


   /**
   * Not supported.
   */
    public void log(String p,Throwable t)
    {
        throw new UnsupportedOperationException("log");
    }


   /**
   * Returns an enumeration containing the attribute names available
   * within this ServletContext
   */
    public Enumeration getAttributeNames()
    {
        return zipServ.propertyNames();
    }

    public void setAttribute(String s,Object o)
    {
        throw new UnsupportedOperationException("setAttribute");
    }

    public void removeAttribute(String s)
    {
        throw new UnsupportedOperationException("removeAttribute");
    }

    public String getServletContextName()
    {
        throw new UnsupportedOperationException("getServletContextName");
    }

    public String getServletName()
    {
        // The value is static, so this is the most recently identified servlet, shared by all
        // servlets and threads.
        return nameOfCurrentServlet;
    }
}
