package com.dormelio.groupware.chair.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.ModalDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * This bean implements the chair protocol.
 */
public class 
ChairBean
    extends ApplicationBean
    implements PropertyChangeListener
{
    /** Duration of the dialog before it times out */
    private static final int CHAIR_CONFIRM_TIMEOUT = 8;
    /**
     * The bundle for this class's localized resources.
     */
    I18n i18n = new I18n(this);
    /**
     * Read with a null client list because none exists yet at construction; propertyChange
     * replaces both once a label property changes.
     */
    String chairDesc = LabelProps.get(null, "Label.moderator");
    String participantDesc = LabelProps.get(null, "Label.participant");
    String title;

    /**
     * Initialize the ChairBean for the given client, which can be
     * conditional if the client is already available, or can be null,
     * if the client isn't yet available.
     *
     * @param connection  the initial client reference, or null.
     */
    public void
    setClient(Client connection)
    {
        // Label changes registered below reach the else branch of propertyChange, which re-reads
        // both descriptions.
        super.setClient(connection, new ChairProtocol(), null, null, this);
        clients.addPropertyChangeListener("Label.moderator", this);
        clients.addPropertyChangeListener("Label.participant", this);
    }

    /**
     *  Takes a SPA and removes a Participant from the meeting.
     *
     *  @param who a ClientInfo object that is to be removed.
     *  @param confirm if true, will prompt the local user for confirmation.
     */
    public void
    removeParticipant(
        ClientInfo who,
        boolean confirm
    )
    {
        // Only the local user holding the chair can send a removal; for anyone else this method
        // does nothing.
        Chair        chair = ChairProtocol.getChair(client);

        if(chair.isMe()) {
            // The message is built and written before the confirmation dialog, so every path that
            // does not fire it must dispose it.
            ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
                (short) 0, (byte) 1);
            DataOutputStream str = msg.write();

            try {
                // The payload is only the two-byte address of the participant being removed.
                str.writeShort(who.getAddress());
                str.close();
            } catch(IOException ex) {
                // On a write failure the stream is closed and the message disposed, and nothing is
                // sent.
                Debug.exception(this, "removeParticipant", ex, true);
                try {
                    str.close();
                } catch(IOException e) {}
                msg.dispose();
                return;
            }

            if(confirm) {
                int reply = JOptionPane.showConfirmDialog(
                    getAppFrame(), i18n.getString("ChairBean.removeQuery",
                    who.getName()), i18n.getString("ChairBean.removeTitle",
                    participantDesc), JOptionPane.YES_NO_OPTION);

                // A "No" reply or a closed dialog both discard the prepared message.
                if(reply != JOptionPane.YES_OPTION) {
                    msg.dispose();
                    return;
                }
            }

            fireChannelData(msg);
        }
    }

    /**
     *  Takes a SPA and removes a Participant from the meeting.
     *
     *  @param who a ClientInfo object that is to be removed.
     *  @param confirm if true, will prompt the local user for confirmation.
     */
    public void
    removeParticipants(
        ClientInfo []who,
        boolean    confirm
    )
    {
        // A null array does nothing; an empty array sends nothing.
        if(who == null) {
            return;
        }

        Chair        chair = ChairProtocol.getChair(client);
        Chair        record = ChairProtocol.getChairOfRecord(client);
        
        if(chair.isMe()) {
            // Each participant gets a separate confirmation and a separate message. "No" skips
            // only that one; "Cancel" or closing the dialog abandons the rest, but earlier
            // removals have already been sent.
            for(int i = 0; i < who.length; i++) {
                if(confirm) {
                    int reply = JOptionPane.showConfirmDialog(
                        getAppFrame(),
                        i18n.getString("ChairBean.removeQuery",
                                        who[i].getName()),
                        i18n.getString("ChairBean.removeTitle", participantDesc),
                        JOptionPane.YES_NO_CANCEL_OPTION
                    );

                    switch(reply) {
                        case JOptionPane.YES_OPTION:
                            break;
                        case JOptionPane.NO_OPTION:
                            continue;
                        case JOptionPane.CANCEL_OPTION:
                            return;
                        default:
                            return;
                    }
                }

                ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
                    (short) 0, (byte) 1);
                DataOutputStream str = msg.write();

                try {
                    str.writeShort(who[i].getAddress());
                    str.close();
                } catch(IOException ex) {
                    // A write failure stops the loop, and messages already fired are not recalled.
                    Debug.exception(this, "removeParticipants", ex, true);
                    try {
                        str.close();
                    } catch(IOException e) {}
                    msg.dispose();
                    return;
                }

                fireChannelData(msg);
            }
        }
    }

    /**
     *  Give the chair role to someone.
     *
     *  @param who a ClientInfo of the new chair.
     *  @param confirm if true, will prompt the local user for confirmation.
     */
    public void
    giveChair(
        ClientInfo who,
        boolean    confirm
    )
    {
        if(who == null) {
            return;
        }

        Chair        chair = ChairProtocol.getChair(client);
        short        addr = who.getAddress();

        if(chair.isMe()) {
            if(confirm) {
                int reply = JOptionPane.showConfirmDialog(getAppFrame(),
                    i18n.getString("ChairBean.giveChairQuery", chairDesc,
                    who.getName()),
                    i18n.getString("ChairBean.giveChairTitle", chairDesc),
                    JOptionPane.YES_NO_OPTION);

                if(reply != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            // Runs only when the local user holds the chair and, if asked, answered "Yes".
            chair.add(addr);
        }
    }

    /**
     *  Take the chair role from someone.
     *
     *  @param who a ClientInfo of the chair being removed.
     */
    public void
    takeChair(ClientInfo who)
    {
        if(who == null) {
            return;
        }

        Chair        chairOfRecord = ChairProtocol.getChairOfRecord(client);
        Chair        chair = ChairProtocol.getChair(client);
        short        addr = who.getAddress();

        // The chair of record can never have the chair taken away here, even if the caller skipped
        // its own check.
        if(chair.isMe() && !chairOfRecord.contains(addr)) {
            chair.remove(addr);
        }
    }

    /**
     *   Listener for property changes we care about
     */
    public void propertyChange(PropertyChangeEvent event) {
        String        nm = event.getPropertyName();

        if(nm.equals("chair")) {
            final Chair       chair = ChairProtocol.getChair(client);
            // Wraps the old property value so it can be compared with the current chair.
            final Chair       oldChair = new Chair(client, event.getOldValue());

            // Notifies only on the transition into the chair; further chair events while already
            // chair show nothing.
            if(chair.isMe() && !oldChair.isMe()) {
                class ChairNotifyUI 
                    implements Runnable
                {
                    /**
                     * Holds the description from when the change happened, so a later label update
                     * does not alter this notice.
                     */
                    String          chairDesc;

                    public 
                    ChairNotifyUI(String desc)
                    {
                        chairDesc = desc;
                    }

                    public void
                    run()
                    {
                        ModalDialog.showMessageDialogTimeout(
                            CHAIR_CONFIRM_TIMEOUT,
                            getAppFrame(),
                            i18n.getString("ChairBean.notifyMsg", chairDesc),
                            i18n.getString("ChairBean.notifyTitle", chairDesc),
                            JOptionPane.INFORMATION_MESSAGE
                        );
                    }
                }

                // Runs on its own thread so the timed modal dialog does not block delivery of this
                // property change.
                new Thread(new ChairNotifyUI(chairDesc)).start();
            }
        } else {
            // Any other property is treated as a label change and re-read from the live client
            // list.
            chairDesc = LabelProps.get(clients, "Label.moderator");
            participantDesc = LabelProps.get(clients, "Label.participant");
        }
    }
}
