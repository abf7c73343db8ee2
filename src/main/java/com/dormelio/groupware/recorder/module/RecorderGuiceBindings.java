package com.dormelio.groupware.recorder.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

public class RecorderGuiceBindings extends AbstractModule {
    private I18n localization = I18n.create(RecorderModule.class);

    @Override
    protected void configure() {
        // One I18n for the recorder package, injected into consumers such as RecorderPublisher.
        bind(I18n.class).toInstance(localization);
        // The module is bound here, in the module's own injector, where its I18n is.
        bind(RecorderModule.class).in(Singleton.class);
        // Requests for ModulePublisherInfo receive the @Singleton RecorderModule.
        bind(ModulePublisherInfo.class).to(com.dormelio.groupware.recorder.module.RecorderModule.class);
        // The reminder's preferences panel belongs to the module.
        bind(PreferencesPanelOwner.class).to(RecorderModule.class);
    }
}
