package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ShortList;

import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Implements processing for triggering the auxiliary status popup menu
 * for the module type.
 */
class AuxPopupHandler extends PopupGestureHandler
{
  /** The hand module */
  final HandModule module;


  /**
   * Creates an instance of <CODE>AuxPopupHandler</CODE> for the given
   * component.
   *
   * @param module the hand module
   * @param popupMenu the popup menu that acts when this handler is shown
   */
  AuxPopupHandler(HandModule module, JPopupMenu popupMenu)
  {
    super(popupMenu);
    this.module = module;
  }


  /**
   * Prepares the popup menu for use by putting the list of raised hands
   * in it.
   */
  @Override
  protected boolean prepareToShow(MouseEvent me)
  {
    boolean showMenu = false;
    // The menu is rebuilt from scratch each time it is about to show.
    module.auxPopupMenu.removeAll();

    // Show list of raised hands
    int count = module.getBean().getClientList()
      .getProperty(HandProtocol.COUNT_PROPERTY, HandProtocol.NONE);

    if (count > 0)
    {
      // Build up order of raised hands
      if (count > 10)
        count = 10;

      JMenu[] itemList = new JMenu[count];

      for (Iterator it = module.getBean().getClientList().getMyGroup()
        .iterator(); it.hasNext();)
      {
        ClientInfo ci = (ClientInfo) it.next();

        if (!ci.isVisible())
          continue;

        // Hand indexes start at 1, so ix is the menu slot. NONE gives -1 and is skipped.
        int ix = ci.getProperty(HandProtocol.PROPERTY, HandProtocol.NONE) - 1;

        if (ix >= 0 && ix < count)
        {
          JMenu submenu = new JMenu(module.i18n.getString(
            "HandModule.auxPopupMenuItem", ci.getDisplayName(),
            ShortList.get((short) (ix + 1))));

          JMenuItem subitem = new JMenuItem(module.i18n.getString(
            "HandModule.auxLowerMenu"));
          subitem.addActionListener(new LowerHandListener(this, ci));
          submenu.add(subitem);
          // Indexing by slot keeps the entries in raise order whatever order the group is iterated
          // in. A duplicate index keeps the last client seen.
          itemList[ix] = submenu;
        }
      }

      // Only the chair gets the Lower All entry, placed above the list.
      if (ChairProtocol.getChair(module.getBean().getClientList())
        .isMe())
      {
        JMenuItem lowerAll = module.auxPopupMenu.add(module.i18n.getString(
          "HandModule.auxMenuLowerAll"));
        lowerAll.addActionListener(new LowerAllHandsListener(this));
        module.auxPopupMenu.addSeparator();
      }

      for (int ix = 0; ix < itemList.length; ix++)
        if (itemList[ix] != null)
        {
          module.auxPopupMenu.add(itemList[ix]);
          showMenu = true;
        }
    }
    // True only if at least one hand entry was added; a Lower All entry alone does not open the
    // menu.
    return showMenu;
  }
}
