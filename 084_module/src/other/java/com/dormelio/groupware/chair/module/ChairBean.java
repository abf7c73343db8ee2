package com.dormelio.groupware.chair.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The ChairBean handles processing for {@link ChairModule}.
 *
 */
public class ChairBean
    extends ApplicationBean
    implements PropertyChangeListener
{
    /** Internationalization helper */
    I18n                  i18n             = new I18n(this);

    /** The owning module */
    private ChairModule   module;
    
    /** Display string for "Moderator" */
    String                chairDesc        = LabelProps.get(null, "Label.moderator");
    
    /** Display string for "Moderator" (title case) */
    String                chairDescTitle   = LabelProps.get(null, "Label.Moderator");
    
    /** Display string for "Participant" */
    String                participantDesc  = LabelProps.get(null, "Label.Participant");

    String title;

    /**
     * Create a chair bean.
     *
     * @param  module    the owning module
     */
    public ChairBean(ChairModule module)
    {
        this.module = module;
    }

    /**
     * Set the client connection for this bean.  This method should be invoked
     * before any other method.
     *
     * @param  connection    the client connection
     */
    public void setClient(Client connection)
    {
        // Runs before the label listeners are added, because the bean must have its client list
        // before any label change can reach propertyChange.
        super.setClient(connection, new ChairProtocol(), null, null, this);
        // Any label change makes propertyChange re-read all three cached descriptions, not just
        // the one that changed.
        clients.addPropertyChangeListener("Label.moderator", this);
        clients.addPropertyChangeListener("Label.participant", this);
    }

    /**
     * Remove a particpant from the conference session.  The participant is
     * identified by his connection data.
     *
     * @param  who      the client to remove
     * @param  confirm  whether to verify via dialog box before proceeding
     */
    public void removeParticipant(ClientInfo who, boolean confirm)
    {
        // Only the current chair may send a removal; for anyone else this method does nothing.
        Chair               chair = ChairProtocol.getChair(client);

        if (chair.isMe())
        {
            // The message is built and written before asking for confirmation, so a write failure
            // ends the call without showing a dialog. After this point, every exit either fires
            // the message or disposes it.
            ChannelDataEvent    msg = ChannelDataEvent.getInstance(this, (short) 0, (byte) 1);
            DataOutputStream    out = msg.write();

            try
            {
                // The payload is only the 16-bit address of the participant to remove.
                out.writeShort(who.getAddress());
                out.close();
            }
            catch (IOException ex)
            {
                Debug.exception(this, "removeParticipant", ex, true);

                // The stream may already be half-closed, so a second close failure is ignored; the
                // unsent message is then disposed.
                try { out.close(); } catch (IOException io) {}
                msg.dispose();

                return;
            }

            if (confirm)
            {
                int             reply;

                reply = ModalDialog.showConfirmDialog(getAppFrame(),
                                                      i18n.getString("ChairBean.removeQuery", who.getDisplayName()), //$NON-NLS-1$
                                                      i18n.getString("ChairBean.removeTitle", participantDesc), //$NON-NLS-1$
                                                      0);

                // Any reply other than 0, including closing the dialog, keeps the participant and
                // discards the message.
                if (reply != 0)
                {
                    msg.dispose();

                    return;
                }
            }

            fireChannelData(msg);
        }
    }

    /**
     * Remove a set of particpants from the conference session.  The
     * participants are identified by their connection data.
     *
     * @param  who      the client to remove
     * @param  confirm  whether to verify via dialog box before proceeding
     */
    public void removeParticipants(ClientInfo[] who, boolean confirm)
    {
        int                 reply;

        if (who == null)
        {
            return;
        }

        Chair               chair = ChairProtocol.getChair(client);
        Chair               chairOfRecord = ChairProtocol.getChairOfRecord(client);

        if (chair.isMe())
        {
            // Each participant is confirmed and sent separately. A message already fired for an
            // earlier entry stays sent even if a later entry aborts the loop.
            for (int i = 0; i < who.length; i++)
            {
                if (confirm)
                {
                    reply = ModalDialog.showConfirmDialog(getAppFrame(),
                                                          i18n.getString("ChairBean.removeQuery", who[i].getDisplayName()),  //$NON-NLS-1$
                                                          i18n.getString("ChairBean.removeTitle",participantDesc), //$NON-NLS-1$
                                                          0);

                    // Reply 0 sends this removal, reply 1 skips only this participant, and any
                    // other reply abandons the rest of the list.
                    switch (reply)
                    {
                        case 0     : break;
                        case 1     : continue;
                        default    : return;
                    }
                }

                ChannelDataEvent    msg = ChannelDataEvent.getInstance(this, (short) 0, (byte) 1);
                DataOutputStream    out = msg.write();
    
                try
                {
                    out.writeShort(who[i].getAddress());
                    out.close();
                }
                catch (IOException ex)
                {
                    Debug.exception(this, "removeParticipants", ex, true);
    
                    try { out.close(); } catch (IOException io) {}
                    msg.dispose();
    
                    // A write failure stops the whole batch; removals already fired are not
                    // undone.
                    return;
                }
    
                fireChannelData(msg);
            }
        }
    }

    /**
     * Give the chair to the requesting participant
     *
     * @param  who      the client who should receive the chair
     * @param  confirm  whether to verify via dialog box before proceeding
     */
    public void giveChair(ClientInfo who, boolean confirm)
    {
        int                 reply;

        if (who == null)
        {
            return;
        }

        Chair               chair = ChairProtocol.getChair(client);
        short               addr = who.getAddress();

        if (chair.isMe())
        {
            if (confirm)
            {
                reply = ModalDialog.showConfirmDialog(getAppFrame(),
                                                      i18n.getString("ChairBean.giveChairQuery", chairDesc, who.getDisplayName()), //$NON-NLS-1$
                                                      i18n.getString("ChairBean.giveChairTitle", chairDescTitle), //$NON-NLS-1$
                                                      0);
    
                if (reply != 0)
                {
                    return;
                }
            }

            // Nothing is sent here; the address is added to the chair and only when this client
            // currently holds it.
            chair.add(addr);
        }
    }

    /**
     * Take the chair away from the requesting participant
     *
     * @param  who      the client whom we should take the chair from
     */
    public void takeChair(ClientInfo who)
    {
        if (who == null)
        {
            return;
        }

        Chair               chairOfRecord = ChairProtocol.getChairOfRecord(client);
        Chair               chair = ChairProtocol.getChair(client);
        short               addr = who.getAddress();

        // The chair may never be taken from a chair-of-record member, and only a current chair may
        // take it; otherwise this is a silent no-op.
        if (chair.isMe() && !chairOfRecord.contains(addr))
        {
            chair.remove(addr);
        }
    }

    /**
     * Watches for changes in chair
     *
     * @param  event    the ClientList event
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        String              nm = event.getPropertyName();

        if (nm.equals("chair"))
        {
            Chair               chair = ChairProtocol.getChair(client);
            // The old value is wrapped so both states can be asked isMe().
            Chair               oldChair = new Chair(client, event.getOldValue());

            // Notify only on the change from not-chair to chair, so later chair updates while
            // already chair do not repeat the notice.
            if (chair.isMe() && !oldChair.isMe())
            {
                module.postModeratorGranted(i18n.getString("ChairBean.notifyTitle", chairDescTitle), //$NON-NLS-1$
                    i18n.getString("ChairBean.notifyMsg", chairDesc)); //$NON-NLS-1$
            }
        }
        else
        {
            // Until the first label change, these hold the values read with a null client list at
            // construction.
            chairDesc = LabelProps.get(clients, "Label.moderator");
            chairDescTitle = LabelProps.get(clients, "Label.Moderator");
            participantDesc = LabelProps.get(clients, "Label.participant");
        }
    }
}
