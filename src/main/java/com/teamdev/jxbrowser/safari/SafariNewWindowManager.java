package com.teamdev.jxbrowser.safari;

import com.teamdev.jxbrowser.BrowserServices;
import com.teamdev.jxbrowser.NewWindowContainer;
import com.teamdev.jxbrowser.NewWindowManager;
import com.teamdev.jxbrowser.NewWindowParams;
import com.teamdev.jxbrowser.VisualWindowContainer;
import com.teamdev.jxbrowser.webkit.Safari;
import com.teamdev.jxbrowser.webkit.WebBrowser;
import com.teamdev.jxbrowser.webkit.WebBrowserWindow;
import com.teamdev.jxbrowser.webkit.WindowCreator;

import java.awt.Rectangle;

/**
 * This class is responsible for popup windows handling.
 */
class SafariNewWindowManager {

    /**
     * Each browser gets its own creator, holding that browser as the popup's parent.
     */
    public static void register(SafariBrowser browser) {
        browser.getPeer().setWindowCreator(new SafariWindowCreator(browser));
    }

    private static class SafariWindowCreator implements WindowCreator {

        private SafariBrowser parent;

        private SafariWindowCreator(SafariBrowser parent) {
            this.parent = parent;
        }

        /**
         * Returns null when no NewWindowManager is installed or the manager returns no container.
         */
        public WebBrowserWindow createWindow() {
            NewWindowManager newWindowManager =
                    BrowserServices.getInstance().getNewWindowManager();

            if (newWindowManager != null) {
                // The parent component's current bounds are passed in as the popup's initial
                // bounds.
                Rectangle bounds = parent.getComponent().getBounds();
                NewWindowContainer container =
                        newWindowManager.evaluateWindow(new NewWindowParams(parent, bounds, "", ""));

                if (container != null) {
                    return new PopupWindow(container);
                }
            }

            return null;
        }
    }

    /**
     * A popup window.
     * Adapts the new WebBrowser instance to the NewWindowContainer interface.
     */
    private static class PopupWindow implements WebBrowserWindow {

        private NewWindowContainer windowContainer;
        private SafariBrowser safariBrowser;

        /**
         * The browser is not created here; it is created in createWindow(WebBrowser).
         */
        private PopupWindow(NewWindowContainer container) {
            windowContainer = container;
        }

        /**
         * Creates a new Browser instance.
         *
         * @param newWindow the engine for inner browser.
         */
        public void createWindow(WebBrowser newWindow) {
            // The engine must pass a Safari instance, or the cast throws ClassCastException.
            safariBrowser = new SafariBrowser((Safari) newWindow);
            windowContainer.insertBrowser(safariBrowser);
        }

        /**
         * Disposes the view.
         */
        public void disposeWindow() {
            // Requires createWindow to have run first; otherwise safariBrowser is null.
            safariBrowser.dispose();
        }

        /**
         * Visualize or hide the view.
         *
         * @param isVisible whether to show or hide the view.
         */
        public void setVisible(boolean isVisible) {
            // Containers that are not visual ignore visibility changes.
            if (windowContainer instanceof VisualWindowContainer) {
                ((VisualWindowContainer) windowContainer).setVisible(isVisible);
            }
        }

        /**
         * Sets up the bounds of the created window.
         *
         * @param bounds the rectangle with the {@code width}, {@code height} and location information.
         */
        public void setBounds(Rectangle bounds) {
            // Containers that are not visual ignore bounds; otherwise location and size are set
            // separately.
            if (windowContainer instanceof VisualWindowContainer) {
                ((VisualWindowContainer) windowContainer).setLocation(bounds.getLocation());
                ((VisualWindowContainer) windowContainer).setSize(bounds.getSize());
            }
        }
    }
}
