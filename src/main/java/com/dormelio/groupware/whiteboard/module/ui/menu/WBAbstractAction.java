/*
 * Base for the whiteboard's Swing actions. Each subclass passes a properties name, and its label,
 * icon, tooltip, mnemonic and accelerator are looked up as I18n entries formed by appending
 * ".item", ".icon", ".toolTip", ".mnemonic" or ".accelerator" to that name. The constructor adds
 * the action to a JMenu or JPopupMenu housing, or treats any other housing as the target
 * component, and then decorates the resulting component. Lookup failures are swallowed, so a
 * missing entry leaves that feature unset instead of failing construction.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.gui.Mnemonic;
import com.dormelio.util.I18n;

import java.awt.Toolkit;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public abstract class WBAbstractAction extends AbstractAction
{
    protected static I18n i18n = I18n.create(new Object(){});

    String propertiesName = null;

    Icon actionIcon = null;

    WhiteboardContext context = null;

    public WBAbstractAction(WhiteboardContext context, Object housing,
                            String newPropertiesName)
    {
        // The label is the ".item" resource passed through Mnemonic.getText. If the lookup throws,
        // getActionName returns null and that null is passed on.
        super(Mnemonic.getText(getActionName(newPropertiesName)));

        try
        {
            // A failing ".icon" lookup leaves the action without a small icon rather than aborting
            // construction.
            actionIcon = i18n.getIcon(newPropertiesName+".icon");
            putValue(Action.SMALL_ICON, actionIcon);
        }
        catch (Exception ex)
        {
            actionIcon = null;
        }

        this.context = context;
        // propertiesName must be set before the decoration steps below, because getToolTipText and
        // getAccelerator build their keys from it.
        this.propertiesName = newPropertiesName;

        Object target = null;
        // Add the action to the housing
        if (housing instanceof JMenu)
        {
            JMenu menu = (JMenu)housing;
            menu.add(this);

            // Having just added 'this', getMenuComponent(count -1)
            // is the item created for it
            target = menu.getMenuComponent(menu.getMenuComponentCount()-1);
        }
        else if (housing instanceof JPopupMenu)
        {
            JPopupMenu popup = (JPopupMenu)housing;
            popup.add(this);

            // Having just added 'this', getComponent(count -1)
            // is the item created for it
            target = popup.getComponent(popup.getComponentCount()-1);
        }
        else
        {
            // Any other housing, such as a button the caller already made, is decorated directly.
            // A null housing gets no tooltip, mnemonic or accelerator.
            target = housing;
        }

        if (target instanceof JComponent)
        {
            ((JComponent)target).setToolTipText(getToolTipText());
        }

        if (target instanceof AbstractButton)
        {
            Mnemonic.setMnemonic((AbstractButton)target,
                    getActionName(newPropertiesName));

            if (target instanceof JMenuItem)
            {
                // Only menu items receive an accelerator; other buttons get just the tooltip and
                // mnemonic.
                KeyStroke ks = getAccelerator();
                if (ks != null)
                    ((JMenuItem)target).setAccelerator(ks);
            }
        }
    }

    public static JMenuItem menuItemFactory(WBAbstractAction a)
    {
        // Builds a separate item bound to the action, then resets its text and mnemonic, sets the
        // tooltip and clears the icon the action supplies, so items from this factory show text
        // only.
        JMenuItem item = new JMenuItem(a);
        Mnemonic.setTextAndMnemonic(item, getActionName(a.getPropertiesName()));
        item.setToolTipText(a.getToolTipText());
        item.setIcon(null);
        return item;
    }

    public JMenuItem menuItemFactory()
    {
        return menuItemFactory(this);
    }

    public Icon getActionIcon()
    {
        return actionIcon;
    }

    public String getToolTipText()
    {
        try
        {
            return i18n.getString(propertiesName+".toolTip");
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    /**
     * Unlike WBAbstractJMenu.getMenuName, a failed lookup here returns null rather than the raw
     * key.
     */
    public static String getActionName(String propertiesName)
    {
        String resource = propertiesName+".item";
        try
        {
            resource = i18n.getString(resource);
            return resource;
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    public String getPropertiesName()
    {
        return propertiesName;
    }

    public KeyStroke getMnemonic()
    {
        try
        {
            String resource = i18n.getString(propertiesName+".mnemonic");
            // Gives null if the lookup throws, and KeyStroke.getKeyStroke also returns null for a
            // string it cannot parse.
            return KeyStroke.getKeyStroke(resource);
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    public KeyStroke getAccelerator()
    {
        try
        {
            String resource = i18n.getString(propertiesName+".accelerator");
            // A one-character value such as "S" is used as the key code together with the
            // platform's menu shortcut modifier. Longer values must use KeyStroke's string form,
            // such as "ctrl shift S".
            if (resource.length() == 1)
            {
                return KeyStroke.getKeyStroke(resource.charAt(0),
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
                );
            }
            else
            {
                return KeyStroke.getKeyStroke(resource);
            }
        }
        catch (Exception ex)
        {
        }
        catch (Throwable ignore)
        {
        }
        return null;
    }

    /**
     * Counts the paths whose last node's whiteboard peer is not a ScreenRoot. For three paths
     * where one ends at a ScreenRoot, the result is 2. Each last path component must be a
     * DisplayNode, or the cast throws.
     */
    public int screenCount(TreePath[] paths)
    {
        DisplayNode node = null;
        int screenCount = 0;
        for(int i=0; i < paths.length; i++)
        {
            node = (DisplayNode)paths[i].getLastPathComponent();
            if (!(node.whiteboardPeer() instanceof ScreenRoot))
                screenCount += 1;
        }
        return screenCount;
    }

    public static JButton jButtonFactory(WBAbstractAction a)
    {
        String name = Mnemonic.getText(getActionName(a.getPropertiesName()));
        Icon icon = a.getActionIcon();
        // The button is only registered as a listener, not bound with setAction. It keeps the text
        // and icon captured here and does not follow the action's later enabled state.
        JButton result = new JButton(name, icon);
        result.addActionListener(a);
        result.setToolTipText(a.getToolTipText());
        return result;
    }

    public JButton jButtonFactory()
    {
        return jButtonFactory(this);
    }
}
