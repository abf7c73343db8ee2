package com.dormelio.groupware.invite.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

/**
 * InviteGuiceBindings binds I18n to the module's localization and
 * ModulePublisherInfo and PreferencesPanelOwner to InviteModule.
 */
public class InviteGuiceBindings extends AbstractModule
{
  /**
   * Localization support
   */
  private I18n localization = I18n.create(InviteModule.class);

  protected void configure()
  {
    bind(I18n.class).toInstance(localization);

    bind(ModulePublisherInfo.class).to(InviteModule.class);
    bind(PreferencesPanelOwner.class).to(InviteModule.class);
  }
}
