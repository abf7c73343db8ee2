/*
 * Tracks how often one MediaData is referenced, both in total and per screen, by keeping a map
 * from screen UID to a MediaRefCount. addScreen and removeScreen must be called in pairs: both
 * change the total, and the per-screen entry is dropped once its count runs out. A separate
 * counter records how many transfers of the media are under way. The class also holds a cached set
 * of screen UIDs whose validity is tracked by a flag that callers set and read. Ordering, equality
 * and hashing all come from the wrapped MediaData.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.MediaRefCount;
import com.dormelio.groupware.whiteboard.WBUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class MediaItem implements Comparable {
   private int refCount = 0;
   /**
    * Created on the first non-null addScreen and set back to null when its last entry goes, so
    * null means no screen references this media.
    */
   private HashMap screensReferencing = null;
   private MediaData mediaData = null;
   private HashSet screenUIDs = null;
   /**
    * Starts true and changes only through setCalculateScreenUIDs, so a caller that fills the set
    * with setScreenUIDs must also clear the flag itself.
    */
   private boolean mustCalculateScreenUIDs = true;
   private int mediaIsInTransit = 0;

   public MediaItem(MediaData mediaData) {
      setMediaData(mediaData);
   }

   public MediaData getMediaData() {
      return mediaData;
   }

   void setMediaData(MediaData mediaData) {
      this.mediaData = mediaData;
   }

   public int getRefCount() {
      return refCount;
   }

   public int getScreenReferencingCount() {
      return (screensReferencing == null) ? 0 : screensReferencing.size();
   }

   public boolean isDefined() {
      return mediaData.getMedia() != null;
   }

   public boolean isInTransit() {
      return mediaIsInTransit > 0;
   }

   public void incrementInTransit() {
      mediaIsInTransit++;
   }

   /**
    * Returns whether the media data is present, so after a transfer ends the caller learns whether
    * the transfer actually delivered the media.
    */
   public boolean decrementInTransit() {
      mediaIsInTransit--;

      return isDefined();
   }

   /**
    * A null screen UID still raises the total count; it just isn't recorded against any screen.
    * For example, addScreen(7L) twice and addScreen(null) once gives a total of 3, with screen 7
    * holding two references.
    */
   public int addScreen(Long screenUID) {
      if (screenUID != null) {
         if (screensReferencing == null) {
            screensReferencing = new HashMap(3);
         }

         MediaRefCount ref = (MediaRefCount)screensReferencing.get(screenUID);

         if (ref == null) {
            ref = new MediaRefCount();
            screensReferencing.put(screenUID, ref);
         }

         ref.addRef();
      }

      return ++refCount;
   }

   public int removeScreen(Long screenUID) {
      if ((screenUID != null) && (screensReferencing != null)) {
         MediaRefCount ref = (MediaRefCount)screensReferencing.get(screenUID);

         if (ref != null) {
            if (ref.removeRef()) {
               screensReferencing.remove(screenUID);
            }

            if (screensReferencing.isEmpty()) {
               screensReferencing = null;
            }
         }
      }

      // The total is lowered even when the screen UID is null or unknown, which mirrors addScreen
      // counting null screens.
      return --refCount;
   }

   /**
    * Returns the live map, or null when no screen references this item.
    */
   public HashMap getScreenMap() {
      return screensReferencing;
   }

   public int compareTo(Object o) {
      if (o instanceof MediaItem) {
         return mediaData.compareTo(((MediaItem)o).getMediaData());
      } else {
         throw new ClassCastException("Cannot compare '" +
                                      o.getClass().getName() + "' to '" +
                                      getClass().getName());
      }
   }

   public boolean equals(Object o) {
      // Equality is ordering-based, so two items are equal when their MediaData objects compare as
      // 0.
      return (o instanceof MediaItem) ? (this.compareTo(o) == 0) : false;
   }

   public int hashCode() {
      return mediaData.hashCode();
   }

   /**
    * check to see if we need to calculate the screen UIDs
    */
   public boolean calculateScreenUIDs() {
      return mustCalculateScreenUIDs;
   }

   /**
    * set the value for the local set of this item
    */
   public void setScreenUIDs(HashSet screenUIDs) {
      this.screenUIDs = screenUIDs;
   }

   /**
    * get the current set of MyScreens referenced by this item
    */
   public HashSet getScreenUIDs() {
      return screenUIDs;
   }

   /**
    * reset the flag that determines if we need to recalculate the screen structure
    */
   public void setCalculateScreenUIDs(boolean recalc) {
      mustCalculateScreenUIDs = recalc;
   }

   public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append(mediaData.toString() + " refs=" + refCount +
                 ", inTransitCount: " + mediaIsInTransit + "\n");

      if (screensReferencing != null) {
         Iterator iter = screensReferencing.entrySet().iterator();

         while (iter.hasNext()) {
            Map.Entry    entry = (Map.Entry)iter.next();

            // Each screen is printed as its UID in hex, a slash, and that screen's reference
            // count.
            buf.append(", ref: " + WBUtils.uniqueIDAsHex((Long)entry.getKey()) +
                       "/" + ((MediaRefCount)entry.getValue()).getRefCount());
         }
      }

      return buf.toString();
   }
}
