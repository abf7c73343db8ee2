package com.dormelio.groupware.chair.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

/**
 * Guice bindings for the chair module: its strings, and the module itself as the publisher's
 * module information.
 */
public class ChairGuiceBindings extends AbstractModule
{
   private I18n i18n = I18n.create(ChairModule.class);

   @Override
   protected void configure()
   {
      bind(I18n.class).toInstance(i18n);
      bind(ModulePublisherInfo.class).to(ChairModule.class);
   }
}
