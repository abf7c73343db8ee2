package com.dormelio.classroom.swing.components;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Player bar component.
 */
public class SPlayerBar extends JComponent implements Accessible
{
  /** {@link javax.swing.UIDefaults} key for the UI delegate class */
  private static final String uiClassID = "SPlayerBarUI";

  /**
   * Primary constructor.
   */
  public SPlayerBar()
  {
    // Installs the delegate registered under "SPlayerBarUI"; the UI defaults must provide it.
    updateUI();
  }

  /**
   * {@inheritDoc}
   */
  public void updateUI()
  {
    setUI(UIManager.getUI(SPlayerBar.this));
  }

  /**
   * {@inheritDoc}
   */
  public String getUIClassID()
  {
    return uiClassID;
  }

  /**
   * Return the accessible context for this component.
   *
   * @return  The accessible context for this component.
   */
  public AccessibleContext getAccessibleContext()
  {
    // Created lazily and reused. The role is always PANEL.
    if (accessibleContext == null)
      accessibleContext = new AccessibleSPlayerBar();
    return accessibleContext;
  }

  /**
   * Provide accessibility support for this class.
   */
  protected class AccessibleSPlayerBar extends AccessibleJComponent
  {
    /**
     * Create a new accessible component.
     */
    protected AccessibleSPlayerBar()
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
