package com.dormelio.jinx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ClientTest
{
    /**
     * Property definitions and values from the server read as the program sends them (a string
     * array, a chair list of addresses), while a value of another class is refused: the property
     * it defines stays undefined and a value it sets leaves the property as it was.
     */
    @Test
    public void propertyValuesReadOnlyOfTheClassesPropertiesHold() throws Exception
    {
        Client client = new Client()
        {
            public boolean isConnected()
            {
                return true;
            }
        };
        ClientList clients = client.getClientList();

        client.onMessage(control((byte) 33, (short) 1, "presentation.focusedModule",
            new String[] {"whiteboard"}));
        client.onMessage(control((byte) 33, (short) 2, "chair",
            new PropertyValue(new short[] {3, 5})));
        client.onMessage(control((byte) 33, (short) 3, "notes.list",
            new ArrayList<String>(Arrays.asList("whiteboard"))));

        assertArrayEquals(new String[] {"whiteboard"},
            (String[]) clients.getProperty("presentation.focusedModule"));
        assertArrayEquals(new short[] {3, 5}, (short[]) clients.getProperty("chair"));
        assertNull(clients.getProperty("notes.list"));

        client.onMessage(control((byte) 34, (short) 1, null,
            new ArrayList<String>(Arrays.asList("chat"))));
        assertArrayEquals(new String[] {"whiteboard"},
            (String[]) clients.getProperty("presentation.focusedModule"));

        client.onMessage(control((byte) 34, (short) 1, null, new String[] {"chat"}));
        assertArrayEquals(new String[] {"chat"},
            (String[]) clients.getProperty("presentation.focusedModule"));
    }

    /**
     * The control protocol's description of a property definition, as a trace prints it, reads
     * a string array but refuses a value of another class.
     */
    @Test
    public void propertyDescriptionRefusesAValueOfAnotherClass() throws Exception
    {
        ControlProtocol protocol = new ControlProtocol();

        String desc = protocol.messageToString((byte) 33, control((byte) 33, (short) 1,
            "presentation.focusedModule", new String[] {"whiteboard"}).read());
        assertTrue(desc, desc.contains("presentation.focusedModule=[Ljava.lang.String;"));

        desc = protocol.messageToString((byte) 33, control((byte) 33, (short) 1, "notes.list",
            new ArrayList<String>(Arrays.asList("whiteboard"))).read());
        assertTrue(desc, desc.contains("exception") && !desc.contains("[whiteboard]"));
    }

    /**
     * A control message from the server holding one property: a global definition under the
     * given name (command 33), or a conference value when the name is null (command 34).
     */
    private static MessageEvent control(byte cmd, short id, String name, Serializable value)
        throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeShort(id);
        if (name != null)
        {
            out.writeUTF(name);
            out.writeByte(AbstractPropertyStore.GLOBAL_SCOPE);
        }
        else
            out.writeShort(-32767);
        ControlProtocol.encodePropertyValue(out, value);
        out.writeShort(-1);
        out.close();
        return MessageEvent.getInstance(ClientTest.class, (short) 0, (short) 0, (short) 0,
            (byte) 1, (byte) 0, cmd, bytes.toByteArray());
    }
}
