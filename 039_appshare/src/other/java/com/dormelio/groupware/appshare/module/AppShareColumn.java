package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.StatusImageFilter;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.ImageIcon;

/**
 *  This class is a participant info column plugin for application sharing.  It
 *  displays an icon indicating a user's application sharing access, hosting
 *  and control state.
 *
 */
public final class AppShareColumn
  implements ParticipantInfoColumn
{
  private I18n i18n = new I18n(this);
  
  /**
   * Each icon slot index is the sum of these flags. Multiples of 4 hold base icons; +1 is the
   * yellow-marked variant and +2 the red-and-yellow variant.
   */
  private static final int ACCESS = 1 << 4;
  private static final int HOSTING = 1 << 3;
  private static final int CONTROL = 1 << 2;
  private static final int RED = 1 << 1;
  private static final int YELLOW = 1 << 0;
  /**
   * Opaque orange-yellow, 0xFFFFA000.
   */
  private static final int YELLOW_ARGB = 0xFF << 24 | 0xFF << 16 | 0xA0 << 8
                                        | 0x00 << 0;
  /**
   * The yellow mark's 5x5 rectangle sits at the top-left; the red one is directly below it at y =
   * 5.
   */
  private static final int YELLOW_X = 0;
  private static final int YELLOW_Y = 0;
  private static final int YELLOW_W = 5;
  private static final int YELLOW_H = 5;
  /**
   * Opaque red, 0xFFFF0000.
   */
  private static final int RED_ARGB = 0xFF << 24 | 0xFF << 16 | 0x00 << 8
                                     | 0x00 << 0;
  private static final int RED_X = 0;
  private static final int RED_Y = 5;
  private static final int RED_W = 5;
  private static final int RED_H = 5;

  private ImageIcon hdrIcon = i18n.getIcon("AppShareColumn.hdrIcon");
  /**
   * Indexed by the flag sum, 0 to 31. Slots that are never filled stay null, and getValue returns
   * that null.
   */
  private ImageIcon[] icons = new ImageIcon[32];
  private int width = 0;
  private ClientList clients = null;
  private Component owner = null;

  /**
   * Create an application sharing column.  Load icons and set properties.
   *
   * @param owner  The owner for this column.  Used for image sources.
   */
  public AppShareColumn(Component owner)
  {
    this.owner = owner;

    Arrays.fill(this.icons, null);
    this.icons[0] = i18n.getIcon("AppShareColumn.blankIcon");
    this.icons[4] = i18n.getIcon("AppShareColumn.ctlIcon");
    // Hosting without access has no icon, so the variant loop skips these slots.
    this.icons[8] = null;
    this.icons[12] = null;
    this.icons[16] = i18n.getIcon("AppShareColumn.shareIcon");
    this.icons[20] = i18n.getIcon("AppShareColumn.ctlShareIcon");
    this.icons[24] = i18n.getIcon("AppShareColumn.hostIcon");
    this.icons[28] = i18n.getIcon("AppShareColumn.ctlHostIcon");

    StatusImageFilter redFilter = new StatusImageFilter(RED_ARGB, RED_X,
        RED_Y, RED_W, RED_H);
    StatusImageFilter yellowFilter = new StatusImageFilter(YELLOW_ARGB,
        YELLOW_X, YELLOW_Y, YELLOW_W, YELLOW_H);
    // Steps by 4 so that only base icons are filtered. Each base at i gets variants at i + 1 and i
    // + 2.
    for (int i = 0; i < this.icons.length; i += 4) {
      if (this.icons[i] != null) {
        ImageProducer orig = this.icons[i].getImage().getSource();
        FilteredImageSource src = new FilteredImageSource(orig, yellowFilter);
        this.icons[i + 1] = new ImageIcon(owner.createImage(src));
        src = new FilteredImageSource(orig, redFilter);
        // Red is applied first, then yellow on top, so the i + 2 variant carries both marks.
        FilteredImageSource src2 = new FilteredImageSource(src, yellowFilter);
        this.icons[i + 2] = new ImageIcon(owner.createImage(src2));
      }
    }

    // The column width is the widest loaded icon, or 0 if none loaded.
    for (int i = 0; i < this.icons.length; i++) {
      if ((this.icons[i] != null) && (this.icons[i].getIconWidth() > this.width))
        this.width = this.icons[i].getIconWidth();
    }
  }

  /**
   * Return a description for this column.
   */
  @Override
  public String getDescription()
  {
    return this.i18n.getString("AppShareColumn.description");
  }

  /**
   * Return a header icon for this column that represents the column's data
   * values.
   */
  @Override
  public ImageIcon getHeaderIcon()
  {
    return this.hdrIcon;
  }

  /**
   * Return the value class for this column.  This determines how this
   * column's rows will be drawn/edited.
   */
  @Override
  public Class getValueClass()
  {
    return ImageIcon.class;
  }

  /**
   * Return a value for this column.
   *
   * @param client The client for the row or null for the header.
   * @param grp The group for the row or null for no group.
   */
  @Override
  public Object getValue(ClientInfo client, ClientGroup grp)
  {
    // Header rows use the header icon.
    if (client == null)
      return this.hdrIcon;

    boolean access = client.getProperty("AppShare.access", false);
    boolean host = client.getProperty("AppShare.host", false);
    boolean ctl = client.getProperty("AppShare.control", false);
    // Needs addListeners to have been called first, because clients is dereferenced here.
    ClientInfo me = this.clients.getMyClient();
    int idx = 0;

    if (access)
      idx += ACCESS;
    if (host)
      idx += HOSTING;
    if (ctl)
      idx += CONTROL;
    // Up-to-date marks only show for clients in the local user's group.
    if ((me != null) && (me.getGroupID() == client.getGroupID())) {
      // The larger of the client's and the host's values is used. A value of 1 adds nothing, 2
      // selects the yellow variant and 3 the red one. For example, access plus host with upToDate
      // 2 and hostUpToDate 1 gives 16 + 8 + 1 = 25.
      byte upToDate = client.getProperty("AppSharing.upToDate", (byte) 1);
      byte hostUpToDate = this.clients.getProperty(
          "AppSharing.hostUpToDate", (byte) 1);

      if (upToDate > hostUpToDate)
        idx += (upToDate - 1);
      else
        idx += (hostUpToDate - 1);
    }

    return this.icons[idx];
  }

  /**
   * Get the desired width for this column, or 0 for no requirement.
   */
  @Override
  public int getColumnWidth()
  {
    return this.width;
  }

  /**
   * Add listeners on values in this column.  Listeners will be notified when
   * the column values may change.  Listeners should be removed though the
   * {@link #removeListeners} method.
   *
   * @param clist  The client list to add listeners to.
   * @param l      The listener to add to <code>clist</code>.
   */
  @Override
  public void addListeners(ClientList clist, PropertyChangeListener l)
  {
    // Kept for getValue and the click handlers. removeListeners clears it again.
    this.clients = clist;
    // These names must match needsRepaint, or rows won't refresh when these properties change.
    clist.addClientPropertyChangeListener("AppShare.host", l);
    clist.addClientPropertyChangeListener("AppShare.control", l);
    clist.addClientPropertyChangeListener("AppShare.access", l);
    clist.addClientPropertyChangeListener("AppSharing.upToDate", l);
    clist.addPropertyChangeListener("AppSharing.hostUpToDate", l);
  }

  /**
   * Remove listeners on values in this column previously added by a call to
   * {@link #addListeners}.
   *
   * @param clist  The client list to remove listeners from.
   * @param l      The listener to remove from <code>clist</code>.
   */
  public void removeListeners(ClientList clist, PropertyChangeListener l)
  {
    clist.removeClientPropertyChangeListener("AppShare.host", l);
    clist.removeClientPropertyChangeListener("AppShare.control", l);
    clist.removeClientPropertyChangeListener("AppShare.access", l);
    clist.removeClientPropertyChangeListener("AppSharing.upToDate", l);
    // After this the column can't compute values or handle clicks until addListeners is called
    // again.
    clist.removePropertyChangeListener("AppSharing.hostUpToDate", l);
    this.clients = null;
  }

  /**
   * Return whether a row must be repainted when the property with the
   * specified name changes for that row.
   *
   * @param prop   The name of the property that changed.
   */
  @Override
  public boolean needsRepaint(String prop)
  {
    // Keep in step with the properties registered in addListeners.
    if (prop.equals("AppShare.access"))
      return true;
    if (prop.equals("AppShare.host"))
      return true;
    if (prop.equals("AppShare.control"))
      return true;
    if (prop.equals("AppSharing.upToDate"))
      return true;
    if (prop.equals("AppSharing.hostUpToDate"))
      return true;
    return false;
  }

  /**
   * Handle a simple click on this column.  Causes the client's application
   * sharing access to be toggled.
   *
   * @param client The client for the row that was clicked on.
   * @param isChair Is the local user the chairperson?
   */
  @Override
  public void handleClick(ClientInfo client, boolean isChair)
  {
    // Only the chair may change access. A missing property counts as false, so the first click
    // grants access.
    if (!isChair)
      return;

    boolean access = client.getProperty("AppShare.access", false);

    client.setProperty("AppShare.access", !access);
  }

  /**
   * Handle a group click on this column.  If any visible non-chair member of
   * the group lacks application sharing access, all of them are granted it;
   * otherwise it is revoked from all of them.
   *
   * @param cg The client group for the row that was clicked on.
   * @param isChair Is the local user the chairperson?
   */
  @Override
  public void handleGroupClick(ClientGroup cg, boolean isChair)
  {
    if (!isChair)
      return;

    // The loop sets this to true if any visible non-chair member lacks access. All of those
    // members are then set to that value, which grants access to everyone if anyone lacked it and
    // revokes it otherwise.
    boolean off = false;
    Chair chair = ChairProtocol.getChair(this.clients);

    // Decide first, then apply, so the result doesn't depend on iteration order.
    for (Iterator i = cg.iterator(); i.hasNext();) {
      ClientInfo ci = (ClientInfo)i.next();

      if (!chair.contains(ci.getAddress()) && ci.isVisible())
        off |= !ci.getProperty("AppShare.access", false);
    }

    // All changes go into one change set and are committed together.
    PropertyChangeSet changeSet = this.clients.getConnection()
        .getPropertyChangeSet();

    for (Iterator i = cg.iterator(); i.hasNext();) {
      ClientInfo ci = (ClientInfo)i.next();

      if (!chair.contains(ci.getAddress()) && ci.isVisible())
        ci.setProperty(changeSet, "AppShare.access", off);
    }

    changeSet.commit();
  }

  /**
   * Handle a header click on this column.  The click applies to all clients
   * in the same way as a group click.
   *
   * @param isChair Is the local user the chairperson?
   */
  @Override
  public void handleHeaderClick(boolean isChair)
  {
    if (!isChair)
      return;

    // Same rule as handleGroupClick, applied to every client in the list.
    boolean off = false;
    Chair chair = ChairProtocol.getChair(this.clients);

    for (Iterator i = this.clients.iterator(); i.hasNext();) {
      ClientInfo ci = (ClientInfo)i.next();

      if (!chair.contains(ci.getAddress()) && ci.isVisible())
        off |= !ci.getProperty("AppShare.access", false);
    }

    PropertyChangeSet changeSet = this.clients.getConnection()
        .getPropertyChangeSet();

    for (Iterator i = this.clients.iterator(); i.hasNext();) {
      ClientInfo ci = (ClientInfo)i.next();

      if (!chair.contains(ci.getAddress()) && ci.isVisible())
        ci.setProperty(changeSet, "AppShare.access", off);
    }

    changeSet.commit();
  }
}
