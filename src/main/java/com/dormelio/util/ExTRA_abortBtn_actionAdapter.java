package com.dormelio.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * <p>
 * TITLE: ExTRA_abortBtn_actionAdapter
 * </p>
 * <p>
 * DESCRIPTION: Forwards notification of the Abort button being triggered from the GUI to the master class
 * </p>
 */
class ExTRA_abortBtn_actionAdapter implements ActionListener
{
    // ********************************************************************************
    ExTRA adaptee;
    // ********************************************************************************
    ExTRA_abortBtn_actionAdapter(ExTRA adaptee)
    {
        // Holds the ExTRA instance that receives the abort notification; it must be set before the
        // button fires.
        this.adaptee = adaptee;
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        // Passes the original event straight through, so ExTRA's abort handler sees the same
        // source and command.
        adaptee.abortBtn_actionPerformed(e);
    }
}
