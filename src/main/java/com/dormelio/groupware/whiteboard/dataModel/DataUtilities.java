package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.util.Debug;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Utilities for the data model.
*/
public class DataUtilities
   {
   private static final boolean DEBUG = false;
   
   /**
    * Uninstantiable Utility Class 
   */
   private DataUtilities()
      {}
   
   /**
    * Read a count followed by ObjectUID/revision pairs from the stream.
    * @param istr stream to read from.
    * @return ObjectUID/revision number pairs.
   */
   public static LinkedList readObjectUIDs(WBInputStream istr) throws Exception
      {
      // The count is read as a signed short, so a negative count yields an empty list and at most
      // 32767 pairs are read.
      int count = istr.readShort();
      LinkedList ids = new LinkedList();
      
      for (int i=0; i<count; i++)
         {
         Long uid = ObjectUID.objectUIDFromStream(istr);
         // The revision is read even when the UID is null, so the stream stays aligned with the
         // next pair.
         short revision =
               WBUtils.readShort(istr, "ScreenUtilities read revision");
         // Pairs with a null UID are dropped, so the list can be shorter than the count read.
         if (uid != null)
            {
            ids.add(new ObjectIDs(uid.longValue(), revision));
            }
         else
            {
            Debug.error("DataUtilities", "readObjectUIDs",
                  "DataUtilties.readObjectUIDs: Null uid read from stream");
            Thread.dumpStack();
            }
         }
      
      return ids;
      }
   
   /**
    * Create a format of ids in human readable format
    * @param context WhiteboardContext to resolve UID's
    * @param ids List of ObjectIDs
    * @return string for the list in human readable format
   */
   public static String objectIDsToString(WhiteboardContext context,
         LinkedList ids)
      {
      StringBuffer buf = new StringBuffer();
      Iterator iter = ids.iterator();
      try {

      while (iter.hasNext())
         {
         Object object = iter.next();
         if (object instanceof ObjectIDs)
            {
            ObjectIDs objI = (ObjectIDs) object;
            // Each entry is shown by name, resolved through the context, rather than as a raw UID.
            buf.append(WBUtils.objectName(new Long(objI.getUID()), context));
            }
         else
            buf.append("Not ObjectIDs: "+object.getClass().getName());
         
         // Entries are separated by a newline and three spaces, with no separator after the last
         // one.
         if (iter.hasNext())
            buf.append("\n   ");
         }

      } catch (Exception ex) {
      // A failure is logged and the text built so far is still returned.
      Debug.exception(
            dataUtilitiesClass == null ? (dataUtilitiesClass = classForName("com.dormelio.groupware.whiteboard.dataModel.DataUtilities")) : dataUtilitiesClass,
            "objectIDsToString", ex
            , true);
      }
      return buf.toString();
      }
   /**
    * Class handed to Debug.exception, looked up on first use and then reused.
    */
   static Class dataUtilitiesClass;

   /**
    * Convert a string to a class object.
    * @param className String.
    * @return Class object or NoClassDefFoundError if
    *       string could not be successfully interpreted.
   */
   static Class classForName(String className)
      {
      // The checked ClassNotFoundException becomes an error, so callers need no try block.
      try
         {
         return Class.forName(className);
         } 
      catch (ClassNotFoundException e)
         {
         //if the class name is not found, throw a no class def found error
         throw new NoClassDefFoundError(e.getMessage());
         }
      }
   }
