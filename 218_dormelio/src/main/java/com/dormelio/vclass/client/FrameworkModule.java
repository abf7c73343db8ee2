/*
 * Builds the framework module's menus, tool bar buttons, hot key and preference panels, registers
 * them with the host application, and wires each to the layout, view-locking and auxiliary-window
 * APIs that Imps.findBest looks up. The view-lock flag is shared state: two check boxes, the saved
 * preference and the LayoutLockingAPI are kept in step through viewLockedSetting. The constructor
 * creates and registers every item. loadPreferences restores the proxy, theme and lock settings,
 * and start syncs the layout controls and creates the memory monitor. stop shuts the monitor down,
 * and the nested classes handle per-layout menu entries, blank placeholder icons and the
 * memory-status button.
 */
package com.dormelio.vclass.client;

import com.dormelio.groupware.imps.AccessibilityCLIAPI;
import com.dormelio.groupware.imps.module.AuxiliaryControllerAPI;
import com.dormelio.groupware.imps.module.LayoutAPI;
import com.dormelio.groupware.imps.module.LayoutLockingAPI;
import com.dormelio.groupware.module.ModularApp;
import com.dormelio.groupware.module.Module;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.PlatformTheme;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.Resource;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.net.ProxyUtils;
import com.dormelio.util.net.URLString;
import com.dormelio.vclass.VClassFlags;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * A module adapter whose constructor does nearly all the set-up; the later lifecycle methods only
 * refresh state or restore preferences on the items built there.
 */
class FrameworkModule extends ModuleAdapter
{
    /**
     * Preference key for the proxy override URL; loadPreferences reads it once and
     * preferenceChange reapplies it whenever it changes.
     */
    static final String PREF_PROXY = "vclass.proxyOverride";

    private static final boolean ENABLE_STATUS_LOCK_VIEW = false;

    private static final String THEME_PROP = ".theme";
    private static final String COMMON_THEME = "common";
    private static final String PLATFORM_THEME = "platform";

    // Dynamically-positioned tool bar button for layout controls
    private JButton currentLayoutBtn = new JButton();
    /**
     * Popup listing one check item per layout, shown under the tool bar buttons by layoutMenuBtn.
     */
    private JPopupMenu layoutMenu = new CPopupMenu();

    /**
     * Layouts submenu for the menu bar; it receives the second check item of each LayoutHandler.
     */
    private JMenu layoutSubmenu = new CMenu();
    private JButton layoutMenuBtn = new JButton();
    private ImageIcon menuDropIcon;
    private ImageIcon showMainIcon;
    /**
     * Key for the global view-lock preference, written without the module prefix, unlike the theme
     * key.
     */
    private static final String LAYOUT_LOCKED_PREF = "vclass.layoutLocked";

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
     * Authoritative view-lock state, true by default; the two lock check boxes mirror it and
     * layoutControllerChanged pushes it to the LayoutLockingAPI.
     */
    private boolean viewLockedSetting = true;
    private JCheckBoxMenuItem viewLocked = new CCheckBoxMenuItem();
    private JCheckBox viewStatusLocked = new JCheckBox();

    private JMenuItem menuChairHelp = new CMenuItem();
    private JMenuItem menuParticipantHelp = new CMenuItem();
    private JMenuItem menuHelpSupport = new CMenuItem();
    private JMenuItem menuShortcuts = new CMenuItem();
    private JMenuItem menuHelpDebug = new CMenuItem();
    private JMenuItem menuHelpAbout = new CMenuItem();

    private JButton showMainWindowBtn = new RollOverButton();

    /**
     * Preference panels built in the constructor; hotKeyPrefs stays null when the GUI has no hot
     * key support, and registration then skips it.
     */
    private ProxyPrefsPanel proxyPrefs = null;
    private HotKeyPrefsPanel hotKeyPrefs = null;
    private AudioAlertsPrefsPanel audioAlertPrefs = null;
    private VisualNotificationsPrefsPanel visualNotifsPrefs = null;

    /**
     * Maps each layout identifier from LayoutAPI.getLayouts to its LayoutHandler, so
     * layoutControllerChanged can select the entries for the current layout.
     */
    private HashMap layoutHandlers = new HashMap();

    private I18n                    i18n;
    private Window                  shortcutsWindow = null;
    private MemoryMonitor           mem             = null;
    /**
     * Looked up once at construction, so an API provided later is not seen; every listener that
     * uses it checks for null first.
     */
    private AuxiliaryControllerAPI  auxapi          = (AuxiliaryControllerAPI)
        Imps.findBest(AuxiliaryControllerAPI.class);

    static final int UI_FRAMEWORK_FILE_ITEM = 1001;
    static final int UI_FRAMEWORK_SESSION_ITEM = 1002;
    static final int UI_FRAMEWORK_TOOLS_ITEM = 1003;
    static final int UI_FRAMEWORK_CONFIG_ITEM = 1004;

    /**
     * Builds every control, attaches its listener, then registers the items in the order they must
     * appear, with separators added only when items sit on both sides of them.
     */
    public FrameworkModule(I18n i18n)
    {
        super("Framework");

        this.i18n = i18n;

        // Init keyboard modifier key mask for keyboard shortcuts
        //
        final int accelMask = Toolkit.getDefaultToolkit(
            ).getMenuShortcutKeyMask();

        ////////
        // Module Infrastructure
        //
        registerModuleType(1);
        // Title and icon come from the localized resources held by i18n.
        registerTitle(i18n.getString(StringsProperties.VCLASS_FRAMEWORKMODULETITLE));
        registerIcon(i18n.getIcon("VClass.frameworkIcon"));
        menuDropIcon = i18n.getIcon("VClass.menuDropIcon");
        showMainIcon = i18n.getIcon("VClass.restoreMainIcon");

        ////////
        // Dynamically-positioned layout controls
        //
        final LayoutAPI layoutAPI = (LayoutAPI) Imps.findBest(LayoutAPI.class);

        // Clicking this button reapplies the current layout rather than choosing a new one,
        // restoring any views moved out of place.
        currentLayoutBtn.setActionCommand("toolBarLayoutCleanup");
        currentLayoutBtn.setToolTipText(i18n.getString(
            StringsProperties.VCLASS_LAYOUTBTNTIP));
        currentLayoutBtn.setPreferredSize(new Dimension(28, 28));
        currentLayoutBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                LayoutAPI api = (LayoutAPI) Imps.findBest(LayoutAPI.class);

                // Use a cleanup, which applies the current layout again.
                //
                if (api != null)
                    api.applyLayout(api.getCurrentLayout());
            }
        });

        // Without a LayoutAPI the popup and submenu stay empty and none of the layout controls are
        // registered below.
        layoutMenu = new CPopupMenu();
        layoutSubmenu.setText(i18n.getString(StringsProperties.VCLASS_LAYOUTS));
        if (layoutAPI != null)
        {
            ButtonGroup menuGroup = new ButtonGroup();
            ButtonGroup buttonGroup = new ButtonGroup();

            String[] layouts = layoutAPI.getLayouts();
            // Each layout gets a handler with two check items, one per menu; the two ButtonGroups
            // keep at most one layout selected in each menu.
            for (int i = 0; i < layouts.length; i++)
            {
                String layout = layouts[i];
                String name = layoutAPI.getDisplayName(layout);
                Icon icon = layoutAPI.getLayoutIcon(layout, 16);
                // A 16-pixel blank icon keeps entries without their own icon the same width as the
                // others.
                if (icon == null)
                    icon = new BlankIcon(16);

                LayoutHandler handler = new LayoutHandler(
                    layouts[i], name, icon);
                layoutHandlers.put(layouts[i], handler);
                menuGroup.add(handler.menuItem);
                buttonGroup.add(handler.buttonItem);
            }
        }

        layoutMenuBtn.setActionCommand("toolBarLayoutPopup");
        layoutMenuBtn.setIcon(menuDropIcon);
        layoutMenuBtn.setText(null);
        layoutMenuBtn.setToolTipText(i18n.getString(
            StringsProperties.VCLASS_LAYOUTMENUTIP));
        // Small 13-by-13 drop arrow placed beside the 28-by-28 current layout button.
        layoutMenuBtn.setPreferredSize(new Dimension(13, 13));
        layoutMenuBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Show the popup menu under the drop button or the layout
                // button, depending on the tool bar's orientation.
                //
                int orientation = VClass.getInstance().getToolBar(
                    ).getOrientation();
                // For a vertical tool bar the popup opens just under the drop button; otherwise it
                // opens under the current layout button, in both cases at the button's height.
                if (orientation == SwingConstants.VERTICAL)
                    layoutMenu.show(layoutMenuBtn, 0,
                        layoutMenuBtn.getHeight());
                else
                    layoutMenu.show(currentLayoutBtn, 0,
                        currentLayoutBtn.getHeight());
            }
        });

        ////////
        // Fix/lock control for views
        //
        viewLocked.setText(i18n.getString(StringsProperties.VCLASS_LOCKEDMENU));
        viewLocked.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Both lock check boxes share this logic: update the shared flag, mirror it into
                // the other box, and call the locking API only when its state differs.
                boolean locked = viewLocked.isSelected();

                // Update locked setting.
                viewLockedSetting = locked;
                viewStatusLocked.setSelected(locked);

                // Update the view locking API.
                LayoutLockingAPI api = (LayoutLockingAPI)
                    Imps.findBest(LayoutLockingAPI.class);
                // Skipping the call when the API already matches avoids a redundant setViewLocked.
                if ((api != null) && (api.isViewLocked() != locked))
                    api.setViewLocked(locked);
            }
        });
        // Status-area twin of viewLocked; its listener mirrors the menu item's so the two always
        // agree.
        viewStatusLocked.setText(i18n.getString(StringsProperties.VCLASS_LOCKEDMENU));
        viewStatusLocked.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean locked = viewStatusLocked.isSelected();

                // Update locked setting.
                viewLockedSetting = locked;
                viewLocked.setSelected(locked);

                // Update the view locking API.
                LayoutLockingAPI api = (LayoutLockingAPI)
                    Imps.findBest(LayoutLockingAPI.class);
                if ((api != null) && (api.isViewLocked() != locked))
                    api.setViewLocked(locked);
            }
        });

        // Theme menus
        //
        if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel)
        {
            themeSubmenu.setText(i18n.getString(StringsProperties.VCLASS_THEMEMENU));

            commonTheme.setText(i18n.getString(
                StringsProperties.VCLASS_COMMONTHEME));
            commonTheme.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    PlatformTheme theme = VClass.getInstance().getTheme();
                    if (theme == null)
                        return;

                    // Item listeners fire on deselection too; only a selection that changes the
                    // theme kind calls setTheme, so reselecting the active theme does nothing.
                    boolean wasCommon = theme.isCommonTheme();
                    boolean selected = (e.getStateChange() ==
                        ItemEvent.SELECTED);

                    // Switching to the common theme installs a freshly constructed PlatformTheme.
                    if (selected && !wasCommon)
                        VClass.getInstance().setTheme(new PlatformTheme());
                }
            });
            platformTheme.setText(i18n.getString(
                StringsProperties.VCLASS_PLATFORMTHEME));
            platformTheme.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    PlatformTheme theme = VClass.getInstance().getTheme();
                    if (theme == null)
                        return;

                    boolean wasPlatform = !theme.isCommonTheme();
                    boolean selected = (e.getStateChange() ==
                        ItemEvent.SELECTED);

                    // Switching to the platform theme installs the theme supplied by
                    // GuiUtils.getTheme.
                    if (selected && !wasPlatform)
                        VClass.getInstance().setTheme(GuiUtils.getTheme());
                }
            });

            themeGroup.add(commonTheme);
            themeGroup.add(platformTheme);

            themeSubmenu.add(commonTheme);
            themeSubmenu.add(platformTheme);
        }

        ////////
        // Controls
        //       
        showAuxConItem.setText(i18n.getString(StringsProperties.VCLASS_SHOWAUXCONITEM));
        showAuxConItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (auxapi != null)
                        auxapi.showAuxiliary();
                }
            });

        ////////
        // Tools
        //

        toolsPreferences.setText(i18n.getString(StringsProperties.VCLASS_PREFERENCESMENU));
        // Preferences gets the platform menu shortcut modifier plus comma, e.g. Command-comma or
        // Control-comma depending on the toolkit mask.
        toolsPreferences.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_COMMA, accelMask));
        toolsPreferences.addActionListener(new ActionListener()
        {
           public void actionPerformed(ActionEvent e)
           {
               VClass.getInstance().doPreferences();
           }
        });

        ////////
        // Help menu

        menuChairHelp.setText(i18n.getString(StringsProperties.VCLASS_CHAIRMENU));
        menuChairHelp.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                VClass.getInstance().gotoChairHelp();
            }
        });

        menuParticipantHelp.setText(i18n.getString(StringsProperties.VCLASS_PARTICIPANTMENU));
        menuParticipantHelp.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                VClass.getInstance().gotoParticipantHelp();
            }
        });

        menuHelpSupport.setText(i18n.getString(StringsProperties.VCLASS_SUPPORTMENU));
        menuHelpSupport.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                VClass.getInstance().gotoSupport();
            }
        });

        menuShortcuts.setText(i18n.getString(StringsProperties.VCLASS_SHORTCUTSMENU));
        menuShortcuts.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showShortcutsWindow();
            }
        });

        menuHelpDebug.setText(i18n.getString(StringsProperties.VCLASS_DEBUGMESSAGESMENU));
        menuHelpDebug.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                VClass.getInstance().doDebugDialog();
            }
        });

        menuHelpAbout.setText(i18n.getStringLegacy("VClass.aboutMenu"));
        menuHelpAbout.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                VClass.getInstance().doAbout();
            }
        });

        // 
        // Auxiliary "show main window" button
        //
        showMainWindowBtn.setIcon(showMainIcon);
        showMainWindowBtn.setText(null);
        showMainWindowBtn.setToolTipText(i18n.getString(
            StringsProperties.VCLASS_AUXSHOWMAINBTNTIP));
        showMainWindowBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                if (auxapi != null)
                    auxapi.showPrimary();
            }
        });

        ////////
        // Preferences
        //
        proxyPrefs = new ProxyPrefsPanel(this, i18n);
        // The hot key panel is created only when GuiUtils reports hot key support.
        if ( GuiUtils.hasHotKeys() ) {
            hotKeyPrefs = new HotKeyPrefsPanel(this, i18n);
        }
        audioAlertPrefs = new AudioAlertsPrefsPanel(this, i18n);
        visualNotifsPrefs = new VisualNotificationsPrefsPanel(this,
            VClass.getInstance(), i18n);

        ////////
        // Register interface items
        //
        boolean showAuxConItemAdded = false;
        // Registration order below sets menu order: the auxiliary item, then an optional separator
        // and the theme submenu, then a closing separator, the layout submenu and the lock item.
        if (auxapi != null)
        {
            registerInterfaceItem(1, 12, showAuxConItem);

            showAuxConItemAdded = true;

            // The hot key action may be run from any thread, so it forwards the toggle to the
            // Swing event thread through SwingRunnerSupport.
            Runnable action = new Runnable()
                {
                    private Runnable swingAction = new Runnable()
                    {
                        public void run()
                        {
                            if (auxapi != null)
                                auxapi.toggleAuxiliary();
                        }
                    };

                    public void run()
                    {
                        SwingRunnerSupport.invokeOnEventThread(swingAction);
                    }
                };
            // Control-F9 toggles the auxiliary controller window.
            registerHotKey("auxConToggleKey",
                i18n.getString(StringsProperties.VCLASS_AUXCONHOTKEYDESC), action,
                KeyEvent.VK_F9, InputEvent.CTRL_MASK);
        }

        boolean themeItemAdded = false;
        if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel)
        {
            PlatformTheme theme = GuiUtils.getTheme();
            // The theme submenu is offered only when the platform theme is not the common one,
            // since otherwise both choices would be the same theme.
            if (theme != null && !theme.isCommonTheme())
            {
                if (showAuxConItemAdded)
                {
                    // A separator goes between the auxiliary item and the theme submenu only when
                    // both are present.
                    registerInterfaceItem(1, 12, new JPopupMenu.Separator());
                }

                registerInterfaceItem(1, 12,
                    themeSubmenu);
                themeItemAdded = true;
            }
        }

        // A closing separator is added once if either item above was registered, and never after
        // an empty group.
        if (showAuxConItemAdded || themeItemAdded)
        {
            registerInterfaceItem(1, 12,
                new JPopupMenu.Separator());
        }

        if (layoutAPI != null)
        {
            registerInterfaceItem(2, 2, currentLayoutBtn);
            registerInterfaceItem(2, 2, layoutMenuBtn);
            registerInterfaceItem(1, 12, layoutSubmenu);
        }

        registerInterfaceItem(1, 12, viewLocked);

        boolean toolsItemAdded = false;

        // The Preferences item and its separator are skipped on the OS that Platform.getOS reports
        // as 202.
        if (Platform.getOS() != 202)
        {
            registerInterfaceItem(1,
                UI_FRAMEWORK_CONFIG_ITEM, toolsPreferences);
            toolsItemAdded = true;
        }

        if (toolsItemAdded)
            registerInterfaceItem(1,
                UI_FRAMEWORK_CONFIG_ITEM, new JPopupMenu.Separator());

        registerInterfaceItem(1, 13, menuChairHelp);
        registerInterfaceItem(1, 13, menuParticipantHelp);
        registerInterfaceItem(1, 13, menuHelpSupport);
        registerInterfaceItem(1, 13, menuShortcuts);
        registerInterfaceItem(1, 13, new JPopupMenu.Separator());
        registerInterfaceItem(1, 13, menuHelpDebug);
        
        // The About item and its separator are left out when Platform.getPlatform returns 2.
        if (Platform.getPlatform() != 2)
        {
            registerInterfaceItem(1, 13, new JPopupMenu.Separator());
            registerInterfaceItem(1, 13, menuHelpAbout);
        }

        // The show-main-window button is registered only when an auxiliary controller API exists,
        // because its action calls that API.
        if (auxapi != null)
            registerInterfaceItem(6, 2,
                showMainWindowBtn);

        //
        // Register preference panels
        //
        registerInterfaceItem(7, 3, proxyPrefs);
        if ( hotKeyPrefs != null ) {
            registerInterfaceItem(7, 3, hotKeyPrefs);
        }
        registerInterfaceItem(7, 3, audioAlertPrefs);
        registerInterfaceItem(7, 3, visualNotifsPrefs);
    }

////////////////////////////////////////////////////////////////////////////////
// Module API Implementation
//
    public void configure()
    {
    }

    /**
     * Publishes the accessibility command-line API, passing whether the client is replaying a
     * recording.
     */
    public void configure(Client theClient, Frame top)
    {
        Imps.provideAPI(AccessibilityCLIAPI.class,
            new AccessibleCLI(theClient.isPlayback()));
    }

    /**
     * Always reports configured because configure needs no user input.
     */
    public boolean isConfigured()
    {
        return true;
    }

    /**
     * Syncs the layout controls once now, then again whenever the application fires a
     * layoutController property change.
     */
    public void start()
    {
        // Handle the layout controls
        //
        layoutControllerChanged();
        VClass.getInstance().addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                String prop = e.getPropertyName();
                // Other property changes are ignored.
                if (prop.equals("layoutController"))
                    layoutControllerChanged();
            }
        });

        // Show the memory usage status if enabled
        //
        mem = new MemoryMonitor(this);
    }

    public void stop()
    {
        // The field is cleared before shutdown so that a second stop finds null and does nothing.
        MemoryMonitor monitor = mem;
        mem = null;

        if (monitor != null)
            monitor.shutdown();
    }

    /**
     * Show the keyboard shortcuts window, which will be modeless.
     */
    private void showShortcutsWindow()
    {
        // Create the new keyboard shortcuts window, if necessary
        //
        if (shortcutsWindow == null)
        {
            String title = i18n.getString(
                StringsProperties.VCLASS_KEYBOARD_SHORTCUTS_TITLE);

            // Passing false makes the dialog modeless, so the user can keep working while it is
            // open.
            EasyDialog dialog = new EasyDialog(VClass.getInstance().getMainContainer(),
                title, false);
            dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            dialog.setResizable(true);
            dialog.setInsets(null);

            JEditorPane textPane = new JEditorPane("text/html", null);
            textPane.setEditable(false);
            textPane.setMargin(new Insets(0, 0, 0, 0));

            JScrollPane scrollPane = new JScrollPane(textPane);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());

            dialog.setContent(scrollPane);

            // Add a key binding to the root pane for Control/Meta-w to close
            // the window.
            //
            String closeWindowAction = "close-window";

            JRootPane rootPane = dialog.getRootPane();
            // Control-W or Command-W, by the toolkit's menu shortcut mask, hides the window while
            // it has focus.
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.
                    getDefaultToolkit().getMenuShortcutKeyMask()),
                    closeWindowAction);
            rootPane.getActionMap().put(closeWindowAction,
                    new AbstractAction(closeWindowAction)
            {
                public void actionPerformed(ActionEvent e)
                {
                    shortcutsWindow.setVisible(false);
                }
            });

            // Read the content from the html file, but substitute the correct
            // font family and font size properties.
            //
            try
            {
                // The HTML resource name is itself localized, so each language can supply its own
                // shortcuts page.
                Resource resource = new Resource(this,
                    i18n.getString(StringsProperties.FRAMEWORKMODULE_SHORTCUTSHTML));
                String html = resource.readString();

                // Set the text font to that used by editor panes.
                //
                Font font = UIManager.getFont("EditorPane.font");
                // Placeholders are replaced with the editor pane's UI font, so the page matches
                // other editor text; replaceAll treats the first argument as a regular expression.
                html = html.replaceAll("%FONT_FAMILY%", font.getFamily());
                html = html.replaceAll("%FONT_SIZE%", String.valueOf(
                    font.getSize()));

                textPane.setText(html);
                textPane.setCaretPosition(0);
            }
            catch (IOException e)
            {
            }
            
            dialog.setSize(500, 500);

            // Position in the top/right corner of the screen.
            //
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Aligns the 500-pixel-wide dialog with the screen's right edge; on a 1920-pixel-wide
            // screen its x is 1420 and its y is 0.
            dialog.setLocation(screenSize.width - dialog.getWidth(), 0);

            shortcutsWindow = dialog;
        }

        shortcutsWindow.setVisible(true);
    }

////////////////////////////////////////////////////////////////////////////////
// State Implementation
//
    public Object getCurrentState()
    {
        if (!viewLockedSetting)
            return "view=unlocked";

        return null;
    }

////////////////////////////////////////////////////////////////////////////////
// Preferences Implementation
//
    public void savePreferences(String prefix, Preferences preferences)
    {
        // The theme is saved only when one of the theme items is selected, which happens only
        // under Metal; otherwise no theme setting is written.
        super.savePreferences(prefix, preferences);

        if (commonTheme.isSelected())
            preferences.setSetting(prefix + THEME_PROP, COMMON_THEME);
        else
        if (platformTheme.isSelected())
            preferences.setSetting(prefix + THEME_PROP, PLATFORM_THEME);

        // The lock flag is saved under the global key, without the prefix.
        preferences.setSetting(LAYOUT_LOCKED_PREF, viewLockedSetting);
    }

    /**
     * Restores the proxy, theme and view-lock settings, and listens for later proxy changes.
     */
    public void loadPreferences(String prefix, Preferences preferences)
    {
        super.loadPreferences(prefix, preferences);

        // Later changes to the proxy preference are routed to preferenceChange.
        registerPreferenceChangeListener(PREF_PROXY, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                preferenceChange(e);
            }
        });

        String proxy = preferences.getSetting(PREF_PROXY);
        try
        {
            // A missing setting leaves the current proxy alone; a malformed one shows an error
            // dialog with the bad value and parser message, then the setting is cleared so it is
            // not applied again.
            if (proxy != null)
            {
                URLString url = new URLString(proxy);
                ProxyUtils.applyProxy(url);
            }
        }
        catch (MalformedURLException ex)
        {
            ModalDialog.showMessageDialog(VClass.getInstance().getMainContainer(),
                i18n.getString(StringsProperties.VCLASS_BADPROXYSPEC, proxy, ex.getMessage()),
                i18n.getString(StringsProperties.VCLASS_BADPROXYTITLE), 0);
            preferences.clearSetting(PREF_PROXY);
        }

        if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel)
        {
            // An absent theme setting defaults to common, so only an explicit platform value
            // switches themes.
            String which = preferences.getSetting(prefix + THEME_PROP, COMMON_THEME);
            if (which.equals(COMMON_THEME))
                commonTheme.setSelected(true);
            else
            {
                // This will cause the change listener on the menu item to
                // see that the user has switched to the platform's theme and
                // set it in the frame.
                //
                platformTheme.setSelected(true);
                // The theme is also set directly here, in addition to the item listener's path.
                VClass.getInstance().setTheme(GuiUtils.getTheme());
            }
        }

        // Absent lock setting means locked, which matches the field default.
        viewLockedSetting = preferences.getBooleanSetting(LAYOUT_LOCKED_PREF, true);
        viewLocked.setSelected(viewLockedSetting);
        viewStatusLocked.setSelected(viewLockedSetting);
    }

    /**
     * Reapplies the proxy when its preference changes; a null or malformed URL passes null to
     * ProxyUtils.applyProxy rather than keeping the old proxy.
     */
    private void preferenceChange(PropertyChangeEvent e)
    {
        String pref = e.getPropertyName();

        if (pref.equals(PREF_PROXY))
        {
            URLString proxy = null;
            String url = Preferences.stringValue(e.getNewValue(), null);
            if (url != null)
                try
                {
                    proxy = new URLString(url);
                }
                catch (MalformedURLException ex)
                {
                }

            ProxyUtils.applyProxy(proxy);
        }
    }

////////////////////////////////////////////////////////////////////////////////
// Other Methods
// 
    /**
     * Get the framework layout popup menu.
     *
     * @return the layout menu
     */
    public JPopupMenu getLayoutMenu()
    {
        // Returns the popup that LayoutHandler fills with one check item per layout.
        return layoutMenu;
    }

    /**
     * Brings the layout controls in line with the current layout and locking APIs after a
     * controller change or at start.
     */
    private void layoutControllerChanged()
    {
        LayoutLockingAPI lockingAPI = (LayoutLockingAPI)
            Imps.findBest(LayoutLockingAPI.class);
        boolean wasVisible =
            app.isInterfaceItemVisible(this, viewLocked);

        // The lock menu item is hidden when no locking API exists and shown again once one
        // appears; its visibility is changed only when it must flip.
        if (lockingAPI == null && wasVisible)
            app.setInterfaceItemVisible(this,
                1, 12, viewLocked, false);
        else
            if (lockingAPI != null && !wasVisible)
                app.setInterfaceItemVisible(this,
                    1, 12, viewLocked, true);

        // Pushes this module's lock choice into a newly available locking API so a new controller
        // starts in the user's chosen state.
        if (lockingAPI != null && lockingAPI.isViewLocked() != viewLockedSetting)
            lockingAPI.setViewLocked(viewLockedSetting);

        String layout = null;
        Icon icon = null;
        String tip = null;

        LayoutAPI layoutAPI = (LayoutAPI) Imps.findBest(LayoutAPI.class);
        // With no LayoutAPI, icon and tip stay null and the button below is cleared.
        if (layoutAPI != null)
        {
            layout = layoutAPI.getCurrentLayout();
            icon = layoutAPI.getLayoutIcon(layout, 24);
            // A 24-pixel blank icon stands in when the layout has none, so the 28-pixel button
            // keeps its size.
            if (icon == null)
                icon = new BlankIcon(24);
            tip = layoutAPI.getToolTip(layout);
        }

        currentLayoutBtn.setIcon(icon);
        currentLayoutBtn.setToolTipText(tip);

        if (layout != null)
        {
            // A layout not seen at construction has no handler and is simply not selected.
            LayoutHandler handler = (LayoutHandler) layoutHandlers.get(layout);
            if (handler != null)
            {
                // Selecting an item in its ButtonGroup deselects the previously selected layout in
                // that menu.
                if (!handler.menuItem.isSelected())
                    handler.menuItem.setSelected(true);
                if (!handler.buttonItem.isSelected())
                    handler.buttonItem.setSelected(true);
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////
// Internal Classes
//
    private class LayoutHandler implements ActionListener
    {
        private LayoutHandler(String layout, String displayName, Icon icon)
        {
            this.layout = layout;

            // The first item goes into the popup and the second into the layouts submenu, despite
            // the field names.
            menuItem = new CCheckBoxMenuItem(displayName, icon);
            menuItem.addActionListener(this);
            layoutMenu.add(menuItem);

            buttonItem = new CCheckBoxMenuItem(displayName, icon);
            buttonItem.addActionListener(this);
            layoutSubmenu.add(buttonItem);
        }

        public void actionPerformed(ActionEvent e)
        {
            LayoutAPI layoutAPI = (LayoutAPI) Imps.findBest(LayoutAPI.class);
            if (layoutAPI != null)
            {
                // Applying a layout may reset view locking, so the lock check box's state is
                // applied again afterwards when a locking API exists.
                layoutAPI.applyLayout(layout);
                boolean locked = viewLocked.isSelected();
                LayoutLockingAPI lockingAPI = (LayoutLockingAPI)
                    Imps.findBest(LayoutLockingAPI.class);
                if (lockingAPI != null)
                    lockingAPI.setViewLocked(locked);
            }
        }

        private String layout;
        public CCheckBoxMenuItem menuItem;
        public CCheckBoxMenuItem buttonItem;
    }

    /**
     * Icon of a fixed square size that paints nothing, used as a placeholder that keeps layout
     * entries and buttons aligned.
     */
    private class BlankIcon implements Icon
    {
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
        }

        private int size;
    }

    /**
     * Status button that shows Platform.getMemoryStatus and follows the MEMORY flag: it adds
     * itself to the interface when the flag shows and removes itself when it hides.
     */
    private static class MemoryMonitor
        extends JButton
        implements PropertyChangeListener
    {
        public MemoryMonitor(Module module)
        {
            this.module = module;

            // Starts with placeholder text until install fills in the real status.
            setText("0/0");
            setFocusPainted(false);
            setBorderPainted(false);
            setMargin(new Insets(0, 0, 0, 0));
            addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Clicking the button asks the JVM to run garbage collection.
                    System.gc();
                }
            });

            // The timer refreshes the text from Platform.getMemoryStatus; install starts it and
            // remove cancels it.
            timer = new LightweightTimer((byte) 2,
                new Runnable()
            {
                public void run()
                {
                    MemoryMonitor.this.setText(Platform.getMemoryStatus());
                }
            });

            // Listening to the flag lets check install or remove the button whenever the flag
            // changes after construction.
            VClassFlags.MEMORY.addPropertyChangeListener(this);
            if (VClassFlags.MEMORY.show())
                install();
        }

        public void shutdown()
        {
            VClassFlags.MEMORY.removePropertyChangeListener(this);
            // The button is removed only if the host reports it visible, so a monitor that was
            // never installed is left alone.
            if (module.getApplication().isInterfaceItemVisible(module, this))
                remove();
        }

        public void propertyChange(PropertyChangeEvent e)
        {
            check();
        }

        private void check()
        {
            if (VClassFlags.MEMORY.show())
                install();
            else
                remove();
        }

        private void install()
        {
            ModularApp app = module.getApplication();

            // Adds the button to the application interface and refreshes the text right away, then
            // every 2000 ms, so it never waits two seconds for its first value.
            app.addInterfaceItem(module, 5, 11,
                this);
            setText(Platform.getMemoryStatus());
            timer.scheduleEvery(2000L);
        }

        private void remove()
        {
            ModularApp app = module.getApplication();

            app.removeInterfaceItem(module, 5, 11,
                this);
            // Clears the text and stops the timer so no updates run while the button is out of the
            // interface.
            setText("");
            timer.cancel();
        }

        private LightweightTimer timer = null;
        private Module module = null;
    }
}
