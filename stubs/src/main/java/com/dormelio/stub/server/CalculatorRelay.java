/*
 * Stand-in for the conference server, which is not in the repository: its part
 * in the shared calculator (CalculatorProtocol, channel "calculator"). The
 * client's shared calculator (com.dormelio.groupware.calculator
 * SharedCalculatorContext) sends each change to the server, carrying the
 * sender's address, and applies only what the server sends: its dispatch(e,
 * relay) is the server's way to apply a change and pass it on. The server
 * passes each change of a member holding the calculatorAccess permission on,
 * unchanged, to the others in that member's room, and keeps each room's
 * functions, area, grid and mark for members whose channel comes up later.
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.ProtocolBuffer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shared calculators of one conference's rooms. Called with the
 * conference's lock held.
 */
class CalculatorRelay
{
    static final String CHANNEL = "calculator";
    static final String ACCESS_PROPERTY = SharedCalculator.ACCESS_PROPERTY;

    /** The commands (CalculatorProtocol). */
    private static final byte SET_FUNCTION = 1;
    private static final byte SET_MARK = 4;
    private static final byte CLEAR_MARK = 5;

    private final Conference conference;

    /**
     * Each room's state: the last change of each kind, by command, and for
     * SET_FUNCTION by command and function number.
     */
    private final Map<Short, Map<Integer, ProtocolBuffer>> rooms = new HashMap<Short, Map<Integer, ProtocolBuffer>>();

    CalculatorRelay(Conference conference)
    {
        this.conference = conference;
    }

    /**
     * Handles calculator data sent to the server.
     */
    void receive(Member from, MessageEvent msg) throws IOException
    {
        if (!Boolean.TRUE.equals(conference.getProperty(ACCESS_PROPERTY, from.address)))
            return;
        byte cmd = msg.getCommand();
        Map<Integer, ProtocolBuffer> state = rooms.get(Short.valueOf(from.group));
        if (state == null)
        {
            state = new LinkedHashMap<Integer, ProtocolBuffer>();
            rooms.put(Short.valueOf(from.group), state);
        }
        int key = cmd << 8;
        if (cmd == SET_FUNCTION)
        {
            DataInputStream in = ((ProtocolBuffer) msg.getContent().clone()).readPayload();
            in.readShort();
            key |= in.readByte() & 0xff;
            in.close();
        }
        if (cmd == CLEAR_MARK)
            state.remove(Integer.valueOf(SET_MARK << 8));
        else
            state.put(Integer.valueOf(key), (ProtocolBuffer) msg.getContent().clone());
        for (Member m : conference.inGroup(from.group))
        {
            if (m != from && m.isUp(msg.getChannel()))
                send(m, msg.getChannel(), cmd, (ProtocolBuffer) msg.getContent().clone());
        }
    }

    /**
     * Shows a member whose calculator channel comes up its room's calculator.
     */
    void channelUp(Member m, byte chnl) throws IOException
    {
        Map<Integer, ProtocolBuffer> state = rooms.get(Short.valueOf(m.group));
        if (state == null)
            return;
        for (Map.Entry<Integer, ProtocolBuffer> e : state.entrySet())
            send(m, chnl, (byte) (e.getKey().intValue() >> 8), (ProtocolBuffer) e.getValue().clone());
    }

    private void send(Member to, byte chnl, byte cmd, ProtocolBuffer content)
    {
        to.send(MessageEvent.getInstance(this, Conference.SERVER, to.address, to.group, (byte) 2, chnl, cmd, content));
    }
}
