package uk.ac.ralvinex.httpd;

import java.net.Socket;

import javax.servlet.ServletConfig;

/**
 * Base class for custom tasks that handle connections on an "x" port.
 */
public abstract class SpecialServerTask implements Runnable
{
	/**
	 * Called by the server with the accepted connection before the task
	 * is started as a Thread.
	 * @param soc Socket	connection to the client
	 * @param port int	the port the connection came in on
	 * @param config ServletConfig	the server configuration
	 */
	public abstract void init(Socket soc,int port,ServletConfig config);

   /**
   * Does whatever the specialised service requires.
	 * Only invoked after init() has been called.
   */
	 public abstract void run();
}
