package com.dormelio.groupware.transfer.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

/**
 * An implementation of com.google.inject.Module that specifies the
 * guice bindings for the class module
 */
public class TransferGuiceBindings extends AbstractModule
{

    /**
     * Uses the same bundle as TransferModule, so injected users such as TransferPublisher resolve
     * keys from this package's strings.
     */
    private I18n localization = I18n.create(TransferModule.class);

    protected void configure()
    {
        bind(I18n.class).toInstance(localization);
        // The publisher's module name, title and icon come from the TransferModule singleton
        // through this binding.
        bind(ModulePublisherInfo.class).to(TransferModule.class);
    }

}
