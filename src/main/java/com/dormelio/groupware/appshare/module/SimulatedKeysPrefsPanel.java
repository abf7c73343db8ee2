/*
 * Shows simulated keystrokes in a three-column table and lets the user add, change and remove
 * them. The panel and its nested table model share the simulatedKeys list: the model reads it
 * live, and every edit to the list is followed by a matching table event and setModified(true).
 * populate fills the list from the ".keystrokes" setting under the owner prefix, or from the
 * default set, and apply formats it back into that setting. populate uses keyModel, which
 * createContent builds, so createContent must run first.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;

/**
 * AppShare simulated keys preferences panel
 *
 */
class SimulatedKeysPrefsPanel extends AbstractPreferencesPanel
{
    private I18n                 i18n;
    private SimulatedKeyModel    keyModel;
    JTable                       keyTable;
    private JScrollPane          keyScroller;
    private JButton              addBtn;
    JButton                      changeBtn;
    private JButton              removeBtn;
    /**
     * Raw list of SimulatedKeyStroke objects; list index equals table row index, which the add,
     * change and remove handlers and the model all rely on.
     */
    private ArrayList            simulatedKeys = new ArrayList();

    /**
     * Create an AppShare simulated keys preferences panel
     *
     * @param   owner   panel owner
     * @param   i18n    internationalizer
     */
    @Inject
    public SimulatedKeysPrefsPanel(PreferencesPanelOwner owner, I18n i18n)
    {
        super(owner, i18n.getString("SimulatedKeys.title"));

        this.i18n = i18n;
    }

    /**
     * Create the panel's content
     */
    protected void createContent()
    {
        JPanel                   topPanel;
        JPanel                   bottomPanel;
        MultilineLabel           exposition;
        javax.swing.table.TableColumnModel columnModel;
        javax.swing.table.TableColumn column;

        setLayout(new BorderLayout());

        topPanel = new JPanel(new BorderLayout(0, 6));
        add(topPanel, BorderLayout.NORTH);

        // The simulated key list
        columnModel = new javax.swing.table.DefaultTableColumnModel();
        
        // Model index 0 holds the keystroke; unlike the other two columns it gets no width limits.
        column = new javax.swing.table.TableColumn(0);
        column.setResizable(true);
        column.setHeaderValue(i18n.getString("SimulatedKeys.keystrokeColumn"));
        columnModel.addColumn(column);

        // Model index 1 starts at width 100 and is then given a preferred width of 150 within 60
        // to 300.
        column = new javax.swing.table.TableColumn(1, 100);
        column.setResizable(true);
        column.setMinWidth(60);
        column.setMaxWidth(300);
        column.setPreferredWidth(150); // arbitrary
        column.setHeaderValue(i18n.getString("SimulatedKeys.triggerColumn"));
        columnModel.addColumn(column);

        // Model index 2 cannot be resized, and its initial width of 32 is below the minimum of 60
        // set next.
        column = new javax.swing.table.TableColumn(2, 32);
        column.setResizable(false);
        column.setMinWidth(60);
        column.setMaxWidth(120);
        column.setPreferredWidth(80); // arbitrary
        column.setHeaderValue(i18n.getString("SimulatedKeys.targetColumn"));
        columnModel.addColumn(column);

        // The model gets the panel itself so it can read simulatedKeys and i18n directly.
        keyModel = new SimulatedKeyModel(this);
        keyTable = new CTable(keyModel, columnModel);
        keyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        keyTable.setShowGrid(false);
        keyTable.setIntercellSpacing(new Dimension(0, 1));
        // A null key set makes the table inherit focus traversal keys from its focus cycle root,
        // so Tab leaves the table instead of moving between cells.
        keyTable.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        keyTable.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

        keyScroller = new JScrollPane(keyTable,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        keyScroller.setPreferredSize(new Dimension(300, 200));  // Arbitrary
        // Painting the viewport like the table makes the empty area below the last row look like
        // part of the table.
        keyScroller.getViewport().setBackground(keyTable.getBackground());
        // Pressing in the empty viewport area focuses the table, and releasing there clears the
        // selection, which disables Change and Remove through the selection listener.
        keyScroller.getViewport().addMouseListener
            (new MouseAdapter() {
                public void mousePressed(MouseEvent ev)
                {
                    keyTable.requestFocus();
                }

                public void mouseReleased(MouseEvent ev)
                {
                    keyTable.clearSelection();
                }
            });
        keyTable.addMouseListener
        (new MouseAdapter() {
            public void mouseReleased(MouseEvent ev)
            {
                // A double click acts as Change only while the button is enabled, that is, while a
                // row is selected.
                if (ev.getClickCount() == 2 && changeBtn.isEnabled())
                    changeBtn.doClick();
            }
        });
        // Keeps Change and Remove enabled only while a row is selected.
        keyTable.getSelectionModel().addListSelectionListener
            (new javax.swing.event.ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e)
                {
                    enableButtons();
                }
            });

        // Buttons
        addBtn = new JButton(i18n.getString("SimulatedKeys.addBtn"));
        addBtn.setToolTipText(i18n.getString("SimulatedKeys.addBtnTip"));
        addBtn.addActionListener
            (new ActionListener() {
                public void actionPerformed(ActionEvent ev)
                {
                    doAddButton();
                }
            });

        changeBtn = new JButton(i18n.getString("SimulatedKeys.changeBtn"));
        changeBtn.setToolTipText(i18n.getString("SimulatedKeys.changeBtnTip"));
        changeBtn.addActionListener
            (new ActionListener() {
                public void actionPerformed(ActionEvent ev)
                {
                    doModifyButton();
                }
            });

        removeBtn = new JButton(i18n.getString("SimulatedKeys.removeBtn"));
        removeBtn.setToolTipText(i18n.getString("SimulatedKeys.removeBtnTip"));
        removeBtn.addActionListener
            (new ActionListener() {
                public void actionPerformed(ActionEvent ev)
                {
                    doRemoveButton();
                }
            });

        bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        bottomPanel.add(addBtn);
        bottomPanel.add(Box.createHorizontalStrut(6));
        bottomPanel.add(changeBtn);
        bottomPanel.add(Box.createHorizontalStrut(6));
        bottomPanel.add(removeBtn);

        // Some L&Fs convert JScrollPanes to transparency mode, so
        // undo it in this case
        if (Platform.getLAF() == Platform.LAF_AQUA)
        {
            keyScroller.setBackground(null);
            keyScroller.setBorder
                (BorderFactory.createCompoundBorder
                    (BorderFactory.createEmptyBorder(2, 2, 2, 2),
                     keyScroller.getBorder()));
        }

        exposition = new MultilineLabel(i18n.getString("SimulatedKeys.expositoryText"));

        topPanel.add(exposition, BorderLayout.NORTH);
        topPanel.add(keyScroller, BorderLayout.CENTER);
        topPanel.add(bottomPanel, BorderLayout.SOUTH);

        // No row is selected yet, so Change and Remove start disabled.
        enableButtons();
    }

    /**
     * Enable buttons according to the current selection
     */
    private void enableButtons()
    {
        boolean                  enable;

        // With single selection mode this count is only ever 0 or 1.
        enable = keyTable.getSelectedRowCount() > 0;

        changeBtn.setEnabled(enable);
        removeBtn.setEnabled(enable);
    }

    /**
     * Add a new simulated key
     */
    private void doAddButton()
    {
        SimulatedKeyStroke       newKey = new SimulatedKeyStroke();
        int                      index;

        // The key is appended only if the dialog is confirmed and the result is valid; otherwise
        // the method returns before setModified.
        if (newKey.showConfigureDialog(keyTable) && newKey.isValid())
        {
            simulatedKeys.add(newKey);

            // Appending puts the new key last, so with 3 keys already present the new row is index
            // 3.
            index = simulatedKeys.size() - 1;
            // The insert event must come before the selection call so the table knows the row
            // exists; if it doesn't, setRowSelectionInterval's out-of-bounds exception is logged
            // and the key stays added.
            keyModel.fireTableRowsInserted(index, index);
            try
            {
                keyTable.setRowSelectionInterval(index, index);
            }
            catch (IndexOutOfBoundsException ex)
            {
                Debug.exception(this, "doAddButton", ex, false);
            }
        }
        else
            return;   // Cancelled

        setModified(true);
    }

    /**
     * Modify an existing simulated key
     */
    private void doModifyButton()
    {
        int                      index;
        SimulatedKeyStroke       key;

        index = keyTable.getSelectedRow();
        // Checks the selected row against the list as well as -1, so a stale row index never
        // reaches get or remove.
        if (index == -1 || index >= simulatedKeys.size())
            return;

        key = (SimulatedKeyStroke)simulatedKeys.get(index);
        // The object already in the list is passed to the dialog and never replaced, so a
        // confirmed edit needs only an update event for its row.
        if (key.showConfigureDialog(keyTable) && key.isValid())
            keyModel.fireTableRowsUpdated(index, index);
        else
            return;

        setModified(true);
    }

    /**
     * Remove a simulated key
     */
    private void doRemoveButton()
    {
        int                      index;

        index = keyTable.getSelectedRow();
        if (index == -1 || index >= simulatedKeys.size())
            return;
        // The list shrinks before the delete event, so getRowCount already reflects the removal
        // when the table reacts.
        simulatedKeys.remove(index);
        
        keyModel.fireTableRowsDeleted(index, index);

        setModified(true);
    }

    /**
     * Initialize the panel with the preferences currently in effect
     *
     * @param   preferences     the preferences currently in effect
     */
    protected void populate(Preferences preferences)
    {
        int                      oldKeyCount;
        int                      keyCount;
        String                   data;

        // The old size is kept so the events below describe exactly how the row count changed.
        oldKeyCount = simulatedKeys.size();
        simulatedKeys.clear();

        // Parse the stored strings, or set default strings
        data = preferences.getSetting(getOwnerPrefix() + ".keystrokes");
        if (data != null)
            simulatedKeys.addAll(SimulatedKeyStroke.parseSet(data));
        else
            simulatedKeys.addAll(SimulatedKeyStroke.makeDefaultSet());

        keyCount = simulatedKeys.size();
        // For example, 5 old keys and 3 new ones give a delete of rows 3 to 4, then an update of
        // rows 0 to 2.
        if (oldKeyCount > keyCount)
            keyModel.fireTableRowsDeleted(keyCount, oldKeyCount - 1);

        // Rows present both before and after are reported as updated, since their contents may
        // differ after reparsing.
        keyModel.fireTableRowsUpdated(0, Math.min(keyCount, oldKeyCount) - 1);

        // For example, 2 old keys and 4 new ones give an update of rows 0 to 1, then an insert of
        // rows 2 to 3.
        if (oldKeyCount < keyCount)
            keyModel.fireTableRowsInserted(oldKeyCount, keyCount - 1);
    }

    /**
     * Apply the current panel values to the specified preferences
     *
     * @param   preferences     the preferences to apply the values to
     */
    protected void apply(Preferences preferences)
    {
        String                   data;

        // The whole list is written as one formatted string under a single setting.
        data = SimulatedKeyStroke.formatSet(simulatedKeys);
        preferences.setSetting(getOwnerPrefix() + ".keystrokes", data);
    }

    /**
     * Store the default values in the specified preferences
     *
     * @param   preferences     the preferences to reset
     */
    protected void reset(Preferences preferences)
    {
        ArrayList                defaults;
        String                   data;

        // Only the stored setting is changed; simulatedKeys and the table are left as they are.
        defaults = SimulatedKeyStroke.makeDefaultSet();
        data = SimulatedKeyStroke.formatSet(defaults);
        preferences.setSetting(getOwnerPrefix() + ".keystrokes", data);
    }

    /**
     * Model encapsulating the simulated keys list data
     */
    private static class SimulatedKeyModel
        extends AbstractTableModel
    {
        /**
         * The model keeps no copy of the data; every query goes through this panel reference.
         */
        private final SimulatedKeysPrefsPanel panel;

        private SimulatedKeyModel(SimulatedKeysPrefsPanel panel)
        {
            this.panel = panel;
        }

        public int getColumnCount()
        {
            // Three matches the model indexes 0 to 2 given to the TableColumns in createContent.
            return 3;
        }

        public int getRowCount()
        {
            return panel.simulatedKeys.size();
        }

        /**
         * Column 0 gives the keystroke, column 1 the trigger key text, and column 2 the localized
         * host name, or the "all" text when the name is null or empty.
         */
        public Object getValueAt(int row, int col)
        {
            try
            {
                SimulatedKeyStroke key =
                        (SimulatedKeyStroke)panel.simulatedKeys.get(row);
                String target;
                switch (col)
                {
                    case 0:
                        return key.getKeystroke();
                    case 1:
                        return key.getTriggerKeyText();
                    case 2:
                        target = key.getLocalizedHostName();
                        if (target == null || target.length() == 0)
                            target = panel.i18n.getString("SimulatedKeys.allTarget");
                        return target;
                    default:
                        return null;
                }
            }
            catch (Throwable ex)
            {
                return null;
            }
        }
    }
}
