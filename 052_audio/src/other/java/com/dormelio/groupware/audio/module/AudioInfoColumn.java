/*
 * Supplies the audio column of the participant list. For each client it picks an icon from a 4x4
 * table indexed by color, taken from the red and yellow status properties, and by type, taken from
 * the access and active properties. setIcons must run before getValue: it stores the colorless
 * icons and builds the red, yellow and red-plus-yellow variants through the owner component. Until
 * an on icon is set, the column yields the Boolean access property instead of icons. needsRepaint
 * covers the same four properties, and addListeners adds listeners for the two status properties
 * on top of super.addListeners.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.groupware.StatusImageFilter;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;

import java.awt.Component;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

/**
 * The audio access info column.
 */
public class AudioInfoColumn extends AccessInfoColumn
{
  private static final int COLUMN_WIDTH = 20;

  /**
   * Type indexes act as bit sets: bit 1 is activity and bit 2 is access, so 3 means on and active.
   */
  private static final int OFF_ICON = 0;
  private static final int OFF_ACTIVE_ICON = 1;
  private static final int ON_ICON = 2;
  private static final int ON_ACTIVE_ICON = 3;
  private static final int ICON_TYPES = 4;

  /**
   * Color indexes are bit sets too: 1 is red, 2 is yellow, and 3 is both.
   */
  private static final int COLORLESS_ICON = 0;
  private static final int RED_ICON = 1;
  private static final int YELLOW_ICON = 2;
  private static final int RED_YELLOW_ICON = 3;
  private static final int ICON_COLORS = 4;

  /**
   * Shared by every derived icon; the combined color applies the yellow filter first and then the
   * red one.
   */
  private StatusImageFilter redFilter = new StatusImageFilter(0xffff0000, 0, 5, 5, 5);
  private StatusImageFilter yellowFilter = new StatusImageFilter(0xffffa000, 0, 0, 5, 5);

  private String description = null;
  private ImageIcon header = null;
  private String accessProp = null;
  private String activeProp = null;
  private String statusYellowProp = null;
  private String statusRedProp = null;
  /**
   * Indexed [color][type]. Row 0 holds the icons passed to setIcons, and rows 1 to 3 are derived
   * from them.
   */
  private ImageIcon[][] icons = new ImageIcon[ICON_COLORS][ICON_TYPES];
  private ImageIcon grpIcon = null;
  /**
   * Must be non-null by the time setIcons runs, since it creates every filtered image.
   */
  private Component owner;

  /**
   * Creates a new audio access column.
   *
   * @param desc the column description
   * @param hdr the icon used in the list header
   * @param access the user info property name for forum access
   * @param active the user info property name for forum activity
   */
  public AudioInfoColumn(String desc, ImageIcon hdr, String access, String active, Component owner)
  {
    super(desc, hdr, access, active);

    description = desc;
    header = hdr;
    accessProp = access;
    activeProp = active;
    statusYellowProp = "audioYellowStatus";
    statusRedProp = "audioRedStatus";
    this.owner = owner;
  }

  /** Sets the icons for this column */
  public void setIcons(ImageIcon off, ImageIcon off_active, ImageIcon on, ImageIcon active,
      ImageIcon grp)
  {
    icons[COLORLESS_ICON][OFF_ICON] = off;
    icons[COLORLESS_ICON][OFF_ACTIVE_ICON] = off_active;
    icons[COLORLESS_ICON][ON_ICON] = on;
    icons[COLORLESS_ICON][ON_ACTIVE_ICON] = active;
    grpIcon = grp;

    for (int iconType = 0; iconType < ICON_TYPES; iconType++) {
      // Starts at 1 so row 0, the source icons, is only read and never overwritten.
      for (int iconColor = OFF_ACTIVE_ICON; iconColor < ICON_COLORS; iconColor++) {
        // Every color is derived from the colorless icon of the same type, so a null source leaves
        // that slot null in all four colors.
        ImageIcon newIcon = icons[0][iconType];

        if (newIcon != null) {
          ImageProducer orig = newIcon.getImage().getSource();
          FilteredImageSource src;

          switch (iconColor) {
          case RED_ICON:
            src = new FilteredImageSource(orig, redFilter);
            icons[iconColor][iconType] = new ImageIcon(owner.createImage(src));
            break;

          case YELLOW_ICON:
            src = new FilteredImageSource(orig, yellowFilter);
            icons[iconColor][iconType] = new ImageIcon(owner.createImage(src));
            break;

          case RED_YELLOW_ICON:
            src = new FilteredImageSource(orig, yellowFilter);
            newIcon = new ImageIcon(owner.createImage(src));
            // The yellow-filtered image becomes the source for the red filter, so both overlays
            // end up on the red-yellow icon.
            orig = newIcon.getImage().getSource();

            src = new FilteredImageSource(orig, redFilter);
            icons[iconColor][iconType] = new ImageIcon(owner.createImage(src));
            break;

          default:
            icons[iconColor][iconType] = newIcon;
            break;
          }
        }
      }
    }
  }

  // -- InfoColumn methods

  public Class getValueClass()
  {
    // Uses the same test as getValue, so the declared class matches what getValue returns. Each
    // Class object is looked up once and cached in a static field.
    if (icons[COLORLESS_ICON][ON_ICON] == null)
      return booleanClass == null ? (booleanClass = classForName("java.lang.Boolean"))
          : booleanClass;
    else
      return imageIconClass == null ? (imageIconClass = classForName("javax.swing.ImageIcon"))
          : imageIconClass;
  }

  public Object getValue(ClientInfo ci, ClientGroup cg)
  {
    int iconType = 0;
    int iconColor = 0;

    // A null client stands for a group row, which gets grpIcon.
    if (ci != null) {
      // In Boolean mode the raw access property is cast and returned, so it may be null when the
      // client has no such property.
      if (icons[COLORLESS_ICON][ON_ICON] == null)
        return (Boolean) ci.getProperty(accessProp);

      // Activity sets the OFF_ACTIVE_ICON bit; combined with access it selects ON_ACTIVE_ICON.
      // It is set only if an active icon exists.
      if (icons[COLORLESS_ICON][ON_ACTIVE_ICON] != null && activeProp != null
          && ci.getProperty(activeProp, false))
        iconType |= OFF_ACTIVE_ICON;

      if (ci.getProperty(accessProp, false))
        iconType |= ON_ICON;

      if (ci.getProperty(statusRedProp, false))
        iconColor |= RED_ICON;

      if (ci.getProperty(statusYellowProp, false))
        iconColor |= YELLOW_ICON;

      // Example: a client with access and activity who has only the yellow status gets iconType
      // 1|2 = 3 and iconColor 2, so icons[2][3] is returned.
      return icons[iconColor][iconType];
    } else
      return grpIcon;
  }

  public boolean needsRepaint(String prop)
  {
    // prop must be non-null, since equals is called on it directly.
    if (prop.equals(accessProp))
      return true;

    if (activeProp != null && prop.equals(activeProp))
      return true;

    if (statusRedProp != null && prop.equals(statusRedProp))
      return true;

    if (statusYellowProp != null && prop.equals(statusYellowProp))
      return true;

    return false;
  }

  public void addListeners(ClientList clients, PropertyChangeListener lst)
  {
    super.addListeners(clients, lst);

    if (statusRedProp != null)
      clients.addClientPropertyChangeListener(statusRedProp, lst);

    if (statusYellowProp != null)
      clients.addClientPropertyChangeListener(statusYellowProp, lst);
  }

  public void removeListeners(ClientList clients, PropertyChangeListener lst)
  {
    // Removal runs in reverse order: the status listeners go first, then the superclass's
    // listeners.
    if (statusRedProp != null)
      clients.removeClientPropertyChangeListener(statusRedProp, lst);

    if (statusYellowProp != null)
      clients.removeClientPropertyChangeListener(statusYellowProp, lst);

    super.removeListeners(clients, lst);
  }

  // -- Internal Methods

  /** Loads a class by name. */
  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // A missing class is rethrown as the unchecked NoClassDefFoundError, so callers need no
      // catch.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Filled lazily by getValueClass without synchronization; concurrent first calls may each look
   * up the class, and each gets the same Class.
   */
  static Class booleanClass;
  static Class imageIconClass;
}
