package com.dormelio.groupware.timer.module;

import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.groupware.timer.TimerInfo;
import com.dormelio.groupware.timer.TimerProtocol;
import com.dormelio.gui.component.TimerFormattedTextField;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Side-bar panel that shows the shared timer. It sends and receives timer commands over the
 * channel and shows the pause, resume and stop controls only to the chair.
 */
@Singleton
public class TimerBean extends JPanel implements ChannelListener, ChannelDataListener, PropertyChangeListener, TimerListener, ActionListener
{
    private static final long serialVersionUID = 1L;

    private I18n i18n = I18n.create(this);

    /**
     * The default fontSize to use for the display time when there is a name also displayed.
     */
    private static final int FONT_SIZE_WITH_NAME = 9;

    /**
     * The default fontSize to use for the display time when there is no name displayed.
     */
    private static final int FONT_SIZE_NO_NAME = 15;

    /**
     * Timer uses bold font.
     */
    private static final int FONT_STYLE = Font.BOLD;

    /**
     * Default Timer time.
     */
    private static final String DEFAULT_TIMER_TIME = "00:00:00";

    /**
     * The maximum number of characters allowed in the message field.
     */
    public static final int MESSAGE_MAX_CHARS = 30;

    /**
     * The same path is announced in the constructor and used when the expiry notice is sent.
     */
    public static final String TIMEOUT_NOTICE = "/timer/notice/timeout";
    private TimerDisplayLabel timerDisplayLabel;    //  TimerDisplayLabel that actually displays the timer on the screen.
    private volatile TimerFormattedTextField timerEditField; //  Enables editing of the timer while paused.

    private JLabel timerNameLabel = new JLabel(); //  JLabel for the "memo line" markup.
    private JButton pauseResumeButton = new JButton(); //  The button used to pause or resume the timer depending on state.
    private JButton stopButton = new JButton();   // The button used to stop the timer.

    /* the icons for the buttons */
    private ImageIcon pauseIcon = i18n.getIcon("TimerBean.pauseIcon");
    private ImageIcon pauseRolloverIcon = i18n.getIcon("TimerBean.pauseRolloverIcon");
    private ImageIcon runIcon = i18n.getIcon("TimerBean.runIcon");
    private ImageIcon runRolloverIcon = i18n.getIcon("TimerBean.runRolloverIcon");
    private ImageIcon stopIcon = i18n.getIcon("TimerBean.stopIcon");
    private ImageIcon stopRolloverIcon = i18n.getIcon("TimerBean.stopRolloverIcon");

    private TimerInfo timer = null;                    //  The TimerInfo object for the timer been displayed or null
    private boolean allowedToView = false;             //  Is this user allowed to view the timer display?


    private TimerPublisher msgPublisher;
    //	Whether focus should be handed back to the other window the first time the timer's window
    //	is activated.  Set via setReturnFocusFirstTime() and reset to false after it has been used once.
    private boolean returnFocusFirstTime = false;

    private boolean focusModule = false; //  Whether the timer panel keeps focus when its window is activated
    private boolean imStartingModule = false; //  Used to indicate whether or not this user is the one who started the timer


    private ClientList clients;
    private FeatureBroker broker;
    private TimerModule timerModule = null;
    private JinxTerminal terminal;
    private ClientProvider clientProvider;

    private static final Color backgroundColor = new Color(230, 230, 204);
    private static final Color borderColor = new Color(154, 154, 154);

    @Inject
    public TimerBean(TimerModule timerModule, FeatureBroker theBroker, ChairProtocol chairProtocol) {
        // Assigned before jbInit because refreshComponentGridPositions asks chairProtocol for the
        // chair during construction.
        this.chairProtocol = chairProtocol;
        setBorder(UIManager.getBorder("SideBar.contentBorder"));
        setOpaque(false);
        setBackground(backgroundColor);
        setModule(timerModule);
        this.broker = theBroker;

        /* announce that we want to publish timeout notice */
        broker.announceNotification(this, TIMEOUT_NOTICE);

        try {
            // If jbInit throws, the exception is only logged, and the controller listener on the
            // next line is never registered, so changedState is not called.
            jbInit();
            TimerController.getInstance().addTimerListener(this);
        } catch (Exception e) {
            LogSupport.exception(this, "TimerBean Constructor", e, true);
        }
    }

    /**
     * Posts the message into the broker. This method is only called when the
     * timer has expired and the timer parameters say to send an audible alert.
     */
    private void sendNotification(String path, String msg) {
        // terminal comes from initTerminal, so this requires that injection to have happened.
        long ts = terminal.getClient().getSessionTime();
        broker.sendNotification(this, path, msg, ts);
    }

    @Inject
    public void initClientProvider(ClientProvider clProvider) {
        clientProvider = clProvider;
    }
    @Inject
    public void initTerminal(final JinxTerminal terminal)
    {
        this.terminal = terminal;
        // The protocol is set before the property and channel listeners are registered.
        this.terminal.setProtocol(new TimerProtocol());

        // We must register as a PropertyChangeListener to receive change
        // notification on protocol properties.
        this.terminal.addProtocolPropertyListeners(this);

        // We must register as a listener in order to get events from channels.
        this.terminal.createChannels(this, this);
    }

    //  The timer message publisher
    @Inject
    public void initTimerPublisher(final TimerPublisher pub)
    {
        this.msgPublisher = pub;
    }


    /**
     * Component initialization.
     * @throws Exception
     */
    private void jbInit() throws Exception {
        // setup the grids
        setLayout(new GridBagLayout());
        createButtons();
        createTimerComponentPanel();
        refreshComponentGridPositions();
    }

    private void createTimerComponentPanel() throws Exception
    {
        timerDisplayLabel = new TimerDisplayLabel(FONT_SIZE_WITH_NAME, FONT_STYLE);
        timerDisplayLabel.setFocusable(true);
        // The edit field takes the display label's font, so the label must be created first.
        timerEditField = new TimerFormattedTextField(this.timerDisplayLabel.getFont(), FONT_SIZE_WITH_NAME, FONT_STYLE);
        timerEditField.setToolTipText(i18n.getString(StringsProperties.TIMERBEAN_PAUSEDSPINNERTOOLTIP));
    }

    /**
     * Creates, sizes and defines the behavior of the main GUI
     * components for this panel.
     * <p>
     * The sizes of the <code>stopButton</code> and <code>pauseResumeButton</code>
     * are computed from their icon states, and the width and height are set
     * to the <code>max</code> of the width and height from the states, respectively.  This
     * makes the buttons the same size in different states.
     */
    private void createButtons()
    {
        //  Make the stop timer button & associated tooltip
        this.stopButton.setText(null);
        this.stopButton.setIcon(this.stopIcon);
        this.stopButton.setRolloverIcon(this.stopRolloverIcon);
        this.stopButton.setRolloverEnabled(true);
        this.stopButton.getAccessibleContext().setAccessibleName
                (i18n.getString(StringsProperties.TIMERBEAN_AUXSTOPTIMERMENU));
        this.stopButton.setToolTipText(i18n.getString(StringsProperties.TIMERBEAN_STOPBUTTONTOOLTIP));
        // Taking the larger size across both icon states keeps the button from resizing on
        // rollover.
        Dimension stopDimension = new Dimension(Math.max(stopIcon.getIconWidth(), stopRolloverIcon.getIconWidth()),
                Math.max(stopIcon.getIconHeight(), stopRolloverIcon.getIconHeight()));
        this.stopButton.setPreferredSize(stopDimension);
        this.stopButton.setMinimumSize(stopDimension);
        this.stopButton.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        this.stopButton.setContentAreaFilled(false);
        this.stopButton.addActionListener(this);

        //  Make the pause/resume timer button & associated tooltip
        this.pauseResumeButton.setText(null);
        this.pauseResumeButton.setIcon(this.pauseIcon);
        this.pauseResumeButton.setRolloverIcon(this.pauseRolloverIcon);
        this.pauseResumeButton.setRolloverEnabled(true);
        this.pauseResumeButton.getAccessibleContext().setAccessibleName
                (i18n.getString(StringsProperties.TIMERBEAN_AUXPAUSETIMERMENU));
        this.pauseResumeButton.setToolTipText(i18n.getString(StringsProperties.TIMERBEAN_PAUSEBUTTONTOOLTIP));
        // The pause/resume button swaps between pause and run icons, so its size is the maximum
        // over all four to keep it fixed across states.
        int iconHeight = Math.max(Math.max(pauseIcon.getIconHeight(),
                pauseRolloverIcon.getIconHeight()),
                Math.max(runIcon.getIconHeight(),
                        runRolloverIcon.getIconHeight()));
        int iconWidth = Math.max(Math.max(pauseIcon.getIconWidth(),
                pauseRolloverIcon.getIconWidth()),
                Math.max(runIcon.getIconWidth(),
                        runRolloverIcon.getIconWidth()));
        Dimension pauseResumeDimension = new Dimension(iconWidth, iconHeight);
        this.pauseResumeButton.setPreferredSize(pauseResumeDimension);
        this.pauseResumeButton.setMinimumSize(pauseResumeDimension);
        this.pauseResumeButton.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        this.pauseResumeButton.setContentAreaFilled(false);
        this.pauseResumeButton.addActionListener(this);
    }

    /**
     * Reacts only when this client itself is removed, dropping the timer and hiding the display.
     */
    public void onRemoveClient(ClientEvent event)
    {
        if ( event.isMe() )
        {
            this.timer = null;
            this.allowedToView = false;
            timerDisplayLabel.stop();
            removeTimerDisplay();
        }
    }

    private void refreshComponentGridPositions()
    {
        // Every component is removed first so that repeated refreshes never add duplicates. The
        // blank-name test below must match the ones at the name row and in adjustComponentSize, or
        // font and layout disagree.
        removeComponentPanel();

        int iconWidth = Math.max(Math.max(pauseIcon.getIconWidth(),
                pauseRolloverIcon.getIconWidth()),
                Math.max(runIcon.getIconWidth(),
                        runRolloverIcon.getIconWidth()));
        iconWidth = Math.max(stopIcon.getIconWidth(), stopRolloverIcon.getIconWidth());

        //  ---------------------------------
        //Set TimerNameLabel (memo line);
        GridBagConstraints timerNameComponentGridBagConstraints = new GridBagConstraints();
        timerNameComponentGridBagConstraints.anchor =
                GridBagConstraints.NORTH;
        timerNameComponentGridBagConstraints.insets =
                new Insets(0, 50, 0, 50);
        timerNameComponentGridBagConstraints.gridx = 0;
        timerNameComponentGridBagConstraints.gridy = 0;

        //  If the timerNameLabel is empty don't put it in the panel!
        if ( this.timerNameLabel.getText() != null &&
                this.timerNameLabel.getText().trim().length() > 0 )
            add(this.timerNameLabel, timerNameComponentGridBagConstraints);

        //  -----------------------------------
        //  Set the stop Button;
        GridBagConstraints stopButtonComponentGridBagConstraints = new GridBagConstraints();
        stopButtonComponentGridBagConstraints.anchor = GridBagConstraints.NORTHEAST;

        //  --------------------------------------------
        //  Set the Pause/resume Button
        GridBagConstraints pauseButtonComponentGridBagConstraints = new GridBagConstraints();
        pauseButtonComponentGridBagConstraints.anchor = GridBagConstraints.NORTHEAST;

        //  Now, add the components to the main panel in the order we prefer;
        //  ------------------------------
        //  Set the Timer itself
        GridBagConstraints secondRowConstraints = new GridBagConstraints();
        // With a name, the timer sits in row 1 under the name. Without one, it keeps relative
        // placement and gets extra vertical padding.
        if ( this.timerNameLabel.getText() != null &&
                this.timerNameLabel.getText().trim().length() > 0 ) {
            secondRowConstraints.anchor = GridBagConstraints.SOUTH;
            secondRowConstraints.gridx = 0;
            secondRowConstraints.gridy = 1;
            secondRowConstraints.insets = new Insets(0, 50, 0, 50);   //   top, left, bottom, right
        } else {
            secondRowConstraints.anchor = GridBagConstraints.CENTER;
            secondRowConstraints.insets = new Insets(5, 50, 5, 50);   //   top, left, bottom, right
        }
        // show edit field if paused and user is Chair
        if (TimerController.getInstance().isPaused() && chairProtocol.fetchChair(clients).isMe()) {
            add(timerEditField, secondRowConstraints);
        } else {
            // otherwise, show label display
            add(timerDisplayLabel, secondRowConstraints);
        }
        //  The Pause/Resume/Stop buttons are added to the component Tree
        //  only if this client is the Chair.
        if ( chairProtocol.fetchChair(clients).isMe() )
        {
            add(this.pauseResumeButton, pauseButtonComponentGridBagConstraints);
            add(this.stopButton, stopButtonComponentGridBagConstraints);
        }

        adjustComponentSize();
    }

    /**
     * Removes components from main panel
     */
    private void removeComponentPanel()
    {
        removeAll();
    }

    /**
     * Adjusts the font size of the time display whenever
     * refreshComponentGridPositions() is called, depending on whether
     * a name is displayed as well.
     */
    private void adjustComponentSize()
    {
        //  Here we set parameter values for the upper panel so that
        //  the font will be bigger if no name is included.

        if ( this.timerNameLabel.getText() != null &&
                this.timerNameLabel.getText().trim().length() > 0 )
        {
            this.timerDisplayLabel.setFontSize(this.FONT_SIZE_WITH_NAME);
        }
        else {
            this.timerDisplayLabel.setFontSize(this.FONT_SIZE_NO_NAME);
        }
    }

    /**
     * Manages the default button and focus when the timer's window
     * is activated or deactivated.
     */
    private WindowAdapter windowListener = new WindowAdapter()
    {
        /*
         * When the timer window is deactivated, it will change the default
         * button of the root pane to nothing.
         */
        @Override
        public void windowDeactivated(WindowEvent e)
        {
            // Clearing the default button stops Enter in another window context from pausing or
            // resuming the timer.
            getRootPane().setDefaultButton(null);
        }

        @Override
        public void windowActivated(WindowEvent e)
        {
            // On the first activation requested via setReturnFocusFirstTime(),
            // bring the other window back to the front and give it focus.
            if (returnFocusFirstTime && (e.getOppositeWindow() != null))
            {
                e.getOppositeWindow().toFront();
                e.getOppositeWindow().requestFocusInWindow();
                returnFocusFirstTime = false;

            }
            // For non-starters the first activation brings the other window to the front.
            // focusModule is then set true, so only that first activation yields focus.
            if (!focusModule)
            {
                if (e.getOppositeWindow() != null)
                    e.getOppositeWindow().toFront();
            }
            else {
                // If the user is the Chair, the pauseResume button becomes
                // the default button.
                if (chairProtocol.fetchChair(clients).isMe())
                {
                    // explicitly set the default button to null before
                    // making the pauseResumeButton the default. The stop
                    // button is disabled meanwhile so you don't end up
                    // stopping the timer when activating the window.
                    getRootPane().setDefaultButton(null);
                    stopButton.setEnabled(false);
                    getRootPane().setDefaultButton(pauseResumeButton);
                    stopButton.setEnabled(true);
                }
            }
            focusModule = true;
        }
    };

    public void setClients() {
        // clients stays null until this is called, yet every chair check passes it to fetchChair.
        this.clients = clientProvider.get().getClientList();

        /* listen for a change in chair */
        this.clients.addPropertyChangeListener("chair", this);
    }

    /**
     * Sets TimerModule object to current instance.
     */
    private void setModule(TimerModule timerModule)
    {
        this.timerModule = timerModule;
    }

    /**
     * Resumes timer running.  Sends the channel data.
     */
    public void resumeTimer(TimerInfo timerInfo)
    {
        if (TimerProtocol.DEBUG.show()) {
            System.out.println("Timer: resumeTimer");
        }

        // Sends the command byte that onChannelData handles as resume.
        sendChannelData((byte) 82, timerInfo);
    }

    /**
     * Starts the timer.  Sends the channel data.
     */
    public void startTimer(TimerInfo timerInfo)
    {
        if (TimerProtocol.DEBUG.show()) {
            System.out.println("Timer: startTimer");
        }

        /*
         * Set the tag so this user will receive focus.  The tag is
         * turned off once the timer display has been shown.
         */
        imStartingModule = true;

        // Sends the command byte that onChannelData handles as start.
        sendChannelData((byte) 66, timerInfo);
    }

    /**
     * Stops the timer.  Sends the channel data.
     */
    public void stopTimer()
    {
        if (TimerProtocol.DEBUG.show()) {
            System.out.println("Timer: stopTimer");
        }

        // The local display is removed right away, without waiting for the stop command to come
        // back on the channel. The command carries no body, and the timer is cleared only after it
        // has been sent.
        removeTimerDisplay();
        sendChannelData((byte) 69, null);
        timer = null;
    }

    /**
     * Pauses the timer running.  Sends the channel data.
     */
    public void pauseTimer(TimerInfo timerInfo)
    {
        if (TimerProtocol.DEBUG.show()) {
            System.out.println("Timer: pauseTimer");
        }

        // Sends the command byte that onChannelData handles as pause.
        sendChannelData((byte) 80, timerInfo);
    }

    /**
     * Sets the instance variable <code>returnFocusFirstTime</code> according to
     * the value passed in.
     *
     * @param flag a boolean giving TRUE or FALSE for the value of whether this
     *        timer should return focus the first time that its window
     *        is activated.  Only the first time, the value is reset
     *        to false afterwards.
     */
    public void setReturnFocusFirstTime(boolean flag)
    {
        this.returnFocusFirstTime = flag;
    }


    /**
     * Sends a timer command, with the encoded timer info if given,
     * to the other clients.  Nothing is sent during playback.
     *
     * @param   command     the timer protocol command.
     */
    private void sendChannelData(byte command, TimerInfo timerInfo)
    {
        // Playback neither sends commands nor, in onChannelData, handles them.
        if (terminal.isPlayback()) {
            return;
        }
        ChannelDataEvent dataEvent = ChannelDataEvent.getInstance
                (this, ( short ) - 1, command);

        try
        {
            DataOutputStream out = dataEvent.write();

            // Only the stop command passes null, so it is sent with no encoded body.
            if ( timerInfo != null ) /* don't encode for end request */
                TimerProtocol.encode(command, out, timerInfo);
            out.close();
            terminal.fireChannelData(dataEvent);
        }
        catch (IOException ex) {
            // The event is disposed here because it is never fired when writing fails.
            dataEvent.dispose();
            LogSupport.exception(this, "sendChannelData", ex, true);
        }
    }


    /**
     * Shows the timer display panel if there is a timer and this
     * user is allowed to view it.
     */
    private void showTimerDisplay()
    {
        // The display is shown only when there is a timer and this client may view it.
        if ( this.timer == null ) return;
        if ( !this.allowedToView )    return;

        refreshComponentGridPositions();
        adjustComponentSize();
        // Only the client that sent the start keeps focus on the timer window. Others hand focus
        // back to the window they came from on the first activation.
        if (imStartingModule)
            focusModule = true;
        else
            focusModule = false;

        addWindowListener();
        timerModule.publishTimerFeature(timerModule.isTimerVisible());
        repaint();
        // Cleared after one use so that later shows do not grab focus.
        imStartingModule = false;
        timerModule.updateFeatures();
    }

    /**
     * Kill the display.
     */
    void removeTimerDisplay()
    {
        timerModule.publishTimerFeature(false);
        timerModule.updateFeatures();
    }

    /**
     * Rebuilds the layout of the main panel on the Swing thread so that
     * the pause/resume state is reflected in the displayed components.
     */
    private void updatePauseResumeDisplayComponent()
    {
        // Layout changes run later on the Swing thread because callers include channel and
        // timer-state handlers.
        SwingRunnerSupport.invokeLater(new Runnable() {
            public void run()
            {

                refreshComponentGridPositions();
                revalidate();
                repaint();

            }
        });
    }

    /**
     * Sets up the pause/resume button dependent on whether pause
     * or resume is the currently active command.
     */
    private void updatePauseResume()
    {
        if ( TimerController.getInstance().isPaused() )
        {
            this.pauseResumeButton.setIcon(this.runIcon);
            this.pauseResumeButton.setRolloverIcon(this.runRolloverIcon);
            this.pauseResumeButton.getAccessibleContext().setAccessibleName
                    (i18n.getString(StringsProperties.TIMERBEAN_AUXRESUMETIMERMENU));
            this.pauseResumeButton.setToolTipText(i18n.getString(StringsProperties.TIMERBEAN_RESUMEBUTTONTOOLTIP));
        }
        else
        {
            this.pauseResumeButton.setIcon(this.pauseIcon);
            this.pauseResumeButton.setRolloverIcon(this.pauseRolloverIcon);
            this.pauseResumeButton.getAccessibleContext().setAccessibleName
                    (i18n.getString(StringsProperties.TIMERBEAN_AUXPAUSETIMERMENU));
            this.pauseResumeButton.setToolTipText(i18n.getString(StringsProperties.TIMERBEAN_PAUSEBUTTONTOOLTIP));
        }
        updatePauseResumeDisplayComponent();
    }

    /**
     * Handles the buttons events on the panel.  The
     * <code>pauseResumeButton</code> either pauses or resumes the timer depending on
     * the state of the program.  The <code>stopButton</code>
     * calls <code>stopTimer()</code> to stop the timer.
     *
     * @param e an <code>ActionEvent</code> object
     */
    public void actionPerformed(ActionEvent e)
    {
        if ( e.getSource() == this.pauseResumeButton )
        {
            //  Change the timer state via pause() or resume()

            if ( this.timer != null )    //  Need to check for this
            {
                if ( TimerController.getInstance().isPaused() )
                {
                    // A non-chair keeps 0 here, but then the stored time is left untouched and
                    // resumed as is.
                    long seconds = 0;

                    boolean iAmChair = chairProtocol.fetchChair(clients).isMe();
                    if ( iAmChair )
                    {
                        // We're the chair and we might have changed the time
                        try
                        {
                            seconds = timerEditField.getTotalSeconds();
                        }
                        catch (Exception exception)
                        {
                            LogSupport.exception(this, "onChannelData", exception, true);
                            return;
                        }

                    }

                    // The edit field gives whole seconds while TimerInfo holds milliseconds. For
                    // example, 90 seconds entered becomes 90000 ms. If reading the field threw,
                    // the timer stays paused and no resume is sent.
                    long milliSeconds = seconds * 1000;

                    // only write the new time to the persistent object if the chair is sending the resume request
                    if ( iAmChair )
                        timer.setTime(milliSeconds);
                    resumeTimer(timer);
                }
                else if ( TimerController.getInstance().isRunning() )
                {
                    // getTimeLeft is in milliseconds and the field takes seconds, so integer
                    // division drops the fraction. For example, 65400 ms shows as 65.
                    long timeLeft = this.timerDisplayLabel.getTimeLeft();
                    timer.setTime(timeLeft);
                    timerEditField.setValue(timeLeft/1000);
                    pauseTimer(this.timer);

                    // Set the focus back to the TimerTextField on the Swing thread
                    SwingRunnerSupport.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            timerEditField.requestFocus();
                            timerEditField.validate();
                            timerEditField.repaint();
                        }
                    });
                }
            }
        }
        else if ( e.getSource() == this.stopButton )
        {
            stopTimer();
        }
    }

    /**
     * Processes timer commands received from the channel.
     *
     * @param   event   ChannelDataEvent to process.
     */
    public void onChannelData(ChannelDataEvent event)
    {

        if (terminal.isPlayback()) {
            return;
        }
        byte command = event.getCommand();

        DataInputStream in = event.read();

        TimerInfo pausedTimer;              //  TimerInfo object about the paused timer details.
        TimerInfo resumedTimer;             //  TimerInfo object about the resumed timer details.
        TimerInfo startTimer;               //  TimerInfo object about the starting timer
        TimerInfo updatedTimerInfo = null;  //  A TimerInfo object carrying the updated time.

        try
        {
            switch (command)
            {
                case 66:

                    if (TimerProtocol.DEBUG.show())
                        System.out.println("Timer: onChannelData - start");

                    /*
                     * If we are in the process of going off then we need to abort
                     * the alerting because we have a timer starting from another
                     * client about to start.
                     */
                    timerModule.abortTimerExpiredNotification();
                    // startTimer and this.timer name the same decoded object.
                    startTimer = this.timer = TimerProtocol.decode(in);

                    //  The user may view the timer if it is visible to all,
                    //  or if it is visible to the chair only and the user is the chair.
                    this.allowedToView =
                            ( startTimer.getTimerVisibility() == 2 ) ||
                                    (  (  startTimer.getTimerVisibility() == 1) &&
                                            ( chairProtocol.fetchChair(clients).isMe())  );

                    //  Set time and set the button to pause.

                    timerDisplayLabel.start(startTimer.getTimerType(), startTimer.getTime());
                    // TimerInfo time is in milliseconds while the edit field holds seconds.
                    timerEditField.setValue(timer.getTime() / 1000);

                    timerNameLabel.setText(timer.getConfigurableString());
                    showTimerDisplay(); //  Show the timer display
                    // Clears any rollover highlight left on the stop button.
                    stopButton.getModel().setRollover(false);

                    // timer announcement message with the attributes specified by the timer
                    if (allowedToView)
                        msgPublisher.sendTimerStartedMessage(false);

                    break;

                case 69:

                    if (TimerProtocol.DEBUG.show()) {
                        System.out.println("Timer: onChannelData - stop");
                    }

                    removeTimerDisplay();

                    timerDisplayLabel.stop();

                    if (allowedToView)
                        msgPublisher.sendTimerStoppedMessage(false);

                    break;

                case 74:
                    if (TimerProtocol.DEBUG.show())
                        System.out.println("Timer: onChannelData - joinPause" );

                    // Replaces the whole timer and shows the display already paused.
                    // showTimerDisplay runs before pause so the layout is rebuilt first, and
                    // updatePauseResume then swaps in the edit field for a chair.
                    this.timer = TimerProtocol.decode(in);

                    //  The user may view the timer if it is visible to all,
                    //  or if it is visible to the chair only and the user is the chair.
                    this.allowedToView =
                            ( timer.getTimerVisibility() == 2 ) ||
                                    ( (  timer.getTimerVisibility() == 1) &&
                                            ( chairProtocol.fetchChair(clients).isMe())  );


                    //  Set the time left for the timerLabel.
                    this.timerDisplayLabel.setTimeLeft(this.timer.getTime());
                    timerEditField.setValue(timer.getTime() / 1000);
                    timerNameLabel.setText(timer.getConfigurableString());
                    showTimerDisplay();
                    this.timerDisplayLabel.pause();
                    updatePauseResume();

                    if (allowedToView)
                    {
                        msgPublisher.sendTimerPausedMessage(false);
                    }

                    break;

                case 80:
                    if (TimerProtocol.DEBUG.show())
                        System.out.println("Timer: onChannelData - pause" );

                    // Pause and resume only copy the decoded time into the existing timer. Name,
                    // visibility and alerts keep the values from the last start or join.
                    pausedTimer = this.timer;

                    /* no timer, ignore the pause request */
                    if (pausedTimer == null)
                        break;

                    updatedTimerInfo = TimerProtocol.decode(in);
                    pausedTimer.setTime(updatedTimerInfo.getTime());

                    //  Set the variable for the timerLabel for pausing
                    this.timerDisplayLabel.setTimeLeft(pausedTimer.getTime());
                    timerEditField.setValue(pausedTimer.getTime() / 1000);

                    this.timerDisplayLabel.pause();
                    updatePauseResume();

                    if (allowedToView)
                    {
                        msgPublisher.sendTimerPausedMessage(false);
                    }

                    break;

                case 82:

                   if (TimerProtocol.DEBUG.show()) {
                        System.out.println("Timer: onChannelData - resume" );
                    }
                    resumedTimer = this.timer;

                    /* no timer, ignore the resume request */
                    if (resumedTimer == null) {
                        break;
                    }
                    updatedTimerInfo = TimerProtocol.decode(in);
                    resumedTimer.setTime(updatedTimerInfo.getTime());

                    this.timerDisplayLabel.resume(resumedTimer.getTime());

                    updatePauseResume();

                    if (allowedToView)
                        msgPublisher.sendTimerResumedMessage(false);
                    break;
            } // end switch case
        }
        catch (IOException e)
        {
            LogSupport.exception(this, "onChannelData", e, true);
        }
    }


    /**
     * Processes Chair property changes to determine whether this
     * user is now the chair AND the Display needs to be updated
     * so that state changes are updated in the GUI.
     *
     * @param   e   The property event to process.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        String       prop;
        Chair        wasChair, isChair;
        boolean      iAmChair;

        prop = e.getPropertyName();
        if (prop.equals("chair"))
        {
            wasChair = new Chair(clients.getConnection(), e.getOldValue());
            isChair  = new Chair(clients.getConnection(), e.getNewValue());

            // Skipped only when this client was the chair both before and after. Any change that
            // touches this client, or a change between two other clients, recomputes visibility
            // and layout.
            if ( !wasChair.isMe() || !isChair.isMe() )
            {
                iAmChair = chairProtocol.fetchChair(clients).isMe();
                /*
                 * Set whether or not the user is allowed to view the timer
                 * based on who the chair is.
                 */
                this.allowedToView = ( this.timer != null ) &&
                        (( timer.getTimerVisibility() == 2 ) ||
                                //  The timerVisibilty is set to CHAIR and I'M THE CHAIR then it's
                                //  time to view the panel!
                                (( timer.getTimerVisibility() == 1) &&
                                        iAmChair)  );

                /* refresh the component to show the buttons if i'm now the chair or hide them if i'm not */
                SwingRunnerSupport.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        refreshComponentGridPositions();
                    }
                });

                if (allowedToView && (timer != null) &&
                        (TimerController.getInstance().isRunning() || TimerController.getInstance().isPaused() ))
                {
                    showTimerDisplay();
                }
                else {
                    removeTimerDisplay();
                }
            }
        }
    }

    /**
     * Invoked when the state of the timer is changing.
     * @param event The timer event that defines the change
     */
    public void changedState(TimerEvent event) {

        if (terminal.isPlayback()) {
            return;
        }
        // Events that report no change of state are ignored.
        if ( event.getOldState() == event.getNewState() ) return;
        //  Now get on with business if you ARE a change of state:
        switch ( event.getNewState() )
        {
            case 70:
                /* make sure we remove any residual display */
                removeTimerDisplay();
                break;

            case 80:
                //  Update the textField value used for user editable
                //  change to reflect the timer duration.
                this.timerEditField.setValue(timerDisplayLabel.getTimeLeft()/1000);

                //  Round the remaining time to a complete second.
                this.timerDisplayLabel.correctMillisecondsToFullSecond();

                //
                //  Now update the Button Appearance
                //  ---------------------------------

                updatePauseResume();

                // The buttons are re-enabled for the chair once this state is entered.
                setDefaultPauseResume(( short ) event.getOldState(), ( short ) 83);
                break;

            case 83:
                updatePauseResume();
                setDefaultPauseResume(( short ) event.getOldState(), ( short ) 80);
                break;

            case 84:
                /*
                 * Before we post the timer expired make sure that
                 * the display is removed.
                 */
                removeTimerDisplay();
                // After expiry with no timer, nothing more is posted.
                if (timer == null)
                        return;

                if (this.allowedToView && this.timer.isAudibleAlert()) {
                    this.sendNotification(TIMEOUT_NOTICE, "Timer expired");
                }
                if (this.allowedToView && this.timer.isVisibleAlert()) {
                    String notification = null;
                    // A null or blank configurable string uses the plain timeout message,
                    // otherwise the string is inserted into it.
                    if ( (this.timer.getConfigurableString() == null ) ||
                            (this.timer.getConfigurableString().trim().equals("")))  {
                        notification = this.i18n.getString(StringsProperties.TIMERBEAN_TIMEOUTMSG);
                    } else {
                        notification = this.i18n.getString(StringsProperties.TIMERBEAN_TIMEOUTMSGWITHINSERT,
                                                           new Object[]{this.timer.getConfigurableString()});
                    }
                    timerModule.postTimerExpiredNotification(notification);
                }

                if (allowedToView)
                    msgPublisher.sendTimerWentOffMessage(false);

                break;
        }
    }

    private ChairProtocol chairProtocol;

    /**
     * Re-enables the pause/resume and stop buttons if the client
     * is the chair.
     *
     * @param oldState the old state of the timer
     * @param waitState the state that the timer will be waiting for
     */
    private void setDefaultPauseResume(short oldState, short waitState)
    {
        // Any exception during the chair check is swallowed, leaving the buttons in their current
        // enabled state.
        synchronized ( this.pauseResumeButton )
        {
            try
            {
                if ( chairProtocol.fetchChair(clients).isMe() )
                {
                    this.pauseResumeButton.setEnabled(true);
                    this.stopButton.setEnabled(true);
                }
            }
            catch ( Exception ex )
            {
                // Ignored.
            }
        }
    }

    /**
     * Adds the WindowListener necessary to give the correct window focus
     * in the timer display.
     */
    private void addWindowListener()
    {
        Container parent = this.getParent();
        // Traverse the component tree towards the root pane and find
        // if we are inside a JDialog.  If we are we need to
        // apply this window listener to the dialog.
        while (parent != null)
        {
            // Only the nearest enclosing JDialog gets the listener, and nothing is added when
            // there is none. It is removed before being added so that repeated shows do not stack
            // duplicate listeners.
            if (parent instanceof JDialog)
            {
                ( (JDialog)parent).removeWindowListener(this.windowListener);
                ( (JDialog)parent).addWindowListener(this.windowListener);
                break;
            }
            parent = parent.getParent();
        }
    }


    /**
     * Gives whether or not the timer is running.  This can be used to assist
     * with determining whether to add a new timer or simply reset an existing timer.
     *
     * @return boolean true or false whether the timer is running.
     */
     boolean isTimerRunning()
    {
       return TimerController.getInstance().isRunning();
    }

    /**
     * Returns true if the timer is paused.
     */
     boolean isTimerPaused()
    {
      return TimerController.getInstance().isPaused();
    }

    /**
     * Gives the current timer display time.
     *
     * @return a long being the time left shown by the timer display.
     */
     long getCurrentDisplayTime()
    {
        return this.timerDisplayLabel.getTimeLeft();
    }


    /**
     * Gives the internal TimerInfo instance.  May be null.
     *
     * @return a TimerInfo instance or null if one has not been created yet.
     */
    TimerInfo getTimerInfo()
    {
        return timer;
    }

    public JinxTerminal getTerminal()
    {
        return terminal;
    }

    /**
     * Channel state changes need no handling here.
     */
    public void channelStateChanged(ChannelEvent event) {
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(backgroundColor);
        // setOpaque(false) stops the superclass painting the background, so it is filled here,
        // inset by one pixel so the border edge stays visible. For example, a 200x100 panel is
        // filled from (1,1) at 198x98.
        g.fillRect(1, 1, getWidth()-2, getHeight()-2);
    }
}
