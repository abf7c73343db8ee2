package com.dormelio.groupware.transfer.module;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.util.Debug;
import com.dormelio.util.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Clientside support for transfer ID assignment
 */
public class FIDClient implements ChannelDataListener
    {
    /** The channel that sends and receives FID messages */
    private Channel chnl = null;
    /** Active listeners */
    private HashSet listeners = new HashSet();
    /** Object to use for locking listener access */
    private Object listenerLock = new Object();
    /** Object to use for locking request access */
    private Object requestLock = new Object();
    /** The next request ID to use */
    private int nextReq = 1;
    /** A map of all outstanding ID requests */
    private HashMap requests = new HashMap();

    /**
     * Create a client for the given channel.
     *
     * @param chnl       the channel that will exchange FID messages
     */
    public FIDClient(Channel chnl)
        {
        // The channel is kept only for reference; requestFID hands outgoing requests straight to
        // its onChannelData.
        this.chnl = chnl;
        }

    /**
     * onChannelData called when new data is available from our channel.
     *
     * @param e  the received channel data
     */
    public void onChannelData(ChannelDataEvent e)
        {
        // 34 is the file ID response command
        if (e.getCommand() != 34)
            {
            Debug.error(this, "onChannelData",
                "Unexpected message received by transfer ID processor - " +
                e.getCommand());
            return;
            }
        try
            {
            DataInputStream istr = e.read();
            int req = istr.readInt();
            int id  = istr.readInt();
            String rsp = istr.readUTF();
            Integer key = new Integer(req);
            BigInteger secret = null;
            
            synchronized (requestLock)
                {
                // Removing the entry under the lock means each request is completed at most once;
                // a repeated or unknown request ID finds nothing and fires no event.
                DiffieHellman dh = (DiffieHellman)requests.remove(key);
                if (dh != null)
                    {
                    dh.setResponse(rsp);
                    secret = dh.getSecret();
                    }
                }
                
            // Listeners are called outside requestLock, so their work never holds up requestFID on
            // other threads.
            if (secret != null)
                {
                fireFIDAssigned(req, id, secret);
                }
            istr.close();
            }
        catch (IOException ex)
            {
            Debug.exception(this, "onChannelData", ex, true);
            }
        }

    /**
     * Request a new agenda file ID.
     */
    public void requestFID(int req)
        {
        // The caller chooses req; the response and the resulting FIDEvent carry it back so the
        // reply can be matched to this call.
        DiffieHellman dh;
        synchronized (requestLock)
            {
            dh = new DiffieHellman();
            // The exchange is stored before the request is sent, so even a very quick response
            // finds it. Reusing a req that is still pending replaces the earlier exchange.
            requests.put(new Integer(req), dh);
            }
        // 33 is the file ID request command
        ChannelDataEvent e = ChannelDataEvent.getInstance(this,
                (short) 0, (byte) 33);
        try
            {
            DataOutputStream ostr = e.write();
            ostr.writeInt(req);
            ostr.writeUTF(dh.getChallenge());
            ostr.close();
            }
        catch (IOException ex)
            {
            Debug.exception(this, "requestFID", ex, true);
            // The event was never passed to the channel, so it is released here.
            e.dispose();
            return;
            }
        chnl.onChannelData(e);
        }

    /**
     * Add a FIDListener.
     *
     * @param lst  The new listener.
     */
    public void addFIDListener(FIDListener lst)
        {
        synchronized (listenerLock)
            {
            // Copy-on-write: fireFIDAssigned iterates the set without a lock, so the set is
            // replaced rather than changed in place. An add or remove during firing affects only
            // later events.
            HashSet nl = (HashSet)listeners.clone();
            nl.add(lst);
            listeners = nl;
            }
        }

    /**
     * Remove a FIDListener.
     *
     * @param lst  The listener to be removed.
     */
    public void removeFIDListener(FIDListener lst)
        {
        synchronized (listenerLock)
            {
            HashSet nl = (HashSet)listeners.clone();
            nl.remove(lst);
            listeners = nl;
            }
        }

    /**
     * Fire an ID assigned event
     *
     * @param id  The newly assigned id.
     */
    private void fireFIDAssigned(int req, int id, BigInteger auth)
        {
        FIDEvent e = new FIDEvent(this, req, id, auth);
        Iterator i = listeners.iterator();
        while (i.hasNext())
            {
            FIDListener lst = (FIDListener)i.next();
            // A listener that throws is logged, and the remaining listeners are still notified.
            try
                {
                lst.assignedFID(e);
                }
            catch (Throwable t)
                {
                Debug.exception(this, "fireIDAssigned", t, true);
                }
            }
        }
    }
