package com.dormelio.groupware.player.module;

import com.dormelio.groupware.player.PlayerDebug;
import com.dormelio.gui.I18nUI;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.component.SearchTextField;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.gui.swing.TableSorter;
import com.dormelio.jinx.VCRFile;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.StringUtils;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.event.DataChangeEvent;
import com.dormelio.util.event.DataChangeListener;
import com.dormelio.util.event.DataProvider;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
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
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This object is the special-purpose dialog containing in-recording module
 * index data.
 */
public class IndexDialog
  extends EasyDialog
  implements ActionListener, ChangeListener, Runnable
{
  /**
   * Column indices must agree with the switches in IndexDataModel, the sorter and renderer
   * settings, and setColumnWidths; NUM_COLUMNS must equal their count.
   */
  private static final int COLUMN_PLAY = 0;
  private static final int COLUMN_TIME = 1;
  private static final int COLUMN_MODULE = 2;
  private static final int COLUMN_KIND = 3;
  private static final int COLUMN_DETAIL = 4;
  private static final int NUM_COLUMNS = 5;

  private Icon playingIcon = null;

  private JPanel mainPane = new JPanel(new BorderLayout(6, 6));
  private JPanel topPane = new JPanel(new GridLayout(1, 2));
  private JLabel label = null;
  private CTable table = null;
  private IndexDataModel model = null;
  private TableSorter sorter = null;
  private JScrollPane scroller = null;
  private SearchTextField search = null;
  private JCheckBox filterDupesBtn = null;
  private JButton doneBtn = null;
  private JButton seekBtn = null;
  private PlaybackSliderModel slider = null;
  private int currentIndex = 0;
  private PlayerIndexUtils indexUtils = null;
  private I18n i18n = null;
  private Frame parent;

  /**
   * Creates a non-modal dialog with the given owner and title.
   *
   * @param parentProv the provider of the frame that owns this dialog
   * @param loc the localization source
   * @param slider the playback slider model that drives playback
   * @param utils the module index filtering utilities
   */
  @Inject
  public IndexDialog(DialogParentProvider parentProv, I18n loc,
                     PlaybackSliderModel slider, PlayerIndexUtils utils)
  {
    // The final false makes the dialog non-modal, so playback and the slider stay usable while it
    // is open.
    super(parentProv.getDialogParent(), loc.getString(StringsProperties.INDEXDIALOG_TITLE), false);
    i18n = loc;
    this.slider = slider;
    indexUtils = utils;
    parent = parentProv.getDialogParent();
    launch();
  }

  /**
   * Launches this dialog.
   */
  private void launch()
  {
    // Closing only hides the dialog, so hide() runs and removes the slider listener. The same
    // instance can be shown again later.
    setDefaultCloseOperation(HIDE_ON_CLOSE);
    setResizable(true);

    // Create all widgets
    playingIcon = i18n.getIcon("IndexDialog.playingIcon");
    label = new JLabel(i18n.getString(
          StringsProperties.INDEXDIALOG_TABLELABEL));
    // The model reads its rows from the filterer, so the search text and duplicate filter decide
    // which index entries are listed.
    model = new IndexDataModel(indexUtils.getFilterer());
    sorter = new TableSorter(model);
    table = new CTable(sorter);
    scroller = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
      JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    search = new SearchTextField();
    search.setMaximumHistoryLength(0);
    search.setToolTipText(i18n.getString(
      StringsProperties.INDEXDIALOG_SEARCHTIP));
    search.addTextChangeListener(new TextListener() {
        public void textValueChanged(TextEvent e) {
          // The pattern is set before invalidating, so the refilter sees the new text on every
          // keystroke.
          indexUtils.getTextFilter().setPattern(search.getText());
          indexUtils.getFilterer().invalidateData();
        }
      });
    filterDupesBtn = new JCheckBox(
      i18n.getString(StringsProperties.INDEXDIALOG_FILTERDUPESBTN));
    filterDupesBtn.setToolTipText(
      i18n.getString(StringsProperties.INDEXDIALOG_FILTERDUPESTIP));
    doneBtn = makeButton(4);
    doneBtn.setToolTipText(
      i18n.getString(StringsProperties.INDEXDIALOG_DONEBTNTIP));
    seekBtn = new JButton(
      i18n.getString(StringsProperties.INDEXDIALOG_SEEKBTN));
    seekBtn.setToolTipText(
      i18n.getString(StringsProperties.INDEXDIALOG_SEEKBTNTIP));
    // Stays disabled until a row is selected; the selection listener below turns it on and off.
    seekBtn.setEnabled(false);

    // Make table be row-selection / single-selection mode only
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setCellSelectionEnabled(false);
    table.setColumnSelectionAllowed(false);
    table.setRowSelectionAllowed(true);
    table.setDefaultRenderer(I18nMessage.class, new MessageRenderer());
    table.setDefaultRenderer(Long.class, new TimeStampRenderer());
    table.setToolTipText(i18n.getString(
      StringsProperties.INDEXDIALOG_TABLETIP));

    // Prepare the sorter and header
    table.getTableHeader().setReorderingAllowed(false);
    table.getTableHeader().setToolTipText(
      i18n.getString(StringsProperties.INDEXDIALOG_TABLEHEADERTIP));
    sorter.setTableHeader(table.getTableHeader());
    // The play column only holds the indicator icon, so it is not sortable.
    sorter.setColumnAllowed(COLUMN_PLAY, false);
    // This comparator sorts entries with an unknown time of -1 after all known times.
    sorter.setColumnComparator(COLUMN_TIME, new IndexTimeComparator());
    sorter.setDefaultSort(COLUMN_TIME, true);

    // Prepare the table grid and alignment
    Dimension cellSpacing = table.getIntercellSpacing();
    table.setIntercellSpacing(cellSpacing);
    table.setColumnAlignment(COLUMN_TIME, SwingConstants.TRAILING);
    table.setColumnAlignment(COLUMN_PLAY, SwingConstants.CENTER);
    table.setColumnAlignment(COLUMN_MODULE, SwingConstants.CENTER);

    // Prepare CTable column widths and desired rendered size
    int prefBodyWidth = setColumnWidths();
    if (PlayerDebug.INDEX_COLUMNS.show())
    {
      LogSupport.message(this, "<init>", "Preferred table width=" +
        prefBodyWidth);
    }

    // Prepare the desired table viewport size
    int maxWidth = 640;
    int maxHeight = 480;
    if (parent != null)
    {
      // Takes 80% of the screen size, rounded to the nearest pixel. For example, (1366*4+2)/5 =
      // 1093.
      maxWidth = (parent.getGraphicsConfiguration().getBounds().width * 4 + 2) / 5;
      maxHeight = (parent.getGraphicsConfiguration().getBounds().height * 4 + 2) / 5;
    } else
    {
      Dimension scrn = Toolkit.getDefaultToolkit().getScreenSize();
      if (scrn != null)
      {
        maxWidth = (scrn.width * 4 + 2) / 5;
        maxHeight = (scrn.height * 4 + 2) / 5;
      }
    }

    // Allows 16 px per row plus one extra row, with a 128 px minimum. For example, 20 rows give
    // 336.
    int prefBodyHeight = Math.max(128, (model.getRowCount() + 1) * 16);
    Dimension prefSize = new Dimension();
    // Keeps 64 px for the rest of the dialog. On a 1080 px screen, maxHeight is 864, so the table
    // is capped at 800.
    prefSize.height = Math.min(maxHeight - 64, prefBodyHeight +
      table.getTableHeader().getHeight());
    prefSize.width = Math.min(maxWidth, prefBodyWidth);
    table.setPreferredScrollableViewportSize(prefSize);
    if (PlayerDebug.INDEX_COLUMNS.show())
    {
      LogSupport.message(this, "<init>", "Preferred viewport=" + prefSize);
    }

    // Listen for changes to selection
    table.getSelectionModel().addListSelectionListener(
      new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent ev)
        {
          seekBtn.setEnabled(table.getSelectedRow() >= 0);
        }
      });

    // Listen for double-clicks on table
    table.addMouseListener(new MouseAdapter() {
        public void mouseReleased(MouseEvent ev)
        {
          // Clicks made with a modifier key held never trigger a seek.
          final int MOD_KEYS_MASK =
            InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK |
            InputEvent.META_MASK | InputEvent.ALT_MASK;

          // Another listener has already handled this event.
          if (ev.isConsumed())
          {
            return;
          }
          if ((ev.getModifiers() & MOD_KEYS_MASK) != 0)
          {
            return;
          }
          if (table.getSelectedRow() < 0)
          {
            return;
          }
          // The second click of a double-click seeks. A single click only selects the row.
          if (ev.getClickCount() == 2)
          {
            seekToSelectedIndex();
          }
        }
      });

    // Make the scroll pane look good
    if (Platform.getLAF() == Platform.LAF_AQUA)
    {
      scroller.setBackground(null);
      // Wraps the existing border in a 2 px empty margin on each side.
      Border b = BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(2, 2, 2, 2), scroller.getBorder());
      scroller.setBorder(b);
    }
    // The empty viewport area below the last row matches the table background.
    scroller.getViewport().setBackground(table.getBackground());

    // Stop selecting a row if user clicks on blank area of viewport
    scroller.getViewport().addMouseListener(new MouseAdapter() {
        // Clicks below the rows reach the viewport, not the table, so they clear the selection.
        public void mousePressed(MouseEvent ev)
        {
          table.clearSelection();
        }
      });

    seekBtn.addActionListener(this);
    filterDupesBtn.addActionListener(this);

    // Put widgets on dialog
    topPane.add(label);
    topPane.add(search);
    mainPane.add(topPane, BorderLayout.PAGE_START);
    mainPane.add(scroller, BorderLayout.CENTER);
    mainPane.add(filterDupesBtn, BorderLayout.PAGE_END);
    setContent(mainPane);
    addPassiveComponent(seekBtn);
    addActionButton(doneBtn, true);
    setInitialFocus(table);
  }

  /**
   * Called when the slider model pushes out a change event. The play
   * position update is passed on to the Swing thread.
   *
   * @param e the change event
   */
  public void stateChanged(ChangeEvent e)
  {
    // Slider events may come from any thread. Only events from our own slider are handled, and
    // run() is queued onto the event thread.
    Object src = e.getSource();

    if (src == slider)
    {
      SwingRunnerSupport.invokeOnEventThread(this);
    }
  }

  /**
   * This is invoked only in the Swing thread and its job is to simply
   * update which index is currently playing.
   */
  public void run()
  {
    // Check for a change to the playing index
    updatePlayPosition();
  }

  /**
   * Updates the playing position indicator.
   */
  private void updatePlayPosition()
  {
    // Uses the desired time, not the playing time, so the indicator follows a seek at once.
    long t = slider.getDesiredTime();
    int pos;
    int previousPos = currentIndex;
    VCRFile.IndexEntry [] indexData = model.getIndexData();

    if (indexData == null)
    {
      indexData = new VCRFile.IndexEntry[0];
    }

    // Search for the play position...
    if (t > 0)
    {
      // presume we're past last entry
      pos = indexData.length - 1;
      // Assumes model order is ascending by time, with unknown (negative) times after the known
      // ones. Pos ends on the last entry at or before t. For times [0, 5000, 9000] and t = 6000,
      // the loop stops at index 2, giving pos 1. If the first entry is already later than t, pos
      // is -1.
      for (int ix = 0; ix < indexData.length; ix++)
      {
        long curTime = indexData[ix].getTime();
        if (curTime < 0 || curTime > t)
        {
          pos = ix - 1;
          break;
        }
      }
      if (pos < -1)
      {
        pos = 0;
      }
    } else
    {
      pos = -1;
    }
    if (pos < -1)
    {
      pos = -1;
    } else if (pos >= indexData.length)
    {
      pos = indexData.length - 1;
    }

    // Remember if play position has changed (update visual appearance)
    if (pos != previousPos)
    {
      // currentIndex is a model row, not a view row. The sorter maps the cell updates to the rows
      // shown on screen.
      currentIndex = pos;
      if (previousPos >= 0)
      {
        // Both the old and the new play cells are refreshed, so the icon moves rather than being
        // duplicated.
        model.fireTableCellUpdated(previousPos, COLUMN_PLAY);
      }
      if (pos >= 0)
      {
        model.fireTableCellUpdated(pos, COLUMN_PLAY);
      }
      table.repaint();
    }
  }

  /**
   * Processes the actions from this object's buttons.
   *
   * @param ev the event proper
   */
  public void actionPerformed(ActionEvent ev)
  {
    Object src = ev.getSource();

    if (src == seekBtn)
    {
      seekToSelectedIndex();
    } else if (src == filterDupesBtn)
    {
      boolean e = filterDupesBtn.isSelected();
      // Refiltering happens only when the checkbox differs from the filter's state, which avoids
      // needless reloads.
      if (indexUtils.getDuplicatesFilter().isEnabled() != e)
      {
        indexUtils.getDuplicatesFilter().setEnabled(e);
	indexUtils.getFilterer().invalidateData();
      }
    }
  }

  /**
   * Shows this dialog, making sure to be listening for playback changes.
   */
  public void show()
  {
    // The listener is registered before the initial run(), so the indicator is placed now and
    // tracks later slider changes.
    slider.addChangeListener(this);
    SwingRunnerSupport.invokeOnEventThread(this);
    // The filters are shared singletons, so the controls are loaded from their current state each
    // time the dialog is shown.
    filterDupesBtn.setSelected(indexUtils.getDuplicatesFilter().isEnabled());
    search.setText(indexUtils.getTextFilter().getPattern());
    super.show();
  }

  /**
   * Hides this dialog, removing itself as a playback change listener on its
   * way out.
   */
  public void hide()
  {
    super.hide();
    // Pairs with show(), so a hidden dialog receives no slider events.
    slider.removeChangeListener(this);
  }

  /**
   * Seeks playback to the time of the selected index, if any.
   */
  private void seekToSelectedIndex()
  {
    int idx = table.getSelectedRow();

    if (idx < 0)
    {
      return;
    }
    // Selection gives a view row. It must be mapped to a model row because the sorter may reorder
    // rows.
    slider.setDesiredTime(model.getIndexTime(sorter.getModelRow(idx)));
  }

  /**
   * Sets the preferred column widths of this table's data columns. Also
   * sets minumum widths, and some force fixed widths.
   *
   * @return the sum of the preferred column widths
   */
  private int setColumnWidths()
  {
    int tablePrefWidth = 0;

    // Each column adds 2 px for spacing, plus 2 px at the end. If every column sits at its
    // minimum, the total is 336 + 10 + 2 = 348.
    tablePrefWidth += setColumnWidthRange(COLUMN_PLAY, 24, false) + 2;
    tablePrefWidth += setColumnWidthRange(COLUMN_TIME, 36, false) + 2;
    tablePrefWidth += setColumnWidthRange(COLUMN_MODULE, 24, true) + 2;
    tablePrefWidth += setColumnWidthRange(COLUMN_KIND, 72, true) + 2;
    tablePrefWidth += setColumnWidthRange(COLUMN_DETAIL, 180, true) + 2;
    tablePrefWidth += 2;

    return tablePrefWidth;
  }

  /**
   * Sets the preferred (and min/max) column widths.
   */
  private int setColumnWidthRange(int colIdx, int minLimit,
                                   boolean resizable)
  {
    int result = 0;
    TableColumn col = table.getColumnModel().getColumn(colIdx);
    Dimension max = new Dimension();
    Dimension min = new Dimension();

    // Compare data cells with header sizes for max
    table.getColumnWidthRange(colIdx, min, max);
    Dimension hdr = table.getColumnHeaderPreferredSize(colIdx);
    if (PlayerDebug.INDEX_COLUMNS.show())
    {
      LogSupport.message(this, "setColumnWidthRange", "Column " + colIdx +
        " data cell range: " + min.width + " .. " + max.width +
        " header preferred: " + hdr.width);
    }
    // The widest of the data cells and the header wins. For example, data up to 30 px with a 40 px
    // header gives 40.
    if (hdr != null && hdr.width > max.width)
    {
      max.width = hdr.width;
    }

    // Apply minimum limit
    if (min.width < minLimit)
    {
      min.width = minLimit;
    }
    // Max is never below min after the minimum limit is raised. For example, minLimit 36 with data
    // max 30 gives 36..36.
    if (max.width < min.width)
    {
      max.width = min.width;
    }
    result = max.width;

    // Force to exact size if disallowed from user resizing
    col.setResizable(resizable);
    // Resizable columns only get a preferred and a minimum width. Fixed columns are pinned to
    // exactly the result.
    if (resizable)
    {
      col.setPreferredWidth(result);
      col.setMinWidth(min.width);
    } else
    {
      col.setMinWidth(result);
      col.setMaxWidth(result);
    }
    if (PlayerDebug.INDEX_COLUMNS.show())
    {
      LogSupport.message(this, "setColumnWidthRange", "Column " +
        colIdx + " width=" + result + " min=" + col.getMinWidth() + " max=" +
        col.getMaxWidth());
    }
    return result;
  }

  /**
   * The table model that backing-stores the module index.
   */
  class IndexDataModel
    extends AbstractTableModel
    implements DataChangeListener
  {
    private DataProvider indexProvider = null;
    /**
     * Volatile because dataChanged may arrive on another thread. Data is reloaded lazily on the
     * next access.
     */
    private volatile boolean dataInvalid = true;
    private int rowCount = 0;
    private VCRFile.IndexEntry [] indexData = null;
    private Long[] timeValue = null;
    private Runnable changeNotifier = null;

    /**
     * Creates a new index data model with the given provider.
     */
    IndexDataModel(DataProvider provider)
    {
      changeNotifier = new Runnable() {
          public void run()
          {
            fireTableDataChanged();
          }
        };
      indexProvider = provider;
      if (indexProvider != null)
      {
        indexProvider.addDataChangeListener(this);
      }
    }

    /**
     * Called when source data has changed.
     */
    public void dataChanged(DataChangeEvent ev)
    {
      dataInvalid = true;
      // The table change is fired later on the event thread, not on the notifying thread.
      SwingRunnerSupport.invokeLater(changeNotifier);
    }

    /**
     * Fetches the index data.
     */
    VCRFile.IndexEntry[] getIndexData()
    {
      if (dataInvalid)
      {
        updateIndexData();
      }
      return indexData;
    }

    /**
     * Reloads the index data from the provider.
     */
    private void updateIndexData()
    {
      // The flag is cleared before fetching, so a change that arrives during the fetch marks the
      // data invalid again.
      dataInvalid = false;
      if (indexProvider == null)
      {
        indexData = null;
      } else
      {
        indexData =
          (VCRFile.IndexEntry[])(indexProvider.getData());
      }
      if (indexData != null)
      {
        rowCount = indexData.length;
        // The boxed-time cache is reset on every reload and filled lazily by getValueAt.
        timeValue = new Long[rowCount];
      } else
      {
        rowCount = 0;
        timeValue = null;
      }
    }

    /**
     * Pulls the time for the given row. Updates index data if necessary.
     */
    long getIndexTime(int row)
    {
      if (dataInvalid)
      {
        updateIndexData();
      }
      // Row is a model row and is not range-checked. An out-of-range row throws.
      return indexData[row].getTime();
    }

    /**
     * Fetches the number of data columns for this model.
     *
     * @return the number of data columns
     */
    public int getColumnCount()
    {
      return NUM_COLUMNS;
    }

    /**
     * Fetches the number of rows in this model.
     *
     * @return the number of rows
     */
    public int getRowCount()
    {
      if (dataInvalid)
      {
        updateIndexData();
      }
      return rowCount;
    }

    /**
     * Returns the class in which the value objects are stored.
     *
     * @param col column number
     *
     * @return a class reference
     */
    public Class<?> getColumnClass(int col)
    {
      Class<?> result = Object.class;

      switch (col)
      {
        case COLUMN_PLAY:
          result = Icon.class;
          break;
        case COLUMN_TIME:
          result = Long.class;
          break;
        case COLUMN_MODULE:
        case COLUMN_KIND:
        case COLUMN_DETAIL:
          result = I18nMessage.class;
          break;
      }

      return result;
    }

    /**
     * Returns the name for the given column.
     *
     * @param col the column number
     *
     * @return this column's name
     */
    public String getColumnName(int col)
    {
      String result = "";

      switch (col)
      {
        case COLUMN_PLAY:
          result = i18n.getString(
            StringsProperties.INDEXDIALOG_PLAYTABLEHEADING);
          break;
        case COLUMN_TIME:
          // Spaces around the title add width to the time header.
          result = " " + i18n.getString(
            StringsProperties.INDEXDIALOG_TIMETABLEHEADING) + " ";
          break;
        case COLUMN_MODULE:
          result = i18n.getString(
            StringsProperties.INDEXDIALOG_MODULETABLEHEADING);
          break;
        case COLUMN_KIND:
          result = i18n.getString(
            StringsProperties.INDEXDIALOG_KINDTABLEHEADING);
          break;
        case COLUMN_DETAIL:
          result = i18n.getString(
            StringsProperties.INDEXDIALOG_DETAILTABLEHEADING);
          break;
      }
      // A missing or empty localized title becomes a single space, so a header never has an empty
      // name.
      if (result == null || "".equals(result))
      {
        result = " ";
      }

      return result;
    }

    /**
     * Pulls the value of the given cell.
     *
     * @param row row number
     * @param col column number
     *
     * @return the cell value, or <code>null</code> if the row is out of range
     */
    public Object getValueAt(int row, int col)
    {
      if (dataInvalid)
      {
        updateIndexData();
      }
      // Out-of-range rows yield null rather than throwing.
      if (row < 0 || row >= rowCount)
      {
        return null;
      }

      Object result = null;
      VCRFile.IndexEntry entry = indexData[row];

      switch (col)
      {
        case COLUMN_PLAY:
          // Only the currently playing row shows the icon; all others are empty.
          if (row == currentIndex)
          {
            result = playingIcon;
          } else
          {
            result = null;
          }
          break;
        case COLUMN_TIME:
          if (timeValue[row] == null)
          {
            // Each row's time is boxed once and cached until the next reload.
            timeValue[row] = new Long(entry.getTime());
          }
          result = timeValue[row];
          break;
        case COLUMN_MODULE:
          result = entry.getModuleIntl();
          break;
        case COLUMN_KIND:
          result = entry.getKindIntl();
          break;
        case COLUMN_DETAIL:
          result = entry.getDetailIntl();
          break;
      }
      return result;
    }
  }

  /**
   * This renderer handles the case of localizable message objects.
   */
  class MessageRenderer
    extends DefaultTableCellRenderer
  {
    /**
     * Renders a cell.
     */
    public Component getTableCellRendererComponent(
      JTable table, Object value, boolean isSelected, boolean hasFocus,
      int row, int col)
    {
      // Icon and text are cleared because the renderer is reused for every cell.
      setIcon(null);
      setText(null);
      Component result = super.getTableCellRendererComponent(
        table, value, isSelected, hasFocus, row, col);
      if (result instanceof JLabel && value instanceof I18nMessage)
      {
        JLabel label = (JLabel)result;
        I18nMessage message = (I18nMessage)value;
        Icon icon = I18nUI.getIcon(message);
        if (icon != null)
        {
          // A message that has an icon is shown as a centered icon with no text.
          label.setIcon(icon);
          label.setText(null);
          label.setHorizontalAlignment(SwingConstants.CENTER);
        }
      }
      return result;
    }
  }

  /**
   * This renderer handles the case of index time stamps.
   */
  class TimeStampRenderer
    extends DefaultTableCellRenderer
  {
    /**
     * Renders a cell.
     */
    public Component getTableCellRendererComponent(
      JTable table, Object value, boolean isSelected, boolean hasFocus,
      int row, int col)
    {
      String text = null;

      setIcon(null);
      setText(null);
      if (value == null)
      {
        text = "";
      } else if (value instanceof Number)
      {
        long ts = ((Number)value).longValue();

        // Negative times mark an unknown time and render as blank.
        if (ts < 0)
        {
          text = "";
        } else
        {
          text = StringUtils.formatTimeStamp(ts, false);
        }
      } else
      {
        text = value.toString();
      }
      return super.getTableCellRendererComponent(
        table, text, isSelected, hasFocus, row, col);
    }
  }
}
