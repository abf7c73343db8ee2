package com.dormelio.browser.proxy;

/**
 * Receiver of the messages that the browser helper process sends to one slot of the
 * ProxyManager.
 */
public interface ProxyMsgHandler
{
    /**
     * Called on the manager's listener thread for each message addressed to the handler's slot.
     */
    public void onMessage(Message msg);

    /**
     * Called after the helper process has been spawned again, so the handler can resend its state.
     */
    public void onReconnect();
}
