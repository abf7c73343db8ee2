/*
 * Embeds a native Cocoa view, given as a pointer, inside a Swing panel and keeps that view's
 * frame, visibility and stacking in step with the panel. addNotify and removeNotify attach and
 * detach the view under the window's AWT content view and register or unregister the panel with
 * MyCocoaComponentManager. setBounds and the two listener classes recompute the view's origin in
 * flipped Cocoa coordinates and push it through native calls. Each native call is handed to
 * MainMessageLoop, while Swing geometry is read on the calling thread or the Swing event queue.
 * The hierarchy listener also rebuilds the Z-order of the window's managed components on each
 * hierarchy event.
 */
package com.teamdev.jxbrowser.mac.cocoa.awt;

import com.teamdev.jxdesktop.macosx.MainMessageLoop;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Subclasses pass the NSView pointer to the protected constructor; the panel is the Swing
 * placeholder whose bounds the native view tracks.
 */
public class MyCocoaComponent extends JPanel {

    /**
     * Native NSView handle, fixed for the life of the panel and passed to every native call below.
     */
    private final long nsViewPtr;
    /**
     * Both listeners are created once in the constructor, so removeNotify removes exactly the
     * instances that addNotify added.
     */
    private final AncestorListener ancestorListener;
    private final HierarchyListener hierarchyListener;

    protected MyCocoaComponent(long viewPtr) {
        nsViewPtr = viewPtr;
        hierarchyListener = new HierarchyHandler();
        ancestorListener = new AncestorHandler();
    }

    public long getNSViewPtr() {
        return nsViewPtr;
    }

    @Override
    public void addNotify() {
        // super.addNotify runs first, so the panel is displayable before the native view is
        // embedded.
        super.addNotify();

        // Get the parent window for this component.
        Window window = SwingUtilities.getWindowAncestor(this);
        // With no window ancestor, nothing is embedded or registered, yet the listeners below are
        // still added.
        if (window != null) {
            // Add NSView to the representation (embed in AWT component).
            MainMessageLoop.invokeAndWait(() -> {
                // The parent is the AWT view behind the window's Cocoa content view, found by
                // reflection in getAWTViewPtr.
                long parentViewPtr = getAWTViewPtr(window);
                embed(parentViewPtr, getNSViewPtr());
            });
            // Store embedded component ref to rearrange Z-order all components.
            MyCocoaComponentManager.getInstance().add(window, this);
        }
        // Listeners are added on each addNotify and removed on each removeNotify, so each display
        // cycle registers them exactly once.
        addHierarchyListener(hierarchyListener);
        addAncestorListener(ancestorListener);
    }

    @Override
    public void removeNotify() {
        // Listeners go first, so hierarchy changes caused by the removal no longer reach the
        // handlers and their native calls.
        removeHierarchyListener(hierarchyListener);
        removeAncestorListener(ancestorListener);

        // Get the parent window for this component.
        Window window = SwingUtilities.getWindowAncestor(this);
        // The view is detached only while the window is still showing; otherwise the manager entry
        // and the embedded view are left as they are.
        if (window != null && window.isShowing()) {
            MyCocoaComponentManager.getInstance().remove(window, this);
            // Remove NSView from the representation (detach from AWT component).
            MainMessageLoop.invokeAndWait(() -> {
                long parentViewPtr = getAWTViewPtr(window);
                tear(parentViewPtr, getNSViewPtr());
            });
        }

        // Runs last, after the native view has been detached from the window.
        super.removeNotify();
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);

        // The update is deferred to the Swing event queue; the isShowing check matters because
        // getLocationOnScreen throws IllegalComponentStateException for a component that is not on
        // screen.
        SwingUtilities.invokeLater(() -> {
            if (isShowing()) {
                Window window = SwingUtilities.getWindowAncestor(
                        MyCocoaComponent.this);

                Point windowLocation = window.getLocationOnScreen();

                // For frames and dialogs, the window origin is derived from the content pane as
                // its screen position minus its offset inside the window: a pane at screen (110,
                // 228) with offset (0, 28) gives (110, 200). Other windows use getLocationOnScreen
                // directly.
                if (window instanceof JFrame) {
                    Container parent =
                            ((JFrame) window).getContentPane();
                    windowLocation = new Point(parent.getLocationOnScreen());
                    Point parentOffset = getLocationInWindow(parent);
                    windowLocation.x -= parentOffset.getLocation().x;
                    windowLocation.y -= parentOffset.getLocation().y;
                } else if (window instanceof JDialog) {
                    Container parent =
                            ((JDialog) window).getContentPane();
                    windowLocation = new Point(parent.getLocationOnScreen());
                    Point parentOffset = getLocationInWindow(parent);
                    windowLocation.x -= parentOffset.getLocation().x;
                    windowLocation.y -= parentOffset.getLocation().y;
                }

                // Location of this component relative to the window origin.
                Point browserLocation = MyCocoaComponent.this.getLocationOnScreen();
                // With a window origin of (100, 200) and the panel at screen (130, 260), this
                // gives (30, 60).
                Point viewLocation =
                        new Point(browserLocation.x - windowLocation.x,
                                browserLocation.y - windowLocation.y);

                // Cocoa uses inverted Y axis, so invert the Y coordinate.
                viewLocation = new Point(viewLocation.x,
                        window.getHeight() -
                                MyCocoaComponent.this.getHeight() -
                                viewLocation.y);
                // The y value is flipped to count from the window's bottom edge: with a window 600
                // high, a panel 200 high and y 60, Cocoa y is 600 - 200 - 60 = 340. The result is
                // copied to a final local because the lambda needs a value that is not reassigned.
                final Point adjustedLocation = viewLocation;

                // Width and height are read again when the task runs, while the origin is the one
                // computed above.
                MainMessageLoop.invokeLater(() -> {
                    updateBounds(getNSViewPtr(),
                            adjustedLocation.x, adjustedLocation.y,
                            getWidth(), getHeight());
                });
            }
        });
    }

    /**
     * Reacts to every hierarchy event: a showing change shows or hides the native view, and then,
     * for any event, the stacking of the window's embedded views is rebuilt.
     */
    private final class HierarchyHandler implements HierarchyListener {
        @Override
        public void hierarchyChanged(HierarchyEvent e) {
            // Only SHOWING_CHANGED toggles visibility; other hierarchy changes go straight to the
            // Z-order update below.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED)
                    != 0L) {
                if (e.getComponent().isShowing()) {
                    // Update the NSView bounds when the component is shown.
                    if (isShowing()) {
                        // Same origin and flip computation as in setBounds, but run synchronously
                        // inside the listener.
                        Window window = SwingUtilities.getWindowAncestor(
                                MyCocoaComponent.this);

                        Point windowLocation = window.getLocationOnScreen();

                        if (window instanceof JFrame) {
                            Container parent =
                                    ((JFrame) window).getContentPane();
                            windowLocation = new Point(parent.getLocationOnScreen());
                            Point parentOffset = getLocationInWindow(parent);
                            windowLocation.x -= parentOffset.getLocation().x;
                            windowLocation.y -= parentOffset.getLocation().y;
                        } else if (window instanceof JDialog) {
                            Container parent =
                                    ((JDialog) window).getContentPane();
                            windowLocation = new Point(parent.getLocationOnScreen());
                            Point parentOffset = getLocationInWindow(parent);
                            windowLocation.x -= parentOffset.getLocation().x;
                            windowLocation.y -= parentOffset.getLocation().y;
                        }

                        // Location of this component relative to the window origin.
                        Point browserLocation = MyCocoaComponent.this.getLocationOnScreen();
                        Point viewLocation =
                                new Point(browserLocation.x - windowLocation.x,
                                        browserLocation.y - windowLocation.y);

                        // Cocoa uses inverted Y axis, so invert the Y coordinate.
                        viewLocation = new Point(viewLocation.x,
                                window.getHeight() -
                                        MyCocoaComponent.this.getHeight() -
                                        viewLocation.y);
                        final Point adjustedLocation = viewLocation;

                        MainMessageLoop.invokeLater(() -> {
                            updateBounds(getNSViewPtr(),
                                    adjustedLocation.x, adjustedLocation.y,
                                    getWidth(), getHeight());
                        });
                    }

                    // Show the NSView.
                    MainMessageLoop.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // The view is unhidden even when the bounds update above was skipped.
                            setHidden(getNSViewPtr(), false);
                        }
                    });
                } else {
                    // Shrink and hide the NSView when the component is hidden.
                    MainMessageLoop.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // isDisplayable is checked when the task runs, because the panel may
                            // have lost its peer in the meantime. The frame is then collapsed to
                            // 1x1 at the origin as well as hidden.
                            if (isDisplayable()) {
                                updateBounds(getNSViewPtr(), 0, 0, 1, 1);
                                setHidden(getNSViewPtr(), true);
                            }
                        }
                    });
                }
            }

            // Get the parent window for this component.
            Window window = SwingUtilities.getWindowAncestor(
                    MyCocoaComponent.this);

            // Obtain the NSView pointer for AWT native view.
            long parentViewPtr = getAWTViewPtr(window);

            // List of all children components of the parent window.
            // Make sure the list is sorted from bottom to top.
            java.util.List<MyCocoaComponent> childrenComponents =
                    MyCocoaComponentManager.getInstance().sortComponentsByZOrder(window);

            // Check whether this is being handled on the AWT event thread.
            boolean onAWTThread = Thread.currentThread().getName().contains(
                    "AWT-EventQueue");

            // Make sure that current component is top-most if Z-order
            // is being changed.
            java.util.List<MyCocoaComponent> finalChildrenComponents = childrenComponents;
            // On the Swing event thread, detected by a thread name containing "AWT-EventQueue",
            // this panel is moved to the head of the list so that it appears once: [a, me, b]
            // becomes [me, a, b]. On other threads, the manager's order is used unchanged.
            if (onAWTThread) {
                // Prepare a new array to update Z-order of embedded components.
                finalChildrenComponents = new ArrayList<>();
                // Add current component as a head of the array.
                finalChildrenComponents.add(MyCocoaComponent.this);
                // If current component is in the childs collection,
                // then remove it (don't duplicate).
                if (childrenComponents.contains(MyCocoaComponent.this)) {
                    // This removal acts on the list returned by sortComponentsByZOrder.
                    childrenComponents.remove(MyCocoaComponent.this);
                }
                // Add all other components in the order.
                finalChildrenComponents.addAll(childrenComponents);
            }

            // Extract the list of NSView pointers of the children components
            // array to be later invoked by native implementation method.
            final long[] viewPtrs = new long[finalChildrenComponents.size()];
            // Pointers are copied in reverse list order, so the list's head ends up last: [me, a,
            // b] gives {b, a, me}.
            for (int i = 0; i < viewPtrs.length; i++) {
                viewPtrs[i] =
                        finalChildrenComponents.get(viewPtrs.length - i - 1).
                                getNSViewPtr();
            }
            // The Z-order call uses invokeAndWait, unlike the bounds and visibility updates, which
            // use invokeLater.
            MainMessageLoop.invokeAndWait(() -> {
                updateZOrder(parentViewPtr, viewPtrs);
            });
        }
    }

    /**
     * Recomputes the native frame when an ancestor is added or moved; ancestor removal is left to
     * removeNotify and the hierarchy handler.
     */
    private final class AncestorHandler implements AncestorListener {

        /**
         * The enclosing panel, captured once in the constructor.
         */
        private MyCocoaComponent owner;

        private AncestorHandler() {
            this.owner = MyCocoaComponent.this;
        }

        @Override
        public void ancestorAdded(AncestorEvent event) {
            // Same origin and flip computation as in setBounds, done synchronously while the panel
            // is showing.
            if (owner.isShowing()) {
                Window window = SwingUtilities.getWindowAncestor(owner);

                Point windowLocation = window.getLocationOnScreen();

                if (window instanceof JFrame) {
                    Container parent =
                            ((JFrame) window).getContentPane();
                    windowLocation = new Point(parent.getLocationOnScreen());
                    Point parentOffset = getLocationInWindow(parent);
                    windowLocation.x -= parentOffset.getLocation().x;
                    windowLocation.y -= parentOffset.getLocation().y;
                } else if (window instanceof JDialog) {
                    Container parent =
                            ((JDialog) window).getContentPane();
                    windowLocation = new Point(parent.getLocationOnScreen());
                    Point parentOffset = getLocationInWindow(parent);
                    windowLocation.x -= parentOffset.getLocation().x;
                    windowLocation.y -= parentOffset.getLocation().y;
                }

                // Location of this component relative to the window origin.
                Point browserLocation = owner.getLocationOnScreen();
                Point viewLocation =
                        new Point(browserLocation.x - windowLocation.x,
                                browserLocation.y - windowLocation.y);

                // Cocoa uses inverted Y axis, so invert the Y coordinate.
                viewLocation = new Point(viewLocation.x,
                        window.getHeight() -
                                owner.getHeight() -
                                viewLocation.y);
                final Point adjustedLocation = viewLocation;

                MainMessageLoop.invokeLater(() -> {
                    updateBounds(getNSViewPtr(),
                            adjustedLocation.x, adjustedLocation.y,
                            getWidth(), getHeight());
                });
            }
        }

        /**
         * Intentionally empty; detaching the view happens in removeNotify.
         */
        @Override
        public void ancestorRemoved(AncestorEvent event) {
            // Ancestor has been removed from the hierarchy.
        }

        @Override
        public void ancestorMoved(AncestorEvent event) {
            // Same recomputation as ancestorAdded, repeated on each ancestor move while the panel
            // is showing.
            if (owner.isShowing()) {
                Window window = SwingUtilities.getWindowAncestor(owner);

                Point windowLocation = window.getLocationOnScreen();

                if (window instanceof JFrame) {
                    Container parent =
                            ((JFrame) window).getContentPane();
                    windowLocation = new Point(parent.getLocationOnScreen());
                    Point parentOffset = getLocationInWindow(parent);
                    windowLocation.x -= parentOffset.getLocation().x;
                    windowLocation.y -= parentOffset.getLocation().y;
                } else if (window instanceof JDialog) {
                    Container parent =
                            ((JDialog) window).getContentPane();
                    windowLocation = new Point(parent.getLocationOnScreen());
                    Point parentOffset = getLocationInWindow(parent);
                    windowLocation.x -= parentOffset.getLocation().x;
                    windowLocation.y -= parentOffset.getLocation().y;
                }

                // Location of this component relative to the window origin.
                Point browserLocation = owner.getLocationOnScreen();
                Point viewLocation =
                        new Point(browserLocation.x - windowLocation.x,
                                browserLocation.y - windowLocation.y);

                // Cocoa uses inverted Y axis, so invert the Y coordinate.
                viewLocation = new Point(viewLocation.x,
                        window.getHeight() -
                                owner.getHeight() -
                                viewLocation.y);
                final Point adjustedLocation = viewLocation;

                MainMessageLoop.invokeLater(() -> {
                    updateBounds(getNSViewPtr(),
                            adjustedLocation.x, adjustedLocation.y,
                            getWidth(), getHeight());
                });
            }
        }
    }

    /**
     * Native bridge methods; each takes raw NSView pointers. As used above, embed attaches viewPtr
     * under parentViewPtr and tear detaches it.
     */
    protected native void embed(long parentViewPtr, long viewPtr);

    protected native void tear(long parentViewPtr, long viewPtr);

    /**
     * viewPtrs arrive in the order built by hierarchyChanged, with this panel's view last when the
     * event came on the Swing thread.
     */
    protected native void updateZOrder(long parentViewPtr, long[] viewPtrs);

    /**
     * px and py are the flipped, window-relative origin; pw and ph are the panel's size in pixels.
     */
    protected native void updateBounds(long viewPtr, int px, int py, int pw, int ph);

    protected native void setHidden(long viewPtr, boolean hide);

    /**
     * Walks from the window's peer to its platform window, then its content view, then its AWT
     * view, by public reflective calls. Any exception along the way, including one from a null
     * window or a result that is not a Long, is rethrown wrapped in a RuntimeException.
     */
    private static long getAWTViewPtr(Window window) {
        try {
            Object peer = window.getClass().getMethod("getPeer").invoke
                    (window);

            Object platformWindow = peer.getClass().getMethod(
                    "getPlatformWindow").invoke(peer);

            Object cocoaContentView = platformWindow.getClass().getMethod(
                    "getContentView").
                    invoke(platformWindow);

            Object parentViewPtr = cocoaContentView.getClass().getMethod(
                    "getAWTView").
                    invoke(cocoaContentView);

            return ((Long) parentViewPtr).longValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds each ancestor's x and y to the component's location, up to but not including the first
     * Window. For example, a content pane at (0, 0) in a layered pane at (0, 0) in a root pane at
     * (0, 28) yields (0, 28).
     */
    private static Point getLocationInWindow(Component component) {
        // getLocation returns a new Point, so adding to it leaves the component unchanged.
        Point location = component.getLocation();
        // Sum up the offsets of all parents below the window.
        Container parent = component.getParent();
        while (parent != null && !(parent instanceof Window)) {
            location.x += parent.getX();
            location.y += parent.getY();
            parent = parent.getParent();
        }
        return new Point(location);
    }
}
