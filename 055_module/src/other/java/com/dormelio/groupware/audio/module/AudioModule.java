package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.Mnemonic;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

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
 * Module for core audio logic.
 */
public class AudioModule extends ModuleAdapter
        implements ConnectionListener, ItemListener, ParticipantSelectionListener
{

    /**
     * Name under which the talk hot key is registered in the constructor and looked up again by
     * getTalkHotKey; both places must use this same key.
     */
    public static final String TALK_KEY = "talkHotKey";

    /** The icon for the module. */
    private ImageIcon hdr = null;

    /** An icon for indicating an available floor. */
    private ImageIcon access = null;

    /** An icon for indicating an active floor. */
    private ImageIcon active = null;

    /** The button icon for the tool bar. */
    private ImageIcon tool = null;

    /** An icon for indicating inactive. */
    private ImageIcon off = null;

    /** An icon for indicating inactive but still talking. */
    private ImageIcon offActive = null;

    /** The menu button for the interface. */
    private JCheckBoxMenuItem menuBtn = null;

    /** The tool bar button for the interface. */
    private JToggleButton toolBtn = null;

    /** The tool bar button for toggling aux mike. */
    private JToggleButton auxTalkBtn = null;

    /** Menu for adjusting mike gain. */
    private JMenu adjustMikeGain = null;

    /** Reduce the mike gain a bit. */
    private JMenuItem adjustMikeGainDown = null;

    /** Increase the mike gain a bit. */
    private JMenuItem adjustMikeGainUp = null;

    /** Menu for adjusting speaker volume. */
    private JMenu adjustSpkrVolume = null;

    /** Reduce the speaker volume a bit. */
    private JMenuItem adjustSpkrVolumeDown = null;

    /** Increase the speaker volume a bit. */
    private JMenuItem adjustSpkrVolumeUp = null;

    /** Separator for moderator options. */
    private JSeparator moderatorOptionsSep = new JSeparator();

    /** Menu item for selecting the audio input device. */
    private JMenuItem selectInput = null;

    /** Menu item for selecting the audio output device. */
    private JMenuItem selectOutput = null;

    /** Menu item for setting the maximum number of talkers. */
    private JMenuItem setMaxTalkers = null;

    /** Menu item for setting up the audio. */
    private JMenuItem setUpAudio = null;

    /** Tools menu separator. */
    private JSeparator toolsMenuSep = new JSeparator();

    /** Guards against re-entrant item state changes. */
    private boolean recursive = false;

    /** The audio bean. */
    private AudioBean bean = null;

    /** The client list for the client. */
    private ClientList clients = null;

    /** Is the maximum talkers UI currently exposed? */
    private boolean exposingMaxTalkersUI = false;

    /** Is the microphone boost UI currently exposed? */
    private boolean exposingMikeBoostUI = false;

    /** Microphone boost preferences panel. */
    private MicrophoneBoostPrefsPanel mikeBoostPrefsPanel = null;

    /** Mute sound preferences panel. */
    private MuteSoundPrefsPanel muteSoundPrefsPanel;

    /** Silence suppression preferences panel. */
    private SilenceSuppressionPrefsPanel suppressSilencePrefsPanel;

    /**
     * Created and registered in installHook, and only when an audio engine exists for the bean's
     * frame; null before that.
     */
    private ALCPrefsPanel alcPrefsPanel;

    /** For localization. */
    private I18n i18n = new I18n(this);

    /**
     * Set by configure(Client, Frame); stays null when the no-argument configure is used.
     */
    private Frame appFrame = null;

    //######################
    //# Construction
    //######################

    /**
     * Creates a new instance of AudioModule.
     */
    public AudioModule()
    {
        super("Audio");
        VersionManager.getInstance().registerComponent(this);
        registerModuleType(5);
        registerTitleAndMnemonic(i18n.getString("AudioModule.moduleTitle"));
        registerSelectionListener(this);

        // Setup the icons...
        hdr = i18n.getIcon("AudioModule.headerIcon");
        access = i18n.getIcon("AudioModule.audioAccessIcon");
        active = i18n.getIcon("AudioModule.audioActiveIcon");
        off = i18n.getIcon("AudioModule.offIcon");
        offActive = i18n.getIcon("AudioModule.offActive");
        tool = i18n.getIcon("AudioModule.audioToolIcon");
        menuBtn = new JCheckBoxMenuItem(i18n.getString("AudioModule.menuText"));
        toolBtn = new JToggleButton(tool);
        // Fixed 28 by 28 pixel size for the tool bar toggle.
        toolBtn.setPreferredSize(new Dimension(28, 28));

        // Setup the menu items...
        adjustMikeGainDown = new JMenuItem();
        Mnemonic.setTextAndMnemonic(
                adjustMikeGainDown, i18n.getString("AudioModule.adjustMikeGainDown"));
        // Mike gain shortcuts add Shift to the menu shortcut key so they don't collide with the
        // speaker volume shortcuts, which use the same arrow keys without Shift.
        adjustMikeGainDown.setAccelerator(
                KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));
        adjustMikeGainDown.setToolTipText(i18n.getString("AudioModule.adjustMikeGainDownTip"));
        adjustMikeGainDown.addActionListener(
                new ActionListener()
                {

                    public void actionPerformed(ActionEvent ae)
                    {
                        // Menu actions can fire before configure or after unconfigure, when there
                        // is no bean; they then do nothing. The other menu actions below follow
                        // the same rule.
                        if (bean != null)
                        {
                            bean.adjustLocalMikeGain(0.9F);
                        }
                    }
                });
        adjustMikeGainUp = new JMenuItem();
        Mnemonic.setTextAndMnemonic(
                adjustMikeGainUp, i18n.getString("AudioModule.adjustMikeGainUp"));
        adjustMikeGainUp.setAccelerator(
                KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));
        adjustMikeGainUp.setToolTipText(i18n.getString("AudioModule.adjustMikeGainUpTip"));
        adjustMikeGainUp.addActionListener(
                new ActionListener()
                {

                    public void actionPerformed(ActionEvent ae)
                    {
                        if (bean != null)
                        {
                            bean.adjustLocalMikeGain(1.1F);
                        }
                    }
                });
        adjustMikeGain = new JMenu();
        Mnemonic.setTextAndMnemonic(adjustMikeGain, i18n.getString("AudioModule.adjustMikeGain"));
        adjustMikeGain.add(adjustMikeGainUp);
        adjustMikeGain.add(adjustMikeGainDown);

        adjustSpkrVolumeDown = new JMenuItem();
        Mnemonic.setTextAndMnemonic(
                adjustSpkrVolumeDown, i18n.getString("AudioModule.adjustSpkrVolumeDown"));
        // Speaker volume uses the plain menu shortcut key plus Up or Down; the Shift variants
        // belong to mike gain.
        adjustSpkrVolumeDown.setAccelerator(
                KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        adjustSpkrVolumeDown.setToolTipText(i18n.getString("AudioModule.adjustSpkrVolumeDownTip"));
        adjustSpkrVolumeDown.addActionListener(
                new ActionListener()
                {

                    public void actionPerformed(ActionEvent ae)
                    {
                        if (bean != null)
                        {
                            bean.adjustLocalSpkrVolume(0.9F);
                        }
                    }
                });
        adjustSpkrVolumeUp = new JMenuItem();
        Mnemonic.setTextAndMnemonic(
                adjustSpkrVolumeUp, i18n.getString("AudioModule.adjustSpkrVolumeUp"));
        adjustSpkrVolumeUp.setAccelerator(
                KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        adjustSpkrVolumeUp.setToolTipText(i18n.getString("AudioModule.adjustSpkrVolumeUpTip"));
        adjustSpkrVolumeUp.addActionListener(
                new ActionListener()
                {

                    public void actionPerformed(ActionEvent ae)
                    {
                        if (bean != null)
                        {
                            bean.adjustLocalSpkrVolume(1.1F);
                        }
                    }
                });
        adjustSpkrVolume = new JMenu();
        Mnemonic.setTextAndMnemonic(adjustSpkrVolume, i18n.getString("AudioModule.adjustSpkrVolume"));
        adjustSpkrVolume.add(adjustSpkrVolumeUp);
        adjustSpkrVolume.add(adjustSpkrVolumeDown);

        selectInput = new JMenuItem();
        Mnemonic.setTextAndMnemonic(selectInput, i18n.getString("AudioModule.inputSelect"));
        selectInput.setToolTipText(i18n.getString("AudioModule.inputSelectTip"));
        selectInput.addActionListener(
                new ActionListener()
                {

                    public void actionPerformed(ActionEvent ev)
                    {
                        if (bean != null)
                        {
                            bean.selectAudioInput();
                        }
                    }
                });
        selectOutput = new JMenuItem();
        Mnemonic.setTextAndMnemonic(selectOutput, i18n.getString("AudioModule.outputSelect"));
        selectOutput.setToolTipText(i18n.getString("AudioModule.outputSelectTip"));
        selectOutput.addActionListener(
                new ActionListener()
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
        Mnemonic.setTextAndMnemonic(setMaxTalkers, i18n.getString("AudioModule.setMaxTalkers"));
        setMaxTalkers.setToolTipText(i18n.getString("AudioModule.setMaxTalkersTip"));
        setMaxTalkers.addActionListener(
                new ActionListener()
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
        Mnemonic.setTextAndMnemonic(setUpAudio, i18n.getString("AudioModule.setUpAudio"));
        setUpAudio.setToolTipText(i18n.getString("AudioModule.setUpTip"));
        setUpAudio.addActionListener(
                new ActionListener()
                {

                    public void actionPerformed(ActionEvent ev)
                    {
                        if (bean != null)
                        {
                            bean.setUpAudio();
                        }
                    }
                });

        // Register all the interfaces items...
        registerIcon(tool);
        registerInterfaceItem(1, 1, menuBtn);
        registerInterfaceItem(2, 1, toolBtn);
        auxTalkBtn = new JToggleButton(i18n.getIcon("AudioModule.auxMikeIcon"));
        auxTalkBtn.setSelectedIcon(i18n.getIcon("AudioModule.auxMikeActiveIcon"));
        // Starts disabled; nothing in this class enables it.
        auxTalkBtn.setEnabled(false);
        registerInterfaceItem(5, 2, auxTalkBtn);

        // Runs on each press of the talk hot key; does nothing while no bean is configured.
        Runnable talkAction = new Runnable()
        {
            public void run()
            {
                if (bean != null)
                {
                    bean.talkHotKey();
                }
            }
        };

        // Register hot key action
        registerHotKey(TALK_KEY, i18n.getString("AudioModule.talkHotKeyDesc"), talkAction, KeyEvent.VK_F2, KeyEvent.CTRL_MASK);

        registerInterfaceItem(6, 3, new SampleRatePrefsPanel(this, i18n));
    }

    //######################
    //# Actions
    //######################

    /**
     * Configure the audio module.
     */
    public void configure()
    {
        // Creates a bean with no client, frame or module set, unlike configure(Client, Frame); it
        // is only handed to setBean.
        bean = new AudioBean();
        setBean(bean);
    }

    /**
     * Configure the audio module.
     *
     * @param client the client handling the configuration.
     * @param top application frame
     * @throws ModuleException if something goes wrong.
     */
    public void configure(Client client, Frame top) throws ModuleException
    {
        try
        {
            // A fresh bean is built on every configuration; the frame is given to it before
            // audioInit runs.
            bean = new AudioBean();
            appFrame = top;
            bean.setAppFrame(top);
            bean.audioInit();
            bean.setClient(client);
            bean.setModule(this);
            client.addConnectionListener(this);
            clients = client.getClientList();
            // Only the "chair" property is listened for; propertyChange reacts to it by showing or
            // hiding the maximum talkers item.
            clients.addPropertyChangeListener("chair", this);
            setBean(bean);

            // Setup the user info column...
            AudioInfoColumn col = new AudioInfoColumn(
                    i18n.getString("AudioModule.columnName"), hdr,
                    "audioFloor",
                    "audioActive");
            col.setIcons(off, offActive, access, active, hdr);

            // Setup the action listeners
            menuBtn.addItemListener(this);
            toolBtn.addItemListener(this);
            // Item listeners are attached here, not in the constructor, so toggling these controls
            // before configuration raises no events in this module.
            auxTalkBtn.addItemListener(this);

            // Install the user info column
            registerUserInfoColumn(col);
        }
        catch (InstantiationException ex)
        {
            // Only the exception's text is kept in the ModuleException.
            throw new ModuleException(ex.toString());
        }
    }

    /**
     * Handle the event.
     *
     * @param e the connection event.
     */
    public void connectionStatusChanged(ConnectionEvent e)
    {
        // Any action other than 2 counts as not connected and hides the maximum talkers UI.
        boolean connected = e.getAction() == 2;
        boolean playback = getBean().isPlayback();

        if (!connected)
        {
            // Hiding is queued for the Swing event thread, so it may happen after this method
            // returns, while the mike gain menu below is changed right away.
            Debug.swingInvokeLater(
                    new Runnable()
                    {
                        public void run()
                        {
                            exposeMaxTalkersUI(false);
                        }
                    });
        }

        // In playback the mike gain menu is removed; otherwise it is added again. This runs on
        // every connection change, not only on connect.
        if (playback)
        {
            app.removeInterfaceItem(this, 1, 2, adjustMikeGain);
        }
        else
        {
            app.addInterfaceItem(this, 1, 2, adjustMikeGain);
        }
    }

    /**
     * Expose or hide the maximum talkers UI for a moderator.
     *
     * @param expose true to expose the UI, false to hide it.
     */
    private void exposeMaxTalkersUI(boolean expose)
    {
        // Keeps add and remove calls paired: the separator and item are added only while hidden
        // and removed only while shown.
        if (expose == exposingMaxTalkersUI)
        {
            return;
        }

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
     * Expose or hide the microphone boost UI.
     *
     * @param expose true to expose the UI, false to hide it.
     */
    public void exposeMikeBoostUI(boolean expose)
    {
        // Same pairing guard as for the maximum talkers UI.
        if (expose == exposingMikeBoostUI)
        {
            return;
        }

        if (expose)
        {
            // The panel is built on first exposure and reused afterwards.
            if (mikeBoostPrefsPanel == null)
            {
                mikeBoostPrefsPanel = new MicrophoneBoostPrefsPanel(this, i18n);
            }

            app.addInterfaceItem(this, 6, 3, mikeBoostPrefsPanel);
        }
        else if (mikeBoostPrefsPanel != null)
        {
            // If the panel was never built there is nothing to remove.
            app.removeInterfaceItem(this, 6, 3, mikeBoostPrefsPanel);
        }

        exposingMikeBoostUI = expose;
    }

    /**
     * Get the application associated with this module.
     *
     * @return the application.
     */
    public ModularApp getApp()
    {
        return app;
    }

    /**
     * Get the button for aux talking.
     *
     * @return the button.
     */
    public JToggleButton getAuxTalkButton()
    {
        return auxTalkBtn;
    }

    /**
     * Get the hot key for talking.
     *
     * @return the hot key.
     */
    ManagedHotKey getTalkHotKey()
    {
        return getHotKey(TALK_KEY);
    }

    /**
     * Hook up the interface items.
     */
    public void installHook()
    {
        // The bean is told first; the interface items below are only added when an audio engine
        // exists for the bean's frame.
        bean.moduleInstalled(this);

        if (AudioEngine.getInstance(bean.getAppFrame()) != null)
        {

            // Setup the interface...
            app.addInterfaceItem(this, 1, 2, setUpAudio);
            app.addInterfaceItem(this, 1, 2, toolsMenuSep);
            app.addInterfaceItem(this, 1, 2, adjustMikeGain);
            app.addInterfaceItem(this, 1, 2, adjustSpkrVolume);
            muteSoundPrefsPanel = new MuteSoundPrefsPanel(this, bean, i18n);
            app.addInterfaceItem(this, 6, 3, muteSoundPrefsPanel);

            // Device selection items appear only when the bean reports support; uninstallHook asks
            // the same questions to decide what to remove, so the answers must not change while
            // installed.
            if (bean.isInputDeviceSelectionSupported())
            {
                app.addInterfaceItem(this, 1, 3, selectInput);
            }

            if (bean.isOutputDeviceSelectionSupported())
            {
                app.addInterfaceItem(this, 1, 3, selectOutput);
            }

            suppressSilencePrefsPanel = new SilenceSuppressionPrefsPanel(this, i18n);
            app.addInterfaceItem(this, 6, 3, suppressSilencePrefsPanel);

            alcPrefsPanel = new ALCPrefsPanel(this, i18n);
            app.addInterfaceItem(this, 6, 3, alcPrefsPanel);
        }
    }

    /**
     * Report the non-linear state, which is the muted state of the audio.
     *
     * @return true if the audio is muted.
     */
    @Override
    public boolean isNonLinear()
    {
        // No null check here: call only while a bean is configured.
        return bean.isMuted();
    }

    /**
     * Handle the visibility change event for the audio interface items. Make
     * all items visible/invisible.
     *
     * @param e the state change event.
     */
    public void itemStateChanged(ItemEvent e)
    {
        // Item events fired while another one is being handled are ignored, so handling one change
        // cannot re-enter this method.
        if (recursive)
        {
            return;
        }

        recursive = true;

        if (e.getSource() == menuBtn || e.getSource() == toolBtn)
        {
            visibilityItemStateChanged(e);
        }
        else if (e.getSource() == auxTalkBtn)
        {
        }

        recursive = false;
    }

    /**
     * Handle the participant change selection event.
     *
     * @param e the change event.
     */
    public void participantSelectionChanged(ParticipantSelectionEvent e)
    {
        // Selection events before configure or after unconfigure are ignored.
        if (bean == null)
        {
            return;
        }

        switch (e.getType())
        {
            // Any type other than 1, 2 or 3 is ignored.
            case 1:
                bean.setParticipantSelector(e.getParticipantSelector());
                break;

            case 2:
                bean.setParticipantSelector(null);
                break;

            case 3:
                bean.selectionNotification(e);
                break;
        }
    }

    /**
     * Update the maximum talkers UI in response to the chair changing.
     *
     * @param e the property change event.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        if (e.getPropertyName().equals("chair"))
        {
            // The maximum talkers item is shown only while the local user holds the chair.
            Chair chair = ChairProtocol.getChair(clients);
            exposeMaxTalkersUI(chair.isMe());
        }
    }

    /**
     * Set the non-linear state, which mutes or unmutes the audio.
     *
     * @param nonlinear true to mute the audio.
     */
    @Override
    public void setNonLinear(boolean nonlinear)
    {
        if (bean != null)
        {
            bean.setMuted(nonlinear);
        }
    }

    /**
     * Unconfigure the audio module.
     */
    public void unconfigure()
    {
        // After this the bean is null; handlers that check for null do nothing, but isNonLinear
        // and the install hooks must not be called until the module is configured again.
        bean.close();
        bean = null;
    }

    /**
     * Unhook the interface items.
     */
    public void uninstallHook()
    {
        // Mirrors installHook: items are removed only if an audio engine exists for the bean's
        // frame.
        if (AudioEngine.getInstance(bean.getAppFrame()) != null)
        {
            app.removeInterfaceItem(this, 1, 2, setUpAudio);
            app.removeInterfaceItem(this, 1, 2, toolsMenuSep);
            app.removeInterfaceItem(this, 1, 2, adjustMikeGain);
            app.removeInterfaceItem(this, 1, 2, adjustSpkrVolume);
            app.removeInterfaceItem(this, 6, 3, muteSoundPrefsPanel);

            if (bean.isInputDeviceSelectionSupported())
            {
                app.removeInterfaceItem(this, 1, 3, selectInput);
            }

            if (bean.isOutputDeviceSelectionSupported())
            {
                app.removeInterfaceItem(this, 1, 3, selectOutput);
            }

            app.removeInterfaceItem(this, 6, 3, suppressSilencePrefsPanel);
            app.removeInterfaceItem(this, 6, 3, alcPrefsPanel);
            // Also hides the chair-only and mike boost items, which are added on demand rather
            // than in installHook.
            exposeMaxTalkersUI(false);
            exposeMikeBoostUI(false);
        }

        bean.moduleUninstalled(this);
    }

}
