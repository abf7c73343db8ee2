/*
 * Replies with the version manager's text followed by platform and Java details, ignoring any
 * arguments.
 */
package com.dormelio.util.command;

import com.dormelio.platform.Platform;
import com.dormelio.util.QuotedStringTokenizer;
import com.dormelio.util.VersionManager;
import com.google.inject.Inject;

/**
 * Command that displays system version and configuration information.
 */
public class VersionCmd extends CommandAdapter {
    /*
     * The version manager to use.
     */
    private VersionManager versionMgr;

    /**
     * This must be called, here through Guice injection, before execute, because execute
     * dereferences versionMgr.
     */
    @Inject
    public void initVersionManager(VersionManager versionMgr) {
        this.versionMgr = versionMgr;
    }

    @Override
    public void execute(CommandProcessor cp, String cmd,
                        QuotedStringTokenizer args) {
        // The blank-line separator always makes this a multi-line reply, so it is sent with
        // RESP_VERSION plus 10.
        sendResponse(RESP_VERSION,
                     versionMgr.toString() + "\n\n" +
                     Platform.getInfo() + "\n" +
                     Platform.getJavaInfo());
    }
}
