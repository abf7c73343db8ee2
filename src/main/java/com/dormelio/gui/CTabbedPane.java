package com.dormelio.gui;

import com.dormelio.platform.Platform;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

/**
 * A tabbed pane with some tweaks and fix-ups to make Swing's JTabbedPane more
 * bearable.
 */
public class CTabbedPane extends JTabbedPane
{
   /**
    * Listener that keeps components added to tab contents prepared.
    */
   private ContainerListener containerListener;

   /**
    * Create a CTabbedPane instance with default parameters.
    */
   public CTabbedPane()
   {
      super();
      init();
   }

   /**
    * Create a CTabbedPane instance with the specified tab placement.
    * 
    * @param tabPlacement the tab placement
    */
   public CTabbedPane(int tabPlacement)
   {
      super(tabPlacement);
      init();
   }

   private void init()
   {
      // One listener instance is shared by every prepared container, so releaseComponent removes
      // exactly the instance prepareComponent added.
      containerListener = new ContainerAdapter()
         {
            public void componentAdded(ContainerEvent e)
            {
               prepareComponent(e.getChild());
            }
            
            public void componentRemoved(ContainerEvent e)
            {
               releaseComponent(e.getChild());
            }
         };

      // Compound border with negative insets around the existing border, so the pane's border area
      // shrinks by 3, 6, 8 and 6 pixels (top, left, bottom, right). It is applied only when all
      // three platform checks pass.
      if (Platform.getLAF() == Platform.LAF_AQUA 
            && Platform.checkOSVersion(202, "10.3+")
            && Platform.checkJavaVersion("1.4+"))
      {
         setBorder(BorderFactory.createCompoundBorder(
               BorderFactory.createEmptyBorder(-3, -6, -8, -6), getBorder()));
      }
   }

   /**
    * Inserts a tab at the specified index. If <code>component
    * </code> is <code>null</code>, or already has a parent, this method does
    * not change its parent. The tab title can be <code>null</code> and the
    * icon can be <code>null</code>.
    *
    * @param title The title (label) for the tab
    * @param icon The icon for the tab
    * @param component The component to which we are associating this tab
    * @param tip The Tooltip for the tab
    * @param index The index to insert the tab in
    */
   public void insertTab(String title, Icon icon, Component component, String tip,
                         int index)
   {
      // Prepared before the superclass adds it, so the component is transparent and listening by
      // the time the tab shows it.
      if (component != null)
         prepareComponent(component);

      super.insertTab(title, icon, component, tip, index);
   }

   /**
    * Removes the tab at <code>index</code>. After the component associated
    * with <code>index</code> is removed, its visibility is reset to true to
    * ensure it will be visible if added to other containers.
    *
    * @param index The index of the tab to remove
    */
   public void removeTabAt(int index)
   {
      // Any failure looking up the component is swallowed, so the superclass call still runs and
      // decides how a bad index is handled.
      try
      {
         releaseComponent(getComponentAt(index));
      }
      catch (Throwable t)
      {
      }

      super.removeTabAt(index);
   }

   /**
    * Sets the component at <code>index</code> to <code>component</code>. If
    * the tab's title or icon has been previously set to non-<code>null</code>
    * values, the component specific values will be reset to the new components
    * values (null or non-<code>null</code>).
    *
    * @param index The index of the component to set
    * @param component The component to set as the "i"th item
    */
   public void setComponentAt(int index, Component component)
   {
      prepareComponent(component);
      super.setComponentAt(index, component);
   }

   /**
    * Text components and scroll panes, and everything inside them, stay as they are. Other
    * JComponents become transparent. Each container gets the shared listener, so children added
    * later are prepared too, and its current children are prepared recursively.
    */
   final void prepareComponent(Component component)
   {
      if (component instanceof JTextComponent || component instanceof JScrollPane)
         return;

      if (component instanceof JComponent)
         ((JComponent) component).setOpaque(false);

      if (component instanceof Container)
      {
         ((Container) component).addContainerListener(containerListener);

         Component[] comps = ((Container) component).getComponents();

         for (int i = 0; i < comps.length; i++)
            prepareComponent(comps[i]);
      }
   }

   /**
    * Removes the listener from this container only. Opacity set by prepareComponent is left
    * unchanged.
    */
   final void releaseComponent(Component component)
   {
      if (component instanceof Container)
         ((Container) component).removeContainerListener(containerListener);
   }
}
