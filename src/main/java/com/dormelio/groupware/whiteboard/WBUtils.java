/*
 * Static helpers for the whiteboard. They turn 64-bit object IDs into "{client, sequence}" strings
 * and build readable descriptions of whiteboard objects. They also read primitives from data
 * streams, reduce numbers to -1, 0 or 1, and print timestamped log lines. The objectName overloads
 * feed one another: the ID form looks the object up in the context's object manager, the Object
 * form picks a typed form by runtime type, and the node form adds the class name and parent ID to
 * the template form. One date formatter is shared across calls through a soft reference and is
 * locked while in use.
 */
package com.dormelio.groupware.whiteboard;

import com.dormelio.compatibility.CSoftReference;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenGroups;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.UniqueObjectID;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.SwingUtilities;

public class WBUtils
{
   public static final boolean PROTOCOL_PACKET_BYTES = true;
   public static final boolean STREAM_DATA_WRITES = true;
   public static final boolean STREAM_DATA_READS = true;
   public static final boolean COMM_OBJECT_CREATION = true;
   public static final boolean COMM_OBJECT_STREAMOUT = true;
   public static final boolean COMM_OBJECT_STREAMIN = true;

   public static final boolean debugDataIn = false;

   /**
    * Logs where it was called from when that is not the Swing event thread, which is where the
    * whiteboard's components must be changed.
    */
   public static void validateSwing()
   {
      if (!SwingUtilities.isEventDispatchThread())
         Debug.exception(WBUtils.class, "validateSwing",
                         new IllegalStateException("not on the Swing event thread"), false);
   }

   public static String uniqueIDAsHex(Long uid)
   {
      // A null ID gives a fixed placeholder instead of failing when the Long is unboxed.
      if (uid == null)
         return "{- null -}";
      return uniqueIDAsHex(uid.longValue());
   }

   public static String uniqueIDAsHex(long uid)
   {
      return new StringBuffer()
         .append("{")
         .append(ObjectUID.decodeClientId(uid))
         .append(", ")
         .append(ObjectUID.decodeSequence(uid))
         .append("}")
         .toString();
   }

   public static String uniqueLongID(Long uid)
   {
      if (uid == null)
         return " - null - ";
      return uniqueLongID(uid.longValue());
   }

   public static String uniqueLongID(long uid)
   {
      return new StringBuffer()
         .append("{")
         .append((uid >> 32) & 0x7fffffffL)
         .append(", ")
         .append(Long.toHexString(uid & 0xffffffffL))
         .append("}")
         .toString();
   }

   public static String objectName(UniqueObjectID object,
                            WhiteboardContext context)
   {
      // The object must be non-null, because getObjectID is called on it before any check.
      return objectName(object.getObjectID(), context);
   }

   public static String objectName(Long uid, WhiteboardContext context)
   {
      StringBuffer name = new StringBuffer(256);

      try
      {
         // A resolved object returns its full description; a null ID, an unmapped ID or a lookup
         // exception falls through to the bare ID text.
         if (uid != null)
         {
            Object obj = context.getObjectManager().getObjectFromMap(uid);
            if (obj != null)
               return objectName(obj);
         }
      }
      catch (Exception x)
      {
         // A caught exception's message becomes a prefix, giving "message, UniqueID: {...}"; a
         // null message appends the text "null".
         name.append(x.getMessage());
      }
      if (name.length() > 0)
         name.append(", ");
      name.append("UniqueID: "+uniqueIDAsHex(uid));
      return name.toString();
   }

   public static String objectName(WBNode tn)
   {
      StringBuffer name = new StringBuffer(128);

      if (tn == null)
         name.append(" - NULL - ");
      else
      {
         name.append(tn.getClass().getName()+" ");
         // This cast requires every node passed here to also be a RegisteredTemplate, or it throws
         // ClassCastException.
         name.append(objectName((RegisteredTemplate)tn));
         name.append(", ParentUID: "+uniqueIDAsHex(tn.getParentUID()));
      }
      return name.toString();
   }

   public static String objectName(RegisteredTemplate rt)
   {
      StringBuffer name = new StringBuffer(128);

      // The template must be non-null; its name is read with no check.
      name.append(rt.getName());
      if (rt instanceof ScreenModel)
      {
         ScreenModel screen = (ScreenModel)rt;
         name.append("("+screen.getScreenName()+")");
      }
      name.append("\n   Template ID: "+rt.getRegisteredID());
      if (rt instanceof UniqueObjectID)
      {
         UniqueObjectID uoi = (UniqueObjectID)rt;
         Long uid = uoi.getObjectID();
         name.append(", UniqueID: "+uniqueIDAsHex(uid));
      }
      return name.toString();
   }

   public static String objectName(Object obj)
   {
      // The checks run in order and the first match wins. Tool models take the node form, and
      // ScreenGroups gets a fixed label before the node and template checks are reached.
      if (obj instanceof AbstractToolModel)
         return objectName((WBNode)obj);

      if (obj instanceof ScreenGroups)
         return "ScreenGroup Root";

      if (obj instanceof WBNode)
         return objectName((WBNode)obj);

      if (obj instanceof RegisteredTemplate)
         return objectName((RegisteredTemplate)obj);

      if (obj != null)
         return "Unknown object: "+obj.getClass().getName();
      return "Null Object to objectName";
   }

   public static short readClientId(WBInputStream istr, String who)
      throws IOException
   {
      // The wire ID is in conference terms. The ID processor maps it to a local ID using the
      // stream's sender address, or this client's own address when the stream has none.
      short wireId = readShort(istr, who);
      short address =
         (istr.getAddress() == null ? istr.getContext().getIDProcessor().
         getMyAddress().shortValue() : istr.getAddress().shortValue());
      
      return istr.getContext().getIDProcessor().conferenceToLocal(wireId,
         address);
   }

   /**
    * These readers pass straight to DataInputStream, which reads big-endian values and throws
    * EOFException at end of stream. The who argument names the caller.
    */
   public static short readShort(DataInputStream istr, String who)
      throws IOException
   {
      return istr.readShort();
   }

   public static int readInt(DataInputStream istr, String who)
      throws IOException
   {
      return istr.readInt();
   }

   public static byte readByte(DataInputStream istr, String who)
      throws IOException
   {
      return istr.readByte();
   }

   public static long readLong(DataInputStream istr, String who)
      throws IOException
   {
      return istr.readLong();
   }

   public static float readFloat(DataInputStream istr, String who)
      throws IOException
   {
      return istr.readFloat();
   }

   public static boolean readBoolean(DataInputStream istr, String who)
      throws IOException
   {
      return istr.readBoolean();
   }

   public static String readUTF(DataInputStream istr, String who)
      throws IOException
   {
      return istr.readUTF();
   }

   public static int comparison(int value)
   {
      if (value < 0)
         return -1;
      if (value > 0)
         return 1;
      return 0;
   }

   public static int comparison(float value)
   {
      // A NaN fails both tests and returns 0.
      if (value < 0)
         return -1;
      if (value > 0)
         return 1;
      return 0;
   }

   public static void timedLog(String originator, String message)
   {
      long now = System.currentTimeMillis();
      // Each line reads as time, thread name, then "originator: message", and is flushed at once.
      System.out.println(
         decodeTime(now)+
         " " + Thread.currentThread().getName()+
         " " + originator+": "+message);
      System.out.flush();
   }

   /**
    * The soft reference lets the collector reclaim the formatter; the next call then builds a new
    * one.
    */
   private static CSoftReference simpleFormatter = null;
   public static String decodeTime(long time)
   {
      String timeString = "";
      // The millisecond part is appended unpadded, so 5 ms shows as ".5", not ".005".
      long milliseconds = time % 1000;
      Date date = new Date(time);
      DateFormat formatter = null;
      if (simpleFormatter != null)
         formatter = (DateFormat)simpleFormatter.get();
      if (formatter == null)
      {
         formatter = new SimpleDateFormat("yyyy MMM dd HH:mm:ss",
            Locale.US);
         simpleFormatter = new CSoftReference(formatter);
      }
      // SimpleDateFormat is not thread-safe, so callers sharing this formatter lock on it.
      synchronized(formatter)
      {
         // The zone is set on every call, so a change to the JVM default zone shows up in later
         // log lines.
         formatter.setTimeZone(TimeZone.getDefault());
         timeString = formatter.format(date);
      }
      return timeString + "." + milliseconds;
   }
}
