/*
 * Shows a media library as a read-only four-column table ordered by name, with toolbar buttons to
 * load a file or URL, remove, play and stop. getDataVector snapshots the library into sorted rows
 * and rebuilds selectionMap, which maps a row index to its entry for getIDSelection and
 * findMultimediaIdByName. mergeData reconciles the table model with a fresh snapshot and keeps the
 * selection; while setUpdating(true) is in effect, the timer repeats this every 2000 ms on the
 * Swing thread. setPlaying and onStop feed the playing state to enableButtons, which sets which
 * buttons are enabled and starts a play that was deferred while media was playing.
 */
package com.dormelio.groupware.multimedia.module;

import com.dormelio.groupware.multimedia.MediaLibrary;
import com.dormelio.groupware.multimedia.MediaLibraryEntry;
import com.dormelio.groupware.multimedia.MultimediaDebug;
import com.dormelio.gui.component.AccessibleToolBar;
import com.dormelio.gui.component.CToolBarButton;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.swing.CTableHeader;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.StringComparator;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class LibraryPanel extends JPanel
{
	/*
	 * Internationalized strings
	 */
	private static I18n i18n = I18n.create(LibraryPanel.class);
	private static final int DFT_WIDTH = 500;
	private static final int DFT_HEIGHT = 320;
	private MediaLibrary lib = null;
	/**
	 * Holds entries in the same order as the rows of the last getDataVector call, so row i maps to
	 * entry i; each snapshot, including each timer tick, replaces it.
	 */
	private ArrayList<MediaLibraryEntry> selectionMap = null;
	/**
	 * Overwritten on every non-empty getIDSelection call and returned directly to the caller.
	 */
	private int[] selections = null;
	private BorderLayout contentLayout = new BorderLayout();
	private JScrollPane libScroller = new JScrollPane();
	private CTable libTable = null;
	private JToolBar toolbar = new AccessibleToolBar();
	private CToolBarButton loadFileButton = new CToolBarButton();
	private CToolBarButton loadURLButton = new CToolBarButton();
	private CToolBarButton removeMediaButton = new CToolBarButton();
	private CToolBarButton stopMediaButton = new CToolBarButton();
	private CToolBarButton playMediaButton = new CToolBarButton();
	private JLabel nowPlaying = new JLabel();
	private String[] cNames = new String[4];
	private TableColumnModel cModel = null;
	private DefaultTableModel model = null;
	private JTableHeader header = null;
	private Dimension dialogSize = new Dimension(DFT_WIDTH, DFT_HEIGHT);
	/**
	 * Set when play is requested while media is playing. It is consumed by enableButtons once
	 * nothing plays and exactly one row is selected, and cleared by setPlaying(true) or
	 * clearDeferredPlay.
	 */
	private boolean deferredPlay = false;
	/**
	 * True while mergeData restores the selection, so the selection listener skips enableButtons
	 * for each interim change.
	 */
	private boolean updatingSelection = false;

	/**
	 * Both the snapshot and the merge run inside invokeLater, so the model and selectionMap are
	 * touched only on the Swing thread.
	 */
	private LightweightTimer refreshTimer = new LightweightTimer(new Runnable()
	{
		public void run()
		{
			SwingRunnerSupport.invokeLater(new Runnable()
			{
				public void run()
				{
					mergeData(getDataVector());
				}
			});
		}
	});
	private ListSelectionModel selectionModel = null;
	private boolean playing = false;
	private boolean blankTitle = true;
	private MultimediaBean mediaBean = null;

	/**
	 * A null library gives an empty table. Exceptions from jbInit are printed and not rethrown, so
	 * the panel may be only partly built.
	 */
	public LibraryPanel(MediaLibrary lib)
	{
		super(false);
		this.lib = lib;
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		setPlayingTitle(null);
	}

	private void jbInit() throws Exception
	{
		cNames[0] = i18n.getString(StringsProperties.LIBRARYDIALOG_NAMETITLE);
		cNames[1] = i18n.getString(StringsProperties.LIBRARYDIALOG_SIZETITLE);
		cNames[2] = i18n.getString(StringsProperties.LIBRARYDIALOG_SERVERTITLE);
		cNames[3] = i18n.getString(StringsProperties.LIBRARYDIALOG_PROGRESSTITLE);

		setLayout(contentLayout);

		header = new CTableHeader();

		// Seeded with the first snapshot. DefaultTableModel cuts each five-element row down to the
		// four named columns.
		model = new DefaultTableModel(getDataVector(), cNames)
		{
			public boolean isCellEditable(int row, int col)
			{
				return false;
			}
		};

		libTable = new CTable();
		// Columns are created by hand below, each with its own width and renderer. Turning off
		// auto-creation keeps them when the model's data or structure changes.
		libTable.setAutoCreateColumnsFromModel(false);

		libTable.setTableHeader(header);
		libTable.setModel(model);
		libTable.setPreferredScrollableViewportSize(new Dimension(480, 260));

		libTable.setIntercellSpacing(new Dimension(0, 1));
		libTable.setShowHorizontalLines(false);
		libTable.setShowVerticalLines(true);
		libTable.setRowHeight(20);
		libTable.setGridColor(new Color(224, 224, 224));
		libTable.setIntercellSpacing(new Dimension(1, 1));

		libTable.addMouseListener(new MouseAdapter()
		{
			public void mouseReleased(MouseEvent e)
			{
				// rowAtPoint returns -1 for a point outside any row, so that case clears the
				// selection. A plain left double-click on a selected row presses play.
				int r = libTable.rowAtPoint(e.getPoint());
				if (r < 0)
				{
					libTable.clearSelection();
					enableButtons();
				}
				else
				{
					if (e.getClickCount() == 2 && (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0 && !e.isAltDown() && !e.isControlDown() &&
							!e.isMetaDown() && !e.isShiftDown() && hasSelectedMedia())
					{
						// Enabled here because enableButtons updates the button later via
						// invokeLater, and doClick does not fire on a disabled button.
						playMediaButton.setEnabled(true);
						playMediaButton.doClick(100);
					}
				}
			}
		});

		libTable.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				// Delete or Backspace with no modifiers removes the selected rows through the
				// remove button's listeners.
				if (libTable.getSelectedRowCount() > 0 &&
						e.getModifiers() == 0 && (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE))
					removeMediaButton.doClick(100);
			}
		});

		selectionModel = libTable.getSelectionModel();
		libTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		model.addTableModelListener(libTable);

		cModel = libTable.getColumnModel();
		header.setColumnModel(cModel);
		header.setReorderingAllowed(false);
		cModel.addColumnModelListener(header);

		// Model indexes 0 to 3 are name, the length and position pair, and the same Progress
		// object for the server and progress renderers.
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

		loadFileButton.setIcon(i18n.getIcon("LibraryDialog.loadFileIcon"));
		loadFileButton.setToolTipText(i18n.getString(StringsProperties.LIBRARYDIALOG_LOADFILETIP));
		loadURLButton.setIcon(i18n.getIcon("LibraryDialog.loadURLIcon"));
		loadURLButton.setToolTipText(i18n.getString(StringsProperties.LIBRARYDIALOG_LOADURLTIP));

		removeMediaButton.setIcon(i18n.getIcon("LibraryDialog.removeMediaIcon"));
		removeMediaButton.setToolTipText(i18n.getString(StringsProperties.LIBRARYDIALOG_REMOVEMEDIATIP));
		removeMediaButton.setEnabled(false);
		stopMediaButton.setIcon(i18n.getIcon("LibraryDialog.stopMediaIcon"));
		stopMediaButton.setToolTipText(i18n.getString(StringsProperties.LIBRARYDIALOG_STOPMEDIATIP));
		stopMediaButton.setEnabled(false);
		playMediaButton.setIcon(i18n.getIcon("LibraryDialog.playMediaIcon"));
		playMediaButton.setToolTipText(i18n.getString(StringsProperties.LIBRARYDIALOG_PLAYMEDIATIP));
		playMediaButton.setEnabled(false);
		// Records at click time whether media is playing, so the request is kept until playback
		// stops.
		playMediaButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				deferredPlay = playing;
			}
		});

		toolbar.setFloatable(false);
		toolbar.add(loadFileButton);
		toolbar.add(loadURLButton);
		toolbar.addSeparator();
		toolbar.add(removeMediaButton);
		toolbar.addSeparator();
		toolbar.add(playMediaButton);
		toolbar.add(stopMediaButton);

		add(toolbar, BorderLayout.NORTH);
		add(libScroller, BorderLayout.CENTER);

		// Padding the table to the viewport's height means clicks below the last row land on the
		// table, where the row -1 branch clears the selection.
		FullSizeViewport vp = new FullSizeViewport();
		vp.setView(libTable);

		libScroller.setViewport(vp);
		libScroller.setViewportView(libTable);
		libScroller.getViewport().setBackground(libTable.getBackground());
		libScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		libScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// A press on the viewport outside the table also clears the selection and refreshes the
		// buttons.
		libScroller.getViewport().addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				libTable.requestFocus();
				libTable.clearSelection();
				enableButtons();
			}
		});

		libScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.LIGHT_GRAY));

		model.addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e)
			{
				enableButtons();
			}
		});

		selectionModel.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (!updatingSelection)
					enableButtons();
			}
		});

		add(nowPlaying, BorderLayout.SOUTH);
		setPreferredSize(dialogSize);
		setSize(dialogSize);
	}

	public void setBean(MultimediaBean mediaBean)
	{
		this.mediaBean = mediaBean;
	}

	public void onStop()
	{
		enableButtons();
	}

	/**
	 * Returns true when the caller may play at once. Otherwise it returns false and keeps the
	 * request, and enableButtons starts it via the bean after playback stops.
	 */
	public boolean requestPlay()
	{
		if (isPlaying())
			deferredPlay = true;
		return !isPlaying();
	}

	public void clearDeferredPlay()
	{
		deferredPlay = false;
	}

	/**
	 * An id of 0, or one the library does not know, blanks the title. Starting playback discards
	 * any deferred request.
	 */
	public void setPlaying(boolean playing, int id)
	{
		this.playing = playing;
		if (playing)
			deferredPlay = false;
		if (playing && id != 0 && lib.get(id) != null)
			setPlayingTitle(lib.get(id).getName());
		else
			setPlayingTitle("");

		enableButtons();
	}

	/**
	 * A null or empty name shows a single space rather than an empty label.
	 */
	private void setPlayingTitle(String playing)
	{
		SwingRunnerSupport.invokeLater(new Runnable()
		{
			public void run()
			{
				String txt = playing != null && playing.length() > 0 ? i18n.getString(
						StringsProperties.LIBRARYDIALOG_PLAYINGLABEL, new Object[] { playing }) : " ";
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

	public boolean hasSelectedMedia()
	{
		return libTable.getSelectedRowCount() > 0;
	}

	/**
	 * Each comparison before setEnabled skips the call when the state already matches.
	 */
	private void enableButtons()
	{
		// this can be called from any thread, so
		// update the UI in the Swing thread
		SwingRunnerSupport.invokeLater(new Runnable()
		{
			public void run()
			{
				if (MultimediaDebug.UI.show())
				{
					LogSupport.message(this, "enableButtons", "rows=" + model.getRowCount() + ",selected=" + libTable.getSelectedRowCount() +
							",playing=" + playing);
				}

				// Remove needs at least one row and at least one selected row.
				boolean enableRemove = model.getRowCount() > 0 && libTable.getSelectedRowCount() > 0;
				if (enableRemove != removeMediaButton.isEnabled())
					removeMediaButton.setEnabled(enableRemove);
				if (playing != stopMediaButton.isEnabled())
					stopMediaButton.setEnabled(playing);

				// A deferred play fires only when nothing plays, exactly one row is selected and
				// blankTitle is true.
				boolean playMedia = !playing && libTable.getSelectedRowCount() == 1 && blankTitle;
				if (playMedia && deferredPlay)
				{
					deferredPlay = false;
					if (mediaBean != null)
						mediaBean.playSelectedMedia();
				}
				// Play is enabled for exactly one selected row, even while media is playing.
				if (playMediaButton.isEnabled() != (libTable.getSelectedRowCount() == 1))
					playMediaButton.setEnabled(libTable.getSelectedRowCount() == 1);

				if (MultimediaDebug.UI.show())
				{
					LogSupport.message(this, "enableButtons", "remove: " + removeMediaButton.isEnabled() + ", stop: " +
							stopMediaButton.isEnabled() + ", play: " + playMediaButton.isEnabled());
				}
			}
		});
	}

	public void setLoadFileAction(ActionListener loadFileAction)
	{
		loadFileButton.addActionListener(loadFileAction);
	}

	public void setLoadURLAction(ActionListener loadFileAction)
	{
		loadURLButton.addActionListener(loadFileAction);
	}

	public void setRemoveMediaAction(ActionListener removeMediaAction)
	{
		removeMediaButton.addActionListener(removeMediaAction);
	}

	public void setPlayMediaAction(ActionListener playMediaAction)
	{
		playMediaButton.addActionListener(playMediaAction);
	}

	public void setStopMediaAction(ActionListener stopMediaAction)
	{
		stopMediaButton.addActionListener(stopMediaAction);
	}

	/**
	 * With nothing selected it beeps and returns an empty array. Otherwise each selected row is
	 * looked up in selectionMap; a lookup that throws leaves that slot at 0.
	 */
	public int[] getIDSelection()
	{
		if (libTable.getSelectedRowCount() == 0)
		{
			Toolkit.getDefaultToolkit().beep();
			return new int[0];
		}
		selections = new int[libTable.getSelectedRowCount()];
		int[] indices = libTable.getSelectedRows();
		for (int i = 0; i < indices.length; i++)
			try
			{
				MediaLibraryEntry ent = selectionMap.get(indices[i]);
				selections[i] = ent.getID();
			}
			catch(Throwable t)
			{
			}
		return selections;
	}

	/**
	 * Returns the ID of the first entry whose name matches exactly, or -1 for a null or empty name
	 * or no match.
	 */
	int findMultimediaIdByName(String name)
	{
		if (name != null && name.length() >= 1)
		{
			// Find the multimedia entry
			for (MediaLibraryEntry ent : selectionMap)
			{
				if (name.equals(ent.getName()))
					return ent.getID();
			}
		}
		// Multimedia entry somehow is not found
		return -1;
	}

	/**
	 * Builds rows ordered by name through StringComparator. Equal names fall back to entry ID, so
	 * two entries with the same name both keep a row. It also replaces selectionMap as a side
	 * effect.
	 */
	Object[][] getDataVector()
	{
		// Empty array used only to type the result of toArray.
		final Object[][] tmpl = new Object[0][];
		Map<Object[], MediaLibraryEntry> data = new TreeMap<Object[], MediaLibraryEntry>(new Comparator<Object[]>()
		{
			StringComparator sc = new StringComparator(false, 1);

			public int compare(Object[] o1, Object[] o2)
			{
				int cmp = sc.compare((String) o1[0], (String) o2[0]);
				if (cmp != 0)
					return cmp;
				MediaLibraryEntry e1 = (MediaLibraryEntry) o1[4];
				MediaLibraryEntry e2 = (MediaLibraryEntry) o2[4];
				return e1.getID() - e2.getID();
			}

			public boolean equals(Object o)
			{
				return false;
			}
		});

		if (lib != null)
		{
			Iterator<?> i = lib.iterator();
			while (i.hasNext())
			{
				MediaLibraryEntry ent = (MediaLibraryEntry) i.next();
				Progress prog = new Progress(ent);
				// Row layout: name, a length and position pair, one Progress object shared by two
				// columns, and the entry at index 4 for the comparator's tie-break.
				Object[] row = { ent.getName(), new long[] { ent.getLength(), ent.getPosition() }, prog, prog, ent };
				data.put(row, ent);
			}
		}

		selectionMap = new ArrayList<MediaLibraryEntry>(data.values());

		return data.keySet().toArray(tmpl);
	}

	/**
	 * Walks the table rows and the snapshot rows together, like merging two sorted lists. It
	 * inserts, removes or updates rows and carries each selected row to its new index. Example:
	 * with table [a, c] and data [a, b, c], a matches, b is inserted before c, then c matches at
	 * row 2.
	 */
	private void mergeData(Object[][] data)
	{
		int tableRow = 0, dataRow = 0;
		int selectedRowIndex = 0;
		boolean selectionChanged = false;
		int[] rows = libTable.getSelectedRows();
		// Marks which old row indexes were selected before any change.
		boolean[] selectedTableRows = new boolean[libTable.getRowCount()];

		for (int i = 0; i < selectedTableRows.length; i++)
			selectedTableRows[i] = false;
		for (int i = 0; i < rows.length; i++)
			selectedTableRows[rows[i]] = true;

		// Maps the current table row back to its old index: each insert subtracts one and each
		// removal adds one. In the example, with c selected at old index 1, tableRow 2 plus offset
		// -1 finds it, and c is reselected at 2.
		int selectedOffset = 0;
		try
		{
			while (true)
			{
				// There may be a potential problem here as well, but
				// there appears to be no easy way to ensure that data
				// is sorted in any meaningful way after the
				// insert/update/delete operations are done. It may also
				// be that if multiple operations are done (including
				// removal of a row and insert at a different position)
				// that things may not update correctly...
				if (tableRow >= model.getRowCount())
				{
					// Table exhausted, so the remaining snapshot rows are appended.
					for (; dataRow < data.length; dataRow++)
					{
						model.addRow(data[dataRow]);
					}
					break;
				}
				else if (dataRow >= data.length)
				{
					// Snapshot exhausted, so the remaining table rows are removed.
					for (; tableRow < model.getRowCount();)
					{
						model.removeRow(tableRow);
					}
					break;
				}

				String tableKey = (String) model.getValueAt(tableRow, 0);
				String dataKey = (String) data[dataRow][0];
				// A null name on either side stops the merge and leaves the rest of the table as
				// it is.
				if (tableKey == null || dataKey == null)
					break;
				int compare = tableKey.toLowerCase().compareTo(dataKey.toLowerCase(Locale.ENGLISH));

				// The table's name sorts after the snapshot's, so the snapshot row is new and goes
				// in before it.
				if (compare > 0)
				{
					model.insertRow(tableRow++, data[dataRow++]);
					// TODO: This is not correct, actually -- but what
					// would work is to resort everything after
					// insert/delete operations and then reselect the
					// appropriate rows. That should be done before
					// doing this, though.
					selectedOffset--;
					selectionChanged = true;
				}
				else if (compare < 0)
				{
					// The table's name sorts before the snapshot's, so that table row is gone from
					// the library.
					model.removeRow(tableRow);
					// TODO: See insert case
					selectedOffset++;
					selectionChanged = true;
				}
				else
				{
					for (int i = 0; i < data[dataRow].length; i++)
					{
						// Only the model's four columns are written, so the entry at index 4 is
						// skipped. Null values are always written; other cells only when they
						// differ.
						if (i < model.getColumnCount())
						{
							if (data[dataRow][i] == null || (i >= model.getColumnCount()) ||
									!data[dataRow][i].equals(model.getValueAt(tableRow, i)))
								model.setValueAt(data[dataRow][i], tableRow, i);
						}
					}
					if (rows.length > 0)
					{
						// Reuses the rows array to collect the new indexes of rows that were
						// selected before.
						if (selectedTableRows[tableRow + selectedOffset])
							rows[selectedRowIndex++] = tableRow;
					}
					tableRow++;
					dataRow++;
				}
			}
		}
		finally
		{
			// The selection is rebuilt only if rows were inserted or removed, since updates alone
			// leave the indexes unchanged.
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
	 * Enabling merges at once on the calling thread, so it should be called on the Swing thread.
	 * It also starts the 2000 ms refresh and fires libraryVisible from false to true; disabling
	 * cancels the timer and fires the reverse.
	 */
	public void setUpdating(boolean updating)
	{
		if (updating)
		{
			refreshTimer.scheduleEvery(2000L);
			mergeData(getDataVector());
			if (mediaBean != null)
				mediaBean.firePropertyChange("libraryVisible", false, true);
		}
		else
		{
			refreshTimer.cancel();
			if (mediaBean != null)
				mediaBean.firePropertyChange("libraryVisible", true, false);
		}
	}

	/**
	 * Replaces the whole model instead of merging, which makes JTable drop the current selection.
	 */
	void refreshBtn_actionPerformed(ActionEvent e)
	{
		Object[][] data = getDataVector();
		model.setDataVector(data, cNames);
	}

	/**
	 * Example: a 260-pixel viewport showing three 20-pixel rows gets a 260-pixel view, not a
	 * 60-pixel one.
	 */
	private class FullSizeViewport extends JViewport
	{
		/**
		 * Keeps the view at least as tall as the viewport.
		 */
		public void setViewSize(Dimension newSize)
		{
			Dimension s = getSize();
			if (newSize != null)
			{
				if (newSize.height < s.height)
					newSize = new Dimension(newSize.width, s.height);
			}
			super.setViewSize(newSize);
		}
	}
}
