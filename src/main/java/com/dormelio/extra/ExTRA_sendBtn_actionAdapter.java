/*
 * Forwards every action event unchanged to sendBtn_actionPerformed on the ExTRA passed in, so a
 * button's listener can live outside that class.
 */
package com.dormelio.extra;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExTRA_sendBtn_actionAdapter implements ActionListener
{
    ///////////////////////////////////////////////////////////////////////////
    // Constructors and Initializers
    //
    ExTRA_sendBtn_actionAdapter(ExTRA adaptee)
    {
        // Stored without a null check, so a null adaptee fails only when the first event arrives.
        this.adaptee = adaptee;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    //
    @Override
    public void actionPerformed(ActionEvent e)
    {
        adaptee.sendBtn_actionPerformed(e);
    }

    // Instance Variables /////////////////////////////////////////////////////
    ExTRA adaptee;
}
