package com.dormelio.groupware.notes.module.text;

import com.dormelio.groupware.notes.module.event.FontSizeChangeEvent;
import com.dormelio.groupware.notes.module.event.FontSizeChangeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps one font size, always within MIN_FONT_SIZE to MAX_FONT_SIZE, and notifies registered
 * listeners when it changes.
 */
public class NotesResizableText implements ResizeableText
{
    /**
     * The current fontSize being used.  This is initialized to the
     * default font size but it may be overridden based on user
     * preferences.
     */
    private int currentFontSize = DEFAULT_FONT_SIZE;
    
    /**
     * List of observers to be notified of font changes.
     */
    private List fontSizeListeners = new ArrayList();
    

    public int getTextSize()
    {
        return currentFontSize;
    }
    
    /**
     * Sets the currently used font size.  This notifies all listeners
     * of the font size change if the size differs.
     *
     * @param size The currently selected font size
     */
    private void setCurrentFontSize(int size)
    {
        // Repeating the current size notifies nobody.
        if (currentFontSize != size)
        {
            currentFontSize = size;
            fireFontChangeEvent();
        }
    }
    
    /**
     * Resets the font to the default size.
     */
    public void setDefaultTextSize()
    {
        setTextSize(Integer.toString(DEFAULT_FONT_SIZE));
    }

    public void setTextSize(String size)
    {
        // Null, unparsable and out-of-range text never reaches the field: "60" becomes 48, "-3"
        // becomes 8, "abc" becomes 12.
        int iSize = checkBounds(size);
        setCurrentFontSize(iSize);
    }

    /**
     * Ensures the font size specified is between the range allowed. <p>
     *
     * @param size The size to check.
     *
     * @return The size of the font, <code>DEFAULT_FONT_SIZE</code> is
     *         returned if <code>size == null</code> or a
     *         <code>NumberFormatException</code> is generated.
     */
    private int checkBounds(String size)
    {
        int fontSize = DEFAULT_FONT_SIZE;
        
        // Only change the size if it is a valid format.
        if (size != null)
        {
            try
            {
                // Integer.parseInt rejects surrounding spaces, so " 14" falls back to 12.
                fontSize = Integer.parseInt(size);
                if (fontSize < MIN_FONT_SIZE)
                {
                    fontSize = MIN_FONT_SIZE;
                }
                else if (fontSize > MAX_FONT_SIZE)
                {
                    fontSize = MAX_FONT_SIZE;
                }
            }
            // On exception, set it back to the default
            catch (NumberFormatException nfe)
            {
                // Bad text resets to 12 rather than keeping the current size, so it can still fire
                // a change.
                fontSize = DEFAULT_FONT_SIZE;
            }
        }
        
        return fontSize;
    }

    /**
     * Adds a font size change listener to the list of listeneres to
     * be notified if fired.
     *
     * @param listener FontSizeChangeListener to add
     */
    public void addFontSizeListener(FontSizeChangeListener listener)
    {
        if (listener != null)
        {
            synchronized (fontSizeListeners)
            {
                fontSizeListeners.add(listener);
            }
        }
        // Notifies every registered listener, not only the new one, so the newcomer learns the
        // current size. This also runs when the listener is null.
        fireFontChangeEvent();
    }
    
    /**
     * Removes a font size change listener from the list of listeners.
     *
     * @param listener FontSizeChangeListener to remove
     */
    public void removeFontSizeListener(FontSizeChangeListener listener)
    {
        if (listener != null)
        {
            synchronized (fontSizeListeners)
            {
                fontSizeListeners.remove(listener);
            }
        }
    }
    
    /**
     * Fires a font size is changed event to notifies all listeners
     * that a the font has changed size.
     *
     * Note: the code below is synchronized on the font size listener list.
     */
    private void fireFontChangeEvent()
    {
        // Listeners run while this lock is held, and all of them share one event object.
        synchronized (fontSizeListeners)
        {
            FontSizeChangeEvent e = new FontSizeChangeEvent(this);
            e.setFontSize(currentFontSize);
            
            Iterator it = fontSizeListeners.iterator();
            while(it.hasNext())
            {
                FontSizeChangeListener changeListener = (FontSizeChangeListener)it.next();
                changeListener.fontSizeChanged(e);
            }
        }
    }
}
