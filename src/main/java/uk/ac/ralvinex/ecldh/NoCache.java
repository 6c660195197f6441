/*
 * Serves files from a root directory while telling browsers not to cache them. The root is
 * resolved on the first GET from a context-specific init parameter, then ROOT, then the current
 * directory. Each request path is checked to stay inside that root. Files changed in the last 40
 * seconds also get a refresh header.
 */
package uk.ac.ralvinex.ecldh;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NoCache extends HttpServlet {

	/**
	 * Held per instance, unlike in EventList, and set by the first doGet.
	 */
	String fileBase = null;
	ServletConfig config;
	
	public void init(ServletConfig sc) throws ServletException {
		super.init(sc);
		config = sc;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		ServletOutputStream out;

		String name;

		name = req.getPathInfo();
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
		File file = new File(fileBase+name);
		if (!isWithin(new File(fileBase), file))
			throw new IOException("Access denied");

		if (file.isFile()) {
			long age = System.currentTimeMillis() - file.lastModified();
			int bytes;
			res.setHeader("Pragma", "no-cache");
			// Recently changed files make the browser refresh periodically
			if (age < 40000) {
				// Example: an age of 12500 ms gives a refresh of 12 seconds; 1500 ms gives 1,
				// which is raised to 3.
				age = age / 1000;
				if (age < 3) age = 3;
				res.setHeader("refresh", Long.toString(age));
			}
			res.setContentType(config.getServletContext().getMimeType(name));
			out = res.getOutputStream();
			InputStream fl = new FileInputStream(fileBase+name);
			byte buf[] = new byte[8192];
			try {
				while ((bytes = fl.read(buf)) > 0)
					out.write(buf, 0, bytes);
			} finally {
				fl.close();
			}
		} else {
			res.setContentType("text/plain");	// the path is shown as text, never as markup
			out = res.getOutputStream();
			out.println("The requested file was not found "+name);
		}
		out.close();
	}

	/**
	 * Canonical paths resolve .. and links before the prefix test. The added separator keeps a
	 * sibling such as data2 from passing as inside data.
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(basePath))
			return true;
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}
}
