/*
 * Draws screen entries in a list or combo box. Each screen is indented by its depth below its
 * ScreenRoot, roots get a font by kind, hidden screens turn red and deleted ones show a
 * placeholder. The constructor derives all fonts once from the look-and-feel combo box font.
 * TreeComboCellRenderer is a separate renderer that paints a whole tree as the list and shows, in
 * each cell, the tree row matching that cell's index.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.gui.swing.CTree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

// ----------------------------------------------------------------------------
class NavEntryRenderer extends DefaultListCellRenderer
{
   /**
    * Each tree level adds six characters, and the indent is cut from this string, so its length
    * caps both the parent walk and the indent.
    */
   final static String prefix = "                                                                " +
                                    "                                                                ";
   Object value;
   int index;
   boolean isSelected;
   boolean cellHasFocus;
   Font titleFont;
   Font clientRootFont;
   Font serverRootFont;
   Font privateRootFont;
   WhiteboardContext context;


   public NavEntryRenderer(WhiteboardContext context)
   {
      this.context = context;
      Font f = UIManager.getFont("ComboBox.font");
      // Title and server-root fonts are bold and two points larger than the base font; client
      // roots are plain bold and private roots bold italic.
      titleFont = f.deriveFont(Font.BOLD, f.getSize() + 2);
      clientRootFont = f.deriveFont(Font.BOLD);
      serverRootFont = f.deriveFont(Font.BOLD, f.getSize() + 2);
      privateRootFont = f.deriveFont(Font.BOLD | Font.ITALIC);
   }


   public Component getListCellRendererComponent(JList list,
                                                 Object value,
                                                 int index,
                                                 boolean isSelected,
                                                 boolean cellHasFocus)
   {
      int depth = 0;
      // The superclass returns this component after resetting colours and font from the list, so
      // the cast holds and a red colour or root font never carries over to the next cell.
      NavEntryRenderer renderer = (NavEntryRenderer) super.getListCellRendererComponent(list,
                                                                                        value,
                                                                                        index,
                                                                                        isSelected,
                                                                                        cellHasFocus);
      renderer.setIndex(value, index, isSelected, cellHasFocus);
      // A negative index is the combo box's closed display, which gets the title font but still
      // goes through indenting below.
      if (index < 0)
      {
         renderer.setFont(titleFont);
      }
      else
      {
         if (value instanceof ScreenModel)
         {
            ScreenModel screen = (ScreenModel) value;
            if (screen.isDeleted())
            {
               renderer.setText("*** Node has been deleted ***");
               // The early return means deleted screens get neither an indent nor a root font.
               return renderer;
            }
            WBNode p = screen;
            // Example: a screen two levels below its ScreenRoot walks two parents and ends with
            // depth 12, and a ScreenRoot stops at once with depth 0.
            while (!(p instanceof ScreenRoot) && depth < prefix.length())
            {
               depth += 6;
               p = p.getParent();
            }
            if (screen instanceof ScreenRoot)
            {
               if (((ScreenRoot) screen).isPrivate())
               {
                  renderer.setFont(privateRootFont);
               }
               else if (ObjectUID.decodeClientId(screen.getObjectID()) ==
                        1)
               {
                  renderer.setFont(serverRootFont);
               }
               else
               {
                  renderer.setFont(clientRootFont);
               }
            }

            if (!screen.isVisible())
            {
               renderer.setForeground(Color.red);
            }
         }

      }
      if (value instanceof ScreenModel)
      {
         // Depth 0 covers roots, the closed combo display and deleted-free top entries, which are
         // shown unindented; otherwise the depth is clamped again to the prefix length.
         if (depth > 0)
         {
            renderer.setText(prefix.substring(
                  0,
                  Math.min(prefix.length(), depth)) + ((ScreenModel) value)
                  .getScreenName());
         }
         else
         {
            renderer.setText(((ScreenModel) value).getScreenName());
         }
      }
      else if (value instanceof String)
         renderer.setText((String) value);
      return renderer;
   }


   /**
    * Stores the arguments of the latest render call in this renderer's fields; the text and font
    * logic does not depend on them.
    */
   public void setIndex(Object value, int index, boolean isSelected,
                        boolean cellHasFocus)
   {
      this.value = value;
      this.index = index;
      this.isSelected = isSelected;
      this.cellHasFocus = cellHasFocus;
   }


   // ------------------------------------------------------------------------
   // This class is used to render the whole screen tree as the
   // item of the combobox menu
   // ------------------------------------------------------------------------
   static class TreeComboCellRenderer extends CTree implements ListCellRenderer

   {
      /**
       * Row index of the list cell being painted, set on each render call and used by paint to
       * shift the tree.
       */
      int visibleRow;
      JList list;
      private final NavEntryRenderer renderer;


      TreeComboCellRenderer(NavEntryRenderer renderer)
      {
         super();
         this.renderer = renderer;
      }


      /**
       * Ignores the requested y and height and makes the tree as tall as the whole list at the
       * top, so all rows are laid out. list is set only by getListCellRendererComponent, which
       * must run first.
       */
      public void setBounds(int x, int y, int width, int height)
      {
         super.setBounds(x, 0, width, list.getHeight());
      }


      public void paint(Graphics g)
      {
         // Shifts drawing up by visibleRow rows, so tree row visibleRow lands at the top of the
         // cell. For example, row 3 with 16-pixel rows moves the drawing up 48 pixels.
         g.translate(0, -visibleRow * getRowHeight());
         super.paint(g);
      }


      // This methods is called to cause repainting;
      // returns itself, after recording which row is the one being repainted.
      public Component getListCellRendererComponent(JList list, Object value,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean hasFocus)
      {
         visibleRow = index;
         this.list = list;
         return (this);
      }
   }
}
