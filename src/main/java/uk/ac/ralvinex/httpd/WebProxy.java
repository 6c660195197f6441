package uk.ac.ralvinex.httpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
* <P> A simple web proxy server which forwards browser requests to the
* sites named in them, including CONNECT tunnels. It has no support
* for security.
*/

public class WebProxy implements Runnable {

/** A plain-text response sent for unrecognised requests.
*/

private static final byte[] noCanDo =
  ("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n"
  + "No can do!\r\n\r\n").getBytes();

private static final byte[] proxyOK = "HTTP/1.1 200 OK\r\n\r\n".getBytes();

byte[] bufferedData;

private static final byte[] notFound = "HTTP/1.1 404 Not found\r\n\r\n".getBytes();

Socket caller;

protected WebProxy(Socket caller) {
  this.caller = caller;
}

// target is only set by the forwarding constructor, so run
// uses it to choose between handling a new call and
// forwarding client data to the server.
OutputStream target = null;
InputStream dataFromClient;

// moreContent is the amount of request body still to be
// forwarded after the buffered data; 0 means forward until the
// client closes, -1 means forward the buffered data only
int moreContent = -1;

protected WebProxy(Socket sock, byte[] buf, int offset,
                   int origlen, InputStream dataFromClient)
throws IOException, SecurityException {

  target = sock.getOutputStream();
  this.dataFromClient = dataFromClient;

  // Replace the user agent header value with x characters.

  int i = offset;              // Pointer to start of current line being parsed
  int j = 0;                   // Pointer to end of current line being parsed
  int len;                     // Length of data read from the client
  int contentLength = -1;      // Method dependent - nothing for GET, specified for POST

  do {
    ++j;
  } while (buf[j] != 0x0a);

  while (j - i >= 3) {
    String str;
    if (buf[j-1] < 32)
      str = new String(buf, i, j-i-1);  // Drop the CR before the LF
    else
      str = new String(buf, i, j-i);
    int p = str.indexOf(':');
    if (p > 0) {
      String str2;
      if ((str2 = str.substring(0,p).toLowerCase()).startsWith("content-length")) {
        contentLength = Integer.parseInt(str.substring(15).trim());
      } else if (str2.startsWith("user-agent")) {
        for (int k = i + p; ++k < j-1;) {
          buf[k] = 'x';
        }
      }
    }
    ++j;
    if (buf[j] == 0x0d)  // Sometimes CR follows LF
      ++j;
    i = j;
    --j;
    while (++j < origlen) {
      if (buf[j] == 0x0a) {
        break;
      }
    }
    while (j == origlen) {  // While have to read some more
      len = dataFromClient.read(buf, origlen, buf.length - origlen);
      if (len <= 0)   // Should have read the proxy call
        throw new IOException("Premature end of client input");
      origlen += len;
        while (++j < origlen) {
        if (buf[j] == 0x0a) {
          break;
        }
      }
    }
  }

  // j now points at the LF ending the header
  if (buf[offset] == 'C') {  // CONNECT: tunnel what follows the header until the client closes
    offset = j + 1;
    moreContent = 0;
  } else if (contentLength <= 0) {
    origlen = j+1;
  } else {
    if (j < origlen) {
      contentLength -= (origlen - j - 1);
    }
    moreContent = contentLength > 0 ? contentLength : -1;
  }

  len = origlen - offset;

  bufferedData = new byte[len];
  System.arraycopy(buf, offset, bufferedData, 0, len);
}

private void satelliteProcess() {
  try {
    byte[] buf;
    int len;
    int moreContent = this.moreContent;
    byte[] bufferedData = this.bufferedData;

    if (moreContent == 0) {
      if (bufferedData.length > 0)
        target.write(bufferedData);
      buf = new byte[2048];
      while ((len = dataFromClient.read(buf)) > 0) {
        target.write(buf, 0, len);
      }
    } else { // Forward the buffered data, then up to moreContent further bytes
      buf = bufferedData;
      target.write(bufferedData);
      while (moreContent > 0 && (len = dataFromClient.read(buf)) > 0) {
        target.write(buf, 0, len);
        moreContent -= len;
      }
    }
    target.flush();
  } catch (Throwable t) {
    t.printStackTrace();
  }
}

private void mainProcess() {
  OutputStream output = null;
  Socket sockToServer = null;
  InputStream dataFromClient = null;
  InputStream dataFromServer = null;
  try {
    output = caller.getOutputStream();
    boolean doneReply = false;
    int len,j,i;
    byte[] whole = new byte[1024*10];
    j=-1;           // Loop variable pointing to end of the request line
    dataFromClient = caller.getInputStream();
    len = dataFromClient.read(whole);
    do {
      if (++j == len && (i = dataFromClient.read(whole, len, whole.length - len)) > 0)
        len += i;   // the request line goes on in the next read
    } while (j < len && whole[j] != 0x0a);
    // Work out remote host
    String str = new String(whole, 0, j).trim();
    System.out.println("Proxy call = " + str);
    if ((i = str.lastIndexOf(" HTTP/1.")) < 0) {
      output.write(noCanDo);
    } else {
      byte oldThirdByte;
      if (str.startsWith("GET http://") || str.startsWith("POST http://")
        || str.startsWith("HEAD http://")) {
        int hostStart = 11;   // Length of "GET http://"
        if (whole[3] != ' ')
          ++hostStart;
        int iColon;
        int k = str.indexOf('/', hostStart);
        if (k > i) k = i;
        System.out.println("Proxy connect to: " + str.substring(hostStart,k));
        if ((iColon = str.lastIndexOf(':',k-1)) < hostStart) {
          sockToServer = new Socket(str.substring(hostStart,k), 80);
        } else {
          sockToServer = new Socket(str.substring(hostStart,iColon),
            Integer.parseInt(str.substring(iColon + 1, k))
          );
        }
        if (k == i) {
          // Cope with http://hostname without final /
          whole[--k] = '/';
        }
        whole[--k] = ' ';
        whole[--k] = oldThirdByte = whole[3];
        if (oldThirdByte == ' ')
          ++k;
        // Copy the method name in front of the path
        whole[--k] = whole[2];
        whole[--k] = whole[1];
        whole[--k] = whole[0];

        Thread tt = new Thread(new WebProxy(sockToServer, whole, k, len, dataFromClient));
        tt.start();
        dataFromServer = sockToServer.getInputStream();

        while ((len = dataFromServer.read(whole)) > 0) {
          output.write(whole, 0, len);
        }
        doneReply = true;

      } else if (str.startsWith("CONNECT ")) {
         int iColon;
         if ((iColon = str.lastIndexOf(':',i-1)) >= 0) {
           System.out.println("Proxy connect to: " + str.substring(8,iColon));
           sockToServer = new Socket(str.substring(8,iColon), Integer.parseInt(str.substring(iColon+1,i)));

           // Dump the bytes around the end of the request line
           StringBuilder hex = new StringBuilder("len = " + len + "  j = " + j);
           StringBuilder chars = new StringBuilder("                 ");
           for (int k = j - 1; k <= j + 19; k++) {
             hex.append(' ').append(Integer.toHexString(whole[k]));
             chars.append(' ').append((char)whole[k]);
           }
           System.out.println(hex);
           System.out.println(chars);

           Thread tt = new Thread(
             new WebProxy(sockToServer, whole, 0, len, dataFromClient)
           );
           tt.start();

           output.write(proxyOK);
           dataFromServer = sockToServer.getInputStream();
           while ((len = dataFromServer.read(whole)) > 0) {
             output.write(whole, 0, len);
           }
           doneReply = true;
         }
      }

      if (!doneReply) {
        output.write(noCanDo);
      }
    }
  } catch (IOException ex) {
    ex.printStackTrace();
    if (output != null) {
      try {
        output.write(notFound);
        output.write(ex.toString().getBytes());
      } catch (IOException exx) {}
    }
  } catch (Throwable t) {
    t.printStackTrace();
    if (output != null) {
      PrintStream out2 = new PrintStream(output);
      out2.println("<PRE>");
      t.printStackTrace(out2);
    }
  } finally {
    if (output != null) {
      try {
        output.close();
      } catch (IOException exx) {}
    }
    if (dataFromClient != null) {
      try {
        dataFromClient.close();
      } catch (IOException exx) {}
    }
    if (dataFromServer != null) {
      try {
        dataFromServer.close();
      } catch (IOException exx) {}
    }
    if (sockToServer != null) {
      try {
        sockToServer.close();
      } catch (IOException exx) {}
    }
  }
}

public void run() {
  if (target == null) {
    mainProcess();
  } else {
    satelliteProcess();
  }
}

public static void main(String[] args) {
  try {
    int port = 8080;
    if (args.length >= 1) {
      port = Integer.parseInt(args[0]);
    }
    ServerSocket listen = new ServerSocket(port);
    Socket sock;
    do {
      sock = listen.accept();
      WebProxy tp = new WebProxy(sock);
      Thread t = new Thread(tp);
      t.start();
    } while (true);
  } catch (Throwable t) {
    t.printStackTrace();
  }
  System.out.println("main method exits");
}
}
