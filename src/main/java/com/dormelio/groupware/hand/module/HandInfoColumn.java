package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.PropertyInfoColumn;
import com.dormelio.groupware.SortableInfoColumn;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.NumberComparator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.ImageIcon;

/**
 * An Info Column plugin showing raised hands and emoticons.
 */
public class HandInfoColumn extends PropertyInfoColumn
  implements PropertyChangeListener, SortableInfoColumn
{
  /** Client property holding the value displayed in this column */
  static final String DISPLAY_PROP = "hand.display";
  /** Client list we are listening to */
  volatile ClientList clients;
  /** The channel we send data over */
  Channel channel;
  /** The local message catalog */
  I18n i18n = new I18n(this);
  /** True if the flash has shown the emoticon */
  boolean showEmoticon = false;
  /** Pattern flasher */
  LightweightTimer flasher;
  /** Set of clients with icons */
  HashSet emoticons = new HashSet();
  ImageIcon laughIcon;
  ImageIcon clapIcon;
  ImageIcon confusedIcon;
  ImageIcon angerIcon;
  NumberComparator numberComparator = new NumberComparator(true);
  private int sortOrder = 1;

  /**
   * Create a new instance.
   *
   * @param chnl  the channel to send
   */
  public HandInfoColumn(Channel chnl)
  {
    // The column shows DISPLAY_PROP rather than hand.index because the cell alternates between the
    // hand number (a Short) and an emoticon icon, hence the type Object.
    super(null, null, DISPLAY_PROP, Object.class, 32);

    laughIcon = i18n.getIcon("HandInfoColumn.laughIcon");
    clapIcon = i18n.getIcon("HandInfoColumn.clapIcon");
    confusedIcon = i18n.getIcon("HandInfoColumn.confusedIcon");
    angerIcon = i18n.getIcon("HandInfoColumn.angryIcon");

    setDescription(i18n.getString("HandInfoColumn.description"));
    setHeaderIcon(i18n.getIcon("HandInfoColumn.headerIcon"));
    setHeaderTooltip(i18n.getString("HandInfoColumn.columnTooltip"), false);
    setHeaderTooltip(i18n.getString("HandInfoColumn.columnTooltipChair"), true);

    channel = chnl;

    // Each tick flips showEmoticon and rewrites the display value of every client with an
    // emoticon, so those cells alternate between icon and hand number. It locks emoticons, as
    // setFlash does, so the set cannot change mid-iteration.
    flasher = new LightweightTimer(new Runnable()
    {
      public void run()
      {
        synchronized (emoticons)
        {
          showEmoticon = !showEmoticon;

          for (Iterator i = emoticons.iterator(); i.hasNext();)
          {
            ClientInfo ci = (ClientInfo) i.next();
            setDisplayProp(ci);
          }
        }
      }
    });
  }


  /**
   * Get the value to display for the specified client and group.
   * Returns the super class value unless the hand is zero.
   *
   * @param cinfo the client to use
   * @param group the sub group of clients
   * @return the value
   */
  public Object getValue(ClientInfo cinfo, ClientGroup group)
  {
    // A null client stands for the header row.
    if (cinfo == null)
      return (getHeaderIcon());

    Object value = super.getValue(cinfo, group);

    // A hand index of 0 means no raised hand and is shown as an empty cell rather than "0".
    return (value instanceof Short && ((Short) value).shortValue() == 0) ?
      null : value;
  }


  /**
   * Allow the column to add listeners to client properties.
   * Listens to the emotion and hand index properties of the clients and
   * initializes the display value of the visible clients.
   * <P>
   *
   * @param   clients  client list to add listeners to
   * @param   lst  listener to add
   */
  public void addListeners(ClientList clients,
                           PropertyChangeListener lst)
  {
    // The field is set before listeners are added, because propertyChange ignores events while it
    // is null.
    this.clients = clients;
    clients.addClientPropertyChangeListener(HandProtocol.EMOTION_PROPERTY, this);
    clients.addClientPropertyChangeListener(HandProtocol.PROPERTY, this);

    super.addListeners(clients, lst);

    // The listeners only report later changes, so clients already visible are initialised here.
    for (Iterator i = clients.visibleIterator(); i.hasNext();)
    {
      ClientInfo ci = (ClientInfo) i.next();
      setFlash(ci);
      setDisplayProp(ci);
    }
  }


  /**
   * Allow the column to remove listeners from client properties. This
   * job is normally performed when the column is removed from the info
   * columns list.
   *
   * @param   clients  client list to remove listeners from
   * @param listener   listener to remove
   */
  public void removeListeners(ClientList clients,
                              PropertyChangeListener listener)
  {
    clients.removeClientPropertyChangeListener(HandProtocol.EMOTION_PROPERTY,
      this);
    clients.removeClientPropertyChangeListener(HandProtocol.PROPERTY, this);
    super.removeListeners(clients, listener);
    // Cleared last, so any late property event is dropped by the null check in propertyChange.
    this.clients = null;
    // The timer stops with the listeners; addListeners starts it again for clients still showing
    // an emoticon.
    synchronized (emoticons)
    {
      emoticons.clear();
      flasher.cancel();
    }
  }


  /**
   * Handle a click of the mouse on a row with a value.
   *
   * @param ci info contained in the clicked row
   * @param chair <CODE>true</CODE> if the local user is chair
   */
  public void handleClick(ClientInfo ci, boolean chair)
  {
    // ignore if not chair

    if (!chair)
      return;

    int handIndex = HandProtocol.isHandRaised(ci) ? ci.getProperty(
      HandProtocol.PROPERTY, HandProtocol.NONE) : 0;

    // ignore if no raised hand for client

    if (handIndex == 0)
      return;

    // send lower hand message for that client

    ChannelDataEvent e =
      ChannelDataEvent.getInstance(this, (short) 0, HandProtocol.LOWER_HAND);

    try
    {
      DataOutputStream str = e.write();
      // The payload is the client address as one short, which HandProtocol.messageToString reads
      // back.
      str.writeShort(ci.getAddress());
      str.close();
    }
    catch (Exception ex)
    {
      Debug.exception(this, "handleClick", ex, true);
      // If the payload cannot be written, the event is disposed and no command is sent.
      e.dispose();

      return;
    }

    channel.onChannelData(e);
  }


  /**
   * Handle a click of the mouse in the header only.
   *
   * @param chair <CODE>true</CODE> if the local user is chair
   */
  public void handleHeaderClick(boolean chair)
  {
    // ignore if not chair

    if (!chair)
      return;

    // LOWER_ALL_HANDS carries no payload, so nothing is written.
    ChannelDataEvent e =
      ChannelDataEvent.getInstance(this, (short) 0,
      HandProtocol.LOWER_ALL_HANDS);

    channel.onChannelData(e);
  }


  /**
   * Handle a click of the mouse on a group title.
   *
   * @param cg the client group
   * @param chair true if the local user is chair
   */
  public void handleGroupClick(ClientGroup cg, boolean chair)
  {
    if (!chair)
      return;

    ChannelDataEvent e =
      ChannelDataEvent.getInstance(this, (short) 0,
      HandProtocol.LOWER_GROUP_HANDS);

    try
    {
      DataOutputStream str = e.write();
      // The group id is sent as one short, matching what messageToString reads.
      str.writeShort(cg.getGroupID());
      str.close();
    }
    catch (Exception ex)
    {
      Debug.exception(this, "handleGroupClick", ex, true);
      e.dispose();

      return;
    }

    channel.onChannelData(e);
  }


  /**
   * Handle a client property change event for the emotion or hand index
   * property.  Determines the client the property change is for and
   * updates its flashing and displayed value.
   *
   * @param e the property change event
   */
  public void propertyChange(PropertyChangeEvent e)
  {
    // The volatile field is read once, so a concurrent removeListeners cannot null it between the
    // check and the use.
    ClientList clist = clients;
    if (clist == null)
      return;

    // The event source is the property object; its owner's address finds the client.
    short addr = clist.getPropertyOwner(e.getSource());

    ClientInfo ci = clist.get(addr);
    if (ci == null)
      return;

    setFlash(ci);
    setDisplayProp(ci);
  }


  /**
   * Keeps the emoticons set matching each client's emotion. The timer runs exactly while the set
   * is non-empty: it starts on the first add and is cancelled when the last client leaves. A
   * client already present returns early, so the timer is not rescheduled.
   */
  private void setFlash(ClientInfo ci)
  {
    char emoticon = ci.getProperty(HandProtocol.EMOTION_PROPERTY,
      HandProtocol.EMOTION_NONE);

    if (emoticon == HandProtocol.EMOTION_NONE)
      synchronized (emoticons)
      {
        emoticons.remove(ci);

        if (emoticons.isEmpty())
          flasher.cancel();
      }
    else
      synchronized (emoticons)
      {
        if (emoticons.contains(ci))
          return;

        if (emoticons.isEmpty())
          flasher.scheduleEvery(300);

        emoticons.add(ci);
      }
  }


  /**
   * In the "on" phase of the flash, clients with an emoticon show its icon; otherwise the raw hand
   * index (a Short or null) is shown. An unrecognised emotion character leaves the cell empty
   * during that phase.
   */
  private void setDisplayProp(ClientInfo cinfo)
  {
    Object show = null;

    if (showEmoticon && emoticons.contains(cinfo))
    {
      char emoticon = cinfo.getProperty(HandProtocol.EMOTION_PROPERTY,
        HandProtocol.EMOTION_NONE);

      switch (emoticon)
      {
        // The client is still in the set while its emotion has been cleared but setFlash has not
        // yet run, so its hand number is shown.
        case HandProtocol.EMOTION_NONE:
          show = cinfo.getProperty(HandProtocol.PROPERTY);

          break;

        case HandProtocol.EMOTION_LAUGH:
          show = laughIcon;

          break;

        case HandProtocol.EMOTION_CLAP:
          show = clapIcon;

          break;

        case HandProtocol.EMOTION_CONFUSED:
          show = confusedIcon;

          break;

        case HandProtocol.EMOTION_ANGRY:
          show = angerIcon;

          break;

        default:
          break;
      }
    }
    else
      show = cinfo.getProperty(HandProtocol.PROPERTY);

    // DISPLAY_PROP is the property this column was built on, so writing it is what updates the
    // cell.
    cinfo.setProperty(DISPLAY_PROP, show);
  }

  // *************************************************************************
  // SortableInfoColumn implementation
  // *************************************************************************

  /**
   * Returns the clients ordered by the order in which their hands were
   * raised, followed by the clients without a raised hand.
   */
  public synchronized Iterator getSortedIterator(ClientList clientList,
    Iterator currentSortedIterator)
  {
    // With no prior ordering, the visible client list order is used.
    if (currentSortedIterator == null)
      currentSortedIterator = clientList.visibleIterator();

    TreeMap treeMap = new TreeMap(numberComparator);
    // Clients without a raised hand get keys from the visible count upward, so they sort after the
    // raised hands and keep their incoming order. For example, with 5 visible clients and hands 1
    // and 2 raised, the other three get keys 5, 6 and 7.
    short startIndexNotRaised = (short) clientList.getVisibleSize();

    // For hand score == 0 use the client list order as the search index

    for (Iterator it = currentSortedIterator; it.hasNext();)
    {
      ClientInfo ci = (ClientInfo) it.next();
      Object handRaised = ci.getProperty(HandProtocol.PROPERTY);
      Short raiseOrder = null;

      if (handRaised instanceof Short)
        raiseOrder = (Short) handRaised;

      if (raiseOrder == null || raiseOrder.shortValue() == 0)
      {
        raiseOrder = new Short(startIndexNotRaised);
        startIndexNotRaised++;
      }

      treeMap.put(raiseOrder, ci);
    }

    // The iterator walks a new map built on this call, not the live client list.
    return treeMap.values().iterator();
  }


  /**
   * Adds an property change listener that will notify when to perform a re-sort
   * to the client list.
   *
   * @param clients  the clients to sort
   * @param listener  the listener for any property changes that would cause a
   * sort
   */
  public void addSortPropertyChangeListener(ClientList clients,
                                            PropertyChangeListener listener)
  {
    // Re-sort the list when COUNT_PROPERTY changes.

    clients.addPropertyChangeListener(HandProtocol.COUNT_PROPERTY, (byte) 1,
      listener);
  }


  /**
   * Removes an property change listener to end notification when to perform a
   * re-sort to the client list.
   *
   * @param clients the client list needing sorting
   * @param listener the listener that can prompt a sort
   */
  public void removeSortPropertyChangeListener(ClientList clients,
                                               PropertyChangeListener listener)
  {
    // The property name and byte must match those used when the listener was added for it to be
    // removed.
    clients.removePropertyChangeListener(HandProtocol.COUNT_PROPERTY,
      (byte) 1, listener);
  }


  public void setSortOrder(int sortOrder)
  {
    this.sortOrder = sortOrder;
  }


  public int getSortOrder()
  {
    return sortOrder;
  }


  public boolean isDefaultSortColumn()
  {
    return true;
  }


  public String getSortDescription()
  {
    return i18n.getString("HandInfoColumn.sortDescription");
  }


  public boolean isEnabled()
  {
    return true;
  }
}
