/*
 * A toggle button that reveals or hides extra content, drawn without a filled content area. Its
 * icon follows both the selection state and the operating system code reported by Platform.
 * Selection changes reach applyIcon through fireItemStateChanged, so the icon is switched before
 * item listeners are notified.
 */
package com.dormelio.gui.component;

import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * This component implements a disclosure button for revealing additional
 * content. The button itself is a toggle button with content area filling
 * disabled and an icon that is set based on the operating system and state of
 * the selection.
 */
public class CDisclosureButton
   extends JToggleButton
{
   /**
    * Resolves the resource keys used for the non-tree icons below.
    */
   private static final I18n i18n = I18n.create(CDisclosureButton.class);

   public CDisclosureButton()
   {
      this(false);
   }

   public CDisclosureButton(boolean expanded)
   {
      this(null, expanded);
   }

   public CDisclosureButton(String text)
   {
      this(text, false);
   }

   public CDisclosureButton(String text,
                            boolean expanded)
   {
      // The expanded flag becomes the initial selection, so passing true starts the button with
      // the collapse icon.
      super(text, expanded);
      setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
      setContentAreaFilled(false);
      setHorizontalAlignment(SwingConstants.LEADING);

      applyIcon();
   }

   private void applyIcon()
   {
      // Selected means expanded and shows a collapse icon, while unselected shows an expand icon.
      // For OS code 202 the icons come from the look and feel's tree icons. Codes 405 and 406 each
      // have their own i18n resource, and any other code uses the generic resource.
      if (isSelected())
         switch (Platform.getOS())
         {
            case 202:
               setIcon(UIManager.getIcon("Tree.expandedIcon"));
               break;
            case 405:
               setIcon(i18n.getIcon("DisclosureButton.collapseIconXP"));
               break;
            case 406:
               setIcon(i18n.getIcon("DisclosureButton.collapseIconVista"));
               break;
            default:
               setIcon(i18n.getIcon("DisclosureButton.collapseIconGeneric"));
               break;
         }
      else
         switch (Platform.getOS())
         {
            case 202:
               setIcon(UIManager.getIcon("Tree.collapsedIcon"));
               break;
            case 405:
               setIcon(i18n.getIcon("DisclosureButton.expandIconXP"));
               break;
            case 406:
               setIcon(i18n.getIcon("DisclosureButton.expandIconVista"));
               break;
            default:
               setIcon(i18n.getIcon("DisclosureButton.expandIconGeneric"));
               break;
         }
   }

   /**
    * Updating the icon first means listeners that react to the toggle already see the matching
    * icon.
    */
   protected void fireItemStateChanged(ItemEvent e)
   {
      applyIcon();
      super.fireItemStateChanged(e);
   }
}
