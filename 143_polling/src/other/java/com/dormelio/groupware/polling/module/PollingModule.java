/*
 * Runs the classroom polling feature inside a conference client: it builds toolbar toggle buttons
 * and menu items for answer choices, poll modes, show, lock and publish, and keeps them in step
 * with shared properties on the client list. A control press writes pollingMode, pollingVisible or
 * pollingLocked on this client's group, or pollingValue on this client. Listeners registered in
 * configure then receive those property changes and refresh the selections on the Swing thread,
 * and updateUI decides which controls and the results column are visible. configure must run
 * before start, which builds the SummaryDialog that publishing and the summary menu rely on;
 * unconfigure and stop undo them.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * The PollingModule class implements the polling module.
 */
public class PollingModule extends ModuleAdapter implements PropertyChangeListener, ClientGroupListener,
        ImageAcceptAccessibleListener, ItemListener, ActionListener
{
    /** client property key holding a choice button's resource key. */
    private static final String BTN_KEY_PROP = "com.dormelio.polling.pollBtnKey";
    /** the i18n factory */
    private I18n i18n = new I18n(this);
    /** the frame for the app */
    private Frame appFrame = null;
    /**
     * Icons for the chair's show, lock and publish toolbar buttons, loaded once in the constructor
     * from i18n resource keys.
     */
    private ImageIcon showIcon = null;
    private ImageIcon lockIcon = null;
    private ImageIcon publishIcon = null;
    /**
     * Answer toggle buttons built by makeChoiceBtn; each carries a one-character action command
     * that becomes the pollingValue when pressed.
     */
    private JToggleButton yesButton = null;
    private JToggleButton noButton = null;
    private JToggleButton aButton = null;
    private JToggleButton bButton = null;
    private JToggleButton cButton = null;
    private JToggleButton dButton = null;
    private JToggleButton eButton = null;
    /**
     * Pace answers whose action commands are '<' and '>' rather than letters.
     */
    private JToggleButton slowerButton = null;
    private JToggleButton fasterButton = null;
    /**
     * Chair toggles mirrored by showMenu and lockMenu; both the button and the menu item write the
     * same group property, so each pair is kept selected together.
     */
    private JToggleButton showButton = null;
    private JToggleButton lockButton = null;
    /**
     * Poll mode selectors built by makeModeSel, with action commands "0" to "5" in this order, all
     * in menuGrp so at most one is selected.
     */
    private JCheckBoxMenuItem noneMenu = null;
    private JCheckBoxMenuItem yesNoMenu = null;
    private JCheckBoxMenuItem aToCMenu = null;
    private JCheckBoxMenuItem aToDMenu = null;
    private JCheckBoxMenuItem aToEMenu = null;
    private JCheckBoxMenuItem paceMenu = null;
    /** button to publish poll */
    private JButton publishButton = null;
    /**
     * Results column built in configure from the client list; showColumn does nothing while it is
     * null.
     */
    private PollInfoColumn column = null;
    /**
     * Opens the summary dialog; it is made visible only together with the other chair items.
     */
    private JMenuItem showSummary = null;
    /** whether participants may view results */
    private JCheckBoxMenuItem showMenu = null;
    /** whether results are frozen */
    private JCheckBoxMenuItem lockMenu = null;
    /** menuitem to publish poll */
    private JMenuItem publishMenu = null;
    /**
     * Menu separators shown and hidden along with the chair items; separator3 is also shown only
     * while a poll mode other than none is active.
     */
    private JSeparator separator1 = new JSeparator();
    private JSeparator separator2 = new JSeparator();
    private JSeparator separator3 = new JSeparator();
    /**
     * Menu twins of the answer buttons, with the same action commands, so a vote works from either
     * control and propertyChange selects both.
     */
    private JCheckBoxMenuItem yesMenu = null;
    private JCheckBoxMenuItem noMenu = null;
    private JCheckBoxMenuItem aMenu = null;
    private JCheckBoxMenuItem bMenu = null;
    private JCheckBoxMenuItem cMenu = null;
    private JCheckBoxMenuItem dMenu = null;
    private JCheckBoxMenuItem eMenu = null;
    private JCheckBoxMenuItem slowerMenu = null;
    private JCheckBoxMenuItem fasterMenu = null;
    /**
     * Groups only the six mode selectors; answer buttons and menus are exclusive only because
     * propertyChange clears them all before selecting one pair.
     */
    private ButtonGroup menuGrp = new ButtonGroup();
    /** fed in by configure */
    private Client client = null;
    /** fed in by configure */
    private ClientList clients = null;
    /**
     * Created in start and set back to null in stop; publishing, the summary menu and
     * showChairItems dereference it.
     */
    private SummaryDialog stats = null;
    /**
     * Flag indicating if the stats dialog has been positioned for display the
     * first time.
     */
    private boolean statsPositioned = false;

    /**
     * Create a new polling module.
     */
    public PollingModule()
    {
        // The order here matters: every button and menu item must exist before any listener can
        // fire, because propertyChange and setLocked touch all of them without null checks.
        super("Polling");
        VersionManager.getInstance().registerComponent(this);
        showIcon = i18n.getIcon("PollingModule.showIcon");
        showButton = new JToggleButton(showIcon);
        showButton.setToolTipText(i18n.getString("PollingModule.showTip"));
        showButton.setPreferredSize(new Dimension(28, 28));
        showButton.addActionListener(this);
        showButton.addItemListener(this);
        lockIcon = i18n.getIcon("PollingModule.lockIcon");
        lockButton = new JToggleButton(lockIcon);
        lockButton.setToolTipText(i18n.getString("PollingModule.lockTip"));
        lockButton.setPreferredSize(new Dimension(28, 28));
        lockButton.addActionListener(this);
        lockButton.addItemListener(this);
        publishIcon = i18n.getIcon("PollingModule.publishIcon");
        publishButton = new JButton(publishIcon);
        publishButton.setToolTipText(i18n.getString("PollingModule.publishTip"));
        publishButton.setPreferredSize(new Dimension(28, 28));
        publishButton.addActionListener(this);
        // Answer buttons take their i18n keys from the first argument and their action command
        // from the character; "yes" becomes command "y".
        yesButton = makeChoiceBtn("yes", 'y');
        noButton = makeChoiceBtn("no", 'n');
        aButton = makeChoiceBtn("a", 'a');
        bButton = makeChoiceBtn("b", 'b');
        cButton = makeChoiceBtn("c", 'c');
        dButton = makeChoiceBtn("d", 'd');
        eButton = makeChoiceBtn("e", 'e');
        slowerButton = makeChoiceBtn("slower", '<');
        fasterButton = makeChoiceBtn("faster", '>');
        yesMenu = makeChoiceMenu("yes", 'y');
        noMenu = makeChoiceMenu("no", 'n');
        aMenu = makeChoiceMenu("a", 'a');
        bMenu = makeChoiceMenu("b", 'b');
        cMenu = makeChoiceMenu("c", 'c');
        dMenu = makeChoiceMenu("d", 'd');
        eMenu = makeChoiceMenu("e", 'e');
        slowerMenu = makeChoiceMenu("slower", '<');
        fasterMenu = makeChoiceMenu("faster", '>');

        // Each answer menu gets the platform menu shortcut plus a digit, numbered within its own
        // answer set.
        yesMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        noMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        aMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        bMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        cMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        dMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        eMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_5, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        slowerMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        fasterMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        // Only the "none" selector starts selected, matching the pollingMode default of 0 read
        // everywhere else.
        noneMenu = makeModeSel("none", (short) 0, true);
        yesNoMenu = makeModeSel("yesNo", (short) 1, false);
        aToCMenu = makeModeSel("aToC", (short) 2, false);
        aToDMenu = makeModeSel("aToD", (short) 3, false);
        aToEMenu = makeModeSel("aToE", (short) 4, false);
        paceMenu = makeModeSel("pace", (short) 5, false);
        // Chair menu items: the summary opener plus the show and lock check items, which get both
        // listeners so actionPerformed writes the property and itemStateChanged swaps the tooltip.
        showSummary = new CMenuItem(i18n.getString("PollingModule.showSummary"));
        showSummary.setToolTipText(i18n.getString("PollingModule.summaryTip"));
        showSummary.addActionListener(this);
        showMenu = new CCheckBoxMenuItem(i18n.getString("PollingModule.showAnswersMenu"));
        showMenu.addActionListener(this);
        showMenu.addItemListener(this);
        showMenu.setToolTipText(i18n.getString("PollingModule.showTip"));
        lockMenu = new CCheckBoxMenuItem(i18n.getString("PollingModule.lockAnswersMenu"));
        lockMenu.addActionListener(this);
        lockMenu.addItemListener(this);
        lockMenu.setToolTipText(i18n.getString("PollingModule.lockTip"));
        publishMenu = new CMenuItem(i18n.getString("PollingModule.publishMenu"));
        publishMenu.addActionListener(this);
        publishMenu.setToolTipText(i18n.getString("PollingModule.publishTip"));
        // Publishing starts disabled; onAccessChange enables it later when the summary dialog
        // reports that it can publish.
        publishButton.setEnabled(false);
        publishMenu.setEnabled(false);
        registerModuleType(1);
        registerTitleAndMnemonic(i18n.getString("PollingModule.title"));
    }

    /**
     * Get the command classes used by this module.
     *
     * @return the command classes used by this module
     */
    public Class[] getCommandClasses()
    {
        // Each slot loads its command class the first time and caches it in the matching static
        // field, so later calls reuse the cached Class; a missing class surfaces as
        // NoClassDefFoundError from classForName.
        return new Class[] {
                setPollTypeCmdClass == null
                        ? (setPollTypeCmdClass = classForName("com.dormelio.groupware.polling.module.SetPollTypeCmd"))
                        : setPollTypeCmdClass,
                publishPollStatisticsToWhiteboardCmdClass == null
                        ? (publishPollStatisticsToWhiteboardCmdClass = classForName("com.dormelio.groupware.polling.module.PublishPollStatisticsToWhiteboardCmd"))
                        : publishPollStatisticsToWhiteboardCmdClass,
                showPollResponsesCmdClass == null
                        ? (showPollResponsesCmdClass = classForName("com.dormelio.groupware.polling.module.ShowPollResponsesCmd"))
                        : showPollResponsesCmdClass,
                hidePollResponsesCmdClass == null
                        ? (hidePollResponsesCmdClass = classForName("com.dormelio.groupware.polling.module.HidePollResponsesCmd"))
                        : hidePollResponsesCmdClass,
                lockPollResponsesCmdClass == null
                        ? (lockPollResponsesCmdClass = classForName("com.dormelio.groupware.polling.module.LockPollResponsesCmd"))
                        : lockPollResponsesCmdClass,
                unlockPollResponsesCmdClass == null
                        ? (unlockPollResponsesCmdClass = classForName("com.dormelio.groupware.polling.module.UnlockPollResponsesCmd"))
                        : unlockPollResponsesCmdClass
        };
    }

    /**
     * Builds one answer toggle: the icon and tooltip come from "PollingModule.<key>Icon" and
     * "<key>Tip", the action command is the single character, and the key is stored under
     * BTN_KEY_PROP so itemStateChanged can restore the tooltip after deselection.
     */
    private JToggleButton makeChoiceBtn(String key, char value)
    {
        ImageIcon icon = i18n.getIcon("PollingModule." + key + "Icon");
        JToggleButton btn = new JToggleButton(icon);
        // A one-element char array gives a one-character String, so actionPerformed can read the
        // answer back with charAt(0).
        char cmd[] = new char[1];
        cmd[0] = value;
        btn.setToolTipText(i18n.getString("PollingModule." + key + "Tip"));
        btn.setActionCommand(new String(cmd));
        btn.putClientProperty(PollingModule.BTN_KEY_PROP, key);
        btn.setPreferredSize(new Dimension(28, 28));
        btn.addActionListener(this);
        btn.addItemListener(this);
        return btn;
    }

    /**
     * Like makeChoiceBtn but for a check menu item; its icon is read from a
     * PollInfoColumn-prefixed resource key, while its label and tooltip use PollingModule keys.
     */
    private JCheckBoxMenuItem makeChoiceMenu(String key, char value)
    {
        ImageIcon icon = i18n.getIcon("PollInfoColumn." + key + "Icon");
        JCheckBoxMenuItem item = new CCheckBoxMenuItem(i18n.getString("PollingModule." + key + "Menu"), icon);
        char cmd[] = new char[1];
        cmd[0] = value;
        item.setToolTipText(i18n.getString("PollingModule." + key + "Tip"));
        item.setActionCommand(new String(cmd));
        item.putClientProperty(PollingModule.BTN_KEY_PROP, key);
        item.addActionListener(this);
        item.addItemListener(this);
        return item;
    }

    /**
     * Builds one mode selector whose action command is the decimal mode number, for example
     * (short) 3 gives "3"; actionPerformed sees the leading digit and parses it back. No item
     * listener is added, so itemStateChanged never handles these items.
     */
    private JCheckBoxMenuItem makeModeSel(String key, short value, boolean dft)
    {
        String msg = i18n.getString("PollingModule." + key + "Menu");
        String tip = i18n.getString("PollingModule." + key + "ModeTip");
        JCheckBoxMenuItem item = new CCheckBoxMenuItem(msg);
        item.setToolTipText(tip);
        item.setActionCommand(Short.toString(value));
        // Adding to menuGrp before setSelected means selecting one mode clears the others, both
        // here and when propertyChange or updateUI select a mode later.
        menuGrp.add(item);
        item.setSelected(dft);
        item.addActionListener(this);
        return item;
    }

    /**
     * Returns null before configure and after unconfigure.
     */
    public ClientList getClientList()
    {
        return this.clients;
    }

    /**
     * Returns null before start and after stop.
     */
    public SummaryDialog getStatsDialog()
    {
        return this.stats;
    }

    /**
     * Method to be implemented by modules that are based on conference state.
     *
     * @throws ModuleInapplicableException always since initialization is always
     *                                     based on a conference
     */
    public void configure() throws ModuleInapplicableException
    {
        // This module works only inside a conference, so the variant without a client always
        // refuses.
        throw new ModuleInapplicableException("The " + getClass().getName() + " module is irrelevant outside of a conference.");
    }

    /**
     * Method used by conference-specific modules to provide initialization
     * information.
     *
     * @param theClient The Client object for the current app state.
     */
    public void configure(Client theClient, Frame top)
    {
        // Stores the frame that start passes to the summary dialog and showSummaryDialog centers
        // it on, then the client and its list that every listener reads.
        appFrame = top;
        client = theClient;
        clients = client.getClientList();
        // A new column is built for each configure, bound to this client list.
        column = new PollInfoColumn(clients);
        // Every property registered here arrives at propertyChange, which ends by calling
        // updateUI; unconfigure removes the same seven listeners before clearing the fields.
        clients.addPropertyChangeListener("chair", this);
        clients.addPropertyChangeListener("Label.moderators", this);
        clients.addGroupPropertyChangeListener("pollingVisible", this);
        clients.addGroupPropertyChangeListener("pollingLocked", this);
        clients.addGroupPropertyChangeListener("pollingMode", this);
        clients.addClientPropertyChangeListener("pollingValue", this);
        client.addClientGroupListener(this);
    }

    /**
     * Method used by conference-specific modules to un-configure, when
     * appropriate.
     */
    public void unconfigure()
    {
        // Listeners are removed while client and clients are still set, since the removal calls go
        // through them; the fields are cleared afterwards so isConfigured turns false and the
        // Swing callbacks return early.
        client.removeClientGroupListener(this);
        clients.removePropertyChangeListener("chair", this);
        clients.removePropertyChangeListener("Label.moderators", this);
        clients.removeGroupPropertyChangeListener("pollingVisible", this);
        clients.removeGroupPropertyChangeListener("pollingLocked", this);
        clients.removeGroupPropertyChangeListener("pollingMode", this);
        clients.removeClientPropertyChangeListener("pollingValue", this);
        client = null;
        clients = null;
        column = null;
    }

    /**
     * Method to be implemented to support checking of configuration state.
     *
     * @return boolean Whether this module has been configured.
     */
    public boolean isConfigured()
    {
        // Configuration is judged by the client list alone; configure sets it and unconfigure
        // clears it.
        return clients != null;
    }

    /**
     * Starts the module, creating the summary dialog and preparing for display.
     */
    public void start()
    {
        // Requires configure first, since the dialog is built from appFrame and the client list.
        stats = new SummaryDialog(appFrame, this.clients, this.i18n.getString("PollingModule.summaryTitle"));
        // This module registers as the dialog's image accessibility listener; stop removes the
        // registration before disposal.
        stats.addImageAccessibilityListener(this);
    }

    /**
     * Stops the module, disposing any component that is still open.
     */
    public void stop()
    {
        // The field is cleared before the dialog is disposed, so code reading the field afterwards
        // sees null rather than a disposed dialog.
        SummaryDialog statsDlg = this.stats;
        this.stats = null;
        if (statsDlg != null) {
            statsDlg.removeImageAccessibilityListener(this);
            statsDlg.dispose();
        }
    }

    /**
     * Gets triggered by the module's buttons and menu items.
     *
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        // Events are ignored until configure has run and the list knows this client.
        if (clients == null) {
            return;
        }
        ClientInfo ci = clients.getMyClient();
        if (ci == null) {
            return;
        }
        if (src == showSummary) {
            showSummaryDialog();
        } else if (src == showButton || src == showMenu) {
            // The button's new selection is written to this client's group; propertyChange then
            // syncs the paired button or menu item when the change comes back.
            AbstractButton btn = (AbstractButton)src;
            ClientGroup cg = clients.getMyGroup();
            setPropertyValueForGroup("pollingVisible", new Boolean(btn.isSelected()), cg);
        } else if (src == lockButton || src == lockMenu) {
            AbstractButton btn = (AbstractButton)src;
            ClientGroup cg = clients.getMyGroup();
            setPropertyValueForGroup("pollingLocked", new Boolean(btn.isSelected()), cg);
        } else if (src == publishButton || src == publishMenu) {
            // Publishing is delegated to the summary dialog, so start must have run.
            stats.publishStats();
        } else {
            // Any other source is a mode selector or an answer control, told apart by the first
            // character of its action command: digits "0" to "5" are modes; letters and '<' or '>'
            // are answers.
            AbstractButton btn = (AbstractButton)src;
            char answer = btn.getActionCommand().charAt(0);
            if (Character.isDigit(answer)) {
                // Only the newly selected mode is written; the deselection that menuGrp causes on
                // the previous item is skipped.
                if (btn.isSelected()) {
                    // For example aToDMenu has command "3", so pollingMode becomes 3 and
                    // setPropertyValueForGroup clears every member's answer.
                    short mode = Short.parseShort(btn.getActionCommand());
                    ClientGroup cg = clients.getMyGroup();
                    setPropertyValueForGroup("pollingMode", new Short(mode), cg);
                }
            } else {
                if (btn.isSelected()) {
                    // Selecting an answer stores its character as this client's pollingValue, for
                    // example 'b' for bButton or bMenu.
                    clients.getMyClient().setProperty("pollingValue", answer);
                } else {
                    // A space means no answer. The stored value is cleared only when it still
                    // equals the deselected answer, so deselecting 'a' after 'b' has already been
                    // stored keeps 'b'.
                    char was = ci.getProperty("pollingValue", ' ');
                    if (was == answer) {
                        ci.setProperty("pollingValue", ' ');
                    }
                }
            }
        }
    }

    /**
     * Show the summary dialog.
     */
    private void showSummaryDialog()
    {
        // Center the dialog over the main window the first time only.
        if (!statsPositioned) {
            // Worked centering: frame at (100,50) sized 800x600 and dialog 400x300 give x = 100 +
            // 400/2 = 300 and y = 50 + 300/2 = 200; a dialog wider than the frame gets an x left
            // of the frame's edge.
            Rectangle bounds = appFrame.getBounds();
            Dimension size = stats.getSize();
            int x = bounds.x + (bounds.width - size.width) / 2;
            int y = bounds.y + (bounds.height - size.height) / 2;
            stats.setLocation(x, y);
            // Later openings keep wherever the user moved the dialog.
            statsPositioned = true;
        }
        if (!stats.isVisible()) {
            stats.setVisible(true);
        }
        // Called even when the dialog is already showing, so a dialog hidden behind other windows
        // is raised.
        stats.toFront();
    }

    /**
     * Updates the tooltip when a button's selection changes.
     *
     * @param e what changed
     */
    public void itemStateChanged(ItemEvent e)
    {
        // Item events come from the show, lock and answer controls, which are the only ones given
        // this listener; the mode selectors have none.
        AbstractButton btn = (AbstractButton)e.getSource();
        String tip = null;
        boolean selected = btn.isSelected();
        if (btn == showMenu || btn == showButton) {
            if (selected) {
                // While results are shown, the tooltip offers to hide them and is built with the
                // client list's moderator label.
                tip = i18n.getString("PollingModule.hideTip",
                        LabelProps.get(clients, "Label.moderators"));
            } else {
                tip = i18n.getString("PollingModule.showTip");
            }
        } else if (btn == lockMenu || btn == lockButton) {
            if (selected) {
                tip = i18n.getString("PollingModule.unlockTip");
            } else {
                tip = i18n.getString("PollingModule.lockTip");
            }
        } else {
            // A selected answer's tooltip switches to the "none" text; deselecting restores the
            // answer's own tip from the key stored under BTN_KEY_PROP.
            if (selected) {
                tip = i18n.getString("PollingModule.noneTip");
            } else {
                String nm = (String)btn.getClientProperty(BTN_KEY_PROP);
                String key = "PollingModule." + nm + "Tip";
                tip = i18n.getString(key);
            }
        }
        btn.setToolTipText(tip);
    }

    /**
     * Property change listener.
     *
     * @param e the event object for the change
     */
    public void propertyChange(final PropertyChangeEvent e)
    {
        // "chair" is handled apart from the chain below: it updates the publish controls, matches
        // none of the later branches, and still reaches updateUI at the end.
        String prop = e.getPropertyName();
        if (prop.equals("chair")) {
            onAccessChange();
        }
        if (prop.equals("pollingValue")) {
            if (clients == null) {
                return;
            }
            // Only changes owned by this client's address are mirrored, so other members' votes
            // leave these buttons alone.
            if (clients.getPropertyOwner(e.getSource()) == clients.getMyAddress()) {
                // Selection updates are posted to the Swing thread. setSelected fires item events
                // but not action events, so this sync does not write pollingValue again.
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        // The list is checked again because unconfigure may have run before this
                        // task was posted or ran.
                        if (clients == null) {
                            return;
                        }
                        ClientInfo ci = clients.getMyClient();
                        if (ci == null) {
                            return;
                        }
                        char c = ci.getProperty("pollingValue", ' ');
                        // Every answer control is cleared first, so at most one button and its
                        // menu twin end up selected; a stored ' ' or any unlisted character leaves
                        // them all cleared.
                        yesButton.setSelected(false);
                        noButton.setSelected(false);
                        aButton.setSelected(false);
                        bButton.setSelected(false);
                        cButton.setSelected(false);
                        dButton.setSelected(false);
                        eButton.setSelected(false);
                        fasterButton.setSelected(false);
                        slowerButton.setSelected(false);
                        yesMenu.setSelected(false);
                        noMenu.setSelected(false);
                        aMenu.setSelected(false);
                        bMenu.setSelected(false);
                        cMenu.setSelected(false);
                        dMenu.setSelected(false);
                        eMenu.setSelected(false);
                        fasterMenu.setSelected(false);
                        slowerMenu.setSelected(false);
                        switch (c) {
                            case 'n':
                                PollingModule.this.noButton.setSelected(true);
                                PollingModule.this.noMenu.setSelected(true);
                                break;
                            case 'y':
                                PollingModule.this.yesButton.setSelected(true);
                                PollingModule.this.yesMenu.setSelected(true);
                                break;
                            case 'a':
                                PollingModule.this.aButton.setSelected(true);
                                PollingModule.this.aMenu.setSelected(true);
                                break;
                            case 'b':
                                PollingModule.this.bButton.setSelected(true);
                                PollingModule.this.bMenu.setSelected(true);
                                break;
                            case 'c':
                                PollingModule.this.cButton.setSelected(true);
                                PollingModule.this.cMenu.setSelected(true);
                                break;
                            case 'd':
                                PollingModule.this.dButton.setSelected(true);
                                PollingModule.this.dMenu.setSelected(true);
                                break;
                            case 'e':
                                PollingModule.this.eButton.setSelected(true);
                                PollingModule.this.eMenu.setSelected(true);
                                break;
                            case '>':
                                PollingModule.this.fasterButton.setSelected(true);
                                PollingModule.this.fasterMenu.setSelected(true);
                                break;
                            case '<':
                                PollingModule.this.slowerButton.setSelected(true);
                                PollingModule.this.slowerMenu.setSelected(true);
                                break;
                        }
                    }
                });
            }
        } else if (prop.equals("pollingVisible")) {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    // Without a configured list or group, the show controls fall back to
                    // unselected.
                    boolean visible = false;
                    if (clients != null) {
                        ClientGroup cg = clients.getMyGroup();
                        if (cg != null) {
                            visible = cg.getProperty("pollingVisible", false);
                        }
                    }
                    PollingModule.this.showButton.setSelected(visible);
                    PollingModule.this.showMenu.setSelected(visible);
                }
            });
        } else if (prop.equals("pollingLocked")) {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    // Same fallback as for visibility: no list or group means unlocked.
                    boolean locked = false;
                    if (clients != null) {
                        ClientGroup cg = clients.getMyGroup();
                        if (cg != null) {
                            locked = cg.getProperty("pollingLocked", false);
                        }
                    }
                    PollingModule.this.lockButton.setSelected(locked);
                    PollingModule.this.lockMenu.setSelected(locked);
                }
            });
        } else if (prop.equals("pollingMode")) {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    // Mode falls back to 0 (none) without a list or group; selecting an item
                    // clears the rest through menuGrp, and a value outside 0 to 5 matches no case
                    // and leaves the selection as it is.
                    short mode = 0;
                    if (clients != null) {
                        ClientGroup cg = clients.getMyGroup();
                        if (cg != null) {
                            mode = cg.getProperty("pollingMode", (short) 0);
                        }
                    }
                    switch (mode) {
                        case 2:
                            PollingModule.this.aToCMenu.setSelected(true);
                            break;
                        case 3:
                            PollingModule.this.aToDMenu.setSelected(true);
                            break;
                        case 4:
                            PollingModule.this.aToEMenu.setSelected(true);
                            break;
                        case 0:
                            PollingModule.this.noneMenu.setSelected(true);
                            break;
                        case 5:
                            PollingModule.this.paceMenu.setSelected(true);
                            break;
                        case 1:
                            PollingModule.this.yesNoMenu.setSelected(true);
                            break;
                    }
                }
            });
        } else if (prop.equals("Label.moderators")) {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    if (clients == null) {
                        return;
                    }
                    // The hide tooltip is rebuilt only while the list's pollingVisible is true, so
                    // it picks up the new moderator label; otherwise the show tooltip needs no
                    // label.
                    boolean hide = clients.getProperty("pollingVisible", false);
                    if (hide) {
                        String tip = PollingModule.this.i18n.getString("PollingModule.hideTip",
                                LabelProps.get(PollingModule.this.clients, "Label.moderators"));
                        PollingModule.this.showMenu.setToolTipText(tip);
                        PollingModule.this.showButton.setToolTipText(tip);
                    }
                }
            });
        }
        // Without a client list, or when getPropertyGroup returns 0 for the event's source,
        // updateUI is asked to hide the column before deciding whether to show it.
        boolean hideColumn = clients == null || clients.getPropertyGroup(e.getSource()) == 0;
        updateUI(hideColumn);
    }

    /**
     * Recomputes every visible control and the column from the current group properties. It runs
     * after each property event and each group move, and is public so other callers can force a
     * refresh.
     */
    public void updateUI(boolean hideColumn)
    {
        boolean show = false;
        // Fields are copied to locals so the null checks stay valid if unconfigure clears the
        // fields meanwhile.
        Client c = client;
        ClientList cl = clients;
        PollInfoColumn col = column;
        // Missing client, list, column or application host hides all controls and the column.
        if (c == null || cl == null || col == null || app == null) {
            removeUI();
            showColumn(false);
            return;
        }
        // In playback this client only watches: all controls stay removed and the column shows
        // when the group has results visible and a mode other than none. For example visible true
        // with mode 0 gives show false.
        if (client.isPlayback()) {
            removeUI();
            ClientGroup cg = cl.getMyGroup();
            if (cg != null) {
                short mode = cg.getProperty("pollingMode", (short) 0);
                setLocked(cg.getProperty("pollingLocked", false));
                show = cg.getProperty("pollingVisible", false);
                show &= (mode != 0);
            }
            // Hiding first and then calling showColumn(show) makes a visible column be removed and
            // added again when hideColumn is true and show is true.
            if (hideColumn) {
                showColumn(false);
            }
            showColumn(show);
            return;
        }
        // From here on, the chair role decides whether the chair items appear.
        Chair chair = ChairProtocol.getChair(c);
        // When this client is chair and its items are still hidden, the answer sets are hidden
        // first, so showChairItems adds the chair items before the switch below shows an answer
        // set again.
        if (chair.isMe() && !app.isInterfaceItemVisible(this, showButton)) {
            removeUI();
        }
        showChairItems(chair.isMe());
        ClientGroup cg = cl.getMyGroup();
        if (cg != null) {
            short mode = cg.getProperty("pollingMode", (short) 0);
            setLocked(cg.getProperty("pollingLocked", false));
            boolean grpVisible = cg.getProperty("pollingVisible", false);
            show = grpVisible;
            show &= (mode != 0);
            // The separator before the answer menus appears only for the chair while a poll mode
            // is active.
            app.setInterfaceItemVisible(this, 1, 2, separator3,
                    chair.isMe() && mode != 0);
            // Each case hides the answer sets it does not use before showing its own, then selects
            // the matching mode item. Mode 3 (aToD) shows a to d and hides yes/no, pace and e; an
            // unlisted mode changes nothing.
            switch (mode) {
                case 2:
                    showYesNo(false);
                    showPace(false);
                    showD(false);
                    showE(false);
                    showAtoC(true);
                    aToCMenu.setSelected(true);
                    break;
                case 3:
                    showYesNo(false);
                    showPace(false);
                    showE(false);
                    showAtoC(true);
                    showD(true);
                    aToDMenu.setSelected(true);
                    break;
                case 4:
                    showYesNo(false);
                    showPace(false);
                    showAtoC(true);
                    showD(true);
                    showE(true);
                    aToEMenu.setSelected(true);
                    break;
                case 0:
                    showYesNo(false);
                    showPace(false);
                    showAtoC(false);
                    showD(false);
                    showE(false);
                    noneMenu.setSelected(true);
                    break;
                case 5:
                    showYesNo(false);
                    showAtoC(false);
                    showD(false);
                    showE(false);
                    showPace(true);
                    paceMenu.setSelected(true);
                    break;
                case 1:
                    showPace(false);
                    showAtoC(false);
                    showD(false);
                    showE(false);
                    showYesNo(true);
                    yesNoMenu.setSelected(true);
                    break;
            }
        }
        // The chair sees the column while any group has a poll running.
        boolean showChair = false;
        if (chair.isMe()) {
            short mode;
            // The loop stops at the first group with a nonzero mode; the update clause runs after
            // each body, so mode is always set before it is read. Modes [0, 3, 0] stop after the
            // second group with showChair true.
            for (Iterator i = clients.groupIterator(); i.hasNext() && !showChair; showChair |= mode != 0) {
                ClientGroup grp = (ClientGroup)i.next();
                mode = grp.getProperty("pollingMode", (short) 0);
            }
        }
        // The same hide-then-show sequence as in playback, but the chair also sees the column
        // while any group's poll is running.
        if (hideColumn) {
            showColumn(false);
        }
        showColumn(show || showChair);
    }

    /**
     * Remove the UI completely.
     */
    private void removeUI()
    {
        // Hides every answer set and the chair items; each helper skips sets already hidden.
        showYesNo(false);
        showPace(false);
        showAtoC(false);
        showD(false);
        showE(false);
        showChairItems(false);
    }

    /**
     * The chair's toolbar and menu items, including publish and summary, are toggled together, and
     * showButton's current visibility stands for all of them. So the items must never be shown or
     * hidden one by one, or the early return would skip a needed change.
     */
    private void showChairItems(boolean show)
    {
        if (app == null) {
            return;
        }
        if (show == app.isInterfaceItemVisible(this, showButton)) {
            return;
        }
        boolean publish = show;
        // Toolbar buttons and menu items pass different numeric arguments to the host; items of
        // one kind keep the same pair as they stand.
        app.setInterfaceItemVisible(this, 2, 1, showButton, show);
        app.setInterfaceItemVisible(this, 2, 1, lockButton, show);
        app.setInterfaceItemVisible(this, 2, 1, publishButton, publish);
        app.setInterfaceItemVisible(this, 1, 3, noneMenu, show);
        app.setInterfaceItemVisible(this, 1, 3, yesNoMenu, show);
        app.setInterfaceItemVisible(this, 1, 3, aToCMenu, show);
        app.setInterfaceItemVisible(this, 1, 3, aToDMenu, show);
        app.setInterfaceItemVisible(this, 1, 3, aToEMenu, show);
        app.setInterfaceItemVisible(this, 1, 3, paceMenu, show);
        app.setInterfaceItemVisible(this, 1, 2, separator1, show);
        app.setInterfaceItemVisible(this, 1, 2, showMenu, show);
        app.setInterfaceItemVisible(this, 1, 2, lockMenu, show);
        app.setInterfaceItemVisible(this, 1, 2, separator2, show);
        app.setInterfaceItemVisible(this, 1, 2, publishMenu, publish);
        app.setInterfaceItemVisible(this, 1, 2, showSummary, show);
        // Losing the chair role also closes the open summary dialog; this reads stats, so the
        // dialog must already exist.
        if (stats.isVisible() && !show) {
            stats.setVisible(false);
        }
    }

    /**
     * Publish is enabled only when the summary dialog reports it can publish; this runs on chair
     * changes and needs start to have built the dialog.
     */
    public void onAccessChange()
    {
        boolean publish = stats.canPublish();
        publishButton.setEnabled(publish);
        publishMenu.setEnabled(publish);
    }

    /**
     * Toggles yes/no as one set and uses yesButton as its marker; like showAtoC, showD, showE and
     * showPace, it returns early when nothing would change or there is no host.
     */
    private void showYesNo(boolean show)
    {
        if (app == null) {
            return;
        }
        if (show == app.isInterfaceItemVisible(this, yesButton)) {
            return;
        }
        app.setInterfaceItemVisible(this, 2, 2, yesButton, show);
        app.setInterfaceItemVisible(this, 2, 2, noButton, show);
        app.setInterfaceItemVisible(this, 1, 2, yesMenu, show);
        app.setInterfaceItemVisible(this, 1, 2, noMenu, show);
    }

    /**
     * a, b and c form one set because every lettered mode uses them; d and e are added for the
     * wider modes.
     */
    private void showAtoC(boolean show)
    {
        if (app == null) {
            return;
        }
        if (show == app.isInterfaceItemVisible(this, aButton)) {
            return;
        }
        app.setInterfaceItemVisible(this, 2, 2, aButton, show);
        app.setInterfaceItemVisible(this, 2, 2, bButton, show);
        app.setInterfaceItemVisible(this, 2, 2, cButton, show);
        app.setInterfaceItemVisible(this, 1, 2, aMenu, show);
        app.setInterfaceItemVisible(this, 1, 2, bMenu, show);
        app.setInterfaceItemVisible(this, 1, 2, cMenu, show);
    }

    private void showD(boolean show)
    {
        if (app == null) {
            return;
        }
        if (show == app.isInterfaceItemVisible(this, dButton)) {
            return;
        }
        app.setInterfaceItemVisible(this, 2, 2, dButton, show);
        app.setInterfaceItemVisible(this, 1, 2, dMenu, show);
    }

    private void showE(boolean show)
    {
        if (app == null) {
            return;
        }
        if (show == app.isInterfaceItemVisible(this, eButton)) {
            return;
        }
        app.setInterfaceItemVisible(this, 2, 2, eButton, show);
        app.setInterfaceItemVisible(this, 1, 2, eMenu, show);
    }

    private void showPace(boolean show)
    {
        if (app == null) {
            return;
        }
        if (show == app.isInterfaceItemVisible(this, slowerButton)) {
            return;
        }
        app.setInterfaceItemVisible(this, 2, 2, slowerButton, show);
        app.setInterfaceItemVisible(this, 2, 2, fasterButton, show);
        app.setInterfaceItemVisible(this, 1, 2, slowerMenu, show);
        app.setInterfaceItemVisible(this, 1, 2, fasterMenu, show);
    }

    /**
     * Changes column visibility only when it differs from what the host reports, so hide-then-show
     * sequences in updateUI cost at most two changes.
     */
    private void showColumn(boolean show)
    {
        PollInfoColumn col = column;
        if (col == null) {
            return;
        }
        if (app == null) {
            return;
        }
        if (show == app.isColumnVisible(this, col)) {
            return;
        }
        app.setColumnVisible(this, col, show);
    }

    /**
     * Mirrors the group's lock onto lockButton and disables all eighteen answer controls while
     * locked; lockMenu is synced separately by propertyChange and clientGroupChanged.
     */
    private void setLocked(boolean locked)
    {
        lockButton.setSelected(locked);
        yesButton.setEnabled(!locked);
        noButton.setEnabled(!locked);
        fasterButton.setEnabled(!locked);
        slowerButton.setEnabled(!locked);
        aButton.setEnabled(!locked);
        bButton.setEnabled(!locked);
        cButton.setEnabled(!locked);
        dButton.setEnabled(!locked);
        eButton.setEnabled(!locked);
        yesMenu.setEnabled(!locked);
        noMenu.setEnabled(!locked);
        fasterMenu.setEnabled(!locked);
        slowerMenu.setEnabled(!locked);
        aMenu.setEnabled(!locked);
        bMenu.setEnabled(!locked);
        cMenu.setEnabled(!locked);
        dMenu.setEnabled(!locked);
        eMenu.setEnabled(!locked);
    }

    /**
     * Creating, deleting and renaming groups need no action here; only this client's group change
     * matters.
     */
    public void clientGroupCreated(ClientGroupEvent e)
    {
    }

    public void clientGroupDeleted(ClientGroupEvent e)
    {
    }

    public void clientGroupRenamed(ClientGroupEvent e)
    {
    }

    /**
     * Clears the local vote when this client changes groups, then refreshes
     * the UI.
     *
     * @param e the client group just changed
     */
    public void clientGroupChanged(ClientGroupEvent e)
    {
        // When this client itself moves groups, its old answer is cleared so it does not count in
        // the new group's poll.
        ClientInfo ci = e.getClient();
        if (ci != null && ci.isMe()) {
            ci.setProperty("pollingValue", ' ');
            // The new group's show and lock states are copied onto both toggles later on the Swing
            // thread.
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    if (clients == null) {
                        return;
                    }
                    ClientGroup cg = clients.getMyGroup();
                    if (cg == null) {
                        return;
                    }
                    boolean show = cg.getProperty("pollingVisible", false);
                    PollingModule.this.showMenu.setSelected(show);
                    PollingModule.this.showButton.setSelected(show);
                    show = cg.getProperty("pollingLocked", false);
                    PollingModule.this.lockMenu.setSelected(show);
                    PollingModule.this.lockButton.setSelected(show);
                }
            });
        }
        // Runs for every group change, including other clients' moves, on the calling thread and
        // without clearing the column first.
        updateUI(false);
    }

    /**
     * Writes one polling property to the given group; the value must be a Short for pollingMode
     * and a Boolean for the other two, or the cast throws ClassCastException. Any other property
     * name is ignored.
     */
    public void setPropertyValueForGroup(String property, Object value, ClientGroup group)
            throws ClassCastException
    {
        if (property.equals("pollingMode")) {
            // Changing the mode clears every member's answer to ' ', since old answers do not
            // belong to the new question; for example mode 2 for a group where one member voted
            // 'y' leaves that member with no answer.
            group.setProperty(property, ((Short)value).shortValue());
            for (Iterator i = group.iterator(); i.hasNext();) {
                ClientInfo other = (ClientInfo)i.next();
                other.setProperty("pollingValue", ' ');
            }
        } else if (property.equals("pollingLocked") || property.equals("pollingVisible")) {
            group.setProperty(property, ((Boolean)value).booleanValue());
        }
    }

    // Holds the class for the same-named command.
    static Class setPollTypeCmdClass;
    // Holds the class for the same-named command.
    static Class publishPollStatisticsToWhiteboardCmdClass;
    // Holds the class for the same-named command.
    static Class showPollResponsesCmdClass;
    // Holds the class for the same-named command.
    static Class hidePollResponsesCmdClass;
    // Holds the class for the same-named command.
    static Class lockPollResponsesCmdClass;
    // Holds the class for the same-named command.
    static Class unlockPollResponsesCmdClass;


    /**
     * Gets the Class object for a named class. This method is just a wrapper
     * for Class.forName that turns the checked exception into an error.
     * @param className Name of the class to fetch.
     * @return Class object for the named class.
     */
    static Class classForName(String className)
    {
        // Names are fixed strings from getCommandClasses, so this runs once for each command class
        // while its cache is still empty.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfEx) {
            // Converted to an unchecked error so the array expression in getCommandClasses needs
            // no try block; only the message is carried over.
            throw new NoClassDefFoundError(cnfEx.getMessage());
        }
    }
}
