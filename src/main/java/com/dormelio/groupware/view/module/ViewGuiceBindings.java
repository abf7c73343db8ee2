/*
 * Guice configuration binding one I18n instance created for this module, and ViewModule as a
 * singleton.
 */
package com.dormelio.groupware.view.module;

import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

public class ViewGuiceBindings extends AbstractModule {

	@Override
	protected void configure() {
		this.bind(I18n.class).toInstance(I18n.create(this));
		// A singleton lets ViewAPIImpl forward mode requests to the same ViewModule that holds it.
		this.bind(ViewModule.class).in(Singleton.class);
	}

}
