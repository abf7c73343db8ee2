package com.dormelio.groupware.agenda;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.log.LogSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.CRC32;

/**
 * Agenda module network command responder.
 * <p/>
 * AgendaResponder is a concrete implementation of the ProtocolResponder
 * interface for the Agenda module.
 *
 */
public class AgendaResponder extends DefaultProtocolResponder
    implements ChannelDataListener
{
    /** Agenda library. */
    private AgendaLibrary library;
    
    /** String translations. */
    private I18n i18n;
    
    /** Most recently indexed topic. */
    private AgendaTopic lastTopic;
    
    /** Currently active definition downloads. */
    private HashMap<Object, DefinitionDownload> downloads;
    
    
    // lifecycle
    ////////////
    
    /**
     * Creates a new AgendaResponder using the specified protocol.
     *
     * @param protocol the protocol
     */
    public AgendaResponder(AgendaProtocol protocol)
    {
        // Registers this responder as its own channel-data listener, so onChannelData receives the
        // incoming messages.
        super(protocol);
        library = new AgendaLibrary(false);
        i18n = I18n.create(this);
        downloads = new HashMap<>();
        setChannelDataListener(this);
    }
    
    
    /**
     * Implemented to invoke the appropriate receive method for each incoming
     * message.
     *
     * @param e the incoming channel data
     */
    public void onChannelData(ChannelDataEvent e)
    {
        DataInputStream in = null;
        
        try {
            in = e.read();
            
            // Only these six commands are acted on; any other command is ignored, and its stream
            // is still closed in finally.
            switch(e.getCommand()) {
            case AgendaProtocol.CMD_NEW_AGENDA:
                receiveNewAgendaMessage(in);
                break;
                
            case AgendaProtocol.CMD_CHANGE_AGENDA:
                receiveChangeAgendaMessage(in);
                break;
                
            case AgendaProtocol.CMD_DELETE_AGENDA:
                receiveDeleteAgendaMessage(in);
                break;
                
            case AgendaProtocol.CMD_ACTIVATE_AGENDA:
                receiveActivateAgendaMessage(in);
                break;
                
            case AgendaProtocol.CMD_DEACTIVATE_AGENDA:
                receiveDeactivateAgendaMessage(in);
                break;
                
            case AgendaProtocol.CMD_DOWNLOAD_DEFINITION:
                receiveDownloadDefinitionMessage(in);
                break;
            }
        } catch(QuotaExceededException ex) {
            // Read and quota failures are logged and swallowed; unchecked exceptions are not
            // caught here.
            LogSupport.error(this, "onChannelData", ex.toString());
        } catch(IOException ex) {
            LogSupport.error(this, "onChannelData", ex.toString());
        } finally {
            if(in != null) {
                try { in.close(); } catch(IOException ex) {}
            }
        }
    }
    
    /**
     * Received when a new agenda has been added to the library.
     *
     * @param in the input stream
     */
    private void receiveNewAgendaMessage(DataInputStream in)
        throws QuotaExceededException, IOException
    {
        // Payload: int agenda ID, UTF name, short requester. All fields are read before the
        // duplicate check.
        int agendaID = in.readInt();
        String agendaName = in.readUTF();
        short requester = in.readShort();
        
        // An ID already in the library marks a duplicate, which is ignored. ID -1 skips the check,
        // so every -1 message adds another agenda.
        if((agendaID != -1) &&
        (library.getAgendaByID(agendaID) != null)) {
            return;
        }
        
        Agenda ag = new Agenda( agendaName );
        ag.setID(agendaID);
        library.addAgenda(ag, requester);
    }
    
    /**
     * Received when an agenda library node has been changed.
     *
     * @param in the input stream
     */
    private void receiveChangeAgendaMessage(DataInputStream in)
        throws IOException
    {
        int agendaID = in.readInt();
        String property = in.readUTF();
        
        Agenda ag = library.getAgendaByID(agendaID);
        
        if(ag == null) {
            LogSupport.log(this, "receiveChangeAgendaMessage",
                    "Unknown agenda ID: " + agendaID);
            return;
        }
        
        // Inactive agendas are ignored. Only currentitem is acted on; other valid pairs are parsed
        // and then dropped.
        if(!library.isActiveAgenda( ag )) {
            return;
        }
        
        String[] pair = AgendaProtocol.parseProperty(property);
        
        if(pair == null) {
            LogSupport.log(this, "receiveChangeAgendaMessage",
                    "Invalid name=value pair: " + property);
            return;
        }
        
        String name = pair[0];
        String value = pair[1];
        
        if(name.equals("currentitem")) {
            int itemID = -1;
            
            try {
                itemID = Integer.parseInt(value);
                
                // -1 means no current item. Nothing is indexed and lastTopic is kept, so returning
                // to the same topic adds no new entry.
                if(itemID ==  -1) {
                    return;
                }
            } catch(NumberFormatException ex) {
                LogSupport.log(this, "receiveChangeAgendaMessage",
                        "Invalid node ID: " + value);
                return;
            }
            
            AgendaItem it = ag.getItemByID(itemID);
            
            // A null result also fails instanceof and is logged here.
            if(!(it instanceof AgendaNode)) {
                LogSupport.log(this, "receiveChangeAgendaMessage",
                        "Item not a node: " + it);
                return;
            }
            
            // Find the topic corresponding to the node
            AgendaNode node = (AgendaNode)it;
            
            // Climbs to the nearest enclosing AgendaTopic; a node with no topic ancestor gives
            // null.
            while(node != null && !(node instanceof AgendaTopic)) {
                node = node.getParent();
            }
            
            AgendaTopic topic = (AgendaTopic)node;
            
            // An index entry fires only when the topic changes, so moving between items of one
            // topic adds a single entry. A null topic resets lastTopic, so re-entering the
            // previous topic indexes it again.
            if(topic != lastTopic) {
                lastTopic = topic;
                
                if(topic != null) {
                    VCRFile.IndexEntry entry = new VCRFile.IndexEntry(
                            i18n.getMessage(StringsProperties.AGENDARESPONDER_INDEXICON),
                            i18n.getMessage(StringsProperties.AGENDARESPONDER_INDEXTOPICCHANGED),
                            new I18nMessage(topic.getName())
                    );
                    fireNotableEventListeners("recording.index", entry);
                }
            }
        }
    }
    
    /**
     * Received when an agenda library node has been deleted.
     *
     * @param in the input stream
     */
    private void receiveDeleteAgendaMessage(DataInputStream in)
        throws IOException
    {
        int agendaID = in.readInt();
        short requester = in.readShort();
        
        // Payload is int ID then short requester; an unknown agenda is ignored.
        Agenda ag = library.getAgendaByID(agendaID);
        
        if(ag == null) {
            return;
        }
        
        library.removeAgenda(ag, requester);
    }

    /**
     * Received to transfer the contents of an agenda definition file.
     *
     * @param in the input stream
     */
    private void receiveDownloadDefinitionMessage(DataInputStream in)
        throws IOException
    {
        // Payload: long download ID and a message-type byte, then type-specific fields.
        // MSG_TRANSFER_ID and MSG_TRANSFER_ACK have no case and are ignored.
        long downloadID = in.readLong();
        byte messageType = in.readByte();
        
        Object key = makeDownloadKey(downloadID);
        DefinitionDownload dl;
        
        switch(messageType) {
            case AgendaProtocol.MSG_TRANSFER_REQUEST:
                int agendaID = in.readInt();
                long size = in.readLong();
                
                Agenda ag = library.getAgendaByID(agendaID);
                
                // No entry is created for an unknown agenda, so DATA and COMPLETE messages for
                // this download ID are dropped.
                if(ag == null) {
                    return;
                }
                
                dl = new DefinitionDownload(ag, size);
                // A repeated REQUEST with the same ID replaces the earlier entry and discards its
                // buffered data.
                downloads.put(key, dl);
                break;
                
            case AgendaProtocol.MSG_TRANSFER_DATA:
                dl = downloads.get(key);
                
                if(dl != null) {
                    dl.receive(in);
                }
                
                break;
                
            case AgendaProtocol.MSG_TRANSFER_COMPLETE:
                // Removed before finishing, so the entry is gone even if the checksum fails or
                // load throws.
                dl = downloads.remove(key);
                
                if(dl != null) {
                    // The checksum is read only for a known download; 0 skips verification in
                    // finish.
                    long crc32 = in.readLong();
                    dl.finish(crc32);
                    byte[] data = dl.getReceivedData();
                    
                    // Null means the checksum did not match, and the agenda is then left unloaded.
                    if(data != null) {
                        dl.getAgenda().load(new ByteArrayInputStream(data));
                    }
                }
                
                break;
                
            case AgendaProtocol.MSG_TRANSFER_CANCEL:
                dl = downloads.remove(key);
                
                if(dl != null) {
                    dl.halt();
                }
                
                break;
            }
    }
    
    /**
     * Received when an agenda has been activated.
     *
     * @param in the input stream
     */
    private void receiveActivateAgendaMessage(DataInputStream in)
        throws IOException
    {
        int agendaID = in.readInt();
        short requester = in.readShort();
        
        Agenda ag = library.getAgendaByID(agendaID);
        
        if(ag == null) {
            return;
        }
        
        // An already active agenda is ignored, so a repeated activate sends no second download
        // request.
        if(library.isActiveAgenda(ag)) {
            return;
        }
        
        library.activateAgenda(ag, requester);
        // The definition arrives through CMD_DOWNLOAD_DEFINITION messages, and
        // receiveDownloadDefinitionMessage loads it into ag.
        sendDownloadDefinitionRequestMessage(newDownloadID(), ag);
    }
    
    /**
     * Received when an agenda has been deactivated.
     *
     * @param in the input stream
     */
    private void receiveDeactivateAgendaMessage(DataInputStream in)
        throws IOException
    {
        int agendaID = in.readInt();
        short requester = in.readShort();
        
        Agenda ag = library.getAgendaByID(agendaID);
        
        if(ag == null) {
            return;
        }
        
        // There is no active check here. An inactive agenda is still unloaded and its release
        // still sent, with unload running before the release message.
        library.deactivateAgenda(ag, requester);
        
        ag.unload();
        
        sendReleaseDefinitionMessage(ag);
    }
    
    /**
     * Sends a request to download the definition file of the specified agenda
     * object.
     *
     * @param requestID the request identifier
     * @param agenda the agenda object
     * @throws IOException if there was a network I/O error
     */
    private void sendDownloadDefinitionRequestMessage(long requestID,
            Agenda agenda)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this, (short)0,
                AgendaProtocol.CMD_DOWNLOAD_DEFINITION );
        DataOutputStream out = null;
        
        try {
            out = e.write();
            // Field order follows the MSG_TRANSFER_REQUEST layout: long ID, type byte, int agenda
            // ID.
            out.writeLong(requestID);
            out.writeByte(AgendaProtocol.MSG_TRANSFER_REQUEST);
            out.writeInt(agenda.getID());            
        } finally {
            if(out != null) {
                // Closing flushes the DataOutputStream before the event is sent; close errors are
                // ignored.
                try { out.close(); } catch(IOException ex) {}
            }
        }
        
        sendDataOnChannel(AgendaProtocol.CHANNEL, e);
    }
    
    /**
     * Sends a notification to the server that the data for the specified agenda
     * object is no longer required.
     *
     * @param agenda the agenda object
     * @throws IOException if there was a network I/O error
     */
    private void sendReleaseDefinitionMessage(Agenda agenda)
        throws IOException
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this, (short)0,
                AgendaProtocol.CMD_RELEASE_DEFINITION);
        DataOutputStream out = null;
        
        try {
            out = e.write();
            out.writeInt(agenda.getID());            
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch(IOException ex) {
                }
            }
        }
        
        sendDataOnChannel(AgendaProtocol.CHANNEL, e);
    }
    
    /**
     * Returns a new download ID based on the current time.
     *
     * @return a new download ID
     */
    private static long newDownloadID()
    {
        // Millisecond time. Two requests in the same millisecond get the same ID and so the same
        // downloads key, and the later REQUEST replaces the earlier.
        return System.currentTimeMillis();
    }
    
    /**
     * Returns a new HashMap key from the given download ID.
     *
     * @param downloadID the download ID
     */
    private static Object makeDownloadKey(long downloadID)
    {
        // Keys are decimal strings (1234L becomes "1234"), so map lookups compare by value.
        return String.valueOf(downloadID);
    }
    
    /**
     * Class used to retrieve and buffer data for a definition download transfer.
     */
    private static class DefinitionDownload
    {
        /** Agenda object. */
        private Agenda agenda;
        
        /** Size of the file data. */
        private long size;
        
        /** Output stream to which definition data is written. */
        private ByteArrayOutputStream outputStream;
        
        /** CRC32 algorithm implementation. */
        private CRC32 crc32;
        
        /**
         * Creates a new DefinitionDownload for the given agenda.
         *
         * @param agenda the agenda object
         * @param size the size of the file data
         */
        public DefinitionDownload(Agenda agenda, long size) throws IOException
        {
            crc32 = new CRC32();
            this.agenda = agenda;
            // Capacity is clamped to 0..65536: size -1 gives 0, 3000 gives 3000, and 200000 gives
            // 65536, so the int cast cannot overflow.
            this.size = size;            
            // The announced size only presizes the buffer, which grows as
            // data actually arrives.
            outputStream = new ByteArrayOutputStream(
                    (int)Math.max(0L, Math.min(size, 65536L)));
        }
        
        /**
         * Returns the agenda object.
         *
         * @return the agenda object
         */
        public Agenda getAgenda()
        {
            return agenda;
        }
        
        /**
         * Returns the received data.
         *
         * @return the received data, or null if the download was halted or
         *         failed its checksum
         */
        public byte[] getReceivedData()
        {
            // outputStream becomes null after halt or a checksum mismatch. toByteArray still works
            // after finish closes the buffer, since closing a ByteArrayOutputStream has no effect.
            if(outputStream != null) {
                return outputStream.toByteArray();
            }
            
            return null;
        }
        
        /**
         * Receives data and writes it to the output buffer.
         *
         * @param inputStream the input stream
         * @throws IOException if there was an error during I/O
         */
        public void receive(InputStream inputStream) throws IOException
        {
            int n;
            byte[] buf = new byte[1024];
            
            // Reads the whole message payload. Each chunk goes to the buffer and the checksum
            // together, so the CRC covers exactly the buffered bytes, in the order DATA messages
            // arrive.
            while((n = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, n);
                crc32.update(buf, 0, n);
            }
        }
        
        /**
         * Finishes a download by closing the output stream and comparing
         * the given checksum with the actual checksum.
         *
         * @param crc32 the checksum
         */
        public void finish(long crc32)
        {
            try {
                outputStream.close();
            } catch(IOException ex) {
            }
            
            // A sender checksum of 0 disables the check and the data is kept. The parameter
            // shadows the field: this.crc32 is the running CRC32, whose value is a long in
            // 0..2^32-1.
            if(crc32 == 0) {
                LogSupport.log("No checksum to check against");
            } else if(this.crc32.getValue() != crc32) {
                LogSupport.log("Checksums do not match for downloaded agenda " +
                        "definition: " + agenda.getName() );
                // Dropping the buffer makes getReceivedData return null, so mismatching data is
                // never loaded.
                outputStream = null;
            }
        }
        
        /**
         * Halts a download and closes the output stream.
         */
        public void halt()
        {
            try {
                outputStream.close();
            } catch(IOException ex) {
            }
            
            // The only shown caller removes the entry from downloads first, so no later DATA
            // message reaches receive after halt.
            outputStream = null;
        }        
    }
}
