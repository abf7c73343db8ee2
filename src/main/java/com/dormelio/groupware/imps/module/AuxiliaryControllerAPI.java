package com.dormelio.groupware.imps.module;

import com.dormelio.framework.imps.ImpsAPI;

import java.awt.Component;

/**
 * The API for the Auxiliary {@link LayoutController}. This methods of this
 * API exposes the methods that are used to display and hide content within
 * the auxiliary dockable area.
 */
public interface AuxiliaryControllerAPI extends ImpsAPI
{
	/**
	 * Sets the content for the auxiliary dockable area.
	 *
	 * @param comp The content for the auxiliary dockable area.
	 * @param owner The component owning the content of the auxiliary dockable area.
	 */
	void setAuxiliaryContent(Object comp, Component owner);

	/**
	 * Updates the content for the auxiliary dockable area.
	 *
	 * @param comp The content for the auxiliary dockable area.
	 * @param owner The component owning the content of the auxiliary dockable area.
	 */
	void updateAuxiliaryContent(Object comp, Component owner);

	/**
	 * Removes the content for the auxiliary dockable area.
	 *
	 * @param comp The content for the auxiliary dockable area.
	 * @param owner The component owning the content of the auxiliary dockable area.
	 */
	void removeAuxiliaryContent(Object comp, Component owner);

	/**
	 * Reports whether the auxiliary area is showing.
	 */
	boolean isAuxiliaryShowing();

	/**
	 * Reports whether the auxiliary area has docked content associated with it.
	 */
	boolean isAuxiliaryContentInUse();

	/**
	 * Shows the auxiliary dockable area.
	 */
	public void showAuxiliary();

	/**
	 * Hides the auxiliary dockable area.
	 */
	public void showPrimary();

	/**
	 * Toggles the auxiliary dockable area.
	 */
	public void toggleAuxiliary();
}
