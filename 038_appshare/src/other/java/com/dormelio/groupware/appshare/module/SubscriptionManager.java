package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.appshare.AppShareProtocol;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyValue;
import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A utility class to manage the set of status subscriptions currently active
 * and to store the received status values as client list properties.
 */
public final class SubscriptionManager
{
    /**
     * the Jinx client list (supplied by owner)
     */
    private ClientList clients = null;

    /**
     * the most recently subscribed list
     */
    private ArrayList subscribed = new ArrayList();
 
    /**
     * Extra information indicating an up-to-date client
     */
    public final static short UP_TO_DATE_OK = 256;

    /**
     * Extra information indicating an out-of-date client
     */
    public final static short UP_TO_DATE_BEHIND = 2048;

    /**
     * Construct an initially empty (no subscriptions) manager.
     * 
     * @param cList the client list associated with this manager
     */
    public SubscriptionManager(ClientList cList)
    {
	super();
	clients = cList;
    }


    /**
     * Forget about any status values we have.
     * 
     * @param code the status code to forget.
     */
    public void forget(int code)
    {
        // Codes with no status property have nothing stored, so there is nothing to forget.
        String prop = AppShareProtocol.getStatusProperty(code);
        if (prop == null)
            return;

        // Plural statuses are stored per client, so each client's copy is deleted. Global statuses
        // live on the client list itself.
        if (AppShareProtocol.isPluralStatus(code))
        {
            Iterator i = clients.iterator();
            while (i.hasNext())
            {
                ClientInfo ci = (ClientInfo) i.next();
                ci.deleteProperty(prop);
            }
        }
        else
            clients.deleteProperty(prop);
    }


    /**
     * We're going away... indicate that we're no longer subscribed to anything. 
     * 
     * @param handler the message handler to send subscriptions with
     */
    public void shutdown(AppShareMessageHandler handler)
    {
        // Every request is dropped and its stored values deleted. The subscription sent afterwards
        // carries an empty list.
        Debug.lockEnter(this, "shutdown", null, this);
        synchronized(this)
        {
	    for (Iterator i = subscribed.iterator(); i.hasNext();)
	    {
	        AppShareMessage.Subscribe.Request req =
	            (AppShareMessage.Subscribe.Request) i.next();
	        // Removing through the iterator keeps the loop valid while the list shrinks.
	        i.remove();
	        forget(req.getCode());
	    }
        }
        Debug.lockLeave(this, "shutdown", null, this);

        // Sent after the list is emptied, so the peer is told about the final, empty set.
        sendSubscribe(handler);
    }


    /**
     * Update status info with the given message.
     * 
     * @param msg the updated status information
     */
    public void update(AppShareMessage.Status msg)
    {
	// One Element is refilled for every value instead of allocating one per value.
	AppShareMessage.Status.Element elem = new AppShareMessage.Status.Element();
	AppShareMessage.Status.ValueIterator valit = msg.getValues();
	while (valit.hasMoreValues())
	{
	    valit.getNext(elem);
	    
	    // verify that we're currently subscribed to this one
	    if (!isSubscribed(elem.code))
		continue;
	    
	    // get the appropriate property name
	    String prop = AppShareProtocol.getStatusProperty(elem.code);
	    if (prop == null)
		continue;
	    
	    // globals handled differently than plurals
	    if (AppShareProtocol.isPluralStatus(elem.code))
	    {
		// Values naming a client not in the list are skipped.
		ClientInfo ci = clients.get(elem.client);
		if (ci == null)
		    continue;
		
		ci.setProperty(prop, new PropertyValue(elem.value));
	    }
	    else
		clients.setProperty(prop, new PropertyValue(elem.value));
	}
    }


    /**
     * Subscribe to status info of the specified type.
     * 
     * @param code the status code to subscribe to
     * @param handler the message handler to send subscriptions with
     */
    public void subscribe(int code, AppShareMessageHandler handler)
    {
        AppShareMessage.Subscribe.Request req = null;
        // A repeated subscribe for a code already held sends nothing.
        if (isSubscribed(code))
            return;

        // request some status elements (code 1 carries the up-to-date values)
        switch (code)
        {
        // Code 1 uses the up-to-date request, which also carries the OK and BEHIND extra values.
        case 1:
            req = new AppShareProtocol.UpToDateRequest
                (UP_TO_DATE_OK, UP_TO_DATE_BEHIND);
            break;

        default:
            req = new AppShareMessage.Subscribe.Request(code);
            break;
        }

        Debug.lockEnter(this, "subscribe", null, this);
        synchronized(this)
        {
            // The whole list goes out on every change, so the peer always receives the complete
            // current set.
            subscribed.add(req);
        }
        Debug.lockLeave(this, "subscribe", null, this);

        sendSubscribe(handler);
    }


    /**
     * Unsubscribe from status info of the specified type.
     * 
     * @param code the status code to unsubscribe to
     * @param handler the message handler to send subscriptions with
     */
    public void unsubscribe(int code, AppShareMessageHandler handler)
    {
        Debug.lockEnter(this, "unsubscribe", null, this);
        synchronized(this)
        {
	    // Only the first request with a matching code is removed.
	    for (Iterator i = subscribed.iterator(); i.hasNext();)
	    {
		AppShareMessage.Subscribe.Request req = 
		    (AppShareMessage.Subscribe.Request) i.next();
		if (req.getCode() == code)
		{
		    i.remove();
		    break;
		}
	    }
        }
        Debug.lockLeave(this, "unsubscribe", null, this);

	// The request leaves the list before its values are forgotten. Any status still arriving then
	// fails the isSubscribed check in update.
	sendSubscribe(handler);

	forget(code);
    }


    /**
     * Determine if we are subscribed to the specified code.
     * 
     * @param code the status code
     * @return true if we're subscribed
     */
    public boolean isSubscribed(int code)
    {
	boolean sub = false;

        Debug.lockEnter(this, "isSubscribed", null, this);
        synchronized(this)
        {
	    for (Iterator i = subscribed.iterator(); i.hasNext();)
	    {
		AppShareMessage.Subscribe.Request req = 
		    (AppShareMessage.Subscribe.Request) i.next();
		if (req.getCode() == code)
		{
		    sub = true;
		    break;
		}
	    }
	}
	Debug.lockLeave(this, "isSubscribed", null, this);
	
	return sub;
    }


    /**
     * Send a subscription message with our current settings
     * 
     * @param handler the message handler to send through
     */
    private void sendSubscribe(AppShareMessageHandler handler)
    {
        Debug.lockEnter(this, "sendSubscribe", null, this);
        synchronized(this)
        {
            // Built and sent while holding the lock, so the list cannot change between building
            // and sending.
            AppShareMessage msg = new AppShareMessage.Subscribe(subscribed);
            msg.send((short) 0, handler);
        }
        Debug.lockLeave(this, "sendSubscribe", null, this);
    }

}
