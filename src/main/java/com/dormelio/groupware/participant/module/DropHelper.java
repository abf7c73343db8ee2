/*
 * Accepts participant selections dropped onto the table and turns the row under the pointer into a
 * target client group. isDataValid, objectDropped and updateUI share one lookup: the row at the
 * point, the model's client or group for that row, then getDropTargetGroup. isDataValid only asks
 * the motion listeners, objectDropped fires the motion, and updateUI keeps the table's drop-row
 * marker in step with the pointer.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.gui.dnd.DTListener;
import com.dormelio.gui.dnd.DropHelperInterface;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;

/**
 * Provides drop support for Participants
 *
 */
public class DropHelper implements DropHelperInterface
{
   private ParticipantTable tUsers;
   private ParticipantTableModel tModel;
   private ClientList clients;
   private ParticipantMotionListenersClerk motionListeners;
   private Logger log;


   @Inject
   public DropHelper(ParticipantTable tUsers,
                     ClientList clients,
                     ParticipantMotionListenersClerk motionListeners,
                     Logger log)
   {
      this.tUsers = tUsers;
      this.tModel = tUsers.getParticipantTableModel();
      this.clients = clients;
      this.motionListeners = motionListeners;
      this.log = log;
   }

   /*
    * Drop Helper implementation
    */
   public boolean isDataValid(Transferable transferable, DataFlavor flavor,
                              int action, Point location)
   {
      // Any flavor other than the participant selector type is rejected before the transfer data
      // is read.
      if (!flavor.isMimeTypeEqual(ParticipantInfoBean.PARTICIPANT_SELECTOR_TYPE))
      {
         return false;
      }
      else
      {
         try
         {
            ParticipantSelector who = null;
            ClientGroup dest = null;

            who = (ParticipantSelector) transferable.getTransferData(flavor);

            int row = tUsers.rowAtPoint(location);
            dest = getDropTargetGroup(tModel.getClientOrGroup(row));
            // The answer is whatever the motion listeners decide for this selection and target; a
            // failure reading the data or resolving the row is logged and returns false.
            return motionListeners.fireParticipantMotionAllowed(who, dest, true);
         }
         catch (Exception ex)
         {
            log.exception(this, "isDataValid", ex, true);
         }

         return false;
      }
   }

   public boolean objectDropped(Transferable transferable, DataFlavor flavor,
                                Point location, Object extra)
   {
      // The marker is cleared first, so it disappears even when reading the transfer fails and the
      // method returns false.
      tUsers.setDropRow(-1);

      ParticipantSelector who = null;
      ClientGroup dest = null;

      try
      {
         who = (ParticipantSelector) transferable.getTransferData(flavor);

         int row = tUsers.rowAtPoint(location);
         dest = getDropTargetGroup(tModel.getClientOrGroup(row));
      }
      catch (Exception ex)
      {
         log.exception(this, "objectDropped", ex, true);
         return false;
      }

      // This call is outside the try, so an exception from a listener reaches the caller instead
      // of being logged here.
      motionListeners.fireParticipantMotion(who, dest);

      return true;
   }

   public void updateUI(int event, DropTargetContext context,
                        DataFlavor flavor, int action, Point location)
   {
      int row = -1;

      // Event code 3 or a missing location clears the marker without looking up a row.
      if (event == 3 || location == null)
      {
         row = -1;
      }
      else
      {
         ClientGroup dest = null;

         try
         {
            int r = tUsers.rowAtPoint(location);
            dest = getDropTargetGroup(tModel.getClientOrGroup(r));
         }
         catch (Throwable t)
         {
            log.exception(this, "updateUI", t, true);
            dest = null;
         }

         // Marker values are -1 for no target, -2 for the group with ID 0, and otherwise the
         // target group's own row; a row below 0 or past the table's current row count also
         // becomes -1.
         if (dest == null)
         {
            row = -1;
         }
         else if (dest.getGroupID() == 0)
         {
            // the root group is marked with the special row -2
            row = -2;
         }
         else
         {
            row = tModel.getClientOrGroupRow(dest);

            if (row < 0 || row >= tUsers.getRowCount())
            {
               row = -1;
            }
         }
      }

      tUsers.setDropRow(row);
   }

   /*
    * Other methods
    */
   public DropTarget createDropTarget(Component c)
   {
      try
      {
         DataFlavor flavor = new DataFlavor(ParticipantInfoBean.PARTICIPANT_SELECTOR_TYPE);
         return DTListener.createSimpleDropTarget(c, flavor, this,
                                                  DnDConstants.ACTION_COPY_OR_MOVE);
      }
      catch (ClassNotFoundException exception)
      {
         // If the flavor cannot be built, no drop target is created and the caller receives null.
         return null;
      }
   }

   private ClientGroup getDropTargetGroup(Object obj)
   {
      if (obj == null)
      {
         // A row with no model entry maps to the group with ID 0, the group that updateUI marks
         // with -2.
         return clients.getClientGroup((short) 0);
      }
      else if (obj instanceof ClientGroup)
      {
         return (ClientGroup) obj;
      }
      else if (obj instanceof ClientInfo)
      {
         return ((ClientInfo) obj).getGroup();
      }
      else
      {
         // Any other entry type yields no group: updateUI then shows no marker, while isDataValid
         // and objectDropped pass the null on to the motion listeners.
         return null;
      }
   }
}
