/*
 * Connects the hand-raising bean to the host application. configure(Client, Frame) builds a
 * HandBean, registers a HandInfoColumn on the bean's channel, and subscribes this module to the
 * client list's hand count and "chair" properties; start() then starts the bean. propertyChange
 * treats the first count value as the service appearing and adds the menus (plus, for the chair,
 * the status button and beep item), and treats a null count as the service going away and removes
 * them. The hasService flag, the auxStatus button and the flasher timer are shared between the
 * constructor's listeners and propertyChange.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.jinx.Client;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.VersionManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * HandModule is the pluggable Hand component module of an application made
 * up of pluggable modules.
 */
public class HandModule extends ModuleAdapter implements PropertyChangeListener
{
  /** Column */
  private ParticipantInfoColumn col = null;

  /** The local message catalog */
  I18n i18n = new I18n(this);

  /** Away state for the local user */
  private boolean away = false;

  /** has hand service */
  private boolean hasService = false;

  /** Status icon */
  private ImageIcon statusIcon = i18n.getIcon("HandModule.auxStatusIcon");

  /** Active status icon */
  private ImageIcon statusActiveIcon = i18n.getIcon(
    "HandModule.auxStatusActiveIcon");

  /** Alarm status icon */
  private ImageIcon statusAlarmIcon = i18n.getIcon(
    "HandModule.auxStatusAlarmIcon");

  /** Auxilliary button */
  private JButton auxStatus = new JButton();

  /** Popup menu listing the raised hands */
  JPopupMenu auxPopupMenu = new CPopupMenu();

  /** Jinx client */
  private Client client = null;

  /** Timed flasher */
  private LightweightTimer flasher = null;


  /**
   * Create a new module instance.
   */
  public HandModule()
  {
    super("Hand");
    VersionManager.getInstance().registerComponent(this);
    registerModuleType(2);
    registerTitleAndMnemonic(i18n.getString("HandModule.title"));

    // Swaps only between the active and alarm icons. When the button shows the idle statusIcon, a
    // late tick leaves it alone, so a reset to idle is never undone by the timer.
    Runnable flasherAction = new Runnable()
    {
      public void run()
      {
        if (auxStatus.getIcon() == statusActiveIcon)
          auxStatus.setIcon(statusAlarmIcon);
        else if (auxStatus.getIcon() == statusAlarmIcon)
          auxStatus.setIcon(statusActiveIcon);
      }
    };

    flasher = new LightweightTimer((byte) 2, flasherAction);

    auxStatus.setToolTipText(i18n.getString("HandModule.auxStatusTip"));
    auxStatus.setIcon(statusIcon);
    // Starts at "0" to match a count of no raised hands until the first count event arrives.
    auxStatus.setText("0");

    // setIconTextGap is looked up by reflection only on Java 1.4+. Any Throwable is swallowed, so
    // the button keeps its default gap rather than failing construction.
    if (Platform.checkJavaVersion("1.4+"))
    {
      try
      {
        Method setGap = auxStatus.getClass().getMethod("setIconTextGap",
          new Class[]{ int.class });
        setGap.invoke(auxStatus, new Object[]{ new Integer(0) });
      }
      catch (Throwable ignored)
      {
        // Ignored
      }
    }

    // Clicking the button acknowledges the alarm. It stops the flasher and queues the idle icon
    // through Debug.swingInvokeLater; the count text is left unchanged.
    auxStatus.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        flasher.cancel();
        Debug.swingInvokeLater(new Runnable()
        {
          public void run()
          {
            auxStatus.setIcon(statusIcon);
          }
        });
      }
    });

    // AuxPopupHandler fills auxPopupMenu with the raised hands each time the popup gesture occurs
    // on the button.
    auxStatus.addMouseListener(new AuxPopupHandler(this, auxPopupMenu));
  }


  /**
   * Configure the module without a Jinx client.
   */
  public void configure()
  {
    // Builds the bean only. No column or list listeners are registered, so propertyChange is never
    // called and client and col stay null.
    setBean(new HandBean());
  }


  /**
   * Configure the module for Jinx.
   *
   * @param client jinx client
   * @param top the app root frame
   */
  @Override
  public void configure(Client client, Frame top)
  {
    HandBean hand = new HandBean();
    hand.setAppFrame(top);
    hand.setClient(client);
    // The bean must be set before the listeners are added, because propertyChange reads it through
    // getBean().
    setBean(hand);

    this.client = client;
    col = new HandInfoColumn(hand.getChannel());
    registerUserInfoColumn(col, false);

    // Counts arrive on the list-level property, not per client. The old and new values tell
    // propertyChange whether the hand service has appeared, gone or just changed.
    client.getClientList()
      .addPropertyChangeListener(HandProtocol.COUNT_PROPERTY, this);

    client.getClientList().addPropertyChangeListener("chair", this);
  }


  /**
   * Start operations for the module.  Starts the HandBean.
   */
  @Override
  public void start()
  {
    HandBean hand = (HandBean) getBean();
    hand.start();
  }


  /**
   * Handle changes to the hand count and chair properties.
   *
   * @param e property change event
   */
  public void propertyChange(PropertyChangeEvent e)
  {
    HandBean hb = (HandBean) getBean();
    JMenuItem hm = hb.getRaiseHandMenu();
    JMenuItem am = hb.getAwayMenu();
    JMenuItem ar = hb.getAutoRaiseMenu();
    JMenuItem rb = hb.getBeepMenu();
    JMenu em = hb.getEmoticonMenu();
    Chair chair = ChairProtocol.getChair(getBean().getClientList());

    if (e.getPropertyName().equals(HandProtocol.COUNT_PROPERTY))
    {
      if (e.getOldValue() == null)
      {
        // enable hand raise on starting up
        hasService = true;
        setColumnVisible(true);
        setVisible(true);

        // In playback the raise, emoticon, away and auto-raise items are not added. The chair's
        // status button and beep item below still are.
        if (hb != null && !hb.isPlayback())
        {
          if (hm != null)
            app.addInterfaceItem(this, 1, 9, hm);

          if (em != null)
            app.addInterfaceItem(this, 1, 9, em);

          if (am != null)
            app.addInterfaceItem(this, 1, 9, am);

          // Auto-raise is offered only when the local user is chair at the moment the service
          // appears.
          if (chair.isMe() && ar != null)
            app.addInterfaceItem(this, 1, 3, ar);
        }

        if (chair.isMe())
        {
          app.addInterfaceItem(this, 5, 2, auxStatus);

          app.addInterfaceItem(this, 1, 3, rb);
        }
      }
      else if (e.getNewValue() == null)
      {
        // disable hand raising if no hand service
        hasService = false;
        setColumnVisible(false);
        setVisible(false);

        if (hm != null)
          app.removeInterfaceItem(this, 1, 9, hm);

        if (em != null)
          app.removeInterfaceItem(this, 1, 9, em);

        if (am != null)
          app.removeInterfaceItem(this, 1, 9, am);

        if (ar != null)
          app.removeInterfaceItem(this, 1, 3, ar);

        app.removeInterfaceItem(this, 5, 2, auxStatus);

        app.removeInterfaceItem(this, 1, 3, rb);
      }

      // For example, a count of 3 sets the text to "3", shows the active icon and starts the
      // flasher at scheduleEvery(1000). A later count of 0 cancels the flasher and queues the idle
      // icon.
      if (e.getNewValue() != null && e.getNewValue() instanceof Number)
      {
        int newValue = ((Number) e.getNewValue()).intValue();
        auxStatus.setText("" + newValue);

        if (newValue > 0)
        {
          auxStatus.setIcon(statusActiveIcon);
          flasher.scheduleEvery(1000);
        }
        else
        {
          flasher.cancel();
          Debug.swingInvokeLater(new Runnable()
          {
            public void run()
            {
              auxStatus.setIcon(statusIcon);
            }
          });
        }
      }
    }
    else if (e.getPropertyName().equals("chair"))
    {
      // Chair changes only toggle visibility of items already registered. Both flags require
      // hasService, so nothing appears before the first count event.
      boolean showAutoRaise = hasService && chair.isMe() && ar != null;
      boolean showAuxStatus = hasService && chair.isMe();
      app.setInterfaceItemVisible(this, 1, 3, ar, showAutoRaise);
      app.setInterfaceItemVisible(this, 5, 2, auxStatus, showAuxStatus);
      app.setInterfaceItemVisible(this, 1, 3, rb, showAuxStatus);
    }
  }
}
