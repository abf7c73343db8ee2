package com.dormelio.groupware.starttime.module;

import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.util.VersionManager;

import java.awt.Frame;

/**
 * Module that provides its counterpart (StartTimeBean)
 * with the client and app frame during the configure phase.
 */
public class StartTimeModule extends ModuleAdapter {

    /**
     * Loaded on the first online configure and reused by every later one, so the name lookup runs
     * at most once per successful load.
     */
    private static Class sessionTimeApiClass;

    /**
     * Set the name to use for component registration.
     */
    public StartTimeModule() {
        super("StartTime");
        VersionManager.getInstance().registerComponent(this);
        registerModuleType(1);
    }

    /**
     * No offline configuration is supported.
     */
    public void configure() throws ModuleInapplicableException {
        throw new ModuleInapplicableException(
            "StartTime module is not applicable offline.");
    }

    /**
     * Create the StartTimeBean, and set the client and
     * app frame on it.
     *
     * @param   theClient  The client connection.
     * @param   top        The top application frame.
     */
    public void configure(Client theClient, Frame top) {
        StartTimeBean stb = new StartTimeBean();

        stb.setAppFrame(top);
        stb.setClient(theClient);
        setBean(stb);

        registerInterfaceItem(4, 10, stb);

        // Publish the bean as the provider of the session time API.
        Imps.provideAPI(
            sessionTimeApiClass == null
            ? (sessionTimeApiClass =
                  loadClass("com.dormelio.groupware.imps.SessionTimeAPI"))
            : sessionTimeApiClass,
            stb);
    }

    /**
     * Resolves the class by name through Class.forName.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrown as an Error so callers need no throws clause; a missing class aborts the
            // online configure instead of giving Imps a null type.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
