/*
 * Responds to a quality radio button by finding its index in qualityBtn. Only a change from the
 * current videoQuality resets the frame counters, applies the new level to videoFrame, and passes
 * a channel-data event with code 9 to the bean's own onChannelData. Clicking the button that is
 * already selected does nothing.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.jinx.ChannelDataEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

/**
 * Quality radio button action listener.
 */
class VideoBeanQualityListener
    implements ActionListener
{
    private final VideoBean videoBean;


    VideoBeanQualityListener(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }

    public void actionPerformed(ActionEvent e)
    {
        JRadioButton btn = (JRadioButton) e.getSource ();
        // The array index is the quality level. For example, clicking qualityBtn[2] while
        // videoQuality is 0 sets quality 2.
        for (int q = 0; q < videoBean.qualityBtn.length; q ++)
        {
            if (btn == videoBean.qualityBtn [q])
            {
                if (q != videoBean.videoQuality)
                {
                    videoBean.frameInCnt = videoBean.frameOutCnt = 0;
                    videoBean.videoFrame.setQuality (q);
                    videoBean.videoQuality = q;

                    ChannelDataEvent cde = ChannelDataEvent.getInstance (this, (short) 0, (byte) 9);
                    videoBean.onChannelData (cde);
                    // dispose is called once onChannelData has returned, so the event must not be
                    // kept by that call.
                    cde.dispose ();
                }
                break;
            }
        }
    }
}
