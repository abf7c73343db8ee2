package com.dormelio.groupware.calculator;

import com.dormelio.groupware.ActivityTimer;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * SharedCalculatorContext synchronizes calculator state among collaborators
 * via the Jinx Channel classes. It extends LocalCalculatorContext which
 * provides default function and coordinate-space settings.
 *
 */
public class SharedCalculatorContext extends LocalCalculatorContext
    implements PropertyChangeListener, ChannelDataListener
{
    /** Pending-change bit for function 0. */
    private static final int FUNC_0_MASK = 1;

    /** Pending-change bit for function 1. */
    private static final int FUNC_1_MASK = 2;

    /** Pending-change bit for the coordinate space. */
    private static final int SPACE_MASK = 4;

    /** Pending-change bit for the mark. */
    private static final int MARK_MASK = 8;

    /** Pending-change bit for the grid spacing. */
    private static final int GRID_MASK = 16;

    /** The channel to send our events over. */
    private Channel channel = null;

    /** The clients we're working with. */
    protected ClientList clients = null;

    /** The pending-mask. */
    private int pendingMask = 0;

    /** The pendingLock. */
    private Object pendingLock = new Object();

    /** Reports calculator activity of the sending clients. */
    private ActivityTimer activityMgr = null;

    /**
     * Instantiates a SharedCalculatorContext.
     */
    public SharedCalculatorContext()
    {
    }

    /**
     * Connects this context so that it is shared over the given channel
     * among the given clients.
     *
     * @param  chnl  The channel over which to send calculator data.
     * @param  clnts  The client list against whom to fire activity.
     */
    public void connect(Channel chnl, ClientList clnts)
    {
        // connect must run before any setter or isWritable. Those call clients and channel without
        // a null check.
        this.channel = chnl;
        this.clients = clnts;
        if (clients.getMyAddress() != 0) // only track activity when our address is not 0
            activityMgr = new ActivityTimer(clients, "calculatorActive");
    }

    /**
     * Disconnects this context.
     */
    public void disconnect()
    {
        // After this, the setters and isWritable dereference the nulled fields, so they must not
        // run until connect is called again.
        this.channel = null;
        this.clients = null;
        // The field is cleared before shutdown so readFrom, which checks the field, stops
        // reporting activity to this timer.
        ActivityTimer tm = this.activityMgr;
        this.activityMgr = null;
        if (tm != null)
            tm.shutdown();
    }

    /**
     * Indicates whether this context is currently connected to a channel.
     *
     * @return  {@code true} if this context is currently connected to a
     *      channel; {@code false} otherwise.
     */
    public boolean isConnected()
    {
        return channel != null;
    }

    /**
     * Indicates whether the local user may modify this context.
     *
     * @return  the current client's "calculatorAccess" property, or
     *      {@code false} if there is no current client.
     */
    public boolean isWritable()
    {
        // Requires a connected context, since clients is null before connect and after disconnect.
        ClientInfo me = clients.getMyClient();
        if (me == null)
            return false;
        return me.getProperty("calculatorAccess", false);
    }

    /**
     * {@inheritDoc}
     */
    public void setCoordSpace(CoordSpace spc)
    {
        // The local value is stored first because sendSetSpace reads it back through
        // getCoordSpace.
        super.setCoordSpace(spc);

        // While dragging, only a pending bit is recorded, so intermediate values are never sent.
        // The latest value goes out once when dragging ends.
        if (isDragging())
            setPending(SPACE_MASK);
        else if (isConnected())
            sendSetSpace(clients.getMyAddress(), (short)0);
    }

    /**
     * {@inheritDoc}
     */
    public void setGridSpacing(double spacing)
    {
        super.setGridSpacing(spacing);

        if (isDragging())
            setPending(GRID_MASK);
        else if (isConnected())
            sendSetGrid(clients.getMyAddress(), (short)0);
    }

    /**
     * {@inheritDoc}
     */
    public void setMark(CoordPair mark)
    {
        super.setMark(mark);

        if (isDragging())
            setPending(MARK_MASK);
        else if (isConnected())
            sendSetMark(clients.getMyAddress(), (short)0);
    }

    /**
     * {@inheritDoc}
     */
    public void setFunctionName(int index, String name) throws ParseException
    {
        // The pending bit is 1 << index: index 0 gives FUNC_0_MASK (1) and index 1 gives
        // FUNC_1_MASK (2). Only those two are flushed in setDragging.
        super.setFunctionName(index, name);

        if (isDragging())
            setPending(1 << index);
        else if (isConnected())
            sendSetFunction(index, clients.getMyAddress(), (short)0);
    }

    /**
     * {@inheritDoc}
     */
    public void setFunctionColor(int index, Color color)
    {
        super.setFunctionColor(index, color);

        if (isDragging())
            setPending(1 << index);
        else if (isConnected())
            sendSetFunction(index, clients.getMyAddress(), (short)0);
    }

    /**
     * {@inheritDoc}
     */
    public void setFunctionVisible(int index, boolean visible)
    {
        super.setFunctionVisible(index, visible);

        if (isDragging())
            setPending(1 << index);
        else if (isConnected())
            sendSetFunction(index, clients.getMyAddress(), (short)0);
    }

    /**
     * {@inheritDoc}
     */
    public void setDragging(boolean state)
    {
        // Flushing and clearing happen under pendingLock, so a setPending from another thread
        // cannot land between the sends and the reset and be lost.
        Debug.lockEnter(this, "setDragging", "pendingLock", pendingLock);
        synchronized (pendingLock)
        {
            // We _were_ dragging, and now we're being asked to turn it off:
            if (isDragging() && !state && isConnected())
            {
                // Decide to fire any pending changes:
                if ((pendingMask & FUNC_0_MASK) != 0)
                    sendSetFunction(0, clients.getMyAddress(), (short)0);
                if ((pendingMask & FUNC_1_MASK) != 0)
                    sendSetFunction(1, clients.getMyAddress(), (short)0);
                if ((pendingMask & SPACE_MASK) != 0)
                    sendSetSpace(clients.getMyAddress(), (short)0);
                if ((pendingMask & GRID_MASK) != 0)
                    sendSetGrid(clients.getMyAddress(), (short)0);
                if ((pendingMask & MARK_MASK) != 0)
                    sendSetMark(clients.getMyAddress(), (short)0);

                // Reset the pending mask:
                pendingMask = 0;
            }
        }
        Debug.lockLeave(this, "setDragging", "pendingLock", pendingLock);
        // This runs after the flush, so isDragging() above still reports the old state when
        // deciding whether to flush.
        super.setDragging(state);
    }

    /**
     * Callback that ChannelDataListener calls to distribute events.
     *
     * @param  e The event.
     */
    public void onChannelData(ChannelDataEvent e)
    {
        if (e.getSourceAddress() != 0) // only events from address 0 are handled
            return;
        // -32767 means no relay: received changes are applied locally but never sent on.
        dispatch(e, (short)-32767);
    }

    /**
     * Dispatches the given event to the appropriate parsing method.
     *
     * @param  e  The event.
     * @param  relay  The address to which to relay a received event.
     */
    protected void dispatch(ChannelDataEvent e, short relay)
    {
        // Command bytes must match the send methods: 1 function, 2 space, 3 grid, 4 mark, 5 clear
        // mark. Unknown commands are logged and dropped.
        switch (e.getCommand())
        {
        case 1 :
            parseSetFunction(e, relay);
            break;
        case 2 :
            parseSetSpace(e, relay);
            break;
        case 3 :
            parseSetGrid(e, relay);
            break;
        case 4 :
            parseSetMark(e, relay);
            break;
        case 5 :
            parseClearMark(e, relay);
            break;
        default :
            Debug.error(this, "onChannelData",
                "Unexpected/unknown calculator command - " + e.getCommand());
        }
    }

    /**
     * Sets the pending bitmask.
     *
     * @param  mask  The mask to add to the pending mask.
     */
    protected void setPending(int mask)
    {
        Debug.lockEnter(this, "setPending", "pendingLock", pendingLock);
        synchronized (pendingLock)
        {
            // Bits only accumulate, so many changes to the same item collapse into one send when
            // dragging ends.
            pendingMask |= mask;
        }
        Debug.lockLeave(this, "setPending", "pendingLock", pendingLock);
    }

    /**
     * Gets an instance of a ChannelDataEvent destined for the given client
     * with the given command.
     *
     * @param  to  The client to send to.
     * @param  cmd  The command.
     *
     * @return  A ChannelDataEvent.
     */
    protected ChannelDataEvent getEvent(short to, byte cmd)
    {
        return ChannelDataEvent.getInstance(this, to, cmd);
    }

    /**
     * Parses an event to set the function data.
     *
     * @param e The event.
     *
     * @param relay The address to which to relay this event after parsing it,
     *      unless {@code relay} is -32767.
     */
    protected void parseSetFunction(ChannelDataEvent e, short relay)
    {
        // Command 1 payload, in order: sender short, index byte, name as UTF, visible boolean,
        // then red, green and blue as shorts.
        DataInputStream str = e.read();
        try
        {
            short from = readFrom(e, str);
            int index = str.readByte();
            String name = str.readUTF();
            boolean visible = str.readBoolean();
            int r = str.readShort();
            int g = str.readShort();
            int b = str.readShort();
            // Color rejects components outside 0 to 255 with an exception. The catch below handles
            // it like any other read failure.
            Color c = new Color(r, g, b);
            // The super setters apply the remote value without broadcasting it again. The
            // overrides in this class would send it back out.
            super.setFunctionName(index, name);
            super.setFunctionColor(index, c);
            super.setFunctionVisible(index, visible);
            if (relay != -32767)
                sendSetFunction(index, from, relay);

            str.close();
        }
        catch (Exception ex)
        {
            // On any failure the event is abandoned. Setters already applied stay applied, and the
            // stream is left unclosed.
            Debug.exception(this, "parseSetFunction", ex, true);
        }
    }

    /**
     * Sends a SetFunction command to the given target client.
     *
     * @param index The index.
     * @param from The source address.
     * @param to The destination address.
     */
    protected void sendSetFunction(int index, short from, short to)
    {
        // Nothing is sent or queued while the channel is down. A change made then reaches others
        // only if it is set again later.
        String name = getFunctionName(index);
        Color c = getFunctionColor(index);

        if (!channel.isUp())
            return;

        ChannelDataEvent e = getEvent(to, (byte)1);
        DataOutputStream str = e.write();

        try
        {

            str.writeShort(from);
            str.writeByte(index);
            // writeUTF cannot take null, so a missing name goes out as the empty string.
            str.writeUTF(name == null ? "" : name);
            str.writeBoolean(isFunctionVisible(index));
            // Components are written as shorts to match the three readShort calls in
            // parseSetFunction.
            str.writeShort(c.getRed());
            str.writeShort(c.getGreen());
            str.writeShort(c.getBlue());
            str.close();
        }
        catch (IOException ex)
        {
            Debug.exception(this, "sendSetFunction", ex, true);
            return;
        }
        // The event is sent only if the whole payload was written.
        channel.onChannelData(e);
    }

    /**
     * Parses an event that tells of a new coordinate space.
     *
     * @param e The event.
     * @param relay The address to which to relay this event, unless
     *      {@code relay} is -32767.
     */
    protected void parseSetSpace(ChannelDataEvent e, short relay)
    {
        DataInputStream str = e.read();
        try
        {
            // Command 2 payload: sender short, then minX, maxX, minY and maxY as doubles, in the
            // order sendSetSpace writes them.
            short from = readFrom(e, str);
            double minX = str.readDouble();
            double maxX = str.readDouble();
            double minY = str.readDouble();
            double maxY = str.readDouble();
            CoordSpace space = new CoordSpace(minX, maxX, minY, maxY);
            super.setCoordSpace(space);
            if (relay != -32767)
                sendSetSpace(from, relay);

            str.close();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "parseSetSpace", ex, true);
        }
    }

    /**
     * Sends a SetSpace command to the given target client.
     *
     * @param from The source address.
     * @param to The destination address.
     */
    protected void sendSetSpace(short from, short to)
    {
        CoordSpace space = getCoordSpace();

        if (!channel.isUp())
            return;

        ChannelDataEvent e = getEvent(to, (byte)2);
        DataOutputStream str = e.write();

        try
        {
            str.writeShort(from);
            str.writeDouble(space.getMinX());
            str.writeDouble(space.getMaxX());
            str.writeDouble(space.getMinY());
            str.writeDouble(space.getMaxY());
            str.close();
            channel.onChannelData(e);
        }
        catch (IOException ex)
        {
            Debug.exception(this, "sendSetSpace", ex, true);
        }
    }

    /**
     * Parses an event telling of a new mark coordinate.
     *
     * @param  e  The event.
     *
     * @param  relay  The address to which to relay this event after parsing it,
     *      unless {@code relay} is -32767.
     */
    protected void parseSetMark(ChannelDataEvent e, short relay)
    {
        DataInputStream str = e.read();
        try
        {
            // Command 4 payload: sender short, then x and y as doubles.
            short from = readFrom(e, str);
            double x = str.readDouble();
            double y = str.readDouble();
            CoordPair mark = new CoordPair(x, y);
            super.setMark(mark);
            if (relay != -32767)
                sendSetMark(from, relay);

            str.close();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "parseSetMark", ex, true);
        }
    }

    /**
     * Parses an event telling that the mark has been cleared.
     *
     * @param  e  The event.
     *
     * @param  relay  The address to which to relay this event after parsing it,
     *      unless {@code relay} is -32767.
     */
    protected void parseClearMark(ChannelDataEvent e, short relay)
    {
        DataInputStream str = e.read();
        try
        {
            // Command 5 carries only the sender address.
            short from = readFrom(e, str);
            super.setMark(null);
            // The mark is now null, so sendSetMark relays this as command 5 again.
            if (relay != -32767)
                sendSetMark(from, relay);

            str.close();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "parseClearMark", ex, true);
        }
    }

    /**
     * Sends the current mark value as a SetMark command to the given target
     * client. If the mark value is currently {@code null}, then it will send
     * a ClearMark command.
     *
     * @param from The source address.
     * @param to The destination address.
     */
    protected void sendSetMark(short from, short to)
    {
        CoordPair mark = getMark();

        if (!channel.isUp())
            return;

        // A null mark has no coordinates to write, so it travels as command 5 instead of 4.
        if (mark != null)
        {
            ChannelDataEvent e = getEvent(to, (byte)4);
            DataOutputStream str = e.write();
            try
            {
                str.writeShort(from);
                str.writeDouble(mark.x);
                str.writeDouble(mark.y);
                str.close();
                channel.onChannelData(e);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "setSendMark", ex, true);
            }
        }
        else
        {
            ChannelDataEvent e = ChannelDataEvent.getInstance(this, to,
                (byte)5);
            DataOutputStream str = e.write();
            try
            {
                str.writeShort(from);
                str.close();
                channel.onChannelData(e);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "setSendMark", ex, true);
            }
        }
    }

    /**
     * Parses an event that tells of a new grid spacing.
     *
     * @param  e  The event.
     * @param relay The address to which to relay this event after parsing it,
     *      unless {@code relay} is -32767.
     */
    protected void parseSetGrid(ChannelDataEvent e, short relay)
    {
        DataInputStream str = e.read();
        try
        {
            // Command 3 payload: sender short, then the spacing as one double.
            short from = readFrom(e, str);
            double grid = str.readDouble();
            super.setGridSpacing(grid);
            if (relay != -32767)
                sendSetGrid(from, relay);

            str.close();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "parseSetGrid", ex, true);
        }
    }

    /**
     * Sends the current grid spacing as a SetGrid command to the given target
     * client.
     *
     * @param from The source address.
     * @param to The destination address.
     */
    protected void sendSetGrid(short from, short to)
    {
        double grid = getGridSpacing();

        if (!channel.isUp())
            return;

        ChannelDataEvent e = getEvent(to, (byte)3);
        DataOutputStream str = e.write();

        try
        {
            str.writeShort(from);
            str.writeDouble(grid);
            str.close();
            channel.onChannelData(e);
        }
        catch (Exception ex)
        {
            Debug.exception(this, "setSendMark", ex, true);
        }
    }

    /**
     * Reads the original sender's address from the first two bytes of the
     * given stream, and signals the activityMgr of this activity.
     *
     * @param  e  The event that is associated with the given stream.
     * @param  str  The event stream whose first two bytes give the original
     *           sending client address.
     *
     * @return  The actual sending client address.
     */
    private short readFrom(ChannelDataEvent e, DataInputStream str)
    {
        // -32767 remains the result only if the short cannot be read and the event has no source
        // address of its own.
        short from = -32767;
        try
        {
            from = str.readShort();
        }
        catch (IOException ex)
        {
            Debug.exception(this, "readFrom", ex, true);
        }
        if (e.getSourceAddress() != 0) // the event's own source overrides the embedded address
        {
            from = e.getSourceAddress();
        }

        // Activity is reported once per parsed event. Nothing is reported when our address was 0
        // at connect, or after disconnect.
        if (activityMgr != null)
            activityMgr.activity(from);
        return from;
    }
}
