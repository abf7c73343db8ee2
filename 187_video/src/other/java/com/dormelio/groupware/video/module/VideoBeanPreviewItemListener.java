/*
 * Turns user toggles of the preview button into state updates: 9 when it becomes selected and 10
 * when it is cleared. Events that arrive while the bean's settingButtonState flag is set are
 * ignored, so changes made by the button-state tasks do not feed back into updateState.
 */
package com.dormelio.groupware.video.module;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class VideoBeanPreviewItemListener
    implements ItemListener
{
    private final VideoBean videoBean;


    VideoBeanPreviewItemListener(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }

    public void itemStateChanged(ItemEvent e)
    {
        // don't forward selection events we generate
        if (!videoBean.settingButtonState)
        {
            if (videoBean.previewBtn.isEnabled ())
            {
                // The button is disabled at once, so it cannot be toggled again until other code
                // enables it.
                videoBean.previewBtn.setEnabled (false);
                videoBean.stateMessage ("itemStateChanged for previewBtn: Enabled: true -> false");
            }
            if (videoBean.previewBtn.isSelected ())
            {
                videoBean.updateState (9, null);
            }
            else
            {
                videoBean.updateState (10, null);
            }
        }
    }
}
