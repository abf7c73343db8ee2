/*
 * Builds a Swing panel for raising and lowering hands, sending short-lived emoticons and toggling
 * a stepped-away state in a conference, and turns those controls into channel messages or client
 * properties. User actions go out either as ChannelDataEvents (type bytes 1, 2 and 3 from
 * raiseHand_actionPerformed, lowerHand and lowerAllHands) or as writes to the hand.emotion and
 * hand.notifyOnJoin properties. Incoming state flows back through propertyChange and the client
 * add and remove callbacks, which defer their work through Debug.swingInvokeLater and then refresh
 * the status label, the raise-hand icon and the chair's flashing alert. channelStateChanged shows
 * or hides the controls, and start must run before that for the away toggle to appear, because
 * enableUI shows it only when a SteppedAwayAPI was found.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.hand.HandDebug;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxLabelProps;
import com.dormelio.platform.Platform;
import com.dormelio.util.Alert;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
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

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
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
 * HandBean provides a GUI for the Hand component, and a channel protocol and
 * message-processing for client hand status.  It uses the bean-based
 * conventions of the Groupware Platform API, as described in the {@link
 * com.dormelio.groupware.ApplicationBean} class.
 */
public class HandBean
        extends ApplicationBean
        implements PropertyChangeListener, ChannelListener
{
// Fields =====================================================================

    static I18n i18n = new I18n(HandBean.class);

    static final Integer ZERO = new Integer(0);

    ImageIcon laughIcon;
    ImageIcon clapIcon;
    ImageIcon confusedIcon;
    ImageIcon angryIcon;
    ImageIcon raiseIcon;
    ImageIcon lowerIcon;
    ImageIcon inIcon;
    ImageIcon awayIcon;

    BorderLayout handLayout = new BorderLayout(6, 6);
    JLabel hStatus = new JLabel();
    /**
     * Stays null until flashOn first runs; after that the same timer instance is stopped and
     * restarted rather than rebuilt.
     */
    Timer hStatusTimer = null;
    /**
     * Index 0 holds the label's normal colors and index 1 the flash colors (blue background, white
     * text); flashState picks which pair is applied.
     */
    Color[] flashBG = new Color[2];
    Color[] flashFG = new Color[2];
    /**
     * Always 0 or 1; each timer tick computes 1 - flashState, so 0 becomes 1 and 1 becomes 0.
     */
    int flashState = 0;

    /**
     * Built on the first emoticon click and shared by every EmotionListener instance, since it is
     * a field of the outer bean.
     */
    LightweightTimer emotionTimer = null;

    JPanel actionPanel = new JPanel();
    GridLayout emotionLayout = new GridLayout();

    JButton confusedBtn = new JButton();
    JButton laughBtn = new JButton();

    JPanel emotionPanel = new JPanel();
    JButton clapBtn = new JButton();
    JButton angryBtn = new JButton();
    BorderLayout actionLayout = new BorderLayout(6, 6);
    JToggleButton raiseHand = new JToggleButton();

    JToggleButton awayBtn = new JToggleButton();
    JCheckBoxMenuItem awayMenu = new CCheckBoxMenuItem();
    /**
     * Set in start from Imps.findBest; while it is null the away controls do nothing, the away
     * toggle stays hidden and getAwayMenu returns null.
     */
    SteppedAwayAPI awayAPI = null;
    /**
     * These hold i18n keys, not text: the constructor and channelStateChanged choose the '2' keys
     * on a 1.4+ JRE (and, in channelStateChanged, outside playback) and the '1' keys otherwise,
     * and setStatusText formats them with the counts.
     */
    String handsRaisedStr = null;
    String participantCountStr = null;
    String participantsCountStr = null;

    JCheckBoxMenuItem handMenu = new CCheckBoxMenuItem(
            i18n.getString("HandBean.raiseMenu"));
    JCheckBoxMenuItem beepMenu = new CCheckBoxMenuItem(
            i18n.getString("HandBean.beepMenu"));
    JMenu emoticonMenu = new CMenu(i18n.getString("HandBean.emoticonMenu"));
    JMenuItem laughMenu = null;
    JMenuItem clapMenu = null;
    JMenuItem confusedMenu = null;
    JMenuItem angryMenu = null;

    JPopupMenu popupMenu = null;
    /**
     * raiseCheckbox lives in the raise button's popup and raiseMenuItem is handed out by
     * getAutoRaiseMenu; both show the same auto-raise setting and each one's listener copies its
     * state to the other.
     */
    private JCheckBoxMenuItem raiseCheckbox = null;
    private JCheckBoxMenuItem raiseMenuItem = null;
    /**
     * Mirrors the hand.notifyOnJoin setting; while true, channelStateChanged sends a raise request
     * whenever a channel state other than 2 arrives.
     */
    private boolean raiseOnJoin = false;

    /**
     * Set to the event source for any channel state other than 2 and cleared on state 2.
     */
    private Channel channel = null;

// Groupware Protocol Methods =================================================

    /**
     * Creates a new {@link HandBean} and builds its UI.
     */
    public HandBean()
    {
        // Chooses which i18n key family setStatusText will use; channelStateChanged may switch it
        // again once playback is known.
        if (Platform.checkJREVersion("1.4+"))
        {
            this.handsRaisedStr = "HandBean.nHandsRaised2";
            this.participantCountStr = "HandBean.participantCount2";
            this.participantsCountStr = "HandBean.participantsCount2";
        }
        else
        {
            this.handsRaisedStr = "HandBean.nHandsRaised1";
            this.participantCountStr = "HandBean.participantCount1";
            this.participantsCountStr = "HandBean.participantsCount1";
        }
        // A failure while building the UI is only reported through Debug.exception, so
        // construction still completes with whatever part of the panel was built.
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            Debug.exception(this, "HandBean", e, true);
        }
    }

    /**
     * Hooks up a {@link HandProtocol} for the given client, with this bean
     * as the channel and property change listener.
     *
     * @param   theClient   the conference's {@link Client}
     */
    public void setClient(Client theClient)
    {
        // Passes this bean in both the channel-listener and property-change-listener positions, so
        // channelStateChanged and propertyChange receive the protocol's events.
        setClient(theClient, new HandProtocol(), this, null, this);
    }

// Other Methods ==============================================================

    private void jbInit()
            throws Exception
    {
        // All icons come from the bean's i18n resources; raiseIcon and lowerIcon swap on the raise
        // button as the local hand goes up and down.
        laughIcon = i18n.getIcon("HandBean.laughIcon");
        clapIcon = i18n.getIcon("HandBean.clapIcon");
        confusedIcon = i18n.getIcon("HandBean.confusedIcon");
        angryIcon = i18n.getIcon("HandBean.angryIcon");
        raiseIcon = i18n.getIcon("HandBean.raiseHand");
        lowerIcon = i18n.getIcon("HandBean.lowerHand");
        inIcon = i18n.getIcon("HandBean.inIcon");
        awayIcon = i18n.getIcon("HandBean.awayIcon");

        // The platform menu shortcut key plus R fires handMenu, which goes through the same
        // raise/lower handler as the button.
        handMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        laughMenu =
                new CMenuItem(i18n.getString("HandBean.laughMenu"), laughIcon);
        clapMenu = new CMenuItem(i18n.getString("HandBean.clapMenu"), clapIcon);
        confusedMenu =
                new CMenuItem(i18n.getString("HandBean.confusedMenu"),
                confusedIcon);
        angryMenu =
                new CMenuItem(i18n.getString("HandBean.angryMenu"), angryIcon);

        this.setLayout(handLayout);
        hStatus.setPreferredSize(new Dimension(101, 18));
        hStatus.setFont(new Font("Dialog", 0, 11));
        hStatus.getAccessibleContext().setAccessibleDescription(
                i18n.getString("HandBean.status.accessibleHelp"));
        // A two-by-two grid holding the four emoticon buttons in the order they are added below:
        // laugh, clap, confused, angry.
        emotionLayout.setColumns(2);
        emotionLayout.setRows(2);
        confusedBtn.setPreferredSize(new Dimension(20, 20));
        confusedBtn.setBorderPainted(false);
        confusedBtn.setContentAreaFilled(false);
        confusedBtn.setIcon(confusedIcon);
        confusedBtn.setToolTipText(i18n.getString("HandBean.confusedToolTip"));
        // Each emoticon is identified by the char given to its EmotionListener: '?' confused, 'l'
        // laugh, 'c' clap, 'a' angry; the matching menu items further down use the same chars.
        confusedBtn.addActionListener(new EmotionListener('?'));
        RollOverBehavior.install(confusedBtn, false);
        AccessibilityUtils.initComponent(confusedBtn);

        laughBtn.setPreferredSize(new Dimension(20, 20));
        laughBtn.setBorderPainted(false);
        laughBtn.setContentAreaFilled(false);
        laughBtn.setIcon(laughIcon);
        laughBtn.setToolTipText(i18n.getString("HandBean.laughToolTip"));
        laughBtn.addActionListener(new EmotionListener('l'));
        RollOverBehavior.install(laughBtn, false);
        AccessibilityUtils.initComponent(laughBtn);

        emotionPanel.setLayout(emotionLayout);
        clapBtn.setPreferredSize(new Dimension(20, 20));
        clapBtn.setBorderPainted(false);
        clapBtn.setContentAreaFilled(false);
        clapBtn.setIcon(clapIcon);
        clapBtn.setToolTipText(i18n.getString("HandBean.clapToolTip"));
        clapBtn.addActionListener(new EmotionListener('c'));
        RollOverBehavior.install(clapBtn, false);
        AccessibilityUtils.initComponent(clapBtn);

        angryBtn.setPreferredSize(new Dimension(20, 20));
        angryBtn.setBorderPainted(false);
        angryBtn.setContentAreaFilled(false);
        angryBtn.setIcon(angryIcon);
        angryBtn.setToolTipText(i18n.getString("HandBean.angryToolTip"));
        angryBtn.addActionListener(new EmotionListener('a'));
        RollOverBehavior.install(angryBtn, false);
        AccessibilityUtils.initComponent(angryBtn);

        actionPanel.setMaximumSize(new Dimension(32767, 32767));
        actionPanel.setLayout(actionLayout);
        raiseHand.setPreferredSize(new Dimension(38, 38));
        raiseHand.setToolTipText(i18n.getString("HandBean.raiseTip"));
        raiseHand.setIcon(raiseIcon);
        // Button clicks and the handMenu item both route to raiseHand_actionPerformed, which
        // decides raise versus lower from the protocol's hand state rather than from the button's
        // selection.
        raiseHand.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                raiseHand_actionPerformed(e);
            }
        });
        raiseHand.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent event)
            {
                // The popup opens on the platform's popup trigger, or on a Control-click on Mac OS
                // X, which this check adds explicitly.
                if (event.isPopupTrigger() ||
                        (Platform.isMacOSX() && event.isControlDown()))
                {
                    // The click point is converted from the button's coordinates to screen
                    // coordinates before the popup is shown.
                    Point point = new Point(event.getX(), event.getY());
                    SwingUtilities.convertPointToScreen(point,
                            (Component) event.getSource());

                    // Set its checkbox selection as appropriate
                    ClientInfo me = getClientList().getMyClient();
                    // The property is refreshed before it is read so the checkboxes show the
                    // latest stored value; if it is missing, raiseOnJoin and both checkboxes keep
                    // their current state.
                    me.refreshProperty("hand.notifyOnJoin");
                    Boolean value = (Boolean) me.getProperty("hand.notifyOnJoin");
                    if (value != null)
                    {
                        raiseOnJoin = value.booleanValue();
                        raiseCheckbox.setSelected(raiseOnJoin);
                        raiseMenuItem.setSelected(raiseOnJoin);
                    }
                    popupMenu.show(popupMenu.getInvoker(), point.x, point.y);
                }
            }
        });
        AccessibilityUtils.initComponent(raiseHand);

        // Create a popup menu to contain the autoraise checkbox item
        popupMenu = new CPopupMenu(i18n.getString("HandBean.autoRaiseTitle"));
        // Two checkbox items with the same title: one for this popup and one for the application's
        // menu, kept in step by the listeners below.
        raiseCheckbox =
                new CCheckBoxMenuItem(i18n.getString("HandBean.autoRaiseTitle"));
        raiseMenuItem =
                new CCheckBoxMenuItem(i18n.getString("HandBean.autoRaiseTitle"));

        // Set the tooltip for the checkbox items
        String raiseToolTip = i18n.getString("HandBean.autoRaiseToolTip");
        raiseCheckbox.setToolTipText(raiseToolTip);
        raiseMenuItem.setToolTipText(raiseToolTip);

        // Add the checkbox item to the popup menu
        popupMenu.add(raiseCheckbox);

        // Respond to menu item selections by setting the client property
        // associated with raiseOnJoin option
        raiseCheckbox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // Takes the new state from the item the user toggled, copies it to the twin only
                // if they differ, then stores it as the hand.notifyOnJoin property that the popup
                // handler reads back.
                raiseOnJoin = raiseCheckbox.isSelected();

                // Update state of its menu-item associate, as needed
                if (raiseMenuItem.isSelected() != raiseOnJoin)
                {
                    raiseMenuItem.setSelected(raiseOnJoin);
                }

                // Store the property associated with the notify on join option
                getClientList().setProperty("hand.notifyOnJoin", raiseOnJoin);
            }
        });
        // Same logic as raiseCheckbox's listener with the two items' roles swapped.
        raiseMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                raiseOnJoin = raiseMenuItem.isSelected();

                // Update state of its menu-item associate, as needed
                if (raiseCheckbox.isSelected() != raiseOnJoin)
                {
                    raiseCheckbox.setSelected(raiseOnJoin);
                }

                // Store the property associated with the notify on join option
                getClientList().setProperty("hand.notifyOnJoin", raiseOnJoin);
            }
        });

        // The toggle shows inIcon when unselected and awayIcon when selected; its tooltip starts
        // with the 'in' text and is switched by away_itemStateChanged and channelStateChanged.
        awayBtn.setPreferredSize(new Dimension(38, 38));
        awayBtn.setIcon(inIcon);
        awayBtn.setSelectedIcon(awayIcon);
        awayBtn.setToolTipText(i18n.getString("HandBean.inToolTip",
                JinxLabelProps.get(getClientList(), "Label.session")));
        // Both awayBtn and awayMenu feed away_itemStateChanged, which keeps the two controls and
        // the SteppedAwayAPI in agreement.
        awayBtn.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                away_itemStateChanged(e);
            }
        });
        AccessibilityUtils.initComponent(awayBtn);

        awayMenu.setText(i18n.getString("HandBean.awayMenu"));
        awayMenu.setToolTipText(i18n.getString("HandBean.inToolTip",
                JinxLabelProps.get(getClientList(), "Label.session")));
        awayMenu.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                away_itemStateChanged(e);
            }
        });

        // Status label in the centre, the emoticon grid with the raise button to its west in the
        // west slot, and the away toggle in the east.
        add(hStatus, BorderLayout.CENTER);
        add(actionPanel, BorderLayout.WEST);
        actionPanel.add(emotionPanel, BorderLayout.CENTER);
        emotionPanel.add(laughBtn, null);
        emotionPanel.add(clapBtn, null);
        emotionPanel.add(confusedBtn, null);
        emotionPanel.add(angryBtn, null);
        actionPanel.add(raiseHand, BorderLayout.WEST);
        add(awayBtn, BorderLayout.EAST);

        hStatus.setText("");
        hStatus.setHorizontalAlignment(SwingConstants.CENTER);
        hStatus.setHorizontalTextPosition(SwingConstants.LEFT);
        // Clicks lower all hands only while the label is opaque, which in flashOn's cycle is the
        // flash-on half, and only for the chair; lowerAllHands repeats the chair check.
        hStatus.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (hStatus.isOpaque() && ChairProtocol.getChair(
                        getClientList()).isMe())
                {
                    lowerAllHands();
                }
            }
        });

        // The first normal colors come from the label itself; flashOn and flashOff later replace
        // index 0 with Button.background and Button.foreground from the UI defaults.
        flashBG[0] = hStatus.getBackground();
        flashBG[1] = Color.blue;
        flashFG[0] = hStatus.getForeground();
        flashFG[1] = Color.white;

        // Menu shortcut plus Alt plus 1 to 4 selects laugh, clap, confused and angry, in the same
        // order as the emoticon menu.
        laughMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                InputEvent.ALT_MASK));
        laughMenu.setToolTipText(i18n.getString("HandBean.laughToolTip"));
        laughMenu.addActionListener(new EmotionListener('l'));

        clapMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                InputEvent.ALT_MASK));
        clapMenu.setToolTipText(i18n.getString("HandBean.clapToolTip"));
        clapMenu.addActionListener(new EmotionListener('c'));

        confusedMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                InputEvent.ALT_MASK));
        confusedMenu.setToolTipText(i18n.getString("HandBean.confusedToolTip"));
        confusedMenu.addActionListener(new EmotionListener('?'));

        angryMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                InputEvent.ALT_MASK));
        angryMenu.setToolTipText(i18n.getString("HandBean.angryToolTip"));
        angryMenu.addActionListener(new EmotionListener('a'));

        emoticonMenu.add(laughMenu);
        emoticonMenu.add(clapMenu);
        emoticonMenu.add(confusedMenu);
        emoticonMenu.add(angryMenu);

        handMenu.setToolTipText(i18n.getString("HandBean.raiseTip"));
        handMenu.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                raiseHand_actionPerformed(e);
            }
        });

        // Menu shortcut plus Shift plus A toggles awayMenu, which reaches away_itemStateChanged
        // through its item listener.
        awayMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                InputEvent.SHIFT_MASK));

        // Make all the controls invisible initially.  They'll be kicked on
        // when the channel is engaged.
        enableUI(false);
    }

    /**
     * Looks up the best SteppedAwayAPI implementation and calls takeControl on it if one exists;
     * without one the away toggle stays hidden and getAwayMenu returns null.
     */
    public void start()
    {
        awayAPI = (SteppedAwayAPI) Imps.findBest(SteppedAwayAPI.class);
        if (awayAPI != null)
        {
            awayAPI.takeControl();
        }
    }

    /**
     * Returns the raise hand button.
     *
     * @return  the raise hand button
     */
    public JToggleButton getRaiseHandButton()
    {
        return raiseHand;
    }

    /**
     * Returns the away menu item.
     *
     * @return  the away menu item or <code>null</code>
     */
    public JMenuItem getAwayMenu()
    {
        // The away item is offered only when start found a SteppedAwayAPI, so a call made before
        // start returns null.
        if (awayAPI != null)
        {
            return awayMenu;
        }
        return null;
    }

    /**
     * Returns the raise my hand menu item.
     *
     * @return  the raise my hand menu item
     */
    public JMenuItem getRaiseHandMenu()
    {
        return handMenu;
    }

    /**
     * Returns the emoticon menu.
     *
     * @return  the emoticon menu
     */
    public JMenu getEmoticonMenu()
    {
        return emoticonMenu;
    }

    /**
     * Returns the beep on hand raise menu item.
     *
     * @return  the beep on hand raise menu item
     */
    public JMenuItem getBeepMenu()
    {
        return beepMenu;
    }

    /**
     * Returns the menu twin of the popup's auto-raise checkbox; both are updated together by their
     * listeners and by setAutoRaise.
     */
    public JMenuItem getAutoRaiseMenu()
    {
        return raiseMenuItem;
    }

    /**
     * Respond to the "Raise/Lower Hand" action. This is assigned to the
     * main panel button and the main menu selection.
     */
    void raiseHand_actionPerformed(ActionEvent e)
    {
        // Does nothing until the client list knows the local client.
        ClientInfo me = getClientList().getMyClient();
        if (me == null)
        {
            return;
        }

        // The icon and selection are not changed here; propertyChange sets them when the local
        // client's hand.index changes.
        if (HandProtocol.isHandRaised(me))
        {
            lowerHand(me);
        }
        else
        {
            // Type byte 1 with no payload is the raise request this bean sends for the local
            // client.
            ChannelDataEvent msg =
                    ChannelDataEvent.getInstance(
                            this, (short) 0, (byte) 1);
            fireChannelData(msg);
        }
    }

    /**
     * Sends a {@link ChannelDataEvent} that contains a Hand lower
     * indication for a specified client.
     *
     * @param   whom    a {@link ClientInfo} for the client whose hand
     *      is to be lowered
     */
    void lowerHand(ClientInfo whom)
    {
        if (whom == null)
        {
            return;
        }

        // Type byte 2 carries the target client's address as a single short in the message body.
        ChannelDataEvent msg =
                ChannelDataEvent.getInstance(
                        this, (short) 0, (byte) 2);
        // If writing the body fails, the message is disposed and not sent, so no lower request
        // without an address goes out.
        try
        {
            DataOutputStream str = msg.write();
            str.writeShort(whom.getAddress());
            str.close();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "lowerHand", ex, true);
            msg.dispose();
            return;
        }
        fireChannelData(msg);
    }

    /**
     * Sends a {@link ChannelDataEvent} that contains a Lower All
     * Hands indication, if the local user is the chair.
     */
    void lowerAllHands()
    {
        // Only the chair may send this; other users return here even when the method is called
        // directly.
        if (!ChairProtocol.getChair(getClientList()).isMe())
        {
            return;
        }
        // Type byte 3 carries no payload.
        ChannelDataEvent msg =
                ChannelDataEvent.getInstance(
                        this, (short) 0, (byte) 3);
        fireChannelData(msg);
    }

    /**
     * Starts flashing the status label.  The label's normal background and
     * foreground colors are taken from the UI defaults, and flashing is
     * turned on by starting the Swing timer.  This is called when a hand
     * is raised while the local user is the chair.
     */
    private void flashOn()
    {
        // Take the normal colors from the current UI defaults.
        flashBG[0] = UIManager.getColor("Button.background");
        flashFG[0] = UIManager.getColor("Button.foreground");

        // Each 500 ms tick flips flashState, making the label opaque in blue and white on state 1
        // and transparent in the normal colors on state 0, so one full on-off cycle takes one
        // second.
        if (hStatusTimer == null)
        {
            hStatusTimer = new Timer(500, new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    flashState = 1 - flashState;
                    hStatus.setOpaque(flashState == 1);
                    hStatus.setBackground(flashBG[flashState]);
                    hStatus.setForeground(flashFG[flashState]);
                }
            });
        }
        // Further raises while already flashing leave the running timer alone instead of
        // restarting it.
        if (!hStatusTimer.isRunning())
        {
            hStatusTimer.start();
        }
    }

    /**
     * Stop the flashing and put the label back the way it was.
     */
    final void flashOff()
    {
        // Take the normal colors from the current UI defaults.
        flashBG[0] = UIManager.getColor("Button.background");
        flashFG[0] = UIManager.getColor("Button.foreground");

        // The timer is stopped but kept, so a later flashOn restarts the same instance.
        if (hStatusTimer != null)
        {
            if (hStatusTimer.isRunning())
            {
                hStatusTimer.stop();
            }
        }
        // Forcing state 0 and a transparent label means the next flashOn begins from the normal
        // look, and its first tick switches to the flash colors.
        flashState = 0;
        hStatus.setOpaque(false);
        hStatus.setBackground(flashBG[0]);
        hStatus.setForeground(flashFG[0]);
    }

    /**
     * Picks one of three key families: any raised hands use the hands key with both counts;
     * otherwise exactly one participant uses the singular key and any other count, zero included,
     * the plural key. For example 2 hands among 5 people formats handsRaisedStr with 2 and 5,
     * while 0 hands with 1 person formats participantCountStr with 1.
     */
    private void setStatusText(int nHands, int nParticipants)
    {
        if (nHands > 0)
        {
            hStatus.setText(i18n.getString(handsRaisedStr,
                    new Integer(nHands), new Integer(nParticipants)));
        }
        else if (nParticipants == 1)
        {
            hStatus.setText(i18n.getString(
                    participantCountStr, new Integer(nParticipants)));
        }
        else
        {
            hStatus.setText(i18n.getString(
                    participantsCountStr, new Integer(nParticipants)));
        }
    }

    /**
     * Responds to client {@link PropertyChangeEvent}s by updating the status
     * text, flashing the status for the chair, playing a beep if configured
     * to do so, and setting the correct image and tool tip text on the
     * raise hand controls for the current client.  Also follows changes of
     * the auto-raise setting.
     *
     * @param   e   a {@link PropertyChangeEvent} describing the property
     *      change
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // Logging runs on the caller's thread; all UI work is deferred through the Runnable below.
        if (GroupwareDebug.EVENTS.show())
        {
            Debug.message(this, "onPropertyChange",
                    e.getPropertyName() + ": " +
                    e.getOldValue() + "->" + e.getNewValue());
        }
        // The local class captures the event so the deferred run handles the event it was created
        // for and reads the client list only when it runs.
        class PropertyChangeUI implements Runnable
        {
            PropertyChangeEvent e;

            public PropertyChangeUI(PropertyChangeEvent event)
            {
                this.e = event;
            }

            public void run()
            {
                // Finds which client owns the changed property from the event source; ci may be
                // null and is checked only in the hand.index branch.
                short addr = getClientList().getPropertyOwner(e.getSource());
                ClientInfo ci = getClientList().get(addr);
                String prop = e.getPropertyName();

                if (prop.equals("hand.count"))
                {
                    // The count is read from the client list with a default of 0, not taken from
                    // the event's new value.
                    int nHands = getClientList().getProperty("hand.count",
                            (short) 0);
                    int nParticipants = getClientList().getVisibleSize();

                    // Once no hands remain the chair's flashing stops; the null check skips
                    // flashOff when flashOn has never run.
                    if (nHands == 0 && hStatusTimer != null)
                    {
                        flashOff();
                    }
                    setStatusText(nHands, nParticipants);
                }
                else if (prop.equals("hand.index"))
                {
                    // Missing old or new values count as 0, so a value above 0 means raised.
                    // Example: null to 3 gives from 0 and to 3 and takes the raised branch; 2 to 5
                    // matches neither branch and changes nothing.
                    Short old = (Short) e.getOldValue();
                    Short value = (Short) e.getNewValue();
                    short from = (old == null) ? (short) 0 : old.shortValue();
                    short to = (value == null) ? (short) 0 : value.shortValue();
                    Chair chair = ChairProtocol.getChair(getClient());

                    if (ci == null)
                    {
                        return;
                    }

                    // This branch changes only the local user's controls; nothing happens here
                    // when another client's hand goes down.
                    if (from > 0 && to <= 0)
                    {
                        // The hand was lowered, so put down the flag where
                        // necessary.
                        if (ci == getClientList().getMyClient())
                        {
                            raiseHand.setIcon(raiseIcon);
                            raiseHand.setSelected(false);
                            raiseHand.setToolTipText(i18n.getString(
                                    "HandBean.raiseTip"));
                            handMenu.setSelected(false);
                            handMenu.setToolTipText(i18n.getString(
                                    "HandBean.raiseTip"));
                        }
                    }
                    else if (from <= 0 && to > 0)
                    {
                        // The hand was raised.

                        if (chair.isMe())
                        {
                            // The user is the chair and a hand was just
                            // raised.
                            flashOn();
                            // For the chair, flashOn has already started the label flashing; the
                            // beep also depends on beepMenu, whose state loadPreferences restores.
                            if (beepMenu.isSelected())
                            {
                                Alert.getInstance().beep();
                            }
                        }
                        // Checked independently of the chair test, so a chair raising their own
                        // hand both triggers the flash and sees the lower-hand icon.
                        if (ci == getClientList().getMyClient())
                        {
                            // Show the flag as raised if the hand was mine.
                            raiseHand.setIcon(lowerIcon);
                            raiseHand.setSelected(true);
                            raiseHand.setToolTipText(i18n.getString(
                                    "HandBean.lowerTip"));
                            handMenu.setSelected(true);
                            handMenu.setToolTipText(i18n.getString(
                                    "HandBean.lowerTip"));
                        }
                    }
                }
                else if (prop.equals("hand.notifyOnJoin"))
                {
                    // Null or non-Boolean values are ignored; a Boolean goes through setAutoRaise,
                    // which updates raiseOnJoin and both checkboxes.
                    if (e.getNewValue() instanceof Boolean)
                    {
                        setAutoRaise(((Boolean) e.getNewValue()).booleanValue());
                    }
                }
            }
        }
        Debug.swingInvokeLater(new PropertyChangeUI(e));
    }

    /**
     * Recomputes the status text from the current hand count and visible client count whenever a
     * client is added.
     */
    public void onAddClient(ClientEvent event)
    {
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                ClientList clients = getClientList();
                int nHands = clients.getProperty("hand.count",
                        (short) 0);
                int nParticipants = clients.getVisibleSize();
                setStatusText(nHands, nParticipants);
            }
        });
    }

    /**
     * Same refresh as onAddClient, so the shown participant count follows clients leaving.
     */
    public void onRemoveClient(ClientEvent event)
    {
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                ClientList clients = getClientList();
                int nHands = clients.getProperty("hand.count",
                        (short) 0);
                int nParticipants = clients.getVisibleSize();
                setStatusText(nHands, nParticipants);
            }
        });
    }
    
    /**
     * State value 2 clears the channel reference and resets the hand and away controls before
     * hiding them; any other state records the source channel and rebuilds the status from the
     * current counts.
     */
    public void channelStateChanged(ChannelEvent e)
    {
        if (e.getState() == 2)
        {
            // Cleared on the caller's thread, before the UI reset is deferred.
            channel = null;
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    hStatus.setText("");
                    flashOff();
                    raiseHand.setIcon(raiseIcon);
                    raiseHand.setSelected(false);

                    // Deselecting fires the controls' item listeners when their state changes, so
                    // away_itemStateChanged passes a not-away state on to the SteppedAwayAPI if it
                    // differs.
                    awayBtn.setSelected(false);
                    awayMenu.setSelected(false);
                    String sessionLabel = JinxLabelProps.get(
                            getClientList(), "Label.session");
                    awayBtn.setToolTipText(i18n.getString(
                            "HandBean.inToolTip", sessionLabel));
                    awayMenu.setToolTipText(i18n.getString(
                            "HandBean.inToolTip", sessionLabel));

                    enableUI(false);
                }
            });
        }
        else
        {
            channel = (Channel) e.getSource();
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    // During playback the controls stay hidden and the '1' key family is used even
                    // on a 1.4+ JRE.
                    boolean playback = isPlayback();
                    enableUI( !playback);
                    if (Platform.checkJREVersion("1.4+") && !playback)
                    {
                        HandBean.this.handsRaisedStr = "HandBean.nHandsRaised2";
                        HandBean.this.participantCountStr =
                                "HandBean.participantCount2";
                        HandBean.this.participantsCountStr =
                                "HandBean.participantsCount2";
                    }
                    else
                    {
                        HandBean.this.handsRaisedStr = "HandBean.nHandsRaised1";
                        HandBean.this.participantCountStr =
                                "HandBean.participantCount1";
                        HandBean.this.participantsCountStr =
                                "HandBean.participantsCount1";
                    }
                    int nHands = clients.getProperty("hand.count",
                            (short) 0);
                    int nParticipants = clients.getVisibleSize();
                    setStatusText(nHands, nParticipants);

                    // If the hand has been started with the raiseOnJoin option,
                    // then fire a notification to raise the hand
                    if (raiseOnJoin)
                    {
                        // Sends the same type-1 raise request as the raise button, each time a
                        // state other than 2 arrives while auto-raise is set.
                        ChannelDataEvent msg = ChannelDataEvent.getInstance(
                                this, (short) 0, (byte) 1);
                        fireChannelData(msg);
                    }

                    // The tooltip follows whatever away state the toggle has kept, formatted with
                    // the session label.
                    String sessionLabel = JinxLabelProps.get(
                            getClientList(), "Label.session");
                    if (awayBtn.isSelected())
                    {
                        awayBtn.setToolTipText(i18n.getString(
                                "HandBean.awayToolTip", sessionLabel));
                        awayMenu.setToolTipText(i18n.getString(
                                "HandBean.awayToolTip", sessionLabel));
                    }
                    else
                    {
                        awayBtn.setToolTipText(i18n.getString(
                                "HandBean.inToolTip", sessionLabel));
                        awayMenu.setToolTipText(i18n.getString(
                                "HandBean.inToolTip", sessionLabel));
                    }
                }
            });
        }
    }

    /**
     * Enables or disables all the UI elements depending on the enabled
     * state of the channel.
     *
     * @param   enabled   true if the channel is open, false if closed
     */
    void enableUI(boolean enabled)
    {
        // The hand elements shouldn't be on when the channel is off.
        raiseHand.setEnabled(enabled);
        // The raise button is hidden as well as disabled while off.
        raiseHand.setVisible(enabled);

        // The away toggle shows only when a SteppedAwayAPI exists, while awayMenu's enabled state
        // depends on the flag alone.
        awayBtn.setEnabled(enabled && awayAPI != null);
        awayBtn.setVisible(enabled && awayAPI != null);
        awayMenu.setEnabled(enabled);

        // The four emoticon buttons are disabled and their grid hidden; the emoticon menu items
        // are not changed here.
        confusedBtn.setEnabled(enabled);
        laughBtn.setEnabled(enabled);
        clapBtn.setEnabled(enabled);
        angryBtn.setEnabled(enabled);
        emotionPanel.setVisible(enabled);
    }

    /**
     * Shared by awayBtn and awayMenu; does nothing when start found no SteppedAwayAPI.
     */
    void away_itemStateChanged(ItemEvent e)
    {
        if (awayAPI != null)
        {
            boolean newState = (e.getStateChange() == ItemEvent.SELECTED);
            // Returns early when the API already has this state; that also ends the chain when
            // setSelected below fires the other control's listener, which arrives here with a
            // state the API now has.
            if (newState == awayAPI.isSteppedAway())
            {
                return;
            }
            awayAPI.setSteppedAway(newState);

            // Only the control that did not raise the event is updated, and only if its selection
            // differs.
            if (e.getSource() != awayBtn && awayBtn.isSelected() != newState)
            {
                awayBtn.setSelected(newState);
            }
            if (e.getSource() != awayMenu && awayMenu.isSelected() != newState)
            {
                awayMenu.setSelected(newState);
            }

            String sessionLabel = JinxLabelProps.get(
                    getClientList(), "Label.session");
            // The tooltip names the new state, formatted with the session label from
            // JinxLabelProps.
            if (newState)
            {
                awayBtn.setToolTipText(i18n.getString(
                        "HandBean.awayToolTip", sessionLabel));
                awayMenu.setToolTipText(i18n.getString(
                        "HandBean.awayToolTip", sessionLabel));
            }
            else
            {
                awayBtn.setToolTipText(i18n.getString(
                        "HandBean.inToolTip", sessionLabel));
                awayMenu.setToolTipText(i18n.getString(
                        "HandBean.inToolTip", sessionLabel));
            }
        }
    }

    /**
     * Loads any hand component-specific Groupware preferences key values from
     * a specified {@link Preferences} instance.  The calling method is
     * responsible for setting the context for these settings in provided
     * instance.
     *
     * @param   prefix  a prefix for the preference keys used
     * @param   preferences a {@link Preferences} instance from which
     *      values should be loaded
     */
    public void loadPreferences(String prefix, Preferences preferences)
    {
        // Defaults to true when the key is absent. With the prefix "hand" the key read is
        // "hand.beepOnHandRaise".
        boolean value = preferences.getBooleanSetting(
                prefix + ".beepOnHandRaise", true);
        beepMenu.setSelected(value);
    }

    /**
     * Saves any hand component-specific Groupware preferences key values
     * to a specified {@link Preferences} instance.  The calling method is
     * responsible for setting the context for these settings in provided
     * instance.
     *
     * @param   prefix  a prefix for the preference keys used
     * @param   preferences a {@link Preferences} instance to which the
     *      component's values should be saved
     */
    public void savePreferences(String prefix, Preferences preferences)
    {
        // Writes the same key loadPreferences reads, so a save followed by a load restores the
        // beep item's state.
        preferences.setSetting(prefix + ".beepOnHandRaise",
                beepMenu.isSelected());
    }

    /**
     * Sets the auto-raise option and updates its check box items.
     *
     * @param autoRaise  <code>true</code> to enable the autoraise hand feature,
     * <code>false</code> to disable
     */
    public void setAutoRaise(boolean autoRaise)
    {
        // The field changes at once on the caller's thread, and the checkboxes follow later on the
        // event dispatch thread; setSelected fires no ActionEvent, so their listeners do not write
        // the property back.
        raiseOnJoin = autoRaise;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                raiseCheckbox.setSelected(autoRaise);
                raiseMenuItem.setSelected(autoRaise);
            }
        });
    }

    /**
     * Sets the local client's emotion property and schedules a timer that
     * resets it.
     */
    class EmotionListener implements ActionListener
    {
        /**
         * One of 'l', 'c', '?' or 'a' as wired in jbInit; it is stored as the hand.emotion
         * property.
         */
        char which;

        public EmotionListener(char which)
        {
            this.which = which;
        }

        public void actionPerformed(ActionEvent e)
        {
            // Does nothing until the local client is known.
            ClientInfo me = getClientList().getMyClient();
            if (me == null)
            {
                return;
            }
            me.setProperty("hand.emotion", which);
            // The timer is made once and reused for all four emotions.
            if (emotionTimer == null)
            {
                emotionTimer = new LightweightTimer(
                        new Runnable()
                        {
                            public void run()
                            {
                                // Looks up the local client again when the timer fires, since it
                                // may be gone by then; a space is written as the reset emotion.
                                ClientInfo me = getClientList().getMyClient();
                                if (HandDebug.EMOTICON.show())
                                {
                                    Debug.message(this, "run",
                                            "Emoticon Reset Timer - me = " + me);
                                }
                                if (me != null)
                                {
                                    me.setProperty("hand.emotion", ' ');
                                }
                            }
                        });
            }
            // Schedules the reset 5 * 1000 = 5000 ms ahead on each click.
            emotionTimer.scheduleIn(5 * 1000L);
        }
    }
}
