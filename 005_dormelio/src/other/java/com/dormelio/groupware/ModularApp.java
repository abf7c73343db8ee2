package com.dormelio.groupware;

import com.dormelio.platform.HotKey;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

/**
 * Defines the functionality available to a {@link Module} during execution. The
 * ModularApp interface allows Module objects to access each other and to control
 * various aspects of the application host.
 * <p>
 * <b>WARNING! </b> Any UI interactions with this interface must be done on the
 * AWT event dispatch thread. There are utility methods available on many of the
 * Swing components which will conveniently invoke code on the event dispatch
 * thread.
 * <p>
 * 
 */

public interface ModularApp
{
  /*
   * ------------------------------------------------------------------------
   * Module composition methods and other ModularApp constants.
   * ------------------------------------------------------------------------
   */

  int UI_NONE = 0;

  /**
   * Area constants are passed as uiArea to addInterfaceItem and removeInterfaceItem. UI_NONE (0)
   * is the only value outside the item range.
   */
  int UI_MENU = 1;

  int UI_TOOLBAR = 2;

  int UI_PARTICIPANT_MENU = 3;

  int UI_STATUS_BAR = 4;

  /**
   * Item constants are passed as compConstraint. Their values 1 to 4 repeat the area values, so a
   * number means something only in its own parameter and the two sets must not be swapped.
   */
  int UI_VISIBILITY_ITEM = 1;

  int UI_ACTION_ITEM = 2;

  int UI_CONFIGURATION_ITEM = 3;

  /**
   * New, open, save and print items take consecutive values 4 to 7.
   */
  int UI_NEW_ITEM = 4;

  int UI_OPEN_ITEM = 5;

  int UI_SAVE_ITEM = 6;

  int UI_PRINT_ITEM = 7;

  /**
   * Session items follow at 8 and 9. Any new item constant must take a value not already used in
   * this set.
   */
  int UI_SESSION_ACTION_ITEM = 8;

  int UI_SESSION_CONFIG_ITEM = 9;

  /**
   * Highest item value so far. The module type constants below start at 1, with no 0, and a module
   * returns MOD_HIDDEN until it is configured.
   */
  int UI_MONITOR_ITEM = 10;

  /**
   * Identifies a module as providing no functionality in a particular area.
   * 
   * 
   */
  int MOD_HIDDEN = 1;

  /**
   * Identifies a module as one that allows the user to remotely control
   * participants.
   * 
   */
  int MOD_PARTICIPANT = 2;

  /**
   * Identifies a module as one that allows presenter to convey status
   * information to participants (e.g., polling).
   * 
   */
  int MOD_STATUS = 3;

  /**
   * Identifies a module as one that allows the presenter to share specific
   * content with participants (e.g., the file sharing module).
   * 
   */
  int MOD_CONTENT = 4;

  /**
   * Identifies a module as one that allows participants to interact with one
   * another such as by chat.
   * 
   */
  int MOD_INTERACTION = 5;

  /**
   * Identifies a module that exposes audio/video capture/playback.
   * 
   */
  int MOD_MULTIMEDIA = 6;

  /**
   * Adds a {@link Module} to the ModularApp.
   * 
   * 
   * @param m
   *          The module.
   * 
   */

  void add(Module m) throws ModuleException;

  /**
   * Removes a {@link Module} from the ModularApp.
   * 
   * 
   * @param m
   *          The module.
   * 
   */

  void remove(Module m);

  /**
   * Adds a visual column to participant info display(s). When the
   * ModularApp displays the participant list, the column will be
   * asked to refresh its data to populate the list.  There is no
   * guarantee of update timeliness, implementors should consider
   * caching expensive data items on actual "update" events.
   *
   * @param m Module to associate this column with
   * @param c The column to add
   */

  void addColumn(Module m, ParticipantInfoColumn c);

  /**
   * Removes a participant info column.
   *
   * @param m Module to associate this request with.
   * @param c The column to remove
   */

  void removeColumn(Module m, ParticipantInfoColumn c);

  /**
   * Test if a given participant info column is currently visible
   */

  boolean isColumnVisible(Module m, ParticipantInfoColumn c);

  /**
   * Adds a UI component to the host application's interface. How and where the
   * component is placed in the interface depends on the <code>uiArea</code>
   * parameter. This call will do nothing if the host application does not
   * support the requested interface area.
   * 
   * 
   * @param m
   *          The module.
   * 
   * @param uiArea
   *          One of the area constants.
   * 
   * @param compConstraint
   *          An interface area specific identifier describing where in the area
   *          the component should go.
   * 
   * @param c
   *          The component.
   * 
   */

  void addInterfaceItem(Module m, int uiArea, int compConstraint, Component c);

  /**
   * Removes a Component from the interface.
   * 
   * 
   * @param m
   *          The module.
   * 
   * @param uiArea
   *          One of the area constants.
   * 
   * @param compConstraint
   *          An interface area specific identifier describing where in the area
   *          the component should go.
   * 
   * @param c
   *          The component.
   * 
   */

  void removeInterfaceItem(Module m,
                           int uiArea, int compConstraint, Component c);

  /**
   * Method to test for the visibility of an interface item.
   * 
   * 
   * @param m
   *          The module associated with the visibility item.
   * 
   * @param item
   *          The item in question.
   * 
   * @return
   *          <code>true</code> if the item should be displayed;
   *          <code>false</code> otherwise.
   */

  boolean isInterfaceItemVisible(Module m, Component item);

  /**
   * Causes the host application's interface to be validated.
   * 
   */

  void updateUI();

  /**
   * Sets the host application's title.
   * 
   * 
   * @param title
   *          The title for the application. This will often end up in the
   *          titlebar of the application window.
   * 
   */

  void setAppTitle(String title);

  /**
   * Sets the module's title, typically used in the titlebar of modules internal
   * frame.
   *
   * @param m The module the title belongs to.
   *
   * @param title The title to use.
   */

  void setModuleTitle(Module m, String title);


  /**
   * Requests that a descriptive string be displayed alongside the given module's
   * display.  In the prototypical sense, this is displayed with the
   * module title and is of the form <code>title[descriptor]</code>
   * <p>
   * It is recommended that display annotations be short as space is
   * at a premium.
   *
   * @param m The module the desciptor belongs to.
   *
   * @param descriptor The descriptor to use.
   */

  void setModuleDisplayAnnotation(Module m, String descriptor);


  /**
   * Sets a module's visibility in the application. This will hide or show the
   * specified module's frame's.
   * 
   * 
   * @param module
   *          The module.
   * 
   * @param visible
   *          The visibility flag for the module.
   * 
   */

  void setModuleVisible(Module module, boolean visible);

  /**
   * Determines if a module is visible in the application. This does not
   * necessarily reflect whether or not the module is visible to the user.
   * 
   * 
   * @param module
   *          The module.
   * 
   * @return
   *          The visibility flag for the module.
   * 
   */

  boolean isModuleVisible(Module module);

  /**
   * Allows the caller to make a size request of the ModularApp. This is useful
   * on occasion for window managers and other non-linear ModularApp types that
   * permit such things.
   *
   * @param     requestor
   *             Requesting module.
   * @param     minimumAcceptable
   *             Flag denoting whether a size smaller than requested would be
   *             acceptable.
   * @param     rqst
   *             The size being requested.
   * @param     addToMargins
   *             If <b>true</b>, add the requested size to a margin, otherwise,
   *             ignore margins (as when getting size from an existing
   *             component).
   * 
   */
  void requestSize(Module requestor, boolean minimumAcceptable,
    Dimension rqst, boolean addToMargins);

  /**
   * Requests that the ModularApp grant a size request, using the given
   * {@link ModularAppSizeNegotiator} to handle resize proposals. The request
   * may be denied.
   * 
   *
   * @param     requestor
   *             Module making the size request of the ModularApp
   * @param     minimumAcceptable
   *             Minimal size acceptability flag
   * @param     rqst
   *             The requested size.
   * @param     addToMargins
   *             If <b>true</b>, add the requested size to a margin, otherwise,
   *             ignore margins (as when getting size from an existing
   *             component).
   * @param     handler
   *             Class that handles resize proposals.
   * 
   */
  void requestSize(Module requestor, boolean minimumAcceptable,
                   Dimension rqst, boolean addToMargins,
                   ModularAppSizeNegotiator handler);

  /**
   * Method that allows any {@link ModularApp} subclass to assert itself as
   * linear or non-linear. Without this assertion, it's assumed that the
   * ModularApp is linear. Non-linear types need to set this flag. Non-linear
   * implies that there is a 1-1 mapping between {@link Module}'s and their
   * {@link java.awt.Window}'s, i.e. a window manager essentially.
   * 
   * 
   * @param yesOrNo
   *          A flag denoting linearity (false) or non-linearity (true).
   * 
   */

  void setNonLinear(boolean yesOrNo);

  /**
   * Method to determine if a {@link ModularApp} subclass is non-linear. This
   * is <code>false</code> by default, but can be set using
   * {@link ModularApp#setNonLinear(boolean)}.
   * 
   * 
   * @return
   *          boolean indicating non-linearity.
   */

  boolean isNonLinear();

  /**
   * Method allowing a module to request the application do a complete reset of
   * all modules.
   * 
   */

  void reset();

  /**
   * Method used to create a named {@link HotKey} that uses the Task to do the
   * work when the key is typed.
   * <p>
   * Applications that don't support hot keys may return null.
   * 
   * 
   * @param module
   *          The creating module.
   * 
   * @param name
   *          The name of the {@link HotKey}.
   * 
   * @param desc
   *          Short description of what the key does.
   * 
   * @param task
   *          The task that does the work.
   * 
   * @param modifiers
   *          The modifiers to use, e.g. Shift & Ctrl.
   * 
   * @param keyCode
   *          The VK code for the key.
   * 
   * 
   * @return
   *          The created {@link HotKey} (if any).
   */

  HotKey registerHotKey(Module module, String name, String desc,
                        Runnable task, int modifiers, int keyCode);

  /**
   * Method to get the {@link PrinterJob} used by the {@link ModularApp}. This
   * does not create a new instance, simply returns the existing one.
   * <p>
   * <b>WARNING! </b> Just because you have one of these doesn't mean you can
   * use it. The job may not have a {@link PageFormat} associated with it. See
   * the {@link #getPageFormat} method for information on accessing this object.
   * <p>
   *
   * 
   * @return
   *          The job in question.
   */

  PrinterJob getPrintJob();

  /**
   * Method to get the {@link PageFormat} used by the {@link ModularApp}. The
   * format may not be associated with a {@link PrinterJob} instance.
   * <P>
   *
   * 
   * @return
   *          The format used by the application.
   */

  PageFormat getPageFormat();

  /**
   * Sets the window listener for the top-level frame of the application.
   *
   * <b>WARNING!</b>  Used for non-linear apps ONLY.
   *
   * @param wl The listener to install.
   */

  void setWindowListener(Window wl);
}
