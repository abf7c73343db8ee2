/*
 * Unchecked exception raised when a browser type cannot run in the current environment; it can
 * optionally carry the rejected BrowserType.
 */
package com.teamdev.jxbrowser;

public class UnsupportedBrowserTypeException extends RuntimeException {

    /**
     * Stays null for the constructors that take no BrowserType, so getType() may return null.
     */
    private BrowserType type;

    public UnsupportedBrowserTypeException(BrowserType type) {
        this.type = type;
    }

    public UnsupportedBrowserTypeException(String message) {
        super(message);
    }

    public UnsupportedBrowserTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedBrowserTypeException(Throwable cause) {
        super(cause);
    }

    public UnsupportedBrowserTypeException(BrowserType type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public UnsupportedBrowserTypeException(BrowserType type, String message) {
        super(message);
        this.type = type;
    }

    public BrowserType getType() {
        return type;
    }

}
