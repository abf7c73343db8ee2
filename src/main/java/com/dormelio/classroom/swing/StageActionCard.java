package com.dormelio.classroom.swing;

import com.dormelio.classroom.swing.components.SActionBar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Swing panel that holds an action bar and can slide it out of view.
 */
class StageActionCard
    extends JComponent
    implements ContainerListener, FocusListener, MouseListener, ActionListener, Accessible
{

    /**
     * Length of one slide in or out, in milliseconds.
     */
    private static final long DURATION = 250;

    /**
     * Wait in milliseconds after the card is shown before the bar slides out.
     */
    private static final int SHOW_BUILD_OUT_DELAY = 4000;

    /**
     * Shorter wait, in milliseconds, after the pointer or focus leaves the card.
     */
    private static final int MOUSE_BUILD_OUT_DELAY = 2000;


    enum State
    {
        /**
         * Indicates that the bar is fully in view. This is the initial state.
         */
        IN,

        /**
         * Indicates that the bar is in view and a timer is waiting to start
         * the build out.
         */
        WAITING_FOR_BUILD_OUT,

        /**
         * Indicates that the build out animation is active. The build completes
         * on its own then enters the OUT state.
         */
        BUILDING_OUT,

        /**
         * Indicates that the bar is out of view. This state can change when the
         * mouse cursor moves over this component or the focus moves into a
         * child component.
         */
        OUT,

        /**
         * Indicates that the bar is building in. Once the build in is
         * complete, the state will be set to IN.
         */
        BUILDING_IN
    };

    private boolean hiding;

    private State state;

    private long startTime;

    private long endTime;

    private final Timer timer;

    /**
     * Guards state, startTime, endTime and the timer settings, which the layout pass and the
     * transition methods both read and change.
     */
    private Object timerLock;


    /**
     * Creates the StageActionCard and adds the action bar passed to it.
     * 
     * @param actionBar
     *            the action bar to add.
     */
    public StageActionCard(SActionBar actionBar)
    {
        hiding = true;

        state = State.IN;

        timer = new Timer(0, this);

        timerLock = new Object();

        addMouseListener(this);

        // Watch and monitor entire hierarchy in case a new component is added

        addContainerListener(this);
        super.add(actionBar);
    }

    /**
     * Indicates if this bar is hiding.
     * 
     * @return true if this bar is hiding. Otherwise false.
     */
    public boolean isHiding()
    {
        return hiding;
    }

    /**
     * Sets if this bar is hiding
     * 
     * @param hiding
     *            if true, this bar will hide.
     */
    public void setHiding(boolean hiding)
    {
        this.hiding = hiding;

        // An invisible card is left alone here; setVisible or addNotify start the wait once it is
        // shown. Turning hiding off when fully in view (IN) is a no-op.
        if (isVisible()) {
            if (hiding) {
                componentExited();
            } else {
                componentEntered();
            }
        }
    }

    /**
     * Gets the preferred size of this StageActionCard. Essentially the
     * preferred size of the only child allowed.
     */
    public Dimension getPreferredSize()
    {
        Dimension ps = new Dimension();
        // Reports the bar's full size whatever its slide position, so the layout keeps the space
        // reserved while the bar is out of view. Index 0 always exists because the constructor
        // adds the bar.
        SActionBar ab = (SActionBar) getComponent(0);
        Dimension s = ab.getPreferredSize();

        ps.width = s.width;
        ps.height = s.height;

        return ps;
    }

    /**
     * Lays out the action bar.
     */
    public void doLayout()
    {
        SActionBar ab = (SActionBar) getComponent(0);
        Dimension ps = ab.getPreferredSize();
        long now = System.currentTimeMillis();

        synchronized (timerLock) {
            float factor;
            int y;

            switch (state) {
            case IN:
            case WAITING_FOR_BUILD_OUT:
                // The bar sits 2 px from the left edge. Hiding moves it up by its own height, to y
                // = -height, so it is drawn above the card's top edge and clipped.
                ab.setBounds(2, 0, ps.width, ps.height);
                break;

            case BUILDING_OUT:
                // The timer only calls revalidate, so this method drives the animation: the
                // position comes from elapsed time, not from a tick count. With start 1000, end
                // 1250 and now 1125 the factor is 0.5, which interpolate turns into y = -20 for a
                // 40 px bar.
                factor = (float) (now - startTime) / (endTime - startTime);
                // The tick that reaches or passes the end time fixes the final state and stops the
                // timer. A late tick therefore never leaves the bar partly out of view.
                if (factor >= 1.0) {
                    state = State.OUT;
                    timer.stop();
                    ab.setBounds(2, -ps.height, ps.width, ps.height);
                } else {
                    y = interpolate(0, -ps.height, factor);
                    ab.setBounds(2, y, ps.width, ps.height);
                }
                break;

            case OUT:
                ab.setBounds(2, -ps.height, ps.width, ps.height);
                break;

            case BUILDING_IN:
                factor = (float) (now - startTime) / (endTime - startTime);
                if (factor >= 1.0) {
                    state = State.IN;
                    timer.stop();
                    ab.setBounds(2, 0, ps.width, ps.height);
                } else {
                    y = interpolate(-ps.height, 0, factor);
                    ab.setBounds(2, y, ps.width, ps.height);
                }
                break;
            }
        }
    }

    /**
     * Interpolates between min and max based on the time factor.
     * 
     * @param min
     *            the starting value of the range
     * @param max
     *            the ending value of the range
     * @param timeFactor
     *            the distance along the time range
     * @return the interpolated value
     */
    private int interpolate(int min, int max, float timeFactor)
    {
        float f;

        /**
         * A 2nd order ease in/out curve that slows down the ends and speeds up
         * the middle.
         */
        if (timeFactor < .5f) {
            // Both halves give 0.5 at t = 0.5, so the curve has no jump. At t = 0.25 f is 0.125;
            // at t = 0.75 it is 0.875.
            f = 2 * timeFactor * timeFactor;
        } else {
            f = 1 - (2 * (1 - timeFactor) * (1 - timeFactor));
        }

        return Math.round(min + (f * (max - min)));
    }

    /**
     * Overridden so we know when to start the timer before folding out the
     * content.
     */
    public void addNotify()
    {
        super.addNotify();

        /**
         * If the card is already visible when it is added, setVisible isn't
         * called, so start waiting here.
         */
        if (hiding && isVisible()) {
            waitForBuildOut(SHOW_BUILD_OUT_DELAY);
        }
    }

    /**
     * Overridden so we know when to start the timer before folding out the
     * content.
     */
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);

        /**
         * Only start waiting once the card has a peer; otherwise addNotify
         * will do it.
         */
        if (hiding && visible && isDisplayable()) {
            waitForBuildOut(SHOW_BUILD_OUT_DELAY);
        }
    }

    /**
     * Called internally to begin building in the action bar. Most of the
     * setup for building in is setting the current system time for the start
     * time of the animation, the finish time which is DURATION after the start
     * time, and setting the state to BUILDING_IN.
     */
    private void buildIn()
    {
        synchronized (timerLock) {
            /**
             * If the current state is BUILDING_OUT, adjust the start time so
             * that the building in continues from the current position.
             */
            if (state == State.BUILDING_OUT) {
                long now = System.currentTimeMillis();

                // Reverses a slide that is under way from where the bar stands now. Backdating the
                // start by the time left puts the new animation at the same point: out from 1000
                // to 1250, reversed at 1100, gives in from 950 to 1200, so factor 0.6. The curve
                // is symmetric (f(1 - t) = 1 - f(t)), so in at 0.6 and out at 0.4 both sit 0.32 of
                // the bar height above the top.
                startTime = now - (endTime - now);
            } else {
                /**
                 * Get the new start time and finish time.
                 */
                startTime = System.currentTimeMillis();
            }

            endTime = startTime + DURATION;
            state = State.BUILDING_IN;

            timer.stop();
            timer.setInitialDelay(0);
            // About 30 repaints a second for the 250 ms slide.
            timer.setDelay(33);
            timer.setRepeats(true);
            timer.start();
        }
    }

    /**
     * Called internally to start the timer that waits before the build out.
     * 
     * @param delay
     *            the number of milliseconds to wait.
     */
    private void waitForBuildOut(int delay)
    {
        synchronized (timerLock) {
            state = State.WAITING_FOR_BUILD_OUT;

            timer.stop();
            // One-shot timer: it fires once after the delay, then actionPerformed starts the build
            // out.
            timer.setInitialDelay(delay);
            timer.setDelay(0);
            timer.setRepeats(false);
            timer.start();
        }
    }

    /**
     * Called internally to stop waiting for the build out. This stops the timer
     * and changes the state.
     */
    private void stopWaitingForBuildOut()
    {
        synchronized (timerLock) {
            state = State.IN;
            timer.stop();
        }
    }

    /**
     * Called internally to begin building out the action bar. Most of the
     * setup for building out is setting the current system time for the start
     * time of the animation, the finish time which is DURATION after the start
     * time, and setting the state to BUILDING_OUT.
     */
    private void buildOut()
    {
        synchronized (timerLock) {
            /**
             * If the current state is BUILDING_IN, adjust the start time so
             * that the building out continues from the current position.
             */
            if (state == State.BUILDING_IN) {
                long now = System.currentTimeMillis();

                // Same backdating as in buildIn, so a bar caught halfway while sliding in slides
                // back out from its current spot with no jump.
                startTime = now - (endTime - now);
            } else {
                /**
                 * Get the new start time and finish time.
                 */
                startTime = System.currentTimeMillis();
            }

            endTime = startTime + DURATION;
            state = State.BUILDING_OUT;

            timer.stop();
            timer.setInitialDelay(0);
            timer.setDelay(30);
            timer.setRepeats(true);
            timer.start();
        }
    }

    /**
     * Called when the component is entered either by the mouse or when the
     * focus has been moved into this component.
     */
    private void componentEntered()
    {
        // IN and BUILDING_IN need nothing: the bar is already in view or on its way in.
        switch (state) {
        case WAITING_FOR_BUILD_OUT:
            stopWaitingForBuildOut();
            break;

        case BUILDING_OUT:
        case OUT:
            buildIn();
            break;
        }
    }

    /**
     * Called when the component is exited either by moving the mouse outside
     * this component or when the focus has been moved outside this component.
     */
    private void componentExited()
    {
        // WAITING_FOR_BUILD_OUT, BUILDING_OUT and OUT are already heading out, so an exit changes
        // nothing for them.
        switch (state) {
        case IN:
            waitForBuildOut(MOUSE_BUILD_OUT_DELAY);
            break;

        case BUILDING_IN:
            buildOut();
            break;
        }
    }

    /**
     * Recursively adds the necessary listeners to the component and all of its
     * descendants.
     * 
     * @param component
     *            the component to add listeners
     */
    private void componentAdded(Component component)
    {
        // Every descendant gets the listeners, so pointing at or focusing a child counts as being
        // inside the card. Children added later are caught through the container listener.
        component.addMouseListener(this);
        component.addFocusListener(this);

        if (component instanceof Container) {
            Container co = (Container) component;

            co.addContainerListener(this);

            for (Component c : co.getComponents()) {
                componentAdded(c);
            }
        }
    }

    /**
     * Recursively removes the listeners added by componentAdded.
     * 
     * @param component
     *            the component to remove listeners
     */
    private void componentRemoved(Component component)
    {
        component.removeMouseListener(this);
        component.removeFocusListener(this);

        if (component instanceof Container) {
            Container co = (Container) component;

            co.removeContainerListener(this);

            for (Component c : co.getComponents()) {
                componentRemoved(c);
            }
        }
    }

    /**
     * Called when a new component is added to the hierarchy. The listeners are
     * added recursively.
     * 
     * @param e
     *            the event to handle
     */
    public void componentAdded(ContainerEvent e)
    {
        componentAdded(e.getChild());
    }

    /**
     * Called when a component is removed from the hierarchy. The listeners are
     * removed recursively.
     * 
     * @param e
     *            the event to handle
     */
    public void componentRemoved(ContainerEvent e)
    {
        componentRemoved(e.getChild());
    }

    public void focusGained(FocusEvent e)
    {
        if (hiding) {
            componentEntered();
        }
    }

    public void focusLost(FocusEvent e)
    {
        if (hiding) {
            componentExited();
        }
    }

    public void mouseEntered(MouseEvent e)
    {
        if (hiding) {
            componentEntered();
        }
    }

    public void mouseExited(MouseEvent e)
    {
        if (hiding) {
            componentExited();
        }
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void actionPerformed(ActionEvent e)
    {
        // A card that is hidden or off its window gets no layout pass, so settle it in view and
        // stop the timer; setVisible or addNotify start the wait again once it is shown.
        if (!isVisible() || !isDisplayable()) {
            stopWaitingForBuildOut();
            return;
        }
        // The one-shot wait timer starts the slide out. During a slide each repeating tick just
        // triggers a new layout pass.
        switch (state) {
        case WAITING_FOR_BUILD_OUT:
            buildOut();
            break;

        case BUILDING_OUT:
        case BUILDING_IN:
            revalidate();
            break;
        }
    }

    /**
     * Gets the accessible context for this component.
     */
    public AccessibleContext getAccessibleContext()
    {
        // Built on first request and reused afterwards.
        if (accessibleContext == null) {
            accessibleContext = new AccessibleStageActionCard();
        }

        return accessibleContext;
    }

    /**
     * This class implements the accessibility context for this card.
     */
    @SuppressWarnings("serial")
    class AccessibleStageActionCard
        extends AccessibleJComponent
    {
        /**
         * Constructs the accessible context for this component.
         */
        AccessibleStageActionCard()
        {
        }

        /**
         * Returns the role of this component as AccessibleRole.PANEL.
         */
        public AccessibleRole getAccessibleRole()
        {
            return AccessibleRole.PANEL;
        }
    }
}
