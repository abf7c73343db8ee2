package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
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
 * This class provides the data model for the Send To combo box on the Chat Pane
 *
 */
public class SendToModel implements ComboBoxModel,
    ClientListener, ClientGroupListener, PropertyChangeListener
{
  /**
   * Labels are built in resetLabels, and the trailing space added there is what lets
   * isStaticSelection tell a pseudo-client from a client display name.
   */
  public static final I18n i18n = I18n.create(SendToModel.class);

  /** The label for the "send to all chair rooms" pseudo-client */
  private String toAllRooms = null;
  /** The label for the "send to all" pseudo-client */
  private String toAll = null;
  /** The label for the "send to chairs" pseudo-client */
  private String toChairs = null;
  /** The label for the "send to selected" pseudo-client */
  private String toSelected = null;
  /** The client instance in use. */
  private Client client = null;
  /** The client list to monitor */
  private ClientList clients = null;
  /** The currently selected item in the combo box */
  private String selected = null;
  /** The list of items to be displayed in the list portion of the combo box */
  private ArrayList items = null;
  /** <code>true</code> if this client is a chair */
  private volatile boolean isChair = false;
  /** <code>true</code> if enabling group direct messaging */
  private boolean enabled = false;
  /** <code>true</code> if we're in moderated mode (thus enabling "to chairs") */
  private boolean moderated = false;
  /** <code>true</code> if external transmission is allowed */
  private boolean external = false;
  /** Protection lock for add/remove listeners */
  private Object listenerLock = new Object();
  /** Listeners for model data */
  private ArrayList dataListeners = new ArrayList();
  /** Listeners for selection invalidation */
  private ArrayList invListeners = new ArrayList();

  private ChairProtocol chairProtocol;
  private SwingRunner swingRunner;
  private Logger log;

  /**
   * Creates an instance with a default client.
   */
  public SendToModel()
  {
    setClient(new Client());
    resetLabels();
    selected = toAll;
  }

  /**
   * Creates an instance for a given {@link Client}.
   *
   * @param c the client instance in use.
   */
  public SendToModel(Client c)
  {
    // setClient must run before resetLabels, because the "to chairs" label is read from the client
    // list that setClient assigns.
    setClient(c);
    resetLabels();
    selected = toAll;
  }

  @Inject
  public void initChairProtocol(ChairProtocol cp)
  {
    this.chairProtocol = cp;
  }

  @Inject
  public void initSwingRunner(SwingRunner sr)
  {
    this.swingRunner = sr;
  }

  @Inject
  public void initLogger(Logger log)
  {
    this.log = log;
  }

  /**
   * Establishes the client instance the model will use for retrieval of
   * the current state of the client environment.  This call also causes
   * the selection to be reset.
   *
   * @param c the client instance in use.
   */
  public void setClient(Client c)
  {
    if (client != null)
      client.removeClientGroupListener(this);

    client = c;

    if (client != null)
      client.addClientGroupListener(this);

    if (clients != null)
    {
      clients.removeClientListener(this);
      clients.removePropertyChangeListener("chair", this);
      clients.removePropertyChangeListener("Label.Moderators", this);
    }

    if (client == null)
      clients = null;
    else
      clients = client.getClientList();

    if (clients != null)
    {
      clients.addClientListener(this);
      clients.addPropertyChangeListener("chair", this);
      clients.addPropertyChangeListener("Label.Moderators", this);
    }

    // reset the selection (but don't clear it, we'll do that later)

    if (moderated && !enabled)
      selected = toChairs;
    else
      selected = toAll;

    // Invalidation listeners hear about the new selection before the item list is dropped and the
    // content change is announced.
    fireSelectionInvalidated();
    clearItems(true);
  }

  public void setEnabled(boolean enable, boolean broadcast)
  {
    enabled = enable;

    if (!enabled)
    {
      String target;

      if (moderated)
        target = toChairs;
      else
        target = toAll;

      // Only when the selection actually moves do invalidation listeners hear of it; otherwise the
      // list is just rebuilt lazily on the next read.
      if (selected != target)
      {
        selected = target;
        fireSelectionInvalidated();
        clearItems(true);
      }
      else
      {
        clearItems(false);
      }
    }
    else if (broadcast && !toAll.equals(selected))
    {
      // A broadcast enable forces the selection back to "all", even if a client or another
      // pseudo-client was chosen.
      selected = toAll;

      fireSelectionInvalidated();
      clearItems(true);
    }
    else
    {
      clearItems(false);
    }
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setExternalAllowed(boolean enable)
  {
    external = enable;

    // Turning off external transmission only disturbs the selection when "selected" was the chosen
    // item.
    if (!external && toSelected.equals(selected))
    {
      if (!enabled && moderated)
        selected = toChairs;
      else
        selected = toAll;

      fireSelectionInvalidated();
      clearItems(true);
    }
    else
    {
      clearItems(false);
    }
  }

  public boolean isExternalAllowed()
  {
    return external;
  }

  /**
   * Handles a selection from the list.
   *
   * @param anItem the object selected from the list.
   */
  public void setSelectedItem(Object anItem)
  {
    if (anItem == null)
      anItem = toAll;

    String check = (String)anItem;

    // The empty string is what getElementAt returns for an out-of-range index, so selecting it
    // leaves the selection unchanged.
    if (!check.equals(""))
    {
      selected = check;
      fireContentsChanged();
    }
  }

  public Object getSelectedItem()
  {
    return selected;
  }

  public int getSize()
  {
    int count;

    synchronized (this)
    {
      // The list is rebuilt here on first read after any clearItems, under the same lock that
      // clearItems uses.
      checkItems();
      count = items.size();
    }

    return count;
  }

  public Object getElementAt(int index)
  {
    Object item = null;

    synchronized (this)
    {
      checkItems();

     try
      {
        item = items.get(index);
      }
      catch (IndexOutOfBoundsException ex)
      {
        // The list may be dropped and rebuilt between a caller's getSize and this call, so an
        // out-of-range index yields "" instead of throwing.
        item = "";
      }
    }

    return item;
  }

  public void addListDataListener(ListDataListener l)
  {
    synchronized (listenerLock)
    {
      if (!dataListeners.contains(l))
      {
        // Copy-on-write: the fire methods iterate the list without holding listenerLock, so a
        // published list is replaced, never mutated.
        ArrayList newList = new ArrayList(dataListeners);
        newList.add(l);
        dataListeners = newList;
      }
    }
  }

  public void removeListDataListener(ListDataListener l)
  {
    synchronized (listenerLock)
    {
      ArrayList newList = new ArrayList(dataListeners);
      newList.remove(l);
      dataListeners = newList;
    }
  }

  /**
   * Adds a listener for invalidation of the selection.  That is, events
   * will be fired for those times when the underlying conditions will
   * cause the selection to change without the user doing so.
   *
   * @param l the listener to add
   */
  public void addSelectionInvalidationListener(SelectionInvalidationListener l)
  {
    synchronized (listenerLock)
    {
      if (!invListeners.contains(l))
      {
        ArrayList newList = new ArrayList(invListeners);
        newList.add(l);
        invListeners = newList;
      }
    }
  }

  /**
   * Removes a listener for invalidation of the selection.  That is, events
   * will be fired for those times when the underlying conditions will
   * cause the selection to change without the user doing so.
   *
   * @param l the listener to remove
   */
  public void removeSelectionInvalidationListener(SelectionInvalidationListener l)
  {
    synchronized (listenerLock)
    {
      ArrayList newList = new ArrayList(invListeners);
      newList.remove(l);
      invListeners = newList;
    }
  }

  /**
   * Generates the necessary items if they have not yet been generated.
   */
  private void checkItems()
  {
    if (items != null)
      return;

    // Fixed order: "all rooms" (chairs only), "all", "chairs" (moderated only), "selected"
    // (external only), then client names in visible order.
    items = new ArrayList();

    if (isChair)
      items.add(toAllRooms);

    items.add(toAll);

    if (moderated)
      items.add(toChairs);

    if (external)
      items.add(toSelected);

    ClientInfo ci;
    Object channelOpenForClient;

    short grp = client.getGroupID();
    Chair chair = chairProtocol.fetchChair(clients);

    Iterator i = clients.visibleIterator();

    while (i.hasNext())
    {
      ci = (ClientInfo)i.next();

      if (ci.isMe())
        continue;

      //
      // Only clients with an open direct messaging channel are listed.
      // Anyone can send a direct message to any chair regardless of group.
      // Chairs can send direct messages to Everyone In All Rooms or to any
      // client regardless of group.
      //
      // The logic below is nested simply to ease readability.
      //

      channelOpenForClient = ci.getProperty("directMessagingChatActive");

      // A missing property or Boolean.FALSE means the channel is closed; any other value counts as
      // open.
      if ((channelOpenForClient != null) &&
        !Boolean.FALSE.equals(channelOpenForClient))
      {
        // Non-chairs see only clients in their own group plus chair members; chairs see every
        // client with an open channel.
        if (isChair || (ci.getGroupID() == grp) ||
          chair.contains(ci.getAddress()))
        {
          items.add(ci.getDisplayName());
        }
      }
    }

    // Called while holding this model's lock, but listeners are only notified later on the Swing
    // thread.
    fireContentsChanged();
  }

  /**
   * Retrieves the necessary labels for use by the model.
   */
  private void resetLabels()
  {
    toAllRooms = i18n.getString(StringsProperties.SENDTOMODEL_ALLROOMS) + " ";
    toAll = i18n.getString(StringsProperties.SENDTOMODEL_ALL) + " ";
    toChairs = LabelProps.get(clients, "Label.Moderators") + " ";
    toSelected = i18n.getString(StringsProperties.SENDTOMODEL_SELECTED) + " ";

    clearItems(true);
  }

  /**
   * Clears the item list, resetting it for next time.
   *
   * @param notify <code>true</code> to fire an event to the listeners.
   */
  private void clearItems(boolean notify)
  {
    // Setting items to null is what forces the next getSize or getElementAt to rebuild; with
    // notify false, the rebuild happens without an event.
    synchronized (this)
    {
      items = null;
    }

    if (notify)
    {
      fireContentsChanged();
    }
  }

  /**
   * Pseudo-client labels end with a space, so a selection ending with one
   * is not a client name.
   */
  private boolean isStaticSelection()
  {
    return selected.endsWith(" ");
  }

  public void onAddClient(ClientEvent e)
  {
    ClientInfo ci = clients.get(e.getAddress());

    if (ci == null)
      return;

    // Rebuild only when the newcomer could change what this client sees: itself, its own group, or
    // anyone when this client is a chair.
    if (ci.isMe() || (ci.getGroupID() == client.getGroupID()) || isChair)
      clearItems(false);
  }

  public void onRemoveClient(ClientEvent e)
  {
    String name = e.getName();
    boolean me = e.isMe();
    ClientInfo ci = clients.get(e.getAddress());

    // A null ClientInfo means the client is already gone from the list, so the list is rebuilt
    // anyway.
    if (me || isChair || (ci == null) ||
      (ci.getGroupID() == client.getGroupID()))
    {
      clearItems(false);
    }

    if (name.equals(selected))
    {
      // The fallback rule used throughout: "to chairs" when group messaging is disabled in
      // moderated mode, otherwise "to all".
      if (!enabled && moderated)
      {
        selected = toChairs;
      }
      else
      {
        selected = toAll;
      }

      fireSelectionInvalidated();
      clearItems(true);
    }
  }

  public void clientGroupCreated(ClientGroupEvent e)
  {
    // Do nothing.
  }

  public void clientGroupDeleted(ClientGroupEvent e)
  {
    // Do nothing.
  }

  public void clientGroupRenamed(ClientGroupEvent e)
  {
    // Do nothing.
  }

  public void clientGroupChanged(ClientGroupEvent e)
  {
    // Chairs may message any client regardless of group, so group moves never change a chair's
    // choices.
    if (isChair)
      return;

    ClientGroup grp = clients.getClientGroup(client.getGroupID());

    // Moves that neither enter nor leave this client's group cannot affect its list.
    if ((e.getGroup() != grp) && (e.getPreviousGroup() != grp))
      return;

    ClientInfo ci = e.getClient();
    boolean invalidate = false;

    if (ci.isMe())
    {
      // When this client changes group, a selected client stays valid only if it is a chair
      // member; an unknown name is left alone.
      if (!isStaticSelection())
      {
        ClientInfo sel = clients.get(selected);
        Chair chair = ChairProtocol.getChair(clients);

        if ((chair != null) && (sel != null))
          invalidate = !chair.contains(sel.getAddress());
      }
    }
    else
    {
      // Another client leaving this group loses its place in the list, so it cannot stay selected.
      invalidate = (e.getPreviousGroup() == grp) &&
        ci.getDisplayName().equals(selected);
    }

    if (invalidate)
    {
      if (!enabled && moderated)
      {
        selected = toChairs;
      }
      else
      {
        selected = toAll;
      }

      fireSelectionInvalidated();
    }

    clearItems(invalidate);
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    if (e.getPropertyName().equals("chair"))
    {
      boolean wasChair = isChair;
      boolean invalidate = false;

      Chair chair = chairProtocol.makeChair(client, e.getNewValue());

      isChair = chair.isMe();

      // A chair appearing (old value null) turns moderated mode on and a chair vanishing turns it
      // off; a change between two chairs keeps it as is.
      if (e.getOldValue() == null)
        moderated = true;

      if (e.getNewValue() == null)
        moderated = false;

      if (wasChair && !isChair && !isStaticSelection())
      {
        ClientInfo sel = clients.get(selected);

        // && binds tighter than ||, so the selection is dropped if the client is gone or there is
        // no client, or if the client is in another group and not a chair member.
        invalidate = (sel == null) || (client == null) ||
          (sel.getGroupID() != client.getGroupID()) &&
          !chair.contains(sel.getAddress());
      }

      // Any non-chair whose selected client is neither in its group nor a chair member must fall
      // back.
      if (!isStaticSelection() && !isChair)
      {
        ClientInfo ci = clients.get(selected);

        if (ci == null)
        {
          invalidate = true;
        }
        else if ((ci.getGroupID() != client.getGroupID()) &&
          !chair.contains(ci.getAddress()))
        {
          invalidate = true;
        }
      }

      if (invalidate)
      {
        if (!enabled && moderated)
        {
          selected = toChairs;
        }
        else
        {
          selected = toAll;
        }

        fireSelectionInvalidated();
        clearItems(true);
      }
      else
      {
        clearItems(false);
      }
    }
    else if (e.getPropertyName().equals("Label.Moderators"))
    {
      resetLabels();
    }
  }

  /**
   * Fires events to the content listeners.
   */
  private void fireContentsChanged()
  {
    if (dataListeners.isEmpty())
    {
      return;
    }
    
    // The constructors clear the items before injection, so the event is skipped rather than
    // failing when no runner is set yet.
    if (swingRunner == null)
    {
      return;
    }

    swingRunner.invokeLater(new Runnable() {
        public void run() {
            ListDataEvent e = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, -1);
            // dataListeners is read when the task runs, not when it was queued, so listeners added
            // in between are notified too.
            Iterator i = dataListeners.iterator();

            while (i.hasNext()) {
              ListDataListener l = (ListDataListener)i.next();

              try {
                l.contentsChanged(e);
              }
              catch (Throwable t) {
                log.exception(this, "fireContentsChanged", t, true);
              }
            }
          }
      });
  }

  /**
   * Fires a selection invalidation event.
   */
  private void fireSelectionInvalidated()
  {
    // Unlike content changes, invalidation is delivered synchronously on the calling thread; a
    // failing listener is logged and the rest still run.
    SelectionInvalidationEvent e = new SelectionInvalidationEvent(this, selected);
    Iterator i = invListeners.iterator();

    while (i.hasNext())
    {
      SelectionInvalidationListener l = (SelectionInvalidationListener)i.next();

      try
      {
        l.selectionInvalidated(e);
      }
      catch (Throwable t)
      {
        log.exception(this, "fireSelectionInvalidated", t, true);
      }
    }
  }

  public String getToChairs()
  {
    return toChairs;
  }

  public String getToAllRooms()
  {
    return toAllRooms;
  }

  public String getToAll()
  {
    return toAll;
  }

  public String getToSelected()
  {
    return toSelected;
  }
}
