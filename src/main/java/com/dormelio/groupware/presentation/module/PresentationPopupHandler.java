/*
 * Rebuilds the presentation module's auxiliary pop-up menu each time a pop-up gesture is about to
 * show it, and reports whether it may be shown. It reads the module's presenting API and shares
 * its menu and items, enabling the stop item only while presenting, and adds one item per
 * presentable module that asks the module to present it.
 */
package com.dormelio.groupware.presentation.module;

import com.dormelio.groupware.Module;
import com.dormelio.gui.event.PopupGestureHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Used if a pop-up menu is allowed.
 */
class PresentationPopupHandler extends PopupGestureHandler
{
    /**
     * Shared owner whose presentAPI, auxMenu, menu items and i18n are read and changed on every
     * show.
     */
    final PresentationModule presentationModule;


    /**
     * Creates a new PresentationPopupHandler object
     * 
     * @param presentationModule The presentation module
     * @param menu The popup menu to use for the aux functions
     */
    PresentationPopupHandler(PresentationModule presentationModule,
                             JPopupMenu menu)
    {
        super(menu);
        this.presentationModule = presentationModule;
    }


    /*
     * @see PopupGestureHandler
     */
    protected boolean prepareToShow(MouseEvent me)
    {
        // Returns false before the menu is touched, so nothing is rebuilt without an API or
        // permission.
        if (presentationModule.presentAPI == null)
        {
            return false;
        }

        if (!presentationModule.isPresentationPermitted())
        {
            return false;
        }

        Module presented = presentationModule.presentAPI.getPresentedModule();
        Icon modIcon = (presented == null) ? null : presented.getIcon();

        // Clearing first keeps entries from piling up across gestures and drops modules that are
        // no longer presentable.
        presentationModule.auxMenu.removeAll();
        presentationModule.auxMenu.add(presentationModule.auxPresentItem);
        presentationModule.auxMenu.add(presentationModule.auxStopItem);

        if (presentationModule.presentAPI.isPresenting())
        {
            presentationModule.auxStopItem.setEnabled(true);
            // The icon comes from the presented module and is null when none is presented.
            presentationModule.auxStopItem.setIcon(modIcon);
        }
        else
        {
            presentationModule.auxStopItem.setEnabled(false);
            presentationModule.auxStopItem.setIcon(null);
        }

        Module[] modList = presentationModule.presentAPI.getPresentable();

        // With an empty list the menu holds only the two fixed items and no trailing separator.
        if (modList.length > 0)
        {
            presentationModule.auxMenu.addSeparator();
        }

        for (int ix = 0; ix < modList.length; ix++)
        {
            final Module m = modList[ix];
            String itemText =
                    presentationModule.i18n.getString("PresentationModule.auxPresentModuleItem",
                            m.getTitle());
            JMenuItem item = presentationModule.auxMenu.add(itemText);

            // Compared by reference, so the module now being presented stays listed but disabled.
            item.setEnabled(m != presented);
            item.setToolTipText(presentationModule.i18n.getString("PresentationModule.auxPresentModuleItemTip",
                    m.getTitle()));
            item.addActionListener(new ActionListener()
                {
                    /*
                     * @see ActionListener
                     */
                    public void actionPerformed(ActionEvent ev)
                    {
                        // The final local m lets each listener keep its own module.
                        presentationModule.present(m, false);
                    }
                });
        }

        return true;
    }
}
