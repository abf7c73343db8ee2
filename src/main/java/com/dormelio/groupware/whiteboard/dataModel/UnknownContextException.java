package com.dormelio.groupware.whiteboard.dataModel;

/**
 * This exception is used by the DataModel when it cannot determine a context
 * reference.
 * 
 *
 */
@SuppressWarnings("serial")
public class UnknownContextException extends Exception {
    /**
     * Carries no detail message; the String constructor can name the unresolved context.
     */
    public UnknownContextException() {
        super();
    }

    public UnknownContextException(String message) {
        super(message);
    }
}
