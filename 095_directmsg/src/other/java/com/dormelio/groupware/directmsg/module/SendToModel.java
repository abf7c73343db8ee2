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
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The SendToModel class manages the component of the "Send To" box that is
 * commonly shared between the stand-alone and full implementations. The
 * implementation provides data validation and front-end filtering of the target
 * destinations, incorporating various states of the client, including chair
 * role, selected destination, etc.
 */
public class SendToModel
   implements ComboBoxModel, ClientListener, ClientGroupListener, PropertyChangeListener
{
   /** Localized strings manager. */
   public static final I18n i18n = new I18n(SendToModel.class);

   public String TO_ALL_ROOMS = null;
   public String TO_ALL = null;
   public String TO_CHAIRS = null;
   public String TO_SELECTED = null;

   /** The client implementation for this module. */
   private Client client = null;
   /** The list of clients for this module. */
   private ClientList clients = null;
   /** The item selection currently set in the module. */
   private String selected = null;
   /** The items currently permitted in the list selection. */
   private ArrayList items = null;
   /** Flag indicating local chair role. */
   private volatile boolean isChair = false;
   /** Flag indicating enable state of the module. */
   private boolean enabled = false;
   /** Flag indicating moderation state of the host component. */
   private boolean moderated = false;
   /** Flag indicating enable state of external send to. */
   private boolean external = false;
   /** Synchronization lock object for the following listener lists. */
   private Object listenerLock = new Object();
   /** List of listener objects. */
   private ArrayList dataListeners = new ArrayList();
   private ArrayList invListeners = new ArrayList();

   /**
    * Constructor which creates a new client for initialization of local state.
    */
   public SendToModel()
   {
      setClient(new Client());
      resetLabels();
      selected = TO_ALL;
   }

   /**
    * Constructor which takes a client for initialization of local state.
    *
    * @param client  the client for this model implementation
    */
   public SendToModel(Client client)
   {
      setClient(client);
      resetLabels();
      selected = TO_ALL;
   }

   /**
    * Set the client instance for operation of this model.
    *
    * @param client  the client instance
    */
   public void setClient(Client client)
   {
      // Listeners are detached from the old client and its list before the swap, so events from
      // the old instances stop arriving.
      if (this.client != null)
         this.client.removeClientGroupListener(this);

      this.client = client;

      if (this.client != null)
         this.client.addClientGroupListener(this);

      if (this.clients != null)
      {
         this.clients.removeClientListener(this);
         // Only the "chair" and "Label.Moderators" properties are observed.
         this.clients.removePropertyChangeListener("chair", this);
         this.clients.removePropertyChangeListener("Label.Moderators", this);
      }

      if (this.client == null)
         this.clients = null;
      else
         this.clients = this.client.getClientList();

      if (this.clients != null)
      {
         this.clients.addClientListener(this);
         this.clients.addPropertyChangeListener("chair", this);
         this.clients.addPropertyChangeListener("Label.Moderators", this);
      }

      // Fallback rule used throughout: TO_CHAIRS when moderated and disabled, otherwise TO_ALL.
      if (moderated && !enabled)
         selected = TO_CHAIRS;
      else
         selected = TO_ALL;

      fireSelectionInvalidated();
      clearItems(true);
   }

   /**
    * Enable/disable state of the module. If the module is enabled with the
    * broadcast flag set, permit only the TO_ALL soft selection.
    *
    * @param enable  module enable state
    * @param broadcast  broadcast messaging state
    */
   public void setEnabled(boolean enable, boolean broadcast)
   {
      this.enabled = enable;

      if (!enabled)
      {
         String target;

         if (moderated)
            target = TO_CHAIRS;
         else
            target = TO_ALL;

         // This is a reference comparison. selected holds one of the label instances whenever this
         // class set it.
         if (selected != target)
         {
            selected = target;
            fireSelectionInvalidated();
            clearItems(true);
         }
         else
            clearItems(false);
      }
      else if (broadcast && !selected.equals(TO_ALL))
      {
         selected = TO_ALL;
         fireSelectionInvalidated();
         clearItems(true);
      }
      else
         clearItems(false);
   }

   /**
    * Return the enable state of this module.
    *
    * @return  the enable state
    */
   public boolean isEnabled()
   {
      return enabled;
   }

   /**
    * Enable/disable external sendto.
    *
    * @param enable  external mode enable state
    */
   public void setExternalAllowed(boolean enable)
   {
      this.external = enable;

      // TO_SELECTED is valid only while external sending is allowed.
      if (!external && selected.equals(TO_SELECTED))
      {
         if (!enabled && moderated)
            selected = TO_CHAIRS;
         else
            selected = TO_ALL;

         fireSelectionInvalidated();
         clearItems(true);
      }
      else
         clearItems(false);
   }

   /**
    * Return the external mode state of this module.
    *
    * @return  the external mode state
    */
   public boolean isExternalAllowed()
   {
      return external;
   }

   /**
    * Set the current list selection. A null item selects TO_ALL; an empty
    * item is ignored.
    *
    * @param anItem  the item to select
    */
   public void setSelectedItem(Object anItem)
   {
      if (anItem == null)
         anItem = TO_ALL;

      // Only String items are accepted; any other type throws ClassCastException.
      String check = (String)anItem;

      // The empty string is the placeholder that getElementAt returns for a stale index. Selecting
      // it leaves the current selection unchanged.
      if (!check.equals(""))
      {
         selected = check;
         fireContentsChanged();
      }
   }

   /**
    * Return the current list selection.
    *
    * @return the current selection
    */
   public Object getSelectedItem()
   {
      return selected;
   }

   /**
    * Returns the number of items in the model.
    *
    * @return an int equal to the number of items in the model
    */
   public int getSize()
   {
      // checkItems builds the list lazily, and clearItems sets it to null under this same lock.
      // The check and the use must happen inside one synchronized block.
      synchronized(this)
      {
         checkItems();
         return items.size();
      }
   }

   /**
    * Return the item in the list.
    *
    * @param index  the index
    * @return the item at the specified index
    * @see #getSize
    */
   public Object getElementAt(int index)
   {
      Object item = null;

      synchronized(this)
      {
         checkItems();

         try
         {
            item = items.get(index);
         }
         catch (IndexOutOfBoundsException ex)
         {
            // Another thread can clear the list and rebuild it at a different size between getSize
            // and this call. An out-of-range index then yields an empty string instead of an
            // exception.
            item = "";
         }
      }

      return item;
   }

   /**
    * Add a listener to be notified of visual changes to the items list.
    *
    * @param l  the listener to add
    * @see #removeListDataListener
    */
   public void addListDataListener(ListDataListener l)
   {
      synchronized(listenerLock)
      {
         if (!dataListeners.contains(l))
         {
            // Copy-on-write: the fire methods iterate the list without holding listenerLock.
            // Swapping in a new list, rather than changing the old one, means an iteration already
            // under way keeps its own snapshot.
            ArrayList newList = new ArrayList(dataListeners);
            newList.add(l);
            dataListeners = newList;
         }
      }
   }

   /**
    * Remove a listener from being notified of visual changes to the items.
    *
    * @param l  the listener to remove
    * @see #addListDataListener
    */
   public void removeListDataListener(ListDataListener l)
   {
      synchronized(listenerLock)
      {
         // Same copy-on-write rule as in the add method. Removing a listener that is not
         // registered still replaces the list, with equal contents.
         ArrayList newList = new ArrayList(dataListeners);
         newList.remove(l);
         dataListeners = newList;
      }
   }

   /**
    * Add a listener to be notified of selection invalidation events.
    *
    * @param l  the listener to add
    * @see #removeSelectionInvalidationListener
    */
   public void addSelectionInvalidationListener(SelectionInvalidationListener l)
   {
      synchronized(listenerLock)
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
    * Remove a listener from being notified of selection invalidation events.
    *
    * @param l  the listener to remove
    * @see #addSelectionInvalidationListener
    */
   public void removeSelectionInvalidationListener(SelectionInvalidationListener l)
   {
      synchronized(listenerLock)
      {
         ArrayList newList = new ArrayList(invListeners);
         newList.remove(l);
         invListeners = newList;
      }
   }

   /**
    * Rebuild the list of items if it has been cleared, and notify listeners
    * that the contents changed.
    *
    * The static selections come first (TO_ALL_ROOMS only for the chair,
    * TO_CHAIRS only when moderated, TO_SELECTED only when external sending is
    * allowed), followed by the display names of other visible clients with an
    * active direct messaging channel. A non-chair only sees clients in their
    * own group or clients that are chairs.
    */
   private void checkItems()
   {
      if (items != null)
         return;

      items = new ArrayList();

      Chair chair = ChairProtocol.getChair(clients);

      // TO_ALL_ROOMS is offered only to the chair and always comes first.
      if (chair.isMe())
         items.add(TO_ALL_ROOMS);

      items.add(TO_ALL);

      if (moderated)
         items.add(TO_CHAIRS);

      if (external)
         items.add(TO_SELECTED);

      short grp = client.getGroupID();
      Iterator i = clients.visibleIterator();

      while (i.hasNext())
      {
         ClientInfo ci = (ClientInfo)i.next();

         if (ci.isMe())
            continue;

         Object channelOpenForClient = ci.getProperty("directMessagingChatActive");
         // A missing property or Boolean.FALSE excludes the client. Any other non-null value
         // counts as an open channel.
         if (channelOpenForClient != null && !Boolean.FALSE.equals(channelOpenForClient)) {
             // A chair sees every such client. Anyone else sees only clients in their own group or
             // clients that belong to the chair.
             if (isChair || ci.getGroupID() == grp || chair.contains(ci.getAddress()))
             {
                items.add(ci.getDisplayName());
             }
         }
      }

      // This is reached while holding the lock on this, but the event is only queued for the Swing
      // thread. No listener runs under the lock.
      fireContentsChanged();
   }

   /**
    * Reset all registered labels for proper display.
    */
   private void resetLabels()
   {
      // The trailing space on each label is what isStaticSelection tests for. Without it a static
      // choice would be treated as a client display name and looked up in the client list.
      TO_ALL_ROOMS = new StringBuffer().append(i18n.getString("SendToModel.allRooms")).append(" ").toString();
      TO_ALL = new StringBuffer().append(i18n.getString("SendToModel.all")).append(" ").toString();
      // The moderators label comes from the client list and is rebuilt when "Label.Moderators"
      // changes.
      TO_CHAIRS = new StringBuffer().append(LabelProps.get(clients, "Label.Moderators")).append(" ").toString();
      TO_SELECTED = new StringBuffer().append(i18n.getString("SendToModel.selected")).append(" ").toString();

      // Clearing forces the next getSize to rebuild the list with the new label text.
      clearItems(true);
   }

   /**
    * Clear the model's internal list of items. This will cause a list of the
    * items to be rebuilt the next time the invoking component calls
    * {@link #getSize()} on this model.
    *
    * @param contentsChanged  flag indicating whether or not contents is changed
    * @see #fireContentsChanged
    */
   private void clearItems(final boolean contentsChanged)
   {
      synchronized(this)
      {
         items = null;
      }

      if (contentsChanged)
         fireContentsChanged();
   }

   /**
    * Return a flag indicating whether the current selection is one of the
    * static selections (TO_ALL, TO_CHAIRS, TO_ALL_ROOMS, TO_SELECTED).
    *
    * @return boolean  is static selection
    */
   private boolean isStaticSelection()
   {
      // This is true for the four labels built in resetLabels, because each ends with an appended
      // space.
      return selected.endsWith(" ");
   }

   /**
    * ClientListener implementation. If a client of interest has been added to
    * the client list, then clear the list.
    *
    * @param e  the ClientEvent which indicates that a client has joined.
    */
   public void onAddClient(ClientEvent e)
   {
      ClientInfo ci = clients.get(e.getAddress());

      if (ci == null)
         return;

      // Only additions that can appear in this user's list trigger a rebuild: the local client,
      // the same group, or any client when chair.
      if (ci.isMe() || ci.getGroupID() == client.getGroupID() || isChair)
      {
         clearItems(false);
      }
   }

   /**
    * ClientListener implementation. If a client of interest has been removed
    * from the client list, then clear the list.
    *
    * @param e  the ClientEvent which indicates that a client has left.
    */
   public void onRemoveClient(ClientEvent e)
   {
      String name = e.getName();
      boolean me = e.isMe();
      ClientInfo ci = clients.get(e.getAddress());

      // The client may already be gone from the list. A null lookup still clears the list so the
      // departed name is dropped.
      if (me || isChair || ci == null || ci.getGroupID() == client.getGroupID())
         clearItems(false);

      if (name.equals(selected))
      {
         if (!enabled && moderated)
            selected = TO_CHAIRS;
         else
            selected = TO_ALL;

         fireSelectionInvalidated();
         clearItems(true);
         clearItems(false);
      }
   }

   /**
    * ClientGroupListener implementation. Not used.
    *
    * @param e  the event object.
    */
   public void clientGroupCreated(ClientGroupEvent e) {}

   /**
    * ClientGroupListener implementation. Not used.
    *
    * @param e  the event object.
    */
   public void clientGroupDeleted(ClientGroupEvent e) {}

   /**
    * ClientGroupListener implementation. Not used.
    *
    * @param e  the event object.
    */
   public void clientGroupRenamed(ClientGroupEvent e) {}

   /**
    * ClientGroupListener implementation. If a client has moved into or out of a
    * group of interest, clear the list.
    *
    * @param e  the event object
    */
   public void clientGroupChanged(ClientGroupEvent e)
   {
      // A chair's list covers every group, so group moves do not change what it can see.
      if (isChair)
         return;

      ClientGroup grp = clients.getClientGroup(client.getGroupID());

      // Group objects are compared by reference against the local group's instance.
      if ((e.getGroup() == grp) || (e.getPreviousGroup() == grp))
      {
         ClientInfo ci = e.getClient();
         boolean invalidate = false;

         if (ci.isMe())
         {
            if (!isStaticSelection())
            {
               ClientInfo sel = clients.get(selected);
               Chair chair = ChairProtocol.getChair(clients);

               invalidate = (sel == null) || !chair.contains(sel.getAddress());
            }
         }
         else
            invalidate = ((e.getPreviousGroup() == grp) &&
                  ci.getDisplayName().equals(selected));

         if (invalidate)
         {
            if (!enabled && moderated)
               selected = TO_CHAIRS;
            else
               selected = TO_ALL;

            fireSelectionInvalidated();
         }

         clearItems(invalidate);
      }
   }

   /**
    * PropertyChangeListener implementation. Update client.
    *
    * @param e  the property change event object
    */
   public void propertyChange(PropertyChangeEvent e)
   {
      if (e.getPropertyName().equals("chair"))
      {
         // The earlier role is kept so that losing the chair role can be told apart from never
         // having held it.
         boolean wasChair = isChair;
         Chair chair = new Chair(client, e.getNewValue());
         boolean invalidate = false;

         isChair = chair.isMe();

         // An old value of null means a chair was just assigned, and a new value of null means the
         // chair was removed. A handover from one chair to another leaves moderated as it was.
         if (e.getOldValue() == null)
            moderated = true;

         if (e.getNewValue() == null)
            moderated = false;

         if (wasChair && !isChair)
         {
            if (!isStaticSelection())
            {
               ClientInfo sel = clients.get(selected);

               // && binds tighter than ||. The selection is invalid if the selected client is
               // gone, if there is no client, or if it is in another group and not part of the
               // chair.
               invalidate = (sel == null) || (client == null) ||
                     (sel.getGroupID() != client.getGroupID()) &&
                     (!chair.contains(sel.getAddress()));
            }
         }

         // If standard selection:  Which client in the client list is currently
         // chair?  If no client or local client is chair, no group checking
         // should be done.  If remote client is chair, check group membership.
         // For members outside group, invalidate local selection.

         if (!isStaticSelection() && !isChair)
         {
            ClientInfo ci = clients.get(selected);

            if (ci == null)
            {
               // Disappeared from the client list?

               invalidate = true;
            }
            else if ((ci.getGroupID() != client.getGroupID()) &&
                  !chair.contains(ci.getAddress()))
            {
               // Not in local group?

               invalidate = true;
            }
         }

         if (invalidate)
         {
            if (!enabled && moderated)
               selected = TO_CHAIRS;
            else
               selected = TO_ALL;

            fireSelectionInvalidated();
            clearItems(true);
         }
         else
            clearItems(false);
      }
      else if (e.getPropertyName().equals("Label.Moderators"))
      {
         resetLabels();
      }
   }

   /**
    * Convenience method for firing a model contents change event. This is used
    * to force presentation components to rebuild their visual lists.
    *
    */
   private void fireContentsChanged()
   {
      // Delivery happens later on the Swing event thread. The listener list is read when the task
      // runs, not when it is queued.
      Debug.swingInvokeLater(new Runnable() {
         @Override
         public void run() {
            // Inside the anonymous Runnable, this refers to the Runnable, so the event source is
            // not the model. The index range 0 to -1 is passed unchanged.
            ListDataEvent e = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, -1);
            // Notify listeners
            Iterator i = dataListeners.iterator();
            while (i.hasNext())
            {
               ListDataListener l = (ListDataListener)i.next();

               try
               {
                  l.contentsChanged(e);
               }
               catch (Throwable t)
               {
                  Debug.exception(this, "fireContentsChanged", t, true);
               }
            }
         }
      });  
   }

   /**
    * Convenience method for firing a selection invalidation event. This is used
    * to notify dependent components that the host selection is invalid.
    *
    */
   private void fireSelectionInvalidated()
   {
      // Unlike contents changes, invalidation is delivered at once on the calling thread.
      SelectionInvalidationEvent e = new SelectionInvalidationEvent(this, selected);

      // Notify listeners
      Iterator i = invListeners.iterator();

      while (i.hasNext())
      {
         SelectionInvalidationListener l = (SelectionInvalidationListener)i.next();

         // Each listener's failure is logged and skipped, so the remaining listeners are still
         // notified.
         try
         {
            l.selectionInvalidated(e);
         }
         catch (Throwable t)
         {
            Debug.exception(this, "fireSelectionInvalidated", t, true);
         }
      }
   }
}
