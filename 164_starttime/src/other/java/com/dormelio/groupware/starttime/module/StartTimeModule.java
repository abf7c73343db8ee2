/*
 * Adds the session start-time display to the groupware framework. Configuring without a client
 * always fails. Configuring with a client builds a StartTimeBean, connects it to the client and
 * frame, installs it as the module bean and offers it as the SessionTimeAPI provider.
 */
package com.dormelio.groupware.starttime.module;

import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.util.VersionManager;

import java.awt.Frame;

/**
 * StartTime module.
 */
public class StartTimeModule extends ModuleAdapter {

    public StartTimeModule() {
        super ("StartTime");
        registerTitle (getModuleName());
        VersionManager.getInstance().registerComponent (this);
        registerModuleType (1);
    }

    public void configure()
        throws ModuleInapplicableException {
        // Throws on every call, since without a Client the bean never receives a start time to
        // show.
        throw new ModuleInapplicableException (
            "StartTime module is not applicable offline.");
    }

    public void configure (Client cc, Frame top) {
        StartTimeBean stb = new StartTimeBean();

        stb.setAppFrame (top);
        stb.setClient (cc);
        setBean (stb);
        registerInterfaceItem (4, 11, stb);
        Imps.provideAPI (SessionTimeAPI.class, stb);
    }
}
