/*
 * Puts the bean into a fixed setup: it clicks the quality button at index 3, contracts the size
 * panel if it is expanded, and then disables the size button so it stays contracted.
 */
package com.dormelio.groupware.video.module;

class VideoBeanAdvancedSetupTask
    implements Runnable
{
    private final VideoBean videoBean;


    VideoBeanAdvancedSetupTask(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }

    public void run()
    {
        // select the fourth quality setting
        videoBean.qualityBtn[3].doClick ();

        // disable expand/contract button
        if (videoBean.beanUISizeBtn.getIcon () != videoBean.MoreDlgIcon)
        {
            videoBean.beanUISizeBtn.doClick (); // contract panel
        }
        videoBean.beanUISizeBtn.setEnabled (false);
    }
}
