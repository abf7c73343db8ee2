/*
 * Applies a requested enabled state to the advanced or the device button and logs the before and
 * after values through stateMessage, together with the caller's context and deferredFrom. The
 * bean's settingButtonState flag is raised around the change, so listeners that check it can
 * ignore events this task causes.
 */
package com.dormelio.groupware.video.module;

import javax.swing.JButton;

class VideoBeanButtonStateTask
    implements Runnable
{
    private final VideoBean videoBean;
    private final JButton button;
    private final String context;
    private final int deferredFrom;
    private final boolean enabled;


    VideoBeanButtonStateTask(VideoBean videoBean, JButton button, String context,
            int deferredFrom, boolean enabled)
    {
        this.videoBean = videoBean;
        this.button = button;
        this.context = context;
        this.deferredFrom = deferredFrom;
        this.enabled = enabled;
    }


    public void run()
    {
        // Any button other than advancedBtn is logged under the name deviceBtn.
        videoBean.stateMessage ("setButtonState for "
                + (button == videoBean.advancedBtn ? "advancedBtn" : "deviceBtn")
                + ": " + context
                + " deferred from " + deferredFrom
                + "\nEnabled: " + button.isEnabled () + " -> " + enabled);
        videoBean.settingButtonState = true;
        // The comparison avoids a redundant setEnabled call and the extra log line when the state
        // already matches.
        if (button.isEnabled () != enabled)
        {
            button.setEnabled (enabled);
            videoBean.stateMessage ("Set enabled = " + enabled);
        }
        videoBean.settingButtonState = false;
    }
}
