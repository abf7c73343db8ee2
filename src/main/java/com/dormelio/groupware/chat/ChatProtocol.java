/*
 * Defines a direct-messaging channel and its properties, and turns Chat messages into a binary
 * stream and back: a zero byte, an announcement flag, the originator address, each recipient
 * address, the BODY byte, then the UTF text. messageToString reuses decode to print messages for
 * display. The inner ChatResponder sends automatic chats: once its channel opens it adopts the
 * client list and listens for two properties. While sending is enabled, a timer repeatedly sends a
 * random canned message to all clients. The clients, responderChatDelay and isRecorder fields are
 * shared between the outer class and the responder.
 */
package com.dormelio.groupware.chat;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.JinxProtocol;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

public class ChatProtocol extends JinxProtocolAdapter
{
   /**
    * Command bytes carried by channel data events; commandToString names each of them.
    */
   public static final byte DIRECT_MESSAGE = 0x01;
   public static final byte WELCOME        = 0x02;

   /**
    * BODY is written after the last recipient address and before the message text.
    */
   public static final byte ANNOUNCEMENT   = 0x00;
   public static final byte BODY           = 0x01;

   public static final byte HDR_FROM                  = 0x02;
   public static final byte HDR_TO                    = 0x03;
   public static final byte HDR_TO_ALL                = 0x04;
   public static final byte HDR_TO_ALL_ROOMS          = 0x05;
   public static final byte HDR_BCC                   = 0x06;
   public static final byte HDR_TO_ALL_MODERATORS     = 0x07;
   
   public static final String CHANNEL = "directMessaging";
   public static final byte PRIORITY = 2;

   public static final String ACCESS_PROPERTY = "directMessagingFloor";
   public static final String ACTIVE_PROPERTY = "directMessagingActive";
   public static final String MONITORED_PROPERTY = "directMessagingMonitored";
   public static final String TRANSCRIPT_PROPERTY = "directMessagingTranscript";
   public static final String CHAT_ACTIVE_PROPERTY = "directMessagingChatActive";
   public static final String EMOTICONS_ENABLED_PROPERTY = "directMessagingEmoticonsEnabled";
   public static final String EMOTICONS_LOCK_STATE_PROPERTY = "directMessagingEmoticonsLockState";
   public static final String CHAT_RESPONDER_GENERATOR = "chatTesters";

   /**
    * Set through setClientList or by the responder when its channel opens, and cleared when the
    * channel closes; messageToString passes it to decode.
    */
   private ClientList clients = null;
   /**
    * Delay factor for the responder; it can become null after a property change, so every use
    * checks for null first.
    */
   private Short responderChatDelay = 0;
   /**
    * Stays true until the responder's channel opens; after that only the client at address 1
    * counts as the recorder, and the recorder never starts sending from an access change.
    */
   private boolean isRecorder = true;

   public ChatProtocol()
   {
      // Defaults: floor access is off and monitoring is on.
      this(false, true);
   }

   public ChatProtocol(boolean dftAccess, boolean monitored)
   {
      defineChannel(CHANNEL, PRIORITY);
      defineProperty(ACCESS_PROPERTY, (byte)0, dftAccess);
      defineProperty(ACTIVE_PROPERTY, (byte)0, false);
      defineProperty(MONITORED_PROPERTY, (byte)1, monitored);
      defineProperty(TRANSCRIPT_PROPERTY, (byte)1, false);
      defineProperty(CHAT_ACTIVE_PROPERTY, (byte)0, false);
      defineProperty(CHAT_RESPONDER_GENERATOR, (byte)1, (short)0);
      defineProperty(EMOTICONS_ENABLED_PROPERTY, (byte)1, true);
      defineProperty(EMOTICONS_LOCK_STATE_PROPERTY, (byte)1, false);
   }

   public void setClientList(ClientList list)
   {
      clients = list;
   }

   public String commandToString(byte cmd)
   {
      switch (cmd) {
         case DIRECT_MESSAGE:
            return "Chat";
         case WELCOME:
            return "Welcome";
         default:
            return "Invalid direct messaging protocol command - " + cmd;
      }
   }

   /**
    * Reads the payload from in; an IOException produces a marker string instead of being thrown.
    */
   public String messageToString(byte cmd, DataInputStream in)
   {
      String command = commandToString(cmd);
      try {
         switch (cmd) {
            case DIRECT_MESSAGE:
               Chat msg = decode(in, clients);
               return command + " - " + msg;
            case WELCOME:
               long gmt = in.readLong();
               Date dt = new Date(gmt);
               DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
               return command + " - " + fmt.format(dt);
            default:
               return command;
         }
      } catch (IOException ex) {
         return command + " - [ IO Exception decoding message ]";
      }
   }

   /**
    * The layout must match decode byte for byte. For example, an announcement to two recipients is
    * written as 0, 1, from, addr1, addr2, BODY, text, with recipients in collection iteration
    * order.
    */
   public void encode(DataOutputStream out, ClientList clients, Chat msg)
     throws IOException
   {
      Address from = msg.getOriginator();
      Collection addrs = msg.getRecipients();
      Iterator iter = addrs.iterator();

      // Leading header byte, skipped by decode()
      out.writeByte(0);
      // Writes 1 or 0; decode treats any non-zero byte as true.
      out.writeByte(msg.isAnnouncement() ? 1 : 0);
      from.encode(clients, out);

      while (iter.hasNext()) {
         Address addr = (Address)iter.next();
         addr.encode(clients, out);
      }

      out.writeByte(BODY);
      out.writeUTF(msg.getText());
   }

   public Chat decode(DataInputStream in, ClientList clients)
     throws IOException
   {
      Chat msg = new Chat();
      Address addr;

      // Skip the leading header byte
      in.skipBytes(1);

      msg.setAnnouncement(in.readByte() != 0);

      // The address loop ends when Address.decode returns null; the text is read only after that.
      while ((addr = Address.decode(clients, in)) != null) {
         msg.addAddress(addr);
      }

      msg.setText(in.readUTF());

      return msg;
   }

   public ProtocolResponder getResponder()
   {
      return new ChatResponder(this);
   }

   /**
    * Sends test chats from this client while generation is enabled, on a timer with a random
    * delay.
    */
   class ChatResponder extends DefaultProtocolResponder
       implements PropertyChangeListener, ChannelListener, Runnable
   {
      /**
       * Each send picks one of these texts uniformly at random.
       */
      String MSGS[] = {"natter", "gromish", "applesauce", "nonsense", "gemini will win in the end"};
      LightweightTimer timer;
      Random rnd = new Random();
      /**
       * Computed in propertyChange and read by reschedule to decide whether to schedule or cancel
       * the timer.
       */
      boolean sendChat = false;

      public ChatResponder(JinxProtocol protocol)
      {
         super(protocol);
         setChannelListener(this);
      }

      /**
       * In state 1 the timer is created before the listeners are registered, because
       * propertyChange uses the timer. In state 2 the listeners are removed, the list is cleared
       * and any pending send is cancelled. Other states are ignored.
       */
      public void channelStateChanged(ChannelEvent e)
      {
         switch (e.getState()) {
            case 1:
               timer = new LightweightTimer(this);
               clients = getClientList();
               clients.addClientPropertyChangeListener(ChatProtocol.ACCESS_PROPERTY, this);
               clients.addPropertyChangeListener(CHAT_RESPONDER_GENERATOR, this);
               isRecorder =  clients.getMyClient().getAddress() == 1;
               break;
            case 2:
               clients.removeClientPropertyChangeListener(ACCESS_PROPERTY, this);
               clients.removePropertyChangeListener(CHAT_RESPONDER_GENERATOR, this);
               clients = null;
               if (timer.isScheduled()) {
                  timer.cancel();
               }
               break;
         }
      }

      @Override
      public synchronized void propertyChange(PropertyChangeEvent e)
      {
          String nm = e.getPropertyName();
          if (nm.equals(ChatProtocol.ACCESS_PROPERTY)) {
              // Only changes to this client's own access property count.
              if (clients.getPropertyOwner(e.getSource()) == clients.getMyAddress()) {
                  // An access change enables sending only on a non-recorder client that now has
                  // access and a positive delay. A generator change enables sending whenever the
                  // delay is positive.
                  sendChat = !isRecorder && Boolean.TRUE.equals(e.getNewValue())
                        && responderChatDelay != null && responderChatDelay > 0;
              }
          } else if (nm.equals(ChatProtocol.CHAT_RESPONDER_GENERATOR)) {
              // The new value is cast to Short; a null value disables sending.
              responderChatDelay = (Short)e.getNewValue();
              if (responderChatDelay != null) {
                  sendChat = responderChatDelay > 0;
              } else {
                  sendChat = false;
              }
          }

          if (sendChat) {
              reschedule();
          } else if (timer.isScheduled()) {
              timer.cancel();
          }
      }

      /**
       * Timer callback. If the client list has no own client, it returns without rescheduling, so
       * sending stops until a property change calls reschedule. Otherwise it sends a
       * non-announcement message from this client to all clients and schedules the next send.
       */
      public synchronized void run() {
         Chat msg = new Chat();
         ClientInfo me = clients.getMyClient();
         if (me == null) {
            return;
         }
         String text = MSGS[rnd.nextInt(MSGS.length)];

         msg.setFrom(me);
         msg.setText(text);
         msg.setAnnouncement(false);
         msg.addAll();

         fireChannelDataEvent(msg);
         reschedule();
      }

      private void fireChannelDataEvent(Chat msg)
      {
         ChannelDataEvent e = null;

         e = ChannelDataEvent.getInstance(this,
                                          (short)-4,
                                          DIRECT_MESSAGE);
         // If encoding fails, the event is disposed and logged, and nothing is sent.
         try {
            DataOutputStream out = e.write();
            encode(out, clients, msg);
            out.close();
         } catch (IOException ex) {
            e.dispose();
            LogSupport.exception(this, "fireChannelDataEvent", ex, true);
            return;
         }

         sendDataOnChannel(CHANNEL, e);
      }

      /**
       * Picks the next delay as 40 plus a random value in [0, range). With a delay of 3, range is
       * 3*2000-40 = 5960, so the timer fires after 40 to 5999 units. Because sendChat implies a
       * positive delay, range is at least 1960, so nextInt always gets a positive bound.
       */
      private void reschedule()
      {
         // Just to avoid multiple responders sending at about the same time
         synchronized (timer) {
            // Holding the timer's lock keeps the check and the scheduling or cancelling together
            // as one step.
            if (sendChat) {
               int base = 40;
               int range = Math.max(0, (responderChatDelay * 2000) - base);
               timer.scheduleIn(base + rnd.nextInt(range));
            }
            else if (timer.isScheduled()) {
               timer.cancel();
            }
         }
      }
   }
}
