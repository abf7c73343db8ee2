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
import com.dormelio.util.I18nMessage;
import com.dormelio.util.log.LogSupport;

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
 * An extended version of the transfer library for the client. This version has
 * added features to support client side control of files including loading and
 * managing other resources on the server.
 */
public class ClientTransferLibrary extends TransferLibrary
{
    //-------------------------------------------------------------------------
    // Data

    /**
     * Proxy for performing communications with the server.
     */
    private StreamProxy svrProxy = null;


    /**
     * Listener for load events.
     */
    private LoaderListener loadListener = null;


    /**
     * Listener for File Transfer Requests.
     */
    private LinkedList ftListeners = new LinkedList();


    /**
     * Client acquiring file IDs for loads.
     */
    private FIDClient idClient = null;


    /**
     * Cached reference to the client list.
     */
    private ClientList clients = null;


    //-------------------------------------------------------------------------
    // Inner classes

    /**
     * Wrapper for file transfer requests sent to the server. Callers may
     * wait for the request to be answered.
     */
    class Request implements FIDListener, FileTransferRequestListener,
            LoaderListener
    {
        /**
         * Unique request identifier.
         */
        int req = getNextRequestID();


        /**
         * File identifier of interest to caller.
         */
        int id = -1;


        /**
         * File to add.
         */
        File f = null;


        /**
         * URL to add.
         */
        URL u = null;


        /**
         * Listener for events.
         */
        FileTransferRequestListener listener = null;


        /**
         * Authorization code.
         */
        BigInteger auth = null;


        /**
         * Attributes for initial transfer creation.
         */
        Map attrs = null;


        /**
         * Has the request been processed?
         */
        volatile boolean done = false;


        /**
         * Has the request failed?
         */
        volatile boolean failed = false;


        /**
         * Constructs a new request for creation from a file.
         *
         * @param f    file to load
         * @param lst  handler to notify of completion
         */
        public Request(File f, Map attrs, FileTransferRequestListener lst)
        {
            // The file constructor alone registers for file IDs, because only file loads wait for
            // the server to assign one before uploading.
            this.f = f;
            this.listener = lst;
            // Attributes are copied, so later changes to the caller's map do not reach the
            // request; null becomes an empty map.
            if(attrs == null)
                this.attrs = new HashMap();
            else
                this.attrs = new HashMap(attrs);
            idClient.addFIDListener(this);
        }


        /**
         * Constructs a new request for creation via URL.
         *
         * @param u    url to load
         * @param lst  handler to notify of completion
         */
        public Request(URL u, Map attrs, FileTransferRequestListener lst)
        {
            this.u = u;
            this.listener = lst;
            if(attrs == null)
                this.attrs = new HashMap();
            else
                this.attrs = new HashMap(attrs);
        }


        /**
         * Constructs a new request for attributes.
         *
         * @param id   id to query
         * @param lst  handler to notify of completion
         */
        public Request(int id, Map attrs, FileTransferRequestListener lst)
        {
            this.id = id;
            this.listener = lst;
            if(attrs == null)
                this.attrs = new HashMap();
            else
                this.attrs = new HashMap(attrs);
        }


        /**
         * Constructs a new request for removal.
         *
         * @param id   id to query
         * @param lst  handler to notify of completion
         */
        public Request(int id, FileTransferRequestListener lst)
        {
            // This constructor alone leaves attrs null, which is how execute tells a removal apart
            // from an attribute change.
            this.id = id;
            this.listener = lst;
        }


        /**
         * Returns the unique request identifier.
         *
         * @return Value of property requestID.
         */
        public int getRequestID()
        {
            return req;
        }


        /**
         * Begins processing of the request.
         */
        public void execute()
        {
            // The request is registered before anything is sent, so a reply that arrives quickly
            // can be matched to it.
            beginRequest(req, this);
            // A file load sends nothing here. The server's file ID reply goes to assignedFID,
            // which starts the upload.
            if(f != null)
                idClient.requestFID(req);
            else if(u != null) {
                // Command 1 carries a URL load: request id, URL text, then attributes.
                ChannelDataEvent e = serverMsg((byte) 1);
                try {
                    DataOutputStream ostr = e.write();
                    ostr.writeInt(req);
                    ostr.writeUTF(u.toExternalForm());
                    TransferProtocol.writeAttrs(ostr, attrs);
                    ostr.close();
                    channel.onChannelData(e);
                } catch(IOException ex) {
                    LogSupport.exception(this, "add", ex, true);
                }
            } else if(attrs != null) {
                ChannelDataEvent e = serverMsg((byte) 9);
                try {
                    DataOutputStream ostr = e.write();
                    ostr.writeInt(req);
                    ostr.writeInt(id);
                    TransferProtocol.writeAttrs(ostr, attrs);
                    ostr.close();
                    channel.onChannelData(e);
                } catch(IOException ex) {
                    LogSupport.exception(this, "attribute", ex, true);
                }
            } else {
                ChannelDataEvent e = serverMsg((byte) 4);
                try {
                    DataOutputStream ostr = e.write();
                    ostr.writeInt(req);
                    ostr.writeInt(id);
                    ostr.close();
                    channel.onChannelData(e);
                } catch(IOException ex) {
                    LogSupport.exception(this, "remove", ex, true);
                }
            }
        }


        //---------------------------------------------------------------------
        // FIDListener methods

        /**
         * Handles events when the server assigns an id for a download.
         *
         * @param e assigned id event
         */
        public void assignedFID(FIDEvent e)
        {
            // Every registered request hears every assignment, so only the one whose id matches
            // this request acts on it.
            if(e.getRequestID() == req) {
                this.id = e.getFID();
                this.auth = e.getAuthCode();
                add(this, f, id, auth, attrs);
                // A request unregisters after its first match, so a file ID is used only once.
                idClient.removeFIDListener(this);
            }
        }


        //---------------------------------------------------------------------
        // FileTransferRequestListener methods

        /**
         * Called to signal a successful request.
         *
         * @param req  new request identifier for response
         * @param id   file identifier passed
         */
        public void notifyComplete(int req, int id)
        {
            // The caller's listener runs before any waiters wake. The flags are set under the
            // monitor so waitFor sees a consistent pair.
            if(listener != null)
                listener.notifyComplete(req, id);
            synchronized(this) {
                failed = false;
                done = true;
                notifyAll();
            }
        }


        /**
         * Called to signal a request error.
         *
         * @param req  original request identifier for response
         * @param ftx  file transfer exception associated with request
         */
        public void notifyException(int req, FileTransferException ftx)
        {
            if(listener != null)
                listener.notifyException(req, ftx);
            synchronized(this) {
                failed = true;
                done = true;
                notifyAll();
            }
        }


        //---------------------------------------------------------------------
        // Methods

        /**
         * Waits for a FileTransferRequest to finish processing.
         *
         * @return status of request
         */
        public boolean waitFor()
        {
            synchronized(this) {
                // Loops on done so spurious wakeups are ignored; an interrupt returns false, the
                // same as a failed request.
                while(!done)
                    try {
                        wait();
                    } catch(InterruptedException ix) {
                        return false;
                    }
            }
            return !failed;
        }


        //---------------------------------------------------------------------
        // LoaderListener methods

        /**
         * Provides a signal that a loader needs to be created.  This gives an
         * opportunity to clean up any outstanding loaders.
         *
         * @param loader  loader to be used
         *
         * @return true if the loader may be started <br>
         *         false if it may not.
         */
        public boolean startingLoad(AbstractLoader loader)
        {
            return ClientTransferLibrary.this.startLoad(loader);
        }


        /**
         * Joins the file transfer request with the network write thread.
         *
         * @param loader empty loader instance for check
         *
         * @return true if request still exists <br>
         *         false if it has been deleted
         */
        public boolean mayTransmit(AbstractLoader loader)
        {
            // Blocks the loader's transmit step until the server answers this request.
            boolean result = waitFor();
            if(!result)
                ClientTransferLibrary.this.remove(id, null);
            return result;
        }


        /**
         * Does nothing as we already know that we can do this.
         *
         * @param loader abstract loader to check
         *
         * @return true if loader may start loading <br>
         *         false if it may not
         */
        public boolean quotaCheck(AbstractLoader loader)
        {
            // Always allows the load.
            return true;
        }
    }


    //-------------------------------------------------------------------------
    // Constructors

    /**
     * Creates a ClientTransferLibrary object.
     *
     * @param chnl  channel to use
     */
    public ClientTransferLibrary(Channel chnl, FIDClient fidc)
    {
        // The client list is cached now, because startLoad reads the local name on every load.
        super(chnl);
        clients = chnl.getConnection().getClientList();
        idClient = fidc;
        // If the listener cannot be added, the error is only logged. The library is still built,
        // but transmit status events never reach the proxy.
        try {
            chnl.addTransmitStatusListener(this);
        } catch(java.util.TooManyListenersException tmlx) {
            LogSupport.exception(this, "<init>", tmlx, true);
        }
    }


    //-------------------------------------------------------------------------
    // Methods

    /**
     * Add a file by name.
     *
     * @param f      file to load
     * @param attrs  initial attributes
     */
    public int load(File f, Map attrs, FileTransferRequestListener lst)
    {
        Request req = new Request(f, attrs, lst);
        req.execute();
        return req.getRequestID();
    }


    /**
     * Adds a file by URL.
     *
     * @param u      URL to load
     * @param attrs  initial attributes
     */
    public int load(URL u, Map attrs, FileTransferRequestListener lst)
    {
        Request req = new Request(u, attrs, lst);
        req.execute();
        return req.getRequestID();
    }


    /**
     * Called from assignedFID once the server has granted an id and auth code. Throws if no server
     * proxy is connected.
     */
    protected void add(Request req, File file, int id, BigInteger auth,
            Map attrs)
    {
        if(svrProxy == null)
            throw new IllegalStateException("Not connected.");
        String name = file.getName();
        Platform.getMimeType(name);
        FileLoader loader = new FileLoader(req.getRequestID(), file, id,
                attrs, getLock(), req, this);
        loader.setAuth(auth);
        loader.start();
    }


    /**
     * The entry is inserted and its cache locked before the proxy connects, so the server
     * connection always finds the entry in the library. Always returns true.
     */
    private boolean startLoad(AbstractLoader loader)
    {
        String name = loader.getName();
        String type = loader.getMimeType();
        BigInteger auth = loader.getAuth();
        StreamCache cache = loader.getCache();
        int id = cache.getStreamID();
        String owner = clients.getMyName();
        TransferLibraryEntry entry = null;
        entry = new TransferLibraryEntry(cache, auth, name, type,
                owner, loader.getAttributes(), windowListener, this);
        entry.setSource(channel.getConnection().getAddress());
        insert(id, entry);
        cache.setLock(getLock());
        svrProxy.connect(entry, loader.getRequestID());
        return true;
    }


    /**
     * Removes a file by ID.
     *
     * @param id  file to remove
     */
    public int remove(int id, FileTransferRequestListener lst)
    {
        Request req = new Request(id, lst);
        req.execute();
        return req.getRequestID();
    }


    /**
     * Sets attributes for a file by ID.
     *
     * @param id     file to change
     * @param attrs  new attributes
     */
    public int setAttributes(int id, Map attrs,
            FileTransferRequestListener lst)
    {
        Request req = new Request(id, attrs, lst);
        req.execute();
        return req.getRequestID();
    }


    protected void doSendAck(RecvWindow window, TransferLibraryEntry entry)
    {
        // Command 7 acknowledges received data: file UID, then the window's ack value.
        ChannelDataEvent resp = ChannelDataEvent.getInstance(this,
                (short) 0, (byte) 7);
        try {
            DataOutputStream ostr = resp.write();
            ostr.writeInt(entry.getUID());
            ostr.writeInt(window.ack());
            ostr.close();
            // Sent only while the channel is up. The priority is inverted: entry priority 0 sends
            // at 2, and priority 2 sends at 0.
            if(channel.isUp())
                channel.onChannelData(resp, (byte) (2 - entry.getPriority()));
        } catch(IOException iox) {
            LogSupport.exception(this, "doSendAck", iox, true);
        }
    }


    /**
     * Processes messages received from the server.
     *
     * @param event event to process
     */
    @Override
    public void onChannelData(ChannelDataEvent event)
    {
        // Nothing is handled until a server proxy exists, and only messages from address 0, the
        // server, are accepted.
        if(svrProxy == null)
            return;
        if(event.getSourceAddress() != 0)
            return;
        try {
            DataInputStream istr = event.read();
            int id, seq;
            TransferLibraryEntry entry;
            switch(event.getCommand()) {
                case 2:
                    seq = istr.readInt();
                    id = istr.readInt();
                    String name = istr.readUTF();
                    String type = istr.readUTF();
                    String owner = istr.readUTF();
                    long len = istr.readLong();
                    long posn = istr.readLong();
                    // This string is read only to advance the stream, so readAttrs starts at the
                    // right byte.
                    istr.readUTF();
                    Map attrs = TransferProtocol.readAttrs(istr);
                    entry = get(id);
                    StreamCache cache;
                    // A known id is reset and its cache moved to the server's position rather than
                    // replaced, so data already cached is kept.
                    if(entry == null) {
                        cache = new StreamCache(id, len);
                        entry = new TransferLibraryEntry(cache, null,
                                name, type, owner, attrs, windowListener, this);
                        insert(id, entry);
                    } else {
                        entry.reset();
                        cache = entry.getCache();
                        cache.setLocation(posn);
                    }
                    cache.setLock(getLock());
                    break;
                case 3:
                    id = istr.readInt();
                    posn = istr.readLong();
                    entry = get(id);
                    if(entry != null)
                        svrProxy.reconnect(entry, posn);
                    break;
                case 4:
                    seq = istr.readInt();
                    id = istr.readInt();
                    entry = get(id);
                    if(entry == null)
                        return;
                    if(svrProxy.isConnected(entry))
                        svrProxy.disconnect(entry);
                    delete(id);
                    entry.dispose();
                    break;
                case 6:
                    ProtocolBuffer buf = event.getBuffer();
                    // Closing the data stream leaves the buffer header readable. The file id is
                    // then taken from the 4-byte header.
                    istr.close(); // doesn't invalidate header in ProtocolBuffer
                    istr = buf.readHeader(4);
                    id = istr.readInt();
                    istr.close();
                    // Set to null so the close after the switch is skipped for a stream that is
                    // already closed.
                    istr = null;
                    entry = get(id);
                    if(entry == null)
                        return;
                    entry.setPriority(event.getPriority());
                    entry.write(buf);
                    break;
                case 7:
                    id = istr.readInt();
                    int nBytes = istr.readInt();
                    svrProxy.ack(id, nBytes);
                    break;
                case 8:
                    id = istr.readInt();
                    byte urgency = istr.readByte();
                    istr.close();
                    istr = null;
                    if(svrProxy == null)
                        return;
                    svrProxy.setUrgent(id, urgency);
                    break;
                case 9:
                    seq = istr.readInt();
                    id = istr.readInt();
                    attrs = TransferProtocol.readAttrs(istr);
                    entry = get(id);
                    if(entry == null)
                        return;
                    setAttributes(id, attrs);
                    break;
                case 10:
                    // The list ends at the first id of zero or less. Unknown ids skip their
                    // fixed-size progress record to keep later records aligned; if STATUS_PERCENT
                    // had 3 entries, that is 1 + 3*2 = 7 bytes.
                    for(id = istr.readInt(); id > 0; id = istr.readInt()) {
                        entry = get(id);
                        if(entry != null) {
                            entry.decodeProgress(istr);
                            fireFileChanged(entry);
                        } else
                            istr.skipBytes(1 +
                                    TransferProtocol.STATUS_PERCENT.length * 2);
                    }
                    break;
                case 11:
                    seq = istr.readInt();
                    id = istr.readInt();
                    // The sequence number is echoed back with the id so the server can match the
                    // reply.
                    sendOK((short) -32767, seq, id);
                    break;
                case 15:
                    seq = istr.readInt();
                    I18nMessage err = new I18nMessage(istr);
                    sendError((short) -32767, seq, err);
                    break;
                default:
                    // Any other command is answered with an error naming the command byte, and
                    // sequence -1 because none was read.
                    sendError((short) -32767, -1, new I18nMessage(this,
                            "ClientMediaLibrary.unexpectedMessage",
                            new String[] {"", Byte.toString(event.getCommand())}));
                    break;
            }
            if(istr != null)
                istr.close();
        } catch(IOException ex) {
            LogSupport.exception(this, "onChannelData", ex, true);
        }
    }


    /**
     * Forwards transmit status changes from the server to the server proxy.
     *
     * @param e transmit status change event
     */
    public void transmitStatusChange(TransmitStatusEvent e)
    {
        if(e.getSourceAddress() != 0)
            return;
        if(svrProxy == null)
            return;
        svrProxy.onTransmitStatusChanged(e);
    }


    /**
     * Sends a message to the server indicating the interest in a specific file.
     *
     * @param id       file to mark
     * @param isUrgent urgency flag
     */
    public void setUrgent(int id, boolean isUrgent)
    {
        TransferLibraryEntry ent = get(id);
        if(ent == null)
            return;
        // Entries whose source is this connection are skipped; urgency is only requested for files
        // that come from elsewhere.
        if(ent.getSource() == channel.getConnection().getAddress())
            return;
        ChannelDataEvent evt = ChannelDataEvent.getInstance(this,
                (short) 0, (byte) 8);
        try {
            DataOutputStream ostr = evt.write();
            ostr.writeInt(id);
            // Urgency goes on the wire as one byte: 1 when urgent, 0 otherwise.
            ostr.writeByte(isUrgent ? 0x01 : 0x00);
            ostr.close();
        } catch(IOException ex) {
            LogSupport.exception(this, "sendUrgent", ex, true);
            // On a write failure the event is disposed and never sent.
            evt.dispose();
            return;
        }
        channel.onChannelData(evt);
    }


    /**
     * Connects the server proxy and sends the status of the local library.
     *
     * @param addr  address to mark
     */
    @Override
    public void addProxy(short addr)
    {
        // Address 0 is the server; any other address is rejected.
        if(addr != 0)
            throw new IllegalArgumentException("Only the server may be a client proxy.");
        if(channel == null)
            throw new IllegalStateException("Cannot add proxy when not connected.");
        // A second call does nothing, so the status of the local library is sent only once per
        // connection.
        if(svrProxy != null)
            return;
        svrProxy = new StreamProxy(channel, addr);
        ChannelDataEvent e = serverMsg((byte) 5);
        try {
            DataOutputStream ostr = e.write();
            // Each entry writes its own status, and a trailing int 0 marks the end of the list.
            for(Iterator i = iterator(); i.hasNext(); ) {
                TransferLibraryEntry ent = (TransferLibraryEntry) i.next();
                      ent.encodeStatus(ostr, getConnection().getAddress());
            }
            ostr.writeInt(0);
            ostr.close();
            channel.onChannelData(e);
        } catch(IOException ex) {
            LogSupport.exception(this, "addProxy", ex, true);
        }
    }


    /**
     * Marks the end of interest for a given client.
     *
     * @param addr  address to mark
     */
    @Override
    public void removeProxy(short addr)
    {
        // Only the server's proxy is tracked. Removing any other address does nothing.
        if(addr == 0 && svrProxy != null) {
            disconnectProxy(svrProxy);
            svrProxy = null;
        }
    }


    private ChannelDataEvent serverMsg(byte cmd)
    {
        return ChannelDataEvent.getInstance(this,
                (short) 0, cmd);
    }
}
