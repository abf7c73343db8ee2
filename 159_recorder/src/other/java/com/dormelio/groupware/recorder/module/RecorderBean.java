/*
 * Provides the Swing status panel and menu items that let the chair of a session start, stop and
 * clear a session recording and add index entries to it. Recording state is shared through client
 * properties "recorder.enabled" and "recorder.forced" and through the presence of a client at
 * address 1. A property change is replayed on the event thread, where it refreshes the status
 * icon, button visibility, tooltips and menu check state, plays audio alerts, publishes the
 * recorder status and shows or hides a reminder dialog. Commands are confirmed in dialogs and then
 * either set a shared property or go out as channel data to address 0. A command 2 coming back
 * from address 0 is reported as a failed clear.
 */
package com.dormelio.groupware.recorder.module;

import com.dormelio.audio.AudioAlert;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.module.ApplicationBean;
import com.dormelio.groupware.recorder.RecorderProtocol;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Implements the user interface for the Session Recorder.
 */
@Singleton
public class RecorderBean
        extends ApplicationBean
        implements ActionListener, ItemListener, ChannelDataListener, PropertyChangeListener
{

    /** Public property name to indicate prerelease versions of the product */
    private static final String PRERELEASE = "dormelio.prerelease";

    // localization services
    private static I18n i18n = I18n.create(new Object() {
    });

    // status icons
    private static ImageIcon recOn = i18n.getIcon("RecorderBean.recordingIcon");
    /**
     * Shown when no recording is running and this client is not a chair that can control the
     * recorder, and as the initial icon.
     */
    private static ImageIcon recNone = i18n.getIcon("RecorderBean.blankIcon");
    /**
     * Shown to the chair while not recording and not forced, and reused as the reminder dialog's
     * icon.
     */
    private static ImageIcon recOff = i18n.getIcon("RecorderBean.disabledIcon");

    // menu items

    private JMenuItem clearMenuItem = null;
    /**
     * Check state mirrors "recorder.enabled": propertyChange calls setState on it, and
     * itemStateChanged turns user toggles into confirmed property changes.
     */
    private JCheckBoxMenuItem recordMenuItem = null;
    /**
     * Adds a custom index entry; actionPerformed routes it to addCustomIndexEntry, which only acts
     * while recording.
     */
    private JMenuItem addIndexEntry = null;

    /**
     * Lays out the status icon and the two buttons in one row (columns 0, 1 and 2).
     */
    private GridBagLayout recordLayout = new GridBagLayout();
    // Use of anonymous tooltip overrides improves positioning of tooltip
    // when cursor is top-left location.
    private JLabel image = new JLabel(recNone) {
        // Places the tooltip 10 pixels right of and 20 pixels above the cursor instead of the
        // default position.
        public Point getToolTipLocation(MouseEvent e) {
            return computeToolTipLocation(e);
        }
    };
    /**
     * Hidden until setVisibility shows it to a chair when recording is not forced; it is enabled
     * only while not recording.
     */
    private JButton recordBtn = new RollOverButton(i18n.getIcon("RecorderBean.recordIcon")) {
        public Point getToolTipLocation(MouseEvent e) {
            return computeToolTipLocation(e);
        }
    };
    /**
     * Shown under the same rule as recordBtn but enabled only while recording.
     */
    private JButton pauseBtn = new RollOverButton(i18n.getIcon("RecorderBean.pauseIcon")) {
        public Point getToolTipLocation(MouseEvent e) {
            return computeToolTipLocation(e);
        }
    };

    /**
     * Receives reminder preference changes and updateUI calls; each use is guarded by a null
     * check.
     */
    private RecorderModule rModule = null;

    // audio alerts
    private AudioAlert recordingStartAlert;
    /**
     * Played when a property change leaves the recorder disabled with both old and new values
     * non-null.
     */
    private AudioAlert recordingStopAlert;
    /**
     * Played when "recorder.enabled" is true and had no old value, such as when joining a session
     * that is already recording.
     */
    private AudioAlert recordingInProgressAlert;

    // reminder dialog
    private EasyDialog reminderDialog = null;
    /**
     * Once true, the reminder stays hidden until setRecordReminderPreference re-enables reminders
     * and resets it.
     */
    private boolean recordReminded = false;
    /**
     * True means reminders are wanted; the "don't ask again" box always shows the inverse.
     */
    private boolean reminderPreference = true;
    /**
     * Null until the reminder dialog is first built, so updates to it need a null check.
     */
    private JCheckBox dontAskAgainCheckBox = null;
    /**
     * Makes the dialog's position be computed only the first time it is shown, so later showings
     * keep wherever the user moved it.
     */
    private boolean reminderPositioned = false;

    // Publisher for recorder params
    private RecorderPublisher msgPublisher;
    
    /**
     * Method injection: the publisher is set after construction, so msgPublisher is null inside
     * the constructor.
     */
    @Inject
    public void initRecorderPublisher(RecorderPublisher pub)
    {
        this.msgPublisher = pub;
    }

    /**
     * Does nothing when the value is unchanged. Otherwise it stores the value, syncs the checkbox
     * inversely, and on re-enabling clears recordReminded and re-evaluates the reminder on the
     * event thread.
     */
    protected void setRecordReminderPreference(boolean setting)
    {
        // toggle the preference
        if (reminderPreference != setting) {
            reminderPreference = setting;

            if (dontAskAgainCheckBox != null) {
                // The checkbox listener recomputes reminderPreference from this selection, which
                // gives the value just stored, so no loop or flip occurs.
                dontAskAgainCheckBox.setSelected(!setting);
            }

            // reset the state of the record reminder if the user just enabled the reminder
            if (reminderPreference) {
                Runnable reminderPeferenceChangeHandler = new Runnable() {
                    public void run()
                    {
                        recordReminded = false;
                        manageRecordReminder();
                    }
                };

                // Runs on the event thread because manageRecordReminder creates and shows Swing
                // windows.
                SwingRunnerSupport.invokeOnEventThread(reminderPeferenceChangeHandler);
            }
        }
    }

    protected boolean getRecordReminderPreference()
    {
        return reminderPreference;
    }

    /**
     * Construct the RecorderBean giving the module that created
     * the bean.
     *
     * @param mod The RecorderModule that created the bean.
     */
    @Inject
    public RecorderBean(RecorderModule mod)
    {
        // Kept before UI setup because the alerts take the module as an argument.
        this.rModule = mod;
        try{
            // If jbInit throws, setUpAudioAlerts is skipped and the alert fields stay null.
            jbInit();
            setUpAudioAlerts();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the start, stop and in-progress alerts, each from its preference key, localized text
     * and description, the module, and a primary and backup audio resource key.
     */
    private void setUpAudioAlerts()
    {
        recordingStartAlert = AudioAlert.get("Recorder.recordingStartAlert",
                                            i18n.getString(StringsProperties.RECORDERBEAN_STARTRECORDINGTEXT),
                                            i18n.getString(StringsProperties.RECORDERBEAN_STARTRECORDINGDESCRIPTION),
                                            rModule, i18n,
                                            StringsProperties.RECORDERBEAN_STARTRECORDINGAUDIO,
                                            StringsProperties.RECORDERBEAN_STARTRECORDINGAUDIOBACKUP);
        recordingStartAlert.setLegacy(true);
        recordingStopAlert = AudioAlert.get("Recorder.recordingStopAlert",
                                            i18n.getString(StringsProperties.RECORDERBEAN_STOPRECORDINGTEXT),
                                            i18n.getString(StringsProperties.RECORDERBEAN_STOPRECORDINGDESCRIPTION),
                                            rModule, i18n,
                                            StringsProperties.RECORDERBEAN_STOPRECORDINGAUDIO,
                                            StringsProperties.RECORDERBEAN_STOPRECORDINGAUDIOBACKUP);
        recordingStopAlert.setLegacy(true);
        recordingInProgressAlert = AudioAlert.get("Recorder.recordingInProgressAlert",
                                                i18n.getString(StringsProperties.RECORDERBEAN_RECORDINGINPROGRESSTEXT),
                                                i18n.getString(StringsProperties.RECORDERBEAN_RECORDINGINPROGRESSDESCRIPTION),
                                                rModule, i18n,
                                                StringsProperties.RECORDERBEAN_RECORDINGINPROGRESSAUDIO,
                                                StringsProperties.RECORDERBEAN_RECORDINGINPROGRESSAUDIOBACKUP);
        recordingInProgressAlert.setLegacy(true);
    }

    /**
     * Each alert reads its own settings; the prefix argument is not passed on.
     */
    public void loadPreferences(String prefix, Preferences preferences)
    {
        recordingStartAlert.loadPreferences(preferences);
        recordingStopAlert.loadPreferences(preferences);
        recordingInProgressAlert.loadPreferences(preferences);
    }

    /**
     * Mirrors loadPreferences for the same three alerts.
     */
    public void savePreferences(String prefix, Preferences preferences)
    {
        recordingStartAlert.savePreferences(preferences);
        recordingStopAlert.savePreferences(preferences);
        recordingInProgressAlert.savePreferences(preferences);
    }

    /**
     * Gets the Record menu item
     */
    public JMenuItem getRecordMenuItem()
    {
        return recordMenuItem;
    }

    /**
     * Gets the Clear menu item
     */
    public JMenuItem getClearMenuItem()
    {
        return clearMenuItem;
    }

    public JMenuItem getAddIndexMenuItem()
    {
        return addIndexEntry;
    }

    /**
     * Set the client.
     */
    public void setClient(Client theClient)
    {
        // Listeners on clients are added only after the inherited setClient call, which is passed
        // this recorder's protocol and this bean.
        setClient(theClient, new RecorderProtocol(), null, this, this);
        // Chair changes drive icon, button and reminder updates, and session label changes refresh
        // tooltips, both through propertyChange.
        clients.addPropertyChangeListener("chair", this);
        clients.addPropertyChangeListener("Label.session", this);
    }

    /**
     * Initialize the user interface.
     */
    private void jbInit() throws Exception
    {
        // Platform menu shortcut modifier, Ctrl on most systems and Command on macOS; Shift is
        // added to it for both shortcuts.
        int accelMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        clearMenuItem = new CMenuItem(i18n.getString(StringsProperties.RECORDERBEAN_CLEARMENU));
        clearMenuItem.addActionListener(this);

        recordMenuItem = new CCheckBoxMenuItem(i18n.getString(StringsProperties.RECORDERBEAN_RECORDING));
        recordMenuItem.addItemListener(this);
        // Shortcut is shortcut-modifier+Shift+R; toggling through it passes through
        // itemStateChanged like a click.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_R, accelMask | KeyEvent.SHIFT_MASK);
        recordMenuItem.setAccelerator(ks);

        // The shortcut is shortcut-modifier+Shift+I; actionPerformed still requires the chair.
        addIndexEntry = new CMenuItem(i18n.getString(StringsProperties.RECORDERBEAN_ADDINDEXMENUITEM));
        addIndexEntry.addActionListener(this);
        ks = KeyStroke.getKeyStroke(KeyEvent.VK_I, accelMask | KeyEvent.SHIFT_MASK);
        addIndexEntry.setAccelerator(ks);

        // record panel
        this.setLayout(recordLayout);

        recordBtn.setMargin(new Insets(0, 0, 0, 0));
        // Width is the icon width plus 8 pixels of padding; height matches the recording icon so
        // the buttons line up with the status icon.
        recordBtn.setPreferredSize(new Dimension(i18n.getIcon("RecorderBean.recordIcon").getIconWidth() + 8, recOn.getIconHeight()));
        recordBtn.addActionListener(this);

        pauseBtn.setMargin(new Insets(0, 0, 0, 0));
        pauseBtn.setPreferredSize(new Dimension(i18n.getIcon("RecorderBean.pauseIcon").getIconWidth() + 8, recOn.getIconHeight()));
        pauseBtn.addActionListener(this);

        // status icon followed by the record and pause buttons
        this.add(image, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Column 1 with vertical fill and weighty 1 so the button stretches to the row height,
        // with a 4-pixel gap after the status icon.
        this.add(recordBtn, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.VERTICAL, new Insets(0, 4, 0, 0), 0, 0));
        this.add(pauseBtn, new GridBagConstraints(2, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

        // Both buttons start hidden; only setVisibility reveals them.
        recordBtn.setVisible(false);
        pauseBtn.setVisible(false);
    }

    /**
     * Handles the ActionEvent event.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Every action, including Clear and Add Index, is dropped unless this client holds the
        // chair.
        Chair chair = ChairProtocol.getChair(clients);

        if (!chair.isMe()) {
            return; // only the chair may issue commands
        }

        // handle the Clear menu item
        if (e.getSource() == clearMenuItem) {
            int answer = ModalDialog.showConfirmDialog(getAppFrame(),
                                                        i18n.getString(StringsProperties.RECORDERBEAN_CLEARCONFIRM),
                                                        i18n.getString(StringsProperties.RECORDERBEAN_CLEARCONFIRMTITLE),
                                                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

            if (answer == JOptionPane.OK_OPTION) {
                // Command 1 to address 0 with no payload requests a clear; a failure comes back as
                // command 2 and is shown by onChannelData.
                ChannelDataEvent msg = ChannelDataEvent.getInstance(this, (short) 0, (byte) 1);
                getChannel().onChannelData(msg);
            }
        } // else handle the Start Recording button
        else if (e.getSource() == recordBtn) {
            // Goes through setEnabledRecorder with confirmation, the same path as the reminder
            // dialog's start button.
            setEnabledRecorder(true, true);
        } // else handle the Stop Recording button
        else if (e.getSource() == pauseBtn) {
            setEnabledRecorder(false, true);
        } // else if request to put a custom event in the index
        else if (e.getSource() == addIndexEntry) {
            addCustomIndexEntry();
        }
    }

    /**
     * Invoked when an item has been selected or deselected by the user. 
     * The code written for this method performs the operations
     * that need to occur when an item is selected (or deselected).
     *
     * @param e the thrown event.
     */
    public void itemStateChanged(ItemEvent e)
    {
        // handle the Record menu item
        if (e.getSource() == recordMenuItem) {
            // Read before acting so events caused by setState calls return early. Example: cancel
            // on start runs setState(false), the DESELECTED event sees enabled false and returns.
            boolean enabled = clients.getProperty("recorder.enabled", false);

            // No chair check here; the change is only confirmed and written to the shared
            // property.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (enabled) {
                    return;  // ignore if already in recording state
                }

                int answer = ModalDialog.showConfirmDialog(getAppFrame(),
                                                            i18n.getString(StringsProperties.RECORDERBEAN_STARTCONFIRM),
                                                            i18n.getString(StringsProperties.RECORDERBEAN_STARTCONFIRMTITLE),
                                                            JOptionPane.OK_CANCEL_OPTION,
                                                            JOptionPane.QUESTION_MESSAGE);

                if (answer == JOptionPane.OK_OPTION) {
                    clients.setProperty("recorder.enabled", true);
                } else {
                    // Reverts the check mark on cancel so the menu keeps matching the property.
                    recordMenuItem.setState(false);
                }
            } else {
                if (!enabled) {
                    return; // ignore if not already in recording state
                }

                int answer = ModalDialog.showConfirmDialog(getAppFrame(),
                                                            i18n.getString(StringsProperties.RECORDERBEAN_STOPCONFIRM),
                                                            i18n.getString(StringsProperties.RECORDERBEAN_STOPCONFIRMTITLE),
                                                            JOptionPane.OK_CANCEL_OPTION,
                                                            JOptionPane.QUESTION_MESSAGE);

                if (answer == JOptionPane.OK_OPTION) {
                    clients.setProperty("recorder.enabled", false);
                } else {
                    // Restores the check mark on cancel so the menu keeps showing recording as
                    // active.
                    recordMenuItem.setState(true);
                }
            }
        }
    }

    /**
     * Handles the ChannelDataEvent event.
     */
    public void onChannelData(ChannelDataEvent e)
    {
        // if not from system then return
        if (e.getSourceAddress() != 0) {
            // Only messages from address 0 are handled here.
            return;
        }

        // if not an error report then return
        if (e.getCommand() != 2) {
            // Command 2 is the error report for a clear request; any other command is ignored.
            return;
        }

        // handle the error
        ModalDialog.showMessageDialogAsync(JOptionPane.DEFAULT_OPTION, getAppFrame(),
                                        i18n.getString(StringsProperties.RECORDERBEAN_CLEARFAILED),
                                        i18n.getString(StringsProperties.RECORDERBEAN_CLEARFAILEDTITLE),
                                        JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Handles the PropertyChangeEvent event.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // Copies the event's name and values into fields so the handler can run later on the event
        // thread with the values of this event.
        Runnable changeHandler = new Runnable() {
            private String prop = e.getPropertyName();
            private Object oldVal = e.getOldValue();
            private Object newVal = e.getNewValue();

            public void run()
            {
                // handle chair property changes
                if (prop.equals("chair")) {
                    // Builds chair views for the old and new values to find out whether this
                    // client's chair status changed.
                    Chair was = new Chair(client, oldVal);
                    Chair now = new Chair(client, newVal);

                    // Chair handovers between other clients leave this UI unchanged, so they skip
                    // the refresh and the reminder check.
                    if (was.isMe() == now.isMe()) {
                        return;
                    }

                    setImage();
                    setVisibility();
                    setToolTips();
                }
                // Else handle record enabled property changes
                else if (prop.equals("recorder.enabled")) {
                    // Syncs the menu check mark; the resulting item event returns early because
                    // the property already holds that value.
                    recordMenuItem.setState(isEnabled());
                    setImage();
                    setVisibility();
                    setToolTips();

                    // No audio signal or status message during playback.
                    if (!isPlaying()) {
                        if (isEnabled()) {
                            // A null old value means the property just appeared, so an already
                            // running recording plays the in-progress alert instead of the start
                            // alert.
                            if (oldVal != null) { // when client changes state, its not null
                                recordingStartAlert.playCustomSound();
                            } else {
                                recordingInProgressAlert.playCustomSound();
                            }
                        } else if (oldVal != null && newVal != null) {  // don't play if we're exiting classroom
                            recordingStopAlert.playCustomSound();
                        }

                        // We're sending the message out only if there is state change
                        // or the recorder is enabled.
                        if ((oldVal == null || newVal == null) && !isEnabled()) {
                            // no state change and recorder disabled: nothing to send
                        } else {
                            // Sent when enabled, or on a real change to disabled. Example: null to
                            // false sends nothing, true to false sends false, null to true sends
                            // true.
                            msgPublisher.sendRecorderStatusMessage(isEnabled());
                        }
                    }
                }
                // Else handle forced property changes
                else if (prop.equals("recorder.forced")) {
                    // Forced mode changes the icon and hides or shows the buttons, so the same
                    // three refreshes run.
                    setImage();
                    setVisibility();
                    setToolTips();
                } // else handle session label property changes
                else if (prop.equals("Label.session")) {
                    // Only tooltips depend on the session label.
                    setToolTips();
                }

                // Manage the reminder dialog
                manageRecordReminder();
            }
        };

        // May run now or later; each handler reads current state through isRecording and similar
        // calls, not only the copied values.
        SwingRunnerSupport.invokeOnEventThread(changeHandler);
    }

    /**
     * Manage the recording reminder dialog
     */
    private void manageRecordReminder()
    {
        // Before the dialog exists, a disabled preference skips everything. Once it exists, the
        // method carries on so a visible dialog can still be hidden.
        if (reminderDialog == null && !reminderPreference) {
            // disable the reminder - no dialog has been shown yet
            return;
        }

        // test for conditions that will prevent the user from seeing the reminder dialog
        Chair chair = ChairProtocol.getChair(clients);

        // A chair who is recording or playing back needs no reminder, and this stays set after
        // recording stops.
        if (chair.isMe() && (isRecording() || isPlaying())) {
            recordReminded = true; // never remind
        } // test for conditions that will allow the user to see the reminder dialog - that will allow the
        // the reminder dialog to be shown - if it hasn't been shown yet then create it
        if (chair.isMe() && !isPlaying() && !isRecording() && !isForced() && !recordReminded) {
            // Built once lazily; the same dialog is shown and hidden afterwards.
            if (reminderDialog == null) {
                // create the dialog
                reminderDialog = new EasyDialog(getAppFrame(),
                                                i18n.getString(StringsProperties.RECORDERBEAN_DONTFORGETTOSTARTRECORDINGTITLE), false);
                // Closing hides the dialog instead of disposing it, so it can be shown again.
                reminderDialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
                reminderDialog.addWindowListener(new WindowAdapter() {
                    // Closing the window counts as a dismissal, like the Close button.
                    public void windowClosing(WindowEvent e)
                    {
                        // dialog was manually closed - don't remind again
                        recordReminded = true;
                        reminderDialog.setVisible(false);
                    }
                });

                // Build the display with message, icon, and "do not display"
                // ----------------------------------------------------------
                BorderLayout layout = new BorderLayout();
                JPanel panel = new JPanel(layout);
                // Add icon
                JLabel recordReminderIconLabel = new JLabel(i18n.getIcon("RecorderBean.disabledIcon"), JLabel.LEFT);
                recordReminderIconLabel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
                panel.add(recordReminderIconLabel, BorderLayout.WEST);
                // Add text label
                JLabel recordReminderLabel = new JLabel(i18n.getString(StringsProperties.RECORDERBEAN_RECORDINGNOTSTARTEDREMINDER), JLabel.RIGHT);
                // Clears the accessible name on the message label.
                recordReminderLabel.getAccessibleContext().setAccessibleName(null);
                recordReminderLabel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
                panel.add(recordReminderLabel, BorderLayout.EAST);
                // Add "do not ask again" element in bottom panel so its box can be selected
                dontAskAgainCheckBox = new JCheckBox(i18n.getString(StringsProperties.RECORDERBEAN_DONTASKMETHISAGAIN));
                // Starts from the current preference, inverted.
                dontAskAgainCheckBox.setSelected(!reminderPreference);
                dontAskAgainCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
                dontAskAgainCheckBox.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e)
                    {
                        // Updates the preference directly, then reports it to the module so it is
                        // saved in the options.
                        reminderPreference = !dontAskAgainCheckBox.isSelected();

                        // save the change in the options
                        if (rModule != null) {
                            rModule.reminderCheckBoxChanged(reminderPreference);
                        }
                    }
                });

                JPanel dontAskAgainPanel = new JPanel();
                // Titled border with an empty title on an empty border, leaving only spacing
                // around the checkbox.
                dontAskAgainPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), ""));
                dontAskAgainPanel.add(dontAskAgainCheckBox);
                panel.add(dontAskAgainPanel, BorderLayout.SOUTH);

                // complete the setup of the dialog
                // --------------------------------
                reminderDialog.setContent(panel);
                JButton startButton = reminderDialog.makeButton(i18n.getString(StringsProperties.RECORDERBEAN_STARTRECORDINGBUTTONLABEL));
                startButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Asks for confirmation; the reminder is marked as done even if the user
                        // then cancels.
                        setEnabledRecorder(true, true);

                        recordReminded = true;
                        reminderDialog.setVisible(false);
                    }
                });

                reminderDialog.addActionButton(startButton, true);
                JButton closeButton = reminderDialog.makeButton(i18n.getString(StringsProperties.RECORDERBEAN_CLOSEBUTTONLABEL));
                closeButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        // don't remind again
                        recordReminded = true;
                        reminderDialog.setVisible(false);
                    }
                });

                reminderDialog.addAlternateActionButton(closeButton, false);
            }
        }

        // else hide or manage the visibilty of the dialog
        if (reminderDialog != null) {
            // Same conditions as creation: this client is chair, not playing, not recording, not
            // forced and not yet reminded.
            if (chair.isMe() && !isPlaying() && !isRecording() && !isForced() && !recordReminded) {
                if (!reminderDialog.isVisible()) {
                    // Shown before positioning so the dialog has a real size to measure.
                    reminderDialog.setVisible(true);
                    if (!reminderPositioned) {
                        // Place the dialog near the bottom-left of the application frame.
                        Dimension appFrameDimension = getAppFrame().getSize();
                        Dimension reminderDialogDimension = reminderDialog.getSize();
                        Point pt = getAppFrame().getLocationOnScreen();
                        pt.x += reminderDialogDimension.width / 8;
                        pt.y = pt.y + appFrameDimension.height - (reminderDialogDimension.height * 5) / 4;
                        reminderDialog.setLocation(pt);
                        reminderPositioned = true;
                    }
                }
            } // if the dialog is up hide it
            else if (reminderDialog.isVisible()) {
                // Hidden whenever the conditions fail, such as when recording starts or the chair
                // moves to another client.
                reminderDialog.setVisible(false);
            }
        }
    }

    /**
     * Asks for custom text to put into the index and if supplied creates the event
     * and sends it.
     */
    private void addCustomIndexEntry()
    {
        // Checked again here because it can also be reached directly, not only from
        // actionPerformed.
        Chair chair = ChairProtocol.getChair(clients);
        String text = null;

        // Entries are added only while the recorder client at address 1 is present.
        if (!isRecording()) {
            return;
        }

        if (!chair.isMe()) {
            return;
        }

        String title = i18n.getString(StringsProperties.RECORDERBEAN_ADDINDEXINPUTTITLE);
        String prompt = i18n.getString(StringsProperties.RECORDERBEAN_ADDINDEXINPUTMSG);
        text = ModalDialog.showInputDialog(getAppFrame(), prompt, title, -1);

        // Null means the input was cancelled; an empty string is still sent.
        if (text == null) {
            return;
        }

        sendAddIndexMessage(text);
    }

    /**
     * Queued with invokeLater. Recording gives recOn; otherwise a chair with recording not forced
     * gets recOff and everyone else gets recNone.
     */
    private void setImage()
    {
        SwingRunnerSupport.invokeLater(new Runnable() {
            public void run()
            {
                Chair chair = ChairProtocol.getChair(clients);

                if (isRecording()) {
                    image.setIcon(recOn);
                } else if (chair.isMe() && !isForced()) {
                    image.setIcon(recOff);
                } else {
                    image.setIcon(recNone);
                }
            }
        });
    }

    /**
     * Queued with invokeLater. Buttons show only for the chair when not forced, and enabling makes
     * exactly one of record and pause usable.
     */
    private void setVisibility()
    {
        SwingRunnerSupport.invokeLater(new Runnable() {
            public void run()
            {
                Chair chair = ChairProtocol.getChair(clients);
                boolean isChair = chair.isMe();
                boolean recording = isRecording();
                boolean forced = isForced();

                pauseBtn.setVisible(!forced && isChair);
                recordBtn.setVisible(!forced && isChair);
                pauseBtn.setEnabled(recording);
                recordBtn.setEnabled(!recording);
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike setImage and setVisibility; from propertyChange and
     * onAddClient that is the event thread.
     */
    private void setToolTips()
    {
        Chair chair = ChairProtocol.getChair(clients);
        String onTip = i18n.getString(StringsProperties.RECORDERBEAN_RECORDONTIP);
        String offTip = i18n.getString(StringsProperties.RECORDERBEAN_RECORDOFFTIP);

        if (isRecording()) {
            image.setToolTipText(i18n.getString(StringsProperties.RECORDERBEAN_RECORDINGTIP));
            // While recording, only pause has a tooltip, matching the button enabled state set in
            // setVisibility.
            recordBtn.setToolTipText(null);
            pauseBtn.setToolTipText(onTip);
        } else {
            if (chair.isMe()) {
                image.setToolTipText(i18n.getString(StringsProperties.RECORDERBEAN_PAUSEDTIP));
            } else {
                image.setToolTipText(null);
            }

            recordBtn.setToolTipText(offTip);
            pauseBtn.setToolTipText(null);
        }
    }

    /**
     * Handles the AddClientEvent event.
     */
    public void onAddClient(ClientEvent e)
    {
        // During playback the client list replays a past session, so joins must not change the
        // live icon.
        if (isPlayback()) {
            return;
        }

        // Address 1 is the recorder client, the same address isRecording looks for.
        if (e.getAddress() == 1) {
            try {
                // Blocks until the UI update is done; an interruption abandons the wait silently.
                SwingRunnerSupport.invokeAndWait(new Runnable() {
                    public void run()
                    {
                        image.setIcon(recOn);

                        setToolTips();

                        if (rModule != null) {
                            rModule.updateUI();
                        }
                    }
                });
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Handles the RemoveClientEvent event.
     */
    public void onRemoveClient(ClientEvent e)
    {
        if (isPlayback()) {
            return;
        }

        // Reacts when this client or the recorder client leaves; other departures are ignored.
        short addr = e.getAddress();

        if (addr == client.getAddress() || addr == 1) {
            SwingRunnerSupport.invokeLater(new Runnable() {
                public void run()
                {
                    Chair chair = ChairProtocol.getChair(clients);

                    // After the recorder leaves, the chair sees the disabled icon and everyone
                    // else sees the blank one, the same choice setImage makes when not recording.
                    if (chair.isMe()) {
                        image.setIcon(recOff);
                    } else {
                        image.setIcon(recNone);
                    }

                    setToolTips();

                    if (rModule != null) {
                        rModule.updateUI();
                    }
                }
            });
        }
    }

    /**
     * Determines whether or not the recorder is enabled.
     *
     * @return True if the recorder is enabled.
     */
    public boolean isEnabled()
    {
        // False before a client is set or when the property is absent.
        if (clients == null) {
            return false;
        }

        return clients.getProperty("recorder.enabled", false);
    }

    /**
     * Determines whether or not the recording is forced.
     *
     * @return True if the recorder is in forced mode.
     */
    public boolean isForced()
    {
        if (clients == null) {
            // Defaults to true before a client is set or when the property is absent, which keeps
            // the buttons hidden and the reminder off.
            return true;
        }

        return clients.getProperty("recorder.forced", true);
    }

    /**
     * Determines whether or not the recorder is running (has the recorder
     * joined the room as a client).
     */
    public boolean isRecording()
    {
        if (clients == null) {
            return false;
        }
        if (isPlayback()) {
            return false;
        }

        // Recording means a client is present at address 1.
        return clients.get((short) 1) != null;
    }

    /**
     * Simple utility function that checks whether the recording is being played.
     *
     * @return True if being played back.
     */
    public boolean isPlaying()
    {
        return isPlayback();
    }

    /**
     * Helper method for setting tooltip location on mouse events for main recording
     * control buttons. This improves tooltip positioning when mouse hovers in
     * top-left corner.
     */
    private static Point computeToolTipLocation(MouseEvent e)
    {
        // Example: a hover at (5, 30) puts the tooltip at (15, 10).
        return new Point(e.getX() + 10, e.getY() - 20);
    }

    /**
     * With confirm false the answer stays YES_OPTION, which equals OK_OPTION (both 0) in
     * JOptionPane, so the change goes through without a dialog.
     */
    public void setEnabledRecorder(boolean value, boolean confirm)
    {
        int answer = JOptionPane.YES_OPTION;

        if (value) {
            if (confirm) {
                answer = ModalDialog.showConfirmDialog(getAppFrame(),
                                                        i18n.getString(StringsProperties.RECORDERBEAN_STARTCONFIRM),
                                                        i18n.getString(StringsProperties.RECORDERBEAN_STARTCONFIRMTITLE),
                                                        JOptionPane.OK_CANCEL_OPTION,
                                                        JOptionPane.QUESTION_MESSAGE);
            }

            if (answer == JOptionPane.OK_OPTION) {
                // When the system property "dormelio.prerelease" is "true", a warning is shown
                // first; recording is then enabled anyway.
                if (System.getProperty(PRERELEASE, "false").equals("true")) {
                    ModalDialog.showMessageDialog(getAppFrame(),
                                                    i18n.getString(StringsProperties.RECORDERBEAN_PRERELEASEMSG),
                                                    i18n.getString(StringsProperties.RECORDERBEAN_PRERELEASETITLE),
                                                    JOptionPane.WARNING_MESSAGE);
                }

                clients.setProperty("recorder.enabled", true);
            }
        } else {
            if (confirm) {
                answer = ModalDialog.showConfirmDialog(getAppFrame(),
                                                        i18n.getString(StringsProperties.RECORDERBEAN_STOPCONFIRM),
                                                        i18n.getString(StringsProperties.RECORDERBEAN_STOPCONFIRMTITLE),
                                                        JOptionPane.OK_CANCEL_OPTION,
                                                        JOptionPane.QUESTION_MESSAGE);
            }

            if (answer == JOptionPane.OK_OPTION) {
                // Only the shared property is set; the UI reacts when the property change comes
                // back through propertyChange.
                clients.setProperty("recorder.enabled", false);
            }
        }
    }

    /**
     * Builds a command 3 message to address 0 whose payload is the label written with writeUTF,
     * which uses a two-byte length prefix and modified UTF-8.
     */
    void sendAddIndexMessage(final String label)
    {
        ChannelDataEvent msg = ChannelDataEvent.getInstance(this, (short) 0,
                                                            (byte) 3);
        DataOutputStream strm = null;

        try {
            strm = msg.write();
            strm.writeUTF(label);
        } catch (IOException iox) {
            // Includes a label whose encoded form exceeds 65535 bytes, since writeUTF then throws
            // an IOException subclass; nothing is sent.
            LogSupport.exception(this, "addCustomIndexEntry", iox, true);

            return;
        } finally {
            // Closes the payload stream before sending; errors during close are ignored.
            try {
                if (strm != null) {
                    strm.close();
                }
            } catch (Throwable ignored) {
            }
        }

        // Sent through the same channel entry point as the clear request.
        getChannel().onChannelData(msg);
    }
}
