/*
 * Represents an engine type that cannot be used: isSupported() is always false, and getName()
 * throws UnsupportedOperationException.
 */
package com.teamdev.jxbrowser;

public class UnsupportedBrowserType extends BrowserType {

    public boolean isSupported() {
        return false;
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }
}
