/*
 * Shows a dialog that reports progress while a connection is made. Three labels (connect,
 * authenticate, secure) get an active, ok or fail icon as call status events arrive, and one
 * CallerStatus row per caller shows that caller's own progress. The static showStatus builds and
 * configures the dialog, then calls show on a worker thread; show runs a 250 ms Swing timer whose
 * actionPerformed ticks every row until super.show returns. Icon updates run on the Swing thread
 * through invokeLater, and the last status seen is kept in state so a failure can be marked on the
 * stage that was active. Any connection event from the client closes the dialog, and doClose
 * detaches the dialog from the client before it is hidden and disposed.
 */
package com.dormelio.groupware.online.module;

import com.dormelio.groupware.online.OnlineDebug;
import com.dormelio.gui.component.CDisclosureButton;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.client.CallStatusEvent;
import com.dormelio.jinx.client.CallStatusListener;
import com.dormelio.jinx.client.Caller;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.net.URLString;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class CallStatus extends EasyDialog
        implements ActionListener, ConnectionListener, CallStatusListener
{
    I18n i18n  = I18n.create(this);

    Frame owner = null;

    JPanel content = new JPanel();
    BorderLayout contentLayout = new BorderLayout();
    JPanel callPanel = new JPanel();
    GridLayout callLayout = new GridLayout();

    /**
     * Holds the CallerStatus rows in the order they were added; show and actionPerformed walk it,
     * and connectionStatusChanged reads each row's caller from it.
     */
    LinkedList callers = new LinkedList();

    JPanel messagePanel = new JPanel();
    JProgressBar progressBar = new JProgressBar();
    Client client = null;
    JLabel connectLabel = new JLabel();
    JLabel sslLabel = new JLabel();
    JLabel authLabel = new JLabel();
    CDisclosureButton detailsButton = new CDisclosureButton();
    JButton hideButton = new JButton();

    ImageIcon activeIcon = i18n.getIcon("CallStatus.activeIcon");
    ImageIcon okIcon = i18n.getIcon("CallStatus.okIcon");
    ImageIcon failIcon = i18n.getIcon("CallStatus.failIcon");

    // state is the last call status seen; it is used to display the
    // correct icon next to the labels for connection status. It starts
    // at 0 before the first call status event is seen.
    int state = 0;

    URLString url = null;


    //Construct the dialog
    public CallStatus()
    {
        this((java.awt.Frame)null, "");
    }


    //Construct the dialog
    public CallStatus(Frame owner, String title)
    {
        super(owner, title);
        this.owner = owner;

        try {
            // Exceptions from building the components are logged, not thrown, so construction
            // itself never fails because of layout setup.
            jbInit();
        }
        catch(Exception ex) {
            LogSupport.exception(this, "CallStatus", ex, true);
        }
    }


    // J B   I N I T
    private void jbInit() throws Exception
    {
        contentLayout.setVgap(6);
        content.setLayout(contentLayout);
        callPanel.setLayout(callLayout);
        progressBar.setIndeterminate(true);
        connectLabel.setText(i18n.getString(StringsProperties.CALLSTATUS_CONNECT));
        authLabel.setText(i18n.getString(StringsProperties.CALLSTATUS_AUTHENTICATE));
        sslLabel.setText(i18n.getString(StringsProperties.CALLSTATUS_SECURE));
        hideButton.setText(i18n.getString(StringsProperties.ONLINEMODULE_HIDE));
        detailsButton.setText(i18n.getString(StringsProperties.ONLINEMODULE_DETAILS));

        // C A L L   L A Y O U T
        callLayout.setVgap(6);
        callLayout.setColumns(1);
        // Zero rows with one column lets the GridLayout add a row for each caller, so callPanel
        // grows downward with every addCaller call.
        callLayout.setRows(0);

        // M E S S A G E   P A N E L
        messagePanel.setLayout(new BorderLayout(0, 6));

        JPanel actionsPanel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = gbc.HORIZONTAL;
        gbc.weightx = 100;
        // With gridx fixed at 0 and gridy left relative, each component added to actionsPanel goes
        // directly below the previous one, giving a single column of labels.
        gbc.gridx = 0;
        actionsPanel.add(connectLabel, gbc);
        gbc.insets.top = 6;

        JPanel p = new JPanel(new BorderLayout());
        // The wrapper's preferred size is fixed to the label's size now, while the label is still
        // visible, so the row keeps its space after showStatus hides the label, and the dialog
        // does not change size when an authenticating or securing event shows the label again.
        p.setPreferredSize(authLabel.getPreferredSize());
        p.add(authLabel, BorderLayout.CENTER);

        actionsPanel.add(p, gbc);

        p = new JPanel(new BorderLayout());
        p.setPreferredSize(sslLabel.getPreferredSize());
        p.add(sslLabel, BorderLayout.CENTER);
        actionsPanel.add(p, gbc);

        messagePanel.add(actionsPanel, BorderLayout.NORTH);
        messagePanel.add(progressBar, BorderLayout.SOUTH);

        // Setup listeners:
        detailsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doDetails();
                }
            });
        hideButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doClose();
                }
            });

        JPanel centerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        centerPanel.add(detailsButton, BorderLayout.SOUTH);

        // C O N T E N T   (A S S Y)
        content.add(messagePanel, BorderLayout.NORTH);
        content.add(centerPanel, BorderLayout.CENTER);
        content.add(callPanel, BorderLayout.SOUTH);
        setContent(content);

        addCancelButton(hideButton);
        setInitialFocus(hideButton);
    }


    // Add a new caller to the status box
    public void addCaller(Caller caller)
    {
        // Each caller gets one row, kept in callers for ticking and in callPanel for display; the
        // row registers itself as a listener on the caller when it is created.
        CallerStatus cStat = new CallerStatus(caller);
        callers.add(cStat);
        callPanel.add(cStat);
    }


    // Set the client to the dialog which will have the connection status notifications
    public void setClient(Client theClient)
    {
        // The previous client is detached first so a replaced client no longer sends connection
        // events here; passing null only detaches.
        if (client != null) {
            client.removeConnectionListener(this);
        }
        client = theClient;
        if (client != null) {
            client.addConnectionListener(this);
        }
    }


    // Set the URL being connected to; only one URL may be set
    public void setURL(URLString url)
    {
        if (this.url != null) {
            throw new IllegalStateException("Only one url per connection.");
        }

        this.url = url;
    }


    // Pop the dialog up on the screen
    //
    public void show()
    {
        // One start time is shared by all rows, so every row's progress bar measures time elapsed
        // since the dialog was shown.
        long start = System.currentTimeMillis();

        Timer timer = new Timer(250, this);

        for (Iterator i = callers.iterator(); i.hasNext();) {
            CallerStatus cStat = (CallerStatus)i.next();
            cStat.setStart(start);
        }
        timer.start();
        super.show();
        // The timer stops as soon as super.show returns, so rows are ticked only for as long as
        // that call lasts.
        timer.stop();
    }


    // U P D A T E   T I C K E R
    //
    // Allow the caller status objects to "tick"
    // which means check their status and update their visual state.
    // This is triggered by a timer with expires four times per
    // second.
    //
    public void actionPerformed(ActionEvent e)
    {
        for (Iterator i = callers.iterator(); i.hasNext();) {
            CallerStatus cStat = (CallerStatus)i.next();
            // A row whose call has finished returns at once from tick, so finished and running
            // rows can be ticked together until the timer stops.
            cStat.tick();
        }
    }


    // Change the size of the dialog based upon the details button being selected
    private void doDetails()
    {
        // The current width is kept and only the height follows the preferred height, which now
        // includes or leaves out the caller rows; showing the rows adds their height to the
        // dialog.
        int width = getSize().width;
        callPanel.setVisible(detailsButton.isSelected());
        setSize(width, getPreferredSize().height);
        validate();
    }


    // Stop listening to the client, then hide and dispose the dialog
    public void doClose()
    {
        // Removing the listener first means later connection events are not handled by this
        // dialog; setting client to null makes a second doClose skip this step.
        if (client != null) {
            client.removeConnectionListener(this);
            client = null;
        }

        // Hiding and disposing are deferred to the Swing thread so closing works the same
        // whichever thread calls doClose, including a connection listener callback.
        SwingRunnerSupport.invokeLater(new Runnable() {
            public void run()
            {
                setVisible(false);
                dispose();
            }
        });
    }


    // Close the dialog when the window is closing
    protected void processWindowEvent(WindowEvent e)
    {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            doClose();
        }
    }


    // S H O W   C A L L   S T A T U S
    //
    // Pop up a dialog which shows the status of a call to a set of callers
    //
    public static CallStatus showStatus
        (
            Frame parent,
            String title,
            URLString url,
            Caller[] callers,
            Client client
            )
    {
        final CallStatus status = new CallStatus(parent, title);

        status.setURL(url);
        status.setClient(client);

        for (int i = 0; i < callers.length; i++) {
            status.addCaller(callers[i]);
        }

        status.pack();
        status.setLocationRelativeTo(parent);

        // The dialog is packed with the caller rows visible and then shrunk to the height without
        // them, so details start collapsed while the width still fits the widest row.
        int width = status.getSize().width;
        status.callPanel.setVisible(false);
        status.setSize(width, status.getPreferredSize().height);

        // Always hide authentication and secure

        status.authLabel.setVisible(false);
        status.sslLabel.setVisible(false);

        // show is called on a worker thread so showStatus returns the dialog immediately, whether
        // or not super.show blocks.
        Thread t =
            new WorkerThread("Call Status Thread") {
                public void run() {
                    status.show();
                }
            };
        t.start();

        return status;
    }

    public void callStatusChanged(final CallStatusEvent event)
    {
        if (OnlineDebug.ONLINE.show()) {
            switch (event.getStatus()) {
                case CallStatusEvent.CALLING:
                    System.out.println("Status of the jinx Call : "
                        + "Calling");
                    break;
                case CallStatusEvent.CONNECTED:
                    System.out.println("Status of the jinx Call : "
                        + "Connected");
                    break;
                case CallStatusEvent.FAILED:
                    System.out.println("Status of the jinx Call : "
                        + "Failed");
                    break;
                case CallStatusEvent.SECURING:
                    System.out.println("Status of the jinx Call : "
                        + "Securing");
                    break;
                case CallStatusEvent.SECURED:
                    System.out.println("Status of the jinx Call : "
                        + "Secured");
                    break;
                case CallStatusEvent.AUTHENTICATING:
                    System.out.println("Status of the jinx Call : "
                        + "Authenticating");
                    break;
                case CallStatusEvent.AUTHENTICATED:
                    System.out.println("Status of the jinx Call : "
                        + "Authenticated");
                    break;
            }
        }

        // Label changes run on the Swing thread; state is read and written only inside this
        // runnable, so it follows events in the order they were posted.
        SwingRunnerSupport.invokeLater(new Runnable() {
                public void run() {
                    switch (event.getStatus()) {
                        case CallStatusEvent.AUTHENTICATED:
                            authLabel.setIcon(okIcon);
                            break;
                        case CallStatusEvent.AUTHENTICATING:
                            authLabel.setIcon(activeIcon);
                            authLabel.setVisible(true);
                            break;
                        case CallStatusEvent.CALLING:
                            connectLabel.setIcon(activeIcon);
                            connectLabel.setVisible(true);
                            break;
                        case CallStatusEvent.CONNECTED:
                            connectLabel.setIcon(okIcon);
                            break;
                        case CallStatusEvent.FAILED:

                            // set the fail icon right where the last
                            // active occured

                            switch (state) {
                                case CallStatusEvent.AUTHENTICATING:
                                    authLabel.setIcon(failIcon);
                                    state = event.getStatus();
                                    // Every branch of this inner switch returns, so FAILED never
                                    // falls through into the SECURED case below; state is set
                                    // before each return because the assignment at the end is
                                    // skipped.
                                    return;

                                case CallStatusEvent.SECURING:
                                    sslLabel.setIcon(failIcon);
                                    state = event.getStatus();
                                    return;

                                case CallStatusEvent.CALLING:
                                    connectLabel.setIcon(failIcon);
                                    state = event.getStatus();
                                    return;

                                default:
                                    state = event.getStatus();
                                    return;
                            }

                        case CallStatusEvent.SECURED:
                            sslLabel.setIcon(okIcon);
                            break;
                        case CallStatusEvent.SECURING:
                            sslLabel.setIcon(activeIcon);
                            sslLabel.setVisible(true);
                            break;
                    }
                    state = event.getStatus();
                }
            });
    }


    public void connectionStatusChanged(ConnectionEvent event)
        throws JinxConnectionException
    {
        // Any connection event closes the dialog, whatever its kind; the debug loop after it still
        // works because doClose does not clear callers.
        doClose();
        if (OnlineDebug.ONLINE.show()) {
            for (int i = 0; i < callers.size(); i++) {
                Caller caller = ((CallerStatus)callers.get(i)).theCaller;
                if (caller.getEndpoint() != null) {
                    System.out.println("The client is connected( "
                        + caller.getTarget() + ")");
                }
            }
        }
    }

}
