// Stand-in for the JxBrowser browser component (commercial, served by no registry): a plain
// stand-in with only the members that 011's JxBrowserContainer and parts 219-221 call.
package com.teamdev.jxbrowser.events;

public class NavigationStatusCode
{
    private final int value;
    private final String description;

    public NavigationStatusCode(int value, String description)
    {
        this.value = value;
        this.description = description;
    }
}
