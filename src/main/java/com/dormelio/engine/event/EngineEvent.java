/*
 * Carries an integer id and a file to listeners, with the ConferencingEngine that built it kept as
 * the EventObject source.
 */
package com.dormelio.engine.event;

import com.dormelio.engine.ConferencingEngine;

import java.io.File;
import java.util.EventObject;

public class EngineEvent extends EventObject
{
    // Constants //////////////////////////////////////////////////////////////
    public static final int OPEN_DOCUMENT = 1;
    public static final int DOCUMENT_OPENED = 2;
    // Instance Variables /////////////////////////////////////////////////////
    private int id;
    private File file;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    //
    public EngineEvent(ConferencingEngine source, int id, File file)
    {
        // EventObject rejects a null source with IllegalArgumentException, so every event has an
        // engine; the file may be null.
        super(source);
        // The id is stored as given, with no check against OPEN_DOCUMENT or DOCUMENT_OPENED.
        this.id = id;
        this.file = file;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    //
    public int getID()
    {
        return (this.id);
    }

    public File getFile()
    {
        return (this.file);
    }

    public ConferencingEngine getEngine()
    {
        // The cast holds for the source set by this constructor, which accepts only a
        // ConferencingEngine.
        return ((ConferencingEngine) getSource());
    }
}
