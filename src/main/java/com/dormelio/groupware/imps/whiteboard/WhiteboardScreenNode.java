package com.dormelio.groupware.imps.whiteboard;

/**
 * A screen or screen group in the tree of screens of a whiteboard file, as the whiteboard hands
 * it to other modules through {@link com.dormelio.groupware.imps.WhiteboardFilePreviewAPI}.
 */
public interface WhiteboardScreenNode
{
    /**
     * @return the screen or group name.
     */
    String getName();

    /**
     * @return the parent node, or null for the root.
     */
    WhiteboardScreenNode getParent();

    int getChildCount();

    WhiteboardScreenNode getChild(int index);
}
