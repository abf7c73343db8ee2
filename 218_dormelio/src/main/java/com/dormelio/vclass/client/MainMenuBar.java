/*
 * Builds the main window's menu bar: File, Session, View, Tools, Window and Help menus, with New,
 * Open, Save and Print submenus under File. Each of those four submenus starts with an action item
 * and a separator, and SortedMenu inserts further entries below them in order. Choosing the action
 * item opens a dialog that lists the submenu's visible, enabled entries that are not submenus.
 * Confirming clicks the chosen entry and remembers it, so the next dialog for that submenu
 * preselects it. Print items are added only when VClass reports it can print, and platform code 2
 * drops Exit and puts Zoom and Minimize at the top of the Window menu.
 */
package com.dormelio.vclass.client;

import com.dormelio.groupware.module.contentcapture.AttendeeService;
import com.dormelio.gui.component.CSortedMenu;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CTable;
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

class MainMenuBar extends JMenuBar
{
    /**
     * Use this I18n instance for retrieving strings.
     */
    private I18n i18n = I18n.create(this);

    /**
     * The fields are public so other code can reach each menu. New, Open, Save and Print are
     * SortedMenu instances whose action item sits at index 0 and separator at index 1.
     */
    public JMenu menuFile = new CMenu();
    public JMenuItem itemNew = new CMenuItem();
    public SortedMenu menuNew = new SortedMenu();
    public JMenuItem itemOpen = new CMenuItem();
    public SortedMenu menuOpen = new SortedMenu();
    public JMenuItem itemSave = new CMenuItem();
    public SortedMenu menuSave = new SortedMenu();
    public JMenuItem itemPrintSetup = new CMenuItem();
    public JMenuItem itemPrint = new CMenuItem();
    public SortedMenu menuPrint = new SortedMenu();
    public JMenuItem itemExit = new CMenuItem();
    public JMenu menuSession = new CMenu();
    public JMenu menuView = new CMenu();
    public ModuleMenu menuTools = new ModuleMenu();
    public CSortedMenu menuWindow = new CSortedMenu();
    public JMenuItem itemZoom = new CMenuItem();
    public JMenuItem itemMinimize = new CMenuItem();
    public JMenu menuHelp = new CMenu();

    /**
     * The entry last confirmed in each submenu's dialog, one field per submenu. It is used to
     * preselect that entry's row the next time the dialog opens, and stays null until a first
     * choice is confirmed.
     */
    private JMenuItem lastNewSelection = null;
    private JMenuItem lastOpenSelection = null;
    private JMenuItem lastSaveSelection = null;
    private JMenuItem lastPrintSelection = null;

    public MainMenuBar()
    {
        //======================================= File
        menuFile.setText(i18n.getString(StringsProperties.VCLASS_FILEMENU));
        add(menuFile);
        {
            {
                menuNew.setText(i18n.getString(StringsProperties.VCLASS_NEWMENU));
                menuFile.add(menuNew);
                {
                    // The action item's Action opens the chooser for its own submenu. SortedMenu
                    // enables or disables this Action, so the item and its shortcut work only
                    // while some entry is enabled.
                    itemNew.setAction(new AbstractAction()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            showMenuDialog(menuNew, i18n
                                    .getString(StringsProperties.VCLASS_NEWDIALOGTITLE),
                                    i18n.getString(StringsProperties.VCLASS_NEWDIALOGBUTTONTEXT));
                        }
                    });

                    itemNew.setText(i18n.getString(StringsProperties.VCLASS_NEWITEM));

                    // getMenuShortcutKeyMask supplies the platform's usual menu modifier key, so
                    // the same code gives the native shortcut on each system.
                    itemNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                            getToolkit().getMenuShortcutKeyMask()));

                    // The action item must be added before the separator and before any other
                    // entry. SortedMenu and showMenuDialog both treat index 0 as this item and
                    // begin scanning entries at index 2.
                    menuNew.add(itemNew);
                    menuNew.addSeparator();
                }

                menuOpen.setText(i18n.getString(StringsProperties.VCLASS_OPENMENU));
                menuFile.add(menuOpen);
                {
                    itemOpen.setAction(new AbstractAction()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            showMenuDialog(menuOpen, i18n
                                    .getString(StringsProperties.VCLASS_OPENDIALOGTITLE),
                                    i18n.getString(StringsProperties.VCLASS_OPENDIALOGBUTTONTEXT));
                        }
                    });

                    itemOpen.setText(i18n.getString(StringsProperties.VCLASS_OPENITEM));

                    itemOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
                            getToolkit().getMenuShortcutKeyMask()));

                    menuOpen.add(itemOpen);
                    menuOpen.addSeparator();
                }

                menuSave.setText(i18n.getString(StringsProperties.VCLASS_SAVEMENU));
                menuFile.add(menuSave);
                {
                    itemSave.setAction(new AbstractAction()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            showMenuDialog(menuSave, i18n
                                    .getString(StringsProperties.VCLASS_SAVEDIALOGTITLE),
                                    i18n.getString(StringsProperties.VCLASS_SAVEDIALOGBUTTONTEXT));
                        }
                    });

                    itemSave.setText(i18n.getString(StringsProperties.VCLASS_SAVEITEM));

                    itemSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                            getToolkit().getMenuShortcutKeyMask()));

                    menuSave.add(itemSave);
                    menuSave.addSeparator();
                }

                // Only display print items if printing is supported.
                if (VClass.getInstance().canPrint())
                {
                    menuFile.addSeparator();

                    itemPrintSetup
                            .setText(i18n.getString(StringsProperties.VCLASS_PAGESETUPMENU));
                    itemPrintSetup.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            VClass.getInstance().doPageSetup();
                        }
                    });
                    menuFile.add(itemPrintSetup);

                    menuPrint.setText(i18n.getString(StringsProperties.VCLASS_PRINTMENU));
                    menuFile.add(menuPrint);
                    {
                        itemPrint.setAction(new AbstractAction()
                        {
                            public void actionPerformed(ActionEvent e)
                            {
                                showMenuDialog(menuPrint, i18n
                                        .getString(StringsProperties.VCLASS_PRINTDIALOGTITLE),
                                        i18n.getString(StringsProperties.VCLASS_PRINTDIALOGBUTTONTEXT));
                            }
                        });

                        itemPrint.setText(i18n.getString(StringsProperties.VCLASS_PRINTITEM));

                        itemPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                                getToolkit().getMenuShortcutKeyMask()));

                        menuPrint.add(itemPrint);
                        menuPrint.addSeparator();
                    }
                }

                // No Exit item on Mac OS X.
                if (Platform.getPlatform() != 2)
                {
                    menuFile.addSeparator();

                    itemExit.setText(i18n.getString(StringsProperties.VCLASS_EXITMENU));
                    itemExit.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // Quits only when AttendeeService.canQuit returns true for this menu
                            // bar; otherwise the click does nothing.
                            if (AttendeeService.canQuit(MainMenuBar.this))
                                VClass.getInstance().doQuit();
                        }
                    });
                    menuFile.add(itemExit);
                }
            }
        }

        //======================================= Session
        menuSession.setText(i18n.getString(StringsProperties.VCLASS_SESSIONMENU));
        add(menuSession);

        //======================================= View
        menuView.setText(i18n.getString(StringsProperties.VCLASS_VIEWMENU));
        add(menuView);

        //======================================= Tools
        menuTools.setText(i18n.getString(StringsProperties.VCLASS_TOOLSMENU));
        add(menuTools);

        //======================================= Window
        menuWindow.setText(i18n.getString(StringsProperties.VCLASS_WINDOWMENU));
        add(menuWindow);
        {
            // Add zoom and minimize window command at the top of the menu
            if (Platform.getPlatform() == 2)
            {
                itemZoom.setText(i18n.getString(StringsProperties.VCLASS_ZOOMITEM));
                itemZoom.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        VClass.getInstance().zoomApp();
                    }
                });
                // Both items go through addToTop rather than the sorted path, so they stay ahead
                // of the entries listed in the Window menu.
                menuWindow.addToTop(itemZoom);

                itemMinimize.setText(i18n.getString(StringsProperties.VCLASS_MINIMIZEITEM));
                itemMinimize.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        VClass.getInstance().minimizeApp();
                    }
                });
                menuWindow.addToTop(itemMinimize);

                menuWindow.addSeparator();
            }
        }

        //======================================= Help
        menuHelp.setText(i18n.getString(StringsProperties.VCLASS_HELPMENU));
        add(menuHelp);
    }

    /**
     * Menu that sorts its items into the menu after the first item and a
     * separator. The first item is the menu's action item and is enabled
     * while any of the sorted items is enabled.
     */
    class SortedMenu extends CSortedMenu implements PropertyChangeListener
    {
        /**
         * Private constructor, so SortedMenu instances are created only inside MainMenuBar, as the
         * four submenu fields.
         */
        private SortedMenu()
        {
        }

        /**
         * Inserts the menu item in alphabetical order by its name.
         * @param item the new menu item to add.
         */
        protected void insertSorted(JMenuItem item)
        {
            boolean added = false;

            for (int i = 2; i < getItemCount(); i++)   // start after "add"
            {
                JMenuItem comp = getItem(i);

                if (isAfter(item.getText(), comp.getText()))
                {

                    insertNormally(item, i);
                    added = true;
                    break;
                }
            }
            if (!added)
            {
                addNormally(item);
            }

            // Listening to each entry lets the action item follow the entries' enabled states.
            // Re-evaluating here enables the action item when the newly added entry is itself
            // enabled.
            item.addPropertyChangeListener(this);
            evaluateMenuActionEnabled();
        }

        /**
         * Stops listening to the removed entry and recounts afterwards. Removing the last enabled
         * entry therefore disables the action item.
         */
        public void remove(JMenuItem item)
        {
            super.remove(item);

            item.removePropertyChangeListener(this);
            evaluateMenuActionEnabled();
        }

        public void propertyChange(PropertyChangeEvent e)
        {
            // A change to enabled turns the action item on at once without a scan. A change to
            // disabled needs a full scan, because other entries may still be enabled.
            if (e.getPropertyName().equals("enabled"))
            {
                if ((Boolean) e.getNewValue())
                {
                    setMenuActionEnabled(true);
                }
                else
                {
                    evaluateMenuActionEnabled();
                }
            }
        }

        /**
         * The action item is enabled when any entry at index 2 or beyond is enabled. When the
         * submenu has no entries past the separator, the loop finds none and the action item is
         * disabled.
         */
        private void evaluateMenuActionEnabled()
        {
            boolean enabled = false;

            for (int i = 2; i < getItemCount(); i++)   // start after "add"
            {
                JMenuItem comp = getItem(i);

                if (comp.isEnabled())
                {
                    enabled = true;
                    break;
                }
            }

            setMenuActionEnabled(enabled);
        }

        private void setMenuActionEnabled(boolean enabled)
        {
            // When index 0 carries an Action, as all four File submenus set up, the Action's
            // enabled flag is changed and the item follows it. Otherwise the item itself is
            // enabled or disabled.
            JMenuItem item = getItem(0);
            Action action = item.getAction();

            if (action != null)
            {
                action.setEnabled(enabled);
            }
            else
            {
                item.setEnabled(enabled);
            }
        }
    } // end class SortedMenu

    /**
     * Shows a single-column chooser built from the submenu's entries and clicks the entry the user
     * confirms. The choice is remembered in the matching last-selection field.
     */
    private void showMenuDialog(JMenu menu, String title, String buttonText)
    {
        int selectedRow = -1;
        JMenuItem lastSelection = null;

        // Picks the remembered entry for this submenu. For any menu other than the four,
        // lastSelection stays null and only the first-row default applies.
        if (menu == menuNew)
        {
            lastSelection = lastNewSelection;
        }
        else if (menu == menuOpen)
        {
            lastSelection = lastOpenSelection;
        }
        else if (menu == menuSave)
        {
            lastSelection = lastSaveSelection;
        }
        else if (menu == menuPrint)
        {
            lastSelection = lastPrintSelection;
        }

        // menuItems holds the listed entries in the same order as the table rows, so a selected
        // row index maps straight back to its menu item.
        Vector menuItems = new Vector();
        Vector tableData = new Vector();

        int count = menu.getItemCount();

        // Fill a Vector that will be used as table data. Each Vector element is
        // itself a Vector of cell data; in this case that means just one item
        // since there is only one column of data.
        for (int i = 2; i < count; i++)   // start with item 3 to skip "add" header and separator
        {
            JMenuItem mi = menu.getItem(i);

            if (mi.isVisible() && mi.isEnabled() && !(mi instanceof JMenu))
            {   // leave out hidden and disabled menu items, and submenus

                Vector row = new Vector();
                String text = mi.getText();

                // A trailing "..." is dropped from the shown label, so "Report..." is listed as
                // "Report". The menu item itself keeps its text.
                if (text.endsWith("..."))
                {
                    text = text.substring(0, text.length() - 3);
                }

                row.add(text);
                tableData.add(row);
                menuItems.add(mi);

                // selectedRow counts table rows, not menu indices. Example: with entries at menu
                // indices 2 to 5, index 3 disabled and the remembered entry at 5, the rows are
                // 2→0, 4→1, 5→2, so selectedRow becomes 2.
                if ((selectedRow == -1) && (mi == lastSelection))
                {
                    selectedRow = menuItems.size() - 1;
                }
            }
        }

        // Build up the dialog
        EasyDialog dialog = new EasyDialog(VClass.getInstance().getMainContainer(),
                title);

        // The confirming button is registered as the dialog's action button. The cancel button is
        // what lets wasCanceled report a dismissal.
        final JButton okButton = dialog.makeButton(buttonText);
        dialog.addActionButton(okButton, true);
        dialog.addCancelButton(dialog.makeButton(0));

        Vector columns = new Vector();

        columns.add("");     // only one column

        // Cells are made read-only, so clicks on the table only change the selection.
        final DefaultTableModel model = new DefaultTableModel(tableData, columns)
        {
            public boolean isCellEditable(int row, int column)
            {
                return false;   // user can't edit rows
            }
        };

        final CTable table = new CTable(model);

        table.setTableHeader(null);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setPreferredScrollableViewportSize(new Dimension(200, 200));

        // Preselects the remembered entry's row, or else the first row. An empty table gets no
        // selection, which leaves the OK button disabled.
        if (selectedRow != -1)
        {
            table.addRowSelectionInterval(selectedRow, selectedRow);
        }
        else if (model.getRowCount() > 0)
        {
            table.addRowSelectionInterval(0, 0);
        }

        // Keeps the OK button enabled only while a row is selected.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                okButton.setEnabled(table.getSelectedRow() != -1);
            }
        });

        table.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                // A double click on a row acts as pressing OK, but only while OK is enabled.
                if ((e.getClickCount() == 2) && okButton.isEnabled())
                {
                    okButton.doClick();
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(table,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        dialog.setContent(scrollPane);
        okButton.setEnabled(table.getSelectedRow() != -1);

        // The selection is read after show returns; a cancelled dialog leaves the entries
        // unclicked and the remembered choice unchanged.
        dialog.show();

        if (!dialog.wasCanceled())
        {
            int row = table.getSelectedRow();

            if (row >= 0)
            {
                // The row indexes menuItems, and doClick runs the entry's own listeners. The entry
                // is then stored as this submenu's remembered choice.
                JMenuItem mi = (JMenuItem) menuItems.get(row);

                mi.doClick();

                if (menu == menuNew)
                {
                    lastNewSelection = mi;
                }
                else if (menu == menuOpen)
                {
                    lastOpenSelection = mi;
                }
                else if (menu == menuSave)
                {
                    lastSaveSelection = mi;
                }
                else if (menu == menuPrint)
                {
                    lastPrintSelection = mi;
                }
            }
        }
    }
}
