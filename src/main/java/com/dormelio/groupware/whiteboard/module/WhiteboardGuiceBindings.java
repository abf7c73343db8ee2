package com.dormelio.groupware.whiteboard.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

/**
 * Defines the bindings between interfaces used throughout the client and their
 * concrete classes.
 */
public class WhiteboardGuiceBindings
    extends AbstractModule
{
    /**
     * A single I18n for the module's bundle. It is bound as an instance, so every injection shares
     * it.
     */
    private I18n localization = I18n.create(WhiteboardModule.class);

    @Override
    protected void configure()
    {
        bind(I18n.class).toInstance(localization);

        // Set the WhiteboardModule as the publisher for our metadata.
        bind(ModulePublisherInfo.class).to(WhiteboardModule.class);
        // The module also owns the preferences panel.
        bind(PreferencesPanelOwner.class).to(WhiteboardModule.class);
    }
}
