package com.dormelio.net.http;

import com.sun.java.util.collections.LinkedList;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

/**
 * A circular buffer implementation. This class provides a byte-based circular FIFO akin to
 * {@link java.io.PipedInputStream}/{@link java.io.PipedOutputStream} but doesn't require
 * tight association between streams.
 */
public class CircularBuffer
{
	public static final int DONT_THROW = 0;
	public static final int THROW_ON_READ = 1;
	public static final int THROW_ON_WRITE = 2;

	/**
	 * A null buffer is the closed state; isClosed() and both wait loops test for it.
	 */
	private byte buffer[] = null;
	private int size;
	private int head;
	private int tail;
	/**
	 * Count of unread bytes, 0..size. head (next read) and tail (next write) are equal both when
	 * empty and when full, so only avail tells those two apart.
	 */
	private int avail;
	private int timeout;
	/**
	 * Every field is guarded by this one monitor, so a notify may wake a reader or a writer and
	 * each waiter re-tests its own condition.
	 */
	private Object lock = new Object();
	private int exceptionMode = 0;
	private LinkedList exceptionQueue = new LinkedList();
	private boolean closeOnDrain = false;

	/**
	 * Construct a new instance with a given size.
	 *
	 * @param length the size of the internal circular buffer.
	 */
	public CircularBuffer (int length)
	{
		size = length;
		buffer = new byte[size];

		head = 0;
		tail = 0;
		avail = 0;
		timeout = 0;
	}

	/**
	 * Set the amount of time we're willing to block in msec when attempting to read. If an
	 * attempted read times out an {@link InterruptedIOException} is thrown. If the timeout is 0
	 * reads block until data is available, or end-of-stream condition occurs.
	 *
	 * @param msec the number of milliseconds to wait while blocked on a read.
	 */
	public void setReadTimeout(int msec)
	{
		timeout = msec;
	}

	/**
	 * Return the amount of time we're willing to wait for a read to succeed. If timeout is 0 reads
	 * block until data is available or eof occurs.
	 *
	 * @return the timout in msec.
	 */
	public int getReadTimeout()
	{
		return timeout;
	}

	/**
	 * Ascertain the current {@link IOException} handling mode.
	 */
	public int getExceptionMode()
	{
		return exceptionMode;
	}

	/**
	 * Set the behavior of the instance when set via {@link #post(IOException)}.
	 *
	 * @param mode one of {@link #DONT_THROW}, {@link #THROW_ON_READ} or {@link #THROW_ON_WRITE}.
	 */
	public void setExceptionMode(int mode)
	{
		exceptionMode = mode;
	}

	/**
	 * Read the next byte from the stream.
	 *
	 * @return the next byte or -1 if end of stream is reached.
	 */
	public int read() throws IOException
	{
		synchronized (lock)
		{
			try
			{
				waitNotEmpty();
			} catch (EOFException ex)
			{
				/// End of stream -> -1 at end of stream only.
				return -1;
			}

			// Masking with 0xff returns stored 0xFF as 255 rather than -1, which callers would
			// take as end of stream.
			int value = buffer[head++] & 0xff;

			if (head == size) head = 0;

			// The post-decrement compares the count before the read, so only the step down from
			// full wakes a writer blocked in waitNotFull().
			if (avail-- == size) lock.notify();

			return value;
		 }
	}

	/**
	 * Read the next buffer full or less of data from the stream.
	 *
	 * @param buf the buffer to copy data from the stream into.
	 * @param off the offset in buf where data should be copied to.
	 * @param len the maximum amount of data to read.
	 *
	 * @return the actual amount of data read or -1 if end of stream is reached.
	 */
	public int read(byte buf[], int off, int len) throws IOException
	{
		int nRead = 0;

		synchronized (lock)
		{
			try
			{
				waitNotEmpty();
			} catch (EOFException ex)
			{
				/// If we're at eof -> an eof on read.
				return -1;
			}

			/// Check and see if we were full before the read so we know if we should notify
			/// waiter's on our lock.
			boolean wasFull = avail == size;

			/// The data may wrap around the end of the circular buffer, so it is read in up to
			/// 2 pieces: first up to the end of the buffer, then from the beginning only if
			/// more data is needed to satisfy the read.
			int nBytes = Math.min(avail, len);
			// Clamp to the end of the array. Example: size 8, head 6, avail 5, len 10 gives 2
			// bytes from 6..7, head wraps to 0, then 3 more.
			nBytes = Math.min(nBytes, size - head);
			System.arraycopy(buffer, head, buf, off, nBytes);
			off += nBytes;
			len -= nBytes;
			head += nBytes;
			avail -= nBytes;

			nRead += nBytes;

			if (head == size) head = 0;

			nBytes = Math.min(len, avail);

			if (nBytes > 0)
			{
				System.arraycopy(buffer, head, buf, off, nBytes);
				off += nBytes;
				len -= nBytes;
				head += nBytes;
				avail -= nBytes;

				nRead += nBytes;
			}

			if (wasFull)
				lock.notify();
		}

		return nRead;
	}

	/**
	 * Write a byte to the stream.
	 *
	 * @param value the byte to write to the stream.
	 */
	public void write(int value) throws IOException
	{
		synchronized (lock)
		{
			waitNotFull();

			buffer[tail++] = (byte)value;

			if (tail == size) tail = 0;

			// Only the step up from empty wakes a reader blocked in waitNotEmpty().
			if (avail++ == 0) lock.notify();
		}
	}

	/**
	 * Write the given buffer full of data into the stream. This calls returns when all of the
	 * data has been copied to the stream.
	 *
	 * @param buf the buffer of data to write to the stream.
	 * @param off the offset where write should begin coping from the given buffer.
	 * @param len the amount of data to write to the stream.
	 */
	public void write(byte buf[], int off, int len) throws IOException
	{
		synchronized (lock)
		{
			// One pass writes at most the current free space, so the loop repeats, blocking in
			// waitNotFull() until all len bytes are stored.
			while (len > 0 && buffer != null)
			{
				int nBytes = 0;
				waitNotFull();

				// Sampled after waiting so a reader blocked on the empty buffer is woken once
				// data lands.
				boolean wasEmpty = avail == 0;

				/// The free space may wrap around the end of the circular buffer, so it is
				/// written in up to 2 pieces: first up to the end of the buffer, then at the
				/// beginning only if more room is needed to satisfy the write.
				nBytes = Math.min(size - avail, len);
				// Example: size 8, tail 6, avail 2, len 10 gives 6 free bytes: 2 at 6..7, tail
				// wraps to 0, then 4 more; the other 4 wait for the next pass.
				nBytes = Math.min(size - tail, nBytes);
				System.arraycopy(buf, off, buffer, tail, nBytes);
				off += nBytes;
				len -= nBytes;
				tail += nBytes;
				avail += nBytes;

				if (tail == size) tail = 0;

				nBytes = Math.min(size - avail, len);

				if (nBytes > 0)
				{
					System.arraycopy(buf, off, buffer, tail, nBytes);
					off += nBytes;
					len -= nBytes;
					tail += nBytes;
					avail += nBytes;
				}

				if (wasEmpty)
					lock.notify();
			}
		}
	}

	/**
	 * Ascertain the amount of data available in the stream for reading.
	 *
	 * @return the amount of data available to be read.
	 */
	public int available()
	{
		synchronized(lock)
		{
			return avail;
		}
	}

	/**
	 * Close our buffer. If the exception queue is empty or the read buffer is empty close now
	 * releasing any waiters and freeing the buffer. Otherwise defer close until the exception queue
	 * is empty and the read buffer is drained.
	 */
	public void close()
	{
		synchronized (lock)
		{
			/// If nothing to drain or nothing in the buffer close now and release waiters.
			if (exceptionQueue.isEmpty())
			{
				buffer = null;
				lock.notifyAll();
			} else
			{
				if (avail == 0)
				{
					buffer = null;
					lock.notifyAll();
				} else
				{
					/// Otherwise we must finish draining the read buffer first.
					closeOnDrain = true;
				}
			}
		}
	}

	/**
	 * Ascertain whether or not the buffer has been closed.
	 *
	 * @return true if the stream is gone.
	 */
	public boolean isClosed()
	{
		boolean isClosed = false;

		synchronized (lock)
		{
			isClosed = (buffer == null);
		}

		return isClosed;
	}

	/**
	 * Attach the given exception to the stream. The behaviour of this call depends on the exception
	 * handling mode of the buffer. In {@link #DONT_THROW} mode the exception is queued but not
	 * raised. In {@link #THROW_ON_READ} mode the exception is raised during the next read call and
	 * in {@link #THROW_ON_WRITE} mode the exception is raised during the next write call. In all
	 * cases this method will cause any reader blocked on the buffer to wake and raise the exception
	 * if the mode permits.
	 *
	 * @param ex the exception to queue and post to the circular buffer's configured mode.
	 */
	public void post(IOException ex)
	{
		synchronized (lock)
		{
			exceptionQueue.addLast(ex);
			lock.notifyAll();
		}
	}

	/**
	 * Test the exception queue for an exception and throw it if any is found, the buffer is
	 * empty and the circular buffer is in {@link #THROW_ON_READ} exception mode.
	 *
	 * @throws IOException if there is a queued exception and the buffer is configured for
	 * {@link #THROW_ON_READ} exception handling.
	 */
	private void exceptionCheck() throws IOException
	{
		// The queued exception is raised only once the buffer is empty, so data written before the
		// post() is still delivered first.
		if (!exceptionQueue.isEmpty() && avail == 0 && exceptionMode == THROW_ON_READ)
		{
			IOException ex = (IOException)exceptionQueue.removeFirst();

			// A deferred close completes as the exception is handed to the reader that drained the
			// buffer.
			if (closeOnDrain)
			{
				buffer = null;
				closeOnDrain = false;
			}

			throw ex;
		}

		// A deferred close completes once the buffer is drained in any exception mode.
		if (closeOnDrain && avail == 0)
		{
			buffer = null;
			closeOnDrain = false;
		}
	}

	/**
	 * Wait until the buffer is not empty (avail not 0).
	 *
	 * @throws EOFException on end of stream.
	 * @throws InterruptedIOException on interrupt or timeout.
	 * @throws IOException on read error if the buffer is configured for {@link #THROW_ON_READ}
	 * exception handling mode.
	 */
	private void waitNotEmpty() throws IOException
	{
		/// Raise any outstanding exception as an IOException which terminates the read.
		exceptionCheck();

		try
		{
			/// If a timeout is specified we wait, possibly several times, until the timeout
			/// period has elapsed. Otherwise we just wait forever.
			if (timeout > 0)
			{
				long now = System.currentTimeMillis();
				// An absolute deadline keeps early wakeups from extending the total wait. Example:
				// timeout 500, woken after 200, so the next wait is 300.
				long t = now + timeout;
				long delay = timeout;

				/// Wait for data to arrive.
				while (avail == 0 && delay > 0 && buffer != null)
				{
					lock.wait(delay);

					/// Raise any IOException that might have occurred during the wait.
					exceptionCheck();

					now = System.currentTimeMillis();
					delay = t - now;
				}
			} else
			{
				/// Wait for data to arrive.
				while (avail == 0 && buffer != null)
				{
					lock.wait();

					/// Raise any IOException that might have occurred during the wait.
					exceptionCheck();
				}
			}
		} catch (InterruptedException ex)
		{
			throw new InterruptedIOException();
		}

		/// One more set of checks to translate state changes like close() into the right kind of
		/// exception for our caller. Order is important here.
		exceptionCheck();

		if (buffer == null) throw new EOFException();

		/// If there is still no data to read after waiting out our timeout, throw an
		/// InterruptedIOException.
		if (avail == 0) throw new InterruptedIOException();
	}

	/**
	 * Wait until the buffer isn't full (avail != size).
	 *
	 * @throws SocketException on stream close during write.
	 * @throws InterruptedIOException on interrupt.
	 * @throws IOException on exception if the buffer is configured for
	 * {@link #THROW_ON_WRITE} exception handling mode.
	 */
	private void waitNotFull() throws IOException
	{
		/// Raise any exception in the queue immediately if we're configured to respect it mid-write.
		if (!exceptionQueue.isEmpty() && exceptionMode == THROW_ON_WRITE)
		{
			IOException ex = (IOException)exceptionQueue.removeFirst();
			throw ex;
		}

		try
		{
			/// Wait for room in the buffer.
			while (avail == size && buffer != null && !closeOnDrain) lock.wait();

		} catch (InterruptedException ex)
		{
			throw new InterruptedIOException();
		}

		/// See if there is an exception waiting to be raised. We raise any exceptions reguardless
		/// of the exception handling mode here to ensure read/writers are notified of state
		/// changes like end of stream.
		if (!exceptionQueue.isEmpty())
		{
			IOException ex = (IOException)exceptionQueue.removeFirst();
			throw ex;
		}

		/// Raise an exception that the stream has gone away.
		if (buffer == null || closeOnDrain)
			throw new SocketException ("Connection closed");
	}
}
