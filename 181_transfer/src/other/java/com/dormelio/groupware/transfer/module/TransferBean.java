/*
 * Shows the shared file-transfer items in a table and lets the user load local files or URLs, save
 * items to disk and delete them. The constructor gets a FileTransferClient from the best
 * FileTransferClientAPI and registers this bean as its listener. fileAdded and fileRemoved queue
 * UpdateUI runnables onto the Swing thread, which insert or remove rows. While the panel is
 * showing, a timer runs doUpdate every 2500 ms to refresh progress cells by polling each item.
 * savingIDs and savedIDs hold per-item save state, which getRow and doUpdate read to pick the save
 * icon. getRow, doUpdate and propertyChange use clients, which setClient assigns.
 */
package com.dormelio.groupware.transfer.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.FileTransferClientAPI;
import com.dormelio.groupware.imps.filetransfer.FileTransferClient;
import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferItem;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;
import com.dormelio.groupware.imps.filetransfer.FileTransferProgressListener;
import com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.swing.CTableHeader;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.VariableRenderer;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SerializerThread;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Acts as the transfer client's item and request listener, the connection's listener and a
 * listener for client-list property changes, all on the same instance.
 */
public class TransferBean
   extends ApplicationBean
   implements FileTransferListener, FileTransferRequestListener,
   ConnectionListener, PropertyChangeListener
{
   /**
    * Static fields initialize in textual order, and transferBeanClass is declared at the end of
    * the class, so it is still null here and is assigned by this expression. A class that cannot
    * be found raises NoClassDefFoundError while the class initializes.
    */
   private static final I18n i18n =
      new I18n(TransferBean.transferBeanClass == null ?
               (TransferBean.transferBeanClass =
                classForName("com.dormelio.groupware.transfer.module.TransferBean")) :
               TransferBean.transferBeanClass);

   /**
    * These are model column indexes. The view adds the server column before the status column, so
    * view order differs from model order after the size column. COL_UID gets no view column and
    * exists only in the model.
    */
   public final static int COL_SAVE = 0;
   public final static int COL_DELETE = 1;
   public final static int COL_NAME = 2;
   public final static int COL_OWNER = 3;
   public final static int COL_SIZE = 4;
   public final static int COL_HIST = 5;
   public final static int COL_SERVER = 6;
   public final static int COL_UID = 7;

   /**
    * Entries are indexed by the COL_ constants. The first two headers are icons, not text. The
    * "hidden" entry is never displayed because no view column is made for COL_UID.
    */
   public final static Object[] COLUMN_NAMES = {
      i18n.getIcon("TransferBean.saveCol"),
      i18n.getIcon("TransferBean.deleteCol"),
      i18n.getString("TransferBean.filenameCol"),
      i18n.getString("TransferBean.ownerCol"),
      i18n.getString("TransferBean.sizeCol"),
      i18n.getString("TransferBean.statusCol"),
      i18n.getString("TransferBean.serverCol"),
      "hidden"
   };

   /**
    * Handed to ProgressCellRenderer to paint the status histogram column.
    */
   public final static Color[] COLORS = {
      new Color(0xff, 0x28, 0x00),
      Color.orange,
      new Color(0xff, 0xcd, 0x00),
      Color.cyan,
      new Color(0x28, 0xa9, 0x40)
   };

   /**
    * doUpdate compares save icons by reference, so a save cell must hold one of these exact
    * instances for the comparison to find no change.
    */
   public static ImageIcon delIcon = i18n.getIcon("TransferBean.deleteIcon");
   public static ImageIcon saveIcon = i18n.getIcon("TransferBean.saveIcon");
   public static ImageIcon savingIcon =
      i18n.getIcon("TransferBean.savingIcon");
   public static ImageIcon savedIcon = i18n.getIcon("TransferBean.savedIcon");

   /**
    * Keeps the table at least as tall as the visible area. For example, with a 300-pixel-high
    * viewport and a 120-pixel-high table, the view size becomes (width, 300). Clicks below the
    * last row then still reach the table's mouse listener, where rowAtPoint gives -1 and the
    * selection is cleared.
    */
   private class FullSizeViewport
      extends JViewport
   {
      public void setViewSize(Dimension newSize)
      {
         Dimension s = this.getSize();
         
         // Only the height is padded. Width and any size that is already taller pass through
         // unchanged.
         if(newSize != null && newSize.height < s.height)
         {
            newSize = new Dimension(newSize.width, s.height);
         }
         
         super.setViewSize(newSize);
      }
   }
   
   private JScrollPane fileScroller = new JScrollPane();
   JTable files = null;
   private BorderLayout borderLayout1 = new BorderLayout();
   private JPanel jPanel1 = new JPanel();
   private JButton loadFileBtn = new JButton();
   private JButton loadURLBtn = new JButton();
   private JMenuItem loadFileMenu;
   private JMenuItem loadURLMenu;
   private FlowLayout flowLayout2 = new FlowLayout();
   private Border border2;

   /**
    * Set once in the constructor and cleared by shutdown. Of the methods here, only
    * disconnectQuery checks xfer for null.
    */
   private FileTransferClientAPI impl = null;
   private FileTransferClient xfer = null;
   private TableColumnModel cModel = null;
   private DefaultTableModel model = null;
   private JTableHeader header = null;

   /**
    * savingIDs maps an Integer item UID to its active SaveRequest; savedIDs holds the UIDs whose
    * save finished. An entry enters savingIDs in the SaveRequest constructor and leaves on
    * completion, error or a confirmed cancel.
    */
   private HashMap savingIDs = new HashMap();
   private HashSet savedIDs = new HashSet();

   private LightweightTimer updateTimer;
   /**
    * Whether this client holds the chair; it grants the delete icon on every row. It is updated
    * only from the "chair" property change.
    */
   private boolean amChair = false;

   /**
    * The URL dialog is created on first use and then reused. The remembered directories, URL and
    * push choice prefill the next load or save.
    */
   private LoadDialog loadDialog = null;
   private File loadWorkingDir = null;
   private File saveWorkingDir = null;
   private URL lastURL = null;
   private boolean lastPushSelected = true;

   /**
    * Receives the "save this file?" prompts for pushed items so they are shown from this thread
    * rather than from the Swing runnable that inserted the row.
    */
   private SerializerThread queryThread = new SerializerThread();
   private ChangeUI runUpdate = new ChangeUI();

   public TransferBean()
   {
      // As a daemon thread, the prompt thread does not keep the JVM running on its own.
      queryThread.setDaemon(true);
      queryThread.setIdleTime(60);

      try
      {
         // Any failure in finding the implementation or creating the "file" instance is logged and
         // rethrown, so the bean cannot be constructed without a transfer client.
         impl = (FileTransferClientAPI)
            Imps.findBest(TransferBean.fileTransferClientAPIClass == null ?
                          (TransferBean.fileTransferClientAPIClass =
                           classForName("com.dormelio.groupware.imps.FileTransferClientAPI")) :
                          TransferBean.fileTransferClientAPIClass);
         xfer = impl.getInstance("file", this);
      }
      catch(Throwable t)
      {
         Debug.exception(this, "configure", t, true);
         throw new RuntimeException("Unable to load file transfer instance.");
      }
      header = new CTableHeader();
      // The size and status cells hold long[] and short[] arrays, so they are typed Object and
      // left to their custom renderers.
      model = new DefaultTableModel(COLUMN_NAMES, 0)
      {
	    public Class getColumnClass(int col)
	    {
               switch(col)
               {
	          case COL_SAVE:
	          case COL_DELETE:
	             return Icon.class;
	          case COL_SIZE:
	          case COL_HIST:
	             return Object.class;
	          case COL_SERVER:
	             return Percentage.class;
		  case COL_UID:
		     return Integer.class;
		  default:
		     return String.class;
               }
	    }

	    // Only the delete column reports itself editable. Clicks on save and delete are handled by
	    // the mouse listener, not by cell editing.
	    public boolean isCellEditable(int row, int col)
	    {
	       return col == COL_DELETE;
	    }
	    
	 };
      files = new CTable();
      // Columns are added by hand below, so the model keeps all eight columns while the view shows
      // seven in its own order.
      files.setAutoCreateColumnsFromModel(false);
      files.setTableHeader(header);
      files.setModel(model);
      files.setPreferredScrollableViewportSize(new Dimension(640, 250));
      model.addTableModelListener(files);

      // Columns are set up by hand; the server column is shown before the
      // status column.
      cModel = files.getColumnModel();
      header.setColumnModel(cModel);
      header.setReorderingAllowed(false);
      cModel.addColumnModelListener(header);
      // The TableColumn constructor takes the model index and the preferred width. Save and delete
      // are fixed 20-pixel icon columns.
      TableColumn col = new TableColumn(COL_SAVE, 20);
      col.setHeaderValue(COLUMN_NAMES[COL_SAVE]);
      col.setCellRenderer(new VariableRenderer());
      col.setResizable(false);
      cModel.addColumn(col);
      col = new TableColumn(COL_DELETE, 20);
      col.setHeaderValue(COLUMN_NAMES[COL_DELETE]);
      col.setCellRenderer(new VariableRenderer());
      col.setResizable(false);
      cModel.addColumn(col);
      col = new TableColumn(COL_NAME, 200);
      col.setHeaderValue(COLUMN_NAMES[COL_NAME]);
      cModel.addColumn(col);
      col = new TableColumn(COL_OWNER, 100);
      col.setHeaderValue(COLUMN_NAMES[COL_OWNER]);
      cModel.addColumn(col);
      col = new TableColumn(COL_SIZE, 100);
      col.setHeaderValue(COLUMN_NAMES[COL_SIZE]);
      col.setCellRenderer(new LengthCellRenderer());
      cModel.addColumn(col);
      // Because server is added before status, view index 5 maps to model column 6 and view index
      // 6 to model column 5.
      col = new TableColumn(COL_SERVER, 100);
      col.setHeaderValue(COLUMN_NAMES[COL_SERVER]);
      col.setCellRenderer(new ServerCellRenderer());
      cModel.addColumn(col);
      col = new TableColumn(COL_HIST, 100);
      col.setHeaderValue(COLUMN_NAMES[COL_HIST]);
      col.setCellRenderer(new ProgressCellRenderer(COLORS));
      cModel.addColumn(col);
      files.setShowHorizontalLines(false);
      files.setShowVerticalLines(true);
      files.setGridColor(new Color(224, 224, 224));
      files.setIntercellSpacing(new Dimension(1, 1));
      files.setRowHeight(20);
      // All clicks go to files_mouseClicked, which dispatches on the column under the pointer.
      files.addMouseListener(new java.awt.event.MouseAdapter()
      {
         final public void mouseClicked(MouseEvent e)
         {
            files_mouseClicked(e);
         }
      });
      
      // The custom viewport supplies the minimum-height behaviour. It must be in place before
      // jbInit, which sets the view on it again.
      FullSizeViewport vp = new FullSizeViewport();
      vp.setView(files);
      fileScroller.setViewport(vp);

      try
      {
         jbInit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      // The timer runs the same ChangeUI instance used everywhere else. It only starts repeating
      // when setShowing(true) schedules it.
      updateTimer = new LightweightTimer((byte) 2,
                                         runUpdate);
   }


   public void setClient(Client newClient)
   {
      // Detaches from the previous client so its connection events stop reaching this bean.
      if (client != null)
      {
         client.removeConnectionListener(this);
      }

      client = newClient;
      clients = newClient.getClientList();
      // Watches two client-list properties: this client's file-access flag, which shows or hides
      // the load controls, and the chair, which changes delete rights.
      clients.addPropertyChangeListener("transfer.file.access",
                                        (byte) 0, this);
      clients.addPropertyChangeListener("chair", (byte) 1,
                                        this);
      
      boolean playback = isPlayback();
      boolean connected = client.isConnected();

      // The load controls are enabled only when live (not playback) and connected.
      // connectionStatusChanged repeats this test on later changes.
      loadFileBtn.setEnabled(!playback && connected);
      loadURLBtn.setEnabled(!playback && connected);
      loadFileMenu.setEnabled(!playback && connected);
      loadURLMenu.setEnabled(!playback && connected);
      
      client.addConnectionListener(this);
   }


   public void connectionStatusChanged(ConnectionEvent event)
      throws JinxConnectionException
   {
      // The event may arrive off the Swing thread, so the enable state is recomputed on the event
      // thread. client is checked for null because it is only set by setClient.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            boolean playback = isPlayback();
            boolean connected = (client != null && client.isConnected());
            
            loadFileBtn.setEnabled(!playback && connected);
            loadURLBtn.setEnabled(!playback && connected);
            loadFileMenu.setEnabled(!playback && connected);
            loadURLMenu.setEnabled(!playback && connected);            
         }
      });
   }
   

   public void setShowing(boolean visible)
   {
      if (visible)
      {
         // Refreshes at once, then every 2500 ms. Hiding cancels the timer, so no polling happens
         // while the panel is not showing.
         Debug.swingInvokeLater(runUpdate);
         updateTimer.scheduleEvery(2500);
      }
      else
      {
         updateTimer.cancel();
      }
   }


   JMenuItem getLoadFileMenu()
   {
      return loadFileMenu;
   }
   
   
   JMenuItem getLoadURLMenu()
   {
      return loadURLMenu;
   }
   
   
   /**
    * Returns 0 when nothing is in progress, 1 when the user agrees to disconnect and -1 when they
    * refuse. Every uploading item counts; a non-uploading item counts only if this bean has a save
    * running for it.
    */
   public byte disconnectQuery()
   {
      if(xfer == null) return 0;
      ArrayList downloads = new ArrayList();
      ArrayList uploads = new ArrayList();
      Iterator items = xfer.iterator();
      while(items.hasNext())
      {
         FileTransferItem item = (FileTransferItem)items.next();
	 if(item.isUploading()) uploads.add(item.getName());
	 else
	 {
	    if(savingIDs.containsKey(new Integer(item.getUID())))
	       downloads.add(item.getName());
	 }
      }

      // With no transfer client, or with neither list holding anything, the disconnect proceeds
      // without a dialog.
      if(downloads.isEmpty() && uploads.isEmpty())
	 return 0;

      // Each name is indented by four spaces and ends with a newline. One upload "a.txt" gives "
      // a.txt\n", and with no downloads the upload-only message is chosen.
      StringBuffer dList = new StringBuffer();
      Iterator di = downloads.iterator();
      while(di.hasNext()){
         dList.append("    ");
         dList.append((String)di.next());
         dList.append("\n");
      }
      StringBuffer uList = new StringBuffer();
      Iterator ui = uploads.iterator();
      while(ui.hasNext()){
         uList.append("    ");
         uList.append((String)ui.next());
         uList.append("\n");
      }

      String message;
      if(downloads.isEmpty())
      {
         message = i18n.getString("TransferBean.ulDisconnectQuery",
                                  uList.toString());
      }
      else if(uploads.isEmpty())
      {
         message = i18n.getString("TransferBean.dlDisconnectQuery",
                                  dList.toString());
      }
      else
      {
         message = i18n.getString("TransferBean.disconnectQuery",
                                  dList.toString(), uList.toString());
      }

      int result = ModalDialog.showConfirmDialog
          (getAppFrame(), message,
           i18n.getString("TransferBean.disconnectTitle"),
           JOptionPane.YES_NO_OPTION);
      if (result == JOptionPane.YES_OPTION)
	 return 1;
      return -1;
   }
   
   
   /**
    * Called by the transfer client; the row insert is deferred to the Swing thread.
    */
   public void fileAdded(FileTransferItem item)
   {
      Debug.swingInvokeLater(new UpdateUI(item));
   }


   public void fileRemoved(FileTransferItem item)
   {
      // The warning is shown on the calling thread before the row removal is queued. The savingIDs
      // entry is left for the SaveRequest callbacks.
      if(savingIDs.containsKey(new Integer(item.getUID())))
      {
         ModalDialog.showMessageDialog
            (this, i18n.getString("TransferBean.saveAbortMsg",
                                  item.getName()),
             i18n.getString("TransferBean.saveAbortTitle"),
             JOptionPane.WARNING_MESSAGE);
      }
      Debug.swingInvokeLater(new UpdateUI(item.getUID()));
   }


   /**
    * Progress changes need no handler here because doUpdate polls every item on the timer.
    */
   public void fileChanged(FileTransferItem item)
   {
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
   

   private void showError(FileTransferException ftx)
   {
      // Shown asynchronously, so neither the transfer callbacks nor the request callbacks wait for
      // the user.
      ModalDialog.showMessageDialogAsync(-1, this,
					 ftx.getMessage(),
					 i18n.getString("TransferBean.errorTitle"),
					 JOptionPane.ERROR_MESSAGE);
   }


   /**
    * Lays out the table above a button panel. The panel starts hidden and appears only when
    * propertyChange sees this client's file-access flag set.
    */
   private void jbInit() throws Exception
   {
      this.setLayout(borderLayout1);
      fileScroller.setVerticalScrollBarPolicy(
         JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      loadFileBtn.setText(i18n.getString("TransferBean.loadFile"));
      loadURLBtn.setText(i18n.getString("TransferBean.loadURL"));
      loadFileMenu =
          new CMenuItem(i18n.getString("TransferBean.loadFileMenu"));
      loadURLMenu =
          new CMenuItem(i18n.getString("TransferBean.loadURLMenu"));
      flowLayout2.setAlignment(FlowLayout.LEFT);
      flowLayout2.setVgap(6);
      flowLayout2.setHgap(6);
      jPanel1.setLayout(flowLayout2);
      border2 = BorderFactory.createMatteBorder(1, 0, 0, 0,
         Color.LIGHT_GRAY);
      jPanel1.setBorder(border2);
      this.add(fileScroller, BorderLayout.CENTER);
      this.add(jPanel1, BorderLayout.SOUTH);
      jPanel1.add(loadFileBtn, null);
      jPanel1.add(loadURLBtn, null);
      fileScroller.setBorder(BorderFactory.createEmptyBorder());
      // fileScroller's viewport is already the FullSizeViewport, so this sets files as that
      // viewport's view again.
      fileScroller.setViewportView(files);
      jPanel1.setVisible(false);
      
      // Buttons and menu items share doLoadFile and doLoadURL. Only the menu items are exposed
      // through the package getters.
      loadFileBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               doLoadFile();
            }
         });
      loadURLBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               doLoadURL();
            }
         });
      loadFileMenu.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               doLoadFile();
            }
         });
      loadURLMenu.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               doLoadURL();
            }
         });
   }


   /**
    * Releases the transfer client. Afterwards, only disconnectQuery of the methods here checks
    * xfer for null.
    */
   public void shutdown()
   {
      xfer.dispose();
      xfer = null;
      impl = null;
   }


   public void propertyChange(PropertyChangeEvent e)
   {
      String name = e.getPropertyName();

      if (name.equals("transfer.file.access"))
      {
         // Only changes to this client's own entry matter. Other clients' access flags are
         // ignored.
         short addr = clients.getPropertyOwner(e.getSource());

         if (addr == client.getAddress())
         {
            ClientInfo ci = clients.getMyClient();

            if (ci != null)
            {
               // The access flag defaults to false when unset. The menus follow it here without
               // rechecking playback or connection state.
               boolean canLoad =
                  ci.getProperty("transfer.file.access", false);

               jPanel1.setVisible(canLoad);
               loadFileMenu.setEnabled(canLoad);
               loadURLMenu.setEnabled(canLoad);
            }
         }
      }
      else if (name.equals("chair"))
      {
         Chair chair = ChairProtocol.getChair(clients);
         boolean was = amChair;

         // A refresh runs only when chair status actually flips. doUpdate then adds or removes
         // delete icons on rows owned by others.
         amChair = chair.isMe();

         if (was != amChair)
         {
            Debug.swingInvokeLater(runUpdate);
         }
      }
   }


   final void files_mouseClicked(MouseEvent e)
   {
      Point pt = e.getPoint();
      // getColumnIndexAtX gives a view index. It is compared with model constants, which agree for
      // save and delete because those are the first two view columns in model order.
      int col = cModel.getColumnIndexAtX(pt.x);
      int row = files.rowAtPoint(pt);

      // rowAtPoint is -1 below the last row, which the full-height viewport makes clickable. The
      // extra bound guards against a row removed since the last paint.
      if(row != -1 && row < model.getRowCount())
      {
         switch(col)
         {
            case COL_SAVE:
               doSave(row);
               break;
            case COL_DELETE:
               doDelete(row);
               break;
            default:
               break;
         }
         return;
      }

      files.clearSelection();
   }


   private void doDelete(int row)
   {
      try
      {
         // A null delete cell means this user may not delete the row, so the click does nothing.
         if(model.getValueAt(row, COL_DELETE) == null) return;

         int id = ((Integer)model.getValueAt(row, COL_UID)).intValue();
         String name = (String)model.getValueAt(row, COL_NAME);
         int resp = ModalDialog.showConfirmDialog
            (this, i18n.getString("TransferBean.deleteConfirmMsg", name),
             i18n.getString("TransferBean.deleteConfirmTitle"),
             JOptionPane.OK_CANCEL_OPTION);

         if(resp == JOptionPane.OK_OPTION)
         {
            // Removal is asynchronous: the row disappears when the client later calls fileRemoved.
            xfer.removeItem(id, this);
         }
      }
      catch(Throwable t)
      {
         // Catches any failure, for example a row that changed between the click and the lookup,
         // and logs it.
         Debug.exception(this, "doDelete", t, true);
      }
   }


   private void doSave(int row)
   {
      // The hidden UID column links a row to its item in the transfer client.
      Integer id = (Integer)model.getValueAt(row, COL_UID);
      FileTransferItem item = xfer.getItem(id.intValue());
      doSave(item);
   }


   private void doSave(FileTransferItem item)
   {
      Integer id = new Integer(item.getUID());
      // An existing request in savingIDs turns a save click into a cancel prompt, so one item
      // never has two saves at once.
      SaveRequest req = (SaveRequest)savingIDs.get(id);

      // A second click on a file being saved offers to cancel the save
      if(req != null)
      {
         req.cancel();
         return;
      }

      if(saveWorkingDir == null)
      {
         saveWorkingDir = new File(System.getProperty("user.home"));
      }

      JFileChooser chooser = new CFileChooser(saveWorkingDir);
      // The chooser opens in the last save directory and suggests the item's own name.
      chooser.setSelectedFile(new File(saveWorkingDir, item.getName()));
      int result = chooser.showSaveDialog(getAppFrame());

      if(result == JFileChooser.APPROVE_OPTION)
      {
         File file = chooser.getSelectedFile();

         if(file.exists())
         {
            result = ModalDialog.showConfirmDialog
               (this, i18n.getString("TransferBean.fileExists", file),
                i18n.getString("TransferBean.existsTitle"),
                JOptionPane.OK_CANCEL_OPTION);

            if(result != JOptionPane.OK_OPTION)
            {
               return;
            }

            // The existing file is deleted only after the user confirms overwriting it.
            file.delete();
         }

         // The dialogs give time for the item to be removed or replaced, so a save starts only if
         // the client still returns this very object for the UID.
         if(xfer.getItem(item.getUID()) == item)
         {
            req = new SaveRequest(item, file);
         }
         else
         {
            ModalDialog.showMessageDialog
               (this, i18n.getString("TransferBean.saveAbortMsg",
                                     item.getName()),
                i18n.getString("TransferBean.saveAbortTitle"),
                JOptionPane.WARNING_MESSAGE);
         }

         // The directory is remembered even when the save was aborted because the item was gone.
         saveWorkingDir = chooser.getCurrentDirectory();
      }
   }


   /**
    * One shared runnable for every full refresh: the timer, chair changes and save state changes.
    */
   class ChangeUI implements Runnable
   {
      public void run()
      {
         doUpdate();
      }
   }


   /**
    * Holds either an item, to insert its row, or only a UID, to remove a row. The item constructor
    * leaves id at 0 and the UID constructor leaves item null, and run picks the mode by item.
    */
   class UpdateUI implements Runnable
   {
      FileTransferItem item;
      int id;

      public UpdateUI(FileTransferItem item)
      {
         this.item = item;
      }


      public UpdateUI(int id)
      {
         this.id = id;
      }


      public void run()
      {
	 if(item != null)
	 {
	    // binary search on name to find the row to insert before
	    int l = 0;
	    int u = model.getRowCount() - 1;
	    String name = item.getName();

	    int m;
	    // Upper-bound search: equal names move l right, so the new row goes after existing rows
	    // with the same name. For rows "a", "c", "e" and name "c", l ends at 2 and the row is
	    // inserted before "e". The order relies on rows entering only through this insert.
	    while(u >= l)
	    {
	       m = (l + u) / 2;
	       String test = (String)model.getValueAt(m, COL_NAME);
	       if(name.compareTo(test) < 0) u = m - 1;
	       else l = m + 1;
	    }
	    // l equals the row count when the name sorts after every row, and insertRow is then
	    // replaced by an append.
	    if(l >= model.getRowCount())
	    {
	       model.addRow(getRow(item));
	    }
	    else
	    {
	       model.insertRow(l, getRow(item));
	    }

            // Prompts only for items added with query "true", and never for this client's own
            // items.
            if ("true".equals(item.getAttribute("query")) &&
                !item.getOwner().equals(clients.getMyName()))
            {
               Runnable query = new Runnable()
               {
                  public void run()
                  {
                     String msg;

                     // The owner value " ---" takes the preload wording. An owner missing from the
                     // client list is shown with an empty display name.
                     if (item.getOwner().equals(" ---"))
                     {
                        msg = i18n.getString("TransferBean.savePreloadPrompt",
                                             item.getName());
                     }
                     else
                     {
                        ClientInfo ci = clients.get(item.getOwner());
                        String displayName = (ci == null ? "" : ci.getDisplayName());
                        msg = i18n.getString("TransferBean.savePrompt",
                                             displayName, item.getName());
                     }

                     int answer =
                         ModalDialog.showConfirmDialog(getAppFrame(),
                         msg, i18n.getString("TransferBean.promptTitle"),
                         JOptionPane.YES_NO_OPTION);

                     if (answer == JOptionPane.YES_OPTION)
                     {
                        doSave(item);
                     }
                  }
               };

               // doSave then runs on the prompt thread once the user answers yes.
               queryThread.invokeLater(query);
            }
	 }
	 else
	 {
	    // Linear scan by UID. Only the first matching row is removed, and an unknown UID changes
	    // nothing.
	    for(int i = 0; i < model.getRowCount(); ++i)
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
   };

   
   /**
    * Tracks one save of an item to a local file. It is created only by doSave and receives
    * progress callbacks from the item.
    */
   class SaveRequest implements FileTransferProgressListener
   {
      private FileTransferItem item;
      private int request;
      private File file;
      private boolean completionNotify;

      public SaveRequest(FileTransferItem item, File f)
      {
         this.item = item;
         file = f;
         // Registered before write starts, so a save click on this row during the write leads to
         // cancel.
         savingIDs.put(new Integer(item.getUID()), this);
         // Marks this client's address as active on the item until the save ends, fails or is
         // cancelled.
         item.setActive(client.getAddress(), true);
         request = item.write(f, this);

         // The start and completion messages appear only when data is still missing. If the whole
         // file is already present, the save finishes without either message.
         if(item.getPosition() < item.getLength())
         {
            completionNotify = true;

            ModalDialog.showMessageDialog
               (TransferBean.this,
                i18n.getString("TransferBean.saveStartMsg", item.getName()),
                i18n.getString("TransferBean.saveStartTitle"),
                JOptionPane.INFORMATION_MESSAGE);
         }
      }


      public void exceptionNotify(int req, IOException iox)
      {
         // On a write failure the item goes back to not-saving, not saved, so the next click
         // starts a new save.
         savingIDs.remove(new Integer(item.getUID()));
         item.setActive(client.getAddress(), false);
         ModalDialog.showMessageDialogAsync
             (-1, TransferBean.this,
              i18n.getString("TransferBean.writeException", file,
                             iox.getMessage()),
              i18n.getString("TransferBean.writeErrorTitle"),
              JOptionPane.ERROR_MESSAGE);
	 Debug.swingInvokeLater(runUpdate);
      }


      public void progressNotify(int req, int pct, boolean done)
      {
         // Intermediate percentages are ignored; only the final notice changes state. The UID
         // moves from savingIDs to savedIDs, so the row switches to the saved icon.
         if(done)
         {
	    item.setActive(client.getAddress(), false);
            Integer key = new Integer(item.getUID());
            savedIDs.add(key);
            savingIDs.remove(key);
	    Debug.swingInvokeLater(runUpdate);

            if(completionNotify)
            {
               ModalDialog.showMessageDialogAsync
                   (10, TransferBean.this,
                    i18n.getString("TransferBean.saveCompleteMsg",
                                   item.getName(), file),
                    i18n.getString("TransferBean.saveCompleteTitle"),
                    JOptionPane.INFORMATION_MESSAGE);
            }
         }
      }

      
      /**
       * Returns true only when the user confirmed and the write was stopped. Answering no leaves
       * the save running and its state untouched.
       */
      public boolean cancel()
      {
         int answer =
            ModalDialog.showConfirmDialog
            (TransferBean.this,
             i18n.getString("TransferBean.cancelQuery", item.getName(), file),
             i18n.getString("TransferBean.cancelQueryTitle"),
             JOptionPane.YES_NO_OPTION);
            
         if(answer == JOptionPane.YES_OPTION)
         {
	    item.setActive(client.getAddress(), false);
	    item.cancelWrite(request);
            savingIDs.remove(new Integer(item.getUID()));
            Debug.swingInvokeLater(runUpdate);
            return true;
         }
         
         return false;
      }
   }


   private Object[] getRow(FileTransferItem item)
   {
      // Eight cells indexed by the COL_ constants, including the hidden UID used to find the item
      // again.
      Object[] row = new Object[8];
      ImageIcon saved = saveIcon;
      Integer key = new Integer(item.getUID());
      // Deletion is offered for this client's own items, and for every item when this client holds
      // the chair.
      boolean delete = item.getOwner().equals(clients.getMyName()) || amChair;

      // A running save takes precedence over a finished one when choosing the icon.
      if(savingIDs.containsKey(key))
      {
         saved = savingIcon;
      }
      else if(savedIDs.contains(key))
      {
         saved = savedIcon;
      }

      row[COL_SAVE] = saved;
      row[COL_DELETE] = delete ? delIcon : null;
      row[COL_NAME] = item.getName();

      // The owner cell stays null when the owner is not in the client list.
      ClientInfo own = clients.get(item.getOwner());

      if(own != null)
      {
         row[COL_OWNER] = own.getDisplayName();
      }

      // The size cell holds {length, position}. For example, {2000, 500} for an item a quarter
      // loaded, which LengthCellRenderer draws.
      row[COL_SIZE] =
         new long[] { item.getLength(), item.getPosition() };
      row[COL_HIST] = item.getStatusHist();
      row[COL_SERVER] = new Percentage(item.getServerPercent());
      row[COL_UID] = new Integer(item.getUID());

      return row;
   }


   /**
    * Runs on the Swing thread via ChangeUI and writes only cells whose value differs, so unchanged
    * rows fire no model events.
    */
   private void doUpdate()
   {
      FileTransferItem item;

      // Refresh each row from its item, changing only cells that differ.
      Integer key;
      int id;
      short[] histItem = null;
      short[] histDisp;
      int serverItem;
      int serverDisp;
      int pctItem;
      int pctDisp;
      long len;
      boolean delItem;
      boolean delDisp;
      ImageIcon saveDisp;
      ImageIcon saveItem;

      for(int i = 0; i < model.getRowCount(); ++i)
      {
	 // Rows can be added or removed while the loop runs; any failure on a row is dropped and the
	 // loop moves on.
	 try // rows may change underneath; failures are skipped
	 {
	    key = (Integer)model.getValueAt(i, COL_UID);
	    id = key.intValue();
	    item = xfer.getItem(id);

	    // Rows whose item the client no longer knows are left as they are until fileRemoved
	    // removes them.
	    if(item != null)
	    {
	       // Update histogram
	       if(histItem == null)
	       {
		  // The first item allocates the histogram buffer, and later items refill that same array.
		  histItem = item.getStatusHist();
	       }
	       else
	       {
		  item.getStatusHist(histItem);
	       }
	       histDisp = (short[])model.getValueAt(i, COL_HIST);
	       if(!Arrays.equals(histItem, histDisp))
	       {
		  // A copy is stored because histItem is overwritten for the next row. Storing it directly
		  // would make every updated cell share one array.
		  short[] newHist = new short[histItem.length];
		  System.arraycopy(histItem, 0, newHist, 0, histItem.length);
		  model.setValueAt(newHist, i, COL_HIST);
	       }

	       // Update server percent
	       serverItem = item.getServerPercent();
	       // Percentage values are compared by their value field, not by object identity.
	       serverDisp =
		  ((Percentage)model.getValueAt(i, COL_SERVER)).value;
	       if(serverItem != serverDisp)
	       {
		  model.setValueAt(new Percentage(serverItem), i, COL_SERVER);
	       }

	       // Update size percentage
	       len = item.getLength();
	       // Size is compared at whole-percent precision. With length 1000, a position of 504 and
	       // a displayed position of 500 both give 50, so no update is made. A zero length counts
	       // as 100 on both sides, which avoids dividing by zero.
	       if(len > 0)
	       {
		  pctItem = (int)(item.getPosition() * 100L / len);
		  // The long[] element makes this multiplication long arithmetic.
		  pctDisp = (int)(((long[])model.getValueAt(i, COL_SIZE))[1] * 100 / len);
	       }
	       else
	       {
		  pctItem = 100;
		  pctDisp = 100;
	       }
	       if(pctItem != pctDisp)
	       {
		  model.setValueAt(new long[]{len, item.getPosition()}, i, COL_SIZE);
	       }

	       // Update delete icon
	       delItem = item.getOwner().equals(clients.getMyName()) || amChair;
	       // The delete cell is non-null exactly when deletion is allowed, matching getRow.
	       delDisp = (model.getValueAt(i, COL_DELETE) != null);
	       if(delItem != delDisp)
	       {
		  model.setValueAt(delItem ? delIcon : null, i, COL_DELETE);
	       }

	       // Update save icon
	       saveDisp = (ImageIcon)model.getValueAt(i, COL_SAVE);
	       // Chosen as in getRow, so the reference comparison below finds no change once the icon
	       // is current.
	       saveItem = saveIcon;
	       if(savingIDs.containsKey(key))
	       {
		  saveItem = savingIcon;
	       }
	       else if(savedIDs.contains(key))
	       {
		  saveItem = savedIcon;
	       }
	       if(saveDisp != saveItem)
	       {
		  model.setValueAt(saveItem, i, COL_SAVE);
	       }

	    }
	 }
	 catch(Throwable t)
	 {
	 }
      }
   }

   private void doLoadFile()
   {
      File wdir = loadWorkingDir;
      if (wdir == null)
      {
         wdir = new File(System.getProperty("user.home"));
      }
      
      JFileChooser chooser = new CFileChooser(wdir);
      chooser.setDialogTitle(i18n.getString("TransferBean.loadFileTitle"));
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      chooser.setMultiSelectionEnabled(false);
      // The accessory panel adds the push checkbox, which becomes the item's "query" option.
      JPanel ap = new JPanel(new BorderLayout());
      chooser.setAccessory(ap);
      JCheckBox push = new JCheckBox(i18n.getString("LoadDialog.push"));
      push.setSelected(lastPushSelected);
      ap.add(push, BorderLayout.CENTER);
      
      int response = chooser.showOpenDialog(this);
      
      // The directory and push choice are kept only when an existing file is actually added.
      if(response == JFileChooser.APPROVE_OPTION)
      {
         wdir = chooser.getCurrentDirectory();
         
         File file = chooser.getSelectedFile();
         
         if(!file.exists())
         {
            ModalDialog.showMessageDialog
               (this,
                i18n.getString("LoadDialog.fileNotFound", file),
                i18n.getString("LoadDialog.errorTitle"),
                JOptionPane.ERROR_MESSAGE);
         }
         else
         {
            HashMap options = new HashMap();
            // "true" makes other clients receive a save prompt when the row arrives in UpdateUI.
            options.put("query", push.isSelected() ? "true" : "false");
            xfer.addItem(file, options, this);
            loadWorkingDir = wdir;
            lastPushSelected = push.isSelected();
         }
      }
   }


   private void doLoadURL()
   {
      // The dialog is built on first use and reused, and it is prefilled with the last URL and
      // push choice.
      if (loadDialog == null)
      {
         loadDialog = new LoadDialog(this);
      }

      loadDialog.setSelectedURL(lastURL);
      loadDialog.setPushSelected(lastPushSelected);
      int response = loadDialog.showDialog();


      // The URL and push choice are remembered only when the dialog is confirmed.
      if (response == JOptionPane.OK_OPTION)
      {
         URL url = loadDialog.getSelectedURL();
         addURL(url, loadDialog.isPushSelected());
         lastURL = url;
         lastPushSelected = loadDialog.isPushSelected();
      }
   }


   void addURL(URL url, boolean prompt)
   {
      HashMap options = new HashMap();
      // The same "query" option as for files: "true" asks receiving clients whether to save.
      options.put("query", prompt ? "true" : "false");
      xfer.addItem(url, options, this);
   }


   /**
    * Turns the checked lookup failure into an error so the call can run in static field
    * initializers.
    */
   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Cached Class objects filled lazily by the i18n initializer and by the constructor's
    * implementation lookup.
    */
   static Class transferBeanClass;
   static Class fileTransferClientAPIClass;
}
