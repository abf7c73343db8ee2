package com.dormelio.jinx.client;

import com.dormelio.jinx.DebugFlags;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.util.Debug;
import com.dormelio.util.ProxyUtils;

import java.io.IOException;
import java.net.InetAddress;

/**
 * DirectCaller is a <code>Runnable</code> capable of directly calling an
 * address for the jinx server. This code also undertakes hello sending.
 */
public class DirectCaller extends Caller implements Runnable {
    /**
     * Thread carrying the connection process we're running
     */
    private Thread thread;

/**
 * Don't run anything here. Merely create a Thread and "run" it.
 */
    protected void startCall() {
        thread = new Thread(this, "Caller");
        thread.start();
    }

/**
 * Creates an endpoint for the given host and port and hands the endpoint
 * off to a completion manager.
 */
    public void run() {
        Endpoint ep = null;
        String reason = null;

        try {
            InetAddress addr = InetAddress.getByName(host);
            ep = EndpointCaller.direct(url.getHost(), url.getPort());

            if (DebugFlags.CALLER.show()) {
                Debug.message(this, "run",
                        "call to " + getTarget() + " connected...");
            }

            if (ep.getInetAddress().equals(addr)
                    && (ep.getPort() == port)) {
                // SSL SETUP
                if (url.getProtocol().equals("ssljinx")) {
                    ep = EndpointSecurity.secureClient(ep, url.getHost(), url.getPort());
                    // verify the Cert of the target caller here...
                    EndpointSecurity.verifyDestination(ep, url.getHost(), targetQuery);
                }

                sayHello(ep);
            } else { // didn't get the address we expected
                reason = i18n.getString("Caller.redirected",
                        ep.getInetAddress().toString(),
                        Integer.toString(ep.getPort()));
                ep.close();
                ep = null;
            }
        } catch (IOException ex) {
            if (ep != null) {
                ep.closeForce();
            }

            ep = null;
            finish(ex);

            return;
        }

        finish(ep, reason);
    }

/**
 * Returns a target string describing the method used to call an address.
 */
    public String getTarget() {
        if (host == null) {
            return "none";
        }

        Integer iPort = new Integer(port);

        if (ProxyUtils.getCurrentProxyType().equals("socks")) {
            // needs host, port
            return i18n.getString("DirectCaller.socksTarget", host, iPort,
                    System.getProperty("socksProxyHost"), System.getProperty("socksProxyPort"));
        } else {
            // needs host, port
            return i18n.getString("DirectCaller.target", host, iPort);
        }
    }

/**
 * Generates a string version of this call state. This method just custom formats
 * some of the useful information we have about the call.
 */
    public String toString() {
        String res;

        synchronized (getLock()) {
            if (isDone()) {
                if (getEndpoint() != null) {
                    res = i18n.getString("DirectCaller.successDesc", getTarget());
                } else { // reason... why.
                    res = i18n.getString("DirectCaller.failedDesc", getTarget(), getReason());
                }
            } else {
                res = i18n.getString("DirectCaller.workingDesc", getTarget());
            }
        }

        return res;
    }
}
