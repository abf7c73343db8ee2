package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.imps.AuxiliaryControllerAPI;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.DisabledIcon;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.VersionManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * AppShareModule wraps the <code>AppShareBean</code> and binds it to a specific
 * <code>Client</code> and <code>Frame</code>, providing the tools, menus and
 * popup items which drive application sharing.
 */

public final class AppShareModule extends ModuleAdapter
      implements PropertyChangeListener, ItemListener, ParticipantSelectionListener,
      ActionListener
{
   // ----------------------------------------------------------------------------
   // CLASS VARIABLES
   // ----------------------------------------------------------------------------

   //
   /**
    * The key for the hotkey which takes control of the remote host
    */

   public static final String REVOKE_KEY = "revokeHotKey";
   //
   /**
    * The key of the hotkey  which terminates sharing
    */

   public static final String STOP_KEY = "stopHostingHotKey";
   //
   /**
    * The key for the hotkey  which takes a snapshot of the host
    */

   public static final String SNAP_KEY = "snap2WbdKey";

   /**
    * An obsolete key for the hot key which terminates application sharing
    */

   static final String OLD_STOP_KEY = "stopHotKey";
   //
   /**
    * An obsolete key for the hot key which take a snapshot
    */

   static final String OLD_SNAP_KEY = "snapImageKey";
   //
   /**
    * The key for the scaling property
    */

   private static final String SCALE_TO_FIT_PREF = ".scaleToFit";
   //
   /**
    * The default value for scaling to fit (false).
    */

   private static final boolean SCALE_TO_FIT_DEFAULT = false;
   //
   /**
    * The time in ms to wait when queuing a task
    */

   private static final long PRESENTATION_GRACE = 500;

   // ----------------------------------------------------------------------------
   // INSTANCE VARIABLES
   // ----------------------------------------------------------------------------

   //
   /**
    * i18n for the module
    */

   private I18n i18n = new I18n(this);
   //
   /**
    * The on icon for hosting
    */

   private ImageIcon hostOnIcon = i18n.getIcon("AppShareModule.hostOnIcon");
   //
   /**
    * The off icon for hosting
    */

   private ImageIcon hostOffIcon = i18n.getIcon("AppShareModule.hostOffIcon");
   //
   /**
    * The limited mode on icon for hosting
    */

   private ImageIcon ltdHostOnIcon = i18n.getIcon("AppShareModule.ltdHostOnIcon");
   //
   /**
    * The limited mode off icon for hosting
    */

   private ImageIcon ltdHostOffIcon = i18n.getIcon("AppShareModule.ltdHostOffIcon");
   //
   /**
    * The on icon for paused
    */

   private ImageIcon pauseOnIcon = i18n.getIcon("AppShareModule.pauseOnIcon");
   //
   /**
    * The off icon for paused
    */

   private ImageIcon pauseOffIcon = i18n.getIcon("AppShareModule.pauseOffIcon");
   //
   /**
    * The disable icon for request control
    */

   private ImageIcon reqCtrlDisableIcon = i18n.
         getIcon("AppShareModule.requestCtlDisabledIcon16");
   //
   /**
    * The off icon for request control
    */

   private ImageIcon reqCtrlIcon = i18n.
         getIcon("AppShareModule.requestCtlIcon");
   //
   /**
    * The UI host button
    */

   private JToggleButton hostTool = new JToggleButton(hostOffIcon);
   //
   /**
    * The UI Pause button
    */

   private JToggleButton pauseTool = new JToggleButton(pauseOffIcon);
   //
   /**
    * The UI Release tool
    */

   private JButton releaseTool = new JButton(i18n.getIcon("AppShareModule.releaseIcon"));
   //
   /**
    * Button to go to the auxiliary window
    */

   private JButton toAuxTool = new JButton(i18n.getIcon("AppShareModule.toAuxIcon"));
   //
   /**
    * The check box menu item for hosting
    */

   private JCheckBoxMenuItem hostMenu = new CCheckBoxMenuItem();
   //
   /**
    * The check box menu item for pause
    */

   private JCheckBoxMenuItem pauseMenu = new CCheckBoxMenuItem();
   //
   /**
    * The separator for the pause menu item
    */

   private JSeparator pauseSep = new JSeparator();
   //
   /**
    * The separator for the remote start menu
    */

   private JSeparator rmtStartSep = new JSeparator();
   //
   /**
    * The menu item for the remote start
    */

   private JMenuItem rmtStartMenu = new CMenuItem();
   //
   /**
    * The menu item for the remote control
    */

   private JMenuItem rmtCtlMenu = new CMenuItem();
   //
   /**
    * The menu item to give control
    */

   private JMenuItem giveCtlMenu = new CMenuItem();
   //
   /**
    * The menu item for the take remote control function
    */

   private JMenuItem takeCtlMenu = new CMenuItem();
   //
   /**
    * The menu item for the release control function
    */

   private JMenuItem releaseCtlMenu = new CMenuItem();
   //
   /**
    * Separator for the control menu items
    */

   private JSeparator ctlMenuSep = new JSeparator();
   //
   /**
    * The remote start item for the popup menu
    */

   private JMenuItem rmtStartPopup = new CMenuItem();
   //
   /**
    * The popup menu item for stop
    */

   private JMenuItem rmtStopPopup = new CMenuItem();
   //
   /**
    * The menu item for control
    */

   private JMenuItem rmtCtlPopup = new CMenuItem();
   //
   /**
    * The  give control menu item
    */

   private JMenuItem giveCtlPopup = new CMenuItem();
   //
   /**
    * The take control menu item
    */

   private JMenuItem takeCtlPopup = new CMenuItem();
   //
   /**
    * The release control item
    */

   private JMenuItem releaseCtlPopup = new CMenuItem();
   //
   /**
    * The window menu that brings the module window to the front
    */

   private JMenuItem winMenu = new CMenuItem();
   //
   /**
    * The check box menu item for scale to fit
    */

   private JCheckBoxMenuItem scaleToFit =
         new CCheckBoxMenuItem(i18n.getString(StringsProperties.APPSHAREMODULE_SCALETOFIT));
   //
   /**
    * The scale button
    */

   private JToggleButton scaleBtn = new JToggleButton(i18n.getIcon("AppShareModule.scalingOffIcon"));
   //
   /**
    * The Request Control button
    */

   private JToggleButton reqCtlBtn = new JToggleButton(i18n.getIcon("AppShareModule.requestCtlIcon"));
   //
   /**
    * The frame which is the parent of us and our children
    */

   private Frame top = null;
   //
   /**
    * The roster column for application sharing
    */

   private com.dormelio.groupware.appshare.module.AppShareColumn column = null;
   //
   /**
    * The bean to be configured
    */

   private com.dormelio.groupware.appshare.module.AppShareBean appBean = null;
   //
   /**
    * The configuring client.
    */

   private com.dormelio.jinx.Client client = null;
   //
   /**
    * The client list from the client
    */

   private com.dormelio.jinx.ClientList clients = null;
   //
   /**
    * The current selection (may be null)
    */

   private ParticipantSelector sel = null;
   //
   /**
    * For anti recursion
    */

   private volatile boolean recursive = false;
   //
   /**
    * True if the presentable pending
    */

   private boolean presentablePending = false;
   //
   /**
    * Task for later swing invocation.
    */

   private final class RunnableUILater implements Runnable{
      public void run(){
         updateUISwing();
      }
   }

   /**
    * One shared task instance is reused for every UI update request.
    */
   private final Runnable updateUITask=new RunnableUILater();

   //
   /**
    * The presentation api
    */

   PresentationModeAPI presentationAPI = null;
   //
   /**
    * The presentation listener
    */

   ChangeListener presentationListener = null;

   //
   /**
    * Options panel.
    */

   private HostingOptionsPrefsPanel hostingOptionsPrefsPanel = null;
   //
   /**
    * The auxiliary controller API
    */

   private AuxiliaryControllerAPI auxapi = (AuxiliaryControllerAPI)
         Imps.findBest(AuxiliaryControllerAPI.class);
   //
   /**
    * Request extra privileges menu item
    */

   private Component requestExtraPrivilegesMenuItem = null;

   //
   /**
    * Release extra privileges menu item
    */

   private Component releaseExtraPrivilegesMenuItem = null;

   // ----------------------------------------------------------------------------
   // CONSTRUCTORS
   // ----------------------------------------------------------------------------

   /**
    * Create an unconfigured AppShare module
    */

   public AppShareModule()
   {
      super("ApplicationSharing");

      VersionManager.getInstance().registerComponent(this);

      registerSelectionListener(this);
      if(AttendeeService.isEchoingData())
         registerModuleType(6);
      else
         registerModuleType(3);
      registerTitleAndMnemonic(i18n.getString(StringsProperties.APPSHAREMODULE_TITLE));
      registerIcon(i18n.getIcon("AppShareModule.icon"));


      /**
       * When presentation changes make sure that the module UI
       * is up to date
       */

      presentationListener = new ChangeListener(){
         public void stateChanged(ChangeEvent ev)
         {
            if(AppShareDebug.PRESENT.show())
               Debug.message(this, "stateChanged", "origin=" + ev.getSource());

            updateUI();
         }

      };

   }

   /**
    * Return an array of the command classes which are handled by this module.
    *
    * @return array of command classes
    */

   public Class[] getCommandClasses()
   {
      return new Class[]{com.dormelio.groupware.appshare.module.StopSharingCmd.class,
                         com.dormelio.groupware.appshare.module.PauseSharingCmd.class,
                         com.dormelio.groupware.appshare.module.ResumeSharingCmd.class,
                         com.dormelio.groupware.appshare.module.ShareApplicationCmd.class,
                         com.dormelio.groupware.appshare.module.ShareScreenCmd.class,
                         com.dormelio.groupware.appshare.module.ShareScreenRegionCmd.class};
   }

   /**
    * Get a desktop layout hint for this module.
    *
    * @param which the hint desired
    * @return the hint object for the <code>which</code> value
    */

   public Object getLayoutHint(int which)
   {
      if(which == 5)
         return Boolean.FALSE;
      else if(which == 1)
         return Boolean.FALSE;
      else if(which == 12)
         return Boolean.FALSE;
      else if(which == 15)
         return Boolean.TRUE;
      else
      {
         return super.getLayoutHint(which);
      }
   }

   /**
    * Returns true if the module is displaying the AppShare feed.
    *
    * @return true if the feed user interface is present, false otherwise.
    */

   public boolean isContentVisible()
   {
      if(appBean == null)
         return false;
      else
         return appBean.isViewing();
   }

   // ----------------------------------------------------------------------------
   // BEAN METHODS
   // ----------------------------------------------------------------------------
   private volatile boolean presentPending = false;

   //
   /**
    * Prepare the module to be presented. Returns false if the module is in a
    * state in which it cannot be presented. If hosting, the user is asked
    * whether hosting may be stopped first; the stop is then queued.
    *
    * @return true if it is possible for this module to be presented.
    */

   public boolean prepareToPresent()
   {
      // Viewing always blocks presentation. When hosting, the user must agree to stop first; the
      // stop is then queued and the method returns true before hosting has actually ended.
      if(appBean == null)
         return false;
      else if(appBean.isViewing())
         return false;
      else if(!presentPending && appBean.isHosting())
      {
         // Must stop sharing before we can present - ask the user if we can shutdown

         String title = i18n.getString(StringsProperties.APPSHAREMODULE_QUERYSTOPTITLE);
         String msg = i18n.getString(StringsProperties.APPSHAREMODULE_QUERYSTOP);

         int choice = ModalDialog.showConfirmDialog(appBean, msg, title,
               JOptionPane.YES_NO_OPTION);

         if(choice != JOptionPane.YES_OPTION)
            return false;

         Runnable r = new Runnable(){
            public void run()
            {
               try
               {
                  appBean.stopHosting(0);
               }
               finally
               {
                  // Reset in finally so a failing stopHosting still lets the next call ask the
                  // user.
                  presentPending = false;
               }
            }
         };

         // Set before queueing so a second call while the stop is still queued returns true
         // without asking again.
         presentPending = true;

         appBean.queueAction(r, true, true);
      }
      return true;
   }

   /**
    * Get the auxiliary API
    *
    * @return the aux api
    */

   AuxiliaryControllerAPI getAuxAPI()
   {
      return auxapi;
   }

   /**
    * Get the presentation api
    *
    * @return the presentation
    */

   PresentationModeAPI getPresentationAPI()
   {
      return presentationAPI;
   }

   /**
    * Register the revoke hot key for AppShare control
    */

   public void registerRevokeKey()
   {
      // Registered only once; later calls keep the existing key and action.
      if(getRevokeKey() == null)
      {
         Runnable revokeAction = new Runnable(){
            public void run()
            {
               // The bean is cleared on unconfigure, so the action does nothing after that.
               if(appBean != null)
                  appBean.takeControl();
            }
         };

         registerHotKey(REVOKE_KEY, i18n.getString(StringsProperties.APPSHAREMODULE_REVOKEHOTKEYDESC),
               revokeAction, 32, 2);
      }
   }

   /**
    * Return the revoke hot key
    *
    * @return the revoke key
    */

   public HotKey getRevokeKey()
   {
      return getHotKey(REVOKE_KEY);
   }

   /**
    * Register the stop key for the module
    */

   public void registerStopKey()
   {
      Runnable stopAction = new Runnable(){
         public void run()
         {
            if(appBean != null)
            {
               // Stops local hosting or an area selection if either is active; otherwise asks the
               // remote host to stop.
               if(appBean.isHosting() || appBean.isSelecting())
                  appBean.stop();
               else
                  appBean.sendRemoteStop();

               updateUI();
            }
         }
      };

      if(getStopKey() == null)
      {
         registerHotKey(STOP_KEY, i18n.getString(StringsProperties.APPSHAREMODULE_STOPHOTKEYDESC),
               stopAction, 35, 2);
      }
   }

   /**
    * Accessor for the stop key
    *
    * @return the stop key
    */

   public HotKey getStopKey()
   {
      return getHotKey(STOP_KEY);
   }

   /**
    * Register the snapshot key for the module
    */

   public void registerSnapKey()
   {
      Runnable snapAction = new Runnable(){
         public void run()
         {
            // The snapshot is always taken on the event thread, whichever thread fires the hot
            // key.
            Debug.swingInvokeLater(new Runnable(){

               public void run()
               {
                  if(appBean != null)
                     appBean.snapImage();
               }

            });
         }
      };

      if(getSnapKey() == null)
      {
         int dftKey = 154;
         // Platform 2 gets a different default key code than the others.
         if(Platform.getPlatform() == 2)
         {
            dftKey = 61440;
         }
         registerHotKey(SNAP_KEY, i18n.getString(StringsProperties.APPSHAREMODULE_SNAPHOTKEYDESC),
               snapAction, dftKey, 2);
      }
   }

   /**
    * Accessor for the snap key
    *
    * @return the snap key if it exists
    */

   public HotKey getSnapKey()
   {
      return getHotKey(SNAP_KEY);
   }

   public Frame getTopFrame(){
      return top;
   }


   /**
    * Configuration without a client is not supported.
    *
    * @throws ModuleInapplicableException always thrown since configurationless
    *                                     configuration is invalid
    */

   public void configure()
         throws ModuleInapplicableException
   {
      throw new ModuleInapplicableException("The AppShare module is only relevant when " +
            "online.");
   }

   /**
    * Configure ourself within the context of a <code>Client</code> object and
    * bind ourself to a frame object (most probably the top frame)
    *
    * @param theClient the client object which will be bound to
    * @param top       the frame within which we should center our GUI
    */

   public void configure(Client theClient, Frame top)
   {
      this.top = top;
      this.client = theClient;
      this.clients = client.getClientList();
      presentationAPI = (PresentationModeAPI)Imps.findBest(PresentationModeAPI.class);
      if(presentationAPI != null)
         presentationAPI.addPresentationStateListener(presentationListener);

      column = new com.dormelio.groupware.appshare.module.AppShareColumn();
      registerUserInfoColumn(column, false);

      hostTool.setSelectedIcon(hostOnIcon);
      pauseTool.setSelectedIcon(pauseOnIcon);
      scaleBtn.setSelectedIcon(i18n.getIcon("AppShareModule.scalingOnIcon"));
      scaleBtn.setToolTipText(i18n.getString(StringsProperties.APPSHAREMODULE_SCALETIP));
      reqCtlBtn.setDisabledIcon(DisabledIcon.
            getDisabledIcon(i18n.getIcon("AppShareModule.requestCtlIcon"), reqCtlBtn));
      reqCtlBtn.setToolTipText(i18n.
            getString(StringsProperties.APPSHAREMODULE_REQUESTCONTROLTIP));

      hostMenu.setText(i18n.getString(StringsProperties.APPSHAREMODULE_HOSTMENUTEXT));
      pauseMenu.setText(i18n.getString(StringsProperties.APPSHAREMODULE_PAUSEMENUTEXT));
      rmtStartMenu.
            setText(i18n.getString(StringsProperties.APPSHAREMODULE_RMTSTARTMENUTEXT));
      rmtCtlMenu.
            setText(i18n.getString(StringsProperties.APPSHAREMODULE_RMTCONTROLMENUTEXT));
      giveCtlMenu.
            setText(i18n.getString(StringsProperties.APPSHAREMODULE_GIVECTLMENUTEXT));
      takeCtlMenu.
            setText(i18n.getString(StringsProperties.APPSHAREMODULE_TAKECTLMENUTEXT));
      releaseCtlMenu
            .setText(i18n.
                  getString(StringsProperties.APPSHAREMODULE_RELEASECTLMENUTEXT));


      rmtStartPopup.
            setText(i18n.getString(StringsProperties.APPSHAREMODULE_RMTSTARTPOPUPTEXT));
      rmtStopPopup.
            setText(i18n.getString(StringsProperties.APPSHAREMODULE_RMTSTOPPOPUPTEXT));
      rmtCtlPopup.
            setText(i18n.getString(StringsProperties.APPSHAREMODULE_RMTCONTROLPOPUPTEXT));
      giveCtlPopup.
            setText(i18n.getString(StringsProperties.APPSHAREMODULE_GIVECTLPOPUPTEXT));
      takeCtlPopup.
            setText(i18n.getString(StringsProperties.APPSHAREMODULE_TAKECTLPOPUPTEXT));
      releaseCtlPopup
            .setText(i18n.
                  getString(StringsProperties.APPSHAREMODULE_RELEASECTLPOPUPTEXT));

      winMenu.
            setText(i18n.getString(StringsProperties.APPSHAREMODULE_WINDOWMENUTEXT));

      hostTool.addItemListener(this);
      hostMenu.addItemListener(this);
      pauseTool.addItemListener(this);
      pauseMenu.addItemListener(this);
      releaseTool.addActionListener(this);
      toAuxTool.addActionListener(this);

      rmtStartMenu.addActionListener(this);
      rmtCtlMenu.addActionListener(this);
      giveCtlMenu.addActionListener(this);
      takeCtlMenu.addActionListener(this);
      releaseCtlMenu.addActionListener(this);

      rmtStartPopup.addActionListener(this);
      rmtStopPopup.addActionListener(this);
      rmtCtlPopup.addActionListener(this);
      giveCtlPopup.addActionListener(this);
      takeCtlPopup.addActionListener(this);
      releaseCtlPopup.addActionListener(this);

      scaleToFit.addActionListener(this);
      scaleBtn.addActionListener(this);
      reqCtlBtn.addActionListener(this);
      winMenu.addActionListener(this);

      hostTool.setPreferredSize(new Dimension(28, 28));
      pauseTool.setPreferredSize(new Dimension(28, 28));
      releaseTool.setPreferredSize(new Dimension(28, 28));
      toAuxTool.setPreferredSize(new Dimension(28, 28));

      toAuxTool.
            setToolTipText(i18n.getString(StringsProperties.APPSHAREMODULE_TOAUXCONTIP));

      scaleBtn.addChangeListener(new ChangeListener(){
         public void stateChanged(ChangeEvent e)
         {
            String tip = null;
            if(scaleBtn.isSelected())
            {
               tip = i18n.
                     getString(StringsProperties.APPSHAREBEAN_STATUSBAR_SCALINGONTIP);
            } else
            {
               tip = i18n.getString(StringsProperties.APPSHAREBEAN_STATUSBAR_SCALINGOFFTIP);
            }

            scaleBtn.setToolTipText(tip);
         }
      });

      reqCtlBtn.addChangeListener(new ChangeListener(){
         public void stateChanged(ChangeEvent ev)
         {
            String tip = null;
            if(reqCtlBtn.isSelected())
            {
               reqCtlBtn.setIcon(reqCtrlDisableIcon);
               tip = i18n.getString(StringsProperties.APPSHAREMODULE_STATUSBAR_RELEASETOOLTIP);
            } else
            {
               reqCtlBtn.setIcon(reqCtrlIcon);
               tip = i18n.getString(StringsProperties.APPSHAREBEAN_STATUSBAR_REQCONTROLTIP);
            }
            reqCtlBtn.setToolTipText(tip);
         }
      });

      hostingOptionsPrefsPanel = new HostingOptionsPrefsPanel(this, i18n);

      registerInterfaceItem(7,
                            3,
                            hostingOptionsPrefsPanel
      );
      registerInterfaceItem(7,
                            3,
                            new SimulatedKeysPrefsPanel(this, i18n)
      );

      registerInterfaceItem(7,
                            3,
                            new FilteredKeysPrefsPanel(this, i18n)
      );

      registerInterfaceItem(7,
                            3,
                            new RemoteControlPrefsPanel(this, i18n)
      );

      // Register with the client to make sure that all properties
      // We are concerned with are updated

      clients.addPropertyChangeListener("chair", this);
      // Listeners are registered before the bean exists. Events arriving in between reach
      // updateUISwing, which returns while appBean is null.
      clients.addClientPropertyChangeListener("AppShare.access", this);
      clients.addClientPropertyChangeListener("AppShare.host", this);
      clients.addPropertyChangeListener("AppShare.enabled", this);

      appBean = new com.dormelio.groupware.appshare.module.AppShareBean();
      appBean.setClient(client);
      appBean.setModule(this);
      appBean.setAppFrame(top);
      // Initial scaling comes from the menu item state; loadPreferences applies the stored choice.
      appBean.setScaling(scaleToFit.getState());
      // Starts at quality 2, the same default loadPreferences uses.
      appBean.setColorCompression(2);

      appBean.addPropertyChangeListener("state", this);
      appBean.addPropertyChangeListener("size", this);
      appBean.addPropertyChangeListener("scale", this);
      appBean.addPropertyChangeListener("remoteStarter", this);
      // The bean is set only after all of its listeners are attached.
      setBean(appBean);

   }

   /**
    * Set the image quality
    *
    * @param q the quality level from 0 to 4 inclusive
    */

   public void setQuality(int q)
   {
      // Valid levels are 0 to 4 inclusive. Anything else throws before the bean is touched.
      if(q < 0 || q > 4)
         throw new IllegalArgumentException("Invalid image quality level: " + q);
      appBean.setColorCompression(q);
   }

   /**
    * Start the component
    */

   public void start()
   {
      // Edition options are optional. Null leaves the current panel, limit and auto-present
      // settings unchanged.
      Boolean suppressOpts = (Boolean)
            app.getEditionOption("appShare.suppressHostingOpts");
      if(suppressOpts != null && suppressOpts.booleanValue())
      {
         app.removeInterfaceItem(this,
                                 7,
                                 3,
                                 hostingOptionsPrefsPanel);
      }
      Integer limit = (Integer)app.getEditionOption("appShare.capabilityLimit");
      if(limit != null)
      {
         appBean.setCapabilityLimit(limit.intValue());
      }
      Boolean autoPresent = (Boolean)app.getEditionOption("appShare.autoPresent");
      if(autoPresent != null)
      {
         appBean.setAutoPresent(autoPresent.booleanValue());
      }

   }

   /**
    * Stop the module
    */

   public void stop()
   {
      if(appBean != null)
         appBean.stop();
   }

   /**
    * Unconfigure ourself. The presentation listener is detached and the bean
    * released. Note that the GUI bits are <em>not</em> removed.
    */

   public void unconfigure()
   {
      // The listener is detached and presentability withdrawn before the API reference is dropped,
      // because the grace task also checks that reference for null.
      if(presentationAPI != null)
      {
         presentationAPI.removePresentationStateListener(presentationListener);
         presentationAPI.setPresentable(this, false);
         presentationAPI = null;
      }

      if(appBean != null)
      {
         // The field is cleared before setBean(null). The hot key actions and updateUISwing test
         // it for null.
         appBean = null;
         setBean(null);
      }
   }

   /**
    * Overrides superclass to adjust player display
    */

   public void setNonLinear(boolean nl)
   {
      if(appBean != null)
         appBean.setNonLinear(nl);

      super.setNonLinear(nl);
   }

   // ----------------------------------------------------------------------------
   // PROPERTY CHANGE LISTENER IMPLEMENTATION
   // ----------------------------------------------------------------------------

   /**
    * Update the UI when the state of the bean changes or it has been sized
    */

   public void propertyChange(PropertyChangeEvent e)
   {

      if(e.getPropertyName().equals("size"))
      {
         Dimension siz = (Dimension)e.getNewValue();
         // A zero or negative width or height counts as empty. For example, 0x600 hides the
         // module, and 800x600 shows it and requests that size.
         boolean empty = siz.width <= 0 || siz.height <= 0;

         if(empty && this.isVisible())
         {
            this.setVisible(false);
         }
         else if(!empty)
         {
            // Change the size

            boolean presentingOther = false;
            boolean presentingMe = false;

            if(presentationAPI != null && presentationAPI.isPresenting())
            {
               presentingOther = (presentationAPI.getPresentedModule() != this);
               presentingMe = !presentingOther;
            }

            if(AppShareDebug.SIZE.show())
               Debug.message(this, "propertyChange", "size=" + siz);

            // While this module is the one being presented it stays hidden, but the new size is
            // still requested below.
            if(presentingMe)
            {
               // Do nothing - module is hidden

            }
            else
            {
               if(!this.isVisible())
                  this.setVisible(true);
            }

            app.requestSize(this, siz, true, appBean);
         }

         // Always queued with swingInvokeLater, not routed through updateUI. This way it runs
         // after the size request above, and it also runs when app is null.
         Debug.swingInvokeLater(updateUITask);
      } else
      {
         // Every other watched property, from the client list or the bean, just refreshes the
         // controls.
         updateUI();
      }

   }

   /**
    * Report the current state of scaling and the view size. Alter the state of
    * the "scale to fit" menu item on the module menu bar.
    *
    * @param scaling the current scaling state.
    */

   public void reportScalingState(boolean scaling)
   {
      // setSelected fires no action events, so these calls never write the scaling preference.
      scaleToFit.setSelected(scaling);
      scaleBtn.setSelected(scaling);
      if(app != null)
      {
         if(scaling)
         {
            app.setModuleDisplayAnnotation(this, i18n.getString(StringsProperties.APPSHAREMODULE_SCALEDANNO,
                  new Object[]{"" + appBean.getScalePercent()}));
         } else
         {
            app.setModuleDisplayAnnotation(this, "");
         }
      }
   }

   /**
    * Updates state user interface controls in the window header and the main
    * menu.
    */

   public void updateUI()
   {
      // Does nothing until the module is attached to app. Otherwise the update runs on the event
      // dispatch thread.
      if(app == null)
         return;

      // Ensure that the rest is done on the event dispatching thread

      Debug.swingInvokeOnEventThread(updateUITask);
   }

   /**
    * Swing version of updateUI
    */

   private void updateUISwing()
   {
      try
      {
         // Raise the guard before anything below can call setSelected on the host or pause
         // toggles. JToggleButton.setSelected fires item events, and without the flag enableItem's
         // own changes would reach itemStateChanged and start or stop hosting as if the user had
         // clicked.
         recursive = true;

         // Scaling is reported even when the UI is about to be torn down below.
         reportScalingState(appBean == null ? false : appBean.isScaling());

         // If extensions are no longer available remove the GUI elements

         if(!clients.isPropertyShared("AppShare.enabled"))
         {
            // When the session no longer shares AppShare.enabled, every item is removed, the size
            // request cleared, and the module and roster column hidden. The return skips the
            // element update.
            removeUI();

            app.requestSize(this, null, false);
            setVisible(false);

            if(isColumnVisible())
               setColumnVisible(false);

            if(AppShareDebug.UI.show())
               Debug.message(this, "updateUI", "AppShare.enabled is FALSE");

            return;
         }

         // If AppShare Bean is not initialized then don't do anything right now

         if(appBean == null)
            return;

         // Reached only with a configured bean and AppShare.enabled shared.
         updateUIElements();

      }
      finally
      {
         // Cleared in finally so the early returns above, or an exception, never leave user clicks
         // ignored.
         recursive = false;
      }
   }

   /**
    * Overrides module superclass to update views as needed when the module is shown
    * or hidden.
    */

   public boolean setVisible(boolean visible)
   {
      if(appBean != null)
         appBean.setFeedVisible(visible);

      return super.setVisible(visible);
   }

   // ----------------------------------------------------------------------------
   // INNER CLASSES
   // ----------------------------------------------------------------------------

   /**
    * Keep the information of the current status of the UI element.
    */

   class UIElementRec
   {
      int id = 0;
      boolean show = false;
      int where = 0;
      int type = 0;
      Component item = null;

      UIElementRec(boolean show, int where, int type, Component item)
      {
         this.show = show;
         this.where = where;
         this.type = type;
         this.item = item;
      }
   }

   /**
    * Array list of the notion of UI elements that should be visible
    * during this update
    */

   public class UIElementList extends ArrayList
   {
      /**
       * Save an item for later processing
       *
       * @param show  true if it should be committed to the UI
       * @param where the place of the item
       * @param type  the type of the item
       * @param item  the item
       */

      public void addItem(boolean show, int where, int type, Component item)
      {
         // Null items, such as bean menu items that do not exist, are dropped so the visibility
         // check and install never see them.
         if(item == null)
            return;

         add(new UIElementRec(show, where, type, item));
      }

      /**
       * Check the list of elements to see if any of them
       * have different visibilities from the current visibility.
       */

      boolean itemVisibilityChanged()
      {
         Iterator it = iterator();
         UIElementRec cur;

         while(it.hasNext())
         {
            cur = (UIElementRec)it.next();
            // Any single item whose wanted visibility differs from app's current state makes the
            // whole list count as changed.
            if(cur.show != app.isInterfaceItemVisible(AppShareModule.this, cur.item))
               return true;
         }

         return false;
      }

      /**
       * Commit the items to the UI
       */

      void installItems()
      {
         Iterator it = iterator();
         UIElementRec cur;

         while(it.hasNext())
         {
            cur = (UIElementRec)it.next();
            showItem(cur.show, cur.where, cur.type, cur.item);
         }
      }
   }


   private void updateUIElements()
   {
      Chair chair = ChairProtocol.getChair(clients);
      ClientInfo me = clients.getMyClient();

      // Without our own client info there is nothing to show

      if(me == null)
      {
         // Without our own client info no rule can be evaluated, so everything is removed.
         removeUI();
         return;
      }

      // NOTE: Because the host name registers async it may not be known
      // at the time for forming a title

      appBean.setHostName();
      short myGrp = me.getGroupID();
      int nSel = sel == null ? 0 : sel.getSelectedParticipantCount();
      com.dormelio.jinx.ClientInfo[] selected = null;
      boolean amSelected = false;
      boolean hostSelected = false;
      boolean controllerSelected = false;
      boolean accessSelected = false;
      boolean rmtStarterSelected = false;
      int ix;
      // Fallback address when there is no bean, used only in the remote starter comparison below.
      short rmtStartAddr = (appBean == null) ? (short)-32767 : appBean.getRemoteStarter();

      // Determine the legality (on a first cut) of remote start
      // Take the address of the telephony bridge into account

      TelephonyAPI telephony = (TelephonyAPI)Imps.findBest(TelephonyAPI.class);
      // Remote start is allowed outright when there is no telephony API. Otherwise it is allowed
      // only if some selected participant is not the bridge.
      boolean notBridge = telephony == null;

      if(nSel > 0)
      {
         selected = sel.getSelectedParticipants();
         for(ix = 0; selected != null && ix < selected.length; ix++)
         {
            com.dormelio.jinx.ClientInfo ci = selected[ix];
            // With a single selection, as canRemoteStart requires, this is true only when that
            // participant is not the bridge.
            notBridge |= (telephony != null && !telephony.isBridge(ci.getAddress()));
            if(ci.isMe())
               amSelected = true;
            if(ci.getGroupID() == myGrp)
            {
               // Counts only if our own entry has not yet appeared in the selection.
               if(ci.getAddress() == rmtStartAddr && !amSelected)
                  rmtStarterSelected = true;
               if(ci.getProperty("AppShare.host", false))
                  hostSelected = true;
               if(ci.getProperty("AppShare.control", false))
                  controllerSelected = true;

               // Overwritten on each pass, so it holds the value of the last selected participant
               // in our group. canRemoteStart only reads it when exactly one participant is
               // selected.
               accessSelected = ci.getProperty("AppShare.access", false);
            }
         }
      }

      // Determine various state info variables (some of which may get
      // overridden below)

      int state = (appBean == null) ? 0 : appBean.getState();

      boolean presentingOther = false;
      boolean presentingMe = false;
      boolean presentationEngaged = false;

      if(presentationAPI != null && presentationAPI.isPresenting())
      {
         presentingOther = (presentationAPI.getPresentedModule() != this);
         presentingMe = !presentingOther;
         presentationEngaged = presentationAPI.isPresentationEngaged();
      }

      boolean amChair = chair.isMe();
      boolean playback =
            appBean == null ? false : appBean.isPrerecorded();
      boolean access = me.getProperty("AppShare.access", false);
      boolean enabled = clients.getProperty("AppShare.enabled", false);
      boolean able =
            (appBean == null ? false : appBean.canHost());
      // Local hosting needs personal access, the session-wide enable, bean capability, and no
      // playback of a recording.
      boolean canHost = (access && enabled && able && !playback);
      boolean canHostRegion = canHost &&
            (appBean == null ? false : appBean.canHostRegions());
      boolean canHostApps = canHost &&
            (appBean == null ? false : appBean.canHostApps());

      boolean idle = (state == 1);
      boolean hosting =
            (appBean != null && appBean.isHosting() && !playback);
      // The non-short-circuit & still calls isShared when not hosting. The result equals that of
      // &&.
      boolean sharing = hosting & (
            (appBean == null ? false : appBean.isShared()));
      boolean viewing =
            (appBean == null ? false : appBean.isViewing());
      boolean controller = ((state == 3) && !playback);
      boolean isRemoteStarter = (appBean == null ? false : appBean.isRemoteStarter());
      boolean wasStartedRemote = (appBean == null ? false :
            appBean.isHostingForRemoteStart());

      // Giving control requires that we host and that exactly one other participant is selected
      // who neither hosts nor already controls.
      boolean canGive = (hosting && nSel == 1 && !controllerSelected &&
            !amSelected && !hostSelected);
      // Taking control back requires the share to be active and the single selected participant to
      // be the current controller.
      boolean canTake = (sharing && nSel == 1 && controllerSelected &&
            !amSelected && !hostSelected);
      boolean canRelease = (controller && !playback);
      // The popup release item appears only when the single selection is ourselves or the host.
      boolean canReleasePopup = (canRelease && nSel == 1 &&
            (amSelected || hostSelected));
      // Remote start needs us idle with access, and exactly one other, non-bridge participant in
      // our group who has access. It is refused while another module is presented.
      boolean canRemoteStart = (notBridge && nSel == 1 && access && enabled &&
            idle && accessSelected && !amSelected && !playback &&
            !presentingOther);

      // Only the chair or the participant who asked for the remote start may stop a host they are
      // viewing.
      boolean canRemoteStop = viewing && (amChair || isRemoteStarter) && !playback;
      boolean canRemoteCtl = (nSel == 1 && access && viewing && !controller &&
            hostSelected && !amSelected && !playback);
      boolean canRemoteStopPopup = canRemoteStop && nSel == 1 && hostSelected
            && !amSelected;

      // The host control also serves as remote stop, so it shows for either role.
      boolean showHost = canHost || canRemoteStop;
      // && binds tighter than ||, so this is (canHost && !presentingOther) || canRemoteStop. A
      // user who may stop a remote host keeps the host control enabled even while another module
      // is presented.
      boolean enableHost = canHost && !presentingOther || canRemoteStop;
      boolean showPause = (enabled && hosting);
      // The window menu item appears when the bean is presented, unless this module is the one
      // presented and the presentation is engaged.
      boolean showWindow = (appBean == null ? false :
            appBean.isPresented() && (!presentingMe || !presentationEngaged));
      boolean showAuxTool = (auxapi != null && hosting);

      if(AppShareDebug.UI.show())
         Debug.message(this, "updateUIElements", "Enabled=" + enabled +
               " Access=" + access +
               " Able=" + able +
               " Playback=" + playback +
               " PresentingOther=" + presentingOther +
               " PresentingMe=" + presentingMe +
               " Hosting=" + hosting + (wasStartedRemote ? "(remote=" +
               rmtStartAddr + ")" : "") +
               " Viewing=" + viewing +
               " State=" + AppShareBean.getStateName(state) +
               (idle ? ":idle" : "") +
               (viewing ? ":view" : "") +
               (hosting ? ":host" : "") +
               (sharing ? ":share" : "") +
               (controller ? ":ctrl" : "") +
               " Chair=" + amChair +
               " ShowHost=" + showHost +
               " ShowPause=" + showPause +
               " CanGive=" + canGive +
               " CanTake=" + canTake +
               " CanRelease=" + canRelease +
               " CanHost=" + canHost +
               " CanRemoteStart=" + canRemoteStart +
               " CanRemoteStop=" + canRemoteStop +
               (canRemoteStopPopup ? "(+PartMenu)" : "") +
               " CanRemoteCtl=" + canRemoteCtl +
               " ShowWindow=" + showWindow +
               " ShowAuxTool=" + showAuxTool +
               " nSelected=" + nSel +
               " amSelected=" + amSelected +
               " HostSelected=" + hostSelected +
               " CtrlSelected=" + controllerSelected +
               " AccessSelected=" + accessSelected +
               " RmtStarterSelected=" + rmtStarterSelected +
               " ColumnVisible=" + isColumnVisible() +
               " ModuleVisible=" + isVisible() +
               (app != null ? "=" + app.isModuleVisible(this) : ""));

      // If the module goes presentable or is no longer presentable let the
      // presentation manager know about it. Going unpresentable is delayed
      // by a short grace period.

      boolean presentable = false;
      if(presentationAPI != null)
      {
         if(presentationAPI.isAvailable())
         {
            // Only hosting or viewing makes the module presentable.
            presentable = (hosting || viewing);

            if(presentationAPI.isPresentable(this) != presentable)
            {
               if(AppShareDebug.UI.show())
                  Debug.message(this, "updateUIElements",
                        "presentable=" + presentable +
                              " mod.isPresentable=" + presentationAPI.isPresentable(this) +
                              " hosting=" + hosting +
                              " viewing=" + viewing);

               // Becoming presentable takes effect at once. Losing it is put off for
               // PRESENTATION_GRACE (500 ms), so a short dip in hosting or viewing does not
               // withdraw the module from the presentation manager.
               if(presentable)
                  presentationAPI.setPresentable(this, presentable);
               else if(!presentablePending)
               {
                  // The task works out hosting, viewing and presentable again when it runs, rather
                  // than using the values captured here. If sharing resumed during the grace
                  // period, nothing is changed.
                  Runnable task = new Runnable(){
                     public void run()
                     {
                        // Cleared first so a later update can schedule a new timer even when this
                        // run returns early.
                        presentablePending = false;

                        // The module may have been unconfigured during the grace period, which
                        // drops the API reference.
                        if(presentationAPI == null)
                           return;

                        boolean playback = (appBean != null && appBean.isPrerecorded());
                        boolean hosting = (appBean != null && appBean.isHosting() &&
                              !playback);
                        boolean viewing = (appBean == null ? false : appBean.isViewing());
                        boolean presentable = (hosting || viewing);

                        if(presentationAPI.isPresentable(AppShareModule.this)
                              == presentable)
                        {
                           return;
                        }

                        if(AppShareDebug.UI.show())
                           Debug.message(this, "run(updateUIElements)",
                                 "presentable=" + presentable +
                                       " mod.isPresentable=" +
                                       presentationAPI.isPresentable(AppShareModule.this) +
                                       " hosting=" + hosting +
                                       " viewing=" + viewing);

                        presentationAPI.setPresentable(AppShareModule.this, presentable);
                     }
                  };

                  LightweightTimer timer = new LightweightTimer(
                        (byte)2, task);
                  timer.scheduleIn(PRESENTATION_GRACE);

                  // At most one timer is outstanding. Later updates that also find the module
                  // unpresentable rely on the one already scheduled.
                  presentablePending = true;
               }

            }
         }
      }

      // Determine which controls need to be shown and visible

      reqCtlBtn.setEnabled(access && enabled && !playback);
      // The request control and scale buttons are only visible while this module is the one
      // presented.
      app.setInterfaceItemVisible(this, 9,
            2, reqCtlBtn, presentingMe);

      app.setInterfaceItemVisible(this, 9,
            3, scaleBtn, presentingMe);

      app.setInterfaceItemVisible(this, 1,
            1, winMenu, showWindow);

      // The roster column follows the session-wide AppShare.enabled property.
      if(isColumnVisible() != enabled)
         setColumnVisible(enabled);

      // Now set the host and pause controls for each different state

      switch(state)
      {
         // State 1 is treated as idle: the host control is unselected and enabled per enableHost.
         // States not listed in this switch leave the host and pause controls as they were.
         case 1:
            enableItem(hostTool, hostMenu, enableHost, false, "host");
            enableItem(pauseTool, pauseMenu, false, false, "pause");
            break;

         // In states 2 and 3 the host control shows selected. It is enabled only for a remote
         // stop, and its tip switches to the remote stop text.
         case 2:
            enableItem(hostTool, hostMenu, canRemoteStop, true,
                  canRemoteStop ? "remoteStop" : "host");
            enableItem(pauseTool, pauseMenu, false, false, "pause");
            break;

         case 3:
            enableItem(hostTool, hostMenu, canRemoteStop, true,
                  canRemoteStop ? "remoteStop" : "host");
            enableItem(pauseTool, pauseMenu, false, false, "pause");
            break;

         // From state 4 on, the host control is selected and enabled by access alone. The pause
         // control is enabled from state 6.
         case 4:
            enableItem(hostTool, hostMenu, access, true, "host");
            enableItem(pauseTool, pauseMenu, false, false, "pause");
            break;

         case 5:
            enableItem(hostTool, hostMenu, false, true, "host");
            enableItem(pauseTool, pauseMenu, false, false, "pause");
            break;

         case 6:
            enableItem(hostTool, hostMenu, access, true, "host");
            enableItem(pauseTool, pauseMenu, true, false, "pause");
            break;

         case 7:
            enableItem(hostTool, hostMenu, access, true, "host");
            enableItem(pauseTool, pauseMenu, true, false, "pause");
            break;

         case 8:
            enableItem(hostTool, hostMenu, access, true, "host");
            enableItem(pauseTool, pauseMenu, true, false, "pause");
            break;

         case 9:
            enableItem(hostTool, hostMenu, access, true, "host");
            // State 9 is the only one where pause shows selected.
            enableItem(pauseTool, pauseMenu, true, true, "pause");
            break;
      }

      // Selected/unselected states not handled by the state switch so
      // handle them now

      if(controller)
         releaseTool.setToolTipText(i18n.getString(StringsProperties.APPSHAREMODULE_RELEASETOOLTIP));
      else if(sharing)
         releaseTool.setToolTipText(i18n.getString(StringsProperties.APPSHAREMODULE_REVOKETOOLTIP));

      if(canRemoteStop)
         hostMenu.setText(i18n.getString(StringsProperties.APPSHAREMODULE_HOSTRMTMENUTEXT));
      else hostMenu.setText(i18n.getString(StringsProperties.APPSHAREMODULE_HOSTMENUTEXT));

      // The request control toggle reflects whether we control, whatever the click handler left it
      // as.
      reqCtlBtn.setSelected(controller);
      giveCtlMenu.setEnabled(canGive);
      takeCtlMenu.setEnabled(canTake);
      releaseCtlMenu.setEnabled(canRelease);
      rmtStartMenu.setEnabled(canRemoteStart);
      rmtCtlMenu.setEnabled(canRemoteCtl);
      pauseMenu.setEnabled(showPause);

      // Collect the wanted visibility of every UI element first. Only if any
      // of them differs from what is currently shown are all elements removed
      // and then reinstalled in order.

      UIElementList list = new UIElementList();

      list.addItem(showHost, 2,
            2, hostTool);

      list.addItem(showPause, 2,
            2, pauseTool);

      list.addItem(controller || sharing, 2,
            2, releaseTool);

      list.addItem(showAuxTool, 2,
            2, toAuxTool);

      list.addItem(canHost, 1,
            2, hostMenu);
      if(appBean != null)
      {
         list.addItem(canHostRegion, 1,
               2, appBean.getShareDesktopMenuItem());
         list.addItem(canHostApps, 1,
               2, appBean.getShareAppsMenuItem());
         requestExtraPrivilegesMenuItem = appBean.getRequestExtraPrivilegesMenuItem();
         releaseExtraPrivilegesMenuItem = appBean.getReleaseExtraPrivilegesMenuItem();
         // The extra-privilege items are only used as a pair. If either is missing, both fields
         // are cleared so removeUI, which tests only the request item, never touches a lone one.
         if(requestExtraPrivilegesMenuItem != null && releaseExtraPrivilegesMenuItem != null)
         {
            list.addItem(canHost, 1,
                  2, requestExtraPrivilegesMenuItem);
            list.addItem(canHost, 1,
                  2, releaseExtraPrivilegesMenuItem);
         }
         else
         {
            requestExtraPrivilegesMenuItem = null;
            releaseExtraPrivilegesMenuItem = null;
         }
      }

      list.addItem(canHost, 1,
            2, ctlMenuSep);
      list.addItem(canHost, 1,
            2, giveCtlMenu);
      list.addItem(canHost, 1,
            2, takeCtlMenu);
      // Release is offered whenever sharing is enabled and not in playback, not just when we can
      // host, so a controlling viewer can give control back.
      list.addItem(enabled && !playback, 1,
            2, releaseCtlMenu);
      list.addItem(canHost, 1,
            2, rmtStartSep);
      list.addItem(canHost, 1,
            2, rmtStartMenu);
      list.addItem(canHost, 1,
            2, rmtCtlMenu);
      // Scale to fit depends only on the bean's CAN_SCALE and goes in with kind 3, unlike the
      // other menu items.
      list.addItem(AppShareBean.CAN_SCALE, 1,
            3,
            scaleToFit);
      list.addItem(canRemoteStart,
            3,
            2,
            rmtStartPopup);
      list.addItem(canRemoteStopPopup,
            3,
            2,
            rmtStopPopup);
      list.addItem(canRemoteCtl,
            3,
            2,
            rmtCtlPopup);
      list.addItem(canGive,
            3,
            2,
            giveCtlPopup);
      list.addItem(canTake,
            3,
            2,
            takeCtlPopup);
      list.addItem(canReleasePopup,
            3,
            2,
            releaseCtlPopup);

      // The bean receives the list at this point. Anything it adds falls after the popup items and
      // before the pause separator and pause menu, because installItems installs in list order.
      if(appBean != null)
         appBean.updateUI(list);

      list.addItem(canHost, 1,
            2, pauseSep);

      list.addItem(canHost, 1,
            2, pauseMenu);

      // Wanted visibilities are compared first, and only a difference causes every item to be
      // removed and reinstalled in list order. This keeps the relative order of menu and toolbar
      // items stable and avoids rebuilding the UI on every update.
      if(list.itemVisibilityChanged())
      {
         removeUI();
         list.installItems();
      }

      // The window is shown or hidden only when it differs from what app reports. The size request
      // is cleared first.
      if(showWindow != app.isModuleVisible(this))
      {
         if(AppShareDebug.UI.show())
            Debug.message(this, "updateUIElements", "setVisible=" + showWindow);
         app.requestSize(this, null, false);
         setVisible(showWindow);
      }

   }

   /**
    * Remove all extra AppShareModule UI elements
    */

   private void removeUI()
   {
      // Removes every item unconditionally, including the bean's own items, whatever is currently
      // shown.
      if(AppShareDebug.UI.show())
         Debug.message(this, "removeUI", "Removing app sharing UI elements");

      showItem(false, 2, 2, hostTool);
      showItem(false, 2, 2, pauseTool);
      showItem(false, 2, 2, releaseTool);
      showItem(false, 2, 2, toAuxTool);

      showItem(false, 1, 2, hostMenu);
      showItem(false, 1, 2, pauseSep);
      showItem(false, 1, 2, pauseMenu);
      showItem(false, 1, 2, ctlMenuSep);
      showItem(false, 1, 2, giveCtlMenu);
      showItem(false, 1, 2, takeCtlMenu);
      showItem(false, 1, 2, releaseCtlMenu);
      showItem(false, 1, 2, rmtStartSep);
      showItem(false, 1, 2, rmtStartMenu);
      showItem(false, 1, 2, rmtCtlMenu);
      showItem(false, 1, 3, scaleToFit);

      showItem(false,
            3,
            2,
            rmtStartPopup);
      showItem(false,
            3,
            2,
            rmtStopPopup);
      showItem(false,
            3,
            2,
            rmtCtlPopup);
      showItem(false,
            3,
            2,
            giveCtlPopup);
      showItem(false,
            3,
            2,
            takeCtlPopup);
      showItem(false,
            3,
            2,
            releaseCtlPopup);

      if(appBean != null)
      {
         showItem(false, 1,
               2,
               appBean.getShareAppsMenuItem());
         showItem(false, 1,
               2,
               appBean.getShareDesktopMenuItem());
         // Relies on the pair rule kept in updateUIElements: if the request item is set, so is the
         // release item.
         if(requestExtraPrivilegesMenuItem != null)
         {
            showItem(false, 1,
                  2, requestExtraPrivilegesMenuItem);
            showItem(false, 1,
                  2, releaseExtraPrivilegesMenuItem);
         }
         appBean.removeUI(this, app);
      }
   }

   private void showItem(boolean show, int where, int kind, Component what)
   {
      // A null component is ignored for both adding and removing.
      if(what == null)
         return;
      if(show)
         app.addInterfaceItem(this, where, kind, what);
      else app.removeInterfaceItem(this, where, kind, what);
   }

   /**
    * Item enabling is very common with the <code>JCheckBoxMenuitem</code> so do it
    * in a single routine
    *
    * @param tool   the <code>JToggleButton</code> which will get its state set
    * @param menu   the menu item to adjust
    * @param enable the enablement value
    * @param select the selection value
    * @param tip    the tip value (which will have the On/Off tip appended)
    */

   private void enableItem(JToggleButton tool, JCheckBoxMenuItem menu, boolean enable,
                           boolean select, String tip)
   {
      // The tip key is built from the state. For example, tip "host" with select true gives
      // "AppShareModule.hostOnTip". Tool and menu always get the same enable, select and tip.
      String fullTip = "AppShareModule." + tip;
      if(select)
         fullTip += "OnTip";
      else
         fullTip += "OffTip";
      String tipText = i18n.getStringLegacy(fullTip);
      tool.setEnabled(enable);
      menu.setEnabled(enable);
      tool.setSelected(select);
      menu.setSelected(select);
      tool.setToolTipText(tipText);
      menu.setToolTipText(tipText);
   }

   /**
    * Show the options panel.
    */

   void showOptions()
   {
      app.setInterfaceItemVisible(this, 7,
            3,
            hostingOptionsPrefsPanel,
            true);
   }

   // ----------------------------------------------------------------------------
   // ParticipantSelector
   // ----------------------------------------------------------------------------

   /**
    * Track the current participant selector (if any) and refresh the UI.
    *
    * @param e the event being reported
    */

   public void participantSelectionChanged(ParticipantSelectionEvent e)
   {
      // Type 1 stores the new selector and type 2 clears it. Other types keep the current one, but
      // the UI is refreshed in every case.
      switch(e.getType())
      {
         case 1:
            sel = e.getParticipantSelector();
            break;
         case 2:
            sel = null;
            break;
      }

      updateUI();
   }

   // ----------------------------------------------------------------------------
   // ITEM LISTENER
   // ----------------------------------------------------------------------------

   public void itemStateChanged(ItemEvent e)
   {
      // Ignore item events caused by updateUISwing re-syncing the controls. Only real user changes
      // may start, stop or pause sharing.
      if(recursive)
         return;

      Object src = e.getSource();
      boolean selected = (e.getStateChange() == ItemEvent.SELECTED);

      if(src == hostTool || src == hostMenu)
      {
         // Selecting asks to host, unless any module, this one included, is being presented. In
         // that case a message is shown and updateUI re-syncs the toggle to the bean state.
         // Deselecting stops local hosting, cancels an area selection, or asks the remote host to
         // stop, in that order.
         if(e.getStateChange() == ItemEvent.SELECTED)
         {
            // Hosting is not allowed while a module is being presented

            if(presentationAPI != null)
            {
               Module pm = presentationAPI.getPresentedModule();
               if(pm != null)
               {
                  String msg = i18n.getString(StringsProperties.APPSHAREMODULE_NOTWHILEPRESENTINGMSG,
                        new Object[]{pm.getTitle()});
                  String title = i18n.getString(StringsProperties.APPSHAREMODULE_NOTWHILEPRESENTINGTITLE);
                  ModalDialog.showMessageDialogAsync(15, top, msg,
                        title, 0);
                  updateUI();
                  return;
               }
            }

            appBean.requestToHost();
         }
         else if(appBean.isHosting())
            appBean.stop();
         else if(appBean.isSelecting())
            appBean.cancelSelection();
         else appBean.sendRemoteStop();

         updateUI();
      }
      else if(src == pauseTool || src == pauseMenu)
      {
         appBean.setPaused(selected);
      }
   }

   // ----------------------------------------------------------------------------
   // ACTION LISTENER
   // ----------------------------------------------------------------------------

   public void actionPerformed(ActionEvent e)
   {
      Object src = e.getSource();

      if(src == null)
         return;
      else if(src == giveCtlMenu || src == giveCtlPopup)
      {
         // Give control to the selected user, who must be in our group

         if(sel != null)
         {
            // Exactly one selected participant is required; anything else is ignored silently.
            if(sel.getSelectedParticipantCount() != 1)
               return;

            com.dormelio.jinx.ClientInfo[] to = sel.getSelectedParticipants();
            // Participants outside our group are refused with a message naming the group label.
            if(to[0].getGroupID() != client.getGroupID())
            {
               String grp = LabelProps.get(clients, "Label.group");
               ModalDialog.showMessageDialogAsync(-1, top,
                     i18n.getString(StringsProperties.APPSHAREMODULE_OUTOFGROUPMSG,
                           new Object[]{grp}),
                     i18n.getString(StringsProperties.APPSHAREMODULE_OUTOFGROUPTITLE,
                           new Object[]{grp}),
                     0);
               return;
            }
            // The revoke hot key is handed over along with control.
            appBean.giveControl(to[0].getAddress(), getHotKey(REVOKE_KEY), true);
         }
      }
      else if(src == takeCtlMenu || src == takeCtlPopup)
      {
         appBean.takeControl();
      }
      else if(src == releaseCtlMenu || src == releaseCtlPopup)
      {
         appBean.releaseControl();
      }
      else if(src == releaseTool)
      {
         if(appBean.isShared())
            appBean.takeControl();
         else if(appBean.isControlling())
            appBean.releaseControl();
      }
      else if(src == toAuxTool)
      {
         if(auxapi != null)
            auxapi.showAuxiliary();
      }
      else if(src == scaleToFit)
      {
         // Only the preference is written. Scaling itself is applied by preferenceChange when the
         // preference listener reports the new value.
         getPreferences().setSetting(getPrefix() + SCALE_TO_FIT_PREF, scaleToFit.getState());
      }
      else if(src == reqCtlBtn)
      {
         // Selecting sends a request and the toggle is cleared at once. Its selected state is then
         // set only by updateUIElements once we actually control.
         if(reqCtlBtn.isSelected())
         {
            appBean.requestControl();
            reqCtlBtn.setSelected(false);
         }
         else
         {
            appBean.releaseControl();
         }
      }
      else if(src == scaleBtn)
      {
         // Same path as the menu item: store the preference and let preferenceChange apply it.
         getPreferences().setSetting(getPrefix() + SCALE_TO_FIT_PREF, scaleBtn.isSelected());
      }
      else if(src == rmtStartMenu || src == rmtStartPopup)
      {
         // Ask the selected user, who must be in our group, to start hosting

         if(sel != null)
         {
            if(sel.getSelectedParticipantCount() != 1)
               return;

            com.dormelio.jinx.ClientInfo[] to = sel.getSelectedParticipants();
            if(to[0].getGroupID() != client.getGroupID())
            {
               String grp = LabelProps.get(clients, "Label.group");
               ModalDialog.showMessageDialogAsync(-1, top,
                     i18n.getString(StringsProperties.APPSHAREMODULE_BADGROUPRMTSTARTMSG,
                           new Object[]{grp}),
                     i18n.getString(StringsProperties.APPSHAREMODULE_BADGROUPRMTSTARTTITLE,
                           new Object[]{grp}),
                     0);
               return;
            }
            // Remote start; the remote control item below does the same checks but passes 4
            // instead of 1 as the second argument.
            appBean.sendRemoteStart(to[0].getAddress(), 1, 0);
         }
      }
      else if(src == rmtCtlMenu || src == rmtCtlPopup)
      {
         // Ask the selected user, who must be in our group, to start hosting
         // for remote control

         if(sel != null)
         {
            if(sel.getSelectedParticipantCount() != 1)
               return;

            com.dormelio.jinx.ClientInfo[] to = sel.getSelectedParticipants();
            if(to[0].getGroupID() != client.getGroupID())
            {
               String grp = LabelProps.get(clients, "Label.group");
               ModalDialog.showMessageDialogAsync(-1, top,
                     i18n.getString(StringsProperties.APPSHAREMODULE_BADGROUPRMTSTARTMSG,
                           new Object[]{grp}),
                     i18n.getString(StringsProperties.APPSHAREMODULE_BADGROUPRMTSTARTTITLE,
                           new Object[]{grp}),
                     0);
               return;
            }
            appBean.sendRemoteStart(to[0].getAddress(), 4, 0);
         }
      }
      else if(src == rmtStopPopup)
      {
         appBean.sendRemoteStop();
      }
      else if(src == winMenu)
      {
         // Bring the module window to the front if the module is visible

         if(app != null && appBean != null)
         {
            // Brings the window forward only when the module is visible and its window is showing.
            if(app.isModuleVisible(this))
            {
               Window w = SwingUtilities.windowForComponent(appBean);
               if(w != null && w.isShowing())
                  w.toFront();
            }
         }
      }
   }

   // ----------------------------------------------------------------------------
   // PREFERENCE CHANGE
   // ----------------------------------------------------------------------------

   /**
    * Not only do we need to load our preferences - we need to respond to the
    * changes as well
    *
    * @param prefix      the prefix to use for preferences
    * @param preferences the preferences for the whole program
    */

   public void loadPreferences(String prefix, Preferences preferences)
   {
      PropertyChangeListener l = new PropertyChangeListener(){
         public void propertyChange(PropertyChangeEvent e)
         {
            preferenceChange(e);
         }
      };

      // A single listener serves all four preference keys; preferenceChange tells them apart by
      // name.
      registerPreferenceChangeListener(prefix + ".colorCompression", l);
      registerPreferenceChangeListener(prefix + ".keystrokes", l);
      registerPreferenceChangeListener(prefix + ".keyfilter", l);
      registerPreferenceChangeListener(prefix + SCALE_TO_FIT_PREF, l);

      // A missing version reads as 0. Any version other than 1 turns the area of interest action
      // on once and is then marked as version 1, so a user who later turns it off keeps that
      // choice.
      int vers = preferences.getIntegerSetting(prefix + ".prefsVersion", 0);
      switch(vers)
      {
         case 1:
            // current version
            break;
         default:
            // Enable the area of interest action for the user
            int actions = AppShareHostActions.getActions(prefix, preferences);
            actions = AppShareHostActions.setAOIActionEnabled(actions, true);
            AppShareHostActions.setActions(prefix, preferences, actions);
            break;
      }
      if(vers != 1)
      {
         preferences.setSetting(prefix + ".prefsVersion", 1);
      }

      // Runs after the version migration so the superclass sees the migrated settings.
      super.loadPreferences(prefix, preferences);

      if(preferences != null)
      {
         int q = preferences.getIntegerSetting(prefix + ".colorCompression",
               2);

         // Clamped so setQuality cannot throw. For example, a stored 7 becomes 4 and -2 becomes 0.
         // The default of 2 matches the value set in configure.
         q = Math.min(q, 4);
         q = Math.max(q, 0);

         setQuality(q);

         boolean scaleVal = preferences.getBooleanSetting(prefix + SCALE_TO_FIT_PREF, SCALE_TO_FIT_DEFAULT);
         // Attendee sharing that does not echo data never scales, whatever the preference says.
         if (AttendeeService.IsAttendeeServiceEnabled() && !AttendeeService.isEchoingData()) {
            // Attendee appshare that is not echoing data does not scale
            scaleVal = false;
         }
         // If reporting or applying scaling throws, the controls fall back to unscaled.
         try
         {
            reportScalingState(scaleVal);

            if(appBean != null)
            {
               appBean.setScaling(AppShareBean.CAN_SCALE && scaleVal);
            }
         }
         catch(Throwable t)
         {
            reportScalingState(false);
         }
      }
   }

   /**
    * Receive a preference change event
    *
    * @param e the event
    */

   private void preferenceChange(PropertyChangeEvent e)
   {
      String name = e.getPropertyName();
      String prefix = getPrefix();

      if(name.equals(prefix + ".colorCompression"))
      {
         // Apply the new image quality

         int q = Preferences.integerValue(e.getNewValue(), -1);
         // -1 marks a value that could not be read and is skipped. Any other value out of 0..4
         // still reaches setQuality, which throws.
         if(q != -1)
            setQuality(q);
      }
      else if(name.equals(prefix + ".keystrokes"))
      {
         // Reload the simulated keystrokes in the awt event queue

         Debug.swingInvokeLater(new Runnable(){
            public void run()
            {
               updateUI();
               // The UI is refreshed before the keystrokes are reloaded, both on the event thread.
               appBean.reloadSimulatedKeystrokes();
            }

         });
      }
      else if(name.equals(prefix + ".keyfilter"))
      {
         // Reload the list of filtered keystrokes in the awt event queue

         Debug.swingInvokeLater(new Runnable(){
            public void run()
            {
               appBean.loadFilteredKeystrokes();
            }

         });
      }
      else if(name.equals(prefix + SCALE_TO_FIT_PREF))
      {
         boolean enabled = Preferences.booleanValue(e.getNewValue(), false);
         // Acts only when scaling is possible and actually changes. While viewing with the module
         // visible, the size is requested again from the bean's area of interest.
         if(AppShareBean.CAN_SCALE && appBean.isScaling() != enabled)
         {
            appBean.setScaling(enabled);
            if(appBean.isViewing() && app.isModuleVisible(this))
               app.requestSize(this, appBean.getAOI().getSize(), true, appBean);
            updateUI();
         }
      }
   }


   protected void setHostLimited(boolean isLimited)
   {
      // Limited mode only swaps the host toggle's icons; its state is left alone.
      hostTool.setIcon(isLimited ? ltdHostOffIcon : hostOffIcon);
      hostTool.setSelectedIcon(isLimited ? ltdHostOnIcon : hostOnIcon);
   }

}
