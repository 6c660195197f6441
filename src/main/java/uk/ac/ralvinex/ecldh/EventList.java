/*
 * Serves files from a root directory and turns HTML pages into event listings. doGet maps the path
 * info to a file. Non-HTML files are copied raw with their MIME type. HTML goes through deliver,
 * which echoes the page, collects templates from event script blocks and replaces each INSERT line
 * with entries from the named list, filtered by date markers. The root is found on the first GET,
 * using the config that init keeps.
 */
package uk.ac.ralvinex.ecldh;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventList extends HttpServlet {
	/**
	 * Static, so the first doGet fixes it for every instance.
	 */
	private static String fileBase = null;
	private static ServletConfig config = null;
	// One formatter per thread, as SimpleDateFormat is not thread-safe
	private static ThreadLocal<DateFormat> df = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy/MM/dd:HH:mm"));
	
	public void init(ServletConfig sc) throws ServletException {
		super.init(sc);
		config = sc;
		System.out.println("Start Event List init");
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res)
									 throws IOException {
		ServletOutputStream out;
		
		// Example: context /events looks up events.root, then ROOT, and otherwise uses the current
		// directory.
		if (fileBase == null) {
			String context = req.getContextPath();
			if (context.startsWith("/")) context = context.substring(1);
			String root = config.getInitParameter(context+".root");
			if (root==null) root = config.getInitParameter("ROOT");
			if (root != null)
				fileBase = root;
			else
				fileBase = ".";
		}
		String name = req.getPathInfo();
		if (name.indexOf("..") >= 0)
			throw new IOException("Access denied");

		// Extract the file name
		int p1 = name.indexOf('/', 1);
		// The file is whatever follows the second slash, e.g. /F/list.html gives list.html, and
		// the character before that slash picks the mode. With no second slash p1 is -1 and the
		// whole path is used.
		File file = new File(fileBase, name.substring(p1+1));
		
		if (!name.endsWith(".html") && !name.endsWith(".htm")) {
			res.setContentType(config.getServletContext().getMimeType(name));
			out = res.getOutputStream();
			InputStream fl = new FileInputStream(file);
			byte buf[] = new byte[1024];
			int n;
			
			try {
				while ((n = fl.read(buf)) > 0)
					out.write(buf, 0, n);
			} finally {
				fl.close();
			}
			out.close();
		} else if (p1 > 0 && name.charAt(p1-1) == 'F') {	// p1 < 0: no mode before the file
			// Mode F hides every section whose marker sorts before now. Markers are compared as
			// strings, so they need the same yyyy/MM/dd:HH:mm form.
			deliver(res.getOutputStream(), file, df.get().format(new Date()), false);
		} else if (p1 > 0 && name.charAt(p1-1) == 'N') {
			// Mode N also stops at the marker after the first section shown, leaving only the next
			// event.
			deliver(res.getOutputStream(), file, df.get().format(new Date()), true);
		} else {
			// Other modes show every section and put a next anchor before the first marker that is
			// not before today.
			deliver(res.getOutputStream(), file, "", false);
		}
	}

	private static void deliver(ServletOutputStream out, File file,
															String fromdate, boolean last) throws IOException {
		Hashtable script = new Hashtable();
		int p1,p2;
		String line = null;
		String today = null;
		String pname = null;
		String[] parms = new String[10];
		BufferedReader main = new BufferedReader(new FileReader(file));
		boolean future = fromdate.length() < 1;
		boolean addanchor = future;
		if (addanchor)
			today = df.get().format(new Date());
		
		while ((line=main.readLine()) != null) {
			if (line.length()!=0 && line.charAt(0)=='<') {
				if (line.startsWith("<INSERT")||line.startsWith("<insert")||line.startsWith("<!-- INSERT")) {
					// Example: <INSERT src="ev.txt"> finds src at 8, sees the quote at 12 and
					// takes characters from 13 up to the closing quote, giving ev.txt. Unquoted,
					// the value ends at a space or >.
					p1 = line.indexOf("src=");
					if (p1 < 0)
						p1 = line.indexOf("SRC=");
					if (p1 < 0)
						continue;
					if (line.charAt(p1+4) == '"') {
						p1++;
						p2 = line.indexOf('"', p1+5);
					} else
						p2 = line.indexOf(' ', p1+6);
					if (p2 < 0)
						p2 = line.indexOf('>', p1+6);
					pname = line.substring(p1+4, p2).trim();
					
					File file2;
					// A leading slash resolves the list against fileBase; otherwise it resolves
					// against the page's directory.
					if (pname.length() > 0 && pname.charAt(0) == '/')
						file2 = new File(fileBase, pname);
					else
						file2 = new File(file.getParent(), pname);
					BufferedReader parm = new BufferedReader(new FileReader(file2));
					// Lines before a list's first marker are always skipped.
					future = true;
					boolean comm = true;
					
					while ((line = parm.readLine()) != null) {
						if (line.startsWith("marker:")) {
							boolean prevfuture=future;
							pname = line.substring(7).trim();
							future = fromdate.compareTo(pname)>0;
							if ((!last || prevfuture) && addanchor && today.compareTo(pname)<=0) {
								addanchor=false;
								out.println("<A NAME=next>&nbsp;</A>");
							}
							if (last && !prevfuture)
								break;
							continue;
						}
						if (line.startsWith("//"))
							continue;
						if (future)
							continue;
						if (comm) {
							p1 = line.indexOf(':');
							if (p1 < 0) {
								out.println(line);
								continue;
							}
							pname = (String)script.get(line.substring(0, p1).trim());
							if (pname == null) {
								out.println(line);
								continue;
							}
							for (int i=0; i<10; i++) {
								parms[i] = "";
							}
							p2 = p1;
							int i=0;
							for (;
										(p2=line.indexOf('|', p2+1)) >= 0; ) {
								// Fields between bars fill parms in order, e.g. talk: Title | Room
								// gives {0} Title and {1} Room for the template stored under talk.
								// Unused slots stay empty.
								parms[i] = line.substring(p1+1, p2).trim();
								if (parms[i].startsWith("http://"))
									if (pname.indexOf("http://{"+i)>=0) // hack remove http://
										parms[i] = parms[i].substring(7);
								i++;
								p1 = p2;
							}
							parms[i++] = line.substring(p1+1).trim();
							line = MessageFormat.format(pname, (Object[])parms);
							out.println(line);
						}
					}
					parm.close();
				} else if (line.startsWith("<SCRIPT LANGUAGE=EVENT")) {
					// Each key: text line defines a template. The block itself is not echoed and
					// must come before the INSERT that uses it.
					while (!(line = main.readLine()).startsWith("</SCRIPT")) {
						if ((p1=line.indexOf(':'))>=0) {
							script.put(line.substring(0, p1).trim(), line.substring(p1+1));
						}
					}
				} else if (line.startsWith("<script language=event")) {
					while (!(line = main.readLine()).startsWith("</script")) {
						if ((p1=line.indexOf(':'))>=0) {
							script.put(line.substring(0, p1).trim(), line.substring(p1+1));
						}
					}
				} else {
					out.println(line);
				}
			} else {
				out.println(line);
			}
		}
		main.close();
		out.close();
	}

	// This only for testing on command line
	private static class TestOutput extends ServletOutputStream {
		OutputStream out;

		public TestOutput(OutputStream out) {
			this.out = out;
		}
		public void write(int b) throws IOException {
			out.write(b);
		}
	}

	/**
	 * Arguments are the page file, the output file and fromdate. fileBase stays null here, so a
	 * src with a leading slash is read as that path alone.
	 */
	public static void main(String args[]) {
		try {
			FileOutputStream out = new FileOutputStream(args[1]);
			File f1 = new File(args[0]);

			deliver(new TestOutput(out), f1, args[2], false);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
