package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class abstracts the logic for sending and receiving Jinx protocol over
 * a Jinx Connector. It is responsible for managing those
 * aspects of the protocol that apply to both the server and the client
 * ends of the connection.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class Connection extends ControlProtocol
      implements MessageListener, ConnectionListener
{
   protected Connector connector = null;
   private LinkedList channels = new LinkedList();
   protected ClientList clients = new ClientList(this);
   protected ClientManager clientMgr = clients.getManager();
   ArrayList cListeners = new ArrayList();
   ArrayList ncListeners = new ArrayList();
   ArrayList grpListeners = new ArrayList();
   Object listenerLock = new Object();
   DebugFlag trace = Debug.getDebugFlag(
         DebugFlags.PROTOCOL.getName() + ".control");
   private ConferenceName conferenceName = null;


   /**
    * The kinds of connection end a session runs on.
    */
   public enum Type
   {
      ONLINE_CLIENT, PLAYBACK_CLIENT
   }


   /**
    * Return the kind of this connection end: a live client unless a
    * subclass says otherwise.
    *
    * @return the connection type
    */
   public Type getConnectionType()
   {
      return Type.ONLINE_CLIENT;
   }


   /**
    * Return the name of the conference this connection end is joined to or
    * plays back.
    *
    * @return the conference name, or <tt>null</tt> if none is set
    */
   public ConferenceName getConferenceName()
   {
      return conferenceName;
   }


   protected void setConferenceName(ConferenceName name)
   {
      conferenceName = name;
   }


   /**
    * Return the default transmission address of this connection (this value is
    * used to populate the <i>source</i> field of all messages transmitted from
    * this connection). If this connection end has no connector, a value of
    * <tt>-32767</tt> will be returned.
    *
    * @return default transmission address
    */
   public short getAddress()
   {
      if (connector == null)
      {
         return -32767;
      }
      else
      {
         return connector.getAddress();
      }
   }


   /**
    * Return the default transmission group ID of this connection (this value
    * is used to populate the <i>group</i> field of all messages transmitted
    * from this connection). If this connection end has no connector, a value
    * of <tt>-32767</tt> will be returned.
    *
    * @return default transmission group ID
    */
   public short getGroupID()
   {
      if (connector == null)
      {
         return -32767;
      }
      else
      {
         return connector.getGroupID();
      }
   }


   public Object getMessageLock()
   {
      if (connector == null)
      {
         return trace;
      }
      else
      {
         return connector.getMessageLock();
      }
   }


   /**
    * Get the maximum transmission speed for outgoing messages. If this
    * connection end has no connector, a value of zero [0] will be returned.
    *
    * @return maximum transmission speed
    */
   public int getMaxXmitSpeed()
   {
      if (connector == null)
      {
         return 0;
      }
      else
      {
         return connector.getMaxXmitSpeed();
      }
   }


   /**
    * Returns an indication of whether this end of the connection is connected.
    *
    * @return <tt>true</tt> if this end of the connection is active and
    *    connected; <tt>false</tt> if not
    */
   public boolean isConnected()
   {
      if (connector == null)
      {
         return false;
      }
      else
      {
         return connector.isEnabled();
      }
   }


   /**
    * Return the length of time this end of the connection has been active
    * and connected.
    *
    * @return length of time this end of the connection has been active,
    *    measured in milliseconds
    */
   public long getConnectedMillis()
   {
      if (connector == null)
      {
         return 0;
      }
      else
      {
         return connector.getConnectedMillis();
      }
   }


   /**
    * Return the {@link ClientList} instance. This structure contains
    * information about the local and remote clients of the connection.
    *
    * @return client list
    */
   public ClientList getClientList()
   {
      return clients;
   }


   /**
    * Add a listener for connection events on this connection end.
    *
    * @param lst connection listener
    */
   public void addConnectionListener(ConnectionListener lst)
   {
      Debug.lockEnter(this, "addConnectionListener", "listenerLock",
            listenerLock);
      synchronized (listenerLock)
      {
         if (!cListeners.contains(lst))
         {
            ArrayList copy = (ArrayList)cListeners.clone();
            copy.add(lst);
            cListeners = copy;
         }
      }
      Debug.lockLeave(this, "addConnectionListener", "listenerLock",
            listenerLock);
   }


   /**
    * Remove a listener for connection events on this connection end.
    *
    * @param lst connection listener
    */
   public void removeConnectionListener(ConnectionListener lst)
   {
      Debug.lockEnter(this, "removeConnectionListener", "listenerLock",
            listenerLock);
      synchronized (listenerLock)
      {
         ArrayList copy = (ArrayList)cListeners.clone();
         copy.remove(lst);
         cListeners = copy;
      }
      Debug.lockLeave(this, "removeConnectionListener", "listenerLock",
            listenerLock);
   }


   protected void fireConnectionEvent(ConnectionEvent e)
   {
      ConnectionListener l;

      for (Iterator i = cListeners.iterator(); i.hasNext();)
      {
         l = (ConnectionListener)i.next();
         try
         {
            l.connectionStatusChanged(e);
         }
         catch (Exception ex)
         {
            Debug.exception(this, "fireConnectionStatusChanged", ex, true);
         }
      }
   }


   /**
    * Add a listener for new channel creation events on this connection end.
    *
    * @param lst new channel listener
    */
   public void addNewChannelListener(NewChannelListener lst)
   {
      boolean notify = false;

      Debug.lockEnter(this, "addNewChannelListener", "listenerLock",
            listenerLock);
      synchronized (listenerLock)
      {
         if (!ncListeners.contains(lst))
         {
            ArrayList copy = (ArrayList)ncListeners.clone();
            notify = copy.isEmpty();
            copy.add(lst);
            ncListeners = copy;
         }
      }
      Debug.lockLeave(this, "addNewChannelListener", "listenerLock",
            listenerLock);
      if (notify)
      {
         setNewChannelNotify(true);
      }
   }


   /**
    * Remove a listener for new channel creation events on this connection end.
    *
    * @param lst new channel listener
    */
   public void removeNewChannelListener(NewChannelListener lst)
   {
      boolean clear = false;

      Debug.lockEnter(this, "removeNewChannelListener", "listenerLock",
            listenerLock);
      synchronized (listenerLock)
      {
         ArrayList copy = (ArrayList)ncListeners.clone();
         boolean removed = copy.remove(lst);
         clear = removed && copy.isEmpty();
         ncListeners = copy;
      }
      Debug.lockLeave(this, "removeNewChannelListener", "listenerLock",
            listenerLock);
      if (clear)
      {
         setNewChannelNotify(false);
      }
   }


   protected void fireNewChannelEvent(String chnl)
   {
      NewChannelEvent e = new NewChannelEvent(this, chnl);
      NewChannelListener l;

      for (Iterator i = ncListeners.iterator(); i.hasNext();)
      {
         l = (NewChannelListener)i.next();
         try
         {
            l.channelCreated(e);
         }
         catch (Exception ex)
         {
            Debug.exception(this, "fireNewChannelEvent", ex, true);
         }
      }
   }


   protected void setNewChannelNotify(boolean on)
   {
   }


   /**
    * Add a listener for client group creation, deletion, and join events on
    * this connection end.
    *
    * @param lst client group listener
    */
   public void addClientGroupListener(ClientGroupListener lst)
   {
      Debug.lockEnter(this, "addClientGroupListener", "listenerLock",
            listenerLock);
      synchronized (listenerLock)
      {
         if (!grpListeners.contains(lst))
         {
            ArrayList copy = (ArrayList)grpListeners.clone();
            copy.add(lst);
            grpListeners = copy;
         }
      }
      Debug.lockLeave(this, "addClientGroupListener", "listenerLock",
            listenerLock);
   }


   /**
    * Remove a listener for client group creation, deletion, and join events on
    * this connection end.
    *
    * @param lst client group listener
    */
   public void removeClientGroupListener(ClientGroupListener lst)
   {
      Debug.lockEnter(this, "removeClientGroupListener", "listenerLock",
            listenerLock);
      synchronized (listenerLock)
      {
         ArrayList copy = (ArrayList)grpListeners.clone();
         copy.remove(lst);
         grpListeners = copy;
      }
      Debug.lockLeave(this, "removeClientGroupListener", "listenerLock",
            listenerLock);
   }


   void fireCreateGroup(ClientGroup grp)
   {
      ClientGroupEvent event = new ClientGroupEvent(this, grp);
      ClientGroupListener lst;

      for (Iterator i = grpListeners.iterator(); i.hasNext();)
      {
         lst = (ClientGroupListener)i.next();
         try
         {
            lst.clientGroupCreated(event);
         }
         catch (Exception ex)
         {
            Debug.exception(this, "fireCreateGroup", ex, true);
         }
      }
   }


   void fireDeleteGroup(ClientGroup grp)
   {
      ClientGroupEvent event = new ClientGroupEvent(this, grp);
      ClientGroupListener lst;

      for (Iterator i = grpListeners.iterator(); i.hasNext();)
      {
         lst = (ClientGroupListener)i.next();
         try
         {
            lst.clientGroupDeleted(event);
         }
         catch (Exception ex)
         {
            Debug.exception(this, "fireDeleteGroup", ex, true);
         }
      }
   }


   void fireJoinGroup(ClientInfo who, ClientGroup from, ClientGroup to)
   {
      ClientGroupEvent event = new ClientGroupEvent(this, who, from, to);
      ClientGroupListener lst;

      for (Iterator i = grpListeners.iterator(); i.hasNext();)
      {
         lst = (ClientGroupListener)i.next();
         try
         {
            lst.clientGroupChanged(event);
         }
         catch (Exception ex)
         {
            Debug.exception(this, "fireJoinGroup", ex, true);
         }
      }
   }


   void fireRenameGroup(ClientGroup grp, String old)
   {
      ClientGroupEvent event = new ClientGroupEvent(this, grp, old);
      ClientGroupListener lst;

      for (Iterator i = grpListeners.iterator(); i.hasNext();)
      {
         lst = (ClientGroupListener)i.next();
         try
         {
            lst.clientGroupRenamed(event);
         }
         catch (Exception ex)
         {
            Debug.exception(this, "fireRenameGroup", ex, true);
         }
      }
   }


   protected void fireMessage(MessageEvent e)
   {
      try
      {
         if (isConnected())
         {
            traceMessage("xmit", e);
            connector.onMessage(e);
         }
         else
         {
            e.dispose();
         }
      }
      catch (Exception ex)
      {
         Debug.exception(this, "fireMessage", ex, true);
      }
   }


   protected void traceMessage(String prefix, MessageEvent e)
   {
      if (trace.show() || DebugFlags.PROTOCOL.show())
      {
         ProtocolBuffer buf = e.getContent();
         DataInputStream payload = buf.readPayload();
         short addr;
         String to;
         String from;

         addr = e.getDestinationAddress();
         switch (addr)
         {
            case -1:
               to = " to All";
               break;
            case 0:
               to = " to Server";
               break;
            case -2:
               to = " to Others";
               break;
            default:
               to = " to " + addr;
         }
         addr = e.getSourceAddress();
         switch (addr)
         {
            case 0:
               from = " from Server";
               break;
            case -32767:
               from = "";
               break;
            default:
               from = " from " + addr;
         }
         Debug.message(this, "fireMessage", prefix + from + to +
               " on control: " + messageToString(e.getCommand(), payload));
         try
         {
            payload.close();
         }
         catch (Exception ex)
         {
            // don't care
         }
      }
   }


   /**
    * Acquire a channel to be used for the exchange of data-publication
    * messages. Release the channel with {@link
    * #releaseChannel releaseChannel()} when finished. Each channel may be
    * assigned a {@link ChannelListener} and/or a {@link ChannelDataListener}
    * to process the various events associated with the channel.
    *
    * @param name name of the channel to acquire
    * @param priority priority of the channel
    * @param cl channel events listener
    * @param dl channel data listener
    * @return {@link Channel} instance
    * @throws JinxChannelException if a channel with the given name already
    *    exists, or if activating the channel fails while connected
    */
   public Channel acquireChannel(String name, byte priority,
         ChannelListener cl, ChannelDataListener dl)
      throws JinxChannelException
   {
      Channel channel = findChannel(name);

      if (DebugFlags.CHANNELS.show())
      {
         Debug.message(this, "acquireChannel", "Acquiring channel " + name);
      }
      if (channel != null)
      {
         throw new JinxChannelException("Channel '" + name + "' already exists.");
      }
      channel = new Channel(name, priority, cl, dl, this);
      Debug.lockEnter(this, "acquireChannel", "channels", channels);
      synchronized (channels)
      {
         channels.add(channel);
      }
      Debug.lockLeave(this, "acquireChannel", "channels", channels);
      if (isConnected())
      {
         try
         {
            activateChannel(channel);
         }
         catch (JinxChannelException ex)
         {
            removeChannel(channel);
            throw ex;
         }
      }
      return channel;
   }


   /**
    * Release a channel. If the channel was registered with this connection,
    * it is deactivated (when connected), detached from the connector, and
    * its controller is notified of the local leave and the channel going
    * down.
    *
    * @param chnl channel to release
    */
   public void releaseChannel(Channel chnl)
   {
      if (DebugFlags.CHANNELS.show())
      {
         Debug.message(this, "releaseChannel", "Releasing channel " +
               chnl.getName());
      }
      if (removeChannel(chnl))
      {
         if (isConnected())
         {
            deactivateChannel(chnl);
         }
         if (connector != null)
         {
            chnl.removeMessageListener(connector);
            if (chnl.getChannelID() > 0)
            {
               connector.removeMessageListener(chnl.getChannelID(), chnl);
            }
         }
         chnl.getController().chnlLeave(getAddress());
         chnl.getController().chnlDown();
      }
   }


   protected Channel findChannel(String name)
   {
      Channel chnl = null;
      Channel cmp;

      Debug.lockEnter(this, "findChannel", "channels", channels);
      synchronized (channels)
      {
         for (Iterator i = channels.iterator(); i.hasNext();)
         {
            cmp = (Channel)i.next();
            if (name.equals(cmp.getName()))
            {
               chnl = cmp;
               break;
            }
         }
      }
      Debug.lockLeave(this, "findChannel", "channels", channels);
      return chnl;
   }


   protected Channel findChannel(short id)
   {
      Channel chnl = null;
      Channel cmp;

      Debug.lockEnter(this, "findChannel", "channels", channels);
      synchronized (channels)
      {
         for (Iterator i = channels.iterator(); i.hasNext();)
         {
            cmp = (Channel)i.next();
            if (cmp.getChannelID() == id)
            {
               chnl = cmp;
               break;
            }
         }
      }
      Debug.lockLeave(this, "findChannel", "channels", channels);
      return chnl;
   }


   protected boolean removeChannel(Channel chnl)
   {
      Debug.lockEnter(this, "removeChannel", "channels", channels);
      boolean removed;
      synchronized (channels)
      {
         removed = channels.remove(chnl);
      }
      Debug.lockLeave(this, "removeChannel", "channels", channels);
      return removed;
   }


   protected abstract void activateChannel(Channel chnl)
         throws JinxChannelException;


   protected abstract void deactivateChannel(Channel chnl);


   protected ChannelController getChannelController(Channel chnl)
   {
      return chnl.getController();
   }


   void activateAllChannels() throws JinxChannelException
   {
      Channel chnl;
      for (Iterator i = channels.iterator(); i.hasNext();)
      {
         chnl = (Channel)i.next();
         if (isConnected() && !chnl.isUp())
         {
            activateChannel(chnl);
         }
      }
   }


   protected void deactivateAllChannels()
   {
      boolean done = false;

      while (!done)
      {
         // the channel list is traversed without locking; if it is modified
         // concurrently, the whole pass is retried
         try
         {
            Channel chnl;
            for (Iterator i = channels.iterator(); i.hasNext();)
            {
               chnl = (Channel)i.next();
               if (isConnected() && chnl.isUp())
               {
                  deactivateChannel(chnl);
               }
               if (connector != null)
               {
                  chnl.removeMessageListener(connector);
                  if (chnl.getChannelID() > 0)
                  {
                     connector.removeMessageListener(chnl.getChannelID(), chnl);
                  }
               }
               chnl.getController().chnlDown();
            }
            done = true;
         }
         catch (ConcurrentModificationException ex)
         {
            // it's okay -- we'll just try it again
         }
      }
   }


   protected void encodePropertyDef(ObjectOutputStream stream, String name,
         short id, byte scope, Serializable value)
   {
      try
      {
         stream.writeShort(id);
         stream.writeUTF(name);
         stream.writeByte(scope);
         encodePropertyValue(stream, value);
      }
      catch (IOException ex)
      {
         Debug.exception(this, "encodePropertyDef", ex, true);
      }
   }


   protected void sendPropertyDef(ObjectOutputStream stream, ProtocolBuffer buf,
         short to)
   {
      try
      {
         stream.writeShort(-1);
         stream.close();
      }
      catch (IOException ex)
      {
         Debug.exception(this, "sendPropertyDef", ex, true);
      }
      fireMessage(MessageEvent.getInstance(this, getAddress(), to, getGroupID(),
            (byte)1, (byte)0, (byte)33, buf));
   }


   protected boolean decodePropertyDef(ObjectInputStream stream)
   {
      try
      {
         short id = stream.readShort();
         if (id > 0)
         {
            String name = stream.readUTF();
            byte scope = stream.readByte();
            Serializable value = decodePropertyValue(stream);

            clients.onDefineProperty(name, id, scope, value);
            return true;
         }
      }
      catch (Exception ex)
      {
         Debug.exception(this, "decodePropertyDef", ex, true);
      }
      return false;
   }


   protected void encodeProperty(ObjectOutputStream stream, byte scope,
         short which, short id, Serializable value)
   {
      try
      {
         stream.writeShort(id);
         stream.writeShort(which);
         encodePropertyValue(stream, value);
      }
      catch (IOException ex)
      {
         Debug.exception(this, "encodeProperty", ex, true);
      }
   }


   protected void sendProperty(ObjectOutputStream stream, ProtocolBuffer buf,
         short to)
   {
      try
      {
         stream.writeShort(-1);
         stream.close();
      }
      catch (IOException ex)
      {
         Debug.exception(this, "sendProperty", ex, true);
      }
      fireMessage(MessageEvent.getInstance(this, getAddress(), to, getGroupID(),
            (byte)1, (byte)0, (byte)34, buf));
   }


   public PropertyChangeSet getPropertyChangeSet()
   {
      return getPropertyChangeSet((short)0);
   }


   protected PropertyChangeSet getPropertyChangeSet(short addr)
   {
      return new PropertyChangeSet(this, addr);
   }


   protected boolean decodeProperty(PropertyChangeSet changeSet, short from,
         ObjectInputStream stream)
   {
      try
      {
         short id = stream.readShort();
         if (id > 0)
         {
            short which = stream.readShort();
            Object value = decodePropertyValue(stream);

            if (which == -32767)
            {
               clients.onSetProperty(changeSet, id, from, value);
            }
            else
            {
               AbstractPropertyStore store = clients.getPropertyStore(id, which);
               if (store != null)
               {
                  store.onSetProperty(changeSet, id, from, value);
               }
            }
            return true;
         }
      }
      catch (Exception ex)
      {
         Debug.exception(this, "decodeSetProperty", ex, true);
      }
      return false;
   }


   protected void resetProperties()
   {
      clients.resetProperties();
   }


   void setWatch(byte chnlID, boolean enable)
   {
      ProtocolBuffer buf = ProtocolBuffer.getInstance();
      DataOutputStream stream = buf.addPayload();
      try
      {
         stream.writeByte(chnlID);
         stream.writeBoolean(enable);
         stream.close();
         fireMessage(MessageEvent.getInstance(this, getAddress(),
               (short)0, getGroupID(),
               (byte)1, (byte)0, (byte)8, buf));
      }
      catch (IOException ex)
      {
         Debug.exception(this, "setWatch", ex, true);
      }
   }


   public abstract void onTransmitStatus(TransmitStatusEvent event);


   public abstract void onMessage(MessageEvent e);


   public abstract void connectionStatusChanged(ConnectionEvent e)
         throws JinxConnectionException;
}
