package com.dormelio.groupware.appshare.module;

/**
 * Task to cause the invoking browser and its zoomer to repaint themselves.
 */
class RegionRepaintTask
implements Runnable
{
    /** the snapshot action */
    private final RegionSnapshotThread thread;

    /**
     * Creates the action.
     */
    RegionRepaintTask (RegionSnapshotThread thread)
    {
        this.thread = thread;
    }

    /**
     * Moves a recently made snapshot onto the screen.
     */
    public void run ()
    {
        // This runs on the event thread and repaints the browser and its zoomer after a new
        // snapshot.
        thread.browser.repaint();
        thread.browser.zoomer.repaint();
    }
}
