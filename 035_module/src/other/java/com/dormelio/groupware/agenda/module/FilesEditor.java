/*
 * Shows an Agenda's files in a three-column table and keeps the rows in step with the agenda's
 * add, remove and property events. Each row stores the same AgendaFile object in all three cells.
 * FileRenderer decides by column whether to draw the name and file icon, the formatted size or an
 * autoload dot. An optional AgendaValidator is asked for each file's problems while rendering, and
 * its listener repaints a file's row when a problem appears or goes away, so affected rows are
 * tinted. setAgenda and setValidator share the validator listener registration, which exists only
 * while both an agenda and a validator are set.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.groupware.agenda.AgendaItem;
import com.dormelio.groupware.agenda.AgendaUtils;
import com.dormelio.groupware.agenda.event.AgendaEvent;
import com.dormelio.groupware.agenda.event.AgendaListener;
import com.dormelio.groupware.agenda.module.event.AgendaValidatorEvent;
import com.dormelio.groupware.agenda.module.event.AgendaValidatorListener;
import com.dormelio.gui.swing.CTable;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.filechooser.FileView;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Table for editing Agenda files.
 */
class FilesEditor extends CTable
    implements AgendaListener
{
    /**
     * Even-row background, used both by the stripes in paintComponent and by the renderer.
     */
    private static final Color ALTERNATE_ROW_COLOR = new Color(237, 243, 254);

    private I18n i18n;
    private FileListModel fileListModel;
    private Agenda agenda;
    private AgendaValidator validator;
    /**
     * Both problem events find the file's row and fire an update, so the renderer asks the
     * validator again.
     */
    private AgendaValidatorListener validatorListener =
            new AgendaValidatorListener()
            {
                public void problemFound(AgendaValidatorEvent e)
                {
                    problemChanged(e);
                }

                public void problemResolved(AgendaValidatorEvent e)
                {
                    problemChanged(e);
                }

                private void problemChanged(AgendaValidatorEvent e)
                {
                    AgendaItem it = e.getItem();

                    if (it instanceof AgendaFile)
                    {
                        repaintFile((AgendaFile)it);
                    }
                }
            };
    private Color problemColor;
    /**
     * problemColor with the alpha given to setProblemColor; it fills problem cells, while
     * problemColor draws their edge lines.
     */
    private Color transparentProblemColor;

    public FilesEditor(I18n i18n)
    {
        this.i18n = i18n;

        // Not opaque, so the stripes painted in paintComponent show through below the last row.
        setOpaque(false);
        setRowHeight(18);
        setIntercellSpacing(new Dimension(0, 0));
        setProblemColor(Color.RED, 64);

        // The menu shortcut plus an arrow key is bound to the action name "none", which replaces
        // the table's own handling of these combinations.
        int shortcutMask =
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        InputMap imap = getInputMap();
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, shortcutMask), "none");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, shortcutMask), "none");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, shortcutMask), "none");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, shortcutMask), "none");

        Font f = getFont();
        if (Platform.getLAF() == 502)
        {
            setFont(f.deriveFont(f.getSize() - 1.0f));
        }

        fileListModel = new FileListModel();
        fileListModel.addColumn(
            i18n.getString(StringsProperties.FILESEDITOR_FILELISTNAME));
        fileListModel.addColumn("");
        fileListModel.addColumn("");
        setModel(fileListModel);

        JTableHeader hdr = getTableHeader();

        if (hdr != null)
        {
            hdr.setResizingAllowed(false);
            hdr.setReorderingAllowed(false);
        }

        // Equal minimum, preferred and maximum widths fix the size column at 75 pixels and the
        // autoload column at 20, while the name column takes the rest.
        TableColumn col = getColumnModel().getColumn(1);
        col.setMinWidth(75);
        col.setPreferredWidth(75);
        col.setMaxWidth(75);

        col = getColumnModel().getColumn(2);
        col.setMinWidth(20);
        col.setPreferredWidth(20);
        col.setMaxWidth(20);

        setDefaultRenderer(Object.class, new FileRenderer());
    }

    /**
     * A null color is ignored and the old colors are kept.
     */
    public void setProblemColor(Color problemColor, int alpha)
    {
        if (problemColor != null)
        {
            this.problemColor = problemColor;
            this.transparentProblemColor = new Color(problemColor.getRed(),
                                                     problemColor.getGreen(),
                                                     problemColor.getBlue(),
                                                     alpha);
            repaint();
        }
    }

    public Color getProblemColor()
    {
        return this.problemColor;
    }

    /**
     * Moves the listener from the old validator to the new one; with no agenda set nothing is
     * registered, and setAgenda adds it later.
     */
    public synchronized void setValidator(AgendaValidator validator)
    {
        if ((this.validator != null) && (agenda != null))
        {
            this.validator.removeAgendaValidatorListener(agenda,
                                                         validatorListener);
        }

        this.validator = validator;

        if ((validator != null) && (agenda != null))
        {
            validator.addAgendaValidatorListener(agenda, validatorListener);
        }
    }

    public Agenda getAgenda()
    {
        return agenda;
    }

    /**
     * Listeners come off the old agenda before the field changes, because removal needs the old
     * agenda; rows are then cleared and rebuilt, and a null agenda leaves the table empty.
     */
    public synchronized void setAgenda(Agenda agenda)
    {
        if (this.agenda != null)
        {
            this.agenda.removeAgendaListener(this);

            if (this.validator != null)
            {
                this.validator.removeAgendaValidatorListener(this.agenda,
                                                             validatorListener);
            }
        }

        fileListModel.setRowCount(0);

        this.agenda = agenda;

        if (agenda != null)
        {
            populate();

            // Rows are filled before listening starts, so no item event arrives before the initial
            // rows exist.
            agenda.addAgendaListener(this);

            if (this.validator != null)
            {
                this.validator.addAgendaValidatorListener(agenda,
                                                          validatorListener);
            }
        }
    }

    /**
     * Reads column 0 of each selected row in getSelectedRows order; the array is empty when
     * nothing is selected.
     */
    public AgendaFile[] getSelectedFiles()
    {
        int[]        rows = getSelectedRows();
        AgendaFile[] a    = new AgendaFile[rows.length];

        for (int i = 0; i < rows.length; i++)
        {
            a[i] = (AgendaFile)fileListModel.getValueAt(rows[i], 0);
        }

        return a;
    }

    private void populate()
    {
        for(int i = 0; i < agenda.getFileCount(); i++)
        {
            AgendaFile   file = agenda.getFile(i);
            Object[]     cells = new Object[3];

            cells[0] = file;
            cells[1] = file;
            cells[2] = file;

            fileListModel.addRow(cells);
        }
    }

    protected void processMouseEvent(MouseEvent e)
    {
        switch (e.getID())
        {
            // A press below the last row clears the selection and takes focus.
            case MouseEvent.MOUSE_PRESSED:
                if (rowAtPoint(e.getPoint()) == -1)
                {
                    clearSelection();
                    requestFocus();
                }
                break;
        }

        // On the popup gesture, the row under the pointer is selected unless it already is, so a
        // menu opened by mouse listeners acts on it while a multi-selection that contains it is
        // kept.
        if (e.isPopupTrigger())
        {
            Point pt  = e.getPoint();
            int   row = rowAtPoint(pt);

            if (row != -1)
            {
                Rectangle b = getCellRect(row, 0, false);

                if ((b.y <= pt.y) && (pt.y <= (b.y + b.height)))
                {
                    if (!isRowSelected(row))
                    {
                        setRowSelectionInterval(row, row);
                    }
                }
            }
        }

        super.processMouseEvent(e);
    }

    /**
     * Fills bands at y = 0, 2*rh, 4*rh and so on, behind rows 0, 2 and 4, to match the renderer;
     * with rh = 18 the bands are 0-18 and 36-54, and they continue past the last row.
     */
    protected void paintComponent(Graphics g)
    {
        g.setColor(ALTERNATE_ROW_COLOR);

        Dimension s  = getSize();
        int       rh = getRowHeight();

        for (int y = 0; y < s.height; y += 2 * rh)
        {
            g.fillRect(0, y, s.width, rh);
        }

        super.paintComponent(g);
    }

    /**
     * Finds the row by object identity and fires an update for that row only; a file with no row
     * is ignored.
     */
    private void repaintFile(AgendaFile file)
    {
        synchronized (fileListModel)
        {
            for (int i = 0; i < fileListModel.getRowCount(); i++)
            {
                if (fileListModel.getValueAt(i, 0) == file)
                {
                    fileListModel.updateRow(i);
                    break;
                }
            }
        }
    }

    // +---------------------------------------------------------------
    // | Agenda Listener
    // +---------------------------------------------------------------

    public void editorChanged(AgendaEvent e)
    {
    }

    public void agendaPropertyChanged(AgendaEvent e)
    {
    }

    /**
     * An index of -1 appends the row, and the new row joins the current selection instead of
     * replacing it.
     */
    public void itemAdded(AgendaEvent e)
    {
        AgendaItem it = e.getItem();

        if (it instanceof AgendaFile)
        {
            int row = e.getIndex();

            if (row == -1)
            {
                row = fileListModel.getRowCount();
            }

            Object[] cells = new Object[3];

            cells[0] = it;
            cells[1] = it;
            cells[2] = it;

            fileListModel.insertRow(row, cells);
            getSelectionModel().addSelectionInterval(row, row);
        }
    }

    /**
     * Removes the first row that holds this exact object.
     */
    public void itemRemoved(AgendaEvent e)
    {
        AgendaItem it = e.getItem();

        if (it instanceof AgendaFile)
        {
            synchronized (fileListModel)
            {
                for (int i = 0; i < fileListModel.getRowCount(); i++)
                {
                    if (fileListModel.getValueAt(i, 0) == it)
                    {
                        fileListModel.removeRow(i);
                        break;
                    }
                }
            }
        }
    }

    public void itemPropertyChanged(AgendaEvent e)
    {
        AgendaItem it = e.getItem();

        if (it instanceof AgendaFile)
        {
            AgendaFile file = (AgendaFile)it;
            String prop = e.getProperty();

            // Only name and autoload changes redraw the row here.
            if (prop.equals("name") || prop.equals("autoload"))
            {
                repaintFile(file);
            }
        }
    }

    public void timerStarted(AgendaEvent e)
    {
    }

    public void timerStopped(AgendaEvent e)
    {
    }

    public void transferAdded(AgendaEvent e)
    {
    }

    public void transferRemoved(AgendaEvent e)
    {
    }

    /**
     * Table model for the list of Agenda files.
     */
    private static class FileListModel extends DefaultTableModel
    {
        /**
         * No cell is editable, so no editor opens over the AgendaFile values.
         */
        public boolean isCellEditable(int row, int column)
        {
            return false;
        }

        /**
         * Fires an update without changing data, so the table re-renders the row.
         */
        public void updateRow(int row)
        {
            fireTableRowsUpdated(row, row);
        }
    }

    /**
     * The cell renderer for the file table.
     */
    private class FileRenderer extends DefaultTableCellRenderer
    {
        /**
         * Binary units: 1 KB = 1024 bytes and 1 MB = 1048576 bytes.
         */
        private static final double KB = 1024;
        private static final double MB = KB * KB;
        private static final double GB = MB * KB;

        private FileView fileView;
        /**
         * Extension to icon, so all files with one extension share the first icon found.
         */
        private HashMap iconCache = new HashMap();
        private NumberFormat format;
        private Icon autoloadIcon;
        /**
         * Problems of the cell prepared last, read by paint; one renderer instance serves every
         * cell.
         */
        private AgendaValidatorEvent[] problems;

        public FileRenderer()
        {
            CFileChooser ch = new CFileChooser();
            fileView = ch.getUI().getFileView(ch);

            format = NumberFormat.getNumberInstance();
            autoloadIcon = new AutoloadIcon();
        }

        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean selected,
            boolean focused,
            int row,
            int column)
        {
            // Cleared first, so a cell without problems never inherits the previous cell's tint.
            problems = null;
            super.getTableCellRendererComponent(table, value, selected,
                                                focused, row, column);

            // Selected cells keep the selection colors set by super; other cells follow the
            // even-row striping.
            if (!selected)
            {
                if (row % 2 == 0)
                {
                    setBackground(ALTERNATE_ROW_COLOR);
                }
                else
                {
                    setBackground(table.getBackground());
                }
            }

            // Always the no-focus border, so the focused cell is not outlined.
            setBorder(noFocusBorder);

            if (value instanceof AgendaFile)
            {
                AgendaFile file = (AgendaFile)value;

                switch (column)
                {
                    case 0:
                        setText(file.getName());
                        setIcon(getFileIcon(file.getPath()));
                        break;
                    case 1:
                        setText(formatSize(file.getSize()));
                        setIcon(null);
                        break;
                    case 2:
                        setText(null);
                        setIcon(file.isAutoload() ? autoloadIcon : null);
                        break;
                }

                if (FilesEditor.this.validator != null)
                {
                    this.problems =
                        FilesEditor.this.validator.getProblems(file);
                }
            }

            return this;
        }

        /**
         * Covers the cell with the translucent color, then draws solid top and bottom lines, so
         * the cells of a problem row form one outlined band.
         */
        public void paint(Graphics g)
        {
            super.paint(g);

            if (problems != null)
            {
                Dimension s = getSize();

                g.setColor(FilesEditor.this.transparentProblemColor);
                g.fillRect(0,
                           0,
                           s.width,
                           s.height);

                g.setColor(FilesEditor.this.problemColor);
                g.drawLine(0, 0, s.width - 1, 0);
                g.drawLine(0, s.height - 1, s.width - 1, s.height - 1);
            }
        }

        /**
         * Picks the largest unit the size reaches and resets the shared format's fraction digits
         * in each branch: 1572864 bytes gives 1.5 MB, 2048 gives 2 KB, and 1023 stays in bytes.
         */
        private String formatSize(long size)
        {
            String retval;

            if (size >= GB)
            {
                format.setMaximumFractionDigits(1);
                retval =
                    i18n.getString(
                        StringsProperties.FILESEDITOR_FILESIZEGIGABYTES,
                        new Object[] { format.format(size / GB) });
            }
            else if (size >= MB)
            {
                format.setMaximumFractionDigits(1);
                retval =
                    i18n.getString(
                    StringsProperties.FILESEDITOR_FILESIZEMEGABYTES,
                    new Object[] { format.format(size / MB) });
            }
            else if (size >= KB)
            {
                format.setMaximumFractionDigits(0);
                retval =
                    i18n.getString(
                    StringsProperties.FILESEDITOR_FILESIZEKILOBYTES,
                    new Object[] { format.format(size / KB) });
            }
            else
            {
                format.setMaximumFractionDigits(0);
                retval =
                    i18n.getString(
                    StringsProperties.FILESEDITOR_FILESIZEBYTES,
                    new Object[] { format.format(size) });
            }

            return retval;
        }

        private Icon getFileIcon(String path)
        {
            Icon ic;

            // A missing path gives no icon, and a name without an extension gives the generic file
            // icon.
            if (path == null || path.length() == 0)
            {
                ic = null;
            }
            else
            {
                String ext = AgendaUtils.parseFileName(path)[1];

                if (ext == null)
                {
                    ic = UIManager.getIcon("FileView.fileIcon");
                }
                else if ((ic = (Icon)iconCache.get(ext)) == null)
                {
                    File f = new File(path);

                    // An existing file is asked directly; otherwise an empty temporary file with
                    // the extension is created only to get the icon and is then deleted.
                    if (f.exists())
                    {
                        ic = fileView.getIcon(f);
                        iconCache.put(ext, ic);
                    }
                    else
                    {
                        // If the temporary file can't be created, null is returned and nothing is
                        // cached, so the next call tries again.
                        try
                        {
                            f = File.createTempFile("icon", "." + ext);
                            f.deleteOnExit();

                            ic = fileView.getIcon(f);
                            iconCache.put(ext, ic);
                            f.delete();
                        }
                        catch (IOException ex)
                        {
                            /* EOK */
                        }
                    }
                }
            }

            return ic;
        }
    }

    /**
     * The autoload marker: a 6-pixel filled green circle.
     */
    private static class AutoloadIcon implements Icon
    {
        private static final int SIZE = 6;
        private static final Color COLOR = new Color(116, 191, 113);

        public int getIconWidth()
        {
            return SIZE;
        }

        public int getIconHeight()
        {
            return SIZE;
        }

        /**
         * Turns on antialiasing on the given Graphics, cast to Graphics2D, so the small circle has
         * smooth edges.
         */
        public void paintIcon(Component component, Graphics g, int x, int y)
        {
            ((Graphics2D)g).setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

            g.setColor(COLOR);
            g.fillOval(x, y, SIZE, SIZE);
        }
    }
}
