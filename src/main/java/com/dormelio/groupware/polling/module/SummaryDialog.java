/*
 * Non-modal dialog that shows live poll results for the local client's current group. Each answer
 * has a row with an icon label, a bar and a "count/total (pct%)" text, and a further row counts
 * clients with no answer. The constructor builds the layout in jbInit, registers the Listener with
 * the client list and the connection, then runs a first updateMode, updateTotal and updateValues.
 * Later events set flags on the Listener and queue it, and its run method refreshes only the
 * flagged parts. While an imps listener knows an ImageAcceptAPI, the publish button is shown and
 * publishStats passes the panel to that API as an image.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.imps.ImpsAvailableListener;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.polling.PollingProtocol;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class SummaryDialog extends EasyDialog {
    private static final long serialVersionUID = 8884522214182327656L;

    /**
     * Width forced after every pack; the height always comes from the packed layout.
     */
    private static final int WIDTH = 400;

    private static I18n i18n = I18n.create(new Object(){});

    private static final ImageIcon YES = i18n.getIcon("PollInfoColumn.yesIcon");
    private static final ImageIcon NO = i18n.getIcon("PollInfoColumn.noIcon");
    private static final ImageIcon A = i18n.getIcon("PollInfoColumn.aIcon");
    private static final ImageIcon B = i18n.getIcon("PollInfoColumn.bIcon");
    private static final ImageIcon C = i18n.getIcon("PollInfoColumn.cIcon");
    private static final ImageIcon D = i18n.getIcon("PollInfoColumn.dIcon");
    private static final ImageIcon E = i18n.getIcon("PollInfoColumn.eIcon");
    @SuppressWarnings("unused")
    private static final ImageIcon FASTER = i18n.getIcon("PollInfoColumn.fasterIcon");
    @SuppressWarnings("unused")
    private static final ImageIcon SLOWER = i18n.getIcon("PollInfoColumn.slowerIcon");

    /**
     * Source of the local group, client properties and events; set once in the constructor and
     * read by every update method.
     */
    ClientList clients = null;

    JButton publishButton = new JButton();
    JButton doneButton = new JButton();

    JPanel panel = new JPanel();
    GridBagLayout panelLayout = new GridBagLayout();

    JLabel r1Label = new JLabel();
    JLabel r1Stats = new JLabel();
    JProgressBar r1Value = new JProgressBar();

    JLabel r2Label = new JLabel();
    JLabel r2Stats = new JLabel();
    JProgressBar r2Value = new JProgressBar();

    JLabel r3Label = new JLabel();
    JLabel r3Stats = new JLabel();
    JProgressBar r3Value = new JProgressBar();

    JLabel r4Label = new JLabel();
    JLabel r4Stats = new JLabel();
    JProgressBar r4Value = new JProgressBar();

    JLabel r5Label = new JLabel();
    JLabel r5Stats = new JLabel();
    JProgressBar r5Value = new JProgressBar();

    JLabel r6Label = new JLabel();
    JLabel r6Stats = new JLabel();
    JProgressBar r6Value = new JProgressBar();

    /**
     * Index i is row i in all three arrays: 0 to 4 are answer rows and 5 is the no-answer row.
     * labels has only the first five entries, so loops over labels never touch the no-answer
     * label.
     */
    JLabel labels[] = { r1Label, r2Label, r3Label, r4Label, r5Label };
    JLabel stats[] = { r1Stats, r2Stats, r3Stats, r4Stats, r5Stats, r6Stats };
    JProgressBar values[] = { r1Value, r2Value, r3Value, r4Value, r5Value, r6Value };

    /**
     * Set and cleared by the imps listener and also cleared by cleanup; while it is null,
     * publishStats returns false and the add and remove accessibility methods do nothing.
     */
    ImageAcceptAPI publishAPI = null;
    /**
     * Holds the result of the most recent publish attempt and is replaced on every call to
     * publishStats.
     */
    ImageAcceptData publishData = null;

    /**
     * This one instance is added to four event sources in the constructor and removed from the
     * same four in cleanup.
     */
    private Listener listener = new Listener();

	public SummaryDialog(Frame owner,ClientList clients, String title, Imps imps) {
        super(owner,title, false);
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        this.clients = clients;

        // we should be ready to enable the publish button if we get an API ready
        // listener back for the image accept API.
        ImpsAvailableListener<ImageAcceptAPI> impsListener = new ImpsAvailableListener<ImageAcceptAPI>() {
            public void available(ImageAcceptAPI instance) {
                // The provider name fills the button caption before the button is shown; removed
                // drops the API and hides the button again, so publishStats stops working.
                publishAPI = instance;
                publishButton.setText(i18n.getString(StringsProperties.SUMMARYDIALOG_PUBLISH,
                        new Object[] { instance.getProvider() }));
                publishButton.setVisible(true);
            }
            public void removed(ImageAcceptAPI instance) {
                publishAPI = null;
                publishButton.setVisible(false);
            }
        };
        // Registered before jbInit, which reads publishAPI to set the publish button's initial
        // visibility and focus.
        imps.addImpsAvailableListener(impsListener, ImageAcceptAPI.class);

        // A layout failure is logged and rethrown as an unchecked exception, so the constructor
        // never returns a half-built dialog.
        try {
            jbInit();
        } catch (Throwable t) {
            LogSupport.exception(this, "SummaryDialog",t,true);
            throw new RuntimeException();
        }

        // The client listener catches joins and leaves, the two property listeners catch answer
        // and mode changes, and the group listener catches moves between groups; every one of them
        // ends in Listener.run.
        clients.addClientListener(listener);
        clients.addClientPropertyChangeListener("pollingValue", listener);
        clients.addGroupPropertyChangeListener("pollingMode", listener);
        clients.getConnection().addClientGroupListener(listener);

        // updateTotal runs before updateValues so each bar's maximum is already the visible-client
        // count when its value is set, and a count above the old maximum is not clamped by the
        // bar's model.
        updateMode();
        updateTotal();
        updateValues();
	}

    /**
     * Removes the listener from the four sources it was added to in the constructor and then drops
     * it; with publishAPI cleared, publishStats returns false afterwards.
     */
    public void cleanup() {
        publishAPI = null;

        // remove presence listeners
        clients.removeClientListener(listener);
        clients.removeClientPropertyChangeListener(listener);
        clients.removeGroupPropertyChangeListener(listener);
        clients.getConnection().removeClientGroupListener(listener);

        listener = null;
    }

    // need to invalidate dialog (because of text) before showing.
    @Override
    public void show() {
        // give the window a known size
        pack();
        // Only the packed height is kept; the width becomes WIDTH, and because only the bar column
        // has weight, the extra width goes to the bars.
        Dimension s = getSize();
        setSize(WIDTH,s.height);
        super.show();
    }

	/**
	 * Builds a grid of six rows and three columns (label, bar, stats text); every row after the
	 * first gets a top inset of 6 pixels, and the bar and stats columns get a left inset of 6.
	 */
	private void jbInit() throws Exception {
        panel.setLayout(panelLayout);

        // The UI is replaced before the colours are set, because setProgressBarUI also sets a dark
        // grey foreground that the per-row colours below must overwrite.
        setProgressBarUI(r1Value);
        setProgressBarUI(r2Value);
        setProgressBarUI(r3Value);
        setProgressBarUI(r4Value);
        setProgressBarUI(r5Value);
        setProgressBarUI(r6Value);

        r1Value.setForeground(Color.red);
        r2Value.setForeground(Color.blue);
        r3Value.setForeground(Color.green);
        r4Value.setForeground(Color.yellow);
        r5Value.setForeground(Color.cyan);
        r6Value.setForeground(Color.black);

        // Only the no-answer label gets fixed text; the five answer labels get their icons from
        // updateMode.
        r6Label.setText(i18n.getString(StringsProperties.SUMMARYDIALOG_NOANSWER));

        panel.add(r1Label,   new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(r1Value,   new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
        panel.add(r1Stats,   new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));

        panel.add(r2Label,   new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
        panel.add(r2Value,   new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
        panel.add(r2Stats,   new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));

        panel.add(r3Label,   new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
        panel.add(r3Value,   new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
        panel.add(r3Stats,   new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));

        panel.add(r4Label,   new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
        panel.add(r4Value,   new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
        panel.add(r4Stats,   new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));

        panel.add(r5Label,   new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
        panel.add(r5Value,   new GridBagConstraints(1, 4, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
        panel.add(r5Stats,   new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));

        panel.add(r6Label,   new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
        panel.add(r6Value,   new GridBagConstraints(1, 5, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
        panel.add(r6Stats,   new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));

        // Done only hides the dialog, as closing does, so it can be shown again and keeps updating
        // until cleanup is called.
        doneButton.setText(i18n.getString(StringsProperties.SUMMARYDIALOG_DONEBTN));
        doneButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        // The button is always added, and shown only while the imps listener above knows an API.
        publishButton.setVisible(publishAPI != null);
        publishButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                publishStats();
            }
        });
        addPassiveComponent(publishButton);

        // the bar is just a visual element that doesn't have text. When using the default
        // for painting text, it looks icky so we just turn it off.
        for (int i=0; i < values.length; i++) {
            values[i].setStringPainted(false);
        }

        addCancelButton(doneButton);

        setDefaultCloseOperation(HIDE_ON_CLOSE);

        setContent(panel);
        // Focus goes to the publish button only if an API was already known when jbInit ran.
        setInitialFocus((publishAPI != null)?publishButton:doneButton);
    }

	/**
	 * Returns false when no API is known, or when the returned data carries an exception, in which
	 * case a message with that exception's text is shown without blocking; otherwise returns true.
	 */
	public boolean publishStats() {
		if (publishAPI == null) {
			return false;
		}

		if (PollingProtocol.DEBUG.show()) {
			System.out.println("polling: publishing results");
		}

		// When the dialog is hidden, the panel is packed to the same fixed width and validated so
		// that it has the layout it would have on screen before it is handed to setImage.
		panel.setVisible(true);
		if (!this.isVisible()) {
		    pack();
            Dimension s = getSize();
		    setSize(WIDTH,s.height);
            validate();
		}

        // A fresh data object goes in on every call; setImage's return value replaces it and is
        // the one checked for an exception.
        publishData = new ImageAcceptData((byte)8,(byte)0,(byte)0);

		publishData = publishAPI.setImage(panel, i18n.getString(StringsProperties.SUMMARYDIALOG_POLLINGSUMMARY),
				publishData);
		if (publishData.getException() != null) {
			ModalDialog.showMessageDialogAsync(-1, this, i18n.getString(StringsProperties.SUMMARYDIALOG_CANTPUBLISHMSG,
						new Object[] { publishData.getException().getMessage() }),
					i18n.getString(StringsProperties.SUMMARYDIALOG_CANTPUBLISHTITLE),
					0);
			return false;
		}
		return true;
	}

	/**
	 * The listener goes straight to the current API and is not stored, so a listener added while
	 * no API is known has no effect, even after an API appears.
	 */
	public void addImageAccessibilityListener(ImageAcceptAccessibleListener l) {
		if (publishAPI != null) {
			publishAPI.addAccessibleListener(l);
		}
	}

	/**
	 * Like the add method, this does nothing while no API is known.
	 */
	public void removeImageAccessibilityListener(ImageAcceptAccessibleListener l) {
		if (publishAPI != null) {
			publishAPI.removeAccessibleListener(l);
		}
	}


    // determine and update the current values in the table.
    private void updateValues() {
        // Each count slot matches a row: slot 0 for 'a' or 'n', slot 1 for 'b' or 'y', slots 2 to
        // 4 for 'c' to 'e', and slot 5 for no answer (' ').
        int count[] = new int[6];
        ClientInfo ci = null;
        char value = ' ';
        int total = 0;

        ClientGroup cg = clients.getMyGroup();
        // Without a group, the early return leaves the bars and texts as they were; updateTotal
        // and updateMode do the same.
        if (cg == null) {
            return;
        }

        Iterator<ClientInfo> i = cg.iterator();
        while(i.hasNext()) {
           ci = i.next();

           // If the client that just changed isn't
           // visible in the group, ignore the event.
           if (!ci.isVisible()) {
                continue;
           }

           // A client without the property counts as no answer, because ' ' is the fallback value.
           value = ((Character)ci.getProperty("pollingValue", ' ')).charValue();

           // track our positive/negative statistics
           total++;

           switch(value) {
           case ' ':count[5]++;
                    break;
           case 'a':
           case 'n':count[0]++;
                    break;
           case 'b':
           case 'y':count[1]++;
                    break;
           case 'c':count[2]++;
                    break;
           case 'd':count[3]++;
                    break;
           case 'e':count[4]++;
                    break;
           }
        }


        // Example: four visible clients answering 'y', 'y', 'n' and ' ' give row 1 "2/4 (50%)",
        // row 0 "1/4 (25%)" and row 5 "1/4 (25%)". Integer division truncates, so 1 of 3 shows
        // 33%. A row with a zero count shows no text, and a nonzero count means total is at least
        // 1, so the division never divides by zero.
        for (int i1 = 0; i1 < values.length; i1++) {
            values[i1].setValue(count[i1]);
            if (count[i1] == 0) {
                stats[i1].setText(null);
            } else {
                int pct = (count[i1]*100)/total;
                String txt = count[i1]+"/"+total+" (" + pct + "%)";
                stats[i1].setText(txt);
            }
        }
    }

    private void updateTotal() {
        ClientGroup cg = clients.getMyGroup();
        if (cg == null) {
            return;
        }
        // Each bar's maximum is the group's visible size, the same clients updateValues counts, so
        // a full bar means every visible client gave that answer.
        int count = cg.getVisibleSize();
        for (int i1 = 0; i1 < values.length; i1++) {
            values[i1].setMaximum(count);
        }
    }

    // we need to adjust the view based on whether we are in a true/false
    // or multiple choice poll
    private void updateMode() {
        ClientGroup cg = clients.getMyGroup();
        if (cg == null) {
            return;
        }
        // if nothing, make all invisible, then setup the other elements
        // similar to how we would do for the accept multiple situation
        for (int i = 0; i < labels.length; i++) {
            labels[i].setIcon(null);
            labels[i].setText(null);
            labels[i].setVisible(false);
            stats[i].setVisible(false);
            values[i].setVisible(false);
        }

        // Mode 1 shows two rows, with the no icon on row 0 and the yes icon on row 1. Modes 2 to 4
        // fall through, so mode N shows N+1 rows: mode 3 enters at case 3 and shows D, C, B and A
        // on rows 3 down to 0. Any other mode, including the fallback 0, leaves the five answer
        // rows hidden; the no-answer row is not hidden here.
        switch (((Short)cg.getProperty("pollingMode", (short)0)).shortValue()) {
        case 1:
            labels[0].setIcon(NO);
            labels[0].setVisible(true);
            stats[0].setVisible(true);
            values[0].setVisible(true);
            labels[1].setIcon(YES);
            labels[1].setVisible(true);
            stats[1].setVisible(true);
            values[1].setVisible(true);
            break;
        case 4: labels[4].setIcon(E);
            labels[4].setVisible(true);
            stats[4].setVisible(true);
            values[4].setVisible(true);
        case 3: labels[3].setIcon(D);
            labels[3].setVisible(true);
            stats[3].setVisible(true);
            values[3].setVisible(true);
        case 2: labels[2].setIcon(C);
            labels[2].setVisible(true);
            stats[2].setVisible(true);
            values[2].setVisible(true);
            labels[1].setIcon(B);
            labels[1].setVisible(true);
            stats[1].setVisible(true);
            values[1].setVisible(true);
            labels[0].setIcon(A);
            labels[0].setVisible(true);
            stats[0].setVisible(true);
            values[0].setVisible(true);
            break;
        default:
            break;
        }

        // Re-packs because the row visibility changed the preferred height, then puts back the
        // fixed width.
        pack();
        Dimension s = getSize();
        setSize(WIDTH,s.height);
        validate();
    }

    /**
     * Replaces the look-and-feel UI with the basic one and sets a grey border and grey colours;
     * jbInit then gives each row its own foreground colour.
     */
    private static void setProgressBarUI(JProgressBar bar) {
        bar.setUI(new BasicProgressBarUI());
        bar.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
        bar.setForeground(Color.darkGray);
        bar.setBackground(Color.lightGray);
    }

    /**
     * This listener will be added to the clientInfoList so we can keep
     * the summary view up to date in realtime.
     */
    class Listener implements ClientListener, PropertyChangeListener,
            ClientGroupListener,  Runnable {

        /**
         * These flags record which parts need a refresh. They are volatile so run sees writes made
         * by the handlers. Several events before one run collapse into a single refresh, and any
         * later queued run finds the flags cleared and does nothing.
         */
        private volatile boolean totalChanged = false;
        private volatile boolean modeChanged = false;
        private volatile boolean valuesChanged = false;

        /**
         * Called when clients added/removed from the public list, so we can
         * spot changes in our private group.
         */
        public void onAddClient(ClientEvent e) {
            // A join changes the visible count; if the added client is the local one, the answer
            // rows are rebuilt for the mode as well.
            totalChanged = true;
            ClientInfo ci = null;
            if (clients != null) {
                ci = clients.get(e.getAddress());
            }
            if ((ci != null) && ci.isMe()) {
                modeChanged = true;
            }
            SwingRunnerSupport.invokeLater(this);
        }

        /**
         * Called when clients added/removed from the public list, so we can
         * spot changes in our private group.
         */
        public void onRemoveClient(ClientEvent e) {
            // A leaving client may have held a counted answer, so the values are recomputed along
            // with the total.
            totalChanged = true;
            valuesChanged = true;
            SwingRunnerSupport.invokeLater(this);
        }

        public void propertyChange(PropertyChangeEvent e) {
            // Both registered properties arrive here: any change recounts the values, and a
            // pollingMode change also rebuilds the rows.
            if (e.getPropertyName().equals("pollingMode")) {
                modeChanged = true;
            }
            valuesChanged = true;
            SwingRunnerSupport.invokeLater(this);
        }

        public void clientGroupCreated(ClientGroupEvent e) {}
        public void clientGroupDeleted(ClientGroupEvent e) {}
        public void clientGroupRenamed(ClientGroupEvent e) {}

        // cover changing from one private group to another.
        public void clientGroupChanged(ClientGroupEvent e) {

            // When the local client moves, it is in a different group, so everything is
            // recomputed; another client entering or leaving the local group changes only the
            // total and the values.
            if (e.getClient().isMe()) {
                modeChanged = true;
                valuesChanged = true;
                totalChanged = true;
            }
            if (e.getGroupID() == clients.getMyGroupID() ||
                e.getPreviousGroupID() == clients.getMyGroupID()) {
            	// from/to public,  previous is our private group elsewhere
            	totalChanged = true;
            	valuesChanged = true;
            }
            SwingRunnerSupport.invokeLater(this);
        }

        /**
         * Runs on the AWT event thread so we can safely update the UI.
         */
        public void run() {
            // Each flag is cleared before its update, so an event that arrives during the update
            // sets the flag again and is handled by the next queued run. Total runs before values
            // for the same clamping reason as in the constructor.
            if (totalChanged) {
                totalChanged = false;
                updateTotal();
            }
            if (modeChanged) {
                modeChanged = false;
                updateMode();
            }
            if (valuesChanged) {
                valuesChanged = false;
                updateValues();
            }
        }
    }
}
