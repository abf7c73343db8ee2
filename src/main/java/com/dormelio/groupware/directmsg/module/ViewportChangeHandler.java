package com.dormelio.groupware.directmsg.module;

import com.dormelio.util.Debug;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change event handler for the conversation pane's viewport.
 */
class ViewportChangeHandler
    implements ChangeListener
{
    /** Runnable that processes viewport change events. */
    Runnable runner;

    final DirectMsgBean bean;

    /**
     * Creates a new viewport change event handler for a given bean.
     *
     * @param bean controlling bean instance
     */
    ViewportChangeHandler(DirectMsgBean bean)
    {
    	this.bean = bean;
        // One runner is reused for every event.
        runner = new ViewportUpdater( this );
    }

    /**
     * State change event callback.  This method simply schedules a {@link
     * #runner Runnable} object for later execution on the AWT event thread.
     * The actual event handling code is in the runnable's <TT>run</TT>
     * method.
     *
     * @param ev state change event
     */
    public void stateChanged( ChangeEvent ev )
    {
        // Several changes can queue the same runner more than once. Each run reads the current
        // viewport, so later runs see the latest state.
        Debug.swingInvokeLater( runner );
    }
}
