package com.dormelio.util.io;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.event.BufferFillEvent;
import com.dormelio.util.event.BufferFillListener;
import com.dormelio.util.event.URLFillErrorEvent;
import com.dormelio.util.event.URLFillErrorEventSource;
import com.dormelio.util.event.URLFillErrorListener;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A thread-safe RandomAccessFile implementation which downloads data from an
 * arbitrary URL in a background thread.  This class provides buffered, thread-safe
 * reads from an arbitrary URL.
 */
public class RandomAccessURL implements URLFillErrorEventSource, RandomDataInput, Runnable
{
	private I18n i18n = I18n.create(this);
	/**
	 * Large placeholder length used while the server gives no content length, so waitFor keeps
	 * waiting instead of treating the data as ended.
	 */
	private static final long INDETERMINATE_LENGTH = 9223372032559808512L;
	private static final int MAX_RESTARTS = 3;
	private final URL source;
	private File file = null;
	private RandomAccessFile in = null;
	private URLConnection connection = null;
	private String contentType = null;
	private Thread fillThread = null;
	private int restartCount = 0;
	private InputStream fillStream = null;
	/**
	 * Written by the filler thread and read by callers without the lock, hence volatile.
	 */
	private volatile Throwable fillError = null;
	private volatile boolean fillComplete = false;
	private volatile long length = 0;
	private long expected = -1;
	/**
	 * The reader's offset while buffering. The filler also moves the shared file pointer for its
	 * writes, so reads seek back to this value first.
	 */
	private long position = 0;
	/**
	 * Bytes written to the backing file so far. Guarded by lock and reset to 0 when the fill
	 * restarts.
	 */
	private long writePosition = 0;
	private final Object lock = new Object();
	private volatile boolean buffering = true;
	private char[] lineBuffer = null;
	private volatile BufferFillListener listener = null;
	private ArrayList errorListeners = new ArrayList();

	/**
	 * Creates a new URL instance.
	 *
	 * @param source the source URL.
	 *
	 * @throws IOException if an IO error occurs.
	 */
	public RandomAccessURL(URL source) throws IOException
	{
		this(source,null,null);
	}

	/**
	 * Creates a new URL instance.
	 *
	 * @param source the source URL.
	 * @param errListener an optional error listener.
	 *
	 * @throws IOException if an IO error occurs.
	 *
	 * @see #addURLFillErrorListener(URLFillErrorListener)
	 */
	public RandomAccessURL(URL source, URLFillErrorListener errListener) throws IOException
	{
		this(source,null,errListener);
	}

	/**
	 * Creates a new URL instance.
	 *
	 * @param source the source URL.
	 * @param listener an optional fill listener.
	 *
	 * @throws IOException if an IO error occurs.
	 */
	public RandomAccessURL(URL source, BufferFillListener listener) throws IOException
	{
		this(source,listener,null);
	}

	/**
	 * Creates a new URL instance.
	 *
	 * @param source the source URL.
	 * @param listener an optional fill listener.
	 * @param errListener an optional error listener.
	 *
	 * @throws IOException if an IO error occurs.
	 *
	 * @see #addURLFillErrorListener(URLFillErrorListener)
	 */
	public RandomAccessURL(URL source, BufferFillListener listener, URLFillErrorListener errListener) throws IOException
	{
		this.source = source;
		this.listener = listener;
		addURLFillErrorListener(errListener);

		IOException ioe = null;

		// Up to MAX_RESTARTS (3) attempts. The first two IOExceptions are logged and retried, and
		// only the third is thrown. FatalConnectionError is not an IOException, so an HTTP status
		// of 300 or more propagates at once without a retry.
		for (int fails = 0; fails < MAX_RESTARTS; ++fails)
		{
			try
			{
				openConnection();
				break;
			}
			catch (IOException iox)
			{
				if (fails + 1 >= MAX_RESTARTS)
				{
					ioe = iox;
					break;
				}

				LogSupport.message(this,"<init>","Error opening URL: " + iox);
			}
		}

		if (ioe != null)
			throw ioe;

		// The backing file is created only after a connection succeeds, so a failed constructor
		// leaves no temp file behind.
		file = File.createTempFile("url",".tmp");
		file.deleteOnExit();
		in = new RandomAccessFile(file,"rw");

		// fillThread is assigned under lock so isFillerAlive and close never see it half set.
		synchronized (lock)
		{
			fillThread = new WorkerThread(this,"URL Filler Thread");
			fillThread.start();
		}
	}

	public boolean hasFillError()
	{
		return fillError != null;
	}

	public Throwable getFillError()
	{
		return fillError;
	}

	public boolean isFillComplete()
	{
		return fillComplete;
	}

	public boolean isFillerAlive()
	{
		Thread t = null;

		synchronized(lock)
		{
			t = fillThread;
		}

		return t != null && t.isAlive();
	}

	/**
	 * Returns the source URL being buffered.
	 */
	public URL getSourceURL()
	{
		return source;
	}

	/**
	 * Returns the disk file used to store the URL data.  The file will be deleted
	 * when this object is closed.  This may be useful for other objects which
	 * deal exclusively with File objects (such as media players.
	 */
	public File getBackingFile()
	{
		return file;
	}

	/**
	 * Returns the expected length of the data to download.  This is the known
	 * expected length if there is one, otherwise the current length.
	 */
	public long getExpectedLength()
	{
		// expected is negative when the server sent no length. The fallback may then be the large
		// placeholder until the fill ends.
		if (expected < 0)
			return length;

		return expected;
	}

	/**
	 * Returns the HTTP content type of the downloaded data.
	 */
	public String getContentType()
	{
		return contentType;
	}

	/**
	 * Adds an error listener.  If the error listener is already registered or is null
	 * this method does nothing.
	 *
	 * @param l the listener.
	 */
	public void addURLFillErrorListener(URLFillErrorListener l)
	{
		if (l == null)
			return;

		// Copy-on-write: the list is replaced rather than changed, so fireURLFillErrorListener can
		// iterate it without holding this lock.
		synchronized(this)
		{
			if (errorListeners.contains(l))
				return;

			ArrayList copy = new ArrayList(errorListeners.size()+1);
			copy.addAll(errorListeners);
			copy.add(l);
			errorListeners = copy;
		}
	}

	/**
	 * Removes an error listener.  If the error listener was not previously added
	 * this method has no effect.
	 *
	 * @param l the listener.
	 */
	public void removeURLFillErrorListener(URLFillErrorListener l)
	{
		if (l == null)
			return;

		synchronized (this)
		{
			if (!errorListeners.contains(l))
				return;

			ArrayList copy = new ArrayList(errorListeners);
			copy.remove(l);
			errorListeners = copy;
		}
	}

	/**
	 * Fire an URL fill error event to all registered listeners.
	 *
	 * @param ev the event to fire.
	 *
	 * @throws CancelFillException if listener specified canceling the fill operation.
	 * @throws RetryFillException if a listener specified to retry the fill.
	 * @throws RestartFillException if a listener specified to restart the fill
	 *                              (for example, for recreating a dropped connection)
	 */
	public void fireURLFillErrorListener(URLFillErrorEvent ev)
	{
		// Remove retry option.
		ev.removeDispositionFromMask(URLFillErrorEvent.DISPOSITION_RETRY);

		// Remove re-start option when fill restarted too many times.
		if (restartCount >= MAX_RESTARTS && ev.isRestartable())
			ev.removeDispositionFromMask(URLFillErrorEvent.DISPOSITION_RESTART);

		// Dispositions: 1 cancel, 2 continue, 4 retry, 8 restart. After MAX_RESTARTS restarts only
		// cancel and continue can remain.
		ev.normalizeDispositionMask();

		for (Iterator itr = errorListeners.iterator(); itr.hasNext(); )
		{
			URLFillErrorListener l = (URLFillErrorListener)(itr.next());

			if (l == null)
				continue;

			try
			{
				l.fillError(ev);
			}
			catch (Throwable t)
			{
				LogSupport.exception(this,"fireURLFillErrorListener",t,true);
			}
		}

		if (UtilDebug.URL_INFO.show())
			LogSupport.message(this,"fireURLFillErrorListener","Fill error '" + ev.getMessage() +
					"' disposition: " + URLFillErrorEvent.getDispositionName(ev.getDisposition()));

		// Only "continue" returns normally. Every other disposition unwinds the filler through a
		// FillDispositionException that run() turns into a restart or a cancel.
		switch (ev.getDisposition())
		{
			case URLFillErrorEvent.DISPOSITION_CONTINUE : // continue
				break;

			case URLFillErrorEvent.DISPOSITION_CANCEL : // cancel
				fillError = ev.getCause();
				throw new CancelFillException();

			case URLFillErrorEvent.DISPOSITION_RETRY : // retry
				throw new RetryFillException();

			case URLFillErrorEvent.DISPOSITION_RESTART : // restart
				throw new RestartFillException();

			default :
				// A mask and disposition both of 0 mean nothing was allowed, so this cancels
				// quietly. Any other unknown value is logged before cancelling.
				if (ev.getDispositionMask() != 0 || ev.getDisposition() != 0)
					LogSupport.error(this,"run","Invalid disposition on fill error: " + ev);
				fillError = ev.getCause();
				throw new CancelFillException();
		}
	}


	/**
	 * Closes the stream and cancels any in-progress operation.  This also deletes the temporary
	 * file from disk, removing any caches data.  The object should not be used after this method
	 * is called.
	 *
	 * @throws IOException if an error occurs closing the streams.
	 */
	public void close() throws IOException
	{
		synchronized (lock)
		{
			if (fillThread != null)
				fillThread.interrupt();
			if (fillStream != null)
				fillStream.close();
			fillThread = null;
			fillStream = null;

			// The file is closed whether or not buffering is over.
			if (in != null)
			{
				in.close();
				in = null;
			}
		}

		file.delete();
		file = null;
	}

	/**
	 * Returns the offset for the next read byte.  If the initial buffering has completed,
	 * this delegates to the underlying RandomAccessFile.
	 */
	public long getFilePointer() throws IOException
	{
		// While buffering, the file pointer belongs to whichever thread last used the file, so the
		// tracked position is returned instead.
		if (buffering)
		{
			long result = -1;

			synchronized (lock)
			{
				result = position;
			}

			return result;
		}

		return in.getFilePointer();
	}

	/**
	 * Returns the length of the source data.  While the length is still unknown
	 * during buffering, this is a very large placeholder value.
	 */
	public long length()
	{
		long result = -1;

		synchronized (lock)
		{
			result = length;
		}

		return result;
	}

	/**
	 * Returns the number of bytes available for reading without waiting.  If buffering
	 * has completed, this is equivalent to <code>length()</code>.
	 */
	public long available()
	{
		if (buffering)
		{
			long result = -1;

			synchronized (lock)
			{
				result = writePosition;
			}

			return result;
		}

		return length();
	}

	/**
	 * Caller must hold lock. This gives the byte count that can be read without waiting.
	 */
	private long availableLocked()
	{
		if (buffering)
			return writePosition;

		return length;
	}

	/**
	 * Change read offset.  If the filler has not yet downloaded to the target position,
	 * the seek waits for it.
	 *
	 * @param pos the new read offset.
	 */
	public void seek(long pos) throws IOException
	{
		if (buffering)
		{
			synchronized (lock)
			{
				position = pos;
				// Waits for the byte at pos to arrive, then leaves the file pointer at pos.
				waitFor(position + 1,position);
			}
		}
		else
		{
			in.seek(pos);
		}
	}

	/**
	 * Reads a UTF string.  This delegates to <code>DataInputStream.readUTF()</code>.
	 */
	public String readUTF() throws IOException
	{
		return DataInputStream.readUTF(this);
	}

	/**
	 * Reads a line of text.  A line is considered to be terminated by any one of a
	 * line feed ('\n'), a carriage return ('\r'), or a carriage return followed
	 * immediately by a linefeed.
	 *
	 * @return the next line of text from the input stream, or <code>null</code>
	 *         if end of file is encountered before even one byte is read.
	 */
	public String readLine() throws IOException
	{
		if (buffering)
		{
			synchronized (lock)
			{
				char[] buf = lineBuffer;

				if (buf == null)
					buf = lineBuffer = new char[128];

				int room = buf.length;
				int offset = 0;

				// Assume line won't exceed buffer.
				waitFor(position + room + 1,position);

				// Begin scanning line.
				int c;
				scan : while (true)
				{
					switch (c = in.read())
					{
						case -1 :
						case '\n' :
							break scan;
						case '\r' :
							int c2 = in.read();
							if ((c2 != '\n') && (c2 != -1))
								in.seek(in.getFilePointer() - 1);  // Pushback last read character.
							break scan;
						default :
							// When the buffer is full, it grows by 128 chars and waits for 129
							// more bytes from the current file pointer.
							if (--room < 0)
							{
								// Line is longer than buffer -- get more data.
								position = in.getFilePointer();
								waitFor(position + 128 + 1,position);

								buf = new char[offset + 128];
								room = buf.length - offset - 1;
								System.arraycopy(lineBuffer,0,buf,0,offset);
								lineBuffer = buf;
							}

							buf[offset++] = (char)c;
							break;
					}
				}

				// Reads went straight to the file, so the tracked position is taken from the file
				// pointer after the terminator.
				position = in.getFilePointer(); // Trailing newline char
				return ((c == -1) && (offset == 0)) ?
				       null :
				       String.copyValueOf(buf,0,offset);
			}
		}

		return in.readLine();
	}

	/**
	 * Read a double.  This delegates to the underlying RandomAccessFile
	 */
	public double readDouble() throws IOException
	{
		if (buffering)
		{
			synchronized(lock)
			{
				// The wait seeks the file to position. position is advanced before the read, so a
				// read that throws still moves it.
				waitFor(position + 8,position);
				position += 8;
				return in.readDouble();
			}
		}

		return in.readDouble();
	}

	/**
	 * Read a float.  This delegates to the underlying RandomAccessFile
	 */
	public float readFloat() throws IOException
	{
		if (buffering)
		{
			synchronized(lock)
			{
				waitFor(position + 4,position);
				position += 4;
				return in.readFloat();
			}
		}

		return in.readFloat();
	}

	/**
	 * Read a long.  This delegates to the underlying RandomAccessFile
	 */
	public long readLong() throws IOException
	{
		if (buffering)
		{
			synchronized(lock)
			{
				waitFor(position + 8,position);
				position += 8;
				return in.readLong();
			}
		}

		return in.readLong();
	}

	/**
	 * Read an int.  This delegates to the underlying RandomAccessFile
	 */
	public int readInt() throws IOException
	{
		if (buffering)
		{
			synchronized(lock)
			{
				waitFor(position + 4,position);
				position += 4;
				return in.readInt();
			}
		}

		return in.readInt();
	}

	/**
	 * Read a short.  This delegates to the underlying RandomAccessFile
	 */
	public short readShort() throws IOException
	{
		if (buffering)
		{
			synchronized(lock)
			{
				waitFor(position + 2,position);
				position += 2;
				return in.readShort();
			}
		}

		return in.readShort();
	}

	/**
	 * Read an unsigned short.  This delegates to the underlying RandomAccessFile
	 */
	public int readUnsignedShort() throws IOException
	{
		if (buffering)
		{
			synchronized(lock)
			{
				waitFor(position + 2,position);
				position += 2;
				return in.readUnsignedShort();
			}
		}

		return in.readUnsignedShort();
	}

	/**
	 * Read a char.  This delegates to the underlying RandomAccessFile
	 */
	public char readChar() throws IOException
	{
		if (buffering)
		{
			synchronized(lock)
			{
				waitFor(position + 2,position);
				position += 2;
				return in.readChar();
			}
		}

		return in.readChar();
	}

	/**
	 * Reads a byte.  This delegates to the underlying RandomAccessFile.
	 */
	public byte readByte() throws IOException
	{
		if (buffering)
		{
			synchronized(lock)
			{
				waitFor(position + 1,position);
				position += 1;
				return in.readByte();
			}
		}

		return in.readByte();
	}

	/**
	 * Reads an unsigned byte.  This delegates to the underlying RandomAccessFile.
	 */
	public int readUnsignedByte() throws IOException
	{
		if (buffering)
		{
			synchronized(lock)
			{
				waitFor(position + 1,position);
				position += 1;
				return in.readUnsignedByte();
			}
		}

		return in.readUnsignedByte();
	}

	/**
	 * Read a boolean.  This delegates to the underlying RandomAccessFile
	 */
	public boolean readBoolean() throws IOException
	{
		if (buffering)
		{
			synchronized(lock)
			{
				waitFor(position + 1,position);
				position += 1;
				return in.readBoolean();
			}
		}

		return in.readBoolean();
	}

	/**
	 * Skip over some bytes.  This waits for the bytes to become available (or for the download
	 * to finish, which ever comes first) and then delegates the actual move to the underlying
	 * RandomAccessFile.
	 *
	 * @return while buffering, the same value as the parameter.
	 *
	 * @exception IOException if an IO error occurs.
	 */
	public int skipBytes(int nBytes) throws IOException
	{
		if (buffering)
		{
			synchronized(lock)
			{
				// Waits for the byte just past the target. The count is returned without checking
				// how much data exists.
				waitFor(position + nBytes + 1,position + nBytes);
				position += nBytes;
				return nBytes;
			}
		}

		return in.skipBytes(nBytes);
	}

	/**
	 * Read an entire array.  This will only complete when the URL data has downloaded
	 * past the read region.
	 *
	 * @throws IOException if an IO error occurs while reading or URL fails to download.
	 * @see java.io.RandomAccessFile#readFully(byte[],int,int)
	 */
	public void readFully(byte[] buf, int off, int len) throws IOException
	{
		if (buffering)
		{
			synchronized(lock)
			{
				// position is advanced only after readFully succeeds, so a failed read leaves it
				// unchanged.
				waitFor(position + len,position);
				in.readFully(buf,off,len);
				position += len;
			}
		}
		else
		{
			in.readFully(buf,off,len);
		}
	}

	/**
	 * Reads an entire array.  This will only complete when the URL data has downloaded
	 * past the read region.
	 *
	 * @throws IOException if an IO error occurs while reading or URL fails to download.
	 * @see java.io.RandomAccessFile#readFully(byte[])
	 */
	public void readFully(byte[] buf) throws IOException
	{
		readFully(buf, 0, buf.length);
	}

	/**
	 * Connects to the URL, checks the HTTP status and reads the content type and length.
	 */
	private void openConnection() throws IOException
	{
		connection = source.openConnection();

		if (connection instanceof HttpURLConnection)
		{
			HttpURLConnection hcon = (HttpURLConnection)connection;
			int code = hcon.getResponseCode();

			if (UtilDebug.URL_INFO.show())
				LogSupport.message(this,"openConnection","Connected to " + source + " HTTP status " + code + " -- " + hcon.getResponseMessage());

			// Thrown as a RuntimeException, so the IOException retry loops do not retry it.
			// restartFill gives up on it at once.
			if (code >= 300)
				throw new FatalConnectionError(code,hcon.getResponseMessage());
		}

		contentType = connection.getContentType();
		length = connection.getContentLength();

		if (UtilDebug.URL_INFO.show())
			LogSupport.message(this,"openConnection","Opened connection, expecting " + length + " bytes of type " + contentType);

		// expected keeps the raw content length (-1 when unknown). length gets the placeholder
		// instead, so reads keep waiting.
		expected = length;
		if (length < 0)
			length = INDETERMINATE_LENGTH;

		fillStream = connection.getInputStream();
	}

	/**
	 * Caller must hold lock. The wait ends when pos bytes are cached, when pos passes length (the
	 * true end once cancelFill sets it), or when buffering stops. The one-second timed wait
	 * rechecks, because notify wakes only one thread and interrupts are ignored. The final seek is
	 * needed because the filler moves the shared file pointer.
	 */
	private void waitFor(long pos, long seek) throws IOException
	{
		while (availableLocked() < pos && pos <= length && buffering)
		{
			try
			{
				lock.wait(1000);
			}
			catch (InterruptedException ignored)
			{
			}
		}

		in.seek(seek);
	}

	/**
	 * Closes the current connection and wakes any threads waiting on this class.
	 */
	private void cancelFill(InputStream fill)
	{
		synchronized (lock)
		{
			if (UtilDebug.URL_INFO.show())
				LogSupport.message(this,"cancelFill","after receiving: " + writePosition + " / " + expected);

			try
			{
				if (fill != null)
					fill.close();
			}
			catch (IOException ignored)
			{
			}

			// From here on, reads go straight to the file. length = writePosition lets any waiter
			// see the real end of data.
			buffering = false;
			fillStream = null;
			fillThread = null;
			fillComplete = true;
			length = writePosition;

			lock.notify();
		}
	}

	/**
	 * Restarts the fill.  This recreates the connection and downloads into the
	 * cache file again from the start.
	 */
	private void restartFill(InputStream fill)
	{
		synchronized (lock)
		{
			if (UtilDebug.URL_INFO.show())
				LogSupport.message(this,"restartFill","after receiving: " + writePosition + " / " + expected);

			try
			{
				if (fill != null)
					fill.close();
			}
			catch (IOException ignored)
			{
			}

			// Up to MAX_RESTARTS connection attempts. Any non-IO error gives up at once.
			for (int fails = 0; true; ++fails)
			{
				try
				{
					if (UtilDebug.RESTART_URL_FAIL.show())
						throw new IOException("Test exception");

					openConnection();
					break;
				}
				catch (Throwable t)
				{
					if ((!(t instanceof IOException)) || ((fails+1) >= MAX_RESTARTS))
					{
						// Giving up: the fill is finalized, listeners are told of the reset (type
						// 4) and of the error, and any disposition is ignored because there is
						// nothing left to restart.
						cancelFill(null);

						if (listener != null)
						{
							BufferFillEvent bfe = new BufferFillEvent(this,
									BufferFillEvent.BUFFER_ABORT, 0, 0, null, -1);

							try
							{
								listener.onBufferReset(bfe);
							}
							catch (Exception ex)
							{
								LogSupport.exception(this,"restartFill",ex,true);
							}
						}
						URLFillErrorEvent ev;
						if (t instanceof FatalConnectionError) {
							ev = new URLFillErrorEvent(this, URLFillErrorEvent.READ_ERROR, null,
									t.getLocalizedMessage(), URLFillErrorEvent.DISPOSITION_CANCEL);
						} else {
							ev = new URLFillErrorEvent(this, URLFillErrorEvent.READ_ERROR, t, URLFillErrorEvent.DISPOSITION_CANCEL);
						}
						try {
							fireURLFillErrorListener(ev);
						} 
						catch (Throwable e) {
						}

						return;
					}

					LogSupport.message(this, "restartFill", "Error opening connection: " + t);
				}
			}

			if (listener != null)
			{
				try
				{
					BufferFillEvent bfe = new BufferFillEvent(this,
							BufferFillEvent.BUFFER_RESET, 0, length, null, -1);

					listener.onBufferReset(bfe);
				}
				catch (Exception ex)
				{
					LogSupport.exception(this,"restartFill",ex,true);
				}
			}

			// This runs on the old filler thread, which returns after this call. writePosition = 0
			// makes the new thread overwrite the cache from the start.
			Thread t = new WorkerThread(this,"URL Filler Thread " + ++restartCount);
			t.start();
			fillThread = t;
			buffering = true;
			fillComplete = false;
			writePosition = 0;

			lock.notify();
		}

	}

	/**
	 * The thread method that does the actual downloading of all the data.
	 * This runs until the data download has completed, fails, or is cancelled
	 * by the listener.
	 */
	public void run()
	{
		InputStream fill = fillStream;
		RandomAccessFile out = in;
		byte[] buf = new byte[8192];
		int nread = 0;
		long totalRead = 0;

		try
		{
			while (true)
			{
				// An interrupt from close() ends the loop with fillError set and goes to the
				// normal finishing steps.
				if (Thread.interrupted())
				{
					LogSupport.message(this,"run","Data download interrupted.");
					fillError = new InterruptedException("Data download interrupted.");
					break;
				}

				try
				{
					nread = 0;

					try
					{
						nread = fill.read(buf);
						if (nread < 0)
							break;
					}
					catch (EOFException ignored)
					{
						break;
					}
					catch (Throwable t)
					{
						LogSupport.error(this,"run","Read error while downloding " +
								source + " to " + file + ": " + Debug.getStackTrace(t));

						// Mask 9 allows cancel or restart. If "continue" is ever chosen, nread
						// stays 0 and the next pass just reads again.
						URLFillErrorEvent ev = new URLFillErrorEvent(this,
								URLFillErrorEvent.READ_ERROR, t, URLFillErrorEvent.DISPOSITION_CANCEL | URLFillErrorEvent.DISPOSITION_RESTART);

						fireURLFillErrorListener(ev);
					}

					totalRead += nread;

					// Notify listeners.
					if (listener != null)
					{
						try
						{
							BufferFillEvent ev = new BufferFillEvent(this,
									BufferFillEvent.BUFFER_WRITE,
									totalRead,length,buf,nread);
							listener.onBufferWrite(ev);
						}
						catch (FillDispositionException dispEx)
						{
							// Lets a buffer listener steer the fill directly by throwing a
							// disposition.
							throw dispEx;
						}
						catch (Throwable t)
						{
							LogSupport.error(this,"run","Parser error while downloding " +
									source + " to " + file + ": " + Debug.getStackTrace(t));

							// Mask 1: a listener failure can only cancel.
							URLFillErrorEvent ev = new URLFillErrorEvent(this,
									URLFillErrorEvent.OTHER_ERROR, t, URLFillErrorEvent.DISPOSITION_CANCEL);
							fireURLFillErrorListener(ev);
						}
					}

					// Thread-safe write to the file.
					try
					{
						synchronized (lock)
						{
							// Readers move the file pointer under the same lock, so each write
							// seeks back to the end of cached data first.
							out.seek(writePosition);
							out.write(buf,0,nread);
							writePosition += nread;
							lock.notify();
						}
					}
					catch (Throwable t)
					{
						LogSupport.error(this,"run","Write error while downloding " +
								source + " to " + file + ": " + Debug.getStackTrace(t));

						URLFillErrorEvent ev = new URLFillErrorEvent(this,
								URLFillErrorEvent.WRITE_ERROR, t, URLFillErrorEvent.DISPOSITION_CANCEL);
						fireURLFillErrorListener(ev);
					}
				}
				catch (RetryFillException rsfe)
				{
					// A retry is treated as a full restart.
					throw new RestartFillException(); // Restart on retry.
				}
			}
		}
		catch (RestartFillException rsfe)
		{
			restartFill(fill);
			return;
		}
		catch (RetryFillException rsfe)
		{
			restartFill(fill);
			return;
		}
		catch (CancelFillException cfe)
		{
			cancelFill(fill);
			return;
		}
		catch (Throwable t)
		{
			// Should never happen.  Try to fire the error to listeners, then cancel.
			try
			{
				// Mask 2 (continue only) just reports the error. The fill is cancelled whatever
				// the listeners choose.
				URLFillErrorEvent ev = new URLFillErrorEvent(this,URLFillErrorEvent.WRITE_ERROR,t,URLFillErrorEvent.DISPOSITION_CONTINUE);
				fireURLFillErrorListener(ev);
			}
			catch (FillDispositionException fdex)
			{
			}
			catch (Throwable t2)
			{
				LogSupport.exception(this,"run",t2,true);
				LogSupport.exception(this,"run",t,true);
			}

			fillError = t;
			cancelFill(fill);
			return;
		}

		if (UtilDebug.URL_INFO.show())
			LogSupport.message(this,"run","Downloaded: " + totalRead + " / " + expected + ", " +
					"Cached: " + writePosition + " / " + expected);

		// Attempt to restore file pointer
		synchronized (lock)
		{
			try
			{
				// The filler's writes moved the file pointer. Putting it back at the reader's
				// position lets direct reads carry on from there after buffering ends.
				out.seek(position);
			}
			catch (IOException ignored)
			{
			}

			try
			{
				length = out.length();
			}
			catch (IOException ignored)
			{
			}

			if (length != writePosition)
				LogSupport.error(this,"run","Backing file length (" + length +
						" bytes) differs from download length (" +
						writePosition + " bytes)");

			// If the length was unknown before, take the final Content-Length,
			// or else the amount of data downloaded.
			if (expected < 0)
			{
				// A negative length stays unknown even now. In that case the cached byte count
				// becomes the expected length.
				long postContentLen = connection.getContentLength();
				if (postContentLen >= 0)
					expected = postContentLen;
				else
					expected = length;

				if (UtilDebug.URL_INFO.show())
					LogSupport.message(this,"run","Finalizing expected length: " + expected);
			}

			if (length < expected)
			{
				String msg     = "Incomplete download: " + length + " / " + expected;
				String userMsg = i18n.getString(StringsProperties.RANDOMACCESSURL_INCOMPLETE,""+length,""+expected);


				LogSupport.error(this,"run",msg);

				// Mask 10 allows continue or restart. Continuing accepts the short data as the
				// whole.
				URLFillErrorEvent ev = new URLFillErrorEvent(this,
						URLFillErrorEvent.READ_ERROR, new RuntimeException(msg),
						userMsg,
						URLFillErrorEvent.DISPOSITION_CONTINUE | URLFillErrorEvent.DISPOSITION_RESTART);

				try
				{
					fireURLFillErrorListener(ev);
				}
				catch (RestartFillException fdex)
				{
					restartFill(fill);
					return;
				}
				catch (FillDispositionException fdex)
				{
				}
			}

			if (listener != null)
			{
				try
				{
					BufferFillEvent bfe = new BufferFillEvent(this,
							BufferFillEvent.BUFFER_DONE,
							length, length, null, -1);
					listener.onBufferDone(bfe);
				}
				catch (RestartFillException fdex)
				{
					restartFill(fill);
					return;
				}
				catch (FillDispositionException fdex)
				{
				}
				catch (Exception ex)
				{
					LogSupport.exception(this,"run",ex,true);
				}
			}

			// Finalizes the fill: buffering ends and length becomes writePosition.
			cancelFill(fill);
			return;
		}
	}


	/**
	 * Private constructors mean only this class creates these. Listeners choose a disposition on
	 * the event instead.
	 */
	public static class FillDispositionException extends RuntimeException
	{
		private FillDispositionException(String msg)
		{
			super(msg);
		}
	}

	public static class RestartFillException extends FillDispositionException
	{
		private RestartFillException()
		{
			super("Restart fill thread.");
		}
	}

	public static class RetryFillException extends FillDispositionException
	{
		private RetryFillException()
		{
			super("Retry fill from checkpoint.");
		}
	}

	public static class CancelFillException extends FillDispositionException
	{
		private CancelFillException()
		{
			super("Cancel fill thread.");
		}
	}

	/**
	 * An inner class so it can use the enclosing instance's i18n for the localized message.
	 */
	public class FatalConnectionError extends RuntimeException {
		private String localizedMsg;
		private FatalConnectionError(int statusCode, String statusMsg) {
			super("HTTP connection failed: " + statusCode + " -- " + statusMsg);
			localizedMsg = i18n.getString(StringsProperties.RANDOMACCESSURL_HTTPERRORMSG,""+statusCode,statusMsg);
		}

		@Override
		public String getLocalizedMessage() {
			return localizedMsg;
		}
	}
}
