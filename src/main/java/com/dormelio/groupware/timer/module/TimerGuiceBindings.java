/*
 * Guice setup for the timer: one I18n built from TimerModule's strings is injected everywhere, and
 * ModulePublisherInfo requests are served by TimerModule.
 */
package com.dormelio.groupware.timer.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

/**
 * Guice bindings for the timer module
 */
public class TimerGuiceBindings extends AbstractModule
{
    private I18n localization = I18n.create(TimerModule.class);

    @Override
    protected void configure()
    {
        bind(I18n.class).toInstance(localization);
        // TimerPublisher's constructor takes its module icon and names from this binding.
        bind(ModulePublisherInfo.class).to(TimerModule.class);
    }
}
