package com.dormelio.groupware.participant.module;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ParticipantInfoBean$7 extends MouseAdapter
{
    private final ParticipantInfoBean bean;

    ParticipantInfoBean$7(ParticipantInfoBean bean)
    {
        this.bean = bean;
    }

    // Called when the mouse is pressed on the user table.
    public void mousePressed(MouseEvent e)
    {
        bean.tUsers.requestFocus();
        int row = bean.tUsers.rowAtPoint(e.getPoint());
        // A press that lands on no client or group row clears the selection before the context
        // menu is offered.
        if(bean.tModel.getClientOrGroup(row) == null)
        {
            bean.tUsers.clearSelection();
        }
        // The menu is offered on every press, and again on release only when that event is the
        // popup trigger. This covers platforms that trigger popups on release.
        bean.fireContextMenu(e);
    }

    // Called when the mouse is released in the user table.
    public void mouseReleased(MouseEvent e)
    {
        if(e.isPopupTrigger())
        {
            bean.fireContextMenu(e);
        }
        else
        {
            // A release that is not a popup trigger is handled as a plain click.
            bean.tUsers_mouseClicked(e);
        }
    }

    // Called when the mouse enters the user table.
    public void mouseEntered(MouseEvent e)
    {
        bean.tUsers_mouseEntered(e);
    }

    // Called when the mouse exits the user table.
    public void mouseExited(MouseEvent e)
    {
        bean.tUsers_mouseExited(e);
    }

}
