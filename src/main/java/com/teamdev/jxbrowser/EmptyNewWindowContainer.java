/*
 * New-window container that discards the browser, so nothing is displayed.
 */
package com.teamdev.jxbrowser;

final class EmptyNewWindowContainer implements NewWindowContainer {

    public final void insertBrowser(Browser browser) {
        //skip insertion
    }

}
