package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CompatibleColor;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.DisabledIcon;
import com.dormelio.gui.component.KeyConfigPanel;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.gui.component.StatusBarPane;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SerializerThread;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Application sharing bean: the shared application view, its status bar
 * buttons, its menus and their listeners.
 */
public final class AppShareBean
   extends ApplicationBean
   implements ChannelListener, ChannelDataListener, AppShareMessageHandler,
              TilesEncodingListener, CursorMoveListener, CursorDefinitionListener, CursorChangeListener,
              KeyInputListener, ButtonInputListener, MouseMoveListener,
              ScrollWheelListener, AOIChangeListener, ShutDownListener,
              RunningApplictaionListener, ModularAppSizeNegotiator
{
   // ---------------------------------------------------------------- constants
      
   /** Flag that indicates if platform will support scaled image rendering. */
   public static final boolean CAN_SCALE = Platform.checkJavaVersion("1.2+");

   /** Flag that indicates if we're running on Mac OS X. */
   private static final boolean IS_MAC_OS_X = Platform.getOS() == 202;      


   // ----------------------------------------------------------------- members

   // --- normal member variables

   /** State: 1 = idle, 4 = transitional. */
   private int state = 1;

   /** Flag that's true after a flush is requested. */
   private volatile boolean flushing = false;

   /** Address of the host; -Short.MAX_VALUE when there is none. */
   private short host = -Short.MAX_VALUE;
   
   /** i18n support. */
   I18n i18n = new I18n(this); 
      
   /** The currently running app share module. */
   AppShareModule appMod = null;

   /** Scroller for the app shared view panel - adds scrolling to app view. */
   JScrollPane appViewScroller = new JScrollPane();

   /** Layout of the app share bean - uses scroll panel to fill pane by default. */
   BorderLayout appViewLayout = new BorderLayout();

   /** Panel in which we display the app shared - an observer of remote desktop contents. */
   AppSharingObserverPanel appView = new AppSharingObserverPanel();

   /** Model for the currently hosted share app being used. */
   AppSharingHost appHost = null;

   /** The toolbar button used for toggling preview. */
   JToggleButton previewTool = new JToggleButton(i18n.getIcon("AppShareBean.previewIcon"));

   /** The menu item used for toggling preview. */
   JMenuItem previewItem = new JMenuItem();

   /** The menu item used to access the other keystroke dialog. */
   JMenuItem sendOtherMenuItem = new CMenuItem(i18n.getString("AppShareBean.sendOtherKeyItem"));

   /** The popup menu item used to access the other keystroke dialog. */
   JMenuItem sendOtherPopupItem = new CMenuItem(i18n.getString("AppShareBean.sendOtherKeyItem"));

   /** The button for sending special keystrokes. */
   JButton keySendTool = new JButton(i18n.getIcon("AppShareBean.keySendToolIcon"));

   /** The popup menu for sending special keystrokes. */
   JPopupMenu keySendPopup = new CPopupMenu(i18n.getString("AppShareBean.sendKeyMenu"));

   /** The menu item that shares the whole desktop. */
   JMenuItem shareDesktopItem = new CMenuItem(i18n.getString("AppShareBean.shareDesktopMenuItem"));

   /** The menu that shares a particular application. */
   JMenu shareAppsMenu = new CMenu(i18n.getString("AppShareBean.shareAppsMenu"));

   /** Default option when sharing apps. */
   JMenuItem dftShareAppsItem = new CMenuItem(i18n.getString("AppShareBean.shareAppsDefaultItem"));

   /** Default message if no applications are available to share. */
   JMenuItem noAppsItem = new CMenuItem(i18n.getString("AppShareBean.shareAppsNoneItem"));

   /** The time when the application list was updated. */
   long shareAppsTime = 0L;

   /** Flag indicating if we hold special enhanced privileges. */
   boolean haveExtraPrivileges = false;

   /** Menu item for requesting extra privileges from OS (Vista). */
   JMenuItem requestExtraPrivilegesItem = new CMenuItem(i18n.getString("AppShareBean.requestExtraPrivileges"));

   /** Menu item for releasing extra privileges back to OS (Vista). */
   JMenuItem releaseExtraPrivilegesItem = new CMenuItem(i18n.getString("AppShareBean.releaseExtraPrivileges"));

   /** Timer for updating the app share menu so user's can see what's there. */
   LightweightTimer shareAppsUpdater = new LightweightTimer((byte) 2, updateAppMenu);

   /** Async stuff helper thread for dialogs and submenus. */
   SerializerThread asyncHelper = new SerializerThread("AppSharing Async Helper");

   // --- internal components
   
   /** stores buttons that can show up in the status bar */
   private StatusBarPane.StatusBar statusBar = new StatusBarPane.StatusBar(0, 3);
   
   /** contains the status bar and application viewer allowing control of buttons */
   private StatusBarPane statusPane = new StatusBarPane(appViewScroller, statusBar, 0);
      
   /** Check box that controls application view scaling. Only used in JRE1.2+ */
   private JToggleButton scaleChkBox = new JToggleButton();
   
   /** Icon for when scaling is on. */
   private ImageIcon scaleOnIcon = i18n.getIcon("AppShareBean.statusBar.scalingOnIcon");
   
   /** Icon for when scaling is off. */
   private ImageIcon scaleOffIcon = i18n.getIcon("AppShareBean.statusBar.scalingOffIcon");
   
   /** Button for requesting control of an application share session. */
   private JButton reqControl = new JButton(i18n.getIcon("AppShareBean.statusBar.reqControlIcon"));
   
   /** Button for repainting the local view. */
   private JButton repaintBtn = new JButton();

   /** Button for requesting an image refresh from the host. */
   private JButton refreshBtn = new JButton();

   /** Button for requesting image reset from host. Clears history. */
   private JButton resetBtn = new JButton();
   
   /** The toolbar button used for toggling markup. */
   private JButton markupTool = new JButton(i18n.getIcon("AppShareBean.markupToolIcon"));

   /** Toggle button for controlling preview in aux panel. */
   private JToggleButton previewSelector = 
         new JToggleButton(i18n.getIcon("AppShareBean.auxPreviewIcon"));

   /** Button for stopping an active share in aux panel. */
   private JButton auxStopBtn = new JButton(i18n.getIcon("AppShareBean.auxStopIcon"));

   /** Button for pausing/resuming an active share in aux panel. */
   private JToggleButton auxPauseBtn = new JToggleButton(i18n.getIcon("AppShareBean.auxPauseIcon"));

   /** Markup button in aux panel. */
   private JButton auxMarkupBtn = new JButton(i18n.getIcon("AppShareBean.auxMarkupIcon"));

   /** Markup delay 10 seconds menu item. */
   JMenuItem delay10MarkupItem = new CMenuItem(i18n.getString("AppShareBean.delay10MarkupItem"));

   /** Mark up pop-up menu for attention getter button. */
   private JPopupMenu auxMarkupMenu = new CPopupMenu();

   /** Popup listener for the aux 'Preview' selection. */
   private MouseListener auxPopupListener = null;

   /** Popup menu for making other selections on the aux panel. */
   private JPopupMenu auxPopupMenu = new CPopupMenu();

   /** Give control submenu. */
   JMenu auxGiveMenu = new CMenu(i18n.getString("AppShareBean.auxGiveControlMenu"));

   /** Revoke control menu item. */
   JMenuItem auxRevokeItem = new CMenuItem(i18n.getString("AppShareBean.auxRevokeItem"));

   /** Preview normal sized menu item. */
   private JCheckBoxMenuItem previewNormalItem = 
         new CCheckBoxMenuItem(i18n.getString("AppShareBean.auxNormalPreviewItem"));

   /** Preview double sized menu item. */
   private JCheckBoxMenuItem previewDoubleItem = 
         new CCheckBoxMenuItem(i18n.getString("AppShareBean.auxDoublePreviewItem"));

   /** Aux panel associated with the active app share module. */
   MonitorPane monitor = null;

   /** Dialog that shows the preview. */
   private CDialog previewDialog = null;


   /**
    * Builds the view panel inside a scroller, the status bar buttons,
    * the menus and their listeners.
    */
   private void initComponents()
      throws Exception
   {
      clients.getProperty("AppShare.enabled", false);
      boolean access = false;

      clients.getMyClient();
      
      // view panel setup
      setPreferredSize(new Dimension(400, 300));
      setLayout(appViewLayout);
      add(statusPane, BorderLayout.CENTER);

     
      // application view panel setup
      appView.setBackground(Color.darkGray);
      
      // Replaces the plain viewport so that, while the view is paused under Java2D, the snapshot
      // is drawn stretched to the viewport before the normal children paint on top. Without
      // CAN_SCALE nothing extra is drawn and only super.paint runs.
      JViewport viewport = new JViewport()
         {
         /**
          * Paints background using scaled image if paused.
          * @param g graphics context.
          */
         public void paint(Graphics g)
            {
            if (Platform.isJava2D() && appView.isPaused())
            {
               if (CAN_SCALE)
               {
                  Graphics2D g2d = (Graphics2D) g;
                  Object scaleHint = g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);

                  // need to hide completely before we paint so
                  // app shared image will not blend with current
                  // observer
                  appView.setVisible(false);
                  appView.paint(g);
                  appView.setVisible(true);

                  Image scaleShot = appView.getSnapImage() ;
                  g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                     RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                  // The snapshot is stretched to the viewport's width and height independently, so
                  // aspect ratio is not kept. For example, an 800x600 snapshot in a 400x300
                  // viewport is halved on both axes.
                  g2d.drawImage(scaleShot, 0, 0, getWidth(), getHeight(), this);
                  // Puts back the interpolation hint read above, so later painting on the same
                  // Graphics keeps the caller's setting.
                  g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, scaleHint);
               }
            }
            
            // Always runs, so the live view is painted over the scaled snapshot. This only shows
            // through because the view and viewport are non-opaque.
            super.paint(g);
            }
         };
      
      PropertyChangeListener watermarkListener = new PropertyChangeListener(){
         public void propertyChange(PropertyChangeEvent ev){
            repaint();
         }
      };
      // Any change to the watermark setting repaints the whole bean.
      AppShareDebug.WATERMARK.addPropertyChangeListener(watermarkListener);

      appViewScroller.setBorder(new EmptyBorder(0, 0, 0, 0));
      appViewScroller.setBounds(0, 0, getWidth(), getHeight());
      appViewScroller.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      appViewScroller.setViewport(viewport);
      appViewScroller.getViewport().add(appView);
      // None of these three fills its background, so whatever the custom viewport paints
      // underneath stays visible. The darkGray background set above is therefore not filled by
      // Swing while the view is non-opaque.
      appView.setOpaque(false);
      appViewScroller.setOpaque(false);
      appViewScroller.getViewport().setOpaque(false);
      // Alpha 128 of 255 leaves the status bar about half transparent over the view.
      statusBar.setAlpha(128);
      statusBar.setBackground(Color.white);
      // The bar starts hidden. Its show mode is set further below.
      statusBar.setVisible(false);
      statusBar.setBorder(BorderFactory.createCompoundBorder
            (BorderFactory.createMatteBorder(0, 1, 1, 1, 
                CompatibleColor.makeColor(Color.gray, 128)), 
             BorderFactory.createMatteBorder(0, 1, 1, 1, 
                CompatibleColor.makeColor(Color.white, 160))));
      statusBar.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 2));
      
      //Add the check box allowing user optional scale control.
      if(CAN_SCALE)
         statusBar.add(scaleChkBox);
      
      scaleChkBox.setMargin(new Insets(0, 0, 0, 0));
      // Min, preferred and max are all 28x28, so the FlowLayout does not resize the button.
      scaleChkBox.setMinimumSize(new Dimension(28, 28));
      scaleChkBox.setPreferredSize(new Dimension(28, 28));
      scaleChkBox.setMaximumSize(new Dimension(28, 28));
      
      scaleChkBox.setSelectedIcon(scaleOnIcon);
      scaleChkBox.setIcon(scaleOffIcon);
      scaleChkBox.setToolTipText(i18n.getString("AppShareBean.statusBar.scalingOffTip"));
      RollOverBehavior.install(scaleChkBox);
      
      // The action listener reacts only to user clicks. The change listener below keeps the
      // tooltip in step with any selection change, including programmatic ones.
      scaleChkBox.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            setScalingSwing(scaleChkBox.isSelected());
            }
         });
         
      scaleChkBox.addChangeListener(new ChangeListener()
         {
         public void stateChanged(ChangeEvent ev)
            {
            String tip = null;
            if(scaleChkBox.isSelected())
               tip = i18n.getString("AppShareBean.statusBar.scalingOnTip");
            else
               tip = i18n.getString("AppShareBean.statusBar.scalingOffTip");
            scaleChkBox.setToolTipText(tip);
            }
         });

      //Add the 'request control' button allowing viewers to request host control
      statusBar.add(reqControl);
      reqControl.setMargin(new Insets(0, 0, 0, 0));
      reqControl.setMinimumSize(new Dimension(28, 28));
      reqControl.setPreferredSize(new Dimension(28, 28));
      reqControl.setMaximumSize(new Dimension(28, 28));
      // The disabled look is derived from the same icon the button shows when enabled.
      reqControl.setDisabledIcon((new DisabledIcon(
            i18n.getIcon("AppShareBean.statusBar.reqControlIcon"))));
      RollOverBehavior.install(reqControl);
      reqControl.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // Control is requested only in state 2 and only when a host address is found.
            // -Short.MAX_VALUE means no host.
            short hostAddr = findHostAddress();
            if(state==2 && hostAddr!=-Short.MAX_VALUE)
               sendRemoteStart(hostAddr, 4, 0);
            }
         });
         
      // Shows or hides the three debug buttons whenever the debug setting changes. Each button
      // also takes its initial visibility from the same setting.
      AppShareDebug.DEBUG.addPropertyChangeListener(new PropertyChangeListener()
         {
         public void propertyChange(PropertyChangeEvent ev)
            {
            repaintBtn.setVisible(AppShareDebug.DEBUG.show());
            refreshBtn.setVisible(AppShareDebug.DEBUG.show());
            resetBtn.setVisible(AppShareDebug.DEBUG.show());
            }
         });

      //Add the 'repaint' button allowing viewers to repaint their screen from current state.
      repaintBtn.setMargin(new Insets(0, 0, 0, 0));
      repaintBtn.setMinimumSize(new Dimension(28, 28));
      repaintBtn.setPreferredSize(new Dimension(28, 28));
      repaintBtn.setMaximumSize(new Dimension(28, 28));
      repaintBtn.setIcon((i18n.getIcon("AppShareBean.statusBar.repaintIcon")));
      repaintBtn.setToolTipText(i18n.getString("AppShareBean.statusBar.repaintTip"));
      repaintBtn.setVisible(AppShareDebug.DEBUG.show());
      RollOverBehavior.install(repaintBtn);
      repaintBtn.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            appView.repaint();
            }
         });
      statusBar.add(repaintBtn);

      //Add the 'refresh' button allowing viewers to refresh their screen from current state.
      refreshBtn.setMargin(new Insets(0, 0, 0, 0));
      refreshBtn.setMinimumSize(new Dimension(28, 28));
      refreshBtn.setPreferredSize(new Dimension(28, 28));
      refreshBtn.setMaximumSize(new Dimension(28, 28));
      refreshBtn.setIcon((i18n.getIcon("AppShareBean.statusBar.refreshIcon")));
      refreshBtn.setToolTipText(i18n.getString("AppShareBean.statusBar.refreshTip"));
      refreshBtn.setVisible(AppShareDebug.DEBUG.show());
      RollOverBehavior.install(refreshBtn);
      refreshBtn.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // Paints over the view in red before asking for a refresh, which makes the pending
            // refresh visible until new image data arrives.
            appView.paintOver(0xff0000);
            AppShareMessage.Refresh refresh = new AppShareMessage.Refresh();
            refresh.send((short) 0, AppShareBean.this);
            }
         });
      statusBar.add(refreshBtn);

      //Add the 'reset' button allowing viewers to clear tiles and reset from current state.
      resetBtn.setMargin(new Insets(0, 0, 0, 0));
      resetBtn.setMinimumSize(new Dimension(28, 28));
      resetBtn.setPreferredSize(new Dimension(28, 28));
      resetBtn.setMaximumSize(new Dimension(28, 28));
      resetBtn.setIcon((i18n.getIcon("AppShareBean.statusBar.resetIcon")));
      resetBtn.setToolTipText(i18n.getString("AppShareBean.statusBar.resetTip"));
      resetBtn.setVisible(AppShareDebug.DEBUG.show());
      RollOverBehavior.install(resetBtn);
      resetBtn.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // Local history is purged before the Flush goes out. flushing is set only after the
            // send, and it is volatile so other threads see the change.
            appView.purgeHistory();
            AppShareMessage flusher = new AppShareMessage.Flush();
            flusher.send((short) 0, AppShareBean.this);
            flushing = true;
            }
         });
      statusBar.add(resetBtn);

      // Mode 1 is used when the bar holds no buttons and mode 2 when it does.
      if(statusBar.getComponentCount() == 0)
         statusPane.setShowMode(1);
      else
      {
         statusPane.setShowMode(2);
         
         appView.addInputEnabledListener(new AppSharingObserverPanel.InputEnabledListener()
         {
            public void inputEnableChanged(boolean inputEnabled)
            {
               boolean presentingMe = false;
               PresentationModeAPI presentationAPI = null;

               if(appMod != null)
               {
                  presentationAPI = appMod.getPresentationAPI();
                  // presentingMe is true only when a presentation API exists, a presentation is
                  // running, and the presented module is this same appMod instance.
                  if(presentationAPI != null && presentationAPI.isPresenting())
                     presentingMe = (presentationAPI.getPresentedModule() == appMod);
               }
               
               // Mode 1 is used while input is enabled or while this module is the one being
               // presented. Otherwise mode 2 is used.
               statusPane.setShowMode((inputEnabled || presentingMe) ? 1 : 2);
            }
         });
      }
         
      //Add a component listener so we know when to recalculate scale if bounds change while scaling
      if(CAN_SCALE)
      {
         appViewScroller.addComponentListener(new ComponentListener()
            {
            /** Invoked when the component's size changes. */
            public void componentResized(ComponentEvent ev)
            {
               // tell view to re-scaled image 
               appView.setScaleSize(appViewScroller.getWidth(), appViewScroller.getHeight());  
            }

            /** Invoked when the component's position changes. */
            public void componentMoved(ComponentEvent ev)
            {
            }

            /** Invoked when the component has been made visible. */
            public void componentShown(ComponentEvent ev)
            {
            }

            /** Invoked when the component has been made invisible. */
            public void componentHidden(ComponentEvent ev)
            {
            }
         });
         
         // The resize listener fires only on later size changes, so the current scroller size is
         // passed once here.
         appView.setScaleSize(appViewScroller.getWidth(), appViewScroller.getHeight());
      }

      // toolbar buttons and menu items
      
      previewTool.setSelected(false);
      previewTool.setToolTipText(i18n.getString("AppShareBean.previewShowToolTip"));
      previewTool.setPreferredSize(new Dimension(28, 28));
      previewTool.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The tool does nothing without a module, when this client is not hosting, or when the
            // aux panel is already showing.
            if (appMod == null)
               return;
            if (!isHosting())
               return;

            if ((appMod.getAuxAPI() != null) && appMod.getAuxAPI().isAuxiliaryShowing())
               return;

            if (previewTool.isSelected())
               showPreviewDialog();
            else
               hidePreviewDialog();
         }
      });
      
      markupTool.setToolTipText(i18n.getString("AppShareBean.markupToolBtnTip"));
      markupTool.setPreferredSize(new Dimension(28, 28));
      markupTool.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent ev)
         {
            snapImage();
         }
      });
      
      keySendTool.setToolTipText(i18n.getString("AppShareBean.keySendToolTip"));
      keySendTool.setPreferredSize(new Dimension(28, 28));
      keySendTool.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // show menu popup near the key send tool button
            keySendPopup.show(
               keySendTool, 0, keySendTool.getSize().height);
            }
         });
      
      ActionListener sendOtherAction = new ActionListener()
         {
         public void actionPerformed(final ActionEvent ev)
            {
            // Runs on the serializer thread, so the modal dialog does not block the thread that
            // fired the menu action. State and host are checked when the task runs, not when the
            // item was clicked.
            asyncHelper.invokeLater(new Runnable()
               {
               public void run()
                  {
                  // do nothing unless in state 3
                  if (state != 3)
                     return;
            
                  // no host to send the key to
                  if (host == -Short.MAX_VALUE)
                     return;
               
                  // bring up modal dialog
                  KeyConfigPanel content = new KeyConfigPanel(0, 0, true);
                  // The dialog opens with initial focus on the panel's primary component. Anything
                  // other than OK, including closing the dialog, sends nothing.
                  int which = ModalDialog.showOptionDialog(
                     AppShareBean.this,             // parent component
                     content,                       // the configuration panel
                     i18n.getString("AppShareBean.sendOtherKeyTitle"), // title
                     2,                             // OK and Cancel buttons
                     -1,                            // plain message, no icon
                     null,
                     null, null, content.getPrimaryComponent());
                     
                  
                  if (which != JOptionPane.OK_OPTION)
                     return;
               
                  // The key goes through the component that fired the action, which is either the
                  // menu item or the popup item, since both share this listener.
                  simulateKey((Component) ev.getSource(), content.getKeyCode(), content.getKeyModifiers());
                  }
               });
            }
         };
      
      // The same listener serves both the popup item and the menu item.
      sendOtherPopupItem.addActionListener(sendOtherAction);
      sendOtherMenuItem.addActionListener(sendOtherAction);

      shareDesktopItem.setEnabled(false);
      shareDesktopItem.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // Hosting starts only when changeState reports the move from 1 (idle) to 4
            // (transitional). The finally block returns the state to 1 whether startHosting
            // returns or throws.
            if (!changeState(1, 4))
               return;
            
            try{ startHosting(null,null); } finally{ changeState(4, 1); }

            }
         });

      dftShareAppsItem.setEnabled(false);
      noAppsItem.setEnabled(false);
      shareAppsMenu.setEnabled(false);
      shareAppsMenu.add(dftShareAppsItem);
      shareAppsMenu.addMenuListener(new MenuListener()
         {
         JMenuItem macInfoItem = null;
         public void menuSelected(MenuEvent e)
            {
            if (appHost == null)
               return;
            // Hosts reporting capabilities below 3 get no application list, and the menu keeps its
            // current items.
            if (appHost.getCapabilities() < 3)
               return;
            if (IS_MAC_OS_X)
            {
               // On Mac OS X the menu is rebuilt (default item plus a disabled info item) only
               // when more than 30000 ms (30 s) have passed since shareAppsTime. The list itself
               // is refreshed asynchronously on every opening.
               if (System.currentTimeMillis() - shareAppsTime > 30000L)
               {
                  shareAppsMenu.removeAll();
                  shareAppsMenu.add(dftShareAppsItem);
                  // The info item is created once and reused on later rebuilds.
                  if (macInfoItem == null)
                  {
                     macInfoItem = new CMenuItem(i18n.getString("AppShareBean.shareAppsMacInfoItem"));
                     macInfoItem.setEnabled(false);
                  }
                  shareAppsMenu.add(macInfoItem);
               }
               asyncHelper.invokeLater(updateMacAppList);
            }
            else
            {
               // Elsewhere the list is fetched synchronously, using this frame's title. The menu
               // is then refreshed every 1000 ms until it is deselected or cancelled.
               ApplicationInformation []appList =
                  appHost.getApplicationList(null,getAppFrame().getTitle());
               populateSharedAppsMenu(appList);
               shareAppsUpdater.scheduleEvery(1000L);
            }
            }
            
         public void menuDeselected(MenuEvent e)
            {
            // Stops the periodic refresh once the menu closes, so it runs only while the menu is
            // open.
            shareAppsUpdater.cancel();
            }
            
         public void menuCanceled(MenuEvent e)
            {
            shareAppsUpdater.cancel();
            }
         });
      Mnemonic.setTextAndMnemonic(previewItem, i18n.getString("AppShareBean.previewShowMenuItem"));
      previewItem.setEnabled(isHosting());
      previewItem.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // Acts as a toggle, hiding the dialog if it is showing and opening it otherwise.
            if (previewDialog != null && previewDialog.isShowing())
               hidePreviewDialog();
            else
               showPreviewDialog();
            }
         });

      requestExtraPrivilegesItem.setIcon(i18n.getIcon("AppShareBean.VistaShieldIcon"));
      requestExtraPrivilegesItem.setEnabled(false);
      requestExtraPrivilegesItem.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            if (appHost == null)
               return;
            try
            {
               // The flag changes only if the call returns. On a RuntimeException it keeps its
               // previous value and the menu items are left as they were.
               haveExtraPrivileges = appHost.requestExtraPrivileges();
               if (haveExtraPrivileges)
               {
                  requestExtraPrivilegesItem.setEnabled(false);
                  releaseExtraPrivilegesItem.setEnabled(true);
                  if (appMod != null)
                     appMod.setHostLimited(false);
               }
               else
               {
                  ModalDialog.showMessageDialogAsync(60, getAppFrame(),
                     i18n.getString("AppShareBean.extraPrivilegesDeniedMsg"),
                     i18n.getString("AppShareBean.extraPrivilegesDeniedTitle"),
                     1);
               }
            }
            catch (RuntimeException re)
            {
               ModalDialog.showMessageDialogAsync(60, getAppFrame(),
                  i18n.getString("AppShareBean.requestExtraPrivilegesErrMsg", re.toString()),
                  i18n.getString("AppShareBean.requestExtraPrivilegesErrTitle"),
                  0);
            }
            }
         });

      releaseExtraPrivilegesItem.setEnabled(false);
      releaseExtraPrivilegesItem.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            if (appHost == null)
               return;
            try
            {
               // The flag is cleared before the release call. If release throws, the flag stays
               // false while the request and release items keep their old enabled states.
               haveExtraPrivileges = false;
               appHost.releaseExtraPrivileges();
               requestExtraPrivilegesItem.setEnabled(true);
               releaseExtraPrivilegesItem.setEnabled(false);
               if (appMod != null)
                  appMod.setHostLimited(true);
            }
            catch (RuntimeException re)
            {
               ModalDialog.showMessageDialogAsync(60, getAppFrame(),
                  i18n.getString("AppShareBean.releaseExtraPrivilegesErrMsg", re.toString()),
                  i18n.getString("AppShareBean.releaseExtraPrivilegesErrTitle"),
                  0);
            }
            }
         });

      // --- aux panel components
         
      auxPopupListener = new MouseAdapter()
         {
         public void mouseReleased(MouseEvent ev)
            {
            if (!ev.isPopupTrigger())
               return;
            if (monitor == null)
               return;
            // The size choices appear only while the aux preview is off. The items below show the
            // monitor's current mode: 2 maps to normal and 1 to double.
            boolean visible = !previewSelector.isSelected();
            previewNormalItem.setSelected(monitor.getDisplayMode() == 2);
            previewDoubleItem.setSelected(monitor.getDisplayMode() == 1);
            previewNormalItem.setVisible(visible);
            previewDoubleItem.setVisible(visible);
            Dimension dim = auxPopupMenu.getPreferredSize();
            // Places the popup so its bottom-right corner sits at the click point. For example, a
            // click at (10, 5) with a 120x80 menu shows it at (-110, -75) relative to the button.
            auxPopupMenu.show(previewSelector, ev.getPoint().x - dim.width, ev.getPoint().y - dim.height);
            }
            
         // Popup triggers arrive on different mouse events depending on the platform. Clicks are
         // therefore routed through the same trigger check as releases.
         public void mouseClicked(MouseEvent ev)
         {
            mouseReleased(ev);
         }
            
         };
      previewSelector.setToolTipText(i18n.getString("AppShareBean.previewShowToolTip"));
      previewSelector.addMouseListener(auxPopupListener);
      // A ChangeListener fires on programmatic selection too. So the size items below, which call
      // previewSelector.setSelected(true), also open the aux preview through here.
      previewSelector.addChangeListener(new ChangeListener()
         {
         public void stateChanged(ChangeEvent ev)
            {
            if (appMod == null)
               return;
            if (previewSelector.isSelected())
               showPreviewAuxPanel();
            else
               hidePreviewAuxPanel();
            }
         });

      auxRevokeItem.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            takeControl();
            }
         });
      auxPopupMenu.add(auxRevokeItem);
      auxPopupMenu.add(auxGiveMenu);
      // Makes the normal and double size items mutually exclusive.
      ButtonGroup prevSizeGroup = new ButtonGroup();
      auxPopupMenu.addSeparator();
      previewNormalItem.addItemListener(new ItemListener()
         {
         public void itemStateChanged(ItemEvent ev)
            {
            if (previewNormalItem.isSelected() && monitor != null)
            {
               monitor.setDisplayMode(2);
               if (!previewSelector.isSelected())
                  previewSelector.setSelected(true);
            }
            }
         });
      prevSizeGroup.add(previewNormalItem);
      auxPopupMenu.add(previewNormalItem);
      previewDoubleItem.addItemListener(new ItemListener()
         {
         public void itemStateChanged(ItemEvent ev)
            {
            if (previewDoubleItem.isSelected() && monitor != null)
            {
               monitor.setDisplayMode(1);
               if (!previewSelector.isSelected())
                  previewSelector.setSelected(true);
            }
            }
         });
      prevSizeGroup.add(previewDoubleItem);
      auxPopupMenu.add(previewDoubleItem);
      // Normal is the default size. Its item listener leaves the monitor alone while monitor is
      // null.
      previewNormalItem.setSelected(true);

      auxStopBtn.setToolTipText(i18n.getString("AppShareBean.auxStopTip"));
      auxStopBtn.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // A host stops its own share, while a viewer asks the remote side to stop. The module
            // UI is updated in both cases.
            if (isHosting())
               stop();
            else
               sendRemoteStop();
            if (appMod != null)
               appMod.updateUI();
            }
         });
         
      auxPauseBtn.setSelectedIcon(i18n.getIcon("AppShareBean.auxResumeIcon"));
      auxPauseBtn.setToolTipText(i18n.getString("AppShareBean.auxPauseTip"));
      auxPauseBtn.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            // Pausing applies only to a share this client hosts.
            if (!isHosting())
               return;
               
            setPaused(auxPauseBtn.isSelected());
            }
         });
         
      auxMarkupBtn.setToolTipText(i18n.getString("AppShareBean.auxMarkupTip"));
      auxMarkupBtn.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            snapImage();
            }
         });
      auxMarkupBtn.addMouseListener(new MouseAdapter()
         {
         public void mouseReleased(MouseEvent ev)
            {
            // Unlike the preview selector, this menu opens only from a popup trigger on mouse
            // release.
            if (!ev.isPopupTrigger())
            {
               return;
            }
            Dimension dim = auxMarkupMenu.getPreferredSize();
            auxMarkupMenu.show(auxMarkupBtn, ev.getPoint().x - dim.width, ev.getPoint().y - dim.height);
            }
         });
      auxMarkupMenu.add(delay10MarkupItem);
      delay10MarkupItem.addActionListener(new ActionListener()
         {
         public void actionPerformed(ActionEvent ev)
            {
            snapImage(10);
            }
         });
   }

}
