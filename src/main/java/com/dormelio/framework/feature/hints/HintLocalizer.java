package com.dormelio.framework.feature.hints;

import com.dormelio.util.Resource;

/**
 * Looks up the content that a localized hint value names: a configRsrc or featureRsrc key instead
 * of a literal value.
 */
public interface HintLocalizer
{
    /**
     * @return The text for the key in the given context, or null if there is none
     */
    String getString(LocalizationContext context, String key);

    /**
     * @return The resource for the key in the given context, or null if there is none
     */
    Resource getResource(LocalizationContext context, String key);
}
