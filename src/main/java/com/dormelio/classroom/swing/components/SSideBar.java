package com.dormelio.classroom.swing.components;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Vertical container for navigational elements.
 */
public class SSideBar extends JComponent implements Accessible
{
  /** Minimum bar width. */
  public static final int MIN_WIDTH = 250;

  /** {@link javax.swing.UIDefaults} key for the UI delegate class */
  private static final String uiClassID = "SSideBarUI";

  /**
   * Main constructor.
   */
  public SSideBar()
  {
    super();

    setLayout(new WeightLayout());
    // Only a minimum width is imposed; a height of 0 leaves the vertical size free.
    setMinimumSize(new Dimension(MIN_WIDTH, 0));

    updateUI();
  }

  /**
   * {@inheritDoc}
   */
  public void updateUI()
  {
    setUI(UIManager.getUI(SSideBar.this));
  }

  /**
   * {@inheritDoc}
   */
  public String getUIClassID()
  {
    return uiClassID;
  }

  /**
   * Returns all the side panels in this side bar.
   * @return  side panel array
   */
  public SSideBarPanel[] getPanels()
  {
    Component[] components = getComponents();
    // Throws ArrayStoreException if any child is not an SSideBarPanel.
    return Arrays.copyOf(components, components.length, SSideBarPanel[].class);
  }

  /**
   * Returns the panel above and below the given base panel. If the base panel does not
   * have panels above or below, <code>null</code> is returned.
   * @param basePanel  base panel used to determine if resizing is possible
   * @return  panel array
   */
  SSideBarPanel[] getResizablePanels(SSideBarPanel basePanel)
  {
    // Slot 0 is the last resizable visible panel above the base. Slot 1 is the base itself if it
    // is resizable, otherwise the first resizable visible panel below it. A panel is resizable if
    // it can shrink (above its minimum) or grow (below its maximum).
    SSideBarPanel[] panels = new SSideBarPanel[2];
    boolean foundBase = false;

    for (Component c : getComponents())
    {
      // Invisible children and those that are not side panels are skipped, so they never take part
      // in a resize.
      if (c instanceof SSideBarPanel && c.isVisible())
      {
        SSideBarPanel p = (SSideBarPanel)c;
        int h = p.getHeight();
        int minh = p.getMinimumSize().height;
        int maxh = p.getMaximumSize().height;

        if (!foundBase)
        {
          if (p == basePanel)
          {
            if (minh < h || h < maxh)
            {
              // The base panel itself is the lower resizable panel.
              panels[1] = p;
              break;
            }
            foundBase = true;
          }
          else
          {
            if (minh < h || h < maxh)
              panels[0] = p;
          }
        }
        else
        {
          // Base panel has been found, so we're looking for a lower panel.
          if (minh < h || h < maxh)
          {
            panels[1] = p;
            break;
          }
        }
      }
    }

    // Both neighbours must exist; otherwise null is returned and no resize is possible.
    return panels[0] == null || panels[1] == null ? null : panels;
  }

  /**
   * Return the accessible context for this component.
   *
   * @return  The accessible context for this component.
   */
  public AccessibleContext getAccessibleContext()
  {
    if (accessibleContext == null)
      accessibleContext = new AccessibleSSideBar();
    return accessibleContext;
  }

  /**
   * Provide accessibility support for this class.
   */
  protected class AccessibleSSideBar extends AccessibleJComponent
  {
    /**
     * Create a new accessible component.
     */
    protected AccessibleSSideBar()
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
