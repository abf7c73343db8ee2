/*
 * Guice module that serves one shared I18n instance and fulfils ModulePublisherInfo requests with
 * BreakoutModule.
 */
package com.dormelio.groupware.breakout.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

public class BreakoutGuiceBindings extends AbstractModule
{
	private I18n i18n = I18n.create(this);

	@Override
	protected void configure()
	{
		// toInstance hands every I18n injection this same object instead of constructing new ones.
		bind(I18n.class).toInstance(i18n);
		bind(ModulePublisherInfo.class).to(BreakoutModule.class);
	}
}
