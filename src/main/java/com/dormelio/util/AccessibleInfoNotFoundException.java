package com.dormelio.util;

/**
 * This Exception is thrown when a needed piece of Accessibility information is
 * not found in an {@link javax.accessibility.AccessibleContext}.
 */
public class AccessibleInfoNotFoundException extends RuntimeException {
    /**
     * Create an AccessibleInfoNotFoundException
     */
    public AccessibleInfoNotFoundException() {
        // Unchecked, so methods that throw it need not declare it and callers need not catch it.
        super();
    }

    /**
     * Create an AccessibleInfoNotFoundException with a message
     * 
     * @param msg
     *            the message
     */
    public AccessibleInfoNotFoundException(String msg) {
        super(msg);
    }

    /**
     * Create an AccessibleInfoNotFoundException wrapping another Throwable
     * 
     * @param cause
     *            the underlying (wrapped) exception
     */
    public AccessibleInfoNotFoundException(Throwable cause) {
        // As with RuntimeException, the message becomes cause.toString(), or null when cause is
        // null.
        super(cause);
    }

    /**
     * Create an AccessibleInfoNotFoundException wrapping another Throwable
     * 
     * @param msg
     *            the message
     * @param cause
     *            the underlying (wrapped) exception
     */
    public AccessibleInfoNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
