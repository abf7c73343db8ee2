package com.dormelio.groupware.transfer.module;

import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener;
import com.dormelio.groupware.transfer.AbstractLoader;
import com.dormelio.groupware.transfer.FileLoader;
import com.dormelio.groupware.transfer.LoaderListener;
import com.dormelio.groupware.transfer.StreamCache;
import com.dormelio.groupware.transfer.StreamProxy;
import com.dormelio.groupware.transfer.TransferLibrary;
import com.dormelio.groupware.transfer.TransferLibraryEntry;
import com.dormelio.groupware.transfer.TransferProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.RecvWindow;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18nMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TooManyListenersException;

/**
 * The <code>ClientTransferLibrary</code> class provides tracking of remote
 * resources in a Jinx environment.  All file identifiers are assigned by the
 * server and must be unique over the entire session.  Files added to the library
 * are automatically shared with all other clients in this session.  Likewise,
 * a client may access a remote file simply by giving the identifier to the
 * library.
 *
 */

public class
    ClientTransferLibrary
extends
    TransferLibrary
{
    /**
     * This is non-null only between addProxy and removeProxy; other methods treat null as not
     * connected.
     */
    private StreamProxy svrProxy = null;
    private LoaderListener loadListener = null;
    private LinkedList ftListeners = new LinkedList();
    private FIDClient idClient = null;
    private ClientList clients = null;

    class
	Request
	implements FIDListener, FileTransferRequestListener, LoaderListener
    {
	/**
	 * Each request takes a new request id when it is constructed.
	 */
	int req = getNextRequestID();
	int id = -1;
	File file = null;
	URL url = null;
	FileTransferRequestListener listener = null;
	BigInteger auth = null;
	Map attrs = null;

	volatile boolean done = false;
	volatile boolean failed = false;

	public
	Request(File file, Map attrs, FileTransferRequestListener listener)
	{
	    this.file = file;
	    this.listener = listener;
	    // The caller's map is copied, and null becomes an empty map.
	    if (attrs == null) {
		this.attrs = new HashMap();
	    } else {
		this.attrs = new HashMap(attrs);
	    }
	    // Only file requests wait for a file id; the listener is removed again in assignedFID.
	    idClient.addFIDListener(this);
	}

	public
	Request(URL url, Map attrs, FileTransferRequestListener listener)
	{
	    this.url = url;
	    this.listener = listener;
	    if (attrs == null) {
		this.attrs = new HashMap();
	    } else {
		this.attrs = new HashMap(attrs);
	    }
	}

	public
	Request(int id, FileTransferRequestListener listener)
	{
	    this.id = id;
	    this.listener = listener;
	}

	public int
	getRequestID()
	{
	    return req;
	}

	public void
	execute()
	{
	    beginRequest(req, this);

	    // The message sent depends on the constructor used: a file asks for an id, a URL asks the
	    // server to load it, and otherwise the id is removed.
	    if (file != null) {
		idClient.requestFID(req);
	    } else if (url != null) {
		// Layout: request id, URL, then the attributes.
		ChannelDataEvent e = serverMsg((byte) 1);	// Load URL
		try {
		    DataOutputStream ostr = e.write();
		    ostr.writeInt(req);
		    ostr.writeUTF(url.toExternalForm());
		    TransferProtocol.writeAttrs(ostr, attrs);
		    ostr.close();

		    channel.onChannelData(e);
		} catch (IOException iox) {
		    Debug.exception(this, "add", iox, true);
		}
	    } else {
		// Layout: request id, then file id.
		ChannelDataEvent e = serverMsg((byte) 4);	// Remove
		try {
		    DataOutputStream ostr = e.write();
		    ostr.writeInt(req);
		    ostr.writeInt(id);
		    ostr.close();

		    channel.onChannelData(e);
		} catch (IOException iox) {
		    Debug.exception(this, "remove", iox, true);
		}
	    }
	}

	public void
	assignedFID(FIDEvent e)
	{
	    // Every registered request sees every id event, and only the one with a matching request
	    // id acts on it.
	    if (e.getRequestID() == req) {
		id = e.getFID();
		auth = e.getAuthCode();
		add(this, file, id, auth, attrs);
		idClient.removeFIDListener(this);
	    }
	}

	public void
	notifyComplete(int req, int uid)
	{
	    if (listener != null) {
		listener.notifyComplete(req, uid);
	    }

	    // The listener is called before waiters are released. done is set under the lock so
	    // waitFor cannot miss the change.
	    synchronized (this) {
		failed = false;
		done = true;
		notifyAll();
	    }
	}

	public void
	notifyException(int req, FileTransferException ftx)
	{
	    if (listener != null) {
		listener.notifyException(req, ftx);
	    }

	    synchronized (this) {
		failed = true;
		done = true;
		notifyAll();
	    }
	}

	public boolean
	waitFor()
	{
	    synchronized (this) {
		// The loop guards against spurious wakeups, and an interrupt counts as failure.
		while (!done) {
		    try {
			wait();
		    } catch (InterruptedException ix) {
			return false;
		    }
		}
	    }

	    return !failed;
	}

	public boolean
	startingLoad(AbstractLoader loader)
	{
	    return startLoad(loader);
	}

	public boolean
	mayTransmit(AbstractLoader loader)
	{
	    // This blocks the loader until the request has completed or failed.
	    boolean result = waitFor();
	    if (!result) {
		remove(id, null);
	    }
	    return result;
	}

	public boolean
	quotaCheck(AbstractLoader loader)
	{
	    // The client applies no quota of its own.
	    return true;
	}
    }

    public
    ClientTransferLibrary(Channel channel, FIDClient idClient)
    {
	super(channel);
	clients = channel.getConnection().getClientList();
	this.idClient = idClient;

	try {
	    // If registration fails, the library still works but receives no transmit status changes.
	    channel.addTransmitStatusListener(this);
	} catch (TooManyListenersException tmlx) {
	    Debug.exception(this, "<init>", tmlx, true);
	}
    }

    /**
     * Load a new file into the library.  This method initiates loading and
     * returns immediately.  The file load must be subsequently verified.
     *
     * @param file the local file to be loaded
     * @param attrs the set of attribute name/value pairs used to describe this
     *	file
     * @return the request id assigned this request
     * @see #add
     */

    public int
    load(File file, Map attrs, FileTransferRequestListener lst)
    {
	Request req = new Request(file, attrs, lst);
	req.execute();
	return req.getRequestID();
    }

    /**
     * Load a new file into the library.  This method initiates loading and
     * returns immediately.  The file load must be subsequently verified.
     *
     * @param u the remote URL to be loaded
     * @param attrs the set of attribute name/value pairs used to describe this
     *	file
     * @return the request id assigned this request
     * @see #add
     */

    public int
    load(URL u, Map attrs, FileTransferRequestListener lst)
    {
	Request req = new Request(u, attrs, lst);
	req.execute();
	return req.getRequestID();
    }

    /**
     * Asynchronously add a local file to the transfer library. The request id
     * reported by {@code assignedFID} may be used to identify a specific request.
     *
     * @param file a <code>File</code> object of a file to be
     *	added.
     * @param attrs a Map of attributes to be added to the
     *	file
     * @see FIDListener
     */
    protected void
    add(Request req, File file, int id, BigInteger auth, Map attrs)
    {
	// Precondition: a server proxy must be present.
	if (svrProxy == null) {
	    throw new IllegalStateException("Not connected.");
	}

	String name = file.getName();
	Platform.getMimeType(name);

	FileLoader loader = new FileLoader(req.getRequestID(), file, id, attrs,
		getLock(), req, this);
	loader.setAuth(auth);
	loader.start();
    }

    private boolean
    startLoad(AbstractLoader loader)
    {
	String name = loader.getName();
	String type = loader.getMimeType();
	BigInteger auth = loader.getAuth();
	StreamCache cache = loader.getCache();
	// The entry is stored under the cache's stream id.
	int id = cache.getStreamID();
	String owner = clients.getMyName();
	TransferLibraryEntry entry = null;
	entry = new TransferLibraryEntry(cache, auth, name, type, owner,
		loader.getAttributes(), windowListener, this);
	entry.setSource(channel.getConnection().getAddress());
	insert(id, entry);

	// The cache shares the library lock before the proxy is connected to the entry.
	cache.setLock(getLock());
	svrProxy.connect(entry, loader.getRequestID());

	return true;
    }

    /**
     * Delete the specified file from the library.
     *
     * @param id the id of the file to be deleted
     * @return the request id assigned this request
     */

    public int
    remove(int id, FileTransferRequestListener lst)
    {
	Request req = new Request(id, lst);
	req.execute();
	return req.getRequestID();
    }

    /**
     *	Sends an acknowledgement to the server, notifying it of
     *	the progress of the reception.
     *
     * @param window the receive window
     * @param entry the library entry being received
     */
    protected void
    doSendAck(RecvWindow window, TransferLibraryEntry entry)
    {
	// Acknowledgement layout: entry uid, then the window's ack value.
	ChannelDataEvent resp = ChannelDataEvent.getInstance(
		this,
		(short) 0, (byte) 7);
	try {
	    DataOutputStream ostr = resp.write();
	    ostr.writeInt(entry.getUID());
	    ostr.writeInt(window.ack());
	    ostr.close();

	    // If the channel is down, the acknowledgement is dropped.
	    if (channel.isUp()) {
		// The send priority is 2 minus the entry priority, so priority 0 sends at 2 and priority 2
		// sends at 0.
		channel.onChannelData(resp, (byte) (2
			- entry.getPriority()));
	    }
	} catch (IOException iox) {
	    Debug.exception(this, "doSendAck", iox, true);
	}
    }

    /**
     * Handle a network data event.  Bad messages are dropped.  An incoming
     * chunk of file data is assembled into the appropriate media item if it has
     * been assigned an identifier by the server.
     *
     * @param event the incoming network packet
     */
    public void
    onChannelData(ChannelDataEvent event)
    {
	if (svrProxy == null) {
	    return;		// Not connected
	}

	// Only messages from address 0 are handled.
	if (event.getSourceAddress() != 0) {
	    return;				// No security
	}

	try {
	    DataInputStream istr = event.read();

	    // Each case must read fields in exactly the order the sender wrote them, or the rest of
	    // the message is misread.
	    switch (event.getCommand()) {
	    default:
		sendError((short) -32767, -1,
			new I18nMessage(this,
			    "ClientMediaLibrary.unexpectedMessage", "",
			    Byte.toString(event.getCommand())));
		break;

	    case 2:		// File input
		{
		    istr.readInt();			// Source address
		    int fid = istr.readInt();		// File id
		    String name = istr.readUTF();	// File name
		    String mType = istr.readUTF();	// File MIME type
		    String owner = istr.readUTF();	// File owner
		    long fileLen = istr.readLong();	// File length
		    long curPosn = istr.readLong();	// Offset into cache

		    istr.readUTF();			// Cache file name
		    Map attrs = TransferProtocol.readAttrs(istr);

		    // An unknown id gets a new cache and entry; a known entry is reset and its cache
		    // resumes at the given offset.
		    TransferLibraryEntry entry = get(fid);
		    StreamCache cache;
		    if (entry == null) {
			cache = new StreamCache(fid, fileLen);
			entry = new TransferLibraryEntry(cache, null, name, mType,
				owner, attrs,
				windowListener, this);
			insert(fid, entry);
		    } else {
			entry.reset();
			cache = entry.getCache();
			cache.setLocation(curPosn);
		    }
		    cache.setLock(getLock());
		}
		break;

	    case 3:		// Reconnect
		{
		    int fid = istr.readInt();
		    long offset = istr.readLong();

		    TransferLibraryEntry entry = get(fid);
		    if (entry != null) {
			svrProxy.reconnect(entry, offset);
		    }
		}
		break;

	    case 4:		// Remove
		{
		    istr.readInt();		// Source address
		    int id = istr.readInt();	// File id

		    TransferLibraryEntry entry = get(id);
		    if (entry == null) {
			return;
		    }

		    // The entry is disconnected from the proxy if needed, removed from the library, and
		    // only then disposed.
		    if (svrProxy.isConnected(entry)) {
			svrProxy.disconnect(entry);
		    }
		    delete(id);
		    entry.dispose();
		}
		break;

	    case 6:		// Data
		{
		    // The file id is read from the buffer's 4-byte header. istr is set to null so the
		    // close after the switch is skipped.
		    ProtocolBuffer buf = event.getBuffer();
		    istr.close();
		    istr = buf.readHeader(4);
		    int fid = istr.readInt();
		    istr.close();
		    istr = null;

		    TransferLibraryEntry entry = get(fid);
		    // Data for an unknown id is discarded.
		    if (entry == null) {
			break;
		    }
		    entry.setPriority(event.getPriority());
		    entry.write(buf);
		}
		break;

	    case 7:		// Acknowledgement
		{
		    int fid = istr.readInt();	// File id
		    int nBytes = istr.readInt();	// # bytes
		    svrProxy.ack(fid, nBytes);
		}
		break;

	    case 8:		// Urgency
		{
		    int fid = istr.readInt();
		    byte urgent = istr.readByte();

		    istr.close();
		    istr = null;

		    if (svrProxy == null) {
			break;
		    }

		    svrProxy.setUrgent(fid, urgent);
		}
		break;

	    case 10:		// Progress status
		{
		    int fid = istr.readInt();
		    // The list ends at an id of 0 or less. For an unknown id its status is skipped: 1 + 2
		    // * STATUS_PERCENT.length bytes, which is 7 when that length is 3.
		    while (fid > 0) {
			TransferLibraryEntry entry = get(fid);
			if (entry != null) {
			    entry.decodeProgress(istr);
			    fireFileChanged(entry);
			} else {
			    istr.skipBytes(1 +
				TransferProtocol.STATUS_PERCENT.length*2);
			}
			fid = istr.readInt();
		    }
		}
		break;

	    case 11:		// OK
		{
		    int req = istr.readInt();
		    int uid = istr.readInt();
		    sendOK((short) -32767, req, uid);
		}
		break;

	    case 15:		// Error
		{
		    int req = istr.readInt();
		    I18nMessage err = new I18nMessage(istr);
		    sendError((short) -32767, req, err);
		}
		break;
	    }

	    // istr is null when a case has already closed it.
	    if (istr != null) {
		istr.close();
	    }
	} catch (IOException iox) {
	    Debug.exception(this, "onChannelData", iox, true);
	}
    }

    /**
     * Respond to a change in transmit status from the server by passing it
     * on to the server proxy.
     *
     * @param e the transmit status event
     */

    public void
    transmitStatusChange(TransmitStatusEvent e)
    {
	if (e.getSourceAddress() != 0) { 	// No security
	    return;
	}

        if (svrProxy == null) {
            return;
        }

	svrProxy.onTransmitStatusChanged(e);
    }

    public void
    setUrgent(int fid, boolean urgent)
    {
	TransferLibraryEntry ent = get(fid);
	if (ent == null) {
	    return;
	}

        // No urgency message is sent for entries this connection sourced itself.
        if (ent.getSource() == channel.getConnection().getAddress()) {
            return;
        }

	ChannelDataEvent evt = ChannelDataEvent.getInstance(this,
		(short) 0, (byte) 8);
	try {
	    DataOutputStream ostr = evt.write();
	    ostr.writeInt(fid);
	    // Urgency travels as a single byte, 1 or 0.
	    ostr.writeByte(urgent ? 1 : 0);
	    ostr.close();
	} catch (IOException iox) {
	    Debug.exception(this, "sendUrgent", iox, true);
	    // On a write failure the event is disposed rather than sent.
	    evt.dispose();
	    return;
	}

	channel.onChannelData(evt);
    }

    /**
     * Add the server as a proxy and send it the status of all entries in
     * the library.
     *
     * @param address the proxy address; only the server is accepted
     */
    public void
    addProxy(short address)
    {
	if (address != 0) {
	    throw new IllegalArgumentException(
		"Only the server may be a client proxy.");
	}

	if (channel == null) {
	    throw new IllegalStateException(
		"Cannot add proxy when not connected.");
	}
	// A second call while already connected is ignored, so the status is not sent again.
	if (svrProxy != null) {
	    return;
	}

	svrProxy = new StreamProxy(channel, address);

	// The status message holds each entry's encoded status, followed by a 0.
	ChannelDataEvent e = serverMsg((byte) 5);
	try {
	    DataOutputStream ostr = e.write();
	    TransferLibraryEntry ent;
	    for (Iterator i = iterator(); i.hasNext();) {
		ent = (TransferLibraryEntry) i.next();
		ent.encodeStatus(ostr, getConnection().getAddress());
	    }
	    // The 0 marks the end of the entry list.
	    ostr.writeInt(0);
	    ostr.close();

	    channel.onChannelData(e);
	} catch (IOException iox) {
	    Debug.exception(this, "addProxy", iox, true);
	}

    }

    /**
     * Remove a proxy.  All streams associated with the removed proxy are
     * removed.
     *
     * @param address the proxy address to be removed
     */
    public void
    removeProxy(short address)
    {
	// Only the server proxy is removed; clearing it makes later messages be ignored until addProxy
	// runs again.
	if (address == 0 && svrProxy != null) {
	    disconnectProxy(svrProxy);
	    svrProxy = null;
	}
    }

    /** Create a message directed to the server */
    private ChannelDataEvent
    serverMsg(byte cmd)
    {
	return ChannelDataEvent.getInstance(this, (short) 0, cmd);
    }
}
