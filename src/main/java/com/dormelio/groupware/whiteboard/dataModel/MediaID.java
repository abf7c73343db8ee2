package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.util.Debug;

import java.util.zip.CRC32;

/**
 * Media identification class that is used to uniquely identify a media
 * item. Comparable (for Hashtable usage) and stream I/O ready.
 *
 * <p>
 * MediaIDs are unique by CRC and length unless two media items of the
 * same length have colliding CRC values.
 *</p>
 *
 */
public class MediaID
      implements Comparable
   {
   /** Mask for extracting length value from MediaID long value. */
   public static final long MEDIA_LENGTH_MASK = 0x000000007fffffffL;

   /** Mask for extracting CRC32 value (unsigned int) from MediaID long value. */
   public static final long MEDIA_CRC_MASK = 0x00000000ffffffffL;

   /** The top bit of MediaID long values is used as a flag for MediaID type. */
   public static final long MEDIA_ID_FLAG = 0x8000000000000000L;

   /** The CRC32 ID value of the media object. */
   protected Long mediaCRC = new Long(0);

   /** The length of the media represented by this MediaID. */
   protected int mediaLength = -1;

   /** Computed simple long value from the mediaLength and mediaCRC. */
   Long mediaIDLong = null;

   /** Create a MediaID for the media object. */
   public MediaID(byte[] mediaObject)
      {
      // Null media keeps CRC 0 and length -1.
      if (mediaObject != null)
         {
         this.mediaCRC = new Long(calculateMediaHash(mediaObject));
         this.mediaLength = mediaObject.length;
         }

      calculateMediaIDLong();
      }

   /** Create a MediaID from the mediaLength and media CRC value. */
   public MediaID(int mediaLength, long mediaCRC)
      {
      this.mediaLength = mediaLength;
      this.mediaCRC = new Long(mediaCRC);

      calculateMediaIDLong();
      }

   /** Create a MediaID from the provided long value based on the
    * mediaIDLong bit structure described at calculateMediaIDLong():
    * the 31-bit length is taken from the upper word and the
    * unsigned CRC32 from the lower word.
   */
   public MediaID(Long mediaID)
      {
      // Bits 32-62 give the length and the low 32 bits give the CRC; the flag bit is dropped here
      // and set again below.
      this.mediaLength = (int) ((mediaID >> 32) & MEDIA_LENGTH_MASK);
      this.mediaCRC = new Long(mediaID & MEDIA_CRC_MASK);
      calculateMediaIDLong();
      }

   /** Calculate the long ID with a structure of:
    *  mLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCC
    *
    * m    :  media flag, always 1 for a media ID.
    * LLLLLLLL.<...>.LLLLLLLL: 31-bit integer value used to keep the
    *                       length of the media value.
    * CCCC....: CRC32 (unsigned) value for the contents of the mediaData.
   */
   private void calculateMediaIDLong()
      {
      // Example: length 10 and CRC 0x1234 give 0x8000000A00001234. A length of -1 sign-extends and
      // fills the whole upper word.
      this.mediaIDLong = new Long(((long) this.mediaLength << 32) |
                           this.mediaCRC | MEDIA_ID_FLAG);
      }

   public long getCRC()
      {
      return this.mediaCRC;
      }

   public int getLength()
      {
      return this.mediaLength;
      }

   public Long getMediaIDLong()
      {
      return this.mediaIDLong;
      }

   /**
    * Calculate the unsigned 32-bit CRC value that is used to identify
    * a unique media object.
    *
    * @param mediaObject array of MediaObject to calculate CRC value from.
    *
    * @return CRC value computed for the mediaObject
   */
   public long calculateMediaHash(byte[] mediaObject)
      {
      CRC32 mediaHasher = new CRC32();

      if (mediaObject != null) mediaHasher.update(mediaObject);
      return mediaHasher.getValue();
      }

   /** Compare this MediaID to another MediaID. */
   public boolean equals(Object o)
      {
      return o instanceof MediaID ? (compareTo(o) == 0) : false;
      }

   /** Java™ map (Hashtable) hash ID. */
   public int hashCode()
      {
      // Only the CRC is hashed. This is consistent with equals, because equal IDs share their CRC.
      return mediaCRC.hashCode();
      }

   /** Descriptive media ID string. */
   public String toString()
      {
      return "MediaID: "+
            "length="+mediaLength+
            ", CRC="+Long.toHexString(mediaCRC.longValue());
      }

   /** Comparison between MediaID instances. */
   public int compareTo(Object o)
      {
      int cmpResult = 0;

      if (o instanceof MediaID)
         {
         if (mediaLength != ((MediaID) o).mediaLength)
            {
            cmpResult = mediaLength - ((MediaID) o).mediaLength;
            }
         else
            {
            // The difference is taken as a long and reduced to -1, 0 or 1, because casting it to
            // int could lose its sign.
            long result = (long) mediaCRC - ((MediaID) o).mediaCRC;

            if (result < 0)
               cmpResult = -1;
            else if (result > 0)
               cmpResult = 1;
            }
         }
      else
         throw new ClassCastException("Cannot compare '"+
               getClass().getName()+ "' to '"+o.getClass().getName());

      return cmpResult;
      } // compareTo()

   /**
    * Construct a media ID from  a stream.
    *
    * @stream source input stream
    * @return MediaID equivalent of stream object.
    * @exception reading exception.
   */
   public static MediaID streamToObject(WBInputStream istr)
         throws Exception
      {
      int length = WBUtils.readInt(istr, "MediaID read length");
      // readInt sign-extends, so the mask restores the unsigned CRC32 value.
      long crc = WBUtils.readInt(istr, "MediaID reads CRC") & 0x00000000ffffffffl;

      // The mask strips the flag bit that objectToStream sets on the length.
      return new MediaID((int) (length & MEDIA_LENGTH_MASK), crc);
      }

   /**
    * Construct a stream from this object.
    *
    * @param ostr stream to write this object to.
    */
   public void objectToStream(WBOutputStream ostr)
         throws Exception
      {
      // The top bit marks the value as a media ID on the wire; readers mask it off.
      ostr.writeInt(mediaLength | 0x80000000);
      ostr.writeInt((int) (mediaCRC & MEDIA_CRC_MASK));
      }

   public String objectToString(WBInputStream istr)
      {
      StringBuffer buf = new StringBuffer("MediaID: ");

      try {
      int length = (int) (WBUtils.readInt(istr, "MediaID read length") &
            MEDIA_LENGTH_MASK);
      long crc = WBUtils.readInt(istr, "MediaID reads CRC") & 0x00000000ffffffffL;
      buf.append(""+length+", CRC="+crc);
      } catch (Exception ex) {
      Debug.exception(this, "objectToString", ex, true);
      }

      return buf.toString();
      }
   } // MediaID
