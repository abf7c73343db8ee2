package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.awt.Dimension;
import java.awt.Frame;

/**
 * A component that implements this interface provides methods that
 * allow other modules to interact with the whiteboard's user interface.
 * Such methods are generally called in response to specific items of
 * user feedback, such as the selection of a menu item.
 */
public interface WhiteboardInteractionAPI extends ImpsAPI
{
    /**
     * Displays the screen size dialog, used to change the whiteboard's
     * dimensions.  Called when "Screen Size" is selected from the GUI
     * container's menu bar.
     */
    public Dimension showScreenSizeDialog(Frame parent);
}
