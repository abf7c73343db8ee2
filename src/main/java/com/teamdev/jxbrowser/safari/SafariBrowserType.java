package com.teamdev.jxbrowser.safari;

import com.jniwrapper.PlatformContext;
import com.teamdev.jxbrowser.BrowserType;

/**
 * Safari browser type, supported on non-PowerPC Mac OS.
 *
 * @see BrowserType
 */
public class SafariBrowserType extends BrowserType {

    public boolean isSupported() {
        // True only on Mac OS, and only when the platform is neither 32-bit nor 64-bit PowerPC.
        return PlatformContext.isMacOS() && !PlatformContext.isPPC() && !PlatformContext.isPPC64();
    }

    public String getName() {
        return "Safari";
    }
}
