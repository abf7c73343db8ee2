package com.dormelio.groupware.module;

import com.dormelio.framework.moduleloading.Module;
import com.dormelio.framework.moduleloading.ModuleFunctor;

public interface ClientModule extends Module
{
    /**
     * Each constant spells the name of the interface method it stands for, so a method can be
     * referred to by name.
     */
    static final String SETUP_UI_NAME = "setupUI";
    static final String CLEANUP_UI_NAME = "cleanupUI";
    static final String SESSION_START_NAME = "sessionStart";
    static final String SESSION_STOP_NAME = "sessionStop";
    
    /**
     * Called to initialize UI when this module is first loaded   
     */
    void setupUI();

    /**
     * Called to cleanup UI when this module is being unloaded
     */
    void cleanupUI();
    
    /**
     * Called when a conference session is possibly beginning.
     */
    void sessionStart();

    /**
     * Called when a conference session is about to end.
     */
    void sessionStop();

    /**
     * Wraps setupUI as a ModuleFunctor so the call can be applied generically to each loaded
     * ClientModule instance. The three functors below do the same for the other lifecycle methods.
     */
    static class SetupUIFunctor implements ModuleFunctor<ClientModule>
    {
        @Override
        public void execute(ClientModule instance)
        {
            instance.setupUI();
        }
    };

    static class CleanupUIFunctor implements ModuleFunctor<ClientModule>
    {
        @Override
        public void execute(ClientModule instance)
        {
            instance.cleanupUI();
        }
    };
    
    static class SessionStartFunctor implements ModuleFunctor<ClientModule>
    {
        @Override
        public void execute(ClientModule instance)
        {
            instance.sessionStart();
        }
    };
    
    static class SessionStopFunctor implements ModuleFunctor<ClientModule>
    {
        @Override
        public void execute(ClientModule instance)
        {
            instance.sessionStop();
        }
    };
}
