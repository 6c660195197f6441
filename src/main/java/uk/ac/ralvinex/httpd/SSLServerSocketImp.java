package uk.ac.ralvinex.httpd;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;

/**
* Uses the HandshakeCompletedListener and obtains peer identity
* information from the completed handshake.
*/
public class SSLServerSocketImp
    extends SSLServerSocket
    implements HandshakeCompletedListener,X509KeyManager
{

   /**
   * Retains the actual instance of the ServerSocketFactory used for
   * this instance of the package.
   */
   SSLServerSocketFactory ssf = null;

   /**
   * The keystore loaded from the keystore file.
   */
   KeyStore keyStore;

   /**
   * Password used to access the keystore and its keys.
   */
   char[] keyStorePassphrase;

   /**
   * Loads the keystore and sets up the server socket factory.
   */
   private void getServerSocketFactory()
   {
      SSLContext sslContext = null;
      try
      {
         // The passphrase is the setting javax.net.ssl.keyStorePassword, by default "passphrase".
         keyStorePassphrase = System.getProperty("javax.net.ssl.keyStorePassword","passphrase").toCharArray();
         // Any name not ending in ".jks" is read as PKCS12. keystore must be set before the first
         // server socket is built.
         if(!keystore.endsWith(".jks"))
         {
            keyStore = KeyStore.getInstance("PKCS12");
         }
         else
         {
            keyStore = KeyStore.getInstance("JKS");
         }
         InputStream in = new FileInputStream(keystore);
         System.out.println("Key file opened: "+keystore);
         keyStore.load(in,keyStorePassphrase);
         in.close();
         sslContext = SSLContext.getInstance("SSL");
         // This object supplies the server key. The null trust managers and random source select
         // the JSSE defaults.
         sslContext.init(new KeyManager[] {this},null,null);
         ssf = sslContext.getServerSocketFactory();
      }
      catch(Exception ssle)
      {
         // On failure ssf stays null, so the next getSSLServerSocket() call tries again.
         ssle.printStackTrace(System.out);
      }
   }

   /**
   * Returns the class specific ServerSocket object
   *
   * @param ipports        int        The port number for the new ServerSocket
   * @param authorisation  Hashtable  If non-null, client certificates
   *               are requested. Its actual content is unused.
   */
   protected ServerSocket getSSLServerSocket(int ipports,Hashtable authorisation)
       throws IOException
   {
      javax.net.ssl.SSLServerSocket ss=null;
      if(ssf == null)
         getServerSocketFactory();
      // Allows a backlog of up to 1000 pending connections.
      ss = (javax.net.ssl.SSLServerSocket)ssf.createServerSocket(ipports,1000);
      System.out.println("Server socket class = "+ss.getClass());
      // "Want" rather than "need": clients without a certificate still complete the handshake.
      ss.setWantClientAuth(authorisation != null);
      return ss;
   }


   /**
   * When this method is called, the handshake is complete and peer
   * identity has been established.
   */
   public synchronized void handshakeCompleted(HandshakeCompletedEvent event)
   {
      handshakeOK = true;
      System.out.println("SSL: Handshake Completed: cypher = "
         + event.getCipherSuite());
      // Wakes the wait() in shake().
      notify();
   }


   /**
   * Set true if the handshake completed.
   */
   boolean handshakeOK;

   /**
   * Starts the handshake and waits (up to 15 seconds) for it to complete.
   */
   private synchronized void shake(SSLSocket ssl)
   {
   // When the handshake is complete, the handshakeCompleted method of
   // the listener object will notify.
      Exception failure = null;
      handshakeOK = false;
      ssl.addHandshakeCompletedListener(this);
      try
      {
         ssl.startHandshake();
         // handshakeCompleted() is synchronized on this same object, so it cannot notify before
         // wait() releases the lock. wait() returns on the notify or after 15 seconds, and
         // doHandshake continues in both cases.
         wait(15000);
      }
      catch(InterruptedException ie)
      {
         failure = ie;
      }
      catch(IOException ie)
      {
      // Includes timeouts
         failure = ie;
      }
      finally
      {
         if(failure != null)
         {
            System.out.println("SSL called from "+ssl.toString());
            failure.printStackTrace(System.out);
         }
      }
   }

   /**
   * Performs the handshake and, if requested, records the client
   * certificate details.
   */
   protected void doHandshake(Socket s,Hashtable authorisation)
   {
      SSLSocket ssl = (SSLSocket)s;
      // A new listener per socket gives each handshake its own monitor and flag, so concurrent
      // handshakes do not wait on each other.
      SSLServerSocketImp self = new SSLServerSocketImp();
      SSLSession session = null;
      Certificate[] cchain = null;
      ssl.setWantClientAuth(authorisation != null);
      self.shake(ssl);
      if(authorisation != null)
      {
         session = ssl.getSession();
         try
         {
            // Throws when the client sent no certificate; cchain then stays null and nothing is
            // stored.
            cchain = session.getPeerCertificates();
         }
         catch(SSLPeerUnverifiedException pp)
         {
            System.out.println("No cert yet");
         }
      }
      if(session == null)
         session = ssl.getSession();
      if((authorisation != null) && (cchain != null))
      {
      // The first certificate in the chain is the client's own.
         X509Certificate cert = (X509Certificate)cchain[0];
         String serialNumber = cert.getSerialNumber().toString();
         System.out.println("SSL: client serial number: " +serialNumber);
         String issuerDN = cert.getIssuerDN().toString();
         String subjectDN = cert.getSubjectDN().toString();
         // These entries go into the caller's table, replacing any earlier values under the same
         // keys.
         authorisation.put("serial-number",serialNumber);
         authorisation.put("issuer",issuerDN);
         authorisation.put("subject",subjectDN);
      // The Certificate itself is stored too in case the WebTask wants it.
         authorisation.put("javax.servlet.request.X509Certificate",cert);
      }
   }


   /**
   * Chooses the first key entry alias in the keystore and returns it.
   *
   * @param  keyType  String    e.g. "RSA"
   * @param  p       Principal[]  array of principals
   *
   * @return alias name as a string.
   */
   public String chooseServerAlias(String keyType,Principal[] p,Socket s)
   {
      System.out.println("SSL: chooseServerAlias for "+keyType);
      if(p != null)
      {
         System.out.println("      "+p.length+" principals");
         if(p.length > 0)
            System.out.println("      "+p[0]);
      }
      try
      {
         String best = null;
         Enumeration e = keyStore.aliases();
         // Returns the first key entry in the keystore's enumeration order, whatever keyType or
         // principals were asked for, or null if there is none.
         while(best == null)
         {
            if(!e.hasMoreElements())
               return null;
            best = (String)e.nextElement();
            if(!keyStore.isKeyEntry(best))
               best = null;
         }
         return best;
      }
      catch(KeyStoreException kse)
      {
         System.out.println("SSL: chooseServerAlias: "+kse);
         return null;
      }
   }


   /**
   * Called when the chain of public key certificates associated with the
   * given alias is required.
   *
   * @param  alias  String   name of the alias
   *
   * @return array of certificates or null on a keystore error.
   */
   public X509Certificate[] getCertificateChain(String alias)
   {
      System.out.println("SSL: getCertificateChain for "+alias);
      try
      {
         Certificate[] cf = keyStore.getCertificateChain(alias);
         int l = cf.length;
         X509Certificate[] c = new X509Certificate[l];
         // Copies into the X509Certificate array that X509KeyManager requires; each entry must be
         // an X.509 certificate.
         while(--l >= 0)
            c[l] = (X509Certificate)(cf[l]);
         return c;
      }
      catch(KeyStoreException kse)
      {
         System.out.println("SSL: getCertificateChain"+kse);
         return null;
      }
   }


   /**
   * Returns the private key stored under the alias.
   *
   * @param  alias  String   name of the alias
   *
   * @return the requested key, or null if it cannot be recovered.
   */
   public PrivateKey getPrivateKey(String alias)
   {
      System.out.println("SSL: getPrivateKey for "+alias);
      try
      {
         // The key is recovered with the same passphrase as the keystore.
         return (PrivateKey)(keyStore.getKey(alias,keyStorePassphrase));
      }
      catch(GeneralSecurityException kse)
      {
         System.out.println("SSL: getPrivateKey"+kse);
         return null;
      }
   }


   /**
   * Not supported; throws UnsupportedOperationException.
   */
   public String[] getServerAliases(String keyType,Principal[] principals)
   {
      throw new UnsupportedOperationException("getServerAliases");
   }


   /**
   * Not supported; throws UnsupportedOperationException.
   */
   public String[] getClientAliases(String keyType,Principal[] issuers)
   {
      throw new UnsupportedOperationException("getClientAliases");
   }


   /**
   * Not supported; throws UnsupportedOperationException.
   */
   public String chooseClientAlias(String[] keyType,Principal[] issuers,Socket socket)
   {
      throw new UnsupportedOperationException("chooseClientAlias");
   }
}
