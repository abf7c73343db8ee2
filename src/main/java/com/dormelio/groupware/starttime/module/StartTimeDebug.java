/*
 * Logs for the start-time module: info only when the starttime.info debug flag is enabled, errors
 * always, with this helper as owner in the one-argument forms.
 */
package com.dormelio.groupware.starttime.module;

import com.dormelio.util.DebugFlag;
import com.dormelio.util.log.LogSupport;

public class StartTimeDebug {

    private static final String STARTTIME_INFO = "starttime.info";

    public void info(String msg) {
        info(this, msg);
    }

    public void info(Object owner, String msg) {
        if (DebugFlag.get(STARTTIME_INFO).isEnabled()) {
            LogSupport.log(owner, "INFO", msg);
        }
    }

    public void error(String msg) {
        error(this, msg);
    }

    public void error(Object owner, String msg) {
        LogSupport.error(owner, "ERROR", msg);
    }

}
