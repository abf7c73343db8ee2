package com.dormelio.groupware.video.module;

/**
 * DisplayPanel.setText - a <code>Runnable</code> used to repaint the
 * associated panel.
 */
class VideoDisplayPanelRepaintTask
    implements Runnable
{
    /**
     * Runs on the Swing thread through Debug.swingInvokeLater from setText.
     */
    private final VideoDisplayPanel displayPanel;


    VideoDisplayPanelRepaintTask(VideoDisplayPanel displayPanel)
    {
        this.displayPanel = displayPanel;
    }

    public void run()
    {
        // Repaints the same region that setText repaints on the Swing thread.
        displayPanel.repaint (0, 0, displayPanel.frameWidth, 16);
    }
}
