/*
 * Guice module for the multimedia module: it hands every injection of I18n one shared instance,
 * made in the constructor, and resolves ModulePublisherInfo requests to MultimediaModule.
 */
package com.dormelio.groupware.multimedia.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

/**
 * Multimedia module bindings for Guice.
 */
public class MultimediaGuiceBindings
    extends AbstractModule
{

// ============ FIELDS ==========================================================================

    private final I18n localization;

// ============ CONSTRUCTOR ==========================================================================

    /**
     * Creates a new instance.
     */
    public MultimediaGuiceBindings()
    {
        // Created once per bindings object, so every I18n injection from this module receives the
        // same object.
        localization = I18n.create(MultimediaModule.class);
    }

// ============ OVERRIDES ==========================================================================

    @Override
    protected void configure()
    {
        // toInstance reuses the existing object, so Guice never constructs another I18n.
        bind(I18n.class).toInstance(localization);
        // Requests for ModulePublisherInfo are met by a MultimediaModule that the injector builds.
        bind(ModulePublisherInfo.class).to(MultimediaModule.class);
    }

}
