/*
 * Forwards send-button clicks to sendBtn_actionPerformed on the QueryExTRA given at construction,
 * passing the event through unchanged.
 */
package com.dormelio.extra;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QueryExTRA_sendBtn_actionAdapter implements ActionListener
{
    QueryExTRA adaptee;

    QueryExTRA_sendBtn_actionAdapter(QueryExTRA adaptee)
    {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        adaptee.sendBtn_actionPerformed(e);
    }
}
