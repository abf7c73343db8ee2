/*
 * Publishes hand and emoticon controls as broker features and passes each user action on them to a
 * HandBean. Guice supplies the dependencies through the constructor and the @Inject methods.
 * attach obtains the bean and the client list, registers the emoticon annotation and the three
 * protocol commands, and subscribes to "chair" changes. Each "chair" change runs updateFeatures,
 * which creates all features on its first run and then keeps the chair-only ones in step with
 * whether the local client is chair. setupUI adds participant-selection handling, which hides
 * lower-hand while a telephony bridge is selected, and detach undoes attach, so updateFeatures
 * needs attach to have run first.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.ParticipantSelectionListener;
import com.dormelio.groupware.imps.ParticipantSelectorAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Client module for raising hands and showing emoticons.
 * 
 */
public class HandModule extends AbstractClientModule implements PropertyChangeListener, ParticipantSelectionListener,
        ModulePublisherInfo {
    private static final String MODULE_NAME = "Hand";

    /**
     * Every string, icon and image in this module comes through this instance, created for this
     * class.
     */
    private I18n i18n = I18n.create(this);

    /**
     * Set in attach and cleared in detach; updateFeatures and every feature listener dereference
     * it, so they need the module to be attached.
     */
    private HandBean handBean = null;
    /**
     * The conference's client list, taken in attach and nulled in detach; chair checks and the
     * raise/lower listener read it.
     */
    private ClientList clients = null;

    /**
     * Only passed on to HandEmoticonAnnotations when the emoticon feature is built.
     */
    private HandPublisher msgPublisher;

    private Provider<HandBean> beanProvider;

    /**
     * These command providers are handed to the conferencing engine in attach.
     */
    private Provider<LowerHandCmd> lowerHandCmdProvider;
    private Provider<RaiseHandCmd> raiseHandCmdProvider;
    private Provider<ShowEmotionCmd> showEmotionCmdProvider;

    private ClientProvider clientProvider;

    private ConferencingEngine confEngine;

    private FeatureBroker broker;
    /**
     * Found in setupUI and left null when no ParticipantSelectorAPI exists, in which case
     * getSelectedClients returns an empty array.
     */
    private ParticipantSelectorAPI selector = null;
    private Imps imps;

    /**
     * These four features and emoticonFeature are null until the first updateFeatures call, which
     * creates them all together; a non-null raiseLowerHandFeature marks that creation has
     * happened.
     */
    private ActionFeature lowerHandFeature;
    private ActionFeature lowerAllFeature;
    private BooleanFeature raiseLowerHandFeature;
    private BooleanFeature autoRaiseFeature;

    private CRSession session;
    private Provider<HandAnnotationHandler> handAnnotationHandlerProvider = null;
    private EnumeratedFeature<Integer> emoticonFeature = null;
    /**
     * Re-entrancy guard for updateFeatures, read and written only under this object's monitor.
     */
    private boolean updating = false;

    /**
     * Built once in createEmotionFeature with the client list current at that moment.
     */
    private HandEmoticonAnnotations handEmoticonAnnotations = null;

    /**
     * Forwards each emoticon selection to handBean.setEmotion once it is added to emoticonFeature.
     */
    private MetaDataListener emoticonChangeListener = null;

    private ChairProtocol chairProtocol;

    @Inject
    public HandModule(ComponentRegistrar registrar, ConferencingEngine ce) {
        registrar.registerComponent(this);
        this.confEngine = ce;

    }

    @Inject
    public void initFeatureBroker(FeatureBroker broker) {
        this.broker = broker;

    }

    @Inject
    public void initHandBeanProvider(Provider<HandBean> beanProvider) {
        this.beanProvider = beanProvider;
    }

    @Inject
    protected void initImps(Imps imps) {
        this.imps = imps;
    }

    @Inject
    public void initChairProtocol(ChairProtocol chairProtocol) {
        this.chairProtocol = chairProtocol;
    }

    @Inject
    public void initHandCmdProviders(Provider<LowerHandCmd> lowerHandCmdProvider,
            Provider<RaiseHandCmd> raiseHandCmdProvider, Provider<ShowEmotionCmd> showEmotionCmdProvider) {
        this.lowerHandCmdProvider = lowerHandCmdProvider;
        this.raiseHandCmdProvider = raiseHandCmdProvider;
        this.showEmotionCmdProvider = showEmotionCmdProvider;
    }

    @Inject
    public void initClientProvider(ClientProvider cp) {
        this.clientProvider = cp;
    }

    @Inject
    protected void initSession(CRSession session) {
        this.session = session;
    }

    @Inject
    public void initHandAnnotationHandlerProvider(Provider<HandAnnotationHandler> handAnnotationHandlerProvider) {
        this.handAnnotationHandlerProvider = handAnnotationHandlerProvider;
    }

    @Inject
    public void initHandPublisher(HandPublisher msgPublisher) {
        this.msgPublisher = msgPublisher;
    }

    /**
     * @return The name of this module.
     */
    public String getNameOfModule() {
        return MODULE_NAME;
    }

    /**
     * Gets the display name for the Module.
     * 
     * @return display name of this module
     */
    public String getDisplayNameOfModule() {
        return i18n.getString(StringsProperties.HANDMODULE_TITLE);
    }

    /**
     * @return the icon for this module.
     */
    public Icon getModuleIcon() {
        return i18n.getIcon("HandModule.moduleIcon");
    }

    /**
     * getter for the handBean;
     * 
     * @return the handBean for this Module
     */
    protected HandBean getHandBean() {
        return handBean;
    }

    /**
     * A "chair" event re-runs updateFeatures so that the chair-only features follow whoever
     * currently holds the chair.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("hand.count")) {
            if (((e.getOldValue() == null || e.getNewValue() == null)) && e.getNewValue() != null
                    && e.getNewValue() instanceof Number) {
            }
        } else if (e.getPropertyName().equals("chair")) {
            updateFeatures();
        }
    }

    /**
     * Handle particpant selection changes
     */
    public void participantSelectionChanged() {
        // The selection is rebuilt from the selector on every change, so the result reflects only
        // the current selection.
        ClientInfo[] selectedClients = getSelectedClients();
        boolean hasBridgeSelected = getHasBridgeSelected(selectedClients);

        // Unpublishes while a bridge is selected, and publishes the feature again for the chair
        // once no bridge is selected.
        if (hasBridgeSelected) {
            // our lower hand feature isn't enabled when a bridge is selected
            broker.setFeaturePublished(lowerHandFeature, false);
        } else if (lowerHandFeature != null && clients != null && chairProtocol.fetchChair(clients).isMe()) {
            broker.setFeaturePublished(lowerHandFeature, true);
        }
    }

    /**
     * Returns true at the first selected client whose address TelephonyAPI reports as a bridge;
     * for example, with three selected clients where the second is a bridge, the loop checks index
     * 0, then index 1, and stops. It returns false if no TelephonyAPI is found or if the array is
     * null or empty.
     */
    private boolean getHasBridgeSelected(ClientInfo[] selectedClients) {
        boolean hasBridgeSelected = false;
        TelephonyAPI telephony = imps.findBest(TelephonyAPI.class);
        if (telephony != null) {
            if (selectedClients != null) {
                for (int ix = 0; !hasBridgeSelected && ix < selectedClients.length; ix++) {
                    hasBridgeSelected = telephony.isBridge(selectedClients[ix].getAddress());
                }
            }
        }
        return hasBridgeSelected;
    }

    /**
     * Retrieve the selected members
     * 
     * @return the selected clients, empty if there is no selector
     */
    private ClientInfo[] getSelectedClients() {
        // The array is sized to the list, so toArray fills and returns that same array; with no
        // selector the result is a zero-length array, never null.
        List<ClientInfo> selectedClients = (selector != null) ? selector.getSelectedClients() : new ArrayList<ClientInfo>();
        ClientInfo[] info = new ClientInfo[selectedClients.size()];
        return selectedClients.toArray(info);
    }

    /**
     * raiseLowerHandFeature is null until updateFeatures has created the features, so this must
     * not be called before then.
     */
    public void setHandFeatureValue(boolean raiseHand) {
        raiseLowerHandFeature.setValue(raiseHand);
    }

    /**
     * Creates the features on first use and updates their state and chair-only availability.
     */
    public void updateFeatures() {
        // Bean state and chair status are read before the guard, so handBean and clients must
        // already have been set by attach.
        boolean handRaised = handBean.isHandRaised();
        boolean autoRaise = handBean.isRaiseOnJoinEnabled();
        boolean isChair = chairProtocol.fetchChair(clients).isMe();

        // The following block is to avoid re-entrant calls
        synchronized (HandModule.this) {
            // The flag is tested and set under the monitor, so a nested call made while an update
            // is running returns without doing anything.
            if (updating) {
                return;
            }
            updating = true;
        }

        // On the first call createFeatures builds everything, and raise/lower and emoticon are
        // enabled and published for all users; on later calls only the values are refreshed from
        // the bean.
        if (createFeatures(handRaised, autoRaise)) {
            raiseLowerHandFeature.setEnabled(true);
            emoticonFeature.setEnabled(true);
            broker.setFeaturePublished(raiseLowerHandFeature, true);
            broker.setFeaturePublished(emoticonFeature, true);
        } else {
            raiseLowerHandFeature.setValue(handRaised);
            autoRaiseFeature.setValue(autoRaise);
        }

        // The three chair-only features are enabled and published only when the local client is
        // chair; for example, after the chair passes to someone else, the next "chair" event runs
        // this with isChair false, which disables and unpublishes them.
        lowerHandFeature.setEnabled(isChair);
        lowerAllFeature.setEnabled(isChair);
        autoRaiseFeature.setEnabled(isChair);

        broker.setFeaturePublished(lowerHandFeature, isChair);
        broker.setFeaturePublished(lowerAllFeature, isChair);
        broker.setFeaturePublished(autoRaiseFeature, isChair);

        // The following block is to avoid re-entrant calls
        synchronized (this) {
            updating = false;
        }
    }

    /**
     * Returns false without changing anything once the features exist. Otherwise it creates all
     * five features, attaches their listeners and returns true, which updateFeatures uses to
     * choose between first-time publishing and a plain value refresh.
     */
    private boolean createFeatures(boolean handRaised, boolean autoRaise) {
        // The raise / lower hand toggle
        if (raiseLowerHandFeature != null) {
            return false;
        } else {
            raiseLowerHandFeature = broker.createBooleanFeature(this, "/hand/raise", true, false,
                    i18n.getString(StringsProperties.HANDBEAN_RAISEHAND_ACCESSIBLENAME),
                    i18n.getString(StringsProperties.HANDBEAN_RAISETIP));
            raiseLowerHandFeature.setFalseIcon(i18n.getImage("HandModule.handIcon"));
            raiseLowerHandFeature.setTrueIcon(i18n.getImage("HandModule.handIcon"));
            raiseLowerHandFeature.addHint("badge", "HandRaiseAnnotation");
            raiseLowerHandFeature.addHint("JAWSTrue", i18n.getString(StringsProperties.HANDPUBLISHER_TYPE_HAND_UP));
            raiseLowerHandFeature.addHint("JAWSFalse", i18n.getString(StringsProperties.HANDPUBLISHER_TYPE_HAND_DOWN));
            raiseLowerHandFeature.setTrueText(i18n.getString(StringsProperties.HANDPUBLISHER_TYPE_HAND_UP));
            raiseLowerHandFeature.setFalseText(i18n.getString(StringsProperties.HANDPUBLISHER_TYPE_HAND_DOWN));
            // The initial value is set before the change listener below is added, so it does not
            // call back into handBean.
            raiseLowerHandFeature.setValue(handRaised);
            // A true value raises the local hand and switches the tooltip to the lowering tip;
            // false lowers the local client's hand and switches the tooltip back to the raising
            // tip.
            raiseLowerHandFeature.addValueChangeListener(new MetaDataListener() {
                public void metaDataChanged(MetaDataEvent event) {
                    ClientInfo myClient = clients.getMyClient();
                    if (raiseLowerHandFeature.getValue()) {
                        // Raise the hand!
                        handBean.raiseHand();
                        raiseLowerHandFeature.setDescription(i18n.getString(StringsProperties.HANDBEAN_LOWERTIP));

                    } else {
                        // Lower the hand!
                        handBean.lowerHand(myClient);
                        raiseLowerHandFeature.setDescription(i18n.getString(StringsProperties.HANDBEAN_RAISETIP));
                    }
                }
            });
            lowerHandFeature = broker.createActionFeature(this, "/hand/lower",
                    i18n.getString(StringsProperties.HANDMODULE_AUXLOWERMENU), i18n.getString(StringsProperties.HANDMODULE_AUXLOWERMENU));
            // Lowers the hand of each selected client, but only when no bridge is among the
            // selection; null entries in a multi-selection are skipped. After that, lowerHand is
            // called with null in every case. For example, two selected non-bridge clients give
            // two targeted lowerHand calls followed by lowerHand(null).
            lowerHandFeature.addActionFeatureListener(new ActionFeatureListener() {
                public void actionPerformed(ActionFeatureEvent event) {
                    ClientInfo[] selectedClients = getSelectedClients();
                    boolean hasBridgeSelected = getHasBridgeSelected(selectedClients);
                    if ((selectedClients != null) && (!hasBridgeSelected)) {
                        if (selectedClients.length == 1) {
                            // send the command
                            handBean.lowerHand(selectedClients[0]);
                        } else if (selectedClients.length > 1) {
                            // send individual lowerHand commands
                            for (ClientInfo ci : selectedClients) {
                                if (ci != null) {
                                    handBean.lowerHand(ci);
                                }
                            }
                        }
                    }
                    handBean.lowerHand(null);
                }
            });

            lowerAllFeature = broker.createActionFeature(this, "/hand/lowerAll",
                    i18n.getString(StringsProperties.HANDMODULE_AUXMENULOWERALL),
                    i18n.getString(StringsProperties.HANDMODULE_AUXMENULOWERALL));
            // Delegates entirely to the bean; this feature is enabled and published for the chair
            // only.
            lowerAllFeature.addActionFeatureListener(new ActionFeatureListener() {
                public void actionPerformed(ActionFeatureEvent event) {
                    handBean.lowerAllHands();
                }
            });

            // Auto Raise (When User Joins) Toggle
            autoRaiseFeature = broker.createBooleanFeature(this, "/hand/handAutoRaise", true, false,
                    i18n.getString(StringsProperties.HANDBEAN_AUTORAISETITLE),
                    i18n.getString(StringsProperties.HANDBEAN_AUTORAISETOOLTIP));
            autoRaiseFeature.setTrueText(i18n.getString(StringsProperties.HANDBEAN_AUTORAISETITLE));
            autoRaiseFeature.setFalseText(i18n.getString(StringsProperties.HANDBEAN_AUTORAISETITLE));
            autoRaiseFeature.setValue(autoRaise);

            // Mirrors the toggle value into handBean.setAutoRaise.
            autoRaiseFeature.addValueChangeListener(new MetaDataListener() {
                public void metaDataChanged(MetaDataEvent ev) {
                    if (autoRaiseFeature.getValue()) {
                        handBean.setAutoRaise(true);
                    } else {
                        handBean.setAutoRaise(false);
                    }
                }
            });

            createEmotionFeature();

            return true;
        }
    }

    private void createEmotionFeature() {
        // Allowed values in menu order; 0 comes last but is the initial value and the fallback
        // when a change event carries no value, and each value gets its text and icon below.
        Integer[] supported = { 1, 2, 3, 4, 5, 6, 7, 8, 0 };

        emoticonFeature = broker.createEnumeratedFeature(this, "/hand/emoticon", Integer.class, true, 0,
                supported, i18n.getString(StringsProperties.HANDBEAN_EMOTICONMENU),
                i18n.getString(StringsProperties.HANDBEAN_EMOTIONTOOLTIP));

        emoticonFeature.setDefaultIcon(i18n.getImage("HandBean.emoticonButtonIcon"));

        emoticonFeature.setValueText(1, i18n.getString(StringsProperties.HANDBEAN_SMILEMENU));
        emoticonFeature.setValueIconImage(1, i18n.getImage("HandBean.smileIcon"));
        emoticonFeature.setValueText(2, i18n.getString(StringsProperties.HANDBEAN_LAUGHMENU));
        emoticonFeature.setValueIconImage(2, i18n.getImage("HandBean.laughIcon"));
        emoticonFeature.setValueText(3, i18n.getString(StringsProperties.HANDBEAN_CLAPMENU));
        emoticonFeature.setValueIconImage(3, i18n.getImage("HandBean.clapIcon"));
        emoticonFeature.setValueText(4, i18n.getString(StringsProperties.HANDBEAN_CONFUSEDMENU));
        emoticonFeature.setValueIconImage(4, i18n.getImage("HandBean.confusedIcon"));
        emoticonFeature.setValueText(5, i18n.getString(StringsProperties.HANDBEAN_APPROVEMENU));
        emoticonFeature.setValueIconImage(5, i18n.getImage("HandBean.approveIcon"));
        emoticonFeature.setValueText(6, i18n.getString(StringsProperties.HANDBEAN_ANGRYMENU));
        emoticonFeature.setValueIconImage(6, i18n.getImage("HandBean.angryIcon"));
        emoticonFeature.setValueText(7, i18n.getString(StringsProperties.HANDBEAN_SLOWERMENU));
        emoticonFeature.setValueIconImage(7, i18n.getImage("HandBean.slowerIcon"));
        emoticonFeature.setValueText(8, i18n.getString(StringsProperties.HANDBEAN_FASTERMENU));
        emoticonFeature.setValueIconImage(8, i18n.getImage("HandBean.fasterIcon"));
        emoticonFeature.setValueText(0, i18n.getString(StringsProperties.HANDBEAN_NOEMOTICONMENU));
        emoticonFeature.setValueIconImage(0, i18n.getImage("HandBean.noEmoticonIcon"));
        // Set before emoticonChangeListener is added at the end of this method, so this initial
        // value never reaches handBean.setEmotion.
        emoticonFeature.setValue(0);

        // Uses the clients field as it stands now, which is the attached client list because
        // updateFeatures only runs after attach.
        handEmoticonAnnotations = new HandEmoticonAnnotations(session, clients, emoticonFeature, i18n, msgPublisher);

        emoticonChangeListener = new MetaDataListener() {
            public void metaDataChanged(MetaDataEvent ev) {
                // Defaults to 0 when the event or its new value is null; otherwise the new value
                // is cast to Integer and unboxed.
                int request = 0;
                if ((ev != null) && (ev.getNewValue() != null)) {
                    request = (Integer) ev.getNewValue();
                }
                handBean.setEmotion(request);
            }
        };

        emoticonFeature.addValueChangeListener(emoticonChangeListener);
    }

    @Override
    public void start() {
        // Nothing to do here for this module
    }

    @Override
    public void attach() {
        // The bean is obtained here, so it exists only between attach and detach.
        handBean = beanProvider.get();
        // Registered under the same name that detach deregisters.
        session.registerAnnotation("EmoticonAnnotation", 0);

        clients = clientProvider.get().getClientList();
        // Only "chair" changes are subscribed; each one reaches updateFeatures through
        // propertyChange, which is how the features first get created.
        clients.addPropertyChangeListener("chair", this);

        // register the protocol commands with the engine
        confEngine.registerCommand(lowerHandCmdProvider);
        confEngine.registerCommand(raiseHandCmdProvider);
        confEngine.registerCommand(showEmotionCmdProvider);

    }

    @Override
    public void setupUI() {
        // Setup to listen for participant selection changes
        selector = imps.findBest(ParticipantSelectorAPI.class);
        if (selector != null) {
            selector.addSelectionListener(this);
        }
        // Set up the annotation handler for the hand bean
        handAnnotationHandlerProvider.get().setup(handBean);
    }

    @Override
    public void cleanupUI() {
        // Fetches the handler from its provider again; whether this is the instance set up in
        // setupUI depends on how that provider is scoped.
        handAnnotationHandlerProvider.get().cleanup();
    }

    @Override
    public void detach() {
        // Reverses attach: the listener is removed before clients is nulled, and the bean is
        // disposed and then dropped, so updateFeatures and the feature listeners must not run
        // after this.
        session.deRegisterAnnotation("EmoticonAnnotation");
        clients.removePropertyChangeListener("chair", this);
        this.clients = null;
        handBean.dispose();
        handBean = null;
    }

    @Override
    public void stop() {
        // Nothing to do here for this module
    }

}
