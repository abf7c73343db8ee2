package com.teamdev.jxbrowser.safari;

import com.teamdev.jxbrowser.events.NavigationEvent;
import com.teamdev.jxbrowser.events.NavigationFinishedEvent;
import com.teamdev.jxbrowser.events.NavigationStatusCode;
import com.teamdev.jxbrowser.events.ProgressChangedEvent;
import com.teamdev.jxbrowser.events.StatusChangedEvent;
import com.teamdev.jxbrowser.events.TitleChangedEvent;
import com.teamdev.jxbrowser.webkit.event.BrowserEvent;
import com.teamdev.jxbrowser.webkit.event.BrowserListener;
import com.teamdev.jxbrowser.webkit.event.StatusCode;

/**
 * Tracks title and navigation state from engine callbacks and forwards them to the browser's
 * listeners.
 */
class SafariEvents {
    /**
     * The received document title.
     */
    private String documentTitle;
    private SafariBrowser browser;
    private boolean navigationFinished;

    /**
     * Initializes a new instance of this class using specified peer {@code SafariBrowser}.
     *
     * @param safariBrowser the peer component for browser.
     */
    public SafariEvents(SafariBrowser safariBrowser) {
        // The browser's engine must already be set, because it is read here through getPeer().
        this.browser = safariBrowser;
        browser.getPeer().addBrowserListener(new SafariBrowserListener());
        browser.getPeer().setWebPolicyDelegate(new PolicyDelegate(this));
    }

    /**
     * Access method for receiver browser instance.
     *
     * @return the receiver browser instance.
     */
    public SafariBrowser getBrowser() {
        return browser;
    }

    public boolean isNavigationFinished() {
        // False after a download begins or setContent is called; true after completion or an
        // error.
        return navigationFinished;
    }

    /**
     * Gets the value indicating whether the embedded browser is ready.
     *
     * @return {@code true} specifies that the embedded browser is ready; {@code false} otherwise.
     */
    boolean isReady() {
        return browser.getPeer().isReady();
    }

    /**
     * Access method for the status message of the receiver browser.
     *
     * @return the status message of the receiver browser.
     */
    public String getStatusMessage() {
        // Not supported for Safari browser
        return "";
    }

    /**
     * Null until the first title change arrives.
     */
    public String getTitle() {
        return documentTitle;
    }

    private NavigationStatusCode getNavigationStatusCode(StatusCode statusCode) {
        // Copies the engine status value and description into the public status type.
        return new NavigationStatusCode(statusCode.getValue(), statusCode.getDescription());
    }

    public void setNavigationFinished(boolean navigationFinished) {
        this.navigationFinished = navigationFinished;
    }

    private class SafariBrowserListener implements BrowserListener {

        public void onTitleChange(BrowserEvent webBrowserEvent) {
            // The title is stored before notifying, so listeners calling getTitle() see the new
            // value.
            documentTitle = webBrowserEvent.getTitle();
            browser.notifyListeners(new TitleChangedEvent(browser, documentTitle));
        }

        public void onStatusChange(BrowserEvent webBrowserEvent) {
            browser.notifyListeners(new StatusChangedEvent(browser, webBrowserEvent.getStatus()));
        }

        public void onDownloadBegin(BrowserEvent statusChangeEvent) {
            setNavigationFinished(false);
            browser.notifyListeners(new NavigationEvent(browser, statusChangeEvent.getUrl()));
        }

        public void onDownloadComplete(BrowserEvent statusChangeEvent) {
            setNavigationFinished(true);
            browser.notifyListeners(new NavigationFinishedEvent(browser, getNavigationStatusCode(statusChangeEvent.getStatusCode()), statusChangeEvent.getUrl()));
        }

        /**
         * An error also ends navigation and is reported as a NavigationFinishedEvent carrying its
         * status code.
         */
        public void onNavigationErrorOccurred(BrowserEvent webBrowserEvent) {
            setNavigationFinished(true);
            browser.notifyListeners(new NavigationFinishedEvent(browser, getNavigationStatusCode(webBrowserEvent.getStatusCode()), webBrowserEvent.getUrl()));
        }

        public void onProgressChanged(long currentValue) {
            // Progress is reported against a fixed total of 100.
            browser.notifyListeners(new ProgressChangedEvent(browser, currentValue, 100L));
        }
    }
}
