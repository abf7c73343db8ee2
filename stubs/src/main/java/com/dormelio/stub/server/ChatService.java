/*
 * Stand-in for the conference server, which is not in the repository: its part
 * in chat (ChatProtocol). A conference opens with chat on, every member's
 * "directMessagingFloor" (the chat permission) true until a moderator turns it
 * off; and as a member brings the chat's channel up, the server welcomes it with
 * the server's time (WELCOME, one long), which the client's chat terminal takes
 * as the time base of every message it stamps
 * (com.dormelio.groupware.chat.module.ChatTerminal.onChannelData).
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.JinxProtocolProp;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.ProtocolBuffer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The server's part in chat.
 */
class ChatService
{
    /** The chat's channel (ChatProtocol.CHANNEL). */
    static final String CHANNEL = "directMessaging";
    /** The welcome command and the channel's priority (ChatProtocol.WELCOME, PRIORITY). */
    static final byte WELCOME = 2;
    static final byte PRIORITY = 2;
    /** The per-member chat permission (ChatProtocol.ACCESS_PROPERTY). */
    static final String FLOOR_PROPERTY = "directMessagingFloor";

    /**
     * Declares the chat permission on: the value every member starts with.
     *
     * @param properties the properties the server declares
     */
    static void openFloor(List<JinxProtocolProp> properties)
    {
        for (int i = 0; i < properties.size(); i++)
        {
            JinxProtocolProp p = properties.get(i);
            if (FLOOR_PROPERTY.equals(p.getName()))
                properties.set(i, new JinxProtocolProp(p.getName(), p.getScope(), Boolean.TRUE));
        }
    }

    /**
     * Makes the welcome for a member whose chat channel has just come up.
     *
     * @param to the member
     * @param chnl the chat channel's id in the conference
     * @return the message, carrying the server's current time
     * @throws IOException if the message cannot be written
     */
    static MessageEvent welcome(Member to, byte chnl) throws IOException
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeLong(System.currentTimeMillis());
        out.close();
        return MessageEvent.getInstance(ChatService.class, Conference.SERVER, to.address, to.group, PRIORITY, chnl,
            WELCOME, buf);
    }
}
