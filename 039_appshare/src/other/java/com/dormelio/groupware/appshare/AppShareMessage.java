package com.dormelio.groupware.appshare;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

/**
 * AppShareMessage - define and send app share messages.
 *
 * Each AppShareMessage instance is associated with one AppShare command
 * code.  Each type of command can either be binary encoded and sent in a
 * ChannelDataEvent record or can be converted to a debug string form.
 * Each command knows how to parse, encode and dispatch itself.  The dispatch
 * logic calls an appropriate handler method in the associated handler.
 *
 * @see ChannelDataEvent
 * @see AppShareProtocol
 */
public abstract class AppShareMessage
    {
    private byte                  cmdCode    = 0;         // Command code.
    protected AppShareMessageHandler    handler = null;  // Owner handler - can be null.

    private short                 sender     = -32767;   // Sending client ID (-32767 when not set).


    /**
     * Construct and return the appropriate subclass of AppShareMessage based on
     * the command code in an AppShare ChannelDataEvent.  Pass control to the
     * newly constructed AppShare message to parse from the event record.  The
     * command code is fetched from the event and used to select the appropriate
     * AppShareMessage to construct.  When the message is constructed, it is
     * used to parse event data.
     *
     * @param ev  ChannelDataEvent containing AppShare message command and data
     * @param mh  AppShareMessageHandler to use as default handler
     *   ({@link #setHandler} can be used later to change handler)
     */
    public static AppShareMessage construct(ChannelDataEvent ev, AppShareMessageHandler mh)
        {
        DataInputStream s = null;
        AppShareMessage result = null;

        try
        {
            s = ev.read();
            result = AppShareMessage.construct(ev.getCommand(), s, mh);
            if (result != null)
                result.setSender(ev.getSourceAddress());

        }  // end: try
        finally
        {
            if (s != null)
                try{ s.close(); } catch (Throwable t) { }
        }  // end: finally

        return result;
        }


    /**
     * Construct and return the appropriate subclass of AppShareMessage based on
     * the given command code.  When the message is constructed, it is used to parse
     * event data from the given input data stream.  Returns null if the
     * message could not be parsed.
     *
     * @param cmd    AppShare command code to create
     * @param strm   Input stream to use for parsing event data
     * @param mh     AppShareMessageHandler to use as default handler
     *   ({@link #setHandler} can be used later to change handler)
     */
    public static AppShareMessage construct(byte cmd, DataInputStream strm, AppShareMessageHandler mh)
        {
        AppShareMessage result = null;

        switch (cmd)
        {
            case 1:   result = new Multiple();           break;
            case 2:   result = new Start();              break;
            case 3:   result = new StartAck();           break;
            case 4:   result = new Stop();               break;
            case 5:   result = new Front();              break;
            case 6:   result = new Flush();              break;
            case 7:   result = new FlushAck();           break;
            case 8:   result = new AOIMove();            break;
            case 9:   result = new AOIRemove();          break;
            case 10:  result = new AOIAdd();             break;
            case 11:  result = new ScreenData();         break;
            case 12:  result = new ScreenDataAck();      break;
            case 13:  result = new Cursor();             break;
            case 14:  result = new Control();            break;
            case 15:  result = new Release();            break;
            case 16:  result = new Revoke();             break;
            case 17:  result = new MouseMove();          break;
            case 18:  result = new MouseDown();          break;
            case 19:  result = new MouseUp();            break;
            case 20:  result = new MouseClick();         break;
            case 21:  result = new MouseDrag();          break;
            case 22:  result = new Key();                break;
            case 23:  result = new Subscribe();          break;
            case 24:  result = new Status();             break;
            case 25:  result = new WindowChange();       break;
            case 26:  result = new CacheChange();        break;
            case 27:  result = new ChangeAck();          break;
            case 29:  result = new RemoteStart();        break;
            case 30:  result = new RemoteReply();        break;

            default:
                throw new RuntimeException("Invalid AppShare command: " + cmd);
        }  // end: switch

        try
        {
            result.parse(strm);

        }  // end: try
        catch (IOException ex)
        {
            Debug.exception(AppShareMessage.class, "construct", ex, true, "I/O error parsing message.");
            result = null;

        }  // end: catch

        if (result != null)
            result.setHandler(mh);

        return result;
        }


    /**
     * Internal constructor for use by subclasses - sets the command code for
     * this instance.
     */
    protected AppShareMessage(int cmd)
        {
        cmdCode = (byte)cmd;
        }


    /**
     * Return the current message command code.
     */
    public byte getCommand() { return cmdCode; }


    /**
     * Return the ID of the client who sent this message, or -32767 if
     * no sender has been set.
     */
    public short getSender() { return sender; }


    /**
     * Sets the sender of this message.
     *   For use only by the construct methods.
     */
    protected void setSender(short whom) { sender = whom; }


    /**
     * Return the number of slots in the transmission window needed to
     * send the messages.  These messages are counted as occupying 0 slots.
     *
     * @return Zero slots.
     */
    public int getWindowLength() { return 0; }


    /**
     * Create and return a new ChannelDataEvent record for this message.
     *     
     * @param src The message source that will show as the originator of the
     *    event.
     * @param to  Client ID to send to.
     * @throws RuntimeException if an I/O error occurs creating the structured
     *    event from this message.
     */
    protected ChannelDataEvent createEventRec(Object src, short to)
        {
        ChannelDataEvent ev = ChannelDataEvent.getInstance(src,
                                                           to,
                                                           getCommand());
        try
        {
            DataOutputStream strm = ev.write();
            encode(strm);
            strm.close();

        } // end: try
        catch (IOException ex)
        {
            Debug.exception(this, "initEventRec", ex, true);
            throw new RuntimeException("I/O error on byte stream:\n" + ex.toString());
        
        }  // end: catch
        
        return ev;
        }


    /**
     * Send this message to the given client through the associated handler.
     *
     * @param to  Client ID to send to.
     */
    public void send(short to)
        {
        ChannelDataEvent ev = createEventRec(handler, to);
        handler.sendMessage(ev);
        }


    /**
     * Send this message using the alternate AppShareMessageHandler mh.
     *
     * @param to  Client ID to send to.
     * @param mh  Alternate AppShareMessageHandler for sending.
     */
    public void send(short to, AppShareMessageHandler mh)
        {
        ChannelDataEvent ev = createEventRec(mh, to);
        mh.sendMessage(ev);
        }
        

    /**
     * Return the handler associated with this message instance.
     */
    public AppShareMessageHandler getHandler() { return handler; }


    /**
     * Sets the handler for this message.
     */
    public void setHandler(AppShareMessageHandler h) { handler = h; }


    /**
     * Dispatch this object - pass it to the appropriate handler method in 
     * the associated handler.
     */
    public abstract void dispatch();


    /**
     * Reads and parse the message data from the given stream using the
     * appropriate structure for the concrete message.
     */
    public void parse(DataInputStream strm) throws IOException {}


    /**
     * Encode the structured message into the given output stream.
     */
    public void encode(DataOutputStream strm) throws IOException {}


    /**
     * Return a string containing the string name of this message type.
     */
    public String toString()
        {
        return new StringBuffer("AppShareMessage@")
                        .append(hashCode())
                        .append((sender != -32767)
                                ? " from=" + sender
                                : "")
                        .append(" handler=")
                        .append(handler)
                        .append(" ")
                        .append(AppShareProtocol.getCommandString(cmdCode))
                        .toString();
        }


    /**
     * Parse a pair of unsigned 12-bit integers from three byte fields,
     * placing them into result, which must be at least a two-element
     * short numeric array.
     *
     * @param strm   Stream to read from.
     * @param result Result array to store read values.
     */
    protected static void parseUInt12Pair(DataInputStream strm, short[] result) throws IOException
        {
        // First, fetch the three bytes.

        byte b1 = strm.readByte();
        byte b2 = strm.readByte();
        byte b3 = strm.readByte();

        // Then decode into two words.
        
        result[0] = (short)((((short)b1 & 0xFF) << 4) | ((b2 >> 4) & 0xF));
        result[1] = (short)((((short)b2 & 0xF) << 8) |  ((short)b3 & 0xFF));
        }


    /**
     * Encode a pair of unsigned 12-bit integers into a sequence of three bytes
     * in the given data stream.
     *
     * @param strm  Stream to write to.
     * @param v1    First value to encode.
     * @param v2    Second value to encode.
     */
    protected static void encodeUInt12Pair(DataOutputStream strm, short v1, short v2) throws IOException
        {
        byte b1 = (byte)((v1 >> 4) & 0xFF);
        byte b2 = (byte)(((v1 & 0xF) << 4) | ((v2 >> 8) & 0xF));
        byte b3 = (byte)(v2 & 0xFF);

        strm.writeByte(b1);
        strm.writeByte(b2);
        strm.writeByte(b3);
        }


    /**
     * Encodes an array of bytes data into a debug hex string.
     */
    private static String encodeHexBytes(byte[] data)
        {
        StringBuffer result = new StringBuffer(data.length * 3 + 3);

        result.append("{ ");

        for (int ix = 0; ix < data.length; ix++)
        {
            if ((data[ix] & 0xFF) < 16)
                result.append(" 0" + Integer.toHexString(data[ix] & 0x0F));
            else
                result.append(" " + Integer.toHexString(data[ix] & 0xFF));

        }  // end: for ix

        result.append(" }");

        return result.toString();
        }


    /**
     * Translates a byte primitive to a Byte object.  Uses a local
     * cache to enforce identity of equal bytes.
     */
    private static Byte[] allBytes = new Byte[256];
    private static final Byte makeByte(byte val)
        {
        int idx = val & 0x000000FF;

        if (allBytes[idx] == null)
            allBytes[idx] = new Byte(val);

        return allBytes[idx];
        } 


    /**
     * The RemoteStart message requests a remote application sharing start.
     * The mode decides which of the following fields are present.
     *
     * Structure:
     * <PRE>
     *    BYTE   mode;        // Start mode.
     *    SHORT  flags;       // Start flags - OR bitmapped (not sent for modes 4 and 5).
     *    SHORT  x;           // Region X (not sent for modes 1, 4 and 5).
     *    SHORT  y;           // Region Y.
     *    SHORT  width;       // Region width.
     *    SHORT  height;      // Region height.
     *    UTF    appNames[];  // Application names (not sent for modes 1, 2, 4 and 5).
     * </PRE>
     *
     * <I>flags</I> is a bitmapped set of ORed values:
     * <PRE>
     *    0x0001  fitToArea
     *    0x0002  hideMenuBar
     * </PRE>
     */
    public static final class RemoteStart extends AppShareMessage
        {
        private byte                  startMode;  // Start mode.
        private short                 flags;      // Flags...
        private Rectangle             region;     // Region to move window to.
        private ArrayList             appList;    // Names of applications.


        /**
         * Constructs an empty start request.
         */
        public RemoteStart()
            {
            super(29);

            startMode = 0;
            flags     = 0;
            region    = new Rectangle();
            appList   = new ArrayList(16);
            }


        /**
         * Construct a RemoteStart request with the given mode and flags.
         * Use <I>setRegion</I> and the <I>addApp</I> method to attach
         * to this start request.
         */
        public RemoteStart(byte aMode, short aFlags)
            {
            this();
            startMode  = aMode;
            flags      = aFlags;
            }


        /**
         * Returns the current start mode.
         */
        public byte getStartMode() { return startMode; }


        /**
         * Returns the current flags.
         */
        public short getFlags() { return flags; }


        /**
         * Returns true if the indicated flag(s) are set.
         */
        public boolean checkFlag(short mask)
            {
            return (flags & mask) != 0;
            }


        /**
         * Returns the current region, or null if the region is empty.
         */
        public Rectangle getRegion()
            {
            return region.isEmpty() ? null : region;
            }           


        /**
         * Returns the current list of application names, or null if
         * there are none.
         */
        public String[] getApps()
            {
            return appList.size() < 1
                           ? null
                           : (String[])appList.toArray(new String[appList.size()]);
            }


        /**
         * Sets the region for this request.
         */
        public void setRegion(Rectangle r) { region.setBounds(r); }


        /**
         * Add the given application to the list of apps to attempt start on.
         */
        public void addApp(String appName)
            {
            appList.add(appName);
            }


        /**
         * Returns the symbolic name of the mode.
         */
        public String getModeName()
            {
            int ix = startMode - 1;

            return ((ix >= 0) && (ix < AppShareProtocol.REMOTE_START_MODES.length))
                           ? AppShareProtocol.REMOTE_START_MODES[ix]
                           : "UNKNOWN";
            }


        /**
         * Returns a human-readable string of flag values.
         */
        public String getFlagNames()
            {
            StringBuffer result = new StringBuffer(64);

            if (checkFlag((short)1))
                {
                if (result.length() > 0)
                    result.append(",");

                result.append("fitToArea");
                }

            if (checkFlag((short)2))
                {
                if (result.length() > 0)
                    result.append(",");

                result.append("hideMenuBar");
                }
          
            return result.toString();
            }


        /**
         * Parse the unencoded message fields.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            startMode = 0;
            flags     = 0;
            region.setBounds(0, 0, 0, 0);
            appList.clear();

            startMode = strm.readByte();

            if (startMode == 4)
                return;

            if (startMode == 5)
                return;

            flags = strm.readShort();

            if (startMode == 1)
                return;

            int x = strm.readUnsignedShort();
            int y = strm.readUnsignedShort();
            int w = strm.readUnsignedShort();
            int h = strm.readUnsignedShort();

            region.setBounds(x, y, w, h);

            if (startMode == 2)
                return;

            while (strm.available() > 0)
                appList.add(strm.readUTF());
            }


        /**
         * Encode the message into the given output stream.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            strm.writeByte(startMode);

            if (startMode == 4)
                return;

            if (startMode == 5)
                return;

            strm.writeShort(flags);

            if (startMode == 1)
                return;

            strm.writeShort(region.x);
            strm.writeShort(region.y);
            strm.writeShort(region.width);
            strm.writeShort(region.height);

            if (startMode == 2)
                return;

            for (int ix = 0; ix < appList.size(); ix++)
                if (appList.get(ix) != null)
                    strm.writeUTF("" + appList.get(ix));
            }


        /**
         * Handle the remote start request.  Let the handler deal with
         * it.
         */
        public void dispatch() { handler.handleRemoteStart(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            StringBuffer result = new StringBuffer(80);

            result.append(getClass().getName()
                         + ",mode=" + getModeName()
                         + ",flags={" + getFlagNames() + "}");

            if ((region != null) && (!region.isEmpty()))
                {
                result.append("region=" + region.toString());

                if (appList.size() > 0)
                    {
                    result.append(",apps=[");

                    for (int ix = 0; ix < appList.size(); ix++)
                        {
                        if (ix > 0)
                            result.append(",");

                        result.append(appList.get(ix));
                        }  // end: for (int ix = 0; ix < appList.size(); ix++)
                    }  // end: if (appList.size() > 0)
                }

            return result.toString();
            }

        }  // end: public static final class RemoteStart


    /**
     * The RemoteReply message answers a remote request with the original
     * request code, a response code and a message text.
     *
     * Structure:
     * <PRE>
     *    BYTE   requestCode    // original request code.
     *    BYTE   responseCode   // indicates the status of the response.
     *    UTF    message        // Message text.
     * </PRE>
     */
    public static final class RemoteReply extends AppShareMessage
        {
        byte                      reqCode;    // Request code.
        byte                      respCode;   // Response code.
        String                    msg;        // Message text.


        /**
         * Constructs an empty reply.
         */
        public RemoteReply()
            {
            super(30);

            reqCode   = 0;
            respCode  = 0;
            msg       = null;
            }


        /**
         * Construct a RemoteReply with the given request code,
         * response code, and optional message.
         */
        public RemoteReply(int request, int response, String message)
            {
            this();

            if ((request < Byte.MIN_VALUE) || (request > Byte.MAX_VALUE))
                throw new IllegalArgumentException("Request code outside range "
                          + Byte.MIN_VALUE + " .. " + Byte.MAX_VALUE + ": " + request);

            if ((response < Byte.MIN_VALUE) || (response > Byte.MAX_VALUE))
                throw new IllegalArgumentException("Response code outside range "
                          + Byte.MIN_VALUE + " .. " + Byte.MAX_VALUE + ": " + response);

            reqCode   = (byte)request;
            respCode  = (byte)response;
            msg       = message;

            if (msg == null)
                msg = "";
            }


        /**
         * Returns the request code.
         */
        public byte getRequest() { return reqCode; }


        /**
         * Returns the response code.
         */
        public byte getResponse() { return respCode; }


        /**
         * Returns the message text.
         */
        public String getMessage() { return msg; }


        /**
         * Parse the unencoded message fields.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            reqCode  = strm.readByte();
            respCode = strm.readByte();
            msg      = strm.readUTF();
            }


        /**
         * Encode the message into the given output stream.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            if (msg == null)
                msg = "";

            strm.writeByte(reqCode);
            strm.writeByte(respCode);
            strm.writeUTF(msg);
            }


        /**
         * Handle the remote reply.  Let the handler deal with
         * it.
         */
        public void dispatch()
            {
            handler.handleRemoteReply(this);
            }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            return getClass().getName()
                         + ",req=" + reqCode
                         + ",resp=" + respCode
                         + ",msg=" + msg;
            }

        }  // end: public static final class RemoteReply


    /**
     * The CHANGE_ACK message confirms a change request.
     *
     * Structure:
     * <PRE>
     *    BYTE   changeRef;     // Command code of the change being confirmed.
     *    SHORT  confirmSize;   // Confirmed size.
     * </PRE>
     */
    public static final class ChangeAck extends AppShareMessage
        {
        private int                   changeRef;   // What change to confirm.
        private int                   confirmSize; // Absolute new size.


        /**
         * Constructs an empty constructor for use in parsing.
         */
        public ChangeAck()
            {
            super(27);

            changeRef   = 0;
            confirmSize = 0;
            }


        /**
         * Constructs a ChangeAck message.
         *
         * @param ref   Command code of the change being confirmed (0..255).
         * @param siz   Confirmed size (0..65535).
         */
        public ChangeAck(int ref, int siz)
            {
            super(27);

            if ((ref < 0) || (ref > 0xFF))
                throw new IllegalArgumentException("Change reference outside range 0..255: " + ref);

            if ((siz < 0) || (siz > 0xFFFF))
                throw new IllegalArgumentException("Confirmation size outside range 0..65535: " + siz);

            changeRef   = ref;
            confirmSize = siz;
            }


        /**
         * Returns the value being changed.
         */
        public int getReference() { return changeRef; }


        /**
         * Returns the new confirmation size.
         */
        public int getConfirmSize() { return confirmSize; }


        /**
         * Parses the change ack message structure - stores results internally.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            changeRef   = strm.readUnsignedByte();
            confirmSize = strm.readUnsignedShort();
            }


        /**
         * Encodes the change messages.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            strm.writeByte(changeRef);
            strm.writeShort(confirmSize);
            }


        /**
         * Passes control to handler to deal with the change acknowledgement.
         */
        public void dispatch() { handler.handleChangeAck(this); }


        /**
         * Return a debug string of the message.
         */
        public String toString()
            {
            return super.toString()
                          + " changeRef=" + AppShareProtocol.getCommandString((byte)changeRef)
                          + " confirmSize=" + confirmSize;
            }

        }  // end: public static final class ChangeAck


    /**
     * The CACHE_CHANGE message requests a change of the cache size.
     *
     * Structure:
     * <PRE>
     *    SHORT  cacheSize;   // 0..65535
     * </PRE>
     */
    public static final class CacheChange extends AppShareMessage
        {
        private int                   cacheSize;   // Absolute new size.


        /**
         * Constructs an empty constructor for use in parsing.
         */
        public CacheChange()
            {
            super(26);

            cacheSize = 0;
            }


        /**
         * Constructs a CacheChange message.
         *
         * @param cacheSz  Maximum allowable cache size.
         *                 RANGE = 0 .. 65535.
         */
        public CacheChange(int cacheSz)
            {
            super(26);

            if ((cacheSz < 0) || (cacheSz > 0xFFFF))
                throw new IllegalArgumentException("Window size outside range 0..65535: " + cacheSz);

            cacheSize = cacheSz;
            }


        /**
         * Returns the new cache size.
         */
        public int getCacheSize() { return cacheSize; }


        /**
         * Parses the cache change message structure - stores results internally.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            cacheSize = strm.readUnsignedShort();
            }


        /**
         * Encodes the cache change messages.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            strm.writeShort(cacheSize);
            }


        /**
         * Passes control to handler to deal with the cache change.
         */
        public void dispatch() { handler.handleCacheChange(this); }


        /**
         * Return a debug string of the message.
         */
        public String toString()
            {
            return super.toString()
                          + " cacheSize=" + cacheSize;
            }

        }  // end: public static final class CacheChange


    /**
     * The WINDOW_CHANGE message requests a change of the transmission
     * window size.
     *
     * Structure:
     * <PRE>
     *    SHORT  windowSize;   // 0..65535
     * </PRE>
     */
    public static final class WindowChange extends AppShareMessage
        {
        private int                   windowSize;   // Absolute new size.


        /**
         * Constructs an empty constructor for use in parsing.
         */
        public WindowChange()
            {
            super(25);

            windowSize = 0;
            }


        /**
         * Constructs a WindowChange message.
         *
         * @param winSz  Proposed new maximum transmission window size.
         */
        public WindowChange(int winSz)
            {
            super(25);

            if ((winSz < 0) || (winSz > 0xFFFF))
                throw new IllegalArgumentException("Window size outside range 0..65535: " + winSz);

            windowSize = winSz;
            }


        /**
         * Returns the new transmission window size.
         */
        public int getWindowSize() { return windowSize; }


        /**
         * Parses the window message structure - stores results internally.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            windowSize = strm.readUnsignedShort();
            }


        /**
         * Encodes the window messages.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            strm.writeShort(windowSize);
            }


        /**
         * Passes control to handler to deal with the window change.
         */
        public void dispatch() { handler.handleWindowChange(this); }


        /**
         * Return a debug string of the message.
         */
        public String toString()
            {
            return super.toString()
                          + " windowSize=" + windowSize;
            }

        }  // end: public static final class WindowChange


    /**
     * The STATUS message carries a set of (code,value) status pairs.
     *
     * Status codes that are plural carry a set of (client ID, value)
     * pairs instead of a single value.  Specifying a Map for the value of
     * a plural status results in a block of (key,value) pairs being
     * written.
     *
     * Structure:
     * <PRE>
     *    BYTE   numCodes;   // Number (0..255) of following codes.
     *    BYTE   codes[]     // Array of status codes.
     *    VALUES[]           // Status values in the order of the codes.
     * </PRE>
     *
     * Singular values are written with the DataOutput method for their
     * data type (boolean, byte, short, int, long, float, double or UTF
     * string).  Plural values are written as:
     * <PRE>
     *    SHORT  count;
     *    count * (SHORT client, value)
     * </PRE>
     *
     * To retrieve all the elements of a Status object:
     * <PRE>
     *    AppShareMessage.Status.Element elem = new AppShareMessage.Status.Element();
     *    AppShareMessage.Status.ValueIterator it = statusObject.getValues();
     *
     *    while (it.hasMoreValues())
     *    {
     *      it.getNext(elem);
     *      // elem.code     - Status code
     *      // elem.dataType - Data type for the code
     *      // elem.client   - Client ID for plural values - -32767 if singular
     *      // elem.value    - Value
     *    }
     * </PRE>
     */
    public static final class Status extends AppShareMessage
        {
        public static final class Element
            {
            // Fields filled in while iterating over the status values.

            public int                code     = 0;
            public int                dataType = -1;
            public short              client   = -32767;
            public Object             value    = null;

            }  // end: public class Status.Element
        

        public final class ValueIterator
            {
            private int                   codeIndex;    // Index to current STATUS code.
            private int                   nSubValues;   // Num sub-values (or -1 if not instanced).
            private int                   curSubValue;  // Index to current sub-value.

            private ByteArrayInputStream  valByteStream; // Source stream for data.
            private DataInputStream       valDataStream; // Source stream for data.


            public ValueIterator()
                {
                codeIndex   = 0;

                nSubValues  = -1;
                curSubValue = 0;

                valByteStream = null;
                valDataStream = null;

                freezeBytes();

                if ((values == null) && (codes != null))
                    throw new RuntimeException("No data values for Status.ValueIterator");

                if (values != null)
                    {
                    valByteStream = new ByteArrayInputStream(values);
                    valDataStream = new DataInputStream(valByteStream);

                    }  // end: if (values != null)
                }


            /**
             * Returns true if there is a next element in the message.
             */
            public final boolean hasMoreValues() { return codeIndex < getNumValues(); }


            /**
             * Returns the number of STATUS codes that can still be returned with
             * successive getNext() calls.
             */
            public final int codesAvailable()
                {
                return getNumValues() - codeIndex;
                }


            /**
             * Copies the contents of the next message element into the given
             * element.  The caller is required to first test for the
             * continuing availability of members (hasMoreValues()).
             *
             * @param elem An AppShareMessage.Status.Element instance for
             *   retrieving the next datum.
             * @throws RuntimeException if there are no more elements.
             */
            public void getNext(Element elem)
                {
                if (hasMoreValues())
                    {
                    elem.code     = codes[codeIndex];
                    elem.dataType = AppShareProtocol.getStatusType(elem.code);

                    if (!AppShareProtocol.isPluralStatus(elem.code))
                        {
                        // Singular value.

                        elem.client = -32767;
                        elem.value  = readValue(elem.dataType);

                        codeIndex++;

                        }  // end: if (!AppShareProtocol.isPluralStatus(elem.code))
                    else
                        {
                        if (nSubValues < 0)
                            try
                            {
                            nSubValues  = valDataStream.readUnsignedShort();
                            curSubValue = 0;

                            }  // end: try
                            catch (IOException ex)
                            {
                            Debug.exception(this, "getNext", ex, true);
                            throw new RuntimeException("Error processing STATUS message: " + ex);
                            }

                        if (curSubValue < nSubValues)
                            {
                            try
                            {
                            elem.client = valDataStream.readShort();
                            elem.value  = readValue(elem.dataType);

                            }  // end: try
                            catch (IOException ex)
                            {
                            Debug.exception(this, "getNext", ex, true);
                            throw new RuntimeException("Error processing STATUS message: " + ex);
                            }

                            curSubValue += 1;

                            }  // end: if (curSubValue < nSubValues)
                        else
                            {
                            elem.client = -32767;
                            elem.value  = null;

                            }  // end: else

                        if (curSubValue >= nSubValues)
                            {
                            codeIndex   += 1;
                            curSubValue  = 0;
                            nSubValues   = -1;

                            }  // end: if (curSubValue >= nSubValues)

                        }  // end: else
                    }                 
                else throw new RuntimeException("No more STATUS data elements.");
                }  // end: getNext(Element)


            /**
             * Reads and returns a single value from the value bytestream.
             */
            private Object readValue(int typeCode)
                {
                Object result = null;

                try
                {
                switch (typeCode)
                    {
                    case 1:  // boolean
                        result = (valDataStream.readBoolean() ? Boolean.TRUE : Boolean.FALSE);
                        break;

                    case 2:  // byte
                        result = makeByte(valDataStream.readByte());
                        break;

                    case 3:  // short
                        result = new Short(valDataStream.readShort());
                        break;

                    case 4:  // int
                        result = new Integer(valDataStream.readInt());
                        break;

                    case 5:  // long
                        result = new Long(valDataStream.readLong());
                        break;

                    case 6:  // float
                        result = new Float(valDataStream.readFloat());
                        break;

                    case 7:  // double
                        result = new Double(valDataStream.readDouble());
                        break;

                    case 8:  // string
                        result = valDataStream.readUTF();
                        break;

                    default: result = null;

                    }  // end: switch (typeCode)

                }  // end: try
                catch (IOException ex)
                {
                result = null;
                Debug.exception(this, "readValue", ex, true);
                }

                return result;
                }  // end: private Object readValue(int typeCode)

            }  // end: public final class Status.ValueIterator


        public static final int MAX_CLIENT_COUNT = 0xFFFF;

        private byte[]                codes;    // Array of STATUS keys.
        private byte[]                values;   // Array of STATUS values.

        private ByteArrayOutputStream outByteStream;  // Destination stream for data.
        private DataOutputStream      outDataStream;  // Destination stream for data.


        public Status()
            {
            super(24);

            codes      = null;
            values     = null;

            outByteStream = null;
            outDataStream = null;
            }


        /**
         * Constructs a Status object and populates it with values specified in
         * the given Map.  The Map keys are Number status codes; the values
         * can be Number, Boolean, Map (for plural values) or any other object,
         * whose string form is used.
         *
         * @param valueMap The mapping of AppShare status code and data.
         * @throws NullPointerException if the map parameter is null.
         */
        public Status(Map valueMap)
            {
            super(24);

            Iterator it = valueMap.keySet().iterator();

            while (it.hasNext())
                {
                Number code = (Number)it.next();
                Object data = valueMap.get(code);

                if (data instanceof Number)
                    addValue(code.intValue(), (Number)data);

                else if (data instanceof Boolean)
                    addValue(code.intValue(), (Boolean)data);

                else if (data instanceof Map)
                    addValue(code.intValue(), (Map)data);

                else addValue(code.intValue(), data.toString());

                }  // end: while (it.hasNext())
            }


        /**
         * Returns the number of code value pairs contained in this instance.
         */
        public int getNumValues()
            {
            return codes == null ? 0 : codes.length;
            }


        /**
         * Returns an iterator so that the contents of the STATUS message
         * can be retrieved. (See class description for details.)
         */
        public ValueIterator getValues()
            {
            return new ValueIterator();
            }


        /**
         * Adds the given number code pair to the list of status data.
         * Attempting to add singular data to a plural status is illegal.
         *
         * @param aCode  STATUS code.
         * @param aValue Number containing the type-specific data.
         */
        public void addValue(int aCode, Number aValue)
            {
            if (!AppShareProtocol.isValidStatus(aCode))
                throw new IllegalArgumentException("Invalid status variable code: " + aCode);

            if (AppShareProtocol.isPluralStatus(aCode))
                throw new IllegalArgumentException("Attempt to set singular value for plural datum: " + aCode);

            int dataType = AppShareProtocol.getStatusType(aCode);

             // Only the low byte of the code is stored.

            codes  = extend(codes, 1);
            codes[codes.length - 1] = (byte)(aCode & 0x0FF);

            writeValue(dataType, aValue);

            }  // end: public void addValue(int, Number)


        /**
         * Adds the given STATUS code-string pair to the list of status
         * data.  Note that the STATUS type must be the string type or
         * an IllegalArgumentException is thrown.
         *
         * @param aCode  STATUS code.
         * @param aValue String value.
         * @throws IllegalArgumentException If the STATUS type indicates
         *   data is not a STRING.
         */
        public void addValue(int aCode, String aValue)
            {
            if (!AppShareProtocol.isValidStatus(aCode))
                throw new IllegalArgumentException("Invalid status variable code: " + aCode);

            if (AppShareProtocol.isPluralStatus(aCode))
                throw new IllegalArgumentException("Attempt to set singular value for plural datum: " + aCode);

            int dataType = AppShareProtocol.getStatusType(aCode);

            if (dataType != 8)  // string type
                throw new IllegalArgumentException("Invalid STATUS type for string value: " + aCode);

             // Only the low byte of the code is stored.

            codes  = extend(codes, 1);
            codes[codes.length - 1] = (byte)(aCode & 0x0FF);

            writeValue(aValue);

            }  // end: public void addValue(int, String)


        /**
         * Adds the given STATUS value pair to the list of status data.
         *
         * @param aCode  STATUS code.
         * @param aValue Boolean true or false..
         */
        public void addValue(int aCode, Boolean aValue)
            {
            addValue(aCode, aValue.booleanValue());
            }


        /**
         * Adds the given STATUS value pair to the list of status data.
         *
         * @param aCode  STATUS code.
         * @param aValue boolean true or false..
         */
        public void addValue(int aCode, boolean aValue)
            {
            if (!AppShareProtocol.isValidStatus(aCode))
                throw new IllegalArgumentException("Invalid status variable code: " + aCode);

            if (AppShareProtocol.isPluralStatus(aCode))
                throw new IllegalArgumentException("Attempt to set singular value for plural datum: " + aCode);

            int dataType = AppShareProtocol.getStatusType(aCode);

             // Only the low byte of the code is stored.

            codes  = extend(codes, 1);
            codes[codes.length - 1] = (byte)(aCode & 0x0FF);

            writeValue(dataType, aValue);

            }  // end: public void addValue(int, boolean)


        /**
         * Adds the given Map of plural status data values to the Status
         * instance.
         *
         * @param aCode    AppShare STATUS key - must be a valid plural status.
         * @param aValueSet A map containing (Number client, value) pairs.
         *
         * @throws NullPointerException if the map parameter is null.
         */
        public void addValue(int aCode, Map aValueSet)
            {
            if (!AppShareProtocol.isValidStatus(aCode))
                throw new IllegalArgumentException("Invalid status variable code: " + aCode);

            if (!AppShareProtocol.isPluralStatus(aCode))
                throw new IllegalArgumentException("Attempt to set plural value for singular datum: " + aCode);

            if (aValueSet.size() > MAX_CLIENT_COUNT)
                {
                throw new IllegalArgumentException("Plural value set too large: " + aValueSet.size() + " items for code " + aCode + " (max is " + MAX_CLIENT_COUNT + ")");
                }

            int dataType = AppShareProtocol.getStatusType(aCode);

            codes  = extend(codes, 1);
            codes[codes.length - 1] = (byte)(aCode & 0x0FF);

            try
            {
            getOutStream().writeShort((short)(aValueSet.size() & 0x0FFFF));

            }  // end: try
            catch (IOException ex)
            {
            Debug.exception(this, "addValue", ex, true);
            return;
            }

            Iterator it = aValueSet.keySet().iterator();

            while (it.hasNext())
                {
                Number key = (Number)it.next();
                Object val = aValueSet.get(key);

                writeValue(3, key);  // client ID as short
                writeValue(dataType, val);

                }  // end: while (it.hasNext())
            }


        /**
         * Adds the given STATUS value pair to the list of status data.
         *
         * @param aCode  STATUS code.
         * @param aValue Java byte.
         */
        public void addValue(int aCode, byte aValue)
            {
            addValue(aCode, makeByte(aValue));
            }


        /**
         * Adds the given STATUS value pair to the list of status data.
         *
         * @param aCode  STATUS code.
         * @param aValue Java short.
         */
        public void addValue(int aCode, short aValue)
            {
            addValue(aCode, new Short(aValue));
            }


        /**
         * Adds the given STATUS value pair to the list of status data.
         *
         * @param aCode  STATUS code.
         * @param aValue Int data.
         */
        public void addValue(int aCode, int aValue)
            {
            addValue(aCode, new Integer(aValue));
            }


        /**
         * Adds the given STATUS value pair to the list of status data.
         *
         * @param aCode  STATUS code.
         * @param aValue Long data.
         */
        public void addValue(int aCode, long aValue)
            {
            addValue(aCode, new Long(aValue));
            }


        /**
         * Adds the given STATUS value pair to the list of status data.
         *
         * @param aCode  STATUS code.
         * @param aValue Float data.
         */
        public void addValue(int aCode, float aValue)
            {
            addValue(aCode, new Float(aValue));
            }


        /**
         * Adds the given STATUS value pair to the list of status data.
         *
         * @param aCode  STATUS code.
         * @param aValue Double data.
         */
        public void addValue(int aCode, double aValue)
            {
            addValue(aCode, new Double(aValue));
            }


        /**
         * Writes the given STATUS value to the data output stream,
         * selecting the writer by the value's class.
         */
        private void writeValue(int dataType, Object aValue)
            {
            if (aValue instanceof Boolean)
                writeValue(dataType, ((Boolean)aValue).booleanValue());

            else if (aValue instanceof Number)
                writeValue(dataType, (Number)aValue);

            else if (aValue instanceof String)
                writeValue((String)aValue);

            else throw new IllegalArgumentException("Invalid data type for STATUS value: "
                                  + aValue.toString() + " (" + aValue.getClass().getName() + ")");
            }  // end: private void writeValue(int, Object)


        /**
         * Writes the given boolean value, converting it to the indicated
         * data type.
         */
        private void writeValue(int dataType, boolean aValue)
            {
            try
            {
            switch (dataType)
                {
                case 1:  // boolean
                    getOutStream().writeBoolean(aValue);
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Numeric types are written as 1 or 0.

                    writeValue(dataType, new Integer(aValue ? 1 : 0));
                    break;

                case 8:  // string
                    writeValue(dataType, (aValue ? Boolean.TRUE : Boolean.FALSE).toString());
                    break;

                }  // end: switch (dataType)

            }  // end: try
            catch (IOException ex)
            {
            Debug.exception(this, "writeValue(int,boolean)", ex, true);
            }

            }  // end: private void writeValue(int, boolean)


        /**
         * Writes the given number value, converting it to the indicated
         * data type.
         */
        private void writeValue(int dataType, Number aValue)
            {
            try
            {
            switch (dataType)
                {
                case 1:  // boolean
                    getOutStream().writeBoolean((aValue.longValue() != 0));
                    break;

                case 2:  // byte
                    getOutStream().writeByte(aValue.byteValue());
                    break;

                case 3:  // short
                    getOutStream().writeShort(aValue.shortValue());
                    break;

                case 4:  // int
                    getOutStream().writeInt(aValue.intValue());
                    break;

                case 5:  // long
                    getOutStream().writeLong(aValue.longValue());
                    break;

                case 6:  // float
                    getOutStream().writeFloat(aValue.floatValue());
                    break;

                case 7:  // double
                    getOutStream().writeDouble(aValue.doubleValue());
                    break;

                case 8:  // string
                    writeValue(aValue.toString());
                    break;

                }  // end: switch (dataType)

            }  // end: try
            catch (IOException ex)
            {
            Debug.exception(this, "writeValue(int,Number)", ex, true);
            }

            }  // end: private void writeValue(int, Number)


        /**
         * Writes a string value.
         */
        private void writeValue(String aValue)
            {
            try
            {
            getOutStream().writeUTF(aValue);

            }  // end: try
            catch (IOException ex)
            {
            Debug.exception(this, "writeValue(String)", ex, true);
            }
            }  // end: private void writeValue(String)


        /**
         * Parse the set of status codes and their value bytes.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            codes     = null;
            values    = null;

            outByteStream = null;
            outDataStream = null;

            int nCodes = strm.readUnsignedByte();

            if (nCodes > 0)
                {
                this.codes = new byte[nCodes];
                strm.readFully(this.codes);

                this.values = new byte[strm.available()];
                strm.readFully(this.values);

                }  // end: if (nCodes > 0)
            }


        /**
         * Encode the key-value pairs into the output stream.  Writes only
         * a zero count if the codes or values are null.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            freezeBytes();

            if ((this.codes == null) || (this.values == null))
                {
                strm.writeByte(0);
                }
            else
                {
                strm.writeByte(this.codes.length);
                strm.write(this.codes, 0, this.codes.length);
                strm.write(this.values, 0, this.values.length);
                }  // end: else
            }


        /**
         * Determines how much space the status message will require
         * in terms of the transmission window.
         *
         * @return The number of window slots needed to accomodate the update.
         */
        public int getWindowLength()
            {
            freezeBytes();

            return 1 + (codes   != null ? codes.length : 0)
                     + (values  != null ? values.length : 0);
            }


        /**
         * Dispatch this object - pass it to the handler's handleStatus method.
         */
        public void dispatch() { handler.handleStatus(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            StringBuffer result = new StringBuffer(64);

            result.append(super.toString());

            if ((codes != null) && AppShareDebug.VERBOSE.show())
                {
                int     prevCode = -1;
                Element elem     = new Element();

                ValueIterator vit = getValues();

                while (vit.hasMoreValues())
                    {
                    vit.getNext(elem);

                    if (elem.code != prevCode)
                        {
                        result.append(" " + AppShareProtocol.getStatusString(elem.code) + "=");

                        if (AppShareProtocol.isPluralStatus(elem.code))
                            result.append("{");

                        prevCode = elem.code;

                        }  // end: if (elem.code != prevCode)

                    result.append((elem.client == -32767
                                            ? ""
                                            : "#" + elem.client) + "=" + elem.value);

                    }  // end: while (vit.hasMoreValues())

                if (AppShareProtocol.isPluralStatus(prevCode))
                    result.append("}");

                return result.toString();

                }
            else return result.toString();
            }


        /**
         * If the output stream exists, copy its contents into the values
         * array.
         */
        private void freezeBytes()
            {
            if (outByteStream != null)
                this.values = outByteStream.toByteArray();
            }


        /**
         * Returns the output data stream for this message.  If
         * no stream exists, then one will be lazily instantiated.
         */
        private DataOutputStream getOutStream()
            {
            if (outDataStream == null)
                {
                outByteStream = new ByteArrayOutputStream(256);  // Destination stream for data.
                outDataStream = new DataOutputStream(outByteStream);

                }  // end: if (outDataStream == null)

            return outDataStream;
            }


        /**
         * Extends the given array by the given number of bytes.  Note
         * that when data is null, the result must be non-null.  The added
         * bytes in the result are left zero.
         */
        private static byte[] extend(byte[] data, int byBytes)
            {
            byte[] newData = null;
            int    nBytes  = 0;

            if (data != null)
                nBytes = data.length;

            newData = new byte[nBytes + byBytes];

            if (nBytes > 0)
                System.arraycopy(data, 0, newData, 0, nBytes);

            return newData;
            }

        }  // end: public final static class Status


    /**
     * The SUBSCRIBE message requests status updates for several status
     * codes.  Several requests can be combined into one message.
     *
     * Structure:
     * <PRE>
     *    ARRAY of REQUESTS    // Read until the stream is empty.
     *
     * A single subscription request has the form:
     *
     *    BYTE  code    // The status code.
     *    BYTE  numArgs // The number of typed arguments for this code.
     *
     *    ARRAY of <BYTE tag> <value>
     *
     * The tags are:
     *     1  boolean
     *     2  byte
     *     3  short
     *     4  int
     *     5  long
     *     6  float
     *     7  double
     *     8  UTF string
     * </PRE>
     */
    public final static class Subscribe extends AppShareMessage
        {
        public static class Request
            {
            protected Byte              code;
            protected ArrayList         args;    // Subscription request arguments.



            /**
             * Constructs an empty request for use in parsing into.
             */
            public Request()
                {
                code   = makeByte((byte)-1);
                args   = null;
                }


            /**
             * Constructs a request without arguments.
             *
             * @param aVarCode The status code to which to subscribe.
             *
             * @throws RuntimeException if the code is not in the range
             *    0..127.
             */
            public Request(int aVarCode)
                {
                if ((aVarCode < 0) || (aVarCode > 127))
                    throw new RuntimeException("Subscription variable code outside range 0..127: " + aVarCode);

                code   = makeByte((byte)aVarCode);
                args   = new ArrayList();
                }


            /**
             * Constructs a multi-argument subscription request.
             *
             * @param aVarCode The status code to which to subscribe.
             *
             * @param argList A collection of parameters for qualifying the
             *    subscription to this request.
             *
             * @throws RuntimeException if the code is not in the range
             *    0..127 or if there are more than 127 arguments.
             */
            protected Request(int aVarCode, Collection argList)
                {
                if ((aVarCode < 0) || (aVarCode > 127))
                    throw new RuntimeException("Subscription variable code outside range 0..127: " + aVarCode);

                if (argList.size() > 127)
                    throw new RuntimeException("Too many subscription args: " + aVarCode);

                code  = makeByte((byte)aVarCode);
                args  = new ArrayList(argList);
                }


            /**
             * Returns the numeric status code.
             */
            public int getCode() { return code.intValue(); }


            /**
             * Returns the code as a Number that can be used as a hash key.
             */
            public Number getCodeKey() { return code; }


            /**
             * Returns the subscription argument at index ix.
             */
            public Object getArg(int ix)
                {
                return args.get(ix);
                }


            /**
             * Returns the current argument list instance.
             */
            public Collection getArgList()
                {
                return args;
                }


            /**
             * Returns an iterator for accessing the elements of the argument list.
             */
            public Iterator getArgIterator() { return args.iterator(); }


            /**
             * Adds an object as an argument of this subscription request.
             *
             * @throws RuntimeException if there are already 255 arguments.
             */
            protected void addArg(Object anArg)
                {
                if (args.size() >= 255)
                    throw new RuntimeException("Too many subscription args: " + code + " (adding " + anArg + ")");

                args.add(anArg);
                }
      

            /**
             * Returns the object as a human-readable string.
             */
            public String toString()
                {
                return AppShareProtocol.getStatusString(code.intValue()) + "(" + args + ")";
                }


            /**
             * Parse the encoded request into the local instance members.
             */
            public final void parse(DataInputStream strm) throws IOException
                {
                // Start with the code byte, followed by the argument count byte.

                code = makeByte(strm.readByte());

                args = new ArrayList();

                int numArgs = strm.readUnsignedByte();

                // Now read each argument in the form of <tag byte> <value>

                for (int argi = 0; argi < numArgs; argi++)
                    {
                    byte typeCode = strm.readByte();

                    switch (typeCode)
                        {
                        case 1: args.add(strm.readBoolean() ? Boolean.TRUE : Boolean.FALSE); break;
                        case 2: args.add(makeByte(strm.readByte())); break;
                        case 3: args.add(new Short(strm.readShort())); break;
                        case 4: args.add(new Integer(strm.readInt())); break;
                        case 5: args.add(new Long(strm.readLong())); break;
                        case 6: args.add(new Float(strm.readFloat())); break;
                        case 7: args.add(new Double(strm.readDouble())); break;
                        case 8: args.add(strm.readUTF()); break;
                        }  // end: switch (typeCode)

                    }  // end: for (int argi = 0; argi < ...

                }  // end: public final void parse(DataInputStream strm)


            /**
             * Encode the structured request into the given output stream.
             */
            public final void encode(DataOutputStream strm) throws IOException
                {
                if (args.size() > 255)
                    throw new RuntimeException("Too many subscription args: " + code);

                strm.writeByte(code.intValue());
                strm.writeByte((byte)args.size());

                Iterator it = args.iterator();

                while (it.hasNext())
                    {
                    Object obj = it.next();

                    if      (obj instanceof Boolean) { strm.writeByte(1);   strm.writeBoolean(((Boolean)obj).booleanValue()); }
                    else if (obj instanceof Byte)    { strm.writeByte(2);   strm.writeByte(((Byte)obj).byteValue()); }
                    else if (obj instanceof Short)   { strm.writeByte(3);   strm.writeShort(((Short)obj).shortValue()); }
                    else if (obj instanceof Integer) { strm.writeByte(4);   strm.writeInt(((Integer)obj).intValue()); }
                    else if (obj instanceof Long)    { strm.writeByte(5);   strm.writeLong(((Long)obj).longValue()); }
                    else if (obj instanceof Float)   { strm.writeByte(6);   strm.writeFloat(((Float)obj).floatValue()); }
                    else if (obj instanceof Double)  { strm.writeByte(7);   strm.writeDouble(((Double)obj).doubleValue()); }
                    else if (obj instanceof String)  { strm.writeByte(8);   strm.writeUTF(obj.toString()); }

                    else throw new RuntimeException("Invalid subscription argument: type="
                            + obj.getClass().getName() + ",value=" + obj);

                    }  // end: while (it.hasNext())
                }

            }  // end: public static class Request


        private ArrayList             requests;


        /**
         * Constructs an empty subscribe request for parsing.
         */
        public Subscribe()
            {
            super(23);

            this.requests = new ArrayList();
            }


        /**
         * Constructs a subscribe message with the given requests.
         *
         * @param aRequestList A collection of Subscribe.Request elements.
         */
        public Subscribe(Collection aRequestList)
            {
            this();

            requests.addAll(aRequestList);
            }


        /**
         * Returns the number of requests in the subscription request.
         */
        public int getNumCodes()
            {
            return requests.size();
            }


        /**
         * Returns the collection of requests for this Subscribe message.
         */
        public Collection getRequestList()
            {
            return requests;
            }


        /**
         * Adds a request to this Subscribe message object.
         */
        public void addRequest(Request req)
            {
            requests.add(req);
            }


        /**
         * Parse the unencoded message fields.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            this.requests = new ArrayList();

            while (strm.available() > 0)
                {
                Request req = new Request();

                req.parse(strm);
                requests.add(req);
                }  // end: while (strm.available() > 0)
            }


        /**
         * Encode the message into the given output stream.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            ListIterator it = requests.listIterator();

            while (it.hasNext())
                {
                Request req = (Request)it.next();

                req.encode(strm);

                }  // end: while (it.hasNext())

            }  // end: public void encode(DataOutputStream strm)


        /**
         * Handle the subscribe request.  Let the handler deal with it.
         */
        public void dispatch() { handler.handleSubscribe(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            return super.toString() + " " + requests.toString();
            }

        }  // end: public final static class Subscribe


    /**
     * The KEY message reports a key press or release.
     *
     * Structure:
     * <PRE>
     *    UNSIGNED_SHORT keyCode;
     *    UNSIGNED_SHORT glyph;
     *    BOOLEAN        keyDown
     * </PRE>
     */
    public final static class Key extends AppShareMessage
        {
        private int                   keycode;  // Key code.
        private char                  glyph;    // Glyph that corresponds to the key.
        private boolean               keyDown;  // True if the key is being depressed.


        public Key()
            {
            super(22);

            keycode     = 0;
            glyph       = '\uFFFF';
            keyDown     = false;
            }


        /**
         * Construct a key event message with the given
         * key code, character-equivalent, and up/down state.
         */
        public Key(int aKeyCode, char aGlyph, boolean aKeyDown)
            {
            super(22);

            if ((aKeyCode < 0) || (aKeyCode > 0xFFFF))
                throw new IllegalArgumentException("KeyCode outside range 0..65535: " + aKeyCode);

            keycode = aKeyCode;
            glyph   = aGlyph;
            keyDown = aKeyDown;
            }


        /**
         * Returns the numeric code associated with the key.
         */
        public int getKeyCode() { return keycode; }


        /**
         * Returns the char glyph associated with the key.
         */
        public char getGlyph() { return glyph; }


        /**
         * Returns the key state - true if down, false if up.
         */
        public boolean isDown() { return keyDown; }


        /**
         * Parses message from given stream.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            keycode      = 0;
            glyph        = '\uFFFF';
            keyDown      = false;

            keycode     = strm.readUnsignedShort();
            glyph       = (char)strm.readUnsignedShort();
            keyDown     = strm.readBoolean();
            }


        /**
         * Encode the message into the given output stream.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            strm.writeShort((short)(keycode & 0xFFFF));
            strm.writeShort((short)glyph);
            strm.writeBoolean(keyDown);
            }


        /**
         * Handle the key press or release.
         * Pass the message to the handler.
         */
        public void dispatch() { handler.handleKey(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            StringBuffer result = new StringBuffer(48);

            result.append(super.toString() + " Code=" + keycode);

            result.append(" Glyph=" + Integer.toHexString(glyph & 0xFFFF));

            if (glyph != '\u0000')
                result.append("='" + glyph + "'");

            result.append(" Down=" + keyDown);

            return result.toString();
            }

        }  // end: public final static class Key


    /**
     * The MOUSE_CLICK message reports a mouse click at the given location.
     *
     * Structure:
     * <PRE>
     *    BYTE   info;   // Bits 0-1: button, 0x04 shift, 0x08 control,
     *                   // 0x10 alt, 0x20 meta, bits 6-7: click count - 1.
     *    UINT12 x, y;   // Packed into three bytes, 0..4095.
     * </PRE>
     */
    public static final class MouseClick extends Mouse
        {
        private int                   clickCount;  // Number of repeated clicks.


        /**
         * Constructs an empty mouse click message.
         * Use to parse mouse click fields.
         */
        public MouseClick()
            {
            super(20);

            clickCount  = 0;
            }


        /**
         * Makes a mouse click event from the given parameters.
         */
        public MouseClick(int whichBtn, int numClicks, boolean shift, boolean alt, boolean control, boolean meta, int posX, int posY)
            {
            super(20, posX, posY, whichBtn, shift, alt, control, meta);

            this.clickCount = numClicks;
            }


        int getCount() { return clickCount; }


        /**
         * Parse the unencoded message fields.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            buttonNumber = 0;
            metaDown     = false;
            controlDown  = false;
            altDown      = false;
            shiftDown    = false;
            y = 0;
            x = 0;

            byte info = strm.readByte();

            super.parseButton(info);
            super.parseModifiers(info);

            this.clickCount = ((info >> 6) & 0x03) + 1;

            super.parse(strm);
            }


        /**
         * Encode the message into the given output stream.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            byte info = super.encodeButton();

            info |= super.encodeModifiers();
            info |= (byte)((clickCount - 1) & 0x3) << 6;

            strm.writeByte(info);

            super.encode(strm);
            }


        /**
         * Dispatch this object - pass it to the handler.
         */
        public void dispatch() { handler.handleMouseClick(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            return super.toString() +
                   super.buttonToString() + super.modifiersToString() +
                   " Count=" + clickCount;
            }

        }  // end: public static final class MouseClick


    /**
     * A MOUSE_DRAG message reports a mouse drag from a start to an end
     * position.
     *
     * Structure:
     * <PRE>
     *    BYTE   info;     // Bits 0-1: button, 0x04 shift, 0x08 control,
     *                     // 0x10 alt, 0x20 meta.
     *    UINT12 x, y;     // Start position, packed into three bytes.
     *    UINT12 x1, y1;   // End position, packed into three bytes.
     * </PRE>
     */
    public static final class MouseDrag extends Mouse
        {
        private short                 x1;          // End-of-drag X coordinate.
        private short                 y1;          // End-of-drag Y coordinate.


        /**
         * Constructs an empty mouse drag message.
         * Use to parse mouse drag fields.
         */
        public MouseDrag()
            {
            super(21);

            x1 = 0;
            y1 = 0;
            }


        /**
         * Makes a mouse drag event from the given parameters.
         */
        public MouseDrag(int whichBtn, boolean shift, boolean alt, boolean control, boolean meta, int startX, int startY, int endX, int endY)
            {
            super(21, startX, startY, whichBtn, shift, alt, control, meta);

            if ((endX < 0) || (endX > 0x0FFF))
                throw new IllegalArgumentException("X coordinate outside range 0..4095: " + endX);

            if ((endY < 0) || (endY > 0x0FFF))
                throw new IllegalArgumentException("Y coordinate outside range 0..4095: " + endY);

            this.x1 = (short)endX;
            this.y1 = (short)endY;
            }


        /**
         * Returns the end position of the drag.
         */
        public Point getEndPos() { return new Point(x1, y1); }


        /**
         * Returns the end X coordinate of the drag.
         */
        public short getEndX() { return x1; }


        /**
         * Returns the end Y coordinate of the drag.
         */
        public short getEndY() { return y1; }


        /**
         * Parse the unencoded message fields.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            short[]  xy = new short[2];

            buttonNumber = 0;
            metaDown     = false;
            controlDown  = false;
            altDown      = false;
            shiftDown    = false;
            y        = 0;
            x        = 0;
            y1       = 0;
            x1       = 0;

            byte info = strm.readByte();

            super.parseButton(info);
            super.parseModifiers(info);
            super.parse(strm);

            parseUInt12Pair(strm, xy);

            x1 = xy[0];
            y1 = xy[1];
            }


        /**
         * Encode the message into the given output stream.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            byte info = super.encodeButton();

            info |= super.encodeModifiers();

            strm.writeByte(info);

            super.encode(strm);

            encodeUInt12Pair(strm, x1, y1);
            }


        /**
         * Dispatch this object - pass it to the handler.
         */
        public void dispatch() { handler.handleMouseDrag(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            return super.toString() +
                   " Dest=" + x1 + "," + y1 +  super.buttonToString() + super.modifiersToString();
            }

        }  // end: public static final class MouseDrag


    /**
     * The MOUSE_DOWN message reports a mouse button press at the given
     * location.
     *
     * Structure:
     * <PRE>
     *    BYTE   info;   // Bits 0-1: button, 0x04 shift, 0x08 control,
     *                   // 0x10 alt, 0x20 meta.
     *    UINT12 x, y;   // Packed into three bytes, 0..4095.
     * </PRE>
     */
    public static final class MouseDown extends Mouse
        {
        /**
         * Constructs an empty mouse down message.
         * Used only for parsing mouse down fields.
         */
        public MouseDown()
            {
            super(18);
            }


        /**
         * Makes a mouse down event from the given parameters.
         */
        public MouseDown(int whichBtn, boolean shift, boolean alt, boolean control, boolean meta, int posX, int posY)
            {
            super(18, posX, posY, whichBtn, shift, alt, control, meta);
            }


        /**
         * Parse the unencoded message fields.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            buttonNumber = 0;
            metaDown     = false;
            controlDown  = false;
            altDown      = false;
            shiftDown    = false;
            y = 0;
            x = 0;

            byte info = strm.readByte();

            super.parseButton(info);
            super.parseModifiers(info);
            super.parse(strm);
            }


        /**
         * Encode the message into the given output stream.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            byte info = super.encodeButton();

            info |= super.encodeModifiers();

            strm.writeByte(info);

            super.encode(strm);
            }


        /**
         * Dispatch this object - pass it to the handler.
         */
        public void dispatch() { handler.handleMouseDown(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            return super.toString() + super.buttonToString() + super.modifiersToString();
            }

        }  // end: public final static class MouseDown


    /**
     * The MOUSE_UP message reports a mouse button release at the given
     * location.
     *
     * Structure:
     * <PRE>
     *    BYTE   info;   // Bits 0-1: button, 0x04 shift, 0x08 control,
     *                   // 0x10 alt, 0x20 meta.
     *    UINT12 x, y;   // Packed into three bytes, 0..4095.
     * </PRE>
     */
    public static final class MouseUp extends Mouse
        {
        /**
         * Constructs an empty mouse up message.
         * Use to parse mouse up fields.
         */
        public MouseUp()
            {
            super(19);
            }


        /**
         * Makes a mouse up event from the given parameters.
         */
        public MouseUp(int whichBtn, boolean shift, boolean alt, boolean control, boolean meta, int posX, int posY)
            {
            super(19, posX, posY, whichBtn, shift, alt, control, meta);
            }


        /**
         * Parse the unencoded message fields.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            buttonNumber = 0;
            metaDown     = false;
            controlDown  = false;
            altDown      = false;
            shiftDown    = false;
            y        = 0;
            x        = 0;

            byte info = strm.readByte();

            super.parseButton(info);
            super.parseModifiers(info);
            super.parse(strm);
            }


        /**
         * Encode the message into the given output stream.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            byte info = super.encodeButton();

            info |= super.encodeModifiers();

            strm.writeByte(info);

            super.encode(strm);
            }


        /**
         * Dispatch this object - pass it to the handler.
         */
        public void dispatch() { handler.handleMouseUp(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            return super.toString() + super.buttonToString() + super.modifiersToString();
            }

        }  // end: public final static class MouseUp


    /**
     * The MOUSE_MOVE message reports that the mouse has moved to the
     * specified location.
     *
     * Structure:
     * <PRE>
     *    UINT12 x, y;   // Packed into three bytes, 0..4095.
     * </PRE>
     */
    public static final class MouseMove extends Mouse
        {
        /**
         * Constructs an empty mouse move message.
         * Use to parse mouse move fields.
         */
        public MouseMove()
            {
            super(17);
            }


        /**
         * Makes a mouse move event from the given parameters.
         */
        public MouseMove(int posX, int posY)
            {
            super(17, posX, posY);
            }


        /**
         * Dispatch this object - pass it to the handler.
         */
        public void dispatch() { handler.handleMouseMove(this); }

        }  // end: public final static class MouseMove


    /**
     * Generic mouse message storing mouse positions, button number and
     * modifier keys.
     */
    public static abstract class Mouse extends AppShareMessage
        {
        protected short               x;           // X coordinate.
        protected short               y;           // Y coordinate.
        protected short               x1;          // Secondary X coordinate.
        protected short               y1;          // Secondary Y coordinate.

        protected int                 buttonNumber;
        protected boolean             shiftDown;
        protected boolean             altDown;
        protected boolean             controlDown;
        protected boolean             metaDown;

        protected static final byte SHIFT_MASK   = 0x04;
        protected static final byte CONTROL_MASK = 0x08;
        protected static final byte ALT_MASK     = 0x10;
        protected static final byte META_MASK    = 0x20;


        /**
         * Makes an empty mouse event.
         */
        protected Mouse(int cmd)
            {
            super(cmd);

            x             = 0;
            y             = 0;
            x1            = 0;
            y1            = 0;
            buttonNumber  = 0;

            shiftDown     = false;
            altDown       = false;
            controlDown   = false;
            metaDown      = false;
            }


        /**
         * Makes a mouse event from the given parameters.
         */
        protected Mouse(int cmd, int posX, int posY)
            {
            super(cmd);

            if ((posX < 0) || (posX > 0x0FFF))
                throw new IllegalArgumentException("X coordinate outside range 0..4095: " + posX);

            if ((posY < 0) || (posY > 0x0FFF))
                throw new IllegalArgumentException("Y coordinate outside range 0..4095: " + posY);

            this.x = (short)posX;
            this.y = (short)posY;
            }


        /**
         * Makes a mouse event from the given parameters.
         */
        protected Mouse(int cmd, int posX, int posY, int whichBtn, boolean shift, boolean alt, boolean control, boolean meta)
            {
            this(cmd, posX, posY);

            this.buttonNumber = whichBtn;
            this.shiftDown    = shift;
            this.altDown      = alt;
            this.controlDown  = control;
            this.metaDown     = meta;
            }


        /**
         * Returns the position of the mouse.
         */
        public Point getPos() { return new Point(x, y); }


        /**
         * Returns the X coordinate of the mouse.
         */
        public short getX() { return x; }


        /**
         * Returns the Y coordinate of the mouse.
         */
        public short getY() { return y; }


        /**
         * Returns the number of the button depressed.
         */
        public int getButton() { return buttonNumber; }


        /**
         * Returns true if the shift key was depressed.
         */
        public boolean isShift() { return shiftDown; }


        /**
         * Returns true if the alt key was depressed.
         */
        public boolean isAlt() { return altDown; }


        /**
         * Returns true if the control key was depressed.
         */
        public boolean isControl() { return controlDown; }


        /**
         * Returns true if the meta key was depressed.
         */
        public boolean isMeta() { return metaDown; }


        /**
         * Parse the unencoded message fields.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            short[]  xy = new short[2];

            y = 0;
            x = 0;

            parseUInt12Pair(strm, xy);

            x = xy[0];
            y = xy[1];
             }


        /**
         * Encode the message into the given output stream.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            encodeUInt12Pair(strm, x, y);
            }


        protected void parseModifiers(byte info)
            {
            shiftDown   = (info & SHIFT_MASK)   != 0;
            altDown     = (info & ALT_MASK)     != 0;
            controlDown = (info & CONTROL_MASK) != 0;
            metaDown    = (info & META_MASK)    != 0;
            }


        protected byte encodeModifiers()
            {
            byte info = 0x0;

            if (shiftDown)   info |= SHIFT_MASK;
            if (altDown)     info |= ALT_MASK;
            if (controlDown) info |= CONTROL_MASK;
            if (metaDown)    info |= META_MASK;

            return info;
            }


        protected void parseButton(byte info)
            {
            buttonNumber  = info & 0x0003;
            }


        protected byte encodeButton()
            {
            return (byte)(buttonNumber & 0x03);
            }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            return super.toString() + " Pos=" + x + "," + y;
            }


        protected String buttonToString()
            {
            return " Btn=" + buttonNumber;
            }


        protected String modifiersToString()
            {
            StringBuffer result = new StringBuffer(24);

            if (shiftDown)   result.append(" Shift");
            if (altDown)     result.append(" Alt");
            if (controlDown) result.append(" Control");
            if (metaDown)    result.append(" Meta");

            return result.toString();
            }
        }


    /**
     * The REVOKE message revokes control.
     *
     * Structure:
     * <PRE>
     *    No body.
     * </PRE>
     */
    public final static class Revoke extends AppShareMessage
        {
        public Revoke()
            {
            super(16);
            }


        /**
         * Dispatch this object - pass it to the appropriate handler method.
         */
        public void dispatch() { handler.handleRevoke(this); }

        }  // end: public final static class Revoke


    /**
     * The RELEASE message releases control over the shared window.
     *
     * Structure:
     * <PRE>
     *    No body.
     * </PRE>
     */
    public final static class Release extends AppShareMessage
        {
        public Release()
            {
            super(15);
            }


        /**
         * Dispatch this object - pass it to the appropriate handler method.
         */
        public void dispatch() { handler.handleRelease(this); }

        }  // end: public final static class Release


    /**
     * The CONTROL message concerns control being given to a user.
     *
     * Structure:
     * <PRE>
     *    SHORT userID;
     * </PRE>
     */
    public final static class Control extends AppShareMessage
        {
        private short                 userID;      // User the control message refers to.


        /**
         * Constructs an empty control message in order to parse the
         * requested user ID.
         */
        public Control()
            {
            super(14);

            userID = 0;
            }


        public Control(short toUser)
            {
            super(14);

            userID = toUser;
            }


        /**
         * Returns the ID of the client who is being offered control.
         */
        public short getUser()
            {
            return this.userID;
            }


        /**
         * Parse the unencoded message fields.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            userID = 0;

            userID = strm.readShort();
            }


        /**
         * Encode the message into the given output stream.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            strm.writeShort(userID);
            }


        /**
         * Dispatch this object - pass it to the handler.
         */
        public void dispatch() { handler.handleControl(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            return super.toString() + " User=" + userID;
            }

        }  // end: public final static class Control


    /**
     * The CURSOR message carries the cursor position and optionally a
     * cursor ID and cursor image.
     *
     * Structure:
     * <PRE>     
     *    UINT12 x, y;     // Position, packed into three bytes.
     *    BYTE   cursorID; // Optional, 0..255.
     *    BYTE   width;    // Optional: width - 1.
     *    BYTE   height;   // Height - 1.
     *    BYTE   mode;     // Display mode.
     *    BYTE   hotX;     // Hot-spot X coordinate.
     *    BYTE   hotY;     // Hot-spot Y coordinate.
     *    BYTES  data;     // Rest of the message.
     * </PRE>
     */
    public final static class Cursor extends AppShareMessage
        {
        public static final byte PIXMAP_16 = 0x01;


        private short                 x      = -1;  // X position.
        private short                 y      = -1;  // Y position.

        private short                 id     = -1;  // Cursor ID.

        private short                 width  = -1;  // Cursor bounds.
        private short                 height = -1;  // Cursor bounds.
        private byte                  mode   = 0;   // Display mode.
        private short                 hotX   = -1;  // Hot-spot X coordinate.
        private short                 hotY   = -1;  // Hot-spot Y coordinate.


        private byte[]                data   = null;  // The client's cursor data.


        /**
         * Constructs an empty cursor message to be used for message parsing.
         */
        public Cursor()
            {
            super(13);

            this.data   = null;
            this.width  = -1;
            this.height = -1;
            this.id     = -1;

            this.y      = -1;
            this.x      = -1;
            }


        /**
         * Constructs a cursor message from the given cursor position.
         * When there is no cursor image, only the position will be sent.
         *
         * @param cursorX  X coordinate of the mouse.
         * @param cursorY  Y coordinate of the mouse.
         *
         * @throws IllegalArgumentException if either the X or Y coordinate
         *    is outside range 0..4095.
         */
        public Cursor(short cursorX, short cursorY)
            {
            super(13);

            if ((cursorX < 0) || (cursorX > 0x0FFF))
                throw new IllegalArgumentException("X coordinate outside range 0..4095: " + cursorX);

            if ((cursorY < 0) || (cursorY > 0x0FFF))
                throw new IllegalArgumentException("Y coordinate outside range 0..4095: " + cursorY);

            this.x = cursorX;
            this.y = cursorY;
            }


        /**
         * Constructs a cursor message from the given cursor position.
         * When there is no cursor image, only the position will be sent.
         *
         * @param cursorPos  A Point value containing the mouse's
         *                 location.
         *
         * @throws IllegalArgumentException if either the X or Y coordinate
         *    is outside range 0..4095.
         */
        public Cursor(Point cursorPos)
            {
            this((short)cursorPos.x, (short)cursorPos.y);
            }


        /**
         * Constructs a cursor message from the given cursor position
         * and id.
         *
         * @param cursorX  X coordinate of the mouse.
         * @param cursorY  Y coordinate of the mouse.
         * @param anID     Cursor ID (0..255).
         *
         * @throws IllegalArgumentException if either the X or Y coordinate
         *    is outside range 0..4095, or the anID value falls outside
         *    range 0..255.
         */
        public Cursor(short cursorX, short cursorY, short anID)
            {
            this(cursorX, cursorY);

            if ((anID < 0) || (anID + 0 > 0x0FF))
                throw new IllegalArgumentException("Cursor ID outside range 0..255: " + anID);

            this.id = anID;
            }


        /**
         * Constructs a cursor message from the given cursor position,
         * and ID.
         *
         * @param cursorPos  A Point value containing the mouse's
         *                 location.
         * @param anID     Cursor ID (0..255).
         *
         * @throws IllegalArgumentException if either the X or Y coordinate
         *    is outside range 0..4095, or the anID value falls outside
         *    range 0..255.
         */
        public Cursor(Point cursorPos, short anID)
            {
            this((short)cursorPos.x, (short)cursorPos.y, anID);
            }


        /**
         * Constructs a cursor message from the given cursor position,
         * ID, and cursor data.
         *
         * @param cursorX  X coordinate of the mouse.
         * @param cursorY  Y coordinate of the mouse.
         * @param anID     Cursor ID (0..255).
         * @param w        Width of the cursor
         * @param h        Height of the cursor
         * @param m        Cursor mode
         * @param hotSpotX Hot-spot X coordinate of cursor
         * @param hotSpotY Hot-spot Y coordinate of cursor
         * @param cursorImg Actual image data for cursor
         *
         * @throws IllegalArgumentException if either the X or Y coordinate
         *    is outside range 0..4095, or if the cursor ID, hotspot, or W/H
         *    values are invalid.
         */
        public Cursor(short cursorX, short cursorY, short anID, int w, int h, int m, int hotSpotX, int hotSpotY, byte[] cursorImg)
            {
            this(cursorX, cursorY, anID);

            setImageData(w, h, m, hotSpotX, hotSpotY, cursorImg);
            }


        /**
         * Constructs a cursor message from the given cursor position,
         * ID, and cursor data.
         *
         * @param cursorPos  A Point value containing the mouse's
         *                 location.
         * @param anID     Cursor ID (0..255).
         * @param w        Width of the cursor
         * @param h        Height of the cursor
         * @param m        Cursor mode
         * @param hotSpotX Hot-spot X coordinate of cursor
         * @param hotSpotY Hot-spot Y coordinate of cursor
         * @param cursorImg Actual image data for cursor
         *
         * @throws IllegalArgumentException if either the X or Y coordinate
         *    is outside range 0..4095, or if the cursor ID, hotspot, or W/H
         *    values are invalid.
         */
        public Cursor(Point cursorPos, short anID, int w, int h, int m, int hotSpotX, int hotSpotY, byte[] cursorImg)
            {
            this((short)cursorPos.x, (short)cursorPos.y, anID);

            setImageData(w, h, m, hotSpotX, hotSpotY, cursorImg);
            }


        /**
         * Constructs a cursor message from the given cursor position,
         * ID, and cursor data.
         *
         * @param cursorX  X coordinate of the mouse.
         * @param cursorY  Y coordinate of the mouse.
         * @param anID     Cursor ID (0..255).
         * @param w        Width of the cursor
         * @param h        Height of the cursor
         * @param m        Cursor mode
         * @param hotSpotX Hot-spot X coordinate of cursor
         * @param hotSpotY Hot-spot Y coordinate of cursor
         * @param cursorImg Actual image data for cursor
         *
         * @throws IllegalArgumentException if either the X or Y coordinate
         *    is outside range 0..4095, or if the cursor ID, hotspot, or W/H
         *    values are invalid.
         */
        public Cursor(short cursorX, short cursorY, short anID, int w, int h, int m, int hotSpotX, int hotSpotY, short[] cursorImg)
            {
            this(cursorX, cursorY, anID);

            setImageData(w, h, m, hotSpotX, hotSpotY, cursorImg);
            }


        /**
         * Constructs a cursor message from the given cursor position,
         * ID, and cursor data.
         *
         * @param cursorPos  A Point value containing the mouse's
         *                 location.
         * @param anID     Cursor ID (0..255).
         * @param w        Width of the cursor
         * @param h        Height of the cursor
         * @param m        Cursor mode
         * @param hotSpotX Hot-spot X coordinate of cursor
         * @param hotSpotY Hot-spot Y coordinate of cursor
         * @param cursorImg Actual image data for cursor
         *
         * @throws IllegalArgumentException if either the X or Y coordinate
         *    is outside range 0..4095, or if the cursor ID, hotspot, or W/H
         *    values are invalid.
         */
        public Cursor(Point cursorPos, short anID, int w, int h, int m, int hotSpotX, int hotSpotY, short[] cursorImg)
            {
            this((short)cursorPos.x, (short)cursorPos.y, anID);

            setImageData(w, h, m, hotSpotX, hotSpotY, cursorImg);
            }


        /**
         * Returns the current cursor position.
         */
        public Point getPos() { return new Point(this.x, this.y); }


        /**
         * Returns the X coordinate of the cursor.
         */
        public short getX() { return this.x; }


        /**
         * Returns the Y coordinate of the cursor.
         */
        public short getY() { return this.y; }


        /**
         * Returns true if the cursor has an ID - otherwise, it is a
         * position only message.
         */
        public boolean hasID()
            {
            return (this.id >= 0) && (this.id <= 0x0FF);
            }


        /**
         * Returns the cursor ID, which is 0..255.
         */
        public short getID() { return this.id; }


        /**
         * Returns true if the cursor has image data defined.
         */
        public boolean hasImage()
            {
            return (this.data != null);
            }


        /**
         * Returns the image width and height of the cursor.
         */
        public Dimension getDim()
            {
            return new Dimension(this.width, this.height);
            }


        /**
         * Returns the image width of the cursor, if any.
         */
        public short getWidth() { return this.width; }


        /**
         * Returns the image height of the cursor, if any.
         */
        public short getHeight() { return this.height; }


        /**
         * Returns the cursor mode.
         */
        public byte getMode() { return this.mode; }


        /**
         * Returns the image hotspot of the cursor.
         */
        public Point getHotSpot()
            {
            return new Point(this.hotX, this.hotY);
            }


        /**
         * Returns the image hotspot X coordinate of the cursor.
         */
        public short getHotSpotX() { return this.hotX; }


        /**
         * Returns the image hotspot Y coordinate of the cursor.
         */
        public short getHotSpotY() { return this.hotY; }


        /**
         * Returns the image data for the cursor, if any - can be null.
         */
        public byte[] getImageData() { return this.data; }


        /**
         * Returns the image data for the cursor as big-endian shorts,
         * or null if the conversion fails.
         */
        public short[] getImageDataShort()
            {
            short[] result = new short[this.data.length / 2];

            try
            {
            ByteArrayInputStream  bistrm = new ByteArrayInputStream(this.data);
            DataInputStream       strm   = new DataInputStream(bistrm);

            for (int ix = 0; ix < result.length; ix++)
                result[ix] = strm.readShort();
                    
            return result;

            }  // end: try
            catch (Exception ex)
            {
            Debug.exception(this, "getImageDataShort", ex, true);
            return null;
            }
            }


        /**
         * Returns the number of slots in the transmission window needed to
         * send the messages.  These messages are counted based on their
         * data size.
         *
         * @return The number of sliding window slots required by the data length.
         */
        public int getWindowLength()
            {
            return 3 + (hasID() ? 1 : 0) + (hasImage() ? this.data.length : 0);
            }


        /**
         * Sets the image data and relationship parameters:
         *
         *   @param w Width 1..256.
         *   @param h Height 1..256.
         *   @param m Cursor mode 0..255.
         *   @param hotSpotX X coordinate of the cursor hotspot.
         *   @param hotSpotY Y coordinate of the cursor hotspot.
         */
        public void setImageData(int w, int h, int m, int hotSpotX, int hotSpotY, byte[] cursorImg)
            {
            if ((w < 1) || (w > 0x100))
                throw new IllegalArgumentException("Cursor width outside range 1..256: " + w);

            if ((h < 1) || (h > 0x100))
                throw new IllegalArgumentException("Cursor height outside range 1..256: " + h);

            if ((m < 0) || (m > 0x0FF))
                throw new IllegalArgumentException("Cursor mode invalid: " + m);

            if ((hotSpotX < 0) || (hotSpotX > 0x0FF))
                throw new IllegalArgumentException("Hot spot X outside range 0..255: " + hotSpotX);

            if ((hotSpotY < 0) || (hotSpotY > 0x0FF))
                throw new IllegalArgumentException("Hot spot Y outside range 0..255: " + hotSpotY);

            this.width   = (short)w;
            this.height  = (short)h;
            this.mode    = (byte)m;
            this.hotX    = (short)hotSpotX;
            this.hotY    = (short)hotSpotY;

            this.data   = cursorImg;
            }


        /**
         * Sets the image data and relationship parameters:
         *
         *   @param w Width 1..256.
         *   @param h Height 1..256.
         *   @param m Cursor mode 0..255.
         *   @param hotSpotX X coordinate of the cursor hotspot.
         *   @param hotSpotY Y coordinate of the cursor hotspot.
         */
        public void setImageData(int w, int h, int m, int hotSpotX, int hotSpotY, short[] cursorImg)
            {
            if ((w < 1) || (w > 0x100))
                throw new IllegalArgumentException("Cursor width outside range 1..256: " + w);

            if ((h < 1) || (h > 0x100))
                throw new IllegalArgumentException("Cursor height outside range 1..256: " + h);

            if ((m < 0) || (m > 0x0FF))
                throw new IllegalArgumentException("Cursor mode invalid: " + m);

            if ((hotSpotX < 0) || (hotSpotX > 0x0FF))
                throw new IllegalArgumentException("Hot spot X outside range 0..255: " + hotSpotX);

            if ((hotSpotY < 0) || (hotSpotY > 0x0FF))
                throw new IllegalArgumentException("Hot spot Y outside range 0..255: " + hotSpotY);

            this.width   = (short)w;
            this.height  = (short)h;
            this.mode    = (byte)m;
            this.hotX    = (short)hotSpotX;
            this.hotY    = (short)hotSpotY;

            try
            {
            ByteArrayOutputStream  bostrm = new ByteArrayOutputStream(cursorImg.length * 2);
            DataOutputStream       strm   = new DataOutputStream(bostrm);

            for (int ix = 0; ix < cursorImg.length; ix++)
                strm.writeShort(cursorImg[ix]);

            strm.flush();

            this.data = bostrm.toByteArray();

            }  // end: try
            catch (IOException ex)
            {
            this.data = null;
            throw new RuntimeException("I/O error storing cursor image shorts to byte array: " + ex);

            }  // end: catch
            }


        /**
         * Parse the unencoded message fields - stored locally.
         * If there is data remaining, then fields are parsed - otherwise,
         * the fields are left as default or null settings.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            short[] xy = new short[2];

            this.y    = -1;
            this.x    = -1;
            this.id   = -1;
            this.data = null;

            this.height = -1;
            this.width  = -1;

            parseUInt12Pair(strm, xy);

            this.x = xy[0];
            this.y = xy[1];

            if (strm.available() == 0)
                return;

            this.id = (short)strm.readUnsignedByte();

            if (strm.available() == 0)
                return;

            this.width    = (short)(strm.readUnsignedByte() + 1);
            this.height   = (short)(strm.readUnsignedByte() + 1);
            this.mode     = strm.readByte();
            this.hotX     = (short)strm.readByte();
            this.hotY     = (short)strm.readByte();

            this.data = new byte[strm.available()];

            strm.readFully(this.data);
            }


        /**
         * Encode the message into the given output stream - uses the
         * local data and size settings.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            encodeUInt12Pair(strm, x, y);

            if (hasID())
                strm.writeByte(id);

            if (hasImage() && 
                (this.width >= 0) && (this.height >= 0) &&
                (this.data.length > 0))
                {
                strm.writeByte((byte)((this.width - 1) & 0xFF));
                strm.writeByte((byte)((this.height - 1) & 0xFF));
                strm.writeByte(mode);
                strm.writeByte(hotX);
                strm.writeByte(hotY);

                strm.write(this.data, 0, this.data.length);

                }  // end: if (hasImage ())
            }


        /**
         * Dispatch this object - pass it to the handler.
         */
        public void dispatch() { handler.handleCursor(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            StringBuffer result = new StringBuffer(80);

            result.append(super.toString() + " Pos=" + x + "," + y);

            if (hasID())
                result.append(" ID=" + id);

            if (hasImage())
                {
                result.append(" Dim=" + width + "x" + height);
                result.append(" Mode=" + mode);
                result.append(" HotSpot=" + hotX + "," + hotY);

                if (AppShareDebug.VERBOSE.show())
                    result.append(" Data=" + encodeHexBytes(this.data));
                else
                    result.append(" Data=" + this.data.length + " bytes");
                }  // end: if (hasImage())

            return result.toString();
            }

        }  // end: public final static class Cursor


    /**
     * The SCREEN_DATA_ACK message acknowledges a number of received
     * screen data bytes.
     *
     * Structure:
     * <PRE>
     *    SHORT  numBytes;   // Number of bytes acknowledged, 0..65535.
     * </PRE>
     */
    public final static class ScreenDataAck extends AppShareMessage
        {
        private int                   bytesReceived; // Number of bytes received.


        /**
         * Constructs an empty screen data ack message for parsing.
         */
        public ScreenDataAck()
            {
            super(12);

            bytesReceived = 0;
            }


        /**
         * Construct a screen data ack message for the given byte count.
         *
         * @throws IllegalArgumentException if nBytes is outside 0..0xFFFF.
         */
        public ScreenDataAck(int nBytes)
            {
            super(12);

            if ((nBytes < 0) || (nBytes > 0xFFFF))
                throw new IllegalArgumentException("ACK bytes outside range 0..65535: " + nBytes);

            this.bytesReceived = nBytes;
            }


        /**
         * Returns the number of bytes acknowledged as received.
         */
        public int getBytes()
            {
            return this.bytesReceived;
            }


        /**
         * Parse the unencoded message fields.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            bytesReceived = 0;

            this.bytesReceived = strm.readUnsignedShort();
            }


        /**
         * Encode the message into the given output stream.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            strm.writeShort(this.bytesReceived);
            }


        /**
         * Dispatch this object - pass it to the appropriate handler method.
         */
        public void dispatch() { handler.handleScreenDataAck(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            return super.toString() + " Bytes=" + this.bytesReceived;
            }

        }  // end: public final static class ScreenDataAck


    /**
     * The SCREEN_DATA message transmits screen tile data.
     *
     * Structure:
     * <PRE>
     *    BYTE[] bytes;   // The rest of the bytes in the message.
     * </PRE>
     */
    public final static class ScreenData extends AppShareMessage
        {
        private byte[]                tileData;    // The array of screen data.


        /**
         * Constructs an empty screen data message for parsing.
         */
        public ScreenData()
            {
            super(11);

            this.tileData = null;
            }


        /**
         * Construct a screen data message from a copy of the given bytes.
         */
        public ScreenData(byte[] data)
            {
            super(11);

            setTileData(data);
            }


        /**
         * Construct a screen data message from a subsequence of the given
         * bytes.
         */
        public ScreenData(byte[] data, int pos, int len)
            {
            super(11);

            setTileData(data, pos, len);
            }


        /**
         * Returns the byte array containing the tile data.
         */
        public byte[] getTileData()
            {
            return this.tileData;
            }


        /**
         * Returns the number window items in the byte array.
         */
        public int getWindowLength()
            {
            return tileData == null ? 0 : tileData.length;
            }


        /**
         * Sets the byte array containing the tile data.
         */
        public void setTileData(byte[] data)
            {
            setTileData(data, 0, data.length);
            }


        /**
         * Sets the byte array containing the tile data from the
         * given sub-byte sequence.
         */
        public void setTileData(byte[] data, int pos, int len)
            {
            this.tileData = new byte[len];

            System.arraycopy(data, pos, this.tileData, 0, len);
            }


        /**
         * Parse the remaining message bytes into the tile data.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            this.tileData = null;

            this.tileData = new byte[strm.available()];

            strm.readFully(this.tileData);
            }


        /**
         * Encode the message into the given output stream.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            // Nothing to write without tile data.

            if (this.tileData == null) return;

            strm.write(this.tileData, 0, this.tileData.length);
            }


        /**
         * Dispatch this object - pass it to the appropriate handler method.
         */
        public void dispatch() { handler.handleScreenData(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            return getAsString(AppShareDebug.VERBOSE.show());
            }


        /**
         * Returns the message as a human-readable string.
         *
         * @param verbose If true, then the debug string includes the
         *   tile data - otherwise, it only includes the
         *   size of the data in bytes.
         */
        public String getAsString(boolean verbose)
            {
            StringBuffer result = new StringBuffer(48 + (tileData == null ? 0 : tileData.length * 3));

            result.append(super.toString());

            if (verbose && (tileData != null))
                result.append(" TileData=" + encodeHexBytes(this.tileData));

            else if (tileData != null)
                result.append(" TileData=" + tileData.length + "bytes");

            else result.append(" TileData=NULL");

            return result.toString();
            }

        }  // end: public final static class ScreenData


    /**
     * The AOI_ADD message defines an AOI with the given bounds.
     *
     * Structure:
     * <PRE>
     *    BYTE   id;
     *    UINT12 x, y;            // Packed into three bytes.
     *    UINT12 width, height;   // Packed into three bytes.
     * </PRE>
     */
    public final static class AOIAdd extends AppShareMessage
        {
        private byte                  id;          // AOI ID.
        private short                 x;           // AOI position.
        private short                 y;           // AOI position.
        private short                 w;           // AOI size.
        private short                 h;           // AOI size.


        /**
         * Constructs an empty AOI_ADD message for parsing.
         */
        public AOIAdd()
            {
            super(10);

            id   = 0;
            x    = 0;
            y    = 0;
            w    = 0;
            h    = 0;
            }


        /**
         * Construct an AOI_ADD message from the given parameters.
         *
         * @throws IllegalArgumentException if any of the position or size
         *    values are not in the range 0..4095.
         */
        public AOIAdd(byte anID, int posX, int posY, int width, int height)
            {
            super(10);

            if ((posX < 0) || (posX > 0x0FFF))
                throw new IllegalArgumentException("AOI X coordinate outside range 0..4095: " + posX);

            if ((posY < 0) || (posY > 0x0FFF))
                throw new IllegalArgumentException("AOI Y coordinate outside range 0..4095: " + posY);

            if ((width < 0) || (width > 0x0FFF))
                throw new IllegalArgumentException("AOI width width outside range 0..4095: " + width);

            if ((height < 0) || (height > 0x0FFF))
                throw new IllegalArgumentException("AOI height outside range 0..4095: " + height);

            this.id = anID;
            this.x  = (short)posX;
            this.y  = (short)posY;
            this.w  = (short)width;
            this.h  = (short)height;
            }


        /**
         * Return a structure containing the local AOI information.
         */
        public AoiInfo getInfo()
            {
            AoiInfo i = new AoiInfo(id);

            i.x = x;
            i.y = y;
            i.w = w;
            i.h = h;

            return i;
            }


        /**
         * Returns the AOI ID.
         */
        public byte getID() { return this.id; }


        /**
         * Returns the AOI position.
         */
        public Point getPos() { return new Point(this.x, this.y); }


        /**
         * Returns the AOI position X coordinate.
         */
        public short getX() { return this.x; }


        /**
         * Returns the AOI position Y coordinate.
         */
        public short getY() { return this.y; }


        /**
         * Returns the AOI size.
         */
        public Dimension getDim() { return new Dimension(this.w, this.h); }


        /**
         * Returns the AOI bounding width.
         */
        public short getWidth() { return this.w; }


        /**
         * Returns the AOI bounding height.
         */
        public short getHeight() { return this.h; }


        /**
         * Sets the AOI position.
         */
        public void setPos(short newX, short newY)
            {
            this.x = newX;
            this.y = newY;
            }


        /**
         * Sets the AOI size.
         */
        public void setDim(short width, short height)
            {
            this.w = width;
            this.h = height;
            }


        /**
         * Returns the number of slots in the transmission window needed to
         * send the message.
         *
         * @return The number of sliding window slots required by the data length.
         */
        public int getWindowLength()
            {
            return 9;
            }


        /**
         * Parses the AOI_ADD structure.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            short[] xy = new short[2];

            this.id   = 0;
            this.x    = 0;
            this.y    = 0;
            this.w    = 0;
            this.h    = 0;

            this.id = strm.readByte();

            parseUInt12Pair(strm, xy);

            this.x = xy[0];
            this.y = xy[1];

            parseUInt12Pair(strm, xy);

            this.w = xy[0];
            this.h = xy[1];
            }


        /**
         * Encode the AOI_ADD message.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            strm.writeByte(this.id);

            encodeUInt12Pair(strm, x, y);
            encodeUInt12Pair(strm, w, h);
            }


        /**
         * Dispatch this object - pass it to the handler.
         */
        public void dispatch() { handler.handleAOIAdd(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            return super.toString() + " ID=" + id + " Pos=" + x + "," + y + " Dim=" + w + "x" + h;
            }

        }  // end: public final static class AOIAdd


    /**
     * The AOI_REMOVE message requests that AOI number <I>id</I> be removed.
     *
     * Structure:
     * <PRE>
     *    BYTE  id;
     * </PRE>
     */
    public final static class AOIRemove extends AppShareMessage
        {
        private byte                  id;          // AOI ID.


        public AOIRemove()
            {
            super(9);

            id   = 0;
            }


        public AOIRemove(byte anID)
            {
            super(9);

            id   = anID;
            }


        /**
         * Returns the AOI ID.
         */
        public byte getID() { return this.id; }


        /**
         * Returns the number of slots in the transmission window needed to
         * send the message.
         *
         * @return The number of sliding window slots required by the data length.
         */
        public int getWindowLength()
            {
            return 1;
            }


        /**
         * Parses the AOI_REMOVE structure.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            id   = 0;

            this.id = strm.readByte();
            }


        /**
         * Encodes the remove AOI instruction.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            strm.writeByte(this.id);
            }


        /**
         * Dispatch this object - pass it to the handler.
         */
        public void dispatch() { handler.handleAOIRemove(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            return super.toString() + " ID=" + id;
            }

        }  // end: public final static class AOIRemove


    /**
     * The AOI_MOVE message indicates that AOI number <I>id</I> has new
     * bounds (x, y, width, height).
     *
     * Structure:
     * <PRE>
     *    BYTE   id;
     *    UINT12 x, y;            // Packed into three bytes.
     *    UINT12 width, height;   // Packed into three bytes.
     * </PRE>
     */
    public final static class AOIMove extends AppShareMessage
        {
        private byte                  id;          // AOI ID.
        private short                 x;           // AOI position.
        private short                 y;           // AOI position.
        private short                 w;           // AOI size.
        private short                 h;           // AOI size.


        public AOIMove()
            {
            super(8);

            id   = 0;
            x    = 0;
            y    = 0;
            w    = 0;
            h    = 0;
            }


        public AOIMove(byte anID, int anX, int aY, int aWidth, int aHeight)
            {
            super(8);

            if ((anX < 0) || (anX > 0x0FFF))
                throw new IllegalArgumentException("X coordinate outside range 0..4095: " + anX);

            if ((aY < 0) || (aY > 0x0FFF))
                throw new IllegalArgumentException("Y coordinate outside range 0..4095: " + aY);

            if ((aWidth < 0) || (aWidth > 0x0FFF - anX))
                throw new IllegalArgumentException("Width outside range 0.." + (0x0FFF - anX) + ": " + aWidth);

            if ((aHeight < 0) || (aHeight > 0x0FFF - aY))
                throw new IllegalArgumentException("Height outside range 0.." + (0x0FFF - aY) + ": " + aHeight);

            id = anID;
            x  = (short)anX;
            y  = (short)aY;
            w  = (short)aWidth;
            h  = (short)aHeight;
            }


        /**
         * Return an instance of AoiInfo containing current information.
         */
        public AoiInfo getInfo()
            {
            AoiInfo i = new AoiInfo(id);

            i.x = x;
            i.y = y;
            i.w = w;
            i.h = h;

            return i;
            }


        /**
         * Returns the AOI ID.
         */
        public byte getID() { return id; }


        /**
         * Returns the AOI current position.
         */
        public Point getPos() { return new Point(x, y); }


        /**
         * Returns the AOI position X coordinate.
         */
        public short getX() { return x; }


        /**
         * Returns the AOI position Y coordinate.
         */
        public short getY() { return y; }


        /**
         * Returns the AOI current dimension (width x height).
         */
        public Dimension getSize() { return new Dimension(w, h); }


        /**
         * Returns the AOI width.
         */
        public short getWidth() { return w; }


        /**
         * Returns the AOI height.
         */
        public short getHeight() { return h; }


        /**
         * Returns a rectangle bounding  the AOI.
         */
        public Rectangle getBounds()
            {
            return new Rectangle(x, y, w, h);
            }


        /**
         * Returns the number of slots in the transmission window needed to
         * send the message.
         *
         * @return The number of sliding window slots required by the data length.
         */
        public int getWindowLength()
            {
            return 9;
            }


        /**
         * Parses the AOI message structure - stores data internally.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            short[] xy = new short[2];

            this.id   = 0;
            this.h    = 0;
            this.w    = 0;
            this.y    = 0;
            this.x    = 0;

            this.id = strm.readByte();

            parseUInt12Pair(strm, xy);

            this.x = xy[0];
            this.y = xy[1];

            parseUInt12Pair(strm, xy);

            this.w = xy[0];
            this.h = xy[1];
            }


        /**
         * Encode the AOI message.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            strm.writeByte(this.id);

            encodeUInt12Pair(strm, x, y);
            encodeUInt12Pair(strm, w, h);
            }


        /**
         * Dispatch this object - pass it to the handler.
         */
        public void dispatch() { handler.handleAOIMove(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            return super.toString() + " ID=" + id + " Pos=" + x + "," + y + " Size=" + w + "x" + h;
            }

        }  // end: public final static class AOIMove


    /**
     * The FLUSH_ACK message answers a FLUSH message.
     *
     * Structure:
     * <PRE>
     *    No body.
     * </PRE>
     */
    public final static class FlushAck extends AppShareMessage
        {
        public FlushAck()
            {
            super(7);
            }


        /**
         * Handle the FLUSH_ACK message as it arrives
         */
        public void dispatch() { handler.handleFlushAck(this); }

        }  // end: public final static class FlushAck


    /**
     * The FLUSH message requests that pending updates be processed and
     * answered with a FLUSH_ACK.
     *
     * Structure:
     * <PRE>
     *    No body.
     * </PRE>
     */
    public final static class Flush extends AppShareMessage
        {
        public Flush()
            {
            super(6);
            }


        /**
         * Handle the FLUSH message as it arrives
         */
        public void dispatch() { handler.handleFlush(this); }

        }  // end: public final static class Flush


    /**
     * The FRONT message asks the receiver to bring its window to the
     * front.
     *
     * Structure:
     * <PRE>
     *    No body.
     * </PRE>
     */
    public final static class Front extends AppShareMessage
        {
        public Front()
            {
            super(5);
            }


        /**
         * Pass the message to the handler.
         */
        public void dispatch() { handler.handleFront(this); }

        }  // end: public final static class Front


    /**
     * The STOP message says that AppShare has stopped or should be stopped.
     *
     * Structure:
     * <PRE>
     *    No body.
     * </PRE>
     */
    public final static class Stop extends AppShareMessage
        {
        public Stop()
            {
            super(4);
            }


        /**
         * Pass the message to the handler.
         */
        public void dispatch() { handler.handleStop(this); }

        }  // end: public final static class Stop


    /**
     * The START_ACK message answers a START message, granting or
     * refusing it.
     *
     * Structure:
     * <PRE>
     *    BOOLEAN granted;    // True if granted.
     *    SHORT   cacheSize;  // Starting cache size.
     *    SHORT   windowSize; // Starting window size.
     *    UTF     reason;     // Optional reason.
     * </PRE>
     */
    public final static class StartAck extends AppShareMessage
        {
        private boolean               granted;     // True if granted.
        private int                   cacheSize;   // Starting cache size.
        private int                   windowSize;  // Starting window size.
        private String                reason;      // Optional reason.


        /**
         * Constructs an empty START_ACK message for use in parsing into.
         */
        public StartAck()
            {
            super(3);

            granted  = false;
            cacheSize = 0;
            windowSize = 0;
            reason = null;
            }


        /**
         * Constructs a granted START_ACK message.
         *
         * @param cacheSz  Starting maximum allowable cache size.
         * @param xmitSz   Starting maximum transmission window size.
         *
         * @throws IllegalArgumentException if the given cacheSz value is out of
         *    range 0..65535.
         */
        public StartAck(int cacheSz, int xmitSz)
            {
            super(3);

            if ((cacheSz < 0) || (cacheSz > 0xFFFF))
                throw new IllegalArgumentException("Cache size outside range 0..65535: " + cacheSz);

            granted    = true;
            cacheSize  = cacheSz;
            windowSize = xmitSz;
            }


        /**
         * Constructs a denied START_ACK message with the given reason.
         *
         * @param failureReason The reason why the start was refused.
         */
        public StartAck(String failureReason)
            {
            super(3);

            granted     = false;
            this.reason = failureReason;
            }


        /**
         * Returns the granted state of the start.
         */
        public boolean isGranted() { return this.granted; }


        /**
         * Returns the initial cache size.
         */
        public int getCacheSize() { return this.cacheSize; }


        /**
         * Returns the initial transmission window size.
         */
        public int getWindowSize() { return this.windowSize; }


        /**
         * Returns true if a non-empty reason is set.
         */
        public boolean hasReason()
            {
            return (this.reason != null) && (this.reason.length() > 0);
            }


        /**
         * Returns the reason string if one is present (never returns null).
         */
        public String getReason() { return hasReason() ? this.reason : ""; }


        /**
         * Sets the reason string
         */
        public void setReason(String newReason) { this.reason = newReason; }


        /**
         * Parse the unencoded message fields.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            this.granted     = false;
            this.cacheSize   = 0;
            this.windowSize  = 0;
            this.reason      = null;

            this.granted     = strm.readBoolean();
            this.cacheSize   = strm.readUnsignedShort();
            this.windowSize  = strm.readUnsignedShort();

            if (strm.available() > 0)
                this.reason = strm.readUTF();
            }


        /**
         * Encode the message fields into the given output stream.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            strm.writeBoolean(this.granted);
            strm.writeShort((short)(this.cacheSize & 0xFFFF));
            strm.writeShort((short)(this.windowSize & 0xFFFF));

            if (hasReason())
                strm.writeUTF(this.reason);
            }


        /**
         * Pass the message to the handler.
         */
        public void dispatch() { handler.handleStartAck(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            StringBuffer result = new StringBuffer(32);

            result.append(super.toString()
                                  + " Granted=" + this.granted);

            result.append(" Cache=" + this.cacheSize
                                    + " Window=" + this.windowSize);

            if (hasReason())
                result.append(" Reason=\"" + this.reason + "\"");

            return result.toString();
            }

        }  // end: public final static class StartAck


    /**
     * The START message carries the client's format, host type, cache and
     * window sizes, preferred size, base colour and a list of AOI.
     *
     * Structure:
     * <PRE>
     *    BYTE    format;
     *    BYTE    type;
     *    SHORT   cacheSize;
     *    SHORT   windowSize;
     *    UINT12  width, height;   // Packed into three bytes.
     *    SHORT   colour;          // 15-bit colour, 5 bits per component.
     *    ARRAY
     *      BYTE   id;             // Non-negative.
     *      UINT12 x, y;
     *      UINT12 width, height;
     *    END_ARRAY                // BYTE -1 terminator.
     *    BOOLEAN fitToAOI;        // Optional when parsing.
     * </PRE>
     */
    public final static class Start extends AppShareMessage
        {
        private byte                  format;      // Pixel format.
        private int                   hostType;    // Host type code.
        private int                   cacheSize;   // Requests an initial cache size.
        private int                   windowSize;  // Requests an initial window size.

        private boolean               fitToAOI;    // If true, remote window is AOI size.

        private short                 width;       // Requests an initial width.
        private short                 height;      // Requests an initial height.
        private short                 baseColour;  // Encoded client colour.

        private ArrayList             aoiList;     // Collection<AoiInfo>


        /**
         * Constructs an empty START message for use in parsing.
         */
        public Start()
            {
            super(2);

            format      = 0;
            hostType    = 0;
            cacheSize   = 0;
            windowSize  = 0;
            height      = 0;
            width       = 0;
            baseColour  = 0;

            aoiList     = new ArrayList();  // Collection of AOI
            fitToAOI    = false;
            }


        /**
         * Constructs a START message with an empty AOI list.  Use the
         * addAOI method to fill the AOI list.
         *
         * @param fmt          Pixel format (0..255).
         * @param type         Host type code.
         * @param cacheSz      Cache size (0..65535).
         * @param xmitWindowSz Transmission window size (0..65535).
         * @param w            Preferred width (0..4095).
         * @param h            Preferred height (0..4095).
         * @param colour       Base colour (15 bits are kept).
         */
        public Start(int fmt, int type, int cacheSz, int xmitWindowSz, int w, int h, short colour)
            {
            super(2);

            if ((fmt < 0) || (fmt > 0xFF))
                throw new IllegalArgumentException("Format outside range 0..255: " + fmt);

            if ((cacheSz < 0) || (cacheSz > 0xFFFF))
                throw new IllegalArgumentException("Cache size outside range 0..65535: " + cacheSz);

            if ((xmitWindowSz < 0) || (xmitWindowSz > 0xFFFF))
                throw new IllegalArgumentException("Window size outside range 0..65535: " + xmitWindowSz);

            if ((w < 0) || (w > 0x0FFF))
                throw new IllegalArgumentException("Width outside range 0..4095: " + w);

            if ((h < 0) || (h > 0x0FFF))
                throw new IllegalArgumentException("Height outside range 0..4095: " + h);

            this.format     = (byte)fmt;
            this.hostType   = type;
            this.cacheSize  = cacheSz;
            this.windowSize = xmitWindowSz;
            this.width      = (short)w;
            this.height     = (short)h;
            this.baseColour = (short)(colour & 0x7FFF);

            aoiList         = new ArrayList();  // Collection of AOI
            fitToAOI        = true;
            }


        public byte getFormat() { return format; }
        public int getType() { return hostType; }
        public int getCacheSize() { return cacheSize; }
        public int getWindowSize() { return windowSize; }

        public short getWidth() { return width; }
        public short getHeight() { return height; }
        public short getBaseColour() { return baseColour; }


        /**
         * Returns the number of AOI definitions in this message.
         */
        public int getNumAOI() { return this.aoiList.size(); }


        /**
         * Returns a single AOI definition from the collection.
         */
        public AoiInfo getAOI(int ix)
            {
            return (AoiInfo)this.aoiList.get(ix);
            }


        /**
         * Returns an iterator for accessing the collection of AoiInfo objects.
         */
        public Iterator getAOIIterator()
            {
            return this.aoiList.iterator();
            }


        /**
         * Adds an AOI record to the list.
         *
         * @throws IllegalArgumentException if a value is out of range or
         *    the id is already in the list.
         */
        public void addAOI(int id, int x, int y, int w, int h)
            {
            if ((id < 0) || (id > 0x0FF))
                throw new IllegalArgumentException("AOI ID outside range 0..255: " + id);

            if ((x < 0) || (x > 0x0FFF))
                throw new IllegalArgumentException("AOI X coordinate outside range 0..4095: " + x);

            if ((y < 0) || (y > 0x0FFF))
                throw new IllegalArgumentException("AOI Y coordinate outside range 0..4095: " + y);

            if ((w < 0) || (w > 0x0FFF))
                throw new IllegalArgumentException("AOI width outside range 0..4095: " + w);

            if ((h < 0) || (h > 0x0FFF))
                throw new IllegalArgumentException("AOI height outside range 0..4095: " + h);

            for (Iterator it = aoiList.iterator(); it.hasNext();)
                if ((byte)id == ((AoiInfo)it.next()).id)
                    throw new IllegalArgumentException("AOI id already in list: " + id);

            AoiInfo aoi = new AoiInfo((byte)id);

            aoi.x   = (short)x;
            aoi.y   = (short)y;
            aoi.w   = (short)w;
            aoi.h   = (short)h;

            aoiList.add(aoi);
            }


        /**
         * Adds a collection of AoiInfo objects to the local AoiInfo
         * collection.
         */
        public void addAOI(Collection list)
            {
            for (Iterator it = list.iterator(); it.hasNext();)
                {
                AoiInfo ai = (AoiInfo)it.next();

                for (Iterator lsi = aoiList.iterator(); lsi.hasNext();)
                    if (ai.id == ((AoiInfo)lsi.next()).id)
                        throw new IllegalArgumentException("AOI id already in list: " + ai.id);

                aoiList.add(ai);
                }  
            }


        /**
         * Parses the start message structure - leaving information for
         * the handler.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            format      = 0;
            hostType    = 0;
            cacheSize   = 0;
            windowSize  = 0;
            height      = 0;
            width       = 0;
            baseColour  = 0;
            aoiList     = new ArrayList();  // Collection of AOI

            format      = strm.readByte();
            hostType    = strm.readByte();
            cacheSize   = strm.readUnsignedShort();
            windowSize  = strm.readUnsignedShort();

            short[]  xy = new short[2];

            parseUInt12Pair(strm, xy);

            width      = xy[0];
            height     = xy[1];
            baseColour = (short)(strm.readShort() & 0x7FFF);

            while (strm.available() > 0)
                {
                byte id = strm.readByte();

                if (id == -1)
                    break;

                AoiInfo aoi = new AoiInfo(id);

                parseUInt12Pair(strm, xy);

                aoi.x = xy[0];
                aoi.y = xy[1];

                parseUInt12Pair(strm, xy);

                aoi.w = xy[0];
                aoi.h = xy[1];

                aoiList.add(aoi);
                }  // end: while (strm.available() > 0)

            // The fitToAOI flag is optional.

            if (strm.available() > 0)
                fitToAOI = strm.readBoolean();
            }


        /**
         * Encode the message into an output stream.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            Iterator it = aoiList.iterator();

            strm.writeByte(format);
            strm.writeByte(hostType);
            strm.writeShort((short)(cacheSize & 0xFFFF));
            strm.writeShort((short)(windowSize & 0xFFFF));

            encodeUInt12Pair(strm, width, height);
            
            strm.writeShort(baseColour);

            while (it.hasNext())
                {
                AoiInfo aoi = (AoiInfo)it.next();

                strm.writeByte(aoi.id);

                encodeUInt12Pair(strm, aoi.x, aoi.y);
                encodeUInt12Pair(strm, aoi.w, aoi.h);

                }  // end: while (it.hasNext())

            strm.writeByte(-1);  // Array terminator.

            strm.writeBoolean(fitToAOI);
            }


        /**
         * Pass the message to the handler.
         */
        public void dispatch() { handler.handleStart(this); }


        /**
         * Returns the message as a human-readable string.
         */
        public String toString()
            {
            StringBuffer result = new StringBuffer(aoiList.size() * 32);

            result.append(super.toString() + ":");

            result.append(" Fmt=" + format
                                  + " Type=" + hostType);

            result.append(" CacheSize=" + cacheSize
                                        + " Window=" + windowSize);

            result.append(" Dim=" + width + "x" + height);

            result.append(" Colour=" + (baseColour >> 10)                       // 0x7C00
                                     + "," + (baseColour >> 5 & 0x1F)           // 0x03E0
                                     + "," + (baseColour & 0x1F));              // 0x001F

            result.append(" fitToAOI=" + fitToAOI);

            result.append(" AOI=" + aoiList.toString());

            return result.toString();
            }

        }  // end: public static final class Start


    /**
     * Simple structure holding AOI information.
     */
    public final static class AoiInfo
        {
        public byte               id;
        public short              x;
        public short              y;
        public short              w;
        public short              h;


        public AoiInfo(byte anID)
            {
            this.id   = anID;
            this.h    = 0;
            this.w    = 0;
            this.y    = 0;
            this.x    = 0;
            }


        public Rectangle getBounds()
            {
            return new Rectangle(x, y, w, h);
            }


        public String toString()
            {
            return "{ " + id + ": " + x + "," + y + " " + w + "x" + h + " }";
            }

        }  // end: public final static class AoiInfo


    /**
     * The MULTI_MESSAGE message packs several messages into one.
     *
     * Structure:
     * <PRE>
     *    [BYTE command, BYTE size, size bytes of message data] ...
     * </PRE>
     *
     * <I>size</I> is an unsigned byte, so each embedded message is at
     * most 255 bytes long.
     */
    public final static class Multiple extends AppShareMessage
        {
        private ArrayList             messages;   // ArrayList<AppShareMessage>


        public Multiple()
            {
            super(1);

            messages = new ArrayList();
            }


        /**
         * Returns the number of messages in this MultiMessage.
         */
        public int getCount()
            {
            return messages.size();
            }


        /**
         * Returns a specific message from the multimessage instance.
         */
        public AppShareMessage getMessage(int ix)
            {
            return (AppShareMessage)messages.get(ix);
            }


        /**
         * Adds a message to this message.
         */
        public void addMessage(AppShareMessage msg)
            {
            messages.add(msg);
            }


        /**
         * Sets the sender ID for this message instance and all embedded
         * messages.
         */
        protected void setSender(short whom)
            {
            super.setSender(whom);

            for (Iterator it = messages.iterator(); it.hasNext();)
                ((AppShareMessage)it.next()).setSender(whom);
            }


        /**
         * Sets the handler for this message and all embedded messages.
         */
        public void setHandler(AppShareMessageHandler mh)
            {
            super.setHandler(mh);

            for (Iterator it = messages.iterator(); it.hasNext();)
                ((AppShareMessage)it.next()).setHandler(mh);
            }


        /**
         * Returns the number of slots in the transmission window needed to
         * send the messages: the window length of each embedded message
         * plus two for its command and size bytes.
         *
         * @return The number of sliding window slots required by the multimessage.
         */
        public int getWindowLength()
            {
            int result = super.getWindowLength();

            for (Iterator it = messages.iterator(); it.hasNext();)
                {
                AppShareMessage msg = (AppShareMessage)it.next();

                result += msg.getWindowLength() + 2;
                }

            return result;
            }


        /**
         * Parses the multimessage structure - stores the embedded messages
         * internally for later retrieval and dispatching.
         */
        public void parse(DataInputStream strm) throws IOException
            {
            messages = new ArrayList();

            while (strm.available() > 0)
                {
                byte      cmdCode = strm.readByte();
                int       dataLen = strm.readUnsignedByte();
                byte[]    data    = new byte[dataLen];

                strm.readFully(data);

                DataInputStream       dataStrm = new DataInputStream(new ByteArrayInputStream(data));
                AppShareMessage msg      = AppShareMessage.construct(cmdCode, dataStrm, handler);

                if (msg != null)
                    messages.add(msg);

                }  // end: while (strm.available () > 0)
            }


        /**
         * Encode the message into an output stream.
         */
        public void encode(DataOutputStream strm) throws IOException
            {
            Iterator it = messages.iterator();
            int     count;

            for (count = 0; it.hasNext(); count++)
                {
                AppShareMessage   msg       = (AppShareMessage)it.next();
                ByteArrayOutputStream   substrm   = new ByteArrayOutputStream(128);

                strm.writeByte(msg.getCommand());

                msg.encode(new DataOutputStream(substrm));

                if (substrm.size() > 0xFF)
                    throw new RuntimeException("MultiMessage component length overflow on element "
                                + count + " (length = " + substrm.size() + "):\n" + msg.toString());

                strm.writeByte(substrm.size());
                substrm.writeTo(strm);

                }  // end: for (;;)
            }


        /**
         * Dispatch this object - dispatch each of the sub-messages.
         */
        public void dispatch()
            {
            for (Iterator it = messages.iterator(); it.hasNext();)
                ((AppShareMessage)it.next()).dispatch();
            }


        /**
         * Returns a debug representation of the multi-message message.
         */
        public String toString()
            {
            StringBuffer result = new StringBuffer(messages.size() * 32);
            Iterator     it     = messages.iterator();
            int          count;

            for (count = 0, result.append(super.toString()), result.append(" ["); it.hasNext(); count++)
                {
                AppShareMessage   msg = (AppShareMessage)it.next();

                if (count > 0)
                            result.append(", ");

                result.append("{" + msg.toString() + "}");

                }  // end: for (;;)

            result.append("]");

            return result.toString();
            }

        }  // end: public final static class Multiple


    }  // end: public abstract class AppShareMessage
