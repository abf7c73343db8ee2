package com.dormelio.classroom.swing.components;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Container of the stage, the shared content area of the main window.
 */
public class SStage extends JComponent implements Accessible
{
  /** {@link javax.swing.UIDefaults} key for the UI delegate class */
  private static final String uiClassID = "SStageUI";

  /**
   * Primary constructor.
   */
  public SStage()
  {
    updateUI();
  }

  /**
   * {@inheritDoc}
   */
  public void updateUI()
  {
    setUI(UIManager.getUI(SStage.this));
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
      accessibleContext = new AccessibleSStage();
    return accessibleContext;
  }

  /**
   * Provide accessibility support for this class.
   */
  protected class AccessibleSStage extends AccessibleJComponent
  {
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
