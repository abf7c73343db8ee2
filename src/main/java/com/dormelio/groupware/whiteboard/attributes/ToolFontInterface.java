/*
 * Declares the font contract for whiteboard tools: a settable CompatibleFont, getters for its
 * name, style and size, and a settable underline flag.
 */
package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.compatibility.CompatibleFont;

/**
 * This interface is for objects which use fonts.
 */
public interface ToolFontInterface
{
    public CompatibleFont getFont();

    public void setFont(CompatibleFont font);

    public String getFontName();

    public int getFontStyle();

    public int getFontSize();

    /**
     * Underline has its own getter and setter, apart from the font and its style value.
     */
    public boolean isUnderline();

    public void setUnderline(boolean underline);
}
