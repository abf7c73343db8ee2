package com.teamdev.jxbrowser.safari;

import com.teamdev.jxbrowser.Browser;
import com.teamdev.jxbrowser.BrowserFactory;

/**
 * Factory to create Safari<sup>&trade;</sup> browser.
 *
 * @see com.teamdev.jxbrowser.BrowserFactory
 */
public final class SafariBrowserFactory extends BrowserFactory {

    /**
     * Every call builds a new browser backed by a new Safari engine.
     */
    protected Browser create() {
        return new SafariBrowser();
    }
}
