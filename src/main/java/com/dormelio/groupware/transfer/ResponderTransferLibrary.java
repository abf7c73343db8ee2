/*
 * Keeps a receive-only library of transfer items. onChannelData reacts to incoming commands: 2
 * creates or resets an entry, 4 deletes one, and 6 appends a data chunk. Commands 2 and 4 are
 * answered with command 11 OK messages. Local load, remove and attribute requests throw. setUrgent
 * and addProxy send commands 8 and 5 on the channel. When an entry has received exactly its
 * length, it adds a recorder index mark through a RecorderIndexAPI that the library looks up once
 * and then reuses.
 */
package com.dormelio.groupware.transfer;

import com.dormelio.groupware.imps.RecorderIndexAPI;
import com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.RecvWindow;
import com.dormelio.jinx.RecvWindowListener;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.I18nMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * <code>ResponderTransferLibrary</code> is a {@link TransferLibrary} subclass
 * for use by meeting responders.  It only receives files; load and remove
 * operations are not supported, and only the server may act as a proxy.
 */
public class ResponderTransferLibrary
    extends TransferLibrary
{

    /**
     * Set once the lookup has been tried, so a failed lookup is not repeated; recorderIndexAPI
     * then stays null and no marks are added.
     */
    private boolean loadedRecorderAPI = false;
    private RecorderIndexAPI recorderIndexAPI = null;

    /**
     * Constructs a <code>ResponderTransferLibrary</code> object.
     */
    public ResponderTransferLibrary()
    {
        super(null);
    }

    /**
     * Not supported.
     */
    public int load(File f, Map attrs, FileTransferRequestListener lst)
    {
        throw new RuntimeException("Load operation not supported " +
                "from responders.");
    }

    /**
     * Not supported.
     */
    public int load(URL u, Map attrs, FileTransferRequestListener lst)
    {
        throw new RuntimeException("Load operation not supported " +
                "from responders.");
    }

    /**
     * Not supported.
     */
    public int remove(int id, FileTransferRequestListener lst)
    {
        throw new RuntimeException("Remove operation not supported " +
                "from responders.");
    }

    /**
     * Not supported.
     */
    public int setAttributes(int id, Map attrs, FileTransferRequestListener lst)
    {
        throw new RuntimeException("Attribute operation not supported " +
                "from responders.");
    }

    /**
     * Sends command 7 with the entry uid and the window's ack value; when there is no channel, the
     * message is built but not sent.
     */
    protected void doSendAck(RecvWindow window, TransferLibraryEntry entry)
    {
        ChannelDataEvent resp = ChannelDataEvent.getInstance(this,
                (short) 0, (byte) 7);
        DataOutputStream ostr = resp.write();

        try {
            ostr.writeInt(entry.getUID());
            ostr.writeInt(window.ack());
            ostr.close();

            if (channel != null) {
                channel.onChannelData(resp);
            }
        }
        catch (IOException iox) {
            Debug.exception(this, "doSendAck", iox, true);
        }
    }

    /**
     * Sends command 11 with the request sequence and the item id.
     */
    protected void doSendOK(int seq, int id)
    {
        ChannelDataEvent resp = ChannelDataEvent.getInstance(this,
                (short) 0, (byte) 11);
        DataOutputStream ostr = resp.write();

        try {
            ostr.writeInt(seq);
            ostr.writeInt(id);
            ostr.close();

            channel.onChannelData(resp);
        }
        catch (IOException iox) {
            Debug.exception(this, "doSendOK", iox, true);
        }
    }

    public void onChannelData(ChannelDataEvent event)
    {
        DataInputStream istr = null;
        DataOutputStream ostr = null;
        RMLEntry entry = null;
        String name = null;
        String type = null;
        String owner = null;
        ChannelDataEvent resp = null;
        ProtocolBuffer buf = null;

        try {
            istr = event.read();

            switch (event.getCommand()) {
            // Four fields are read and kept; the two later longs and the string are read only to
            // reach the attribute block.
            case 2: {
                int seq = istr.readInt();
                int id = istr.readInt();
                name = istr.readUTF();
                type = istr.readUTF();
                owner = istr.readUTF();

                long len = istr.readLong();
                istr.readLong();
                istr.readUTF();

                Map attrs = TransferProtocol.readAttrs(istr);

                // The cast assumes every stored entry is an RMLEntry.
                entry = (RMLEntry) get(id);

                if (entry == null) {
                    // The library itself serves as the entry's Urgency.
                    entry = new RMLEntry(this, id, len, name, type, attrs,
                            windowListener, this);

                    insert(id, entry);
                } else {
                    // A repeated create for a known id resets the entry and its byte count, so
                    // counting restarts from zero.
                    entry.reset();
                    entry.posn = 0L;
                }

                doSendOK(seq, id);

                break;
            }

            case 4: {
                int seq = istr.readInt();
                int id = istr.readInt();

                // The OK reply is sent after the delete.
                delete(id);
                doSendOK(seq, id);
                break;
            }

            case 6:
                // The chunk's payload is in the event buffer, and its first 4 bytes hold the item
                // id; the command stream is closed before reading that header.
                buf = event.getBuffer();
                istr.close();

                istr = buf.readHeader(4);

                int id = istr.readInt();

                istr.close();
                // Cleared so the close after the switch does not act on this stream again.
                istr = null;

                entry = (RMLEntry) get(id);

                if (entry == null) {
                    // Chunks for unknown ids are dropped.
                    break;
                }

                entry.write(buf);
                break;

            default:
                break;
            }
        }
        catch (IOException ex) {
            // Read errors are only logged; no reply is sent for the failed command.
            Debug.exception(this, "onChannelData", ex, true);
        }

        // Closes the stream still open after commands 2 and 4, other commands or an exception.
        if (istr != null) {
            try {
                istr.close();
            }
            catch (IOException io) {
            }
        }
    }

    public void transmitStatusChange(TransmitStatusEvent e)
    {
        // The client never transmits.
    }

    public void removeProxy(short addr)
    {
        // Not used for responder transfer libraries.
    }

    /**
     * Sends command 8 with the id and 1 or 0; nothing is sent for unknown or completed entries.
     */
    public void setUrgent(int id, boolean isUrgent)
    {
        TransferLibraryEntry ent = get(id);

        if (ent == null) {
            return;
        }

        if (ent.isComplete()) {
            return;
        }

        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
                (short) 0, (byte) 8);

        try {
            DataOutputStream ostr = e.write();

            ostr.writeInt(id);
            ostr.writeByte(isUrgent ? 1 : 0);
            ostr.close();
        }
        catch (IOException ex) {
            Debug.exception(this, "sendUrgent", ex, true);

            return;
        }

        channel.onChannelData(e);
    }

    public void addProxy(short addr)
    {
        // Only address 0 is accepted, and a channel must exist.
        if (addr != 0) {
            throw new IllegalArgumentException("Only the " +
                    "server may be a client proxy.");
        }

        if (channel == null) {
            throw new IllegalStateException("Cannot add proxy when " +
                    "not connected.");
        }

        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
                (short) 0, (byte) 5);

        try {
            DataOutputStream ostr = e.write();

            for (Iterator i = iterator(); i.hasNext();) {
                TransferLibraryEntry ent = (TransferLibraryEntry) i.next();

                // Writes each entry's status, then a zero int after all entries.
                ent.encodeStatus(ostr, getConnection().getAddress());
            }

            ostr.writeInt(0);
            ostr.close();
            channel.onChannelData(e);
        }
        catch (IOException ex) {
            Debug.exception(this, "addProxy", ex, true);
        }
    }

    // Entry for a received file; adds a recorder index mark once all data has arrived.
    static class RMLEntry
        extends TransferLibraryEntry
    {

        /**
         * Bytes received so far; the library also sets it to 0 when an entry is reset.
         */
        long posn;
        private final ResponderTransferLibrary library;

        public RMLEntry(ResponderTransferLibrary library,
                        int id, long len, String nm, String type, Map attrs,
                        RecvWindowListener lst, Urgency urgency)
        {
            super(id, len, null, nm, type, " ---", attrs, lst, urgency);

            this.library = library;
            posn = 0L;
        }

        public long getPosition()
        {
            return posn;
        }

        /**
         * For length 1200 and chunks of 500, 500 and 200, posn goes 500, 1000, 1200, and only the
         * last chunk triggers notifyComplete. A count that skips past the length never matches.
         */
        public void write(ProtocolBuffer b)
        {
            posn += b.getSize();
            super.write(b);

            if (posn == getLength()) {
                notifyComplete();
            }
        }

        /**
         * This entry holds no StreamCache, so getCache returns null and setCache ignores its
         * argument.
         */
        public StreamCache getCache()
        {
            return null;
        }

        public void setCache(StreamCache cache)
        {
            // Ignored
        }

        private void notifyComplete()
        {
            if (!library.loadedRecorderAPI) {
                library.loadedRecorderAPI = true;

                // Any Throwable, including one from a missing channel, leaves the API null for the
                // rest of this library's life.
                try {
                    Object context = library.channel.getConnection();

                    library.recorderIndexAPI = (RecorderIndexAPI) Imps.findBest(RecorderIndexAPI.class, context);
                }
                catch (Throwable t) {
                    library.recorderIndexAPI = null;
                }
            }

            if (library.recorderIndexAPI != null) {
                I18nMessage mod =
                        library.i18n.getMessage("ResponderTransferLibrary.indexIcon");

                I18nMessage kind =
                        library.i18n.getMessage("ResponderTransferLibrary."
                                + "indexFileCompleteType");

                // The mark uses the localized icon and type messages, with the entry name as its
                // text.
                library.recorderIndexAPI.addIndexMark(mod, kind,
                        new I18nMessage(getName()));
            }
        }
    }
}
