/*
 * Acts as the client side of a channel control protocol: it turns channel activation, deactivation
 * and notification requests into small command payloads sent to address 0, and decodes commands
 * that arrive from address 0 into changes on channels, clients, groups and properties. Outgoing
 * messages are built as a ProtocolBuffer payload, then wrapped by fireOnMessage in a MessageEvent
 * carrying this client's address and group. Incoming messages pass through onMessage to
 * defaultMessageHandler, which dispatches on the command number and reports whether it knew it.
 * connectionStatusChanged reacts to actions 2 and 3 by setting up or tearing down channel and
 * client state before passing the event on.
 */
package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.TooManyListenersException;

/**
 * Client - a class to represent a multicast client capable of controlling
 * the use of channels.
 * 
 */
public class Client extends Connection
{
  /**
   * Get a flag stating whether this client is in playback mode.
   */
  public boolean isPlayback()
  {
    return false;
  }
  
  /**
   * Sends command 1 to address 0 with the channel's name as a writeUTF string, a two-byte length
   * followed by modified UTF-8. Command 2 in defaultMessageHandler later finds a channel by name
   * in the same way.
   */
  protected void activateChannel(Channel chnl)
  {
    ProtocolBuffer b = ProtocolBuffer.getInstance();
    DataOutputStream str = b.addPayload();
    
    if (DebugFlags.CHANNELS.show())
      Debug.message(this, "activateChannel",
        "Activating channel '" + chnl.getName() + "'");
    
    try
    {
      // A name whose encoded form exceeds 65535 bytes makes writeUTF throw, and that exception is
      // logged below.
      str.writeUTF(chnl.getName());
      str.close();
    }
    catch (Exception ex)
    {
      Debug.exception(this, "activateChannel", ex, true);
    }
    
    fireOnMessage((short)0, (byte)1, b);
  }
  
  /**
   * Unlike activation, this identifies the channel by its ID rather than its name, and sends it as
   * command 3 to address 0.
   */
  protected void deactivateChannel(Channel chnl)
  {
    ProtocolBuffer b = ProtocolBuffer.getInstance();
    DataOutputStream str = b.addPayload();
    
    if (DebugFlags.CHANNELS.show())
      Debug.message(this, "deactivateChannel",
        "Deactivating channel '" + chnl.getName() + "'");
    
    try
    {
      // writeByte keeps only the low eight bits of the ID, so the ID travels as a single byte.
      str.writeByte(chnl.getChannelID());
      str.close();
    }
    catch (Exception ex)
    {
      Debug.exception(this, "deactivateChannel", ex, true);
    }
    
    fireOnMessage((short)0, (byte)3, b);
  }
  
  /**
   * Wraps the payload in a MessageEvent sourced from this client's current address and group, then
   * hands it to fireMessage. A failure there is logged rather than thrown, so callers never see
   * it.
   */
  protected void fireOnMessage(short to, byte cmd, ProtocolBuffer b)
  {
    MessageEvent e = MessageEvent.getInstance(this,
                                              getAddress(), 
                                              to, 
                                              getGroupID(), 
                                              (byte)1, 
                                              (byte)0, 
                                              cmd, 
                                              b);
    try
    {
      fireMessage(e);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireOnMessage", ex, true);
    }
  }
  
  /**
   * Sends the command with a fresh ProtocolBuffer to which no payload is added.
   */
  protected void fireOnMessage(short to, byte cmd)
  {
    fireOnMessage(to, cmd, ProtocolBuffer.getInstance());
  }
  
  /**
   * Action 2 sets up channel state and action 3 tears it down. Any other action is only passed
   * through. In every case fireConnectionEvent runs last, so listeners see the event after local
   * state has changed.
   */
  public void connectionStatusChanged(ConnectionEvent event)
  {
    switch (event.getAction())
    {
    case 2:
      if (!ncListeners.isEmpty())
        /*
         * only enable the new channel notification if someone is
         * interested.
         */
        setNewChannelNotify(true);

      try
      {
        // A failure to activate channels is logged, and the event is still forwarded below.
        activateAllChannels();
      }
      catch (JinxChannelException ex)
      {
        Debug.exception(this, "connectionStatusChanged", ex, false);
      }
      break;

    case 3:
      deactivateAllChannels();
      // The group is reset only when it is nonzero, so a client already in group 0 does not issue
      // another groupJoin.
      if (getGroupID() != 0)
      {
        connector.setGroupID((short)0);
        clientMgr.groupJoin((short)0, getAddress());
      }
      clientMgr.clientClear();
      clients.resetProperties();
      break;
    }
      
    fireConnectionEvent(event);
  }
    
  /**
   * Returns true when the message is consumed. This includes messages dropped because the
   * connection is down or the source is not address 0, so onMessage logs an error only for unknown
   * commands from address 0. The input stream is closed on every path: the early returns close it
   * directly, and the property cases leave it to their ObjectInputStream.
   */
  protected boolean defaultMessageHandler(MessageEvent msg)
  {
    DataInputStream str = msg.read();
    boolean processed = true;
        
    /*
     * if the connection is already down, ignore incoming messages
     */
    if (!isConnected())
    {
      try
      {
        str.close();
      }
      catch (IOException ex)
      {
      }
      
      return true;
    }

    traceMessage("recv", msg);
    
    /*
     * verify that this message has come from the server
     */
    if (msg.getSourceAddress() != 0)
    {
      try
      {
        str.close();
      }
      catch (IOException ex)
      {
      }
      return true;
    }

    /*
     * see if this one is one of ours
     */
    switch (msg.getCommand())
    {
      
    case 2:
      {
        try
        {
          String cName = str.readUTF();
          byte cID = str.readByte();
          Channel chnl = findChannel(cName);
          
          if (chnl != null)
          {
            try
            {
              // The connector and the channel are registered as listeners of each other for ID
              // cID. If the connector already has a listener, the exception is logged, and chnlUp
              // and the join still go ahead. A name that matches no channel is ignored.
              connector.addMessageListener(cID, chnl);
              chnl.addMessageListener(connector);
            }
            catch (TooManyListenersException ex)
            {
              Debug.exception(this, "defaultMessageHandler", ex, true);
            }
          
            /*
             * setup the channel controller
             */
            chnl.getController().chnlUp(getAddress(), cID);
          
            /*
             * generate a channel join for ourselves
             */
            ProtocolBuffer buf = ProtocolBuffer.getInstance();
            DataOutputStream wstr = buf.addPayload();
            wstr.writeByte(cID);
            wstr.close();
          
            // The join carries the same one-byte ID that arrived with command 2 and goes to
            // address 0 as command 7.
            fireOnMessage((short)0, (byte)7, buf);
          }
        }
        catch (IOException ex)
        {
          Debug.exception(this, "defaultMessageHandler", ex, true);
        }
        break;
      }
      
    case 4:
      {
        try
        {
          String cName = str.readUTF();
          Channel chnl = findChannel(cName);
          
          if (chnl != null)
          {
            /*
             * inform the channel controller
             */
            chnl.getController().chnlAbort();
          
            /*
             * clear the entry in the channel manager
             */
            removeChannel(chnl);
          }
        }
        catch (IOException ex)
        {
          Debug.exception(this, "defaultMessageHandler", ex, true);
        }
        break;
      }
      
    case 6:
      {
        try
        {
          // readByte is signed, so a count byte above 0x7F reads as negative and no names are
          // read. At most 127 names can be announced this way.
          int count = str.readByte();
          
          for (int i = 0; i < count; ++i)
          {
            String cName = str.readUTF();
            
            /*
             * fire an event for the new channel
             */
            fireNewChannelEvent(cName);
          }
        }
        catch (IOException ex)
        {
          Debug.exception(this, "defaultMessageHandler", ex, true);
        }
        break;
      }
      
    case 9:
    case 10:
      {
        try
        {
          byte id = str.readByte();
          int count = str.readShort();
          
          // The count is a signed short, so zero or a negative value runs no iterations. The
          // channel is looked up by ID for every address. An unknown ID still consumes all its
          // addresses, which keeps the stream aligned.
          while (count-- > 0)
          {
            short addr = str.readShort();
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
          Debug.exception(this, "defaultMessageHandler", ex, true);
        }
        break;
      }
      
    // Command 12 is accepted without reading its payload, and it still counts as processed.
    case 12:
      break;
          
    case 17:
      {
        try
        {
          int count = str.readInt();
          
          if (DebugFlags.CLIENTS.show())
            Debug.message(this, "defaultMessageHandler", 
                          "Adding " + count + " clients");
          
          for (int i = 0; i < count; ++i)
          {
            String name = str.readUTF();
            String disp = str.readUTF();
            short addr = str.readShort();
            short grp = str.readShort();
                
            // Records whose address is already in clients are skipped, so a repeated client list
            // adds no duplicates. Each record is read in full before the check, which keeps the
            // following records aligned.
            if (clients.get(addr) == null)
              clientMgr.clientAdd(name, disp, addr, grp);
          }
        }
        catch (IOException ex)
        {
          Debug.exception(this, "defaultMessageHandler", ex, true);
        }
        
        break;
      }
            
    case 18:
      {
        try
        {
          short addr = str.readShort();
          
          clientMgr.clientRemove(addr);
        }
        catch (IOException ex)
        {
          Debug.exception(this, "defaultMessageHandler", ex, true);
        }
                
        break;
      }
              
    case 33:
      {
        try
        {
          // The filter is set before any object is read, so every decoded object passes
          // PROPERTY_FILTER. decodePropertyDef is called repeatedly until it returns false.
          ObjectInputStream ostr = new ObjectInputStream(str);
          ostr.setObjectInputFilter(PROPERTY_FILTER);
            
          while (decodePropertyDef(ostr)) {}
          
          ostr.close();
          str = null;/* don't try to close twice */
        }
        catch (IOException ex)
        {
          Debug.exception(this, "defaultMessageHandler", ex, true);
        }
      
        break;
      }
          
    case 34:
      {
        try
        {
          // from is always 0 here, because messages from any other source returned earlier.
          short from = msg.getSourceAddress();
          ObjectInputStream ostr = new ObjectInputStream(str);
          ostr.setObjectInputFilter(PROPERTY_FILTER);
            
          while (decodeProperty(null, from, ostr)) {}
              
          ostr.close();
          str = null;/* don't try to close twice */
        }
        catch (IOException ex)
        {
          Debug.exception(this, "defaultMessageHandler", ex, true);
        }
      
        break;
      }
        
    case 49:
      {
        try
        {
          short count = str.readShort();
            
          for (int i = 0; i < count; ++i)
          {
            short id = str.readShort();
            String name = str.readUTF();
            boolean isTransient = str.readBoolean();
              
            clientMgr.groupCreate(id, name, isTransient);
          }
        }
        catch (IOException ex)
        {
          Debug.exception(this, "defaultMessageHandler", ex, true);
        }
        
        break;
      }
        
    case 50:
      {
        try
        {
          short count = str.readShort();
            
          for (int i = 0; i < count; ++i)
          {
            short id = str.readShort();
              
            clientMgr.groupDelete(id);
          }
        }
        catch (IOException ex)
        {
          Debug.exception(this, "defaultMessageHandler", ex, true);
        }
        
        break;
      }
        
    case 51:
      {
        try
        {
          short grp = str.readShort();
          short count = str.readShort();
            
          for (int i = 0; i < count; ++i)
          {
            short addr = str.readShort();
              
            // When this client's own address is in the list, the connector's group ID changes
            // before the manager records the join. For example, group 5 with addresses 3 and our
            // own 7 moves only our connector to group 5 but records both joins.
            if (addr == getAddress())
              connector.setGroupID(grp);
              
            clientMgr.groupJoin(grp, addr);
          }
        }
        catch (IOException ex)
        {
          Debug.exception(this, "defaultMessageHandler", ex, true);
        }
        
        break;
      }
        
    case 52:
      {
        try
        {
          short grp = str.readShort();
          String nm = str.readUTF();
          clientMgr.groupRename(grp, nm);
        }
        catch (IOException iox)
        {
          Debug.exception(this, "defaultMessageHandler", iox, true);
        }
        
        break;
      }
        
    default:
      processed = false;
    }
      
    try
    {
      // str is null only after a property case closed its ObjectInputStream, which also closes the
      // stream it wraps.
      if (str != null)
        str.close();
    }
    catch (IOException ex)
    {
      Debug.exception(this, "defaultMessageHandler", ex, true);
    }
    
    return processed;
  }
        
  /**
   * Every message is offered to defaultMessageHandler first. Only a false result, meaning an
   * unknown command, is logged as an error.
   */
  public void onMessage(MessageEvent msg)
  {
    if (!defaultMessageHandler(msg))
    {
      Debug.error(this, "onMessage",
        "Unhandled control message command '" + msg.getCommand() + "'");
    }
  }
      
  public void onTransmitStatus(TransmitStatusEvent event)
  {
    /*
     * a transmit status event is not expected for control messages, so
     * report it as an error.
     */
    Debug.error(this, "onTransmitStatus",
                "Unexpected transmit status event.");
  }

  /**
   * Sends command 5 with a single boolean byte. If writing fails, the exception is logged and
   * nothing is sent.
   */
  protected void setNewChannelNotify(boolean on)
  {
    ProtocolBuffer buf = ProtocolBuffer.getInstance();
    DataOutputStream str = buf.addPayload();
    
    try
    {
      str.writeBoolean(on);
      str.close();
          
      fireOnMessage((short)0, (byte)5, buf);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "setNewChannelNotify", ex, true);
    }
  }

}
