package com.dormelio.groupware.video.module;

/**
 * DisplayPanel.clear - a <code>Runnable</code> used to force a pixel
 * update for the associated frame/source.
 */
class VideoDisplayPanelPixelsTask
    implements Runnable
{
    /**
     * Runs on the Swing thread through Debug.swingInvokeLater from clear.
     */
    private final VideoDisplayPanel displayPanel;


    VideoDisplayPanelPixelsTask(VideoDisplayPanel displayPanel)
    {
        this.displayPanel = displayPanel;
    }

    public void run()
    {
        // Pushes the cleared pixels to the image consumers.
        displayPanel.frameSource.newPixels ();
    }
}
