package com.dormelio.groupware.appshare.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

/**
 * Guice IoC bindings for AppShare.
 * 
 */
public class AppShareGuiceBindings extends AbstractModule
{
   private I18n localization = I18n.create(AppShareModule.class);

   protected void configure()
   {
      // Injected I18n looks up strings for AppShareModule, not for this class.
      bind(I18n.class).toInstance(localization);
      // Requests for ModulePublisherInfo are served by AppShareModule.
      bind(ModulePublisherInfo.class).to(AppShareModule.class);
   }
}
