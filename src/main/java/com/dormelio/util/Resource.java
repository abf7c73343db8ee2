package com.dormelio.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

/**
 * Resource provides a simple mechanism for obtaining resources by relative file paths.
 */
public class Resource
{
  private Object context;
  private String relPath;

  /**
   * Construct a resource.
   * 
   * @param relPath
   *            resource relative path
   */
  public Resource(String relPath)
  {
    this.context = null;
    this.relPath = relPath;
  }

  /**
   * Construct a resource.
   * 
   * @param context
   *            resource context object
   * @param relPath
   *            resource relative path
   */
  public Resource(Object context, String relPath)
  {
    this.context = context;
    this.relPath = relPath;
  }

  /**
   * Return the resource path.
   * 
   * @return resource relative path
   */
  public String getPath()
  {
    return relPath;
  }

  /**
   * Test if the resource can be opened.
   * 
   * @return true if resource may be loaded
   */
  public boolean exists()
  {
    URL url = find();
    InputStream stream = null;
    if (url == null)
    {
      return false;
    }
    try
    {
      // Opening the stream checks that the resource is readable, not merely that a URL was found.
      stream = url.openStream();
      stream.close();
      return true;
    }
    catch(IOException x)
    {
      return false;
    }
  }

  /**
   * Find the resource specified by a relative path. If a context object was given, the path is resolved relative to the context
   * object's class; otherwise it is looked up through this class's loader, or the system class loader.
   * 
   * @return URL to resource contents
   */
  public URL find()
  {
    if (context != null)
    {
      // Class.getResource resolves a name without a leading '/' against the context class's
      // package.
      return (context instanceof Class ? (Class<?>) context : context.getClass()).getResource(relPath);
    }
    // Not relative to any context.
    ClassLoader cl = getClass().getClassLoader();
    // A null loader means this class was loaded by the bootstrap loader.
    if (cl != null)
    {
      return cl.getResource(relPath);
    }

    // The Resource class was loaded by the bootstrap loader.
    return ClassLoader.getSystemResource(relPath);
  }

  /**
   * Load the contents of a resource into a byte array.
   * 
   * @return byte array with resource data
   * @throws IOException 
   */
  public byte[] load() throws IOException
  {
    byte resource[] = null;
    URL resourceURL = find();
    if (resourceURL == null)
    {
      // Returns null, not an empty array, when the resource is not found.
      return null;
    }
    InputStream resourceStm = null;
    ByteArrayOutputStream dataStm = new ByteArrayOutputStream(32 * 1024);
    try
    {
      resourceStm = resourceURL.openStream();
      copy(resourceStm, dataStm);
      resource = dataStm.toByteArray();
    }
    finally
    {
      if (resourceStm != null)
      {
        try
        {
          resourceStm.close();
        }
        catch(Throwable ign)
        {
        }
      }
      if (dataStm != null)
      {
        try
        {
          dataStm.close();
        }
        catch(Throwable ign)
        {
        }
      }
    }
    if (UtilDebug.RESOURCE.show())
    {
      // Reached only when the copy succeeded, so resource is non-null here.
      Debug.message(this, "load", "Read " + resource.length + " bytes from "
          + relPath);
    }
    return resource;
  }

  /**
   * Return the contents of the resource treated as a text file.
   * 
   * @return text file contents
   * @throws IOException 
   */
  public String readString() throws IOException
  {
    String result = null;
    URL resourceURL = find();
    if (resourceURL != null)
    {
      InputStreamReader reader;
      // length() loads the whole resource just to size this buffer, so the resource is read twice.
      StringBuffer resbuf = new StringBuffer(length());
      // Decodes with the platform default charset.
      reader = new InputStreamReader(resourceURL.openStream());
      try
      {
        for(int ch = -1; (ch = reader.read()) >= 0;)
        {
          resbuf.append((char)ch);
        }
      }
      finally
      {
        reader.close();
      }
      result = resbuf.toString();
      if (UtilDebug.RESOURCE.show())
      {
        Debug.message(this, "readString", "Read " + result.length()
            + " characters from " + relPath);
      }
    }
    return result;
  }

  /**
   * Return the length of the resource.
   * 
   * @return the length of the resource in bytes
   */
  public int length()
  {
    byte resource[] = null;
    try
    {
      resource = load();
    }
    catch(Throwable x)
    {
      // Returns 0 when the resource is missing or fails to load. Callers cannot tell either case
      // from an empty resource.
      return 0;
    }
    if (resource == null)
    {
      return 0;
    }
    else
    {
      return resource.length;
    }
  }

  /**
   * Load the contents of a resource into a file on the local machine.
   * 
   * @param filePath
   *            file name to save to
   * @throws IOException 
   */
  public void save(String filePath) throws IOException
  {
    URL resourceURL = find();
    if (resourceURL == null)
    {
      // Creates no file when the resource is not found. An existing file at filePath is
      // overwritten.
      return;
    }
    File targetFile = new File(filePath);
    FileOutputStream targetStm = null;
    InputStream resourceStm = null;
    try
    {
      resourceStm = resourceURL.openStream();
      targetStm = new FileOutputStream(targetFile);
      int nBytes = copy(resourceStm, targetStm);
      if (UtilDebug.RESOURCE.show())
      {
        Debug.message(this, "save", "Saved " + nBytes + " bytes from "
            + relPath + " to file " + filePath);
      }
    }
    finally
    {
      if (resourceStm != null)
      {
        try
        {
          resourceStm.close();
        }
        catch(Throwable ign)
        {
        }
      }
      if (targetStm != null)
      {
        try
        {
          targetStm.close();
        }
        catch(Throwable ign)
        {
        }
      }
    }
  }

  // Copies the stream, retrying zero-length reads before giving up as stalled.
  private int copy(InputStream input, OutputStream output) throws IOException
  {
    int nRead;
    int result = 0;
    int retryCount = 0;
    byte buffer[] = new byte[4096];

    for(nRead = 0; nRead >= 0;)
    {
      try
      {
        nRead = input.read(buffer);
      }
      catch(EOFException eofx)
      {
        // An EOFException is treated as a normal end of stream.
        nRead = -1;
      }
      if (nRead > 0)
      {
        retryCount = 0;
        output.write(buffer, 0, nRead);
        result += nRead;
      }
      else if (nRead == 0)
      {
        // Zero-byte reads are retried. The first four retry at once, the next nine sleep
        // 25*retryCount ms (100 to 300 ms, 1.8 s in total), and the fourteenth consecutive one
        // throws. Any data resets the count.
        if (retryCount > 12)
        {
          throw new IOException("Transfer stalled.");
        }
        else if (retryCount > 3)
        {
          try
          {
            Thread.sleep(25 * retryCount);
          }
          catch(InterruptedException x)
          {
          }
        }
        ++retryCount;
      }
    }
    output.flush();
    return result;
  }
}
