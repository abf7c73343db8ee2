package com.dormelio.classroom.swing.components;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.accessibility.AccessibleContext;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.UIResource;

/**
 * A button that toggles the visibility of a popup menu.
 */
public class SMenuButton extends JButton
{
  /** {@link javax.swing.UIDefaults} key for the UI delegate class */
  private static final String uiClassID = "SMenuButtonUI";

  /** The menu that this button toggles */
  protected JPopupMenu menu;

  /** Indicates if this button's menu is visible */
  private boolean menuVisible;

  /** Indicates if the arrow icon is painted on the button */
  private boolean arrowPainted = true;
  
  /** Indicates if the menu is shown when the mouse hovers over the button. */
  private boolean showMenuOnHover = false;
  
  /** Indicates if the mouse is over the entire menu button domain. */
  private boolean hovered;
  
  /** Indicates if the mouse has entered the menu. */
  private boolean mouseEntered;

  /** Indicates if the menu was just closed by a press on this button. */
  private boolean closedByPress;

  /**
   * Create a menu button.
   */
  public SMenuButton()
  {
    this(null, null);
  }

  /**
   * Create a menu button with an icon.
   *
   * @param   icon  the icon
   */
  public SMenuButton(Icon icon)
  {
    this(null, icon);
  }

  /**
   * Create a menu button with text.
   *
   * @param   text  the text
   */
  public SMenuButton(String text)
  {
    this(text, null);
  }

  /**
   * Create a menu button with text and an icon.
   *
   * @param   text  the text
   * @param   icon  the icon
   */
  public SMenuButton(String text, Icon icon)
  {
    super(text, icon);
    
    // Only opens the menu. When it is already showing, the click does nothing here; the popup's
    // own dismissal closes it, and the popup listener below clears the state.
    this.addActionListener(
      new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          if (!menuVisible && !closedByPress)
            SMenuButton.this.setMenuVisible(true);
        }
      });
    
    this.addMouseListener(
      new MouseAdapter()
      {
        @Override
        public void mouseEntered(MouseEvent e)
        {
          // Hover opens the menu. It also marks that the pointer came from the button, so the
          // delayed check in HideMenuListener applies.
          if (showMenuOnHover)
          {
            if (!menuVisible)
              SMenuButton.this.setMenuVisible(true);
            hovered = true;
          }
        }
        
        @Override
        public void mouseExited(MouseEvent e)
        {
          // The single 100 ms delay lets the pointer travel from the button onto the menu before
          // HideMenuListener decides whether to hide it.
          if (showMenuOnHover && menuVisible)
          {
            Timer t = new Timer(100, new HideMenuListener());
            t.setRepeats(false);
            t.start();
          }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
          closedByPress = false;
        }
      });
    
    // Create a popup menu to toggle
    menu = new JPopupMenu();
    menu.addPopupMenuListener(new PopupMenuListener()
    {
      // menuVisible follows the popup's real state, including when Swing hides the popup by
      // itself. setMenuVisible relies on it to avoid reopening a showing menu.
      public void popupMenuWillBecomeVisible(PopupMenuEvent e)
      {
        menuVisible = true;
      }

      public void popupMenuCanceled(PopupMenuEvent e)
      {
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
      {
        // Clearing the selection here keeps the button's selected icon in step, however the popup
        // was closed.
        menuVisible = false;
        setSelected(false);
        AWTEvent ev = EventQueue.getCurrentEvent();
        closedByPress = ev instanceof MouseEvent && ev.getID() == MouseEvent.MOUSE_PRESSED
          && ev.getSource() == SMenuButton.this;
      }
    });
    
    menu.addMouseListener(
      new MouseAdapter()
      {
        @Override
        public void mouseEntered(MouseEvent e)
        {
          // Once the pointer is on the menu, the pending check from the button exit must not hide
          // it; with hovered cleared, HideMenuListener does nothing. From now on, leaving the menu
          // hides it.
          if (showMenuOnHover)
          {
            hovered = false;
            mouseEntered = true;
          }
        }
        
        @Override
        public void mouseExited(MouseEvent e)
        {
          // Leaving the menu hides it, but only while hover mode is on and the pointer had entered
          // the menu.
          if (showMenuOnHover)
          {
            hideMenuOnMouseExit(e.getPoint());
          }
        }
      });
    
    // Fire accessibility property change so clients know that
    // this component has a child component.
    getAccessibleContext().firePropertyChange(AccessibleContext.ACCESSIBLE_CHILD_PROPERTY,
      null, menu);
  }

  public void setBorder(Border border)
  {
    // A UIResource border, as installed by a look and feel, replaces the current border only if
    // there is none or the current one is also a UIResource. A border set by a caller therefore
    // survives updateUI.
    Border b = getBorder();

    // Don't overwrite our borders by UIResource borders
    if (b == null || !(border instanceof UIResource) || (b instanceof UIResource))
      super.setBorder(border);
  }

  public boolean isShowMenuOnHover()
  {
    return showMenuOnHover;
  }

  public void setShowMenuOnHover(boolean showMenuOnHover)
  {
    boolean old = this.showMenuOnHover;
    this.showMenuOnHover = showMenuOnHover;
    
    firePropertyChange("showMenuOnHover", old, showMenuOnHover);
  }

  /**
   * The point is in the menu's own coordinates, as delivered by the menu's mouse listener. The
   * method acts only after the pointer has entered the menu, and hides it once the point lies
   * outside it.
   */
  private void hideMenuOnMouseExit(Point b)
  {
    Rectangle mb = menu.getBounds();
    
    int x = (int)b.getX();
    int y = (int)b.getY();
    
    if (mouseEntered)
    {
      if (!menu.contains(x,y))
      {
        this.setMenuVisible(false);
        mouseEntered = false;
      }
    }
    
  }
  
  /**
   * Add a component to this button's menu. This normally should be used with another
   * <code>SMenuButton</code>, a <code>JMenu</code> or a <code>JMenuItem</code>.
   *
   * @param   item  the item to add
   */
  public void addItem(JComponent item)
  {
    menu.add(item);
  }

  /**
   * Add a component to this button's menu at <code>index</code>. This normally should be 
   * used with another <code>SMenuButton</code>, a <code>JMenu</code> or a <code>JMenuItem</code>.
   *
   * @param   item   the item to add
   * @param   index  the index to add the item at
   */
  public void addItem(JComponent item, int index)
  {
    menu.add(item, index);
  }

  /**
   * Add a separator to this button's menu.
   */
  public void addSeparator()
  {
    menu.addSeparator();
  }

  /**
   * Add a separator at <code>index</code> to this button's menu.
   *
   * @param   index  the index to add the separator at
   */
  public void addSeparator(int index)
  {
    menu.add(new JPopupMenu.Separator(), index);
  }

  /**
   * Remove a component from this button's menu.
   *
    * @param   item  the item to remove
   */
  public void removeItem(JComponent item)
  {
    if (menu != null)
      menu.remove(item);
  }

  /**
   * Remove the component at <code>index</code> from this button's menu.
   *
   * @param   index  the index to remove the component at
   */
  public void removeItem(int index)
  {
    // An out-of-range index is ignored instead of throwing.
    if (menu != null && index >= 0 && index < menu.getComponentCount())
      menu.remove(index);
  }

  /**
   * Return the number of components in this button's menu.
   *
   * @return number of components in menu
   */
  public int getItemCount()
  {
    if (menu != null)
      return menu.getComponentCount();
    else
      return 0;
  }

  /**
   * Return the component at <code>index</code>.
   *
   * @param   index  the index of the component to return
   * @return  the component
   */
  public JComponent getItem(int index)
  {
    // Throws ClassCastException if the item at index is not a JComponent, such as an AWT
    // component.
    return (JComponent)menu.getComponent(index);
  }

  /**
   * Return the index of <code>item</code> in this button's menu.
   *
   * @param   item  the item
   * @return  index of the item
   */
  public int getItemIndex(JComponent item)
  {
    // Returns -1 when the item is not in the menu.
    return menu.getComponentIndex(item);
  }

  /**
   * Return the popup menu associated with this button.
   *
   * @return the popup menu
   */
  public JPopupMenu getMenu()
  {
    return menu;
  }

  /**
   * Return <code>true</code> if this button's menu is visible.
   *
   * @return <code>true</code> if menu is visible
  */
  public boolean isMenuVisible()
  {
    return menuVisible;
  }

  /**
   * Set the visibility for this button's menu.
   *
   * @param   menuVisible  <code>true</code> if menu is to be visible
   */
  public void setMenuVisible(boolean menuVisible)
  {
    // The selection is set before showing, so the pressed icon appears while the menu is open.
    setSelected(menuVisible);

    if (menuVisible)
      showMenu();
    else
      hideMenu();
  }

  /**
   * Show this button's menu.
   */
  protected void showMenu()
  {
    // Make sure new popup menu is positioned below the button
    menu.show(this, 0, getHeight());

    // Fire accessibility property changes so clients know menu
    // visibility has changed.
    menu.getAccessibleContext().firePropertyChange(
      AccessibleContext.ACCESSIBLE_VISIBLE_DATA_PROPERTY, false, true);
  }

  /**
   * Hide this button's menu.
   */
  protected void hideMenu()
  {
    menu.setVisible(false);

    // Fire accessibility property changes so clients know menu
    // visibility has changed.
    menu.getAccessibleContext().firePropertyChange(
      AccessibleContext.ACCESSIBLE_VISIBLE_DATA_PROPERTY, true, false);
  }

  /**
   * Return <code>true</code> if the arrow icon is painted on the button.
   *
   * @return <code>true</code> if the arrow is painted
   */
  public boolean isArrowPainted()
  {
    return arrowPainted;
  }

  /**
   * Set the arrow painted on the button.
   *
   * @param   arrowPainted  <code>true</code> if the button is to have an arrow
   */
  public void setArrowPainted(boolean arrowPainted)
  {
    boolean old = this.arrowPainted;
    this.arrowPainted = arrowPainted;
    firePropertyChange("arrowPainted", old, arrowPainted);
  }

  public String getUIClassID()
  {
    // Any non-null value of this client property makes the standard JButton UI class ID be
    // returned instead of the menu-button one.
    if (getClientProperty("Delegate.bypassGetUIClassID") != null)
      return super.getUIClassID();
    else
      return uiClassID;
  }

  
  /**
   * This listener checks once, after a delay, if the mouse pointer is over the menu,
   * and hides the menu if it isn't.
   */
  private class HideMenuListener implements ActionListener
  {
    /**
     * Hides the menu when the pointer, in screen coordinates, is outside the menu's rectangle. The
     * check runs only if the pointer left the button without entering the menu. For example, a
     * menu at (100, 200) of size 150x80 stays open for x in [100, 250) and y in [200, 280).
     */
    public void actionPerformed(ActionEvent e)
    {
      if (hovered && menu.isShowing())
      {
        Rectangle mb = menu.getBounds();
        Point mp = menu.getLocationOnScreen();

        int mx = (int)mp.getX();
        int my = (int)mp.getY();
        
        Point b = MouseInfo.getPointerInfo().getLocation();
        
        int x = (int)b.getX();
        int y = (int)b.getY();

        if (x >= mx && x < mx + mb.width)
        {
          if (y < my || y >= my + mb.height)
          {
            setMenuVisible(false);
            hovered = false;
          }
        }
        else
        {
          setMenuVisible(false);
          hovered = false;
        }
      }
    }
  }
  
}
