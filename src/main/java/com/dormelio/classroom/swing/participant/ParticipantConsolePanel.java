/*
 * Shows the local user's own entry in a side panel: picture, name, activity indicators and a
 * status line on top, a row of participant actions plus a rooms menu button in the middle, and a
 * bottom strip of session cards. Guice builds the panel, then injects imps and the session;
 * addNotify dereferences both. Session callbacks keep only events for the local participant, or
 * audio and telephony events of a participant named "Teleconference#…", and post UI work through
 * SwingRunnerSupport.invokeLater. The center area and bottom strip are shown or hidden by
 * rescanning their children's visibility, and the bottom strip follows the "displayable" property
 * that each Card fires.
 */
package com.dormelio.classroom.swing.participant;

import com.dormelio.classroom.swing.ParticipantsPanel;
import com.dormelio.classroom.swing.SwingDebug;
import com.dormelio.classroom.swing.components.SMenuButton;
import com.dormelio.classroom.swing.components.STickedPanel;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRAnnotation;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRPermission;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRAnnotationChangeListener;
import com.dormelio.framework.session.listener.CRParticipantAdapter;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRAnnotationChangeEvent;
import com.dormelio.framework.session.listener.event.CRParticipantEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;

/**
 * Singleton scope gives one panel per injector, so the method injections below run once on the
 * same instance after the constructor.
 */
@Singleton
public class ParticipantConsolePanel extends JPanel
{
   /**
    * Used both as the picture label's preferred size and as the target box that scalePicture
    * fills.
    */
   private static final int PICTURE_WIDTH = 25;
   private static final int PICTURE_HEIGHT = 25;

   /**
    * Bottom inset of 3 is used while the bottom strip is hidden; cardListener swaps in the variant
    * with no bottom inset once a card becomes displayable.
    */
   private static final Border CENTER_BORDER =
         BorderFactory.createEmptyBorder(5, 3, 3, 3);
   private static final Border CENTER_WITH_BOTTOM_BORDER =
         BorderFactory.createEmptyBorder(5, 3, 0, 3);
   /**
    * Identity key, so it cannot collide with any other client property; each action in
    * participantPanel stores its Float sort order under it, and orderToIndex reads it back.
    */
   private static final Object ORDER_KEY = new Object();

   private I18n i18n;
   private Logger logger;

   /**
    * One shared instance, so removeParticipantAction can detach exactly the listener that
    * addParticipantAction attached to an SMenuButton's popup.
    */
   private ContainerListener menuListener;

   private JLabel pictureField;
   private JLabel nameLabel;
   private ActivityDisplay activityPanel;
   private JLabel statusLabel;
   private JPanel centerPanel;
   private JPanel participantPanel;
   /**
    * Shared by every action; its gridx and gridy stay RELATIVE, so GridBagLayout lays actions out
    * left to right in container order, which is why the insert index matters.
    */
   private GridBagConstraints participantConstraints;
   private JPanel roomPanel;
   private SMenuButton roomsButton;
   private STickedPanel bottomPanel;
   private CardPanel sessionPanel;

   private CRSession session;

   /**
    * Last participant passed to updateMe, or null while the local user is in no room; updateStatus
    * reads it.
    */
   private CRParticipant me;

   /**
    * Must be injected before the panel is first shown, because addNotify calls findBest on it.
    */
   private Imps imps = null;
   /**
    * Set in addNotify; when false, updateMe never touches the picture label, which is also never
    * added to topPanel.
    */
   private boolean showProfile = false;
   /**
    * Kept as a field because the picture label is only added in addNotify, once a profile provider
    * is known to exist.
    */
   private GridBagConstraints gbcPictureField;

   private JPanel topPanel;

   @Inject
   public ParticipantConsolePanel(I18nProvider provider, Logger logger)
   {
      // Three regions: topPanel NORTH, centerPanel CENTER, bottomPanel SOUTH.
      super(new BorderLayout());

      i18n = provider.get(this);
      this.logger = logger;

      // Shrinks the font of each item as it is added to a popup menu, so menus match the smaller
      // button text.
      menuListener = new ContainerAdapter()
      {
         @Override
         public void componentAdded(ContainerEvent e)
         {
            applySmallFont(e.getChild());
         }
      };

      setBorder(UIManager.getBorder("SideBar.contentBorder"));
      // Non-opaque, so the superclass paints no background; paintComponent fills it itself, inset
      // by one pixel.
      setOpaque(false);
      setBackground(UIManager.getColor("SideBar.contentBackground"));

      topPanel = new JPanel(new GridBagLayout());
      topPanel.setOpaque(false);
      topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 4, 5));
      add(topPanel, BorderLayout.NORTH);

      centerPanel = new JPanel(new BorderLayout());
      centerPanel.setOpaque(false);
      centerPanel.setBorder(CENTER_BORDER);
      // Starts hidden; updateCenterPanelVisible shows it once any action or the rooms button is
      // visible.
      centerPanel.setVisible(false);
      add(centerPanel, BorderLayout.CENTER);

      bottomPanel = new STickedPanel(9, 0, 0, 0);
      bottomPanel.setBackgroundFlat(true);
      // Starts hidden; cardListener shows it when a card reports displayable true.
      bottomPanel.setVisible(false);
      add(bottomPanel, BorderLayout.SOUTH);

      // Picture sits in column 0 and spans rows 0 and 1, so name and status stack beside it;
      // weightx 0 keeps it from taking spare width.
      gbcPictureField = new GridBagConstraints();
      gbcPictureField.fill = GridBagConstraints.HORIZONTAL;
      gbcPictureField.gridy = 0;
      gbcPictureField.anchor = GridBagConstraints.NORTH;
      gbcPictureField.insets.top = 0;
      gbcPictureField.gridx = 0;
      gbcPictureField.gridwidth = 1;
      gbcPictureField.gridheight = 2;
      gbcPictureField.weightx = 0.0;
      gbcPictureField.insets.left = 0;
      pictureField = new JLabel();
      pictureField.setPreferredSize(new Dimension(PICTURE_WIDTH,
            PICTURE_HEIGHT));

      // Name goes in row 0, column 1; weightx 1 gives it all the spare width, pushing the activity
      // display to the right edge.
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridy = 0;
      gbc.insets.top = 0;
      gbc.gridx = 1;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 1.0;
      gbc.insets.left = 6;
      nameLabel = new JLabel();
      // Negative top and bottom insets pull the name and status lines closer together.
      nameLabel.setBorder(BorderFactory.createEmptyBorder(-1, 0, -1, 0));
      nameLabel.setForeground(
            UIManager.getColor("Participant.nameForeground"));
      nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
      topPanel.add(nameLabel, gbc);

      // Activity display sits at row 0, column 2, beside the name.
      gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridy = 0;
      gbc.insets.top = 0;
      gbc.gridx = 2;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.weightx = 0.0;
      gbc.insets.left = 6;
      activityPanel = new ActivityDisplay();
      activityPanel.setShowingPoll(false);
      topPanel.add(activityPanel, gbc);

      // Status spans columns 1 and 2 of row 1, under both the name and the activity display.
      gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridy = 1;
      gbc.insets.top = 2;
      gbc.gridx = 1;
      gbc.gridwidth = 2;
      gbc.gridheight = 1;
      gbc.weightx = 1.0;
      gbc.insets.left = 6;
      statusLabel = new JLabel();
      statusLabel.setBorder(BorderFactory.createEmptyBorder(-2, 0, -1, 0));
      Font f = UIManager.getFont("Label.font");
      // getSize()*11/12 is integer arithmetic done before the cast, so a 13-point font gives
      // 143/12 = 11, not 11.92.
      statusLabel.setFont(f.deriveFont((float)(f.getSize() * 11 / 12)));
      topPanel.add(statusLabel, gbc);

      participantPanel = new JPanel(new GridBagLayout());
      participantPanel.setOpaque(false);
      // WEST keeps the actions packed to their preferred width, leaving roomPanel the remaining
      // space.
      centerPanel.add(participantPanel, BorderLayout.WEST);

      participantConstraints = new GridBagConstraints();
      participantConstraints.insets.left = 2;
      participantConstraints.insets.right = 2;

      roomPanel = new JPanel(new GridBagLayout());
      roomPanel.setOpaque(false);
      centerPanel.add(roomPanel, BorderLayout.CENTER);

      GridBagConstraints gbcRoomsButton = new GridBagConstraints();
      gbcRoomsButton.weightx = 1;
      gbcRoomsButton.fill = GridBagConstraints.HORIZONTAL;
      gbcRoomsButton.insets.left = 2;
      gbcRoomsButton.insets.right = 2;
      roomsButton = new SMenuButton();
      roomsButton.putClientProperty("JButton.buttonType", "textured");
      // Same textured style and 27x26 size that addParticipantAction gives button actions, so the
      // row looks uniform.
      roomsButton.setPreferredSize(new Dimension(27, 26));
      f = roomsButton.getFont();
      roomsButton.setFont(f.deriveFont((float)(f.getSize() * 11 / 12)));
      roomsButton.setHorizontalAlignment(SwingConstants.LEADING);
      // Stays hidden until updateRoomsButton finds a visible menu item or non-empty text.
      roomsButton.setVisible(false);
      roomsButton.setFocusable(false);
      roomsButton.getMenu().addContainerListener(menuListener);
      // Any item added to or removed from the rooms menu recomputes the button's visibility and
      // style.
      roomsButton.getMenu().addContainerListener(new ContainerListener()
      {
         public void componentAdded(ContainerEvent e)
         {
            updateRoomsButton();
         }

         public void componentRemoved(ContainerEvent e)
         {
            updateRoomsButton();
         }
      });
      roomPanel.add(roomsButton, gbcRoomsButton);

      sessionPanel = new CardPanel();
      sessionPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      bottomPanel.add(sessionPanel);

      // Only the POLL card is created, so getCard returns null for every other key and the session
      // add/remove methods do nothing for them.
      Card c = new Card();
      sessionPanel.add(c, ParticipantsPanel.SessionCard.POLL);
      sessionPanel.setCard(ParticipantsPanel.SessionCard.POLL);
   }

   /**
    * Linear scan that stops at the first participant whose isMe is true; returns null if none is
    * found. Needs session to be set.
    */
   private CRParticipant findMe()
   {
      CRParticipant me = null;
      Iterator<CRParticipant> partItr = session.getParticipantIterator();
      while (partItr.hasNext() && me == null)
      {
         CRParticipant p = partItr.next();
         if (p.isMe())
         {
            me = p;
         }
      }
      return me;
   }

   @Inject
   public void initImps(Imps imps)
   {
      this.imps = imps;
   }

   /**
    * These two listeners are registered once, at injection; the permission and activity listeners
    * are registered in addNotify instead.
    */
   @Inject
   public void initSession(CRSession ses)
   {
      this.session = ses;

      // Listen for changes in the participant model

      session.addParticipantListener(new CRParticipantAdapter()
      {
         @Override
         public void onParticipantJoinedRoom(CRParticipantEvent e)
         {
            final CRParticipant p = e.getParticipant();

            // Only the local participant's entry is shown here, so other participants' joins are
            // ignored.
            if (p.isMe())
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     updateMe(p);
                  }
               });
            }
         }

         @Override
         public void onParticipantLeftRoom(CRParticipantEvent e)
         {
            final CRParticipant p = e.getParticipant();

            if (p.isMe())
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     // Passing null clears the name, the picture, the activity participant and the
                     // status line.
                     updateMe(null);
                  }
               });
            }
            else
            {
               // When a participant named "Teleconference#…" leaves, the local participant is set
               // on activityPanel again so its display is refreshed.
               boolean bridgeLeft = p.getName().
                     startsWith("Teleconference#");
               if (bridgeLeft)
               {
                  // findMe runs in the callback; only the setParticipant call is posted to the UI
                  // runner.
                  final CRParticipant me = findMe();
                  if (me != null)
                  {
                     SwingRunnerSupport.invokeLater(new Runnable()
                     {
                        public void run()
                        {
                           activityPanel.setParticipant(me);
                        }
                     });
                  }
               }
            }
         }
      });

      session.addAnnotationChangeListener("ProfilePictureAnnotation",
            new CRAnnotationChangeListener()
      {
         public void onAnnotationValueChange(CRAnnotationChangeEvent event)
         {
            // The annotation's ID is used as a participant ID; updateMe re-reads the picture
            // annotation from that participant.
            final CRParticipant p = session.getParticipantById(
                  event.getNewAnnotation().getID());
            if (p.isMe())
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     updateMe(p);
                  }
               });
            }
         }
      });
   }

   /**
    * Runs when the panel joins a displayable hierarchy; session and imps must already be injected,
    * since both are dereferenced here.
    */
   @Override
   public void addNotify()
   {
      super.addNotify();

      // A chair-permission change for the local user can switch the status line to or from the
      // moderator text.
      CRPermissionChangeListener pl = new CRPermissionChangeListener()
      {
         public void onPermissionValueChange(CRPermissionChangeEvent e)
         {
            final CRPermission perm = (CRPermission)e.getSource();
            // Only participant-scoped permissions are looked up by ID; permissions of other scopes
            // are ignored.
            if (perm.getScope() == CRPermissionScope.PARTICIPANT)
            {
               CRParticipant p = session.getParticipantById(perm.getID());
               if (p.isMe())
               {
                  SwingRunnerSupport.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        updateStatus();
                     }
                  });
               }
            }
         }

         public void onPermissionDefaultChange(CRPermissionChangeEvent e)
         {
            // ignore
         }
      };
      session.addPermissionChangeListener("ChairPermission", pl);

      pl = new CRPermissionChangeListener()
      {
         public void onPermissionValueChange(CRPermissionChangeEvent e)
         {
            final CRPermission perm = (CRPermission)e.getSource();
            if (perm.getScope() == CRPermissionScope.PARTICIPANT)
            {
               CRParticipant p = session.getParticipantById(perm.getID());

               if (SwingDebug.PARTICIPANT.show())
                  logger.message(this, "onPermissionValueChange",
                        "participant: " + p + ", permission: " + perm);

               // Example: an AudioPermission change for "Teleconference#1" passes even though it
               // is not the local user; a VideoPermission change for that same participant is
               // dropped.
               boolean permIsAudio = perm.getName().
                     equals("AudioPermission");
               boolean permIsForBridge = p.getName().
                     startsWith("Teleconference#");
               boolean show = p.isMe() || (permIsAudio && permIsForBridge);

               if (show)
               {
                  SwingRunnerSupport.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        if (SwingDebug.PARTICIPANT.show())
                           logger.message(this, "run", "permission " + perm);
                        // false marks a per-participant value change; the default-change path
                        // below passes true.
                        activityPanel.update(perm, false);
                     }
                  });
               }
            }
         }

         // Default changes are filtered by scope only, not by participant, so every
         // participant-scoped default reaches activityPanel.
         public void onPermissionDefaultChange(CRPermissionChangeEvent e)
         {
            final CRPermission perm = (CRPermission)e.getSource();
            if (perm.getScope() == CRPermissionScope.PARTICIPANT)
            {
               if (SwingDebug.PARTICIPANT.show())
                  logger.message(this, "onPermissionDefaultChange",
                     "permission: " + perm);
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     if (SwingDebug.PARTICIPANT.show())
                        logger.message(this, "run", "permission: " + perm);
                     activityPanel.update(perm, true);
                  }
               });
            }
         }
      };
      // One listener instance serves all seven permission names; it tells them apart by
      // perm.getName().
      session.addPermissionChangeListener("AudioPermission", pl);
      session.addPermissionChangeListener("VideoPermission", pl);
      session.addPermissionChangeListener("ChatPermission", pl);
      session.addPermissionChangeListener("AppSharePermission", pl);
      session.addPermissionChangeListener("WhiteBoardPermission", pl);
      session.addPermissionChangeListener("WebTourPermission", pl);
      session.addPermissionChangeListener("CaptionPermission", pl);

      // Listen for changes in user presence and activity

      CRAnnotationChangeListener al = new CRAnnotationChangeListener()
      {
         // Shared by every activity, lag and audio-setup annotation registered below.
         public void onAnnotationValueChange(CRAnnotationChangeEvent e)
         {
            final CRAnnotation a = e.getNewAnnotation();
            CRParticipant p = session.getParticipantById(a.getID());

            if (SwingDebug.PARTICIPANT.show())
               logger.message(this, "onAnnotationValueChange",
                     "participant: " + p + ", annotation: " + a);

            // Annotations of the local user go straight to activityPanel.update.
            if (p.isMe())
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     if (SwingDebug.PARTICIPANT.show()) logger.message(
                           this, "run", "annotation: " + a);
                     activityPanel.update(a);
                  }
               });
            }
            else
            {
               // Telephony activity of a "Teleconference#…" participant is not shown directly;
               // instead the local participant is set on activityPanel again so its display is
               // refreshed.
               boolean annotIsTelephony = a.getName().
                     equals("TelephonyActivityAnnotation");
               boolean annotIsForBridge = p.getName().
                     startsWith("Teleconference#");
               if (annotIsTelephony && annotIsForBridge)
               {
                  final CRParticipant me = findMe();
                  if (me != null)
                  {
                     SwingRunnerSupport.invokeLater(new Runnable()
                     {
                        public void run()
                        {
                           activityPanel.setParticipant(me);
                        }
                     });
                  }
               }
            }
         }
      };
      // Each media type registers its activity and its lag annotation with the same listener.
      session.addAnnotationChangeListener("AudioActivityAnnotation", al);
      session.addAnnotationChangeListener("AudioLagAnnotation", al);
      session.addAnnotationChangeListener("VideoActivityAnnotation", al);
      session.addAnnotationChangeListener("VideoLagAnnotation", al);
      session.addAnnotationChangeListener("ChatActivityAnnotation", al);
      session.addAnnotationChangeListener("ChatLagAnnotation", al);
      session.addAnnotationChangeListener("AppShareActivityAnnotation", al);
      session.addAnnotationChangeListener("AppShareLagAnnotation", al);
      session.addAnnotationChangeListener("WhiteboardActivityAnnotation", al);
      session.addAnnotationChangeListener("WhiteboardLagAnnotation", al);
      session.addAnnotationChangeListener("WebTourActivityAnnotation", al);
      session.addAnnotationChangeListener("WebTourLagAnnotation", al);
      session.addAnnotationChangeListener("CaptionActivityAnnotation", al);
      session.addAnnotationChangeListener("CaptionLagAnnotation", al);
      session.addAnnotationChangeListener("TelephonyActivityAnnotation", al);
      session.addAnnotationChangeListener("TelephonyLagAnnotation", al);

      session.addAnnotationChangeListener("AudioSetupAnnotation", al);

      // Away changes of the local user only affect the status line.
      al = new CRAnnotationChangeListener()
      {
         public void onAnnotationValueChange(CRAnnotationChangeEvent e)
         {
            final CRAnnotation a = e.getNewAnnotation();
            CRParticipant p = session.getParticipantById(a.getID());
            if (p.isMe())
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     updateStatus();
                  }
               });
            }
         }
      };
      session.addAnnotationChangeListener("AwayAnnotation", al);

      // Only show the profile picture when a profile data provider exists

      ProfileDataAPI profDataAPI = imps.
            findBest(ProfileDataAPI.class);
      // Without a ProfileDataAPI, column 0 of topPanel stays empty and the picture is never set.
      if (profDataAPI == null)
      {
         showProfile = false;
      }
      else
      {
         showProfile = true;
         topPanel.add(pictureField, gbcPictureField);
         // Links the name label to the picture for accessibility.
         nameLabel.setLabelFor(pictureField);
      }
   }

   @Override
   protected void paintComponent(Graphics g)
   {
      super.paintComponent(g);
      g.setColor(getBackground());
      // Background is filled one pixel inside each edge, leaving that outer pixel unpainted by
      // this fill.
      g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
      if (centerPanel.isVisible())
      {
         // Separator line is drawn at the top edge of the center area, and only while that area is
         // visible.
         g.setColor(UIManager.getColor("Participant.separatorColor"));
         int y = centerPanel.getY();
         g.drawLine(0, y, getWidth(), y);
      }
   }

   private void updateMe(CRParticipant me)
   {
      this.me = me;
      Icon pic;
      if (me != null)
      {
         // The annotation value is cast to Image; when it is missing, the look-and-feel default
         // icon is used.
         Image picture = (Image)me.getAnnotationValue(
               "ProfilePictureAnnotation");
         if (picture != null)
         {
            pic = scalePicture(picture, PICTURE_WIDTH, PICTURE_HEIGHT);
         }
         else
         {
            pic = UIManager.getIcon("Participant.defaultParticipantIcon");
         }
         if (showProfile)
         {
            pictureField.setIcon(pic);
         }

         // The name is set whether or not the picture is shown.
         nameLabel.setText(me.getDisplayName());
      }
      else
      {
         if (showProfile)
         {
            pictureField.setIcon(null);
         }
         nameLabel.setText(null);
      }
      // Activity display and status line both follow the new participant, including when it is
      // null.
      activityPanel.setParticipant(me);
      updateStatus();
   }

   /**
    * Priority is away, then moderator, then blank. An away value counts only if it equals Integer
    * 1, so a Long 1 or the string "1" does not match.
    */
   private void updateStatus()
   {
      if (me == null)
      {
         statusLabel.setIcon(null);
         statusLabel.setText(" "); // non-empty string forces pref size
         return;
      }

      Object away = me.getAnnotationValue("AwayAnnotation");
      if (away != null && away.equals(1))
      {
         statusLabel.setIcon(UIManager.getIcon("Participant.awayIcon"));
         statusLabel.setText(i18n.getString(StringsProperties.
               PARTICIPANT_STATUS_AWAY));
         statusLabel.setForeground(UIManager.getColor(
               "Participant.awayForeground"));
      }
      else if (me.isChair())
      {
         statusLabel.setIcon(null);
         statusLabel.setText(i18n.getString(StringsProperties.
               PARTICIPANT_STATUS_MODERATOR));
         statusLabel.setForeground(UIManager.getColor(
               "Participant.statusForeground"));
      }
      else
      {
         statusLabel.setIcon(null);
         statusLabel.setText(" "); // non-empty string forces pref size
      }
   }

   /**
    * Cover-style scaling: the larger of the two scale factors is used, so the box is filled and
    * any overflow is cropped around the center. Example: 50x100 into 25x25 gives xscale 0.5,
    * yscale 0.25, scale 0.5, drawn at 25x50 with y = (25-50)/2 = -12, so the middle 25 rows show.
    */
   private Icon scalePicture(Image picture, int width, int height)
   {
      int w = picture.getWidth(this);
      int h = picture.getHeight(this);
      float xscale = (float)width / w;
      float yscale = (float)height / h;
      float scale = Math.max(xscale, yscale);

      BufferedImage bim = new BufferedImage(width, height,
            BufferedImage.TYPE_INT_ARGB);
      Graphics2D og = bim.createGraphics();
      if (og != null)
      {
         w = (int)(w * scale);
         h = (int)(h * scale);
         int x = (width - w) / 2;
         int y = (height - h) / 2;
         og.drawImage(picture, x, y, w, h, this);
         og.dispose();
      }

      // Wait for image to load
      try
      {
         // Waits for the drawn image before wrapping it; an interrupt is ignored and the icon is
         // returned anyway.
         MediaTracker mt = new MediaTracker(this);
         mt.addImage(bim, 0);
         mt.waitForAll();
         mt.removeImage(bim, 0);
      }
      catch (InterruptedException ex)
      {
         // Ignore
      }
      return new ImageIcon(bim);
   }

   /**
    * Only fonts that are still a UIResource (look-and-feel defaults) are shrunk, so an explicitly
    * set font is kept. Float division here: 13 points gives 11.92.
    */
   private void applySmallFont(Component component)
   {
      Font f = component.getFont();
      if (f instanceof UIResource)
      {
         component.setFont(f.deriveFont(f.getSize() * 11 / 12f));
      }
   }

   /**
    * Returns the index of the first JComponent whose stored order is strictly greater than order,
    * or -1 to append. Example: orders 1 and 3 with order 2 gives 1; with order 3 it gives -1, so
    * equal orders keep insertion order. Every JComponent child must carry a Float under ORDER_KEY,
    * since it is unboxed.
    */
   public static int orderToIndex(float order, Container container)
   {
      int index = 0;
      for (Component c : container.getComponents())
      {
         if (c instanceof JComponent)
         {
            JComponent jc = (JComponent)c;
            float o = (Float)jc.getClientProperty(ORDER_KEY);
            if (o > order)
            {
               return index;
            }
         }
         index++;
      }
      return -1;
   }

   /**
    * Styles the action, stores its order, and inserts it at the sorted position, then recomputes
    * whether the center area shows.
    */
   public void addParticipantAction(JComponent c,
         float order, ParticipantsPanel.SessionCard relatedCard)
   {
      if (c instanceof AbstractButton)
      {
         AbstractButton b = (AbstractButton)c;
         b.putClientProperty("JButton.buttonType", "textured");
         b.setPreferredSize(new Dimension(27, 26));
      }

      if (c instanceof SMenuButton)
      {
         // Items already in the menu are shrunk now; items added later are handled by
         // menuListener.
         JPopupMenu m = ((SMenuButton)c).getMenu();
         m.addContainerListener(menuListener);
         for (Component mi : m.getComponents())
         {
            applySmallFont(mi);
         }
      }

      // Relate the bottom panel to the action for the poll card
      if (relatedCard == ParticipantsPanel.SessionCard.POLL)
      {
         // The action tied to the poll card becomes the one the bottom strip relates to.
         bottomPanel.setRelated(c);
      }

      // Order must be stored before orderToIndex runs on later inserts; autoboxing stores a Float,
      // which matches the cast in orderToIndex.
      c.putClientProperty(ORDER_KEY, order);
      int index = orderToIndex(order, participantPanel);
      participantPanel.add(c, participantConstraints, index);
      updateCenterPanelVisible();
      participantPanel.revalidate();
      participantPanel.repaint();
   }

   /**
    * Detaches the shared menu listener, removes the action and recomputes the center area's
    * visibility.
    */
   public void removeParticipantAction(JComponent c)
   {
      if (c instanceof SMenuButton)
      {
         JPopupMenu m = ((SMenuButton)c).getMenu();
         m.removeContainerListener(menuListener);
      }
      participantPanel.remove(c);
      updateCenterPanelVisible();
      participantPanel.revalidate();
      participantPanel.repaint();
   }

   /**
    * Center area shows when any action or room component is visible; children that are present but
    * hidden do not count.
    */
   private void updateCenterPanelVisible()
   {
      boolean vis = false;
      for (Component c : participantPanel.getComponents())
      {
         if (c.isVisible())
         {
            vis = true;
            break;
         }
      }
      if (!vis)
      {
         for (Component c : roomPanel.getComponents())
         {
            if (c.isVisible())
            {
               vis = true;
               break;
            }
         }
      }
      centerPanel.setVisible(vis);
   }

   public void setShowingAllPermissions(boolean showingAllPermissions)
   {
      // Both the sort mode and the full-permission view follow the same flag.
      activityPanel.setSortedLogically(showingAllPermissions);
      activityPanel.setShowingAllPermissions(showingAllPermissions);
   }

   public void setRoomName(String roomName)
   {
      // null clears the text; toUpperCase uses the default locale.
      roomsButton.setText(roomName != null ? roomName.toUpperCase() : null);
      updateRoomsButton();
   }

   /**
    * Example: a menu holding only separators and text "LOBBY" gives a visible but flat,
    * unfocusable button without an arrow, acting as a label; with empty text it is hidden.
    */
   private void updateRoomsButton()
   {
      // See if there's any non-separator items in the menu
      boolean hasItems = false;
      for (Component c : roomsButton.getMenu().getComponents())
      {
         if (!(c instanceof JSeparator) && c.isVisible())
         {
            hasItems = true;
            break;
         }
      }

      // If no menu items, but already have some text, keep button visible so
      // text stays visible
      boolean visible = hasItems;
      if (!hasItems)
      {
         String text = roomsButton.getText();
         visible = text != null && text.length() != 0;
      }
      roomsButton.setVisible(visible);

      // Only enable focus (keyboard access) if it actually shows the menu button
      roomsButton.setFocusable(hasItems);
      roomsButton.setBorderPainted(hasItems);
      roomsButton.setContentAreaFilled(hasItems);
      roomsButton.setArrowPainted(hasItems);

      updateCenterPanelVisible();
      roomPanel.revalidate();
      roomPanel.repaint();
   }

   /**
    * Returns the live menu; adding or removing items fires the listeners that update the button.
    */
   public JPopupMenu getRoomsMenu()
   {
      return roomsButton.getMenu();
   }

   /**
    * No-op for any card key that has no Card.
    */
   public void addSessionDisplay(JComponent component,
         ParticipantsPanel.SessionCard card)
   {
      Card c = sessionPanel.getCard(card);
      if (c != null)
         c.addDisplayComponent(component);
   }

   public void removeSessionDisplay(JComponent component,
         ParticipantsPanel.SessionCard card)
   {
      Card c = sessionPanel.getCard(card);
      if (c != null)
         c.removeDisplayComponent(component);
   }

   public void addSessionAction(AbstractButton action,
         ParticipantsPanel.SessionCard card)
   {
      Card c = sessionPanel.getCard(card);
      if (c != null)
         c.addAction(action);
   }

   public void removeSessionAction(AbstractButton action,
         ParticipantsPanel.SessionCard card)
   {
      Card c = sessionPanel.getCard(card);
      if (c != null)
         c.removeAction(action);
   }

   /**
    * CardLayout keyed by String.valueOf of the card key; a blank "none" component is shown when no
    * card is selected.
    */
   private class CardPanel extends JComponent
   {
      private CardLayout layout;
      private Map<ParticipantsPanel.SessionCard, Card> cards =
            new HashMap<ParticipantsPanel.SessionCard, Card>();

      /**
       * Reacts to the displayable change of any registered card by showing the bottom strip and
       * switching the center border.
       */
      private PropertyChangeListener cardListener = new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent e)
         {
            boolean displayable = (Boolean)e.getNewValue();
            bottomPanel.setVisible(displayable);
            centerPanel.setBorder(displayable ? CENTER_WITH_BOTTOM_BORDER : CENTER_BORDER);
         }
      };

      public CardPanel()
      {
         layout = new CardLayout();
         setLayout(layout);
         add(new JComponent() {}, "none");
      }

      public void setCard(ParticipantsPanel.SessionCard card)
      {
         // null selects the blank "none" card.
         layout.show(this, card != null ? String.valueOf(card) : "none");
      }

      @Override
      protected void addImpl(Component c, Object constraints, int index)
      {
         // CardLayout needs a String name; the original key is kept to
         // track added cards.
         super.addImpl(c, String.valueOf(constraints), index);

         // Only Card components added under a SessionCard key are tracked and listened to; the
         // blank "none" component is not.
         if (constraints instanceof ParticipantsPanel.SessionCard &&
               c instanceof Card)
         {
            Card card = (Card)c;
            card.addPropertyChangeListener("displayable", cardListener);
            cards.put((ParticipantsPanel.SessionCard)constraints, card);
         }
      }

      /**
       * Detaches cardListener before removal; an index at or beyond the component count is
       * ignored.
       */
      @Override
      public void remove(int index)
      {
         if (index < getComponentCount())
         {
            Component c = getComponent(index);
            if (c instanceof Card)
            {
               Card card = (Card)c;
               card.removePropertyChangeListener("displayable", cardListener);
            }
            super.remove(index);
         }
      }

      public Card getCard(ParticipantsPanel.SessionCard card)
      {
         return cards.get(card);
      }
   }

   /**
    * Display components fill the center and actions sit on the right. displayable is true while
    * any of them is visible, and each change is fired as a "displayable" property change.
    */
   private static class Card extends JComponent
   {
      private JPanel displayPanel;
      private GridBagConstraints displayConstraints;

      private JPanel actionPanel;
      private GridBagConstraints actionConstraints;

      private boolean displayable;
      /**
       * Shared by every child, so showing or hiding any of them recomputes displayable.
       */
      private ComponentListener componentListener;

      private Font font;
      private Font underlineFont;
      private MouseListener hoverListener;

      public Card()
      {
         setLayout(new BorderLayout());
         displayPanel = new JPanel(new GridBagLayout());
         displayPanel.setOpaque(false);
         add(displayPanel, BorderLayout.CENTER);
         displayConstraints = new GridBagConstraints();
         displayConstraints.insets.left = 6;
         displayConstraints.insets.right = 6;

         actionPanel = new JPanel(new GridBagLayout());
         actionPanel.setOpaque(false);
         add(actionPanel, BorderLayout.EAST);
         actionConstraints = new GridBagConstraints();
         actionConstraints.insets.left = 4;
         actionConstraints.insets.right = 4;

         componentListener = new ComponentAdapter()
         {
            @Override
            public void componentShown(ComponentEvent e)
            {
               updateDisplayable(true);
            }

            @Override
            public void componentHidden(ComponentEvent e)
            {
               updateDisplayable(false);
            }
         };

         Font f = UIManager.getFont("Button.font");
         // Plain font at 11/12 of the button font; the underlined variant swaps in on hover so
         // actions read like links.
         font = f.deriveFont(Font.PLAIN, (f.getSize() * 11f / 12f));
         Map<TextAttribute, Object> attrs = new HashMap<TextAttribute, Object>();
         attrs.put(TextAttribute.INPUT_METHOD_UNDERLINE,
               TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
         underlineFont = font.deriveFont(attrs);
         hoverListener = new MouseAdapter()
         {
            @Override
            public void mouseEntered(MouseEvent e)
            {
               e.getComponent().setFont(underlineFont);
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
               e.getComponent().setFont(font);
            }
         };
      }

      public void addDisplayComponent(JComponent component)
      {
         component.setFont(font);
         displayPanel.add(component, displayConstraints);
         displayPanel.revalidate();

         component.addComponentListener(componentListener);
         // An already visible component fires no componentShown event, so displayable is set here.
         if (component.isVisible())
            updateDisplayable(true);
      }

      public void removeDisplayComponent(JComponent component)
      {
         displayPanel.remove(component);
         component.removeComponentListener(componentListener);
         // The component is removed first, so the rescan in updateDisplayable no longer counts it.
         if (component.isVisible())
            updateDisplayable(false);
      }

      public void addAction(AbstractButton action)
      {
         action.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
         action.setContentAreaFilled(false);
         action.setFont(font);
         action.addMouseListener(hoverListener);
         actionPanel.add(action, actionConstraints);
         actionPanel.revalidate();

         action.addComponentListener(componentListener);
         // Same reasoning as for display components: an already visible action fires no
         // componentShown event.
         if (action.isVisible())
            updateDisplayable(true);
      }

      public void removeAction(AbstractButton action)
      {
         action.removeMouseListener(hoverListener);
         actionPanel.remove(action);
         action.removeComponentListener(componentListener);
         if (action.isVisible())
            updateDisplayable(false);
      }

      /**
       * A shown component makes the card displayable at once; a hidden one triggers a rescan of
       * both panels for any remaining visible child.
       */
      private void updateDisplayable(boolean componentShown)
      {
         if (componentShown)
         {
            setDisplayable(true);
         }
         else
         {
            boolean disp = false;

            for (Component c : displayPanel.getComponents())
            {
               if (c.isVisible())
               {
                  disp = true;
                  break;
               }
            }
            if (!disp)
            {
               for (Component c : actionPanel.getComponents())
               {
                  if (c.isVisible())
                  {
                     disp = true;
                     break;
                  }
               }
            }
            setDisplayable(disp);
         }
      }

      private void setDisplayable(boolean displayable)
      {
         boolean old = this.displayable;
         this.displayable = displayable;
         // Equal old and new values fire nothing, so cardListener runs only on a real change.
         firePropertyChange("displayable", old, displayable);
      }
   }

   // Focus the first button placed directly in the center panel

   protected void requestFirstFocus()
   {
      // Follows centerPanel's component order and stops after the first JButton; nothing happens
      // if there is none.
      for (Component c : centerPanel.getComponents())
      {
         if (c instanceof JButton)
         {
            c.requestFocus();
            break;
         }
      }
   }
}
