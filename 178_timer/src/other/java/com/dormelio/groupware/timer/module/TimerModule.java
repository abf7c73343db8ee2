package com.dormelio.groupware.timer.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.timer.TimerInfo;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;

/**
 * The timer module. Produces and displays timer events within the application.
 */
public class TimerModule
        extends ModuleAdapter
        implements ActionListener, TimerListener {
    /** internationalization services for this module */
    private static I18n i18n =  new I18n(TimerModule.timerModuleClass == null ?
            (TimerModule.timerModuleClass = classForName("com.dormelio.groupware.timer.module.TimerModule")) :
            TimerModule.timerModuleClass);
    /** the timer expiration notification text */
    private final String TIMER_EXPIRED_NOTIFICATION = i18n.getString(
            "TimerModule.timerExpiredNotification");

    private ImageIcon startTimerIcon;
    private ImageIcon stopTimerIcon;
    private ImageIcon showHideTimerIcon;
    private String startTimerTooltip;
    private String stopTimerTooltip;
    private String showTimerTooltip;
    private String hideTimerTooltip;

    /** toolbar button to show and hide the timer */
    private JToggleButton toolbarShowHideTimerButton;
    /** toolbar button to start or end the timer */
    private JButton toolbarTimerButton;



    /** the "Start Timer" menu item */
    private JMenuItem startTimerMenuItem = new CMenuItem();
    /** the "Stop Timer" menu item */
    private JMenuItem stopTimerMenuItem = new CMenuItem();
    /** the "Show/Hide Timer" menu item */
    private CCheckBoxMenuItem showHideTimerMenuItem = new CCheckBoxMenuItem();
    /** the jinx client instance */
    private Client client = null;
    /** the jinx client list */
    private ClientList clients = null;
    /** the timer setup dialog for selecting a timer */
    private TimerSetupDialog timerSetupDialog;
    /** the separator seperating the timer controls from other items */
    private JSeparator separator = new JSeparator();
    /** indicates if the user wants the timer to be visible */
    private boolean makeTimerVisible = true;



    /**
     * Create an instance <code>TimerModule</code>.
     */
    public TimerModule() {
        super("Timer");

        VersionManager.getInstance().registerComponent(this);

        registerModuleType(7);
        registerTitleAndMnemonic(i18n.getString("TimerModule.emptyTitle"));
        startTimerIcon =  i18n.getIcon("TimerModule.startTimerIcon");
        stopTimerIcon = i18n.getIcon("TimerModule.stopTimerIcon");
        showHideTimerIcon = i18n.getIcon("TimerModule.showHideTimerIcon");

        startTimerTooltip = i18n.getString("TimerModule.startTimerTooltip");
        stopTimerTooltip = i18n.getString("TimerModule.stopTimerTooltip");
        showTimerTooltip = i18n.getString("TimerModule.showTimerTooltip");
        hideTimerTooltip = i18n.getString("TimerModule.hideTimerTooltip");

        toolbarTimerButton = new JButton(startTimerIcon);
        toolbarTimerButton.setIcon(startTimerIcon);
        toolbarTimerButton.setPreferredSize(new Dimension(28, 28));
        toolbarTimerButton.setToolTipText(startTimerTooltip);
        toolbarTimerButton.addActionListener(this);

        makeTimerVisible = true;
        // The toggle starts selected because the timer is initially meant to be visible.
        toolbarShowHideTimerButton = new JToggleButton(showHideTimerIcon, makeTimerVisible);
        toolbarShowHideTimerButton.setPreferredSize(new Dimension(28, 28));
        toolbarShowHideTimerButton.setToolTipText(showTimerTooltip);
        toolbarShowHideTimerButton.addActionListener(this);

        Mnemonic.setTextAndMnemonic(startTimerMenuItem,
                i18n.getString("TimerModule.startTimerMenuItem"));
        startTimerMenuItem.setToolTipText(i18n.getString("TimerModule.startTimerMenuTip"));
        startTimerMenuItem.addActionListener(this);

        Mnemonic.setTextAndMnemonic(stopTimerMenuItem,
                i18n.getString("TimerModule.stopTimerMenuItem"));
        stopTimerMenuItem.setToolTipText(i18n.getString("TimerModule.stopTimerMenuTip"));
        stopTimerMenuItem.addActionListener(this);
        // No timer runs at construction, so Stop starts disabled. updateComponentStatus keeps it
        // in step after that.
        stopTimerMenuItem.setEnabled(false);

        Mnemonic.setTextAndMnemonic(showHideTimerMenuItem,
                i18n.getString("TimerModule.showHideTimerMenuItem"));
        showHideTimerMenuItem.setToolTipText(i18n.getString("TimerModule.showTimerTooltip"));
        showHideTimerMenuItem.addActionListener(this);
        // The item is enabled from the initial visibility flag here. updateShowHideStatus later
        // makes it depend on whether a timer is showing and may be viewed.
        showHideTimerMenuItem.setEnabled(makeTimerVisible);

        //Register the timer expired notification
        registerNotification(TIMER_EXPIRED_NOTIFICATION, true);
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dormelio.groupware.Module#getCommandClasses()
     */
    public Class[] getCommandClasses() {
        // Each Class object is looked up once and cached in a static field. A missing command
        // class surfaces as NoClassDefFoundError from classForName rather than as a checked
        // exception.
        return new Class[] {
            startTimerCmdClass == null ?
                (startTimerCmdClass =
                    classForName("com.dormelio.groupware.timer.module.StartTimerCmd")) :
                    startTimerCmdClass,
            stopTimerCmdClass == null ?
                (stopTimerCmdClass =
                    classForName("com.dormelio.groupware.timer.module.StopTimerCmd")) :
                    stopTimerCmdClass,
            pauseTimerCmdClass == null ?
                (pauseTimerCmdClass =
                    classForName("com.dormelio.groupware.timer.module.PauseTimerCmd")) :
                    pauseTimerCmdClass,
            resumeTimerCmdClass == null ?
                (resumeTimerCmdClass =
                    classForName("com.dormelio.groupware.timer.module.ResumeTimerCmd")) :
                    resumeTimerCmdClass
        };
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dormelio.groupware.ModuleAdapter#configure()
     */
    public void configure() throws ModuleException {
        // This bean has no frame, client or module set. Only configure(Client, Frame) wires those
        // in.
        setBean(new TimerBean());
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dormelio.groupware.ModuleAdapter#configure(com.dormelio.jinx.Client, java.awt.Frame)
     */
    public void configure(Client client, Frame top) throws ModuleException {
        this.client = client;
        // client must be non-null here. Its client list is kept so that unconfigure can remove the
        // same listeners.
        this.clients = client.getClientList();

        TimerBean timerBean = new TimerBean();
        timerBean.setAppFrame(top);
        timerBean.setClient(client);
        timerBean.setModule(this);

        setBean(timerBean);

        clients.addPropertyChangeListener("chair", this);
        // Timer state changes on the client list are passed to TimerController in propertyChange,
        // which keeps local display in step with the shared state.
        clients.addPropertyChangeListener("timer.state", this);

        registerInterfaceItem(5,
                3,
                timerBean.getAuxSelector());

        //Listen for timer events so we can perform actions that should be done
        //regardless of whether or not the timer is being displayed.
        TimerController.getInstance().addTimerListener(this);
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dormelio.groupware.ModuleAdapter#unconfigure()
     */
    public void unconfigure() {
        // clients stays null when only the no-argument configure() ran. In that case no property
        // listeners were added.
        if (clients != null) {
            clients.removePropertyChangeListener("chair", this);
            clients.removePropertyChangeListener("timer.state", this);
        }
        // This is called even if the listener was never added, as happens after configure()
        // without a client.
        TimerController.getInstance().removeTimerListener(this);
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dormelio.groupware.GwComponent#getLayoutHint(int)
     */
    public Object getLayoutHint(int which) {
        switch (which) {
        case 2:
            return Boolean.FALSE;
        case 5:
            return Boolean.FALSE;
        case 7:
            return Boolean.TRUE;
        default:
            return super.getLayoutHint(which);
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dormelio.groupware.Module#requestClose()
     */
    public boolean requestClose() {
        // Closing only hides the module and records that the user wants it hidden. The request is
        // always accepted.
        makeTimerVisible = false;
        getApplication().setModuleVisible(this, makeTimerVisible);
        updateComponentStatus();

        return true;
    }


    /**
     * Update the state of the menu items starting and stopping the timers.
     *
     * @param isChair  true if the user is the chair.
     */
    private void updateMenus(boolean isChair) {
        // Both items are removed first so that repeated calls never add them twice. A non-chair
        // user ends up with neither item.
        app.removeInterfaceItem(this, 1,
                2,
                startTimerMenuItem);
        app.removeInterfaceItem(this, 1,
                2,
                stopTimerMenuItem);

        if (isChair) {
            app.addInterfaceItem(this, 1,
                    2,
                    startTimerMenuItem);
            app.addInterfaceItem(this, 1,
                    2,
                    stopTimerMenuItem);
        }
    }


    /**
     * Enable or disable the toolbar buttons for starting/stopping the timer.
     *
     * @param isChair  true if the user is the chair.
     */
    private void updateToolbarButtons(boolean isChair) {
        // Visibility is read before the button is removed below, so the show/hide button is
        // re-added only if it was showing before this call.
        boolean showHideVisible = app.isInterfaceItemVisible(this,
                toolbarShowHideTimerButton);

        app.removeInterfaceItem(this, 2,
                2,
                toolbarTimerButton);
        app.removeInterfaceItem(this, 2,
                2,
                toolbarShowHideTimerButton);

        if (isChair) {
            app.addInterfaceItem(this, 2,
                    2,
                    toolbarTimerButton);
        }

        // Adding the show/hide button after the start/stop button keeps the two in the same
        // relative order every time the toolbar is rebuilt.
        if (showHideVisible) {
            app.addInterfaceItem(this, 2,
                    2,
                    toolbarShowHideTimerButton);
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dormelio.groupware.ModuleAdapter#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent e) {
        super.propertyChange(e);
        String prop = e.getPropertyName();

        if (prop.equals("chair")) {
            Chair chair = ChairProtocol.getChair(client);
            updateMenus(chair.isMe());
            updateToolbarButtons(chair.isMe());
            updateComponentStatus();

        } else if (prop.equals("timer.state")) {
            // A null new value is ignored. Any other value must be a Byte, or the cast throws
            // ClassCastException.
            if (e.getNewValue() != null) {
                TimerController.getInstance().changeState((Byte)e.getNewValue());
            }
        }
    }


    /**
     * Handles the event we got from "Start Timer" or its toolbar button.
     * and displays the select timer dialog.
     */
    private void startTimer() {
        //If the timerSetupDialog is not created yet, create it
        if (timerSetupDialog == null) {
            // The dialog is created once, on first use, and reused after that. It needs the bean's
            // frame, so the bean must already be set by configure.
            timerSetupDialog = new TimerSetupDialog(getBean().getAppFrame(),
                    i18n.getString("TimerModule.timerSetUpDialogTitle"),
                    client
                    );
        }

        //Present the timer setup dialog.
        TimerInfo timer = timerSetupDialog.getBuiltInTimer();

        //If there was no timer set (cancel was selected) then return
        if (timer == null) {
            return;
        }

        // This is checked after the dialog returns, so it reflects the timer state at the moment
        // the user confirms rather than when the dialog opened.
        if (TimerController.getInstance().timerIsShowing()) {
            //A timer is already running; tell the user and do nothing
           ModalDialog.showMessageDialogAsync(-1, getBean().getAppFrame(),
                i18n.getString("TimerModule.alreadyStartedMsg"),
                i18n.getString("TimerModule.alreadyStartedTitle"),
                0);
           return;
        }



        // At this point no timer is showing yet, so the controls show the idle state. changedState
        // refreshes them once the bean's start changes the state.
        updateComponentStatus();

        //Start the timer to take effect.
        ((TimerBean)getBean()).startTimer(timer);
    }

    
    /**
     * Is the timer currently visible.
     *
     * @return true if visible false otherwise 
     */
    public boolean isTimerVisible() {
    	return this.makeTimerVisible;
    }

    /**
     *  Sets the timer visibility and updates the show/hide menu item.
     *  
     *  @param showTimer - true if we want to show the timer.
     */
    public void setTimerVisible(boolean showTimer) {
    	this.makeTimerVisible = showTimer;
    	
    	// Only the menu item's check mark follows the new value here. The toolbar toggle and the
    	// tooltips change only on the next updateComponentStatus.
    	this.showHideTimerMenuItem.setSelected(makeTimerVisible); 
    }


    /**
     * Handles the event we got from "Stop Timer" on the
     * toolbar button.
     */
    private void stopTimer() {
        //Stop the timer event from continuing.
        updateComponentStatus();
        ((TimerBean)getBean()).stopTimer();
    }


    /**
     * Make sure the the menu items and tool bar buttons associated with stopping
     * and starting the timer are enabled or disabled correctly.
     */
    private void updateComponentStatus() {
        // Start and Stop are always enabled opposite to each other, following whether a timer is
        // showing.
        boolean isTimerShowing = TimerController.getInstance().timerIsShowing();

        stopTimerMenuItem.setEnabled(isTimerShowing);
        startTimerMenuItem.setEnabled(!isTimerShowing);

        // update the visibility button text
        String showHideTooltip = makeTimerVisible ? hideTimerTooltip : showTimerTooltip;

        toolbarShowHideTimerButton.setToolTipText(showHideTooltip);
        showHideTimerMenuItem.setToolTipText(showHideTooltip);
        showHideTimerMenuItem.setSelected(makeTimerVisible);
        toolbarShowHideTimerButton.setSelected(makeTimerVisible);

        // update the start/stop button visuals
        Icon icon = isTimerShowing ? stopTimerIcon : startTimerIcon;

        toolbarTimerButton.setIcon(icon);

        String tooltip = isTimerShowing ? stopTimerTooltip : startTimerTooltip;

        toolbarTimerButton.setToolTipText(tooltip);
    }


    /**
     * Updates the show/hide timer button and menu item.
     *
     * @param isChair  <code>true</code> if the user has chair privilege.
     * @param allowToView  <code>true</code> if the user is allowed to view the
     *      timer.
     * @param isTimerShowing  <code>true</code> if the timer is currently being
     *      displayed.
     */
    public void updateShowHideStatus(boolean isChair, boolean allowToView,
            boolean isTimerShowing) {

        // The item is usable only when a timer is showing and the user may view it. The same
        // condition decides below whether the toolbar button and menu item are present at all.
        showHideTimerMenuItem.setEnabled(isTimerShowing && allowToView);

        if (isTimerShowing && allowToView) {
            app.addInterfaceItem(this, 2,
                    2,
                    toolbarShowHideTimerButton);
            app.addInterfaceItem(this, 1,
                    1,
                    showHideTimerMenuItem);
        } else {
            app.removeInterfaceItem(this, 2,
                    2,
                    toolbarShowHideTimerButton);
            app.removeInterfaceItem(this, 1,
                    1,
                    showHideTimerMenuItem);
        }

        // These run after the show/hide items are added or removed, because updateToolbarButtons
        // re-reads the show/hide button's visibility to decide whether to keep it.
        updateMenus(isChair);
        updateToolbarButtons(isChair);
    }


    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // The state is read once, so a single toolbar button acts as Start when no timer is
        // showing and as Stop when one is.
        boolean isTimerShowing = TimerController.getInstance().timerIsShowing();

        if (e.getSource() == startTimerMenuItem ||
                (e.getSource() == toolbarTimerButton && !isTimerShowing)) {
            startTimer();
        } else if (e.getSource() == stopTimerMenuItem ||
                (e.getSource() == toolbarTimerButton && isTimerShowing)) {
            stopTimer();
        } else if (e.getSource() == showHideTimerMenuItem) {
            // Like the toolbar toggle, the check-box item has already flipped its selection when
            // the action fires, so isSelected() gives the state the user just asked for.
            makeTimerVisible = showHideTimerMenuItem.isSelected();
            getApplication().setModuleVisible(this, makeTimerVisible);
            updateComponentStatus();
        } else if (e.getSource() == toolbarShowHideTimerButton) {
            // A JToggleButton has already flipped its selection when the action fires, so
            // isSelected() gives the state the user just asked for.
            makeTimerVisible = toolbarShowHideTimerButton.isSelected();
            getApplication().setModuleVisible(this, makeTimerVisible);
            updateComponentStatus();
        }
    }

    /**
     * When the timer state changes, update the menu items and toolbar buttons.
     *
     * @param e  the <code>TimerEvent</code>
     */
    public void changedState(TimerEvent e) {
        // Events that leave the state unchanged are ignored, so the controls are refreshed only on
        // a real transition.
        if (e.getOldState() == e.getNewState()) {
            return;
        }

        updateComponentStatus();
    }


    /**
     * Find the named class.
     *
     * @param className the name of the class to find
     *
     * @return the corresponding class
     *
     * @throws NoClassDefFoundError if the named class cannot be found
     */
    static Class classForName(String className) {
        // This wraps the checked ClassNotFoundException in an Error so the lookup can be used
        // inside field initializers and expressions, such as the static i18n field, where a
        // checked exception cannot be thrown.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /** class object for this class (used for resource bundle retrieval) */
    static Class timerModuleClass;
    /** class object for StartTimerCmd */
    static Class startTimerCmdClass;
    /** class object for StopTimerCmd */
    static Class stopTimerCmdClass;
    /**  class object for PauseTimerCmd */
    static Class pauseTimerCmdClass;
    /**  class object for ResumeTimerCmd */
    static Class resumeTimerCmdClass;
}
