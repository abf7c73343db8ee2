package com.dormelio.compatibility.attendeeService;

import com.dormelio.compatibility.CThread;
import com.dormelio.thinClient.AttendeeIOPacketUtils;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Singleton selector thread that accepts attendee connections, reads length-prefixed packets and
 * hands them to at most MAX_WORKERS worker threads.
 */
public class AttendeeIO extends CThread {

	/**
	 * Default attendee port.
	 */
	public static final int DEFAULT_ATTENDEE_PORT = 8081;

	/**
	 * The maximum number of worker threads.
	 */
	public static final int MAX_WORKERS = 5;

	/**
	 * Input buffer size for client connection.
	 */
	public static final int INPUT_BUFFER_SIZE = 4096;

	/**
	 * Output buffer size for client connection. This much data is provided
	 * for buffered output	
	 */
	public static final int OUTPUT_BUFFER_SIZE = 65536;

	/**
	 * How much buffer to leave in output buffer after writing.
	 */
	public static final int BUFFER_PAD = 2048;


	/**
	 * This is the port on which to listen for connections on.
	 */
	private static int attendeePort = -1;


	/**
	 * SimpleDateFormat keeps mutable state, so decodeTime formats only while holding its monitor.
	 */
	private static DateFormat formatDate =
		new SimpleDateFormat("yyyy MMM dd HH:mm:ss", Locale.US);

	/**
	 * The server socket channel object.
	 */
	private static ServerSocketChannel ssc = null;

	/**
	 * The selector which manages the channels.
	 */
	private static Selector selector = null;

	/**
	 * Semaphore to manage IO to the selector.
	 */
	private static Object ioLock = new Object() {
	};

	/**
	 * The only instance of this class.
	 */
	private static AttendeeIO instance = null;

	/**
	 * Is this thread running?
	 */
	private static boolean running = false;

	/**
	 * Map between selection keys and Connection objects.  Necessary to find
	 * the correct object to read/write to based on the channel.
	 */
	private static Hashtable selectionMap = new Hashtable();

	/**
	 * This is the worker pool which will process the work on packets read;
	 * each queue corresponds to a ClientConnection. Each
	 * connection object is also placed into a queue so FIFO
	 * calling of processChannelInput can be maintained.
	 */
	private Hashtable connectionWorkQueues = new Hashtable();
	/**
	 * Holds connections with work that no worker has claimed. A connection has an entry in
	 * connectionWorkQueues from its first queued packet until a worker drains its queue, so only
	 * one worker handles it at a time and its packets stay in order.
	 */
	private LinkedList connectionWork = new LinkedList();
	/**
	 * Most recently accepted channel; stopRun closes only this one, and cleanup closes the others.
	 */
	private SocketChannel socketChannel = null;
	private Object workerLock = new Object() {
	};

	/**
	 * These lists keep track of which worker threads are working and which
	 * ones are waiting.
	 */
	private LinkedList waitingThreads = new LinkedList();
	private LinkedList workingThreads = new LinkedList();
	/**
	 * Used only to number worker thread names.
	 */
	private int workerNumber = 1;
	private ThreadGroup threadGroup = new ThreadGroup("Connection Worker Pool");


	/**
	 * Private constructor - there's only one of these. This
	 * keeps track of all threads and ClientConnections that are being monitored.
	 */
	private AttendeeIO() {
		// Daemon, so the selector thread does not keep the JVM alive.
		setDaemon(true);
		setName("AttendeeIO Selector Thread");
	}


	/**
	 * This method is used to return the only instance of this class.
	 *
	 * @return AttendeeIO instance
	 */
	public static AttendeeIO getInstance() {
		if (instance == null) { instance = new AttendeeIO(); }
		return instance;
	}

	/**
	 * This returns the number of "busy" client connections.
	 */
	public int busyConnectionCount() {
		// Counts only unclaimed connections; one a worker has already taken is not included.
		return connectionWork.size();
	}


	/**
	 * Called to check whether the selection thread is operating.
	 */
	public static boolean isRunning() {
		return running && instance != null;
	}


	/**
	 * This returns the port the attendeeIO is listening on.
	 */
	public static int getAttendeePort() {
		return attendeePort;
	}


	/**
	 * Sets the attendeePort to listen for new attendees. Any previously
	 * registered server socket is closed, a new one is bound and registered
	 * with the selector, and the selection thread is started if it is not
	 * running yet.
	 *
	 * @param newAttendeePort the port number to be set, 0 for the default port
	 * @param searchLimit the number of successive ports to try
	 */
	public static void setAttendeePort(int newAttendeePort, int searchLimit) {

		int oldAttendeePort = attendeePort;
		if (newAttendeePort == 0) { attendeePort = DEFAULT_ATTENDEE_PORT; } else { attendeePort = newAttendeePort; }

		if (attendeePort == oldAttendeePort) { return; }

		synchronized (ioLock) {
			try {
				if (instance == null) { getInstance(); }
				if (selector == null) { selector = Selector.open(); }

				// Close out any old server sockets
				if (ssc != null) {
					// Cancels the old server key and wakes select() so the cancelled key is
					// dropped on its next pass.
					Iterator iter = selector.keys().iterator();
					while (iter.hasNext()) {
						SelectionKey key = (SelectionKey)iter.next();
						if (key.channel() == ssc) {
							key.channel().close();
							key.cancel();
							selector.wakeup();
						}
					}
				}

				// Try successive ports until one binds or the search limit is reached.
				for (int i = searchLimit; i > 0; --i) {
					try {
						ssc = ServerSocketChannel.open();
						ssc.socket().bind(new InetSocketAddress(attendeePort));
						// A channel must be non-blocking before it is registered with a selector.
						ssc.configureBlocking(false);
						break;
					} catch (IOException ex) {
						attendeePort++;
						if (i <= 1) { throw ex; }
					}
				}

				ssc.register(selector, SelectionKey.OP_ACCEPT);

				// running is set before start so the run loop does not exit at once. A thread that
				// has run is replaced, since Thread rejects a second start.
				if (!running) {
					running = true;
					if (!instance.isAlive()) {
						if (instance.getState() != Thread.State.NEW) {
							instance = new AttendeeIO();
						}
						instance.start();
					}
				}

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} // synchronized (ioLock)
	}

	/**
	* Sets the default attendee port.
	*/
	public static void setDefaultAttendeePort() {
		// A search limit of 1 tries only one port.
		setAttendeePort(AttendeeIO.DEFAULT_ATTENDEE_PORT, 1);
	}
	

	/**
	 * This is how to stop the run.
	 */
	public void stopRun() {
		synchronized (ioLock) {
			if (socketChannel != null) {
				try {
					socketChannel.close();
				} catch (IOException ex) {

				}
			}
			running = false;

			//  Wake up the selector. If the attendeePort is set and no one
			// ever connects, then the select() will stay active.
			if(selector != null && selector.isOpen()) {
				// select() only returns for ready keys or a wakeup, so without this the loop would
				// never see running turn false.
				selector.wakeup();
			}
		}
	}


	/**
	 * This method is called to close sockets and prevent further connections.
	 */
	private void cleanup() {
		if (ssc != null) {
			synchronized (ioLock) {
				// Closes every registered channel, including the server socket.
				Iterator iter = selector.keys().iterator();
				while (iter.hasNext()) {
					SelectionKey key = (SelectionKey)iter.next();
					if (key.channel() != null && key.channel().isOpen()) {
						try { key.channel().close(); } catch (IOException ioe) { }
					}
				}
			}

			try { ssc.close(); } catch (IOException ioe) { }
		}
	}


	/**
	 * This method is called to read work and queue it up for processing.
	 */
	private void queueWork(SelectionKey key) throws IOException {
		ClientConnection connection = (ClientConnection)selectionMap.get(key);
		if (connection == null)
			throw new RuntimeException("AttendeeIO.queueWork, cannot find Connection for key: " + key.hashCode());

		// Drains every complete packet already buffered, one ClientWork each.
		while (isPacketAvailable(connection)) {

			// If we got this far, a packet is ready to be processed so create work
			// object.
			ClientWork work = new ClientWork(connection, getPacket(connection));

			synchronized (workerLock) {
				// If this is the only work for the connection, hand it to a worker.
				LinkedList workQueue = (LinkedList)connectionWorkQueues.get(connection);
				// With no queue, no worker owns the connection, so it goes into connectionWork.
				// Otherwise the worker that owns it, or the waiting entry, picks up the appended
				// work.
				if (workQueue == null) {
					workQueue = new LinkedList();
					connectionWorkQueues.put(connection, workQueue);

					// Add the connection to the top of the fairness queue.
					connectionWork.addFirst(connection);
					workQueue.addLast(work);

					// Start a new worker if none are waiting and the pool is not
					// full; otherwise wake up a waiting one.
					if (waitingThreads.isEmpty() && workingThreads.size() < MAX_WORKERS) {
						WorkerThread worker =
							new WorkerThread("AttendeeIO worker " + workerNumber++);
						workingThreads.add(worker);
						worker.start();

					} else if (!waitingThreads.isEmpty()) {
						WorkerThread worker = (WorkerThread)waitingThreads.removeFirst();
						workingThreads.addFirst(worker);
						// The worker waits on its own monitor, which notify requires holding.
						synchronized (worker) {
							worker.notify();
						}
					}
				} else {
					workQueue.addLast(work);
				}
			}
		}
	}

	/**
	 * The method determines if we have a complete packet to process.
	 */
	private boolean isPacketAvailable(ClientConnection connection) throws IOException {
		int packetLength = 0;

		// If there was a partial read in this connection, it's up to us to do more
		// reads and find a complete packet to process.
		ByteBuffer buffer = connection.getInputBuffer();
		int read = 0;
		do {
			// Reads until nothing more is available or the buffer is full. -1 means the peer
			// closed, and run() cancels the key on the resulting IOException.
			read = connection.getChannel().read(buffer);
			if (read < 0) { throw new EOFException("EOF on socket: " + connection.getChannel().hashCode()); }
		} while (read > 0);
		if (buffer.position() > 2) {
			int oldPosition = buffer.position();
			// Peeks at the big-endian length prefix and restores the position, so the buffer stays
			// ready for the next read.
			buffer.position(0);
			packetLength = (int)buffer.getShort();
			buffer.position(oldPosition);
			// The length includes its own 2 bytes and is read signed, so values above 32767 come
			// out negative and are rejected. A packet must fit in the input buffer.
			if (packetLength < 2 || packetLength > buffer.capacity()) {
				throw new IOException("Invalid packet length " + packetLength + " on socket: " + connection.getChannel().hashCode());
			}
			if (buffer.position() >= packetLength) return true;
		}
		return false;
	}

	/**
	 * The method extracts a packet from the input buffer.
	 */
	private byte[] getPacket(ClientConnection connection) {
		byte[] packet = null;
		// Advance the input buffer past this packet.
		ByteBuffer buffer = connection.getInputBuffer();
		int oldPosition = buffer.position();
		buffer.position(0);
		short packetLength = buffer.getShort();
		// The payload excludes the 2-byte prefix. Example: a length of 10 gives 8 bytes.
		packet = new byte[packetLength - 2];
		buffer.get(packet);
		int newPosition = buffer.position();
		buffer.compact();
		// compact moves the bytes after the packet to the front. Example: 30 bytes buffered and a
		// 10-byte packet leave position at 20.
		buffer.position(oldPosition - newPosition);
		return packet;
	}


	/**
	 * This starts the thread which loops on the selector.
	 */
	public void run() {
		int selectionCount;

		while (running) {

			try {
				selectionCount = selector.select();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				running = false;
				break;
			}

			// Zero follows a wakeup, for example from stopRun or a port change, so running is
			// checked again.
			if (selectionCount == 0) continue;

			synchronized (ioLock) {
				Set selectedKeys = selector.selectedKeys();
				Iterator iter = selectedKeys.iterator();
				while (iter.hasNext()) {
					SelectionKey key = (SelectionKey)iter.next();
					try {
						if (key.isAcceptable()) {
							acceptConnection(key);
						}
						if (key.isReadable()) {
							queueWork(key);
						}
						if (key.isWritable()) {
							performOutput(key);
						}
					} catch (IOException ioe) {
						// An IOException drops only this key's connection; the other keys are still handled.
						key.cancel();
						selectionMap.remove(key);
						try { key.channel().close(); } catch (IOException closeIoe) { }
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The selector never clears its selected-key set itself, so without this the
					// key would be handled again.
					iter.remove();
				}
			}
		}

		cleanup();
	}

	/**
	 * This is how we send data back to the client.
	 */
	private void performOutput(SelectionKey key) throws IOException {

		ClientConnection connection = (ClientConnection)selectionMap.get(key);
		if (connection == null)
			throw new RuntimeException("AttendeeIO.queueWork, cannot find Connection for key: " + key.hashCode());


		ByteBuffer buffer = connection.getOutputBuffer();

		// If data is still pending, try to flush it first.
		if (buffer.hasRemaining()) {
			connection.bytesWritten(connection.getChannel().write(buffer));

			// If we still have buffer remaining, then no other work is needed.
			// Otherwise, we'll go ahead and queue up some work.
			if (buffer.hasRemaining()) {
				// Keeps write interest so the selector signals again once the socket can take
				// more.
				synchronized (key) { key.interestOps(key.interestOps() | SelectionKey.OP_WRITE); }
				return;
			}
		} else {
			stopOutput(key);
		}

		// Fill the output buffer.
		buffer.clear();

		// Account for the last block of data transmitted
		connection.accountBlockData();

		// Leaves BUFFER_PAD bytes free for the ack request. Example: with a limit of 65536, data
		// fills at most 63488 bytes.
		while (connection.hasData() && buffer.position() < buffer.limit() - BUFFER_PAD) {
			byte[] data = connection.getData(buffer.limit() - BUFFER_PAD - buffer.position());
			if (data == null) { break; }
			buffer.put(data);

			connection.bytesWritten(data.length);

			if (connection.needsAck()) {
				int nextAckNumber = connection.setAckPoint();
				buffer.put(AttendeeIOPacketUtils.encodeRequestAck(nextAckNumber));
				// Nothing goes past the ack point until the ack request is sent.
				break;
			}
		}

		//  Flip the buffer and send only what we can.
		buffer.flip();
		if (buffer.hasRemaining()) {
			// A single non-blocking write; whatever is left is sent on a later call.
			connection.getChannel().write(connection.getOutputBuffer());
		}

		// If everything was written and the connection has no more data,
		// then we don't want to have a reason to be signaled again or
		// we'll busy wait.
		if (!buffer.hasRemaining() && !connection.hasData()) {
			// clear then flip leaves position and limit at 0, so the next call sees nothing
			// pending.
			buffer.clear();
			buffer.flip();  // leave the buffer empty and flipped
			stopOutput(key);
			return;
		}

		// If the ACK window is closed, then we also want to stop output
		// until an ACK is received.
		if (connection.ackWindowClosed()) {
			// Write interest stays off until something re-enables it via startOutput.
			stopOutput(key);
		} else {
			synchronized (key) { key.interestOps(key.interestOps() | SelectionKey.OP_WRITE); }
		}
	}


	/**
	 * Called when a new connection request is detected.
	 */
	private void acceptConnection(SelectionKey key) {
		ClientConnection connection = null;
		try {
			if (key.channel() != null) {
				// On a non-blocking server channel, accept returns null when no connection is
				// pending.
				socketChannel = ssc.accept();
				if (socketChannel != null) {
					// Create a Connection object to keep track of the channel
					// after configuring it as non-blocking.
					socketChannel.configureBlocking(false);
					connection = new ClientConnection(socketChannel);

					// Register our new SocketChannel with the selector for
					// reading and writing.
					socketChannel.register(selector,
							(SelectionKey.OP_READ | SelectionKey.OP_WRITE), connection);
					// performOutput and queueWork look connections up by this key.
					selectionMap.put(socketChannel.keyFor(selector), connection);

					// Tell the AttendeeService about the new connection.
					AttendeeService.addClient(connection);
				}
			}

		} catch (IOException ioe) {
		}

	}


	/**
	 * Gets the key for a given SocketChannel, only if the selector exists.
	 */
	public static SelectionKey getSelectionKey(SocketChannel sc) {
		// keyFor returns null when the channel is not registered with this selector.
		return selector != null ? sc.keyFor(selector) : null;
	}

	/**
	 * This method is called to start output on a connection and wake up the
	 * selector to make sure it gets noted quickly. The channel is closed if
	 * it has no valid key.
	 */
	public static void startOutput(SocketChannel sc) {
		if (!sc.isOpen()) { return; }
		SelectionKey key = getSelectionKey(sc);
		if (key != null && key.isValid()) {
			// interestOps is read-modified-written under the key's monitor, as in stopOutput and
			// performOutput, so concurrent updates do not drop bits.
			synchronized (key) {
				try {
					// Skips the wakeup when write interest is already set.
					if ((key.interestOps() & SelectionKey.OP_WRITE) == 0) {
						key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
						// Interest changes take effect at the next select, so the wakeup applies
						// this one promptly.
						selector.wakeup();
					}
				} catch (CancelledKeyException cke) {
					try {
						sc.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		} else {
			try {
				sc.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Call this method when the output buffer is full or no more data is
	 * available.
	 */
	private void stopOutput(SelectionKey key) {
		synchronized (key) { key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE); }
	}

	// ========================= Inner Class WorkerThread =========================

	class WorkerThread extends CThread {
		boolean running = true;
		boolean waiting = false;

		/**
		 * This is the corresponding constructor for the WorkerThread.
		 */
		public WorkerThread(String threadName) {
			super(AttendeeIO.this.threadGroup, threadName);
			setDaemon(true);
		}


		/**
		 * This method is called to terminate the WorkerThread.
		 */
		public void stopWorker() {
			running = false;
			synchronized (this) {
				if (waiting) {
					notify();
				}
			}
		}

		public void run() {
			ClientWork work = null;
			ClientConnection connection = null;
			for (; ; ) {
				synchronized (workerLock) {

					// Retrieve the work to be done: keep working on the current
					// connection if it is not finished, otherwise grab the next
					// one from the top of the queue.
					if (connection != null || !connectionWork.isEmpty()) {
						if (connection == null) {
							connection = (ClientConnection)connectionWork.removeFirst();
						}

						// Get the next available packet
						LinkedList workQueue = (LinkedList)connectionWorkQueues.get(connection);
						work = (ClientWork)workQueue.removeFirst();
					}
				}

				if (work != null) {
					try {
						// Process the packet.
						work.getClientConnection().processChannelInput(work.getPacket());
					} finally {
						work = null;
						synchronized (workerLock) {
							// If the work queue is empty, remove it and give up the connection.
							LinkedList workQueue = (LinkedList)connectionWorkQueues.get(connection);
							if (workQueue.isEmpty()) {
								connectionWorkQueues.remove(connection);
								connection = null;
							}
						}
					}
				}
				// If at this point there is nothing to do, then put us in the waiting
				// list and wait to be reused.
				if (connection == null && connectionWork.isEmpty()) {
					// Holding this monitor while joining waitingThreads keeps queueWork from
					// notifying before wait() releases it, so the wakeup is not lost.
					synchronized (this) {
						synchronized (workerLock) {
							// Work queued since the check above is taken on the next pass.
							if (!connectionWork.isEmpty()) { continue; }
							workingThreads.remove(this);
							waitingThreads.addFirst(this);
						}
						try {
							waiting = true;
							wait();
							// stopWorker clears running before notifying, so a stopped worker
							// exits here.
							if (!running) { return; }
						} catch (InterruptedException ie) {
						}
						waiting = false;
					}
				}

				if (!running) break;

			}
		}
	}

	// ========================= Utility Methods =========================

	/**
	 * This is a utility method which returns all the Ops this key has as
	 * a String. This is for debugging purposes.
	 */
	private static String keyIsOps(int opsProvided) {
		StringBuffer buf = new StringBuffer("Ops: " + opsProvided + ", ");
		// Example: ops 5 is OP_READ | OP_WRITE and gives "Ops: 5, Read, Write".
		int[] ops = { SelectionKey.OP_ACCEPT, SelectionKey.OP_CONNECT,
				SelectionKey.OP_READ, SelectionKey.OP_WRITE };
		String[] opsName = { "Accept", "Connect", "Read", "Write" };
		for (int i = 0; i < ops.length; i++) {
			if ((opsProvided & ops[i]) != 0) {
				buf.append(opsName[i]);
				// Clearing each matched bit lets the separator appear only when more bits follow.
				opsProvided &= ~ops[i];
				if (opsProvided != 0) buf.append(", ");
			}
		}
		return buf.toString();
	}


	/**
	 * Decodes an absolute time and returns a string representing the time
	 * as a date for debugging purposes
	 */
	public static String decodeTime(long time) {
		String timeString = "";
		// Not zero-padded. Example: 1005 gives a suffix of ".5".
		long milliseconds = time % 1000;
		Date date = new Date(time);

		//  Assure the date will always be translated using the current
		// default time zone.
		synchronized (formatDate) {
			// The shared formatter is reset to the current default time zone on every call, under
			// its lock.
			formatDate.setTimeZone(TimeZone.getDefault());
			timeString = formatDate.format(date);
		}

		return timeString + "." + milliseconds;
	}


	/**
	 * Logs a debug line for a channel and its key to standard error.
	 */
	public static void logDebugOutput(String module,
									  SelectableChannel sc,
									  SelectionKey key,
									  String text,
									  long timeIn) {

		// A timeIn of 0 means the current time.
		long time = timeIn != 0 ? timeIn : System.currentTimeMillis();

		// If we've been provided with a key, then log the ops of the key.
		String logTime = decodeTime(time);
		String keyString;
		if (key != null) {
			keyString = key + ": interestOps: " + keyIsOps(key.interestOps()) +
					", readyOps: " + keyIsOps(key.readyOps());
		} else {
			keyString = "null";
		}
		System.err.println(logTime + ": module: " + module + ": channel : " + sc + ": key: " + keyString + ": " + text);
		System.err.flush();
	}

}
