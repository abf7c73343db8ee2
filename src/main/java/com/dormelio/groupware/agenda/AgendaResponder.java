package com.dormelio.groupware.agenda;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.Debug;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.I18nText;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <b>AgendaResponder</b> is a protocol responder implementation for the agenda
 * module. Responds to the following channel data messages:
 * <ul>
 * <li>new agenda
 * <li>change agenda
 * <li>delete agenda
 * <li>define agenda
 * <li>activate agenda
 * <li>deactivate agenda
 * </ul>
 * Fires the following notable events:
 * <ul>
 * <li><tt>recording.index</tt> when the current topic changes.
 * </ul>
 */
public class AgendaResponder
    extends DefaultProtocolResponder
    implements ChannelDataListener
{
    /** The agenda library. */
    private AgendaLibrary library = new AgendaLibrary();

    /** Internationalized text. */
    private I18nText i18n = new I18nText(this);

    /** The last topic added as a VCR file index. */
    private AgendaTopic lastTopic = null;
    
    /**
     * Constructor.
     * 
     * @param protocol
     *                    the protocol instance being handled by this object.
     */
    public AgendaResponder(AgendaProtocol protocol)
    {
        // Registers this object as its own channel data listener, so incoming agenda messages
        // arrive at onChannelData.
        super(protocol);

        setChannelDataListener(this);
    }

    /**
     * Respond to channel data events.
     * 
     * @param event
     *                    the event to react to.
     */
    public void onChannelData(ChannelDataEvent event)
    {
        DataInputStream is = null;

        try
        {
            is = event.read();

            // Commands 1, 2, 3, 9, 11 and 12 are handled; any other command is ignored. Each
            // handler reads its fields in the order the sender wrote them, so the reads must not
            // be reordered.
            switch (event.getCommand())
            {
                case 1:
                    receiveNewAgendaMessage(is);
                    break;

                case 2:
                    receiveChangeAgendaMessage(is);
                    break;

                case 3:
                    receiveDeleteAgendaMessage(is);
                    break;

                case 9:
                    receiveDefineAgendaMessage(is);
                    break;

                case 11:
                    receiveActivateAgendaMessage(is);
                    break;

                case 12:
                    receiveDeactivateAgendaMessage(is);
                    break;
            }
        }
        catch (IOException ex)
        {
            // Read errors are only logged, and the message is dropped. Send errors from the define
            // and undefine messages that activation and deactivation emit are handled the same
            // way.
            Debug.error(this, "onChannelData", ex.toString());
        }
        finally
        {
            // The stream is closed on every path, including ignored commands and failed reads.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException ignore) { }
            }
        }
    }

    /**
     * Receive the agenda creation message. Adds the new (uninitialized) agenda
     * to the library.
     * 
     * @param msg
     *                    the message data.
     * 
     * @throws IOException
     *                     if an I/O error occurs while reading.
     */
    private void receiveNewAgendaMessage(DataInputStream msg)
        throws IOException
    {
        int agendaID = msg.readInt();
        String agendaName = msg.readUTF();
        short requester = msg.readShort();

        // Check to see if the agenda already exists in the library
        if (agendaID != -1 && library.getAgendaByID(agendaID) != null)
            return;

        // Add the agenda to the library
        Agenda agenda = new Agenda(agendaName);

        // An ID of -1 skips the duplicate check above. Every -1 message therefore adds another
        // agenda carrying that ID.
        agenda.setID(agendaID);
        library.addAgenda(agenda, requester);
    }

    /**
     * Receive the agenda change message. Applies the change to the appropriate
     * object in the library.
     * 
     * @param msg
     *                    the message data.
     * 
     * @throws IOException
     *                     if an I/O error occurs while reading.
     */
    private void receiveChangeAgendaMessage(DataInputStream msg)
        throws IOException
    {
        int agendaID = msg.readInt();
        String property = msg.readUTF();

        // Update the agenda in the library
        Agenda agenda = library.getAgendaByID(agendaID);

        // Changes for agendas not in the library are logged and dropped.
        if (agenda == null)
        {
            Debug.log(this, "receiveChangeAgendaMessage",
                "Unknown agenda ID: " + agendaID);

            return;
        }

        // Don't update non-active agendas
        if (!library.isActiveAgenda(agenda))
            return;

        // Only the "currentitem" property is acted on. Other well-formed properties are parsed and
        // then ignored.
        String[] parsed = AgendaProtocol.parseProperty(property);

        if (parsed == null)
        {
            Debug.log(this, "receiveChangeAgendaMessage",
                "Invalid name=value pair: " + property);

            return;
        }

        String pname = parsed[0];
        String value = parsed[1];

        // Handle the "currentitem" property
        if (pname.equals("currentitem"))
        {
            int nodeID = -1;

            try
            {
                // A value of -1 means no current node. It fires no index entry and leaves
                // lastTopic unchanged.
                nodeID = Integer.parseInt(value);

                // Skip the -1 value: no current node
                if (nodeID == -1)
                    return;
            }
            catch (NumberFormatException ex)
            {
                Debug.log(this, "receiveChangeAgendaMessage",
                    "Invalid node ID: " + value);

                return;
            }

            AgendaItem item = agenda.getItemByID(nodeID);

            // An unknown node ID gives a null item, which also fails this test and is logged here.
            if (!(item instanceof AgendaNode))
            {
                Debug.log(this, "receiveChangeAgendaMessage",
                    "Item not a node: " + item);

                return;
            }

            // fire recording index entry for the current topic.
            // first find the AgendaTopic parent.
            AgendaNode topic = (AgendaNode)item;
            
            // Walks up to the nearest AgendaTopic ancestor, or the node itself if it is a topic.
            // If there is none, t ends up null.
            while (topic!=null && !(topic instanceof AgendaTopic))
                topic = topic.getParent();
            
            AgendaTopic t = (AgendaTopic) topic; 
            
            // An index entry fires only when the topic differs from the last one. Moving between
            // nodes of one topic records a single entry. Reaching a node outside any topic resets
            // lastTopic to null without firing, so returning to the earlier topic fires again.
            if (t != lastTopic)
            {
                lastTopic = t;

                if (t != null) 
                {
                    VCRFile.IndexEntry entry = new VCRFile.IndexEntry(i18n
                        .getMessage("AgendaResponder.indexIcon"), i18n
                        .getMessage("AgendaResponder.indexTopicChanged"),
                        new I18nMessage(t.getName()));
                    
                    fireNotableEventListeners("recording.index", entry);  
                }
            }
            
            // Note: the currentItem field is not updated here.
        }
    }
    
    /**
     * Receive the agenda deletion message. Removes the deleted agenda from the
     * library.
     * 
     * @param msg
     *                    the message data.
     * 
     * @throws IOException
     *                     if an I/O error occurs while reading.
     */
    private void receiveDeleteAgendaMessage(DataInputStream msg)
        throws IOException
    {
        int agendaID = msg.readInt();
        short requester = msg.readShort();

        Agenda agenda = library.getAgendaByID(agendaID);

        // Nothing to do if agenda is not in library
        if (agenda == null)
            return;

        // Remove the agenda
        library.removeAgenda(agenda, requester);
    }

    /**
     * Receive agenda definition message. Fills in an uninitialized agenda in
     * the library with the agenda definition sent on the channel.
     * 
     * @param msg
     *                    the message data.
     * 
     * @throws IOException
     *                     if an I/O error occurs while reading.
     */
    private void receiveDefineAgendaMessage(DataInputStream msg)
        throws IOException
    {
        int agendaID = msg.readInt();
        Agenda agenda = library.getAgendaByID(agendaID);

        if (agenda == null)
            return;

        // The agenda reads the rest of the message itself, after the ID. For unknown IDs that
        // remainder is left unread.
        agenda.load(msg);
    }

    /**
     * Receive agenda activation message. Activate the referenced agenda if it
     * is not already active, and send the agenda definition message.
     * 
     * @param msg
     *                    the message data.
     * 
     * @throws IOException
     *                     if an I/O error occurs while reading.
     */
    private void receiveActivateAgendaMessage(DataInputStream msg)
        throws IOException
    {
        // Read the agenda reference
        int agendaID = msg.readInt();
        short requester = msg.readShort();

        Agenda agenda = library.getAgendaByID(agendaID);

        if (agenda == null)
            return;

        // Don't change an already active agenda
        if (library.isActiveAgenda(agenda))
            return;

        // Activate the agenda
        library.activateAgenda(agenda, requester);

        // The define message is sent only after activation. If sending fails, the agenda stays
        // active and the IOException reaches onChannelData.
        sendDefineAgendaMessage(agenda);
    }

    /**
     * Receive agenda deactivation message. Deactivate the given agenda.
     * 
     * @param msg
     *                    the message data.
     * 
     * @throws IOException
     *                     if an I/O error occurs while reading.
     */
    private void receiveDeactivateAgendaMessage(DataInputStream msg)
        throws IOException
    {
        // Read the agenda reference
        int agendaID = msg.readInt();
        short requester = msg.readShort();

        Agenda agenda = library.getAgendaByID(agendaID);

        if (agenda == null)
            return;

        // Deactivate the agenda
        library.deactivateAgenda(agenda, requester);

        // Unlike activation, there is no isActiveAgenda check here. Any agenda found in the
        // library is unloaded, and an undefine message is sent.
        agenda.unload();
        sendUndefineAgendaMessage(agenda);
    }

    /**
     * Send the agenda definition message. Sends the agenda ID on the channel.
     * 
     * @param agenda
     *                    the agenda to define.
     * 
     * @throws IOException
     *                     if an I/O error occurs while writing.
     */
    private void sendDefineAgendaMessage(Agenda agenda)
        throws IOException
    {
        // Command 9 matches the define case in onChannelData. The payload is only the agenda ID.
        ChannelDataEvent event = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 9);
        DataOutputStream os = null;

        try
        {
            os = event.write();

            os.writeInt(agenda.getID());
        }
        finally
        {
            // The write stream is closed before the event is sent. If writing fails, the exception
            // propagates and nothing is sent.
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException ignore) { }
            }
        }

        sendDataOnChannel("agenda", event);
    }

    /**
     * Send the agenda undefinition message. Sends the agenda ID on the channel.
     * 
     * @param agenda
     *                    the agenda being undefined.
     * 
     * @throws IOException
     *                     if an I/O error occurs while writing.
     */
    private void sendUndefineAgendaMessage(Agenda agenda)
        throws IOException
    {
        // Command 10 has no case in onChannelData, so this responder ignores undefine messages it
        // receives.
        ChannelDataEvent event = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 10);
        DataOutputStream os = null;

        try
        {
            os = event.write();

            os.writeInt(agenda.getID());
        }
        finally
        {
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException ignore) { }
            }
        }

        sendDataOnChannel("agenda", event);
    }
}
