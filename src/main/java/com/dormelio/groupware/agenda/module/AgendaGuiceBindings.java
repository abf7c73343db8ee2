/*
 * Guice module that supplies agenda dependencies: a localization bundle and an AgendaLibrary are
 * bound as fixed instances, and two interfaces are routed to AgendaModule.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.groupware.agenda.AgendaLibrary;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

/**
 * Guice bindings for the agenda module.
 */
public class AgendaGuiceBindings extends AbstractModule
{
	/**
	 * Built once per module object, keyed on AgendaModule rather than this class.
	 */
	private I18n localization = I18n.create(AgendaModule.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.google.inject.AbstractModule#configure()
	 */
	@Override
	protected void configure()
	{
		bind(I18n.class).toInstance(localization);
		bind(ModulePublisherInfo.class).to(AgendaModule.class);
		bind(PreferencesPanelOwner.class).to(AgendaModule.class);
		// Created inside configure, so each injector gets its own library instance.
		AgendaLibrary library = new AgendaLibrary();
		bind(AgendaLibrary.class).toInstance(library);
	}
}
