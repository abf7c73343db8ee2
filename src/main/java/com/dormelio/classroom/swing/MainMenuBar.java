/*
 * Assembles the application's main menu bar and registers each menu with the broker under a dotted
 * location key such as "menus.file.new", so features from elsewhere can add items. The constructor
 * builds the File, Edit, View, Playback, Tools, Window and Help menus and the fixed items. The
 * injected init methods then wire in the view API, session, preferences and mode controller.
 * View-mode radio items stay disabled until the mode controller reports each mode as enabled, and
 * they only join the View menu while the view API is available. Help guide items switch between
 * moderator and participant versions as the local participant's chair status changes.
 */
package com.dormelio.classroom.swing;

import com.dormelio.classroom.client.BrandingI18nProvider;
import com.dormelio.framework.feature.BrokerAdapter;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.LocationHandler;
import com.dormelio.framework.feature.Notification;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.imps.ImpsAvailableListener;
import com.dormelio.framework.location.DefaultMenuHandler;
import com.dormelio.framework.location.DefaultMenuHandlerProvider;
import com.dormelio.framework.location.ParameterSource;
import com.dormelio.framework.location.SelectionParameterSource;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRPermission;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.groupware.imps.view.ViewAPI;
import com.dormelio.groupware.imps.view.ViewMode;
import com.dormelio.gui.KeyBindingAdapter;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.DebugDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CRadioButtonMenuItem;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.dormelio.util.Resource;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.BrowserUtil;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Builds the main menu bar.
 * 
 */
public class MainMenuBar extends JMenuBar
{
    /**
     * Location keys passed to brokerAdapter.addLocationHandler; features registered under the same
     * key are placed in the matching menu.
     */
    public static final String FILE_MENU_LOCATION = "menus.file";
    /**
     * Sub-locations are built by suffixing the parent key, so this evaluates to "menus.file.new";
     * the open, save and print keys follow the same pattern.
     */
    public static final String FILE_NEW_MENU_LOCATION = FILE_MENU_LOCATION + ".new";
    public static final String FILE_OPEN_MENU_LOCATION = FILE_MENU_LOCATION + ".open";
    public static final String FILE_SAVE_MENU_LOCATION = FILE_MENU_LOCATION + ".save";
    public static final String FILE_PRINT_MENU_LOCATION = FILE_MENU_LOCATION + ".print";
    public static final String EDIT_MENU_LOCATION = "menus.edit";
    public static final String PLAYBACK_MENU_LOCATION = "menus.playback";
    public static final String VIEW_MENU_LOCATION = "menus.view";
    public static final String TOOLS_MENU_LOCATION = "menus.tools";
    public static final String WINDOW_MENU_LOCATION = "menus.window";
    public static final String HELP_MENU_LOCATION = "menus.help";

    /**
     * Kept as a field so the Cut and Copy items can ask it to re-check its enabled state after
     * they run.
     */
    private PasteMenuItem pasteItem;
    private JRadioButtonMenuItem whiteboardItem;
    private JRadioButtonMenuItem screenSharingItem;
    private JRadioButtonMenuItem webTourItem;
    private JMenuItem shortcutsItem;
    private JMenuItem diagnosticsItem;
    private JMenuItem aboutMenuItem;
    /**
     * Null until initModeController runs; the view radio items call setMode on it, and they can
     * only be clicked once its enabled listener has enabled them.
     */
    private ModeController modeController;
    private DialogParentProvider parentProvider;
    private AboutUIClerk aboutClerk;
    /**
     * Created lazily on the first Help -> Shortcuts click and then reused; it is hidden on close
     * rather than rebuilt.
     */
    private Window shortcutsWindow = null;
    /**
     * Replaced by a new dialog on each Diagnostics click, so it refers only to the most recently
     * opened one.
     */
    private DebugDialog debugDialog = null;

    private Provider<KeyBindingAdapter> keyBinding;

    private DefaultMenuHandler fileMenu;
    private DefaultMenuHandler fileNewMenu;
    private DefaultMenuHandler fileOpenMenu;
    private DefaultMenuHandler fileSaveMenu;
    private DefaultMenuHandler filePrintMenu;
    private DefaultMenuHandler editMenu;
    private DefaultMenuHandler playbackMenu;
    private DefaultMenuHandler viewMenu;
    private DefaultMenuHandler windowMenu;
    private DefaultMenuHandler toolsMenu;
    private DefaultMenuHandler helpMenu;

    private I18n i18n;
    private I18n branding;
    private JMenuItem moderatorAccessiblilityGuideItem;
    private JMenuItem participantAccessiblilityGuideItem;
    private JMenuItem moderatorGuideItem;
    private JMenuItem additionalDocumentationItem;
    private JMenuItem participantsGuideItem;
    /**
     * Set by initSession and may stay null; the chair listener is only registered when a session
     * is supplied.
     */
    private CRSession session = null;
    /**
     * Starts false, so the participant guides are shown and the moderator guides hidden until a
     * chair permission change says otherwise.
     */
    private boolean participantIsChair = false;




    /**
     * Builds each menu from the handler provider, registers it with the broker under its location
     * key, and adds it to the bar in the order File, Edit, View, Playback, Tools, Window, Help.
     * File|New, Open, Save and Print are submenus of File, each with a key binding that opens a
     * pick-list dialog. Edit gets fixed clipboard items and View gets the three mode radio items.
     * Help gets shortcuts, guide, diagnostics and, except on Mac OS X, About items. The last step
     * applies the initial guide visibility.
     */
    @Inject
    public MainMenuBar(DefaultMenuHandlerProvider mHandler, BrokerAdapter brokerAdapter,
        I18nProvider i18nProvider, SelectionParameterSource paramSrc, DialogParentProvider parentProv,
        AboutUIClerk aboutUIClerk, Provider<KeyBindingAdapter> keyBindingProvider,
        BrandingI18nProvider brandingProvider)
    {
        i18n = i18nProvider.get(this);
        branding = brandingProvider.get();

        keyBinding = keyBindingProvider;
        parentProvider = parentProv;
        aboutClerk = aboutUIClerk;

        // The toolkit's menu shortcut modifier, which is Ctrl on most platforms and Command on Mac
        // OS X, is reused for every Edit accelerator below.
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        // Participant and room parameter sources handed to most menu handlers; the View and
        // Playback handlers are created without them.
        ArrayList<ParameterSource<?>> sources = new ArrayList<ParameterSource<?>>();
        sources.add(paramSrc.getParticipantParameterSource());
        sources.add(paramSrc.getRoomParameterSource());

        // File
        fileMenu = mHandler.get(
            i18n.getString(StringsProperties.MENUS_FILE), MainMenuBar.FILE_MENU_LOCATION,
            KeyEvent.VK_F, sources);

        // OS 202 is Mac OS
        LocationHandler lh = (Platform.getOS() == Platform.OS_MAC_OS_X) ?
            new MacFileOverrideProxy(fileMenu) : fileMenu;
        // On Mac OS X the broker sees the proxy rather than the raw handler, so an exit feature at
        // the filtered path never appears in the File menu.
        brokerAdapter.addLocationHandler(MainMenuBar.FILE_MENU_LOCATION, lh);
        add(fileMenu.getMenu());

        // File|New
        fileNewMenu = mHandler.get(i18n.getString(StringsProperties.MENUS_FILE_NEW),
            MainMenuBar.FILE_NEW_MENU_LOCATION, sources);
        // Sorting is turned on for the New, Open, Save, Print, Tools and Window handlers; Edit,
        // View, Playback and Help are created without it.
        fileNewMenu.setSorted(true);

        // Keyboard shortcut opens a dialog listing the File|New items
        AbstractAction fileNewAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MainMenuBar.this.showMenuDialog(MainMenuBar.this.fileNewMenu.getMenu(),
                    MainMenuBar.this.i18n.getString(StringsProperties.MENUS_BUTTON_NEW),
                    MainMenuBar.this.i18n.getString(StringsProperties.MENUS_BUTTON_NEW));
            }
        };
        // The binding name and key string are passed to KeyBindingAdapter as written; the action
        // lists the items of the File|New submenu, and the same title string is used for the
        // dialog title and the OK button.
        keyBinding.get().bind("file.new.action", // NON-NLS
            fileNewAction, "PLATFORM N"); // NON-NLS

        brokerAdapter.addLocationHandler(MainMenuBar.FILE_NEW_MENU_LOCATION, fileNewMenu);
        // The New, Open, Save and Print submenus are given the values 1.3, 1.6, 3.5 and 5.5 in
        // that order when added to the File menu.
        fileMenu.add(fileNewMenu.getMenu(), 1.3f);

        // File|Open
        fileOpenMenu = mHandler.get(i18n.getString(StringsProperties.MENUS_FILE_OPEN),
            MainMenuBar.FILE_OPEN_MENU_LOCATION, sources);
        fileOpenMenu.setSorted(true);

        // Keyboard shortcut opens a dialog listing the File|Open items
        AbstractAction fileOpenAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MainMenuBar.this.showMenuDialog(MainMenuBar.this.fileOpenMenu.getMenu(),
                    MainMenuBar.this.i18n.getString(StringsProperties.MENUS_BUTTON_OPEN),
                    MainMenuBar.this.i18n.getString(StringsProperties.MENUS_BUTTON_OPEN));
            }
        };
        keyBinding.get().bind("file.open.action", // NON-NLS
            fileOpenAction, "PLATFORM O"); // NON-NLS

        brokerAdapter.addLocationHandler(MainMenuBar.FILE_OPEN_MENU_LOCATION, fileOpenMenu);
        fileMenu.add(fileOpenMenu.getMenu(), 1.6f);

        // File|Save
        fileSaveMenu = mHandler.get(i18n.getString(StringsProperties.MENUS_FILE_SAVE),
            MainMenuBar.FILE_SAVE_MENU_LOCATION, sources);
        fileSaveMenu.setSorted(true);

        // Keyboard shortcut opens a dialog listing the File|Save items
        AbstractAction fileSaveAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MainMenuBar.this.showMenuDialog(MainMenuBar.this.fileSaveMenu.getMenu(),
                    MainMenuBar.this.i18n.getString(StringsProperties.MENUS_BUTTON_SAVE),
                    MainMenuBar.this.i18n.getString(StringsProperties.MENUS_BUTTON_SAVE));
            }
        };
        keyBinding.get().bind("file.save.action", // NON-NLS
            fileSaveAction, "PLATFORM S"); // NON-NLS

        brokerAdapter.addLocationHandler(MainMenuBar.FILE_SAVE_MENU_LOCATION, fileSaveMenu);
        fileMenu.add(fileSaveMenu.getMenu(), 3.5f);

        // File|Print
        filePrintMenu = mHandler.get(i18n.getString(StringsProperties.MENUS_FILE_PRINT),
            MainMenuBar.FILE_PRINT_MENU_LOCATION, sources);
        filePrintMenu.setSorted(true);

        // Keyboard shortcut opens a dialog listing the File|Print items
        AbstractAction filePrintAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MainMenuBar.this.showMenuDialog(MainMenuBar.this.filePrintMenu.getMenu(),
                    MainMenuBar.this.i18n.getString(StringsProperties.MENUS_BUTTON_PRINT),
                    MainMenuBar.this.i18n.getString(StringsProperties.MENUS_BUTTON_PRINT));
            }
        };
        keyBinding.get().bind("file.print.action", // NON-NLS
            filePrintAction, "PLATFORM P"); // NON-NLS

        brokerAdapter.addLocationHandler(MainMenuBar.FILE_PRINT_MENU_LOCATION, filePrintMenu);
        fileMenu.add(filePrintMenu.getMenu(), 5.5f);

        // Edit
        // Handled by Feature Providers
        editMenu = mHandler.get(i18n.getString(StringsProperties.MENUS_EDIT),
            MainMenuBar.EDIT_MENU_LOCATION, KeyEvent.VK_E, sources);
        // Edit is left open for feature providers to add to; only the clipboard items and, off Mac
        // OS X, Preferences are added here.
        brokerAdapter.addLocationHandler(MainMenuBar.EDIT_MENU_LOCATION, editMenu);
        add(editMenu.getMenu());

        JMenuItem mi;

        // Edit -> Cut
        mi = new CutMenuItem()
        {
            // Runs the normal cut action first, then on platforms other than Mac OS X refreshes
            // the Paste item, since the clipboard contents may have changed. pasteItem is read
            // when the item is clicked, by which point the constructor has already assigned it
            // below.
            @Override
            protected void fireActionPerformed(ActionEvent e)
            {
                super.fireActionPerformed(e);

                if (Platform.getOS() != Platform.OS_MAC_OS_X)
                    pasteItem.adjustEnabled();
            }
        };
        mi.setText(i18n.getString(StringsProperties.MENUS_EDIT_CUT));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, mask));
        editMenu.add(mi, 4.3f);

        // Edit -> Copy
        mi = new CopyMenuItem()
        {
            @Override
            protected void fireActionPerformed(ActionEvent e)
            {
                super.fireActionPerformed(e);

                if (Platform.getOS() != Platform.OS_MAC_OS_X)
                    pasteItem.adjustEnabled();
            }
        };
        mi.setText(i18n.getString(StringsProperties.MENUS_EDIT_COPY));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, mask));
        editMenu.add(mi, 4.4f);

        // Edit -> Paste
        pasteItem = new PasteMenuItem();
        pasteItem.setText(i18n.getString(StringsProperties.MENUS_EDIT_PASTE));
        pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, mask));
        editMenu.add(pasteItem, 4.5f);

        // Edit -> Select All
        mi = new SelectAllMenuItem();
        mi.setText(i18n.getString(StringsProperties.MENUS_EDIT_SELECTALL));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, mask));
        editMenu.add(mi, 4.6f);

        // View
        // Handled by Feature Providers
        viewMenu = mHandler.get(i18n.getString(StringsProperties.MENUS_VIEW),
            MainMenuBar.VIEW_MENU_LOCATION, KeyEvent.VK_V);
        brokerAdapter.addLocationHandler(MainMenuBar.VIEW_MENU_LOCATION, viewMenu);
        add(viewMenu.getMenu());

        // View -> Whiteboard
        ButtonGroup grp = new ButtonGroup();
        // Each view item uses the menu shortcut modifier plus Alt with its own letter, and on
        // click asks the mode controller for the matching ViewMode.
        whiteboardItem = new CRadioButtonMenuItem(
            i18n.getString(StringsProperties.MENUS_VIEW_WHITEBOARD), true);
        whiteboardItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, mask
            | InputEvent.ALT_DOWN_MASK));
        grp.add(whiteboardItem);
        whiteboardItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                modeController.setMode(ViewMode.WHITEBOARD);
            }
        });

        // View -> Application Sharing
        screenSharingItem = new CRadioButtonMenuItem(
            i18n.getString(StringsProperties.MENUS_VIEW_SCREENSHARE));
        screenSharingItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, mask
            | InputEvent.ALT_DOWN_MASK));
        grp.add(screenSharingItem);
        screenSharingItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                modeController.setMode(ViewMode.APPSHARE);
            }
        });

        // View -> Web Tour
        webTourItem = new CRadioButtonMenuItem(
            i18n.getString(StringsProperties.MENUS_VIEW_WEBTOuR));
        webTourItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, mask
            | InputEvent.ALT_DOWN_MASK));
        grp.add(webTourItem);
        webTourItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                modeController.setMode(ViewMode.WEBTOUR);
            }
        });

        // The items stay disabled until the mode controller
        // reports the modes as enabled

        whiteboardItem.setEnabled(false);
        screenSharingItem.setEnabled(false);
        webTourItem.setEnabled(false);

        // Playback
        // Handled by Feature Providers
        playbackMenu = mHandler.get(i18n.getString(StringsProperties.MENUS_PLAYBACK),
            MainMenuBar.PLAYBACK_MENU_LOCATION, KeyEvent.VK_P);
        brokerAdapter.addLocationHandler(MainMenuBar.PLAYBACK_MENU_LOCATION, playbackMenu);
        add(playbackMenu.getMenu());

        // Tools
        // Handled by Feature Providers
        toolsMenu = mHandler.get(i18n.getString(StringsProperties.MENUS_TOOLS),
            MainMenuBar.TOOLS_MENU_LOCATION, KeyEvent.VK_T, sources);
        // Tools and Window are sorted handlers that start empty here and are filled only by
        // feature providers through the broker.
        toolsMenu.setSorted(true);
        brokerAdapter.addLocationHandler(MainMenuBar.TOOLS_MENU_LOCATION, toolsMenu);
        add(toolsMenu.getMenu());

        // Window
        // Handled by Feature Providers
        windowMenu = mHandler.get(i18n.getString(StringsProperties.MENUS_WINDOW),
            MainMenuBar.WINDOW_MENU_LOCATION, KeyEvent.VK_W, sources);
        windowMenu.setSorted(true);
        brokerAdapter.addLocationHandler(MainMenuBar.WINDOW_MENU_LOCATION, windowMenu);
        add(windowMenu.getMenu());

        // Help
        helpMenu = mHandler.get(i18n.getString(StringsProperties.MENUS_HELP),
            MainMenuBar.HELP_MENU_LOCATION, sources);
        brokerAdapter.addLocationHandler(MainMenuBar.HELP_MENU_LOCATION, helpMenu);
        add(helpMenu.getMenu());

        // Help -> Shortcuts
        shortcutsItem = new CMenuItem(i18n.getString(StringsProperties.MENUS_HELP_SHORTCUS));
        shortcutsItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showShortcutsWindow();
            }
        });
        // Shortcuts opens a non-modal help window built once and then reused by
        // showShortcutsWindow.
        helpMenu.add(shortcutsItem, 2.5f);

        // Help -> Moderator Accessibility Guide
        moderatorAccessiblilityGuideItem = new CMenuItem(
            i18n.getString(StringsProperties.MENUS_HELP_ACCESSIBILITY_GUIDE_MODERATORS));
        // The guide URL is read from the branding strings on every click, and if the browser
        // cannot be opened an error dialog shows the URL and the exception message. The other
        // three guide items below use the same pattern.
        moderatorAccessiblilityGuideItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String url = branding.getString(BrandingI18nProvider.Values.MODERATORS_ACCESSIBILITY_GUIDE_URL);
                try
                {
                    BrowserUtil.gotoURL(url);
                }
                catch (IOException ex)
                {
                    ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
                          i18n.getString(StringsProperties.MENUS_CANTOPENONLINEHELPMSG, new Object[]{url, ex.getMessage()}),
                          i18n.getString(StringsProperties.MENUS_CANTOPENONLINEHELPTITLE),
                          0);
                }
            }
        });
        helpMenu.add(moderatorAccessiblilityGuideItem, 2.6f);

        // Help -> Participant Accessibility Guide
        participantAccessiblilityGuideItem = new CMenuItem(
            i18n.getString(StringsProperties.MENUS_HELP_ACCESSIBILITY_GUIDE_PARTICIPANTS));
        participantAccessiblilityGuideItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String url = branding.getString(BrandingI18nProvider.Values.PARTICIPANTS_ACCESSIBILITY_GUIDE_URL);
                try
                {
                    BrowserUtil.gotoURL(url);
                }
                catch (IOException ex)
                {
                    ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
                          i18n.getString(StringsProperties.MENUS_CANTOPENONLINEHELPMSG, new Object[]{url, ex.getMessage()}),
                          i18n.getString(StringsProperties.MENUS_CANTOPENONLINEHELPTITLE),
                          0);
                }
            }
        });
        // Both accessibility guides get the value 2.6; updateGuidesVisibility keeps exactly one of
        // them visible at a time, since one follows participantIsChair and the other its negation.
        helpMenu.add(participantAccessiblilityGuideItem, 2.6f);

        // The branded application name is substituted into the labels of both Essentials items.
        String appName = branding.getString(BrandingI18nProvider.Values.APP_NAME);

        //Essentials for Moderators
        moderatorGuideItem = new CMenuItem(
            i18n.getString(StringsProperties.MENUS_HELP_ESSENTIALS_MODERATOR, new Object[]{appName}));
        moderatorGuideItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String url = branding.getString(BrandingI18nProvider.Values.ESSENTIALS_MODERATOR_URL);

                try
                {
                    BrowserUtil.gotoURL(url);
                }
                catch (IOException ex)
                {
                    ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
                          i18n.getString(StringsProperties.MENUS_CANTOPENONLINEHELPMSG, new Object[]{url, ex.getMessage()}),
                          i18n.getString(StringsProperties.MENUS_CANTOPENONLINEHELPTITLE),
                          0);
                }

            }
        });
        helpMenu.add(moderatorGuideItem, 2.7f);


        //Essentials for Participants
        participantsGuideItem = new CMenuItem(
            i18n.getString(StringsProperties.MENUS_HELP_ESSENTIALS_PARTICIPANTS, new Object[]{appName}));
        participantsGuideItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String url = branding.getString(BrandingI18nProvider.Values.ESSENTIALS_PARTICIPANTS_URL);
                try
                {
                    BrowserUtil.gotoURL(url);
                }
                catch (IOException ex)
                {
                    ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
                          i18n.getString(StringsProperties.MENUS_CANTOPENONLINEHELPMSG, new Object[]{url, ex.getMessage()}),
                          i18n.getString(StringsProperties.MENUS_CANTOPENONLINEHELPTITLE),
                          0);
                }
            }
        });
        helpMenu.add(participantsGuideItem, 2.8f);



        //Help Additional Documentation
        additionalDocumentationItem = new CMenuItem(
            i18n.getString(StringsProperties.MENUS_HELP_ADDITIONAL_DOC));
        additionalDocumentationItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String url = branding.getString(BrandingI18nProvider.Values.ADDITIONAL_DOCUMENTATION_URL);
                try
                {
                    BrowserUtil.gotoURL(url);
                }
                catch (IOException ex)
                {
                    ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
                          i18n.getString(StringsProperties.MENUS_CANTOPENONLINEHELPMSG, new Object[]{url, ex.getMessage()}),
                          i18n.getString(StringsProperties.MENUS_CANTOPENONLINEHELPTITLE),
                          0);
                }
            }
        });
        helpMenu.add(additionalDocumentationItem, 2.9f);


        // Help -> Diagnostics
        diagnosticsItem = new CMenuItem(i18n.getString(StringsProperties.MENUS_HELP_DIAGNOSTICS));
        diagnosticsItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A fresh diagnostics dialog is built, sized and centred over the dialog parent on
                // every click, and the field is overwritten with it.
                Frame parent = parentProvider.getDialogParent();
                debugDialog = new DebugDialog(parent, i18n.getString(StringsProperties.DIAGNOSTICS_TITLE));
                debugDialog.pack();
                debugDialog.setLocationRelativeTo(parent);
                debugDialog.setVisible(true);
            }
        });
        helpMenu.add(diagnosticsItem, 3.5f);

        // Help -> About
        if ((Platform.getOS() != Platform.OS_MAC_OS_X))
        {
            // About is only added to Help on platforms other than Mac OS X.
            aboutMenuItem = new CMenuItem(i18n.getString(StringsProperties.MENUS_HELP_ABOUT));

            aboutMenuItem.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    aboutClerk.setAboutBoxVisible(true);
                }
            });

            helpMenu.add(aboutMenuItem, 10.5f);
        }

        // Applies the initial state: with participantIsChair still false, the moderator items are
        // hidden and the participant items shown.
        updateGuidesVisibility();
    }


    /**
     * Adds listeners based on IMPS availability.
     * 
     * @param imps
     *            the Imps component holding the IMPs services
     */
    @Inject
    protected void initImps(Imps imps)
    {
        // The three view radio items are added to the View menu when the ViewAPI service becomes
        // available and removed again when it goes away, so the View menu only offers modes while
        // that service exists.
        ImpsAvailableListener<ViewAPI> listener = new ImpsAvailableListener<ViewAPI>()
        {
            @Override
            public void available(ViewAPI api)
            {
                viewMenu.add(whiteboardItem, 2.1f);
                viewMenu.add(screenSharingItem, 2.2f);
                viewMenu.add(webTourItem, 2.3f);
            }

            @Override
            public void removed(ViewAPI api)
            {
                viewMenu.remove(whiteboardItem);
                viewMenu.remove(screenSharingItem);
                viewMenu.remove(webTourItem);
            }
        };
        // The listener is keyed by the ViewAPI class, so only that service's availability drives
        // the View items.
        imps.addImpsAvailableListener(listener, ViewAPI.class);
    }

    /**
     * Stores the session and, when it is not null, listens for changes to the "ChairPermission"
     * permission. Default-value changes are ignored; only value changes scoped to a participant
     * who is the local user trigger a guide update.
     */
    @Inject
    protected void initSession(CRSession session)
    {
        this.session = session;

        // With no session, participantIsChair keeps its false default, so the participant guides
        // stay visible.
        if (session == null)
            return;

        session.addPermissionChangeListener("ChairPermission",
            new CRPermissionChangeListener()
            {

                public void onPermissionValueChange(CRPermissionChangeEvent e)
                {
                    CRPermission perm = (CRPermission) e.getSource();
                    // Permissions with any scope other than PARTICIPANT are ignored, and so are
                    // changes for other participants, so only the local user's chair status moves
                    // the guides.
                    if (perm.getScope() == CRPermissionScope.PARTICIPANT)
                    {
                        CRParticipant p = MainMenuBar.this.session.getParticipantById(perm.getID());
                        if (p.isMe())
                        {
                            updateGuidesVisibilityFromChairPermission();
                        }
                    }
                }

                public void onPermissionDefaultChange(CRPermissionChangeEvent e)
                {}
            });
    }


    /**
     * Reads the local participant from the session and copies its chair flag into
     * participantIsChair before reapplying visibility. If the session has no local participant
     * yet, nothing changes.
     */
    private void updateGuidesVisibilityFromChairPermission()
    {
        CRParticipant me = session.getMe();
        if (me != null )
        {
           if (session.getMe().isChair())
           {
               participantIsChair = true;
           }
           else
           {
               participantIsChair = false;
           }
           updateGuidesVisibility();
        }
    }

    /**
     * Moderator items follow participantIsChair and participant items follow its negation. For
     * example, a chair sees both moderator guides and neither participant guide, and a non-chair
     * sees the reverse.
     */
    private void updateGuidesVisibility()
    {
        moderatorAccessiblilityGuideItem.setVisible(participantIsChair);
        moderatorGuideItem.setVisible(participantIsChair);
        participantAccessiblilityGuideItem.setVisible(!participantIsChair);
        participantsGuideItem.setVisible(!participantIsChair);
    }


    /**
     * Builds a Preferences item with the menu shortcut modifier plus comma that opens the
     * preferences dialog. It is only placed in the Edit menu on platforms other than Mac OS X;
     * there the item is built but not attached.
     */
    @Inject
    public void initPreferencesUI(final PreferencesUIClerk preferencesUIClerk)
    {
        CMenuItem prefsMenu = new CMenuItem(
            i18n.getString(StringsProperties.MENUS_EDIT_PREFS));

        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        prefsMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, mask));

        prefsMenu.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                preferencesUIClerk.setPreferencesDialogVisible(true);
            }
        });

        if ((Platform.getOS() != Platform.OS_MAC_OS_X))
            editMenu.add(prefsMenu, 9.5f);
    }


    /**
     * Stores the controller for the view items' click handlers and registers two listeners. One
     * moves the radio selection when the mode changes. The other enables or disables each mode's
     * item.
     */
    @Inject
    public void initModeController(ModeController modeController)
    {
        this.modeController = modeController;
        modeController.addModeChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(final PropertyChangeEvent e)
            {
                // The selection change is passed to SwingRunnerSupport.invokeLater instead of
                // being made in the listener call. A ViewMode other than the three handled cases
                // leaves the selection unchanged.
                SwingRunnerSupport.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        ViewMode mode = (ViewMode) e.getNewValue();
                        switch (mode)
                        {
                            case WHITEBOARD:
                                whiteboardItem.setSelected(true);
                                break;

                            case APPSHARE:
                                screenSharingItem.setSelected(true);
                                break;

                            case WEBTOUR:
                                webTourItem.setSelected(true);
                                break;
                        }
                    }
                });
            }
        });

        modeController.addModeEnabledListener(new PropertyChangeListener()
        {
            public void propertyChange(final PropertyChangeEvent e)
            {
                SwingRunnerSupport.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // In this event the mode is the event source and the new value is a
                        // Boolean flag. For example, a source of APPSHARE with new value true
                        // enables the screen-sharing item.
                        ViewMode mode = (ViewMode) e.getSource();
                        boolean enabled = ((Boolean) e.getNewValue()).booleanValue();
                        switch (mode)
                        {
                            case WHITEBOARD:
                                whiteboardItem.setEnabled(enabled);
                                break;

                            case APPSHARE:
                                screenSharingItem.setEnabled(enabled);
                                break;

                            case WEBTOUR:
                                webTourItem.setEnabled(enabled);
                                break;
                        }
                    }
                });
            }
        });
    }


    /**
     * Shows a modal list of the menu's usable items and clicks the one the user confirms. Rows and
     * items are added to two vectors in step, so a table row index maps directly to the same index
     * in menuItems. The list holds visible, enabled, non-submenu items only. With no such items
     * the table is empty, OK stays disabled and nothing is clicked.
     */
    private void showMenuDialog(JMenu menu, String title, String buttonText)
    {
        int selectedRow = -1;
        Vector<JMenuItem> menuItems = new Vector<JMenuItem>();
        Vector<Vector<String>> tableData = new Vector<Vector<String>>();

        // Only direct items of the menu are scanned; submenus are skipped rather than descended
        // into.
        int n = menu.getItemCount();
        for (int i = 0; i < n; i++)
        {
            JMenuItem mi = menu.getItem(i);
            if (mi.isVisible() && mi.isEnabled() && !(mi instanceof JMenu))
            {
                Vector<String> row = new Vector<String>();
                String text = mi.getText();
                // A trailing ellipsis is dropped for display, so an item labelled "Report..." is
                // listed as "Report". The item itself keeps its text.
                if (text.endsWith("..."))
                    text = text.substring(0, text.length() - 3);

                row.add(text);

                tableData.add(row);
                menuItems.add(mi);
            }
        }

        EasyDialog d = new EasyDialog(parentProvider.getDialogParent(), title);

        final JButton okButton = d.makeButton(buttonText);
        d.addActionButton(okButton, true);
        d.addCancelButton(d.makeButton(0));

        Vector<String> cols = new Vector<String>();
        cols.add("");

        // Cells are read-only, so double-clicks select and confirm rows rather than starting an
        // edit.
        DefaultTableModel m = new DefaultTableModel(tableData, cols)
        {
            @Override
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };

        final CTable t = new CTable(m);
        // With a single column whose name is an empty string and no header, the table reads as a
        // plain list.
        t.setTableHeader(null);
        t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        t.setPreferredScrollableViewportSize(new Dimension(200, 200));

        // selectedRow is always -1 here, so the first row is preselected whenever the list has any
        // rows.
        if (selectedRow != -1)
            t.addRowSelectionInterval(selectedRow, selectedRow);
        else if (m.getRowCount() > 0)
            t.addRowSelectionInterval(0, 0);

        t.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // OK is enabled only while a row is selected; the same check runs again just
                // before the dialog is shown to set the initial state.
                okButton.setEnabled(t.getSelectedRow() != -1);
            }
        });

        t.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent e)
            {
                // A double-click confirms only when OK is enabled, that is, when a row is
                // selected.
                if (e.getClickCount() == 2 && okButton.isEnabled())
                    okButton.doClick();
            }
        });

        JScrollPane sp = new JScrollPane(t, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        d.setContent(sp);

        okButton.setEnabled(t.getSelectedRow() != -1);

        d.show();

        // Reached once show returns. Unless the dialog was cancelled, the selected row's menu item
        // is clicked, which runs the same action as choosing it from the menu.
        if (!d.wasCanceled())
        {
            int row = t.getSelectedRow();
            if (row >= 0)
            {
                JMenuItem mi = menuItems.get(row);
                mi.doClick();
            }
        }
    }


    /**
     * Creates the shortcuts window on first use and shows it on every call; later calls just make
     * the same window visible again.
     */
    private void showShortcutsWindow()
    {
        if (shortcutsWindow == null)
        {
            final String title = i18n.getString(StringsProperties.SHORTCUTS_TITLE);

            EasyDialog d = new EasyDialog(parentProvider.getDialogParent(), title, false);

            // Hiding rather than disposing keeps the window and its loaded HTML for the next call,
            // which relies on shortcutsWindow staying non-null.
            d.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            d.setResizable(true);
            d.setInsets(null);

            JEditorPane tp = new JEditorPane("text/html", null);

            tp.setEditable(false);
            tp.setMargin(new Insets(0, 0, 0, 0));

            JScrollPane sp = new JScrollPane(tp);
            sp.setBorder(BorderFactory.createEmptyBorder());
            sp.setViewportBorder(BorderFactory.createEmptyBorder());

            d.setContent(sp);

            final String closeWindowAction = "close-window"; // NON-NLS
            JRootPane r = d.getRootPane();

            // Menu shortcut modifier plus W, pressed anywhere in the window, hides it through the
            // action registered below.
            r.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_W,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), closeWindowAction);
            
            r.getActionMap().put(closeWindowAction, new AbstractAction(closeWindowAction)
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    shortcutsWindow.setVisible(false);
                }
            });

            // Create complete html
            try
            {
                Resource resource = new Resource(this,
                    i18n.getString(StringsProperties.SHORTCUTS_HTML));

                String html = resource.readString();

                // The HTML resource named by the localized string contains %FONT_FAMILY% and
                // %FONT_SIZE% placeholders, which are replaced with the look-and-feel editor font.
                // The caret is then moved to 0 so the view opens at the top. If reading the
                // resource throws IOException, the pane is left empty.
                Font f = UIManager.getFont("EditorPane.font");

                // Patch in default font family and size.
                html = html.replaceAll("%FONT_FAMILY%", f.getFamily());
                html = html.replaceAll("%FONT_SIZE%", String.valueOf(f.getSize()));
                tp.setText(html);
                tp.setCaretPosition(0);
            }
            catch (IOException im)
            {}

            // The size is set first so getWidth returns 500 in the next step.
            d.setSize(500, 500);
            Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();

            // Places the window flush with the top-right corner of the screen; on a
            // 1920-pixel-wide screen x is 1920 - 500 = 1420 and y is 0.
            d.setLocation(ss.width - d.getWidth(), 0);

            shortcutsWindow = d;
        }

        shortcutsWindow.setVisible(true);
    }


    /**
     * Wraps the File menu handler and drops any feature whose path is exactly EXIT_PATH from add
     * and remove. Announcements and notifications are passed through unchanged.
     */
    private static class MacFileOverrideProxy implements LocationHandler
    {
        private DefaultMenuHandler defaultHandler;
        /**
         * Compared with Feature.getPath using equals, so only an exact match is filtered.
         */
        private static final String EXIT_PATH = "/classroom/exit";

        public MacFileOverrideProxy(DefaultMenuHandler defaultHandler)
        {
            this.defaultHandler = defaultHandler;
        }

        /**
         * Add and remove use the same filter, so the wrapped handler never sees the exit feature
         * in either call.
         */
        public void addFeature(Feature feature)
        {
            if (!feature.getPath().equals(EXIT_PATH))
                defaultHandler.addFeature(feature);
        }

        public void removeFeature(Feature feature)
        {
            if (!feature.getPath().equals(EXIT_PATH))
                defaultHandler.removeFeature(feature);
        }

        /**
         * Announcements are not filtered by path, so the exit feature is still announced to the
         * wrapped handler.
         */
        public void announceFeature(Feature feature)
        {
            defaultHandler.announceFeature(feature);
        }

        public void deliverNotification(Notification notification)
        {
            defaultHandler.deliverNotification(notification);
        }

        public void abortNotification(Notification notification)
        {
            defaultHandler.abortNotification(notification);
        }

        public void announceNotification(Notification notification)
        {
            defaultHandler.announceNotification(notification);
        }
    }






}
