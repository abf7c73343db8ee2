package com.dormelio.util;

import com.google.inject.ImplementedBy;

/**
 * Provides the I18n of a component, so that components which Guice builds
 * receive their resources through injection.
 */
@ImplementedBy(I18nProviderImpl.class)
public interface I18nProvider
{
    /**
     * Gets the I18n for the class of the given object, or for the object
     * itself if it is a Class.
     *
     * @param context the <code>Class</code> or <code>Object</code> whose resources are wanted
     * @return the I18n of that class
     */
    public I18n get(Object context);
}
