/*
 * An HTTP servlet that maps a key in the request path to a directory, stores uploads there on
 * POST, and serves, lists or re-keys that directory on GET. Both doPost and doGet first call
 * getBaseDir, which uses the in-memory one-time or bulk-loading key when one matches and otherwise
 * reads the key file; a host that keeps presenting unknown keys is locked out. doPost parses the
 * multipart body by hand or fetches a URL into a temp file. It then either unpacks a zip into a
 * mirror directory or renames the file into place, keeping any replaced file in "old" until
 * Confirm or Revert. setOwner collects the touched paths and setOwners hands them to an external
 * program, while doGet streams files, sets keys, runs ls or uses DirLister for HTML listings. The
 * key fields and the denial state are instance fields shared by every request the servlet instance
 * handles, and verbose is static and toggled by requests.
 */
package uk.ac.ralvinex.ecldh;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *<P>
 * This servlet uploads files into directories, and lists and downloads them again. The directory used is 
 *found from a key given in the request.
 *<P>
 * The uploadMap file is a properties file whose entries map keys to directories, for example: -
 *<BR>key1=/usr/WWW/example/test/.
 *<BR>K1key=/usr/WWW/example/test/uploads
 *<BR>Skey=s/usr/WWW/example/test/secure
 *<BR>
 *<BR>A directory ending in "/." is a mirror directory: an uploaded .zip file is unpacked into it (existing files
 *<BR>            that are not older than the zip entry are kept), and other files are written to the path given
 *<BR>            by the Path field or by the part of the file name that follows the mirror directory's name.
 *<BR>Other directories take single files without subdirectories. A file that is replaced is moved into the
 *<BR>            "old" subdirectory, until the upload is confirmed (old files deleted) or reverted.
 *<BR>A directory beginning with "s" is only accepted when the request arrives on port 442 or 443.
 *<P>
 * The uploadMap file is read again whenever a key has to be looked up in it, so it may be changed without 
 *restarting the servlet.
 *<P>
 * The variable uploadMap is set by the init parameter Upload.map, else it keeps its default. The init parameter 
 *Upload.own names a program that sets the owner of uploaded files, and ROOT gives the web root used to build links.
 */
public class Upload
extends HttpServlet
{
    /**
     * Default path of the key file, used when no Upload.map init parameter is given; being static,
     * a value set by init applies to every instance.
     */
    private static String        uploadMap    = "F:/dhwww/update.txt";
    /**
     * Static switch flipped by a Verbose form field or parameter, so one request changes the
     * detail of all later replies, including whether a denial names the key and address.
     */
    private static boolean       verbose      = false;
    /**
     * Reply sent after a K or Q request when verbose is off.
     */
    private static final byte[]  keySetMessage = "One-time-key set\nPress BACK and then Upload".getBytes();
    /**
     * Set by a K request in doGet and cleared by getBaseDir on its first match, so it opens the
     * directory for one request only.
     */
    private        String        oneTimeKey   = null;
    /**
     * Held as "<key>/<remote address>", so it only matches requests from the host that set it; it
     * keeps working until a Q request with no path clears it.
     */
    private        String        quantityKey  = null;
    private        String        keyOwner;
    /**
     * Resolved directory, with any "s" prefix already removed, that getBaseDir returns for the
     * one-time key.
     */
    private        String        keyValue;      // directory of the one-time key
    private        String        quantityValue; // directory of the bulk-loading key
    /**
     * External owner-setting program; while it is null, setOwners does nothing.
     */
    private        String        setOwnerProg = null;
    /**
     * Web root without a trailing slash; a directory under it becomes a link by cutting this
     * prefix off, e.g. "/usr/WWW/example/test" gives "/example/test".
     */
    private static String        fileBase     = "/usr/WWW";
    /**
     * SimpleDateFormat keeps internal state, so each thread gets its own instance; the pattern
     * gives year/month/day:hour:minute.
     */
    private static ThreadLocal<DateFormat> df = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy/MM/dd:HH:mm"));
    
            
            
            
    /**
     * Each of the three init parameters overrides its default only when present. ROOT loses one
     * trailing slash so that later tests such as fileBase + '/' line up, e.g. "/usr/WWW/" becomes
     * "/usr/WWW".
     */
    public void init(ServletConfig conf)
    throws ServletException
    {   
        super.init(conf);
        System.out.println("Start Upload init");
        String mapFileEntry = conf.getInitParameter("Upload.map");
        if(mapFileEntry != null) uploadMap = mapFileEntry;
        String ownerProgram = conf.getInitParameter("Upload.own");
        if(ownerProgram != null) setOwnerProg = ownerProgram;
        String rootEntry = conf.getInitParameter("ROOT");
        if(rootEntry != null) 
        {   if(rootEntry.endsWith("/")) fileBase = rootEntry.substring(0, rootEntry.length() - 1);
            else                        fileBase = rootEntry;
        }
    }
    
    
    
    
    /**
     * Returns true at the first byte of the buffer, from bufferStart on, that differs from the
     * boundary line with its trailing CR/LF removed. Comparing without the line end lets the final
     * delimiter, which carries "--" in place of CRLF, match as well. The caller keeps at least
     * boundary.length bytes after bufferStart, so the indexes stay inside the buffer.
     */
    private static boolean notBoundary(byte[] buffer, int bufferStart, byte[] boundary)
    {   int count = boundary.length;
        while(boundary[count - 1] == '\n' || boundary[count - 1] == '\r') count--;   // the last delimiter ends in "--"
        // Compares from the last significant boundary byte back to the first.
        for(; --count >= 0; )
        {   if(buffer[count + bufferStart] != boundary[count]) return true;
        }
        return false;
    }
    
    



   /**
    * This routine invokes the external program named by setOwnerProg so as to modify the owner of the uploaded 
    *files and of the directories above them up to the home directory. The program is given the home directory 
    *followed by the collected files; its error output is copied to the message channel.
    */
    private void setOwners
    (   File files[],
        File homeDir,
        OutputStream messageChannel
    )   throws IOException
    {   if(setOwnerProg != null)
        {   int fileCount = 0;
            // Finds the first null at index 1 or above; slot 0 is the home directory that setOwner
            // writes, and setOwner always leaves the last slot null so the scan stops.
            do
            {   fileCount++;
            }   while(files[fileCount] != null);
            // Slot 0 holds the program and slot 1 the home directory, and files[1..fileCount-1]
            // fill slots 2 up to fileCount. For example files = [home, a, b, null] gives fileCount
            // 3 and the command prog, home, a, b.
            String command[] = new String[fileCount + 1];
            command[0] = setOwnerProg;
            // The home directory goes out as its canonical path, while the file paths below also
            // have backslashes turned into slashes.
            command[1] = homeDir.getCanonicalPath();
            while(--fileCount > 0) command[fileCount + 1] = files[fileCount].getCanonicalPath().replace('\\', '/');
            // The array form of exec passes each path as one argument, with no shell splitting.
            Process proc = Runtime.getRuntime().exec(command);
            // Only the error stream is read, in 100-byte chunks until it ends, and copied into the
            // HTML reply, so the response waits until the program closes its error output.
            BufferedInputStream pError = new BufferedInputStream(proc.getErrorStream());
            byte[] buffer = new byte[100];
            int bytes;
            while((bytes = pError.read(buffer, 0, 100)) > 0) messageChannel.write(buffer, 0, bytes);
            // All three process streams are closed once the error output has ended.
            pError.close(); proc.getInputStream().close(); proc.getOutputStream().close();
        }
    }
    
    
    
    
    /**
     * Adds the uploaded path and then each parent in turn to files, stopping at the first path
     * already present or when only the last slot is free. Because homeDir is put in slot 0, the
     * walk stops on reaching it. For example, with home /d and upload /d/x/f.txt, it adds
     * /d/x/f.txt and /d/x, then finds /d and stops.
     */
    private void setOwner
    (   File      upload,
        File      homeDir,
        File      files[]
    )  throws IOException
    {   int       nFiles = 0;
        // Rewritten on every call, so slot 0 always holds the home directory that setOwners
        // expects.
        files[0]         = homeDir;
        // Counts from index 1 to the first null, which is the next free slot; callers pass arrays
        // of at least four entries.
        do
        {   nFiles++;
        }   while(files[nFiles] != null);
        for(;;)
        {   int count = nFiles;
            for(; --count >= 0; ) 
            {   if(upload.equals(files[count]))
                {   break;
                }
            }
            // Found, so this path and all its parents are already recorded.
            if(count >= 0) break;
            // The last slot is kept null as the end marker for setOwners; any further parents are
            // dropped.
            if(nFiles >= files.length - 1) break;
            files[nFiles++] = upload;
            // Files that doPost passes in are built under baseDirFile, so this walk of parents
            // arrives at homeDir.
            upload          = upload.getParentFile();
        }
    }           
    
    
    
    /**
     * Address of the last host refused.
     */
    private String  deniedTo     = null;
    /**
     * Serves as a failure counter from 0 to denialLimit, then as a lock-out deadline in epoch
     * milliseconds. A deadline is far larger than 3, so the two uses cannot be confused.
     */
    private long    denyRepeat;
    /**
     * Number of further unknown keys allowed after the first before a lock-out starts.
     */
    private static final long denialLimit  = 3;
    
    /**
     * This retrieves the key, checks it and obtains the directory from the one-time key, the bulk-loading key or 
     *the key file. If no directory is found, access is denied. If the last denied host keeps presenting unknown 
     *keys more than denialLimit times, it is locked out for 1000000 ms after its last attempt; a later valid key 
     *deletes it from the denial list.
     */
    private String getBaseDir
    (   String             key,
        HttpServletRequest request
    )   throws IOException
    {   String  requestor    = request.getRemoteAddr();
        // A lookup that finds no directory leaves dir null, and that leads to the denial handling
        // below.
        String  dir;
        // equals returns false when oneTimeKey is null, and the key is cleared before use, so
        // repeating it falls through to the key file.
        if(key.equals(oneTimeKey))
        {   oneTimeKey = null;
            dir        = keyValue;
        }
        else if(quantityKey != null   &&   quantityKey.equals(key + '/' + requestor))
        {   dir = quantityValue;
        }
        else
        {   Properties props = new Properties();
            InputStream stream;
            props.load(stream = new FileInputStream(uploadMap));
            stream.close();
            dir = props.getProperty(key);
        }
        // Trace for one host: its first failure sets deniedTo and count 0, and the next three
        // failures raise the count to 3. The fifth sets a deadline 1000000 ms ahead, and each
        // later failure moves the deadline forward again. A failure from another host takes over
        // deniedTo and resets the count, which ends the first host's lock-out.
        if(dir == null)
        {   if(requestor.equals(deniedTo))
            {   if(denyRepeat < denialLimit)
                {   denyRepeat++;
                }
                else 
                {   denyRepeat = System.currentTimeMillis() + 1000000;
                }
            } 
            else
            {   deniedTo = requestor;
                denyRepeat = 0;
            }
        }
        else
        {   if(dir.charAt(0) == 's')
            {   if((request.getServerPort() & 0x3FE) != 442)
                {   dir = null;
                }
                else dir = dir.substring(1);
            }
            // For a known key from the denied host, the entry is cleared while still in the
            // counting stage. During a lock-out whose deadline lies ahead the key is refused, and
            // once the deadline has passed the entry is cleared.
            if(requestor.equals(deniedTo))
            {   if(denyRepeat < denialLimit)
                {   deniedTo = null;
                }
                else if(System.currentTimeMillis() < denyRepeat)
                {   dir = null;
                }
                else deniedTo = null;
            }
        }
        // Writes the denial state to standard output on every lookup.
        System.out.println(deniedTo + " : " + denyRepeat);
        // The exception leaves doGet or doPost before any reply body is written; in verbose mode
        // it names the key and the address.
        if(dir == null)
        {   if(verbose) throw new IOException("access denied to " + key + requestor);
            else        throw new IOException("access denied");
        }
        return dir;
    }
    
    
    
    /**
     * This handles an upload, sent as multipart form data or fetched from an http or https URL, and the Confirm 
     *and Revert functions which delete or reinstate the files in the "old" directory.
     */
    
    public void doPost
    (   HttpServletRequest  request,
        HttpServletResponse response
    )   throws IOException
    {   String func      = request.getPathInfo();
        // The key is the last segment of the path info, e.g. "/x/key1" gives "key1".
        String key       = func.substring(func.lastIndexOf('/') + 1);
        // The key is resolved before any output, so a refusal ends the request with an exception
        // and not an HTML page.
        String baseDir   = getBaseDir(key, request);
        response.setContentType("text/html");
        OutputStream messageChannel = response.getOutputStream();
	// Every message below is written inside this PRE block and closed at the end.
	messageChannel.write("<HTML><BODY><PRE>\n".getBytes());	        
        if(verbose) messageChannel.write(("Func = " + func + '\n').getBytes());
        boolean mirror;
        // A mirror directory ends in "/."; the suffix is removed, e.g. "/usr/WWW/example/test/."
        // gives "/usr/WWW/example/test".
        if(mirror = baseDir.endsWith("/."))
        {   baseDir = baseDir.substring(0, baseDir.length() - 2);
        }
        File baseDirFile = new File(baseDir);
        // Holds files replaced by non-mirror uploads until Confirm deletes them or Revert puts
        // them back.
        File oldDir      = new File(baseDirFile, "old");
        // pending only ever holds string literals from this method, so the == tests below compare
        // interned objects. The start value "File" means a multipart post without a Confirm or
        // Revert field is treated as an upload.
        String        pending          = "File";
        if(verbose) messageChannel.write("Starting\n\n".getBytes());
        ServletInputStream fromBrowser = null;
        byte[]             buffer      = new byte[1024];
        int         bufferPointer, bytes;
        String      fileName = null;
        String      fileType = null;
        String      url      = null;
        String      path     = null;
        byte[]      boundary = null;
        String      line;
        // In the multipart case, headers are read line by line until a blank line, which marks the
        // start of the content that follows.
        if(request.getContentType().startsWith("multipart/"))
        {   fromBrowser       = request.getInputStream();
            // readLine keeps the line end, so the boundary is stored with its CRLF, e.g.
            // "--abc\r\n" gives 7 bytes.
            bufferPointer     = fromBrowser.readLine(buffer, 0, buffer.length);
            boundary          = new byte[bufferPointer];
            System.arraycopy(buffer, 0, boundary, 0, bufferPointer);
            if(verbose) messageChannel.write(("Boundary length = " + bufferPointer + " bytes\n").getBytes());
            int lineLength;
            // Stops at a line of 2 bytes or fewer, which is the CRLF line between a part's headers
            // and its content, or at the end of the stream.
            while((lineLength = fromBrowser.readLine(buffer, 0, buffer.length)) > 2)
            {   line = new String(buffer, 0, lineLength);
                // "Content-Type:" is 13 characters long, so the value starts at index 13.
                if(line.startsWith("Content-Type:"))
                {   fileType = line.substring(13).trim();
                }
                else if(line.startsWith("Content-Disposition:"))
                {   int tempP = line.indexOf("filename=\"");
                    if(tempP >= 0)
                    {   fileName = line.substring
                        (   tempP + 10,
                            line.indexOf('"', tempP + 10)
                        ).trim(); 
                    }
                    else if(line.indexOf("name=\"Confirm\"") >= 0)
                    {   pending = "Confirm";
                    }
                    else if(line.indexOf("name=\"Revert\"") >= 0)
                    {   pending = "Revert";
                    }
                    else if(line.indexOf("name=\"Verbose\"") >= 0)
                    {   verbose  = !verbose;
                    }
                    else if(line.indexOf("name=\"Path\"") >= 0)
                    {                             fromBrowser.readLine(buffer, 0, buffer.length);
                        // The Path part is read whole here: the blank line was skipped above, this
                        // line is the value, and the next line must be the boundary. Consuming it
                        // lets the header loop go on to the next part's headers.
                        lineLength = fromBrowser.readLine(buffer, 0, buffer.length);
                        path       = new String(buffer, 0, lineLength).trim();
                        // The boundary line is checked by its length only.
                        if(fromBrowser.readLine(buffer, 0, buffer.length) != boundary.length)
                        {   messageChannel.write(("Unrecognised header (path): " + line).getBytes());
                        }
                    }
                    else messageChannel.write(("Unrecognised header: " + line).getBytes());
                }
            }
        }
        else
        {   pending = "Null";
            // A post that is not multipart is read as form parameters; the first one present wins,
            // and a Verbose toggle leaves pending at "Null".
            if     (request.getParameter("Confirm") != null) pending = "Confirm";
            else if(request.getParameter("Revert")  != null) pending = "Revert";
            else if(request.getParameter("Verbose") != null) verbose  = !verbose;
            else if((url = request.getParameter("URL")) != null)
            {   fileName = request.getParameter("filename");
                // The URL case also needs a filename parameter, which later names the stored file.
                pending   = "URL";
            }
        }
        // The == tests work because pending was only assigned literals.
        if(pending == "Confirm")
        {   if(oldDir.exists())
            {   messageChannel.write("Deleting old files\n".getBytes());
                // Names starting with '.' are skipped. Deleting the directory fails quietly if
                // anything remains, since File.delete only removes an empty directory.
                String[] files = oldDir.list();
                int fileNum = files.length;
                while(--fileNum >= 0)
                {   if(files[fileNum].charAt(0) != '.')
                    {   File deleteFile = new File(oldDir, files[fileNum]);
                        String result = 
                        (   deleteFile.delete()
                        ?   "Deleted "
                        :   "Could not delete "
                        );
                        messageChannel.write((result + deleteFile + "\n").getBytes());
                    }
                }
                messageChannel.write(("Deleting directory " + oldDir + '\n').getBytes());
                oldDir.delete();
            }
            else messageChannel.write("There are no old files\n".getBytes());
        }
        else if(pending == "Revert")
        {   if(oldDir.exists())
            {   messageChannel.write("Reinstating old files\n".getBytes());
                String[] files = oldDir.list();
                int fileNum = files.length;
                while(--fileNum >= 0)
                {   if(files[fileNum].charAt(0) != '.')
                    {   File oldFile = new File(baseDirFile, files[fileNum]);
                        File fromDir = new File(oldDir,      files[fileNum]);
                        String result =
                        (   oldFile.delete()
                        ?   "Deleted\n"
                            :   "Could not delete\n"
                        );
                        result = 
                        (   fromDir.renameTo(oldFile)
                        ?   " OK\n"
                        :   " fails - " + result
                        );
                        messageChannel.write(("Reinstated " + oldFile + result).getBytes());
                    }
                }
                messageChannel.write("Deleting old directory\n".getBytes());
                oldDir.delete();
            }
            else messageChannel.write("There are no old files - we cannot revert\n".getBytes());
        }
        else if(pending == "Null")
        {   messageChannel.write("Function not recognised\n".getBytes());
        }
        else
        {   if(fileName.indexOf("..") >= 0 || (path != null && path.indexOf("..") >= 0)) throw new IOException("access denied");
            // Only http and https URLs are fetched; the null context means the URL must be
            // absolute.
            if(pending == "URL" && !new URL(null, url).getProtocol().matches("https?")) throw new IOException("access denied");
            if(!baseDirFile.exists()) baseDirFile.mkdirs();
            OutputStream stream;
            // The temp file is created inside baseDirFile, so the final renameTo only moves it
            // within that directory tree.
            File         tempFile = File.createTempFile("temp", ".tmp", baseDirFile);   // one per upload
            stream                = new FileOutputStream(tempFile);
            if(pending == "URL")
            {   URL source                = new URL(null, url);
                URLConnection  connection = source.openConnection();
                // The remote content type is only shown in the reply.
                fileType                  = connection.getContentType();
                messageChannel.write
                (   (   "Opened: " + url + "\n"
                      + "\nFilename = " + fileName + "\nFile-type = " + fileType + "\n\n"
                    ).getBytes()
                );
                // Flushing sends the header lines to the client before a possibly long download.
                messageChannel.flush();
                InputStream fromUrl = connection.getInputStream();
		while((bytes = fromUrl.read(buffer)) > 0) stream.write(buffer, 0, bytes);
                fromUrl.close();
            }
            else
            {   messageChannel.write(("Filename = " + fileName + "\nFile-type = " + fileType + "\n\n").getBytes());
                messageChannel.flush();
                // The file content is read through a buffer that always keeps back boundary.length
                // bytes, so a delimiter split across two reads is still found at the next scan.
                bufferPointer = fromBrowser.read(buffer, 0, buffer.length);
                // Reads on until the buffer holds at least boundary.length bytes; an early end of
                // the stream throws.
                while(   bufferPointer > 0
                      && bufferPointer < boundary.length
                     )
                {   bytes = fromBrowser.read
                    (   buffer,
                        bufferPointer,
                        buffer.length     - bufferPointer
                    );
                    if(bytes > 0) bufferPointer = bufferPointer + bytes;
                    else throw new IOException("Premature end of input stream");
                }
                boolean more = true;
                // Repeats until the delimiter is found, which sets bufferPointer to 0. Trace with
                // boundary "--abc\r\n" (7 bytes) and buffer "DATA\r\n--abc--\r\n": '\n' at 5 is
                // followed by "--abc", so count is 5, the '\r' at 4 is dropped as well, and "DATA"
                // is written.
                while(bufferPointer > boundary.length)
                {   int count = -1;
                    // look for a newline followed by the boundary line
                    while(more && ++count < bufferPointer - boundary.length)
                    {   if   (buffer[count] != '\n')
                        {   continue;
                        }
                        // A newline that is not followed by the boundary is part of the file
                        // content.
                        if(notBoundary(buffer, count + 1, boundary))
                        {   continue;
                        }
                        more = false;
                    }
                    // With no delimiter in the scanned range, all but the last boundary.length
                    // bytes are written. Those last bytes move to the front, because a newline
                    // there may start a delimiter whose rest has not arrived yet.
                    if(more)
                    {   stream.write(buffer, 0, bufferPointer - boundary.length);
                        System.arraycopy
                        (   buffer,
                            bufferPointer - boundary.length,
                            buffer,
                            0,
                            boundary.length
                        );
                        bufferPointer = boundary.length;
                        bytes = fromBrowser.read
                        (   buffer,
                            bufferPointer,
                            buffer.length - bufferPointer
                        );
                        if(bytes > 0) bufferPointer += bytes;
                        else          throw new IOException("Premature end of input stream");
                    }
                    else
                    {   if   (buffer[count - 1] != '\r') {} 
			else if(boundary[boundary.length - 2] != '\r') {}
			else count--;
                        // The CR before the delimiter's newline is dropped only if the boundary
                        // line itself ended in CRLF, so content in LF-only bodies keeps its last
                        // byte.
                        stream.write(buffer, 0, count);
                        // Zero ends the loop; any bytes after the delimiter are not used.
                        bufferPointer = 0;
                    }
                }
                // The request input is closed once the file part has been read.
                fromBrowser.close();
                if(verbose) messageChannel.write(("\nEnd of file: " + fileName + "\n").getBytes());
            }
            
            // The temp file is complete from here on, whether it came from the browser or a URL.
            stream.close();
            
            File[] files;
            // Backslashes become slashes and spaces underscores, e.g. "C:\docs\my file.txt" gives
            // "C:/docs/my_file.txt"; the same form is used for links and paths below.
            fileName = fileName.replace('\\', '/').replace(' ', '_');
            if(verbose) messageChannel.write(("\nFilename: " + fileName + "\nbaseDir: " + baseDir).getBytes());
            // A zip sent to a mirror directory is unpacked, not stored.
            if(mirror && fileName.endsWith(".zip"))
            {   ZipFile zip = new ZipFile(tempFile);
                Enumeration entries = zip.entries();
                // One array serves all entries, so each parent directory is recorded once; the
                // spare slots cover those directories.
                files            = new File[zip.size() + 10];
                while(entries.hasMoreElements())
                {   ZipEntry  entry = (ZipEntry) entries.nextElement();  
                    long      time  = entry.getTime();
                    // Entry names get the same slash and underscore changes as the upload name.
                    String entryName = entry.getName().replace('\\', '/').replace(' ', '_');
                    File file      = new File(baseDirFile, entryName);
                    // Entries containing ".." are reported and skipped.
                    if(entryName.indexOf("..") >= 0) 
                    {   messageChannel.write(("Invalid filename " + entryName + '\n').getBytes());
                    }
                    else if(entryName.endsWith("/"))
                    {   messageChannel.write(("Creating directory " + entryName + '\n').getBytes());
                        // Directory entries only create the directory and record it for ownership.
                        file.mkdirs();
                        setOwner(file, baseDirFile, files);
                    }
                    else if(file.lastModified() >= time)
                    {   messageChannel.write(("Not over-writing " + file.getCanonicalPath() + '\n').getBytes());
                        messageChannel.write(("   Existing version: " + file.length() + " bytes " + df.get().format(new Date(file.lastModified())) + '\n').getBytes()); 
                        messageChannel.write(("   Uploaded version: " + entry.getSize() + " bytes " + df.get().format(new Date(time)) + '\n').getBytes());
                    }
                    else
                    {   InputStream fromZip = zip.getInputStream(entry); 
                        messageChannel.write(("Writing " + entryName + '=' + file.getCanonicalPath() + '\n').getBytes());
                        int lastSlash = entryName.lastIndexOf('/');
                        // Parents are created here for entries whose directories have no entries
                        // of their own.
                        if(lastSlash >= 0) file.getParentFile().mkdirs();
                        stream = new FileOutputStream(file);
                        while((bytes = fromZip.read(buffer)) > 0) stream.write(buffer, 0, bytes);
                        fromZip.close();
                        stream.close();
                        // Copying the entry time onto the file means uploading the same zip again
                        // skips this file by the test above.
                        file.setLastModified(time);
                        setOwner(file, baseDirFile, files);
                    }
                }
                zip.close();
                // After unpacking, the temp file is deleted; the other branch renames it instead.
                tempFile.delete();
            }
            else
            {   File newFile;
                // A single file for a mirror directory may go into a subdirectory, so its relative
                // path is worked out first.
                if(mirror)
                {   files = new File[10];
                    // With Path, only the last part of the upload name is kept. For example, path
                    // "/docs" and name "C:/x/a.txt" give "docs//a.txt", which java.io.File reduces
                    // to docs/a.txt.
                    if(path != null)
                    {   if(path.charAt(0) == '/') path = path.substring(1);
                        int lastSlash;
                        if((lastSlash = fileName.lastIndexOf('/')) >= 0)
                        {   fileName = path + '/' + fileName.substring(lastSlash);
                        }
                        else
                        {   fileName = path + '/' + fileName;
                        }
                    }
                    else
                    {   int lastSlash = baseDir.lastIndexOf('/');
                        String subDir = baseDir.substring(lastSlash)
 			              + '/';
			int dirP = fileName.indexOf(subDir);
			if(dirP < 0) 
			{   throw new IOException("Mirror directory " + subDir + " not in path");
			}
			fileName = fileName.substring(dirP + subDir.length());
                    }
                    int lastSlash = fileName.lastIndexOf('/');
                    // Creates any subdirectories the relative path needs.
                    if(lastSlash >= 0) new File(baseDirFile, fileName.substring(0, lastSlash)).mkdirs();
		    newFile  = new File(baseDirFile, fileName); 
		    // In a mirror directory the existing file is deleted and not kept in "old".
		    if(newFile.exists())
		    {   newFile.delete();
			messageChannel.write((newFile.toString() + " existed - deleted\n").getBytes());
		    }
		}
                else 
                {   files         = new File[4];
                    fileName      = fileName.substring(fileName.lastIndexOf('/') + 1);
                    newFile       = new File(baseDirFile, fileName);
                    // If an earlier unconfirmed upload already saved a copy, that copy is kept and
                    // the current file deleted. Revert then goes back to the state before the
                    // first unconfirmed upload.
                    File nominee  = new File(oldDir, fileName);
		    if(nominee.exists())
		    {   newFile.delete();
			messageChannel.write
                        (   (  nominee.toString() + " exists - " 
                             + newFile + " deleted\n"
                            ).getBytes()
                        );
		    }
                    else if(newFile.exists())
		    {   if(oldDir.mkdir()) setOwner(oldDir, baseDirFile, files);
			newFile.renameTo(nominee);
			messageChannel.write
                        (   (  newFile.toString() + " renamed to " 
                             + nominee.toString() + "\n"
                            ).getBytes()
                        );
		    }
                }
                // The temp file becomes the stored file; if the rename fails, the temp file stays
                // in the directory and is reported.
                if(tempFile.renameTo(newFile))
                {   setOwner(newFile, baseDirFile, files);
                    // Under the web root, the link is baseDir without fileBase plus the file name,
                    // e.g. "/example/test/a.txt".
                    if(baseDir.startsWith(fileBase))
                    {   messageChannel.write
                        (   (   "\nNew contents written to <A HREF="
                              + baseDir.substring(fileBase.length()) + '/' 
                              + fileName + '>' + newFile.toString() 
                              + "</A>\n"
                            ).getBytes()
                        );
                    }
                    else 
                    {   messageChannel.write(("\nNew contents written to " + newFile.toString() + "\n").getBytes());
                    }
		}
                else messageChannel.write(("Could not rename " + tempFile.toString() + "\n to " + newFile.toString() + "\n").getBytes());
            }
            // Runs once per upload with all the paths collected above.
            setOwners(files, baseDirFile, messageChannel);
        }
	// The remaining writes close the PRE block and the page for every branch, upload or not.
	messageChannel.write('\n');
        if(verbose) messageChannel.write("\n\nFinished !!\n".getBytes());
	messageChannel.write("</PRE></BODY></HTML>\n".getBytes());
	messageChannel.close();
    }
    
    
    
    /**
     * Writes one line per entry to the reply, with size or DIR, time and link. It can descend into
     * subdirectories, copy the lines into index.html, and track the newest entry across all
     * directories it lists.
     */
    private static class DirLister
    {   private File          dir;
        private File          newIndex = null;
        private boolean       recursive;
        private String        fileLinkPrefix;
        private String        dirLinkPrefix;
        private int           trim;
        private OutputStream  outstr;
        public  String        newest   = null;
        private long          ageOfNewest = 0;
        
        /**
         * Per-thread formatter, with a time zone, for listing times.
         */
        private static ThreadLocal<DateFormat> df = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MMM/yyyy HH:mm zzz"));
        
        
        public DirLister
        (   File                   dir,
            char                   key,
            OutputStream           outstr,
            int                    trim,
            String                 filePrefix,
            String                 dirPrefix
        )   throws IOException
        {   this.dir         = dir;
            // The extra 1 also removes the separator, e.g. a base of length 7 ("/srv/up") turns
            // "/srv/up/a/b.txt" into "a/b.txt".
            this.trim        = trim + 1;
            // 'R' lists recursively and 'I' rewrites the index, so the two never apply to the same
            // listing.
            this.recursive   = key == 'R';
            this.outstr      = outstr;
            // Each link is written as "<A HREF=" + prefix + relative name + ">" with no quotes.
            this.fileLinkPrefix = "<A HREF=" + filePrefix;
            this.dirLinkPrefix  = "<A HREF=" + dirPrefix;
            File indexFile;
            // an existing index.html is only rewritten if it begins with <PRE>
            if(key == 'I')
            {   indexFile  = new File(dir, "index.html");        
                // Only the first five bytes are read; a shorter file leaves zeros in the buffer,
                // so it fails the check.
                if(indexFile.exists())
                {   InputStream stream = new FileInputStream(indexFile);
                    byte[]      buffer = new byte[5];
                    stream.read(buffer);
                    stream.close();
                    if(   buffer[0] == '<'
                       && buffer[1] == 'P'
                       && buffer[2] == 'R'
                       && buffer[3] == 'E'
                       && buffer[4] == '>'
                      )
                    {   newIndex = indexFile;
                    }
                }
            }                     
        }
        
        /**
         * The newest-entry summary is only printed for a listing that does not recurse.
         */
        public void dirList() throws IOException
        {   dirList(dir);
            if(newest != null && !recursive)
            {   outstr.write(("\nMost recently modified file:\n" + newest + '\n').getBytes());
            }
        }
        
        
        
        /**
         * Lists one directory, sorted by name, and calls itself for subdirectories when recursive.
         */
        private void dirList(File dir) throws IOException
        {   String[]   fileNames = dir.list();
            String     modified;
            int        count       = fileNames.length;
            StringBuffer lineZ      = new StringBuffer();
            OutputStream indexstr   = null;
            long       lastModified;
            String dirName = dir.getAbsolutePath();
            // An empty directory gets one line and no index rewrite.
            if(count == 0) 
            {   outstr.write(("Empty directory " + dirName + '\n').getBytes());
            }
            else
            {   outstr.write(("Listing directory " + dirName + '\n').getBytes());
                if(newIndex != null) 
                {   indexstr = new FileOutputStream(newIndex);
                    indexstr.write(("<PRE>Listing directory " + dirName + " as at " + df.get().format(new Date()) + '\n').getBytes());
                    // The index link is the absolute directory path with the fileBase prefix
                    // removed.
                    outstr.write(("   also rewriting <A HREF=" + dirName.substring(fileBase.length()).replace('\\', '/') + "/>index.html</A>\n").getBytes());
                }
                // After this sort, fileNames[count1] is the smallest of slots 0..count1, so the
                // array is in descending order. The loop below, walking from the end, then prints
                // in ascending order, e.g. [b,c,a] becomes [c,b,a] and prints a, b, c.
                for(int count1 = count; --count1 >= 1; )
                {   for(int count2 = count1; --count2 >= 0; )
                    {   if(fileNames[count2].compareTo(fileNames[count1]) < 0)
                        {   String temp = fileNames[count1];
                            fileNames[count1] = fileNames[count2];
                            fileNames[count2] = temp;
                        }
                    }
                }
                while(--count >= 0)
                {   File file = new File(dir, fileNames[count]);
                    // modified holds the literal "DIR" or the size, and the == tests below rely on
                    // it being that same literal.
                    if(file.isDirectory()) modified = "DIR";
                    else                   modified = Long.toString(file.length());
                    // When recursive, a subdirectory gets its own "Listing directory" block in
                    // place of a line.
                    if(modified == "DIR" && recursive) 
                    {   dirList(file);
                    }
                    else
                    {   lineZ.setLength(0);
                        // Sizes are right-aligned in 10 columns, e.g. "1234" gets 6 leading
                        // spaces.
                        lineZ.append("          ".substring(modified.length()));
                        lineZ.append(modified);
                        lineZ.append(' ');
                        lineZ.append(df.get().format(new Date(lastModified = file.lastModified())));
                        lineZ.append(' ');
                        lineZ.append(modified == "DIR" ? dirLinkPrefix : fileLinkPrefix);
                        // The path relative to the listed base, with slashes, serves as both link
                        // target and link text.
                        String fileName = file.getAbsolutePath().substring(trim).replace('\\', '/');
                        lineZ.append(fileName);
                        lineZ.append('>');
                        lineZ.append(fileName);
                        lineZ.append("</A>\n");
                        // modified is reused to hold the finished line, which goes to the reply
                        // and to any index file.
                        outstr.write((modified = lineZ.toString()).getBytes());
                        if(indexstr != null) indexstr.write(modified.getBytes());
                        // ageOfNewest holds the time of the newest line so far, across every
                        // directory this lister visits.
                        if(ageOfNewest < lastModified)
                        {   ageOfNewest = lastModified;
                            newest  = modified;
                        }
                    }
                }
                if(indexstr != null) indexstr.close();
            }
        }
    }
    
    
    
    /**   
     * If verbose is set, the path information is logged after "Func = ".
     * The path information has the form /<c>/<key>/<path>, where <c> selects the function: -
     * <UL>
     * <LI>F returns the content of a file; for a directory it acts as D.
     * <LI>D lists a directory.
     * <LI>R lists a directory and its subdirectories.
     * <LI>I lists a directory and rewrites its index.html if that begins with &lt;PRE&gt;.
     * <LI>K sets a one-time key for the key's directory.
     * <LI>Q sets a bulk-loading key, or clears it if no path is given.
     * <LI>L lists with "ls"; a path beginning with "-" gives the options.
     *</UL>
     */
    
    public void doGet
    (   HttpServletRequest  request,
        HttpServletResponse response
    )   throws IOException
    {   String    func     = request.getPathInfo();
        char      cmode;
        int       funcP, keyP;
        // The leading slash is optional.
        if(func.charAt(0) == '/') { funcP = 1; } else { funcP = 0; }
        // The key starts two characters after funcP, and the slash search from index 3 finds its
        // end. For example "/F/key1/a.txt" gives key "key1", and keyP, after the ++, is 8, the
        // start of the path "a.txt".
        keyP             = func.indexOf('/', 3);
        String    key    = func.substring(funcP + 2, keyP++);
        String    baseDir = getBaseDir(key, request);
        if(verbose) log("Func = " + func + '\n');
        File      baseDirFile = new File(baseDir);
	// Everything after the key is the path relative to the base directory; ".." anywhere in it is
	// refused.
	String pathName = func.substring(keyP); 
	if(pathName.indexOf("..") >= 0) throw new IOException("access denied");
	File      pathFile    = new File(baseDirFile, pathName);
	cmode   = func.charAt(funcP);
	// F on a directory is handled as D.
	if(cmode == 'F' && pathFile.isDirectory()) cmode = 'D';
        // Every GET reply is marked as not cacheable.
        response.setHeader("Cache-Control", "no-cache");
        if(cmode != 'D' && cmode != 'R' && cmode != 'I')                
        {   if(cmode == 'F')
            {   response.setContentType("application/octet-stream");
                // The file length is cast to int for the header.
                response.setContentLength((int) pathFile.length());
                response.setDateHeader("Last-Modified", pathFile.lastModified());
                InputStream fromDirStream = new FileInputStream(pathFile);
                byte[]      buffer       = new byte[1500];
                int bytes;
                ServletOutputStream toWWW = response.getOutputStream();
                try
                {   while((bytes = fromDirStream.read(buffer)) > 0)
                    {   toWWW.write(buffer, 0, bytes);
                    }
                }
                finally
                {   fromDirStream.close();
                }
            }
            else if(cmode == 'K')
            {   oneTimeKey                 = func.substring(keyP);
                keyValue                  = baseDir;
                ServletOutputStream stream = response.getOutputStream();
                if(verbose) stream.write(("One-time-key set to " + oneTimeKey + "\n").getBytes());
                else        stream.write(keySetMessage);
            } 
            else if(cmode == 'Q')
            {   if(func.length() == keyP)
                {   quantityKey   = null;
                    quantityValue = null;
                }
                else
                {   quantityKey   = func.substring(keyP) + '/' + request.getRemoteAddr();
                    quantityValue = baseDir;
                }
                ServletOutputStream stream = response.getOutputStream();
                if(verbose) stream.write(("Bulk-loading-key set to " + quantityKey + "\n").getBytes());
                else        stream.write(keySetMessage);
            }
            else if(cmode == 'L')
            {   response.setContentType("text/plain");
                ServletOutputStream stream = response.getOutputStream();
		String[] params;
		if(pathName.startsWith("-"))
		{   keyP   = pathName.indexOf('/');
		    params = new String[3];
		    if(keyP < 0)
		    {   params[1] = pathName;
		        params[2] = baseDir;
		    }
		    else
		    {   params[1] = pathName.substring(0, keyP);
		        params[2] = baseDir + '/' + pathName.substring(keyP + 1);
		    }
		}
		else
		{   params    = new String[2];
		    params[1] = baseDir + '/' + pathName;
		}
		params[0] = "ls";
		// The arguments are echoed before the ls output.
		for(int count = 0; count < params.length; count++)
		{   stream.println("*** param" + count + " = " + params[count]);
		}
		// Runs without a shell, and only the standard output is copied to the reply.
		Process process = Runtime.getRuntime().exec(params);
		int bytes;
                byte[] buffer = new byte[1500];
                InputStream inStream = process.getInputStream();
                while((bytes = inStream.read(buffer)) > 0)
                {   stream.write(buffer, 0, bytes);
                }
                inStream.close();
            }                 
            else 
            {   response.getOutputStream().write(("Error: " + func).getBytes());
            }
        }
        else 
        {   ServletOutputStream toWWW = response.getOutputStream();
	    toWWW.write("<PRE>\n".getBytes());
            // Directory links go back to this servlet with F. For "/D/key1/sub" the prefix starts
            // as "F/key1/" and gains one "../" per slash after index 0, giving "../../F/key1/".
            // That climbs from the listed URL back to the servlet path.
            String linkPrefix     = 'F' + func.substring(funcP + 1, keyP);
            // Passed as trim so the lister shows paths relative to the base directory.
            int identPrefixLength = baseDirFile.getAbsolutePath().length();
            if(pathFile.isDirectory())
            {   int count = func.length();
                while(--count > 0)
                {   if(func.charAt(count) == '/') linkPrefix = "../" + linkPrefix;
                }
                DirLister lister = new DirLister
                (   pathFile, 
                    cmode, 
                    toWWW,
                    identPrefixLength,
                    (   baseDir.startsWith(fileBase + '/')
                    ?   baseDir.substring(fileBase.length()) + '/'
                    :   linkPrefix
                    ),
                    linkPrefix
                );
                lister.dirList();
            }
	    else 
	    {   String fileName = pathFile.getAbsolutePath().substring(identPrefixLength);
		if(pathFile.exists()) toWWW.write(("Not a directory: " + fileName + '\n').getBytes());
		else                  toWWW.write(("Not found: "       + fileName + '\n').getBytes());
	    }
        }
    }
}
