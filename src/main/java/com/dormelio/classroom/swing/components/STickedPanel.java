package com.dormelio.classroom.swing.components;

import java.awt.Component;
import java.awt.Insets;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Panel with a tick on one edge that points at a related component. The margin
 * on the side of the tick gives the room the tick is drawn in.
 */
public class STickedPanel extends JComponent implements Accessible
{
  /** {@link javax.swing.UIDefaults} key for the UI delegate class */
  private static final String uiClassID = "STickedPanelUI";

  /** Space around the content. */
  private Insets margin;

  /** The component the tick points at. */
  private Component related;

  /** Indicates if the background is painted without a gradient. */
  private boolean backgroundFlat;

  /**
   * Primary constructor.
   *
   * @param top the top margin.
   * @param left the left margin.
   * @param bottom the bottom margin.
   * @param right the right margin.
   */
  public STickedPanel(int top, int left, int bottom, int right)
  {
    margin = new Insets(top, left, bottom, right);
    updateUI();
  }

  /**
   * {@inheritDoc}
   */
  public void updateUI()
  {
    setUI(UIManager.getUI(STickedPanel.this));
  }

  /**
   * {@inheritDoc}
   */
  public String getUIClassID()
  {
    return uiClassID;
  }

  /**
   * Get the space around the content.
   *
   * @return the margin.
   */
  public Insets getMargin()
  {
    return (Insets)margin.clone();
  }

  /**
   * Set the space around the content.
   *
   * @param margin the new margin.
   */
  public void setMargin(Insets margin)
  {
    Insets old = this.margin;
    this.margin = (Insets)margin.clone();
    firePropertyChange("margin", old, getMargin());
  }

  /**
   * Get the component the tick points at.
   *
   * @return the related component, or <code>null</code>.
   */
  public Component getRelated()
  {
    return related;
  }

  /**
   * Set the component the tick points at.
   *
   * @param related the related component, or <code>null</code>.
   */
  public void setRelated(Component related)
  {
    Component old = this.related;
    this.related = related;
    firePropertyChange("related", old, related);
  }

  /**
   * Indicates if the background is painted without a gradient.
   *
   * @return <code>true</code> for a flat background.
   */
  public boolean isBackgroundFlat()
  {
    return backgroundFlat;
  }

  /**
   * Set whether the background is painted without a gradient.
   *
   * @param backgroundFlat <code>true</code> for a flat background.
   */
  public void setBackgroundFlat(boolean backgroundFlat)
  {
    boolean old = this.backgroundFlat;
    this.backgroundFlat = backgroundFlat;
    firePropertyChange("backgroundFlat", old, backgroundFlat);
  }

  /**
   * Return the accessible context for this component.
   *
   * @return  The accessible context for this component.
   */
  public AccessibleContext getAccessibleContext()
  {
    if (accessibleContext == null)
      accessibleContext = new AccessibleSTickedPanel();
    return accessibleContext;
  }

  /**
   * Provide accessibility support for this class.
   */
  protected class AccessibleSTickedPanel extends AccessibleJComponent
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
