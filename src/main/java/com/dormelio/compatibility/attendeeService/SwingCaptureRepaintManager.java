/*
 * A lazily created singleton RepaintManager that installs itself as Swing's current manager when
 * AttendeeService reports that data capture is on. Each dirty region it receives is recorded by
 * the superclass and, during capture, also forwarded to the shared ComponentRepaintManager on the
 * event dispatch thread. Painting dirty regions to the screen is skipped only while capturing
 * without echoing.
 */
package com.dormelio.compatibility.attendeeService;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class SwingCaptureRepaintManager extends RepaintManager
{
    private static SwingCaptureRepaintManager myRepaintManager;
    private static ComponentRepaintManager componentRepaintManager = ComponentRepaintManager.getInstance();

    private JRootPane oldRootPane;
    
    private SwingCaptureRepaintManager()
    {
        super();
        // The capture state is read once, here; if capture starts after this instance exists, this
        // constructor has already passed without installing it.
        if (AttendeeService.isCapturingData())
        {
            RepaintManager.setCurrentManager(this);
        }
    }
    
    public static SwingCaptureRepaintManager getRepaintManager()
    {
        if (myRepaintManager == null)
        {
            myRepaintManager = new SwingCaptureRepaintManager();
        }
        return myRepaintManager;
    }

    public void paintDirtyRegions()
    {
        /**
         * If we are echoing the data to the screen, we want to paint the dirty regions
         * to the screen.
         *
         * In addition, if we are not capturing data, we need to paint 
         * the dirty regions to the screen.
         **/

        if ((AttendeeService.isCapturingData() && AttendeeService.isEchoingData()) || (!AttendeeService.isCapturingData()))
        {
            super.paintDirtyRegions();
        }
    }
    
    public void addDirtyRegion(final JComponent c, final int x, final int y, final int width, final int height)
    {
        // The superclass always records the region, so normal painting still has it whenever
        // paintDirtyRegions lets it through.
        super.addDirtyRegion(c,x,y,width,height);
        if (AttendeeService.isCapturingData())
        {
            // Both branches hand the region to ComponentRepaintManager on the event dispatch
            // thread: directly when already on it, otherwise queued with invokeLater.
            if (SwingUtilities.isEventDispatchThread())
            {
                componentRepaintManager.addDirtyRegion(c,x,y,width,height);
            }
            else
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        componentRepaintManager.addDirtyRegion(c,x,y,width,height);
                    }
                });
            }
        }
    }
}
