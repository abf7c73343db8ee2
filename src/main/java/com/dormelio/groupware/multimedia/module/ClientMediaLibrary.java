package com.dormelio.groupware.multimedia.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.multimedia.AbstractLoader;
import com.dormelio.groupware.multimedia.FileLoader;
import com.dormelio.groupware.multimedia.LoaderListener;
import com.dormelio.groupware.multimedia.MediaLibrary;
import com.dormelio.groupware.multimedia.MediaLibraryEntry;
import com.dormelio.groupware.multimedia.StreamCache;
import com.dormelio.groupware.multimedia.StreamEvent;
import com.dormelio.groupware.multimedia.StreamProxy;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.ModalDialog;
import com.sun.java.util.collections.Iterator;

import java.awt.Component;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.util.TooManyListenersException;

import javax.swing.JOptionPane;

/**
 * Holds the media library used by each client. The media library maps MediaIDs
 * to the data caches used in reading and writing multimedia files and streams.
 * 
 * Data from the server is handled through a stream proxy that is registered
 * with the library once the client is connected.
 */

public class ClientMediaLibrary
    extends MediaLibrary
{
    /** The parent frame for any dialogs we may need to pop up */
    private Component parent;

    /** Stream proxy for the connection from the server */
    private StreamProxy svrProxy = null;

    /** A listener for local loads */
    private LoaderListener loadListener = null;

    /**
     * Shows the error dialog on its own thread, so the message handler that starts it never blocks
     * on the modal dialog. msg is an i18n key formatted with context and details.
     */
    static class Error
        extends Thread
    {
        private String msg, context, details;
        private final ClientMediaLibrary library;

        public Error(ClientMediaLibrary library, String msg, String context, String details)
        {
            this.library = library;
            this.msg = msg;
            this.context = context;
            this.details = details;
        }

        public void run()
        {
            // Do this outside of the event-dispatch thread
            ModalDialog.showMessageDialog(library.parent, library.i18n.getString(msg, context,
                details), library.i18n.getString("ClientMediaLibrary.errorTitle"),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    public ClientMediaLibrary(Channel chnl, Component parent)
    {
        super(chnl);
        this.parent = parent;
        loadListener = new LoaderListener()
        {
            public boolean startingLoad(AbstractLoader loader)
            {
                return startLoad(loader);
            };
        };

        // Add ourselves as a listener for special transmit events
        try  {
            // If this fails, the failure is only logged, and transmitStatusChange will not be
            // called.
            chnl.addTransmitStatusListener(this);
        }
        catch (TooManyListenersException tmlx)  {
            Debug.exception(this, "<init>", tmlx, true);
        }
    }

    /**
     * Adds a file to the library. The file is read locally.
     * 
     * @param file
     *            the file to load and add to the media library
     */
    public void add(File file, int id, BigInteger auth)
        throws IOException
    {
        // A server proxy must exist first. The entry itself is inserted later by startLoad, when
        // the loader begins.
        if (svrProxy == null)
            throw new IllegalStateException("Not connected.");

        String name = file.getName();
        Platform.getMimeType(name);
        // Passing loadListener makes the loader call startLoad when loading begins.
        FileLoader loader = new FileLoader(file, id, getLock(), loadListener, parent);
        loader.setAuth(auth);
        loader.start();
    }

    /**
     * Called when a local load starts. Enters the loaded stream in the library
     * with ourselves as its source and hands it to the server proxy.
     */
    final boolean startLoad(AbstractLoader loader)
    {
        String name = loader.getName();
        String type = loader.getMimeType();
        BigInteger auth = loader.getAuth();
        StreamCache cache = loader.getCache();
        int id = cache.getStreamID();
        MediaLibraryEntry entry = null;
        entry = new MediaLibraryEntry(cache, auth, name, type);
        // Recording our own address as the source lets startHook skip urgent requests for entries
        // we send ourselves.
        entry.setSource(channel.getConnection().getAddress());
        insert(id, entry);
        // The cache shares the library lock.
        cache.setLock(getLock());

        svrProxy.connect(entry);
        return true;
    }
    
    /**
     * Asks the server to load the given URL. Requires that the client be the
     * Chair.
     */
    public void add(URL url)
    {
        // Command 17 carries the URL in external form. The Chair check in serverMsg throws before
        // the try, so a non-Chair caller gets an IllegalStateException.
        ChannelDataEvent e = serverMsg((byte) 17);

        try
        {
            DataOutputStream ostr = e.write();
            ostr.writeUTF(url.toExternalForm());
            ostr.close();
            channel.onChannelData(e);
        }
        catch (IOException ex)
        {
            Debug.exception(this, "add", ex, true);
        }
    }

    /**
     * Asks the server to remove an entry from the library. Requires that the
     * client be the Chair.
     */
    public void remove(int id)
    {
        // Command 20 carries the entry ID. The Chair check throws before the try, as in add(URL).
        ChannelDataEvent e = serverMsg((byte) 20);

        try
        {
            DataOutputStream ostr = e.write();
            ostr.writeInt(id);
            ostr.close();
            channel.onChannelData(e);
        }
        catch (IOException ex)
        {
            Debug.exception(this, "remove", ex, true);
        }
    }

    /**
     * Acts on multimedia conference messages arriving from the server. Entries
     * are added, updated and removed, and stream data is received. Messages
     * from other sources, or arriving before a server proxy exists, are
     * ignored.
     */
    public void onChannelData(ChannelDataEvent event)
    {
        // If we aren't proxying from a server, ignore all communication
        if (svrProxy == null)
            return;

        // We only handle data that originates from the server
        if (event.getSourceAddress() != 0)
            return;

        DataInputStream istr = null;

        try
        {
            istr = event.read();

            switch (event.getCommand())
            {
                // Server has added a media library entry for us. Locate the
                // appropriate entry and update its location, or create the
                // entry if none exists.
                case 18:
                    int id = istr.readInt();
                    String name = istr.readUTF();
                    String mimeType = istr.readUTF();
                    long len = istr.readLong();
                    long posn = istr.readLong();
                    // This last string is read only to consume it; its value is not used.
                    istr.readUTF();

                    MediaLibraryEntry entry = get(id);
                    StreamCache cache;

                    // A new entry gets a null auth and a cache of the announced length. For an
                    // existing entry only the position is applied, and the name, type and length
                    // are ignored.
                    if (entry == null)
                    {
                        cache = new StreamCache(id, len);
                        entry = new MediaLibraryEntry(cache, null, name, mimeType);
                        insert(id, entry);
                    }
                    else
                    {
                        cache = entry.getCache();
                        cache.setLocation(posn);
                    }

                    // The cache shares the library lock on both paths.
                    cache.setLock(getLock());

                    break;

                // Reconnects the stream from the specified position
                case 19:
                    id = istr.readInt();
                    posn = istr.readLong();
                    entry = get(id);

                    if (entry != null)
                        svrProxy.reconnect(entry, posn);

                    break;

                // Entry removed by the server
                case 20:

                    id = istr.readInt();
                    entry = get(id);

                    if (entry == null)
                        return; // already gone

                    // Disconnect the stream first, in case it is being
                    // received. Then drop the entry.
                    if (svrProxy.isConnected(entry))
                        svrProxy.disconnect(entry);

                    // The entry leaves the map before it is disposed. Any later data for this ID
                    // then hits the unknown-entry path in command 22.
                    delete(id);
                    entry.dispose();
                    break;

                // Stream data for an entry. Data for unknown entries is
                // ignored.
                case 22:

                    // For stream data the ID is in a 4-byte header of the buffer, not in the
                    // event's data stream. The first stream is closed before the header is read.
                    ProtocolBuffer buf = event.getBuffer();
                    istr.close();
                    istr = buf.readHeader(4);
                    id = istr.readInt();
                    istr.close();
                    istr = null;

                    entry = get(id);

                    if (entry == null)
                        return;

                    cache = entry.getCache();
                    cache.streamingData(StreamEvent.getInstance(this, id, (ProtocolBuffer) buf
                        .clone()));

                    // Send an acknowledgement every 16000 bytes.
                    long unacked = (entry.getPosition() - entry.getAcknowledged());

                    // Example: position 40000 and acknowledged 20000 give 20000 unacked bytes.
                    // That sends command 23 with the ID and 20000, then marks 40000 as
                    // acknowledged.
                    if (unacked >= 16000)
                    {
                        ChannelDataEvent e = ChannelDataEvent.getInstance(this, (short) 0,
                            (byte) 23);
                        DataOutputStream ostr = e.write();
                        ostr.writeInt(entry.getID());
                        ostr.writeInt((int) unacked);
                        ostr.close();
                        channel.onChannelData(e);
                        entry.setAcknowledged(entry.getPosition());
                    }

                    break;

                // Received an acknowledgement that some data has arrived.
                case 23:

                    id = istr.readInt();
                    int nBytes = istr.readInt();
                    // An acknowledgement of data we sent, passed to the proxy by stream ID and
                    // byte count.
                    svrProxy.ack(id, nBytes);
                    break;

                // Received a request for urgent handling of a stream.
                case 24:

                    id = istr.readInt();
                    istr.close();
                    istr = null;

                    if (svrProxy == null)
                        return;

                    svrProxy.setUrgent(id, true);
                    break;

                // Error reported by the server; shown in a dialog.
                case 25:

                    String msg = istr.readUTF();
                    String context = istr.readUTF();
                    String details = istr.readUTF();
                    new Error(this, msg, context, details).start();
                    break;

                // Progress updates for entries, ended by a non-positive ID
                case 26:

                    // The list ends at the first ID of zero or below, so only positive IDs name
                    // entries here. Each entry decodes its own progress fields.
                    for (id = istr.readInt(); id > 0; id = istr.readInt())
                    {
                        entry = get(id);

                        if (entry != null)
                            entry.decodeProgress(istr);
                    }

                    break;

                default:

                    // The unknown command number is shown to the user as the details.
                    new Error(this, "ClientMediaLibrary.unexpectedMessage", "", Byte.toString(event
                        .getCommand())).start();

                    break;
            }

            if (istr != null)
                istr.close();
        }
        catch (IOException ex)
        {
            Debug.exception(this, "onChannelData", ex, true);
        }
    }

    /**
     * Passes transmit status changes of the server connection on to the
     * server proxy.
     */
    public void transmitStatusChange(TransmitStatusEvent e)
    {
        // Ignore irrelevant changes
        if (e.getSourceAddress() != 0)
            return;

        // If we aren't proxying from a server, ignore this change
        if (svrProxy == null)
            return;

        // Tell the proxy about this change
        svrProxy.onTransmitStatusChanged(e);
    }
    
    /**
     * Sends a message to the server that playback is attempting to use the
     * passed in resource, so that it is handled urgently.
     */
    protected void startHook(int id)
    {
        // Sends command 24 only for entries that exist, are incomplete and come from another
        // source. No Chair check applies here.
        MediaLibraryEntry ent = get(id);

        if (ent == null)
            return;

        // Nothing to request once the entry is complete
        if (ent.isComplete())
            return;

        // Don't ask for entries we are sourcing ourselves
        if (ent.getSource() == channel.getConnection().getAddress())
            return;

        ChannelDataEvent evt = ChannelDataEvent.getInstance(this, (short) 0, (byte) 24);
        DataOutputStream ostr;

        try
        {
            ostr = evt.write();
            ostr.writeInt(id);
            ostr.close();
        }
        catch (IOException ex)
        {
            Debug.exception(this, "startHook", ex, true);
            // If encoding fails, the event is disposed and never sent.
            evt.dispose();
            return;
        }

        channel.onChannelData(evt);
    }

    /**
     * Creates the stream proxy for the server and reports the status of each
     * library entry to the server.
     * 
     * @param source the address of the source being proxied (must be 0)
     */
    public void addProxy(short source)
    {
        // Only address 0, the server, may be proxied. A second call while a proxy exists does
        // nothing.
        if (source != 0)
            throw new IllegalArgumentException("Only the server may be a client proxy.");

        if (channel == null)
            throw new IllegalStateException("Cannot add procy when not connected.");

        if (svrProxy != null)
            return;

        // Queue up at most 32000 bytes of data for read from the server.
        svrProxy = new StreamProxy(channel, source, 32000);

        // serverMsg skips the Chair check for this message
        ChannelDataEvent e = serverMsg((byte) 21);

        try
        {
            DataOutputStream ostr = e.write();
            // Reports every entry's status. Acknowledged is reset to the current position, so the
            // acknowledgement count in command 22 starts afresh.
            Iterator i = iterator();

            while (i.hasNext())
            {
                MediaLibraryEntry ent = (MediaLibraryEntry) i.next();
                ent.encodeStatus(ostr, getConnection().getAddress());
                ent.setAcknowledged(ent.getPosition());
            }

            // Zero ends the status list.
            ostr.writeInt(0);
            ostr.close();
            channel.onChannelData(e);
        }
        catch (IOException ex)
        {
            Debug.exception(this, "addProxy", ex, true);
        }
    }

    /**
     * Disconnects and removes the server proxy.
     * 
     * @param source
     *            the address of the source being proxied.
     */
    public void removeProxy(short source)
    {
        // Calls for other sources are ignored. Once the proxy is gone, onChannelData and
        // transmitStatusChange ignore all traffic.
        if (source == 0 && svrProxy != null)
        {
            disconnectProxy(svrProxy);
            svrProxy = null;
        }
    }

    /**
     * Creates a multimedia conferencing event directed to the server. Except
     * for the connect message, this call fails unless the client is currently
     * the Chair.
     */
    private ChannelDataEvent serverMsg(byte cmd)
    {
        // Command 21 is exempt so that any client can connect, not just the Chair.
        if (cmd != 21)
            chairCheck();

        return ChannelDataEvent.getInstance(this, (short) 0, cmd);
    }

    /**
     * Throws an exception unless the local participant currently holds the
     * Chair role.
     */
    private void chairCheck()
    {
        // Throws IllegalStateException unless the local participant is the Chair.
        Chair chair = ChairProtocol.getChair(getConnection());

        if (!chair.isMe())
            throw new IllegalStateException("Not Chair.");
    }
}
