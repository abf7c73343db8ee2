package com.dormelio.vclass.client;

import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.Module;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.Icon;

/**
 * LayoutController encapsulates the logic of managing particular style layout.
 * 
 */
public interface LayoutController {
    /**
     * LAYOUT_CONTROLLER_PROPERTY property name used for firing property change
     * events. The old and new values should be LayoutController instances.
     */
    public final static String LAYOUT_CONTROLLER_PROPERTY = "layoutController";

    /**
     * Size specification for small layout toggle icons
     */
    public final static int ICON_SMALL = 16;

    /**
     * Size specification for medium layout toggle icons
     */
    public final static int ICON_MEDIUM = 24;

    /**
     * Get the layout controller ID. This should be unique and can be used for
     * controller preference setting.
     * 
     * @return unique identifier
     */
    public String getID();

    /**
     * Get the layout display name.
     * 
     * @return display name
     */
    public String getDisplayName();

    /**
     * Get the layout tool tip text or null if none.
     * 
     * @return the tip text or null
     */
    public String getToolTip();

    /**
     * Get the layout toggle icon of the specified size.
     * 
     * @param sizeHint one of ICON_SMALL or ICON_MEDIUM
     * @return the toggle icon or null if none available
     */
    public Icon getIcon(int sizeHint);

    /**
     * Returns true if content is shown in this layout
     * 
     * @return true if shown, otherwise false
     */
    public boolean isContentShown();

    /**
     * Attach the layout to the specified client container.
     * 
     * @param container the application that contains the layout
     * @param oldContentBounds bounds occupied by the existing app content or
     *            null if none
     */
    public void attach(AbstractModularApp container, Rectangle oldContentBounds);

    /**
     * Detach the layout from the specified client container.
     * 
     * @param container the application that contains the layout
     * @return bounds occupied by the existing layout's content or null if none
     */
    public Rectangle detach(AbstractModularApp container);

    /**
     * Setup the controller for the module.
     * 
     * @param module the module to setup
     */
    public void setupModule(ModInfo module);

    /**
     * Set the module that shall be presented next. The module will not actually
     * be presented until presentModule is called.
     * 
     * @param container the application that holds the layout
     * @param module the module to be presented
     * @param icon icon for the presented module
     */
    void setPresentedModule(AbstractModularApp container, ModInfo module,
            Icon icon);

    /**
     * Clear the module that was to be presented.
     * 
     * @param container the application that holds the layout
     * @param module the module to be presented
     */
    void clearPresentedModule(AbstractModularApp container, ModInfo module);

    /**
     * Presents a module in the container and refreshes the GUI to show the
     * module.
     * 
     * @param container the application that holds the layout
     * @param module the module to be presented, if null then nothing get
     *            presented
     * @return true if presentation was successful else false
     */
    boolean presentModule(AbstractModularApp container, ModInfo module);

    /**
     * Request that the presented module be terminated.
     * 
     * @param container the application that holds the layout
     * @param module the module to be terminated
     */
    void presentationTerminate(AbstractModularApp container, ModInfo module);

    /**
     * Request bounds for the specified modular application content.
     * 
     * @param module the requesting module
     * @param size the size requested
     * @param last true if this is the last say in the next round
     * @param negotiator modular application's negotiator
     */
    void requestSize(Module module, Dimension size, boolean last,
            ModularAppSizeNegotiator negotiator);

    /**
     * Invalidate the layout.
     */
    public void invalidate();

    /**
     * Do the layout
     */
    public void layout();
}
