package com.dormelio.util;

import com.dormelio.compatibility.TempFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

/**
 * RandomAccessURL supports seeking and reading from a remote URL.
 */
public class RandomAccessURL implements RandomDataInput, Runnable
{
	private File file = null;
	private RandomAccessFile in = null;
	private Thread fillThread = null;
	private InputStream fillStream = null;
	private long length = 0;
	private long position = 0;
	private Object lock = new Object();
	private volatile boolean buffering = true;
	private char lineBuffer[] = null;
	private volatile BufferFillListener listener = null;

	/**
	 * Constructor for RandomAccessURL.
	 * 
	 * @param url
	 *            source url
	 * @throws IOException
	 */
	public RandomAccessURL(URL url) throws IOException
	{
		this(url, null);
	}

	/**
	 * Constructor for RandomAccessURL.
	 * 
	 * @param url
	 *            source url
	 * @param fillListener
	 *            listener for buffer fill events
	 * @throws IOException 
	 */
	public RandomAccessURL(URL url, BufferFillListener fillListener) throws IOException
	{
		URLConnection connection = url.openConnection();
		listener = fillListener;
		// A content length of -1 (not sent by the server) makes waitFor stop waiting at once,
		// because its pos < length test never holds.
		length = connection.getContentLength();
		fillStream = connection.getInputStream();
		// Downloaded bytes go into this temp file. All reads are served from it, so it must stay
		// open until close().
		file = TempFile.get("url", ".tmp");
		in = new RandomAccessFile(file, "rw");
		Debug.lockEnter(this, "RandomAccessURL", "lock", lock);
		// fillThread is assigned while holding the lock. run() clears it under the same lock when
		// the download ends, so the assignment cannot land after that clear.
		synchronized(lock)
		{
			fillThread = new Thread(this);
			fillThread.start();
		}
		Debug.lockLeave(this, "RandomAccessURL", "lock", lock);
	}

	/**
	 * Release the resources used by this RandomAccessURL instance.
	 * 
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#close()
	 */
	public void close() throws IOException
	{
		// While buffering, close() must also stop the fill thread. Closing fillStream ends a read
		// that is blocked in run(), and a write to the closed file then fails and ends the loop.
		if (buffering)
		{
			Debug.lockEnter(this, "close", "lock", lock);
			synchronized(lock)
			{
				if (fillThread != null)
				{
					fillThread.interrupt();
				}
				if (fillStream != null)
				{
					fillStream.close();
				}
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
	 * Returns the current offset in this RandomAccessURL instance, as an offset from the beginning of the local file, in bytes.
	 * 
	 * @return current position within temp file
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#getFilePointer()
	 */
	public long getFilePointer() throws IOException
	{
		// While buffering, position is the logical offset. The shared file pointer cannot be
		// trusted because run() seeks it to the end before every append.
		if (buffering)
		{
			return position;
		}
		else
		{
			return in.getFilePointer();
		}
	}

	/**
	 * Returns the length of the downloaded file, in bytes.
	 * 
	 * @return downloaded file length
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#length()
	 */
	public long length() throws IOException
	{
		// While buffering, this is the header content length. Afterwards it is the number of bytes
		// actually stored.
		if (buffering)
		{
			return length;
		}
		else
		{
			return in.length();
		}
	}

	/**
	 * Sets the offset, in bytes, from the beginning of the local file, at which the next read occurs.
	 * 
	 * @param pos
	 *            new file pointer
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#seek(long)
	 */
	public void seek(long pos) throws IOException
	{
		if (buffering)
		{
			Debug.lockEnter(this, "seek", "lock", lock);
			synchronized(lock)
			{
				position = pos;
				// Waits until the byte at pos is present or the download has finished.
				waitFor(position+1, position);
			}
			Debug.lockLeave(this, "seek", "lock", lock);
		}
		else
		{
			in.seek(pos);
		}
	}

	/**
	 * @return string read from file as UTF
	 * @throws IOException 
	 * @see java.io.DataInput#readUTF()
	 */
	public String readUTF() throws IOException
	{
		return DataInputStream.readUTF(this);
	}

	/**
	 * @return next line of text from file
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#readLine()
	 */
	public String readLine() throws IOException
	{
		if (buffering)
		{
		  Debug.lockEnter(this, "readLine", "lock", lock);
		  String line;
		  synchronized(lock)
   		{
				int c;
				char buf[] = lineBuffer;
	      int nbuf;
				int n = 0;

				//*** Initialize line data. ***
				if (buf == null)
				{
					buf = lineBuffer = new char[128];
				}
				nbuf = buf.length;

				//*** In case "\r" at end of buffer. ***
				waitFor(position+nbuf+1, position);

				//*** Read line data. ***
	      readLoop:
	      for(;;)
	      {
	         switch(c = in.read())
	         {
	            case -1:
	            case '\n':
	               break readLoop;
	            case '\r':
			         if ((c = in.read()) != '\n' && c != -1)
			         {
					       in.seek(in.getFilePointer()-1);
			         }
	               break readLoop;
	            default:
	               if (--nbuf < 0)
	               {
		               // position must be updated before waitFor, because waitFor seeks back to
		               // position. A stale value would re-read the characters already consumed.
		               position = in.getFilePointer();
		               //*** In case "\r" at end of buffer. ***
		               waitFor(position+128+1, position);
                   buf = new char[n+128];
                   // The -1 accounts for the character stored just below. Example: with n = 128
                   // the new buffer has 256 slots and nbuf = 127.
                   nbuf = buf.length-n-1;
                   System.arraycopy(lineBuffer, 0, buf, 0, n);
                   lineBuffer = buf;
	               }
	               buf[n++] = (char)c;
	               break;
	         }
	      }
	      // Records where reading stopped, so the next buffered call seeks from here.
	      position = in.getFilePointer();
	      line = ((c == -1) && (n == 0)) ? null : String.copyValueOf(buf, 0, n);
   		}
   		Debug.lockLeave(this, "readLine", "lock", lock);
   		return line;
		}
		else
		{
			return in.readLine();
		}
	}

	/**
	 * @return double from file
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#readDouble()
	 */
	public double readDouble() throws IOException
	{
		if (buffering)
		{
		  Debug.lockEnter(this, "readDouble", "lock", lock);
		  double d;
			synchronized(lock)
			{
		    // waitFor leaves the pointer at the old position, so the read below starts there even
		    // though position has already advanced. The same pattern is used by each fixed-size
		    // read that follows.
		    waitFor(position+8, position);
		    // position is advanced before the read, so it stays advanced if the read throws.
		    position += 8;
	   		d = in.readDouble();
			}
   		Debug.lockLeave(this, "readDouble", "lock", lock);
	    return d;
		}
		else
		{
			return in.readDouble();
		}
	}

	/**
	 * @return float from file
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#readFloat()
	 */
	public float readFloat() throws IOException
	{
		if (buffering)
		{
		  Debug.lockEnter(this, "readFloat", "lock", lock);
		  float f;
			synchronized(lock)
			{
		    waitFor(position+4, position);
		    position += 4;
	   		f = in.readFloat();
			}
   		Debug.lockLeave(this, "readFloat", "lock", lock);
			return f;
		}
		else
		{
			return in.readFloat();
		}
	}

	/**
	 * @return long from file
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#readLong()
	 */
	public long readLong() throws IOException
	{
		if (buffering)
		{
		  Debug.lockEnter(this, "readLong", "lock", lock);
			long l;
			synchronized(lock)
			{
		    waitFor(position+8, position);
		    position += 8;
	   		l = in.readLong();
			}
   		Debug.lockLeave(this, "readLong", "lock", lock);
   		return l;
		}
		else
		{
			return in.readLong();
		}
	}

	/**
	 * @return int from file
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#readInt()
	 */
	public int readInt() throws IOException
	{
		if (buffering)
		{
		  Debug.lockEnter(this, "readInt", "lock", lock);
		  int i;
			synchronized(lock)
			{
		    waitFor(position+4, position);
		    position += 4;
	   		i = in.readInt();
			}
   		Debug.lockLeave(this, "readInt", "lock", lock);
			return i;
		}
		else
		{
			return in.readInt();
		}
	}

	/**
	 * @return short from file
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#readShort()
	 */
	public short readShort() throws IOException
	{
		if (buffering)
		{
		  Debug.lockEnter(this, "readShort", "lock", lock);
		  short s;
			synchronized(lock)
			{
		    waitFor(position+2, position);
		    position += 2;
	   		s = in.readShort();
			}
   		Debug.lockLeave(this, "readShort", "lock", lock);
	    return s;
		}
		else
		{
			return in.readShort();
		}
	}

	/**
	 * @return unsigned short from file
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#readUnsignedShort()
	 */
	public int readUnsignedShort() throws IOException
	{
		if (buffering)
		{
		  Debug.lockEnter(this, "readUnsignedShort", "lock", lock);
			int i;
			synchronized(lock)
			{
		    waitFor(position+2, position);
		    position += 2;
				i = in.readUnsignedShort();
			}
   		Debug.lockLeave(this, "readUnsignedShort", "lock", lock);
   		return i;
		}
		else
		{
			return in.readUnsignedShort();
		}
	}

	/**
	 * @return char from file
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#readChar()
	 */
	public char readChar() throws IOException
	{
		if (buffering)
		{
	    Debug.lockEnter(this, "readChar", "lock", lock);
	    char c;
			synchronized(lock)
			{
		    waitFor(position+2, position);
		    position += 2;
   			c = in.readChar();
			}
    	Debug.lockLeave(this, "readChar", "lock", lock);
    	return c;
		}
		else
		{
			return in.readChar();
		}
	}

	/**
	 * @return byte from file
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#readByte()
	 */
	public byte readByte() throws IOException
	{
		if (buffering)
		{
		  Debug.lockEnter(this, "readByte", "lock", lock);
	    byte b;
			synchronized(lock)
			{
	    	waitFor(position+1, position);
		    position += 1;
    		b = in.readByte();
			}
    	Debug.lockLeave(this, "readByte", "lock", lock);
    	return b;
		}
		else
		{
			return in.readByte();
		}
	}

	/**
	 * @return unsigned byte from file
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#readUnsignedByte()
	 */
	public int readUnsignedByte() throws IOException
	{
		if (buffering)
		{
		  Debug.lockEnter(this, "readUnsignedByte", "lock", lock);
	    int i;
			synchronized(lock)
			{
	    	waitFor(position+1, position);
		    position += 1;
    		i = in.readUnsignedByte();
			}
    	Debug.lockLeave(this, "readUnsignedByte", "lock", lock);
    	return i;
		}
		else
		{
			return in.readUnsignedByte();
		}
	}

	/**
	 * @return boolean from file
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#readBoolean()
	 */
	public boolean readBoolean() throws IOException
	{
		if (buffering)
		{
		  Debug.lockEnter(this, "readBoolean", "lock", lock);
	    boolean b;
			synchronized(lock)
			{
			  waitFor(position+1, position);
		    position += 1;
		    b = in.readBoolean();
			}
		  Debug.lockLeave(this, "readBoolean", "lock", lock);
		  return b;
		}
		else
		{
			return in.readBoolean();
		}
	}

	/**
	 * @param nBytes
	 *            number of bytes to be skipped
	 * @return number of bytes actually skipped
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#skipBytes(int)
	 */
	public int skipBytes(int nBytes) throws IOException
	{
		if (buffering)
		{
		  Debug.lockEnter(this, "skipBytes", "lock", lock);
			synchronized(lock)
			{
			  // Always reports nBytes as skipped, even past the end of the data. It waits only for
			  // the byte at the new position.
			  position += nBytes;
				waitFor(position+1, position);
			}
    	Debug.lockLeave(this, "skipBytes", "lock", lock);
			return nBytes;
		}
		else
		{
			return in.skipBytes(nBytes);
		}
	}

	/**
	 * @param b
	 *            buffer to read into
	 * @param off
	 *            offset into the buffer
	 * @param len
	 *            number of bytes to read
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#readFully(byte[], int, int)
	 */
	public void readFully(byte b[], int off, int len) throws IOException
	{
		if (buffering)
		{
			Debug.lockEnter(this, "readFully", "lock", lock);
			synchronized(lock)
			{
		    waitFor(position+len, position);
				in.readFully(b, off, len);
		    // position is advanced only after a successful read, so an EOFException leaves it
		    // unchanged.
		    position += len;
			}
			Debug.lockLeave(this, "readFully", "lock", lock);
		}
		else
		{
			in.readFully(b, off, len);
		}
	}

	/**
	 * @param b
	 *            buffer to read into
	 * @throws IOException 
	 * @see java.io.RandomAccessFile#readFully(byte[])
	 */
	public void readFully(byte b[]) throws IOException
	{
		readFully(b, 0, b.length);
	}

	// Waits until the temp file holds pos bytes (or buffering ends), then seeks to the given offset.
	private void waitFor(long pos, long seek) throws IOException
	{
		// Waits while the file is still short, pos lies within the content length, and the
		// download is running. Any of these failing ends the wait.
		while (in.length() < pos
				&& pos <= length
				&& buffering)
		{
			try
			{
				// The timed wait re-checks every second. run() uses notify, which wakes only one
				// waiter, so other waiters rely on the timeout.
				lock.wait(1000);
			}
			catch(InterruptedException x)
			{
			}
		}
		in.seek(seek);
	}

	@Override
	public void run()
	{
		// Local copies of fillStream and in keep this loop working after close() nulls the fields.
		InputStream fill = fillStream;
		RandomAccessFile out = in;
		byte []buf = new byte[8192];
  	int nread = 0;
  	long len = 0;
		IOException fillError = null;
		try
  	{
	    // Stops on interrupt from close() or at end of stream. Thread.interrupted() clears the
	    // flag.
	    while ((!Thread.interrupted()) && (nread = fill.read(buf)) >= 0)
	    {
  	  	Debug.lockEnter(this, "run", "lock", lock);
	    	synchronized(lock)
	    	{
	        len = out.length();
	        // Readers move the shared pointer, so every append seeks to the end first.
	        out.seek(len);
	    		out.write(buf, 0, nread);
	        lock.notify();
	        len += nread;
	    	}
	    	Debug.lockLeave(this, "run", "lock", lock);
	      // The listener is called outside the lock so a slow listener does not block readers. Its
	      // exceptions are logged and the download continues.
	      if (listener != null)
	      {
	      	try
	      	{
	          listener.onBufferWrite(new BufferFillEvent(this,
	              len, length, buf, nread));
	      	}
	      	catch(Exception x)
	      	{
	    			Debug.exception(this, "run", x, true);
	      	}
	      }
	    }
    }
		catch(IOException x)
  	{
  		// An error after close() interrupted this thread is no failed download.
  		if (!Thread.currentThread().isInterrupted())
  		{
  			fillError = x;
  			Debug.exception(this, "run", x, true);
  		}
  	}
  	Debug.lockEnter(this, "run", "lock", lock);
  	synchronized(lock)
  	{
	    try
	    {
	      // Restores the file pointer to the logical offset, because once buffering is false reads
	      // go straight to the file.
	      out.seek(position);
	    }
	    catch(IOException x)
	    {
	    }
	    try
	    {
	      length = out.length();
	    }
	    catch(IOException x)
	    {
	    }
			// The pointer and the real length are set before buffering becomes false. Readers that
			// switch to direct mode then see consistent state.
			buffering = false;
  		fillStream = null;
			fillThread = null;
	    try
	    {
	    	fill.close();
	    }
	    catch(IOException x)
	    {
	    }
	    lock.notify();
  	}
  	Debug.lockLeave(this, "run", "lock", lock);
    // A failed download sends no completion event.
    if (listener != null && fillError == null)
    {
    	try
    	{
        // A null buffer with count -1 signals completion, with total and length both equal to the
        // stored size.
        listener.onBufferWrite(new BufferFillEvent(this, length, length,
            null, -1));
    	}
    	catch(Exception x)
    	{
  			Debug.exception(this, "run", x, true);
    	}
    }
  }
}
