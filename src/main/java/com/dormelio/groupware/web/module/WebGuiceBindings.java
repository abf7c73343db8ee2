package com.dormelio.groupware.web.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

public class WebGuiceBindings extends AbstractModule {

	private I18n i18n = I18n.create(WebModule.class);

	@Override
	protected void configure(){
		// One I18n, created against WebModule.class, is shared by every class that gets I18n
		// injected.
		bind(I18n.class).toInstance(i18n);
		//Register Module Publisher
		bind(ModulePublisherInfo.class).to(WebModule.class);
		// The web tour's preferences panel belongs to the module
		bind(PreferencesPanelOwner.class).to(WebModule.class);
	}
}
