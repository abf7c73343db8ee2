/*
 * Answers the engine's navigation and MIME-type checks by forwarding them to the WebPolicyDelegate
 * held in the browser's services. Each URL is wrapped in a NavigationEvent whose source is the
 * browser reached through the shared SafariEvents. When no delegate is registered, both checks
 * allow the request.
 */
package com.teamdev.jxbrowser.safari;

import com.teamdev.jxbrowser.events.NavigationEvent;
import com.teamdev.jxbrowser.webkit.WebPolicyDelegate;

/**
 * Takes business decision whether resource to be opened.
 */
class PolicyDelegate implements WebPolicyDelegate {

    private SafariEvents safariEvents;

    public PolicyDelegate(SafariEvents safariEvents) {
        this.safariEvents = safariEvents;
    }

    public boolean allowNavigation(String url) {
        com.teamdev.jxbrowser.WebPolicyDelegate webPolicyDelegate =
                safariEvents.getBrowser().getServices().getWebPolicyDelegate();
        // The check short-circuits, so with no delegate the request is allowed and no event is
        // built.
        return (webPolicyDelegate == null)
                || webPolicyDelegate.allowNavigation(new NavigationEvent(safariEvents.getBrowser(), url));
    }

    public boolean allowMimeType(String url, String resourceUrl) {
        com.teamdev.jxbrowser.WebPolicyDelegate webPolicyDelegate =
                safariEvents.getBrowser().getServices().getWebPolicyDelegate();
        // The page URL is passed through as a plain string; only the resource URL is wrapped in
        // the event.
        return (webPolicyDelegate == null)
                || webPolicyDelegate.allowMimeType(url, new NavigationEvent(safariEvents.getBrowser(), resourceUrl));
    }
}
