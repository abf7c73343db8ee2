package com.dormelio.groupware.whiteboard.tools;

/**
 * A tool that the canvas shows through a Swing component of its own while it is edited.
 */
public interface ToolRenderer
{
    /**
     * @return the name of the class of the component that renders the tool
     */
    String getRendererClassName();

    /**
     * Removes the rendering component from the canvas.
     */
    void removeRenderer();
}
