package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.imps.module.AudioAPI;
import com.dormelio.groupware.module.ModularApp;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.module.ModuleException;
import com.dormelio.groupware.module.ParticipantSelectionEvent;
import com.dormelio.groupware.module.ParticipantSelectionListener;
import com.dormelio.groupware.module.messaging.ModulePublisherInfo;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxServerProps;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.VersionManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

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

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * AudioModule is the user interface component for the audio functions of the
 * collaboration client.
 *
 */
@Singleton
public class AudioModule extends ModuleAdapter
   implements ConnectionListener, ItemListener,
      ParticipantSelectionListener, ModulePublisherInfo
{
   /**
    * Key used both to register the talk hot key and to look it up later.
    */
   public static final String TALK_KEY = "talkHotKey";

   // Icons
   private ImageIcon hdr = null;

   // Column icons
   private ImageIcon access = null;
   private ImageIcon active = null;
   private ImageIcon tool = null;

   // hybrid mode columns icons
   private ImageIcon off = null;
   private ImageIcon offActive = null;
   private ImageIcon telephonyActive = null;
   private ImageIcon telephonyOff = null;

   // UI elements

   private javax.swing.JCheckBoxMenuItem menuBtn = null;
   private javax.swing.JToggleButton toolBtn = null;
   private javax.swing.JToggleButton auxTalkBtn = null;
   private javax.swing.JToggleButton presentTalkBtn = null;

   private javax.swing.JMenu adjustMikeGain = null;
   private javax.swing.JMenuItem adjustMikeGainDown = null;
   private javax.swing.JMenuItem adjustMikeGainUp = null;

   private javax.swing.JMenu adjustSpkrVolume = null;
   private javax.swing.JMenuItem adjustSpkrVolumeDown = null;
   private javax.swing.JMenuItem adjustSpkrVolumeUp = null;

   protected javax.swing.JMenuItem audioModeItem = null;
   private JSeparator moderatorOptionsSep = new JSeparator();
   private javax.swing.JMenuItem selectInput = null;
   private javax.swing.JMenuItem selectOutput = null;

   private javax.swing.JMenuItem setMaxTalkers = null;
   private javax.swing.JMenuItem setUpAudio = null;
   
   private TelephonyAPI telephony = null;
   private JSeparator telSep = new JSeparator();
   private JSeparator toolsMenuSep = new JSeparator();

   /**
    * Guards itemStateChanged against re-entry: handling one visibility button can change the other
    * button's state, which would fire another ItemEvent back into this listener.
    */
   private boolean recursive = false;
   
   private AudioBean bean = null;
   
   private ClientList clients = null;
   private boolean exposingMaxTalkersUI = false;
   private boolean exposingMikeBoostUI = false;
   /**
    * Kept in step with the audioMaxVOIPTalkersLimit client property; 6 is also the fallback when
    * it is unset.
    */
   private int maxTalkersLimit = 6;
   
   private I18n i18n = I18n.create(this);
   
   private MicrophoneSettingsPrefsPanel microphoneSettingsPrefsPanel
      = new MicrophoneSettingsPrefsPanel(this, i18n);
   
   private SpeakerSettingsPrefsPanel speakerSettingsPrefsPanel;
   
   private Frame appFrame = null;
   
   AudioInfoColumn audioInfoColumn;

   private Provider<AudioBean> beanProvider;

   private AudioAPI audioAPI;

   private AudioPublisher msgPublisher;
   
	/**
	 * Create a new AudioModule object.
	 */
	public AudioModule()
	{
		super("Audio");
		VersionManager.getInstance().registerComponent(this);
		registerModuleType(4);
		registerTitleAndMnemonic(i18n.getString(StringsProperties.AUDIOMODULE_MODULETITLE));
		registerSelectionListener(this);
		setupIcons();
		menuBtn = new javax.swing.JCheckBoxMenuItem(i18n.getString(StringsProperties.AUDIOMODULE_MENUTEXT));
		toolBtn = new javax.swing.JToggleButton(tool);
		toolBtn.setPreferredSize(new Dimension(28, 28));
		adjustMikeGainDown = new javax.swing.JMenuItem();
		Mnemonic.setTextAndMnemonic(adjustMikeGainDown, i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTMIKEGAINDOWN));
		// Mic gain uses Shift plus the platform menu shortcut key with Up/Down; speaker volume
		// uses the same arrows without Shift.
		adjustMikeGainDown.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_DOWN,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));
		adjustMikeGainDown.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				if (bean != null) {
					// Each step passes a factor below 1 (0.9) to lower the gain and above 1 (1.1)
					// to raise it.
					bean.adjustLocalMikeGain(0.9f, false, false);
				}
			}
		});

		adjustMikeGainUp = new javax.swing.JMenuItem();
		Mnemonic.setTextAndMnemonic(adjustMikeGainUp, i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTMIKEGAINUP));
		adjustMikeGainUp.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_UP, 
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));
		adjustMikeGainUp.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				if (bean != null) {
					bean.adjustLocalMikeGain(1.1f, false, false);
				}
			}
		});
		
		adjustMikeGain = new javax.swing.JMenu();
		Mnemonic.setTextAndMnemonic(adjustMikeGain, i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTMIKEGAIN));
		adjustMikeGain.add(adjustMikeGainUp);
		adjustMikeGain.add(adjustMikeGainDown);

		adjustSpkrVolumeDown = new javax.swing.JMenuItem();
		Mnemonic.setTextAndMnemonic(adjustSpkrVolumeDown, i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTSPKRVOLUMEDOWN));
		adjustSpkrVolumeDown.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_DOWN,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		adjustSpkrVolumeDown.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				if (bean != null) {
					bean.adjustLocalSpkrVolume(0.9f);
				}
			}
		});

		adjustSpkrVolumeUp = new javax.swing.JMenuItem();
		Mnemonic.setTextAndMnemonic(adjustSpkrVolumeUp, i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTSPKRVOLUMEUP));
		adjustSpkrVolumeUp.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_UP,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		adjustSpkrVolumeUp.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				if (bean != null) {
					bean.adjustLocalSpkrVolume(1.1f);
				}
			}
		});

		adjustSpkrVolume = new javax.swing.JMenu();
		Mnemonic.setTextAndMnemonic(adjustSpkrVolume, i18n.getString(StringsProperties.AUDIOMODULE_ADJUSTSPKRVOLUME));
		adjustSpkrVolume.add(adjustSpkrVolumeUp);
		adjustSpkrVolume.add(adjustSpkrVolumeDown);

		selectInput = new javax.swing.JMenuItem();
		Mnemonic.setTextAndMnemonic(selectInput, i18n.getString(StringsProperties.AUDIOMODULE_INPUTSELECT));
		selectInput.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				if (bean != null) {
					bean.selectAudioInput();
				}
			}
		});

		audioModeItem = new CMenuItem(i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODEVOIPMENUITEM));
		audioModeItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (bean != null) {
					bean.toggleAudioMode();
				}
			}
		});
		
		selectOutput = new javax.swing.JMenuItem();
		Mnemonic.setTextAndMnemonic(selectOutput, i18n.getString(StringsProperties.AUDIOMODULE_OUTPUTSELECT));
		selectOutput.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				if (bean != null) {
					bean.selectAudioOutput();
				}
			}
		});

		setMaxTalkers = new javax.swing.JMenuItem();
		Mnemonic.setTextAndMnemonic(setMaxTalkers, i18n.getString(StringsProperties.AUDIOMODULE_SETMAXTALKERS));
		setMaxTalkers.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				if (bean != null) {
					bean.showMaxTalkersDialog();
				}
			}
		});
		
		setUpAudio = new javax.swing.JMenuItem();
		Mnemonic.setTextAndMnemonic(setUpAudio, i18n.getString(StringsProperties.AUDIOMODULE_SETUPAUDIO));
		setUpAudio.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				if (bean != null) {
					bean.setUpAudio();
				}
			}
		});
		
		registerIcon(tool);
		registerInterfaceItem(1, 1, menuBtn);
		registerInterfaceItem(2, 1, toolBtn);
		
		auxTalkBtn = new com.dormelio.gui.component.RollOverToggleButton(i18n.getIcon("AudioModule.auxMikeIcon"));
		auxTalkBtn.setSelectedIcon(i18n.getIcon("AudioModule.auxMikeActiveIcon"));
		// Both talk buttons start disabled; configure hands them to the bean through
		// addTalkButton.
		auxTalkBtn.setEnabled(false);
		presentTalkBtn = new javax.swing.JToggleButton(i18n.getIcon("AudioModule.auxMikeIcon"));
		presentTalkBtn.setSelectedIcon(i18n.getIcon("AudioModule.auxMikeActiveIcon"));
		presentTalkBtn.setEnabled(false);
		
		Runnable talkAction = new Runnable()
		{
			public void run()
			{
				if (bean != null) {
					bean.talkHotKey();
				}
			}
		};

		// Default talk hot key is Ctrl+F2, registered under TALK_KEY so getTalkHotKey can look it
		// up.
		registerHotKey(TALK_KEY,
			i18n.getString(StringsProperties.AUDIOMODULE_TALKHOTKEYDESC),
			talkAction,
			KeyEvent.VK_F2, ActionEvent.CTRL_MASK);
	}

	@Inject
   public void initAudioBean(Provider<AudioBean> provider)
   {
      this.beanProvider = provider;
   }

	@Inject
   public void initAudioPublisher(AudioPublisher publisher)
   {
      this.msgPublisher = publisher;
   }


	@Override
	public String getNameOfModule()
	{
		return super.getModuleName();
	}

	/**
	 * Returns the name to be used for this module.
	 */
	@Override
	public String getDisplayNameOfModule()
	{
		return super.getTitle();
	}

	/**
	 * Returns the icon associated with this module.
	 */
	@Override
	public Icon getModuleIcon()
	{
		return super.getIcon();
	}

	/**
    * Returns the set of commands that map to incoming messages that this class
    * can process.
    *
    * @return The set of commands that map to incoming messages that this class
    * can process.
	 */
	
	public Class[] getCommandClasses()
	{
		return new Class[] {
				TransmitAudioCmd.class, 
				StopAudioCmd.class,
				SetMaximumTalkersCmd.class,
		};
	}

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

	@Override
	public void configure()
	{
		// Used when no client or frame is available: only the bean and the AudioAPI are set up,
		// and no listeners or UI columns are.
		bean = beanProvider.get();
		setBean(bean);
		audioAPI = new AudioAPIImpl(bean);
		Imps.provideAPI(AudioAPI.class, audioAPI);
	}

	@Override
	public void configure(Client client, Frame top) throws ModuleException
	{
		// Each configure pulls a bean from the provider. The frame, client and module must be set
		// on it before it is hooked up and given the talk buttons.
		bean = beanProvider.get();
		// allow the bean to access the interface components
		appFrame = top;
		bean.setAppFrame(top);
		bean.setClient(client);
		bean.setModule(this);
		client.addConnectionListener(this);
		clients = client.getClientList();

		// start listening for chair changes
		clients.addPropertyChangeListener("chair", this);

		// start listening for VOIP maximum talkers changes
		clients.addPropertyChangeListener("audioMaxVOIPTalkersLimit", this);

		// start listening for session name changes
		clients.addPropertyChangeListener("Label.session", this);

		// hook up the bean
		setBean(bean);

		// column for participants list
		audioInfoColumn = new AudioInfoColumn(i18n.getString(StringsProperties.AUDIOMODULE_COLUMNNAME), hdr,
				"audioFloor", "audioActive", this);

		audioInfoColumn.setIcons(off, offActive, access, active, hdr, telephonyOff, telephonyActive);

		// listen to the buttons
		menuBtn.addItemListener(this);
		toolBtn.addItemListener(this);
		auxTalkBtn.addItemListener(this);
		bean.addTalkButton(presentTalkBtn);
		bean.addTalkButton(auxTalkBtn);

		registerUserInfoColumn(audioInfoColumn, false);
		// Reuses an AudioAPI created by the no-argument configure, so only one instance is
		// provided.
		if (audioAPI == null) audioAPI = new AudioAPIImpl(bean);
		Imps.provideAPI(AudioAPI.class, audioAPI);

		clients.addClientListener(new ClientListener() {

			public void onRemoveClient(ClientEvent e) {
			}

			public void onAddClient(ClientEvent e) {
				if (e.isMe()) {
					// The audioFloor listener is attached only to this user's own client, once
					// that client is added to the list.
					clients.getMyClient().addPropertyChangeListener("audioFloor", 
							new PropertyChangeListener() {

						public void propertyChange(PropertyChangeEvent evt) {
							sendAudioEnabledStatusUpdateMessage((Boolean)evt.getOldValue(), (Boolean)evt.getNewValue());							
						}
					});
				}		
			}

		});
		
	}

	protected void sendAudioEnabledStatusUpdateMessage(Boolean oldValue, Boolean newValue) {
		// Nothing is published when the new value is null or is the same Boolean as the old one;
		// only a real change to true or false sends a message.
		if ((oldValue != newValue) && newValue != null) {
			if (newValue) {
				msgPublisher.sendTalkEnabledMessage();
			} else {
				msgPublisher.sendTalkDisabledMessage();
			}
		}
	}

	public void connectionStatusChanged(ConnectionEvent e)
	{
		// Only action 2 counts as connected; every other action is handled as a disconnect.
		final boolean connected = e.getAction() == 2;
		// Assumes a bean is already set, so this listener must only fire between configure and
		// unconfigure.
		boolean playback = getBean().isPlayback();

		// On disconnect the moderator max-talkers items are withdrawn on the Swing thread.
		if (!connected) {
			SwingRunnerSupport.invokeLater(new Runnable() {
				public void run()
				{
					exposeMaxTalkersUI(false);
				}

			});
		}

		if (app != null) {
			// Playback has no microphone input, so the gain menu is removed; otherwise it is put
			// back.
			if (playback) {
				app.removeInterfaceItem(this, 1, 2, adjustMikeGain);
			} else {
				app.addInterfaceItem(this, 1, 2, adjustMikeGain);
			}
		}

		this.setColumnVisible(connected);
		
		SwingRunnerSupport.invokeLater(new Runnable() {
			public void run()
			{
				updateTelephonyUI();
			}

		});
	}

	private void exposeMaxTalkersUI(boolean expose)
	{
		// Idempotent, so items are added or removed only on a real change and are never added
		// twice or removed when absent.
		if (expose == exposingMaxTalkersUI) return;

		if (expose) {
			app.addInterfaceItem(this, 1, 3, moderatorOptionsSep);
			app.addInterfaceItem(this, 1, 3, setMaxTalkers);
		} else {
			app.removeInterfaceItem(this, 1, 3, moderatorOptionsSep);
			app.removeInterfaceItem(this, 1, 3, setMaxTalkers);
		}

		exposingMaxTalkersUI = expose;
	}

	public void exposeMikeBoostUI(boolean expose)
	{
		if (expose == exposingMikeBoostUI) return;

		microphoneSettingsPrefsPanel.setMicrophoneBoostSettingVisible(expose);

		exposingMikeBoostUI = expose;
	}

	public ModularApp getApp()
	{
		return app;
	}

	protected java.awt.Component getApplicationFrame()
	{
		return appFrame;
	}
	
	protected int getAudioMode(short address)
	{
		// 0 is returned when telephony or the client list is missing, so isTelephoneMode (2) and
		// isVoIPMode (1) both report false.
		int mode = 0;
		if (telephony == null) return mode;
		if (clients == null) return mode;
		// Address -32767 is never passed to telephony; it keeps mode 0.
		if (address != -32767) {
			mode = telephony.getAudioMode(address);
		}
		return mode;
	}

	protected ClientList getClients()
	{
		return clients;
	}

	protected ManagedHotKey getTalkHotKey()
	{
		return getHotKey(TALK_KEY);
	}

	public TelephonyAPI getTelephonyAPI()
	{
		return telephony;
	}

	public void installHook()
	{
		// All menu, preference and talk-button items depend on an audio engine existing for the
		// frame; without one, only the bean is told of the install.
		bean.moduleInstalled(this);
			
		if (AudioEngine.getInstance(bean.getAppFrame()) != null) {
			app.addInterfaceItem(this, 1, 2, setUpAudio);
			app.addInterfaceItem(this, 1, 2, toolsMenuSep);
			app.addInterfaceItem(this, 1, 2, adjustMikeGain);
			app.addInterfaceItem(this, 1, 2, adjustSpkrVolume);

			if (bean.isInputDeviceSelectionSupported()) {
				app.addInterfaceItem(this, 1, 3, selectInput);
			}

			if (bean.isOutputDeviceSelectionSupported()) {
				app.addInterfaceItem(this, 1, 3, selectOutput);
			}
			
			app.addInterfaceItem(this, 7, 3, microphoneSettingsPrefsPanel);

			// Created here rather than in the constructor because it needs the bean; uninstallHook
			// removes it under the same engine check.
			speakerSettingsPrefsPanel = new SpeakerSettingsPrefsPanel(this, bean, i18n);
			app.addInterfaceItem(this, 7, 3, speakerSettingsPrefsPanel);
			
			
			// Talk buttons are placed only when not in playback.
			if (!bean.isPlayback()) {
				app.addInterfaceItem(this, 6, 2, auxTalkBtn);
				app.addInterfaceItem(this, 9, 2, presentTalkBtn);
			}
		}
	}
	
	/**
	 * Non-linear here means the bean is muted.
	 */
	public boolean isNonLinear()
	{
		return bean.isMuted();
	}
	
	protected boolean isTelephoneMode()
	{
		if (clients == null) return false;
		short myAddr = clients.getMyAddress();
		return 2 == getAudioMode(myAddr);
	}

	protected boolean isTelephonyConfigured()
	{
		if (telephony == null) return false;
		String phone = telephony.getParticipantTelephone();
		if (phone == null) return false;
		// A phone number that is empty or only whitespace counts as not configured.
		return phone.trim().length() > 0;
	}
	
	protected boolean isTelephonyConnected()
	{
		if (telephony == null) return false;
		return telephony.isConnected();
	}
	
	protected boolean isTelephonyEnabled()
	{
		if (telephony == null) return false;
		return telephony.isEnabled();
	}
	
	protected boolean isVoIPMode()
	{
		if (clients == null) return false;
		short myAddr = clients.getMyAddress();
		return 1 == getAudioMode(myAddr);
	}

	public void itemStateChanged(ItemEvent e)
	{
		// visibility switches
		if (recursive) return;
		// Set before dispatch and cleared after, so nested events raised while this one is handled
		// are dropped.
		recursive = true;
		
		if (e.getSource() == menuBtn || e.getSource() == toolBtn) {
			visibilityItemStateChanged(e);
		} else if (e.getSource() == auxTalkBtn) {
		}
		
		recursive = false;
	}

	public void participantSelectionChanged(ParticipantSelectionEvent e)
	{
		// Selection events arriving before configure or after unconfigure are dropped.
		if (bean == null) return;
		// Type 2 clears the selector; types other than 1, 2 and 3 are ignored.
		switch (e.getType()) {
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

	public void propertyChange(PropertyChangeEvent e)
	{
		String prop = e.getPropertyName();
		if (prop.equals("chair")) {
			Chair chair = ChairProtocol.getChair(clients);
			// Max-talkers items are shown only to the chair, and only when more than one talker is
			// allowed.
			exposeMaxTalkersUI(chair.isMe() && maxTalkersLimit > 1);
		} else if (prop.equals("audioMaxVOIPTalkersLimit")) {
			// Falls back to 6, the same value the field starts with, when the property is unset.
			maxTalkersLimit = clients.getProperty("audioMaxVOIPTalkersLimit", 6);
			Chair chair = ChairProtocol.getChair(clients);
			exposeMaxTalkersUI(chair.isMe() && maxTalkersLimit > 1);
		} else if (prop.startsWith("TelephonyAPI.")) {
			// The telephony and menu update is deferred through SwingRunnerSupport and does not
			// run inside the property callback.
			SwingRunnerSupport.invokeLater(new Runnable() {
				public void run()
				{
					updateTelephonyUI();
				}
			});
		} else if (prop.equals("Label.session")) {
			SwingRunnerSupport.invokeLater(new Runnable() {
				public void run()
				{
					updateTelephonyUI();
				}
			});
		}
	}

	public void setNonLinear(boolean nonlinear)
	{
		if (bean != null) {
			bean.setMuted(nonlinear);
		}
	}
	
	public void start()
	{
		// Telephony is looked up on each start; when none is found, the telephony checks return
		// false and getAudioMode returns 0.
		telephony = (TelephonyAPI) Imps.findBest(TelephonyAPI.class);
		if (telephony != null) {
			telephony.addPropertyChangeListener(this);
			audioInfoColumn.addBridgeListeners();
		}
	}

	public void stop()
	{
		// Undoes the listeners start added, only if telephony was found.
		if (telephony != null) {
			telephony.removePropertyChangeListener(this);
			audioInfoColumn.removeBridgeListeners();
		}
	}
	
	public void unconfigure()
	{
		
		clients.removePropertyChangeListener("chair", this);
		clients.removePropertyChangeListener("audioMaxVOIPTalkersLimit", this);
		clients.removePropertyChangeListener("Label.session", this);
		
		bean.close();
		// Listeners check for a null bean after this. uninstallHook dereferences the bean, so it
		// must run before unconfigure.
		bean = null;

		// Withdraws the AudioAPI published in configure.
		if (audioAPI != null) Imps.revokeAPI(AudioAPI.class, audioAPI);
	}


	public void uninstallHook()
	{
		// Mirrors installHook; every item added there must be removed here under the same
		// conditions.
		if (AudioEngine.getInstance(bean.getAppFrame()) != null) {
			app.removeInterfaceItem(this, 1, 2, setUpAudio);
			app.removeInterfaceItem(this, 1, 2, toolsMenuSep);			
			app.removeInterfaceItem(this, 1, 2, adjustMikeGain);
			app.removeInterfaceItem(this, 1, 2, adjustSpkrVolume);
			
			if (bean.isInputDeviceSelectionSupported()) {
				app.removeInterfaceItem(this, 1, 3, selectInput);
			}

			if (bean.isOutputDeviceSelectionSupported()) {
				app.removeInterfaceItem(this, 1, 3, selectOutput);
			}
			
			app.removeInterfaceItem(this, 7, 3, microphoneSettingsPrefsPanel);
			app.removeInterfaceItem(this, 7, 3, speakerSettingsPrefsPanel);
	
			// Also withdraws moderator and mic-boost UI that may have been exposed while
			// installed.
			exposeMaxTalkersUI(false);
			exposeMikeBoostUI(false);
		}

		bean.moduleUninstalled(this);
	}

	private void updateTelephonyUI()
	{
		boolean enabled = isTelephonyEnabled();
		boolean inTelephoneMode = isTelephoneMode();
		JinxServerProps.get(clients, "Label.session");
		
		if (app != null) {
			if(enabled) {
				app.addInterfaceItem(this, 1, 2, telSep);
				app.addInterfaceItem(this, 1, 2, audioModeItem);			
			} else {
				app.removeInterfaceItem(this, 1, 2, telSep);
				app.removeInterfaceItem(this, 1, 2, audioModeItem);
			}
		}
		// The menu text shows the current mode, telephone or VoIP.
		if (inTelephoneMode) {
			audioModeItem.setText(i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODETELEPHONEMENUITEM));
		} else {
			audioModeItem.setText(i18n.getString(StringsProperties.AUDIOMODULE_AUDIOMODEVOIPMENUITEM));
		}
		// In telephone mode the local device controls are disabled, because audio does not go
		// through this computer's devices.
		setUpAudio.setEnabled(!inTelephoneMode);

		adjustMikeGain.setEnabled(!inTelephoneMode);
		adjustSpkrVolume.setEnabled(!inTelephoneMode);
		selectInput.setEnabled(!inTelephoneMode);
		selectOutput.setEnabled(!inTelephoneMode);

		if (bean != null) bean.updateTelephonyUI();
	}
}
