/*
 * Shows the entries of a MediaLibrary in a non-modal, resizable table dialog with load, remove,
 * stop and play buttons; callers supply what those buttons do through the set...Action methods.
 * getDataVector builds name-sorted rows from the library and, as a side effect, a parallel
 * selectionMap of entries. mergeData then reconciles the live table model with those rows in
 * place. A timer repeats that rebuild and merge every two seconds while the dialog is visible.
 * Playback state arrives through setPlaying and onStop, and enableButtons, run later on the Swing
 * event thread, derives every button state from it and may start a deferred play through the
 * MultimediaBean.
 */
package com.dormelio.groupware.multimedia.module;

import com.dormelio.groupware.multimedia.MediaLibrary;
import com.dormelio.groupware.multimedia.MediaLibraryEntry;
import com.dormelio.groupware.multimedia.MultimediaDebug;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.swing.CTableHeader;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.StringComparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class LibraryDialog
    extends EasyDialog
{
    private final static boolean HIDE_MANAGER_ON_PLAYING = false;
    private final static boolean CENTER_DIALOG_IN_FRAME = false;

    /**
     * The first use fills the static moduleClass through classForName, so the I18n bundle is
     * resolved against this class.
     */
    private static I18n i18n = new I18n(LibraryDialog.moduleClass == null
            ? (LibraryDialog.moduleClass = classForName(
                    "com.dormelio.groupware.multimedia.module.LibraryDialog"))
            : LibraryDialog.moduleClass);

    /**
     * The initial size used when jbInit centres the dialog over its parent or the screen.
     */
    private final static int DFT_WIDTH = 500;
    private final static int DFT_HEIGHT = 320;

    private Component parent;
    private MediaLibrary lib = null;
    /**
     * Holds the entries in the same order as the rows from the last getDataVector call;
     * getIDSelection indexes it by table row, so it is correct only while the table rows follow
     * that order.
     */
    private ArrayList selectionMap = null;
    /**
     * Holds the array most recently built by getIDSelection; getSelectedIDs returns it as is.
     */
    private int[] selections = null;
    private JPanel content = new JPanel();
    private BorderLayout contentLayout = new BorderLayout();
    private JScrollPane libScroller = new JScrollPane();
    CTable libTable = null;
    private JPanel toolbar = new JPanel();
    private JButton loadFileButton = new JButton();
    private JButton loadURLButton = new JButton();
    JButton removeMediaButton = new JButton();
    private JButton stopMediaButton = new JButton();
    JButton playMediaButton = new JButton();
    private JLabel nowPlaying = new JLabel();
    /**
     * The column titles, in the order of model columns 0 to 3; refreshBtn_actionPerformed passes
     * them again when it replaces the data.
     */
    private String[] cNames = new String[4];
    private TableColumnModel cModel = null;
    private DefaultTableModel model = null;
    private JTableHeader header = null;
    private int tableRowCount = 0;
    /**
     * Saved when the dialog is hidden; setVisible applies it only during the first show.
     */
    private Dimension dialogSize = null;
    /**
     * Set when a play is asked for while something is playing; enableButtons consumes it once
     * nothing is playing and exactly one row is selected.
     */
    boolean deferredPlay = false;
    /**
     * True while mergeData rebuilds the selection, so the selection listener does not run
     * enableButtons for each intermediate change.
     */
    private boolean updatingSelection = false;
    /**
     * The timer thread does not touch Swing itself; it posts the rebuild and merge to the event
     * thread, because both read and change the table model and selection. setVisible schedules the
     * timer on show and cancels it on hide.
     */
    private LightweightTimer refreshTimer =
            new LightweightTimer(new Runnable()
    {
        public void run()
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    mergeData(getDataVector());
                }
            });
        }
    });

    private ListSelectionModel selectionModel = null;
    private int selectionCount = 0;
    /**
     * The state from the last setPlaying call; the enableButtons runnable and the play button
     * listener read it.
     */
    boolean playing = false;
    private boolean firstShow = true;
    /**
     * This class never reassigns it, so it does not block the playMedia condition in
     * enableButtons.
     */
    private boolean blankTitle = true;
    /**
     * May stay null; each use is guarded. It receives libraryVisible property changes and the
     * deferred playSelectedMedia call.
     */
    private MultimediaBean mediaBean = null;
    static Class moduleClass;

    /**
     * The owner frame is looked up from parentComp, and false makes the dialog non-modal. jbInit
     * failures are printed, not rethrown, so a partly built dialog can result.
     */
    public LibraryDialog(Component parentComp, String title, MediaLibrary lib)
    {
        super(getFrameForComponent(parentComp), title, false);
        parent = parentComp;
        this.lib = lib;

        try
        {
            jbInit();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // A null title makes the label show a single space until something plays.
        setPlayingTitle(null);
    }

    /**
     * With no parent and no library, getDataVector yields no rows and jbInit centres the dialog on
     * the screen.
     */
    public LibraryDialog()
    {
        super((Frame) null, i18n.getString("LibraryDialog.defaultTitle"));

        try
        {
            jbInit();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        setPlayingTitle(null);
    }

    private void jbInit() throws Exception
    {
        cNames[0] = i18n.getString("LibraryDialog.nameTitle");
        cNames[1] = i18n.getString("LibraryDialog.sizeTitle");
        cNames[2] = i18n.getString("LibraryDialog.serverTitle");
        cNames[3] = i18n.getString("LibraryDialog.progressTitle");

        setResizable(true);
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        contentLayout.setVgap(6);
        content.setLayout(contentLayout);
        header = new CTableHeader();
        // The model must exist before the table, and getDataVector here also sets selectionMap for
        // the first rows.
        model = new LibraryTableModel(this, getDataVector(), cNames);
        libTable = new CTable();
        // Columns are added by hand below with model indexes 0 to 3, so the fifth model value, the
        // entry itself, is never shown.
        libTable.setAutoCreateColumnsFromModel(false);
        libTable.setTableHeader(header);
        libTable.setModel(model);
        libTable.setPreferredScrollableViewportSize(new Dimension(480, 260));
        libTable.setIntercellSpacing(new Dimension(0, 1));
        libTable.setShowHorizontalLines(false);
        libTable.setShowVerticalLines(true);
        libTable.setRowHeight(20);
        libTable.setGridColor(new Color(224, 224, 224));
        // This later call replaces the spacing set a few lines above, so (1, 1) is what stays in
        // effect.
        libTable.setIntercellSpacing(new Dimension(1, 1));
        libTable.addMouseListener(new PlayOnDoubleClickListener(this));
        libTable.addKeyListener(new LibraryKeyListener(this));
        selectionModel = libTable.getSelectionModel();
        libTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        model.addTableModelListener(libTable);
        cModel = libTable.getColumnModel();
        header.setColumnModel(cModel);
        header.setReorderingAllowed(false);
        cModel.addColumnModelListener(header);

        // Column 1 shows the long[]{length, position} pair through LengthCellRenderer; columns 2
        // and 3 hold the same Progress object and draw it with different renderers.
        TableColumn col = new TableColumn(0, 320);
        col.setHeaderValue(cNames[0]);
        cModel.addColumn(col);
        col = new TableColumn(1, 120);
        col.setHeaderValue(cNames[1]);
        col.setCellRenderer(new LengthCellRenderer());
        cModel.addColumn(col);
        col = new TableColumn(2, 135);
        col.setHeaderValue(cNames[2]);
        col.setCellRenderer(new ServerCellRenderer());
        cModel.addColumn(col);
        col = new TableColumn(3, 125);
        col.setHeaderValue(cNames[3]);
        col.setCellRenderer(new ProgressCellRenderer());
        cModel.addColumn(col);

        loadFileButton.setIcon(
                i18n.getIcon("LibraryDialog.loadFileIcon"));
        loadFileButton.setToolTipText(
                i18n.getString("LibraryDialog.loadFileTip"));
        loadFileButton.setPreferredSize(new Dimension(28, 28));
        loadURLButton.setIcon(
                i18n.getIcon("LibraryDialog.loadURLIcon"));
        loadURLButton.setToolTipText(
                i18n.getString("LibraryDialog.loadURLTip"));
        loadURLButton.setPreferredSize(new Dimension(28, 28));
        removeMediaButton.setIcon(i18n.getIcon("LibraryDialog.removeMediaIcon"));
        removeMediaButton.setToolTipText(
                i18n.getString("LibraryDialog.removeMediaTip"));
        removeMediaButton.setEnabled(false);
        removeMediaButton.setPreferredSize(new Dimension(28, 28));
        stopMediaButton.setIcon(i18n.getIcon("LibraryDialog.stopMediaIcon"));
        stopMediaButton.setToolTipText(
                i18n.getString("LibraryDialog.stopMediaTip"));
        stopMediaButton.setEnabled(false);
        stopMediaButton.setPreferredSize(new Dimension(28, 28));
        playMediaButton.setIcon(i18n.getIcon("LibraryDialog.playMediaIcon"));
        playMediaButton.setToolTipText(
                i18n.getString("LibraryDialog.playMediaTip"));
        playMediaButton.setEnabled(false);
        playMediaButton.setPreferredSize(new Dimension(28, 28));
        // Records whether playback was running at the moment of the click, so a click during
        // playback becomes a pending play that enableButtons starts after the stop.
        playMediaButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                deferredPlay = playing;
            }
        });
        RollOverBehavior.install(loadURLButton);
        RollOverBehavior.install(loadFileButton);
        RollOverBehavior.install(removeMediaButton);
        RollOverBehavior.install(stopMediaButton);
        RollOverBehavior.install(playMediaButton);
        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));
        toolbar.add(loadURLButton);
        toolbar.add(loadFileButton);

        JSeparator sep = new JToolBar.Separator();
        sep.setOrientation(JSeparator.VERTICAL);
        toolbar.add(sep);
        toolbar.add(removeMediaButton);

        sep = new JToolBar.Separator();
        sep.setOrientation(JSeparator.VERTICAL);
        toolbar.add(sep);
        toolbar.add(stopMediaButton);
        toolbar.add(playMediaButton);
        toolbar.add(Box.createHorizontalGlue());
        content.add(toolbar, BorderLayout.NORTH);
        content.add(libScroller, BorderLayout.CENTER);

        // Keeps the table at least as tall as the visible area, so the table background and grid
        // fill the scroller even with few rows.
        JViewport vp = new FullSizeViewport(this);

        vp.setView(libTable);
        libScroller.setViewport(vp);
        libScroller.setViewportView(libTable);
        libScroller.getViewport().setBackground(libTable.getBackground());
        libScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        libScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        libScroller.getViewport().addMouseListener(new ViewportMouseListener(this));

        // When Platform.getLAF() returns 502, the scroller gets no background of its own and an
        // extra 2-pixel empty margin around its existing border.
        if (Platform.getLAF() == 502)
        {
            libScroller.setBackground(null);
            libScroller.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(2, 2, 2, 2),
                    libScroller.getBorder()));
        }

        // Centres over the parent, or over the whole screen without one; for example, a parent at
        // (100, 100) sized 800x600 gives x = 100 + (800 - 500) / 2 = 250 and y = 100 + (600 - 320)
        // / 2 = 240.
        Rectangle pb = parent != null ? parent.getBounds()
                : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());

        setBounds(pb.x + (pb.width - DFT_WIDTH) / 2,
                pb.y + (pb.height - DFT_HEIGHT) / 2, DFT_WIDTH, DFT_HEIGHT);

        // Every row insert, removal or cell update from mergeData re-evaluates the buttons.
        model.addTableModelListener(new TableModelListener()
        {
            public void tableChanged(TableModelEvent e)
            {
                enableButtons();
            }
        });
        // Changes made while mergeData restores the selection are skipped here; the model listener
        // above already covers that merge.
        selectionModel.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                if (!updatingSelection)
                {
                    enableButtons();
                }
            }
        });
        setContent(content);
        addPassiveComponent(nowPlaying);
        setInitialFocus(libTable);
    }

    public void setBean(MultimediaBean bean)
    {
        mediaBean = bean;
    }

    /**
     * The playing flag is left as it is, so the buttons follow whatever setPlaying last set.
     */
    public void onStop()
    {
        enableButtons();
    }

    /**
     * Returns true when nothing is playing, letting the caller start now. Otherwise it records a
     * deferred play and returns false, and enableButtons starts that play once playing is false
     * and exactly one row is selected.
     */
    public boolean requestPlay()
    {
        if (isPlaying())
        {
            deferredPlay = true;
        }

        return !isPlaying();
    }

    public void clearDeferredPlay()
    {
        deferredPlay = false;
    }

    /**
     * Starting playback drops any pending deferred play. The entry name is shown only when p is
     * true, id is not 0 and the library has that id; every other case blanks the label.
     */
    public void setPlaying(boolean p, final int id)
    {
        playing = p;

        if (playing)
        {
            deferredPlay = false;
        }

        if (p && id != 0 && lib.get(id) != null)
        {
            setPlayingTitle(lib.get(id).getName());
        } else
        {
            setPlayingTitle("");
        }

        enableButtons();
    }

    /**
     * Runs on the event thread. Null or empty text becomes a single space rather than an empty
     * label.
     */
    private void setPlayingTitle(final String playing)
    {
        Debug.swingInvokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                String txt;

                if (playing != null && playing.length() > 0)
                {
                    txt = i18n.getString("LibraryDialog.playinglabel", playing);
                } else
                {
                    txt = " ";
                }

                nowPlaying.setText(txt);
            }
        });
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public void deselectMedia()
    {
        libTable.clearSelection();
        enableButtons();
    }

    /**
     * The work is posted to the event thread, so it reads the playing flag, the row count and the
     * selection as they are when it runs, not when it was called. Each button is set only when its
     * state actually changes.
     */
    final void enableButtons()
    {
        Debug.swingInvokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                if (MultimediaDebug.UI.show())
                {
                    Debug.message(this, "enableButtons",
                            "rows=" + model.getRowCount() +
                            ",selected=" + libTable.getSelectedRowCount() +
                            ",playing=" + playing);
                }

                // Remove needs at least one row and at least one selected row.
                boolean enableRemove = model.getRowCount() > 0 &&
                        libTable.getSelectedRowCount() > 0;

                if (enableRemove != removeMediaButton.isEnabled())
                {
                    removeMediaButton.setEnabled(enableRemove);
                }

                if (playing != stopMediaButton.isEnabled())
                {
                    stopMediaButton.setEnabled(playing);
                }

                // The play button itself stays enabled whenever exactly one row is selected, even
                // during playback, so clicks then can queue a play. This flag is used only to
                // decide whether a queued play may start now. For example, with playing false, one
                // row selected and deferredPlay true, the flag is cleared before
                // playSelectedMedia, so any enableButtons run during that call does not start it
                // again.
                boolean playMedia = !playing &&
                        (libTable.getSelectedRowCount() == 1) &&
                        blankTitle;

                if (playMedia && deferredPlay)
                {
                    deferredPlay = false;

                    if (mediaBean != null)
                    {
                        mediaBean.playSelectedMedia();
                    }
                }

                if (playMediaButton.isEnabled() !=
                        (libTable.getSelectedRowCount() == 1))
                {
                    playMediaButton.setEnabled(
                            (libTable.getSelectedRowCount() == 1));
                }

                if (MultimediaDebug.UI.show())
                {
                    Debug.message(this, "enableButtons",
                            "remove: " + removeMediaButton.isEnabled() +
                            ", stop: " + stopMediaButton.isEnabled() +
                            ", play: " + playMediaButton.isEnabled());
                }
            }
        });
    }

    /**
     * Each set...Action method adds a listener rather than replacing one, so calling it twice
     * makes the button fire both listeners.
     */
    public void setLoadFileAction(final ActionListener loadFileAction)
    {
        loadFileButton.addActionListener(loadFileAction);
    }

    public void setLoadURLAction(final ActionListener loadFileAction)
    {
        loadURLButton.addActionListener(loadFileAction);
    }

    public void setRemoveMediaAction(final ActionListener removeMediaAction)
    {
        removeMediaButton.addActionListener(removeMediaAction);
    }

    public void setPlayMediaAction(final ActionListener playMediaAction)
    {
        playMediaButton.addActionListener(playMediaAction);
    }

    public void setStopMediaAction(final ActionListener stopMediaAction)
    {
        stopMediaButton.addActionListener(stopMediaAction);
    }

    /**
     * An empty selection beeps and returns an empty array. Otherwise each selected row index is
     * mapped through selectionMap to its entry ID; if a lookup throws, that slot stays 0. The
     * result is also kept in selections.
     */
    public int[] getIDSelection()
    {
        if (libTable.getSelectedRowCount() == 0)
        {
            Toolkit.getDefaultToolkit().beep();

            return new int[0];
        } else
        {
            selections = new int[libTable.getSelectedRowCount()];

            int[] indices = libTable.getSelectedRows();

            for (int i = 0; i < indices.length; i++)
            {
                try
                {
                    MediaLibraryEntry ent = (MediaLibraryEntry)
                            selectionMap.get(indices[i]);

                    selections[i] = ent.getID();
                } catch (Throwable t)
                {
                }
            }

            return selections;
        }
    }

    /**
     * Returns the last getIDSelection result without recomputing it, or null if getIDSelection has
     * not run yet.
     */
    private int[] getSelectedIDs()
    {
        return selections;
    }

    /**
     * Rows are kept as TreeMap keys, ordered by name with StringComparator. Ties fall back to the
     * entry ID, so two entries with the same name stay separate keys. Each row holds the name,
     * {length, position}, the Progress object twice, and the entry. Every call replaces
     * selectionMap with the entries in that same key order.
     */
    private Object[][] getDataVector()
    {
        Object[][] tmpl = new Object[0][];
        TreeMap data =
                new TreeMap(new Comparator()
        {
            StringComparator sc = new StringComparator(false, true);

            public int compare(Object o1, Object o2)
            {
                Object[] a1 = (Object[]) o1;
                Object[] a2 = (Object[]) o2;
                int cmp = sc.compare(a1[0], a2[0]);

                if (cmp != 0)
                {
                    return cmp;
                } else
                {
                    MediaLibraryEntry e1 = (MediaLibraryEntry) a1[4];
                    MediaLibraryEntry e2 = (MediaLibraryEntry) a2[4];

                    return e1.getID() - e2.getID();
                }
            }

            public boolean equals(Object o)
            {
                return false;
            }
        });

        // With no library both the rows and selectionMap come out empty.
        if (lib != null)
        {
            for (Iterator i = lib.iterator(); i.hasNext();)
            {
                MediaLibraryEntry ent = (MediaLibraryEntry) i.next();
                Progress prog = new Progress(ent);
                Object[] row = {
                    ent.getName(),
                    new long[]{ent.getLength(), ent.getPosition()},
                    prog,
                    prog,
                    ent};

                data.put(row, ent);
            }
        }

        selectionMap = new ArrayList(data.values());

        // The zero-length template gives toArray the Object[][] element type.
        return (Object[][]) data.keySet().toArray(tmpl);
    }

    /**
     * Walks the table rows and the new rows together, both in name order, then inserts, removes or
     * updates cells in place instead of resetting the model. selectedTableRows remembers the old
     * selection by old index, and selectedOffset converts a current table index back to that old
     * index. For example, with table A, C where C is selected and data A, B, C: A matches, then B
     * is inserted at 1 (offset -1), then C at table row 2 looks up old index 1, so row 2 is
     * reselected.
     */
    private void mergeData(Object[][] data)
    {
        int tableRow = 0;
        int dataRow = 0;
        int selectedRowIndex = 0;
        boolean selectionChanged = false;
        int[] rows = libTable.getSelectedRows();
        boolean[] selectedTableRows = new boolean[libTable.getRowCount()];

        for (int i = 0; i < selectedTableRows.length; i++)
        {
            selectedTableRows[i] = false;
        }

        for (int i = 0; i < rows.length; i++)
        {
            selectedTableRows[rows[i]] = true;
        }

        int selectedOffset = 0;

        try
        {
            // Once one side runs out, the rest of the other side is appended or removed in bulk.
            // Those tail steps do not set selectionChanged.
            while (model.getRowCount() > 0 || data.length > 0)
            {
                if (tableRow >= model.getRowCount())
                {
                    for (; dataRow < data.length; dataRow++)
                    {
                        model.addRow(data[dataRow]);
                    }

                    break;
                }
                if (dataRow >= data.length)
                {
                    for (; tableRow < model.getRowCount();)
                    {
                        model.removeRow(tableRow);
                    }

                    break;
                }

                String tableKey = (String) model.getValueAt(tableRow, 0);
                String dataKey = (String) data[dataRow][0];
                int compare = tableKey.toLowerCase().compareTo(dataKey.toLowerCase());

                if (tableKey == null || dataKey == null)
                {
                    break;
                }

                // Keys are compared case-insensitively through toLowerCase, so a positive result
                // means the new row sorts before the current table row.
                if (compare > 0)
                {
                    // Data row less than table row; add row and continue
                    model.insertRow(tableRow++, data[dataRow++]);
                    selectedOffset--;
                    selectionChanged = true;
                } else if (compare < 0)
                {
                    // Data row greater than table row; remove row
                    model.removeRow(tableRow);
                    // The table row index stays put, because the next table row slides into it.
                    // The offset grows so that old indexes still line up.
                    selectedOffset++;
                    selectionChanged = true;
                } else
                {
                    // Keys equal; check columns and replace as needed
                    for (int i = 0; i < data[dataRow].length &&
                            i < model.getColumnCount(); i++)
                    {
                        if (data[dataRow][i] == null ||
                                i >= model.getColumnCount() ||
                                !data[dataRow][i].equals(
                                model.getValueAt(tableRow, i)))
                        {
                            model.setValueAt(data[dataRow][i], tableRow, i);
                        }
                    }

                    // Update selections
                    if (rows.length > 0 &&
                            selectedTableRows[tableRow + selectedOffset])
                    {
                        rows[selectedRowIndex++] = tableRow;
                    }

                    tableRow++;
                    dataRow++;
                }
            }
        } finally
        {
            // The selection is rebuilt only after inserts or removals; when only cell values
            // changed, the table's own selection is still correct. If no previously selected row
            // survives, the selection ends empty.
            if (rows.length > 0 && selectionChanged)
            {
                updatingSelection = true;
                selectionModel.clearSelection();

                for (int i = 0; i < selectedRowIndex; i++)
                {
                    libTable.addRowSelectionInterval(rows[i], rows[i]);
                }

                updatingSelection = false;
            }
        }
    }

    /**
     * The first show moves the dialog to the parent's left edge, centred vertically, which
     * replaces the jbInit position. For example, a parent at y = 100 with height 600 and a dialog
     * 320 high gives y = 240. Every show starts the two-second refresh and merges at once, so the
     * table is current before it appears.
     */
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            if (firstShow)
            {
                Rectangle parentFrame = parent != null ? parent.getBounds() : getBounds();
                Rectangle myFrame = getBounds();
                Point loc = new Point(parentFrame.x,
                        parentFrame.y +
                        (parentFrame.height - myFrame.height) / 2);

                setLocation(loc);

                if (dialogSize != null)
                {
                    setSize(dialogSize);
                }

                firstShow = false;
            }

            refreshTimer.scheduleEvery(2000);
            mergeData(getDataVector());

            if (mediaBean != null)
            {
                mediaBean.firePropertyChange("libraryVisible", false, true);
            }
        } else
        {
            refreshTimer.cancel();

            if (mediaBean != null)
            {
                mediaBean.firePropertyChange("libraryVisible", true, false);
            }

            // Saved here so that a later first show can restore it.
            dialogSize = getSize();
        }

        super.setVisible(visible);
    }

    /**
     * Any throwable from JOptionPane.getFrameForComponent, such as HeadlessException, gives null,
     * leaving the dialog without an owner frame.
     */
    public static Frame getFrameForComponent(Component c)
    {
        try
        {
            return JOptionPane.getFrameForComponent(c);
        } catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Replaces the whole data vector instead of merging, so the current selection is lost. Because
     * columns are not auto-created, the hand-built columns stay as they are.
     */
    void refreshBtn_actionPerformed(ActionEvent e)
    {
        Object[][] data = getDataVector();
        model.setDataVector(data, cNames);
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the call can appear
     * in the static i18n initializer.
     */
    static Class classForName(String x0)
    {
        try
        {
            return Class.forName(x0);
        } catch (ClassNotFoundException x1)
        {
            throw new NoClassDefFoundError(x1.getMessage());
        }
    }

    /**
     * Viewport that keeps its view at least as tall as the viewport itself.
     */
    private static class FullSizeViewport extends JViewport
    {
        private final LibraryDialog dialog;

        private FullSizeViewport(LibraryDialog dialog)
        {
            this.dialog = dialog;
        }

        /**
         * A view shorter than the viewport is stretched to its height; for example, a
         * 200-pixel-high table in a 400-pixel viewport becomes 400 high. A null size passes
         * through unchanged.
         */
        public void setViewSize(Dimension newSize)
        {
            Dimension s = getSize();

            if (newSize != null && newSize.height < s.height)
            {
                newSize = new Dimension(newSize.width, s.height);
            }

            super.setViewSize(newSize);
        }
    }
}
