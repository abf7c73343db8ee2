package com.dormelio.groupware.timer.module;

import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.timer.TimerInfo;
import com.dormelio.gui.FixedLengthDocument;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.component.TimerSpinnerField;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * <code>TimerSetupDialog</code> provides the GUI to create a timer and set various parameters about
 * that timer (such as type and message).
 */
public class TimerSetupDialog implements PropertyChangeListener, ItemListener
{
    private static I18n i18n = I18n.create(TimerSetupDialog.class);

    // Declare our global variables
    private ClientList clients;
    private JRadioButton countUp, countDown;
    private JRadioButton visibilityAll, visibilityModerators;
    private JCheckBox visualAlert, audioAlert;
    private TimerSpinnerField timeField;
    private JTextField messageFld;
    private JButton startButton;
    private JButton cancelButton;
    private Frame dialogContainer;
    private String dialogTitle;

    // Variables to store the previous selections made by the user
    // The values to these are cached so that the next time this dialog shows up the user's last
    // selections for the timer parameters will be preserved. The "previousStateTimeSpinner" is set
    // to five minutes, or 300 seconds.
    private long previousStateTimeSpinner = 300;
    /**
     * previousStateCountUp and previousStateCountDown always hold opposite values, since both are
     * read from the same button group.
     */
    private boolean previousStateCountUp = false;
    private boolean previousStateCountDown = true;
    private boolean previousStateVisibilityAll = true;
    private boolean previousStateVisibilityModerators = false;
    private boolean previousStateAudioAlert = true;
    private boolean previousStateVisualAlert = true;
    /**
     * Null on the first call, before any timer has been started.
     */
    private String previousMessage = null;
    private JLabel alertTitleLabel;

    // -----------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------

    /**
     * Constructs a new timer dialog to allow the user to create new built-in timers.
     *
     *
     * @param container requires the top container that the timer dialog should be displayed in
     * @param dialogTitle requires the title of the dialog
     * @param clients the client list used to look up the moderator and session labels
     */
    public TimerSetupDialog(Frame container, String dialogTitle, ClientList clients)
    {
        // Assign our global variables to the parameters that are passed in to the constructor.
        dialogContainer = container;
        this.dialogTitle = dialogTitle;
        this.clients = clients;
    }

    // -----------------------------------------------------------------
    // Private Methods
    // -----------------------------------------------------------------

    /**
     * Creates the GUI for the timer dialog
     *
     *
     * @param dialog requires the dialog
     * @exception Exception if the GUI cannot be created
     */
    private void createGUI(final EasyDialog dialog) throws Exception
    {
        // -----------------------------------------------
        // Part 1 -- Timer Parameter GUI setup
        // -----------------------------------------------

        countUp = new JRadioButton(i18n.getString(StringsProperties.TIMERSETUPDIALOG_COUNTUP), false);
        countUp.setToolTipText(i18n.getString(StringsProperties.TIMERSETUPDIALOG_COUNTUPTOOLTIP));
        countUp.addItemListener(this);

        countDown = new JRadioButton(i18n.getString(StringsProperties.TIMERSETUPDIALOG_COUNTDOWN), true);
        countDown.setToolTipText(i18n.getString(StringsProperties.TIMERSETUPDIALOG_COUNTDOWNTOOLTIP));
        countDown.addItemListener(this);

        // The group keeps exactly one count type selected at a time.
        ButtonGroup counterTypeGroup = new ButtonGroup();
        counterTypeGroup.add(countUp);
        counterTypeGroup.add(countDown);

        alertTitleLabel = new JLabel(i18n.getString(StringsProperties.TIMERSETUPDIALOG_ALERTTITLE));
        visualAlert = new JCheckBox(i18n.getString(StringsProperties.TIMERSETUPDIALOG_VISUALALERT), true);
        visualAlert.setToolTipText(i18n.getString(StringsProperties.TIMERSETUPDIALOG_VISUALALERTTOOLTIP));

        audioAlert = new JCheckBox(i18n.getString(StringsProperties.TIMERSETUPDIALOG_AUDIOALERT), true);
        audioAlert.setToolTipText(i18n.getString(StringsProperties.TIMERSETUPDIALOG_AUDIOALERTTOOLTIP));

        // Create the time spinner and assign it a change listener so that whenever
        // the spinner's value changes (up or down) the start button gets enabled or disabled
        // depending on the value of the spinner (if it's 0 then disabled, else it is enabled).
        timeField = new TimerSpinnerField((short) 1);
        timeField.setToolTipText(i18n.getString(StringsProperties.TIMERSETUPDIALOG_TIMESPINNERTOOLTIP));

        timeField.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // only allow the user to start a countdown timer if it's time is > 0
                if (countDown.isSelected())
                    startButton.setEnabled(timeField.getTotalSeconds() > 0);
                else
                    startButton.setEnabled(true);
            }
        });

        // Create a document listener that only enables the start button when the user has
        // typed a valid time in the field and that time is greater than zero.
        timeField.addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                changedUpdate(e);
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                changedUpdate(e);
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                // only allow the user to start a countdown timer if it's time is > 0
                if (timeField.hasFocus() || timeField.getEditor().hasFocus())
                {
                    if (countDown.isSelected())
                        startButton.setEnabled(timeField.getTotalSecondsFromText() > 0);
                    else
                        startButton.setEnabled(true);
                }
            }
        });

        // The type group panel contains the layout for the "Type" radio button group.
        // The radio buttons countUp and countDown and the timeField spinner
        // are added here.
        JPanel typeGroupPanel = new JPanel(new GridBagLayout());
        typeGroupPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(i18n.getString(StringsProperties.TIMERSETUPDIALOG_TYPEGROUPTITLE)),
                BorderFactory.createEmptyBorder(4, 10, 10, 10)));

        typeGroupPanel.add(countDown, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0));
        typeGroupPanel.add(timeField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 6, 6, 0), 0, 0));
        // The alert label is indented 20 pixels and its checkboxes 40, so they read as sub-options
        // of count down. countUp is placed after them for the same reason.
        typeGroupPanel.add(alertTitleLabel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 20, 6, 0), 0, 0));
        typeGroupPanel.add(visualAlert, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 40, 0, 0), 0, 0));
        typeGroupPanel.add(audioAlert, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 40, 6, 0), 0, 0));
        typeGroupPanel.add(countUp, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // -----------------------------------------------
        // Part 2 - Timer Visibility GUI setup
        // -----------------------------------------------

        String chairDesc = LabelProps.get(clients, "Label.moderators");
        String sessionDesc = LabelProps.get(clients, "Label.session");

        visibilityAll = new JRadioButton(i18n.getString(StringsProperties.TIMERSETUPDIALOG_VISIBILITYALL), true);
        visibilityAll.setToolTipText(i18n.getString(StringsProperties.TIMERSETUPDIALOG_VISIBILITYALLTOOLTIP, new Object[] { sessionDesc }));
        visibilityModerators = new JRadioButton(i18n.getString(StringsProperties.TIMERSETUPDIALOG_VISIBILITYMODERATORS, new Object[] { chairDesc }));
        visibilityModerators.setToolTipText(i18n.getString(StringsProperties.TIMERSETUPDIALOG_VISIBILITYMODERATORSTOOLTIP, new Object[] { chairDesc, sessionDesc }));

        // Exactly one visibility option is selected at a time.
        ButtonGroup visibilityGroup = new ButtonGroup();
        visibilityGroup.add(visibilityAll);
        visibilityGroup.add(visibilityModerators);

        // The visibility panel contains the layout for the "Visibility" group.
        // The visibilityAll and visibilityModerators radio buttons are added here.
        JPanel visibilityPanel = new JPanel(new GridBagLayout());
        visibilityPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(i18n.getString(StringsProperties.TIMERSETUPDIALOG_VISIBILITYTITLE)),
                BorderFactory.createEmptyBorder(4, 10, 10, 10)));
        visibilityPanel.add(visibilityAll, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        visibilityPanel.add(visibilityModerators, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // -----------------------------------------------
        // Part 3 - Timer Message GUI setup
        // -----------------------------------------------

        JPanel messagePanel = new JPanel(new GridBagLayout());
        messagePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(i18n.getString(StringsProperties.TIMERSETUPDIALOG_MESSAGE_TITLE)),
                BorderFactory.createEmptyBorder(4, 10, 10, 10)));
        messageFld = new JTextField(30);
        // The document is replaced before any text is set, so populatePreviousSelections writes
        // into this document.
        messageFld.setDocument(new FixedLengthDocument(30));
        messageFld.setToolTipText(i18n.getString(StringsProperties.TIMERSETUPDIALOG_MESSAGE_TOOL_TIP));
        messagePanel.add(messageFld);

        // -----------------------------------------------
        // Part 4 - Begin Dialog Construction
        // -----------------------------------------------

        // The main panel that holds the type group, visibility and message panels
        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.add(typeGroupPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0));
        // Visibility and message panels take the extra space when the dialog grows, while the type
        // panel keeps its preferred height.
        contentPanel.add(visibilityPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        contentPanel.add(messagePanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Create the "Start" button and add it to the dialog's button panel.
        startButton = new JButton(i18n.getString(StringsProperties.TIMERSETUPDIALOG_TIMERSTARTBUTTON));
        startButton.setToolTipText(i18n.getString(StringsProperties.TIMERSETUPDIALOG_TIMERSTARTBUTTONTOOLTIP));

        startButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Don't allow the user to create a countdown timer with a time of zero:
                if ((timeField.getTotalSeconds() == 0) && (countDown.isSelected()))
                {
                    ModalDialog.showMessageDialogAsync(-1, dialogContainer,
                        i18n.getString(StringsProperties.
                            TIMERSETUPDIALOG_INVALIDCOUNTOWNTIMEMSG),
                        i18n.getString(StringsProperties.
                            TIMERSETUPDIALOG_INVALIDCOUNTOWNTIMETITLE),
                        JOptionPane.OK_OPTION);

                }
                else
                {
                    // otherwise, set dialog to "not visible" so that the dialog can be disposed
                    dialog.setVisible(false);
                    dialog.dispose();
                }

            }
        });

        // Add the "Cancel" button to the dialog's button panel.
        cancelButton = dialog.makeButton(0);
        cancelButton.setToolTipText(i18n.getString(StringsProperties.TIMERSETUPDIALOG_TIMERCANCELBUTTONTOOLTIP));

        // finally create the dialog
        dialog.setContent(contentPanel);
        dialog.setInitialFocus(timeField);
        dialog.addCancelButton(cancelButton, false);
        dialog.addActionButton(startButton, true);
    }

    // -----------------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------------

    /**
     * Gets a new built-in timer from the user as defined in this dialog. If the user canceled the
     * dialog null is returned
     *
     *
     * @return a new built-in timer
     */
    public TimerInfo getBuiltInTimer()
    {
        EasyDialog dialog = new EasyDialog(dialogContainer, dialogTitle, true);

        try
        {
            // First create the GUI
            createGUI(dialog);

            // Then, check to make sure that the previous selections for the timer dialog are present
            populatePreviousSelections();

            // make sure components are enabled/disabled based on if we we are doing a count up or a count down
            enableDisableCountDownComponents(countDown.isSelected());

            // Enter in the dialog or inside the spinner's editor presses Start and runs the same
            // zero check.
            dialog.getRootPane().setDefaultButton(startButton);
            timeField.setDefaultButton(startButton);
        }
        catch (Exception e)
        {
            LogSupport.exception(this, "TimerSetupDialog Constructor", e, true);
        }

        // finally, show the dialog
        dialog.show();

        // again based on how the user has set the various options, return a built in timer
        if (dialog.wasCanceled())
            return null;
        // Reached only when the dialog was closed through Start.
        TimerInfo timer = new TimerInfo();
        // Type 1 is count up and 2 is count down.
        short timerType = countUp.isSelected() ? (short) 1 : (short) 2;
        // Visibility 2 is everyone and 1 is moderators only.
        short visibility = visibilityAll.isSelected() ? (short) 2 : (short) 1;

        // populate with our built in timer's data
        timer.setIsAudibleAlert(audioAlert.isSelected());
        timer.setIsVisibleAlert(visualAlert.isSelected());
        timer.setTimerType(timerType);
        // Time is passed in milliseconds, e.g. 300 seconds becomes 300000. A count-up timer always
        // starts from 0, whatever the spinner shows.
        timer.setTime(countUp.isSelected() ? 0 : timeField.getTotalSeconds() * 1000);
        timer.setTimerVisibility(visibility);
        timer.setConfigurableString(messageFld.getText());

        // store the current selections
        previousStateTimeSpinner = timeField.getTotalSeconds();
        previousStateCountUp = countUp.isSelected();
        previousStateCountDown = countDown.isSelected();
        previousStateVisibilityAll = visibilityAll.isSelected();
        previousStateVisibilityModerators = visibilityModerators.isSelected();
        previousStateAudioAlert = audioAlert.isSelected();
        previousStateVisualAlert = visualAlert.isSelected();
        previousMessage = messageFld.getText();

        return timer;
    }

    /**
     * Populate the timer creation dialog with preset values (or default values when the dialog is
     * shown for the first time).
     */
    private void populatePreviousSelections()
    {
        // A grouped radio button can't be cleared with setSelected(false), so only the true one of
        // each pair takes effect. The stored pairs come from the same groups, so exactly one of
        // each is true.
        countUp.setSelected(previousStateCountUp);
        countDown.setSelected(previousStateCountDown);
        visibilityAll.setSelected(previousStateVisibilityAll);
        visibilityModerators.setSelected(previousStateVisibilityModerators);
        audioAlert.setSelected(previousStateAudioAlert);
        visualAlert.setSelected(previousStateVisualAlert);
        // Time is restored after the count type because setValue triggers the change listener,
        // which checks countDown to decide whether zero disables Start.
        timeField.setValue(previousStateTimeSpinner);
        messageFld.setText(previousMessage);
    }

    // -----------------------------------------------------------------
    // Property Change Listening Methods
    // -----------------------------------------------------------------

    /**
     * Used to listen for new chairs, so that we can update the ToolTips for the visibility options
     * and 'chair' might get renamed to something else such as 'Teacher' or something else
     *
     *
     * @param e required, the PropertyChangeEvent
     */
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        // Only "chair" changes matter, since they can rename the moderators label used in the
        // tooltip.
        if (!e.getPropertyName().equals("chair"))
        {
            return;
        }

        // Queue this up in case it comes in on the networking thread.
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {

                String chairDesc = LabelProps.get(clients, "Label.moderators");
                String sessionDesc = LabelProps.get(clients, "Label.session");
                // Only the moderators tooltip is refreshed. The labels and the other tooltip keep
                // the text fetched when the GUI was built.
                visibilityModerators.setToolTipText(i18n.getString(StringsProperties.TIMERSETUPDIALOG_VISIBILITYMODERATORSTOOLTIP, new Object[] { chairDesc, sessionDesc }));
            }
        });
    }

    // -----------------------------------------------------------------
    // Item Listener Methods
    // -----------------------------------------------------------------

    /**
     * Invoked when an item has been selected or deselected. The code written for this method
     * performs two actions:
     * <ul>
     * <li> First, it enables the various GUI components associated with the count down
     * option when it is selected (or disables them when it is not selected).
     * <li> Second, it enables the start button for a count up timer, or for a count down timer
     * whose time is greater than zero.
     * </ul>
     *
     *
     * @param event required, the event that characterizes the change.
     */
    @Override
    public void itemStateChanged(ItemEvent event)
    {
        // Only the count type buttons register this listener, so other sources are ignored.
        if ((event.getSource() == countUp) || (event.getSource() == countDown))
        {
            enableDisableCountDownComponents(countDown.isSelected());
            // Either radio button's event enables Start for a count-up timer, while count-down
            // keeps Start disabled until the committed time is above zero.
            startButton.setEnabled(event.getSource() == countUp || (event.getSource() == countDown && timeField.getTotalSeconds() > 0));
        }
    }

    /**
     * Utility method to enable/disable countdown-specific components
     *
     *
     * @param enabled true to enable, false to disable
     */
    private void enableDisableCountDownComponents(boolean enabled)
    {
        // Count-up timers need no time or alerts, so these are disabled. Their values are kept and
        // still copied into the TimerInfo.
        timeField.setEnabled(enabled);
        alertTitleLabel.setEnabled(enabled);
        visualAlert.setEnabled(enabled);
        audioAlert.setEnabled(enabled);
    }
}
