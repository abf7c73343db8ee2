package com.dormelio.util;

import com.google.inject.Singleton;

/**
 * The {@link I18nProvider} of the program: each component gets the
 * {@link I18n#create(Object)} of its own class.
 */
@Singleton
public class I18nProviderImpl implements I18nProvider
{
    @Override
    public I18n get(Object context)
    {
        return I18n.create(context);
    }
}
