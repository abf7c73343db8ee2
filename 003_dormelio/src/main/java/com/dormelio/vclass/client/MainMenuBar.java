package com.dormelio.vclass.client;

import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.component.CSortedMenu;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * The main menu bar.  Its components are the top-level menus.
 */
class MainMenuBar extends JMenuBar
{
    /* Maintain a private I18n class for standard loading.  */
    I18n i18n = new I18n(this);

    /* The File Menu List */
    public JMenu menuFile = new CMenu();

    /* File/"New" ... */
    public JMenuItem itemNew = new CMenuItem();
    /**
     * Each SortedMenu keeps a chooser item at index 0 and a separator at index 1. Sorted entries
     * start at index 2, and both showMenuDialog and SortedMenu rely on this layout.
     */
    public SortedMenu menuNew = new SortedMenu(this);

    /* File/"Open" ... */
    public JMenuItem itemOpen = new CMenuItem();
    public SortedMenu menuOpen = new SortedMenu(this);

    /* File/"Save" ... */
    public JMenuItem itemSave = new CMenuItem();
    public SortedMenu menuSave = new SortedMenu(this);

    /* File/"Print" ... */
    public JMenuItem itemPrintSetup = new CMenuItem();
    public JMenuItem itemPrint = new CMenuItem();
    public SortedMenu menuPrint = new SortedMenu(this);

    /* File/"Exit" */
    public JMenuItem itemExit = new CMenuItem();

    /* The Session menu */
    public JMenu menuSession = new CMenu();

    /* The View menu */
    public JMenu menuView = new CMenu();

    /* The Tools menu */
    public ModuleMenu menuTools = new ModuleMenu();

    /* The Windows menu */
    public CSortedMenu menuWindow = new CSortedMenu();

    /* The Help Menu */
    public JMenu menuHelp = new CMenu();

    /* Maintains the current selected modules of the "New", "Open", "Save", and "Print"
     * menus.  These are used as the default item to select in the chooser dialogs, if
     * they are still active whenever the chooser is brought up.
     */
    private JMenuItem lastNewSelection = null;
    private JMenuItem lastOpenSelection = null;
    private JMenuItem lastSaveSelection = null;
    private JMenuItem lastPrintSelection = null;

    public MainMenuBar()
    {
        menuFile.setText(i18n.getString("VClass.fileMenu"));
        add(menuFile);

        menuNew.setText(i18n.getString("VClass.newMenu"));
        menuFile.add(menuNew);

        // The first item does not act by itself. It opens a chooser listing the menu's other
        // items.
        itemNew.setAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                showMenuDialog(menuNew, i18n.getString("VClass.newDialogTitle"),
                               i18n.getString("VClass.newDialogButtonText"));
            }
        });
        itemNew.setText(i18n.getString("VClass.newItem"));
        itemNew.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_N, getToolkit().getMenuShortcutKeyMask()));
        // The chooser item and then the separator must be added first, so they occupy the two
        // leading slots that are skipped elsewhere.
        menuNew.add(itemNew);
        menuNew.addSeparator();

        menuOpen.setText(i18n.getString("VClass.openMenu"));
        menuFile.add(menuOpen);

        itemOpen.setAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                showMenuDialog(menuOpen, i18n.getString("VClass.openDialogTitle"),
                               i18n.getString("VClass.openDialogButtonText"));
            }
        });
        itemOpen.setText(i18n.getString("VClass.openItem"));
        itemOpen.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_O, getToolkit().getMenuShortcutKeyMask()));
        menuOpen.add(itemOpen);
        menuOpen.addSeparator();

        menuSave.setText(i18n.getString("VClass.saveMenu"));
        menuFile.add(menuSave);

        itemSave.setAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                showMenuDialog(menuSave, i18n.getString("VClass.saveDialogTitle"),
                               i18n.getString("VClass.saveDialogButtonText"));
            }
        });
        itemSave.setText(i18n.getString("VClass.saveItem"));
        itemSave.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_S, getToolkit().getMenuShortcutKeyMask()));
        menuSave.add(itemSave);
        menuSave.addSeparator();

        // Page setup and print items exist only when printing is available. Otherwise menuPrint is
        // never attached to the File menu.
        if (VClass.getInstance().canPrint()) {
            menuFile.addSeparator();

            itemPrintSetup.setText(i18n.getString("VClass.pageSetupMenu"));
            itemPrintSetup.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    VClass.getInstance().doPageSetup();
                }
            });
            menuFile.add(itemPrintSetup);

            menuPrint.setText(i18n.getString("VClass.printMenu"));
            menuFile.add(menuPrint);

            itemPrint.setAction(new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    showMenuDialog(menuPrint, i18n.getString("VClass.printDialogTitle"),
                                   i18n.getString("VClass.printDialogButtonText"));
                }
            });
            itemPrint.setText(i18n.getString("VClass.printItem"));
            itemPrint.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_P, getToolkit().getMenuShortcutKeyMask()));
            menuPrint.add(itemPrint);
            menuPrint.addSeparator();
        }

        // On platform 2 the File menu has no exit item.
        if (Platform.getPlatform() != 2) {
            menuFile.addSeparator();

            itemExit.setText(i18n.getString("VClass.exitMenu"));
            itemExit.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    VClass.getInstance().doQuit();
                }
            });
            menuFile.add(itemExit);
        }

        menuSession.setText(i18n.getString("VClass.sessionMenu"));
        add(menuSession);

        menuView.setText(i18n.getString("VClass.viewMenu"));
        add(menuView);

        menuTools.setText(i18n.getString("VClass.toolsMenu"));
        add(menuTools);

        menuWindow.setText(i18n.getString("VClass.windowMenu"));
        add(menuWindow);

        menuHelp.setText(i18n.getString("VClass.helpMenu"));
        add(menuHelp);
    }

    /* Displays the menu dialog with the table of the given menu's items.  Takes a
     * reference to the parent menu, the title of the dialog, and the text of the
     * default button.
     *
     * @param menu A reference to the parent menu object whose items to display.
     * @param title The title of the dialog.
     * @param buttonText The text of the button for executing the selected menu
     *    item.
     */
    final void showMenuDialog(JMenu menu, String title, String buttonText)
    {
        int selectedRow = -1;
        JMenuItem lastSelection = null;

        /* Which menu is this? */
        if (menu == menuNew) {
            lastSelection = lastNewSelection;
        } else if (menu == menuOpen) {
            lastSelection = lastOpenSelection;
        } else if (menu == menuSave) {
            lastSelection = lastSaveSelection;
        } else if (menu == menuPrint) {
            lastSelection = lastPrintSelection;
        }
        // menuItems and tableData are filled in step, so a table row index is also the index of
        // its menu item.
        Vector menuItems = new Vector();
        Vector tableData = new Vector();
        int n = menu.getItemCount();
        /* Start at 2 to skip the dialog item and the separator at the top of the
         * menu.
         */
        for (int i = 2; i < n; i++) {
            JMenuItem mi = menu.getItem(i);
            // Only visible, enabled, non-submenu items are offered.
            if (mi.isVisible() && mi.isEnabled() && !(mi instanceof JMenu)) {
                Vector row = new Vector();
                String text = mi.getText();
                // A trailing ellipsis is dropped for display, e.g. "Export..." is shown as
                // "Export".
                if (text.endsWith("...")) {
                    text = text.substring(0, text.length() - 3);
                }
                row.add(text);
                tableData.add(row);
                menuItems.add(mi);
                // The previous choice is preselected if it is still offered. Otherwise the first
                // row is preselected, and an empty table has no selection and a disabled OK
                // button.
                if (selectedRow == -1 && mi == lastSelection) {
                    selectedRow = menuItems.size() - 1;
                }
            }
        }
        EasyDialog d = new EasyDialog(VClass.getInstance().getMainContainer(), title);
        final JButton okButton = d.makeButton(buttonText);
        d.addActionButton(okButton, true);
        d.addCancelButton(d.makeButton(0));
        Vector cols = new Vector();
        cols.add("");
        DefaultTableModel m = new DefaultTableModel(tableData, cols)
        {
            // Rows are labels only and must not be edited in place.
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };
        final CTable t = new CTable(m);
        t.setTableHeader(null);
        t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        t.setPreferredScrollableViewportSize(new Dimension(200, 200));
        if (selectedRow != -1) {
            t.addRowSelectionInterval(selectedRow, selectedRow);
        } else if (m.getRowCount() > 0) {
            t.addRowSelectionInterval(0, 0);
        }
        t.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                okButton.setEnabled(t.getSelectedRow() != -1);
            }
        });
        t.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                // A double-click acts only while OK is enabled, i.e. while a row is selected.
                if (e.getClickCount() == 2 && okButton.isEnabled()) {
                    okButton.doClick();
                }
            }
        });
        JScrollPane sp = new JScrollPane(t,
                                         JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                         JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        d.setContent(sp);
        // The listener only reacts to later changes, so the initial selection is reflected here.
        okButton.setEnabled(t.getSelectedRow() != -1);
        d.show();
        if (!d.wasCanceled()) {
            int row = t.getSelectedRow();
            // On confirm, the chosen item runs through doClick and is remembered for the next
            // chooser of the same menu.
            JMenuItem mi = (JMenuItem)menuItems.get(row);
            mi.doClick();
            if (menu == menuNew) {
                lastNewSelection = mi;
            } else if (menu == menuOpen) {
                lastOpenSelection = mi;
            } else if (menu == menuSave) {
                lastSaveSelection = mi;
            } else if (menu == menuPrint) {
                lastPrintSelection = mi;
            }
        }
    }

    /* A sorted menu whose first item is enabled while any of its sorted items is
     * enabled.
     */
    static class SortedMenu extends CSortedMenu implements PropertyChangeListener
    {
        /**
         * The owning menu bar.
         */
        private final MainMenuBar menuBar;

        /**
         * Constructor.
         *
         * @param menuBar The main menu bar object.
         */
        private SortedMenu(MainMenuBar menuBar)
        {
            this.menuBar = menuBar;
        }

        protected void insertSorted(JMenuItem item)
        {
            // The new item goes before the first sorted entry for which isAfter holds, or at the
            // end if there is none. The two leading items are never compared.
            boolean added = false;
            /* Start at 2 (the third menu item) because of the two extra items. */
            for (int i = 2; i < getItemCount(); i++) {
                JMenuItem comp = getItem(i);
                if (isAfter(item.getText(), comp.getText())) {
                    insertNormally(item, i);
                    added = true;
                    break;
                }
            }
            if (!added) {
                addNormally(item);
            }
            // The menu listens to each item's "enabled" changes to keep item 0 in step. remove
            // detaches this listener again.
            item.addPropertyChangeListener(this);

            evaluateMenuActionEnabled();
        }

        public void remove(JMenuItem item)
        {
            super.remove(item);
            item.removePropertyChangeListener(this);

            evaluateMenuActionEnabled();

        }

        public void propertyChange(PropertyChangeEvent e)
        {
            // Enabling any item enables item 0 at once. Disabling one needs a rescan, since others
            // may still be enabled.
            if (e.getPropertyName().equals("enabled")) {
                if (((Boolean)e.getNewValue()).booleanValue()) {
                    setMenuActionEnabled(true);
                } else {
                    evaluateMenuActionEnabled();
                }
            }
        }

        /**
         * Evaluates whether there are any enabled menu items under this one and
         * sets the enabled status of the menu's first item accordingly.
         */
        private void evaluateMenuActionEnabled()
        {
            /* Evaluate whether at least one menu component is enabled. */
            boolean enabled = false;
            /* Start at 2 (the third menu item) because of the two extra items. */
            for (int i = 2; i < getItemCount(); i++) {
                JMenuItem comp = getItem(i);
                if (comp.isEnabled()) {
                    enabled = true;
                    break;
                }
            }
            // With no sorted entries, item 0 ends up disabled.
            setMenuActionEnabled(enabled);
        }

        /**
         * Enables or disables the menu's first item, through its action if it has one.
         *
         * @param enabled Whether the item should be enabled.
         */
        private void setMenuActionEnabled(boolean enabled)
        {
            JMenuItem item = getItem(0);
            Action act = item.getAction();
            // When the item has an Action, its enabled state follows that Action, so the Action is
            // changed rather than the item.
            if (act != null) {
                act.setEnabled(enabled);
            } else {
                item.setEnabled(enabled);
            }
        }
    }
}
