package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.HotKey;

import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class GiveMenuPopupHandler extends PopupGestureHandler
{
  final AppShareBean bean;


  /**
   * Prepare the list of control-takers for an upcoming pop-up menu.
   * Special user interface management is required for this menu because it
   * is inherently dynamic; it must be rebuilt every time it is activated to
   * obtain an accurate accounting of the current group members.
   *
   * @param bean the bean needing this handler
   * @param popup the pop-up menu for which this will work
   */
  GiveMenuPopupHandler(AppShareBean bean, JPopupMenu popup)
  {
    super(popup);
    this.bean = bean;
  }

  /**
   * Overrides to rebuild the dynamic menu only when it is activated.
   *
   * @see PopupGestureHandler#prepareToShow(MouseEvent)
   */
  protected boolean prepareToShow(MouseEvent ev)
  {
    //...rebuild the list of clients
    bean.auxGiveMenu.removeAll();
    // Kept disabled until at least one eligible client is added, so a group with no other visible
    // members leaves it greyed out.
    bean.auxGiveMenu.setEnabled(false);
    // Giving control is offered only while hosting and not already shared; otherwise the submenu
    // stays empty and disabled.
    if (bean.isHosting() && !bean.isShared()) {
      // Looked up once and shared by every item built below; null when there is no module.
      HotKey revokeKey = (bean.appMod != null ? bean.appMod.getRevokeKey() : null);
      int count = 0;
      for (Iterator it = bean.clients.getMyGroup().iterator(); it.hasNext();) {
        ClientInfo ci = (ClientInfo)it.next();
        if (!ci.isMe() && ci.isVisible()) {
          count++;
          // At most 50 clients are listed, counting only visible members other than this one; the
          // loop stops at the 51st.
          if (count <= 50) {
            JMenuItem d = new CMenuItem(ci.getDisplayName());
            d.addActionListener(new GiveMenuItemListener(this, ci, revokeKey));
            bean.auxGiveMenu.add(d);
            bean.auxGiveMenu.setEnabled(true);
          }
          else
            break;
        }
      }
    }

    //...handle the revoke menu item
    bean.auxRevokeItem.setEnabled(bean.isShared());
    return true;
  }
}
