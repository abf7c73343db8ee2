package com.dormelio.groupware.notes.module.text;

import com.dormelio.groupware.notes.module.event.FontSizeChangeListener;

/**
 * NotesResizableText clamps text sizes to MIN_FONT_SIZE through MAX_FONT_SIZE inclusive and falls
 * back to DEFAULT_FONT_SIZE for unparsable input.
 */
public interface ResizeableText
{
    /** The default font size to use within the notes module */
    static final int DEFAULT_FONT_SIZE = 12;

    /** The minimum size of the font within the notes module */
    static final int MIN_FONT_SIZE = 8;

    /** The maximum size of the font within the notes module */
    static final int MAX_FONT_SIZE = 48;

    void setTextSize(String size);

    void setDefaultTextSize();
    
    int getTextSize();

    void addFontSizeListener(FontSizeChangeListener listener);

    void removeFontSizeListener(FontSizeChangeListener listener);
}
