/*
 * Holds one media item arriving or being removed, with the ID of the client it came from. toString
 * shows the item and a word for the event type.
 */
package com.dormelio.groupware.whiteboard.dataModel;

public class MediaEvent
   {
   public static final int MEDIA_ARRIVED = 0x01;
   public static final int MEDIA_REMOVED = 0x02;

   private MediaItem mediaItem = null;
   private int eventType = 0;
   private Short originator = null;

   public MediaEvent(MediaItem mediaItem, int eventType, Short originator)
      {
      this.mediaItem = mediaItem;
      this.eventType = eventType;
      this.originator = originator;
      }

   public MediaItem getMediaItem()
      {
      return mediaItem;
      }

   public int getEventType()
      {
      return eventType;
      }

   public Short getOriginator()
      {
      return originator;
      }

   public String toString()
      {
      String type;

      switch (eventType)
         {
      case MEDIA_ARRIVED:
         type = "Arrived";
         break;

      case MEDIA_REMOVED:
         type = "Removed";
         break;

      // Any code other than the two constants is shown with its number, so 3 gives "Unknown
      // eventType: 3".
      default:
         type = "Unknown eventType: "+eventType;
         break;
         }
      return mediaItem.toString()+", eventType="+type;
      }

   }
