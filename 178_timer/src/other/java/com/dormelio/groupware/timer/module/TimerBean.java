package com.dormelio.groupware.timer.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModuleUIStatusListener;
import com.dormelio.groupware.imps.AuxiliaryControllerAPI;
import com.dormelio.groupware.timer.TimerInfo;
import com.dormelio.groupware.timer.TimerProtocol;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.gui.component.TimerSpinnerField;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.platform.Platform;
import com.dormelio.util.Alert;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The shared portion (i.e., shared by the Timer module and the AuxiliaryPanel)
 * of the Timer module.  This object is a JPanel that contains the actual timer
 * display items.  As the GUI portion of the module, the timer functionality is
 * handled by the TimerController object and its associated classes.  Any
 * "chair-initiated" timer changes are handled in this object.
 */
public class TimerBean extends ApplicationBean
    implements ChannelDataListener, PropertyChangeListener, TimerListener,
               ActionListener
{
    private I18n i18n = new I18n(TimerBean.class);
    private static final int FONT_SIZE = 22;
    private static final int FONT_STYLE = Font.BOLD;
    private static final String DEFAULT_TIMER_TIME = "00:00:00";
    private static final boolean IS_WINDOWS = Platform.getPlatform() == 1;
    private TimerDisplayPanel timerDisplay; // component displaying current time
    private TimerSpinnerField timerSpinnerField; // editable pause spinner
    JPanel contentPanel; // storage panel for timerDisplay
    private JPanel buttonPanel; // storage panel for timer controls
    JButton pauseResumeButton = new JButton(); // pause/resume button
    JButton stopButton = new JButton(); // stop button
    private ImageIcon pausedIcon = i18n.getIcon("TimerBean.pausedIcon");
    private ImageIcon runningIcon = i18n.getIcon("TimerBean.runningIcon");
    private JLabel iconLabel = new JLabel(runningIcon);
    private GridBagConstraints displayComponentGridBagConstraints; // mult usage
    private GridBagConstraints contentPanelGridBagConstraints; // mult usage
    private GridBagConstraints buttonPanelGridBagConstraints; // mult usage
    private TimerInfo timer = null;
    TimerModule module = null;

    // auxiliary panel
    private JToggleButton auxSelector = new JToggleButton();
    private ImageIcon auxIcon = i18n.getIcon("TimerBean.auxSelectorIcon");
    private AuxiliaryControllerAPI auxApi;
    private JMenuItem auxStopMenuItem = null;
    private JMenuItem auxPauseMenuItem = null;
    private JMenuItem auxResumeMenuItem = null;
    private JPopupMenu auxPopupMenu = null;
    private boolean allowedToView = false; // can see timer at this instant
    MouseListener auxMouseListener = null;

    private Dimension panelSize = null; // preferred size of this panel
    private JDialog timeoutDialog = null; // modeless dialog for timeout notification
    boolean returnFocusFirstTime = false; // require focus return to module (workaround)
    boolean focusModule = false; // if true, couple show/start with panel active
    private boolean imStartingModule = false; // if true, then I'm starting

    private WindowAdapter windowListener = new WindowAdapter()
    {
        public void windowActivated(WindowEvent e)
        {
            // Focus goes back to the module on the first activation only; the flag is cleared so
            // later activations leave focus alone.
            if (module != null && returnFocusFirstTime)
            {
                module.requestFocus();
                returnFocusFirstTime = false;
            }
        }
    };

    /** Listener for module selection and activation changes. */
    private ModuleUIStatusListener modListener = new ModuleUIStatusListener() {
        public void moduleSelected(boolean selected)
        {
            // The aux selector is turned on only for the user who started a showing timer, and
            // only if it is not already on.
            if (show && focusModule && selected && !auxSelector.isSelected())
            {
                auxSelector.setSelected(true);
                handleCollaborationEvent(null, false, false);
            }

            // Any selection, whether or not it coupled, ends the coupling so later focus changes
            // have no effect.
            focusModule = false; // reset so that new focuses do nothing
            imStartingModule = false;
         }

        public void moduleActivated(boolean active, boolean preempt,
            boolean grabbedFocus)
        {
            if (show && focusModule && active && !auxSelector.isSelected())
            {
                auxSelector.setSelected(true);
                // Selection is made silent around the event only when focus was grabbed by
                // preemption, and is restored right after.
                if (grabbedFocus && preempt) module.setSilentSelection(true);
                handleCollaborationEvent(null, false, grabbedFocus);
                if (grabbedFocus && preempt) module.setSilentSelection(false);
            }

            focusModule = false; // reset so that new focuses do nothing
            imStartingModule = false;
       }
    };

    /** Indicates whether we are showing or not. */
    boolean show = false;

    /**
     * Creates a new TimerBean object.
     */
    public TimerBean()
    {
        try
        {
            jbInit();
            TimerController.getInstance().addTimerListener(this);
        } catch (Exception e)
        {
            // A failure during setup is logged and not rethrown, so the bean may be left partly
            // built.
            Debug.exception(this, "TimerBean Constructor", e, true);
        }
    }

    /**
     * Sets the Client we are working with.
     *
     * @param client The Client to work with.
     */
    public void setClient(Client client)
    {
        setClient(client, new TimerProtocol(), null, this, this);
        clients.addPropertyChangeListener("chair", this);
    }

    /**
     * Gets the component allowing selection of this module.
     * @return  Component;
     */
    public Component getAuxSelector()
    {
        return auxSelector;
    }

    /**
     * Stores the handle to the timer module.
     * @param mod   The timer module to save.
     */
    public void setModule(TimerModule mod)
    {
        // The listener is moved from the previous module to the new one so only one module
        // notifies this bean; mod must not be null.
        if (module != null) module.removeModuleUIStatusListener(modListener);
        module = mod;
        module.addModuleUIStatusListener(modListener);
    }

    /**
     * Resume the timer providing all necessary information in the TimerInfo
     * parameter.
     *
     * @param timerInfo Information used to resume the timer.
     */
    public void resumeTimer(TimerInfo timerInfo)
    {
        sendChannelData((byte) 82, timerInfo);
    }

    /**
     * Start the timer providing all necessary information in the TimerInfo
     * parameter.
     *
     * @param timerInfo Information used to start the timer.
     */
    public void startTimer(TimerInfo timerInfo)
    {
        // Marks this user as the one starting, so showTimerDisplay couples the first show with
        // module focus for this user only.
        imStartingModule = true; // ensure module visibility on start
        sendChannelData((byte) 66, timerInfo);
    }

    /** Stop the timer bean. */
    public void stopTimer()
    {
        // The local timer is cleared right away, so actionPerformed ignores later pause or resume
        // requests until a new start arrives.
        sendChannelData((byte) 69, null);
        timer = null;
    }

    /**
     * Pause the timer.
     *
     * @param timerInfo Information used to affect pause.
     */
    public void pauseTimer(TimerInfo timerInfo)
    {
        sendChannelData((byte) 80, timerInfo);
    }

    /**
     * Setting this mutator to true will cause the bean to require that focus be
     * returned to the module when its window is next activated.
     *
     * @param flag
     */
    public void setReturnFocusFirstTime(boolean flag)
    {
        returnFocusFirstTime = flag;
    }

    private void jbInit() throws Exception
    {
        timerDisplay = new TimerDisplayPanel(FONT_SIZE, FONT_STYLE);
        timerSpinnerField = new TimerSpinnerField((short) 1, FONT_SIZE, FONT_STYLE);
        timerSpinnerField.setToolTipText(i18n.getString("TimerBean.pausedSpinnerTooltip"));

        // do panel layouts
        createButtonPanel();
        createTimerComponentPanel();
        // Gridwidth 0 is GridBagConstraints.REMAINDER, so the content panel fills the first row
        // and the buttons sit alone on the second.
        contentPanelGridBagConstraints = new GridBagConstraints(0, 0, 0, 1, 0.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
                    0, 0, 0), 0, 0);
        buttonPanelGridBagConstraints = new GridBagConstraints(0, 1, 1, 1, 1.0,
                0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(
                    0, 0, 0, 0), 0, 0);
        setLayout(new GridBagLayout());
        add(contentPanel, contentPanelGridBagConstraints);
        add(buttonPanel, buttonPanelGridBagConstraints);
        // The preferred size is captured while both panels are still added, so the size requested
        // later includes the buttons even for users who are not the chair.
        panelSize = getPreferredSize();

        // set button visible based on chair
        if (!ChairProtocol.getChair(clients).isMe()) remove(buttonPanel);

        // form the auxiliary panel controls
        setupAuxiliaryControls();
        timerSpinnerField.setDefaultButton(pauseResumeButton);
    }

    /**
     * Set up the button panel.
     *
     */
    private void createButtonPanel()
    {
        GridBagConstraints gbcButtons = new GridBagConstraints();
        gbcButtons.anchor = GridBagConstraints.NORTH;
        buttonPanel = new JPanel(new GridBagLayout());
        pauseResumeButton.setText(i18n.getString("TimerBean.pauseButton"));
        pauseResumeButton.setToolTipText(i18n.getString("TimerBean.pauseButtonTooltip"));
        pauseResumeButton.addActionListener(this);

        // set the button to the width of the longest caption
        int pauseButtonWidth = getButtonWidthForText(i18n.getString("TimerBean.pauseButton"));
        int resumeButtonWidth = getButtonWidthForText(i18n.getString("TimerBean.resumeButton"));
        int maxPauseResume = Math.max(pauseButtonWidth, resumeButtonWidth);
        Dimension pauseResumeDimension = new Dimension(maxPauseResume, pauseResumeButton.getPreferredSize().height);
        pauseResumeButton.setPreferredSize(pauseResumeDimension);
        pauseResumeButton.setMinimumSize(pauseResumeDimension);

        stopButton.setText(i18n.getString("TimerBean.stopButton"));
        stopButton.setToolTipText(i18n.getString("TimerBean.stopButtonTooltip"));
        stopButton.addActionListener(this);
        // Under look-and-feel 502 the stop button comes first; otherwise pause/resume comes first.
        // Only the second button gets the left spacing.
        if (Platform.getLAF() == 502)
        {
            buttonPanel.add(stopButton, gbcButtons);
            gbcButtons.insets.left = EasyDialog.getStandardComponentSpace();
            buttonPanel.add(pauseResumeButton, gbcButtons);
        }
        else
        {
            buttonPanel.add(pauseResumeButton, gbcButtons);
            gbcButtons.insets.left = EasyDialog.getStandardComponentSpace();
            buttonPanel.add(stopButton, gbcButtons);
        }

        // set proper bounds for the control panel
        Insets insets = EasyDialog.getStandardInsets();
        // Left, right and bottom insets are added to the natural size, but not the top one, and
        // the size is fixed in every dimension so the panel does not stretch.
        Dimension buttonPanelDimension = new Dimension(buttonPanel.getPreferredSize().width + insets.left +
            insets.right, buttonPanel.getPreferredSize().height + insets.bottom);
        buttonPanel.setPreferredSize(buttonPanelDimension);
        buttonPanel.setMinimumSize(buttonPanelDimension);
        buttonPanel.setMaximumSize(buttonPanelDimension);
        buttonPanel.setSize(buttonPanelDimension);
    }

    /**
     * Measures the preferred width of a button showing the given text.
     *
     * @param text The button caption.
     * @return The preferred button width.
     */
    private int getButtonWidthForText(String text)
    {
        // A throwaway button is used only to measure its preferred width for this caption.
        JButton button = new JButton(text);
        return button.getPreferredSize().width;
    }

    /**
     * add icon and display or spinner panel to controller panel.
     */
    private void createTimerComponentPanel()
    {
        displayComponentGridBagConstraints = new GridBagConstraints(1, 0, 0, 1, 1.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
                    0, 0, 0), 0, 0);
        contentPanel = new JPanel(new GridBagLayout());
        contentPanel.add(iconLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
                    0, 0, 5), 0, 0));
        contentPanel.add(timerDisplay, displayComponentGridBagConstraints);

        // set proper bounds for the timer component panel
        int iconHeight = Math.max(pausedIcon.getIconHeight(), runningIcon.getIconHeight());
        int iconWidth = Math.max(pausedIcon.getIconWidth(), runningIcon.getIconWidth());
        Dimension displayLabelSize = getDisplayComponentSize(timerDisplay);
        Dimension displaySpinnerSize = getDisplayComponentSize(timerSpinnerField);
        Insets insets = EasyDialog.getStandardInsets();
        int displayComponentHeight = Math.max(displayLabelSize.height, displaySpinnerSize.height);
        int displayComponentWidth = Math.max(displayLabelSize.width, displaySpinnerSize.width);
        int contentPanelHeight = Math.max(iconHeight, displayComponentHeight);
        // Example: a 16 pixel icon, a 90 pixel display and insets of 10 on each side give a width
        // of 126.
        int contentPanelWidth = iconWidth + displayComponentWidth;
        Dimension contentPanelDimension = new Dimension(contentPanelWidth + insets.left +
            insets.right, contentPanelHeight);
        contentPanel.setPreferredSize(contentPanelDimension);
        contentPanel.setMinimumSize(contentPanelDimension);
        contentPanel.setSize(contentPanelDimension);
    }

    /**
     * Get needed space for display components.
     *
     * @param component JComponent
     *
     * @return Dimension
     */
    private Dimension getDisplayComponentSize(JComponent component)
    {
        // Measured with each component's own font against the widest expected text "00:00:00".
        FontMetrics fm = getFontMetrics(component.getFont());
        int width = fm.stringWidth(DEFAULT_TIMER_TIME);
        // Height adds font height, ascent and descent for extra room, e.g. 26 + 20 + 5 = 51 pixels
        // before insets.
        int height = fm.getHeight() + fm.getAscent() + fm.getDescent();
        Insets insets = component.getInsets();

        return new Dimension(width + insets.left + insets.right, height +
            insets.top + insets.bottom);
    }

    /**
     * Sets up the auxiliary panel toggle button and popup menu.
     */
    private void setupAuxiliaryControls()
    {
        //setup for when the toggle button is clicked
        auxSelector.setSelected(false);
        auxSelector.setToolTipText(i18n.getString("TimerBean.auxSelectorHiddenTip"));
        auxSelector.setIcon(auxIcon);
        auxSelector.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent ev)
                {
                    // Selection changes do nothing until a module is set and the auxiliary API is
                    // available.
                    if (module == null || getAuxApi() == null) return;
                    if (auxSelector.isSelected())
                    {
                        //put the tools on the panel
                        showTimerDisplay();
                        getAuxApi().setAuxiliaryContent(module, contentPanel);
                        auxSelector.setToolTipText(i18n.getString("TimerBean.auxSelectorShownTip"));
                    }
                    else
                    {
                        //remove the tools from the panel
                        getAuxApi().removeAuxiliaryContent(module, contentPanel);
                        auxSelector.setToolTipText(i18n.getString("TimerBean.auxSelectorHiddenTip"));
                    }
                }
            });

        //setup for the popup menu
        auxStopMenuItem = new JMenuItem(i18n.getString("TimerBean.auxStopTimerMenu"));
        auxStopMenuItem.setToolTipText(i18n.getString("TimerBean.auxStopTimerMenuTooltip"));
        auxStopMenuItem.addActionListener(this);
        auxPauseMenuItem = new JMenuItem(i18n.getString("TimerBean.auxPauseTimerMenu"));
        auxPauseMenuItem.setToolTipText(i18n.getString("TimerBean.auxPauseTimerMenuTooltip"));
        auxPauseMenuItem.addActionListener(this);
        auxResumeMenuItem = new JMenuItem(i18n.getString("TimerBean.auxResumeTimerMenu"));
        auxResumeMenuItem.setToolTipText(i18n.getString("TimerBean.auxResumeTimerMenuTooltip"));
        auxResumeMenuItem.addActionListener(this);
        auxPopupMenu = new CPopupMenu();
        auxPopupMenu.add(auxStopMenuItem);
        auxPopupMenu.add(auxPauseMenuItem);
        auxPopupMenu.add(auxResumeMenuItem);
        auxMouseListener = new PopupGestureHandler(auxPopupMenu);
        auxSelector.addMouseListener(auxMouseListener);

        // the auxSelector should not show up until we actually get time.
        auxSelector.setVisible(false);
        showAuxPopup(false);
    }

    /**
     * Show/hide the aux popup menu based on whether or not we are a moderator.
     *
     * @param doAdd True to attach the popup menu (only while the auxiliary
     *              panel is showing).
     */
    final void showAuxPopup(boolean doAdd)
    {
        // The listener is removed from all three components first so it is never attached twice.
        auxSelector.removeMouseListener(auxMouseListener);
        timerSpinnerField.removeMouseListener(auxMouseListener);
        contentPanel.removeMouseListener(auxMouseListener);
        // The popup is attached only when asked for and the auxiliary panel is showing.
        if (doAdd &&
            getAuxApi() != null && getAuxApi().isAuxiliaryShowing())
        {
            auxSelector.addMouseListener(auxMouseListener);
            timerSpinnerField.addMouseListener(auxMouseListener);
            contentPanel.addMouseListener(auxMouseListener);
        }
    }

    /**
     * Gets the AuxiliaryControllerAPI instance, created if necessary.
     *
     * @return The AuxiliaryControllerAPI API object.
     */
    final AuxiliaryControllerAPI getAuxApi()
    {
        // The lookup is retried on every call while it yields null, so a later registration is
        // still found.
        if (auxApi == null)
        {
            auxApi = (AuxiliaryControllerAPI)
                Imps.findBest(AuxiliaryControllerAPI.class);
        }
        return auxApi;
    }

    private void sendChannelData(byte command, TimerInfo timerInfo)
    {
        // Nothing is sent during playback; the command is silently dropped.
        if (isPlayback())
        {
            // don't send anything during playback
        }
        else
        {
            ChannelDataEvent dataEvent =
                ChannelDataEvent.getInstance(this, (short) -1,
                    command);
            try
            {
                DataOutputStream out = dataEvent.write();
                // Commands without a TimerInfo, such as stop, carry only the command byte and no
                // payload.
                if (timerInfo != null)
                    TimerProtocol.encode(command, out, timerInfo);
                out.close();
                fireChannelData(dataEvent);
            } catch (IOException ex)
            {
                // On a write failure the event is released instead of fired, so no partial message
                // goes out.
                dataEvent.dispose();
                Debug.exception(this, "sendChannelData", ex, true);
            }
        }
    }

    /**
     * Displays the icon and timer display if timer is running (or preempted) or
     * paused. If in paused mode and user is Chair, then show the pause timer
     * spinner.
     *
     */
    final void showTimerDisplay()
    {
        // Nothing is shown without a timer or without the right to view it; show is set only after
        // both checks pass.
        if (timer == null) return; // nothing to show
        if (!allowedToView) return;
        show = true; // ensure that we are now showing
        boolean isTimerShowing = timer != null &&
            (TimerController.getInstance().isRunning() ||
                TimerController.getInstance().isPaused());

        if (getAuxApi() != null && getAuxApi().isAuxiliaryShowing())
        {
            // hide on main panel
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    remove(contentPanel);
                }
            });

            // show on aux panel
            auxSelector.setVisible(isTimerShowing);
            showAuxPopup(
                ChairProtocol.getChair(clients).isMe());
        }
        else
        {
            // show on main panel
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    add(contentPanel, contentPanelGridBagConstraints);
                    module.getApplication().requestSize(module, panelSize, true);
                }
            });
            // only the user starting the timer couples the show with module focus
            if (imStartingModule)
                focusModule = true;
            else
                focusModule = false;

            // Start the workaround to return window focus (if we have to).
            addWindowListener();

            // Set the module visibility to match the timer visibility.
            module.getApplication().setModuleVisible(module, module.isTimerVisible());
            repaint();
        }

        // ensure this isn't active for the next timer instance
        imStartingModule = false;

        // Now update the show/hide for the buttons
        module.updateShowHideStatus(ChairProtocol.getChair(clients).isMe(),
            allowedToView, isTimerShowing);
    }

    /**
     * Removes the icon and timer display and hides the panel.
     *
     */
    private void removeTimerDisplay()
    {
        // Guarded by show, so repeated end, timeout or removal events do nothing after the first.
        if (!show) return; // no need to process

        // remove from main panel
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                remove(contentPanel);
            }
        });

        // Set the module to no longer visible
        if (getAuxApi() == null || !getAuxApi().isAuxiliaryShowing())
            module.getApplication().setModuleVisible(module, false);

        auxSelector.setSelected(false);
        if (getAuxApi() != null)
            getAuxApi().removeAuxiliaryContent(module, contentPanel);
        auxSelector.setVisible(false);
        showAuxPopup(false);

        // Do the same for the UI elements
        module.updateShowHideStatus(ChairProtocol.getChair(clients).isMe(),
            allowedToView, false);
        show = false;
    }

    /**
     * Switches between the timer display and the spinner: when the timer is
     * paused the chair gets the editable spinner and everyone else gets the
     * static timer display; when it is not paused everyone gets the timer
     * display.
     *
     */
    private void updatePauseResumeDisplayComponent()
    {
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                // A paused chair edits the time in the spinner; anyone else sees the static
                // display, and the spinner is removed only if it is actually present.
                if (TimerController.getInstance().isPaused())
                {
                    if (ChairProtocol.getChair(clients).isMe())
                    {
                        // show pause/spin field
                        contentPanel.remove(timerDisplay);
                        contentPanel.add(timerSpinnerField, displayComponentGridBagConstraints);
                    }
                    else if (contentPanel.isAncestorOf(timerSpinnerField))
                    {
                        // show static display (which is timerDisplay)
                        contentPanel.remove(timerSpinnerField);
                        contentPanel.add(timerDisplay, displayComponentGridBagConstraints);
                    }
                }
                else
                {
                    // replace spinner with timer display
                    contentPanel.remove(timerSpinnerField);
                    contentPanel.add(timerDisplay, displayComponentGridBagConstraints);
                }

                // Validation is needed after swapping children so the new component is laid out
                // before it is painted.
                contentPanel.validate();
                contentPanel.repaint();
            }
        });
    }

    /**
     * Updates the Pause/Resume button and icon image.
     *
     */
    private void updatePauseResume()
    {
        if (TimerController.getInstance().isPaused())
        {
            pauseResumeButton.setText(i18n.getString("TimerBean.resumeButton"));
            pauseResumeButton.setToolTipText(i18n.getString("TimerBean.resumeButtonTooltip"));
            iconLabel.setIcon(pausedIcon);

            auxResumeMenuItem.setEnabled(true);
            auxPauseMenuItem.setEnabled(false);
        }
        else
        {
            pauseResumeButton.setText(i18n.getString("TimerBean.pauseButton"));
            pauseResumeButton.setToolTipText(i18n.getString("TimerBean.pauseButtonTooltip"));
            iconLabel.setIcon(runningIcon);

            auxResumeMenuItem.setEnabled(false);
            auxPauseMenuItem.setEnabled(true);
        }
        updatePauseResumeDisplayComponent();
    }

    public void actionPerformed(ActionEvent e)
    {
        if ((e.getSource() == pauseResumeButton ||
             e.getSource() == auxPauseMenuItem ||
             e.getSource() == auxResumeMenuItem) &&
            timer != null)
        {
            // Both buttons stay disabled until the controller reports the new state and
            // setDefaultPauseResume re-enables them for the chair, so a second click cannot send a
            // duplicate command.
            stopButton.setEnabled(false);
            pauseResumeButton.setEnabled(false);

            // Whether this is a pause or a resume follows the controller's state, not which of the
            // three sources fired.
            if (TimerController.getInstance().isPaused()) // this is a resume
            {
                if (ChairProtocol.getChair(clients).isMe())
                {
                    // must now update the timer time with the value in the
                    // TimerSpinnerField.
                    long seconds =
                        timerSpinnerField.getTotalSeconds() * 1000L;
                    timer.setTime(seconds);
                }

                resumeTimer(timer);
            }
            else if (TimerController.getInstance().isRunning()) // this is a pause
            {
                // The time in ms from now until the time on which the
                // timer should actually kick off.
                long timeLeft = timerDisplay.getTimeLeft();
                timer.setTime(timeLeft);
                // make the spinner redisplay the current time in case it's not showing
                timerSpinnerField.setValue(timeLeft / 1000L);
                pauseTimer(timer);

                // now focus back to timer spinner field
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        timerSpinnerField.requestFocus();
                        timerSpinnerField.validate();
                        timerSpinnerField.repaint();
                    }
                });
            }
        }

        else if (e.getSource() == stopButton || e.getSource() == auxStopMenuItem)
            stopTimer();
    }

    // If we are removed from the collaboration then we should stop the
    // timer display immediately.
    public void onRemoveClient(ClientEvent event)
    {
        // Only this user's own removal stops the timer display; the timer and viewing right are
        // cleared before the display is taken down.
        if (event.isMe())
        {
            timer = null;
            allowedToView = false;
            timerDisplay.stop();
            removeTimerDisplay();
        }
    }

    public void onChannelData(ChannelDataEvent event)
    {
        // During playback incoming timer commands are ignored, matching sendChannelData, which
        // sends nothing then.
        if (isPlayback())
        {
            // do not process any changes during playback
        }
        else
        {
            byte command = event.getCommand();
            DataInputStream in = event.read();
            TimerInfo updatedTimerInfo = null;

            try
            {
                switch (command)
                {
                    case 66 : // start
                        // A timeout notice left over from an earlier timer is hidden when a new
                        // one starts.
                        if (timeoutDialog == null)
                            createAndSetTimeoutDialog();
                        timeoutDialog.setVisible(false);
                        timer = TimerProtocol.decode(in);
                        module.setTimerVisible(true);
                        // Same viewing rule as in propertyChange: visibility 2 for everyone,
                        // visibility 1 for the chair only.
                        allowedToView =
                            timer.getTimerVisibility() == 2 ||
                            (timer.getTimerVisibility() == 1 &&
                            ChairProtocol.getChair(client).isMe());
                        timerDisplay.start(timer.getTimerType(), timer.getTime());
                        showTimerDisplay();
                        break;

                    case 69 : // end
                        timerDisplay.stop();
                        removeTimerDisplay();
                        break;

                    // The spinner value and time left are set before the display is shown, and the
                    // display is paused after it, so it appears already frozen at the received
                    // time.
                    case 74 : // start in paused state
                        timer = TimerProtocol.decode(in);
                        module.setTimerVisible(true);
                        allowedToView =
                            timer.getTimerVisibility() == 2 ||
                            (timer.getTimerVisibility() == 1 &&
                            ChairProtocol.getChair(client).isMe());
                        // timer must be paused
                        // timer display should initially show time remaining before pausing
                        timerDisplay.setTimeLeft(timer.getTime());
                        timerSpinnerField.setValue(timer.getTime() / 1000);
                        showTimerDisplay();
                        timerDisplay.pause();
                        break;

                    case 80 : // pause
                        // Pause and resume update the timer stored by an earlier start command and
                        // rely on it being set; only IOException is caught here.
                        updatedTimerInfo = TimerProtocol.decode(in);
                        // timer must be paused
                        // timer display should initially show time remaining before pausing
                        timer.setTime(updatedTimerInfo.getTime());
                        timerDisplay.setTimeLeft(timer.getTime());
                        // make the spinner redisplay the current time in case it's not showing
                        timerSpinnerField.setValue(timer.getTime() / 1000);
                        timerDisplay.pause();
                        break;

                    case 82 : // resume
                        updatedTimerInfo = TimerProtocol.decode(in);
                        timer.setTime(updatedTimerInfo.getTime());
                        timerDisplay.resume(timer.getTime());
                        break;
                }
            } catch (IOException e)
            {
                Debug.exception(this, "onChannelData", e, true);
            }
        }
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();
        if (prop.equals("chair"))
        {
            Chair was = new Chair(clients.getConnection(), e.getOldValue());
            Chair now = new Chair(clients.getConnection(), e.getNewValue());
            if (was.isMe() && now.isMe()) return; // no change in chair status

            /*
             * Show the timer controlling buttons if the user is now the chair
             * and hide them otherwise, and recompute whether the timer may be
             * seen.
             */
            boolean iAmChair = ChairProtocol.getChair(client).isMe();
            // Visibility 2 lets everyone view; visibility 1 lets only the chair view; with no
            // timer nobody may view.
            allowedToView = (timer != null) && 
            ((timer.getTimerVisibility() == 2) ||
                ((timer.getTimerVisibility() == 1) && iAmChair));

            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    if (ChairProtocol.getChair(clients).isMe())
                        add(buttonPanel, buttonPanelGridBagConstraints);
                    else
                        remove(buttonPanel);
                }
            });

            updatePauseResumeDisplayComponent();

            showAuxPopup(iAmChair);
            // The display is shown only while a timer exists, the user may view it, and the
            // controller is running or paused; otherwise it is taken down.
            if (allowedToView && timer != null &&
                (TimerController.getInstance().isRunning() || TimerController.getInstance().isPaused()))
                showTimerDisplay();
            else
                removeTimerDisplay();
        }
    }

    public void changedState(TimerEvent event)
    {
        if (isPlayback())
        {
            // do not process any changes during playback
        }
        else
        {
            // Repeated notifications of the same state are dropped so the buttons and alerts do
            // not react twice.
            if (event.getOldState() == event.getNewState()) return; // do nothing

            switch (event.getNewState())
            {
                case 80 : // paused
                    updatePauseResume();
                    // make the spinner redisplay the current time in case it's not showing
                    timerSpinnerField.setValue(timerDisplay.getTimeLeft() / 1000);                    
                    timerDisplay.correctMillisecondsToFullSecond(); // if we go back to timerDisplay it should already be formatted.
                    // After a state change the buttons are re-enabled for the chair only; for
                    // others they stay as they were.
                    setDefaultPauseResume((short) event.getOldState(), (short) 83);
                    break;

                case 83 :
                    auxSelector.setVisible(allowedToView);
                    showAuxPopup(ChairProtocol.getChair(clients).isMe());
                    updatePauseResume();
                    setDefaultPauseResume((short) event.getOldState(), (short) 80);
                    break;

                case 84 : // timed out
                    // The display is removed before the timer check so it comes down even when the
                    // local timer was already cleared.
                    removeTimerDisplay();
                    if (timer == null) return;
                    // Audible and visible alerts go only to users allowed to view this timer.
                    if (allowedToView && timer.isAudibleAlert())
                        Alert.getInstance().beep();

                    if (allowedToView && timer.isVisibleAlert())
                    {
                        // The dialog is built once and reused for later timeouts.
                        if (timeoutDialog == null)
                            createAndSetTimeoutDialog();
                        timeoutDialog.show();
                    }

                    break;

                case 70 : // ended
                    removeTimerDisplay();
                    break;
            }
        }
    }

    /**
     * If users is Chair, then enable Stop & Pause buttons.
     * @param oldState
     * @param waitState
     */
    private void setDefaultPauseResume(final short oldState, final short waitState)
    {
        // Enable the buttons while holding the pause/resume button's lock.
        synchronized (pauseResumeButton)
        {
            // Any exception from the chair lookup is swallowed, leaving the buttons as they were.
            try
            {
                // see if the Chair is me
                if (ChairProtocol.getChair(clients).isMe())
                {
                    pauseResumeButton.setEnabled(true);
                    stopButton.setEnabled(true);
                }
            }
            catch (Exception ee) {}
        }
    }

    /**
     * Adds our window listener to the nearest dialog above us.
     */
    private void addWindowListener()
    {
        // Walks up to the nearest enclosing JDialog only; removing before adding keeps a single
        // registration.
        for (Container parent = getParent(); parent != null; parent = parent.getParent())
        {
            if (parent instanceof JDialog)
            {
                ((JDialog) parent).removeWindowListener(windowListener);
                ((JDialog) parent).addWindowListener(windowListener);
                break;
            }
        }
    }

    /**
     * Checks to see if the timer is running.
     *
     * @return True if timer is running.
     */
    boolean isTimerRunning()
    {
        return TimerController.getInstance().isRunning();
    }

    /**
     * Checks to see if the timer is paused.
     *
     * @return True if timer is paused.
     */
    boolean isTimerPaused()
    {
        return TimerController.getInstance().isPaused();
    }

    /**
     * Allows access to the time currently being shown by the timer display.
     *
     * @return The time remaining
     */
    long getCurrentDisplayTime()
    {
        return timerDisplay.getTimeLeft();
    }

    /**
     * Allows access to the timer object.
     *
     * @return TimerInfo object
     */
    TimerInfo getTimerInfo()
    {
        return timer;
    }

    /**
     * Creates the timeout dialog.
     */
    private void createAndSetTimeoutDialog()
    {
        JOptionPane pane = new JOptionPane(i18n.getString("TimerBean.timeoutMsg"),
                JOptionPane.INFORMATION_MESSAGE);
        timeoutDialog = pane.createDialog(module.getApplication().getMainContainer(),
                i18n.getString("TimerBean.timeoutTitle"));
        // Modeless, so the timeout notice does not block the rest of the application.
        timeoutDialog.setModal(false);
        timeoutDialog.setVisible(false);
    }
}
