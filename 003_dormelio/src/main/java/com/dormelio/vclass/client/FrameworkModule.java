/*
 * Builds and manages the application's framework controls: a layout picker made of toolbar
 * buttons, a popup menu and a submenu, a view-lock checkbox, an optional theme submenu,
 * auxiliary-window items and a hot key, help and preferences menu items, proxy and hot-key
 * preference panels, and a memory status button. The constructor creates each Swing component,
 * wires its listener and registers it with the host through registerInterfaceItem. start then
 * syncs the layout controls and listens for layoutController changes, and stop shuts the memory
 * monitor down. Implementations of the layout, layout-locking and auxiliary-controller interfaces
 * are looked up through Imps.findBest, and every use checks for a null result. viewLockedSetting
 * is the shared lock state: both lock checkboxes write it, preferences load and save it, and
 * layoutControllerChanged pushes it to the locking implementation.
 */
package com.dormelio.vclass.client;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.imps.AuxiliaryControllerAPI;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.groupware.imps.LayoutLockingAPI;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.platform.Platform;
import com.dormelio.gui.PlatformTheme;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.ProxyUtils;
import com.dormelio.util.URLString;
import com.dormelio.vclass.VClassFlags;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * A module to manage certain application framework items.
 */
class FrameworkModule
   extends ModuleAdapter
{
   /** Preferences key for the proxy override */
   static final String PREF_PROXY = "vclass.proxyOverride";

   // The menu item identifiers for the UI_FRAMEWORK_* parts of the interface
   /** File Menu category */
   static final int UI_FRAMEWORK_FILE_ITEM = 1001;

   /** Session Menu category */
   static final int UI_FRAMEWORK_SESSION_ITEM = 1002;

   /** Tools Menu category */
   static final int UI_FRAMEWORK_TOOLS_ITEM = 1003;

   /** Preferences category */
   static final int UI_FRAMEWORK_CONFIG_ITEM = 1004;

   // Preference Key
   private static final String THEME_PROP = ".theme";
   /**
    * Values stored under prefix + THEME_PROP by savePreferences; loadPreferences treats any stored
    * value other than COMMON_THEME as the platform theme.
    */
   private static final String COMMON_THEME = "common";
   private static final String PLATFORM_THEME = "platform";

   /**
    * Written and read without the module prefix, unlike the theme key, so one lock setting is
    * shared whatever prefix the host passes.
    */
   private static final String LAYOUT_LOCKED_PREF = "vclass.layoutLocked";

   // Languages support
   private I18n i18n;

   /**
    * Created in start and set back to null in stop; null before start.
    */
   private MemoryMonitor mem = null;

   /**
    * menuDropIcon and showMainIcon are loaded from i18n in the constructor and used by
    * layoutMenuBtn and showMainWindowBtn.
    */
   private ImageIcon menuDropIcon;
   private ImageIcon showMainIcon;

   // UI Components:

   // Current Layout Button and associated popup menu
   private JButton currentLayoutBtn = new JButton();
   /**
    * Filled by each LayoutHandler constructor, popped up by layoutMenuBtn and returned by
    * getLayoutMenu; the constructor replaces this instance before any handler is created, so
    * handlers add to the replacement.
    */
   private JPopupMenu layoutMenu = new CPopupMenu();

   // The submenu used to select this setting in the top menu
   private JMenu layoutSubmenu = new CMenu();

   /**
    * Small drop-arrow button placed after currentLayoutBtn that opens layoutMenu.
    */
   private JButton layoutMenuBtn = new JButton();
   private JMenu themeSubmenu = new CMenu();
   /**
    * Groups the two theme items so that selecting one deselects the other.
    */
   private ButtonGroup themeGroup = new ButtonGroup();
   private JCheckBoxMenuItem commonTheme = new CCheckBoxMenuItem();
   private JCheckBoxMenuItem platformTheme = new CCheckBoxMenuItem();

   private JMenuItem showAuxConItem = new CMenuItem();
   private JMenuItem toolsPreferences = new CMenuItem();

   /**
    * The lock state the user chose, kept apart from the checkboxes so it can be saved and
    * reapplied whenever the locking implementation changes; starts true and is overwritten from
    * preferences by loadPreferences.
    */
   private boolean viewLockedSetting = true;
   private JCheckBoxMenuItem viewLocked = new CCheckBoxMenuItem();
   /**
    * Mirror of viewLocked; each control's listener updates the other so the two stay in agreement.
    */
   private JCheckBox viewStatusLocked = new JCheckBox();

   private JMenuItem menuChairHelp = new CMenuItem();
   private JMenuItem menuParticipantHelp = new CMenuItem();
   private JMenuItem menuHelpSupport = new CMenuItem();
   private JMenuItem menuHelpDebug = new CMenuItem();
   private JMenuItem menuHelpAbout = new CMenuItem();

   // auxiliary window show main window button
   private JButton showMainWindowBtn = new JButton();

   // Preference panels
   private ProxyPrefsPanel proxyPrefs = null;
   /**
    * Stays null unless Platform.hasHotKeys() reports support when the module is built; the
    * registration at the end of the constructor checks for that.
    */
   private HotKeyPrefsPanel hotKeyPrefs = null;

   // Handler items for layouts
   private HashMap layoutHandlers = new HashMap();

   /**
    * Looked up once when the instance is built and not refreshed afterwards; it may be null, and
    * every use checks that first. It also decides whether the auxiliary menu item, the hot key and
    * showMainWindowBtn are registered.
    */
   private AuxiliaryControllerAPI auxapi =
      (AuxiliaryControllerAPI)Imps.findBest
         ((auxiliaryControllerApiClass==null)
              ? (auxiliaryControllerApiClass =
                 classForName("com.dormelio.groupware.imps.AuxiliaryControllerAPI"))
              : auxiliaryControllerApiClass);
   /**
    * Lazily filled caches for the Class objects passed to Imps.findBest; each lookup site loads
    * its class through classForName on first use and reuses it afterwards.
    */
   static Class auxiliaryControllerApiClass;
   static Class layoutApiClass;
   static Class layoutLockingApiClass;

   private static final boolean ENABLE_STATUS_LOCK_VIEW = false;

   /**
    * Constructs an instance of this module.
    *
    * @param i18n
    *           the language support to use
    */
   public FrameworkModule(I18n i18n)
   {
      super("Framework");
      
      this.i18n = i18n;

      // The platform's menu shortcut modifier (Command on macOS, Ctrl elsewhere), combined with
      // the comma key for the Preferences accelerator.
      int accelMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

      // Module type
      registerModuleType(1);

      // Module title
      registerTitle(i18n.getString("VClass.frameworkModuleTitle"));

      // Module icon
      registerIcon(i18n.getIcon("VClass.frameworkIcon"));

      // Menu icons
      menuDropIcon = i18n.getIcon("VClass.menuDropIcon");
      showMainIcon = i18n.getIcon("VClass.restoreMainIcon");

      // See if there is a layout controller
      LayoutAPI layoutAPI = (LayoutAPI)Imps.findBest
         ((layoutApiClass==null)
             ? (layoutApiClass = classForName("com.dormelio.groupware.imps.LayoutAPI"))
             : layoutApiClass);

      // The action commands label this button and layoutMenuBtn; the listeners attached below do
      // not read them.
      currentLayoutBtn.setActionCommand("toolBarLayoutCleanup");
      currentLayoutBtn.setToolTipText(i18n.getString("VClass.layoutBtnTip"));
      currentLayoutBtn.setPreferredSize(new Dimension(28, 28));
      currentLayoutBtn.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Looked up again on each click instead of reusing the layoutAPI found by the
            // constructor, so the click goes to whichever implementation findBest returns at that
            // moment.
            LayoutAPI api = (LayoutAPI)Imps.findBest
               ((layoutApiClass==null)
                   ? (layoutApiClass = classForName("com.dormelio.groupware.imps.LayoutAPI"))
                   : layoutApiClass);
            if (api != null)
            {
               // Just re-apply the current layout to perform cleanup
               api.applyLayout(api.getCurrentLayout());
            }
         }
      });

      // Setup the current layouts popup menu
      layoutMenu = new CPopupMenu();
      layoutSubmenu.setText(i18n.getString("VClass.layouts"));

      // Create the layout handlers
      if (layoutAPI != null)
      {
         // Each menu gets its own ButtonGroup, giving radio behavior in the popup and in the
         // submenu independently; layoutControllerChanged keeps the two selections matching.
         ButtonGroup menuGroup = new ButtonGroup();
         ButtonGroup buttonGroup = new ButtonGroup();
         String[] layouts = layoutAPI.getLayouts();

         // One handler per layout id; with three layouts, the popup and the submenu each get three
         // items in the order getLayouts returns them.
         for (int i = 0;i<layouts.length;i++)
         {
            String layout = layouts[i];
            String name = layoutAPI.getDisplayName(layout);

            // Layouts without a 16-pixel icon get a BlankIcon(16), so every item reserves the same
            // 16 by 16 space and the names line up.
            Icon icon = layoutAPI.getLayoutIcon(layout, 16);
            if (icon == null)
            {
               icon = new BlankIcon(16);
            }

            String tip = layoutAPI.getToolTip(layout);
            LayoutHandler h = new LayoutHandler(layouts[i], name, icon, tip);
            // A repeated id replaces the earlier handler in the map, though the earlier handler's
            // items stay in both menus.
            layoutHandlers.put(layouts[i], h);
            menuGroup.add(h.menuItem);
            buttonGroup.add(h.buttonItem);
         }
      }

      layoutMenuBtn.setActionCommand("toolBarLayoutPopup");
      layoutMenuBtn.setIcon(menuDropIcon);
      layoutMenuBtn.setText(null);
      layoutMenuBtn.setToolTipText(i18n.getString("VClass.layoutMenuTip"));
      layoutMenuBtn.setPreferredSize(new Dimension(13, 13));
      layoutMenuBtn.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Show the current layouts popup menu
            int orientation = VClass.getInstance().getToolBar().getOrientation();

            // The anchor follows the toolbar orientation; show at (0, height) opens the popup
            // directly below the anchor's left edge.
            if (orientation == JToolBar.VERTICAL)
            {
               // Tool Bar is vertical, pop menu on the layout menu button
               layoutMenu.show
                  (layoutMenuBtn, 0, layoutMenuBtn.getHeight());
            }
            else
            {
               // Tool Bar is horizontal, pop menu on the current layout button
               layoutMenu.show
                  (currentLayoutBtn, 0, currentLayoutBtn.getHeight());
            }
         }
      });

      // Configure view lock menu item
      viewLocked.setText(i18n.getString("VClass.lockedMenu"));
      viewLocked.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Also updates viewLockedSetting and the status checkbox so the saved state and both
            // controls match; the API is called only when its state differs, avoiding a redundant
            // setViewLocked.
            boolean locked = viewLocked.isSelected();
            viewLockedSetting = locked;
            viewStatusLocked.setSelected(locked);
            LayoutLockingAPI api = (LayoutLockingAPI)
            Imps.findBest((layoutLockingApiClass==null)
                             ? (layoutLockingApiClass =
                                classForName("com.dormelio.groupware.imps.LayoutLockingAPI"))
                             : layoutLockingApiClass);
            if (api != null)
            {
               if (api.isViewLocked() != locked)
               {
                  api.setViewLocked(locked);
               }
            }
         }
      });

      // Configure status bar view lock checkbox
      viewStatusLocked.setText(i18n.getString("VClass.lockedMenu"));
      viewStatusLocked.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Same steps as the menu item's listener with the roles swapped, so toggling either
            // control gives the same result.
            boolean locked = viewStatusLocked.isSelected();
            viewLockedSetting = locked;
            viewLocked.setSelected(locked);
            LayoutLockingAPI api = (LayoutLockingAPI)
            Imps.findBest((layoutLockingApiClass==null)
                             ? (layoutLockingApiClass =
                                classForName("com.dormelio.groupware.imps.LayoutLockingAPI"))
                             : layoutLockingApiClass);
            if (api != null)
            {
               if (api.isViewLocked() != locked)
               {
                  api.setViewLocked(locked);
               }
            }
         }
      });

      // Configure the theme menu and handlers (Metal look and feel only)
      if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel)
      {
         // Reached only under the Metal look and feel; otherwise these items stay unlabelled and
         // ungrouped, and the theme submenu is never registered.
         themeSubmenu.setText(i18n.getString("VClass.themeMenu"));

         commonTheme.setText(i18n.getString("VClass.commonTheme"));
         commonTheme.addItemListener(new ItemListener()
         {
            public void itemStateChanged(ItemEvent e)
            {
               // An ItemListener also fires on deselection; only a change to SELECTED while the
               // current theme is not already common leads to setTheme, so the DESELECTED event on
               // the other item does nothing.
               boolean was = VClass.getInstance().getTheme().isCommonTheme();
               boolean is = (e.getStateChange() == ItemEvent.SELECTED);

               if (is && !was)
               {
                  VClass.getInstance().setTheme(new PlatformTheme());
               }
            }
         });
         platformTheme.setText(i18n.getString("VClass.platformTheme"));
         platformTheme.addItemListener(new ItemListener()
         {
            public void itemStateChanged(ItemEvent e)
            {
               // Mirror image of the check above: acts only when this item becomes selected while
               // the current theme is the common one.
               boolean was = !VClass.getInstance().getTheme().isCommonTheme();
               boolean is = (e.getStateChange() == ItemEvent.SELECTED);

               if (is && !was)
               {
                  VClass.getInstance().setTheme(Platform.getTheme());
               }
            }
         });

         themeGroup.add(commonTheme);
         themeGroup.add(platformTheme);

         themeSubmenu.add(commonTheme);
         themeSubmenu.add(platformTheme);
      }

      // Session menu aux item
      showAuxConItem.setText(i18n.getString("VClass.showAuxConItem"));
      showAuxConItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            if (auxapi != null)
            {
               auxapi.showAuxiliary();
            }
         }
      });

      // Tools menu item - Preferences
      toolsPreferences.setText(i18n.getString("VClass.preferencesMenu"));
      toolsPreferences.setAccelerator(
         KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, accelMask));
      toolsPreferences.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            VClass.getInstance().doPreferences();
         }
      });

      // Help Menu
      menuChairHelp.setText(i18n.getString("VClass.chairMenu"));
      menuChairHelp.setToolTipText(i18n.getString("VClass.chairTip"));
      menuChairHelp.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            VClass.getInstance().gotoChairHelp();
         }
      });
      menuParticipantHelp.setText(i18n.getString("VClass.participantMenu"));
      menuParticipantHelp.setToolTipText(i18n.getString("VClass.participantTip"));
      menuParticipantHelp.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            VClass.getInstance().gotoParticipantHelp();
         }
      });
      menuHelpSupport.setText(i18n.getString("VClass.supportMenu"));
      menuHelpSupport.setToolTipText(i18n.getString("VClass.supportTip"));
      menuHelpSupport.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            VClass.getInstance().gotoSupport();
         }
      });
      menuHelpDebug.setText(i18n.getString("VClass.debugMessagesMenu"));
      menuHelpDebug.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            VClass.getInstance().doDebugDialog();
         }
      });
      menuHelpAbout.setText(i18n.getString("VClass.aboutMenu"));
      menuHelpAbout.setToolTipText(i18n.getString("VClass.aboutTip"));
      menuHelpAbout.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            VClass.getInstance().doAbout();
         }
      });

      // show main window button
      showMainWindowBtn.setIcon(showMainIcon);
      showMainWindowBtn.setText(null);
      showMainWindowBtn.setToolTipText(i18n.getString("VClass.auxShowMainBtnTip"));
      showMainWindowBtn.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            if (auxapi != null)
            {
               auxapi.showPrimary();
            }
         }
      });
      
      // The proxy panel is always created; the hot key panel exists only where the platform
      // reports hot key support.
      proxyPrefs = new ProxyPrefsPanel(this, i18n);
      if (Platform.hasHotKeys())
      {
         hotKeyPrefs = new HotKeyPrefsPanel(this, i18n);
      }

      // These flags record what went into the (1, 11) slot, so separators are added only after
      // groups that were actually registered.
      boolean showAuxConItemAdded = false;
      if (auxapi != null)
      {
         registerInterfaceItem(1, 11,
                               showAuxConItem);
         showAuxConItemAdded = true;

         // The hot key action hands the toggle to Debug.swingInvokeOnEventThread instead of
         // calling auxapi directly; the inner swingAction is built once and reused for every
         // press.
         Runnable action = new Runnable()
         {
            private Runnable swingAction = new Runnable()
            {
               public void run()
               {
                  if (auxapi != null)
                  {
                     auxapi.toggleAuxiliary();
                  }
               }
            };

            public void run()
            {
               Debug.swingInvokeOnEventThread(swingAction);
            }
         };

         // Registered under the id auxConToggleKey with Ctrl+F9 as its key.
         registerHotKey("auxConToggleKey", i18n.getString("VClass.auxConHotKeyDesc"),
                        action, KeyEvent.VK_F9, KeyEvent.CTRL_MASK);
      }

      boolean themeItemAdded = false;
      // The theme submenu appears only under Metal and when Platform.getTheme() is not the common
      // theme. With the auxiliary item present the slot reads: aux item, separator, theme submenu,
      // separator; with only one of them, a single separator follows it; with neither, no
      // separator is added.
      if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel)
      {
         // register theme menu first
         if (!Platform.getTheme().isCommonTheme())
         {
            if (showAuxConItemAdded)
            {
               registerInterfaceItem(1, 11,
                                     new JPopupMenu.Separator());
            }
            registerInterfaceItem(1, 11,
                                  themeSubmenu);
            themeItemAdded = true;
         }
      }

      // Separator needed only when the aux con item or theme submenu was added
      if (showAuxConItemAdded || themeItemAdded)
      {
         registerInterfaceItem(1, 11,
                               new JPopupMenu.Separator());
      }

      // register layout items
      if (layoutAPI != null)
      {
         // Both buttons go into the same slot in this order, so the drop-arrow button sits after
         // the current layout button.
         registerInterfaceItem(2, 2,
                               currentLayoutBtn);
         registerInterfaceItem(2, 2,
                               layoutMenuBtn);

         registerInterfaceItem(1, 11,
                               layoutSubmenu);
      }

      // Register view lock menu item
      registerInterfaceItem(1, 11,
                            viewLocked);

      // register tools items
      boolean toolsItemAdded = false;

      // The Preferences item and its separator are registered only when Platform.getOS() returns
      // something other than 202; toolsItemAdded is true exactly in that case.
      if (Platform.getOS() != 202)
      {
         registerInterfaceItem(1, UI_FRAMEWORK_CONFIG_ITEM,
                               toolsPreferences);
         toolsItemAdded = true;
      }

      if (toolsItemAdded)
      {
         registerInterfaceItem(1, UI_FRAMEWORK_CONFIG_ITEM,
                               new JPopupMenu.Separator());
      }

      // register help menu help items
      registerInterfaceItem(1, 12,
                            menuChairHelp);
      registerInterfaceItem(1, 12,
                            menuParticipantHelp);
      registerInterfaceItem(1, 12,
                            menuHelpSupport);
      registerInterfaceItem(1, 12,
                            new JPopupMenu.Separator());
      registerInterfaceItem(1, 12,
                            menuHelpDebug);

      // The About item and the separator before it are left out when Platform.getPlatform()
      // returns 2.
      if (Platform.getPlatform() != 2)
      {
         registerInterfaceItem(1, 12,
                               new JPopupMenu.Separator());
         registerInterfaceItem(1, 12,
                               menuHelpAbout);
      }

      // add show main window button if we have an aux window
      if (auxapi != null)
      {
         // Registered only when an auxiliary controller exists, since the button's action does
         // nothing without one.
         registerInterfaceItem
            (5,
              2, showMainWindowBtn);
      }

      // register options panel items
      registerInterfaceItem(6, 3,
                            proxyPrefs);
      
      if (hotKeyPrefs != null)
      {
         registerInterfaceItem(6, 3,
                               hotKeyPrefs);
      }
   }

   /**
    * Both configure overloads do nothing and isConfigured returns true unconditionally.
    */
   public void configure()
   {
      // Do nothing
   }

   public void configure(Client theClient, Frame top)
   {
      // Do nothing
   }

   public boolean isConfigured()
   {
      return true;
   }

   public void start()
   {
      // Force the layout lock items to update
      layoutControllerChanged();

      // Registered after the initial sync; only the layoutController property triggers a resync,
      // and other property names are ignored.
      VClass.getInstance().addPropertyChangeListener(new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent e)
         {
            String prop = e.getPropertyName();
            if (prop.equals("layoutController"))
            {
               layoutControllerChanged();
            }
         }
      });

      // The monitor installs itself at once if the memory flag is already set.
      mem = new MemoryMonitor(this);
   }

   public void stop()
   {
      // The field is cleared before shutdown, so a second stop call sees null and skips shutdown.
      MemoryMonitor mTmp = mem;
      mem = null;
      if (mTmp != null)
      {
         mTmp.shutdown();
      }
   }

   public void savePreferences(String prefix, Preferences preferences)
   {
      // The theme is stored only when one of the two items is selected; if neither is, the key is
      // left as it was.
      super.savePreferences(prefix, preferences);

      // Determine which theme is selected
      if (commonTheme.isSelected())
      {
         preferences.setSetting(prefix+THEME_PROP, COMMON_THEME);
      }
      else if (platformTheme.isSelected())
      {
         preferences.setSetting(prefix+THEME_PROP, PLATFORM_THEME);
      }

      // Save Layout Locked
      preferences.setSetting(LAYOUT_LOCKED_PREF, viewLockedSetting);
   }

   public void loadPreferences(String prefix, Preferences preferences)
   {
      super.loadPreferences(prefix, preferences);

      // Handle Proxy overrides
      registerPreferenceChangeListener(PREF_PROXY, new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent e)
         {
            preferenceChange(e);
         }
      });

      // The listener above handles later edits to PREF_PROXY; here the stored value is applied
      // once. A missing value leaves the proxy untouched, and a malformed one shows an error
      // dialog naming the value and the parser message instead of being applied.
      String proxy = preferences.getSetting(PREF_PROXY);
      try
      {
         if (proxy != null)
         {
            URLString url = new URLString(proxy);
            ProxyUtils.applyProxy(url);
         }
      }
      catch (MalformedURLException ex)
      {
         ModalDialog.showMessageDialog(
            VClass.getInstance().getMainContainer(),
            i18n.getString("VClass.badProxySpec", proxy, ex.getMessage()),
            i18n.getString("VClass.badProxyTitle"),
            JOptionPane.ERROR_MESSAGE);
      }

      // Set the theme from the user settings
      String theme = preferences.getSetting(prefix+THEME_PROP, COMMON_THEME);
      // A missing key yields COMMON_THEME; any other stored text, known or not, selects the
      // platform theme and applies Platform.getTheme() directly.
      if (theme.equals(COMMON_THEME))
      {
         // setSelected fires this item's ItemListener, which switches the theme only if the
         // current one is not already common.
         commonTheme.setSelected(true);
      }
      else
      {
         // The ItemListener on platformTheme may switch the theme as well; setTheme is also called
         // directly here.
         platformTheme.setSelected(true);
         VClass.getInstance().setTheme(Platform.getTheme());
      }

      // Restore Layout Locked
      viewLockedSetting = preferences.getBooleanSetting(LAYOUT_LOCKED_PREF, true);
      // Defaults to true when the key is absent. Both checkboxes are set here because setSelected
      // does not fire their ActionListeners, so neither listener copies the value across.
      viewLocked.setSelected(viewLockedSetting);
      viewStatusLocked.setSelected(viewLockedSetting);
   }

   private void preferenceChange(PropertyChangeEvent e)
   {
      String pref = e.getPropertyName();
      if (pref.equals(PREF_PROXY))
      {
         URLString proxy = null;
         // A null new value, or one that fails to parse as a URLString, leaves proxy null, and
         // applyProxy is then called with null; unlike loadPreferences, no dialog reports the bad
         // value.
         String url = Preferences.stringValue(e.getNewValue(), null);
         if (url != null)
         {
            try
            {
               proxy = new URLString(url);
            }
            catch (MalformedURLException ex)
            {
               // ignore
            }
         }
         ProxyUtils.applyProxy(proxy);
      }
   }

   /**
    * Return the popup menu for layouts
    *
    * @return the popup menu
    */
   public JPopupMenu getLayoutMenu()
   {
      return layoutMenu;
   }

   /**
    * Update layout related controls and settings when layouts change
    */
   private void layoutControllerChanged()
   {
      // Handle layout lock menu items
      LayoutLockingAPI lockingAPI = (LayoutLockingAPI)Imps.findBest
         ((layoutLockingApiClass==null)
             ? (layoutLockingApiClass =
                classForName("com.dormelio.groupware.imps.LayoutLockingAPI"))
             : layoutLockingApiClass);
      // viewLocked is hidden when no locking implementation exists and shown when one appears, and
      // is only toggled when its visibility actually changes. The (1, 11) pair here matches the
      // constructor's registration of viewLocked.
      boolean wasVisible = app.isInterfaceItemVisible(this,viewLocked);
      if (lockingAPI == null)
      {
         if (wasVisible)
         {
            app.setInterfaceItemVisible
               (this, 1, 11, viewLocked, false);
         }
      }
      else if (!wasVisible)
      {
         app.setInterfaceItemVisible
            (this, 1, 11, viewLocked, true);
      }

      if (lockingAPI != null)
      {
         // Apply the saved setting
         if (lockingAPI.isViewLocked() != viewLockedSetting)
         {
            lockingAPI.setViewLocked(viewLockedSetting);
         }
      }

      // Update the current layout button and selected menus
      String layout = null;
      Icon icon = null;
      String tip = null;

      // Without a layout implementation, layout, icon and tip stay null, so the button below is
      // cleared and no handler is selected.
      LayoutAPI layoutAPI = (LayoutAPI)Imps.findBest
         ((layoutApiClass==null)
             ? (layoutApiClass = classForName("com.dormelio.groupware.imps.LayoutAPI"))
             : layoutApiClass);
      if (layoutAPI != null)
      {
         layout = layoutAPI.getCurrentLayout();
         // A 24-pixel icon for the toolbar button, against 16 for the menu items; a missing one
         // becomes a blank 24 by 24 square.
         icon = layoutAPI.getLayoutIcon(layout, 24);
         if (icon == null)
         {
            icon = new BlankIcon(24);
         }
         tip = layoutAPI.getToolTip(layout);
      }

      currentLayoutBtn.setIcon(icon);
      currentLayoutBtn.setToolTipText(tip);

      if (layout != null)
      {
         // A layout id that was not known at construction has no handler and selects nothing;
         // otherwise both its items are selected, and their ButtonGroups deselect the previous
         // ones.
         LayoutHandler h = (LayoutHandler)layoutHandlers.get(layout);
         if (h != null)
         {
            if (!h.menuItem.isSelected())
            {
               h.menuItem.setSelected(true);
            }
            if (!h.buttonItem.isSelected())
            {
               h.buttonItem.setSelected(true);
            }
         }
      }
   }

   //
   // Private class to handle a layout option
   //
   private class LayoutHandler
      implements ActionListener
   {
      /**
       * The layout id passed to LayoutAPI.applyLayout; one handler is the ActionListener for both
       * of its items.
       */
      private String layout;

      /**
       * menuItem lives in layoutMenu and buttonItem in layoutSubmenu; layoutControllerChanged
       * selects both for the current layout.
       */
      public CCheckBoxMenuItem menuItem;
      public CCheckBoxMenuItem buttonItem;

      private LayoutHandler(String layout, String name, Icon icon, String tip)
      {
         this.layout = layout;

         // Add to the popup menu with radio behavior
         menuItem = new CCheckBoxMenuItem(name, icon);
         menuItem.setToolTipText(tip);
         menuItem.addActionListener(this);
         layoutMenu.add(menuItem);

         // Add to the layout submenu
         buttonItem = new CCheckBoxMenuItem(name, icon);
         buttonItem.setToolTipText(tip);
         buttonItem.addActionListener(this);
         layoutSubmenu.add(buttonItem);
      }

      public void actionPerformed(ActionEvent e)
      {
         LayoutAPI layoutAPI = (LayoutAPI)Imps.findBest
            ((layoutApiClass==null)
                ? (layoutApiClass = classForName("com.dormelio.groupware.imps.LayoutAPI"))
                : layoutApiClass);
         if (layoutAPI != null)
         {
            // After applying, the lock state read from viewLocked is pushed unconditionally,
            // without the equality check the checkbox listeners use.
            layoutAPI.applyLayout(layout);

            // Force the layout lock
            boolean locked = viewLocked.isSelected();
            LayoutLockingAPI lockingAPI = (LayoutLockingAPI)Imps.findBest
               ((layoutLockingApiClass==null)
                   ? (layoutLockingApiClass =
                      classForName("com.dormelio.groupware.imps.LayoutLockingAPI"))
                   : layoutLockingApiClass);
            if (lockingAPI != null)
            {
               lockingAPI.setViewLocked(locked);
            }
         }
      }
   }

   private class BlankIcon
      implements Icon
   {
      /**
       * Square size in pixels; paintIcon draws nothing, so the icon only reserves space.
       */
      private int size;

      public BlankIcon(int size)
      {
         this.size = size;
      }

      public int getIconWidth()
      {
         return size;
      }

      public int getIconHeight()
      {
         return size;
      }

      public void paintIcon(Component c, Graphics g, int x, int y)
      {
         // Draw nothing
      }
   }

   private static class MemoryMonitor extends JButton
      implements PropertyChangeListener
   {
      /**
       * Refreshes the text with Platform.getMemoryStatus every 2000 ms while installed; cancelled
       * in remove.
       */
      private LightweightTimer timer = null;
      private Module module = null;

      public MemoryMonitor(Module module)
      {
         this.module = module;

         // Placeholder text shown until install sets the real status.
         setText("0/0");

         setFocusPainted(false);
         setBorderPainted(false);
         setMargin(new Insets(0,0,0,0));
         addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  // Clicking the button requests garbage collection through System.gc.
                  System.gc();
               }
            });

         timer = new LightweightTimer
         (
            (byte) 2, new Runnable()
            {
               public void run()
               {
                  setText(Platform.getMemoryStatus());
               }
            }
         );

         // Listens to the MEMORY flag so check can install or remove the button when the flag
         // changes; shutdown removes this listener again.
         VClassFlags.MEMORY.addPropertyChangeListener(this);

         if (VClassFlags.MEMORY.show())
         {
            install();
         }
      }

      public void shutdown()
      {
         VClassFlags.MEMORY.removePropertyChangeListener(this);
         // Removes the button only if the host still shows it, so an item that was never added is
         // not removed.
         if (module.getApplication().isInterfaceItemVisible(module, this))
         {
            remove();
         }
      }

      public void propertyChange(PropertyChangeEvent e)
      {
         // Any property change of the flag re-evaluates show(), and check installs or removes the
         // button to match.
         check();
      }

      private void check()
      {
         if (VClassFlags.MEMORY.show())
         {
            install();
         }
         else
         {
            remove();
         }
      }

      private void install()
      {
         ModularApp app = module.getApplication();
         app.addInterfaceItem(module, 4,
            10, this);
         // The text is set immediately so the button does not keep the placeholder until the first
         // timer tick.
         setText(Platform.getMemoryStatus());
         timer.scheduleEvery(2000);
      }

      private void remove()
      {
         ModularApp app = module.getApplication();
         app.removeInterfaceItem(module, 4,
            10, this);
         // Text is cleared and the timer cancelled so nothing keeps updating the removed button.
         setText("");
         timer.cancel();
      }
   }

   /**
    * Used by the lazy Class caches; a missing class surfaces as NoClassDefFoundError, an unchecked
    * Error, so callers need no try block.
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
