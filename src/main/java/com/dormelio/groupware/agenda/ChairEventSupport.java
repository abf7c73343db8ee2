package com.dormelio.groupware.agenda;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.agenda.event.ChairEvent;
import com.dormelio.groupware.agenda.event.ChairListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.event.EventListenerList;

/**
 * Utility to assist parties that need to be able to answer and to be notified
 * of the chair status state for the local client.
 */
public class ChairEventSupport 
{
    private Client client;
    private EventListenerList listenerList = new EventListenerList();
    
    /**
     * @param client the client whose chair state will be tracked.
     */
    public ChairEventSupport(Client client)
    {
        this.client = client;
        
        // Only the "chair" property of the client list is watched. Each change is diffed old
        // against new in chairChange.
        client.getClientList()
            .addPropertyChangeListener("chair", 
                               new PropertyChangeListener()
            {
            public void propertyChange(PropertyChangeEvent e)
            {
                chairChange(e);
            }
        });
    }
   
    /**
     * @return whether this client is (or is sharing) the chair.
     */
    public boolean meIsChair()
    {
        Chair chair = ChairProtocol.getChair(client.getClientList());
      
        return chair.isMe();
    }
    
    /**
     * Adds a ChairListener to this instance.
     * 
     * @param l The ChairListener to add.
     */
    public void addChairListener(ChairListener l)
    {
        listenerList.add(ChairListener.class, l);
    }

    /**
     * Remove a ChairListener from this utility.
     * 
     * @param l The ChairListener to remove.
     */
    public void removeChairListener(ChairListener l)
    {
        listenerList.remove(ChairListener.class, l);
    }
    
    /*-------------------------------------------------------------------------
      Private methods
     *-----------------------------------------------------------------------*/
    private void chairChange(PropertyChangeEvent e) 
    {
        // With no listeners registered, the old and new chair values are never examined.
        if (listenerList.getListenerCount(ChairListener.class) == 0)
        {
            return; // nothing to do
        }
      
        Chair oldChair = new Chair(client, e.getOldValue());
        Chair chair    = new Chair(client, e.getNewValue());
     
        if (chair != null && oldChair != null)
        {
            // Clients are matched by address, and all added events fire before any removed event.
            // Example: old {A, B} and new {B, C} fires chairAdded for C, then chairRemoved for A.
            // B, present in both, gets no event.
            Iterator itr = chair.iterator();
        
            while (itr.hasNext()) 
            {
                ClientInfo ci = (ClientInfo) itr.next();
           
                if (ci != null && !oldChair.contains(ci.getAddress()))
                {
                    // chair added
                    fireChairEvent(ChairEvent.CHAIR_ADDED, ci);
                }
            }
        
            itr = oldChair.iterator();
        
            while (itr.hasNext()) 
            {
                ClientInfo ci = (ClientInfo) itr.next();
                 
                if (ci != null && !chair.contains(ci.getAddress()))
                {
                    // chair removed
                    fireChairEvent(ChairEvent.CHAIR_REMOVED, ci);
                }       
            }
        }
    }
    
    /**
     * Notify all listeners that have registered interest for notification 
     * on this event type.
     * 
     * @param eventID   the type of chair change event
     * @param clientInfo the chaired client
     * 
     * @see EventListenerList
     */
    protected void fireChairEvent(int eventID, ClientInfo clientInfo)
    {
        // One event object is shared by every listener. getListeners returns a new array, so
        // listeners added or removed during dispatch do not change who receives this event.
        ChairEvent evt = new ChairEvent(client, eventID, clientInfo);
        
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListeners(ChairListener.class);
        
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-1; i>=0; i--) 
        {
            // ID 1 means added and 2 means removed. Any other ID notifies no listener.
            switch (eventID)
            {
                case ChairEvent.CHAIR_ADDED:
                    ((ChairListener)listeners[i]).chairAdded(evt);
                    break;
                case ChairEvent.CHAIR_REMOVED:
                    ((ChairListener)listeners[i]).chairRemoved(evt);
                    break;
            }
        }
    }
    
}
