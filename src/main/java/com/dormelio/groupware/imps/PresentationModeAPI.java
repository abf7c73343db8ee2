package com.dormelio.groupware.imps;

import com.dormelio.groupware.Module;
import com.dormelio.imps.ImpsAPI;

import javax.swing.event.ChangeListener;

/**
 * Interface for managing the presentation of module content.  Modules can be
 * flagged as presentable, presented, and listeners can be informed of changes
 * to the presentation state.
 */
public interface PresentationModeAPI extends ImpsAPI
{
    /**
     * Returns whether the presentation subsystem is in a state that will potentially support
     * presenting of content.
     *
     * @return {@code true} if it can be called to handle content presentation.
     */
    public boolean isAvailable();


    /**
     * Test whether presentation is permitted.
     *
     * @return true if this API may cause presentations to be started.
     */

    public boolean isPresentationPermitted();


    /**
     * Test whether the indicated module is flagged as presentable.
     *
     * @param module the module to test
     * @return true if the module is presentable
     */
    public boolean isPresentable(Module module);


    /**
     * Flag whether this module should be available for presentation.
     *
     * @param   module  the module to which this is applied
     * @param   presentable true if the module should be presentable.
     */
    public void setPresentable(Module module, boolean presentable);


    /**
     * Returns whether the presentation subsystem is currently presenting.
     *
     * @return {@code true} if we are.
     */
    public boolean isPresenting();


    /**
     * Starts or stops the presentation of a module.
     *
     * @param   module  the module to start or stop presenting
     * @param   start   whether to "turn on" this module's content for purposes of presentation.
     *
     * @return true when our attempt was successfull
     */
    public boolean present(Module module, boolean start);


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
}

// PresentationModeAPI
