package com.dormelio.vclass.client;

import com.dormelio.gui.swing.CMenu;
import com.dormelio.util.StringComparator;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * A menu with support for partitions to keep the menu items used for each
 * module separate from one another.  This is useful for cleaning up the
 * menus when a module is unloaded yet more than one instance of the
 * module is present.
 */

public class ModuleMenu extends CMenu
{
   /**
    * An internal data structure for tracking the contribution of one module
    * instance to a menu.
    */

   class MMOwner
   {
      /** The module instance that owns this contribution to the menu. */
      public Object owner = null;

      /** A label shown for menu items from this module. */
      public String label = null;

      /** A mnemonic to use for the optional submenu. */
      public Character mnemonic = null;

      /** If label is non-null, the containing submenu. */
      public JMenu submenu = null;

      /** How many menu items this owner contributed to the menu. */
      public int count = 0;

      /**
       * Instantiate a new menu item contribution holder.
       *
       * @param owner the owner of the menu items.
       * @param label the label for this owners submenu, or <code>null</code>
       * if items get put in the main menu.
       */

      public MMOwner(Object owner, String label)
      {
         // A non-null label means this owner's items go into a submenu that takes one slot in the
         // main menu; a null label puts them directly in the main menu.
         this.owner = owner;
         this.label = label;
      }

      /**
       * Instantiate a new menu item contribution holder.
       *
       * @param owner the owner of the menu items.
       */

      public MMOwner(Object owner)
      {
         this.owner = owner;
      }

      /**
       * Instantiate a new menu item contribution holder for the main menu.
       */

      public MMOwner()
      {
      }
   }

   /** Menu partitions, ordered by label. */
   private ArrayList partitions = new ArrayList();

   /** Comparator for partition name ordering. */
   private StringComparator compare = new StringComparator(true, 1);

   /**
    * Create a new module menu.
    */

   public ModuleMenu()
   {
      // The partition with null owner and null label collects items added without an owner and
      // items whose owner has no partition.
      partitions.add(new MMOwner());
   }

   /**
    * Create a new module menu.
    *
    * @param s the title of the menu.
    */

   public ModuleMenu(String s)
   {
      super(s);
      partitions.add(new MMOwner());
   }

   /**
    * Create a new module menu.
    *
    * @param s the title of the menu.
    * @param b is this a tear-off menu.
    */

   public ModuleMenu(String s, boolean b)
   {
      super(s, b);
      partitions.add(new MMOwner());
   }

   /**
    * Add a subordinate menu to this menu which will have a label for the
    * specified owner.  If there are no menu items provided by this owner,
    * the label is removed.
    *
    * @param owner the owner of the contributions to this menu.
    */

   public void addPartition(Object owner)
   {
      // A partition without a label places its items straight into the main menu in its sorted
      // position.
      insert(new MMOwner(owner));
   }

   /**
    * Add a subordinate menu to this menu with the specified label for the
    * specified owner.  If there are no menu items provided by this owner, the
    * label is removed.
    *
    * @param owner the owner of the contributions to this menu.
    * @param name the name of the submenu.
    */

   public void addPartition(Object owner, String name)
   {
      insert(new MMOwner(owner, name));
   }

   /**
    * Change the label of a subordinate menu corresponding the specified owner.
    * If the subordinate menu was previously an un-labeled grouping, then its
    * contents must be empty.
    *
    * @param owner the owner of the contributions to this menu.
    * @param label the new label for the subordinate menu.
    */

   public void changePartition(Object owner, String label)
   {
      for (int i = 0; i < partitions.size(); i++)
      {
         MMOwner o = (MMOwner) partitions.get(i);
         if (o.owner == owner)
         {
            // The visible text is updated at once, even when the partition is re-sorted below.
            if (o.submenu != null)
               o.submenu.setText(label);

            // Labels the comparator treats as equal keep the partition where it is.
            if (compare.compare(o.label, label) == 0)
               o.label = label;
            else
            {
               if (o.count > 0)
               {
                  // A partition with items cannot switch between labeled and unlabeled, because
                  // its items would have to move between the main menu and a submenu.
                  if (o.label == null || label == null)
                  {
                     throw new RuntimeException("Rename partition from " +
                        o.label + " to " + label + " with " + o.count +
                        " children");
                  }
                  else if (o.submenu != null)
                     super.remove(o.submenu);
               }

               // The entry is removed and re-inserted to keep the list ordered by label.
               partitions.remove(i);
               o.label = label;
               insert(o);
            }
            break;
         }
      }
   }

   /**
    * Set the mnemonic character for a menu partition.
    *
    * @param owner the menu partition owner.
    * @param mnemonic the mnemonic accelerator character.
    */

   public void setPartitionMnemonic(Object owner, char mnemonic)
   {
      // There is no break: every partition with this owner gets the mnemonic. It is stored so a
      // submenu created later gets it too.
      for (int i = 0; i < partitions.size(); i++)
      {
         MMOwner o = (MMOwner) partitions.get(i);
         if (o.owner == owner)
         {
            o.mnemonic = new Character(mnemonic);
            if (o.submenu != null)
               o.submenu.setMnemonic(o.mnemonic.charValue());
         }
      }
   }

   /**
    * Insert a partition entry into the partition list for the menu.
    *
    * @param owner the partition entry to insert.
    */

   private void insert(MMOwner owner)
   {
      // Index counts the main-menu slots taken by earlier partitions: an unlabeled one takes its
      // item count, a labeled one takes one slot once it has items. For example, three unlabeled
      // items and then a non-empty submenu give index 4.
      int index = 0;
      for (int i = 0; i < partitions.size(); i++)
      {
         MMOwner o = (MMOwner) partitions.get(i);
         // The new entry goes before the first partition whose label sorts after it; equal labels
         // go after the existing ones.
         if (compare.compare(owner.label, o.label) < 0)
         {
            partitions.add(i, owner);

            // Only a moved, non-empty labeled partition has a submenu to place; new partitions
            // have no items yet.
            if (owner.count > 0)
            {
               if (owner.submenu != null)
                  super.insert(owner.submenu, index);
            }

            return;
         }

         if (o.label == null)
            index += o.count;
         else if (o.count > 0)
            index += 1;
      }

      partitions.add(owner);

      if (owner.count > 0 && owner.submenu != null)
      {
         if (index >= getItemCount())
            super.add(owner.submenu);
         else
            super.insert(owner.submenu, index);
      }
   }

   /**
    * Remove a subordinate menu from this menu which has a label for the
    * specified owner.
    *
    * @param owner the owner of the contributions to this menu.
    */

   public void removePartition(Object owner)
   {
      // Only the partition record is dropped; any items or submenu it placed in the menu are left
      // as they are.
      for (int i = 0; i < partitions.size(); i++)
      {
         MMOwner o = (MMOwner) partitions.get(i);
         if (o.owner == owner)
         {
            partitions.remove(i);
            break;
         }
      }
   }

   /**
    * Add a menu item to a partition.
    *
    * @param owner the owner of this menu item.
    * @param item the menu item to add.
    */

   public JMenuItem add(Object owner, JMenuItem item)
   {
      doAdd(owner, item);
      return item;
   }

   /**
    * Add a menu component to a partition.
    *
    * @param owner the owner of this menu item.
    * @param item the menu item to add.
    */

   public Component add(Object owner, Component item)
   {
      doAdd(owner, item);
      return item;
   }

   /**
    * Add a menu component to a partition.
    *
    * @param owner the owner of this menu item.
    * @param item the menu item to add.
    */

   public boolean doAdd(Object owner, Component item)
   {
      int index = 0;

      for (int i = 0; i < partitions.size(); i++)
      {
         MMOwner o = (MMOwner) partitions.get(i);
         if (o.owner == owner)
         {
            if (o.label == null)
            {
               // Items are placed after the owner's existing ones; at the end of the menu they are
               // appended, because insert needs an index within range.
               if ((index + o.count) >= getItemCount()) // at end
               {
                  if (item instanceof JMenuItem)
                     super.add(item);
                  else if (item instanceof JSeparator)
                     super.add(item);
                  else
                  {
                     LogSupport.error(this, "doAdd",
                        "Unable to add " + item.getClass() + " to " +
                        getText());
                  }
               }
               else
               {
                  if (item instanceof JMenuItem)
                     super.insert((JMenuItem) item, (index + o.count));
                  else if (item instanceof JSeparator)
                     super.add(item, (index + o.count));
               }
            }
            else
            {
               // The submenu is created only when its first item arrives, so an empty labeled
               // partition shows nothing.
               if (o.count == 0)
               {
                  o.submenu = new JMenu();
                  o.submenu.setText(o.label);

                  if (o.mnemonic != null)
                     o.submenu.setMnemonic(o.mnemonic.charValue());

                  if (index >= getItemCount())
                     super.add(o.submenu);
                  else
                     super.insert(o.submenu, index);
               }

               o.submenu.add(item);
            }

            o.count++;
            return true;
         }

         if (o.label == null)
            index += o.count;
         else if (o.count > 0)
            index += 1;
      }

      // An unknown owner falls back to the null-owner partition; the nested call cannot recurse
      // further because its owner is null.
      if (owner != null)
      {
         if (!doAdd(null, item))
         {
            LogSupport.error(this, "doAdd",
               "Unknown partition owner: " + owner);

            return false;
         }

         return true;
      }

      return false;
   }

   /**
    * Add a menu item to a partition.
    *
    * @param owner the owner of this menu item.
    * @param item the menu item to add.
    */

   public JMenuItem add(Object owner, String item)
   {
      return add(owner, new JMenuItem(item));
   }

   /**
    * Remove a menu item from a partition.
    *
    * @param owner the owner of this menu item.
    * @param item the menu item to remove.
    *
    * @return <code>true</code> if successful removal, <code>false</code> for
    * an error.
    */

   public boolean remove(Object owner, Component item)
   {
      int offset = 0;

      // Hide the popup of a submenu being removed.
      if (item instanceof JMenu)
      {
         JMenu m = (JMenu) item;
         if (m.isPopupMenuVisible())
            m.setPopupMenuVisible(false);
      }

      for (int i = 0; i < partitions.size(); i++)
      {
         MMOwner o = (MMOwner) partitions.get(i);

         if (o.owner == owner)
         {
            if (o.label == null)
            {
               removeMMComponent(item);
               o.count--;
            }
            else if (o.count > 0)
            {
               // The submenu's popup is closed during the removal and reopened afterwards unless
               // the submenu itself is removed.
               boolean wasSubVisible = o.submenu.isPopupMenuVisible();
               if (wasSubVisible)
                  o.submenu.setPopupMenuVisible(false);

               o.submenu.remove(item);
               o.count--;

               // Removing the last item removes the submenu from the main menu; the next add
               // creates a new one.
               if (o.count == 0)
               {
                  removeMMComponent(o.submenu);
                  o.submenu = null;
                  wasSubVisible = false;
               }

               if (wasSubVisible)
                  o.submenu.setPopupMenuVisible(true);
            }

            return true;
         }

         if (o.label == null)
            offset += o.count;
         else if (o.count > 0)
            offset++;
      }

      if (owner != null)
      {
         // As in doAdd, an unknown owner falls back to the null-owner partition.
         if (!remove((Object) null, item))
         {
            LogSupport.error(this, "doRemove",
               "Remove component with unknown owner: " + owner);
            return false;
         }

         return true;
      }

      return false;
   }

   /**
    * Remove a component from this menu, hiding and re-showing the popup
    * menu around the removal if it is visible.
    *
    * @param item the menu item to remove.
    */

   private void removeMMComponent(Component item)
   {
      // The popup is hidden around the removal and shown again afterwards if it was open.
      boolean wasVisible = isPopupMenuVisible();
      if (wasVisible)
         setPopupMenuVisible(false);

      super.remove(item);

      if (wasVisible)
         setPopupMenuVisible(true);
   }

   /**
    * Add a menu item.
    *
    * @param s the menu item string to add.
    */

   @Override
   public JMenuItem add(String s)
   {
      JMenuItem item = new JMenuItem(s);
      // Routed through the default partition so the item is counted and later partitions keep
      // correct positions.
      doAdd(null, item);
      return item;
   }

   /**
    * Add a menu item.
    *
    * @param item the menu item to add.
    */

   @Override
   public JMenuItem add(JMenuItem item)
   {
      doAdd(null, item);
      return item;
   }

   /**
    * Add a menu component.
    *
    * @param c the component to add.
    */

   @Override
   public Component add(Component c)
   {
      doAdd(null, c);
      return c;
   }

   /**
    * Remove a menu item from the main partition.
    *
    * @param item the item to remove.
    */

   @Override
   public void remove(JMenuItem item)
   {
      remove((Object) null, item);
   }

   /**
    * Not supported; always throws.
    *
    * @param c the component to remove.
    */

   @Override
   public void remove(Component c)
   {
      // Always throws: removals must go through remove(Object, Component) or remove(JMenuItem) so
      // partition counts stay correct; internal removals use the superclass directly.
      throw new RuntimeException();
   }
}
