/*
 * Builds a preferences page that lists every hot key named by the client's hot key manager, shows
 * each one's key sequence and whether it is valid, and lets the user rebind the selected one.
 * createContent builds the table and fills the shared hotKeys list with one entry per manager key
 * name. HotKeyModel reads that same list by row index, so the list order is the table order.
 * populate loads each entry's binding from the preferences and works out its sequence and
 * validity, the change button edits one entry in place and marks the panel modified, and apply
 * writes every entry back.
 */
package com.dormelio.vclass.client;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.swing.CTable;
import com.dormelio.util.EnumCellRenderer;
import com.dormelio.gui.HotKeyMgr;
import com.dormelio.gui.component.HotKeyPane;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Hot keys preference panel for the client preferences dialog.
 * 
 */
class HotKeyPrefsPanel extends AbstractPreferencesPanel {
    private I18n i18n;

    /**
     * Maps the Boolean validity value of column 2 to the ok or fail icon; the mappings are added
     * in createContent.
     */
    private EnumCellRenderer validRenderer = new EnumCellRenderer();

    /**
     * Table rows, one HotKeyInfo per manager key name in the order getKeyNames returns them; both
     * the model and the change handler index it by row number.
     */
    private ArrayList hotKeys = new ArrayList();
    private HotKeyModel keyModel;

    JTable keyTable;
    private JScrollPane keyScroller;

    JButton changeBtn;

    /**
     * Create a new hot key preference panel.
     * 
     * @param owner container that owns this panel
     * @param i18n internationalization resource factory
     */
    public HotKeyPrefsPanel(PreferencesPanelOwner owner, I18n i18n) {
        super(owner, i18n.getString("HotKeys.title"));
        this.i18n = i18n;
    }

    protected void createContent() {
        setLayout(new BorderLayout());

        JPanel p = new JPanel(new BorderLayout(0, 6));
        add(p, BorderLayout.NORTH);

        // Columns are built by hand and bound to model indexes 0, 1 and 2, matching getValueAt:
        // description, key sequence and validity.
        TableColumnModel columnModel = new DefaultTableColumnModel();
        TableColumn column = new TableColumn(0);
        column.setResizable(true);
        column.setHeaderValue(i18n.getString("HotKeys.descColumn"));
        columnModel.addColumn(column);

        column = new TableColumn(1, 100);
        column.setResizable(true);
        column.setMinWidth(50);
        column.setMaxWidth(150);
        column.setPreferredWidth(100);
        column.setHeaderValue(i18n.getString("HotKeys.keySeqColumn"));
        columnModel.addColumn(column);

        validRenderer.addMapping(Boolean.TRUE, i18n.getIcon("HotKeys.okIcon"));
        validRenderer.addMapping(Boolean.FALSE, i18n
                .getIcon("HotKeys.failIcon"));

        // Created with width 32, but the minimum and maximum of 40 set below raise it to a fixed
        // 40 pixels.
        column = new TableColumn(2, 32, validRenderer, null);
        column.setResizable(false);
        column.setMinWidth(40);
        column.setMaxWidth(40);
        column.setHeaderValue(i18n.getString("HotKeys.validColumn"));
        columnModel.addColumn(column);

        keyModel = new HotKeyModel(this);

        keyTable = new CTable(keyModel, columnModel);
        keyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        keyTable.setShowGrid(false);
        keyTable.setIntercellSpacing(new Dimension(0, 1));
        // A null set makes the table inherit Tab and Shift-Tab from its ancestors, so those keys
        // move focus out of the table instead of between cells.
        keyTable.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                null);
        keyTable.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                null);
        keyScroller = new JScrollPane(keyTable,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        keyScroller.setPreferredSize(new Dimension(300, 200));
        keyScroller.getViewport().setBackground(keyTable.getBackground());
        // Clicks in the empty viewport area below the rows give the table focus and then clear the
        // selection, which through the selection listener disables the change button.
        keyScroller.getViewport().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                keyTable.requestFocus();
            }

            public void mouseReleased(MouseEvent e) {
                keyTable.clearSelection();
            }
        });

        // A double click on a row acts like pressing the change button, but only while the button
        // is enabled, meaning a row is selected.
        keyTable.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent ev) {
                if (ev.getClickCount() == 2 && changeBtn.isEnabled()) {
                    changeBtn.doClick();
                }
            }
        });
        keyTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        enableModifyButton();
                    }
                });

        changeBtn = new JButton(i18n.getString("HotKeys.changeBtn"));
        changeBtn.setToolTipText(i18n.getString("HotKeys.changeBtnTip"));
        changeBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doModifyButton();
            }
        });

        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        bottomPanel.add(changeBtn);

        // Only under look-and-feel 502 does the scroller drop its own background and gain a
        // 2-pixel empty margin outside its existing border.
        if (Platform.getLAF() == 502) {
            keyScroller.setBackground(null);
            keyScroller.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(2, 2, 2, 2),
                    keyScroller.getBorder()));
        }

        MultilineLabel exposition = new MultilineLabel(i18n
                .getString("HotKeys.expositoryText"));
        p.add(exposition, BorderLayout.NORTH);
        p.add(keyScroller, BorderLayout.CENTER);
        p.add(bottomPanel, BorderLayout.SOUTH);

        // No rows exist yet, so the button starts disabled.
        enableModifyButton();

        // The list is filled after the model is built, which works because the model reads hotKeys
        // on every call. Descriptions are fixed here, while binding, sequence and validity keep
        // their field defaults until populate fills them.
        HotKeyMgr hotKeyMgr = VClass.getInstance().hotKeyMgr;
        String[] names = hotKeyMgr.getKeyNames();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            HotKeyInfo info = new HotKeyInfo();
            info.name = name;
            info.description = hotKeyMgr.getKeyDesc(name);
            hotKeys.add(info);
        }
    }

    private void enableModifyButton() {
        changeBtn.setEnabled(keyTable.getSelectedRowCount() > 0);
    }

    private void doModifyButton() {
        // The selected view row is used directly as the index into hotKeys.
        int row = keyTable.getSelectedRow();
        if (row == -1) {
            return;
        }

        HotKeyInfo info = (HotKeyInfo) hotKeys.get(row);
        // The stored long packs key code and modifiers; both are unpacked to preset the editor
        // with the current binding.
        int prevKey = HotKeyMgr.deserializeHotKeyCode(info.hotKey);
        int prevMod = HotKeyMgr.deserializeHotKeyModifiers(info.hotKey);

        long hk = HotKeyPane.getHotKey(this,
                i18n.getString("HotKeys.editDialogTitle"), prevKey, prevMod);
        // A negative result, or the same binding as before, leaves the entry and the modified flag
        // untouched.
        if (hk < 0 || hk == info.hotKey) {
            return;
        }

        boolean valid;
        HotKeyMgr hotKeyMgr = VClass.getInstance().hotKeyMgr;
        int key = HotKeyMgr.deserializeHotKeyCode(hk);
        int mod = HotKeyMgr.deserializeHotKeyModifiers(hk);

        // If the new binding equals what the manager currently holds for this name, the manager's
        // own isValid verdict for that name is reused; any other binding is checked on its own
        // with isHotKeyValid.
        if (hotKeyMgr.getKeyCode(info.name) == key
                && hotKeyMgr.getModifiers(info.name) == mod) {
            valid = hotKeyMgr.isValid(info.name);
        } else {
            valid = HotKeyMgr.isHotKeyValid(hk);
        }

        // An invalid binding is kept only if the confirm dialog returns 0; any other answer drops
        // the edit.
        if (!valid) {
            int answer = ModalDialog.showConfirmDialog(this, i18n.getString(
                    "HotKeys.useAnyway", info.description), i18n
                    .getString("HotKeys.useAnywayTitle"),
                    0, 3);
            if (answer != 0) {
                return;
            }
        }

        // Sequence and validity are stored together with the binding so the row shows a consistent
        // state, and only this one row is refreshed.
        info.hotKey = hk;
        info.sequence = HotKeyMgr.getHotKeySequence(hk);
        info.valid = valid;
        keyModel.fireTableRowsUpdated(row, row);
        setModified(true);
    }

    protected void populate(Preferences preferences) {
        HotKeyMgr hotKeyMgr = VClass.getInstance().hotKeyMgr;
        for (Iterator itr = hotKeys.iterator(); itr.hasNext();) {
            HotKeyInfo info = (HotKeyInfo) itr.next();
            // Each saved setting is parsed back into the packed long, then the display sequence
            // and validity are rebuilt with the same rule the change handler uses.
            String prop = preferences.getSetting(info.name);
            info.hotKey = HotKeyMgr.parseHotKey(prop);
            info.sequence = HotKeyMgr.getHotKeySequence(info.hotKey);
            int key = HotKeyMgr.deserializeHotKeyCode(info.hotKey);
            int mod = HotKeyMgr.deserializeHotKeyModifiers(info.hotKey);
            if (hotKeyMgr.getKeyCode(info.name) == key
                    && hotKeyMgr.getModifiers(info.name) == mod) {
                info.valid = hotKeyMgr.isValid(info.name);
            } else {
                info.valid = HotKeyMgr.isHotKeyValid(info.hotKey);
            }
        }
        // Refreshes rows 0 through size minus 1; for three keys that is rows 0 to 2.
        keyModel.fireTableRowsUpdated(0, hotKeys.size() - 1);
    }

    /**
     * Writes every entry, changed or not, as the formatted form of its packed binding under the
     * key's name.
     */
    protected void apply(Preferences preferences) {
        for (Iterator itr = hotKeys.iterator(); itr.hasNext();) {
            HotKeyInfo info = (HotKeyInfo) itr.next();
            String prop = HotKeyMgr.formatHotKey(info.hotKey);
            preferences.setSetting(info.name, prop);
        }
    }

    /**
     * Writes each key's default binding straight into the preferences; the entries in hotKeys are
     * left as they are, since only populate and the change handler modify them.
     */
    protected void reset(Preferences preferences) {
        HotKeyMgr hotKeyMgr = VClass.getInstance().hotKeyMgr;
        for (Iterator itr = hotKeys.iterator(); itr.hasNext();) {
            HotKeyInfo info = (HotKeyInfo) itr.next();
            long hk = hotKeyMgr.getDefault(info.name);
            String prop = HotKeyMgr.formatHotKey(hk);
            preferences.setSetting(info.name, prop);
        }
    }

    /**
     * One table row: the manager's key name, its display description, the packed binding, its
     * printable sequence and whether the binding was judged valid.
     */
    private class HotKeyInfo {
        public String name;
        public String description;
        public long hotKey;
        public String sequence;
        public boolean valid;
    }

    /**
     * Keeps no rows of its own and reads everything from the given panel's hotKeys list, so a
     * change to that list shows only after one of the fire methods is called.
     */
    private static class HotKeyModel extends AbstractTableModel {
        private final HotKeyPrefsPanel panel;

        private HotKeyModel(HotKeyPrefsPanel panel) {
            this.panel = panel;
        }

        public int getColumnCount() {
            return 3;
        }

        public int getRowCount() {
            return panel.hotKeys.size();
        }

        public Object getValueAt(int row, int column) {
            try {
                HotKeyInfo info = (HotKeyInfo) panel.hotKeys.get(row);
                switch (column) {
                case 0:
                    return info.description;

                case 1:
                    return info.sequence;

                case 2:
                    // Returns the shared Boolean constants, which are the keys the validity
                    // renderer maps to icons.
                    return info.valid ? Boolean.TRUE : Boolean.FALSE;
                }
            } catch (Throwable t) {
                // any failure yields an empty cell
            }
            return null;
        }
    }
}
