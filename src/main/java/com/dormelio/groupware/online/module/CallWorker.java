package com.dormelio.groupware.online.module;

import com.dormelio.jinx.client.Caller;
import com.dormelio.jinx.client.ClientAuthenticator;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.URLString;

/**
 * This Runnable is used for performing call operations
 */
class CallWorker implements Runnable {
    /** The URL to call */
    URLString url;

    /** The Callers with which to make an attempt */
    Caller[] callers;

    /** The status dialog to update */
    CallStatus status;

    /** The object for providing conference authentication */
    ClientAuthenticator auth;

    /** The optional query for target SSL certificate approval */
    SSLTargetQuery query;

    /** The module on whose behalf the call is placed */
    private final OnlineModule module;


    /**
     * Construct this worker to place a call asynchronously.
     *
     * @param module The module on whose behalf the call is placed.
     * @param url The URL of the target to which the call should be sent.
     * @param callers The array of preferred Caller objects to use for
     *          attempting the connection. These should be ordered from most preferred
     *          to least preferred.
     * @param status The CallStatus dialog to report call progress.
     * @param auth The object to use to acquire authentication for the
     *          conference connection.
     * @param query The object to query about accepting a target SSL
     *          certificate that doesn't match the host to which the call is
     *          being directed. This may be null if support for redirecting
     *          is not required.
     */
    public CallWorker(OnlineModule module, URLString url, Caller[] callers, CallStatus status, ClientAuthenticator auth, SSLTargetQuery query) {
        this.module = module;
        this.url = url;
        this.callers = callers;
        this.status = status;
        this.auth = auth;
        this.query = query;
    }


    /**
     * Place the call in a separate processing thread.
     */
    public void run() {
        // Runs on the thread started by join(). The returned Caller becomes
        // module.reconnectCaller, which a later disconnect uses to redial. The timeout literals
        // match OnlineModule's BEST_CALL_TIMEOUT and ANY_CALL_TIMEOUT, in milliseconds.
        try {
            // 10 s preferred-caller timeout, 30 s overall timeout
            module.reconnectCaller = module.client.call(url, callers, 10000L, 30000L, status, auth, query);
        } catch (Exception ex) {
            // A failed first call is reported with reconnect false, so a retry runs join() again
            // and builds a new Caller list.
            module.connectionFailed(ex, status, false);
        }
    }
}
