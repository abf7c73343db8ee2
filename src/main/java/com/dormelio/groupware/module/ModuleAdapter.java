package com.dormelio.groupware.module;

import com.dormelio.gui.component.PreferencesPanelOwner;
import com.google.inject.Inject;

/**
 * The base of the modules written for a {@link com.dormelio.groupware.ModularApp} (configured
 * with the client and installed, then, once all are, started) that the program loads as
 * {@link ClientModule}s. Once the session's client exists (attach), the module is configured and
 * installed in the {@link FeatureModularApp}, which places its menu items, buttons, panels and
 * preference panels in the main window; it is started when every module is attached (setupUI)
 * and stopped at cleanupUI; detach uninstalls and unconfigures it.
 * <p>
 * The program also calls {@link #start()} once at loading, before attach, and {@link #stop()}
 * after detach: a module's start does its work only while it is configured, its stop only while
 * it is installed (detach uninstalls it; unconfigure may leave its bean).
 */
public abstract class ModuleAdapter extends com.dormelio.groupware.ModuleAdapter
    implements ClientModule, PreferencesPanelOwner
{
    private FeatureModularApp host;

    public ModuleAdapter(String name)
    {
        super(name);
    }

    @Inject
    public void initModularApp(FeatureModularApp host)
    {
        this.host = host;
    }

    public void attach()
    {
        host.load(this);
    }

    public void detach()
    {
        host.unload(this);
    }

    public void setupUI()
    {
        start();
    }

    public void cleanupUI()
    {
        stop();
    }

    public void sessionStart()
    {
    }

    public void sessionStop()
    {
    }
}
