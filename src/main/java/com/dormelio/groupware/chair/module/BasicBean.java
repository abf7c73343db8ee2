package com.dormelio.groupware.chair.module;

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
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.awt.Component;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * Base panel of the chair module's bean: it keeps the session's client and client list, and sends
 * channel data through an injected {@link JinxTerminal}. The providers are injected after
 * construction.
 */
public abstract class BasicBean extends JPanel implements ClientListener
{
   private static final long serialVersionUID = 1L;

   protected Logger logger;
   protected Client client;
   protected ClientList clients;
   protected ClientProvider clientProvider;
   protected JinxTerminal terminal;

   private DialogParentProvider parentProvider;

   protected BasicBean(Logger logger)
   {
      this.logger = logger;
   }

   @Inject
   protected void initClientProvider(ClientProvider clientProvider)
   {
      this.clientProvider = clientProvider;
   }

   @Inject
   protected void initJinxTerminal(JinxTerminal terminal)
   {
      this.terminal = terminal;
   }

   @Inject
   protected void initParentProvider(DialogParentProvider parentProvider)
   {
      this.parentProvider = parentProvider;
   }

   /**
    * The parent for the bean's dialogs.
    */
   protected Component getAppFrame()
   {
      return parentProvider.getDialogParent();
   }

   /**
    * Takes the client, and opens the protocol's channels with the given listeners.
    */
   protected void setClient(Client theClient, JinxProtocol proto, ChannelListener cLst, ChannelDataListener dLst,
         PropertyChangeListener pLst)
   {
      if (client != theClient)
      {
         if (clients != null)
         {
            clients.removeClientListener(this);
         }
         client = theClient;
         clients = client == null ? null : client.getClientList();
         terminal.setClient(theClient);
         if (clients != null)
         {
            clients.addClientListener(this);
         }
      }
      terminal.setProtocolAndListeners(proto, cLst, dLst, pLst);
   }

   public void onAddClient(ClientEvent event)
   {
   }

   public void onRemoveClient(ClientEvent event)
   {
   }

   /**
    * Sends an event over the protocol's first channel.
    */
   public void fireChannelData(ChannelDataEvent anEvent)
   {
      terminal.fireChannelData(0, anEvent, true, (byte) 0);
   }
}
