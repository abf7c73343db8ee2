package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.listeners.SelectionListener;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.groupware.whiteboard.module.ui.ScreenGotoListener;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.util.I18n;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Menu for displaying object alignment and distribution actions.
 */
public class ObjectAlignMenu extends WBAbstractJMenu
    implements PopupMenuListener, ScreenGotoListener, SelectionListener
{
    /**
     * The anonymous subclass is passed only as a class token for I18n; no instance state is used.
     */
    private static I18n i18n = I18n.create(new Object() {});

    private AlignTopAction ata;
    private AlignCenterAction aca;
    private AlignBottomAction aba;
    private AlignLeftAction ala;
    private AlignMiddleAction ama;
    private AlignRightAction ara;
    private DistributeHCenterAction dhca;
    private DistributeVCenterAction dvca;
    private DistributeHSpaceAction dhsa;
    private DistributeVSpaceAction dvsa;
    private ScreenModel screen;

    /**
     * Creates an object alignment menu.
     *
     * @param context the context of the whiteboard
     * @param housing menu housing for the menu within the module framework
     * @param screenModel the current screen model for the whiteboard
     */
    public ObjectAlignMenu(WhiteboardContext context, Object housing, 
            ScreenModel screenModel)
    {
        super(context, housing, "ObjectAlignMenu");
        screen = screenModel;

        // Items are created top to bottom in the grouping the separators show: vertical alignment,
        // horizontal alignment, centre distribution, then spacing distribution.
        ata = new AlignTopAction(context, this, screen);
        aca = new AlignCenterAction(context, this, screen);
        aba = new AlignBottomAction(context, this, screen);
        addSeparator();
        ala = new AlignLeftAction(context, this, screen);
        ama = new AlignMiddleAction(context, this, screen);
        ara = new AlignRightAction(context, this, screen);
        addSeparator();
        dhca = new DistributeHCenterAction(context, this, screen);
        dvca = new DistributeVCenterAction(context, this, screen);
        addSeparator();
        dhsa = new DistributeHSpaceAction(context, this, screen);
        dvsa = new DistributeVSpaceAction(context, this, screen);
        addSeparator();

        // Assumes the context's controller is a ControllerPane; any other type fails this cast.
        ControllerPane controller = (ControllerPane)context.getController();

        add(controller.getAlignAction().menuItemFactory());
    }


    /**
     * The new screen is stored before enableItems so that the selection count is read from the
     * screen now shown.
     */
    public void onScreenGoto(ScreenModel oldScreen, ScreenModel newScreen)
    {
        screen = newScreen;
        enableItems();
    }

    /**
     * Any selection change re-evaluates the enables, whichever tool changed.
     */
    public void onSelect(AbstractToolModel tool, boolean selected)
    {
        enableItems();
    }

    /**
     * Screen and selection listeners are attached only while the popup is open, so a hidden menu
     * does no enable work.
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
        setupListeners(true);
    }

    /**
     * Hiding and cancelling both detach the listeners installed when the popup opened.
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
        setupListeners(false);
    }

    public void popupMenuCanceled(PopupMenuEvent e)
    {
        setupListeners(false);
    }

    /**
     * Sets up or removes listeners depending on whether the menu is
     * visible.
     *
     * @param install true if the menu is visible; otherwise, it is false
     */
    private void setupListeners(boolean install)
    {
        ControllerPane controller = (ControllerPane)context.getController();

        if (install) {
            controller.getCanvas().addScreenGotoListener(this);
            context.addSelectionListener(this);
            // Refreshes once on opening, since changes made while the menu was hidden were not
            // tracked.
            enableItems();
        } else {
            controller.getCanvas().removeScreenGotoListener(this);
            context.removeSelectionListener(this);
        }
    }

    /**
     * Enables or disables menu items based on the number of items currently
     * selected in the screen.
     */
    private void enableItems()
    {
        // Aligning needs at least one selected object.
        boolean enable = (screen.getSelectedToolCount() > 0);

        ata.setEnabled(enable);
        aca.setEnabled(enable);
        aba.setEnabled(enable);
        ala.setEnabled(enable);
        ama.setEnabled(enable);
        ara.setEnabled(enable);

        // Distributing needs three or more objects. For example, with two selected the align items
        // are enabled and the distribute items are disabled.
        enable = (screen.getSelectedToolCount() > 2);

        dhca.setEnabled(enable);
        dvca.setEnabled(enable);
        dhsa.setEnabled(enable);
        dvsa.setEnabled(enable);
    }
}
