package com.dormelio.util;

import com.dormelio.compatibility.TempFile;
import com.dormelio.util.io.RandomDataInput;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A read-only random access buffer backed by an <code>URL</code>. This class
 * mimics <code>RandomAccessFile</code>, but operates on the data obtained
 * from the given URL. The entire URL is read asynchronously into a temporary
 * file, and when all the data has been fetched the source stream is closed.
 */
public class RandomAccessURL
    implements RandomDataInput, Runnable
{
  private File file = null;
  private RandomAccessFile in = null;
  private Thread fillThread = null;
  private InputStream fillStream = null;
  /**
   * Volatile because length() reads it without the lock while the fill thread may update it.
   */
  private volatile long length = 0;
  private long position = 0;
  private Object lock = new Object();
  /**
   * Volatile: once the fill thread clears it, reads skip the lock and use the file pointer
   * directly.
   */
  private volatile boolean buffering = true;
  private char[] lineBuffer = null;
  private volatile BufferFillListener listener = null;
  /**
   * Told of errors found while the buffer fills, e.g. by a listener parsing the data.
   */
  private final List<URLFillErrorListener> fillErrorListeners =
      new CopyOnWriteArrayList<URLFillErrorListener>();
  private final String source;

  /**
   * The size of the buffer char array used in readLine.
   */
  private static final int LINE_BUFFER_SPACE = 128;

  /**
   * Create a buffer with no fill listener.
   *
   * @param url   the URL for buffer backing
   */
  public RandomAccessURL(URL url)
      throws IOException
  {
    this(url, null);
  }

  /**
   * Create an instance that accepts partial reads during the URL read
   * process. The amount of data expected to be received is given in each
   * <code>BufferFillEvent</code> sent to the listener.
   *
   * @param url   the URL to retrieve into a buffer
   * @param listener  the listener for buffer fill events
   *
   * @throws IOException  if the open fails
   */
  public RandomAccessURL(URL url, BufferFillListener listener)
      throws IOException
  {
    source = url.toString();

    URLConnection connection = url.openConnection();

    this.listener = listener;
    // getContentLength() gives -1 when the server sends no length.
    this.length = connection.getContentLength();

    // With the length unknown, waits are bounded only by the fill ending; the real length is
    // stored when it does. The gap below Long.MAX_VALUE lets any position under it take an
    // int-sized addition without overflow.
    if (length < 0)
      length = Long.MAX_VALUE - Integer.MAX_VALUE;

    fillStream = connection.getInputStream();

    file = TempFile.get("url", ".tmp");
    in = new RandomAccessFile(file, "rw");

    Debug.lockEnter(this, "RandomAccessURL", "lock", lock);

    // The fill thread starts under the lock; its first append waits until the constructor leaves
    // this block.
    synchronized (lock)
    {
      fillThread = new WorkerThread(this, "URL Filler Thread");

      fillThread.start();
    }

    Debug.lockLeave(this, "RandomAccessURL", "lock", lock);
  }

  /**
   * Close the buffer, stopping any load in progress, and delete the
   * backing file.
   *
   * @throws IOException  if the close fails
   */
  public void close()
      throws IOException
  {
    // While filling, interrupt the fill thread and close its stream so a blocked read returns. The
    // fill thread keeps its own references, so its wrap-up still runs.
    if (buffering)
    {
      Debug.lockEnter(this, "close", "lock", lock);

      synchronized (lock)
      {
        if (fillThread != null)
          fillThread.interrupt();

        if (fillStream != null)
          fillStream.close();

        fillThread = null;
        fillStream = null;

        in.close();
        in = null;
      }

      Debug.lockLeave(this, "close", "lock", lock);

      file.delete();
      file = null;
    }
    else
    {
      in.close();
      file.delete();
      in = null;
      file = null;
    }
  }

  /**
   * Get the buffer's temp file. Byte contents of the file may not be
   * complete while the buffer is still being filled.
   */
  public File getBackingFile()
  {
    return file;
  }

  /**
   * Return the current file pointer.
   */
  public long getFilePointer()
      throws IOException
  {
    // While filling, the fill thread moves the file pointer to append, so the logical position is
    // kept in the field instead.
    return buffering ? position : in.getFilePointer();
  }

  /**
   * Get the length of this file.
   *
   * @throws IOException  not thrown
   */
  public long length()
      throws IOException
  {
    return length;
  }

  /**
   * Get the number of bytes the buffer is expected to hold: the length the
   * server gave (a large placeholder when it gave none) while filling, the
   * length read once filling has ended.
   *
   * @return  the expected length
   */
  public long getExpectedLength()
  {
    return length;
  }

  /**
   * Positions the file at a given location in the file.
   *
   * @param pos   a position, in bytes, from the beginning of the file
   *
   * @throws IOException  if the operation fails
   */
  public void seek(long pos)
      throws IOException
  {
    if (buffering)
    {
      Debug.lockEnter(this, "seek", "lock", lock);
      synchronized (lock)
      {
        position = pos;
        // Waits until the byte at pos has arrived or filling ends; waitFor also reseeks to pos.
        waitFor(position + 1, position);
      }
      Debug.lockLeave(this, "seek", "lock", lock);
    }
    else
      in.seek(pos);
  }

  /**
   * Read a UTF-encoded string from the buffer.
   *
   * @return  the resulting string
   *
   * @throws IOException  if the read fails
   */
  public String readUTF()
      throws IOException
  {
    return DataInputStream.readUTF(this);
  }

  /**
   * Read a line from the buffer, blocking if necessary.
   *
   * @return  the line read as a string, or <code>null</code> if at EOF
   *
   * @throws IOException  if the read fails
   */
  public String readLine()
      throws IOException
  {
    String line;

    if (buffering)
    {
      Debug.lockEnter(this, "readLine", "lock", lock);
      synchronized (lock)
      {
        char[] buf = lineBuffer;

        if (buf == null)
          buf = lineBuffer = new char[LINE_BUFFER_SPACE];

        int room = buf.length;
        int offset = 0;

        // First waits for a full buffer's worth: 128 + 1 bytes past the position with the default
        // space.
        waitFor(position + room + 1, position);

        int readChar;

        for (;;)
        {
          switch ((readChar = in.read()))
          {
          case -1:
          case '\n':
            break;

          case '\r':
            int c2 = in.read();

            if (c2 != '\n' && c2 != -1)
              in.seek(in.getFilePointer() - 1);

            break;

          default:
            // Grows the buffer by LINE_BUFFER_SPACE chars. For example, after 128 chars: offset
            // 128, new length 256, room 127, since the current char is stored just below.
            if (--room < 0)
            {
              // Records where reading has reached, because waitFor seeks back to the position it
              // is given.
              position = in.getFilePointer();
              waitFor(position + LINE_BUFFER_SPACE + 1, position);

              buf = new char[offset + LINE_BUFFER_SPACE];
              room = buf.length - offset - 1;
              System.arraycopy(lineBuffer, 0, buf, 0, offset);
              lineBuffer = buf;
            }
            buf[offset++] = (char) readChar;
            continue;
          }
          break;
        }

        position = in.getFilePointer();
        if (readChar == -1 && offset == 0)
          line = null;
        else
          line = String.copyValueOf(buf, 0, offset);
      }
      Debug.lockLeave(this, "readLine", "lock", lock);
    }
    else
      line = in.readLine();

    return line;
  }

  /**
   * Read a <code>double</code> from the buffer, blocking if necessary.
   *
   * @return  the resulting <code>double</code>
   *
   * @throws IOException  if the read fails
   */
  public double readDouble()
      throws IOException
  {
    double value;

    if (buffering)
    {
      Debug.lockEnter(this, "readDouble", "lock", lock);
      synchronized (lock)
      {
        // Every buffered read follows this order under the lock: wait, advance the logical
        // position, then read from the reseeked file. Holding the lock stops the fill thread
        // moving the pointer between the seek and the read.
        waitFor(position + 8, position);
        position += 8;

        value = in.readDouble();
      }
      Debug.lockLeave(this, "readDouble", "lock", lock);
    }
    else
      value = in.readDouble();

    return value;
  }

  /**
   * Read a <code>float</code> from the buffer, blocking if necessary.
   *
   * @return  the resulting <code>float</code>
   *
   * @throws IOException  if the read fails
   */
  public float readFloat()
      throws IOException
  {
    float value;

    if (buffering)
    {
      Debug.lockEnter(this, "readFloat", "lock", lock);
      synchronized (lock)
      {
        waitFor(position + 4, position);
        position += 4;

        value = in.readFloat();
      }
      Debug.lockLeave(this, "readFloat", "lock", lock);
    }
    else
      value = in.readFloat();

    return value;
  }

  /**
   * Read a <code>long</code> from the buffer, blocking if necessary.
   *
   * @return  the resulting <code>long</code>
   *
   * @throws IOException  if the read fails
   */
  public long readLong()
      throws IOException
  {
    long value;

    if (buffering)
    {
      Debug.lockEnter(this, "readLong", "lock", lock);
      synchronized (lock)
      {
        waitFor(position + 8, position);
        position += 8;

        value = in.readLong();
      }
      Debug.lockLeave(this, "readLong", "lock", lock);
    }
    else
      value = in.readLong();

    return value;
  }

  /**
   * Read an <code>int</code> from the buffer, blocking if necessary.
   *
   * @return  the resulting <code>int</code>
   *
   * @throws IOException  if the read fails
   */
  public int readInt()
      throws IOException
  {
    int value;

    if (buffering)
    {
      Debug.lockEnter(this, "readInt", "lock", lock);
      synchronized (lock)
      {
        waitFor(position + 4, position);
        position += 4;

        value = in.readInt();
      }
      Debug.lockLeave(this, "readInt", "lock", lock);
    }
    else
      value = in.readInt();

    return value;
  }

  /**
   * Read a <code>short</code> from the buffer, blocking if necessary.
   *
   * @return  the resulting <code>short</code>
   *
   * @throws IOException  if the read fails
   */
  public short readShort()
      throws IOException
  {
    short value;

    if (buffering)
    {
      Debug.lockEnter(this, "readShort", "lock", lock);
      synchronized (lock)
      {
        waitFor(position + 2, position);
        position += 2;

        value = in.readShort();
      }
      Debug.lockLeave(this, "readShort", "lock", lock);
    }
    else
      value = in.readShort();

    return value;
  }

  /**
   * Read an unsigned <code>short</code> from the buffer, blocking if necessary.
   *
   * @return  the resulting <code>short</code>
   *
   * @throws IOException  if the read fails
   */
  public int readUnsignedShort()
      throws IOException
  {
    int value;

    if (buffering)
    {
      Debug.lockEnter(this, "readUnsignedShort", "lock", lock);
      synchronized (lock)
      {
        waitFor(position + 2, position);
        position += 2;

        value = in.readUnsignedShort();
      }
      Debug.lockLeave(this, "readUnsignedShort", "lock", lock);
    }
    else
      value = in.readUnsignedShort();

    return value;
  }

  /**
   * Read a <code>char</code> from the buffer, blocking if necessary.
   *
   * @return  the resulting <code>char</code>
   *
   * @throws IOException  if the read fails
   */
  public char readChar()
      throws IOException
  {
    char value;

    if (buffering)
    {
      Debug.lockEnter(this, "readChar", "lock", lock);
      synchronized (lock)
      {
        waitFor(position + 2, position);
        position += 2;

        value = in.readChar();
      }
      Debug.lockLeave(this, "readChar", "lock", lock);
    }
    else
      value = in.readChar();

    return value;
  }

  /**
   * Read a <code>byte</code> from the buffer, blocking if necessary.
   *
   * @return  the resulting <code>byte</code>
   *
   * @throws IOException  if the read fails
   */
  public byte readByte()
      throws IOException
  {
    byte value;

    if (buffering)
    {
      Debug.lockEnter(this, "readByte", "lock", lock);
      synchronized (lock)
      {
        waitFor(position + 1, position);
        position += 1;
        value = in.readByte();
      }
      Debug.lockLeave(this, "readByte", "lock", lock);
    }
    else
      value = in.readByte();

    return value;
  }

  /**
   * Read an unsigned <code>byte</code> from the buffer, blocking if necessary.
   *
   * @return  the resulting unsigned <code>byte</code>
   *
   * @throws IOException  if the read fails
   */
  public int readUnsignedByte()
      throws IOException
  {
    int value;

    if (buffering)
    {
      Debug.lockEnter(this, "readUnsignedByte", "lock", lock);
      synchronized (lock)
      {
        waitFor(position + 1, position);
        position += 1;

        value = in.readUnsignedByte();
      }
      Debug.lockLeave(this, "readUnsignedByte", "lock", lock);
    }
    else
      value = in.readUnsignedByte();

    return value;
  }

  /**
   * Read an <code>boolean</code> from the buffer, blocking if necessary.
   *
   * @return  the resulting <code>boolean</code>
   *
   * @throws IOException  if the read fails
   */
  public boolean readBoolean()
      throws IOException
  {
    boolean value;

    if (buffering)
    {
      Debug.lockEnter(this, "readBoolean", "lock", lock);
      synchronized (lock)
      {
        waitFor(position + 1, position);
        position += 1;

        value = in.readBoolean();
      }
      Debug.lockLeave(this, "readBoolean", "lock", lock);
    }
    else
      value = in.readBoolean();

    return value;
  }

  /**
   * Skip over the given number of bytes, blocking if necessary.
   *
   * @param nBytes    the number of bytes to skip
   *
   * @return  the number of bytes skipped
   *
   * @throws IOException  if the read fails
   */
  public int skipBytes(int nBytes)
      throws IOException
  {
    if (buffering)
    {
      Debug.lockEnter(this, "skipBytes", "lock", lock);
      synchronized (lock)
      {
        // While filling, returns nBytes even past the end of the data; the unbuffered branch may
        // return fewer.
        position += nBytes;
        waitFor(position + 1, position);
      }
      Debug.lockLeave(this, "skipBytes", "lock", lock);
    }
    else
      nBytes = in.skipBytes(nBytes);

    return nBytes;
  }

  /**
   * Read the given number of byte from the buffer, blocking as necessary.
   *
   * @param buf   the buffer to be filled
   * @param off   the buffer offset at which to start storing data
   * @param len   the length of data to store
   *
   * @throws IOException  if the read fails
   */
  public void readFully(byte[] buf, int off, int len)
      throws IOException
  {
    if (buffering)
    {
      Debug.lockEnter(this, "readFully", "lock", lock);
      synchronized (lock)
      {
        waitFor(position + len, position);
        in.readFully(buf, off, len);
        // Unlike the single-value reads, position advances only after the read succeeds.
        position += len;
      }
      Debug.lockLeave(this, "readFully", "lock", lock);
    }
    else
      in.readFully(buf, off, len);
  }

  /**
   * Read an entire buffer from the buffer, blocking if necessary.
   *
   * @param buf   the buffer to be read
   *
   * @throws IOException  if the read fails
   */
  public void readFully(byte[] buf)
      throws IOException
  {
    readFully(buf, 0, buf.length);
  }

  /*
   * Wait for a specific amount of data to become available in this buffer,
   * then seek the backing file to the given position. This method must be
   * called with lock held. The wait times out periodically so that the
   * conditions are rechecked even if no notification arrives.
   */
  private void waitFor(long pos, long seek)
      throws IOException
  {
    // Stops waiting once the data is there, when pos lies beyond the expected length, or when
    // filling ends.
    while (in.length() < pos && pos < this.length && buffering)
    {
      try
      {
        // The fill thread uses notify(), which wakes a single waiter; the one-second timeout makes
        // any other waiters recheck.
        lock.wait(1000);
      }
      catch (InterruptedException ex)
      {
        // ignored
      }
    }

    // always reset the position
    in.seek(seek);
  }

  /*
   * Asynchronously load the URL data.
   */
  public void run()
  {
    // Local copies, so close() nulling the fields does not disturb this loop.
    InputStream fill = fillStream;
    RandomAccessFile out = in;

    byte[] buf = new byte[8192];
    int nread = 0;
    long len = 0;
    IOException fillError = null;

    try
    {
      while (!Thread.interrupted() && (nread = fill.read(buf)) >= 0)
      {
        Debug.lockEnter(this, "run", "lock", lock);
        synchronized (lock)
        {
          // Appends at the file end because readers move the shared file pointer.
          len = out.length();

          out.seek(len);
          out.write(buf, 0, nread);
          lock.notify();
          len += nread;
        }
        Debug.lockLeave(this, "run", "lock", lock);

        // Listeners are called outside the lock, so a slow listener does not block readers.
        if (listener != null)
        {
          try
          {
            // buf is reused on the next read; a listener that keeps the data must copy it.
            listener.onBufferWrite(new BufferFillEvent(this, BufferFillEvent.BUFFER_WRITE, len,
                length, buf, nread));
          }
          catch (Exception ex)
          {
            Debug.exception(this, "run", ex, true);
          }
        }
      }
    }
    catch (EOFException ignored)
    {
      // done
    }
    catch (IOException ex)
    {
      // An error after close() interrupted this thread is no failed download.
      if (!Thread.currentThread().isInterrupted())
        fillError = ex;
      Debug.message(this, "run",
          "I/O error reading " + source
              + ": " + Debug.getStackTrace(ex));
    }

    Debug.lockEnter(this, "run", "lock", lock);
    synchronized (lock)
    {
      try
      {
        // Restores the readers' position, since after this the file pointer is used directly.
        out.seek(position);
      }
      catch (IOException ex)
      {
        // ignored
      }

      // The real length is only known once all data has been read
      try
      {
        // A short or aborted fetch shrinks length to the bytes actually stored.
        length = out.length();
      }
      catch (IOException ex)
      {
        // ignored
      }

      buffering = false;

      // close and dispose of the streams
      fillStream = null;
      fillThread = null;

      try
      {
        fill.close();
      }
      catch (IOException ex)
      {
        // ignored
      }

      // Wakes a waiter so it sees buffering is false and stops waiting.
      lock.notify();
    }
    Debug.lockLeave(this, "run", "lock", lock);

    // A failed download is told to the fill error listeners instead of as completed.
    if (fillError != null)
      fireURLFillErrorListener(new URLFillErrorEvent(this, URLFillErrorEvent.READ_ERROR,
          fillError, URLFillErrorEvent.DISPOSITION_NONE));
    else if (listener != null)
      try
      {
        // The final event has null data and a count of -1 to mark completion, with both totals
        // equal to the final length.
        listener.onBufferDone(new BufferFillEvent(this, BufferFillEvent.BUFFER_DONE, length,
            length, null, -1));
      }
      catch (Exception ex)
      {
        Debug.exception(this, "run", ex, true);
      }
  }
  /**
   * Add a listener for errors found while the buffer fills.
   *
   * @param l  the listener
   */
  public void addURLFillErrorListener(URLFillErrorListener l)
  {
    fillErrorListeners.add(l);
  }

  /**
   * Remove a listener for errors found while the buffer fills.
   *
   * @param l  the listener
   */
  public void removeURLFillErrorListener(URLFillErrorListener l)
  {
    fillErrorListeners.remove(l);
  }

  /**
   * Tell each fill error listener of an error found while the buffer fills.
   *
   * @param ev  the error
   */
  public void fireURLFillErrorListener(URLFillErrorEvent ev)
  {
    for (URLFillErrorListener l : fillErrorListeners)
    {
      try
      {
        l.fillError(ev);
      }
      catch (Exception ex)
      {
        Debug.exception(this, "fireURLFillErrorListener", ex, true);
      }
    }
  }
}
