/*
 * A collapsible, dockable sidebar section: a BorderLayout holding a title bar at the top, a padded
 * content pane in the centre and an optional tab bar at the bottom. Docking and resizing come from
 * a DockingAdapter and a SizingAdapter, which both listen to mouse events on the panel itself. The
 * adapter's docked changes are fired again as the panel's own "docked" property. Collapsing hides
 * the content pane, and an undocked panel also resizes its window, keeping the expanded height in
 * a client property for the next expand.
 */
package com.dormelio.classroom.swing.components;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A container that displays a title and optional widgets followed by a content
 * pane, and it allows collapsing, expanding, docking and undocking.<br>
 * The margins around the content pane reveal small parts of the panel itself,
 * whose mouse events are used for docking and resizing.
 */
public class SSideBarPanel
    extends JComponent
    implements Accessible
{
    private static final String uiClassID = "SSideBarPanelUI";

    /**
     * Protected, so subclasses can reach the title bar directly; every title, item and
     * options-menu call goes through it.
     */
    protected SSideBarTitleBar titleBar;
    private JPanel contentPane;
    private SSideBarTabBar tabBar;
    private DockingAdapter docker;
    /**
     * Besides the expanded property, this flag decides what getMaximumSize returns.
     */
    private boolean expanded;

    /**
     * Initializes a new panel with no title.
     */
    public SSideBarPanel()
    {
        this(null);
    }

    /**
     * Creates a new panel with the given title.
     *
     * @param title the title
     */
    public SSideBarPanel(String title)
    {
        expanded = true;

        setLayout(new BorderLayout());

        titleBar = new SSideBarTitleBar(this, title);
        setupOptionsMenuKeyBinding();
        add(titleBar, BorderLayout.NORTH);

        contentPane = new JPanel(new BorderLayout());
        // No top margin, 5 pixels left and right, 9 at the bottom; these margins leave the panel's
        // own surface exposed so the docking and sizing listeners receive mouse events there.
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 9, 5));
        // Non-opaque so the panel's painted background shows through the margins and behind the
        // content.
        contentPane.setOpaque(false);
        add(contentPane, BorderLayout.CENTER);

        docker = new DockingAdapter(this, UndockedWindow.class);
        docker.addPropertyChangeListener(
            "docked",
            new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent e)
                {
                    // The adapter's event must carry Boolean old and new values, or these casts
                    // throw.
                    boolean old = ((Boolean)e.getOldValue()).booleanValue();
                    boolean docked = ((Boolean)e.getNewValue()).booleanValue();
                    firePropertyChange(
                        "docked", old, docked);
                }
            });
        addMouseListener(docker);
        addMouseMotionListener(docker);

        SizingAdapter resizer = new SizingAdapter();
        addMouseListener(resizer);
        addMouseMotionListener(resizer);

        // Installs the look-and-feel delegate for uiClassID only after all children are added.
        updateUI();
    }

    private void setupOptionsMenuKeyBinding()
    {
        KeyStroke optionsKeystroke = getOptionsKeystroke();
        // The hash code makes the action key differ between panels, so nested panels do not share
        // one action entry.
        String actionName = "open.options.menu." + hashCode();
        // The ancestor map makes the shortcut work while any descendant of the panel has focus.
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(optionsKeystroke, actionName);
        getActionMap().put(actionName, new AbstractAction(actionName) {
            public void actionPerformed(ActionEvent e)
            {
                titleBar.getOptionsButton().doClick();
            }
        });
    }

    private KeyStroke getOptionsKeystroke()
    {
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        // The platform menu shortcut modifier plus Shift and O opens the options menu by clicking
        // its button.
        return KeyStroke.getKeyStroke(
            KeyEvent.VK_O, mask | InputEvent.SHIFT_DOWN_MASK);
    }

    public void updateUI()
    {
        setUI(UIManager.getUI(this));
    }

    public String getUIClassID()
    {
        return uiClassID;
    }

    public String getTitle()
    {
        return titleBar.getTitle();
    }

    public void setTitle(String title)
    {
        titleBar.setTitle(title);
    }

    public void addTitleBarItem(JComponent item)
    {
        // Only labels and buttons are accepted; any other component is ignored without error, and
        // the same holds for removal.
        if (item instanceof JLabel) {
            titleBar.addLabel((JLabel)item);
        } else if (item instanceof AbstractButton) {
            titleBar.addButton((AbstractButton)item);
        }
    }

    public void removeTitleBarItem(JComponent item)
    {
        if (item instanceof JLabel) {
            titleBar.removeLabel((JLabel)item);
        } else if (item instanceof AbstractButton) {
            titleBar.removeButton((AbstractButton)item);
        }
    }

    protected void removeExpandButton()
    {
        titleBar.removeExpandButton();
    }

    protected void addExpandButton()
    {
        titleBar.addExpandButton();
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public void setExpanded(boolean expanded)
    {
        boolean old = this.expanded;
        this.expanded = expanded;
        // Fires before the content changes; firePropertyChange sends nothing when the value is
        // unchanged.
        firePropertyChange("expanded", old, expanded);
        setContentVisible(expanded);
        revalidate();

        // A docked panel is sized by its parent layout, so only an undocked panel resizes its own
        // window.
        if (!docker.isDocked()) {
            Window w = SwingUtilities.getWindowAncestor(this);
            if (w != null) {
                int h = -1;
                if (expanded) {
                    // Expanding restores the height saved at the last collapse; without one it
                    // uses the minimum height plus 100 if that fits the maximum, e.g. minimum 60
                    // and maximum 500 give 160.
                    Object v = getClientProperty("weightedHeight");
                    if (v instanceof Integer)
                        h = ((Integer)v).intValue();
                    else {
                        h = getMinimumSize().height;
                        if (h + 100 <= getMaximumSize().height)
                            h += 100;
                    }
                } else {
                    // Saved before the layout changes, since revalidate only schedules layout and
                    // getHeight is still the expanded height here.
                    putClientProperty("weightedHeight", getHeight());
                    // The content pane is hidden at this point, so BorderLayout leaves it out and
                    // the preferred height covers only the visible bars.
                    h = getPreferredSize().height;
                }
                if (h != -1) {
                    Insets ins = w.getInsets();
                    Dimension s = w.getSize();
                    // Keeps the window width and adds the window insets, e.g. a height of 160 with
                    // insets of 2 and 2 gives 164.
                    w.setSize(s.width, h + ins.top + ins.bottom);
                }
            }
        }
    }

    public Dimension getMaximumSize()
    {
        // A collapsed panel reports its preferred size as its maximum, so layouts cannot stretch
        // it taller.
        if (expanded)
            return super.getMaximumSize();
        else
            return getPreferredSize();
    }

    public Container getContentPane()
    {
        return contentPane;
    }

    protected void setContentVisible(boolean contentVisible)
    {
        contentPane.setVisible(contentVisible);
    }

    public void setTabBar(SSideBarTabBar tabBar)
    {
        this.tabBar = tabBar;
        add(tabBar, BorderLayout.SOUTH);
    }

    public SSideBarTabBar getTabBar()
    {
        return tabBar;
    }

    public JPopupMenu getOptionsMenu()
    {
        return titleBar.getOptionsButton().getMenu();
    }

    public boolean isDocked()
    {
        return docker.isDocked();
    }

    public void setDocked(boolean docked)
    {
        docker.setDocked(docked);
    }

    public void setUndockedBounds(Rectangle undockedBounds)
    {
        // A null rectangle clears both the stored undocked location and the stored size.
        if (undockedBounds != null) {
            docker.setUndockedLocation(undockedBounds.getLocation());
            docker.setUndockedSize(undockedBounds.getSize());
        } else {
            docker.setUndockedLocation(null);
            docker.setUndockedSize(null);
        }
    }

    public AccessibleContext getAccessibleContext()
    {
        // Created lazily on first request and reused afterwards.
        if (accessibleContext == null)
            accessibleContext = new AccessibleSSideBarPanel();

        return accessibleContext;
    }

    protected class AccessibleSSideBarPanel extends AccessibleJComponent
    {
        protected AccessibleSSideBarPanel()
        {
        }

        public AccessibleRole getAccessibleRole()
        {
            return AccessibleRole.PANEL;
        }
    }

    private static class UndockedWindow extends JWindow
    {
        public UndockedWindow(Frame owner)
        {
            super(owner);
        }

        public boolean getFocusableWindowState()
        {
            // A Boolean under this root-pane client property overrides whether the window can take
            // focus; any other value falls back to the JWindow default.
            Object bypass = getRootPane().getClientProperty(
                "DockingAdapter.bypassFocusableWindowState");
            if (bypass instanceof Boolean)
                return ((Boolean)bypass).booleanValue();
            else
                return super.getFocusableWindowState();
        }
    }
}
