package com.dormelio.groupware.starttime.module;

import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.jinx.Client;
import com.dormelio.util.VersionManager;

import java.awt.Frame;

/**
 * Provides a group time-stamp to the client, which can, if so designed, put up
 * a visual timer of some sort.
 *
 */
public class StartTimeModule extends ModuleAdapter
{
    /**
     * Constructor
     */
    public StartTimeModule()
    {
        super("StartTime");
        VersionManager.getInstance().registerComponent(this);
        registerModuleType(3);
    }

    public void configure() throws ModuleInapplicableException
    {
        // Always fails offline; the module only works through configure with a connected client.
        throw new ModuleInapplicableException("StartTime module is not applicable offline.");
    }

    public void configure(Client theClient, Frame top)
    {
        // Each call builds a new bean wired to this client's start-time channel.
        StartTimeBean stb = new StartTimeBean();
        stb.setAppFrame(top);
        stb.setClient(theClient);
        setBean(stb);
    }
}
