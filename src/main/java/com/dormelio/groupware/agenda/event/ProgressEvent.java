package com.dormelio.groupware.agenda.event;

import com.dormelio.groupware.agenda.Operation;

import java.util.EventObject;

/**
 * Progress events indicate operation state changes, such as starting, finished
 * and being canceled.
 */
public class ProgressEvent extends EventObject {
    /**
     * Values returned by getID. The constructor stores whatever id it is given and does not check
     * it against this range.
     */
    public static final int PROGRESS_STARTED  = 1;
    public static final int PROGRESS_CHANGED  = 2;
    public static final int PROGRESS_FINISHED = 3;
    public static final int PROGRESS_CANCELED = 4;
    public static final int PROGRESS_ERROR    = 5;

    private int id;

    /**
     * Creates a new progress event from the given operation and with the given
     * id.
     *
     * @param operation progress source
     * @param id progress event id
     */
    public ProgressEvent(Operation operation, int id) {
        // EventObject rejects a null source with IllegalArgumentException, so every event has an
        // operation.
        super(operation);
        this.id = id;
    }

    /**
     * Returns the id for this progress event.
     *
     * @return progress id
     */
    public int getID() {
        return id;
    }

    /**
     * Returns the progress source operation for this progress event.
     *
     * @return progress source operation
     */
    public Operation getOperation() {
        // The cast holds because the only constructor stores an Operation as the source.
        return (Operation) source;
    }
}
