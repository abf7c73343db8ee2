package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.gui.Mnemonic;
import com.dormelio.util.I18n;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Base for whiteboard submenus. Label, mnemonic and tooltip are read from i18n keys built from the
 * properties name.
 */
public abstract class WBAbstractJMenu extends JMenu
{
    protected static I18n i18n = I18n.create(new Object(){});

    ScreenModel screen;
    String propertiesName;
    WhiteboardContext context = null;

    /**
     * Pass in an appropriate menu name to construct a
     * WBAbstractJMenu on.
     *
     * @param context the whiteboard context
     * @param housing the menu or popup menu to add this menu to
     * @param properties the properties name
     */
    public WBAbstractJMenu(WhiteboardContext context, Object housing,
                           String properties)
    {
        // Call the super with the appropriate formatted name and hot keys
        super(Mnemonic.getText(getMenuName(properties)));

        propertiesName = properties;

        // By default always remove Icons from the menu.
        setIcon(null);

        this.context = context;

        // Add the action to the housing
        if (housing instanceof JMenu)
        {
            JMenu menu = (JMenu)housing;
            menu.add(this);
        }
        else if (housing instanceof JPopupMenu)
        {
            JPopupMenu popup = (JPopupMenu)housing;
            popup.add(this);
        }

        Mnemonic.setMnemonic(this, getMenuName(propertiesName));

        KeyStroke ks = getAccelerator();
        if (ks != null)
            setAccelerator(ks);
        setToolTipText(getToolTipText(properties));
    }

    /**
     * The text may carry mnemonic markup; the label and the mnemonic both come from this one
     * string.
     */
    public void setTextAndMnemonic(String text)
    {
        setText(Mnemonic.getText(text));
        Mnemonic.setMnemonic(this, text);
        KeyStroke ks = getAccelerator();
        if (ks != null)
            setAccelerator(ks);
    }

    public JMenuItem menuItemFactory()
    {
        return menuItemFactory(this);
    }

    /**
     * The item takes the raw ".item" resource without Mnemonic processing and has no listener, so
     * it copies only the label and icon.
     */
    public static JMenuItem menuItemFactory(WBAbstractJMenu menu)
    {
        JMenuItem item = new JMenuItem(getMenuName(menu.getPropertiesName()),
                                        menu.getIcon());
        return item;
    }

    public String getPropertiesName()
    {
        return propertiesName;
    }

    /**
     * Falls back to the key itself, e.g. "file.item", when lookup fails, so a non-null name never
     * gives a null label.
     */
    public static String getMenuName(String propertiesName)
    {
        String resource = propertiesName+".item";
        try
        {
            resource = i18n.getString(resource);
        }
        catch (Exception ex)
        {
        }
        return resource;
    }

    /**
     * Returns null when the ".toolTip" key is missing.
     */
    public String getToolTipText(String properties)
    {
        try
        {
            return i18n.getString(properties+".toolTip");
        }
        catch (Exception ex)
        {
        }
        return null;
    }
}
