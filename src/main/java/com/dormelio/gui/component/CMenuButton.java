package com.dormelio.gui.component;

import com.dormelio.gui.swing.CPopupMenu;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * This class implements a toggle button that displays a pop-up menu when it
 * is pressed. It provides callback methods for use when the menu is shown or
 * hidden to populate it or clean it up.
 */
public class CMenuButton
   extends CToolBarToggleButton
{
   private CPopupMenu menu;

   public CMenuButton()
   {
      super();
      init();
   }

   public CMenuButton(Icon icon)
   {
      super(icon);
      init();
   }

   public CMenuButton(String text)
   {
      super();
      setText(text);
      init();
   }

   public CMenuButton(String text, Icon icon)
   {
      super(icon);
      setText(text);
      init();
   }

   private void init()
   {
      menu = new CPopupMenu();
      addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The menu opens at the button's left edge, directly below it.
            menu.show(CMenuButton.this, 0, getSize().height);
         }
      });

      menu.addPopupMenuListener(new PopupMenuListener()
      {
         // The menu is repopulated before every showing. Subclasses fill it here and empty it in
         // clearMenu.
         public void popupMenuWillBecomeVisible(PopupMenuEvent e)
         {
            populateMenu();
         }

         public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
         {
            // Resets the toggle so the button does not stay pressed after the menu closes. On
            // cancel both callbacks may run, so clearMenu should tolerate being called twice.
            setSelected(false);
            clearMenu();
         }

         public void popupMenuCanceled(PopupMenuEvent e)
         {
            setSelected(false);
            clearMenu();
         }
      });
   }

   public void add(JMenuItem menuItem)
   {
      menu.add(menuItem);
   }

   public void add(JMenuItem menuItem,
                   int index)
   {
      menu.add(menuItem, index);
   }

   public void addSeparator()
   {
      menu.addSeparator();
   }

   public void remove(JMenuItem menuItem)
   {
      menu.remove(menuItem);
   }

   public void removeAll()
   {
      menu.removeAll();
   }

   /**
    * Returns an empty array while menu is still null, before init has run.
    */
   public Component[] getMenuComponents()
   {
      return menu != null ? menu.getComponents() : new Component[0];
   }

   /**
    * This is invoked prior to the menu being shown to add its contents.
    * 
    * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(PopupMenuEvent)
    */
   public void populateMenu()
   {
      // the default here is a intentional no-op
   }

   /**
    * This is invoked after the menu is hidden or canceled.
    * 
    * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(PopupMenuEvent)
    * @see javax.swing.event.PopupMenuListener#popupMenuCanceled(PopupMenuEvent)
    */
   public void clearMenu()
   {
      // the default here is a intentional no-op
   }
}
