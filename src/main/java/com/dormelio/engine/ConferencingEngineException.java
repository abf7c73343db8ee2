package com.dormelio.engine;

/**
 * All engine exceptions extend this base class.
 *
 */
public class ConferencingEngineException extends Exception {
    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new ConferencingEngineException object.
     */
    public ConferencingEngineException() {
        // Leaves the message null, so getMessage() returns null.
        super();
    }

    /**
     * Creates a new ConferencingEngineException object.
     *
     * @param  message  The exception message (description).
     */
    public ConferencingEngineException(String message) {
        // Sets the message only; no cause is attached.
        super(message);
    }
}
