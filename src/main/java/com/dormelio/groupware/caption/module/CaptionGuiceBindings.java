package com.dormelio.groupware.caption.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

public class CaptionGuiceBindings extends AbstractModule {
    private I18n localization = I18n.create(CaptionModule.class);

    @Override
    protected void configure() {
        // things available to be injected.
        bind(I18n.class).toInstance(localization);
        // Requests for ModulePublisherInfo are served by the CaptionModule binding, not a separate
        // implementation.
        bind(ModulePublisherInfo.class).to(CaptionModule.class);

        // singletons
        bind(CaptionSources.class).in(Singleton.class);
        // One shared terminal, so listeners added through it all hang off the same instance; it
        // holds the module's one JinxTerminal.
        bind(CaptionTerminal.class).in(Singleton.class);
    }

}
