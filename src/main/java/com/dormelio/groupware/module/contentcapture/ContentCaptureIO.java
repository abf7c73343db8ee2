package com.dormelio.groupware.module.contentcapture;

import com.dormelio.contentcapture.CaptureClientConnection;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureIOPacketUtils;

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
 * NIO Mediator. This class manages the connection between the I/O side of
 * ContentCapture and the rest of the running application. This is the key
 * interface point connecting NIO and the rest of ContentCapture.
 *
 */
public class ContentCaptureIO extends Thread {
  /** Default content capture port */
  public final static int DEFAULT_CAPTURE_PORT = 8081;
  /** Maximum number of worker threads. */
  public final static int MAX_WORKERS = 5;
  /** Input Buffer Size (shared by main thread and all Workers). */
  public final static int INPUT_BUFFER_SIZE = 4096;
  /** Output Buffer Size. */
  public final static int OUTPUT_BUFFER_SIZE = 65536;
  /** Amount of room to reserve in output buffer for control packets. */
  public final static int BUFFER_PAD = 2048;
  /** The port where this application listens for client connections.
      -1 until a port has been set. */
  private static int capturePort = -1;
  private static DateFormat formatDate        =
      new SimpleDateFormat("yyyy MMM dd HH:mm:ss", Locale.US);
  private static ServerSocketChannel ssc      = null;
  private static Selector selector            = null;
  private static Object ioLock                = new Object() {
                                              };
  private static ContentCaptureIO instance    = null;
  private static boolean running              = false;
  private static Hashtable<SelectionKey, CaptureClientConnection> selectionMap =
      new Hashtable<SelectionKey, CaptureClientConnection>();
  private Hashtable<CaptureClientConnection, LinkedList> connectionWorkQueues =
      new Hashtable<CaptureClientConnection, LinkedList>();
  private LinkedList<CaptureClientConnection> connectionWork = new LinkedList<CaptureClientConnection>();
  private SocketChannel socketChannel = null;
  private Object workerLock = new Object() {
                            };
  private LinkedList<WorkerThread> waitingThreads =
      new LinkedList<WorkerThread>();
  private LinkedList<WorkerThread> workingThreads =
      new LinkedList<WorkerThread>();
  private int workerNumber = 1;
  private ThreadGroup threadGroup = new ThreadGroup("Connection Worker Pool");
  private static ContentCapture contentCapture;
  
  /**
   * Called by Guice, via ContentCaptureProviderImpl, to initialize with the created
   * and properly setup ContentCaptureImpl instance
   * 
   * @param localContentCapture content capture instance
   */
  public static void initContentCapture(ContentCapture localContentCapture) {
    contentCapture = localContentCapture;
  }

  /**
   * The <code>ContentCaptureIO</code> is a singleton. Call getInstance() to
   * obtain the reference to the single instance of this class. This superclass
   * <code>Thread</code> is treated as a daemon thread, allowing the
   * application to finish cleaning up and exit when all user Threads have
   * stopped.
   */
  private ContentCaptureIO() {
    setDaemon(true);
    setName("ContentCaptureIO Selector Thread");
  }

  /**
   * Returns a reference to the single instance of this class.
   *
   * @return ContentCaptureIO the singleton instance of this class.
   */
  public static ContentCaptureIO getInstance() {
    if (instance == null) {
      instance = new ContentCaptureIO();
    }

    return instance;
  }

  /**
   * The number of connections that have outstanding work queued.
   *
   * @return int the number of active connections
   */
  public int busyConnectionCount() {
    return connectionWork.size();
  }

  /**
   * Returns the running state of the I/O system.
   *
   * @return <code>true</code> if the I/O system is running
   *          <code>false</code> if the I/O system is <b>NOT</b> running
   */
  public static boolean isRunning() {
    return running && instance != null;
  }

  /**
   * Returns the port ContentCaptureIO is/was listening to.
   *
   * @return int the actual port that was bound
   */
  public static int getCapturePort() {
    return capturePort;
  }

  /**
   * Set the port where ContentCaptureIO listens for new connections. If the
   * connection if already using this port, then the setting is ignored. If a
   * different port is to be used, we first close the old one, then bind a new
   * one.
   *
   * @param newCapturePort    the port to use
   * @param searchLimit       the number of ports to try before giving up
   */
  public static void setCapturePort(int newCapturePort, int searchLimit) {
    int oldCapturePort = capturePort;

    if (newCapturePort == 0) {
      capturePort = DEFAULT_CAPTURE_PORT;
    } else {
      capturePort = newCapturePort;
    }

    if (capturePort == oldCapturePort) {
      return;
    }

    synchronized (ioLock) {
      try {
        if (instance == null) {
          getInstance();
        }

        if (selector == null) {
          selector = Selector.open();
        }

        if (ssc != null) {
          // Remove the old SocketChannel from the selector
          Iterator<SelectionKey> iter = selector.keys().iterator();

          while (iter.hasNext()) {
            SelectionKey key = iter.next();

            if (key.channel() == ssc) {
              key.channel().close();
              key.cancel();
              selector.wakeup();
            }
          }
        }

        int i = searchLimit;

        while (i > 0) {
          try {
            ssc = ServerSocketChannel.open();
            ssc.socket().bind(new InetSocketAddress(capturePort));
            ssc.configureBlocking(false);
          } catch (java.io.IOException ex) {
            capturePort++;

            if (i <= 1) {
              throw ex;
            }

            i--;

            continue;
          }

          break;
        }

        ssc.register(selector, SelectionKey.OP_ACCEPT);

        if (!running) {
          running = true;

          if (!instance.isAlive()) {
            if (instance.getState() != Thread.State.NEW) {
              instance = new ContentCaptureIO();
            }
            instance.start();
          }
        }
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
  }

  /** Set the default capture port */
  public static void setDefaultCapturePort() {
    setCapturePort(DEFAULT_CAPTURE_PORT, 1);
  }

  /** Stop the I/O Thread. After it is running, an explicit stop is required. */
  public void stopRun() {
    running = false;

    synchronized (ioLock) {
      if (socketChannel != null) {
        try {
          socketChannel.close();
        } catch (IOException ex) {
        }
      }

      if ((selector != null) && selector.isOpen()) {
        selector.wakeup();
      }
    }
  }

  /**
   * Close all client connections, and this <code>ContentCaptureIO</code>
   * listen socket. Then return control to the caller.
   */
  private void cleanup() {

    if (ssc != null) {

      synchronized (ioLock) {

        Iterator<SelectionKey> iter = selector.keys().iterator();

        while (iter.hasNext()) {
          SelectionKey key = iter.next();
          if (key.channel() != null) {
            if (key.channel().isOpen()) {
              try {
                key.channel().close();
              } catch (IOException ioe) {
              }
            }
          }
        }
      }

      try {
        ssc.close();
      } catch (IOException ioe) {
      }

    }

  }

  /**
   * Enqueue a new request from a client.
   *
   * @param key
   *            key of the new request
   * @throws IOException
   */
  private void queueWork(SelectionKey key) throws IOException {

    CaptureClientConnection connection = selectionMap.get(key);

    if (connection == null) {
      throw new RuntimeException("ContentCaptureIO.queueWork, cannot find "
          + "Connection for key: " + key.hashCode());
    }

    while (isPacketAvailable(connection)) {
      ClientWork work = new ClientWork(connection, getPacket(connection));

      synchronized (workerLock) {
        LinkedList<ClientWork> workQueue = connectionWorkQueues.get(connection);

        if (workQueue == null) {
          // no current work on this channel

          workQueue                              = new LinkedList<ClientWork>();

          connectionWorkQueues.put(connection, workQueue);
          connectionWork.addFirst(connection);

          workQueue.addLast(work);

          if (waitingThreads.isEmpty()
              && (workingThreads.size() < MAX_WORKERS)) {
            WorkerThread worker = new WorkerThread("ContentCaptureIO worker "
                + workerNumber++);

            workingThreads.add(worker);
            worker.start();
          } else if (!waitingThreads.isEmpty()) {
            WorkerThread worker = waitingThreads.removeFirst();

            workingThreads.addFirst(worker);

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
   * Check to see if a packet is available for reading. This method performs
   * non-blocking I/O to determine if there's enough data on the connection for
   * at least one packet.
   *
   * @return <code>true</code> - a packet is available for reading
   *         <code>false</code> - no packet available for reading
   * @throws IOException
   *             Problem reading data from connection
   * @throws EOFException
   *             Client socket has been closed
   */
  private boolean isPacketAvailable(CaptureClientConnection connection)
      throws IOException {

    short packetLength = 0;
    ByteBuffer buffer = connection.getInputBuffer();
    int read = 0;

    do {
      read = connection.getChannel().read(buffer);

      if (read < 0) {
        throw new EOFException("EOF on socket: "
            + connection.getChannel().hashCode());
      }
    } while (read > 0);

    if (buffer.position() > 2) {
      int oldPosition = buffer.position();

      buffer.position(0);
      packetLength = buffer.getShort();
      buffer.position(oldPosition);

      if ((packetLength < 2) || (packetLength > buffer.capacity())) {
        throw new IOException("Invalid packet length " + packetLength
            + " on socket: " + connection.getChannel().hashCode());
      }

      return buffer.position() >= packetLength;
    } else {
      return false;
    }
  }

  /** Get a full packet from the channel. */
  private byte[] getPacket(CaptureClientConnection connection) {

    ByteBuffer buffer = connection.getInputBuffer();
    int oldPosition = buffer.position();

    buffer.position(0);

    short packetLength = buffer.getShort();
    byte[] packet = new byte[packetLength - 2];

    buffer.get(packet);

    int newPosition = buffer.position();

    buffer.compact();
    buffer.position(oldPosition - newPosition);

    return packet;
  }
  
  @Override
  public void run() {

    // keep servicing connection requests until shutdown has been called
    while (running) {

      // figure out which is ready for IO
      int selectionCount;

      try {
        selectionCount = selector.select();
      } catch (IOException ioe) {
        ioe.printStackTrace();
        running = false;

        break;
      }

      if (selectionCount == 0) {
        continue;
      }

      synchronized (ioLock) {

        // look through and see what's needed now
        Set selectedKeys   = selector.selectedKeys();

        Iterator iter      = selectedKeys.iterator();

        while (iter.hasNext() && running) {
          SelectionKey key = (SelectionKey) iter.next();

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
            // This will likely be a disconnection
            key.cancel();
            selectionMap.remove(key);

            try {
              key.channel().close();
            } catch (IOException closeEx) {
            }
          } catch (Exception e) {
            e.printStackTrace();
          }

          // don't use these keys again until their require IO is done
          iter.remove();
        }
      }
    }

    cleanup();
  }

  /**
   * Perform an I/O operation on the channel associated with this SelectionKey.
   * The only currently supported operation is write.
   *
   * @param key
   *            the SelectionKey indicating the channel
   * @throws IOException
   *             Problem writing to channel
   */
  private void performOutput(SelectionKey key) throws IOException {
    CaptureClientConnection connection = selectionMap.get(key);

    if (connection == null) {
      throw new RuntimeException("ContentCaptureIO.queueWork, cannot find "
          + "Connection for key: " + key.hashCode());
    }

    ByteBuffer buffer = connection.getOutputBuffer();

    if (buffer.hasRemaining()) {
      connection.bytesWritten(connection.getChannel().write(buffer));

      if (buffer.hasRemaining()) {
        synchronized (key) {
          key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
        }

        return;
      }
    } else {
      stopOutput(key);
    }

    buffer.clear();
    connection.accountBlockData();

    while (connection.hasData()
        && (buffer.position() < (buffer.limit() - BUFFER_PAD))) {
      byte[] data = connection.getData(buffer.limit() - BUFFER_PAD
          - buffer.position());

      if (data == null) {
        break;
      }

      buffer.put(data);
      connection.bytesWritten(data.length);

      // Are we waiting on an acknowledgement?
      if (connection.needsAck()) {
        int nextAckNumber = connection.setAckPoint();

        buffer.put(ContentCaptureIOPacketUtils.encodeRequestAck(nextAckNumber));

        break;
      }
    }

    buffer.flip();

    if (buffer.hasRemaining()) {
      connection.getChannel().write(connection.getOutputBuffer());
    }

    // If no data to send, disable output for this connection.
    if (!buffer.hasRemaining() && !connection.hasData()) {
      buffer.clear();
      buffer.flip();
      stopOutput(key);

      return;
    }

    if (connection.ackWindowClosed()) {
      stopOutput(key);
    } else {
      synchronized (key) {
        key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
      }
    }
  }

  /** Accept a new connection on this port. */
  private void acceptConnection(SelectionKey key) {

    try {
      if (key.channel() != null) {
        socketChannel = ssc.accept();

        if (socketChannel != null) {
          socketChannel.configureBlocking(false);

          CaptureClientConnection connection = new CaptureClientConnectionImpl(socketChannel, contentCapture);

          socketChannel.register(selector,
              SelectionKey.OP_READ | SelectionKey.OP_WRITE, connection);

          // new client

          selectionMap.put(socketChannel.keyFor(selector), connection);

          contentCapture.get().addClient(connection);
        }
      }
    } catch (java.io.IOException ioe) {
      // do nothing
    }
  }

  /** Returns the I/O system's SelectionKey for the provided SocketChannel. */
  public static SelectionKey getSelectionKey(SocketChannel sc) {
    return (selector != null) ? sc.keyFor(selector) : null;
  }

  /**
   * Takes a SocketChannel and makes sure the I/O system is watching it for
   * write operations.
   *
   * @param sc
   *            the client SocketChannel to set
   */
  public static void startOutput(SocketChannel sc) {
    // Do nothing if the channel is closed.
    if (!sc.isOpen()) {
      return;
    }

    SelectionKey key = getSelectionKey(sc);

    if ((key != null) && key.isValid()) {
      synchronized (key) {
        // If write is not already set for this channel set it.
        try {
          if ((key.interestOps() & SelectionKey.OP_WRITE) == 0) {
            key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
            selector.wakeup();
          }
        } catch (CancelledKeyException cke) {
          // The key was cancelled; close the channel.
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

  /** Stop the I/O for this channel. */
  private void stopOutput(SelectionKey key) {
    synchronized (key) {
      key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
    }
  }

  /**
   * Implements a Worker Thread.
   */
  class WorkerThread extends Thread {
    boolean running = true;
    boolean waiting = false;

    /** Create a new Worker Thread. */
    public WorkerThread(String threadName) {
      super(threadGroup, threadName);
      setDaemon(true);
    }

    /** Stop the worker thread, waking it if it is waiting for work. */
    public void stopWorker() {
      running = false;

      synchronized (this) {
        if (waiting) {
          notify();
        }
      }
    }

    /** The Worker Thread while it's running. */
    @Override
    public void run() {
      ClientWork work = null;
      CaptureClientConnection connection = null;

      do {
        synchronized (workerLock) {
          if ((connection != null) || !connectionWork.isEmpty()) {
            if (connection == null) {
              connection = connectionWork.removeFirst();
            }

            LinkedList workQueue = connectionWorkQueues.get(connection);

            work = (ClientWork) workQueue.removeFirst();

            if (workQueue.isEmpty()) {
              connectionWorkQueues.remove(connection);
              connection = null;
            }

            work.getClientConnection().processChannelInput(work.getPacket());
          }
        }

        // If no more work, we're done here. Go join the pool of workers
        // waiting for work.
        if ((connection == null) && connectionWork.isEmpty()) {
          synchronized (this) {
            synchronized (workerLock) {
              if (!connectionWork.isEmpty()) {
                continue;
              }
              workingThreads.remove(this);
              waitingThreads.addFirst(this);
            }

            try {
              waiting = true;

              this.wait();

              if (!running) {
                return;
              }
            } catch (InterruptedException ie) {
            }

            waiting = false;
          }
        }
      } while (running);
    }
  }

  private static String keyIsOps(int opsProvided) {
    StringBuffer buf   = new StringBuffer("Ops: " + opsProvided + ", ");

    int[]        ops        = { SelectionKey.OP_ACCEPT, SelectionKey.OP_CONNECT,
                                SelectionKey.OP_READ, SelectionKey.OP_WRITE };

    String[]     opsName    = { "Accept", "Connect", "Read", "Write" };

    for (int i = 0; i < ops.length; i++) {
      if ((opsProvided & ops[i]) != 0) {
        buf.append(opsName[i]);
        opsProvided   &= ~ops[i];

        if (opsProvided != 0) {
          buf.append(", ");
        }
      }
    }

    return buf.toString();
  }

  public static String decodeTime(long time) {
    String timeString  = "";
    long   milliseconds = time % 1000;
    Date   date         = new Date(time);

    synchronized (formatDate) {
      formatDate.setTimeZone(TimeZone.getDefault());
      timeString   = formatDate.format(date);
    }

    return timeString + "." + milliseconds;
  }

  public static void logDebugOutput(String module, SelectableChannel sc,
      SelectionKey key, String text, long timeIn) {

    long       time       = (timeIn != 0) ? timeIn : System.currentTimeMillis();

    String logTime   = decodeTime(time);

    String keyString = "";

    if (key != null) {
      keyString     = "" + key + ": interestOps: "
          + keyIsOps(key.interestOps()) + ", readyOps: "
          + keyIsOps(key.readyOps());
    } else {
      keyString   = "null";
    }

    System.err.println(logTime + ": module: " + module + ": channel : " + sc
                       + ": key: " + keyString + ": " + text);
    System.err.flush();
  }
}
