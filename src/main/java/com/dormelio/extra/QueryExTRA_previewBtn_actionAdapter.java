/*
 * Forwards preview-button clicks to previewBtn_actionPerformed on the QueryExTRA given at
 * construction, passing the event through unchanged.
 */
package com.dormelio.extra;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QueryExTRA_previewBtn_actionAdapter implements ActionListener
{
    QueryExTRA adaptee;

    QueryExTRA_previewBtn_actionAdapter(QueryExTRA adaptee)
    {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        adaptee.previewBtn_actionPerformed(e);
    }
}
