package com.dormelio.classroom.swing.components;

import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SingleSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A side bar tab bar is intended for use in a side bar panel, and provides a
 * manner of quickly switching between panel alternatives. Each tab is
 * represented by an icon and an optional text label. Tabs that don't fit are
 * reachable through an overflow button.
 *
 */
public class SSideBarTabBar
    extends JComponent
    implements FocusListener, Accessible
{
    /**
     * Key under which UIManager looks up the look-and-feel delegate class.
     */
    private static final String uiClassID = "SSideBarTabBarUI";

    /**
     * The action key identifying the faux focus "next" action.
     */
    static final String NEXT_FAUX_FOCUS_ACTION_KEY = "next.faux.focus.action";

    /**
     * The action key identifying the faux focus "previous" action.
     */
    static final String PREV_FAUX_FOCUS_ACTION_KEY = "prev.faux.focus.action";

    /**
     * The action key identifying the faux focus "select tab with current faux focus" action.
     */
    static final String SELECT_FAUX_FOCUS_TAB_ACTION_KEY = "select.faux.focus.tab.action";

    private static final I18n i18n = I18n.create(SSideBarTabBar.class);

    /**
     * A LinkedHashMap keeps insertion order, so a tab's position in this map is its index in the
     * selection model.
     */
    private Map<Object, SSideBarTab> tabs = new LinkedHashMap<Object, SSideBarTab>();
    private MouseListener tabListener;
    private SingleSelectionModel model;
    private ChangeListener changeListener;
    private ChangeEvent changeEvent;
    private List<ChangeListener> fauxFocusListeners = new ArrayList<ChangeListener>();
    /**
     * Index of the tab highlighted for keyboard navigation while real focus stays on the bar
     * itself; -1 means the bar does not have focus.
     */
    private int fauxFocusIndex = -1;

    /**
     * Create a tab bar with no tabs.
     */
    public SSideBarTabBar()
    {
        // Hidden until at least two tabs exist; addTab and removeTab toggle visibility.
        setVisible(false);
        OverflowButton overflowButton = new OverflowButton();
        // The overflow button is added before any tab, so it is always the first child component.
        add(overflowButton);

        OverflowLayout layout = new OverflowLayout(overflowButton);
        layout.setOverflowPadding(4);
        setLayout(layout);
        setModel(new DefaultSingleSelectionModel());

        this.tabListener = new MouseAdapter() {
            public void mousePressed(MouseEvent e)
            {
                // The cast holds because this listener is attached only to SSideBarTab instances
                // in addTab.
                SSideBarTab tab = (SSideBarTab) e.getComponent();
                setSelectedTab(tab.getID());
            }
        };

        // Focusable so the bar can receive keys; the individual tabs get faux focus instead of
        // real focus.
        setFocusable(true);
        addFocusListener(this);
        registerKeyBindings();

        updateUI();
    }

    /**
     * Install the keyboard handling code needed to manage keyboard focus
     * changes and requests to change the selected tab.
     */
    private void registerKeyBindings()
    {
        InputMap imap = getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap amap = getActionMap();

        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
        imap.put(keyStroke, PREV_FAUX_FOCUS_ACTION_KEY);
        amap.put(PREV_FAUX_FOCUS_ACTION_KEY, new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                // Stops at the first tab; there is no wrap-around. Pressing Left at index -1 does
                // nothing.
                if ((fauxFocusIndex - 1) >= 0) {
                    fauxFocusIndex--;
                    repaint();
                    fireFauxFocusChange();
                }
            }
        });

        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
        imap.put(keyStroke, NEXT_FAUX_FOCUS_ACTION_KEY);
        amap.put(NEXT_FAUX_FOCUS_ACTION_KEY, new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                // Stops at the last tab. Pressing Right from -1 moves to the first tab.
                if ((fauxFocusIndex + 1) < tabs.size()) {
                    fauxFocusIndex++;
                    repaint();
                    fireFauxFocusChange();
                }
            }
        });

        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
        imap.put(keyStroke, SELECT_FAUX_FOCUS_TAB_ACTION_KEY);
        amap.put(SELECT_FAUX_FOCUS_TAB_ACTION_KEY, new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                // Space selects the highlighted tab. It does nothing when no tab is highlighted.
                Object fauxId = getFauxFocusTab();
                if (fauxId != null) {
                    setSelectedTab(fauxId);
                }
            }
        });
    }

    /**
     * Fire the current list of change listeners so that they can update themselves
     * to reflect the newly focused tab.
     */
    protected void fireFauxFocusChange()
    {
        // Holds the list lock while notifying, so adding listeners waits until the current
        // notification finishes. A new event is created for each listener.
        synchronized (fauxFocusListeners) {
            for (ChangeListener listener : fauxFocusListeners) {
                listener.stateChanged(new ChangeEvent(this));
            }
        }
    }

    /**
     * Add a faux focus change listener. Used by the accessibility code to track
     * changes to the faux focus.
     */
    protected void addFauxFocusListener(ChangeListener listener)
    {
        if (listener == null) return;
        synchronized (fauxFocusListeners) {
            // Removing first means a listener added twice is kept only once. Null listeners are
            // ignored.
            fauxFocusListeners.remove(listener);
            fauxFocusListeners.add(listener);
        }
    }

    /**
     * Look-up and configure the pluggable L&F for this side bar tab bar.
     *
     * @see JComponent#updateUI()
     */
    public void updateUI()
    {
        setUI(UIManager.getUI(this));
    }

    /**
     * Return the UI defaults registry identifier for the side bar tab bar
     * UI delegate.
     *
     * @see JComponent#getUIClassID()
     */
    public String getUIClassID()
    {
        return uiClassID;
    }

    /**
     * Return the selection model used by this tab bar.
     *
     * @return the tab bar selection model
     */
    public SingleSelectionModel getModel()
    {
        return model;
    }

    /**
     * Set the model used by this tab bar to keep track of which tab is
     * selected. Change listeners will be added to the new model to
     * regenerate tab bar state when the selection changes.
     *
     * @param model the selection model
     */
    public void setModel(SingleSelectionModel model)
    {
        SingleSelectionModel old = getModel();

        // Detaches from the previous model so its selection changes stop reaching this bar. On the
        // first call from the constructor, old is null.
        if (old != null) {
            old.removeChangeListener(changeListener);
            changeListener = null;
        }

        this.model = model;

        if (model != null) {
            // Forwards model changes to the bar's own change listeners and repaints the selection.
            changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e)
                {
                    repaint();
                    fireStateChanged();
                }
            };
            model.addChangeListener(changeListener);
        }

        firePropertyChange("model", old, model);
        repaint();
    }

    /**
     * Add a tab to the tab bar. Tab order will be in the order added.
     *
     * @param id an identifier used to reference this tab within the set of
     * tabs belonging to the tab bar
     * @param icon the icon displayed for this tab
     * @param name the name of the tab
     * @param tooltip the hover tooltip describing the tab contents that opens
     * when the mouse hovers over it
     */
    public void addTab(Object id, Icon icon, String name, String tooltip)
    {
        SSideBarTab tab = new SSideBarTab(id, name, icon);
        tab.setToolTipText(tooltip);
        tab.addMouseListener(tabListener);

        tabs.put(id, tab);
        // The first tab added becomes selected automatically, or any tab added while nothing is
        // selected. Its index is size - 1.
        if (model.getSelectedIndex() == -1) {
            model.setSelectedIndex(tabs.size() - 1);
        }

        add(tab);
        // A single tab offers no alternative, so the bar is shown only with two or more tabs.
        setVisible(tabs.size() > 1);
        revalidate();
        repaint();
    }

    /**
     * Remove a tab from the tab bar.
     *
     * @param id the tab identifier to remove
     */
    public void removeTab(Object id)
    {
        SSideBarTab tab = tabs.get(id);
        // Unknown ids are ignored.
        if (tab == null) return;

        // Read before the map entry is removed; afterwards the id can no longer be found.
        int index = getTabIndex(id);

        tab.removeMouseListener(tabListener);
        tabs.remove(id);

        // Tabs after the removed one shift left by one, so the selected index follows them. With
        // tabs A, B, C and C selected, removing B moves the selection from 2 to 1, still C.
        // Removing C while C is selected clamps the selection to 1, which is B.
        if (model.getSelectedIndex() >= index) {
            if (index >= tabs.size()) model.setSelectedIndex(tabs.size() - 1);
            else if (model.getSelectedIndex() > 0) model.setSelectedIndex(model.getSelectedIndex() - 1);
            // The selected first tab was removed: the next tab takes index 0, so the index stays
            // and the listeners are told here.
            else fireStateChanged();
        }

        remove(tab);
        setVisible(tabs.size() > 1);
        revalidate();
        repaint();
    }

    /**
     * Set the current selected tab for this tab bar.
     *
     * @param id the identifier of the tab to select
     */
    public void setSelectedTab(Object id)
    {
        SSideBarTab tab = tabs.get(id);
        if (tab == null) return;

        int i = 0;
        // A linear scan over the ordered keys turns the id into its model index.
        for (Iterator<Object> itr = tabs.keySet().iterator(); itr.hasNext(); i++) {
            if (itr.next().equals(id)) {
                model.setSelectedIndex(i);
                break;
            }
        }

        repaint();
    }

    /**
     * Return the current selected tab identifier, or null if no tab
     * is selected.
     *
     * @return the current selection or <code>null</code> if no tab is selected
     */
    public Object getSelectedTab()
    {
        // Returns null when the index is -1 or beyond the number of tabs.
        int index = model.getSelectedIndex();

        int i = 0;
        for (Iterator<Object> itr = tabs.keySet().iterator(); itr.hasNext(); i++) {
            Object id = itr.next();
            if (i == index) {
                return id;
            }
        }

        return null;
    }

    /**
     * Return the component being used to represent the indicated tab.
     *
     * @param id the tab identifier
     */
    public JComponent getTabComponent(Object id)
    {
        // Returns null for an unknown id.
        return tabs.get(id);
    }

    /**
     * Return the index of the indicated tab.
     *
     * @param id the identifier of the tab to be located
     * @return the tab index, or -1 if the tab was not located
     */
    private int getTabIndex(Object id)
    {
        int index = 0;
        for (Iterator<Object> itr = tabs.keySet().iterator(); itr.hasNext(); index++) {
            if (itr.next().equals(id)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Return the icon associated with the indicated tab.
     *
     * @param id the tab identifier
     *
     * @return the icon, or <code>null</code>
     */
    public Icon getTabIcon(Object id)
    {
        SSideBarTab tab = tabs.get(id);
        if (tab == null) return null;
        else return tab.getIcon();
    }

    /**
     * Change the icon associated with this tab.
     *
     * @param id the tab identifier
     * @param icon the icon to use
     */
    public void setTabIcon(Object id, Icon icon)
    {
        SSideBarTab tab = tabs.get(id);
        if (tab == null) return;
        tab.setIcon(icon);
    }

    /**
     * Return the text represented by the indicated tab.
     *
     * @param id the tab identifier
     */
    public String getTabText(Object id)
    {
        SSideBarTab tab = tabs.get(id);
        if (tab == null) return null;
        else return tab.getText();
    }

    /**
     * Change the text for this tab.
     *
     * @param id the tab identifier
     * @param text the text to use
     */
    public void setTabText(Object id, String text)
    {
        SSideBarTab tab = tabs.get(id);
        if (tab == null) return;
        tab.setText(text);
    }

    /**
     * Return whether the indicated tab is closeable.
     *
     * @param id the tab identifier
     */
    public boolean isTabCloseable(Object id)
    {
        SSideBarTab tab = tabs.get(id);
        if (tab == null) return false;
        else return tab.isCloseable();
    }

    /**
     * Change whether the indicated tab is closeable.
     *
     * @param id the tab identifier
     * @param closeable <code>true</code> if the tab can be closed
     */
    public void setTabCloseable(Object id, boolean closeable)
    {
        SSideBarTab tab = tabs.get(id);
        if (tab == null) return;
        tab.setCloseable(closeable);
    }

    /**
     * Add a change listener to be triggered when {@link SingleSelectionModel}
     * selection changes.
     *
     * @param listener the change event listener
     */
    public void addChangeListener(ChangeListener listener)
    {
        listenerList.add(ChangeListener.class, listener);
    }

    /**
     * Remove a change listener.
     *
     * @param listener the listener to be removed
     */
    public void removeChangeListener(ChangeListener listener)
    {
        listenerList.remove(ChangeListener.class, listener);
    }

    /**
     * Fire a state changed event when the model notifies us that it has
     * changed.
     */
    private void fireStateChanged()
    {
        Object[] ls = listenerList.getListenerList();

        // listenerList stores pairs of (class, listener) and is walked last-to-first. One event is
        // created lazily and shared by all listeners.
        for (int i = ls.length - 2; i >= 0; i -= 2)
            if (ls[i] == ChangeListener.class) {
                if (changeEvent == null) changeEvent = new ChangeEvent(this);
                ((ChangeListener) ls[i + 1]).stateChanged(changeEvent);
            }
    }

    /**
     * Return the faux focus tab id.
     */
    public Object getFauxFocusTab()
    {
        // Returns null while fauxFocusIndex is -1, that is, while the bar lacks focus.
        int i = 0;
        for (Iterator<Object> itr = tabs.keySet().iterator(); itr.hasNext(); i++) {
            Object id = itr.next();
            if (i == fauxFocusIndex) {
                return id;
            }
        }

        return null;
    }

    /**
     * Indicate that the tab bar gained focus.
     *
     * @see FocusListener#focusGained(FocusEvent)
     */
    public void focusGained(FocusEvent e)
    {
        // Keyboard navigation starts from the currently selected tab.
        fauxFocusIndex = model.getSelectedIndex();
        repaint();
    }

    /**
     * Clear the faux focus index when losing actual focus.
     *
     * @see FocusListener#focusLost(FocusEvent)
     */
    public void focusLost(FocusEvent e)
    {
        fauxFocusIndex = -1;
        repaint();
    }

    /**
     * Overflow button for the tab bar. A menu of all tabs that currently don't
     * fit will be displayed beside the button, allowing the user to pick which one
     * they want to view.
     */
    private static class OverflowButton
        extends SMenuButton
        implements ActionListener
    {
        private Map<JRadioButtonMenuItem, SSideBarTab> tabs;

        public OverflowButton()
        {
            // The 16x16 preferred size and empty border keep the button icon-sized inside the tab
            // row.
            super(UIManager.getIcon("SideBar.tabOverflowIcon"));
            tabs = new HashMap<JRadioButtonMenuItem, SSideBarTab>();

            setArrowPainted(false);
            setPreferredSize(new Dimension(16, 16));
            setBorder(BorderFactory.createEmptyBorder());
            setContentAreaFilled(false);
            getAccessibleContext().setAccessibleName(i18n.getString(
                    StringsProperties.SSIDEBARTABBAR_OVERFLOW_AX_NAME));
        }

        /**
         * Show the overflow menu, prepared to display all overflowed tabs.
         *
         * @see SMenuButton#showMenu()
         */
        protected void showMenu()
        {
            // The menu is rebuilt on every show, so listeners are detached from the old items
            // before they are discarded.
            for (Component c : menu.getComponents()) {
                ((JRadioButtonMenuItem) c).removeActionListener(this);
            }

            menu.removeAll();
            tabs.clear();
            // The cast holds because the button is only ever added to an SSideBarTabBar in its
            // constructor.
            SSideBarTabBar tb = (SSideBarTabBar) getParent();
            Component selectedTab = tb.getTabComponent(tb.getSelectedTab());
            // The ButtonGroup keeps the radio items mutually exclusive. The selected tab's item
            // starts checked.
            ButtonGroup group = new ButtonGroup();

            for (Component c : tb.getComponents()) {
                // Tabs whose width is zero are treated as not fitting in the bar, and only those
                // are listed.
                if ((c instanceof SSideBarTab) && (c.getWidth() == 0)) {
                    SSideBarTab tab = (SSideBarTab) c;
                    JRadioButtonMenuItem menuItem =
                        new JRadioButtonMenuItem(tab.getText(), tab.getIcon(), (tab == selectedTab));
                    menuItem.addActionListener(this);
                    group.add(menuItem);
                    tabs.put(menuItem, tab);
                    menu.add(menuItem);
                }
            }

            // Opens the menu at the button's right edge, aligned with its top.
            menu.show(this, getWidth(), 0);
        }

        /**
         * Change the active tab in response to a menu item selection.
         *
         * @see ActionListener#actionPerformed(ActionEvent)
         */
        public void actionPerformed(ActionEvent e)
        {
            JRadioButtonMenuItem menuItem = (JRadioButtonMenuItem) e.getSource();
            SSideBarTabBar tb = (SSideBarTabBar) getParent();
            // Maps the chosen item back to its tab via the map built in showMenu.
            tb.setSelectedTab(tabs.get(menuItem).getID());
        }
    }

    /**
     * Get the <code>AccessibleContext</code> of this object.
     *
     * @return the <code>AccessibleContext</code> of this object
     */
    public AccessibleContext getAccessibleContext()
    {
        if (accessibleContext == null) {
            accessibleContext = new AccessibleSSideBarTabBar();
        }

        return accessibleContext;
    }

    protected class AccessibleSSideBarTabBar
        extends JComponent.AccessibleJComponent
        implements ChangeListener
    {
        public AccessibleSSideBarTabBar()
        {
            // Registers for faux focus changes, and sets the initial name and description if a tab
            // is already highlighted.
            addFauxFocusListener(this);
            Object fauxTabName = getNameFromCurrentFauxTab();
            if (fauxTabName != null) {
                updateAccessibleDetails();
            }
        }

        public String getAccessibleName()
        {
            // Update the accessible name to reflect the name of the current faux tab and whether
            // or not it is truly selected
            updateAccessibleName();
            // If no tab is highlighted, the name set earlier is kept unchanged.
            return super.getAccessibleName();
        }

        public String getAccessibleDescription()
        {
            // Update the accessible description to reflect the current faux tab
            // and whether or not it is truly selected
            updateAccessibleDescription();
            return super.getAccessibleDescription();
        }

        public AccessibleRole getAccessibleRole()
        {
            // Reported as a list whose items are the tabs.
            return AccessibleRole.LIST;
        }

        public void stateChanged(ChangeEvent e)
        {
            /*
             * When the faux focus changes, announce a selection change and
             * refresh the accessible name and description.
             */
            firePropertyChange("AccessibleSelection", null, null);
            updateAccessibleDetails();
        }

        /**
         * Update the accessible name and description. */
        private void updateAccessibleDetails()
        {
            updateAccessibleName();
            updateAccessibleDescription();
        }

        /**
         * Update the accessible name to reflect the name of the current faux tab and whether
         * or not it is truly selected
         */
        private void updateAccessibleName()
        {
            String name = getNameFromCurrentFauxTab();
            if (name != null) {
                if (isSelected()) {
                    setAccessibleName(i18n.getString(
                            StringsProperties.SSIDEBARTABBAR_AX_NAME_SELECTED, new Object[]{name}));
                } else {
                    setAccessibleName(i18n.getString(
                            StringsProperties.SSIDEBARTABBAR_AX_NAME_NOTSELECTED, new Object[]{name}));
                }
            }
        }

        /** Update the accessible description to reflect the current faux tab. */
        private void updateAccessibleDescription()
        {
            String name = getNameFromCurrentFauxTab();
            if (name != null) {
                if (isSelected()) {
                    setAccessibleDescription(i18n.getString(
                            StringsProperties.SSIDEBARTABBAR_AX_DESC_SELECTED, new Object[]{name}));
                } else {
                    setAccessibleDescription(i18n.getString(
                            StringsProperties.SSIDEBARTABBAR_AX_DESC_NOTSELECTED, new Object[]{name}));
                }
            }
        }

        /**
         * Get the name of the current faux tab.
         *
         * @return The name of the current faux tab.  Returns null if there isn't a faux tab.
         */
        private String getNameFromCurrentFauxTab()
        {
            Object fauxFocusTab = getFauxFocusTab();
            // There is no current faux focus tab, so do nothing.
            if (fauxFocusTab == null) {
                return null;
            }
            // The spoken name comes from the tab id's toString(), not from the tab's display text.
            return fauxFocusTab.toString();
        }

        /** Determine if the currently faux focused tab is actually selected.*/
        private boolean isSelected()
        {
            int fauxIndex = fauxFocusIndex;
            int selectedIndex = getModel().getSelectedIndex();
            // True when the highlighted tab is also the model's selected tab. Callers only use
            // this after checking that a faux tab exists.
            return fauxIndex == selectedIndex;
        }
    }
}
