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
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This dialog displays the contents of the index that exists in a Player
 * Groupware recording.
 * <p>
 * The entries can be searched by text, duplicates can be filtered out, and
 * playback can be moved to the time of a selected entry. The row currently
 * being played back is marked with an icon that follows the playback slider.
 */
public class IndexDialog extends EasyDialog 
    implements ActionListener, ChangeListener, Runnable
{
    /** Internationalization support */
    private static I18n i18n=new I18n(IndexDialog.class);
    
    // Internal constants
    private static final int COLUMN_PLAY=0;
    private static final int COLUMN_TIME=1;
    private static final int COLUMN_MODULE=2;
    private static final int COLUMN_KIND=3;
    private static final int COLUMN_DETAIL=4;
    /**
     * Must stay one past the highest column index, because getColumnCount returns it.
     */
    private static final int NUM_COLUMNS=5;

    // Component locals
    private Icon playingIcon=null;
    private JPanel mainPane=new JPanel(new BorderLayout(6, 6));
    private JPanel topPane=new JPanel(new GridLayout(1, 2));
    private JLabel label=null;
    private CTable table=null;
    private IndexDataModel model=null;
    private TableSorter sorter=null;
    private JScrollPane scroller=null;
    private SearchTextField search=null;
    private JCheckBox filterDupesBtn=null;
    private JButton doneBtn=null;
    private JButton seekBtn=null;

    // Logic locals
    private FilteredIndexProvider filterer=null;
    private PlayerModule module=null;
    private PlaybackSliderModel slider=null;
    /**
     * Model row of the entry marked as playing, or -1 for none. It starts at 0, so the first row
     * shows the icon until the first update runs.
     */
    private int currentIndex=0;

    /**
     * Constructs an <tt>IndexDialog</tt> instance showing the index entries
     * supplied by the given provider.
     *
     * @param parent the component from which the dialog is displayed; may be
     *              <tt>null</tt>.
     * @param slider a <tt>PlaybackSliderModel</tt> representing the playback
     *              state.
     * @param module the playback module controlling presentation.
     * @param filterer the provider of filtered index contents for display.
     */
    public IndexDialog(Component parent, PlaybackSliderModel slider,
        PlayerModule module, FilteredIndexProvider filterer)
    {
        super(parent, i18n.getString(StringsProperties.INDEXDIALOG_TITLE), false);

        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setResizable(true);

        // Fill in our locals for later callbacks.
        this.slider=slider;
        this.module=module;
        this.filterer=filterer;
        
        playingIcon=i18n.getIcon("IndexDialog.playingIcon");

        label=new JLabel(
            i18n.getString(StringsProperties.INDEXDIALOG_TABLELABEL));

        model=new IndexDataModel(filterer);
        sorter=new TableSorter(model);
        table=new CTable(sorter);
        scroller=new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        search=new SearchTextField();
        search.setMaximumHistoryLength(0);
        search.setToolTipText(
            i18n.getString(StringsProperties.INDEXDIALOG_SEARCHTIP));
        search.addTextChangeListener(new TextListener()
        {
            // Every edit sets the module's text filter pattern and invalidates the provider that
            // feeds the model, so the table follows the typed text.
            public void textValueChanged(TextEvent ev)
            {
                IndexDialog.this.module.getTextFilter().setPattern(search.getText());
                IndexDialog.this.filterer.invalidateData();
            }
        });
        filterDupesBtn=new JCheckBox(
            i18n.getString(StringsProperties.INDEXDIALOG_FILTERDUPESBTN));
        filterDupesBtn.setToolTipText(
            i18n.getString(StringsProperties.INDEXDIALOG_FILTERDUPESTIP));
        doneBtn=makeButton(4);
        doneBtn.setToolTipText(
            i18n.getString(StringsProperties.INDEXDIALOG_DONEBTNTIP));
        seekBtn=new JButton(
            i18n.getString(StringsProperties.INDEXDIALOG_SEEKBTN));
        seekBtn.setToolTipText(
            i18n.getString(StringsProperties.INDEXDIALOG_SEEKBTNTIP));
        // Seeking needs a selected row. The selection listener below turns the button on and off.
        seekBtn.setEnabled(false);

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setCellSelectionEnabled(false);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        // These renderers are chosen by the classes getColumnClass returns. The play column's Icon
        // class uses the table's default icon renderer.
        table.setDefaultRenderer(I18nMessage.class, new MessageRenderer());
        table.setDefaultRenderer(Long.class, new TimeStampRenderer());
        table.setToolTipText(i18n.getString(StringsProperties.INDEXDIALOG_TABLETIP));
        // Reordering is off because column indices are used directly as view columns for widths,
        // alignment and sorting.
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setToolTipText(
            i18n.getString(StringsProperties.INDEXDIALOG_TABLEHEADERTIP));
        sorter.setTableHeader(table.getTableHeader());
        // The play column holds only the marker icon, so it cannot be sorted.
        sorter.setColumnAllowed(COLUMN_PLAY, false);
        // The time column sorts with unknown times after every known time.
        sorter.setColumnComparator(COLUMN_TIME, new IndexTimeComparator());
        sorter.setDefaultSort(COLUMN_TIME, true);

        Dimension  cellSpacing=table.getIntercellSpacing();	

        table.setIntercellSpacing(cellSpacing);
        table.setColumnAlignment(COLUMN_TIME, JLabel.TRAILING);
        table.setColumnAlignment(COLUMN_PLAY, JLabel.CENTER);
        table.setColumnAlignment(COLUMN_MODULE, JLabel.CENTER);

        // Adjust the individual column widths.
        int prefBodyWidth=setColumnWidths();
        if (PlayerDebug.INDEX_COLUMNS.show())
        {
            Debug.message(this, "<init>", "Preferred table width="+prefBodyWidth);
        }

        // Compute approximate 4/5 of the parent or screen.
        int maxWidth=640;
        int maxHeight=480;
        if (parent!=null)
        {
            // Rounds 4/5 of the screen to the nearest pixel, e.g. (1366*4+2)/5 = 1093. Without a
            // parent or a screen size the limits stay at 640 by 480.
            maxWidth=(parent.getGraphicsConfiguration().getBounds().width*4+2)/5;
            maxHeight=(parent.getGraphicsConfiguration().getBounds().height*4+2)/5;
        }
        else
        {
            Dimension  scrn=Toolkit.getDefaultToolkit().getScreenSize();

            if (scrn!=null)
            {
                maxWidth=(scrn.width*4+2)/5;
                maxHeight=(scrn.height*4+2)/5;
            }
        }

        // Determine the greater of 8 rows high or 1 extra row for header.
        int prefBodyHeight=Math.max(
            8*16, (model.getRowCount()+1)*16);
        Dimension  prefSize=new Dimension();

        // Limit to the computed maximum size (less some room for the height).
        prefSize.height=Math.min(
            maxHeight-64, prefBodyHeight+table.getTableHeader().getHeight());
        prefSize.width=Math.min(maxWidth, prefBodyWidth);
        table.setPreferredScrollableViewportSize(prefSize);
        if (PlayerDebug.INDEX_COLUMNS.show())
        {
            Debug.message(this, "<init>", "Preferred viewport="+prefSize);
        }

        // Add a selection listener so the seek button can be tied to activation.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent ev)
            {
                seekBtn.setEnabled(table.getSelectedRow()>=0);
            }
        } );

        // Setup mouse click monitoring for doubleclick seeking
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent ev)
            {
                final int MOD_KEYS_MASK=(java.awt.event.InputEvent.CTRL_MASK |
                                         java.awt.event.InputEvent.ALT_MASK |
                                         java.awt.event.InputEvent.META_MASK |
                                         java.awt.event.InputEvent.SHIFT_MASK);
                // Double-clicks seek only when no modifier key is held, so selection clicks with
                // modifiers never move playback.
                if (ev.isConsumed()) return;
                if ((ev.getModifiers()&MOD_KEYS_MASK)!=0) return;
                if (table.getSelectedRow()<0) return;
                if (ev.getClickCount()==2)
                {
                    seekToSelectedIndex();
                }
            }
        } );    // MouseListener

        // Setup background colors
        if (Platform.getLAF()==502)
        {
            scroller.setBackground(null);
            Border  b=BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(2, 2, 2, 2),
                scroller.getBorder());

            scroller.setBorder(b);
        }
        // The viewport takes the table's background so the area below the last row looks like part
        // of the table.
        scroller.getViewport().setBackground(table.getBackground());
        scroller.getViewport().addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent ev)
            {
                // A press in the empty viewport below the rows clears the selection, which also
                // disables the seek button through the selection listener.
                table.clearSelection();
            }
        } );

        seekBtn.addActionListener(this);
        filterDupesBtn.addActionListener(this);

        // Layout and add the content.
        topPane.add(label);
        topPane.add(search);
        mainPane.add(topPane, BorderLayout.PAGE_START);
        mainPane.add(scroller, BorderLayout.CENTER);
        mainPane.add(filterDupesBtn, BorderLayout.PAGE_END);

        setContent(mainPane);
        addPassiveComponent(seekBtn);
        addActionButton(doneBtn, true);
        setInitialFocus(table);
    }   // IndexDialog()

    /* ************************************************************************
     * ChangeListener interface
     * *********************************************************************** */

    /**
     * Schedules an update of the playing mark when the slider changes.
     */
    public void stateChanged(ChangeEvent e)
    {
        Object  src=e.getSource();

        // Slider changes may arrive off the event thread, so the update is handed to run() on the
        // Swing event thread rather than done here.
        if (src==slider)
        {
            Debug.swingInvokeOnEventThread(this);
        }
    }   // stateChanged()

    /* ************************************************************************
     * Runnable interface
     * *********************************************************************** */

    public void run()
    {
        updatePlayPosition();
    }   // run()

    /**
     * Determines what index entry row should be marked as being played back.
     * This mark is set on changes in the slider and on GUI presentation.
     */
    private void updatePlayPosition()
    {
        long t=slider.getDesiredTime();
        int previousPos=currentIndex;
        int pos;
        VCRFile.IndexEntry[]  indexData=model.getIndexData();

        // With no data from the provider there are no rows to mark.
        if (indexData==null) indexData=new VCRFile.IndexEntry[0];

        // A desired time of zero or less marks no row at all.
        if (t>0L)
        {
            // With run time > 0 assume highest possible position to start.
            pos=indexData.length-1;
            for (int ix=0; ix<indexData.length; ix++)
            {
                long curTime=indexData[ix].getTime();

                // Stop at the first entry with no time or past the run time.
                if (curTime<0L||curTime>t)
                {
                    pos=ix-1;
                    break;
                }
            }
            // If we got a bogus offset just show first entry as playing.
            if (pos<-1) pos=0;
        }
        else
        {
            pos=-1;
        }   // if we have a runtime (rather than re-init or playback unknown)

        // Prevent (corrupt) bogosity from failing the instance.
        if (pos<-1)
        {
            pos=-1;
        }
        else if (pos>=indexData.length)
        {
            pos=indexData.length-1;
        }   // if position is bogus

        // Change state and update view only if we are changing.
        if (pos!=previousPos)
        {
            // First set current mark and reset the last mark in data model.
            currentIndex=pos;
            // Rows here are model rows, matching the comparison against currentIndex in
            // getValueAt, so the mark stays on its entry however the table is sorted.
            if (previousPos>=0)
            {
                model.fireTableCellUpdated(previousPos, COLUMN_PLAY);
            }
            if (pos>=0)
            {
                model.fireTableCellUpdated(pos, COLUMN_PLAY);
            }

            // Then repaint the table.
            table.repaint();
        }   // if we need to update state and repaint
    }   // updatePlayPosition()

    /* ************************************************************************
     * ActionListener interface
     * *********************************************************************** */

    public void actionPerformed(ActionEvent ev)
    {
        Object  src=ev.getSource();

        if (src==seekBtn)
        {
            seekToSelectedIndex();
        }
        else if (src==filterDupesBtn)
        {
            boolean e=filterDupesBtn.isSelected();
            // The provider is invalidated only when the state really changes, so a repeated click
            // does not rebuild the rows.
            if (module.getDuplicatesFilter().isEnabled() != e)
            {
                module.getDuplicatesFilter().setEnabled(e);
                filterer.invalidateData();
            }
        }
    }   // actionPerformed()

    @Override
    public void show()
    {
        // The listener is added each time the dialog is shown and removed on hide, so a hidden
        // dialog does no mark updates. The extra update brings the mark up to date before display.
        slider.addChangeListener(this);
        Debug.swingInvokeOnEventThread(this);
        // The filters belong to the module and may have changed while the dialog was hidden, so
        // the check box and search text are reloaded from them.
        filterDupesBtn.setSelected(module.getDuplicatesFilter().isEnabled());
        search.setText(module.getTextFilter().getPattern());
        super.show();
    }   // show()

    @Override
    public void hide()
    {
        // Closing only hides the dialog (HIDE_ON_CLOSE), so this is where slider tracking stops.
        super.hide();
        slider.removeChangeListener(this);
    }   // hide()
    
    private void seekToSelectedIndex()
    {
        int idx=table.getSelectedRow();

        // getSelectedRow gives a view row. It must be mapped through the sorter to a model row
        // before indexing the data, or a re-sorted table would seek to the wrong entry.
        if (idx<0) return;
        slider.setDesiredTime(
            model.getIndexTime(sorter.getModelRow(idx)));
    }   // seekToSelectedIndex()

    /* *******************************************************
     * Other private methods.
     * ******************************************************* */

    /**
     * Sets resizeable columns to preferred width and unresizeable columns to
     * the maximum width of either data or header and returns the suggested
     * table width of the body of the table.
     */
    private int setColumnWidths()
    {
        int tablePrefWidth=0;

        // Each column adds its width plus 2, and the whole adds 2 more. At the minimum limits that
        // is 24+36+24+72+180 plus 12 = 348.
        tablePrefWidth+=setColumnWidthRange(COLUMN_PLAY, 24, false)+2;
        tablePrefWidth+=setColumnWidthRange(COLUMN_TIME, 36, false)+2;
        tablePrefWidth+=setColumnWidthRange(COLUMN_MODULE, 24, true)+2;
        tablePrefWidth+=setColumnWidthRange(COLUMN_KIND, 72, true)+2;
        tablePrefWidth+=setColumnWidthRange(COLUMN_DETAIL, 180, true)+2;

        return tablePrefWidth+2;
    }   // setColumnWidths()

    /**
     * Sets the column's maximum width from data and the header and adjusts
     * variable columns to use the preferred width.
     */
    private int setColumnWidthRange(
        int colIdx, int minLimit, boolean resizable)
    {
        int result=0;
        TableColumn col=table.getColumnModel().getColumn(colIdx);
        Dimension  max=new Dimension();
        Dimension  min=new Dimension();

        table.getColumnWidthRange(colIdx, min, max);

        Dimension  hdr=table.getColumnHeaderPreferredSize(colIdx);

        if (PlayerDebug.INDEX_COLUMNS.show())
        {
            Debug.message(this, "setColumnWidthRange",
                "Column "+colIdx+" data cell range: "+min.width+" .. "+
                max.width+" header preferred: "+hdr.width);
        }   // if debug flag set

        // The width is the largest of the widest data cell, the header's preferred width and
        // minLimit. For example, cells of 50 to 90, a header of 110 and a limit of 72 give 110.
        if (hdr!=null)
        {
            if (hdr.width>max.width) max.width=hdr.width;
        }   // if have a smaller header

        // The minimum never goes below minLimit, and the maximum never goes below the minimum.
        if (min.width<minLimit) min.width=minLimit;
        if (max.width<min.width) max.width=min.width;
        result=max.width;
        col.setResizable(resizable);
        if (resizable)
        {
            col.setPreferredWidth(result);
            col.setMinWidth(min.width);
        }
        else
        {
            // Fixed columns are pinned to exactly the computed width. Resizable ones only start at
            // it and can shrink to the minimum.
            col.setMinWidth(result);
            col.setMaxWidth(result);
        }   // if resizable or not

        if (PlayerDebug.INDEX_COLUMNS.show())
        {
            Debug.message(this, "setColumnWidthRange",
                "Column "+colIdx+" width="+result+
                " min="+col.getMinWidth()+
                " max="+col.getMaxWidth());
        }   // if debug flag set

        return result;
    }   // setColumnWidthRange()


    /* ************************************************************************
     * Data Model
     * *********************************************************************** */

    /**
     * Inner class to supply the Index table data.
     * <p>
     * This is a simple wrapper to ensure synchronization of the Index data and
     * the Table display. From the perspective of the table it provides all the
     * methods that are required. From the perspective of the users of this
     * class, the <tt>dataChanged</tt> method can be called at any time and will
     * cause the class to invalidate its internal state variables and fire a
     * <tt>Table Data Changed</tt> event.
     */
    class IndexDataModel extends AbstractTableModel implements DataChangeListener
    {
        // Index values
        DataProvider indexProvider=null;

        // Internal state variables
        boolean dataInvalid=true;
        int rowCount=0;
        VCRFile.IndexEntry[] indexData=null;

        /** Cached time values, one per row. */
        Long[] timeValue=null;

        /** Create an Index Data Model on the given provider */
        IndexDataModel(DataProvider provider)
        {
            this.indexProvider=provider;
            if (indexProvider!=null) indexProvider.addDataChangeListener(this);
        }   // IndexDataModel()

        /**
         * Invalidates the cached data when the underlying data has changed.
         */
        public void dataChanged(DataChangeEvent ev)
        {
            this.dataInvalid=true;
            this.fireTableDataChanged();
        }   // dataChanged()

        /**
         * Return the validated (cached) provider data.
         */
        VCRFile.IndexEntry[] getIndexData()
        {
            // Data loads lazily. The first access, and the first access after dataChanged, reloads
            // from the provider.
            if (dataInvalid) updateIndexData();
            return indexData;
        }   // getIndexData()

        /**
         * (Re)validate the provider data.
         */
        private void updateIndexData()
        {
            this.dataInvalid=false;
            this.indexData=(VCRFile.IndexEntry[])
                (VCRFile.IndexEntry[])indexProvider.getData();
            if (this.indexData!=null)
            {
                this.rowCount=indexData.length;
                // Time cache entries are filled on first display and discarded with each reload,
                // so they always match the current rows.
                this.timeValue=new Long[rowCount];
            }
            else
            {
                // With no data from the provider the table shows no rows.
                this.rowCount=0;
                this.timeValue=null;
            }   // if we have data to consume
        }   // updateIndexData()
        
        long getIndexTime(int row)
        {
            if (dataInvalid) updateIndexData();
            return indexData[row].getTime();
        }   // getIndexTime()

        /* *******************************************************
         * TableModel methods
         * ******************************************************* */

        public int getColumnCount()
        {
            return NUM_COLUMNS;
        }   // getColumnCount()

        public int getRowCount()
        {
            if (dataInvalid) updateIndexData();
            return rowCount;
        }   // getRowCount()

        @Override
        public Class getColumnClass(int col)
        {
            Class  result=Object.class;

            switch(col)
            {
                case COLUMN_PLAY:
                    result=Icon.class;
                    break;
                case COLUMN_TIME:
                    result=Long.class;
                    break;
                case COLUMN_MODULE:
                case COLUMN_KIND:
                case COLUMN_DETAIL:
                    result=I18nMessage.class;
                    break;
            }   // column index

            return result;
        }   // getColumnClass()

        @Override
        public String getColumnName(int col)
        {
            String result="";

            switch(col)
            {
                case COLUMN_PLAY:
                    result=i18n.getString(
                        StringsProperties.INDEXDIALOG_PLAYTABLEHEADING);
                    break;
                case COLUMN_TIME:
                    // The time heading is padded with a space on each side, which also widens the
                    // header used for the fixed column width.
                    result=" "+i18n.getString(
                        StringsProperties.INDEXDIALOG_TIMETABLEHEADING)+" ";
                    break;
                case COLUMN_MODULE:
                    result=i18n.getString(
                        StringsProperties.INDEXDIALOG_MODULETABLEHEADING);
                    break;
                case COLUMN_KIND:
                    result=i18n.getString(
                        StringsProperties.INDEXDIALOG_KINDTABLEHEADING);
                    break;
                case COLUMN_DETAIL:
                    result=i18n.getString(
                        StringsProperties.INDEXDIALOG_DETAILTABLEHEADING);
                    break;
            }   // column index

            // FIXME -- WORKAROUND for null non-expectation.
            if (result==null||"".equals(result)) result=" ";
            return result;
        }   // getColumnName()

        public Object getValueAt(int row, int col)
        {
            if (dataInvalid) updateIndexData();
            // Rows outside the loaded range render as empty instead of failing.
            if (row<0||row>=rowCount) return null;

            Object result=null;
            VCRFile.IndexEntry entry=indexData[row];

            switch(col)
            {
                case COLUMN_PLAY:
                    if (row==currentIndex)
                    {
                        // The icon follows currentIndex, a model row, so it stays with its entry
                        // under any sort.
                        result=IndexDialog.this.playingIcon;
                    }
                    else
                    {
                        result=null;
                    }
                    break;
                case COLUMN_TIME:
                    if (timeValue[row]==null) timeValue[row]=new Long(entry.getTime());
                    result=timeValue[row];
                    break;
                case COLUMN_MODULE:
                    result=entry.getModuleIntl();
                    break;
                case COLUMN_KIND:
                    result=entry.getKindIntl();
                    break;
                case COLUMN_DETAIL:
                    result=entry.getDetailIntl();
                    break;
            }   // column index

            return result;
        }   // getValueAt()

    }       // class IndexDataModel

    /**
     * Special <tt>DefaultTableCellRenderer</tt> which presents a message
     * value, showing its icon centered in place of the text when the message
     * has one.
     */
    class MessageRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int col)
        {
            // Clear any value that may have been here before
            setIcon(null);
            setText(null);

            // Setup text and presumed align.
            Component result=super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, col);

            if (result instanceof JLabel&&value instanceof I18nMessage)
            {
                JLabel label=(JLabel)result;
                I18nMessage message=(I18nMessage)value;
                Icon icon=I18n.getIcon(message);

                // When the message has an icon, the icon is shown centered instead of the text.
                if (icon!=null)
                {
                    label.setIcon(icon);
                    label.setText(null);
                    label.setHorizontalAlignment(JLabel.CENTER);
                }   // if have an icon to display for the data
            }   // if we have a label suitable for display

            return result;
        }       // getTableCellRendererComponent()
    }   // MessageRenderer

    /**
     * Special <tt>DefaultTableCellRenderer</tt> which presents the internal
     * timestamp in the data object as formatted text, and negative
     * timestamps as blank.
     */
    class TimeStampRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int col)
        {
            String text=null;
            
            // Clear any icon that might have been set before
            setIcon(null);
            setText(null);

            if (value==null)
            {
                text="";
            }
            else if (value instanceof Number)
            {
                long ts=((Number)value).longValue();
                
                // Times below zero mark entries with no time and render as blank.
                if (ts<0L)
                {
                    text="";
                }
                else
                {
                    text=StringUtils.formatTimeStamp(ts, false);
                }   // if valid or invalid
            }
            else
            {
                text=value.toString();
            }   // if we can get a timestamp from this object

            return super.getTableCellRendererComponent(table, text,
                isSelected, hasFocus, row, col);
        }       // getTableCellRendererComponent()
    }   // TimeStampRenderer
}       // class IndexDialog
