/*
 * Shows each participant's app-sharing state as an icon in a participant column, and lets a chair
 * switch sharing access on or off. The constructor builds a 32-slot icon table whose index is a
 * sum of ACCESS, HOSTING and CONTROL bits plus a status offset of 0, YELLOW or RED. It also
 * records the widest icon as the column width. getValue turns a client's properties into an index
 * into that table. addListeners stores the ClientList in clients, and getValue and the group and
 * header click handlers read it, so addListeners must run before any of them.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.module.AbstractParticipantColumn;
import com.dormelio.groupware.StatusImageFilter;
import com.dormelio.gui.AccessibilityUtils;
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
 * A participant column that shows the share capabilities and status of each
 * host.
 * 
 */
public final class AppShareColumn extends AbstractParticipantColumn
{
   /**
    * the i18n mechanism for string lookup
    */
   private I18n i18n = I18n.create(this);

   /** bit set when client has AppShare.access set */
   private static final int ACCESS = 16;
   /** bit set when client has AppShare.host set */
   private static final int HOSTING = 8;
   /** bit set when client has AppShare.control set */
   private static final int CONTROL = 4;
   /** bit attached to overlay image */
   private static final int RED = 2;
   /** bit attached to overlay image */
   private static final int YELLOW = 1;

   /** @see StatusImageFilter */
   private static final int YELLOW_ARGB = 0xFFFFA000;

   /** @see StatusImageFilter */
   private static final int YELLOW_X = 0;
   /** @see StatusImageFilter */
   private static final int YELLOW_Y = 0;
   /** @see StatusImageFilter */
   private static final int YELLOW_W = 5;
   /** @see StatusImageFilter */
   private static final int YELLOW_H = 5;

   /** @see StatusImageFilter */
   private static final int RED_ARGB = 0xFFFF0000;

   /** @see StatusImageFilter */
   private static final int RED_X = 0;
   /** @see StatusImageFilter */
   private static final int RED_Y = 5;
   /** @see StatusImageFilter */
   private static final int RED_W = 5;
   /** @see StatusImageFilter */
   private static final int RED_H = 5;

   /** the icons, indexed by ACCESS/HOSTING/CONTROL/RED/YELLOW bits */
   private ImageIcon[] icons = new ImageIcon[32];

   /** column width, in pixels */
   private int width = 0;

   /**
    * Set by addListeners and nulled by removeListeners. getValue, handleGroupClick and
    * handleHeaderClick all dereference it, so they need it set.
    */
   private ClientList clients = null;

   /**
    * Default constructor; performs icon initialization.
    */
   public AppShareColumn()
   {
      super(60);

      // get I18N-ations
      super.setDescription(i18n.getString(StringsProperties.APPSHARECOLUMN_DESCRIPTION));
      super.setHeaderIcon(i18n.getIcon("AppShareColumn.hdrIcon"));
      super.setHeaderTooltip(i18n.getString(StringsProperties.APPSHAREINFOCOLUMN_COLUMNTOOLTIPCHAIR), true);
      super.setHeaderTooltip(i18n.getString(StringsProperties.APPSHAREINFOCOLUMN_COLUMNTOOLTIP), false);

      Arrays.fill(icons, null);

      // no access, not hosting, not controlling: red, yellow, regular
      icons[0] = i18n.getIcon("AppShareColumn.blankIcon");
      // controlling (client not permitted access): red, yellow, regular
      icons[CONTROL] = i18n.getIcon("AppShareColumn.ctlIcon");
      // hosting (client not permitted access): no icons
      icons[HOSTING] = null;
      // Hosting without access has no icon in any status variant, so getValue returns null for
      // indices 8 through 14.
      icons[HOSTING + CONTROL] = null;
      // access set, not hosting, not controlling: red, yellow, regular
      icons[ACCESS] = i18n.getIcon("AppShareColumn.shareIcon");
      // access set, not hosting, controlling: red, yellow, regular
      icons[ACCESS + CONTROL] = i18n.getIcon("AppShareColumn.ctlShareIcon");
      // access set, hosting, not controlling: red, yellow, regular
      icons[ACCESS + HOSTING] = i18n.getIcon("AppShareColumn.hostIcon");
      // access set, hosting, controlling: red, yellow, regular
      icons[ACCESS + HOSTING + CONTROL] = i18n.getIcon("AppShareColumn.ctlHostIcon");

      // create the filters
      final StatusImageFilter redFilter = new StatusImageFilter(RED_ARGB, RED_X, RED_Y, RED_W, RED_H);
      // Each filter gets an ARGB colour and an x, y, width, height rectangle; the red rectangle
      // starts at y 5, directly below the 5x5 yellow one at the origin.
      final StatusImageFilter yellowFilter = new StatusImageFilter(YELLOW_ARGB, YELLOW_X, YELLOW_Y, YELLOW_W, YELLOW_H);

      // generate the variations
      for (int i = 0; i < icons.length; i += 4)
      {
         // Base slots with no icon get no variants, so their YELLOW and RED slots stay null.
         if (icons[i] == null)
         {
            continue;
         }

         // get the original icon
         final ImageProducer original = icons[i].getImage().getSource();

         // create the YELLOW
         {
            // create the YELLOW mapping
            FilteredImageSource yellow = new FilteredImageSource(original, yellowFilter);
            Image yellowImage = Toolkit.getDefaultToolkit().createImage(yellow);
            icons[i + YELLOW] = new ImageIcon(yellowImage);
            AccessibilityUtils.copyAccessibleInfo(icons[i],icons[i+YELLOW]);
         }

         // create the RED+YELLOW
         {
            // create the RED mapping
            FilteredImageSource red = new FilteredImageSource(original, redFilter);

            // create the YELLOW mapping
            FilteredImageSource redYellow = new FilteredImageSource(red, yellowFilter);
            // The red-filtered source is filtered again with yellow, so the RED slot holds an
            // image carrying both marks. Slot i+3 is never filled.
            Image redImage = Toolkit.getDefaultToolkit().createImage(redYellow);
            icons[i + RED] = new ImageIcon(redImage);
            AccessibilityUtils.copyAccessibleInfo(icons[i],icons[i+RED]);
         }
      }

      // get max icon size
      for (int i = 0; i < icons.length; i++)
      {
         // The width starts at 0 and becomes the widest non-null icon across all 32 slots,
         // variants included.
         if (icons[i] != null && icons[i].getIconWidth() > width)
         {
            width = icons[i].getIconWidth();
         }
      }
   }

   /**
    * @see AbstractParticipantColumn#getValueClass()
    */
   public Class getValueClass()
   {
      return ImageIcon.class;
   }

   /**
    * @see AbstractParticipantColumn#getValue(ClientInfo,
    *      com.dormelio.jinx.ClientGroup)
    */
   public Object getValue(ClientInfo client, ClientGroup grp)
   {
      if (client == null)
      {
         // A null client asks for the header cell, so the header icon is returned instead of a
         // table entry.
         return getHeaderIcon();
      }

      boolean access = client.getProperty("AppShare.access", false);
      boolean host = client.getProperty("AppShare.host", false);
      boolean ctl = client.getProperty("AppShare.control", false);
      ClientInfo me = clients.getMyClient();

      int idx = 0;
      if (access)
      {
         idx += ACCESS;
      }
      if (host)
      {
         idx += HOSTING;
      }
      if (ctl)
      {
         idx += CONTROL;
      }

      // The status offset is added only for clients in the same group as the local client. If
      // getMyClient gives null, the bare bit index is used.
      if (me != null && me.getGroupID() == client.getGroupID())
      {
         // Both values default to 1, which adds nothing. The larger of the two wins: for example,
         // upToDate 2 and hostUpToDate 3 add 3 - 1 = 2. With ACCESS + HOSTING this gives index 26,
         // the red variant of the host icon.
         byte upToDate = client.getProperty("AppSharing.upToDate", (byte) 1);
         byte hostUpToDate = clients.getProperty("AppSharing.hostUpToDate", (byte) 1);

         if (upToDate > hostUpToDate)
         {
            idx += (upToDate - 1);
         }
         else
         {
            idx += (hostUpToDate - 1);
         }
      }

      // The result may be null for bit combinations with no icon, such as hosting without access.
      return icons[idx];
   }

   /**
    * @see AbstractParticipantColumn#getColumnWidth()
    */
   public int getColumnWidth()
   {
      return width;
   }

   /**
    * @see AbstractParticipantColumn#addListeners(com.dormelio.jinx.ClientList,
    *      java.beans.PropertyChangeListener)
    */
   public void addListeners(final ClientList clientList, final PropertyChangeListener listener)
   {
      // Kept so that getValue and the click handlers can reach the list and its local client.
      clients = clientList;

      clientList.addClientPropertyChangeListener("AppShare.host", listener);
      clientList.addClientPropertyChangeListener("AppShare.control", listener);
      clientList.addClientPropertyChangeListener("AppShare.access", listener);
      clientList.addClientPropertyChangeListener("AppSharing.upToDate", listener);
      // hostUpToDate is read from the list itself in getValue, not from a client, so it is watched
      // with the list-level listener.
      clientList.addPropertyChangeListener("AppSharing.hostUpToDate", listener);
   }

   /**
    * @see AbstractParticipantColumn#removeListeners(com.dormelio.jinx.ClientList,
    *      java.beans.PropertyChangeListener)
    */
   public void removeListeners(final ClientList clientList, final PropertyChangeListener listener)
   {
      clientList.removeClientPropertyChangeListener("AppShare.host", listener);
      clientList.removeClientPropertyChangeListener("AppShare.control", listener);
      clientList.removeClientPropertyChangeListener("AppShare.access", listener);
      clientList.removeClientPropertyChangeListener("AppSharing.upToDate", listener);
      clientList.removePropertyChangeListener("AppSharing.hostUpToDate", listener);
      // After this, getValue and the group and header handlers cannot run until addListeners
      // supplies a list again.
      clients = null;
   }

   /**
    * @see AbstractParticipantColumn#needsRepaint(String)
    */
   public boolean needsRepaint(String prop)
   {
      // These five names match the properties registered in addListeners and read by getValue; the
      // two lists must change together.
      if (prop.equals("AppShare.access"))
      {
         return true;
      }
      if (prop.equals("AppShare.host"))
      {
         return true;
      }
      if (prop.equals("AppShare.control"))
      {
         return true;
      }
      if (prop.equals("AppSharing.upToDate"))
      {
         return true;
      }
      if (prop.equals("AppSharing.hostUpToDate"))
      {
         return true;
      }
      return false;
   }

   /**
    * @see AbstractParticipantColumn#handleClick(ClientInfo, boolean)
    */
   public void handleClick(ClientInfo client, boolean isChair)
   {
      // Clicks by non-chairs are ignored.
      if (!isChair)
      {
         return;
      }

      // A single click flips this client's access at once, with no chair-membership or visibility
      // check and no change set.
      boolean access = client.getProperty("AppShare.access", false);
      client.setProperty("AppShare.access", !access);
   }

   /**
    * @see AbstractParticipantColumn#handleGroupClick(com.dormelio.jinx.ClientGroup,
    *      boolean)
    */
   public void handleGroupClick(ClientGroup cg, boolean isChair)
   {
      if (!isChair)
      {
         return;
      }

      // The first pass sets off to true if any visible non-chair member lacks access. The second
      // pass writes that value to all of them. For example, members with access true and false
      // both end up true, while members who all have access true all end up false.
      boolean off = false;
      // Chair members and invisible clients are skipped in both passes, so their access is never
      // changed here.
      Chair chair = ChairProtocol.getChair(clients);

      for (Iterator iterator = cg.iterator(); iterator.hasNext();)
      {
         ClientInfo ci = (ClientInfo) iterator.next();

         if (!chair.contains(ci.getAddress()) && ci.isVisible())
         {
            off |= !ci.getProperty("AppShare.access", false);
         }
      }

      // All writes go into one change set and are committed together once, after the loop.
      PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();

      for (Iterator iterator = cg.iterator(); iterator.hasNext();)
      {
         ClientInfo ci = (ClientInfo) iterator.next();

         if (!chair.contains(ci.getAddress()) && ci.isVisible())
         {
            ci.setProperty(changeSet, "AppShare.access", off);
         }
      }

      changeSet.commit();
   }

   /**
    * @see AbstractParticipantColumn#handleHeaderClick(boolean)
    */
   public void handleHeaderClick(boolean isChair)
   {
      if (!isChair)
      {
         return;
      }

      boolean off = false;
      Chair chair = ChairProtocol.getChair(clients);

      // This is the same two-pass rule as handleGroupClick, but it runs over every client in the
      // list rather than one group.
      for (Iterator iterator = clients.iterator(); iterator.hasNext();)
      {
         ClientInfo ci = (ClientInfo) iterator.next();

         if (!chair.contains(ci.getAddress()) && ci.isVisible())
         {
            off |= !ci.getProperty("AppShare.access", false);
         }
      }

      PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();

      for (Iterator iterator = clients.iterator(); iterator.hasNext();)
      {
         ClientInfo ci = (ClientInfo) iterator.next();

         if (!chair.contains(ci.getAddress()) && ci.isVisible())
         {
            ci.setProperty(changeSet, "AppShare.access", off);
         }
      }

      // Committing once sends every access change in the batch together.
      changeSet.commit();
   }
}
