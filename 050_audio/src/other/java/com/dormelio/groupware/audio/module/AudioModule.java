/*
 * Builds and manages the audio module's user interface: menu items, toolbar and talk buttons, a
 * hot key, preference panels and a participant column, all of which hand their work to an
 * AudioBean. The constructor creates and registers the fixed controls. configure creates the bean
 * and subscribes to the client connection and to client-list properties. installHook and
 * uninstallHook add and remove the items that need an audio engine, start and stop attach to a
 * TelephonyAPI found through Imps, and unconfigure detaches the listeners and closes the bean.
 * Connection, chair, talker-limit, session-label and telephony property events then show, hide,
 * relabel or disable items, reading telephony state back through the is* predicates. Every menu
 * action and the talk hot key check the bean for null, so they do nothing before configure or
 * after unconfigure.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.Mnemonic;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxLabelProps;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * A module that allows participants in a session to interact via real-time
 * voice, over VoIP or telephony. <p>
 *
 * The AudioModule object can be thought of as "the GUI".  The
 * {@link com.dormelio.groupware.audio.module.AudioBean AudioBean} is the
 * hook/link to most other components.  The bean is instantiated during module
 * configuration and closed during unconfiguration.
 */
public class AudioModule extends ModuleAdapter
    implements ConnectionListener, ItemListener, ParticipantSelectionListener {

    /**
     * Hot key id for the talk action.
     */
    public static final String TALK_KEY = "talkHotKey";

    /**
     * The constructor loads these icons once. hdr, access, active, off and offActive, together
     * with the two telephony icons, are handed to the AudioInfoColumn in configure, and hdr is
     * also the column header. tool serves as the module icon and as the toolbar button face.
     */
    private ImageIcon hdr = null;
    private ImageIcon access = null;
    private ImageIcon active = null;
    private ImageIcon tool = null;
    private ImageIcon off = null;
    private ImageIcon offActive = null;

    private ImageIcon telephonyActive = null;
    private ImageIcon telephonyOff = null;

    /**
     * Item events from menuBtn and toolBtn go to visibilityItemStateChanged. auxTalkBtn and
     * presentTalkBtn are both handed to the bean in configure, but only auxTalkBtn gets this
     * module as an item listener.
     */
    private JCheckBoxMenuItem menuBtn = null;
    private JToggleButton toolBtn = null;
    private JToggleButton auxTalkBtn = null;
    private JToggleButton presentTalkBtn = null;

    /**
     * Gain and volume submenus, each holding an up item and a down item. Both go into slot (1, 2)
     * in installHook, and connectionStatusChanged also adds or removes the gain submenu there.
     */
    private JMenu adjustMikeGain = null;
    private JMenuItem adjustMikeGainDown = null;
    private JMenuItem adjustMikeGainUp = null;
    private JMenu adjustSpkrVolume = null;
    private JMenuItem adjustSpkrVolumeDown = null;
    private JMenuItem adjustSpkrVolumeUp = null;

    /**
     * Starts with the VoIP text. updateTelephonyUI replaces its text and tooltip to match the
     * current audio mode, and adds or removes it together with telSep.
     */
    protected JMenuItem audioModeItem = null;

    /**
     * Added and removed only as a pair with setMaxTalkers, through exposeMaxTalkersUI.
     */
    private JSeparator moderatorOptionsSep = new JSeparator();

    private JMenuItem selectInput = null;
    private JMenuItem selectOutput = null;
    private JMenuItem setMaxTalkers = null;

    private JMenuItem setUpAudio = null;

    private TelephonyAPI telephony = null;
    private JSeparator telSep = new JSeparator(); //separates telephony control from everything else
    private JSeparator toolsMenuSep = new JSeparator();

    /**
     * Re-entry guard for itemStateChanged; it is true only while an item event is being handled.
     */
    private boolean recursive = false;
    private AudioBean bean = null;
    private ClientList clients = null;
    private Client client = null;

    /**
     * Record whether the max-talkers item and the mike boost panel are currently added, so the
     * expose methods can skip calls that would change nothing.
     */
    private boolean exposingMaxTalkersUI = false;
    private boolean exposingMikeBoostUI = false;

    /**
     * Last known session limit on VoIP talkers. The chair is offered the max-talkers item only
     * while this exceeds 1. It starts at 6, the same value passed as the fallback when the
     * property is read.
     */
    private int maxTalkersLimit = 6;

    private MicrophoneBoostPrefsPanel mikeBoostPrefsPanel = null;
    private MuteSoundPrefsPanel muteSoundPrefsPanel;
    private SilenceSuppressionPrefsPanel suppressSilencePrefsPanel;
    private ALCPrefsPanel alcPrefsPanel;

    private I18n i18n = new I18n(this);
    /**
     * Set only by configure(Client, Frame); it stays null when configure() without a client is
     * used.
     */
    private Frame appFrame = null;
    /**
     * Created in configure(Client, Frame). start and stop attach and detach its bridge listeners
     * when a telephony service is present.
     */
    AudioInfoColumn audioInfoColumn;

    /**
     * Creates the audio module and registers its interface items.
     */
    public AudioModule() {
        //registrar tasks
        super("Audio");
        VersionManager.getInstance().registerComponent(this);
        registerModuleType(5);

        //register local features
        registerTitleAndMnemonic(i18n.getString("AudioModule.moduleTitle"));
        registerSelectionListener(this);

        hdr = i18n.getIcon("AudioModule.headerIcon");
        access = i18n.getIcon("AudioModule.audioAccessIcon");
        active = i18n.getIcon("AudioModule.audioActiveIcon");
        off = i18n.getIcon("AudioModule.offIcon");
        offActive = i18n.getIcon("AudioModule.offActive");
        tool = i18n.getIcon("AudioModule.audioToolIcon");

        telephonyActive = i18n.getIcon("AudioModule.telephonyActive");
        telephonyOff = i18n.getIcon("AudioModule.telephonyOff");

        //configure system device (menu) items (ones on the app frame)
        menuBtn = new JCheckBoxMenuItem(i18n.getString("AudioModule.menuText"));

        toolBtn = new JToggleButton(tool);
        // The toolbar button is fixed at 28 by 28 pixels.
        toolBtn.setPreferredSize(new Dimension(28, 28));

        adjustMikeGainDown = new JMenuItem();
        Mnemonic.setTextAndMnemonic(adjustMikeGainDown,
                                    i18n.getString("AudioModule.adjustMikeGainDown"));
        // Shortcut key plus Shift plus Down. The speaker volume items use the same arrows without
        // Shift, so Shift is what tells gain apart from volume. The shortcut mask comes from the
        // AWT toolkit: Ctrl on most platforms, Command on macOS.
        adjustMikeGainDown.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
                                                                 Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                                                                 KeyEvent.SHIFT_MASK));
        adjustMikeGainDown.setToolTipText(i18n.getString("AudioModule.adjustMikeGainDownTip"));
        adjustMikeGainDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (bean != null) {
                    // The down item passes 0.9 and the up item passes 1.1. AudioBean decides how
                    // each value changes the gain.
                    bean.adjustLocalMikeGain(.9f);
                }
            }
        });
        adjustMikeGainUp = new JMenuItem();
        Mnemonic.setTextAndMnemonic(adjustMikeGainUp,
                                    i18n.getString("AudioModule.adjustMikeGainUp"));
        adjustMikeGainUp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
                                                               Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                                                               KeyEvent.SHIFT_MASK));
        adjustMikeGainUp.setToolTipText(i18n.getString("AudioModule.adjustMikeGainUpTip"));
        adjustMikeGainUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (bean != null) {
                    bean.adjustLocalMikeGain(1.1f);
                }
            }
        });
        adjustMikeGain = new JMenu();
        Mnemonic.setTextAndMnemonic(adjustMikeGain, i18n.getString("AudioModule.adjustMikeGain"));
        // Up is added before Down, so the submenu lists them in that order; the volume submenu
        // does the same.
        adjustMikeGain.add(adjustMikeGainUp);
        adjustMikeGain.add(adjustMikeGainDown);

        adjustSpkrVolumeDown = new JMenuItem();
        Mnemonic.setTextAndMnemonic(adjustSpkrVolumeDown,
                                    i18n.getString("AudioModule.adjustSpkrVolumeDown"));
        // Shortcut key plus Down with no Shift, unlike the gain items.
        adjustSpkrVolumeDown.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
                                                                   Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        adjustSpkrVolumeDown.setToolTipText(i18n.getString("AudioModule.adjustSpkrVolumeDownTip"));
        adjustSpkrVolumeDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (bean != null) {
                    // 0.9 for down and 1.1 for up, the same pair the gain items pass.
                    bean.adjustLocalSpkrVolume(.9f);
                }
            }
        });
        adjustSpkrVolumeUp = new JMenuItem();
        Mnemonic.setTextAndMnemonic(adjustSpkrVolumeUp,
                                    i18n.getString("AudioModule.adjustSpkrVolumeUp"));
        adjustSpkrVolumeUp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
                                                                 Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        adjustSpkrVolumeUp.setToolTipText(i18n.getString("AudioModule.adjustSpkrVolumeUpTip"));
        adjustSpkrVolumeUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (bean != null) {
                    bean.adjustLocalSpkrVolume(1.1f);
                }
            }
        });
        adjustSpkrVolume = new JMenu();
        Mnemonic.setTextAndMnemonic(adjustSpkrVolume,
                                    i18n.getString("AudioModule.adjustSpkrVolume"));
        adjustSpkrVolume.add(adjustSpkrVolumeUp);
        adjustSpkrVolume.add(adjustSpkrVolumeDown);

        selectInput = new JMenuItem();
        Mnemonic.setTextAndMnemonic(selectInput, i18n.getString("AudioModule.inputSelect"));
        selectInput.setToolTipText(i18n.getString("AudioModule.inputSelectTip"));
        selectInput.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (bean != null) {
                    bean.selectAudioInput();
                }
            }
        });

        // Unlike the other items, this one is a CMenuItem whose text is set without Mnemonic.
        // updateTelephonyUI later overwrites that text.
        audioModeItem = new CMenuItem(i18n.getString("AudioModule.audioModeVoipMenuItem"));
        audioModeItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (bean != null) {
                    bean.toggleAudioMode();
                }
            }
        });

        selectOutput = new JMenuItem();
        Mnemonic.setTextAndMnemonic(selectOutput, i18n.getString("AudioModule.outputSelect"));
        selectOutput.setToolTipText(i18n.getString("AudioModule.outputSelectTip"));
        selectOutput.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (bean != null) {
                    bean.selectAudioOutput();
                }
            }
        });

        setMaxTalkers = new JMenuItem();
        Mnemonic.setTextAndMnemonic(setMaxTalkers, i18n.getString("AudioModule.setMaxTalkers"));
        setMaxTalkers.setToolTipText(i18n.getString("AudioModule.setMaxTalkersTip"));
        setMaxTalkers.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (bean != null) {
                    // Reachable only while exposeMaxTalkersUI has added this item. propertyChange
                    // adds it only for the chair, and only when the limit is above 1.
                    bean.showMaxTalkersDialog();
                }
            }
        });

        setUpAudio = new JMenuItem();
        Mnemonic.setTextAndMnemonic(setUpAudio, i18n.getString("AudioModule.setUpAudio"));
        setUpAudio.setToolTipText(i18n.getString("AudioModule.setUpTip"));
        setUpAudio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (bean != null) {
                    bean.setUpAudio();
                }
            }
        });

        //register appframe elements
        registerIcon(tool);
        // The menu check item and the toolbar button are registered at construction, before any
        // bean exists. Their item listeners are attached later, in configure.
        registerInterfaceItem(1,
                              1,
                              menuBtn);
        registerInterfaceItem(
                2,
                1,
                toolBtn);

        //these are buttons for use on panel views
        auxTalkBtn = new JToggleButton(i18n.getIcon("AudioModule.auxMikeIcon"));
        auxTalkBtn.setSelectedIcon(i18n.getIcon("AudioModule.auxMikeActiveIcon"));
        // Both talk buttons start disabled; configure passes them to the bean through
        // addTalkButton.
        auxTalkBtn.setEnabled(false);

        presentTalkBtn = new JToggleButton(i18n.getIcon("AudioModule.auxMikeIcon"));
        presentTalkBtn.setSelectedIcon(i18n.getIcon("AudioModule.auxMikeActiveIcon"));
        presentTalkBtn.setEnabled(false);

        Runnable talkAction = new Runnable() {
            public void run() {
                if (bean != null) {
                    bean.talkHotKey();
                }
            }
        };
        // Registers the talk action under TALK_KEY with F2 as its key and Ctrl as its modifier.
        // getTalkHotKey looks it up by the same id.
        registerHotKey(TALK_KEY,
                       i18n.getString("AudioModule.talkHotKeyDesc"),
                       talkAction,
                       KeyEvent.VK_F2,
                       InputEvent.CTRL_MASK);

        // The sample rate panel is registered at construction. The mute, silence suppression and
        // ALC panels are added only at install, and the mike boost panel only when exposed.
        registerInterfaceItem(6,
                              3,
                              new SampleRatePrefsPanel(this, i18n));
    }

    /**
     * Instantiates the audio bean without a client connection.  A room
     * connected session should use <code>configure( Client, Frame )</code>.
     *
     * @see #configure( Client, Frame )
     */
    public void configure() {
        // No frame, client, module or listener is set here, so appFrame and audioInfoColumn stay
        // null and getApplicationFrame returns null.
        bean = new AudioBean();
        setBean(bean);
    }

    /**
     * Instantiates local audio objects and configures all audio items so
     * that network audio can take effect.
     *
     * @param client link to networked audio services
     * @param top   user interaction parent for dialogs etc.
     */
    public void configure(Client client, Frame top)
        throws ModuleException {
        // The order matters here. The bean gets the frame before audioInit and the client and
        // module after it. It is then published with setBean before the AudioInfoColumn, which
        // receives this module, is built.
        try {
            bean = new AudioBean();
            appFrame = top;
            bean.setAppFrame(top);
            bean.audioInit();
            bean.setClient(client);
            bean.setModule(this);
            // unconfigure removes each listener added here. The three client-list property names
            // must stay in step with that method and with the names tested in propertyChange.
            client.addConnectionListener(this);
            this.client = client;
            clients = client.getClientList();
            clients.addPropertyChangeListener("chair", this);
            clients.addPropertyChangeListener("audioMaxVOIPTalkersLimit", this);
            clients.addPropertyChangeListener("Label.session", this);

            setBean(bean);
            //configure interface features that require the network or bean
            audioInfoColumn = new AudioInfoColumn(i18n.getString("AudioModule.columnName"), hdr, "audioFloor", "audioActive", this);
            audioInfoColumn.setIcons(off, offActive, access, active, hdr, telephonyOff, telephonyActive);
            menuBtn.addItemListener(this);
            //tool bar button hooks have to be done explicitly
            toolBtn.addItemListener(this);
            //action item hooks are also done explicitly
            auxTalkBtn.addItemListener(this);
            //add toggle buttons to bean to ensure live button enabling
            bean.addTalkButton(presentTalkBtn);
            bean.addTalkButton(auxTalkBtn);

            // The column is registered only after its icons are set.
            registerUserInfoColumn(audioInfoColumn);
        } catch (InstantiationException ex) {
            // An InstantiationException from any of the steps above is rethrown as a
            // ModuleException carrying the exception's toString text.
            throw new ModuleException(ex.toString());
        }
    }

    /**
     * Implementation of listening for connection changes to react to
     * connects. Performs action by interrogating the
     * {@link com.dormelio.jinx.ConnectionEvent}.
     *
     * @param e Connection event
     */
    public void connectionStatusChanged(ConnectionEvent e) {
        // An action code of 2 counts as connected; any other code is handled as a disconnect.
        final boolean connected = e.getAction() == 2;

        boolean playback = getBean().isPlayback();

        // On disconnect, the max-talkers item is hidden through Debug.swingInvokeLater. Nothing
        // here shows it again on connect; that waits for a chair or limit property change.
        if (!connected) {
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    exposeMaxTalkersUI(false);
                }
            });
        }

        // Hide mike gain option for playback
        if (app != null) {
            // In playback the mike gain submenu is removed. Otherwise it is added to the same slot
            // (1, 2) that installHook uses.
            if (playback) {
                app.removeInterfaceItem(this,
                                        1,
                                        2,
                                        adjustMikeGain);
            } else {
                app.addInterfaceItem(this,
                                     1,
                                     2,
                                     adjustMikeGain);
            }
        }
        // The telephony UI is refreshed for every connection event, whether connected or not.
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                updateTelephonyUI();
            }
        });
    }

    /**
     * Adds or removes the separator and the max-talkers item as a pair. The flag check makes a
     * repeated call with the current value return at once, so this method never adds the pair
     * twice. It needs app to be set.
     */
    private void exposeMaxTalkersUI(boolean expose) {
        if (expose == exposingMaxTalkersUI) {
            return;
        }
        if (expose) {
            app.addInterfaceItem(this,
                                 1,
                                 3,
                                 moderatorOptionsSep);
            app.addInterfaceItem(this,
                                 1,
                                 3,
                                 setMaxTalkers);
        } else {
            app.removeInterfaceItem(this,
                                    1,
                                    3,
                                    moderatorOptionsSep);
            app.removeInterfaceItem(this,
                                    1,
                                    3,
                                    setMaxTalkers);
        }
        exposingMaxTalkersUI = expose;
    }

    /**
     * Builds the mike boost panel on its first exposure and reuses that instance afterwards. A
     * call that matches the recorded state returns early, and the flag is updated only after the
     * add or remove.
     */
    public void exposeMikeBoostUI(boolean expose) {
        if (expose == exposingMikeBoostUI) {
            return;
        }
        if (expose) {
            if (mikeBoostPrefsPanel == null) {
                mikeBoostPrefsPanel = new MicrophoneBoostPrefsPanel(this, i18n);
            }
            app.addInterfaceItem(this,
                                 6,
                                 3,
                                 mikeBoostPrefsPanel);
        } else if (mikeBoostPrefsPanel != null) {
            app.removeInterfaceItem(this,
                                    6,
                                    3,
                                    mikeBoostPrefsPanel);
        }
        exposingMikeBoostUI = expose;
    }

    /**
     * Returns the application reference for the module.
     *
     * @return The modular application object (not just the frame).
     */
    public ModularApp getApp() {
        return this.app;
    }

    /**
     * Returns the application frame reference for this module.
     *
     * @return The frame of the top-level app.
     */
    protected Component getApplicationFrame() {
        // Null unless the two-argument configure has run.
        return this.appFrame;
    }

    /**
     * Returns 0 when start found no telephony service, when the client list is not configured, or
     * when the address is -32767; otherwise telephony supplies the mode. Callers test the result
     * against 2 for telephone mode and 1 for VoIP mode, so 0 matches neither.
     */
    protected int getAudioMode(short address) {
        int mode = 0;
        if (telephony == null) {
            return mode;
        }

        if (clients == null) {
            return mode;
        }

        if (address != -32767) {
            mode = telephony.getAudioMode(address);
        }

        return mode;
    }

    /**
     * Returns the interface to client-list services like property monitoring
     * and object listing.
     *
     * @return May be null if not configured
     */
    protected ClientList getClients() {
        return clients;
    }

    /**
     * Returns the talk button hot key if currently registered.
     *
     * @return The hot key or null if not registered
     */
    protected ManagedHotKey getTalkHotKey() {
        return getHotKey(TALK_KEY);
    }

    /**
     * Null until start runs, and still null if Imps finds no telephony service.
     */
    public TelephonyAPI getTelephonyAPI() {
        return telephony;
    }

    /**
     * Exposes/loads configurations when installed.
     */
    public void installHook() {
        // Dereferences bean, so a configure must come before installation. The bean is told about
        // the install even when no AudioEngine exists for its frame; in that case none of the
        // items below are added.
        bean.moduleInstalled(this);
        if (AudioEngine.getInstance(bean.getAppFrame()) != null) {

            app.addInterfaceItem(this,
                                 1,
                                 2,
                                 setUpAudio);

            app.addInterfaceItem(this,
                                 1,
                                 2,
                                 toolsMenuSep);

            app.addInterfaceItem(this,
                                 1,
                                 2,
                                 adjustMikeGain);
            app.addInterfaceItem(this,
                                 1,
                                 2,
                                 adjustSpkrVolume);

            // Each install builds new mute, silence suppression and ALC panels. uninstallHook
            // removes whichever instances these fields hold.
            muteSoundPrefsPanel = new MuteSoundPrefsPanel(this, bean, i18n);
            app.addInterfaceItem(this,
                                 6,
                                 3,
                                 muteSoundPrefsPanel);

            // The device pickers are added only when the bean reports support. uninstallHook asks
            // the same two questions before removing them.
            if (bean.isInputDeviceSelectionSupported()) {
                app.addInterfaceItem(this,
                                     1,
                                     3,
                                     selectInput);
            }
            if (bean.isOutputDeviceSelectionSupported()) {
                app.addInterfaceItem(this,
                                     1,
                                     3,
                                     selectOutput);
            }

            suppressSilencePrefsPanel = new SilenceSuppressionPrefsPanel(this, i18n);

            app.addInterfaceItem(this,
                                 6,
                                 3,
                                 suppressSilencePrefsPanel);

            alcPrefsPanel = new ALCPrefsPanel(this, i18n);

            app.addInterfaceItem(this,
                                 6,
                                 3,
                                 alcPrefsPanel);

            // The talk buttons are added only outside playback.
            if (!bean.isPlayback()) {
                app.addInterfaceItem(this,
                                     5,
                                     2,
                                     auxTalkBtn);

                app.addInterfaceItem(this,
                                     8,
                                     2,
                                     presentTalkBtn);
            }
        }
    }

    public boolean isNonLinear() {
        // Maps the module's non-linear flag onto the bean's mute state; setNonLinear writes it
        // back the same way.
        return bean.isMuted();
    }

    protected boolean isTelephoneMode() {
        // True only when this participant's own address has audio mode 2. It is false with no
        // client list, and whenever getAudioMode falls back to 0.
        if (clients == null) {
            return false;
        }

        short myAddr = clients.getMyAddress();
        return 2 == getAudioMode(myAddr);
    }

    protected boolean isTelephonyConfigured() {
        if (telephony == null) {
            return false;
        }
        // Configured means a telephone string with at least one non-blank character. For example,
        // "  " gives false, and so does a missing telephony service.
        String phone = telephony.getParticipantTelephone();
        if (phone == null) {
            return false;
        }

        return phone.trim().length() > 0;
    }

    protected boolean isTelephonyConnected() {
        // This check and isTelephonyEnabled both return false until start has found a telephony
        // service.
        if (telephony == null) {
            return false;
        }

        return telephony.isConnected();
    }

    protected boolean isTelephonyEnabled() {
        if (telephony == null) {
            return false;
        }

        return telephony.isEnabled();
    }

    protected boolean isVoIPMode() {
        // The same test as isTelephoneMode, but against mode 1.
        if (clients == null) {
            return false;
        }

        short myAddr = clients.getMyAddress();
        return 1 == getAudioMode(myAddr);
    }

    /**
     * Report item state changes of interest.
     *
     * @param e The item state changed event.
     */
    public void itemStateChanged(ItemEvent e) {
        // Any item event that arrives while another is still being handled returns here, so a
        // handler that toggles menuBtn or toolBtn cannot re-enter.
        if (recursive) {
            return;  //avoid infinite loop
        }
        recursive = true;
        // Only the menu check item and the toolbar button reach the visibility handler.
        if (e.getSource() == menuBtn || e.getSource() == toolBtn) {
            visibilityItemStateChanged(e);
        } else if (e.getSource() == auxTalkBtn) {
        }
        recursive = false;
    }

    /**
     * Passes participant selector and selection changes on to the bean.
     *
     * @param pse event from selection source
     */
    public void participantSelectionChanged(ParticipantSelectionEvent pse) {
        if (bean == null) {
            //we got fired off w/o being configured...
            return;
        }
        // Type 1 passes the new selector to the bean, type 2 clears it, and type 3 forwards the
        // event itself. Any other type is ignored.
        switch (pse.getType()) {
            case 1:
                bean.setParticipantSelector(pse.getParticipantSelector());
                break;

            case 2:
                bean.setParticipantSelector(null);
                break;

            case 3:
                bean.selectionNotification(pse);
                break;
        }
    }

    /**
     * Reports on system property changes of interest.
     *
     * @param e the event with a name, old value and new value pair.
     */
    public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();

        // The chair and limit events recompute the same condition. For example, the chair with a
        // limit of 6 sees the max-talkers item, while a limit of 1 hides it even from the chair.
        if (prop.equals("chair")) {
            Chair chair = ChairProtocol.getChair(clients);
            exposeMaxTalkersUI(chair.isMe() && maxTalkersLimit > 1);

        } else if (prop.equals("audioMaxVOIPTalkersLimit")) {
            // Reads the new limit from the client list, passing 6 as the second argument to match
            // the field's initial value.
            maxTalkersLimit = clients.getProperty("audioMaxVOIPTalkersLimit", 6);
            Chair chair = ChairProtocol.getChair(clients);
            exposeMaxTalkersUI(chair.isMe() && maxTalkersLimit > 1);
        } else if (prop.startsWith("TelephonyAPI.")) {
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    updateTelephonyUI();
                }
            });
        } else if (prop.equals("Label.session")) {
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    updateTelephonyUI();
                }
            });

            return;
        }
    }

    public void setNonLinear(boolean nonlinear) {
        // Ignored before configure and after unconfigure.
        if (bean != null) {
            bean.setMuted(nonlinear);
        }
    }

    /**
     * Starts the module, looking up the telephony service and listening to it.
     */
    public void start() {
        // Picks a TelephonyAPI through Imps.findBest. When none is found, the telephony predicates
        // all return false and no telephony listener is attached. When one is found,
        // audioInfoColumn must already exist, which only configure(Client, Frame) ensures.
        telephony = (TelephonyAPI) Imps.findBest(
                TelephonyAPI.class);
        if (telephony != null) {
            telephony.addPropertyChangeListener(this);
            audioInfoColumn.addBridgeListeners();
        }
    }

    /**
     * Stops the module by removing telephony listeners.
     */
    public void stop() {
        // Detaches the same two listeners that start attached.
        if (telephony != null) {
            telephony.removePropertyChangeListener(this);
            audioInfoColumn.removeBridgeListeners();
        }
    }

    /**
     * Deconfigures all network based audio objects.
     */
    public void unconfigure() {
        //deconfigure this objects other references
        if (client != null) {
            // Undoes the registrations made in configure(Client, Frame). The client and
            // client-list blocks are skipped when configure() without a client was used.
            client.removeConnectionListener(this);
            client = null;
        }
        menuBtn.removeItemListener(this);
        toolBtn.removeItemListener(this);
        auxTalkBtn.removeItemListener(this);
        if (clients != null) {
            clients.removePropertyChangeListener("chair", this);
            clients.removePropertyChangeListener("audioMaxVOIPTalkersLimit", this);
            clients.removePropertyChangeListener("Label.session", this);
        }

        //shut down the audio beans connection
        bean.close();
        // Once the bean is closed and cleared, every menu action and the talk hot key do nothing,
        // because of their null checks. bean.close() is called without a check, so a configure
        // must have run first.
        bean = null;
    }

    public void uninstallHook() {
        // Must run while the bean is still set, before unconfigure clears it, because the engine
        // lookup and the support checks go through the bean.
        if (AudioEngine.getInstance(bean.getAppFrame()) != null) {
            app.removeInterfaceItem(this,
                                    1,
                                    2,
                                    setUpAudio);

            app.removeInterfaceItem(this,
                                    1,
                                    2,
                                    toolsMenuSep);

            app.removeInterfaceItem(this,
                                    1,
                                    2,
                                    adjustMikeGain);
            app.removeInterfaceItem(this,
                                    1,
                                    2,
                                    adjustSpkrVolume);

            app.removeInterfaceItem(this,
                                    6,
                                    3,
                                    muteSoundPrefsPanel);

            if (bean.isInputDeviceSelectionSupported()) {
                app.removeInterfaceItem(this,
                                        1,
                                        3,
                                        selectInput);
            }
            if (bean.isOutputDeviceSelectionSupported()) {
                app.removeInterfaceItem(this,
                                        1,
                                        3,
                                        selectOutput);
            }
            app.removeInterfaceItem(this,
                                    6,
                                    3,
                                    suppressSilencePrefsPanel);

            app.removeInterfaceItem(this,
                                    6,
                                    3,
                                    alcPrefsPanel);

            app.removeInterfaceItem(this,
                                    5,
                                    2,
                                    auxTalkBtn);

            app.removeInterfaceItem(this,
                                    8,
                                    2,
                                    presentTalkBtn);

            // Also withdraws the items exposed on demand and resets their flags, so a later
            // install starts with both hidden.
            exposeMaxTalkersUI(false);
            exposeMikeBoostUI(false);
        }
        // The bean is told about the uninstall even when no engine was found.
        bean.moduleUninstalled(this);

    }

    private void updateTelephonyUI() {
        // Reads all three inputs before changing the UI. With no telephony service, enabled is
        // false and the mode test picks the VoIP wording.
        boolean enabled = isTelephonyEnabled();
        boolean isTelephoneMode = isTelephoneMode();
        String sessionLabel = JinxLabelProps.get(clients, "Label.session");

        // -- ADD/REMOVE AUDIO MODE MENU ITEM

        if (app != null) {
            // The separator and the mode item are added or removed together. The else branch runs
            // on every refresh while telephony is disabled.
            if (enabled) {
                app.addInterfaceItem(this,
                                     1,
                                     2,
                                     telSep);

                app.addInterfaceItem(this,
                                     1,
                                     2,
                                     audioModeItem);
            } else {
                app.removeInterfaceItem(this,
                                        1,
                                        2,
                                        telSep);

                app.removeInterfaceItem(this,
                                        1,
                                        2,
                                        audioModeItem);
            }
        }

        // -- SET LABEL FOR CURRENT MODE

        if (isTelephoneMode) {
            // For example, with own mode 2 this picks the telephone text and a tooltip filled in
            // with the session label, and disables the setup, gain, volume and device items below.
            // Any other mode picks the VoIP wording and enables those items.
            audioModeItem.setText(
                    i18n.getString("AudioModule.audioModeTelephoneMenuItem"));
            audioModeItem.setToolTipText(
                    i18n.getString("AudioModule.audioModeTelephoneMenuTip", sessionLabel));
        } else {
            audioModeItem.setText(
                    i18n.getString("AudioModule.audioModeVoipMenuItem"));
            audioModeItem.setToolTipText(
                    i18n.getString("AudioModule.audioModeVoipMenuTip", sessionLabel));
        }

        // These items are enabled or disabled even when they are not currently added.
        setUpAudio.setEnabled(!isTelephoneMode);
        adjustMikeGain.setEnabled(!isTelephoneMode);
        adjustSpkrVolume.setEnabled(!isTelephoneMode);
        selectInput.setEnabled(!isTelephoneMode);
        selectOutput.setEnabled(!isTelephoneMode);

        if (bean != null) {
            // The bean refreshes its own telephony state last, after the module's items.
            bean.updateTelephonyUI();
        }
    }
}
