package uk.ac.ralvinex.httpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
* Contains the SSL interface and the utility methods for the individual
* implementations of functions forming part of the interface.
*/
public abstract class SSLServerSocket
{
   /**
   * The name of the keystore file.
   */
    public static String keystore = null;

   /**
   * Retains the real object that we are using.
   */
    private static SSLServerSocket realThing = null;

   /**
   * Returns the class specific ServerSocket object
   *
   * @param ipports        int        The port number for the new ServerSocket
   * @param authorisation  Hashtable  If non-null, client certificates
   *               are requested. Its actual content is unused.
   */
    protected abstract ServerSocket getSSLServerSocket(int ipports,
        Hashtable authorisation)
        throws IOException;

   /**
   * Performs a conventional SSL handshake and optional certificate
   * exchange.
   *
   * @param authorisation  Hashtable  If non-null, client certificates
   *               are requested and their details are stored in it.
   */
    protected abstract void doHandshake(Socket socket,Hashtable authorisation);

   /**
   * Loads the implementation class on first use and obtains a server
   * socket from it.
   *
   * @param ipports        int        The port number for the new ServerSocket
   * @param authorisation  Hashtable  If non-null, client certificates
   *               are requested. Its actual content is unused.
   */
    public static ServerSocket getInstance(int ipports,Hashtable authorisation)
        throws Exception
    {
        if(realThing == null)
        {
            // The implementation is loaded by name on first use and then shared by all SSL
            // listeners.
            realThing = (SSLServerSocket)(Class.forName("uk.ac.ralvinex.httpd.SSLServerSocketImp").newInstance());
        }
        // authorisation is only tested for null.
        return realThing.getSSLServerSocket(ipports,authorisation);
    }


   /**
   * Performs a handshake using the supported Java classes.
   *
   * @param authorisation  Hashtable  If non-null, client certificates
   *               are requested and their details are stored in it.
   */
    public static void handshake(Socket s,Hashtable authorisation)
    {
        // getInstance() must have been called first; until then realThing is null.
        realThing.doHandshake(s,authorisation);
    }
}
