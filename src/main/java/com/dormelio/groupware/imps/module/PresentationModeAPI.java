package com.dormelio.groupware.imps.module;

import com.dormelio.framework.imps.ImpsAPI;

import javax.swing.event.ChangeListener;

/**
 * Imps API to allow switching multiple application embedded/docked
 * windows between full screen and normal layout modes.
 */
public interface PresentationModeAPI extends ImpsAPI
{
    /**
     * Returns true if the presentation API is available.
	 *
	 * @return true if presentation mode is available; false otherwise
	 */
	boolean isAvailable();

	/**
	 * Returns true if the session permits presentation mode.
	 *
	 * @return true if presentation mode is permitted; false otherwise
	 */
	boolean isPresentationPermitted();

	/**
	 * Returns true if the module can be switched to full screen.
	 *
	 * @param module id or object to check
	 * @return true if the module can be presented
	 */
	boolean isPresentable(Object module);

	/**
	 * Indicates whether the module can be switched to full screen.
	 *
	 * @param module id or object to set
	 * @param presentable true if the module can be presented
	 */
	void setPresentable(Object module, boolean presentable);

    /**
     * Returns true if the owner module is in full screen mode.
	 *
	 * @return true if presentation mode is active; false otherwise
	 */
	boolean isPresenting();

    /**
     * Switch to full screen/restore from full screen.
	 *
	 * @param owner the module to control
	 * @param present true to enable full screen; false to restore
	 * @return true if the request was allowed/successful; false in all other
	 * cases including not permitted, not available, or no presentable
	 * window registered
	 */
	boolean present(Object owner, boolean present);

    /**
     * Returns the module id of the presented object if one has been
     * registered with this presentation mode controller. If no
     * presented object is registered this method will return null.
	 *
	 * @return the module id of the presentable object, or null if none exists
	 */
	Object getPresentedModule();

	/**
	 * Returns true if presentation mode is possible (implying something
	 * presentable exists, presentation mode is permitted, and the API
	 * is available in this scope).
	 *
	 * @return true if presentation mode is newly possible; false otherwise
	 */
	boolean isPresentationEngaged();

	/**
	 * Adds a listener that notifies state changes in the presentation
	 * availability.
	 *
	 * @param listener add the state listener
	 */
	void addPresentationStateListener(ChangeListener listener);

	/**
	 * Removes a listener that notifies state changes in the presentation
	 * availability.
	 *
	 * @param listener the state listener to remove
	 */
	void removePresentationStateListener(ChangeListener listener);
}
