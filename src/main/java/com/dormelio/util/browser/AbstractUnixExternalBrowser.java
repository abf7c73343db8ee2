package com.dormelio.util.browser;

import com.dormelio.browser.external.ExternalBrowser;
import com.dormelio.util.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Abstract base class to assist in the implementation of external UNIX
 * browsers.
 */
abstract class AbstractUnixExternalBrowser implements ExternalBrowser {
    /** The name of the executable command */
    protected String execCommand;

    /**
     * Holds a bare command name; isAvailable looks for it as a file inside each PATH directory.
     */
    protected void setExecCommand(String execCommand) {
        this.execCommand = execCommand;
    }

    protected String getExecCommand() {
        return execCommand;
    }

    /**
     * Returns false when PATH is unset. A directory with the command's name does not count, only a
     * regular file.
     */
    @Override
    public boolean isAvailable() {
        /*
         * Make sure the command exists as a file somewhere in the path.
         */
        String path = System.getenv("PATH");

        if (path != null) {
            StringTokenizer st = new StringTokenizer(path, File.pathSeparator);

            while (st.hasMoreTokens()) {
                // StringTokenizer skips empty entries, so "a::b" checks only "a" and "b".
                File dir = new File(st.nextToken());
                File tool = new File(dir, execCommand);

                if (tool.exists() && tool.isFile()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void launch(String url) throws IOException {
        // PATH is searched again on every launch, so a missing command gives an IOException with
        // the command name.
        if (isAvailable()) {
            /*
             * Start the browser and pass the destination URL.
             */
            ProcessUtils.ignoreProcessOutput(Runtime.getRuntime().exec(getExecStringArray(url)));
        } else {
            throw new IOException("The command " + execCommand
                                  + " is not available to launch this browser");
        }
    }

    /**
     * Subclasses must implement to provide the command string array.
     *
     * @param url the URL to open in the target browser
     * @return a String[] for the exec command
     */
    protected abstract String[] getExecStringArray(String url);
}
