/*
 * Connects the audio engine to the modular groupware app by building the audio menus, toggle
 * buttons, talk hot key and preference panels. Each of these forwards to an AudioBean and does
 * nothing while there is no bean. configure(Client, Frame) creates the bean, the user info column
 * and the listeners, so it must run before installHook and start, which use the bean and the
 * column. installHook and uninstallHook add and remove the same interface items under the same
 * engine check. Telephony debug flags, TelephonyAPI property changes, chair changes and connection
 * changes all lead to menu updates that run on the Swing thread.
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
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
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
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

public class AudioModule extends ModuleAdapter implements ConnectionListener, ItemListener, ParticipantSelectionListener
{
  /**
   * When shown, these flags override the telephony answers: the first makes isTelephonyEnabled
   * true, the second makes the local user count as in telephone mode, and the third makes
   * getAudioMode return 2 for every address.
   */
  private static final DebugFlag TELEPHONY_ENABLED = Debug.getDebugFlag("audio.telephonyEnabled");
  private static final DebugFlag TELEPHONE_MODE = Debug.getDebugFlag("audio.telephoneMode");
  private static final DebugFlag TELEPHONE_MODE_FOR_ALL = Debug.getDebugFlag("audio.telephoneModeForAll");

  /**
   * Name used both to register the talk hot key and to look it up again in getTalkHotKey.
   */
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
  private JMenuItem audioModeItem = null;

  private JSeparator moderatorOptionsSep = new JSeparator();
  private JMenuItem selectInput = null;
  private JMenuItem selectOutput = null;
  private JMenuItem setMaxTalkers = null;
  private JMenuItem setUpAudio = null;

  private TelephonyAPI telephony = null;
  private JSeparator telSep = new JSeparator();
  private JSeparator toolsMenuSep = new JSeparator();

  /**
   * Set while itemStateChanged runs, so item events fired by its own handling return at once
   * instead of re-entering.
   */
  private boolean recursive = false;

  /**
   * Null until configure runs and again after unconfigure; every menu, button and hot key action
   * checks it before delegating.
   */
  private AudioBean bean = null;

  private ClientList clients = null;

  /**
   * Record whether the max talkers and mike boost items are currently added, so the expose methods
   * add or remove each item only once.
   */
  private boolean exposingMaxTalkersUI = false;
  private boolean exposingMikeBoostUI = false;
  private MicrophoneBoostPrefsPanel mikeBoostPrefsPanel = null;
  private MuteSoundPrefsPanel muteSoundPrefsPanel;
  private SilenceSuppressionPrefsPanel suppressSilencePrefsPanel;
  private ALCPrefsPanel alcPrefsPanel;

  private I18n i18n = new I18n(this);

  private Frame appFrame = null;

  AudioInfoColumn audioInfoColumn;


  public AudioModule()
  {
    super("Audio");
    VersionManager.getInstance().registerComponent(this);
    registerModuleType(5);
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
    menuBtn = new JCheckBoxMenuItem(i18n.getString("AudioModule.menuText"));
    toolBtn = new JToggleButton(tool);
    toolBtn.setPreferredSize(new Dimension(28, 28));
    adjustMikeGainDown = new JMenuItem();
    Mnemonic.setTextAndMnemonic(adjustMikeGainDown, i18n.getString("AudioModule.adjustMikeGainDown"));
    // Shift plus the platform menu shortcut key plus an arrow changes microphone gain; the same
    // arrows without Shift change speaker volume.
    adjustMikeGainDown.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                                                            ActionEvent.SHIFT_MASK));
    adjustMikeGainDown.setToolTipText(i18n.getString("AudioModule.adjustMikeGainDownTip"));
    adjustMikeGainDown.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        if (bean != null)
        {
          // Each step scales the gain by a fixed factor, so one step down and then one step up
          // leaves 0.9 × 1.1 = 0.99 of the starting gain, not the exact original.
          bean.adjustLocalMikeGain(0.9f);
        }
      }
    });

    adjustMikeGainUp = new JMenuItem();
    Mnemonic.setTextAndMnemonic(adjustMikeGainUp, i18n.getString("AudioModule.adjustMikeGainUp"));
    adjustMikeGainUp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
                                                          ActionEvent.SHIFT_MASK));
    adjustMikeGainUp.setToolTipText(i18n.getString("AudioModule.adjustMikeGainUpTip"));
    adjustMikeGainUp.addActionListener(new java.awt.event.ActionListener()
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
    Mnemonic.setTextAndMnemonic(adjustMikeGain, i18n.getString("AudioModule.adjustMikeGain"));
    adjustMikeGain.add(adjustMikeGainUp);
    adjustMikeGain.add(adjustMikeGainDown);

    adjustSpkrVolumeDown = new JMenuItem();
    Mnemonic.setTextAndMnemonic(adjustSpkrVolumeDown, i18n.getString("AudioModule.adjustSpkrVolumeDown"));
    adjustSpkrVolumeDown.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    adjustSpkrVolumeDown.setToolTipText(i18n.getString("AudioModule.adjustSpkrVolumeDownTip"));
    adjustSpkrVolumeDown.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        if (bean != null)
        {
          bean.adjustLocalSpkrVolume(0.9f);
        }
      }
    });

    adjustSpkrVolumeUp = new JMenuItem();
    Mnemonic.setTextAndMnemonic(adjustSpkrVolumeUp, i18n.getString("AudioModule.adjustSpkrVolumeUp"));
    adjustSpkrVolumeUp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    adjustSpkrVolumeUp.setToolTipText(i18n.getString("AudioModule.adjustSpkrVolumeUpTip"));
    adjustSpkrVolumeUp.addActionListener(new java.awt.event.ActionListener()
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
    Mnemonic.setTextAndMnemonic(adjustSpkrVolume, i18n.getString("AudioModule.adjustSpkrVolume"));
    adjustSpkrVolume.add(adjustSpkrVolumeUp);
    adjustSpkrVolume.add(adjustSpkrVolumeDown);

    selectInput = new JMenuItem();
    Mnemonic.setTextAndMnemonic(selectInput, i18n.getString("AudioModule.inputSelect"));
    selectInput.setToolTipText(i18n.getString("AudioModule.inputSelectTip"));
    selectInput.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        if (bean != null)
        {
          bean.selectAudioInput();
        }
      }
    });

    // Starts with the VoIP label; updateTelephonyUI switches its text and tooltip to the telephone
    // labels while telephone mode is on.
    audioModeItem = new CMenuItem(i18n.getString("AudioModule.audioModeVoipMenuItem"));
    audioModeItem.setToolTipText(i18n.getString("AudioModule.audioModeVoipMenuTip"));
    audioModeItem.addActionListener(new java.awt.event.ActionListener()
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
    Mnemonic.setTextAndMnemonic(selectOutput, i18n.getString("AudioModule.outputSelect"));
    selectOutput.setToolTipText(i18n.getString("AudioModule.outputSelectTip"));
    selectOutput.addActionListener(new java.awt.event.ActionListener()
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
    setMaxTalkers.addActionListener(new java.awt.event.ActionListener()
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
    setUpAudio.addActionListener(new java.awt.event.ActionListener()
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
    auxTalkBtn = new JToggleButton(i18n.getIcon("AudioModule.auxMikeIcon"));
    auxTalkBtn.setSelectedIcon(i18n.getIcon("AudioModule.auxMikeActiveIcon"));
    // Both talk buttons start disabled, and configure hands them to the bean through
    // addTalkButton.
    auxTalkBtn.setEnabled(false);
    registerInterfaceItem(5, 2, auxTalkBtn);
    presentTalkBtn = new JToggleButton(i18n.getIcon("AudioModule.auxMikeIcon"));
    presentTalkBtn.setSelectedIcon(i18n.getIcon("AudioModule.auxMikeActiveIcon"));
    presentTalkBtn.setEnabled(false);
    registerInterfaceItem(8, 2, presentTalkBtn);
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

    // F2 is the default key for the talk hot key, whose action reaches the bean only when one
    // exists.
    registerHotKey(TALK_KEY, i18n.getString("AudioModule.talkHotKeyDesc"), talkAction, KeyEvent.VK_F2, 2);
    registerInterfaceItem(6, 3, new SampleRatePrefsPanel(this, i18n));
    // Shared by both telephony flags; it defers updateTelephonyUI through Debug.swingInvokeLater
    // so that the menu changes run on the Swing event thread.
    PropertyChangeListener flagListener = new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent ev)
      {
        Runnable action = new Runnable()
        {
          public void run()
          {
            updateTelephonyUI();
          }
        };
        Debug.swingInvokeLater(action);
      }
    };
    TELEPHONY_ENABLED.addPropertyChangeListener(flagListener);
    TELEPHONE_MODE.addPropertyChangeListener(flagListener);
  }


  public void configure()
  {
    bean = new AudioBean();
    setBean(bean);
  }


  public void configure(Client client, Frame top) throws ModuleException
  {
    try
    {
      // The bean gets its frame and runs audioInit before it receives the client and module. An
      // InstantiationException from this setup is rethrown as a ModuleException that carries only
      // the exception's text.
      bean = new AudioBean();
      appFrame = top;
      bean.setAppFrame(top);
      bean.audioInit();
      bean.setClient(client);
      bean.setModule(this);
      client.addConnectionListener(this);
      clients = client.getClientList();
      // Listens only for the chair property; propertyChange then shows the max talkers items just
      // when the local user holds the chair.
      clients.addPropertyChangeListener("chair", this);
      setBean(bean);
      audioInfoColumn =
        new AudioInfoColumn(i18n.getString("AudioModule.columnName"), hdr,
          "audioFloor", "audioActive", this);
      audioInfoColumn.setIcons(off, offActive, access, active, hdr, telephonyOff, telephonyActive);
      menuBtn.addItemListener(this);
      toolBtn.addItemListener(this);
      auxTalkBtn.addItemListener(this);
      bean.addTalkButton(presentTalkBtn);
      bean.addTalkButton(auxTalkBtn);
      registerUserInfoColumn(audioInfoColumn);
    }
    catch (InstantiationException ex)
    {
      throw new ModuleException(ex.toString());
    }
  }


  public void connectionStatusChanged(ConnectionEvent e)
  {
    // Only action code 2 counts as connected; any other code schedules the max talkers items to be
    // hidden.
    boolean connected = e.getAction() == 2;
    boolean playback = getBean().isPlayback();

    if (!connected)
    {
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          exposeMaxTalkersUI(false);
        }
      });
    }

    // The mike gain menu is only offered outside of playback.
    if (playback)
    {
      app.removeInterfaceItem(this, 1, 2, adjustMikeGain);
    }
    else
    {
      app.addInterfaceItem(this, 1, 2, adjustMikeGain);
    }

    Debug.swingInvokeLater(new Runnable()
    {
      public void run()
      {
        if (bean != null)
        {
          bean.updateTelephonyUI();
        }
      }
    });
  }


  private void exposeMaxTalkersUI(boolean expose)
  {
    // Returns early when the requested state is already current, so calling with false twice
    // removes the separator and menu item only once.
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


  public void exposeMikeBoostUI(boolean expose)
  {
    if (expose == exposingMikeBoostUI)
    {
      return;
    }

    if (expose)
    {
      // The panel is created on first exposure and reused afterwards; hiding only removes it from
      // the app and keeps the instance.
      if (mikeBoostPrefsPanel == null)
      {
        mikeBoostPrefsPanel = new MicrophoneBoostPrefsPanel(this, i18n);
      }

      app
        .addInterfaceItem(this, 6, 3, mikeBoostPrefsPanel);
    }
    else if (mikeBoostPrefsPanel != null)
    {
      app.removeInterfaceItem(this, 6, 3,
        mikeBoostPrefsPanel);
    }

    exposingMikeBoostUI = expose;
  }


  public ModularApp getApp()
  {
    return app;
  }


  Component getApplicationFrame()
  {
    return appFrame;
  }


  ManagedHotKey getTalkHotKey()
  {
    return getHotKey(TALK_KEY);
  }


  public void installHook()
  {
    bean.moduleInstalled(this);

    // The audio menus and preference panels are added only when an AudioEngine instance exists for
    // the frame; uninstallHook tests the same condition so the removals match these additions.
    if (AudioEngine.getInstance(bean.getAppFrame()) != null)
    {
      app.addInterfaceItem(this, 1, 2, setUpAudio);
      app.addInterfaceItem(this, 1, 2, toolsMenuSep);
      app.addInterfaceItem(this, 1, 2, adjustMikeGain);
      app.addInterfaceItem(this, 1, 2, adjustSpkrVolume);
      muteSoundPrefsPanel = new MuteSoundPrefsPanel(this, bean, i18n);
      app.addInterfaceItem(this, 6, 3, muteSoundPrefsPanel);

      // Input and output device items depend on what the bean reports here, and uninstallHook asks
      // the bean again when deciding what to remove.
      if (bean.isInputDeviceSelectionSupported())
      {
        app.addInterfaceItem(this, 1, 3, selectInput);
      }

      if (bean.isOutputDeviceSelectionSupported())
      {
        app.addInterfaceItem(this, 1, 3, selectOutput);
      }

      suppressSilencePrefsPanel = new SilenceSuppressionPrefsPanel(this, i18n);
      app.addInterfaceItem(this, 6, 3,
        suppressSilencePrefsPanel);
      alcPrefsPanel = new ALCPrefsPanel(this, i18n);
      app.addInterfaceItem(this, 6, 3, alcPrefsPanel);
    }
  }


  public boolean isNonLinear()
  {
    // The module's nonlinear state is the bean's mute state, and setNonLinear writes it back the
    // same way.
    return bean.isMuted();
  }


  boolean isTelephoneMode()
  {
    // Returns false before configure has set clients, even when the telephone mode flag is on,
    // because this check runs before the flag check.
    if (clients == null)
    {
      return false;
    }
    if (TELEPHONE_MODE.show())
    {
      return true;
    }
    short myAddr = clients.getMyAddress();
    // Otherwise the local user is in telephone mode when getAudioMode returns 2 for the local
    // address.
    return 2 == getAudioMode(myAddr);
  }


  int getAudioMode(short address)
  {
    // Defaults to 1. The for-all flag wins first; without it, mode 1 is kept when there is no
    // telephony implementation, no client list, or the address is -32767. Only in the remaining
    // cases is the telephony implementation asked.
    int mode = 1;
    if (TELEPHONE_MODE_FOR_ALL.show())
    {
      return 2;
    }
    if (telephony == null)
    {
      return mode;
    }
    if (clients == null)
    {
      return mode;
    }
    if (address != -32767)
    {
      mode = telephony.getAudioMode(address);
    }
    return mode;
  }


  ClientList getClients()
  {
    return clients;
  }


  boolean isTelephonyEnabled()
  {
    // The flag forces true. Otherwise the answer is false with no telephony implementation and the
    // implementation's own isEnabled value when there is one.
    if (TELEPHONY_ENABLED.show())
    {
      return true;
    }
    if (telephony == null)
    {
      return false;
    }
    return telephony.isEnabled();
  }


  boolean isTelephonyConnected()
  {
    if (telephony == null)
    {
      return false;
    }
    return telephony.isConnected();
  }


  public void itemStateChanged(ItemEvent e)
  {
    // The flag is set before handling and cleared afterwards, so nested events raised while the
    // visibility is updated are dropped.
    if (recursive)
    {
      return;
    }

    recursive = true;

    // Events from the menu check box and the tool button go to visibilityItemStateChanged, so
    // either control drives the same visibility state.
    if (e.getSource() == menuBtn || e.getSource() == toolBtn)
    {
      visibilityItemStateChanged(e);
    }
    else if (e.getSource() == auxTalkBtn)
    {
    }

    recursive = false;
  }


  public void participantSelectionChanged(ParticipantSelectionEvent e)
  {
    if (bean == null)
    {
      return;
    }

    // Type 1 passes the new participant selector to the bean, type 2 clears it, type 3 forwards
    // the event as a selection notification, and any other type is ignored.
    switch (e.getType())
    {
      case 1:
        bean.setParticipantSelector(e.getParticipantSelector());
        break;
      case 2:
        bean.setParticipantSelector(null);
        break;
      case 3:
        bean.selectionNotification(e);
        break;
      default:
        break;

    }
  }


  public void propertyChange(PropertyChangeEvent e)
  {
    String prop = e.getPropertyName();

    if (prop.equals("chair"))
    {
      Chair chair = ChairProtocol.getChair(clients);
      // The max talkers menu items are shown only while the chair returned for the current client
      // list is the local user.
      exposeMaxTalkersUI(chair.isMe());
    }
    else if (prop.startsWith("TelephonyAPI."))
    {
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          updateTelephonyUI();
        }
      });
    }
  }


  public void setNonLinear(boolean nonlinear)
  {
    if (bean != null)
    {
      bean.setMuted(nonlinear);
    }
  }


  /**
   * Filled lazily by start on first use and then reused on later starts.
   */
  static Class telephonyAPIClass;


  public void start()
  {
    // Imps.findBest may find no implementation. In that case no listeners are added and the
    // telephony queries in this class fall back to their defaults.
    telephony = (TelephonyAPI) Imps.findBest(telephonyAPIClass == null ?
          (telephonyAPIClass = classForName("com.dormelio.groupware.imps.TelephonyAPI")) : telephonyAPIClass);
    if (telephony != null)
    {
      telephony.addPropertyChangeListener(this);
      // Bridge listeners on the info column are attached only when an implementation exists, and
      // stop removes them under the same condition.
      audioInfoColumn.addBridgeListeners();
    }
  }
 
  /**
   * @return the telephony implementation found at start, or null if none
   */
  public TelephonyAPI getTelephonyAPI() {
	 return telephony;
  }

  public void stop()
  {
    if (telephony != null)
    {
      telephony.removePropertyChangeListener(this);
      audioInfoColumn.removeBridgeListeners();
    }
  }


  public void unconfigure()
  {
    // After this the bean is null, so menu, button and hot key actions stop reaching any audio
    // bean.
    bean.close();
    bean = null;
  }


  public void uninstallHook()
  {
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

      app.removeInterfaceItem(this, 6, 3,
        suppressSilencePrefsPanel);
      app.removeInterfaceItem(this, 6, 3, alcPrefsPanel);
      // These calls do nothing for items that are not currently exposed, because the expose
      // methods compare against their flags.
      exposeMaxTalkersUI(false);
      exposeMikeBoostUI(false);
    }

    // The bean is told about the uninstall whether or not an audio engine exists, which mirrors
    // moduleInstalled in installHook.
    bean.moduleUninstalled(this);
  }


  void updateTelephonyUI()
  {
    // Both values are computed before any UI change. The separator and mode item are added or
    // removed only while an app is attached, but the label and the setup item are updated in every
    // case.
    boolean enabled = isTelephonyEnabled();
    boolean isTelephoneMode = isTelephoneMode();
    if (app != null)
    {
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
    if (isTelephoneMode)
    {
      audioModeItem.setText(i18n.getString("AudioModule.audioModeTelephoneMenuItem"));
      audioModeItem.setToolTipText(i18n.getString("AudioModule.audioModeTelephoneMenuTip"));
    }
    else
    {
      audioModeItem.setText(i18n.getString("AudioModule.audioModeVoipMenuItem"));
      audioModeItem.setToolTipText(i18n.getString("AudioModule.audioModeVoipMenuTip"));
    }
    // Audio setup is disabled in telephone mode and enabled otherwise; the bean then refreshes its
    // own telephony-dependent UI.
    setUpAudio.setEnabled(!isTelephoneMode);
    if (bean != null)
    {
      bean.updateTelephonyUI();
    }
  }


  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so start can
   * call this inline without a try block.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
// vim: tabstop=8 softtabstop=2 shiftwidth=2 expandtab
