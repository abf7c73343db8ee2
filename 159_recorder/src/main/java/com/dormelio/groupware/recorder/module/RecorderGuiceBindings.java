package com.dormelio.groupware.recorder.module;

import com.dormelio.groupware.module.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

public class RecorderGuiceBindings extends AbstractModule {
    private I18n localization = I18n.create(RecorderModule.class);

    @Override
    protected void configure() {
        // One I18n for the recorder package, injected into consumers such as RecorderPublisher.
        bind(I18n.class).toInstance(localization);
        // Requests for ModulePublisherInfo receive the @Singleton RecorderModule.
        bind(ModulePublisherInfo.class).to(com.dormelio.groupware.recorder.module.RecorderModule.class);
    }
}
