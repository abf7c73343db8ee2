package com.dormelio.groupware.imps.view;

import com.dormelio.framework.imps.ImpsAPI;
import com.dormelio.groupware.imps.ModeSwitchingEnabledListener;

/**
 * This class defines the API that is used to find out what the current view
 * mode is, when it has been changed by the user and also to request a change
 * view mode. It is up to the other modules such as the audiovisual area
 * and the dockable modules to provide the presence or absence of the views
 * depending on the requirements of the integrator of the product.
 *
 * Essentially the View Controller fires change and changepending event.
 * The available modes are in the enumeration ViewMode.
 */
public interface ViewAPI extends ImpsAPI
{
	/**
	 * Returns the current view mode.
	 *
	 * @return returns the current view mode
	 */
	ViewMode getMode();

	/**
	 * Asks the View Controller to change the view mode.
	 *
	 * @param newMode the new view mode
	 * @return true if the change is or will be available; false otherwise
	 */
	boolean requestMode(ViewMode newMode);

	/**
	 * Returns the subject of the last mode change.
	 *
	 * @return the subject of the last mode change, or 0 if it was
	 * by the server or from the same client
	 */
	short getInitiator();

	/**
	 * Adds a listener for notification of mode changes.
	 *
	 * @param listener the listener to add
	 */
	void addViewModeListener(ViewModeListener listener);

	/**
	 * Removes a listener for notification of mode changes.
	 *
	 * @param listener the listener to remove
	 */
	void removeViewModeListener(ViewModeListener listener);

	/**
	 * Adds a listener for notification of mode switching enablement changes.
	 *
	 * @param listener the listener to add
	 */
	void addModeSwitchingEnabledListener(ModeSwitchingEnabledListener listener);

	/**
	 * Removes a listener for notification of mode switching enablement changes.
	 *
	 * @param listener the listener to remove
	 */
	void removeModeSwitchingEnabledListener(ModeSwitchingEnabledListener listener);
}
