/*
 * Hides the bean's user info display as soon as the window it listens to loses focus.
 */
package com.dormelio.groupware.participant.module;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ParticipantInfoBean$17 extends WindowAdapter
{
    private final ParticipantInfoBean bean;

    ParticipantInfoBean$17(ParticipantInfoBean bean)
    {
        this.bean = bean;
    }

    // Called when the window loses focus.
    public void windowLostFocus(WindowEvent e)
    {
        bean.hideUserInfo();
    }

}
