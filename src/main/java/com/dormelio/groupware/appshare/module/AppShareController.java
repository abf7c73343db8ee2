package com.dormelio.groupware.appshare.module;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * <P>
 * This interface is used for passing selections back from
 * overlaid components to the component controlling them.
 * </P>
 */

public interface AppShareController
{

    /**
     * Indicate a selected region to the controlling object.
     * 
     * @param bounds the area enclosed by the selection performed by the user.
     */
    void selectRegion(Rectangle bounds);

    /**
     * Indicate the applications selected for sharing to the controlling object.
     * 
     * @param ids the applications selected.
     */
    void selectApps(Object[] ids);

    /**
     * Show the sharing options over the selecting component.
     * 
     * @param parent the component the options are shown over.
     */
    void showOptions(Component parent);

    /**
     * Cancel the current selection operation.
     */
    void cancel();
}
