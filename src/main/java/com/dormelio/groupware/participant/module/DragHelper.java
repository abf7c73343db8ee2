/*
 * Starts participant drags from the table: the constructor registers this object as the table's
 * drag gesture listener and prepares an optional drag image. On a gesture it asks the motion
 * listeners whether the current selection may move, then starts a drag that carries a
 * ParticipantTransfer of that selection. When any drag ends it clears the drop-row marker that
 * DropHelper sets while the pointer moves. Both injected init methods must run before a gesture
 * arrives, because dragGestureRecognized reads both fields.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.util.I18n;
import com.dormelio.util.image.ImageSupport;
import com.google.inject.Inject;

import java.awt.Image;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;

/**
 * Provides drag/drop support for participants
 *
 */
public class DragHelper implements DragGestureListener, DragSourceListener
{
   private DragSource src = null;
   private ParticipantMotionListenersClerk motionListeners;
   private ParticipantTable tUsers;
   private Image dragImage = null;
   private Point dragPoint = null;
   private ParticipantSelector participantSelector;


   @Inject
   public DragHelper(I18n i18n,
                     ImageSupport imgSupport,
                     DragSource src,
                     ParticipantTable tUsers)
   {
      this.src = src;
      this.tUsers = tUsers;

      src.createDefaultDragGestureRecognizer(tUsers,
                                             DnDConstants.ACTION_COPY_OR_MOVE,
                                             this);

      if (src.hasDragImageSupport())
      {
         dragImage = i18n.getImage(StringsProperties.PARTICIPANTINFOBEAN_USERDRAGICON);

         // The image is kept only if it finished loading; otherwise dragImage stays null and drags
         // start without an image.
         if (imgSupport.waitFor(dragImage))
         {
            // For a 32x32 image the offset is (-28,-28), so the image's lower-right corner ends 4
            // pixels past the cursor on each axis.
            int w = dragImage.getWidth(null);
            int h = dragImage.getHeight(null);

            //point on drag image that should exactly be underneath cursor.
            //we want bottom right corner of image to be under the cursor.
            dragPoint = new Point(4 - w, 4 - h);
         }
         else
         {
            dragImage = null;
         }
      }
   }

   @Inject
   public void initMotionListeners(ParticipantMotionListenersClerk motionListeners)
   {
      this.motionListeners = motionListeners;
   }

   @Inject
   public void initParticipantSelector(ParticipantSelector selector)
   {
      this.participantSelector = selector;
   }

   public void addDragMotionListener(DragSourceMotionListener dsml)
   {
      src.addDragSourceMotionListener(dsml);
   }

   public void dragGestureRecognized(DragGestureEvent ev)
   {
      // A drag starts only when a listener is registered, the selection is non-empty and the
      // listeners allow the move; the destination passed is null because no drop target exists
      // yet.
      if (!motionListeners.isParticipantMotionListenerRegistered())
      {
         return;
      }
      else if (participantSelector.isSelectionEmpty())
      {
         return;
      }


      ParticipantTransfer t = new ParticipantTransfer(participantSelector);

      if (!motionListeners.fireParticipantMotionAllowed(participantSelector, null, false))
      {
         return;
      }

      // Without both a loaded image and its offset, the drag starts with no image; the null cursor
      // leaves cursor choice to AWT.
      if ((dragImage == null || dragPoint == null))
      {
         src.startDrag(ev, null, t, this);
      }
      else
      {
         src.startDrag(ev, null, dragImage, dragPoint, t, this);
      }
   }

   /*
    * Drag events
    */
   public void dragEnter(DragSourceDragEvent ev)
   {
   }

   public void dragOver(DragSourceDragEvent ev)
   {
   }

   public void dragExit(DragSourceEvent ev)
   {
   }

   public void dropActionChanged(DragSourceDragEvent ev)
   {
   }

   public void dragDropEnd(DragSourceDropEvent ev)
   {
      // -1 marks no row; this runs at the end of every drag, whether or not it dropped.
      tUsers.setDropRow(-1);
   }
}
