/*
 * Stand-in for the conference server, which is not in the repository: its part
 * in the agenda (AgendaProtocol, channel "agenda"). The client's agenda
 * (com.dormelio.groupware.agenda.module.AgendaBean) sends each change to the
 * server and acts on what the server sends back. The server keeps the
 * session's agenda library with the agenda module's own model (Agenda and its
 * items): it numbers new agendas (1) and items (4) and passes them on with
 * their number and requester; passes changes (2, 5), deletions (3, 6),
 * activation (11, 12, 13) and timers (17, 18) to everyone in the sender's
 * room; takes an uploaded agenda file (7: request answered with the agenda's
 * number, data, acknowledgements with the bytes held, completion) and sends a
 * copy of an agenda's file back (8); on "define" (9) sends everyone the
 * agenda's definition; gives editing (14-16) to the first to ask, and later
 * asks the editor, passing its answer back.
 */
package com.dormelio.stub.server;

import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaAction;
import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.groupware.agenda.AgendaItem;
import com.dormelio.groupware.agenda.AgendaNode;
import com.dormelio.groupware.agenda.AgendaProtocol;
import com.dormelio.groupware.agenda.AgendaText;
import com.dormelio.groupware.agenda.AgendaTopic;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.io.IOUtilities;
import com.dormelio.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The agenda library of one conference. Called with the conference's lock held.
 */
class AgendaService
{
    static final String CHANNEL = AgendaProtocol.CHANNEL;

    private static final byte NEW_AGENDA = 1;
    private static final byte DELETE_AGENDA = 3;
    private static final byte NEW_ITEM = 4;
    private static final byte UPLOAD = 7;
    private static final byte DOWNLOAD = 8;
    private static final byte DEFINE = 9;
    private static final byte UNDEFINE = 10;
    private static final byte ACTIVATE = 11;
    private static final byte DEACTIVATE = 12;
    private static final byte AUTOLOAD = 13;
    private static final byte REQUEST_EDIT = 14;
    private static final byte RESPOND_EDIT = 15;
    private static final byte EDIT = 16;

    private static final byte TRANSFER_REQUEST = 1;
    private static final byte TRANSFER_ID = 2;
    private static final byte TRANSFER_DATA = 3;
    private static final byte TRANSFER_ACK = 4;
    private static final byte TRANSFER_COMPLETE = 5;
    private static final byte TRANSFER_CANCEL = 6;

    /** Bytes of file data per download message. */
    private static final int CHUNK = 4000;

    private final Conference conference;
    private final Map<Integer, Agenda> agendas = new HashMap<Integer, Agenda>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private int nextAgendaID = 1;
    private int nextItemID = 1;

    /** An agenda file on its way in. */
    private static class Upload
    {
        final Agenda agenda;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(Agenda agenda)
        {
            this.agenda = agenda;
        }
    }

    AgendaService(Conference conference)
    {
        this.conference = conference;
    }

    /**
     * Handles agenda data sent to the server.
     */
    void receive(Member from, MessageEvent msg) throws IOException
    {
        byte cmd = msg.getCommand();
        byte chnl = msg.getChannel();
        DataInputStream in = msg.read();
        try
        {
            switch (cmd)
            {
                case NEW_AGENDA:
                {
                    Agenda agenda = add(new Agenda(in.readUTF()));
                    toRoom(from, chnl, NEW_AGENDA, newAgenda(agenda, from));
                    break;
                }
                case DELETE_AGENDA:
                {
                    int id = in.readInt();
                    if (agendas.remove(Integer.valueOf(id)) != null)
                        toRoom(from, chnl, cmd, idAndAddress(id, from.address));
                    break;
                }
                case NEW_ITEM:
                    newItem(from, chnl, in);
                    break;
                case UPLOAD:
                    upload(from, chnl, in);
                    break;
                case DOWNLOAD:
                    download(from, chnl, in);
                    break;
                case DEFINE:
                {
                    Agenda agenda = agendas.get(Integer.valueOf(in.readInt()));
                    if (agenda == null)
                        return;
                    ByteArrayOutputStream def = new ByteArrayOutputStream();
                    agenda.writeDefinition(def, true);
                    ProtocolBuffer buf = ProtocolBuffer.getInstance();
                    DataOutputStream out = buf.addPayload();
                    out.writeInt(agenda.getID());
                    out.write(def.toByteArray());
                    out.close();
                    toRoom(from, chnl, DEFINE, buf);
                    break;
                }
                case UNDEFINE:
                    break;
                case ACTIVATE:
                case DEACTIVATE:
                case AUTOLOAD:
                    toRoom(from, chnl, cmd, idAndAddress(in.readInt(), from.address));
                    break;
                case REQUEST_EDIT:
                    requestEdit(from, chnl, in.readInt());
                    break;
                case RESPOND_EDIT:
                {
                    Agenda agenda = agendas.get(Integer.valueOf(in.readInt()));
                    boolean granted = in.readBoolean();
                    Member requester = member(from, in.readShort());
                    if (agenda == null || requester == null || agenda.getEditor() != from.address)
                        return;
                    ProtocolBuffer buf = ProtocolBuffer.getInstance();
                    DataOutputStream out = buf.addPayload();
                    out.writeInt(agenda.getID());
                    out.writeBoolean(granted);
                    out.writeShort(from.address);
                    out.close();
                    send(requester, chnl, RESPOND_EDIT, buf);
                    if (granted)
                        setEditor(from, chnl, agenda, requester.address);
                    break;
                }
                case EDIT:
                {
                    Agenda agenda = agendas.get(Integer.valueOf(in.readInt()));
                    short editor = in.readShort();
                    // the editor gives editing up, or hands it on
                    if (agenda != null && agenda.getEditor() == from.address)
                        setEditor(from, chnl, agenda, editor);
                    break;
                }
                default:
                    // changes of agendas (2) and items (5, 6), timers (17, 18)
                    change(from, msg);
                    break;
            }
        }
        finally
        {
            in.close();
        }
    }

    private Agenda add(Agenda agenda)
    {
        agenda.setID(nextAgendaID++);
        agenda.setEditor(Conference.NONE);
        agendas.put(Integer.valueOf(agenda.getID()), agenda);
        return agenda;
    }

    private ProtocolBuffer newAgenda(Agenda agenda, Member requester) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeInt(agenda.getID());
        out.writeUTF(agenda.getName());
        out.writeShort(requester.address);
        out.close();
        return buf;
    }

    /**
     * Keeps a change in the server's copy of the agenda, then passes it on.
     */
    private void change(Member from, MessageEvent msg) throws IOException
    {
        DataInputStream in = msg.read();
        Agenda agenda = agendas.get(Integer.valueOf(in.readInt()));
        if (agenda == null)
        {
            in.close();
            return;
        }
        byte cmd = msg.getCommand();
        if (cmd == 2)
        {
            String[] pair = AgendaProtocol.parseProperty(in.readUTF());
            if (pair != null)
                AgendaProtocol.setProperty(agenda, pair[0], pair[1]);
        }
        else if (cmd == 5)
        {
            AgendaItem item = agenda.getItemByID(in.readInt());
            String[] pair = AgendaProtocol.parseProperty(in.readUTF());
            if (item != null && pair != null)
                AgendaProtocol.setProperty(item, pair[0], pair[1]);
        }
        else if (cmd == 6)
        {
            AgendaItem item = agenda.getItemByID(in.readInt());
            AgendaItem parent = item instanceof AgendaNode ? ((AgendaNode) item).getParent() : null;
            if (item instanceof AgendaFile)
                agenda.removeFile((AgendaFile) item);
            else if (parent instanceof AgendaTopic)
                ((AgendaTopic) parent).removeNode((AgendaNode) item);
            else if (parent instanceof AgendaAction && item instanceof AgendaAction)
                ((AgendaAction) parent).removeAction((AgendaAction) item);
            else if (item instanceof AgendaNode)
                agenda.removeNode((AgendaNode) item);
        }
        in.close();
        toRoom(from, msg.getChannel(), cmd, (ProtocolBuffer) msg.getContent().clone());
    }

    /**
     * Numbers a new item, adds it to the server's copy and passes it on with its number.
     */
    private void newItem(Member from, byte chnl, DataInputStream in) throws IOException
    {
        Agenda agenda = agendas.get(Integer.valueOf(in.readInt()));
        int parentID = in.readInt();
        int index = in.readInt();
        String type = in.readUTF();
        if (agenda == null)
            return;
        AgendaItem item = "file".equals(type) ? new AgendaFile() : "topic".equals(type) ? new AgendaTopic()
            : "text".equals(type) ? new AgendaText() : "action".equals(type) ? new AgendaAction() : null;
        AgendaItem parent = parentID == -1 ? null : agenda.getItemByID(parentID);
        if (item == null || (parentID != -1 && parent == null))
            return;

        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeInt(agenda.getID());
        out.writeInt(parentID);
        out.writeInt(index);
        out.writeInt(nextItemID);
        out.writeUTF(type);
        item.setID(nextItemID++);
        while (in.available() > 0)
        {
            String property = in.readUTF();
            out.writeUTF(property);
            String[] pair = AgendaProtocol.parseProperty(property);
            if (pair != null)
                AgendaProtocol.setProperty(item, pair[0], pair[1]);
        }
        out.close();

        if (item instanceof AgendaFile)
            agenda.addFile((AgendaFile) item, index);
        else if (parent instanceof AgendaTopic)
            ((AgendaTopic) parent).addNode((AgendaNode) item, index);
        else if (parent instanceof AgendaAction && item instanceof AgendaAction)
            ((AgendaAction) parent).addAction((AgendaAction) item, index);
        else
            agenda.addNode((AgendaNode) item, index);
        toRoom(from, chnl, NEW_ITEM, buf);
    }

    private void upload(Member from, byte chnl, DataInputStream in) throws IOException
    {
        long uploadID = in.readLong();
        byte type = in.readByte();
        String key = from.address + ":" + uploadID;
        Upload upload = uploads.get(key);
        if (type == TRANSFER_REQUEST)
        {
            upload = new Upload(add(new Agenda(in.readUTF())));
            uploads.put(key, upload);
            ProtocolBuffer buf = ProtocolBuffer.getInstance();
            DataOutputStream out = buf.addPayload();
            out.writeLong(uploadID);
            out.writeByte(TRANSFER_ID);
            out.writeInt(upload.agenda.getID());
            out.close();
            send(from, chnl, UPLOAD, buf);
            // the uploader adds the agenda itself once it has the number
            for (Member m : conference.inGroup(from.group))
            {
                if (m != from && m.isUp(chnl))
                    send(m, chnl, NEW_AGENDA, newAgenda(upload.agenda, from));
            }
        }
        else if (upload == null)
            return;
        else if (type == TRANSFER_DATA)
        {
            IOUtilities.copyStream(in, upload.data);
        }
        else if (type == TRANSFER_ACK)
        {
            ProtocolBuffer buf = ProtocolBuffer.getInstance();
            DataOutputStream out = buf.addPayload();
            out.writeLong(uploadID);
            out.writeByte(TRANSFER_ACK);
            out.writeLong(upload.data.size());
            out.close();
            send(from, chnl, UPLOAD, buf);
        }
        else if (type == TRANSFER_COMPLETE)
        {
            uploads.remove(key);
            File file = Files.createTempFile("agenda", ".agenda").toFile();
            file.deleteOnExit();
            OutputStream out = new FileOutputStream(file);
            upload.data.writeTo(out);
            out.close();
            upload.agenda.setFile(file);
            try
            {
                upload.agenda.load();
            }
            catch (IOException ex)
            {
                Debug.error(this, "upload", "not an agenda: " + ex);
            }
        }
        else if (type == TRANSFER_CANCEL)
            uploads.remove(key);
    }

    /**
     * Sends a copy of an agenda's file, as it stands now, to the member that asks for it.
     */
    private void download(Member from, byte chnl, DataInputStream in) throws IOException
    {
        long downloadID = in.readLong();
        if (in.readByte() != TRANSFER_REQUEST)
            return;
        Agenda agenda = agendas.get(Integer.valueOf(in.readInt()));
        String path = in.readUTF();
        if (agenda == null)
            return;
        if (agenda.getFile() == null)
        {
            File file = Files.createTempFile("agenda", ".agenda").toFile();
            file.deleteOnExit();
            agenda.setFile(file);
        }
        agenda.save();
        byte[] data = Files.readAllBytes(agenda.getFile().toPath());

        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeLong(downloadID);
        out.writeByte(TRANSFER_REQUEST);
        out.writeInt(agenda.getID());
        out.writeUTF(path);
        out.writeLong(data.length);
        out.close();
        send(from, chnl, DOWNLOAD, buf);
        for (int at = 0; at < data.length; at += CHUNK)
        {
            buf = ProtocolBuffer.getInstance();
            out = buf.addPayload();
            out.writeLong(downloadID);
            out.writeByte(TRANSFER_DATA);
            out.write(data, at, Math.min(CHUNK, data.length - at));
            out.close();
            send(from, chnl, DOWNLOAD, buf);
        }
        CRC32 crc = new CRC32();
        crc.update(data);
        buf = ProtocolBuffer.getInstance();
        out = buf.addPayload();
        out.writeLong(downloadID);
        out.writeByte(TRANSFER_COMPLETE);
        out.writeLong(crc.getValue());
        out.close();
        send(from, chnl, DOWNLOAD, buf);
    }

    /**
     * Gives editing to the first to ask; while another edits, that editor is asked.
     */
    private void requestEdit(Member from, byte chnl, int id) throws IOException
    {
        Agenda agenda = agendas.get(Integer.valueOf(id));
        if (agenda == null)
            return;
        Member editor = member(from, agenda.getEditor());
        if (editor == null || editor == from)
            setEditor(from, chnl, agenda, from.address);
        else
            send(editor, chnl, REQUEST_EDIT, idAndAddress(id, from.address));
    }

    private void setEditor(Member from, byte chnl, Agenda agenda, short editor) throws IOException
    {
        agenda.setEditor(editor);
        toRoom(from, chnl, EDIT, idAndAddress(agenda.getID(), editor));
    }

    /** The member of that address in the sender's room, if any. */
    private Member member(Member from, short address)
    {
        for (Member m : conference.inGroup(from.group))
        {
            if (m.address == address)
                return m;
        }
        return null;
    }

    private ProtocolBuffer idAndAddress(int id, short address) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeInt(id);
        out.writeShort(address);
        out.close();
        return buf;
    }

    private void toRoom(Member from, byte chnl, byte cmd, ProtocolBuffer content)
    {
        for (Member m : conference.inGroup(from.group))
        {
            if (m.isUp(chnl))
                send(m, chnl, cmd, (ProtocolBuffer) content.clone());
        }
    }

    private void send(Member to, byte chnl, byte cmd, ProtocolBuffer content)
    {
        to.send(MessageEvent.getInstance(this, Conference.SERVER, to.address, to.group,
            AgendaProtocol.PRIORITY, chnl, cmd, content));
    }
}
