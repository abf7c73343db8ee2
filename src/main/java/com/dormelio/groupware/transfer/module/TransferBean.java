/*
 * Swing panel that lists the items of a shared file-transfer instance in a name-sorted table and
 * lets the user add files or URLs, save items locally, delete them and prompt other participants
 * to save them. Transfer callbacks such as fileAdded, fileRemoved and fileAttributeChanged reach
 * the table through UpdateUI runnables run on the Swing thread. A timer-driven doUpdate refreshes
 * the progress cells of rows already shown. Local saves run through SaveRequest objects, whose
 * callbacks keep the shared savingIDs and savedIDs sets in step with the save icons. setClient
 * must run after injection and before any action, because it creates the FileTransferClient that
 * the action and refresh methods use through xfer.
 */
package com.dormelio.groupware.transfer.module;

import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRPermissionFactory;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.FileTransferClientAPI;
import com.dormelio.groupware.imps.filetransfer.FileTransferClient;
import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferItem;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;
import com.dormelio.groupware.imps.filetransfer.FileTransferProgressListener;
import com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener;
import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.groupware.transfer.XferDebug;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.AccessibleToolBar;
import com.dormelio.gui.component.CToolBarButton;
import com.dormelio.gui.VariableRenderer;
import com.dormelio.gui.swing.CFileChooser;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.swing.CTableHeader;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * GUI bean for the transfer module.
 *
 */
@Singleton
public class TransferBean extends JPanel
        implements FileTransferListener, FileTransferRequestListener, ConnectionListener, PropertyChangeListener
{
	private static final I18n i18n = I18n.create(TransferBean.class);

	/**
	 * Model column indices. COL_UID exists in the model only and is never added to the column
	 * model, so each row carries its item UID without showing it.
	 */
	public static final int COL_NAME = 0;
	public static final int COL_OWNER = 1;
	public static final int COL_SIZE = 2;
	public static final int COL_SERVER = 3;
	public static final int COL_HIST = 4;
	public static final int COL_SAVE = 5;
	public static final int COL_UID = 6;

	/**
	 * Header values in model order. The save column uses an icon instead of text, and "hidden"
	 * names the UID column, which never gets a TableColumn.
	 */
	public static final Object[] COLUMN_NAMES = new Object[] {
		i18n.getString(StringsProperties.TRANSFERBEAN_FILENAMECOL),
		i18n.getString(StringsProperties.TRANSFERBEAN_OWNERCOL),
		i18n.getString(StringsProperties.TRANSFERBEAN_SIZECOL),
		i18n.getString(StringsProperties.TRANSFERBEAN_SERVERCOL),
		i18n.getString(StringsProperties.TRANSFERBEAN_STATUSCOL),
		i18n.getIcon("TransferBean.saveCol"),
		"hidden"
	};

	/**
	 * Passed unchanged to the ProgressCellRenderer of the status column.
	 */
	public static final Color[] COLORS = {
		new Color(255, 40, 0),
		Color.orange,
		new Color(255, 205, 0),
		Color.cyan,
		new Color(40, 169, 64)
	};

	/**
	 * Shown in the save column while a UID is in savingIDs, with savedIcon shown once the UID
	 * moves to savedIDs. Both icons are single shared instances, which lets doUpdate compare icons
	 * by reference.
	 */
	public static final ImageIcon savingIcon = i18n.getIcon("TransferBean.savingIcon");

	public static final ImageIcon savedIcon = i18n.getIcon("TransferBean.savedIcon");

	//GUI Components
	private JScrollPane fileScroller = new JScrollPane();
	private JTable files = null;
	private BorderLayout borderLayout1 = new BorderLayout();

	/**
	 * Chosen through Imps in setClient and cleared in shutdown.
	 */
	private FileTransferClientAPI impl = null;

	public FileTransferClient getXfer()
	{
		return xfer;
	}

	/**
	 * Created in setClient from impl and nulled by shutdown. Methods that dereference it assume
	 * setClient has run and shutdown has not.
	 */
	private FileTransferClient xfer = null;

	private TableColumnModel cModel = null;
	private DefaultTableModel model = null;
	private JTableHeader header = null;

	/**
	 * Maps a UID Integer to the live SaveRequest writing that item, so presence here means a local
	 * save is running. SaveRequest writes it, and getRow, doUpdate, disconnectQuery, fileRemoved
	 * and doSave read it.
	 */
	private HashMap savingIDs = new HashMap();
	/**
	 * UIDs whose save finished. Nothing in this class removes entries, so a finished item that is
	 * saved again shows the saving icon while running and the saved icon afterward.
	 */
	private HashSet savedIDs = new HashSet();

	/**
	 * Runs runUpdate repeatedly in the Swing context while setShowing(true) is in effect.
	 */
	private LightweightTimer updateTimer;

	/**
	 * Last known chair status, compared in propertyChange to detect a change.
	 */
	private boolean amChair = false;

	/**
	 * Created lazily by doLoadURL and then reused, so its state persists between uses.
	 */
	private LoadDialog loadDialog = null;
	/**
	 * Remembered chooser directories. A null value means the chooser starts from user.home.
	 */
	private File loadWorkingDir = null;
	private File saveWorkingDir = null;
	/**
	 * Remembered between add dialogs, so the next dialog opens with the previous URL and push
	 * choice.
	 */
	private URL lastURL = null;
	private boolean lastPushSelected = true;

	/**
	 * Runs the save prompts built by query away from the caller's thread. It is configured as a
	 * daemon in the constructor.
	 */
	private SerializerThread queryThread = new SerializerThread();

	private TransferPublisher msgPublisher;

	private CToolBarButton addFileButton = new CToolBarButton();

	private CToolBarButton addURLButton = new CToolBarButton();

	private JToolBar.Separator fileOperationSeparator = new JToolBar.Separator();

	private CToolBarButton saveFileButton = new CToolBarButton();

	private CToolBarButton deleteFileButton = new CToolBarButton();

	private JToolBar.Separator promptSeparator = new JToolBar.Separator();

	private CToolBarButton promptButton = new CToolBarButton();

	private JinxTerminal terminal;

	private ClientList clients;

	private Imps imps;

	private DialogParentProvider parentProv;
	private ClientProvider clientProvider;
	private CRSession session;
	private TransferPermissionDelegate transferPermissionDelegate;

	@Inject
	protected void initClientProvider(final ClientProvider clientProvider)
	{
		this.clientProvider = clientProvider;
	}
	
	@Inject
	protected void initSession(final CRSession session)
	{
		this.session = session;
	}
	
	@Inject
	protected void initTransferPermissionDelegate(final TransferPermissionDelegate transferPermissionDelegate)
	{
		this.transferPermissionDelegate = transferPermissionDelegate;
	}
	
	/**
	 * Runnable wrapper around doUpdate, shared by the timer, setShowing, propertyChange and the
	 * SaveRequest callbacks.
	 */
	class ChangeUI implements Runnable
	{
		public void run()
		{
			doUpdate();
		}
	}

	private ChangeUI runUpdate = new ChangeUI();

	/**
	 * Applies one add or one remove to the table model. Built with an item it inserts a row; built
	 * with a UID it removes that row.
	 */
	class UpdateUI implements Runnable
	{
		FileTransferItem item;
		int id;

		public UpdateUI(FileTransferItem item)
		{
			this.item = item;
		}

		/**
		 * Leaves item null, which sends run into the removal branch.
		 */
		public UpdateUI(int id)
		{
			this.id = id;
		}

		public void run()
		{
			if(item != null)
			{
				int lo = 0;
				int hi = model.getRowCount() - 1;
				String name = item.getName();

				// Binary search for the first row whose name sorts after the new name. Equal names
				// move right, so duplicates go after existing rows and the table stays in
				// String.compareTo order. Example: rows a, c, e and name d give mid 1 (c, lo=2),
				// then mid 2 (e, hi=1), ending with lo=2, so d is inserted before e.
				while(hi >= lo)
				{
					int mid = (lo + hi) / 2;
					// This local shadows the field only inside the loop. getRow below receives the
					// field, which is the newly added item.
					FileTransferItem item = (FileTransferItem)model.getValueAt(mid, COL_NAME);
					String test = item.getName();
					if(name.compareTo(test) < 0)
						hi = mid - 1;
					else
						lo = mid + 1;
				}

				// lo equals the row count when the name sorts last, and addRow appends in that
				// case.
				if(lo >= model.getRowCount())
					model.addRow(getRow(item));
				else
					model.insertRow(lo, getRow(item));

				// An item flagged for query that belongs to another client triggers the save
				// prompt as soon as its row appears.
				if("true".equals(item.getAttribute("query")) &&
					!item.getOwner().equals(clients.getMyName()))
				{
					query(item);
				}
			}
			else
			{
				// Linear scan by UID. Only the first matching row is removed.
				for(int i = 0; i < model.getRowCount(); i++)
				{
					Integer uid = (Integer)model.getValueAt(i, COL_UID);
					if(id == uid.intValue())
					{
						model.removeRow(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * Tracks one local save of a transfer item. The constructor registers it in savingIDs and
	 * starts item.write. The done, exception and confirmed-cancel paths each remove it again and
	 * schedule a refresh.
	 */
	class SaveRequest implements FileTransferProgressListener
	{
		private FileTransferItem item;
		private int request;
		private File file;
		private boolean completionNotify;

		public SaveRequest(FileTransferItem item, File file)
		{
			this.item = item;
			this.file = file;

			// Registered before the write starts, so the row shows the saving icon and doSave
			// finds this request when offering cancellation.
			savingIDs.put(new Integer(item.getUID()), this);
			item.setActive(terminal.getClient().getAddress(), true);

			// The returned request number is kept for cancelWrite.
			request = item.write(file, this);

			// A position below the length means the item is not fully present yet, so the write
			// finishes later. Only in that case does the user get a start message and, through
			// completionNotify, a completion message. Example: length 5000 and position 5000
			// produce no dialogs.
			if(item.getPosition() < item.getLength())
			{
				completionNotify = true;
				ModalDialog.showMessageDialog(TransferBean.this,
					i18n.getString(StringsProperties.TRANSFERBEAN_SAVESTARTMSG, new Object[] {item.getName()}),
					i18n.getString(StringsProperties.TRANSFERBEAN_SAVESTARTTITLE),
					1);
			}
		}

		/**
		 * The failed save leaves savingIDs without entering savedIDs, so the next refresh clears
		 * the row's save icon.
		 */
		public void exceptionNotify(int req, IOException ioe)
		{
			savingIDs.remove(new Integer(item.getUID()));
			item.setActive(terminal.getClient().getAddress(), false);
			ModalDialog.showMessageDialogAsync(-1, TransferBean.this,
				i18n.getString(StringsProperties.TRANSFERBEAN_WRITEEXCEPTION,
					new Object[] {file, ioe.getMessage()}),
				i18n.getString(StringsProperties.TRANSFERBEAN_WRITEERRORTITLE),
				0);
			SwingRunnerSupport.invokeLater(runUpdate);
		}

		/**
		 * Intermediate percentages are ignored. On done, the UID moves from savingIDs to savedIDs
		 * and a refresh swaps the icon.
		 */
		public void progressNotify(int req, int pct, boolean done)
		{
			if(done)
			{
				item.setActive(terminal.getClient().getAddress(), false);
				Integer key = new Integer(item.getUID());
				savedIDs.add(key);
				savingIDs.remove(key);
				SwingRunnerSupport.invokeLater(runUpdate);

				if(completionNotify)
					ModalDialog.showMessageDialogAsync(10, TransferBean.this,
						i18n.getString(StringsProperties.TRANSFERBEAN_SAVECOMPLETEMSG, new Object[] {item.getName(), file}),
						i18n.getString(StringsProperties.TRANSFERBEAN_SAVECOMPLETETITLE),
						1);
			}
		}

		/**
		 * Asks for confirmation. Answer 0 stops the write, clears the entry and returns true; any
		 * other answer leaves the save running and returns false.
		 */
		public boolean cancel()
		{
			int answer = ModalDialog.showConfirmDialog(TransferBean.this,
				i18n.getString(StringsProperties.TRANSFERBEAN_CANCELQUERY, new Object[] {item.getName(), file}),
				i18n.getString(StringsProperties.TRANSFERBEAN_CANCELQUERYTITLE),
				0);

			if(answer == 0)
			{
				item.setActive(terminal.getClient().getAddress(), false);
				item.cancelWrite(request);
				savingIDs.remove(new Integer(item.getUID()));

				SwingRunnerSupport.invokeLater(runUpdate);

				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Constructs a new <code>TransferBean</code>.
	 */
	public TransferBean()
	{
		// As a daemon, queryThread does not keep the JVM running. The idle time of 60 is passed to
		// SerializerThread unchanged.
		queryThread.setDaemon(true);
		queryThread.setIdleTime(60);

		header = new CTableHeader();

		// Cells are read-only. All changes go through the model from UpdateUI and doUpdate.
		model = new DefaultTableModel(COLUMN_NAMES, 0){
			public boolean isCellEditable(int row, int col)
			{
				return false;
			}
		};

		files = new CTable();
		// Columns are built by hand below, which is why the UID column stays invisible: it has no
		// TableColumn.
		files.setAutoCreateColumnsFromModel(false);
		files.setTableHeader(header);
		files.setModel(model);
		files.setPreferredScrollableViewportSize(new Dimension(640, 250));
		// Buttons are refreshed only once a selection change settles, not on every intermediate
		// event.
		files.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e)
			{
				if(!e.getValueIsAdjusting())
					updateButtonsEnabled();
			}
		});

		model.addTableModelListener(files);

		cModel = files.getColumnModel();

		header.setColumnModel(cModel);
		header.setReorderingAllowed(false);
		cModel.addColumnModelListener(header);

		// The first TableColumn argument is the model index, which ties each view column to its
		// COL_ constant.
		TableColumn col = new TableColumn(COL_NAME, 200);
		col.setHeaderValue(COLUMN_NAMES[COL_NAME]);
		col.setCellRenderer(new FileCellRenderer());
		cModel.addColumn(col);

		col = new TableColumn(COL_OWNER, 100);
		col.setHeaderValue(COLUMN_NAMES[COL_OWNER]);
		cModel.addColumn(col);

		col = new TableColumn(COL_SIZE, 100);
		col.setHeaderValue(COLUMN_NAMES[COL_SIZE]);
		col.setCellRenderer(new LengthCellRenderer());
		cModel.addColumn(col);

		col = new TableColumn(COL_SERVER, 100);
		col.setHeaderValue(COLUMN_NAMES[COL_SERVER]);
		col.setCellRenderer(new ServerCellRenderer());
		cModel.addColumn(col);

		col = new TableColumn(COL_HIST, 100);
		col.setHeaderValue(COLUMN_NAMES[COL_HIST]);
		col.setCellRenderer(new ProgressCellRenderer(COLORS));
		cModel.addColumn(col);

		col = new TableColumn(COL_SAVE, 20);
		col.setHeaderValue(COLUMN_NAMES[COL_SAVE]);
		col.setCellRenderer(new VariableRenderer());
		col.setResizable(false);
		cModel.addColumn(col);

		files.setShowHorizontalLines(false);
		files.setShowVerticalLines(true);
		files.setGridColor(new Color(224, 224, 224));
		files.setIntercellSpacing(new Dimension(1, 1));
		files.setRowHeight(20);

		files.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e)
			{
				files.requestFocus();
			}

			// Releasing the mouse below the last row clears the selection. This works because
			// FullSizeViewport stretches the table to fill the viewport, so empty space still
			// belongs to the table and rowAtPoint returns -1.
			public void mouseReleased(MouseEvent e)
			{
				int row = files.rowAtPoint(e.getPoint());
				if(row == -1 || row >= model.getRowCount())
					files.clearSelection();
			}
		});

		FullSizeViewport vp = new FullSizeViewport();
		vp.setView(files);
		fileScroller.setViewport(vp);

		// Delete and Backspace on the focused table both map to one action that removes the
		// selected rows.
		final String removeFileAction = "remove-file";
		InputMap imap = files.getInputMap(JComponent.WHEN_FOCUSED);

		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), removeFileAction);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), removeFileAction);

		files.getActionMap().put(removeFileAction, new AbstractAction(removeFileAction){

			public void actionPerformed(ActionEvent e)
			{
				// The keyboard path deletes only when this client holds the chair.
				Chair chair = ChairProtocol.getChair(clients);
				if(chair.isMe())
					doDelete();
			}
		});

		// jbInit runs after the table exists because it places the table's scroll pane. A failure
		// is only printed, leaving a partially built panel.
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Created last. It stays idle until setShowing(true) schedules it.
		updateTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
			runUpdate);
	}

	@Inject
	public void initTransferPublisher(TransferPublisher pub)
	{
		msgPublisher = pub;
	}

	@Inject
	public void initImps(Imps imps)
	{
		this.imps = imps;
	}

	@Inject
	public void initTerminal(JinxTerminal terminal)
	{
		this.terminal = terminal;
	}

	@Inject
	public void initParentProvider(DialogParentProvider prov)
	{
		parentProv = prov;
	}

	/**
	 * Registers the listeners and loads the file transfer instance.
	 */
	public void setClient(Client c)
	{
		// Removing this listener before the addConnectionListener call below keeps repeated calls
		// from registering the bean twice.
		if(terminal.getClient() != null)
			terminal.getClient().removeConnectionListener(this);

		clients = terminal.getClientList();
		// Watches file-access rights and chair changes, both handled in propertyChange. The byte
		// arguments are passed unchanged to ClientList.
		clients.addPropertyChangeListener("transfer.file.access", (byte)0, this);
		clients.addPropertyChangeListener("chair", (byte)1, this);

		// and now enable and disable buttons based on playback and connection status
		boolean playback = terminal.isPlayback();
		// Assumes the terminal already has a client, because a null client here would throw.
		boolean connected = terminal.getClient().isConnected();
		addFileButton.setEnabled((!playback) && connected);
		addURLButton.setEnabled((!playback) && connected);
		// now register a listener with Client for changes to the connection status
		terminal.getClient().addConnectionListener(this);

		try
		{
			// Any failure while locating or creating the transfer instance is logged and rethrown
			// as a RuntimeException. As a result, setup never completes without xfer.
			impl = imps.findBest(FileTransferClientAPI.class);
			xfer = impl.getInstance("file", this);
		}
		catch(Throwable t)
		{
			LogSupport.exception(this, "configure", t, true);
			throw new RuntimeException("Unable to load file transfer instance.");
		}

		// Permission wiring happens only when a delegate was injected. The delegate receives the
		// provider and session before the factory that references it is registered. It is then
		// added as both a regular and a default listener for its property.
		if (transferPermissionDelegate != null)
		{
			transferPermissionDelegate.setClientProvider(clientProvider);
			transferPermissionDelegate.setSession(session);

			final CRPermissionFactory permissionFactory =
					new CRPermissionFactory("TransferPermission", "TransferPermission", CRPermissionScope.PARTICIPANT,
											transferPermissionDelegate);
			session.registerPermission(permissionFactory);
			clients.addPropertyChangeListener(transferPermissionDelegate.getPropertyName(), 
					(byte)0, transferPermissionDelegate);
			clients.addDefaultPropertyChangeListener(transferPermissionDelegate.getPropertyName(), 
					(byte)0, transferPermissionDelegate);
		}
	}

	/**
	 * Updates the add buttons when the connection status changes.
	 * 
	 * @param event the connection status event.
	 */
	public void connectionStatusChanged(ConnectionEvent event) throws JinxConnectionException
	{
		// The add buttons are updated on the Swing thread. The client is null-checked here, unlike
		// in setClient.
		SwingUtilities.invokeLater(new Runnable(){

			public void run()
			{
				boolean playback = terminal.isPlayback();
				boolean connected = (terminal.getClient() != null) && terminal.getClient().isConnected();

				addFileButton.setEnabled((!playback) && connected);
				addURLButton.setEnabled((!playback) && connected);
			}
		});
	}

	/**
	 * Set whether the table is showing.  When it is showing, periodic
	 * updating of the table is performed.
	 *
	 * @param visible true if the component is showing
	 *
	 */
	public void setShowing(boolean visible)
	{
		// Showing triggers an immediate refresh and then repeats it with a 2500 period. Hiding
		// cancels the timer, so no polling happens while the panel is hidden.
		if(visible)
		{
			SwingRunnerSupport.invokeLater(runUpdate);
			updateTimer.scheduleEvery(2500L);
		}
		else
		{
			updateTimer.cancel();
		}
	}

	private void updateButtonsEnabled()
	{
		// All three selection buttons follow one rule: they are enabled exactly when at least one
		// row is selected.
		int[] rows = files.getSelectedRows();
		saveFileButton.setEnabled((rows != null) && (rows.length != 0));
		deleteFileButton.setEnabled((rows != null) && (rows.length != 0));
		promptButton.setEnabled((rows != null) && (rows.length != 0));
	}

	/**
	 * Queues the save prompt on queryThread, so callers such as UpdateUI.run and
	 * fileAttributeChanged return without waiting on the confirm dialog.
	 */
	private void query(final FileTransferItem item)
	{
		Runnable query = new Runnable(){

			public void run()
			{
				boolean isMe = false;
				String msg;
				String routerMsg;

				// An owner of " ---" selects the preload wording, which uses only the file name.
				// Otherwise the owner's display name is looked up, and it stays empty when the
				// owner is not in the client list.
				if(item.getOwner().equals(" ---"))
				{
					msg = i18n.getString(StringsProperties.TRANSFERBEAN_SAVEPRELOADPROMPT, new Object[] {item.getName()});
					routerMsg =
							i18n.getString(StringsProperties.TRANSFERPUBLISHER_MESSAGING_SAVE_PRELOAD_PROMPT,
									new Object[] {item.getName()});
				}
				else
				{
					ClientInfo ci = clients.get(item.getOwner());
					String displayName = "";
					if(ci != null)
					{
						displayName = ci.getDisplayName();
						isMe = ci.isMe();
					}
					msg = i18n.getString(StringsProperties.TRANSFERBEAN_SAVEPROMPT, new Object[] {displayName, item.getName()});
					routerMsg =
							i18n.getString(StringsProperties.TRANSFERPUBLISHER_MESSAGE_SAVE_PROMPT,
									new Object[] {displayName, item.getName()});
				}

				// Send the file received message, then ask whether to save.
				msgPublisher.sendReceiveFileMessage(routerMsg, isMe);

				// Answer 0 starts doSave for this item, so doSave's chooser and dialogs also run
				// on queryThread.
				int answer = ModalDialog.showConfirmDialog(parentProv.getDialogParent(), msg,
					i18n.getString(StringsProperties.TRANSFERBEAN_PROMPTTITLE),
					0);

				if(answer == 0)
					doSave(item);
			}
		};

		queryThread.invokeLater(query);
	}

	/**
	 * Returns 0 when nothing would be lost: no transfer instance, or no upload and no local save
	 * running. Returns 1 when the user confirms disconnecting anyway, and -1 when the user
	 * declines.
	 */
	public byte disconnectQuery()
	{
		if(xfer == null)
			return 0;

		ArrayList downloads = new ArrayList();
		ArrayList uploads = new ArrayList();

		Iterator items = xfer.iterator();
		while(items.hasNext())
		{
			FileTransferItem item = (FileTransferItem)items.next();

			// Because of the else-if, an uploading item counts only as an upload, even if it is
			// also being saved.
			if(item.isUploading())
			{
				uploads.add(item.getName());
			}
			else if(savingIDs.containsKey(new Integer(item.getUID())))
			{
				downloads.add(item.getName());
			}
		}

		if(downloads.isEmpty() && uploads.isEmpty())
		{
			return 0;
		}

		// Each name becomes its own indented line. For example, downloads a and b give "    a\n
		// b\n".
		StringBuffer dList = new StringBuffer();
		Iterator downloadIt = downloads.iterator();
		while(downloadIt.hasNext())
		{
			dList.append("    ");
			dList.append((String)downloadIt.next());
			dList.append("\n");
		}

		StringBuffer uList = new StringBuffer();
		Iterator uploadIt = uploads.iterator();
		while(uploadIt.hasNext())
		{
			uList.append("    ");
			uList.append((String)uploadIt.next());
			uList.append("\n");
		}

		String message;

		// The message key depends on which lists are non-empty: only uploads, only downloads, or
		// both with downloads first.
		if(downloads.isEmpty())
			message = i18n.getString(StringsProperties.TRANSFERBEAN_ULDISCONNECTQUERY, new Object[] {uList.toString()});
		else if(uploads.isEmpty())
			message = i18n.getString(StringsProperties.TRANSFERBEAN_DLDISCONNECTQUERY, new Object[] {dList.toString()});
		else
			message = i18n.getString(StringsProperties.TRANSFERBEAN_DISCONNECTQUERY,
				new Object[] {dList.toString(), uList.toString()});

		int result = ModalDialog.showConfirmDialog(parentProv.getDialogParent(), message,
			i18n.getString(StringsProperties.TRANSFERBEAN_DISCONNECTTITLE),
			0);

		if(result == 0)
			return 1;
		else
			return -1;
	}

	/**
	 * The table change is made on the Swing thread through UpdateUI, not on the callback's thread.
	 */
	public void fileAdded(FileTransferItem item)
	{
		SwingRunnerSupport.invokeLater(new UpdateUI(item));
	}

	public void fileRemoved(FileTransferItem item)
	{
		// If a local save of the removed item is running, the user is told before the row is
		// dropped.
		if(savingIDs.containsKey(new Integer(item.getUID())))
		{
			ModalDialog.showMessageDialog(this,
				i18n.getString(StringsProperties.TRANSFERBEAN_SAVEABORTMSG, new Object[] {item.getName()}),
				i18n.getString(StringsProperties.TRANSFERBEAN_SAVEABORTTITLE),
				2);
		}
		SwingRunnerSupport.invokeLater(new UpdateUI(item.getUID()));
	}

	public void fileChanged(FileTransferItem item)
	{
	}

	/**
	 * Reacts only when the query attribute turns true, and only on clients other than the owner.
	 * This mirrors the check in UpdateUI, so a prompt sent by prompt() reaches the other
	 * participants.
	 */
	public void fileAttributeChanged(FileTransferItem item, String attr)
	{
		if(attr.equals("query"))
		{
			if(item.getAttribute(attr).equals("true") &&
				!item.getOwner().equals(clients.getMyName()))
			{
				query(item);
			}
		}
	}

	public void transferError(FileTransferException ftx)
	{
		showError(ftx);
	}

	public void notifyComplete(int req, int id)
	{
	}

	public void notifyException(int req, FileTransferException ftx)
	{
		showError(ftx);
	}

	/**
	 * Error dialogs are shown asynchronously, so the reporting callback is not held up by the
	 * dialog.
	 */
	private void showError(FileTransferException ftx)
	{
		ModalDialog.showMessageDialogAsync(-1, this, ftx.getMessage(),
			i18n.getString(StringsProperties.TRANSFERBEAN_ERRORTITLE),
			0);
	}

	/**
	 * Builds the toolbar in this order: add file, add URL, separator, save, delete, separator,
	 * prompt. The three selection buttons start disabled until updateButtonsEnabled sees a
	 * selection.
	 */
	private void jbInit() throws Exception
	{
		this.setLayout(borderLayout1);

		JToolBar tb = new AccessibleToolBar();

		tb.setFloatable(false);
		add(tb, BorderLayout.NORTH);

		addFileButton.setIcon(i18n.getIcon("TransferBean.addFileIcon"));
		addFileButton.setToolTipText(i18n.getString(StringsProperties.TRANSFERBEAN_ADDFILEBUTTONTIP));
		addFileButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e)
			{
				doLoadFile();
			}
		});
		tb.add(addFileButton);

		addURLButton.setIcon(i18n.getIcon("TransferBean.addURLIcon"));
		addURLButton.setToolTipText(i18n.getString(StringsProperties.TRANSFERBEAN_ADDURLBUTTONTIP));
		addURLButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e)
			{
				doLoadURL();
			}
		});
		tb.add(addURLButton);

		tb.add(fileOperationSeparator);

		saveFileButton.setIcon(i18n.getIcon("TransferBean.saveFileIcon"));
		saveFileButton.setToolTipText(i18n.getString(StringsProperties.TRANSFERBEAN_SAVEFILEBUTTONTIP));
		saveFileButton.setEnabled(false);
		saveFileButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e)
			{
				doSave();
			}
		});
		tb.add(saveFileButton);

		deleteFileButton.setIcon(i18n.getIcon("TransferBean.deleteFileIcon"));
		deleteFileButton.setToolTipText(i18n.getString(StringsProperties.TRANSFERBEAN_DELETEFILEBUTTONTIP));
		deleteFileButton.setEnabled(false);
		deleteFileButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e)
			{
				doDelete();
			}
		});
		tb.add(deleteFileButton);

		tb.add(promptSeparator);

		promptButton.setIcon(i18n.getIcon("TransferBean.promptIcon"));
		promptButton.setToolTipText(i18n.getString(StringsProperties.TRANSFERBEAN_PROMPTBUTTONTIP));
		promptButton.setEnabled(false);
		promptButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e)
			{
				doPrompt();
			}
		});
		tb.add(promptButton);

		fileScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		add(fileScroller, BorderLayout.CENTER);

		this.fileScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
		this.fileScroller.setViewportView(files);
	}

	/**
	 * Shuts down this bean.
	 */
	public void shutdown()
	{
		// After this, disconnectQuery returns 0, because it checks xfer for null.
		xfer.dispose();
		xfer = null;
		impl = null;
	}

	public void propertyChange(PropertyChangeEvent e)
	{
		String nm = e.getPropertyName();
		// Only changes to this client's own access property matter. The address of the property's
		// owner is compared with the local client's address.
		if(nm.equals("transfer.file.access"))
		{
			short addr = clients.getPropertyOwner(e.getSource());
			if(addr == terminal.getClient().getAddress())
			{
				ClientInfo ci = clients.getMyClient();
				if(ci != null)
				{
					// A missing property defaults to false, which hides the add, delete and prompt
					// controls. The save button stays visible either way.
					boolean canLoad = ci.getProperty("transfer.file.access", false);

					addFileButton.setVisible(canLoad);
					addURLButton.setVisible(canLoad);
					fileOperationSeparator.setVisible(canLoad);
					deleteFileButton.setVisible(canLoad);
					promptButton.setVisible(canLoad);
					promptSeparator.setVisible(canLoad);
				}
			}
		}
		else if(nm.equals("chair"))
		{
			// A refresh is scheduled only when the chair status actually flips.
			Chair chair = ChairProtocol.getChair(clients);
			boolean was = amChair;
			amChair = chair.isMe();
			if(was != amChair)
				SwingRunnerSupport.invokeLater(runUpdate);
		}
	}

	private void doDelete()
	{
		int[] rows = files.getSelectedRows();

		if((rows != null) && (rows.length != 0))
			doDelete(rows);
	}

	private void doDelete(int[] rows)
	{
		// The selection is cleared first, so the selection buttons disable while dialogs are open.
		// The row indices were captured before this.
		files.clearSelection();

		try
		{
			// A single row gets a confirmation that names the file, while several rows share a
			// generic one. Confirmed removals go to xfer, and the rows disappear later through
			// fileRemoved.
			if(rows.length == 1)
			{
				int id = ((Integer)model.getValueAt(rows[0], COL_UID)).intValue();

				FileTransferItem item = (FileTransferItem)model.getValueAt(rows[0], COL_NAME);

				int resp = ModalDialog.showConfirmDialog(this,
					i18n.getString(StringsProperties.TRANSFERBEAN_DELETECONFIRMMSG, new Object[] {item.getName()}),
					i18n.getString(StringsProperties.TRANSFERBEAN_DELETECONFIRMTITLE),
					2);

				if(resp == 0)
					xfer.removeItem(id, this);
			}
			else
			{
				int resp = ModalDialog.showConfirmDialog(this,
					i18n.getString(StringsProperties.TRANSFERBEAN_DELETEMULTIPLECONFIRMMSG),
					i18n.getString(StringsProperties.TRANSFERBEAN_DELETEMULTIPLECONFIRMTITLE),
					2);

				if(resp == 0)
				{
					for(int i = 0; i < rows.length; i++)
					{
						int id = ((Integer)model.getValueAt(rows[i], COL_UID)).intValue();
						xfer.removeItem(id, this);
					}
				}
			}
		}
		catch(Throwable t)
		{
			// Failures are logged and not shown to the user.
			LogSupport.exception(this, "doDelete", t, true);
		}
	}

	private void doSave()
	{
		int[] rows = files.getSelectedRows();

		if((rows != null) && (rows.length != 0))
			doSave(rows);
	}

	/**
	 * Saves the selected rows in order. An item that xfer no longer holds is skipped, and a false
	 * result from doSave (a dialog the user backed out of) stops the remaining rows.
	 */
	private void doSave(int[] rows)
	{
		for(int i = 0; i < rows.length; i++)
		{
			Integer id = (Integer)model.getValueAt(rows[i], COL_UID);

			FileTransferItem item = xfer.getItem(id.intValue());
			if(item != null)
			{
				if(!doSave(item))
					break;
			}
		}
	}

	/**
	 * Returns false only when the user backs out of the chooser or the overwrite prompt. Offering
	 * to cancel a running save, starting a new save, or finding the item gone all return true.
	 */
	private boolean doSave(FileTransferItem item)
	{
		int result;
		Integer id = new Integer(item.getUID());
		SaveRequest req = (SaveRequest)savingIDs.get(id);

		// Asking to save an item that is already being saved becomes an offer to cancel that save.
		if(req != null)
		{
			req.cancel();
			return true;
		}

		if(saveWorkingDir == null)
			saveWorkingDir = new File(System.getProperty("user.home"));

		JFileChooser chooser = new CFileChooser(saveWorkingDir);
		// The suggested file name is the item name passed through Platform.filterFilename.
		chooser.setSelectedFile(new File(saveWorkingDir, Platform.filterFilename(item.getName())));
		
		result = chooser.showSaveDialog(parentProv.getDialogParent());
		
		if(result != JFileChooser.APPROVE_OPTION)
		{
			return false;
		}

		File file = chooser.getSelectedFile();

		if(file.exists())
		{
			result = ModalDialog.showConfirmDialog(this,
				i18n.getString(StringsProperties.TRANSFERBEAN_FILEEXISTS, new Object[] {file}),
				i18n.getString(StringsProperties.TRANSFERBEAN_EXISTSTITLE),
				2);

			if(result == 0)
			{
				// The existing file is deleted before the write starts.
				file.delete();
			}
			else
			{
				return false;
			}
		}

		// Identity check: the item must still be the object xfer holds for that UID, because it
		// may have been removed while the dialogs were open.
		if(xfer.getItem(item.getUID()) == item)
		{
			req = new SaveRequest(item, file);
		}
		else
		{
			ModalDialog.showMessageDialog(this,
				i18n.getString(StringsProperties.TRANSFERBEAN_SAVEABORTMSG, new Object[] {item.getName()}),
				i18n.getString(StringsProperties.TRANSFERBEAN_SAVEABORTTITLE),
				2);
		}

		// The directory is remembered even when the save was aborted.
		saveWorkingDir = chooser.getCurrentDirectory();

		return true;
	}

	private void doPrompt()
	{
		int[] rows = files.getSelectedRows();

		if((rows != null) && (rows.length != 0))
			doPrompt(rows);
	}

	/**
	 * Sends a prompt for each selected UID. An exception stops the remaining rows and is only
	 * logged.
	 */
	private void doPrompt(int[] rows)
	{
		try
		{
			for(int i = 0; i < rows.length; i++)
			{
				int id = ((Integer)model.getValueAt(rows[i], COL_UID)).intValue();
				prompt(id);
			}
		}
		catch(Throwable t)
		{
			LogSupport.exception(this, "doPrompt", t, true);
		}
	}

	/**
	 * instructs the server to prompt members to save a file
	 */
	void prompt(int id)
	{
		// Setting query to true on the item is what makes other clients, through
		// fileAttributeChanged, show their save prompt.
		HashMap attrs = new HashMap();

		attrs.put("query", "true");

		xfer.setItemAttributes(id, attrs, this);
	}

	/**
	 * gets a FileTransferItem by name
	 */
	FileTransferItem getFile(String fileName)
	{
		// Returns the first item whose name matches ignoring case, or null if none matches. With
		// duplicate names, xfer's iteration order decides which one is returned.
		Iterator items = xfer.iterator();
		while(items.hasNext())
		{
			FileTransferItem item = (FileTransferItem)items.next();
			if(item.getName().equalsIgnoreCase(fileName))
				return item;
		}
		return null;
	}

	/**
	 * Builds one model row. The owner cell stays null when clients is unset or the owner is
	 * unknown. The size cell holds {length, position}, so doUpdate can compare progress against
	 * it.
	 */
	private Object[] getRow(FileTransferItem item)
	{
		Object[] row = new Object[8];
		boolean delete = false;
		ImageIcon saved = null;
		Integer key = new Integer(item.getUID());

		if(clients != null)
			delete = item.getOwner().equals(clients.getMyName()) || amChair;

		// A running save takes precedence over a finished one when a UID is in both sets.
		if(savingIDs.containsKey(key))
			saved = savingIcon;
		else if(savedIDs.contains(key))
			saved = savedIcon;

		row[COL_NAME] = item;
		if(clients != null)
		{
			ClientInfo own = clients.get(item.getOwner());

			if(own != null)
			{
				row[COL_OWNER] = own.getDisplayName();
			}
		}
		row[COL_SIZE] = new long[] {item.getLength(), item.getPosition()};
		row[COL_SERVER] = new Percentage(item.getServerPercent());
		row[COL_HIST] = item.getStatusHist();
		row[COL_SAVE] = saved;
		row[COL_UID] = new Integer(item.getUID());

		return row;
	}

	/**
	 * Updates only the cells whose values changed, and only for rows whose item xfer still holds.
	 * Rows themselves are added and removed only by UpdateUI.
	 */
	private void doUpdate()
	{
		short[] histItem = null;

		for(int i = 0; i < model.getRowCount(); i++)
		{
			try
			{
				Integer key = (Integer)model.getValueAt(i, COL_UID);
				int id = key.intValue();
				FileTransferItem item = xfer.getItem(id);

				if(item != null)
				{
					// One history buffer is allocated for the first row and refilled for each
					// later row. Because the buffer is reused, a copy is what gets stored in the
					// model.
					if(histItem == null)
						histItem = item.getStatusHist();
					else
						item.getStatusHist(histItem);

					short[] histDisp = (short[])model.getValueAt(i, COL_HIST);

					if(!Arrays.equals(histItem, histDisp))
					{
						short[] newHist = new short[histItem.length];
						System.arraycopy(histItem, 0, newHist, 0, histItem.length);

						model.setValueAt(newHist, i, COL_HIST);
					}

					int serverItem = item.getServerPercent();
					// Percentage values are compared by their int field.
					int serverDisp = ((Percentage)model.getValueAt(i, COL_SERVER)).value;

					if(serverItem != serverDisp)
					{
						model.setValueAt(new Percentage(serverItem), i, COL_SERVER);
					}

					long len = item.getLength();
					int pctItem;
					int pctDisp;

					// Size cells are replaced only when the whole-number percentage changes.
					// Example: with length 1000 and a shown position of 115 (11%), a new position
					// of 119 (11%) leaves the cell alone, while 123 (12%) replaces it. A length of
					// 0 or less counts as 100% on both sides, so that cell is never refreshed.
					if(len > 0)
					{
						pctItem = (int)(item.getPosition() * 100 / len);
						pctDisp = (int)(((long[])model.getValueAt(i, COL_SIZE))[1] * 100 / len);
					}
					else
					{
						pctItem = 100;
						pctDisp = 100;
					}

					if(pctItem != pctDisp)
						model.setValueAt(new long[] {len, item.getPosition()}, i, COL_SIZE);

					ImageIcon saveDisp = (ImageIcon)model.getValueAt(i, COL_SAVE);
					ImageIcon saveItem = null;

					if(savingIDs.containsKey(key))
						saveItem = savingIcon;
					else if(savedIDs.contains(key))
						saveItem = savedIcon;

					// Reference comparison is enough, because the value is null or one of the two
					// shared static icons.
					if(saveDisp != saveItem)
					{
						model.setValueAt(saveItem, i, COL_SAVE);
					}
				}
			}
			catch(Exception e)
			{
				// A failing row is skipped and logged only when transfer debugging is enabled, so
				// one bad row does not stop the others.
				if(XferDebug.LOG.isEnabled())
					LogSupport.error(this, "doUpdate", "Error while querying the table: " + e.getMessage());
			}
		}
	}

	/**
	 * The directory and push choice are saved only after an item was handed to xfer. Cancelling,
	 * or picking a missing file, leaves them unchanged.
	 */
	public void doLoadFile()
	{
		int response;
		File wdir = loadWorkingDir;

		if(wdir == null)
			wdir = new File(System.getProperty("user.home"));

		JFileChooser chooser = new CFileChooser(wdir);

		chooser.setDialogTitle(i18n.getString(StringsProperties.TRANSFERBEAN_LOADFILETITLE));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);

		JPanel ap = new JPanel(new BorderLayout());
		chooser.setAccessory(ap);

		// The push checkbox in the chooser accessory becomes the query option. When it is checked,
		// other clients are asked to save the file once it appears.
		JCheckBox push = new JCheckBox(i18n.getString(StringsProperties.LOADDIALOG_PUSH));

		push.setSelected(lastPushSelected);

		ap.add(push, BorderLayout.CENTER);

		response = chooser.showOpenDialog(parentProv.getDialogParent());

		if(response != JFileChooser.APPROVE_OPTION)
			return;

		wdir = chooser.getCurrentDirectory();

		File file = chooser.getSelectedFile();

		if(!file.exists())
		{
			ModalDialog.showMessageDialog(this,
				i18n.getString(StringsProperties.LOADDIALOG_FILENOTFOUND, new Object[] {file}),
				i18n.getString(StringsProperties.LOADDIALOG_ERRORTITLE),
				0);

			return;
		}

		HashMap options = new HashMap();
		options.put("query", push.isSelected() ? "true" : "false");
		xfer.addItem(file, options, this);

		files.clearSelection();

		loadWorkingDir = wdir;
		lastPushSelected = push.isSelected();
	}

	/**
	 * Adds the file without any dialog and always asks the others to save it.
	 */
	public void doLoadFile(File file)
	{
		HashMap options = new HashMap();
		options.put("query", "true");
		xfer.addItem(file, options, this);
		files.clearSelection();
	}

	/**
	 * Reuses one LoadDialog. Only response 0 adds the URL, and only then are the URL and push
	 * choice remembered.
	 */
	public void doLoadURL()
	{
		if(loadDialog == null)
		{
			loadDialog = new LoadDialog(this);
		}

		loadDialog.setSelectedURL(lastURL);
		loadDialog.setPushSelected(lastPushSelected);

		int response = loadDialog.showDialog();

		if(response != 0)
			return;

		URL url = loadDialog.getSelectedURL();

		addURL(url, loadDialog.isPushSelected());

		lastURL = url;
		lastPushSelected = loadDialog.isPushSelected();
	}

	/**
	 * Uses the same option mapping as doLoadFile: a true prompt becomes query "true".
	 */
	void addURL(URL url, boolean prompt)
	{
		HashMap options = new HashMap();
		options.put("query", prompt ? "true" : "false");
		xfer.addItem(url, options, this);
		files.clearSelection();
	}

	/**
	 * Viewport that never lets its view be shorter than itself. The table therefore fills the
	 * visible area, and clicks below the last row still land on the table.
	 */
	private class FullSizeViewport extends JViewport
	{
		public void setViewSize(Dimension newSize)
		{
			Dimension size = getSize();

			// Only the height is raised. Example: a viewport 300 high and a table 120 high give a
			// view 300 high, while a table 500 high stays at 500.
			if((newSize != null) && (newSize.height < size.height))
				newSize = new Dimension(newSize.width, size.height);

			super.setViewSize(newSize);
		}
	}
}
