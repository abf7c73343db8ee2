package com.dormelio.classroom.client;

import com.dormelio.util.I18n;
import com.google.inject.Singleton;

/**
 * Implementation of {@link BrandingI18nProvider}. Call {@link #init(I18n)} to
 * configure the underlying I18n instance.
 */
@Singleton
public class BrandingI18nProviderImpl implements BrandingI18nProvider
{
    /**
     * Underlying I18n instance. Must be set before this provider is of any use
     */
    private I18n branding = null;

    @Override
    public I18n get()
    {
        // Returns null until init has been called, so callers that use the result at once fail
        // before then.
        return branding;
    }

    /**
     * Configures this provider instance
     *
     * @param i18n
     *            I18n instance for branding
     */
    public void init(I18n i18n)
    {
        // Replaces any earlier instance; as a singleton, every holder of this provider sees the
        // change.
        branding = i18n;
    }

}
