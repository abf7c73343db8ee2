// Stand-in for the JxBrowser WebKit engine (commercial, served by no registry): a plain stand-in
// with only the members that parts 219-221 call. No WebKit engine runs here, so it fails.
package com.teamdev.jxbrowser.webkit.webkit;

public interface WebPreferences
{
    boolean canLoadsImagesAutomatically();

    void setLoadsImagesAutomatically(boolean enabled);

    boolean isJavaScriptEnabled();

    void setJavaScriptEnabled(boolean enabled);

    boolean arePlugInsEnabled();

    void setPlugInsEnabled(boolean enabled);

    boolean isJavaEnabled();

    void setJavaEnabled(boolean enabled);

    String standardFontFamily();

    void setStandardFontFamily(String family);

    int defaultFontSize();

    void setDefaultFontSize(int size);
}
