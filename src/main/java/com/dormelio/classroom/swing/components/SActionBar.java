package com.dormelio.classroom.swing.components;

import com.dormelio.gui.swing.CTextField;
import com.dormelio.platform.Platform;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Similar to the JToolBar, laid out with a GridBagLayout.
 * Focus will never be placed on the action bar itself.  However, the
 * components contained in the action bar are focusable.
 */
public class SActionBar
   extends JComponent
   implements Accessible
{
   private static final String uiClassID = "SActionBarUI";

   /**
    * Client property key that holds a component's float order for add(JComponent, float);
    * components without it sort as 1000.
    */
   private static final String ORDER_PROPERTY = "__order__";

   private GridBagConstraints defaultConstraints;
   private GridBagConstraints iconButtonConstraints;
   private GridBagConstraints textComponentConstraints;
   private SMenuButton optionsButton;
   private ComponentListener optionListener;
   private Font optionsFont;
   private Font font;
   private Font underlineFont;
   private MouseListener hoverListener;
   private FocusListener focusListener;

   /**
    * Accessor for this action bar's options menu button.
    *
    * @return This SActionBar's options menu button.
    */
   public SMenuButton getOptionsButton()
   {
      return optionsButton;
   }

   /**
    * Create an SActionBar instance.
    */
   public SActionBar()
   {
      setLayout(new GridBagLayout());

      GridBagConstraints gbc = new GridBagConstraints();
      // The options button is added with this left inset; it bypasses the default-constraint
      // choice in addImpl.
      gbc.insets.left = 10;

      optionsButton = new SMenuButton();
      // The options button stays hidden until the options menu holds at least one visible item,
      // and is hidden again when none are left.
      optionsButton.setVisible(false);
      optionsButton.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
      optionsButton.setIcon(UIManager.getIcon("ActionBar.optionsIcon"));
      optionsButton.setSelectedIcon(
         UIManager.getIcon("ActionBar.optionsPressedIcon"));
      optionsButton.setPressedIcon(
         UIManager.getIcon("ActionBar.optionsPressedIcon"));
      optionsButton.setRolloverIcon(
         UIManager.getIcon("ActionBar.optionsRolloverIcon"));
      optionsButton.setRolloverSelectedIcon(
         UIManager.getIcon("ActionBar.optionsPressedIcon"));
      optionsButton.setContentAreaFilled(false);
      optionsButton.setArrowPainted(false);

      MenuButtonFocusDisplayer fd = new MenuButtonFocusDisplayer();
      optionsButton.addFocusListener(fd);
      optionsButton.getMenu().addPopupMenuListener(fd);

      // Every item added to the options menu gets the smaller options font and a listener that
      // tracks its visibility. This adapter reads optionsFont and optionListener when an item is
      // added, not when it is created, and both are set later in this constructor.
      optionsButton.getMenu().addContainerListener(new ContainerAdapter()
      {
         public void componentAdded(ContainerEvent e)
         {
            Component c = e.getChild();
            c.setFont(optionsFont);
            c.addComponentListener(optionListener);
            if (c.isVisible())
            {
               optionsButton.setVisible(true);
            }
         }

         public void componentRemoved(ContainerEvent e)
         {
            Component c = e.getChild();
            c.removeComponentListener(optionListener);
            if (!hasVisibleOptions())
            {
               optionsButton.setVisible(false);
            }
         }
      });

      setupOptionsMenuKeyBinding();

      // Calls the superclass directly so the options button keeps its own border and font. It has
      // no order property, so it sorts as 1000: add(c, 500f) lands before it and add(c, 1000f)
      // lands after it.
      super.addImpl(optionsButton, gbc, -1);

      // Showing any menu item shows the options button. Hiding one hides the button only if no
      // other item is still visible.
      optionListener = new ComponentAdapter()
      {
         public void componentShown(ComponentEvent e)
         {
            optionsButton.setVisible(true);
         }

         public void componentHidden(ComponentEvent e)
         {
            if (!hasVisibleOptions())
            {
               optionsButton.setVisible(false);
            }
         }
      };

      defaultConstraints = new GridBagConstraints();
      defaultConstraints.insets.left = 8;
      defaultConstraints.insets.right = 8;

      iconButtonConstraints = new GridBagConstraints();

      textComponentConstraints = new GridBagConstraints();
      textComponentConstraints.insets.top = 4;
      textComponentConstraints.insets.left = 8;
      textComponentConstraints.insets.bottom = 4;
      textComponentConstraints.insets.right = 8;

      Font f = UIManager.getFont("PopupMenu.font");
      // This is integer arithmetic, so the size is truncated. For example, 12 gives 11 and 13
      // gives 11 (143 / 12). The bar font below uses float arithmetic, where 13 gives about 11.92.
      optionsFont = f.deriveFont((float) (f.getSize() * 11 / 12));
      f = UIManager.getFont("Button.font");
      font = f.deriveFont(f.getSize() * 11f / 12f);
      Map<TextAttribute, Object> attrs = new HashMap<TextAttribute, Object>();
      // This one-pixel low underline is the hover and focus cue for text-only buttons.
      attrs.put(TextAttribute.INPUT_METHOD_UNDERLINE,
         TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
      underlineFont = font.deriveFont(attrs);

      hoverListener = new MouseAdapter()
      {
         public void mouseEntered(MouseEvent e)
         {
            applyUnderline(e.getComponent());
         }

         public void mouseExited(MouseEvent e)
         {
            removeUnderline(e.getComponent());
         }
      };

      focusListener = new FocusAdapter()
      {
         public void focusGained(FocusEvent e)
         {
            applyUnderline(e.getComponent());
         }

         public void focusLost(FocusEvent e)
         {
            removeUnderline(e.getComponent());
         }
      };

      // The bar itself never takes focus; only its children do.
      setFocusable(false);

      // Installs the delegate registered under "SActionBarUI".
      updateUI();
   }

   /**
    * Add a key binding for the options menu button.
    */
   private void setupOptionsMenuKeyBinding()
   {
      KeyStroke optionsKeystroke = getOptionsKeystroke();
      // The hash code keeps the action name distinct per bar. The binding fires while any
      // descendant of this bar has focus.
      String actionName = "open.options.menu." + hashCode();
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
         optionsKeystroke, actionName);
      getActionMap().put(actionName, new AbstractAction(actionName)
      {
         public void actionPerformed(ActionEvent e)
         {
            optionsButton.doClick();
         }
      });
   }

   /**
    * Calculates the options keystroke used to open the options menu.
    *
    * @return The KeyStroke for the options keystroke.
    */
   private KeyStroke getOptionsKeystroke()
   {
      // The menu shortcut modifier plus Shift gives, for example, Ctrl+Shift+O or Command+Shift+O.
      int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
      return KeyStroke.getKeyStroke(KeyEvent.VK_O,
         mask | InputEvent.SHIFT_DOWN_MASK);
   }

   /**
    * Accessor for the options menu.
    * 
    * @return The JPopupMenu for the options menu.
    */
   public JPopupMenu getOptionsMenu()
   {
      return optionsButton.getMenu();
   }

   /**
    * Test if the options menu has visible options to show.
    *
    * @return True if there are visible options on the options menu.
    */
   private boolean hasVisibleOptions()
   {
      // Any visible child counts, including separators.
      for (Component c : optionsButton.getMenu().getComponents())
      {
         if (c.isVisible())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Adds a button at a specific, order-based location within the action bar. 
    * Order numbers are treated as float values.  Added buttons are placed
    * in the action bar based on their order number relative to all other
    * buttons.  Smaller numbers are placed to the left of larger numbers;
    * a button is placed after existing buttons with the same order number.
    * Components added without an explicit order number are assumed to have
    * an order number of 1000.
    * 
    * @param component  The button to be added to this action bar.
    * @param order      The order number to use when placing this button in the
    *                   action bar layout.
    */
   public synchronized void add(JComponent component, float order)
   {
      // The order is stored on the component so that later inserts can compare against it.
      component.putClientProperty(ORDER_PROPERTY, order);

      // Scans for the first child with a strictly larger order. Equal orders go after the existing
      // ones, so same-order items keep their insertion sequence.
      int index = 0;
      while(index < getComponentCount())
      {
         Component testC = getComponent(index);
         float o = getItemOrder(testC);
         if (o > order)
         {
            break;
         }
         index ++;
      }

      // This goes through addImpl with null constraints, so a constraint is picked by component
      // type.
      super.add(component, index);
   }

   /**
    * Returns the order of item placement assigned to the component.  If the
    * component is not a Swing component or has no numeric order assigned,
    * {@code 1000f} is returned.
    * 
    * @param item The component of interest.
    * 
    * @return The order value to use in placing the component in the toolbar. 
    */
   private float getItemOrder(Component item)
   {
      // Non-Swing components, and order values that are not a Number, sort as 1000.
      if (item instanceof JComponent)
      {
         Object prop = ((JComponent) item).getClientProperty(ORDER_PROPERTY);
         if (prop instanceof Number)
         {
            return ((Number) prop).floatValue();
         }
      }
      return 1000f;
   }

   /**
    * Provide logic to force components when added to a place the component at
    * the requested index. In general, we pad maximally and allow the
    * components to shrink as they must.
    */
   protected void addImpl(Component component, Object constraints, int index)
   {
      // Only under LAF value 502 do Swing children get the small size variant.
      if (Platform.getLAF() == Platform.LAF_AQUA &&
          component instanceof JComponent)
      {
         ((JComponent) component).
            putClientProperty("JComponent.sizeVariant", "small");
      }

      // Every child is given the bar font, which replaces any font it already had.
      component.setFont(font);

      if (component instanceof AbstractButton)
      {
         AbstractButton b = (AbstractButton) component;
         b.setForeground(UIManager.getColor("ActionBar.foreground"));
         // Text-only buttons are drawn like links, with no fill, a hover and focus underline, and
         // a hand cursor. Only these buttons get the listeners that remove() detaches.
         if (b.getIcon() == null)
         {
            b.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            b.setContentAreaFilled(false);
            b.addMouseListener(hoverListener);
            b.addFocusListener(focusListener);
            b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
         }
         else if (b.getText() == null || b.getText().length() == 0)
         {
            b.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
            b.setContentAreaFilled(false);
         }
      }
      else if (component instanceof JTextComponent)
      {
         JTextComponent tf = (JTextComponent) component;

         // Leave custom colored text components alone.
         boolean customForegroundColor = false;
         boolean customBackgroundColor = false;
         // Only a CTextField can report caller-set colours; any other text component always gets
         // the bar colours.
         if (tf instanceof CTextField)
         {
            CTextField ctf = (CTextField) tf;
            customBackgroundColor = ctf.isCustomBackgroundColor();
            customForegroundColor = ctf.isCustomForegroundColor();
         }
         if (!customForegroundColor)
         {
            tf.setForeground(UIManager.getColor("ActionBar.foreground"));
            tf.setForeground(UIManager.getColor("ActionBar.darkerForeground"));
         }
         if (!customBackgroundColor)
         {
            tf.setBackground(
               UIManager.getColor("ActionBar.lighterBackground"));
         }
         tf.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(
               UIManager.getColor("ActionBar.textFieldOutlineColor"), 1),
               BorderFactory.createEmptyBorder(1, 1, 1, 1)));
      }
      else if (component instanceof JComboBox)
      {
         ((JComboBox) component).setMaximumRowCount(35);
      }

      // Caller-supplied GridBagConstraints are used as given. Otherwise the constraints are chosen
      // by type, and GridBagLayout keeps its own copy of whatever it is passed.
      if (!(constraints instanceof GridBagConstraints))
      {
         // Only JTextField gets these constraints; other text components fall through to the
         // defaults.
         if (component instanceof JTextField)
         {
            constraints = textComponentConstraints;
         }
         else if (component instanceof JComboBox)
         {
            constraints = textComponentConstraints;
            // Cloned so that changing the insets does not alter the shared
            // textComponentConstraints.
            GridBagConstraints gbc =
               (GridBagConstraints) textComponentConstraints.clone();
            if (Platform.getLAF() == Platform.LAF_AQUA)
            {
               gbc.insets.top = -1;
               gbc.insets.bottom = -2;
            }
            else
            {
               gbc.insets.top = 0;
               gbc.insets.bottom = 0;
            }
            constraints = gbc;
         }
         else if (component instanceof AbstractButton &&
                  (((AbstractButton) component).getText() == null ||
                   ((AbstractButton) component).getText().length() == 0) &&
                  ((AbstractButton) component).getIcon() != null)
         {
            constraints = iconButtonConstraints;
         }
         else
         {
            constraints = defaultConstraints;
         }
      }

      // A plain add inserts before the current last child. For example, with 3 children it goes to
      // index 2, and with only the options button present it goes ahead of it. With no children
      // the index stays -1, which appends.
      if (index == -1)
      {
         index = getComponentCount() - 1;
      }

      super.addImpl(component, constraints, index);
   }

   /**
    * Ensure that we remove our event handlers if we're the one who set them.
    */
   public synchronized void remove(int index)
   {
      // Holds the tree lock so that the index check and the lookup see the same child list.
      // Indices past the end skip cleanup and are left to super.remove.
      synchronized (getTreeLock())
      {
         if (index < getComponentCount())
         {
            Component c = getComponent(index);
            if (c instanceof AbstractButton)
            {
               c.removeMouseListener(hoverListener);
               c.removeFocusListener(focusListener);
            }
         }
      }

      super.remove(index);
   }

   /**
    * Standard reconfiguration in response to a look and feel change.
    */
   public void updateUI()
   {
      setUI(UIManager.getUI(this));
   }

   /**
    * {@inheritDoc}
    *
    * @see javax.swing.JComponent#getUIClassID()
    */
   @Override
   public String getUIClassID()
   {
      return uiClassID;
   }

   /**
    * Sets the applied font to the underline font.  This is used by the
    * hover and focus routines to apply the underline font.
    * 
    * @param c The component to apply the underline to.
    */
   private void applyUnderline(Component c)
   {
      // The underline font replaces the component's font. removeUnderline restores the bar font,
      // not any earlier font.
      c.setFont(underlineFont);
      c.repaint();
   }

   /**
    * Sets the applied font to the normal-weight font.  This is used by the
    * hover and focus routines to remove the underline font.
    * 
    * @param c The component to remove the underline from.
    */
   private void removeUnderline(Component c)
   {
      c.setFont(font);
      c.repaint();
   }

   /**
    * {@inheritDoc}
    *
    * @see javax.swing.JComponent#getAccessibleContext()
    */
   public AccessibleContext getAccessibleContext()
   {
      // Created on first request and reused afterwards.
      if (accessibleContext == null)
      {
         accessibleContext = new AccessibleSActionBar();
      }
      return accessibleContext;
   }


   /**
    * The accessibility aspects of an SActionBar.
    */
   protected class AccessibleSActionBar
      extends JComponent.AccessibleJComponent
   {
      protected AccessibleSActionBar()
      {
         super();
      }

      /**
       * {@inheritDoc}
       *
       * @see javax.swing.JComponent.AccessibleJComponent#getAccessibleRole()
       */
      @Override
      public AccessibleRole getAccessibleRole()
      {
         return AccessibleRole.PANEL;
      }
   }
}
