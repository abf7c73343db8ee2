/*
 * Opens each new browser window in its own Swing JFrame. evaluateWindow wraps the request
 * parameters in a container. insertBrowser then builds the frame on the event dispatch thread,
 * sized from the parameters' bounds, and the visibility, location and size setters queue their
 * changes on that same thread.
 */
package com.teamdev.jxbrowser;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class DefaultNewWindowManager implements NewWindowManager {
    public NewWindowContainer evaluateWindow(final NewWindowParams params) {
        return new DefaultNewWindowContainer(params);
    }

    /**
     * All frame access is queued with SwingUtilities.invokeLater, which runs tasks in the order
     * they are posted. So setVisible, setLocation and setSize must be called after insertBrowser;
     * a task posted earlier finds frame still null.
     */
    final class DefaultNewWindowContainer extends VisualWindowContainer {
        /**
         * Assigned only by insertBrowser's task on the event dispatch thread and read only by
         * tasks that run later there.
         */
        JFrame frame;
        final NewWindowParams params;

        public DefaultNewWindowContainer(NewWindowParams params) {
            this.params = params;
        }

        public final void insertBrowser(final Browser browser) {
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    DefaultNewWindowContainer.this.frame = new JFrame();
                    Container contentPane = frame.getContentPane();
                    contentPane.add(browser.getComponent(), BorderLayout.CENTER);

                    // Only the size of the requested bounds is applied; the bounds' position is
                    // not used here.
                    Dimension size = params.getBounds().getSize();
                    // Setting the content pane's preferred size before pack makes the given size
                    // the inner area, and the frame grows by its decorations. For example, 800x600
                    // bounds give an 800x600 content area.
                    contentPane.setPreferredSize(size);
                    contentPane.setSize(size);
                    frame.pack();
                    frame.addWindowListener(new n(this));
                    browser.addDisposeListener(new m(this));
                }
            });
        }

        public final void setVisible(final boolean visible) {
            SwingUtilities.invokeLater(new Runnable() {
                private boolean shown = visible;

                public final void run() {
                    frame.setVisible(shown);
                    // validate runs only when showing, laying out the frame's components once it
                    // is visible.
                    if (shown) frame.validate();
                }
            });
        }

        public final void setLocation(final Point point) {

            SwingUtilities.invokeLater(new Runnable() {
                private Point location = point;

                public final void run() {
                    frame.setLocation(location);
                }
            });
        }

        public final void setSize(final Dimension dimension) {
            SwingUtilities.invokeLater(new Runnable() {
                private Dimension size = dimension;

                public final void run() {
                    Container contentPane = frame.getContentPane();
                    contentPane.setPreferredSize(size);
                    contentPane.setSize(size);
                    frame.pack();
                }
            });
        }
    }
}
