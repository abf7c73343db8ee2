/*
 * Shows each client's place on the hand list in a user info column and lets the chair lower hands
 * by clicking. While a client has an emotion set, the cell alternates between that emotion's icon
 * and the hand position. addListeners stores the client list and subscribes to hand and emotion
 * property changes. Each change goes through propertyChange, which publishes a hand-up, hand-down
 * or emotion message, updates the flashing set in setFlash, and writes the value to show into
 * DISPLAY_PROP in setDisplayProp. A timer flips the flash phase and rewrites DISPLAY_PROP for
 * every flashing client; the emoticons set is the lock for this shared state. Clicks send
 * LOWER_HAND, LOWER_GROUP_HANDS or LOWER_ALL_HANDS events to the channel, and getSortedIterator
 * orders clients with raised hands by their list position, ahead of those without one.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.groupware.module.PropertyInfoColumn;
import com.dormelio.groupware.module.SortableInfoColumn;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.NumberComparator;
import com.dormelio.util.ShortList;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.ImageIcon;

/**
 * HandInfoColumn is the user information module column for hand information.
 */
public class HandInfoColumn
   extends    PropertyInfoColumn
   implements PropertyChangeListener, SortableInfoColumn
{
   static final String      DISPLAY_PROP     = "hand.display";
   /**
    * Set by addListeners and cleared by removeListeners; propertyChange copies it to a local
    * first, so a concurrent removal cannot turn it null partway through a handler.
    */
   volatile ClientList      clients;
   Channel                  channel;
   I18n                     i18n             = I18n.create(this);
   /**
    * Flash phase, flipped on each timer tick: when true, clients in emoticons show their icon;
    * when false, they show their hand position.
    */
   boolean                  showEmoticon     = false;
   LightweightTimer         flasher;
   /**
    * Clients whose emotion is not EMOTION_NONE. The timer runs only while this set is non-empty,
    * and code synchronizes on the set to toggle the phase and to start or stop the timer.
    */
   HashSet                  emoticons        = new HashSet();
   ImageIcon                laughIcon;
   ImageIcon                clapIcon;
   ImageIcon                confusedIcon;
   ImageIcon                angerIcon;

   NumberComparator         numberComparator = new NumberComparator(true);
   private int              sortOrder        = 1;
   private HandPublisher    msgPublisher;

   /**
    * Creates the hand column.
    *
    * @param chnl the hand channel used to send chair commands.
    * @param pub the publisher for hand and emoticon messages.
    */
   public HandInfoColumn(Channel chnl, HandPublisher pub)
   {
      // The value type is Object because DISPLAY_PROP can hold either a Short or an ImageIcon.
      super(null, null, DISPLAY_PROP, Object.class, 32);
      setColOrderHint(10);
      this.msgPublisher = pub;

      laughIcon     = i18n.getIcon("HandInfoColumn.laughIcon");
      clapIcon      = i18n.getIcon("HandInfoColumn.clapIcon");
      confusedIcon  = i18n.getIcon("HandInfoColumn.confusedIcon");
      angerIcon     = i18n.getIcon("HandInfoColumn.angryIcon");

      setDescription(i18n.getString(StringsProperties.HANDINFOCOLUMN_DESCRIPTION));
      setHeaderIcon(i18n.getIcon("HandInfoColumn.headerIcon"));
      setHeaderTooltip(
            i18n.getString(StringsProperties.HANDINFOCOLUMN_COLUMNTOOLTIP), false);
      setHeaderTooltip(
            i18n.getString(StringsProperties.HANDINFOCOLUMN_COLUMNTOOLTIPCHAIR), true);

      channel = chnl;
      // On each tick the phase flips and every flashing client's display value is recomputed, so
      // each cell alternates between icon and position. The lock keeps setFlash from changing the
      // set during iteration.
      flasher = new LightweightTimer(new Runnable()
      {
         public void run()
         {
            synchronized (emoticons)
            {
               showEmoticon = !showEmoticon;

               Iterator i = emoticons.iterator();

               while (i.hasNext())
               {
                  ClientInfo ci = (ClientInfo)i.next();
                  setDisplayProp(ci);
               }
            }
         }
      });
   }

   /**
    * Returns the value shown in the column.
    *
    * @param ci the clientinfo for the user.
    * @param cg the client group.
    *
    * @return object representing the value of the icon or next queue position.
    */
   public Object getValue(
      ClientInfo ci,
      ClientGroup cg
   )
   {
      // A null client is a request for the header cell.
      if (ci == null)
         return getHeaderIcon();

      Object value = super.getValue(ci, cg);

      // A position of 0 (NONE) means the hand is down, so the cell is shown empty instead of "0".
      if (value instanceof Short && ((Short)value).shortValue() == 0)
         return null;

      return value;
   }

   public void addListeners(
      ClientList       clients,
      PropertyChangeListener lst
   )
   {
      // Listeners are registered before the sweep below. setFlash runs before setDisplayProp so
      // that set membership is in place when the display value is computed. The sweep also starts
      // the timer if any visible client already has an emotion.
      this.clients = clients;
      clients.addClientPropertyChangeListener(HandProtocol.EMOTION_PROPERTY, this);
      clients.addClientPropertyChangeListener(HandProtocol.PROPERTY, this);
      super.addListeners(clients, lst);
      Iterator i = clients.visibleIterator();
      while (i.hasNext())
      {
         ClientInfo ci = (ClientInfo)i.next();
         setFlash(ci);
         setDisplayProp(ci);
      }
   }

   public void removeListeners(
      ClientList       clients,
      PropertyChangeListener lst
   )
   {
      clients.removeClientPropertyChangeListener(HandProtocol.EMOTION_PROPERTY, this);
      clients.removeClientPropertyChangeListener(HandProtocol.PROPERTY, this);
      super.removeListeners(clients, lst);
      // With clients null, any later propertyChange returns at once.
      this.clients = null;
      // The timer stops with the listeners; addListeners starts it again for clients still
      // showing an emoticon.
      synchronized (emoticons)
      {
         emoticons.clear();
         flasher.cancel();
      }
   }

   public void handleClick(ClientInfo ci, boolean chair)
   {
      if (!chair)
         return;

      // Lowering applies only to a client whose hand is up, so a chair click on an empty cell
      // sends nothing.
      if (!HandProtocol.isHandRaised(ci))
         return;

      // The event carries LOWER_HAND with a single short payload: the target client's address.
      ChannelDataEvent e = ChannelDataEvent.getInstance(this, HandProtocol.NONE,
                                                        HandProtocol.LOWER_HAND);

      try
      {
         DataOutputStream out = e.write();

         out.writeShort(ci.getAddress());
         out.close();
      }
      catch (Exception ex)
      {
         // If writing fails, the event is logged and disposed, and nothing reaches the channel.
         LogSupport.exception(this, "handleClick", ex, true);
         e.dispose();

         return;
      }

      channel.onChannelData(e);

   }

   public void handleGroupClick(ClientGroup cg, boolean chair)
   {
      if (!chair)
         return;

      ChannelDataEvent e =
         ChannelDataEvent.getInstance(this, HandProtocol.NONE,
                                      HandProtocol.LOWER_GROUP_HANDS);

      try
      {
         DataOutputStream out = e.write();

         // The payload is the group id, which receivers read as one short.
         out.writeShort(cg.getGroupID());
         out.close();
      }
      catch (Exception ex)
      {
         LogSupport.exception(this, "handleGroupClick", ex, true);
         e.dispose();

         return;
      }

      channel.onChannelData(e);
   }

   public void handleHeaderClick(boolean chair)
   {
      // If you are the chair, you can click the header to lower all hands.
      if (!chair)
         return;

      // LOWER_ALL_HANDS carries no payload; HandProtocol.messageToString reads an argument only
      // for LOWER_HAND and LOWER_GROUP_HANDS.
      ChannelDataEvent e = ChannelDataEvent.getInstance(this, HandProtocol.NONE,
                                                        HandProtocol.LOWER_ALL_HANDS);

      channel.onChannelData(e);
   }

   /**
    * Property change handler. Called when a client's hand or emotion property
    * changes; publishes the matching message and updates the displayed value.
    *
    * @param e Fired property change event.
    *
    */
   public void propertyChange(PropertyChangeEvent e)
   {
      ClientList clist = clients;

      if (clist == null)
         return;

      // Maps the property object that fired back to its owning client; an unknown owner ends the
      // handler.
      short      addr = clist.getPropertyOwner(e.getSource());
      ClientInfo ci   = clist.get(addr);

      if (ci == null)
         return;

      if (e.getPropertyName().equals(HandProtocol.EMOTION_PROPERTY))
         sendEmoticonRouterMessage(ci);

      // The hand and emotion checks are independent, but the display is refreshed below for either
      // property, since both feed the shown value.
      if (e.getPropertyName().equals(HandProtocol.PROPERTY))
         sendHandStateRouterMessage(ci, (Short)e.getOldValue(), (Short)e.getNewValue());

      setFlash(ci);
      setDisplayProp(ci);
   }

   private void sendHandStateRouterMessage(ClientInfo ci, Short oldValue,
                                           Short newValue)
   {
      // A missing value counts as 0, the NONE position.
      short oldVal = oldValue == null ? 0 : oldValue.shortValue();
      short newVal = newValue == null ? 0 : newValue.shortValue();

      if (!ci.isVisible())
      {
         // don't send messages for invisible clients.
         return;
      }

      // Only transitions into or out of the hand list publish. For example, 0→3 sends hand-up and
      // 3→0 sends hand-down, but 2→1, when someone above leaves the list, sends nothing.
      if (oldVal == HandProtocol.NONE && newVal > HandProtocol.NONE)
         msgPublisher.sendHandUpMessage(ci.getDisplayName(), ci.isMe());
      else if (oldVal > HandProtocol.NONE && newVal == HandProtocol.NONE)
         msgPublisher.sendHandDownMessage(ci.getDisplayName(), ci.isMe());
   }

   /**
    * Clearing an emotion to EMOTION_NONE, or any other character, publishes nothing.
    */
   private void sendEmoticonRouterMessage(ClientInfo ci)
   {
      char emoticon = ci.getProperty(HandProtocol.EMOTION_PROPERTY,
                                     HandProtocol.EMOTION_NONE);

      switch (emoticon)
      {
         case HandProtocol.EMOTION_CONFUSED:
            msgPublisher.sendConfusedMessage(ci.getDisplayName(), ci.isMe());
            break;
         case HandProtocol.EMOTION_ANGRY:
            msgPublisher.sendAngryMessage(ci.getDisplayName(), ci.isMe());
            break;
         case HandProtocol.EMOTION_CLAP:
            msgPublisher.sendClapMessage(ci.getDisplayName(), ci.isMe());
            break;
         case HandProtocol.EMOTION_LAUGH:
            msgPublisher.sendLaughMessage(ci.getDisplayName(), ci.isMe());
            break;
         case HandProtocol.EMOTION_NONE:
         default:
            break;
      }
   }

   /**
    * The 300 ms timer starts only when the first client joins the set and is cancelled when the
    * last one leaves. The contains check keeps repeated changes from rescheduling it.
    */
   private void setFlash(ClientInfo ci)
   {
      char emoticon = ci.getProperty(HandProtocol.EMOTION_PROPERTY,
                                     HandProtocol.EMOTION_NONE);

      if (emoticon == HandProtocol.EMOTION_NONE)
      {
         synchronized (emoticons)
         {
            emoticons.remove(ci);

            if (emoticons.isEmpty())
               flasher.cancel();
         }
      }
      else
         synchronized (emoticons)
         {
            if (!emoticons.contains(ci))
            {
               if (emoticons.isEmpty())
                  flasher.scheduleEvery(300L);

               emoticons.add(ci);
            }
         }
   }

   /**
    * Example: a client with EMOTION_CLAP in the set shows clapIcon in the on phase and its hand
    * position in the off phase. An unrecognised emotion character in the on phase shows null, an
    * empty cell.
    */
   private void setDisplayProp(ClientInfo ci)
   {
      Object show = null;

      if (showEmoticon && emoticons.contains(ci))
      {
         char emoticon = ci.getProperty(HandProtocol.EMOTION_PROPERTY,
                                        HandProtocol.EMOTION_NONE);

         switch (emoticon)
         {
            case HandProtocol.EMOTION_CONFUSED:
               show = confusedIcon;
               break;

            case HandProtocol.EMOTION_ANGRY:
               show = angerIcon;
               break;

            case HandProtocol.EMOTION_CLAP:
               show = clapIcon;
               break;

            case HandProtocol.EMOTION_LAUGH:
               show = laughIcon;
               break;

            case HandProtocol.EMOTION_NONE:
               show = ci.getProperty(HandProtocol.PROPERTY);
               break;

            default:
               break;
         }
      }
      else
         show = ci.getProperty(HandProtocol.PROPERTY);

      ci.setProperty(DISPLAY_PROP, show);
   }

   /* (non-Javadoc)
    * @see com.dormelio.groupware.module.SortableInfoColumn#getSortedIterator(com.dormelio.jinx.ClientList, java.util.Iterator)
    */
   public synchronized Iterator getSortedIterator(ClientList clientList,
                                                  Iterator currentSortedIterator)
   {
      // Without an existing order, the method starts from the visible clients.
      if (currentSortedIterator == null)
         currentSortedIterator = clientList.visibleIterator();

      TreeMap            treeMap               = new TreeMap(numberComparator);
      // Clients without a raised hand get keys counting up from the visible-client count, so each
      // key is distinct; TreeMap.put replaces an entry that has an equal key. Example: with 5
      // visible clients, B at position 1, A at 2, and C and D down, the keys are 1, 2, 5 and 6,
      // ordered by numberComparator.
      short              startIndexNotRaised   = (short)clientList.getVisibleSize();
      Iterator           it                    = currentSortedIterator;

      while (it.hasNext())
      {
         ClientInfo ci        = (ClientInfo)it.next();
         Object     handRaised = ci.getProperty(HandProtocol.PROPERTY);
         Short      raiseOrder = null;

         if (handRaised instanceof Short)
            raiseOrder = (Short)handRaised;

         if (raiseOrder == null || raiseOrder.shortValue() == 0)
         {
            // for users without a raised hand, use a unique key beyond
            // the visible client count.
            raiseOrder = ShortList.get(startIndexNotRaised);
            startIndexNotRaised++;
         }

         treeMap.put(raiseOrder, ci);
      }

      return treeMap.values().iterator();
   }

   @Override
   public void addSortPropertyChangeListener(ClientList clients, PropertyChangeListener listener)
   {
      // Subscribing to the raised-hand count re-sorts the column whenever the number of raised
      // hands changes.
      clients.addPropertyChangeListener(HandProtocol.COUNT_PROPERTY, (byte) 1, listener);
   }

   @Override
   public void removeSortPropertyChangeListener(ClientList clients, PropertyChangeListener listener)
   {
      clients.removePropertyChangeListener(HandProtocol.COUNT_PROPERTY, (byte) 1, listener);
   }

   public void setSortOrder(int sortOrder)
   {
      this.sortOrder = sortOrder;
   }

   public int getSortOrder()
   {
      return sortOrder;
   }

   @Override
   public boolean isDefaultSortColumn()
   {
      // This column is the sort used when no other column has been chosen.
      return true;
   }

	@Override
	public boolean isEnabled()
	{
		return true;
	}
}
