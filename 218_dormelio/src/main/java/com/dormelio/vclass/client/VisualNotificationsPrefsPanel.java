/*
 * Shows a preferences page that lists each notification from the application as a table row with a
 * checkbox for whether it is enabled. createContent builds the two-column table and must run
 * before populate or apply, since only it assigns tableModel. populate fills one row per
 * notification from the stored settings, and apply writes the checkbox of row i back to
 * notification i. So apply depends on getNotifications returning the same order and count as it
 * did when populate ran. reset writes each notification's default straight into the preferences,
 * leaving the table as it is.
 */
package com.dormelio.vclass.client;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.InvalidPreferenceSettingException;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.gui.swing.CTable;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class VisualNotificationsPrefsPanel extends AbstractPreferencesPanel
{
    private VClass app;
    private I18n i18n;
    
    private DefaultTableModel tableModel;
    
    public VisualNotificationsPrefsPanel(PreferencesPanelOwner owner, VClass app, I18n i18n)
    {
        super(owner,i18n.getString(StringsProperties.VISUALNOTIFICATIONSPREFS_TITLE));
        
        this.app = app;
        this.i18n = i18n;
    }
    
    protected void createContent()
    {
        setLayout (new BorderLayout(0,6));
        
        add (new MultilineLabel (i18n.getString(StringsProperties.VISUALNOTIFICATIONSPREFS_EXPLANATION)),
            BorderLayout.NORTH);
        
        TableColumnModel cm = new DefaultTableColumnModel();
        
        TableColumn col = new TableColumn(0);
        col.setHeaderValue(i18n.getString(StringsProperties.VISUALNOTIFICATIONSPREFS_NOTIFICATIONCOLUMN));
        col.setCellRenderer(new NameRenderer());
        cm.addColumn(col);
        
        col = new TableColumn(1);
        col.setHeaderValue(i18n.getString(StringsProperties.VISUALNOTIFICATIONSPREFS_ENABLEDCOLUMN));
        col.setMaxWidth(100);
        col.setCellRenderer(new EnabledRenderer());
        cm.addColumn(col);
        
        // Reporting Boolean.class for column 1 makes the table edit that column as a checkbox.
        // Only column 1 is editable, so names stay fixed. Every edit passes through setValueAt,
        // which marks the panel modified.
        tableModel = new DefaultTableModel (0,2)
        {
            public Class getColumnClass(int column)
            {
                if (column == 1) return Boolean.class;
                else return super.getColumnClass(column);
            }
            
            public boolean isCellEditable(int row, int column)
            {
                return column == 1;
            }
            
            public void setValueAt(Object value, int row, int column)
            {
                super.setValueAt (value,row,column);
                setModified (true);
            }
        };
        
        CTable t = new CTable (tableModel,cm);
        t.setColumnAlignment (1,SwingConstants.CENTER);
        t.setRowHeight(20);
        // A preferred width of 1 lets the surrounding layout choose the width, while the height
        // asks for about 200 pixels. Because the horizontal scrollbar is never shown, the columns
        // are fitted to that width.
        t.setPreferredScrollableViewportSize (new Dimension (1,200));
        JScrollPane sp = new JScrollPane(t,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add (sp);
    }
    
    protected void populate(Preferences preferences)
    {
        // Clearing the rows first means a second populate replaces the list instead of appending
        // duplicates.
        tableModel.setRowCount(0);
        VClass.Notification[] notifs = app.getNotifications();
        for (int i=0; i<notifs.length; i++)
        {
            VClass.Notification n = notifs[i];
            // The notification's default is passed as the fallback for when no setting is stored.
            // The value is autoboxed to Boolean, which is the type apply casts back from.
            boolean en = preferences.getBooleanSetting(n.getEnabledPropertyName(),n.isEnabledByDefault());
            tableModel.addRow (new Object[] {n.getDisplayName(),en});
        }
    }
    
    protected void apply(Preferences preferences)
        throws InvalidPreferenceSettingException
    {
        VClass.Notification[] notifs = app.getNotifications();
        for (int i=0; i<notifs.length; i++)
        {
            VClass.Notification n = notifs[i];
            // Row i is read as notification i, which relies on populate's row order.
            Boolean en = (Boolean)tableModel.getValueAt (i,1);
            preferences.setSetting (n.getEnabledPropertyName(),en.booleanValue());
        }
    }
    
    protected void reset(Preferences preferences)
    {
        VClass.Notification[] notifs = app.getNotifications();
        for (int i=0; i<notifs.length; i++)
        {
            VClass.Notification n = notifs[i];
            preferences.setSetting (n.getEnabledPropertyName(),n.isEnabledByDefault());
        }
    }

    private static class NameRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table,value,isSelected,hasFocus,
                                                row,column);
            // The table's plain colors are used even for selected rows, so a selection is not
            // highlighted. Only the focused cell gets the focus border. The 1-pixel empty border
            // keeps the text from shifting when focus moves.
            setForeground(table.getForeground());
            setBackground(table.getBackground());
            if (hasFocus)
            {
                setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            }
            else setBorder(BorderFactory.createEmptyBorder(1,1,1,1));

            return this;
        }
    }

    private static class EnabledRenderer extends JCheckBox
        implements TableCellRenderer
    {
        public EnabledRenderer()
        {
            setHorizontalAlignment(SwingConstants.CENTER);
            // Border painting is turned on so that the borders set per cell below are actually
            // drawn on the checkbox.
            setBorderPainted(true);
        }

        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean selected, boolean hasFocus, int row, int column)
        {
            // Any non-Boolean value, null included, renders as unchecked.
            if (value instanceof Boolean)
            {
                setSelected(((Boolean)value).booleanValue());
            }
            else setSelected(false);

            setForeground(table.getForeground());
            setBackground(table.getBackground());

            if (hasFocus)
            {
                setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            }
            else setBorder(BorderFactory.createEmptyBorder(1,1,1,1));

            return this;
        }
    }
}
