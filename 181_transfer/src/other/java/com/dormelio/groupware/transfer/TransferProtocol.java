/*
 * Defines the command bytes of a file-transfer protocol and turns received message bodies into
 * readable text for logging. messageToString first names the command through commandToString, then
 * reads that command's fields from the stream in a fixed order and appends them. Several messages
 * carry an attribute block, which is read by readAttrs and printed by formatAttrs; writeAttrs
 * writes the same block, so the two must stay in step. getResponder hands out the one
 * TransferResponder that this protocol object holds.
 */
package com.dormelio.groupware.transfer;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.StringComparator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class TransferProtocol extends JinxProtocolAdapter
{
   public static final byte BASE_PRIORITY = 2;

   public static final String PROPERTY = "transfer.file.access";

   /**
    * Command bytes fall into groups under this category: library commands use 0x01 to 0x0f from
    * CAT_LIB, and ID commands use 0x21 to 0x2f from CAT_ID. Each group's error code ends in 0xf.
    */
   public static final byte CATEGORY = (byte)0x60;
   public static final byte CAT_LIB = 0x00;
   public static final byte LIB_LOAD = 0x01;
   public static final byte LIB_PUSH = 0x02;
   public static final byte LIB_RESUME = 0x03;
   public static final byte LIB_DELETE = 0x04;
   public static final byte LIB_SYNC = 0x05;
   public static final byte LIB_DATA = 0x06;
   public static final byte LIB_ACK = 0x07;
   public static final byte LIB_URGENT = 0x08;
   public static final byte LIB_STATUS = 0x0a;
   public static final byte LIB_OK = 0x0b;
   public static final byte LIB_ERROR = 0x0f;

   public static final byte CAT_ID = 0x20;
   public static final byte ID_REQUEST = 0x21;
   public static final byte ID_ASSIGN = 0x22;
   public static final byte ID_ERROR = 0x2f;

   /**
    * There are five slots here, and LIB_STATUS decoding reads one short for each slot. Changing
    * the length of this array therefore changes how status messages are decoded.
    */
   public static final int[] STATUS_PERCENT =
      new int[]{49, 74, 94, 99, 100};

   public static final long WINDOW_MSEC = 3000;
   public static final int WINDOW_MIN = 1024;
   public static final int WINDOW_MAX = 32768;

   /**
    * Used only to translate the message key carried by ID_ERROR.
    */
   private I18n i18n = new I18n(this);

   private TransferResponder responder = new TransferResponder();

   /**
    * Any byte without a case gets a marker holding its signed decimal value. For example,
    * (byte)0x90 shows as -112.
    */
   public String commandToString(byte cmd)
   {
      switch (cmd)
      {
         case LIB_LOAD:
            return "Library Load";

         case LIB_PUSH:
            return "Library Push";

         case LIB_RESUME:
            return "Library Resume";

         case LIB_DELETE:
            return "Library Delete";

         case LIB_SYNC:
            return "Library Sync";

         case LIB_DATA:
            return "Library Data";

         case LIB_ACK:
            return "Library Ack";

         case LIB_URGENT:
            return "Library Urgent";

         case LIB_STATUS:
            return "Library Status";

         case LIB_OK:
            return "Library OK";

         case LIB_ERROR:
            return "Library Error";

         case ID_REQUEST:
            return "ID Request";

         case ID_ASSIGN:
            return "ID Assign";

         case ID_ERROR:
            return "ID Error";

         default:
            return "*** UNKNOWN COMMAND - " + cmd + " ***";
      }
   }

   /**
    * The stream must be positioned just after the command byte. A read failure, such as end of
    * stream on a short body, does not escape. Instead the description built so far plus the
    * exception text is returned. A byte with no case below returns only the name from
    * commandToString.
    */
   public String messageToString(byte cmd, DataInputStream in)
   {

      String desc = commandToString(cmd);

      try
      {
         switch (cmd)
         {
            case LIB_LOAD:
            {
               // The body is an int request sequence, a UTF name, then an attribute block.
               int seq = in.readInt();
               String name = in.readUTF();
               Map attrs = readAttrs(in);

               desc = (
                  desc + " - Request-" + seq + ": " + name + " " + formatAttrs(attrs)
               );
               break;
            }

            case LIB_PUSH:
            {
               // The body is: sequence, file id, name, type, owner, total length, position, auth
               // string, then attributes. Position and length print as position/length.
               int seq = in.readInt();
               int id = in.readInt();
               String name = in.readUTF();
               String type = in.readUTF();
               String owner = in.readUTF();
               long length = in.readLong();
               long position = in.readLong();
               String auth = in.readUTF();
               Map attrs = readAttrs(in);

               desc = (
                  desc + " - Request " + seq + " [" + id + "(" + auth + "):" +
                  name + "(" + owner + "," + type + "," + position + "/" + length + ")]" + formatAttrs(attrs)
               );
               break;
            }

            case LIB_RESUME:
            {
               int id = in.readInt();
               long position = in.readLong();

               desc = desc + " - ID " + id + ", from offset " + position;
               break;
            }

            case LIB_DELETE:
            {
               int seq = in.readInt();
               int id = in.readInt();

               desc = desc + " - Request-" + seq + ",ID=" + id;
               break;
            }

            // This is a list of entries that stops at the first id that is zero or negative. Each
            // entry has the same fields as LIB_PUSH after the id.
            case LIB_SYNC:
               desc = desc + ":";

               for (int id = in.readInt(); id > 0; id = in.readInt())
               {
                  String name = in.readUTF();
                  String type = in.readUTF();
                  String owner = in.readUTF();
                  long length = in.readLong();
                  long position = in.readLong();
                  String auth = in.readUTF();
                  Map attrs = readAttrs(in);

                  desc = (
                     desc + "\n    [" + id + "(" + auth + "): " + name + "(" +
                     owner + "," + type + "," + position + "/" + length + ")]" + formatAttrs(attrs)
                  );
               }

               break;

            // The id is followed by raw data. Its size is taken from available(), the number of
            // bytes the stream can still return without blocking.
            case LIB_DATA:
               desc = (
                  desc + " - ID=" + in.readInt() + "," + in.available() +
                  " bytes of data"
               );

               break;

            // The two ints are the file id and a count of bytes received.
            case LIB_ACK:
               desc = (
                  desc + " - ID=" + in.readInt() + "," + in.readInt() +
                  " bytes received."
               );

               break;

            case LIB_URGENT:
            {
               int id = in.readInt();
               byte urgency = in.readByte();

               desc = desc + " - ID=" + id + " (" + urgency + ")";
               break;
            }

            // Entries repeat until an id that is zero or negative. Each entry has a signed percent
            // byte: 100 means complete, 0 to 99 means loading, and a negative value means
            // incomplete, shown by its size, so -40 prints incomplete(40). Next come one short per
            // STATUS_PERCENT slot, joined with '/'.
            case LIB_STATUS:
               StringBuffer buf = new StringBuffer(desc);
               int percent = 0;

               buf.append(":");

               for (int id = in.readInt(); id > 0; id = in.readInt())
               {
                  percent = in.readByte();

                  buf.append(
                     "\n    ["
                  );
                  buf.append(id);
                  buf.append(
                     "("
                  );

                  if (percent == 100)
                  {
                     buf.append("complete,");
                  }
                  else if (percent >= 0)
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

                  for (int i = 0; i < STATUS_PERCENT.length; i++)
                  {
                     // The percent variable is reused here to hold each short count.
                     percent = in.readShort();

                     if (i != 0)
                     {
                        buf.append("/");
                     }

                     buf.append(percent);
                  }

                  buf.append(
                     ")]"
                  );
               }

               desc = buf.toString();
               break;

            case LIB_OK:
            {
               int seq = in.readInt();
               int id = in.readInt();

               desc = desc + " - Request-" + seq + ", ID=" + id;
               break;
            }

            case LIB_ERROR:
            {
               int seq = in.readInt();
               // I18nMessage reads its own encoded form from the remainder of the stream.
               I18nMessage err = new I18nMessage(in);

               desc = desc + " - Request-" + seq + ": " + err;
               break;
            }

            case ID_REQUEST:
            {
               int seq = in.readInt();
               String dh = in.readUTF();

               desc = desc + " - seq=" + seq + ", dh='" + dh + "'";
               break;
            }

            case ID_ASSIGN:
            {
               int seq = in.readInt();
               int id = in.readInt();
               String dh = in.readUTF();

               desc = desc + " - seq=" + seq + ", ID=" + id + ", dh='" + dh + "'";
               break;
            }

            case ID_ERROR:
            {
               int seq = in.readInt();
               String msg = in.readUTF();

               // The UTF string is a message key, translated through i18n rather than printed raw.
               desc = desc + " - seq=" + seq + ", " + i18n.getString(msg);
               break;
            }
         }
      }
      catch (IOException ex)
      {
         desc = desc + " - " + ex + " while decoding message.";
      }

      return desc;
   }

   /**
    * Reads an int count followed by that many UTF name/value pairs. A count of zero or less gives
    * an empty map. A repeated name keeps its last value. The map is sorted with StringComparator,
    * so formatAttrs prints entries in that order.
    */
   static public Map readAttrs(DataInputStream in) throws IOException
   {
      TreeMap map = new TreeMap(new StringComparator());
      int n = in.readInt();

      for (int i = 0; i < n; i++)
      {
         String nm = in.readUTF();
         String val = in.readUTF();

         map.put(nm, val);
      }

      return map;
   }

   /**
    * Writes the size first and then each pair, the mirror of readAttrs. Every key and value must
    * be a String, or the casts below throw ClassCastException.
    */
   static public void writeAttrs(DataOutputStream out, Map attrs) throws IOException
   {
      out.writeInt(attrs.size());

      Iterator i = attrs.entrySet().iterator();

      while (i.hasNext())
      {
         Map.Entry e = (Map.Entry)i.next();
         String nm = (String)e.getKey();
         String val = (String)e.getValue();

         out.writeUTF(nm);
         out.writeUTF(val);
      }
   }

   /**
    * Wraps name=value pairs in brackets. For example, entries a=1 and b=2 give "[a=1,b=2]". An
    * empty map gives an empty string, because sep is still '[' and no closing bracket is added.
    */
   private String formatAttrs(Map attrs)
   {
      StringBuffer buf = new StringBuffer();
      char sep = '[';

      Iterator i = attrs.entrySet().iterator();

      while (i.hasNext())
      {
         Map.Entry e = (Map.Entry)i.next();
         String nm = (String)e.getKey();
         String val = (String)e.getValue();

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
    * Returns the same TransferResponder instance on every call.
    */
   public ProtocolResponder getResponder()
   {
      return responder;
   }
}
