package com.dormelio.gui;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Show the history menu of a search field.
 */
class ShowHistoryAction extends AbstractAction
{
    /**
     * The history menu is shown on this field and positioned at the field's popup location.
     */
    private final SearchTextField owner;

    ShowHistoryAction(SearchTextField owner, String name)
    {
        super(name);
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent ev)
    {
        // Nothing to do if already shown.
        if (owner.historyMenu.isVisible())
            return;

        // Returns when history is off or empty, so an empty menu never appears.
        if (!owner.prepareHistoryMenu())
            return;

        Point pt = owner.getHistoryPopupLocation();

        owner.historyMenu.show(owner, pt.x, pt.y);
    }
}
