/*
 * Carries an integer id and a Swing component to listeners, with the ConferencingModule that built
 * it kept as the EventObject source.
 */
package com.dormelio.engine.event;

import com.dormelio.engine.ConferencingModule;

import java.util.EventObject;

import javax.swing.JComponent;

public class ModuleEvent extends EventObject
{
    // Constants //////////////////////////////////////////////////////////////
    public static final int MODULE_ITEM_SHOWN = 1;
    public static final int WINDOW_ITEM_SHOWN = 2;
    // Instance Variables /////////////////////////////////////////////////////
    private int id;
    private JComponent item;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    //
    public ModuleEvent(ConferencingModule source, int id, JComponent item)
    {
        // EventObject throws IllegalArgumentException for a null source, so every event has a
        // module; the item is not checked and may be null.
        super(source);
        // The id is kept as given, with no check against the two constants above.
        this.id = id;
        this.item = item;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    //
    public int getID()
    {
        return (this.id);
    }

    public JComponent getItem()
    {
        return (this.item);
    }
}
