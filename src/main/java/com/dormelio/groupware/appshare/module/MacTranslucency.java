package com.dormelio.groupware.appshare.module;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Shape;
import java.awt.Window;

/**
 * This class provides no-op implementations of the methods prescribed for a
 * TranslucencyHelper to set up on Macintosh, which doesn't have the Sun
 * AWT translucency support.
 */
class MacTranslucency extends TranslucencyHelper {
    /**
     * An indication whether this helper is available for use.
     *
     * @return True if it can be used here
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * Report that translucency is supported.
     *
     * @return True
     */
    public boolean isWindowTranslucencySupported() {
        return true;
    }

    /**
     * Get the default configuration of the given device.
     *
     * @param gDev The graphics device to get a configuration for or null
     *             for the default device
     * @return The default config for this device
     * @throws NullPointerException If there is no default device
     */
    public GraphicsConfiguration getCompatibleGC(GraphicsDevice gDev) {
        if (gDev == null) {
            gDev = getDefaultDevice();
        }
        return gDev.getDefaultConfiguration();
    }

    /**
     * Mark whether the given window needs to be opaque or translucent in order
     * to look right. On the Mac, this does nothing.
     *
     * @param win The window
     * @param opaque if it needs to be opaque
     */
    public void setWindowOpaque(Window win, boolean opaque) {
    }

    /**
     * Change the shape of the given window. The shape is given in terms of
     * window coordinates. On the Mac, this does nothing.
     *
     * @param win The window
     * @param shape The desired shape
     */
    public void setWindowShape(Window win, Shape shape) {
    }
}
