package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TooManyListenersException;

/** Abstract base class implementing the {@link Transceiver}
 * interface.
 */
public abstract class TransceiverAdapter implements Transceiver
{
    /** This transceiver's assigned address */
    private short            address        = -32767;
    /** This transceiver's broadcast group */
    private short            group          = 0;
    /** This transceiver's name */
    private String           name           = null;
    /** The single packet listener */
    private PacketListener          pListener       = null;
    /** Transceiver listener list */
    private ArrayList        tListener       = new ArrayList ();
    /** Lock used for synchronizing listener events */
    private Object lock = new Object ();
    /** Current state of the interface */
    private volatile byte state = TransceiverEvent.DISCONNECTED;
    /** Transceiver statistics */
    protected ClientStats    stats           = new ClientStats ();


    /**
     * Sets the unique address of the transceiver.  This value is
     * normally set by a <i>JinxServer</i> during
     * negotiation of the connection but may be set using this
     * method.
     * @param addr the transceiver's address
     */
    public void setAddress (short addr)
    {
        this.address = addr;
    }
    /**
     * Returns the unique address of the transceiver.
     */
    public short getAddress ()
    {
        return address;
    }
    /**
     * Sets the broadcast group this transceiver is
     * a member of.
     * @param grp the broadcast group to join
     */
    public void setGroup (short grp)
    {
        group = grp;
    }
    /**
     * Returns the broadcast group of the transceiver.
     */
    public short getGroup ()
    {
        return group;
    }


    /** Sets the name of the transceiver.  This is used primarily as an
     * aid for debugging.
     */
    public void setName (String who)
    {
        name = who;
    }
    /** Returns the name of the transceiver.
     */
    public String getName ()
    {
        return name;
    }
    /**
     * Returns the current transceiver state.
     *
     * @return the current transceiver state
     */
    public byte getState ()
    {
        return state;
    }
    /**
     * Sets the current transceiver state, returning
     * the previous state.  This method should <b>not</b>
     * be called by application code; it used internally
     * by the transport implementation's connection
     * logic.
     *
     * @param newState the new state to use for current connection
     * @return the last connection state
     */
    protected byte setState (byte newState)
    {
        // Statistics follow the new state, and no listeners are notified here. ESTABLISHED updates
        // nothing. Setting ENABLED or DISCONNECTED again calls stats again.
        byte prevState = this.state;
        this.state     = newState;

        switch (this.state)
        {
        case TransceiverEvent.ENABLED:
            stats.connect ();
            break;
        case TransceiverEvent.DISCONNECTED:
            stats.disconnect ();
            break;
        }
        return prevState;
    }
    /**
     * Returns whether the transceiver is current <i>enabled</i>, meaning
     * it is ready to send and receive standard client traffic.
     *
     * @return whether the transceiver is currently enabled.
     */
    public boolean isEnabled ()
    {
        return getState () == TransceiverEvent.ENABLED;
    }
    /**
     * Returns whether the transceiver is currently connected with the
     * <i>JinxServer</i>.
     *
     * @return whether the transceiver is currently connected.
     */
    public boolean isConnected ()
    {
        // Both ESTABLISHED and ENABLED count as connected.
        return getState () != TransceiverEvent.DISCONNECTED;
    }
    /**
     * Gets the statistics collected for this transceiver.
     *
     * @return the {@link ClientStats} associated with this
     *          instance of the {@link Transceiver}.
     */
    public ClientStats getStatistics ()
    {
        return stats;
    }
    /**
     * Registers a {@link PacketListener} as an interested party to
     * receive packet traffic from the {@link Transceiver}.  Only
     * <i>a single listener</i> may be registered.
     *
     * @param lst the single acceptable {@link PacketListener} which will receive
     *            all packet events and transmit status events generated
     *            by the {@link Transceiver}.
     * @throws TooManyListenersException if there is currently a listener
     *            attached to the transceiver.
     */
    public void addPacketListener (PacketListener lst)
        throws TooManyListenersException
    {
        Debug.lockEnter (this, "addPacketListener", "listenerLock", lock);
        synchronized (lock)
        {
            // A second registration is refused even if it is the same listener. Registering null
            // leaves the slot free.
            if (pListener != null)
            {
                throw new TooManyListenersException (getClass().getName () +
                                                    ": only 1 PacketListener allowed.");
            }
            pListener = lst;
        }
        Debug.lockLeave (this, "addPacketListener", "listenerLock", lock);
    }
    /**
     * Unregisters a packet listener by removing it from the
     * internal listener reference.  {@link #addPacketListener(PacketListener)}
     * must be called to enable event dispatching after calling
     * this method.
     *
     * @param lst the listener to detach from this transceiver.
     */
    public void removePacketListener (PacketListener lst)
    {
        Debug.lockEnter (this, "removePacketListener", "listenerLock", lock);
        synchronized (lock)
        {
            // Removes only the registered instance. Any other argument is ignored.
            if (pListener == lst)
            {
                pListener = null;
            }
        }
        Debug.lockLeave (this, "removePacketListener", "listenerLock", lock);
    }
    /**
     * Dispatches a {@link PacketEvent} to the single
     * {@link PacketListener} implementation that is listening
     * for packet traffic from the transport, then disposes the event.
     *
     * @param evt the PacketEvent to distribute
     */
    protected void fireOnPacket (PacketEvent evt)
    {
        try
        {
            // Read once into a local, so a concurrent removal cannot clear it between the null
            // check and the call.
            PacketListener lst = pListener;
            if (lst != null)
            {
                lst.onPacket (evt);
            }
            // The event is disposed after delivery, so a listener must not keep it or its content
            // past onPacket. ReassemblyData clones the content for this reason.
            evt.dispose ();
        }
        catch (Throwable thr)
        {
            // Catches Throwable so a failing listener never propagates an error to the caller of
            // fireOnPacket.
            Debug.exception (this,
                            "fireOnPacket",
                            thr,
                            true,
                            "processing " + evt.toString (true));
        }
    }
    /**
     * Dispatches a {@link TransmitStatusEvent} to the single
     * {@link PacketListener}, if one is registered.
     *
     * @param evt the transmit status event to deliver
     */
    protected void fireTransmitComplete (TransmitStatusEvent evt)
    {
        try
        {
            PacketListener lst = pListener;
            if (lst != null)
            {
                lst.onTransmitStatus (evt);
            }
        }
        catch (Exception x)
        {
            Debug.exception (this, "fireTransmitComplete", x, true);
        }
    }
    /**
     * Registers a {@link TransceiverListener} to receive notification
     * events about the state of the {@link Transceiver}.  Multiple
     * listeners are allowed to register with the transceiver.
     *
     * @param lst the listener to attach to the transceiver.
     */
    public void addTransceiverListener (TransceiverListener lst)
    {
        Debug.lockEnter (this, "addTransceiverListener", "listenerLock", lock);
        synchronized (lock)
        {
            if (!tListener.contains (lst))
            {
                // Copy-on-write: a new list replaces the old one, so an iteration in progress in
                // fireTransceiverStatusChanged keeps its snapshot and cannot fail with
                // ConcurrentModificationException. Duplicate listeners are ignored.
                ArrayList listeners = (ArrayList)tListener.clone ();
                listeners.add (lst);
                tListener = listeners;
            }
        }
        Debug.lockLeave (this, "addTransceiverListener", "listenerLock", lock);
    }
    /**
     * Unregisters a {@link TransceiverListener} from the list
     * of entities that want to receive status changes about
     * the state of the {@link Transceiver}.
     *
     * @param lst the listener to unregister from future notifications.
     */
    public void removeTransceiverListener (TransceiverListener lst)
    {
        Debug.lockEnter (this, "removeTransceiverListener", "listenerLock", lock);
        synchronized (lock)
        {
            if (tListener.contains (lst))
            {
                // Copy-on-write for the same reason as in addTransceiverListener. A listener that
                // is not registered leaves the list untouched.
                ArrayList listeners = (ArrayList)tListener.clone ();
                listeners.remove (lst);
                tListener = listeners;
            }
        }
        Debug.lockLeave (this, "removeTransceiverListener", "listenerLock", lock);
    }
    /**
     * Delivers a transceiver status change to all registered
     * listeners.  A {@link JinxConnectionException} thrown by a
     * listener is passed on to the caller.
     *
     * @param action the {@link TransceiverEvent#getAction()
     *        action} that occurred to cause the
     *        {@link TransceiverEvent}.
     * @param previous the {@link TransceiverEvent#getPreviousState()
     *        previous state} the {@link Transceiver} was in.
     * @param reason the {@link TransceiverEvent#getReason() reason}
     *        code for the transition.
     */
    protected void fireTransceiverStatusChanged (byte action,
                                                byte previous,
                                                byte reason)
        throws JinxConnectionException
    {
        TransceiverEvent evt = new TransceiverEvent (this, this, action, previous, reason);
        // Iterates without the lock and relies on the copy-on-write list.
        Iterator iter = tListener.iterator ();
        while (iter.hasNext ())
        {
            TransceiverListener lst = (TransceiverListener)iter.next ();
            try
            {
                lst.transceiverStatusChanged (evt);
            }
            catch (JinxConnectionException jce)
            {
                // A JinxConnectionException stops delivery, so listeners later in the list are not
                // notified. Any other exception is logged and delivery continues.
                throw jce;
            }
            catch (Exception x)
            {
                Debug.exception (this, "fireTransceiverStatusChanged", x, true);
            }
        }
    }
}
