package com.dormelio.classroom.swing.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;

/**
 * Custom check box class with badge support.
 */
public class SCheckBox
   extends JCheckBox
{
   private static final String uiClassID = "SCheckBoxUI";

   private String badgeText;
   private Font badgeFont;
   private Color badgeColor;

   /**
    * True only while this class has copied the selected icon into the normal icon slot.
    */
   private boolean workedAroundNullIcon;
   private ItemListener selectedListener;

   /**
    * Creates an SCheckBox that is initially selected and shows no text nor
    * icon.
    */
   public SCheckBox()
   {
      // Unlike JCheckBox, these constructors create the box already selected.
      this(null, true);
   }

   /**
    * Creates an SCheckBox that is initially selected and shows text, but no
    * icon.
    *
    * @param text the text to display for the check box.
    */
   public SCheckBox(String text)
   {
      this(text, true);
   }

   /**
    * Creates an SCheckBox with initial text and selection state.
    *
    * @param text the text of the button.
    * @param selected Whether the check box is initially selected.
    */
   public SCheckBox(String text, boolean selected)
   {
      super(text, selected);
   }

   /**
    * {@inheritDoc}
    *
    * @see javax.swing.AbstractButton#setSelectedIcon(javax.swing.Icon)
    */
   public void setSelectedIcon(Icon selectedIcon)
   {
      super.setSelectedIcon(selectedIcon);
      updateNullIconWorkaround();
   }

   /**
    * {@inheritDoc}
    *
    * @see javax.swing.AbstractButton#setModel(javax.swing.ButtonModel)
    */
   public void setModel(ButtonModel model)
   {
      // The listener is detached from the outgoing model first. The superclass constructor calls
      // setModel before field initializers run, so selectedListener and workedAroundNullIcon must
      // have no initializers.
      if (this.model != null && selectedListener != null)
      {
         this.model.removeItemListener(selectedListener);
      }

      super.setModel(model);

      if (model != null)
      {
         if (selectedListener == null)
         {
            selectedListener = createSelectedListener();
         }
         model.addItemListener(selectedListener);
      }
   }

   /**
    * Generates a Swing Item listener that monitors changes in the state of this
    * button.
    *
    * @return  The SelectedListener that listens for changes in state.
    */
   private ItemListener createSelectedListener()
   {
      return new ItemListener()
      {
         public void itemStateChanged(ItemEvent e)
         {
            updateNullIconWorkaround();
         }
      };
   }

   /**
    * While the check box is selected and has no normal icon, uses the selected
    * icon as the normal icon; clears it again once it is deselected.
    */
   private void updateNullIconWorkaround()
   {
      // Copies the selected icon only when there is no normal icon, and on deselection clears only
      // an icon this class set.
      if (isSelected())
      {
         if (getIcon() == null && getSelectedIcon() != null)
         {
            workedAroundNullIcon = true;
            setIcon(getSelectedIcon());
         }
      }
      else
      {
         if (workedAroundNullIcon)
         {
            workedAroundNullIcon = false;
            setIcon(null);
         }
      }
   }

   /**
    * {@inheritDoc}
    *
    * @see javax.swing.JComponent#setBorder(javax.swing.border.Border)
    */
   public void setBorder(Border border)
   {
      // Do not override a non-default border with a default border!
      Border b = getBorder();
      // Accepts the border unless a UIResource border would replace a caller-set one, for example
      // on a look and feel change.
      if (b == null ||
          !(border instanceof UIResource) ||
          (b instanceof UIResource))
      {
         super.setBorder(border);
      }
   }

   /**
    * Accessor for the badgeText property.
    *
    * @return the badgeText
    */
   public String getBadgeText()
   {
      return badgeText;
   }

   /**
    * Mutator for the badgeText property.
    *
    * @param badgeText the badgeText to set
    */
   public void setBadgeText(String badgeText)
   {
      String old = this.badgeText;
      this.badgeText = badgeText;
      firePropertyChange("badgeText", old, badgeText);
   }

   /**
    * Accessor for the badgeFont property.
    *
    * @return the badgeFont
    */
   public Font getBadgeFont()
   {
      return badgeFont;
   }

   /**
    * Mutator for the badgeFont property.
    *
    * @param badgeFont the badgeFont to set
    */
   public void setBadgeFont(Font badgeFont)
   {
      Font old = this.badgeFont;
      this.badgeFont = badgeFont;
      firePropertyChange("badgeFont", old, badgeFont);
   }

   /**
    * Accessor for the badgeColor property.
    *
    * @return the badgeColor
    */
   public Color getBadgeColor()
   {
      return badgeColor;
   }

   /**
    * Mutator for the badgeColor property.
    *
    * @param badgeColor the badgeColor to set
    */
   public void setBadgeColor(Color badgeColor)
   {
      Color old = this.badgeColor;
      this.badgeColor = badgeColor;
      firePropertyChange("badgeColor", old, badgeColor);
   }
}
