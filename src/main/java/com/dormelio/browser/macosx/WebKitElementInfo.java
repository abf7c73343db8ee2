package com.dormelio.browser.macosx;

/**
 * Information about the page element under the mouse, filled in by the native WebKit view and
 * handed to {@link DMWebKitView#mouseDidMoveOverElement(Object)}.
 */
public class WebKitElementInfo
{
    /** URL of the link under the mouse, or null where there is no link. */
    public String linkURLString = null;
}
