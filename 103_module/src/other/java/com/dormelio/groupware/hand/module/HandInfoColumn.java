package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.PropertyInfoColumn;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.sun.java.util.collections.HashSet;
import com.sun.java.util.collections.Iterator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;

import javax.swing.ImageIcon;

/**
 * A table column renderer for the rendering hand or emoticon properties in the
 * column.
 */
public class HandInfoColumn
    extends PropertyInfoColumn
    implements PropertyChangeListener
{
    /**
     * Name of hand's display property.
     */
    static final String DISPLAY_PROP = "hand.display";

    /**
     * The list of clients well be associating with.
     */
    volatile ClientList clients;

    /**
     * The channel object for communicating changes to the rest of the network.
     */
    Channel channel;

    /**
     * Internationalization support object.
     */
    I18n i18n = new I18n(this);

    /**
     * A boolean to keep track of the flashing behavior.
     */
    boolean showEmoticon = false;

    /**
     * The timer used to flash the emoticons.
     */
    LightweightTimer flasher;

    /**
     * A list of clients who are currently raising an emoticon.
     */
    HashSet emoticons = new HashSet();

    /**
     * Icon for emoticon laugh.
     */
    ImageIcon laughIcon = i18n.getIcon("HandInfoColumn.laughIcon");

    /**
     * Icon for emoticon clap.
     */
    ImageIcon clapIcon = i18n.getIcon("HandInfoColumn.clapIcon");

    /**
     * Icon for emoticon confused.
     */
    ImageIcon confusedIcon = i18n.getIcon("HandInfoColumn.confusedIcon");

    /**
     * Icon for emoticon anger.
     */
    ImageIcon angerIcon = i18n.getIcon("HandInfoColumn.angryIcon");


    /**
     * Constructs the column renderer.
     *
     * @param chnl Channel object for updating the state for all clients
     */
    public HandInfoColumn(Channel chnl)
    {
        super(null, null, DISPLAY_PROP, Object.class, 32);

        setDescription(i18n.getString("HandInfoColumn.description"));
        setHeaderIcon(i18n.getIcon("HandInfoColumn.headerIcon"));

        channel = chnl;

        flasher = new LightweightTimer(new Runnable() {
            public void run() {

                // Uses the same lock as propertyChange, so iterating the set never overlaps an add
                // or remove. Each tick flips the phase, so a flashing client alternates between
                // its emoticon and its hand index.
                synchronized (emoticons) {
                    showEmoticon = !showEmoticon;

                    for(Iterator i = emoticons.iterator(); i.hasNext();) {
                        ClientInfo ci = (ClientInfo)i.next();

                        setDisplayProp(ci);
                    }
                }
            }
        });
    }

    /**
     * Retrieves the value for this property column for the client specified.
     * Returns the header icon when no client is given, and nothing when the
     * value is a zero hand index.
     *
     * @param   ci    client from whom to retrieve the value
     * @param	cg    the group to which the client belongs
     */
    public Object getValue(ClientInfo ci, ClientGroup cg)
    {
        // A null client stands for the header row.
        if (ci == null) {
            return getHeaderIcon();
        }

        Object value = super.getValue(ci, cg);

        if (value instanceof Short) {
            short index = ((Short)value).shortValue();

            // A zero index means no raised hand, so the cell is left empty instead of showing 0.
            if (index == 0) {
                return null;
            }
        }

        return value;
    }

    /**
     * Attaches listeners to the client list, particularly for the state
     * associated with the hand property.
     *
     * @param   clients    the client list
     * @param   lst        a normal listener for property changes
     */
    public void addListeners(ClientList clients, PropertyChangeListener lst)
    {
        // Stored before registering, so the first events already find a client list. Cleared in
        // removeListeners so late events return early.
        this.clients = clients;

        synchronized (emoticons) {
            if (!emoticons.isEmpty())
                flasher.scheduleEvery(300);
        }

        clients.addClientPropertyChangeListener("hand.emotion", this);
        clients.addClientPropertyChangeListener("hand.index", this);

        super.addListeners(clients, lst);
    }

    /**
     * Remove all the listeners previously attached to this client list.
     *
     * @param	clients    the client list
     * @param	lst        a normal listener for property changes
     */
    public void removeListeners(ClientList clients, PropertyChangeListener lst)
    {
        clients.removeClientPropertyChangeListener("hand.emotion", this);
        clients.removeClientPropertyChangeListener("hand.index",
				this);

        super.removeListeners(clients, lst);

        this.clients = null;

        synchronized (emoticons) {
            flasher.cancel();
        }
    }

    /**
     * Sends a ChannelDataEvent requesting to lower the clicked client's hand.
     * Only a chair may do this, and only if the client's hand is raised.
     *
     * @param ci     client info to clear hand of (if set)
     * @param	 chair the boolean for whether this request was received from
     * a moderator/presenter (true) or not (false)
     */
    public void handleClick(ClientInfo ci, boolean chair)
    {
	if(!chair) {
	    return;
	}

        if (HandProtocol.isHandRaised(ci) == false) {
            return;
        }

        // Message code 2 carries one short: the address of the client whose hand is lowered.
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
                (short) 0, (byte) 2);

        try {
            DataOutputStream str = e.write();
            str.writeShort(ci.getAddress());
            str.close();
        } catch(Exception ex) {
            Debug.exception(this, "handleClick", ex, true);
            // On a write failure the event is released and never sent.
            e.dispose();
            return;
        }

        channel.onChannelData(e);
    }

    /**
     * Sends a ChannelDataEvent carrying the clicked group's id. Only a chair
     * may do this.
     *
     * @param cg    the clicked group
     * @param chair whether the click came from a moderator/presenter
     */
    public void handleGroupClick(ClientGroup cg, boolean chair)
    {
	if(!chair) {
	    return;
	}

        // Message code 4 carries one short: the clicked group's id.
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
                (short) 0, (byte) 4);

        try {
            DataOutputStream str = e.write();
            str.writeShort(cg.getGroupID());
            str.close();
        } catch (Exception ex) {
            Debug.exception(this, "handleGroupClick", ex, true);
            e.dispose();
            return;
        }

        channel.onChannelData(e);
    }

    /**
     * Sends a ChannelDataEvent for a click on the column header. Only a chair
     * may do this.
     *
     * @param chair whether the click came from a moderator/presenter
     */
    public void handleHeaderClick(boolean chair)
    {
	if(!chair) {
	    return;
	}

	// Message code 3 carries no payload.
	ChannelDataEvent e = ChannelDataEvent.getInstance(this,
		(short) 0,
		(byte) 3);
	channel.onChannelData(e);
    }

    /**
     * Handles and routes the property change events which are listened on.
     *
     * @param e property change for the client store of one of the clients
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // Read the volatile field once, so a concurrent removeListeners nulling it cannot slip in
        // between the null check and the lookups below.
        ClientList clist = clients;

        if (clist == null) {
            return;
        }

        short addr = clist.getPropertyOwner(e.getSource());
        ClientInfo ci = (ClientInfo) clist.get(addr);

        // The property's owner is no longer in the list, so there is nothing to update.
        if (ci == null) {
            return;
        }

        char emoticon = ci.getProperty("hand.emotion",
                                             ' ');

        if (emoticon == ' ') {

            synchronized (emoticons) {

                emoticons.remove(ci);

                if (emoticons.isEmpty()) {
                    flasher.cancel();
                }
            }
        } else {

            // The timer runs only while the set is non-empty. It is started when the first client
            // is added and cancelled when the last is removed. Adding a client already present
            // leaves the HashSet unchanged.
            if (!emoticons.contains(ci)) {

                synchronized (emoticons) {

                    if (emoticons.isEmpty()) {
                        flasher.scheduleEvery(300);
                    }

                    emoticons.add(ci);
                }
            }
        }

        // Runs on every change, including a cleared emoticon, so a client that stops flashing goes
        // back to showing its hand index.
        setDisplayProp(ci);
    }

    /**
     * Sets the client's display property to its hand index, or to its
     * emoticon icon during the flashing phase.
     *
     * @param ci the client to update
     */
    final void setDisplayProp(ClientInfo ci)
    {
        Object show = null;

        if (showEmoticon && emoticons.contains(ci)) {
            char emoticon = ci.getProperty("hand.emotion",
                                                 ' ');

            switch(emoticon) {
              // The client can still be in the set after its emotion was cleared, if the tick runs
              // before propertyChange removes it. The hand index is shown in that case.
              case ' ':
                show = ci.getProperty("hand.index");
                break;
              case 'l':
                show = laughIcon;
                break;
              case 'c':
                show = clapIcon;
                break;
              case '?':
                show = confusedIcon;
                break;
              case 'a':
                show = angerIcon;
                break;
              // An unrecognised emotion leaves show null, which blanks the cell for this phase.
              default:
                break;
            }
        } else {
            show = ci.getProperty("hand.index");
        }

        ci.setProperty(DISPLAY_PROP, show);
    }
}
