package com.dormelio.groupware.transfer;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.StringComparator;
import com.google.inject.Inject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Defines the binary data wire protocol.
 */

public class TransferProtocol extends JinxProtocolAdapter
{
  /** binary data command category */
  public static final byte CATEGORY = 0x60;

  /*
   * --- LIB category commands ----------------------------------------------
   */

  /** library command category */
  public static final byte CAT_LIB = 0x00;

  /** load library item */
  public static final byte LIB_LOAD = 0x01;

  /** push library item */
  public static final byte LIB_PUSH = 0x02;

  /** resume library item */
  public static final byte LIB_RESUME = 0x03;

  /** delete library item */
  public static final byte LIB_DELETE = 0x04;

  /** sync library items */
  public static final byte LIB_SYNC = 0x05;

  /** data for library item */
  public static final byte LIB_DATA = 0x06;

  /** received library item data */
  public static final byte LIB_ACK = 0x07;

  /** expedite library item data */
  public static final byte LIB_URGENT = 0x08;

  /** set library item attributes */
  public static final byte LIB_ATTRIBUTE = 0x09;

  /** library item status */
  public static final byte LIB_STATUS = 0x0a;

  /** library operation complete */
  public static final byte LIB_OK = 0x0b;

  /** library operation error */
  public static final byte LIB_ERROR = 0x0f;

  /*
   * --- ID category commands ----------------------------------------------------
   */

  /** ID command category */
  public static final byte CAT_ID = 0x20;

  /** request for an ID */
  public static final byte ID_REQUEST = 0x21;

  /** assign/retrieve an ID */
  public static final byte ID_ASSIGN = 0x22;

  /** library ID assignment error */
  public static final byte ID_ERROR = 0x2f;

  /** base priority for binary data messages */
  public static final byte BASE_PRIORITY = 2;

  /** the status % completion reported in status messages */
  public static final int[] STATUS_PERCENT = {49, 74, 94, 99, 100};

  /** size of send/receive query window, in msec */
  public static final long WINDOW_MSEC = 3000L;

  /** minimum size of window, regardless of reported data rates */
  public static final int WINDOW_MIN = 1024;

  /** maximum size of window, regardless of reported data rates */
  public static final int WINDOW_MAX = 32768;

  /** requires file-access authorization (by attachment) */
  public static final String PROPERTY = "transfer.file.access";

  /**
   * Used only to resolve the message text of ID_ERROR in messageToString.
   */
  private I18n i18n = I18n.create(this);

  /** the responder attached to this protocol */
  private TransferResponder responder;


  public TransferProtocol()
  {
    // Registers the file-access property with a default of FALSE.
    defineProperty(PROPERTY, (byte) 0, Boolean.FALSE);
  }


  /**
   * The responder arrives by injection after construction, so getResponder() returns null until
   * this has run.
   */
  @Inject
  public void initTransferResponder(TransferResponder responder)
  {
    this.responder = responder;
  }


  @Override
  public String commandToString(byte command)
  {
    String text;

    switch (command)
    {
      case LIB_LOAD:
        text = "Library Load";
      break;

      case LIB_PUSH:
        text = "Library Push";
      break;

      case LIB_RESUME:
        text = "Library Resume";
      break;

      case LIB_DELETE:
        text = "Library Delete";
      break;

      case LIB_SYNC:
        text = "Library Sync";
      break;

      case LIB_DATA:
        text = "Library Data";
      break;

      case LIB_ACK:
        text = "Library Ack";
      break;

      case LIB_URGENT:
        text = "Library Urgent";
      break;

      case LIB_ATTRIBUTE:
        text = "Library Attribute";
      break;

      case LIB_STATUS:
        text = "Library Status";
      break;

      case LIB_OK:
        text = "Library OK";
      break;

      case LIB_ERROR:
        text = "Library Error";
      break;

      case ID_REQUEST:
        text = "ID Request";
      break;

      case ID_ASSIGN:
        text = "ID Assign";
      break;

      case ID_ERROR:
        text = "ID Error";
      break;

      default:
        // The command byte is signed, so a value such as 0x80 prints as -128.
        text = "*** UNKNOWN COMMAND - " + command + " ***";
      break;
    }

    return text;
  }


  @Override
  public String messageToString(byte command, DataInputStream data)
  {
    // The reads in each case must follow the sender's field order exactly. A command not listed
    // below yields only its name, and no payload is read.
    String str = commandToString(command);
    try
    {
      int seq, id;
      String name, type, owner, auth, msg, dh;
      long len, pos;
      Map attrs;
      switch (command)
      {
        case LIB_LOAD:
          seq = data.readInt();
          name = data.readUTF();
          attrs = readAttrs(data);
          str += " - Request-" + seq + ": " + name + " " + formatAttrs(attrs);
        break;

        case LIB_PUSH:
          seq = data.readInt();
          id = data.readInt();
          name = data.readUTF();
          type = data.readUTF();
          owner = data.readUTF();
          len = data.readLong();
          pos = data.readLong();
          auth = data.readUTF();
          attrs = readAttrs(data);
          str += " - Request " + seq + " [" + id + "(" + auth + "):" + name
              + "(" + owner + "," + type + "," + pos + "/" + len + ")]"
              + formatAttrs(attrs);
        break;

        case LIB_RESUME:
          id = data.readInt();
          pos = data.readLong();
          str += " - ID " + id + ", from offset " + pos;
        break;

        case LIB_DELETE:
          seq = data.readInt();
          id = data.readInt();
          str += " - Request-" + seq + ",ID=" + id;
        break;

        case LIB_SYNC:
          str += ":";
          // The list has no count: it ends at the first ID of zero or less. Each entry has the
          // LIB_PUSH fields except the request number and ID.
          for (id = data.readInt(); id > 0; id = data.readInt())
          {
            name = data.readUTF();
            type = data.readUTF();
            owner = data.readUTF();
            len = data.readLong();
            pos = data.readLong();
            auth = data.readUTF();
            attrs = readAttrs(data);

            str += "\n    [" + id + "(" + auth + "): " + name + "(" + owner
                + "," + type + "," + pos + "/" + len + ")]" + formatAttrs(attrs);
          }
        break;

        case LIB_DATA:
        {
          id = data.readInt();
          // Whatever is left after the ID is taken as the data payload, so its length is reported
          // without reading it.
          str += " - ID=" + id + "," + data.available() + " bytes of data";
        }
        break;

        case LIB_ACK:
        {
          id = data.readInt();
          int bytes = data.readInt();
          str += " - ID=" + id + "," + bytes + " bytes received.";
        }
        break;

        case LIB_URGENT:
        {
          id = data.readInt();
          // The priority is one signed byte, so it ranges from -128 to 127.
          int priority = data.readByte();

          str += " - ID=" + id + " (" + priority + ")";
        }
        break;

        case LIB_ATTRIBUTE:
          seq = data.readInt();
          id = data.readInt();
          attrs = readAttrs(data);
          str += " - Request-" + seq + ", ID=" + id + " " + formatAttrs(attrs);
        break;

        case LIB_STATUS:
        {
          StringBuffer buf = new StringBuffer(str);
          buf.append(":");
          for (id = data.readInt(); id > 0; id = data.readInt())
          {
            // The first byte is a signed progress code: 100 means complete, 0 to 99 means loading,
            // and a negative value means incomplete with that magnitude. For example, -40 prints
            // as "incomplete(40)".
            int percent = data.readByte();

            buf.append("\n    [");
            buf.append(id);
            buf.append("(");
            if (percent == 100)
            {
              buf.append("complete,");
            }
            else
            {
              if (percent >= 0)
              {
                buf.append("loading(");
                buf.append(percent);
                buf.append("),");
              }
              else
              {
                buf.append("incomplete(");
                buf.append(-percent);
                buf.append("),");
              }
            }

            // One short follows per STATUS_PERCENT entry, which is five with the current array.
            // Changing that array changes the message layout on both ends.
            for (int i = 0; i < STATUS_PERCENT.length; i++)
            {
              percent = data.readShort();
              if (i != 0)
              {
                buf.append("/");
              }
              buf.append(percent);
            }
            buf.append(")]");
          }

          str = buf.toString();
        }
        break;

        case LIB_OK:
          seq = data.readInt();
          id = data.readInt();
          str += " - Request-" + seq + ", ID=" + id;
        break;

        case LIB_ERROR:
          seq = data.readInt();
          // The message decodes its own encoding from the stream, and the read position then sits
          // after it.
          I18nMessage err = new I18nMessage(data);
          str += " - Request-" + seq + ": " + err;
        break;

        case ID_REQUEST:
          seq = data.readInt();
          dh = data.readUTF();
          str += " - seq=" + seq + ", dh='" + dh + "'";
        break;

        case ID_ASSIGN:
          seq = data.readInt();
          id = data.readInt();
          dh = data.readUTF();
          str += " - seq=" + seq + ", ID=" + id + ", dh='" + dh + "'";
        break;

        case ID_ERROR:
          seq = data.readInt();
          msg = data.readUTF();

          str += " - seq=" + seq + ", " + i18n.getStringLegacy(msg);
        break;

      }
    }
    catch (IOException ex)
    {
      // A short or malformed payload ends here, and whatever text was built before the failure is
      // still returned.
      str += " - " + ex + " while decoding message.";
    }

    return (str);

  }


  /**
   * Reads the attributes map, beginning with an int indicating the number of
   * attributes in the map, followed by that many name/value pairs.
   * 
   * @param data the DataInputStream to read
   * @return the attributes read
   * @throws IOException if there is an I/O error
   */
  public static Map readAttrs(DataInputStream data) throws IOException
  {
    // Keys are ordered by StringComparator. A repeated name keeps the last value read, and a count
    // of zero or less gives an empty map.
    TreeMap map = new TreeMap(new StringComparator());
    int n = data.readInt();
    for (int i = 0; i < n; i++)
    {
      String nm = data.readUTF();
      String val = data.readUTF();
      map.put(nm, val);
    }

    return (map);
  }


  /**
   * Write attributes map, beginning with an int indicating the number of
   * attributes in the map, followed by that many name/value pairs.
   * 
   * @param data the DataOutputStream to write
   * @param attrs the attributes to write
   * @throws IOException if there is an I/O error
   */
  public static void writeAttrs(DataOutputStream data, Map attrs)
      throws IOException
  {
    // Every key and value must be a String, or the cast below throws ClassCastException. A null
    // string, or one whose modified UTF-8 form exceeds 65535 bytes, makes writeUTF throw.
    data.writeInt(attrs.size());
    for (Iterator i = attrs.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry e = (Map.Entry) i.next();
      String nm = (String) e.getKey();
      String val = (String) e.getValue();
      data.writeUTF(nm);
      data.writeUTF(val);
    }
  }


  /**
   * Returns a printable version of the specified attributes map.
   * 
   * @param attrs the attributes to convert to a String.
   * @return a printable version of the specified attributes
   */
  private String formatAttrs(Map attrs)
  {
    StringBuffer buf = new StringBuffer();
    // The separator also records whether any entry was written. An empty map gives "", and {a=1,
    // b=2} gives "[a=1,b=2]".
    char sep = '[';
    for (Iterator i = attrs.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry e = (Map.Entry) i.next();
      String nm = (String) e.getKey();
      String val = (String) e.getValue();
      buf.append(sep);
      buf.append(nm);
      buf.append('=');
      buf.append(val);
      sep = ',';
    }
    if (sep != '[')
    {
      buf.append("]");
    }

    return buf.toString();
  }


  /**
   * @see com.dormelio.jinx.JinxProtocolAdapter#getResponder()
   */
  @Override
  public ProtocolResponder getResponder()
  {
    return responder;
  }
}
