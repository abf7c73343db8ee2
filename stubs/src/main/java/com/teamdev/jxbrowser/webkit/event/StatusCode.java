// Stand-in for the JxBrowser WebKit engine (commercial, served by no registry): a plain stand-in
// with only the members that parts 219-221 call. No WebKit engine runs here, so it fails.
package com.teamdev.jxbrowser.webkit.event;

public interface StatusCode
{
    int getValue();

    String getDescription();
}
