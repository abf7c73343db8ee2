package com.dormelio.groupware.audio.module;

import com.dormelio.classroom.client.AudioVideoPrefsOwner;
import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

/**
 * Guice bindings for the audio module.
 */
public class AudioGuiceBindings extends AbstractModule
{
   private I18n audioLocalization = I18n.create(this);

   @Override
   protected void configure()
   {
      // One I18n instance, created for this module, is shared by every I18n injection that uses
      // these bindings.
      bind(I18n.class).toInstance(this.audioLocalization);
      // This is specific for modules and is needed.
      bind(ModulePublisherInfo.class).to(AudioModule.class);
      // Panels that ask for a PreferencesPanelOwner get the AudioVideoPrefsOwner.
      bind(PreferencesPanelOwner.class).to(AudioVideoPrefsOwner.class);
   }
}
