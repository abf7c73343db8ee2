package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.module.ParticipantSelector;
import com.dormelio.groupware.module.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * Binds both the PiBean-annotated JComponent and ParticipantSelector to ParticipantInfoBean.
 */
public class ParticipantGuiceBindings extends AbstractModule
{

    @Override
    protected void configure()
    {
        bind(JComponent.class).annotatedWith(ParticipantGuiceAnnotations.PiBean.class).to(ParticipantInfoBean.class);
        bind(java.lang.Runtime.class).toProvider(ParticipantRuntimeProvider.class);
        bind(ParticipantSelector.class).to(ParticipantInfoBean.class);
        // I18n resolves against this module class's resources.
        bind(I18n.class).toInstance(I18n.create(this));
        // A single JScrollPane instance is handed to every injection point of this injector.
        bind(JScrollPane.class).toInstance(new JScrollPane());
        bind(ModulePublisherInfo.class).to(ParticipantModule.class);
    }

}
