package com.dormelio.browser.macosx;

/**
 * Creates the window for a page's request to open a new window around the native view that
 * WebKit made for it.
 */
public interface WebKitFrameFactory
{
    public void createNewFrameForView(String initURL, long nativeView, int creatingPolicy,
        int initX, int initY, int initWidth, int initHeight, boolean isResizable,
        boolean hasToolbars, boolean hasStatusBar);
}
