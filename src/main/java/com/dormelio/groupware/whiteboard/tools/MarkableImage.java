package com.dormelio.groupware.whiteboard.tools;

import java.awt.Image;

/**
 * An image shown with a mark over it, a text or a small image.
 */
public interface MarkableImage
{
    void mark(String markerText);

    void mark(Image marker);

    void clearMark();
}
