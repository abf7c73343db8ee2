// Stand-in for the JxBrowser WebKit engine (commercial, served by no registry): a plain stand-in
// with only the members that parts 219-221 call. No WebKit engine runs here, so it fails.
package com.teamdev.jxbrowser.safari.dom;

import com.teamdev.jxbrowser.dom.DOMFactory;
import com.teamdev.jxbrowser.webkit.Safari;

import org.w3c.dom.Document;

public class SafariDOMFactory implements DOMFactory
{
    public SafariDOMFactory(Safari engine)
    {
    }

    public Document createDocument(Object peer)
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }
}
