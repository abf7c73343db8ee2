/*
 * Builds the audio module's menu items, tool button and icons, and connects them to an AudioBean.
 * The constructor creates the UI pieces and registers the talk hotkey with F2 and the Ctrl mask.
 * configure creates the bean; the overload that takes a client and frame also initializes audio,
 * registers the participant-list audio column and attaches the item listeners. install adds only
 * the optional menu items the bean supports, and uninstall and unconfigure undo these steps in
 * reverse. The recursive flag keeps checkbox changes made by the code from being sent back to the
 * bean.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.jinx.Client;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The audio module.
 */
public class AudioModule extends ModuleAdapter implements ItemListener, ChangeListener, ParticipantSelectionListener
{
  /** the hotkey property for the talk action */
  public static final String TALK_KEY =
      "talkHotKey";

  private ImageIcon hdr = null;
  private ImageIcon access = null;
  private ImageIcon active = null;
  private ImageIcon tool = null;
  private ImageIcon off = null;
  private ImageIcon offActive = null;

  private JCheckBoxMenuItem menuBtn = null;
  private JToggleButton toolBtn = null;
  private JCheckBoxMenuItem boostMenu = null;
  private JMenuItem selectInput = null;
  private JMenuItem setUpAudio = null;

  /**
   * Set while the code itself changes a checkbox, so itemStateChanged drops the event that change
   * fires.
   */
  private boolean recursive = false;

  /**
   * Null until configure and again after unconfigure; participantSelectionChanged and setNonLinear
   * check for null, but the other methods that use it do not.
   */
  AudioBean bean = null;

  private I18n i18n = new I18n(this);
  private Frame appFrame = null;

  /** Constructs a new instance. */
  public AudioModule()
  {
    super("Audio");
    VersionManager.getInstance().registerComponent(this);

    registerModuleType(5);

    registerTitle(i18n.getString("AudioModule.moduleTitle"));
    registerSelectionListener(this);

    hdr = i18n.getIcon("AudioModule.headerIcon");
    access = i18n.getIcon("AudioModule.audioAccessIcon");
    active = i18n.getIcon("AudioModule.audioActiveIcon");
    off = i18n.getIcon("AudioModule.offIcon");
    offActive = i18n.getIcon("AudioModule.offActive");

    tool = i18n.getIcon("AudioModule.audioToolIcon");

    menuBtn = new JCheckBoxMenuItem(i18n.getString("AudioModule.menuText"));

    toolBtn = new JToggleButton(tool);
    toolBtn.setPreferredSize(new Dimension(28, 28));

    boostMenu = new JCheckBoxMenuItem(i18n.getString("AudioModule.microphoneBoost"));
    boostMenu.setToolTipText(i18n.getString("AudioModule.micBoostTip"));

    selectInput = new JMenuItem(i18n.getString("AudioModule.inputSelect"));
    selectInput.setToolTipText(i18n.getString("AudioModule.inputSelectTip"));
    selectInput.addActionListener(new AudioModule$1(this));

    setUpAudio = new JMenuItem(i18n.getString("AudioModule.setUpAudio"));
    setUpAudio.setToolTipText(i18n.getString("AudioModule.setUpTip"));
    setUpAudio.addActionListener(new AudioModule$2(this));

    registerIcon(tool);
    registerInterfaceItem(1, 1,
        menuBtn);
    registerInterfaceItem(2, 1, toolBtn);

    // -- register the hotkey
    Runnable talkAction = new AudioModule$3(this);
    registerHotKey(TALK_KEY, i18n.getString("AudioModule.talkHotKeyDesc"), talkAction,
        KeyEvent.VK_F2, KeyEvent.CTRL_MASK);
  }

  /** Configures the bean without a client, to allow the acquisition of mike boost information */
  public void configure()
  {
    // Unlike the other overload, this one skips audioInit, client, module, column and item
    // listeners, so boostMenu changes made afterwards do not reach the bean.
    bean = new AudioBean();
    bean.addChangeListener(this);
    setBean(bean);

    if (bean.hasMikeBoost()) {
      recursive = true;
      // recursive suppresses any itemStateChanged call caused by this setSelected.
      boostMenu.setSelected(bean.getMikeBoost());
      recursive = false;
    }
  }

  /**
   * Initializes all UI components, and registers the interface items.
   */
  public void configure(Client client, Frame top) throws ModuleException
  {
    try {
      bean = new AudioBean();

      appFrame = top;
      bean.setAppFrame(top);
      // The frame is set before audioInit, and the client and module are set after it. The bean is
      // passed to setBean only once it is initialized and listened to.
      bean.audioInit();
      bean.setClient(client);
      bean.setModule(this);
      bean.addChangeListener(this);
      setBean(bean);

      if (bean.hasMikeBoost()) {
        recursive = true;
        boostMenu.setSelected(bean.getMikeBoost());
        recursive = false;
      }

      AudioInfoColumn col = new AudioInfoColumn(i18n.getString("AudioModule.columnName"), hdr,
          "audioFloor", "audioActive", top);
      // The column reads audioFloor as access and audioActive as activity. off and offActive fill
      // the off types, access fills on, active fills on-active, and hdr is also the group-row
      // icon.
      col.setIcons(off, offActive, access, active, hdr);

      // Listeners are attached only after the boost checkbox has been synced, so that sync is
      // never sent to the bean.
      menuBtn.addItemListener(this);
      toolBtn.addItemListener(this);
      boostMenu.addItemListener(this);

      registerUserInfoColumn(col);
    } catch (InstantiationException ex) {
      // Only the exception's text is carried into ModuleException; the cause itself is not
      // attached.
      throw new ModuleException(ex.toString());
    }
  }

  public void unconfigure()
  {
    // Listeners are removed first, then the bean is closed and cleared. After this, isNonLinear,
    // install, uninstall and stateChanged would dereference a null bean.
    menuBtn.removeItemListener(this);
    toolBtn.removeItemListener(this);
    boostMenu.removeItemListener(this);
    bean.removeChangeListener(this);
    bean.close();
    bean = null;
  }

  public void itemStateChanged(ItemEvent e)
  {
    // Reentrancy guard: an event fired while recursive is set, as by setSelected here or in
    // stateChanged, is ignored.
    if (recursive)
      return;

    recursive = true;

    // The menu item and the tool button both toggle visibility; only boostMenu writes to the bean.
    if ((e.getSource() == menuBtn) || (e.getSource() == toolBtn))
      visibilityItemStateChanged(e);
    else if (e.getSource() == boostMenu)
      bean.setMikeBoost(boostMenu.isSelected());

    recursive = false;
  }

  public void stateChanged(ChangeEvent e)
  {
    // Copies the bean's current boost value into the checkbox without sending it back to the bean.
    recursive = true;
    boostMenu.setSelected(bean.getMikeBoost());
    recursive = false;
  }

  public void install(ModularApp theApp)
  {
    super.install(theApp);

    // Each optional item is added only when the bean or HDAudio supports it. uninstall repeats the
    // same three tests in reverse and relies on them giving the same answers.
    if (bean.hasMikeBoost())
      app.addInterfaceItem(this, 1, 3,
          boostMenu);

    if (bean.isSourceSelectionSupported())
      app.addInterfaceItem(this, 1, 3,
          selectInput);

    if (HDAudio.getInstance(bean.getAppFrame()) != null)
      app.addInterfaceItem(this, 1, 3,
          setUpAudio);
  }

  public void uninstall()
  {
    if (HDAudio.getInstance(bean.getAppFrame()) != null)
      app.removeInterfaceItem(this, 1, 3,
          setUpAudio);

    if (bean.isSourceSelectionSupported())
      app.removeInterfaceItem(this, 1, 3,
          selectInput);

    if (bean.hasMikeBoost())
      app.removeInterfaceItem(this, 1, 3,
          boostMenu);

    super.uninstall();
  }

  public void setNonLinear(boolean nonlinear)
  {
    // Non-linear mode is mapped onto the bean's mute flag and is ignored before configure.
    if (bean != null) {
      bean.setMuted(nonlinear);
    }
  }

  public boolean isNonLinear()
  {
    return bean.isMuted();
  }

  public void participantSelectionChanged(ParticipantSelectionEvent e)
  {
    // -- only process events if we have been configured ...
    if (bean == null)
      return;

    // Type 1 sets the participant selector, type 2 clears it, and type 3 forwards the event to the
    // bean; other types are ignored.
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

    default:
      break;
    }
  }

  /* Returns the app this module is installed in. */
  public ModularApp getApp()
  {
    return app;
  }
}
