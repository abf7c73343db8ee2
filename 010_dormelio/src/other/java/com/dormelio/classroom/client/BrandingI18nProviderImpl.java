/*
 * Holds one branding I18n in a Guice singleton; get returns null until init stores a value.
 */
package com.dormelio.classroom.client;

import com.dormelio.util.I18n;
import com.google.inject.Singleton;

@Singleton
public class BrandingI18nProviderImpl implements BrandingI18nProvider {

	private I18n branding = null;

	@Override
	public I18n get() {
		return branding;
	}

	public void init(I18n i18n) {
		this.branding = i18n;
	}
}
