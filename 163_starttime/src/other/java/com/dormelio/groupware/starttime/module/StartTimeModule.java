package com.dormelio.groupware.starttime.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.jinx.Client;
import com.dormelio.util.VersionManager;

import java.awt.Frame;

/**
 * The StartTime module.
 * <p>
 * The StartTime module shows when the session starts or how long it has
 * been running.
 */
public class StartTimeModule
    extends ModuleAdapter
{
    /**
     * Create a StartTime module. This constructor sets the module name and
     * registers the module type.
     *
     */
    public StartTimeModule()
    {
        super("StartTime"); //NOI18N
        VersionManager.getInstance().registerComponent(this);
        // Registers module type 3 alongside the version registration.
        registerModuleType(3);
    }

    /**
     * This module is not applicable offline.
     *
     *
     * @throws ModuleInapplicableException
     *             always.
     */
    public void configure()
        throws ModuleInapplicableException
    {
        // Always throws, so no bean is ever built without a client.
        throw
          new ModuleInapplicableException("StartTime module is not applicable offline."); //NOI18N
    }

    public void configure(Client theClient, Frame top) {
        // Each call builds a new bean. The bean gets the frame, then the client, which wires it in
        // as both channel and data listener before setBean.
        StartTimeBean stb = new StartTimeBean();
        stb.setAppFrame(top);
        stb.setClient(theClient);
        setBean(stb);
    }
}
