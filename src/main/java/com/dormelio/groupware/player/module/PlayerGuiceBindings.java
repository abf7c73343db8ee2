/*
 * Sets up Guice bindings for the player: each listed class gets one shared instance per injector,
 * and every I18n injection gets the instance created here.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * This is the Guice module.  It defines the bindings used for injection.
 */
public class PlayerGuiceBindings
  extends AbstractModule
{
  private I18n i18n = I18n.create(this);

  /**
   * Configures the bindings.
   */
  @Override
  protected void configure()
  {
    bind(PlayerModule.class).in(Singleton.class);
    bind(ModulePublisherInfo.class).to(PlayerModule.class);
    bind(PlayerModel.class).in(Singleton.class);
    bind(PlayerIndexUtils.class).in(Singleton.class);
    bind(WaitingStatusModel.class).in(Singleton.class);
    // The interface's @ImplementedBy picks DefaultPlaybackSliderModel, and this scope makes the
    // dialog and other users share one slider.
    bind(PlaybackSliderModel.class).in(Singleton.class);
    bind(IndexDialog.class).in(Singleton.class);
    bind(I18n.class).toInstance(i18n);
  }
}
