package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * Callers must handle a null return for an unrecognised element name.
 */
public interface BrandingAPI extends ImpsAPI
{
    /**
     * Look up a branding string for the key provided.
     *
     * @param   element name of the requested branding element
     * @return the associated value for the branding name or null if the property/branding element
     * is not recognized.
     */
    public String getBrandingString(String element);
}

// BrandingAPI
