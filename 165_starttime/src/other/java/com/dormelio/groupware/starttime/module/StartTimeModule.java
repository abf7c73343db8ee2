/*
 * Plugs the start-time bean into the module framework. The constructor registers the module's
 * title, its version component and its module type. The no-argument configure always refuses, so
 * the module runs only through configure(Client, Frame). That method builds a StartTimeBean, wires
 * it to the frame and client, and publishes it as the SessionTimeAPI provider.
 */
package com.dormelio.groupware.starttime.module;

import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.module.ModuleInapplicableException;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.util.VersionManager;

import java.awt.Frame;

public class StartTimeModule extends ModuleAdapter
{
    StartTimeBean stb;

    public StartTimeModule()
    {
        super("StartTime");
        registerTitle(getModuleName());
        VersionManager.getInstance().registerComponent(this);
        registerModuleType(1);
    }



    public void configure()
                    throws ModuleInapplicableException
    {
        throw new ModuleInapplicableException("StartTime module is not applicable offline.");
    }

    public void configure(Client theClient, Frame top)
    {
        stb = new StartTimeBean();
        stb.setAppFrame(top);
        stb.setClient(theClient);
        setBean(stb);
        registerInterfaceItem(5, 11, stb);
        Imps.provideAPI(SessionTimeAPI.class, stb);
    }

    /**
     * Delegates to the bean created by configure(Client, Frame), so stb is null until that has
     * run.
     */
    public void reset()
    {
        stb.reset();
    }
}
