/*
 * Builds a top bar with three areas: mutually exclusive view-mode toggle buttons on the west, a
 * centre area for display components supplied by callers, and an east area with session actions
 * (an options popup button and an add-content button) beside a branding logo. The constructor lays
 * out the widgets, and the injected init methods then supply the collaborators that the listeners
 * depend on. Mode-controller listeners keep each button's selection and enablement in step with
 * the controller. The mode buttons sit in their panel only while the ViewAPI imps is available.
 * Add-content opens a native or Swing file dialog and passes the chosen files to the content
 * handler.
 */
package com.dormelio.classroom.swing;

import com.dormelio.classroom.client.BrandingI18nProvider;
import com.dormelio.classroom.swing.components.ButtonFocusDisplayer;
import com.dormelio.classroom.swing.components.SButton;
import com.dormelio.classroom.swing.components.SMenuButton;
import com.dormelio.classroom.swing.components.SToggleButton;
import com.dormelio.classroom.swing.components.STopBar;
import com.dormelio.classroom.swing.location.ContentLoaderLocationHandler;
import com.dormelio.classroom.swing.location.TopBarLocationHandler;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.imps.ImpsAvailableListener;
import com.dormelio.groupware.imps.view.ViewAPI;
import com.dormelio.groupware.imps.view.ViewMode;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * TopBar holding the view mode buttons, display components, session actions and branding.
 */
public class TopBar
    extends STopBar
    implements ContentLoader, TopFocusReceiver
{
    // mode buttons
    private JPanel modePanel;

    /**
     * Each mode button is created in the constructor but is added to modePanel only by the ViewAPI
     * availability listener in initImps.
     */
    private ModeButton whiteboardButton;

    private ModeButton screenSharingButton;

    private ModeButton webTourButton;

    /**
     * container for display components
     */
    private JPanel displayPanel;

    // other buttons

    private SMenuButton optionsButton;

    /**
     * Set in the constructor at 11/12 of the popup menu font size and applied to every
     * non-separator item added to the options menu.
     */
    private Font optionsFont;

    private JPanel sessionActionPanel;

    private SButton addContentButton;

    /**
     * Receives the files picked in the add-content dialog, and is the handler that this bar
     * registers with as a ContentLoader.
     */
    private ContentLoaderLocationHandler contentHandler;
    /**
     * Dereferenced by the mode button action listeners, so initModeController must have run before
     * any mode button is clicked.
     */
    private ModeController modeController;

    private DialogParentProvider parentProvider;

    private Preferences preferences;

    private I18n i18n;

    /**
     * Folder of the last confirmed add-content choice, reused as the start folder of the next
     * dialog; null until the first confirmed choice.
     */
    private File lastAddContentFolder;
    private JPanel brandingPanel;
    /**
     * Replaced by initBranding with a label holding the branding icon, and that new label is what
     * the branding panel shows.
     */
    private JLabel brandingLogo = new JLabel();
    private BrandingI18nProvider branding;
    /**
     * Groups the three mode buttons so that selecting one deselects the others; requestTopFocus
     * walks it in the order they were added.
     */
    private ButtonGroup modeGroup;

    /**
     * Creates a new instance of TopBar
     */
    public TopBar()
    {
        // West holds the mode buttons, centre holds the display components, and east holds the
        // session actions and branding.
        setLayout(new BorderLayout());
        // add the arrow navigation
        ArrowNavigation.install(this);

        // mode panel

        modePanel = new JPanel(new GridLayout(1, 0, 1, 0));
        modePanel.setOpaque(false);
        // The 1-pixel right matte line separates the modes from the display area, and the empty
        // border adds 2 pixels of padding on each side.
        modePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UIManager.getColor
                ("TopBar.separatorColor")), BorderFactory.createEmptyBorder(0, 2, 0, 2)));
        add(modePanel, BorderLayout.WEST);

        // mode buttons

        modeGroup = new ButtonGroup();

        // Pressed reuses the rollover icon and rollover-selected reuses the selected icon, so a
        // pressed or hovered button shows no extra state.
        whiteboardButton = new ModeButton();
        whiteboardButton.setIcon(UIManager.getIcon("TopBar.whiteboardModeIcon"));
        whiteboardButton.setRolloverIcon(UIManager.getIcon("TopBar.whiteboardModeRolloverIcon"));
        whiteboardButton.setPressedIcon(UIManager.getIcon("TopBar.whiteboardModeRolloverIcon"));
        whiteboardButton.setSelectedIcon(UIManager.getIcon("TopBar.whiteboardModeSelectedIcon"));
        whiteboardButton.setRolloverSelectedIcon(UIManager.getIcon(
                "TopBar.whiteboardModeSelectedIcon"));
        whiteboardButton.setDisabledIcon(UIManager.getIcon("TopBar.whiteboardModeDisabledIcon"));
        whiteboardButton.setDisabledSelectedIcon(UIManager.getIcon(
                "TopBar.whiteboardModeDisabledSelectedIcon"));
        // Whiteboard starts as the selected mode before any mode-change event arrives; the group
        // keeps the other two unselected.
        whiteboardButton.setSelected(true);
        whiteboardButton.addFocusListener(new ButtonFocusDisplayer());


        whiteboardButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The click only asks the controller for the mode; the mode-change listener in
                // initModeController then selects the matching button.
                modeController.setMode(ViewMode.WHITEBOARD);
            }
        });

        modeGroup.add(whiteboardButton);

        screenSharingButton = new ModeButton();
        screenSharingButton.setIcon(UIManager.getIcon("TopBar.screenSharingModeIcon"));
        screenSharingButton.setRolloverIcon(UIManager.getIcon(
                "TopBar.screenSharingModeRolloverIcon"));
        screenSharingButton.setPressedIcon(UIManager.getIcon(
                "TopBar.screenSharingModeRolloverIcon"));
        screenSharingButton.setSelectedIcon(UIManager.getIcon(
                "TopBar.screenSharingModeSelectedIcon"));
        screenSharingButton.setRolloverSelectedIcon(UIManager.getIcon(
                "TopBar.screenSharingModeSelectedIcon"));
        screenSharingButton.setDisabledIcon(UIManager.getIcon(
                "TopBar.screenSharingModeDisabledIcon"));
        screenSharingButton.setDisabledSelectedIcon(UIManager.getIcon(
                "TopBar.screenSharingModeDisabledSelectedIcon"));

        screenSharingButton.addFocusListener(new ButtonFocusDisplayer());

        screenSharingButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                modeController.setMode(ViewMode.APPSHARE);
            }
        });

        modeGroup.add(screenSharingButton);

        webTourButton = new ModeButton();
        webTourButton.setIcon(UIManager.getIcon("TopBar.webTourModeIcon"));
        webTourButton.setRolloverIcon(UIManager.getIcon("TopBar.webTourModeRolloverIcon"));
        webTourButton.setPressedIcon(UIManager.getIcon("TopBar.webTourModeRolloverIcon"));
        webTourButton.setSelectedIcon(UIManager.getIcon("TopBar.webTourModeSelectedIcon"));
        webTourButton.setRolloverSelectedIcon(UIManager.getIcon("TopBar.webTourModeSelectedIcon"));
        webTourButton.setDisabledIcon(UIManager.getIcon("TopBar.webTourModeDisabledIcon"));
        webTourButton.setDisabledSelectedIcon(UIManager.getIcon(
                "TopBar.webTourModeDisabledSelectedIcon"));

        webTourButton.addFocusListener(new ButtonFocusDisplayer());

        webTourButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                modeController.setMode(ViewMode.WEBTOUR);
            }
        });

        modeGroup.add(webTourButton);

        // all disabled by default
        whiteboardButton.setEnabled(false);
        screenSharingButton.setEnabled(false);
        webTourButton.setEnabled(false);

        // display panel

        displayPanel = new JPanel(new GridBagLayout());
        displayPanel.setOpaque(false);
        // The centre region takes whatever width remains between the west mode panel and the east
        // panel.
        add(displayPanel, BorderLayout.CENTER);

        // session action panel

        sessionActionPanel = new JPanel(new GridBagLayout());
        sessionActionPanel.setOpaque(false);
        sessionActionPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createMatteBorder(0, 1, 0, 0, UIManager.getColor("TopBar.separatorColor")),
                BorderFactory.createEmptyBorder(0, 12, 0, 12)));

        // Nesting keeps the session actions just left of the branding, and both stay pinned to the
        // east edge.
        JPanel eastPanel = new JPanel(new BorderLayout());
        eastPanel.setOpaque(false);
        eastPanel.add(sessionActionPanel, BorderLayout.WEST);


        // branding panel
        brandingPanel = new JPanel(new GridBagLayout());
        brandingPanel.setOpaque(false);
        brandingPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createMatteBorder(0, 1, 0, 0, UIManager.getColor("TopBar.separatorColor")),
                BorderFactory.createEmptyBorder(0, 12, 0, 12)));
        eastPanel.add(brandingPanel, BorderLayout.EAST);


        add(eastPanel, BorderLayout.EAST);

        // One constraints object is reused for two adds, first with left inset 0 and then 8;
        // GridBagLayout copies the constraints on each add, so later changes do not affect earlier
        // components.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.left = 0;


        // info button

        optionsButton = new SMenuButton(UIManager.getIcon("TopBar.infoIcon"));
        // Client property read by the look and feel; the same value is set on the add-content
        // button and on buttons passed to addSessionAction.
        optionsButton.putClientProperty("JButton.buttonType", "textured");

        // only show if a non-separator menu item
        optionsButton.setVisible(false);

        // apply the options font to added menu items and keep the button's visibility in sync
        optionsButton.getMenu().addContainerListener(new ContainerListener()
        {
            // Only non-separator items restyle the menu and reveal the button, so a menu holding
            // nothing but separators keeps the button hidden.
            public void componentAdded(ContainerEvent e)
            {
                Component c = e.getChild();
                if (!(c instanceof JSeparator)) {
                    c.setFont(optionsFont);
                    // make sure the button is shown
                    optionsButton.setVisible(true);
                }
            }

            // Removing a separator never changes visibility; otherwise the button stays shown only
            // while at least one visible non-separator item remains.
            public void componentRemoved(ContainerEvent e)
            {
                if (!(e.getChild() instanceof JSeparator)) {
                    // see if there are anymore non-separators
                    boolean vis = false;

                    for (Component c : optionsButton.getMenu().getComponents()) {
                        if (!(c instanceof JSeparator) && c.isVisible()) {
                            vis = true;
                            break;
                        }
                    }

                    if (!vis) {
                        optionsButton.setVisible(false);
                    }
                }
            }
        });

        sessionActionPanel.add(optionsButton, gbc);

        // pad the icon width by the same amount as the vertical padding

        Dimension ps = optionsButton.getPreferredSize();
        Icon ic = optionsButton.getIcon();

        // The vertical padding is the preferred height minus the icon height; for example, a
        // height of 28 with a 16-pixel icon gives 12, so the width becomes the icon width plus 12
        // and the padding matches on both axes.
        int ins = ps.height - ic.getIconHeight();

        optionsButton
                .setPreferredSize(new Dimension(ic.getIconWidth() + ins, ps.height));

        // initialize the options font - it will be propagated to each button
        // as it is added to the menu

        Font f = UIManager.getFont("PopupMenu.font");
        // The arithmetic is integer math before the cast, so a 13-point font gives 143 / 12 = 11,
        // which is truncated to 11.0f.
        optionsFont = f.deriveFont((float) (f.getSize() * 11 / 12));

        // add content button

        gbc.insets.left = 8;

        // Hidden until setContentLoadable(true) is called through the content handler.
        addContentButton = new SButton();
        addContentButton.setVisible(false);
        addContentButton.putClientProperty("JButton.buttonType", "textured");
        addContentButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Stays null when the user cancels, so nothing is loaded.
                File[] fs = null;

                // The preference selects the AWT FileDialog, which returns one file, over the
                // JFileChooser, which allows several.
                if (preferences.getBooleanSetting("Gemini.useNativeFileDialog", false)) {
                    FileDialog d = new FileDialog(parentProvider.getDialogParent(), i18n
                            .getString(StringsProperties.TOPBAR_ADD_CONTENT_TEXT),
                            FileDialog.LOAD);
                    if (lastAddContentFolder != null) {
                        d.setDirectory(lastAddContentFolder.getAbsolutePath());
                    }
                    d.setVisible(true);

                    // getFile returns null when the dialog is cancelled.
                    if (d.getFile() != null) {
                        // The chosen directory is remembered for the next dialog, then joined with
                        // the file name.
                        File fo = new File(d.getDirectory());
                        lastAddContentFolder = fo;

                        fs = new File[]{new File(fo, d.getFile())};
                    }
                } else {
                    // A null folder makes the chooser open in its default directory, which is the
                    // case before the first confirmed choice.
                    JFileChooser ch = new JFileChooser(lastAddContentFolder);
                    ch.setDialogTitle(i18n.getString(
                            StringsProperties.TOPBAR_ADD_CONTENT_TEXT));
                    ch.setMultiSelectionEnabled(true);

                    int result = ch.showOpenDialog(parentProvider.getDialogParent());

                    if (result == JFileChooser.APPROVE_OPTION) {
                        fs = ch.getSelectedFiles();

                        // Guards fs[0]; the folder of the first selected file is remembered.
                        if (fs.length != 0) {
                            lastAddContentFolder = fs[0].getParentFile();
                        }
                    }
                }

                if (fs != null && fs.length != 0) {
                    // Receives every selected file at once, in the order the dialog returned them.
                    contentHandler.loadContent(fs);
                }
            }
        });

        sessionActionPanel.add(addContentButton, gbc);
    }

    @Inject
    public void initLocationHandler(TopBarLocationHandler locationHandler)
    {
        // Registers this bar with the handler.
        locationHandler.setTopBar(this);
    }

    @Inject
    public void initContentHandler(ContentLoaderLocationHandler contentHandler)
    {
        this.contentHandler = contentHandler;
        // Registering as a ContentLoader lets the handler later toggle the add-content button
        // through setContentLoadable.
        contentHandler.addContentLoader(this);
    }

    @Inject
    public void initModeController(ModeController modeController)
    {
        modeController.addModeChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(final PropertyChangeEvent e)
            {
                // Button updates are deferred through SwingRunnerSupport.invokeLater rather than
                // run inside the controller's notification.
                SwingRunnerSupport.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // The new value is the mode now active; selecting its button through the
                        // group deselects the others, and any other mode value changes nothing.
                        ViewMode mode = (ViewMode)e.getNewValue();

                        switch (mode) {
                            case WHITEBOARD:
                                whiteboardButton.setSelected(true);
                                break;

                            case APPSHARE:
                                screenSharingButton.setSelected(true);
                                break;

                            case WEBTOUR:
                                webTourButton.setSelected(true);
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
                        // In this listener the mode arrives as the event source, and the new value
                        // is a Boolean that is unboxed, so it must not be null.
                        ViewMode mode = (ViewMode)e.getSource();

                        boolean enabled = (Boolean)e.getNewValue();

                        switch (mode) {
                            case WHITEBOARD:
                                whiteboardButton.setEnabled(enabled);
                                break;

                            case APPSHARE:
                                screenSharingButton.setEnabled(enabled);
                                break;

                            case WEBTOUR:
                                webTourButton.setEnabled(enabled);
                                break;
                        }
                    }
                });
            }
        });

        // Stored after both listeners are registered; the button action listeners read this field.
        this.modeController = modeController;
    }

    @Inject
    public void initParentProvider(DialogParentProvider parentProvider)
    {
        this.parentProvider = parentProvider;
    }

    @Inject
    public void initPreferences(Preferences preferences)
    {
        this.preferences = preferences;
    }


    @Inject
    public void initI18n(I18nProvider provider)
    {
        // The same I18n instance later supplies the file dialog titles.
        i18n = provider.get(this);

        whiteboardButton.setToolTipText(
                i18n.getString(StringsProperties.TOPBAR_WHITEBOARD_MODE_TIP));
        screenSharingButton.setToolTipText(
                i18n.getString(StringsProperties.TOPBAR_SCREEN_SHARING_MODE_TIP));
        webTourButton
                .setToolTipText(i18n.getString(StringsProperties.TOPBAR_WEB_TOUR_MODE_TIP));

        // The options button shows only an icon, so the accessible name carries its text.
        optionsButton.getAccessibleContext().setAccessibleName(
                i18n.getString(StringsProperties.TOPBAR_ADD_OPTIONS_TEXT));
        optionsButton
                .setToolTipText(i18n.getString(StringsProperties.TOPBAR_ADD_OPTIONS_TIP));

        addContentButton.setText(i18n.getString(StringsProperties.TOPBAR_ADD_CONTENT_TEXT));
        addContentButton
                .setToolTipText(i18n.getString(StringsProperties.TOPBAR_ADD_CONTENT_TIP));
    }


    @Inject
    public void initBranding(BrandingI18nProvider prov)
    {
        branding = prov;
        // The branding provider supplies the logo icon, which is placed in the east-most panel.
        brandingLogo = new JLabel(branding.get().getIcon(BrandingI18nProvider.Values.BRANDING_LOGO));
        brandingPanel.add(brandingLogo);
    }

    @Inject
    public void initImps(Imps imps)
    {
        ImpsAvailableListener<ViewAPI> listener = new ImpsAvailableListener<ViewAPI>()
        {
            // Adds the buttons in the order whiteboard, screen sharing, web tour, which fixes
            // their left-to-right order in the one-row grid.
            public void available(ViewAPI api)
            {
                modePanel.add(whiteboardButton);
                modePanel.add(screenSharingButton);
                modePanel.add(webTourButton);
            }

            // Taking the buttons out of the panel hides them; they stay in modeGroup, so
            // requestTopFocus still visits them but skips each one unless it is visible, focusable
            // and enabled.
            public void removed(ViewAPI api)
            {
                modePanel.remove(whiteboardButton);
                modePanel.remove(screenSharingButton);
                modePanel.remove(webTourButton);
            }
        };

        // The listener is registered for ViewAPI only.
        imps.addImpsAvailableListener(listener, ViewAPI.class);
    }

    // ContentLoader

    @Override
    public void setContentLoadable(boolean contentLoadable)
    {
        addContentButton.setVisible(contentLoadable);
        // Revalidating makes the GridBag layout reclaim or restore the button's space.
        sessionActionPanel.revalidate();
    }

    // TopFocusReceiver

    @Override
    public boolean requestTopFocus()
    {
        // The enumeration follows insertion order: whiteboard, screen sharing, then web tour.
        Enumeration<AbstractButton> modeButtons = modeGroup.getElements();

        // loop through the buttons until one grabs the focus
        while (modeButtons.hasMoreElements()) {
            AbstractButton btn = modeButtons.nextElement();
            if(tryRequestFocus(btn))
            {
                // Stops at the first button accepted by tryRequestFocus, and returns false when
                // none qualifies, for example when all three are disabled.
                return true;
            }
        }

        return false;

    }

    /**
     * try to put focus on the button
     *
     * @param btn the button to try to put focus on
     * @return true if the button received focus
     */
    public boolean tryRequestFocus(AbstractButton btn)
    {
        // True only means requestFocus was called on a visible, focusable, enabled button, since
        // requestFocus returns nothing to confirm that focus actually arrived.
        if (btn != null && btn.isVisible() && btn.isFocusable() && btn.isEnabled()) {
            btn.requestFocus();
            return true;
        }

        return false;
    }

    /**
     * Accepts components to be placed in the TopBar display area.
     */
    public void addDisplayComponent(Component component)
    {
        // Default constraints place each component to the right of the previous one in a single
        // row, and with zero weights the row stays centred in the panel.
        GridBagConstraints gbc = new GridBagConstraints();

        displayPanel.add(component, gbc);
        // Revalidate and repaint make the change appear immediately; the same applies after a
        // removal.
        displayPanel.revalidate();
        displayPanel.repaint();
    }


    public void removeDisplayComponent(Component component)
    {
        // Removing a component that is not a child of the panel leaves it unchanged.
        displayPanel.remove(component);
        displayPanel.revalidate();
        displayPanel.repaint();
    }

    /**
     * Returns the "options" popup menu.
     *
     * @return the "options" popup menu
     */
    public JPopupMenu getOptionsMenu()
    {
        // Items added to this menu go through the container listener, which sets their font and
        // controls whether the options button is shown.
        return optionsButton.getMenu();
    }


    /**
     * Adds a session-specific action to the TopBar.
     */
    public void addSessionAction(Component component)
    {
        // Buttons get the same textured hint as the built-in actions, with text placed before the
        // icon.
        if (component instanceof AbstractButton) {
            AbstractButton b = (AbstractButton)component;
            b.putClientProperty("JButton.buttonType", "textured");
            b.setHorizontalTextPosition(SwingConstants.LEADING);
        }

        GridBagConstraints gbc = new GridBagConstraints();
        // Each added action sits 8 pixels from its left neighbour, matching the add-content
        // button.
        gbc.insets.left = 8;
        sessionActionPanel.add(component, gbc);
        sessionActionPanel.revalidate();
    }

    /**
     * Removes a session-specific action from the TopBar.
     */
    public void removeSessionAction(Component component)
    {
        sessionActionPanel.remove(component);
        // Revalidating lets the remaining session actions close up the freed space.
        sessionActionPanel.revalidate();
    }

    /**
     * Borderless toggle button used for the view modes.
     */
    private static class ModeButton
            extends SToggleButton
    {
        /**
         * Creates a new instance of ModeButton.
         */
        public ModeButton()
        {
            // With no content fill and an empty border, only the state icons set in the TopBar
            // constructor draw the button.
            setContentAreaFilled(false);
            setBorder(BorderFactory.createEmptyBorder());
        }
    }
}
