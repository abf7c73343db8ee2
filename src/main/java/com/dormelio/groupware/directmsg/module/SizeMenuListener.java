/*
 * Marks the font size menu entry that matches the text's current size with a check mark each time
 * the popup opens, and gives every other entry the blank icon. The icons and font clerk come
 * through the init methods after construction, and the menu is read again on each opening.
 */
package com.dormelio.groupware.directmsg.module;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class SizeMenuListener implements PopupMenuListener
{
  private JMenu sizeMenu;
  private ResizeableText textItem;
  private Icon blankIcon;
  private Icon checkMarkIcon;
  private FontClerk fontClerk;
  
  public SizeMenuListener(JMenu sizeMenu, ResizeableText textItem)
  {
    this.sizeMenu = sizeMenu;
    this.textItem = textItem;
  }
  
  public void initBlankIcont(Icon blank)
  {this.blankIcon = blank;}
  
  public void initCheckMarkIcon(Icon checkMark)
  {this.checkMarkIcon = checkMark;}

  public void initFontClerk(FontClerk fc)
  {this.fontClerk = fc;}

  public void popupMenuWillBecomeVisible(PopupMenuEvent e)
  {
    for (int ix = 0; ix < sizeMenu.getItemCount(); ix++)
    {
      // Starts as blank so an entry whose text the lookup can't map, or any throw from it, ends up
      // unmarked instead of keeping an old check mark.
      Icon img = blankIcon;
      JMenuItem item = sizeMenu.getItem(ix);

      try
      {
        if (fontClerk.lookupFontSize(item.getText()) == textItem.getTextSize())
        {
          img = checkMarkIcon;
        }
        else
        {
          img = blankIcon;
        }
      }
      catch (Throwable ignore) {}

      item.setIcon(img);
    }
  }

  public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
  {/* Do nothing. */}

  public void popupMenuCanceled(PopupMenuEvent e)
  {/* Do nothing. */}

}
