package com.dormelio.groupware.chat.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.chat.Address;
import com.dormelio.groupware.chat.Chat;
import com.dormelio.groupware.chat.ChatProtocol;
import com.dormelio.groupware.directmsg.module.ChannelDataEventFactory;
import com.dormelio.groupware.directmsg.module.MsgInfo;
import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

public class ChatTerminal
      extends JinxTerminal
      implements ChannelListener, ChannelDataListener
{
   private ChatTerminalListener          terminalListener;
   private Provider<Chat>                chatProvider;
   private I18n                          i18n;
   private ChairProtocol                 chairProtocol;
   private ChannelDataEventFactory       channelDataEventFactory;


   private ChatProtocol                  msgProtocol;
   private int                           maxMsgLen;

   private long                          localTimebase;
   private long                          timebase;

   private boolean                       connected;

   @Inject
   public ChatTerminal(I18n i18n)
   {
      this.i18n = i18n;
   }

   @Inject
   public void initChatProvider(Provider<Chat> chatProvider)
   {
      this.chatProvider = chatProvider;
   }

   @Inject
   public void initChairProtocol(ChairProtocol chairProtocol)
   {
      this.chairProtocol = chairProtocol;
   }
   
   @Inject
   public void initChannelDataEventFactory(ChannelDataEventFactory cdeFactory)
   {
      this.channelDataEventFactory = cdeFactory;
   }

   @Inject
   public void initChatProtocol(ChatProtocol msgProtocol)
   {
      this.msgProtocol = msgProtocol;
      // The same protocol instance is used for encoding here and is also registered with the
      // superclass.
      super.setProtocol(msgProtocol);
   }

   @Inject
   public void initChatTerminalListener(ChatTerminalListener listener)
   {
      terminalListener = listener;
   }

   public void setMaxMsgLength(int max){
      maxMsgLen = max;
   }

   public void createChannels()
   {
      super.createChannels(this, this);
   }


   public boolean send(ToSelection toSelection,
                       String text,
                       boolean announce,
                       ErrorHandler errorHandler)
   {
      // no recipient selected
      if (toSelection == null)
      {
         errorHandler.reportError(i18n.getString(StringsProperties.CHATBEAN_NOSELECTION),
               i18n.getString(StringsProperties.CHATBEAN_CANTSENDTITLE));
         return false;
      }

      // if the user enters no text, they can't send
      if (text == null)
          return false;

      // remove blanks at the beginning and end
      text = text.trim();

      // if there is no text left, they can't send
      if (text.equals(""))
          return false;

      // The limit applies to the trimmed text. A negative maxMsgLen would make substring throw.
      if (text.length() > maxMsgLen)
          text = text.substring(0, maxMsgLen);

      ClientInfo me = clients.getMyClient();

      // I can't send messages if I'm not in the session
      if (me == null)
         return false;

      // create the message
      Chat           msg = chatProvider.get();
      msg.setFrom(me);
      msg.setText(text);
      msg.setAnnouncement(announce);
      if (!toSelection.address(msg))
         return false;

      // BCC recipients must be added before the message is encoded and sent.
      monitor(msg);

      /* send the message */
      fireChannelDataEvent(msg);

      return true;
   }


   /*
    * Adds every member of the chair except myself as a BCC recipient of the
    * supplied message.  Monitoring occurs when the
    * directMessagingMonitored property is set for the session.
    */
   private void monitor(Chat msg)
   {
      boolean monitored = clients.getProperty("directMessagingMonitored",
                                              false);
      if (!monitored)
         return;

      ClientInfo me = clients.getMyClient();
      Chair      chair = getChair();

      // all chair members are added except myself
      for (Iterator	i = chair.iterator(); i.hasNext();)
      {
         ClientInfo ci = (ClientInfo)i.next();
         if ((ci != me) && (ci != null))
            msg.addBCC(ci);
      }
   }


   // shortcut to the chair of this session
   private Chair getChair()
   {
      return chairProtocol.fetchChair(clients);
   }


   private void fireChannelDataEvent(Chat msg)
   {
      ChannelDataEvent    e;
      Address             addr;
      Iterator            i = msg.getRecipients().iterator();
      boolean             copySelf = true;
      boolean             sentToServer = false;

      // for each recipient
      while (i.hasNext())
      {
         addr = (Address)i.next();
         e = null;

         // Each recipient gets its own event, and the message is encoded again for each one. A
         // HDR_TO_ALL_ROOMS address goes to channel address -2 and always counts as reaching the server.
         if (addr.getType() == ChatProtocol.HDR_TO_ALL_ROOMS)
         {
             e = channelDataEventFactory.getInstance(this,
                   (short) -2, (byte) 1);
             sentToServer = true;
         }
         else if (addr.getType() == ChatProtocol.HDR_TO_ALL)
         {
             e = channelDataEventFactory.getInstance(this,
                  (short) -4, (byte) 1);
             // A HDR_TO_ALL send counts as reaching the server only when my group ID is 0. Otherwise
             // the transcript copy below may still be sent.
             if (clients.getMyGroupID() == 0)
                 sentToServer = true;
         }
         else if (addr.getType() == ChatProtocol.HDR_TO_ALL_MODERATORS)
         {
            /* nothing to send for this address type */
            continue;
         }
         else
         {
             ClientInfo ci = clients.getVisible(addr.getName());

             if (ci != null)
             {
                e = channelDataEventFactory.getInstance(this, ci.getAddress(), (byte) 1);

                /* if we're sending to ourself, don't duplicate by copying
                 * to ourself again. */
                if (ci == clients.getMyClient())
                   copySelf = false;
             }
          }

          if (e == null)
             continue;

          try
          {
             DataOutputStream out = e.write();
             msgProtocol.encode(out, clients, msg);
             out.close();
          }
          catch (IOException ex)
          {
             // An encoding failure disposes this event and ends the whole send. Later recipients,
             // the local copy and the transcript are all skipped.
             e.dispose();
             LogSupport.exception(this, "fireChannelDataEvent", ex, true);
             return;
          }

          fireChannelData(e);
       }

       /* if there was no explicit recipient myself, create
        * and record a direct send */
       if (copySelf)
       {
          // The local copy is delivered straight to onChannelData rather than over the channel.
          // The sender's own view then gets the same decode and timestamp path as received
          // messages.
          e = ChannelDataEvent.getInstance(this, clients.getMyAddress(),
             (byte) 1);

          try
          {
             DataOutputStream out = e.write();
             msgProtocol.encode(out, clients, msg);
             out.close();
             onChannelData(e);
             e.dispose();
          }
          catch (IOException ex)
          {
             LogSupport.exception(this, "fireChannelDataEvent", ex, true);
          }
       }

       /* if required send the message to the server for transcription */
       if (!sentToServer &&
           clients.getProperty("directMessagingTranscript", false))
       {
          e = ChannelDataEvent.getInstance(this, (short) 0,
             (byte) 1);

          try
          {
             DataOutputStream out = e.write();
             msgProtocol.encode(out, clients, msg);
             out.close();
             fireChannelData(e);
          }
          catch (IOException ex)
          {
             LogSupport.exception(this, "fireChannelDataEvent", ex, true);
          }
       }
   }

   public void onChannelData(ChannelDataEvent e)
   {
       DataInputStream   input = e.read();
       // This is refreshed on every data event so that channelStateChanged can later estimate
       // connected time from the wall clock.
       localTimebase = System.currentTimeMillis() - client.getConnectedMillis();

       try
       {
          MsgInfo        mi = null;
          Chat           msg;
          long           msgTime;

          switch (e.getCommand())
          {
             case 1:
                msg = msgProtocol.decode(input, clients);
                // Timestamps are in server time. For example, with timebase 996,000 and connected
                // millis 10,000 the stamp is 1,006,000. Until a welcome arrives, timebase is 0.
                msg.setTimestamp(new Date(
                      timebase + client.getConnectedMillis()));
                terminalListener.messageRecieved(msg);
                break;

             case 2:
                msgTime = input.readLong();
                // The offset is chosen so that server time equals timebase + connectedMillis. For
                // example, a welcome carrying 1,000,000 at 4,000 connected millis gives a timebase
                // of 996,000.
                timebase = msgTime - client.getConnectedMillis();
                terminalListener.welcome(new Date(msgTime));
                break;
          }
          input.close();
       }
       catch (IOException ex)
       {
          LogSupport.exception(this, "onChannelData", ex, true);
       }
    }

   public void channelStateChanged(ChannelEvent e)
   {
      switch (e.getState())
      {
         case 1:
            connected = true;

            // make sure we have a properly set property
            ClientInfo me = clients.getMyClient();

            if (me != null)
               me.setProperty("directMessagingChatActive",true);
            break;

         case 2:
            // now - localTimebase gives the connected millis without asking the client, then the
            // same offset as message timestamps is applied.
            Date date = new Date(timebase +
                  (System.currentTimeMillis() - localTimebase));
            connected = false;
            
            // Listener failures are caught here so that connectionChanged still runs below.
            try
            {
               terminalListener.goodbye(date);
            }
            catch (Exception ex)
            {
               LogSupport.exception(this, "channelStateChanged(ChannelEvent e)", ex, true);
            }
            break;
      }

      // This runs for every state change, including states other than 1 and 2, and then reports
      // the flag unchanged.
      terminalListener.connectionChanged(connected);
   }


   public boolean isConnected()
   {
      return connected;
   }
}
