package com.dormelio.groupware.calculator.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.imps.PlaybackTimeListener;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

//--------------------------------------------------------------------------------------------------
/**
 * CalculatorModule provides a application that allows users in a class to see or hide a calculator.
 * When a Clients requests that the calculator be shown, all Clients with calculators show.  If a
 * Client requests that the calculator be hidden - all Clients with calculators hide.
 *
 */
public class CalculatorModule extends AbstractClientModule implements ModulePublisherInfo,
    ItemListener, PropertyChangeListener, PlaybackTimeListener
{
  /** unique publishing name of this module */
  public static final String MODULE_NAME = "calculator";

  /** Internationalization resource handler */
  private I18n i18n;

  /** IMPS provides access to api implementations. */
  private Imps imps;

  /** Client list */
  private ClientList clients = null;

  /** Client provider */
  private ClientProvider clientProvider;

  /** Provider of calculator beans from the injector */
  private Provider<CalculatorBean> beanProvider;

  /** Calculator bean */
  private CalculatorBean calculatorBean;

  /** Broker, used to exposed menubar items */
  private FeatureBroker broker;

  /** Module's primary feature */
  private ComponentFeature calculatorPanelFeature;

  /** Available on menu to force calculator to mod state */
  private BooleanFeature lockFeature;

  /** Available on moderator menu if lockFeature not selected */
  private BooleanFeature showMenuFeature;

  /** True if the system is frantically seeking in playback mode */
  private volatile boolean seeking;

  //------------------------------------------------------------------------------------------------
  /**
   * Construct this CalculatorModule.
   */
  @Inject
  public CalculatorModule()
  {
  }

  //------------------------------------------------------------------------------------------------
  @Inject
  protected void initVersionManager(ComponentRegistrar cr)
  {
    cr.registerComponent(this);
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Dependency Injection setter for the client provider instance.
   *
   * @param cp client provider instance
   */
  @Inject
  public void initClientProvider(ClientProvider cp)
  {
    clientProvider = cp;
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Dependency Injection setter for the broker.
   *
   * @param broker feature broker instance
   */
  @Inject
  public void initFeatureBroker(FeatureBroker broker)
  {
    this.broker = broker;
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Dependency Injection setter for the calculator bean provider.
   *
   * @param provider calculator bean provider
   */
  @Inject
  public void initCalculatorBeanProvider(Provider<CalculatorBean> provider)
  {
    beanProvider = provider;
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Dependency Injection setter for the internationalization handler.
   *
   * @param i18n internationalization handler instance
   */
  @Inject
  public void initI18n(I18n i18n)
  {
    this.i18n = i18n;
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Dependency Injection setter for IMPS provider
   *
   * @param imps the IMPS provider instance.
   */
  @Inject
  public void initImps(Imps imps)
  {
    this.imps = imps;
  }

  //------------------------------------------------------------------------------------------------
  /**
   * The module's unique, non-translatable name (can also be thought of as module "id").
   *
   * @return the name of this module
   */
  @Override
  public String getNameOfModule()
  {
    return MODULE_NAME;
  }

  //------------------------------------------------------------------------------------------------
  /**
   * The module's translatable name.
   *
   * @return the translated module display name
   */
  public String getDisplayNameOfModule()
  {
    return i18n.getString(StringsProperties.CALCULATORMODULE_TITLE);
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Returns the icon to be used for the module's menu item.
   *
   * @return Icon to be used on menu items and buttons if no direct access item given
   */
  public Icon getModuleIcon()
  {
    return i18n.getIcon("CalculatorModule.accessIcon");
  }

  //------------------------------------------------------------------------------------------------
  // ItemListener Interface
  //------------------------------------------------------------------------------------------------
  /**
   * Handles the changing of the calculator's visible state.
   *
   * @param e the item whose state changed
   */
  public void itemStateChanged(ItemEvent e)
  {
    // Any state change other than SELECTED, including DESELECTED, hides the calculator.
    boolean show = e.getStateChange() == ItemEvent.SELECTED;
    changeState(show);
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Tells the calculator to hide or show as requested.
   *
   * @param show true if the calculator should be shown, false otherwise
   */
  private void changeState(boolean show)
  {
    Chair chair = ChairProtocol.getChair(clientProvider.get());

    // A missing property counts as hidden.
    boolean visible = clients.getProperty("calculatorVisible", false);

    // The shared request is honoured only when the local show menu is checked. In every other case
    // show is forced to false, so the value saved below matches what this client actually
    // displays.
    if (show && showMenuFeature.getValue()) {
      broker.addFeature(calculatorPanelFeature);
    } else {
      show = false;
      broker.removeFeature(calculatorPanelFeature);
    }

    // The Chair has changed the state of the calculator, and is saving it
    // as the state for any new joiners
    if (chair.isMe() && (show != visible)) {
      clients.setProperty("calculatorVisible", show);
    }
  }

  //------------------------------------------------------------------------------------------------
  // PropertyChangeListener Interface
  //------------------------------------------------------------------------------------------------
  /**
   * Handles property changes.
   *
   * @param e the PropertyChangeEvent being processed
   */
  public void propertyChange(PropertyChangeEvent e)
  {
    String nm = e.getPropertyName();

    // React to lock, visibility or chair changes once the bean exists
    if (calculatorBean != null
        && (nm.equals("calculatorLocked")
        || nm.equals("calculatorVisible")
        || nm.equals("chair"))) {
      // Missing lock or visibility properties count as false.
      boolean locked = clients.getProperty("calculatorLocked", false);
      boolean visible = clients.getProperty("calculatorVisible", false);
      boolean chair = ChairProtocol.getChair(clientProvider.get()).isMe();

      if (locked) {
        // If the show menu state does not match the shared visibility and we
        // are not seeking, sync the menu and show or hide the calculator
        if (showMenuFeature.getValue().booleanValue() != visible && !seeking) {
          // The menu value is synced before changeState runs, because changeState reads
          // showMenuFeature's value and would otherwise hide the calculator when visible is true.
          showMenuFeature.setValue(visible);
          changeState(visible);
        }

        lockFeature.setValue(true);
      } else {
        lockFeature.setValue(false);
      }
      // The show menu stays usable while unlocked. The chair can always use it, so a lock only
      // restricts the other clients.
      showMenuFeature.setEnabled((!locked || chair));
      // The lock menu item is offered only to the chair and is withdrawn when chair status moves
      // elsewhere.
      if (chair) {
        broker.addFeature(lockFeature);
      } else {
        broker.removeFeature(lockFeature);
      }
    }
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Allows this module to prevent unceremonious bouncings. Used as part of shutdown operation. If
   * any module returns false, the operation will abort cleanly and the user should be notified.
   *
   * @return false to prevent this module from closing.
   */
  public boolean requestClose()
  {
    // if the button is disabled then the access to change the calculator
    // state is disabled
    if (showMenuFeature.isEnabled()) {
      changeState(false);
      return true;
    }

    return false;
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Creates the show, lock and calculator panel features.
   */
  private void createFeatures()
  {
    showMenuFeature =
        broker.createBooleanFeature(this, "/calculator/showMenu",
                                    true, false, i18n
                                        .getString(StringsProperties.CALCULATORMODULE_SHOWMENU),
                                    null);
    // The true and false texts are the same string, so the menu label does not change with the
    // check state.
    showMenuFeature.
        setTrueText(i18n.getString(StringsProperties.CALCULATORMODULE_SHOWMENU));
    showMenuFeature.
        setFalseText(i18n.getString(StringsProperties.CALCULATORMODULE_SHOWMENU));

    showMenuFeature.addValueChangeListener(new MetaDataListener()
    {
      public void metaDataChanged(MetaDataEvent event)
      {
        // The listener always passes true, but changeState only shows the calculator while
        // showMenuFeature's value is true, so the panel ends up following the menu check box
        // whichever way it changed.
        changeState(true);
      }
    });

    broker.addFeature(showMenuFeature);

    // The moderator label comes from clients, so attach must have run before setupUI calls
    // createFeatures.
    lockFeature = broker.createBooleanFeature(this, "/calculator/lock",
                                              true, false,
                                              i18n.getString(
                                                  StringsProperties.CALCULATORBEAN_FOLLOWMODERATOR,
                                                  new Object[] {
                                                      LabelProps.get(clients, "Label.Moderator")
                                                  }),
                                              null);
    lockFeature.setTrueText(
        i18n.getString(StringsProperties.CALCULATORBEAN_FOLLOWMODERATOR,
                       new Object[] {LabelProps.get(clients, "Label.Moderator")}));
    lockFeature.setFalseText(
        i18n.getString(StringsProperties.CALCULATORBEAN_FOLLOWMODERATOR,
                       new Object[] {LabelProps.get(clients, "Label.Moderator")}));

    lockFeature.addValueChangeListener(new MetaDataListener()
    {
      public void metaDataChanged(MetaDataEvent ev)
      {
        // The new value is read through toString, so either a Boolean or a String value is
        // accepted.
        boolean newValue = Boolean.parseBoolean(ev.getNewValue().toString());
        calculatorBean.lock_itemStateChanged(newValue);
      }
    });

    // The component provider hands out the bean created in attach, so the panel always shows that
    // one instance.
    calculatorPanelFeature =
        broker.createComponentFeature(this, "/calculator/calculatorPanel", new ComponentProvider()
        {
          public Component get(ComponentFeature feature)
          {
            return calculatorBean;
          }
        }, i18n.getString(StringsProperties.CALCULATORMODULE_TITLE),
                                      i18n.getString(StringsProperties.CALCULATORMODULE_TITLE));
  }

  //------------------------------------------------------------------------------------------------
  /**
   * This method is called to allow the module to start any services that may run when the module is
   * not made visible.
   */
  @Override
  public void start()
  {
  }

  //------------------------------------------------------------------------------------------------
  /**
   * This method is called to allow the module to interact with other modules which have already been
   * started. Registers property listeners and creates the calculator bean.
   */
  @Override
  public void attach()
  {
    // The client list is captured here and used by the property listeners, changeState,
    // createFeatures and setLinearity, so this must happen before any of them.
    clients = clientProvider.get().getClientList();

    clients.addPropertyChangeListener("calculatorLocked", this);
    clients.addPropertyChangeListener("calculatorVisible", this);
    clients.addPropertyChangeListener("chair", this);

    // The bean is created before the features, so the panel provider and the lock listener have a
    // bean to work with.
    calculatorBean = beanProvider.get();
    calculatorBean.setClient();

    // If the Session contains a PlaybackTimeAPI, listen for playback
    // linearity changes.
    PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
    if (playbackTimeApi != null) {
      playbackTimeApi.addPlaybackTimeListener(this);
    }
  }

  //------------------------------------------------------------------------------------------------
  /**
   * This method is called to allow the module to construct menu items or perform any processing
   * that relies on other modules having been started.
   */
  @Override
  public void setupUI()
  {
    createFeatures();
  }

  //------------------------------------------------------------------------------------------------
  @Override
  public void cleanupUI()
  {
  }

  //------------------------------------------------------------------------------------------------
  /**
   * This method is invoked when the module is detached. Remove listeners.
   */
  @Override
  public void detach()
  {
    // The same lookup is done as in attach, so the listener is removed from the API it was added
    // to.
    PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
    if (playbackTimeApi != null) {
      playbackTimeApi.removePlaybackTimeListener(this);
    }

    // The null check covers a detach that happens without a prior attach, when no listeners were
    // registered.
    if (clients != null) {
      clients.removePropertyChangeListener("calculatorLocked", this);
      clients.removePropertyChangeListener("calculatorVisible", this);
      clients.removePropertyChangeListener("chair", this);
    }
  }

  //------------------------------------------------------------------------------------------------
  @Override
  public void stop()
  {
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Notification that our playback mode has changed. Tracks whether playback is in the {@link
   * PlaybackTimeListener.Linearity#SEEKING} mode.
   *
   * @param spd the {@link PlaybackTimeListener.Linearity} to transition to.
   */
  public void setLinearity(PlaybackTimeListener.Linearity spd)
  {
    // Any linearity other than SEEKING ends seeking. The menu is then brought in line with the
    // stored visibility, but only while the calculator is locked.
    seeking = spd == PlaybackTimeListener.Linearity.SEEKING;
    if (!seeking) {
      // Once seeking has finished, force the calculator menu to be in sync with
      // the calculatorVisible property if the calculator is locked.
      boolean locked = clients.getProperty("calculatorLocked", false);
      boolean visible = clients.getProperty("calculatorVisible", false);
      if (locked) {
        showMenuFeature.setValue(visible);
      }
    }
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Called when the client wants the session to start over.
   */
  public void resetSession()
  {
    // Clearing the menu value turns the show request off for a restarted session.
    showMenuFeature.setValue(false);
  }
}
