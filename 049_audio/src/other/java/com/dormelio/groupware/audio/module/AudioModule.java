package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.imps.AudioAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.component.CToolBarToggleButton;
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
 * Audio module that connects an AudioBean to the host application. It adds the audio menus,
 * toolbar button, talk buttons, hot key and preference panels, and refreshes them on connection
 * changes, participant selection changes and client list or telephony property changes.
 */
public class AudioModule extends ModuleAdapter
        implements ConnectionListener, ItemListener, ParticipantSelectionListener
{
    public static final String TALK_KEY = "talkHotKey";

    private ImageIcon hdr = null;
    private ImageIcon access = null;
    private ImageIcon active = null;
    private ImageIcon tool = null;
    private ImageIcon off = null;
    private ImageIcon offActive = null;
    private ImageIcon telephonyActive = null;
    private ImageIcon telephonyOff = null;
    private JCheckBoxMenuItem menuBtn = null;
    private JToggleButton toolBtn = null;
    private JToggleButton auxTalkBtn = null;
    private JToggleButton presentTalkBtn = null;
    private JMenu adjustMikeGain = null;
    private JMenuItem adjustMikeGainDown = null;
    private JMenuItem adjustMikeGainUp = null;
    private JMenu adjustSpkrVolume = null;
    private JMenuItem adjustSpkrVolumeDown = null;
    private JMenuItem adjustSpkrVolumeUp = null;
    protected JMenuItem audioModeItem = null;
    private JSeparator moderatorOptionsSep = new JSeparator();
    private JMenuItem selectInput = null;
    private JMenuItem selectOutput = null;
    private JMenuItem setMaxTalkers = null;
    private JMenuItem setUpAudio = null;
    private TelephonyAPI telephony = null;
    private JSeparator telSep = new JSeparator();
    private JSeparator toolsMenuSep = new JSeparator();
    /**
     * Set while an item event is being handled so that item events fired during that handling are
     * ignored rather than processed again.
     */
    private boolean recursive = false;
    private AudioBean bean = null;
    private ClientList clients = null;
    private Client client = null;
    /**
     * Records whether the separator and max talkers item are currently added, so that repeated
     * calls never add or remove them twice.
     */
    private boolean exposingMaxTalkersUI = false;
    private boolean exposingMikeBoostUI = false;
    /**
     * Starts at the same 6 that propertyChange passes as the default when reading the limit. The
     * max talkers UI is shown only while this is above 1.
     */
    private int maxTalkersLimit = 6;
    private MicrophoneBoostPrefsPanel mikeBoostPrefsPanel = null;
    private MuteSoundPrefsPanel muteSoundPrefsPanel;
    private SilenceSuppressionPrefsPanel suppressSilencePrefsPanel;
    private ALCPrefsPanel alcPrefsPanel;
    private I18n i18n = new I18n(this);
    private Frame appFrame = null;
    AudioInfoColumn audioInfoColumn;
    private AudioAPI audioAPI;


    public AudioModule()
    {
        super("Audio");
        VersionManager.getInstance().registerComponent(this);

        // Register the module type.
        registerModuleType(4);

        // Register module name (title) and mnemonic.
        registerTitleAndMnemonic(i18n.getString(StringsProperties.AUDIOMODULE_MODULETITLE));
        registerSelectionListener(this);
        setupIcons();
        menuBtn = new JCheckBoxMenuItem(i18n.getString(StringsProperties.AUDIOMODULE_MENUTEXT));
        toolBtn = new JToggleButton(tool);
        toolBtn.setPreferredSize(new Dimension(28, 28));
        adjustMikeGainDown = new JMenuItem();
        Mnemonic.setTextAndMnemonic(
                adjustMikeGainDown,
                i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTMIKEGAINDOWN));
        // Mike gain uses the menu shortcut key plus Shift, and speaker volume uses the plain menu
        // shortcut, so the same arrow keys drive both without clashing.
        adjustMikeGainDown.setAccelerator(
                KeyStroke.getKeyStroke(
                        KeyEvent.VK_DOWN,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                        java.awt.Event.SHIFT_MASK));
        adjustMikeGainDown.setToolTipText(i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTMIKEGAINDOWNTIP));
        adjustMikeGainDown.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // The bean is null before configure and after unconfigure, so every menu
                    // action checks it first.
                    if (bean != null)
                    {
                        // Each press scales the gain by a fixed factor and does not set an
                        // absolute level. Down then up is 0.9 * 1.1 = 0.99, so the original level
                        // is not exactly restored.
                        bean.adjustLocalMikeGain(0.9f);
                    }
                }
            });
        adjustMikeGainUp = new JMenuItem();
        Mnemonic.setTextAndMnemonic(
                adjustMikeGainUp,
                i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTMIKEGAINUP));
        adjustMikeGainUp.setAccelerator(
                KeyStroke.getKeyStroke(
                        KeyEvent.VK_UP,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                        java.awt.Event.SHIFT_MASK));
        adjustMikeGainUp.setToolTipText(i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTMIKEGAINUPTIP));
        adjustMikeGainUp.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    if (bean != null)
                    {
                        bean.adjustLocalMikeGain(1.1f);
                    }
                }
            });
        adjustMikeGain = new JMenu();
        Mnemonic.setTextAndMnemonic(
                adjustMikeGain,
                i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTMIKEGAIN));
        adjustMikeGain.add(adjustMikeGainUp);
        adjustMikeGain.add(adjustMikeGainDown);
        adjustSpkrVolumeDown = new JMenuItem();
        Mnemonic.setTextAndMnemonic(
                adjustSpkrVolumeDown,
                i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTSPKRVOLUMEDOWN));
        adjustSpkrVolumeDown.setAccelerator(
                KeyStroke.getKeyStroke(
                        KeyEvent.VK_DOWN,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        adjustSpkrVolumeDown.setToolTipText(i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTSPKRVOLUMEDOWNTIP));
        adjustSpkrVolumeDown.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    if (bean != null)
                    {
                        // The same 0.9 and 1.1 factors as the mike gain apply here, so one step
                        // down and one step up leaves 99% of the volume.
                        bean.adjustLocalSpkrVolume(0.9f);
                    }
                }
            });
        adjustSpkrVolumeUp = new JMenuItem();
        Mnemonic.setTextAndMnemonic(
                adjustSpkrVolumeUp,
                i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTSPKRVOLUMEUP));
        adjustSpkrVolumeUp.setAccelerator(
                KeyStroke.getKeyStroke(
                        KeyEvent.VK_UP,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        adjustSpkrVolumeUp.setToolTipText(i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTSPKRVOLUMEUPTIP));
        adjustSpkrVolumeUp.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    if (bean != null)
                    {
                        bean.adjustLocalSpkrVolume(1.1f);
                    }
                }
            });
        adjustSpkrVolume = new JMenu();
        Mnemonic.setTextAndMnemonic(
                adjustSpkrVolume,
                i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTSPKRVOLUME));
        adjustSpkrVolume.add(adjustSpkrVolumeUp);
        adjustSpkrVolume.add(adjustSpkrVolumeDown);
        selectInput = new JMenuItem();
        Mnemonic.setTextAndMnemonic(
                selectInput,
                i18n.getString(StringsProperties.AUDIOMODULE_INPUTSELECT));
        selectInput.setToolTipText(i18n.getString(StringsProperties.AUDIOMODULE_INPUTSELECTTIP));
        selectInput.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    if (bean != null)
                    {
                        bean.selectAudioInput();
                    }
                }
            });
        audioModeItem = new CMenuItem(i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODEVOIPMENUITEM));
        audioModeItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    if (bean != null)
                    {
                        bean.toggleAudioMode();
                    }
                }
            });
        selectOutput = new JMenuItem();
        Mnemonic.setTextAndMnemonic(
                selectOutput,
                i18n.getString(StringsProperties.AUDIOMODULE_OUTPUTSELECT));
        selectOutput.setToolTipText(i18n.getString(StringsProperties.AUDIOMODULE_OUTPUTSELECTTIP));
        selectOutput.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    if (bean != null)
                    {
                        bean.selectAudioOutput();
                    }
                }
            });
        setMaxTalkers = new JMenuItem();
        Mnemonic.setTextAndMnemonic(
                setMaxTalkers,
                i18n.getString(StringsProperties.AUDIOMODULE_SETMAXTALKERS));
        setMaxTalkers.setToolTipText(i18n.getString(StringsProperties.AUDIOMODULE_SETMAXTALKERSTIP));
        setMaxTalkers.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    if (bean != null)
                    {
                        bean.showMaxTalkersDialog();
                    }
                }
            });
        setUpAudio = new JMenuItem();
        Mnemonic.setTextAndMnemonic(
                setUpAudio,
                i18n.getString(StringsProperties.AUDIOMODULE_SETUPAUDIO));
        setUpAudio.setToolTipText(i18n.getString(StringsProperties.AUDIOMODULE_SETUPTIP));
        setUpAudio.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    if (bean != null)
                    {
                        bean.setUpAudio();
                    }
                }
            });
        registerIcon(tool);

        registerInterfaceItem(1, 1, menuBtn);

        registerInterfaceItem(2, 1, toolBtn);

        auxTalkBtn = new CToolBarToggleButton(i18n.getIcon("AudioModule.auxMikeIcon"));
        auxTalkBtn.setSelectedIcon(i18n.getIcon("AudioModule.auxMikeActiveIcon"));
        // Both talk buttons start disabled. Once configure registers them through addTalkButton,
        // the bean updates them with the mike state.
        auxTalkBtn.setEnabled(false);

        presentTalkBtn = new JToggleButton(i18n.getIcon("AudioModule.auxMikeIcon"));
        presentTalkBtn.setSelectedIcon(i18n.getIcon("AudioModule.auxMikeActiveIcon"));
        presentTalkBtn.setEnabled(false);

        Runnable talkAction = new Runnable()
        {
            public void run()
            {
                if (bean != null) bean.talkHotKey();
            }
        };

        // Registered under TALK_KEY so getTalkHotKey can look it up again. Ctrl+F2 is only the
        // default key stroke.
        registerHotKey(TALK_KEY,
                       i18n.getString(StringsProperties.AUDIOMODULE_TALKHOTKEYDESC),
                       talkAction,
                       KeyEvent.VK_F2, KeyEvent.CTRL_MASK);

        // Register the sample rate preferences panel.
        registerInterfaceItem(7,
                              3,
                              new SampleRatePrefsPanel(this, i18n));
    }

    /**
     * Returns array of command classes required by this module.
     *
     * @return array of command classes
     */
    public Class[] getCommandClasses()
    {
        return new Class[] {
            TransmitAudioCmd.class,
            StopAudioCmd.class,
            SetMaximumTalkersCmd.class
        };
    }


    /**
     * This method loads all the icon variables.
     */
    private void setupIcons()
    {
        hdr = i18n.getIcon("AudioModule.headerIcon");
        access = i18n.getIcon("AudioModule.audioAccessIcon");
        active = i18n.getIcon("AudioModule.audioActiveIcon");
        off = i18n.getIcon("AudioModule.offIcon");
        offActive = i18n.getIcon("AudioModule.offActive");
        tool = i18n.getIcon("AudioModule.audioToolIcon");
        telephonyActive = i18n.getIcon("AudioModule.telephonyActive");
        telephonyOff = i18n.getIcon("AudioModule.telephonyOff");
    }

    /**
     * Do any configuration required by this module.  Sets up the core
     * audio APIs.
     */
    public void configure()
    {
        // Set-up and initialize the audiobean.
        bean = new AudioBean();
        // This variant creates a bean and publishes the AudioAPI before any client exists.
        // configure(Client, Frame) later replaces the bean field with a new one.
        setBean(bean);

        // Register the core AudioAPI interface.
        audioAPI = new AudioAPIImpl(bean);
        Imps.provideAPI(AudioAPI.class, audioAPI);
    }

    /**
     * Do any module specific configuration.
     *
     * @param client to get module property and protocol information from
     * @param top frame of the meeting used to parent the audio bean
     */
    public void configure(Client client, Frame top) throws ModuleException
    {
        // This must run before start(). It is the only place that sets audioInfoColumn and
        // clients, and start() uses audioInfoColumn without a null check.
        try
        {
            // Set-up, and initialize the audiobean.
            bean = new AudioBean();
            // The frame is stored on the bean before audioInit so it is already there during
            // initialisation.
            appFrame = top;
            bean.setAppFrame(top);
            bean.audioInit();
            bean.setClient(client);
            bean.setModule(this);
            client.addConnectionListener(this);
            this.client = client;

            // Get a reference to the clientlist.
            clients = client.getClientList();
            // These three registrations are undone one for one in unconfigure, so keep the two
            // lists the same.
            clients.addPropertyChangeListener("chair", this);
            clients.addPropertyChangeListener(
                "audioMaxVOIPTalkersLimit", this);
            clients.addPropertyChangeListener(
                "Label.session", this);
            setBean(bean);

            // Create a column in the user info tool task list and icons for the
            // column.
            audioInfoColumn = new AudioInfoColumn(
                i18n.getString(StringsProperties.AUDIOMODULE_COLUMNNAME),
                hdr, "audioFloor", "audioActive", this);
            audioInfoColumn.setIcons(off, offActive, access, active, hdr,
                telephonyOff, telephonyActive);

            // Register ourselves for the event firing on the toolbar icon and
            // the main menu.
            menuBtn.addItemListener(this);
            toolBtn.addItemListener(this);
            auxTalkBtn.addItemListener(this);

            // Register the present talk button with the audio bean so it can be
            // updated with mike state.
            bean.addTalkButton(presentTalkBtn);

            // Register the auxilliary talk button with the audio bean so it can
            // be updated with mike state.
            bean.addTalkButton(auxTalkBtn);

            // Add ourselves to the infocolumn.
            registerUserInfoColumn(audioInfoColumn);

            // Provide an AudioAPI for this meeting's bean, replacing any one
            // provided by configure().
            if (audioAPI != null)
            {
                Imps.revokeAPI(AudioAPI.class, audioAPI);
            }
            audioAPI = new AudioAPIImpl(bean);
            Imps.provideAPI(AudioAPI.class, audioAPI);
        }
        catch (InstantiationException ex)
        {
            // Only the exception's text goes into the ModuleException.
            throw new ModuleException(ex.toString());
        }
    }

    /**
     * Implementation of the ConnectionListener interface.  Updates the
     * audio menu items when the connection state changes.
     *
     * @param e a <code>ConnectionEvent</code> value
     */
    public void connectionStatusChanged(ConnectionEvent e)
    {
        // Only action code 2 counts as connected. Every other action is handled as a disconnect.
        boolean connected = (e.getAction() == 2);
        boolean playback = getBean().isPlayback();

        // Make sure the max talkers menu items are hidden when we disconnect.
        if (!connected)
        {
            // Hiding the max talkers items is queued through Debug.swingInvokeLater rather than
            // done in this callback, while the mike gain menu below is changed directly.
            Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        exposeMaxTalkersUI(false);
                    }
                });
        }

        // Menu changes are skipped while no host application is set.
        if (app != null)
        {
            // The mike gain menu is removed during a playback and added
            // otherwise.
            if (playback)
            {
                app.removeInterfaceItem(this, 1, 2,
                    adjustMikeGain);
            }
            else
            {
                app.addInterfaceItem(this, 1, 2,
                    adjustMikeGain);
            }
        }

        // For Tel/VoIP changes
        Debug.swingInvokeLater(new Runnable()
            {
                // Refreshed on every connection change, because the local audio mode can differ
                // once connected.
                public void run() { updateTelephonyUI(); }
            });
    }

    /**
     * Expose or remove the max talkers menu items.
     *
     * @param expose <code>true</code> to expose the UI, <code>false</code> to
     * remove it.
     */
    private void exposeMaxTalkersUI(boolean expose)
    {
        // No change? then just return.
        if (expose == exposingMaxTalkersUI) return;

        if (expose)
        {
            app.addInterfaceItem(this, 1, 3, moderatorOptionsSep);
            app.addInterfaceItem(this, 1, 3, setMaxTalkers);
        }
        else
        {
            app.removeInterfaceItem(this, 1, 3, moderatorOptionsSep);
            app.removeInterfaceItem(this, 1, 3, setMaxTalkers);
        }
        exposingMaxTalkersUI = expose;
    }


    /**
     * Idempotent like exposeMaxTalkersUI. The panel is created on the first expose and the same
     * instance is reused after that.
     */
    public void exposeMikeBoostUI(boolean expose)
    {
        // No change? then just return.
        if (expose == exposingMikeBoostUI) return;

        if (expose)
        {
            if (mikeBoostPrefsPanel == null)
            {
                mikeBoostPrefsPanel = new MicrophoneBoostPrefsPanel(this, i18n);
            }
            app.addInterfaceItem(this,
                                 7,
                                 3,
                                 mikeBoostPrefsPanel);
        }
        else
        {
            // If the panel was never created there is nothing to remove, and only the flag is
            // cleared.
            if (mikeBoostPrefsPanel != null)
            {
                app.removeInterfaceItem(this,
                                        7,
                                        3,
                                        mikeBoostPrefsPanel);
            }
        }

        exposingMikeBoostUI = expose;
    }



    /**
     * Provides access to the application hosting this module.
     */
    public ModularApp getApp()
    {
        return app;
    }

    /**
     * @return a handle to the application frame.
     */
    protected Component getApplicationFrame()
    {
        return appFrame;
    }

    /**
     * Returns 0 when there is no telephony API, no client list, or the address is -32767. Callers
     * compare the result with 1 (VoIP) and 2 (telephone), so 0 matches neither mode.
     */
    protected int getAudioMode(short address)
    {
        int mode = 0;

        if (telephony == null)
        {
            return mode;
        }

        if (clients == null)
        {
            return mode;
        }

        if (address == -32767)
        {
            return mode;
        }

        mode = telephony.getAudioMode(address);
        return mode;
    }

    /**
     * @return the clientlist held by this module.
     */
    protected ClientList getClients()
    {
        return clients;
    }

    /**
     * @return the talk hotkey.
     */
    protected ManagedHotKey getTalkHotKey()
    {
        return getHotKey(TALK_KEY);
    }

    /**
     * @return the telephony API used to query state about telephone
     * participants.  This may be <code>null</code> if no telephony API
     * was found.
     */
    public TelephonyAPI getTelephonyAPI()
    {
        return telephony;
    }

    /**
     * This should be called each time the user opens up a meeting.  It
     * installs the audio menu items, preference panels and talk buttons.
     */
    public void installHook()
    {
        bean.moduleInstalled(this);

        // Nothing is added when no AudioEngine exists for the bean's frame. uninstallHook checks
        // the same condition, so both must agree or items are left behind.
        if (AudioEngine.getInstance(bean.getAppFrame()) != null)
        {
            app.addInterfaceItem(this, 1, 2, setUpAudio);
            app.addInterfaceItem(this, 1, 2, toolsMenuSep);
            app.addInterfaceItem(this, 1, 2, adjustMikeGain);
            app.addInterfaceItem(this, 1, 2, adjustSpkrVolume);


            muteSoundPrefsPanel = new MuteSoundPrefsPanel(this, bean, i18n);
            app.addInterfaceItem(this,
                                 7,
                                 3,
                                 muteSoundPrefsPanel);

            // Device selection items appear only if the bean supports them. uninstallHook asks the
            // same questions again before removing them.
            if (bean.isInputDeviceSelectionSupported())
            {
                app.addInterfaceItem(this, 1, 3, selectInput);
            }
            if (bean.isOutputDeviceSelectionSupported())
            {
                app.addInterfaceItem(this, 1, 3, selectOutput);
            }

            suppressSilencePrefsPanel = new SilenceSuppressionPrefsPanel(this, i18n);
            app.addInterfaceItem(this,
                                 7,
                                 3,
                                 suppressSilencePrefsPanel);

            alcPrefsPanel = new ALCPrefsPanel(this, i18n);
            app.addInterfaceItem(this,
                                 7,
                                 3,
                                 alcPrefsPanel);


            // Don't allow talking when we are a playback.
            if (!bean.isPlayback())
            {
                // Add the auxiliary talk button.
                app.addInterfaceItem(this, 6,
                                     2, auxTalkBtn);

                // Add the presentation talk button.
                app.addInterfaceItem(this, 9,
                                     2,
                                     presentTalkBtn);
            }
        }
    }

    /**
     * Non-linear mode is reflected by the bean's muted state.
     *
     * @return <code>true</code> if the bean is muted.
     */
    public boolean isNonLinear()
    {
        return bean.isMuted();
    }

    /**
     * False when there is no client list, and also when getAudioMode falls back to 0.
     */
    protected boolean isTelephoneMode()
    {
        if (clients == null)
        {
            return false;
        }

        short myAddr = clients.getMyAddress();
        return 2 == getAudioMode(myAddr);
    }

    /**
     * Telephony is configured if the participant telephone is set and is
     * not blank.
     */
    protected boolean isTelephonyConfigured()
    {
        if (telephony == null)
        {
            return false;
        }

        String phone = telephony.getParticipantTelephone();
        if (phone == null)
        {
            return false;
        }

        // A phone number made only of blanks, such as "  ", counts as not configured.
        return phone.trim().length() > 0;
    }

    /**
     * Checks if the participant's telephone is connected.
     */
    protected boolean isTelephonyConnected()
    {
        if (telephony == null)
        {
            return false;
        }

        return telephony.isConnected();
    }

    /**
     * Checks if Tel/VoIP is enabled.
     */
    protected boolean isTelephonyEnabled()
    {
        if (telephony == null)
        {
            return false;
        }

        return telephony.isEnabled();
    }

    protected boolean isVoIPMode()
    {
        if (clients == null)
        {
            return false;
        }

        short myAddr = clients.getMyAddress();
        return 1 == getAudioMode(myAddr);
    }

    public void itemStateChanged(ItemEvent e)
    {
        if (recursive)
        {
            // Recursive callback - ignore and return.
            return;
        }

        recursive = true;
        // Only the menu item and toolbar button change visibility. Events from the auxiliary talk
        // button are caught here but cause no action.
        if ((e.getSource() == menuBtn) || (e.getSource() == toolBtn))
        {
            visibilityItemStateChanged(e);
        }
        else if (e.getSource() == auxTalkBtn)
        {
        }
        recursive = false;
    }

    /**
     * Hook used to update the audio module based on the change in participant
     * selection.
     *
     * @param e The selection event generated on participant selection change.
     */
    public void participantSelectionChanged(ParticipantSelectionEvent e)
    {
        if (bean == null)
        {
            return;
        }

        // Type 1 hands a selector to the bean, type 2 clears it, type 3 forwards the whole event.
        // Any other type is ignored.
        switch (e.getType())
        {
            case 1:
                // Pass the event's participant selector to the bean.
                bean.setParticipantSelector(e.getParticipantSelector());
                break;

            case 2:
                // Clear the bean's participant selector.
                bean.setParticipantSelector(null);
                break;

            case 3:
                bean.selectionNotification(e);
                break;
        }
    }

    /**
     * Receives "chair", "audioMaxVOIPTalkersLimit" and "Label.session" from the client list. It
     * also receives "TelephonyAPI." prefixed properties once start() registers this module on the
     * telephony API.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();

        if (prop.equals("chair"))
        {
            Chair chair = ChairProtocol.getChair(clients);

            // The max talkers UI is shown only to the local chair and only when more than one
            // talker is allowed. For example, a limit of 1 hides it even for the chair.
            exposeMaxTalkersUI(chair.isMe() && maxTalkersLimit > 1);
        }
        else if (prop.equals("audioMaxVOIPTalkersLimit"))
        {
            // 6 is passed as the default value for this lookup.
            maxTalkersLimit = clients.getProperty(
                "audioMaxVOIPTalkersLimit",
                6);

            Chair chair = ChairProtocol.getChair(clients);
            exposeMaxTalkersUI(chair.isMe() && maxTalkersLimit > 1);
        }
        else if (prop.startsWith("TelephonyAPI."))
        {
            // Tel/VoIP information changed, refresh controls/displays.
            Debug.swingInvokeLater(new Runnable()
            {
                public void run() { updateTelephonyUI(); }
            });
        }
        else if (prop.equals("Label.session"))
        {
            // The session label changed, change VoIP/telephone session label.
            Debug.swingInvokeLater(new Runnable()
                {
                    public void run() { updateTelephonyUI(); }
                });
        }
    }

    /**
     * Sets non-linear mode by muting or unmuting the bean.
     *
     * @param nonlinear <code>true</code> for non-linear, <code>false</code>
     * for linear.
     */
    public void setNonLinear(boolean nonlinear)
    {
        if (bean != null)
        {
            bean.setMuted(nonlinear);
        }
    }

    /**
     * Get/own resources needed by this module.  This implementation acquires
     * the telephony API.
     */
    public void start()
    {
        // Telephony is looked up here and not in configure. Until start runs, every telephony
        // query in this class answers false or 0.
        telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);
        if (telephony != null)
        {
            telephony.addPropertyChangeListener(this);
            // Bridge listeners are attached only when a telephony API exists, and stop() detaches
            // them under the same condition.
            audioInfoColumn.addBridgeListeners();
        }
    }

    /**
     * Removes the telephony listeners added in start().
     */
    public void stop()
    {
        // The telephony reference is kept after stop, so later telephony queries still reach it.
        if (telephony != null)
        {
            telephony.removePropertyChangeListener(this);
            audioInfoColumn.removeBridgeListeners();
        }
    }

    /**
     * Do opposite of configure.  Closes the audio bean and revokes the
     * audio API.
     */
    public void unconfigure()
    {
        if (client != null)
        {
            client.removeConnectionListener(this);
            client = null;
        }
        menuBtn.removeItemListener(this);
        toolBtn.removeItemListener(this);
        auxTalkBtn.removeItemListener(this);

        // Remove the property change listeners.
        if (clients != null)
        {
            clients.removePropertyChangeListener("chair", this);
            clients.removePropertyChangeListener(
                "audioMaxVOIPTalkersLimit", this);
            clients.removePropertyChangeListener(
                "Label.session", this);
        }

        bean.close();
        // After this, the menu actions, setNonLinear and participantSelectionChanged find a null
        // bean and do nothing.
        bean = null;

        if (audioAPI != null)
        {
            // Revoke the audio API.
            Imps.revokeAPI(AudioAPI.class, audioAPI);
            audioAPI = null;
        }
    }

    /**
     * Called each time the user closes a meeting.  Removes the audio menu
     * items and preference panels.
     */
    public void uninstallHook()
    {
        // Reads the bean, so this must run before unconfigure clears it.
        if (AudioEngine.getInstance(bean.getAppFrame()) != null)
        {
            app.removeInterfaceItem(this, 1, 2, setUpAudio);
            app.removeInterfaceItem(this, 1, 2, toolsMenuSep);
            app.removeInterfaceItem(this, 1, 2, adjustMikeGain);
            app.removeInterfaceItem(this, 1, 2, adjustSpkrVolume);
            app.removeInterfaceItem(this,
                                 7,
                                 3,
                                 muteSoundPrefsPanel);
            if (bean.isInputDeviceSelectionSupported())
            {
                app.removeInterfaceItem(this, 1, 3, selectInput);
            }
            if (bean.isOutputDeviceSelectionSupported())
            {
                app.removeInterfaceItem(this, 1, 3, selectOutput);
            }

            app.removeInterfaceItem(this, 7, 3, suppressSilencePrefsPanel);
            app.removeInterfaceItem(this, 7, 3, alcPrefsPanel);

            if (!bean.isPlayback())
            {
                app.removeInterfaceItem(this, 6, 2, auxTalkBtn);
                app.removeInterfaceItem(this, 9, 2, presentTalkBtn);
            }

            // Both calls are idempotent, so they are harmless when the UI was never exposed.
            exposeMaxTalkersUI(false);
            exposeMikeBoostUI(false);
        }
        bean.moduleUninstalled(this);
    }

    /**
     * Updates the Tel/VoIP UI based on the current state.
     */
    private void updateTelephonyUI()
    {
        // Called through Debug.swingInvokeLater on connection changes, "TelephonyAPI." property
        // changes and session label changes.
        boolean enabled = isTelephonyEnabled();
        boolean isTelephoneMode = isTelephoneMode();
        String sessionLabel = JinxLabelProps.get(
            clients, "Label.session");

        // Add/remove the Tel/VoIP section from the main menu.
        if (app != null)
        {
            // The Tel/VoIP separator and mode item are added or removed on every refresh,
            // depending only on whether telephony is enabled.
            if (enabled)
            {
                app.addInterfaceItem(this, 1, 2, telSep);
                app.addInterfaceItem(this, 1, 2, audioModeItem);
            }
            else
            {
                app.removeInterfaceItem(this, 1, 2, telSep);
                app.removeInterfaceItem(this, 1, 2, audioModeItem);
            }
        }

        // Update the audio mode menu item text and tooltip.
        if (isTelephoneMode)
        {
            // The session label from the client list is put into the tooltip text for both modes.
            audioModeItem.setText(i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODETELEPHONEMENUITEM));
            audioModeItem.setToolTipText(
                i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODETELEPHONEMENUTIP, new Object [] {sessionLabel}));
        }
        else
        {
            audioModeItem.setText(i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODEVOIPMENUITEM));
            audioModeItem.setToolTipText(
                i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODEVOIPMENUTIP, new Object [] {sessionLabel}));
        }

        // Enable/disable audio-properties related settings based on the
        // current mode.
        setUpAudio.setEnabled(!isTelephoneMode);
        // In telephone mode the local audio device and level controls are disabled. They are
        // re-enabled whenever the mode is not telephone, whether or not telephony is enabled.
        adjustMikeGain.setEnabled(!isTelephoneMode);
        adjustSpkrVolume.setEnabled(!isTelephoneMode);
        selectInput.setEnabled(!isTelephoneMode);
        selectOutput.setEnabled(!isTelephoneMode);

        // Let the bean update its own telephony UI.
        if (bean != null)
        {
            bean.updateTelephonyUI();
        }
    }
}
