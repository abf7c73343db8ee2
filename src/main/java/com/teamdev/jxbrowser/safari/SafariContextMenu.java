package com.teamdev.jxbrowser.safari;

import com.teamdev.jxbrowser.ContextMenuHandler;

/**
 * Provides methods for manipulating context menu for Safari native browser.
 *
 * @see com.teamdev.jxbrowser.ContextMenuHandler
 */
public class SafariContextMenu {

    private SafariBrowser browser;
    private ContextMenuHandler handler;

    /**
     * The engine's context menu setting is not touched until setContextMenuHandler is called.
     */
    SafariContextMenu(SafariBrowser browser) {
        this.browser = browser;
    }

    /**
     * Access to the {@link com.teamdev.jxbrowser.ContextMenuHandler} used by the browser.
     *
     * @return the {@link com.teamdev.jxbrowser.ContextMenuHandler} used by the browser.
     */
    public ContextMenuHandler getContextMenuHandler() {
        // Null until a handler is set.
        return handler;
    }

    /**
     * Sets the instance of the {@code ContextMenuHandler}.
     *
     * @param contextMenuHandler The {@code ContextMenuHandler} to use.
     */
    public void setContextMenuHandler(ContextMenuHandler contextMenuHandler) {
        // The handler is stored even though nothing in this class invokes it. Setting null turns
        // the native menu back on.
        this.handler = contextMenuHandler;

        // The native context menu is shown only when no handler is set.
        browser.getPeer().getProperties().setAllowContextMenu(contextMenuHandler == null);
    }
}
