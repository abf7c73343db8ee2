package com.dormelio.groupware.activity.module;

import com.dormelio.groupware.activity.module.model.ActivityTypeConfig;
import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

/**
 * Guice bindings for a Guice-capable Activity module.
 * 
 */
public class ActivityGuiceBindings extends AbstractModule
{
	private I18n i18n = I18n.create(this);
	private ActivityTypeConfigProvider configProvider = new ActivityTypeConfigProvider();
	
	public ActivityGuiceBindings()
	{
		super();
	}

	@Override
	protected void configure() 
	{			
		bind(I18n.class).toInstance(i18n);
		// The same provider instance serves both the provider type and the config type.
		bind(ActivityTypeConfigProvider.class).toInstance(configProvider);
		bind(ActivityTypeConfig.class).toProvider(configProvider);
		
		bind(ModulePublisherInfo.class).to(ActivityModule.class);
	}
}
