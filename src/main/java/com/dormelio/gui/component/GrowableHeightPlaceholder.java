package com.dormelio.gui.component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;

/**
 * A component whose height grows to the largest preferred height reported
 * through the container events it receives, and which becomes visible once
 * a watched component is shown.
 */
public class GrowableHeightPlaceholder extends JComponent implements ContainerListener {
  
  /**
   * Width is always 1 and only the height changes. This same instance is also the lock and is
   * returned by the size getters.
   */
  private Dimension minSize;
  private boolean fixedHeight;
  
  /**
   * Constructor just inits minsize to 1,1
   */
  public GrowableHeightPlaceholder() {
    minSize = new Dimension(1, 1);
    fixedHeight = false;
    // Starts hidden and is shown only when a registered component is shown.
    setVisible(false);
  }
  
  /**
   * {@inheritDoc}
   */
  public void componentAdded(ContainerEvent e) {
    if (e == null || e.getComponent() == null) {
      return;
    }
    if (fixedHeight) {
      return;
    }
    
    synchronized (minSize) {
      Component addedComp = e.getChild();
      // The height only grows. Only a component taller than the current height, with its direct
      // children, gets a visibility listener.
      if (addedComp.getPreferredSize().getHeight() > minSize.getHeight()) {
        minSize.setSize(1, addedComp.getPreferredSize().getHeight());
        registerComponent(addedComp);
        registerChildren(addedComp);
      }
    }
  }

  /**
   * Registers the direct children of <code>comp</code> with this instance.
   * 
   * If the given component is not a {@link JComponent}, this method has no
   * effect.
   * 
   * @param comp
   *          component whose children to register
   */
  private void registerChildren(Component comp) {
    if (comp == null) {
      return;
    }
    
    if (comp instanceof JComponent) {
      Component[] children = ((JComponent)comp).getComponents();
      for (Component child : children) {
        registerComponent(child);
      }
    }
  }

  /**
   * Registers <code>comp</code> with this instance.
   * 
   * We wait until <code>comp</code> is showing and visible to show this
   * component.
   * 
   * @param comp
   *          component to watch for becoming visible
   */
  private void registerComponent(final Component comp) {
    if (comp == null) {
      return;
    }
    
    comp.addHierarchyListener(new HierarchyListener() {
      
      public void hierarchyChanged(HierarchyEvent e) {
        // Once this is visible the listeners do nothing. They are never removed.
        if (isVisible()) {
          return;
        }
        // Requires flags exactly equal to SHOWING_CHANGED, so an event that also carries other
        // flags is ignored.
        if (e.getChangeFlags() == HierarchyEvent.SHOWING_CHANGED) {
          Component changed = e.getChanged();
          if (changed != null && changed.isVisible()) {
            setVisible(true);
          }
        }
      }
    });
  }

  /**
   * Resets the dimensions to initial values.
   */
  public void reset() {
    synchronized (minSize) {
      // Clearing fixedHeight lets componentAdded grow the height again. Listeners added earlier
      // stay registered.
      minSize.setSize(1, 1);
      fixedHeight = false;
      setVisible(false);
    }
  }
  
  /**
   * Set a fixed height which accomodates the height of all child components.
   * The height remains fixed until {@link #reset()} is called.
   * @param height height to fix to
   */
  public void setHeight(double height) {
    synchronized (minSize) {
      // While the height is fixed, componentAdded ignores all events until reset().
      fixedHeight = true;
      minSize.setSize(1, height);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void componentRemoved(ContainerEvent e) {
    // do nothing... we never shrink except on reset
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Dimension getPreferredSize() {
    // Returns the live instance, so callers see later changes, and a caller that changes it
    // changes this component's size.
    return minSize;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Dimension getMinimumSize() {
    return minSize;
  }
}
