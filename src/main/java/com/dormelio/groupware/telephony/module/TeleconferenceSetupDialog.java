/*
 * Modal Swing dialog for editing the telephony settings kept as Telephony properties on the client
 * list: participant and moderator phone and PIN, and a session phone or SIP URI with a PIN. The
 * constructor builds the form, then copies the stored values into both the orig fields and the
 * text fields, and finally calls update(). update() revalidates after every edit, sets the
 * modified flag and enables Save and Connect. Save and Connect hand the trimmed values to the
 * module, and connecting or disconnecting goes through the controller. When the stored properties
 * change while the dialog is visible, a short timer runs asyncUpdate(), which opens the nested
 * SettingsChanged table so the user can close, accept or reject the new values. dispose() removes
 * every listener the dialog added to the client list.
 */
package com.dormelio.groupware.telephony.module;

import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.imps.module.BrandingAPI;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.component.LabeledBorder;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxServerProps;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.TelephonyUtils;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.log.LogSupport;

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
import javax.swing.JDialog;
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
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

/**
 * Dialog that is used to set or change the teleconferencing settings.
 */
public class TeleconferenceSetupDialog extends EasyDialog implements ActionListener, PropertyChangeListener {
    /**
     * Key of the only card in the CardLayout of configPanel; that card holds advancedPanel.
     */
    private static final String ADVANCED_VIEW = "advanced";
    /**
     * Results of the change confirmation. CLOSE makes asyncUpdate hide and dispose this dialog.
     * ACCEPT copies the new stored values into the fields. REJECT keeps what the user typed.
     * PENDING is never set by a button; asyncConfirmation returns it when a confirmation is
     * already open or when hide() cut one short.
     */
    private static final int CONFIRM_CHANGE_CLOSE = 1;
    private static final int CONFIRM_CHANGE_REJECT = 2;
    private static final int CONFIRM_CHANGE_ACCEPT = 3;
    private static final int CONFIRM_CHANGE_PENDING = 999;

    private I18n i18n = I18n.create(this);
    /**
     * Looked up through imps in the constructor and may be null; in that case the connect button
     * gets no initial text and is never added to the dialog.
     */
    private TelephonyAPI telephonyAPI = null;
    /**
     * Read from the branding service in jbInit; the help button is added only when this is
     * non-null.
     */
    private String helpURL = null;

    private Client theClient;
    private ClientList clients;

    private TelephonyConnectionController controller;
    private TelephonyModule module;

    /**
     * Fires asyncUpdate after a stored setting changes; it is cancelled in dispose().
     */
    private LightweightTimer configChangeTimer;
    private PropertyChangeListener configChangeListener;

    /**
     * Read from Telephony.numberValidation, default 1. Only the value 1 turns on the full format
     * check for the session phone; any other value uses the character check.
     */
    private int validateScheme = 1;

    /**
     * Last known stored values of the seven settings. They are the baseline both for the modified
     * flag and for spotting changes made elsewhere. setTeleconferenceData fills them and
     * asyncUpdate replaces them. update() calls equals on them, so they must be set before the
     * first update().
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
    private JButton btnHelp;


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
     * Every component ever passed to a validator, so that resetErrors can turn all of them black
     * before the next round of checks marks failures red again.
     */
    private HashSet highlights = new HashSet();

    private JLabel lblAccumulatedTime = new JLabel();
    /**
     * Shows the text of the first failed check; it is visible only while validation fails.
     */
    private JLabel lblInputErrors = new JLabel();

    private JPanel configPanel;
    private JPanel msgPanel;
    private JPanel finalPanel;
    private CardLayout view;

    private DocumentListener docListener;
    private ItemListener itemListener;

    /**
     * The change confirmation while it is open, else null. asyncConfirmation uses it to detect a
     * pending confirmation, and hide() disposes and clears it.
     */
    private SettingsChanged changeDlog = null;

    private Imps imps;

    /**
     * Constructor
     *
     * @param owner      The parent frame
     * @param title      The dialog's title
     * @param theClient  class for Client
     * @param controller for TelephonyConnectionController
     */
    public TeleconferenceSetupDialog(Component owner, String title,
                                     Client theClient, TelephonyConnectionController controller,
                                     TelephonyModule module, Imps imps) {
        super(owner, title, true);

        this.imps = imps;
        telephonyAPI = this.imps.findBest(TelephonyAPI.class);

        this.theClient = theClient;
        this.controller = controller;
        this.module = module;
        this.clients = theClient.getClientList();

        // The order matters here: clients must be set before jbInit, because jbInit reads labels
        // from it and registers this dialog as a listener on it.
        this.validateScheme = clients.getProperty("Telephony.numberValidation", 1);
        jbInit();

        // Runs when the timer fires. It skips the check while the dialog is not visible, so a
        // change that arrives before show or after hide opens no confirmation.
        Runnable configTimerAction = new Runnable() {
            public void run() {
                if (isVisible()) {
                    asyncUpdate();
                }
            }
        };
        this.configChangeTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, configTimerAction);
        // Any change to one of the seven stored settings schedules the timer to fire 50 ms later,
        // so asyncUpdate runs from the timer in its Swing context rather than inside the property
        // event.
        configChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent ev) {
                configChangeTimer.scheduleIn(50L);
            }
        };
        addConfigurationChangeListener(configChangeListener);

        // Limits keyboard focus to real controls; see LocalFocusTraversalPolicy.
        setFocusTraversalPolicy(new LocalFocusTraversalPolicy());

        // Must run before update(), because update() compares the orig fields with the field
        // contents.
        setTeleconferenceData();

        // Sets the dialog to proper state.
        update();
    }

    /**
     * Builds the buttons, the grid of fields, the status box and the listeners, and puts them into
     * the dialog. The constructor calls it once, after clients is set and before the fields are
     * filled.
     */
    private void jbInit() {
        BrandingAPI brandingAPI = imps.findBest(BrandingAPI.class);
        if (brandingAPI != null) {
            this.helpURL = brandingAPI.getBrandingString("telephony.telephonyConfigURL");
        }

        // Cancel is registered as the dialog's cancel button and Save as the default action
        // button. Connect and Help join only as passive components, and only when the telephony
        // service or the help URL exists.
        btnCancel = makeButton(0);
        btnCancel.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CANCELBUTTON));
        btnCancel.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CANCELTIP));

        btnSave = makeButton(1);
        btnSave.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SAVEBUTTON));
        btnSave.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SAVETIP));

        // The first label comes from telephonyAPI.isConnected(). update() then replaces the text,
        // tip and enabled state based on Telephony.connectionState.
        btnConnect = new JButton();
        if (telephonyAPI != null) {
            if (telephonyAPI.isConnected()) {
                btnConnect.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_DISCONNECTBUTTON));
                btnConnect.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_DISCONNECTTIP));
            } else {
                btnConnect.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONNECTBUTTON));
                btnConnect.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONNECTTIP));
            }
        }

        btnHelp = new JButton();
        btnHelp.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_HELPBUTTON));
        btnHelp.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_HELPTIP));

        addCancelButton(btnCancel);
        addActionButton(btnSave, true);
        if (telephonyAPI != null) {
            addPassiveComponent(btnConnect);
        }
        if (helpURL != null) {
            addPassiveComponent(btnHelp);
        }

        // All four buttons report to actionPerformed, which tells them apart by comparing the
        // event source.
        btnConnect.addActionListener(this);
        btnCancel.addActionListener(this);
        btnSave.addActionListener(this);
        btnHelp.addActionListener(this);

        // Any insert, removal or change in any of the seven text fields runs update(), so
        // validation marks, the modified flag and the button states follow each keystroke.
        docListener = new DocumentListener() {
            public void removeUpdate(DocumentEvent e) {
                update();
            }

            public void changedUpdate(DocumentEvent e) {
                update();
            }

            public void insertUpdate(DocumentEvent e) {
                update();
            }
        };

        // Labels come from the server and label properties and are filled into tool tips,
        // accessible names and headings. The capitalized keys feed the three section headings, and
        // the lower-case keys feed the sentences in the tips.
        String partLabel = JinxServerProps.get(clients, "Label.participants");
        String part1Label = JinxServerProps.get(clients, "Label.participant");
        String partTitleLabel = JinxServerProps.get(clients, "Label.Participant");
        String chairLabel = LabelProps.get(clients, "Label.moderators");
        String chairTitleLabel = LabelProps.get(clients, "Label.Moderator");
        String sessionLabel = JinxServerProps.get(clients, "Label.session");
        String sessionTitleLabel = JinxServerProps.get(clients, "Label.Session");

        // Links each label to its text field for accessibility tools.
        lblPartPhoneAdv.setLabelFor(txtPartPhoneAdv);
        lblPartPinAdv.setLabelFor(txtPartPinAdv);
        lblModPhoneAdv.setLabelFor(txtModPhoneAdv);
        lblModPinAdv.setLabelFor(txtModPinAdv);


        txtPartPhoneAdv.getDocument().addDocumentListener(docListener);
        txtPartPinAdv.getDocument().addDocumentListener(docListener);
        txtModPhoneAdv.getDocument().addDocumentListener(docListener);
        txtModPinAdv.getDocument().addDocumentListener(docListener);
        txtSessionPhoneAdv.getDocument().addDocumentListener(docListener);
        txtSessionPinAdv.getDocument().addDocumentListener(docListener);
        txtSessionSipAdv.getDocument().addDocumentListener(docListener);

        // Advanced panel setup
        GridBagConstraints constraints = null;
        //   Part advanced controls
        txtPartPhoneAdv.setToolTipText(
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_PARTTELEPHONETOOLTIP, new Object[]{partLabel}));
        txtPartPhoneAdv.getAccessibleContext().setAccessibleName(
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_PARTICIPANTTELEPHONE, new Object[]{partLabel}));
        txtModPhoneAdv.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_MODTELEPHONETOOLTIP,
                new Object[]{chairLabel, part1Label}));
        txtModPhoneAdv.getAccessibleContext().setAccessibleName(
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_MODERATORTELEPHONE, new Object[]{chairLabel}));
        txtPartPinAdv.setToolTipText(
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_PARTPINTOOLTIP, new Object[]{partLabel}));
        txtPartPinAdv.getAccessibleContext().setAccessibleName(
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_PARTICIPANTPIN, new Object[]{partLabel}));
        txtModPinAdv.setToolTipText(
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_MODPINTOOLTIP, new Object[]{chairLabel}));
        txtModPinAdv.getAccessibleContext().setAccessibleName(
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_MODERATORPIN, new Object[]{chairLabel}));

        //   Session advanced controls
        rdoSessionPhoneAdv.setToolTipText(
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESTELERDOBTNTOOLTIP,
                        new Object[]{sessionLabel}));
        rdoSessionSipAdv.setToolTipText(
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESSIPRDOBTNTOOLTIP,
                        new Object[]{sessionLabel}));
        txtSessionPhoneAdv.setToolTipText(
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESTELETXTFIELDTOOLTIP,
                        new Object[]{sessionLabel}));
        txtSessionPhoneAdv.getAccessibleContext().setAccessibleName(
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESSIONTELACCESSIBLENAME, new Object[]{sessionLabel}));
        txtSessionSipAdv.setToolTipText(
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESSIPTXTFIELDTOOLTIP,
                        new Object[]{sessionLabel}));
        txtSessionSipAdv.getAccessibleContext().setAccessibleName(
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESSIONSIPACCESSIBLENAME, new Object[]{sessionLabel}));
        txtSessionPinAdv.setToolTipText(
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESPINTXTFIELDTOOLTIP,
                        new Object[]{sessionLabel}));
        txtSessionPinAdv.getAccessibleContext().setAccessibleName(
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESSIONPINACCESSIBLENAME, new Object[]{sessionLabel}));

        // Grid plan: row 0 holds the participant heading and row 1 the participant phone and PIN.
        // Rows 3 and 4 hold the moderator heading and fields, and rows 6 to 8 the session part.
        // Headings start at column 0 and span four columns, and each label-and-field pair fills
        // columns 1 to 4.
        constraints = new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 10, 0, 10), 0, 0);
        advancedPanel.add(
                new JLabel(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_PARTICIPANTADVANCEDLABEL,
                        new Object[]{partTitleLabel})), constraints);

        constraints = new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 10, 5), 0, 0);
        lblPartPhoneAdv.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_ADVANCEDTELEPHONELABEL));
        advancedPanel.add(lblPartPhoneAdv, constraints);

        constraints = new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 10, 5), 0, 0);
        advancedPanel.add(txtPartPhoneAdv, constraints);

        constraints = new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 10, 5), 0, 0);
        lblPartPinAdv.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_ADVANCEDPINLABEL));
        advancedPanel.add(lblPartPinAdv, constraints);

        constraints = new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 10, 15), 0, 0);
        advancedPanel.add(txtPartPinAdv, constraints);

        constraints = new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0);
        advancedPanel.add(
                new JLabel(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_MODERATORADVANCEDLABEL,
                        new Object[]{chairTitleLabel})), constraints);

        constraints = new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 10, 5), 0, 0);
        lblModPhoneAdv.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_ADVANCEDTELEPHONELABEL));
        advancedPanel.add(lblModPhoneAdv, constraints);

        constraints = new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 10, 5), 0, 0);
        advancedPanel.add(txtModPhoneAdv, constraints);

        constraints = new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 10, 5), 0, 0);
        lblModPinAdv.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_ADVANCEDPINLABEL));
        advancedPanel.add(lblModPinAdv, constraints);

        constraints = new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 10, 15), 0, 0);
        advancedPanel.add(txtModPinAdv, constraints);

        constraints = new GridBagConstraints(0, 6, 4, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0);
        advancedPanel.add(
                new JLabel(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESSIONADVANCEDLABEL,
                        new Object[]{sessionTitleLabel})), constraints);

        // The two radio buttons start at column 0 and span two columns; they act as labels for the
        // text fields in column 2 on rows 7 and 8.
        constraints = new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0);
        rdoSessionPhoneAdv.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_ADVANCEDTELEPHONELABEL));
        advancedPanel.add(rdoSessionPhoneAdv, constraints);

        constraints = new GridBagConstraints(0, 8, 2, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 10, 0), 0, 0);
        rdoSessionSipAdv.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SESSIONADVANCEDSIPLABEL));
        advancedPanel.add(rdoSessionSipAdv, constraints);

        constraints = new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0);
        advancedPanel.add(txtSessionPhoneAdv, constraints);

        constraints = new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 10, 0), 0, 0);
        advancedPanel.add(txtSessionSipAdv, constraints);

        // The session PIN label and field span rows 7 and 8, so one PIN sits beside both the phone
        // choice and the SIP choice.
        constraints = new GridBagConstraints(3, 7, 1, 2, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0);
        lblSessionPinAdv.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_ADVANCEDPINLABEL));
        advancedPanel.add(lblSessionPinAdv, constraints);

        constraints = new GridBagConstraints(4, 7, 1, 2, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 0), 0, 0);
        advancedPanel.add(txtSessionPinAdv, constraints);

        // The group lets only one of phone or SIP be selected, and setTeleconferenceData always
        // selects one. The session getters return "" for the choice that is not selected.
        ButtonGroup bg = new ButtonGroup();
        bg.add(rdoSessionPhoneAdv);
        bg.add(rdoSessionSipAdv);
        // The radio buttons match no branch in actionPerformed; the item listener below reacts to
        // them.
        rdoSessionPhoneAdv.addActionListener(this);
        rdoSessionSipAdv.addActionListener(this);
        // Runs on every selection change. It enables only the field of the chosen kind and moves
        // focus there. It then revalidates, because getSessionPhone and getSessionSip now return
        // different values.
        itemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                boolean useSip = rdoSessionSipAdv.isSelected();
                txtSessionPhoneAdv.setEnabled(!useSip);
                txtSessionSipAdv.setEnabled(useSip);
                if (useSip) {
                    txtSessionSipAdv.requestFocusInWindow();
                } else {
                    txtSessionPhoneAdv.requestFocusInWindow();
                }
                update();
            }
        };
        rdoSessionPhoneAdv.addItemListener(itemListener);
        rdoSessionSipAdv.addItemListener(itemListener);

        // Status box with two rows: the accrued time, and the red error line.
        msgPanel = new JPanel(new GridLayout(2, 1, 10, 10));
        msgPanel.setBorder(new LabeledBorder(null, i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_STATUSLABEL)));
        msgPanel.add(lblAccumulatedTime);
        msgPanel.add(lblInputErrors);
        lblInputErrors.setForeground(Color.RED);
        lblInputErrors.setVisible(true);

        // Layout of finalPanel:
        //            [configPanel]
        //            [msgPanel]

        view = new CardLayout();
        // Only one card is ever added, so advancedPanel is always the card shown.
        configPanel = new JPanel(view);
        configPanel.setBorder(new LabeledBorder(null, i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIGLABEL)));

        configPanel.add(advancedPanel, ADVANCED_VIEW);

        finalPanel = new JPanel(new BorderLayout());
        finalPanel.add(configPanel, BorderLayout.CENTER);
        finalPanel.add(msgPanel, BorderLayout.SOUTH);

        setContent(finalPanel);

        // The window's close box goes through doCancel, so the unsaved-changes prompt also appears
        // when the window is closed that way.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                doCancel();
            }
        });

        // The dialog also tracks accrued time and connection state; dispose() removes both
        // listeners.
        clients.addPropertyChangeListener("Telephony.accruedTime", this);
        clients.addPropertyChangeListener("Telephony.connectionState", this);
    }


    /**
     * Sets up the teleconference settings from the database into the GUI.
     */
    private void setTeleconferenceData() {
        // Missing properties read as "", so none of the orig fields is null after this block.
        if (clients != null) {
            // Prefill the dialog with the currently configured resources (if any).
            origModPhone = clients.getProperty("Telephony.moderatorTelephone", "");
            origModPin = clients.getProperty("Telephony.moderatorPIN", "");
            origPartPhone = clients.getProperty("Telephony.participantTelephone", "");
            origPartPin = clients.getProperty("Telephony.participantPIN", "");
            origSessionPhone = clients.getProperty("Telephony.sessionTelephone", "");
            origSessionPin = clients.getProperty("Telephony.sessionPIN", "");
            origSessionSip = clients.getProperty("Telephony.sessionSIP", "");


            txtPartPhoneAdv.setText(origPartPhone);
            txtPartPinAdv.setText(origPartPin);
            txtModPhoneAdv.setText(origModPhone);
            txtModPinAdv.setText(origModPin);

            // A non-empty stored SIP URI selects SIP mode and leaves the phone field empty.
            // Otherwise phone mode is chosen, even when the stored phone is also empty. Selecting
            // a radio button fires the item listener, which enables the matching field.
            if (origSessionSip.length() > 0) {
                txtSessionSipAdv.setText(origSessionSip);
                rdoSessionSipAdv.setSelected(true);
                txtSessionPinAdv.setText(origSessionPin);
            } else {
                txtSessionPhoneAdv.setText(origSessionPhone);
                txtSessionPinAdv.setText(origSessionPin);
                rdoSessionPhoneAdv.setSelected(true);
            }
        }
        // The error line is hidden at first; the constructor's update() shows it again if the
        // prefilled values fail validation.
        setAccumulatedTime();
        lblInputErrors.setVisible(false);

    }

    /**
     * Display the time used and time remaining (if the latter applies) for this conference.
     */
    private void setAccumulatedTime() {
        // Fetches the list again from theClient into a local that hides the field of the same
        // name.
        ClientList clients = theClient.getClientList();
        if (clients != null) {
            // Both values are cast to Integer. A null limit or a limit of -1 selects the message
            // with the accrued time only. For example, accrued 12 with limit 60 gives the message
            // with both numbers, while accrued 12 with limit -1 gives the message with 12 alone.
            Integer timeLimit = (Integer) clients.getProperty("Telephony.timeLimit");
            Integer accruedTime = (Integer) clients.getProperty("Telephony.accruedTime");
            String timeMsg;
            if (timeLimit != null && timeLimit.intValue() != -1) {
                timeMsg =
                        i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_TELECONFERENCEACCRUEDTIMELIMIT,
                                new Object[]{accruedTime, timeLimit});
            } else {
                timeMsg =
                        i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_TELECONFERENCEACCRUEDTIME,
                                new Object[]{accruedTime});
            }
            lblAccumulatedTime.setText(timeMsg);
            lblAccumulatedTime.setVisible(true);
        } else {
            lblAccumulatedTime.setVisible(false);
        }
    }

    /**
     * @return String with participant telephone number
     */
    private String getPartPhone() {
        // Each field getter trims the text, so spaces around an entry never count as a change and
        // never reach validation or the module.
        return trim(txtPartPhoneAdv.getText());
    }


    /**
     * @return String with participant PIN number
     */
    private String getPartPin() {
        return trim(txtPartPinAdv.getText());
    }


    /**
     * @return String with moderator telephone number
     */
    private String getModPhone() {
        return trim(txtModPhoneAdv.getText());
    }


    /**
     * @return String with moderator PIN number
     */
    private String getModPin() {
        return trim(txtModPinAdv.getText());
    }


    /**
     * @return String with session telephone number
     */
    private String getSessionPhone() {
        // Returns "" while SIP is chosen, so a phone number left in the disabled field is not
        // validated, compared or saved. getSessionSip does the same for the SIP field.
        if (rdoSessionPhoneAdv.isSelected()) {
            return trim(txtSessionPhoneAdv.getText());
        }
        return "";
    }


    /**
     * @return String with session PIN number
     */
    private String getSessionPin() {
        return trim(txtSessionPinAdv.getText());
    }

    private String getSessionSip() {
        if (rdoSessionSipAdv.isSelected()) {
            return trim(txtSessionSipAdv.getText());
        }
        return "";
    }

    /**
     * The selected radio button decides which session field validation and saving use.
     */
    private boolean useSessionSip() {
        return rdoSessionSipAdv.isSelected();
    }

    /**
     * Processes the component action events.
     * Handles the actions that take place when any of the buttons are pressed.
     *
     * @param e The event.
     */
    public void actionPerformed(ActionEvent e) {
        // Save, Connect/Disconnect, Cancel and Help each lead down a separate path. Only a
        // successful save and a successful connect close the dialog themselves.
        Object src = e.getSource();
        if (src == btnCancel) {
            doCancel();

        } else if (e.getSource() == btnSave) {
            // Save goes ahead when every field is empty or when all checks pass, so a blank form
            // is saved as seven empty values. On failure isValidConfig has already shown the first
            // error, and the dialog stays open.
            if (!(isBlankConfig() || isValidConfig())) {
                // invalid stuff
                return;
            }
            saveAction();
            dispose();

        } else if (src == btnConnect) {
            // When connected, it disconnects only after the user confirms, and the dialog stays
            // open. Otherwise it validates, saves, asks the controller to connect, and then
            // closes.
            if (telephonyAPI.isConnected()) {
                ConnectionDialogs dialog = new ConnectionDialogs();
                if (dialog.showConfirmDisconnectDialog(getOwner(), clients)) {
                    controller.disconnect();
                }
            } else {
                if (!isValidConfig()) {
                    //bad config
                    return;
                }
                saveAction();

                controller.connect();
                dispose();
            }
        } else if (src == btnHelp) {
            // If opening the help page throws IOException, the error is logged and the dialog
            // stays open.
            try {
                BrowserUtil.gotoURL(helpURL);
            } catch (IOException ex) {
                LogSupport.exception(this, "helpSupport_actionPerformed", ex, true);
            }
        }
    }

    /**
     * Closes the dialog.
     * If the settings were modified, asks the user to confirm discarding the changes first.
     */
    private void doCancel() {
        // With no changes the dialog closes at once. With changes, an answer of 2 from the
        // confirmation keeps it open; any other answer closes it.
        if (isModified()) {
            int answer = ModalDialog.showConfirmDialog(this,
                    i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CANCELMODIFIEDMSG),
                    i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CANCELMODIFIEDTITLE),
                    2);
            if (answer == 2) {
                // User doesn't want to quit dialog, close the cancel dialog.
                return;
            }
        }
        dispose();
    }

    /**
     * Removes every listener this dialog placed on the client list and cancels the timer, so no
     * property event or pending timer run reaches a disposed dialog.
     */
    public void dispose() {
        removeConfigurationChangeListener(configChangeListener);
        configChangeTimer.cancel();

        clients.removePropertyChangeListener("Telephony.connectionState", this);
        clients.removePropertyChangeListener("Telephony.accruedTime", this);
        super.dispose();
    }

    /**
     * Disposing and clearing an open confirmation here lets asyncConfirmation see, once its show()
     * returns, that the confirmation was cut short; it then returns PENDING and asyncUpdate does
     * nothing.
     */
    public void hide() {
        try {
            if (changeDlog != null) {
                changeDlog.dispose();
            }
        } finally {
            changeDlog = null;
            super.hide();
        }
    }

    /**
     * Compares the stored settings with the orig baseline. On a difference it moves the baseline
     * to the new stored values and asks the user what to do. Depending on the answer it closes the
     * dialog, loads the new values into the fields, or keeps the user's entries.
     */
    private void asyncUpdate() {
        if (clients == null) {
            return;
        }

        // Get asynchronously updated property values.
        String asyncPartPhone = clients.getProperty("Telephony.participantTelephone", "");
        String asyncPartPin = clients.getProperty("Telephony.participantPIN", "");
        String asyncModPhone = clients.getProperty("Telephony.moderatorTelephone", "");
        String asyncModPin = clients.getProperty("Telephony.moderatorPIN", "");
        String asyncSessionPhone = clients.getProperty("Telephony.sessionTelephone", "");
        String asyncSessionPin = clients.getProperty("Telephony.sessionPIN", "");
        String asyncSessionSip = clients.getProperty("Telephony.sessionSIP", "");

        // Get the current (editable) values.
        String curPartPhone = getPartPhone();
        String curPartPin = getPartPin();
        String curModPhone = getModPhone();
        String curModPin = getModPin();
        String curSessionPhone = getSessionPhone();
        String curSessionPin = getSessionPin();
        String curSessionSip = getSessionSip();

        // Only stored values compared with the baseline decide whether anything changed; the
        // user's own edits never open the confirmation. For example, with orig participant phone
        // "100", stored "100" and field "200" there is no change, but stored "300" is one.
        boolean changed = false;
        if (!origPartPhone.equals(asyncPartPhone)) {
            changed = true;
        } else if (!origPartPin.equals(asyncPartPin)) {
            changed = true;
        } else if (!origModPhone.equals(asyncModPhone)) {
            changed = true;
        } else if (!origModPin.equals(asyncModPin)) {
            changed = true;
        } else if (!origSessionPhone.equals(asyncSessionPhone)) {
            changed = true;
        } else if (!origSessionPin.equals(asyncSessionPin)) {
            changed = true;
        } else if (!origSessionSip.equals(asyncSessionSip)) {
            changed = true;
        }

        if (!changed) {
            return;
        }

        // The four arrays are parallel and share one fixed order: row r of the confirmation table
        // always shows property r. lookupTableLable turns each name into the row label.
        String[] properties = {
                "Telephony.participantTelephone", "Telephony.participantPIN", "Telephony.moderatorTelephone", "Telephony.moderatorPIN",
                "Telephony.sessionTelephone", "Telephony.sessionPIN", "Telephony.sessionSIP"
        };

        String[] originalValues = {
                origPartPhone, origPartPin, origModPhone, origModPin,
                origSessionPhone, origSessionPin, origSessionSip
        };

        String[] currentValues = {
                curPartPhone, curPartPin, curModPhone, curModPin,
                curSessionPhone, curSessionPin, curSessionSip
        };

        String[] asyncValues = {
                asyncPartPhone, asyncPartPin, asyncModPhone, asyncModPin,
                asyncSessionPhone, asyncSessionPin, asyncSessionSip
        };

        // Update the original values, so that checks for further changes will work.
        origPartPhone = asyncPartPhone;
        origPartPin = asyncPartPin;
        origModPhone = asyncModPhone;
        origModPin = asyncModPin;
        origSessionPhone = asyncSessionPhone;
        origSessionSip = asyncSessionSip;
        origSessionPin = asyncSessionPin;

        // While a confirmation is open, a later run of this method finds changeDlog set, refreshes
        // only the table's new-value column, and gets PENDING back.
        int which = asyncConfirmation(originalValues, currentValues, asyncValues, properties);

        if (which == CONFIRM_CHANGE_PENDING) {
            // Confirmation is already pending - do nothing
            return;
        }

        // Close drops the dialog without saving anything.
        if (which == CONFIRM_CHANGE_CLOSE) {
            setVisible(false);
            dispose();
            return;
        }

        // Update modified fields to new values
        if (which == CONFIRM_CHANGE_ACCEPT) {
            // The orig fields hold the latest stored values, including any that arrived while the
            // confirmation was open and were shown in its table.
            asyncPartPhone = origPartPhone;
            asyncPartPin = origPartPin;
            asyncModPhone = origModPhone;
            asyncModPin = origModPin;
            asyncSessionPhone = origSessionPhone;
            asyncSessionPin = origSessionPin;
            asyncSessionSip = origSessionSip;
            // Only fields whose text differs are rewritten. Each setText fires the document
            // listener and so runs update().
            if (!curPartPhone.equals(asyncPartPhone)) {
                txtPartPhoneAdv.setText(asyncPartPhone);
            }

            if (!curPartPin.equals(asyncPartPin)) {
                txtPartPinAdv.setText(asyncPartPin);
            }

            if (!curModPhone.equals(asyncModPhone)) {
                txtModPhoneAdv.setText(asyncModPhone);
            }

            if (!curModPin.equals(asyncModPin)) {
                txtModPinAdv.setText(asyncModPin);
            }

            // A changed, non-empty phone or SIP value selects its own radio button; if both are
            // set, SIP wins because it is handled second. If only values that became empty
            // changed, SIP is chosen when its field still has text, else phone. For example,
            // stored phone going from "100" to "" in phone mode clears the phone field, and with
            // an empty SIP field phone stays selected.
            boolean updatedRadioBtn = false;
            boolean radioBtnNeedsUpdate = false;
            if (!curSessionPhone.equals(asyncSessionPhone)) {
                txtSessionPhoneAdv.setText(asyncSessionPhone);
                if (asyncSessionPhone.length() > 0) {
                    rdoSessionPhoneAdv.setSelected(true);
                    updatedRadioBtn = true;
                }
                radioBtnNeedsUpdate = true;
            }
            if (!curSessionSip.equals(asyncSessionSip)) {
                txtSessionSipAdv.setText(asyncSessionSip);
                if (asyncSessionSip.length() > 0) {
                    rdoSessionSipAdv.setSelected(true);
                    updatedRadioBtn = true;
                }
                radioBtnNeedsUpdate = true;
            }
            if (!curSessionPin.equals(asyncSessionPin)) {
                txtSessionPinAdv.setText(asyncSessionPin);
            }
            if (radioBtnNeedsUpdate && !updatedRadioBtn) {
                if (trim(txtSessionSipAdv.getText()).length() > 0) {
                    rdoSessionSipAdv.setSelected(true);
                } else {
                    rdoSessionPhoneAdv.setSelected(true);
                }
            }

        }

        // On reject the fields keep the user's entries. The baseline now holds the new stored
        // values, so update() treats any field that differs from them as modified.
        update();
    }

    /**
     * Display a dialog alerting the user that one or more telephony property values
     * have been changed. A table showing the original value, current value, and new value of the
     * changed properties is displayed.
     *
     * @param originalValues The original (last accepted) values of the changed properties.
     * @param currentValues  The current values entered in the dialog.
     * @param asyncValues    The new values of the changed properties.
     * @param properties     The names of the changed properties
     * @return The disposition chosen: {@link #CONFIRM_CHANGE_CLOSE}, {@link #CONFIRM_CHANGE_ACCEPT} or
     * {@link #CONFIRM_CHANGE_REJECT} <i>or</i> {@link #CONFIRM_CHANGE_PENDING} if another update is already
     * pending and this call should be disregarded.
     */
    private int asyncConfirmation(String[] originalValues,
                                  String[] currentValues, String[] asyncValues, String[] properties) {
        // A second outside change while a confirmation is open only refreshes its new-value
        // column; the caller must ignore the PENDING result.
        if (changeDlog != null) {
            // Already in a pending confirm
            changeDlog.updateTable(asyncValues);
            return CONFIRM_CHANGE_PENDING;
        }

        // The disposition is read right after show() returns, so the result relies on show()
        // returning only once a button was pressed or hide() disposed the confirmation.
        changeDlog = new SettingsChanged(originalValues, currentValues, asyncValues, properties);
        changeDlog.show();

        // hide() on this dialog sets changeDlog to null while the confirmation is open, and then
        // no disposition is read.
        if (changeDlog == null) {
            return CONFIRM_CHANGE_PENDING;
        }

        int result = changeDlog.getDisposition();
        // Cleared so that the next outside change opens a new confirmation.
        changeDlog = null;

        return result;
    }

    private void update() {
        // Clears all red marks first, so only failures found in this pass stay marked.
        resetErrors();

        boolean isBlank = isBlankConfig();

        boolean isValid = true;
        boolean isSessionValid = true;
        // A blank form skips validation and counts as valid. isValidSessionConfig runs second and
        // sets no error text, so the message chosen by isValidConfig stays.
        if (!isBlank) {
            isValid = isValidConfig();
            isSessionValid = isValidSessionConfig();
        }

        // Compares the trimmed getters with the baseline. In SIP mode getSessionPhone returns "",
        // so switching the choice alone can mark the dialog modified: with stored phone "100" and
        // SIP "", selecting SIP turns "" against "100" into a change.
        boolean modified = !origPartPhone.equals(getPartPhone())
                || !origPartPin.equals(getPartPin())
                || !origModPhone.equals(getModPhone())
                || !origModPin.equals(getModPin())
                || !origSessionPhone.equals(getSessionPhone())
                || !origSessionPin.equals(getSessionPin())
                || !origSessionSip.equals(getSessionSip());

        setModified(modified);
        // Save needs a change, and either a blank form or a valid session part. Errors in the
        // participant or moderator fields show the message but do not disable Save; the Save
        // handler checks them again.
        btnSave.setEnabled(modified && (isSessionValid || isBlank));

        // Set connect button text, tool tip, and state
        if (clients != null) {
            // A missing connection state reads as -1 and hides the connect button. States 1 and 2
            // show Connect, or Save and Connect when modified, but enable it only in state 1 with
            // a valid, non-blank session part. States 3 and 4 show Disconnect, enabled only in
            // state 3.
            int state = clients.getProperty("Telephony.connectionState", -1);
            switch (state) {
                case 1:
                case 2:
                    if (modified) {
                        btnConnect.setText(
                                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SAVEANDCONNECTBUTTON));
                        btnConnect.setToolTipText(
                                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SAVEANDCONNECTTIP));
                    } else {
                        btnConnect.setText(
                                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONNECTBUTTON));
                        btnConnect.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONNECTTIP));
                    }
                    btnConnect.setEnabled(isSessionValid && !isBlank && (state == 1));
                    break;
                case 3:
                case 4:
                    btnConnect.setText(
                            i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_DISCONNECTBUTTON));
                    btnConnect.setToolTipText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_DISCONNECTTIP));
                    btnConnect.setEnabled(state == 3);
                    break;
                default:
                    btnConnect.setVisible(false);
                    break;
            }
        }

    }

    /**
     * Stores the current entries through the module; both Save and Connect call it after
     * validation.
     */
    private void saveAction() {
        int state = clients.getProperty("Telephony.connectionState", -1);
        // In states 3 and 2 a warning is shown first, but the settings are still saved afterwards.
        if (state == 3
                || state == 2) {
            ModalDialog.showMessageDialog(this,
                    i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SAVECONNECTEDWARNING),
                    i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SAVECONNECTEDWARNINGTITLE),
                    2);
        }

        // Arguments go in this order: participant phone and PIN, moderator phone and PIN, then
        // session phone, session SIP and session PIN. The session value of the unselected kind is
        // passed as "".
        module.setUpSessionTeleconference(
                getPartPhone(), getPartPin(), getModPhone(), getModPin(),
                getSessionPhone(), getSessionSip(), getSessionPin());
    }

    /**
     * Clear error messages.
     */
    private void resetErrors() {
        // Walks every component ever recorded by a validator, not only those that failed last
        // time.
        Iterator i = highlights.iterator();
        while (i.hasNext()) {
            JComponent c = (JComponent) i.next();
            c.setForeground(Color.BLACK);
        }
        lblInputErrors.setVisible(false);
    }

    /**
     * Returns true if all setup fields values are empty.
     *
     * @return boolean true if all setup fields values are empty.
     */
    private boolean isBlankConfig() {
        // The session getters count only the selected choice, so text left in the unselected field
        // does not stop the form from counting as blank.
        return getPartPhone().length() == 0
                && getPartPin().length() == 0
                && getModPhone().length() == 0
                && getModPin().length() == 0
                && getSessionPhone().length() == 0
                && getSessionPin().length() == 0
                && getSessionSip().length() == 0;
    }

    /**
     * Returns true if the setup data conforms to validation rules.
     * <p>
     * An error message describing the first validation error found is set if the data fails
     * validation.
     *
     * @return boolean true if the setup data conforms to validation rules.
     */
    private boolean isValidConfig() {
        String partPhone = getPartPhone();
        String partPin = getPartPin();
        String modPhone = getModPhone();
        String modPin = getModPin();
        String sessionPhone = getSessionPhone();
        String sessionPin = getSessionPin();
        String sessionSip = getSessionSip();

        // Each check receives the running result. Once one check fails, later failures still turn
        // their component red but no longer replace the error text, so the message names the first
        // failure. For example, a bad participant phone plus a bad moderator PIN leaves both red
        // and shows the phone error.
        boolean isValidated = true;

        // Participant and moderator phones may be blank and always get the character check. The
        // session phone may not be blank, and it gets the full format check when validateScheme is
        // 1.
        isValidated &= isValidPhone(partPhone, true, lblPartPhoneAdv, isValidated, false);
        isValidated &= isValidPin(partPin, lblPartPinAdv, isValidated);
        isValidated &= isValidPhone(modPhone, true, lblModPhoneAdv, isValidated, false);
        isValidated &= isValidPin(modPin, lblModPinAdv, isValidated);
        // Only the chosen session kind is checked. The other radio button is set black, so a red
        // mark left from the other mode disappears.
        if (useSessionSip()) {
            // sip
            isValidated &= isValidSipUri(sessionSip, rdoSessionSipAdv, isValidated);
            isValidated &= isValidPin(sessionPin, lblSessionPinAdv, isValidated);
            rdoSessionPhoneAdv.setForeground(Color.BLACK);
        } else {
            // phone
            isValidated &= isValidPhone(sessionPhone, false, rdoSessionPhoneAdv, isValidated,
                    (validateScheme == 1));
            isValidated &= isValidPin(sessionPin, lblSessionPinAdv, isValidated);
            rdoSessionSipAdv.setForeground(Color.BLACK);
        }

        // Shows the error line only when at least one check failed here; the text was set by the
        // first failing check.
        lblInputErrors.setVisible(!isValidated);

        return isValidated;
    }

    /**
     * Returns true if the setup data conforms to validation rules for joining a session.
     *
     * @return boolean true if the setup data conforms to validation rules for joining a session.
     */
    private boolean isValidSessionConfig() {
        // Repeats the session half of isValidConfig but passes false to each check, so failures
        // turn red without touching the error text.
        String sessionPhone = getSessionPhone();
        String sessionPin = getSessionPin();
        String sessionSip = getSessionSip();

        boolean isValidated = true;

        if (useSessionSip()) {
            // sip
            isValidated &= isValidSipUri(sessionSip, rdoSessionSipAdv, false);
            isValidated &= isValidPin(sessionPin, lblSessionPinAdv, false);
            rdoSessionPhoneAdv.setForeground(Color.BLACK);
        } else {
            // phone
            isValidated &= isValidPhone(sessionPhone, false, rdoSessionPhoneAdv, false,
                    (validateScheme == 1));
            isValidated &= isValidPin(sessionPin, lblSessionPinAdv, false);
            rdoSessionSipAdv.setForeground(Color.BLACK);
        }
        return isValidated;
    }

    /**
     * Returns true if the value param is a valid phone number. Whether the full format is checked depends on
     * the Telephony.numberValidation property.
     */
    private boolean isValidPhone(String value, boolean blankOK,
                                 JComponent highlight, boolean isValidated, boolean isFormatted) {
        // Records the component so resetErrors can turn it black again later.
        if (!highlights.contains(highlight)) {
            highlights.add(highlight);
        }

        String errString = null;

        // With the format check, TelephonyUtils decides alone and gets !blankOK as its second
        // argument. Without it, a blank or null value fails unless blankOK is true, and otherwise
        // the character check decides. For example, blankOK false with value "" fails and shows
        // the character error.
        if (isFormatted) {
            if (TelephonyUtils.isStringATelephoneNumber(value, !blankOK)) {
                return true;
            }
            errString = i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_TELEPHONEFORMATERROR);
        } else {
            if ((blankOK || (value != null && !value.equals(""))) && TelephonyUtils.checkTelephonyNumberIsATelephoneNumber(value)) {
                return true;
            }
            errString = i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_TELEPHONECHARACTERERROR);
        }

        highlight.setForeground(Color.RED);

        // The text is set only while no earlier check in this pass has failed.
        if (isValidated) {
            lblInputErrors.setText(errString);
        }

        return false;
    }

    /**
     * Returns true if the value param is a valid conference PIN.
     */
    private boolean isValidPin(String value, JComponent highlight, boolean isValidated) {
        if (!highlights.contains(highlight)) {
            highlights.add(highlight);
        }

        // PIN validity rests entirely on TelephonyUtils.isStringAPin; the value has already been
        // trimmed by its getter.
        if (TelephonyUtils.isStringAPin(value)) {
            return true;
        }

        highlight.setForeground(Color.RED);

        if (isValidated) {
            lblInputErrors.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_PINFORMATERROR));
        }

        return false;
    }

    private boolean isValidSipUri(String value, JComponent highlight, boolean isValidated) {
        if (!highlights.contains(highlight)) {
            highlights.add(highlight);
        }

        // SIP validity rests entirely on TelephonyUtils.isStringAValidSipURI; the value is the
        // trimmed SIP field, or "" when phone mode is chosen.
        if (TelephonyUtils.isStringAValidSipURI(value)) {
            return true;
        }

        highlight.setForeground(Color.RED);

        if (isValidated) {
            lblInputErrors.setText(i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_SIPURIFORMATERROR));
        }

        return false;
    }

    /**
     * Focus traversal policy that uses the container order, with the addition of filtering
     * out everything that is not wanted to participate in focus traversal.
     */
    private class LocalFocusTraversalPolicy extends ContainerOrderFocusTraversalPolicy {
        /** Filter all components that are not of interest. */
        protected boolean accept(Component cmp) {
            // The base policy's rules apply first, and then only controls are kept, so labels,
            // panels and the status text are skipped when tabbing.
            if (!super.accept(cmp)) {
                return false;
            }

            if (!isControl(cmp)) {
                return false;
            }

            return true;
        }

        /**
         * Test to see if the component supplied is considered a "control".
         *
         * @param cmp component to test.
         * @return {@code true} if component is considered a "control", {@code false} if not.
         */
        private boolean isControl(Component cmp) {
            // Components that are allowed to participate
            if (cmp instanceof AbstractButton) return true;
            // Radio buttons and push buttons pass as AbstractButton, and the text fields as
            // JTextComponent.
            if (cmp instanceof JSlider) return true;
            if (cmp instanceof JSpinner) return true;
            if (cmp instanceof JTextComponent) return true;

            // Everything else is rejected
            return false;
        }
    }

    /**
     * Must register exactly the seven property names that removeConfigurationChangeListener
     * removes, or a listener would stay on the client list after dispose. A null list or a null
     * listener is ignored.
     */
    private void addConfigurationChangeListener(PropertyChangeListener l) {
        if (clients == null) {
            return;
        }

        if (l == null) {
            return;
        }

        clients.addPropertyChangeListener("Telephony.participantTelephone", l);
        clients.addPropertyChangeListener("Telephony.participantPIN", l);
        clients.addPropertyChangeListener("Telephony.moderatorTelephone", l);
        clients.addPropertyChangeListener("Telephony.moderatorPIN", l);
        clients.addPropertyChangeListener("Telephony.sessionTelephone", l);
        clients.addPropertyChangeListener("Telephony.sessionSIP", l);
        clients.addPropertyChangeListener("Telephony.sessionPIN", l);
    }

    /**
     * Mirror of addConfigurationChangeListener; dispose() calls it with the same listener the
     * constructor registered.
     */
    private void removeConfigurationChangeListener(PropertyChangeListener l) {
        if (clients == null) {
            return;
        }

        if (l == null) {
            return;
        }

        clients.removePropertyChangeListener("Telephony.participantTelephone", l);
        clients.removePropertyChangeListener("Telephony.participantPIN", l);
        clients.removePropertyChangeListener("Telephony.moderatorTelephone", l);
        clients.removePropertyChangeListener("Telephony.moderatorPIN", l);
        clients.removePropertyChangeListener("Telephony.sessionTelephone", l);
        clients.removePropertyChangeListener("Telephony.sessionSIP", l);
        clients.removePropertyChangeListener("Telephony.sessionPIN", l);
    }

    /**
     * Listens for changes in the accrued telephony time and the telephony connection state.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // A null property name is ignored, as JavaBeans uses it when several properties changed at
        // once.
        String propName = evt.getPropertyName();
        if (propName == null) {
            return;
        }

        // Accrued time only refreshes the time label. A connection state change reruns update(),
        // which relabels and enables the connect button.
        if (propName.equals("Telephony.accruedTime")) {
            setAccumulatedTime();
        } else if (propName.equals("Telephony.connectionState")) {
            update();
        }
    }

    /**
     * <P>A value that is non-null and which does not contain leading or trailing blank space will be
     * returned unchanged.</P>
     *
     * <P>Otherwise, trims a string.  A null argument will result in the empty string returned.</P>
     *
     * @param str String to be trimmed
     * @return new trimmed string
     */
    private static String trim(String str) {
        // For example, " 123 " becomes "123" and null becomes "".
        if (str == null) {
            return "";
        } else {
            return str.trim();
        }
    }

    /**
     * This dialog shows the user a table describing which settings have changed and what the new values are.
     * <p>
     * The table displays for each modified setting, the original value, the current value, and the new (async)
     * value of the property.
     */
    private class SettingsChanged extends EasyDialog implements ActionListener {
        /**
         * Stays -1 until a button is pressed. The close box is set to do nothing, so only the
         * three buttons end this dialog.
         */
        private int disposition = -1;

        /**
         * Fixed at construction from the length of originalValues; updateTable requires arrays of
         * the same length.
         */
        private int numRows = 0;
        private JTable table = null;
        private DefaultTableModel model = null;
        private JScrollPane scroller = null;
        private JButton closeBtn = null;
        private JButton acceptBtn = null;
        private JButton rejectBtn = null;

        /**
         * An entry is {@code true} if both the corresponding current value and new value equal the original
         * value, i.e. this particular setting has no net change.
         */
        private boolean[] unchanged = null;

        /**
         * An entry is {@code true} if the corresponding new value is different to both the original and current value,
         * and the current value also differs from the original value.
         */
        private boolean[] conflicted = null;

        /**
         * Column names for changed settings table.
         */
        private final String[] colNames = {
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMNAMECOLUMNTITLE),
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMORIGCOLUMNTITLE),
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMNEWCOLUMNTITLE),
                i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMCURCOLUMNTITLE)
        };

        /**
         * Special entry to indicate that a value has "not changed".
         * <p>
         * The idea is to reduce (clutter, noise) in the table display.
         */
        private final String unchangedText = i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMCELLUNCHANGED);

        /** Constructor */
        public SettingsChanged(String[] originalValues, String[] currentValues, String[] asyncValues,
                               String[] properties) {
            // Owned by the setup dialog, which asyncConfirmation keeps open while this one is
            // shown.
            super(TeleconferenceSetupDialog.this, TeleconferenceSetupDialog.this.i18n.getString(
                    StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSTITLE));
            setResizable(true);
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            numRows = originalValues.length;

            String chairLabel = LabelProps.get(clients, "Label.moderator");
            String sessionLabel = JinxServerProps.get(clients, "Label.session");
            String msgString = i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSMSG, new Object[]{chairLabel, sessionLabel});
            // The message is HTML in a read-only, unfocusable, transparent editor pane with the
            // label background, so it reads like a label.
            JEditorPane message = new JEditorPane("text/html", msgString);
            message.setEditable(false);
            message.setFocusable(false);
            message.setOpaque(false);
            message.setBackground(UIManager.getColor("Label.background"));
            Icon icon = i18n.getIcon("TeleconferenceSetupDialog.confirmChangeSettingsIcon");
            JLabel iconLabel = new JLabel(icon);
            JPanel msgPane = new JPanel(new BorderLayout());
            msgPane.add(message, BorderLayout.CENTER);
            msgPane.add(iconLabel, BorderLayout.WEST);

            // The table must exist before the scroll pane and the height below are computed from
            // it.
            initTable(originalValues, currentValues, asyncValues, properties);
            JPanel tablePane = new JPanel(new BorderLayout());
            scroller = new JScrollPane(table);
            tablePane.add(scroller, BorderLayout.CENTER);
            tablePane.setBorder(BorderFactory.createEmptyBorder(16, 0, 16, 12));
            // The height allows three extra rows for the header and padding. For example, a row
            // height of 16 with 7 rows gives (16 + 1) × (7 + 3) = 170 pixels, at a fixed width of
            // 600.
            int h = (table.getRowHeight() + 1) * (table.getRowCount() + 3);
            tablePane.setPreferredSize(new Dimension(600, h));

            JPanel contentPane = new JPanel(new BorderLayout());
            contentPane.add(tablePane, BorderLayout.SOUTH);
            contentPane.add(msgPane, BorderLayout.CENTER);

            super.setContent(contentPane);

            String closeBtnName = TeleconferenceSetupDialog.this.i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSCLOSEBTN);
            String acceptBtnName = TeleconferenceSetupDialog.this.i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSACCEPTBTN);
            String rejectBtnName = TeleconferenceSetupDialog.this.i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSREJECTBTN);
            closeBtn = makeButton(closeBtnName);
            acceptBtn = makeButton(acceptBtnName);
            rejectBtn = makeButton(rejectBtnName);

            closeBtn.addActionListener(this);
            acceptBtn.addActionListener(this);
            rejectBtn.addActionListener(this);

            // Close becomes the default action button, Reject the cancel button and Accept the
            // alternate action.
            addActionButton(closeBtn, true);
            addCancelButton(rejectBtn);
            addAlternateActionButton(acceptBtn);
        }

        /**
         * Get the dialog disposition: one of {@link #CONFIRM_CHANGE_CLOSE}, {@link #CONFIRM_CHANGE_REJECT}, {@link #CONFIRM_CHANGE_ACCEPT}.
         *
         * @return the finished dialog disposition.
         */
        public int getDisposition() {
            return disposition;
        }

        /**
         * Handles the user button clicks.
         *
         * @param ev the UI event from the button click.
         */
        public void actionPerformed(ActionEvent ev) {
            // Each button records its disposition before closing through super.dispose(), and
            // asyncConfirmation reads it once show() returns.
            Object src = ev.getSource();
            if (src == closeBtn) {
                disposition = CONFIRM_CHANGE_CLOSE;
                super.dispose();
            } else if (src == acceptBtn) {
                disposition = CONFIRM_CHANGE_ACCEPT;
                super.dispose();
            } else if (src == rejectBtn) {
                disposition = CONFIRM_CHANGE_REJECT;
                super.dispose();
            }
        }

        /**
         * Update the dialogs display of values.
         * <p>
         * Replaces the displayed new values with the asynchronous values supplied.
         *
         * @param values new asynchronous values, the length <b>must</b> match the length specified when
         *               this dialog was constructed.
         */
        public void updateTable(String[] values) {
            // A length mismatch throws IllegalArgumentException before any row changes.
            if (values.length != numRows) {
                throw new IllegalArgumentException("Update value list length does not match original");
            }

            for (int r = 0; r < numRows; r++) {
                Object val = values[r];
                Object old = model.getValueAt(r, 2);

                // Rows whose new value equals the one shown keep their flags. Otherwise both flags
                // are recomputed against the original (column 1) and current (column 3) values,
                // and then the value goes into column 2, which repaints the row.
                if (old != val && (old == null || !old.equals(val))) {
                    unchanged[r] = model.getValueAt(r, 3).equals(model.getValueAt(r, 1)) && val.equals(model.getValueAt(r, 1));
                    conflicted[r] = !model.getValueAt(r, 3).equals(model.getValueAt(r, 1)) &&
                            !val.equals(model.getValueAt(r, 1)) && !(val.equals(model.getValueAt(r, 3)));
                    model.setValueAt(val, r, 2);
                }
            }
        }

        /**
         * Create and initialize the table display.
         *
         * @param originalValues original values for the table (column 1).
         * @param currentValues  current values for the table (column 3).
         * @param asyncValues    async values for the table (column 2).
         * @param properties     name of the property that the row represents.
         */
        private void initTable(String[] originalValues, String[] currentValues, String[] asyncValues, String[] properties) {
            // The table only displays values; every cell is read-only.
            model = new DefaultTableModel(colNames, numRows) {
                public boolean isCellEditable(int r, int c) {
                    return false;
                }
            };

            unchanged = new boolean[numRows];
            conflicted = new boolean[numRows];
            for (int r = 0; r < numRows; r++) {
                model.setValueAt(lookupTableLable(properties[r]), r, 0);
                model.setValueAt(originalValues[r], r, 1);
                model.setValueAt(asyncValues[r], r, 2);
                model.setValueAt(currentValues[r], r, 3);
                // For example, original "100", current "200", new "300" is conflicted; original
                // "100", current "100", new "100" is unchanged; original "100", current "100", new
                // "300" is neither.
                unchanged[r] = currentValues[r].equals(originalValues[r]) &&
                        asyncValues[r].equals(originalValues[r]);
                conflicted[r] = !currentValues[r].equals(originalValues[r]) &&
                        !asyncValues[r].equals(originalValues[r]) && !asyncValues[r].equals(currentValues[r]);
            }

            table = new JTable(model);
            table.setCellSelectionEnabled(false);
            table.getTableHeader().setReorderingAllowed(false);

            // Passes false for selected and focused, so selection never shows. filterValue decides
            // the text and prepareComponent the colours and font.
            TableCellRenderer renderer = new DefaultTableCellRenderer() {
                public Component getTableCellRendererComponent(JTable tbl, Object val, boolean s, boolean f, int r, int c) {
                    Component cmp = super.getTableCellRendererComponent(tbl, filterValue(r, c, val), false, false, r, c);
                    prepareComponent(cmp, r, c);
                    return cmp;
                }
            };

            // The same renderer is set on all four columns, so the row flags style the whole
            // table.
            Enumeration e = table.getColumnModel().getColumns();
            while (e.hasMoreElements()) {
                TableColumn col = (TableColumn) e.nextElement();
                col.setCellRenderer(renderer);
            }
        }

        /**
         * Substitute the "unchanged" text into a table cell if appropriate.
         *
         * @param r   the zero-based row index of the cell.
         * @param c   the zero-based column index of the cell.
         * @param val the original value of the cell.
         * @return <i>val</i> <em>or</em> the "unchanged" text substitute.
         */
        private Object filterValue(int r, int c, Object val) {
            // Only the new-value and current-value columns (2 and 3) get the substitute text; the
            // name and original columns always show their real values.
            if (c > 1 && unchanged[r]) {
                return unchangedText;
            }

            return val;
        }

        /**
         * Configure the cell rendering component.
         *
         * @param cmp component to be configured.
         * @param r   the zero-based row index of the cell.
         * @param c   the zero-based column index of the cell.
         */
        private void prepareComponent(Component cmp, int r, int c) {
            // The renderer component is shared across cells, so colours are reset on every call
            // before a row's flags apply their own.
            cmp.setBackground(Color.WHITE);
            cmp.setForeground(Color.BLACK);

            // Guards the flag arrays against row indexes outside the model.
            if (r >= 0 && r < numRows) {
                // Conflict outranks unchanged. A conflicted row is bold in every column, and its
                // columns 2 and 3 show red text on pale yellow. Unchanged rows are grey italic in
                // columns 2 and 3, and all other cells are plain.
                if (conflicted[r]) {
                    if (c > 1) {
                        cmp.setBackground(Color.YELLOW.brighter());
                        cmp.setForeground(Color.RED);
                    }
                    cmp.setFont(cmp.getFont().deriveFont(Font.BOLD));
                } else if (c > 1 && unchanged[r]) {
                    cmp.setForeground(Color.GRAY);
                    cmp.setFont(cmp.getFont().deriveFont(Font.ITALIC));
                } else {
                    cmp.setFont(cmp.getFont().deriveFont(Font.PLAIN));
                }
            }
        }
    }

    /**
     * Map an internal property name into a table display label.
     *
     * @param propName the telephony property name.
     * @return the corresponding table display string; a zero length string if the property name is not
     * recognized.
     */
    private String lookupTableLable(String propName) {
        // Pairs each property with its role label, participant, moderator or session, and a phone,
        // PIN or SIP message; an unknown name returns "".
        if ("Telephony.participantTelephone".equals(propName)) {
            String label = JinxServerProps.get(clients, "Label.Participant");
            return i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMLABELPHONE, new Object[]{label});
        } else if ("Telephony.participantPIN".equals(propName)) {
            String label = JinxServerProps.get(clients, "Label.Participant");
            return i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMLABELPIN, new Object[]{label});
        } else if ("Telephony.moderatorTelephone".equals(propName)) {
            String label = LabelProps.get(clients, "Label.Moderator");
            return i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMLABELPHONE, new Object[]{label});
        } else if ("Telephony.moderatorPIN".equals(propName)) {
            String label = LabelProps.get(clients, "Label.Moderator");
            return i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMLABELPIN, new Object[]{label});
        } else if ("Telephony.sessionTelephone".equals(propName)) {
            String label = JinxServerProps.get(clients, "Label.Session");
            return i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMLABELPHONE, new Object[]{label});
        } else if ("Telephony.sessionPIN".equals(propName)) {
            String label = JinxServerProps.get(clients, "Label.Session");
            return i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMLABELPIN, new Object[]{label});
        } else if ("Telephony.sessionSIP".equals(propName)) {
            String label = JinxServerProps.get(clients, "Label.Session");
            return i18n.getString(StringsProperties.TELECONFERENCESETUPDIALOG_CONFIRMLABELSIP, new Object[]{label});
        }

        return "";
    }
}
