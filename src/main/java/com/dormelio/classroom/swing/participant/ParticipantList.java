package com.dormelio.classroom.swing.participant;

import com.dormelio.classroom.swing.ParticipantGestureListener;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The list of rooms and participants of the participants panel. Each entry is
 * drawn by the {@link Renderer} for its kind. The options icon of a row opens
 * the participant or room menu, the arrow of a room expands or collapses it, and
 * a double click on a participant asks for a private chat with the selection.
 */
class ParticipantList extends JList
{
   private I18n i18n = I18n.create(this);

   private ParticipantRenderer participantRenderer = new ParticipantRenderer();
   private RoomRenderer roomRenderer = new RoomRenderer();
   private SeparatorRenderer separatorRenderer = new SeparatorRenderer();

   private ParticipantListMenu participantMenu = new ParticipantListMenu();
   private ParticipantListMenu roomMenu = new ParticipantListMenu();

   /** The row under the cursor, or -1. */
   private int hoverIndex = -1;
   /** The cursor location in list coordinates, or null. */
   private Point hoverLocation;
   /** The row whose options menu is showing, or -1. */
   private int pressedIndex = -1;

   private boolean canSendPrivate = true;

   /**
    * Creates a list with its own {@link ParticipantListModel}.
    */
   public ParticipantList()
   {
      ParticipantListModel model = new ParticipantListModel();
      model.setParticipantList(this);
      setModel(model);
      setCellRenderer(new CellRenderer());
      setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

      getAccessibleContext().setAccessibleName(i18n.getString(StringsProperties.PARTICIPANTLIST_NAME));
      getAccessibleContext().setAccessibleDescription(i18n.getString(StringsProperties.PARTICIPANTLIST_DESC));
      ToolTipManager.sharedInstance().registerComponent(this);

      PopupMenuListener menuListener = new PopupMenuListener()
      {
         public void popupMenuWillBecomeVisible(PopupMenuEvent e)
         {
         }

         public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
         {
            pressedIndex = -1;
            repaint();
         }

         public void popupMenuCanceled(PopupMenuEvent e)
         {
         }
      };
      participantMenu.addPopupMenuListener(menuListener);
      roomMenu.addPopupMenuListener(menuListener);

      MouseAdapter mouseHandler = new MouseAdapter()
      {
         public void mouseMoved(MouseEvent e)
         {
            hoverLocation = e.getPoint();
            hoverIndex = rowAt(hoverLocation);
            repaint();
         }

         public void mouseExited(MouseEvent e)
         {
            hoverLocation = null;
            hoverIndex = -1;
            repaint();
         }

         public void mousePressed(MouseEvent e)
         {
            int row = rowAt(e.getPoint());

            if (row == -1)
            {
               return;
            }

            if (e.isPopupTrigger())
            {
               showMenu(row, e.getPoint());
            }
            else if (SwingUtilities.isLeftMouseButton(e))
            {
               Object value = getModel().getElementAt(row);
               Renderer r = prepareRow(row);
               Rectangle expand = r.getExpandBounds(row);
               Rectangle options = r.getOptionsBounds(row);

               if (value instanceof CRRoom && expand != null && expand.contains(e.getPoint()))
               {
                  ParticipantListModel m = (ParticipantListModel) getModel();
                  CRRoom room = (CRRoom) value;
                  m.setRoomExpanded(room, !m.isRoomExpanded(room));
               }
               else if (options != null && options.contains(e.getPoint()))
               {
                  showMenu(row, new Point(options.x, options.y + options.height));
               }
            }
         }

         public void mouseReleased(MouseEvent e)
         {
            int row = rowAt(e.getPoint());

            if (row != -1 && e.isPopupTrigger())
            {
               showMenu(row, e.getPoint());
            }
         }

         public void mouseClicked(MouseEvent e)
         {
            int row = rowAt(e.getPoint());

            if (row != -1 && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)
               && canSendPrivate && getModel().getElementAt(row) instanceof CRParticipant)
            {
               fireChatToParticipants(getSelectedParticipants());
            }
         }
      };
      addMouseListener(mouseHandler);
      addMouseMotionListener(mouseHandler);
   }

   /**
    * Shows the participants' pictures once profile data is available.
    */
   public void touchUp()
   {
      participantRenderer.showProfile();
      revalidate();
      repaint();
   }

   public JPopupMenu getParticipantMenu()
   {
      return participantMenu;
   }

   public JPopupMenu getRoomMenu()
   {
      return roomMenu;
   }

   /**
    * Sets whether a double click on a participant asks for a private chat.
    */
   public void setCanSendPrivate(boolean canSendPrivate)
   {
      this.canSendPrivate = canSendPrivate;
   }

   public void addParticipantGestureListener(ParticipantGestureListener l)
   {
      listenerList.add(ParticipantGestureListener.class, l);
   }

   public void removeParticipantGestureListener(ParticipantGestureListener l)
   {
      listenerList.remove(ParticipantGestureListener.class, l);
   }

   /**
    * Gives the activity tool tip of the row under the cursor, else the tip of its
    * options icon or the name of the participant's device.
    */
   @Override
   public String getToolTipText(MouseEvent e)
   {
      Point p = e.getPoint();
      int row = rowAt(p);

      if (row == -1)
      {
         return null;
      }

      Object value = getModel().getElementAt(row);
      String tip = rendererFor(value).getActivityToolTipText(row, p);

      if (tip != null)
      {
         return tip;
      }

      Renderer r = prepareRow(row);
      Rectangle options = r.getOptionsBounds(row);
      Rectangle device = r.getDeviceBounds(row);

      if (options != null && options.contains(p) && row == hoverIndex)
      {
         return i18n.getString(value instanceof CRRoom ? StringsProperties.PARTICIPANTLIST_ROOMOPTIONSTIP
            : StringsProperties.PARTICIPANTLIST_PARTICIPANTOPTIONSTIP);
      }

      if (device != null && device.contains(p) && value instanceof CRParticipant)
      {
         String type = ((CRParticipant) value).getDeviceType();

         if (type != null && type.length() > 1 && type.charAt(0) == 'M')
         {
            char c = type.charAt(1);

            if (c == 'i' || c == 'a')
            {
               return i18n.getString(StringsProperties.PARTICIPANTS_DEVICE_MOBILE_PHONE);
            }
            else if (c == 'I' || c == 'A')
            {
               return i18n.getString(StringsProperties.PARTICIPANTS_DEVICE_MOBILE_TABLET);
            }
         }
      }

      return null;
   }

   /**
    * The row whose cell holds the point, or -1.
    */
   private int rowAt(Point p)
   {
      int row = locationToIndex(p);

      if (row != -1 && !getCellBounds(row, row).contains(p))
      {
         row = -1;
      }

      return row;
   }

   private Renderer rendererFor(Object value)
   {
      if (value instanceof CRParticipant)
      {
         return participantRenderer;
      }
      else if (value instanceof CRRoom)
      {
         return roomRenderer;
      }

      return separatorRenderer;
   }

   /**
    * Prepares and lays out the row's renderer at the row's size, so that the
    * bounds it reports are those of the row.
    */
   private Renderer prepareRow(int row)
   {
      Renderer r = (Renderer) getCellRenderer().getListCellRendererComponent(this,
         getModel().getElementAt(row), row, isSelectedIndex(row), false);
      Rectangle b = getCellBounds(row, row);

      // Laid out inside a renderer pane of this list, as when it paints, so that it has a parent
      // (the list's own pane lets go of it after painting).
      javax.swing.CellRendererPane pane = new javax.swing.CellRendererPane();
      add(pane);
      pane.add(r);
      r.setBounds(0, 0, b.width, b.height);
      r.doLayout();
      remove(pane);

      return r;
   }

   /**
    * Shows the menu of the row's kind at the point, selecting the row first
    * unless it is already part of the selection.
    */
   private void showMenu(int row, Point p)
   {
      Object value = getModel().getElementAt(row);
      JPopupMenu menu = value instanceof CRParticipant ? participantMenu
         : value instanceof CRRoom ? roomMenu : null;

      if (menu == null || !hasVisibleItems(menu))
      {
         return;
      }

      if (!isSelectedIndex(row))
      {
         setSelectedIndex(row);
      }

      pressedIndex = row;
      repaint();
      menu.show(this, p.x, p.y);
   }

   private static boolean hasVisibleItems(JPopupMenu menu)
   {
      for (Component c : menu.getComponents())
      {
         if (c.isVisible() && !(c instanceof JPopupMenu.Separator))
         {
            return true;
         }
      }

      return false;
   }

   private CRParticipant[] getSelectedParticipants()
   {
      List<CRParticipant> ps = new ArrayList<CRParticipant>();

      for (Object obj : getSelectedValues())
      {
         if (obj instanceof CRParticipant)
         {
            ps.add((CRParticipant) obj);
         }
      }

      return ps.toArray(new CRParticipant[ps.size()]);
   }

   private void fireChatToParticipants(CRParticipant[] participants)
   {
      Object[] ls = listenerList.getListenerList();

      for (int i = ls.length - 2; i >= 0; i -= 2)
      {
         if (ls[i] == ParticipantGestureListener.class)
         {
            ((ParticipantGestureListener) ls[i + 1]).chatToParticipants(participants);
         }
      }
   }

   /**
    * Hands each entry to the renderer of its kind.
    */
   private class CellRenderer implements ListCellRenderer
   {
      public Component getListCellRendererComponent(JList list, Object value, int index,
         boolean selected, boolean focused)
      {
         ParticipantListModel m = (ParticipantListModel) getModel();
         Renderer r = rendererFor(value);
         boolean hasOptions = false;

         if (value instanceof CRParticipant)
         {
            participantRenderer.setAsLastInRoom(m.isLastVisibleEntityInRoom(value));
            hasOptions = hasVisibleItems(participantMenu);
         }
         else if (value instanceof CRRoom)
         {
            roomRenderer.setAsCollapsedOrEmpty(m.isLastVisibleEntityInRoom(value));
            hasOptions = hasVisibleItems(roomMenu);
         }

         r.prepare(list, value, index, selected, focused, index == hoverIndex,
            index == pressedIndex, hoverLocation, hasOptions);

         return r;
      }
   }

   /**
    * Draws one kind of entry of the list and tells where its active parts are.
    */
   abstract static class Renderer extends JComponent
   {
      /**
       * Each row tells assistive technology its name (RoomRenderer sets it as it is prepared).
       */
      @Override
      public javax.accessibility.AccessibleContext getAccessibleContext()
      {
         if (accessibleContext == null)
         {
            accessibleContext = new AccessibleJComponent()
            {
            };
         }
         return accessibleContext;
      }

      /**
       * Sets the renderer up to draw the entry.
       *
       * @param list the list being drawn
       * @param value the entry
       * @param index the entry's row
       * @param selected whether the row is selected
       * @param focused whether the row has the focus
       * @param hovered whether the cursor is over the row
       * @param pressed whether the row's options menu is showing
       * @param hoverLocation the cursor location in list coordinates, or null
       * @param hasOptions whether the entry's options menu has items
       */
      public abstract void prepare(JList list, Object value, int index, boolean selected,
         boolean focused, boolean hovered, boolean pressed, Point hoverLocation, boolean hasOptions);

      /**
       * The bounds of the options icon in list coordinates, or null.
       */
      public abstract Rectangle getOptionsBounds(int row);

      /**
       * The bounds of the device icon in list coordinates, or null.
       */
      abstract Rectangle getDeviceBounds(int row);

      /**
       * The bounds of the expand arrow in list coordinates, or null.
       */
      public abstract Rectangle getExpandBounds(int row);

      /**
       * The tool tip of the activity icon at the point (list coordinates), or null.
       */
      public String getActivityToolTipText(int row, Point point)
      {
         return null;
      }
   }
}
