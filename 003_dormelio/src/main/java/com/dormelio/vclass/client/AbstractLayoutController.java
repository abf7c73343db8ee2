package com.dormelio.vclass.client;

import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.Module;
import com.dormelio.platform.Platform;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Base {@link LayoutController} that places each module's component into the
 * container supplied for its module type.
 */
public abstract class AbstractLayoutController implements LayoutController
{
   /**
    * The ID is the runtime class name, so all instances of one subclass share an ID.
    */
   public String getID()
   {
      return getClass().getName();
   }

   public abstract String getDisplayName();

   public String getToolTip()
   {
      return null;
   }

   public Icon getIcon(int iconSize)
   {
      return null;
   }

   public boolean isContentShown()
   {
      return true;
   }

   public abstract void attach(AbstractModularApp app, java.awt.Rectangle bounds);

   public abstract java.awt.Rectangle detach(AbstractModularApp app);

   /**
    * Order matters: the type-specific setup prepares the container, then the component is added,
    * properties are synced, the old container is hidden, and the new one is recorded.
    */
   public void setupModule(ModInfo info)
   {
      // Captured before the setup calls, which may install a different container.
      Container oldCont = info.getContainer();

      // First ensure we have the proper container for the module that we will
      // add modules into
      switch (info.module.getModuleType())
      {
         // Module types not listed get no type-specific setup, but their component is still placed
         // below.
         case 6:
            setupMultimediaModule(info);
            break;
         case 3:
            setupStatusModule(info);
            break;
         case 4:
            setupContentModule(info);
            break;
         case 5:
            setupInteractionModule(info);
            break;
         case 7:
            setupIndependentModule(info);
            break;
         default:
            break;
      }// end case

      // Now add the module's component into the container (and its properties)
      Component comp = info.module.getComponent();
      Container cont = getModuleContainer(info.module);
      if (comp != null && cont != null)
      {
         // For root pane containers the component goes into the content pane.
         if (cont instanceof RootPaneContainer)
            ((RootPaneContainer) cont).getContentPane().add(comp);
         else
            cont.add(comp);
      }
      if (cont != null)
         syncContainerProperties(info, cont);

      if (oldCont != null && oldCont != cont)
         oldCont.setVisible(false);
      info.setContainer(cont);
   }

   public void setPresentedModule(AbstractModularApp app, ModInfo info, Icon icon)
   {
   }

   public void clearPresentedModule(AbstractModularApp app, ModInfo info)
   {
   }

   /**
    * The default returns false and presents nothing.
    */
   public boolean presentModule(AbstractModularApp app, ModInfo info)
   {
      return false;
   }

   public void presentationTerminate(AbstractModularApp app, ModInfo info)
   {
   }

   /**
    * Notification that a content module needs to have its container setup.
    *
    * @param info the module info
    */
   protected abstract void setupContentModule(ModInfo info);

   /**
    * Notification that an interaction module needs to have its container setup.
    *
    * @param info the module info
    */
   protected abstract void setupInteractionModule(ModInfo info);

   /**
    * Notification that a multimedia module needs to have its container setup.
    *
    * @param info the module info
    */
   protected abstract void setupMultimediaModule(ModInfo info);

   /**
    * Notification that an independent module needs to have its container setup.
    *
    * @param info the module info
    */
   protected abstract void setupIndependentModule(ModInfo info);

   /**
    * Notification that a status module needs to have its container setup.
    *
    * @param info the module info
    */
   protected abstract void setupStatusModule(ModInfo info);

   public void requestSize(Module module, Dimension requestedSize, boolean centered, ModularAppSizeNegotiator negotiator)
   {
   }

   public void invalidate()
   {
   }

   public abstract void layout();

   protected abstract java.awt.Container getModuleContainer(Module module);

   /**
    * Called by {@link #setupModule} to sync the state from the module info to
    * the module's container
    *
    * @param info         <code>ModInfo</code> for the module whose state needs to be
    *                     imposed on the container.
    * @param newContainer The container whose state needs to be synced to.
    */
   protected void syncContainerProperties(ModInfo info, Container newContainer)
   {
      // Only Frame, Dialog and JInternalFrame show the banner. Other containers ignore it.
      String banner = info.makeBanner();
      if (newContainer instanceof Frame)
         ((Frame) newContainer).setTitle(banner);
      else if (newContainer instanceof Dialog)
         ((Dialog) newContainer).setTitle(banner);
      else if (newContainer instanceof JInternalFrame)
         ((JInternalFrame) newContainer).setTitle(banner);

      // If the bounds on screen were saved into the module, restore those bounds
      Rectangle b = info.boundsOnScreen;
      // Saved bounds are applied once. Clearing them keeps a later sync from reapplying stale
      // bounds.
      info.boundsOnScreen = null;
      if (b != null)
      {
         // Windows are positioned in screen coordinates and need no translation
         if (!(newContainer instanceof Window))
         {
            // Translates the location of the screen bounds to the location relative to the container's parent
            // If the container's parent is null, then nothing will happen
            Point loc = b.getLocation();
            // With no parent, the screen coordinates are used unchanged.
            Container parent = newContainer.getParent();
            if (parent != null)
            {
               // convertPointFromScreen changes loc in place. Only the location is translated and
               // the size is kept.
               SwingUtilities.convertPointFromScreen(loc, parent);
               b.x = loc.x;
               b.y = loc.y;
            }
         }
         newContainer.setBounds(b);
      }
      // Visibility is set after the bounds
      newContainer.setVisible(info.visible);
   }

   /**
    * Returns the insets typically recommended to use for a module's window when
    * using a Window or Dialog as the container.
    *
    * @return recommended module window insets
    */
   protected Insets getStandardWindowInsets()
   {
      // Insets depend on the current look and feel
      switch (Platform.getLAF())
      {
         // Insets are in top, left, bottom, right order. Any look and feel not listed gets 12 on
         // every side.
         case 502:
            return new Insets(14, 20, 20, 20);
         case 503:
            return new Insets(14, 14, 14, 14);
         default:
            return new Insets(12, 12, 12, 12);
      }
   }

   /**
    * Uses sensible default resize logic based on the given container's LayoutManager to size the given container
    * such that the specified component fit within it.
    *
    * @param container The container to resize.
    * @param comp      The component to fit within the specified container.
    */
   protected void sizeContainer(Container container, Component comp)
   {
      // Add a panel sized to the preferred size of the component we want to
      // fit into our new container. Then pack the container to compute its
      // correct size and remove the panel again.
      JPanel imposter = new JPanel();
      imposter.setPreferredSize(comp.getPreferredSize());

      Container c = container;
      if (c instanceof RootPaneContainer)
         c = ((RootPaneContainer) container).getContentPane();
      c.add(imposter);

      // Windows and internal frames pack. Any other container is set to its preferred size.
      if (container instanceof Window)
         ((Window) container).pack();
      else if (container instanceof JInternalFrame)
         ((JInternalFrame) container).pack();
      else
         container.setSize(container.getPreferredSize());

      c.remove(imposter);
   }

}
