package com.dormelio.groupware.imps.module;

import com.dormelio.framework.imps.ImpsAPI;

/**
 * Allows access to contextual values based on the currently set branding.
 */
public interface BrandingAPI extends ImpsAPI
{
	/**
	 * Returns a contextual value allowing application customization based on
	 * the current branding.  If no value is specified for this branding,
	 * the property value for the default branding should be returned.
	 *
	 * @param prop the property to fetched
	 * @return the value associated with the indicated property (may be null)
	 */
	public String getBrandingString(String prop);
}
