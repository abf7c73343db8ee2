package com.dormelio.groupware.whiteboard.module.ui.keyboard;

/**
 * The opacity that the on-screen keyboard's parts are painted with.
 */
public interface AlphaSource
{
    /**
     * @return the opacity, from 0 (transparent) to 1 (opaque)
     */
    float getAlpha();
}
