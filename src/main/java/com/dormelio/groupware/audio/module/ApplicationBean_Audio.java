package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.JinxProtocol;
import com.dormelio.jinx.provider.ClientProvider;
import com.google.inject.Inject;

import java.awt.Frame;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * Abstract Swing panel for audio module beans. It tracks the session client and that client's
 * list, listens for clients joining and leaving, and sends channel data through the injected
 * JinxTerminal.
 */
public abstract class ApplicationBean_Audio extends JPanel implements ClientListener
{
   protected Frame frame = null;

   protected Client client;

   protected ClientList clients;

   protected ClientProvider clientProvider;

   protected JinxTerminal terminal;

   private DialogParentProvider parentProvider;

   /**
    * initializes the ClientProvider. Modules that need access to the
    * ClientProvider
    * 
    * @param clientProvider providing access to the ClientProvider
    */
   @Inject
   public void initClientProvider(ClientProvider clientProvider)
   {
      this.clientProvider = clientProvider;
   }

   @Inject
   public void initJinxTerminal(JinxTerminal terminal)
   {
      this.terminal = terminal;

   }

   @Inject
   protected void initParentProvider(DialogParentProvider dpp)
   {
      this.parentProvider = dpp;
   }

   // convenience method
   public final Frame getAppFrame()
   {
      // parentProvider is set only by injection, so calling this before injection throws a
      // NullPointerException.
      return parentProvider.getDialogParent();
   }

   /**
    * Handle the addition of a client to the session. The <code>ClientEvent
    * </code> provides information about the client that was added and the
    * action that occurred.
    */
   public void onAddClient(ClientEvent e)
   {
   }

   /**
    * Handle the removal of a client from the session. The <code>ClientEvent
    * </code> provides information about the client that was removed and the
    * action that occurred.
    */
   public void onRemoveClient(ClientEvent e)
   {
   }

   /**
    * Sets the base client that talks with the server.
    * 
    * @param theClient the actual base client object
    */
   protected void setClient(Client theClient, JinxProtocol proto,
         ChannelListener cLst, ChannelDataListener dLst, PropertyChangeListener pLst)
   {
      // changeClient hands the client to the terminal before the protocol and listeners are set on
      // it.
      changeClient(theClient);
      terminal.setProtocolAndListeners(proto, cLst, dLst, pLst);
   }

   /**
    * Gets the base client.
    * 
    * @return the base client object
    */
   protected Client getClient()
   {
      return client;
   }

   private void changeClient(Client theClient)
   {
      // Passing the current client again does nothing, so the listener is not removed and added a
      // second time.
      if (client == theClient)
      {
         return;
      }
      // disconnect old first
      if (clients != null)
      {
         // Detach from the old list while its reference is still held. Otherwise the bean would
         // stay registered on a list it can no longer reach.
         this.clients.removeClientListener(this);
      }

      this.client = theClient;
      // A null client leaves clients null, so no listener is registered.
      this.clients = (client == null) ? null : client.getClientList();
      this.terminal.setClient(theClient);
      // connect second
      if (clients != null)
      {
         this.clients.addClientListener(this);
      }
   }

   /**
    * return true if the connection is playback.
    * 
    * @return is playback mode?
    */
   public boolean isPlayback()
   {
      // Returns false until a terminal has been injected.
      if (terminal == null)
         return false;
      return terminal.isPlayback();
   }

   /**
    * Fire a channel data event to the 0th channel. This method calls
    * {@link #fireChannelData(int, ChannelDataEvent, boolean, byte)} to fire the
    * actual event with the relevant parameters.
    */
   public void fireChannelData(ChannelDataEvent anEvent)
   {
      // Defaults are channel 0, listener exceptions caught, and urgency 0.
      fireChannelData(0, anEvent, true, (byte) 0);
   }

   /**
    * Fire a channel data event to the channel whose index is specified by the
    * first argument. This method calls
    * {@link #fireChannelData(int, ChannelDataEvent, boolean, byte)} to fire the
    * actual event with the relevant parameters.
    */
   public void fireChannelData(int which, ChannelDataEvent anEvent)
   {
      fireChannelData(which, anEvent, true, (byte) 0);
   }

   /**
    * Fire a channel data event to the 0th channel. This method calls
    * {@link #fireChannelData(int, ChannelDataEvent, boolean, byte)} to fire the
    * actual event with the relevant parameters.
    */
   public void fireChannelData(ChannelDataEvent e, boolean catchExceptions)
   {
      fireChannelData(0, e, catchExceptions, (byte) 0);
   }

   /**
    * Fire a channel data event to the channel whose index is specified by the
    * first argument. This method calls
    * {@link #fireChannelData(int, ChannelDataEvent, boolean, byte)} to fire the
    * actual event with the relevant parameters.
    */
   public void fireChannelData(int which, ChannelDataEvent e, boolean catchExceptions)
   {
      fireChannelData(which, e, catchExceptions, (byte) 0);
   }

   /**
    * Fire a channel data event to the specified channel with the given urgency.
    * This method forwards the event to the Terminal object associated to
    * specified channel. As a result of this action, the terminal will forward
    * this event to all channel data listeners that were added to this terminal.
    * The actual details of firing the event (i.e. synchronization, error
    * handling) are done by the Terminal that sits behind this channel.
    * 
    * @param which the channel to fire the event over.
    * @param e the channel data event to fire.
    * @param catchExceptions whether delivery of the event should catch any
    *           exceptions generated by the listener.
    * @param urgency the urgency with which the event should be dealt with.
    */
   public void fireChannelData(int which, ChannelDataEvent e, boolean catchExceptions,
         byte urgency)
   {
      // Unlike isPlayback, this has no null check, so the terminal must already be injected.
      terminal.fireChannelData(which, e, catchExceptions, urgency);
   }
}
