/*
 * Declares running a script string for a String result and registering a BrowserFunction under a
 * name.
 */
package com.teamdev.jxbrowser;

public interface ScriptRunner {

    String executeScript(String script);

    void registerFunction(String name, BrowserFunction function);

}
