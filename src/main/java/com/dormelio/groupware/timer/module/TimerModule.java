/*
 * Client-side module that ties the built-in timer into the conferencing framework. After injection
 * and attach, it listens to the client list for "chair" and "timer.state" changes, passes incoming
 * timer states to the shared TimerController, and keeps a start and a stop action feature in step
 * with whether the local user holds the chair and whether the timer bean is running or paused. The
 * start action opens a setup dialog and starts the bean; the stop action unpublishes the timer
 * component and stops the bean. updateFeatures reads both clients and timerBean, which attach
 * sets, so it relies on attach having run.
 */
package com.dormelio.groupware.timer.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.timer.TimerInfo;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.DialogParentProvider;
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

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Marked as a Guice singleton, so the injector shares one instance; the constructor also registers
 * that instance with the ComponentRegistrar.
 */
@Singleton
public class TimerModule extends AbstractClientModule implements PropertyChangeListener, TimerListener, ModulePublisherInfo {
    private static final String MODULE_NAME = "Timer";
    private static I18n i18n = I18n.create(TimerModule.class);
    /**
     * Path of the notification that attach announces and that postTimerExpiredNotification and
     * abortTimerExpiredNotification send and withdraw.
     */
    private static final String TIMER_EXPIRED_NOTIFICATION = "/timer/timerExpired";
    private ClientList clients = null;
    private TimerSetupDialog timerSetupDialog;
    /**
     * Starts true and is only cleared by requestClose; nothing in this class sets it back to true.
     */
    private boolean makeTimerVisible = true;
    /**
     * Null until attach takes a fresh bean from beanProvider, and set back to null by detach.
     */
    private TimerBean timerBean = null;

    private Provider<TimerBean> beanProvider;
    private Provider<StartTimerCmd> startTimerCmdProvider;
    private Provider<StopTimerCmd> stopTimerCmdProvider;
    private Provider<PauseTimerCmd> pauseTimerCmdProvider;
    private Provider<ResumeTimerCmd> resumeTimerCmdProvider;
    private ClientProvider clientProvider;
    private ConferencingEngine confEngine;
    private DialogParentProvider parentProvider;
    private FeatureBroker broker;

    /**
     * Setter injection: Guice calls these methods after the constructor, so every provider and
     * service field is filled before start or attach can use it.
     */
    @Inject
    public void initTimerBeanProvider(Provider<TimerBean> bp) {
        this.beanProvider = bp;
    }

    @Inject
    public TimerModule(ComponentRegistrar registrar) {
        registrar.registerComponent(this);
    }

    @Inject
    public void initFeatureBroker(FeatureBroker broker) {
        this.broker = broker;
    }

    @Inject
    public void initStartTimerCmd(Provider<StartTimerCmd> commandProvider) {
        startTimerCmdProvider = commandProvider;
    }

    @Inject
    public void initStopTimerCmd(Provider<StopTimerCmd> commandProvider) {
        stopTimerCmdProvider = commandProvider;
    }

    @Inject
    public void initPauseTimerCmd(Provider<PauseTimerCmd> commandProvider) {
        pauseTimerCmdProvider = commandProvider;
    }

    @Inject
    public void initResumeTimerCmd(Provider<ResumeTimerCmd> commandProvider) {
        resumeTimerCmdProvider = commandProvider;
    }

    @Inject
    public void initClientProvider(ClientProvider cp) {
        this.clientProvider = cp;
    }

    @Inject
    void initConferencingEngine(ConferencingEngine ce) {
        this.confEngine = ce;
    }

    @Inject
    public void initParentProvider(DialogParentProvider p) {
        this.parentProvider = p;
    }

    /**
     * Allows the framework to get a user-readable name of the module.
     * 
     * @return String name of the module as distinct from its displayed name.
     * @see #getDisplayNameOfModule()
     */
    @Override
    public String getNameOfModule() {
        return MODULE_NAME;
    }

    /**
     * Allows the framework to get a user-readable display name of the module. This is normally displayed in tabs, dialog
     * titles and various other places.
     * 
     * @return String user-readable display name of the module.
     * @see #getNameOfModule()
     */
    @Override
    public String getDisplayNameOfModule() {
        return i18n.getString(StringsProperties.TIMERMODULE_EMPTYTITLE);
    }

    /**
     * Allows the framework to get an icon for the module. Icons are used in the flippable pane tabs, the classroom flipbook
     * tabs, and various other places.
     * 
     * @return Icon for the module.
     */
    @Override
    public Icon getModuleIcon() {
        return i18n.getIcon("TimerModule.moduleIcon");
    }

    /**
     * Hides the timer, unpublishes its component feature and refreshes the start and stop
     * features; it always returns true, so a close request is never refused.
     */
    public boolean requestClose() {
        makeTimerVisible = false;
        publishTimerFeature(false);
        updateFeatures();

        return true;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();

        // Holding the chair decides which timer actions are offered, so a chair change recomputes
        // them.
        if (prop.equals("chair")) {
            updateFeatures();
        } else if (prop.equals("timer.state") && (e.getNewValue() != null)) {
            TimerController.getInstance().changeState((Byte) e.getNewValue());
        }
    }

    private void startTimer() {
        // Built once on first use and then reused, keeping the client list it was given at that
        // first call.
        if (this.timerSetupDialog == null) {
            this.timerSetupDialog = new TimerSetupDialog(this.parentProvider.getDialogParent(), i18n.getString(StringsProperties.TIMERMODULE_TIMERSETUPDIALOGTITLE), this.clients);
        }

        TimerInfo timer = this.timerSetupDialog.getBuiltInTimer();

        // null is what you get when you cancel
        if (timer == null) {
            // Do nothing, user cancelled
            return;
        }

        // Only one timer may be shown at a time; when the controller reports one already showing,
        // the user gets an error dialog and the chosen timer is dropped.
        if (TimerController.getInstance().timerIsShowing()) {
            ModalDialog.showMessageDialogAsync(-1, this.parentProvider.getDialogParent(), i18n.getString(StringsProperties.TIMERMODULE_ALREADYSTARTEDMSG), i18n.getString(StringsProperties.TIMERMODULE_ALREADYSTARTEDTITLE), JOptionPane.ERROR_MESSAGE);
        } else {
            this.timerBean.startTimer(timer);
        }
    }

    /**
     * Get the visibility state of the builtin timer.
     * 
     * @return <code>true</code> if the timer is visible
     */
    public boolean isTimerVisible() {
        return this.makeTimerVisible;
    }

    /**
     * Publish or unpublish the timer component feature.
     * 
     * @param show
     *            whether the feature is published
     */
    void publishTimerFeature(boolean show) {
        // timerFeature is only set by createFeatures, and only if a timer bean existed at that
        // point.
        broker.setFeaturePublished(timerFeature, show);
    }

    /**
     * Post the 'timer expired' notification with a message detailing the notification.
     * 
     * @param message
     *            the detail for this notification
     */
    void postTimerExpiredNotification(String message) {
        // The notification carries the session time read from the current client when it is
        // posted.
        broker.sendNotification(this, TIMER_EXPIRED_NOTIFICATION, message, clientProvider.get().getSessionTime());
    }

    /**
     * Abort the 'timer expired' notification.
     */
    void abortTimerExpiredNotification() {
        broker.abortNotification(this, TIMER_EXPIRED_NOTIFICATION);
    }

    // --------------------- Interface TimerListener ---------------------
    public void changedState(TimerEvent event) {
        // Events whose old and new states match are ignored, so the features are only recomputed
        // on a real transition.
        if (event.getOldState() == event.getNewState()) {
            return;
        }

        updateFeatures();
    }

    protected TimerBean getTimerBean() {
        return timerBean;
    }

    // --------------------- End Interface TimerListener ---------------------
    private boolean updating;

    /**
     * Computes the chair and running flags first, then uses the synchronized updating flag as a
     * guard: a call made while another update is in progress returns without applying anything.
     * Example: the local user is chair and the timer is paused, so isTimerRunning is true; the
     * stop feature becomes enabled and published, and the start feature disabled and unpublished.
     */
    public void updateFeatures() {
        ChairProtocol chairProtocol = new ChairProtocol();
        boolean isChair = chairProtocol.fetchChair(clients).isMe();
        boolean isTimerVisible = isTimerVisible();
        // A paused timer counts as running, so the stop action stays available and start stays
        // hidden while paused.
        boolean isTimerRunning = timerBean.isTimerRunning() || timerBean.isTimerPaused();

        synchronized (this) {
            if (updating) {
                return;
            }

            updating = true;
        }

        // Only builds the features on the first call; later calls reuse them and only change their
        // enabled and published flags.
        createFeatures(isTimerVisible);
        startTimerFeature.setEnabled(isChair && !isTimerRunning);
        stopTimerFeature.setEnabled(isChair && isTimerRunning);
        broker.setFeaturePublished(startTimerFeature, isChair && !isTimerRunning);
        broker.setFeaturePublished(stopTimerFeature, isChair && isTimerRunning);

        synchronized (this) {
            updating = false;
        }
    }

    private ActionFeature startTimerFeature;
    private ActionFeature stopTimerFeature;
    private ComponentFeature timerFeature;

    /**
     * Returns true when it builds the features and false on every later call, because a non-null
     * startTimerFeature means they already exist.
     */
    private boolean createFeatures(boolean isTimerVisible) {
        if (startTimerFeature != null) {
            return false;
        }

        startTimerFeature = broker.createActionFeature(this, "/timer/start", i18n.getString(StringsProperties.TIMERMODULE_STARTTIMERTOPBARMENUITEM), i18n.getString(StringsProperties.TIMERMODULE_STARTTIMERTOOLTIP));
        startTimerFeature.setInteractive(true);

        ActionFeatureListener startTimerActionListener = new ActionFeatureListener() {
            @Override
            public void actionPerformed(ActionFeatureEvent event) {
                // The features are refreshed after the attempt so the buttons match the new timer
                // state, and also after a cancelled dialog.
                TimerModule.this.startTimer();
                updateFeatures();
            }
        };
        startTimerFeature.addActionFeatureListener(startTimerActionListener);

        stopTimerFeature = broker.createActionFeature(this, "/timer/menu/stop", i18n.getString(StringsProperties.TIMERMODULE_STOPTIMERTOPBARMENUITEM), i18n.getString(StringsProperties.TIMERMODULE_STOPTIMERTOOLTIP));

        ActionFeatureListener stopTimerActionListener = new ActionFeatureListener() {
            @Override
            public void actionPerformed(ActionFeatureEvent event) {
                // The timer component is unpublished before the bean is stopped; the features are
                // then refreshed so start is offered again to the chair.
                TimerModule.this.publishTimerFeature(false);
                timerBean.stopTimer();
                updateFeatures();
            }
        };
        stopTimerFeature.addActionFeatureListener(stopTimerActionListener);

        if ((timerBean != null) && (timerFeature == null)) {
            // The provider reads the timerBean field each time it is asked, so it returns
            // whichever bean is current at that moment.
            timerFeature = broker.createComponentFeature(this, "/timer/timer", new ComponentProvider() {
                @Override
                public Component get(ComponentFeature feature) {
                    return timerBean;
                }
            }, i18n.getString(StringsProperties.TIMERMODULE_EMPTYTITLE), i18n.getString(StringsProperties.TIMERMODULE_EMPTYTITLE));
        }

        return true;
    }

    @Override
    public void setupUI() {
        // No setupUI required
    }

    @Override
    public void start() {
        // Registers the providers rather than instances, so the engine can obtain a command object
        // from each provider when it needs one.
        this.confEngine.registerCommand(startTimerCmdProvider);
        this.confEngine.registerCommand(stopTimerCmdProvider);
        this.confEngine.registerCommand(pauseTimerCmdProvider);
        this.confEngine.registerCommand(resumeTimerCmdProvider);
    }

    @Override
    public void cleanupUI() {
        // No cleanupUI required
    }

    @Override
    public void attach() {
        // The order matters: the client list and listeners come first, then a new bean is created
        // and given the clients, then this module listens to the controller and announces its
        // notification, and last updateFeatures runs once both clients and timerBean are set.
        this.clients = this.clientProvider.get().getClientList();
        this.clients.addPropertyChangeListener("chair", this);
        this.clients.addPropertyChangeListener("timer.state", this);
        this.timerBean = beanProvider.get();
        this.timerBean.setClients();

        TimerController.getInstance().addTimerListener(this);
        broker.announceNotification(this, TIMER_EXPIRED_NOTIFICATION);
        updateFeatures();
    }

    @Override
    public void detach() {
        // The null check lets detach run even when attach never did; listeners are removed before
        // the references are cleared.
        if (this.clients != null) {
            this.clients.removePropertyChangeListener("chair", this);
            this.clients.removePropertyChangeListener("timer.state", this);
        }

        this.clients = null;
        this.timerBean = null;
        TimerController.getInstance().removeTimerListener(this);
    }

    @Override
    public void stop() {
        // No stop required
    }
}
