/*
 * Guice module that wires the participant module, binding interfaces to their participant
 * implementations or to fixed instances. Three provider methods resolve the session Client, its
 * ClientList and the application frame at injection time. The I18n, JScrollPane and Impls
 * instances are created once when configure runs, so every injection of those types receives the
 * same object.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.module.CommonGuiceAnnotations;
import com.dormelio.groupware.module.FeatureModularApp;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.imps.Impls;
import com.dormelio.imps.ImplsTracker;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class ParticipantGuiceBindings extends AbstractModule
{

    @Override
    protected void configure()
    {
        // ParticipantInfoBean serves both as the annotated JComponent and, below, as the
        // ParticipantSelector.
        bind(JComponent.class).annotatedWith(ParticipantGuiceAnnotations.PiBean.class).to(ParticipantInfoBean.class);
        bind(java.lang.Runtime.class).toProvider(ParticipantRuntimeProvider.class);
        bind(ParticipantSelector.class).to(ParticipantInfoBean.class);
        bind(I18n.class).toInstance(I18n.create(this));
        bind(JScrollPane.class).toInstance(new JScrollPane());
        bind(ModulePublisherInfo.class).to(ParticipantModule.class);
        bind(ModularApp.class).to(FeatureModularApp.class);
        bind(Impls.class).toInstance(ImplsTracker.getInstance());
    }

    /**
     * The session's client, once the online or player module has made it.
     */
    @Provides
    Client provideClient(ClientProvider clientProvider)
    {
        // Unscoped, so this runs on each injection and reflects whatever the ClientProvider holds
        // at that moment.
        return clientProvider.get();
    }

    /**
     * The client list of the session's client.
     */
    @Provides
    ClientList provideClientList(ClientProvider clientProvider)
    {
        return clientProvider.get().getClientList();
    }

    /**
     * The main window.
     */
    @Provides
    @CommonGuiceAnnotations.AppFrame
    Frame provideAppFrame(DialogParentProvider parentProvider)
    {
        // The dialog parent supplies the frame bound under the AppFrame annotation.
        return parentProvider.getDialogParent();
    }

}
