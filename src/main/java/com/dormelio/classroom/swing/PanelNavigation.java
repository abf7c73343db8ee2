package com.dormelio.classroom.swing;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

/**
 * This class provides conveniences to manage the focus navigation of various
 * panels.
 *
 */
public class PanelNavigation
{
    /**
     * Guards the replacement of navigationPanels.
     */
    private final Object lock = new Object();
    final String transferFocusNextAction = "transfer-panel-focus-next";
    /**
     * F6 moves to the next panel and Shift+F6 to the previous one.
     */
    final KeyStroke transferFocusNextKeyStroke = KeyStroke.getKeyStroke(
        KeyEvent.VK_F6, 0);

    final String transferFocusPreviousAction = "transfer-panel-focus-previous";
    final KeyStroke transferFocusPreviousKeyStroke = KeyStroke.getKeyStroke(
        KeyEvent.VK_F6, InputEvent.SHIFT_DOWN_MASK);

    // An ArrayList of the registered and cached NavigationPanels
    private ArrayList<TopFocusReceiver> navigationPanels = new ArrayList<TopFocusReceiver>();
    private AWTEventListener windowEventListener = null;
    private JComponent parent = null;

    private enum DIRECTION
    {
        FORWARD,
        REVERSE;
    }

    /**
     * Construct a new <code>PanelNavigation</code> and set up the window event
     * listener.
     */
    public PanelNavigation()
    {
        setupWindowEventListener();
    }

    /**
     * Set the reference point for the panel component hierarchy.
     */
    public void setParent(
        JComponent newParent)
    {
        parent = newParent;
    }

    /**
     * Set up a listener for incoming window events.  When a new window is opened
     * or closed, this will adjust the NavigationPanels arraylist accordingly.
     */
    private void setupWindowEventListener()
    {
        windowEventListener = new AWTEventListener()
        {
            public void eventDispatched(
                AWTEvent event)
            {
                // The mask admits only window events, so the cast holds.
                handleWindowEvent((WindowEvent)event);
            }
        };
        // This receives window events from every window in the application, not only those under
        // the parent.
        Toolkit.getDefaultToolkit().addAWTEventListener(windowEventListener,
                                                        AWTEvent.WINDOW_EVENT_MASK);
    }

    /**
     * Determine the type of window event received and update the list of
     * NavigationPanels accordingly.  Register new windows that are opened and
     * deregister windows that are closed.
     *
     * @param  event  event to handle
     */
    private void handleWindowEvent(
        WindowEvent event)
    {
        if (event.getID() == WindowEvent.WINDOW_OPENED) {
            installWindowNavigation(event.getWindow());
        } else if (event.getID() == WindowEvent.WINDOW_CLOSED) {
            uninstallWindowNavigation(event.getWindow());
        }

        // Runs on every window event, not only open and close, so the panel list is refreshed
        // whenever any window changes state.
        reorganizeTopFocusReceivers();
    }

    /**
     * Register the keyboard navigation on the root pane of an opened window.
     *
     * @param  window  window to install
     */
    private void installWindowNavigation(
        Window window)
    {
        // Only windows with a root pane get the bindings.
        if (window instanceof RootPaneContainer) {
            RootPaneContainer c = (RootPaneContainer)window;

            registerKeyboardNavigation(c.getRootPane());
        }
    }

    /**
     * Deregister the keyboard navigation from the root pane of a closed window.
     *
     * @param  window  window to uninstall
     */
    private void uninstallWindowNavigation(
        Window window)
    {
        if (window instanceof JWindow) {
            RootPaneContainer c = (RootPaneContainer)window;

            deregisterKeyboardNavigation(c.getRootPane());
        }
    }

    /**
     * Any component in a window will do. The search climbs to its top-most ancestor and scans the
     * whole tree.
     */
    public void setupNavigationOrder(
        Component comp)
    {
        reorganizeTopFocusReceivers(comp);
    }

    /**
     * Reacquire and synchronize the list of panels used for navigation.  This list
     * should be comprehensive of windows and NavigationPanels that are currently
     * open or that may be opened.
     */
    private void reorganizeTopFocusReceivers()
    {
        // With no parent set, the hierarchy of the current focus owner is used.
        reorganizeTopFocusReceivers(parent);
    }

    /**
     * Reacquire and synchronize the list of panels used for navigation.  This list
     * should be comprehensive of windows and NavigationPanels that are currently
     * open or that may be opened.
     *
     * @param  comp  component to use as the root of the panel component hierarchy
     */
    private void reorganizeTopFocusReceivers(
        Component comp)
    {
        // Built outside the lock, since it reads only the component tree.
        List<TopFocusReceiver> orderedReceivers = getOrderedReceivers(comp);

        synchronized (this.lock) {
            // If the orderedReceivers list does not contain all of the
            // NavigationPanels in this PanelNavigation, add the
            // forgotten NavigationPanels to the end of the list.
            if (!orderedReceivers.containsAll(this.navigationPanels)) {
                for (TopFocusReceiver receiver : this.navigationPanels) {
                    if (!orderedReceivers.contains(receiver)) {
                        orderedReceivers.add(receiver);
                    }
                }
            }

            // The field is replaced, never mutated, so code that reads it without the lock sees
            // the old or the new list whole. Receivers found in the tree come first, in tree
            // order. Known ones that were not found stay at the end, so no panel is dropped.
            this.navigationPanels = new ArrayList<TopFocusReceiver>(orderedReceivers);
        }
    }

    /**
     * Register the keyboard navigation for a window.  Actions and keystrokes are
     * mapped for the window for switching between the registered
     * NavigationPanels.
     *
     * @param  comp  component to store the action and keystroke mappings
     */
    public void registerKeyboardNavigation(
        JComponent comp)
    {
        // map keystroke to action for forward panel navigation
        comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(transferFocusNextKeyStroke,
                                                                this.transferFocusNextAction);
        // map action to navigation method
        comp.getActionMap().put(this.transferFocusNextAction,
                                new AbstractAction(this.transferFocusNextAction)
            {
                public void actionPerformed(
                    ActionEvent e)
                {
                    transferPanelNextFocus();
                }
            });

        // map keystroke to action for backward panel navigation
        comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(transferFocusPreviousKeyStroke,
                                                                this.transferFocusPreviousAction);
        // map action to navigation method
        comp.getActionMap().put(this.transferFocusPreviousAction,
                                new AbstractAction(this.transferFocusPreviousAction)
            {
                public void actionPerformed(
                    ActionEvent e)
                {
                    transferPanelPreviousFocus();
                }
            });
    }

    /**
     * Deregister keyboard navigation mapped to a window
     *
     * @param  comp  window to remove the mappings
     */
    public void deregisterKeyboardNavigation(
        JComponent comp)
    {
        // Uses the same condition map as registration. Putting null removes each binding from the
        // input and action maps.
        comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(transferFocusNextKeyStroke,
                                                                null);
        comp.getActionMap().put(this.transferFocusNextAction, null);

        comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(transferFocusPreviousKeyStroke,
                                                                null);
        comp.getActionMap().put(this.transferFocusPreviousAction, null);
    }

    /**
     * Transfer focus to the next NavigationPanel.
     */
    private void transferPanelNextFocus()
    {
        // Get reference to the TopFocusReceiver component of the focused component.
        TopFocusReceiver receiver = getCurrentTopFocusReceiver();

        // Locate the TopFocusReceiver and determine which component is next in the list.
        if ((this.navigationPanels != null) &&
            !this.navigationPanels.isEmpty()) {
            // With 3 panels, index 2 or a focus outside every known panel (-1) starts the search
            // at 0, and index 0 starts it at 1.
            int idx = this.navigationPanels.indexOf(receiver);

            if ((idx < 0) || (idx == (this.navigationPanels.size() - 1))) {
                idx = 0;
            } else {
                idx++;
            }

            this.cycleTopFocusRequests(idx, DIRECTION.FORWARD);
        }
    }

    /**
     * Transfer focus to the previous NavigationPanel.
     */
    private void transferPanelPreviousFocus()
    {
        // Get reference to the TopFocusReceiver component of the focused component.
        TopFocusReceiver receiver = getCurrentTopFocusReceiver();

        // Locate the TopFocusReceiver and determine which component is previous in the list.
        if ((this.navigationPanels != null) &&
            !this.navigationPanels.isEmpty()) {
            int idx = this.navigationPanels.indexOf(receiver);

            // With 3 panels, index 0 or a focus outside every known panel (-1) starts the search
            // at 2, and index 2 starts it at 1.
            if (idx <= 0) {
                idx = this.navigationPanels.size() - 1;
            } else {
                idx--;
            }

            this.cycleTopFocusRequests(idx, DIRECTION.REVERSE);
        }
    }

    /**
     * Request focus on a specified NavigationPanel.  Return after the first
     * panel to accept the focus request is found.
     *
     * @param  initialIndex   index to start the focus requests
     * @param  dir            direction to cycle the requests
     */
    private void cycleTopFocusRequests(
        int           initialIndex,
        DIRECTION dir)
    {
        // initialIndex must lie within the list, which the callers ensure by checking that it is
        // not empty. Each panel is tried at most once. If none accepts, focus stays where it was.
        int position = initialIndex;
        TopFocusReceiver navigateTo;

        // Direct to the next or previous panel depending on direction of cycling.
        if (dir == DIRECTION.FORWARD) {
            // Request focus on each panel in turn until one TopFocusReceiver
            // accepts.
            do {
                // Forward from 2 with 3 panels tries 2, 0, 1.
                navigateTo = this.navigationPanels.get(position);

                if (navigateTo.requestTopFocus()) {
                    break;
                }

                // Move to the next position in the array, and roll around the
                // end of the array if necessary.
                position++;

                if (position >= this.navigationPanels.size()) {
                    position = 0;
                }
            } while (position != initialIndex); // Stop once every receiver has been tried.
        } else { // Go in reverse order
            do {
                // Reverse from 0 with 3 panels tries 0, 2, 1.
                navigateTo = this.navigationPanels.get(position);

                if (navigateTo.requestTopFocus()) {
                    break;
                }

                // Move to the previous position in the array, and roll around the
                // end of the array if necessary.
                position--;

                if (position < 0) {
                    position = this.navigationPanels.size() - 1;
                }
            } while (position != initialIndex);
        }
    }

    /**
     * Locate the focus receivers in the hierarchy of a component and return
     * them as a list.
     *
     * @param  comp  component used as basis for searching, or null to use the
     *               current focus owner
     *
     * @return  list of focus receivers associated with the given component
     */
    private List<TopFocusReceiver> getOrderedReceivers(
        Component comp)
    {
        List<TopFocusReceiver> orderedReceivers = new ArrayList<TopFocusReceiver>();

        try {
            Component focusedComponent = null;

            // Null falls back to the focus owner. If that is also null, the list comes back empty.
            if (comp == null) {
                focusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            } else {
                focusedComponent = comp;
            }

            //Find the top-most component
            Component placeholder = focusedComponent;
            Component root = placeholder;

            // Climbs to the top-most ancestor, so the whole tree containing the component is
            // scanned.
            while (placeholder != null) {
                root = placeholder;
                placeholder = placeholder.getParent();
            }

            orderedReceivers.addAll(findReceiversForComponent(root));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return orderedReceivers;
    }

    /**
     * Locate the focus receivers contained within a component.  Repeat this until
     * all possible components are searched.
     *
     * @param  comp  component used as the basis for the search
     *
     * @return  list of focus receivers contained in the given component
     */
    private List<TopFocusReceiver> findReceiversForComponent(
        Component comp)
    {
        List<TopFocusReceiver> receivers = new ArrayList<TopFocusReceiver>();

        if (!(comp == null)) {
            // The search is depth-first in child order, which sets the F6 order. A receiver is not
            // searched further, so receivers nested inside another are never listed.
            if (comp instanceof TopFocusReceiver) {
                receivers.add((TopFocusReceiver)comp);
            } else if (comp instanceof Container) {
                Container container = (Container)comp;

                for (Component c : container.getComponents()) {
                    receivers.addAll(findReceiversForComponent(c));
                }
            }
        }

        return receivers;
    }

    /**
     * Locate the currently focused NavigationPanel.
     *
     * @return  currently focused NavigationPanel, null if there is no focus
     *          owner or it is not inside a NavigationPanel
     */
    private TopFocusReceiver getCurrentTopFocusReceiver()
    {
        // Get the focus owner from the current keyboard focus manager
        Component focusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

        if (focusedComponent == null) {
            return null;
        } else {
            Container container;

            // Every Swing component is a Container, so the walk usually starts at the focus owner
            // itself. The nearest enclosing receiver wins.
            if (focusedComponent instanceof Container) {
                container = (Container)focusedComponent;
            } else {
                container = focusedComponent.getParent();
            }

            // If there is a focus owner, keep checking its parents until there
            // are no more parents. Each component in this path has to be
            // checked for the TopFocusReceiver interface.
            while (container != null) {
                if (container instanceof TopFocusReceiver) {
                    return (TopFocusReceiver)container;
                }

                container = container.getParent();
            }

            return null;
        }
    }

    /**
     * Does the same as pressing F6.
     */
    public void getNextFocus()
    {
        transferPanelNextFocus();
    }

}
