package com.dormelio.gui.textparser;

import java.awt.Cursor;

/**
 * CursorInfo is an interface used by the HyperlinkMouseHandler
 * class to indicate the last cursor that was used prior to entering a hyperlink
 * state.
 *
 */
public interface CursorInfo
{
    /**
     *
     * @return Cursor the Cursor that was set on the component prior to rendering a
     * hand cursor
     */
    public Cursor getCursor();
}
