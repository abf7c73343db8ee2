/*
 * Guice module for polling: one shared I18n instance, single instances of the model, module,
 * translator and type factory, and ModulePublisherInfo resolved to PollingModule.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

public class PollingGuiceBindings extends AbstractModule
{
    private I18n i18n = I18n.create(this);

    @Override
    protected void configure()
    {
        bind(I18n.class).toInstance(i18n);
        bind(PollingModel.class).in(Singleton.class);
        bind(PollingModule.class).in(Singleton.class);
        bind(PollingResponseTranslator.class).in(Singleton.class);
        bind(PollTypeFactory.class).in(Singleton.class);
        // PollingModule is bound as a singleton, so injecting ModulePublisherInfo gives that same
        // instance.
        bind(ModulePublisherInfo.class).to(PollingModule.class);
    }
}
