package com.dormelio.groupware.participant.module;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ParticipantInfoBean$9 extends MouseAdapter
{
    private final ParticipantInfoBean bean;

    ParticipantInfoBean$9(ParticipantInfoBean bean)
    {
        this.bean = bean;
    }

    // Called when the mouse is released over the table header.
    public void mouseReleased(MouseEvent e)
    {
        // Uses release, not mouseClicked, because Swing drops the click if the pointer moves
        // between press and release.
        bean.tHeader_mouseClicked(e);
    }

}
