/*
 * Renders a room row of the participant list as one panel holding the room name with its expand
 * icon, an options icon, and an activity display that is filled only for collapsed rooms. The list
 * calls prepare for each row, which stores that row's list, index, selection, press and hover
 * state in fields that doLayout, paint and the bounds queries then read, so those queries reflect
 * the row prepared most recently. paintComponent records the activity panel's bounds and labels
 * under the current row index, and getActivityToolTipText later hit-tests a point against these
 * records. Preparing row 0 clears both records, so each pass over the list starts fresh.
 */
package com.dormelio.classroom.swing.participant;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.util.I18n;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Renderes room entries in the ParticipantList.
 */
class RoomRenderer extends ParticipantList.Renderer
{
  private I18n i18n = I18n.create(this);
  private JLabel nameLabel;
  private JLabel optionsLabel;
  private ActivityDisplay activityPanel;

  /** The last list that was prepared. */
  private JList list;
  /** The index of the element that was last prepared. */
  private int index;

  /** The selected state in the last preparation. */
  private boolean selected;
  /** The pressed state in the last preparation. */
  private boolean pressed;
  /** The cursor location in the last preparation. */
  private Point hoverLocation;

  /** Is last row OR an empty, expanded room. */
  private boolean isLastOrEmpty;

  /**
   * Cell-relative bounds of the activity panel, keyed by row index and captured at paint time, so
   * tooltips can be found for any painted row and not only the last prepared one.
   */
  private Map<Integer, Rectangle> activityBoundsMap = new HashMap<Integer, Rectangle>();
  /**
   * Activity labels keyed by row index; each label's bounds are relative to the activity panel,
   * not the cell.
   */
  private Map<Integer, Collection<JLabel>> activityLabelsMap = new HashMap<Integer, Collection<JLabel>>();

  public RoomRenderer()
  {
    // Lays out one row of three cells: the name takes all spare width (weightx 1) and sits
    // top-left, while the options icon and the activity panel keep their preferred size on the
    // right.
    setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets.left = 0;
    nameLabel = new JLabel();
    nameLabel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

    Font f = UIManager.getFont("List.font");

    // Name font is 11/12 of the list font, so a 12 pt list font gives an 11 pt name.
    nameLabel.setFont(f.deriveFont(f.getSize() * 11f / 12f));
    add(nameLabel, gbc);

    gbc.weightx = 0.0;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    gbc.insets.left = 6;
    optionsLabel = new JLabel();
    optionsLabel.setIcon(UIManager.getIcon("SideBar.optionsIcon"));
    add(optionsLabel, gbc);

    gbc.weightx = 0.0;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    gbc.insets.left = 0;
    // Top and right insets are set only here; because the constraints object is reused and the
    // activity panel is added last, they affect that panel alone.
    gbc.insets.top = 2;
    gbc.insets.right = 2;
    activityPanel = new ActivityDisplay();
    activityPanel.setShowingPoll(false);
    add(activityPanel, gbc);
  }

  /**
   * Overridden to update the cursor icon for the options icon.
   */
  @Override
  public void doLayout()
  {
    super.doLayout();

    Rectangle b = optionsLabel.getBounds();

    // Moves the options bounds into the parent's coordinates, the space in which hoverLocation is
    // tested below.
    b = SwingUtilities.convertRectangle(this, b, getParent());

    // Shows the pressed icon while the row is pressed or the cursor lies over the options icon.
    if (pressed || (hoverLocation != null && b.contains(hoverLocation)))
    {
      optionsLabel.setIcon(UIManager.getIcon("SideBar.optionsPressedIcon"));
    }
    else
    {
      optionsLabel.setIcon(UIManager.getIcon("SideBar.optionsIcon"));
    }
  }

  /**
   * Overridden to use the background color from ParticipantList.
   */
  @Override
  protected void paintComponent(Graphics g)
  {
    // Fills only the background here; the child labels are painted afterwards by super.paint.
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());

    // Records under the index from the last prepare, so each paint stores data for the row that
    // was just prepared.
    activityBoundsMap.put(index, activityPanel.getBounds());
    activityLabelsMap.put(index, activityPanel.getActivityLabels());
  }

  /**
   * Overridden to paint a border around the header block.
   */
  @Override
  public void paint(Graphics g)
  {
    super.paint(g);

    // Unselected rows get an outline in the name label's background colour. The top line is always
    // drawn. The bottom line is drawn only when isLastOrEmpty is set; otherwise the sides run to
    // the full height so they meet the next row's outline.
    if (!selected)
    {
      Dimension s = getSize();
      Insets ins = getInsets();

      int bottomY = s.height;

      g.setColor(nameLabel.getBackground());
      g.drawLine(ins.left, ins.top, s.width - ins.right, ins.top);

      if (isLastOrEmpty)
      {
        bottomY = s.height - ins.bottom;
        g.drawLine(ins.left, bottomY, s.width - ins.right, bottomY);
      }

      g.drawLine(ins.left, ins.top, ins.left, bottomY);
      g.drawLine(s.width - ins.right, ins.top, s.width - ins.right, bottomY);
    }
  }

  /**
   * Must be set before painting, because prepare never resets isLastOrEmpty.
   */
  public void setAsCollapsedOrEmpty(boolean value)
  {
    isLastOrEmpty = value;
  }

  private void updateAccessibleInfo(String room, int index)
  {
    getAccessibleContext().setAccessibleName(
        i18n.getString(StringsProperties.ROOM_RENDERER_AX_NAME, new Object[] { "" + index, room }));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void prepare(JList list, Object value, int index, boolean selected, boolean focused, boolean hovered,
                      boolean pressed, Point hoverLocation, boolean hasOptions)
  {
    if (index == 0)
    {
      this.activityBoundsMap.clear();
      this.activityLabelsMap.clear();
    }

    this.list = list;
    this.index = index;
    this.selected = selected;
    this.pressed = pressed;
    this.hoverLocation = hoverLocation;

    CRRoom room = (CRRoom) value;
    CRParticipant me = room.getSession().getMe();
    // True only when the session's own participant is in this very room instance; a null
    // participant counts as no room.
    boolean myRoom = (me != null && room == me.getRoom());
    ComponentOrientation or = list.getComponentOrientation();

    setComponentOrientation(or);
    nameLabel.setComponentOrientation(or);

    // Selected rows use the list's selection colours with a transparent name label; other rows get
    // an opaque label coloured differently for the viewer's own room.
    if (selected)
    {
      setBackground(list.getSelectionBackground());
      nameLabel.setForeground(list.getSelectionForeground());
      nameLabel.setOpaque(false);
    }
    else if (myRoom)
    {
      setBackground(list.getBackground());
      nameLabel.setForeground(UIManager.getColor("Participant.currentNameForeground"));
      nameLabel.setBackground(UIManager.getColor("Participant.currentRoomBackground"));
      nameLabel.setOpaque(true);
    }
    else
    {
      setBackground(list.getBackground());
      nameLabel.setForeground(UIManager.getColor("Participant.nameForeground"));
      nameLabel.setBackground(UIManager.getColor("Participant.roomBackground"));
      nameLabel.setOpaque(true);
    }

    ParticipantListModel m = (ParticipantListModel) list.getModel();
    boolean expanded = m.isRoomExpanded(room);

    if (myRoom)
    {
      nameLabel
          .setIcon(expanded ? UIManager.getIcon("Room.currentExpandedIcon") : UIManager.getIcon("Room.currentCollapsedIcon"));
    }
    else
    {
      nameLabel.setIcon(expanded ? UIManager.getIcon("Room.expandedIcon") : UIManager.getIcon("Room.collapsedIcon"));
    }

    nameLabel.setText(room.getName());

    // The options icon appears only when the row has options and is hovered or pressed.
    optionsLabel.setVisible(hasOptions && (pressed || hovered));

    boolean en = list.isEnabled();

    nameLabel.setEnabled(en);
    optionsLabel.setEnabled(en);

    Border b = null;

    // A focused, selected row prefers the selected-focus border and falls back to the plain focus
    // border when the look and feel has none. An unfocused row gets a one-pixel empty border
    // instead.
    if (focused)
    {
      if (selected)
      {
        b = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
      }

      if (b == null)
      {
        b = UIManager.getBorder("List.focusCellHighlightBorder");
      }
    }
    else
    {
      b = BorderFactory.createEmptyBorder(1, 1, 1, 1);
    }

    setBorder(BorderFactory.createCompoundBorder(b, BorderFactory.createEmptyBorder(1, 4, 1, 4)));

    // Expanded rooms pass null, which clears the activity display.
    activityPanel.setRoom(!expanded ? room : null);

    updateAccessibleInfo(room.getName(), index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Rectangle getOptionsBounds(int row)
  {
    // Relies on prepare and layout having run for this row. getBounds returns a new rectangle, so
    // translating it by the cell origin leaves the label untouched.
    Rectangle rb = list.getCellBounds(row, row);
    Rectangle b = optionsLabel.getBounds();

    b.translate(rb.x, rb.y);

    return b;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Rectangle getDeviceBounds(int row)
  {
    // Room rows have no device area.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Rectangle getExpandBounds(int row)
  {
    if (list == null)
    {
      return null;
    }

    Rectangle rb = list.getCellBounds(row, row);
    Rectangle b = nameLabel.getBounds();

    b.translate(rb.x, rb.y);

    // The expand hit area is the label's left inset plus the icon width and the icon-text gap; for
    // example, an inset of 5, a 16-pixel icon and a gap of 4 give 25 pixels.
    b.width = nameLabel.getInsets().left + nameLabel.getIcon().getIconWidth() + nameLabel.getIconTextGap();

    return b;
  }

  @Override
  public String getActivityToolTipText(int row, Point point)
  {
    String tooltip = null;

    if (list == null)
    {
      return tooltip;
    }

    // The stored panel bounds are shifted by the cell origin, and each label is then shifted by
    // the panel origin, so all tests happen in list coordinates.
    Rectangle rb = list.getCellBounds(row, row);
    Rectangle stored = activityBoundsMap.get(row);

    if (stored == null)
    {
      // A row that has not been painted since the last clear has no record and gets no tooltip.
      return tooltip;
    }

    // translate a copy so the recorded bounds stay cell-relative
    Rectangle b = new Rectangle(stored);

    b.translate(rb.x, rb.y);

    Collection<JLabel> labels = activityLabelsMap.get(row);

    if (labels != null)
    {
      for (JLabel label : labels)
      {
        Rectangle b2 = label.getBounds();

        b2.translate(b.x, b.y);

        if (b2.contains(point))
        {
          //return as soon as we have found point (only 1 tooltip can be returned per cell)
          return label.getToolTipText();
        }
      }
    }
    
    // Null when no activity label contains the point.
    return tooltip;
  }
}
