package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.appshare.AppShareProtocol;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.groupware.module.Module;
import com.dormelio.groupware.module.ModuleUIStatusListener;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Array;
import java.util.Iterator;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Viewer and host side of app sharing in one bean. The state is a plain int. 1 is idle, 4 means
 * the host is choosing what to share, 5 means a start was sent, and 6 is the only state in which
 * presenting may begin. Moves between states go through changeState(from, to), whose boolean
 * result guards each step.
 */
public final class AppShareBean extends ApplicationBean
   implements ChannelListener,
              ChannelDataListener,
              AppShareMessageHandler,
              TilesEncodingListener,
              CursorMoveListener,
              CursorDefinitionListener,
              CursorChangeListener,
              KeyInputListener,
              ButtonInputListener,
              MouseMoveListener,
              ScrollWheelListener,
              AOIChangeListener,
              ShutDownListener,
              RunningApplictaionListener,
              ModularAppSizeNegotiator
{

   /** Maximum cache size */
   public static final int MAX_CACHE_SIZE =
                                      Integer.getInteger("com.dormelio.appshare.cache",
                                                         20480).intValue();

   /** The current state of the bean (1 = idle) */
   private int state = 1;

   /** ID of the remote starter */
   private short remoteStarter = -Short.MAX_VALUE;

   /** Whether to auto present the feed */
   private boolean autoPresent = false;

   /** String source */
   I18n i18n = new I18n(this);

   /**
    * The application module object associated with this view
    */
   AppShareModule appMod = null;

   /**
    * The scrollpane holding the attendee app view
    */
   JScrollPane appViewScroller = new JScrollPane();

   /**
    * The component showing the app feed
    */
   AppSharingObserverPanel appView = new AppSharingObserverPanel();

   /**
    * The backend class implementing the host-side functionality
    */
   AppSharingHost appHost = null;

   /**
    * The host-side AppShare actions
    */
   AppShareHostActions hostActions = new AppShareHostActions();

   /**
    * Preview tool
    */
   JToggleButton previewTool =
      new JToggleButton(i18n.getIcon("AppShareBean.previewIcon"));

   /**
    * Whether AppShare is running under circumstances where extra
    * privileges are available.
    */
   boolean extraPrivilegesAvailable = false;

   /**
    * Whether the user already has extra AppShare privileges
    */
   boolean haveExtraPrivileges = false;

   /**
    * The background color
    */
   short bgColor = 0x0000;

   /**
    * AOI set on the viewer
    */
   volatile Rectangle aoiRect = null;

   /**
    * Previous AOI set on the viewer
    */
   volatile Rectangle aoiPrev = null;

   /**
    * Subscription management object
    */
   SubscriptionManager subscription = null;

   /**
    * Message handler
    */
   AppShareMessageHandler handler = this;

   /**
    * Dialog used to get sharing selection from host
    */
   volatile ShareSelectDialog selector = null;

   /**
    * Start-time AOI
    */
   Rectangle region = null;

   /**
    * Shared Apps Accessor
    */
   Object[] sharedApps = null;

   /**
    * The AttendeeService server
    */
   private AttendeeService attendeeServer = null;

   /**
    * Name of shared app's host
    */
   private String hostName = "";

   /**
    * The checkbox used to enable scaling
    */
   private JToggleButton scaleChkBox = new JToggleButton();

   /**
    * The button used to request control
    */
   private JButton reqControl =
      new JButton(i18n.getIcon("AppShareBean.statusBar.reqControlIcon"));

   /**
    * The button used to add/remove the preview areas
    */
   private JToggleButton previewSelector =
      new JToggleButton(i18n.getIcon("AppShareBean.auxPreviewIcon"));

   /**
    * Popup listener for the aux preview panel and dialog
    */
   private MouseListener auxPopupListener = null;

   /**
    * Auxiliary preview double-size preview item
    */
   private JCheckBoxMenuItem previewDoubleItem =
      new CCheckBoxMenuItem(i18n.getString("AppShareBean.auxDoublePreviewItem"));

   /**
    * The component for showing host's desktop for auxiliary observation
    */
   MonitorPane monitor = null;

   /**
    * Dialog used for non-docked desktop preview
    */
   private CDialog previewDialog = null;

   /**
    * The image acceptor
    */
   ImageAcceptAPI imageAcceptor = null;


 // CLIENT BEAN ////////////////////////////////////////////////////////////////

   /**
    * Sets the client for the bean, creates the subscription manager and,
    * when capturing data, registers with the AttendeeService.
    *
    * @param      theClient  the client inside which the bean is operating
    */
   public void setClient(Client theClient)
   {
      setClient(theClient, new AppShareProtocol(), this, this, null);
      // Created after the base setClient call, from the clients field.
      subscription = new SubscriptionManager(clients);

      // Creates the AttendeeService server
      if (AttendeeService.isCapturingData())
      {
         attendeeServer = AttendeeService.registerImageModule("App Share",
                                                              "App Share",
                                                              appView,
                                                              i18n.getIcon("AppShareBean.thinClientIcon"),
                                                              (byte) 3,
                                                              (byte) 30);
         // The feed starts hidden; setFeedVisible changes it later.
         attendeeServer.setFeedVisible(false);
      }

      // Disable request control button for playback module
      if (theClient.isPlayback())
      {
         // A playback client cannot request control, so the button is hidden.
         reqControl.setVisible(false);
      }
   }

    /**
     * Associates the app with its Module object.
     */
    public void setModule(AppShareModule mod)
    {
        this.appMod = mod;

        if (appMod != null)
        {
            appMod.setHostLimited(extraPrivilegesAvailable);

            // Register the stop key
            appMod.registerStopKey();

            // The revoke and snapshot keys are registered only if a host backend exists when the
            // module is set.
            if (appHost != null)
            {
                // Register the revoke privileges key
                appMod.registerRevokeKey();

                // Snapshot key is only registered if image accept is available.
                if (getImageAcceptor() != null)
                {
                    ImageAcceptAccessibleListener ial =
                        new ImageAcceptAccessibleListener()
                        {
                            public void onAccessChange()
                            {
                                // Update the AppShareModule UI so that whichever
                                // components are relevant under the current access
                                // configuration will be enabled.
                                //
                                if (appMod != null)
                                {
                                    appMod.updateUI();
                                }
                            }
                        };

                    // Refreshes the module UI whenever image access changes.
                    imageAcceptor.addAccessibleListener(ial);

                    appMod.registerSnapKey();
                }


            }

            // Add a listener that will update the keyboard shortcuts whenever
            // someone grabs or releases the keyboard.
            appMod.addModuleUIStatusListener(new ModuleUIStatusListener()
            {
                public void toolGrabChanged(Module mod, boolean hasControl)
                {
                    // Grab changes are ignored while the module UI is not active.
                    if (!mod.hasModuleFlag(Module.UI_ACTIVE))
                    {
                        return;
                    }

                    // Keys stay available to a client that has control, and to everyone when
                    // layout is not prohibited.
                    boolean hasKeys =
                        appMod == null ? false
                                       : hasControl ||
                                            !appMod.isLayoutProhibited();

                    if (hasKeys)
                    {
                        // While the selector dialog exists, the bar offers only the selection
                        // methods the dialog allows. It passes null for the middle argument.
                        if (selector != null)
                        {
                            selector.updateSelectionMethods();
                            appMod.hostUpdateBarItem(selector.canSelectRegion(),
                                                           null,
                                                           selector.canSelectApps());
                        }
                        else
                        {
                            // Without a dialog, idle (1) enables both choices with FALSE, and 5
                            // and 6 enable them with TRUE. Any other state, such as 4, disables
                            // the item.
                            switch (state)
                            {
                                case 1:
                                    appMod.hostUpdateBarItem(true, Boolean.FALSE, true);
                                    break;

                                case 5:
                                case 6:
                                    appMod.hostUpdateBarItem(true, Boolean.TRUE, true);
                                    break;

                                default:
                                    appMod.hostUpdateBarItem(false, Boolean.FALSE, false);
                            }
                        }
                    }
                    else
                    {
                        appMod.hostUpdateBarItem(false, Boolean.FALSE, false);
                    }
                }
            });
        }
    }

    /**
     * Updates the auxiliary preview panel depending on auxiliary window
     * availability and sharing state.
     */
    private void showPreviewAuxPanel()
    {
       if (monitor == null)
       {
          return;
       }

       if (appMod == null)
       {
          return;
       }

       if (!isHosting())
       {
          return;
       }

       // Add the monitor to the aux preview panel
       if (appMod.getAuxAPI() != null && appMod.getAuxAPI().isAuxiliaryShowing())
       {
          if (previewDialog != null)
          {
             // A component has only one parent, so the monitor leaves the dialog before the
             // auxiliary panel takes it.
             previewDialog.getContentPane().remove(monitor);
          }

          // Helper runnable to call updateAuxiliaryContent on the module
          final Runnable resizer =
             new Runnable()
             {
                public void run()
                {
                   if (appMod != null && appMod.getAuxAPI() != null)
                   {
                      appMod.getAuxAPI().updateAuxiliaryContent(appMod, monitor);
                   }
                }
             };

          if (previewDoubleItem.isSelected())
          {
             // Double-size preview selected
             monitor.setDisplayMode(1);
          }
          else
          {
             // Half-size preview selected
             monitor.setDisplayMode(2);
          }

          // The resize action hands the monitor to the auxiliary panel again. hidePreviewAuxPanel
          // clears it.
          monitor.setResizeAction(resizer);

          // Update the panel and tooltip
          if (appMod.getAuxAPI() != null)
          {
             appMod.getAuxAPI().setAuxiliaryContent(appMod, monitor);
          }

          // Removed again in hidePreviewAuxPanel and showPreviewDialog.
          monitor.addMouseListener(auxPopupListener);
          previewSelector.setToolTipText(i18n.getString("AppShareBean.previewHideToolTip"));
       }
    }

    /**
     * Hides the auxiliary preview panel, if it is showing
     */
    final void hidePreviewAuxPanel()
    {
       MonitorPane m = monitor;
       if (m != null)
       {
          m.setResizeAction(null);
          m.removeMouseListener(auxPopupListener);
          if (appMod.getAuxAPI() != null)
          {
             appMod.getAuxAPI().removeAuxiliaryContent(appMod, m);
          }
          previewSelector.setToolTipText(i18n.getString("AppShareBean.previewShowToolTip"));
       }
    }

    /**
     * Shows the host's desktop preview in a floating dialog. It does nothing without a monitor or
     * module, when not hosting, or while the auxiliary panel is showing the preview.
     */
    final void showPreviewDialog()
    {
       if (monitor == null)
       {
          return;
       }

       if (appMod == null)
       {
          return;
       }

       if (!isHosting())
       {
          return;
       }

       // Not needed while the auxiliary preview is showing
       if (appMod.getAuxAPI() != null && appMod.getAuxAPI().isAuxiliaryShowing())
       {
          return;
       }

       // Avoid re-showing, re-packing and resizing unnecessarily.
       if (previewDialog == null ||
           !previewDialog.isShowing())
       {
          Frame parent = getAppFrame();
          Dimension maxSize = null;

          // Whether to pack the dialog, used by Debug.swingInvokeLater
          // below.
          final boolean needsPack = previewDialog == null;

          // The preview is limited to the parent's content area, or to 384x384 when there is no
          // parent frame.
          if (parent == null)
          {
             // Default size if no parent is available
             maxSize = new Dimension(384, 384);
          }
          else if (parent instanceof RootPaneContainer)
          {
             maxSize = ((RootPaneContainer) parent).getContentPane().getSize();
          }
          else
          {
             maxSize = parent.getSize();
          }

          // Adjust monitor size for parent size
          monitor.setMaxExtents(maxSize.width, maxSize.height);

          if (previewDialog == null)
          {
             Point loc = null;

             if (parent == null)
             {
                // With no parent frame, a new unshown JFrame becomes the owner, and the dialog
                // lands at (64, 64).
                parent = new JFrame();
                loc = new Point(32, 32);
             }
             else if (parent instanceof RootPaneContainer
                      && parent.isShowing())
             {
                // getLocationOnScreen needs a showing component, which is why isShowing is tested.
                // A parent that is not showing falls back to its frame location.
                loc = ((RootPaneContainer) parent).getContentPane().getLocationOnScreen();
             }
             else
             {
                loc = parent.getLocation();
             }

             String title = i18n.getString("AppShareBean.previewDialogTitle");
             previewDialog = new CDialog(parent, title, false);
             previewDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
             previewDialog.getContentPane().setLayout(new BorderLayout());

             // Offset 32 pixels from the parent's content area. For example, content at (100, 50)
             // places the dialog at (132, 82).
             previewDialog.setLocation(loc.x + 32, loc.y + 32);
             previewDialog.addWindowListener(new WindowAdapter()
             {
                public void windowClosed(WindowEvent we)
                {
                   // The dialog is disposed on close, so the field is cleared and the next
                   // showPreviewDialog builds a fresh one.
                   previewDialog = null;
                   previewTool.setSelected(false);
                   if (appMod != null)
                   {
                      hidePreviewAuxPanel();
                      appMod.updateUI();
                   }
                }
             });
          }

          // Update the panel
          Debug.swingInvokeLater(new Runnable()
          {
             public void run()
             {
                previewDialog.getContentPane().removeAll();
                previewDialog.getContentPane().add(monitor, BorderLayout.CENTER);
                // The popup listener belongs to the auxiliary panel only, so it is removed while
                // the monitor sits in the dialog.
                monitor.removeMouseListener(auxPopupListener);
                // needsPack was taken before the dialog was created. Only a newly built dialog is
                // packed; an existing one keeps its size.
                if (needsPack)
                {
                   previewDialog.pack();
                }
                previewDialog.show();
                previewTool.setSelected(true);
                appMod.updateUI();
             }
          });
       }
       else
       {
          // Already showing: just put the monitor back in the dialog
          Debug.swingInvokeLater(new Runnable()
          {
             public void run()
             {
                previewDialog.getContentPane().removeAll();
                previewDialog.getContentPane().add(monitor, BorderLayout.CENTER);
                monitor.removeMouseListener(auxPopupListener);
                monitor.revalidate();
                monitor.repaint();
             }
          });
       }
    }

    private void hidePreviewDialog()
    {
       if (previewDialog == null)
       {
          return;
       }

       // Disposing fires windowClosed, which clears previewDialog and deselects the preview tool.
       previewDialog.dispose();
    }

    /**
     * Enables or disables repainting of the view for non-linear navigation.
     *
     * @param        nl    true to turn on non-linear navigation,
     *                     false for linear navigation only
     */
    public void setNonLinear(boolean nl)
    {
       // Non-linear navigation turns repainting of the view off.
       appView.setAllowRepaint(!nl);
    }

    /**
     * Sets the color compression level.
     *
     * @param        level  the color reduction level
     */
    public void setColorCompression(int level)
    {
       if (appHost != null)
       {
          appHost.setColorReduction(level);
       }
    }

    /**
     * Returns the scaling percentage. This number is dependent on the current
     * view scaling mode.
     *
     * @return       the scaling percentage, 100 if there is no view
     */
    public int getScalePercent()
    {
       if (appView == null)
       {
          return 100;
       }
       else
       {
          return appView.getScalePercent();
       }
    }

    /**
     * Sets the scaling state, turns scrollbars on or off, and resets the scroll
     * position if scaling is selected.
     *
     * @param        scalingValue   true to turn on scaling, false to turn it off
     */
    public void setScaling(boolean scalingValue)
    {
       // On the event thread the change applies at once. From other threads it is queued, so it
       // may not have happened when this returns.
       if (SwingUtilities.isEventDispatchThread())
       {
          setScalingSwing(scalingValue);
       }
       else
       {
          Debug.swingInvokeLater(new Runnable()
          {
             public void run()
             {
                setScalingSwing(scalingValue);
             }
          });
       }
    }

    /**
     * Set scaling parameter on Swing thread
     *
     * @param        scalingValue
     */
    private void setScalingSwing(boolean scalingValue)
    {
       if (appView != null)
       {
          appView.setScaling(scalingValue);
       }
       if (appViewScroller != null)
       {
          // Scroll bars are never shown while scaling, and appear as needed otherwise.
          appViewScroller.setHorizontalScrollBarPolicy(scalingValue ?
                                                       ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                                                                 :
                                                       ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
          appViewScroller.setVerticalScrollBarPolicy(scalingValue ?
                                                     ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
                                                               :
                                                     ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

          // Reset the scroll position
          if (scalingValue)
          {
             // Resetting to the minimum keeps a scroll offset from unscaled mode from lingering
             // once the bars are hidden.
             JScrollBar sb = appViewScroller.getHorizontalScrollBar();

             if (sb != null)
             {
                sb.setValue(sb.getMinimum());
             }

             sb = appViewScroller.getVerticalScrollBar();

             if (sb != null)
             {
                sb.setValue(sb.getMinimum());
             }
          }
       }

       scaleChkBox.setSelected(scalingValue);
       // appMod must already be set.
       appMod.reportScalingState(scalingValue);
    }

    /**
     * Returns the scaling state.
     *
     * @return       true if currently scaling.
     */
    public boolean isScaling()
    {
       if (appView != null)
       {
          return appView.isScaling();
       }

       return false;
    }

    /**
     * Sets the visibility of the live feed at the AttendeeService server,
     * when data is being captured.
     *
     * @param      visible  true if the feed is visible
     */
    public void setFeedVisible(boolean visible)
    {
       if (AttendeeService.isCapturingData())
       {
          attendeeServer.setFeedVisible(visible);
       }
    }

    /**
     * Returns the display name of the person hosting the AppShare session on
     * the user's client's group
     */
    String getHostName()
    {
       if (state == 1)
       {
          return null;
       }
       else
       {
          ClientInfo ci = clients.getMyClient();
          if (ci == null)
          {
             return null;
          }
          short myGrp = ci.getGroupID();
          // Returns the first client in this client's group that has the AppShare.host property.
          // The result is null when idle, when this client's own info is missing, or when no such
          // client exists.
          for (Iterator it = clients.iterator(); it.hasNext(); )
          {
             ci = (ClientInfo) it.next();
             if (ci.getGroupID() == myGrp &&
                 ci.getProperty("AppShare.host", false))
             {
                return ci.getDisplayName();
             }
          }
       }

       return null;
    }

    /**
     * Sets the name of the host on the user's client's group
     */
    public void setHostName()
    {
       ClientInfo ci = clients.getMyClient();
       if (ci != null &&
           AttendeeService.isCapturingData())
       {
          short myGrp = ci.getGroupID();
          for (Iterator it = clients.iterator(); it.hasNext(); )
          {
             ci = (ClientInfo) it.next();
             if (ci.getGroupID() == myGrp &&
                 ci.getProperty("AppShare.host", false) &&
                 hostName != null &&
                 AttendeeService.isCapturingData())
             {
                String newHostName = ci.getDisplayName();
                // The title changes only when the name changes. Since hostName starts as "", the
                // first non-empty name sets it. A null or empty name gives the plain title.
                if (!hostName.equals(newHostName))
                {
                   hostName = newHostName;
                   if (hostName != null && hostName.length() > 0)
                   {
                      attendeeServer.setTitle("App Share - " + hostName);
                   }
                   else
                   {
                      attendeeServer.setTitle("App Share");
                   }
                }
             }
          }
       }
    }

    /**
     * Accessor API for MediaImp
     */
    public int getState()
    {
       return state;
    }

    /**
     * Accessor API for MediaImp. Fetches a copy of the AppShare area of interest
     * Rectangle.
     *
     * @return       Rectangle object for AppShare AOI or an empty rectangle
     *               if there are no AOI's
     */
    public Rectangle getAOI()
    {
       if (aoiRect == null)
       {
          return new Rectangle();
       }
       else
       {
          // Returns a copy, so callers cannot change the live AOI.
          return new Rectangle(aoiRect);
       }
    }

    /**
     * Returns the list of applications from the host, or an empty list if
     * there is no host.
     */
    public ApplicationInformation[] getApplicationList(String me)
    {
       if (appHost == null)
       {
          return new ApplicationInformation[0];
       }
       else
       {
          return appHost.getApplicationList(null, me);
       }
    }

    /**
     * Asks the user what to share and starts hosting. Ignored unless the
     * bean is idle and a host is available.
     */
    public void requestToHost()
    {
       // Validate state
       if (state != 1)
       {
          // Only one selection at a time: the request is ignored unless the bean is idle.
          return;
       }
       if (appHost == null)
       {
          return;
       }

       final String prefix = appMod.getPrefix();
       final Preferences prefs = appMod.getPreferences();
       // The explanation appears on every request until the user ticks the checkbox. Ticking it
       // stores false under prefix + ".describeExtraPrivileges", whose default is true.
       if (extraPrivilegesAvailable &&
           !haveExtraPrivileges &&
           (prefs.getBooleanSetting(prefix + ".describeExtraPrivileges",
                                    true)))
       {
          // Explain extra privileges gained through AppShare

          JCheckBox checkBox =
             new JCheckBox(i18n.getString("AppShareBean.extraPrivilegesCheckBox"));
          MultilineLabel message =
             new MultilineLabel(i18n.getString("AppShareBean.extraPrivilegesMsg"));

          Object[] dialogBody =
             new Object[]
             {
                message,
                checkBox
             };

          ModalDialog.showMessageDialogTimeout(60,
                                               getAppFrame(),
                                               dialogBody,
                                               i18n.getString("AppShareBean.extraPrivilegesTitle"),
                                               JOptionPane.PLAIN_MESSAGE);

          // Save whether to remember
          if (checkBox.isSelected())
          {
             // The checkbox is read only after the dialog call returns.
             prefs.setSetting(prefix + ".describeExtraPrivileges", false);
          }
       }

       AppShareController ctl =
          new AppShareController()
          {
             /** AOI initial state */
             Rectangle initAOI = null;

             /** Application list */
             Object[] appList = null;

             public void selectRegion(Rectangle rgn)
             {
                // An empty region is rejected before any state change.
                if (rgn.isEmpty())
                {
                   throw new IllegalArgumentException("Empty shared region.");
                }

                // Clears the app list, so a region chosen after an app list is not started as an
                // app share.
                appList = null;
                initAOI = rgn;
                if (!startSharing())
                {
                   return;
                }

                // Reset selector
                ShareSelectDialog tmpdlog = selector;
                // Only a dialog that is no longer visible is disposed here; a visible one stays as
                // the selector.
                if (tmpdlog != null && !tmpdlog.isVisible())
                {
                   selector = null;
                   tmpdlog.dispose();
                }
             }

             public void selectApps(Object[] appsToShare)
             {
                if (appsToShare == null || appsToShare.length == 0)
                {
                   throw new IllegalArgumentException("Empty shared apps list.");
                }

                appList = appsToShare;
                // The initial AOI is the display bounds of the chosen apps, as reported by the
                // host.
                initAOI = appHost.getAppDisplayBounds(appList);
                if (!startSharing())
                {
                   return;
                }

                // Reset selector
                ShareSelectDialog tmpdlog = selector;
                if (tmpdlog != null && !tmpdlog.isVisible())
                {
                   selector = null;
                   tmpdlog.dispose();
                }
             }

             // Also called when starting fails, which returns the bean from 4 to idle.
             public void cancel()
             {
                // Reset state
                AppShareBean.this.changeState(4, 1);

                ShareSelectDialog tmpdlog = selector;
                selector = null;
                if (tmpdlog != null)
                {
                   tmpdlog.dispose();
                }
             }

             public void showOptions(Component parent)
             {
                if (appHost == null)
                {
                   return;
                }

                if (hostActions == null)
                {
                   return;
                }

                appMod.showOptions();
             }

             private boolean startSharing()
             {
                // Get present flag
                boolean present = false;
                ShareSelectDialog tmpdlog = selector;
                // autoPresent overrides the present choice made in the dialog.
                if (autoPresent)
                {
                   present = true;
                }
                else if (tmpdlog != null)
                {
                   present = tmpdlog.isToPresent();
                }

                // Start hosting
                if (startHosting(appList, initAOI))
                {
                   // Presenting is requested only after hosting has started.
                   if (present)
                   {
                      startPresenting();
                   }

                   return true;
                }

                // Tell the user that the session could not be started.
                ModalDialog.showMessageDialogAsync(120,
                                                   getAppFrame(),
                                                   i18n.getString("AppShareBean.startFailedMsg"),
                                                   i18n.getString("AppShareBean.startFailedTitle"),
                                                   JOptionPane.ERROR_MESSAGE);
                cancel();
                return false;
             }
          };

       // The state moves from 1 to 4 before the dialog exists, so a second request while choosing
       // is ignored.
       if (changeState(1, 4))
       {
          // selector must be assigned before setVisible, because controller callbacks made while
          // the dialog is open read that field.
          ShareSelectDialog tmpdlog =
             new ShareSelectDialog(getAppFrame(),
                                   i18n.getString("ShareSelectDialog.title"),
                                   appMod.getApplication().getAppName(),
                                   appMod.getApplication().getAppIcon(),
                                   appHost,
                                   ctl);

          // Set the dialog global
          selector = tmpdlog;

          // Show options
          tmpdlog.setVisible(true);
       }
    }

    /**
     * Starts hosting the specified apps and region.
     *
     * @param appList
     * @param initAOI
     * @return Whether it was possible to host
     */
    public boolean startHosting(Object[] appList, Rectangle initAOI)
    {
       // Initialize the variables
       int window = 8192;
       int bandwidth = getClient().getMaxXmitSpeed();
       AppShareMessage.Start msg = null;
       I18nMessage detail = null;
       Dimension scrn =
          Toolkit.getDefaultToolkit().getScreenSize();

       // Configure start message bandwidth controls
       if (bandwidth >= 0)
       {
          // When the transmit speed is negative, window keeps its default of 8192. Otherwise the
          // protocol derives the window from the speed.
          window = AppShareProtocol.getWindowSize(bandwidth);
       }

       // Initialize the region
       if (initAOI == null)
       {
          initAOI =
             new Rectangle(0, 0, scrn.width, scrn.height);
       }
       else
       {
          // Clips the requested region to the screen. For example, on a 1280x1024 screen a 200x200
          // region at (1200, 900) becomes 80x124 at the same origin. A region wholly off screen
          // becomes empty and is rejected below.
          initAOI =
             initAOI.intersection(new Rectangle(0, 0,
                                                scrn.width, scrn.height));
       }

       // Returns before any state change or message is sent, so the state stays at 4 and the
       // caller must cancel.
       if (initAOI.isEmpty())
       {
          return false;
       }

       if (appList != null && appList.length > 0)
       {
          StringBuffer appText =
             new StringBuffer(1024);

          for (int ix = 0; ix < appList.length; ix++)
          {
             if (ix > 0)
             {
                appText.append(",");
             }
             appText.append(appList[ix]);
          }
          // Lists the shared apps by their toString values, joined with commas. For example, apps
          // A and B give "A,B".
          detail =
             new I18nMessage(null, appText.toString());
       }
       else if (initAOI.getSize().equals(scrn))
       {
          // The region is already clipped to the screen, so a screen-sized region can only be the
          // whole desktop. Comparing sizes alone is enough.
          detail = new I18nMessage(this, "AppShareBean.indexDesktopMsg");
       }
       else
       {
          detail = new I18nMessage(this, "AppShareBean.indexRegionMsg");
       }

       // The start message carries the cache size, the window and the full screen size; the AOI
       // added below carries only the region. The cache size comes from the system property
       // com.dormelio.appshare.cache, read once at class load, with a default of 20480.
       msg =
          new AppShareMessage.Start(2,
                                    Platform.getPlatform(),
                                    AppShareBean.MAX_CACHE_SIZE,
                                    window,
                                    scrn.width,
                                    scrn.height,
                                    bgColor,
                                    detail);

       // Configure AOIs
       msg.addAOI(0,
                  initAOI.x, initAOI.y,
                  initAOI.width, initAOI.height);
       aoiPrev =
          new Rectangle(initAOI);

       // Send the start message
       boolean result = changeState(4, 5);
       // Nothing is sent unless the state moves from 4 to 5. If it does not, region, sharedApps
       // and remoteStarter keep their earlier values.
       if (result)
       {
          region =
             new Rectangle(initAOI);
          if (appList != null && appList.length > 0)
          {
             // The array is built with the runtime class of the first element. So the first
             // element must be non-null, and every other element must be an instance of that
             // class, or System.arraycopy throws ArrayStoreException. Copying keeps later changes
             // to the caller's array out of sharedApps.
             sharedApps =
                (Object[]) Array.newInstance(appList[0].getClass(), appList.length);
             System.arraycopy(appList, 0, sharedApps, 0, appList.length);
          }
          else
          {
             sharedApps = null;
          }
          // Reset every time hosting starts from this bean.
          remoteStarter = -Short.MAX_VALUE;

          if (AppShareDebug.AOI.show() ||
              AppShareDebug.START.show())
          {
             Debug.message(this, "sendStart", "Sending: " + msg.toString());
          }
          // handler is this bean unless it has been reassigned.
          msg.send((short) 0, handler);
       }

       return result;
    }

    /**
     * Starts presenting the application once hosting has started.
     */
    private void startPresenting()
    {
       // The first check runs 250 ms after hosting starts.
       Runnable presentAction =
          new Runnable()
          {
             public void run()
             {
                if (state == 5)
                {
                   // Still starting, check again shortly
                   LightweightTimer timer =
                      new LightweightTimer((byte) 2, this);
                   // Reschedules this same runnable every 100 ms. Polling has no limit while the
                   // state stays at 5, and any state other than 5 or 6 drops the request.
                   timer.scheduleIn(100L);
                   return;
                }
                else if (state != 6)
                {
                   return;
                }
                PresentationModeAPI presentationAPI = null;

                if (appMod != null)
                {
                   presentationAPI = appMod.getPresentationAPI();
                }

                if (presentationAPI == null)
                {
                   return;
                }

                // Mark as presentable and present self
                presentationAPI.setPresentable(appMod, true);
                // The module is marked presentable in every case, but it is presented only when
                // presentation is permitted.
                if (presentationAPI.isPresentationPermitted())
                {
                   presentationAPI.present(appMod, false);
                }
             }
          };

       LightweightTimer timer =
          new LightweightTimer((byte) 2, presentAction);
       timer.scheduleIn(250L);
    }

}
