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
 * Extension of the <code>LocalCalculatorContext</code> class to add support
 * for shared calculator properties. Properties that are changed while dragging
 * are applied locally, but sending them is held until the end of the drag
 * action. This allows the drawings to update without any shared creation
 * artifacts being broadcast.
 *
 * <p>When remote changes are being received, the changes are applied to the
 * local object without being rebroadcast. The
 * <code>LocalCalculatorContext</code> object applies changes immediately
 * to ensure that the UI coordinates match the commands.</p>
 */
public class SharedCalculatorContext extends LocalCalculatorContext
    implements PropertyChangeListener, ChannelDataListener
{
    /**
     * setPending(1 << funcIdx) relies on FUNC_0_MASK and FUNC_1_MASK being bits 0 and 1. A
     * function index of 2 or more would set SPACE_MASK or a later bit and flush the wrong
     * property, so only indexes 0 and 1 can be deferred correctly.
     */
    private static final int FUNC_0_MASK   = (1 << 0);
    private static final int FUNC_1_MASK   = (1 << 1);
    private static final int SPACE_MASK    = (1 << 2);
    private static final int MARK_MASK     = (1 << 3);
    private static final int GRID_MASK     = (1 << 4);


    /**
     * The channel for transmission.
     */
    private Channel channel = null;

    /**
     * The client list tracking which clients are in the session.
     */
    protected ClientList clients = null;


    /**
     * Changes to properties may be pending as a drag is in process.
     */
    private int pendingMask = 0;

    /**
     * A lock to prevent race conditions on two threads changing state.
     */
    private Object pendingLock = new Object();


    /**
     * Timer used for client activity tracking.
     */
    private ActivityTimer activityMgr = null;


    //****************************************************************
    // Connection Methods
    //****************************************************************


    /**
     * Attaches the context to an active channel and begins transmitting and
     * receiving data over the channel.
     *
     * @param   channel     the channel to use for data transmission.
     * @param   clients     the client list tracking participants in the
     *                      meeting.
     */
    public void connect(Channel channel, ClientList clients) {
        // connect must be called before any property setter or setDragging, since those
        // dereference clients and channel.
        this.channel  = channel;
        this.clients  = clients;

        // Activity is only tracked on clients, not on the server (address 0).
        if (this.clients.getMyAddress() != 0)
            this.activityMgr = new ActivityTimer(clients, "calculatorActive");
    }


    /**
     * Shuts down the channel connection for this context. No notification is
     * made over the data channel.
     */
    public void disconnect() {
        this.channel = null;
        this.clients = null;

        // The field is cleared before shutdown, so readFrom stops reporting activity to this
        // timer.
        ActivityTimer timer = this.activityMgr;
        this.activityMgr = null;
        if (timer != null)
            timer.shutdown();
    }


    /**
     * Reports if the context is connected to an active data channel.
     *
     * @return  <code>true</code> if there is a data channel attached to this
     *          context object.
     */
    public boolean isConnected() {
        return this.channel != null;
    }


    /**
     * Returns if the client calculator is configured to be writable in the
     * context, according to the local client's calculator access property.
     *
     * @return  <code>true</code> if the local client calculator is configured
     *          to be writable in this connection context.
     */
    @Override
    public boolean isWritable() {
        ClientInfo me = clients.getMyClient();
        // Until the local client is known, the calculator is treated as read-only.
        if (me == null)
            return false;
        return me.getProperty("calculatorAccess", false);
    }


    //****************************************************************
    // Property Set Methods
    //****************************************************************


    /**
     * Sets the coordinate space for the calculator drawings. The new
     * coordinate space is applied and sent out over the channel. If a drag
     * is in process, sending the new space is deferred.
     *
     * @param   space       the space to apply to the calculator drawings.
     */
    public void setCoordSpace(CoordSpace space) {
        // The local value is applied before sending because sendSetSpace reads it back through
        // getCoordSpace. Reversing the order would broadcast the old space. The same ordering
        // applies to the grid, mark and function setters.
        super.setCoordSpace(space);
        if (isDragging())
            setPending(SPACE_MASK);
        else if (isConnected())
            sendSetSpace(this.clients.getMyAddress(), (short) 0);
    }


    /**
     * Sets the grid spacing. The new grid spacing is applied and sent out over
     * the channel. If a drag is in process, sending the new grid spacing is
     * deferred.
     *
     * @param   gridSpacing     the grid spacing for the grid lines.
     */
    public void setGridSpacing(double gridSpacing) {
        super.setGridSpacing(gridSpacing);
        if (isDragging())
            setPending(GRID_MASK);
        else if (isConnected())
            sendSetGrid(this.clients.getMyAddress(), (short) 0);
    }


    /**
     * Sets the position of the calculator mark. The new mark position is
     * applied and sent out over the channel. If a drag is in process, sending
     * the new mark position is deferred.
     *
     * @param   pos         the position for the mark. This value may be
     *                      <code>null</code>, which indicates that the mark
     *                      should be removed.
     */
    public void setMark(CoordPair pos) {
        super.setMark(pos);
        if (isDragging())
            setPending(MARK_MASK);
        else if (isConnected())
            sendSetMark(this.clients.getMyAddress(), (short) 0);
    }


    /**
     * Sets the name for a calculator function. The new name is applied and
     * sent out over the channel. If a drag is in process, sending the new
     * function name is deferred.
     *
     * @param   funcIdx     the index of the function being set.
     * @param   name        the new name of the function.
     *
     * @throws  ParseException if the function name is not a valid name.
     */
    public void setFunctionName(int funcIdx, String name) throws ParseException {
        super.setFunctionName(funcIdx, name);
        if (isDragging())
            setPending(1 << funcIdx);
        else if (isConnected())
            sendSetFunction(funcIdx, this.clients.getMyAddress(), (short) 0);
    }


    /**
     * Sets the color for a calculator function. The new color is applied and
     * sent out over the channel. If a drag is in process, sending the new
     * function color is deferred.
     *
     * @param   funcIdx     the index of the function being set.
     * @param   color       the new color of the function.
     */
    public void setFunctionColor(int funcIdx, Color color) {
        super.setFunctionColor(funcIdx, color);
        if (isDragging())
            setPending(1 << funcIdx);
        else if (isConnected())
            sendSetFunction(funcIdx, this.clients.getMyAddress(), (short) 0);
    }


    /**
     * Sets the visibilty for a calculator function. The new visibility is
     * applied and sent out over the channel. If a drag is in process, sending
     * the new function visibility is deferred.
     *
     * @param   funcIdx     the index of the function being set.
     * @param   in          if <code>true</code>, the function should be
     *                      visible in the calculator window.
     */
    public void setFunctionVisible(int funcIdx, boolean in) {
        super.setFunctionVisible(funcIdx, in);
        if (isDragging())
            setPending(1 << funcIdx);
        else if (isConnected())
            sendSetFunction(funcIdx, this.clients.getMyAddress(), (short) 0);
    }


    /**
     * Changes if the calculator is in a dragging state. When the dragging
     * state is exited, all pending updates to shared properties are sent
     * to the other participants.
     *
     * @param   dragging    if <code>true</code>, the calculator should be in
     *                      a dragging mode.
     */
    @Override
    public void setDragging(boolean dragging) {
        Debug.lockEnter(this, "setDragging", "pendingLock", this.pendingLock);
        synchronized (this.pendingLock) {
            // The flush must run before super.setDragging(false) below, while isDragging() still
            // reports true. Flushing only on a true-to-false change means repeated
            // setDragging(false) calls send nothing.
            if (isDragging() && !dragging && isConnected()) {
                // Each send reads the current local value, so a property changed many times during
                // the drag goes out once, with its final value. The send order is functions,
                // space, grid, mark.
                if ((this.pendingMask & FUNC_0_MASK) != 0)
                    sendSetFunction(0, this.clients.getMyAddress(), (short) 0);
                if ((this.pendingMask & FUNC_1_MASK) != 0)
                    sendSetFunction(1, this.clients.getMyAddress(), (short) 0);
                if ((this.pendingMask & SPACE_MASK) != 0)
                    sendSetSpace(this.clients.getMyAddress(), (short) 0);
                if ((this.pendingMask & GRID_MASK) != 0)
                    sendSetGrid(this.clients.getMyAddress(), (short) 0);
                if ((this.pendingMask & MARK_MASK) != 0)
                    sendSetMark(this.clients.getMyAddress(), (short) 0);

                // The mask is cleared under the same lock that setPending uses. A bit set by
                // another thread therefore cannot be lost between the sends above and this reset.
                this.pendingMask = 0;
            }
        }
        Debug.lockLeave(this, "setDragging", "pendingLock", this.pendingLock);

        super.setDragging(dragging);
    }


    //****************************************************************
    // ChannelDataListener methods
    //****************************************************************


    /**
     * Distributes the contents of a message delivered over the data
     * channel to the appropriate handler. Only messages from the server
     * are handled.
     *
     * @param   data    the event object containing the data from the
     *                  message.
     */
    @Override
    public void onChannelData(ChannelDataEvent data) {
        if (data.getSourceAddress() != 0)
            return;

        // -32767 is the relay value the parse methods treat as "do not echo". Changes received
        // here are applied locally and never rebroadcast. Only the server (source address 0) is
        // listened to.
        dispatch(data, (short) -32767);
    }


    //****************************************************************
    // Implementation Methods
    //****************************************************************


    protected void dispatch(ChannelDataEvent e, short relayID) {
        // These command codes must match the bytes written by the send methods: 1 function, 2
        // space, 3 grid, 4 set mark, 5 clear mark. An unknown code is logged and dropped; nothing
        // is thrown.
        switch (e.getCommand()) {
            case 1:
                parseSetFunction(e, relayID);
                break;

            case 2:
                parseSetSpace(e, relayID);
                break;

            case 4:
                parseSetMark(e, relayID);
                break;

            case 5:
                parseClearMark(e, relayID);
                break;

            case 3:
                parseSetGrid(e, relayID);
                break;

            default:
                Debug.error(this, "onChannelData", "Unexpected/unknown calculator command - " + e.getCommand());
        }
    }


    /**
     * Sets a mask bit in the pending mask.
     *
     * @param   bit     the bit to be set in the mask.
     */
    protected void setPending(int bit) {
        Debug.lockEnter(this, "setPending", "pendingLock", this.pendingLock);
        synchronized (this.pendingLock) {
            this.pendingMask |= bit;
        }
        Debug.lockLeave(this, "setPending", "pendingLock", this.pendingLock);
    }


    /**
     * The clear-mark message in sendSetMark builds its event with ChannelDataEvent.getInstance
     * directly, so overriding this method does not affect that message.
     */
    protected ChannelDataEvent getEvent(short target, byte command) {
        return ChannelDataEvent.getInstance(this, target, command);
    }


    //****************************************************************
    // Parsing Methods
    //****************************************************************


    /**
     * Processes a function set command received from the data channel.
     *
     * @param   e           the event containing the contents of the command.
     *
     * @param   relayID     identifies the relay to use if the command is
     *                      echoed to recipients.
     */
    protected void parseSetFunction(ChannelDataEvent e, short relayID) {
        // Wire format, matching sendSetFunction: short from, byte index, UTF name, boolean
        // visible, then red, green and blue as shorts.
        DataInputStream input = e.read();

        try {
            short  from    = readFrom(e, input);
            // readByte is signed, so the index lies in -128..127.
            int    idx     = input.readByte();
            String funcStr = input.readUTF();
            boolean vis    = input.readBoolean();
            int red        = input.readShort();
            int green      = input.readShort();
            int blue       = input.readShort();
            // Color rejects components outside 0..255 with an IllegalArgumentException. The catch
            // below logs it, and none of the three properties are applied.
            Color color    = new Color(red, green, blue);

            // The super setters are used so a received change is neither deferred by a drag nor
            // sent back out. If the name throws ParseException, the color and visibility are not
            // applied.
            super.setFunctionName(idx, funcStr);
            super.setFunctionColor(idx, color);
            super.setFunctionVisible(idx, vis);

            // The relay runs after the values are applied because sendSetFunction reads them from
            // local state. It keeps the original initiator in from.
            if (relayID != -32767)
                sendSetFunction(idx, from, relayID);

            input.close();
        } catch (Exception ex) {
            Debug.exception(this, "parseSetFunction", ex, true);
        }
    }


    /**
     * Sends a function set command over the data channel. This is only sent
     * if the channel is currently up.
     *
     * @param   funcIdx     the index of the function that has changed.
     *
     * @param   from        the initiating client, if known.
     *
     * @param   to          the relay to use for the data.
     */
    protected void sendSetFunction(int funcIdx, short from, short to) {
        // Values are read before the channel check. A null name goes out as an empty string; the
        // color is dereferenced without a null check.
        String func     = getFunctionName(funcIdx);
        Color color     = getFunctionColor(funcIdx);

        if (!this.channel.isUp())
            return;

        ChannelDataEvent e = getEvent(to, (byte) 1);
        DataOutputStream output = e.write();
        try {
            output.writeShort(from);
            output.writeByte(funcIdx);
            output.writeUTF(func == null ? "" : func);
            output.writeBoolean(isFunctionVisible(funcIdx));
            output.writeShort(color.getRed());
            output.writeShort(color.getGreen());
            output.writeShort(color.getBlue());
            output.close();
        } catch (IOException ex) {
            Debug.exception(this, "sendSetFunction", ex, true);
            // If writing fails, nothing is sent for this change.
            return;
        }

        this.channel.onChannelData(e);
    }


    /**
     * Processes a space set command received from the data channel.
     *
     * @param   e           the event containing the contents of the command.
     *
     * @param   relayID     identifies the relay to use if the command is
     *                      echoed to recipients.
     */
    protected void parseSetSpace(ChannelDataEvent e, short relayID) {
        DataInputStream input = e.read();

        try {
            short    from   = readFrom(e, input);
            // The doubles are read in the order minX, maxX, minY, maxY, which is the order
            // sendSetSpace writes them and the order the CoordSpace constructor takes.
            double   minX   = input.readDouble();
            double   maxX   = input.readDouble();
            double   minY   = input.readDouble();
            double   maxY   = input.readDouble();
            CoordSpace space = new CoordSpace(minX, maxX, minY, maxY);

            super.setCoordSpace(space);

            if (relayID != -32767)
                sendSetSpace(from, relayID);

            input.close();
        } catch (Exception ex) {
            Debug.exception(this, "parseSetSpace", ex, true);
        }
    }


    /**
     * Sends a space set command over the data channel. This is only sent
     * if the channel is currently up.
     *
     * @param   from        the initiating client, if known.
     *
     * @param   to          the relay to use for the data.
     */
    protected void sendSetSpace(short from, short to) {
        CoordSpace space = getCoordSpace();

        if (!this.channel.isUp())
            return;

        ChannelDataEvent e = getEvent(to, (byte) 2);
        DataOutputStream output = e.write();
        try {
            output.writeShort(from);
            output.writeDouble(space.getMinX());
            output.writeDouble(space.getMaxX());
            output.writeDouble(space.getMinY());
            output.writeDouble(space.getMaxY());
            output.close();

            this.channel.onChannelData(e);
        } catch (IOException ex) {
            Debug.exception(this, "sendSetSpace", ex, true);
        }
    }


    /**
     * Processes a mark set command received from the data channel.
     *
     * @param   e           the event containing the contents of the command.
     *
     * @param   relayID     identifies the relay to use if the command is
     *                      echoed to recipients.
     */
    protected void parseSetMark(ChannelDataEvent e, short relayID) {
        DataInputStream input = e.read();

        try {
            short    from     = readFrom(e, input);
            double   x        = input.readDouble();
            double   y        = input.readDouble();
            CoordPair mark    = new CoordPair(x, y);

            super.setMark(mark);

            if (relayID != -32767)
                sendSetMark(from, relayID);

            input.close();
        } catch (Exception ex) {
            Debug.exception(this, "parseSetMark", ex, true);
        }
    }


    /**
     * Processes a mark clear command received from the data channel.
     *
     * @param   e           the event containing the contents of the command.
     *
     * @param   relayID     identifies the relay to use if the command is
     *                      echoed to recipients.
     */
    protected void parseClearMark(ChannelDataEvent e, short relayID) {
        DataInputStream input = e.read();

        try {
            // A clear-mark message carries only the initiator id.
            short from = readFrom(e, input);

            super.setMark(null);

            // sendSetMark sees the mark already set to null, so the relay goes out as a clear-mark
            // message (code 5).
            if (relayID != -32767)
                sendSetMark(from, relayID);

            input.close();
        } catch (Exception ex) {
            Debug.exception(this, "parseClearMark", ex, true);
        }
    }


    /**
     * Sends a mark set command over the data channel. This is only sent
     * if the channel is currently up. If the mark was cleared, a clear
     * mark command is sent instead of a set mark command.
     *
     * @param   from        the initiating client, if known.
     *
     * @param   to          the relay to use for the data.
     */
    protected void sendSetMark(short from, short to) {
        CoordPair mark = getMark();

        if (!this.channel.isUp())
            return;

        // A null mark is sent as command 5 with no coordinates. A present mark is sent as command
        // 4 with x then y.
        if (mark != null) {
            ChannelDataEvent e = getEvent(to, (byte) 4);
            DataOutputStream output = e.write();
            try {
                output.writeShort(from);
                output.writeDouble(mark.x);
                output.writeDouble(mark.y);
                output.close();
                
                this.channel.onChannelData(e);
            } catch (Exception ex) {
                Debug.exception(this, "setSendMark", ex, true);
            }
        } else {
            ChannelDataEvent e = ChannelDataEvent.getInstance(
                                      this, to, (byte) 5);
            DataOutputStream output = e.write();
            try {
                output.writeShort(from);
                output.close();
                
                this.channel.onChannelData(e);
            } catch (Exception ex) {
                Debug.exception(this, "setSendMark", ex, true);
            }
        }
    }


    /**
     * Processes a grid set command received from the data channel.
     *
     * @param   e           the event containing the contents of the command.
     *
     * @param   relayID     identifies the relay to use if the command is
     *                      echoed to recipients.
     */
    protected void parseSetGrid(ChannelDataEvent e, short relayID) {
        DataInputStream input = e.read();

        try {
            short  from     = readFrom(e, input);
            double grid     = input.readDouble();

            super.setGridSpacing(grid);

            if (relayID != -32767)
                sendSetGrid(from, relayID);

            input.close();
        } catch (Exception ex) {
            Debug.exception(this, "parseSetGrid", ex, true);
        }
    }


    /**
     * Sends a grid set command over the data channel. This is only sent
     * if the channel is currently up.
     *
     * @param   from        the initiating client, if known.
     *
     * @param   to          the relay to use for the data.
     */
    protected void sendSetGrid(short from, short to) {
        double grid = getGridSpacing();

        if (!this.channel.isUp())
            return;

        ChannelDataEvent e = getEvent(to, (byte) 3);
        DataOutputStream output = e.write();
        try {
            output.writeShort(from);
            output.writeDouble(grid);
            output.close();

            this.channel.onChannelData(e);
        } catch (Exception ex) {
            Debug.exception(this, "setSendMark", ex, true);
        }
    }


    /**
     * Read the initiator id, if one exists.
     *
     * @param   e       the <code>ChannelDataEvent</code> containing the
     *                  source address, if one is reported.
     *
     * @param   input   the stream to use for reading an identifier.
     *
     * @return  the initiator identifier for the command being parsed.
     */
    private short readFrom(ChannelDataEvent e, DataInputStream input) {
        // If the id cannot be read, -32767 is kept and the error is logged. The later reads in the
        // caller will then most likely fail as well.
        short from = -32767;

        try {
            from = input.readShort();
        } catch (IOException ex) {
            Debug.exception(this, "readFrom", ex, true);
        }

        // A nonzero source address overrides the id in the payload. For messages from the server
        // (address 0) the payload id is used. For example, if the server relays a change made by
        // client 5, source 0 with payload 5 yields 5.
        if (e.getSourceAddress() != 0)
            from = e.getSourceAddress();

        // Activity is credited to the initiator, not to the relaying server. No timer exists when
        // this context runs on the server.
        if (this.activityMgr != null)
            this.activityMgr.activity(from);

        return from;
    }
}
