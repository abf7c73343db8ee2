package com.dormelio.groupware;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.JinxProtocol;
import com.dormelio.jinx.JinxProtocolChnl;
import com.dormelio.jinx.JinxProtocolProp;
import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;

import java.awt.Frame;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JPanel;

/**
 * ApplicationBean serves as a superclass for beans within an application. It
 * keeps track of the {@link Client}, its {@link ClientList}, the channels
 * acquired for the bean and the top-level application frame, and listens for
 * clients arriving and leaving.
 * <P>
 * Subclasses call one of the <code>setClient</code> methods once the client
 * is available. This installs the bean as a {@link ClientListener} on the
 * client list and acquires the bean's channels. Channel data created by the
 * bean is dispatched through the <code>fireChannelData</code> methods.
 */

public class ApplicationBean extends JPanel implements ClientListener
{
 //	***************************************************************************
 //	* Main Application Member Variables
 //	***************************************************************************
   //	A reference to the client we're dealing with.
   protected Client client = null;

   //	The Client's list of clients.
   protected ClientList clients = new ClientList(null);

   //	Our channels.
   private Channel[] channels = null;

   //	The top level application frame
   private Frame frame = null;

   //	A reference to the protocol definition.
   private JinxProtocol protocol = null;

   //	For maintaining our properties
   protected CPropertyChangeSupport changeSupport =
      new CPropertyChangeSupport(this);


 //	***************************************************************************
 //	* setClient Functions
 //	***************************************************************************

   //		An abstract place holder, just in case...
   public void setClient(Client theClient)
   {
   }

   /**
    * Replaces any existing channels with a single new one, so channels acquired earlier are no
    * longer reachable through this bean. changeClient runs first because the channel is acquired
    * from the new client.
    */
   protected void setClient(
             Client theClient, String chnl, byte pri,
             ChannelListener cLst, ChannelDataListener dLst)
   {
      changeClient(theClient);
      try
      {
         // The one-slot array exists before the acquire. If the acquire throws, slot 0 stays null,
         // and fireChannelData disposes events for index 0 instead of delivering them.
         channels = new Channel[1];
         channels[0] = client.acquireChannel(chnl, pri, cLst, dLst);
      }
      catch (Exception ex)
      {
         Debug.exception(this, "ApplicationBean", ex, true);
      }
   }

   /**
    * changeClient must come first: setProtocol hooks property listeners on the new client's list
    * and acquires channels through the new client.
    */
   protected void setClient(
             Client theClient, JinxProtocol proto,
             ChannelListener cLst, ChannelDataListener dLst,
             PropertyChangeListener pLst)
   {
      changeClient(theClient);
      setProtocol(proto, cLst, dLst, pLst);
   }

   /**
    * Passing the current client is a no-op, so the bean is never registered twice on the same
    * list. Otherwise the bean detaches from the old list before taking the new one. The starting
    * list is a placeholder, so the first real change removes the listener from it harmlessly.
    */
   protected void changeClient(Client theClient)
   {
      // If we're the same no change.
      if (client == theClient)
         return;

      // Otherwise, remove old listeners and add new.
      if (clients != null)
         clients.removeClientListener(this);
      client = theClient;
      // The client may supply a null list. The listener is then not added, and the next change
      // skips the removal.
      clients = client.getClientList();
      if (clients != null)
         clients.addClientListener(this);
   }

   public Client getClient()
   {
      return client;
   }

   public ClientList getClientList()
   {
      return clients;
   }


 //	***************************************************************************
 //	* Channel Management capabilities.
 //	***************************************************************************

   /**
    * Sets the specified protocol on this bean and on all of its existing
    * channels.
    * 
    */

   public void setProtocol(
             JinxProtocol proto)
   {
      // Only channels already held are updated. Channels added later pick up the stored protocol
      // in addChannel.
      protocol = proto;
      if (channels != null)
      {
         for (int i = 0; i < channels.length; i++)
            if (channels[i] != null)
               channels[i].setProtocol(proto);
      }
   }

   /**
    * Installs the specified protocol. The property listener is hooked to the
    * protocol's properties, and a channel is added for each channel the
    * protocol defines.
    * 
    */

   public void setProtocol(
             JinxProtocol proto,
             ChannelListener cLst, ChannelDataListener dLst,
             PropertyChangeListener pLst)
   {
      protocol = proto;
      protocol = proto;
      // Existing channels switch to the new protocol. The loop further down then appends one more
      // channel for every channel the protocol defines, so repeated calls keep the earlier
      // channels and add new ones.
      if (channels != null)
      {
         for (int i = 0; i < channels.length; ++i)
            if (channels[i] != null)
               channels[i].setProtocol(proto);
      }

      // With a null property listener, no property hooks are installed, but the channels are still
      // added.
      if (pLst != null)
      {
         // Hook the properties defined in this protocol.
         for (Iterator i = protocol.getProperties().iterator(); i.hasNext(); )
         {
            JinxProtocolProp p = (JinxProtocolProp)i.next();
            // Global properties are watched on the list as a whole. The others are watched per
            // client under the same name.
            if (p.isGlobal())
               clients.addPropertyChangeListener(p.getName(), pLst);
            else
               clients.addClientPropertyChangeListener(p.getName(), pLst);
         }
      }

      for (Iterator i = protocol.getChannels().iterator(); i.hasNext(); )
      {
         JinxProtocolChnl c = (JinxProtocolChnl)i.next();
         int cx = addChannel(c.getName(), c.getPriority(), cLst, dLst);
         if (cx >= 0)
            channels[cx].setProtocol(protocol);
      }
   }

   /**
    * Requests another channel from the client and attaches the
    * ChannelListener's (cLst / dLst) as the channel and data listeners, in
    * that order.
    * 
    * 
    * @return
    *          	The index of the added channel (0 based indexed), or -1 if
    *          	the channel could not be acquired.
    */

   public int addChannel(
                 String name, byte priority,
                 ChannelListener cLst, ChannelDataListener dLst)
   {
      // Grows the array by one and returns the new slot's index. For example, with 2 channels
      // held, the new one lands at index 2 of a 3-slot array.
      try
      {
         int chnl;
         Channel[] tmp;
         if (channels != null)
         {
            chnl = channels.length;
            tmp = new Channel[channels.length + 1];
            System.arraycopy(channels, 0, tmp, 0, channels.length);
         }
         else
         {
            chnl = 0;
            tmp = new Channel[1];
         }

         tmp[chnl] = client.acquireChannel(name, priority, cLst, dLst);
         if (protocol != null)
            tmp[chnl].setProtocol(protocol);

         // The field is replaced only after the acquire succeeds, so a failure returns -1 and
         // leaves the existing channels and their indexes unchanged.
         channels = tmp;
         return (chnl);
      }
      catch (Exception ex)
      {
         Debug.exception(this, "addChannel", ex, true);
      }

      return (-1);
   }


 //	***************************************************************************
 //	* ClientListener Implementations
 //	***************************************************************************

   public void onAddClient(ClientEvent event)
   {
   }

   public void onRemoveClient(ClientEvent event)
   {
   }


 //	***************************************************************************
 //	* Implemented methods
 //	***************************************************************************

   /**
    * Sets the top-level application frame for this bean.
    * 
    */

   public void setAppFrame(Frame top)
   {
      frame = top;
   }

   /**
    * Returns the top-level frame for this bean.
    * 
    * 
    * @return
    *          	The top level frame for this bean.
    */

   public Frame getAppFrame()
   { return (frame); }


   /**
    * Returns the first channel object.
    * 
    * 
    * @return
    *          	The first channel object.
    */

   public Channel getChannel()
   { return (channels[0]); }

   /**
    * Returns the channel object at the specified index.
    * 
    * 
    * @return
    *          	The specified channel object.
    */

   public Channel getChannel(int which)
   { return(channels[which]); }

   /**
    * Adds a PropertyChangeListener to this ApplicationBean for all
    * properties.
    * 
    */

   public void addPropertyChangeListener(PropertyChangeListener lst)
   {
      changeSupport.addPropertyChangeListener(lst);
   }

   /**
    * Adds a PropertyChangeListener to the ApplicationBean. The specified
    * PropertyChangeListener will be fired if the value of the property named
    * 'property' is changed.
    * 
    */

   public void addPropertyChangeListener(String property,
      PropertyChangeListener lst)
   {
      changeSupport.addPropertyChangeListener(property, lst);
   }

   /**
    * Removes the PropertyChangeListener.
    * 
    */

   public void removePropertyChangeListener(PropertyChangeListener lst)
   {
      changeSupport.removePropertyChangeListener(lst);
   }

   /**
    * Removes the PropertyChangeListener from the ApplicationBean. The specified
    * object will <b>not</b> receive PropertyChange events for the property
    * named 'property' anymore.
    * 
    */

   public void removePropertyChangeListener(String property,
      PropertyChangeListener lst)
   {
      changeSupport.removePropertyChangeListener(property, lst);
   }

   /**
    * This ensures that any ChannelDataEvent's that we create pass through this
    * class to elicit the onChannelData messages.
    * 
    */

   public void fireChannelData(
                  ChannelDataEvent anEvent)
   {
      // Shorthand for channel 0, exceptions caught, urgency 0.
      fireChannelData(0, anEvent, true, (byte)0);
   }

   /**
    * This ensures that any ChannelDataEvent's that we create pass through this
    * class to elicit the onChannelData messages.
    * <P>
    * In this case, we dispatch to the channel at index <code>which</code>.
    * 
    */

   public void fireChannelData(int which,
                  ChannelDataEvent anEvent)
   {
      fireChannelData(which, anEvent, true, (byte)0);
   }

   /**
    * This ensures that any ChannelDataEvent's that we create pass through this
    * class to elicit the onChannelData messages.
    * 
    */

   public void fireChannelData(
                  ChannelDataEvent e, boolean catchExceptions)
   {
      fireChannelData(0, e, catchExceptions, (byte)0);
   }

   /**
    * This ensures that any ChannelDataEvent's that we create pass through this
    * class to elicit the onChannelData messages.
    * <P>
    * In this case, we dispatch to the channel at index <code>which</code>.
    * 
    */

   public void fireChannelData(int which,
                  ChannelDataEvent e, boolean catchExceptions)
   {
      fireChannelData(which, e, catchExceptions, (byte)0);
   }

   /**
    * This method allows the event creator to assign an "urgency"
    * measure to the channel data event.
    */

   public void fireChannelData(int which,
                  ChannelDataEvent e, boolean catchExceptions, byte urgency)
   {
      // `which` must be a valid index and channels must be non-null. Those failures happen before
      // the try and propagate even when catchExceptions is true. A null slot means the event is
      // disposed rather than delivered.
      if (channels[which] != null)
      {
         if (catchExceptions)
         {
            try
            {
               channels[which].onChannelData(e, urgency);
            }
            catch (IllegalStateException ex)
            {
            	if(GroupwareDebug.EVENTS.show()) {
            		Debug.exception(this, "fireChannelData", ex, false);
            	}
            	// An IllegalStateException is logged only when event debugging is on, and the
            	// event is disposed so it is not left undelivered.
            	e.dispose();
            }
            catch (Exception ex)
            {
               // Any other exception is logged, but the event is not disposed here.
               Debug.exception(this, "fireChanelData", ex, true);
            }
         }
         else
         {
            // With catchExceptions false, every exception reaches the caller and the event is not
            // disposed by this method.
            channels[which].onChannelData(e, urgency);
         }
      }
      else
      {
         if(GroupwareDebug.EVENTS.show()) {
        	 Debug.message(this, "fireChannelData", "No ChannelData listener.");
         }
         e.dispose();
      }
   }

//	***************************************************************************
//	* Persistence Methods
//	***************************************************************************

   /**
    * Allows a component to save any persistent information that it has to the
    * property store.
    * <p>
    * This is provided as a hook for you to store any permanant settings you'd
    * like to keep around for a user.  Things like size, position, and other
    * such information are good candidates.
    * 
    * @param props
    *          the Properties object to write property settings to
    * @param keyBase
    *          the base string to prepend to the property keys
    */
   public void savePersistentProperties(Properties props, String keyBase)
   {
   }

   /**
    * Allows a component to restore any persistent properties in the keyBase
    * from the Properties object passed in.
    * <p>
    * You'll undoubtedly want to override this method if you save any
    * information.
    * 
    * @param props
    *          the Properties object to read property settings from
    * @param keyBase
    *          the base string to prepend to the property keys
    */
   public void restorePersistentProperties(Properties props, String keyBase)
   {
   }

}
