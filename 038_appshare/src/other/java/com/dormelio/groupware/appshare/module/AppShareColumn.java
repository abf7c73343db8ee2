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

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.ImageIcon;

/**
 * Participant info column showing the application sharing state of each
 * client.
 * <pre>
 * The icon index is built from these bits:
 *
 *    ACCESS  (0x10) = client has application sharing access
 *    HOSTING (0x08) = client is hosting
 *    CONTROL (0x04) = client has control
 *    RED     (0x02) = red status marker
 *    YELLOW  (0x01) = yellow status marker
 * </pre>
 */
public final class AppShareColumn
      implements ParticipantInfoColumn
{
   private I18n i18n = new I18n(this);

   private static final int ACCESS = 0x0010;
   private static final int HOSTING = 0x0008;
   private static final int CONTROL = 0x0004;
   private static final int RED = 0x0002;
   private static final int YELLOW = 0x0001;

   /**
    * These set the square each marker filter covers: yellow is 5x5 at (0,0), and red is 5x5
    * directly below at (0,5).
    */
   private static final int YELLOW_ARGB = 0xFFFFA000;
   private static final int YELLOW_X = 0;
   private static final int YELLOW_Y = 0;
   private static final int YELLOW_W = 5;
   private static final int YELLOW_H = 5;

   private static final int RED_ARGB = 0xFFFF0000;
   private static final int RED_X = 0;
   private static final int RED_Y = 5;
   private static final int RED_W = 5;
   private static final int RED_H = 5;

   private ImageIcon hdrIcon;
   private ImageIcon[] icons;
   private int width;
   private ClientList clients;

   // -----------------------------------------------------------------------
   // Constructor
   // -----------------------------------------------------------------------

   public AppShareColumn()
   {
      hdrIcon = i18n.getIcon("AppShareColumn.hdrIcon");
      // 32 slots cover every combination of the five bits, since the highest index is 0x1F = 31. A
      // slot left null has no icon, and getValue returns null for it.
      icons = new ImageIcon[32];
      width = 0;
      clients = null;

      Arrays.fill(icons, null);

      icons[0] = i18n.getIcon("AppShareColumn.blankIcon");
      icons[CONTROL] = i18n.getIcon("AppShareColumn.ctlIcon");
      // Hosting without access has no icon, so the marker loop below also skips these slots.
      icons[CONTROL + HOSTING] = null;
      icons[HOSTING] = null;
      icons[ACCESS] = i18n.getIcon("AppShareColumn.shareIcon");
      icons[ACCESS + CONTROL] = i18n.getIcon("AppShareColumn.ctlShareIcon");
      icons[ACCESS + HOSTING] =
         i18n.getIcon("AppShareColumn.hostIcon");
      icons[ACCESS + HOSTING + CONTROL] =
         i18n.getIcon("AppShareColumn.ctlHostIcon");

      // make the icons that show self-registration states: yellow then red
      StatusImageFilter redFilter =
            new StatusImageFilter(RED_ARGB, RED_X, RED_Y, RED_W, RED_H);
      StatusImageFilter yellowFilter =
            new StatusImageFilter(YELLOW_ARGB, YELLOW_X, YELLOW_Y,
                                  YELLOW_W, YELLOW_H);
      // The loop steps by 4 over base states, which have the two marker bits clear. For each base
      // with an icon, slot+1 gets the yellow variant and slot+2 the red one; slot+3 stays null.
      // For example, base 24 (ACCESS+HOSTING) fills 25 and 26.
      for (int i = 0; i < icons.length; i += 4) {
         if (icons[i] != null) {
            ImageProducer orig = icons[i].getImage().getSource();
            FilteredImageSource src =
                  new FilteredImageSource(orig, yellowFilter);
            Image im = Toolkit.getDefaultToolkit().createImage(src);
            icons[i + 1] = new ImageIcon(im);

            src = new FilteredImageSource(orig, redFilter);
            // The red variant goes through both filters, red first and then yellow.
            FilteredImageSource src2 = new FilteredImageSource(src, yellowFilter);
            im = Toolkit.getDefaultToolkit().createImage(src2);
            icons[i + 2] = new ImageIcon(im);
         }
      }

      // The column width is the widest icon, filtered variants included.
      for (int i = 0; i < icons.length; i++) {
         if (icons[i] != null && icons[i].getIconWidth() > width) {
            width = icons[i].getIconWidth();
         }
      }
   }

   // -----------------------------------------------------------------------
   // Public Methods
   // -----------------------------------------------------------------------

   /**
    * Get a descriptive name for this managed column.
    *
    * @return column name
    */
   public String getDescription()
   {
      return i18n.getString("AppShareColumn.description");
   }

   /**
    * Get the icon to be drawn in the column header.
    *
    * @return icon to be shown in the header (or null)
    */
   public ImageIcon getHeaderIcon()
   {
      return hdrIcon;
   }

   /**
    * Get a tooltip for the column header.
    *
    * @param isChair if true the current user is the chairperson
    * @return tooltip to show in the column header or null
    */
   public String getHeaderTooltip(boolean isChair)
   {
      return isChair
             ? i18n.getString("AppShareInfoColumn.columnTooltipChair")
             : i18n.getString("AppShareInfoColumn.columnTooltip");
   }

   /**
    * Get the class of the icons for this column.
    *
    * @return ImageIcon.class
    */
   public Class getValueClass()
   {
      // The class is resolved by name on the first call and cached in the static field for all
      // instances.
      return imageIconClass == null
             ? imageIconClass = classForName("javax.swing.ImageIcon")
             : imageIconClass;
   }

   /**
    * Get the presence icon for an individual client in a group.
    *
    * @param client the client to get icon for
    * @param grp the group the client belongs to
    * @return icon for client within this column (or null)
    */
   public Object getValue(ClientInfo client, ClientGroup grp)
   {
      // A null client means the header row.
      if (client == null) { // header
         return (hdrIcon);
      }

      boolean access = client.getProperty("AppShare.access", false);
      boolean host = client.getProperty("AppShare.host", false);
      boolean ctl = client.getProperty("AppShare.control", false);
      // clients is set by addListeners. Calling this before addListeners, or after
      // removeListeners, throws NullPointerException.
      ClientInfo me = clients.getMyClient();

      // The state bits are summed into an index. For example, access, host and control together
      // give 16+8+4 = 28.
      int idx = 0;
      if (access) {
         idx += ACCESS;
      }
      if (host) {
         idx += HOSTING;
      }
      if (ctl) {
         idx += CONTROL;
      }

      // for clients in my group, show colour indication of self-registration of sharing
      if (me != null && me.getGroupID() == client.getGroupID()) {
         // Markers apply only to clients in my group. Whichever of the client's or the list's
         // value is larger wins, and a value of 1 adds nothing. For example, a client at 2 and a
         // host at 3 adds 2 (RED). Values outside 1..3 would land in another state's slot or off
         // the array.
         byte upToDate =
               client.getProperty("AppSharing.upToDate", (byte) 1);
         byte hostUpToDate =
               clients.getProperty("AppSharing.hostUpToDate", (byte) 1);
         if (upToDate > hostUpToDate) {
            idx += (upToDate - 1); // 1 adds nothing, 2 adds YELLOW, 3 adds RED
         } else {
            idx += (hostUpToDate - 1);
         }
      }

      // This may be null, for example for hosting without access, or when both marker bits would
      // be set.
      return (icons[idx]);
   }

   /**
    * Get the column width.
    *
    * @return icon width in pixels or 0
    */
   public int getColumnWidth()
   {
      return width;
   }

   /**
    * Add listeners for all data model objects used by this column.
    *
    * @param clist client list to be used as data model
    */
   public void addListeners(ClientList clist, PropertyChangeListener l)
   {
      // The four client keys are watched on each client. hostUpToDate is a list-level property, so
      // it uses the list listener.
      clients = clist;
      clist.addClientPropertyChangeListener("AppShare.host", l);
      clist.addClientPropertyChangeListener("AppShare.control", l);
      clist.addClientPropertyChangeListener("AppShare.access", l);
      clist.addClientPropertyChangeListener("AppSharing.upToDate", l);
      clist.addPropertyChangeListener("AppSharing.hostUpToDate", l);
   }

   /**
    * Remove listeners from the data model objects used by this column.
    *
    * @param clist client list previously used as data model
    */
   public void removeListeners(ClientList clist, PropertyChangeListener l)
   {
      clist.removeClientPropertyChangeListener("AppShare.host", l);
      clist.removeClientPropertyChangeListener("AppShare.control", l);
      clist.removeClientPropertyChangeListener("AppShare.access", l);
      clist.removeClientPropertyChangeListener("AppSharing.upToDate", l);
      clist.removePropertyChangeListener("AppSharing.hostUpToDate", l);
      // After this, getValue and the group and header handlers have no client list to work with.
      clients = null;
   }

   /**
    * Check a property change to see if it requires the column to repaint.
    *
    * @param prop the client or session property key
    * @return true if the key is relevant to this column
    */
   public boolean needsRepaint(String prop)
   {
      // These keys must match the ones registered in addListeners. Adding a key means updating
      // both places.
      if (prop.equals("AppShare.access")) {
         return true;
      }
      if (prop.equals("AppShare.host")) {
         return true;
      }
      if (prop.equals("AppShare.control")) {
         return true;
      }
      if (prop.equals("AppSharing.upToDate")) {
         return true;
      }
      if (prop.equals("AppSharing.hostUpToDate")) {
         return true;
      }
      return false;
   }

   /**
    * Handle a click on the icon for a client.
    *
    * @param client the client that was clicked on
    * @param isChair if true the local user is the chairperson
    */
   public void handleClick(ClientInfo client, boolean isChair)
   {
      // Clicks from anyone but the chair are ignored.
      if (!isChair) {
         // XXX - inform user that client properties may only
         // XXX - be changed by the chairperson ...
         return;
      }

      boolean access = client.getProperty("AppShare.access", false);
      // This toggles access for this one client directly, without a change set.
      client.setProperty("AppShare.access", !access);
   }

   /**
    * Handle a click on the icon for a client group.
    *
    * @param cg client group that was clicked on
    * @param isChair if true the local user is the chairperson
    */
   public void handleGroupClick(ClientGroup cg, boolean isChair)
   {
      if (!isChair) {
         return;
      }

      // The first pass picks the value and the second applies it. off ends true if any visible
      // member outside the chair lacks access, and that value is written to all of them. Only when
      // every one already has access are they all set to false. Chair members are never changed.
      boolean off = false;
      Chair chair = ChairProtocol.getChair(clients);
      for (Iterator i = cg.iterator(); i.hasNext();) {
         ClientInfo ci = (ClientInfo)i.next();
         if (!chair.contains(ci.getAddress()) && ci.isVisible()) {
            off |= !ci.getProperty("AppShare.access", false);
         }
      }

      // All changes go into one change set and are committed together. For an empty group, nothing
      // is set but commit still runs.
      PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();

      for (Iterator i = cg.iterator(); i.hasNext();) {
         ClientInfo ci = (ClientInfo)i.next();
         if (!chair.contains(ci.getAddress()) && ci.isVisible()) {
            ci.setProperty(changeSet, "AppShare.access", off);
         }
      }

      changeSet.commit();
   }

   /**
    * Handle a click on the icon for the column header.
    *
    * @param isChair if true the local user is the chairperson
    */
   public void handleHeaderClick(boolean isChair)
   {
      if (!isChair) {
         return;
      }

      // This uses the same two-pass rule as group clicks, applied to every client in the list.
      boolean off = false;
      Chair chair = ChairProtocol.getChair(clients);
      for (Iterator i = clients.iterator(); i.hasNext();) {
         ClientInfo ci = (ClientInfo)i.next();
         if (!chair.contains(ci.getAddress()) && ci.isVisible()) {
            off |= !ci.getProperty("AppShare.access", false);
         }
      }

      PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();

      for (Iterator i = clients.iterator(); i.hasNext();) {
         ClientInfo ci = (ClientInfo)i.next();
         if (!chair.contains(ci.getAddress()) && ci.isVisible()) {
            ci.setProperty(changeSet, "AppShare.access", off);
         }
      }

      changeSet.commit();
   }

   // ------------------------------------------------------------------------
   // Private Methods
   // ------------------------------------------------------------------------

   static Class imageIconClass;

   /**
    * Gets the class object associated with the class or interface with
    * the given string name, converting a {@link ClassNotFoundException} into
    * a {@link NoClassDefFoundError} error.
    *
    * @param className the fully qualified name of the desired class.
    * @return the class object for the class denoted by the given name.
    * @throws NoClassDefFoundError if the class cannot be found.
    */
   static Class classForName(String className)
   {
      // The checked exception becomes an error, so this can be called inside an expression such as
      // getValueClass.
      try {
         return (Class.forName(className));
      } catch (ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }

}
