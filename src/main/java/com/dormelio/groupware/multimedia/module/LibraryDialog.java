/*
 * Shows a media library as a sorted four-column table in a non-modal dialog, with toolbar buttons
 * whose actions the caller supplies through the set…Action methods. getDataVector builds the rows,
 * sorted by name and then by ID, and rebuilds selectionMap in the same order so that table row
 * indexes can be mapped back to entries. mergeData reconciles those rows with the table model and
 * tries to keep the user's selection. A timer repeats this every 2000 ms while the dialog is
 * visible. enableButtons, queued through Debug.swingInvokeLater, sets the button states from the
 * row count, the selection and the playing flag. setPlaying and onStop feed it, and it starts a
 * deferred play through the attached bean.
 */
package com.dormelio.groupware.multimedia.module;

import com.dormelio.groupware.multimedia.MediaLibrary;
import com.dormelio.groupware.multimedia.MediaLibraryEntry;
import com.dormelio.groupware.multimedia.MultimediaDebug;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.swing.CTableHeader;
import com.dormelio.gui.component.CToolBarButton;
import com.dormelio.gui.component.EasyDialog;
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
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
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

/**
 * Provides a view of a MediaLibrary object in table form, with toolbar buttons
 * to load, remove, play and stop media. The table is refreshed periodically
 * from the MediaLibrary while the dialog is visible.
 *
 */
public class LibraryDialog extends EasyDialog
{
	private static final boolean HIDE_MANAGER_ON_PLAYING = false;
	private static final boolean CENTER_DIALOG_IN_FRAME = false;
	private static I18n i18n = new I18n(LibraryDialog.class);

	private static final int DFT_WIDTH = 500;

	private static final int DFT_HEIGHT = 320;

	/**
	 * Owner used to position the dialog; null for the standalone constructor, in which case the
	 * screen bounds are used.
	 */
	private Component parent;

	/**
	 * Null in the standalone constructor, in which case getDataVector yields no rows.
	 */
	private MediaLibrary lib = null;

	// MediaLibraryEntries in table row order
	private ArrayList selectionMap = null;

	/**
	 * Filled by getIDSelection with one slot per selected row; a slot whose lookup fails stays 0.
	 */
	private int selections[] = null;

	private JPanel content = new JPanel();

	private BorderLayout contentLayout = new BorderLayout();

	private JScrollPane libScroller = new JScrollPane();

	private CTable libTable = null;

	private JToolBar toolbar = new JToolBar();

	private CToolBarButton loadFileButton = new CToolBarButton();

	private CToolBarButton loadURLButton = new CToolBarButton();

	private CToolBarButton removeMediaButton = new CToolBarButton();

	private CToolBarButton stopMediaButton = new CToolBarButton();

	private CToolBarButton playMediaButton = new CToolBarButton();

	private JLabel nowPlaying = new JLabel();

	/**
	 * Header labels, passed both to the model and to refreshBtn_actionPerformed when the data is
	 * replaced.
	 */
	private String cNames[] = new String[4];

	private TableColumnModel cModel = null;

	private DefaultTableModel model = null;

	private JTableHeader header = null;

	private int tableRowCount = 0;

	private Dimension dialogSize = null;

	/**
	 * If true, play the selected media once the current media stops playing.
	 */
	private boolean deferredPlay = false;

	/**
	 * Flag used to inhibit the handling of listeners fired as a result of the current
	 * thread's merge operation.
	 */
	private boolean updatingSelection = false;

	/**
	 * Both the rebuild and the merge run inside the queued runnable, so selectionMap and the table
	 * model change together on the event thread rather than on the timer thread.
	 */
	private LightweightTimer refreshTimer = new LightweightTimer(new Runnable()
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

	private boolean playing = false;

	private boolean firstShow = true;

	private boolean blankTitle = true;

	/**
	 * Callback target for deferred play and visibility events; null until setBean, and each use
	 * checks for null.
	 */
	private MultimediaBean mediaBean = null;

	/**
	 * Attached manager bean
	 */
	public LibraryDialog(Component owner, String title,
			MediaLibrary lib)
	{
		// The dialog is non-modal and owned by the owner's frame, or by null if that lookup fails.
		super(getFrameForComponent(owner), title, false);
		this.parent = owner;
		this.lib = lib;
		try
		{
			// A failure while building the UI is only printed, leaving the dialog partly built.
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		setPlayingTitle(null);
	}

	/**
	 * Standalone manager
	 */
	public LibraryDialog()
	{
		// No owner and no library, so the dialog is placed on the screen bounds and the table
		// starts empty.
		super((Frame) null,
				i18n.getString(StringsProperties.LIBRARYDIALOG_DEFAULTTITLE));
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		setPlayingTitle(null);
	}

	private void jbInit() throws Exception
	{
		cNames[0] = i18n.getString(StringsProperties.LIBRARYDIALOG_NAMETITLE);
		cNames[1] = i18n.getString(StringsProperties.LIBRARYDIALOG_SIZETITLE);
		cNames[2] = i18n
				.getString(StringsProperties.LIBRARYDIALOG_SERVERTITLE);
		cNames[3] = i18n
				.getString(StringsProperties.LIBRARYDIALOG_PROGRESSTITLE);

		setResizable(true);
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		content.setLayout(contentLayout);
		header = new CTableHeader();

		// All cells are read-only; selection and playback come only from the toolbar, mouse and
		// keys.
		model = new DefaultTableModel(getDataVector(), cNames)
		{
			public boolean isCellEditable(int row, int col)
			{
				return false;
			}
		};
		libTable = new CTable();

		// Turned off so that the model does not replace the four hand-built TableColumns and their
		// renderers added below.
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
				// Only a plain left double-click with a selection plays. The button is enabled
				// first because doClick does nothing on a disabled button, and the click goes
				// through the same listeners as the toolbar.
				if (e.getClickCount() == 2
						&& ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
						&& !e.isAltDown() && !e.isControlDown()
						&& !e.isMetaDown() && !e.isShiftDown()
						&& hasSelectedMedia())
				{
					playMediaButton.setEnabled(true);
					playMediaButton.doClick(100);
				}
			}
		});
		/**
		 * Handle key events
		 */
		libTable.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				// If anything is selected and delete or backspace hit remove
				// entries
				if ((libTable.getSelectedRowCount() > 0) 
						&& e.getModifiers() == 0) 
				{
					// remove media
					if((e.getKeyCode() == KeyEvent.VK_DELETE)
						|| (e.getKeyCode() == KeyEvent.VK_BACK_SPACE))
					{
						removeMediaButton.doClick(100);
					}
				}
			}
		});
		selectionModel = libTable.getSelectionModel();
		// Several rows may be selected for removal, but enableButtons enables play only when
		// exactly one row is selected.
		libTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		model.addTableModelListener(libTable);
		cModel = libTable.getColumnModel();
		header.setColumnModel(cModel);
		// Reordering is off so that column positions always match the model indexes the renderers
		// expect.
		header.setReorderingAllowed(false);
		cModel.addColumnModelListener(header);

		// The widths add up to 700 pixels, wider than the 500-pixel dialog. Column 1 renders the
		// {length, position} array; columns 2 and 3 both receive the same Progress object.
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
		loadFileButton.setToolTipText(i18n
				.getString(StringsProperties.LIBRARYDIALOG_LOADFILETIP));

		loadURLButton.setIcon(i18n.getIcon("LibraryDialog.loadURLIcon"));
		loadURLButton.setToolTipText(i18n
				.getString(StringsProperties.LIBRARYDIALOG_LOADURLTIP));

		removeMediaButton
				.setIcon(i18n.getIcon("LibraryDialog.removeMediaIcon"));
		removeMediaButton.setToolTipText(i18n
				.getString(StringsProperties.LIBRARYDIALOG_REMOVEMEDIATIP));
		// Remove, stop and play start disabled until enableButtons evaluates the selection and the
		// playing state.
		removeMediaButton.setEnabled(false);

		stopMediaButton.setIcon(i18n.getIcon("LibraryDialog.stopMediaIcon"));
		stopMediaButton.setToolTipText(i18n
				.getString(StringsProperties.LIBRARYDIALOG_STOPMEDIATIP));
		stopMediaButton.setEnabled(false);

		playMediaButton.setIcon(i18n.getIcon("LibraryDialog.playMediaIcon"));
		playMediaButton.setToolTipText(i18n
				.getString(StringsProperties.LIBRARYDIALOG_PLAYMEDIATIP));
		playMediaButton.setEnabled(false);
		playMediaButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// If something is already playing, this marks the selection to play once playback
				// stops; enableButtons performs that when playing is false again.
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
		content.add(toolbar, BorderLayout.NORTH);

		content.add(libScroller, BorderLayout.CENTER);
		// The custom viewport stretches the table to the full scroll area height, and the viewport
		// takes the table's background so the area below the rows matches it.
		FullSizeViewport vp = new FullSizeViewport();
		vp.setView(libTable);
		libScroller.setViewport(vp);
		libScroller.setViewportView(libTable);
		libScroller.getViewport().setBackground(libTable.getBackground());
		libScroller.setVerticalScrollBarPolicy(22);
		libScroller.setHorizontalScrollBarPolicy(30);

		libScroller.getViewport().addMouseListener(new MouseAdapter()
		{
			// A press that lands on the viewport rather than on a row clears the selection and
			// refreshes the buttons.
			public void mousePressed(MouseEvent e)
			{
				libTable.requestFocus();
				libTable.clearSelection();
				enableButtons();
			}
		});

		libScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0,
				Color.LIGHT_GRAY));

		// Centres the default 500x320 size on the parent or the screen. For a parent at (100,100)
		// that is 900x600, x = 100+(900-500)/2 = 300 and y = 100+(600-320)/2 = 240. setVisible
		// moves it again on the first show.
		Rectangle pb = parent != null ? parent.getBounds()
				: new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		setBounds(pb.x + (pb.width - DFT_WIDTH) / 2, pb.y
				+ (pb.height - DFT_HEIGHT) / 2, DFT_WIDTH, DFT_HEIGHT);

		// add a listener to handle changes to the model
		model.addTableModelListener(new TableModelListener()
		{
			// Every insert, remove or cell update made by mergeData re-evaluates the buttons, so
			// they stay current even when selection events are suppressed.
			public void tableChanged(TableModelEvent e)
			{
				enableButtons();
			}
		});

		selectionModel.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// mergeData raises updatingSelection while it restores the selection one interval
				// at a time, so those intermediate events are skipped here.
				if (!updatingSelection)
					enableButtons();
			}
		});

		setInsets(null);
		setContent(content);
		addPassiveComponent(nowPlaying);

		setInitialFocus(libTable);

		// add support for keyboard shortcuts
		String closeWindowAction = "close-window";
		// The menu shortcut key plus W runs the default close operation, which is set above to
		// hide the dialog, and that cancels the refresh timer in setVisible.
		KeyStroke acc = KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit
				.getDefaultToolkit().getMenuShortcutKeyMask());
		JPanel c = (JPanel) getContentPane();

		c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(acc, closeWindowAction);
		c.getActionMap().put(closeWindowAction,
				new AbstractAction(closeWindowAction)
				{
					public void actionPerformed(ActionEvent e)
					{
						performDefaultCloseOperation();
					}
				});

	}

	/**
	 * Set the containing multimedia bean object for callbacks
	 * 
	 * @param mediaBean
	 */
	public void setBean(MultimediaBean mediaBean)
	{
		// Needed for deferred play and for the libraryVisible property events.
		this.mediaBean = mediaBean;
	}

	/**
	 * Notification that media has stopped playing
	 */
	public void onStop()
	{
		// A deferred play starts here only if playing has already been cleared through
		// setPlaying(false).
		enableButtons();
	}

	/**
	 * Request to play selected media
	 * 
	 * @return true if play request is accepted immediately
	 */
	public boolean requestPlay()
	{
		// While playing, this records a deferred request and returns false; otherwise it returns
		// true and leaves the flag unchanged.
		if (isPlaying())
			deferredPlay = true;
		return !isPlaying();
	}

	/**
	 * Clear deferred play request
	 */
	public void clearDeferredPlay()
	{
		deferredPlay = false;
	}

	public void setPlaying(boolean playing, int id)
	{
		// Starting playback cancels any pending deferred request. The title shows the entry's name
		// only for a nonzero id that the library still knows; otherwise it is cleared.
		this.playing = playing;
		if (playing)
			deferredPlay = false;
		if (playing && id != 0 && lib.get(id) != null)
			setPlayingTitle(lib.get(id).getName());
		else
			setPlayingTitle("");
		enableButtons();
	}

	private void setPlayingTitle(final String playing)
	{
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				// A null or empty name gives a single space; otherwise the localized label is
				// formatted with the name.
				String txt = playing != null && playing.length() > 0 ? i18n
						.getString(
								StringsProperties.LIBRARYDIALOG_PLAYINGLABEL,
								new Object[] { playing }) : " ";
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

	private void enableButtons()
	{
		// Queued so that it can be called from any thread. The playing, selection and row counts
		// are read when the runnable runs, not when it is queued.
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				if (MultimediaDebug.UI.show())
					Debug.message(this, "enableButtons", "rows="
							+ model.getRowCount() + ",selected="
							+ libTable.getSelectedRowCount() + ",playing="
							+ playing);
				// Remove needs at least one row and at least one selected row.
				boolean enableRemove = (model.getRowCount() > 0)
						&& libTable.getSelectedRowCount() > 0;
				if (enableRemove != removeMediaButton.isEnabled())
				{
					removeMediaButton.setEnabled(enableRemove);
				}
				if (playing != stopMediaButton.isEnabled())
				{
					stopMediaButton.setEnabled(playing);
				}
				// A deferred play fires once, when nothing plays and exactly one row is selected.
				// The flag is cleared before the bean is called so that later calls do not start
				// it again.
				boolean playMedia = !playing
						&& libTable.getSelectedRowCount() == 1
						&& blankTitle;
				if (playMedia && deferredPlay)
				{
					deferredPlay = false;
					if (mediaBean != null)
						mediaBean.playSelectedMedia();
				}
				// Play is enabled exactly when one row is selected, whether or not something is
				// playing.
				if (playMediaButton.isEnabled() != (libTable
						.getSelectedRowCount() == 1))
					playMediaButton
							.setEnabled(libTable.getSelectedRowCount() == 1);
				if (MultimediaDebug.UI.show())
					Debug.message(this, "enableButtons", "remove: "
							+ removeMediaButton.isEnabled() + ", stop: "
							+ stopMediaButton.isEnabled() + ", play: "
							+ playMediaButton.isEnabled());
			}
		});
	}

	/**
	 * Each call adds another listener; earlier ones stay attached. The same holds for the other
	 * action setters.
	 */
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
	 * Maps each selected table row to an ID through selectionMap, which matches the table only
	 * after the latest merge. With no selection it beeps and returns an empty array.
	 */
	public int[] getIDSelection()
	{
		int indices[] = null;
		MediaLibraryEntry ent = null;

		if (libTable.getSelectedRowCount() == 0)
		{
			java.awt.Toolkit.getDefaultToolkit().beep();
			return new int[0];
		}

		selections = new int[libTable.getSelectedRowCount()];
		indices = libTable.getSelectedRows();
		for (int i = 0; i < indices.length; i++)
		{
			// An index past the end of selectionMap, or a missing entry, leaves that slot at 0
			// instead of failing the whole call.
			try
			{
				ent = (MediaLibraryEntry) selectionMap.get(indices[i]);
				selections[i] = ent.getID();
			}
			catch (Throwable t)
			{
			}
		}
		return selections;
	}

	private int[] getSelectedIDs()
	{
		return selections;
	}

	/**
	 * Linear scan in table order, returning the first case-sensitive name match, or -1 for a null
	 * or empty name or when nothing matches.
	 */
	int findMultimediaIdByName(String name)
	{
		if (name != null && name.length() >= 1)
		{
			Iterator i = selectionMap.iterator();

			while (i.hasNext())
			{
				MediaLibraryEntry ent = (MediaLibraryEntry) i.next();
				if (name.equals(ent.getName()))
				{
					return ent.getID();
				}
			}
		}
		return -1;
	}

	/**
	 * Every call replaces selectionMap as a side effect, so a merge or a model reset must follow
	 * for row indexes to match it again.
	 */
	Object[][] getDataVector()
	{
		Object tmpl[][] = new Object[0][];

		TreeMap data = new TreeMap(new Comparator()
		{
			StringComparator sc = new StringComparator(false, 1);

			public int compare(Object o1, Object o2)
			{
				Object a1[] = (Object[]) o1;
				Object a2[] = (Object[]) o2;
				int cmp = sc.compare(a1[0], a2[0]);
				if (cmp != 0)
				{
					return cmp;
				}
				else
				{
					// Same-named entries are ordered by ID, so distinct entries never collapse
					// into one TreeMap key.
					MediaLibraryEntry e1 = (MediaLibraryEntry) a1[4];
					MediaLibraryEntry e2 = (MediaLibraryEntry) a2[4];
					return (e1.getID() - e2.getID());
				}
			}

			public boolean equals(Object o)
			{
				return false;
			}
		});

		if (lib != null)
		{

			Iterator i = lib.iterator();
			while (i.hasNext())
			{
				MediaLibraryEntry ent = (MediaLibraryEntry) i.next();
				Progress prog = new Progress(ent);
				// Row layout: name, {length, position}, and the Progress object twice for the
				// server and progress columns. The entry is a fifth element that only the
				// comparator reads.
				Object row[] = { ent.getName(), new long[] { ent.getLength(),
						ent.getPosition() }, prog,
						prog,
						ent, };
				data.put(row, ent);
			}
		}
		selectionMap = new ArrayList(data.values());

		// The zero-length template gives an Object[][] in key order; an empty or absent library
		// yields a zero-length array.
		return (Object[][]) data.keySet().toArray(tmpl);
	}

	/**
	 * Merge the given model data with the existing table model by comparing key
	 * values, only replacing changed rows.
	 * 
	 * @param data
	 */
	private void mergeData(Object[][] data)
	{
		// Walks table rows and new rows in parallel like a merge of two sorted lists, comparing
		// names case-insensitively. Missing rows are inserted, stale rows removed, and equal rows
		// updated cell by cell.
		int tableRow = 0;
		int dataRow = 0;
		int selectedRowIndex = 0;
		boolean selectionChanged = false;

		int[] rows = libTable.getSelectedRows();

		// Snapshot of which rows were selected, indexed by row position before this merge.
		boolean selectedTableRows[] = new boolean[libTable.getRowCount()];

		for (int i = 0; i < selectedTableRows.length; i++)
		{
			selectedTableRows[i] = false;
		}
		for (int i = 0; i < rows.length; i++)
		{
			selectedTableRows[rows[i]] = true;
		}

		// Maps the current tableRow back to its pre-merge index. After inserting at row 0,
		// tableRow is 1 and the offset is -1, which points back to old row 0; after removing row
		// 0, tableRow stays 0 and the offset is +1, which points to old row 1.
		int selectedOffset = 0; // offset into selected table rows to account
		// for rows added and removed.

		try
		{
			while (model.getRowCount() > 0 || data.length > 0)
			{
				// The return still runs the finally block, so the selection is restored on every
				// exit.
				if (tableRow >= model.getRowCount())
				{
					// table has no more rows, just add the new data
					while (dataRow < data.length)
					{
						model.addRow(data[dataRow++]);
					}
					return;
				}
				if (dataRow >= data.length)
				{
					// data has no more rows, just remove the existing rows
					while (tableRow < model.getRowCount())
					{
						model.removeRow(tableRow);
					}
					return;
				}
				// get keys
				String tableKey = (String) model.getValueAt(tableRow, 0);
				String dataKey = (String) data[dataRow][0];

				// Rows from here on are left as they are.
				if (tableKey == null || dataKey == null)
				{
					return; // null keys can't be compared, stop merging
				}
				int compare = tableKey.toLowerCase().compareTo(
						dataKey.toLowerCase());

				// The table key sorts after the new key, so the new row is missing from the table;
				// it is inserted before and skipped past.
				if (compare > 0)
				{
					// key of table value is greater than data
					// insert new data
					model.insertRow(tableRow++, data[dataRow++]);
					selectedOffset--;
					selectionChanged = true;
					continue;
				}
				else if (compare < 0)
				{
					// key of data is greater than table
					// remove entry from table
					model.removeRow(tableRow);
					selectedOffset++;
					selectionChanged = true;
					continue;
				}
				// keys are equal, merge columns
				for (int i = 0; i < data[dataRow].length
						&& i < model.getColumnCount(); i++)
				{
					if (data[dataRow][i] == null
							|| i >= model.getColumnCount()
							|| !data[dataRow][i].equals(model.getValueAt(
									tableRow, i)))
					{
						model.setValueAt(data[dataRow][i], tableRow, i);
					}
				}
				// reselect table row. As this method loops its action
				// will be to add the selected row index if the offset selected
				// row is true. Rows added or removed in the table will modify
				// the offset correctly
				if (rows.length > 0 && selectedTableRows[tableRow + selectedOffset])
				{
					// Reuses the snapshot array as output, storing new indexes of rows that were
					// selected.
					rows[selectedRowIndex++] = tableRow;
				}
				tableRow++;
				dataRow++;
			}
		}
		finally
		{
			// Reselect items with set() because this routine does not know
			// which selections were added or removed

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

	public void setVisible(boolean visible)
	{

		if (visible)
		{
			if (firstShow)
			{
				// On first show the dialog is aligned to the parent's left edge and centred
				// vertically. For a parent at y=100 with height 600 and a dialog of height 320, y
				// = 100+(600-320)/2 = 240.
				Rectangle parentFrame = parent != null ? parent.getBounds() : getBounds();
				Rectangle myFrame = getBounds();

				Point loc = new Point(parentFrame.x, parentFrame.y + (parentFrame.height - myFrame.height) / 2);

				setLocation(loc);
				
				if (dialogSize != null)
					setSize(dialogSize); // restore the last recorded size
				firstShow = false;
			}
			// Each show starts the 2000 ms refresh and merges at once so that the table is current
			// before it appears. Hiding cancels the timer.
			refreshTimer.scheduleEvery(2000);
			mergeData(getDataVector());
			if (mediaBean != null)
			{
				mediaBean.firePropertyChange("libraryVisible", false, true);
			}
		}
		else
		{
			refreshTimer.cancel();
			if (mediaBean != null)
			{
				mediaBean.firePropertyChange("libraryVisible", true, false);
			}
			dialogSize = getSize();
		}
		super.setVisible(visible);
	}

	/**
	 * Returns the specified component's toplevel <code>Frame</code> or
	 * <code>null</code> if it hasn't one.
	 * 
	 * @param c
	 *            the <code>Component</code> to check for a
	 *            <code>Frame</code>
	 * @return the <code>Frame</code> that contains the component, or
	 *         <code>null</code> if none could be determined
	 */
	public static Frame getFrameForComponent(Component c)
	{
		// Any failure from the lookup, for example a HeadlessException, gives a null owner.
		try
		{
			return JOptionPane.getFrameForComponent(c);
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	void refreshBtn_actionPerformed(ActionEvent e)
	{
		// Replaces the whole model data rather than merging, so the selection is lost; the
		// hand-built columns stay because auto-creation is off.
		Object[][] data = getDataVector();
		model.setDataVector(data, cNames);
	}

	/**
	 * If the table is shorter than the viewport, it is stretched to the viewport height. With a
	 * 200-pixel viewport and three 20-pixel rows, the view becomes 200 pixels tall and keeps its
	 * width.
	 */
	private class FullSizeViewport extends JViewport
	{
		/**
		 * Keeps the view at least as tall as the viewport.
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
