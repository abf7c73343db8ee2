package com.dormelio.classroom.swing.components;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * A tab showing an icon and text, which can optionally be closed by clicking
 * on its icon.
 */
public class SSideBarTab
    extends JComponent
    implements Accessible
{
    private static final String uiClassID = "SSideBarTabUI";

    private Object id;
    private String text;
    private Icon icon;
    private boolean closeable;

    private JLabel iconLabel;
    private JLabel textLabel;

    private boolean hovered;
    private boolean armed;

    /**
     * Creates a new tab with the given id, text and icon.
     *
     * @param id the tab id
     * @param text the tab text
     * @param icon the tab icon
     */
    public SSideBarTab(Object id, String text, Icon icon)
    {
        this.id = id;
        this.text = text;
        this.icon = icon;
        // The 4 pixel gap separates the icon from the text.
        setLayout(new BorderLayout(4, 0));

        iconLabel = new JLabel(icon);
        add(iconLabel, BorderLayout.WEST);
        textLabel = new JLabel(text);
        add(textLabel, BorderLayout.CENTER);

        addMouseMotionListener(new MouseMotionAdapter()
        {
            public void mouseMoved(MouseEvent e)
            {
                // show the close icon while hovering over the icon
                if (!hovered) {
                    // The close icon only appears for closeable tabs, and only while the pointer
                    // is over the icon.
                    if (!closeable || !isHoveringIcon(e.getPoint()))
                        return;
                    hovered = true;
                    iconLabel.setIcon(
                        UIManager.getIcon("SideBar.tabCloseIcon"));
                } else {
                    if (isHoveringIcon(e.getPoint()))
                        return;
                    hovered = false;
                    // The field is read here, so an icon set while hovering shows up once the
                    // hover ends.
                    iconLabel.setIcon(SSideBarTab.this.icon);
                }
            }
        });

        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                // press on the icon of a closeable tab
                if (closeable && isHoveringIcon(e.getPoint()))
                    armed = true;
            }

            public void mouseReleased(MouseEvent e)
            {
                // close the tab if the press armed it
                if (armed) {
                    // The tab closes on any release after an armed press, even if the pointer has
                    // left the icon. It closes only if its parent is a tab bar, by removing it by
                    // id.
                    Container p = getParent();
                    if (p instanceof SSideBarTabBar) {
                        SSideBarTabBar tb = (SSideBarTabBar)p;
                        tb.removeTab(getID());
                    }
                }
                // Every release disarms the tab, so the next press must start on the icon again.
                armed = false;
            }

            public void mouseExited(MouseEvent e)
            {
                // leaving the tab ends any hover over the icon
                if (hovered) {
                    hovered = false;
                    iconLabel.setIcon(SSideBarTab.this.icon);
                }
            }
        });

        updateUI();
    }

    private boolean isHoveringIcon(Point location)
    {
        // The point and the label bounds are both in this tab's coordinates.
        return iconLabel.getBounds().contains(location);
    }

    /**
     * Return the tab id.
     *
     * @return the tab id
     */
    public Object getID()
    {
        return id;
    }

    /**
     * Returns the tab text.
     *
     * @return the tab text
     */
    public String getText()
    {
        return text;
    }

    /**
     * Sets the tab text.
     *
     * @param text new tab text
     */
    public void setText(String text)
    {
        this.text = text;
        textLabel.setText(text);
    }

    /**
     * Returns the tab icon.
     *
     * @return the tab icon
     */
    public Icon getIcon()
    {
        return icon;
    }

    /**
     * Sets the tab icon.
     *
     * @param icon new tab icon
     */
    public void setIcon(Icon icon)
    {
        this.icon = icon;
        // While hovered, the label keeps the close icon. The new icon is only stored until then.
        if (!hovered)
            iconLabel.setIcon(icon);
    }

    /**
     * Returns whether the tab is closeable.
     *
     * @return <code>true</code> for closeable tabs
     */
    public boolean isCloseable()
    {
        return closeable;
    }

    /**
     * Set whether the tab is closeable.
     *
     * @param closeable <code>true</code> for closeable tabs
     */
    public void setCloseable(boolean closeable)
    {
        this.closeable = closeable;
    }

    public void updateUI()
    {
        setUI(UIManager.getUI(this));
    }

    public String getUIClassID()
    {
        return uiClassID;
    }

    public AccessibleContext getAccessibleContext()
    {
        if (accessibleContext == null)
            accessibleContext = new AccessibleSSideBarTab();

        return accessibleContext;
    }

    private class AccessibleSSideBarTab extends AccessibleJComponent
    {
        private AccessibleSSideBarTab()
        {
        }

        public AccessibleRole getAccessibleRole()
        {
            return AccessibleRole.PAGE_TAB;
        }
    }
}
