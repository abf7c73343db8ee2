package com.dormelio.classroom.swing.components;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Bar shown across the top of the main window.
 */
public class STopBar extends JComponent implements Accessible
{
  /** {@link javax.swing.UIDefaults} key for the UI delegate class */
  private static final String uiClassID = "STopBarUI";

  /**
   * Primary constructor.
   */
  public STopBar()
  {
    updateUI();
  }

  /**
   * {@inheritDoc}
   */
  public void updateUI()
  {
    setUI(UIManager.getUI(STopBar.this));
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
    if (accessibleContext == null)
      accessibleContext = new AccessibleSTopBar();
    return accessibleContext;
  }

  /**
   * Provide accessibility support for this class.
   */
  protected class AccessibleSTopBar extends AccessibleJComponent
  {
    /**
     * Get the role of this object.
     *
     * @return  An instance of {@link javax.accessibility.AccessibleRole} describing the
     * role of the object
     */
    public AccessibleRole getAccessibleRole()
    {
      return AccessibleRole.TOOL_BAR;
    }
  }
}
