/*
 * Guice bindings for the online module: every request for I18n gets one shared instance created
 * for OnlineModule, and PreferencesPanelOwner resolves to OnlineModule, which is how the
 * preference panels' injected constructors receive both.
 */
package com.dormelio.groupware.online.module;

import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

public class OnlineGuiceBindings extends AbstractModule
{
    private I18n localization =
            I18n.create(OnlineModule.class);

    @Override
    protected void configure()
    {
        bind(I18n.class).toInstance(localization);
        bind(PreferencesPanelOwner.class).to(OnlineModule.class);
    }
}
