/*
 * Packs a short client id into the upper 32 bits and a masked sequence number into the lower bits
 * of one long uid. It caches the boxed form until either part changes. Static helpers encode and
 * decode these values and read or write them on streams as a short-plus-int pair or an
 * int-plus-int pair. When reading, the client id is translated from its conference value to a
 * local one through the context's IDProcessor, using the stream's address or this client's own
 * address.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.util.Debug;

import java.io.DataOutputStream;
import java.io.IOException;

public class ObjectUID {
   private int objectSequence;
   private short clientId;

   /**
    * Lazily built by getUID and cleared by both setters, so it always reflects the current client
    * id and sequence.
    */
   private Long  uid = null;

   public final static int SEQUENCE_MASK = 0x3fffffff;

   public final static short SEED_MASK = (short)0x3fff;

   public final static short LOCAL_SEED = (short)0;

   public final static short UID_LENGTH = 3;

   /**
    * Creates a new ObjectUID object.
    */
   public ObjectUID() {
      super();
   }

   /**
    * Creates a new ObjectUID object.
    */
   public ObjectUID(int sequence, short clientId) {
      super();
      this.setSequence(sequence);
      this.setClientId(clientId);
   }

   public short getClientId() {
      return clientId;
   }

   public void setClientId(short clientId) {
      this.clientId = clientId;
      uid = null;
   }

   public int getSequenceId() {
      return objectSequence;
   }

   public void setSequence(int seq) {
      objectSequence = seq;
      uid = null;
   }

   public Long getUID() {
      if (uid == null) {
         uid = new Long(encodeUID(clientId, objectSequence));
      }

      return uid;
   }

   public static int decodeSequence(long objectId) {
      return (int)(objectId & SEQUENCE_MASK);
   }

   public static int decodeSequence(Long objectId) {
      if (objectId == null) {
         return -1;
      }

      return decodeSequence(objectId.longValue());
   }

   public static short decodeClientId(long objectId) {
      if (objectId < 0L) {
         Debug.error(" decodeSeed of negative id: " + objectId);
      }

      // A negative id is only logged and is still decoded. For example, encodeUID(2, 5) equals (2
      // << 32) + 5, from which this yields 2 and decodeSequence yields 5.
      return (short)(int)((objectId >> 32) & SEED_MASK);
   }

   public static short decodeClientId(Long objectId) {
      if (objectId == null) {
         return -1;
      }

      return decodeClientId(objectId.longValue());
   }

   public static long encodeUID(short clientId, int sequence) {
      return (((long)clientId << 32) + (sequence & SEQUENCE_MASK));
   }

   public static Long objectUIDFromStream(WBInputStream istr)
                                   throws IOException {
      short     clientId =
         WBUtils.readShort(istr, "ObjUID clientId from stream");
      int       sequence =
         WBUtils.readInt(istr, "ObjUID sequence from stream");

      // An all-zero pair is how objectUIDToStream writes a null uid, so it reads back as null.
      if ((clientId == 0) && (sequence == 0)) {
         return null;
      }

      // Stays -1 if no address can be obtained, and that value is still passed to
      // conferenceToLocal.
      short     address = -1;

      try {
         address =
            (istr.getAddress() == null) ? istr.getContext().getIDProcessor()
                                                 .getMyAddress().shortValue()
                                              : istr.getAddress().shortValue();
      } catch (Exception ex) {
         Debug.exception(ObjectUID.class, "objectUIDFromStream", ex, true,
            "Cannot get address");
      }

      return new Long(encodeUID(
            istr.getContext().getIDProcessor().conferenceToLocal(clientId, address),
            sequence));
   }

   public static Long longObjectUIDFromStream(WBInputStream istr)
                                       throws IOException {
      int clientId = WBUtils.readInt(istr, "ObjUID clientId from stream");
      int sequence = WBUtils.readInt(istr, "ObjUID sequence from stream");
      if (clientId == 0 && sequence == 0) {
         return null;
      }

      short address = -1;
      // An id with the top bit set is returned exactly as sent, without translation. The 32-bit
      // mask stops a negative sequence from sign-extending into the client half.
      if ((clientId & 0x80000000) != 0) {

      long clientAndSeq = ((long)clientId << 32) | ((long)sequence & 0x00000000ffffffffL);
         return new Long(clientAndSeq);
      }

      try {
         address = (istr.getAddress() == null)
             ? istr.getContext().getIDProcessor().getMyAddress().shortValue()
                             : istr.getAddress().shortValue();
      }
      catch (Exception ex) {
         Debug.exception(ObjectUID.class, "objectUIDFromStream", ex, true,
         "Cannot get address");
      }
      return new Long(
          encodeUID(istr.getContext().getIDProcessor().conferenceToLocal((short)clientId, address),
                    sequence));
   }

   public static void objectUIDToStream(Long uid, DataOutputStream ostr)
                                 throws IOException {
      if (uid == null) {
         // Written as the zero pair that objectUIDFromStream turns back into null.
         ostr.writeShort(0);
         ostr.writeInt(0);
      } else {
         ostr.writeShort(decodeClientId(uid));
         ostr.writeInt(decodeSequence(uid));
      }
   }

   public static void longObjectUIDToStream(Long uid, DataOutputStream ostr)
                                     throws IOException {
      if (uid == null) {
         ostr.writeInt(0);
         ostr.writeInt(0);
      } else {
         ostr.writeInt(decodeClientId(uid));
         ostr.writeInt(decodeSequence(uid));
      }
   }

   public static boolean isMyNode(WBNode node) {
      // A client id of 0 equals LOCAL_SEED, the value used for locally created nodes.
      return (ObjectUID.decodeClientId(node.getObjectID()) == 0);
   }

   public static int objectUIDHash(Long uid) {
      // Jenkins one-at-a-time hash over the eight bytes of the uid.
      long    result = 0;
      long    localUID = uid.longValue();

      for (int i = 0; i < 8; i++) {
         // Because the byte is signed, bytes of 0x80 and above add a negative amount to the
         // running result.
         byte    key = (byte)(localUID & 0xff); // grab the low order byte
         localUID >>>= 8; // shift out the low order bits
         result += key;
         result += (result << 10);
         result ^= (result >> 6);
      }

      result += (result << 3);
      result ^= (result >> 11);
      result += (result << 15);

      // Keeps the low 32 bits, so the returned int may be negative.
      return (int)(result & 0x00000000ffffffffL);
   }
}
