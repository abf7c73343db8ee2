package com.dormelio.vclass.client;

import com.dormelio.groupware.module.ModularApp;
import com.dormelio.groupware.module.Module;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.ToggleGroup;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CFrame;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.dormelio.vclass.VClassFlags;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.RootPaneContainer;
import javax.swing.border.Border;

/**
 * Provides a floating auxiliary control panel
 *
 */
public class AuxiliaryController extends JPanel
{
   /**
    * Corners are bit flags. Bit 0 selects the right side and bit 1 the bottom, so valid corners
    * run 0 to 3, and bottom-right is 3.
    */
   private static final int CORNER_RIGHT_FLAG = 1;
   private static final int CORNER_BOTTOM_FLAG = 2;
   public static final int CORNER_TOP_LEFT = 0;
   public static final int CORNER_TOP_RIGHT = CORNER_RIGHT_FLAG;
   public static final int CORNER_BOTTOM_LEFT = CORNER_BOTTOM_FLAG;
   public static final int CORNER_BOTTOM_RIGHT = CORNER_RIGHT_FLAG | CORNER_BOTTOM_FLAG;
   public static final int CORNER_DEFAULT = CORNER_BOTTOM_RIGHT;
   private static final Color DIVIDER_COLOR = Color.gray;

   /** I18n support object */
   private I18n i18n = I18n.create(this);

   /** The corner on which this floating panel will be displayed */
   private int corner = CORNER_BOTTOM_RIGHT;

   /** The drawer; contains the knob and the control panel */
   private JPanel drawer = new JPanel(new GridBagLayout());
   /** Drawer open icon for corners on right-hand border */
   private ImageIcon leftIcon;
   /** Drawer close icon for corners on right-hand border */
   private ImageIcon rightIcon;
   /** The little knob that opens/closes the drawer. */
   private KnobButton knob;
   /** Texture tiled along the knob */
   private ImageIcon knobTextureIcon;
   /** Icon drawn at the top of the knob */
   private ImageIcon knobTopIcon;
   /** Icon drawn at the bottom of the knob */
   private ImageIcon knobBottomIcon;
   /** Knob border for the right-hand corners */
   private Border rightBorder = BorderFactory.createMatteBorder(0, 0, 0, 1, DIVIDER_COLOR);
   /** Knob border for the left-hand corners */
   private Border leftBorder = BorderFactory.createMatteBorder(0, 1, 0, 0, DIVIDER_COLOR);
   /** The popup menu connected to the knob */
   private JPopupMenu knobPopup = new CPopupMenu();
   /** Top-left corner selection item */
   private CCheckBoxMenuItem topLeftCornerItem;
   /** Top-right corner selection item */
   private CCheckBoxMenuItem topRightCornerItem;
   /** Bottom-left corner selection item */
   private CCheckBoxMenuItem bottomLeftCornerItem;
   /** Bottom-right corner selection item */
   private CCheckBoxMenuItem bottomRightCornerItem;
   /** List of popup menu items */
   private ArrayList menuItemList = new ArrayList();

   /** Left-aligned (for left-hand corners) FlowLayout */
   private FlowLayout leftAlignedLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);
   /** Right-aligned (for right-hand corners) FlowLayout */
   private FlowLayout rightAlignedLayout = new FlowLayout(FlowLayout.RIGHT, 4, 0);
   /** The control panel that contains the "drawer" controls */
   private JPanel controls = new JPanel(rightAlignedLayout);
   /** Toggle group for control items */
   private ToggleGroup controlGroup = new ToggleGroup();

   /** The border for bottom-anchored content */
   private Border bottomContentBorder;
   /** The border for top-anchored content */
   private Border topContentBorder;
   /** The content frame to show auxiliary content */
   private JPanel content = new JPanel(new BorderLayout());

   /** The application object */
   private ModularApp application = null;
   /** The module providing the content pane installed in this aux panel */
   private Module providingModule = null;
   /** The component displayed in the panel */
   private Component moduleContent = null;
   /** True if the module content component was installed */
   private boolean installed = false;

   /** Repositioner action */
   private Runnable repositioner = null;
   /** Resizer action */
   private Runnable repacker = null;

   /** The map of module panels, keyed by module instance */
   private HashMap modPanels = new HashMap();
   /** The parent window */
   private Window parentWindow = null;
   /** Window showing state */
   private boolean windowShowing = false;

   /**
    * Creates a new <code>AuxiliaryController</code> instance.
    *
    * @param app ModularApp instance on which this one depends
    */
   public AuxiliaryController(ModularApp app)
   {
      super(new BorderLayout());
      // No outline border on platform 202
      if (Platform.getOS() != 202)
         setBorder(BorderFactory.createLineBorder(DIVIDER_COLOR, 1));

      this.application = app;

      repositioner = new Runnable()
      {
         @Override
         public void run()
         {
            // Packing comes first because putInCorner works from the window's current width and
            // height. Positioning before the pack would place the window using its old size.
            repack();
            repositionWindow();
         }
      };
      repacker = new Runnable()
      {
         @Override
         public void run()
         {
            repack();
         }
      };
      leftIcon = i18n.getIcon("AuxiliaryController.openDrawerIcon");
      rightIcon = i18n.getIcon("AuxiliaryController.closeDrawerIcon");
      knobTextureIcon = i18n.getIcon("AuxiliaryController.knobTextureIcon");
      knobTopIcon = i18n.getIcon("AuxiliaryController.knobTopIcon");
      knobBottomIcon = i18n.getIcon("AuxiliaryController.knobBottomIcon");

      // Menu item for selection top-left corner popup
      topLeftCornerItem =
         new CCheckBoxMenuItem(i18n.getString(StringsProperties.AUXILIARYCONTROLLER_AUXTLCORNERMENU));
      // Menu item for selection top-right corner popup
      topRightCornerItem =
         new CCheckBoxMenuItem(i18n.getString(StringsProperties.AUXILIARYCONTROLLER_AUXTRCORNERMENU));
      // Menu item for selection bottom-left corner popup
      bottomLeftCornerItem =
         new CCheckBoxMenuItem(i18n.getString(StringsProperties.AUXILIARYCONTROLLER_AUXBLCORNERMENU));
      // Menu item for selection bottom-right corner popup
      bottomRightCornerItem =
         new CCheckBoxMenuItem(i18n.getString(StringsProperties.AUXILIARYCONTROLLER_AUXBRCORNERMENU));
      bottomContentBorder = BorderFactory.createCompoundBorder(
         BorderFactory.createMatteBorder(0, 0, 1, 0, DIVIDER_COLOR),
         BorderFactory.createEmptyBorder(6, 6, 6, 6));
      topContentBorder = BorderFactory.createCompoundBorder(
         BorderFactory.createMatteBorder(1, 0, 0, 0, DIVIDER_COLOR),
         BorderFactory.createEmptyBorder(6, 6, 6, 6));

      // The initial corner, the selected menu item and the knob icon are set to agree. The
      // controls start visible, so the knob shows the close icon for a right-hand corner.
      corner = CORNER_DEFAULT;
      bottomRightCornerItem.setSelected(true);
      knob = new KnobButton();
      knob.setIcon(rightIcon);
      knob.setToolTipText(i18n.getString(StringsProperties.AUXILIARYCONTROLLER_KNOBOPENTIP));
      knob.addMouseListener(new PopupGestureHandler(knobPopup)
      {
         private boolean mouseDown = false;
         private boolean mouseWithin = false;

         @Override
         public void mouseEntered(MouseEvent e)
         {
            super.mouseEntered(e);
            mouseWithin = true;
            knob.setArmed(mouseDown && mouseWithin);
         }

         @Override
         public void mouseExited(MouseEvent e)
         {
            super.mouseExited(e);
            mouseWithin = false;
            knob.setArmed(mouseDown && mouseWithin);
         }

         @Override
         public void mousePressed(MouseEvent e)
         {
            super.mousePressed(e);
            // Only a press of button 1 alone, with no other buttons or modifier keys held, counts
            // as a knob press.
            mouseDown = (e.getModifiersEx() == InputEvent.BUTTON1_DOWN_MASK);
            knob.setArmed(mouseDown && mouseWithin);
         }

         @Override
         public void mouseReleased(MouseEvent e)
         {
            super.mouseReleased(e);
            mouseDown = false;
            knob.setArmed(mouseDown && mouseWithin);

            // The drawer toggles only on a plain button-1 release inside the knob's own bounds.
            // Dragging out before release cancels the toggle, the same as a normal button.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getModifiersEx() == 0)
            {
               Rectangle b = new Rectangle(new Point(0, 0), knob.getSize());
               if (b.contains(e.getPoint()))
                  setCollapsed(!isCollapsed());
            }
         }

         @Override
         protected boolean prepareToShow(MouseEvent me)
         {
            // The menu is rebuilt on every popup, so items added or removed since the last showing
            // appear.
            setupMenu();
            return true;
         }
      });

      // Initialize the content frame
      content.setBorder(bottomContentBorder);
      // The content frame stays hidden until a module's component is installed.
      content.setVisible(false);
      add(content, BorderLayout.CENTER);

      // Assemble the drawer configuration
      assembleDrawer();

      // Create an undecorated window
      try
      {
         // The frame is undecorated and always on top, and holds this panel as its only content.
         JFrame frm = new AuxFrame();
         frm.getContentPane().setLayout(new BorderLayout());
         frm.getContentPane().add(this, BorderLayout.CENTER);
         parentWindow = frm;
      }
      catch (Throwable t)
      {
         parentWindow = null;
         LogSupport.message(this, "<init>", "Error creating undecorated frame: "  + Debug.getStackTrace(t));
      }

      ComponentListener showListener = new ComponentAdapter()
         {
            private Runnable openHandler = new Runnable()
               {
                  @Override
                  public void run()
                  {
                     // Content is installed before repositioning, so the pack and corner placement
                     // that follow include the module content's size.
                     installContent();
                     SwingRunnerSupport.invokeLater(repositioner);
                  }
               };

            @Override
            public void componentShown(ComponentEvent ev)
            {
               // Installation is deferred so it runs after the show has been processed and this
               // panel reports as visible.
               SwingRunnerSupport.invokeLater(openHandler);
               if (VClassFlags.AUXCON.show())
                  LogSupport.message(this, "componentShown", "AuxCon showing: " + ev.paramString());
            }

            @Override
            public void componentHidden(ComponentEvent ev)
            {
               if (VClassFlags.AUXCON.show())
                  LogSupport.message(this, "componentHidden", "AuxCon hiding: " + ev.paramString());
            }

            @Override
            public void componentResized(ComponentEvent ev)
            {
               if (VClassFlags.AUXCON.show())
                  LogSupport.message(this, "componentResized", "AuxCon resizing: " + ev.paramString());
               // A resized window is repacked and moved back to its corner.
               SwingRunnerSupport.invokeLater(repositioner);
            }
         };

      parentWindow.addComponentListener(showListener);

      controls.addComponentListener(new ComponentAdapter()
         {
            @Override
            public void componentResized(ComponentEvent ev)
            {
               if (VClassFlags.AUXCON.show())
                  LogSupport.message(this, "componentResized", "controls resized: " + ev.paramString());
               // When the controls or content change size, the window is repacked. The resulting
               // window resize then triggers repositioning.
               SwingRunnerSupport.invokeLater(repacker);
            }
         });

      content.addComponentListener(new ComponentAdapter()
         {
            @Override
            public void componentResized(ComponentEvent ev)
            {
               if (VClassFlags.AUXCON.show())
                  LogSupport.message(this, "componentResized", "content resized: " + ev.paramString());
               SwingRunnerSupport.invokeLater(repacker);
            }
         });
   }

   /**
    * Determines if the control panel is collapsed
    *
    * @return true if panel is collapsed
    */
   public boolean isCollapsed()
   {
      return !controls.isVisible();
   }

   /**
    * Sets the collapsed mode of the panel
    *
    * @param collapsed true to collapse; false to expand
    */
   public void setCollapsed(boolean collapsed)
   {
      boolean onRight = (corner & CORNER_RIGHT_FLAG) != 0;

      // When collapsing, content is removed before the controls are hidden and before the status
      // event. When expanding, it is installed only after the event fires.
      if (collapsed)
         uninstallContent();

      controls.setVisible(!collapsed);
      controlGroup.deselectAll();
      if (onRight)
         knob.setIcon(collapsed ? leftIcon : rightIcon);
      else
         knob.setIcon(collapsed ? rightIcon : leftIcon);
      knob.setToolTipText(collapsed ?
         i18n.getString(StringsProperties.AUXILIARYCONTROLLER_KNOBCLOSEDTIP) :
         i18n.getString(StringsProperties.AUXILIARYCONTROLLER_KNOBOPENTIP));

      if (application != null)
      {
         int prevState;
         int state;
         if (collapsed)
         {
            // These use the same values getDrawerState reports: 1 while the drawer shows, 9 while
            // it is hidden.
            prevState = 1;
            state = 9;
         }
         else
         {
            prevState = 9;
            state = 1;
         }

         // The event source is the frame when one exists, otherwise this panel. The install and
         // uninstall events use the same rule.
         Object src = parentWindow;
         if (src == null)
            src = this;

         application.fireModuleUIStatusListener(src, prevState, state,
            8, !collapsed);
      }

      if (!collapsed)
         installContent();

      if (collapsed)
      {
         // A collapsed knob has no divider line, since there are no controls beside it to
         // separate.
         knob.setBorder(null);
      }
      else if ((corner & CORNER_RIGHT_FLAG) != 0)
      {
         knob.setBorder(rightBorder);
      }
      else
      {
         knob.setBorder(leftBorder);
      }

      // Make sure everything is laid out ...
      controls.revalidate();
      content.revalidate();
      SwingRunnerSupport.invokeLater(repacker);
   }

   /**
    * Gets the parent window
    *
    * @return the parent window
    */
   public Window getWindow()
   {
      return parentWindow;
   }

   /**
    * Dumps the component tree for the auxiliary controller: for debugging.
    */
   private void dumpComponentTree(Container c, StringBuffer buf, String indent)
   {
      if (c == null)
         return;

      Component[] cmp = c.getComponents();
      for (int ix=0; ix<cmp.length; ix++)
      {
         buf.append("\n" + indent + ix + ": ");
         dumpComponent(cmp[ix], buf);
         // Only visible containers are walked. Hidden subtrees appear as single "invisible"
         // entries.
         if (cmp[ix].isVisible() && cmp[ix] instanceof Container)
            dumpComponentTree((Container) cmp[ix], buf, indent + "  ");
      }
   }

   /**
    * Dumps component info for a component to a string buffer: for debugging.
    *  @param c the component to dump
    *  @param buf the string buffer
    */
   private void dumpComponent(Component c, StringBuffer buf)
   {
      buf.append(c.getClass().getName() + " ");
      if (!c.isVisible())
      {
         buf.append("invisible\n");
         return;
      }

      Rectangle r = c.getBounds();
      buf.append(r.x + "," + r.y + " "  + r.width + "x" + r.height);
      if (c instanceof JComponent)
      {
         Dimension dim = ((JComponent) c).getPreferredSize();
         buf.append(" pref="  + dim.width + "x" + dim.height);
      }
      if (c instanceof Container)
      {
         LayoutManager lm = ((Container) c).getLayout();
         if (lm != null)
            buf.append(" layout=" + lm.getClass().getName());
      }
   }

   /**
    * Adjusts the window to the appropriate corner
    */
   private void repositionWindow()
   {
      if (parentWindow == null)
         return;

      final Rectangle r = new Rectangle();
      r.setBounds(parentWindow.getBounds());
      int x = r.x;
      int y = r.y;
      int w = r.width;
      int h = r.height;
      putInCorner(r, corner);

      // Bounds are only reset when they actually change. Calling setBounds raises
      // componentResized, which schedules the repositioner again. Once the window already sits in
      // its corner, this test ends that cycle.
      if (r.x != x || r.y != y || r.width != w || r.height != h)
      {
         if (VClassFlags.AUXCON.show())
         {
            Container content = ((RootPaneContainer) parentWindow).getContentPane();
            LogSupport.message(this, "repositionWindow", "Repositioning auxcon to: " + r +
                  "\nwas: " + x + "," + y + " " + w + "x" + h + "  contentPane: " + content.getPreferredSize());
         }

         Runnable rebounder = new Runnable()
         {
            @Override
            public void run()
            {
               parentWindow.setBounds(r.x, r.y, r.width, r.height);
            }
         };

         SwingRunnerSupport.invokeLater(rebounder);
      }
   }

   /**
    * Packs (resizes) the window if it is visible.
    */
   public void repack()
   {
      // Nothing is packed while the window is hidden. packWindow packs without this check.
      if (parentWindow != null && parentWindow.isVisible())
         parentWindow.pack();
   }

   /**
    * Packs the window to fit its components.
    */
   public void packWindow()
   {
      if (parentWindow != null)
         parentWindow.pack();
   }

   /**
    * Shows the window
    */
   public void showWindow()
   {
      if (VClassFlags.AUXCON.show())
         LogSupport.message(this, "showWindow", "show AuxCon");
      parentWindow.show();
   }

   /**
    * Hides the window
    */
   public void hideWindow()
   {
      if (VClassFlags.AUXCON.show())
         LogSupport.message(this, "hideWindow", "hide AuxCon");
      parentWindow.hide();
      // Hiding the window clears any selected configuration button.
      controlGroup.deselectAll();
   }

   /**
    * Gets the window visibility status
    *
    * @return true if the window is showing
    */
   public boolean isWindowVisible()
   {
      return windowShowing;
   }

   /**
    * Gets the drawer state: 1 = showing, 9 = hidden.
    */
   int getDrawerState()
   {
      return controls.isVisible() ?
         1 :
         9;
   }

   /**
    * Adds a menu item to appear in popup presented from collapse/expand button
    * control
    *
    * @param item The menu item
    */
   void addControllerMenuItem(JMenuItem item)
   {
      // Duplicates are ignored, so an item appears once in the popup.
      if (menuItemList.contains(item))
         return;
      menuItemList.add(item);
   }

   /**
    * Removes a menu item from the auxiliary controller pop-up menu.
    *
    * @param item The menu item
    */
   void removeControllerMenuItem(JMenuItem item)
   {
      menuItemList.remove(item);
   }

   /**
    * Sets up the menu
    */
   private void setupMenu()
   {
      // Set up the popup menu to remove/discard current items and place in
      // new ones in the sequence!

      // Remove all items
      knobPopup.removeAll();

      // Add any items on the item list
      Iterator it = menuItemList.iterator();
      while (it.hasNext())
      {
         try
         {
            JMenuItem popupItem = (JMenuItem) it.next();
            knobPopup.add(popupItem);
         }
         catch (Throwable t)
         {
            LogSupport.exception(this, "setupMenu", t, true);
         }
      }

      // Create submenu for positioning

      // Submenu
      JMenu locSubmenu = new JMenu(i18n.getString(StringsProperties.AUXILIARYCONTROLLER_AUXLOCATIONMENU));

      // Group
      ButtonGroup grp = new ButtonGroup();

      // Add listener top-left corner selection and then add menu item
      topLeftCornerItem.addItemListener(new ItemListener()
      {
         @Override
         public void itemStateChanged(ItemEvent e)
         {
            boolean selected = (e.getStateChange() == ItemEvent.SELECTED);

            if (selected)
               setCorner(CORNER_TOP_LEFT);
         }
      });
      grp.add(topLeftCornerItem);
      locSubmenu.add(topLeftCornerItem);

      // Add listener top-right corner selection and then add menu item
      topRightCornerItem.addItemListener(new ItemListener()
      {
         @Override
         public void itemStateChanged(ItemEvent e)
         {
            boolean selected = (e.getStateChange() == ItemEvent.SELECTED);

            if (selected)
               setCorner(CORNER_TOP_RIGHT);
         }
      });
      grp.add(topRightCornerItem);
      locSubmenu.add(topRightCornerItem);

      // Add listener bottom-left corner selection and then add menu item
      bottomLeftCornerItem.addItemListener(new ItemListener()
      {
         @Override
         public void itemStateChanged(ItemEvent e)
         {
            boolean selected = (e.getStateChange() == ItemEvent.SELECTED);

            if (selected)
               setCorner(CORNER_BOTTOM_LEFT);
         }
      });
      grp.add(bottomLeftCornerItem);
      locSubmenu.add(bottomLeftCornerItem);

      // Add listener bottom-right corner selection and then add menu item
      bottomRightCornerItem.addItemListener(new ItemListener()
      {
         @Override
         public void itemStateChanged(ItemEvent e)
         {
            boolean selected = (e.getStateChange() == ItemEvent.SELECTED);

            if (selected)
               setCorner(CORNER_BOTTOM_RIGHT);
         }
      });
      grp.add(bottomRightCornerItem);
      locSubmenu.add(bottomRightCornerItem);

      // Now add the submenu
      knobPopup.add(locSubmenu);
   }

   /**
    * Assembles the drawer.
    */
   private void assembleDrawer()
   {
      GridBagConstraints gbc = new GridBagConstraints();

      // First remove from the parent, regardless of corner, since we might
      // be changing North/South positions.
      remove(drawer);
      drawer.removeAll();

      // The knob is either on the left or the right of the controls ...
      if ((corner & CORNER_RIGHT_FLAG) != 0)
      {
         // Knob is on the left, controls are on the right.
         gbc.gridwidth = GridBagConstraints.RELATIVE;
         gbc.fill = GridBagConstraints.VERTICAL;
         drawer.add(knob, gbc);
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 1.0;
         drawer.add(controls, gbc);
         knob.setBorder(rightBorder);
         // On right-hand corners the controls are right-aligned, so they stay next to the knob on
         // the screen's edge side.
         controls.setLayout(rightAlignedLayout);
      }
      else
      {
         // Controls are on the left, knob is on the right.
         gbc.gridwidth = GridBagConstraints.RELATIVE;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 1.0;
         drawer.add(controls, gbc);
         gbc.gridwidth = GridBagConstraints.REMAINDER;
         gbc.fill = GridBagConstraints.VERTICAL;
         gbc.weightx = 0.0;
         drawer.add(knob, gbc);
         knob.setBorder(leftBorder);
         // The weightx left at 1.0 by the controls is reset, so the knob does not take extra
         // width.
         controls.setLayout(leftAlignedLayout);
      }

      // ... and now the drawer is either on the North or the South ...
      if ((corner & CORNER_BOTTOM_FLAG) != 0)
         add(drawer, BorderLayout.SOUTH);
      else
         add(drawer, BorderLayout.NORTH);
   }

   /**
    * Gets the corner where the panel is displayed. This will be
    * one of the {@link #CORNER_TOP_LEFT} constants.
    *
    * @return the corner
    */
   public int getCorner()
   {
      return corner;
   }

   /**
    * Sets the corner of where the panel is displayed; may be one
    * of the following: {@link #CORNER_TOP_LEFT}, {@link #CORNER_TOP_RIGHT},
    * {@link #CORNER_BOTTOM_LEFT}, {@link #CORNER_BOTTOM_RIGHT}.
    */
   public void setCorner(int which)
   {
      if (corner == which)
         return;

      CCheckBoxMenuItem item = null;
      ImageIcon openIcon = null;
      ImageIcon closeIcon = null;
      Border contentBorder = null;

      // An unknown corner throws here, before any field is touched, so the corner, icons and
      // borders stay as they were.
      switch (which)
      {
         default:
            throw new IllegalArgumentException("Invalid corner: " + which);
         case CORNER_TOP_LEFT:
            item = topLeftCornerItem;
            openIcon = rightIcon;
            closeIcon = leftIcon;
            contentBorder = topContentBorder;
            break;
         case CORNER_TOP_RIGHT:
            item = topRightCornerItem;
            openIcon = leftIcon;
            closeIcon = rightIcon;
            contentBorder = topContentBorder;
            break;
         case CORNER_BOTTOM_LEFT:
            item = bottomLeftCornerItem;
            openIcon = rightIcon;
            closeIcon = leftIcon;
            contentBorder = bottomContentBorder;
            break;
         case CORNER_BOTTOM_RIGHT:
            item = bottomRightCornerItem;
            openIcon = leftIcon;
            closeIcon = rightIcon;
            contentBorder = bottomContentBorder;
            break;
      }

      // The corner is stored before the menu item is selected. Selecting it fires the item
      // listener, which calls setCorner again with the same value, and the early return at the top
      // then stops the re-entry.
      corner = which;
      // The item is selected only if it is not already selected, which avoids firing its listener
      // without need.
      if (item != null && !item.isSelected())
         item.setSelected(true);
      content.setBorder(contentBorder);

      // The knob shows the close icon while the controls are open and the open icon while
      // collapsed. Left and right icons swap roles between left and right corners.
      if (controls.isVisible())
         knob.setIcon(closeIcon);
      else
         knob.setIcon(openIcon);

      assembleDrawer();
      drawer.revalidate();

      // The window is moved only while it is showing. A hidden window is placed again when it is
      // next shown.
      if (isWindowVisible())
         SwingRunnerSupport.invokeLater(repositioner);
   }

   /**
    * Adjust a button to a toolbar button.
    * @param btn the button
    */
   private void adjustButton(AbstractButton btn)
   {
      // Toolbar button style under look and feel 502
      if (Platform.getLAF() == 502)
         btn.putClientProperty("JButton.buttonType", "toolbar");
      Insets ins = btn.getMargin();
      // The margin is made square using the smaller of top and left. A margin of (2,14,2,14)
      // becomes (2,2,2,2).
      int val = Math.min(ins.top, ins.left);
      btn.setMargin(new Insets(val, val, val, val));
      RollOverBehavior.install(btn);
   }




   // ---------------------------------------------------------------------------
   // Public Accessor
   // ---------------------------------------------------------------------------

   /**
    * Adds an action item.
    * @param mod the submitting module
    * @param item the item
    */
   void addActionItem(Module mod, Component item)
   {
      if (item instanceof AbstractButton)
         adjustButton((AbstractButton) item);
      JPanel panel = getModuleControlPanel(mod);
      panel.add(item);
      panel.setVisible(true);

      repack();
   }

   /**
    * Adds a content configuration item. Must be an <code>AbstractButton</code>.
    * @param mod the submitting module
    * @param item the item
    */
   void addConfigurationItem(Module mod, Component item)
   {
      // Configuration items join the toggle group, which needs AbstractButton instances.
      if (!(item instanceof AbstractButton))
         throw new IllegalArgumentException(
            "UI_AUX_CON configuration item must be an AbstractButton, not " +
            item.getClass().getName());

      AbstractButton btn = (AbstractButton) item;
      adjustButton(btn);

      JPanel panel = getModuleControlPanel(mod);
      panel.add(btn);
      // Putting the button in controlGroup lets deselectAll clear it when the drawer changes state
      // or the window hides.
      controlGroup.add(btn);
      panel.setVisible(true);

      repack();
   }

   /**
    * Removes an item from control collection
    * @param mod the submitting module
    * @param item the item
    */
   void removeItem(Module mod, Component item)
   {
      // Removal looks up the module's panel and creates one if none exists. An emptied panel is
      // hidden so the flow layout leaves no gap for it.
      JPanel panel = getModuleControlPanel(mod);
      panel.remove(item);
      if (item instanceof AbstractButton)
         controlGroup.remove((AbstractButton) item);

      if (panel.getComponentCount() < 1)
         panel.setVisible(false);

      repack();
   }

   /**
    * Checks to see if the supplied component is the current
    * auxiliary content provider.
    *
    * @param mod The module that provided the UI software element
    * @param c The UI software element.
    * @return true if it is the current content provider
    */
   public boolean isContentProvider(Module mod, Component c)
   {
      return (providingModule == mod && moduleContent == c);
   }

   /**
    * Checks that something is providing auxiliary content.
    *
    * @return true if there is something providing auxiliary content
    */
   public boolean hasContentProvider()
   {
      return (moduleContent != null);
   }


   /**
    * Gets a String describing the module providing auxiliary content.
    *
    * @return a short descriptor
    */
   public String getProviderInfo()
   {
      if (hasContentProvider())
      {
         // The descriptor reads as module name, "@", then the content size, for example
         // "Chat@200x150". It is null when no content is set.
         Dimension dim = moduleContent.getSize();
         return providingModule.getModuleName() + "@" + dim.width + "x" + dim.height;
      }
      else
      {
         return null;
      }
   }


   /**
    * Sets the auxiliary content provider
    *
    * @param mod The module that provided the UI software element
    * @param c The UI software element.
    */
   public void setContentProvider(Module mod, Component c)

   {
      // If the new content is the same as the old content, then in fact we just
      // update the content.

      if (!isContentProvider(mod, c))
      {
         // The old provider is uninstalled while its fields are still set, so its status event is
         // fired. Only then does the new pair take over. Passing null, null clears the content.
         uninstallContent();
         providingModule = mod;
         moduleContent = c;
         installContent();
         content.revalidate();
         content.repaint();
         SwingRunnerSupport.invokeLater(repacker);
      }
      else
      {
         // For the same module and component, only layout and repaint are needed.
         updateContent();
      }
   }


   /**
    * Updates the auxiliary content, perhaps due to a changed size
    * by the same content provider.
    */
   public void updateContent()
   {
      content.revalidate();
      content.repaint();
      SwingRunnerSupport.invokeLater(repacker);
   }


   /**
    * Sets the auxiliary content for the module.
    *
    * @param module the providing module
    * @param item the content component
    */
   public void setAuxContent(Module module, Component item)
   {
      if (isContentProvider(module, item))
         return;
      setContentProvider(module, item);
   }


   /**
    * Updates the auxiliary content for the module.
    * @param module the providing module
    * @param item the content component
    */
   public void updateAuxContent(Module module, Component item)
   {
      if (isContentProvider(module, item))
         updateContent();
   }


   /**
    * Removes the auxiliary content for the module.
    * @param module the providing module
    * @param item the content component
    */
   public void removeAuxContent(Module module, Component item)
   {
      if (isContentProvider(module, item))
         setContentProvider(null, null);
   }


   /**
    * Checks whether there is any content installed.
    * @return boolean
    */
   public boolean isAuxContentInUse()
   {
      return hasContentProvider();
   }




   // ---------------------------------------------------------------------------
   // Private Implementation
   // ---------------------------------------------------------------------------

   /**
    * Installs any current auxiliary content provided by modules
    */
   private void installContent()
   {
      // The installed flag makes repeated calls no-ops until uninstallContent runs. It is set even
      // when no module provides content.
      if (installed)
         return;

      // Don't install content until it's visible ...
      if (!isVisible())
         return;

      // The status event goes to the providing module even when it supplied no component.
      if (providingModule != null)
      {
         if (moduleContent != null)
         {
            if (VClassFlags.AUXCON.show())
               LogSupport.message(this, "", "Installing content pane for " + providingModule +
                     ": " + moduleContent);
            content.add(moduleContent, BorderLayout.CENTER);
            content.setVisible(true);
         }
         ModularApp app = providingModule.getApplication();
         Object src = parentWindow;
         if (src == null)
            src = this;
         app.fireModuleUIStatusListener(providingModule, src,
                                        9, 1, 9,
                                        true);
      }
      installed = true;
   }


   /**
    * Uninstalls any current content provider.
    */
   private void uninstallContent()
   {
      // Don't uninstall if it hasn't been installed.
      if (!installed)
         return;

      // Hiding the emptied content frame stops it from taking space when the window is packed.
      content.removeAll();
      content.setVisible(false);

      if (providingModule != null)
      {
         ModularApp app = providingModule.getApplication();
         Object src = parentWindow;
         if (src == null)
            src = this;

         app.fireModuleUIStatusListener(providingModule, src, 1,
               9, 9, false);
      }

      installed = false;
   }


   /**
    * Gets the control panel for a module; if there is none, creates one
    *
    * @param mod The module
    * @return The control panel
    */
   private JPanel getModuleControlPanel(Module mod)
   {
      // A null module is rejected, so it never becomes a key in modPanels.
      if (mod == null)
         throw new NullPointerException("Module argument is null");

      JPanel panel = null;

      // A module's panel is looked up and, if missing, created and added to controls under one
      // lock, so each module gets at most one panel.
      Debug.lockEnter(this, "getModuleControlPanel", "modPanels", modPanels);
      try
      {
         synchronized (modPanels)
         {
            panel = (JPanel) modPanels.get(mod);
            if (panel == null)
            {
               panel = createControlPanel();
               controls.add(panel);
               modPanels.put(mod, panel);
            }
         }
      }
      finally
      {
         Debug.lockLeave(this, "getModuleControlPanel", "modPanels", modPanels);
      }
      return panel;
   }

   /**
    * Creates a new control panel
    * @return the new component
    */
   private static JPanel createControlPanel()
   {
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      panel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
      // New panels start hidden. They appear when their first item is added and are hidden again
      // once empty.
      panel.setVisible(false);
      return panel;
   }

   //----------------------------------------------------------------------------
   // Utilities
   //----------------------------------------------------------------------------

   /**
    * Translates a corner constant to a string
    * @param which the corner
    * @return string representation
    */
   private static String cornerName(int which)
   {
      String result = null;

      switch (which)
      {
         case CORNER_TOP_LEFT:
            result = "Top-Left";
            break;

         case CORNER_TOP_RIGHT:
            result = "Top-Right";
            break;

         case CORNER_BOTTOM_LEFT:
            result = "Bottom-Left";
            break;

         case CORNER_BOTTOM_RIGHT:
            result = "Bottom-Right";
            break;

         // Any value outside the four corners gives "Unknown" rather than throwing.
         default:
            result = "Unknown";
            break;
      }

      return result;
   }

   /**
    * Adjusts the rectangle to fit the screen and take up the
    * specified corner of it
    * @param bounds the rectangle to adjust
    * @param curCorner the corner
    */
   private static void putInCorner(Rectangle bounds, int curCorner)
   {
      Dimension scrnSiz = Toolkit.getDefaultToolkit().getScreenSize();
      Insets scrnIns = GuiUtils.getScreenInsets(null);

      // Only the usable area inside the screen insets counts. A window larger than that area is
      // clamped to it before the corner is applied.
      scrnSiz.width -= (scrnIns.left + scrnIns.right);
      scrnSiz.height -= (scrnIns.top + scrnIns.bottom);

      // We restrict ourselves to the bounds of the screen ...
      if (bounds.width > scrnSiz.width)
         bounds.width = scrnSiz.width;
      if (bounds.height > scrnSiz.height)
         bounds.height = scrnSiz.height;

      // For a 1920x1080 screen with a 40-pixel bottom inset, the usable area is 1920x1040. A
      // 300x100 window at the bottom-right corner lands at x=1620, y=940.
      switch (curCorner)
      {
         case CORNER_TOP_LEFT:
            bounds.x = scrnIns.left;
            bounds.y = scrnIns.top;
            break;

         case CORNER_TOP_RIGHT:
            bounds.x = scrnIns.left + scrnSiz.width - bounds.width;
            bounds.y = scrnIns.top;
            break;

         case CORNER_BOTTOM_LEFT:
            bounds.x = scrnIns.left;
            bounds.y = scrnIns.top + scrnSiz.height - bounds.height;
            break;

         default: // CORNER_BOTTOM_RIGHT
            bounds.x = scrnIns.left + scrnSiz.width - bounds.width;
            bounds.y = scrnIns.top + scrnSiz.height - bounds.height;
            break;
      }
   }

   //----------------------------------------------------------------------------
   // AuxFrame
   //----------------------------------------------------------------------------

   /**
    * Auxiliary expansion/contraction control panel
    */
   private class AuxFrame extends CFrame
   {
      /**
       * Creates a new <code>AuxFrame</code> instance.
       */
      AuxFrame()
      {
         super("ELive Mini-controller");
         setUndecorated(true);
         setAlwaysOnTop(true);
      }

      @Override
      public void show()
      {
         if (VClassFlags.AUXCON.show())
            LogSupport.message(this, "show", "show AuxFrame");
         // windowShowing is kept here rather than read from isVisible, and isWindowVisible reports
         // this flag.
         windowShowing = true;
         super.show();
      }

      @Override
      public void hide()
      {
         if (VClassFlags.AUXCON.show())
            LogSupport.message(this, "hide", "hide AuxFrame");
         windowShowing = false;
         // Hiding the frame always uninstalls content, so the provider is told its content is
         // gone.
         uninstallContent();
         super.hide();
      }
   }

   /**
    * A special knob-like button intended to be used in an auxiliary
    * con panel.
    *
    */
   private class KnobButton extends JLabel
   {
      /** Armed state */
      private boolean armed = false;

      /**
       * Creates a new knob button
       */
      public KnobButton()
      {
         // The preferred height of 1 lets the drawer's vertical fill decide the real height. The
         // width always follows the texture icon's width.
         setPreferredSize(new Dimension(knobTextureIcon.getIconWidth(), 1));
      }

      /**
       * Set the armed state
       * @param b the state
       */
      public void setArmed(boolean b)
      {
         if (armed == b)
            return;
         armed = b;
         repaint();
      }

      /**
       * Gets the armed state
       * @return the state
       */
      public boolean isArmed()
      {
         return armed;
      }

      @Override
      public void setBounds(int x, int y, int width, int height)
      {
         super.setBounds(x, y, width, height);
         // The preferred height tracks the height actually assigned. A later pack then keeps the
         // knob at the height the layout last gave it.
         setPreferredSize(new Dimension(knobTextureIcon.getIconWidth(), height));
      }

      @Override
      protected void paintComponent(Graphics g)
      {
         Graphics2D g2 = null;
         try
         {
            // Drawing goes through a copy of the Graphics, so the composite set for the armed
            // overlay does not leak to the caller. The finally block disposes of the copy.
            g2 = (Graphics2D) g.create();
            Dimension s = getSize();
            Insets ins = getInsets();

            // Paint background icon
            int y = ins.top;
            // A do-while paints at least one tile, even when the knob has no height. Tiles step
            // down by the texture height. With an 8-pixel texture, a 30-pixel knob and no insets,
            // tiles land at y = 0, 8, 16 and 24.
            do
            {
               knobTextureIcon.paintIcon(this, g2, ins.left, y);
               y += knobTextureIcon.getIconHeight();
            }
            while (y < s.height - ins.top - ins.bottom);

            // Draw top icon at the top, and bottom icon at the bottom
            knobTopIcon.paintIcon(this, g2, ins.left, ins.top);
            // The bottom icon's top edge is placed one pixel above the bottom inset.
            knobBottomIcon.paintIcon(this, g2, ins.left, s.height - ins.bottom - 1);

            // Paint main knob icon centered in the middle
            Icon ic = getIcon();
            if (ic != null)
            {
               int w = ic.getIconWidth();
               int h = ic.getIconHeight();
               // The icon is centred in the area inside the insets. A 12x60 knob with an 8x16 icon
               // and no insets puts the icon at x=2, y=22.
               ic.paintIcon(this, g2, ins.left +
                          (s.width - ins.left - ins.right - w)/2,
                          ins.top +
                          (s.height - ins.top - ins.bottom - h)/2);
            }

            // Darken if armed
            if (armed)
            {
               // When armed, 50% black is drawn over the whole inner area to show the pressed
               // look.
               AlphaComposite comp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F);
               g2.setComposite(comp);
               g2.setColor(Color.BLACK);
               g2.fillRect(ins.left, ins.top, s.width - ins.left - ins.right,
                  s.height - ins.top - ins.bottom);
            }
         }
         finally
         {
            if (g2 != null)
               g2.dispose();
         }
      }
   }
}
