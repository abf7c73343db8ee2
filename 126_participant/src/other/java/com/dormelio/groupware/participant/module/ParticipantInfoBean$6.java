package com.dormelio.groupware.participant.module;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ParticipantInfoBean$6 extends MouseAdapter
{
    private final ParticipantInfoBean bean;

    ParticipantInfoBean$6(ParticipantInfoBean bean)
    {
        this.bean = bean;
    }

    // Called when the mouse is pressed over the sort button.
    public void mousePressed(MouseEvent event)
    {
        // Opens on press rather than release, so the sort popup shows while the button is still
        // held.
        bean.showSortPopup();
    }

}
