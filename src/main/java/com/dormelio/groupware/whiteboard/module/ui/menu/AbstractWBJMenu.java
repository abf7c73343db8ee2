/*
 * Builds whiteboard submenus whose text, icon and tooltip all come from I18n resources keyed by
 * one resource name, and attaches each menu to its parent as it is built. The constructor reads
 * "<resourceName>.item" for the label and tries "<resourceName>.icon". It then adds the menu to
 * the housing, which must be a JMenu or JPopupMenu. Last, it sets "<resourceName>.toolTip" on the
 * component just appended. The context passed in is kept for subclasses.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.I18n;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Class AbstractWBJMenu
 */
public abstract class AbstractWBJMenu extends JMenu
{
    /**
     * I18n
     */
    protected static I18n i18n = I18n.create(new Object()
    {
    });

    /**
     * Constructor AbstractWBJMenu
     *  @param inContext
     * @param housing
     * @param resourceName
     * @param font
     */
    public AbstractWBJMenu(WhiteboardContext inContext, Object housing,
                           String resourceName, Font font)
    {
        super(i18n.getString(resourceName + ".item"));

        // Any failure looking up the icon is swallowed, so a menu with no icon resource still
        // builds with text only.
        try {
            setIcon(i18n.getIcon(resourceName + ".icon"));
        } catch (Exception ignored) {
        }

        context = inContext;

        Object menuComp = null;

        if (housing instanceof JMenu) {
            JMenu menu = (JMenu)housing;

            menu.add(this);
            // The component just added is the last one in the menu, so the tooltip goes on this
            // menu's own entry.
            menuComp = menu.getMenuComponent(menu.getMenuComponentCount() - 1);
        } else if (housing instanceof JPopupMenu) {
            JPopupMenu menu = (JPopupMenu)housing;

            menu.add(this);
            menuComp = menu.getComponent(menu.getComponentCount() - 1);
        } else {
            // Any other housing, null included, makes construction fail.
            throw new RuntimeException("Unknown action housing: " + housing);
        }

        if (menuComp instanceof JComponent) {
            ((JComponent)menuComp).setToolTipText(getToolTipText(resourceName));
        }
    }

    /**
     * Method getToolTipText
     *  @param parsedClassName
     *
     * @return
     */
    public String getToolTipText(String parsedClassName)
    {
        try {
            return i18n.getString(parsedClassName + ".toolTip");
        } catch (Exception e) {
            // A missing tooltip resource yields null, which leaves the entry with no tooltip.
            return null;
        }
    }

    //~ Instance fields --------------------------------------------------------

    /**
     * WhiteboardContext
     */
    WhiteboardContext context = null;

    /**
     * ScreenModel
     */
    ScreenModel screen;
}
