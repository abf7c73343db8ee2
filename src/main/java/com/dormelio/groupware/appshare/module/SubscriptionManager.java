package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.appshare.AppShareProtocol;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class manages subscription requests for the application service. A
 * client may subscribe and unsubscribe to various server status variables via
 * the <code>subscribe()</code> and <code>unsubscribe()</code> methods, which
 * send the <code>AppShareMessage.Subscribe</code> message.  All subscribed
 * variables are represented as a common set of ClientInfo objects. Updates
 * to these variables are accomplished via the
 * <code>AppShareMessage.Status</code> message.
 * 
 */
public final class SubscriptionManager {

    /** The constant representing that a client is up-to-date with the server */
    public static final short UP_TO_DATE_OK = 0x100;

    /**
     * The constant representing that a clients status behind that of the
     * server
     */
    public static final short UP_TO_DATE_BEHIND = 0x800;

    /**
     * The master list of clients with informationally updated
     * variables
     */
    private ClientList clients = null;

    /** The list of subscription requests we've sent to the service */
    private ArrayList subscribed = new ArrayList();

    /**
     * Creates a new SubscriptionManager.
     * 
     * @param cList The master list of clients.
     * 
     */
    public SubscriptionManager(ClientList cList) {
        // The client list is shared, not copied, and this class writes status properties into it.
        clients = cList;
    }

    /**
     * Forget a variable code in the client list.
     * 
     * @param varCode The variable code to forget.
     * 
     */
    public void forget(int varCode) {
        // Codes with no status property are ignored.
        String prop = AppShareProtocol.getStatusProperty(varCode);

        if (prop == null) {
            return;
        }

        // Plural statuses are held per client, so the property is removed from every ClientInfo;
        // other statuses live on the list itself.
        if (AppShareProtocol.isPluralStatus(varCode)) {
            Iterator i = clients.iterator();

            while (i.hasNext()) {
                ClientInfo ci = (ClientInfo) i.next();
                ci.deleteProperty(prop);
            }
        } else {
            clients.deleteProperty(prop);
        }
    }

    /**
     * Forgets all currently subscribed to variables and sends the now empty
     * subscription list to the server.
     * 
     * @param handler
     *            The AppShareMessageHandler used to send messages to the
     *            application server.
     * 
     */
    public void shutdown(AppShareMessageHandler handler) {
        // lockEnter and lockLeave stay paired around each synchronized block in this class.
        Debug.lockEnter(this, "shutdown", null, this);

        synchronized (this) {
            Iterator i = subscribed.iterator();

            while (i.hasNext()) {
                AppShareMessage.Subscribe.Request req = (AppShareMessage.Subscribe.Request) i.next();
                // Once the request is removed, update() ignores the code, so no new value can be
                // stored for it.
                i.remove();
                forget(req.getCode());
            }
        }

        Debug.lockLeave(this, "shutdown", null, this);

        // Sent outside the block above, since sendSubscribe takes the lock itself. The server then
        // receives an empty list.
        sendSubscribe(handler);
    }

    /**
     * Update method that takes a status message and updates the client list
     * with the values (for relevent variables).
     * 
     * @param msg The status message.
     * 
     */
    public void update(AppShareMessage.Status msg) {
        // One Element is reused and refilled for every value in the message.
        AppShareMessage.Status.Element elem = new AppShareMessage.Status.Element();
        AppShareMessage.Status.ValueIterator valit = msg.getValues();

        while (valit.hasMoreValues()) {
            valit.getNext(elem);

            // Values for codes that are not subscribed are dropped, so status arriving after an
            // unsubscribe cannot restore a forgotten property.
            if (!isSubscribed(elem.code)) {
                continue;
            }

            String prop = AppShareProtocol.getStatusProperty(elem.code);

            if (prop == null) {
                continue;
            }

            if (AppShareProtocol.isPluralStatus(elem.code)) {
                ClientInfo ci = clients.get(elem.client);

                // Values for clients not in the list are dropped; no entries are created for them.
                if (ci == null) {
                    continue;
                }

                ci.setProperty(prop, elem.value);
            } else {
                clients.setProperty(prop, elem.value);
            }
        }
    }

    /**
     * Subscribes this client's interest in the client status field for the
     * given <code>varCode</code> and notifies the server.
     * 
     * @param varCode The code for the client variable.
     * @param handler
     *            The AppShareMessageHandler used to send messages to the
     *            application server.
     * 
     */
    public void subscribe(int varCode, AppShareMessageHandler handler) {
        AppShareMessage.Subscribe.Request req;

        // Subscribing twice to the same code does nothing and sends nothing.
        if (isSubscribed(varCode)) {
            return;
        }

        switch (varCode) {
        // Turn UP_TO_DATE subscription requests into UpToDateRequests
        case 1:
            // Code 1 is sent as an UpToDateRequest carrying both constants; every other code is
            // sent as a plain request.
            req = new AppShareProtocol.UpToDateRequest(
                    UP_TO_DATE_OK, UP_TO_DATE_BEHIND);
            break;

        default:
            req = new AppShareMessage.Subscribe.Request(varCode);
            break;
        }

        Debug.lockEnter(this, "subscribe", null, this);

        synchronized (this) {
            subscribed.add(req);
        }

        Debug.lockLeave(this, "subscribe", null, this);

        // The whole subscription list is sent each time, not just the change.
        sendSubscribe(handler);
    }

    /**
     * Unsubscribes this client's interest in the client status field for the
     * given <code>varCode</code>, notifies the server and forgets the
     * variable.
     * 
     * @param varCode The code for the client variable.
     * @param handler
     *            The AppShareMessageHandler used to send messages to the
     *            application server.
     * 
     */
    public void unsubscribe(int varCode, AppShareMessageHandler handler) {
        Debug.lockEnter(this, "unsubscribe", null, this);

        synchronized (this) {
            Iterator i = subscribed.iterator();

            while (i.hasNext()) {
                AppShareMessage.Subscribe.Request req = (AppShareMessage.Subscribe.Request) i.next();

                // Only the first request with the code is removed.
                if (req.getCode() == varCode) {
                    i.remove();

                    break;
                }
            }
        }

        Debug.lockLeave(this, "unsubscribe", null, this);

        // Sent even when nothing was removed. Removal happens before forget, and update() skips
        // unsubscribed codes, so the forgotten property stays cleared.
        sendSubscribe(handler);
        forget(varCode);
    }

    /**
     * Checks to see if this client is subscribed to the given
     * <code>varCode</code>.
     * 
     * @param varCode The variable code.
     * 
     * @return true if subscribed.
     */
    public boolean isSubscribed(int varCode) {
        boolean sub = false;

        Debug.lockEnter(this, "isSubscribed", null, this);

        synchronized (this) {
            Iterator i = subscribed.iterator();

            while (i.hasNext()) {
                AppShareMessage.Subscribe.Request req = (AppShareMessage.Subscribe.Request) i.next();

                if (req.getCode() == varCode) {
                    sub = true;

                    break;
                }
            }
        }

        Debug.lockLeave(this, "isSubscribed", null, this);

        return sub;
    }

    /**
     * Sends an AppShareMessage.Subscribe message that represents subscriptions
     * this client has specified via <code>subscribe()</code> and
     * <code>unsubscribe()</code>s.
     * 
     * @param handler
     *            The AppShareMessageHandler used to send the actual message
     *            to the application server.
     */
    private void sendSubscribe(AppShareMessageHandler handler) {
        Debug.lockEnter(this, "sendSubscribe", null, this);

        synchronized (this) {
            // The list is handed to the message and sent while the lock is held, so no subscribe
            // or unsubscribe can change it in between.
            AppShareMessage msg = new AppShareMessage.Subscribe(subscribed);

            msg.send((short) 0, handler);
        }

        Debug.lockLeave(this, "sendSubscribe", null, this);
    }
}
