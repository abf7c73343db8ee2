/*
 * Panel that shows a size editor above a two-column table of screen numbers and names for a set of
 * ScreenModel objects, and writes the edits back on request. populateScreens copies each screen's
 * name and size into parallel arrays that the table model and the ScreenSizePanel edit. Edits from
 * either part are passed to the listener through onScreenPropertiesPanel. updateScreens later
 * copies the edited values into the models that allow it. The panel registers for ACL changes on
 * every shown screen, so that rights changes re-enable or disable the editors and recolour the
 * table.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.dataModel.ACLChangeListener;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.ui.ScreenSizePanel;
import com.dormelio.groupware.whiteboard.module.ui.ScreenSizePanelListener;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

public class ScreenPropertiesPanel extends JPanel implements ACLChangeListener, ScreenSizePanelListener
{
    /**
     * Column 0 shows the 1-based row number and is fixed at NUMBER_COLUMN_WIDTH pixels; column 1
     * holds the editable screen name.
     */
    static final int NUMBER_COLUMN = 0;
    static final int NUMBER_COLUMN_WIDTH = 50;
    static final int NAME_COLUMN = 1;
    static final int TOTAL_COLUMNS = 2;

    I18n i18n = I18n.create(this);
    ScreenSizePanel screenSizePanel;

    JPanel centerPanel = new JPanel(new BorderLayout());
    TitledBorder centerBorder;

    /**
     * Edited copy of the names, indexed like screens; starts empty so the table has zero rows
     * before populateScreens runs.
     */
    String[] screenNames = new String[0];
    /**
     * Null until populateScreens runs; after that screens, screenNames and screenSizes have the
     * same length and index.
     */
    ScreenModel[] screens = null;
    
    Dimension[] screenSizes;
    String numberColumnHeaderText;
    String nameColumnHeaderText;
    int screenWidth;
    int screenHeight;

    boolean sizeAcquired = false;
    boolean commonWidth = true;
    boolean commonHeight = true;
    JTable screenNameTable = new CTable();
    ScreenNameTableModel tableModel = new ScreenNameTableModel(this);
    JScrollPane scrollPane;

    ScreenPropertiesPanelListener listener;
    WhiteboardContext context;

    public ScreenPropertiesPanel(WhiteboardContext context, ScreenPropertiesPanelListener listener)
    {
        this.context = context;
        this.listener = listener;

        setLayout(new BorderLayout(0,6));

        // The two 4200 values are passed to ScreenSizePanel as given.
        screenSizePanel = new ScreenSizePanel(context, this, 4200, 4200);

        centerBorder = new TitledBorder(i18n.getString("ScreenPropertiesPanel.namePanelTitle"));

        centerPanel.setBorder(BorderFactory.createCompoundBorder(
                              centerBorder, BorderFactory.createEmptyBorder(0,10,10,10)));

        numberColumnHeaderText = i18n.getString("ScreenPropertiesPanel.numberColumHeaderText");
        nameColumnHeaderText = i18n.getString("ScreenPropertiesPanel.nameColumnHeaderText");

        scrollPane = new JScrollPane(screenNameTable,
                                     JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                     JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                                     );

        // On the Aqua look and feel the scroll pane background is cleared and a 2-pixel empty
        // margin is wrapped around its existing border.
        if (Platform.getLAF() == Platform.LAF_AQUA)
        {
            scrollPane.setBackground(null);
            scrollPane.setBorder(BorderFactory.createCompoundBorder(
                                 BorderFactory.createEmptyBorder(2, 2, 2, 2),
                                 scrollPane.getBorder()));
        }


        scrollPane.getViewport().setBackground(screenNameTable.getBackground());

        // Clicks on the empty viewport area below the rows focus the table on press and clear the
        // row selection on release.
        scrollPane.getViewport().addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                screenNameTable.requestFocus();
            }

            public void mouseReleased(MouseEvent e)
            {
                screenNameTable.clearSelection();
            }
        });

        centerPanel.add(scrollPane, BorderLayout.CENTER);

        add(screenSizePanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);

        //ok - set up column sizes, background colours, etc
        screenNameTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        screenNameTable.setModel(tableModel);
        // Columns are built from the model, so each column's identifier is its header text;
        // populateScreens relies on this to find columns by numberColumnHeaderText and
        // nameColumnHeaderText.
        screenNameTable.createDefaultColumnsFromModel();
        screenNameTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        screenNameTable.setIntercellSpacing(new Dimension(0,1));
        screenNameTable.setShowHorizontalLines(false);
        screenNameTable.setShowVerticalLines(false);
        TableColumn col = screenNameTable.getColumnModel().getColumn(0);
        col.setMinWidth(NUMBER_COLUMN_WIDTH);
        col.setPreferredWidth(NUMBER_COLUMN_WIDTH);
        col.setMaxWidth(NUMBER_COLUMN_WIDTH);
        screenNameTable.getTableHeader().setReorderingAllowed(false);
        screenNameTable.getTableHeader().setResizingAllowed(false);

        // Releasing the mouse over the name column counts as a change, so the listener is told
        // even before an edit is committed.
        screenNameTable.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                if(screenNameTable.columnAtPoint(e.getPoint()) == NAME_COLUMN)
                {
                    onScreenSizePanelChange();
                }
            }
        });
    }

    public void populateScreens(TreePath[] paths)
    {

        // Unregisters from the previously shown screens before replacing them, so repeated calls,
        // such as the dialog's reload after Apply, do not leave the old screens notifying this
        // panel.
        if(screens != null)
        {
            for(int i = 0; i < screens.length; i++)
            {
                screens[i].removeACLChangeListener(this);
            }
        }

        screens = new ScreenModel[paths.length];
        for(int i = 0; i < screens.length; i++)
        {
            // Each path must end in a DisplayNode whose whiteboard peer is a ScreenModel, or this
            // cast throws.
            screens[i] = (ScreenModel)
                    ((DisplayNode) paths[i].getLastPathComponent()).whiteboardPeer();
            screens[i].addACLChangeListener(this);
        }

        screenNames = new String[screens.length];
        screenSizes = new Dimension[screens.length];
        for(int i = 0; i < screens.length; i++)
        {
            screenNames[i] = screens[i].getScreenName();
            screenSizes[i] = screens[i].getScreenSize();
        }

        screenSizePanel.populateScreenSize(screenSizes);

        int desiredWidth = 250;
        // Sizes the visible table to the header plus four rows; for example, a 20-pixel header and
        // 16-pixel rows give 84 pixels, and more rows scroll.
        int desiredHeight = screenNameTable.getTableHeader().getHeight() + 4*screenNameTable.getRowHeight();
        Dimension tableSize = new Dimension(desiredWidth, desiredHeight);
        screenNameTable.setPreferredScrollableViewportSize(tableSize);

        //set the colors of specific columns through a renderer
        IconRenderer renderer = new IconRenderer(this);
        // Looked up by header text, which works only because the column identifiers are those same
        // strings.
        TableColumn nameColumn = screenNameTable.getColumn(nameColumnHeaderText);
        nameColumn.setCellRenderer(renderer);
        TableColumn numberColumn = screenNameTable.getColumn(numberColumnHeaderText);
        numberColumn.setCellRenderer(renderer);

        // Done last, so the editors' enabled state matches the new set of screens.
        evaluateScreensAccess();
    }

    public boolean isSizeValid()
    {
        return screenSizePanel.isSizeValid();
    }

    /**
     * The editors are enabled if at least one screen allows canCreate; for example, three screens
     * with only one creatable still enable both the size panel and the table.
     */
    private void evaluateScreensAccess()
    {
        boolean canModify = false;
        for(int i = 0; i < screens.length; i++)
        {
            canModify |= screens[i].canCreate();
        }

        screenSizePanel.setEnabled(canModify);
        screenNameTable.setEnabled(canModify);
    }

    @Override
    public void setVisible(boolean visible)
    {
        // Shown screens get this listener while the panel is visible and lose it while hidden;
        // before any screens are loaded there is nothing to change.
        if(screens != null)
        {
            for(int i = 0; i < screens.length; i++)
            {
                if(visible)
                {
                    screens[i].addACLChangeListener(this);
                }
                else
                {
                    screens[i].removeACLChangeListener(this);
                }
            }
        }

        super.setVisible(visible);
    }

    public void onScreenSizePanelChange()
    {
        listener.onScreenPropertiesPanel();
    }

    public void onACLChange(ACLTerm aclTerm)
    {
        // Repainting matters for the accessible term because the renderer colour depends on
        // isCellEditable, which checks isAccessible. Every ACL change also re-evaluates canCreate
        // for the enabled state.
        if(aclTerm.getName().equals("accessible"))
        {
            screenNameTable.repaint();
        }

        evaluateScreensAccess();
    }

    /**
     * Measures each cell in the column by asking its renderer for a component and taking the
     * largest preferred width; rows without a renderer count as 0, and an empty table gives 0.
     */
    private int widestCellInColumn (JTable table, TableColumn column)
    {
        //find the preferred size of largest string for this column
        int columnIndex = column.getModelIndex ();
        int width = 0;
        int maxWidth  = 0;

        for (int rowIndex = 0; rowIndex < table.getRowCount (); rowIndex++)
        {
            TableCellRenderer renderer = table.getCellRenderer (rowIndex, columnIndex);
            if (renderer!= null)
            {
                Component comp =
                renderer.getTableCellRendererComponent (
                                    table, table.getValueAt (rowIndex, columnIndex),
                                    false, false, rowIndex, columnIndex);
                width = comp.getPreferredSize().width;
            }
            else
                width = 0;

            maxWidth  = Math.max (maxWidth , width);
        }
        return maxWidth ;

    }


    /**
     * Shared renderer for both columns: numbers are centred and names left-aligned, editable cells
     * are drawn black and read-only ones blue, and a null value is shown as empty text.
     */
    static class IconRenderer extends DefaultTableCellRenderer
    {
        private final ScreenPropertiesPanel panel;

        IconRenderer (ScreenPropertiesPanel panel)
        {
            this.panel = panel;
        }

         public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int row, int column)
         {
             super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                                                row, column);
             if (column == NUMBER_COLUMN)
                setHorizontalAlignment(SwingConstants.CENTER);
            else
                setHorizontalAlignment(SwingConstants.LEFT);

            if (table.isCellEditable(row, column))
                setForeground(Color.black);
            else
                setForeground(Color.blue);

             setText((value != null? value.toString(): ""));

             return this;
         }
    }

    public boolean updateScreens()
    {
        Dimension size = null;

        // Stopping an active edit first commits the text through setValueAt into screenNames, so a
        // name still being typed when OK or Apply is pressed is not lost.
        if(screenNameTable.isEditing())
        {
            TableCellEditor cellEditor = screenNameTable.getCellEditor();
            cellEditor.stopCellEditing();
        }

        for(int i = 0; i < screens.length; i++)
        {
            // Only screens with an object ID that are editable and allow canCreate are written;
            // others keep their values even if edited. Unlike isCellEditable, isAccessible is not
            // checked here.
            if((screens[i].getObjectID() != null)
               && (screens[i].isEditable())
               && screens[i].canCreate())
            {
                // The name is set only when it differs from the model's current name.
                if(!screenNames[i].equals(screens[i].getScreenName()))
                {
                    screens[i].setScreenName(screenNames[i]);
                }

                // ScreenSizePanel derives the new size from the screen's current size, and a null
                // result leaves the size unchanged.
                size = screenSizePanel.getSize(screens[i].getScreenSize());
                if(size != null)
                    screens[i].setScreenSize(size);
            }
        }

        // Always true in this code; callers treat true as a successful write.
        return true;
    }

    /**
     * Table model over the panel's screenNames and screens arrays. It reads them directly, so it
     * follows every call to populateScreens.
     */
    static class ScreenNameTableModel extends AbstractTableModel
    {
        private final ScreenPropertiesPanel panel;

        ScreenNameTableModel(ScreenPropertiesPanel panel)
        {
            this.panel = panel;
        }


        // **********************************************************************
        // The following methods override methods in AbstractTableModel
        // **********************************************************************

        /**
         * Get the number of rows in the data model.
         *
         * @return a count of the number of rows in the data model
         */

        public int getRowCount()
        {
            return panel.screenNames.length;
        }

        public int getColumnCount()
        {
            return(panel.TOTAL_COLUMNS);
        }

        /**
         * Compute the value to be displayed for a given cell in the table.
         *
         * @param row the row index of the cell
         * @param column the column index of the cell
         *
         * @return the value to be displayed.
         */

        public Object getValueAt(int row, int column)
        {
            try
            {
                switch(column)
                {
                    case NAME_COLUMN:

                        return panel.screenNames[row];

                    case NUMBER_COLUMN:
                        // Rows are shown 1-based, so row 0 displays 1.
                        return new Integer(row+1);

                    default:

                        return null;

                }//end of switch
            }//end of try
            catch(Exception ex)
            {
                // Any failure while reading, such as a row beyond the arrays, shows an empty cell
                // instead of throwing into the table.
                return null;
            }//end of catch
        }


        public void setValueAt(Object value, int row, int column)
        {
            if(column == NAME_COLUMN && value instanceof String)
            {
                // An empty name is rejected with an error dialog and the stored name stays as it
                // was. Only a non-empty name is stored and reported to the listener.
                if(((String)value).length() > 0)
                {
                    panel.screenNames[row] = (String) value;
                    panel.listener.onScreenPropertiesPanel();
                }
                else
                {
                    ModalDialog.showMessageDialog(panel.scrollPane,
                          panel.i18n.getString("ScreenPropertiesPanel.emptyName"),
                          panel.i18n.getString("ScreenPropertiesPanel.emptyNameTitle"),
                          JOptionPane.ERROR_MESSAGE);
                }

            }
        }

        public String getColumnName(int column)
        {
            switch(column)
            {
                case NUMBER_COLUMN:
                    return panel.numberColumnHeaderText;

                case NAME_COLUMN:
                    return panel.nameColumnHeaderText;
            }

            // Column identifiers come from here, so changing these strings also changes how
            // populateScreens finds the columns.
            return "unknown";
        }

        public Class getColumnClass(int column)
        {
            switch(column)
            {
                case NUMBER_COLUMN:
                    return Integer.class;

                case NAME_COLUMN:
                    return String.class;

            }

            return Object.class;
        }

        public boolean isCellEditable(int row, int column)
        {
            boolean editable = false;
            // Only the name column can be edited, and only for a screen that has an object ID, is
            // editable, accessible and allows canCreate; a screen without an object ID is never
            // editable.
            if(column == NAME_COLUMN && panel.screens[row].getObjectID() != null)
            {
                editable = panel.screens[row].isEditable()
                    && panel.screens[row].isAccessible()
                    && panel.screens[row].canCreate();
            }
            return editable;
        }
    }
}
