package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.groupware.imps.PublishUrlAPI;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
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

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Public chat module.
 */
public class DirectMsgModule extends ModuleAdapter implements ItemListener, ActionListener {
   /** Internationalization object for this class */
   private I18n i18n = new I18n(this);

   /** Header icon for this module */
   private ImageIcon hdr = null;

   /** "Access control" icon for this module */
   private ImageIcon access = null;

   /** "Active" icon for this module */
   private ImageIcon active = null;

   /** "Active off" icon for this module */
   private ImageIcon activeOff = null;

   /** Tool bar icon for this module */
   private ImageIcon tool = null;

   /**
    * Replaced by each configure call. It is null before then, so reset, save and the font menus
    * need configure to have run first.
    */
   private DirectMsgBean dmBean = null;

   private PresentationModeAPI presentAPI = null;

   /** Menu item for saving the chat log */
   private JMenuItem saveMenu = null;

   /** Menu item for focusing on the entry component of this module */
   private JMenuItem enterMenu = null;

   /** Menu for controlling the bean's conversation display font */
   private JMenu displayFontMenu = null;

   /** Menu for controlling the bean's transmission font */
   private JMenu sendFontMenu = null;

   /** Menu item for toggling the visibility of this module */
   private JCheckBoxMenuItem viewMenu = null;

   /** Tool bar toggle for toggling the visibility of this module */
   private JToggleButton viewTool = null;

   /**
    * Read from i18n as the instance is built; field initializers run in order, so i18n above must
    * stay declared before this field.
    */
   private final String ANNOUNCE_NOTIFICATION =
         i18n.getString("DirectMsgModule.announceNotification");

   private PublishAPI publishAPI = new PublishAPI();

   /**
    * Menu states change on the Swing thread through swingInvokeLater. engaged is read here and
    * captured, so the Runnable applies this event's state and not whatever the API reports later.
    */
   private ChangeListener presentListener = new ChangeListener() {
         public void stateChanged(ChangeEvent ev) {
            final PresentationModeAPI presAPI = (PresentationModeAPI) ev.getSource();
            final boolean engaged = presAPI.isPresentationEngaged();
            Debug.swingInvokeLater(new Runnable() {
                  public void run() {
                     enterMenu.setEnabled(!engaged);
                     displayFontMenu.setEnabled(!engaged);
                     sendFontMenu.setEnabled(!engaged);
                  }
               });
         }
      };

   /** Cached class objects for the API lookups */
   static Class publishUrlAPIClass;
   /**
    * Resolved by classForName on first use and cached for all instances; provide and revoke must
    * use the same Class.
    */
   static Class presentationModeAPIClass;

   /**
    * Create the Public Chat Module instance. This constructor registers all of
    * the module's resources.
    */
   public DirectMsgModule() {
      super("Chat"); //$NON-NLS-1$
      VersionManager.getInstance().registerComponent(this);

      // Module "brand"
      registerModuleType(5);
      registerTitleAndMnemonic(i18n.getString("DirectMsgModule.title"));

      // Icons: header, access control, and tool bar
      this.hdr = i18n.getIcon("DirectMsgModule.headerIcon");
      this.access = i18n.getIcon("DirectMsgModule.accessIcon");
      this.active = i18n.getIcon("DirectMsgModule.activeIcon");
      this.activeOff = i18n.getIcon("DirectMsgModule.activeOffIcon");
      this.tool = i18n.getIcon("DirectMsgModule.toolIcon");

      // Interface menu and tool items: save conversation, show module, show
      // entry component
      this.saveMenu = new CMenuItem(i18n.getString("DirectMsgModule.conversation")); //$NON-NLS-1$
      this.enterMenu = new CMenuItem(i18n.getString("DirectMsgModule.enterMenuItem")); //$NON-NLS-1$
      // Menu shortcut key plus M, for example Ctrl+M or Command+M depending on the platform's
      // shortcut modifier.
      this.enterMenu.setAccelerator(KeyStroke.getKeyStroke('M', Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask()));
      // Stays disabled until updateState or the presentation listener enables it.
      this.enterMenu.setEnabled(false);
      this.viewMenu = new CCheckBoxMenuItem(i18n.getString("DirectMsgModule.showMenuItem")); //$NON-NLS-1$
      this.viewTool = new JToggleButton(this.tool);
      this.viewTool.setPreferredSize(new Dimension(28, 28));

      // User info (room list) column
      AccessInfoColumn col = new AccessInfoColumn(i18n
            .getString("DirectMsgModule.columnTitle"), //$NON-NLS-1$
            this.hdr, "directMessagingFloor", "directMessagingActive"); //$NON-NLS-1$ //$NON-NLS-2$
      col.setIcons(null, this.access, this.active, this.activeOff, this.hdr);
      col.setHeaderTooltip(i18n.getString("DirectMsgModule.columnTooltip"), //$NON-NLS-1$
            false);
      col.setHeaderTooltip(i18n.getString("DirectMsgModule.columnTooltipChair"), //$NON-NLS-1$
            true);

      // Register interface listeners
      this.enterMenu.addActionListener(this);
      this.saveMenu.addActionListener(this);
      this.viewMenu.addItemListener(this);
      this.viewTool.addItemListener(this);

      // Register all resources
      registerIcon(this.tool);
      registerUserInfoColumn(col);
      registerInterfaceItem(1, 6, this.saveMenu);
      registerInterfaceItem(1, 1, this.viewMenu);
      registerInterfaceItem(2, 1, this.viewTool);
      registerInterfaceItem(1, 2, this.enterMenu);
   }

   /**
    * Create the module's UI by instantiating the DirectMsgBean GUI and
    * registering its font menus.
    */
   public void configure() {
      // Builds the bean without client, frame or module links and registers no APIs, notification
      // or listeners, unlike the two-argument configure.
      this.dmBean = new DirectMsgBean();
      setBean(this.dmBean);
      registerFontItem();
   }

   /**
    * Complete the module's configuration: create the DirectMsgBean, register
    * its interface items, the provided and used APIs and the required
    * listeners.
    */
   public void configure(Client client, Frame top) {
      this.dmBean = new DirectMsgBean();
      this.dmBean.setAppFrame(top);
      this.dmBean.setClient(client);
      this.dmBean.setModule(this);
      setBean(this.dmBean);
      registerSelectionListener(this.dmBean);

      registerFontItem();
      registerInterfaceItem(5, 3, this.dmBean
            .getAuxSelector());
      registerNotification(ANNOUNCE_NOTIFICATION, true);

      // Offers this module's publishAPI under the PublishUrlAPI class; unconfigure revokes it
      // under the same class.
      if (this.publishAPI == null)
         this.publishAPI = new PublishAPI();
      Imps.provideAPI(publishUrlAPIClass == null ? (publishUrlAPIClass =
            classForName("com.dormelio.groupware.imps.PublishUrlAPI")) // NON-NLS
            : publishUrlAPIClass, this.publishAPI);
      this.presentAPI =
            (PresentationModeAPI) Imps.findBest(presentationModeAPIClass == null
                  ? (presentationModeAPIClass =
                        classForName("com.dormelio.groupware.imps.PresentationModeAPI")) // NON-NLS
                  : presentationModeAPIClass);
      // With no provider found, no listener is attached, so presentation state never disables the
      // menus.
      if (this.presentAPI != null)
         this.presentAPI.addPresentationStateListener(this.presentListener);

      ClientInfo me = this.dmBean.getClientList().getMyClient();
      // Without a local client entry the property is simply not set.
      if (me != null)
         me.setProperty("directMessagingChatActive", true); //$NON-NLS-1$
   }

   /**
    * Return true while the publishing API has not been released by
    * unconfigure.
    */
   public boolean isConfigured() {
      // publishAPI is created at construction and again by configure after unconfigure clears it,
      // so this stays false until the next configure.
      return this.publishAPI != null;
   }

   /**
    * Undo configuration activity.
    */
   public void unconfigure() {
      // The listener is removed before presentAPI is dropped; afterwards the reference is lost and
      // removal is no longer possible.
      if (this.presentAPI != null)
         this.presentAPI.removePresentationStateListener(this.presentListener);
      this.presentAPI = null;
      // The null check makes a repeated unconfigure skip the revoke.
      if (this.publishAPI != null) {
         Imps.revokeAPI(publishUrlAPIClass == null ? (publishUrlAPIClass =
               classForName("com.dormelio.groupware.imps.PublishUrlAPI")) // NON-NLS
               : publishUrlAPIClass, this.publishAPI);
         this.publishAPI = null;
      }
   }

   /**
    * Create the font menus for this module if needed and register them with
    * the module UI.
    */
   private void registerFontItem() {
      // Each menu is built and registered only on the first call and then reused; its items are
      // rebuilt on every call so they act on the current bean.
      if (this.displayFontMenu == null) {
         this.displayFontMenu =
               new CMenu(i18n.getString("DirectMsgModule.displayTextMenu")); //$NON-NLS-1$
         registerInterfaceItem(1, 3, this.displayFontMenu);
      }
      this.displayFontMenu.removeAll();
      {
         this.displayFontMenu.add(this.dmBean.makeConversationBiggerItem());
         this.displayFontMenu.add(this.dmBean.makeConversationSmallerItem());
         this.displayFontMenu.add(this.dmBean.makeConversationRestoreDefaultItem());
         this.displayFontMenu.add(this.dmBean.makeConversationSizeMenu());
      }
      if (this.sendFontMenu == null) {
         this.sendFontMenu =
               new CMenu(i18n.getString("DirectMsgModule.controlTextMenu")); //$NON-NLS-1$
         registerInterfaceItem(1, 3, this.sendFontMenu);
      }
      this.sendFontMenu.removeAll();
      {
         this.sendFontMenu.add(this.dmBean.makeControlBiggerItem());
         this.sendFontMenu.add(this.dmBean.makeControlSmallerItem());
         this.sendFontMenu.add(this.dmBean.makeControlRestoreDefaultItem());
         this.sendFontMenu.add(this.dmBean.makeControlSizeMenu());
      }
   }

   /**
    * Forward the state management request to the DirectMsgBean.
    */
   public void reset() {
      // dmBean is null until one of the configure methods has run.
      this.dmBean.reset();
   }

   /**
    * Forward the visibility toggle to the module's visibility handling.
    */
   public void itemStateChanged(ItemEvent e) {
      visibilityItemStateChanged(e);
   }

   /**
    * Interpret an action related to this module's interface and forward the
    * conversation save and "enter menu" focus requests to the DirectMsgBean.
    */
   public void actionPerformed(ActionEvent e) {
      if (e.getSource() == this.saveMenu)
         this.dmBean.save();
      else if (e.getSource() == this.enterMenu)
         this.dmBean.setFocus();
   }

   /**
    * Update the menu state based on the given flags. The enterMenu will be
    * enabled when a connection is live and no playback is active; the
    * sendFontMenu is enabled when no playback is active.
    * 
    * @param connected
    *           whether a connection is live
    * @param playback
    *           whether playback is active
    */
   void updateState(boolean connected, boolean playback) {
      this.enterMenu.setEnabled(connected && !playback);
      this.sendFontMenu.setEnabled(!playback);
   }

   void postAnnouncement(String message) {
      postNotification(ANNOUNCE_NOTIFICATION, i18n
            .getString("DirectMsgModule.announcementTitle"), message, //NON-NLS
            30);
   }

   static Class classForName(String className) {
      try {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
         // A missing class becomes NoClassDefFoundError with the original message; being an Error,
         // it needs no try block at the lazy lookups above.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   class PublishAPI implements PublishUrlAPI {
      public String getProvider() {
         return DirectMsgModule.this.i18n
               .getString("DirectMsgModule.PublishAPI.WebProviderName"); //NON-NLS
      }

      public byte getTier() {
         return 32;
      }

      /**
       * Uses the bean last passed to setBean, cast to DirectMsgBean, so the URL goes out through
       * the current chat bean.
       */
      public void publishURL(String url) {
         ((DirectMsgBean) DirectMsgModule.this.getBean()).sendURL(url);
      }
   }
}
