package com.dormelio.groupware.hand.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * Guice injection bindings for hand-specific class requests.
 */
public class HandGuiceBindings
   extends AbstractModule
{
   /**
    * Keyed to HandModule's class, so injected I18n lookups match the module's own.
    */
   private I18n localization = I18n.create(HandModule.class);

   /* (non-Javadoc)
    * @see com.google.inject.AbstractModule#configure()
    */
   @Override
   protected void configure()
   {
      bind(I18n.class).toInstance(localization);
      // One module per session: the bean, the commands and the publisher share the module the
      // framework attaches.
      bind(HandModule.class).in(Singleton.class);
      // HandModule itself serves as the publisher info.
      bind(ModulePublisherInfo.class).to(HandModule.class);
   }
}
