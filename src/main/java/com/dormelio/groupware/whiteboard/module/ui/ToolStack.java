package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.event.ThrowableListener;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The <code>ToolStack</code> emulates a button group by displaying only the
 * currently active button and masking the rest.  The currently active button
 * and a small badge are displayed as components of the ToolStack.  A click on
 * the ToolStack activates whichever button was most recently selected by the
 * user.  Pressing and holding (or a popup trigger) opens a popup that
 * displays the contained buttons to allow selection from the stacked buttons.
 */

public class ToolStack extends JPanel
{
    public static final String SELECTION_CHANGED_CMD = "selectionChanged";


    /**
     * Negative, so every Math.max(0, BADGE_OFFSET) below adds nothing to sizes. Its only effect is
     * to pull the badge 2 pixels in from the bottom-right corner when it is painted.
     */
    private static final int BADGE_OFFSET = -2;
    private static final int DEFAULT_HORIZONTAL_GAP = 2;
    private static final int DEFAULT_VERTICAL_GAP = 2;
    private static final int SELECTOR_MASK = 7104;
    /**
     * Delay handed to selectorTimer whenever a press, or a re-entry while the mouse is still held,
     * starts the hold-to-open wait.
     */
    private static final int HOLD_TO_POPUP_TIME = 100;

    /** A retrieval mechanism for internationalized strings. */
    private I18n i18n = I18n.create(this);

    /** An inner display component that helps to format the popup display */
    private DisplayPane displayPane;

    /** The icon used to denote that the ToolStack is in use */
    private Icon badgeIcon;

    /** An icon displayed on the ToolStack representing the active button */
    private StackIcon mainIcon;

    /** An icon displayed on the ToolStack representing the active button */
    private StackIcon mainDisabledIcon;

    /** An icon displayed on the ToolStack representing the active button */
    private StackIcon mainPressedIcon;

    /** An icon displayed on the ToolStack representing the active button */
    private StackIcon mainSelectedIcon;

    /** An icon displayed on the ToolStack representing the active button */
    private StackIcon mainRolloverIcon;

    /** An icon displayed on the ToolStack representing the active button */
    private StackIcon mainRolloverSelectedIcon;

    /** The active button */
    private JToggleButton mainButton = new JToggleButton();

    /** The collection of buttons displayed in this ToolStack */
    private List<AbstractButton> buttons = new ArrayList<AbstractButton>();

    /** The last button pressed on the ToolStack */
    private AbstractButton lastSelectedBtn = null;

    /** The currently highlighted button (during a popup drag event) */
    private AbstractButton hoverBtn = null;

    /** The maximum preferred dimensions of the contained buttons */
    private Dimension maxDims = new Dimension(1, 1);

    /**
     * A listener that listens for Action events from contained buttons.  An
     * action on a contained button makes it the active button.
     */
    private ActionListener btnActionListener;

    /**
     * A listener that listens for State changes from contained buttons.  When
     * a button is selected (which sometimes may happen without an action event
     * being fired) then this particular button becomes the active button on
     * this ToolStack.
     */
    private ChangeListener btnStateListener;

    /**
     * An AWT event listener which checks drag events coming from the
     * <code>mainButton</code>.  When the mouse is being dragged, a target
     * button needs to be chosen that is underneath the mouse cursor, and thus
     * this event listener watches to see which button the cursor is over and
     * highlights the proper button for mouse release (a release during a drag
     * that is over a button is also the same as clicking on said button).
     */
    private AWTEventListener awtMotionListener;

    /**
     * An AWT event listener which checks mouse presses while the popup is
     * shown.  If a press occurs outside of the <code>displayPane</code>, the
     * popup is dismissed without the user taking further action.
     */
    private AWTEventListener popupCancelListener;

    /** The popup window that is used to display the tool choices */
    private Popup popup = null;

    /**
     * The list of components waiting to be notified when ToolStack events
     * occur.
     */
    private ListenerRegistry<ActionListener> actionListeners;

    /** Used to test when a drag operation has actually become hovering */
    private final LightweightTimer selectorTimer;


    //////
    // Constructor
    ///////////////

    /**
     * Construct a new ToolStack specifiying a listener which can handle
     * throwable subclasses caught while notifying listeners.
     *
     * @param tl the throwable listener
     */
    public ToolStack(ThrowableListener tl)
    {
        this(tl, DEFAULT_HORIZONTAL_GAP, DEFAULT_VERTICAL_GAP,
            Integer.MAX_VALUE);
    }


    /**
     * Construct a new ToolStack specifiying a listener which can handle
     * throwable subclasses caught while notifying listeners and specifying
     * the horizontal and vertical gaps that will separate buttons when laid
     * out in the popup.
     *
     * @param tl the throwable listener
     * @param hGap the horizontal separation of buttons in the popup.
     * @param vGap the vertical separation of buttons in the popup.
     */
    public ToolStack(ThrowableListener tl, int hGap, int vGap)
    {
        this(tl, hGap, vGap, Integer.MAX_VALUE);
    }


    /**
     * Construct a new ToolStack specifiying a listener which can handle
     * throwable subclasses caught while notifying listeners, specifying
     * the horizontal and vertical gaps that will separate buttons when laid
     * out in the popup, and the number of buttons per line that can be
     * displayed in the popup.
     *
     * @param tl the throwable listener
     * @param hGap the horizontal separation of buttons in the popup.
     * @param vGap the vertical separation of buttons in the popup.
     * @param nPerRow the number of buttons to display in a row.
     */
    public ToolStack(ThrowableListener tl, int hGap, int vGap, int nPerRow)
    {
        super((LayoutManager)null);

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setOpaque(false);

        // initialize the action listener
        actionListeners = new ListenerRegistry<ActionListener> (tl);

        // initialize the popup display pane
        displayPane = new DisplayPane(hGap, vGap, nPerRow);

        // This border makes getInsets() equal the gaps, so the content starts one gap in from the
        // popup's edge. showSelector subtracts these insets when it positions the popup.
        displayPane.setBorder(BorderFactory.createEmptyBorder(vGap, hGap, vGap, hGap));
        // Only presses on the pane's own background arrive here. Presses on a contained button go
        // to that button instead.
        displayPane.addMouseListener(new MouseAdapter()
        {
            /**
             * A mouse press on the popup dismisses the ToolStack popup, so
             * hide the popup.
             *
             * @param ev the mouse event
             */
            @Override
            public void mousePressed(MouseEvent ev)
            {
                hideSelector();
            }
        });


        // initialize the icons - all of these icons are invariably tied to the
        // active button [which may be null]
        badgeIcon = i18n.getIcon(StringsProperties.TOOLSTACK_STACKBADGEICON);
        // All six StackIcons share one badge and start empty. updateSelected swaps the wrapped
        // icon in place, so mainButton keeps the same icon objects for its whole life.
        mainIcon = new StackIcon(null, badgeIcon);
        mainDisabledIcon = new StackIcon(null, badgeIcon);
        mainPressedIcon = new StackIcon(null, badgeIcon);
        mainSelectedIcon = new StackIcon(null, badgeIcon);
        mainRolloverIcon = new StackIcon(null, badgeIcon);
        mainRolloverSelectedIcon = new StackIcon(null, badgeIcon);

        // Only the default icon is installed here. The other state icons are set or cleared for
        // each active button in updateSelected.
        mainButton.setIcon(mainIcon);

        add(mainButton);

        // Runnable which the popup manager uses to dismiss the popup
        final Runnable doHideSelector = new Runnable()
        {
            public void run()
            {
                hideSelector();
            }   // end run
        };

        final Runnable doShowSelector = new Runnable()
        {
            public void run()
            {
                showSelector();
            }   // end run
        };

        // timer type 2 runs the action on the Swing thread
        selectorTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
            doShowSelector);

        awtMotionListener = new AWTEventListener()
        {
            public void eventDispatched(final AWTEvent ev)
            {
                // only concerned about mouse drags, and only when the
                // selector is being shown
                if (!isShowingSelector()) return;

                // The registration mask already limits this listener to drags. The instanceof
                // check below only guards the cast.
                if (ev.getID() != MouseEvent.MOUSE_DRAGGED) return;

                if (!(ev instanceof MouseEvent)) return;

                final MouseEvent me = (MouseEvent) ev;

                // convert mouse coordinates to popup's coordinates
                Point pt = SwingUtilities.convertPoint(me.getComponent(),
                    me.getX(), me.getY(), displayPane);

                // Null when the pointer is over a gap or outside the pane, which clears any hover
                // highlight.
                AbstractButton btn = findButton(pt);

                // if the hover button hasn't changed, nothing needs to be done
                if (btn == hoverBtn) return;

                // the hover button needs to be toggled out, and the next button
                // needs to be toggled in

                if (hoverBtn != null)
                    dragOverButton(hoverBtn, false);

                if (btn != null)
                    dragOverButton(btn, true);

                // record the new hover button
                hoverBtn = btn;
            }   // end eventDispatched
        };

        popupCancelListener = new AWTEventListener()
        {
            public void eventDispatched(final AWTEvent ev)
            {
                // Registered with a press mask in showSelector, so only presses are expected here.
                if (ev.getID() != MouseEvent.MOUSE_PRESSED)
                    return;

                if (!(ev instanceof MouseEvent))
                    return;

                final MouseEvent me = (MouseEvent) ev;
                Component cmp = me.getComponent();

                // Presses anywhere inside the popup, including on its buttons, are left for the
                // popup to handle.
                if (displayPane.isAncestorOf(cmp))
                    return;

                // this mouse event is OUTSIDE of the ToolStack popup, so dismiss
                // the ToolStack popup
                //
                // the mainSelector is also "outside" of the popup, but if the
                // click originated from the mainSelector, a popup trigger can be
                // either seen with a mouse pressed event OR a mouse released
                // event, so the popup determination needs to be deferred
                SwingRunnerSupport.invokeLater(doHideSelector);

                // The look and feel's popup-menu setting decides whether the closing press also
                // reaches the component under it.
                if (!displayPane.isAncestorOf(cmp) &&
                    UIManager.getBoolean("PopupMenu.consumeEventOnClose"))
                {
                    me.consume();
                }   // end if
            }   // end eventDispatched
        };

        mainButton.addMouseListener(new MouseAdapter()
        {
            private boolean mouseIsDown = false;

            public void mousePressed(MouseEvent ev)
            {
                // Toolkit listeners see an event before its target does. A press that
                // popupCancelListener consumed while closing the popup therefore does not start a
                // new hold here.
                if (ev.isConsumed()) return;

                mouseIsDown = true;

                // no button is hovered at the start of a press
                hoverBtn = null;

                Toolkit tKit = Toolkit.getDefaultToolkit();
                // Drag tracking exists only for the length of a press and is removed in
                // mouseReleased. Drags are still ignored until the popup is actually showing.
                tKit.addAWTEventListener(awtMotionListener,
                    MouseEvent.MOUSE_DRAGGED);

                // Where the platform reports the popup trigger on press, the popup opens at once.
                // Otherwise it opens only after the hold delay, and a quicker release cancels it.
                if (ev.isPopupTrigger())
                    showSelector();
                else
                    selectorTimer.scheduleIn(HOLD_TO_POPUP_TIME);
            }

            public void mouseReleased(MouseEvent ev)
            {
                // if the mouse was never pressed down, act as if this mouse
                // event never occurred
                if (!mouseIsDown) return;

                mouseIsDown = false;

                // stop intercepting motion events
                Toolkit tKit = Toolkit.getDefaultToolkit();
                tKit.removeAWTEventListener(awtMotionListener);

                // cancel the popup display timer
                selectorTimer.cancel();

                // make sure all buttons are out from the hover state
                for (AbstractButton btn : buttons)
                    dragOverButton(btn, false);

                // the popup is showing, so evaluate if anything is to be
                // clicked
                if (isShowingSelector())
                {
                    // be sure that a button is currently selected
                    if (hoverBtn != null)
                        hoverBtn.doClick();
                }
                // the popup is not showing, so a click may have occured but no
                // drag happened
                else
                {
                    // this is a popup trigger...
                    if (ev.isPopupTrigger())
                    {
                        // Platforms that report the popup trigger on release reach this branch
                        // instead of the one in mousePressed.
                        showSelector();
                    }
                    // the user seems to be clicking on the active button
                    else if (lastSelectedBtn != null)
                    {
                        // The point is in mainButton's coordinates, which is what contains
                        // expects.
                        Point pt = ev.getPoint();

                        // the click occurred on the active button, so press
                        // the button
                        if (mainButton.contains(pt))
                        {
                            // fire a click to the active [ToolStack] button
                            lastSelectedBtn.doClick();
                        }
                        // the release happened outside the main button, so
                        // make sure its state mirrors the underlying buttons
                        else
                        {
                            // A release outside the button may leave mainButton's toggle state out
                            // of step with the stacked buttons, so it is resynced here.
                            mirrorButtonState();
                        }
                    }   // end else if
                }   // end else
            }   // end mouseReleased

            public void mouseEntered(MouseEvent ev)
            {
                // Re-entering while still held restarts the hold wait. mouseExited cancels it, so
                // the popup never opens while the pointer is off the button.
                if (mouseIsDown)
                    selectorTimer.scheduleIn(HOLD_TO_POPUP_TIME);
            }   // end mouseEntered

            public void mouseExited(MouseEvent ev)
            {
                selectorTimer.cancel();
            }   // end mouseExited
        });

        btnActionListener = new ActionListener()
        {
            // One listener is shared by all added buttons. selectButton also hides the popup, so
            // choosing a button from the popup closes it.
            public void actionPerformed(ActionEvent ev)
            {
                // the source of the event should be one of the registered
                // buttons in this ToolStack
                final AbstractButton btn = (AbstractButton) ev.getSource();

                // if the source of the action event is not a directly-added
                // button, then something is wrong
                if (!buttons.contains(btn)) return;

                // a selection of a particular button has been made, so make
                // sure to set the ToolStack into the correct state
                selectButton(btn);
            }
        };


        btnStateListener = new ChangeListener() {

            // Change events also fire for rollover, arming and pressing. Only a selected state
            // moves the active button. mirrorButtonState runs on every change, so deselecting the
            // last selected button clears mainButton.
            public void stateChanged(ChangeEvent ev) {

                // the source should be one of the buttons added to this
                // ToolStack
                final AbstractButton btn = (AbstractButton) ev.getSource();

                // if the source of the change event is not one of the added
                // buttons, then something is wrong
                if (!buttons.contains(btn)) return;

                // if the button that has it's state change is now selected
                // then make sure that the active button is set to this button
                if (btn.isSelected())
                    updateSelected(btn);

                // if the selected state of all buttons may have toggled off
                // then be sure that the ToolStack is in the right state
                mirrorButtonState();
            }
        };
    }   // end Constructor


    //////
    // Helper methods
    ////////////////////


    /**
     * Find the button that contains the specified coordinate point.  If no
     * button is currently registered at the coordinate, <code>null</code> is
     * returned.
     *
     * @param pt the coordinate to test the contained buttons for.
     */
    private AbstractButton findButton(Point pt)
    {
        for (AbstractButton btn : buttons)
        {
            // Bounds are inclusive on both ends. With a zero gap, a point on the shared edge of
            // two touching buttons goes to the one added earlier.
            if (pt.x >= btn.getX() && pt.x <= btn.getX() + btn.getWidth() &&
                pt.y >= btn.getY() && pt.y <= btn.getY() + btn.getHeight())
            {
                return btn;
            }   // end if
        }   // end for

        return null;
    }   // end findButton


    /**
     * Changes the button while the user is dragging such that the button
     * depicts the hover state.
     *
     * @param btn the button to play-act "on hover".
     * @param over the button's hover state.
     */
    private void dragOverButton(AbstractButton btn, boolean over)
    {
        // Border and fill appear only on enabled buttons, while armed and pressed follow over
        // regardless.
        btn.setBorderPainted(over && btn.isEnabled());
        btn.setContentAreaFilled(over && btn.isEnabled());

        ButtonModel bm = btn.getModel();
        bm.setArmed(over);
        bm.setPressed(over);
    }


    /**
     * Record that a particular button has become active, updating the icons
     * used by the ToolStack to match the icon of the button that was just
     * activated.
     *
     * @param btn the newly selected button.
     */
    private void updateSelected(AbstractButton btn)
    {
        // Both the action and state listeners can report the same selection. Comparing first keeps
        // listeners from being notified twice for one change.
        final boolean changed = lastSelectedBtn != btn;

        lastSelectedBtn = btn;

        mainIcon.setIcon(btn == null ? null : btn.getIcon());

        Icon icon = btn == null ? null : btn.getDisabledIcon();
        mainDisabledIcon.setIcon(icon);
        // A state with no icon of its own leaves that slot null on mainButton rather than wrapping
        // null. The button then uses its default handling for that state.
        mainButton.setDisabledIcon(icon == null ? null : mainDisabledIcon);

        icon = btn == null ? null : btn.getPressedIcon();
        mainPressedIcon.setIcon(icon);
        mainButton.setPressedIcon(icon == null ? null : mainPressedIcon);

        icon = btn == null ? null : btn.getSelectedIcon();
        mainSelectedIcon.setIcon(icon);
        mainButton.setSelectedIcon(icon == null ? null : mainSelectedIcon);

        icon = btn == null ? null : btn.getRolloverIcon();
        mainRolloverIcon.setIcon(icon);
        mainButton.setRolloverIcon(icon == null ? null : mainRolloverIcon);

        icon = btn == null ? null : btn.getRolloverSelectedIcon();
        mainRolloverSelectedIcon.setIcon(icon);
        mainButton.setRolloverSelectedIcon(icon == null ? null
            : mainRolloverSelectedIcon);

        mainButton.setText(btn == null ? null : btn.getText());
        mainButton.setToolTipText(btn == null ? null : btn.getToolTipText());
        // With no active button, the margin is zero and border, fill and focus are all off.
        mainButton.setMargin(btn == null ? new Insets(0, 0, 0, 0)
            : btn.getMargin());
        mainButton.setFocusable(btn == null ? false : btn.isFocusable());

        mainButton.setBorderPainted(btn == null ? false : btn.isBorderPainted());
        mainButton.setContentAreaFilled(btn == null ? false
            : btn.isContentAreaFilled());
        mainButton.setBorder(btn == null ? null : btn.getBorder());

        // Fired only after every property is copied, so listeners reading getSelectedButton or
        // mainButton see the new state.
        if (changed)
            fireActionListener();

        // The new icons may differ in size, so both the popup and the main button are marked for
        // relayout.
        displayPane.invalidate();
        mainButton.invalidate();
    }   // end updateSelected

    /**
     * Make sure that the selection state of the main button is in sync with
     * the decendent buttons, updating the ToolStack's button's selected state
     * as needed.
     */
    private void mirrorButtonState()
    {
        // mainButton is selected exactly when at least one stacked button is. setSelected is
        // skipped when the value already matches.
        boolean isSelected = false;

        for (AbstractButton btn : buttons)
        {
            if (btn.isSelected())
            {
                isSelected = true;
                break;
            }   // end if
        }   // end foreach

        if (mainButton.isSelected() != isSelected)
            mainButton.setSelected(isSelected);
    }   // end mirrorButtonState


    ////////
    // ToolStack Components
    ////////////////////////

    /**
     * Register a class to be notified when the ToolStack's selection changes.
     * The method will be called with the ToolStack as the source of action.
     *
     * @param l The action listener that will be notified.
     */
    public void addActionListener(ActionListener l)
    {
        actionListeners.add(l);
    }   // end addActionListener


    /**
     * Unregister a class to be notified when the ToolStack's selection
     * changes.  The class identified will no longer be notified of
     * ToolStack events.
     *
     * @param l The action listener that will no longer be notified.
     */
    public void removeActionListener(ActionListener l)
    {
        actionListeners.remove(l);
    }   // end removeActionListener


    /**
     * Cause the ToolStack's <code>ActionListener</code>s to be notified of
     * a change in the selection state.
     */
    protected void fireActionListener()
    {
        // a single generic selection-changed event is shared by all
        // listeners
        FiringFunctor<ActionListener> ff = new FiringFunctor<ActionListener> ()
        {
            ActionEvent ev = null;

            @Override
            public void fire(ActionListener l)
            {
                // The event is built on first use, so none is created when no listener is
                // registered. Every listener receives the same instance.
                if (ev == null)
                    ev = new ActionEvent(ToolStack.this,
                        ActionEvent.ACTION_PERFORMED, SELECTION_CHANGED_CMD);

                l.actionPerformed(ev);
            }   // end fire
        };

        // fire all the action listeners notifying them of an action event
        actionListeners.fire(ff);
    }   // end fireActionListener


    /**
     * Return the active button of the ToolStack.  This button will be the
     * button whose icon is displayed on the ToolStack.
     *
     * @return A button matching the selection state of this ToolStack.
     */
    public AbstractButton getMainButton()
    {
        return(mainButton);
    }   // end getMainButton


    /**
     * Return the currently set tool tip text of the ToolStack.  This method
     * reflects the state of the <code>mainButton</code> that it contains.
     *
     * @return the current tool tip text of the ToolStack.
     */
    @Override
    public String getToolTipText()
    {
        return mainButton.getToolTipText();
    }   // end getToolTipText


    /**
     * Set the tool tip text of the ToolStack.  This method sets the current
     * tool tip text of the <code>mainButton</code> that it contains.
     *
     * @param text the new tool tip text to be set on the ToolStack.
     */
    @Override
    public void setToolTipText(String text)
    {
        mainButton.setToolTipText(text);
    }   // end setToolTipText


    /**
     * Return whether or not the ToolStack is capable of receiving the focus.
     * This method reflects the state of the <code>mainButton</code> that it
     * contains.
     *
     * @return <code>true</code> if the ToolStack may receive the focus,
     * <code>false</code> indicated otherwise.
     */
    @Override
    public boolean isFocusable()
    {
        return(mainButton.isFocusable());
    }   // end isFocusable


    /**
     * Set whether or not the ToolStack is capable of receiving the focus.
     * This method sets the state of the <code>mainButton</code> that it
     * contains.
     *
     * @param b <code>true</code> if the ToolStack may receive the focus,
     * <code>false</code> indicated otherwise.
     */
    @Override
    public void setFocusable(boolean b)
    {
        mainButton.setFocusable(b);
    }   // end setFocusable


    /**
     * Add a button as a member of the ToolStack popup.  Only buttons added
     * in this manner are listened to for state changes.  No other buttons can
     * become selected or be activated through the ToolStack.
     *
     * @param btn the button to add to the ToolStack popup.
     */
    public void addButton(AbstractButton btn)
    {
        // remember the previous maximum so a size change can be detected
        Dimension pref = btn.getPreferredSize();
        // maxDims starts at 1x1, so the first button with a larger preferred size always triggers
        // setPreferredSize.
        final int prevWidth = maxDims.width;
        final int prevHeight = maxDims.height;

        // register the button so listeners can be added
        buttons.add(btn);

        // the button is shown only within the popup display pane
        displayPane.add(btn);

        // register for action and state changes on the button
        btn.addActionListener(btnActionListener);
        btn.addChangeListener(btnStateListener);

        // be sure that the preferred size of the active button will be sized
        // to match the largest buttons in the ToolStack
        maxDims.width = Math.max(pref.width + Math.max(0, BADGE_OFFSET),
            maxDims.width);
        maxDims.height = Math.max(pref.height + Math.max(0, BADGE_OFFSET),
            maxDims.height);

        // mainButton's preferred size is touched only when the maximum grows. Only the first
        // button added becomes active automatically; later ones leave the selection alone.
        if (maxDims.width != prevWidth || maxDims.height != prevHeight)
            mainButton.setPreferredSize(maxDims);

        // if this is the first button added, make it the active button
        if (buttons.size() == 1)
            selectButton(btn);
    }   // end addButton


    /**
     * Select which button in the ToolStack is the active button.  This method
     * may be used by an outside class to move the selection, a task that is
     * also handled by the ToolStack to establish the ToolStack's active button.
     *
     * @param btn the button to activate in this ToolStack.
     */
    public void selectButton(AbstractButton btn)
    {
        // hide the selector popup
        hideSelector();

        // make sure to set the ToolStack into the correct state
        updateSelected(btn);
        mirrorButtonState();

        // just to be safe...
        repaint();
    }   // end selectButton


    /**
     * Return the last activated button from this ToolStack.
     *
     * @return the most recently activated button in the ToolStack.
     */
    public AbstractButton getSelectedButton()
    {
        return(lastSelectedBtn);
    }   // end getSelectedButton


    /**
     * Indicate whether or not the ToolStack selection dialog is being
     * displayed.
     *
     * @return <code>true</code> iff the ToolStack is showing an exploded group
     * of buttons for the user to select from.
     */
    public boolean isShowingSelector()
    {
        // popup is non-null exactly while the selector is shown; hideSelector clears it.
        return(popup != null);
    }   // end isShowingSelector


    /**
     * Show the ToolStack selection dialog.  This method may be used by an
     * outside class, typically when the user attempts to click and drag over
     * the active button.
     */
    public void showSelector()
    {
        // if the selector is showing, there is no point in re-showing the
        // selector popup
        if (isShowingSelector()) return;

        // should be sure to cancel the selectorTimer, in case showSelector
        // was called manually (not by the timer action runnable)
        selectorTimer.cancel();

        // listen for mouse events that may dismiss the popup
        Toolkit tKit = Toolkit.getDefaultToolkit();
        // Registered on every show and removed in hideSelector, which is also reached through
        // selectButton.
        tKit.addAWTEventListener(popupCancelListener,
            MouseEvent.MOUSE_PRESSED);

        PopupFactory f = PopupFactory.getSharedInstance();

        // getLocationOnScreen throws unless mainButton is showing on screen.
        Point loc = mainButton.getLocationOnScreen();
        Insets marge = mainButton.getMargin();
        Insets ins = displayPane.getInsets();

        // The active button always sits at the pane's inset corner. Offsetting by the insets puts
        // it over mainButton's margin origin. For example, mainButton at screen (100,50) with
        // margin 2 and insets 2 gives a popup at (100,50).
        popup = f.getPopup(ToolStack.this, displayPane,
            loc.x + marge.left - ins.left,
            loc.y + marge.top - ins.top);

        popup.show();
    }   // end showSelector


    /**
     * Hide the ToolStack selection dialog.  This method may be called either
     * internally or by an outside class.
     */
    public void hideSelector()
    {
        // Runs even when no popup is showing, so a pending hold timer and any leftover cancel
        // listener are always cleared.
        selectorTimer.cancel();

        // stop listening for mouse events that may dismiss the popup
        Toolkit tk = Toolkit.getDefaultToolkit();
        tk.removeAWTEventListener(popupCancelListener);

        // only bother hiding the popup if it is currently showing
        if (!isShowingSelector()) return;

        // be SURE that hiding the selector leaves the main button in the
        // correct selection state
        mirrorButtonState();

        // hide the popup, and set the popup to null
        Popup p = popup;

        // Cleared before hide(), so any call back into hideSelector or isShowingSelector during
        // hiding sees the popup as gone.
        popup = null;

        if (p != null)
            p.hide();
    }   // end hideSelector


    /**
     * A class representing a single icon which is composed of a wrapped
     * icon and a badge icon.  One such icon is used for each state of the
     * ToolStack button.
     */
    private static class StackIcon implements Icon
    {
        private Icon base = null;
        private Icon badge = null;

        public StackIcon(Icon base, Icon badge)
        {
            this.base = base;
            this.badge = badge;
        }   // constructor

        public void setIcon(Icon icon)
        {
            base = icon;
        }   // end setIcon

        public void setBadge(Icon icon)
        {
            badge = icon;
        }   // end setBadge

        public int getIconHeight()
        {
            // Starts at 0, so a StackIcon with neither icon reports 0x0.
            int h = 0;

            // the height is the maximum of the base icon's height (plus any
            // positive offset) and the badge's height

            if (base != null)
                h = Math.max(h, base.getIconHeight() + Math.max(0, BADGE_OFFSET));

            if (badge != null)
                h = Math.max(h, badge.getIconHeight());

            return(h);
        }   // end getIconHeight

        public int getIconWidth()
        {
            int w = 0;

            // the width is the maximum of the base icon's width (plus any
            // positive offset) and the badge's width

            if (base != null)
                w = Math.max(w, base.getIconWidth() + Math.max(0, BADGE_OFFSET));

            if (badge != null)
                w = Math.max(w, badge.getIconWidth());

            return(w);
        }   // end getIconWidth

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // if the base icon is not null, it is drawn at the upper left
            // hand corner of the icon
            if (base != null)
                base.paintIcon(c, g, x, y);

            // draw the badge with a slight offset from the bottom right
            if (badge != null)
            {
                // The badge is aligned right and bottom, then pulled in by the offset. A 24x24
                // base with an 8x8 badge gives dx = dy = 24 - 8 - 2 = 14.
                int dx = getIconWidth() - badge.getIconWidth() + BADGE_OFFSET;
                int dy = getIconHeight() - badge.getIconHeight() + BADGE_OFFSET;

                badge.paintIcon(c, g, x + dx, y + dy);
            }   // end if
        }   // end paintIcon
    }   // end StackIcon


    ///
    // Inner class {DisplayPane} - a class that is contained to display a
    // popup to the user
    ////////////////////////////////////////

    private class DisplayPane extends JPanel
    {
        /**
         * With the default nPerRow of Integer.MAX_VALUE, all buttons stay on one row.
         */
        int hGap, vGap, nPerRow;


        public DisplayPane(int hGap, int vGap, int nPerRow)
        {
            // No layout manager; doLayout below places every child directly.
            super(null);

            this.hGap = hGap;
            this.vGap = vGap;
            this.nPerRow = nPerRow;
        }   // end DisplayPane constructor


        public Dimension getPreferredSize()
        {
            Component[] components = getComponents();
            Dimension result = new Dimension();
            Insets ins = getInsets();
            int rowWidth = ins.left + ins.right;
            int rowHeight = 0;

            result.width = ins.left + ins.right;
            result.height = ins.top + ins.bottom;

            int nOnRow = 0;
            int nRows = 0;

            for (Component c : components)
            {
                // if the number of components on the row exceeds the number
                // set as the number per row, then start a new row
                if (nOnRow >= nPerRow)
                {
                    // vGap is added to every row after the first. With gaps of 2 (so insets of 2),
                    // nPerRow 2 and three 20x20 buttons: width = 2+20+2+20+2 = 46, height =
                    // 2+20+2+20+2 = 46.
                    if (nRows > 0)
                        rowHeight += vGap;

                    // update the total height by adding the height of the last
                    // row, and add a vertical gap between the rows
                    result.height += rowHeight;

                    // update the total width based on this row's width
                    result.width = Math.max(result.width, rowWidth);

                    // reset the row values
                    rowHeight = 0;
                    rowWidth = ins.left + ins.right;
                    nOnRow = 0;

                    // increment the row count
                    nRows ++;
                }   // end if

                Dimension dim = c.getPreferredSize();

                if (nOnRow > 0)
                    rowWidth += hGap;

                // update the width and height of the row such that
                // the width will be the total of all buttons and each horizontal
                // gap between, and the height will be the maximum of each
                // buttons
                rowWidth += dim.width;
                rowHeight = Math.max(rowHeight, dim.height);
                nOnRow ++;
            }   // end for

            if (nOnRow > 0)
            {
                if (nRows > 0)
                    rowHeight += vGap;

                // update the total height by adding the height of the last
                // row, and add a vertical gap between the rows
                result.height += rowHeight;

                // update the total width based on this row's width
                result.width = Math.max(result.width, rowWidth);

                // reset the row values
                rowHeight = 0;
                rowWidth = ins.left + ins.right;

                nRows ++;
            }   // end if

            return(result);
        }   // end getPreferredSize


        public void doLayout()
        {
            // components are laid out left to right, wrapping after nPerRow
            // components, EXCEPT for the selected component, which is always
            // first.  Each component is sized to its preferred size.

            Insets ins = getInsets();
            // The active button always takes the first cell, the inset corner that showSelector
            // aligns with mainButton.
            AbstractButton cur = getSelectedButton();
            Point pos = new Point(ins.left, ins.top);

            // place the selected button
            place(cur, pos);
            // The active button already fills one slot, so the first row holds it plus nPerRow - 1
            // others.
            int nOnRow = 1;
            int rowHeight = cur.getHeight();

            // place the remaining buttons
            for (Component c : getComponents())
            {
                // if this is the selected button, then the button has already
                // been placed
                if (c == cur) continue;

                // if the number of components on the row exceeds the number
                // set as the number per row, then start a new row
                if (nOnRow >= nPerRow)
                {
                    pos.x = ins.left;
                    pos.y += rowHeight + vGap;

                    rowHeight = 0;
                    nOnRow = 0;
                }   // end if

                place(c, pos);
                // Read after place, which has just set the component to its preferred size.
                rowHeight = Math.max(rowHeight, c.getHeight());
                nOnRow ++;
            }   // end foreach
        }   // end doLayout

        private void place(Component c, Point pos)
        {
            Dimension dim = c.getPreferredSize();
            c.setSize(dim.width, dim.height);
            c.setLocation(pos.x, pos.y);
            // pos advances one gap past every component, so the next call lands one gap to the
            // right.
            pos.x += dim.width + hGap;
        }   // end place
    }   // end DisplayPane
}   // end class ToolStack
