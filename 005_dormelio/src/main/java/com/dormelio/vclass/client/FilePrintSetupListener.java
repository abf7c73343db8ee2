package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Direct redispatch listener for the File => Page Setup menu item.
 */
class FilePrintSetupListener
    implements ActionListener
{
    private final VClass owner;

    FilePrintSetupListener(VClass owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The Page Setup item is handled by the owner's filePrintSetup_actionPerformed, with the
        // event unchanged.
        owner.filePrintSetup_actionPerformed(e);
    }
}
