/*
 * Shows a window that asks whether to send an error report. It collects the user's e-mail address,
 * a free-text description and a future send policy, then sends or drops the report. Open windows
 * are tracked in a static set: activate adds and shows one, and deactivate hides and removes it
 * and calls ExTRA.conditionalExit once the set is empty. The three buttons reach their handlers
 * through small adapter classes. Send and abort both store the e-mail and policy back into ExTRA
 * before deactivating, while preview copies the fields into the report and opens a PreviewExTRA.
 */
package com.dormelio.extra;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Class to display a message to the user and offer to send an <I>ExTRA</I>
 * report. This also offers to include some information from the user in the
 * report.
 */
public class QueryExTRA extends JFrame
{
    /**
     * Classpath location of the HTML shown when ExTRA supplies neither message HTML nor a message
     * URL.
     */
    private static final String DFT_MESSAGE = "/com/dormelio/extra/ExTRA.html";

    /**
     * On a Mac the frame icon is left unset; elsewhere ExTRA's icon, when present, becomes the
     * frame icon.
     */
    private static final boolean IS_MAC =
        System.getProperty("os.name", "").startsWith("Mac");

    public static final String EXTRA_SETTINGS = "ExTRA.properties";

    /**
     * Resource bundle providing localizable strings
     */
    private static ResourceBundle i18n = null;

    /**
     * Set of active <I>ExTRA</I> reports
     */
    private static Set<QueryExTRA> active = new HashSet<QueryExTRA>();

    /**
     * Map from i18n policy labels to internal policies
     */
    private static Map<String, ExTRA.SendPolicy> labelToPolicy =
        new HashMap<String, ExTRA.SendPolicy>();

    /**
     * Map from internal policies to i18n labels
     */
    private static Map<ExTRA.SendPolicy, String> policyToLabel =
        new HashMap<ExTRA.SendPolicy, String>();
    
    static {
        i18n = ResourceBundle.getBundle(
            ExTRA.class.getPackage().getName() + ".Strings");

        // Setup send policy label-to-policy map
        labelToPolicy.put(i18n.getString("ExTRA.policyAlways"), ExTRA.SendPolicy.ALWAYS);
        // The three labels come from the bundle and must all differ; equal labels would collapse
        // into one key and leave a policy with no label in the reverse map.
        labelToPolicy.put(i18n.getString("ExTRA.policyQuery"), ExTRA.SendPolicy.QUERY);
        labelToPolicy.put(i18n.getString("ExTRA.policyNever"), ExTRA.SendPolicy.NEVER);

        // Setup reverse map
        for (Map.Entry<String, ExTRA.SendPolicy> entry : labelToPolicy.entrySet())
            policyToLabel.put(entry.getValue(), entry.getKey());
        
        // Ensure undefined policy maps to the "always" label
        policyToLabel.put(ExTRA.SendPolicy.UNDEFINED,
            policyToLabel.get(ExTRA.SendPolicy.ALWAYS));
    }

    private ImageIcon icon = null;
    private ExTRA report = null;
    private JPanel actionPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private JButton sendBtn = new JButton();
    private JButton abortBtn = new JButton();
    private GridLayout buttonLayout = new GridLayout();
    private BorderLayout actionLayout = new BorderLayout(6, 0);
    private JPanel contentPanel = new JPanel();
    private GridBagLayout contentLayout = new GridBagLayout();
    private JLabel emailLabel = new JLabel();
    private JLabel descLabel = new JLabel();
    private JTextField email = new JTextField();
    private JScrollPane descScroller = new JScrollPane();
    private JTextArea desc = new JTextArea();
    private JButton previewBtn = new JButton();
    /**
     * Built in jbInit because the pane's constructor depends on which message source ExTRA
     * provides.
     */
    private JEditorPane message = null;
    private JScrollPane messageScroller = null;
    private JLabel policyLabel = new JLabel();
    private JComboBox sendPolicy = new JComboBox();

    public QueryExTRA(ExTRA rep)
    {
        super(i18n.getString("ExTRA.title"));
        report = rep;

        // Give the UI setup up to three tries, reporting the first failure
        boolean failed = false;
        Throwable cause = null;

        // A run of failure, failure, success reports nothing; three failures report the first
        // throwable, not the last.
        for (int retry = 0; retry < 3; retry++) {
            try {
                jbInit();
                failed = false;
                break;
            } catch (Throwable t) {
                failed = true;
                if (cause == null)
                    cause = t;
            }
        }
        if (failed)
            ExTRA.reportException(this, "ExTRA", cause);
    }

    /**
     * Get a read-only view of all active reports.
     * @return The set of active reports
     */
    static Set<QueryExTRA> getActive()
    {
        // The result is a live unmodifiable view of active, not a copy, so later activate and
        // deactivate calls show through it; the lock covers only creating the view.
        synchronized (active) {
            return Collections.unmodifiableSet(active);
        }
    }

    /**
     * Activates the report, placing it on the UI
     */
    void activate()
    {
        // Holding the lock across add and show keeps this step from interleaving with deactivate's
        // remove-and-check, so the emptiness test never runs between them.
        synchronized (active) {
            active.add(this);
            setVisible(true);
        }
    }

    /**
     * Removes the report from the UI and possibly terminates the application
     */
    void deactivate()
    {
        synchronized (active) {
            active.remove(this);
            setVisible(false);
            // conditionalExit is called only when the last open report window goes away; closing
            // one of two windows does not call it.
            if (active.isEmpty())
                ExTRA.conditionalExit();
        }
    }

    private void jbInit() throws Exception
    {
        // The message source is chosen in order: HTML text from ExTRA, then a URL from ExTRA, then
        // the bundled default page. The URL constructors load the page and can throw IOException,
        // which the constructor's retry loop catches.
        if (ExTRA.getMessageHtml() != null) {
            message = new JEditorPane("text/html", ExTRA.getMessageHtml());
        } else if (ExTRA.getMessageUrl() != null) {
            message = new JEditorPane(ExTRA.getMessageUrl());
        } else {
            URL rsrcUrl = getClass().getResource(DFT_MESSAGE);
            System.out.println("bad url: " + rsrcUrl + " from " + DFT_MESSAGE);
            message = new JEditorPane(rsrcUrl);
        }

        icon = ExTRA.getIcon();
        if ((icon != null) && !IS_MAC)
            setIconImage(icon.getImage());

        String defaultButtonAction = "default-button";
        // Enter in the message pane clicks Send and Escape clicks the abort button; the
        // description area gets only the Escape binding, so Enter there still types a newline.
        Action sendAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                sendBtn.doClick();
            }
        };
        message.getInputMap().put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), defaultButtonAction);
        message.getActionMap().put(defaultButtonAction, sendAction);

        String cancelButtonAction = "cancel-button";
        Action cancelAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                abortBtn.doClick();
            }
        };
        message.getInputMap().put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelButtonAction);
        message.getActionMap().put(cancelButtonAction, cancelAction);
        desc.getInputMap().put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelButtonAction);
        desc.getActionMap().put(cancelButtonAction, cancelAction);

        message.setEditable(false);
        message.setMargin(new Insets(6, 10, 6, 10));
        message.setBackground(Color.WHITE);
        messageScroller = new JScrollPane(
            message, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        sendBtn.setText(i18n.getString("ExTRA.send"));
        sendBtn.addActionListener(new QueryExTRA_sendBtn_actionAdapter(this));
        abortBtn.setText(i18n.getString("ExTRA.dontSend"));
        abortBtn.addActionListener(new QueryExTRA_abortBtn_actionAdapter(this));
        buttonPanel.setLayout(buttonLayout);
        actionPanel.setLayout(actionLayout);
        // One row with zero columns lets GridLayout add a column per button, giving abort and send
        // equal widths with a 6-pixel gap.
        buttonLayout.setRows(1);
        buttonLayout.setColumns(0);
        buttonLayout.setHgap(6);
        contentPanel.setLayout(contentLayout);

        emailLabel.setText(i18n.getString("ExTRA.eMail"));

        descLabel.setText(i18n.getString("ExTRA.description"));

        // Starts with ExTRA's stored address, which both the send and abort handlers update from
        // this field.
        email.setText(ExTRA.getEmail());
        email.setToolTipText(i18n.getString("ExTRA.eMailToolTipText"));
        desc.setText("");
        desc.setToolTipText(i18n.getString("ExTRA.descriptionToolTipText"));
        previewBtn.setText(i18n.getString("ExTRA.preview"));
        previewBtn.addActionListener(new QueryExTRA_previewBtn_actionAdapter(this));
        actionPanel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        actionPanel.add(previewBtn, BorderLayout.WEST);
        actionPanel.add(buttonPanel, BorderLayout.EAST);
        buttonPanel.add(abortBtn, null);
        buttonPanel.add(sendBtn, null);
        descScroller.setViewportView(desc);

        messageScroller.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
        messageScroller.setBackground(message.getBackground());

        policyLabel.setText(i18n.getString("ExTRA.policy"));
        // Make sure we get the order correct by adding them this way
        sendPolicy.addItem(policyToLabel.get(ExTRA.SendPolicy.ALWAYS));
        sendPolicy.addItem(policyToLabel.get(ExTRA.SendPolicy.QUERY));
        sendPolicy.addItem(policyToLabel.get(ExTRA.SendPolicy.NEVER));
        sendPolicy.setEditable(false);
        // An UNDEFINED policy selects the ALWAYS label through the mapping set up in the static
        // block. Because the combo holds only these three labels, the handlers' labelToPolicy
        // lookup finds a policy as long as the labels differ.
        sendPolicy.setSelectedItem(policyToLabel.get(ExTRA.getSendPolicy()));

        // Row 0 holds the message across both columns. Its weighty of 10 against the description's
        // 3.5 splits spare height about 10:3.5; for example, 135 extra pixels give the message 100
        // and the description 35.
        contentPanel.add(messageScroller, new GridBagConstraints(0, 0, 2, 1, 1.0, 10.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        contentPanel.add(emailLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 14, 0, 0), 0, 0));
        contentPanel.add(email, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 14), 0, 0));
        contentPanel.add(descLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            , GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(6, 14, 0, 0), 0, 0));
        contentPanel.add(descScroller, new GridBagConstraints(1, 2, 1, 1, 1.0, 3.5
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 0, 14), 0, 0));
        contentPanel.add(policyLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            , GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(6, 14, 0, 0), 0, 0));
        contentPanel.add(sendPolicy, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 0, 14), 0, 0));

        // The cast holds for JFrame's default content pane, which is a JPanel.
        JPanel c = (JPanel)getContentPane();
        c.add(contentPanel, BorderLayout.CENTER);
        c.add(actionPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(sendBtn);
    }

    @Override
    protected void processWindowEvent(WindowEvent e)
    {
        // super runs first so the frame's default close handling still happens; the window is then
        // deactivated, but unlike the buttons, closing stores neither the e-mail nor the policy.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            deactivate();
    }

    private void updateReport()
    {
        // Copies the current field text into the report, so both preview and send carry what is
        // typed at that moment, including empty strings.
        report.addElement("eMail", email.getText());
        report.addElement("description", desc.getText());
    }

    void sendBtn_actionPerformed(ActionEvent e)
    {
        String serial = null;
        URL target = ExTRA.getTarget();

        updateReport();
        try {
            // The returned serial is logged, recorded through ExTRA.addSent and shown to the user;
            // an IOException skips all three steps and is reported instead.
            serial = report.send(target);
            ExTRA.reportMessage(this, null, "ExTRA report " + serial + " sent.");
            ExTRA.addSent(serial);
            JOptionPane.showMessageDialog(getParent(),
                MessageFormat.format(i18n.getString("ExTRA.reportSent"), serial),
                i18n.getString("ExTRA.sentTitle"),
                JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
            ExTRA.reportError(ExTRA.class, "send",
                "Unable to send ExTRA report to " + target + "\n     " + ex);
        }

        // These steps run after both a successful send and an IOException; any other throwable
        // from send leaves them undone and the window open.
        ExTRA.setEmail(email.getText());
        ExTRA.setSendPolicy(labelToPolicy.get((String)sendPolicy.getSelectedItem()));
        deactivate();
    }

    void abortBtn_actionPerformed(ActionEvent e)
    {
        // Abort stores the same settings as send, so a chosen policy such as NEVER takes effect
        // without a report being sent.
        ExTRA.setEmail(email.getText());
        ExTRA.setSendPolicy(labelToPolicy.get((String)sendPolicy.getSelectedItem()));
        deactivate();
    }

    void previewBtn_actionPerformed(ActionEvent e)
    {
        updateReport();

        // The preview gets the report after updateReport, takes this frame as owner, and opens
        // with this window's position and size.
        PreviewExTRA preview = new PreviewExTRA(this, i18n.getString("ExTRA.reportTitle"), report);
        preview.setResizable(true);
        preview.setBounds(getBounds());
        preview.setVisible(true);
    }
}
