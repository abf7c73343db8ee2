package com.dormelio.groupware.participant.module;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Motion listener for the user table. Only moves are forwarded; drags are ignored.
 */
class ParticipantInfoBean$8 extends MouseMotionAdapter
{
    private final ParticipantInfoBean bean;

    ParticipantInfoBean$8(ParticipantInfoBean bean)
    {
        this.bean = bean;
    }

    // Called when the mouse is moved over the user table.
    public void mouseMoved(MouseEvent e)
    {
        bean.tUsers_mouseMoved(e);
    }

}
