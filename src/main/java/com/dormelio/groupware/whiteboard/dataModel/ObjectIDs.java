/*
 * Pairs an object's unique id with a revision number. Pairs order by uid first and revision
 * second. Equality needs both parts to match, while the hash uses only the uid, so every revision
 * of one object lands in the same bucket.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;

public class ObjectIDs implements Comparable {
   Long uid;
   short revision;

   public ObjectIDs(long uid, short revision) {
      this.uid = new Long(uid);
      this.revision = revision;
   }

   public long getUID() {
      return uid;
   }

   public short getRevision() {
      return revision;
   }

   public int compareTo(Object obj) {
      if (!(obj instanceof ObjectIDs)) {
         throw new ClassCastException("cannot compare ObjectIDs to: " +
                                      obj.getClass().getName());
      }

      ObjectIDs   idObject = (ObjectIDs)obj;
      // Compares explicitly rather than subtracting, because the difference of two longs may not
      // fit in an int.
      long      compare = (uid < idObject.getUID()) ? -1 : ((uid > idObject.getUID()) ? 1 : 0);

      if (compare != 0) {
         return (compare > 0) ? 1 : ((compare < 0) ? -1 : 0);
      }

      // The difference of two shorts always fits in an int. For example, (uid 5, rev 2) against
      // (uid 5, rev 1) gives 1.
      return revision - idObject.getRevision();
   }

   public boolean equals(Object obj) {
      if (obj instanceof ObjectIDs) {
         ObjectIDs objectIDs = (ObjectIDs) obj;
         return this.getUID() == objectIDs.getUID() && this.getRevision() == objectIDs.getRevision();
      }
      return false;
   }

   public int hashCode() {
      return uid.hashCode();
   }

   public String toString() {
      return "UID=" + WBUtils.uniqueIDAsHex(getUID()) + ", rev=" +
             getRevision();
   }
}
