package com.dormelio.vclass.client;

import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.imps.module.LayoutAPI;
import com.dormelio.groupware.imps.module.PresentationLayoutAPI;
import com.dormelio.groupware.module.Module;
import com.dormelio.gui.GuiUtils;
import com.dormelio.imps.Imps;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.dormelio.vclass.client.layout.LegacyLayoutController;
import com.dormelio.vclass.client.layout.VClassLayout;
import com.dormelio.vclass.client.layout.VClassLayoutController;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps the available layouts, each keyed by a layout ID and mapped to the controller that draws
 * it, and tracks the current and default IDs. It also tracks which module, if any, is presented,
 * and publishes both through the LayoutAPI and PresentationLayoutAPI delegates registered with
 * Imps.
 */
class LayoutControllerManager
{
  // ------------------------------------------------------------------------------------------------------------------
  // Instance Data
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * This controller's application
   */
  private AbstractModularApp app;

  /**
   * Managed LayoutControllers
   */
  private HashMap controllers = new HashMap();

  /**
   * List of layout IDs
   */
  private ArrayList layoutIDs = new ArrayList();

  /**
   * ID of the current layout controller
   */
  private String currentControllerID;

  /**
   * ID of the default layout controller
   */
  private String defaultControllerID;

  /**
   * The variant-based controller, used by default
   */
  private LegacyLayoutController legacyController;

  /**
   * Has the legacy controller been used this session?
   */
  private boolean legacyControllerUsed = true;

  /**
   * Presented module, if any.
   */
  private Module presentedModule = null;

  /**
   * True only after a controller's presentModule returned true. Cleared by
   * disengagePresentationMode, and it can be true only while a module is presented.
   */
  private boolean presentationModeEngaged = false;

  /**
   * Null until the first listener is added. Every change replaces the whole list instead of
   * editing it, so a list once published is never modified.
   */
  private ArrayList presentationListeners = null;
  private final Object listenerLock = new Object();

  /**
   * Delegate object used to provide the layout API
   */
  private final LayoutAPIDelegate layoutDelegate;

  /**
   * Delegate object used to provide the presentation layout API
   */
  private final PresentationLayoutAPIDelegate presentationDelegate;

  /**
   * The icon to display when a module is bathing in the spotlight
   */
  private Icon presentationIcon = null;

  /**
   * This object's internationalization interface.
   */
  private I18n i18n = I18n.create(this);

  // ------------------------------------------------------------------------------------------------------------------
  // Constructor
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * Creates a new <code>LayoutControllerManager</code> interface for the given application.
   *
   * @param app the modular application using this service
   */

  public LayoutControllerManager(AbstractModularApp app)
  {
    this.app = app;

    // Keeps currentControllerID in step when the application switches controllers itself. Values
    // that are not a LayoutController are ignored.
    PropertyChangeListener l = new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent e)
      {
        String prop = e.getPropertyName();
        Object value = e.getNewValue();
        if ( prop.equals("layoutController") && (value instanceof LayoutController) )
        {
          LayoutController ctlr = (LayoutController)value;
          currentControllerID = ctlr.getID();
        }
      }
    };
    app.addPropertyChangeListener(l);

    // A single legacy controller serves several IDs, so each lookup below has to tell it which
    // variant the ID names. The first add sets the current ID to "std", because
    // currentControllerID is still null at that point.
    legacyController = new LegacyLayoutController();
    add(legacyController, "std");
    add(legacyController, "wide");
    add(legacyController, "tall");
    add(legacyController, "min");
    add(legacyController, "flat");
    // The dock layouts are listed only where docking is supported. Otherwise those IDs are not
    // valid layouts.
    if ( GuiUtils.isDockingSupported() )
    {
      add(legacyController, "dockLeft");
      add(legacyController, "dockRight");
    }

    add(legacyController, "whiteboard");

    defaultControllerID = "std";

    layoutDelegate = new LayoutAPIDelegate();
    Imps.provideAPI(LayoutAPI.class, layoutDelegate);

    presentationDelegate = new PresentationLayoutAPIDelegate();
    Imps.provideAPI(PresentationLayoutAPI.class, presentationDelegate);
  }

  // ------------------------------------------------------------------------------------------------------------------
  // Accessor Methods
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * Add a layout controller. This will only add the controller as an available layout with the same ID. Call applyLayout
   * to actually switch to this controller and get it managing the real layout changes.
   *
   * @param controller new layout controller
   */

  public void add(LayoutController controller)
  {
    // The first public add removes every built-in legacy ID, so from then on only explicitly added
    // controllers are listed. The current and default IDs are not reset here.
    checkLegacyController();
    add(controller, controller.getID());
  }

  /**
   * Add a layout controller. This will only add the controller as an available layout with the same ID. Call applyLayout
   * to actually switch to this controller and get it managing the real layout changes.
   * <p/>
   * The named class must implement the <code>LayoutController</code> interface
   *
   * @param controllerClassName name of the class implementing the new layout controller
   */

  public void add(String controllerClassName)
  {
    checkLegacyController();

    try
    {
      Class clss = Class.forName(controllerClassName);
      // The class needs an accessible no-argument constructor and must implement LayoutController.
      // Any failure, including a missing class or a failed cast, is logged and never thrown to the
      // caller.
      add((LayoutController)clss.newInstance());
    }
    catch ( Exception ex )
    {
      LogSupport.exception(this, "add", ex, true);
    }
  }

  /**
   * Add a layout controller, providing an explicit layout ID. This will only add the controller as an available layout
   * with the same ID. Call applyLayout to actually switch to this controller and get it managing the real layout
   * changes.
   *
   * @param controller new layout controller
   * @param layoutID layout identifier
   */

  private void add(LayoutController controller, String layoutID)
  {
    controllers.put(layoutID, controller);
    layoutIDs.add(layoutID);
    // Only the first controller registered becomes current. The legacy controller must first be
    // switched to the variant for this ID.
    if ( currentControllerID == null )
    {
      if ( controller == legacyController )
        legacyController.setLayout(layoutID);
      currentControllerID = layoutID;
    }
  }

  /**
   * Force the use of the given layout controller. Only this controller will be available as the current layout and it
   * will be the default. This will shut down the layout API. This action cannot be undone.
   *
   * @param controller new layout controller
   */

  public void force(LayoutController controller)
  {
    // This does not clear the other registered layouts. It switches the current ID without
    // changing the visual layout, and it revokes LayoutAPI so other modules can no longer list or
    // apply layouts.
    String id = controller.getID();
    defaultControllerID = id;
    add(controller, id);
    setCurrentLayout(id);
    Imps.revokeAPI(LayoutAPI.class, layoutDelegate);
  }

  /**
   * Forces an immediate check to remove the variant-based controller. This should be called once all legacy variants
   * have been registered.
   */

  private synchronized void checkLegacyController()
  {
    // Synchronized so that concurrent first adds clear the map and list only once.
    if ( legacyControllerUsed )
    {
      legacyControllerUsed = false;
      controllers.clear();
      layoutIDs.clear();
    }
  }

  /**
   * Returns the current layout controller.
   *
   * @return the layout controller current in use
   */

  public LayoutController getCurrentController()
  {
    // The legacy controller is shared by several IDs, so it is pointed at the current ID's variant
    // before it is handed out.
    LayoutController ctlr = (LayoutController)controllers.get(currentControllerID);
    if ( ctlr == legacyController )
      legacyController.setLayout(currentControllerID);
    return ctlr;
  }

  /**
   * Returns the system-default LayoutController.
   *
   * @return the default LayoutController for this system
   */

  public LayoutController getDefaultController()
  {
    LayoutController ctlr = (LayoutController)controllers.get(defaultControllerID);
    if ( ctlr == legacyController )
      legacyController.setLayout(defaultControllerID);
    return ctlr;
  }

  /**
   * Sets the current layout ID. This will not affect the visual layout in any way.
   *
   * @param layoutID layout to make current
   */

  public void setCurrentLayout(String layoutID)
  {
    currentControllerID = layoutID;
  }

  /**
   * Returns a list of all known layout IDs.
   *
   * @return a list of all known layout IDs
   */

  public String[] getLayouts()
  {
    // A copy in registration order, so callers cannot change the internal list.
    return (String[])layoutIDs.toArray(new String[0]);
  }

  /**
   * Determines if a layout ID is valid. To be valid, it must be present in the set of currently installed layout
   * controller.
   *
   * @param layoutID layout to check
   *
   * @return true if the layout is valid
   *
   * @see #getLayouts()
   * @see #add(LayoutController)
   */

  public boolean isLayoutValid(String layoutID)
  {
    return controllers.containsKey(layoutID);
  }

  /**
   * Returns the current layout ID.
   *
   * @return the current layout ID
   */

  public String getCurrentLayout()
  {
    return currentControllerID;
  }

  /**
   * Returns the system-default layout ID.
   *
   * @return the system-default layout ID
   */

  public String getDefaultLayout()
  {
    return defaultControllerID;
  }

  /**
   * Switch to a specific layout controller's page.
   *
   * @param layoutID the layout to activate
   */

  public void applyLayout(String layoutID)
  {
    // Captured before currentControllerID changes so that presentation can be torn down on the
    // outgoing controller. An unknown layoutID leaves everything unchanged.
    LayoutController oldController = getCurrentController();

    LayoutController ctlr = (LayoutController)controllers.get(layoutID);
    if ( ctlr != null )
    {
      ModInfo info = null;
      // Order matters: disengage and clear the presented module on the old controller, then
      // switch, then hand the same module and icon to the new controller. Engagement is not
      // restored after the switch.
      if ( presentedModule != null )
      {
        disengagePresentationMode(oldController);

        info = app.getModInfo(presentedModule);
        if ( info != null && oldController != null )
          oldController.clearPresentedModule(app, info);
      }

      currentControllerID = layoutID;
      if ( ctlr == legacyController )
        legacyController.setLayout(layoutID);
      app.setLayoutController(ctlr);

      if ( info != null )
        ctlr.setPresentedModule(app, info, presentationIcon);
    }
  }

  /**
   * Returns true if the layout specified has a locked position. This could mean that it is a wide-screen layout or
   * simply that the dock position cannot be changed.
   *
   * @param layoutID ID of layout to check
   *
   * @return true if the layout specified has a locked position
   */

  public boolean isPositionLocked(String layoutID)
  {
    // An unknown ID, or a legacy ID whose variant is not found, counts as not locked.
    LayoutController ctlr = (LayoutController)controllers.get(layoutID);
    if ( ctlr instanceof LegacyLayoutController )
    {
      int variant = LegacyLayoutController.lookupVariant(layoutID);
      VClassLayout layout = ((LegacyLayoutController)ctlr).getVariant(variant);
      if ( layout != null )
        return !layout.isMoveable();
    }
    else if ( ctlr instanceof VClassLayoutController )
    {
      if ( ((VClassLayoutController)ctlr).isPositionLocked() )
        return true;
    }

    return false;
  }

  /**
   * Determines if the layout displays any content.
   *
   * @param layoutID ID of layout to check
   *
   * @return true if main content is shown
   */

  public boolean isContentShown(String layoutID)
  {
    LayoutController ctlr = (LayoutController)controllers.get(layoutID);
    if ( ctlr == null )
      return false;

    return ctlr.isContentShown();
  }

  /**
   * Returns true if the current layout displays any content.
   *
   * @return true if main content is shown
   */

  public boolean isContentShown()
  {
    return isContentShown(currentControllerID);
  }

  /**
   * Returns an end-user display name for the specified layout.
   *
   * @param layoutID ID of layout to check
   *
   * @return the end-user display name
   */

  public String getDisplayName(String layoutID)
  {
    // The legacy controller names each of its IDs separately because one instance stands for
    // several layouts. The icon and tooltip lookups below follow the same rule.
    LayoutController ctlr = (LayoutController)controllers.get(layoutID);
    if ( ctlr != null )
    {
      if ( ctlr == legacyController )
        return legacyController.getDisplayName(layoutID);
      else
        return ctlr.getDisplayName();
    }
    return null;
  }

  /**
   * Returns an icon for the specified layout.
   *
   * @param layoutID ID of the layout
   * @param imageType image type to get; one of the icon type values
   *
   * @return icon for the specified layout
   */

  public Icon getLayoutIcon(String layoutID, int imageType)
  {
    LayoutController ctlr = (LayoutController)controllers.get(layoutID);
    if ( ctlr != null )
    {
      if ( ctlr == legacyController )
        return legacyController.getIcon(layoutID, imageType);
      else
        return ctlr.getIcon(imageType);
    }
    return null;
  }

  /**
   * Returns a short descriptive string for the specified layout.
   *
   * @return a short descriptive string for the specified layout
   */

  public String getToolTip(String layoutID)
  {
    LayoutController ctlr = (LayoutController)controllers.get(layoutID);
    if ( ctlr != null )
    {
      if ( ctlr == legacyController )
        return legacyController.getToolTip(layoutID);
      else
        return ctlr.getToolTip();
    }
    return null;
  }

  // ------------------------------------------------------------------------------------------------------------------
  // Nested Classes
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * Delegated layout interface implementation.
   */

  private class LayoutAPIDelegate implements LayoutAPI
  {
    public String getProvider()
    {
      return "LayoutControllerManager";
    }

    public byte getTier()
    {
      return 32;
    }

    public String[] getLayouts()
    {
      return LayoutControllerManager.this.getLayouts();
    }

    public boolean isLayoutValid(String layout)
    {
      return LayoutControllerManager.this.isLayoutValid(layout);
    }

    public String getCurrentLayout()
    {
      return LayoutControllerManager.this.getCurrentLayout();
    }

    public String getDefaultLayout()
    {
      return LayoutControllerManager.this.getDefaultLayout();
    }

    public void applyLayout(String layoutID)
    {
      LayoutControllerManager.this.applyLayout(layoutID);
    }

    public boolean isPositionLocked(String layoutID)
    {
      return LayoutControllerManager.this.isPositionLocked(layoutID);
    }

    public boolean isContentShown(String layoutID)
    {
      return LayoutControllerManager.this.isContentShown(layoutID);
    }

    public String getDisplayName(String layoutID)
    {
      return LayoutControllerManager.this.getDisplayName(layoutID);
    }

    public Icon getLayoutIcon(String layoutID, int size)
    {
      return LayoutControllerManager.this.getLayoutIcon(layoutID, size);
    }

    public String getToolTip(String layoutID)
    {
      return LayoutControllerManager.this.getToolTip(layoutID);
    }
  }

  /**
   * Delegated presentation layout interface implementation.
   */

  private class PresentationLayoutAPIDelegate implements PresentationLayoutAPI
  {
    public String getProvider()
    {
      return "LayoutControllerManager";
    }

    public byte getTier()
    {
      return 32;
    }

    public void setPresentationIcon(Icon icon)
    {
      presentationIcon = icon;
    }

    public boolean isPresentable(Module m)
    {
      return LayoutControllerManager.this.isPresentable(m);
    }

    public void setPresentable(Module m, boolean presentable)
    {
      LayoutControllerManager.this.setPresentable(m, presentable);
    }

    public Module[] getPresentable()
    {
      return LayoutControllerManager.this.getPresentable();
    }

    public boolean isPresenting()
    {
      return LayoutControllerManager.this.isPresenting();
    }

    public boolean prepareToPresent(Module m, StringBuffer reason)
    {
      return LayoutControllerManager.this.prepareToPresent(m, reason);
    }

    public void addPresentationStateListener(ChangeListener l)
    {
      LayoutControllerManager.this.addPresentationStateListener(l);
    }

    public void removePresentationStateListener(ChangeListener l)
    {
      LayoutControllerManager.this.removePresentationStateListener(l);
    }

    public void setPresentedModule(String name, boolean optOut)
    {
      // A null name or an unknown module name ends presentation mode instead of presenting.
      Module mod = (name != null) ? app.getModule(name) : null;
      if ( mod != null )
        presentationModeEnter(mod, optOut);
      else
        presentationModeExit();
    }

    public Module getPresentedModule()
    {
      return LayoutControllerManager.this.getPresentedModule();
    }

    public boolean isPresentationEngaged()
    {
      return presentationModeEngaged;
    }

    /**
     * Acts only when the requested state differs from the current one. A null controller means the
     * current controller is used.
     */
    public void setPresentationEngaged(boolean optIn)
    {
      if ( presentationModeEngaged && !optIn )
        disengagePresentationMode(null);
      else if ( !presentationModeEngaged && optIn )
        engagePresentationMode(null);
    }
  }

  /**
   * Returns true if the specified Module can be presented.
   *
   * @param m the Module to check
   *
   * @return true if the Module is presentable.
   */

  public boolean isPresentable(Module m)
  {
    // A module the application does not know is never presentable.
    ModInfo info = app.getModInfo(m);
    if ( info == null )
      return false;

    return info.isPresentable();
  }

  /**
   * Sets whether the specified Module can be presented.
   *
   * @param m the Module to change
   * @param p true to allow the module to be presented, false to prevent it
   */

  public void setPresentable(Module m, boolean p)
  {
    ModInfo info = app.getModInfo(m);
    if ( info == null )
      return;

    boolean wasPresentable = info.isPresentable();
    info.setPresentable(p);
    // Turning off presentability for the presented module ends presentation on the event thread.
    // The run re-checks the presented module because it may have changed before the task runs.
    if ( !p && presentedModule == m )
    {
      SwingRunnerSupport.invokeOnEventThread(new Runnable()
      {
        public void run()
        {
          if ( presentedModule == m )
            presentationModeExit();
        }
      });
    }
    // Listeners are told only when the flag actually changed, so setting the same value twice
    // fires once.
    if ( info.isPresentable() != wasPresentable )
      firePresentationStateListeners();
  }

  /**
   * Returns the registered and visible contributing modules.
   *
   * @return all modules that have registered
   */

  public Module[] getPresentable()
  {
    ArrayList result = null;

    // Entries without a module or not marked presentable are skipped. The result keeps the
    // application's module order and may be empty.
    ModInfo[] infos = app.getModuleInfos();
    if ( infos.length == 0 )
      return new Module[0];

    result = new ArrayList(infos.length);
    for ( int ix = 0; ix < infos.length; ix++ )
    {
      if ( infos[ix].module == null )
        continue;
      if ( !infos[ix].isPresentable() )
        continue;
      result.add(infos[ix].module);
    }
    return (Module[])result.toArray(new Module[result.size()]);
  }

  /**
   * Returns true if a presentable module is in the process of being presented. False otherwise.
   *
   * @return true if a presentable module is in the process of being presented
   */

  public boolean isPresenting()
  {
    return presentedModule != null;
  }

  /**
   * Prepares other modules for presentation.
   *
   * @param toPresent The target module which should be presented
   */

  public boolean prepareToPresent(Module toPresent, StringBuffer reason)
  {
    // Every other module is asked, and the loop does not stop at the first refusal, so all
    // refusals are logged and collected. The module being presented and the one already presented
    // are never asked.
    boolean result = true;

    ModInfo[] infoList = app.getModuleInfos();
    for ( int ix = 0; ix < infoList.length; ix++ )
    {
      Module mod = infoList[ix].module;
      if ( mod == null || mod == toPresent || mod == presentedModule )
        continue;

      // skip modules that set layout hint 7 to true
      Object hint = mod.getLayoutHint(7);
      if ( hint != null && hint instanceof Boolean && ((Boolean)hint).booleanValue() )
        continue;

      if ( GroupwareDebug.PRESENTATION.show() )
        LogSupport.message(this, "prepareToPresent", "Checking " + mod.getModuleName() + " visible=" + mod.isVisible());

      if ( !mod.prepareToPresent() )
      {
        result = false;
        String msg =
          i18n.getString(StringsProperties.LAYOUTCONTROLLERMANAGER_PREPARETOPRESENTREASON, mod.getTitle());
        // Each refusal goes on its own line, indented by two spaces, for example "  A\n  B" for
        // two refusals. A null reason only skips collecting the messages.
        if ( reason != null )
        {
          if ( reason.length() > 0 )
            reason.append("\n");
          reason.append("  " + msg);
        }
        LogSupport.message(this, "prepareToPresent", msg);
      }
    }

    return result;
  }

  /**
   * Adds the specified change listener to the listener list.
   *
   * @param l the listener to be added
   */

  public void addPresentationStateListener(ChangeListener l)
  {
    // A null listener is ignored, and adding the same listener twice registers it once.
    if ( l == null )
      return;

    synchronized ( listenerLock )
    {
      if ( presentationListeners == null )
      {
        ArrayList copy = new ArrayList();
        copy.add(l);
        presentationListeners = copy;
      }
      else if ( !presentationListeners.contains(l) )
      {
        ArrayList copy = new ArrayList(presentationListeners.size() + 1);
        copy.addAll(presentationListeners);
        copy.add(l);
        presentationListeners = copy;
      }
    }
  }

  /**
   * Removes the specified change listener from the listener list.
   *
   * @param l the listener to be removed
   */

  public void removePresentationStateListener(ChangeListener l)
  {
    if ( l == null )
      return;

    synchronized ( listenerLock )
    {
      if ( presentationListeners != null )
      {
        if ( presentationListeners.contains(l) )
        {
          // A copy is made so that any iteration already in progress over the old list is not
          // disturbed.
          ArrayList copy = new ArrayList(presentationListeners);
          copy.remove(l);
          presentationListeners = copy;
        }
      }
    }
  }

  /**
   * Runs through the list of change listeners for this object and fires a new generic change event to each one of them.
   */

  public void firePresentationStateListeners()
  {
    Iterator it = null;

    // Only the iterator is taken under the lock. Because the list is never modified in place,
    // listeners may add or remove listeners while firing goes on.
    synchronized ( listenerLock )
    {
      if ( presentationListeners != null )
        it = presentationListeners.iterator();
    }

    ChangeEvent ev = null;
    if ( it == null )
      return;
    while ( it.hasNext() )
    {
      try
      {
        ChangeListener l = (ChangeListener)it.next();
        if ( l == null )
          continue;
        // One event is created lazily and shared by all listeners in this round. A listener that
        // throws is logged, and the remaining listeners are still notified.
        if ( ev == null )
          ev = new ChangeEvent(presentationDelegate);
        l.stateChanged(ev);
      }
      catch ( Throwable t )
      {
        LogSupport.exception(this, "firePresentationStateListeners", t, true);
      }
    }
  }

  /**
   * Process activation of the specified module in single-layout mode.
   *
   * @param mod Module to present
   * @param optOut indicates advanced layout change is not desired
   */

  private void presentationModeEnter(Module mod, boolean optOut)
  {
    LayoutController controller = null;
    ModInfo info = null;

    // nothing to do if this module is already presented
    if ( presentedModule == mod )
      return;

    // With no current controller the call returns before any presentation state is touched.
    controller = getCurrentController();
    if ( controller == null )
      return;

    if ( presentedModule != null )
      disengagePresentationMode(controller);

    info = app.getModInfo(presentedModule);
    if ( controller != null && info != null )
    {
      info.setPresented(false);
      controller.clearPresentedModule(app, info);
    }
    presentedModule = null;

    info = app.getModInfo(mod);
    if ( info != null )
    {
      // Set before prepareToPresent so that the new module is not asked to prepare for itself. The
      // result is ignored here, so a refusal does not stop presentation.
      presentedModule = mod;

      // Notify any other modules that a presenter is waiting for action.
      prepareToPresent(presentedModule, null);

      // actually enter presentation mode
      info.setPresented(true);
      controller.setPresentedModule(app, info, presentationIcon);
      // With optOut the module stays presented but is not engaged. Listeners are notified in both
      // cases, even when no ModInfo was found and nothing is presented.
      if ( !optOut )
        engagePresentationMode(controller);
    }

    firePresentationStateListeners();
  }

  private void presentationModeExit()
  {
    LayoutController controller = null;
    ModInfo info = null;

    // nothing to do if no module is presented
    if ( presentedModule == null )
      return;

    controller = getCurrentController();
    if ( controller == null )
      return;

    // Disengaging comes before clearing the module, matching the order used in applyLayout.
    disengagePresentationMode(controller);

    info = app.getModInfo(presentedModule);
    if ( info != null )
    {
      info.setPresented(false);
      controller.clearPresentedModule(app, info);
    }
    presentedModule = null;
    firePresentationStateListeners();
  }

  /**
   * A null controller means the current one. Nothing happens if already engaged, if nothing is
   * presented, or if the current layout shows no content.
   */
  public void engagePresentationMode(LayoutController controller)
  {
    if ( controller == null )
    {
      controller = getCurrentController();
      if ( controller == null )
        return;
    }

    if ( presentationModeEngaged )
      return;

    if ( presentedModule == null )
      return;

    if ( !isContentShown() )
      return;

    ModInfo info = app.getModInfo(presentedModule);
    if ( info == null )
      return;
    // The engaged flag takes the controller's answer, and listeners are notified even when it
    // refused.
    presentationModeEngaged = controller.presentModule(app, info);
    firePresentationStateListeners();
  }

  public void disengagePresentationMode(LayoutController controller)
  {
    if ( controller == null )
    {
      controller = getCurrentController();
      if ( controller == null )
        return;
    }

    if ( !presentationModeEngaged )
      return;
    // The flag is cleared before the remaining checks, so the state ends up disengaged even when
    // no module or ModInfo is left to terminate. Listeners fire only when the controller was told
    // to terminate.
    presentationModeEngaged = false;

    if ( presentedModule == null )
      return;

    ModInfo info = app.getModInfo(presentedModule);
    if ( info == null )
      return;
    controller.presentationTerminate(app, info);
    firePresentationStateListeners();
  }

  public Module getPresentedModule()
  {
    return presentedModule;
  }
}
