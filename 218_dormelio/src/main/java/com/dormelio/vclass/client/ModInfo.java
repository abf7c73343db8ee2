package com.dormelio.vclass.client;

import com.dormelio.groupware.module.ModularAppSizeNegotiator;
import com.dormelio.groupware.module.Module;
import com.dormelio.groupware.module.ModuleUIStatusEvent;
import com.dormelio.groupware.module.ParticipantInfoColumn;
import com.dormelio.gui.component.LabeledBorder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * Class for holding details about modules within the application.  Used as a
 * reference in the main user interface to the module by classes that manage
 * the user interface parts of modules.
 */

public class ModInfo
{
   /** Current UI annotation for the "presented" string. */
   private static String presentedAnno = "";

   /** Module this info describes */
   public Module module;

   /** String to use as the module title */
   public String title = null;

   /** Character to use as a mnemonic accelerator */
   public Character mnemonic = null;

   /** The annotation to apply to the module in UI */
   public String note = null;

   /** Container for the module */
   private Container container = null;

   /** Border used to label the module */
   private LabeledBorder border = null;

   /** Module's component to place in the container */
   public Component component = null;

   /** Initial "visible" flag for module */
   public boolean visible = false;

   /** Initial bounds for the module */
   public Rectangle initBounds = null;

   /** Default bounds for the module */
   public Rectangle dftBounds = null;

   /** Bounds saved after the module has been put on screen */
   public Rectangle boundsOnScreen = null;

   /** Requested size if any (only for module's unattached to container) */
   public Dimension reqSize = null;

   /** Size negotiator for this module instance */
   public ModularAppSizeNegotiator sizeNegotiator = null;

   /** Order module was loaded in */
   public int loadOrder = -1;

   /** Prefix that UI "bits" of this module are known by */
   public String prefix = null;

   /** Instance that UI "bits" of this module are known by */
   public int instance = 1;

   /** Number of toolbar items in the main app toolbar */
   public int nToolbarItems = 0;

   /** Number of popup items in the participant list popup menu */
   public int nPopupItems = 0;

   /** Separator for the popup menu */
   public Component popupSeparator = null;

   /** UI items contributed by the module */
   public ArrayList uiItems = new ArrayList();

   /** Separator for the toolbar that separates the module's tools from
       others. */
   public Component toolbarSeparator = null;

   /** Participant info column configuration for this module instance */
   public ParticipantInfoColumn column = null;

   /** File menu - new menu item, or null - dynamically */
   public JMenuItem newMenu = null;

   /** File menu - open menu item, or null - dynamically */
   public JMenuItem openMenu = null;

   /** File menu - save menu item, or null - dynamically */
   public JMenuItem saveMenu = null;

   /** Print menu item, or null - dynamically */
   public JMenuItem printMenu = null;

   /** Map of hot keys for the module */
   public HashMap hotKeys = new HashMap();

   /** Listener for internal frames */
   private InternalFrameListener frameListener = new InternalFrameListener()
   {
      // Opening needs no status event; state changes are reported from iconify, deiconify and
      // activation only.
      public void internalFrameOpened(InternalFrameEvent ev)
      {
      }

      // Closing is delegated to the module rather than left to the frame, so the module decides
      // whether the close goes ahead.
      public void internalFrameClosing(InternalFrameEvent ev)
      {
         module.requestClose(); // Do any necessary checks and then close.
      }

      public void internalFrameClosed(InternalFrameEvent ev)
      {
      }

      public void internalFrameIconified(InternalFrameEvent e)
      {
         // An iconified frame is reported as not available for interaction.
         fireContainerStatusEvent(e.getSource(), 11, false);
      }

      public void internalFrameDeiconified(InternalFrameEvent e)
      {
         // Internal frames report this state on deiconify, where modeless dialogs report a
         // different one.
         fireContainerStatusEvent(e.getSource(), 4, true);
      }

      public void internalFrameActivated(InternalFrameEvent e)
      {
         JInternalFrame frm = (JInternalFrame) e.getSource();
         // An activation arriving while the frame is closed or shown as an icon is not reported,
         // so "active" is never recorded for a frame the user cannot reach.
         if (!frm.isClosed() && !frm.isIcon())
         {
            fireContainerStatusEvent(frm, 7, true);
         }
      }

      public void internalFrameDeactivated(InternalFrameEvent e)
      {
         JInternalFrame frm = (JInternalFrame) e.getSource();
         // Deactivation is always passed on; the availability flag still says whether the frame
         // stays open and deiconified.
         fireContainerStatusEvent(frm, 8,
            !frm.isClosed() && !frm.isIcon());
      }
   };

   /** Listener for modeless dialogs */
   private WindowListener dialogListener = new WindowListener()
   {
      public void windowOpened(WindowEvent e)
      {
      }

      // Same delegation as for internal frames: the module runs its checks before any close.
      public void windowClosing(WindowEvent e)
      {
         module.requestClose(); // Do any necessary checks and then close.
      }

      public void windowClosed(WindowEvent e)
      {
      }

      public void windowIconified(WindowEvent e)
      {
         fireContainerStatusEvent(e.getWindow(), 11, false);
      }

      public void windowDeiconified(WindowEvent e)
      {
         fireContainerStatusEvent(e.getWindow(), 3, true);
      }

      public void windowActivated(WindowEvent e)
      {
         Window win = e.getWindow();
         // A frame can still count as showing while minimized, so its extended state is checked as
         // well.
         boolean avail = win.isShowing();
         if (avail && win instanceof Frame &&
            (((Frame) win).getExtendedState() & Frame.ICONIFIED) != 0)
         {
            avail = false;
         }
         if (avail)
         {
            fireContainerStatusEvent(win, 7, true);
         }
      }

      // Unlike activation, deactivation is reported even when the window is unavailable, with
      // avail false.
      public void windowDeactivated(WindowEvent e)
      {
         Window win = e.getWindow();
         boolean avail = win.isShowing();
         if (avail && win instanceof Frame &&
            (((Frame) win).getExtendedState() & Frame.ICONIFIED) != 0)
         {
            avail = false;
         }
         fireContainerStatusEvent(win, 8, avail);
      }
   };

   /** Previous state event for UI */
   int prevContainerState;

   /** Previous state event for UI */
   private int prevParentState;

   /** Flag to track currently active UI */
   private boolean active = false;

   /** Flag to track currently active UI parent */
   private boolean parentActive = false;

   /** Flag to track currently presentable nature */
   private boolean presentable = false;

   /** Flag to track currently presented state */
   private boolean presented = false;

   /**
    * Create a new module information structure.
    *
    * @param module the module this information applies to.
    * @param component the module's component (for when the module is not
    * attached to a container).
    */

   public ModInfo(Module module, Component component)
   {
      // The module must be non-null here because its name is read for the default title.
      this.module = module;
      this.component = component;

      title = module.getModuleName(); // create a default title

      // Each instance gets its own separator, so removing one module's popup items leaves the
      // others' separators in place.
      popupSeparator = new JPopupMenu.Separator();
      // Both remembered states start at 0, so a first event carrying state 0 is dropped as a
      // duplicate.
      prevContainerState = 0;
      prevParentState = 0;
   }

   /**
    * Adds the module info as listener to the specified container.
    *
    * @param container the container to listen to, or null for none.
    */

   public void setContainer(Container container)
   {
      // The listener is detached from the old container before the new one is attached, so events
      // from a replaced frame or dialog stop reaching this module.
      Container oldContainer = this.container;
      if (oldContainer != null)
         removeListener(oldContainer);

      this.container = container;
      if (container != null)
         addListener(container);
   }

   /**
    * Returns the container for this module.  This may be an internal frame,
    * a modeless dialog, or <code>null</code>.
    *
    * @return the module's container.
    */

   public Container getContainer()
   {
      return container;
   }

   /**
    * Returns flag indicating whether this module is currently presentable.
    * Valid when modules are highlighted while being presented for content
    * or host control.
    *
    * @return true if this module is currently presentable, false otherwise.
    */

   public boolean isPresentable()
   {
      return presentable;
   }

   /**
    * Sets flag indicating whether this module is currently presentable.
    * Will only be set to true if the module is of the appropriate type.
    *
    * @param p true is this module is to be considered presentable.
    */

   public void setPresentable(boolean p)
   {
      // A null module counts as type 0, which is never presentable.
      int type = (module == null) ? 0 : module.getModuleType();
      boolean isContent = (type == 3);
      boolean isMultimedia = (type == 5);
      boolean isIndependent = (type == 6);

      // Only module types 3, 5 and 6 can become presentable; for any other type this stays false
      // whatever p is.
      presentable = p && (isContent || isMultimedia || isIndependent);
   }

   /**
    * Returns flag indicating whether this module is currently being presented
    * for content or host control.
    *
    * @return true if this module is currently presented, false otherwise.
    */

   public boolean isPresented()
   {
      return presented;
   }

   /**
    * Sets the flag indicating whether this module is currently being presented
    * for content or host control.
    *
    * @param p true if this module is currently presented, false otherwise.
    */

   public void setPresented(boolean p)
   {
      presented = p;
   }

   /**
    * Set the string to be added to UI titles to describe a module while being
    * presented.
    *
    * @param s the annotation to use.
    */

   public static void setPresentedAnnotation(String s)
   {
      presentedAnno = s;
   }

   /**
    * Returns the module layout border for this instance of the module, which
    * may be used to label the module as a presented module.
    *
    * @return the module layout border for this instance of the module.
    */

   public LabeledBorder getModuleBorder()
   {
      return border;
   }

   /**
    * Sets the module layout border for this instance of the module.
    *
    * @param b the new border for this instance of the module, or
    * <code>null</code> if this instance is becoming based in an internal
    * frame.
    */

   public void setModuleBorder(LabeledBorder b)
   {
      border = b;
   }

   /**
    * Combines the module title and the module note (if there is one) into
    * a banner for the title bar.  If any suffixes apply for presented
    * modules, they are also added.
    *
    * @return the banner for a window title bar specifying both the module
    * title and note.
    */

   public String makeBanner()
   {
      // For example, title "Chat", note "(2)" and presented state give "Chat (2) " followed by the
      // current presented annotation.
      return title + ((note != null) ? (" " + note) : "") +
         ((presented) ? (" " + presentedAnno) : "");
   }

   /**
    * Returns the settings store preferences location prefix to be used for
    * settings local to this instance of this module.
    *
    * @return location prefix for settings local to this instance of this
    * module.
    */

   public String getSettingsPrefix()
   {
      // For example, prefix "chat" and instance 2 give "chat.2", keeping settings of separate
      // instances apart.
      return prefix + "." + instance;
   }

   /**
    * Adds any necessary internal frame listener to the specified container.
    *
    * @param container the internal frame or dialog to listen to.
    */

   private void addListener(Container container)
   {
      // Removing before adding keeps a repeated call with the same container from registering the
      // listener twice, which would double every status event.
      if (container instanceof JInternalFrame)
      {
         ((JInternalFrame) container).removeInternalFrameListener(frameListener);
         ((JInternalFrame) container).addInternalFrameListener(frameListener);
      }
      else if (container instanceof Window)
      {
         ((Window) container).removeWindowListener(dialogListener);
         ((Window) container).addWindowListener(dialogListener);
      }
   }

   /**
    * Removes any existing internal frame listener to the specified container.
    *
    * @param container the internal frame or dialog to listen to.
    */

   private void removeListener(Container container)
   {
      // Containers of any other type never had a listener added, so nothing is removed for them.
      if (container instanceof JInternalFrame)
         ((JInternalFrame) container).removeInternalFrameListener(frameListener);
      else if (container instanceof Window)
         ((Window) container).removeWindowListener(dialogListener);
   }

   /**
    * Fire a module container status event to all status listeners.
    *
    * @param src the module's container that is changing status.
    * @param state the new container state.
    * @param avail true if this new state makes the module available for
    * interaction, false otherwise.
    */

   public void fireContainerStatusEvent(Object src, int state,
                                        boolean avail)
   {
      // Activation (7) and deactivation (8) are tracked by the active flag instead of the
      // remembered state, so toggling focus does not hide a later repeat of a real state change.
      if (state == prevContainerState)
         return; // don't send duplicate events - only for state changes!

      if (state == 7 && active)
         return; // don't send duplicate events - only for state changes!

      if (state == 8 && !active)
         return; // don't send duplicate events - only for state changes!

      // The state is remembered below even when no listeners are present, so a listener added
      // later sees only genuine changes.
      if (module != null && module.hasModuleUIStatusListeners())
      {
         // The old state in the event is the last non-activation state, never 7 or 8.
         ModuleUIStatusEvent ev = new ModuleUIStatusEvent(src,
            prevContainerState, state, 1, avail);
         module.fireModuleUIStatusListener(ev);
      }

      /*
      * Only remember active/inactive for duplicate checks, otherwise
      * remember this container state for duplicate checks.
      */
      if (state == 7)
         active = true;
      else if (state == 8)
         active = false;
      else
         prevContainerState = state;
   }

   /**
    * Fire a module parent status event to all status listeners.
    *
    * @param src the module's parent that is changing status.
    * @param state the new parent state.
    * @param avail true if this new state makes the module available for
    * interaction, false otherwise.
    */

   public void fireParentStatusEvent(Object src, int state, boolean avail)
   {
      // Same duplicate rules as for container events, with separate remembered state, so parent
      // and container changes do not suppress each other.
      if (state == prevParentState)
         return; // don't send duplicate events - only for state changes!

      if (state == 7 && parentActive)
         return; // don't send duplicate events - only for state changes!

      if (state == 8 && !parentActive)
         return; // don't send duplicate events - only for state changes!

      if (module != null && module.hasModuleUIStatusListeners())
      {
         // The old state in the event is the last non-activation parent state, never 7 or 8.
         ModuleUIStatusEvent ev = new ModuleUIStatusEvent(src,
            prevParentState, state, 2, avail);
         module.fireModuleUIStatusListener(ev);
      }

      /*
      * Only remember active/inactive for duplicate checks, otherwise
      * remember this parent state for duplicate checks.
      */
      if (state == 7)
         parentActive = true;
      else if (state == 8)
         parentActive = false;
      else
         prevParentState = state;
   }
}
