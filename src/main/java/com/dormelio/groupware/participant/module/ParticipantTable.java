package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.groupware.ContextMenuListener;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.swing.CTableHeader;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.PropertiesEnum;
import com.dormelio.util.SwingRunner;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TooManyListenersException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The Class ParticipantTable is the Table component that shows users in our
 * system. Responsible for drawing users and user-groups in a table where each
 * attribute is a column.
 * 
 */
@Singleton public class ParticipantTable extends CTable
{
	/**
	 * The <code>tHeader</code> is the header area for the table, which sits at the top. That is
	 * where the columns for the table are rendered. Each column represents a user/group attribute
	 * i.e. Audio
	 */
	private CTableHeader tHeader = new CTableHeader();
	/** Whether drag and drop has already been initialized. */
	private boolean dndInitialized = false;
	/**
	 * The <code>dragHelperProvider</code> is the class that helps us manage drag-n-drop
	 * functionality of our users as they are dragged and dropped around the table/tree.
	 */
	private Provider<DragHelper> dragHelperProvider;
	/**
	 * The <code>dropHelperProvider</code> is the class that helps us manage drag-n-drop
	 * functionality of our users as they are dropped around the table/tree.
	 */
	private Provider<DropHelper> dropHelperProvider;
	/**
	 * The <code>dropHelper</code> is the class that checks what is currently under the user/group as they are being dropped.
	 */
	private DropHelper dropHelper = null;
	/** The <code>dropRow</code> is the row number the drop is currently hovering over. */
	private int dropRow = -1;
	/**
	 * The <code>dragEffectRect</code> is a rectangle around the user when they are currently being
	 * dragged and dropped.
	 */
	private Rectangle dragEffectRect = null;
	/** The <code>DROP_OUTLINE_COLOR</code> is the color of the drop effect outline. */
	private final Color DROP_OUTLINE_COLOR;
	/** The <code>DROP_FILL_COLOR</code> is the color of the drop effect fill. */
	private final Color DROP_FILL_COLOR;
	/**
	 * The <code>tModel</code> is the table model for our table.. See {@link ParticipantTableModel}
	 * class doc
	 */
	private ParticipantTableModel tModel;
	/** The <code>participantScroller</code> is the <code>JScrollPane</code> to use to contain the participant table. */
	private JScrollPane participantScroller;
	/** The {@link Client} connection. */
	private Provider<Client> client;
	/** The <code>tRenderer</code> is our custom ParticipantInfoTextRenderer. */
	private ParticipantInfoTextRenderer tRenderer;
	/** The <code>vRenderer</code> is our custom accessible cell renderer. */
	private ParticipantAccessibleTableCellRenderer vRenderer;
	/**
	 * The <code>profileDragListenerProvider</code> provides the drag motion listener used
	 * while a user profile is being dragged.
	 */
	private Provider<ProfileDragListener> profileDragListenerProvider;
	/** The <code>swingRunner</code> causes code to run on the Event Dispatch Thread. */
	private SwingRunner swingRunner;
	/**
	 * The <code>tableMouseListener</code> is a class meant to listen for mouse actions on a users
	 * in a participant table.
	 */
	private TableMouseListener tableMouseListener;

	/**
	 * Instantiates a new participant table.
	 * 
	 * @param i18n {@link I18n}
	 * @param tModel the {@link ParticipantTableModel}
	 */
	@Inject public ParticipantTable(final I18n i18n, final ParticipantTableModel tModel)
	{
		super();
		setTableHeader(tHeader);
		tHeader.setColumnModel(columnModel);
		// each of the columns can be reordered with a drag
		tHeader.setReorderingAllowed(true);
		columnModel.addColumnModelListener(tHeader);
		this.tModel = tModel;
		setModel(tModel);
		// The model shares the table's selection model, so setModel must run before this call.
		tModel.setSelectionModel(getSelectionModel());
		DROP_OUTLINE_COLOR = getColor(i18n, StringsProperties.PARTICIPANTINFOBEAN_USERTABLE_DRAGOUTLINECOLOR);
		DROP_FILL_COLOR = getColor(i18n, StringsProperties.PARTICIPANTINFOBEAN_USERTABLE_DRAGFILLCOLOR);
		AccessibilityUtils.setAccessibleName(this, i18n.getString(StringsProperties.PARTICIPANTS_ACCESSIBLETABLENAME));
		setMaximumSize(new Dimension(Integer.MAX_VALUE, 214783647));
		setPreferredSize(new Dimension(200, 0));
		// Columns come only from addColumn(int), driven by model column events, and not from
		// JTable's automatic rebuild.
		setAutoCreateColumnsFromModel(false);
		setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		setRowMargin(0);
		setShowHorizontalLines(false);
		setShowVerticalLines(true);
		setGridColor(new Color(0xE7, 0xE7, 0xE7));
		setIntercellSpacing(new Dimension(1, 1));
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setAutoscrollInsets(new Insets(12, 0, 12, 0));
		setAutoscrolls(true);
		/*
			 * Disable CMD/CTRL + UP/DOWN (with or without SHIFT), which would
			 * otherwise move through each column selecting cells.
			 */
		registerKeyboardAction(null, KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		registerKeyboardAction(null, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		registerKeyboardAction(null, KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		registerKeyboardAction(null, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		/*
			 * Turn off the default TAB and SHIFT TAB traversals between the
			 * cells flagged as focusable by their renderers.
			 */
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
	}

	/**
	 * Inits the mouse listener.
	 * 
	 * @param tml the {@link TableMouseListener}
	 */
	@Inject public void initMouseListener(final TableMouseListener tml)
	{
		addMouseListener(tml);
		addMouseMotionListener(tml);
		tableMouseListener = tml;
	}

	/**
	 * Inits the profile drag listener.
	 * 
	 * @param profileDragListenerProvider the {@link ProfileDragListener}
	 */
	@Inject public void initProfileDragListener(final Provider<ProfileDragListener> profileDragListenerProvider)
	{
		this.profileDragListenerProvider = profileDragListenerProvider;
	}

	/**
	 * Inits the swing runner to safely run stuff on the EDT.
	 * 
	 * @param sr the {@link SwingRunner}
	 */
	@Inject public void initSwingRunner(final SwingRunner sr)
	{
		swingRunner = sr;
	}

	/**
	 * Adds the context menu listener.
	 * 
	 * @param contextListener the context listener
	 * @throws TooManyListenersException the too many listeners exception
	 */
	public void addContextMenuListener(final ContextMenuListener contextListener) throws TooManyListenersException
	{
		// tableMouseListener is set only by initMouseListener, which must run before this.
		tableMouseListener.setContextMenuListener(contextListener);
	}

	/**
	 * Removes the context menu listener.
	 * 
	 * @param l the <code>l</code> is <code>ContextMenuListener</code> to remove
	 */
	public void removeContextMenuListener(ContextMenuListener l)
	{
		tableMouseListener.removeContextMenuListener(l);
	}

	/**
	 * Gets a specific color for whatever {@link PropertiesEnum} key is given.
	 * 
	 * @param i18n {@link I18n}
	 * @param key the {@link PropertiesEnum} to find color for
	 * @return the color
	 */
	private Color getColor(I18n i18n, PropertiesEnum key)
	{
		String s = i18n.getString(key);
		// Long.decode accepts "0x", "#" or decimal text, and the cast keeps the low 32 bits, so an
		// 0xAARRGGBB value above Integer.MAX_VALUE still works. For example "0x80FF0000" decodes
		// to 2164195328 and becomes red with alpha 128. A malformed string throws
		// NumberFormatException out of the constructor.
		int rgba = (int) Long.decode(s).longValue();
		return new Color(rgba, true);
	}

	/**
	 * Sets the provider of the client, which the session makes after the list. See {@link Client}
	 * 
	 * @param client the provider of the {@link Client}
	 */
	@Inject public void initClient(final Provider<Client> client)
	{
		this.client = client;
	}

	/**
	 * The client, or null while there is none: the table fires its first events while it is
	 * constructed, before the provider is injected.
	 */
	private Client getClient()
	{
		return client == null ? null : client.get();
	}

	/**
	 * Inits the drag helper provider.
	 * 
	 * @param dhp {@link DragHelper}
	 */
	@Inject public void initDragHelperProvider(final Provider<DragHelper> dhp)
	{
		dragHelperProvider = dhp;
	}

	/**
	 * Inits the drop helper provider.
	 * 
	 * @param dhp {@link DropHelper}
	 */
	@Inject public void initDropHelperProvider(final Provider<DropHelper> dhp)
	{
		dropHelperProvider = dhp;
	}

	/**
	 * Inits the participant scroller to our table viewport.
	 * 
	 * @param participantScroller the new participant scroller
	 */
	@Inject public void initParticipantScroller(final JScrollPane participantScroller)
	{
		this.participantScroller = participantScroller;
		FullSizeViewport vp = new FullSizeViewport();
		vp.setView(this);
		participantScroller.setViewport(vp);
	}

	/**
	 * Inits the participant info text renderer.
	 * 
	 * @param textRenderer {@link ParticipantInfoTextRenderer}
	 */
	@Inject public void initParticipantInfoTextRenderer(final ParticipantInfoTextRenderer textRenderer)
	{
		tRenderer = textRenderer;
	}

	/**
	 * Inits the accessible cell renderer.
	 * 
	 * @param cr {@link ParticipantAccessibleTableCellRenderer}
	 */
	@Inject public void initAccessibleCellRenderer(final ParticipantAccessibleTableCellRenderer cr)
	{
		vRenderer = cr;
	}

	/**
	 * Requests initialization of the drag and drop objects on the event thread.
	 */
	public void requestInitDragAndDrop()
	{
		// This check runs on the calling thread. The actual setup is always done on the event
		// thread.
		if (dropHelper == null)
		{ // nothing is a drop target yet...
			Runnable r = new Runnable() {
				public void run()
				{
					initDragAndDrop();
				}
			};
			swingRunner.invokeOnEventThread(r);
		}
	}

	/**
	 * Autoscroll.
	 * 
	 * @param pt the point
	 */
	@Override public void autoscroll(Point pt)
	{
		super.autoscroll(pt);
		paintDragEffects();
	}

	/**
	 * Sets the drop row.
	 * 
	 * @param row the new drop row
	 */
	public void setDropRow(int row)
	{
		dropRow = row;
		paintDragEffects();
	}

	/**
	 * Paints the drag effects
	 */
	public void paintDragEffects()
	{
		// The effect is drawn straight through getGraphics rather than in paintComponent, so any
		// repaint wipes it. autoscroll and setDropRow call this again to restore it.
		Rectangle rect = getDropOutline(dropRow);
		// An unchanged outline is neither erased nor redrawn, which avoids flicker while the
		// pointer moves within one row.
		if ((dragEffectRect != null) && (rect != null) && rect.equals(dragEffectRect))
		{ // effect has not changed
			return;
		}
		if ((dragEffectRect != null) && !dragEffectRect.isEmpty())
		{ // erase the old drop effect
			// The erase area is one pixel larger on every side so that no trace of the outline is
			// left behind.
			paintImmediately(dragEffectRect.x - 1, dragEffectRect.y - 1, dragEffectRect.width + 2, dragEffectRect.height + 2);
			dragEffectRect = null;
		}
		if ((rect != null) && !rect.isEmpty())
		{ // a new drop area to render
			dragEffectRect = rect;
			// The corner radius is capped at half the height. For example, a 16-pixel row gives a
			// radius of 8 and a 40-pixel group area gives 12.
			int radius = Math.min(12, rect.height / 2);
			Graphics g = getGraphics();
			Color origColor = g.getColor();
			g.setColor(DROP_FILL_COLOR);
			g.fillRoundRect(rect.x, rect.y, rect.width, rect.height, radius, radius);
			g.setColor(DROP_OUTLINE_COLOR);
			g.drawRoundRect(rect.x, rect.y, rect.width, rect.height, radius, radius);
			// A second, inset outline makes the border two pixels thick.
			g.drawRoundRect(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2, radius - 1, radius - 1);
			g.setColor(origColor);
		}
	}

	/**
	 * Gets the drop outline.
	 * 
	 * @param row the row
	 * @return the drop outline
	 */
	private Rectangle getDropOutline(int row)
	{
		if (row == -1)
		{
			return null;
		}
		Rectangle maxExtent = participantScroller.getViewport().getViewRect();
		// drawRoundRect covers width+1 by height+1 pixels, so the view rect is shrunk by one to
		// keep the outline inside the visible area.
		maxExtent.width--;
		maxExtent.height--;
		// The row argument uses -1 for no drop target and -2 for the whole viewport. Any other
		// out-of-range row gives null.
		if (row == -2)
		{ // the entire viewport
			return maxExtent;
		}
		if ((row < 0) || (row >= getRowCount()))
		{
			return null;
		}
		Rectangle rect = getRowBounds(row);
		Object client = tModel.getClientOrGroup(row);
		// Dropping on a group highlights the group row together with every member row that is at
		// least partly visible.
		if (client instanceof ClientGroup)
		{ // drop outline should encompass user rows too
			Iterator itr = ((ClientGroup) client).iterator();
			while (itr.hasNext())
			{
				Object ci = itr.next();
				int r = tModel.getClientOrGroupRow(ci);
				if (r >= 0)
				{
					Rectangle rb = getRowBounds(r);
					if ((rb != null) && rb.intersects(maxExtent))
					{
						rect.add(rb);
					}
				}
			}
		}
		// Same one-pixel shrink as above, so the right edge of the outline stays on screen. The
		// result is clipped to the viewport.
		rect.width--;
		return rect.intersection(maxExtent);
	}

	/**
	 * Inits the drag-and-drop objects
	 */
	private void initDragAndDrop()
	{
		// Several queued requests can reach here before dropHelper is set, so this flag makes
		// initialization happen once.
		if (this.dndInitialized)
		{
			return;
		}
		this.dndInitialized = true;
		this.dropHelper = dropHelperProvider.get();
		this.dropHelper.createDropTarget(this);
		dragHelperProvider.get().addDragMotionListener((DragSourceMotionListener) profileDragListenerProvider.get());
	}

	/**
	 * Returns the bounds of the specified row.
	 * 
	 * @param row the row
	 * @return the row bounds
	 */
	private Rectangle getRowBounds(int row)
	{
		if (row < 0)
		{
			return null;
		}
		if (row >= getRowCount())
		{
			return null;
		}
		// The bounds span from the first to the last column, including the intercell spacing. Rows
		// outside the model give null.
		Rectangle rect = getCellRect(row, 0, true);
		rect.add(getCellRect(row, getColumnCount() - 1, true));
		return rect;
	}

	/**
	 * Creates the header value.
	 * 
	 * @param value the value
	 * @param tooltip the tooltip
	 * @return the cTable header value
	 */
	public CTableHeader.CTableHeaderValue createHeaderValue(Object value, String tooltip)
	{
		return tHeader.new CTableHeaderValue(value, tooltip);
	}

	/**
	 * Gets the participant table model.
	 * 
	 * @return the participant table model
	 */
	public ParticipantTableModel getParticipantTableModel()
	{
		return tModel;
	}

	/**
	 * Sets the model.
	 * 
	 * @param tm the new model
	 */
	@Override public void setModel(TableModel tm)
	{
		if (tm instanceof ParticipantTableModel)
		{
			this.tModel = (ParticipantTableModel) tm;
		}
		else
		{
			this.tModel = null;
		}
		super.setModel(tm);
	}

	/**
	 * Gets the selected.
	 * 
	 * @param cls the cls
	 * @return the selected
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" }) public List getSelected(Class cls)
	{
		// An IndexOutOfBoundsException while mapping the selected rows is retried with a freshly
		// read selection. After nine failures an empty list is returned instead of throwing.
		for (int n = 1; n < 10; n++)
		{
			try
			{
				return tModel.getClientsOrGroups(getSelectedRows(), cls);
			}
			catch (IndexOutOfBoundsException ex)
			{
			}
		}
		return new ArrayList();
	}

	/**
	 * Mouse pressed.
	 * 
	 * @param e the e
	 */
	public void mousePressed(MouseEvent e)
	{
		this.requestFocus();
		int row = rowAtPoint(e.getPoint());
		// A press where the model finds no client or group, such as below the last row, clears the
		// selection.
		if (tModel.getClientOrGroup(row) == null)
		{
			clearSelection();
		}
		// A context click selects the row under the pointer only when that row is not already
		// selected, so an existing multi-row selection survives for the menu.
		if ((e.getButton() == MouseEvent.BUTTON3) || ((Platform.getOS() == Platform.OS_MAC_OS_X) && e.isControlDown()))
		{
			Point pt = e.getPoint();
			row = rowAtPoint(pt);
			if (row != -1)
			{
				Rectangle b = getCellRect(row, 0, false);
				if (b.y <= pt.y && pt.y <= b.y + b.height && !isRowSelected(row))
				{
					setRowSelectionInterval(row, row);
				}
			}
		}
	}

	/**
	 * Mouse clicked.
	 * 
	 * @param e the e
	 */
	void mouseClicked(MouseEvent e)
	{
		Point pt = e.getPoint();
		// This is a view column index, so a column dragged to a new place is still matched to its
		// own ParticipantInfoColumn.
		int col = columnModel.getColumnIndexAtX(pt.x);
		int row = rowAtPoint(pt);
		Object obj = tModel.getClientOrGroup(row);
		if (obj == null)
		{
			clearSelection();
			return;
		}
		if (col >= 0 && col < columnModel.getColumnCount())
		{
			TableColumn tcol = columnModel.getColumn(col);
			if (tcol == null)
			{
				return;
			}
			ParticipantInfoColumn metaCol = (ParticipantInfoColumn) tcol.getIdentifier();
				// ctrl+click and shift+click are not passed on to the column
				if (e.isControlDown())
				{
					return;
				}
			if (e.isShiftDown())
			{
				return;
			}
			if (SwingUtilities.isLeftMouseButton(e))
			{
				Chair chair = ChairProtocol.getChair(getClient());
				if (obj instanceof ClientInfo)
				{
					metaCol.handleClick((ClientInfo) obj, chair.isMe());
				}
				else if (obj instanceof ClientGroup)
				{
					metaCol.handleGroupClick((ClientGroup) obj, chair.isMe());
				}
			}
		}
	}

	/**
	 * Updates the preferred size based off of how many rows to display.
	 */
	public void updatedPreferredSize()
	{
		// The height counts only rows times row height, with no row margin.
		setPreferredSize(new Dimension(getWidth(), getRowHeight() * tModel.getRowCount()));
	}

	/**
	 * Currently does nothing.
	 */
	public void disconect()
	{
	}

	/**
	 * Currently does nothing.
	 */
	public void connect()
	{
	}

	/**
	 * Gets the info column at point.
	 * 
	 * @param pt the <code>pt</code> is the point of the column to find
	 * @return the {@link ParticipantInfoColumn}
	 */
	public ParticipantInfoColumn getInfoColumnAtPoint(Point pt)
	{
		TableColumnModel cm = getColumnModel();
		int x = cm.getColumnIndexAtX(pt.x);
		// Returns null when the x position lies outside every column.
		if (x >= 0 && x < cm.getColumnCount())
		{
			TableColumn tc = cm.getColumn(x);
			return (ParticipantInfoColumn) tc.getIdentifier();
		}
		return null;
	}

	/**
	 * Update all headers.
	 * 
	 * @param isChair whether or not the local user is the chair
	 */
	public void updateAllHeaders(boolean isChair)
	{
		for (int i = 0; i < columnModel.getColumnCount(); i++)
		{
			updateHeader(columnModel.getColumn(i), isChair);
		}
	}

	/**
	 * Update header.
	 * 
	 * @param column the coulmn from the participant table
	 * @param isChair whether or not the local user is the chair
	 */
	private void updateHeader(TableColumn column, boolean isChair)
	{
		ParticipantInfoColumn col = (ParticipantInfoColumn) column.getIdentifier();
		Object value = col.getDescription();
		Icon icon = col.getHeaderIcon();
		if (icon != null)
		{
			value = icon;
			((ImageIcon) value).setDescription(col.getDescription());
		}
		String tooltip = col.getHeaderTooltip(isChair);
		column.setHeaderValue(createHeaderValue(value, tooltip));
	}

	/**
	 * Table changed.
	 * 
	 * @param e the e
	 */
	@Override @SuppressWarnings("rawtypes") public void tableChanged(TableModelEvent e)
	{
		// Column insert and delete events (firstRow == HEADER_ROW) are handled here and not passed
		// to super. Automatic column creation is off, so the view columns are kept in step by
		// hand.
		if (isColAdded(e))
		{
			addColumn(e.getColumn());
		}
		else if (isColRemoved(e))
		{
			removeColumn(e.getColumn());
		}
		else if (isStructureChanged(e))
		{
			// On a full structure change, super keeps the existing columns because automatic
			// creation is off. Only the headers and the order are refreshed.
			super.tableChanged(e);
			Chair chair = ChairProtocol.getChair(getClient());
			updateAllHeaders(chair.isMe());
			sortColumns();
		}
		else
		{
			super.tableChanged(e);
		}
	}

	/**
	 * Removes the column.
	 * 
	 * @param index the index
	 */
	@SuppressWarnings("rawtypes") private void removeColumn(int index)
	{
		// The removed column still holds its old model index, so it must be found before
		// adjustModelIndexs renumbers the rest. findColumnForModelIndex throws
		// IllegalArgumentException when no column matches.
		TableColumn tc = findColumnForModelIndex(index);
		getColumnModel().removeColumn(tc);
		adjustModelIndexs();
		sortColumns();
	}

	/**
	 * Find column for model index.
	 * 
	 * @param index the index
	 * @return the table column
	 */
	@SuppressWarnings("rawtypes") private TableColumn findColumnForModelIndex(int index)
	{
		Enumeration<TableColumn> e = getColumnModel().getColumns();
		while (e.hasMoreElements())
		{
			TableColumn tc = e.nextElement();
			if (tc.getModelIndex() == index)
			{
				return tc;
			}
		}
		throw new IllegalArgumentException("No Column with ModelIndex "+index);
	}

	/**
	 * Adds the column.
	 * 
	 * @param idx the idx
	 */
	@SuppressWarnings("rawtypes") private void addColumn(int idx)
	{
		ParticipantInfoColumn infoCol = tModel.getColumn(idx);
		// A column already shown is not added a second time.
		if (containsColumn(infoCol))
		{
			// this column is already in the JTable.
			return;
		}
		// Existing columns are renumbered first, because an insert in the model shifts the model
		// indices that follow it.
		adjustModelIndexs();
		int width = infoCol.getColumnWidth();
		infoCol.getHeaderIcon();
		TableColumn uiCol = new TableColumn(idx);
		uiCol.setIdentifier(infoCol);
		uiCol.setResizable(false);
		// A positive width fixes the column at that width. Otherwise it may range from 0 to 1024.
		if (width > 0)
		{
			uiCol.setMinWidth(width);
			uiCol.setMaxWidth(width);
		}
		else
		{
			uiCol.setMinWidth(0);
			uiCol.setMaxWidth(1024);
		}
		Chair chair = ChairProtocol.getChair(getClient());
		updateHeader(uiCol, chair.isMe());
		// Only the name column gets the text renderer. All other columns share the accessible
		// renderer.
		if (infoCol instanceof NameInfoColumn)
		{
			uiCol.setCellRenderer(tRenderer);
		}
		else
		{
			uiCol.setCellRenderer(vRenderer);
		}
		addColumn(uiCol);
		sortColumns();
	}

	/**
	 * Adjust model indexs.
	 */
	@SuppressWarnings("rawtypes") private void adjustModelIndexs()
	{
		Enumeration<TableColumn> cols = getColumnModel().getColumns();
		while (cols.hasMoreElements())
		{
			TableColumn tc = cols.nextElement();
			tc.setModelIndex(tModel.getColumnIndex(tc.getIdentifier()));
		}
	}

	/**
	 * Sort columns.
	 */
	private void sortColumns()
	{
		TableColumnModel cm = getColumnModel();
		TableColumn tc = null;
		int lastModelIndex = -1;
		for (int i = 0; i < cm.getColumnCount(); i++)
		{
			tc = cm.getColumn(i);
			// sortColumns moves each column to the position the model reports. The position is
			// clamped to the last view index, and lastModelIndex stops the same column from being
			// moved twice in a row, which could otherwise cycle forever.
			int pos = getParticipantTableModel().getSortPosForColumn(tc.getModelIndex());
			pos = Math.min(pos, cm.getColumnCount() - 1);
			// Apply position only when it is changed; otherwise
			// it will cause infinite loop
			if (pos != i)
			{
				if (lastModelIndex != tc.getModelIndex())
				{
					moveColumn(i, pos);
					// moveColumn shifts the view indices, so the scan starts again from the front
					// after every move.
					i = 0;
					lastModelIndex = tc.getModelIndex();
				}
			}
		}
	}

	/**
	 * Contains column.
	 * 
	 * @param infoCol the info col
	 * @return true, if successful
	 */
	private boolean containsColumn(ParticipantInfoColumn infoCol)
	{
		try
		{
			getColumnModel().getColumnIndex(infoCol);
			return true;
		}
		catch (IllegalArgumentException notFound)
		{
			return false;
		}
	}

	/**
	 * Checks if is col added.
	 * 
	 * @param e the e
	 * @return true, if is col added
	 */
	private boolean isColAdded(TableModelEvent e)
	{
		return e.getColumn() >= 0 && e.getType() == TableModelEvent.INSERT && e.getFirstRow() == -1;
	}

	/**
	 * Checks if is col removed.
	 * 
	 * @param e the e
	 * @return true, if is col removed
	 */
	private boolean isColRemoved(TableModelEvent e)
	{
		return e.getColumn() >= 0 && e.getType() == TableModelEvent.DELETE && e.getFirstRow() == -1;
	}

	/**
	 * Checks if is structure changed.
	 * 
	 * @param e the e
	 * @return true, if is structure changed
	 */
	private boolean isStructureChanged(TableModelEvent e)
	{
		return e.getColumn() == TableModelEvent.ALL_COLUMNS && e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == -1;
	}

	/**
	 * Sets the selected rows.
	 * 
	 * @param sel the new selected rows
	 */
	public void setSelectedRows(int[] sel)
	{
		for (int i = 0; i < sel.length; i++)
		{
			// Rows are added to the current selection; nothing is cleared first.
			getSelectionModel().addSelectionInterval(sel[i], sel[i]);
		}
	}

	/**
	 * Update moderator title.
	 * 
	 * @param str the str
	 */
	public void updateModeratorTitle(String str)
	{
		tRenderer.setModeratorDescription(str);
		repaint();
	}

	/**
	 * Sets the profile data API used by the text renderer.
	 * 
	 * @param api the {@link ProfileDataAPI}
	 */
	public void setProfileDataAPI(ProfileDataAPI api)
	{
		tRenderer.setProfileDataAPI(api);
	}

	/**
	 * Updates the background colors
	 */
	public void updateColors()
	{
		tRenderer.updateColors();
		vRenderer.updateColors();
	}

	/**
	 * Paints the component
	 * 
	 * @param g the graphics object
	 */
	@Override protected void paintComponent(Graphics g)
	{
		paintComponent(g, false);
		Dimension s = getSize();
		int rh = getRowHeight();
		int n = getRowCount();
		int th = n * rh; // table height
		if (th < s.height)
		{ // fill invisible rows with alternating bg
			g.setColor(tRenderer.getColors().getAlternBG());
			int y = th;
			// The stripes continue the row alternation, with the alternate background on odd row
			// indices. For example, 3 rows of 20 pixels start the first stripe at y = 80, skipping
			// the empty row at 60.
			if (n % 2 == 1)
			{
				y += rh;
			}
			// Each stripe is one row high and stripes are two rows apart.
			for (; y < s.height; y += rh * 2)
			{
				g.fillRect(0, y, s.width, rh);
			}
		}
		paintExtendedGridLines(g);
	}
}
