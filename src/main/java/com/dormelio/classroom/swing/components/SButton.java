package com.dormelio.classroom.swing.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;

/**
 * Custom button class with badge support.
 */
public class SButton
   extends JButton
{
   private static final String uiClassID = "SButtonUI";

   private String badgeText;
   private Font badgeFont;
   private Color badgeColor;
   private Icon[] resources;
   private Icon[] selectedResources;
   private Icon[] rolloverResources;

   /**
    * True only while this class has copied the selected icon into the normal icon slot.
    */
   private boolean workedAroundNullIcon;
   private ItemListener selectedListener;

   /**
    * {@inheritDoc} This object's item listener is removed from the previous
    * model and added to the new one.
    *
    * @see javax.swing.AbstractButton#setModel(javax.swing.ButtonModel)
    */
   public void setModel(ButtonModel model)
   {
      // The listener is detached from the outgoing model so that model stops driving this button.
      // JButton's constructor calls setModel before this class's fields are initialized.
      // selectedListener and workedAroundNullIcon therefore must have no initializers, or the
      // value set during that call would be reset.
      if (this.model != null && selectedListener != null)
      {
         this.model.removeItemListener(selectedListener);
      }

      super.setModel(model);

      if (model != null)
      {
         // One listener is created lazily and reused for every model.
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
    * {@inheritDoc}
    *
    * @see javax.swing.AbstractButton#setSelectedIcon(javax.swing.Icon).
    */
   public void setSelectedIcon(Icon selectedIcon)
   {
      super.setSelectedIcon(selectedIcon);
      // If the button is already selected no item event will arrive, so the workaround is applied
      // here.
      if (isSelected())
      {
         updateNullIconWorkaround();
      }
   }

   /**
    * While the button is selected and has no normal icon, uses the selected
    * icon as the normal icon; clears it again once the button is deselected.
    */
   private void updateNullIconWorkaround()
   {
      // Copies only when there is no normal icon. After the copy, getIcon() is no longer null, so
      // a later setSelectedIcon leaves the copied icon in place.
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
         // Clears the icon only if this class set it.
         if (workedAroundNullIcon)
         {
            workedAroundNullIcon = false;
            setIcon(null);
         }
      }
   }

   /**
    * Creates a button with no set text or icon.
    * Otherwise, the same as JButton's default constructor.
    */
   public SButton()
   {
      this(null, null);
   }

   /**
    * Creates a button with an icon.
    * Otherwise, the same as JButton's constructor.
    *
    * @param icon icon to be drawn from the button.
    */
   public SButton(Icon icon)
   {
      this(null, icon);
   }

   /**
    * Creates a button with text.
    * Otherwise, the same as JButton's constructor.
    *
    * @param text the text of the button.
    */
   public SButton(String text)
   {
      this(text, null);
   }

   /**
    * Creates an SButton with initial text and an icon.
    * Otherwise, the same as JButton's constructor.
    *
    * @param text the text of the button.
    * @param icon icon to be drawn from the button.
    */
   public SButton(String text, Icon icon)
   {
      super(text, icon);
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
      // Accepts the border when there is none yet, when the new one is not a UIResource, or when
      // the current one is still a UIResource. It only refuses a UIResource border replacing a
      // caller-set one, as happens on a look and feel change.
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

   /**
    * Accessor for the resources property.
    *
    * @return the resources for this SButton.
    */
   public Icon[] getResources()
   {
      return resources;
   }

   /**
    * Mutator for the resources property.
    *
    * @param resources the resources for this SButton. Must be null or an
    *                  array of precisely length 3; the array is copied.
    */
   public void setResources(Icon[] resources)
   {
      // Only null or exactly three icons are allowed; for example, a length of 2 or 4 throws.
      if (resources != null && resources.length != 3)
      {
         throw new IllegalArgumentException(
            "resources must be an array of 3 or null");
      }
      Icon[] old = this.resources;
      this.resources = null;
      if (resources != null)
      {
         this.resources = new Icon[3];
         System.arraycopy(resources, 0, this.resources, 0, 3);
      }
      // The event carries the new copy. Arrays compare by identity, so an event fires on every
      // call except null to null.
      firePropertyChange("resources", old, this.resources);
   }

   /**
    * Accessor for the selectedResources property.
    *
    * @return selectedResources the selectedResources for this SButton.
    */
   public Icon[] getSelectedResources()
   {
      return selectedResources;
   }

   /**
    * Mutator for the selectedResources property.
    *
    * @param selectedResources the selectedResources for this SButton. Must
    *                  be null or an array of precisely length 3; the array is
    *                  copied.
    */
   public void setSelectedResources(Icon[] selectedResources)
   {
      if (selectedResources != null && selectedResources.length != 3)
      {
         throw new IllegalArgumentException(
            "resources must be an array of 3 or null");
      }
      Icon[] old = this.selectedResources;
      this.selectedResources = null;
      if (selectedResources != null)
      {
         this.selectedResources = new Icon[3];
         System.arraycopy(selectedResources, 0, this.selectedResources, 0, 3);
      }
      firePropertyChange("selectedResources", old, this.selectedResources);
   }

   /**
    * Accessor for the rolloverResources property.
    *
    * @return rolloverResources the rolloverResources for this SButton.
    */
   public Icon[] getRolloverResources()
   {
      return rolloverResources;
   }

   /**
    * Mutator for the rolloverResources property. Rollover is enabled only
    * when the resources are not null.
    *
    * @param rolloverResources the rolloverResources for this SButton. Must
    *                  be null or an array of precisely length 3; the array is
    *                  copied.
    */
   public void setRolloverResources(Icon[] rolloverResources)
   {
      if (rolloverResources != null && rolloverResources.length != 3)
      {
         throw new IllegalArgumentException(
            "resources must be an array of 3 or null");
      }
      Icon[] old = this.rolloverResources;
      this.rolloverResources = null;
      if (rolloverResources != null)
      {
         this.rolloverResources = new Icon[3];
         System.arraycopy(rolloverResources, 0, this.rolloverResources, 0, 3);
      }
      firePropertyChange("rolloverResources", old, this.rolloverResources);
      // Rollover follows the argument: null turns it off, and any three-icon array turns it on.
      setRolloverEnabled(rolloverResources != null);
      repaint();
   }

   /**
    * {@inheritDoc}
    *
    * @see javax.swing.JComponent#getUIClassID()
    */
   @Override
   public String getUIClassID()
   {
      // Any non-null value for this client property makes JButton's own UI class ID apply instead
      // of "SButtonUI".
      if (getClientProperty("Delegate.bypassGetUIClassID") != null)
      {
         return super.getUIClassID();
      }
      return uiClassID;
   }
}
