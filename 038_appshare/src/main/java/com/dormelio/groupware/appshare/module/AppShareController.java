package com.dormelio.groupware.appshare.module;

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
     * Set or clear a selection of the specified applications.
     * 
     * @param ids the applications being selected or deselected.
     * @param enable true when enabling selected status, false when disabling
     *        selection
     */
    void selectApps(Object[] ids, boolean enable);

    /**
     * Cancel the current selection operation.
     */
    void cancel();
}
