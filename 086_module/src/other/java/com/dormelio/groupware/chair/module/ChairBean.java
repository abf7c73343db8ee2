package com.dormelio.groupware.chair.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.PropertyStore;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.ModalDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * This bean applies the operations on a per-bean basis to control chair status
 * and participation in a meeting.
 */
public class ChairBean
   extends ApplicationBean
   implements PropertyChangeListener
{
   /**
    * Timeout passed to ModalDialog.showMessageDialogTimeout for the notice shown on becoming
    * chair, so that dialog does not wait on the user indefinitely.
    */
   private static final int CHAIR_CONFIRM_TIMEOUT = 8;

   /** The localizer for this class. */
   I18n i18n = new I18n(this);

   /** These strings provide pseudonyms for the chair and participants */
   String chairDesc = LabelProps.get(null, "Label.moderator");
   /**
    * Defaults looked up without a property store; propertyChange replaces both with the session's
    * values whenever a listened label changes.
    */
   String participantDesc = LabelProps.get(null, "Label.participant");

   String title;

   /**
    * Sets the Client connection and any associated services.
    */
   public void setClient(Client connection)
   {
      // Registers for the two label properties so the descriptions used in dialog text follow
      // changes made in the session.
      super.setClient(connection, new ChairProtocol(), null, null, this);
      ((PropertyStore)super.clients).addPropertyChangeListener("Label.moderator", this);
      ((PropertyStore)super.clients).addPropertyChangeListener("Label.participant", this);
   }


   /**
    * Removes one participant from the meeting session.
    *
    * @param who  the participant to remove from the conference session
    * @param confirm whether to prompt the initiating client to confirm the
    *        removal
    */
   public void removeParticipant(ClientInfo who, boolean confirm)
   {
      // Get the role data
      Chair chair = ChairProtocol.getChair(super.client);

      // We're allowed to remove participants only if we're the chair
      if (chair.isMe())
      {
         // Channel 0, message type 1: remove participant
         ChannelDataEvent msg = ChannelDataEvent
            .getInstance(this, (short) 0, (byte) 1);
         DataOutputStream out = msg.write();

         // The message is encoded before the user is asked, so every early exit below must dispose
         // it; only fireChannelData hands it on.
         try
         {
            // The whole payload is the target's short address.
            out.writeShort(who.getAddress());

            out.close();
         }
         catch (IOException ex)
         {
            // On a write failure the stream is closed quietly and the unsent message disposed;
            // nothing is sent.
            Debug.exception(this, "removeParticipant", ex, true);

            try
            {
               out.close();
            }
            catch (IOException ignoredEx)
            {
            }

            msg.dispose();

            return;
         }

         // Confirmation comes after encoding, so an encoding failure is logged without the user
         // ever being asked.
         if (confirm)
         {
            int reply = JOptionPane.showConfirmDialog(
                  super.getAppFrame(),
                  i18n.getString("ChairBean.removeQuery", who.getName()),
                  i18n.getString("ChairBean.removeTitle", participantDesc),
                  JOptionPane.YES_NO_OPTION);

            if (reply != JOptionPane.YES_OPTION)
            {
               // A declined or closed dialog discards the encoded message instead of sending it.
               msg.dispose();

               return;
            }
         }

         super.fireChannelData(msg);
      }
   }


   /**
    * Removes the specified participants from the meeting session.
    *
    * @param who  the participants to remove from the conference session
    * @param confirm whether to prompt the initiating client to confirm the
    *        removal
    */
   public void removeParticipants(ClientInfo[] who, boolean confirm)
   {
      // A null array does nothing; an empty one does nothing as well, since the loop never runs.
      if (who == null)
      {
         return;
      }

      // Get the role data
      Chair chair = ChairProtocol.getChair(super.client);
      ChairProtocol.getChairOfRecord(super.client);

      // We're allowed to remove participants only if we're the chair
      if (chair.isMe())
      {
         // Handle multiple deletions here.
         for (int i = 0; i < who.length; i++)
         {
            // Each participant gets a dialog of their own. No skips only that participant; Cancel
            // or closing the dialog stops the loop, and messages already fired for earlier
            // participants stay sent.
            if (confirm)
            {
               int reply = JOptionPane.showConfirmDialog(super.getAppFrame(),
                     i18n.getString("ChairBean.removeQuery", who[i].getName()),
                     i18n.getString("ChairBean.removeTitle", participantDesc),
                     JOptionPane.YES_NO_CANCEL_OPTION);

               switch (reply)
               {
               case JOptionPane.YES_OPTION:
                  break;

               case JOptionPane.NO_OPTION:
                  continue;

               case JOptionPane.CANCEL_OPTION:
               default:
                  return;
               }
            }

            // Channel 0, message type 1: remove participant
            ChannelDataEvent msg = ChannelDataEvent
               .getInstance(this, (short) 0, (byte) 1);
            // One message per participant, each carrying a single address.
            DataOutputStream out = msg.write();

            try
            {
               out.writeShort(who[i].getAddress());

               out.close();
            }
            catch (IOException ex)
            {
               Debug.exception(this, "removeParticipants", ex, true);

               try
               {
                  out.close();
               }
               catch (IOException ignoredEx)
               {
               }

               msg.dispose();

               // A write failure abandons the remaining participants; earlier ones were already
               // sent.
               return;
            }

            super.fireChannelData(msg);
         }
      }
   }


   /**
    * Share the chair with the specified participant.
    *
    * @param who  the participant who is to share the chair
    * @param confirm whether to prompt the initiating client to confirm the
    *        chair designation
    */
   public void giveChair(ClientInfo who, boolean confirm)
   {
      // A null participant is a no-op.
      if (who == null)
      {
         return;
      }

      // Get the chair data
      Chair chair = ChairProtocol.getChair(super.client);
      short addr = who.getAddress();

      // We must be the current chair in order to add another user to the chair
      if (chair.isMe())
      {
         if (confirm)
         {
            int reply = JOptionPane.showConfirmDialog(
                  super.getAppFrame(),
                  i18n.getString("ChairBean.giveChairQuery", chairDesc,
                        who.getName()),
                  i18n.getString("ChairBean.giveChairTitle", chairDesc),
                  JOptionPane.YES_NO_OPTION);

            if (reply != JOptionPane.YES_OPTION)
            {
               return;
            }
         }

         // Only a current chair can extend the chair; a non-chair caller returns silently and
         // nothing changes.
         chair.add(addr);
      }
   }


   /**
    * Remove another user from the chair.
    *
    * @param who  the participant to remove from the chair
    */
   public void takeChair(ClientInfo who)
   {
      if (who == null)
      {
         return;
      }

      // Get the chair and the chair of record data
      Chair chairOfRecord = ChairProtocol.getChairOfRecord(super.client);
      Chair chair = ChairProtocol.getChair(super.client);
      short addr = who.getAddress();

      // We must be the current chair, and the chair of record cannot be removed
      if (chair.isMe())
      {
         // Members of the chair of record are never removed here; the request is dropped without
         // notice, so callers wanting feedback check first, as ChairModule does.
         if (!chairOfRecord.contains(addr))
         {
            chair.remove(addr);
         }
      }

   }


   /**
    * Handles property change notification from the client connection
    */
   public void propertyChange(PropertyChangeEvent event)
   {
      String propertyName = event.getPropertyName();

      if (propertyName.equals("chair"))
      {
         final Chair chair = ChairProtocol.getChair(super.client);
         // The old value is wrapped as a Chair so the transition can be tested: the notice appears
         // only when this client has just become chair, not on every chair change.
         Chair oldChair = new Chair(super.client, event.getOldValue());

         if (chair.isMe() && !oldChair.isMe())
         {
            // The description is copied into the runnable when it is created, so a later label
            // change does not alter a notice already started.
            class ChairNotifyUI
               implements Runnable
            {
               String chairDesc;

               /**
                * Creates notifier bean.
                *
                * @param   desc    the string describing the chair privilege
                **/
               public ChairNotifyUI(String desc)
               {
                  chairDesc = desc;
               }


               public void run()
               {
                  // This run method is started on a new thread, so the property listener is not
                  // blocked while the modal dialog is up.
                  ModalDialog.showMessageDialogTimeout(CHAIR_CONFIRM_TIMEOUT,
                     ChairBean.this.getAppFrame(), i18n.getString(
                        "ChairBean.notifyMsg", chairDesc), i18n.getString(
                        "ChairBean.notifyTitle", chairDesc),
                     JOptionPane.INFORMATION_MESSAGE);
               }
            }

            // Give the notification to the user
            new Thread(new ChairNotifyUI(chairDesc)).start();
         }
      }
      else
      {
         // Any property other than "chair" refreshes both descriptions from the session store.
         chairDesc = LabelProps.get(super.clients, "Label.moderator");
         participantDesc = LabelProps.get(super.clients, "Label.participant");
      }
   }
}
