package com.dormelio.vclass.client;

import com.dormelio.audio.AudioAlert;
import com.dormelio.groupware.imps.module.PresentationLayoutAPI;
import com.dormelio.groupware.imps.module.PresentationModeAPI;
import com.dormelio.groupware.module.ModularApp;
import com.dormelio.groupware.module.ModularAppSizeNegotiator;
import com.dormelio.groupware.module.Module;
import com.dormelio.groupware.module.ModuleException;
import com.dormelio.groupware.module.ModuleInapplicableException;
import com.dormelio.groupware.module.ModuleUIStatusEvent;
import com.dormelio.groupware.module.ParticipantInfoColumn;
import com.dormelio.groupware.module.ParticipantInfoManager;
import com.dormelio.groupware.module.ParticipantSelectionListener;
import com.dormelio.groupware.module.SessionModule;
import com.dormelio.groupware.module.StartupFailedException;
import com.dormelio.groupware.module.contentcapture.AttendeeService;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.LabeledBorder;
import com.dormelio.gui.event.ModalDialogAsyncRequest;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.dormelio.vclass.VClassFlags;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Abstract version of the {@link ModularApp} interface. Handles the maintenance of a list of {@link Module}s.
 *
 */
public abstract class AbstractModularApp implements ModularApp
{
   /** Access to internationalized variables */
   protected I18n i18n = I18n.create(this);

   /** List of modules to be loaded immediately */
   protected ArrayList<LoadInfo> loadList = new ArrayList<LoadInfo>();

   /** Hashtable mapping modules to module info */
   protected HashMap modules = new HashMap();

   /** The session module */
   protected SessionModule session = null;

   /** The current non-linear state */
   protected boolean nonlinear = false;

   /** The current seek state */
   protected boolean seeking = false;

   /** The current session */
   protected Client client = null;

   /** List of all clients in this session */
   protected ClientList clients = null;

   /** List of participants */
   protected ParticipantInfoManager participantList = null;

   /** Current print job */
   protected PrinterJob printJob = null;

   /** Current page format */
   protected PageFormat pageFormat = null;

   /** The main vclass container */
   private Container mainContainer = null;

   /** Component listener for hiding and showing of main container */
   private ComponentListener mainComponentListener = null;

   /** Window listener for activation, iconification, etc of main container */
   private WindowListener mainWindowListener = null;

   /** Current layout controller */
   private LayoutController layoutController = null;

   /** Flag indicating that current layout is valid */
   private boolean layoutValid = false;

   /** Lock used for serialization of layout processing */
   private Object layoutLock = new Object();

   /**
    * Bounds of main container. This hides problems with updating preferences after the mainContainer is disposed, and it saves us when we attach
    * to a new LayoutController.
    */
   protected Rectangle mainContainerBounds = null;

   /** User preferences for this session */
   protected Preferences preferences = new Preferences();

   /** Map of Edition-specific options */
   private HashMap editionOptions = new HashMap();

   /** Property change support */
   private PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

   // Enumerated values for module load list...

   /** Type value for a regular module */
   protected final static byte MOD_TYPE_NORMAL = 0;

   /** Type value for a module that replaces the SessionModule */
   protected final static byte MOD_TYPE_SESSION = 1;

   /** Type value for a module that provides the participant info function */
   protected final static byte MOD_TYPE_PARTICIPANT = 2;

   /** Type value for a module that provides framework services */
   protected final static byte MOD_TYPE_FRAMEWORK = 3;

   /**
    * Creates an instance of this class.
    *
    * @param opts  map of edition-specific options
    */
   protected AbstractModularApp(Map opts)
   {
      // This is a static setting, so every new instance sets it again.
      ModInfo.setPresentedAnnotation(i18n.getString(StringsProperties.VCLASS_PRESENTEDANNOTATION));

      // The options are copied, so later changes to the caller's map do not reach this object.
      if (opts != null) editionOptions.putAll(opts);

      try
      {
         // Any failure while getting the printer leaves both fields null. canPrint then returns
         // false and doPageSetup does nothing.
         printJob = PrinterJob.getPrinterJob();

         if (printJob != null) pageFormat = printJob.defaultPage();
      }
      catch (Throwable t)
      {
         printJob = null;
         pageFormat = null;
      }
   }

   // ---- Miscellaneous methods -------------------------------------------------------------------

   /** Does final initialization after all modules and such are created - i.e. validates the layout. */
   public void launch()
   {
      validateLayout();
   }

   /** @see com.dormelio.groupware.module.ModularApp#addPropertyChangeListener(java.beans.PropertyChangeListener) */
   public void addPropertyChangeListener(PropertyChangeListener l)
   {
      propertySupport.addPropertyChangeListener(l);
   }

   /** @see com.dormelio.groupware.module.ModularApp#removePropertyChangeListener(java.beans.PropertyChangeListener) */
   public void removePropertyChangeListener(PropertyChangeListener l)
   {
      propertySupport.removePropertyChangeListener(l);
   }

   /**
    * @see com.dormelio.groupware.module.ModularApp#addInterfaceItem(Module, int, int,
    * java.awt.Component)
    */
   public abstract void addInterfaceItem(Module module, int locationHint, int overlapHint, java.awt.Component item);

   /**
    * @see com.dormelio.groupware.module.ModularApp#removeInterfaceItem(Module, int, int,
    * java.awt.Component)
    */
   public abstract void removeInterfaceItem(Module module, int locationHint, int overlapHint, java.awt.Component item);

   /**
    * @see com.dormelio.groupware.module.ModularApp#registerHotKey(Module, String, String,
    * Runnable, int, int)
    */
   public abstract ManagedHotKey registerHotKey(Module module, String configKey, String description, Runnable r, int defaultKey, int defaultModifiers);

   /**
    * @see com.dormelio.groupware.module.ModularApp#registerNotification(String, String, boolean)
    */
   public abstract void registerNotification(String noteName, String defaultText, boolean keepMessages);

   /**
    * @see com.dormelio.groupware.module.ModularApp#postNotification(String, String, int)
    */
   public abstract ModalDialogAsyncRequest postNotification(String noteKey, String param, int duration);

   /** @see com.dormelio.groupware.module.ModularApp#setAppTitle(String) */
   public abstract void setAppTitle(String name);

   /** @see com.dormelio.groupware.module.ModularApp#getEditionOption(String) */
   public Object getEditionOption(String key)
   {
      return editionOptions.get(key);
   }

   /** @see com.dormelio.groupware.module.ModularApp#getEditionOptions(String) */
   public Map getEditionOptions(String startsWith)
   {
      Map match = new HashMap();
      Iterator i;
      Map.Entry e;
      String key;

      // A null or empty prefix returns all options. The result is always a new map, so callers can
      // change it without touching editionOptions.
      if (startsWith == null || startsWith.length() == 0)
      {
         match.putAll(editionOptions);
      }
      else
      {
         for (i = editionOptions.entrySet().iterator(); i.hasNext();)
         {
            e = (Map.Entry) i.next();
            key = (String) e.getKey();

            // Keys must be Strings. Example: the keys "a.x", "a.y" and "b" with the prefix "a."
            // give two entries.
            if (key.startsWith(startsWith)) match.put(key, e.getValue());
         }
      }

      return match;
   }

   /**
    * @see com.dormelio.groupware.module.ModularApp#requestSize(Module, java.awt.Dimension,
    * boolean)
    */
   public void requestSize(Module mod, Dimension size, boolean optimize)
   {
      requestSize(mod, size, optimize, null);
   }

   /**
    * @see com.dormelio.groupware.module.ModularApp#requestSize(Module, java.awt.Dimension,
    * boolean, com.dormelio.groupware.module.ModularAppSizeNegotiator)
    */
   public void requestSize(Module mod, Dimension size, boolean optimize,
         ModularAppSizeNegotiator neg)
   {
      // Requests are dropped when no layout controller is set.
      if (layoutController != null)
         layoutController.requestSize(mod, size, optimize, neg);
   }

   /** @see com.dormelio.groupware.module.ModularApp#addColumn(Module, ParticipantInfoColumn) */
   public void addColumn(Module module, ParticipantInfoColumn col)
   {
      synchronized (getModuleListLock())
      {
         // Unknown modules and re-adding the same column do nothing. A different column replaces
         // the current one, and its removal is queued before the addition.
         ModInfo info = getModInfo(module);

         if (info == null) return;
         else if (info.column == col) return;
         else if (info.column != null)
         {
            removeColumn(module, info.column);
         }

         info.column = col;
      }

      // Without a participant list, the column is only recorded and no UI task is queued.
      if (participantList != null)
      {
         moduleRun(new AddColumnUI(col));
      }
   }

   /**
    * @see com.dormelio.groupware.module.ModularApp#removeColumn(Module,
    * ParticipantInfoColumn)
    */
   public void removeColumn(Module module, ParticipantInfoColumn col)
   {
      synchronized (getModuleListLock())
      {
         ModInfo info = getModInfo(module);

         // Only the column currently recorded for the module is removed. Any other column is
         // ignored.
         if (info.column != col) return;

         info.column = null;
      }

      if (participantList != null)
      {
         moduleRun(new RemoveColumnUI(col));
      }
   }

   /**
    * @see com.dormelio.groupware.module.ModularApp#setColumnVisible(Module,
    * ParticipantInfoColumn, boolean)
    */
   public void setColumnVisible(Module module, ParticipantInfoColumn col,
         boolean visible)
   {
      if (visible)
         addColumn(module, col);
      else
         removeColumn(module, col);
   }

   /**
    * @see com.dormelio.groupware.module.ModularApp#isColumnVisible(Module,
    * ParticipantInfoColumn)
    */
   public boolean isColumnVisible(Module module, ParticipantInfoColumn col)
   {
      boolean visible = false;

      // Reports false whenever there is no participant list, even if a column is recorded.
      if (participantList == null)
      {
         return false;
      }

      synchronized (getModuleListLock())
      {
         ModInfo info = getModInfo(module);

         if (info != null)
         {
            visible = (info.column == col);
         }
      }

      return visible;
   }

   /**
    * @see com.dormelio.groupware.module.ModularApp#setInterfaceItemVisible(Module, int, int,
    * java.awt.Component, boolean)
    */
   public void setInterfaceItemVisible(Module module, int locationHint,
         int overlapHint, java.awt.Component item, boolean visible)
   {
      if (visible)
         addInterfaceItem(module, locationHint, overlapHint, item);
      else
         removeInterfaceItem(module, locationHint, overlapHint, item);

   }

   /**
    * @see com.dormelio.groupware.module.ModularApp#isInterfaceItemVisible(Module,
    * java.awt.Component)
    */
   public boolean isInterfaceItemVisible(Module module, java.awt.Component item)
   {
      boolean visible = false;

      synchronized (getModuleListLock())
      {
         ModInfo info = getModInfo(module);

         if (info != null)
         {
            visible = info.uiItems.contains(item);
         }
      }

      return visible;
   }

   /**
    * @see com.dormelio.groupware.module.ModularApp#fireModuleUIStatusListener(Module,
    * Object, int, int, int, boolean)
    */
   public void fireModuleUIStatusListener(Module mod, Object src, int oldState,
         int newState, int type, boolean modal)
   {
      ModuleUIStatusEvent ev;

      try
      {
         if (!mod.hasModuleUIStatusListeners()) return;

         ev = new ModuleUIStatusEvent(src, oldState, newState, type, modal);
         mod.fireModuleUIStatusListener(ev);
      }
      catch (Throwable t)
      {
         LogSupport.exception(this, "fireModuleUIStatusListener(Module)", t, true);
      }
   }

   /**
    * @see com.dormelio.groupware.module.ModularApp#fireModuleUIStatusListener(Object, int,
    * int, int, boolean)
    */
   public void fireModuleUIStatusListener(Object src, int oldState,
         int newState, int type, boolean modal)
   {
      Iterator i;
      ModInfo info;
      ModuleUIStatusEvent ev = null;
      Module mod;

      for (i = modules.values().iterator(); i.hasNext();)
      {
         try
         {
            info = (ModInfo) i.next();
            mod = info.module;

            if (!mod.hasModuleUIStatusListeners()) continue;

            // The event is built only once some module has listeners, and the same instance is
            // shared by all of them. The loop runs without the module list lock.
            if (ev == null)
               ev = new ModuleUIStatusEvent(src, oldState, newState, type, modal);

            mod.fireModuleUIStatusListener(ev);
         }
         catch (Throwable t)
         {
            LogSupport.exception(this, "fireModuleUIStatusListener", t, true);
         }
      }
   }

   /**
    * Send module UI status when the status of the main container changes.
    *
    * @param source  the container that has changed
    * @param state  the UI status code
    * @param modal  the availability flag passed along with the status
    */
   private void fireMainStatusEvents(Container source, int state, boolean modal)
   {
      // Maps one main-container state change to per-module container and parent events. Only state
      // 1, which the shown listeners pass on show and de-iconify, is rewritten per module. Every
      // other state is passed through unchanged.
      Iterator i;
      ModInfo info;
      Container cont;
      boolean whilePresented;
      int type;
      int modState;
      boolean iconification;
      Module presentedMod = null;
      PresentationLayoutAPI presAPI =
         (PresentationLayoutAPI) Imps.findBest(PresentationLayoutAPI.class);

      if (presAPI != null && presAPI.isPresentationEngaged())
      {
         presentedMod = presAPI.getPresentedModule();
      }

      for (i = modules.values().iterator(); i.hasNext();)
      {
         // The state is reset for every module, because the rewrite below applies to one module
         // only.
         modState = state;

         try
         {
            info = (ModInfo) i.next();

            if (info.component == null ||
                  !info.module.hasModuleUIStatusListeners()) continue;

            type = info.module.getModuleType();

            // Session modules have no UI of their own
            if (type == 1) continue;

            cont = info.getContainer();

            Boolean wp = null;

            try
            {
               // A missing hint, or a failure reading it, counts as false.
               wp = (Boolean) info.module.getLayoutHint(7);

               if (wp == null) wp = Boolean.FALSE;
               whilePresented = wp;
            }
            catch (Throwable t)
            {
               whilePresented = false;
            }

            // Outside a presentation, or for modules with this hint, state 1 becomes 4 for
            // internal frames and 2 for panels. During a presentation it becomes 13 for the
            // presented module and 9 for all others.
            if (presentedMod == null || whilePresented)
            {
               if (cont instanceof JInternalFrame)
               {
                  // A hidden internal frame or panel gets no events at all, not even the parent
                  // event below. This skip applies only outside a presentation.
                  if (!cont.isVisible()) continue;
                  else if (state == 1) modState = 4;
               }
               else if (cont instanceof JPanel)
               {
                  if (!cont.isVisible()) continue;
                  else if (state == 1) modState = 2;
               }
            }
            else
            {
               if (presentedMod == info.module)
               {
                  if (state == 1) modState = 13;
               }
               else if (state == 1) modState = 9;
            }

            // Container events go only to internal-frame and panel containers. Window containers
            // are handled by the iconification case below.
            if (cont instanceof JInternalFrame || cont instanceof JPanel)
            {
               info.fireContainerStatusEvent(source, modState, modal);
            }

            // Parent events go to every module whose component sits inside the source, and they
            // always carry the unmodified state.
            if (source.isAncestorOf(info.component))
            {
               iconification = false;

               // A visible module window also gets a container event when the main window
               // iconifies (11). It gets one again on the next state 1 if its previous container
               // state was 11.
               if (state == 11)
                  iconification = true;
               else if (state == 1)
                  iconification = (info.prevContainerState == 11);

               if (iconification && cont instanceof Window && info.visible)
                  info.fireContainerStatusEvent(source, modState, modal);

               info.fireParentStatusEvent(source, state, modal);
            }
         }
         catch (Throwable t)
         {
            LogSupport.exception(this, "fireMainStatusEvents", t, true);
         }
      }
   }

   /** Updates the gui items on all the modules. */
   public void updateUI()
   {
   }

   // ---- Module support methods ------------------------------------------------------------------

   /**
    * Set the title of a module.
    *
    * @param module  the module
    * @param title  the title
    */
   public void setModuleTitle(Module module, String title)
   {
      synchronized (getModuleListLock())
      {
         // The banner is built under the lock and applied later by the UI task. Each task
         // therefore carries the banner as it was at the time of this call.
         ModInfo info = getModInfo(module);

         if (info == null) return;

         info.title = title;
         moduleRun(new SetTitleUI(module, info.getContainer(), info.getModuleBorder(), info.makeBanner()));
      }
   }

   /**
    * Set the mnemonic of a module. Does nothing.
    *
    * @param module  the module
    * @param mnem  the mnemonic as a char
    */
   public void setModuleMnemonic(Module module, char mnem)
   {
   }

   /**
    * Set the title and mnemonic of a module.
    *
    * @param module  the module
    * @param title  the title
    * @param mnem  the mnemonic as a char
    */
   public void setModuleTitleAndMnemonic(Module module, String title, char mnem)
   {
      setModuleTitle(module, title);
      setModuleMnemonic(module, mnem);
   }

   /**
    * Set the title and mnemonic of a module.
    *
    * @param module  the module
    * @param mnemonicString  the title-and-mnemonic string
    */
   public void setModuleTitleAndMnemonic(Module module, String mnemonicString)
   {
      setModuleTitleAndMnemonic(module, Mnemonic.getText(mnemonicString),
            Mnemonic.getMnemonic(mnemonicString));
   }

   /**
    * Set the display annotation of a module.
    *
    * @param module  the module
    * @param annotation  the annotation string
    */
   public void setModuleDisplayAnnotation(Module module, String annotation)
   {
      synchronized (getModuleListLock())
      {
         ModInfo info = getModInfo(module);

         if (info == null) return;

         info.note = annotation;
         moduleRun(new SetAnnotationUI(info.getContainer(), info.getModuleBorder(), info.makeBanner()));
      }
   }

   /**
    * Get the visibility status of a module.
    *
    * @param module  the module
    * @return  <code>true</code> if the module is visible
    */
   public boolean isModuleVisible(Module module)
   {
      boolean visible = false;

      // Type 2 always reports visible, and types 3 to 6 report the recorded flag. Type 1 and any
      // other type always report not visible.
      switch (module.getModuleType())
      {
         case 2:
            visible = true;
            break;

         case 3:
         case 4:
         case 5:
         case 6:
            synchronized (getModuleListLock())
            {
               ModInfo info = getModInfo(module);
               visible = info.visible;
            }
            break;

         case 1:
         default:
            visible = false;
            break;
      }

      return visible;
   }

   /**
    * Set the visibility status of a module.
    *
    * @param module  the module
    * @param visible  <code>true</code> if the module is to be visible
    * @return  <code>true</code> if the {@link ModularApp} accepts the new visibility status
    */
   public boolean setModuleVisible(Module module, boolean visible)
   {
      PresentationModeAPI presAPI =
         (PresentationModeAPI) Imps.findBest(PresentationModeAPI.class);

      boolean presenting = presAPI != null && presAPI.isPresenting();

      // While another module is being presented, showing a module is refused unless its hint 7 is
      // set. The user sees an asynchronous message, and false is returned. Hiding is always
      // allowed.
      if (visible && presenting)
      {
         Module pm = presAPI.getPresentedModule();

         if (pm != null && pm != module)
         {
            Boolean allowed =
               (Boolean) module.getLayoutHint(7);

            if (allowed == null || !allowed)
            {
               String msg =
                  i18n.getString(StringsProperties.ABSTRACTMODULEAPP_MODULENOTALLOWEDWHILEPRESENTINGMSG,
                     module.getTitle(), pm.getTitle());
               String title =
                  i18n.getString(StringsProperties.ABSTRACTMODULEAPP_MODULENOTALLOWEDWHILEPRESENTINGTITLE);
               ModalDialog.showMessageDialogAsync(15, mainContainer,
                     msg, title, 0);

               return false;
            }
         }
      }

      // The visibility flag is recorded at once, while the actual show or hide happens later in
      // ShowModuleUI.
      synchronized (getModuleListLock())
      {
         ModInfo info = getModInfo(module);

         if (info != null)
         {
            Component comp = (Component) info.getContainer();

            if (comp == null) comp = info.component;
            info.visible = visible;
            moduleRun(new ShowModuleUI(info, module.getModuleType(), visible));
         }
      }

      // Returns true even when the module is unknown and nothing was changed.
      return true;
   }

   /**
    * Indicate that the system is in non-linear mode.
    *
    * @param nLinear  the new non-linear state
    */
   public void setNonLinear(boolean nLinear)
   {
      // The field is set before the broadcast. Failures in AudioAlert are ignored, and failures in
      // a module are logged without stopping the loop.
      nonlinear = nLinear;

      try
      {
         AudioAlert.setNonLinear(nonlinear);
      }
      catch (Throwable t)
      {
      }

      Iterator i;
      ModInfo info;

      synchronized (getModuleListLock())
      {
         for (i = modules.values().iterator(); i.hasNext();)
         {
            info = (ModInfo) i.next();

            try
            {
               info.module.setNonLinear(nonlinear);
            }
            catch (Throwable t)
            {
               LogSupport.exception(this, "setNonLinear", t, true);
            }
         }
      }
   }

   /**
    * @see com.dormelio.groupware.module.ModularApp#isNonLinear()
    */
   public boolean isNonLinear()
   {
      return nonlinear;
   }

   /**
    * Indicate that the system is seeking a playback point.
    *
    * @param seek  the new seek state
    */
   public void setSeeking(boolean seek)
   {
      seeking = seek;

      try
      {
         AudioAlert.setSeeking(seeking);
      }
      catch (Throwable t)
      {
      }

      Iterator i;
      ModInfo info;

      synchronized (getModuleListLock())
      {
         for (i = modules.values().iterator(); i.hasNext();)
         {
            info = (ModInfo) i.next();

            try
            {
               info.module.setSeeking(seeking);
            }
            catch (Throwable t)
            {
               LogSupport.exception(this, "setNonLinear", t, true);
            }
         }
      }
   }

   /**
    * @see com.dormelio.groupware.module.ModularApp#isPlayback()
    */
   public boolean isPlayback()
   {
      if (client == null)
         return false;
      else
         return (client.isPlayback());
   }

   /**
    * @see com.dormelio.groupware.module.ModularApp#isSeeking()
    */
   public boolean isSeeking()
   {
      return seeking;
   }

   /**
    * Cause all Modules to reset themselves to their initial state, which should be like the start
    * of a new session.
    */
   public void reset()
   {
      Iterator i;
      ModInfo info;

      synchronized (getModuleListLock())
      {
         for (i = modules.values().iterator(); i.hasNext();)
         {
            info = (ModInfo) i.next();

            try
            {
               info.module.reset();
            }
            catch (Throwable t)
            {
               LogSupport.exception(this, "reset", t, true);
            }
         }
      }
   }

   /**
    * Get the current state of the Modules. Only the states of the Modules that return a non-null
    * state are included. The result is either null or an object of class Map where the keys are
    * the module names.
    *
    * @return the current state
    * @see com.dormelio.groupware.module.Module#getCurrentState()
    */
   public Object getCurrentState()
   {
      // A TreeMap keeps the states sorted by module name.
      Map result = new TreeMap();
      Iterator i;
      ModInfo info;
      Object state;

      synchronized (getModuleListLock())
      {
         for (i = modules.values().iterator(); i.hasNext();)
         {
            info = (ModInfo) i.next();
            state = null;

            try
            {
               state = info.module.getCurrentState();
            }
            catch (Throwable t)
            {
               LogSupport.exception(this, "getCurrentState", t, true);
            }

            // If two modules share a name, the one visited later replaces the earlier state.
            if (state != null) result.put(info.module.getModuleName(), state);
         }
      }

      // Returns null rather than an empty map when no module has a state.
      if (result.isEmpty()) return null;
      return result;
   }

   /** @see com.dormelio.groupware.module.ModularApp#getPrintJob */
   public PrinterJob getPrintJob()
   {
      return printJob;
   }

   /** @see com.dormelio.groupware.module.ModularApp#getPageFormat */
   public PageFormat getPageFormat()
   {
      return pageFormat;
   }

   /** @see com.dormelio.groupware.module.ModularApp#getPreferences */
   public Preferences getPreferences()
   {
      return preferences;
   }

   /** @see com.dormelio.groupware.module.ModularApp#getPreferencesDir() */
   public File getPreferencesDir()
   {
      return Platform.getPreferencesDir();
   }

   /**
    * Set the list of Modules that need to be loaded at startup.
    *
    * @param list the new list
    */
   public void setModuleLoadList(ArrayList<LoadInfo> list)
   {
      loadList = list;
   }

   /**
    * Get the list of startup Modules.
    *
    * @return the list of Modules
    */
   public ArrayList<LoadInfo> getModuleLoadList()
   {
      return loadList;
   }

   /**
    * Get the lock object for synchronizing on the list of loaded modules. Subclasses should
    * synchronize on this object while processing lists of Modules.
    *
    * @return the lock object
    */
   protected Object getModuleListLock()
   {
      // The module map itself is the lock, so every piece of code that synchronizes on it also
      // guards the map's contents.
      return modules;
   }

   /**
    * Add a module to the list of loaded modules.
    *
    * @param module  the module
    * @exception ModuleException if something goes wrong
    */
   protected void add(Module module) throws ModuleException
   {
      // Rejects modules that are not configured and module objects already in the map. A different
      // object of the same class is accepted and gets a new instance number in setupModule.
      if (!module.isConfigured())
      {
         throw new ModuleException("Module '" + module.getModuleName() +
               "' is not configured.");
      }
      else if (modules.containsKey(module))
      {
         throw new ModuleException("Module '" + module.getModuleName() +
               "' is already loaded.");
      }

      // The application must be set before setupModule and loadPreferences run on this module.
      module.setApplication(this);

      ModInfo info = setupModule(module);
      String prefix = info.getSettingsPrefix();

      // Reads the ".bounds" key written by shutdownModules under the same settings prefix. The
      // result is null when nothing has been saved yet.
      info.initBounds = preferences.getRectangleSetting(prefix + ".bounds", null);

      module.loadPreferences(prefix, preferences);

      // The module is listed before the layout controller sees it and before install runs. Lookups
      // through getModInfo therefore already succeed during install.
      addToModuleList(info);

      if (layoutController != null)
         layoutController.setupModule(info);

      module.install();

      // Hook up to participant list, if there is one.

      ParticipantSelectionListener l = module.getSelectionListener();

      // Only modules added after the participant module is loaded get their selection listener
      // hooked up here. For earlier modules, participantList is still null at this point.
      if (l != null && participantList != null)
      {
         participantList.addParticipantSelectionListener(l);
      }
   }

   /**
    * Add the given info to the list of modules handles by this application.
    *
    * @param info the entry to add.
    */
   private void addToModuleList(ModInfo info)
   {
      synchronized (getModuleListLock())
      {
         // The load order is the map size before insertion, so the first module gets 0 and the
         // third gets 2. setLayoutController and getLastModule rely on these numbers being dense
         // and unique.
         info.loadOrder = modules.size();
         modules.put(info.module, info);
      }
   }

   /**
    * Create a ModInfo instance for a module, and give it a unique prefix.
    *
    * @param module the module
    * @return the new ModInfo instance
    * @throws ModuleException if something goes wrong
    */
   protected ModInfo setupModule(Module module)
         throws ModuleException
   {
      ModInfo i = new ModInfo(module, module.getComponent());

      // Give this instance a unique name/instance.

      synchronized (getModuleListLock())
      {
         module.getModuleName();

         i.prefix = i.module.getClass().getName();

         // Picks an instance number one above the highest already used by a module of the same
         // class. Example: with instances 0 and 2 present, the new module gets 3 and the prefix
         // "<class name>.3". The result does not depend on HashMap iteration order. Two different
         // module objects of one class can therefore load side by side, each with its own settings
         // prefix.
         for (Iterator l = modules.values().iterator(); l.hasNext();)
         {
            ModInfo li = (ModInfo) l.next();

            if (li.prefix.equals(i.prefix))
            {
               if (li.instance >= i.instance)
                  i.instance = li.instance + 1;
            }
         }

         i.module.setPrefix(i.prefix + "." + i.instance);
      }

      return i;
   }

   /**
    * Load a module of the specified type.
    *
    * @param kind  the module type to load
    * @param required  if <code>true</code> the module is required
    */
   protected void loadModules(byte kind, boolean required)
   {
      Module mod = null;

      // Load the selected kind of module

      for (Iterator i = loadList.iterator(); i.hasNext();)
      {
         LoadInfo li = (LoadInfo) i.next();

         if (li.kind == kind)
         {
            // For a required kind, a second matching entry after a successful load shows an error
            // and exits with status 1. mod holds only the latest result, so an earlier entry that
            // failed to load does not count.
            if (mod != null && required)
            {
               ModalDialog.showMessageDialog(
                     mainContainer,
                     i18n.getString(StringsProperties.VCLASS_MULTREQUIREDMODULE,
                        moduleTypeName(kind), mod.getModuleName(), li.name),
                     i18n.getString(StringsProperties.VCLASS_INITERRORTITLE),
                     0);
               System.exit(1);
            }

            mod = loadModule(li.name, li.isTransient, li.kind);
         }
      }

      // A required kind with no successfully loaded module ends the process.
      if (mod == null && required)
      {
         ModalDialog.showMessageDialog(mainContainer,
               i18n.getString(StringsProperties.VCLASS_NOREQUIREDMODULE, moduleTypeName(kind)),
               i18n.getString(StringsProperties.VCLASS_INITERRORTITLE),
               0);
         System.exit(1);
      }

      // The layout is marked invalid even when nothing was loaded. The next validateLayout call
      // then re-runs the layout.
      invalidateLayout();
   }

   /**
    * Load a module by name.
    *
    * @param name  the name
    * @param isTransient  <code>true</code> if the module is to be transient
    * @param kind  the expected module type
    * @return module instance if the module was successfully loaded and installed
    */
   protected Module loadModule(String name, boolean isTransient, byte kind)
   {
      Class clsModule = null;
      Module module;
      String moduleName = name + "Module";
      // Candidate class names are tried in order, and the first that loads wins. Example: the name
      // "Foo" tries com.dormelio.groupware.FooModule, then
      // com.dormelio.groupware.foo.FooModule, then
      // com.dormelio.groupware.foo.module.FooModule.
      String[] pathsToTry = {
         // Try loading in the base directory
         "com.dormelio.groupware.",
         // Try loading under a directory below the base directory
         "com.dormelio.groupware." + name.toLowerCase() + ".",
         // Try loading under a directory below the specific "module" directory
         "com.dormelio.groupware." + name.toLowerCase() + ".module."
      };

      if (VClassFlags.MODULE.show())
      {
         LogSupport.message(this, "loadModule", "Loading: " + name);
      }

      // Try all the trials and error paths... most may fail...

      String path = null;

      for (String pathToTry : pathsToTry)
      {
         try
         {
            clsModule = Class.forName(pathToTry + moduleName);
         }
         catch (ClassNotFoundException ex)
         {
         }

         if (clsModule != null)
         {
            path = pathToTry;
            break;
         }
      }


      /*
       * If we could not find it, the name could be a fully qualified class name to the Module
       * itself (e.g. com.blarg.modules.ChatModule) so give that a try.
       */

      if (clsModule == null)
      {
         // As a last resort, the raw name is tried as a fully qualified class name. In that case
         // the package path passed to instantiateModule is empty.
         try
         {
            clsModule = Class.forName(name);
            if (clsModule != null)
            {
               path = "";
            }
         }
         catch (ClassNotFoundException cnfe)
         {
         }
      }

      if (clsModule == null)
      {
         // Failed to load, so complain about the attempted paths used.

         if (VClassFlags.MODULE.show())
         {
            StringBuffer classList = new StringBuffer(256);

            for (String pathToTry : pathsToTry)
            {
               if (classList.length() > 0)
               {
                  classList.append(",");
               }

               classList.append(pathToTry + moduleName);
            }

            LogSupport.message(this, "loadModule",
                  "Failed to load " + name + ", tried: " + classList);
         }

         ModalDialog.showMessageDialog(mainContainer, i18n.getString(
               StringsProperties.VCLASS_CANTLOADMODULE, name),
               i18n.getString(StringsProperties.VCLASS_INITERRORTITLE),
               0);

         // Only normal modules can fail to load without ending the process. Every other kind exits
         // here after the dialog.
         if (kind != MOD_TYPE_NORMAL) System.exit(-1);

         return null;
      }

      if (VClassFlags.MODULE.show())
      {
         LogSupport.message(this, "loadModule",
               "Instantiating: " + clsModule.getName() + " for " + name);
      }

      module = null;

      try
      {
         module = instantiateModule(clsModule, path, name);
         module = loadModule(module, isTransient, kind);
      }
      catch (Throwable t)
      {
         module = null;

         if (VClassFlags.MODULE.show())
         {
            LogSupport.exception(this, "loadModule", t, true, "during instantiation of " +
                  (isTransient ? "transient " : "") + "type " + kind + " module " +
                  name);
         }

         ModalDialog.showMessageDialog(mainContainer, i18n.getString(
               StringsProperties.VCLASS_CANTINSTANTIATEMODULE, name, t.toString()),
               i18n.getString(StringsProperties.VCLASS_INITERRORTITLE),
               0);

         if (kind != MOD_TYPE_NORMAL) System.exit(-1);
      }

      return module;
   }

   /**
    * Instantiate a module class.
    *
    * @param clsModule  the module class
    * @param path  the package path
    * @param name  the module name
    * @return the module object
    * @throws Throwable if anything goes wrong
    */
   protected Module instantiateModule(Class clsModule, String path, String name)
         throws Throwable
   {
      return (Module) clsModule.newInstance();
   }


   /**
    * Load a module given a Module instance.
    *
    * @param module  the module instance
    * @param isTransient  <code>true</code> if the module is to be transient
    * @param kind  the expected module type
    * @return the module if it was successfully loaded and installed, otherwise <code>null</code>
    */
   protected Module loadModule(Module module, boolean isTransient, byte kind)
   {
      /*
       * If this is a session module get the Client reference, and install.  This allows us to
       * replace the session class without having to rewire the user module class.
       */

      if (kind == MOD_TYPE_SESSION)
      {
         try
         {
            // Session, client and clients are set before configure. From this point on, modules
            // are configured with this client. Modules loaded before the session module receive a
            // null client.
            session = (SessionModule) module;
            client = session.getSessionClient();
            clients = client.getClientList();
         }
         catch (Exception ex)
         {
            if (VClassFlags.MODULE.show())
            {
               LogSupport.exception(this, "loadModule", ex, true, "while getting client list");
            }
         }
      }

      if (VClassFlags.MODULE.show())
      {
         LogSupport.message(this, "loadModule",
               "Configuring: " + module.getModuleName());
      }

      try
      {
         module.setTransient(isTransient);
         // mainContainer must be a Frame or null at this point. Any other type fails the cast,
         // which falls into the Throwable handler, and the module is dropped.
         module.configure(client, (Frame) mainContainer);
      }
      catch (ModuleInapplicableException ex)
      {
         // An inapplicable module is dropped quietly, with no dialog, even for required kinds. The
         // required check in loadModules then decides whether the process exits.
         if (VClassFlags.MODULE.show())
         {
            LogSupport.exception(this, "loadModule", ex, true, "Module does not apply: "
                  + module.getModuleName());
         }

         return null;
      }
      catch (ModuleException ex)
      {
         if (VClassFlags.MODULE.show())
         {
            LogSupport.exception(this, "loadModule", ex, true, "during configuration of " +
                  module.getModuleName());
         }

         ModalDialog.showMessageDialog(mainContainer,
               i18n.getString(StringsProperties.VCLASS_CANTCONFIGUREMODULE, module.getModuleName(), ex.toString()),
               i18n.getString(StringsProperties.VCLASS_INITERRORTITLE),
               0);

         return null;
      }
      catch (Throwable t)
      {
         LogSupport.exception(this, "loadModule", t, true, "during configuration of " +
               module.getModuleName());

         return null;
      }

      // Add the module; any failure is only logged.

      try
      {
         add(module);
      }
      catch (Throwable t)
      {
         LogSupport.exception(this, "loadModule", t, true, "while adding " +
               module.getModuleName());
         return null;
      }

      // The participant list is taken only after the module was added without error.
      if (kind == MOD_TYPE_PARTICIPANT)
         participantList = (ParticipantInfoManager) module.getComponent();

      return module;
   }

   /**
    * Start all loaded modules.
    */
   protected void startModules()
   {
      // Modules start in HashMap order, not load order, while the module list lock is held. A
      // failure is logged and the next module still starts. A StartupFailedException is logged
      // without its stack.
      synchronized (getModuleListLock())
      {
         for (Iterator i = modules.values().iterator(); i.hasNext();)
         {
            ModInfo mi = (ModInfo) i.next();

            if (VClassFlags.MODULE.show())
            {
               LogSupport.message(this, "startModules",
                     "Starting: " + mi.module.getModuleName());
            }

            try
            {
               startModule(mi.module);
            }
            catch (StartupFailedException ex)
            {
               // Intentional << don't show stack >>

               LogSupport.exception(this, "startModules", ex, false);
            }
            catch (Throwable t)
            {
               LogSupport.exception(this, "startModules", t, true);
            }
         }
      }
   }

   /**
    * Start a module.  Subclasses may override this to do anything that must be done before or
    * after a call to module.start().
    *
    * @param module  the module
    * @throws StartupFailedException  if the module failed to start
    */
   protected void startModule(Module module) throws StartupFailedException
   {
      module.start();
   }

   /**
    * Shutdown any modules and stop threads.
    */
   protected void shutdownModules()
   {
      LinkedList modlist = new LinkedList();

      synchronized (getModuleListLock())
      {
         for (Iterator i = modules.values().iterator(); i.hasNext();)
         {
            ModInfo mi = (ModInfo) i.next();

            // The session module is moved to the front of the copy so it is stopped and
            // unconfigured before every other module. The copy is built under the lock, and the
            // slow shutdown work runs after the lock is released.
            if (mi.module == session)
               modlist.add(0, mi);
            else
               modlist.add(mi);
         }
      }

      // The controller is detached before any module is stopped. Its returned bounds are kept in
      // mainContainerBounds so they outlive the container. The main container's own bounds are
      // used only when the controller returns none or there is no controller.
      if (layoutController != null)
         mainContainerBounds = layoutController.detach(this);

      layoutController = null;

      if (mainContainerBounds == null && mainContainer != null)
         mainContainerBounds = mainContainer.getBounds();

      for (Iterator i = modlist.iterator(); i.hasNext();)
      {
         ModInfo info = (ModInfo) i.next();

         // A failure in any step is logged and the loop moves on to the next module. The failing
         // module skips its remaining steps, so its preferences may go unsaved.
         try
         {
            info.module.stop();
            info.module.uninstall();

            String prefix = info.getSettingsPrefix();
            Container cont = info.getContainer();

            // If this is a window, store the location of the top-left corner
            // relative to the main container.  Otherwise, just store the
            // module's current bounds.

            if (cont instanceof Window)
            {
               // Window bounds are saved relative to the main container, so they can be reapplied
               // wherever the main window is later placed. Example: a window at screen (500,300)
               // with the main container at (100,100) is stored as (400,200). No bounds are saved
               // for windows when there is no main container.
               if (mainContainer != null)
               {
                  Rectangle b;
                  Point pos;

                  b = cont.getBounds();
                  pos = new Point(b.x, b.y);
                  SwingUtilities.convertPointFromScreen(pos, mainContainer);
                  b.x = pos.x;
                  b.y = pos.y;
                  preferences.setSetting(prefix + ".bounds", b);
               }
            }
            else if (cont != null)
            {
               preferences.setSetting(prefix + ".bounds", cont.getBounds());
            }

            info.module.savePreferences(prefix, preferences);
            info.module.unconfigure();
         }
         catch (Throwable t)
         {
            LogSupport.exception(this, "shutdownModules", t, true);
         }
      }
   }

   /**
    * Sets a container that will host the application's modules by default.
    * <p>
    * If this method is called while the application is already live, then the layout controller
    * will first be detached from the old container, then attach to the new one. {@link
    * #validateLayout} will trigger the layout process with the new container.
    *
    * @param mainContainer new main container
    * @see #getMainContainer()
    * @see #getMainWindow()
    * @see #setLayoutController(LayoutController)
    */
   public void setMainContainer(Container mainContainer)
   {
      Container oldContainer = this.mainContainer;

      // If there is an old main container, then we'll need to unhook that and save the bounds...

      if (oldContainer != null)
      {
         // Listeners are moved from the old container to the new one. The controller is detached
         // before the switch and re-attached with the bounds it gave back.
         if (mainComponentListener != null)
            oldContainer.removeComponentListener(mainComponentListener);

         if (oldContainer instanceof Window && mainWindowListener != null)
            ((Window) oldContainer).removeWindowListener(mainWindowListener);
      }

      Rectangle originalBounds = null;

      if (layoutController != null)
         originalBounds = layoutController.detach(this);

      this.mainContainer = mainContainer;

      if (mainContainer != null)
      {
         // One listener instance of each kind is created once and reused for every later main
         // container.
         if (mainComponentListener == null)
            mainComponentListener = createMainComponentListener();

         mainContainer.addComponentListener(mainComponentListener);

         if (mainContainer instanceof Window)
         {
            if (mainWindowListener == null)
               mainWindowListener = createMainWindowListener();

            ((Window) mainContainer).addWindowListener(mainWindowListener);
         }
      }

      if (layoutController != null)
         layoutController.attach(this, originalBounds);

      // Re-layout happens here only if a layout was already done. Otherwise it waits for launch or
      // an explicit validateLayout call.
      if (layoutValid)
      {
         invalidateLayout();
         validateLayout();
      }
   }

   /**
    * Gets the current setting for this application's main window.
    *
    * @return main container for modules
    */
   public Container getMainContainer()
   {
      return mainContainer;
   }

   /**
    * Gets the nearest {@link Window} ancestor of the main container for this application's
    * modules.
    *
    * @return main window or <code>null</code> if not available
    */
   public Window getMainWindow()
   {
      if (mainContainer == null)
         return null;

      if (mainContainer instanceof Window)
         return (Window) mainContainer;

      Window w = null;

      try
      {
         // Any failure in the ancestor lookup yields null.
         w = (Window) SwingUtilities.getAncestorOfClass(Window.class,
               mainContainer);
      }
      catch (Throwable t)
      {
         w = null;
      }

      return w;
   }

   /**
    * Sets this application's layout controller. Setting a layout controller implies setting a
    * main container and the controller is expected to ensure that contained modules all get
    * attached to this parent container.
    * <p>
    * New layout controllers are attached to the existing container (if any), and offered the
    * opportunity to process the modules in the order they were added.
    *
    * @param layoutController new layout controller
    */
   public void setLayoutController(LayoutController layoutController)
   {
      LayoutController oldController = this.layoutController;

      if (layoutController != oldController)
      {
         ModInfo[] infos;
         int order;
         int count;

         synchronized (getModuleListLock())
         {
            infos = getModuleInfos();

            // Records each module container's on-screen rectangle before the old controller is
            // detached. The new controller then receives these positions through setupModule.
            // Converting the point (0,0) to screen coordinates gives the container's top-left
            // corner.
            for (int i = 0; i < infos.length; i++)
            {
               Container cont = infos[i].getContainer();

               if (cont != null)
               {
                  Point loc = new Point();
                  SwingUtilities.convertPointToScreen(loc, cont);
                  infos[i].boundsOnScreen = new Rectangle(loc, cont.getSize());
               }
               else
                  infos[i].boundsOnScreen = null;
            }
         }

         Rectangle originalBounds = null;

         if (oldController != null)
            originalBounds = oldController.detach(this);

         this.layoutController = layoutController;

         if (layoutController != null)
         {
            layoutController.attach(this, originalBounds);

            synchronized (getModuleListLock())
            {
               infos = getModuleInfos();

               order = 0;
               count = 0;

               // Replays modules to the new controller in load order. HashMap iteration order is
               // not insertion order, so each pass scans for the entry whose loadOrder equals the
               // next expected value. Example: entries with orders 2, 0, 1 are handed over as 0,
               // 1, 2. The loop ends only when every load order from 0 to n-1 is present.
               // addToModuleList assigns them that way as long as entries are never removed from
               // modules.
               while (count < infos.length)
               {
                  for (int i = 0; i < infos.length; i++)
                  {
                     if (infos[i].loadOrder == order)
                     {
                        layoutController.setupModule(infos[i]);
                        count++;
                        break;
                     }
                  }

                  order++;
               }
            }
         }
      }

      // With a null old value, PropertyChangeSupport fires on every call, even when the controller
      // did not change.
      if (layoutValid)
      {
         invalidateLayout();
         validateLayout();
      }

      propertySupport.firePropertyChange("layoutController", null, layoutController);
   }

   /**
    * Gets the current layout controller for this application.
    *
    * @return layout controller
    * @see #setLayoutController(LayoutController)
    */
   public LayoutController getLayoutController()
   {
      return layoutController;
   }

   /** Do a layout of the modules using the current layout controller. */
   private void doLayout()
   {
      // The controller is copied to a local, so a concurrent setLayoutController cannot null it
      // between the check and the call.
      LayoutController ctlr = layoutController;

      if (ctlr != null) ctlr.layout();
   }

   /**
    * Sets a flag indicating that the current layout is no longer valid and a new layout should
    * be triggered. Not all controllers require this type of notification, and may ignore this
    * call.
    *
    * @see #validateLayout()
    */
   public void invalidateLayout()
   {
      synchronized (layoutLock)
      {
         LayoutController ctlr = layoutController;

         if (ctlr != null) ctlr.invalidate();

         // Cleared under the same lock as validateLayout, so a running layout cannot overwrite
         // this mark.
         layoutValid = false;
      }
   }

   /**
    * Triggers a new layout if the current layout has been marked as invalid. This method may be
    * called as often as necessary by applications and modules without adversely affecting the
    * application.
    *
    * @see #invalidateLayout()
    */
   public void validateLayout()
   {
      // The flag is set only after doLayout returns. A layout that throws leaves the layout
      // invalid, so the next call retries.
      if (!layoutValid)
      {
         synchronized (layoutLock)
         {
            doLayout();
            layoutValid = true;
         }
      }
   }

   /**
    * Create the Component Listener for the main container.
    *
    * @return the listener
    */
   protected ComponentListener createMainComponentListener()
   {
      return new ComponentAdapter()
      {
         //-------------------------------------------------------------------------------------------
         // ComponentListener
         //-------------------------------------------------------------------------------------------

         /** Component was shown. */
         public void componentShown(ComponentEvent e)
         {
            Container cont = (Container) e.getSource();

            // Events are fired before a window is brought to the front.
            fireMainStatusEvents(cont, 1, true);

            if (cont instanceof Window)
               ((Window) cont).toFront();
         }

         /** Component was hidden. */
         public void componentHidden(ComponentEvent e)
         {
            Container cont = (Container) e.getSource();

            fireMainStatusEvents(cont, 12, false);
         }
      };
   }

   /**
    * Create the window listener for the main container.  It handles closing, activation and
    * iconification.
    *
    * @return the listener
    */
   protected WindowListener createMainWindowListener()
   {
      return new WindowAdapter()
      {
         //-------------------------------------------------------------------------------------------
         // WindowListener
         //-------------------------------------------------------------------------------------------

         /** Window is closing. */
         public void windowClosing(WindowEvent e)
         {
            // Closing goes ahead only when AttendeeService.canQuit returns true.
            if (AttendeeService.canQuit(e.getWindow()))
               processMainContainerClosing();
         }

         /** Window is activated. */
         public void windowActivated(WindowEvent e)
         {
            Window w = e.getWindow();
            boolean state;

            if (w instanceof Frame)
            {
               int frameState = ((Frame) w).getExtendedState();

               // Activation of an iconified frame fires no event.
               if ((frameState & Frame.ICONIFIED) != 0)
                  return;
            }

            // The flag is true for non-frame windows, and for frames that are visible and not
            // iconified.
            state = ((w instanceof Frame) ? isFrameShown((Frame) w) : true);
            fireMainStatusEvents(w, 7, state);
         }

         /** Window is deactivated. */
         public void windowDeactivated(WindowEvent e)
         {
            Window w = e.getWindow();
            boolean state;

            state = ((w instanceof Frame) ? isFrameShown((Frame) w) : true);
            fireMainStatusEvents(w, 8, state);
         }

         /** Window has iconified. */
         public void windowIconified(WindowEvent e)
         {
            Window w = e.getWindow();

            fireMainStatusEvents(w, 11, false);
         }

         /** Window has de-iconified. */
         public void windowDeiconified(WindowEvent e)
         {
            Window w = e.getWindow();

            fireMainStatusEvents(w, 1, true);
         }
      };
   }

   /** Perform any cleanup when the main container is closing. */
   protected void processMainContainerClosing()
   {
   }

   /**
    * Determine if a frame is shown to the user.  This is true if the frame is visible and is not
    * iconified.
    *
    * @param frame the frame to check
    * @return true if the frame is shown to the user
    */
   private boolean isFrameShown(Frame frame)
   {
      if (!frame.isVisible())
      {
         return false;
      }
      else
      {
         int frameState = frame.getExtendedState();

         if ((frameState & Frame.ICONIFIED) != 0)
         {
            return false;
         }
      }

      return true;
   }

   //*****************************************************************************************

   // Printer Functions

   //*****************************************************************************************

   /**
    * Can printing operations be used by a module.
    *
    * @return true if printing is allowed
    */
   public boolean canPrint()
   {
      return printJob != null;
   }

   /** Run a PrinterJob pageSetup dialog, using any other needed environment. */
   public void doPageSetup()
   {
      // The dialog's result replaces the stored format.
      if (printJob == null) return;

      pageFormat = printJob.pageDialog(pageFormat);
   }

   //*******************************************************************************************

   // Handle Processing

   //*******************************************************************************************


   /**
    * Get a localized module type name.
    *
    * @param kind  the module type code
    * @return the localized type name
    */
   protected String moduleTypeName(byte kind)
   {
      switch (kind)
      {
         case MOD_TYPE_NORMAL:
            return i18n.getString(StringsProperties.VCLASS_MODNORMAL);

         case MOD_TYPE_SESSION:
            return i18n.getString(StringsProperties.VCLASS_MODSESSION);

         case MOD_TYPE_PARTICIPANT:
            return i18n.getString(StringsProperties.VCLASS_MODPARTICIPANT);

         case MOD_TYPE_FRAMEWORK:
            return i18n.getString(StringsProperties.VCLASS_MODFRAMEWORK);
      }

      return "UNKNOWN MODULE TYPE";
   }

   /**
    * Get array of all module info objects. This method does not synchronize; callers that need a
    * consistent view should hold the module list lock.
    *
    * @return the array
    */
   public ModInfo[] getModuleInfos()
   {
      return (ModInfo[]) (ModInfo[]) modules.values().toArray(new ModInfo[0]);
   }

   /**
    * Lookup module info by Module instance. This method does not synchronize; callers that need
    * a consistent view should hold the module list lock.
    *
    * @param module  the module
    * @return the info object
    */
   public ModInfo getModInfo(Module module)
   {
      return (ModInfo) modules.get(module);
   }

   /**
    * Lookup module instance by name.
    *
    * @param name  the name
    * @return the module object, or <code>null</code> if not found
    */
   public Module getModule(String name)
   {
      for (Iterator i = modules.keySet().iterator(); i.hasNext();)
      {
         Module m = (Module) i.next();
         // Returns the first match in HashMap order. name must not be null.
         if (name.equals(m.getModuleName()))
            return m;
      }

      return null;
   }

   /**
    * Get the info record with the highest load order.
    *
    * @return the module info object
    */
   protected ModInfo getLastModule()
   {
      ModInfo last = null;

      for (Iterator i = modules.values().iterator(); i.hasNext();)
      {
         ModInfo mi = (ModInfo) i.next();

         // Returns null when no modules are loaded.
         if (last == null)
            last = mi;
         else if (mi.loadOrder > last.loadOrder)
            last = mi;
      }

      return last;
   }

   /** Run the given task in a way consistent with the application. */
   protected void moduleRun(Runnable r)
   {
      try
      {
         // Tasks run later, so they act on the values captured when they were built. A failure to
         // schedule is logged and the task is dropped.
         SwingRunnerSupport.invokeLater(r);
      }
      catch (Exception ex)
      {
         LogSupport.exception(this, "moduleRun", ex, true);
      }
   }

   //**********************************************************************************************

   // Inner Classes

   //**********************************************************************************************


   /** Internal class describing a module to be loaded. */
   protected static class LoadInfo
   {
      /** The module name. */
      public String name;

      /** True if the module is to be transient. */
      public boolean isTransient;

      /** The kind of module. */
      public byte kind;

      public LoadInfo(String nm, boolean trans, byte k)
      {
         name = nm;
         isTransient = trans;
         kind = k;
      }
   }


   /** Internal class for calling addColumn(). */
   protected class AddColumnUI implements Runnable
   {
      /** The column. */
      ParticipantInfoColumn col;

      /**
       * Creates a new instance of AddColumnUI.
       *
       * @param col  the column
       */
      AddColumnUI(ParticipantInfoColumn col)
      {
         this.col = col;
      }

      public void run()
      {
         // participantList is read when the task runs, not when it is created.
         participantList.addColumn(col);
      }
   }


   /** Internal class for calling removeColumn(). */
   protected class RemoveColumnUI implements Runnable
   {
      /** The column. */
      ParticipantInfoColumn col;

      /**
       * Creates a new instance of RemoveColumnUI.
       *
       * @param col  the column
       */
      RemoveColumnUI(ParticipantInfoColumn col)
      {
         this.col = col;
      }

      public void run()
      {
         participantList.removeColumn(col);
      }
   }


   /** Internal class for calling setTitle(). */
   protected class SetTitleUI implements Runnable
   {
      /** The module record. */
      Module module;

      /** The module container. */
      Container container;

      /** The module border. */
      LabeledBorder border;

      /** The displayed banner. */
      String banner;

      /**
       * Creates a new instance of SetTitleUI.
       *
       * @param module  the module record
       * @param container  the module container
       * @param border  the module border
       * @param banner  the displayed banner
       */
      public SetTitleUI(Module module, Container container,
            LabeledBorder border, String banner)
      {
         this.module = module;
         this.container = container;
         this.border = border;
         this.banner = banner;
      }

      public void run()
      {
         if (container instanceof Frame)
            ((Frame) container).setTitle(banner);
         else if (container instanceof Dialog)
            ((Dialog) container).setTitle(banner);
         else if (container instanceof JInternalFrame)
            ((JInternalFrame) container).setTitle(banner);

         if (border != null)
            border.setTitle(banner);

         if (container != null)
            container.repaint();
      }
   }


   /** Internal class for calling setDisplayAnnotation(). */
   protected class SetAnnotationUI implements Runnable
   {
      /** The module container. */
      Container container;

      /** The module border. */
      LabeledBorder border;

      /** The displayed banner. */
      String banner;

      /**
       * Creates a new instance of SetAnnotationUI.
       *
       * @param container  the module container
       * @param border  the module border
       * @param banner  the displayed banner
       */
      public SetAnnotationUI(Container container, LabeledBorder border, String banner)
      {
         this.container = container;
         this.border = border;
         this.banner = banner;
      }

      public void run()
      {
         if (container instanceof Frame)
            ((Frame) container).setTitle(banner);
         else if (container instanceof Dialog)
            ((Dialog) container).setTitle(banner);
         else if (container instanceof JInternalFrame)
            ((JInternalFrame) container).setTitle(banner);

         if (border != null)
            border.setTitle(banner);

         // Unlike SetTitleUI, the container is repainted only when it is visible.
         if (container != null && container.isVisible())
            container.repaint();
      }
   }


   /** Internal class for calling setVisible(). */
   protected class ShowModuleUI implements Runnable
   {
      /** The module record. */
      ModInfo info;

      /** The module type. */
      int type;

      /** The module visibility. */
      boolean visible;

      /** The module component or container. */
      Component component;

      /**
       * Creates a new instance of ShowModuleUI.
       *
       * @param info  the module record
       * @param type  the module type
       * @param visible  the module visibility
       */
      public ShowModuleUI(ModInfo info, int type, boolean visible)
      {
         this.info = info;
         this.type = type;
         this.visible = visible;
         // The container is chosen when the task is built, falling back to the bare component when
         // there is none.
         component = (Component) info.getContainer();

         if (component == null) component = info.component;

      }

      public void run()
      {
         boolean wasVisible;

         // Only module types 3 to 6 are shown or hidden. The task does nothing for any other type.
         switch (type)
         {
            case 3:
            case 4:
            case 5:
            case 6:

               if (visible && component instanceof Window)
               {
                  // Showing a window that lives inside the main container first shows or
                  // de-iconifies the main container. This branch assumes mainContainer is set.
                  if (mainContainer.isAncestorOf(component))
                  {
                     if (!mainContainer.isVisible())
                     {
                        mainContainer.show();
                     }
                     else if (mainContainer instanceof Frame)
                     {
                        if (((Frame) mainContainer).getExtendedState() == Frame.ICONIFIED)
                           ((Frame) mainContainer).setExtendedState(Frame.NORMAL);
                     }
                  }

                  if (info.module.getLayoutHint(16, false))
                     ((Window) component).pack();
               }

               wasVisible = component.isVisible();

               // The show event is fired before setVisible, and only on a real hidden-to-shown
               // change.
               if (visible && !wasVisible)
               {
                  if (component instanceof JInternalFrame)
                     info.fireContainerStatusEvent(component, 4, true);
                  else if (component instanceof Window)
                     info.fireContainerStatusEvent(component, 3, true);
               }

               component.setVisible(visible);

               // When the module is wrapped in a container, the inner component is shown as well.
               // On hide, only the container is hidden.
               if (visible && component != info.component)
                  info.component.setVisible(visible);

               if (visible)
               {
                  component.repaint();

                  // An internal frame needs its window shown, then to be raised, selected and
                  // focused. A veto of the selection is ignored.
                  if (component instanceof JInternalFrame)
                  {
                     Window w;

                     w = SwingUtilities.getWindowAncestor(component);

                     if (w != null) w.show();

                     ((JInternalFrame) component).toFront();

                     try
                     {
                        ((JInternalFrame) component).setSelected(true);
                     }
                     catch (PropertyVetoException ex)
                     {
                     }

                     component.requestFocus();
                  }
                  else if (component instanceof Window &&
                        info.module.getLayoutHint(13, false))
                  {
                     ModalDialog.positionWindow((Window) component, component.getParent());
                  }
               }
               else if (!visible && wasVisible)
               {
                  if (component instanceof JInternalFrame)
                     info.fireContainerStatusEvent(component, 12, false);
                  else if (component instanceof Window)
                     info.fireContainerStatusEvent(component, 12, false);
               }

               break;
         }
      }
   }
}
