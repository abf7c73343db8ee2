package com.dormelio.groupware.activity.module;

import com.dormelio.groupware.activity.module.model.ActivityTypeConfig;
import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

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

	/**
	 * The session's client, once the online or player module has made it. Bound here, the module's
	 * Provider<Client> does not make a just-in-time binding in the shared parent injector, which
	 * would keep the Participant module's own Client binding from being made.
	 */
	@Provides
	Client provideClient(ClientProvider clientProvider)
	{
		return clientProvider.get();
	}
}
