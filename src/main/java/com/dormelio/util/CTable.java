package com.dormelio.util;

import com.dormelio.platform.Platform;

import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.TableUI;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * On platform 2 the mouse listener installed by the table UI is wrapped in a
 * <code>MacMouseListenerSelectProxy</code>, so that its events are
 * tail-patched.
 */
public class CTable extends JTable {
    /**
     * Listeners are matched by exact runtime class name, so a subclass of one of these handlers is
     * not wrapped and is added as it is.
     */
    private static final String METAL_MOUSE_LISTENER =
        "javax.swing.plaf.basic.BasicTableUI$MouseInputHandler";

    private static final String AQUA_14_MOUSE_LISTENER =
        "apple.laf.AquaTableUI$MouseInputHandler";

    private static final String AQUA_13_MOUSE_LISTENER =
        "com.apple.mrj.swing.MacTableUI$MouseInputHandler";

    /**
     * Evaluated once when the class loads, so every CTable in the process either wraps or never
     * wraps.
     */
    private static final boolean useProxy =
        (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH);

    /**
     * At most one listener is wrapped at a time. It is cleared when that listener is removed, so
     * the next UI install can wrap its own handler.
     */
    private MacMouseListenerSelectProxy proxyMouseListener;

    /**
     * True only while super.setUI runs, so only listeners the UI delegate installs are considered
     * for wrapping. Listeners added by application code are never wrapped.
     */
    private boolean inSetUI;

    /**
     * Constructs a <code>CTable</code> that is initialised with
     * <code>dm</code> as the data model, a default column model, and a default
     * selection model.
     *
     * @see     createDefaultColumnsFromModel
     *
     * @param   dm        the data model for the table
     */
    public CTable(TableModel dm)
    {
        super(dm);
    }

    /**
     * Constructs a <code>CTable</code> that is initialised with
     * <code>dm</code> as the data model, <code>cm</code> as the column model,
     * and a default selection
     * model.
     *
     * @param   dm        the data model for the table
     * @param   cm        the column model for the table
     */
    public CTable(TableModel dm, TableColumnModel cm)
    {
        super(dm, cm);
    }

    /**
     * Constructs a <code>CTable</code> that is initialised with
     * <code>dm</code> as the data model, <code>cm</code> as the column
     * model, and <code>sm</code> as the selection model.
     * If any of the parameters are <code>null</code> this method
     * will initialise the table with the corresponding default model.
     * The <code>autoCreateColumns</code> flag is set to false if the
     * specified column model is <code>null</code>.
     *
     * @see     #setAutoCreateColumnsFromModel
     * @param   dm        the data model for the table
     * @param   cm        the column model for the table
     * @param   sm        the row selection model for the table
     */
    public CTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm)
    {
        super(dm, cm, sm);
    }

    /**
     * Constructs a <code>CTable</code> to display the values in the two dimensional array,
     * <code>rowData</code>, with column names, <code>columnNames</code>.
     * <code>rowData</code> is an array of rows, so the value of the cell at row 1,
     * column 5 can be obtained with the following code:
     * <pre>rowData[1][5];</pre> All rows in <code>rowData</code> should be the
     * same length as <code>columnNames</code>.
     *
     * <p>The values in <code>rowData</code> should be instances of the class of
     * table data return by <code>getColumnClass</code> -- by default:
     * <code>Object</code>.
     * The cell
     * editor will be <code>JTextField</code>s, while the renderer will be a
     * <code>JLabel</code>.
     *
     * @param   rowData      the data for the new table
     * @param   columnNames  names of each column
     */
    public CTable(Object[][] rowData, Object[] columnNames)
    {
        super(rowData, columnNames);
    }

    /**
     * Constructs a <code>CTable</code> to display the values in the
     * <code>Vector</code> of
     * <code>Vectors</code>, <code>rowData</code>, with column names,
     * <code>columnNames</code>.
     * <p>
     * In order for the values in the vector to be displayed correctly they must
     * respond to the <code>toString</code> method.  For example if the
     * <code>Vector</code>
     * contains column objects then they should provide a <code>toString</code>
     * method to display the column name.  All <code>String</code> data can display correctly.
     * <p>
     * The cell editor will be <code>JTextField</code>s, while the renderer will
     * be a <code>JLabel</code>.
     *
     * @param   rowData   the data for the table
     * @param   columnNames   names of each column
     */
    public CTable(Vector rowData, Vector columnNames)
    {
        super(rowData, columnNames);
    }


    /**
     * Constructs a default <code>CTable</code> with <code>numRows</code>
     * and <code>numColumns</code> of empty cells using
     * <code>DefaultTableModel</code>.  The columns will have names of
     * "A", "B", "C", etc.
     *
     * @param   numRows           the number of rows the table holds
     * @param   numColumns        the number of columns the table holds
     *
     * @see javax.swing.table.DefaultTableModel
     */
    public CTable(int numRows, int numColumns)
    {
        super(numRows, numColumns);
    }

    /**
     * Constructs a default <code>CTable</code>
     */
    public CTable()
    {
        super();
    }

    /**
     * Sets the table's UI delegate to the specified UI object.  If the UI
     * delegate is non-<code>null</code> its <code>installUI</code> method will
     * be
     * called.
     *
     * @param ui    the new UI delegate
     */
    public void setUI(TableUI ui)
    {
        // The finally block resets the flag even if installing the UI throws. Otherwise later
        // application listeners of a matching class could be wrapped.
        try
        {
            inSetUI = true;
            super.setUI(ui);
        }
        finally
        {
            inSetUI = false;
        }
    }

    /**
     * Synchronized together with removeMouseListener so that the proxy field and the registered
     * listener list change as one step.
     */
    public synchronized void addMouseListener(MouseListener ml)
    {
        if (inSetUI && UtilDebug.MOUSE_PATCH.show())
            Debug.message(this, "addMouseListener", ml.toString());

        // A null listener throws NullPointerException here. With debugging on during setUI, it
        // throws earlier, at toString.
        String mlClass = ml.getClass().getName();
        // Every condition must hold: inside setUI, on platform 2, no proxy already held, and a
        // known UI handler class. A second matching handler while a proxy is held is added
        // unwrapped.
        if (inSetUI && useProxy &&
            proxyMouseListener == null &&
            (mlClass.equals(METAL_MOUSE_LISTENER) ||
             mlClass.equals(AQUA_13_MOUSE_LISTENER) ||
             mlClass.equals(AQUA_14_MOUSE_LISTENER)))
        {
            proxyMouseListener = new MacMouseListenerSelectProxy(ml);
            // Only the proxy is registered, never ml itself, so removing ml must be redirected to
            // the proxy.
            super.addMouseListener(proxyMouseListener);

            if (UtilDebug.MOUSE_PATCH.show())
                Debug.message(this, "addMouseListener", "Tail-patched " + ml);
        }
        else
            super.addMouseListener(ml);
    }

    public synchronized void removeMouseListener(MouseListener ml)
    {
        // The UI delegate removes the listener it added, not the proxy. Matching by identity
        // against the wrapped peer finds the proxy that is actually registered.
        if (proxyMouseListener != null && ml == proxyMouseListener.getPeer())
        {
            MacMouseListenerSelectProxy tmp = proxyMouseListener;
            // The field is cleared before the proxy is unregistered, so a later setUI can wrap a
            // new handler.
            proxyMouseListener = null;

            super.removeMouseListener(tmp);
            // forgetPeer is called only after the proxy is unregistered, so it is no longer
            // attached to the tree of listeners when it lets go.
            tmp.forgetPeer();
        }
        else
            super.removeMouseListener(ml);
    }
}
