/*
 * Serves a GET that shuts down the whole JVM when the request comes from a loopback address,
 * sending a closing page first. Other callers get a page saying the server was not closed.
 */
package uk.ac.ralvinex.httpd;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebStop extends HttpServlet {
  public void doGet(
    HttpServletRequest req, HttpServletResponse resp
  ) throws IOException {
    ServletOutputStream st = resp.getOutputStream();
    InetAddress addr = InetAddress.getByName(req.getRemoteAddr());
    if (addr.isLoopbackAddress()) {
      st.println(
        "<HTML><BODY>\n<H1>DHZipServ Closed Down</H1>\n"
        + "</BODY></HTML>"
      );
      // Closing the stream first lets the page reach the client before exit stops the process.
      st.close();
      System.exit(0);
    } else {
      st.println(
        "<HTML><BODY>\n<H1>DHZipServ <B>not</B> Closed Down</H1>\n"
        + "</BODY></HTML>"
      );
    }
  }
}
