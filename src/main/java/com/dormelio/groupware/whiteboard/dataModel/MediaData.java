package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.compatibility.CSoftReference;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.util.Debug;
import com.dormelio.util.image.gif.ImageObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * MediaData class is the main data container that holds a single binary
 * media element in the cache. It is identified by a MediaID built from the
 * length and CRC32 of the media.
 *
 * @see MediaCache
 * @see MediaID
 */
public class MediaData
      extends AbstractCommContainer
      implements Comparable, ModifiedByInformation
   {
   /** Binary data that represents the image. */
   private byte[] mediaObject = null;

   /**
    * Instance of the mediaObject that is workable.
    */
   private transient CSoftReference mediaInstance = null;

   /**
    * ID used by the media caching engine for coordinating media data transfers.
    */
   private MediaID mediaID = null;
   /** Client ID that modified this entry. Used in determining "activity". */
   private Short modifiedById = ClientIdentification.CLIENT_LOCAL;

   /**
    * Construct an empty media data object.
    *
    * @param context WhiteboardContext this belongs to.
   */
   public MediaData(WhiteboardContext context)
      {
      super(context, "_MediaData");
      }

   /**
    * Construct a media data object using the provided media data.
    *
    * @param context
    * @param mediaObject
   */
   public MediaData(WhiteboardContext context, byte[] mediaObject)
      {
      this(context);
      setMedia(mediaObject);
      } // MediaData (byte[])

   /**
    * Construct this object, but used the provided MediaID.
    *
    * @param context
    * @param mediaID
   */
   public MediaData(WhiteboardContext context, MediaID mediaID)
      {
      this(context);
      this.mediaObject = null;
      this.mediaID = mediaID;
      this.mediaInstance = null;
      }

   /**
    * Read errors are logged and not thrown, so the object may be only partly filled.
    */
   public MediaData(WhiteboardContext context, WBInputStream istr)
      {
      this(context);
      try {
      streamToObject(istr);
      } catch (Exception e) {
      Debug.exception(this, "MediaData", e, true);
      }
      }

   /**
    * Always refuses, so a copy can never share or split the media bytes.
    */
   public Object clone() throws CloneNotSupportedException
      {
      throw new CloneNotSupportedException("MediaData cannot be cloned.");
      }

   /**
    * Return the raw media of this instance.
    *
    * @return currently selected media.
   */
   public byte[] getMedia()
      {
      return mediaObject;
      }

   /**
    * Set the media supplied by the user.
    *
    * @param mediaObject media object.
   */
   public void setMedia(byte[] mediaObject)
      {
      this.mediaObject = mediaObject;
      // Null media also drops the cached decoded instance.
      if (mediaObject == null) mediaInstance = null;
      // The ID is computed from the bytes passed in, before they may be emptied below, so it still
      // holds their true length and CRC.
      mediaID = new MediaID(mediaObject);

      // Without a controller, and unless this is the server, strip any
      // data that has come across stream
      if (context.getController() == null &&
            !context.getIDProcessor().getMyId().equals(ClientIdentification.SERVER_ID))
         {
         // The local copy becomes an empty array while the MediaID still describes the full media.
         this.mediaObject = new byte[0];
         }
      } // setMedia

   public CSoftReference getMediaInstance()
      {
      return this.mediaInstance;
      }

   /**
    * Set the media instance based on the ImageObject.
    */
   public void setMediaInstance(ImageObject mediaInstance)
      {
      // Kept in a CSoftReference in a transient field, so the decoded image is not part of the
      // streamed state.
      this.mediaInstance = new CSoftReference(mediaInstance);
      }

   /**
    * Remove this from the media cache.
    *
    * @param screenUID screen UID this is a child of.
   */
   public void remove(Long screenUID)
      {
      this.context.getMediaCache().remove(this, screenUID);
      }

   /**
    * Return the ID used by everyone to keep track of this mediaObject.
    *
    * @return media ID object.
   */
   public MediaID getMediaID()
      {
      return mediaID;
      }

   /**
    * Compare two MediaData instances by their MediaID values.
    *
    * @param o is cast to MediaData and compared to this instance.
    *
    * @return less-than zero, zero, or greater-than zero as this instance
    *         is less-than, equal-to, or greater-than o.
    *
    * @see MediaCache
   */
   public int compareTo(Object o)
      {
      // Ordering and equality depend only on the MediaID, so two holders of identical bytes are
      // equal.
      return mediaID.compareTo(((MediaData) o).getMediaID());
      } // compareTo()


   /**
    * Return a boolean flag if o is the same as this object id.
    *
    * @param o Object containing an length/CRC id  to compare to objID.
    *
    * @return true if o is the same as this id.
   */
   public boolean equals(Object o)
      {
      // A non-MediaData argument gives false instead of the ClassCastException that compareTo
      // throws.
      return o instanceof MediaData ? (compareTo(o) == 0) : false;
      }

   /**
    * Hash code of this MediaData, taken from its MediaID.
    * @return the calculated hashcode
    */
   public int hashCode()
      {
      return this.mediaID.hashCode();
      }

   /**
    * User-displayable form of this MediaData object.
    *
    * @return String of this instance.
   */
   public String toString()
      {
      StringBuffer buf = new StringBuffer();

      if (mediaID == null)
         buf.append(" null MediaID");
      else
         {
         buf.append(mediaID.toString()+(mediaInstance!=null ?
               " : MediaInstance" : " : no MediaInstance"));

         buf.append(", mediaObject: "+mediaObject+", modifiedById: "+modifiedById);
         }

      return buf.toString();
      }

   public Short getModfiedById()
      {
      return modifiedById;
      }

   public void setModifiedById(Short modifiedById)
      {
      this.modifiedById = modifiedById;
	  // On a client with a controller, each change is reported to the bean as activity by that
	  // client.
	  if (this.context.isClient() && this.context.getController()!=null) {
		  ((ActivityDisplay) this.context.getBean()).noteActivity(modifiedById,null);
	  }
      }

   /**
    * Construct a stream from this object.
    *
    * @param ostr stream to write this object to.
    */
   public void objectToStream(WBOutputStream ostr)
         throws Exception
      {
      // Wire order: superclass fields, short modifier, int length (-1 for null media), then the
      // bytes. streamToObject and streamToString read the same order.
      super.objectToStream(ostr);
      ostr.writeShort(modifiedById.shortValue());

      if (mediaObject == null)
         ostr.writeInt(-1);
      else
         {
         ostr.writeInt(mediaObject.length);
         ostr.write(mediaObject);
         }
      }

   /**
    * Construct an object from a stream
    * @stream WBInputStream to read from
    * @return always null.
    * @exception any exception from read from stream.
    */
   public RegisteredTemplate streamToObject(WBInputStream istr)
         throws Exception
      {
      // Left as NULL_CLIENT if the stream holds no modifier.
      Short modifier = ClientIdentification.NULL_CLIENT;
      super.streamToObject(istr);

      // The modifier may be missing from the stream, so wrap
      // this call with a try/catch
      try {
      modifier =
            new Short(WBUtils.readClientId(istr,
            "Template reads ModifiedById"));
      } catch (RuntimeException ex) {/* Let modifier remain NULL_CLIENT */}
      // When not a client, the stream originator replaces whatever modifier was sent.
      if (!context.isClient()) modifier = istr.getOriginatorId();
      setModifiedById(modifier);

      int byteCount = WBUtils.readInt(istr, "MediaData reads data length");

      // -1 means null media, and nothing is registered with the cache.
      if (byteCount == -1)
         mediaObject = null;
      else
         {
         // May return fewer bytes than byteCount if the stream ends early.
         mediaObject = readMediaBytes(istr, byteCount);
         
         // setMedia runs before define, so the cache receives the recomputed MediaID and the media
         // in its possibly emptied form.
         setMedia(mediaObject);
         istr.getContext().getMediaCache().define(this, istr.getOriginatorId());
         }

      return null;
      }

   /**
    * Must consume the fields in the same order as streamToObject, even ones it only skips.
    */
   public String streamToString(WBInputStream istr)
      {
      try
         {
         StringBuffer msg = new StringBuffer();
         msg.append(super.streamToString(istr));

         short modifiedById = -1;
         try {
         modifiedById =
               WBUtils.readClientId(istr, "Template reads ModifiedById");
         if (!context.isClient()) modifiedById = istr.getOriginatorId();
         } catch (Exception ex) {/* Let modifier remain -1 */}
         msg.append(", modified by: "+modifiedById);

         byte[] mediaObject = null;

         int byteCount =
               WBUtils.readInt(istr, "MediaData string read data length");
         if (byteCount == -1)
            mediaObject = null;
         else
            {
            // The bytes are read only to move past them in the stream.
            mediaObject = readMediaBytes(istr, byteCount);
            }

         // Pull back the Media Info
         msg.append(getName()+": "+", length="+
               byteCount+", CRC="+getMediaID()+"\n");

         return msg.toString();
         }
      catch (Exception e)
         {
         return "streamToObjectID: "+e.getMessage();
         }
      }

   /**
    * Read up to byteCount bytes of media data from the stream, growing
    * the buffer only as data actually arrives.
    */
   private static byte[] readMediaBytes(WBInputStream istr, int byteCount)
         throws Exception
      {
      // Only -1 has a meaning, and callers handle it before calling here; any other negative
      // length is an error.
      if (byteCount < 0)
         throw new IOException("Invalid media data length: "+byteCount);

      // Memory grows with the data that actually arrives, not with the declared length. Example:
      // byteCount 20000 reads 8192, 8192, then 3616 bytes; byteCount 0 returns an empty array.
      int chunkSize = Math.min(byteCount, 8192);
      ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
      byte[] chunk = new byte[chunkSize];
      int remaining = byteCount;
      while (remaining > 0)
         {
         int read = istr.read(chunk, 0, Math.min(chunk.length, remaining));
         // At end of stream the loop stops, and the shorter array is returned without an error.
         if (read <= 0) break;
         buf.write(chunk, 0, read);
         remaining -= read;
         }
      return buf.toByteArray();
      }
   } // MediaData
