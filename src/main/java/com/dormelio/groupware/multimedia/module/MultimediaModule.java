package com.dormelio.groupware.multimedia.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.LoadFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.moduleloading.Module;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.DisconnectQueryAPI;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.imps.PlaybackTimeListener;
import com.dormelio.groupware.imps.module.PresentationModeAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.multimedia.MultimediaDebug;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * <code>MultimediaModule.java</code> Multimedia module.
 *
 */
@Singleton
public class MultimediaModule extends AbstractClientModule
        implements ModulePublisherInfo, PropertyChangeListener,
        PlaybackTimeListener
{
    /** our provider name for the DisconnectQuery API **/
    public static final String MODULE_NAME = "Multimedia";

    /**
     * File extensions accepted by the load feature, without a leading dot; createFeature lists
     * them all.
     */
    public final static String SWF_FILETYPE  = "swf";
    public final static String MPG_FILETYPE  = "mpg";
    public final static String MPE_FILETYPE  = "mpe";
    public final static String MPEG_FILETYPE = "mpeg";
    public final static String MPV_FILETYPE  = "mpv";
    public final static String MP4_FILETYPE  = "mp4";
    public final static String M4V_FILETYPE  = "m4v";
    public final static String QT_FILETYPE   = "qt";
    public final static String MOV_FILETYPE  = "mov";
    public final static String AVI_FILETYPE  = "avi";
    public final static String MP3_FILETYPE  = "mp3";
    public final static String WMV_FILETYPE  = "wmv";

    /** localized strings and images */
    private I18n i18n = I18n.create(this);
    /** the actual bean that does all the work */
    private MultimediaBean mBean;
    /** our connection to the groupware so we know if we're chair **/
    private Client client = null;
    /** our connection to the groupware so we know if we're chair **/
    private ClientList clients = null;
    /** our DisconnectQuery API implementation */
    private DisconnectQueryAPI discQuery = null;
    /** our MultimediaBean object factory **/
    private Provider<MultimediaBean> beanProvider;
    /** provides access to GroupWare ClientList **/
    private ClientProvider clientProvider;
    /** IMPS API registry */
    private Imps imps;
    /** the feature broker for this module **/
    private FeatureBroker broker;
    /** Selects the Multimedia panel as the active module */
    private BooleanFeature showFeature;
    /** Brings up a browser window dialog for loading an URL */
    private ActionFeature loadUrlFeature;
    /** Stops Multimedia play if it is running */
    private ActionFeature stopFeature;
    /** Brings up a browser window dialog for loading a local file */
    private ActionFeature loadFileFeature;
    /** the feature for showing the component on the user's layout **/
    private ComponentFeature multimediaPanelFeature;
    /** the feature for showing the component on the user's layout **/
    private ComponentFeature multimediaLibraryFeature;
    /** the conferencing engine the commands are registered with */
    private ConferencingEngine confEngine;
    /** LoadMultimediaCmd factory */
    private Provider<LoadMultimediaCmd> loadMultimediaCmd;
    /** PlayMultimediaCmd factory */
    private Provider<PlayMultimediaCmd> playMultimediaCmd;
    /** StopMultimediaCmd factory */
    private Provider<StopMultimediaCmd> stopMultimediaCmd;
    /** Feature to load multimedia files */
    private LoadFeature loadMultimedia;

    public MultimediaModule()
    {
        MultimediaDebug.UI.show();
        // The same instance is provided in attach and revoked in detach, so it is created once
        // here rather than per attach.
        discQuery = new DisconnectQueryAPI()
        {
            @Override
            public String getProvider()
            {
                return MODULE_NAME;
            }

            @Override
            public byte getTier()
            {
                return IMPS_TIER_FULL;
            }

            @Override
            public byte mayDisconnect()
            {
                // No bean exists before attach or after detach, so the module reports 0 then and
                // otherwise defers to the bean's own answer.
                return (mBean == null
                        ? 0
                        : mBean.disconnectQuery());
            }
        };
    }

    /**
     * Injects the version manager and registers this module as a component.
     * Activated by the Injector that is managed by the framework.
     */
   @Inject
   protected void initVersionManager(ComponentRegistrar cr)
   {
      // Registers this singleton instance with the component registry.
      cr.registerComponent(this);
   }

    /**
     * Injects the provider for MultimediaBeans.
     * Activated by the Injector that is managed by the framework.
     */
    @Inject
    public void initMultimediaBeanProvider(Provider<MultimediaBean> bp)
    {
        this.beanProvider = bp;
    }

   /**
    * Injects IMPS APIs.
    * Activated by the Injector that is managed by the framework.
    */
   @Inject
   public void initImps(Imps imps)
   {
      this.imps = imps;
   }

    /**
     * Injects a {@link ClientProvider} used to access the GroupWare
     * Client List.
     *
     * Activated by the Injector that is managed by the framework.
     */
    @Inject
    public void initClientProvider(ClientProvider cp)
    {
        this.clientProvider = cp;
    }

   /**
    * Injects the feature broker.
    * Activated by the Injector that is managed by the framework.
    */
   @Inject
   public void initFeatureBroker(FeatureBroker broker)
   {
      this.broker = broker;
   }

    /**
     * Injects the conferencing engine.
     * Activated by the Injector that is managed by the framework.
     */
    @Inject
    public void initConferencingEngine(ConferencingEngine ce)
    {
        this.confEngine = ce;
    }
    /**
     * Injects the loadMultimediaCmd factory.
     *
     * Activated by the Injector that is managed by the framework.
     */
    @Inject
    public void initLoadMultimediaCmd(Provider<LoadMultimediaCmd> cp)
    {
        this.loadMultimediaCmd = cp;
    }

    /**
     * Injects the playMultimediaCmd factory.
     *
     * Activated by the Injector that is managed by the framework.
     */
    @Inject
    public void initPlayMultimediaCmd(Provider<PlayMultimediaCmd> cp)
    {
        this.playMultimediaCmd = cp;
    }

    /**
     * Injects the stopMultimediaCmd factory.
     *
     * Activated by the Injector that is managed by the framework.
     */
    @Inject
    public void initStopMultimediaCmd(Provider<StopMultimediaCmd> cp)
    {
        this.stopMultimediaCmd = cp;
    }

    /** Returns the localized display name of the module. */
    @Override
    public String getDisplayNameOfModule()
    {
        return i18n.getString(StringsProperties.MULTIMEDIAMODULE_EMPTYTITLE);
    }

    /** Returns the icon of the module. */
    @Override
    public Icon getModuleIcon()
    {
        return i18n.getIcon("MultimediaModule.moduleIcon");
    }

    /** Returns the name of the module. */
    @Override
    public String getNameOfModule()
    {
        return MODULE_NAME;
    }

    /**
    * Returns the bean that does all of the work for our module.
    *
    * @return    the {@link MultimediaBean}.
    */
    protected MultimediaBean getMultimediaBean()
    {
        return mBean;
    }

    /**
    * Shows or hides the multimedia library panel.
    *
    * @param    sel     a boolean.
    */
    private void changeState(boolean sel)
    {
        if (sel)
        {
            //Can't support multi-media while presenting
            PresentationModeAPI presentationAPI = imps.findBest(
                                                PresentationModeAPI.class);
            if (presentationAPI != null && presentationAPI.isPresenting())
            {
                if (mBean != null)
                {
                    Module pm = (Module) presentationAPI.getPresentedModule();
                    if (pm != null)
                    {
                        String msg = i18n.getString(StringsProperties.MULTIMEDIAMODULE_NOMULTIMEDIAACCESSWHILEPRESENTINGMSG);
                        String title = i18n.getString(StringsProperties.MULTIMEDIAMODULE_NOMULTIMEDIAACCESSWHILEPRESENTINGTITLE);
                        // The message is shown asynchronously, so this method does not block while
                        // the user reads it.
                        ModalDialog.showMessageDialogAsync(15,
                                                             mBean,
                                                             msg,
                                                             title,
                                                             JOptionPane.ERROR_MESSAGE);
                        // The caller's request is overridden, so the code below unpublishes the
                        // library panel instead of showing it.
                        sel = false; // Override request to display libraryPanel
                    }
                }
            }
        }

        if (mBean != null) //There are situations where mBean is null at this point.
        {
            //if we're changing, we need to update the settings
            if (sel != multimediaLibraryFeature.isPublished())
            {
                mBean.getLibraryPanel().setUpdating(sel);
            }

            broker.setFeaturePublished(multimediaLibraryFeature, sel);
        }
    }

    public void setTitle(String title)
    {
    }

    /**
    * Prompts for permission to close the module if it is currently playing any
    * media.
    *
    * @return    <code>true</code> if it's okay to close.
    */
    public boolean requestClose()
    {
        // Assumes attach has run, because mBean is dereferenced without a null check.
        return mBean.stopPlaying(mBean.getComponent(), false);
    }

    /**
     * Returns the component of the Multimedia bean.
     */
    public Component getComponent()
    {
        return (mBean.getComponent());
    }

    /**
     * Tells the multimedia player whether playback is non-linear.
     *
     */
    public void setLinearity(PlaybackTimeListener.Linearity linearity)
    {
        // Any linearity other than REALTIME counts as non-linear.
        mBean.setNonLinear(linearity != PlaybackTimeListener.Linearity.REALTIME);
    }

    /**
     * Deselects the show feature and hides the module.
     */
    public void resetSession()
    {
        // The show feature exists only after setupUI, so a reset before that only touches the
        // bean.
        if (showFeature != null)
        {
            // Close out the multimedia feature
            showFeature.setValue(false);
        }

        if (mBean != null)
        {
            mBean.setModuleVisible(false);
        }
    }

    /**
     * Determines whether the module is currently playing media.
     *
     * @return    <code>true</code> if media is playing.
     */
    public boolean isContentVisible()
    {
        // Visible content means media that is currently playing; with no bean the answer is false.
        if (mBean == null) return false;
        else
        {
            return mBean.isPlaying();
        }
    }

    public boolean prepareToPresent()
    {
        // Without a bean there is nothing to stop, and presenting is refused.
        if (mBean == null)
        {
            return false;
        }

        if (mBean.isPlaying())
        {
            Chair chair = ChairProtocol.getChair(clients);
            boolean isChair = (chair != null && chair.isMe());
            // The second argument is true only when this user is not the chair. If the bean
            // declines to stop, presenting is refused.
            if (!mBean.stopPlaying(mBean.getComponent(), !isChair))
            {
                return false;
            }
        }

        // The library panel is unpublished before presenting, because changeState would refuse it
        // while presenting anyway.
        changeState(false);
        return true;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        String nm = e.getPropertyName();

        if (nm.equals("chair"))
        {
            Chair now = new Chair(client, e.getNewValue());
            Chair prev = new Chair(client, e.getOldValue());

            // Only a change in whether this user is the chair matters; a chair handed between two
            // other users changes nothing here.
            if (now.isMe() && !prev.isMe())
            {
                broker.setFeaturePublished(showFeature, true);
                // The file loader is published at creation and only toggled between enabled and
                // disabled, while the other chair-only features are published and unpublished.
                loadFileFeature.setEnabled(true);
                broker.setFeaturePublished(loadUrlFeature, true);
                broker.setFeaturePublished(stopFeature, true);
                broker.setFeaturePublished(loadMultimedia, true);
            }
            else if (prev.isMe() && !now.isMe())
            {
                broker.setFeaturePublished(showFeature, false);
                loadFileFeature.setEnabled(false);
                broker.setFeaturePublished(loadUrlFeature, false);
                broker.setFeaturePublished(stopFeature, false);
                broker.setFeaturePublished(loadMultimedia, false);

                // On losing the chair the library panel is removed outright, but only if it is
                // currently published.
                if (multimediaLibraryFeature.isPublished())
                {
                    mBean.getLibraryPanel().setUpdating(false);
                    broker.removeFeature(multimediaLibraryFeature);
                }
            }
        }
        else if (nm.equals("moduleVisible"))
        {
            //if we're being told to show, and we're not published, publish
            //We will never be force ourselves to be hidden internally, only the super can do that
            boolean visible = false;
            if (mBean != null)
            {
                // With no bean the module counts as hidden, so the panel below is disabled.
                visible = mBean.isModuleVisible();
            }

            // Only if 'visible' is 'true' should we re-publish...
            if (visible && !multimediaPanelFeature.isPublished())
            {
                broker.setFeaturePublished(multimediaPanelFeature, visible);
            }

            // The panel is enabled only while the module is visible
            multimediaPanelFeature.setEnabled(visible);
        }
    }

    @Override
    public void setupUI()
    {
        createFeature();
    }

    @Override
    public void cleanupUI()
    {
    }

    @Override
    public void start()
    {
        // Register the commands
        confEngine.registerCommand(loadMultimediaCmd);
        confEngine.registerCommand(playMultimediaCmd);
        confEngine.registerCommand(stopMultimediaCmd);
    }

    @Override
    public void attach()
    {
        imps.provideAPI(DisconnectQueryAPI.class, discQuery);
        // The bean must exist before any listener is attached to it, and before the
        // DisconnectQuery API can report anything other than 0.
        mBean = beanProvider.get();
        mBean.setClient();
        mBean.addPropertyChangeListener("moduleVisible", this);
        mBean.addPropertyChangeListener("libraryVisible", this);
        // clients is only set here, so the chair lookup in prepareToPresent relies on attach
        // having run.
        client = clientProvider.get();
        clients = client.getClientList();
        clients.addPropertyChangeListener("chair", this);

        // Playback time listening is optional; with no PlaybackTimeAPI available, linearity is
        // never pushed to the bean.
        PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
        if (playbackTimeApi != null)
        {
            playbackTimeApi.addPlaybackTimeListener(this);
        }
    }

    @Override
    public void detach()
    {
        PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
        if (playbackTimeApi != null)
        {
            playbackTimeApi.removePlaybackTimeListener(this);
        }

        mBean.removePropertyChangeListener(this);
        // The bean is disposed and cleared before the API is revoked. Any disconnect query
        // arriving in between sees null and gets 0.
        mBean.dispose();
        mBean = null;
        clients.removeClientPropertyChangeListener(this);
        clients = null;
        // The same discQuery instance that attach provided has to be passed here.
        imps.revokeAPI(DisconnectQueryAPI.class, discQuery);

    }

    @Override
    public void stop()
    {
        // Nothing to do!
    }

    /**
     * Creates and wires up the features of this module.
     */
    public void createFeature()
    {
        showFeature = broker.createBooleanFeature(this,
                                                    "/multimedia/show",
                                                    true,
                                                    false,
                                                    i18n.getString(StringsProperties.MULTIMEDIAMODULE_MEDIALABEL),
                                                    i18n.getString(StringsProperties.MULTIMEDIAMODULE_SHOWLIBTIP));
        showFeature.setTrueText(i18n.getString(StringsProperties.MULTIMEDIAMODULE_MEDIALABEL));
        showFeature.setFalseText(i18n.getString(StringsProperties.MULTIMEDIAMODULE_MEDIALABEL));
        showFeature.setTrueIcon(i18n.getImage("MultimediaModule.mediaIcon"));
        showFeature.setFalseIcon(i18n.getImage("MultimediaModule.mediaIcon"));

        showFeature.addValueChangeListener(new MetaDataListener()
        {
            @Override
            public void metaDataChanged(MetaDataEvent event)
            {
                // Going through toString accepts either a Boolean or a String new value; a null
                // new value would throw here.
                boolean value = Boolean.parseBoolean(event.getNewValue().toString());
                changeState(value);
            }
        });

        loadFileFeature = broker.createActionFeature(this,
                                                       "/multimedia/loadFileMenu",
                                                       i18n.getString(StringsProperties.MULTIMEDIAMODULE_LOADFILELABEL),
                                                       null);
        // Disabled until this user becomes the chair (see propertyChange), though published right
        // away below.
        loadFileFeature.setEnabled(false);
        loadFileFeature.addActionFeatureListener(new ActionFeatureListener()
        {
            @Override
            public void actionPerformed(ActionFeatureEvent event)
            {
                // Like the other action listeners, this assumes a bean is attached when the action
                // fires.
                mBean.open();
            }
        });
        broker.setFeaturePublished(loadFileFeature, true);

        loadUrlFeature = broker.createActionFeature(this,
                                                      "/multimedia/loadURLMenu",
                                                      i18n.getString(StringsProperties.MULTIMEDIAMODULE_LOADURLLABEL),
                                                      null);
        // This feature is not published here; it is published only when this user gains the chair.
        loadUrlFeature.addActionFeatureListener(new ActionFeatureListener()
        {
            @Override
            public void actionPerformed(ActionFeatureEvent event)
            {
                mBean.load();
            }
        });

        multimediaPanelFeature = broker.createComponentFeature(this,
                                                                 "/multimedia/multimediaPanel",
                                                                 new ComponentProvider()
                                                                 {
                                                                     @Override
                                                                     public Component get(ComponentFeature feature)
                                                                     {
                                                                         // The panel is the bean current at request time,
                                                                         // which is null before attach and after detach.
                                                                         return mBean;
                                                                     }
                                                                 },
                                                                 i18n.getString(StringsProperties.MULTIMEDIAMODULE_EMPTYTITLE),
                                                                 i18n.getString(StringsProperties.MULTIMEDIAMODULE_EMPTYTITLE));
        multimediaLibraryFeature = broker.createComponentFeature(this,
                                                                   "/multimedia/libraryPanel",
                                                                   new ComponentProvider()
                                                                   {
                                                                       @Override
                                                                       public Component get(ComponentFeature feature)
                                                                       {
                                                                           // Dereferences mBean on each request, so the library
                                                                           // panel can only be requested while attached.
                                                                           return mBean.getLibraryPanel();
                                                                       }
                                                                   },
                                                                   i18n.getString(StringsProperties.LIBRARYDIALOG_DEFAULTTITLE),
                                                                   "");
        // The stop action has no label or tooltip and is published only while this user is the
        // chair.
        stopFeature = broker.createActionFeature(this, "/multimedia/stop", null, null);
        stopFeature.addActionFeatureListener(new ActionFeatureListener()
        {
            @Override
            public void actionPerformed(ActionFeatureEvent event)
            {
                mBean.stopPlaying(mBean, false);
            }
        });

        // Extensions are lowercase and have no leading dot, matching the constants at the top of
        // the class.
        ArrayList<String> fileTypes = new ArrayList<String>();
        fileTypes.add(SWF_FILETYPE);
        fileTypes.add(MPG_FILETYPE);
        fileTypes.add(MPE_FILETYPE);
        fileTypes.add(MPEG_FILETYPE);
        fileTypes.add(MPV_FILETYPE);
        fileTypes.add(M4V_FILETYPE);
        fileTypes.add(MP4_FILETYPE);
        fileTypes.add(QT_FILETYPE);
        fileTypes.add(MOV_FILETYPE);
        fileTypes.add(AVI_FILETYPE);
        fileTypes.add(MP3_FILETYPE);
        fileTypes.add(WMV_FILETYPE);
        loadMultimedia = broker.createLoadFeature(this,
                "/multimedia/loadMultimediaFiles", "Load Multimedia", null);
        loadMultimedia.setFileTypes(fileTypes);
        loadMultimedia.setDefaultIcon(i18n.getImage(
                StringsProperties.MULTIMEDIAMODULE_LOADFEATUREICON));
        loadMultimedia.addActionFeatureListener(new ActionFeatureListener()
        {
            @Override
            public void actionPerformed(ActionFeatureEvent event)
            {
                @SuppressWarnings("unchecked")
                ArrayList<File> files = (ArrayList<File>)event.getParameter("files");
                // A load event without a "files" parameter does nothing, and the module is not
                // shown.
                if (files != null)
                {
                    // Show the module before queuing the files.
                    showFeature.setValue(true);
                    for (File file : files)
                    {
                        // Each file is queued through the bean the provider returns at that
                        // moment, not through the mBean field.
                        MultimediaBean mb = beanProvider.get();
                        mb.addFileToPendingWithMediaId(file);
                    }
                }
            }
        });
    }
}
