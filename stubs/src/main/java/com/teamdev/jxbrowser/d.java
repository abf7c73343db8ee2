// Stand-in for the start-up check of the JxBrowser component (commercial, served by no registry),
// obfuscated as d in part 219's BrowserFactory: it always refuses, so no browser is made here.
package com.teamdev.jxbrowser;

final class d
{
    static d a()
    {
        return new d();
    }

    void b()
    {
        throw new IllegalStateException("JxBrowser is not licensed here");
    }
}
