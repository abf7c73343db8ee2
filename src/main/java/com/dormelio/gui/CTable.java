package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import com.dormelio.util.MacMouseListenerSelectProxy;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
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
import javax.swing.plaf.TableUI;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table widget with a couple of tiny but annoying bugs fixed, plus some handy
 * extensions.
 *
 * The extensions include:
 * <ul>
 * <li>A method for setting per-column alignments (which get vectored into a
 * cell-renderer proxy).</li>
 * <li>A method for computing preferred and limit column widths for a specific
 * column.</li>
 * <li>Convenience methods to create auto-sorting tables.</li>
 * </ul>
 */
public class CTable extends JTable
      implements SwingConstants
{
   public static final int ALIGN_NONE = -1;

   /**
    * Key values for column alignment.
    *
    */
   private static final Integer CENTER_KEY = new Integer(CENTER);

   private static final Integer LEFT_KEY = new Integer(LEFT);

   private static final Integer RIGHT_KEY = new Integer(RIGHT);

   private static final Integer LEADING_KEY = new Integer(LEADING);

   private static final Integer TRAILING_KEY = new Integer(TRAILING);

   /**
    * Implementation names for MouseListener objects that are expected to
    * implement "selection anywhere" behavior. One of these is used depending on
    * the JRE version.
    *
    */
   private static final String METAL_MOUSE_LISTENER = "javax.swing.plaf.basic.BasicTableUI$MouseInputHandler";

   private static final String AQUA_14_MOUSE_LISTENER = "apple.laf.AquaTableUI$MouseInputHandler";

   private static final String AQUA_13_MOUSE_LISTENER = "com.apple.mrj.swing.MacTableUI$MouseInputHandler";

   /**
    * Set to true if we're running under OS X and want to use a mouse listener
    * tail-patch, set to false otherwise.
    * 
    */
   private static final boolean useProxy = Platform.getPlatform() == Platform.PLATFORM_MACINTOSH;

   /**
    * Mouse listener tail-patch to emulate default JTable behavior under OS X
    * with Metal L&F.
    * 
    */
   private MacMouseListenerSelectProxy proxyMouseListener;

   /**
    * Set to true iff we're inside of a setUI() call.
    * 
    */
   private boolean inSetUI;

   /**
    * Stores a per-column alignment spec in the form of a mapping between a
    * column number (zero-based) and the associated setting from among LEFT,
    * CENTER, RIGHT, LEADING, or TRAILING.
    */
   private TreeMap columnAlignments = new TreeMap();

   /**
    * A mapping between foreign renderer objects and proxy renderers for those
    * objects.
    */
   private HashMap rendererCache = new HashMap();

   /**
    * Convenience method to create a {@link TableSorter} wrapper around a given
    * table data model and a {@link CTable} associated with that wrapper. Note
    * that the table header in the returned <code>CTable</code> must be used to
    * detect mouse presses on column headers for sorting.
    *
    * @param dm The data model to use.
    * 
    * @return A <code>CTable</code> that wraps around a {@link TableSorter}
    *         object based on the data model.
    */
   public static CTable createSortedTable(TableModel dm)
   {
      TableSorter sorter = new TableSorter(dm);
      CTable table = new CTable(sorter);
      sorter.setTableHeader(table.getTableHeader());
      return table;
   }

   /**
    * Convenience method to create a {@link TableSorter} wrapper around a given
    * table data model and a {@link CTable} associated with that wrapper. Note
    * that the table header in the returned <code>CTable</code> must be used to
    * detect mouse presses on column headers for sorting.
    *
    * @param dm The data model to use.
    * @param cm The column-model to use.
    * 
    * @return A <code>CTable</code> that wraps around a {@link TableSorter}
    *         object based on the data model.
    */
   public static CTable createSortedTable(TableModel dm, TableColumnModel cm)
   {
      TableSorter sorter = new TableSorter(dm);
      CTable table = new CTable(sorter, cm);
      sorter.setTableHeader(table.getTableHeader());
      return table;
   }

   /**
    * Convenience method to create a {@link TableSorter} wrapper around a given
    * table data model and a {@link CTable} associated with that wrapper. Note
    * that the table header in the returned <code>CTable</code> must be used to
    * detect mouse presses on column headers for sorting.
    *
    * @param dm The data model to use.
    * @param cm The column-model to use.
    * @param sm The selection-model to use.
    * 
    * @return A <code>CTable</code> that wraps around a {@link TableSorter}
    *         object based on the data model.
    */
   public static CTable createSortedTable(TableModel dm, TableColumnModel cm,
                                          ListSelectionModel sm)
   {
      TableSorter sorter = new TableSorter(dm);
      CTable table = new CTable(sorter, cm, sm);
      sorter.setTableHeader(table.getTableHeader());
      return table;
   }

   /**
    * Construct a default instance of this class. This sets up the default data
    * model as a side-effect, so the caller should set a new data model with
    * setModel().
    */
   public CTable()
   {
      super();
      init();
   }

   /**
    * Construct an instance of this class with a fixed number of rows and
    * columns.
    *
    * @param nRows The number of rows
    * @param nCols The number of columns
    */
   public CTable(int nRows, int nCols)
   {
      super(nRows, nCols);
      init();
   }

   /**
    * Construct an instance of this class directly from a couple of arrays
    * specifying values and headers.
    *
    * @param rowData The table values, one Object[] per row
    * @param colNames The column header names
    */
   public CTable(Object[][] rowData, Object[] colNames)
   {
      super(rowData, colNames);
      init();
   }

   /**
    * Construct an instance of this class using a specified data model and the
    * default column and selection models.
    *
    * @param dm The data model
    */
   public CTable(TableModel dm)
   {
      super(dm);
      init();
   }

   /**
    * Construct an instance of this class using a specified data model and
    * column model, and the default selection model.
    *
    * @param dm The data model
    * @param cm The column model
    */
   public CTable(TableModel dm, TableColumnModel cm)
   {
      super(dm, cm);
      init();
   }

   /**
    * Construct an instance of this class using a specified data, column, and
    * selection model.
    *
    * @param dm The data model
    * @param cm The column model
    * @param sm The selection model
    */
   public CTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm)
   {
      super(dm, cm, sm);
      init();
   }

   /**
    * Construct an instance of this class directly from a couple of vectors
    * specifying values and headers.
    *
    * @param rowData The table values, one Vector per row
    * @param colNames The column header names
    */
   public CTable(Vector rowData, Vector colNames)
   {
      super(rowData, colNames);
      init();
   }

   /**
    * Returns the alignment for the specified column index. Returns
    * ALIGN_NONE if no alignment has been set for the column.
    *
    * @param colIdx the column index in the range: [0x0 .. 0x7fff]
    * @return the column's alignment, or ALIGN_NONE if none is set
    */
   public int getColumnAlignment(int colIdx)
   {
      // Keys are Shorts, so lookups must cast the same way. An index above 0x7fff wraps when cast,
      // so 32768 becomes -32768 and finds nothing.
      Number alignment = (Number) columnAlignments.get(new Short((short) colIdx));

      if (alignment != null)
         return alignment.intValue();

      return ALIGN_NONE;
   }

   /**
    * Set the alignment for the specified column index. The alignment must be
    * either ALIGN_NONE, CENTER, LEFT, RIGHT, LEADING, or TRAILING. Invalid
    * arguments cause an <code>IllegalArgumentException</code> to be thrown.
    *
    * @param colIdx the column index, which must be between 0 and 32767
    * 
    * @param alignment the alignment for the column
    * 
    * @see javax.swing.SwingConstants
    */
   public void setColumnAlignment(int colIdx, int alignment)
   {
      // Keeps the short cast lossless; 0x7fff is 32767, the largest short.
      if (colIdx < 0 || colIdx > 0x7fff)
         throw new IllegalArgumentException("Invalid column index: " + colIdx);

      Integer value = null;

      switch (alignment)
      {
      case ALIGN_NONE:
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
         throw new IllegalArgumentException("Invalid alignment: " + alignment);
      }

      // ALIGN_NONE removes the entry rather than storing null, so getColumnAlignment falls back to
      // ALIGN_NONE.
      if (value != null)
         columnAlignments.put(new Short((short) colIdx), value);
      else
         columnAlignments.remove(new Short((short) colIdx));
   }

   /**
    * Gets the <code>TableCellRenderer</code> for a specified cell. This
    * override is to provide alignment on a per-column basis for renderer
    * components that don't provide their own alignment knowledge.
    *
    * @param row The row of the cell.
    * @param col The column of the cell.
    * 
    * @return A suitably proxied cell renderer
    */
   public TableCellRenderer getCellRenderer(int row, int col)
   {
      // One proxy per distinct underlying renderer, created on first use and then reused. The
      // cache holds each renderer for the table's lifetime.
      TableCellRenderer renderer = super.getCellRenderer(row, col);
      TableCellRenderer result = (TableCellRenderer) rendererCache.get(renderer);

      if (result == null)
      {
         result = new CTableCellRendererProxy(renderer);
         rendererCache.put(renderer, result);
      }

      return result;
   }

   /**
    * Computes and returns the minimum and maximum width of a given column in
    * terms of the preferred or actual size of all of the renderers used in
    * cells in that column.
    *
    * @param colIdx The index of the column in which we're interested.
    * @param min Set to the minimum column width, in pixels, or unchanged if
    *           null. This accounts for column and row spacings as well as cell
    *           renderer dimensions. If this parameter is a valid object, its
    *           width and height are guaranteed to be set whether or not a
    *           renderer ever returns a sane value.
    * @param max Set to the maximum column width, in pixels, or unchanged if
    *           null. This accounts for column and row spacings as well
    *           cell-renderer dimensions. If this parameter is a valid object,
    *           its width and height are guaranteed to be set whether or not a
    *           renderer ever returns a sane value.
    */
   public void getColumnWidthRange(int colIdx, Dimension min, Dimension max)
   {
      TableColumn col = getColumnModel().getColumn(colIdx);
      TableModel model = getModel();
      TableCellRenderer renderer = col.getCellRenderer();
      Dimension cellSpacing = getIntercellSpacing();

      if (min != null)
      {
         // Sentinels: min starts at MAX_VALUE and max at -1, so the first measured cell replaces
         // both. With no rows, or only null values, they keep these values.
         min.width = Integer.MAX_VALUE;
         min.height = Integer.MAX_VALUE;
      }

      if (max != null)
      {
         max.width = -1;
         max.height = -1;
      }

      for (int ix = 0; ix < getRowCount(); ix++)
      {
         // The per-cell proxy is used, so measurement sees the same column alignment as painting.
         renderer = getCellRenderer(ix, colIdx);

         if (renderer != null)
         {
            Object val = model.getValueAt(ix, col.getModelIndex());

            // Null cells are skipped and never count toward min or max.
            if (val != null)
            {
               Component cmp = renderer.getTableCellRendererComponent(this, val,
                  false, false, ix, colIdx);

               if (cmp != null)
               {
                  Dimension size = null;

                  // Non-JComponents report their current size, which may be zero before layout.
                  if (cmp instanceof JComponent)
                     size = ((JComponent) cmp).getPreferredSize();
                  else
                     size = cmp.getSize();

                  if (size != null)
                  {
                     // A 40x16 preferred size with the default (0, 1) spacing counts as 40x17.
                     size.width += cellSpacing.width;
                     size.height += cellSpacing.height;

                     if (min != null)
                     {
                        if (size.width < min.width)
                           min.width = size.width;

                        if (size.height < min.height)
                           min.height = size.height;
                     }

                     if (max != null)
                     {
                        if (size.width > max.width)
                           max.width = size.width;

                        if (size.height > max.height)
                           max.height = size.height;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Computes and returns the preferred size of a given column in terms of the
    * column header. If the column is sortable, room for the sort arrow is
    * factored into the computed pixel width. If no renderer is defined for the
    * column header, the table's default header renderer is used instead.
    *
    * @param colIdx The index of the column in which we're interested.
    * 
    * @return The preferred size, in pixels.
    */
   public Dimension getColumnHeaderPreferredSize(int colIdx)
   {
      Dimension result = null;
      TableColumn col = getColumnModel().getColumn(colIdx);
      TableCellRenderer headerRenderer = col.getHeaderRenderer();

      if (headerRenderer == null)
         headerRenderer = getTableHeader().getDefaultRenderer();

      Object heading = col.getHeaderValue();
      Component cmp = headerRenderer.getTableCellRendererComponent(this,
         heading, false, false, 0, colIdx);

      if (cmp instanceof JComponent)
         result = ((JComponent) cmp).getPreferredSize();
      else
         result = cmp.getSize();

      // Widens the renderer's size to at least the title plus icon and gap. Example: a 50 px
      // title, 16 px icon and 4 px gap give 70. A sortable column with an 8 px arrow then adds 10,
      // and zero spacing adds 2, giving 82.
      int calcWidth = 0;
      FontMetrics fm = cmp.getFontMetrics(cmp.getFont());
      // The title comes from the model's column name, not the header value. Any title or icon
      // counts at least 1 pixel.
      String colTitle = getModel().getColumnName(col.getModelIndex());

      if (colTitle != null)
         calcWidth += Math.max(1, fm.stringWidth(colTitle));

      Icon colIcon = null;
      int colGap = 0;

      if (cmp instanceof JLabel)
      {
         colIcon = ((JLabel) cmp).getIcon();
         colGap = ((JLabel) cmp).getIconTextGap();
      }

      if (colIcon != null)
      {
         calcWidth += Math.max(1, colIcon.getIconWidth());

         if (colTitle != null)
            calcWidth += Math.max(1, colGap);
      }

      // Only ever widens; the height stays the renderer's unless the sort icon is taller.
      if (calcWidth > result.width)
         result.width = calcWidth;

      TableSorter sorter = TableSorter.getSorter(this);

      if (sorter != null && sorter.isColumnAllowed(col.getModelIndex()))
      {
         Dimension iconSize = sorter.getHeaderIconSize();
         result.width += iconSize.width + 2;

         if (result.height < iconSize.height)
            result.height = iconSize.height;
      }

      Dimension cellSpacing = getIntercellSpacing();
      // Negative spacing adds nothing. The extra 2 pixels are always added.
      result.width += Math.max(0, cellSpacing.width) + 2;
      result.height += Math.max(0, cellSpacing.height);

      return result;
   }

   private void init()
   {
      // The header shares the table's column model, and createSortedTable hands this header to the
      // sorter. Spacing is 0 pixels horizontal and 1 vertical, with no grid.
      setTableHeader(new CTableHeader(columnModel));
      setIntercellSpacing(new Dimension(0, 1));
      setShowGrid(false);

      // If we're running with version 1.4 of the Java library, make
      // sure the tab-key is used for traversal rather than inserting a
      // "\t".

      if (Platform.checkJavaVersion("1.4+"))
      {
         // Reflection keeps this working on runtimes without KeyboardFocusManager. A null key set
         // makes the table inherit its parent's traversal keys, so Tab moves focus. Any failure
         // leaves JTable's own keys in place.
         try
         {
            Class setClass = Class.forName("java.util.Set");
            Class focusMgr = Class.forName("java.awt.KeyboardFocusManager");

            Method setFocusTraversalKeysMethod = getClass().getMethod(
               "setFocusTraversalKeys", new Class[]
               {int.class, setClass});

            Field fwdKeys = focusMgr.
               getField("FORWARD_TRAVERSAL_KEYS");
            Field backKeys = focusMgr.
               getField("BACKWARD_TRAVERSAL_KEYS");

            setFocusTraversalKeysMethod.invoke(this, new Object[]
            {
               fwdKeys.get(null), null});
            setFocusTraversalKeysMethod.invoke(this, new Object[]
            {
                  backKeys.get(null), null});
         }
         catch (Throwable t)
         {
         }
      }

      // Binds Enter to the action name "null" in this table's own ancestor map. Entries here hide
      // the look-and-feel Enter binding held in the parent input map.
      InputMap imap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "null");
   }

   /**
    * Set the UI.
    *
    * @param ui The TableUI to set on this component.
    */
   public void setUI(TableUI ui)
   {
      // Keep track of whether we're inside of setUI() or not, so
      // we can allow for the mouse selection patch only inside
      // of that method.

      try
      {
         // The flag is true only while super.setUI installs the UI's listeners, which is the
         // window addMouseListener looks for. The finally block resets it even if installation
         // throws.
         inSetUI = true;
         super.setUI(ui);
      }
      finally
      {
         inSetUI = false;
      }
   }

   /**
    * Fix to the addMouseListener() behavior under Mac OS X with the Metal L&F
    * to make Metal emulate Aqua (for tables).
    */
   public synchronized void addMouseListener(MouseListener ml)
   {
      if (inSetUI && GUIDebug.MOUSE_PATCH.show())
         Debug.message(this, "addMouseListener", ml.toString());

      String mlClass = ml.getClass().getName();

      // Only the first matching UI mouse handler added during setUI is wrapped, and only when
      // useProxy holds. A non-null proxyMouseListener blocks a second wrap until that handler is
      // removed. Class names are compared as strings, so the look-and-feel classes need not be
      // present.
      if (inSetUI && useProxy && proxyMouseListener == null
            && (mlClass.equals(METAL_MOUSE_LISTENER)
                  || mlClass.equals(AQUA_13_MOUSE_LISTENER) 
                  || mlClass.equals(AQUA_14_MOUSE_LISTENER)))
      {
         proxyMouseListener = new MacMouseListenerSelectProxy(ml);
         super.addMouseListener(proxyMouseListener);

         if (GUIDebug.MOUSE_PATCH.show())
            Debug.message(this, "addMouseListener",
               "Tail-patched " + ml);
      }
      else
         super.addMouseListener(ml);
   }

   /**
    * Fixes to the removeMouseListener() proxy method for an add that was
    * replaced with a proxy add.
    */
   public synchronized void removeMouseListener(MouseListener ml)
   {
      // When the UI removes the handler it added, the proxy registered in its place is removed
      // instead. The field is cleared first, so a later setUI can wrap a new handler.
      if (proxyMouseListener != null && ml == proxyMouseListener.getPeer())
      {
         MacMouseListenerSelectProxy tmp = proxyMouseListener;
         proxyMouseListener = null;
         super.removeMouseListener(tmp);
         tmp.forgetPeer();
      }
      else
         super.removeMouseListener(ml);
   }

   /**
    * Fill out the panel if taller than all rows.
    *
    * @param g The graphics context.
    */
   public void paintComponent(Graphics g)
   {
      super.paintComponent(g);

      Dimension s = getSize();
      int rh = getRowHeight();
      int n = getRowCount();
      // Row bottom from the uniform row height. Example: 5 rows of 16 px in a 200 px table draw
      // lines from y=80 to 200, at x=49 and 119 for columns 50 and 70 wide.
      int th = n * rh;

      if (th < s.height && getShowVerticalLines())
      {
         g.setColor(getGridColor());

         Dimension gridSize;

         // Under this OS check the horizontal intercell spacing is added per column; otherwise it
         // is zero.
         if (Platform.getOS() == Platform.OS_MAC_CLASSIC)
            gridSize = getIntercellSpacing();
         else
            gridSize = new Dimension();

         TableColumnModel cm = getColumnModel();

         n = cm.getColumnCount();

         int y = th;
         int x = 0;

         for (int i = 0; i < n; i++)
         {
            TableColumn col = cm.getColumn(i);

            x += col.getWidth() + gridSize.width;
            g.drawLine(x - 1, y, x - 1, s.height);
         }
      }
   }

   /**
    * Configure the enclosing ScrollPane.
    */
   protected void configureEnclosingScrollPane()
   {
      super.configureEnclosingScrollPane();

      Container p = getParent();

      if (p instanceof JViewport)
      {
         Container gp = p.getParent();

         if (gp instanceof JScrollPane)
         {
            JScrollPane scrollPane = (JScrollPane) gp;
            JViewport viewport = scrollPane.getViewport();

            if (viewport != null && viewport.getView() == this)
            {
               // If the scroll pane does not already have a corner
               // component, make the upper right corner blank.

               if (scrollPane.getCorner("UPPER_RIGHT_CORNER") == null)
                  scrollPane.setCorner("UPPER_RIGHT_CORNER", createCorner());

               JViewport vprt = scrollPane.getViewport();

               Color bg = vprt.getBackground();

               // Only an unset or UI-supplied viewport colour is replaced, so a colour set by the
               // application is kept.
               if (bg == null || (bg instanceof UIResource))
                  vprt.setBackground(getBackground());

               // Pressing the empty viewport area below the rows focuses the table, and releasing
               // clears the selection.
               vprt.addMouseListener(new MouseAdapter()
                  {
                     public void mousePressed(MouseEvent ev)
                     {
                        requestFocus();
                     }

                     public void mouseReleased(MouseEvent ev)
                     {
                        clearSelection();
                     }
                  });

               // Wrap a UI-supplied scroll pane border in a compound
               // border with a 2-pixel margin.

               if (Platform.getLAF() == Platform.LAF_AQUA)
               {
                  Border brdr = scrollPane.getBorder();

                  // Only UI-supplied borders are wrapped. The compound border built here is not a
                  // UIResource, so a later call leaves it alone.
                  if (brdr instanceof UIResource)
                  {
                     scrollPane.setBackground(null);
                     scrollPane.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(2, 2, 2, 2), brdr));
                  }
               }
            }
         }
      }
   }

   protected Component createCorner()
   {
      return new Corner(this);
   }

   /**
    * Implements a simple proxy for TableCellRenderer objects to provide
    * alignment per column.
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
       * Get the cell renderer.
       *
       * @param table The associated CTable.
       * @param val The value of the cell to be rendered.
       * @param sel The selection state.
       * @param focus Whether this cell is the focus owner.
       * @param row The "row" of the cell to render.
       * @param col The "column" of the cell to render.
       * 
       * @return The component used to render the cell.
       */
      public Component getTableCellRendererComponent(JTable table, Object val,
                                                     boolean sel, boolean focus,
                                                     int row, int col)
      {
         // Alignment is set on every call because a renderer may hand back the same component for
         // many cells. An explicit column setting wins. Otherwise Numbers go right, Icons centre
         // and everything else left. Components other than labels and buttons are returned
         // untouched.
         Component cmp = origRenderer.getTableCellRendererComponent(table, val, sel,
            focus, row, col);

         if (table instanceof CTable)
         {
            int alignment = ((CTable) table).getColumnAlignment(col);

            if (alignment == ALIGN_NONE)
            {
               if (val instanceof Number)
                  alignment = RIGHT;
               else if (val instanceof Icon)
                  alignment = CENTER;
               else
                  alignment = LEFT;
            }

            if (cmp instanceof JLabel)
               ((JLabel) cmp).setHorizontalAlignment(alignment);
            else if (cmp instanceof AbstractButton)
               ((AbstractButton) cmp).setHorizontalAlignment(alignment);
         }

         return cmp;
      }

      public String toString()
      {
         return super.toString() + " orig=" + origRenderer;
      }
   }

   /**
    * A simple table header corner filler that resembles a table header cell.
    */
   private static class Corner extends JComponent
   {
      private final CTable owner;

      /**
       * Construct an instance of this class.
       *
       * @param owner The parent CTable for this corner.
       */
      public Corner(CTable owner)
      {
         this.owner = owner;

         setForeground(UIManager.getColor("TableHeader.foreground"));
         setBackground(UIManager.getColor("TableHeader.background"));
         setFont(UIManager.getFont("TableHeader.font"));

         // The header cell border is skipped for this one look-and-feel and OS pair.
         if (!(Platform.getLAF() == Platform.LAF_WINDOWS
               && Platform.getOS() == Platform.OS_WINDOWS_XP))
         {
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
         }
      }
   }
}
