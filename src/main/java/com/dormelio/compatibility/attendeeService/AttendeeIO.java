/*
 * Runs a non-blocking TCP server for attendee clients on one daemon selector thread. That thread
 * accepts connections, reads length-prefixed packets and writes queued output in blocks that end
 * with acknowledgement requests. Each complete packet becomes a ClientWork in a per-connection
 * FIFO queue, which a pool of at most MAX_WORKERS WorkerThreads drains by handing packets to
 * ClientConnection.processChannelInput in arrival order. setAttendeePort must be called to open
 * the selector, bind the server channel and start the thread; stopRun ends the loop and cleanup
 * then closes the channels. ioLock guards the static selector and server channel, workerLock
 * guards the work queues and thread lists, and other threads request output through startOutput.
 */
package com.dormelio.compatibility.attendeeService;

import com.dormelio.compatibility.CThread;
import com.dormelio.thinClient.AttendeeIOPacketUtils;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

public class AttendeeIO extends CThread {
    public static final int DEFAULT_ATTENDEE_PORT = 8081;
    /**
     * Caps the whole worker pool, waiting workers included, because a new worker is created only
     * when none is waiting.
     */
    public static final int MAX_WORKERS = 5;
    public static final int INPUT_BUFFER_SIZE = 2048;
    public static final int OUTPUT_BUFFER_SIZE = 8192;
    /**
     * Free space performOutput keeps at the end of the output buffer: it stops adding data blocks
     * once fewer than this many bytes remain.
     */
    public static final int BUFFER_PAD = 2048;

    /**
     * -1 until a port is set; setAttendeePort compares against it to skip repeated calls.
     */
    private static int attendeePort = -1;
    private static ServerSocketChannel ssc = null;
    private static Selector selector = null;
    /**
     * Guards the selector, the server channel and changes to its keys; the selector thread holds
     * it while servicing selected keys.
     */
    private static Object ioLock = new Object() {
    };
    private static AttendeeIO instance = null;
    private static boolean running = false;
    /**
     * Maps each client's SelectionKey to its ClientConnection so queueWork and performOutput can
     * find the connection. Entries are added on accept and removed when an I/O error closes the
     * channel.
     */
    private static Hashtable selectionMap = new Hashtable();

    /**
     * Per-connection FIFO of pending ClientWork; a connection has an entry only while it has
     * unprocessed packets.
     */
    private Hashtable connectionWorkQueues = new Hashtable();
    /**
     * Connections with queued work that no worker has claimed yet. A connection leaves this list
     * when a worker takes it and returns only after its queue has emptied and new work arrives.
     */
    private LinkedList connectionWork = new LinkedList();
    /**
     * Guards connectionWorkQueues, connectionWork and both thread lists, which the selector thread
     * and the workers share.
     */
    private Object workerLock = new Object() {
    };
    /**
     * Idle workers parked in wait(); queueWork wakes the first one.
     */
    private LinkedList waitingThreads = new LinkedList();
    private LinkedList workingThreads = new LinkedList();

    private int workerNumber = 1;
    private ThreadGroup threadGroup = new ThreadGroup("Connection Worker Pool");

    private AttendeeIO() {
        setDaemon(true);
        setName("AttendeeIO Selector Thread");
    }

    public static AttendeeIO getInstance() {
        if (instance == null) {
            instance = new AttendeeIO();
        }
        return instance;
    }

    public static boolean isRunning() {
        // True only after a successful bind has started the selector thread, and until stopRun or
        // a selector failure clears the flag.
        return running && instance != null;
    }

    public static int getAttendeePort() {
        return attendeePort;
    }

    /**
     * The field is set before binding, so after a failed bind a call with the same number returns
     * at once. The selector thread is started on the first successful bind, and again on the first
     * one after a stop.
     */
    public static void setAttendeePort(int newAttendeePort) {
        if (attendeePort == newAttendeePort) {
            return;
        }

        attendeePort = newAttendeePort;

        synchronized (ioLock) {
            try {
                if (instance == null) {
                    getInstance();
                }

                if (selector == null) {
                    selector = Selector.open();
                }

                // Closing the old server channel and cancelling its key releases the previous port
                // before the new bind; wakeup makes a blocked select return so the cancellation
                // takes effect.
                if (ssc != null) {
                    for (Iterator iter = selector.keys().iterator(); iter.hasNext();) {
                        SelectionKey key = (SelectionKey) iter.next();
                        if (key.channel() == ssc) {
                            key.channel().close();
                            key.cancel();
                            selector.wakeup();
                        }
                    }
                }

                ssc = ServerSocketChannel.open();
                ssc.socket().bind(new InetSocketAddress(attendeePort));
                // The channel must be non-blocking before register, which otherwise throws
                // IllegalBlockingModeException.
                ssc.configureBlocking(false);
                ssc.register(selector, SelectionKey.OP_ACCEPT);

                if (!running) {
                    running = true;
                    if (!instance.isAlive()) {
                        // A Thread can be started only once, so a selector thread that has already
                        // run and ended is replaced by a fresh AttendeeIO before the start.
                        if (instance.getState() != Thread.State.NEW) {
                            instance = new AttendeeIO();
                        }
                        instance.start();
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    public static void setDefaultAttendeePort() {
        setAttendeePort(DEFAULT_ATTENDEE_PORT);
    }

    /**
     * Only clears the flag and wakes the selector; the selector thread sees the flag on its next
     * pass and runs cleanup, so channels stay open until then.
     */
    public void stopRun() {
        synchronized (ioLock) {
            running = false;
            if (selector != null && selector.isOpen()) {
                selector.wakeup();
            }
        }
    }

    /**
     * Closes every channel still registered with the selector, clients and the server channel
     * alike, then the server channel itself. Close failures are ignored, so one failing channel
     * does not stop the rest.
     */
    private void cleanup() {
        if (ssc != null) {
            synchronized (ioLock) {
                for (Iterator iter = selector.keys().iterator(); iter.hasNext();) {
                    SelectionKey key = (SelectionKey) iter.next();
                    if (key.channel() != null && key.channel().isOpen()) {
                        try {
                            key.channel().close();
                        } catch (IOException ioe) {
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
     * Reads all available input for the key's connection, then turns each complete packet in the
     * buffer into a ClientWork on that connection's queue. A connection without a queue gets a new
     * one and goes to the front of connectionWork, and a worker is woken, or started if none is
     * idle and the pool is below MAX_WORKERS. If the queue already exists, whoever holds it will
     * reach the appended work. An unknown key raises a RuntimeException, which run prints without
     * closing the channel.
     */
    private void queueWork(SelectionKey key) throws IOException {
        ClientConnection connection = (ClientConnection) selectionMap.get(key);

        if (connection == null) {
            throw new RuntimeException("AttendeeIO.queueWork, cannot find Connection for key: " + key.hashCode());
        }

        // Each pass reads again, usually getting nothing, and then checks whether the bytes that
        // getPacket left form another whole packet, so several packets that arrive together are
        // all queued.
        while (isPacketAvailable(key, connection)) {
            ClientWork work = new ClientWork(connection, getPacket(connection));
            synchronized (workerLock) {
                LinkedList workQueue = (LinkedList) connectionWorkQueues.get(connection);
                if (workQueue == null) {
                    //This is a new connection, create a work queue for it
                    workQueue = new LinkedList();
                    connectionWorkQueues.put(connection, workQueue);
                    //Add this connection to the front of the list of connections requiring work
                    connectionWork.addFirst(connection);
                    //Add the new work to the work queue
                    workQueue.addLast(work);

                    if (waitingThreads.isEmpty() && workingThreads.size() < MAX_WORKERS) {
                        //No waiting threads, but we are below max worker threads. Create a new one.
                        WorkerThread worker = new WorkerThread(this, "AttendeeIO worker " + workerNumber++);
                        workingThreads.add(worker);
                        worker.start();
                    } else if (!waitingThreads.isEmpty()) {
                        //If any threads are waiting, notify them
                        WorkerThread worker = (WorkerThread) waitingThreads.removeFirst();
                        // The worker moves to the working list before notify, so the next new
                        // connection does not pick it again. It holds its own monitor from before
                        // it enters waitingThreads until wait() releases it, so this notify cannot
                        // land before it waits.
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
     * Framing: the first two bytes are a short giving the total packet length, those two bytes
     * included, so a header of 5 announces 3 payload bytes. Reading goes on until the channel
     * returns 0; -1 means the peer closed and becomes an EOFException, which run handles by
     * closing the channel. The buffer stays in write mode, and its position counts the bytes held.
     */
    private boolean isPacketAvailable(SelectionKey key, ClientConnection connection) throws IOException {
        short packetLength = 0;
        ByteBuffer buffer = connection.getInputBuffer();
        int read = 0;

        //Read until there is no more data available on the socket
        do {
            read = connection.getChannel().read(buffer);
            if (read < 0) {
                throw new EOFException("EOF on socket: " + connection.getChannel().hashCode());
            }
        } while (read > 0);

        //See if we have a whole packet
        if (buffer.position() > 2) {
            int oldPosition = buffer.position();
            buffer.position(0);
            packetLength = buffer.getShort();
            buffer.position(oldPosition);
            // A length below 2 or above the buffer's capacity can never be satisfied, so it is
            // treated as a stream error, and the connection is closed.
            if (packetLength < 2 || packetLength > buffer.capacity()) {
                throw new IOException("Invalid packet length " + packetLength + " on socket: " + connection.getChannel().hashCode());
            }
            if (buffer.position() >= packetLength) {
                return true;
            }
        }

        return false;
    }


    /**
     * Copies out the first packet's payload and shifts the rest to the front. With 10 bytes held
     * and a 6-byte packet, 4 payload bytes are returned and reading stops at 6. compact moves
     * everything from 6 to the limit down to 0, and the position is reset to 10 - 6 = 4, so
     * exactly the next packet's 4 bytes count as held.
     */
    private byte[] getPacket(ClientConnection connection) {
        ByteBuffer buffer = connection.getInputBuffer();
        int oldPosition = buffer.position();

        buffer.position(0);
        short packetLength = buffer.getShort();
        byte packet[] = new byte[packetLength - 2];
        buffer.get(packet);

        int newPosition = buffer.position();
        buffer.compact();
        buffer.position(oldPosition - newPosition);

        return packet;
    }


    /**
     * Each pass blocks in select, services every ready key under ioLock, then checks running
     * again; a select failure also ends the loop, and cleanup runs once it ends.
     */
    public void run() {
        while (running) {
            // Wait for an event one of the registered channels
            int selectionCount;

            try {
                selectionCount = selector.select();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                running = false;
                break;
            }

            // select returns 0 after a wakeup from stopRun, setAttendeePort or startOutput, which
            // sends the loop back to check running.
            if (selectionCount <= 0) {
                continue;
            }

            synchronized (ioLock) {
                // Iterate over the set of keys for which events are available
                Iterator selectedKeys = selector.selectedKeys().iterator();

                // The selector never clears its selected-key set, so each key is removed after
                // servicing; otherwise the next select would report it again.
                while (selectedKeys.hasNext()) {
                    SelectionKey key = (SelectionKey) selectedKeys.next();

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
                        // An IOException, including EOF or a bad packet length, drops the client:
                        // the key is cancelled, its map entry removed and the channel closed.
                        // Other exceptions are only printed, and the key stays registered.
                        key.cancel();
                        selectionMap.remove(key);
                        try {
                            key.channel().close();
                        } catch (IOException closeIoe) {
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Remove after servicing.
                    selectedKeys.remove();
                }
            }
        }
        cleanup();
    }

    // this routine is called while holding the ioLock
    private void performOutput(SelectionKey key) throws IOException {
        // First flushes whatever the previous call left in the output buffer, and returns if the
        // socket still will not take it all. Otherwise it refills the buffer from the connection's
        // data while at least BUFFER_PAD bytes of room remain, writes it, and drops write interest
        // once everything is sent or the ack window is closed, so the selector stops reporting a
        // channel that is always writable.
        ClientConnection connection = (ClientConnection) selectionMap.get(key);

        if (connection == null) {
            throw new RuntimeException("AttendeeIO.queueWork, cannot find Connection for key: " + key.hashCode());
        }

        connection.bytesWritten();

        ByteBuffer buffer = connection.getOutputBuffer();
        if (buffer.hasRemaining()) {
            connection.bytesWritten(connection.getChannel().write(connection.getOutputBuffer()));
            if (buffer.hasRemaining()) {
                return;
            }
        }

        // Everything previously in the buffer has been written, so it is reset for refilling.
        buffer.clear();

        while (connection.hasData() && buffer.position() < (buffer.limit() - BUFFER_PAD)) {
            // The requested size is the distance to the ack point: the ack point minus the bytes
            // buffered and the bytes counted as written.
            byte tbytes[] = connection.getData(connection.getBufferAckPoint() - (buffer.position() + connection.bytesWritten()));

            if (tbytes == null) {
                break;
            }

            buffer.put(tbytes);

            if ((buffer.position() + connection.bytesWritten()) > connection.getBufferAckPoint()) {
                // Put an Ack request on the end of his data block.
                // Make sure we don't do this again, until we've finished the
                // next block of data.
                buffer.put(AttendeeIOPacketUtils.encodeRequestAck(connection.nextAckNumber()));
                // After adding the request for ACK to the end of the data
                // stream, note the buffer position as the "ack point".
                connection.setAckPoint(buffer.position());
                break;
            }
        } // while writing blocks

        // flip switches the buffer to reading, so write sends the bytes from 0 up to the filled
        // position.
        buffer.flip();
        if (buffer.hasRemaining()) {
            connection.accountBlockData();
            connection.bytesWritten(connection.getChannel().write(connection.getOutputBuffer()));
        }

        // clear followed by flip leaves position and limit at 0, an empty buffer, so the next
        // call's first hasRemaining check is false.
        if (!buffer.hasRemaining() && !connection.hasData()) {
            buffer.clear();
            buffer.flip();
            synchronized (key) {
                key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
            }
            return;
        }

        // we didn't get all of the data we wanted to write out
        // back off till we get an acknowledgment.
        if (connection.ackWindowClosed()) {
            synchronized (key) {
                key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
            }
        }
    }

    /**
     * accept on a non-blocking server channel returns null when no connection is pending, so null
     * is skipped. A new client is registered for both read and write with its ClientConnection
     * attached, recorded in selectionMap and passed to AttendeeService; an IOException here drops
     * the connection silently.
     */
    private void acceptConnection(SelectionKey key) {
        try {
            if (key.channel() != null) {
                SocketChannel sc = ssc.accept();

                if (sc != null) {
                    sc.configureBlocking(false);
                    ClientConnection connection = new ClientConnection(sc);
                    sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, connection);
                    selectionMap.put(sc.keyFor(selector), connection);
                    AttendeeService.addClient(connection);
                }
            }
        } catch (IOException ioe) {
        }
    }

    /**
     * Null until setAttendeePort has opened the selector, and null for a channel never registered
     * with it.
     */
    public static SelectionKey getSelectionKey(SocketChannel sc) {
        return selector != null ? sc.keyFor(selector) : null;
    }

    /**
     * Turns on write interest and wakes the selector so the next select sees the new interest set.
     * Locking on the key matches performOutput, which clears the same bit. A closed channel is
     * ignored, while a channel with no valid key, or whose key was cancelled meanwhile, is closed.
     */
    public static void startOutput(SocketChannel sc) {
        SelectionKey key;

        if (!sc.isOpen()) {
            return;
        }
        key = getSelectionKey(sc);
        if (key != null && key.isValid()) {
            synchronized (key) {
                try {
                    if ((key.interestOps() & SelectionKey.OP_WRITE) == 0) {
                        key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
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
     * Pool thread that claims a connection from connectionWork and drains that connection's queue
     * before taking another, parking in waitingThreads when nothing is queued.
     */
    static class WorkerThread extends CThread {
        boolean running;
        boolean waiting;
        private final AttendeeIO attendeeIO;

        public WorkerThread(AttendeeIO attendeeIO, String threadName) {
            super(attendeeIO.threadGroup, threadName);
            this.attendeeIO = attendeeIO;
            running = true;
            waiting = false;
            setDaemon(true);
        }

        /**
         * Sets the flag, then wakes the thread if it is parked so it can see the flag and return;
         * a busy worker exits after its current pass.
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

            while (true) {
                synchronized (attendeeIO.workerLock) {
                    // processChannelInput runs while workerLock is held, so packets from all
                    // connections are processed one at a time, and queueWork on the selector
                    // thread waits meanwhile. Because connection is kept across passes, one worker
                    // stays on a connection until its queue is empty.
                    if (connection != null || !attendeeIO.connectionWork.isEmpty()) {
                        //Work is available
                        if (connection == null) {
                            connection = (ClientConnection) attendeeIO.connectionWork.removeFirst();
                        }
                        LinkedList workQueue = (LinkedList) attendeeIO.connectionWorkQueues.get(connection);
                        work = (ClientWork) workQueue.removeFirst();
                        if (workQueue.isEmpty()) {
                            //No more work for this connection
                            attendeeIO.connectionWorkQueues.remove(connection);
                            connection = null;
                        }
                        work.getClientConneciton().processChannelInput(work.getPacket());
                    }

                }

                if (connection == null && attendeeIO.connectionWork.isEmpty()) {
                    //No work available
                    synchronized (this) {
                        synchronized (attendeeIO.workerLock) {
                            if (!attendeeIO.connectionWork.isEmpty()) continue;
                            attendeeIO.workingThreads.remove(this);
                            attendeeIO.waitingThreads.addFirst(this);
                        }
                        try {
                            waiting = true;
                            wait();
                            if (!running) {
                                //this thread is no longer needed, exit it
                                return;
                            }
                        } catch (InterruptedException ie) {

                        }
                        waiting = false;
                    }
                }

                if (!running) {
                    //this thread is no longer needed, exit it
                    return;
                }
            }
        }
    }

    /**
     * Renders an interest or ready set as text, in the order Accept, Connect, Read, Write; with
     * the standard constants, 5 (OP_READ | OP_WRITE) gives "Ops: 5, Read, Write".
     */
    private String keyIsOps(int opsProvided) {
        StringBuffer buf = new StringBuffer("Ops: " + opsProvided + ", ");
        int ops[] = {SelectionKey.OP_ACCEPT, SelectionKey.OP_CONNECT,
                     SelectionKey.OP_READ, SelectionKey.OP_WRITE};
        String opsName[] = {"Accept", "Connect", "Read", "Write"};

        for (int i = 0; i < ops.length; i++) {
            if ((opsProvided & ops[i]) != 0) {
                buf.append(opsName[i]);
                opsProvided &= ~ops[i];
                if (opsProvided != 0) {
                    buf.append(", ");
                }
            }
        }

        return buf.toString();
    }

}
