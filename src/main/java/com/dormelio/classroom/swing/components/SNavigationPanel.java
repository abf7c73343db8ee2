package com.dormelio.classroom.swing.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Container that provides consistent navigation panel look and feel.
 */
public class SNavigationPanel extends JComponent implements Accessible
{
  /** {@link javax.swing.UIDefaults} key for the UI delegate class */
  private static final String uiClassID = "SNavigationPanelUI";

  /** The title of this panel (used for the undocked window). */
  private String title;
  
  /** Bar displayed at the top of the panel. */
  protected JPanel topBar;

  /** Show/hide content toggle button. */
  private JToggleButton expandButton;
  
  /** Container for the top bar's contents. */
  private JPanel barPane;

  /** Options menu button. */
  protected SMenuButton optionsButton;

  /** Panel content. */
  private JPanel contentPane;

  /** Indicates if the content is visible. */
  private boolean expanded;

  /** Keeps the options button's visibility in step with the visibility of the options. */
  private ComponentListener optionListener;

  /** Menu item font. */
  private Font optionsFont;

  /** Docker that manages the panel's docking behavior. */
  private DockingAdapter docker;

  /**
   * Primary constructor.
   */
  public SNavigationPanel()
  {
    super();
    
    expanded = false;

    setLayout(new BorderLayout());

    // Set up top bar and its contents.
    topBar = new JPanel(new BorderLayout(4, 0));
    topBar.setOpaque(false);
    topBar.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 4));
    add(topBar, BorderLayout.NORTH);

    // Set up the content pane.
    contentPane = new JPanel(new BorderLayout());
    contentPane.setOpaque(false);
    contentPane.setVisible(false);
    
        // Requires "NavigationPanel.background" in the UI defaults; a null color throws
        // NullPointerException here.
        contentPane.setBorder(
          BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0,
              UIManager.getColor("NavigationPanel.background").brighter()),
            BorderFactory.createEmptyBorder(2, 5, 20, 5)));
    
    add(contentPane, BorderLayout.CENTER);

    // Set up the docking adapter.
    docker = new DockingAdapter(this, NavigationWindow.class)
    {
      @Override
      protected void prepareUndockedWindow(Window window)
      {
        if (title != null)
          ((NavigationWindow)window).setTitle(title);
      }
    };
    docker.setUndockedLocation(new Point(800, 100));
    docker.setUndockedSize(new Dimension(320, 500));
    docker.setResizeOnUndock(true);
    // Undocking expands the content and docking collapses it. The event is re-fired from the panel
    // so listeners can register on the panel itself. Both values must be non-null Booleans for the
    // unboxing casts.
    docker.addPropertyChangeListener("docked", new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent e)
      {
        boolean old = (Boolean)e.getOldValue();
        boolean docked = (Boolean)e.getNewValue();
        setExpanded(!docked);
        firePropertyChange("docked", old, docked);
      }
    });
    // The docker needs both press and drag events on the panel to handle dragging it out.
    addMouseListener(docker);
    addMouseMotionListener(docker);

    // Create the expand/collapse button and its action listener.
    expandButton = new JToggleButton();
    expandButton.setIcon(UIManager.getIcon("SideBar.collapsedIcon"));
    expandButton.setSelectedIcon(UIManager.getIcon("SideBar.expandedIcon"));
    expandButton.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
    expandButton.setContentAreaFilled(false);
    expandButton.setVisible(false);
    expandButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setExpanded(expandButton.isSelected());
      }
    });
    topBar.add(expandButton, BorderLayout.WEST);

    // Create the bar pane.
    barPane = new JPanel(new BorderLayout());
    barPane.setOpaque(false);
    topBar.add(barPane, BorderLayout.CENTER);

    // Create the options button and its listener.
    optionsButton = new SMenuButton();
    optionsButton.setVisible(false);
    optionsButton.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
    optionsButton.setIcon(UIManager.getIcon("ActionBar.optionsIcon"));
    optionsButton.setSelectedIcon(UIManager.getIcon("ActionBar.optionsPressedIcon"));
    optionsButton.setPressedIcon(UIManager.getIcon("ActionBar.optionsPressedIcon"));
    optionsButton.setRolloverIcon(UIManager.getIcon("ActionBar.optionsRolloverIcon"));
    optionsButton.setRolloverSelectedIcon(UIManager.getIcon("ActionBar.optionsPressedIcon"));
    optionsButton.setContentAreaFilled(false);
    optionsButton.setArrowPainted(false);
    // One displayer tracks both button focus and popup visibility.
    MenuButtonFocusDisplayer fd = new MenuButtonFocusDisplayer();
    optionsButton.addFocusListener(fd);
    optionsButton.getMenu().addPopupMenuListener(fd);
    // Every added item gets the options font and the visibility listener. The button shows only
    // while at least one item is visible. optionListener is read when an item is added, so it must
    // be assigned before any item is added; the constructor assigns it below.
    optionsButton.getMenu().addContainerListener(new ContainerAdapter()
    {
      @Override
      public void componentAdded(ContainerEvent e)
      {
        Component c = e.getChild();
        c.setFont(optionsFont);
        c.addComponentListener(optionListener);
        if (c.isVisible())
          optionsButton.setVisible(true);
      }

      @Override
      public void componentRemoved(ContainerEvent e)
      {
        Component c = e.getChild();
        c.removeComponentListener(optionListener);
        if (!hasVisibleOptions())
          optionsButton.setVisible(false);
      }
    });
    topBar.add(optionsButton, BorderLayout.EAST);

    // Create the listener that updates the option button's visibility.
    optionListener = new ComponentAdapter()
    {
      @Override
      public void componentShown(ComponentEvent e)
      {
        optionsButton.setVisible(true);
      }

      @Override
      public void componentHidden(ComponentEvent e)
      {
        if (!hasVisibleOptions())
          optionsButton.setVisible(false);
      }
    };

    // Register the key stroke that will activate the options menu.
    setupOptionsMenuKeyBinding();

    // Set up the menu item font by making it similar to a popup menu.
    Font f = UIManager.getFont("PopupMenu.font");
    // Integer division happens before the cast: 12 pt gives 11, and 13 pt gives 143 / 12 = 11.
    // Requires "PopupMenu.font" in the UI defaults.
    optionsFont = f.deriveFont((float)(f.getSize() * 11 / 12));
  
    // Runs last, after all child components exist, so the delegate can configure them.
    updateUI();
  }

  /**
   * Sets the panel's title (used when docking/undocking).
   * @param title  title
   */
  public void setTitle(String title)
  {
    this.title = title;
  }
  /**
   * Returns the popup menu for the options menu.
   * @return options menu
   */
  public JPopupMenu getOptionsMenu()
  {
    return optionsButton.getMenu();
  }

  /**
   * Set up the key stroke binding that opens the options menu popup.
   */
  private void setupOptionsMenuKeyBinding()
  {
    KeyStroke optionsKeystroke = getOptionsKeystroke();
    String actionName = "open.options.menu." + hashCode();

    // With this condition, the shortcut works while focus is anywhere inside the panel.
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
      put(optionsKeystroke, actionName);
    getActionMap().put(actionName, new AbstractAction(actionName)
    {
      public void actionPerformed(ActionEvent e)
      {
        // doClick goes through the options button's action listener, which opens the menu only if
        // it is closed.
        optionsButton.doClick();
      }
    });
  }

  /**
   * Gets the platform-dependent keystroke used for toggling the options popup menu.
   * @return options menu keystroke
   */
  private KeyStroke getOptionsKeystroke()
  {
    // The shortcut is the platform menu key (Command on macOS, Ctrl elsewhere) plus Shift+O.
    int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    return KeyStroke.getKeyStroke(KeyEvent.VK_O, mask | InputEvent.SHIFT_DOWN_MASK);
  }

  /**
   * Checks if the options menu has any visible options.
   * @return <code>true</code> if the options menu has any visible options; <code>false</code>
   * otherwise
   */
  private boolean hasVisibleOptions()
  {
    for (Component c : optionsButton.getMenu().getComponents())
      if (c.isVisible())
        return true;
    return false;
  }

  /**
   * Is the panel able to be expanded?
   * @return  <code>true</code> if the panel can be expanded at this time
   */
  private boolean isExpandable()
  {
    // Expansion needs some content and an undocked panel.
    return getContentPane().getComponentCount() != 0 && !isDocked();
  }

  /**
   * Indicates if the content is expanded and visible.
   * @return  <code>true</code> if the content is expanded
   */
  public boolean isExpanded()
  {
    return expanded;
  }

  /**
   * Expands or collapses the content.
   * @param expanded  <code>true</code> to expand the content; <code>false</code> to collapse
   */
  public void setExpanded(boolean expanded)
  {
    // Expanding is refused silently when not expandable; collapsing is always allowed. The
    // property change fires before the content visibility changes.
    if (expanded && !isExpandable())
      return;

    boolean old = this.expanded;
    this.expanded = expanded;
    firePropertyChange("expanded", old, expanded);
    setContentVisible(expanded);
    revalidate();
  }

  /**
   * Returns the container for the top bar's contents.
   * @return  bar pane
   */
  public Container getBarPane()
  {
    return barPane;
  }

  /**
   * Returns the content pane.
   * @return  content pane
   */
  public Container getContentPane()
  {
    return contentPane;
  }

  /**
   * Sets the visibility of the panel's content. This method calls
   * {@link #contentPane}'s <code>setVisible</code> method. Subclasses that want to make
   * the visibility a subsection of the content (for example the options) can override
   * this method.
   * @param contentVisible  <code>true</code> if the content should be visible
   */
  protected void setContentVisible(boolean contentVisible)
  {
    contentPane.setVisible(contentVisible);
  }

  /**
   * Does this panel support undocking?
   * @return  <code>true</code> if this panel can be undocked
   */
  public boolean canUndock()
  {
    return docker.isEnabled();
  }

  /**
   * Sets if this panel can be undocked.
   * @param canUndock  <code>true</code> if this panel is able to be undocked
   */
  public void setCanUndock(boolean canUndock)
  {
    docker.setEnabled(canUndock);
    // Turning off undocking also re-docks a panel that is currently undocked.
    if (!canUndock && !isDocked())
      setDocked(true);
  }

  /**
   * Indicates if this panel is docked.
   * @return  <code>true</code> if docked
   */
  public boolean isDocked()
  {
    return docker.isDocked();
  }

  /**
   * Sets the docked state.
   * @param docked  <code>true</code> to dock this panel
   */
  public void setDocked(boolean docked)
  {
    docker.setDocked(docked);
  }

  /**
   * {@inheritDoc}
   */
  public void updateUI()
  {
    setUI(UIManager.getUI(SNavigationPanel.this));
  }

  /**
   * {@inheritDoc}
   */
  public String getUIClassID()
  {
    return uiClassID;
  }

  private static class NavigationWindow extends JDialog
  {
    public NavigationWindow(Frame owner)
    {
      super(owner);
      // Asks the look and feel for a small window style on the undocked window.
      getRootPane().putClientProperty("Window.style", "small");
    }

    @Override
    public boolean getFocusableWindowState()
    {
      // Use the DockingAdapter's value while it is handling the focus.
      Object bypass =
        getRootPane().getClientProperty("DockingAdapter.bypassFocusableWindowState");
      // A Boolean in this client property overrides the real focusable state; any other value,
      // including null, falls through.
      if (bypass instanceof Boolean)
        return (Boolean)bypass;
      else
        // Otherwise return the actual focusable window state.
        return super.getFocusableWindowState();
    }
  }

  /**
   * Return the accessible context for this component.
   *
   * @return  The accessible context for this component.
   */
  public AccessibleContext getAccessibleContext()
  {
    // Created lazily and then reused for the panel's lifetime.
    if (accessibleContext == null)
      accessibleContext = new AccessibleSSNavigationPanel();
    return accessibleContext;
  }

  /**
   * Provide accessibility support for this class.
   */
  protected class AccessibleSSNavigationPanel extends AccessibleJComponent
  {
    /**
     * Create a new accessible component.
     */
    protected AccessibleSSNavigationPanel()
    {
      super();
    }

    /**
     * Get the role of this object.
     *
     * @return  An instance of {@link javax.accessibility.AccessibleRole} describing the
     * role of the object
     */
    public AccessibleRole getAccessibleRole()
    {
      return AccessibleRole.PANEL;
    }
  }
}
