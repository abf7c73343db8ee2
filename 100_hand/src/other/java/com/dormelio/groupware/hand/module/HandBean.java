/*
 * Builds and drives the Swing panel for raising hands: a raise/lower toggle, four emoticon buttons
 * with menu and keyboard equivalents, a participant status label that flashes for the chair, and a
 * stepped-away toggle. User actions become channel data events sent through fireChannelData, or
 * property writes on the client list or on this client's own ClientInfo. Updates come back through
 * propertyChange (hand.count, hand.index, hand.notifyOnJoin), through client add and remove
 * callbacks and through channelStateChanged, and each one is moved onto the Swing thread before it
 * touches a component. The constructor builds the UI disabled, setHandModule creates the audio
 * alerts, and setClient and start wire the bean to the session and the application. The UI is
 * enabled again only by a channel state change.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.audio.AudioAlert;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.hand.HandDebug;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.groupware.module.ApplicationBean;
import com.dormelio.groupware.module.ModularApp;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxServerProps;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * This is the main user interface component for the RaiseHand package, providing a graphical
 * representation for groupware.hand protocol features and events.
 */
@Singleton public class HandBean extends ApplicationBean
        implements PropertyChangeListener, ChannelListener {

    /**
     * Internationalization support for resource localization
     */
    static I18n i18n = I18n.create(HandBean.class);
    static final Integer ZERO = new Integer(0);
    /**
     * Alarm notification
     */
    private AudioAlert alarm = null;
    /**
     * Alert played when this client's own hand goes up; created in setHandModule with its default
     * turned off.
     */
    private AudioAlert myHandUp;
    /**
     * Alert played when this client's own hand comes down; created in setHandModule with its
     * default turned off.
     */
    private AudioAlert myHandDown;
    /**
     * emotion button images loaded from the i18n resources
     */
    ImageIcon laughIcon, clapIcon, confusedIcon, angryIcon;
    /**
     * hand button & away button icons loaded from the i18n resources
     */
    ImageIcon raiseIcon, lowerIcon, inIcon, awayIcon;
    /**
     * Layout for this bean frame
     */
    BorderLayout handLayout = new BorderLayout(6, 6);
    /**
     * Status text display label
     */
    JLabel hStatus = new JLabel();
    /**
     * Timer for toggling flash state for status label
     */
    Timer hStatusTimer = null;
    /**
     * Label foreground and background colors for flashing on/off
     */
    Color[] flashBG = new Color[2], flashFG = new Color[2];
    /**
     * Flashing on or off?
     */
    int flashState = 0;
    /**
     * Timer which resets the emotion property
     */
    LightweightTimer emotionTimer = null;
    /**
     * Container for raise hand & emoticon buttons
     */
    JPanel actionPanel = new JPanel();
    /**
     * Layout for emotionPanel
     */
    GridLayout emotionLayout = new GridLayout();
    /**
     * "I'm confused" button
     */
    JButton confusedBtn = new RollOverButton();
    /**
     * "::LAUGHS::" button
     */
    JButton laughBtn = new RollOverButton();
    /**
     * Container for the emoticon buttons
     */
    JPanel emotionPanel = new JPanel();
    /**
     * "::CLAPS::" button
     */
    JButton clapBtn = new RollOverButton();
    /**
     * "I'm mad" button
     */
    JButton angryBtn = new RollOverButton();
    /**
     * "Raise Hand" toggle button
     */
    JToggleButton raiseHand = new JToggleButton();
    /**
     * Away toggle, kept in step with awayMenu by setAway; enableUI shows it only when awayAPI was
     * found.
     */
    JToggleButton awayBtn = new JToggleButton();
    /**
     * Menu twin of awayBtn; getAwayMenu hands it out only when an away API exists.
     */
    JCheckBoxMenuItem awayMenu = new CCheckBoxMenuItem();
    /**
     * Looked up in start; while null, setAway does nothing and the away button stays hidden.
     */
    SteppedAwayAPI awayAPI = null;
    /**
     * Legacy i18n keys used by setStatusText; the constructor and every connect reset them to the
     * same defaults.
     */
    String handsRaisedStr = null;
    String participantCountStr = null;
    String participantsCountStr = null;
    /**
     * "Raise Hand" menu item, which allows keyboard access to raising one's hand.
     */
    JCheckBoxMenuItem handMenu =
            new CCheckBoxMenuItem(i18n.getString(StringsProperties.HANDBEAN_RAISEMENU));
    /**
     * Menu item - "Emoticons"
     */
    JMenu emoticonMenu = new CMenu(i18n.getString(StringsProperties.HANDBEAN_EMOTICONMENU));
    /**
     * Emoticon menu items, built in jbInit with icons and Alt+shortcut accelerators and gathered
     * into emoticonMenu.
     */
    JMenuItem laughMenu = null, clapMenu = null, confusedMenu = null, angryMenu = null;
    /**
     * Popup on the raise button that only the chair can open; it holds raiseCheckbox.
     */
    private JPopupMenu popupMenu = null;
    /**
     * Auto-raise item placed in popupMenu; it is mirrored by raiseMenuItem, and both write
     * raiseOnJoin.
     */
    private JCheckBoxMenuItem raiseCheckbox = null;
    /**
     * Second auto-raise item returned by getAutoRaiseMenu; a separate instance is needed because
     * one Swing component can sit in only one parent menu.
     */
    private JCheckBoxMenuItem raiseMenuItem = null;
    /**
     * When true, each non-disconnect channel state change sends a raise request, so the hand goes
     * up on joining.
     */
    private boolean raiseOnJoin = false;

    /**
     * Creates the bean and builds its user interface.
     */
    @Inject public HandBean() {

        // default status strings
        handsRaisedStr = "HandBean.nHandsRaised2";
        participantCountStr = "HandBean.participantCount2";
        participantsCountStr = "HandBean.participantsCount2";
        // Any error while building the UI is logged rather than thrown, so injection still yields
        // a bean, possibly with a partly built UI.
        try {
            jbInit();
        } catch (Exception e) {
            LogSupport.exception(this, "HandBean", e, true); //$NON-NLS-1$
        }
    }

    /**
     * Initializes the alarms notifiers.
     *
     * @param mod HandModule object instantiating this bean
     */
    public void setHandModule(HandModule mod) {
        try {
            // Alert for a hand going up, played in propertyChange only when this client is the
            // chair; no custom sound key is passed here, unlike the two alerts below.
            alarm = AudioAlert.get("Hand.handRaisedAlarm",
                    //$NON-NLS-1$
                    i18n.getString(StringsProperties.HANDBEAN_ALARMNAME), //$NON-NLS-1$
                    i18n.getString(StringsProperties.HANDBEAN_ALARMDESC), //$NON-NLS-1$
                    mod, i18n, null, null);
            alarm.setLegacy(true);
            myHandUp = AudioAlert.get("Hand.myHandRaisedAlert",
                    //$NON-NLS-1$
                    i18n.getString(StringsProperties.HANDBEAN_MYHANDUPALERTNAME), //$NON-NLS-1$
                    i18n.getString(StringsProperties.HANDBEAN_MYHANDUPALERTDESC), //$NON-NLS-1$
                    mod, i18n, StringsProperties.HANDBEAN_MYHANDUPALERTSOUND, //$NON-NLS-1$
                    null);
            // Own-hand sounds start out disabled until the user turns them on in preferences.
            myHandUp.setDefaultEnabled(false);
            myHandDown = AudioAlert.get("Hand.myHandLoweredAlert",
                    //$NON-NLS-1$
                    i18n.getString(StringsProperties.HANDBEAN_MYHANDDOWNALERTNAME), //$NON-NLS-1$
                    i18n.getString(StringsProperties.HANDBEAN_MYHANDDOWNALERTDESC), //$NON-NLS-1$
                    mod, i18n, StringsProperties.HANDBEAN_MYHANDDOWNALERTSOUND, //$NON-NLS-1$
                    null);
            myHandDown.setDefaultEnabled(false);
        } catch (Throwable t) {
            // Any Throwable is only logged, which can leave some alerts null; propertyChange
            // checks each alert for null before playing it.
            LogSupport.exception(this, "setHandModule", t, true); //$NON-NLS-1$
        }
    }

    /**
     * Sets the jinx jinxClient to use for communicating channel events.
     *
     * @param theClient jinxClient object used in channel handling
     */
    public void setClient(Client theClient) {
        // Attaches the bean to the client with a fresh HandProtocol, passing this bean where it
        // acts as property and channel listener.
        setClient(theClient, new HandProtocol(), this, null, this);
    }

    /**
     * GUI builder
     */
    private void jbInit() throws Exception {
        // Icons must be loaded before the menu items and buttons below that take them.
        laughIcon = i18n.getIcon("HandBean.laughIcon"); //$NON-NLS-1$
        clapIcon = i18n.getIcon("HandBean.clapIcon"); //$NON-NLS-1$
        confusedIcon = i18n.getIcon("HandBean.confusedIcon"); //$NON-NLS-1$
        angryIcon = i18n.getIcon("HandBean.angryIcon"); //$NON-NLS-1$
        raiseIcon = i18n.getIcon("HandBean.raiseHand"); //$NON-NLS-1$
        lowerIcon = i18n.getIcon("HandBean.lowerHand"); //$NON-NLS-1$
        inIcon = i18n.getIcon("HandBean.inIcon"); //$NON-NLS-1$
        awayIcon = i18n.getIcon("HandBean.awayIcon"); //$NON-NLS-1$
        // The menu shortcut mask is Ctrl on Windows and Linux and Command on macOS, so this is
        // Ctrl+R or Cmd+R.
        handMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        laughMenu = new CMenuItem(i18n.getString(StringsProperties.HANDBEAN_LAUGHMENU), laughIcon); //$NON-NLS-1$
        clapMenu = new CMenuItem(i18n.getString(StringsProperties.HANDBEAN_CLAPMENU), clapIcon); //$NON-NLS-1$
        confusedMenu =
                new CMenuItem(i18n.getString(StringsProperties.HANDBEAN_CONFUSEDMENU), confusedIcon); //$NON-NLS-1$
        angryMenu = new CMenuItem(i18n.getString(StringsProperties.HANDBEAN_ANGRYMENU), angryIcon); //$NON-NLS-1$

        setLayout(handLayout);
        // A zero preferred size stops long status text from widening the panel; in the CENTER slot
        // the label simply takes whatever width is left.
        hStatus.setPreferredSize(new Dimension(0, 0));
        Font f = hStatus.getFont();
        // Shrinks the font to eleven twelfths with integer math, for example size 12 becomes 11
        // and size 13 becomes 143/12, which is 11.
        hStatus.setFont(new Font(f.getFamily(), Font.PLAIN, f.getSize() * 11 / 12));
        hStatus.getAccessibleContext().setAccessibleDescription(i18n.getString(
                StringsProperties.HANDBEAN_STATUS_ACCESSIBLEHELP)); //$NON-NLS-1$

        // A 2 by 2 grid holds the four emoticon buttons in the order they are added: laugh, clap,
        // confused, angry.
        emotionLayout.setColumns(2);
        emotionLayout.setRows(2);
        confusedBtn.setPreferredSize(new Dimension(20, 20));
        confusedBtn.setIcon(confusedIcon);
        confusedBtn.setToolTipText(i18n.getString(StringsProperties.HANDBEAN_CONFUSEDTOOLTIP)); //$NON-NLS-1$
        // Each emoticon is identified by one character ('?', 'l', 'c', 'a'), which EmotionListener
        // passes to setEmotion.
        confusedBtn.addActionListener(new EmotionListener('?'));
        AccessibilityUtils.initComponent(confusedBtn);

        laughBtn.setPreferredSize(new Dimension(20, 20));
        laughBtn.setIcon(laughIcon);
        laughBtn.setToolTipText(i18n.getString(StringsProperties.HANDBEAN_LAUGHTOOLTIP)); //$NON-NLS-1$
        laughBtn.addActionListener(new EmotionListener('l'));
        AccessibilityUtils.initComponent(laughBtn);
        emotionPanel.setLayout(emotionLayout);
        clapBtn.setPreferredSize(new Dimension(20, 20));
        clapBtn.setIcon(clapIcon);
        clapBtn.setToolTipText(i18n.getString(StringsProperties.HANDBEAN_CLAPTOOLTIP)); //$NON-NLS-1$
        clapBtn.addActionListener(new EmotionListener('c'));
        AccessibilityUtils.initComponent(clapBtn);

        angryBtn.setPreferredSize(new Dimension(20, 20));
        angryBtn.setIcon(angryIcon);
        angryBtn.setToolTipText(i18n.getString(StringsProperties.HANDBEAN_ANGRYTOOLTIP)); //$NON-NLS-1$
        angryBtn.addActionListener(new EmotionListener('a'));
        AccessibilityUtils.initComponent(angryBtn);

        // The raise and away toggles share the same fixed 38 by 38 size.
        raiseHand.setMinimumSize(new Dimension(38, 38));
        raiseHand.setPreferredSize(new Dimension(38, 38));
        raiseHand.setToolTipText(i18n.getString(StringsProperties.HANDBEAN_RAISETIP)); //$NON-NLS-1$
        raiseHand.setIcon(raiseIcon);
        // The button and handMenu share one handler, which decides between raise and lower from
        // the hand state that was sent back, not from the toggle.
        raiseHand.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                raiseHand_actionPerformed(e);
            }
        });

        // Set up the popup menu
        popupMenu = new CPopupMenu(i18n.getString(StringsProperties.HANDBEAN_AUTORAISETITLE));
        // The chair test runs on every mouse event, so a change of chair takes effect right away
        // without rebuilding the popup.
        raiseHand.addMouseListener(new PopupGestureHandler(popupMenu) {
            @Override protected boolean isTriggerEvent(MouseEvent event) {
                // Disallow the non-chair from accessing this menu
                if (ChairProtocol.getChair(getClientList()).isMe()) {
                    return super.isTriggerEvent(event);
                } else {
                    return false;
                }
            }
        });
        AccessibilityUtils.initComponent(raiseHand);

        // The two auto-raise items share a title and tooltip; each listener below copies its state
        // to the other.
        raiseCheckbox = new CCheckBoxMenuItem(i18n.getString(StringsProperties.HANDBEAN_AUTORAISETITLE));
        raiseMenuItem = new CCheckBoxMenuItem(i18n.getString(StringsProperties.HANDBEAN_AUTORAISETITLE));

        String raiseToolTip = i18n.getString(StringsProperties.HANDBEAN_AUTORAISETOOLTIP);

        raiseCheckbox.setToolTipText(raiseToolTip);
        raiseMenuItem.setToolTipText(raiseToolTip);

        popupMenu.add(raiseCheckbox);

        // setSelected fires no ActionEvent, so syncing the twin item cannot call this listener
        // again.
        raiseCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                raiseOnJoin = raiseCheckbox.isSelected();
                if (raiseMenuItem.isSelected() != raiseOnJoin) {
                    raiseMenuItem.setSelected(raiseOnJoin);
                }
                // Publishes the choice as the hand.notifyOnJoin list property; when that change
                // comes back, propertyChange calls setAutoRaise, which sets both items again.
                getClientList().setProperty("hand.notifyOnJoin", raiseOnJoin);
            }
        });

        raiseMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                raiseOnJoin = raiseMenuItem.isSelected();
                if (raiseCheckbox.isSelected() != raiseOnJoin) {
                    raiseCheckbox.setSelected(raiseOnJoin);
                }
                getClientList().setProperty("hand.notifyOnJoin", raiseOnJoin);
            }
        });

        awayBtn.setMinimumSize(new Dimension(38, 38));
        awayBtn.setPreferredSize(new Dimension(38, 38));
        awayBtn.setIcon(inIcon);
        awayBtn.setSelectedIcon(awayIcon);
        // The away tooltip names the session using the server's Label.session value, the same
        // lookup used wherever the tooltip is refreshed.
        awayBtn.setToolTipText(i18n.getString(StringsProperties.HANDBEAN_INTOOLTIP, new Object[]{
                JinxServerProps.get(getClientList(), "Label.session")}));
        // Button and menu both route to setAway, whose early return stops the echo when one of
        // them is synced from the other.
        awayBtn.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                away_itemStateChanged(e);
            }
        });
        AccessibilityUtils.initComponent(awayBtn);
        awayMenu.setText(i18n.getString(StringsProperties.HANDBEAN_AWAYMENU)); //$NON-NLS-1$
        awayMenu.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                away_itemStateChanged(e);
            }
        });

        // Status fills the centre, the emoticon grid and raise button go on the left, and the away
        // toggle on the right.
        add(hStatus, BorderLayout.CENTER);
        add(actionPanel, BorderLayout.WEST);
        actionPanel.add(emotionPanel, BorderLayout.CENTER);
        emotionPanel.add(laughBtn, null);
        emotionPanel.add(clapBtn, null);
        emotionPanel.add(confusedBtn, null);
        emotionPanel.add(angryBtn, null);

        actionPanel.add(raiseHand, BorderLayout.WEST);
        add(awayBtn, BorderLayout.EAST);
        // initial status text while disconnected

        hStatus.setText("");
        hStatus.setHorizontalAlignment(SwingConstants.CENTER);
        hStatus.setHorizontalTextPosition(SwingConstants.LEFT);
        // Any click on the status label stops the flashing, so the chair can acknowledge raised
        // hands.
        hStatus.addMouseListener(new MouseAdapter() {
            @Override public void mouseReleased(MouseEvent e) {
                flashOff();
            }
        });

        // Slot 0 holds the normal colours and slot 1 the flash colours (white on blue); flashState
        // selects the slot, and flashOn and flashOff refresh slot 0.
        flashBG[0] = hStatus.getBackground();
        flashBG[1] = Color.blue;
        flashFG[0] = hStatus.getForeground();
        flashFG[1] = Color.white;

        // WHEN_IN_FOCUSED_WINDOW lets the emoticon shortcuts work wherever focus is in the window,
        // not only when the emoticon panel has focus.
        InputMap emotionInputMap = emotionPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap emotionActionMap = emotionPanel.getActionMap();

        // keyboard accelerators for the emoticons
        // LAUGH menu item
        int acceleratorModifier =
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK;
        // Both the top-row digit and the numeric keypad digit map to the same action; the menu
        // item shows only the top-row key.
        KeyStroke laughAccelerator1 = KeyStroke.getKeyStroke(KeyEvent.VK_1, acceleratorModifier);
        KeyStroke laughAcceleratorNp1 =
                KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, acceleratorModifier);
        String laughAction = "laughMenu";
        emotionInputMap.put(laughAccelerator1, laughAction);
        emotionInputMap.put(laughAcceleratorNp1, laughAction);
        laughMenu.setAccelerator(laughAccelerator1);
        laughMenu.addActionListener(new EmotionListener('l'));
        // The key binding runs a fresh EmotionListener, so a shortcut acts exactly like clicking
        // the button.
        emotionActionMap.put(laughAction, new AbstractAction(laughAction) {
            public void actionPerformed(ActionEvent e) {
                EmotionListener el = new EmotionListener('l');
                el.actionPerformed(e);
            }
        });

        // CLAP menu item
        KeyStroke clapAccelerator2 = KeyStroke.getKeyStroke(KeyEvent.VK_2, acceleratorModifier);
        KeyStroke clapAcceleratorNp2 =
                KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, acceleratorModifier);
        // Clap uses digit 2 and the character 'c', following the same pattern as laugh.
        String clapAction = "clapMenu";
        emotionInputMap.put(clapAccelerator2, clapAction);
        emotionInputMap.put(clapAcceleratorNp2, clapAction);
        clapMenu.setAccelerator(clapAccelerator2);
        clapMenu.addActionListener(new EmotionListener('c'));
        emotionActionMap.put(clapAction, new AbstractAction(clapAction) {
            public void actionPerformed(ActionEvent e) {
                EmotionListener el = new EmotionListener('c');
                el.actionPerformed(e);
            }
        });

        // CONFUSED menu item
        KeyStroke confusedAccelerator3 = KeyStroke.getKeyStroke(KeyEvent.VK_3, acceleratorModifier);
        KeyStroke confusedAcceleratorNp3 =
                KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, acceleratorModifier);
        // Confused uses digit 3 and '?', matching confusedBtn.
        String confusedAction = "confusedMenu";
        emotionInputMap.put(confusedAccelerator3, confusedAction);
        emotionInputMap.put(confusedAcceleratorNp3, confusedAction);
        confusedMenu.setAccelerator(confusedAccelerator3);
        confusedMenu.addActionListener(new EmotionListener('?'));
        emotionActionMap.put(confusedAction, new AbstractAction(confusedAction) {
            public void actionPerformed(ActionEvent e) {
                EmotionListener el = new EmotionListener('?');
                el.actionPerformed(e);
            }
        });

        // ANGRY menu item
        KeyStroke angryAccelerator4 = KeyStroke.getKeyStroke(KeyEvent.VK_4, acceleratorModifier);
        KeyStroke angryAcceleratorNp4 =
                KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, acceleratorModifier);
        // Angry uses digit 4 and 'a', matching angryBtn.
        String angryAction = "angryMenu";
        emotionInputMap.put(angryAccelerator4, angryAction);
        emotionInputMap.put(angryAcceleratorNp4, angryAction);
        angryMenu.setAccelerator(angryAccelerator4);
        angryMenu.addActionListener(new EmotionListener('a'));
        emotionActionMap.put(angryAction, new AbstractAction(angryAction) {
            public void actionPerformed(ActionEvent e) {
                EmotionListener el = new EmotionListener('a');
                el.actionPerformed(e);
            }
        });

        // The host places this menu through getEmoticonMenu; its items share listeners with the
        // buttons.
        emoticonMenu.add(laughMenu);
        emoticonMenu.add(clapMenu);
        emoticonMenu.add(confusedMenu);
        emoticonMenu.add(angryMenu);

        // The check mark on handMenu is not trusted here; propertyChange sets it when hand.index
        // changes.
        handMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                raiseHand_actionPerformed(e);
            }
        });

        // Shift plus the menu shortcut plus A toggles away, which keeps it apart from the
        // Cmd/Ctrl+A select-all key.
        awayMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));

        // initially disable the UI until we connect
        enableUI(false);

    }

    /**
     * Must run before the away controls can work: it finds the away API, takes control of it when
     * one is present, then registers the four components with the application using the same two
     * numeric arguments for each.
     */
    public void start(HandModule module) {
        awayAPI = (SteppedAwayAPI) Imps.findBest(SteppedAwayAPI.class);
        if (awayAPI != null) {
            awayAPI.takeControl();
        }

        ModularApp app = module.getApplication();
        app.addInterfaceItem(module, 4, 2, raiseHand);
        app.addInterfaceItem(module, 4, 2, emotionPanel);
        app.addInterfaceItem(module, 4, 2, hStatus);
        app.addInterfaceItem(module, 4, 2, awayBtn);
    }

    /**
     * Returns the button used to raise/lower the hand.
     */
    public JToggleButton getRaiseHandButton() {
        return raiseHand;
    }

    /**
     * Returns null when no away API was found, so a caller can leave the item out.
     */
    public JMenuItem getAwayMenu() {
        if (awayAPI != null) {
            return awayMenu;
        } else {
            return null;
        }
    }

    /**
     * Returns the raise hand menu item.
     */
    public JMenuItem getRaiseHandMenu() {
        return handMenu;
    }

    /**
     * Returns the Emoticon menu.
     */
    public JMenu getEmoticonMenu() {
        return emoticonMenu;
    }

    /**
     * Returns the "Auto-raise on join" menu item.
     */
    public JMenuItem getAutoRaiseMenu() {
        return raiseMenuItem;
    }

    /**
     * Handles "Raise Hand" toggle button events.
     *
     * @param e ActionEvent received from "Raise Hand" button
     */
    void raiseHand_actionPerformed(ActionEvent e) {
        // A null own client means not yet connected, so a click does nothing; otherwise the hand
        // state that was sent back decides between raise and lower.
        ClientInfo me = getClientList().getMyClient();
        if (me == null) {
            return;
        }

        if (HandProtocol.isHandRaised(me)) {
            lowerHand(me);
        } else {
            raiseHand();
        }
    }

    /**
     * Creates and fires a hand raise event to the server.
     */
    void raiseHand() {
        // A code-1 event with no payload; the resulting change comes back as a hand.index property
        // update.
        ChannelDataEvent msg =
                ChannelDataEvent.getInstance(this, (short) 0, (byte) 1);
        fireChannelData(msg);
    }

    /**
     * Creates and fires a hand lowering event, requesting the named client's hand be lowered.
     *
     * @param whom ClientInfo of the client whose hand is to be lowered
     */
    void lowerHand(ClientInfo whom) {
        // A null target sends nothing.
        if (whom == null) {
            return;
        }

        // A code-2 event whose payload is the target client's short address, so the same call can
        // lower this client's hand or another's.
        ChannelDataEvent msg =
                ChannelDataEvent.getInstance(this, (short) 0, (byte) 2);
        try {
            // The address is written and the stream closed before firing, so the event carries the
            // full payload.
            DataOutputStream out = msg.write();
            out.writeShort(whom.getAddress());
            out.close();
        } catch (Exception ex) {
            // On a write failure the event is disposed and never fired, so no half-written event
            // is sent.
            LogSupport.exception(this, "lowerHand", ex, true);
            msg.dispose();
            return;
        }

        fireChannelData(msg);
    }

    /**
     * Creates and fires a channel event to lower all raised hands.
     */
    @SuppressWarnings("unused") void lowerAllHands() {
        // Only the chair may send the code-3 event; anyone else returns silently.
        if (!ChairProtocol.getChair(getClientList()).isMe()) {
            return;
        }

        ChannelDataEvent msg =
                ChannelDataEvent.getInstance(this, (short) 0, (byte) 3);
        fireChannelData(msg);
    }

    /**
     * Updates the "hand.emotion" property with the given emoticon character, set's up a timer to
     * automatically reset the emticon property to a default after 5 seconds.
     *
     * @param which emotion character to be used in "hand.emotion" client property
     */
    void setEmotion(final char which) {
        // A null own client means not connected, and no emotion is set.
        ClientInfo me = getClientList().getMyClient();
        if (me == null) {
            return;
        }

        // The emotion is stored as a property on this client's own ClientInfo, not sent as a
        // channel event.
        me.setProperty("hand.emotion", which); //$NON-NLS-1$

        // One timer is created lazily and reused; each emotion calls scheduleIn again to clear it
        // 5000 ms later.
        if (emotionTimer == null) {
            emotionTimer = new LightweightTimer(new Runnable() {
                public void run() {
                    // The own client is read again when the timer fires, because the connection
                    // may have changed; if it is null, nothing is reset.
                    final ClientInfo me = getClientList().getMyClient();

                    if (HandDebug.EMOTICON.show()) {
                        LogSupport.message(this, "run", "Emoticon Reset Timer - me = " + me); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }

                    if (me != null) {
                        // The reset value is character 32, a space.
                        me.setProperty("hand.emotion", (char) 32); //$NON-NLS-1$
                    }
                }
            });
        }
        emotionTimer.scheduleIn(5000);
    }


    /**
     * Turn flashing status label on.
     */
    private void flashOn() {
        // Normal colours are re-read from UIManager each time, so a look-and-feel change since
        // construction is picked up.
        flashBG[0] = UIManager.getColor("Button.background");
        flashFG[0] = UIManager.getColor("Button.foreground");

        if (hStatusTimer == null) {
            // Fires every 500 ms; 1 - flashState flips 0 to 1 and back, so the label alternates
            // each half second.
            hStatusTimer = new Timer(500, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    flashState = 1 - flashState;
                    // Opaque only in the flash state, so in the normal state the parent's
                    // background shows through.
                    hStatus.setOpaque(flashState == 1);
                    hStatus.setBackground(flashBG[flashState]);
                    hStatus.setForeground(flashFG[flashState]);
                }
            });
        }

        // A check that skips start() while running, so repeated raises leave the current flash
        // cycle alone.
        if (!hStatusTimer.isRunning()) {
            hStatusTimer.start();
        }

    }

    /**
     * Turn flashing status label off.
     */
    private void flashOff() {
        flashBG[0] = UIManager.getColor("Button.background");
        flashFG[0] = UIManager.getColor("Button.foreground");

        // Safe to call before any flash, because a null timer is skipped.
        if (hStatusTimer != null && hStatusTimer.isRunning()) {
            hStatusTimer.stop();
        }

        // Always ends in state 0, so the next flashOn starts from the normal colours and its first
        // tick shows the flash colours.
        flashState = 0;
        hStatus.setOpaque(false);
        hStatus.setBackground(flashBG[0]);
        hStatus.setForeground(flashFG[0]);
    }

    /**
     * Updates status label with dynamically changing strings based on active participants
     * including this client and number of raised hands present.
     *
     * @param nHands        current number of raised hands
     * @param nParticipants current number of clients present
     */
    private void setStatusText(int nHands, int nParticipants) {

        // Determine which version of the localization string to use
        if (nHands > 0) {
            // Raised hands take priority and the text carries both counts, for example 2 hands and
            // 5 participants gives handsRaisedStr with {2, 5}.
            hStatus.setText(i18n.getStringLegacy(handsRaisedStr,
                    new Object[]{new Integer(nHands), new Integer(nParticipants)}));
        } else if (nParticipants == 1) {
            // Singular form only for exactly one participant.
            hStatus.setText(i18n.getStringLegacy(participantCountStr,
                    new Object[]{new Integer(nParticipants)}));
        } else {
            // Plural form for every other count with no hands raised, including zero.
            hStatus.setText(i18n.getStringLegacy(participantsCountStr,
                    new Object[]{new Integer(nParticipants)}));
        }
    }

    /**
     * Respond to property changes of the hand.count, hand.index and hand.notifyOnJoin
     * properties.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (GroupwareDebug.EVENTS.show()) {
            LogSupport.message(this, "onPropertyChange",
                    e.getPropertyName() + ": " + e.getOldValue() + "->" + e.getNewValue());
        } //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // The event is captured in a Runnable so all component work runs later on the Swing
        // thread.
        class PropertyChangeUI implements Runnable {
            PropertyChangeEvent e;

            public PropertyChangeUI(PropertyChangeEvent event) {
                this.e = event;
            }

            public void run() {
                // Finds the client that owns the changed property; ci can be null when the address
                // is unknown.
                short addr = getClientList().getPropertyOwner(e.getSource());
                ClientInfo ci = getClientList().get(addr);
                String prop = e.getPropertyName();
                // The count comes from a list property with a default of 0, and participants are
                // the visible clients.
                if (prop.equals("hand.count")) {
                    int nHands = getClientList().getProperty("hand.count", (short) 0);
                    int nParticipants = getClientList().getVisibleSize();

                    // A null timer means flashing never started, so there is nothing to stop;
                    // dropping to zero hands ends any flash.
                    if (nHands == 0 && hStatusTimer != null) {
                        flashOff();
                    }
                    setStatusText(nHands, nParticipants);

                } else if (prop.equals("hand.index")) {
                    // Null old or new values count as 0. A drop from positive to 0 or less is a
                    // lowering, a rise from 0 or less to positive is a raising, and a change
                    // between two positives (for example 2 to 1) triggers neither.
                    Short old = (Short) e.getOldValue();
                    Short value = (Short) e.getNewValue();
                    short from = old == null ? (short) 0 : old.shortValue();
                    short to = value == null ? (short) 0 : value.shortValue();
                    final Chair chair = ChairProtocol.getChair(getClient());
                    // Without a known owner, no hand.index change is handled.
                    if (ci == null) {
                        return;
                    }
                    if (from > 0 && to <= 0) {
                        // Only this client's own change resets the toggle, tooltip and menu check.
                        if (ci == getClientList().getMyClient()) {
                            raiseHand.setIcon(raiseIcon);
                            raiseHand.setSelected(false);
                            raiseHand.setToolTipText(i18n.getString(StringsProperties.HANDBEAN_RAISETIP)); //$NON-NLS-1$
                            handMenu.setSelected(false);

                            if (myHandDown != null) {
                                myHandDown.playCustomSound();
                            }
                        }

                    } else if (from <= 0 && to > 0) {
                        // The chair gets a flash and an alarm for every raise, its own included.
                        if (chair.isMe()) {
                            flashOn();
                            if (alarm != null) {
                                alarm.playCustomSound();
                            }
                        }

                        // For this client's own raise the toggle switches to the lower icon and
                        // tooltip.
                        if (ci == getClientList().getMyClient()) {
                            raiseHand.setIcon(lowerIcon);
                            raiseHand.setSelected(true);
                            raiseHand.setToolTipText(i18n.getString(StringsProperties.HANDBEAN_LOWERTIP));
                            handMenu.setSelected(true);
                            if (myHandUp != null) {
                                myHandUp.playCustomSound();
                            }

                        }
                    }
                } else if (prop.equals("hand.notifyOnJoin")) {
                    // The instanceof test skips null and non-Boolean values.
                    if (e.getNewValue() instanceof Boolean) {
                        setAutoRaise((Boolean) e.getNewValue());
                    }
                }
            }
        }
        SwingRunnerSupport.invokeLater(new PropertyChangeUI(e));
    }

    /**
     * Invoked when a new client object is added to the list.
     *
     * @param event provides information about new client
     */
    public void onAddClient(ClientEvent event) {
        // Recomputes the status text on the Swing thread whenever someone joins.
        SwingRunnerSupport.invokeLater(new Runnable() {
            public void run() {
                final ClientList clients = getClientList();

                int nHands = clients.getProperty("hand.count", (short) 0);
                int nParticipants = clients.getVisibleSize();

                setStatusText(nHands, nParticipants);
            }
        });

    }

    /**
     * Invoked when a client object is removed from the list.
     *
     * @param event provides information about removed client
     */
    public void onRemoveClient(ClientEvent event) {
        // Same recount as onAddClient, run when someone leaves.
        SwingRunnerSupport.invokeLater(new Runnable() {
            public void run() {
                final ClientList clients = getClientList();

                int nHands = clients.getProperty("hand.count", (short) 0);
                int nParticipants = clients.getVisibleSize();

                setStatusText(nHands, nParticipants);
            }
        });
    }

    /**
     * Invoked when a channel opens, closes or changes state.
     *
     * @param e provides information about state change
     */
    public void channelStateChanged(ChannelEvent e) {
        // Any state other than 2 runs the second branch, which is treated as connected.
        if (e.getState() == 2) {
            // no longer connected, reset everything to original default state
            SwingRunnerSupport.invokeLater(new Runnable() {
                public void run() {
                    // Clears the status text, stops flashing and resets both toggles and the away
                    // menu, then disables the UI.
                    hStatus.setText(""); //$NON-NLS-1$
                    flashOff();
                    raiseHand.setIcon(raiseIcon);
                    raiseHand.setSelected(false);
                    awayBtn.setSelected(false);
                    awayMenu.setSelected(false);
                    String sessionLabel = JinxServerProps.get(getClientList(), "Label.session");
                    awayBtn.setToolTipText(i18n.getString(StringsProperties.HANDBEAN_INTOOLTIP,
                            new Object[]{sessionLabel})); //$NON-NLS-1$
                    enableUI(false);
                }
            });
        } else {
            // update the status display as if a new client joined
            SwingRunnerSupport.invokeLater(new Runnable() {
                public void run() {
                    // During playback the controls stay disabled; otherwise they are enabled.
                    boolean playback = isPlayback();
                    enableUI(!playback);

                    // reset strings back to the original defaults
                    handsRaisedStr = "HandBean.nHandsRaised2";
                    // Restores the default status keys before the first status text of the new
                    // connection.
                    participantCountStr = "HandBean.participantCount2";
                    participantsCountStr = "HandBean.participantsCount2";

                    final ClientList clients = getClientList();
                    int nHands = clients.getProperty("hand.count", (short) 0);
                    int nParticipants = clients.getVisibleSize();
                    setStatusText(nHands, nParticipants);

                    // raise the hand automatically if auto-raise is on
                    if (raiseOnJoin) {
                        // Sends the same code-1 raise request as raiseHand() when auto-raise is
                        // on.
                        ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
                                (short) 0, (byte) 1);
                        fireChannelData(msg);
                    }
                    String sessionLabel = JinxServerProps.get(getClientList(), "Label.session");
                    // The tooltip follows the away toggle's current state.
                    if (awayBtn.isSelected()) {
                        awayBtn.setToolTipText(i18n.getString(StringsProperties.HANDBEAN_AWAYTOOLTIP,
                                new Object[]{sessionLabel})); //$NON-NLS-1$
                    } else {
                        awayBtn.setToolTipText(i18n.getString(StringsProperties.HANDBEAN_INTOOLTIP,
                                new Object[]{sessionLabel})); //$NON-NLS-1$
                    }
                }
            });
        }
    }

    /**
     * Controls are hidden as well as disabled; the away button also needs an away API, so it stays
     * hidden without one even when enabled is true.
     */
    void enableUI(boolean enabled) {

        raiseHand.setEnabled(enabled);
        raiseHand.setVisible(enabled);

        awayBtn.setEnabled(enabled && awayAPI != null);
        awayBtn.setVisible(enabled && awayAPI != null);

        confusedBtn.setEnabled(enabled);
        laughBtn.setEnabled(enabled);
        clapBtn.setEnabled(enabled);
        angryBtn.setEnabled(enabled);
        emotionPanel.setVisible(enabled);

        hStatus.setVisible(enabled);
    }

    /**
     * SELECTED maps to away and DESELECTED to back.
     */
    void away_itemStateChanged(ItemEvent e) {
        setAway(e.getStateChange() == ItemEvent.SELECTED);
    }

    /**
     * No-op without an away API. Syncing awayBtn below fires itemStateChanged and calls setAway
     * again, which returns early because isSteppedAway already matches.
     */
    void setAway(boolean away) {
        if (awayAPI != null) {
            if (away == awayAPI.isSteppedAway()) {
                return;
            }
            awayAPI.setSteppedAway(away);
            if (awayBtn.isSelected() != away) {
                awayBtn.setSelected(away);
            }
            if (awayMenu.isSelected() != away) {
                awayMenu.setSelected(away);
            }
            String sessionLabel = JinxServerProps.get(getClientList(), "Label.session");
            if (away) {
                awayBtn.setToolTipText(i18n.getString(StringsProperties.HANDBEAN_AWAYTOOLTIP,
                        new Object[]{sessionLabel})); //$NON-NLS-1$
            } else {
                awayBtn.setToolTipText(i18n.getString(StringsProperties.HANDBEAN_INTOOLTIP,
                        new Object[]{sessionLabel})); //$NON-NLS-1$
            }
        }
    }

    /**
     * Loads the preferences for the hand alert.
     *
     * @param prefix      the prefix used by this module in the preferences
     * @param preferences the preferences to use in locating the settings
     */
    public void loadPreferences(String prefix, Preferences preferences) {

        // there used to be no enabled/disabled setting for this alarm, so an older
        // "beepOnHandRaise" setting is carried over into the audio alert preferences.
        alarm.loadPreferences(preferences);
        // Expects setHandModule to have created all three alerts.
        myHandUp.loadPreferences(preferences);
        myHandDown.loadPreferences(preferences);

        // One-time carry-over: only when the alarm has no "<alarm key>.enabled" setting but
        // "<prefix>.beepOnHandRaise" exists is that old value copied into the alarm and saved, so
        // later loads skip this step.
        if (!preferences.hasSetting(alarm.getKey() + ".enabled") && preferences.hasSetting(
                prefix + ".beepOnHandRaise")) {

            boolean value = preferences.getBooleanSetting(prefix + ".beepOnHandRaise", true);
            alarm.setEnabled(value);
            alarm.savePreferences(preferences);
        }
    }

    /**
     * Saves the preferences for the hand alert.
     *
     * @param prefix      the prefix used by this module in the preferences
     * @param preferences the preferences to use in storing the settings
     */
    public void savePreferences(String prefix, Preferences preferences) {
        // Saves all three alerts; the prefix is not used here.
        alarm.savePreferences(preferences);
        myHandUp.savePreferences(preferences);
        myHandDown.savePreferences(preferences);
    }

    /**
     * Sets the field at once on the calling thread and updates the two items on the Swing thread;
     * it does not write hand.notifyOnJoin, so it cannot echo back through propertyChange.
     */
    public void setAutoRaise(final boolean autoRaise) {
        raiseOnJoin = autoRaise;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                raiseCheckbox.setSelected(autoRaise);
                raiseMenuItem.setSelected(autoRaise);
            }
        });
    }

    /**
     * Emoticon event listener
     */
    class EmotionListener implements ActionListener {
        /**
         * Emoticon character associated with the event handler
         */
        char which;

        /**
         * Constructor which fills in the associated emoticon character
         */
        public EmotionListener(char which) {
            this.which = which;
        }

        /**
         * Emoticon button pressed event handler, which calls the setEmotion() method to update
         * properties.
         */
        public void actionPerformed(ActionEvent e) {
            setEmotion(which);
        }
    }
}
