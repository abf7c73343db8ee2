package com.teamdev.jxbrowser.safari;

import com.teamdev.jxbrowser.BrowserFunction;
import com.teamdev.jxbrowser.webkit.SafariBrowserFunction;

/**
 * Adapts a {@link BrowserFunction} to the Safari engine's function interface.
 */
public class BrowserFunctionProxy implements SafariBrowserFunction {

    private final BrowserFunction proxy;

    /**
     * Arguments pass through as one array, and the function's result is returned unchanged.
     */
    public BrowserFunctionProxy(BrowserFunction proxy) {
        this.proxy = proxy;
    }

    public Object invoke(Object... args) {
        return proxy.invoke(args);
    }
}
