package com.dormelio.groupware.multimedia.module;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.util.Debug;
import com.dormelio.util.DiffieHellman;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.HashSet;
import com.sun.java.util.collections.Iterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * {@code IDClient} provides access to the multimedia ID management services
 * provided by the server. It implements the Diffie-Hellman public key exchange
 * and notifies listeners when a fully-functional multimedia ID is available.
 */

public class IDClient
    implements ChannelDataListener
{
    /** The channel to send requests on */
    private Channel chnl = null;

    /** A list of listeners */
    private HashSet listeners = new HashSet();

    /** A lock for the list of listeners */
    private Object listenerLock = new Object();

    /** A lock for the set of pending requests */
    private Object requestLock = new Object();

    /** The next request nonce */
    private int nextReq = 1;

    /** A map of Diffie-Hellman requests by nonce */
    private HashMap requests = new HashMap();

    /**
     * Creates a new multimedia ID client. The client must activate one or more
     * Diffie-Hellman requests to obtain an ID.
     * 
     * @param chnl
     *            the channel to send and receive ID messages
     */
    public IDClient(Channel chnl)
    {
        this.chnl = chnl;
    }

    /**
     * This method handles only multimedia ID events from the server. All other
     * messages are logged and ignored.
     */
    public void onChannelData(ChannelDataEvent e)
    {
        // Only command 50, an ID assignment, is handled; anything else is logged.
        if (e.getCommand() != 50)
        {
            Debug.error(this, "onChannelData", "Unexpected message received by multimedia "
                + "ID processor - " + e.getCommand());
            return;
        }

        try
        {
            // Decode the ID information
            DataInputStream istr = e.read();
            // The reply holds the request nonce, the assigned ID and the Diffie-Hellman response.
            int req = istr.readInt();
            int id = istr.readInt();
            String rsp = istr.readUTF();

            // Map to the client request, if the request has not completed
            Integer key = new Integer(req);
            BigInteger secret = null;

            synchronized (requestLock)
            {
                // The request is removed on first use. A duplicate or late reply for the same
                // nonce, or one with an unknown nonce, fires no event.
                DiffieHellman dh = (DiffieHellman) requests.remove(key);

                if (dh != null)
                {
                    dh.setResponse(rsp);
                    secret = dh.getSecret();
                }
            }

            // Notify each listener
            if (secret != null)
                fireIDAssigned(req, id, secret);

            istr.close();
        }
        catch (IOException ex)
        {
            Debug.exception(this, "onChannelData", ex, true);
        }
    }

    /**
     * Sends an ID request message. A request nonce is returned that may be used
     * to locate the MediaIDEvent that is generated. If the request cannot be
     * made, -1 is returned.
     */
    public int requestMediaID()
    {
        // Allocate a request nonce
        int req;
        DiffieHellman dh;

        synchronized (requestLock)
        {
            // Nonces start at 1 and only increase, under requestLock, so -1 never clashes with a
            // real nonce.
            req = nextReq++;

            // Create a key request. Put it in the table.
            dh = new DiffieHellman();
            // The request is registered before the message is sent, so a reply cannot arrive ahead
            // of its table entry.
            requests.put(new Integer(req), dh);
        }

        // Prepare the request message
        ChannelDataEvent e = ChannelDataEvent.getInstance(this, (short) 0, (byte) 49);
        DataOutputStream ostr;

        try
        {
            ostr = e.write();
            ostr.writeInt(req);
            ostr.writeUTF(dh.getChallenge());
            ostr.close();
        }
        catch (IOException ex)
        {
            Debug.exception(this, "requestMediaID", ex, true);
            e.dispose();
            // -1 signals that no request message was sent.
            return -1;
        }

        chnl.onChannelData(e);
        return req;
    }

    /**
     * Adds a MediaID listener
     */
    public void addMediaIDListener(MediaIDListener lst)
    {
        synchronized (listenerLock)
        {
            // Copy-on-write. fireIDAssigned iterates whichever set was current without locking,
            // and changes never disturb that iteration.
            HashSet nl = (HashSet) listeners.clone();
            nl.add(lst);
            listeners = nl;
        }
    }

    /**
     * Removes a MediaID listener
     */
    public void removeMediaIDListener(MediaIDListener lst)
    {
        synchronized (listenerLock)
        {
            HashSet nl = (HashSet) listeners.clone();
            nl.remove(lst);
            listeners = nl;
        }
    }

    /**
     * Notifies all listeners that a MediaID has been assigned.
     */
    private void fireIDAssigned(int req, int id, BigInteger auth)
    {
        // This method requires no locks as the listener set is replaced, never
        // modified, when listeners change.
        MediaIDEvent e = new MediaIDEvent(this, req, id, auth);
        Iterator i = listeners.iterator();

        while (i.hasNext())
        {
            MediaIDListener lst = (MediaIDListener) i.next();

            try
            {
                lst.mediaIDAssigned(e);
            }
            catch (Throwable t)
            {
                // Simply trap this error - don't re-throw it, so that the
                // other listeners are still notified.
                Debug.exception(this, "fireIDAssigned", t, true);
            }
        }
    }
}
