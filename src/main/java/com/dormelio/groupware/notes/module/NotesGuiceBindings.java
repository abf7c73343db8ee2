package com.dormelio.groupware.notes.module;

import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

/**
 * Guice bindings for the notes module: the strings and resources its panel reads.
 */
public class NotesGuiceBindings extends AbstractModule
{
    private I18n localization = I18n.create(NotesModule.class);

    @Override
    protected void configure()
    {
        bind(I18n.class).toInstance(localization);
    }
}
