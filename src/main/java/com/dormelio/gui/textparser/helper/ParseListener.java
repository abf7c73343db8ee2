package com.dormelio.gui.textparser.helper;

import java.util.EventListener;

/**
 * Implementations receive the start position, text and style to parse through the ParseEvent.
 */
public interface ParseListener extends EventListener
{
    //----------------------------------------------------------------------------------------------------------------
    /**
     * Called when the text type needs to be parsed.
     * 
     * @param e the ParseEvent that contains all the necessary info
     */
    public void textTypeChanged(ParseEvent e);
}
