/*
 * Edits the seven teleconference settings stored as properties on the client list: participant,
 * moderator and session telephone and PIN, and a session SIP URI. Each edit is checked as it is
 * typed, and the values are saved through TelephonyModule.setUpSessionTeleconference or saved and
 * then connected through the TelephonyConnectionController. The orig* fields keep the stored
 * values, and update() compares them with what the getters read from the active field set; that
 * comparison drives the modified flag, the Save and Connect buttons and the red error highlights.
 * A change to a stored property made elsewhere while the dialog is open schedules a timer, whose
 * action asyncUpdate opens the SettingsChanged table of original, new and current values so the
 * user can close, accept or keep their own edits. Separate listeners on accrued time and
 * connection state keep the status line and the Connect/Disconnect button current, and dispose
 * removes every listener the dialog registered.
 */
package com.dormelio.groupware.telephony.module;

import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.imps.BrandingAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.component.LabeledBorder;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxLabelProps;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.TelephonyUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

/**
 * Handles its own buttons through actionPerformed and the accrued-time and connection-state
 * properties through propertyChange. The seven configuration properties go to the separate
 * configChangeListener instead, so the two kinds of change never share a handler.
 */
public class TeleconferenceSetupDialog extends EasyDialog implements ActionListener,
                                                                     PropertyChangeListener
{

    /**
     * Card names under which advancedPanel and simplePanel are added to configPanel's CardLayout;
     * view.show takes the same strings.
     */
    private static final String SIMPLE_VIEW = "simple"; //NOI18N
    private static final String ADVANCED_VIEW = "advanced"; //NOI18N

    /**
     * Codes returned by SettingsChanged.getDisposition and asyncConfirmation, on which asyncUpdate
     * branches. No button ever sets PENDING: asyncConfirmation returns it when a table is already
     * open, or when hide() cleared changeDlog while the table was showing.
     */
    private static final int CONFIRM_CHANGE_CLOSE  = 1;
    private static final int CONFIRM_CHANGE_REJECT = 2;
    private static final int CONFIRM_CHANGE_ACCEPT = 3;
    private static final int CONFIRM_CHANGE_PENDING = 999;

    private I18n i18n = new I18n(this);
    private TelephonyAPI telephonyAPI = null;
    
    /**
     * Selects which field set every getter reads. It starts true, which matches the advanced card
     * being added to configPanel first, and CardLayout shows its first card initially.
     */
    private boolean isAdvanced = true;
    /**
     * Link read from BrandingAPI. When it is null the Help button is not added to the dialog.
     */
    private String helpURL = null;
    private Client theClient;
    private ClientList clients;
    private TelephonyConnectionController controller;
    private TelephonyModule module;

    /**
     * The listener only schedules the timer, and the timer runs asyncUpdate. dispose releases
     * both.
     */
    private LightweightTimer configChangeTimer;
    private PropertyChangeListener configChangeListener;

    /**
     * Read from the Telephony.numberValidation property, defaulting to 1. Only the value 1 sends
     * the session telephone number through the formatted phone check; any other value gets only
     * the character check.
     */
    private int validateScheme = 1;

    /**
     * Stored property values as last seen, loaded by setTeleconferenceData and replaced by
     * asyncUpdate when the properties change elsewhere. update() calls equals on each of them, so
     * all seven must be non-null before any field listener fires.
     */
    private String origPartPhone;
    private String origPartPin;
    private String origModPhone;
    private String origModPin;
    private String origSessionPhone;
    private String origSessionPin;
    private String origSessionSip;

    private JButton btnCancel;
    private JButton btnSave;
    private JButton btnConnect;
    private JButton btnView;
    private JButton btnHelp;

    private JPanel simplePanel = new JPanel(new GridBagLayout());
    private JLabel lblPhoneBasic = new JLabel();
    private JLabel lblPartPinBasic = new JLabel();
    private JLabel lblModPinBasic = new JLabel();
    private JTextField txtPhoneBasic = new JTextField(20);
    private JTextField txtPartPinBasic = new JTextField(12);
    private JTextField txtModPinBasic = new JTextField(12);

    private JPanel advancedPanel = new JPanel(new GridBagLayout());
    private JTextField txtPartPhoneAdv = new JTextField(20);
    private JTextField txtPartPinAdv = new JTextField(12);
    private JTextField txtModPhoneAdv = new JTextField(20);
    private JTextField txtModPinAdv = new JTextField(12);
    private JRadioButton rdoSessionPhoneAdv = new JRadioButton();
    private JRadioButton rdoSessionSipAdv = new JRadioButton();
    private JTextField txtSessionPhoneAdv = new JTextField(20);
    private JTextField txtSessionSipAdv = new JTextField(20);
    private JTextField txtSessionPinAdv = new JTextField(12);
    private JLabel lblPartPhoneAdv = new JLabel();
    private JLabel lblModPhoneAdv = new JLabel();
    private JLabel lblPartPinAdv = new JLabel();
    private JLabel lblModPinAdv = new JLabel();
    private JLabel lblSessionPinAdv = new JLabel();

    /**
     * Every component a validator has ever checked. resetErrors turns each one back to black
     * before the next validation pass, so a field that is fixed loses its red mark.
     */
    private HashSet highlights = new HashSet();
    private JLabel lblAccumulatedTime = new JLabel();
    /**
     * Red error line. It holds the message of the first failing check in a validation pass only.
     */
    private JLabel lblInputErrors = new JLabel();
    private JPanel configPanel;
    private JPanel msgPanel;
    private JPanel finalPanel;

    /**
     * CardLayout of configPanel, switching between the advanced and simple cards.
     */
    private CardLayout view;
    private DocumentListener docListener;
    private ItemListener itemListener;

    /**
     * The confirmation table currently open, or null. asyncConfirmation uses it to feed new values
     * into an open table instead of opening a second one, and hide() disposes it when this dialog
     * closes.
     */
    private SettingsChanged changeDlog = null;

    /**
     * theClient must have a client list, since it is dereferenced at once to read the validation
     * scheme. The steps run in a fixed order: build the UI, register for external changes, install
     * the focus policy, load the stored values, then compute the first button and error state.
     */
    public TeleconferenceSetupDialog(Component owner, String title, Client theClient,
        TelephonyConnectionController controller, TelephonyModule module)
    {
        super(owner, title, true);

        // findBest may return null. Every later use of telephonyAPI outside the Connect handler
        // checks for null first.
        telephonyAPI = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);
        this.theClient = theClient;
        this.controller = controller;
        this.module = module;

        clients = theClient.getClientList();
        // Read before setTeleconferenceData fills the fields, because each fill runs update() and
        // with it the validators that consult this value.
        validateScheme = clients.getProperty("Telephony.numberValidation", 1); //NOI18N
        // Must run first: it creates the fields and attaches the document and item listeners that
        // the later field fills trigger.
        jbInit();
        
        //
        // Set up async configuration change (e.g., from web) handler:
        //
        // First, define what happens when updates stop for 50 ms. During the 
        // timer wait we might get repeat updates from client property changes, for
        // example:
        Runnable configTimerAction = new Runnable() {
            public void run() {
                // For simplicity of logic, we will punt if the dialog is not
                // visible by the time the timer expires:
                if (isVisible()) {
                    // If the dialog was hidden before the timer fired, the external change is
                    // dropped without a table and without an update().
                    asyncUpdate();
                }
            }
        };
        // The timer holds the action; configChangeListener below only reschedules it.
        configChangeTimer = new LightweightTimer((byte) 2,
                configTimerAction);

        // Now define our response to a property change to start up the timer:
        configChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent ev) {
                // Every change to one of the seven configuration properties reschedules the same
                // timer 50 ms ahead, so several property writes in a row can end in a single
                // asyncUpdate.
                configChangeTimer.scheduleIn(50);
            }
        };
        // Covers the seven configuration properties; dispose removes it again with
        // removeConfigurationChangeListener.
        addConfigurationChangeListener(configChangeListener);
        
        // Keeps keyboard focus on input controls of the active card only.
        setFocusTraversalPolicy(new LocalFocusTraversalPolicy());
        // Loads the stored values into the fields and the orig copies, then update() sets the
        // modified flag, buttons and status for what was loaded.
        setTeleconferenceData();
        update();
    }

    private void jbInit()
    {
        // When no BrandingAPI is found, helpURL stays null and no Help button is added.
        BrandingAPI imps = (BrandingAPI)Imps.findBest(BrandingAPI.class);
        if (imps != null) {
            helpURL = imps.getBrandingString("telephony.telephonyConfigURL");
        }

        btnCancel = makeButton(0);
        btnCancel.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CANCELBUTTON));
        btnCancel.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CANCELTIP));
        btnSave = makeButton(1);
        btnSave.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SAVEBUTTON));
        btnSave.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SAVETIP));
        btnConnect = new JButton();
        
        // Sets the initial Connect or Disconnect label from the live connection. update() later
        // rewrites text and enabled state from the Telephony.connectionState property.
        if(telephonyAPI != null) {
            if(telephonyAPI.isConnected()) {
                btnConnect.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_DISCONNECTBUTTON));
                btnConnect.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_DISCONNECTTIP));
            } else {
                btnConnect.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONNECTBUTTON));
                btnConnect.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONNECTTIP));
            }
        }
        

        btnView = new JButton();
        btnView.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SIMPLEBUTTON));
        btnView.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SIMPLETIP));
        btnHelp = new JButton();
        btnHelp.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_HELPBUTTON));
        btnHelp.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_HELPTIP));
        // Cancel and Save go into the button row. Connect is added only when a TelephonyAPI was
        // found, and Help only when a link exists.
        addCancelButton(btnCancel);
        addActionButton(btnSave, true);
        if(telephonyAPI != null) {
            addPassiveComponent(btnConnect);
        }
        btnView.setVisible(false);
        if (helpURL != null) {
            addPassiveComponent(btnHelp);
        }

        // All five buttons share actionPerformed, which dispatches on the event source.
        btnConnect.addActionListener(this);
        btnView.addActionListener(this);
        btnCancel.addActionListener(this);
        btnSave.addActionListener(this);
        btnHelp.addActionListener(this);

        // Any insert, removal or attribute change in any of the ten text fields reruns update().
        // Validation, red highlights and button states therefore follow each keystroke, and
        // nothing update() calls may set field text, or it would re-enter itself.
        docListener = new DocumentListener() {
                public void removeUpdate(DocumentEvent e)
                {
                    update();
                }

                public void changedUpdate(DocumentEvent e)
                {
                    update();
                }

                public void insertUpdate(DocumentEvent e)
                {
                    update();
                }
            };

        //
        // Cache various application-specific localized labels for later use
        // as necessary:
        //
        String partLabel = JinxLabelProps.get(clients, "Label.participants"); //NOI18N
        // Role names come from label properties on the client list, so labels and tooltips use the
        // wording configured there. Participant and session names are read through JinxLabelProps
        // and moderator names through LabelProps.
        String part1Label = JinxLabelProps.get(clients, "Label.participant"); //NOI18N
        String partTitleLabel = JinxLabelProps.get(clients, "Label.Participant"); //NOI18N
        String chairLabel = LabelProps.get(clients, "Label.moderators"); //NOI18N
        String chairTitleLabel = LabelProps.get(clients, "Label.Moderator"); //NOI18N
        String sessionLabel = JinxLabelProps.get(clients, "Label.session"); //NOI18N
        String sessionTitleLabel = JinxLabelProps.get(clients, "Label.Session"); //NOI18N

        // Simple view controls:
        txtPhoneBasic.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_TELEPHONETOOLTIP));
        // The Object array fills the placeholders of the localized template in order, so its order
        // must match the template's argument numbers.
        txtModPinBasic.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_MODERATORPINTOOLTIP, 
                new Object[] { chairLabel, partLabel, partTitleLabel } ));
        txtPartPinBasic.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_PARTICIPANTPINTOOLTIP, 
                new Object[] { partLabel, sessionLabel } ));
        lblPhoneBasic.setLabelFor(txtPhoneBasic);
        lblPartPinBasic.setLabelFor(txtPartPinBasic);
        lblModPinBasic.setLabelFor(txtModPinBasic);

        // Advanced view labels for associated controls:
        lblPartPhoneAdv.setLabelFor(txtPartPhoneAdv);
        lblPartPinAdv.setLabelFor(txtPartPinAdv);
        lblModPhoneAdv.setLabelFor(txtModPhoneAdv);
        lblModPinAdv.setLabelFor(txtModPinAdv);

        // Monitor input fields for changes:
        txtPhoneBasic.getDocument().addDocumentListener(docListener);
        txtModPinBasic.getDocument().addDocumentListener(docListener);
        txtPartPinBasic.getDocument().addDocumentListener(docListener);
        txtPartPhoneAdv.getDocument().addDocumentListener(docListener);
        txtPartPinAdv.getDocument().addDocumentListener(docListener);
        txtModPhoneAdv.getDocument().addDocumentListener(docListener);
        txtModPinAdv.getDocument().addDocumentListener(docListener);
        txtSessionPhoneAdv.getDocument().addDocumentListener(docListener);
        txtSessionPinAdv.getDocument().addDocumentListener(docListener);
        txtSessionSipAdv.getDocument().addDocumentListener(docListener);

        // Simple view layout...
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 10, 0, 10), 0, 0);

        // Simple card layout: a heading spanning two columns on row 0, then three rows with a
        // right-aligned label in column 0 and a left-aligned field in column 1 (phone, participant
        // PIN, moderator PIN).
        simplePanel.add(new JLabel(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONNECTIONINFORMATION)), constraints);

        constraints = new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0);

        lblPhoneBasic.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_TELEPHONE));
        simplePanel.add(lblPhoneBasic,
                                    constraints);

        constraints = new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0);
        simplePanel.add(txtPhoneBasic, constraints);

        constraints = new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0);
        lblPartPinBasic.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_PARTICIPANTPIN, 
                new Object[] { partTitleLabel }));
        simplePanel.add(lblPartPinBasic, constraints);

        constraints = new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0);
        simplePanel.add(txtPartPinBasic, constraints);

        constraints = new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, 
                GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0);
        lblModPinBasic.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_MODERATORPIN, 
                new Object[] { chairTitleLabel }));
        simplePanel.add(lblModPinBasic, constraints);

        constraints = new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0);
        simplePanel.add(txtModPinBasic, constraints);

        // Advanced UI tool tips:
        txtPartPhoneAdv.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_PARTTELEPHONETOOLTIP, 
                new Object[] { partLabel } ));
        txtModPhoneAdv.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_MODTELEPHONETOOLTIP, 
                new Object[] { chairLabel, part1Label } ));
        txtPartPinAdv.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_PARTPINTOOLTIP, 
                new Object[] { partLabel } ));
        txtModPinAdv.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_MODPINTOOLTIP, 
                new Object[] { chairLabel } ));
        rdoSessionPhoneAdv.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESTELERDOBTNTOOLTIP, 
                new Object[] { sessionLabel } ));
        rdoSessionSipAdv.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESSIPRDOBTNTOOLTIP, 
                new Object[] { sessionLabel } ));
        txtSessionPhoneAdv.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESTELETXTFIELDTOOLTIP, 
                new Object[] { sessionLabel } ));
        txtSessionSipAdv.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESSIPTXTFIELDTOOLTIP, 
                new Object[] { sessionLabel } ));
        txtSessionPinAdv.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESPINTXTFIELDTOOLTIP, 
                new Object[] { sessionLabel } ));

        // Advanced view layout...
        constraints = new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(20, 10, 0, 10), 0, 0);

        // Advanced card layout: participant, moderator and session groups. Each group has a
        // heading row spanning four columns, followed by its controls with the number at columns
        // 1-2 and the PIN at columns 3-4; headings are on rows 0, 3 and 6.
        advancedPanel.add(new JLabel(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_PARTICIPANTADVANCEDLABEL, 
                new Object[] { partTitleLabel })), constraints);

        constraints = new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 10, 10, 5), 0, 0);
        lblPartPhoneAdv.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_ADVANCEDTELEPHONELABEL)); //NOI18N

        advancedPanel.add(lblPartPhoneAdv,
                                          constraints);

        constraints = new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 10, 10, 5), 0, 0);
        advancedPanel.add(txtPartPhoneAdv, constraints);

        constraints = new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 10, 10, 5), 0, 0);
        lblPartPinAdv.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_ADVANCEDPINLABEL)); //NOI18N

        advancedPanel.add(lblPartPinAdv,
                                          constraints);

        constraints = new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 10, 10, 15), 0, 0);
        advancedPanel.add(txtPartPinAdv, constraints);

        constraints = new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(10, 10, 0, 10), 0, 0);
        advancedPanel.add(new JLabel(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_MODERATORADVANCEDLABEL, 
                new Object[] { chairTitleLabel } )), constraints);

        constraints = new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 10, 10, 5), 0, 0);

        lblModPhoneAdv.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_ADVANCEDTELEPHONELABEL)); //NOI18N

        advancedPanel.add(lblModPhoneAdv,
                                          constraints);

        constraints = new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 10, 10, 5), 0, 0);
        advancedPanel.add(txtModPhoneAdv, constraints);

        constraints = new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 10, 10, 5), 0, 0);

        lblModPinAdv.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_ADVANCEDPINLABEL)); //NOI18N

        advancedPanel.add(lblModPinAdv,
                                          constraints);

        constraints = new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 10, 10, 15), 0, 0);
        advancedPanel.add(txtModPinAdv, constraints);

        constraints = new GridBagConstraints(0, 6, 4, 1, 0.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(10, 10, 0, 10), 0, 0);
        advancedPanel.add(new JLabel(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESSIONADVANCEDLABEL, 
                new Object[] { sessionTitleLabel } )), constraints);

        // Session rows: the phone and SIP radio buttons span columns 0-1 on rows 7 and 8, with
        // their text fields in column 2. The session PIN label and field span both rows in columns
        // 3-4, because getSessionPin reads the one PIN field whichever option is chosen.
        constraints = new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 10, 0, 0), 0, 0);

        rdoSessionPhoneAdv.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_ADVANCEDTELEPHONELABEL)); //NOI18N

        advancedPanel.add(rdoSessionPhoneAdv,
                                          constraints);

        constraints = new GridBagConstraints(0, 8, 2, 1, 0.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 10, 10, 0), 0, 0);

        rdoSessionSipAdv.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESSIONADVANCEDSIPLABEL)); //NOI18N

        advancedPanel.add(rdoSessionSipAdv,
                                          constraints);

        constraints = new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 10, 0, 0), 0, 0);
        advancedPanel.add(txtSessionPhoneAdv, constraints);

        constraints = new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 10, 10, 0), 0, 0);
        advancedPanel.add(txtSessionSipAdv, constraints);

        constraints = new GridBagConstraints(3, 7, 1, 2, 0.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(10, 10, 10, 0), 0, 0);
        lblSessionPinAdv.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_ADVANCEDPINLABEL)); //NOI18N

        advancedPanel.add(lblSessionPinAdv,
                                          constraints);

        constraints = new GridBagConstraints(4, 7, 1, 2, 0.0, 0.0, GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(10, 10, 10, 0), 0, 0);
        advancedPanel.add(txtSessionPinAdv, constraints);

        // The ButtonGroup makes phone and SIP mutually exclusive. Selecting one deselects the
        // other, and the item listener hears both state changes.
        ButtonGroup bg = new ButtonGroup();
        bg.add(rdoSessionPhoneAdv);
        bg.add(rdoSessionSipAdv);

        rdoSessionPhoneAdv.addActionListener(this);
        rdoSessionSipAdv.addActionListener(this);

        // Enables only the field of the chosen session option, moves focus there and revalidates.
        // The disabled field keeps its text, but the getters ignore it while the other option is
        // selected.
        itemListener = new ItemListener() {
                public void itemStateChanged(ItemEvent e)
                {
                    boolean useSip = rdoSessionSipAdv.isSelected();
                    txtSessionPhoneAdv.setEnabled(!useSip);
                    txtSessionSipAdv.setEnabled(useSip);

                    if (useSip)
                    {
                        txtSessionSipAdv.requestFocusInWindow();
                    }
                    else
                    {
                        txtSessionPhoneAdv.requestFocusInWindow();
                    }

                    update();
                }
            };

        rdoSessionPhoneAdv.addItemListener(itemListener);
        rdoSessionSipAdv.addItemListener(itemListener);

        // Status area: row one holds the accrued-time line and row two the red input-error line.
        msgPanel = new JPanel(new GridLayout(2, 1, 10, 10));
        msgPanel.setBorder(new LabeledBorder(
                                  null,
                                  i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_STATUSLABEL)));

        msgPanel.add(lblAccumulatedTime);
        msgPanel.add(lblInputErrors);

        lblInputErrors.setForeground(Color.RED);
        lblInputErrors.setVisible(true);

        //
        // Layout final panels:
        //
        view = new CardLayout();
        configPanel = new JPanel(view);
        configPanel.setBorder(new LabeledBorder(
                null,
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIGLABEL)));
        configPanel.add(advancedPanel, ADVANCED_VIEW);
        configPanel.add(simplePanel, SIMPLE_VIEW);

        finalPanel = new JPanel(new BorderLayout());
        finalPanel.add(configPanel, BorderLayout.CENTER);
        finalPanel.add(msgPanel, BorderLayout.SOUTH);

        setContent(finalPanel);

        //
        // Set window close behavior to do a cancel:
        //
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // With DO_NOTHING_ON_CLOSE set, the window close button goes through doCancel, so unsaved
        // edits ask for confirmation instead of being dropped silently.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                doCancel();
            }
        });

        //
        // Register for client property changes to keep the status line in sync:
        //
        clients.addPropertyChangeListener("Telephony.accruedTime", this); //NOI18N
        // These two registrations feed propertyChange; dispose removes both.
        clients.addPropertyChangeListener("Telephony.connectionState", this); //NOI18N
    }

    /**
     * Copies the seven stored properties, each defaulting to an empty string, into the orig fields
     * and then into the advanced fields. The orig fields are assigned before any setText because
     * each setText fires the document listener, and update() calls equals on them. Afterwards the
     * orig values equal what the getters read, so the dialog opens unmodified.
     */
    private void setTeleconferenceData()
    {
        if (clients != null)
        {
            origModPhone = clients.getProperty("Telephony.moderatorTelephone",
                                            ""); //NOI18N
            origModPin = clients.getProperty("Telephony.moderatorPIN",
                                          ""); //NOI18N
            origPartPhone = clients.getProperty("Telephony.participantTelephone",
                                             ""); //NOI18N
            origPartPin = clients.getProperty("Telephony.participantPIN",
                                           ""); //NOI18N
            origSessionPhone = clients.getProperty("Telephony.sessionTelephone",
                                                ""); //NOI18N
            origSessionPin = clients.getProperty("Telephony.sessionPIN", ""); //NOI18N
            origSessionSip = clients.getProperty("Telephony.sessionSIP", ""); //NOI18N

            txtPartPhoneAdv.setText(origPartPhone);
            txtPartPinAdv.setText(origPartPin);
            txtModPhoneAdv.setText(origModPhone);
            txtModPinAdv.setText(origModPin);

            // A non-empty stored SIP URI wins: the SIP radio is selected and the session phone
            // field is left empty even when a session phone is also stored. With no SIP URI, the
            // phone option is selected and the SIP field is left empty.
            if (origSessionSip.length() > 0)
            {
                txtSessionSipAdv.setText(origSessionSip);
                rdoSessionSipAdv.setSelected(true);
                txtSessionPinAdv.setText(origSessionPin);
            }
            else
            {
                txtSessionPhoneAdv.setText(origSessionPhone);
                txtSessionPinAdv.setText(origSessionPin);
                rdoSessionPhoneAdv.setSelected(true);
            }

            if (isSimpleConfig())
            {
                setView(SIMPLE_VIEW);
            }
        }

        setAccumulatedTime();
        // update() ran during the fills above and may have shown the error line. It is hidden so
        // the dialog opens without an error message, while any red label marks from those runs
        // stay.
        lblInputErrors.setVisible(false);
    }

    private void setView(String newView)
    {
        boolean newAdvanced = true;

        if (isAdvanced == newAdvanced)
        {
// nothing to do
            return;
        }

        // The target fields are filled before isAdvanced changes, because the getters read
        // whichever field set isAdvanced currently selects.
        if (newAdvanced)
        {
// switching from simple to advanced - load values
            txtPartPhoneAdv.setText(getPartPhone());
            txtPartPinAdv.setText(getPartPin());
            txtModPhoneAdv.setText(getModPhone());
            txtModPinAdv.setText(getModPin());
            txtSessionPhoneAdv.setText(getSessionPhone());
            txtSessionPinAdv.setText(getSessionPin());
            rdoSessionPhoneAdv.setSelected(true);
            btnView.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SIMPLEBUTTON));
            btnView.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SIMPLETIP));
        }
        else
        {
// switching from advanced to simple load values
            txtPhoneBasic.setText(getPartPhone());
            txtPartPinBasic.setText(getPartPin());
            txtModPinBasic.setText(getModPin());
            btnView.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_ADVANCEDBUTTON));
            btnView.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_ADVANCEDTIP));
        }

        // Help shows only in advanced mode, and only when a link exists.
        btnHelp.setVisible(newAdvanced && helpURL != null);
        // Changed only after the copies above; from here on the getters read the other field set.
        isAdvanced = newAdvanced;
        view.show(configPanel, newView);

        if (newAdvanced)
        {
            txtPartPhoneAdv.requestFocusInWindow();
        }
        else
        {
            txtPhoneBasic.requestFocusInWindow();
        }

        update();
    }

    /**
     * Builds the accrued-time status line from the Telephony.timeLimit and Telephony.accruedTime
     * properties, both read as Integer. A null limit or a limit of -1 picks the message without a
     * limit; any other limit, 0 included, picks the message showing accrued time against the
     * limit. Called at load and on every Telephony.accruedTime change.
     */
    private void setAccumulatedTime()
    {
        // Reads the list from theClient again instead of using the field. The label is hidden when
        // that returns null.
        ClientList clients = theClient.getClientList();

        if (clients != null)
        {
            Integer timeLimit = (Integer)clients.getProperty("Telephony.timeLimit"); //NOI18N
            Integer accruedTime = (Integer)clients.getProperty("Telephony.accruedTime"); //NOI18N

            String timeMsg;

            if ((timeLimit == null) || (timeLimit.intValue() == -1))
            {
                timeMsg = i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_TELECONFERENCEACCRUEDTIME,
                                         new Object[] { accruedTime });
            }
            else
            {
                timeMsg = i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_TELECONFERENCEACCRUEDTIMELIMIT,
                                         new Object[] { accruedTime, timeLimit });
            }

            lblAccumulatedTime.setText(timeMsg);
            lblAccumulatedTime.setVisible(true);
        }
        else
        {
            lblAccumulatedTime.setVisible(false);
        }

    }

    /**
     * Each getter reads the advanced field while isAdvanced is set and the simple field otherwise,
     * always through trim(). None of them returns null, so callers can call equals and length on
     * the result directly.
     */
    private String getPartPhone()
    {
        if (isAdvanced)
        {
            return trim(txtPartPhoneAdv.getText());
        }

        return trim(txtPhoneBasic.getText());
    }

    private String getPartPin()
    {
        if (isAdvanced)
        {
            return trim(txtPartPinAdv.getText());
        }

        return trim(txtPartPinBasic.getText());
    }

    /**
     * In simple mode the single phone field stands for the moderator phone as well.
     */
    private String getModPhone()
    {
        if (isAdvanced)
        {
            return trim(txtModPhoneAdv.getText());
        }

        return trim(txtPhoneBasic.getText());
    }

    private String getModPin()
    {
        if (isAdvanced)
        {
            return trim(txtModPinAdv.getText());
        }

        return trim(txtModPinBasic.getText());
    }

    /**
     * With SIP selected the session phone reads as empty, whatever text the disabled field holds.
     * In simple mode the shared phone field doubles as the session phone.
     */
    private String getSessionPhone()
    {
        if (isAdvanced)
        {
            if (rdoSessionPhoneAdv.isSelected())
            {
                return trim(txtSessionPhoneAdv.getText());
            }
            else
            {
                return ""; //NOI18N
            }
        }

        return trim(txtPhoneBasic.getText());
    }

    /**
     * Simple mode reuses the participant PIN as the session PIN.
     */
    private String getSessionPin()
    {
        if (isAdvanced)
        {
            return trim(txtSessionPinAdv.getText());
        }

        return trim(txtPartPinBasic.getText());
    }

    /**
     * Empty unless advanced mode with SIP selected. At most one of getSessionPhone and
     * getSessionSip is therefore non-empty at any time.
     */
    private String getSessionSip()
    {
        if (isAdvanced)
        {
            if (rdoSessionSipAdv.isSelected())
            {
                return trim(txtSessionSipAdv.getText());
            }
            else
            {
                return ""; //NOI18N
            }
        }

        return ""; //NOI18N
    }

    /**
     * True only in advanced mode with the SIP radio selected.
     */
    private boolean useSessionSip()
    {
        if (isAdvanced)
        {
            return rdoSessionSipAdv.isSelected();
        }

        return false;
    }

    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        
        if (src == btnCancel)
        {
            doCancel();
        }
        else if (e.getSource() == btnSave)
        {
            // A fully blank form is saved without validation, passing seven empty values on to
            // saveAction. Otherwise isValidConfig must pass; when it fails it has already marked
            // the bad labels and filled the error line, and the dialog stays open.
            if (!(isBlankConfig() || isValidConfig()))
            {
// this config is not saveable.
                return;
            }

            saveAction();
            // The dialog closes only after the values have been handed to the module.
            dispose();
        }
        else if (src == btnConnect)
        {
            // When connected, the user is asked to confirm, then disconnect() is called and this
            // dialog stays open. When the connection-state property changes, update() relabels the
            // button.
            if (telephonyAPI.isConnected()) {
                ConnectionDialogs dialog = new ConnectionDialogs();
                if (dialog.showConfirmDisconnectDialog(getOwner(), clients))
                    controller.disconnect();
            } else {
                // Connecting needs a valid configuration; unlike Save, a blank form is refused
                // here. The values are saved before connect() is called, and then the dialog
                // closes.
                if (!isValidConfig()) {
                    // this config is not saveable.
                    return;
                }
                saveAction();
                controller.connect();
                dispose();
            }
        }
        else if (src == btnView)
        {
            if (isAdvanced)
            {
                setView(SIMPLE_VIEW);
            }
            else
            {
                setView(ADVANCED_VIEW);
            }
        }
        else if (src == btnHelp)
        {
            try
            {
                // If the browser cannot be opened, the error is only logged and the dialog stays
                // as it is.
                BrowserUtil.gotoURL(helpURL);
            }
            catch (IOException ex)
            {
                Debug.exception(this, "helpSupport_actionPerformed", ex, true);
            }
        }
    }

    /**
     * Closes without saving. It first asks for confirmation when the flag last stored by update()
     * through setModified says the fields differ from the stored values. An answer of 2 keeps the
     * dialog open; any other answer closes it.
     */
    private void doCancel()
    {
        if (isModified())
        {
// ask for confirmation of cancel operation
            int answer = ModalDialog.showConfirmDialog(
                                     this,
                                     i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CANCELMODIFIEDMSG),
                                     i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CANCELMODIFIEDTITLE), 
                                     2);

            if (answer == 2)
            {
                return; // not an option
            }
        }

        dispose();
    }

    /**
     * Removes every listener the constructor and jbInit registered and cancels any pending timer
     * run before releasing the window, so no later property change reaches a closed dialog. Save,
     * Connect, Cancel, the window close button and the Close choice in the confirmation table all
     * end here.
     */
    public void dispose()
    {
        removeConfigurationChangeListener(configChangeListener);
        configChangeTimer.cancel();
        clients.removePropertyChangeListener("Telephony.connectionState", this); //NOI18N
        clients.removePropertyChangeListener("Telephony.accruedTime", this); //NOI18N
        super.dispose();
    }

    /**
     * Closing this dialog also disposes a confirmation table that is still open and clears
     * changeDlog. The finally block clears the field and hides the dialog even if disposing the
     * table throws. Since AWT sends setVisible(false) through hide(), the Close branch of
     * asyncUpdate passes through here too.
     */
    public void hide()
    {
        try
        {
            if (changeDlog != null)
            {
                changeDlog.dispose();
            }
        }
        finally
        {
            changeDlog = null;
            super.hide();
        }
    }

    /**
     * Called when we get a timeout that the configuration seems to
     * have changed - compare existing settings with current and take
     * the appropriate action: nothing, update dialog field settings,
     * or display a alert table with old and new settings and let the
     * user decide what to do.
     */
    private void asyncUpdate()
    {
        // Reads the seven properties as stored now and the seven values the user sees now. The
        // else-if chain below stops at the first property whose stored value differs from its orig
        // copy.
        if (clients == null)
        {
            return; // huh?
        }

        String asyncPartPhone =
            clients.getProperty("Telephony.participantTelephone", ""); //NOI18N
        String asyncPartPin =
            clients.getProperty("Telephony.participantPIN", ""); //NOI18N
        String asyncModPhone =
            clients.getProperty("Telephony.moderatorTelephone", ""); //NOI18N
        String asyncModPin =
            clients.getProperty("Telephony.moderatorPIN", ""); //NOI18N
        String asyncSessionPhone =
            clients.getProperty("Telephony.sessionTelephone", ""); //NOI18N
        String asyncSessionPin =
            clients.getProperty("Telephony.sessionPIN", ""); //NOI18N
        String asyncSessionSip =
            clients.getProperty("Telephony.sessionSIP", ""); //NOI18N

        String curPartPhone = getPartPhone();
        String curPartPin = getPartPin();
        String curModPhone = getModPhone();
        String curModPin = getModPin();
        String curSessionPhone = getSessionPhone();
        String curSessionPin = getSessionPin();
        String curSessionSip = getSessionSip();

        boolean changed = false;

        // Only stored values are compared here, so the user's own edits never count as an external
        // change. Example: orig participant PIN 1234 and stored PIN now 5678 give changed = true,
        // whatever the PIN field holds.
        if (!origPartPhone.equals(asyncPartPhone))
        {
            changed = true;
        }
        else if (!origPartPin.equals(asyncPartPin))
        {
            changed = true;
        }
        else if (!origModPhone.equals(asyncModPhone))
        {
            changed = true;
        }
        else if (!origModPin.equals(asyncModPin))
        {
            changed = true;
        }
        else if (!origSessionPhone.equals(asyncSessionPhone))
        {
            changed = true;
        }
        else if (!origSessionPin.equals(asyncSessionPin))
        {
            changed = true;
        }
        else if (!origSessionSip.equals(asyncSessionSip))
        {
            changed = true;
        }

        if (!changed)
        {
            return; // this is the easy case. nothing to see here... move along
        }

// OK, so we need to build our confirmation message
        String[] properties = new String[] {
            "Telephony.participantTelephone", //NOI18N
            "Telephony.participantPIN", //NOI18N
            "Telephony.moderatorTelephone", //NOI18N
            "Telephony.moderatorPIN", //NOI18N
            "Telephony.sessionTelephone", //NOI18N
            "Telephony.sessionPIN", //NOI18N
            "Telephony.sessionSIP" //NOI18N
        };

        // The four arrays are parallel: index i of each refers to the same property, in the order
        // the properties array lists them, and that is also the row order of the confirmation
        // table.
        String[] originalValues =
        {
            origPartPhone, origPartPin, origModPhone, origModPin,
            origSessionPhone, origSessionPin, origSessionSip
        };
        
        String[] currentValues =
        {
            curPartPhone, curPartPin, curModPhone, curModPin,
            curSessionPhone, curSessionPin, curSessionSip
        };
        
        String[] asyncValues =
        {
            asyncPartPhone, asyncPartPin, asyncModPhone, asyncModPin,
            asyncSessionPhone, asyncSessionPin, asyncSessionSip
        };

        // The orig fields move to the stored values before the table opens. After Reject, the
        // user's edits stay but update() measures them against the new stored values, and a
        // further change arriving while the table is open is compared against these values.
        origPartPhone = asyncPartPhone;
        origPartPin = asyncPartPin;
        origModPhone = asyncModPhone;
        origModPin = asyncModPin;
        origSessionPhone = asyncSessionPhone;
        origSessionSip = asyncSessionSip;
        origSessionPin = asyncSessionPin;


        // Opens the table, or sends the new values to a table that is already open; see
        // asyncConfirmation.
        int which = asyncConfirmation(originalValues, currentValues, asyncValues, properties);

        if (which == CONFIRM_CHANGE_PENDING)
        {
           // Dialog is currently visible - nothing to see here... move on
            return;
        }
        else if (which == CONFIRM_CHANGE_CLOSE)
        {
            // user chose to close - close this dialog too
            setVisible(false);
            // dispose is still needed after hiding, because it removes the listeners and cancels
            // the timer.
            dispose();
            return;
        }
        else if (which == CONFIRM_CHANGE_ACCEPT)
        {
            // The orig fields hold the latest stored values, including any that arrived while the
            // confirmation was open and were shown in its table.
            asyncPartPhone = origPartPhone;
            asyncPartPin = origPartPin;
            asyncModPhone = origModPhone;
            asyncModPin = origModPin;
            asyncSessionPhone = origSessionPhone;
            asyncSessionPin = origSessionPin;
            asyncSessionSip = origSessionSip;
            // setting the new values...
            boolean canUseSimple = isSimpleConfig(asyncPartPhone,
                asyncPartPin, asyncModPhone, asyncModPin, asyncSessionPhone,
                asyncSessionSip, asyncSessionPin);

            // This view check comes before the field writes below, so the writes go to the field
            // set that isAdvanced selects after any view change.
            if (!isAdvanced && !canUseSimple)
            {
                setView(ADVANCED_VIEW);
            }

            if (!isAdvanced)
            {
                // A field is written only when the accepted value differs from what the user had
                // when the change was noticed. Fields already holding the accepted value are left
                // alone and fire no document event.
                if (!curPartPhone.equals(asyncPartPhone))
                {
                    txtPhoneBasic.setText(asyncPartPhone);
                }

                if (!curPartPin.equals(asyncPartPin))
                {
                    txtPartPinBasic.setText(asyncPartPin);
                }

                if (!curModPin.equals(asyncModPin))
                {
                    txtModPinBasic.setText(asyncModPin);
                }
            }
            else
            {
                if (!curPartPhone.equals(asyncPartPhone))
                {
                    txtPartPhoneAdv.setText(asyncPartPhone);
                }

                if (!curPartPin.equals(asyncPartPin))
                {
                    txtPartPinAdv.setText(asyncPartPin);
                }

                if (!curModPhone.equals(asyncModPhone))
                {
                    txtModPhoneAdv.setText(asyncModPhone);
                }

                if (!curModPin.equals(asyncModPin))
                {
                    txtModPinAdv.setText(asyncModPin);
                }

                // updatedRadioBtn records that a non-empty accepted session phone or SIP URI
                // picked the radio. radioBtnNeedsUpdate records that either session value changed
                // at all.
                boolean updatedRadioBtn = false;
                boolean radioBtnNeedsUpdate = false;

                // Example: the stored session phone changes to a non-empty number while the SIP
                // URI is unchanged. The phone radio is selected, and its item listener enables the
                // phone field and revalidates.
                if (!curSessionPhone.equals(asyncSessionPhone))
                {
                    txtSessionPhoneAdv.setText(asyncSessionPhone);
                    if (asyncSessionPhone.length() > 0)
                    {
                        rdoSessionPhoneAdv.setSelected(true);
                        updatedRadioBtn = true;
                    }

                    radioBtnNeedsUpdate = true;
                }

                // Checked after the phone, so when both a new session phone and a new SIP URI are
                // non-empty, SIP ends up selected.
                if (!curSessionSip.equals(asyncSessionSip))
                {
                    txtSessionSipAdv.setText(asyncSessionSip);

                    if (asyncSessionSip.length() > 0)
                    {
                        rdoSessionSipAdv.setSelected(true);
                        updatedRadioBtn = true;
                    }

                    radioBtnNeedsUpdate = true;
                }

                if (!curSessionPin.equals(asyncSessionPin))
                {
                    txtSessionPinAdv.setText(asyncSessionPin);
                }

                if (radioBtnNeedsUpdate && !updatedRadioBtn)
                {
// neither a new SIP URI or session telephone number
// select the appropriate button based on what we have.
                    if (trim(txtSessionSipAdv.getText()).length() > 0)
                    {
                        rdoSessionSipAdv.setSelected(true);
                    }
                    else
                    {
                            rdoSessionPhoneAdv.setSelected(true);
                    }
                    
                }
            }
        }

        // Runs after Accept and Reject alike, so the modified flag, highlights and buttons reflect
        // the advanced orig values. The Pending and Close paths return before reaching it.
        update();
    }

    /**
     * Display the asynchronous (e.g., web page-based changes) to the
     * configuration settings.
     */
    private int asyncConfirmation(String[] originalValues,
        String[] currentValues,
        String[] asyncValues,
        String[] properties)
    {
        if (changeDlog != null)
        {
// confirmation dialog is still being displayed.
// just update it and keep watching
            changeDlog.updateTable(asyncValues);
            return CONFIRM_CHANGE_PENDING;
        }
        else
        {
            // Builds the table from the values of this first notice. Once show() returns, the code
            // reads changeDlog and the disposition; if hide() cleared the field meanwhile, the
            // result is reported as pending.
            changeDlog = new SettingsChanged(originalValues, currentValues,
                asyncValues, properties);
            changeDlog.show();

            if (changeDlog == null)
            {
                return CONFIRM_CHANGE_PENDING;
            }
            else
            {
                // The field is cleared so the next external change opens a fresh table instead of
                // updating this one.
                int result = changeDlog.getDisposition();
                changeDlog = null;

                return result;
            }
        }
    }

    /**
     * Dialog table display of settings changes intiniated
     * asynchronously.
     */
    private class SettingsChanged extends EasyDialog
        implements ActionListener
    {

        /**
         * Set by the button handler to one of the CONFIRM_CHANGE codes. It stays -1 if the table
         * is disposed without a button press.
         */
        private int disposition = -1;

        /**
         * Row count taken from the value arrays; updateTable requires arrays of exactly this
         * length.
         */
        private int numRows = 0;

        private JTable table = null;
        private DefaultTableModel model = null;
        private JScrollPane scroller = null;

        private JButton closeBtn = null;
        private JButton acceptBtn = null;
        private JButton rejectBtn = null;

        /**
         * Per-row flags aligned with the table rows. A row is unchanged when the current and new
         * values both equal the original, and conflicted when original, current and new all
         * differ. filterValue and prepareComponent read them at render time.
         */
        private boolean[] unchanged = null;
        private boolean[] conflicted = null;

        /**
         * Column 0 names the setting, 1 holds the original value, 2 the new stored value and 3 the
         * user's current value. updateTable, filterValue and prepareComponent address columns by
         * these numbers.
         */
        private final String[] colNames = new String[] {
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMNAMECOLUMNTITLE),
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMORIGCOLUMNTITLE),
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMNEWCOLUMNTITLE),
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMCURCOLUMNTITLE) };
        /**
         * Shown in columns 2 and 3 of unchanged rows instead of repeating the original value.
         */
        private final String unchangedText =
            i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMCELLUNCHANGED);

        public SettingsChanged(String[] originalValues, String[] currentValues,
            String[] asyncValues, String[] properties)
        {
            super(TeleconferenceSetupDialog.this,
                i18n.getString(
                StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSTITLE));
            this.setResizable(true);

            //
            // Don't let the window close button dismiss the dialog:
            //
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

            numRows = originalValues.length;

            String chairLabel = LabelProps.get(clients, "Label.moderator"); //NOI18N
            String sessionLabel = JinxLabelProps.get(clients, "Label.session"); //NOI18N
            // The template takes the moderator and session labels and is rendered as HTML. The
            // pane is non-editable, non-focusable and painted with the label background, so it
            // reads as plain message text.
            String msgString = i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSMSG,
                    new Object[] { chairLabel, sessionLabel });
            JEditorPane message = new JEditorPane("text/html", msgString); //NOI18N
            message.setEditable(false);
            message.setFocusable(false);
            message.setOpaque(false);
            message.setBackground(UIManager.getColor("Label.background"));
            Icon icon = i18n.getIcon("TeleconferenceSetupDialog.confirmChangeSettingsIcon"); //NOI18N
            JLabel iconLabel = new JLabel(icon);

            JPanel msgPane = new JPanel(new BorderLayout());
            msgPane.add(message, BorderLayout.CENTER);
            msgPane.add(iconLabel, BorderLayout.WEST);

            // Must run before the scroll pane is built, because it creates table.
            initTable(originalValues, currentValues, asyncValues, properties);

            JPanel tablePane = new JPanel(new BorderLayout());
            scroller = new JScrollPane(table);
            tablePane.add(scroller, BorderLayout.CENTER);
            tablePane.setBorder(BorderFactory.createEmptyBorder(16, 0, 16, 12));

            // Preferred height is (rowHeight + 1) × (rowCount + 3). With 7 rows and a 16-pixel row
            // height this gives 17 × 10 = 170 pixels, at a fixed preferred width of 600.
            int h = (table.getRowHeight() + 1) * (table.getRowCount() + 3);
            tablePane.setPreferredSize(new Dimension(600, h));

            // The message fills the centre, with the table below it.
            JPanel contentPane = new JPanel(new BorderLayout());
            contentPane.add(tablePane, BorderLayout.SOUTH);
            contentPane.add(msgPane, BorderLayout.CENTER);
            super.setContent(contentPane);

            String closeBtnName =
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSCLOSEBTN);
            String acceptBtnName =
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSACCEPTBTN);
            String rejectBtnName =
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSREJECTBTN);

            closeBtn = makeButton(closeBtnName);
            acceptBtn = makeButton(acceptBtnName);
            rejectBtn = makeButton(rejectBtnName);

            closeBtn.addActionListener(this);
            acceptBtn.addActionListener(this);
            rejectBtn.addActionListener(this);

            // Close is added as the default action, Reject through addCancelButton and Accept as
            // the alternate action. The window close button does nothing, so one of the three must
            // be chosen.
            addActionButton(closeBtn, true);
            addCancelButton(rejectBtn);
            addAlternateActionButton(acceptBtn);
        }

        public int getDisposition()
        {
            return disposition;
        }

        /**
         * Each button records its code before disposing the table, so getDisposition reads a
         * settled value once the table is gone.
         */
        public void actionPerformed(ActionEvent ev)
        {
            Object src = ev.getSource();

            if (src == closeBtn)
            {
                disposition = CONFIRM_CHANGE_CLOSE;
                super.dispose();
            }
            else if (src == acceptBtn)
            {
                disposition = CONFIRM_CHANGE_ACCEPT;
                super.dispose();
            }
            else if (src == rejectBtn)
            {
                disposition = CONFIRM_CHANGE_REJECT;
                super.dispose();
            }
        }

        /**
         * Update the table display of the new values from async
         * changes.
         *
         * @param values alternate values list - must be same length as
         * list of options.
         */
        public void updateTable(String[] values)
        {
            // A length mismatch throws IllegalArgumentException, so rows and values never fall out
            // of step.
            if (values.length != numRows)
            {
                throw new IllegalArgumentException(
                            "Update value list length does not match original"); //NOI18N
            }

            for (int r = 0; r < numRows; r++)
            {
                Object val = values[r];
                // Rows whose new value is unchanged, two nulls included, keep their flags and are
                // not rewritten.
                Object old = model.getValueAt(r, 2);

                if ((old == val) || ((old != null) && old.equals(val)))
                {
                    continue;
                }

                // Flags are recomputed against the original value in column 1 and the current
                // value in column 3, which stay as initTable set them. val must be non-null here,
                // since equals is called on it.
                unchanged[r] = model.getValueAt(r, 3).equals(model.getValueAt(r, 1)) &&
                    val.equals(model.getValueAt(r, 1));

                conflicted[r] = !model.getValueAt(r, 3).equals(model.getValueAt(r, 1)) &&
                    !val.equals(model.getValueAt(r, 1)) &&
                    !val.equals(model.getValueAt(r, 3));

                // Writing through the model notifies the JTable, which repaints the row under the
                // new flags.
                model.setValueAt(val, r, 2);
            }
        }

        /**
         * Build up the table with original, new, and current values
         * for each field and formatted to highlight diffs.
         *
         * @param originalValues set at startup
         *
         * @param currentValues set when asyn update was first noticed
         *
         * @param asyncValues most recently updated values
         *
         * @param properties names of associated CLient properties
         */
        private void initTable(String[] originalValues,
            String[] currentValues,
            String[] asyncValues,
            String[] properties)
        {
            // Every cell is read-only; the table only displays values.
            model = new DefaultTableModel(colNames, numRows)
                {

                    public boolean isCellEditable(int r, int c)
                    {
                        return false;
                    }

                };

            unchanged = new boolean[numRows];
            conflicted = new boolean[numRows];

            for (int r = 0; r < numRows; r++)
            {
                // Column 0 gets a localized row title from lookupTableLable; the other columns
                // take the raw values.
                model.setValueAt(
                    lookupTableLable(properties[r]), r, 0);
                model.setValueAt(originalValues[r], r, 1);
                model.setValueAt(asyncValues[r], r, 2);
                model.setValueAt(currentValues[r], r, 3);

                // Example with original PIN 1234: current 1234 and new 1234 give unchanged;
                // current 1111 and new 2222 give conflicted; current 1234 and new 2222 give
                // neither, so the row is drawn plainly.
                unchanged[r] = currentValues[r].equals(originalValues[r]) &&
                    asyncValues[r].equals(originalValues[r]);
                conflicted[r] = !currentValues[r].equals(originalValues[r]) &&
                    !asyncValues[r].equals(originalValues[r]) &&
                    !asyncValues[r].equals(currentValues[r]);
            }

            table = new JTable(model);
            // Cell selection and column reordering are off, so the renderer's fixed column numbers
            // always match what is on screen.
            table.setCellSelectionEnabled(false);
            table.getTableHeader().setReorderingAllowed(false);

            // A single renderer serves every column. filterValue may replace the text, selection
            // and focus are passed as false so no selection colouring appears, and
            // prepareComponent then applies the row's colours and font.
            TableCellRenderer renderer = new DefaultTableCellRenderer()
                {

                    public Component getTableCellRendererComponent(JTable tbl,
                    Object val, boolean s, boolean f, int r, int c)
                    {

                        Component cmp = super.getTableCellRendererComponent(
                            tbl, filterValue(r, c, val),
                            false, false, r, c);
                        prepareComponent(cmp, r, c);

                        return cmp;
                    }

                };

            Enumeration e = table.getColumnModel().getColumns();

            while (e.hasMoreElements())
            {
                TableColumn col = (TableColumn)e.nextElement();
                col.setCellRenderer(renderer);
            }
        }

        /**
         * Take steps to filter out content - such as boilerplate
         * "Unchanged" instead of same data in multiple cells.
         *
         * @param r cell row
         *
         * @param c cell column
         *
         * @param val value from default table model to be displayed
         *
         * @return filtered value
         */
        private Object filterValue(int r, int c, Object val)
        {
            // Columns 2 and 3 of an unchanged row show the placeholder text; columns 0 and 1
            // always show their own value.
            if ((c > 1) && unchanged[r])
            {
                return unchangedText;
            }

            return val;
        }

        /**
         * Rule-based italics, boldface, and color updating of the
         * cell table rendering.
         *
         * @param cmp newly drawn cell awaiting attribute rules (from
         *   the TableCellRenderer component)
         *
         * @param r cell table row
         *
         * @param c cell table column
         */
        private void prepareComponent(Component cmp, int r, int c)
        {
            // The renderer component is reused for every cell, so colours are reset first. Without
            // the reset, a yellow conflicted cell would carry over into the next cell drawn.
            cmp.setBackground(Color.WHITE);
            cmp.setForeground(Color.BLACK);

            // Rows outside the flag arrays keep the reset colours and the font the renderer set.
            if ((r >= 0) && (r < numRows))
            {
                // Conflict takes precedence over unchanged. The whole row turns bold, and the new
                // and current cells turn red on light yellow.
                if (conflicted[r])
                {
                    if (c > 1)
                    {
                        cmp.setBackground(Color.YELLOW.brighter());
                        cmp.setForeground(Color.RED);
                    }

                    cmp.setFont(cmp.getFont().deriveFont(Font.BOLD));
                }
                else if ((c > 1) && unchanged[r])
                {
                    cmp.setForeground(Color.GRAY);
                    cmp.setFont(cmp.getFont().deriveFont(Font.ITALIC));
                }
                else
                {
                    cmp.setFont(cmp.getFont().deriveFont(Font.PLAIN));
                }
            }
        }

    }

    /**
     * Maps each of the seven property names to its table row title: a phone, PIN or SIP template
     * filled with the participant, moderator or session label. Any other name gives an empty
     * title.
     */
    private String lookupTableLable(String propName)
    {
        if ("Telephony.participantTelephone".equals(propName)) //NOI18N
        {
            String label = JinxLabelProps.get(clients, "Label.Participant"); //NOI18N
            return i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMLABELPHONE,
                    new Object[] { label });
        }
        else if ("Telephony.participantPIN".equals(propName)) //NOI18N
        {
            String label = JinxLabelProps.get(clients, "Label.Participant"); //NOI18N
            return i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMLABELPIN,
                    new Object[] { label });
        }
        else if ("Telephony.moderatorTelephone".equals(propName)) //NOI18N
        {
            String label = LabelProps.get(clients, "Label.Moderator"); //NOI18N
            return i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMLABELPHONE,
                    new Object[] { label });
        }
        else if ("Telephony.moderatorPIN".equals(propName)) //NOI18N
        {
            String label = LabelProps.get(clients, "Label.Moderator"); //NOI18N
            return i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMLABELPIN,
                    new Object[] { label });
        }
        else if ("Telephony.sessionTelephone".equals(propName)) //NOI18N
        {
            String label = JinxLabelProps.get(clients, "Label.Session"); //NOI18N
            return i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMLABELPHONE,
                    new Object[] { label });
        }
        else if ("Telephony.sessionPIN".equals(propName)) //NOI18N
        {
            String label = JinxLabelProps.get(clients, "Label.Session"); //NOI18N
            return i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMLABELPIN,
                    new Object[] { label });
        }
        else if ("Telephony.sessionSIP".equals(propName)) //NOI18N
        {
            String label = JinxLabelProps.get(clients, "Label.Session"); //NOI18N
            return i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMLABELSIP,
                    new Object[] { label });
        }

        return ""; //NOI18N
    }



    /**
     * Recomputes error highlights, the modified flag, and the enabled state and text of Save and
     * Connect from the current field values. It runs after every text edit, radio change,
     * connection-state change and external update, so it must not set field text, which would
     * re-enter it through the document listener.
     */
    private void update()
    {
        // Highlights are cleared first, so only the components failing this pass end up red.
        resetErrors();
        boolean isBlank = isBlankConfig();
        boolean isValid = true;
        boolean isSessionValid = true;

        // A blank form is not validated and shows no errors; both validity flags stay true.
        // isValidConfig is still called on non-blank forms for its red marks and error line.
        if (!isBlank)
        {
            isValid = isValidConfig();
            isSessionValid = isValidSessionConfig();
        }

        // Modified when any getter differs from its stored copy. Because the getters trim, a PIN
        // field holding " 1234 " against an orig value of 1234 does not count as modified.
        boolean modified = !(
            origPartPhone.equals(getPartPhone()) &&
            origPartPin.equals(getPartPin()) &&
            origModPhone.equals(getModPhone()) &&
            origModPin.equals(getModPin()) &&
            origSessionPhone.equals(getSessionPhone()) &&
            origSessionPin.equals(getSessionPin()) &&
            origSessionSip.equals(getSessionSip()));

        setModified(modified);

        btnView.setEnabled(!isAdvanced || isSimpleConfig());
        // Save needs a change plus either a valid session setup or a blank form. The participant
        // and moderator fields are checked in full again by isValidConfig when Save is clicked.
        btnSave.setEnabled(modified && (isSessionValid || isBlank));

        if (clients != null)
        {
            // A missing connection state reads as -1 and falls to the default branch.
            int state = clients.getProperty("Telephony.connectionState", -1); //NOI18N

            switch (state)
            {
                // States 1 and 2 offer Connect, labelled Save and Connect when there are edits.
                // The button is enabled only in state 1, with a valid session setup and a
                // non-blank form.
                case 1:
                case 2:
                {
                    if (modified)
                    {
                        btnConnect.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SAVEANDCONNECTBUTTON));

                        btnConnect.setToolTipText(i18n.getString(
                                StringsProperties.TELECONFERENCESETUPDIALOG_SAVEANDCONNECTTIP));
                    }
                    else
                    {
                        btnConnect.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONNECTBUTTON));
                        btnConnect.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONNECTTIP));
                    }

                    btnConnect.setEnabled(isSessionValid && !isBlank && (state == 1));
                }
                break;

                // States 3 and 4 offer Disconnect, enabled only in state 3.
                case 3:
                case 4:
                {
                    btnConnect.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_DISCONNECTBUTTON));
                    btnConnect.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_DISCONNECTTIP));
                    btnConnect.setEnabled(state == 3);
                }
                break;

                // Any other state hides the button, and nothing in this class makes it visible
                // again.
                default:
                {
                    // as far as we're concerned we don't connect or disconnect
                    btnConnect.setVisible(false);
                }
                break;
            }
        }
    }

    /**
     * Hands the seven values to the module. In connection state 2 or 3 a warning is shown first,
     * but the values are still passed on. Note the argument order: the session SIP URI comes
     * before the session PIN.
     */
    private void saveAction()
    {
        int state = clients.getProperty("Telephony.connectionState", -1); //NOI18N

        if ((state == 3) || (state == 2))
        {
            ModalDialog.showMessageDialog(
                    this,
                    i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SAVECONNECTEDWARNING),
                    i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SAVECONNECTEDWARNINGTITLE), 
                    2);
        }
        module.setUpSessionTeleconference(getPartPhone(), getPartPin(),
            getModPhone(), getModPin(), getSessionPhone(), getSessionSip(),
            getSessionPin());
    }

    /**
     * Sets every component in highlights back to black and hides the error line. The validators
     * add components to highlights as they check them.
     */
    private void resetErrors()
    {
        for (Iterator i = highlights.iterator(); i.hasNext();)
        {
            JComponent c = (JComponent)i.next();
            c.setForeground(Color.BLACK);
        }

        lblInputErrors.setVisible(false);
    }

    /**
     * True only when all seven getter values are empty, judged in the active mode. With SIP
     * selected, text left in the disabled phone field does not count.
     */
    private boolean isBlankConfig()
    {
        return (getPartPhone().length() == 0) && (getPartPin().length() == 0) &&
            (getModPhone().length() == 0) && (getModPin().length() == 0) &&
            (getSessionPhone().length() == 0) && (getSessionPin().length() == 0) &&
            (getSessionSip().length() == 0);
    }

    /**
     * Validates the values of the active mode, marking each failing label red and showing the
     * error line when anything fails. The &= form never short-circuits, so every check runs and
     * every bad field gets marked. Passing the running result lets only the first failure write
     * its message. Example: a bad participant phone and a bad moderator PIN turn both labels red,
     * and the error line shows the phone message.
     */
    private boolean isValidConfig()
    {
        String partPhone = getPartPhone();
        String partPin = getPartPin();
        String modPhone = getModPhone();
        String modPin = getModPin();
        String sessionPhone = getSessionPhone();
        String sessionPin = getSessionPin();
        String sessionSip = getSessionSip();

        boolean isValidated = true;

        if (!isAdvanced)
        {
// In simple config mode,
// - use the participant phone number as configured default.
// - use moderator PIN and participant PIN

            isValidated &= isValidPhone(partPhone, false, lblPhoneBasic, isValidated, true);
            isValidated &= isValidPin(partPin, lblPartPinBasic, isValidated);
            isValidated &= isValidPin(modPin, lblModPinBasic, isValidated);
        }
        else
        {
// In advanced config mode, we'll use the moderator and participant phone/PIN fields as configured

// use moderator/participant phone as specified - maybe empty
            isValidated &= isValidPhone(partPhone, true, lblPartPhoneAdv, isValidated, false);
            isValidated &= isValidPin(partPin, lblPartPinAdv, isValidated);

            // Moderator and participant phones in advanced mode get blankOK true and isFormatted
            // false, so they go only through checkTelephonyNumberIsATelephoneNumber.
            isValidated &= isValidPhone(modPhone, true, lblModPhoneAdv, isValidated, false);
            isValidated &= isValidPin(modPin, lblModPinAdv, isValidated);

            // Validate session URI or telephone number and PIN:
            if (useSessionSip())
            {
                // Only the chosen session option is validated, and the other radio is forced back
                // to black.
                isValidated &= isValidSipUri(sessionSip, rdoSessionSipAdv, isValidated);
                isValidated &= isValidPin(sessionPin, lblSessionPinAdv, isValidated);
                rdoSessionPhoneAdv.setForeground(Color.BLACK);
            }
            else
            {
                // The session phone may not be blank. validateScheme 1 applies the format check;
                // any other value applies only the character check.
                isValidated &= isValidPhone(sessionPhone, false, rdoSessionPhoneAdv, isValidated, validateScheme == 1);
                isValidated &= isValidPin(sessionPin, lblSessionPinAdv, isValidated);
                rdoSessionSipAdv.setForeground(Color.BLACK);
            }
        }

        lblInputErrors.setVisible(!isValidated);

        return isValidated;
    }

    /**
     * Checks only the session SIP URI or phone and the session PIN. It passes false as the running
     * result, so it can mark labels red but never writes the error text. update() relies on it
     * alone to enable Save and Connect; in simple mode the getters supply the shared phone and the
     * participant PIN.
     */
    private boolean isValidSessionConfig()
    {
        String sessionPhone = getSessionPhone();
        String sessionPin = getSessionPin();
        String sessionSip = getSessionSip();

        boolean isValidated = true;

        // Validate session URI or telephone number and PIN:
        if (useSessionSip())
        {
            isValidated &= isValidSipUri(sessionSip, rdoSessionSipAdv, false);
            isValidated &= isValidPin(sessionPin, lblSessionPinAdv, false);
            rdoSessionPhoneAdv.setForeground(Color.BLACK);
        }
        else
        {
            isValidated &= isValidPhone(sessionPhone, false, rdoSessionPhoneAdv, false, validateScheme == 1);
            isValidated &= isValidPin(sessionPin, lblSessionPinAdv, false);
            rdoSessionSipAdv.setForeground(Color.BLACK);
        }

        return isValidated;
    }

    /**
     * Records the component in highlights, then tests the value. With isFormatted,
     * TelephonyUtils.isStringATelephoneNumber receives the inverse of blankOK; otherwise the value
     * must be non-empty, unless blankOK, and must pass checkTelephonyNumberIsATelephoneNumber. On
     * failure the component turns red, and the matching message is written only if no earlier
     * check failed.
     */
    private boolean isValidPhone(String value, boolean blankOK, JComponent highlight,
            boolean isValidated, boolean isFormatted)
    {
        if (!highlights.contains(highlight))
        {
            highlights.add(highlight);
        }

        String errString = null;
        if (isFormatted)
        {
            if (TelephonyUtils.isStringATelephoneNumber(value, !blankOK)) {
                return true;
            }
            errString = i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_TELEPHONEFORMATERROR);
        }
        else
        {
            // && binds tighter than ||, so this reads blankOK, or a non-null non-empty value,
            // followed by the character check.
            if (((blankOK) || (value != null) && !value.equals("")) &&  //NOI18N
        		    TelephonyUtils.checkTelephonyNumberIsATelephoneNumber(value)) {
                return true;
            }
            errString = i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_TELEPHONECHARACTERERROR);
        }
        highlight.setForeground(Color.RED);
        if (isValidated)
        {
            lblInputErrors.setText(errString);
        }
        return false;
    }

    /**
     * Same pattern for PINs, using TelephonyUtils.isStringAPin and the PIN format message.
     */
    private boolean isValidPin(String value, JComponent highlight, boolean isValidated)
    {
        if (!highlights.contains(highlight))
        {
            highlights.add(highlight);
        }

        if (TelephonyUtils.isStringAPin(value))
        {
            return true;
        }

        highlight.setForeground(Color.RED);

        if (isValidated)
        {
            lblInputErrors.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_PINFORMATERROR));
        }

        return false;
    }

    /**
     * Same pattern for SIP URIs, using TelephonyUtils.isStringAValidSipURI and the SIP format
     * message.
     */
    private boolean isValidSipUri(String value, JComponent highlight, boolean isValidated)
     {
        if (!highlights.contains(highlight))
        {
            highlights.add(highlight);
        }

        if (TelephonyUtils.isStringAValidSipURI(value))
        {
            return true;
        }

        highlight.setForeground(Color.RED);

        if (isValidated)
        {
            lblInputErrors.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SIPURIFORMATERROR));
        }

        return false;
    }

    /**
     * Registers the listener on each of the seven configuration properties; a null client list or
     * null listener is ignored. It must name the same properties as
     * removeConfigurationChangeListener, or dispose would leave a registration behind.
     */
    private void addConfigurationChangeListener(PropertyChangeListener l)
    {
        if (clients == null)
        {
            return; // nothing to listen to
        }

        if (l == null)
        {
            return; // add nothing
        }

        clients.addPropertyChangeListener("Telephony.participantTelephone", l); //NOI18N
        clients.addPropertyChangeListener("Telephony.participantPIN", l); //NOI18N
        clients.addPropertyChangeListener("Telephony.moderatorTelephone", l); //NOI18N
        clients.addPropertyChangeListener("Telephony.moderatorPIN", l); //NOI18N
        clients.addPropertyChangeListener("Telephony.sessionTelephone", l); //NOI18N
        clients.addPropertyChangeListener("Telephony.sessionSIP", l); //NOI18N
        clients.addPropertyChangeListener("Telephony.sessionPIN", l); //NOI18N
    }

    /**
     * Mirror of addConfigurationChangeListener, called from dispose.
     */
    private void removeConfigurationChangeListener(PropertyChangeListener l)
    {
        if (clients == null)
        {
            return; // nothing to listen to
        }

        if (l == null)
        {
            return; // remove nothing
        }

        clients.removePropertyChangeListener("Telephony.participantTelephone", l); //NOI18N
        clients.removePropertyChangeListener("Telephony.participantPIN", l); //NOI18N
        clients.removePropertyChangeListener("Telephony.moderatorTelephone", l); //NOI18N
        clients.removePropertyChangeListener("Telephony.moderatorPIN", l); //NOI18N
        clients.removePropertyChangeListener("Telephony.sessionTelephone", l); //NOI18N
        clients.removePropertyChangeListener("Telephony.sessionSIP", l); //NOI18N
        clients.removePropertyChangeListener("Telephony.sessionPIN", l); //NOI18N
    }

    /**
     * Update the client state information.
     *
     * @param evt the event to process
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        String propName = evt.getPropertyName();

        // PropertyChangeEvent allows a null name for an unspecified change; such events are
        // ignored here.
        if (propName == null)
        {
            return;
        }

        if (propName.equals("Telephony.accruedTime")) //NOI18N
        {
            setAccumulatedTime();
        }
        else if (propName.equals("Telephony.connectionState")) //NOI18N
        {
            // A connection-state change affects only the Connect button and the Save checks, and
            // update() recomputes both.
            update();
        }
    }

    /**
     * Null becomes the empty string, so everything built on the getters can compare values without
     * null checks.
     */
    private static String trim(String str)
    {
        if (str == null)
        {
            return ""; //NOI18N
        }

        return str.trim();
    }

    /**
     * Reads the current values. A selected SIP option alone rules out the simple card, which has
     * no SIP field.
     */
    private boolean isSimpleConfig()
    {
        String pPhone = getPartPhone();
        String mPhone = getModPhone();
        String sPhone = getSessionPhone();
        String pPin = getPartPin();
        String mPin = getModPin();
        String sPin = getSessionPin();
        String sSip = getSessionSip();

        if (useSessionSip())
        {
            return false;
        }

        return isSimpleConfig(pPhone, pPin, mPhone, mPin, sPhone, sSip,
                              sPin);
    }

    /**
     * Tests whether seven values fit the simple card. There, per the getters, one phone field
     * stands for the participant, moderator and session phone, and one PIN field for the
     * participant and session PIN. Each failing check returns false.
     */
    private boolean isSimpleConfig(String pPhone, String pPin, String mPhone, String mPin,
        String sPhone, String sSip, String sPin)
    {
// check that we can display session phone
        if (sSip.length() > 0)
        {
            return false;
        }

// session phone is the same as participant phone
        if (!pPhone.equals(sPhone))
        {
            return false;
        }

// moderator phone is blank or the same as participant phone
        if (!(mPhone.equals(pPhone) || (mPhone.length() == 0)))
        {
            return false;
        }

// make sure participant and session PINs are the same
        if (!pPin.equals(sPin))
        {
            return false;
        }

// simple mode is not used
        return false;
    }

    // Ensure that focus cannot move to disabled simple controls or vice-versa:
    private class LocalFocusTraversalPolicy
    extends ContainerOrderFocusTraversalPolicy
    {
        /**
         * Refuses components the base policy refuses, components that are not input controls, and
         * any component inside the card that isAdvanced marks as inactive. isAdvanced is read on
         * every call, so the policy follows view changes without being rebuilt.
         */
        protected boolean accept(Component cmp)
        {
            if (!super.accept(cmp))
            {
                return false;
            }
            if (!isControl(cmp))
            {
                return false;
            }
            if (isAdvanced)
            {
                if(simplePanel.isAncestorOf(cmp))
                {
                    return false;
                }
            }
            else
            {
                if(advancedPanel.isAncestorOf(cmp))
                {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Buttons, radio buttons included, as well as sliders, spinners and text components count
         * as controls; labels and panels do not.
         */
        private boolean isControl(Component cmp)
        {
            if(cmp instanceof AbstractButton)
            {
                return true;
            }
            if(cmp instanceof JSlider)
            {
                return true;
            }
            if(cmp instanceof JSpinner)
            {
                return true;
            }
            if(cmp instanceof JTextComponent)
            {
                return true;
            }
            return false;
        }
    }
}
