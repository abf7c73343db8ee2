package com.dormelio.groupware.imps;

import com.dormelio.groupware.Module;
import com.dormelio.imps.ImpsAPI;

import javax.swing.Icon;
import javax.swing.event.ChangeListener;

/**
 * Interface that can be used by an application supporting the Presentation Layout.
 */
public interface PresentationLayoutAPI extends ImpsAPI
{
    /**
     * Sets the icon used for presentation.
     *
     * @param icon the icon to display
     */
    public void setPresentationIcon(Icon icon);

    /**
     * Tests whether a module can be activated in presentation mode.
     *
     * @param module the module to test
     * @return <CODE>true</CODE> if the module can be presented,
     *  <CODE>false</CODE> if the module cannot be presented
     */
    public boolean isPresentable(Module module);

    /**
     * Sets whether a specific module may be presented.
     *
     * @param module the module to mark
     * @param presentable the presentation status of the module
     */
    public void setPresentable(Module module, boolean presentable);

    /**
     * Gets an array of all of the modules which are set to be presentable.
     * @return array of presentable modules
     */
    public Module[] getPresentable();


    /**
     * Tests whether the application is currently presenting.
     *
     * @return <CODE>true</CODE> if presenting is in effect,
     *  <CODE>false</CODE> if not
     */
    public boolean isPresenting();


    /**
     * Determines if a specific module is ready to present. If it is not ready
     * return a reason as to why not.
     *
     * @param modules the module to be tested.
     * @param reason a reason to be presented if module cannot present at this time
     *
     * @return boolean indicating if presentation is safe to request
     */
    public boolean prepareToPresent(Module modules, StringBuffer reason);


    /**
     * Adds a listener for changes to the presentation state of the module or application.
     *
     * @param listener the listener to add
     */
    public void addPresentationStateListener(ChangeListener listener);


    /**
     * Removes a listener for changes to the presentation state of the module or application.
     *
     * @param listener the listener to remove
     */
    public void removePresentationStateListener(ChangeListener listener);


    /**
     * Commands the start or stop of presentation of a module associated with the name of that
     * module.
     *
     * @param name the name of the module to activate or deactivate
     * @param presentation whether to "turn on" this module's content for purposes
     * of presentation.
     */
    public void setPresentedModule(String name, boolean presentation);


    /**
     * Returns a Module reference for possible other actions or interrogation of
     * the reference itself.
     *
     * @return a reference to the current presented module or null if not active
     */
    public Module getPresentedModule();


    /**
     * Returns a boolean flag indicating if presented content is currently engaged.
     *
     * @return boolean activity flag, true is active presentation
     */
    public boolean isPresentationEngaged();


    /**
     * Set the state of the boolean identifying if presented content is currently engaged.
     *
     * @param active the new engaged state
     */
    public void setPresentationEngaged(boolean active);
}

// PresentationLayoutAPI
