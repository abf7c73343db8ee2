/*
 * Shows a non-modal, sortable table of playback index entries, marks the entry at the current
 * playback position, and lets the user seek to a chosen entry. Entries come from a
 * FilteredIndexProvider through IndexDataModel, which caches the provider's array until a data
 * change marks it invalid; a TableSorter wraps the model and a CTable displays it. The search
 * field and the duplicates checkbox change the module's text and duplicates filters and then
 * invalidate the provider. While the dialog is shown it listens to the slider and recomputes the
 * marked row, and show() and hide() add and remove that listener. A seek maps the selected view
 * row through the sorter to a model row and sets the slider's desired time to that entry's time.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.component.SearchTextField;
import com.dormelio.gui.swing.TableSorter;
import com.dormelio.jinx.VCRFile;
import com.dormelio.platform.Platform;
import com.dormelio.util.DataChangeEvent;
import com.dormelio.util.DataChangeListener;
import com.dormelio.util.DataProvider;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class IndexDialog
    extends EasyDialog
    implements ActionListener, ChangeListener, Runnable
{
    /** Localized strings */
    private static I18n i18n = new I18n((IndexDialog.indexDialogClass == null) ? (indexDialogClass = loadClass("com.dormelio.groupware.player.module.IndexDialog")) : IndexDialog.indexDialogClass);

    /**
     * Column indices in model order; the switches in getColumnClass, getColumnName and getValueAt,
     * and NUM_COLUMNS, must all agree with these values.
     */
    private static final int COLUMN_PLAY = 0;

    private static final int COLUMN_TIME = 1;

    private static final int COLUMN_MODULE = 2;

    private static final int COLUMN_KIND = 3;

    private static final int COLUMN_DETAIL = 4;

    private static final int NUM_COLUMNS = 5;

    /**
     * Shown in the play column of the single row whose model index equals currentIndex; every
     * other row gets null there.
     */
    private Icon playingIcon = null;

    private JPanel mainPane = new JPanel(new BorderLayout(6, 6));

    private JPanel topPane = new JPanel(new GridLayout(1, 2));

    private JLabel label = null;

    /**
     * Package-visible so the anonymous listeners and the nested renderers can reach it.
     */
    CTable table = null;   /* used by inner classes */

    private IndexDataModel model = null;

    private TableSorter sorter = null;

    private JScrollPane scroller = null;

    private SearchTextField search = null;

    private JCheckBox filterDupesBtn = null;

    private JButton doneBtn = null;

    private JButton seekBtn = null;

    private FilteredIndexProvider filterer = null;

    private PlayerModule module = null;

    private PlaybackSliderModel slider = null;

    /**
     * Model row of the last index entry at or before the slider's desired time, or -1 when no
     * entry qualifies; starts at 0 until the first position update replaces it.
     */
    private int currentIndex = 0;

    public IndexDialog(Component parent,
                       PlaybackSliderModel slider,
                       PlayerModule module,
                       FilteredIndexProvider filterer)
    {
        super(parent, i18n.getString("IndexDialog.title"), false);

        // Closing only hides the dialog, so the same instance and its table state can be shown
        // again.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setResizable(true);

        this.slider = slider;
        this.module = module;
        this.filterer = filterer;
        this.playingIcon = i18n.getIcon("IndexDialog.playingIcon");
        this.label = new JLabel(i18n.getString("IndexDialog.tableLabel"));
        // The model registers itself with the provider; the sorter sits between model and table,
        // so a table row is a view row and must go through sorter.getModelRow before indexing the
        // model.
        this.model = new IndexDataModel(this, filterer);
        this.sorter = new TableSorter(this.model);
        this.table = new CTable(this.sorter);
        this.scroller = new JScrollPane(this.table,
                                        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        this.search = new SearchTextField();
        this.search.setToolTipText(i18n.getString("IndexDialog.searchTip"));
        // Each text change copies the field's text into the module's text filter pattern and then
        // invalidates the provider's data, so the table follows the new pattern.
        this.search.addTextChangeListener(new TextListener() {
            public void textValueChanged(TextEvent ev) {
                IndexDialog.this.module.getTextFilter().setPattern(IndexDialog.this.search.getText());
                IndexDialog.this.filterer.invalidateData();
            }
        });
        this.filterDupesBtn = new JCheckBox(i18n.getString("IndexDialog.filterDupesBtn"));
        this.filterDupesBtn.setToolTipText(i18n.getString("IndexDialog.filterDupesTip"));
        this.doneBtn = makeButton(4);
        this.seekBtn = new JButton(i18n.getString("IndexDialog.seekBtn"));
        this.seekBtn.setToolTipText(i18n.getString("IndexDialog.seekBtnTip"));
        // Starts disabled because nothing is selected; the selection listener below keeps it
        // enabled only while a row is selected.
        this.seekBtn.setEnabled(false);

        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.table.setCellSelectionEnabled(false);
        this.table.setColumnSelectionAllowed(false);
        this.table.setRowSelectionAllowed(true);
        // Renderers are picked by column class: the three I18nMessage columns (module, kind,
        // detail) use MessageRenderer and the Long time column uses TimeStampRenderer.
        this.table.setDefaultRenderer((i18nMessageClass == null) ? (i18nMessageClass = loadClass("com.dormelio.util.I18nMessage")) : i18nMessageClass,
                                      new MessageRenderer(this));
        this.table.setDefaultRenderer((longClass == null) ? (longClass = loadClass("java.lang.Long")) : longClass,
                                      new TimeStampRenderer(this));
        this.table.setToolTipText(i18n.getString("IndexDialog.tableTip"));
        this.table.getTableHeader().setReorderingAllowed(false);
        this.table.getTableHeader().setToolTipText(i18n.getString("IndexDialog.tableHeaderTip"));
        this.sorter.setTableHeader(this.table.getTableHeader());
        // The play column is excluded from sorting, since its value depends on the playback
        // position rather than on the entry itself.
        this.sorter.setColumnAllowed(IndexDialog.COLUMN_PLAY, false);
        this.sorter.setColumnComparator(IndexDialog.COLUMN_TIME,
                                        new IndexTimeComparator());
        this.sorter.setDefaultSort(IndexDialog.COLUMN_TIME, true);

        Dimension cellSpacing = this.table.getIntercellSpacing();

        this.table.setIntercellSpacing(cellSpacing);

        int prefBodyWidth;

        this.table.setColumnAlignment(IndexDialog.COLUMN_TIME, 11);
        this.table.setColumnAlignment(IndexDialog.COLUMN_PLAY, 0);
        this.table.setColumnAlignment(IndexDialog.COLUMN_MODULE, 0);
        // Sizes every column from its cell range and header, and returns the summed width that
        // caps the viewport width below.
        prefBodyWidth = setColumnWidths();
        if (PlayerDebug.INDEX_COLUMNS.show()) {
            Debug.message(this, "<init>",
                          "Preferred table width=" + prefBodyWidth);
        }

        // 640x480 is the fallback limit; otherwise the limit is four fifths of the parent's screen
        // bounds or of the screen size, rounded, e.g. a width of 1920 gives (7680 + 2) / 5 = 1536.
        int maxWidth = 640;
        int maxHeight = 480;

        if (parent != null) {
            maxWidth = (parent.getGraphicsConfiguration().getBounds().width*4 + 2)/5;
            maxHeight = (parent.getGraphicsConfiguration().getBounds().height*4 + 2)/5;
        } else {
            Dimension scrn = Toolkit.getDefaultToolkit().getScreenSize();

            if (scrn != null) {
                maxWidth = (scrn.width*4 + 2)/5;
                maxHeight = (scrn.height*4 + 2)/5;
            }
        }

        // Allows 16 pixels per row plus one spare row, never less than 128; e.g. 20 rows give 336
        // and 5 rows give 96, raised to 128. getRowCount here also loads the provider's data for
        // the first time.
        int prefBodyHeight = Math.max(128, (this.model.getRowCount() + 1) * 16);
        Dimension prefSize = new Dimension();

        // The height including the header is capped at 64 pixels under the limit, e.g. a
        // 1080-pixel screen gives a limit of 864 and a cap of 800.
        prefSize.height = Math.min(maxHeight - 64, prefBodyHeight + this.table.getTableHeader().getHeight());
        prefSize.width = Math.min(maxWidth, prefBodyWidth);
        this.table.setPreferredScrollableViewportSize(prefSize);
        if (PlayerDebug.INDEX_COLUMNS.show()) {
            Debug.message(this, "<init>",
                          "Preferred viewport=" + prefSize);
        }
        this.table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent ev) {
                IndexDialog.this.seekBtn.setEnabled(IndexDialog.this.table.getSelectedRow() >= 0);
            }
        });
        this.table.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent ev) {
                // A plain double-click on a selected row seeks. Consumed events, clicks with
                // Shift, Ctrl, Alt or Meta held, and clicks with nothing selected are all ignored.
                final int MOD_KEYS_MASK =
                    InputEvent.SHIFT_MASK |
                    InputEvent.CTRL_MASK |
                    InputEvent.ALT_MASK |
                    InputEvent.META_MASK;

                // Is some other listener interested?
                if (ev.isConsumed())
                    return;

                // Ensure no modifier keys are set.
                if ((ev.getModifiers() & MOD_KEYS_MASK) != 0)
                    return;

                // Ensure at least one row is selected.
                if (IndexDialog.this.table.getSelectedRow() < 0)
                    return;

                if (ev.getClickCount() == 2) {
                    IndexDialog.this.seekToSelectedIndex();
                }
            }
        });

        if (Platform.getLAF() == 502) {
            this.scroller.setBackground(null);

            Border b = BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(2, 2, 2, 2),
                this.scroller.getBorder());

            this.scroller.setBorder(b);
        }
        // Gives the empty area under the last row the table's background.
        this.scroller.getViewport().setBackground(this.table.getBackground());
        // A press in the viewport outside the rows clears the selection, and through the selection
        // listener this also disables the seek button.
        this.scroller.getViewport().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent ev) {
                IndexDialog.this.table.clearSelection();
            }
        });
        this.seekBtn.addActionListener(this);
        this.filterDupesBtn.addActionListener(this);
        this.topPane.add(this.label);
        this.topPane.add(this.search);
        this.mainPane.add(this.topPane, BorderLayout.PAGE_START);
        this.mainPane.add(this.scroller, BorderLayout.CENTER);
        this.mainPane.add(this.filterDupesBtn, BorderLayout.PAGE_END);
        setContent(this.mainPane);
        addPassiveComponent(this.seekBtn);
        addActionButton(this.doneBtn, true);
        setInitialFocus(this.table);
    }

    public void stateChanged(ChangeEvent e)
    {
        // Only the slider's events matter. The position update is handed to
        // Debug.swingInvokeOnEventThread with this dialog as the Runnable, so it happens through
        // run().
        Object src = e.getSource();

        if (src == this.slider) {
            Debug.swingInvokeOnEventThread(this);
        }
    }

    public void run()
    {
        // Only the position update runs here; the Runnable form is what lets stateChanged and show
        // schedule it.
        updatePlayPosition();
    }

    /**
     * Update the current playback index position.
     */
    private void updatePlayPosition()
    {
        // Scans the model's entries in array order, treating them as ascending by time, and stops
        // at the first entry that has a negative time or lies after t; the marked row is the one
        // before it. E.g. times 0, 5000, 9000 with t = 6000 stop at index 2 and give 1; t = 10000
        // finds no stop and gives the last index, 2. A t of zero or less gives -1, so no row is
        // marked.
        long t = this.slider.getDesiredTime();
        int previousPos = this.currentIndex;
        VCRFile.IndexEntry[] indexData = this.model.getIndexData();
        int pos;

        // Missing data is treated as an empty array, so pos becomes -1 and no row is marked.
        if (indexData == null) {
            indexData = new VCRFile.IndexEntry[0];
        }

        if (t > 0) {
            pos = indexData.length - 1;

            for (int ix = 0; ix < indexData.length; ix++) {
                long curTime = indexData[ix].getTime();

                if ((curTime < 0) || (curTime > t)) {
                    pos = ix - 1;
                    break;
                }
            }
            if (pos < -1) {
                pos = 0;
            }
        } else {
            pos = -1;
        }
        // Keeps pos between -1 and the last valid index, so the cell-update calls below never
        // receive an out-of-range row.
        if (pos < -1) {
            pos = -1;
        } else if (pos >= indexData.length) {
            pos = indexData.length - 1;
        }
        // Nothing is repainted unless the marked row moves. When it does, both the old and the new
        // play cells are refreshed so the icon leaves one row and appears on the other.
        if (pos != previousPos) {
            this.currentIndex = pos;
            if (previousPos >= 0) {
                this.model.fireTableCellUpdated(previousPos, IndexDialog.COLUMN_PLAY);
            }
            if (pos >= 0) {
                this.model.fireTableCellUpdated(pos, IndexDialog.COLUMN_PLAY);
            }
            this.table.repaint();
        }
    }

    /**
     * Handle events from any buttons using this object as a listener.
     *
     * @param ev  the action event to be handled.
     */
    public void actionPerformed(ActionEvent ev)
    {
        Object src = ev.getSource();

        if (src == this.seekBtn) {
            seekToSelectedIndex();
        } else if (src == this.filterDupesBtn) {
            // The filter is changed and the provider invalidated only when the checkbox disagrees
            // with the filter's current state.
            boolean e = this.filterDupesBtn.isSelected();

            if (this.module.getDuplicatesFilter().isEnabled() != e) {
                this.module.getDuplicatesFilter().setEnabled(e);
                this.filterer.invalidateData();
            }
        }
    }

    public void show()
    {
        // Starts listening to the slider before showing, schedules an immediate position update,
        // and copies the module's current filter state into the checkbox and the search field so
        // they match the filters when the dialog reopens.
        this.slider.addChangeListener(this);
        Debug.swingInvokeOnEventThread(this);
        this.filterDupesBtn.setSelected(this.module.getDuplicatesFilter().isEnabled());
        this.search.setText(this.module.getTextFilter().getPattern());
        super.show();
    }

    public void hide()
    {
        super.hide();
        // Stops listening only after hiding, so a hidden dialog gets no further position updates.
        this.slider.removeChangeListener(this);
    }

    final void seekToSelectedIndex()
    {
        // The selected row is a view row and is converted to a model row before its time is read;
        // with no selection nothing happens.
        int idx = this.table.getSelectedRow();

        if (idx < 0)
            return;

        this.slider.setDesiredTime(this.model.getIndexTime(this.sorter.getModelRow(idx)));
    }

    /**
     * Adds each column's width plus 2 pixels of spacing, then 2 more for the edges. The play and
     * time columns get a fixed width and the other three are resizable. With every column at its
     * minimum the sum is 24+36+24+72+180 = 336, plus 10 for spacing, plus 2 for the edges, giving
     * 348.
     */
    private int setColumnWidths()
    {
        int tablePrefWidth = 0;

        tablePrefWidth += setColumnWidthRange(IndexDialog.COLUMN_PLAY, 24, false) + 2;
        tablePrefWidth += setColumnWidthRange(IndexDialog.COLUMN_TIME, 36, false) + 2;
        tablePrefWidth += setColumnWidthRange(IndexDialog.COLUMN_MODULE, 24, true) + 2;
        tablePrefWidth += setColumnWidthRange(IndexDialog.COLUMN_KIND, 72, true) + 2;
        tablePrefWidth += setColumnWidthRange(IndexDialog.COLUMN_DETAIL, 180, true) + 2;
        return tablePrefWidth + 2;         /* 2 pixel allowance for edges */
    }

    /**
     * Widens the data-cell maximum to the header's preferred width, raises the minimum to
     * minLimit, keeps the maximum at least the minimum, and returns the maximum. E.g. cells
     * 10..30, a header of 50 and a minLimit of 36 give min 36 and a result of 50. Fixed columns
     * are pinned with min = max = result; resizable ones get result as their preferred width and
     * keep the computed minimum.
     */
    private int setColumnWidthRange(int colIdx, int minLimit, boolean resizable)
    {
        int result = 0;
        TableColumn col = this.table.getColumnModel().getColumn(colIdx);
        Dimension max = new Dimension();
        Dimension min = new Dimension();

        table.getColumnWidthRange(colIdx, min, max);

        Dimension hdr = this.table.getColumnHeaderPreferredSize(colIdx);

        if (PlayerDebug.INDEX_COLUMNS.show()) {
            Debug.message(this, "setColumnWidthRange",
                          "Column " + colIdx + " data cell range: "
                          + min.width + " .. " + max.width
                          + " header preferred: " + hdr.width);
        }
        if ((hdr != null) && (hdr.width > max.width)) {
            max.width = hdr.width;
        }
        if (min.width < minLimit) {
            min.width = minLimit;
        }
        if (max.width < min.width) {
            max.width = min.width;
        }
        result = max.width;
        col.setResizable(resizable);
        if (resizable) {
            col.setPreferredWidth(result);
            col.setMinWidth(min.width);
        } else {                       /* fix width if not resizable */
            col.setMinWidth(result);
            col.setMaxWidth(result);
        }
        if (PlayerDebug.INDEX_COLUMNS.show()) {
            Debug.message(this, "setColumnWidthRange",
                          "Column " + colIdx
                          + " width=" + result
                          + " min=" + col.getMinWidth()
                          + " max=" + col.getMaxWidth());
        }

        return result;
    }

    /**
     * Table model over the provider's index entries. Each public accessor reloads the data first
     * if dataInvalid is set, and a provider change event sets that flag and fires a full table
     * change, so the next read picks up a fresh array.
     */
    static class IndexDataModel
        extends AbstractTableModel
        implements DataChangeListener
    {
        /** The class containing this inner class instance. */
        private final IndexDialog dialog;

        DataProvider indexProvider = null;

        boolean dataInvalid = true;

        int rowCount = 0;

        VCRFile.IndexEntry[] indexData = null;

        /**
         * Boxed times filled lazily per row by getValueAt; reallocated with rowCount entries on
         * each reload, or null when there is no data.
         */
        Long[] timeValue = null;

        IndexDataModel(IndexDialog dialog,
                       DataProvider provider)
        {
            this.dialog = dialog;
            this.indexProvider = provider;
            if (this.indexProvider != null) {
                this.indexProvider.addDataChangeListener(this);
            }
        }

        public void dataChanged(DataChangeEvent ev)
        {
            this.dataInvalid = true;
            fireTableDataChanged();
        }

        VCRFile.IndexEntry[] getIndexData()
        {
            if (this.dataInvalid)
                updateIndexData();
            return this.indexData;
        }

        private void updateIndexData()
        {
            // The flag is cleared before fetching, so a reload happens once per invalidation.
            this.dataInvalid = false;

            // The provider's data must be a VCRFile.IndexEntry array; any other non-null type
            // makes the cast throw ClassCastException.
            this.indexData = (VCRFile.IndexEntry[])this.indexProvider.getData();

            if (this.indexData != null) {
                this.rowCount = this.indexData.length;
                this.timeValue = new Long[this.rowCount];
            } else {
                this.rowCount = 0;
                this.timeValue = null;
            }
        }

        /**
         * The row must be a valid model row of the current data; it is used as an array index
         * without a range check.
         */
        long getIndexTime(int row)
        {
            if (this.dataInvalid)
                updateIndexData();
            return this.indexData[row].getTime();
        }

        public int getColumnCount()
        {
            return IndexDialog.NUM_COLUMNS;
        }

        public int getRowCount()
        {
            if (this.dataInvalid)
                updateIndexData();
            return this.rowCount;
        }

        public Class getColumnClass(int col)
        {
            // Unlisted columns report Object. The play column reports Icon, the time column Long,
            // and the other three I18nMessage, which decides the renderer each column gets.
            Class result = (objectClass == null) ? (objectClass = loadClass("java.lang.Object")) : objectClass;

            switch (col) {
                case IndexDialog.COLUMN_PLAY:
                    result = (iconClass == null) ? (iconClass = loadClass("javax.swing.Icon")) : iconClass;
                    break;

                case IndexDialog.COLUMN_TIME:
                    result = (longClass == null) ? (longClass = loadClass("java.lang.Long")) : longClass;
                    break;

                case IndexDialog.COLUMN_MODULE:
                case IndexDialog.COLUMN_KIND:
                case IndexDialog.COLUMN_DETAIL:
                    result = (i18nMessageClass == null) ? (i18nMessageClass = loadClass("com.dormelio.util.I18nMessage")) : i18nMessageClass;
                    break;
            }
            return result;
        }

        public String getColumnName(int col)
        {
            String result = "";

            switch (col) {
                case IndexDialog.COLUMN_PLAY:
                    result = i18n.getString("IndexDialog.playTableHeading");
                    break;

                case IndexDialog.COLUMN_TIME:
                    // The time heading is padded with a space on each side, which widens the
                    // header's preferred width that setColumnWidthRange uses as a floor.
                    result = " " + i18n.getString("IndexDialog.timeTableHeading") + " ";
                    break;

                case IndexDialog.COLUMN_MODULE:
                    result = i18n.getString("IndexDialog.moduleTableHeading");
                    break;

                case IndexDialog.COLUMN_KIND:
                    result = i18n.getString("IndexDialog.kindTableHeading");
                    break;

                case IndexDialog.COLUMN_DETAIL:
                    result = i18n.getString("IndexDialog.detailTableHeading");
                    break;
            }
            // A missing or empty heading becomes a single space.
            if ((result == null) || "".equals(result)) {
                result = " ";          /* let JTable allocate header space */
            }
            return result;
        }

        public Object getValueAt(int row, int col)
        {
            Object result;

            if (this.dataInvalid)
                updateIndexData();
            // Out-of-range rows, including every row when there is no data and rowCount is 0, give
            // null.
            if ((row < 0) || (row >= this.rowCount))
                return null;
            result = null;

            VCRFile.IndexEntry entry = this.indexData[row];

            switch (col) {
                case IndexDialog.COLUMN_PLAY:
                    // currentIndex is compared with the model row, matching the model-row
                    // positions that updatePlayPosition computes.
                    if (row == this.dialog.currentIndex) {
                        result = this.dialog.playingIcon;
                    } else {
                        result = null;
                    }
                    break;

                case IndexDialog.COLUMN_TIME:
                    // Each row's time is boxed once and reused until the next reload replaces the
                    // array.
                    if (this.timeValue[row] == null) {
                        this.timeValue[row] = new Long(entry.getTime());
                    }
                    result = this.timeValue[row];
                    break;

                case IndexDialog.COLUMN_MODULE:
                    result = entry.getModuleIntl();
                    break;

                case IndexDialog.COLUMN_KIND:
                    result = entry.getKindIntl();
                    break;

                case IndexDialog.COLUMN_DETAIL:
                    result = entry.getDetailIntl();
                    break;
            }
            return result;
        }
    }

    /**
     * Renders I18nMessage cells: if the message maps to an icon, the cell shows that icon centered
     * with no text; otherwise the default renderer shows the value as text.
     */
    static class MessageRenderer extends DefaultTableCellRenderer
    {
        /** The class containing this inner class instance. */
        private final IndexDialog dialog;

        MessageRenderer(IndexDialog dialog)
        {
            this.dialog = dialog;
        }

        /**
         * Returns the default table cell renderer.
         *
         * @param table      the <code>CTable</code>
         * @param value      the value to assign to the cell at
         *                   <code>[row, column]</code>
         * @param isSelected true if cell is selected
         * @param hasFocus   true if cell has focus
         * @param row        the row of the cell to render
         * @param col        the column of the cell to render
         */
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int col)
        {
            /*
             * The super method applies the appropriate color scheme,
             * but it can also leave old resources set in constant
             * components allocated for other values.  It doesn't seem
             * to matter for icons, but the text is left displayed.
             * To get around this, we reset the icon and text values
             * before calling the super method, then check later to see
             * if we can use the icon or text.
             */
            setIcon(null);
            setText(null);

            Component result =
                super.getTableCellRendererComponent(table, value, isSelected,
                                                    hasFocus, row, col);

            // Replaces the text with the icon only when the message has one; a null icon leaves
            // the text set by the super call.
            if (result instanceof JLabel && value instanceof I18nMessage) {
                JLabel label = (JLabel)result;
                I18nMessage message = (I18nMessage)value;

                Icon icon = I18n.getIcon(message);

                if (icon != null) {
                    label.setIcon(icon);
                    label.setText(null);
                    label.setHorizontalAlignment(CENTER);
                }
            }
            return result;
        }
    }

    /**
     * Renders the time column: null values and negative times become an empty string, other
     * numbers are formatted by StringUtils.formatTimeStamp, and any other value uses its toString.
     * The resulting string goes to the super method so the usual selection colors apply.
     */
    static class TimeStampRenderer extends DefaultTableCellRenderer
    {
        /** The class containing this inner class instance. */
        private final IndexDialog dialog;

        TimeStampRenderer(IndexDialog dialog)
        {
            this.dialog = dialog;
        }

        /**
         * Returns the default cell renderer.
         *
         * @param table      the <code>CTable</code>.
         * @param value      the value to assign to the cell at
         *                   <code>[row, column]</code>.
         * @param isSelected true if cell is selected.
         * @param hasFocus   true if cell has focus.
         * @param row        the row of the cell to render.
         * @param col        the column of the cell to render.
         */
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int col)
        {
            String text = null;

            setIcon(null);
            setText(null);
            if (value == null) {
                text = "";
            } else if (value instanceof Number) {
                long ts = ((Number)value).longValue();

                if (ts < 0) {
                    text = "";
                } else {
                    text = StringUtils.formatTimeStamp(ts, false);
                }
            } else {
                text = value.toString();
            }
            return super.getTableCellRendererComponent(table, text,
                                                       isSelected, hasFocus, row, col);
        }
    }

    /**
     * Resolves a class by name and turns a ClassNotFoundException into a NoClassDefFoundError, so
     * the lazy lookups in this class never throw a checked exception.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Cached Class objects, each filled on first use by a null check followed by loadClass, and
     * reused from then on.
     */
    static Class indexDialogClass;

    static Class i18nMessageClass;

    static Class longClass;

    static Class objectClass;

    static Class iconClass;
}
