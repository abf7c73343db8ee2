package com.dormelio.gui.swing;

import com.dormelio.platform.Platform;
import com.dormelio.util.ShortList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * CTable is a customized table that uses an upgraded table header, see
 * {@link CTableHeader}.
 * <p>
 * This class also allows autoscrolling of the table when drag-n-drop is
 * enabled over a table. Tables placed in JScrollPanes will automatically scroll
 * when the mouse is going below/above the viewport. However, this doesn't
 * happen with tables used outside of scroll panes. CTables do not have to be
 * in scroll panes to use the auto-scroll function.
 *
 * @see JTable
 */
public class CTable
        extends JTable
        implements SwingConstants, Autoscroll
{
    /** Indicates default alignment for the class. */
    public static final int ALIGN_NONE          = -1;

    /**
     * Shared boxed alignment values are stored in columnAlignments, so setting an alignment
     * allocates nothing new.
     */
    private static final Integer CENTER_KEY     = new Integer(CENTER);
    private static final Integer LEFT_KEY       = new Integer(LEFT);
    private static final Integer RIGHT_KEY      = new Integer(RIGHT);
    private static final Integer LEADING_KEY    = new Integer(LEADING);
    private static final Integer TRAILING_KEY   = new Integer(TRAILING);

    /** Mapping of column indices to alignment settings */
    private TreeMap columnAlignments = new TreeMap();

    /** HashMap used for linking the original and customized renders. */
    private HashMap rendererCache = new HashMap();

    /** Insets specifying autoscrolling boundaries. */
    private Insets autoscrollInsets = null;

    /**
     * Wraps a renderer so the column alignment is applied to whatever component it returns, on
     * every call.
     */
    private static class CTableCellRendererProxy
            implements TableCellRenderer
    {
        TableCellRenderer origRenderer;

        CTableCellRendererProxy(TableCellRenderer origRenderer)
        {
            this.origRenderer = origRenderer;
        }

        /**
         * Return the component that will be used to render the cell value. The
         * renderer will be from the cell's preferred renderer. This wrapping
         * method can be used to alter the value of the renderer after it's
         * been created. This works, for instance to change the horizontal
         * alignment of the value in the table cell.
         *
         * @param table the table receiving the renderer.
         * @param val the value to be rendered.
         * @param sel whether or not the value is selected.
         * @param focus whether or not the cell has the input focus.
         * @param row the row this value is being rendered in.
         * @param col the column this value is being rendered in.
         */
        public Component getTableCellRendererComponent(
                JTable table, Object val, boolean sel, boolean focus,
                int row, int col)
        {
            // A renderer hands out one component for many cells, so alignment must be set each
            // time. Otherwise one cell's alignment would carry over to the next cell painted.
            Component cmp = origRenderer.getTableCellRendererComponent(
                    table, val, sel, focus, row, col);

            if (table instanceof CTable) {
                int alignment = ((CTable)table).getColumnAlignment(col);
                if (alignment == ALIGN_NONE) {
                    // numbers align to the right, icons to the center,
                    // everything else to the left
                    if (val instanceof Number)
                        alignment = RIGHT;
                    else if (val instanceof Icon)
                        alignment = CENTER;
                    else
                        alignment = LEFT;
                }

                // Components that are neither labels nor buttons are returned unchanged.
                if (cmp instanceof JLabel)
                    ((JLabel)cmp).setHorizontalAlignment(alignment);
                else if (cmp instanceof AbstractButton)
                    ((AbstractButton)cmp).setHorizontalAlignment(alignment);
            }

            return cmp;
        }

        public String toString()
        {
            return super.toString() + " orig=" + origRenderer;
        }
    }


    /**
     * Creates a sorted table using the specified table data model. The table
     * uses default column model an selection model.
     *
     * @param dm table data model
     * @return sorted table
     */
    public static CTable createSortedTable(TableModel dm)
    {
        // The header is linked to the sorter only after the table exists, since the header comes
        // from the table.
        TableSorter sorter = new TableSorter(dm);
        CTable table = new CTable(sorter);
        sorter.setTableHeader(table.getTableHeader());
        return table;
    }

    /**
     * Creates a sorted table using the specified table data model and colmn
     * model. The table uses default selection model.
     *
     * @param dm table data model
     * @param cm table column model
     * @return sorted table
     */
    public static CTable createSortedTable(TableModel dm, TableColumnModel cm)
    {
        TableSorter sorter = new TableSorter(dm);
        CTable table = new CTable(sorter, cm);
        sorter.setTableHeader(table.getTableHeader());
        return table;
    }

    /**
     * Creates a sorted table using the specified table data model, colmn model
     * and selection model.
     *
     * @param dm table data model
     * @param cm table column model
     * @param sm selection model
     * @return sorted table
     */
    public static CTable createSortedTable(TableModel dm,
                                           TableColumnModel cm,
                                           ListSelectionModel sm)
    {
        TableSorter sorter = new TableSorter(dm);
        CTable table = new CTable(sorter, cm, sm);
        sorter.setTableHeader(table.getTableHeader());
        return table;
    }

    /**
     * Construct with a default table model.
     */
    public CTable()
    {
        init();
    }

    /**
     * Construct with a default table model of nRows by nColumns size.
     */
    public CTable(int nRows, int nCols)
    {
        super(nRows, nCols);
        init();
    }

    /**
     * Construct and call the setup methods.
     */
    public CTable(Object[][] rowData, Object[] colNames)
    {
        super(rowData, colNames);
        init();
    }


    /**
     * Construct and call the setup methods.
     *
     * @param dm The table model to use.
     */
    public CTable(TableModel dm)
    {
        super(dm);
        init();
    }

    /**
     * Construct and call the setup methods.
     */
    public CTable(TableModel dm, TableColumnModel cm)
    {
        super(dm, cm);
        init();
    }

    /**
     * Construct and call the setup methods.
     */
    public CTable(TableModel dm,
                  TableColumnModel cm, ListSelectionModel sm)
    {
        super(dm, cm, sm);
        init();
    }

    /**
     * Construct and call the setup methods.
     */
    public CTable(Vector rowData, Vector colNames)
    {
        super(rowData, colNames);
        init();
    }

    /**
     * Implementation of autoscrolling related nethods. { @inheritDoc }
     */
    public void autoscroll(Point pt)
    {
        // Does nothing until setAutoscrollInsets has supplied insets, and nothing while
        // autoscrolls are turned off.
        if (pt != null && autoscrollInsets != null && getAutoscrolls()) {
            // visible rectangle of the table
            Rectangle rect;

            // if the table is in the scroll pane, use the viewport to figure
            // out its visible area, otherwise determine the visible area as
            // from the bounds of the table's parent that intersect with its own bounds
            if (getParent() instanceof JViewport)
                rect = ((JViewport)getParent()).getViewRect();
            else {
                // Example: a 300x500 table at (10,-40) in a 200x100 parent gives the intersection
                // (10,0,190,100). Translating by (-10,40) yields (0,40,190,100), the visible part
                // in table coordinates.
                rect = new Rectangle(getParent().getSize()).intersection(getBounds());
                rect.translate(-getX(), -getY());
            }

            // determin the indexes of the cell the drag mouse is currently over
            int row = rowAtPoint(pt);
            // A drag point over no cell, such as below the last row, stops the scroll here.
            int col = columnAtPoint(pt);
            if (row < 0 || col < 0)
                return;

            // move the cell index one step towards the viewport edge the
            // mouse cursor is close to
            if (pt.x < rect.x + autoscrollInsets.left)
                col -= 1;
            else if (pt.x > rect.x + rect.width - autoscrollInsets.right)
                col += 1;
            // Each call moves at most one row and one column. Drag and drop calls autoscroll
            // repeatedly while the pointer stays inside the border area.
            if (pt.y < rect.y + autoscrollInsets.top)
                row -= 1;
            else if (pt.y > rect.y + rect.height - autoscrollInsets.bottom)
                row += 1;
            // Stepping before the first row or column stops the scroll instead of clamping.
            if (row < 0 || col < 0)
                return;

            // adjusted cell indexes cannot point past the last index
            if (row >= getRowCount() || col >= getColumnCount())
                    return;

            // the scroll rect aligned withte adjusted cell and column
            // bondaries
            rect = getCellRect(row, col, true);

            // do the scroll using the adjusted cell index
            if (!rect.isEmpty())
                scrollRectToVisible(rect);
        }
    }

    /**
     * Return infomation on autoscrollable region in the view. The insets
     * represents the table bounds that are 'outside' of the autoscroll
     * boundary.
     *
     * @return The inset to use for autoscroll test point calculation.
     */
    public Insets getAutoscrollInsets()
    {
        // result is aligned wit hthe table inset
        Insets result = new Insets(0, 0, 0, 0);

        // no autoscrolling allowed
        if (autoscrollInsets == null || !getAutoscrolls())
            return result;

        // no autoscroll boundaries set
        if (result.equals(autoscrollInsets))
            return result;

        // same reason as for auroscroll()
        Rectangle rect;
        if (getParent() instanceof JViewport)
            rect = ((JViewport)getParent()).getViewRect();
        else {
            rect = new Rectangle(getParent().getSize()).intersection(getBounds());
            rect.translate(-getX(), -getY());
        }
        // Shrinking the visible rectangle by the configured insets gives the inner area where
        // dragging does not scroll.
        rect.x += autoscrollInsets.left;
        rect.y += autoscrollInsets.top;
        rect.width -= autoscrollInsets.left + autoscrollInsets.right;
        rect.height -= autoscrollInsets.top + autoscrollInsets.bottom;

        // calculate insets
        result.left = rect.x;
        // Example: a 300x500 table with visible area (0,40,190,100) and insets of 10 on every side
        // has inner area (10,50,170,80). That gives left 10, top 50, right 300-10-170=120 and
        // bottom 500-50-80=370.
        result.top = rect.y;
        result.right = getWidth() - rect.x - rect.width;
        result.bottom = getHeight() - rect.y - rect.height;

        return result;
    }

    /**
     * Configure the autoscroll insets for the table.
     *
     * @param insets The insets that specify the autoscrolling boundaries.
     */
    public void setAutoscrollInsets(Insets insets)
    {
        autoscrollInsets = insets;
    }

    /**
     * Get the table column alignment. Possible alignment values are
     * -1 (default), {@link #LEFT}, {@link #RIGHT}, {@link #CENTER},
     * {@link #LEADING} and {@link #TRAILING}. The default is right-justified
     * for Number cells, centered for Icon cells and left-justified otherwise.
     *
     * @param colIdx The column index to get the alignment of.
     */
    public int getColumnAlignment(int colIdx)
    {
        // Columns are keyed by the index cast to short, matching the range setColumnAlignment
        // accepts.
        Number alignment = (Number)columnAlignments.get(
                ShortList.get((short)colIdx));
        if (alignment != null)
            return alignment.intValue();
        return ALIGN_NONE;
    }

    /**
     * Configure a column's alignment. Possible alignment values are
     * -1 (default), {@link #LEFT}, {@link #RIGHT}, {@link #CENTER},
     * {@link #LEADING} and {@link #TRAILING}. The default is right-justified
     * for Number cells, centered for Icon cells and left-justified otherwise.
     *
     * @param colIdx The column index to set alignment for.
     * @param alignment The alignment to set columns to.
     */
    public void setColumnAlignment(int colIdx, int alignment)
    {
        // The upper bound exists because keys are stored as short, and larger indices would wrap
        // to negative values.
        if (colIdx < 0 || colIdx > Short.MAX_VALUE)
            throw new IllegalArgumentException("Invalid column index: " +
                    colIdx);

        Integer        value = null;

        switch (alignment) {
            case ALIGN_NONE:
                // ALIGN_NONE removes the entry instead of storing it, so the proxy falls back to
                // value-based alignment.
                value = null;
                break;

            case LEFT:
                value = LEFT_KEY;
                break;

            case RIGHT:
                value = RIGHT_KEY;
                break;

            case CENTER:
                value = CENTER_KEY;
                break;

            case LEADING:
                value = LEADING_KEY;
                break;

            case TRAILING:
                value = TRAILING_KEY;
                break;

            default:
                throw new IllegalArgumentException("Invalid alignment: " +
                        alignment);
        }

        if (value != null)
            columnAlignments.put(ShortList.get((short)colIdx), value);
        else
            columnAlignments.remove(ShortList.get((short)colIdx));
    }

    /**
     * Return a cell rendrer component wrapper. The cell renders provided from
     * the table cell's configured preferred renderer will shared as one of a
     * kind for each unique renderer but wrapped so that the CTable
     * wrapped renderer can process additional parameters.
     *
     * @param row The row the renderer is being used in.
     * @param col the column index for the renderer.
     * @return The table renderer to use.
     */
    public TableCellRenderer getCellRenderer(int row, int col)
    {
        TableCellRenderer renderer = super.getCellRenderer(row, col);
        // One proxy is created per distinct renderer on first use. Entries are never removed, so
        // the map keeps every renderer this table has returned.
        TableCellRenderer result = (TableCellRenderer)rendererCache.get(renderer);
        if (result == null) {
            result = new CTableCellRendererProxy(renderer);
            rendererCache.put(renderer, result);
        }
        return result;
    }

    /**
     * Return the minimum and maximum size of the column preferred size over
     * every row in the column. This doesn't include the column name.
     *
     * @param colIdx Column to get range for.
     * @param min Min dimensions, null is ignored.
     * @param max Max dimensions, null is ignored.
     */
    public void getColumnWidthRange(int colIdx, Dimension min, Dimension max)
    {
        TableColumn col = getColumnModel().getColumn(colIdx);
        TableModel model = getModel();
        TableCellRenderer renderer = col.getCellRenderer();
        Dimension cellSpacing = getIntercellSpacing();

        // The start values act as sentinels. If no row yields a size, min stays at
        // Integer.MAX_VALUE and max at -1.
        if (min != null) {
            min.width = Integer.MAX_VALUE;
            min.height = Integer.MAX_VALUE;
        }
        if (max != null) {
            max.width = -1;
            max.height = -1;
        }

        Component cmp;
        Object val;
        for (int ix=0; ix<getRowCount(); ix++) {
            renderer = getCellRenderer(ix, colIdx);
            // Rows with no renderer, a null value or no component are skipped and don't affect the
            // range.
            if (renderer == null)
                continue;

            val = model.getValueAt(ix, col.getModelIndex());
            if (val == null)
                continue;

            cmp = renderer.getTableCellRendererComponent(
                    this, val, false, false, ix, colIdx);

            if (cmp == null)
                continue;

            Dimension size = null;
            if (cmp instanceof JComponent)
                size = ((JComponent)cmp).getPreferredSize();
            else
                size = cmp.getSize();
            if (size == null)
                continue;

            // Each measured size includes the intercell spacing.
            size.width += cellSpacing.width;
            size.height += cellSpacing.height;

            if (min != null) {
                if (size.width < min.width)
                    min.width = size.width;
                if (size.height < min.height)
                    min.height = size.height;
            }
            if (max != null) {
                if (size.width > max.width)
                    max.width = size.width;
                if (size.height > max.height)
                    max.height = size.height;
            }
        }
    }

    /**
     * Return the preferred size of a column header, including room for the
     * header title, icon, sort indicator and cell spacing.
     *
     * @param colIdx The column index.
     */
    public Dimension getColumnHeaderPreferredSize(int colIdx)
    {
        Dimension result = null;

        TableColumn col = getColumnModel().getColumn(colIdx);
        TableCellRenderer headerRenderer = col.getHeaderRenderer();
        if (headerRenderer == null)
            headerRenderer = getTableHeader().getDefaultRenderer();

        Object heading = col.getHeaderValue();
        Component cmp = headerRenderer.getTableCellRendererComponent(
                this, heading, false, false, 0, colIdx);
        if (cmp instanceof JComponent)
            result = ((JComponent)cmp).getPreferredSize();
        else
            result = cmp.getSize();

        int calcWidth = 0;
        FontMetrics fm = cmp.getFontMetrics(cmp.getFont());
        String colTitle = getModel().getColumnName(col.getModelIndex());
        // Each part that is present counts at least one pixel, even if it measures zero.
        if (colTitle != null)
            calcWidth += Math.max(1, fm.stringWidth(colTitle));

        Icon colIcon = null;
        int colGap = 0;
        if (cmp instanceof JLabel) {
            colIcon = ((JLabel)cmp).getIcon();
            colGap = ((JLabel)cmp).getIconTextGap();
        }
        if (colIcon != null) {
            // Example: a 40 pixel title, a 16 pixel icon and a 4 pixel gap give 60. The larger of
            // this and the renderer's preferred width is kept.
            calcWidth += Math.max(1, colIcon.getIconWidth());
            if (colTitle != null)
                calcWidth += Math.max(1, colGap);
        }
        if (calcWidth > result.width)
            result.width = calcWidth;

        TableSorter sorter = TableSorter.getSorter(this);
        // A sortable column gets room for the sort icon plus 2 pixels, so an 8 pixel icon takes 60
        // to 70.
        if (sorter != null && sorter.isColumnAllowed(col.getModelIndex())) {
            Dimension iconSize = sorter.getHeaderIconSize();
            result.width += iconSize.width + 2;
            if (result.height < iconSize.height)
                result.height = iconSize.height;
        }

        Dimension cellSpacing = getIntercellSpacing();
        // Negative spacing is treated as zero, and 2 extra pixels pad every header. With the (0,1)
        // spacing set in init, 70 becomes 72 wide and the height grows by 1.
        result.width += Math.max(0, cellSpacing.width) + 2;
        result.height += Math.max(0, cellSpacing.height);

        return result;
    }

    /**
     * Do behind the scenes init of the customized table.
     */
    private void init()
    {
        // set the customized table header to the table
        setTableHeader(new CTableHeader(columnModel));

        // One pixel between rows and none between columns.
        setIntercellSpacing(new Dimension(0, 1));
        setShowGrid(false);

        // reset the forward and backward traversal keys and disable the
        // ancestor bindings for enter and ctrl-slash
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        // Null makes these traversal keys inherited from the parent container instead of set on
        // the table.
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        InputMap imap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Binding to the name "null" in this map shadows the look and feel's entries for Enter and
        // Ctrl+/.
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "null");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, InputEvent.CTRL_MASK), "null");
    }

    /**
     * Paint the table and extend the vertical grid lines below the last row.
     *
     * @param g Graphics area to paint to.
     */
    protected void paintComponent(Graphics g)
    {
        paintComponent(g, true);
    }


    /**
     * Paint the table, optionally extending the vertical grid lines below
     * the last row.
     */
    protected void paintComponent(Graphics g, boolean paintExtended)
    {
        super.paintComponent(g);
        if (paintExtended)
            paintExtendedGridLines(g);
    }


    /**
     * Draw the vertical grid lines in the area below the last row.
     */
    protected void paintExtendedGridLines(Graphics g)
    {
        Dimension s = getSize();
        int rh = getRowHeight();
        int n = getRowCount();
        // The empty area starts where uniform-height rows end: 20 rows of 16 pixels end at y=320.
        int th = n * rh;
        // init turns the grid off, so these lines appear only after vertical lines are turned back
        // on.
        if (th < s.height && getShowVerticalLines()) {

            g.setColor(getGridColor());
            TableColumnModel cm = getColumnModel();
            n = cm.getColumnCount();
            TableColumn col;
            int y = th, x = 0;
            for (int i=0; i<n; i++) {
                col = cm.getColumn(i);
                x += col.getWidth();
                // Lines sit on the last pixel of each column, like the table's own grid. Widths
                // 50, 80 and 70 give x=49, 129 and 199.
                g.drawLine(x-1, y, x-1, s.height);
            }
        }
    }

    /**
     * Configure the scroll pane. Install the plain upper right corner if
     * there is none, fill the viewport with the table's background and
     * clear the selection when the empty viewport area is clicked.
     */
    protected void configureEnclosingScrollPane()
    {
        super.configureEnclosingScrollPane();

        Container p = getParent();
        if (p instanceof JViewport) {
            Container gp = p.getParent();
            if (gp instanceof JScrollPane) {

                // Make certain we are the viewPort's view and not, for
                // example, the rowHeaderView of the scrollPane - an
                // implementor of fixed columns might do this.
                JScrollPane scrollPane = (JScrollPane)gp;
                JViewport viewport = scrollPane.getViewport();
                // The scroll pane is also left alone when its viewport has no view.
                if (viewport == null || viewport.getView() != this)
                    return;

                // An existing corner is kept.
                if (scrollPane.getCorner("UPPER_RIGHT_CORNER") == null)
                    scrollPane.setCorner("UPPER_RIGHT_CORNER", createCorner());

                // The vprt's background default color comes from the scrollpane's
                // background color which is wrong. The component was suppose to be
                // filled with the table's color as the table is filling it with
                // its color, but there is a gap - this kludges around that.
                JViewport vprt = scrollPane.getViewport();
                Color bg = vprt.getBackground();
                // Only a null or look and feel background is replaced, so a color set by the
                // application survives.
                if (bg == null || bg instanceof UIResource)
                    vprt.setBackground(getBackground());

                vprt.addMouseListener(new MouseAdapter()
                {
                    public void mousePressed(MouseEvent ev)
                    {
                        // A press in the empty viewport area still moves focus to the table.
                        requestFocus();
                    }

                    public void mouseReleased(MouseEvent ev)
                    {
                        // Releasing in the empty area clears the selection and cancels any edit in
                        // progress, discarding its value.
                        clearSelection();

                        // Cancel any editing
                        CellEditor ed = getCellEditor();
                        if (ed != null)
                            ed.cancelCellEditing();
                    }
                });

                if (Platform.getLAF() == Platform.LAF_AQUA) {
                    // Add a margin only if the border was installed by the
                    // look and feel.
                    Border brdr = scrollPane.getBorder();
                    // Once wrapped, the border is a compound border and no longer a UIResource, so
                    // repeat calls add no further margins.
                    if (brdr instanceof UIResource) {
                        // A null background lets the scroll pane take its parent's background.
                        scrollPane.setBackground(null);
                        scrollPane.setBorder(
                                BorderFactory.createCompoundBorder(
                                BorderFactory.createEmptyBorder(2, 2, 2, 2),
                                brdr));
                    }
                }
            }
        }
    }


    /**
     * Create a corner for the table if we need one. The default is extend the
     * unused area in the scroll pane.
     */
    protected Component createCorner()
    {
        return new Corner();
    }

    /**
     * Upper right corner styled like the table header.
     */
    private class Corner
            extends JComponent
    {
        public Corner()
        {
            setForeground(UIManager.getColor("TableHeader.foreground"));
            setBackground(UIManager.getColor("TableHeader.background"));
            setFont(UIManager.getFont("TableHeader.font"));

            // No header border for one particular LAF and OS combination
            if (Platform.getLAF() != Platform.LAF_WINDOWS ||
                    Platform.getOS() != 405)
                setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        }
    }
}
