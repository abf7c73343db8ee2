/*
 * Shows an agenda's files in a read-only, three-column Swing table: name with the platform file
 * icon, size on disk, and an autoload dot. setAgenda clears the rows and detaches from the
 * previous agenda. For a non-null agenda it fills one row per file and then listens, so later
 * itemAdded, itemRemoved and itemPropertyChanged events keep the rows in step. Every row holds the
 * same AgendaFile in all three cells. FileRenderer chooses what to draw by column index, and rows
 * are found again by identity on column 0. Striped backgrounds come from both paintComponent and
 * the renderer, with the same color and even-row rule.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.groupware.agenda.AgendaItem;
import com.dormelio.groupware.agenda.event.AgendaEvent;
import com.dormelio.groupware.agenda.event.AgendaListener;
import com.dormelio.gui.swing.CTable;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.NumberFormat;

import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileView;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

class FilesEditor extends CTable implements AgendaListener
{
    /** Color used for alternate rows. */
    private static final Color ALTERNATE_ROW_COLOR = new Color(237, 243, 254);
    
    /** I18n for this object */
    private I18n i18n;
    /** Table model for file list */
    private FileListModel fileListModel;
    /** Agenda being displayed */
    private Agenda agenda;

    /** Creates and initializes this component. */
    public FilesEditor(I18n i18n)
    {
        // Also read by FileRenderer.formatSize through its editor reference to build the size
        // strings.
        this.i18n = i18n;
        // Non-opaque so Swing's background fill does not cover the stripes that paintComponent
        // draws before the table paints itself.
        setOpaque(false);
        // This height also sets the stripe spacing in paintComponent: with 18, stripes start at y
        // = 0, 36, 72 and so on.
        setRowHeight(18);
        
        // Disable the menu-shortcut arrow key bindings
        int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        // The plain getInputMap() is the WHEN_FOCUSED map, so these bindings apply only while the
        // table has focus.
        InputMap imap = getInputMap();
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, shortcutMask), "none");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, shortcutMask), "none");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, shortcutMask), "none");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, shortcutMask), "none");
        
        Font font = getFont();
        // The font is one point smaller only when the look-and-feel id equals 502.
        if (Platform.getLAF() == 502)
            setFont(font.deriveFont(font.getSize() - 1f));

        // Set up and initialize the file list
        fileListModel = new FileListModel();
        // Column order must match the renderer's switch: 0 is name and icon, 1 is size, 2 is
        // autoload. Only column 0 gets a header title.
        fileListModel.addColumn(i18n.getString("FilesEditor.fileListName"));
        fileListModel.addColumn("");
        fileListModel.addColumn("");
        setModel(fileListModel);
        
        // Lock down the table header
        JTableHeader hdr = getTableHeader();
        if (hdr != null)
        {
            hdr.setResizingAllowed(false);
            hdr.setReorderingAllowed(false);
        }
        
        // Set up column widths and renderers
        TableColumn col = getColumnModel().getColumn(1);
        // Equal min, preferred and max widths fix column 1 at 75 pixels and column 2 at 20, so
        // column 0 takes all remaining width.
        col.setMinWidth(75);
        col.setPreferredWidth(75);
        col.setMaxWidth(75);
        col = getColumnModel().getColumn(2);
        col.setMinWidth(20);
        col.setPreferredWidth(20);
        col.setMaxWidth(20);
        // Registering for Object.class covers every cell, because DefaultTableModel reports Object
        // as each column's class.
        setDefaultRenderer(Object.class, new FileRenderer(this));
    }

    /** Returns the agenda being displayed */
    public Agenda getAgenda()
        { return agenda; }

    /** Sets the agenda being displayed */
    public synchronized void setAgenda(Agenda agenda)
    {
        // Detach from the old agenda, if any
        if (this.agenda != null)
            this.agenda.removeAgendaListener(this);

        // Clear the file list
        fileListModel.setRowCount(0);

        // populate reads this field, so the assignment must come before it.
        this.agenda = agenda;

        // If the agenda is not null, populate this viewer
        // and attach to the agenda
        if (agenda != null)
        {
            // Rows are filled before the listener is attached, so later events act only on rows
            // that already exist.
            populate();
            agenda.addAgendaListener(this);
        }
    }
    
    /** Returns the files selected in the list */
    public AgendaFile[] getSelectedFiles()
    {
        // Returns an empty array when nothing is selected; files come back in the order
        // getSelectedRows gives.
        int[] rows = getSelectedRows();
        AgendaFile[] files = new AgendaFile[rows.length];
        
        for (int i = 0; i < rows.length; i++)
            files[i] = (AgendaFile)fileListModel.getValueAt(rows[i], 0);
        
        return files;
    }

    /** Populates the agenda file list. */
    private void populate()
    {
        AgendaFile file;

        for (int i = 0; i < agenda.getFileCount(); i++)
        {
            file = agenda.getFile(i);
            // The same file object goes into all three cells, and the renderer decides per column
            // what to show.
            fileListModel.addRow(new Object[]{ file, file, file });
        }
    }

    /**
     * A press outside any row, such as the empty area below the last row, clears the selection and
     * takes focus. It returns without calling super, so the table's own mouse handling never sees
     * that press. Every other event passes through unchanged.
     */
    protected void processMouseEvent(MouseEvent e)
    {
        switch (e.getID())
        {
            case MouseEvent.MOUSE_PRESSED:
            {
                // Deselect all items and give us the focus if the click
                // wasn't on any of the items
                if (rowAtPoint(e.getPoint()) == -1)
                {
                    clearSelection();
                    requestFocus();
                    return;
                }
            }
        }

        super.processMouseEvent(e);
    }
    
    protected void paintComponent(Graphics g)
    {
        g.setColor(ALTERNATE_ROW_COLOR);
        Dimension s = getSize();
        int rh = getRowHeight();
        // Fills every other row band across the whole height, including space below the last row,
        // to match the renderer's even-row color.
        for (int y = 0; y < s.height; y += 2 * rh)
            g.fillRect(0, y, s.width, rh);
        
        super.paintComponent(g);
    }
    
    /**
     * Only item events matter to this list; the other listener methods do nothing.
     */
    public void editorChanged(AgendaEvent e) { }
    public void agendaPropertyChanged(AgendaEvent e) { }

    /** Called when an item (page or file) is added to the agenda. */
    public void itemAdded(AgendaEvent e)
    {
        AgendaItem item = e.getItem();

        // Items that are not AgendaFile, such as pages, are ignored.
        if (item instanceof AgendaFile)
        {
            fileListModel.addRow(new Object[]{ item, item, item });
            
            // Select the new row
            int row = fileListModel.getRowCount() - 1;
            // addSelectionInterval adds to the current selection rather than replacing it, so
            // several newly added files all stay selected.
            getSelectionModel().addSelectionInterval(row, row);
        }
    }

    /** Called when an item (page or file) is removed from the agenda. */
    public void itemRemoved(AgendaEvent e)
    {
        AgendaItem item = e.getItem();

        if (item instanceof AgendaFile)
        {
            // Locks the model object, so this removal and the update loop in itemPropertyChanged
            // cannot interleave. setAgenda locks this component instead, not the model.
            synchronized (fileListModel)
            {
                // Find the row index of the file and remove it
                for (int i = 0; i < fileListModel.getRowCount(); i++)
                {
                    // Matches by identity, not equals, and removes only the first matching row.
                    if (fileListModel.getValueAt(i, 0) == item)
                    {
                        fileListModel.removeRow(i);
                        break;
                    }
                }
            }
        }
    }

    /** Called when an item property (page or file) changes. */
    public void itemPropertyChanged(AgendaEvent e)
    {
        AgendaItem item = e.getItem();

        if (item instanceof AgendaFile)
        {
            AgendaFile file = (AgendaFile)item;
            String prop = e.getProperty();

            // Only name and autoload changes trigger a repaint; other properties leave the row as
            // drawn.
            if (prop.equals("name") || prop.equals("autoload"))
            {
                synchronized (fileListModel)
                {
                    // Find the row index of the file and update the row
                    for (int i = 0; i < fileListModel.getRowCount(); i++)
                    {
                        if (fileListModel.getValueAt(i, 0) == file)
                        {
                            // The cell already holds the changed file object, so firing an update
                            // is enough for the renderer to re-read its name and autoload flag.
                            fileListModel.updateRow(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    public void timerStarted(AgendaEvent e) { }
    public void timerStopped(AgendaEvent e) { }
    public void transferAdded(AgendaEvent e) { }
    public void transferRemoved(AgendaEvent e) { }

    /** Table model for stored files */
    private static class FileListModel extends DefaultTableModel
    {
        /**
         * Returning false for every cell stops a double-click from opening an editor.
         */
        public boolean isCellEditable(int row, int column)
            { return false; }
            
        public void updateRow(int row)
        {
            fireTableRowsUpdated(row, row);
        }
    }
    
    /** Paints an icon representing files set to autoload */
    private static class AutoloadIcon implements Icon
    {
        private static final int SIZE = 6;
        /**
         * Draws a 6-pixel filled circle in this green.
         */
        private static final Color COLOR = new Color(116, 191, 113);
        
        public int getIconWidth()
        {
            return SIZE;
        }

        public int getIconHeight()
        {
            return SIZE;
        }
        
        public void paintIcon(Component component, Graphics g, int x, int y)
        {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(COLOR);
            g.fillOval(x, y, SIZE, SIZE);
        }
    }

    /** Renderer for stored file list objects */
    private static class FileRenderer extends DefaultTableCellRenderer
    {
        /**
         * Kept as doubles so the divisions in formatSize give fractional results instead of
         * truncating.
         */
        private static final double KB = 1024;
        private static final double MB = KB * KB;
        private static final double GB = MB * KB;

        private FileView fileView;
        private NumberFormat format;
        private Icon autoloadIcon;
        private final FilesEditor editor;

        public FileRenderer(FilesEditor editor)
        {
            this.editor = editor;
            CFileChooser ch = new CFileChooser();
            // Takes the file view from a chooser's UI, so the icons match those the look and feel
            // shows in file dialogs.
            fileView = ch.getUI().getFileView(ch);
            format = NumberFormat.getNumberInstance();
            autoloadIcon = new AutoloadIcon();
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean selected, boolean focused, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, selected, focused,
                row, column);
            
            // Selected cells keep the selection colors set by super; unselected even rows get the
            // stripe color to match paintComponent.
            if (! selected)
            {
                if (row % 2 == 0)
                    setBackground(ALTERNATE_ROW_COLOR);
                else
                    setBackground(table.getBackground());
            }

            // Always uses the no-focus border, so the focused cell is drawn like any other.
            setBorder(noFocusBorder);

            if (value instanceof AgendaFile)
            {           
                AgendaFile file = (AgendaFile)value;
                File f = null;
                
                String path = file.getPath();
                // A null path leaves f null, giving no icon in column 0 and no size text in column
                // 1.
                if (path != null) f = new File(path);

                switch (column)
                {
                    case 0: // file info
                        setText(file.getName());
                        setIcon(f != null ? fileView.getIcon(f) : null);
                        break;
                    case 1: // file length
                        String txt = null;
                        // File.length returns 0 for a missing file, so a vanished file shows as 0
                        // bytes.
                        if (f != null)
                            txt = formatSize(f.length());
                            
                        setText(txt);
                        setIcon(null);
                        
                        break;
                    case 2: // autoload
                        setText(null);
                        setIcon(file.isAutoload() ? autoloadIcon : null);
                        
                        break;
                }
            }

            return this;
        }

        private String formatSize(long size)
        {
            // The shared NumberFormat is changed on each call, so every branch sets its own
            // fraction digits. For example, 1,572,864 bytes is at least MB and shows as 1.5 in
            // megabytes. 2,500 bytes divides to about 2.44 and, with no fraction digits, shows as
            // 2 in kilobytes.
            if (size >= GB)
            {
                format.setMaximumFractionDigits(1);
                return editor.i18n.getString("FilesEditor.fileSizeGigabytes",
                    format.format(size / GB));
            }
            else if (size >= MB)
            {
                format.setMaximumFractionDigits(1);
                return editor.i18n.getString("FilesEditor.fileSizeMegabytes",
                    format.format(size / MB));
            }
            else if (size >= KB)
            {
                format.setMaximumFractionDigits(0);
                return editor.i18n.getString("FilesEditor.fileSizeKilobytes",
                    format.format(size / KB));
            }
            else
            {
                format.setMaximumFractionDigits(0);
                return editor.i18n.getString("FilesEditor.fileSizeBytes",
                    format.format(size));
            }
        }
    }
}
