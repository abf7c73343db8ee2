package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.client.GeneralPrefsOwner;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.swing.CTable;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A settings panel that allows users to select whether they are interested in
 * individual audio alerts.  This form should only be
 * displayed after recording the existence of one or more of those
 * notifications, so only available notifications are shown.
 */
public class AudioAlertsPrefsPanel extends AbstractPreferencesPanel
{
    /** The identifier for the "name" column. */
    private static final int COL_NAME = 0;

    /** The identifier for the "enabled" column. */
    private static final int COL_ENABLED = 1;

    /** The identifier for the "preview" column. */
    private static final int COL_PREVIEW = 2;

    /** The internationalization helper for this class. */
    private static I18n i18n = I18n.create(new Object() {});

    /** The clerk tracking all audio alerts in effect. */
    private AudioAlertClerk clerk = null;

    /** The table model for the alerts list. */
    private AlertTableModel tableModel = null;

    /** The table presenting the alerts list. */
    private CTable alertTable = null;

    /** The play icon for preview buttons. */
    private Icon playIcon;

    /** The scroller for the alert table. */
    private JScrollPane scroller;

    /**
     * Creates an <code>AudioAlertsPrefsPanel</code> object.
     */
    @Inject
    public AudioAlertsPrefsPanel(GeneralPrefsOwner prefsOwner, AudioAlertClerk clerk)
    {
        super(prefsOwner, i18n.getString(StringsProperties.AUDIOALERTSPREFS_TITLE));

        this.playIcon = UIManager.getIcon("AudioAlerts.playSound");

        this.clerk = clerk;
    }

    /**
     * Creates the content for this panel.
     */
    @Override
    protected void createContent()
    {
        // Build the layout
        setLayout(new BorderLayout());

        // Build the table model
        TableColumnModel colModel = new DefaultTableColumnModel();
        // Each TableColumn's model index is one of the COL_ constants, which must agree with
        // AlertTableModel's column numbering.
        TableColumn col = new TableColumn(COL_NAME);
        col.setHeaderValue(
            i18n.getString(StringsProperties.AUDIOALERTSPREFS_NAMECOLUMN));
        col.setCellRenderer(new NameRenderer());
        colModel.addColumn(col);
        col = new TableColumn(COL_ENABLED);
        col.setHeaderValue(
            i18n.getString(StringsProperties.AUDIOALERTSPREFS_ENABLEDCOLUMN));
        col.setCellRenderer(new EnabledRenderer());
        col.setMaxWidth(100);
        colModel.addColumn(col);
        col = new TableColumn(COL_PREVIEW);
        col.setHeaderValue(i18n.getString(
            StringsProperties.AUDIOALERTSPREFS_PREVIEWCOLUMN));
        col.setMaxWidth(100);
        colModel.addColumn(col);
        alertTable = new CTable(getAlertTableModel(), colModel)
        {
            @Override
            public void updateUI()
            {
                // updateUI reinstalls the look-and-feel key bindings, so the space binding has to
                // be removed again after every super call, or a look-and-feel change would bring
                // it back.
                super.updateUI();

                // We don't want spacebar to activate the toolbar button
                GuiUtils.removeKeyBinding(KeyStroke.getKeyStroke(
                    KeyEvent.VK_SPACE, 0), this);
            }
        };

        PreviewEditor previewEditor = new PreviewEditor(playIcon);

        // Renderer and editor are chosen by column class, so the preview column relies on
        // getColumnClass returning AudioAlert.class for COL_PREVIEW. Its column has no renderer of
        // its own.
        alertTable.setDefaultRenderer(AudioAlert.class,
            new PreviewRenderer(playIcon));
        alertTable.setDefaultEditor(AudioAlert.class, previewEditor);
        alertTable.setColumnAlignment(COL_ENABLED, SwingConstants.CENTER);
        alertTable.setColumnAlignment(COL_PREVIEW, SwingConstants.CENTER);
        // Horizontal scrolling is off and the layout sets the width, so the width of 1 has no
        // effect. The 270 pixels set the visible height.
        alertTable.setPreferredScrollableViewportSize(new Dimension(1, 270));

        // Adjust the row height to make room for the preview button
        int rowHeight = alertTable.getRowHeight();

        // No editor is set on the enabled column, so the table's default Boolean editor edits it.
        // Its height is measured through whichever of these forms the editor takes, falling back
        // to a plain checkbox.
        TableCellEditor enabledEditor =
            alertTable.getDefaultEditor(Boolean.class);
        int enabledHeight;

        if (enabledEditor == null)
        {
            enabledHeight = new JCheckBox().getPreferredSize().height;
        }
        else if (enabledEditor instanceof JComponent)
        {
            enabledHeight =
                ((JComponent)enabledEditor).getPreferredSize().height;
        }
        else if (enabledEditor instanceof Component)
        {
            enabledHeight = ((Component)enabledEditor).getHeight();
        }
        else
        {
            // Asks the editor for the component it would show for row 0, purely to measure it.
            Component c = enabledEditor.getTableCellEditorComponent(
                alertTable, true, true, 0, COL_ENABLED);

            if (c == null)
            {
                enabledHeight = new JCheckBox().getPreferredSize().height;
            }
            else if (c instanceof JComponent)
            {
                enabledHeight = ((JComponent)c).getPreferredSize().height;
            }
            else
            {
                enabledHeight = c.getHeight();
            }
        }

        // The row must fit the tallest of the default row, the Boolean editor and the preview
        // button. For example, a 16-pixel default row, a 20-pixel checkbox and a 16-pixel icon (20
        // with padding) give a row height of 20.
        rowHeight = Math.max(rowHeight, enabledHeight);
        rowHeight = Math.max(rowHeight, previewEditor.getPreferredRowHeight());
        alertTable.setRowHeight(rowHeight);

        scroller = new JScrollPane(alertTable,
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Build the exposition
        String expoText =
            i18n.getString(StringsProperties.AUDIOALERTSPREFS_EXPOSITORYTEXT);
        MultilineLabel exposition = new MultilineLabel(expoText);

        // Build the buttons for the bottom of the panel.
        JPanel bottom = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // The glue takes all spare width, so the buttons sit at the right edge.
        gbc.weightx = 1.0;
        gbc.insets.left = 0;
        bottom.add(Box.createHorizontalGlue(), gbc);

        // "All" button
        JButton b = new JButton(
            i18n.getString(StringsProperties.AUDIOALERTSPREFS_ALLBUTTON));
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Sets every row, mandatory ones included. It then repaints the table and marks
                // the panel modified so the change can be applied.
                AlertTableModel m = getAlertTableModel();
                Iterator<AlertInfo> itr = m.getInfoIterator();

                while (itr.hasNext())
                {
                    AlertInfo info = itr.next();
                    info.enabled = true;
                }

                m.fireTableDataChanged();
                setModified(true);
            }
        });
        gbc.weightx = 0.0;
        gbc.insets.left = 0;
        bottom.add(b, gbc);

        // "Standard" button
        b = new JButton(
            i18n.getString(StringsProperties.AUDIOALERTSPREFS_STANDARDBUTTON));
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                AlertTableModel m = getAlertTableModel();
                Iterator<AlertInfo> itr = m.getInfoIterator();

                while (itr.hasNext())
                {
                    AlertInfo info = itr.next();
                    // Enables exactly the legacy alerts and disables the rest.
                    info.enabled = info.alert.isLegacy();
                }

                m.fireTableDataChanged();
                setModified(true);
            }
        });
        gbc.weightx = 0.0;
        gbc.insets.left = 6;
        bottom.add(b, gbc);

        // Assemble the panel
        JPanel p = new JPanel(new BorderLayout(0, 6));
        add(p, BorderLayout.NORTH);
        p.add(exposition, BorderLayout.NORTH);
        p.add(scroller, BorderLayout.CENTER);
        p.add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Populates the fields of this panel based on the given
     * <code>preferences</code>.
     */
    @Override
    protected void populate(Preferences preferences)
    {
        // Stored settings replace the enabled state taken from alert.isEnabled() when the model
        // was built. An alert with no stored setting falls back to its default.
        AlertTableModel m = getAlertTableModel();
        Iterator<AlertInfo> itr = m.getInfoIterator();

        while (itr.hasNext())
        {
            AlertInfo info = itr.next();

            boolean enabled = preferences.getBooleanSetting(
                info.alert.getEnabledKey(), info.alert.isDefaultEnabled());

            info.enabled = enabled;
        }

        m.fireTableDataChanged();
    }

    /**
     * Updates the given <code>preferences</code> based on the current state of
     * the fields in this panel.
     */
    @Override
    protected void apply(Preferences preferences)
    {
        // Every row is written, whether or not it changed.
        AlertTableModel m = getAlertTableModel();
        Iterator<AlertInfo> itr = m.getInfoIterator();

        while (itr.hasNext())
        {
            AlertInfo info = itr.next();
            preferences.setSetting(info.alert.getEnabledKey(), info.enabled);
        }
    }

    /**
     * Resets the given <code>preferences</code> settings
     * handled by this panel.
     */
    @Override
    protected void reset(Preferences preferences)
    {
        // Only the stored preferences are set back to each alert's default; the table rows keep
        // their current values.
        AlertTableModel m = getAlertTableModel();
        Iterator<AlertInfo> itr = m.getInfoIterator();

        while (itr.hasNext())
        {
            AlertInfo info = itr.next();
            preferences.setSetting(info.alert.getEnabledKey(),
                info.alert.isDefaultEnabled());
        }
    }

    /**
     * Returns the table model for the alert list.
     */
    private synchronized AlertTableModel getAlertTableModel()
    {
        // The alert list is read from the clerk only once, on first use, so alerts the clerk
        // learns of later never get rows here. The method is synchronized so two first callers
        // cannot build two models.
        if (tableModel == null)
        {
            tableModel = new AlertTableModel(clerk.getAlerts());
        }

        return tableModel;
    }

    /**
     * A class holding the information for a specific audio alert.
     */
    private static class AlertInfo
    {
        /** The audio alert for this id. */
        AudioAlert alert = null;

        /** The <em>temporary</em> enabled state. */
        boolean enabled = false;
    }

    /**
     * The data model used to display audio alerts in the preference table.
     */
    private class AlertTableModel extends AbstractTableModel
    {
        /** The alert data. */
        private ArrayList<AlertInfo> alertData;

        /**
         * Creates an <code>AlertTableModel</code> object.
         */
        private AlertTableModel(Collection<AudioAlert> alerts)
        {
            // We are given the list of alerts...
            alertData = new ArrayList<AlertInfo>(alerts.size());

            // Build up the alert info we'll use internally.
            Iterator<AudioAlert> itr = alerts.iterator();

            // Each row starts from the alert's current enabled state until populate replaces it.
            while (itr.hasNext())
            {
                AudioAlert alert = itr.next();
                AlertInfo info = new AlertInfo();
                info.alert = alert;
                info.enabled = alert.isEnabled();
                alertData.add(info);
            }
        }

        /**
         * Returns the number of rows in the table.
         */
        public int getRowCount()
        {
            return alertData.size();
        }

        /**
         * Returns the number of columns in the table.
         */
        public int getColumnCount()
        {
            // Must match the three COL_ constants used by the column model.
            return 3;
        }

        /**
         * Returns the class for a column.
         */
        @Override
        public Class<?> getColumnClass(int col)
        {
            switch (col)
            {
                case COL_NAME:
                    return String.class;
                case COL_ENABLED:
                    return Boolean.class;
                case COL_PREVIEW:
                    return AudioAlert.class;
                default:
                    return Object.class;
            }
        }

        /**
         * Returns whether the cell at the given <code>row</code> and
         * <code>col</code> is editable.
         */
        @Override
        public boolean isCellEditable(int row, int col)
        {
            // Rows outside the list are never editable. getValueAt gives null for them and
            // setValueAt ignores them, rather than throwing.
            if ((row < 0) || (row >= alertData.size()))
            {
                return false;
            }

            AlertInfo info = alertData.get(row);

            switch (col)
            {
                case COL_NAME:
                    return false;
                case COL_ENABLED:
                    // Mandatory alerts cannot be toggled by editing their cell.
                    return !info.alert.isMandatory();
                case COL_PREVIEW:
                    // The preview cell must be editable so that clicks reach the editor's button.
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Returns the value at the given <code>row</code> and
         * <code>col</code>.
         */
        public Object getValueAt(int row, int col)
        {
            if ((row < 0) || (row >= alertData.size()))
            {
                return null;
            }

            AlertInfo info = alertData.get(row);

            switch (col)
            {
                case COL_NAME:
                    return info.alert.getName();
                case COL_ENABLED:
                    return (info.enabled ? Boolean.TRUE : Boolean.FALSE);
                case COL_PREVIEW:
                    return info.alert;
                default:
                    return "";
            }
        }

        /**
         * Sets the value at the given <code>row</code> and <code>col</code>
         */
        @Override
        public void setValueAt(Object val, int row, int col)
        {
            if ((row < 0) || (row >= alertData.size()))
            {
                return;
            }

            switch (col)
            {
                case COL_NAME:
                // The preview editor hands back its alert when editing stops, so writes to this
                // column arrive here and are dropped.
                case COL_PREVIEW:
                    // values of these columns are not stored
                    return;
                case COL_ENABLED:
                {
                    AlertInfo info = alertData.get(row);
                    // The cast and unboxing need a non-null Boolean; a null value throws
                    // NullPointerException.
                    info.enabled = (Boolean)val;
                    setModified(true);
                }
            }
        }

        /**
         * Returns an iterator over all informational structures.
         */
        private Iterator<AlertInfo> getInfoIterator()
        {
            return alertData.iterator();
        }
    }

    /**
     * A cell renderer for the preview cell in the table.
     */
    private class PreviewRenderer extends JButton implements TableCellRenderer
    {
        /**
         * Creates an <code>PreviewRenderer</code> object.
         */
        PreviewRenderer(Icon icon)
        {
            // One button instance paints every preview cell; only its border changes from cell to
            // cell.
            super(icon);

            setOpaque(false);
            setMargin(new Insets(0, 0, 0, 0));
            setContentAreaFilled(false);
            setFocusPainted(false);
            setFocusable(false);
            putClientProperty("JButton.buttonType", "toolbar");

            AccessibleContext ax = getAccessibleContext();
            ax.setAccessibleName(
                i18n.getString(StringsProperties.AUDIOALERTSPREFS_PLAYBTNNAME));
            ax.setAccessibleDescription(i18n.getString(
                StringsProperties.AUDIOALERTSPREFS_PLAYBTNTIP));
        }

        /**
         * Returns the renderer component for the preview cell.
         */
        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean selected, boolean focused, int row, int col)
        {
            if (focused)
            {
                this.setBorder(
                    UIManager.getBorder("Table.focusCellHighlightBorder"));
            }
            else
            {
                this.setBorder(
                    BorderFactory.createEmptyBorder(1, 1, 1, 1));
            }

            return this;
        }
    }

    /**
     * A cell renderer for the name cell in the table.
     */
    private static class NameRenderer extends DefaultTableCellRenderer
    {
        /**
         * Returns the renderer component for the name cell.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean selected, boolean focused, int row, int column)
        {
            // The superclass sets the text from the value. The colors are then reset so selected
            // rows look unselected.
            super.getTableCellRendererComponent(table, value, selected, focused,
                row, column);

            // Don't use the selection colors
            setForeground(table.getForeground());
            setBackground(table.getBackground());

            if (focused)
            {
                this.setBorder(
                    UIManager.getBorder("Table.focusCellHighlightBorder"));
            }
            else
            {
                this.setBorder(
                    BorderFactory.createEmptyBorder(1, 1, 1, 1));
            }

            return this;
        }
    }

    /**
     * A renderer for the enabled checkbox cell.
     */
    private static class EnabledRenderer extends JCheckBox
        implements TableCellRenderer
    {
        /**
         * Creates an <code>EnabledRenderer</code> object.
         */
        public EnabledRenderer()
        {
            setHorizontalAlignment(SwingConstants.CENTER);
            // JCheckBox does not paint its border by default, so this is needed for the per-cell
            // focus border to show.
            setBorderPainted(true);
        }

        /**
         * Returns the renderer component for the enabled cell.
         */
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean selected, boolean focused,
            int row, int column)
        {
            // Anything but a Boolean, including the null of an out-of-range row, renders
            // unchecked.
            if (value instanceof Boolean)
            {
                setSelected((Boolean)value);
            }
            else
            {
                setSelected(false);
            }

            // Don't use the selection colors
            setForeground(table.getForeground());
            setBackground(table.getBackground());

            if (focused)
            {
                setBorder(
                    UIManager.getBorder("Table.focusCellHighlightBorder"));
            }
            else
            {
                setBorder(
                    BorderFactory.createEmptyBorder(1, 1, 1, 1));
            }

            return this;
        }
    }

    /**
     * A cell editor for the preview cell in the table.
     */
    private static class PreviewEditor extends AbstractCellEditor
        implements TableCellEditor, ActionListener
    {
        /** The preview editor. */
        private JButton editorBtn;

        /** The alert associated with the part being edited. */
        private AudioAlert alert;

        /**
         * Creates a <code>PreviewEditor</code> object.
         */
        PreviewEditor(Icon icon)
        {
            // The button is not focusable, so clicking it does not pull focus from the table. It
            // always carries the focus border because it only appears in the cell being edited.
            editorBtn = new JButton(icon);
            editorBtn.setOpaque(false);
            editorBtn.setMargin(new Insets(0, 0, 0, 0));
            editorBtn.setContentAreaFilled(false);
            editorBtn.setFocusPainted(false);
            editorBtn.setFocusable(false);
            editorBtn.putClientProperty("JButton.buttonType", "toolbar");
            editorBtn.setBorder(
                UIManager.getBorder("Table.focusCellHighlightBorder"));
            editorBtn.addActionListener(this);
        }

        /**
         * Returns the preferred row height needed by this button.
         */
        int getPreferredRowHeight()
        {
            // Adds two pixels of padding above and below the icon; a 16-pixel icon asks for 20.
            return editorBtn.getIcon().getIconHeight() + 4;
        }

        /**
         * Returns the current editor value.
         */
        public Object getCellEditorValue()
        {
            // The value is the alert itself, which setValueAt ignores for this column.
            return alert;
        }

        /**
         * Returns the editor component.
         */
        public Component getTableCellEditorComponent(JTable table,
            Object value, boolean selected, int row, int col)
        {
            if (value instanceof AudioAlert)
            {
                // Remembers which alert the button belongs to. A non-alert value clears it so a
                // press never previews a stale row.
                alert = (AudioAlert)value;
            }
            else
            {
                alert = null;
            }

            return editorBtn;
        }

        /**
         * Handles button presses.
         */
        public void actionPerformed(ActionEvent ev)
        {
            if (alert != null)
            {
                alert.previewCustomSound();
            }
        }
    }
}
