package com.dormelio.groupware.multimedia.module;

import com.dormelio.groupware.multimedia.MediaLibraryEntry;
import com.dormelio.groupware.multimedia.MultimediaProtocol;

import java.awt.Color;

/**
 * Supplies partial info on a media file load progress
 */
class Progress
{

   MediaLibraryEntry entry;

   short total = 0;
   /**
    * getColor indexes by the same level as counts, so this needs one color per STATUS_PCT level.
    */
   short[] counts = new short[MultimediaProtocol.STATUS_PCT.length];
   Color[] colors =
      {
      Color.red,
      Color.orange,
      Color.yellow,
      Color.cyan,
      Color.green};

   //---------------------------------------------------------------------
   // Construction
   //---------------------------------------------------------------------

   /**
    * Create a new progress object.
    *
    * @param ent the library entry
    */
   public Progress(MediaLibraryEntry ent)
   {
      entry = ent;
   }

   //---------------------------------------------------------------------
   // User API
   //---------------------------------------------------------------------

   /**
    * Compute counts and totals.
    */
   public void compute()
   {
      total = 0;
      for (int i = 0; i < counts.length; ++i)
      {
         counts[i] = entry.getStatusCount(i);
         total += counts[i];
      }
      // Only an entry with an auth code adds the local playback position as one more count.
      if (entry.getAuthCode() != null)
      {
         long posn = entry.getPosition();
         long len = entry.getLength();

         byte pct = 0;
         if (len > 0)
         {
            // Position as a whole percent of the length; position 30 of length 120 gives 25. A
            // zero length leaves pct at 0.
            pct = (byte) ((posn * 100) / len);
         }
         // The count goes into the first level whose STATUS_PCT bound is at or above pct.
         for (int i = 0; i < counts.length; ++i)
         {
            if (pct <= MultimediaProtocol.STATUS_PCT[i])
            {
               ++counts[i];
               break;
            }
         }
         ++total;
      }
   }

   /**
    * Return the server status.
    *
    * @return the server status
    */
   public byte getServerStatus()
   {
      if (entry.isIncomplete())
      {
         // Negated so callers can tell an incomplete copy from a loading one by sign; 40 percent
         // incomplete returns -40.
         return (byte) -entry.getServerPercent();
      }
      return entry.getServerPercent();
   }

   /**
    * Return the count at a particular status level.
    *
    * @param i the status level
    * @return the count
    */
   public short getCount(int i)
   {
      return counts[i];
   }

   /**
    * Return the color for a particular status level.
    *
    * @param i the status level
    * @return the color
    */
   public Color getColor(int i)
   {
      return (colors[i]);
   }

   /**
    * Return the total counted.
    *
    * @return the total
    */
   public int getTotal()
   {
      return total;
   }

   /**
    * Return the length of the media.
    *
    * @return the length
    */
   public long getLength()
   {
      return (entry.getLength());
   }

   /**
    * Return a textual description of the data.
    *
    * @return the description
    */
   public String toString()
   {
      // Recomputed so the text matches the entry's current counts, one number per level joined by
      // slashes.
      compute();
      StringBuffer buf = new StringBuffer();
      buf.append(counts[0]);
      for (int i = 1; i < counts.length; ++i)
      {
         buf.append("/");
         buf.append(counts[i]);
      }
      return (buf.toString());
   }
}
