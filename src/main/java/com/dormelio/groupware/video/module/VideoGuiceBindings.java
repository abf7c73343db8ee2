/*
 * Guice bindings for the video module: one shared localization object, with requests for publisher
 * info and for the preferences panel owner routed to VideoModule and AudioVideoPrefsOwner.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.classroom.client.AudioVideoPrefsOwner;
import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

public class VideoGuiceBindings extends AbstractModule {
    private I18n localization = I18n.create(VideoModule.class);

    @Override
    protected void configure()
    {
        // Every injected I18n, including those taken by VideoPublisher and
        // VideoCameraSettingsPrefsPanel, receives this same instance.
        bind(I18n.class).toInstance(localization);
        bind(ModulePublisherInfo.class).to(VideoModule.class);
        bind(PreferencesPanelOwner.class).to(AudioVideoPrefsOwner.class);
    }
}
