package com.dormelio.groupware.imps;

import com.dormelio.groupware.Module;
import com.dormelio.imps.ImpsAPI;

import java.awt.Component;

/**
 * This interface defines methods that imps can use to associate special content with modules.
 * This special content called auxiliary content is displayed by a special content
 * pane.
 */
public interface AuxiliaryControllerAPI extends ImpsAPI
{
    /**
     * Sets the auxiliary content associated with a module.
     *
     * @param   module  The {@link Module} associated with the auxiliary content.
     * @param   auxiliaryComponent  The content to associate with a module.
     */
    public void setAuxiliaryContent(Module module, Component auxiliaryComponent);


    /**
     * Updates the auxiliary content associated with a module.
     *
     * @param   module  The {@link Module} associated with the auxiliary content.
     * @param   auxiliaryComponent  The content to associate with a module.
     */
    public void updateAuxiliaryContent(Module module, Component auxiliaryComponent);


    /**
     * Removes auxiliary content associated with a module.
     *
     * @param   module  The {@link Module} associated with the auxiliary content.
     * @param   auxiliaryComponent The component to remove
     */
    public void removeAuxiliaryContent(Module module, Component auxiliaryComponent);


    /**
     * Returns true iff the auxiliary content is showing, false otherwise.
     */
    public boolean isAuxiliaryShowing();


    /**
     * Returns true iff an auxiliary content is in use, false otherwise.
     */
    public boolean isAuxiliaryContentInUse();


    /**
     * Requests that the auxiliary content be shown.
     */
    public void showAuxiliary();


    /**
     * Requests that the primary content be shown.
     */
    public void showPrimary();


    /**
     * Requests to toggle the Auxiliary Content.
     */
    public void toggleAuxiliary();
}

// AuxiliaryControllerAPI
