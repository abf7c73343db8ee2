package com.dormelio.groupware.whiteboard.attributes;

/**
 * A color attribute of a tool, with its alpha.
 */
public interface ToolColorInterface
{
    /**
     * @return the color, a {@link java.awt.Color}
     */
    Object getColor();

    int getAlpha();

    void setAlpha(int alpha);

    void setColor(Object rgbaObject, int alpha);

    void setColor(int red, int green, int blue, int alpha);

    /**
     * @param rgba the color in its lower 24 bits
     */
    void setColor(long rgba, int alpha);
}
