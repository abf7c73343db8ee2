/*
 * Keeps the user info popup open while the pointer is over it; a click on it hides it at once.
 */
package com.dormelio.groupware.participant.module;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ParticipantInfoBean$16 extends MouseAdapter
{
    private final ParticipantInfoBean bean;

    ParticipantInfoBean$16(ParticipantInfoBean bean)
    {
        this.bean = bean;
    }

    public void mouseClicked(MouseEvent ev)
    {
        bean.hideUserInfo();
    }

    public void mouseEntered(MouseEvent ev)
    {
        bean.profileHideTimer.cancel();
    }

    public void mouseExited(MouseEvent ev)
    {
        // Leaving starts a 200 delay, which a re-entry cancels before the hide runs.
        bean.profileHideTimer.scheduleIn(200L);
    }

}
