package com.dormelio.groupware;

import com.dormelio.jinx.Client;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.Icon;

/**
 * The base interface for any modular application components. <code>Module</code>
 * allows Java classes to be integrated with the Groupware architecture in a
 * consistent way.
 * <p>
 * All of the methods defined in this interface could potentially be invoked on a
 * non-AWT event thread. The implementations of all these methods should do
 * nothing more than the method names suggest and, if necessary, ensure that any
 * required work is invoked on the AWT event thread.
 * </p>
 * <p>
 * The basic life cycle of a module implies the following sequence of operations
 * in the outlined order (ignoring the "configure" state dependence):
 * <ul>
 * <li>{@link #install(ModularApp)}
 * <li>{@link #configure(Client, Frame)}
 * <li>{@link #getComponent()} - zero or more times
 * <li>{@link #reset()} - zero or more times
 * <li>{@link #unconfigure()}
 * <li>{@link #uninstall()}
 * </ul>
 * </p>
 * 
 */

public interface Module
{
  /**
   * Returns the human readable name associated with the module.
   * 
   * 
   * @return
   *          this module's name
   */
  String getModuleName();

  /**
   * Returns a visual component for the module that is typically displayed in
   * some sort of user interface.
   * <p>
   * This method may return null if the module should not provide any direct
   * user-visible features.
   * </p>
   * <p>
   * This method cannot be guaranteed accurate before configuration; however
   * changes to the component itself <b>must</b> persist after
   * {@link #configure(Client, Frame)} returns. If these requirements cannot be
   * met, this method should return <code>null</code> until configuration is
   * complete.
   * </p>
   * 
   * 
   * @return
   *          this module's visual component (or <code>null</code>)
   */
  Component getComponent();

  /**
   * Returns an icon that may be displayed in some module-specific context.
   * <p>
   * This method may return <code>null</code> if no icon will be supplied. It
   * should also return <code>null</code> if this module should not provide any
   * direct user-visible features (e.g., {@link #getComponent()} returns
   * <code>null</code>).
   * </p>
   * <p>
   * <i>The returned icon should not be interpreted as an indicator of some
   * aspect of the module's state (e.g., different appearances based on content
   * availability).</i>
   * </p>
   * <p>
   * This method cannot be guaranteed accurate before configuration; however
   * changes to the icon itself <b>must</b> persist after
   * {@link #configure(Client, Frame)} returns. If these requirements cannot be
   * met, this method should return <code>null</code> until configuration is
   * complete.
   * </p>
   * 
   * 
   * @return
   *          this module's icon (or <code>null</code> if no icon)
   */
  Icon getIcon();

  /**
   * Returns one of the module type constants indicating the module's general
   * functional area. This information will affect how the module is integrated
   * into the rest of the application.
   * <p>
   * This method cannot be guaranteed accurate before configuration; however
   * changes to the component itself <b>must</b> persist after
   * {@link #configure(Client, Frame)} returns. If this requirement cannot be
   * met, this method should return {@link ModularApp#MOD_HIDDEN} until
   * configuration is complete.
   * </p>
   * 
   * 
   * @return
   *          this module's functional area
   * 
   * @see ModularApp#MOD_HIDDEN
   * @see ModularApp#MOD_PARTICIPANT
   * @see ModularApp#MOD_STATUS
   * @see ModularApp#MOD_CONTENT
   * @see ModularApp#MOD_INTERACTION
   * @see ModularApp#MOD_MULTIMEDIA
   */
  int getModuleType();

  /**
   * Returns the host framework application associated with this module.
   * <p>
   * This method will return <code>null</code> prior to
   * {@link #install(ModularApp)} being called.
   * </p>
   * 
   * 
   * @return
   *          the application associated with this module
   */
  ModularApp getApplication();

  /**
   * Returns a ParticipantSelectionListener that will receive the current
   * ParticipantList selection.
   * 
   * 
   * @return
   *          A {@link ParticipantSelectionListener} for the selection.
   */

  ParticipantSelectionListener getSelectionListener();

  /**
   * Associates this module with a host application. After this method is called,
   * accessor methods on this class should be "informed" about their host
   * application environment.
   * <p>
   * This method should not access any resources from the application that would
   * preclude the application's garbage collection. Be especially careful about
   * using the ModularApp reference itself beyond the scope of this method:
   * storing the reference would prevent garbage collection of the ModularApp.
   * </p>
   * 
   * 
   * @param app
   *          the host application this module is installed into
   */
  void install(ModularApp app);

  /**
   * Disassociates this module from a host application. After this method is
   * called, accessor methods on this class may have unpredictable results.
   * <p>
   * This method should not retain access to any resources from the application
   * that would preclude the application's garbage collection.
   * </p>
   */
  void uninstall();

  /**
   * Returns <code>true</code> if this module is currently installed.
   * 
   * 
   * @return
   *          <code>true</code> if this module is currently installed.
   * 
   */
  boolean isInstalled();

  /**
   * Associates the specified monitored client and parent frame with this module.
   * Before and during the call to this method, the module may do whatever setup
   * it needs to be initialized for its basic operations to proceed. After this
   * method returns, the module must be fully initialized and ready to interact
   * with the user and whatever the monitored client happens to be doing.
   * <p>
   * If some error right now makes this module unusable, a
   * <code>ModuleException</code> detailing the problem should be thrown.
   * </p>
   * <p>
   * This method should not store references to the specified monitor or
   * application frame that could prevent garbage collection of those objects.
   * </p>
   * 
   * 
   * @param monitor
   *          the client associated with this module
   * @param parent
   *          the application's frame that may be used for relation to this
   *          module's windows, if any (or <code>null</code> for none)
   * 
   * @throws ModuleException
   */
  void configure(Client monitor, Frame parent) throws ModuleException;

  /**
   * Re-configures this module so that can resolve whatever external references
   * it normally needs. Before and during the call to this method, the module
   * may do whatever setup it needs to be initialized for its basic operations
   * to proceed. After this method returns, the module must be fully initialized
   * and ready to interact with the user and whatever the parent client happens
   * to be doing.
   * <p>
   * This method <b>must</b> be invoked after
   * {@link #configure(Client, Frame)} in order to establish any external
   * references for the module.
   * </p>
   * <p>
   * If some error right now makes this module unusable, a
   * <code>ModuleException</code> detailing the problem should be thrown.
   * </p>
   * 
   * 
   * @throws ModuleException
   */
  void configure() throws ModuleException;

  /**
   * Returns <code>true</code> if this module has been configured.
   * 
   * 
   * @return
   *          <code>true</code> if this module has been configured.
   */
  boolean isConfigured();

  /**
   * Removes any external references that were previously established in
   * {@link #configure()}. This method should clean up any threads or other
   * external or shared resources, but not the ones associated with the
   * Client.
   */
  void unconfigure();

  /**
   * Returns this module to its "default" state.
   * 
   */
  void reset();

  /**
   * Controls the visual appearance of this module's component. If the module
   * supplies multiple object visible in the user interface, they should all be
   * hidden or shown together.
   * 
   * 
   * @param yes
   *          a boolean indicating visibility
   */
  void setVisible(boolean yes);

  /**
   * Returns whether this module's component is currently visible in the user
   * interface. If the module supplies multiple object visible in the user
   * interface, there should never be a mix of visible and invisible components.
   * 
   * 
   * @return
   *          <code>true</code> if module's component is visible
   */
  boolean isVisible();

  /**
   * Controls whether this module's component state will be persisted. A
   * transient module does not participate in the host application's
   * persistent state save/restore.
   * <p>
   * More importantly, this implies that the method
   * {@link #savePersistentProperties(Properties, String)} will not be called
   * while the module is marked as transient.
   * </p>
   * 
   * 
   * @param yes
   *          a boolean that indicates whether the module is transient
   * 
   */
  void setTransient(boolean yes);

  /**
   * Returns whether this module is transient, i.e. whether its state should
   * not be persisted.
   * 
   * 
   * @return
   *          <code>true</code> if this module is transient
   * 
   */
  boolean isTransient();

  /**
   * Saves any available persistent state for this module out in a
   * module-appropriate way. All such values should be stored in the specified
   * Properties object. Since multiple instances of a module may exist in some
   * applications, access to the properties must be identified with the specified
   * prefix. If the same prefix is used across multiple instances, values in the
   * specified Properties object may be overwritten by different module
   * instances.
   * <p>
   * If this module is currently is marked as transient, meaning that it should
   * never participate in the host application's persistent state management,
   * then this method will not be called. In general, if this method is called,
   * the module is welcome to save out all the state that it finds appropriate.
   * That state should be retreivable from future instances of this module
   * by using {@link #loadPersistentProperties(Properties, String)}.
   * </p>
   * 
   * 
   * @param props
   *          the Properties object to store the properties in
   * @param prefix
   *          The prefix to use for these properties.
   * 
   */
  void savePersistentProperties(Properties props, String prefix);

  /**
   * Load the persisted properties for this module from the Properties object
   * provided. The prefix is for grouping the module properties and must be
   * prepended to all property names. If this method is never called, default
   * values presumably will be used.
   * 
   * 
   * @param props
   *          the Properties object to read the properties from
   * @param prefix
   *          The prefix to use for these properties.
   * 
   */
  void loadPersistentProperties(Properties props, String prefix);

  /**
   * Checks to see if there are any new arguments the module can operate on. If
   * so, the module should remove them from the Iterator.
   * 
   * 
   * @param s
   *          The argument to check.
   * 
   * @param it
   *          The iterator for the remaining arguments.
   * 
   * @return
   *          <code>true</code> if the module consumed the argument.
   * 
   */

  boolean checkArgument(String s, Iterator it);

  /**
   * Allows the module to have a ModularApp start it and do initial setup.
   * 
   */

  void start();

  /**
   * Tells the module that it should stop its work.
   * 
   */

  void stop();

  /**
   * Method to mark the module as running in a non-linear ModularApp.
   * 
   * 
   * @param yesOrNo
   *          Argument from {@link ModularApp#setNonLinear(boolean)} method.
   * 
   */

  void setNonLinear(boolean yesOrNo);

  /**
   * Method to determine if the module is running in a non-linear
   * {@link ModularApp}.
   * 
   * 
   * @return
   *          <code>false</code> if the {@link ModularApp} is linear,
   *          <code>true</code> otherwise.
   */

  boolean isNonLinear();

  /**
   * Sets the window listener for the top-level frame of the application.
   *
   * <b>WARNING!</b>  Used for non-linear apps ONLY!
   *
   * @param wl The {@link Window} listener for the module (if any).
   */

  void setWindowListener(Window wl);

}
