/*
 * Turns user toggles of the transmit button into state updates: 14 when it becomes selected and 15
 * when it is cleared. Events that arrive while the bean's settingButtonState flag is set are
 * ignored, so changes made by the toggle-state task do not feed back into updateState.
 */
package com.dormelio.groupware.video.module;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class VideoBeanTransmitItemListener
    implements ItemListener
{
    private final VideoBean videoBean;


    VideoBeanTransmitItemListener(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }

    public void itemStateChanged(ItemEvent e)
    {
        // don't forward selection events we generate
        if (!videoBean.settingButtonState)
        {
            if (videoBean.transmitBtn.isEnabled ())
            {
                // The button is disabled at once, so it cannot be toggled again until other code
                // enables it.
                videoBean.transmitBtn.setEnabled (false);
                videoBean.stateMessage ("itemStateChanged for transmitBtn: Enabled: true -> false");
            }
            if (videoBean.transmitBtn.isSelected ())
            {
                videoBean.updateState (14, null);
            }
            else
            {
                videoBean.updateState (15, null);
            }
        }
    }
}
