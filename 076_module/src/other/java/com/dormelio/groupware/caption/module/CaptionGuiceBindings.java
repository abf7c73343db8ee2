/*
 * Guice module for captioning that binds I18n to one localization instance built for CaptionModule
 * at construction, and answers ModulePublisherInfo requests with CaptionModule.
 */
package com.dormelio.groupware.caption.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

public class CaptionGuiceBindings extends AbstractModule {
	private I18n localization;

	public CaptionGuiceBindings() {
		localization = I18n.create(CaptionModule.class);
	}

	/*
	 * @see com.google.inject.AbstractModule#configure()
	 */
	@Override
	protected void configure() {
		bind(I18n.class).toInstance(localization);
		bind(ModulePublisherInfo.class).to(CaptionModule.class);
	}
}
