/*
 * Serves files under the ROOT init parameter and fills in text substitutions for pages whose
 * extension starts with h. Such a page takes its key/value pairs from a sibling .sub properties
 * file and from SUB script blocks. Keys are replaced only on lines marked with a leading !, and
 * reading stops after a line that is exactly </HTML>. Other files are copied raw with their MIME
 * type.
 */
package uk.ac.ralvinex.ecldh;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Maths extends HttpServlet {

	/**
	 * When true, logs the file name and appends a finish line to each response.
	 */
	private static boolean verbose = false;
	
	ServletConfig conf;
	private ServletContext ctx;
	public void init(ServletConfig sc) throws ServletException {
		super.init(sc);
		ctx = sc.getServletContext();
		this.conf = sc;
	}
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		int itry, offset;
		ServletOutputStream out;

		String path = req.getPathInfo();
		offset = 0;
		String root = conf.getInitParameter("ROOT");
		String name1 = root+path.substring(offset);
		if (verbose) log("File = "+name1);
		if (name1.indexOf("..") >= 0)
			throw new IOException("Access denied");
		// The extension must be non-empty: b.html passes, while b. or a name with no dot is
		// refused.
		itry = name1.lastIndexOf('.');
		if (itry<0 || itry+1==name1.length())
			throw new IOException("Invalid request for "+path);

		InputStream fl;
		char c = name1.charAt(itry+1);
		if (c=='h') {
			BufferedReader model = new BufferedReader(new FileReader(name1));
			File subdefs = new File(name1.substring(0, itry) + ".sub");
			Properties props = new Properties();
			out = res.getOutputStream();
			if (subdefs.exists()) {
				fl = new FileInputStream(subdefs);
				props.load(fl);
				fl.close();
			}
			String line = "";
			String s = null;
			Object ar[] = props.keySet().toArray(new String[0]);
			// Sort keys so the longest come last and are matched first
			for (int i=ar.length; --i>=1; ) {
				for (int j=i; --j>=0; ) {
					if (((String)ar[i]).length() < ((String)ar[j]).length()) {
						s = (String)(ar[i]);
						ar[i] = ar[j];
						ar[j] = s;
					}
				}
			}
			StringBuffer buf = new StringBuffer();
			while (!line.equals("</HTML>") && (line=model.readLine()) != null) {
				if (line.length()==0) out.println();
				else if (line.charAt(0) == '!') {
					int i;
					int j = 1;
					buf.setLength(0);
					for (i=0; ++i<line.length(); ) {
						int k=ar.length;
						String s1 = line.substring(i);
						// Scanning k from the end tries the longest key first, so with keys a and
						// ab the text abc takes the value of ab.
						while (--k>=0 && !s1.startsWith((s=(String) ar[k])))
							;
						// Example: with pi=3.14, the line !x=pi copies x= starting from j=1,
						// appends 3.14 and moves j past pi. The inserted text is never rescanned.
						if (k>=0) {
							buf.append(line.substring(j, i));
							buf.append(props.getProperty(s));
							j = i + s.length();
							i = j-1;
						}
					}
					buf.append(line.substring(j));
					out.println(buf.toString());
				} else if (line.charAt(0) == '<' &&
						line.startsWith("<SCRIPT LANGUAGE=SUB")) {
					int x;
					while (!(line = model.readLine()).startsWith("</SCRIPT")) {
						// The search starts at index 1, so a key has at least one character. One
						// space on each side of = is dropped, e.g. pi = 3.14 defines pi.
						if ((x=line.indexOf('=', 1))>0) {
							if (line.charAt(x-1) == ' ') {
								s = line.substring(0, x-1);
							} else {
								s = line.substring(0, x);
							}
							if (line.charAt(x+1) == ' ') {
								props.setProperty(s, line.substring(x + 2));
							} else {
								props.setProperty(s, line.substring(x + 1));
							}
						}
					}
					// Sorted again because the new keys may be longer than the ones already
					// placed.
					ar = props.keySet().toArray(ar);
					for (int i=ar.length; --i>=1; ) {
						for (int j=i; --j>=0; ) {
							if (((String)ar[i]).length() < ((String)ar[j]).length()) {
								s = (String)(ar[i]);
								ar[i] = ar[j];
								ar[j] = s;
							}
						}
					}
				} else out.println(line);
			}
			model.close();
		} else {
			fl = new FileInputStream(name1);
			res.setContentType(ctx.getMimeType(path));
			out = res.getOutputStream();
			byte buf[] = new byte[8192];
			while ((itry = fl.read(buf)) > 0)
				out.write(buf, 0, itry);
			fl.close();
		}
		if (verbose) out.write("\n\nFinished !!\n".getBytes());
		out.close();
	}
}
