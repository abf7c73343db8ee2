/*
 * Shows a non-modal dialog with a table of participants and the screens each is viewing, and lets
 * the user jump to one of those screens from a popup menu. Each model row stores the ClientInfo
 * and the client id looked up from its address; the screen column is rebuilt on every getValueAt
 * by asking the data exporter for that id's screen UIDs and resolving each to a ScreenModel. The
 * constructor registers the dialog for viewed-screen, client-id and chair events: viewed-screen
 * changes only repaint, client-id events remove a row, and a chair change for the local client
 * clears the table and hides the dialog. The constructor leaves the table empty, so rows appear
 * only after setParticipants is called.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.WhiteboardChairListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.conference.ViewedScreens;
import com.dormelio.groupware.whiteboard.conference.ViewedScreensListener;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.listeners.ClientIDListener;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxLabelProps;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;

/** Dialog containing a table of attendees and their screen views. */
public class ScreenViewDialog extends CDialog implements ViewedScreensListener, ClientIDListener, WhiteboardChairListener
{
   private static final I18n i18n = I18n.create(new Object()
   {
   });

   /**
    * Column 0 holds the ClientInfo and column 1 holds the Short client id; getValueAt turns both
    * into display text, and setTableTip and the model use these indexes.
    */
   private static final int PARTICIPANT_COLUMN = 0;
   private static final int SCREEN_NAME_COLUMN = 1;

   private JTable screenTable;
   private Model model;
   private JScrollPane tableScroller;
   private JButton cancelButton;
   private ClientList clients;
   private WhiteboardContext context;
   private ViewedScreens viewedScreens;
   private JPopupMenu popup = new CPopupMenu();
   private LinkedList gotoItems = new LinkedList();
   /**
    * Row under the mouse when the popup was last triggered, or -1 when the press was below the
    * last row.
    */
   private int popupRow = 0;

   /**
    * Tooltip texts are resolved once here and reused on every mouse move by setTableTip.
    */
   private String partTip;
   private String screenTip;
   private String noTip;

   /** @param frame Parent frame. @param clients clients to monitor */
   public ScreenViewDialog(Frame frame, ClientList clients, WhiteboardContext thisContext)
   {
      // The final false makes the dialog non-modal, so the whiteboard stays usable while it is
      // open.
      super(frame, i18n.getString("ScreenViewDialog.title", JinxLabelProps.get(clients, "Label.Participants")), false);
      this.clients = clients;
      partTip = i18n.getString("ScreenViewDialog.participantTip", JinxLabelProps.get(clients, "Label.participant"));
      screenTip = i18n.getString("ScreenViewDialog.screenTip");
      noTip = i18n.getString("ScreenViewDialog.noScreenTip");
      context = thisContext;
      Object[] columnNames = new Object[] {JinxLabelProps.get(clients, "Label.Participants"), i18n.getString("ScreenViewDialog.screenName")};
      // data not yet loaded into the model
      model = new Model(this, columnNames);
      screenTable = new JTable(model);
      screenTable.setRowSelectionAllowed(true);
      tableScroller = new JScrollPane(screenTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      getContentPane().add(tableScroller, BorderLayout.CENTER);

      cancelButton = new JButton(i18n.getString("ScreenViewDialog.cancel"));
      JPanel buttonPanel = new JPanel(new GridBagLayout());
      buttonPanel.add(cancelButton, new GridBagConstraint(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
      getContentPane().add(buttonPanel, BorderLayout.SOUTH);
      // The size must be set before centering, because the location uses this dialog's own bounds;
      // for a parent at x=100 with width 850, x = 100 + (850 - 250) / 2 = 400.
      setSize(250, 150);
      Rectangle parent = context.getBean().getAppFrame().getBounds();
      Point loc = new Point((parent.x + ((parent.width - getBounds().width) / 2)), (parent.y + ((parent.height - getBounds().height) / 2)));
      setLocation(loc);
      // These registrations drive the callbacks below: repaints, row removal and the hide on a
      // chair change.
      viewedScreens = context.getDataExporter().getViewedScreens();
      viewedScreens.addViewedListener(this);
      context.getIDProcessor().addClientIDListener(this);
      screenTable.addMouseListener(new MouseAdapter()
      {
         public void mousePressed(MouseEvent e)
         {
            managePopup(e);
         }
      });
      context.getChairManager().addChairListener(this);

      cancelButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Cancel only hides the dialog; it is not disposed, so the same instance can be shown
            // again.
            hide();
         }
      });

      cancelButton.setToolTipText(i18n.getString("ScreenViewDialog.cancelTip"));

      // The tip is refreshed on both move and drag so it always matches the cell under the
      // pointer.
      screenTable.addMouseMotionListener(new MouseMotionListener()
      {
         public void mouseMoved(MouseEvent e)
         {
            setTableTip(e);
         }

         public void mouseDragged(MouseEvent e)
         {
            setTableTip(e);
         }
      });
   }
   
   /**
    * Sets the table tool tip for the cell under the mouse.
    * 
    * @param e
    */
   private void setTableTip(MouseEvent e)
   {
      // rowAtPoint and columnAtPoint return -1 when the point is outside any row or column.
      int row = screenTable.rowAtPoint(e.getPoint());
      int column = screenTable.columnAtPoint(e.getPoint());
      String tipText;
      // The participant column gets its tip whatever the row, even below the last row.
      if(column == PARTICIPANT_COLUMN)
      {
         tipText = partTip;
      }
      else
      {
         // The -1 guard keeps getValueAt from being called with an invalid index; a non-empty
         // string means at least one of the client's screens resolved to a ScreenModel.
         Object obj = (row < 0 || column < 0) ? null : screenTable.getValueAt(row, column);
         if(obj != null && obj instanceof String && ((String)obj).length() > 0)
         {
            tipText = screenTip;
         }
         else
         {
            tipText = noTip;
         }
      }
      
      // The table has a single tooltip, which is replaced on each mouse event.
      screenTable.setToolTipText(tipText);     
   }

   final void managePopup(MouseEvent e)
   {
      if(Platform.isPopupTrigger(e))
      {
         // The menu is rebuilt from scratch on each trigger so it lists the client's current
         // screens.
         popup.removeAll();
         boolean post = false;
         if(context.getController().isRightButton(false, e))
         {
            context.getController().consumeRightButton();
         }
         popupRow = screenTable.rowAtPoint(e.getPoint());
         // No menu is shown when the click is below the rows or the exporter has no screen set for
         // that client.
         List screens = popupRow < 0 ? null : model.getScreenListAt(popupRow);
         if(screens == null)
            return;
         Iterator iter = screens.iterator();

         while(iter.hasNext())
         {
            Long screenUID = (Long)iter.next();
            try
            {
               // UIDs that do not resolve to a screen, or whose lookup throws, are skipped without
               // adding an item.
               ScreenModel screen = (ScreenModel)context.getObjectManager().getObjectFromMap(screenUID);
               if(screen != null)
               {
                  GotoItem gotoItem = new GotoItem(this, i18n.getString("ScreenViewDialog.popup", screen.getScreenName()), screenUID);
                  gotoItem.addActionListener(new ActionListener()
                  {
                     public void actionPerformed(ActionEvent e)
                     {
                        GotoItem gotoItem = (GotoItem)e.getSource();
                        // Each item's listener reads the UID from the event source, so every
                        // listener jumps to its own item's screen.
                        context.getController().gotoUIScreen(gotoItem.getUID(), false);
                     }
                  });
                  popup.add(gotoItem);
                  post = true;
               }
            }
            catch(Exception ex)
            {
            }
         }
         // The menu is posted only when at least one screen resolved; a client whose UIDs all fail
         // gets no menu.
         if(post)
         {
            popup.show(screenTable, e.getPoint().x, e.getPoint().y);
            e.consume();
         }
      }
   }

   /**
    * Repopulate the table.
    * 
    * @param who Array of participant ClientInfo.
    */
   public void setParticipants(ClientInfo who[])
   {
      synchronized(this)
      {
         model.clear();
         Object rowData[] = new Object[2];
         for(int i = 0; i < who.length; i++)
         {
            // addClient looks up and stores the client id for each participant.
            model.addClient(who[i]);
         }
      }
      repaint();
   }

   /** ClientIDListener callback */
   public void onClientID(int type, Short clientId, Short clientAddress)
   {
      synchronized(this)
      {
         // The ClientInfo is looked up by address in the context's client list, and removeClient
         // matches rows by identity; the type argument is ignored.
         model.removeClient(context.getClientList().get(clientAddress.shortValue()));
      }
      repaint();
   }
   
   /** WhiteboardChairListener callback */
   public void onWhiteboardChairChange(Short clientId, Short jinxAddress, boolean add, boolean chairOfRecord)
   {
      // Chair changes for other clients are ignored.
      if(clientId.equals(ClientIdentification.CLIENT_LOCAL))
      {
         model.clear();
         hide();
      }
   }

   /** ViewedScreensListener callback */
   public void onAddViewedScreensChange(Long screenUID, ViewedScreens.ScreenViewerList viewedScreensViewers,
         Short clientId)
   {
      // A repaint is enough because getValueAt recomputes the screen names each time the table
      // paints.
      screenTable.repaint();
   }

   /** ViewedScreensListener callback */
   public void onRemoveViewedScreensChange(Long screenUID, ViewedScreens.ScreenViewerList viewedScreensViewers,
         Short clientId)
   {
      screenTable.repaint();
   }

   /** ViewedScreensListener callback - nothing to do here */
   public void onViewedChange()
   {
   }

   /**
    * Menu item that carries the UID of the screen it jumps to.
    */
   static class GotoItem extends JMenuItem
   {
      Long uid;
      private final ScreenViewDialog dialog;

      public GotoItem(ScreenViewDialog dialog, String text, Long screenUID)
      {
         super(text);
         this.dialog = dialog;
         uid = screenUID;
      }

      public Long getUID()
      {
         return uid;
      }
   }

   /**
    * Table model whose raw rows are {ClientInfo, Short clientId}; getValueAt converts them to
    * display strings, and no cell can be edited.
    */
   static class Model extends DefaultTableModel
   {
      private final ScreenViewDialog dialog;

      public Model(ScreenViewDialog dialog, Object[] columnNames)
      {
         super(columnNames, 0);
         this.dialog = dialog;
      }

      public void clear()
      {
         // Rows are removed from dataVector directly, so fireTableDataChanged is needed for the
         // table to drop them.
         dataVector.removeAllElements();
         fireTableDataChanged();
      }

      public void addClient(ClientInfo clientInfo)
      {
         Short clientAddress = new Short(clientInfo.getAddress());
         // The id is looked up once here; getValueAt and getScreenListAt query screens with this
         // stored value.
         Short clientId = dialog.context.getIDProcessor().getClientId(clientAddress);
         synchronized(dataVector)
         {
            super.addRow(new Object[] {clientInfo, clientId});
         }
      }

      public void removeClient(ClientInfo clientInfo)
      {
         synchronized(dataVector)
         {
            // The search runs from the last row and removes only the first row whose ClientInfo is
            // the same instance (==).
            for(int row = dataVector.size() - 1; row >= 0; --row)
            {
               if(dataVector.elementAt(row).firstElement() == clientInfo)
               {
                  super.removeRow(row);
                  return;
               }

            }
         }
      }

      public Object getValueAt(int row, int column)
      {
         Vector rowVector = dataVector.elementAt(row);
         Object obj = rowVector.elementAt(column), result;
         switch(column)
         {
            case PARTICIPANT_COLUMN:
               result = ((ClientInfo)obj).getDisplayName();
               break;
            case SCREEN_NAME_COLUMN:
               StringBuffer buf = new StringBuffer();
               // The set holds Long screen UIDs for the client id stored in column 1.
               Set set = dialog.context.getDataExporter().getClientsScreens(((Short)obj));
               if(set != null)
               {
                  // The set is copied into a list and sorted, so names appear in ascending UID
                  // order; for example, UIDs {7, 3} list screen 3's name first.
                  List list = new Vector(set);
                  Collections.sort(list);
                  Iterator iter = list.iterator();

                  while(iter.hasNext())
                  {
                     Long uid = (Long)iter.next();
                     try
                     {
                        Object result1 = dialog.context.getObjectManager().getObjectFromMap(uid);
                        if(result1 instanceof ScreenModel)
                        {
                           // The separator goes only between names, giving for example "Main,
                           // Notes".
                           if(buf.length() > 0)
                           {
                              buf.append(", ");
                           }
                           buf.append(((ScreenModel)result1).getScreenName());
                        }
                     }
                     catch(Exception e)
                     {
                     }
                  }
               }
               // The result is an empty string when the client has no set or none of its UIDs
               // resolve; setTableTip then shows the no-screen tip.
               result = buf.toString();
               break;
            default:
               result = "";
         }
         return result;
      }

      /**
       * Returns an unsorted copy of the client's screen UIDs for the popup, or null when the
       * exporter has no set for that client.
       */
      public List getScreenListAt(int row)
      {
         Vector rowVector = dataVector.elementAt(row);
         Object obj = rowVector.elementAt(1);
         Set set = dialog.context.getDataExporter().getClientsScreens(((Short)obj));
         if(set == null)
         {
            return null;
         }
         return new ArrayList(set);
      }

      public ClientInfo getClientInfoAt(int row)
      {
         Vector rowVector = dataVector.elementAt(row);
         Object obj = rowVector.elementAt(0);
         return (ClientInfo)obj;
      }

      public boolean isCellEditable(int row, int column)
      {
         return false;
      }
   }
}
