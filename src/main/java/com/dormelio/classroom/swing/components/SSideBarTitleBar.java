package com.dormelio.classroom.swing.components;

import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * Implements the title bar of a {@link SSideBarPanel}.
 * <p>
 * The title bar consists of three primary parts, with the left part being an
 * expand/collapse button, the middle part being a title area (either a plain
 * string title or a collection of JLabel components), and a group of buttons
 * on the far right. The close button toggles the docked state of the
 * containing side bar panel. If this title bar's panel is docked, this is not
 * shown. The options button displays a popup menu of panel options, and is
 * hidden while that menu has no items.
 * <p>
 * The title/label area can contain multiple labels (see {@link #addLabel}).
 *
 * @see SSideBarPanel
 */
public class SSideBarTitleBar
  extends JComponent
  implements Accessible
{
  private static final String uiClassID = "SSideBarTitleBarUI";
  private static final I18n i18n = I18n.create(SSideBarTitleBar.class);

  private SSideBarPanel sideBarPanel;
  private String title;

  private JToggleButton expandButton;
  private JPanel titlePanel;
  private GridBagConstraints titleConstraints;
  private JLabel titleLabel;
  private JPanel buttonBar;
  private SMenuButton optionsButton;
  private SButton closeButton;
  private Font optionsFont;

  /**
   * Creates a new side bar title bar for the specified side bar panel.
   *
   * @param sideBarPanel the side bar panel to which the title bar belongs
   *
   * @see SSideBarPanel
   */
  public SSideBarTitleBar(SSideBarPanel sideBarPanel) {
    this(sideBarPanel, null);
  }

  /**
   * Creates a new side bar title bar for the specified side bar panel that
   * displays using the specified title text.
   *
   * @param sideBarPanel the side bar panel to which the title bar belongs
   * @param title the title to apply to the title bar
   *
   * @see SSideBarPanel
   */
  public SSideBarTitleBar(SSideBarPanel sideBarPanel, String title) {
    this.sideBarPanel = sideBarPanel;
    this.title = title;

    setLayout(new BorderLayout());

    expandButton = new SToggleButton();
    expandButton.setIcon(UIManager.getIcon("SideBar.collapsedIcon"));//$NON-NLS-1$
    expandButton.setRolloverIcon(UIManager.getIcon("SideBar.collapsedRolloverIcon"));//$NON-NLS-1$
    expandButton.setSelectedIcon(UIManager.getIcon("SideBar.expandedIcon"));//$NON-NLS-1$
    expandButton.setRolloverIcon(UIManager.getIcon("SideBar.collapsedRolloverIcon"));//$NON-NLS-1$
    expandButton.setRolloverSelectedIcon(UIManager.getIcon("SideBar.expandedRolloverIcon"));//$NON-NLS-1$
    expandButton.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
    expandButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    expandButton.setContentAreaFilled(false);
    expandButton.addFocusListener(new ButtonFocusDisplayer());
    expandButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Only the panel state is changed here. The button and tooltips follow through the
        // "expanded" listener below. setSelected fires no action event, so this does not loop.
        SSideBarTitleBar.this.sideBarPanel.setExpanded
          (expandButton.isSelected());
      }
    });
    add(expandButton, BorderLayout.WEST);

    //
    // we always want the last label attached to expand to the right to absorb
    // excess space so the side bar panel buttons stay at the right edge
    //

    titlePanel = new JPanel(new GridBagLayout());

    titlePanel.setOpaque(false);
    add(titlePanel, BorderLayout.CENTER);

    titleConstraints = new GridBagConstraints();

    titleConstraints.anchor = GridBagConstraints.WEST;
    titleConstraints.weightx = 1.0;

    // A null title leaves the label empty. Otherwise the label shows the title in upper case,
    // while getTitle still returns the text unchanged.
    titleLabel = new JLabel(title != null ? title.toUpperCase() : null);

    titleLabel.setFont(UIManager.getFont("SideBar.titleFont"));//$NON-NLS-1$
    titleLabel.setForeground(UIManager.getColor("SideBar.titleForeground"));//$NON-NLS-1$

    titlePanel.add(titleLabel, titleConstraints);

    //
    // put all the toolbar buttons right justified together in a flow panel so
    // that they can all be made transparent (and visually look like a single
    // grouping)
    //

    buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

    buttonBar.setOpaque(false);
    add(buttonBar, BorderLayout.EAST);

    optionsButton = new SMenuButton();

    optionsButton.setVisible(false);
    optionsButton.setIcon(UIManager.getIcon("SideBar.optionsIcon"));//$NON-NLS-1$
    optionsButton.setSelectedIcon(UIManager.getIcon("SideBar.optionsPressedIcon"));//$NON-NLS-1$
    optionsButton.setPressedIcon(UIManager.getIcon("SideBar.optionsPressedIcon"));//$NON-NLS-1$
    optionsButton.setRolloverIcon(UIManager.getIcon("SideBar.optionsPressedIcon"));//$NON-NLS-1$
    optionsButton.setRolloverSelectedIcon(UIManager.getIcon("SideBar.optionsPressedIcon"));//$NON-NLS-1$
    optionsButton.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
    optionsButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    optionsButton.setToolTipText(i18n.getString(StringsProperties.SSIDEBARTITLEBAR_OPTIONSMENUTIP));
    optionsButton.setContentAreaFilled(false);
    optionsButton.setArrowPainted(false);
    optionsButton.setFocusPainted(false);

    MenuButtonFocusDisplayer fd = new MenuButtonFocusDisplayer();

    optionsButton.addFocusListener(fd);
    optionsButton.getMenu().addPopupMenuListener(fd);
    optionsButton.getMenu().addContainerListener(new ContainerListener() {
      public void componentAdded(ContainerEvent e) {
        // The font is applied to the new item and, recursively, to any submenu contents present at
        // that moment. Items added to a submenu later do not reach this listener.
        applyOptionsFont(e.getChild());

        // Any added item makes the button visible, whether or not the item itself is visible.
        optionsButton.setVisible(true);
      }

      public void componentRemoved(ContainerEvent e) {
        //
        // just disappear if absolutely nothing left
        //

        if (optionsButton.getItemCount() == 0) {
          optionsButton.setVisible(false);
        }
      }
    });

    buttonBar.add(optionsButton);

    closeButton = new SButton();

    closeButton.setVisible(false);
    closeButton.setIcon(UIManager.getIcon("SideBar.closeIcon"));//$NON-NLS-1$
    closeButton.setPressedIcon(UIManager.getIcon("SideBar.closeRolloverIcon"));//$NON-NLS-1$
    closeButton.setRolloverIcon(UIManager.getIcon("SideBar.closeRolloverIcon"));//$NON-NLS-1$
    closeButton.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 3));
    closeButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    closeButton.setToolTipText(i18n.getString(StringsProperties.SSIDEBARTITLEBAR_CLOSETIP, new Object[] {title}));
    closeButton.setContentAreaFilled(false);
    closeButton.setFocusPainted(false);
    closeButton.addFocusListener(new ButtonFocusDisplayer());
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        SSideBarTitleBar.this.sideBarPanel.setDocked(!SSideBarTitleBar.this.sideBarPanel.isDocked());
      }
    });

    buttonBar.add(closeButton);

    Font f = UIManager.getFont("PopupMenu.font");

    // The size is computed in int arithmetic before the cast, so it truncates: 12 gives 132/12 =
    // 11, 13 gives 143/12 = 11, and 14 gives 154/12 = 12. If the look and feel has no
    // "PopupMenu.font", this throws a NullPointerException.
    optionsFont = f.deriveFont((float)(f.getSize() * 11/12));

    //
    // watch for changes in side bar panel and update the UI accordingly
    //

    sideBarPanel.addPropertyChangeListener("expanded", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        updateExpanded((Boolean)e.getNewValue());
      }
    });

    sideBarPanel.addPropertyChangeListener("docked", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        updateDocked((Boolean)e.getNewValue());
      }
    });

    // The buttons and labels must exist before these calls, because the tooltips and accessible
    // names are written into them. The docked state is not read here, so the close button stays
    // hidden until the panel fires a "docked" change.
    updateAXInfo();
    updateExpanded(sideBarPanel.isExpanded());

    // The UI delegate is installed last, after every child has been added.
    updateUI();
  }

  /**
   * Hides the expand button so it isn't displayed as part of the title bar.
   * The expand button can be restored at a later time by calling {@link
   * #addExpandButton}.
   */
  protected void removeExpandButton( ) {
    // This only detaches the button. The button keeps its listeners and state, so addExpandButton
    // can put it back as it was.
    remove(expandButton);
  }

  /**
   * Makes the expand button visible as part of the title bar if it was
   * previously removed by a call to {@link #removeExpandButton}.
   */
  protected void addExpandButton( ) {
    add(expandButton, BorderLayout.WEST);
  }

  /**
   * Returns the title being used for this title bar.
   *
   * @return the title, or <code>null</code> if none has been specified
   *
   * @see #setTitle
   */
  public String getTitle( ) {
    return title;
  }

  /**
    * Sets the title to be used for this title bar. The title label text, the
    * tooltips and the accessible names are updated to use the new value.
    *
    * @param title the new title for the title bar, or <code>null</code> for no
    * title
    *
    * @see #getTitle
    */
  public void setTitle(String title) {
    this.title = title;

    // The upper-casing here matches the constructor.
    titleLabel.setText(title != null ? title.toUpperCase() : null);

    updateToolTips();
    updateAXInfo();
  }

  /**
   * The expand tooltip depends on the selection state, so this must run again after every
   * updateExpanded call as well as after a title change.
   */
  private void updateToolTips( ) {
    String title = getTitle();

    if (expandButton.isSelected()) {
      expandButton.setToolTipText(i18n.getString(StringsProperties.SSIDEBARTITLEBAR_COLLAPSEBUTTONTIP, new Object[] {title}));
    }
    else {
      expandButton.setToolTipText(i18n.getString(StringsProperties.SSIDEBARTITLEBAR_EXPANDBUTTONTIP, new Object[] {title}));
    }

    closeButton.setToolTipText(i18n.getString(StringsProperties.SSIDEBARTITLEBAR_CLOSETIP, new Object[] {title}));
  }

  private void updateAXInfo( ) {
    String title = getTitle();

    expandButton.getAccessibleContext().setAccessibleName(
      i18n.getString(StringsProperties.SSIDEBARTITLEBAR_EXPAND_PANEL_AXNAME, new Object[] {title}));
    optionsButton.getAccessibleContext().setAccessibleName(
      i18n.getString(StringsProperties.SSIDEBARTITLEBAR_OPTIONSMENU_NAME, new Object[] {title}));
    optionsButton.getAccessibleContext().setAccessibleDescription(
      i18n.getString(StringsProperties.SSIDEBARTITLEBAR_OPTIONSMENU_DESCRIPTION, new Object[] {title}));
  }

  /**
   * Adds a separate label to this title bar and causes it to be displayed,
   * allowing a title bar to display several labels side by side.
   *
   * @param label the label to add to the title bar
   *
   * @see #removeLabel
   */
  public void addLabel(JLabel label) {
    label.setFont(UIManager.getFont("SideBar.titleFont"));//$NON-NLS-1$
    label.setForeground(UIManager.getColor("SideBar.titleForeground"));//$NON-NLS-1$

    // All labels share titleConstraints. This works because GridBagLayout stores its own copy of
    // the constraints on add. The weightx of 1.0 is then corrected by updateLabelConstraints.
    titlePanel.add(label, titleConstraints);

    updateLabelConstraints();
    titlePanel.revalidate();
  }

  /**
   * Removes a label from this title bar.
   *
   * @param label the label to remove
   *
   * @see #addLabel
   */
  public void removeLabel(JLabel label) {
    titlePanel.remove(label);

    updateLabelConstraints();
    titlePanel.revalidate();
  }

  private void updateLabelConstraints( ) {
    GridBagLayout l = (GridBagLayout)titlePanel.getLayout();
    Component cs[] = titlePanel.getComponents();

    //
    // if there are no labels, this won't be used, and the code below won't run
    //

    Component last = null;

    if (cs != null && cs.length != 0) {
      last = cs[cs.length - 1];
    }

    for (Component c : cs) {
      // GridBagLayout.getConstraints returns a copy, so changing gbc has no effect until it is
      // written back with setConstraints.
      GridBagConstraints gbc = l.getConstraints(c);

      //
      // set the last component's weight to 1.0 so it sucks up extra space to hold
      // everything to the left of the buttons
      //

      gbc.weightx = (c == last) ? 1.0 : 0.0;

      l.setConstraints(c, gbc);
    }
  }

  private void updateExpanded(boolean expanded) {
    expandButton.setSelected(expanded);
    updateToolTips();
  }

  private void updateDocked(boolean docked) {
    //
    // the close button is only shown when not docked
    //

    closeButton.setVisible(!docked);
  }

  SMenuButton getOptionsButton( ) {
    return optionsButton;
  }

  /**
   * Adds the specified button to the toolbar area, putting it to the left of
   * the built in buttons. Since these types of components are used with
   * transparent buttons, the button's content area is set to be unfilled.
   *
   * @param button the button to add
   *
   * @see #removeButton
   */
  public void addButton(AbstractButton button) {
    // The right inset is 0, unlike the built-in buttons, which use 3.
    button.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 0));
    button.setContentAreaFilled(false);

    // Index 0 puts the button ahead of the options and close buttons. Each later call places its
    // button further left, so the most recently added button is the leftmost.
    buttonBar.add(button, 0);
    buttonBar.revalidate();
  }

  /**
   * Removes a button from the toolbar area.
   *
   * @param button the button to remove
   *
   * @see #addButton
   */
  public void removeButton(AbstractButton button) {
    buttonBar.remove(button);
    buttonBar.revalidate();
  }

  private void applyOptionsFont(Component component) {
    component.setFont(optionsFont);

    if (component instanceof JMenu) {
      for (Component c : ((JMenu)component).getMenuComponents()) {
        applyOptionsFont(c);
      }
    }
  }

  /**
   * Resets the UI delegate of this component to the one provided by the
   * current look and feel.
   *
   * @see UIManager#setLookAndFeel(javax.swing.LookAndFeel)
   */
  public void updateUI( ) {
    setUI(UIManager.getUI(this));
  }

  /**
   * Returns the name of the L&F class that renders this component.
   *
   * @return the string <code>{@value #uiClassID}</code>
   *
   * @see JComponent#setUI
   */
  public String getUIClassID( ) {
    return uiClassID;
  }

  /**
   * Returns the Accessible version of this object.
   *
   * @return the Accessible version of this object
   */
  public AccessibleContext getAccessibleContext( ) {
    // The context is created once, on first request, and is reused afterwards.
    if (accessibleContext == null) {
      accessibleContext = new AccessibleSSideBarTitleBar();
    }

    return accessibleContext;
  }

  /**
   * Side bar title bar Accessible implementation.
   *
   * @see #getAccessibleContext
   */
  private class AccessibleSSideBarTitleBar
    extends JComponent.AccessibleJComponent
  {
    /**
     * Creates a new Accessible variant for the side bar title bar.
     */
    private AccessibleSSideBarTitleBar() {
      super();
    }

    /**
     * Returns the accessible role of a side bar title bar.
     *
     * @return {@link AccessibleRole#PANEL}
     */
    public AccessibleRole getAccessibleRole( ) {
      return AccessibleRole.PANEL;
    }
  }
}
