package com.dormelio.gui.dnd;

import com.dormelio.platform.Platform;
import com.dormelio.util.image.ImageMimeUtilities;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.LogSupport;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Special data flavor subclass to deal with the uri-list MIME type,
 * as used by some platforms to pass file objects around using URIs
 * instead of actual files.
 * @see ImageMimeUtilities for a list of recognized image MIME flavors
 */
public class UriListDataFlavor extends DataFlavor
{
   /** A temp directory for transient files */
   private static final File DOWNLOAD_DIR = new File(Platform.getTempDir(),
         "ExampleDragDir");

   /**
    * Constructor for a text/uri-list flavor represented as a String
    * @throws ClassNotFoundException if the flavor is invalid
    */
   public UriListDataFlavor() throws ClassNotFoundException
   {
      // The class parameter makes getTransferData return a String, which getTransferFiles casts.
      super("text/uri-list;class=java.lang.String");
   }

   /**
    * Gets the file collection from the Transferable by getting the internal
    * data (a String)
    * @param transferable the Transferable data to get files from
    * @return the collection of assessable files
    * @throws IOException if the above I/O call fails
    * @throws UnsupportedFlavorException if the uri-list flavor is not
    * available on the current Transferable
    */
   public List<File> getTransferFiles(Transferable transferable)
      throws UnsupportedFlavorException, IOException
   {
      boolean dereferenceURIs = false;
      try
      {
         // If this flavor is also offered, non-file URIs get downloaded. Any failure while
         // building or testing it leaves downloading off.
         DataFlavor mozImage = new DataFlavor("application/x-moz-nativeimage");
         dereferenceURIs = transferable.isDataFlavorSupported(mozImage);
      }
      catch (Throwable ignored) {dereferenceURIs = false;}

      String list = (String) transferable.getTransferData(this);
      return getTransferFiles(list, dereferenceURIs);
   }

   /**
    * Convert a URI list into the equivilent list of File instances.
    * The list holds one URI per line; lines beginning with "#" are
    * comments and blank lines are ignored.
    * <p>
    * URIs naming existing files are used directly.  Other URIs are, if
    * requested, downloaded into temp files when their content type is a
    * recognized image type.
    *
    * @param list the raw URI list
    * @param dereferenceURIs true to dereference non-file URIs
    * @return the list of corresponding File instances
    */
   public static List<File> getTransferFiles(String list, boolean dereferenceURIs)
   {
      ArrayList<File> files = new ArrayList<File>();
      if (list == null)
         return files; // Empty list

      // Splitting on CR, LF and NUL means CRLF endings and NUL terminators never produce empty
      // tokens, so blank lines vanish.
      StringTokenizer st = new StringTokenizer(list, "\r\n\0");
      while (st.hasMoreTokens())
      {
         String token = st.nextToken();
         if (!token.startsWith("#"))
         {
            try
            {
               // Malformed or non-file URIs throw here and fall through to the download step. So
               // does a file URI naming a directory or a missing file.
               File f = new File(new URI(token));
               if (f.isFile())
               {
                  files.add(f);
                  continue;
               }
            }
            catch (URISyntaxException ignored) {}
            catch (IllegalArgumentException ignored) {}

            if (dereferenceURIs)
            {
               // A URL that cannot be opened or read is skipped silently, and the rest of the list
               // is still processed. Only recognized image content types are downloaded.
               try
               {
                  URL url = new URL(token);
                  URLConnection con = url.openConnection();
                  con.setReadTimeout(5000);
                  String type = con.getContentType();
                  if (ImageMimeUtilities.isValidImageMimeType(type))
                  {
                     File f = createTempFile(url);
                     // A null file means no extension was found, and the URL is skipped.
                     if (f != null)
                     {
                        copy(con, f);
                        // An empty download is left out of the result.
                        if (f.isFile() && (f.length() > 0))
                           files.add(f);
                     }
                  }
                  else
                  {
                     LogSupport.message(UriListDataFlavor.class, "getTransferFiles",
                           "Ignoring " + type + " URL: " + url);
                  }
               }
               catch (IOException iox) {}
            }
         }
      }
      return files;
   }

   /**
    * Creates a temp file with the extension of the URL's content type,
    * or else of the URL's path.
    *
    * @param url the URL object
    * @return the new file, or null if no extension could be found
    */
   private static File createTempFile(URL url) throws IOException
   {
      String ext = null;
      try
      {
         // This opens a second connection just for the content type. The MIME type picks the
         // suffix before the URL path does.
         ext = Platform.getSuffix(url.openConnection().getContentType());
      }
      catch (Throwable t) {ext = null;}

      if (ext == null) ext = FileSysUtils.getExtensionString(url.getPath());
      if (ext == null) return null;

      // If the directory cannot be made, createTempFile throws IOException, which getTransferFiles
      // catches.
      if (!DOWNLOAD_DIR.isDirectory()) DOWNLOAD_DIR.mkdirs();
      // Names look like eDrag_<random>.<ext>. deleteOnExit removes them only when the JVM exits
      // normally.
      File f = File.createTempFile("eDrag_", "." + ext, DOWNLOAD_DIR);
      try {f.deleteOnExit();}
      catch (Throwable ignored) {}
      return f;
   }

   /**
    * Copies data from an open URLConnection to the specified file
    *
    * @param con the URLConnection to the downloadable resource
    * @param f the file to write to (must exist)
    * @throws IOException on I/O error
    */
   private static void copy(URLConnection con, File f) throws IOException
   {
      InputStream is = null;
      FileOutputStream fos = null;
      try
      {
         is = con.getInputStream();
         fos = new FileOutputStream(f);
         byte[] buf = new byte[4096];
         // ioTime marks the last read that returned bytes.
         long ioTime = System.currentTimeMillis();
         while (true)
         {
            // A run of zero-byte reads lasting over 5000 ms counts as a stall and ends the copy,
            // leaving a partial file.
            int n = is.read(buf);
            if (n < 0)
               break;
            else if (n > 0)
            {
               fos.write(buf, 0, n);
               ioTime = System.currentTimeMillis();
            }
            else if (System.currentTimeMillis() - ioTime > 5000L)
            {
               LogSupport.message(UriListDataFlavor.class, "copy", "I/O stalled: "
                     + con.getURL());
               break;
            }
         }
      }
      catch (EOFException eofx) {} // This is okay
      finally
      {
         // Each stream is closed on its own, so a failure closing one still closes the other.
         if (fos != null)
         {
            try {fos.close();}
            catch (Throwable ignored) {}
         }
         if (is != null)
         {
            try {is.close();}
            catch (Throwable ignored) {}
         }
      }
   }

   /**
    * Utility method to return a fresh transferable representation of a list of files
    * @param list the list of files to convert to the uri-list format
    * @return a String representation of the data
    */
   public Object setTransferFiles(List<File> list)
   {
      // Each file becomes a file: URI ending in CRLF, the form getTransferFiles parses. Two files
      // give two lines; an empty list gives an empty string.
      StringBuffer b = new StringBuffer();

      for(Iterator<File> itr = list.iterator(); itr.hasNext(); )
      {
         File f = itr.next();

         b.append(f.toURI());
         b.append("\r\n");
      }
      return b.toString();
   }

}
