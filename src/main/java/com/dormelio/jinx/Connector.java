package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TooManyListenersException;

/**
 * <p>
 * Base class for implementations of physical connections.  A Connector
 * implements one end of a communication path to another jinx endpoint.  It
 * dispatches received messages and transmit status notifications to the
 * message listener registered for the message's channel, and notifies
 * connection listeners of connection state changes.
 * </p>
 *
 * @see Switchboard
 *
 ****************************************************************************/
public abstract class Connector
    implements MessageListener
{
    /***********************************************************************
     * Message listeners keyed by channel.  This map also serves as the
     * message lock.
     **********************************************************************/
    private HashMap mListener = new HashMap();
    
    /***********************************************************************
     * List of connection listeners.  Replaced by a modified copy on every
     * change so that it can be iterated without holding the lock.
     **********************************************************************/
    private ArrayList cListener = new ArrayList();
    
    /***********************************************************************
     * Connection handling lock object.
     **********************************************************************/
    private Object connectionLock = new Object();
    
    /***********************************************************************
     * Get the address of the client on the other side of this connection.
     *
     * @return an integer identifying the other side of the connection
     **********************************************************************/
    public abstract short getAddress();
    
    /***********************************************************************
     * Get the group identifier used by connections originating from this
     * connector.
     *
     * @return the group id
     **********************************************************************/
    public abstract short getGroupID();
    
    /***********************************************************************
     * Set the group ID for connections originating from this connector.
     *
     * @param id the new group id.
     **********************************************************************/
    public abstract void setGroupID(short id);
    
    /***********************************************************************
     * Returns the name of the remote resource.
     *
     * @return descriptive string for the resource.
     **********************************************************************/
    public abstract String getName();
    
    /***********************************************************************
     * Get the time that this section of the connection pipe has been up.
     *
     * @return number of milliseconds since this connection was established.
     **********************************************************************/
    public abstract long getConnectedMillis();
    
    /***********************************************************************
     * Test if this connection is still viable.
     *
     * @return true if the connection is still viable, false otherwise.
     **********************************************************************/
    public abstract boolean isEnabled();
    
    /***********************************************************************
     * Get an object which can be synchronized on when trying to prevent
     * changes to message handling.  This synchronization object provides
     * protection while the listener lists are being altered.
     *
     * @return messageLock object
     **********************************************************************/
    public Object getMessageLock()
    {
        return mListener;
    }
    
    /***********************************************************************
     * Get the maximum transmission speed for this connection.
     *
     * @return -1 for no known limit, number of bits per second transmission
     * speed otherwise.
     **********************************************************************/
    public int getMaxXmitSpeed()
    {
        return -1;
    }
    
    /***********************************************************************
     * Install a message listener for messages received on a particular
     * channel.  Only one listener is allowed per channel.
     *
     * @param chnl channel on which listener wants data
     * @param lst listener instance
     * @exception TooManyListenersException if the channel already has a
     *  listener
     **********************************************************************/
    public void addMessageListener(byte chnl, MessageListener lst)
        throws TooManyListenersException
    {
        Byte c = new Byte(chnl);
        
        Debug.lockEnter(this, "addMessagelistener", "messageLock", mListener);
        synchronized (mListener)
        {
            if (mListener.containsKey(c))
                throw new TooManyListenersException("Only one message listener "
                    + "per channel for a Connector.");
            
            mListener.put(c, lst);
        }
        Debug.lockLeave(this, "addMessagelistener", "messageLock", mListener);
    }
    
    /***********************************************************************
     * Remove the listener installed for a channel.
     *
     * @param chnl channel on which listener wants data
     * @param lst listener instance
     **********************************************************************/
    public void removeMessageListener(byte chnl, MessageListener lst)
    {
        Byte c = new Byte(chnl);
        
        Debug.lockEnter(this, "removeMessagelistener", "messageLock", mListener);
        synchronized (mListener)
        {
            if (mListener.containsKey(c))
                mListener.remove(c);
        }
        Debug.lockLeave(this, "removeMessagelistener", "messageLock", mListener);
    }
    
    /***********************************************************************
     * Fire the message listener which is provided to this channel.
     *
     * @param ev event to fire
     **********************************************************************/
    protected void fireOnMessage(MessageEvent ev)
    {
        Byte chnl = Bytes.get(ev.getChannel());
        
        if (DebugFlags.MESSAGES.show())
            Debug.message("Recv chnl=" + chnl + ", from=" + ev.getSourceAddress()
            + ", size=" + ev.getContent().getSize() + ", cmd=" + ev.getCommand());
        
        Debug.lockEnter(this, "fireOnMessage", "messageLock", mListener);
        synchronized(mListener)
        {
            MessageListener lst = (MessageListener)mListener.get(chnl);
            
            if (lst != null)
            {
                try
                {
                    lst.onMessage(ev);
                }
                catch (Exception ex)
                {
                    Debug.exception(this, "fireOnMessage", ex, true);
                }
            }
            
            // The message is released once delivery has been attempted.
            ev.dispose();
        }
        Debug.lockLeave(this, "fireOnMessage", "messageLock", mListener);
    }
    
    /***********************************************************************
     * Fire a transmit status message.
     *
     * @param ev transmit status detail
     **********************************************************************/
    protected void fireOnTranmitStatus(TransmitStatusEvent ev)
    {
        Byte chnl = new Byte(ev.getChannel());
        
        Debug.lockEnter(this, "fireOnTransmitStatus", "messageLock", mListener);
        synchronized(mListener)
        {
            MessageListener lst = (MessageListener)mListener.get(chnl);
            
            if (lst != null)
            {
                try
                {
                    lst.onTransmitStatus(ev);
                }
                catch (Exception ex)
                {
                    Debug.exception(this, "fireOnTransmitStatus", ex, true);
                }
            }
        }
        Debug.lockLeave(this, "fireOnTransmitStatus", "messageLock", mListener);
    }
    
    /***********************************************************************
     * Disconnect this connection.
     **********************************************************************/
    public abstract void disconnect();
    
    /***********************************************************************
     * Handle an incoming message.
     *
     * @param ev event with message details
     **********************************************************************/
    public abstract void onMessage(MessageEvent ev);
    
    /***********************************************************************
     * Handle an indication of receipt or delivery.
     *
     * @param ev detail about message acceptance/delivery
     **********************************************************************/
    public abstract void onTransmitStatus(TransmitStatusEvent ev);
    
    /***********************************************************************
     * Add a connection listener who wishes to be informed when the connection
     * state changes.
     *
     * @param lst listener gaining knowledge
     **********************************************************************/
    public void addConnectionListener(ConnectionListener lst)
    {
        Debug.lockEnter(this, "addConnectionListener", "connectionLock",
            connectionLock);
        synchronized(connectionLock)
        {
            if (!cListener.contains(lst))
            {
                ArrayList o = (ArrayList)cListener.clone();
                o.add(lst);
                cListener = o;
            }
        }
        Debug.lockLeave(this, "addConnectionListener", "connectionLock",
            connectionLock);
    }
    
    /***********************************************************************
     * Remove a connection listener such that it no longer wishes to be
     * informed when the connection state changes.
     *
     * @param lst listener no longer caring
     **********************************************************************/
    public void removeConnectionListener(ConnectionListener lst)
    {
        Debug.lockEnter(this, "removeConnectionListener", "connectionLock",
            connectionLock);
        synchronized(connectionLock)
        {
            if (cListener.contains(lst))
            {
                ArrayList o = (ArrayList)cListener.clone();
                o.remove(lst);
                cListener = o;
            }
        }
        Debug.lockLeave(this, "removeConnectionListener", "connectionLock",
            connectionLock);
    }
    
    
    /***********************************************************************
     * Sends a state change notification, given also the state the connection
     * changes from, which the event does not carry.
     **********************************************************************/
    public void fireConnectionStatusChanged(short addr, String name, byte status,
        byte previous, byte reason, Transceiver xceiver)
    {
        fireConnectionStatusChanged(addr, name, status, reason, xceiver);
    }

    /***********************************************************************
     * Sends a state change notification to all the connection listeners.  The
     * state change information is contained in the properties passed in as
     * arguments.
     *
     * @param addr connection address.
     * @param name name of this connection.
     * @param status the new status of the connection.
     * @param reason the reason for the status change.
     * @param xceiver the transceiver for the connection
     **********************************************************************/
    public void fireConnectionStatusChanged(short addr, String name, byte status,
        byte reason, Transceiver xceiver)
    {
        // Calculate the state change event.
        ConnectionEvent evt = new ConnectionEvent(this, addr, name, status,
            reason, xceiver);
        
        // Fire the event off to all registered listeners.
        Iterator i = cListener.iterator();
        while (i.hasNext())
        {
            ConnectionListener l = (ConnectionListener)i.next();
            try
            {
                l.connectionStatusChanged(evt);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "fireConnectionStatusChanged", ex, true);
            }
        }
    }
}
