/*
 * A color combo box whose first entry means no change (null color) and whose second opens a
 * custom-color dialog, followed by 18 preset colors with localized names. Picking the custom entry
 * shows a modal JColorChooser. OK adds or reuses a matching entry and selects it, while cancel
 * restores the entry chosen before. Outside listeners sit in a private list fed by one internal
 * JComboBox listener, which updates the remembered selection before it notifies them. A shared
 * renderer shows a swatch and the entry's description.
 */
package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.gui.component.ColorIcon;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

public class ColorPicker
   extends JComboBox
      {
      private static I18n i18n = I18n.create(new Object(){});
      private static Border lineBorder = BorderFactory.createLineBorder(Color.black, 2);
      private static Border emptyBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
      /**
       * Preset colors, matched by index to names and colorNames; all three arrays hold 18 entries.
       */
      protected static Color[] colors = {Color.black, Color.gray, new Color(128,
         0, 0), new Color(128, 128, 0), new Color(0, 128, 0), new Color(0, 128,
         128), new Color(0, 0, 128), new Color(128, 0, 128), new Color(128, 64,
         0), Color.white, Color.lightGray, Color.red, Color.yellow, Color.green,
      Color.cyan, Color.blue, Color.magenta, new Color(255, 128, 0)};
      private static String[] names =
         {
         "editors.Black", "editors.Gray", "editors.Maroon", "editors.Olive",
         "editors.Forest", "editors.Teal", "editors.Navy", "editors.Purple",
         "editors.Brown", "editors.White", "editors.LightGray", "editors.Red",
         "editors.Yellow", "editors.Green", "editors.Cyan", "editors.Blue",
         "editors.Magenta", "editors.Peach",
         };
      protected static String[] colorNames = new String[names.length];

      /**
       * Names are looked up once when the class loads, so a later change of locale doesn't reach
       * existing labels.
       */
      static
         {
         for(int i = 0; i < names.length; i++)
            colorNames[i] = i18n.getString(names[i]);
         }
      private Dialog chooser = null;
      private JColorChooser colorChooser = null;
      /**
       * The entry selected before the latest action, used by cancelListener to undo a custom pick.
       */
      private ComboItem previousItem = null;
      private LinkedList listeners = new LinkedList();
      private ActionListener okListener = new ActionListener()
         {
         public void actionPerformed(ActionEvent e)
            {
            Color color = colorChooser.getColor();

            // makeAndAdd returns the existing entry when the RGB already appears, so OK never adds
            // a duplicate color.
            ComboItem customColorItem = makeAndAdd(color);
            setSelectedItem(customColorItem);
            }
         };
      private ActionListener cancelListener = new ActionListener()
         {
         public void actionPerformed(ActionEvent e)
            {
            // previousItem still holds the selection from before the custom entry was chosen,
            // because the internal listener updates it only after chooseColor returns.
            setSelectedItem(previousItem);
            } // Restore original selection
         };

      /**
       * Constructs a new <code>ColorPicker</code>.
       */
      public ColorPicker()
         {
         super.addItem(new ComboItem(null, i18n.getString("editors.noChange")));
         super.addItem(new ComboItem(new CustomColor(), i18n.getString("editors.custom")));

         for(int i = 0; i < colors.length; i++)
            {
            super.addItem(new ComboItem(colors[i], colorNames[i]));
            }
         // Calls super because addActionListener is overridden to use the private list; this is
         // the only listener registered on JComboBox itself.
         super.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
               {
               ComboItem item = (ComboItem)getSelectedItem();
               // chooseColor blocks on the modal dialog, so the selection read on the next step
               // reflects OK or cancel.
               if(item.getObject() instanceof CustomColor)
                  ((CustomColor)item.getObject()).chooseColor();

               previousItem = (ComboItem)getSelectedItem();

               fireActionListeners(e);
               }
            });
         super.setRenderer(new ColorCellRenderer(this));
         }

      public void addActionListener(ActionListener l)
         {
         // Adding the same listener twice has no effect; listeners are called in the order they
         // were added.
         if(!listeners.contains(l))
            listeners.add(l);
         }

      public void removeActionListener(ActionListener l)
         {
         listeners.remove(l);
         }

      private void fireActionListeners(ActionEvent e)
         {
         Iterator iter = listeners.iterator();
         while(iter.hasNext())
            ((ActionListener)iter.next()).actionPerformed(e);
         }

      /**
       * Returns null for the no-change entry (null object), for the custom entry (a CustomColor
       * object) and for any selection that isn't a ComboItem.
       */
      public Color getColor()
         {
         Object object = this.getSelectedItem();
         if((object instanceof ComboItem)
          && (((ComboItem)object).getObject() instanceof Color))
            return (Color)((ComboItem)object).getObject();
         else
            return null;
         }

      /**
       * Same rule as getColor by position: index 0 and 1 give null, index 2 gives black.
       */
      public Color getColorAt(int index)
         {
         Object object = this.getItemAt(index);
         if((object instanceof ComboItem)
          && (((ComboItem)object).getObject() instanceof Color))
            return (Color)((ComboItem)object).getObject();
         else
            return null;
         }

      protected ComboItem makeAndAdd(Color color)
         {
         // Masking with 0x00FFFFFF drops alpha, so a half-transparent red matches the opaque red
         // preset.
         int rgb = 0x00FFFFFF & color.getRGB();

         // See if a matching color already exists, ignoring alpha
         for(int i = 0; i < getItemCount(); i++)
            {
            ComboItem comboItem = (ComboItem)super.getItemAt(i);
            if((comboItem.getObject() instanceof Color)
             && (rgb == (0x00FFFFFF & ((Color)comboItem.getObject()).getRGB())))
               {
               // Found a match. Return the existing ComboItem
               return comboItem;
               }
            }

         int red = color.getRed();
         int blue = color.getBlue();
         int green = color.getGreen();
         // A new entry is labelled with its components, e.g. "(10,20,30)" for red 10, green 20,
         // blue 30, and is appended at the end of the list.
         ComboItem item =
            new ComboItem(color, "(" + red + "," + green + "," + blue + ")");
         for(int i = 0; i < getItemCount(); i++)
            {
            ComboItem comboItem = (ComboItem)super.getItemAt(i);
            if((comboItem.getObject() instanceof Color)
             && ((0x00FFFFFF & ((Color)comboItem.getObject()).getRGB()) == rgb))
               {
               return item;
               }
            }
         // No match was found; add the new color to the list.
         super.addItem(item);

         return item;
         }


      class ComboItem
         {
         Object object;
         String description;

         public ComboItem(Object object, String description)
            {
            this.object = object;
            this.description = description;
            }

         public Object getObject()
            {
            return this.object;
            }

         public String getDescription()
            {
            return this.description;
            }
         }


      class CustomColor
         {
         public CustomColor()
            {
            }

         public void chooseColor()
            {
            // chooser is reset to null after each use, so a new dialog and JColorChooser are built
            // every time; setVisible blocks until the modal dialog is closed.
            if(chooser == null)
               {
               colorChooser = new JColorChooser();

               chooser =
                  JColorChooser.createDialog(ColorPicker.this,
                   i18n.getString("ToolColorEditorUI.chooseColor"),
                  true, colorChooser, okListener, cancelListener);
               }
            chooser.setVisible(true);
            chooser.dispose();
            chooser = null;
            }
         }


      /**
       * One label and one ColorIcon are reused for every cell, and each setter is skipped when the
       * value already matches, so repeated rendering doesn't cause property changes.
       */
      static class ColorCellRenderer
               extends JLabel
               implements ListCellRenderer
            {
            private ColorIcon icon;

            /**
              * Constructs a new <code>ColorCellRenderer</code>.
              */
            ColorCellRenderer(ColorPicker colorPicker)
               {
               icon = new ColorIcon();

               }

            public Component getListCellRendererComponent(
                  JList list, Object value, int index,
                  boolean isSelected, boolean cellHasFocus)
               {
               ComboItem item = (ComboItem)value;

               // Only entries holding a Color get a swatch; the no-change and custom entries show
               // text alone.
               if((item != null) && (item.getObject() instanceof Color))
                  {
                  // Set the icon color
                  icon.setColor((Color)item.getObject());

                  if(this.getIcon() != icon)
                     this.setIcon(icon);
                  }
               else if(this.getIcon() != null)
                  {
                  this.setIcon(null);
                  }
               // A null value, such as an empty selection in the combo display, is shown as the
               // text "null".
               if(item == null)
                  {
                  if(!this.getText().equals("null"))
                     this.setText("null");
                  }
               else if(!this.getText().equals(item.getDescription()))
                  {
                  this.setText(item.getDescription());
                  }
               // Always use the same border
               if(isSelected)
                  {
                  if(this.getBorder() != lineBorder)
                     this.setBorder(lineBorder);
                  }
               else
                  {
                  if(this.getBorder() != emptyBorder)
                     this.setBorder(emptyBorder);
                  }
               return this;
               }
            }

      }
