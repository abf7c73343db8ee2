package com.dormelio.vclass.client;

import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.imps.Imps;
import com.dormelio.util.LightweightTimer;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.RootPaneContainer;

/**
 * A window listener put onto the main VClass frame. This is used to handle
 * the de-iconification event for the frame, hiding the mini-controller and
 * restoring a saved layout if needed.
 */
class MainFrameWindowListener extends WindowAdapter
{
    /* The outer class */
    private final VClass outer;

    /**
     * Construct the windows listener
     *
     * @param outer the outer class instance
     */
    MainFrameWindowListener(VClass outer)
    {
        this.outer = outer;
    }

    public void windowDeiconified(WindowEvent e)
    {
        long delay = 0;

        // be sure we hide the mini-controller in addition
        outer.auxapi.hideAuxiliary();


        // now see if we need to do a layout too
        final LayoutAPI api = (LayoutAPI) Imps.findBest(VClass.layoutApiClass != null ? VClass.layoutApiClass
                : (VClass.layoutApiClass = VClass.loadClass("com.dormelio.groupware.imps.LayoutAPI")));
        // The saved layout is restored only if it still differs from the current one and is still
        // valid. It is applied 200 ms later on a timer, not right away.
        if (api != null && outer.savedLayout != null && !outer.savedLayout.equals(api.getCurrentLayout()) && api.isLayoutValid(outer.savedLayout))
        {
            // the layout has changed, restore the previous layout
            final String restoreLayout = outer.savedLayout;

            // do this on the swing event thread
            Runnable layoutAction = new Runnable()
            {
                public void run()
                {
                    api.applyLayout(restoreLayout);
                }
            };

            LightweightTimer timer =
                new LightweightTimer((byte) 2, layoutAction);
            delay += 200;
            timer.scheduleIn(delay);
        }

        // forget we had anything in reserve
        outer.savedLayout = null;

        // savedLayout was cleared whether or not it was restored, so a saved layout is used at
        // most once. The frame is then refreshed.
        outer.mainFrame.getContentPane().invalidate();
        outer.mainFrame.repaint();

        // repaint all owned dialogs/windows
        Window[] ws = outer.mainFrame.getOwnedWindows();
        // Owned dialogs and windows get the same invalidate and repaint as the frame.
        for (int i = 0; i < ws.length; i++)
        {
            Window w = ws[i];

            // invalidate the content pane, if possible
            if (w instanceof RootPaneContainer)
            {
                ((RootPaneContainer) w).
                    getContentPane().invalidate();
            }
            w.repaint();
        }
    }

}
