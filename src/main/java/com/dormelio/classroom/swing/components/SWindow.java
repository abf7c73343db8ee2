/*
 * Builds a component with a bordered toolbar across the top and a content pane filling the rest.
 * The toolbar holds the tools panel in its center and an options menu button at its east edge. The
 * options button stays hidden until its popup menu holds at least one visible item. A container
 * listener on the menu and a component listener on each item keep that visibility in sync as items
 * are added, removed, shown or hidden. A key binding lets the keyboard open the same menu while
 * focus is anywhere inside the window.
 */
package com.dormelio.classroom.swing.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Implements a very basic window with a fixed top toolbar and a content area
 * that occupies most of the window. A window can contain an options button to
 * allow window-specific operations to be performed, and can contain one or
 * more toolbar items.
 */
public class SWindow
  extends JComponent
  implements Accessible
{
  private static final String uiClassID = "SWindowUI";

  private String title;

  // Generic toolbar area
  protected JPanel toolbar;
  // Toolbar contents
  protected JPanel tools;
  // Options menu button
  protected SMenuButton optionsButton;

  private JPanel contentPane;
  private ComponentListener optionListener;
  private Font optionsFont;

  public SWindow() {
    setLayout(new BorderLayout());

    toolbar = new JPanel(new BorderLayout(4, 0));
    toolbar.setOpaque(false);
    toolbar.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createLineBorder(UIManager.getColor("ShadeWindow.background")),
      BorderFactory.createEmptyBorder(0, 8, 0, 4)));
    toolbar.setOpaque(true);
    add(toolbar, BorderLayout.NORTH);

    contentPane = new JPanel(new BorderLayout());
    contentPane.setOpaque(true);
    contentPane.setVisible(true);
    contentPane.setBorder(BorderFactory.createEmptyBorder(10, 5, 20, 5));
    add(contentPane, BorderLayout.CENTER);
    
    tools = new JPanel(new BorderLayout(4, 0));
    tools.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    tools.setOpaque(true);
    toolbar.add(tools, BorderLayout.CENTER);

    // Starts hidden, because the menu is empty at this point; the listeners below reveal it once a
    // visible item arrives.
    optionsButton = new SMenuButton();
    optionsButton.setVisible(false);
    optionsButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    optionsButton.setIcon(UIManager.getIcon("ActionBar.optionsIcon"));
    optionsButton.setSelectedIcon(UIManager.getIcon("ActionBar.optionsPressedIcon"));
    optionsButton.setPressedIcon(UIManager.getIcon("ActionBar.optionsPressedIcon"));
    optionsButton.setRolloverIcon(UIManager.getIcon("ActionBar.optionsRolloverIcon"));
    optionsButton.setRolloverSelectedIcon(UIManager.getIcon("ActionBar.optionsPressedIcon"));
    optionsButton.setContentAreaFilled(false);
    optionsButton.setArrowPainted(false);

    MenuButtonFocusDisplayer fd = new MenuButtonFocusDisplayer();
    optionsButton.addFocusListener(fd);
    optionsButton.getMenu().addPopupMenuListener(fd);
    // This listener reads optionsFont and optionListener, which are assigned further down, so both
    // must be set before any item is added to the menu.
    optionsButton.getMenu().addContainerListener(new ContainerAdapter() {
        public void componentAdded(ContainerEvent e) {
        Component c = e.getChild();

        c.setFont(optionsFont);
        c.addComponentListener(optionListener);

        // A hidden item does not reveal the button here, but it still gets optionListener, so
        // showing it later will.
        if (c.isVisible()) {
          optionsButton.setVisible(true);
        }
        }

        public void componentRemoved(ContainerEvent e) {
        Component c = e.getChild();

        // Detaching the listener stops a removed item's later show or hide events from changing
        // the button's visibility.
        c.removeComponentListener(optionListener);

        //
        // just disappear if no visible option is left
        //

        if (!hasVisibleOptions()) {
          optionsButton.setVisible(false);
        }
        }
      });

    toolbar.add(optionsButton, BorderLayout.EAST);

    // Shared by every menu item. Hiding one item only hides the button if no other item remains
    // visible.
    optionListener = new ComponentAdapter() {
        public void componentShown(ComponentEvent e) {
        optionsButton.setVisible(true);
        }

        public void componentHidden(ComponentEvent e) {
        if (!hasVisibleOptions()) {
          optionsButton.setVisible(false);
        }
        }
      };
    setupOptionsMenuKeyBinding();
    
    Font f = UIManager.getFont("PopupMenu.font");
    // Integer arithmetic truncates the size before the float cast. For example, 12 gives 132/12 =
    // 11, and 13 gives 143/12 = 11 as well.
    optionsFont = f.deriveFont((float) (f.getSize() * 11 / 12));

    updateUI();
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public JPopupMenu getOptionsMenu() {
    return optionsButton.getMenu();
  }

  /**
   * Returns the inner tools panel rather than the outer toolbar, so callers' items sit in its
   * center and never replace the options button.
   */
  public JPanel getToolbar() {
    return tools;
  }

  private void setupOptionsMenuKeyBinding() {
    KeyStroke optionsKeystroke = getOptionsKeystroke();
    String actionName = "open.options.menu." + hashCode();
    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keystroke fire whenever focus is on this window
    // or any component inside it.
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
      .put(optionsKeystroke, actionName);
    getActionMap().put(actionName, new AbstractAction(actionName) {
        public void actionPerformed(ActionEvent e) {
          optionsButton.doClick();
        }
      });
  }

  private KeyStroke getOptionsKeystroke() {
    // The platform menu shortcut mask, for example Ctrl or Command, is combined with Shift, giving
    // shortcut+Shift+O.
    int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    return KeyStroke.getKeyStroke(KeyEvent.VK_O, mask | KeyEvent.SHIFT_DOWN_MASK);
  }

  /**
   * Returns false for an empty menu or one whose items are all hidden.
   */
  private boolean hasVisibleOptions() {
    for (Component c : optionsButton.getMenu().getComponents()) {
      if (c.isVisible()) {
        return true;
      }
    }
    return false;
  }

  public Container getContentPane() {
    return contentPane;
  }

  public void updateUI() {
    setUI(javax.swing.UIManager.getUI(this));
  }

  /**
   * UIManager.getUI in updateUI uses this ID to find the delegate class registered by the look and
   * feel.
   */
  public String getUIClassID() {
    return uiClassID;
  }

  /**
   * Created lazily on first request and then reused, reporting the PANEL role.
   */
  public AccessibleContext getAccessibleContext() {
    if (accessibleContext == null) {
      accessibleContext = new AccessibleSWindow();
    }
    return accessibleContext;
  }

  protected class AccessibleSWindow extends JComponent.AccessibleJComponent {

    protected AccessibleSWindow() {
    }

    public AccessibleRole getAccessibleRole() {
      return AccessibleRole.PANEL;
    }
  }
}
