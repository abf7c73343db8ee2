/*
 * Renders one participant row of a list as a reusable GridBag panel. prepare() loads one
 * participant's state into the labels, and the list then paints the component. That state covers
 * selection, room membership, device type, hand raise, reaction, away status and moderator role.
 * paintComponent draws the background, room borders and separator, and caches the activity panel's
 * bounds and labels per row index. getActivityToolTipText later hit-tests against that cache
 * without rendering again. The bounds getters apply child offsets from the most recent layout to a
 * requested row's cell, and PictureIcon scales profile pictures to 25 by 25 and overlays a
 * hand-raised mark.
 */
package com.dormelio.classroom.swing.participant;

import com.dormelio.classroom.swing.components.SBadge;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Renderer for the participants list.
 */
class ParticipantRenderer extends ParticipantList.Renderer implements Accessible {
   // I18n

   private I18n i18n = I18n.create(this);
   /**
    * Shared by pictureLabel; prepare updates its picture and hand flag while showProfile is set,
    * and it reads them on each paint.
    */
   private PictureIcon pictureIcon;
   private JLabel pictureLabel;
   // Components referenced by this class

   private JLabel nameLabel;
   /**
    * Shown only for rows with options that are hovered or pressed; its icon is switched in
    * doLayout.
    */
   private JLabel optionsLabel;
   private JLabel deviceLabel;
   private JLabel statusLabel;
   /**
    * Reused for every row as the status icon that shows the raised-hand count.
    */
   private SBadge statusBadge = new SBadge();
   private ActivityDisplay activityPanel;
   /**
    * Keyed by the integer value of the EmoticonAnnotation; unknown codes are ignored by prepare
    * and fall through to the next status case.
    */
   private HashMap<Integer, ReactionAttributes> reactionMap =
            new HashMap<Integer, ReactionAttributes>();
   private Font participantFont;
   private Font moderatorFont;
   private Font statusFont;
   // Prepared state

   private JList list;
   /**
    * Zero-based list row of the participant being rendered; it keys the tooltip caches and appears
    * in the accessible description.
    */
   private int index;
   private boolean selected;
   private CRParticipant participant;
   /**
    * Together with hoverLocation, decides in doLayout whether the options icon is drawn pressed.
    */
   private boolean pressed;
   private Point hoverLocation;
   private boolean inMyRoom;
   private boolean inMainRoom;
   /**
    * Neither this flag nor topSeparator is reset by prepare, so each keeps its value across rows
    * until its setter is called again.
    */
   private boolean lastInRoom;
   private boolean topSeparator = false;
   private boolean showProfile = true;
   /**
    * Kept as a field because the picture label is added to the layout only later, in showProfile.
    */
   private GridBagConstraints gbcPictureLabel;

   /* A map of rectangles in the row coordinate system that reflect where the activity labels are located within a
      cell. Used for tooltip display. */
   private Map<Integer, Rectangle> activityBoundsMap = new HashMap<Integer, Rectangle>();
   /**
    * Parallel to activityBoundsMap: the bounds locate the activity panel and these labels supply
    * the per-icon tooltips.
    */
   private Map<Integer, Collection<JLabel>> activityLabelsMap =
            new HashMap<Integer, Collection<JLabel>>();

   /**
    * Constructor.
    */
   public ParticipantRenderer() {
      setLayout(new GridBagLayout());

      // Init lists of states and icons
      reactionMap.put(1, new ReactionAttributes(i18n
               .getString(StringsProperties.PARTICIPANT_STATUS_SMILEYFACE),
               "React.smilingIcon"));
      reactionMap.put(2, new ReactionAttributes(
               i18n.getString(StringsProperties.PARTICIPANT_STATUS_LAUGHTER),
               "React.laughterIcon"));
      reactionMap.put(3, new ReactionAttributes(
               i18n.getString(StringsProperties.PARTICIPANT_STATUS_APPLAUSE),
               "React.applauseIcon"));
      reactionMap.put(4, new ReactionAttributes(
               i18n.getString(StringsProperties.PARTICIPANT_STATUS_CONFUSED),
               "React.confusionIcon"));
      reactionMap.put(5, new ReactionAttributes(
               i18n.getString(StringsProperties.PARTICIPANT_STATUS_APPROVE),
               "React.approvalIcon"));
      reactionMap.put(6, new ReactionAttributes(
               i18n.getString(StringsProperties.PARTICIPANT_STATUS_DISAPPROVE),
               "React.disapprovalIcon"));
      // Insertion order is irrelevant in a HashMap; code 8 maps to faster and 7 to slower.
      reactionMap.put(8, new ReactionAttributes(
               i18n.getString(StringsProperties.PARTICIPANT_STATUS_FASTER),
               "React.fasterIcon"));
      reactionMap.put(7, new ReactionAttributes(
               i18n.getString(StringsProperties.PARTICIPANT_STATUS_SLOWER),
               "React.slowerIcon"));

      // Init participant fonts
      participantFont = UIManager.getFont("List.font");
      moderatorFont = participantFont.deriveFont(Font.BOLD);
      // Status text is eleven twelfths of the list font, for example a 12 point list font gives an
      // 11 point status font.
      statusFont = participantFont.deriveFont((participantFont.getSize()
               * 11.0f / 12.0f));

      // Add components
      gbcPictureLabel = new GridBagConstraints();
      gbcPictureLabel.gridy = 0;
      gbcPictureLabel.insets.top = 0;
      gbcPictureLabel.gridwidth = 1;
      gbcPictureLabel.weighty = 1.0d;
      // The picture spans two grid rows in column 0, so the name line and the status line stack
      // beside it; weighty 1 lets it take the vertical slack.
      gbcPictureLabel.gridheight = 2;
      gbcPictureLabel.gridx = 0;
      gbcPictureLabel.weightx = 0.0f;
      gbcPictureLabel.anchor = GridBagConstraints.NORTHWEST;
      gbcPictureLabel.insets.left = 2;

      pictureIcon = new PictureIcon(this);
      pictureLabel = new JLabel(pictureIcon);

      GridBagConstraints gbcNameLabel = new GridBagConstraints();
      gbcNameLabel.insets.top = 0;
      gbcNameLabel.gridwidth = 1;
      gbcNameLabel.weighty = 0.0d;
      gbcNameLabel.gridheight = 1;
      gbcNameLabel.gridx = 1;
      // Only the name column has horizontal weight, so it absorbs all extra width and pushes the
      // options, device and activity columns to the right edge.
      gbcNameLabel.weightx = 1.0f;
      gbcNameLabel.anchor = GridBagConstraints.NORTHWEST;
      gbcNameLabel.insets.left = 6;
      nameLabel = new JLabel();
      add(nameLabel, gbcNameLabel);

      GridBagConstraints gbcOptionsLabel = new GridBagConstraints();
      gbcOptionsLabel.insets.top = 0;
      gbcOptionsLabel.gridwidth = 1;
      gbcOptionsLabel.weighty = 0.0d;
      gbcOptionsLabel.gridheight = 1;
      gbcOptionsLabel.gridx = 2;
      gbcOptionsLabel.weightx = 0.0f;
      gbcOptionsLabel.anchor = GridBagConstraints.NORTHEAST;
      gbcOptionsLabel.insets.left = 6;
      optionsLabel = new JLabel();
      optionsLabel.setIcon(UIManager.getIcon("SideBar.optionsIcon"));
      add(optionsLabel, gbcOptionsLabel);

      GridBagConstraints gbcDeviceLabel = new GridBagConstraints();
      gbcDeviceLabel.insets.top = 0;
      gbcDeviceLabel.gridwidth = 1;
      gbcDeviceLabel.weighty = 0.0d;
      gbcDeviceLabel.weightx = 0.0f;
      gbcDeviceLabel.gridheight = 1;
      gbcDeviceLabel.anchor = GridBagConstraints.NORTHEAST;
      gbcDeviceLabel.gridx = 3;
      gbcDeviceLabel.insets.left = 0;
      deviceLabel = new JLabel();
      add(deviceLabel, gbcDeviceLabel);

      GridBagConstraints gbcActivityPanel = new GridBagConstraints();
      gbcActivityPanel.gridwidth = 1;
      gbcActivityPanel.weighty = 0.0d;
      gbcActivityPanel.gridheight = 1;
      gbcActivityPanel.weightx = 0.0f;
      gbcActivityPanel.gridx = 4;
      gbcActivityPanel.weightx = 0.0f;
      gbcActivityPanel.anchor = GridBagConstraints.NORTHEAST;
      gbcActivityPanel.insets.left = 0;
      gbcActivityPanel.insets.top = 2;
      gbcActivityPanel.insets.right = 2;
      activityPanel = new ActivityDisplay();
      // Poll status display is on from construction onward; nothing in this renderer turns it off.
      activityPanel.setShowingPoll(true); // Note: default to showing poll status
      add(activityPanel, gbcActivityPanel);

      GridBagConstraints gbcStatusLabel = new GridBagConstraints();
      gbcStatusLabel.gridwidth = 1;
      gbcStatusLabel.weighty = 0.0d;
      gbcStatusLabel.gridheight = 1;
      gbcStatusLabel.insets.top = 0;
      gbcStatusLabel.insets.right = 0;
      gbcStatusLabel.gridy = 1;
      // Overrides the earlier top inset of 0, pulling the status line up one pixel toward the
      // name.
      gbcStatusLabel.insets.top = -1;
      // Overrides the earlier width of 1 so the status text spans columns 1 to 3, under the name,
      // options and device cells.
      gbcStatusLabel.gridwidth = 3;
      gbcStatusLabel.gridx = 1;
      gbcStatusLabel.weightx = 1.0f;
      gbcStatusLabel.anchor = GridBagConstraints.NORTHWEST;
      gbcStatusLabel.insets.left = 6;
      statusLabel = new JLabel();
      statusLabel.setFont(statusFont);
      add(statusLabel, gbcStatusLabel);
   }

   /**
    * The picture label is not part of the layout until this is called, which also puts column 0 in
    * use.
    */
   protected void showProfile() {
      showProfile = true;

      add(pictureLabel, gbcPictureLabel);
   }

   /* (non-Javadoc)
    * @see javax.swing.JComponent#doLayout() */
   @Override
   public void doLayout() {
      super.doLayout();
      Rectangle b = optionsLabel.getBounds();
      // The options bounds are converted into the parent's coordinates, the space in which
      // hoverLocation is compared.
      b = SwingUtilities.convertRectangle(this, b, getParent());
      // Because && binds tighter than ||, a pressed row always gets the pressed icon, while
      // hovering does so only when the point lies inside the options label.
      if (pressed || (hoverLocation != null) && b.contains(hoverLocation)) {
         optionsLabel.setIcon(UIManager.getIcon("SideBar.optionsPressedIcon"));
      } else {
         optionsLabel.setIcon(UIManager.getIcon("SideBar.optionsIcon"));
      }
   }

   /**
    * Paints the row background, the room borders and the optional top separator, and caches the activity tool tip
    * information for the row.
    */
   @Override
   protected void paintComponent(Graphics g) {
      // Fill the background. This must be done manually.
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());

      // Draw left and right borders for rows not selected and not in the
      // main room.

      if (!selected && !inMainRoom) {
         // Insets come from the compound border set in prepare; an unfocused row has left, right
         // and bottom insets of 5, 5 and 2.
         Dimension s = getSize();
         Insets ins = getInsets();

         if (inMyRoom) {
            g.setColor(UIManager.getColor("Participant.currentRoomBackground"));
         } else {
            g.setColor(UIManager.getColor("Participant.roomBackground"));
         }

         int sideDepth = s.height;
         // For the last row of a room a bottom line closes the box, and the side lines stop at it;
         // with height 40 and a bottom inset of 2, the line is drawn at y 38.
         if (lastInRoom) {
            int bot = s.height - ins.bottom;

            g.drawLine(ins.left, bot, s.width - ins.right, bot);
            sideDepth = bot;
         }

         g.drawLine(ins.left, 0, ins.left, sideDepth);
         g.drawLine(s.width - ins.right, 0, s.width - ins.right, sideDepth);
      }

      // Cache tool tip information.

      activityBoundsMap.put(index, activityPanel.getBounds());
      // Stored under the current row index; the activity panel's bounds are relative to this
      // renderer, so the cache holds row coordinates.
      activityLabelsMap.put(index, activityPanel.getActivityLabels());

      if (topSeparator) {
         int y = 0;

         g.setColor(UIManager.getColor("Participant.separatorColor"));
         // The separator runs along the top edge, 5 pixels in from each side.
         g.drawLine(5, y, getWidth() - 5, y);
      }
   }

   /**
    * Updates the accessible name and description to reflect the appearance of the row: selection and current position.
    * 
    * @param selected
    *           flag indicating whether or not the row is being rendered as selected.
    */
   private void updateAccessibleInformation(boolean selected) {
      // Reads the status label text, so this must run after prepare has set the status for the
      // row.
      String participantName = participant.getDisplayName();
      String currentPosition = Integer.toString(index);
      String axName = i18n.getString(
               StringsProperties.PARTICIPANT_AX_NAME,
               new Object[] { participantName, statusLabel.getText() });
      // The position is the zero-based list index, so the first row is described as position 0.
      String axDesc = i18n.getString(
               StringsProperties.PARTICIPANT_AX_DESC,
               new Object[] { currentPosition, participantName });

      AccessibleContext ax = getAccessibleContext();
      ax.setAccessibleName(axName);
      ax.setAccessibleDescription(axDesc);
   }

   /* (non-Javadoc)
    * @see java.awt.Component#getAccessibleContext() */
   @Override
   public AccessibleContext getAccessibleContext() {
      // Created on first request and kept in JComponent's accessibleContext field for later calls.
      if (accessibleContext == null) {
         accessibleContext = new AccessibleParticipantRenderer();
      }
      return accessibleContext;
   }

   public void drawTopSeparator(boolean value) {
      topSeparator = value;
   }

   public void setAsLastInRoom(boolean value) {
      lastInRoom = value;
   }

   // ParticipantList.Renderer implementation

   @Override
   public void prepare(
      JList list,
      Object value,
      int index,
      boolean selected,
      boolean focused,
      boolean hovered,
      boolean pressed,
      Point hoverLocation,
      boolean hasOptions) {
      // Clear tool tip cache on first row
      if (index == 0) {
         // The caches are emptied only when row 0 is prepared; if a repaint starts at another row,
         // entries from earlier passes stay in place.
         activityBoundsMap.clear();
         activityLabelsMap.clear();
      }

      this.list = list;
      this.index = index;
      this.selected = selected;
      // The list value must be a CRParticipant, or the cast throws ClassCastException.
      participant = (CRParticipant) value;
      this.pressed = pressed;
      this.hoverLocation = hoverLocation;

      CRParticipant me = participant.getSession().getMe();
      CRRoom room = participant.getRoom();
      // Room references are compared directly, so a participant with no room matches the local
      // user when the user also has no room.
      inMyRoom = (me != null) && (room == me.getRoom());
      // A participant without a room is treated as outside the main room, so paintComponent draws
      // room borders for it.
      inMainRoom = room != null ? room.isMain() : false;

      // Must follow the assignment of participant, which setDeviceIcon reads.
      setDeviceIcon();

      // Check for right-to-left display of text.
      ComponentOrientation orientation = list.getComponentOrientation();
      // Orientation is copied from the list so right-to-left text lays out correctly in the
      // picture, name and status labels.
      setComponentOrientation(orientation);
      pictureLabel.setComponentOrientation(orientation);
      nameLabel.setComponentOrientation(orientation);
      statusLabel.setComponentOrientation(orientation);

      if (selected) {
         setBackground(list.getSelectionBackground());
         Color c = list.getSelectionForeground();
         nameLabel.setForeground(c);
         statusLabel.setForeground(c);
      } else {
         int indexInRoom = index;

         if ((room != null) && !room.isMain()) {
            ParticipantListModel m =
                     (ParticipantListModel) list.getModel();
            // Inside a non-main room the stripe parity counts from the room's own row; with the
            // room at row 4 and the participant at row 5, indexInRoom is 0 and gets the alternate
            // background.
            indexInRoom = m.rowOf(participant) - m.rowOf(room) - 1;
         } else if (!participant.isChair()) {
         }
         // Even positions use the alternate background, odd positions the list background.
         boolean alt = ((indexInRoom) % 2) == 0;
         setBackground(alt ? UIManager
                  .getColor("Participant.alternateBackground") : list
                  .getBackground());
         nameLabel.setForeground(UIManager
                  .getColor("Participant.nameForeground"));
         statusLabel.setForeground(UIManager
                  .getColor("Participant.statusForeground"));
      }

      Image pic = null;
      int hand = 0;
      Object handAnnotation =
               participant.getAnnotationValue("HandRaiseAnnotation");

      // A missing or non-numeric hand annotation counts as 0, meaning no raised hand.
      if (handAnnotation instanceof Number) {
         hand = ((Number) handAnnotation).intValue();
      }

      // Without showProfile the PictureIcon keeps whatever picture and hand flag the last such row
      // gave it.
      if (showProfile) {
         Object profileAnnotation =
                  participant.getAnnotationValue("ProfilePictureAnnotation");

         if (profileAnnotation instanceof Image) {
            pic = (Image) profileAnnotation;
         }

         // A null picture makes PictureIcon paint the default participant icon.
         pictureIcon.setPicture(pic);
         pictureIcon.setHandRaised(hand != 0);
      }
      nameLabel.setText(participant.getDisplayName());
      nameLabel.setFont(participant.isChair() ? moderatorFont
               : participantFont);
      optionsLabel.setVisible(hasOptions && (pressed || hovered));

      // Both casts require these annotations to be Integer or absent.
      Integer reaction =
               ((Integer) participant.getAnnotationValue("EmoticonAnnotation"));
      Integer away =
               ((Integer) participant.getAnnotationValue("AwayAnnotation"));

      // Status priority is a known reaction, then away when the value is 1, then a raised hand,
      // then the moderator label, then the local user label, then empty text.
      if ((reaction != null) && reactionMap.containsKey(reaction)) {
         ReactionAttributes r = reactionMap.get(reaction);
         statusLabel.setIcon(r.getIcon());
         statusLabel.setText(r.getDisplayName());
      } else if ((away != null) && (away.intValue() == 1)) {
         statusLabel.setIcon(UIManager.getIcon("Participant.awayIcon"));
         statusLabel.setText(i18n
                  .getString(StringsProperties.PARTICIPANT_STATUS_AWAY));

         // The away colour is skipped for selected rows so the selection foreground set above
         // stays.
         if (!selected) {
            statusLabel.setForeground(UIManager
                     .getColor("Participant.awayForeground"));
         }
      } else if (hand != 0) {
         // The badge shows the hand value as text, so a value of 3 shows "3".
         statusBadge.setText(String.valueOf(hand));
         statusLabel.setIcon(statusBadge);
         statusLabel.setText(" ");
      } else if (participant.isChair()) {
         statusLabel.setIcon(null);
         if (participant.isMe()) {
            statusLabel.setText(i18n
                     .getString(StringsProperties.PARTICIPANT_STATUS_MODERATOR)
                     + " "
                     + i18n
                              .getString(StringsProperties.PARTICIPANT_STATUS_ME));
         } else {
            statusLabel.setText(i18n
                     .getString(StringsProperties.PARTICIPANT_STATUS_MODERATOR));
         }
      } else {
         statusLabel.setIcon(null);
         if (participant.isMe()) {
            statusLabel.setText(i18n
                     .getString(StringsProperties.PARTICIPANT_STATUS_ME));
         } else {
            statusLabel.setText("");
         }

      }

      // Labels follow the list's enabled state so a disabled list renders all rows greyed.
      boolean en = list.isEnabled();
      pictureLabel.setEnabled(en);
      nameLabel.setEnabled(en);
      optionsLabel.setEnabled(en);
      statusLabel.setEnabled(en);

      Border b = null;

      if (focused) {
         // Selected focused rows prefer the selected-focus border and fall back to the plain focus
         // border when the look and feel defines none.
         if (selected) {
            b = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
         }
         if (b == null) {
            b = UIManager.getBorder("List.focusCellHighlightBorder");
         }
      } else {
         // Unfocused rows get a 1 pixel empty border in place of the focus border.
         b = BorderFactory.createEmptyBorder(1, 1, 1, 1);
      }
      // The inner 1, 4, 1, 4 padding adds to the outer border, giving the insets that
      // paintComponent uses for the room lines.
      setBorder(BorderFactory.createCompoundBorder(b, BorderFactory
               .createEmptyBorder(1, 4, 1, 4)));

      // Update activity display.
      activityPanel.setParticipant(participant);

      // Called last so the accessible name includes the status text chosen above.
      updateAccessibleInformation(selected);
   }

   @Override
   public Rectangle getOptionsBounds(int row) {
      // Needs a prior prepare so that list is set; the label's offset inside a row comes from the
      // last layout and is moved to the requested row's cell origin.
      Rectangle rb = list.getCellBounds(row, row);
      Rectangle b = optionsLabel.getBounds();
      b.translate(rb.x, rb.y);

      return b;
   }

   @Override
   Rectangle getDeviceBounds(int row) {
      // Works like getOptionsBounds: the device label's offset from the last layout is moved to
      // the requested row's cell.
      Rectangle rb = list.getCellBounds(row, row);
      Rectangle b = deviceLabel.getBounds();
      b.translate(rb.x, rb.y);
      return b;
   }

   @Override
   public String getActivityToolTipText(int row, Point point) {
      String tooltip = null;

      // Before the first prepare there is no list to supply cell bounds, so no tooltip is
      // returned.
      if (list == null) {
         return tooltip;
      }

      Rectangle rb = list.getCellBounds(row, row);
      Rectangle b = activityBoundsMap.get(row);

      // A row with no cached bounds has not been painted since the last clear, so no tooltip
      // applies.
      if (b == null) {
         return tooltip;
      }
      // Translate a copy so the cached bounds stay in row coordinates.
      b = new Rectangle(b);
      b.translate(rb.x, rb.y);

      Collection<JLabel> labels = activityLabelsMap.get(row);

      if (labels != null) {
         for (JLabel label : labels) {
            Rectangle b2 = label.getBounds();
            // Label bounds are relative to the activity panel, so the panel's list-space origin is
            // added; with the cell at y 80, the panel at (200, 4) and a label at (10, 0), the
            // label is tested at (210, 84).
            b2.translate(b.x, b.y);

            if (b2.contains(point)) {
               // The first label whose bounds contain the point supplies the tooltip; point must
               // be in list coordinates.
               return label.getToolTipText();
            }
         }
      }

      return tooltip;
   }

   @Override
   public Rectangle getExpandBounds(int row) {
      // This renderer has no expand control, so it reports no region.
      return null;
   }

   private void setDeviceIcon() {
      // With no room the device icon is not touched and keeps the previous row's value.
      if (participant.getRoom() != null) {
         String typeID = participant.getDeviceType();
         if (typeID != null && typeID.length() > 0 && typeID.charAt(0) == 'M') {
            if (typeID.charAt(1) == 'i' || typeID.charAt(1) == 'a') {
               deviceLabel.setIcon(UIManager
                        .getIcon("SideBar.deviceIconMobile"));
            } else if (typeID.charAt(1) == 'I' || typeID.charAt(1) == 'A') {
               deviceLabel.setIcon(UIManager
                        .getIcon("SideBar.deviceIconTablet"));
            }
         } else {
            deviceLabel.setIcon(null);
         }
      }
   }

   // Nested classes

   private static class ReactionAttributes {
      private String displayName; // tooltip
      private String iconName; // resource
      private Icon icon;

      /**
       * Constructor.
       * 
       * @param displayName
       *           the string describing the reaction
       * @param iconName
       *           the resource name of the icon to show for the reaction
       */
      public ReactionAttributes(String displayName, String iconName) {
         this.displayName = displayName;
         this.iconName = iconName;
      }

      public String getDisplayName() {
         return displayName;
      }

      /**
       * The icon is looked up once and cached; if the lookup returns null, it is retried on the
       * next call.
       */
      public synchronized Icon getIcon() {
         if (icon == null) {
            icon = UIManager.getIcon(iconName);
         }

         return icon;
      }
   }

   /**
    * The PictureIcon class renders the participant's picture. It also indicates hand raise status with a decorative
    * icon.
    * 
    */
   private static class PictureIcon implements Icon {
      /**
       * The picture area is a fixed 25 by 25 square, reported as the icon size whether or not a
       * picture is set.
       */
      private static final int PICTURE_WIDTH = 25;
      private static final int PICTURE_HEIGHT = 25;

      /**
       * The renderer passed in, used for image size queries, drawing and the MediaTracker.
       */
      private Component observer;
      private MediaTracker tracker;
      /**
       * IDs for the MediaTracker wrap back to 0 on reaching Integer.MAX_VALUE.
       */
      private int nextID = 0;
      private Image picture;
      private boolean handRaised;

      public PictureIcon(Component observer) {
         this.observer = observer;
         this.tracker = new MediaTracker(observer);
      }

      public void setPicture(Image picture) {
         this.picture = picture;
      }

      public void setHandRaised(boolean handRaised) {
         this.handRaised = handRaised;
      }

      private Icon scalePicture(Image picture) {
         int w = picture.getWidth(observer);
         int h = picture.getHeight(observer);

         // Use the image as-is if it is already sized appropriately.
         if ((w == PICTURE_WIDTH) && (h == PICTURE_HEIGHT)) {
            return new ImageIcon(picture);
         }

         // Scale the image to fill the space completely.
         float xscale = ((float) PICTURE_WIDTH) / ((float) w);
         float yscale = ((float) PICTURE_HEIGHT) / ((float) h);
         // The larger scale factor makes the image cover the square and crops the overflow; a 50
         // by 100 image scales by 0.5 to 25 by 50 at y -12, losing 12 rows at the top and 13 at
         // the bottom.
         float scale = Math.max(xscale, yscale);

         // Create destination image.
         BufferedImage bim =
                  new BufferedImage(PICTURE_WIDTH, PICTURE_HEIGHT,
                           BufferedImage.TYPE_INT_ARGB);

         // Draw image to destination image, scaling it to fill the
         // picture buffer completely.
         Graphics2D graphics = bim.createGraphics();
         if (graphics != null) {
            w = (int) (w * scale);
            h = (int) (h * scale);
            // Negative offsets centre the oversized scaled image, so the square crops it evenly.
            int x = (PICTURE_WIDTH - w) / 2;
            int y = (PICTURE_HEIGHT - h) / 2;

            graphics.drawImage(picture, x, y, w, h, observer);
            graphics.dispose();
         }

         // Wait for the image to be entirely loaded.
         int id = nextID;
         nextID++;
         if (nextID == Integer.MAX_VALUE) {
            nextID = 0;
         }

         // Blocks until the drawn buffer is complete; an interrupt stops the wait, yet the icon is
         // still built from whatever was drawn.
         try {
            tracker.addImage(bim, id);
            tracker.waitForID(id);
         } catch (InterruptedException ex) {
            // Simply cancel the loading if interrupted.
         } finally {
            // The buffer is removed from the tracker in every case so the tracker does not hold on
            // to it.
            tracker.removeImage(bim, id);
         }
         return new ImageIcon(bim);
      }

      @Override
      public int getIconWidth() {
         return PICTURE_WIDTH;
      }

      @Override
      public int getIconHeight() {
         return PICTURE_HEIGHT;
      }

      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
         // Get picture icon, or the default icon if no picture is specified.
         Icon pic;
         if (picture != null) {
            // A new scaled copy is built on every paint; nothing is cached between calls.
            pic = scalePicture(picture);
         } else {
            pic =
                     UIManager.getIcon("Participant.defaultParticipantIcon");
         }

         // Paint icon.
         pic.paintIcon(c, g, x, y);

         // Add a hand raised icon decoration, if needed.
         if (handRaised) {
            Icon ic = UIManager.getIcon("Participant.handRaisedIcon");
            if (ic != null) {
               // The hand mark is placed in the bottom-right corner of the picture; a 10 by 10
               // mark is drawn at an offset of 15, 15.
               x += PICTURE_WIDTH - ic.getIconWidth();
               y += PICTURE_HEIGHT - ic.getIconHeight();
               ic.paintIcon(c, g, x, y);
            }
         }
      }
   }

   // Accessibility Support

   /**
    * This class provides support for accessiblity.
    */
   private class AccessibleParticipantRenderer extends
            JComponent.AccessibleJComponent {
      // No additional state besides what is already managed by JComponent.
      // We will not worry about adding/removing additional state change
      // listeners since we are just taking snapshots of the various state
      // properties when requested.

      /**
       * Creates a new instance.
       */
      private AccessibleParticipantRenderer() {
         // Adds no state of its own; every accessible property comes from the renderer's current
         // values.
         super();
      }

      @Override
      public AccessibleRole getAccessibleRole() {
         // The row is exposed to assistive technology as a panel.
         return AccessibleRole.PANEL;
      }
   }
}
