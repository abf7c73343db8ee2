package com.dormelio.util.browser;

import com.dormelio.browser.external.ExternalBrowser;
import com.dormelio.platform.Platform;
import com.dormelio.util.ProcessUtils;

import java.io.IOException;

/**
 * Implements the {@code ExternalBrowser} interface for the Mac OS X.
 */
public class MacOSXExternalBrowser implements ExternalBrowser {
    @Override
    public boolean isAvailable() {
        // 202 is the Mac OS X platform identifier.
        return Platform.getOS() == Platform.OS_MAC_OS_X;
    }

    /**
     * Does not call isAvailable first. The process output is discarded.
     */
    @Override
    public void launch(String url) throws IOException {
       /* Open the URL with:  open <url> */
        ProcessUtils.ignoreProcessOutput(Runtime.getRuntime().exec(new String[] {"open", url}));
    }
}
