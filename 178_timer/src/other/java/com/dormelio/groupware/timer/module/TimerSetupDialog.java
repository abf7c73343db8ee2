/*
 * A modal Swing dialog gathers settings for a timer and returns them as a TimerInfo. The settings
 * are count up or count down with a duration, audio and visual alerts, and visibility to everyone
 * or only moderators. Each call to getBuiltInTimer builds a fresh EasyDialog through createGUI,
 * restores the choices saved from the last confirmed run, and blocks in show. After the dialog
 * closes, it reads the widgets and saves their state back into the previousState fields. Listeners
 * on the radio buttons, the spinner value and the spinner text keep Start enabled only for
 * count-up or a countdown above zero seconds, and they grey out the countdown-only controls under
 * count-up.
 */
package com.dormelio.groupware.timer.module;

import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.timer.TimerInfo;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.TimerSpinnerField;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TimerSetupDialog implements PropertyChangeListener, ItemListener
{
    /**
     * Shared by all instances; every visible string and tooltip is looked up under a
     * "TimerSetupDialog." key, some with the moderator label as an argument.
     */
    private static I18n             i18n = new I18n(TimerSetupDialog.class);
    private Client                  client;
    private JPanel                  contentPanel;

    private ButtonGroup             counterTypeGroup = new ButtonGroup();
    private JRadioButton            countUp;
    private JRadioButton            countDown;

    private ButtonGroup             visibilityGroup = new ButtonGroup();
    private JRadioButton            visibilityAll;
    private JRadioButton            visibilityModerators;

    private JCheckBox               visualAlert;
    private JCheckBox               audioAlert;
    private TimerSpinnerField       timeField;

    private JButton                 startButton;
    private JButton                 cancelButton;

    private Frame                   dialogContainer;
    private String                  dialogTitle;

    /**
     * Last confirmed choices, reapplied by populatePreviousSelections on the next call to the same
     * instance and overwritten only when the user confirms. The defaults are a 300 countdown with
     * both alerts, visible to all. The spinner value is kept in the unit getTotalSeconds returns.
     */
    private long                    previousStateTimeSpinner = 300;
    private boolean                 previousStateCountUp = false;
    private boolean                 previousStateCountDown = true;
    private boolean                 previousStateVisibilityAll = true;
    private boolean                 previousStateVisibilityModerators = false;
    private boolean                 previousStateAudioAlert = true;
    private boolean                 previousStateVisualAlert = true;

    /**
     * Held as a field, unlike the panels, so enableDisableCountDownComponents can grey it out
     * together with the alert checkboxes.
     */
    private JLabel alertTitleLabel;

    /**
     * Sole constructor.
     * 
     * @param container the parent frame container for this dialog
     * @param dialogTitle the title for this dialog
     * @param client Jinx client with which this dialog is associated.
     */
    public TimerSetupDialog(Frame container, String dialogTitle, Client client)
    {
        this.dialogContainer = container;
        this.dialogTitle = dialogTitle;
        this.client = client;
    }

    /**
     * Create the GUI components for this Dialog.
     * 
     * @param dialog the dialog window
     * @throws Exception
     */
    private void createGUI(final EasyDialog dialog) throws Exception
    {

        countUp = new JRadioButton(i18n.getString("TimerSetupDialog.countUp"), false);
        countUp.setToolTipText(i18n.getString("TimerSetupDialog.countUpTooltip"));
        // itemStateChanged dereferences startButton, so neither radio button may change selection
        // before startButton is assigned further down in this method.
        countUp.addItemListener(this);

        countDown = new JRadioButton(i18n.getString("TimerSetupDialog.countDown"), true);
        countDown.setToolTipText(i18n.getString("TimerSetupDialog.countDownTooltip"));
        countDown.addItemListener(this);

        counterTypeGroup.add(countUp);
        counterTypeGroup.add(countDown);

        alertTitleLabel = new JLabel(i18n.getString("TimerSetupDialog.alertTitle"));

        audioAlert = new JCheckBox(i18n.getString("TimerSetupDialog.audioAlert"), true);
        audioAlert.setToolTipText(i18n.getString("TimerSetupDialog.audioAlertTooltip"));

        visualAlert = new JCheckBox(i18n.getString("TimerSetupDialog.visualAlert"), true);
        visualAlert.setToolTipText(i18n.getString("TimerSetupDialog.visualAlertTooltip"));

        // The spinner is the only input for the duration; its committed value is read through
        // getTotalSeconds.
        timeField = new TimerSpinnerField((short) 1);
        timeField.setToolTipText(i18n.getString("TimerSetupDialog.timeSpinnerTooltip"));

        // time spinner needs to update the start button when it is changed
        timeField.addChangeListener(new ChangeListener()
        {
            
            public void stateChanged(ChangeEvent e)
            {
                
                if (countDown.isSelected()) 
                {
                    startButton.setEnabled(timeField.getTotalSeconds() > 0);
                }
                else
                {
                    startButton.setEnabled(true);
                }
            }
        });
        
        // Gives feedback while the user types, reading the seconds from the text through
        // getTotalSecondsFromText instead of the committed value.
        timeField.addDocumentListener(new DocumentListener()
        {
           
            public void insertUpdate(DocumentEvent e)
            {
                // Insert and remove both delegate to changedUpdate, so all three document events
                // share one check.
                changedUpdate(e);
            }
           
            public void removeUpdate(DocumentEvent e)
            {
                changedUpdate(e);
            }
           
            public void changedUpdate(DocumentEvent e)
            {
                // Ignored unless the field or its editor has focus, so text changes made without
                // focus leave the button to the ChangeListener.
                if (timeField.hasFocus() || timeField.getEditor().hasFocus())
                { 
                    if (countDown.isSelected()) 
                    {
                        startButton.setEnabled(timeField.getTotalSecondsFromText() > 0);
                    }
                    else
                    {
                        startButton.setEnabled(true);
                    }
                }   
            }
        });

        // Count-down sits on row 0 beside the spinner, with the alert label and checkboxes
        // indented 20 and 40 pixels below it to show they belong to the countdown. Count-up is
        // placed last, on row 4.
        JPanel typeGroupPanel = new JPanel(new GridBagLayout());
        typeGroupPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(i18n.getString("TimerSetupDialog.typeGroupTitle")),
                BorderFactory.createEmptyBorder(4, 10, 10, 10)));
        typeGroupPanel.add(countDown, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0));
        typeGroupPanel.add(timeField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 6, 6, 0), 0, 0));
        typeGroupPanel.add(alertTitleLabel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 20, 6, 0), 0, 0));
        typeGroupPanel.add(visualAlert, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 40, 0, 0), 0, 0));
        typeGroupPanel.add(audioAlert, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 40, 6, 0), 0, 0));
        typeGroupPanel.add(countUp, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The moderator label is built into both the text and the tooltip of visibilityModerators;
        // propertyChange later refreshes only the tooltip.
        String chairDesc = LabelProps.get(client.getClientList(), "Label.Moderators");

        visibilityAll = new JRadioButton(i18n.getString("TimerSetupDialog.visibilityAll"), true);
        visibilityAll.setToolTipText(i18n.getString("TimerSetupDialog.visibilityAllTooltip"));

        visibilityModerators = new JRadioButton(i18n.getString(
                "TimerSetupDialog.visibilityModerators", chairDesc));
        visibilityModerators.setToolTipText(i18n.getString(
                "TimerSetupDialog.visibilityModeratorsTooltip", chairDesc));

        visibilityGroup.add(visibilityAll);
        visibilityGroup.add(visibilityModerators);

        JPanel visibilityPanel = new JPanel(new GridBagLayout());
        visibilityPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(i18n.getString("TimerSetupDialog.visibilityTitle")),
                BorderFactory.createEmptyBorder(4, 10, 10, 10)));
        visibilityPanel.add(visibilityAll, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        visibilityPanel.add(visibilityModerators, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
                GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The two titled panels are stacked vertically; only the visibility panel has weight 1.0,
        // so it absorbs any extra space.
        contentPanel = new JPanel(new GridBagLayout());
        contentPanel.add(typeGroupPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0));
        contentPanel.add(visibilityPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        startButton = new JButton(i18n.getString("TimerSetupDialog.timerStartButton"));
        startButton.setToolTipText(i18n.getString("TimerSetupDialog.timerStartButtonTooltip"));
        startButton.addActionListener(new ActionListener()
        {
            

            public void actionPerformed(ActionEvent e)
            {

                // Start can still be pressed with a zero countdown. For example, a spinner at 0
                // with count-down selected shows an error and leaves the dialog open. Any other
                // state hides and disposes the dialog, which lets getBuiltInTimer continue past
                // show.
                if (timeField.getTotalSeconds() == 0 && countDown.isSelected())
                {
                    ModalDialog.showMessageDialogAsync(    -1, 
                                                            dialogContainer,
                                                            i18n.getString("TimerSetupDialog.invalidCountOwnTimeMsg"),
                                                            i18n.getString("TimerSetupDialog.invalidCountOwnTimeTitle"),
                                                            JOptionPane.ERROR_MESSAGE);
                
                }
                else
                {
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            }
        });

        cancelButton = dialog.makeButton(0);
        cancelButton.setToolTipText(i18n.getString("TimerSetupDialog.timerCancelButtonTooltip"));

        // The spinner gets the initial focus, which also arms the focus check in the document
        // listener.
        dialog.setContent(contentPanel);
        dialog.setInitialFocus(timeField);
        dialog.addCancelButton(cancelButton, false);
        dialog.addActionButton(startButton, true);

    }

    /**
     * Display this dialog and ask user to select user options for defining a
     * timer.
     * 
     * @return a TimerInfo object containing information about the type of
     *         timer the user selected.<br>If the user cancelled the dialog,
     *         this method will return a null value.
     */
    public TimerInfo getBuiltInTimer()
    {

        // A new dialog and new widgets are built on every call; only the previousState fields
        // carry over between calls.
        EasyDialog dialog = new EasyDialog(dialogContainer, dialogTitle, true);
        try
        {
            // Order matters: createGUI must create every widget before populatePreviousSelections
            // touches them. Because itemStateChanged fires only when a selection actually changes,
            // the explicit enableDisableCountDownComponents call is what syncs the countdown
            // controls when the restored choice equals the default.
            createGUI(dialog);
            populatePreviousSelections();
            enableDisableCountDownComponents(countDown.isSelected());
            // Enter triggers Start from the root pane, and timeField gets the same default button
            // so Enter typed in the field reaches it too.
            dialog.getRootPane().setDefaultButton(startButton);
            timeField.setDefaultButton(startButton);
        }
        catch (Exception e)
        {
            // A failure while building is reported through Debug.exception, and the dialog is
            // still shown afterwards.
            Debug.exception(this, "TimerSetupDialog Constructor", e, true);
        }

        // The dialog was created modal, so show returns only after it closes, either through Start
        // or through cancel.
        dialog.show();

        if (dialog.wasCanceled())
        {
            // On cancel, nothing is saved, so the next call restores the choices from the last
            // confirmed run.
            return null;
        }

        TimerInfo timer = new TimerInfo();

        // The widgets map to numeric codes: count up is 1 and count down is 2; visibility to all
        // is 2 and moderators only is 1.
        short timerType = countUp.isSelected() ? (short) 1
                : (short) 2;
        short visibility = visibilityAll.isSelected() ? (short) 2
                : (short) 1;

        timer.setIsAudibleAlert(audioAlert.isSelected());
        timer.setIsVisibleAlert(visualAlert.isSelected());
        timer.setTimerType(timerType);
        // The duration is sent in milliseconds, so 300 seconds becomes 300000; count-up always
        // sends 0 and ignores the spinner.
        timer.setTime(countUp.isSelected() ? 0 : timeField.getTotalSeconds() * 1000);
        timer.setTimerVisibility(visibility);

        // save current settings for next use
        previousStateTimeSpinner = timeField.getTotalSeconds();
        previousStateCountUp = countUp.isSelected();
        previousStateCountDown = countDown.isSelected();
        previousStateVisibilityAll = visibilityAll.isSelected();
        previousStateVisibilityModerators = visibilityModerators.isSelected();
        previousStateAudioAlert = audioAlert.isSelected();
        previousStateVisualAlert = visualAlert.isSelected();

        return timer;
    }

    /**
     * Use previous selections as defaults.
     */
    private void populatePreviousSelections()
    {

        // Radio buttons are restored before the spinner, so the ChangeListener fired by setValue
        // reads the restored count-down choice when it decides whether Start is enabled.
        countUp.setSelected(previousStateCountUp);
        countDown.setSelected(previousStateCountDown);
        visibilityAll.setSelected(previousStateVisibilityAll);
        visibilityModerators.setSelected(previousStateVisibilityModerators);
        audioAlert.setSelected(previousStateAudioAlert);
        visualAlert.setSelected(previousStateVisualAlert);
        timeField.setValue(previousStateTimeSpinner);
    }

    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // Only the "chair" property matters; every other property change is ignored.
        if (!e.getPropertyName().equals("chair"))
        {
            return;
        }

        // The chair property has changed, so update the moderator visibility tooltip.
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                // The moderator label is looked up again from the client list so the tooltip
                // reflects the change.
                String chairDesc = LabelProps.get(client.getClientList(), "Label.Moderators");
                visibilityModerators.setToolTipText(i18n.getString(
                        "TimerSetupDialog.visibilityModeratorsTooltip", chairDesc));
            }
        });
    }

    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent event)
    {
       // Only the two counter-type radios are handled; this class is not registered on any other
       // item source.
       if (event.getSource() == countUp || event.getSource() == countDown)
       {
           // The countdown controls follow count-down, so selecting count-up greys out the
           // spinner, the alert label and both checkboxes.
           enableDisableCountDownComponents(countDown.isSelected());
           // Start stays enabled for a count-up event. For a count-down event it requires more
           // than zero committed seconds, so switching to count-down with the spinner at 0
           // disables Start.
           startButton.setEnabled(event.getSource() == countUp || 
                   (event.getSource() == countDown && timeField.getTotalSeconds() > 0) );
       }
    }
    
    /**
     * Enable or disable the set of "count down" specific components (time
     * spinner, alert label, audible alert and visual alert checkboxes).
     * 
     * @param enabled if <code>true</code>, enable the components; if
     *            <code>false</code>, disable them.
     */
    private void enableDisableCountDownComponents(boolean enabled) {
        // Only the enabled state changes; the alert checkboxes keep their values, which
        // getBuiltInTimer still copies into TimerInfo under count-up.
        timeField.setEnabled(enabled);
        alertTitleLabel.setEnabled(enabled);
        visualAlert.setEnabled(enabled);
        audioAlert.setEnabled(enabled);
    }
}
