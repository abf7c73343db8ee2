package com.dormelio.gui.textparser.helper;

import java.util.EventObject;

import javax.swing.text.AttributeSet;

/**
 * The event object passed to all {@link ParseListener}s.
 * 
 * @see com.dormelio.gui.textparser.helper.ParseListener
 */
public class ParseEvent extends EventObject
{
    /** The start position of text that needs to be parsed */    
    private int startPosition;

    /** The text that the ParseListener will parse */    
    private String origText;
    
    /** Any extra styling information */    
    private AttributeSet formattingAttributeSet;
    
    //----------------------------------------------------------------------------------------------------------------
    /**
     * Constructor for the ParseEvent object.
     * 
     * @param source the source of this ParseEvent
     * @param startPosition location to start parsing text
     * @param origText the text that is to be parsed 
     * @param formattingAttributeSet supplemental formatting information
     */
    public ParseEvent(Object source, int startPosition, String origText, AttributeSet formattingAttributeSet)
    {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        
        // No checks are made here or in the setters: the position may be any int and the text or
        // attributes may be null. The setters let these values change after construction.
        this.startPosition = startPosition;
        this.origText = origText;
        this.formattingAttributeSet = formattingAttributeSet;
    }
    
    //----------------------------------------------------------------------------------------------------------------
    public int getStartPosition()
    {
        return startPosition;
    }

    //----------------------------------------------------------------------------------------------------------------
    public void setStartPosition(int startPosition)
    {
        this.startPosition = startPosition;
    }

    //----------------------------------------------------------------------------------------------------------------
    public String getOrigText()
    {
        return origText;
    }

    //----------------------------------------------------------------------------------------------------------------
    public void setOrigText(String origText)
    {
        this.origText = origText;
    }
    
    //----------------------------------------------------------------------------------------------------------------
    public AttributeSet getAttributeSet()
    {
        return formattingAttributeSet;
    }

    //----------------------------------------------------------------------------------------------------------------
    public void setAttributeSet(AttributeSet formattingAttributeSet)
    {
        this.formattingAttributeSet = formattingAttributeSet;
    }
    
    //----------------------------------------------------------------------------------------------------------------
    public String toString()
    {
        // For diagnostics only. Null fields print as "null".
        return "ParseEvent=[startPosition="+startPosition+"; origText="+origText+"; styleAttributeSet="+formattingAttributeSet+"]";
    }
}
