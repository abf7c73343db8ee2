/*
 * Acts as the client end of a switchboard connection by exchanging control messages with address
 * 0. Requests from this end (activating or releasing a channel, asking for new-channel notices,
 * confirming a channel is up) are written into a ProtocolBuffer payload and sent through
 * fireOnMessage. Incoming control messages go through defaultMessageHandler, which decodes each
 * payload by command code and updates channels, the connector, clientMgr and clients.
 * connectionStatusChanged keeps that shared state in step with the connection, clearing groups and
 * clients on disconnect before listeners hear of it.
 */
package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.TooManyListenersException;

/**
 * Client is a subclass of Connection that represents a connection from a client
 * to the server.
 *
 */

public class Client extends Connection
{
   /* Public methods: ------------------------------------------------------ */

   public boolean isPlayback()
   {
      return false;
   }

   public boolean isObfuscatingNames()
   {
      return false;
   }

   /**
    * Returns the session time that events are stamped with, in milliseconds since the epoch: the
    * session's time base plus how long this end has been connected (in a playback, the position
    * in the recording).
    */
   public long getSessionTime()
   {
      // The two connected-millis terms cancel, so this works out to the current clock: with a
      // clock of 10,000 and 4,000 ms connected, the base is 6,000 and 6,000 + 4,000 gives 10,000.
      return getSessionTimeBase() + getConnectedMillis();
   }

   /**
    * Returns when this end's session began, in milliseconds since the epoch: the time it connected.
    * The session time less this base is how long this end has been in the session.
    */
   public long getSessionTimeBase()
   {
      return System.currentTimeMillis() - getConnectedMillis();
   }
   
   /* Protected methods: --------------------------------------------------- */
    
   protected void activateChannel(Channel chnl)
   {
      // Sends REQUEST_CHANNEL (1) carrying the channel name; the server is expected to answer with
      // DEFINE_CHANNEL, which defaultMessageHandler handles as case 2.
      ProtocolBuffer buffer = ProtocolBuffer.getInstance();
      DataOutputStream payload = buffer.addPayload();
      
      if (DebugFlags.CHANNELS.show())
         LogSupport.message(this, "activateChannel",
            "Activating channel '" + chnl.getName() + "'");
      try
      {
         payload.writeUTF(chnl.getName());
         // Closing the payload finishes it before the buffer is fired.
         payload.close();
      }
      catch (Exception ex)
      {
         LogSupport.exception(this, "activateChannel", ex, true);
      }
      // Runs outside the try, so the request is sent even when the name write failed and was
      // logged.
      fireOnMessage((short)0, (byte)1, buffer);
   }
   
   protected void deactivateChannel(Channel chnl)
   {
      ProtocolBuffer buffer = ProtocolBuffer.getInstance();
      DataOutputStream payload = buffer.addPayload();
      
      if (DebugFlags.CHANNELS.show())
         LogSupport.message(this, "deactivateChannel",
            "Deactivating channel '" + chnl.getName() + "'");
      try
      {
         // A release names the channel by its one-byte id, not by name as the request does.
         payload.writeByte(chnl.getChannelID());
         payload.close();
      }
      catch (Exception ex)
      {
         LogSupport.exception(this, "deactivateChannel", ex, true);
      }
      fireOnMessage((short)0, (byte)3, buffer);
   }
   
   /**
    * Create and fire out a server control message to be processed by the 
    * client.  The MessageEvent is based on a ProtocolBuffer allocated using
    * ProtocolBuffer.getInstance().
    * @param to the intended destination address
    * @param cmd the intended server command code
    * @param buffer the ProtocolBuffer that will be delivered
    */      
   protected void fireOnMessage(short to, byte cmd, ProtocolBuffer buffer)
   {
      // Every control message this end sends carries its own address as the source and its current
      // group id.
      MessageEvent event = MessageEvent.getInstance(this, getAddress(), to,
         getGroupID(), (byte)1, (byte)0, cmd, buffer);

      try
      {
         fireMessage(event);
      }
      catch (Exception ex)
      {
         LogSupport.exception(this, "fireOnMessage", ex, true);
      }
   }
   
   /**
    * Create and fire out a server control message to be processed by the 
    * client.  The MessageEvent is based on an empty ProtocolBuffer allocated
    * using ProtocolBuffer.getInstance().
    * @param to the intended destination address
    * @param cmd the intended server command code
    */      
   protected void fireOnMessage(short to, byte cmd)
   {
      // Used for commands that carry no arguments.
      fireOnMessage(to, cmd, ProtocolBuffer.getInstance());
   }
   
   /* Public methods: ------------------------------------------------------ */

   public void connectionStatusChanged(ConnectionEvent event)
   {
      switch (event.getAction())
      { 
         case ConnectionEvent.ENABLED:
            // Once enabled, new-channel notices are requested only if someone is listening for
            // them.
            if (!ncListeners.isEmpty())
               setNewChannelNotify(true);
            break;
         
         case ConnectionEvent.DISCONNECTED:
            // On disconnect, channels are released first. A group other than 0 is then reset to 0,
            // both on the connector and in clientMgr. Finally the client list and properties are
            // cleared.
            deactivateAllChannels();
            if (getGroupID() != 0)
            {
               connector.setGroupID((short)0);
               clientMgr.groupJoin((short)0, getAddress());
            }
            clientMgr.clientClear();
            clients.resetProperties();
            break;
      }
      // Listeners get every event, and do so after this end's own state has been updated.
      fireConnectionEvent(event);
   }
   
   protected boolean defaultMessageHandler(MessageEvent msg)
   {
      DataInputStream payload = msg.read();
      boolean processed = true;
      
      // Returning true while disconnected keeps onMessage from logging the message as unhandled.
      if (!isConnected())
      {
         try { payload.close(); } catch (IOException ex){}
         return true;
      }
      
      traceMessage("recv", msg);
      // Only messages from address 0 are decoded; any others are closed and counted as handled.
      if (msg.getSourceAddress() != 0)
      {
         try{payload.close();} catch(IOException ioex){}
         return true;
      }
      
      switch (msg.getCommand())
      {
         case 2:
         {
            try
            {
               // DEFINE_CHANNEL: the server assigns an id to a requested channel name. An unknown
               // name is ignored and gets no reply.
               String cName = payload.readUTF();
               byte cID = payload.readByte();
               Channel chnl = findChannel(cName);
               
               if (chnl != null)
               {
                  try
                  {
                     // Links both ways: the connector routes messages for this id to the channel,
                     // and the channel sends through the connector. If either link fails, that is
                     // logged, but the channel is still marked up and the reply is still sent.
                     connector.addMessageListener(cID, chnl);
                     chnl.addMessageListener(connector);
                  }
                  catch (TooManyListenersException ex)
                  {
                     LogSupport.exception(this, "defaultMessageHandler", ex,
                        true);
                  }
                  chnl.getController().chnlUp(getAddress(), cID);
                  ProtocolBuffer buf = ProtocolBuffer.getInstance();
                  DataOutputStream wstr = buf.addPayload();
                  wstr.writeByte(cID);
                  wstr.close();
                  // Confirms with CHANNEL_UP (7), carrying the same id.
                  fireOnMessage((short)0, (byte)7, buf); 
               }
            }
            catch (IOException ex)
            {
               LogSupport.exception(this, "defaultMessageHandler", ex, true);
            }
            break;
         }
         
         case 4:
         {
            try 
            {
               String cName = payload.readUTF();
               Channel chnl = findChannel(cName);
               
               if (chnl != null)
               {
                  // ABORT_CHANNEL: the controller is told first, then the channel is removed from
                  // this connection.
                  chnl.getController().chnlAbort();
                  removeChannel(chnl);
               }
            }
            catch (IOException ex)
            {
               LogSupport.exception(this, "defaultMessageHandler", ex, true);
            }
            break;
         }
         
         case 6:
         {
            try
            {
               int count = payload.readByte();
               
               for (int i = 0; i < count; ++i)
               {
                  String cName = payload.readUTF();
                  
                  fireNewChannelEvent(cName);
               }
            }
            catch (IOException ex)
            {
               LogSupport.exception(this, "defaultMessageHandler", ex, true);
            }
            break;
         }
         
         case 9:
         case 10:
         {
            try
            {
               byte id = payload.readByte();
               short count = payload.readShort();
               
               // Each address is read even when the channel id is unknown, which keeps the stream
               // in step. Command 9 joins and 10 leaves.
               while (count-- > 0)
               {
                  short addr = payload.readShort();
                  Channel chnl = findChannel((short)id);
                  
                  if (chnl != null)
                  {
                     if (msg.getCommand() == 9)
                        chnl.getController().chnlJoin(addr);
                     else
                        chnl.getController().chnlLeave(addr);
                  }
               }
            }
            catch (IOException ex)
            {
               LogSupport.exception(this, "defaultMessageHandler", ex, true);
            }
            break;
         }
         
         case 12:
         {
            // Accepted but nothing to do
            break;
         }
         
         case 17:
         {
            try
            {
               int count = payload.readInt();
               
               if (DebugFlags.CLIENTS.show())
                  LogSupport.message(this, "defaultMessageHandler",
                     "Adding " + count + " clients");
               for (int i = 0; i < count; ++i)
               {
                  String name = payload.readUTF();
                  String disp = payload.readUTF();
                  short addr = payload.readShort();
                  short grp = payload.readShort();

                  // Entries for addresses already known are skipped, so a repeated member is not
                  // added twice.
                  if (clients.get(addr) == null)
                     clientMgr.clientAdd(name, disp, addr, grp);
                  // This end's own entry in the member list is what triggers activation of all its
                  // channels.
                  if (addr == getAddress())
                  {
                     try
                     {
                        activateAllChannels();
                     }
                     catch (JinxChannelException ex)
                     {
                        LogSupport.exception(this, "defaultMessageHandler", ex,
                           false);
                     }
                  }
               }
            }
            catch (IOException ex)
            {
               LogSupport.exception(this, "defaultMessageHandler", ex, true);
            }
            break;
         }
         
         case 18:
         {
            try
            {
               short addr = payload.readShort();

               clientMgr.clientRemove(addr);
            }
            catch (IOException ex)
            {
               LogSupport.exception(this, "defaultMessageHandler", ex, true);
            }
            break;
         }
         
         case 33:
         {
            try
            {
               // Property payloads are read through an object stream limited by PROPERTY_FILTER.
               // Decoding repeats until the decode method returns false.
               ObjectInputStream oin = new ObjectInputStream(payload);
               oin.setObjectInputFilter(PROPERTY_FILTER);
               
               while (decodePropertyDef(oin))
                  ; // empty loop
               oin.close();
               // Closing the object stream also closed the payload, so it is cleared here to skip
               // the second close below.
               payload = null;
            }
            catch (IOException ex)
            {
               LogSupport.exception(this, "defaultMessageHandler", ex, true);
            }
            break;
         }
         
         case 34:
         {
            try
            {
               // The check above means this source is always 0 here.
               short from = msg.getSourceAddress();
               ObjectInputStream oin = new ObjectInputStream(payload);
               oin.setObjectInputFilter(PROPERTY_FILTER);
               
               while (decodeProperty(null, from, oin))
                  ; // empty loop
               oin.close();
               payload = null;
            }
            catch (IOException ex)
            {
               LogSupport.exception(this, "defaultMessageHandler", ex, true);
            }
            break;
         }
         
         case 49:
         {            
            try
            {
               short count = payload.readShort();

               // Each group entry is its id, name and transient flag, in that order.
               for (int i = 0; i < count; ++i)
               {
                  short id = payload.readShort();
                  String name = payload.readUTF();
                  boolean isTransient = payload.readBoolean();
                  
                  clientMgr.groupCreate(id, name, isTransient);
               }
            }
            catch (IOException ex)
            {
               LogSupport.exception(this, "defaultMessageHandler", ex, true);
            }
            break;
         }
         
         case 50:
         {
            try
            {
               short count = payload.readShort();

               for (int i = 0; i < count; ++i)
               {
                  short id = payload.readShort();
                  
                  clientMgr.groupDelete(id);
               }
            }
            catch (IOException ex)
            {
               LogSupport.exception(this, "defaultMessageHandler", ex, true);
            }
            break;
         }
         
         case 51:
         {
            try
            {
               short grp = payload.readShort();
               short count = payload.readShort();
               
               // For an unknown group, the addresses are left unread and nobody joins. When an
               // address is this end's own, the connector's group id is set before clientMgr
               // records the join.
               if (clients.getClientGroup(grp) != null)
               {
                  for (int i = 0; i < count; ++i)
                  {
                     short addr = payload.readShort();
                     if (addr == getAddress())
                        connector.setGroupID(grp);
                     clientMgr.groupJoin(grp, addr);
                  }
               }
            }
            catch (IOException ex)
            {
               LogSupport.exception(this, "defaultMessageHandler", ex, true);
            }
            break;
         }
         
         case 52:
         {
            try
            {
               short grp = payload.readShort();
               String nm = payload.readUTF();
                  
               // Command 52 renames a group; its payload is the group id followed by the new name.
               clientMgr.groupRename(grp, nm);
            }
            catch (IOException ex)
            {
               LogSupport.exception(this, "defaultMessageHandler", ex, true);
            }
            break;
         }
         
         default:
            // An unrecognised command is reported as unprocessed, which makes onMessage log it.
            processed = false;
            break;
      }
      
      try
      {
         // The payload is null only where an object stream already closed it.
         if (payload != null)
            payload.close();
      }
      catch (IOException ex)
      {
         LogSupport.exception(this, "defaultMessageHandler", ex, true);
      }
      return processed;
   }

   public void onMessage(MessageEvent msg)
   {
      if (!defaultMessageHandler(msg))
         LogSupport.error(this, "onMessage", "Unhandled control message " +
          "command '" + msg.getCommand() + "'");
   }
   
   public void onTransmitStatus(TransmitStatusEvent event)
   {
      // This connection never expects transmit status events, so any that arrive are only logged.
      LogSupport.error(this, "onTransmitStatus", "Unexpected transmit status " +
         "event.");
   }
   
   protected void setNewChannelNotify(boolean on)
   {
      ProtocolBuffer buffer = ProtocolBuffer.getInstance();
      DataOutputStream payload = buffer.addPayload();

      try
      {
         payload.writeBoolean(on);
         payload.close();
         // Sends WATCH_CHANNELS (5). Unlike activateChannel, the send sits inside the try, so a
         // failed write means no message goes out.
         fireOnMessage((short)0, (byte)5, buffer);
      }
      catch (Exception ex)
      {
         LogSupport.exception(this, "setNewChannelNotify", ex, true);
      }
   }
}
