/*
 * Builds the main session window body: a horizontal split pane with a sidebar of three dockable
 * panels (audio/video, participants, chat) on the left and a content area on the right, plus a
 * player bar along the bottom. Guice injects its collaborators through the init methods;
 * initPanels restores order, weights, divider position, expansion and undocked bounds from
 * Preferences and only then attaches the listeners that write later changes back. addNotify
 * creates and publishes the show-sidebar and restore-layout features and restores docking;
 * removeNotify unpublishes them. A TransferHandler passes dropped files to the content handler
 * while loading is enabled.
 */
package com.dormelio.classroom.swing;

import com.dormelio.classroom.swing.components.SSideBar;
import com.dormelio.classroom.swing.components.SSideBarPanel;
import com.dormelio.classroom.swing.components.WeightLayout;
import com.dormelio.classroom.swing.location.ContentLoaderLocationHandler;
import com.dormelio.classroom.swing.shortcut.DefaultShortcutRegistry;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.KeyBindingAdapter;
import com.dormelio.gui.MainContentPane;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunner;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * This class contains the contents of the content pane of our application.
 *
 */
public class SessionContentPane
        extends JPanel
        implements ContentLoader, MainContentPane
{
    /**
     * Common prefix of every preference key below, so all layout settings of this pane share one
     * namespace.
     */
    private static final String BASE = "Gemini.sessionContentPane.";

    private static final String SPLIT_POSITION_PREF = BASE + "splitPosition";
    /**
     * Divider position in pixels used before any position is saved and by restoreLayout.
     */
    private static final int SPLIT_POSITION_DEFAULT = 250;

    private static final String AUDIO_VIDEO_PANEL_INDEX_PREF = BASE + "audioVideoPanelIndex";
    /**
     * Default z-order slots give the sidebar order audio/video, participants, chat.
     */
    private static final int AUDIO_VIDEO_PANEL_INDEX_DEFAULT = 0;
    private static final String PARTICIPANTS_PANEL_INDEX_PREF = BASE + "participantsPanelIndex";
    private static final int PARTICIPANTS_PANEL_INDEX_DEFAULT = 1;
    private static final String CHAT_PANEL_INDEX_PREF = BASE + "chatPanelIndex";
    private static final int CHAT_PANEL_INDEX_DEFAULT = 2;

    private static final String AUDIO_VIDEO_PANEL_WEIGHT_PREF = BASE + "audioVideoPanelWeight";
    /**
     * The three default weights add up to 1.0 (0.329 + 0.397 + 0.274) and are used when no weight
     * has been saved.
     */
    private static final double AUDIO_VIDEO_PANEL_WEIGHT_DEFAULT = 0.329;
    private static final String PARTICIPANTS_PANEL_WEIGHT_PREF = BASE + "participantsPanelWeight";
    private static final double PARTICIPANTS_PANEL_WEIGHT_DEFAULT = 0.397;
    private static final String CHAT_PANEL_WEIGHT_PREF = BASE + "chatPanelWeight";
    private static final double CHAT_PANEL_WEIGHT_DEFAULT = 0.274;

    private static final String AUDIO_VIDEO_PANEL_EXPANDED_PREF = BASE + "audioVideoPanelExpanded";
    private static final boolean AUDIO_VIDEO_PANEL_EXPANDED_DEFAULT = false;
    private static final String PARTICIPANTS_PANEL_EXPANDED_PREF = BASE + "participantsPanelExpanded";
    private static final boolean PARTICIPANTS_PANEL_EXPANDED_DEFAULT = true;
    private static final String CHAT_PANEL_EXPANDED_PREF = BASE + "chatPanelExpanded";
    private static final boolean CHAT_PANEL_EXPANDED_DEFAULT = true;

    private static final String AUDIO_VIDEO_PANEL_BOUNDS_PREF = BASE + "audioVideoPanelBounds";
    /**
     * A null default means no saved floating-window bounds; null is passed straight to
     * setUndockedBounds.
     */
    private static final Rectangle AUDIO_VIDEO_PANEL_BOUNDS_DEFAULT = null;
    private static final String PARTICIPANTS_PANEL_BOUNDS_PREF = BASE + "participantsPanelBounds";
    private static final Rectangle PARTICIPANTS_PANEL_BOUNDS_DEFAULT = null;
    private static final String CHAT_PANEL_BOUNDS_PREF = BASE + "chatPanelBounds";
    private static final Rectangle CHAT_PANEL_BOUNDS_DEFAULT = null;

    private static final String AUDIO_VIDEO_PANEL_DOCKED_PREF = BASE + "audioVideoPanelDocked";
    private static final boolean AUDIO_VIDEO_PANEL_DOCKED_DEFAULT = true;
    private static final String PARTICIPANTS_PANEL_DOCKED_PREF = BASE + "participantsPanelDocked";
    private static final boolean PARTICIPANTS_PANEL_DOCKED_DEFAULT = true;
    private static final String CHAT_PANEL_DOCKED_PREF = BASE + "chatPanelDocked";
    private static final boolean CHAT_PANEL_DOCKED_DEFAULT = true;

    private I18n i18n;
    private SwingRunner swinger;
    private FeatureBroker broker;

    /**
     * Created lazily in createFeatures; stays null until the first addNotify, and the divider
     * listener in the constructor checks for that.
     */
    private BooleanFeature showSidebarFeature;
    private ActionFeature restoreLayoutFeature;
    /**
     * The boolean argument turns on continuous layout, so the panes are redrawn while the divider
     * moves.
     */
    private JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
    private SSideBar sideBar;
    private JPanel contentArea;
    private LoadContentHandler loadContentHandler;
    /**
     * The persisting listeners below are built in the constructor but attached only at the end of
     * initPanels, after preferences is set and the saved state has been applied.
     */
    private PropertyChangeListener positionListener;
    private ContainerAdapter orderListener;
    private ComponentListener weightListener;
    private PropertyChangeListener expandedListener;
    private PropertyChangeListener dockedListener;
    private PanelNavigation panelNavigation;
    private DefaultShortcutRegistry defaultShortcuts;
    private Provider<KeyBindingAdapter> keyBinding;
    /**
     * Declared here but never assigned or read in this class.
     */
    private AWTEventListener closeWindowListener;
    private AudioVideoPanel audioVideoPanel;
    private ParticipantsPanel participantsPanel;
    private ChatPanel chatPanel;
    private TopBar topToolBar;
    private Stage stage;
    private BottomBar statusBar;
    private PlayerBar playerPanel;

    /**
     * Set in initPanels; the persisting listeners dereference it, so they must not fire before
     * that method has run.
     */
    private Preferences preferences;
    private ContentLoaderLocationHandler contentHandler;



    /**
     * Create an empty content pane.
     */
    public SessionContentPane()
    {
        // BorderLayout lets the split pane fill the center while initPanels later puts the player
        // bar in the south.
        super(new BorderLayout());

        split.setBorder(BorderFactory.createEmptyBorder());
        // A zero divider size draws no visible divider between the sidebar and the content area.
        split.setDividerSize(0);
        split.setDividerLocation(SPLIT_POSITION_DEFAULT);
        split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent ev)
                    {
                        int pos = split.getDividerLocation();
                        // The sidebar counts as shown when the divider is past 3 px. The feature
                        // is only updated when it disagrees with that test; with the divider at 3
                        // px and the feature false, nothing is set, which stops this listener and
                        // the feature's value listener from triggering each other.
                        if (showSidebarFeature != null && ((Boolean) showSidebarFeature.getValue()).booleanValue() != (pos > 3)) {
                            showSidebarFeature.setValue(pos > 3);
                        }
                    }
                });
        add(split, BorderLayout.CENTER);
        // Removes the split pane's own F6 key binding, so that keystroke is left to other
        // bindings.
        GuiUtils.removeKeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), split);

        // create the side bar
        sideBar = new SSideBar();
        split.setLeftComponent(sideBar);

        // create the content area
        contentArea = new JPanel(new BorderLayout());
        // The minimum width of 600 bounds how far right the divider can go; createFeatures reads
        // the resulting minimum divider location.
        contentArea.setMinimumSize(new Dimension(600, 400));
        split.setRightComponent(contentArea);

        loadContentHandler = new LoadContentHandler();
        // Dropping files is off until a ContentLoaderLocationHandler calls
        // setContentLoadable(true).
        loadContentHandler.setEnabled(false);
        setTransferHandler(loadContentHandler);

        positionListener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                // Saves the pixel position on every divider change, including the ones made by the
                // show-sidebar feature and restoreLayout.
                preferences.setSetting(SPLIT_POSITION_PREF, split.getDividerLocation());
            }
        };

        orderListener = new ContainerAdapter()
        {
            // Whenever a component is added to the sidebar, all three z-order indices are saved
            // again. A panel that is not a child of the sidebar gets -1, which initPanels treats
            // as having no saved slot.
            public void componentAdded(ContainerEvent e)
            {
                int index = sideBar.getComponentZOrder(audioVideoPanel);
                preferences.setSetting(AUDIO_VIDEO_PANEL_INDEX_PREF, index);

                index = sideBar.getComponentZOrder(participantsPanel);
                preferences.setSetting(PARTICIPANTS_PANEL_INDEX_PREF, index);

                index = sideBar.getComponentZOrder(chatPanel);
                preferences.setSetting(CHAT_PANEL_INDEX_PREF, index);
            }
        };
        
        weightListener = new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                Component p = e.getComponent();
                WeightLayout l = (WeightLayout) sideBar.getLayout();
                // The panel's WeightLayout constraint is its weight; a panel with no constraint is
                // skipped and nothing is saved.
                Double w = (Double) l.getConstraints(p);
                if (w != null) {
                    if (p == audioVideoPanel) {
                        preferences.setSetting(AUDIO_VIDEO_PANEL_WEIGHT_PREF, w.doubleValue());
                    } else if (p == participantsPanel) {
                        preferences.setSetting(PARTICIPANTS_PANEL_WEIGHT_PREF, w.doubleValue());
                    } else if (p == chatPanel) {
                        preferences.setSetting(CHAT_PANEL_WEIGHT_PREF, w.doubleValue());
                    }
                }
            }
        };

        expandedListener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                // The event's new value is expected to be a Boolean, as the "expanded" property
                // registration in initPanels provides.
                boolean exp = ((Boolean) e.getNewValue()).booleanValue();
                Object src = e.getSource();

                if (src == audioVideoPanel) {
                    preferences.setSetting(AUDIO_VIDEO_PANEL_EXPANDED_PREF, exp);
                } else if (src == participantsPanel) {
                    preferences.setSetting(PARTICIPANTS_PANEL_EXPANDED_PREF, exp);
                } else if (src == chatPanel) {
                    preferences.setSetting(CHAT_PANEL_EXPANDED_PREF, exp);
                }
            }
        };

        dockedListener = new PropertyChangeListener()
        {
            // One shared listener for all floating windows; updateBounds uses the window's
            // identity to decide which preference to write.
            private ComponentListener windowListener = new ComponentAdapter()
            {
                public void componentMoved(ComponentEvent e)
                {
                    updateBounds((Window) e.getComponent());
                }

                public void componentResized(ComponentEvent e)
                {
                    updateBounds((Window) e.getComponent());
                }
            };

            // The window each panel floats in while undocked, or null while it is docked; it is
            // kept so the listener can be removed from the same window later.
            private Window audioVideoWindow;
            private Window participantsWindow;
            private Window chatWindow;

            public void propertyChange(PropertyChangeEvent e)
            {
                boolean docked = ((Boolean) e.getNewValue()).booleanValue();
                SSideBarPanel p = (SSideBarPanel) e.getSource();

                if (p == audioVideoPanel) {
                    preferences.setSetting(AUDIO_VIDEO_PANEL_DOCKED_PREF, docked);

                    if (!docked) {
                        // When a panel is undocked, its current window ancestor is taken as its
                        // floating window, and that window's moves and resizes save its bounds
                        // from then on.
                        audioVideoWindow = SwingUtilities.getWindowAncestor(audioVideoPanel);
                        audioVideoWindow.addComponentListener(windowListener);
                    } else if (audioVideoWindow != null) {
                        audioVideoWindow.removeComponentListener(windowListener);
                        audioVideoWindow = null;
                    }
                } else if (p == participantsPanel) {
                    preferences.setSetting(PARTICIPANTS_PANEL_DOCKED_PREF, docked);

                    if (!docked) {
                        participantsWindow = SwingUtilities.getWindowAncestor(participantsPanel);
                        participantsWindow.addComponentListener(windowListener);
                    } else if (participantsWindow != null) {
                        participantsWindow.removeComponentListener(windowListener);
                        participantsWindow = null;
                    }
                } else if (p == chatPanel) {
                    preferences.setSetting(CHAT_PANEL_DOCKED_PREF, docked);

                    if (!docked) {
                        chatWindow = SwingUtilities.getWindowAncestor(chatPanel);
                        chatWindow.addComponentListener(windowListener);
                    } else if (chatWindow != null) {
                        chatWindow.removeComponentListener(windowListener);
                        chatWindow = null;
                    }
                }
            }

            private void updateBounds(Window window)
            {
                // The whole window rectangle is stored, position and size together, under the key
                // of the panel that floats in it.
                Rectangle b = window.getBounds();

                if (window == audioVideoWindow) {
                    preferences.setSetting(AUDIO_VIDEO_PANEL_BOUNDS_PREF, b);
                } else if (window == participantsWindow) {
                    preferences.setSetting(PARTICIPANTS_PANEL_BOUNDS_PREF, b);
                } else if (window == chatWindow) {
                    preferences.setSetting(CHAT_PANEL_BOUNDS_PREF, b);
                }
            }
        };
    }


    @Inject
    public void initI18n(I18nProvider provider)
    {
        // The I18n instance is obtained for this object and is used later by createFeatures for
        // feature names and descriptions.
        this.i18n = provider.get(this);
    }

    @Inject
    public void initSwingRunner(SwingRunner swinger)
    {
        this.swinger = swinger;
    }

    @Inject
    public void initFeatureBroker(FeatureBroker broker)
    {
        this.broker = broker;
    }

    @Inject
    public void initContentHandler(ContentLoaderLocationHandler contentHandler)
    {
        this.contentHandler = contentHandler;
        // Registers this pane as a content loader, which is how the location handler later reaches
        // setContentLoadable.
        contentHandler.addContentLoader(this);
    }

    @Inject
    public void initPanelNavigation(PanelNavigation pn)
    {
        this.panelNavigation = pn;
        // The navigation gets this pane as its parent and adds its keyboard navigation here;
        // setInitialFocus relies on it.
        panelNavigation.setParent(this);
        panelNavigation.registerKeyboardNavigation(this);
    }

    @Inject
    public void initKeyBindingAdapterProvider(Provider<KeyBindingAdapter> kbap)
    {
        // A provider is kept rather than an adapter, so the adapter is obtained only when
        // setupMoveToChatShortcut binds the key.
        this.keyBinding = kbap;
    }

    @Inject
    public void initPanels(Preferences preferences,
            AudioVideoPanel audioVideoPanel,
            ParticipantsPanel participantsPanel,
            ChatPanel chatPanel,
            TopBar topBar,
            Stage stage,
            BottomBar bottomBar,
            PlayerBar playerBar)
    {
        // Top bar and stage fill the right side of the split; the player bar goes under the whole
        // pane, spanning both sidebar and content.
        contentArea.add(topBar, BorderLayout.NORTH);
        contentArea.add(stage, BorderLayout.CENTER);
        add(playerBar, BorderLayout.SOUTH);

        this.preferences = preferences;
        this.audioVideoPanel = audioVideoPanel;
        this.participantsPanel = participantsPanel;
        this.chatPanel = chatPanel;
        
        // first add the panels in the correct order
        List<SSideBarPanel> panels = new ArrayList<SSideBarPanel>();
        panels.add(audioVideoPanel);
        panels.add(participantsPanel);
        panels.add(chatPanel);
        
        // -1 marks "no saved index"; it never equals a loop index below, so that panel stays where
        // the default order put it.
        int audioVideoIndex = preferences.getIntegerSetting(AUDIO_VIDEO_PANEL_INDEX_PREF, -1);
        int participantsIndex = preferences.getIntegerSetting(PARTICIPANTS_PANEL_INDEX_PREF, -1);
        int chatIndex = preferences.getIntegerSetting(CHAT_PANEL_INDEX_PREF, -1);
        
        // Walking the slots from 2 down to 0 moves the panel saved for each slot into it. Example
        // with saved audio/video 2, participants 0, chat 1: slot 2 gives [P, C, AV], slot 1 moves
        // chat to give [P, C, AV], slot 0 moves participants and leaves [P, C, AV]. If two panels
        // share a saved index, only the first matching branch (audio/video, then participants,
        // then chat) moves; indices above 2 never match.
        for (int i = 2 ; i >= 0 ; --i) {
            if (i == audioVideoIndex) {
                panels.remove(audioVideoPanel);
                panels.add(i, audioVideoPanel);
            } else if (i == participantsIndex) {
                panels.remove(participantsPanel);
                panels.add(i, participantsPanel);
            } else if (i == chatIndex) {
                panels.remove(chatPanel);
                panels.add(i, chatPanel);
            }
        }
        
        // add the panels to the side bar with the appropriate weights
        Map<SSideBarPanel, Double> weights = new HashMap<SSideBarPanel, Double>();
        weights.put(audioVideoPanel, AUDIO_VIDEO_PANEL_WEIGHT_DEFAULT);
        weights.put(participantsPanel, PARTICIPANTS_PANEL_WEIGHT_DEFAULT);
        weights.put(chatPanel, CHAT_PANEL_WEIGHT_DEFAULT);
        
        // -1 again stands for "not saved"; any other stored value replaces that panel's default
        // weight.
        double w = preferences.getDoubleSetting(AUDIO_VIDEO_PANEL_WEIGHT_PREF, -1);
        if (w != -1) {
            weights.put(audioVideoPanel, w);
        }
        
        w = preferences.getDoubleSetting(PARTICIPANTS_PANEL_WEIGHT_PREF, -1);
        if (w != -1) {
            weights.put(participantsPanel, w);
        }
        
        w = preferences.getDoubleSetting(CHAT_PANEL_WEIGHT_PREF, -1);
        if (w != -1) {
            weights.put(chatPanel, w);
        }
        
        for (SSideBarPanel p : panels) {
            // The weight is passed as the panel's layout constraint, which the weight listener
            // reads back through WeightLayout.getConstraints.
            sideBar.add(p, weights.get(p));
        }
        weights.clear();

        // The divider moves only if a position was saved; otherwise the constructor's default of
        // 250 stays.
        int pos = preferences.getIntegerSetting(SPLIT_POSITION_PREF, -1);
        if (pos != -1) {
            split.setDividerLocation(pos);
        }

        // Expansion is restored before the expanded listener is attached, so these calls do not
        // write the preferences back.
        audioVideoPanel.setExpanded(preferences.getBooleanSetting(AUDIO_VIDEO_PANEL_EXPANDED_PREF, AUDIO_VIDEO_PANEL_EXPANDED_DEFAULT));
        participantsPanel.setExpanded(preferences.getBooleanSetting(PARTICIPANTS_PANEL_EXPANDED_PREF, PARTICIPANTS_PANEL_EXPANDED_DEFAULT));
        chatPanel.setExpanded(preferences.getBooleanSetting(CHAT_PANEL_EXPANDED_PREF, CHAT_PANEL_EXPANDED_DEFAULT));

        // A null rectangle means no saved bounds, passed as the panel's undocked bounds.
        audioVideoPanel.setUndockedBounds(preferences.getRectangleSetting(AUDIO_VIDEO_PANEL_BOUNDS_PREF, AUDIO_VIDEO_PANEL_BOUNDS_DEFAULT));
        participantsPanel.setUndockedBounds(preferences.getRectangleSetting(PARTICIPANTS_PANEL_BOUNDS_PREF, PARTICIPANTS_PANEL_BOUNDS_DEFAULT));
        chatPanel.setUndockedBounds(preferences.getRectangleSetting(CHAT_PANEL_BOUNDS_PREF, CHAT_PANEL_BOUNDS_DEFAULT));

        // Listeners are attached only now, after all restoring is done, so the restore steps above
        // do not save their own values again.
        sideBar.addContainerListener(orderListener);
        split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, positionListener);
        audioVideoPanel.addComponentListener(weightListener);
        participantsPanel.addComponentListener(weightListener);
        chatPanel.addComponentListener(weightListener);

        audioVideoPanel.addPropertyChangeListener("expanded", expandedListener);
        participantsPanel.addPropertyChangeListener("expanded", expandedListener);
        chatPanel.addPropertyChangeListener("expanded", expandedListener);

        // The docked listener is attached here, but docking itself is restored later, in
        // addNotify.
        audioVideoPanel.addPropertyChangeListener("docked", dockedListener);
        participantsPanel.addPropertyChangeListener("docked", dockedListener);
        chatPanel.addPropertyChangeListener("docked", dockedListener);
    }

    @Inject
    public void initShortcutObjects(DefaultShortcutRegistry dsr)
    {
        // Must be set before setupShortcuts runs, which reads the default move-to-chat shortcut
        // from this registry.
        defaultShortcuts = dsr;
    }

    /* (non-Javadoc)
     * @see java.awt.Container#addNotify()
     */
    public void addNotify()
    {
        super.addNotify();

        // finish any feature initialization
        if (showSidebarFeature == null) {
            createFeatures();
        }

        // publish features
        broker.setFeaturePublished(showSidebarFeature, true);
        broker.setFeaturePublished(restoreLayoutFeature, true);

        // Docking is restored here after super.addNotify. Because dockedListener is already
        // attached, any resulting docked change saves the preference, and for an undocked panel it
        // starts tracking its window's bounds.
        audioVideoPanel.setDocked(preferences.getBooleanSetting(AUDIO_VIDEO_PANEL_DOCKED_PREF, AUDIO_VIDEO_PANEL_DOCKED_DEFAULT));
        participantsPanel.setDocked(preferences.getBooleanSetting(PARTICIPANTS_PANEL_DOCKED_PREF, PARTICIPANTS_PANEL_DOCKED_DEFAULT));
        chatPanel.setDocked(preferences.getBooleanSetting(CHAT_PANEL_DOCKED_PREF, CHAT_PANEL_DOCKED_DEFAULT));
    }

    /* (non-Javadoc)
     * @see java.awt.Container#removeNotify()
     */
    public void removeNotify()
    {
        super.removeNotify();
        // Unpublishes the two features created in addNotify; the features themselves are kept for
        // the next addNotify.
        broker.setFeaturePublished(showSidebarFeature, false);
        broker.setFeaturePublished(restoreLayoutFeature, false);
    }

    public void setupShortcuts()
    {
        // Public entry point for installing this pane's keyboard shortcuts; it needs keyBinding
        // and defaultShortcuts to be injected first.
        setupMoveToChatShortcut();
    }

    /**
     * Bind the shortcut that moves the focus to the chat box.
     */
    private void setupMoveToChatShortcut()
    {
        AbstractAction action = new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                // The action only asks the chat panel for focus; the key that triggers it comes
                // from the shortcut registry.
                chatPanel.requestTopFocus();
            }
        };

        // Binds under the action name "move.to.chat.box" using the registry's move_to_chat_box
        // shortcut.
        keyBinding.get().bind(
            "move.to.chat.box",
            action,
            defaultShortcuts.getShortcut(DefaultShortcutRegistry.SHORTCUT.move_to_chat_box));
    }
    
    /**
     * Create the features specific to this class.
     */
    private void createFeatures()
    {
        String name = i18n.getString(StringsProperties.SESSIONCONTENTPANE_SHOWSIDEBARNAME);
        String desc = i18n.getString(StringsProperties.SESSIONCONTENTPANE_SHOWSIDEBARDESC);
        // The initial feature value is true when the divider is at or past the split's minimum
        // divider location.
        int pos = split.getDividerLocation();
        int minPos = split.getMinimumDividerLocation();
        // The feature is created under the path /ui/session/showSidebar with the localized name
        // and description.
        showSidebarFeature = broker.createBooleanFeature(this, "/ui/session/showSidebar", true, pos >= minPos, name, desc);
        showSidebarFeature.addValueChangeListener(new MetaDataListener()
        {
            // A single Runnable is reused for every value change and always runs on the event
            // thread through the SwingRunner, because it touches Swing state.
            private Runnable r = new Runnable()
            {
                public void run()
                {
                    boolean val = ((Boolean) showSidebarFeature.getValue()).booleanValue();
                    int pos = split.getDividerLocation();
                    int minPos = split.getMinimumDividerLocation();

                    // The divider moves only when the feature value and the 3 px test disagree.
                    // Showing moves the divider to the split's minimum location; hiding moves it
                    // to 3 px, which the constructor's listener then reads as hidden, so no
                    // further change is set.
                    if (val != (pos > 3)) {
                        split.setDividerLocation(val ? minPos : 3);
                        // Revalidates the pane after moving the divider so the layout is
                        // recomputed.
                        revalidate();
                    }
                }
            };

            public void metaDataChanged(MetaDataEvent ev)
            {
                swinger.invokeOnEventThread(r);
            }
        });

        name = i18n.getString(StringsProperties.SESSIONCONTENTPANE_RESTORELAYOUTNAME);
        // An action feature with no description; triggering it runs restoreLayout.
        restoreLayoutFeature = broker.createActionFeature(this, "/ui/session/restoreLayout", name, null);
        restoreLayoutFeature.addActionFeatureListener(new ActionFeatureListener()
        {
            public void actionPerformed(ActionFeatureEvent e)
            {
                restoreLayout();
            }
        });
    }

    /**
     * Get the position of the divider between the sidebar and the content area.
     *
     * @return the divider position, in pixels
     */
    int getSideBarDividerPosition()
    {
        // Returns the split's current divider location, which is also the value saved under
        // SPLIT_POSITION_PREF.
        return split.getDividerLocation();
    }


    /**
     * Set the position of the divider between the sidebar and the content area.
     *
     * @param divPos the new divider position, in pixels
     */
    void setSideBarDividerPosition(int divPos)
    {
        // The position change reaches both divider listeners, so it is saved and can switch the
        // show-sidebar feature when crossing 3 px.
        split.setDividerLocation(divPos);
    }


    /**
     * Hide the content area and make the side bar fill the entire window.
     */
    void hideContentArea()
    {
        // The double overload is a proportion of the split's size; 1.0 puts the divider at the far
        // right so the sidebar takes the whole width.
        split.setDividerLocation(1.);
    }


    /**
     * Restore the sidebar and panels to their default values.
     */
    private void restoreLayout()
    {
        // Each setter below also reaches the persisting listeners attached in initPanels, so the
        // defaults are saved as they are applied.
        split.setDividerLocation(SPLIT_POSITION_DEFAULT);

        audioVideoPanel.setExpanded(AUDIO_VIDEO_PANEL_EXPANDED_DEFAULT);
        participantsPanel.setExpanded(PARTICIPANTS_PANEL_EXPANDED_DEFAULT);
        chatPanel.setExpanded(CHAT_PANEL_EXPANDED_DEFAULT);

        // Docking all three panels detaches the bounds listener from every floating window and
        // saves docked = true.
        audioVideoPanel.setDocked(true);
        participantsPanel.setDocked(true);
        chatPanel.setDocked(true);

        // force the sidebar panels into their default z-order
        sideBar.setComponentZOrder(audioVideoPanel, 0);
        sideBar.setComponentZOrder(participantsPanel, 1);
        sideBar.setComponentZOrder(chatPanel, 2);

        // update the preferences
        preferences.setSetting(AUDIO_VIDEO_PANEL_INDEX_PREF, 0);
        preferences.setSetting(PARTICIPANTS_PANEL_INDEX_PREF, 1);
        preferences.setSetting(CHAT_PANEL_INDEX_PREF, 2);

        // The literal weights match the *_WEIGHT_DEFAULT constants.
        WeightLayout l = (WeightLayout) sideBar.getLayout();
        l.setConstraints(audioVideoPanel, 0.329);
        l.setConstraints(participantsPanel, 0.397);
        l.setConstraints(chatPanel, 0.274);
    }

    /* (non-Javadoc)
     * @see com.dormelio.gui.MainContentPane#setInitialFocus()
     */
    public void setInitialFocus()
    {
        // Focus is set by asking the panel navigation for its next focus; the return value is not
        // used.
        panelNavigation.getNextFocus();
    }

    /* (non-Javadoc)
     * @see com.dormelio.classroom.swing.ContentLoader#setContentLoadable(boolean)
     */
    public void setContentLoadable(boolean contentLoadable)
    {
        // Switches whether drops are accepted; both canImport and importData check this flag
        // first.
        loadContentHandler.setEnabled(contentLoadable);
    }

    /**
     * Loads files dropped onto the pane as content.
     */
    private class LoadContentHandler
            extends TransferHandler
    {
        /**
         * Starts true, but the constructor disables it right after creating the handler.
         */
        private boolean enabled = true;

        public void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }

        /**
         * Accepts a drop only while enabled and only if one of the offered flavors is the Java
         * file-list flavor.
         */
        public boolean canImport(JComponent component, DataFlavor[] flavors)
        {
            if (!this.enabled) {
                return false;
            }

            for (DataFlavor flv : flavors) {
                if (flv.equals(DataFlavor.javaFileListFlavor)) {
                    return true;
                }
            }

            return false;
        }

        public boolean  importData(JComponent component, Transferable transferable)
        {
            if (!this.enabled) {
                return false;
            }

            try {
                // The flavor is checked again here because importData can be called without
                // canImport having accepted first.
                if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    return false;
                }

                ArrayList<File> validFiles = new ArrayList<File>();
                java.util.List list = (java.util.List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                Iterator itr = list.iterator();
                while (itr.hasNext()) {
                    File f = (File) itr.next();
                    // Only regular files are kept; directories and paths that do not exist are
                    // dropped from the list.
                    if (f.isFile()) {
                        validFiles.add(f);
                    }
                }

                // A drop containing no regular file is rejected and never reaches the content
                // handler.
                if (validFiles.isEmpty()) return false;

                // The result of the drop is whatever the location handler's loadContent reports
                // for the collected files.
                return contentHandler.loadContent(validFiles.toArray(new File[0]));
            } catch (UnsupportedFlavorException ex) {
                return false;
            } catch (IOException ex) {
                return false;
            }
        }
    }

}
