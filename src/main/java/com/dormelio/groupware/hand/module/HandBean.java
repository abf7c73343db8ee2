/*
 * A singleton Swing panel that links the local user's hand and emoticon actions to a terminal's
 * channel and client list. The constructor installs a HandProtocol on the terminal, registers this
 * bean as its protocol property, channel and channel-data listener, and subscribes to client list
 * events. It also announces three notification paths. Outgoing actions build ChannelDataEvent
 * messages with type bytes 1 (raise), 2 (lower, carrying an address) and 3 (lower all) and fire
 * them through the terminal. Incoming property changes are run on the Swing thread through
 * invokeLater. There, changes to a hand index fire notifications, start the chair's flash and
 * publish hand up or down messages. dispose sets clients to null, and the deferred runnables check
 * for that.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.hand.HandDebug;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;

import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * HandBean passes on all hand related events to the module, terminal, or client list.
 */
@Singleton
public class HandBean extends JPanel
   implements
      PropertyChangeListener,
      ClientListener,
      ChannelListener,
      ChannelDataListener
{
   private static final long serialVersionUID = 1L;

   /**
    * These three paths are announced to the broker in setUpNotifications and sent through
    * fireNotification when the local hand rises or falls, or when another client raises a hand
    * while this user is chair.
    */
   public static final String ALARM_NOTICE = "/hand/notice/alarm";
   public static final String MY_HAND_UP_NOTICE = "/hand/notice/myHandUp";
   public static final String MY_HAND_DOWN_NOTICE = "/hand/notice/myHandDown";

   static final Integer ZERO = new Integer(0);

   // Fields
   private HandModule handModule = null;

   private JinxTerminal terminal; // Our Jinx Terminal Reference

   private ClientList clients; // Our Client List
   /**
    * This local flag is set true as soon as a raise message is fired, before any reply. It is
    * cleared by lowerHand, by lowerAllHands, and when the local client's hand.index drops to 0.
    * isHandRaised returns it.
    */
   private boolean handRaised = false;
   /**
    * Created lazily by flashOn. Every 500 ms it flips flashState between 0 and 1. flashOff stops
    * it and forces the state back to 0.
    */
   Timer hStatusTimer = null;
   /**
    * Slot 0 of each array is reloaded from the look-and-feel button colours on every flashOn and
    * flashOff call.
    */
   Color flashBG[] = new Color[2];
   Color flashFG[] = new Color[2];
   int flashState = 0; // State of the button

   /**
    * Created on the first setEmotion call and then reused, so each later call reschedules the same
    * reset runnable.
    */
   LightweightTimer emotionTimer = null;

   // Storage
   String handsRaisedStr = null;
   String participantCountStr = null;
   String participantsCountStr = null;

   /**
    * Kept in step with the client list property "hand.notifyOnJoin" by setAutoRaise. Read when the
    * channel comes back up to decide whether to raise the hand automatically.
    */
   private boolean raiseOnJoin = false;

   private FeatureBroker broker;
   private ChairProtocol chairProtocol;
   private HandPublisher msgPublisher;

   /**
    * Guice runs the init methods below after this constructor. chairProtocol and msgPublisher are
    * therefore still null while listeners are registered here; the handlers that use them run
    * later through invokeLater.
    */
   @Inject
   public HandBean(HandModule handModule, JinxTerminal terminal,
      FeatureBroker broker)
   {
      this.handModule = handModule;

      terminal.setProtocol(new HandProtocol());
      terminal.addProtocolPropertyListeners(HandBean.this);
      terminal.createChannels(this, this);
      this.terminal = terminal;

      this.broker = broker;

      // Listen to the client list
      clients = this.terminal.getClientList();
      clients.addClientListener(this);
      clients.addPropertyChangeListener("chair", this);
      clients.addPropertyChangeListener("Label.session", this);

      // Cache the string keys
      handsRaisedStr = "HandBean.nHandsRaised2";
      participantCountStr = "HandBean.participantCount2";
      participantsCountStr = "HandBean.participantsCount2";
      setUpNotifications();
   }

   @Inject
   public void initChairProtocol(ChairProtocol chairProtocol)
   {
      this.chairProtocol = chairProtocol;
   }

   @Inject
   public void initHandPublisher(HandPublisher msgPublisher)
   {
      this.msgPublisher = msgPublisher;
   }

   /**
    * Action Listener for Emotion Menu
    */
   class EmotionListener implements ActionListener
   {
      char which;

      public EmotionListener(char which)
      {
         this.which = which;
      }

      public void actionPerformed(ActionEvent e)
      {
         setEmotion(which);
      }
   }

   /**
    * After clients is set to null, queued runnables that check it (property changes, client
    * removal, emoticon reset) return or skip their work instead of touching the list.
    */
   public void dispose()
   {
      terminal.removeProtocolPropertyListeners(this);
      clients.removePropertyChangeListener("chair", this);
      clients.removePropertyChangeListener("Label.session", this);

      clients.removeClientListener(this);
      clients = null;
   }

   private void setUpNotifications()
   {
      broker.announceNotification(this, ALARM_NOTICE);
      broker.announceNotification(this, MY_HAND_UP_NOTICE);
      broker.announceNotification(this, MY_HAND_DOWN_NOTICE);
   }

   private void fireNotification(String path, String msg)
   {
      // Each notification is stamped with the local client's session time, so receivers can order
      // it against other session events.
      long ts = terminal.getClient().getSessionTime();
      broker.sendNotification(this, path, msg, ts);
   }

   /**
    * The user has toggled the hand. Lower it if it is raised, otherwise raise it.
    */
   void raiseHand_actionPerformed(ActionEvent e)
   {
      // The toggle reads the raised state from the client's own properties through HandProtocol,
      // not from the local handRaised flag. It does nothing before the local client exists.
      ClientInfo me = clients.getMyClient();
      if (me == null)
         return;

      if (HandProtocol.isHandRaised(me))
         lowerHand(me);
      else
         raiseHand();
   }

   /**
    * Raise the hand
    */
   void raiseHand()
   {
      // Create the hand request packet
      sendRaiseHandMessage();
      if (HandProtocol.DEBUG.show())
         System.out.println("Hand: Raising Hand");
   }

   /**
    * Lower the hand
    */
   void lowerHand(ClientInfo whom)
   {
      if (whom == null)
         return;

      // Create the lowerHandMessage
      ChannelDataEvent msg = ChannelDataEvent.getInstance(this, (short) 0, (byte) 2);

      try
      {
         DataOutputStream str = msg.write();
         str.writeShort(whom.getAddress());
         str.close();
      }
      catch (Exception ex)
      {
         // If writing the payload fails, the event is disposed and never fired, and handRaised
         // stays unchanged.
         LogSupport.exception(this, "lowerHand", ex, true);
         msg.dispose();
         return;
      }

      // Fire the channel data event to the terminal
      terminal.fireChannelData(msg);
      handRaised = false;
      if (HandProtocol.DEBUG.show())
         System.out.println("Hand: Lower Hand Button Pressed");
   }

   /**
    * Globally Lower All The Hands
    */
   void lowerAllHands()
   {
      // Only the chair may lower every hand; for anyone else the call returns silently. Type 3
      // carries no payload.
      Chair chair = chairProtocol.fetchChair(clients);
      if (!chair.isMe())
         return;

      // Create The Message
      ChannelDataEvent msg = ChannelDataEvent.getInstance(this, (short) 0, (byte) 3);

      // Fire The Message
      terminal.fireChannelData(msg);
      handRaised = false;
      if (HandProtocol.DEBUG.show())
         System.out.println("Hand: All Hands Lowered");
   }

   /**
    * Sets the local emoticon for the given request index and schedules its reset.
    */
   void setEmotion(int request)
   {
      ClientInfo me = clients.getMyClient();
      if (me == null)
         return;

      // Update our emoticon and set the timer
      char which = ' ';
      // Requests 0 to 8 map to the characters that HandEmoticonAnnotations turns back into
      // annotation values 0 to 8. For example, request 3 becomes 'c', which becomes value 3 with a
      // clap message. Any other request leaves ' ', which clears the emoticon.
      switch (request)
      {
         case 0:
            which = ' ';
            break;
         case 1:
            which = ')';
            break;
         case 2:
            which = 'l';
            break;
         case 3:
            which = 'c';
            break;
         case 4:
            which = '?';
            break;
         case 5:
            which = 'p';
            break;
         case 6:
            which = 'a';
            break;
         case 7:
            which = 's';
            break;
         case 8:
            which = 'f';
            break;
      }

      // HandEmoticonAnnotations listens for changes to this client property and turns them into a
      // session annotation.
      me.setProperty("hand.emotion", which);

      // Initialize the timer on demand
      if (emotionTimer == null)
         emotionTimer = new LightweightTimer(new Runnable()
         {
            public void run()
            {
               // dispose() clears clients when the module detaches.
               ClientInfo me = (clients == null ? null : clients.getMyClient());
               if (HandDebug.EMOTICON.show())
                  LogSupport.message(this, "run", "Emoticon Reset Timer - me = " + me);
               if (HandProtocol.DEBUG.show())
                  System.out.println("Hand: Emotion Reset.");

               if (me != null)
                  me.setProperty("hand.emotion", ' ');
            }
         });

      // Schedule the Reset.
      if (HandProtocol.DEBUG.show())
         System.out.println("Hand: Emotion Set: " + which);
      // Five seconds after the last setEmotion call, the runnable resets the emoticon to ' '.
      emotionTimer.scheduleIn(5000L);
   }

   /**
    * Turns on the flash and updates the state
    */
   private void flashOn()
   {
      flashBG[0] = UIManager.getColor("Button.background");
      flashFG[0] = UIManager.getColor("Button.foreground");

      // Begin the timer cycle
      if (hStatusTimer == null)
      {
         hStatusTimer = new Timer(500, new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // 1 - flashState switches between 0 and 1 on each tick.
               flashState = 1 - flashState;
            }
         });
      }

      // The timer is started only if it is not already running, so repeated alarms from several
      // raised hands share one flash cycle.
      if (hStatusTimer.isRunning() == false)
         hStatusTimer.start();
      if (HandProtocol.DEBUG.show())
         System.out.println("Hand: Flash On");
   }

   /**
    * Turns off the flash and updates the state
    */
   private void flashOff()
   {
      flashBG[0] = UIManager.getColor("Button.background");
      flashFG[0] = UIManager.getColor("Button.foreground");

      // End the timer cycle
      if ((hStatusTimer != null) && (hStatusTimer.isRunning()))
      {
         hStatusTimer.stop();
      }
      if (HandProtocol.DEBUG.show())
         System.out.println("Hand: Flash Off");
      // The state is reset so that the next flashOn starts from state 0.
      flashState = 0;
   }

   /**
    * Sets the status of the label indicating the number of hands raised and the number of participants.
    */
   void setStatusText(int nHands, int nParticipants)
   {
   }

   public void propertyChange(PropertyChangeEvent e)
   {
      if (GroupwareDebug.EVENTS.show())
      {
         LogSupport.message(
               this,
               "onPropertyChange",
               e.getPropertyName() + ": " + e.getOldValue() + "->"
                     + e.getNewValue());
      }

      // The local class captures the event so it can be handled later on the Swing thread.
      class PropertyChangeUI implements Runnable
      {
         PropertyChangeEvent e;

         public PropertyChangeUI(PropertyChangeEvent event)
         {
            e = event;
         }

         public void run()
         {
            if (clients == null)
            {
               return;
            }

            // The owning client is found by address. ci may be null; the hand.count branch does
            // not use it, and the hand.index branch returns early when it is null.
            short addr = clients.getPropertyOwner(e.getSource());
            ClientInfo ci = clients.get(addr);

            String prop = e.getPropertyName();
            if (prop.equals("hand.count"))
            {
               // hand.count is a list-wide property that defaults to 0. The flash stops only when
               // the count reaches 0 and a timer has been created.
               int nHands = clients.getProperty("hand.count", (short) 0);
               int nParticipants = clients.getVisibleSize();

               // Update the hand count... and if zero, turn the flashing
               // off
               if (HandProtocol.DEBUG.show())
                  System.out.println("Hand: Count Property Changed: nHands="
                        + nHands + " - nParticipants=" + nParticipants);
               if ((nHands == 0) && (hStatusTimer != null))
               {
                  flashOff();
               }

               setStatusText(nHands, nParticipants);
            }
            else if (prop.equals("hand.index"))
            {
               // hand.index values must be Short or null; null is read as 0, which means no hand
               // is raised.
               Short old = (Short) e.getOldValue();
               Short value = (Short) e.getNewValue();

               short from = (old == null ? 0 : old.shortValue());
               short to = (value == null ? 0 : value.shortValue());

               Chair chair = chairProtocol.fetchChair(clients);

               if (ci == null)
                  return;

               // Only a change between 0 and a positive index counts. A change such as 2 to 1,
               // when someone ahead lowers a hand, fires no notification here and no message in
               // sendHandStateRouterMessage.
               if (from > 0 && to == 0)
               {
                  // Hand raise indicator off
                  if (ci == clients.getMyClient())
                  {
                     handRaised = false;
                     handModule.updateFeatures();
                     fireNotification(MY_HAND_DOWN_NOTICE, "");
                     if (HandProtocol.DEBUG.show())
                        System.out.println("Hand: Hand Status Changed. Lowering Hand");
                  }
               }
               else if (from == 0 && to > 0)
               {
                  // The local user's own raise sends only the hand-up notice. A raise by someone
                  // else starts the flash and the alarm only when this user is the chair.
                  if (ci == clients.getMyClient())
                  {
                     fireNotification(MY_HAND_UP_NOTICE, "");
                     if (HandProtocol.DEBUG.show())
                        System.out.println("Hand: Hand Status Changed. Raising Hand");
                  }
                  else if (chair.isMe())
                  {
                     flashOn();
                     fireNotification(ALARM_NOTICE, "");
                  }
               }
               // This runs for every client whose index changed, the local one included, after the
               // notification logic above.
               sendHandStateRouterMessage(ci, old, value);
            }
            else if (prop.equals("hand.notifyOnJoin"))
            {
               if (e.getNewValue() instanceof Boolean)
               {
                  // Non-Boolean values are ignored, but the features are refreshed in either case.
                  boolean autoRaiseHand = (Boolean) e.getNewValue();
                  setAutoRaise(autoRaiseHand);
               }
               handModule.updateFeatures();
            }
         }
      }

      SwingRunnerSupport.invokeLater(new PropertyChangeUI(e));
   }

   /**
    * Publishes hand up/down messages for visible clients.
    */
   private void sendHandStateRouterMessage(ClientInfo ci, Short oldValue,
      Short newValue)
   {
      short oldVal = (oldValue == null ? 0 : oldValue.shortValue());
      short newVal = (newValue == null ? 0 : newValue.shortValue());

      if (!ci.isVisible())
      {
         return;
      }

      if (oldVal == 0 && newVal > 0)
      {
         msgPublisher.sendHandUpMessage(ci.getDisplayName(), ci.isMe());
      }
      else if (oldVal > 0 && newVal == 0)
      {
         msgPublisher.sendHandDownMessage(ci.getDisplayName(), ci.isMe());
      }
   }

   /**
    * Add client notification
    */
   public void onAddClient(ClientEvent e)
   {
      // The counts are recomputed on the Swing thread after a participant joins.
      SwingRunnerSupport.invokeLater(new Runnable()
      {
         public void run()
         {
            int nHands = clients.getProperty("hand.count", (short) 0);
            int nParticipants = clients.getVisibleSize();
            setStatusText(nHands, nParticipants);
         }
      });
   }

   /**
    * Participant went byebye
    */
   public void onRemoveClient(ClientEvent e)
   {
      SwingRunnerSupport.invokeLater(new Runnable()
      {
         public void run()
         {
            int nHands = 0;
            int nParticipants = 0;

            // A removal may arrive after dispose, so the counts fall back to 0 when the client
            // list is gone.
            if (clients != null)
            {
               nHands = clients.getProperty("hand.count", (short) 0);
               nParticipants = clients.getVisibleSize();
            }

            setStatusText(nHands, nParticipants);
         }
      });
   }

   /**
    * When the channel goes down only logs it; when it comes back up, refreshes the status and raises the hand if
    * raise on join is enabled.
    */
   public void channelStateChanged(ChannelEvent event)
   {

      // Channel going down?
      if (event.getState() == 2)
      {
         SwingRunnerSupport.invokeLater(new Runnable()
         {
            public void run()
            {
               if (HandProtocol.DEBUG.show())
                  LogSupport.message("HandBean - channelStateChanged. Channel going down");
            }
         });

      }
      // Ahh, it's coming back up
      else
      {
         SwingRunnerSupport.invokeLater(new Runnable()
         {
            public void run()
            {
               if (HandProtocol.DEBUG.show())
                  LogSupport.message("HandBean - channelStateChanged. Channel going up");

               // Reset the string keys
               handsRaisedStr = "HandBean.nHandsRaised2";
               participantCountStr = "HandBean.participantCount2";
               participantsCountStr = "HandBean.participantsCount2";

               // Reset the counts
               int nHands = clients.getProperty("hand.count", (short) 0);
               int nParticipants = clients.getVisibleSize();

               setStatusText(nHands, nParticipants);

               // If the 'raise on join' is enabled - do it!
               if (raiseOnJoin)
               {
                  if (HandProtocol.DEBUG.show())
                     LogSupport.message("HandBean - channelStateChanged. raiseOnJoin set: Raising Hand");
                  // Raise-on-join goes through the module's hand feature rather than calling
                  // raiseHand directly, and updateFeatures runs afterwards either way.
                  handModule.setHandFeatureValue(true);
               }

               // And then update
               handModule.updateFeatures();
            }
         });
      }
   }

   private void sendRaiseHandMessage()
   {
      // Type 1 carries no payload; the terminal sends it as the local client's own raise request.
      ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
            (short) 0, (byte) 1);

      terminal.fireChannelData(msg);
      handRaised = true;
   }

   /**
    * Return current state of raise on entry feature
    * 
    * @return true if raised on join.
    */
   public boolean isRaiseOnJoinEnabled()
   {
      return raiseOnJoin;
   }

   /**
    * Turn on/off auto raise of hand when joining meeting
    * 
    * @param autoRaise - current state of raise auto raise request
    */
   public void setAutoRaise(boolean autoRaise)
   {
      raiseOnJoin = autoRaise;
      // The client list property "hand.notifyOnJoin" is written here; the handler in
      // propertyChange reads the same property and calls back into this method.
      clients.setProperty("hand.notifyOnJoin", raiseOnJoin);
      if (HandProtocol.DEBUG.show())
      {
         System.out.println("HandBean.setAutoRaise():"
               + " Raise Hand on Entry state changed; State=" + autoRaise);
      }
   }

   /**
    * Return current ClientList being used.
    * 
    * @return current ClientList being used.
    */
   public ClientList getClients()
   {
      return clients;
   }

   /**
    * Return current JinxTerminal being used.
    * 
    * @return current JinxTerminal being used.
    */
   public JinxTerminal getTerminal()
   {
      return (terminal);
   }

   public void onChannelData(ChannelDataEvent event)
   {
      System.out.println("Hand: onChannelData **********NOT IMPLEMENTED***");
   }

   public boolean isHandRaised()
   {
      return handRaised;
   }
}
