/*
 * Builds the side-bar panel that shows the participant list: a header with the room name, a
 * participant count and, for a chair, a global-permissions panel, above a scrolling
 * ParticipantList. Dependencies arrive through the @Inject methods. initSession installs the
 * drag-and-drop handlers and the room and participant listeners, and addNotify registers the
 * permission and annotation listeners. Every session callback that changes the list model or the
 * header hands the work to the Swing thread through SwingRunnerSupport.invokeLater. initSession
 * must run before addNotify and before addParticipantGestureListener, and initI18n must run before
 * the first visible participant is added, because those paths use the session, the transfer
 * handlers and i18n.
 */
package com.dormelio.classroom.swing.participant;

import com.dormelio.classroom.swing.ParticipantGestureListener;
import com.dormelio.classroom.swing.location.GlobalPermissionsSupport;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRAnnotation;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRPermission;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRAnnotationChangeListener;
import com.dormelio.framework.session.listener.CRParticipantAdapter;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.CRRoomListener;
import com.dormelio.framework.session.listener.event.CRAnnotationChangeEvent;
import com.dormelio.framework.session.listener.event.CRParticipantEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEventType;
import com.dormelio.framework.session.listener.event.CRRoomEvent;
import com.dormelio.groupware.imps.ParticipantSelectionAPI;
import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.dormelio.util.SwingRunnerSupport;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Main participant list panel in the GUI. Includes a header for the drop target for
 * permissions.
 * 
 */
public class ParticipantListPanel extends JPanel
{
   /**
    * Holds the room-name and count labels, and at EAST the global-permissions panel while the
    * local participant holds the chair permission; it is also the drop target served by
    * headerTransferHandler.
    */
   private JPanel header;
   private GlobalPermissionsSupport globalPermissionsSupport;

   private JLabel roomNameLabel;
   private JLabel participantCountLabel;
   private ParticipantList list;
   private CRSession session;
   private I18n i18n;

   private ParticipantHeaderTransferHandler headerTransferHandler;
   private ParticipantListTransferHandler listTransferHandler;
   private ParticipantSelectionAPI participantSelectionAPI;

   /**
    * Running total of visible participants, starting at 0 and changed only by the added and
    * removed events, so it counts only those seen since the listener was registered.
    */
   private int participantCount;
   /**
    * Stays null until initImps runs, and touchUp dereferences it without a check.
    */
   private Imps imps = null;

   /**
    * Creates a new instance of ParticipantListPanel
    */
   public ParticipantListPanel()
   {
      super(new BorderLayout());
      setBorder(UIManager.getBorder("SideBar.contentBorder"));
      setOpaque(false);

      header = new JPanel(new BorderLayout(4, 0));
      header.setBorder(BorderFactory.createEmptyBorder(4, 4, 1, 4));
      header.setOpaque(false);
      add(header, BorderLayout.NORTH);

      roomNameLabel = new JLabel();
      Font f = roomNameLabel.getFont();
      // Scales the font to eleven twelfths using integer arithmetic, so a 12 point font becomes 11
      // and a 13 point font becomes 143 / 12 = 11 as well.
      f = new Font(f.getFamily(), f.getStyle(), f.getSize() * 11 / 12);
      roomNameLabel.setFont(f);
      roomNameLabel.setForeground(UIManager.getColor("Participant.roomNameForeground"));
      header.add(roomNameLabel, BorderLayout.WEST);

      participantCountLabel = new JLabel();
      participantCountLabel.setFont(f);
      participantCountLabel.setForeground(UIManager.getColor("Participant.participantCountForeground"));
      header.add(participantCountLabel, BorderLayout.CENTER);

      list = new ParticipantList();

      // Pass the selected participants and rooms on to the selection API
      list.addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent e)
         {
            // Skips the intermediate events of a drag selection so only the settled selection is
            // published, and does nothing until the selection API has been injected.
            if (!e.getValueIsAdjusting() && participantSelectionAPI != null)
            {
               // With no session, or no local participant yet, the selection is not published at
               // all.
               if (session == null)
               {
                  return;
               }
               CRParticipant me = session.getMe();
               if (me == null)
               {
                  return;
               }
               ArrayList<CRParticipant> ps = new ArrayList<CRParticipant>();
               ArrayList<CRRoom> rs = new ArrayList<CRRoom>();
               // The list mixes participant rows and room rows, so the selection is split by type
               // and any other kind of value is ignored.
               for (Object obj : list.getSelectedValues())
               {
                  if (obj instanceof CRParticipant)
                  {
                     ps.add((CRParticipant)obj);
                  }
                  else if (obj instanceof CRRoom)
                  {
                     rs.add((CRRoom)obj);
                  }
               }
               // Both lists are sent on every settled change, even when empty, so clearing the
               // list selection also clears both selections in the API.
               participantSelectionAPI.setSelectedParticipants(ps);
               participantSelectionAPI.setSelectedRooms(rs);
            }
         }
      });

      JScrollPane sp = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      // Keeps at least 72 pixels of width and two rows of 16 pixels, that is 32 pixels, of height
      // when the side bar is squeezed.
      sp.setMinimumSize(new Dimension(72, 2 * 16));
      sp.setBorder(BorderFactory.createEmptyBorder());
      sp.setViewportBorder(BorderFactory.createEmptyBorder());
      add(sp, BorderLayout.CENTER);
   }

   /**
    * Forwards the refresh to the list only when imps finds an implementation of ProfileDataAPI;
    * initImps must have run first.
    */
   public void touchUp()
   {
      if (imps.findBest(ProfileDataAPI.class) != null)
      {
         list.touchUp();
      }
   }

   @Inject
   public void initImps(Imps imps)
   {
      this.imps = imps;
   }

   @Inject
   public void initSession(CRSession session)
   {
      this.session = session;

      // Both handlers take the session so drops on the header or on the list can act on it;
      // enabling drag lets rows be dragged out of the list.
      headerTransferHandler = new ParticipantHeaderTransferHandler(session);
      header.setTransferHandler(headerTransferHandler);

      listTransferHandler = new ParticipantListTransferHandler(session);
      list.setTransferHandler(listTransferHandler);
      list.setDragEnabled(true);

      session.addRoomListener(new CRRoomListener()
      {
         public void onRoomCreated(final CRRoomEvent e)
         {
            final CRRoom r = e.getRoom();

            // ignore the main room

            if (!r.isMain())
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     // A new room row starts expanded only when the local participant is known and
                     // is chair, and collapsed in every other case, including before the local
                     // participant exists.
                     boolean expanded = false;

                     CRParticipant me = session.getMe();
                     if (me != null && me.isChair())
                     {
                        expanded = true;
                     }

                     // The list's model must be a ParticipantListModel; each handler below depends
                     // on this cast.
                     ParticipantListModel m = (ParticipantListModel) list.getModel();
                     m.add(r, expanded);
                  }
               });
            }
         }

         public void onRoomDeleted(final CRRoomEvent e)
         {
            final CRRoom r = e.getRoom();

            if (!r.isMain())
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     ParticipantListModel m = (ParticipantListModel) list.getModel();
                     m.remove(r);
                  }
               });
            }
         }

         public void onRoomRenamed(final CRRoomEvent e)
         {
            final CRRoom r = e.getRoom();

            if (!r.isMain())
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     ParticipantListModel m = (ParticipantListModel) list.getModel();
                     // Passes true for the flag, as renames, joins, the chair listener and hand
                     // raises do; permission values and activity annotations pass false.
                     m.update(r, true);
                  }
               });
            }
         }
      });

      session.addParticipantListener(new CRParticipantAdapter()
      {
         public void onParticipantAdded(final CRParticipantEvent e)
         {
            final CRParticipant p = e.getParticipant();

            // Invisible participants never reach the model or the count, so adds and removes stay
            // balanced only among visible participants.
            if (p.isVisible())
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     // The count is changed on the Swing thread together with the model, so the
                     // label and the rows are updated in the same runnable.
                     updateParticipantCount(1);

                     ParticipantListModel m = (ParticipantListModel) list.getModel();
                     m.add(p);
                  }
               });
            }
         }

         public void onParticipantRemoved(final CRParticipantEvent e)
         {
            final CRParticipant p = e.getParticipant();

            if (p.isVisible())
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     updateParticipantCount(-1);

                     ParticipantListModel m = (ParticipantListModel) list.getModel();
                     m.remove(p);
                  }
               });
            }
         }

         public void onParticipantRenamed(final CRParticipantEvent e)
         {
            final CRParticipant p = e.getParticipant();

            if (p.isVisible())
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     ParticipantListModel m = (ParticipantListModel) list.getModel();
                     m.update(p, true);
                  }
               });
            }
         }

         public void onParticipantJoinedRoom(final CRParticipantEvent e)
         {
            final CRParticipant p = e.getParticipant();

            // Joining a room updates the existing row instead of removing and re-adding it, so the
            // participant count is left unchanged.
            if (p.isVisible())
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     ParticipantListModel m = (ParticipantListModel) list.getModel();
                     m.update(p, true);
                  }
               });
            }
         }
      });
   }

   @Inject
   public void initI18n(I18nProvider provider)
   {
      // Fetches the string bundle for this class; roomNameLabel always shows the main-room text
      // because the main room never becomes a list row.
      this.i18n = provider.get(this);

      roomNameLabel.setText(i18n.getString(StringsProperties.PARTICIPANTLIST_MAIN_ROOM));
   }

   
   @Inject
   public void initParticipantSelectionAPI(ParticipantSelectionAPI participantSelectionAPI)
   {
      this.participantSelectionAPI = participantSelectionAPI;
   }

   
   /**
    * Distribute the ParticipantList instance onwards to another component.
    * 
    * @param profilePopupClerk the component to get the list.
    */
   @Inject
   public void initProfilePopupClerk(ProfilePopupClerk profilePopupClerk)
   {
      // Only hands the list to the clerk; this panel keeps no reference to the clerk.
      profilePopupClerk.setParticipantList(list);
   }

   @Inject
   public void initGlobalPermissionsSupport(GlobalPermissionsSupport globalPermissionsSupport)
   {
      this.globalPermissionsSupport = globalPermissionsSupport;
   }

   public JPopupMenu getParticipantMenu()
   {
      return list.getParticipantMenu();
   }

   public JPopupMenu getRoomMenu()
   {
      return list.getRoomMenu();
   }

   private void updateParticipantCount(int delta)
   {
      // With delta +1 twice and then -1 the total is 1, and the label text is formatted with the
      // string "1" as its only parameter.
      participantCount += delta;
      participantCountLabel.setText(i18n.getString(StringsProperties.PARTICIPANTLIST_PARTICIPANT_COUNT,
            new Object[] { String.valueOf(participantCount) }));
   }

   @Override
   public void addNotify()
   {
      // Called first so the Swing parent wiring is complete before the session listeners are
      // attached.
      super.addNotify();

      // Reacts to changes of the chair permission for a single participant.
      CRPermissionChangeListener pl = new CRPermissionChangeListener()
      {
         public void onPermissionValueChange(CRPermissionChangeEvent e)
         {
            CRPermission perm = (CRPermission) e.getSource();
            // Only participant-scoped permissions are handled, and their ID is used as a
            // participant ID to look up the row.
            if (perm.getScope() == CRPermissionScope.PARTICIPANT)
            {
               final CRParticipant p = session.getParticipantById(perm.getID());

               if (p.isVisible())
               {
                  SwingRunnerSupport.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        ParticipantListModel m = (ParticipantListModel) list.getModel();
                        m.update(p, true);
                     }
                  });
               }

               // For the local participant, the header gains the global-permissions panel when the
               // chair value becomes true and loses it when it becomes false.
               if (p.isMe())
               {
                  // The value is copied into a final local variable so the deferred runnable
                  // applies the value from this event.
                  final boolean chair = perm.getValue();
                  SwingRunnerSupport.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        if (chair)
                        {
                           header.add(globalPermissionsSupport.getPanel(), BorderLayout.EAST);
                        }
                        else
                        {
                           header.remove(globalPermissionsSupport.getPanel());
                        }
                        // The header's children change after it is shown, so it must be laid out
                        // and painted again.
                        header.revalidate();
                        header.repaint();
                     }
                  });
               }
            }
         }

         // Changes to the chair permission's default are ignored.
         public void onPermissionDefaultChange(CRPermissionChangeEvent e)
         {
         }
      };
      session.addPermissionChangeListener("ChairPermission", pl);

      // One shared listener serves all seven feature permissions registered below.
      pl = new CRPermissionChangeListener()
      {
         public void onPermissionValueChange(CRPermissionChangeEvent e)
         {
            CRPermission perm = (CRPermission) e.getSource();
            if (perm.getScope() == CRPermissionScope.PARTICIPANT)
            {
               final CRParticipant p = session.getParticipantById(perm.getID());

               if (p.isVisible())
               {
                  SwingRunnerSupport.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        ParticipantListModel m = (ParticipantListModel) list.getModel();
                        m.update(p, false);
                     }
                  });

                  // The private-chat flag follows the local participant's chat permission, and it
                  // is set directly on the listener's thread rather than through invokeLater.
                  if ("ChatPermission".equals(perm.getName()) && p.isMe())
                  {
                     list.setCanSendPrivate(perm.getValue());
                  }
               }
            }
         }

         // A default change switches the icons of a whole permission group: FALSE_TO_TRUE gives
         // true and any other change type gives false. The rows are repainted rather than updated
         // in the model.
         public void onPermissionDefaultChange(CRPermissionChangeEvent e)
         {
            CRPermission perm = (CRPermission) e.getSource();

            if (perm.getScope() == CRPermissionScope.PARTICIPANT)
            {
               boolean permValue = false;
               if (e.getValueChange() //
                     .equals(CRPermissionChangeEventType.FALSE_TO_TRUE))
               {
                  permValue = true;
               }
               GlobalPermissionsSupport.setIcons(perm.getGroup(), permValue);
               list.repaint();

            }
         }
      };
      session.addPermissionChangeListener("AudioPermission", pl);
      session.addPermissionChangeListener("VideoPermission", pl);
      session.addPermissionChangeListener("ChatPermission", pl);
      session.addPermissionChangeListener("AppSharePermission",
            pl);
      session.addPermissionChangeListener("WhiteBoardPermission", pl);
      session.addPermissionChangeListener("WebTourPermission", pl);
      session.addPermissionChangeListener("CaptionPermission", pl);

      // Refreshes the row of the participant whose hand-raise annotation changed, found by the
      // annotation's ID.
      CRAnnotationChangeListener al = new CRAnnotationChangeListener()
      {
         public void onAnnotationValueChange(CRAnnotationChangeEvent e)
         {
            CRAnnotation a = e.getNewAnnotation();
            final CRParticipant p = session.getParticipantById(a.getID());

            if (p.isVisible())
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     ParticipantListModel m = (ParticipantListModel) list.getModel();
                     m.update(p, true);
                  }
               });
            }
         }
      };
      session.addAnnotationChangeListener("HandRaiseAnnotation", al);

      // Shared by the activity, lag, setup, polling, away, emoticon and picture annotations. It
      // refreshes the participant's row and also that participant's room row, unless the
      // participant has no room or is in the main room, which has no row.
      al = new CRAnnotationChangeListener()
      {
         public void onAnnotationValueChange(CRAnnotationChangeEvent e)
         {
            CRAnnotation a = e.getNewAnnotation();
            final CRParticipant p = session.getParticipantById(a.getID());

            if (p.isVisible())
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     ParticipantListModel m = (ParticipantListModel) list.getModel();
                     m.update(p, false);

                     CRRoom r = p.getRoom();
                     if (r != null && !r.isMain())
                     {
                        m.update(r, false);
                     }
                  }
               });
            }
         }
      };
      session.addAnnotationChangeListener("AudioActivityAnnotation", al);
      session.addAnnotationChangeListener("AudioLagAnnotation", al);
      session.addAnnotationChangeListener("VideoActivityAnnotation", al);
      session.addAnnotationChangeListener("VideoLagAnnotation", al);
      session.addAnnotationChangeListener("ChatActivityAnnotation", al);
      session.addAnnotationChangeListener("ChatLagAnnotation", al);
      session.addAnnotationChangeListener("AppShareActivityAnnotation", al);
      session.addAnnotationChangeListener("AppShareLagAnnotation", al);
      session.addAnnotationChangeListener("WhiteboardActivityAnnotation",
            al);
      session.addAnnotationChangeListener("WhiteboardLagAnnotation", al);
      session.addAnnotationChangeListener("WebTourActivityAnnotation", al);
      session.addAnnotationChangeListener("WebTourLagAnnotation", al);
      session.addAnnotationChangeListener("CaptionActivityAnnotation", al);
      session.addAnnotationChangeListener("CaptionLagAnnotation", al);
      session.addAnnotationChangeListener("TelephonyActivityAnnotation",
            al);
      session.addAnnotationChangeListener("TelephonyLagAnnotation", al);
      session.addAnnotationChangeListener("AudioSetupAnnotation", al);
      session.addAnnotationChangeListener("PollingAnnotation", al);
      session.addAnnotationChangeListener("AwayAnnotation", al);
      session.addAnnotationChangeListener("EmoticonAnnotation", al);
      session.addAnnotationChangeListener("ProfilePictureAnnotation", al);

   }

   /**
    * The panel is not opaque, so it fills its own background with the list's colour, inset by one
    * pixel on each side: a 200 by 100 panel is filled from (1, 1) over 198 by 98 pixels.
    */
   @Override
   protected void paintComponent(Graphics g)
   {
      super.paintComponent(g);

      // Fill the inside with the list's background colour

      g.setColor(list.getBackground());
      g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
   }

   /**
    * Registers the same listener with all three gesture sources: drops on the header, drops on the
    * list and actions in the list. Both handlers exist only after initSession has run.
    */
   public void addParticipantGestureListener(ParticipantGestureListener l)
   {
      headerTransferHandler.addParticipantGestureListener(l);
      listTransferHandler.addParticipantGestureListener(l);
      list.addParticipantGestureListener(l);
   }

   public void removeParticipantGestureListener(ParticipantGestureListener l)
   {
      headerTransferHandler.removeParticipantGestureListener(l);
      listTransferHandler.removeParticipantGestureListener(l);
      list.removeParticipantGestureListener(l);
   }

   /**
    * Returns false without requesting focus when the list is disabled or cannot take focus, so the
    * caller can move on to another component.
    */
   public boolean requestFirstFocus()
   {
      if (list.isFocusable() && list.isEnabled())
      {
         list.requestFocus();
         return true;
      }
      return false;
   }
}
