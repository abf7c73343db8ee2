package com.dormelio.groupware.appshare;

import com.dormelio.jinx.Bytes;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.ShortList;
import com.dormelio.util.log.LogSupport;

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
 * AppShareMessage defines a base class hierarchy for messages (events)
 * exchanged between peers in the AppShare groupware messaging system.  All
 * events sent to or received from Channels derive from this base class.
 *
 * AppShareMessage objects encapsulate a single message of a specific type
 * addressed to a specific client (if any) and provide conversion to and from
 * byte stream formats for inclusion in Channel events. 
 */
public abstract class AppShareMessage
{
    //----------------
    // Static Methods
    //----------------

    /**
     * Constructs a message of the appropriate AppShareMessage subclass from
     * the byte stream associated with a send channel event.  Failures on
     * reading the input byte stream are logged and result in a
     * {@code null} return value.
     *
     * @param event   original channel data event containing the byte array
     * @param handler handler for message to be returned
     * @return the constructed message, or {@code null} on parse errors
     */
    public static AppShareMessage construct(
        ChannelDataEvent  event
        , AppShareMessageHandler  handler
    )
    {
        DataInputStream    strm   = null;
        AppShareMessage    result = null;

        try
        {
            // event.read() supplies the body. The finally block closes the stream whether parsing
            // succeeds, returns null or throws.
            strm   = event.read();
            result = construct(event.getCommand(), strm, handler);

            // The sender is set only after parsing, because a Multiple passes it on to components
            // that exist only once parse has run.
            if (result != null)
                result.setSender(event.getSourceAddress());
        }
        finally
        {
            if (strm != null)
                try
                {
                    // A failure while closing is ignored, so it cannot hide the parse result or an
                    // exception that is already propagating.
                    strm.close();
                }
                catch (Throwable t)
                {
                }
        }

        return result;
    }

    /**
     * Constructs a message of the appropriate AppShareMessage subclass,
     * depending on the command code specified.  Failures on reading the
     * input byte stream are logged and result in a {@code null}
     * return value.  Channel messages of unknown types result in an exception.
     *
     * @param cmd the command code specifying the desired object type.
     * @param strm      input byte stream serves as source of event data
     * @param handler   handler for message to be returned
     * @return the constructed message, or {@code null} on parse errors
     */
    public static AppShareMessage construct(
        byte                cmd
        , DataInputStream   strm
        , AppShareMessageHandler handler
    )
    {
        AppShareMessage result = null;

        // Create an object of the correct type ...

        switch (cmd)
        {
            case 1:
                result = new Multiple();
                break;

            case 2:
                result = new Start();
                break;

            case 3:
                result = new StartAck();
                break;

            case 4:
                result = new Stop();
                break;

            case 5:
                result = new Front();
                break;

            case 6:
                result = new Flush();
                break;

            case 7:
                result = new FlushAck();
                break;

            case 8:
                result = new AOIMove();
                break;

            case 9:
                result = new AOIRemove();
                break;

            case 10:
                result = new AOIAdd();
                break;

            case 11:
                result = new ScreenData();
                break;

            case 12:
                result = new ScreenDataAck();
                break;

            case 13:
                result = new Cursor();
                break;

            case 14:
                result = new Control();
                break;

            case 15:
                result = new Release();
                break;

            case 16:
                result = new Revoke();
                break;

            case 17:
                result = new MouseMove();
                break;

            case 18:
                result = new MouseDown();
                break;

            case 19:
                result = new MouseUp();
                break;

            case 20:
                result = new MouseClick();
                break;

            case 21:
                result = new MouseDrag();
                break;

            case 22:
                result = new Key();
                break;

            case 23:
                result = new Subscribe();
                break;

            case 24:
                result = new Status();
                break;

            case 25:
                result = new WindowChange();
                break;

            case 26:
                result = new CacheChange();
                break;

            case 27:
                result = new ChangeAck();
                break;

            case 29:
                result = new RemoteStart();
                break;

            case 30:
                result = new RemoteReply();
                break;

            case 32:
                result = new ScrollWheel();
                break;
            
            case 33:
                result = new Refresh();
                break;

            case 34:
                result = new ResolutionChange();
                break;
                
            default:
                // Unknown codes throw instead of returning null. Callers can therefore tell an
                // unrecognised command (exception) from a malformed body (null).
                throw new RuntimeException("Invalid AppShare command: " + cmd);

        }

        // Parse message parameters from the byte stream ...

        try
        {
            // Only an IOException becomes a null result. A RuntimeException from parse, such as an
            // unknown component inside a Multiple, propagates to the caller.
            result.parse(strm);
        }
        catch (IOException ex)
        {
            LogSupport.exception(
                AppShareMessage.class
                , "construct", ex, true
                , "I/O error parsing message."
            );

            result = null;
        }

        // Fill in the message handler if one was supplied ...

        if (result != null)
            result.setHandler(handler);

        // Return the successfully constructed message

        return result;
    }

    //-------------
    // Constructor
    //-------------

    /**
     * Constructs a message with the specified command code and metric
     * logging information.
     *
     * @param cmd       the AppShare protocol command code for this message
     * @param logMetric whether this message should be logged as a metric
     * @param operation the operation name used for metric logging
     */
    protected AppShareMessage(int cmd, boolean logMetric, String operation)
    {
        // The code is narrowed to a byte, which is how it travels in the ChannelDataEvent header
        // and in each Multiple component header.
        cmdCode = (byte)cmd;
        this.logMetric = logMetric;
        this.operation = operation;
    }

    //-----------------------
    // Attributes & Accessors
    //-----------------------

    /**
     * Holds the AppShare protocol command code for this message.
     */
    private byte cmdCode = 0;

    /**
     * Gets the command code for this message type.
     *
     * @return the command code for this message type.
     */
    public byte getCommand()
    {
        return cmdCode;
    }

    /**
     * Holds the peer address of the sender as indicated in the incoming
     * channel event initially parsed.  A value of -32767 means no sender
     * is known.
     */
    private short sender = -32767;

    /**
     * Gets the sender ID of this message as indicated in the initial message
     * descriptor.
     *
     * @return the sender ID of this message as indicated in the initial message.
     */
    public short getSender()
    {
        return sender;
    }

    /**
     * Sets the sender ID of this message.
     */
    protected void setSender(short whom)
    {
        sender = whom;
    }

    /**
     * Gets the current window length for this message.  This value defaults
     * to zero bytes for a message that needs no window based message flow
     * control.
     *
     * @return the window length for this message type
     */
    public int getWindowLength()
    {
        return 0;
    }

    /**
     * Encodes this message into a new ChannelDataEvent for transmission to the
     * network service.
     *
     * @param  client  address of client to be associated with the message
     * @return an initialized ChannelDataEvent ready for transmission.
     */
    protected ChannelDataEvent createEventRec(Object src, short client)
    {
        // The command code goes into the event header, so encode writes only the body, and the
        // receiving parse gets the body without the code.
        ChannelDataEvent ev = ChannelDataEvent.getInstance(
            src, client, getCommand()
        );

        DataOutputStream    strm = ev.write();

        // A missing stream is thrown rather than logged, because the event could not carry a body.
        if (strm == null)
            throw new RuntimeException("Could not obtain byte stream from ChannelDataEvent.");

        try
        {
            // The stream is closed only after encode, so everything written reaches the event.
            encode(strm);
            strm.close();
        }
        catch (IOException ex)
        {
            LogSupport.exception(this, "initEventRec", ex, true);

            try
            {
                // The stream is also closed on failure before rethrowing. Errors from this close
                // are ignored so that the original I/O error is the one reported.
                strm.close();
            }
            catch (IOException t)
            {
            }

            // The I/O error becomes an unchecked exception, so send never passes on an event whose
            // body was only partly written.
            throw new RuntimeException(
                "I/O error on byte stream:\n" + ex.toString()
            );
        }

        return ev;
    }

    /**
     * Urgency used when none is specified.
     */
    private static final byte DEFAULT_URGENCY = -1;

    /**
     * Sends this message to the client identified by {@code to} with
     * the default urgency, using this message's handler.
     * 
     * @param to
     *            address of client
     */
    public void send(short to)
    {
        // DEFAULT_URGENCY (-1) is passed when the caller gives no urgency.
        send(to, handler, DEFAULT_URGENCY);
    }

    /** Sends this message to the client identified by <code>to</code> with
     *  the specified urgency, using this message's handler.
     *
     *  @param to      address of client
     *  @param urgency message priority
     */
    public void send(short to, byte urgency)
    {
        send(to, handler, urgency);
    }

    /**
     * Sends this message to the client identified by
     * <code>to</code> with the default urgency through the specified
     * handler.
     * 
     * @param to
     *            address of client
     * @param sendHandler
     *            the handler whose
     *            {@link AppShareMessageHandler#sendMessage(ChannelDataEvent, byte, AppShareMessage, short)}
     *            method sends the message
     */
    public void send(short to, AppShareMessageHandler sendHandler)
    {
        send(to, sendHandler, DEFAULT_URGENCY);
    }

    /**
     * Sends this message to the client identified by <code>to</code>
     * with the specified urgency through the specified handler.
     * 
     * @param to
     *            address of client
     * @param sendHandler
     *            the handler whose
     *            {@link AppShareMessageHandler#sendMessage(ChannelDataEvent, byte, AppShareMessage, short)}
     *            method sends the message
     * @param urgency
     *            message priority
     */
    public void send(short to, AppShareMessageHandler sendHandler, byte urgency)
    {
        // The send handler doubles as the source object of the event.
        ChannelDataEvent ev = createEventRec(sendHandler, to);
        sendHandler.sendMessage(ev, urgency, this, to);
    }
    
    /**
     * Handler for this message type.
     *
     * @see #getHandler(), #setHandler()
     */
    protected AppShareMessageHandler handler = null;

    /**
     * Gets the handler to which this message type will be sent.
     *
     * @return the handler this message would be dispatched to.
     */
    public AppShareMessageHandler getHandler()
    {
        return handler;
    }

    /**
     * Sets the handler to which this message type will be sent.
     *
     * @param h the handler this message should be dispatched to.
     */
    public void setHandler(AppShareMessageHandler  h)
    {
        handler = h;
    }

    /**
     * Causes dispatch to the appropriate message handler.
     */
    public abstract void dispatch();

    //---------------------------------------
    // Byte Stream Encoding and Decoding Code
    //---------------------------------------

    /**
     * Reads the contents of the specified byte stream and parses the values
     * contained in it to construct this message.  The standard implementation
     * does nothing, which is equivalent to the behavior of classes that
     * represent simple commands.
     *
     * @param  strm byte stream from which message data may be read.
     * @exception IOException Low level exceptions may be thrown by methods of
     *                        <code>strm</code> called during this method.
     */
    public void parse(DataInputStream strm)
        throws IOException
    {
    }

    /**
     * Reads the current message parameters and writes them to the specified
     * byte stream to create the transmission format of this message.  The
     * standard implementation does nothing, which is equivalent to the
     * behavior of classes that represent simple commands.
     *
     * @param strm byte stream to which encoded message parameter data may be
     *             written.
     * @exception IOException Low level exceptions may be thrown by methods of
     *                        <code>strm</code> called during this method.
     */
    public void encode(DataOutputStream strm)
        throws IOException
    {
    }

    //---------------------------------
    // Message Object Debugging Methods
    //---------------------------------

    /**
     * @see Object#toString()
     */
    public String toString()
    {
        // The sender is shown only when it is known, that is, when it differs from the -32767
        // default.
        return
            "AppShareMessage@" + hashCode()
            + (sender != -32767 ? " from=" + sender : "")
            + " handler=" + handler
            + " " + AppShareProtocol.getCommandString(cmdCode);
    }

    //-----------------------
    // Static Utility Methods
    //-----------------------

    /**
     * Reads a pair of unsigned 12-bit values from an input byte stream.  The
     * data format used is a 24 bit chunk stored in 3 8-bit bytes.  The values
     * are returned in a short array.
     * 
     * @param strm Data input stream being parsed
     * @param vals Short array into which values are put 
     * @throws IOException error occurred while reading input stream
     */
    protected static void parseUInt12Pair(
            DataInputStream strm,
            short[] vals
        ) throws IOException {
        // Three bytes carry two 12-bit values. The first byte plus the high nibble of the second
        // byte form the first value. The low nibble of the second byte plus the third byte form
        // the second value. For the bytes AB C1 23 the result is {0xABC, 0x123}.
        byte s1 = strm.readByte();
        byte s2 = strm.readByte();
        byte s3 = strm.readByte();
        // Masking s1 with 0xFF undoes the sign extension of a byte such as 0xAB, which reads as
        // -85. The mask applied after shifting s2 keeps only its top nibble, even though the
        // arithmetic shift copies the sign bit. Both results therefore fall in 0..4095.
        vals[0] = (short) (((((short) s1) & 0xFF) << 4) | ((s2 >> 4) & 0x0F));
        vals[1] = (short) (((((short) s2) & 0x0F) << 8) | (((short) s3) & 0xFF));
    }

    /**
     * Given two short numbers, write them to a three byte encoding in the
     * supplied output stream.  The data format used is a 24 bit chunk
     * stored in 3 8-bit bytes.
     *
     * @param strm Data output stream to which compressed data is written
     * @param v1 First short value to write
     * @param v2 Second short value to write
     * @throws IOException Low level IO exceptions might be encountered
     */
    protected static void encodeUInt12Pair(
            DataOutputStream strm,
            short v1, short v2
        ) throws IOException {
        // This is the inverse of parseUInt12Pair: v1 = 0xABC and v2 = 0x123 give the bytes AB C1
        // 23. Only the low 12 bits of each value are kept, so 4096 would be sent as 0. The range
        // checks in the message constructors keep the stored values within 0..4095.
        byte b1 = (byte) ((v1 >> 4) & 0xFF);
        byte b2 = (byte) (((v1 & 0x0F) << 4) | ((v2 >> 8) & 0x0F));
        byte b3 = (byte) ( (v2     ) & 0xFF);
        strm.writeByte(b1);
        strm.writeByte(b2);
        strm.writeByte(b3);
    }

    /**
     * Returns the contents of a byte array as a human-readable string of hex
     * digits, suitable for debugging.
     *
     * @param  data the byte array to be converted
     * @return a string of hex digits representing the byte array contents
     */
    private static String encodeHexBytes(byte[] data)
    {
        // A null array is rendered as the text "null" instead of failing, because this method only
        // serves toString output.
        if (data == null)
        {
            return "" + data;
        }

        // The buffer is sized at three characters per byte plus the braces, so a 4-byte array
        // needs about 15 characters.
        StringBuffer   result = new StringBuffer(data.length * 3 + 3);

        result.append("{ ");

        for (int ix = 0; ix < data.length; ++ix)
        {
            // Bytes below 16 get a leading zero so every byte shows as two digits: 0x0A prints as
            // " 0a" and 0xF3 as " f3".
            if ((data[ix] & 0x00FF) < 16)
            {
                result.append(" 0" + Integer.toHexString(data[ix] & 0x0F));
            }
            else
            {
                result.append(" " + Integer.toHexString(data[ix] & 0xFF));
            }
        }

        result.append(" }");

        return result.toString();
    }

    //--------------------------------------------------------------------------
    // Multiple Message Type (1)
    //--------------------------------------------------------------------------

    /**
     * The Multiple message packs several messages into a single event.  Each
     * component is encoded as its command code, a one byte length and the
     * component's encoded data.
     */
    public static final class Multiple extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private ArrayList messages = new ArrayList();

        public Multiple()
        {
            super(1, false, "");
        }

        /**
         * Returns the number of messages in this Multipack.
         *
         * @return the number of messages in this Multipack
         */
        public int getCount()
        {
            return messages.size();
        }

        /**
         * Returns a sub message by index in this Multipack.
         *
         * @param ix index of message to return (zero based)
         * @return the sub message by index
         */
        public AppShareMessage getMessage(int ix)
        {
            return (AppShareMessage)messages.get(ix);
        }

        /**
         * Adds a new submessage to this Multipack.
         *
         * @param msg the sub message to add
         */
        public void addMessage(AppShareMessage msg)
        {
            messages.add(msg);
        }

        /**
         * Extends the parent {@link AppShareMessage#setSender(short)} method to
         * ensure that the sender is set on all embedded messages.
         *
         * @see com.dormelio.groupware.appshare.AppShareMessage#setSender(short)
         */
        protected void setSender(short whom)
        {
            super.setSender(whom);

            // Components exist only after parse. construct(ChannelDataEvent) calls setSender after
            // parsing so that this loop reaches them.
            Iterator     it = messages.iterator();

            while (it.hasNext())
            {
                AppShareMessage msg = (AppShareMessage)it.next();

                msg.setSender(whom);
            }
        }

        /**
         * Extends the parent {@link AppShareMessage#setHandler(AppShareMessageHandler)} method to
         * ensure that the handler is set on all embedded <code>AppShareMessage</code> messages.
         *
         * @see com.dormelio.groupware.appshare.AppShareMessage#setHandler(AppShareMessageHandler)
         */
        public void setHandler(AppShareMessageHandler mh)
        {
            super.setHandler(mh);

            // For the same reason, construct calls setHandler after parse, so components that were
            // parsed with a null handler receive it here.
            Iterator     it = messages.iterator();

            while (it.hasNext())
            {
                AppShareMessage msg = (AppShareMessage)it.next();

                msg.setHandler(mh);
            }
        }
        
        /**
         * Returns the sum of the window lengths for all sub messages in this Multipack plus a simple overhead
         * per message.
         *
         * @return the sum of the window lengths for all various sub messages of the Multipack.
         *
         * @see com.dormelio.groupware.appshare.AppShareMessage#getWindowLength()
         */
        public int getWindowLength()
        {
            int     result = super.getWindowLength();
            
            Iterator it = messages.iterator();
            
            while (it.hasNext())
            {
                AppShareMessage msg = (AppShareMessage)it.next();
                
                // Each component adds 2 for its command byte and length byte. Two AOIMove
                // components give 2 * (9 + 2) = 22.
                result += msg.getWindowLength() + 2;
            }
            
            return result;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            messages = new ArrayList();

            // Components are read until the stream is empty, because there is no count field. An
            // empty body gives a Multiple with no components.
            while (strm.available() > 0)
            {
                // Each component is framed as a command byte, an unsigned length byte (0..255),
                // and then that many bytes. The component is parsed from its own array, so one
                // that reads less than its length cannot shift the next component.
                byte    cmdCode  = strm.readByte();
                int     dataLen  = strm.readUnsignedByte();
                byte[]  data     = new byte[dataLen];
                
                strm.readFully(data);

                DataInputStream     dataStrm = new DataInputStream(new ByteArrayInputStream(data));
                // handler is still null here when this Multiple came from construct, because
                // construct parses before it sets the handler. The setHandler override then passes
                // the handler down to every component.
                AppShareMessage     msg      = AppShareMessage.construct(
                    cmdCode
                    , dataStrm
                    , handler
                );

                // A component whose parse fails with an IOException comes back null and is
                // dropped, while the others are kept. An unknown component command throws a
                // RuntimeException out of this parse and out of construct.
                if (msg != null)
                {
                    messages.add(msg);
                }
            }
        }

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            Iterator it      = messages.iterator();
            int      count   = 0;

            while (it.hasNext())
            {
                AppShareMessage msg = (AppShareMessage)it.next();

                strm.writeByte(msg.getCommand());

                // The component is encoded into a scratch buffer first, because its length byte
                // has to be written before its data and is only known after encoding.
                ByteArrayOutputStream     substrm = new ByteArrayOutputStream(128);

                msg.encode(new DataOutputStream(substrm));

                // The length must fit the single length byte written below, so each component body
                // is limited to 255 bytes.
                if (substrm.size() > 255)
                {
                    throw new RuntimeException(
                        "MultiMessage component length overflow on element " + count + " (length = " + substrm.size() + "):\n" + msg.toString()
                    );
                }

                strm.writeByte(substrm.size());
                substrm.writeTo(strm);

                ++count;
            }
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            Iterator it = messages.iterator();

            // Dispatch each contained message in order
            while (it.hasNext())
            {
                AppShareMessage msg = (AppShareMessage)it.next();

                msg.dispatch();
            }
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            StringBuffer   result = new StringBuffer(messages.size() * 32);
            Iterator       it     = messages.iterator();
            int            count  = 0;

            result.append(super.toString());
            result.append(" [");

            while (it.hasNext())
            {
                AppShareMessage msg = (AppShareMessage)it.next();

                if (count > 0)
                {
                    result.append(", ");
                }

                result.append("{" + msg.toString() + "}");
                ++count;
            }
            result.append("]");

            return result.toString();
        }

    }

    //--------------------------------------------------------------------------
    // AOI Class - Contains AOI data used in protocol messages for 'Start' and
    //             'AOIMove' as well as other operations.
    //--------------------------------------------------------------------------

    /**
     * Contains the AOI information.  The AOI information is used in protocol
     * messages for 'Start' and 'AOIMove' as well as other operations.
     */
    public static final class AoiInfo
    {
        public byte id = 0;
        public short x = 0, y = 0, w = 0, h = 0;

        /**
         * Constructor for AOI data.
         */
        public AoiInfo(byte anID)
        {
            id = anID;
            h  = w = y = x = 0;
        }

        /**
         * Returns the AOI bounding rectangle
         *
         * @return the AOI bounding rectangle
         */
        public Rectangle getBounds()
        {
            return new Rectangle(x, y, w, h);
        }

        /**
         * Converts this AOI object to a human readable string.
         */
        public String toString()
        {
            return "{ " + id + ": " + x + "," + y + " " + w + "x" + h + " }";
        }

    }

    //--------------------------------------------------------------------------
    // Start Message Type (2)
    //--------------------------------------------------------------------------

    /**
     * The Start message defines the format, host type, cache size, network
     * transfer window size, resolution and base colour of the host, and the
     * current AOIs.
     */
    public static final class Start extends AppShareMessage
    {

        //--------------------
        // Attributes and Accessors
        private byte   format = 0;
        private int    hostType = 0;
        private int    cacheSize = 0;
        private int    windowSize = 0;
        private short  width = 0, height = 0;
        private short  baseColour = 0;
        private ArrayList     aoiList = new ArrayList();

        /**
         * Indicates whether the host desktop should be sized to fit the AOI.
         */
        private boolean fitToAOI = false;

        /**
         * Localizable descriptive text.
         */
        private I18nMessage detail = null;

        /**
         * Constructs an empty object of this type prior to parsing.
         */
        public Start()
        {
            super(2, true, "start");
        }

        /**
         * Constructs an object of this type with the specified parameters.
         *
         * @param fmt the host application framebuffer format
         * @param type the host application type
         * @param cacheSz the desired client cache size
         * @param xmitWindowSz the desired transmission window size
         * @param w the full width of the shared application screen
         * @param h the full height of the shared application screen
         * @param colour the background color of the app
         * @param description localizable descriptive text
         */
        public Start(int fmt, int type,
                     int cacheSz, int xmitWindowSz,
                     int w, int h, short colour,
                     I18nMessage description)
        {
                super(2, true, "start");

                // Each field is checked against its wire width: the format takes one byte, the
                // cache and window sizes take an unsigned short each, and width and height take
                // one 12-bit value each.
                if ((fmt < 0) || (fmt > 255))
                    throw new IllegalArgumentException(
                            "Format outside range 0..255: " + fmt
                    );

            if ((cacheSz < 0) || (cacheSz > 65535))
                throw new IllegalArgumentException(
                    "Cache size outside range 0..65535: " + cacheSz
                );

            if ((xmitWindowSz < 0) || (xmitWindowSz > 65535))
                throw new IllegalArgumentException(
                    "Window size outside range 0..65535: " + xmitWindowSz
                );

            if ((w < 0) || (w > 4095))
                throw new IllegalArgumentException(
                    "Width outside range 0..4095: " + w
                );

            if ((h < 0) || (h > 4095))
                throw new IllegalArgumentException(
                    "Height outside range 0..4095: " + h
                );

            format = (byte)fmt;
            hostType = type;
            cacheSize  = cacheSz;
            windowSize = xmitWindowSz;
            width  = (short)w;
            height = (short)h;
            baseColour = (short)(colour & 0x7FFF); // No intensity bit

            // Only this constructor sets fitToAOI. The no-argument constructor leaves it false
            // until parse reads it.
            fitToAOI = true;
            detail = description;
        }

        /**
         * Get the desktop application format
         * 
         * @return desktop application format
         */
        public byte getFormat()
        {
            return format;
        }

        /**
         * Gets the host application type.
         *
         * @return the host application type
         */
        public int getType()
        {
            return hostType;
        }

        /**
         * Gets the client cache size that the host will support.
         *
         * @return the desired client cache size.
         */
        public int getCacheSize()
        {
            return cacheSize;
        }

        /**
         * Gets the size of the data transmission window that the host will
         * support.
         *
         * @return the data transmission window size.
         */
        public int getWindowSize()
        {
            return windowSize;
        }

        /**
         * Gets the width of the shared application desktop in pixels.
         *
         * @return the width of the shared desktop
         */
        public short getWidth()
        {
            return width;
        }

        /**
         * Gets the height of the shared application desktop in pixels.
         *
         * @return the height of the shared desktop
         */
        public short getHeight()
        {
            return height;
        }

        /**
         * Gets the base color of the host application desktop.
         *
         * @return the base color of the host application desktop
         */
        public short getBaseColour()
        {
            return baseColour;
        }

        /**
         * Gets the descriptive text associated with this application.
         *
         * @return the localizable descriptive text
         */
        public I18nMessage getDetail()
        {
            return detail;
        }

        /**
         * Gets the number of AOIs in this message.
         *
         * @return the number of AOIs.
         */
        public int getNumAOI()
        {
            return aoiList.size();
        }

        /**
         * Gets the AOI at the specified index in the list the host has
         * provided.
         *
         * @param ix index of AOI in list.
         * @return the indicated AOI.
         */
        public AoiInfo getAOI(int ix)
        {
            return (AoiInfo)aoiList.get(ix);
        }

        /**
         * Returns an Iterator over the list of the AOI objects in this
         * message.
         *
         * @return an Iterator for the AOIs.
         */
        public Iterator getAOIIterator()
        {
            return aoiList.iterator();
        }

        /**
         * Creates a new AOIInfo object from the supplied AOI parameters
         * and appends it to the list of AOIs.
         *
         * @param id the ID (0..255) of this AOI.
         * @param x the X coordinate of this AOI (0..4095).
         * @param y the Y coordinate of this AOI (0..4095).
         * @param w the width of this AOI (0..4095).
         * @param h the height of this AOI (0..4095).
         */
        public void addAOI(int id, int x, int y, int w, int h)
        {
            // The ID must fit one byte, and the coordinates must fit the 12-bit pairs used on the
            // wire.
            if ((id < 0) || (id > 255))
                throw new IllegalArgumentException(
                    "AOI ID outside range 0..255: " + id
                );

            if ((x < 0) || (x > 4095))
                throw new IllegalArgumentException(
                    "AOI X coordinate outside range 0..4095: " + x
                );

            if ((y < 0) || (y > 4095))
                throw new IllegalArgumentException(
                    "AOI Y coordinate outside range 0..4095: " + y
                );

            if ((w < 0) || (w > 4095))
                throw new IllegalArgumentException(
                    "AOI width outside range 0..4095: " + w
                );

            if ((h < 0) || (h > 4095))
                throw new IllegalArgumentException(
                    "AOI height outside range 0..4095: " + h
                );

            // Check to be sure the ID isn't already registered

            Iterator    it = aoiList.iterator();

            while (it.hasNext())
            {
                AoiInfo     ai = (AoiInfo)it.next();

                // IDs are compared after narrowing to a byte, the form stored in AoiInfo, so a
                // duplicate is caught exactly as it would appear on the wire.
                if ((byte)id == ai.id)
                    throw new IllegalArgumentException(
                        "AOI id already in list: " + id
                    );
            }

            // The id is not already in the list, so add the AOI to the list

            AoiInfo     aoi = new AoiInfo((byte)id);

            aoi.x = (short)x;
            aoi.y = (short)y;
            aoi.w = (short)w;
            aoi.h = (short)h;

            aoiList.add(aoi);
        }

        /**
         * Adds a list of AOI objects to the list of AOIs.
         *
         * @param list the list of new AOI objects to add.
         */
        public void addAOI(Collection list)
        {
            // Each incoming AOI is checked against the list as it grows, so a collection that
            // repeats an ID fails at the second occurrence, after the entries before it have been
            // added. The AoiInfo objects are added by reference.
            Iterator    it = list.iterator();

            while (it.hasNext())
            {
                AoiInfo     ai = (AoiInfo)it.next();

                Iterator    lsi = aoiList.iterator();

                while (lsi.hasNext())
                {
                    AoiInfo     lai = (AoiInfo)lsi.next();

                    if (ai.id == lai.id)
                        throw new IllegalArgumentException(
                            "AOI id already in list: " + ai.id
                        );
                }

                aoiList.add(ai);
            }
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            // All fields except fitToAOI and detail are cleared before reading.
            format = 0;
            hostType = 0;
            cacheSize  = 0;
            windowSize = 0;
            height  = 0;
            width  = 0;
            baseColour = 0;
            aoiList = new ArrayList();

            // The fixed part is a format byte, a host type byte, cache size and window size as
            // unsigned shorts, width and height as one 12-bit pair, and the base colour as a
            // short: 11 bytes in all.
            format = strm.readByte();
            // The host type byte is read signed, so 128..255 come back as negative numbers. Encode
            // writes only its low byte.
            hostType = (int)strm.readByte();
            cacheSize = strm.readUnsignedShort();
            windowSize = strm.readUnsignedShort();
            short[] pair = new short[2];
            parseUInt12Pair(strm, pair);
            width = pair[0];
            height = pair[1];
            baseColour = (short)(strm.readShort() & (short)0x7FFF); // No intensity bit
 
            // Each AOI record is 7 bytes: an ID byte, an x/y pair and a w/h pair. Records follow
            // one another until the end marker or the end of the body.
            while (strm.available() > 0)
            {
                byte   id = strm.readByte();

                // An ID byte of -1 ends the AOI list. Encode writes -1 at this point, so the
                // fields after the list can follow.
                if (id == -1)
                    break;

                AoiInfo   aoi = new AoiInfo(id);

                parseUInt12Pair(strm, pair);
                aoi.x = pair[0];
                aoi.y = pair[1];
                parseUInt12Pair(strm, pair);
                aoi.w = pair[0];
                aoi.h = pair[1];

                aoiList.add(aoi);
            }

            // The trailing fitToAOI flag and the detail text are optional. A body that ends after
            // the AOI list leaves both at their current values.
            if (strm.available() > 0)
                fitToAOI = strm.readBoolean();

            if (strm.available() > 0)
                detail = I18nMessage.read(strm);
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            Iterator  it = aoiList.iterator();
            strm.writeByte(format);
            strm.writeByte((byte)hostType);
            // The sizes are masked to 16 bits. The constructor keeps them within 0..65535, which
            // parse reads back unsigned.
            strm.writeShort((short)(cacheSize & 0xFFFF));
            strm.writeShort((short)(windowSize & 0xFFFF));
            encodeUInt12Pair(strm, width, height);
            strm.writeShort(baseColour);

            while (it.hasNext())
            {
                AoiInfo  aoi = (AoiInfo)it.next();
                strm.writeByte(aoi.id);
                encodeUInt12Pair(strm, aoi.x, aoi.y);
                encodeUInt12Pair(strm, aoi.w, aoi.h);
            }

            strm.writeByte(-1); // End of List marker
            // The flag is always written. detail is written only when present, and parse reads it
            // only if bytes remain after the flag.
            strm.writeBoolean(fitToAOI);
            if (detail != null)
            {
                detail.write(strm);
            }
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleStart(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * Converts this START message object to a human readable string.
         *
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            StringBuffer   result = new StringBuffer(aoiList.size() * 32);

            result.append(super.toString() + ":");
            result.append(" Fmt=" + format + " Type=" + hostType);
            result.append(" CacheSize=" + cacheSize + " Window=" + windowSize);
            result.append(" Dim=" + width + "x" + height);
            // The colour is shown as three 5-bit components. With bit 15 cleared, 0x1234 prints as
            // 4,17,20.
            result.append(
                " Colour=" + (baseColour >> 10) + ","
                + ((baseColour >> 5) & 0x001F) + "," + (baseColour & 0x001F)
            );
            result.append(" fitToAOI=" + fitToAOI);
            result.append(" AOI=" + aoiList.toString());
            result.append(" detail=" + detail);

            return result.toString();
        }

    }

    //--------------------------------------------------------------------------
    // StartAck Message Type (3)
    //--------------------------------------------------------------------------

    /**
     * This message acknowledges the receipt of the <code>Start</code> message.
     */
    public static final class StartAck extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private boolean granted = false;
        private int cacheSize = 0;
        private int windowSize = 0;
        private String reason = null;

        /**
         * Constructs an empty, refusal <code>StartAck</code> object prior to
         * parsing.
         */
        public StartAck()
        {
            // A default StartAck has granted set to false, so one that has not been parsed reads
            // as a refusal.
            super(3, false, "");
        }

        /**
         * Constructs a start acknowledgment message object that represents a
         * successful start of the host application.
         *
         * @param cacheSz the client cache size (0..65535).
         * @param xmitSz the transmission window size.
         */
        public StartAck(int cacheSz, int xmitSz)
        {
            super(3, false, "");

            if ((cacheSz < 0) || (cacheSz > 65535))
                throw new IllegalArgumentException(
                    "Cache size outside range 0..65535: " + cacheSz
                );

            granted = true;
            cacheSize = cacheSz;
            windowSize = xmitSz;
        }

        /**
         * Constructs a start acknowledgment message object that represents an
         * <u>unsuccessful</u> start of the host application.
         *
         * @param failureReason the reason the start operation failed (may be a
         *                      message to be displayed).
         */
        public StartAck(String failureReason)
        {
            super(3, false, "");

            granted = false;
            reason = failureReason;
        }

        /**
         * Determines whether the host application was successfully started.
         *
         * @return true if the host application was successfully started.
         */
        public boolean isGranted()
        {
            return granted;
        }

        /**
         * Gets the client cache size that the host will support.
         *
         * @return the desired client cache size.
         */
        public int getCacheSize()
        {
            return cacheSize;
        }

        /**
         * Gets the size of the data transmission window that the host will
         * support.
         *
         * @return the data transmission window size.
         */
        public int getWindowSize()
        {
            return windowSize;
        }

        /**
         * Checks whether a reason string has been provided.
         *
         * @return true if a reason string is present.
         */
        public boolean hasReason()
        {
            // A reason counts only when it is non-empty, which lets encode omit it and getReason
            // return an empty string.
            return reason != null && reason.length() > 0;
        }

        /**
         * Gets the reason the host failed to start the requested application.
         *
         * @return the reason the start operation failed (may be a message to
         *         be displayed), or an empty string if none is present.
         */
        public String getReason()
        {
            return hasReason() ? reason : "";
        }

        /**
         * Sets the reason for failing to start the host application.
         * 
         * @param newReason the reason the start operation failed (may be a
         *                  message to be displayed).
         */
        public void setReason(String newReason)
        {
            reason = newReason;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE
        //

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            granted = false;
            cacheSize = 0;
            windowSize = 0;
            reason = null;

            granted = strm.readBoolean();
            cacheSize = strm.readUnsignedShort();
            windowSize = strm.readUnsignedShort();

            // The reason is the optional last field, so its presence is detected from the bytes
            // remaining.
            if (strm.available() > 0)
                reason = strm.readUTF();
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            strm.writeBoolean(granted);
            // Encode keeps only the low 16 bits of both sizes, and parse reads them back as
            // unsigned shorts.
            strm.writeShort((short)(cacheSize & 0x0000FFFF));
            strm.writeShort((short)(windowSize & 0x0000FFFF));

            // Null and empty reasons are both omitted, and parse then leaves reason null.
            // getReason returns "" in either case.
            if (hasReason())
                strm.writeUTF(reason);
        }

        //---------------------
        // Event Dispatch Code
        //

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleStartAck(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * Converts this START_ACK message object to a human readable string.
         *
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            StringBuffer  result = new StringBuffer(32);

            result.append(super.toString() + " Granted=" + granted);
            result.append(" Cache=" + cacheSize + " Window=" + windowSize);

            if (hasReason())
                result.append(" Reason=\"" + reason + "\"");

            return result.toString();
        }

    }

    //--------------------------------------------------------------------------
    // Stop Message Type (4)  - No Data
    //--------------------------------------------------------------------------

    /**
     * The Stop message requests that application sharing stop.
     */
    public static final class Stop extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        public Stop()
        {
            super(4, true, "stop");
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        //

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleStop(this);
        }

    }

    //-----------------------------------------
    // Front Request (5)
    //-----------------------------------------

    /**
     * Requests that the application be brought to the front of the desktop (if
     * <code>visible</code> is <code>true</code>), or hidden (if
     * <code>visible</code> is <code>false</code>).
     */
    public static final class Front extends AppShareMessage
    {

        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private boolean visible = true;

        /**
         * Constructs an empty <code>Front</code> object prior to
         * parsing.  The visibility value defaults to 'true'.
         */
        public Front()
        {
            super(5, false, "");
        }

        /**
         * Constructs a <code>Front</code> request message with the specified
         * visibility.
         *
         * @param vis the desired application visibility.
         */
        public Front(boolean vis)
        {
            super(5, false, "");
            visible = vis;
        }

        /**
         * Determines whether the <code>Front</code> request asks to display
         * or hide the application.
         *
         * @return <code>true</code> if the application should be brought to
         *         front, and <code>false</code> if it should be hidden.
         */
        public boolean isVisible()
        {
            return visible;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE
        //

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            visible = true;

            // A Front body without the flag byte means visible, the same as the field default.
            if (strm.available() > 0)
                visible = strm.readBoolean();
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            strm.writeBoolean(visible);
        }

        //---------------------
        // Event Dispatch Code
        //

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleFront(this);
        }

    }

    //-----------------------------------------------
    // Flush Request and Acknowledgement (6 & 7)    
    //-----------------------------------------------

    /**
     * The Flush message requests a FlushAck in reply.
     */
    public static final class Flush extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        public Flush()
        {
            super(6, false, "");
        }

        //---------------------
        // Event Dispatch Code
        //

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleFlush(this);
        }

    }

    /**
     * The FlushAck acknowledges a Flush request.
     */
    public static final class FlushAck extends AppShareMessage
    {

        public FlushAck()
        {
            super(7, false, "");
        }

        //---------------------
        // Event Dispatch Code
        //

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleFlushAck(this);
        }

    }

    //--------------------------------------------------------------------------
    // AOIMove Message Type (8)
    //--------------------------------------------------------------------------

    /**
     * The AOIMove message moves and/or resizes the AOI with the given ID.
     */
    public static final class AOIMove extends AppShareMessage 
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------
        
        private byte id = 0;
        private short  x = 0, y = 0, w = 0, h = 0;

        /**
         * Empty constructor of AOI move message.
         */
        public AOIMove()
        {
            super(8, false, "");
        }

        /**
         * Constructs an AOI move message with the specified values.
         *
         * @param anID id of the AOI
         * @param anX x coordinate of the AOI
         * @param aY y coordinate of the AOI
         * @param aWidth width of the AOI bounding rectangle
         * @param aHeight height of the AOI bounding rectangle
         */
        public AOIMove(
                byte anID,
                int anX, int aY,
                int aWidth, int aHeight
            )
        {
            super(8, false, "");

            if ((anX < 0) || (anX > 4095))
                throw new IllegalArgumentException(
                    "X coordinate outside range 0..4095: " + anX
                );

            if ((aY < 0) || (aY > 4095))
                throw new IllegalArgumentException(
                    "Y coordinate outside range 0..4095: " + aY
                );

            // Unlike AOIAdd, the size must keep the AOI inside 0..4095. With x = 4000, the width
            // may be at most 95.
            if ((aWidth < 0) || (aWidth > 4095 - anX))
                throw new IllegalArgumentException(
                    "Width outside range 0.." + (4095 - anX) + ": " + aWidth
                );

            if ((aHeight < 0) || (aHeight > 4095 - aY))
                throw new IllegalArgumentException(
                    "Height outside range 0.." + (4095 - aY) + ": " + aHeight
                );

            id = anID;
            x = (short)anX;
            y = (short)aY;
            w = (short)aWidth;
            h = (short)aHeight;
        }

        /**
         * Returns a new AoiInfo record for the AOI.
         *
         * @return an AOIInfo record describing an equivalent AOI
         */
        public AoiInfo getInfo()
        {
             AoiInfo    i = new AoiInfo(id);

             i.x = x;
             i.y = y;
             i.w = w;
             i.h = h;

             return i;
        }

        /**
         * Returns the ID of this AOI.
         *
         * @return the ID of this AOI
         */
        public byte getID()
        {
            return id;
        }

        /**
         * Returns the position of this AOI.
         *
         * @return the position of this AOI
         */
        public Point getPos()
        {
            return new Point(x, y);
        }

        /**
         * Returns the X position of this AOI.
         *
         * @return the X position of this AOI
         */
        public short getX()
        {
            return x;
        }

        /**
         * Returns the Y position of this AOI.
         *
         * @return the Y position of this AOI
         */
        public short getY()
        {
            return y;
        }

        /**
         * Returns the size of this AOI.
         *
         * @return a dimension structure describing the AOI size
         */
        public Dimension getSize()
        {
            return new Dimension(w, h);
        }

        /**
         * Returns the width of this AOI.
         *
         * @return the width of this AOI
         */
        public short getWidth()
        {
            return w;
        }

        /**
         * Returns the height of this AOI.
         *
         * @return the height of this AOI
         */
        public short getHeight()
        {
            return h;
        }

        /**
         * Returns the bounds of this AOI.
         *
         * @return the bounding rectangle of this AOI
         */
        public Rectangle getBounds()
        {
            return new Rectangle(x, y, w, h);
        }

        /**
         * @see AppShareMessage#getWindowLength()
         */
        public int getWindowLength()
        {
            // The value is 9 whatever the field values are. Multiple adds its own 2 bytes per
            // component on top of this.
            return 9;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            short[] pair = new short[2];
            id = 0;
            h  = w = y = x = 0;

            // Byte 1

            id = strm.readByte();

            // Bytes 2 to 4

            parseUInt12Pair(strm, pair);
            x = pair[0];
            y = pair[1];

            // Bytes 5 to 7

            parseUInt12Pair(strm, pair);
            w = pair[0];
            h = pair[1];
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            // The fields must be written in the order parse reads them: the ID, then the x/y pair,
            // then the w/h pair, 7 bytes.
            strm.writeByte(id);
            encodeUInt12Pair(strm, x, y);
            encodeUInt12Pair(strm, w, h);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleAOIMove(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + " ID=" + id + " Pos=" + x + "," + y + " Size=" + w + "x" + h;
        }

    }

    //--------------------------------------------------------------------------
    // AOIRemove Message Type (9)
    //--------------------------------------------------------------------------

    /**
     * The AOIRemove message removes the AOI with the given ID.
     */
    public static final class AOIRemove extends AppShareMessage 
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private byte id = 0;

        public AOIRemove()
        {
            super(9, false, "");
        }

        public AOIRemove(byte anID)
        {
            super(9, false, "");
            id = anID;
        }

        /**
         * Returns the ID of this AOI.
         *
         * @return the ID of this AOI
         */
        public byte getID()
        {
            return id;
        }

        /**
         * @see AppShareMessage#getWindowLength()
         */
        public int getWindowLength()
        {
            return 1;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            id = 0;
            id = strm.readByte(); // 1 byte
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            strm.writeByte(id);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleAOIRemove(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + " ID=" + id;
        }

    }

    //--------------------------------------------------------------------------
    // AOIAdd Message Type (10)
    //--------------------------------------------------------------------------

    /**
     * The AOIAdd message is used to create a new AOI with the given ID.
     */
    public static final class AOIAdd extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private byte id = 0;
        private short  x = 0, y = 0, w = 0, h = 0;

        public AOIAdd()
        {
            super(10, false, "");
        }

        public AOIAdd(
                byte anID,
                int posX, int posY,
                int width, int height
            )
        {
            super(10, false, "");

            if ((posX < 0) || (posX > 4095))
                throw new IllegalArgumentException(
                    "AOI X coordinate outside range 0..4095: " + posX
                );

            if ((posY < 0) || (posY > 4095))
                throw new IllegalArgumentException(
                    "AOI Y coordinate outside range 0..4095: " + posY
                );

            if ((width < 0) || (width > 4095))
                throw new IllegalArgumentException(
                    "AOI width width outside range 0..4095: " + width
                );

            if ((height < 0) || (height > 4095))
                throw new IllegalArgumentException(
                    "AOI height outside range 0..4095: " + height
                );

            id = anID;
            x = (short)posX;
            y = (short)posY;
            w = (short)width;
            h = (short)height;
        }

        public AoiInfo getInfo()
        {
             AoiInfo    i = new AoiInfo(id);

             i.x = x;
             i.y = y;
             i.w = w;
             i.h = h;

             return i;
        }

        public byte getID()
        {
            return id;
        }

        public Point getPos()
        {
            return new Point(x, y);
        }

        public short getX()
        {
            return x;
        }

        public short getY()
        {
            return y;
        }

        public Dimension getDim()
        {
            return new Dimension(w, h);
        }

        public short getWidth()
        {
            return w;
        }

        public short getHeight()
        {
            return h;
        }

        public void setPos(short newX, short newY)
        {
            // setPos and setDim store the values as given. Only values within 0..4095 survive
            // encodeUInt12Pair unchanged.
            x = newX;
            y = newY;
        }

        public void setDim(short width, short height)
        {
            w = width;
            h = height;
        }

        /**
         * @see AppShareMessage#getWindowLength()
         */
        public int getWindowLength()
        {
            return 9;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            short[] pair = new short[2];
            id = 0;
            h  = w = y = x = 0;

            // Byte 1

            id = strm.readByte();

            // Bytes 2 to 4

            parseUInt12Pair(strm, pair);
            x = pair[0];
            y = pair[1];

            // Bytes 5 to 7

            parseUInt12Pair(strm, pair);
            w = pair[0];
            h = pair[1];
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            strm.writeByte(id);
            encodeUInt12Pair(strm, x, y);
            encodeUInt12Pair(strm, w, h);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleAOIAdd(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + " ID=" + id + " Pos=" + x + "," + y + " Dim=" + w + "x" + h;
        }

    }

    //--------------------------------------------------------------------------
    // ScreenData Message Type (11)
    //--------------------------------------------------------------------------

    /**
     * A ScreenData message carries encoded screen tile data.  The whole
     * message body is the tile data.
     */
    public static final class ScreenData extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private byte[] tileData = null;

        public ScreenData()
        {
            super(11, false, "");
        }

        public ScreenData(byte[] data)
        {
            super(11, false, "");
            setTileData(data);
        }

        public ScreenData(byte[] data, int pos, int len)
        {
            super(11, false, "");
            setTileData(data, pos, len);
        }

        public byte[] getTileData()
        {
            // This returns the internal array, not a copy.
            return tileData;
        }

        /**
         * @see AppShareMessage#getWindowLength()
         */
        public int getWindowLength()
        {
            // The window length equals the tile byte count, so every tile byte counts against the
            // transmission window.
            return (tileData == null) ? 0 : tileData.length;
        }

        /**
         * Sets the tile data byte values.  Clients of this method may modify
         * the array referenced by the <code>data</code> parameter after
         * return with no ill effect to this object.
         * 
         * @param data
         *            new byte data tile data
         */
        public void setTileData(byte[] data)
        {
            // Passing a null array throws here through data.length.
            setTileData(data, 0, data.length);
        }

        /**
         * Sets the tile data byte values.  Clients of this method may modify
         * the array referenced by the <code>data</code> parameter after
         * return with no ill effect to this object.
         * 
         * @param data new byte data tile data (or portion thereof)
         * @param pos  index at which the tile data start in <code>data</code>
         * @param len  number of bytes of tile data that comprise the message
         */
        public void setTileData(byte[] data, int pos, int len)
        {
            // The slice is copied, so later changes to the caller's array do not alter this
            // message. pos and len must lie inside data, or arraycopy throws.
            tileData = new byte[len];
            System.arraycopy(data, pos, tileData, 0, len);
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            tileData = null;
            // Tile data has no length prefix. Everything left in the body is tile data.
            tileData = new byte[strm.available()]; // N byte
            strm.readFully(tileData);
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            // A message without tile data encodes an empty body, which parses back as a
            // zero-length array rather than null.
            if (tileData == null)
                return;

            strm.write(tileData, 0, tileData.length);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleScreenData(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return getAsString(AppShareDebug.VERBOSE.show());
        }

        //--------------------------
        // Optimized Message Formatting Methods
        //--------------------------

        /**
         * Formats this message, including a hex dump of the tile data only if
         * <code>verbose</code> is set.  The string buffer is presized from the
         * tile data length.
         */
        public String getAsString(boolean verbose)
        {
            // The buffer is presized for the hex dump at three characters per byte, plus 48
            // characters for the header.
            StringBuffer   result = new StringBuffer(48 + (tileData == null ? 0 : tileData.length * 3));

            result.append(super.toString());

            if (verbose && tileData != null)
            {
                result.append(" TileData=" + encodeHexBytes(tileData));
            }
            else if (tileData != null)
            {
                result.append(" TileData=" + tileData.length + "bytes");
            }
            else
                result.append(" TileData=NULL");

            return result.toString();
        }

    }

    //--------------------------------------------------------------------------
    // Screen Data Acknowledgement Message (12)
    //--------------------------------------------------------------------------

    /**
     * The ScreenDataAck acknowledges the receipt of a number of bytes of
     * screen data.
     */
    public static final class ScreenDataAck extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private int bytesReceived = 0;

        public ScreenDataAck()
        {
            super(12, false, "");
        }

        public ScreenDataAck(int nBytes)
        {
            super(12, false, "");

            // The count travels as an unsigned short, which limits it to 0..65535.
            if ((nBytes < 0) || (nBytes > 65535))
                throw new IllegalArgumentException(
                    "ACK bytes outside range 0..65535: " + nBytes
                );

            bytesReceived = nBytes;
        }

        public int getBytes()
        {
            return bytesReceived;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            bytesReceived = 0;
            bytesReceived = strm.readUnsignedShort(); // 2 bytes
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            // writeShort keeps the low 16 bits and parse reads them back unsigned, so 65535
            // survives the round trip.
            strm.writeShort(bytesReceived);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleScreenDataAck(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + " Bytes=" + bytesReceived;
        }

    }

    //--------------------------------------------------------------------------
    // Cursor Message Type (13)    
    //--------------------------------------------------------------------------


    /**
     * The <code>Cursor</code> message carries the cursor position and,
     * optionally, a cursor ID and cursor image.
     */
    public static final class Cursor extends AppShareMessage
    {

        //-----------------------
        // Attributes & Accessors
        //-----------------------

        /**
         * <code>PIXMAP_16</code> indicates that image data is encoded as an
         * array of <code>short</code>s each represented in big-endian format.
         */
        public static final byte PIXMAP_16 = 1;

        /**
         * <code>PIXMAP_32</code> indicates that image data is encoded as an
         * array of <code>int</code>s each represented in big-endian format.
         */
        public static final byte PIXMAP_32 = 2;

        /**
         * -1 marks absent fields: x and y before they are set, id when no ID was sent, and width
         * and height when no image was sent.
         */
        private short  x = -1, y = -1, id = -1;
        private short  width = -1, height = -1;
        private byte   mode = 0;
        private short  hotX = -1, hotY = -1;
        private byte[] data = null;

        /**
         * Constructs an empty <code>Cursor</code> message object prior to
         * parsing.
         */
        public Cursor()
        {
            super(13, false, "");
        }

        /**
         * Constructs a position-only <code>Cursor</code> message object with
         * the cursor position as specified.
         * 
         * @param cursorX
         *            the X position to display the cursor
         * @param cursorY
         *            the Y position to display the cursor
         */
        public Cursor(short cursorX, short cursorY)
        {
            super(13, false, "");

            // Coordinates are checked against the 12-bit range that encodeUInt12Pair can carry.
            if ((cursorX < 0) || (cursorX > 4095))
                throw new IllegalArgumentException(
                    "X coordinate outside range 0..4095: " + cursorX
                );

            if ((cursorY < 0) || (cursorY > 4095))
                throw new IllegalArgumentException(
                    "Y coordinate outside range 0..4095: " + cursorY
                );

            x = cursorX;
            y = cursorY;
        }

        /**
         * Constructs a position-only <code>Cursor</code> message object with
         * the cursor position as specified.
         * 
         * @param cursorPos the position to display the cursor
         */
        public Cursor(Point cursorPos)
        {
            this((short)cursorPos.x, (short)cursorPos.y);
        }

        /**
         * Constructs a position plus ID <code>Cursor</code> message object with
         * the ID and position as specified.
         * 
         * @param cursorX
         *            the X position to display the cursor
         * @param cursorY
         *            the Y position to display the cursor
         * @param anID
         *            the ID for this cursor
         */
        public Cursor(short cursorX, short cursorY, short anID)
        {
            this(cursorX, cursorY);

            // The ID must fit the single optional byte that follows the position.
            if ((anID < 0) || (anID > 255))
                throw new IllegalArgumentException(
                    "Cursor ID outside range 0..255: " + anID
                );

            id = anID;
        }

        /**
         * Constructs a position plus ID <code>Cursor</code> message object with
         * the ID and position as specified.
         * 
         * @param cursorPos  the position to display the cursor
         * @param anID       the ID for this cursor
         */
        public Cursor(Point cursorPos, short anID)
        {
            this((short)cursorPos.x, (short)cursorPos.y, anID);
        }

        /**
         * Constructs a complete <code>Cursor</code> object with an ID, position,
         * and cursor image already encoded as bytes in mode <code>m</code>.
         * 
         * @param cursorX
         *            the X position to display the cursor
         * @param cursorY
         *            the Y position to display the cursor
         * @param anID
         *            the ID for this cursor
         * @param w
         *            width in pixels of the cursor visual
         * @param h
         *            height in pixels of the cursor visual
         */
        public Cursor(
                short cursorX, short cursorY,
                short anID,
                int w, int h, int m, int hotSpotX, int hotSpotY,
                byte[] cursorImg
            )
        {
            this(cursorX, cursorY, anID);
            setImageData(w, h, m, hotSpotX, hotSpotY, cursorImg);
        }

        /**
         * Constructs a complete <code>Cursor</code> object with an ID, position,
         * and cursor image already encoded as bytes in mode <code>m</code>.
         * 
         * @param cursorPos the position to display the cursor
         * @param anID      the ID for this cursor
         * @param w         width in pixels of the cursor visual
         * @param h         height in pixels of the cursor visual
         */
        public Cursor(
                Point cursorPos,
                short anID,
                int w, int h, int m, int hotSpotX, int hotSpotY,
                byte[] cursorImg
            )
        {
            this((short)cursorPos.x, (short)cursorPos.y, anID);
            setImageData(w, h, m, hotSpotX, hotSpotY, cursorImg);
        }

        /**
         * Constructs a complete <code>Cursor</code> object with an ID, position,
         * and cursor image.  The pixel mode for this constructor is <code>PIXMAP_16</code>.
         * 
         * @param cursorX
         *            the X position to display the cursor
         * @param cursorY
         *            the Y position to display the cursor
         * @param anID
         *            the ID for this cursor
         * @param w
         *            width in pixels of the cursor visual
         * @param h
         *            height in pixels of the cursor visual
         */
        public Cursor(
                short cursorX, short cursorY,
                short anID,
                int w, int h, int hotSpotX, int hotSpotY,
                short[] cursorImg
            )
        {
            this(cursorX, cursorY, anID);
            setImageData(w, h, hotSpotX, hotSpotY, cursorImg);
        }

        /**
         * Constructs a complete <code>Cursor</code> object with an ID, position,
         * and cursor image.  The pixel mode for this constructor is <code>PIXMAP_16</code>.
         * 
         * @param cursorPos
         *            the position to display the cursor
         * @param anID
         *            the ID for this cursor
         * @param w
         *            width in pixels of the cursor visual
         * @param h
         *            height in pixels of the cursor visual
         */
        public Cursor(
                Point cursorPos,
                short anID,
                int w, int h, int hotSpotX, int hotSpotY,
                short[] cursorImg
            )
        {
            this((short)cursorPos.x, (short)cursorPos.y, anID);
            setImageData(w, h, hotSpotX, hotSpotY, cursorImg);
        }

        /**
         * Constructs a complete <code>Cursor</code> object with an ID, position,
         * and cursor image.  The pixel mode for this constructor is <code>PIXMAP_32</code>.
         * 
         * @param cursorX
         *            the X position to display the cursor
         * @param cursorY
         *            the Y position to display the cursor
         * @param anID the ID for this cursor
         * @param w
         *            width in pixels of the cursor visual
         * @param h
         *            height in pixels of the cursor visual
         */
        public Cursor(
                short cursorX, short cursorY,
                short anID,
                int w, int h, int hotSpotX, int hotSpotY,
                int[] cursorImg
            )
        {
            this(cursorX, cursorY, anID);
            setImageData(w, h, hotSpotX, hotSpotY, cursorImg);
        }

        /**
         * Constructs a complete <code>Cursor</code> object with an ID, position,
         * and cursor image.  The pixel mode for this constructor is <code>PIXMAP_32</code>.
         * 
         * @param cursorPos
         *            the position to display the cursor
         * @param anID
         *            the ID for this cursor
         * @param w
         *            width in pixels of the cursor visual
         * @param h
         *            height in pixels of the cursor visual
         */
        public Cursor(
                Point cursorPos,
                short anID,
                int w, int h, int hotSpotX, int hotSpotY,
                int[] cursorImg
            )
        {
            this((short)cursorPos.x, (short)cursorPos.y, anID);
            setImageData(w, h, hotSpotX, hotSpotY, cursorImg);
        }

        /**
         * Returns the positon of this cursor.
         *
         * @return the position of this cursor
         */
        public Point getPos()
        {
            return new Point(x, y);
        }

        /**
         * Returns the X positon of this cursor.
         *
         * @return the X positon of this cursor
         */
        public short getX()
        {
            return x;
        }

        /**
         * Returns the Y positon of this cursor.
         *
         * @return the Y positon of this cursor
         */
        public short getY()
        {
            return y;
        }

        /**
         * Indicates whether this cursor message has an ID in addition to
         * coordinates, i.e. whether the ID is in the range 0..255.
         * 
         * @return <code>true</code> if this cursor operation has an ID field
         */
        public boolean hasID()
        {
            // The -1 default, and any value outside one unsigned byte, counts as no ID.
            return (id >= 0) && (id < 256);
        }

        /**
         * Returns the ID of this cursor. If the ID is negative, it is considered
         * invalid.
         *
         * @return the ID of this cursor
         */
        public short getID()
        {
            return id;
        }

        /**
         * Indicates whether this cursor message has cursor image data.
         * 
         * @return <code>true</code> if this cursor operation has image data
         */
        public boolean hasImage()
        {
            return data != null;
        }

        /**
         * Returns the size of the cursor image in this operation.
         *
         * @return the size of the cursor image
         */
        public Dimension getDim()
        {
            return new Dimension(width, height);
        }

        /**
         * Returns the width of the cursor image in this operation.
         *
         * @return the width of the cursor image
         */
        public short getWidth()
        {
            return width;
        }

        /**
         * Returns the height of the cursor image in this operation.
         *
         * @return the height of the cursor image
         */
        public short getHeight()
        {
            return height;
        }

        /**
         * Returns the mode (pixel encoding) of this cursor message if an image
         * is present, such as <code>PIXMAP_16</code> or <code>PIXMAP_32</code>.
         *
         * @return the mode of the cursor image
         */
        public byte getMode()
        {
            return mode;
        }

        /**
         * Returns the hotspot of the cursor image in this operation.
         *
         * @return the hotspot of the cursor image
         */
        public Point getHotSpot()
        {
            return new Point(hotX, hotY);
        }

        /**
         * Returns the hotspot X coordinate of the cursor image in this
         * operation.
         *
         * @return the hotspot X coordinate of the cursor image in this
         * operation.
         */
        public short getHotSpotX()
        {
            return hotX;
        }

        /**
         * Returns the hotspot Y coordinate of the cursor image in this
         * operation.
         *
         * @return the hotspot Y coordinate of the cursor image in this
         * operation.
         */
        public short getHotSpotY()
        {
            return hotY;
        }

        /**
         * Returns a reference to the encoded image data in this operation.
         *
         * @return a reference to the image data in encoded format.
         * 
         * @see #getImageDataShort()
         * @see #getImageDataInt()
         */
        public byte[] getImageData()
        {
            return data;
        }

        /**
         * Returns a freshly converted <code>short</code> copy of the
         * image data in this operation if the <code>mode</code> is
         * <code>PIXMAP_16</code>.
         *
         * @return the converted image data, or <code>null</code> on error.
         * @throws RuntimeException if this method is called when the
         *         <code>mode</code> is not <code>PIXMAP_16</code>.
         */
        public short[] getImageDataShort()
        {
            // The mode must match the requested element width. getImageDataInt is the PIXMAP_32
            // counterpart.
            if (mode != PIXMAP_16)
                throw new RuntimeException("Incompatible pixel encoding");

            // Two big-endian bytes make one pixel, and an odd trailing byte is ignored.
            short[]  result = new short[data.length / 2];

            try
            {
                ByteArrayInputStream   bistrm = new ByteArrayInputStream(data);
                DataInputStream        strm   = new DataInputStream(bistrm);

                for (int ix = 0; ix < result.length; ++ix)
                {
                    result[ix] = strm.readShort();
                }

                return result;
            }
            catch (Exception ex)
            {
                LogSupport.exception(this, "getImageDataShort", ex, true);
                return null;
            }
        }

        /**
         * Returns a freshly converted <code>int</code> copy of the
         * image data in this operation if the <code>mode</code> is
         * <code>PIXMAP_32</code>.
         *
         * @return a converted <code>int</code> copy of the cursor image, or
         *         <code>null</code> on error.
         * @throws RuntimeException if this method is called when the
         *         <code>mode</code> is not <code>PIXMAP_32</code>.
         */
        public int[] getImageDataInt()
        {
            if (mode != PIXMAP_32)
                throw new RuntimeException("Incompatible pixel encoding");

            // Four big-endian bytes make one pixel, and bytes beyond a multiple of four are
            // ignored.
            int[]    result = new int[data.length / 4];

            try
            {
                ByteArrayInputStream   bistrm = new ByteArrayInputStream(data);
                DataInputStream        strm   = new DataInputStream(bistrm);

                for (int ix = 0; ix < result.length; ++ix)
                {
                    result[ix] = strm.readInt();
                }

                return result;
            }
            catch (Exception ex)
            {
                LogSupport.exception(this, "getImageDataShort", ex, true);
                return null;
            }
        }

        /**
         * @see AppShareMessage#getWindowLength()
         */
        public int getWindowLength()
        {
            // This counts 3 position bytes, 1 ID byte when an ID is present, and the pixel bytes.
            return 3 + (hasID() ? 1 : 0) + (hasImage() ? data.length : 0);
        }

        /**
         * Initializes the data required for the image portions of this
         * cursor message.  The array referenced by <code>cursorImg</code> is
         * stored by reference.
         * 
         * @param w         width of the cursor visual
         * @param h         height of the cursor visual
         * @param m         Mode (pixel encoding) for the cursor image
         * @param hotSpotX  hotspot X coordinate
         * @param hotSpotY  hotspot Y coordinate
         * @param cursorImg cursor image data pixels to display
         */
        public void setImageData(
                int w, int h,
                int m, int hotSpotX, int hotSpotY,
                byte[] cursorImg
            )
        {
            // Width and height are sent minus one in a byte, hence the range 1..256. Mode and each
            // hot-spot coordinate take one byte each, hence 0..255.
            if ((w < 1) || (w > 256))
                throw new IllegalArgumentException(
                    "Cursor width outside range 1..256: " + w
                );

            if ((h < 1) || (h > 256))
                throw new IllegalArgumentException(
                    "Cursor height outside range 1..256: " + h
                );

            if ((m < 0) || (m > 255))
                throw new IllegalArgumentException(
                    "Cursor mode invalid: " + m
                );

            if ((hotSpotX < 0) || (hotSpotX > 255))
                throw new IllegalArgumentException(
                    "Hot spot X outside range 0..255: " + hotSpotX
                );

            if ((hotSpotY < 0) || (hotSpotY > 255))
                throw new IllegalArgumentException(
                    "Hot spot Y outside range 0..255: " + hotSpotY
                );

            width = (short)w;
            height = (short)h;
            mode = (byte)m;
            hotX = (short)hotSpotX;
            hotY = (short)hotSpotY;
            // The array is stored by reference, unlike the short[] and int[] overloads, which
            // build a new array.
            data = cursorImg;
        }

        /**
         * Initializes the data required for the image portions of this cursor
         * message.  The pixel mode is set to <code>PIXMAP_16</code> and the
         * pixels are converted to bytes in big-endian format.
         * The original array is unaffected by this method.
         * 
         * @param w width of the cursor visual
         * @param h height of the cursor visual
         * @param hotSpotX hotspot X coordinate
         * @param hotSpotY hotspot Y coordinate
         * @param cursorImg cursor image data pixels to display
         */
        public void setImageData(
                int w, int h,
                int hotSpotX, int hotSpotY,
                short[] cursorImg
            )
        {
            if ((w < 1) || (w > 256))
                throw new IllegalArgumentException(
                    "Cursor width outside range 1..256: " + w
                );

            if ((h < 1) || (h > 256))
                throw new IllegalArgumentException(
                    "Cursor height outside range 1..256: " + h
                );

            if ((hotSpotX < 0) || (hotSpotX > 255))
                throw new IllegalArgumentException(
                    "Hot spot X outside range 0..255: " + hotSpotX
                );

            if ((hotSpotY < 0) || (hotSpotY > 255))
                throw new IllegalArgumentException(
                    "Hot spot Y outside range 0..255: " + hotSpotY
                );

            width = (short)w;
            height = (short)h;
            mode = PIXMAP_16;
            hotX = (short)hotSpotX;
            hotY = (short)hotSpotY;

            try
            {
                // Each short becomes two big-endian bytes, so 0x1234 is stored as 12 34 and a
                // 16x16 cursor needs 512 bytes.
                ByteArrayOutputStream   bostrm = new ByteArrayOutputStream(cursorImg.length * 2);
                DataOutputStream        strm   = new DataOutputStream(bostrm);

                for (int ix = 0; ix < cursorImg.length; ++ix)
                    strm.writeShort(cursorImg[ix]);

                strm.flush();
                data = bostrm.toByteArray();
            }
            catch (IOException ex)
            {
                // data is cleared before throwing, so hasImage reports no image after a failure.
                data = null;
                throw new RuntimeException(
                    "I/O error storing cursor image shorts to byte array: " + ex
                );
            }
        }

        /**
         * Initializes the data required for the image portions of this cursor
         * message.  The pixel mode is set to <code>PIXMAP_32</code> and the
         * pixels are converted to bytes in big-endian format.
         * The original array is unaffected by this method.
         * 
         * @param w width of the cursor visual
         * @param h height of the cursor visual
         * @param hotSpotX hotspot X coordinate
         * @param hotSpotY hotspot Y coordinate
         * @param cursorImg cursor image data pixels to display
         */
        public void setImageData(
                int w, int h,
                int hotSpotX, int hotSpotY,
                int[] cursorImg
            )
        {
            if ((w < 1) || (w > 256))
                throw new IllegalArgumentException(
                    "Cursor width outside range 1..256: " + w
                );

            if ((h < 1) || (h > 256))
                throw new IllegalArgumentException(
                    "Cursor height outside range 1..256: " + h
                );

            if ((hotSpotX < 0) || (hotSpotX > 255))
                throw new IllegalArgumentException(
                    "Hot spot X outside range 0..255: " + hotSpotX
                );

            if ((hotSpotY < 0) || (hotSpotY > 255))
                throw new IllegalArgumentException(
                    "Hot spot Y outside range 0..255: " + hotSpotY
                );

            width = (short)w;
            height = (short)h;
            mode = PIXMAP_32;
            hotX = (short)hotSpotX;
            hotY = (short)hotSpotY;

            try
            {
                // Each int becomes four big-endian bytes, so a 32x32 cursor needs 4096 bytes.
                ByteArrayOutputStream   bostrm = new ByteArrayOutputStream(cursorImg.length * 4);
                DataOutputStream        strm   = new DataOutputStream(bostrm);

                for (int ix = 0; ix < cursorImg.length; ++ix)
                    strm.writeInt(cursorImg[ix]);

                strm.flush();
                data = bostrm.toByteArray();
            }
            catch (IOException ex)
            {
                data = null;

                throw new RuntimeException(
                    "I/O error storing cursor image shorts to byte array: " + ex
                );
            }
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            // Fields are reset to -1 first, so a body that stops after the position or the ID
            // leaves the later parts marked absent.
            short[] pair = new short[2];
            y = -1;
            x = -1;
            id = -1;
            data = null;
            height = -1;
            width = -1;

            // Bytes 1 to 3

            parseUInt12Pair(strm, pair);
            x = pair[0];
            y = pair[1];

            // The body length decides the variant: 3 bytes is a position only, 4 bytes adds an ID,
            // and anything longer adds an image header and pixels.
            if (strm.available() == 0)
                return;

            // Optional Byte 4

            id = (short)strm.readUnsignedByte();

            // Width and height are sent minus one so that 1..256 fits in a byte: 0 on the wire
            // means 1, and 255 means 256.
            if (strm.available() == 0)
                return;

            // Byte 5

            width = (short)(strm.readUnsignedByte() + 1);

            // Byte 6

            height = (short)(strm.readUnsignedByte() + 1);

            // Byte 7

            mode = strm.readByte();

            // Byte 8

            hotX = (short)strm.readUnsignedByte();

            // Byte 9

            hotY = (short)strm.readUnsignedByte();

            // Bytes 10 through n

            data = new byte[strm.available()];
            // The pixel data runs to the end of the body with no length field. Its layout follows
            // mode: two bytes per pixel for PIXMAP_16, four for PIXMAP_32.
            strm.readFully(data);
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            encodeUInt12Pair(strm, x, y);

            // hasID is false for the -1 default, so a position-only message stays at 3 bytes.
            if (hasID())
                strm.writeByte(id);

            // The image is written only when data is present and non-empty. Its header is 5 bytes:
            // width-1, height-1, mode, hotX, hotY.
            if (hasImage() && (width >= 0) && (height >= 0) && (data.length > 0))
            {
                // writeByte keeps the low 8 bits, so a width of 256 is sent as 255, which is 0xFF.
                strm.writeByte(width - 1);
                strm.writeByte(height - 1);
                strm.writeByte(mode);
                strm.writeByte(hotX);
                strm.writeByte(hotY);
                strm.write(data, 0, data.length);
            }
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleCursor(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            StringBuffer   result = new StringBuffer(80);

            result.append(super.toString() + " Pos=" + x + "," + y);

            if (hasID())
                result.append(" ID=" + id);

            if (hasImage())
            {
                result.append(" Dim=" + width + "x" + height);
                result.append(" Mode=" + mode);
                result.append(" HotSpot=" + hotX + "," + hotY);

                if (AppShareDebug.VERBOSE.show())
                    result.append(" Data=" + encodeHexBytes(data));
                else
                    result.append(" Data=" + data.length + " bytes");
            }

            return result.toString();
        }

    }

    //--------------------------------------------------------------------------
    // Control Message Type (14)
    //--------------------------------------------------------------------------

    /**
     * The Control message names the user who is to take control.
     */
    public static final class Control extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private short userID = 0;

        public Control()
        {
            super(14, true, "control");
        }

        /**
         * Creates a Control message explicitly setting the user address to take
         * control.
         *
         * @param toUser the address of user to take control
         */
        public Control(short toUser)
        {
            super(14, true, "control");
            userID = toUser;
        }

        /**
         * Returns the address of the user who is taking control in this
         * message.
         *
         * @return the address of the user who is taking control
         */
        public short getUser()
        {
            return userID;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            userID = 0;
            userID = strm.readShort(); // 2 bytes
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            strm.writeShort(userID);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleControl(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + " User=" + userID;
        }

    }

    //--------------------------------------------------------------------------
    // Release Message Type (15)    
    //--------------------------------------------------------------------------

    /**
     * The Release message releases control.  It carries no data.
     */
    public static final class Release extends AppShareMessage
    {
        public Release()
        {
            super(15, true, "release");
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleRelease(this);
        }

    }

    //--------------------------------------------------------------------------
    // Revoke Message Type (16)    
    //--------------------------------------------------------------------------

    /**
     * The Revoke message revokes control.  It carries no data.
     */
    public static final class Revoke extends AppShareMessage
    {
        public Revoke()
        {
            super(16, true, "revoke");
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleRevoke(this);
        }

    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    // Mouse Base Class -- common position, button and modifier encoding
    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------


    /**
     * Base class for the mouse messages, holding the mouse position, button
     * and modifier key state.
     */
    public abstract static class Mouse extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        protected short  x = 0, y = 0;
        protected short  x1 = 0, y1 = 0;
        protected int    buttonNumber = 0;
        protected boolean shiftDown = false;
        protected boolean altDown = false;
        protected boolean controlDown = false;
        protected boolean metaDown = false;

        protected static final byte SHIFT_MASK = 0x04;
        protected static final byte CONTROL_MASK = 0x08;
        protected static final byte ALT_MASK = 0x10;
        protected static final byte META_MASK = 0x20;

        /**
         * Constructs an empty, default mouse message.
         * 
         * @param cmd      the command code for the resulting message.
         */
        protected Mouse(int cmd)
        {
            super(cmd, false, "");
        }

        /**
         * Constructs a simple mouse message that indicates positioning of the mouse.
         * 
         * @param cmd   the command code for the resulting message.
         * @param posX  the host screen X coordinate of the mouse position.
         * @param posY  the host screen Y coordinate of the mouse position.
         */
        protected Mouse(int cmd, int posX, int posY)
        {
            super(cmd, false, "");

            if ((posX < 0) || (posX > 4095))
                throw new IllegalArgumentException(
                    "X coordinate outside range 0..4095: " + posX
                );

            if ((posY < 0) || (posY > 4095))
                throw new IllegalArgumentException(
                    "Y coordinate outside range 0..4095: " + posY
                );

            x = (short)posX;
            y = (short)posY;
        }

        /**
         * Constructs a mouse message with the position, button and modifier keys.
         * 
         * @param cmd           the command code for the resulting message.
         * @param posX          the host screen X coordinate of the mouse position.
         * @param posY          the host screen Y coordinate of the mouse position.
         * @param whichBtn      indicates which button was depressed
         * @param shift         indicates that a SHIFT key was down.
         * @param alt           indicates that an ALT key was down.
         * @param control       indicates that a CONTROL key was down.
         * @param meta          indicates that a META key was down.
         */
        protected Mouse(
                int cmd,
                int posX, int posY,
                int whichBtn,
                boolean shift, boolean alt,
                boolean control, boolean meta
            )
        {
            this(cmd, posX, posY);

            buttonNumber = whichBtn;
            shiftDown = shift;
            altDown = alt;
            controlDown = control;
            metaDown = meta;
        }

        /**
         * Returns the mouse position held in this message.
         * 
         * @return the mouse position held in this message
         */
        public Point getPos()
        {
            return new Point(x, y);
        }

        /**
         * Returns the mouse X position held in this message.
         * 
         * @return the mouse X position held in this message
         */
        public short getX()
        {
            return x;
        }

        /**
         * Returns the mouse Y position held in this message.
         * 
         * @return the mouse Y position held in this message
         */
        public short getY()
        {
            return y;
        }

        /**
         * Returns the button number that changed state.
         * 
         * @return the button number that changed state
         */
        public int getButton()
        {
            return buttonNumber;
        }

        /**
         * Indicates whether the 'shift' modifier was depressed.
         * 
         * @return <code>true</code> if the 'shift' modifier was depressed.
         */
        public boolean isShift()
        {
            return shiftDown;
        }

        /**
         * Indicates whether the 'alt' modifier was depressed.
         * 
         * @return <code>true</code> if the 'alt' modifier was depressed.
         */
        public boolean isAlt()
        {
            return altDown;
        }

        /**
         * Indicates whether the 'control' modifier was depressed.
         * 
         * @return <code>true</code> if the 'control' modifier was depressed.
         */
        public boolean isControl()
        {
            return controlDown;
        }

        /**
         * Indicates whether the 'meta' modifier was depressed.
         * 
         * @return <code>true</code> if the 'meta' modifier was depressed.
         */
        public boolean isMeta()
        {
            return metaDown;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            // This reads only the three position bytes. Subclasses with an info byte read that
            // byte first and then call this method, so on the wire the position always comes after
            // the info byte.
            short[] pair = new short[2];
            y = 0;
            x = 0;

            // Bytes 1 to 3

            parseUInt12Pair(strm, pair);
            x = pair[0];
            y = pair[1];
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            encodeUInt12Pair(strm, x, y);
            // Note! x&y are 12bit values(0..4095)
        }

        /**
         * Parses and stores the modifier keys specified by the <code>info</code> parameter.
         * 
         * @param info byte containing the modifier information.
         */
        protected void parseModifiers(byte info)
        {
            // The modifier bits sit above the two button bits: 0x04 shift, 0x08 control, 0x10 alt,
            // 0x20 meta. That leaves bits 6 and 7 free for the MouseClick click count.
            shiftDown = (info & SHIFT_MASK) != 0;
            altDown = (info & ALT_MASK) != 0;
            controlDown = (info & CONTROL_MASK) != 0;
            metaDown = (info & META_MASK) != 0;
        }

        /**
         * Encodes the internally stored modifier keys into a byte.
         * 
         * @return a byte containing the modifier information.
         */
        protected byte encodeModifiers()
        {
            byte info = 0;

            if (shiftDown)
                info |= SHIFT_MASK;

            if (altDown)
                info |= ALT_MASK;

            if (controlDown)
                info |= CONTROL_MASK;

            if (metaDown)
                info |= META_MASK;

            return info;
        }

        /**
         * Parses and stores the button specified by the <code>info</code> parameter.
         * 
         * @param info byte containing the button information.
         */
        protected void parseButton(byte info)
        {
            // Bits 0 and 1 of the info byte hold the button, so only buttons 0 to 3 are
            // representable. encodeButton masks the same way, which means button 4 would be sent
            // as 0.
            buttonNumber = (info >> 0) & 0x03;
        }

        /**
         * Encodes the internally stored button into a byte.
         * 
         * @return a byte containing the button information.
         */
        protected byte encodeButton()
        {
            return (byte)((buttonNumber << 0) & 0x03);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + " Pos=" + x + "," + y;
        }
        
        /**
         * Returns a string representation of the mouse button number.
         * 
         * @return a string representation of the mouse button number
         */
        protected String buttonToString()
        {
            return " Btn=" + buttonNumber;
        }
        
        /**
         * Returns a string representation of the modifiers keys.
         * 
         * @return a string representation of the modifiers keys.
         */
        protected String modifiersToString()
        {
            StringBuffer    result = new StringBuffer(24);
            
            if (shiftDown)
                result.append(" Shift");
            
            if (altDown)
                result.append(" Alt");
            
            if (controlDown)
                result.append(" Control");
            
            if (metaDown)
                result.append(" Meta");
            
            return result.toString();
        }

    }

    //--------------------------------------------------------------------------
    // MouseMove Message Type (17)    
    //--------------------------------------------------------------------------

    /**
     * The MouseMove message carries a new mouse position.
     */
    public static final class MouseMove extends Mouse
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        /**
         * Constructs an empty, default mouse move message.
         */
        public MouseMove()
        {
            // MouseMove has no info byte. Its body is only the three position bytes handled by
            // Mouse.parse and Mouse.encode, so the button and modifier fields keep their defaults.
            super(17);
        }

        /**
         * Constructs a mouse move message that indicates the mouse has changed
         * position.
         * 
         * @param posX  the host screen X coordinate of the mouse position.
         * @param posY  the host screen Y coordinate of the mouse position.
         */
        public MouseMove(int posX, int posY)
        {
            super(17, posX, posY);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleMouseMove(this);
        }

    }


    //--------------------------------------------------------------------------
    // MouseUp Message Type (19)    
    //--------------------------------------------------------------------------

    /**
     * The MouseUp message carries a button release with its position and
     * modifier keys.
     */
    public static final class MouseUp extends Mouse
    {
        public MouseUp()
        {
            super(19);
        }

        /**
         * Constructs a mouse up message that indicates the state of the modifier keys.
         * 
         * @param whichBtn      indicates which button was released
         * @param shift         indicates that a SHIFT key was down.
         * @param alt           indicates that an ALT key was down.
         * @param control       indicates that a CONTROL key was down.
         * @param meta          indicates that a META key was down.
         * @param posX          the host screen X coordinate of the mouse position.
         * @param posY          the host screen Y coordinate of the mouse position.
         */
        public MouseUp(
                int whichBtn,
                boolean shift, boolean alt,
                boolean control, boolean meta,
                int posX, int posY
            )
        {
            super(19, posX, posY, whichBtn, shift, alt, control, meta);
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            buttonNumber = 0;
            metaDown = false;
            controlDown = false;
            altDown = false;
            shiftDown = false;
            y = 0;
            x = 0;

            // Byte 1

            byte info = strm.readByte();

            // Button and modifiers share the single info byte that comes before the three position
            // bytes. That byte must be read before super.parse consumes the position, matching
            // encode, which writes it before calling super.encode.
            parseButton(info);
            parseModifiers(info);

            // Bytes 2 to 4

            super.parse(strm);
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            byte info = encodeButton();

            info |= encodeModifiers();

            // The info byte goes first and the 12-bit position pair follows, making a 4-byte body
            // that MouseUp.parse reads back in the same order.
            strm.writeByte(info);
            super.encode(strm);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleMouseUp(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + buttonToString() + modifiersToString();
        }

    }

    //--------------------------------------------------------------------------
    // MouseDown Message Type (18)    
    //--------------------------------------------------------------------------

    /**
     * The MouseDown message carries a button press with its position and
     * modifier keys.
     */
    public static final class MouseDown extends Mouse
    {
        public MouseDown()
        {
            super(18);
        }

        /**
         * Constructs a mouse down message that indicates the state of the modifier keys.
         * 
         * @param whichBtn      indicates which button was depressed
         * @param shift         indicates that a SHIFT key was down.
         * @param alt           indicates that an ALT key was down.
         * @param control       indicates that a CONTROL key was down.
         * @param meta          indicates that a META key was down.
         * @param posX          the host screen X coordinate of the mouse position.
         * @param posY          the host screen Y coordinate of the mouse position.
         */
        public MouseDown(
                int    whichBtn,
                boolean shift, boolean alt,
                boolean control, boolean meta,
                int posX, int posY
            )
        {
            super(18, posX, posY, whichBtn, shift, alt, control, meta);
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            buttonNumber = 0;
            metaDown = false;
            controlDown = false;
            altDown = false;
            shiftDown = false;
            y = 0;
            x = 0;

            // Byte 1

            byte info = strm.readByte();

            parseButton(info);
            parseModifiers(info);

            // Bytes 2 to 4

            super.parse(strm);
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            byte info = encodeButton();

            info |= encodeModifiers();

            // Same layout as MouseUp: the info byte and then the position pair, 4 bytes in all.
            strm.writeByte(info);
            super.encode(strm);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleMouseDown(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + buttonToString() + modifiersToString();
        }

    }

    //--------------------------------------------------------------------------
    // MouseDrag Message Type (21)    
    //--------------------------------------------------------------------------

    /**
     * The MouseDrag message carries a drag from a start point to an end
     * point with the button and modifier keys.
     */
    public static final class MouseDrag extends Mouse
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private short    x1 = 0, y1 = 0;

        public MouseDrag()
        {
            super(21);
        }

        /**
         * Constructs a mouse drag message that indicates the state of the modifier keys and the start- and end-points of the drag.
         * 
         * @param whichBtn      indicates which button was depressed
         * @param shift         indicates that a SHIFT key was down.
         * @param alt           indicates that an ALT key was down.
         * @param control       indicates that a CONTROL key was down.
         * @param meta          indicates that a META key was down.
         * @param startX        the X component of the drag start point.
         * @param startY        the Y component of the drag start point.
         * @param endX          the X component of the drag end point.
         * @param endY          the Y component of the drag end point.
         */
        public MouseDrag(
                int whichBtn,
                boolean shift, boolean alt,
                boolean control, boolean meta,
                int startX, int startY,
                int endX, int endY
            )
        {
            super(21, startX, startY, whichBtn, shift, alt, control, meta);

            if ((endX < 0) || (endX > 4095))
                throw new IllegalArgumentException(
                    "X coordinate outside range 0..4095: " + endX
                );

            if ((endY < 0) || (endY > 4095))
                throw new IllegalArgumentException(
                    "Y coordinate outside range 0..4095: " + endY
                );

            x1 = (short)endX;
            y1 = (short)endY;
        }

        /**
         * Returns the <EM>end</EM> position of the drag event.
         * 
         * @return the position of the drag event.
         */
        public Point getEndPos()
        {
            return new Point(x1, y1);
        }

        /**
         * Returns the X component of the drag <EM>end</EM> position.
         * 
         * @return the X component of the drag position.
         */
        public short getEndX()
        {
            return x1;
        }

        /**
         * Returns the Y component of the drag <EM>end</EM> position.
         * 
         * @return the Y component of the drag position.
         */
        public short getEndY()
        {
            return y1;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            short[] pair = new short[2];
            buttonNumber = 0;
            metaDown = false;
            controlDown = false;
            altDown = false;
            shiftDown = false;
            y = 0;
            x = 0;
            y1 = 0;
            x1 = 0;

            // Byte 1

            byte info = strm.readByte();

            // A drag has the same info byte and start position as the other mouse messages, with
            // the end point added after them.
            parseButton(info);
            parseModifiers(info);

            // Bytes 2 to 4

            super.parse(strm);

            // Bytes 5 to 7

            parseUInt12Pair(strm, pair);
            // The end point follows the start position as a second 12-bit pair (bytes 5 to 7), so
            // a drag body is always 7 bytes.
            x1 = pair[0];
            y1 = pair[1];
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            byte info = encodeButton();

            info |= encodeModifiers();

            // The write order must match parse: info byte, start pair through super.encode, then
            // the end pair.
            strm.writeByte(info);
            super.encode(strm);
            encodeUInt12Pair(strm, x1, y1);
            // Note! x&y are 12bit values(0..4095)
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleMouseDrag(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + " Dest=" + x1 + "," + y1 + buttonToString() + modifiersToString();
        }

    }


    //--------------------------------------------------------------------------
    // MouseClick Message Type (20)    
    //--------------------------------------------------------------------------

    /**
     * The MouseClick message carries a click with its position, button,
     * modifier keys and click count (1..4).
     */
    public static final class MouseClick extends Mouse
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private int      clickCount = 0;

        public MouseClick()
        {
            super(20);
        }

        /**
         * Constructs a mouse click message that indicates the state of the modifier keys and position and click-count of the click.
         * 
         * @param whichBtn      indicates which button was depressed
         * @param numClicks     indicates the number of clicks.
         * @param shift         indicates that a SHIFT key was down.
         * @param alt           indicates that an ALT key was down.
         * @param control       indicates that a CONTROL key was down.
         * @param meta          indicates that a META key was down.
         * @param posX          the X coordinate the click occurred at.
         * @param posY          the Y coordinate the click occurred at.
         */
        public MouseClick(
                int whichBtn, int numClicks,
                boolean shift, boolean alt,
                boolean control, boolean meta,
                int posX, int posY
            )
        {
            super(20, posX, posY, whichBtn, shift, alt, control, meta);
            clickCount = numClicks;
        }

        int getCount()
        {
            return clickCount;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            buttonNumber = 0;
            metaDown = false;
            controlDown = false;
            altDown = false;
            shiftDown = false;
            y = 0;
            x = 0;

            // Byte 1

            byte info = strm.readByte();

            // The click count is taken from the same info byte as the button and modifiers, so all
            // three are decoded from this one read before the position.
            parseButton(info);
            parseModifiers(info);

            // Bits 6 and 7 hold the click count minus one. The info byte is signed, so for counts
            // 3 and 4 the shift sign-extends. The mask discards those extra bits: 0xC0 is -64, -64
            // >> 6 is -1, masked to 3, giving a count of 4.
            clickCount = (info >> 6) & 0x03;
            clickCount++; // +1 to convert to 1-based count

            // Bytes 2 to 4

            super.parse(strm);
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            byte info = encodeButton();

            info |= encodeModifiers();
            // Storing count - 1 in two bits means only counts 1 to 4 round-trip: a count of 5 is
            // decoded as 1, and 0 as 4. Example: button 1 with shift and a double click gives 0x01
            // | 0x04 | 0x40 = 0x45.
            info |= (byte)((clickCount - 1) & 0x03) << 6;

            // The body is the info byte followed by the position pair, 4 bytes, the same size as
            // MouseUp and MouseDown.
            strm.writeByte(info);
            super.encode(strm);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleMouseClick(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + buttonToString() + modifiersToString() + " Count=" + clickCount;
        }

    }

    //--------------------------------------------------------------------------
    // Key Message Type (22)    
    //--------------------------------------------------------------------------

    /**
     * The Key message carries a key code, the character it produced and
     * whether the key went down or up.
     */
    public static final class Key extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private int        keycode = 0;
        /**
         * 0xFFFF is the glyph value before a key is set or parsed.
         */
        private char       glyph = (char)0xFFFF;
        private boolean    keyDown = false;

        public Key()
        {
            super(22, false, "");
        }

        /**
         * Constructs a Key message with the specified information.
         *
         * @param aKeyCode the keycode field of this key event
         * @param aGlyph the glyph field of this key event
         * @param aKeyDown <code>true</code> for key down, <code>false</code> 
         *        for key up
         */
        public Key(int aKeyCode, char aGlyph, boolean aKeyDown)
        {
            super(22, false, "");

            // The key code travels as an unsigned short.
            if ((aKeyCode < 0) || (aKeyCode > 65535))
                throw new IllegalArgumentException(
                    "KeyCode outside range 0..65535: " + aKeyCode
                );

            keycode = aKeyCode;
            glyph = aGlyph;
            keyDown = aKeyDown;
        }

        /**
         * Returns the keycode field of this key event.
         *
         * @return the keycode field of this key event
         */
        public int getKeyCode()
        {
            return keycode;
        }

        /**
         * Returns the glyph field of this key event.
         *
         * @return the glyph field of this key event
         */
        public char getGlyph()
        {
            return glyph;
        }

        /**
         * Returns the key state of this key event.
         *
         * @return the keydown field of this key event
         */
        public boolean isDown()
        {
            return keyDown;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            keycode = 0;
            glyph = (char)0xFFFF;
            keyDown = false;

            keycode = strm.readUnsignedShort(); // 2
            // The glyph is a single UTF-16 unit sent as an unsigned short, so any char
            // round-trips. The whole Key body is 5 bytes.
            glyph = (char)strm.readUnsignedShort(); // 2
            keyDown = strm.readBoolean(); // 1 byte
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            strm.writeShort((short)(keycode & 0xFFFF));
            strm.writeShort((short)glyph);
            strm.writeBoolean(keyDown);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleKey(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            StringBuffer   result = new StringBuffer(48);

            result.append(super.toString() + " Code=" + keycode);
            result.append(" Glyph=" + Integer.toHexString(glyph & 0xFFFF));

            // Any non-zero glyph, including the 0xFFFF default, is also printed as a character.
            if (glyph != 0)
                result.append("='" + glyph + "'");

            result.append(" Down=" + keyDown);

            return result.toString();
        }

    }
    
    //--------------------------------------------------------------------------
    // Mousewheel Scroll Message Type (32)
    //--------------------------------------------------------------------------

    /**
     * ScrollWheel message, carrying a single signed scroll distance.
     */
    public static final class ScrollWheel extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        short  distance = 0;

        /**
         * Constructs a default setting.
         */
        public ScrollWheel()
        {
            this(0);
        }

        /**
         * Constructs a scroll wheel action.
         *
         * @param dist the signed distance to scroll.
         */
        public ScrollWheel(int dist)
        {
            super(32, false, "");

            // The distance travels as a signed short, so the accepted range is exactly the range
            // of short.
            if ((dist < -32768) || (dist > 32767))
                throw new IllegalArgumentException(
                    "Scroll distance outside range -32768..32767: " + dist
                );

            distance = (short)dist;
        }

        /**
         * Returns the signed distance of the scroll wheel action.
         *
         * @return the scroll distance
         */
        public int getDistance()
        {
            return distance;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            distance = 0;

            distance = strm.readShort(); // 2 bytes
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            strm.writeShort(distance);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleScrollWheel(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + " distance=" + distance;
        }

    }

    //--------------------------------------------------------------------------
    // Subscribe Message Type (23)    
    //--------------------------------------------------------------------------

    /**
     * The Subscribe message carries a list of subscription requests, each a
     * status variable code with an optional list of typed arguments.
     */
    public static final class Subscribe extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private ArrayList requests = new ArrayList();

        /**
         * A single subscription request: a status variable code and its
         * arguments.
         */
        public static class Request
        {
            protected Byte code;
            protected ArrayList args;

            public Request()
            {
                code = makeByte((byte)-1);
                args = null;
            }

            public Request(int aVarCode)
            {
                // Codes are limited to 0..127 so the stored Byte is never negative. The
                // no-argument constructor uses -1 to mark a request that has not been parsed.
                if ((aVarCode < 0) || (aVarCode > 127))
                    throw new RuntimeException(
                        "Subscription variable code outside range 0..127: " + aVarCode
                    );

                code = makeByte((byte)aVarCode);
                args = new ArrayList();
            }

            protected Request(int aVarCode, Collection argList)
            {
                if ((aVarCode < 0) || (aVarCode > 127))
                    throw new RuntimeException(
                        "Subscription variable code outside range 0..127: "+aVarCode
                    );

                if (argList.size() > 127)
                    throw new RuntimeException(
                        "Too many subscription args: " + aVarCode
                    );

                code = makeByte((byte)aVarCode);
                args = new ArrayList(argList);
            }

            /**
             * Returns the variable type code used by this subscription request.
             * 
             * @return the variable type code used by this subscription request.
             */
            public int getCode()
            {
                return code.intValue();
            }

            public Number getCodeKey()
            {
                return code;
            }

            /** Returns the indexed optional argument for the variable type code.
             *
             *  @param ix the argument list index
             *  @return the requested argument object
             */
            public Object getArg(int ix)
            {
                return args.get(ix);
            }

            /**
             * Returns the optional argument list for the variable type code.
             *
             * @return the optional argument list for the variable type code.
             */
            public Collection getArgList()
            {
                return args;
            }

            /**
             * Returns an iterator over the optional argument list for the
             * variable type code.
             *
             * @return an <code>Iterator</code> over the argument list.
             */
            public Iterator getArgIterator()
            {
                return args.iterator();
            }

            /**
             * Adds an argument to the list of arguments for the
             * variable type code.
             *
             * @param anArg the element to add to the argument list.
             */
            protected void addArg(Object anArg)
            {
                if (args.size() >= 255)
                    throw new RuntimeException(
                        "Too many subscription args: " + code + " (adding " + anArg + ")"
                    );

                args.add(anArg);
            }

            /**
             * Returns a human readable string describing this subscription request.
             * 
             * @return a human readable string describing this subscription request.
             */
            public String toString()
            {
                return AppShareProtocol.getStatusString(code.intValue()) + "(" + args + ")";
            }

            //------------------------------
            // SUBSCRIBE MESSAGE PARSE CODE
            // 

            /**
             * Extracts all of the Subscription arguments from the message data.
             * Arguments of unknown type codes are skipped.
             * 
             * @param strm data stream holding the actual message data.
             * @throws IOException low level exception while reading data stream.
             */
            public final void parse(DataInputStream strm)
                throws IOException
            {
                // Layout: a code byte, an unsigned argument count, and then for each argument a
                // type byte followed by its value. The types are 1 boolean, 2 byte, 3 short, 4
                // int, 5 long, 6 float, 7 double and 8 string.
                code = makeByte(strm.readByte());
                args = new ArrayList();
                int numArgs = strm.readUnsignedByte();

                for (int argi = 0; argi < numArgs; ++argi)
                {
                    byte typeCode = strm.readByte();

                    switch (typeCode)
                    {
                        case 1: // boolean
                        {
                            args.add(strm.readBoolean() ? Boolean.TRUE : Boolean.FALSE);
                            break;
                        }

                        case 2: // byte
                        {
                            args.add(makeByte(strm.readByte()));
                            break;
                        }

                        case 3: // short
                        {
                            args.add(ShortList.get(strm.readShort()));
                            break;
                        }

                        case 4: // int
                        {
                            args.add(new Integer(strm.readInt()));
                            break;
                        }

                        case 5: // long
                        {
                            args.add(new Long(strm.readLong()));
                            break;
                        }

                        case 6: // float
                        {
                            args.add(new Float(strm.readFloat()));
                            break;
                        }

                        case 7: // double
                        {
                            args.add(new Double(strm.readDouble()));
                            break;
                        }

                        case 8: // string
                        {
                            args.add(strm.readUTF());
                            break;
                        }

                        default:
                            break;
                    }
                }
            }

            //-----------------------------
            // SUBSCRIBE MESSAGE ENCODE CODE
            //

            /**
             * Writes this Subscription arguments to the message data stream.
             * 
             * @param strm data stream receiving the message data.
             * @throws IOException low level exception while writing data stream.
             */
            public final void encode(DataOutputStream strm)
                throws IOException
            {
                // The count is written as one byte, so no more than 255 arguments can be encoded.
                // parse reads the count back unsigned.
                if (args.size() > 255)
                {
                    throw new RuntimeException("Too many subscription args: " + code);
                }

                // The low byte of the code is written, which is the value parse reads back.
                strm.writeByte(code.intValue());
                strm.writeByte((byte)args.size());

                Iterator      it = args.iterator();

                while (it.hasNext())
                {
                    Object  obj = it.next();

                    if (obj instanceof Boolean)
                    {
                        strm.writeByte(1);
                        strm.writeBoolean(((Boolean)obj).booleanValue());
                    }
                    else if (obj instanceof Byte)
                    {
                        strm.writeByte(2);
                        strm.writeByte(((Byte)obj).byteValue());
                    }
                    else if (obj instanceof Short)
                    {
                        strm.writeByte(3);
                        strm.writeShort(((Short)obj).shortValue());
                    }
                    else if (obj instanceof Integer)
                    {
                        strm.writeByte(4);
                        strm.writeInt((Integer)obj);
                    }
                    else if (obj instanceof Long)
                    {
                        strm.writeByte(5);
                        strm.writeLong((Long)obj);
                    }
                    else if (obj instanceof Float)
                    {
                        strm.writeByte(6);
                        strm.writeFloat((Float)obj);
                    }
                    else if (obj instanceof Double)
                    {
                        strm.writeByte(7);
                        strm.writeDouble((Double)obj);
                    }
                    else if (obj instanceof String)
                    {
                        strm.writeByte(8);
                        strm.writeUTF(obj.toString());
                    }
                    else
                    {
                        // Only the eight wire types can be encoded. An argument of any other type
                        // throws.
                        throw new RuntimeException(
                            "Invalid subscription argument: type="
                            + obj.getClass().getName() + ",value=" + obj
                        );
                    }
                }
            }

        }

        /**
         * Constructs an empty subscribe message prior to initialization.
         */
        public Subscribe()
        {
            super(23, false, "");
        }

        /**
         * Constructs a subscribe message with all the requests provided by the specified collection.
         * 
         * @param aRequestList collection of all the requests this Subscribe message will hold.
         */
        public Subscribe(Collection aRequestList)
        {
            this();
            requests.addAll(aRequestList);
        }

        /**
         * Returns the number of Subscription Requests contained in this subscribe message.
         *
         * @return the number of Subscription Requests contained in this subscribe message.
         */
        public int getNumCodes()
        {
            return requests.size();
        }

        /**
         * Returns the internal list of Subscription Requests.
         *
         * @return the internal list of Subscription Requests.
         */
        public Collection getRequestList()
        {
            return requests;
        }

        /**
         * Adds a new Subscription Request to the list.
         *
         * @param req new code-arg pairs to be added as a Subscription Request
         */
        public void addRequest(Request req)
        {
            requests.add(req);
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------------------------
        // SUBSCRIBE MESSAGE PARSE CODE
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            requests = new ArrayList();

            // Requests are self-delimiting and follow one another to the end of the body. An empty
            // body gives no requests.
            while (strm.available() > 0)
            {
                Request   req = new Request();

                req.parse(strm);
                requests.add(req);
            }
        }

        //-----------------------------
        // SUBSCRIBE MESSAGE ENCODE CODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            ListIterator      it = requests.listIterator();

            while (it.hasNext())
            {
                Request   req = (Request)it.next();

                req.encode(strm);
            }
        }

        //---------------------
        // Event Dispatch Code
        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleSubscribe(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + " " + requests.toString();
        }

    }

    //--------------------------------------------------------------------------
    // Status Message Type (24)    
    //--------------------------------------------------------------------------

    /**
     * The Status message encodes a list of status variable codes followed by
     * their values.  Singular codes carry one value; plural codes carry a
     * count followed by (client, value) pairs.
     */
    public static final class Status extends AppShareMessage
    {
        /**
         * The maximum number of client addresses that can be provided in a plural value set.
         */
        public static final int MAX_CLIENT_COUNT = 65535;

        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private byte[]  codes = null;
        private byte[]  values = null;
        private ByteArrayOutputStream outByteStream = null;
        private DataOutputStream      outDataStream = null;

        /**
         * <code>ValueIterator</code> supports retrieval of status data elements.
         */
        public final class ValueIterator
        {
            /**
             * nSubValues is -1 between codes. It holds the client count while a plural code is
             * being walked, and curSubValue counts the clients already returned.
             */
            private int        codeIndex = 0;
            private int        nSubValues = -1;
            private int        curSubValue = 0;
            private ByteArrayInputStream valByteStream = null;
            private DataInputStream valDataStream = null;

            /**
             * Creates an iterator over the values currently encoded.
             */
            public ValueIterator()
            {
                // Capture any values written so far

                freezeBytes();

                // Codes without values cannot be walked, because each code's value has to be read
                // from values.
                if ((values == null) && (codes != null))
                    throw new RuntimeException("No data values for Status.ValueIterator");

                if (values != null)
                {
                    valByteStream = new ByteArrayInputStream(values);
                    valDataStream = new DataInputStream(valByteStream);
                }
            }

            /**
             * Determines whether any more values are available.
             *
             * @return true if more values are available
             */
            public final boolean hasMoreValues()
            {
                return codeIndex < getNumValues();
            }

            /**
             * Returns the number of codes not yet consumed by this <code>ValueIterator</code>.
             * 
             * @return the number of codes not yet consumed.
             */
            public final int codesAvailable()
            {
                return getNumValues() - codeIndex;
            }

            /**
             * Retrieves the next element from the set of values.  The values
             * are read from the input data stream, and are converted to Java
             * datatypes based on the type associated with the code.
             *
             * @param elem element object to receive the values
             */
            public void getNext(Element elem)
            {
                // hasMoreValues counts codes, not client entries, so a plural code can take
                // several getNext calls while codesAvailable stays the same.
                if (!hasMoreValues())
                {
                    throw new RuntimeException("No more STATUS data elements.");
                }

                // Fill in the easy parts ...

                elem.code = codes[codeIndex];
                // The type is looked up from the code, because status values carry no type byte on
                // the wire.
                elem.dataType = AppShareProtocol.getStatusType(elem.code);

                if (!AppShareProtocol.isPluralStatus(elem.code))
                {
                    // This is a singular status data element, so no client addresses
                    // are involved.

                    elem.client = -32767;
                    // Singular elements report client -32767, the same marker used for an unknown
                    // sender.
                    elem.value  = readValue(elem.dataType);

                    ++codeIndex;
                }
                else
                {
                    // This is a plural status data element with potentially more
                    // than one client address and associated value.

                    // If this is the start of a new set of client address items,
                    // then read off the count of the number in the set.

                    if (nSubValues < 0)
                    {
                        try
                        {
                            // The unsigned client count is read once, when the first element of a
                            // plural code is requested.
                            nSubValues = valDataStream.readUnsignedShort();
                            curSubValue = 0;
                        }
                        catch (IOException ex)
                        {
                            LogSupport.exception(this, "getNext", ex, true);
                            throw new RuntimeException("Error processing STATUS message: " + ex);
                        }
                    }

                    // Have we exhausted all of the client address entries belonging
                    // to this status data element?
                    
                    if (curSubValue < nSubValues)
                    {
                        // No, so read another client address entry

                        try
                        {
                            elem.client = valDataStream.readShort();
                            elem.value  = readValue(elem.dataType);
                        }
                        catch (IOException ex)
                        {
                            LogSupport.exception(this, "getNext", ex, true);
                            throw new RuntimeException("Error processing STATUS message: " + ex);
                        }

                        ++curSubValue;
                    }
                    else
                    {
                        // Yes (empty set), so set the query fields to an empty entry

                        elem.client = -32767;
                        // An empty set still yields one element, with client -32767 and a null
                        // value, so every code is visited at least once.
                        elem.value  = null;
                    }

                    // If this is the end of the current set of client addresses,
                    // then move on to the next status code and reset the
                    // sub-item count

                    if (curSubValue >= nSubValues)
                    {
                        // With 3 clients, three getNext calls return the three entries and the
                        // third call moves codeIndex on. An empty set moves it on in its single
                        // call.
                        ++codeIndex;
                        curSubValue = 0;
                        nSubValues = -1;
                    }
                }
            }

            /**
             * Reads and returns a single status data element based on
             * the specified type code (1 boolean, 2 byte, 3 short, 4 int,
             * 5 long, 6 float, 7 double, 8 string).  If the type code is
             * invalid, <code>null</code> is returned.
             *
             * @param typeCode specified status data type.
             * @return a Java datum corresponding to <code>typeCode</code> if
             *         encoded; <code>null</code> otherwise
             */
            private Object readValue(int typeCode)
            {
                // Type codes 1 to 8 are the same as those of Subscribe.Request arguments. An
                // unknown type reads nothing and yields null. A read error is logged and also
                // yields null.
                Object         result = null;

                try
                {
                    switch (typeCode)
                    {
                        case 1:
                        {
                            result = valDataStream.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
                            break;
                        }

                        case 2:
                        {
                            result = makeByte(valDataStream.readByte());
                            break;
                        }

                        case 3:
                        {
                            result = ShortList.get(valDataStream.readShort());
                            break;
                        }

                        case 4:
                        {
                            result = new Integer(valDataStream.readInt());
                            break;
                        }

                        case 5:
                        {
                            result = new Long(valDataStream.readLong());
                            break;
                        }

                        case 6:
                        {
                            result = new Float(valDataStream.readFloat());
                            break;
                        }

                        case 7:
                        {
                            result = new Double(valDataStream.readDouble());
                            break;
                        }

                        case 8:
                        {
                            result = valDataStream.readUTF();
                            break;
                        }

                        default:
                        {
                            result = null;
                            break;
                        }
                    }
                }
                catch (IOException ex)
                {
                    result = null;
                    LogSupport.exception(this, "readValue", ex, true);
                }

                return result;
            }

        }

        /**
         * Defines a status element representing a single data item associated
         * with a code by the AppShare protocol.
         */
        public static final class Element
        {
            /**
             * Status protocol variable code.
             */
            public int     code = 0;

            /**
             * Status data type of the <code>value</code> member.
             */
            public int     dataType = -1;

            /**
             * Client address associated with this status data item, or
             * -32767 for a singular code or an empty plural set.
             */
            public short     client = -32767;

            /**
             * Status data item for the code and/or client address
             * identified by the other members of this structure, or
             * <code>null</code> for an empty plural set.
             */
            public Object    value = null;

        }

        /**
         * Constructs an empty Status object prior to initialization.
         */
        public Status()
        {
            super(24, false, "");
        }

        /**
         * Constructs a Status object initialized with the list of values contained
         * in the specified map.
         * 
         * @param valueMap
         *            map of codes and their associated values to transmit
         */
        public Status(Map valueMap)
        {
            super(24, false, "");

            // Extract the values from the map and add them one by one

            Iterator      it = valueMap.keySet().iterator();

            while (it.hasNext())
            {
                // Keys must be Numbers holding status codes. Codes are appended in the map's
                // iteration order, which is the order ValueIterator returns them in.
                Number  key = (Number)it.next();
                Object  val = valueMap.get(key);

                // Values are routed by type. Numbers and Booleans go to singular codes, Maps go to
                // plural codes, and anything else is sent as its toString text, which only a
                // string-typed code accepts.
                if (val instanceof Number)
                {
                    addValue(key.intValue(), (Number)val);
                }
                else if (val instanceof Boolean)
                {
                    addValue(key.intValue(), (Boolean)val);
                }
                else if (val instanceof Map)
                {
                    addValue(key.intValue(), (Map)val);
                }
                else
                {
                    addValue(key.intValue(), val.toString());
                }
            }
        }

        /**
         * Reports the number of status codes present in this Status
         * message.
         *
         * @return the number of status codes held by this message
         *
         * @see #addValue
         */
        public int getNumValues()
        {
            if (codes == null)
            {
                return 0;
            }
            else
            {
                return codes.length;
            }
        }

        /**
         * Creates and returns an iterator that may be used to retrieve
         * all encoded status value items.
         *
         * @return an iterator over the values held by this status message.
         */
        public ValueIterator getValues()
        {
            return new ValueIterator();
        }

        /**
         * Appends a new value indexed by the specified code to the list of values
         * held by this status message.
         *
         * @param aCode status protocol value variable code.
         * @param aValue status value corresponding to <code>aCode</code>.
         */
        public void addValue(int aCode, Number aValue)
        {
            if (! AppShareProtocol.isValidStatus(aCode))
                throw new IllegalArgumentException(
                    "Invalid status variable code: " + aCode
                );

            // The singular overloads refuse plural codes because a plural value needs the client
            // count and addresses, which only the Map overload writes.
            if (AppShareProtocol.isPluralStatus(aCode))
                throw new IllegalArgumentException(
                    "Attempt to set singular value for plural datum: " + aCode
                );

            int     dataType = AppShareProtocol.getStatusType(aCode);

            // Extend the manifest array by one and set the new type
            // code value

            codes = extend(codes, 1);
            // The code is stored as its low byte, the same form that encode writes and parse reads
            // back.
            codes[codes.length - 1] = (byte)(aCode & 0xFF);

            // Write the data value into the data stream

            writeValue(dataType, aValue);
        }

        /**
         * Appends a new string value indexed by the specified code to the list
         * of values held by this status message.
         *
         * @param aCode status protocol value variable code.
         * @param aValue status value corresponding to <code>aCode</code>, which
         *        must have the string data type.
         */
        public void addValue(int aCode, String aValue)
        {
            if (! AppShareProtocol.isValidStatus(aCode))
                throw new IllegalArgumentException(
                    "Invalid status variable code: " + aCode
                );

            if (AppShareProtocol.isPluralStatus(aCode))
                throw new IllegalArgumentException(
                    "Attempt to set singular value for plural datum: " + aCode
                );

            int     dataType = AppShareProtocol.getStatusType(aCode);

            // A string can be written only for a string-typed code. Numeric and boolean values are
            // converted by the typed writeValue methods instead.
            if (dataType != 8)
                throw new IllegalArgumentException(
                    "Invalid STATUS type for string value: " + aCode
                );

            // Extend the manifest array by one and set the new type
            // code value

            codes = extend(codes, 1);
            codes[codes.length - 1] = (byte)(aCode & 0xFF);

            // Write the data value into the data stream

            writeValue(aValue);
        }

        /**
         * Appends a new value indexed by the specified code to the list of values
         * held by this status message.
         *
         * @param aCode status protocol value variable code.
         * @param aValue status value corresponding to <code>aCode</code>.
         */
        public void addValue(int aCode, Boolean aValue)
        {
            addValue(aCode, aValue.booleanValue());
        }

        /**
         * Appends a new value indexed by the specified code to the list of values
         * held by this status message.
         *
         * @param aCode status protocol value variable code.
         * @param aValue status value corresponding to <code>aCode</code>.
         */
        public void addValue(int aCode, boolean aValue)
        {
            if (! AppShareProtocol.isValidStatus(aCode))
                throw new IllegalArgumentException(
                    "Invalid status variable code: " + aCode
                );

            if (AppShareProtocol.isPluralStatus(aCode))
                throw new IllegalArgumentException(
                    "Attempt to set singular value for plural datum: " + aCode
                );

            int     dataType = AppShareProtocol.getStatusType(aCode);

            // Extend the manifest array by one and set the new type
            // code value

            codes = extend(codes, 1);
            codes[codes.length - 1] = (byte)(aCode & 0xFF);

            // Write the data value into the data stream

            writeValue(dataType, aValue);
        }

        /**
         * Appends a new plural set of values indexed by the specified code to
         * the list of values held by this status message.  The set is a
         * <code>Map</code> whose keys are <code>Number</code>s representing
         * client addresses and whose values are of the type required for
         * <code>aCode</code>.
         *
         * @param aCode status protocol value variable code.
         * @param aValueSet status value set for <code>aCode</code>.
         *
         * @exception IllegalArgumentException if any parameter value is invalid.
         */
        public void addValue(int aCode, Map aValueSet)
        {
            if (! AppShareProtocol.isValidStatus(aCode))
                throw new IllegalArgumentException(
                    "Invalid status variable code: " + aCode
                );

            if (! AppShareProtocol.isPluralStatus(aCode))
                throw new IllegalArgumentException(
                    "Attempt to set plural value for singular datum: " + aCode
                );

            // The set size is sent as an unsigned short, which allows at most 65535 clients.
            if (aValueSet.size() > MAX_CLIENT_COUNT)
                throw new IllegalArgumentException(
                    "Plural value set too large: " + aValueSet.size()
                    + " items for code " + aCode
                    + " (max is " + MAX_CLIENT_COUNT + ")"
                );

            int     dataType = AppShareProtocol.getStatusType(aCode);

            // Extend the manifest array by one and set the new type
            // code value

            codes = extend(codes, 1);
            codes[codes.length - 1] = (byte)(aCode & 0xFF);

            try
            {
                // Plural layout: the client count, then for each client its address as a short
                // followed by its value in the code's type. A set of two int values takes 2 + 2 *
                // (2 + 4) = 14 bytes.
                getOutStream().writeShort((short)(aValueSet.size() & 0xFFFF));
            }
            catch (IOException ex)
            {
                LogSupport.exception(this, "addValue", ex, true);
                return;
            }

            Iterator      it = aValueSet.keySet().iterator();

            while (it.hasNext())
            {
                Number  key = (Number)it.next();
                Object  val = aValueSet.get(key);

                writeValue(3, key); // client address as a short
                writeValue(dataType, val);
            }
        }

        /**
         * Appends a new value indexed by the specified code to the list of values
         * held by this status message.
         *
         * @param aCode status protocol value variable code.
         * @param aValue status value corresponding to <code>aCode</code>.
         */
        public void addValue(int aCode, byte aValue)
        {
            addValue(aCode, makeByte(aValue));
        }

        /**
         * Appends a new value indexed by the specified code to the list of values
         * held by this status message.
         *
         * @param aCode status protocol value variable code.
         * @param aValue status value corresponding to <code>aCode</code>.
         */
        public void addValue(int aCode, short aValue)
        {
            addValue(aCode, ShortList.get(aValue));
        }

        /**
         * Appends a new value indexed by the specified code to the list of values
         * held by this status message.
         *
         * @param aCode status protocol value variable code.
         * @param aValue status value corresponding to <code>aCode</code>.
         */
        public void addValue(int aCode, int aValue)
        {
            addValue(aCode, new Integer(aValue));
        }

        /**
         * Appends a new value indexed by the specified code to the list of values
         * held by this status message.
         *
         * @param aCode status protocol value variable code.
         * @param aValue status value corresponding to <code>aCode</code>.
         */
        public void addValue(int aCode, long aValue)
        {
            addValue(aCode, new Long(aValue));
        }

        /**
         * Appends a new value indexed by the specified code to the list of values
         * held by this status message.
         *
         * @param aCode status protocol value variable code.
         * @param aValue status value corresponding to <code>aCode</code>.
         */
        public void addValue(int aCode, float aValue)
        {
            addValue(aCode, new Float(aValue));
        }

        /**
         * Appends a new value indexed by the specified code to the list of values
         * held by this status message.
         *
         * @param aCode status protocol value variable code.
         * @param aValue status value corresponding to <code>aCode</code>.
         */
        public void addValue(int aCode, double aValue)
        {
            addValue(aCode, new Double(aValue));
        }

        /**
         * Writes the specified object into the data buffer with encoding as
         * required by the protocol.  Objects other than <code>Boolean</code>,
         * <code>Number</code> and <code>String</code> cause an exception.
         * 
         * @param dataType  The STATUS data type code for <code>aValue</code>.
         * @param aValue    data object value to be stored
         */
        private void writeValue(int dataType, Object aValue)
        {
            if (aValue instanceof Boolean)
            {
                writeValue(dataType, ((Boolean)aValue).booleanValue());
            }
            else
            if (aValue instanceof Number)
            {
                writeValue(dataType, (Number)aValue);
            }
            else
            if (aValue instanceof String)
            {
                writeValue((String)aValue);
            }
            else
            {
                throw new IllegalArgumentException(
                    "Invalid data type for STATUS value: "
                    + aValue.toString()
                    + " (" + aValue.getClass().getName() + ")"
                );
            }
        }

        /**
         * Writes the specified <code>boolean</code> value into the data buffer
         * converted to the specified data type.
         * 
         * @param dataType  The STATUS data type code for <code>aValue</code>.
         * @param aValue    data value to be stored
         */
        private void writeValue(int dataType, boolean aValue)
        {
            try
            {
                switch (dataType)
                {
                    case 1:
                    {
                        getOutStream().writeBoolean(aValue);
                        break;
                    }

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    {
                        // A boolean written to a numeric code becomes 1 or 0 and then takes the
                        // code's width. For a short code, true is written as 00 01.
                        writeValue(dataType, new Integer(aValue ? 1 : 0));
                        break;
                    }

                    case 8:
                    {
                        // A string-typed code receives the text "true" or "false".
                        writeValue(dataType, (aValue ? Boolean.TRUE : Boolean.FALSE).toString());
                        break;
                    }

                    default:
                        break;
                }
            }
            catch (IOException ex)
            {
                LogSupport.exception(this, "writeValue(int,boolean)", ex, true);
            }
        }

        /**
         * Writes the specified <code>Number</code> object into the data buffer
         * converted to the specified data type.
         * 
         * @param dataType  The STATUS data type code for <code>aValue</code>.
         * @param aValue    data object value to be stored
         */
        private void writeValue(int dataType, Number aValue)
        {
            try
            {
                switch (dataType)
                {
                    case 1:
                    {
                        // A number written to a boolean code is true when its long value is
                        // non-zero, so 0.5 is written as false.
                        getOutStream().writeBoolean(aValue.longValue() != 0);
                        break;
                    }

                    case 2:
                    {
                        // Narrowing follows Number's own conversions, so 300 written to a byte
                        // code is sent as 44.
                        getOutStream().writeByte(aValue.byteValue());
                        break;
                    }

                    case 3:
                    {
                        getOutStream().writeShort(aValue.shortValue());
                        break;
                    }

                    case 4:
                    {
                        getOutStream().writeInt(aValue.intValue());
                        break;
                    }

                    case 5:
                    {
                        getOutStream().writeLong(aValue.longValue());
                        break;
                    }

                    case 6:
                    {
                        getOutStream().writeFloat(aValue.floatValue());
                        break;
                    }

                    case 7:
                    {
                        getOutStream().writeDouble(aValue.doubleValue());
                        break;
                    }

                    case 8:
                    {
                        // A number written to a string code is sent as its decimal text.
                        writeValue(aValue.toString());
                        break;
                    }

                    default:
                        break;
                }
            }
            catch (IOException ex)
            {
                LogSupport.exception(this, "writeValue(int,Number)", ex, true);
            }
        }

        /**
         * Writes the specified string into the data buffer.
         * 
         * @param aValue    data object value to be stored
         */
        private void writeValue(String aValue)
        {
            try
            {
                getOutStream().writeUTF(aValue);
            }
            catch (IOException ex)
            {
                LogSupport.exception(this, "writeValue(String)", ex, true);
            }
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            codes = null;
            values = null;
            outByteStream = null;
            outDataStream = null;

            // The layout is an unsigned code count, that many code bytes, and then all values
            // packed together. Values have no per-code framing or type byte. Their types come from
            // AppShareProtocol.getStatusType, so the values can only be decoded by walking the
            // codes in order.
            int     nCodes = strm.readUnsignedByte();

            // A count of zero leaves codes and values null, and getNumValues then returns 0.
            if (nCodes > 0)
            {
                codes = new byte[nCodes];
                strm.readFully(codes);
    
                // Everything after the codes belongs to the values. They are kept raw and decoded
                // only when a ValueIterator walks them.
                values = new byte[strm.available()];
                strm.readFully(values);
            }
        }

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            // This picks up any values written through addValue since the last snapshot, so encode
            // always sends every value added so far.
            freezeBytes();
            
            // A message without codes or values is encoded as a single zero count byte, which
            // parse turns back into an empty Status.
            if (codes == null || values == null)
            {
                strm.writeByte(0);
                return;
            }
            strm.writeByte(codes.length);
            strm.write(codes, 0, codes.length);
            strm.write(values, 0, values.length);
        }

        /**
         * @see AppShareMessage#getWindowLength()
         */
        public int getWindowLength()
        {
            freezeBytes();

            // This mirrors encode: 1 count byte, the code bytes and the value bytes. Two singular
            // int codes give 1 + 2 + 8 = 11.
            return 1
                 + ((codes == null) ? 0 : codes.length)
                 + ((values == null) ? 0 : values.length);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleStatus(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            StringBuffer   result = new StringBuffer(64);

            result.append(super.toString());

            // Values are decoded only for verbose output. Otherwise only the common header is
            // shown.
            if (codes != null && AppShareDebug.VERBOSE.show())
            {
                int        prevCode = -1;
                Element    elem = new Element();ValueIterator vit = getValues();

                while (vit.hasMoreValues())
                {
                    vit.getNext(elem);

                    if (elem.code != prevCode)
                    {
                        result.append(" "+AppShareProtocol.getStatusString(elem.code)+"=");

                        if (AppShareProtocol.isPluralStatus(elem.code))
                            result.append("{");

                        prevCode = elem.code;
                    }

                    result.append(
                        (elem.client == -32767 ? ""
                                               : "#"+elem.client)
                        + "=" + elem.value
                    );
                }

                if (AppShareProtocol.isPluralStatus(prevCode))
                    result.append("}");
                return result.toString();
            }
            else
            {
                return result.toString();
            }

        }

        /**
         * Copies the data written so far to the encoded values portion of the object.
         */
        private void freezeBytes()
        {
            // values is replaced by the whole buffer each time, so repeated calls do no harm and
            // each snapshot holds every value written so far.
            if (outByteStream != null)
            {
                values = outByteStream.toByteArray();
            }
        }

        /**
         * Returns the data output stream for encoding value data.
         *
         * @return the data output stream object to use when adding values to
         *         the message
         */
        private DataOutputStream getOutStream()
        {
            // The buffer is created on the first write. Until then freezeBytes leaves values as
            // they are, so a parsed Status keeps its parsed values.
            if (outDataStream == null)
            {
                outByteStream = new ByteArrayOutputStream(256);
                outDataStream = new DataOutputStream(outByteStream);
            }
    
            return outDataStream;
        }

        /**
         * Utility routine for extending the length of a byte array with the
         * specified number of new elements, leaving the data currently in the
         * array undisturbed.  The values of the new elements of the array are
         * set to zero.
         *
         * @param data the original data to extend (may be <code>null</code>)
         * @param byBytes the number of new elements to create
         *
         * @return the new array
         */
        private static byte[] extend(byte[] data, int byBytes)
        {
            // extend(null, 1) returns a one-element array, and extend({5}, 1) returns {5, 0}. Each
            // addValue grows codes by one element this way.
            byte[]    newData = null;
            int       nBytes = 0;

            if (data != null) nBytes = data.length;

            newData = new byte[nBytes + byBytes];

            if (nBytes > 0) System.arraycopy(data, 0, newData, 0, nBytes);

            return newData;
        }

    }
    
    //--------------------------------------------------------------------------
    // WindowChange Message Type (25)    
    //--------------------------------------------------------------------------

    /**
     * The WindowChange message specifies a new data transmission window size.
     */
    public static final class WindowChange extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private int        windowSize = 0;

        public WindowChange()
        {
            super(25, false, "");
        }

        /**
         * Constructs a Window Change message with the window size specifed in
         * the parameter.
         *
         * @param winSz Window size to be specified by this message
         */
        public WindowChange(int winSz)
        {
            super(25, false, "");

            // The size is sent as an unsigned short, hence 0..65535.
            if ((winSz < 0) || (winSz > 65535))
                throw new IllegalArgumentException(
                    "Window size outside range 0..65535: " + winSz
                );

            windowSize = winSz;
        }

        /**
         * Gets the size of the data transmission window.
         *
         * @return the data transmission window size.
         */
        public int getWindowSize()
        {
            return windowSize;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            windowSize = strm.readUnsignedShort(); // 2 bytes
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            strm.writeShort((short)windowSize);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleWindowChange(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + " windowSize=" + windowSize;
        }

    }

    //--------------------------------------------------------------------------
    // CacheChange Message Type (26)    
    //--------------------------------------------------------------------------

    /**
     * The CacheChange message specifies a new cache size.
     */
    public static final class CacheChange extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private int  cacheSize = 0;

        public CacheChange()
        {
            super(26, false, "");
        }

        /**
         * Constructs a Cache Change message with the cache size specifed in the
         * parameter.
         *
         * @param cacheSz Cache size to be specified by this message
         */
        public CacheChange(int cacheSz)
        {
            super(26, false, "");

            // The size is sent as an unsigned short, hence 0..65535.
            if ((cacheSz < 0) || (cacheSz > 65535))
                throw new IllegalArgumentException(
                    "Window size outside range 0..65535: " + cacheSz
                );

            cacheSize = cacheSz;
        }

        /**
         * Gets the cache size specified by this message.
         *
         * @return the cache size.
         */
        public int getCacheSize()
        {
            return cacheSize;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            cacheSize = strm.readUnsignedShort(); // 2 bytes
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            strm.writeShort((short)cacheSize);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleCacheChange(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + " cacheSize=" + cacheSize;
        }

    }

    //--------------------------------------------------------------------------
    // ChangeAck Message Type (27)    
    //--------------------------------------------------------------------------

    /**
     * <code>ChangeAck</code> acknowledges a change message, identified by its
     * command code, together with the confirmed size.
     */
    public static final class ChangeAck extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private int changeRef = 0;
        private int confirmSize = 0;

        public ChangeAck()
        {
            super(27, false, "");
        }

        /**
         * Constructs a change acknowledgement message.
         *
         * @param ref command code of the change message being acknowledged
         * @param siz the confirmed size
         */
        public ChangeAck(int ref, int siz)
        {
            super(27, false, "");

            // The reference is a command code in one byte and the size is an unsigned short, so
            // the body is 3 bytes.
            if ((ref < 0) || (ref > 255))
                throw new IllegalArgumentException(
                    "Change reference outside range 0..255: " + ref
                );

            if ((siz < 0) || (siz > 65535))
                throw new IllegalArgumentException(
                    "Confirmation size outside range 0..65535: " + siz
                );

            changeRef = ref;
            confirmSize = siz;
        }

        /**
         * Returns the command code of the acknowledged change message.
         *
         * @return the command code of the acknowledged change message.
         */
        public int getReference()
        {
            return changeRef;
        }
                
        /**
         * Returns the confirmed size.
         *
         * @return the confirmed size.
         */
        public int getConfirmSize()
        {
            return confirmSize;
        }
                
        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            // Both fields are read unsigned, matching the 0..255 and 0..65535 ranges that the
            // constructor enforces.
            changeRef = strm.readUnsignedByte();
            confirmSize = strm.readUnsignedShort();
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            strm.writeByte( (byte)changeRef );
            strm.writeShort((short)confirmSize);
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleChangeAck(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + " changeRef=" + AppShareProtocol.getCommandString((byte)changeRef)
                   + " confirmSize=" + confirmSize;
        }
        
    }

    //--------------------------------------------------------------------------
    // RemoteStart Message Type (29)    
    //--------------------------------------------------------------------------

    /**
     * RemoteStart command implementation.
     *
     * The message carries a start mode (1..5), flags, an optional password
     * (flag 0x8000), and depending on the mode a region and a list of
     * applications.
     */
    public static final class RemoteStart extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------
        
        /** 
         * Starting mode (1..5).
         **/
        private int startMode = 0;
        
        /**
         * Bitmask flags for command.
         */
        private int flags = 0;
        
        /** 
         * Password, sent when flag 0x8000 is set.
         */
        private byte[] password = null;
        
        /**
         * Rectangle describing the region of the shared area.
         */
        private Rectangle region = new Rectangle();
        
        /**
         * List of applications.
         */
        private ArrayList appList = new ArrayList(16);
        
        /**
         * Constructs an empty, default message prior to parsing and 
         * initialization.
         */
        public RemoteStart()
        {
            super(29, true, "remotestart");
        }

        /**
         * Constructs a message with the specified mode and flags.
         * 
         * @param aMode           the type of remote start requested (1..5).
         * @param aFlags          bitmask of option flags.  If flag 0x8000 is
         *                        set, {@link #setPassword(byte[])} should be
         *                        called before the message is encoded.
         */
        public RemoteStart(int aMode, int aFlags)
        {
            this();
            
            // Only modes 1 to 5 are accepted, because parse and encode branch on exactly these
            // values.
            if (aMode != 1 && aMode != 2 &&
                aMode != 3 && aMode != 4 &&
                aMode != 5)
            {
                throw new IllegalArgumentException(
                        "Invalid mode: " + aMode);
            }
            startMode = aMode;
            flags = aFlags;
        }

        /**
         * Constructs a message with the specified mode, flags and password.
         * The password flag 0x8000 is set automatically.
         * 
         * @param aMode           the type of remote start requested (1..5).
         * @param aFlags          bitmask of option flags.
         * @param aPassword       password (at most 255 bytes).
         */
        public RemoteStart(int aMode, int aFlags, byte[] aPassword)
        {
            // The password flag is forced on so encode always writes the password field for a
            // message built this way.
            this(aMode, aFlags | 0x8000);
            
            if (aPassword == null)
            {
                throw new IllegalArgumentException(
                        "Password is null");
            }
            if (aPassword.length > 255)
            {
                throw new IllegalArgumentException(
                        "Invalid password length, max is 255: " + 
                        aPassword.length);
            }
            password = aPassword;
        }

        /**
         * Returns the start mode for the RemoteStart command.
         * 
         * @return the start mode for the RemoteStart command.
         */
        public int getStartMode()
        {
            return startMode;
        }

        /**
         * Returns the bitfield flags describing details of the RemoteStart request.
         * 
         * @return the bitfield flags describing details of the RemoteStart request.
         */
        public int getFlags()
        {
            return flags;
        }

        /**
         * Checks whether any of the specified flags are set.
         * 
         * @param mask flags combined as a bit-mask.
         * 
         * @return <code>true</code> if any of the flag bits are enabled
         */
        public boolean checkFlag(int mask)
        {
            return ((flags & mask) != 0);
        }
        
        /**
         * Checks whether all of the specified flags are set.
         * 
         * @param mask flags combined as a bit-mask.
         * 
         * @return <code>true</code> if all of the flag bits are enabled
         */
        public boolean checkAllFlags(int mask)
        {
            return ((flags & mask) == mask);
        }

        /**
         * Returns the password.
         *
         * @return the password
         */
        public byte[] getPassword()
        {
            return password;
        }

        /**
         * Sets a new password and the password flag.
         *
         * @param aPassword the new password (at most 255 bytes)
         */
        public void setPassword(byte[] aPassword)
        {
            if (aPassword == null)
            {
                throw new IllegalArgumentException(
                        "Password is null");
            }
            if (aPassword.length > 255)
            {
                throw new IllegalArgumentException(
                        "Invalid password length, max is 255: " + 
                        aPassword.length);
            }
            // Setting a password also sets flag 0x8000, because encode writes the password only
            // when that flag is set.
            flags |= 0x8000;
            password = aPassword;
        }

        /**
         * Returns the region of the RemoteStart command, or <code>null</code>
         * if none is specified.
         * 
         * @return the rectangle describing the region.
         */
        public Rectangle getRegion()
        {
            // An empty rectangle, meaning zero or negative width or height, stands for no region.
            // This is also the state after parsing mode 1, 4 or 5, which carry no region.
            if (region.isEmpty())
            {
                return null;
            }
            return region;
        }
        
        /**
         * Returns a new array containing the application strings, or
         * <code>null</code> if there are none.
         * 
         * @return the array of application strings
         */
        public String[] getApps()
        {
            // This returns null rather than an empty array when there are no applications.
            if (appList.size() < 1)
            {
                return null;
            }
            return (String[])appList.toArray(new String[appList.size()]);
        }
        
        /**
         * Sets the region rectangle held by the RemoteStart command.
         * 
         * @param aRegion the rectangle describing the region.
         */
        public void setRegion(Rectangle aRegion )
        {
            // Make a copy for safety

            region.setBounds(aRegion);
        }

        /**
         * Adds an application string.
         * 
         * @param appName     the application string.
         */
        public void addApp(String appName)
        {
            appList.add(appName);
        }
        
        /**
         * Gets the start mode name.
         * 
         * @return the name of the start mode for display.
         */
        public String getModeName()
        {
            // Modes are 1-based while REMOTE_START_MODES is 0-based, so mode 1 maps to index 0.
            // Mode 0, or any mode past the end of the table, gives "UNKNOWN".
            int ix = startMode - 1;
            
            if (ix >= 0 && ix < AppShareProtocol.REMOTE_START_MODES.length)
            {
                return AppShareProtocol.REMOTE_START_MODES[ix];
            }
            else
            {
                return "UNKNOWN";
            }
        }
        
        /**
         * Gets the names of the flags specified for the remote start message.
         * 
         * @return the names of the flags specified for the remote start message.
         */
        public String getFlagNames()
        {
            StringBuffer result = new StringBuffer(64);

            // Only flag bits 1 (fitToArea) and 2 (hideMenuBar) have names here. Other bits,
            // including 0x8000, are not listed.
            if (checkFlag(1))
            {
                if (result.length() > 0)
                {
                    result.append(",");
                }
                result.append("fitToArea");
            }
            if (checkFlag(2))
            {
                if (result.length() > 0)
                {
                    result.append(",");
                }
                result.append("hideMenuBar");
            }
            return result.toString();
        }
        
        //------------------------------
        // REMOTE START PARSE CODE
        // 

        /**
         * Extracts all of the command arguments from the message data stream.
         * 
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            startMode = 0;
            flags = 0;
            password = null;
            // The region is cleared in place because the field object is never replaced. getRegion
            // then treats the empty rectangle as no region.
            region.setBounds(0, 0, 0, 0);
            appList.clear();
            
            // The layout depends on the mode. Every mode starts with this byte, and mode 5 stops
            // here. The other modes add a flags short and, when flag 0x8000 is set, a password.
            // Modes 1 and 4 stop after that. Modes 2 and 3 add the region as four unsigned shorts.
            // Only mode 3 then adds application names as UTF strings up to the end of the body.
            startMode = strm.readUnsignedByte();
            
            if (startMode == 5)
            {
                return;
            }
            // readShort sign-extends, so when bit 15 (the password flag 0x8000) is set, getFlags
            // returns a negative int such as 0xFFFF8001 rather than 0x8001. checkFlag and
            // checkAllFlags still test the low 16 bits correctly, so compare flags through them
            // rather than with == on the raw value.
            flags = strm.readShort();
            
            if (checkFlag(0x8000))
            {
                // The password is a length byte followed by that many bytes. A zero length leaves
                // password null, which is what encode sends when the flag is set but no password
                // is held.
                int     len = strm.readUnsignedByte();
                
                if (len > 0)
                {
                    password = new byte[len];
                    strm.readFully(password);
                }
            }

            if (startMode == 4)
            {
                return;
            }

            if (startMode == 1)
            {
                return;
            }

            int     x = strm.readUnsignedShort();
            int     y = strm.readUnsignedShort();
            int     w = strm.readUnsignedShort();
            int     h = strm.readUnsignedShort();
            
            region.setBounds(x, y, w, h);
            
            if (startMode == 2)
            {
                return;
            }
            
            // The rest of the message is the application list
            
            while (strm.available() > 0)
            {
                appList.add(strm.readUTF());
            }
        }

        //-----------------------------
        // REMOTE START ENCODE CODE
        //

        /**
         * Writes the arguments to the output stream that can be parsed by the
         * recepient of this message.
         * 
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            // Encode must follow exactly the same mode branches as parse. Changing the order or
            // the stopping point on one side only shifts every later field for the reader.
            strm.writeByte(startMode);

            if (startMode == 5)
            {
                return;
            }
            strm.writeShort(flags);
            
            if (checkFlag(0x8000))
            {
                if (password != null)
                {
                    // The length is cast from the array length. The constructor and setPassword
                    // keep it at 255 or less, so parse reads it back unchanged as an unsigned
                    // byte.
                    strm.writeByte((byte )password.length);
                    strm.write(password);
                }
                else
                {
                    // With the flag set and no password, a zero length byte keeps the field order
                    // that parse expects, so the region and application list still line up.
                    strm.writeByte((byte)0);
                }
            }

            if (startMode == 4)
            {
                return;
            }

            if (startMode == 1)
            {
                return;
            }

            // The region is written as shorts and parse reads it back with readUnsignedShort, so
            // values from 0 to 65535 round-trip.
            strm.writeShort(region.x);
            strm.writeShort(region.y);
            strm.writeShort(region.width);
            strm.writeShort(region.height);
        
            if (startMode == 2)
            {
                return;
            }
            
            for (int ix = 0; ix < appList.size(); ++ix)
            {
                // Null entries are skipped, so the reader can receive fewer names than appList
                // holds.
                if (appList.get(ix) != null)
                {
                    strm.writeUTF("" + appList.get(ix));
                }
            }
        }

        //---------------------
        // Event Dispatch Code
        // -------------------
        //------------------------------
        // Message Processing Entry Point

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleRemoteStart(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * Converts this object to a human readable string.
         * 
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            StringBuffer    result
                    = new StringBuffer(80);
            
            result.append(getClass().getName() + 
                            ",mode=" + getModeName() + 
                            ",flags={" + getFlagNames() + "}");
            if (password != null)
            {
                // Only the length is shown so the password never reaches logs
                result.append(",pw=<" + password.length + " bytes>");
            }

            if (region != null && !region.isEmpty())
            {
                result.append(",region=" + region.toString());
                
                if (appList.size() > 0)
                {
                    result.append(",apps=[");
                    for (int ix = 0; ix < appList.size(); ++ix)
                    {
                        if (ix > 0)
                        {
                            result.append(",");
                        }
                        result.append(appList.get(ix));
                    }
                }
            }
            return result.toString();
        }
    }
    
    //--------------------------------------------------------------------------
    // RemoteReply Message Type (30)    
    //--------------------------------------------------------------------------

    /**
     * RemoteReply command implementation.
     * 
     * This message replies to a {@link RemoteStart} command message with a
     * request code, a response code, a localizable message and optional
     * coded information records.
     */
    public static final class RemoteReply extends AppShareMessage
    {
        static final private class InfoRec
        {
            /**
             * Code value for the information item.
             */
            int code = 0;
            
            /**
             * Byte value for information item.
             */
            byte[] value = null;
            
            /**
             * Constructor for the inner class.
             * 
             * @param aCode     the code value for the info item
             * @param aValue    the byte array value for the info item
             */
            InfoRec(int aCode, byte[] aValue)
            {
                code = aCode;
                value = aValue;
            }

            /**
             * Constructor for the inner class.
             * 
             * @param aCode     the code value for the info item
             * @param aValue    the byte value for the info item
             */
            InfoRec(int aCode, byte aValue)
            {
                code = aCode;
                
                // A single byte is stored as a one-element array, so getInfoInt returns that byte
                // as 0..255.
                value = new byte[1];
                value[0] = aValue;
            }
        }
        
        //-----------------------
        // Attributes & Accessors
        //-----------------------
        
        /**
         * Request code for which this command is the reply.
         */
        int reqCode = 0;
        
        /**
         * Response code for the command.
         */
        int respCode = 0;
        
        /**
         * Localizable message.
         */
        I18nMessage msg = null;
        
        /**
         * Informational data records associated with the command.
         */
        ArrayList info = null;
        
        /**
         * Constructs an empty message for parsing.
         */
        public RemoteReply()
        {
            super(30, false, "");
        }
        
        /**
         * Constructs a reply message with the specified arguments.
         * 
         * @param request         the request code this message replies to.
         * @param response        the response code specified by the reply message.
         * @param message         explanatory text for display.
         */
        public RemoteReply(int request, int response, I18nMessage message)
        {
            this();
            
            if (request < 0 || request > 255)
            {
                throw new IllegalArgumentException(
                        "Request code outside range 0 .. 255: " + request);
            }
            if (response < 0 || response > 255)
            {
                throw new IllegalArgumentException(
                        "Response code outside range 0 .. 255: " + response);
            }
            reqCode = (byte)request;
            respCode = (byte)response;
            msg = message;
            
            // An empty message is substituted so that encode and getMessage never see null on a
            // constructed reply.
            if (msg == null)
            {
                msg = new I18nMessage(null, "");
            }
        }
        
        /**
         * Adds an information record to this message.
         * 
         * @param code        data type identifier.
         * @param data        value for the data item.
         */
        public void addInfo(int code, byte[] data)
        {
            if (code < 0 || code > 255)
            {
                throw new IllegalArgumentException(
                        "Data code outside range 0 .. 255: " + code);
            }
            if (data == null)
            {
                throw new IllegalArgumentException(
                        "Data value for " + code + " is null");
                    
            }
            // The record length is sent as an unsigned short, which allows at most 65535 bytes.
            if (data.length > 65535)
            {
                    throw new IllegalArgumentException(
                            "Data value for " + code + " exceeds max length (65535): " + data.length);                
            }
            
            if (info == null)
            {
                info = new ArrayList();
            }
            // Records keep their insertion order and codes may repeat. getInfo returns the first
            // match.
            info.add(new InfoRec(code, data));
        }
        
        /**
         * Adds a single byte information record to this message.
         * 
         * @param code        data type identifier.
         * @param datum       value for the data item.
         */
        public void addInfo(int code, byte datum)
        {
            if (code < 0 || code > 255)
            {
                throw new IllegalArgumentException(
                        "Data code outside range 0 .. 255: " + code);
            }
            if (info == null)
            {
                info = new ArrayList();
            }
            info.add(new InfoRec(code, datum));
        }
        
        /**
         * Gets the request code to which this message is a reply.
         * 
         * @return the request code.
         */
        public int getRequest()
        {
            return reqCode;
        }
        
        /**
         * Gets the response identifier for this reply message.
         * 
         * @return the response identifier for this reply message.
         */
        public int getResponse()
        {
            return respCode;
        }
        
        /**
         * Gets the explanatory text message for this response.
         * 
         * @return the explanatory text message for this response.
         */
        public String getMessage()
        {
            return msg.toString();
        }
        
        /**
         * Indicates whether this message has any information specified.
         * 
         * @return <code>true</code> if this message has any information specified.
         */
        public boolean hasInfo()
        {
            return info != null && info.size() > 0;
        }
        
        /**
         * Whether the message has informational data with a specific code.
         * 
         * @param key     the code to find in the info records.
         * @return <code>true</code> if the message has informational data 
         *         with code.
         */
        public boolean hasInfo(int key)
        {
            return getInfo(key) != null;
        }
        
        /**
         * Returns an array containing the data associated with the code.
         * 
         * @param key     the code to find in the info records.
         * @return the array containing the data associated with the code.
         */
        public byte[] getInfo(int key)
        {
            if (info == null)
            {
                return null;
            }
            Iterator    it = info.iterator();
            
            while (it.hasNext())
            {
                InfoRec     cur = (InfoRec)it.next();
                
                if (cur.code == key)
                {
                    return cur.value;
                }
            }
            return null;
        }
        
        /**
         * Gets an integer associated with the key code, converted from the
         * byte array in big-endian order.  Only the first 4 bytes in 
         * the array will be used for this conversion.
         * 
         * @param key     code under which the info was stored
         * @param dft     default integer value if no info item is present.
         * 
         * @return the integer value of the info item
         */
        public int getInfoInt(int key, int dft)
        {
            byte[]      data = getInfo(key);
            
            if (data == null)
            {
                return dft;
            }
            int         nBytes = data.length;
            
            if (nBytes > 4)
            {
                nBytes = 4;
            }
            int         result = 0;
            
            for (int ix = 0; ix < nBytes; ++ix)
            {
                // Bytes are combined big-endian: {0x01, 0x02} gives 258, and {0xFF} gives 255
                // because each byte is masked. Four 0xFF bytes give -1. Bytes past the fourth are
                // ignored.
                result = (result << 8) | (data[ix] & 0xFF);
            }
            return result;
        }
        
        //------------------------------
        // REMOTE REPLY PARSE CODE
        // 

        /**
         * Extracts all of the command arguments from the message data stream.
         * 
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            respCode = 0;
            reqCode = 0;
            msg = null;
            info = null;
            
            // Layout: a request byte, a response byte, the localizable message, and then info
            // records repeated to the end of the body. Each record is a code byte, an unsigned
            // length short and that many bytes.
            reqCode = strm.readUnsignedByte();
            respCode = strm.readUnsignedByte();

            msg = I18nMessage.read(strm);
            
            // Info records have no count field. They are read while bytes remain, and an empty
            // tail leaves info null.
            while (strm.available() > 0)
            {
                int         code = strm.readUnsignedByte();
                int         len = strm.readUnsignedShort();
                
                byte[]      value = new byte[len];
                strm.readFully(value);
                
                if (info == null)
                {
                    info = new ArrayList();
                }
                info.add(new InfoRec(code, value));
            }
        }

        //-----------------------------
        // REMOTE REPLY ENCODE CODE
        //

        /**
         * Writes the arguments to the output stream that can be parsed by the
         * recepient of this message.
         * 
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            // A null message is replaced by an empty one, so the message field is always present
            // for parse to read.
            if (msg == null)
            {
                msg = new I18nMessage(null, "");
            }
            strm.writeByte((byte)reqCode);
            strm.writeByte((byte)respCode);
        
            msg.write(strm);
            
            if (info != null)
            {
                Iterator        it = info.iterator();
                
                while (it.hasNext())
                {
                    InfoRec     cur = (InfoRec)it.next();
                    
                    strm.writeByte((byte)cur.code);
                    // The length is written as a short and read back unsigned. addInfo keeps it at
                    // 65535 or less.
                    strm.writeShort((short)cur.value.length);
                    strm.write(cur.value);
                }                
            }
        }

        //---------------------
        // Event Dispatch Code
        // -------------------
        //------------------------------
        // Message Processing Entry Point

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleRemoteReply(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * Converts this REMOTE_REPLY message object to a human readable string.
         *
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString()
                   + " req=" + reqCode
                   + " resp=" + respCode
                   + ",msg=" + msg;
        }
                
        
    }
    
    //--------------------------------------------------------------------------
    // Refresh Message Type (33)
    //--------------------------------------------------------------------------

    /**
     * Refresh message.  It carries no data.
     */
    public static final class Refresh extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        /**
         * Constructs an empty, default message.
         */
        public Refresh()
        {
            super(33, false, "");
        }

        
        //---------------------
        // Event Dispatch Code
        //

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleRefresh(this);
        }

    }

    //--------------------------------------------------------------------------
    // ResolutionChange Message Type (34)    
    //--------------------------------------------------------------------------

    /**
     * <p>
     * Resolution change message, carrying the new desktop size and an
     * optional shift (<code>dx</code>, <code>dy</code>) and purge flag.
     * A shift value of -32768 means no shift; the shift and purge flag are
     * only encoded when both shift values are set.
     * </p>
     */
    public static final class ResolutionChange extends AppShareMessage
    {
        //-----------------------
        // Attributes & Accessors
        //-----------------------

        private short   width = 0, height = 0;
        private short   dx, dy;
        private boolean purge;

        /**
         * Constructs an empty, default message prior to parsing.
         */
        public ResolutionChange()
        {
            super(34, false, "");
            
            // -32768 in dx and dy means no shift. Encode then omits the shift and purge bytes,
            // leaving a 3-byte body.
            dx = -32768;
            dy = -32768;
            purge = false;
        }

        /**
         * Constructs a message with the new screen size.
         *
         * @param w               the width of the shared application screen
         * @param h               the height of the shared application screen
         */
        public ResolutionChange(int w, int h)
        {
            this();
            
            if ((w < 0) || (w > 4095))
                throw new IllegalArgumentException(
                    "Display width outside range 0..4095: " + w
                );

            if ((h < 0) || (h > 4095))
                throw new IllegalArgumentException(
                    "Display height outside range 0..4095: " + h
                );

            width  = (short)w;
            height = (short)h;
        }

        /**
         * Constructs a message with the new screen size, shift and purge flag.
         *
         * @param w       New width of the shared application screen
         * @param h       New height of the shared application screen
         * @param dx      Horizontal shift (-255..255)
         * @param dy      Vertical shift (-255..255)
         * @param purge   Purge flag
         */
        public ResolutionChange(int w, int h, int dx, int dy, boolean purge)
        {
            this(w, h);
            
            // Shifts are limited to -255..255, which keeps them well away from the -32768 marker.
            if ((dx < -255) || (dx > 255))
                throw new IllegalArgumentException(
                    "Display shift X outside range -255..255: " + dx
                );

            if ((dy < -255) || (dy > 255))
                throw new IllegalArgumentException(
                    "Display shift Y outside range -255..255: " + dy
                );

            this.dx = (short)dx;
            this.dy = (short)dy;
            this.purge = purge;
        }

        //------------------------------------
        // Byte Stream Encoding & Decoding Code
        //------------------------------------

        //------------
        // EVENT PARSE 
        // 

        /**
         * @see AppShareMessage#parse(DataInputStream)
         */
        public void parse(DataInputStream strm)
            throws IOException
        {
            dy = 0;
            dx = 0;
            height  = 0;
            width  = 0;
            purge = false;

            // Bytes 1 to 3

            short[] dims = new short[2];

            parseUInt12Pair(strm, dims);
            width = dims[0];
            height = dims[1];
            
            // Optional Bytes 4 to 7 plus 1 more flag byte
            
            if (strm.available() > 0)
            {
                // The shift block is all or nothing: two shorts and a flag, 5 bytes, present only
                // when bytes remain after the size pair.
                dx = strm.readShort();
                dy = strm.readShort();
                purge = strm.readBoolean();
            }
        }

        //-------------
        // EVENT ENCODE
        //

        /**
         * @see AppShareMessage#encode(DataOutputStream)
         */
        public void encode(DataOutputStream strm)
            throws IOException
        {
            encodeUInt12Pair(strm, width, height);
            
            // Both shifts must be set for the block to be written, because parse reads dx, dy and
            // purge together.
            if (dx > -32768 && dy > -32768)
            {
                strm.writeShort(dx);
                strm.writeShort(dy);
                strm.writeBoolean(purge);
            }
        }

        //---------------------
        // Event Dispatch Code

        //------------------------------
        // Message Processing Entry Point
        // 

        /**
         * @see AppShareMessage#dispatch()
         */
        public void dispatch()
        {
            handler.handleResolutionChange(this);
        }

        //--------------------------
        // Message Debugging Methods
        //--------------------------

        /**
         * @see com.dormelio.groupware.appshare.AppShareMessage#toString()
         */
        public String toString()
        {
            return super.toString() + " screen=" + width + "x" + height;
        }

    }

    //---------------------------------------
    // Byte Storage and Retrieval Optimization
    //---------------------------------------

    /** A lazily filled array of pooled byte object instances. */
    private static Byte[]    allBytes    = new Byte[256];

    /**
     * Maps a byte value to a pooled byte object.
     *
     * @param val the primitive byte value to map to an object
     * @return the pooled byte object corresponding to <code>val</code>
     */
    private static final Byte makeByte(byte val)
    {
        // val & 0xFF maps -128..127 onto 0..255, so -1 goes to slot 255 and every byte value has
        // its own slot.
        int      idx = val & 0xFF;

        // A slot is filled from Bytes.get on first use and reused afterwards, so repeated equal
        // byte values share one object.
        if (allBytes[idx] == null)
            allBytes[idx] = Bytes.get(val);

        return allBytes[idx];
    }

    /**
     * Each subclass constructor sets this. Only Start, Stop, Control, Release, Revoke and
     * RemoteStart pass true, and each of them supplies an operation name.
     */
    private boolean logMetric = false;
    private String operation = "";

    public boolean isLogMetric()
    {
        return logMetric;
    }

    public String getOperation()
    {
        return operation;
    }
}
//--------------------------------------------------------------------------
// End of AppShareMessage implementation
//--------------------------------------------------------------------------
