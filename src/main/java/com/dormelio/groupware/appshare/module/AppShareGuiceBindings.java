package com.dormelio.groupware.appshare.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.gui.component.PreferencesPanelOwner;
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
      // The module is bound here, so that it and the commands that inject it are made in the
      // module's own injector, with its I18n.
      bind(AppShareModule.class);
      // Requests for ModulePublisherInfo are served by AppShareModule.
      bind(ModulePublisherInfo.class).to(AppShareModule.class);
      // The preference panels are owned by AppShareModule.
      bind(PreferencesPanelOwner.class).to(AppShareModule.class);
   }
}
