package com.dormelio.groupware.chat.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.chat.ChatDebug;
import com.dormelio.groupware.directmsg.module.SelectionInvalidationEvent;
import com.dormelio.groupware.directmsg.module.SelectionInvalidationListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The list model backing the "send to" combo box in the public chat panel.
 * <p>
 *
 * The list always contains the "all" item, plus "all rooms" for chair
 * privileged clients, the moderators item when the session is moderated and
 * the "selected" item when external clients are allowed. Other clients are
 * listed when they have an active private channel and are either in the same
 * group, a chair, or the local client is a chair.
 * <p>
 *
 * Selection invalidation listeners are notified whenever the selection is
 * reset by the model.
 *
 * @see #setEnabled
 */
public class SendToModel implements ComboBoxModel, ClientListener, ClientGroupListener,
        PropertyChangeListener {

    public static final I18n i18n = I18n.create(com.dormelio.groupware.chat.module.SendToModel.class);

    private String toAllRooms = null;
    private String toAll = null;
    private String toChairs = null;
    private String toSelected = null;

    private Client client = null;
    private ClientList clients = null;

    /* the currently selected item */
    private String selected = null;

    /* the cached item list, null if requires refresh */
    private ArrayList items = null;

    private volatile boolean isChair = false;
    private boolean enabled = false;
    private boolean moderated = false;
    private boolean external = false;

    /* used to synchronize listener list changes */
    private Object listenerLock = new Object();

    /* the data listeners, managed in a copy-on-change fashion */
    private ArrayList dataListeners = new ArrayList();

    /* the invalidator listeners, managed in a copy-on-change fashion */
    private ArrayList invListeners = new ArrayList();

    /* dependencies */
    private ChairProtocol chairProtocol;
    private SwingRunner swingRunner;
    private Logger log;

    /**
     * Null constructor. Creates an empty model backed by a new client.
     */
    public SendToModel() {
        // setClient must run before resetLabels, because the moderators label is read from the
        // client list that setClient installs.
        setClient(new Client());
        resetLabels();
        selected = toAll;
    }

    /**
     * Creates an empty model with a supporting client.
     */
    public SendToModel(Client c) {
        setClient(c);
        resetLabels();
        selected = toAll;
    }

    @Inject
    public void initChairProtocol(ChairProtocol cp) {
        chairProtocol = cp;
    }

    @Inject
    public void initSwingRunner(SwingRunner sr) {
        swingRunner = sr;
    }

    @Inject
    public void initLogger(Logger log) {
        this.log = log;
    }

    /* manipulators */

    /**
     * Sets the supporting client.
     */
    public void setClient(Client c) {
        // Listeners are detached from the old client and client list before the switch, so events
        // from a replaced client never reach this model.
        if (client != null) {
            client.removeClientGroupListener(this);
        }

        client = c;

        if (client != null) {
            client.addClientGroupListener(this);
        }

        if (clients != null) {
            clients.removeClientListener(this);
            clients.removePropertyChangeListener("chair", this);
            clients.removePropertyChangeListener("Label.Moderators", this);
        }

        if (client == null) {
            clients = null;
        } else {
            clients = client.getClientList();
        }

        if (clients != null) {
            clients.addClientListener(this);
            clients.addPropertyChangeListener("chair", this);
            clients.addPropertyChangeListener("Label.Moderators", this);
        }

        // The selection is reset before the listeners are told, so invalidation listeners and the
        // redrawn list both see the new value.
        if ((moderated) && (!enabled)) {
            selected = toChairs;
        } else {
            selected = toAll;
        }

        fireSelectionInvalidated();
        clearItems(true);
    }

    /**
     * Sets the availability of the messaging functionality. If disabled then
     * the selection is reset to the Moderators item (or All if unmoderated).
     *
     * @param broadcast
     *            if true then resets the selection to All
     */
    public void setEnabled(boolean enable, boolean broadcast) {
        enabled = enable;

        if (!enabled) {
            String target;

            if (moderated) {
                target = toChairs;
            } else {
                target = toAll;
            }

            // This compares references; selected holds the label instance itself when it was set
            // from a label field.
            if (selected != target) {
                selected = target;
                fireSelectionInvalidated();
                clearItems(true);
            } else {
                clearItems(false);
            }
        } else {
            if ((broadcast) && (!toAll.equals(selected))) {
                selected = toAll;
                fireSelectionInvalidated();
                clearItems(true);
            } else {
                clearItems(false);
            }
        }
    }

    /**
     * Queries the enabled status at the time of the last <code>setEnabled</code>.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the whether external clients are added to the item list. The default
     * is <code>false</code>.
     */
    public void setExternalAllowed(boolean enable) {
        external = enable;

        // Only the "selected" item depends on external clients, so only it is reset here.
        if ((!external) && (toSelected.equals(selected))) {
            if ((!enabled) && (moderated)) {
                selected = toChairs;
            } else {
                selected = toAll;
            }

            fireSelectionInvalidated();
            clearItems(true);
        } else {
            clearItems(false);
        }
    }

    /**
     * Queries whether external clients are added to the items list.
     */
    public boolean isExternalAllowed() {
        return external;
    }

    /* interface ComboBoxModel */

    /**
     * Sets the selected item. A null item selects All; an empty item is
     * ignored.
     */
    public void setSelectedItem(Object anItem) {
        // Any non-null item must be a String, or the cast throws ClassCastException.
        if (anItem == null) {
            anItem = toAll;
        }

        String check = (String) anItem;
        // The empty string is what getElementAt returns for an index that is out of range, so a
        // stale index from the view cannot clear the selection.
        if (!check.equals("")) {
            selected = check;
            fireContentsChanged();
        }
    }

    /**
     * The currently selected item.
     */
    public Object getSelectedItem() {
        return selected;
    }

    /**
     * The number of items in the model.
     */
    public int getSize() {
        // Locking on the model keeps clearItems from nulling the list between checkItems and the
        // size read.
        synchronized (this) {
            checkItems();
            return items.size();
        }
    }

    /**
     * The element at the given index
     */
    public Object getElementAt(int index) {
        Object item = null;

        synchronized (this) {
            checkItems();

            // The list can be rebuilt smaller between a caller's getSize and this call, so an
            // index that is out of range yields "" instead of an exception.
            try {
                item = items.get(index);
            } catch (IndexOutOfBoundsException ex) {
                item = "";
            }
        }

        return item;
    }

    /**
     * Adds a data listener. Only one instance allowed.
     */
    public void addListDataListener(ListDataListener l) {
        // Listener lists are replaced, never changed in place, so the fire methods can iterate
        // without the lock while listeners are added or removed.
        synchronized (listenerLock) {
            if (!dataListeners.contains(l)) {
                ArrayList newList = new ArrayList(dataListeners);
                newList.add(l);
                dataListeners = newList;
            }
        }
    }

    /**
     * Removes a data listener.
     */
    public void removeListDataListener(ListDataListener l) {
        synchronized (listenerLock) {
            ArrayList newList = new ArrayList(dataListeners);
            newList.remove(l);
            dataListeners = newList;
        }
    }

    /* other manipulators */

    /**
     * Adds a selection invalidation listener. Only one instance allowed.
     */
    public void addSelectionInvalidationListener(SelectionInvalidationListener l) {
        synchronized (listenerLock) {
            if (!invListeners.contains(l)) {
                ArrayList newList = new ArrayList(invListeners);
                newList.add(l);
                invListeners = newList;
            }
        }
    }

    /**
     * Removes a selection invalidation listener.
     */
    public void removeSelectionInvalidationListener(SelectionInvalidationListener l) {
        synchronized (listenerLock) {
            ArrayList newList = new ArrayList(invListeners);
            newList.remove(l);
            invListeners = newList;
        }
    }

    /* other */

    /**
     * Checks the integrity of the item list and synthesizes it again if
     * necessary.
     */
    private void checkItems() {
        // A non-null list is reused; only clearItems forces a rebuild, and the rebuild happens on
        // the next getSize or getElementAt.
        if (items != null) {
            return;
        }

        Iterator i;
        ClientInfo ci;
        items = new ArrayList();

        // Item order is All Rooms (chairs only), All, Moderators, Selected, then client names in
        // visible-iterator order.
        if (isChair) {
            items.add(toAllRooms);
        }

        items.add(toAll);

        if (moderated) {
            items.add(toChairs);
        }

        if (external) {
            items.add(toSelected);
        }

        short grp = client.getGroupID();
        Chair chair = chairProtocol.fetchChair(clients);

        for (i = clients.visibleIterator(); i.hasNext();) {
            ci = (ClientInfo) i.next();
            if (ci.isMe()) {
                continue;
            }

            // only clients with an active private chat channel are listed
            Object channelOpenForClient = ci.getProperty("directMessagingChatActive");
            // A missing property or Boolean.FALSE hides the client; any other value, including a
            // non-Boolean, lists it.
            if ((channelOpenForClient != null) &&
                    (!Boolean.FALSE.equals(channelOpenForClient))) {
                // A chair lists clients from every group; other clients see their own group plus
                // the chairs.
                if ((isChair) || (ci.getGroupID() == grp) || (chair.contains(ci.getAddress()))) {
                    items.add(ci.getDisplayName());
                }
            }
        }

        // Listeners are notified through swingRunner.invokeLater, so they run later and never
        // re-enter this method while the monitor is held.
        fireContentsChanged();
    }


    /**
     * Resets the standard labels using the current i18n translations and
     * pulling the moderators label from the client list of this model. It
     * also clears the item list and notifies the data listeners so that it
     * is redrawn with the new labels.
     */
    private void resetLabels() {

        // Every standard label gets a trailing space so isStaticSelection can tell it apart from a
        // client display name held in selected.
        toAllRooms = i18n.getString(StringsProperties.SENDTOMODEL_ALLROOMS) + " ";
        toAll = i18n.getString(StringsProperties.SENDTOMODEL_ALL) + " ";
        toChairs = LabelProps.get(clients, "Label.Moderators") + " ";
        toSelected = i18n.getString(StringsProperties.SENDTOMODEL_SELECTED) + " ";

        clearItems(true);
    }

    /**
     * Forgets the previous item list so that it will be re-synthesized when
     * next needed.
     */
    private void clearItems(boolean notify) {
        // Synchronized so the list is not dropped halfway through a rebuild in checkItems.
        synchronized (this) {
            items = null;
        }

        // With notify false, the list is rebuilt lazily and the view only refreshes when it asks
        // again.
        if (notify) {
            fireContentsChanged();
        }
    }

    /**
     * Queries whether the selection is a static value and not user dependent.
     * Static labels are the ones ending with a space.
     */
    private boolean isStaticSelection() {
        return selected.endsWith(" ");
    }


    /* interface ClientListener */

    public void onAddClient(ClientEvent e) {

        ClientInfo ci = clients.get(e.getAddress());
        if (ChatDebug.CHAT.show()) {
            System.out.println("A new client( " + (ci == null ? null : ci.getName()) + ") has joined the session, it was added to the user dropdown");
        }
        if (ci == null) {
            return;
        }

        // Only arrivals the local client could list trigger a rebuild: itself, its own group, or
        // anyone when it is a chair.
        if ((ci.isMe()) || (ci.getGroupID() == client.getGroupID()) || (isChair)) {
            clearItems(false);
        }
    }

    public void onRemoveClient(ClientEvent e) {

        String name = e.getName();
        boolean me = e.isMe();
        // The departing client may already be gone from the list, so ci can be null.
        ClientInfo ci = clients.get(e.getAddress());
        if (ChatDebug.CHAT.show()) {
            System.out.println("A client( " + (ci == null ? null : ci.getName()) + ") has left the session, it was removed from the user dropdown");
        }


        if (me) {
            clearItems(false);
        } else if (isChair) {
            clearItems(false);
        } else if (ci != null) {
            if (ci.getGroupID() == client.getGroupID()) {
                clearItems(false);
            }
        } else {
        	clearItems(false);
        }

        // The selection is matched by name, because client items are display names.
        if (name.equals(selected)) {
            if ((!enabled) && (moderated)) {
                selected = toChairs;
            } else {
                selected = toAll;
            }

            fireSelectionInvalidated();
            clearItems(true);
        }
    }

    /* interface ClientGroupListener */

    public void clientGroupCreated(ClientGroupEvent e) {
    }

    public void clientGroupDeleted(ClientGroupEvent e) {
    }

    public void clientGroupRenamed(ClientGroupEvent e) {
    }

    public void clientGroupChanged(ClientGroupEvent e) {
        if (ChatDebug.CHAT.show()) {
            System.out.println("A client was moved to a breakout room, we need to update the user list");
        }
        // A chair lists every group, so moving a client between groups does not change its list.
        if (isChair) {
            return;
        }

        ClientGroup grp = clients.getClientGroup(client.getGroupID());
        // Only moves into or out of the local client's own group matter.
        if ((e.getGroup() != grp) && (e.getPreviousGroup() != grp)) {
            return;
        }

        ClientInfo ci = e.getClient();
        boolean invalidate = false;

        // When the local client moves, a client it has selected stays valid only if that client is
        // a chair.
        if (ci.isMe()) {
            if (!isStaticSelection()) {
                ClientInfo sel = clients.get(selected);
                Chair chair = ChairProtocol.getChair(clients);

                if ((chair != null) && (sel != null)) {
                    invalidate = !chair.contains(sel.getAddress());
                }
            }
        } else {
            // Another client leaving this group invalidates the selection only if that client was
            // the one selected.
            invalidate = ((e.getPreviousGroup() == grp) && (ci.getDisplayName().equals(selected)));
        }

        if (invalidate) {
            if ((!enabled) && (moderated)) {
                selected = toChairs;
            } else {
                selected = toAll;
            }

            fireSelectionInvalidated();
        }

        clearItems(invalidate);
    }

    /* interface PropertyChangeListener */

    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("chair")) {
            boolean wasChair = isChair;
            boolean invalidate = false;

            Chair chair = chairProtocol.makeChair(client, e.getNewValue());
            isChair = chair.isMe();

            // A null old value means a chair was just assigned, so moderation begins; a null new
            // value means it ends. If both are null, moderation ends up false.
            if (e.getOldValue() == null) {
                moderated = true;
            }

            if (e.getNewValue() == null) {
                moderated = false;
            }

            // After losing chair rights, a selected client is kept only if it is in the same group
            // or is a chair.
            if ((wasChair) && (!isChair)) {
                if (!isStaticSelection()) {
                    ClientInfo sel = clients.get(selected);
                    invalidate = ((sel == null) || (client == null) ||
                        ((sel.getGroupID() != client.getGroupID()) &&
                        (!chair.contains(sel.getAddress()))));
                }
            }

            // Even without a change of chair status, a non-chair cannot keep a selection that is
            // gone or outside its reach.
            if ((!isStaticSelection()) && (!isChair)) {
                ClientInfo ci = clients.get(selected);

                if (ci == null) {
                    invalidate = true;
                } else {
                    if ((ci.getGroupID() != client.getGroupID()) &&
                            (!chair.contains(ci.getAddress()))) {
                        invalidate = true;
                    }
                }
            }

            if (invalidate) {
                if ((!enabled) && (moderated)) {
                    selected = toChairs;
                } else {
                    selected = toAll;
                }

                fireSelectionInvalidated();
                clearItems(true);
            } else {
                clearItems(false);
            }
        } else if (e.getPropertyName().equals("Label.Moderators")) {
            resetLabels();
        }
    }

    /* helpers */

    /**
     * Fires the contents changed notification.
     */
    private void fireContentsChanged() {
        // Without listeners, or before a SwingRunner is injected, no notification is posted.
        if (dataListeners.isEmpty()) {
            return;
        }

        if (swingRunner == null) {
            return;
        }

        swingRunner.invokeLater(new Runnable() {
            public void run() {
                ListDataEvent e = new ListDataEvent(this,
                        ListDataEvent.CONTENTS_CHANGED, 0, -1);
                Iterator i = dataListeners.iterator();
                while (i.hasNext()) {
                    ListDataListener l = (ListDataListener) i.next();
                    try {
                        l.contentsChanged(e);
                    } catch (Throwable t) {
                        log.exception(this, "fireContentsChanged", t, true);
                    }
                }
            }
        });
    }

    /**
     * Fires the selection invalidation notification.
     */
    private void fireSelectionInvalidated() {
        // Unlike contents changes, this runs at once on the calling thread, so listeners see the
        // new selection before the list is cleared.
        SelectionInvalidationEvent e = new SelectionInvalidationEvent(this,
            selected);

        Iterator i = invListeners.iterator();
        while (i.hasNext()) {
            SelectionInvalidationListener l = (SelectionInvalidationListener) i.
                    next();
            try {
            	l.selectionInvalidated(e);
            } catch (Throwable t) {
                log.exception(this, "fireSelectionInvalidated", t, true);
            }
        }
    }

    /**
     * Retrieves the name of the Moderators option.
     */
    public String getToChairs() {
        return toChairs;
    }

    /**
     * Retrieves the name of the All Rooms option.
     */
    public String getToAllRooms() {
        return toAllRooms;
    }

    /**
     * Retrieves the name of the All option.
     */
    public String getToAll() {
        return toAll;
    }

    /**
     * Retrieves the name of the Selected Client option.
     */
    public String getToSelected() {
        return toSelected;
    }

    /**
     * Retrieves the assigned chair protocol instance.
     */
    public ChairProtocol getChairProtocol() {
        return chairProtocol;
    }
}
