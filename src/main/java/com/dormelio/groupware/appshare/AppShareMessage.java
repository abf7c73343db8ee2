package com.dormelio.groupware.appshare;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.I18nMessage;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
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
 * Base of all AppShare wire messages. Each subclass fixes one command code through its
 * constructor, reads its payload in parse() and writes it in encode(). The payload carries no
 * field tags, so parse and encode must handle the same fields in the same order. Optional fields
 * can only sit at the end, where they are detected by leftover bytes. The command code travels in
 * the event header, not in the payload.
 */
public abstract class AppShareMessage
{
   // Members:

   private byte cmdCode = 0;                           // Message command code
   /**
    * Must be set before send() or dispatch(). construct() sets it only after parse has finished.
    */
   protected AppShareMessageHandler handler = null;    // Handler that receives events
   private short sender = -32767;                      // Sending user ID, or -32767 if unknown

   /**
    * Indexed by the unsigned byte value; see makeByte.
    */
   private static Byte[] allBytes = new Byte[256];     // Complete byte table

   /**
    * AppShare message superclass is used for parsing messages.
    *
    * @param  ev   AppShare event object (payload will be decoded as
    *                     an AppShare message).
    * @param  mh   AppShare message handler
    *
    * @return A valid AppShare message that is ready to dispatch
    *            (after getting sender info from the event).
    */
   public static AppShareMessage construct(ChannelDataEvent ev,
      AppShareMessageHandler mh)
   {
      // Builds a message from a received event: command code from the event header, payload from
      // its stream. Returns the message with handler and sender set, or null when parsing hit an
      // I/O error. An unknown command code throws a RuntimeException instead.
      DataInputStream s = null;
      AppShareMessage result = null;

      try {
         // The stream is closed in the finally block whatever happens. Close failures are ignored
         // so they never hide the parsed result.
         s = ev.read();
         result = construct(ev.getCommand(), s, mh);
         // The sender is set after parsing so that the Multiple override of setSender reaches the
         // components created during parse.
         if (result != null) { result.setSender(ev.getSourceAddress()); }
      }
      finally {
         if (s != null) {
            try { s.close(); } catch (Throwable t) {}
         }
      }
      return result;
   }

   /**
    * AppShare message superclass is used for parsing messages.
    *
    * @param  cmd    AppShare command code
    * @param  strm   Input stream containing parseable data
    * @param  mh     AppShare message handler
    *
    * @return A valid AppShare message that is ready to dispatch.
    */
   public static AppShareMessage construct(byte cmd, DataInputStream strm,
      AppShareMessageHandler mh)
   {
      // Maps each wire command code to a new, empty instance that parse() then fills. Each code
      // here must equal the value the subclass passes to super(...).
      AppShareMessage result = null;

      switch (cmd) {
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
         // Any code not listed throws an unchecked exception, so callers see an exception rather
         // than null. Only I/O errors during parse produce null.
         default:
            throw new RuntimeException("Invalid AppShare command: " + cmd);
      }
      // parse runs before setHandler, so no parse implementation can rely on handler.
      try { result.parse(strm); }
      catch (IOException ex) {
         Debug.exception(AppShareMessage.class, "construct", ex, true, "I/O error parsing message.");
         result = null;
      }
      if (result != null) { result.setHandler(mh); }
      return result;
   }

   // Accessors/Mutators:

   /**
    * Protected constructor prevents non-subclassed access.
    *
    * @param  cmd   AppShare command code
    */
   protected AppShareMessage(int cmd)
   {
      // Stored as one byte; a code above 127 becomes a negative byte.
      cmdCode = (byte)cmd;
   }

   /**
    * Get the AppShare command code.
    *
    * @return The command code
    */
   public byte getCommand()
   {
      return cmdCode;
   }

   /**
    * Get the user ID of the sender.
    *
    * @return The sending user ID, or -32767
    *            if the sender ID has not been established
    */
   public short getSender()
   {
      return sender;
   }

   /**
    * Set the ID of the sending user.
    *
    * @param  whom  Sending user ID.
    */
   protected void setSender(short whom)
   {
      sender = whom;
   }

   /**
    * Derive the length of this entry's parse window.
    *
    * @return The window length for this data object (default 0).
    */
   public int getWindowLength()
   {
      // The base form reports 0. Multiple adds up this value for each component, plus 2 bytes of
      // framing per component.
      return 0;
   }

   /**
    * Create a ChannelDataEvent containing this message.
    *
    * @param src   Sending message handler
    * @param to    Addressed recipient
    *
    * @return A ChannelDataEvent record suitable for passing to
    *            the message delivery system.
    */
   protected ChannelDataEvent createEventRec(Object src, short to)
   {
      // The command code travels in the event header, not in the payload that encode writes.
      ChannelDataEvent ev = ChannelDataEvent.getInstance(src, to, getCommand());
      DataOutputStream strm = ev.write();

      if (strm == null) {
         throw new RuntimeException("Could not obtain byte stream from ChannelDataEvent.");
      }
      try {
         // encode must write exactly what the matching parse reads. Closing flushes the data
         // stream into the event.
         encode(strm);
         strm.close();
      }
      catch (IOException ex) {
         // On failure the stream is still closed and the error is rethrown unchecked, so no partly
         // written event is returned.
         Debug.exception(this, "initEventRec", ex, true);
         try { strm.close(); } catch (IOException t) {}

         throw new RuntimeException("I/O error on byte stream:\n" + ex.toString());
      }
      return ev;
   }

   /**
    * Send this message through its message handler.
    * <code>setHandler()</code> must already have been called.
    *
    * @param  to   Addressed recipient
    */
   public void send(short to)
   {
      // Requires setHandler first; with a null handler the call to sendMessage throws
      // NullPointerException.
      ChannelDataEvent ev = createEventRec(handler, to);

      handler.sendMessage(ev);
   }

   /**
    * Send this message through the supplied message handler.
    *
    * @param  to   Addressed recipient
    * @param  mh   AppShareMessageHandler whose channel should receive
    *                     this message.
    */
   public void send(short to, AppShareMessageHandler mh)
   {
      // mh is used only for this send; the stored handler is not changed.
      ChannelDataEvent ev = createEventRec(mh, to);

      mh.sendMessage(ev);
   }

   /**
    * Get the message handler for this message.  The handler dispatches
    * the message to the appropriate recipient(s).
    *
    * @return The message handler
    */
   public AppShareMessageHandler getHandler()
   {
      return handler;
   }

   /**
    * Set the message handler.  The handler running on the sending
    * host must be set.  The handler on the receiving host is set
    * automatically in the static construct() method.
    *
    * @param  h  The message handler (may be null)
    */
   public void setHandler(AppShareMessageHandler h)
   {
      // Multiple overrides this to pass the handler on to its components.
      handler = h;
   }

   /**
    * Dispatch this message to the message handler found
    * in <code>handler</code>.
    */
   public abstract void dispatch();

   // Utility methods

   /**
    * Parse the message data into this instance.
    *
    * @param  strm  Parseable input stream
    *
    * @throws IOException Parsing error
    */
   public void parse(DataInputStream strm)
      throws IOException
   {
   }

   /**
    * Encode this message into a byte array for transmission.
    *
    * @param  strm Output stream to receive encoded data
    *
    * @throws IOException Encoding error
    */
   public void encode(DataOutputStream strm)
      throws IOException
   {
   }

   /**
    * Generate a displayable string for the message.
    *
    * @return A string synopsis of this message
    */
   public String toString()
   {
      // "from=" appears only once a sender is known.
      return "AppShareMessage@" + hashCode()
         + (sender != -32767
            ? " from=" + sender : "")
         + " handler=" + handler
         + " " + AppShareProtocol.getCommandString(cmdCode);
   }

   /**
    * Parse a pair of unsigned 12-bit values out of a three-byte quantity.
    *    The first byte holds the high-order 8 bits of the first value.  The
    *    high nibble of the second byte holds the low-order 4 bits of the
    *    first value, and its low nibble holds the high-order 4 bits of the
    *    second value.  The third byte holds the low-order 8 bits of the
    *    second value.  See encodeUInt12Pair() for encoding.
    *
    * @param  strm Input byte-stream containing the encoded data
    * @param  result Results are placed here
    *
    * @throws IOException I/O error during read
    */
   protected static void parseUInt12Pair(DataInputStream strm, short[] result)
      throws IOException
   {
      byte b1, b2, b3;

      b1 = strm.readByte(); b2 = strm.readByte(); b3 = strm.readByte();
      // Decodes the layout written by encodeUInt12Pair. b2 is a signed byte, so the right shift
      // sign-extends and the 0x0f mask is what keeps only its high nibble; the 0xff masks do the
      // same job for b1 and b3. Example: bytes 0x40, 0x03, 0x00 decode to 0x400 and 0x300, that is
      // 1024 and 768.
      result[0] = (short)((((short)b1 & 0xff) << 4) | (((int)b2) >> 4 & 0x0f));
      // The second value takes the low nibble of b2 as bits 8..11 and all of b3 as bits 0..7. Both
      // results lie in 0..4095, so they always fit in a short as non-negative values.
      result[1] = (short)((((short)b2 & 0x0f) << 8) | ((short)b3) & 0xff);
   }

   /**
    *    Encode a pair of 12-bit values into a three-byte quantity.  See
    *    parseUInt12Pair() for decoding and format details.
    *
    * @param   strm    Output byte-stream to receive the encoded data
    * @param   v1,v2   Unsigned decimal values to encode
    *
    * @throws IOException I/O error during write
    */
   protected static void encodeUInt12Pair(DataOutputStream strm, short v1, short v2)
      throws IOException
   {
      byte b1, b2, b3;

      // Only the low 12 bits of each value reach the wire, because higher bits are shifted or
      // masked away. 4096 encodes the same as 0, and a negative short loses its sign. This is why
      // constructors range-check coordinates to 0..4095 before storing them.
      b1 = (byte)((v1 >> 4) & 0xff);
      // The middle byte holds the low nibble of v1 on top and bits 8..11 of v2 below. Example: v1
      // = 1024 (0x400) and v2 = 768 (0x300) give 0x40, 0x03, 0x00; v1 = 0xABC and v2 = 0x123 give
      // 0xAB, 0xC1, 0x23.
      b2 = (byte)(((v1 & 0x0f) << 4) | ((v2 >> 8) & 0x0f));
      b3 = (byte)(v2 & 0xff);
      strm.writeByte(b1); strm.writeByte(b2); strm.writeByte(b3);
   }

   /**
    * Obtain a String representing the bytes in an array, rendered
    *    in two-digit hexadecimal notation.
    *
    * @param data Input byte array
    *
    * @return Result
    */
   private static String encodeHexBytes(byte[] data)
   {

      // A null array is shown as the text "null".
      if (data == null) { return "" + data; }
      // Three characters per byte plus the braces. Example: {0x0A, 0xFF} gives "{  0a ff }".
      StringBuffer result = new StringBuffer(3 * data.length + 3);

      result.append("{ ");
      for (int ix = 0; ix < data.length; ix++) {
         // Values below 0x10 get a leading zero, so every byte shows as two hex digits.
         if ((data[ix] & 0xff) < 0x10) {
            result.append(" 0" + Integer.toHexString(data[ix] & 0x0f));
         }
         else {
            result.append(" " + Integer.toHexString(data[ix] & 0xff));
         }
      }
      result.append(" }");
      return result.toString();
   }

   /**
    * Obtain a Byte instance for byte values.  Reuses an instance
    *    for each unique value.
    *
    * @param val Input byte value
    *
    * @return Reusable byte instance
    */
   private final static Byte makeByte(byte val)
   {
      // The 0xff mask maps -128..-1 to slots 128..255, so each byte value has its own slot; -1
      // uses slot 255.
      int idx = ((int)val) & 0xff;

      // Slots are filled on first use, and each value keeps the instance first created for it.
      if (allBytes[idx] == null) { allBytes[idx] = new Byte(val); }
      return allBytes[idx];
   }

   // Inner classes:

   /**
    * AppShare inter-sharer message: Send multiple encapsulated messages
    * in a single transaction.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>(Encoded messages)</td><td>m</td><td></td>
    *      <td>component AppShareMessages, contiguous list</td></tr>
    * </table>
    *
    * <p>The m-byte value above represents the sum of the lengths (including
    * component frame) of the component messages in the frame.
    * The element frame for each message uses the following format:
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Offset</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>+0</td><td>1</td><td>0-255</td><td>Command code</td></tr>
    * <tr>
    *   <td>+1</td><td>1</td><td>0-255</td><td>Message length (N)</td></tr>
    * <tr>
    *   <td>+2</td><td>N</td><td></td><td>[Message data]</td></tr>
    * </table>
    */
   public static final class Multiple extends AppShareMessage
   {
      // Members:

      private ArrayList messages = new ArrayList();   // List of AppShareMessage

      // Methods:

      /**
       * Construct a message set.
       */
      public Multiple()
      {
         super(1);
      }

      /**
       * Derive number of encapsulated messages.
       *
       * @return Number of component messages
       */
      public int getCount()
      {
         return messages.size();
      }

      /**
       * Get one of the encapsulated messages.
       *
       * @param ix Subscript of message to retrieve
       *
       * @return Message
       */
      public AppShareMessage getMessage(int ix)
      {
         return ((AppShareMessage)messages.get(ix));
      }

      /**
       * Add one of the encapsulated messages.
       *
       * @param msg Message to add
       */
      public void addMessage(AppShareMessage msg)
      {
         messages.add(msg);
      }

      /**
       * Set the ID of the sending user.  Propagate to the encapsulated
       * message objects.
       *
       * @param  whom  Sending user ID.
       */
      protected void setSender(short whom)
      {
         Iterator it;
         AppShareMessage msg;

         super.setSender(whom);
         // Components parsed before the sender was known receive it here, because
         // construct(ChannelDataEvent, ...) sets the sender only after parsing.
         for (it = messages.iterator(); it.hasNext(); ) {
            msg = (AppShareMessage)it.next();
            msg.setSender(whom);
         }
      }

      /**
       * Set the message handler.  Propagate to the encapsulated
       * message objects.
       *
       * @param  mh  The message handler (may be null)
       */
      public void setHandler(AppShareMessageHandler mh)
      {
         Iterator it;
         AppShareMessage msg;

         super.setHandler(mh);
         // Keeps every component's handler equal to this one's, so that dispatch() reaches the
         // same handler for each.
         for (it = messages.iterator(); it.hasNext(); ) {
            msg = (AppShareMessage)it.next();
            msg.setHandler(mh);
         }
      }

      /**
       * Derive the length of this entry's parse window.
       *
       * @return The window length for this data object (default 0).
       */
      public int getWindowLength()
      {
         int result = super.getWindowLength();
         Iterator it;
         AppShareMessage msg;

         for (it = messages.iterator(); it.hasNext(); ) {
            msg = (AppShareMessage)it.next();
            // Each component frame adds one command byte and one length byte to its payload, hence
            // the 2. Example: components reporting 9 and 1 give (9 + 2) + (1 + 2) = 14.
            result += msg.getWindowLength() + 2;
         }
         return result;
      }

      /**
       * Parse the message data into this instance.  Construct the
       * encapsulated message objects.  The list of messages is cleared
       * just before parsing.  The handler for the encapsulated messages
       * is also assigned.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         AppShareMessage msg;
         byte cmdCode;
         int dataLen;
         byte[] data;
         DataInputStream dataStrm;

         // A fresh list is used so that repeated parses never accumulate components.
         messages = new ArrayList();
         // There is no component count: frames run to the end of the payload. A frame shorter than
         // its length byte throws EOFException from readFully, and construct() turns that into a
         // null result for the whole message.
         while (strm.available() > 0) {
            cmdCode = strm.readByte();
            // The length is read unsigned (0..255), matching the limit enforced in encode.
            dataLen = strm.readUnsignedByte();
            data = new byte[dataLen];
            strm.readFully(data);
            // Each component is parsed from its own bounded copy. It therefore cannot read into
            // the next frame, and its available() tests for optional trailing fields see only its
            // own bytes.
            dataStrm = new DataInputStream(new ByteArrayInputStream(data));
            // When this runs from construct(), handler is still null, because construct calls
            // setHandler only after parse. construct's later setHandler call reaches these
            // components through the override of setHandler in this class. An unknown component
            // command code throws a RuntimeException out of this parse.
            msg = AppShareMessage.construct(cmdCode, dataStrm, handler);
            // A component whose own parse hit an I/O error comes back null and is dropped. The
            // remaining frames are still read.
            if (msg != null) { messages.add(msg); }
         }
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         AppShareMessage msg;
         Iterator it;
         byte cmdCode;
         int count = 0;
         ByteArrayOutputStream substrm;

         for (it = messages.iterator(); it.hasNext(); ) {
            msg = (AppShareMessage)it.next();
            cmdCode = msg.getCommand();
            strm.writeByte(cmdCode);
            // Each component is encoded into a scratch buffer first, because its length byte has
            // to be written before its data.
            substrm = new ByteArrayOutputStream(128);
            msg.encode(new DataOutputStream(substrm));
            // The component length travels in one unsigned byte, so a component larger than 255
            // bytes cannot be framed.
            if (substrm.size() > 255) {
               throw new RuntimeException("MultiMessage component length overflow on element " + count + " (length = " + substrm.size() + "):\n" + msg.toString());
            }

            // writeByte keeps the low 8 bits; the check above guarantees that these bits are the
            // real length.
            strm.writeByte(substrm.size());
            substrm.writeTo(strm);
            count++;
         }
      }

      /**
       * Dispatch the messages in this list by calling each message's
       * own dispatch() method.
       */
      public void dispatch()
      {
         AppShareMessage msg;
         Iterator it;

         // Components are dispatched in list order, the same order encode sends them.
         for (it = messages.iterator(); it.hasNext(); ) {
            msg = (AppShareMessage)it.next();
            msg.dispatch();
         }
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         StringBuffer result = new StringBuffer(messages.size() * 32);
         Iterator it;
         AppShareMessage msg;
         int count = 0;

         result.append(super.toString());
         result.append(" [");
         for (it = messages.iterator(); it.hasNext(); ) {
            msg = (AppShareMessage)it.next();
            if (count > 0) { result.append(", "); }
            result.append("{" + msg.toString() + "}");
            count++;
         }
         result.append("]");
         return result.toString();
      }

   }

   /**
    * AppShare outbound: Start a sharing session.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>Format</td><td>1</td><td>0..255</td><td>Encoding format variant</td></tr>
    * <tr>
    *   <td>Type</td><td>1</td><td>0..255</td><td>Host type</td></tr>
    * <tr>
    *   <td>Cache size</td><td>2</td><td>0..65535</td>
    *      <td>Cache allocation</td></tr>
    * <tr>
    *   <td>Window size</td><td>2</td><td>0..65535</td>
    *      <td>Ack window size</td></tr>
    * <tr>
    *   <td>Source dimensions</td><td>3</td><td></td>
    *      <td>Source width and height (two 12-bit values).</td></tr>
    * <tr>
    *   <td>Colour</td><td>2</td><td></td>
    *      <td>Native colour encoding for source screen, 15 bits.</td></tr>
    * <tr>
    *   <td>[AOI]</td><td>M</td><td></td>
    *      <td>List of AOI entries (see below), ended by a negative ID byte</td></tr>
    * <tr>
    *   <td>Fit To AOI</td><td>1 boolean</td>
    *       <td>TRUE if data should be fit to AOI</td></tr>
    * <tr>
    *   <td>Detail</td><td>N</td><td>I18n message</td>
    *      <td>(Optional) Application detail information</td></tr>
    * </table>
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Offset</th><th>Bytes</th><th>Contents</th>
    *      </tr>
    * <tr>
    *   <td>+0</td><td>1</td><td>AOI ID</td></tr>
    * <tr>
    *   <td>+1</td><td>3</td>
    *      <td>Position of AOI in source screen coordinates (X, Y)</td></tr>
    * <tr>
    *   <td>+4</td><td>3</td>
    *      <td>Size of AOI in source screen coordinates (W, H)</td></tr>
    * </table>
    *
    * Each coordinate pair is packed as two 12-bit values (0..4095) in
    * three bytes; see encodeUInt12Pair().
    */
   public static final class Start extends AppShareMessage
   {
      // Members:

      private byte format = 0;                        // Encoding format code
      private int hostType = 0;                       // Source host type
      private int cacheSize = 0;                      // Image cache allocation
      private int windowSize = 0;                     // Ack size
      private short width = 0;                        // Source screen width
      private short height = 0;                       // Source screen height
      private short baseColour = 0;                   // Source encoding colour
      private ArrayList aoiList = new ArrayList();    // List of [AoiInfo]
      private boolean fitToAOI = false;               // Fit data to AOI
      private I18nMessage detail = null;              // Application detail info

      // Constructors:

      /**
       * Construct uninitialized 'start' message.
       */
      public Start()
      {
         // This form is used for parsing; fitToAOI stays false unless the payload sets it.
         super(2);
      }

      /**
       * Construct complete data for AppShare 'start' message.
       *
       * @param fmt Encoding format code
       * @param type Source app host type
       * @param cacheSz     Image cache allocation
       * @param xmitWindowSz Ack size
       * @param w           Source width (pixel columns)
       * @param h           Source height (pixel rows)
       * @param colour      Source colour HiColour-15 (recipient can interpret)
       * @param description Application detail info
       */
      public Start(int fmt, int type, int cacheSz, int xmitWindowSz,
         int w, int h, short colour, I18nMessage description)
      {
         super(2);

         // These range checks match the wire widths: one byte for the format, two unsigned bytes
         // each for cache and window size, and 12 bits each for width and height.
         if (fmt < 0 || fmt > 255) {
            throw new IllegalArgumentException("Format outside range 0..255: " + fmt);
         }
         if (cacheSz < 0 || cacheSz > 65535) {
            throw new IllegalArgumentException("Cache size outside range 0..65535: " + cacheSz);
         }
         if (xmitWindowSz < 0 || xmitWindowSz > 65535) {
            throw new IllegalArgumentException("Window size outside range 0..65535: " + xmitWindowSz);
         }
         if (w < 0 || w > 4095) {
            throw new IllegalArgumentException("Width outside range 0..4095: " + w);
         }
         if (h < 0 || h > 4095) {
            throw new IllegalArgumentException("Height outside range 0..4095: " + h);
         }
         format = (byte)fmt;
         hostType = type;
         cacheSize = cacheSz;
         windowSize = xmitWindowSz;
         width = (short)w;
         height = (short)h;
         // Colour is kept to 15 bits (three 5-bit fields); for example 0xFFFF is stored as 0x7FFF.
         baseColour = (short)(colour & 0x7fff);
         // A fully built Start asks for fit-to-AOI. Only the no-argument form, used for parsing,
         // starts with false.
         fitToAOI = true;
         detail = description;
      }

      /**
       * Get encoding format code.
       *
       * @return Code
       */
      public byte getFormat()
      {
         return format;
      }

      /**
       * Get app host type.
       *
       * @return Type
       */
      public int getType()
      {
         return hostType;
      }

      /**
       * Get recommended parallel cache size.
       *
       * @return Cache size
       */
      public int getCacheSize()
      {
         return cacheSize;
      }

      /**
       * Get maximum outstanding bytes on wire.
       *
       * @return Window size
       */
      public int getWindowSize()
      {
         return windowSize;
      }

      /**
       * Get source screen width.
       *
       * @return Width (pixels)
       */
      public short getWidth()
      {
         return width;
      }

      /**
       * Get source screen height.
       *
       * @return Height (pixels)
       */
      public short getHeight()
      {
         return height;
      }

      /**
       * Get source colour HiColour-15 (recipient can interpret).
       *
       * @return Colour definition
       */
      public short getBaseColour()
      {
         return baseColour;
      }

      /**
       * Get application detail info.
       *
       * @return Detail message
       */
      public I18nMessage getDetail()
      {
         return detail;
      }

      /**
       * Derive the number of supplied AOIs.
       *
       * @return Number of AOIs
       */
      public int getNumAOI()
      {
         return aoiList.size();
      }

      /**
       * Get an AOI definition.
       *
       * @param ix Index of AOI to get
       *
       * @return Definition from message
       */
      public AoiInfo getAOI(int ix)
      {
         return ((AoiInfo)aoiList.get(ix));
      }

      /**
       * Get the AOI definitions iterator.
       *
       * @return Iterator over AOI definitions
       */
      public Iterator getAOIIterator()
      {
         return aoiList.iterator();
      }

      /**
       * Add an AOI definition.
       *
       * @param id AOI ID value, range 0..255
       * @param x,y Position in source coordinates
       * @param w,h Size in source coordinates
       *
       * @exception IllegalArgumentException A value is out of range or
       *               the AOI ID value is already being used
       */
      public void addAOI(int id, int x, int y, int w, int h)
      {
         AoiInfo aoi;
         Iterator it;

         if (id < 0 || id > 255) {
            throw new IllegalArgumentException("AOI ID outside range 0..255: " + id);
         }
         if (x < 0 || x > 4095) {
            throw new IllegalArgumentException("AOI X coordinate outside range 0..4095: " + x);
         }
         if (y < 0 || y > 4095) {
            throw new IllegalArgumentException("AOI Y coordinate outside range 0..4095: " + y);
         }
         if (w < 0 || w > 4095) {
            throw new IllegalArgumentException("AOI width outside range 0..4095: " + w);
         }
         if (h < 0 || h > 4095) {
            throw new IllegalArgumentException("AOI height outside range 0..4095: " + h);
         }
         for (it = aoiList.iterator(); it.hasNext(); ) {
            // Ids are compared as bytes, matching how they are stored and sent.
            if (((byte)id) == ((AoiInfo)it.next()).id) {
               throw new IllegalArgumentException("AOI id already in list: " + id);
            }
         }
         // Error-checking complete.
         aoi = new AoiInfo((byte)id);
         aoi.x = (short)x;
         aoi.y = (short)y;
         aoi.w = (short)w;
         aoi.h = (short)h;
         aoiList.add(aoi);
      }

      /**
       * Add AOI definitions.  Each entry is checked against the AOIs
       *    already in the list before it is added.
       *
       * @param list List of AOI definitions (AoiInfo instances)
       *
       * @exception IllegalArgumentException A duplicate AOI ID is present
       */
      public void addAOI(Collection list)
      {
         AoiInfo ai;
         Iterator it, lsi;

         // Entries are not range-checked here, only checked for duplicate ids. Each entry is added
         // before the next one is checked, so a duplicate inside the supplied collection is caught
         // too. Entries ahead of a duplicate stay in the list.
         for (it = list.iterator(); it.hasNext(); ) {
            ai = (AoiInfo)it.next();
            for (lsi = aoiList.iterator(); lsi.hasNext(); ) {
               if (ai.id == (((AoiInfo)lsi.next()).id)) {
                  throw new IllegalArgumentException("AOI id already in list: " +
                     ai.id);
               }
            }
            aoiList.add(ai);
         }
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         int id;
         short[] pair = new short[2];
         AoiInfo aoi;

         // The other fields are reset so a reused instance carries nothing over. fitToAOI and
         // detail are overwritten only when present in the payload; otherwise they keep their
         // current values (false and null on a new instance).
         format = 0;
         hostType = 0;
         cacheSize = 0;
         windowSize = 0;
         height = 0;
         width = 0;
         baseColour = 0;
         aoiList = new ArrayList();

         format = strm.readByte();
         hostType = (int)strm.readByte();
         // Unsigned reads undo the & 0xffff in encode, giving 0..65535.
         cacheSize = strm.readUnsignedShort();
         windowSize = strm.readUnsignedShort();
         parseUInt12Pair(strm, pair);
         width = pair[0]; height = pair[1];
         // Only the low 15 bits are colour; the top bit is dropped on read as well as on
         // construction.
         baseColour = (short)(strm.readShort() & 0x7fff);
         // The AOI list ends at the -1 id byte or at the end of the payload, whichever comes
         // first.
         while (strm.available() > 0) {
            id = strm.readByte();
            // readByte is signed, so the 0xFF terminator written by encode reads as -1. Id bytes
            // 0x80..0xFE read as other negative values and stay AOIs.
            if (id == -1) { break; } // End of list
            aoi = new AoiInfo((byte)id);
            parseUInt12Pair(strm, pair);
            aoi.x = pair[0]; aoi.y = pair[1];
            parseUInt12Pair(strm, pair);
            aoi.w = pair[0]; aoi.h = pair[1];
            aoiList.add(aoi);
         }
         // fitToAOI and detail are optional trailing fields. They are read only while bytes
         // remain, and always in this order.
         if (strm.available() > 0) {
            fitToAOI = strm.readBoolean();
         }
         if (strm.available() > 0) {
            detail = I18nMessage.read(strm);
         }
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         Iterator it = aoiList.iterator();
         AoiInfo aoi;

         // Field order must match parse exactly: format, type, cache size, window size, packed
         // dimensions, colour, AOI entries, terminator, fitToAOI, then optional detail.
         strm.writeByte(format);
         strm.writeByte((byte)hostType);
         strm.writeShort((short)(cacheSize & 0xffff));
         strm.writeShort((short)(windowSize & 0xffff));
         encodeUInt12Pair(strm, width, height);
         strm.writeShort(baseColour);
         while (it.hasNext()) {
            aoi = (AoiInfo)it.next();
            strm.writeByte(aoi.id);
            encodeUInt12Pair(strm, aoi.x, aoi.y);
            encodeUInt12Pair(strm, aoi.w, aoi.h);
         }
         // The terminator is written even when there are no AOIs, so parse always finds the end of
         // the list before fitToAOI.
         strm.writeByte(-1); // "End of list"
         strm.writeBoolean(fitToAOI);
         // Detail goes last because parse detects it only by leftover bytes.
         if (detail != null) {
            detail.write(strm);
         }
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleStart(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         StringBuffer result = new StringBuffer(aoiList.size() * 32);

         result.append(super.toString() + ":");
         result.append(" Fmt=" + format + " Type=" + hostType);
         result.append(" CacheSize=" + cacheSize + " Window=" + windowSize);
         result.append(" Dim=" + width + "x" + height);
         // Splits the 15-bit colour into three 5-bit fields, from high bits to low. Example:
         // 0x7C00 shows as 31,0,0 and 0x7FFF as 31,31,31.
         result.append(" Colour=" + (baseColour >> 10) + "," + ((int)(baseColour >> 5) & 0x1f) + "," + ((int)baseColour & 0x1f));
         result.append(" fitToAOI=" + fitToAOI);
         result.append(" AOI=" + aoiList.toString());
         result.append(" detail=" + detail);
         return result.toString();
      }

   }

   /**
    * AppShare reply message: Start acknowledge.  Recipient acknowledges
    *    start and lists basic parameters.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>Granted</td><td>1 boolean</td><td></td>
    *      <td>TRUE = ok to start sharing, FALSE = refused</td></tr>
    * <tr>
    *   <td>Cache size</td><td>2</td><td>0..65535</td><td>Cache allocation</td></tr>
    * <tr>
    *   <td>Window size</td><td>2</td><td>0..65535</td><td>Ack window size</td></tr>
    * <tr>
    *   <td>Reason</td><td>N</td><td></td>
    *      <td>(Optional: Reason for refusal)</td></tr>
    * </table>
    */
   public static final class StartAck extends AppShareMessage
   {
      // Members:

      private boolean granted = false;                      // Granted: FALSE=denied
      private int cacheSize = 0;                            // Image cache allocation
      private int windowSize = 0;                           // Ack size
      private String reason = null;                         // Reason for refusal

      // Constructors:

      /**
       * Construct uninitialized (denied sharing).
       */
      public StartAck()
      {
         super(3);
      }

      /**
       * Construct complete data for AppShare 'start ack' message (sharing OK).
       *
       * @param cacheSz  Recommended parallel cache size
       * @param xmitSz Maximum outstanding bytes on wire
       */
      public StartAck(int cacheSz, int xmitSz)
      {
         super(3);

         if (cacheSz < 0 || cacheSz > 65535) {
            throw new IllegalArgumentException("Cache size outside range 0..65535: " + cacheSz);
         }

         granted = true;
         cacheSize = cacheSz;
         windowSize = xmitSz;
      }

      /**
       * Construct data for AppShare 'start ack' message (sharing refused).
       *
       * @param failureReason Reason for sharing refusal
       */
      public StartAck(String failureReason)
      {
         super(3);
         // A refusal carries zero sizes and only the optional reason.
         granted = false;
         reason = failureReason;
      }

      /**
       * Get 'granted' value (TRUE == sharing allowed).
       *
       * @return Granted flag
       */
      public boolean isGranted()
      {
         return granted;
      }

      /**
       * Get recommended parallel cache size.
       *
       * @return Cache size
       */
      public int getCacheSize()
      {
         return cacheSize;
      }

      /**
       * Get maximum outstanding bytes on wire.
       *
       * @return Window size
       */
      public int getWindowSize()
      {
         return windowSize;
      }

      /**
       * Find out if a reason for refusal was supplied.
       *
       * @return TRUE if a reason string is present
       */
      public boolean hasReason()
      {
         // An empty reason counts as absent, so it is neither sent nor shown.
         return reason != null && reason.length() > 0;
      }

      /**
       * Get supplied reason for refusal.
       *
       * @return Reason string (may be empty)
       */
      public String getReason()
      {
         // Never returns null; an absent reason comes back as "".
         return hasReason() ? reason : "";
      }

      /**
       * Set supplied reason for refusal.
       *
       * @param newReason New reason string
       */
      public void setReason(String newReason)
      {
         reason = newReason;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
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
         // The reason is the optional last field, detected by leftover bytes.
         if (strm.available() > 0) { reason = strm.readUTF(); }
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         strm.writeBoolean(granted);
         strm.writeShort((short)(cacheSize & 0xffff));
         strm.writeShort((short)(windowSize & 0xffff));
         // Null and empty reasons both encode as absent. writeUTF throws UTFDataFormatException
         // for text that encodes to more than 65535 bytes.
         if (hasReason()) { strm.writeUTF(reason); }
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleStartAck(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         StringBuffer result = new StringBuffer(32);

         result.append(super.toString() + " Granted=" + granted);
         result.append(" Cache=" + cacheSize + " Window=" + windowSize);
         if (hasReason()) {
             result.append(" Reason=\"" + reason + "\"");
         }
         return result.toString();
      }

   }

   /**
    * AppShare outbound: Stop sharing.  Instructs recipients to stop sharing.
    */
   public static final class Stop extends AppShareMessage
   {
      /**
       * Construct complete data for AppShare 'stop' message.
       */
      public Stop()
      {
         super(4);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleStop(this);
      }
   }

   /**
    * AppShare outbound: Bring shared application's window to the front.
    * Has an optional one-byte component (<code>visible</code>).  If the
    * flag is not present, TRUE is assumed.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>Visible</td><td>1 boolean</td><td>(optional)</td>
    *      <td>Visibility flag
    *      (default is <code>true</code>)</td></tr>
    * </table>
    *
    */
   public static final class Front extends AppShareMessage
   {
      // Constructors:

      /**
       * Construct uninitialized 'front' message.
       */
      public Front()
      {
         super(5);
      }

      /**
       * Construct complete data for AppShare 'front' message.
       *
       * @param vis Visibility flag.
       */
      public Front(boolean vis)
      {
         super(5);
         visible = vis;
      }


      // Members:

      private boolean visible = true;                 // Visibility flag

      /**
       * Get visible flag.
       *
       * @return Visible flag
       */
      public boolean isVisible()
      {
         return visible;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         // When the flag is absent the window counts as visible.
         visible = true;
         if (strm.available() > 0) {  // The boolean component is optional.
            visible = strm.readBoolean();
         }
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         // The flag is always written, so the receiver's result never depends on its default.
         strm.writeBoolean(visible);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleFront(this);
      }
   }

   /**
    * AppShare outbound: Flush cache, prepare for new sync sequence.
    */
   public static final class Flush extends AppShareMessage
   {
      // Constructors:

      /**
       * Construct complete data for AppShare 'flush' message.
       */
      public Flush()
      {
         super(6);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleFlush(this);
      }
   }

   /**
    * AppShare exchange: Flush cache acknowledge.
    */
   public static final class FlushAck extends AppShareMessage
   {
      // Constructors:

      /**
       * Construct flush acknowledge message.
       */
      public FlushAck()
      {
         super(7);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleFlushAck(this);
      }
   }

   /**
    * AppShare outbound: Add an AOI.  Defines a new AOI
    *    beyond the ones defined in the Start message.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>ID</td><td>1 byte</td><td>0..255</td><td>AOI ID value</td></tr>
    * <tr>
    *   <td>[Position]</td><td>3</td><td></td>
    *      <td>Position of AOI in source screen coordinates</td></tr>
    * <tr>
    *   <td>[Size]</td><td>3</td><td></td>
    *      <td>Size of AOI in source screen coordinates</td></tr>
    * </table>
    */
   public static final class AOIAdd extends AppShareMessage
   {
      // Members:

      private byte id = 0;                            // AOI id value
      private short x = 0;                            // Position, source coordinates
      private short y = 0;
      private short w = 0;                            // Size, source coordinates
      private short h = 0;

      /**
       * Construct uninitialized 'AOI add' message.
       */
      public AOIAdd()
      {
         super(10);
      }

      /**
       * Construct new instance of an 'AOI add' message.
       *
       * @param anID ID to assign to added AOI
       * @param posX,posY Position of new AOI in source coordinates
       * @param width,height Size of new AOI in source coordinates
       *
       * @exception IllegalArgumentException A parameter value is out of range
       */
      public AOIAdd(byte anID, int posX, int posY, int width, int height)
      {
         super(10);

         // Each value must fit a 12-bit wire field. The id is already a byte, so it needs no
         // check.
         if (posX < 0 || posX > 4095) {
            throw new IllegalArgumentException("AOI X coordinate outside range 0..4095: " + posX);
         }
         if (posY < 0 || posY > 4095) {
            throw new IllegalArgumentException("AOI Y coordinate outside range 0..4095: " + posY);
         }
         if (width < 0 || width > 4095) {
            throw new IllegalArgumentException("AOI width width outside range 0..4095: " + width);
         }
         if (height < 0 || height > 4095) {
            throw new IllegalArgumentException("AOI height outside range 0..4095: " + height);
         }
         id = anID;
         x = (short)posX;
         y = (short)posY;
         w = (short)width;
         h = (short)height;
      } // end AOIAdd constructor

      /**
       * Get an AppShare AoiInfo record.
       *
       * @return AoiInfo record
       */
      public AoiInfo getInfo()
      {
         // Returns a new AoiInfo on each call, so changing it does not change this message.
         AoiInfo i = new AoiInfo(id);

         i.x = x; i.y = y; i.w = w; i.h = h;
         return i;
      }

      /**
       * Get AOI id value.
       *
       * @return id value.
       */
      public byte getID()
      {
         return id;
      }

      /**
       * Get position of AOI in source screen coordinates.
       *
       * @return New position
       */
      public Point getPos()
      {
         return new Point(x, y);
      }

      /**
       * Get X position of AOI in source screen coordinates.
       *
       * @return New position
       */
      public short getX()
      {
         return x;
      }

      /**
       * Get Y position of AOI in source screen coordinates.
       *
       * @return New position
       */
      public short getY()
      {
         return y;
      }

      /**
       * Get size of AOI in source screen coordinates.
       *
       * @return New size
       */
      public Dimension getDim()
      {
         return new Dimension(w, h);
      }

      /**
       * Get width of AOI in source screen coordinates.
       *
       * @return New width
       */
      public short getWidth()
      {
         return w;
      }

      /**
       * Get height of AOI in source screen coordinates.
       *
       * @return New height
       */
      public short getHeight()
      {
         return h;
      }

      /**
       * Set the position of this AOI.  Does not perform any validation.
       *
       * @param newX,newY New position values.
       */
      public void setPos(short newX, short newY)
      {
         // Values are not checked here; encode keeps only the low 12 bits of each.
         x = newX;
         y = newY;
      }

      /**
       * Set the size of this AOI.  Does not perform any validation.
       *
       * @param width,height New size values.
       */
      public void setDim(short width, short height)
      {
         w = width;
         h = height;
      }

      /**
       * Derive the length of this entry's parse window.
       *
       * @return The window length for this data object
       */
      public int getWindowLength()
      {
         return 9;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         short[] pair = new short[2];

         // Reset first so that a failed parse leaves zeros in the fields it did not reach.
         id = 0;
         x = y = w = h = 0;

         // The id is read signed, so ids 128..255 come back as negative bytes; compare ids as
         // bytes.
         id = strm.readByte();
         parseUInt12Pair(strm, pair);
         x = pair[0]; y = pair[1];
         parseUInt12Pair(strm, pair);
         w = pair[0]; h = pair[1];
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         // Seven bytes: id, packed position, packed size, in the same order parse reads them.
         strm.writeByte(id);
         encodeUInt12Pair(strm, x, y);
         encodeUInt12Pair(strm, w, h);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleAOIAdd(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString() + " ID=" + id
            + " Pos=" + x + "," + y
            + " Dim=" + w + "x" + h;
      } // end toString method

   } // end AOIAdd inner class

   /**
    * AppShare outbound: Move an AOI.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>ID</td><td>1 byte</td><td>0..255</td><td>AOI ID value</td></tr>
    * <tr>
    *   <td>[Position]</td><td>3</td><td></td>
    *      <td>Position of AOI in source screen coordinates</td></tr>
    * <tr>
    *   <td>[Size]</td><td>3</td><td></td>
    *      <td>Size of AOI in source screen coordinates</td></tr>
    * </table>
    */
   public static final class AOIMove extends AppShareMessage
   {
      // Members:

      private byte id = 0;                            // AOI id value
      private short x = 0;                            // Position, source coordinates
      private short y = 0;
      private short w = 0;                            // Size, source coordinates
      private short h = 0;

      /**
       * Construct uninitialized 'AOI move' message.
       */
      public AOIMove()
      {
         super(8);
      }

      /**
       * Construct new instance of an 'AOI move' message.
       *
       * @param anID ID of AOI to move
       * @param anX,aY Position of AOI in source coordinates
       * @param aWidth,aHeight Size of AOI in source coordinates
       *
       * @exception IllegalArgumentException A parameter value is out of range
       */
      public AOIMove(byte anID, int anX, int aY, int aWidth, int aHeight)
      {
         super(8);

         if (anX < 0 || anX > 4095) {
            throw new IllegalArgumentException("X coordinate outside range 0..4095: " + anX);
         }
         if (aY < 0 || aY > 4095) {
            throw new IllegalArgumentException("Y coordinate outside range 0..4095: " + aY);
         }
         // The size is limited so that the AOI stays inside the 0..4095 coordinate space, with x +
         // width at most 4095. Example: x = 4000 allows a width of at most 95.
         if (aWidth < 0 || aWidth > (4095 - anX)) {
            throw new IllegalArgumentException("Width outside range 0.." + (4095 - anX) + ": " + aWidth);
         }
         if (aHeight < 0 || aHeight > (4095 - aY)) {
            throw new IllegalArgumentException("Height outside range 0.." + (4095 - aY) + ": " + aHeight);
         }
         id = anID;
         x = (short)anX;
         y = (short)aY;
         w = (short)aWidth;
         h = (short)aHeight;
      } // end AOIMove constructor

      /**
       * Get an AppShare AoiInfo record.
       *
       * @return AoiInfo record
       */
      public AoiInfo getInfo()
      {
         AoiInfo i = new AoiInfo(id);

         i.x = x; i.y = y; i.w = w; i.h = h;
         return i;
      }

      /**
       * Get AOI id value.
       *
       * @return id value.
       */
      public byte getID()
      {
         return id;
      }

      /**
       * Get moved position of AOI in source screen coordinates.
       *
       * @return New position
       */
      public Point getPos()
      {
         return new Point(x, y);
      }

      /**
       * Get moved position X of AOI in source screen coordinates.
       *
       * @return New position X
       */
      public short getX()
      {
         return x;
      }

      /**
       * Get moved position Y of AOI in source screen coordinates.
       *
       * @return New position Y
       */
      public short getY()
      {
         return y;
      }

      /**
       * Get moved size of AOI in source screen coordinates.
       *
       * @return New size
       */
      public Dimension getSize()
      {
         return new Dimension(w, h);
      }

      /**
       * Get moved width of AOI in source screen coordinates.
       *
       * @return New width
       */
      public short getWidth()
      {
         return w;
      }

      /**
       * Get moved height of AOI in source screen coordinates.
       *
       * @return New height
       */
      public short getHeight()
      {
         return h;
      }

      /**
       * Get moved bounds of AOI in source screen coordinates.
       *
       * @return New bounds
       */
      public Rectangle getBounds()
      {
         // Returns a new Rectangle on each call.
         return new Rectangle(x, y, w, h);
      }

      /**
       * Derive the length of this entry's parse window.
       *
       * @return The window length for this data object
       */
      public int getWindowLength()
      {
         return 9;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         short[] pair = new short[2];

         id = 0;
         x = y = w = h = 0;

         id = strm.readByte();
         parseUInt12Pair(strm, pair);
         x = pair[0]; y = pair[1];
         parseUInt12Pair(strm, pair);
         w = pair[0]; h = pair[1];
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         strm.writeByte(id);
         encodeUInt12Pair(strm, x, y);
         encodeUInt12Pair(strm, w, h);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleAOIMove(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString() + " ID=" + id
            + " Pos=" + x + "," + y
            + " Size=" + w + "x" + h;
      } // end toString method

   } // end AOIMove inner class

   /**
    * AppShare outbound: Remove an AOI.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>ID</td><td>1 byte</td><td>0..255</td><td>AOI ID value</td></tr>
    * </table>
    */
   public static final class AOIRemove extends AppShareMessage
   {
      // Members:

      private byte id = 0;                            // AOI id value

      /**
       * Construct uninitialized 'AOI remove' message.
       */
      public AOIRemove()
      {
         super(9);
      }

      /**
       * Construct new instance of an 'AOI remove' message.
       *
       * @param anID ID of AOI to remove
       */
      public AOIRemove(byte anID)
      {
         super(9);

         id = anID;
      } // end AOIRemove constructor

      /**
       * Get AOI id value.
       *
       * @return id value.
       */
      public byte getID()
      {
         return id;
      }

      /**
       * Derive the length of this entry's parse window.
       *
       * @return The window length for this data object
       */
      public int getWindowLength()
      {
         // The payload is the single id byte.
         return 1;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         id = 0;
         id = strm.readByte();
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         strm.writeByte(id);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleAOIRemove(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString() + " ID=" + id;
      } // end toString method

   } // end AOIRemove inner class

   /**
    * AppShare outbound: Send a tile of screen image data.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>M</td><td></td><td>Tile data</td></tr>
    * </table>
    */
   public static final class ScreenData extends AppShareMessage
   {
      // Members:

      private byte[] tileData = null;                 // Screen tile data

      // Constructors:

      /**
       * Construct uninitialized 'screen data' message.
       */
      public ScreenData()
      {
         super(11);
      }

      /**
       * Construct complete data for AppShare 'screen data' message.
       *
       * @param data        Tile byte data (assumed from beginning of supplied
       *                      array).
       */
      public ScreenData(byte[] data)
      {
         super(11);

         // The tile bytes are copied; see setTileData.
         setTileData(data);
      }

      /**
       * Construct complete data for AppShare 'screen data' message.
       *
       * @param data        Tile byte data
       * @param pos,len     Position of array data to copy.
       */
      public ScreenData(byte[] data, int pos, int len)
      {
         super(11);

         setTileData(data, pos, len);
      }

      /**
       * Get Screen data.
       *
       * @return Screen data
       */
      public byte[] getTileData()
      {
         // Returns the stored array itself, not a copy, so changes made by the caller alter what
         // encode later sends.
         return tileData;
      }

      /**
       * Derive the length of this entry's parse window.
       *
       * @return The window length for this data object (may be 0).
       */
      public int getWindowLength()
      {
         // Returns 0 when no tile is set.
         return tileData == null ? 0 : tileData.length;
      }

      /**
       * Set tile data to the supplied value.
       *
       * @param data Data array, contents are copied into a new array
       */
      public void setTileData(byte[] data)
      {
         // data must not be null; the whole array is copied.
         setTileData(data, 0, data.length);
      }

      /**
       * Set tile data to the supplied value.
       *
       * @param data Input array to copy
       * @param pos,len Position and length to copy
       */
      public void setTileData(byte[] data, int pos, int len)
      {
         // The copy detaches the message from the caller's buffer, which can be reused once this
         // returns. A negative len or an out-of-range pos throws from the allocation or from
         // arraycopy.
         tileData = new byte[len];
         System.arraycopy(data, pos, tileData, 0, len);
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         tileData = null;
         // The tile has no length field: it is whatever remains of the payload, as reported by
         // available(). Inside a Multiple that is exactly the component's own bytes.
         tileData = new byte[strm.available()];
         strm.readFully(tileData);
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         // A message without tile data encodes as an empty payload, which parses back as a
         // zero-length tile rather than null.
         if (tileData == null) { return; }
         strm.write(tileData, 0, tileData.length);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleScreenData(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return getAsString(AppShareDebug.VERBOSE.show());
      }

      /**
       * Generate a displayable string for the message, using the
       *    specified formatting for the internal tile data.
       *
       * @param verbose When TRUE, generate a byte-by-byte hex string
       *                   for the tile data.
       *
       * @return A string synopsis of this message
       */
      public String getAsString(boolean verbose)
      {
         // Sized for three characters per tile byte in the verbose form, plus a margin for the
         // header text.
         StringBuffer result = new StringBuffer(48 + (tileData == null ? 0 : tileData.length * 3));

         result.append(super.toString());
         if (verbose && tileData != null) {
            result.append(" TileData=" + encodeHexBytes(tileData));
         }
         else if (tileData != null) {
            result.append(" TileData=" + tileData.length + "bytes");
         }
         else { result.append(" TileData=NULL"); }
         return result.toString();
      }
   }

   /**
    * AppShare outbound: Screen tile data acknowledge.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>Bytes</td><td>2</td><td>0..65535</td><td>Bytes received</td></tr>
    * </table>
    */
   public static final class ScreenDataAck extends AppShareMessage
   {
      // Members:

      private int bytesReceived = 0;                  // Number of bytes received

      // Constructors:

      /**
       * Construct uninitialized 'screen data ack' message.
       */
      public ScreenDataAck()
      {
         super(12);
      }

      /**
       * Construct 'screen data ack' message.
       *
       * @param nBytes Number of bytes received so far.
       */
      public ScreenDataAck(int nBytes)
      {
         super(12);

         // Limited to what the two-byte field can carry.
         if (nBytes < 0 || nBytes > 65535) {
            throw new IllegalArgumentException("ACK bytes outside range 0..65535: " + nBytes);
         }
         bytesReceived = nBytes;
      }


      /**
       * Get Screen data acknowledged.
       *
       * @return Number of bytes acknowledged
       */
      public int getBytes()
      {
         return bytesReceived;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         bytesReceived = 0;
         bytesReceived = strm.readUnsignedShort();
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         // writeShort keeps the low 16 bits, which readUnsignedShort reads back as 0..65535.
         strm.writeShort(bytesReceived);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleScreenDataAck(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString() + " Bytes=" + bytesReceived;
      }
   }

   /**
    * AppShare outbound: Move application cursor.  Instructs the receiver end
    * to move the 'virtual' pointer to the source application's cursor.
    * An optional cursor ID and an optional cursor image may follow the
    * position.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>[Position]</td><td>3</td><td>0..4095 each</td>
    *      <td>X/Y coordinates of cursor in source screen
    *      coordinates (two 12-bit values)</td></tr>
    * <tr>
    *   <td>ID</td><td>1</td><td>0..255</td><td>(optional) Cursor ID</td></tr>
    * <tr>
    *   <td>Width</td><td>1</td><td></td><td>(optional) Cursor width - 1</td></tr>
    * <tr>
    *   <td>Height</td><td>1</td><td></td><td>(optional) Cursor height - 1</td></tr>
    * <tr>
    *   <td>Mode</td><td>1</td><td></td><td>(optional) Pixel encoding (PIXMAP_16 or PIXMAP_32)</td></tr>
    * <tr>
    *   <td>Hot spot X</td><td>1</td><td>0..255</td><td>(optional) Cursor hot-spot x</td></tr>
    * <tr>
    *   <td>Hot spot Y</td><td>1</td><td>0..255</td><td>(optional) Cursor hot-spot y</td></tr>
    * <tr>
    *   <td>Data</td><td>N</td><td></td><td>(optional) Pixels of data</td></tr>
    * </table>
    */
   public static final class Cursor extends AppShareMessage
   {
      // Constants:

      public static final byte PIXMAP_16 = 1;         // Encoded as short words
      public static final byte PIXMAP_32 = 2;         // Encoded as 32-bit integers

      // Members:

      private short x = -1,y = -1;                    // Position, in source coordinates
      /**
       * -1 in id, width and height marks "not present"; hasID() and encode() test for it.
       */
      private short id = -1;                          // Current cursor ID
      private short width = -1,height = -1;           // Dimensions from payload
      private byte mode = 0;                          // Pixmap encoding mode
      private short hotX = -1,hotY = -1;              // Hotspot of cursor
      private byte[] data = null;                     // From payload: cursor data

      // Constructors:

      /**
       * Construct uninitialized 'cursor' message.
       */
      public Cursor()
      {
         super(13);
      }

      /**
       * Construct complete data for AppShare 'cursor' message.
       *    Notifies receiver end of current mouse position.
       *
       * @param cursorX X coordinate of cursor position in source screen coordinates.
       * @param cursorY Y coordinate of cursor position in source screen coordinates.
       *
       * @exception IllegalArgumentException A coordinate value is out of range
       */
      public Cursor(short cursorX, short cursorY)
      {
         super(13);

         // Checked before storing because the position is packed into 12 bits per coordinate.
         if (cursorX < 0 || cursorX > 4095) {
            throw new IllegalArgumentException("X coordinate outside range 0..4095: " + cursorX);
         }
         if (cursorY < 0 || cursorY > 4095) {
            throw new IllegalArgumentException("Y coordinate outside range 0..4095: " + cursorY);
         }
         this.x = cursorX;
         this.y = cursorY;
      }

      /**
       * Construct complete data for AppShare 'cursor' message.
       * Notifies receiver end of current mouse position.
       *
       * @param cursorPos Cursor position in source screen coordinates
       *
       * @exception IllegalArgumentException A coordinate value is out of range
       */
      public Cursor(Point cursorPos)
      {
         this((short)cursorPos.x, (short)cursorPos.y);
      }

      /**
       * Construct AppShare 'cursor' message with ID.
       *
       * @param cursorX X coordinate of cursor position in source screen coordinates.
       * @param cursorY Y coordinate of cursor position in source screen coordinates.
       * @param anID    Cursor identifier
       *
       * @exception IllegalArgumentException A coordinate or ID value is out of range
       */
      public Cursor(short cursorX, short cursorY, short anID)
      {
         this(cursorX, cursorY);
         if (anID < 0 || anID > 255) {
            throw new IllegalArgumentException("Cursor ID outside range 0..255: " + anID);
         }
         this.id = anID;
      }

      /**
       * Construct AppShare 'cursor' data: Cursor position and ID
       *
       * @param cursorPos Cursor position
       * @param anID      Cursor identifier
       *
       * @exception IllegalArgumentException A coordinate or ID value is out of range
       */
      public Cursor(Point cursorPos, short anID)
      {
         this((short)cursorPos.x, (short)cursorPos.y, anID);
      }

      /**
       * Construct AppShare 'cursor' message with full descriptor.
       *
       * @param cursorX X coordinate of cursor position in source screen coordinates.
       * @param cursorY Y coordinate of cursor position in source screen coordinates.
       * @param anID Cursor identifier
       * @param w,h Dimension
       * @param m Pixel encoding mode
       * @param hotSpotX,hotSpotY Cursor position hot spot
       * @param cursorImg Image data for cursor
       *
       * @exception IllegalArgumentException A coordinate or ID value is out of range
       */
      public Cursor(short cursorX, short cursorY, short anID, int w, int h,
         int m, int hotSpotX, int hotSpotY, byte[] cursorImg)
      {
         this(cursorX, cursorY, anID);

         setImageData(w, h, m, hotSpotX, hotSpotY, cursorImg);
      }

      /**
       * Construct AppShare 'cursor' message with full descriptor.
       *
       * @param cursorPos Cursor position in source screen coordinates.
       * @param anID Cursor identifier
       * @param w,h Dimension
       * @param m Pixel encoding mode
       * @param hotSpotX,hotSpotY Cursor position hot spot
       * @param cursorImg Image data for cursor
       *
       * @exception IllegalArgumentException A coordinate or ID value is out of range
       */
      public Cursor(Point cursorPos, short anID, int w, int h, int m,
         int hotSpotX, int hotSpotY, byte[] cursorImg)
      {
         this((short)cursorPos.x, (short)cursorPos.y, anID);
         setImageData(w, h, m, hotSpotX, hotSpotY, cursorImg);
      }

      /**
       * Construct AppShare 'cursor' message with full descriptor.
       *
       * @param cursorX X coordinate of cursor position in source screen coordinates.
       * @param cursorY Y coordinate of cursor position in source screen coordinates.
       * @param anID Cursor identifier
       * @param w,h Dimension
       * @param hotSpotX,hotSpotY Cursor position hot spot
       * @param cursorImg Image data for cursor
       *
       * @exception IllegalArgumentException A coordinate or ID value is out of range
       */
      public Cursor(short cursorX, short cursorY, short anID, int w, int h,
         int hotSpotX, int hotSpotY, short[] cursorImg)
      {
         this(cursorX, cursorY, anID);
         setImageData(w, h, hotSpotX, hotSpotY, cursorImg);
      }

      /**
       * Construct AppShare 'cursor' message with full descriptor.
       *
       * @param cursorPos Cursor position in source screen coordinates.
       * @param anID Cursor identifier
       * @param w,h Dimension
       * @param hotSpotX,hotSpotY Cursor position hot spot
       * @param cursorImg Image data for cursor
       *
       * @exception IllegalArgumentException A coordinate or ID value is out of range
       */
      public Cursor(Point cursorPos, short anID, int w, int h,
         int hotSpotX, int hotSpotY, short[] cursorImg)
      {
         this((short)cursorPos.x, (short)cursorPos.y, anID);
         setImageData(w, h, hotSpotX, hotSpotY, cursorImg);
      }

      /**
       * Construct AppShare 'cursor' message with full descriptor.
       *
       * @param cursorX X coordinate of cursor position in source screen coordinates.
       * @param cursorY Y coordinate of cursor position in source screen coordinates.
       * @param anID Cursor identifier
       * @param w,h Dimension
       * @param hotSpotX,hotSpotY Cursor position hot spot
       * @param cursorImg Image data for cursor
       *
       * @exception IllegalArgumentException A coordinate or ID value is out of range
       */
      public Cursor(short cursorX, short cursorY, short anID, int w, int h,
         int hotSpotX, int hotSpotY, int[] cursorImg)
      {
         this(cursorX, cursorY, anID);
         setImageData(w, h, hotSpotX, hotSpotY, cursorImg);
      }

      /**
       * Construct AppShare 'cursor' message with full descriptor.
       *
       * @param cursorPos Cursor position in source screen coordinates.
       * @param anID Cursor identifier
       * @param w,h Dimension
       * @param hotSpotX,hotSpotY Cursor position hot spot
       * @param cursorImg Image data for cursor
       *
       * @exception IllegalArgumentException A coordinate or ID value is out of range
       */
      public Cursor(Point cursorPos, short anID, int w, int h,
         int hotSpotX, int hotSpotY, int[] cursorImg)
      {
         this((short)cursorPos.x, (short)cursorPos.y, anID);
         setImageData(w, h, hotSpotX, hotSpotY, cursorImg);
      }

      /**
       * Get current cursor position in source screen coordinates.
       *
       * @return Position
       */
      public Point getPos()
      {
         return new Point(x, y);
      }

      /**
       * Get current cursor X coordinate in source screen coordinates.
       *
       * @return X coordinate
       */
      public short getX()
      {
         return x;
      }

      /**
       * Get current cursor Y coordinate in source screen coordinates.
       *
       * @return Y coordinate
       */
      public short getY()
      {
         return y;
      }

      /**
       * Check if this instance has a cursor ID value.
       *
       * @return TRUE if the message has a defined cursor ID value
       */
      public boolean hasID()
      {
         // -1 is the absent marker. parse only ever sets 0..255, because it reads the ID as an
         // unsigned byte.
         return id >= 0 && id < 256;
      }

      /**
       * Get cursor ID.
       *
       * @return Current cursor ID
       */
      public short getID()
      {
         return id;
      }

      /**
       * Check if cursor has image data.
       *
       * @return TRUE if image data is included in the message
       */
      public boolean hasImage()
      {
         return data != null;
      }

      /**
       * Get image dimension.
       *
       * @return Image dimension size
       */
      public Dimension getDim()
      {
         return new Dimension(width, height);
      }

      /**
       * Get image width.
       *
       * @return Image width in pixels
       */
      public short getWidth()
      {
         return width;
      }

      /**
       * Get image height.
       *
       * @return Image height in pixels
       */
      public short getHeight()
      {
         return height;
      }

      /**
       * Get colour encoding mode.
       *
       * @return Image colour encoding mode code
       */
      public byte getMode()
      {
         return mode;
      }

      /**
       * Get cursor position within the image of the exact hot pixel.
       *
       * @return Hot spot position
       */
      public Point getHotSpot()
      {
         return new Point(hotX, hotY);
      }

      /**
       * Get cursor position X within the image of the exact hot pixel.
       *
       * @return Hot spot X
       */
      public short getHotSpotX()
      {
         return hotX;
      }

      /**
       * Get cursor position Y within the image of the exact hot pixel.
       *
       * @return Hot spot Y
       */
      public short getHotSpotY()
      {
         return hotY;
      }

      /**
       * Get raw image data as an array of bytes.  Valid for any encoding.
       *
       * @return Raw image data array
       */
      public byte[] getImageData()
      {
         return data;
      }

      /**
       * Get 16-bit image data extracted to an array of shorts.
       * Valid when getMode() returns PIXMAP_16.
       *
       * @return Image data as an array of shorts, null on conversion error
       */
      public short[] getImageDataShort()
      {
         int ix;
         short[] result;
         ByteArrayInputStream bistrm;
         DataInputStream strm;

         // Throws unless the stored mode is PIXMAP_16.
         if (mode != PIXMAP_16) {
            throw new RuntimeException("Incompatible pixel encoding");
         }

         // Two big-endian bytes per pixel; an odd trailing byte is ignored.
         result = new short[data.length / 2];
         try {
            bistrm = new ByteArrayInputStream(data);
            strm = new DataInputStream(bistrm);
            for (ix = 0; ix < result.length; ix++) { result[ix] = strm.readShort(); }
            return result;
         }
         catch (Exception ex) {
            Debug.exception(this, "getImageDataShort", ex, true);
            return null;
         }
      }

      /**
       * Get 32-bit image data extracted to an array of ints.
       * Valid when getMode() returns PIXMAP_32.
       *
       * @return Image data as an array of ints, null on conversion error
       */
      public int[] getImageDataInt()
      {
         int ix;
         int[] result;
         ByteArrayInputStream bistrm;
         DataInputStream strm;

         if (mode != PIXMAP_32) {
            throw new RuntimeException("Incompatible pixel encoding");
         }

         // Four big-endian bytes per pixel; up to three trailing bytes are ignored.
         result = new int[data.length / 4];
         try {
            bistrm = new ByteArrayInputStream(data);
            strm = new DataInputStream(bistrm);
            for (ix = 0; ix < result.length; ix++) { result[ix] = strm.readInt(); }
            return result;
         }
         catch (Exception ex) {
            Debug.exception(this, "getImageDataShort", ex, true);
            return null;
         }
      }

      /**
       * Derive the length of this entry's parse window.
       *
       * @return The window length for this data object
       */
      public int getWindowLength()
      {
         // 3 bytes for the packed position, plus the optional ID byte and the image bytes.
         return 3 + (hasID() ? 1 : 0) + (hasImage() ? data.length : 0);
      }

      /**
       * Set the shared cursor image data.
       *
       * @param w,h Dimension
       * @param m Pixel encoding mode
       * @param hotSpotX,hotSpotY Cursor position hot spot
       * @param cursorImg Image data for cursor
       *
       * @exception IllegalArgumentException Invalid value
       */
      public void setImageData(int w, int h, int m, int hotSpotX,
         int hotSpotY, byte[] cursorImg)
      {
         // Width and height are sent as value minus 1 in one byte, which is how 1..256 fits: 256
         // goes out as 255.
         if (w < 1 || w > 256) {
            throw new IllegalArgumentException("Cursor width outside range 1..256: " + w);
         }
         if (h < 1 || h > 256) {
            throw new IllegalArgumentException("Cursor height outside range 1..256: " + h);
         }
         // The mode is sent as one byte.
         if (m < 0 || m > 255) {
            throw new IllegalArgumentException("Cursor mode invalid: " + m);
         }
         // Each hot-spot coordinate is sent as one unsigned byte.
         if (hotSpotX < 0 || hotSpotX > 255) {
            throw new IllegalArgumentException("Hot spot X outside range 0..255: " + hotSpotX);
         }
         if (hotSpotY < 0 || hotSpotY > 255) {
            throw new IllegalArgumentException("Hot spot Y outside range 0..255: " + hotSpotY);
         }
         // Parameter checking complete
         this.width = (short)w;
         this.height = (short)h;
         this.mode = (byte)m;
         this.hotX = (short)hotSpotX;
         this.hotY = (short)hotSpotY;
         // The array is stored by reference, not copied, so later changes by the caller show up in
         // encode. Its length is not checked against w, h and mode.
         this.data = cursorImg;
      }

      /**
       * Set the shared cursor image data.
       *
       * @param w,h        Dimension
       * @param hotSpotX,hotSpotY Cursor position hot spot
       * @param cursorImg 16-bit short values of cursor data
       *
       * @exception IllegalArgumentException Invalid value
       */
      public void setImageData(int w, int h, int hotSpotX, int hotSpotY,
         short[] cursorImg)
      {
         if (w < 1 || w > 256) {
            throw new IllegalArgumentException("Cursor width outside range 1..256: " + w);
         }
         if (h < 1 || h > 256) {
            throw new IllegalArgumentException("Cursor height outside range 1..256: " + h);
         }
         if (hotSpotX < 0 || hotSpotX > 255) {
            throw new IllegalArgumentException("Hot spot X outside range 0..255: " + hotSpotX);
         }
         if (hotSpotY < 0 || hotSpotY > 255) {
            throw new IllegalArgumentException("Hot spot Y outside range 0..255: " + hotSpotY);
         }
         // Parameter checking complete
         this.width = (short)w;
         this.height = (short)h;
         // The short[] form always uses PIXMAP_16.
         this.mode = PIXMAP_16;
         this.hotX = (short)hotSpotX;
         this.hotY = (short)hotSpotY;

         // Entire linear array of 16-bit shorts is copied, or outbound queue
         // just gets a NULL value...
         try {
            ByteArrayOutputStream bostrm =
               new ByteArrayOutputStream(cursorImg.length * 2);
            DataOutputStream strm = new DataOutputStream(bostrm);

            for (int ix = 0; ix < cursorImg.length; ix++) {
               // Written big-endian, two bytes per pixel: 0x1234 goes out as 0x12, 0x34, which
               // getImageDataShort reads back unchanged.
               strm.writeShort(cursorImg[ix]);
            }
            strm.flush();
            this.data = bostrm.toByteArray();
         }
         catch (IOException ex) {
            // On failure data is cleared before throwing, so no partial image is kept.
            this.data = null;
            throw new RuntimeException("I/O error storing cursor image shorts to byte array: " + ex);
         }
      }

      /**
       * Set the shared cursor image data.
       *
       * @param w,h        Dimension
       * @param hotSpotX,hotSpotY Cursor position hot spot
       * @param cursorImg 32-bit int values of cursor data
       *
       * @exception IllegalArgumentException Invalid value
       */
      public void setImageData(int w, int h, int hotSpotX, int hotSpotY,
         int[] cursorImg)
      {
         if (w < 1 || w > 256) {
            throw new IllegalArgumentException("Cursor width outside range 1..256: " + w);
         }
         if (h < 1 || h > 256) {
            throw new IllegalArgumentException("Cursor height outside range 1..256: " + h);
         }
         if (hotSpotX < 0 || hotSpotX > 255) {
            throw new IllegalArgumentException("Hot spot X outside range 0..255: " + hotSpotX);
         }
         if (hotSpotY < 0 || hotSpotY > 255) {
            throw new IllegalArgumentException("Hot spot Y outside range 0..255: " + hotSpotY);
         }
         // Parameter checking complete
         this.width = (short)w;
         this.height = (short)h;
         // The int[] form always uses PIXMAP_32, four big-endian bytes per pixel.
         this.mode = PIXMAP_32;
         this.hotX = (short)hotSpotX;
         this.hotY = (short)hotSpotY;

         // Entire linear array of 32-bit ints is copied, or outbound queue
         // just gets a NULL value...
         try {
            ByteArrayOutputStream bostrm =
               new ByteArrayOutputStream(cursorImg.length * 4);
            DataOutputStream strm = new DataOutputStream(bostrm);

            for (int ix = 0; ix < cursorImg.length; ix++) {
               strm.writeInt(cursorImg[ix]);
            }
            strm.flush();
            this.data = bostrm.toByteArray();
         }
         catch (IOException ex) {
            this.data = null;
            throw new RuntimeException("I/O error storing cursor image shorts to byte array: " + ex);
         }
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         short[] pair = new short[2];

         // Reset to the absent markers so that fields missing from the payload read as absent.
         // mode and the hot spot keep their earlier values.
         this.x = this.y = -1;
         this.id = -1;
         this.data = null;
         this.width = this.height = -1;

         parseUInt12Pair(strm, pair);
         this.x = pair[0]; this.y = pair[1];
         // The payload can end after the position, after the ID, or carry the full image block.
         if (strm.available() == 0) { return; }  // Done
         id = (short)strm.readUnsignedByte();
         if (strm.available() == 0) { return; }  // Optional format components follow:
         // Sent as size minus 1, so the bytes 0..255 give sizes 1..256.
         this.width = (short)(1 + strm.readUnsignedByte());
         this.height = (short)(1 + strm.readUnsignedByte());
         this.mode = strm.readByte();
         this.hotX = (short)strm.readUnsignedByte();
         this.hotY = (short)strm.readUnsignedByte();
         // The image bytes are the rest of the payload; their count is not tied to width, height
         // or mode here.
         this.data = new byte[strm.available()];
         strm.readFully(data);
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         encodeUInt12Pair(strm, this.x, this.y);
         // The ID is written only when set; the order must stay position, ID, image block to match
         // parse.
         if (hasID()) { strm.writeByte(id); }
         // The image block is written only when there is image data and both sizes have been set.
         if (hasImage() && this.width >= 0 && this.height >= 0 &&
            this.data.length > 0)
         {
            // writeByte keeps the low 8 bits, so a width of 256 goes out as 255.
            strm.writeByte(this.width - 1);
            strm.writeByte(this.height - 1);
            strm.writeByte(this.mode);
            strm.writeByte(this.hotX);
            strm.writeByte(this.hotY);
            strm.write(this.data, 0, this.data.length);
         }
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleCursor(this);
      }

      /**
       * Generate a displayable (English) string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         StringBuffer result = new StringBuffer(80);

         result.append(super.toString() + " Pos=" + x + "," + y);
         if (hasID()) {
            result.append(" ID=" + id);
         }
         if (hasImage()) {
            result.append(" Dim=" + width + "x" + height);
            result.append(" Mode=" + mode);
            result.append(" HotSpot=" + hotX + "," + hotY);

            if (AppShareDebug.VERBOSE.show()) {
               result.append(" Data=" + encodeHexBytes(data));
            }
            else { result.append(" Data=" + data.length + " bytes"); }
         }
         return result.toString();
      }
   }

   /**
    * AppShare inbound: Receiver end has control of application.
    * Enables mouse and keyboard event handling of host application...
    */
   public static final class Control extends AppShareMessage
   {
      // Members:

      private short userID = 0;                       // User to get control

      // Constructors:

      /**
       * Construct uninitialized control message.
       */
      public Control()
      {
         super(14);
      }

      /**
       * Construct AppShare inbound 'control' message.
       *
       * @param toUser Receiver getting control
       */
      public Control(short toUser)
      {
         super(14);
         this.userID = toUser;
      }

      /**
       * Obtain user ID from which we will accept control...
       *
       * @return User ID.
       */
      public short getUser()
      {
         return userID;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         userID = 0;
         // The user ID is a signed two-byte value.
         userID = strm.readShort();
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         strm.writeShort(userID);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleControl(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString()
            + " User=" + userID;
      }
   }

   /**
    * AppShare outbound: Release control.
    */
   public static final class Release extends AppShareMessage
   {
      // Constructors:

      /**
       * Construct uninitialized release message.
       */
      public Release()
      {
         super(15);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleRelease(this);
      }
   }

   /**
    * AppShare inbound: Revoke exclusive control.
    */
   public static final class Revoke extends AppShareMessage
   {
      // Constructors:

      /**
       * Construct uninitialized revoke message.
       */
      public Revoke()
      {
         super(16);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleRevoke(this);
      }
   }

   /**
    * AppShare inbound: Mouse movement report for exclusive remote control.
    */
   public static final class MouseMove extends Mouse
   {
      // Constructors:

      /**
       * Construct uninitialized mouse move report.
       */
      public MouseMove()
      {
         // A move report carries only the packed position, with no info byte.
         super(17);
      }

      /**
       * Construct mouse move report.
       *
       * @param posX,posY Position of mouse
       *
       * @exception IllegalArgumentException A coordinate value is out of range
       */
      public MouseMove(int posX, int posY)
      {
         super(17, posX, posY);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleMouseMove(this);
      }
   }

   /**
    * AppShare inbound: Mouse button click report for exclusive remote control.
    */
   public static final class MouseClick extends Mouse
   {
      // Members:

      private int clickCount = 0;            // Click count

      // Constructors:

      /**
       * Construct uninitialized mouse click report.
       */
      public MouseClick()
      {
         super(20);
      }

      /**
       * Construct mouse click report.
       *
       * @param whichBtn Button number
       * @param numClicks Number of successive clicks
       * @param shift,alt,control,meta Modifiers
       * @param posX,posY Position of mouse
       *
       * @exception IllegalArgumentException A coordinate value is out of range
       */
      public MouseClick(int whichBtn, int numClicks,
         boolean shift,boolean alt, boolean control, boolean meta,
         int posX, int posY)
      {
         super(20, posX, posY, whichBtn,
            shift, alt, control, meta);
         clickCount = numClicks;
      }

      /**
       * Get click count.
       *
       * @return Number of successive clicks
       */
      int getCount()
      {
         return clickCount;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         byte info = 0;

         buttonNumber = 0;
         // Reset so that a failed parse leaves no values from an earlier message.
         metaDown = controlDown = altDown = shiftDown = false;
         y = x = 0;

         // The info byte comes before the position. This order must mirror encode().
         info = strm.readByte();
         parseButton(info);
         parseModifiers(info);
         // Bits 6..7 carry the count minus 1, so counts 1..4 are representable. The shift of the
         // signed byte sign-extends, hence the 0x3 mask.
         clickCount = ((info >> 6) & 0x3) + 1;
         super.parse(strm);
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         byte info;

         info = encodeButton();
         info |= encodeModifiers();
         // Counts outside 1..4 wrap. 5 is sent as 0 and reads back as 1; 0 is sent as 3 and reads
         // back as 4.
         info |= (byte)(((clickCount - 1) & 0x3) << 6);
         strm.writeByte(info);
         super.encode(strm);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleMouseClick(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString()
            + buttonToString()
            + modifiersToString()
            + " Count=" + clickCount;
      }
   }

   /**
    * AppShare inbound: Mouse button down for exclusive remote control.
    */
   public static final class MouseDown extends Mouse
   {
      // Constructors:

      /**
       * Construct uninitialized mouse button down (click) report.
       */
      public MouseDown()
      {
         super(18);
      }

      /**
       * Construct mouse button down (click) report.
       *
       * @param whichBtn Button number
       * @param shift,alt,control,meta Modifiers
       * @param posX,posY Position of mouse
       *
       * @exception IllegalArgumentException A coordinate value is out of range
       */
      public MouseDown(int whichBtn,
         boolean shift,boolean alt, boolean control, boolean meta,
         int posX, int posY)
      {
         super(18, posX, posY, whichBtn,
            shift, alt, control, meta);
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         byte info = 0;

         buttonNumber = 0;
         metaDown = controlDown = altDown = shiftDown = false;
         y = x = 0;

         info = strm.readByte();
         parseButton(info);
         parseModifiers(info);
         super.parse(strm);
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         byte info;

         info = encodeButton();
         info |= encodeModifiers();
         strm.writeByte(info);
         super.encode(strm);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleMouseDown(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString()
            + buttonToString()
            + modifiersToString();
      }
   }

   /**
    * AppShare inbound: Mouse button up for exclusive remote control.
    */
   public static final class MouseUp extends Mouse
   {
      // Constructors:

      /**
       * Construct uninitialized mouse button up (release) report.
       */
      public MouseUp()
      {
         super(19);
      }

      /**
       * Construct mouse button up (release) report.
       *
       * @param whichBtn Button number
       * @param shift,alt,control,meta Modifiers
       * @param posX,posY Position of mouse
       *
       * @exception IllegalArgumentException A coordinate value is out of range
       */
      public MouseUp(int whichBtn,
         boolean shift,boolean alt, boolean control, boolean meta,
         int posX, int posY)
      {
         super(19, posX, posY, whichBtn,
            shift, alt, control, meta);
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         byte info;

         buttonNumber = 0;
         metaDown = controlDown = altDown = shiftDown = false;
         y = x = 0;

         info = strm.readByte();
         parseButton(info);
         parseModifiers(info);
         super.parse(strm);
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         byte info;

         info = encodeButton();
         info |= encodeModifiers();
         strm.writeByte(info);
         super.encode(strm);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleMouseUp(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString()
            + buttonToString()
            + modifiersToString()
            ;
      }
   }

   /**
    * AppShare inbound: Mouse drag report for exclusive remote control.
    */
   public static final class MouseDrag extends Mouse
   {
      // Members:

      private short x1 = 0,y1 = 0;                    // Position of end of drag

      // Constructors:

      /**
       * Construct uninitialized mouse drag report.
       */
      public MouseDrag()
      {
         super(21);
      }

      /**
       * Construct mouse drag report.
       *
       * @param whichBtn Button number
       * @param shift,alt,control,meta Modifiers
       * @param startX,startY Position of start of drag
       * @param endX,endY  Position of end of drag
       *
       * @exception IllegalArgumentException A coordinate value is out of range
       */
      public MouseDrag(int whichBtn,
         boolean shift,boolean alt, boolean control, boolean meta,
         int startX, int startY, int endX, int endY)
      {
         super(21, startX, startY, whichBtn,
            shift, alt, control, meta);
         // The end position is packed into 12 bits per coordinate, like the start.
         if (endX < 0 || endX > 4095) {
            throw new IllegalArgumentException("X coordinate outside range 0..4095: " + endX);
         }
         if (endY < 0 || endY > 4095) {
            throw new IllegalArgumentException("Y coordinate outside range 0..4095: " + endY);
         }
         this.x1 = (short)endX;
         this.y1 = (short)endY;
      }

      /**
       * Get end of drag position in source screen coordinates.
       *
       * @return End of drag position
       */
      public Point getEndPos()
      {
         return new Point(x1, y1);
      }

      /**
       * Get end of drag position X in source screen coordinates.
       *
       * @return End of drag position X
       */
      public short getEndX()
      {
         return x1;
      }

      /**
       * Get end of drag position Y in source screen coordinates.
       *
       * @return End of drag position Y
       */
      public short getEndY()
      {
         return y1;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         byte info = 0;
         short[] pair = new short[2];

         buttonNumber = 0;
         metaDown = controlDown = altDown = shiftDown = false;
         y = x = y1 = x1 = 0;

         info = strm.readByte();
         parseButton(info);
         parseModifiers(info);
         // Drag layout is the info byte, then the start position, then the end position, each
         // position packed in 3 bytes. encode writes the same order.
         super.parse(strm);
         parseUInt12Pair(strm, pair);
         x1 = pair[0]; y1 = pair[1];
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         byte info;

         info = encodeButton();
         info |= encodeModifiers();
         strm.writeByte(info);
         super.encode(strm);
         encodeUInt12Pair(strm, x1, y1);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleMouseDrag(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString()
            + " Dest=" + x1 + "," + y1
            + buttonToString()
            + modifiersToString();
      }
   }

   /**
    * AppShare inbound: Key report for exclusive remote control.
    */
   public static final class Key extends AppShareMessage
   {
      // Members:

      private int keycode = 0;                        // Key code
      private char glyph = KeyEvent.CHAR_UNDEFINED;   // Key glyph, if defined
      private boolean keyDown = false;                // Down or up indicator

      // Constructors:

      /**
       * Construct uninitialized key message.
       */
      public Key()
      {
         super(22);
      }

      /**
       * Construct key message.
       *
       * @param aKeyCode Keyboard key code
       * @param aGlyph   Local-encoded glyph value, if any (else undefined)
       * @param aKeyDown Key press/release indicator (TRUE for press)
       */
      public Key(int aKeyCode, char aGlyph, boolean aKeyDown)
      {
         super(22);

         // The key code is sent as two bytes.
         if (aKeyCode < 0 || aKeyCode > 65535) {
            throw new IllegalArgumentException("KeyCode outside range 0..65535: " + aKeyCode);
         }
         this.keycode = aKeyCode;
         this.glyph = aGlyph;
         this.keyDown = aKeyDown;
      }

      /**
       * Get key code.
       *
       * @return key code
       */
      public int getKeyCode()
      {
         return keycode;
      }

      /**
       * Get key glyph character.
       *
       * @return glyph character
       */
      public char getGlyph()
      {
         return glyph;
      }

      /**
       * Get key down indicator.
       *
       * @return TRUE if key is being pressed
       */
      public boolean isDown()
      {
         return keyDown;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         keycode = 0;
         glyph = KeyEvent.CHAR_UNDEFINED;
         keyDown = false;

         keycode = strm.readUnsignedShort();
         // The glyph is sent as a full 16-bit char. It is read unsigned, so no sign extension
         // takes place.
         glyph = (char)strm.readUnsignedShort();
         keyDown = strm.readBoolean();
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         // The & 0xffff keeps the key code within the two-byte field.
         strm.writeShort((short)(keycode & 0xffff));
         strm.writeShort((short)glyph);
         strm.writeBoolean(keyDown);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleKey(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         StringBuffer result = new StringBuffer(48);

         result.append(super.toString()
            + " Code=" + keycode);
         // The glyph is shown as hex, because it may not be printable.
         result.append(" Glyph=" + Integer.toHexString((int)glyph & 0xffff));
         if (glyph != '\0') {
            result.append("='" + glyph + "'");
         }
         result.append(" Down=" + keyDown);
         return result.toString();
      }
   }

   /**
    * AppShare outbound: Update cache size.
    * Instructs the receiver to increase or decrease its active cache size.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>Cache size</td><td>2</td><td>0..65535</td>
    *      <td>Cache allocation</td></tr>
    * </table>
    */
   public static final class CacheChange extends AppShareMessage
   {
      // Members:

      private int cacheSize = 0;                      // Requested cache allocation

      // Constructors:

      /**
       * Construct uninitialized (cache change).
       */
      public CacheChange()
      {
         super(26);
      }

      /**
       * Construct change request for AppShare (change cache size).
       *
       * @param cacheSz  Recommended parallel cache size
       */
      public CacheChange(int cacheSz)
      {
         super(26);

         // Limited to the two-byte field read back with readUnsignedShort.
         if (cacheSz < 0 || cacheSz > 65535) {
            throw new IllegalArgumentException("Window size outside range 0..65535: " + cacheSz);
         }

         cacheSize = cacheSz;
      }

      /**
       * Get recommended parallel cache size.
       *
       * @return Cache size
       */
      public int getCacheSize()
      {
         return cacheSize;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         cacheSize = strm.readUnsignedShort();
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         strm.writeShort(cacheSize);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleCacheChange(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString() + " cacheSize=" + cacheSize;
      }
   }

   /**
    * AppShare outbound: Request window-size change.
    * Instructs the receiver to use a new window size.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>Window size</td><td>2</td><td>0..65535</td>
    *      <td>Window size</td></tr>
    * </table>
    */
   public static final class WindowChange extends AppShareMessage
   {
      // Members:

      private int windowSize = 0;                     // Requested window size

      // Constructors:

      /**
       * Construct uninitialized (window change).
       */
      public WindowChange()
      {
         super(25);
      }

      /**
       * Construct change request for AppShare (change window).
       *
       * @param winSz  Recommended bytes before ACK needed.
       */
      public WindowChange(int winSz)
      {
         super(25);

         // Limited to the two-byte field read back with readUnsignedShort.
         if (winSz < 0 || winSz > 65535) {
            throw new IllegalArgumentException("Window size outside range 0..65535: " + winSz);
         }

         windowSize = winSz;
      }

      /**
       * Get recommended window size.
       *
       * @return Window size
       */
      public int getWindowSize()
      {
         return windowSize;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         windowSize = strm.readUnsignedShort();
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         strm.writeShort(windowSize);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleWindowChange(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString() + " windowSize=" + windowSize;
      }
   }

   /**
    * AppShare outbound: Change acknowledge.
    * Sent when a receiving end acknowledges a cache or window resize
    * command.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>changeRef</td><td>1</td><td>0..255</td>
    *      <td>Command code of the change being acknowledged</td></tr>
    * <tr>
    *   <td>confirmSize</td><td>2</td><td>0..65535</td>
    *      <td>Size being confirmed (cache size or window size)</td></tr>
    * </table>
    */
   public static final class ChangeAck extends AppShareMessage
   {
      // Members:

      private int changeRef = 0;                      // Change being ack'd
      private int confirmSize = 0;                    // Confirmed size

      // Constructors:

      /**
       * Construct uninitialized change acknowledge.
       */
      public ChangeAck()
      {
         super(27);
      }

      /**
       * Construct change acknowledge for AppShare change request.
       *
       * @param ref   Reference code (command code of the change)
       * @param siz  Size being confirmed
       */
      public ChangeAck(int ref, int siz)
      {
         super(27);

         // The reference is one byte and the size two unsigned bytes on the wire.
         if (ref < 0 || ref > 255) {
            throw new IllegalArgumentException("Change reference outside range 0..255: " + ref);
         }
         if (siz < 0 || siz > 65535) {
            throw new IllegalArgumentException("Confirmation size outside range 0..65535: " + siz);
         }
         changeRef = ref;
         confirmSize = siz;
      }

      /**
       * Get reference code for change being ack'd.
       *
       * @return Reference code
       */
      public int getReference()
      {
         return changeRef;
      }

      /**
       * Get confirmed change.
       *
       * @return Confirmed size
       */
      public int getConfirmSize()
      {
         return confirmSize;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         // changeRef holds the command code of the change being acknowledged, which toString shows
         // by name.
         changeRef = strm.readUnsignedByte();
         confirmSize = strm.readUnsignedShort();
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         strm.writeByte(changeRef);
         strm.writeShort(confirmSize);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleChangeAck(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString() + " changeRef=" + AppShareProtocol.getCommandString((byte)changeRef) + " confirmSize=" + confirmSize;
      }
   }

   /**
    * AppShare message: Subscribe.
    * Recipient requests specific status values, as a list of requests.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>Code</td><td>1</td><td>0..127</td><td>Status code needed</td></tr>
    * <tr>
    *   <td>N</td><td>1</td><td></td><td>Argument count</td></tr>
    * <tr>
    *   <td>[Argument]</td><td>M</td><td></td><td>Type code (1 byte) and value</td></tr>
    * <tr>
    *   <td>(More requests optional)</td><td></td><td></td><td></td></tr>
    * </table>
    */
   public static final class Subscribe extends AppShareMessage
   {
      /**
       * An entry in the subscription list.
       *    Captures a status code and any arguments needed to select or
       *    limit the subscription.  Each argument is preceded by a
       *    one-byte type code.
       * <table border=1 cellpadding=2 cellspacing=2>
       * <tr bgcolor="#e0e0e0">
       *   <th>Offset</th><th>Size</th><th>Range</th><th>Contents</th></tr>
       * <tr>
       *   <td>+0</td><td>1</td><td>0..127</td><td>Status code</td></tr>
       * <tr>
       *   <td>+1</td><td>1</td><td>0..255</td><td>Argument count</td></tr>
       * <tr>
       *   <td>+2</td><td>N</td><td></td><td>[type code, data value]...</td></tr>
       * </table>
       */
      static public class Request
      {
         /** Code associated with this request */
         protected Byte code;

         /** List of request arguments (instances of Byte,Short,Integer,Long,Float,Double,Boolean,String). */
         protected ArrayList args;

         /**
          * Construct uninitialized request with a code of -1.
          * <p>This is used for parsing only: the expected usage is to
          * construct with a specific code, add arguments and encode
          * for delivery.
          */
         public Request()
         {
            // -1 marks a request that has not been parsed yet. args stays null, so getArgList,
            // getArgIterator and addArg work only after parse or on the other constructors.
            code = makeByte((byte)-1);
            args = null;
         }

         /**
          * Construct request without arguments.
          *
          * @param  aVarCode  Status code for data requested
          */
         public Request(int aVarCode)
         {
            if (aVarCode < 0 || aVarCode > 127) {
               throw new RuntimeException("Subscription variable code outside range 0..127: " + aVarCode);
            }
            // The code is the shared Byte from makeByte, so requests with equal codes hold the
            // same instance. getCodeKey returns it for use as a map key.
            code = makeByte((byte)aVarCode);
            args = new ArrayList();
         }

         /**
          * Construct request that duplicates an existing argument list.
          *
          * @param  aVarCode  Status code for data requested
          * @param  argList   Arguments to copy
          */
         protected Request(int aVarCode, Collection argList)
         {
            if (aVarCode < 0 || aVarCode > 127) {
               throw new RuntimeException("Subscription variable code outside range 0..127: " + aVarCode);
            }
            if (argList.size() > 127) {
               throw new RuntimeException("Too many subscription args: " + aVarCode);
            }
            code = makeByte((byte)aVarCode);
            // Copies the references into a new list; the argument objects themselves are shared.
            args = new ArrayList(argList);
         }

         /**
          * Get request code.
          *
          * @return Status code value
          */
         public int getCode()
         {
            return code.intValue();
         }

         /**
          * Get status code key for this request element.
          *
          * @return Shared Byte instance for the code
          */
         public Number getCodeKey()
         {
            return code;
         }

         /**
          * Get request argument.
          *
          * @param ix Argument subscript
          *
          * @return Argument value
          */
         public Object getArg(int ix)
         {
            return args.get(ix);
         }

         /**
          * Get all request arguments at once.
          *
          * @return args Collection of arguments
          */
         public Collection getArgList()
         {
            return args;
         }

         /**
          * Get an iterator over all request arguments.
          *
          * @return Iterator
          */
         public Iterator getArgIterator()
         {
            return args.iterator();
         }

         /**
          * Add a request argument.
          *
          * @param anArg Argument
          */
         protected void addArg(Object anArg)
         {
            // Limits the argument list to 255 entries, the most the one-byte count in encode can
            // carry.
            if (args.size() >= 255) {
               throw new RuntimeException("Too many subscription args: " + code + " (adding " + anArg + ")");
            }
            args.add(anArg);
         }

         /**
          * Generate a displayable (English) string for the message.
          *
          * @return A string synopsis of this element
          */
         public String toString()
         {
            return AppShareProtocol.getStatusString(code.intValue()) + "(" + args + ")";
         }

         /**
          * Parse the request data into this instance.
          *
          * @param  strm  Parseable input stream
          *
          * @throws IOException Parsing error
          */
         public final void parse(DataInputStream strm)
            throws IOException
         {
            int argi;
            int numArgs;
            byte typeCode;

            // The code is read signed, and parse does not enforce the 0..127 range the
            // constructors require.
            code = makeByte(strm.readByte());
            args = new ArrayList();
            // The argument count is one unsigned byte, so a request carries at most 255 arguments.
            numArgs = strm.readUnsignedByte();
            for (argi = 0; argi < numArgs; argi++) {
               // Each argument is preceded by its type code, 1..8, with the same numbering as
               // Status values. A type code outside 1..8 adds nothing and reads no value bytes.
               typeCode = strm.readByte();
               switch (typeCode) {
                  case 1:   // Boolean
                     args.add(strm.readBoolean() ? Boolean.TRUE : Boolean.FALSE);
                     break;
                  case 2:   // Byte
                     args.add(makeByte(strm.readByte()));
                     break;
                  case 3:   // Short
                     args.add(new Short(strm.readShort()));
                     break;
                  case 4:   // Integer
                     args.add(new Integer(strm.readInt()));
                     break;
                  case 5:   // Long
                     args.add(new Long(strm.readLong()));
                     break;
                  case 6:   // Float
                     args.add(new Float(strm.readFloat()));
                     break;
                  case 7:   // Double
                     args.add(new Double(strm.readDouble()));
                     break;
                  case 8:   // String
                     args.add(strm.readUTF());
                     break;
               }
            }
         }

         /**
          * Encode this request into a byte array for transmission.
          *
          * @param  strm Output stream to receive encoded data
          *
          * @throws IOException Encoding error
          */
         public final void encode(DataOutputStream strm)
            throws IOException
         {
            Iterator it;
            Object obj;

            // The count is written as one byte, so more than 255 arguments cannot be encoded.
            if (args.size() > 255) {
               throw new RuntimeException("Too many subscription args: " + code);
            }
            strm.writeByte(code.intValue());
            // The (byte) cast makes 128..255 negative, but writeByte sends the low 8 bits and
            // parse reads them unsigned: 200 goes out as 0xC8 and comes back as 200.
            strm.writeByte((byte)args.size());
            for (it = args.iterator(); it.hasNext(); ) {
               obj = it.next();
               if (obj instanceof Boolean) {
                  strm.writeByte(1);
                  strm.writeBoolean(((Boolean)obj).booleanValue());
               }
               else if (obj instanceof Byte) {
                  strm.writeByte(2);
                  strm.writeByte(((Byte)obj).byteValue());
               }
               else if (obj instanceof Short) {
                  strm.writeByte(3);
                  strm.writeShort(((Short)obj).shortValue());
               }
               else if (obj instanceof Integer) {
                  strm.writeByte(4);
                  strm.writeInt(((Integer)obj).intValue());
               }
               else if (obj instanceof Long) {
                  strm.writeByte(5);
                  strm.writeLong(((Long)obj).longValue());
               }
               else if (obj instanceof Float) {
                  strm.writeByte(6);
                  strm.writeFloat(((Float)obj).floatValue());
               }
               else if (obj instanceof Double) {
                  strm.writeByte(7);
                  strm.writeDouble(((Double)obj).doubleValue());
               }
               else if (obj instanceof String) {
                  strm.writeByte(8);
                  strm.writeUTF(obj.toString());
               }
               else {
                  // Only the eight wrapper types above can be sent; any other argument type
                  // throws.
                  throw new RuntimeException("Invalid subscription argument: type=" + obj.getClass().getName() + ",value=" + obj);
               }
            }
         }
      }
      // Members:

      private ArrayList requests = new ArrayList();   // List of [Request]

      // Constructors:

      /**
       * Construct uninitialized subscription.
       */
      public Subscribe()
      {
         super(23);
      }

      /**
       * Construct initialized subscription request.
       *
       * @param aRequestList Request list (must be List[Request] instances)
       */
      public Subscribe(Collection aRequestList)
      {
         this();
         // Adds the caller's Request objects themselves; each must be a Subscribe.Request or
         // encode fails with ClassCastException.
         requests.addAll(aRequestList);
      }

      /**
       * Obtain the number of subscription requests.
       *
       * @return The number of subscriptions requested.
       */
      public int getNumCodes()
      {
         return requests.size();
      }

      /**
       * Obtain the subscription list.
       *
       * @return List of Subscribe.Request
       */
      public Collection getRequestList()
      {
         // Returns the live list; changes made through it alter what encode sends.
         return requests;
      }

      /**
       * Add one request to the request list.
       *
       * @param req Request to add
       */
      public void addRequest(Request req)
      {
         requests.add(req);
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         Request req;

         requests = new ArrayList();
         // Requests run to the end of the payload with no count. A truncated request throws
         // EOFException, which makes construct() return null.
         while (strm.available() > 0) {
            req = new Request();
            req.parse(strm);
            requests.add(req);
         }
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         Request req;
         ListIterator it;

         for (it = requests.listIterator(); it.hasNext(); ) {
            req = (Request)it.next();
            req.encode(strm);
         }
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleSubscribe(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString()
            + " " + requests.toString();
      }
   }

   /**
    * AppShare datum: Host status.
    */
   public static final class Status extends AppShareMessage
   {
      /**
       * Iterator over all status values returned via getValues.
       */
      public final class ValueIterator
      {
         // Members:

         private int codeIndex = 0;                   // Subscript of next code
         private int nSubValues = -1;                 // Number of sub values
         private int curSubValue = 0;                 // Subscript of cur subvalue
         private ByteArrayInputStream valByteStream = null;   // Values byte stream
         private DataInputStream valDataStream = null;       // Decode stream

         // Constructors:

         /**
          * Ctor assumes value list is present and defined.
          */
         public ValueIterator()
         {
            // Freezing here makes values current as of the moment the iterator is created.
            Status.this.freezeBytes();

            // Codes without value bytes cannot be decoded, so this throws. With neither codes nor
            // values present, the iterator simply has nothing to return.
            if (Status.this.values == null && Status.this.codes != null) {
               throw new RuntimeException("No data values for Status.ValueIterator");
            }
            if (Status.this.values != null) {
               valByteStream = new ByteArrayInputStream(Status.this.values);
               valDataStream = new DataInputStream(valByteStream);
            }
         }

         // Methods:

         /**
          * Find out if more values remain.
          *
          * @return TRUE if more status values are available
          *            (getNext will succeed)
          */
         public final boolean hasMoreValues()
         {
            // This counts codes, not elements: a plural code yields one element per client before
            // codeIndex moves on.
            return codeIndex < Status.this.getNumValues();
         }

         /**
          * Derive highest number of codes available.
          *
          * @return Count of remaining codes
          */
         public final int codesAvailable()
         {
            return Status.this.getNumValues() - codeIndex;
         }

         /**
          * Get the next value from a STATUS field.  If no more values remain,
          *    this method fails.  Only the single Status.Element instance
          *    passed in will be updated.  Singular data return a client
          *    of -32767; plural data return one client and value per call.
          *
          * @param elem The Status.Element instance to update.
          */
         public void getNext(Status.Element elem)
         {
            if (!hasMoreValues()) {
               throw new RuntimeException("No more STATUS data elements.");
            }
            // Each call fills elem in place. A caller that reuses one Element must copy out what
            // it needs before the next call.
            elem.code = Status.this.codes[codeIndex];
            elem.dataType = AppShareProtocol.getStatusType(elem.code);
            if (!AppShareProtocol.isPluralStatus(elem.code)) {
               // Singular codes carry no client, so the unknown-client marker -32767 is used and
               // the code is consumed in one call.
               elem.client = -32767;
               elem.value = readValue(elem.dataType);
               codeIndex++;
            }
            else {
               // nSubValues of -1 means the two-byte client count for this plural code has not
               // been read yet. It is read once, on the first call for the code.
               if (nSubValues < 0) {
                  try {
                     nSubValues = valDataStream.readUnsignedShort();
                     curSubValue = 0;
                  }
                  catch (IOException ex) {
                     Debug.exception(this, "getNext", ex, true);
                     throw new RuntimeException("Error processing STATUS message: " + ex);
                  }
               }
               if (curSubValue < nSubValues) {
                  try {
                     // Each plural entry is a signed two-byte client number followed by one value
                     // of the code's type.
                     elem.client = valDataStream.readShort();
                     elem.value = readValue(elem.dataType);
                  }
                  catch (IOException ex) {
                     Debug.exception(this, "getNext", ex, true);
                     throw new RuntimeException("Error processing STATUS message: " + ex);
                  }
                  curSubValue++;
               }
               else {
                  // No subvalues (count is zero):
                  elem.client = -32767;
                  // The code still yields one element, with a null value and the unknown-client
                  // marker, so callers can see that the code was sent.
                  elem.value = null;
               }
               // After the last client, or straight away for a zero count, move to the next code
               // and force its count to be read.
               if (curSubValue >= nSubValues) {
                  codeIndex++;
                  curSubValue = 0;
                  nSubValues = -1;
               }
            } // end if-else for plural status
         } // end getNext method

         /*
          * Read one value from the status value stream, returning the
          *    object pointer.
          *
          * @param typeCode Type code of data: 1 (boolean) .. 8 (string)
          */
         private Object readValue(int typeCode)
         {
            // Type codes 1..8 mean boolean, byte, short, int, long, float, double and string, the
            // same numbering Subscribe.Request uses. An unknown type yields null and reads no
            // bytes.
            Object result = null;

            try {
               switch (typeCode) {
                  case 1:   // Boolean
                     result = valDataStream.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
                     break;
                  case 2:   // Byte
                     result = makeByte(valDataStream.readByte());
                     break;
                  case 3:   // Short
                     result = new Short(valDataStream.readShort());
                     break;
                  case 4:   // Integer
                     result = new Integer(valDataStream.readInt());
                     break;
                  case 5:   // Long
                     result = new Long(valDataStream.readLong());
                     break;
                  case 6:   // Float
                     result = new Float(valDataStream.readFloat());
                     break;
                  case 7:   // Double
                     result = new Double(valDataStream.readDouble());
                     break;
                  case 8:   // String
                     result = valDataStream.readUTF();
                     break;
                  default:
                     result = null;
               }
            }
            catch (IOException ex) {
               // I/O errors are logged and become a null value; getNext still advances past the
               // element.
               result = null;
               Debug.exception(this, "readValue", ex, true);
            }
            return result;
         } // end readValue method

      }

      /**
       * Status code value.  Used to return values for getNext().
       */
      public static final class Element
      {
         // Members:

         public int code = 0;                         // Status item code
         public int dataType = -1;              // Data type for value
         public short client = -32767;               // Client supplying value (for collection)
         public Object value = null;                 // Status item data

         // Constructors:

         /**
          * Ctor for return object.
          */
         public Element()
         {
         }
      }

      // Constants:
      public static final int MAX_CLIENT_COUNT = 0xFFFF;    // Max # values in collection

      // Members:

      // The encoded status values are kept in a byte stream, parallel to
      // the list of codes.  Each plural entry is written as a count (2 bytes)
      // followed by client (2 bytes) and value pairs.

      private byte[] codes = null;              // Status item codes, if any
      /**
       * On the wire this follows a one-byte code count and the code bytes, with one entry per code
       * in code order. Each entry's width comes from AppShareProtocol.getStatusType for its code.
       * Example: a singular int code, then a plural boolean code holding clients 5 (true) and 7
       * (false), give 4 int bytes, then 00 02, then 00 05 01, then 00 07 00.
       */
      private byte[] values = null;                   // Status values bytes, parallel with items

      /**
       * While values are being added they collect here. freezeBytes() copies this buffer into
       * values before the values are read, measured or sent.
       */
      private ByteArrayOutputStream outByteStream = null;  // Encoding stream
      private DataOutputStream outDataStream = null;      // Encoding stream

      // Constructors:

      /**
       * Construct uninitialized 'status' message.
       */
      public Status()
      {
         super(24);
      }

      /**
       * Construct complete data for AppShare 'status' message.
       *
       * @param valueMap Map from [Number] keys to status values.
       */
      public Status(Map valueMap)
      {
         super(24);

         // Each value's Java type selects the addValue overload. Number and Boolean become
         // singular values, a Map becomes a plural set keyed by client number, and anything else
         // is sent as its toString() text. Keys must be Numbers.
         Iterator it = valueMap.keySet().iterator();
         Number key;
         Object val;

         while (it.hasNext()) {
            key = (Number)it.next();
            val = valueMap.get(key);
            if (val instanceof Number) {
               addValue(key.intValue(), (Number)val);
            }
            else if (val instanceof Boolean) {
               addValue(key.intValue(), (Boolean)val);
            }
            else if (val instanceof Map) {
               addValue(key.intValue(), (Map)val);
            }
            else {
               addValue(key.intValue(), val.toString());
            }
         } // end value loop
      } // end 'Status(Map)' constructor

      /**
       * Get the number of status codes present in 'status' message.
       *
       * @return Number of status codes
       */
      public int getNumValues()
      {
         return codes == null ? 0 : codes.length;
      }

      /**
       * Obtain an iterator over the status values.
       *
       * @return status values iterator
       */
      public ValueIterator getValues()
      {
         return new ValueIterator();
      }

      /**
       * Add a singular status value, stored as the appropriate
       * primitive-wrapped Number subclass.
       *
       * @param aCode     status code value
       * @param aValue    Status value as an Integer, Long, etc., depending
       *                     on the type implied by the code.
       *
       * @exception IllegalArgumentException A value is out of range
       */
      public void addValue(int aCode, Number aValue)
      {
         // Codes are checked against the protocol table first, so an unknown code never reaches
         // the code list.
         if (!AppShareProtocol.isValidStatus(aCode)) {
            throw new IllegalArgumentException("Invalid status variable code: " + aCode);
         }
         // Singular and plural codes have different wire forms, and a mismatch would shift every
         // later value. The wrong overload is therefore rejected before anything is written.
         if (AppShareProtocol.isPluralStatus(aCode)) {
            throw new IllegalArgumentException("Attempt to set singular value for plural datum: " + aCode);
         }
         int dataType = AppShareProtocol.getStatusType(aCode);

         codes = extend(codes, 1);
         // Codes are stored as one byte, so only the low 8 bits of aCode are sent.
         codes[codes.length - 1] = (byte)(aCode & 0xff);
         // The value is converted to the code's wire type, not to the Java type passed in. For
         // example, an Integer under a short-typed code is written as two bytes via shortValue().
         writeValue(dataType, aValue);
      }

      /**
       * Add a singular string status value.
       *
       * @param aCode     status code value
       * @param aValue    Status value as a String.
       *
       * @exception IllegalArgumentException A value is out of range
       */
      public void addValue(int aCode, String aValue)
      {
         if (!AppShareProtocol.isValidStatus(aCode)) {
            throw new IllegalArgumentException("Invalid status variable code: " + aCode);
         }
         if (AppShareProtocol.isPluralStatus(aCode)) {
            throw new IllegalArgumentException("Attempt to set singular value for plural datum: " + aCode);
         }
         int dataType = AppShareProtocol.getStatusType(aCode);

         // A String is accepted only for codes whose wire type is 8 (string).
         if (dataType != 8) {
            throw new IllegalArgumentException("Invalid STATUS type for string value: " + aCode);
         }

         codes = extend(codes, 1);
         codes[codes.length - 1] = (byte)(aCode & 0xff);
         writeValue(aValue);
      }

      /**
       * Add a singular Boolean status value.
       *
       * @param aCode     status code value
       * @param aValue    Status value as a Boolean.
       *
       * @exception IllegalArgumentException A value is out of range
       */
      public void addValue(int aCode, Boolean aValue)
      {
         addValue(aCode, aValue.booleanValue());
      }

      /**
       * Add a singular status value.
       *
       * @param aCode     status code value
       * @param aValue    Status value.
       *
       * @exception IllegalArgumentException A value is out of range
       */
      public void addValue(int aCode, boolean aValue)
      {
         if (!AppShareProtocol.isValidStatus(aCode)) {
            throw new IllegalArgumentException("Invalid status variable code: " + aCode);
         }
         if (AppShareProtocol.isPluralStatus(aCode)) {
            throw new IllegalArgumentException("Attempt to set singular value for plural datum: " + aCode);
         }
         int dataType = AppShareProtocol.getStatusType(aCode);

         codes = extend(codes, 1);
         codes[codes.length - 1] = (byte)(aCode & 0xff);
         writeValue(dataType, aValue);
      }

      /**
       * Add the values for a multi-value status item.
       *
       * @param aCode     status code value of a plural status item
       * @param aValueSet Values: A Map containing keys implementing
       *                    java.lang.Number (to identify the client), and
       *                    the value supplied by that client.
       *
       * @exception IllegalArgumentException An entry is out of range
       */
      public void addValue(int aCode, Map aValueSet)
      {
         if (!AppShareProtocol.isValidStatus(aCode)) {
            throw new IllegalArgumentException("Invalid status variable code: " + aCode);
         }
         if (!AppShareProtocol.isPluralStatus(aCode)) {
            throw new IllegalArgumentException("Attempt to set plural value for singular datum: " + aCode);
         }
         // The client count is written as an unsigned two-byte value, so 65535 entries is the most
         // that fits.
         if (aValueSet.size() > MAX_CLIENT_COUNT) {
            throw new IllegalArgumentException("Plural value set too large: " + aValueSet.size() + " items for code " + aCode + " (max is " + MAX_CLIENT_COUNT + ")");
         }
         int dataType = AppShareProtocol.getStatusType(aCode);

         codes = extend(codes, 1);
         codes[codes.length - 1] = (byte)(aCode & 0xff);

         // The count must come before the entries, because getNext reads it before the first
         // client pair.
         try { getOutStream().writeShort((short)(aValueSet.size() & 0xffff)); }
         catch (IOException ex) {
            Debug.exception(this, "addValue", ex, true);
            return;
         }

         Number key;
         Object val;

         for (Iterator it = aValueSet.keySet().iterator(); it.hasNext(); ) {
            key = (Number)it.next();    // Only 'Number's supported as client indices
            val = aValueSet.get(key);
            // Client numbers go out as shorts via shortValue(), so keys outside -32768..32767 keep
            // only their low 16 bits.
            writeValue(3, key);         // Client index as a short
            // Each value is converted to the code's type individually, so a Map may mix value
            // types as long as each can be converted.
            writeValue(dataType, val);
         }
      }

      /**
       * Add a singular byte status value.
       *
       * @param aCode     status code value
       * @param aValue    Status value as a byte.
       *
       * @exception IllegalArgumentException A value is out of range
       */
      public void addValue(int aCode, byte aValue)
      {
         // Goes through the shared Byte cache and then the Number overload.
         addValue(aCode, makeByte(aValue));
      }

      /**
       * Add a singular short status value.
       *
       * @param aCode     status code value
       * @param aValue    Status value as a short.
       *
       * @exception IllegalArgumentException A value is out of range
       */
      public void addValue(int aCode, short aValue)
      {
         addValue(aCode, new Short(aValue));
      }

      /**
       * Add a singular integer status value.
       *
       * @param aCode     status code value
       * @param aValue    Status value as an integer
       *
       * @exception IllegalArgumentException A value is out of range
       */
      public void addValue(int aCode, int aValue)
      {
         addValue(aCode, new Integer(aValue));
      }

      /**
       * Add a singular long status value.
       *
       * @param aCode     status code value
       * @param aValue    Status value as a long
       *
       * @exception IllegalArgumentException A value is out of range
       */
      public void addValue(int aCode, long aValue)
      {
         addValue(aCode, new Long(aValue));
      }

      /**
       * Add a singular float status value.
       *
       * @param aCode     status code value
       * @param aValue    Status value as a float
       *
       * @exception IllegalArgumentException A value is out of range
       */
      public void addValue(int aCode, float aValue)
      {
         addValue(aCode, new Float(aValue));
      }

      /**
       * Add a singular double status value.
       *
       * @param aCode     status code value
       * @param aValue    Status value as a double
       *
       * @exception IllegalArgumentException A value is out of range
       */
      public void addValue(int aCode, double aValue)
      {
         addValue(aCode, new Double(aValue));
      }

      /**
       * Write a strongly type-cast value to the appropriate stream.
       *
       * @param dataType  Data type code, 1 (boolean) .. 8 (string)
       * @param aValue    Status value as a strongly-typed object.
       *
       * @throws IllegalArgumentException The object type is not handled.
       */
      private void writeValue(int dataType, Object aValue)
      {
         // Dispatches on the runtime type to the boolean, Number or String writer. Any other type
         // is rejected with IllegalArgumentException.
         if (aValue instanceof Boolean) {
            writeValue(dataType, ((Boolean)aValue).booleanValue());
         }
         else if (aValue instanceof Number) {
            writeValue(dataType, (Number)aValue);
         }
         else if (aValue instanceof String) {
            writeValue((String)aValue);
         }
         else {
            throw new IllegalArgumentException("Invalid data type for STATUS value: " + aValue.toString() + " (" + aValue.getClass().getName() + ")");
         }
      }

      /**
       * Write a strongly type-cast value to the appropriate stream.
       *
       * @param dataType  Data type code, 1 (boolean) .. 8 (string)
       * @param aValue    Status value as a boolean
       */
      private void writeValue(int dataType, boolean aValue)
      {
         try {
            switch (dataType) {
               case 1:
                  getOutStream().writeBoolean(aValue);
                  break;
               // Under a numeric wire type a boolean becomes 1 or 0 in that type's width; for an
               // int code that is 00 00 00 01 or four zero bytes.
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
                  // Numeric types: encode as 1 or 0
                  writeValue(dataType, new Integer(aValue ? 1 : 0));
                  break;
               // Under a string code a boolean is sent as the text "true" or "false".
               case 8:
                  // Encode as a Boolean String:
                  writeValue((aValue ? Boolean.TRUE : Boolean.FALSE).toString());
                  break;
            }
         }
         catch (IOException ex) {
            Debug.exception(this, "writeValue(int,boolean)", ex, true);
         }
      }

      /**
       * Write a strongly type-cast value to the appropriate stream.
       *
       * @param dataType  Data type code, 1 (boolean) .. 8 (string)
       * @param aValue    Status value as a numeric object
       */
      private void writeValue(int dataType, Number aValue)
      {
         try {
            switch (dataType) {
               // Under a boolean code the number is tested through longValue(), so any fraction is
               // dropped first: 0.5 is sent as false.
               case 1:
                  // Non-zero is TRUE:
                  getOutStream().writeBoolean(aValue.longValue() != 0);
                  break;
               // The narrowing methods keep the low-order bits; 300 under a byte code is written
               // as 44.
               case 2:
                  getOutStream().writeByte(aValue.byteValue());
                  break;
               case 3:
                  getOutStream().writeShort(aValue.shortValue());
                  break;
               case 4:
                  getOutStream().writeInt(aValue.intValue());
                  break;
               case 5:
                  getOutStream().writeLong(aValue.longValue());
                  break;
               case 6:
                  getOutStream().writeFloat(aValue.floatValue());
                  break;
               case 7:
                  getOutStream().writeDouble(aValue.doubleValue());
                  break;
               // Under a string code a number is sent as its toString() text.
               case 8:
                  // Encode as a String:
                  writeValue(aValue.toString());
                  break;
            }
         }
         catch (IOException ex) {
            Debug.exception(this, "writeValue(int,Number)", ex, true);
         }
      }

      /**
       * Write a strongly type-cast value to the appropriate stream.
       *
       * @param aValue    Status value as a string
       */
      private void writeValue(String aValue)
      {
         try {
            // writeUTF throws UTFDataFormatException for text that encodes to more than 65535
            // bytes. That error is logged here and not passed on.
            getOutStream().writeUTF(aValue);
         }
         catch (IOException ex) {
            Debug.exception(this, "writeValue(String)", ex, true);
         }
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         codes = null;
         values = null;
         // Clearing the encoding streams matters. Without it, freezeBytes() would replace the
         // parsed values with bytes left over from earlier addValue calls on this instance.
         outByteStream = null;
         outDataStream = null;

         // The count is one unsigned byte, so a parsed message holds at most 255 codes. A count of
         // zero leaves codes and values null and any remaining bytes unread.
         int nCodes = strm.readUnsignedByte();

         if (nCodes > 0) {
            codes = new byte[nCodes];
            strm.readFully(codes);
            // Everything after the code bytes belongs to values. How many bytes each code takes is
            // only known when ValueIterator decodes them with the type table.
            values = new byte[strm.available()];
            strm.readFully(values);       // Assign residue to values object
         }
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         // Freeze first so that values added since the last freeze are sent.
         freezeBytes();
         // A message with no codes encodes as a single zero count byte, which parse reads back as
         // empty.
         if (codes == null || values == null) {
            strm.writeByte((byte)0);
            return;
         }
         // Written as one byte, so the code count must stay at or below 255 for parse to read it
         // back unchanged.
         strm.writeByte(codes.length);
         strm.write(codes, 0, codes.length);
         strm.write(values, 0, values.length);
      }

      /**
       * Derive the length of this entry's parse window.
       *
       * @return The window length for this data object
       */
      public int getWindowLength()
      {
         freezeBytes();
         // Matches encode byte for byte: count byte, code bytes, value bytes.
         return 1
            + (codes == null ? 0 : codes.length)
            + (values == null ? 0 : values.length);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleStatus(this);
      }

      /**
       * Generate a displayable (English) string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         StringBuffer result = new StringBuffer(64);

         result.append(super.toString());
         // Values are decoded only in verbose mode, because decoding walks the whole value stream.
         if (codes != null && AppShareDebug.VERBOSE.show()) {
            int prevCode = -1;
            Element elem = new Element();

            for (ValueIterator vit = getValues(); vit.hasMoreValues(); ) {
               vit.getNext(elem);
               // Consecutive elements of a plural code share a code, so the name is printed once
               // per code.
               if (elem.code != prevCode) {
                  result.append(" " + AppShareProtocol.getStatusString(elem.code) + "=");
                  if (AppShareProtocol.isPluralStatus(elem.code)) {
                     result.append("{");
                  }
                  prevCode = elem.code;
               }
               result.append((elem.client == -32767
                     ? "" : "#" + elem.client)
                  + "=" + elem.value);
            }
            if (AppShareProtocol.isPluralStatus(prevCode)) { result.append("}"); }
         }
         return result.toString();
      }

      /**
       * Make sure all the temporary output stream encodings have
       *    been transferred to values, prior to delivery.
       */
      private void freezeBytes()
      {
         // The byte stream stays open, so values added after a freeze are picked up by the next
         // freeze. Each call copies the whole buffer.
         if (outByteStream != null) {
            values = outByteStream.toByteArray();
         }
      }

      /**
       * Get the output stream used for data encoding, creating
       *    it if needed.
       *
       * @return Output stream to use
       */
      private DataOutputStream getOutStream()
      {
         // The stream is created on the first addValue. A parsed instance has no output stream
         // until something is added to it.
         if (outDataStream == null) {
            outByteStream = new ByteArrayOutputStream(256);
            outDataStream = new DataOutputStream(outByteStream);
         }
         return outDataStream;
      }

      private static byte[] extend(byte[] data, int byBytes)
      {
         // Returns a copy grown by byBytes zero bytes. A null input counts as empty, so the first
         // code added creates a one-element array.
         byte[] newData = null;
         int nBytes = 0;

         if (data != null) {
            nBytes = data.length;
         }
         newData = new byte[nBytes + byBytes];
         if (nBytes > 0) { System.arraycopy(data, 0, newData, 0, nBytes); }
         return newData;
      }
   }

   /**
    * AppShare inbound: Remote control session start.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>Start mode</td><td>1</td><td>0..255</td><td>Type</td></tr>
    * <tr>
    *   <td>(Flags)</td><td>2</td><td></td><td>Start options</td></tr>
    * <tr>
    *   <td>Password length</td><td>(0|1)</td><td></td>
    *      <td>(Optional) Size of password</td></tr>
    * <tr>
    *   <td>Password</td><td>(0..255)</td><td></td>
    *      <td>Password value</td></tr>
    * <tr>
    *   <td>Shared region</td><td>(0|8)</td><td></td>
    *      <td>(Optional) region of shared screen: x, y, width, height
    *      as unsigned 16-bit values</td></tr>
    * <tr>
    *   <td>Start applications</td><td>(0|M)</td><td></td>
    *      <td>(Optional) list of application names (UTF strings)</td></tr>
    * </table>
    */
   public static final class RemoteStart extends AppShareMessage
   {
      // Members:
      private int startMode = 0;                         // Start mode
      /**
       * Bit 0x8000 marks that a password follows; bits 1 and 2 are the ones getFlagNames names
       * fitToArea and hideMenuBar.
       */
      private int flags = 0;                             // Various flags
      private byte[] password = null;                    // Password (optional)
      private Rectangle region = new Rectangle();        // Region to share (optional)
      private ArrayList appList = new ArrayList(16);     // Application list (optional)

      // Constructors:

      /**
       * Construct uninitialized remote start message.
       */
      public RemoteStart()
      {
         super(29);
      }

      /**
       * Construct complete data for AppShare remote 'start' message.
       *
       * @param aMode Start mode (1..5)
       * @param aFlags Start flag bits
       */
      public RemoteStart(int aMode, int aFlags)
      {
         this();

         // Only modes 1..5 are accepted when building a message. parse takes any byte value.
         if (aMode != 1 &&
            aMode != 2 &&
            aMode != 3 &&
            aMode != 4 &&
            aMode != 5)
         {
            throw new IllegalArgumentException("Invalid mode: " + aMode);
         }
         this.startMode = aMode;
         this.flags = aFlags;
      }

      /**
       * Construct complete data for AppShare remote 'start' message
       *    with a password.
       *
       * @param aMode Start mode (1..5)
       * @param aFlags Start flag bits
       * @param aPassword Password bytes (max 255)
       */
      public RemoteStart(int aMode, int aFlags, byte[] aPassword)
      {
         // This constructor sets the password bit itself, so callers need not include 0x8000.
         this(aMode, aFlags | 0x8000);

         if (aPassword == null) {
            throw new IllegalArgumentException("Password is null");
         }
         // The password length goes out in one unsigned byte, hence the 255 limit.
         if (aPassword.length > 255) {
            throw new IllegalArgumentException("Invalid password length, max is 255: " + aPassword.length);
         }
         this.password = aPassword;
      }

      /**
       * Get start mode.
       *
       * @return Start mode
       */
      public int getStartMode()
      {
         return this.startMode;
      }

      /**
       * Get start flags.
       *
       * @return Start flags
       */
      public int getFlags()
      {
         return this.flags;
      }

      /**
       * Check start flags.
       *
       * @return TRUE if any bit in 'mask' is set
       */
      public boolean checkFlag(int mask)
      {
         return (this.flags & mask) != 0;
      }

      /**
       * Check start flags.
       *
       * @return TRUE if ALL bits in 'mask' are set
       */
      public boolean checkAllFlags(int mask)
      {
         return (this.flags & mask) == mask;
      }

      /**
       * Get password.
       *
       * @return Password
       */
      public byte[] getPassword()
      {
         return this.password;
      }

      /**
       * Set password.
       *
       * @param aPassword Password bytes (max 255)
       */
      public void setPassword(byte[] aPassword)
      {
         if (aPassword == null) {
            throw new IllegalArgumentException("Password is null");
         }
         if (aPassword.length > 255) {
            throw new IllegalArgumentException("Invalid password length, max is 255: " + aPassword.length);
         }
         // The password bit is set here so that encode writes the length byte and parse expects
         // it.
         this.flags |= 0x8000;
         this.password = aPassword;
      }

      /**
       * Get region to pull in from source window.
       *
       * @return Source region relative to 0,0 position, null if empty
       */
      public Rectangle getRegion()
      {
         // An empty region means none was set. Otherwise the stored Rectangle itself is returned,
         // not a copy.
         return this.region.isEmpty() ? null : this.region;
      }

      /**
       * Get application names to match against available windows on the
       * source host.
       *
       * @return Array of application names, null if none
       */
      public String[] getApps()
      {
         if (this.appList.size() < 1) { return null; }
         return (String[])this.appList.toArray(new String[this.appList.size()]);
      }

      /**
       * Set region to pull in from source window.
       *
       * @param r Source region relative to 0,0 position
       */
      public void setRegion(Rectangle r)
      {
         // Only the bounds are copied; later changes to r do not affect this message.
         this.region.setBounds(r);
      }

      /**
       * Add an application name.
       *
       * @param appName Application name
       */
      public void addApp(String appName)
      {
         appList.add(appName);
      }

      /**
       * Get a readable name for the start mode.
       *
       * @return English name for mode
       */
      public String getModeName()
      {
         // Mode 1 maps to entry 0 of REMOTE_START_MODES; anything outside the table shows as
         // UNKNOWN.
         int ix = this.startMode - 1;
         return ix >= 0 && ix < AppShareProtocol.REMOTE_START_MODES.length ? AppShareProtocol.REMOTE_START_MODES[ix] : "UNKNOWN";
      }

      /**
       * Get readable flags.
       *
       * @return English list of flag names
       */
      public String getFlagNames()
      {
         StringBuffer result = new StringBuffer(64);

         if (checkFlag(1)) {
            if (result.length() > 0) { result.append(","); }
            result.append("fitToArea");
         }
         if (checkFlag(2)) {
            if (result.length() > 0) { result.append(","); }
            result.append("hideMenuBar");
         }
         return result.toString();
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         int len;
         int x,y,w,h;

         this.startMode = 0;
         this.flags = 0;
         this.password = null;
         this.region.setBounds(0, 0, 0, 0);
         this.appList.clear();

         // The fields that follow depend on the mode. Mode 5 is the mode byte alone. Modes 1 and 4
         // add flags and the optional password. Mode 2 adds the region after those. Any other mode
         // also appends application names. encode must branch the same way.
         this.startMode = strm.readUnsignedByte();
         if (this.startMode == 5) {
            return;
         }
         // readShort sign-extends, so when the password bit is set getFlags() returns a negative
         // number after parse; 0x8001 reads back as -32767. checkFlag works the same on bits 0..15
         // either way.
         this.flags = strm.readShort();
         if (checkFlag(0x8000)) {   // Password present
            len = strm.readUnsignedByte();
            // A zero length leaves password null even though the flag bit is set.
            if (len > 0) {
               this.password = new byte[len];
               strm.readFully(this.password);
            }
         }
         if (this.startMode == 4) {
            return;
         }
         if (this.startMode == 1) {
            return;
         }
         // Four unsigned shorts. encode writes the low 16 bits of each rectangle field, so values
         // 0..65535 read back unchanged.
         x = strm.readUnsignedShort();
         y = strm.readUnsignedShort();
         w = strm.readUnsignedShort();
         h = strm.readUnsignedShort();
         this.region.setBounds(x, y, w, h);
         if (this.startMode == 2) {
            return;
         }
         // Application names run to the end of the payload, with no count.
         while (strm.available() > 0) {
            this.appList.add(strm.readUTF());
         }
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         int ix;

         // See parse for which fields each mode carries; the early returns here must match its
         // branches.
         strm.writeByte(this.startMode);
         if (this.startMode == 5) { return; }
         strm.writeShort(this.flags);
         if (checkFlag(0x8000)) {   // Password present
            // With the flag set but no password bytes, a zero length is written so that parse
            // stays aligned with the fields that follow.
            if (password != null) {
               strm.writeByte(password.length);
               strm.write(password);
            }
            else { strm.writeByte(0); }
         }
         if (this.startMode == 4) {
            return;
         }
         if (this.startMode == 1) {
            return;
         }
         strm.writeShort(this.region.x);
         strm.writeShort(this.region.y);
         strm.writeShort(this.region.width);
         strm.writeShort(this.region.height);
         if (this.startMode == 2) {
            return;
         }
         for (ix = 0; ix < this.appList.size(); ix++) {
            // Null names are skipped, since the wire form has no way to represent them.
            if (this.appList.get(ix) == null) { continue; }
            strm.writeUTF("" + this.appList.get(ix));
         }
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleRemoteStart(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         StringBuffer result = new StringBuffer(80);

         result.append(getClass().getName()
            + ",mode=" + getModeName()
            + ",flags={" + getFlagNames() + "}");
         if (password != null) {
            result.append(",pw=" + encodeHexBytes(this.password));
         }
         if (this.region != null && !this.region.isEmpty()) {
            result.append(",region=" + this.region.toString());
            if (appList.size() > 0) {
               result.append(",apps=[");
               for (int ix = 0; ix < appList.size(); ix++) {
                  if (ix > 0) { result.append(","); }
                  result.append(appList.get(ix));
               }
            }
         }
         return result.toString();
      }

   }

   /**
    * AppShare inbound: Remote control session reply.  A reply to an inbound
    * command, indicating the (possible) success of the operation.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>reqCode</td><td>1</td><td>0..255</td><td>original request type</td></tr>
    * <tr>
    *   <td>respCode</td><td>1</td><td>0..255</td><td>response code value</td></tr>
    * <tr>
    *   <td>message</td><td>N</td><td></td><td>I18n message</td></tr>
    * <tr>
    *   <td>[info code]</td><td>1</td><td>0..255</td>
    *      <td>[optional] Info code</td></tr>
    * <tr>
    *   <td>[info length]</td><td>2</td><td>0..65535</td><td>[optional] Info length</td></tr>
    * <tr>
    *   <td>[info value]</td><td>N</td><td></td>
    *      <td>[optional] Info value</td></tr>
    * <tr>
    *   <td>(More info entries optional)</td><td></td><td></td><td></td></tr>
    * </table>
    *
    */
   public static final class RemoteReply extends AppShareMessage
   {
      // Class members:

      /**
       * Pair entry helper class.
       */
      private static final class InfoRec
      {
         // Members:
         int code = 0;
         byte[] value = null;

         // Constructors:
         InfoRec(int aCode, byte[] aValue)
         {
            code = aCode;
            value = aValue;
         }

         InfoRec(int aCode, byte aValue)
         {
            code = aCode;
            value = new byte[1];
            value[0] = aValue;
         }

      }

      // Members:

      int reqCode = 0;
      int respCode = 0;
      I18nMessage msg = null;
      ArrayList info = null;

      // Constructors:

      /**
       * Construct uninitialized remote reply message.
       */
      public RemoteReply()
      {
         super(30);
      }

      /**
       * Construct complete data for AppShare remote 'reply' message.
       *
       * @param request Original request code
       * @param response Response code
       * @param message I18n information string
       */
      public RemoteReply(int request, int response, I18nMessage message)
      {
         this();

         if (request < 0 || request > 255) {
            throw new IllegalArgumentException("Request code outside range 0 .. 255: " + request);
         }
         if (response < 0 || response > 255) {
            throw new IllegalArgumentException("Response code outside range 0 .. 255: " + response);
         }
         // The (byte) cast stores 128..255 as negative ints; 200 becomes -56. writeByte still
         // sends 0xC8, and parse reads it back unsigned as 200.
         this.reqCode = (byte)request;
         this.respCode = (byte)response;
         this.msg = message;
         if (this.msg == null) {
            // Substitutes a blank message so that getMessage and encode always have an object to
            // use.
            this.msg = new I18nMessage(null, "");     // Blank I18n object
         }
      }

      /**
       * Add one response data item.
       *
       * @param code Data code
       * @param data Code value
       */
      public void addInfo(int code, byte[] data)
      {
         if (code < 0 || code > 255) {
            throw new IllegalArgumentException("Data code outside range 0 .. 255: " + code);
         }
         if (data == null) {
            throw new IllegalArgumentException("Data value for " + code + " is null");
         }
         // The value length goes out as an unsigned two-byte field, hence the 65535 limit.
         if (data.length > 0xFFFF) {
            throw new IllegalArgumentException("Data value for " + code + " exceeds max length (" + 0xFFFF + "): " + data.length);
         }
         // The list is created on the first add; null means no info entries.
         if (this.info == null) { this.info = new ArrayList(); }
         info.add(new InfoRec(code, data));
      }

      /**
       * Add one response data item.
       *
       * @param code Data code
       * @param datum Code value
       */
      public void addInfo(int code, byte datum)
      {
         if (code < 0 || code > 255) {
            throw new IllegalArgumentException("Data code outside range 0 .. 255: " + code);
         }
         if (this.info == null) { this.info = new ArrayList(); }
         info.add(new InfoRec(code, datum));
      }

      /**
       * Get request code value.
       *
       * @return Request code value
       */
      public int getRequest()
      {
         return reqCode;
      }

      /**
       * Get response code value.
       *
       * @return Response code value
       */
      public int getResponse()
      {
         return respCode;
      }

      /**
       * Get response I18n message string.
       *
       * @return I18n English message
       */
      public String getMessage()
      {
         return msg.toString();
      }

      /**
       * Check presence of diagnostic data.
       *
       * @return TRUE if any entry is present
       */
      public boolean hasInfo()
      {
         return info != null && info.size() > 0;
      }

      /**
       * Check presence of diagnostic data.
       *
       * @return TRUE if an entry is present for 'key'
       */
      public boolean hasInfo(int key)
      {
         return getInfo(key) != null;
      }

      /**
       * Get one set of diagnostic information.
       *
       * @param  key Code of the data to return.
       *
       * @return byte array of data, or null if none was set
       */
      public byte[] getInfo(int key)
      {
         Iterator it;
         InfoRec cur;

         if (info == null) { return null; }

         // The first entry with a matching code wins. addInfo does not reject repeated codes.
         for (it = info.iterator(); it.hasNext(); ) {
            cur = (InfoRec)it.next();
            if (cur.code == key) { return cur.value; }
         }
         return null;
      }

      /**
       * Get one set of diagnostic information as an integer.
       *
       * @param  key Code of the field
       * @param dft Default value in case the data isn't found
       *
       * @return Big-endian value of up to the first 4 bytes, or dft
       *            if none was set.
       */
      public int getInfoInt(int key, int dft)
      {
         byte[] data = getInfo(key);
         if (data == null) { return dft; }

         // Reads big-endian over at most the first 4 bytes: {0x01, 0x02} gives 258. Bytes after
         // the fourth are ignored. An empty array gives 0, not dft, and four bytes with the top
         // bit set give a negative int.
         int nBytes = data.length;
         if (nBytes > 4) { nBytes = 4; }
         int result = 0;
         for (int ix = 0; ix < nBytes; ix++) {
            result <<= 8;
            result |= ((int)data[ix]) & 0xff;
         }
         return result;
      }


      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         int code,len;
         byte[] value;

         this.respCode = 0;
         this.reqCode = 0;
         this.msg = null;
         this.info = null;

         this.reqCode = strm.readUnsignedByte();
         this.respCode = strm.readUnsignedByte();
         // The I18n message comes before any info entries and is decoded by I18nMessage.read.
         this.msg = I18nMessage.read(strm);

         // Info entries run to the end of the payload. Each is a code byte, an unsigned two-byte
         // length, then that many bytes.
         while (strm.available() > 0) {
            code = strm.readUnsignedByte();
            len = strm.readUnsignedShort();
            value = new byte[len];
            strm.readFully(value);
            if (this.info == null) { this.info = new ArrayList(); }
            info.add(new InfoRec(code, value));
         }
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         InfoRec cur;
         Iterator it;

         // A null message is replaced with a blank one, because the wire form always includes the
         // message.
         if (this.msg == null) {
            this.msg = new I18nMessage(null, "");     // Blank I18n object
         }
         strm.writeByte(this.reqCode);
         strm.writeByte(this.respCode);
         this.msg.write(strm);
         if (this.info != null) {
            for (it = this.info.iterator(); it.hasNext(); ) {
               cur = (InfoRec)it.next();
               strm.writeByte(cur.code);
               // writeShort keeps the low 16 bits. addInfo's length check keeps these values
               // within what readUnsignedShort returns.
               strm.writeShort(cur.value.length);
               strm.write(cur.value);
            }
         }
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleRemoteReply(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString()
            + " req=" + reqCode
            + " resp=" + respCode
            + ",msg=" + msg;
      }

   }

   /**
    * AppShare 'datum': Source screen resolution changed, as given
    *    in subsequent data.
    */
   public static final class ResolutionChange extends AppShareMessage
   {
      // Constructors:

      /**
       * Construct resolution change for AppShare source resolution change.
       */
      public ResolutionChange()
      {
         super(34);

         this.width = 0;
         // -32768 in dx and dy marks "no shift". encode then leaves out the shift block.
         this.dx = this.dy = -32768;
         this.purge = false;
      }

      /**
       * Construct resolution change with new source screen dimensions.
       *
       * @param w,h        Dimension
       */
      public ResolutionChange(int w, int h)
      {
         this();

         if (w < 0 || w > 4095) {
            throw new IllegalArgumentException("Display width outside range 0..4095: " + w);
         }
         if (h < 0 || h > 4095) {
            throw new IllegalArgumentException("Display height outside range 0..4095: " + h);
         }

         this.width = (short)w;
         this.height = (short)h;
      }

      /**
       * Construct resolution change with shifted source coordinate system.
       *
       * @param w,h        Dimension
       * @param x,y Shift of top-left corner of display, relative
       *                   to previous coordinate system.
       * @param purge Purge flag
       */
      public ResolutionChange(int w, int h, int x, int y, boolean purge)
      {
         this(w, h);

         // Shifts are limited to -255..255.
         if (x < -255 || x > 255) {
            throw new IllegalArgumentException("Display shift X outside range -255..255: " + x);
         }
         if (y < -255 || y > 255) {
            throw new IllegalArgumentException("Display shift Y outside range -255..255: " + y);
         }

         this.dx = (short)x;
         this.dy = (short)y;
         this.purge = purge;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         // Reset so that a payload without the shift block leaves a zero shift and purge false.
         this.dy = this.dx = this.height = this.width = 0;
         this.purge = false;

         short[] dims = new short[2];

         parseUInt12Pair(strm, dims);
         this.width = dims[0];
         this.height = dims[1];
         // Shift and purge are optional and come together as one five-byte block: two signed
         // shorts and a boolean.
         if (strm.available() > 0) {
            this.dx = strm.readShort();
            this.dy = strm.readShort();
            this.purge = strm.readBoolean();
         }
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         encodeUInt12Pair(strm, this.width, this.height);
         // The block goes out only when both shifts are set; parse detects it by leftover bytes.
         if (this.dx > -32768 && this.dy > -32768) {
            strm.writeShort(this.dx);
            strm.writeShort(this.dy);
            strm.writeBoolean(this.purge);
         }
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleResolutionChange(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString()
            + " screen=" + width + "x" + height;
      }

      // Members:
      private short width;                               // Source width
      private short height = 0;                       // Source height
      private short dx;                   // Display shift X
      private short dy;                              // Display shift Y
      private boolean purge;                   // Purge cards
   }

   /**
    * AppShare inbound: Refresh request (full screen update request).
    *    Has no additional parameters (the datagram data is empty).
    */
   public static final class Refresh extends AppShareMessage
   {
      // Constructors:

      /**
       * Construct uninitialized refresh message.
       */
      public Refresh()
      {
         super(33);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleRefresh(this);
      }
   }

   /**
    * AppShare: Scroll-wheel rotation message.
    *
    * <table border=1 cellpadding=2 cellspacing=2>
    * <tr bgcolor="#e0e0e0">
    *   <th>Value</th><th>Size</th><th>Range</th><th>Contents</th></tr>
    * <tr>
    *   <td>Distance</td><td>2</td><td>-32768..+32767</td>
    *      <td>Number of notches to rotate.</td></tr>
    * </table>
    */
   public static final class ScrollWheel extends AppShareMessage
   {
      // Members:

      short distance;

      // Constructors:

      /**
       * Construct uninitialized scroll wheel message.
       */
      public ScrollWheel()
      {
         this(0);
      }

      /**
       * Construct AppShare inbound 'scroll wheel' message.
       *
       * @param dist Number of notches to rotate
       *
       * @exception IllegalArgumentException Invalid distance value
       */
      public ScrollWheel(int dist)
      {
         super(32);

         // The range is exactly that of a short, the two-byte wire field.
         if (dist < -32768 || dist > 32767) {
            throw new IllegalArgumentException("Scroll distance outside range -32768..32767: " + dist);
         }
         this.distance = (short)dist;
      }

      /**
       * Get number of notches to rotate.
       *
       * @return Distance sought
       */
      public int getDistance()
      {
         return this.distance;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         distance = 0;
         // The distance is signed: negative and positive values rotate in opposite directions.
         distance = strm.readShort();
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         strm.writeShort(distance);
      }

      /**
       * Dispatch this message to the message handler.
       */
      public void dispatch()
      {
         handler.handleScrollWheel(this);
      }

      /**
       * Generate a displayable string for the message.
       *
       * @return A string synopsis of this message
       */
      public String toString()
      {
         return super.toString()
            + " distance=" + distance;
      }
   }

   // Outbound message fragment classes:

   /**
    * AOI shared region info.  Wraps up some AOI data for transfer
    * or local storage.
    */
   public static final class AoiInfo
   {
      // Members:
      public byte id = 0;                             // AOI id value
      public short x,y;                          // Position, source coordinates
      public short w,h;                          // Size, source coordinates

      // Constructors:

      public AoiInfo(byte anID)
      {
         id = anID;
         // A new AOI starts at the origin with zero size until the caller fills in the public
         // fields.
         w = h = x = y = 0;
      }

      /**
       * Get the bounds for this AOI.
       *
       * @return Bounds
       */
      public Rectangle getBounds()
      {
         return new Rectangle(x, y, w, h);
      }

      public String toString()
      {
         // Example output: id 3 at 10,20 of size 100x50 shows as "{ 3: 10,20 100x50 }".
         return "{ " + id + ": " + x + "," + y + " " + w + "x" + h + " }";
      }
   } // end AoiInfo inner class

   /**
    * AppShare inbound: Mouse report for exclusive remote control.
    */
   public static abstract class Mouse extends AppShareMessage
   {
      // Members:

      protected short x = 0,y = 0;                    // Position of mouse
      protected short x1 = 0,y1 = 0;
      protected int buttonNumber = 0;                 // Button number, 0 for none
      protected boolean shiftDown = false;            // Modifier keys
      protected boolean altDown = false;
      protected boolean controlDown = false;
      protected boolean metaDown = false;

      /**
       * Layout of the info byte that MouseDown, MouseUp, MouseClick and MouseDrag send ahead of
       * the position: bits 0..1 button, bit 2 shift, bit 3 control, bit 4 alt, bit 5 meta, and
       * bits 6..7 click count minus 1 (MouseClick only). Example: button 1 with shift on a double
       * click is 0x01 | 0x04 | 0x40 = 0x45.
       */
      protected static final byte SHIFT_MASK = 4;
      protected static final byte CONTROL_MASK = 8;
      protected static final byte ALT_MASK = 16;
      protected static final byte META_MASK = 32;

      // Constructors:

      /**
       * Construct uninitialized mouse report.
       */
      protected Mouse(int cmd)
      {
         super(cmd);
      }

      /**
       * Construct mouse report.
       *
       * @param posX,posY Position of mouse
       *
       * @exception IllegalArgumentException A coordinate value is out of range
       */
      protected Mouse(int cmd, int posX, int posY)
      {
         super(cmd);

         // Checked because the position is packed into 12 bits per coordinate.
         if (posX < 0 || posX > 4095) {
            throw new IllegalArgumentException("X coordinate outside range 0..4095: " + posX);
         }
         if (posY < 0 || posY > 4095) {
            throw new IllegalArgumentException("Y coordinate outside range 0..4095: " + posY);
         }
         this.x = (short)posX;
         this.y = (short)posY;
      }

      /**
       * Construct mouse report with button and modifiers.
       *
       * @param posX,posY Position of mouse
       * @param whichBtn Button number, 0 for no button
       * @param shift,alt,control,meta Modifiers
       *
       * @exception IllegalArgumentException A coordinate value is out of range
       */
      protected Mouse(int cmd, int posX, int posY, int whichBtn, boolean shift,
         boolean alt, boolean control, boolean meta)
      {
         this(cmd, posX, posY);
         this.buttonNumber = whichBtn;
         this.shiftDown = shift;
         this.altDown = alt;
         this.controlDown = control;
         this.metaDown = meta;
      }

      /**
       * Get position in source screen coordinates.
       *
       * @return  Position
       */
      public Point getPos()
      {
         return new Point(x, y);
      }

      /**
       * Get position X in source screen coordinates.
       *
       * @return  Position X
       */
      public short getX()
      {
         return x;
      }

      /**
       * Get position Y in source screen coordinates.
       *
       * @return  Position Y
       */
      public short getY()
      {
         return y;
      }

      /**
       * Get button number.
       *
       * @return Button number.
       */
      public int getButton()
      {
         return buttonNumber;
      }

      /**
       * Get shift modifier indicator.
       *
       * @return modifier state.
       */
      public boolean isShift()
      {
         return shiftDown;
      }

      /**
       * Get alt modifier indicator.
       *
       * @return modifier state.
       */
      public boolean isAlt()
      {
         return altDown;
      }

      /**
       * Get control modifier indicator.
       *
       * @return modifier state.
       */
      public boolean isControl()
      {
         return controlDown;
      }

      /**
       * Get meta modifier indicator.
       *
       * @return modifier state.
       */
      public boolean isMeta()
      {
         return metaDown;
      }

      /**
       * Parse the message data into this instance.
       *
       * @param  strm  Parseable input stream
       *
       * @throws IOException Parsing error
       */
      public void parse(DataInputStream strm)
         throws IOException
      {
         short[] pair = new short[2];

         y = x = 0;

         // The position is the 3 bytes after any info byte. Subclasses that have an info byte read
         // it before calling this.
         parseUInt12Pair(strm, pair);
         this.x = pair[0]; this.y = pair[1];
      }

      /**
       * Encode this message into a byte array for transmission.
       *
       * @param  strm Output stream to receive encoded data
       *
       * @throws IOException Encoding error
       */
      public void encode(DataOutputStream strm)
         throws IOException
      {
         encodeUInt12Pair(strm, x, y);
      }

      protected void parseModifiers(byte info)
      {
         this.shiftDown = (info & SHIFT_MASK) != 0;
         this.altDown = (info & ALT_MASK) != 0;
         this.controlDown = (info & CONTROL_MASK) != 0;
         this.metaDown = (info & META_MASK) != 0;
      }

      protected byte encodeModifiers()
      {
         byte info = (byte)0;

         if (shiftDown) { info |= SHIFT_MASK; }
         if (altDown) { info |= ALT_MASK; }
         if (controlDown) { info |= CONTROL_MASK; }
         if (metaDown) { info |= META_MASK; }
         return info;
      }

      protected void parseButton(byte info)
      {
         // Only two bits are kept, so button numbers are 0..3; for example 5 becomes 1.
         this.buttonNumber = info & 0x3;
      }

      protected byte encodeButton()
      {
         return (byte)(this.buttonNumber & 0x3);
      }

      public String toString()
      {
         return super.toString()
            + " Pos=" + x + "," + y;
      }

      protected String buttonToString()
      {
         return " Btn=" + buttonNumber;
      }

      protected String modifiersToString()
      {
         StringBuffer result = new StringBuffer(24);

         if (shiftDown) { result.append(" Shift"); }
         if (altDown) { result.append(" Alt"); }
         if (controlDown) { result.append(" Control"); }
         if (metaDown) { result.append(" Meta"); }
         return result.toString();
      }

   }
}
