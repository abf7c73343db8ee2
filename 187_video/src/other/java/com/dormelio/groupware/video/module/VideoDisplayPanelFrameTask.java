package com.dormelio.groupware.video.module;

/**
 * DisplayPanel.newFrame - a <code>Runnable</code> used to notify the
 * associated frame/source of a new frame.
 */
class VideoDisplayPanelFrameTask
    implements Runnable
{
    /**
     * Runs on the Swing thread through Debug.swingInvokeLater from newFrame.
     */
    private final VideoDisplayPanel displayPanel;


    VideoDisplayPanelFrameTask(VideoDisplayPanel displayPanel)
    {
        this.displayPanel = displayPanel;
    }


    public void run()
    {
        // Pushes the newly copied frame to the image consumers.
        displayPanel.frameSource.newPixels ();
    }
}
