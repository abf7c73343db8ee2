/*
 * Shows activity messages as styled HTML in a read-only pane, with a command field below it and a
 * toolbar of menus for audio alerts, per-module filters and display options. Messages reach the
 * view from the display-state model through a data listener; appendMessage escapes them, wraps
 * them in classed div blocks, sometimes adds a five-minute timestamp row first, and inserts them
 * at the document end. Most menu items write to an ActivityTypeConfig from the provider, and a
 * property-change listener added in addNotify copies config changes back into item texts and
 * selections. Text that starts with a slash goes to the AccessibilityCLIAPI found through impls,
 * and any error is sent back through the publisher. loadPreferences must run before the audio
 * alert preset items are clicked, since it supplies the preferences store they write to.
 */
package com.dormelio.groupware.activity.module;

import com.dormelio.audio.AudioAlert;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.activity.ActivityDebug;
import com.dormelio.groupware.activity.module.listener.ActivityDataListener;
import com.dormelio.groupware.activity.module.model.ActivityDisplayStateModel;
import com.dormelio.groupware.activity.module.model.ActivityTypeConfig;
import com.dormelio.groupware.imps.AccessibilityCLIAPI;
import com.dormelio.groupware.imps.AccessibilityCLIException;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.classroom.client.messaging.Message;
import com.dormelio.classroom.client.messaging.MessageListener;
import com.dormelio.classroom.client.messaging.MessagePublisherMetadata;
import com.dormelio.classroom.client.messaging.MessageRouter;
import com.dormelio.gui.component.AccessibleToolBar;
import com.dormelio.gui.component.CMenuButton;
import com.dormelio.gui.component.CToolBarToggleButton;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Keymap;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.TextAction;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * Displays the activity stream of the session and a command field for
 * entering accessibility commands.
 */
@Singleton
public class ActivityBean
       extends ApplicationBean
{
    /**
     * Suffix added to the caller's prefix in savePreferences and loadPreferences; a prefix of
     * "activity" gives the key "activity.fontSizeDelta".
     */
    private final static String FONT_SIZE_DELTA_PREF = ".fontSizeDelta";

    /**
     * Source of new messages, of clear requests and of the visible flag; it is the only
     * collaborator set before initializeUI runs.
     */
    private ActivityDisplayStateModel model;
    private Logger log;
    private SwingRunner swRunner;
    private ActivityPublisher publisher;
    private Preferences preferences;
    /**
     * Looked up with findBest for the session timer and for the command interpreter; both callers
     * handle a null result.
     */
    private Imps impls;

    /** Creates an I18n accessor for string resources. */
    private I18n i18n = I18n.create(this);

    /**
     * Bottom half of the split; hidden until a slash is typed or the toolbar toggle is selected,
     * and its Enter binding only acts on text that starts with a slash.
     */
    private JTextArea commandField;
    /**
     * Sound played for new messages while the model is visible; created at the end of initializeUI
     * and off by default.
     */
    private AudioAlert eventOccurredAlert;
    /**
     * Kept in step with the command field's visibility by setCommandFieldVisible, which also runs
     * when this button is clicked.
     */
    private CToolBarToggleButton commandButton;

    /** The message field prime component. */
    private JEditorPane messageField;
    /**
     * Font size menu, shown on the platform's popup trigger over the message pane.
     */
    private JPopupMenu popupMenu;
    private JSplitPane split;
    /**
     * Short time style in the default locale, used for the timestamp rows placed between messages.
     */
    private DateFormat timestampFormat = DateFormat.getTimeInstance(
            DateFormat.SHORT);
    /**
     * Zero means not yet resolved, Long.MIN_VALUE means each message's system time is used, and
     * any positive value is a base that a message's session time is added to; clear resets it to
     * zero.
     */
    private volatile long sessionTimeBase = 0;
    /**
     * Start of the five-minute bucket that last got a timestamp row; clear sets it to null so the
     * next message gets a row.
     */
    private volatile Date lastTimestamp = null;
    /**
     * Height in pixels below the divider, recorded when the command field is hidden and reused
     * when it is shown again.
     */
    private int lastSplitLocation;
    /**
     * Time in milliseconds of the last message shown while the model was visible, used to space
     * out alert sounds.
     */
    private long lastSound;
    /**
     * Body font size in points, taken from the style sheet in loadStyleSheet; the font size delta
     * is added to it.
     */
    private volatile int baseFontSize;
    /**
     * Point steps from the popup menu; for example a base of 11 and a delta of -2 gives a 9pt body
     * rule.
     */
    private volatile int fontSizeDelta = 0;

    //Needed for creating checkbox submenu item.
    private Provider<ActivityTypeConfig> configProvider;

    private CCheckBoxMenuItem allAlertsItem;
    private CCheckBoxMenuItem standardAlertsItem;
    private CCheckBoxMenuItem customAlertsItem;
    private CMenuButton filterButton;
    private CMenuItem notificationsItem;
    private CMenuItem myMessagesItem;
    private CCheckBoxMenuItem allMessagesItem;
    private CCheckBoxMenuItem normalMessagesItem;
    private CCheckBoxMenuItem importantMessagesItem;
    private CMenuItem timesItem;

    /**
     * Previous and current caret marks in the message pane, both -1 until the first caret event.
     */
    private int oldCaretPosition = -1;
    private int currentCaretPosition = -1;
    /**
     * Set on every key press in the message pane; it decides which way handleCaretUpdate steps off
     * a newline.
     */
    private boolean rightArrowLast = false;

    /**
     * False when the field was opened by typing a slash, so it hides after one command; true when
     * it was opened through the public setter.
     */
    private boolean commandFieldShownPermanently;

    /**
     * Menu-shortcut plus slash; registerHideAction binds it to hide the view while anything in the
     * bean's window has focus.
     */
    public static final KeyStroke showActivityAccelerator =
            KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

    /**
     * The widgets are built before the model listener is added, since handleNewMessage writes into
     * messageField; the method-injected collaborators such as the logger and the config provider
     * are not set yet, and nothing in construction uses them.
     */
    @Inject
    public ActivityBean(ActivityDisplayStateModel model)
    {
        this.model = model;
        initializeUI();
        registerAgainstModel();
    }

    @Inject
    public void initLogger(Logger logger)
    {
        log = logger;
    }

    @Inject
    public void initSwingRunner(SwingRunner runner)
    {
        swRunner = runner;
    }

    @Inject
    public void initImpls(Imps i)
    {
        impls = i;
    }

    @Inject
    public void initActivityPublisher(ActivityPublisher pub)
    {
        publisher = pub;
    }

    /**
     * Also set by initMessageRouter, which may run first; both set the same provider.
     */
    @Inject
    public void initActivityTypeConfigProvider(Provider<ActivityTypeConfig> cp)
    {
        configProvider = cp;
    }

    /**
     * The router tells the new listener of the publishers it has at once, and the bean fills its
     * filter menu through the Swing runner by the configuration: both are set here first, since
     * Guice injects the methods in no fixed order.
     */
    @Inject
    public void initMessageRouter(MessageRouter router, SwingRunner runner,
            Provider<ActivityTypeConfig> cp)
    {
        swRunner = runner;
        configProvider = cp;
        // Only publisher announcements are used; each one adds a filter item, and receiveMessage
        // does nothing because messages reach the view through the model's data listener.
        router.registerListener(
                new MessageListener()
                {
                    public void receiveMessage(Message msg)
                    {
                    }

                    public void newPublisherAvailable(MessagePublisherMetadata publisherInfo)
                    {
                        handleNewPublisherInfo(publisherInfo);
                    }
                });
    }

    /**
     * Builds the item with its selection from the config, then inserts it on the event thread in
     * ascending order of display text; with "Chat" and "Poll" already present, "Notes" goes in at
     * index 1, and a name that sorts after all of them is appended.
     */
    private void handleNewPublisherInfo(MessagePublisherMetadata publisherInfo)
    {
        final String modName = publisherInfo.getModuleName();
        final ModuleItem mi = new ModuleItem(publisherInfo.getModuleDisplayName(),
                                  modName,
                                  publisherInfo.getPublisherIcon());

        ActivityTypeConfig config = configProvider.get();
        mi.setSelected(config.isModuleEnabled(modName));
        swRunner.invokeLater(new Runnable()
                             {
                                 /** {@inheritDoc} */
                                 public void run()
                                 {
                                     Component[] comps = filterButton.getMenuComponents();

                                     // find the right place to insert this new item based on its name
                                     for (int i = 0; i < comps.length; i++) {
                                         // Every menu component is cast, so the filter menu must
                                         // hold only ModuleItems.
                                         final ModuleItem mit = (ModuleItem) comps[i];

                                         // Only a strictly greater name stops the scan, so a new
                                         // item whose text equals an existing one's goes after it.
                                         if (mit.getText().compareTo(mi.getText()) > 0) {
                                             filterButton.add(mi, i);
                                             return;
                                         }
                                     }

                                     // if we didn't find a spot, just tack it on
                                     filterButton.add(mi);
                                 }
                             });
    }

    /** {@inheritDoc} */
    @Override
    public void addNotify()
    {
        // Reads configProvider, so the injected provider must be in place by the time the bean
        // joins a displayable hierarchy.
        super.addNotify();

        ActivityTypeConfig config = configProvider.get();
        config.addPropertyChangeListener(
             new PropertyChangeListener()
            {
                /** {@inheritDoc} */
                public void propertyChange(PropertyChangeEvent e)
                {
                    configurationChanged(e);
                }
            });

        // Item texts name what a click will do, so an enabled setting shows the hide text.
        if (config.isNotificationsEnabled())
        {
            notificationsItem.setText(i18n.getString(StringsProperties.ACTIVITYBEAN_HIDENOTIFICATIONSITEM));
        }
        else
        {
            notificationsItem.setText(i18n.getString(StringsProperties.ACTIVITYBEAN_SHOWNOTIFICATIONSITEM));
        }
        if (config.isMyMessagesEnabled())
        {
            myMessagesItem.setText(i18n.getString(StringsProperties.ACTIVITYBEAN_HIDEMYEVENTSITEM));
        }
        else
        {
            myMessagesItem.setText(i18n.getString(StringsProperties.ACTIVITYBEAN_SHOWMYEVENTSITEM));
        }

        // Thresholds match the VolumeItem values 1, 4 and 7: a volume of 5 selects the normal item
        // and 9 the important one; the button group clears the other two.
        int vol = config.getMinimumVolume();
        if (vol < 4)
        {
            allMessagesItem.setSelected(true);
        }
        else if (vol < 7)
        {
            normalMessagesItem.setSelected(true);
        }
        else
        {
            importantMessagesItem.setSelected(true);
        }

        if (config.isTimestampsDisplayed())
        {
            timesItem.setText(i18n.getString(StringsProperties.ACTIVITYBEAN_HIDETIMESITEM));
        }
        else
        {
            timesItem.setText(i18n.getString(StringsProperties.ACTIVITYBEAN_SHOWTIMESITEM));
        }
    }

    private void configurationChanged(PropertyChangeEvent e)
    {
        // Maps each config property to the menu item that shows it; any other property name is
        // ignored.
        String prop = e.getPropertyName();
        if (prop == "minimumVolume")
        {
            int vol = (Integer) e.getNewValue();
            if (vol < 4)
            {
                allMessagesItem.setSelected(true);
            }
            else if (vol < 7)
            {
                normalMessagesItem.setSelected(true);
            }
            else
            {
                importantMessagesItem.setSelected(true);
            }
        }
        else if (prop == "disabledModules")
        {
            // For this property the new value is the module just disabled and the old value the
            // module just enabled; either may be null, and each one present is applied.
            String disabledModule = (String) e.getNewValue();
            if (disabledModule != null)
            {
                Component[] comps = filterButton.getMenuComponents();
                for (Component comp : comps)
                {
                    // The instanceof check skips any component that is not a ModuleItem, so no
                    // cast can fail here.
                    if ((comp instanceof ActivityBean.ModuleItem) &&
                        ((ActivityBean.ModuleItem) comp).moduleName.equals(disabledModule))
                    {
                        ((ActivityBean.ModuleItem) comp).setSelected(false);
                    }
                }
            }
            String enabledModule = (String) e.getOldValue();
            if (enabledModule != null)
            {
                Component[] comps = filterButton.getMenuComponents();
                for (Component comp : comps)
                {
                    if ((comp instanceof ActivityBean.ModuleItem) &&
                        ((ActivityBean.ModuleItem) comp).moduleName.equals(enabledModule))
                    {
                        ((ActivityBean.ModuleItem) comp).setSelected(true);
                    }
                }
            }
        }
        else if (prop == "myMessagesEnabled")
        {
            // The same hide-or-show text choice as in addNotify, now taken from the event's new
            // value.
            boolean enabled = (Boolean) e.getNewValue();
            if (enabled)
            {
                myMessagesItem.setText(i18n.getString(StringsProperties.ACTIVITYBEAN_HIDEMYEVENTSITEM));
            }
            else
            {
                 myMessagesItem.setText(i18n.getString(StringsProperties.ACTIVITYBEAN_SHOWMYEVENTSITEM));
            }
        }
        else if (prop == "notificationsEnabled")
        {
            boolean enabled = (Boolean) e.getNewValue();
            if (enabled)
            {
                notificationsItem.setText(i18n.getString(StringsProperties.ACTIVITYBEAN_HIDENOTIFICATIONSITEM));
            }
            else
            {
                 notificationsItem.setText(i18n.getString(StringsProperties.ACTIVITYBEAN_SHOWNOTIFICATIONSITEM));
            }
        }
        else if (prop == "timestampsDisplayed")
        {
            boolean enabled = (Boolean) e.getNewValue();
            if (enabled)
            {
                timesItem.setText(i18n.getString(StringsProperties.ACTIVITYBEAN_HIDETIMESITEM));
            }
            else
            {
                 timesItem.setText(i18n.getString(StringsProperties.ACTIVITYBEAN_SHOWTIMESITEM));
            }
        }

    }

    /**
     * Creates the widgets that make up this bean.
     */
    private void initializeUI()
    {
        // Bound on the bean itself so the accelerator works anywhere in the focused window.
        registerHideAction();
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(500, 350));
        AccessibleToolBar tb = new AccessibleToolBar();
        // The toolbar also gets the slash shortcut, so typing it while a toolbar button has focus
        // opens the command field too.
        mapCommandKey(tb);
        tb.setFloatable(false);
        tb.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
                tb.getBorder()));
        add(tb, BorderLayout.NORTH);
        commandButton = new CToolBarToggleButton(i18n.getIcon(StringsProperties.ACTIVITYBEAN_COMMANDICON));
        commandButton.setToolTipText(i18n.getString(StringsProperties.ACTIVITYBEAN_COMMANDTIP));
        // Selected only until the setCommandFieldVisible(false) call at the end of this method
        // clears it along with the field.
        commandButton.setSelected(true);
        commandButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setCommandFieldVisible(commandButton.isSelected());
            }
        });
        tb.add(commandButton);
        tb.add(Box.createHorizontalGlue());

        CMenuButton audioAlertsButton = new CMenuButton(i18n.getIcon(StringsProperties.ACTIVITYBEAN_AUDIOALERTSICON));
        audioAlertsButton.setToolTipText(i18n.getString(StringsProperties.ACTIVITYBEAN_AUDIOALERTSTIP));
        tb.add(audioAlertsButton);
        // One group makes the three alert presets exclusive; syncAudioAlertSelectedSet picks which
        // one is shown.
        ButtonGroup grp = new ButtonGroup();

        allAlertsItem = new CCheckBoxMenuItem
                    (i18n.getString(StringsProperties.ACTIVITYBEAN_ALLAUDIOALERTSITEM));
        allAlertsItem.addActionListener(new ActionListener()
                                            {
                                                public void actionPerformed(ActionEvent e)
                                                {
                                                    // Writes through the store kept by loadPreferences;
                                                    // each write fires the setting listener, which
                                                    // resyncs the preset selection.
                                                    for (AudioAlert alrt : AudioAlert.getAll())
                                                    {
                                                        preferences.setSetting(alrt.getEnabledKey(), true);
                                                    }
                                                }
                                            });
        grp.add(allAlertsItem);
        audioAlertsButton.add(allAlertsItem);

        standardAlertsItem = new CCheckBoxMenuItem
                    (i18n.getString(StringsProperties.ACTIVITYBEAN_STANDARDAUDIOALERTSITEM));
        standardAlertsItem.addActionListener(new ActionListener()
                                        {
                                                public void actionPerformed(ActionEvent e)
                                                {
                                                    for (AudioAlert alrt : AudioAlert.getAll())
                                                    {
                                                        // Enables exactly the legacy alerts and disables the
                                                        // rest, the mix that syncAudioAlertSelectedSet
                                                        // recognises as standard.
                                                        preferences.setSetting(alrt.getEnabledKey(), alrt.isLegacy());
                                                    }
                                                }
                                        });
        grp.add(standardAlertsItem);
        audioAlertsButton.add(standardAlertsItem);

        customAlertsItem = new CCheckBoxMenuItem
                    (i18n.getString(StringsProperties.ACTIVITYBEAN_CUSTOMAUDIOALERTSITEM));
        //It doesn't do anything so disable it.
        customAlertsItem.setEnabled(false);
        grp.add(customAlertsItem);
        audioAlertsButton.add(customAlertsItem);

        // Starts empty; handleNewPublisherInfo fills it with one ModuleItem per announced
        // publisher.
        filterButton = new CMenuButton(i18n.getIcon(StringsProperties.ACTIVITYBEAN_FILTERICON));
        filterButton.setToolTipText(i18n.getString(StringsProperties.ACTIVITYBEAN_FILTERTIP));
        tb.add(filterButton);


        CMenuButton optionButton = new CMenuButton(i18n.getIcon(StringsProperties.ACTIVITYBEAN_OPTIONSICON));
        optionButton.setToolTipText(i18n.getString(StringsProperties.ACTIVITYBEAN_OPTIONSTIP));
        tb.add(optionButton);

        // addNotify replaces the starting text from the config; a click flips the setting, and the
        // config's change event then updates the text.
        notificationsItem = new CMenuItem(i18n.getString(StringsProperties.ACTIVITYBEAN_SHOWNOTIFICATIONSITEM));
        notificationsItem.addActionListener(new ActionListener()
                                        {
                                                public void actionPerformed(ActionEvent e)
                                                {
                                                    ActivityTypeConfig config = configProvider.get();
                                                    config.setNotificationsEnabled(!config.isNotificationsEnabled());
                                                }
                                        });
        optionButton.add(notificationsItem);

        myMessagesItem = new CMenuItem(i18n.getString(StringsProperties.ACTIVITYBEAN_SHOWMYEVENTSITEM));
        myMessagesItem.addActionListener(new ActionListener()
                                        {
                                                public void actionPerformed(ActionEvent e)
                                                {
                                                    ActivityTypeConfig config = configProvider.get();
                                                    config.setMyMessagesEnabled(!config.isMyMessagesEnabled());
                                                }
                                        });
        optionButton.add(myMessagesItem);
        optionButton.addSeparator();

        // A fresh group, so the volume items exclude each other but not the alert presets.
        grp = new ButtonGroup();

        // 1, 4 and 7 are the minimum volumes written to the config; addNotify and
        // configurationChanged map any volume back to one of these items by the ranges below 4, 4
        // to 6, and 7 and up.
        allMessagesItem = new VolumeItem
                    (i18n.getString(StringsProperties.ACTIVITYBEAN_ALLEVENTSITEM), 1);
        grp.add(allMessagesItem);
        optionButton.add(allMessagesItem);

        normalMessagesItem = new VolumeItem
                    (i18n.getString(StringsProperties.ACTIVITYBEAN_NORMALEVENTSITEM), 4);
        grp.add(normalMessagesItem);
        optionButton.add(normalMessagesItem);

        importantMessagesItem = new VolumeItem
                    (i18n.getString(StringsProperties.ACTIVITYBEAN_IMPORTANTEVENTSITEM), 7);
        grp.add(importantMessagesItem);
        optionButton.add(importantMessagesItem);
        optionButton.addSeparator();

        timesItem = new CMenuItem(
                    i18n.getString(StringsProperties.ACTIVITYBEAN_SHOWTIMESITEM));
        timesItem.addActionListener(new ActionListener()
                                        {
                                                public void actionPerformed(ActionEvent e)
                                                {
                                                    ActivityTypeConfig config = configProvider.get();
                                                    config.setTimestampsDisplayed(!config.isTimestampsDisplayed());
                                                }
                                        });
        optionButton.add(timesItem);

        // The custom delegate is set again after each look-and-feel update, because updateUI
        // installs the default delegate first.
        split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true)
        {
            /** {@inheritDoc} */
            @Override
            public void updateUI()
            {
                super.updateUI();
                setUI(new SplitterUI());
            }
        };
        split.setBorder(BorderFactory.createEmptyBorder());
        split.setDividerSize(6);
        // A weight of 1.0 gives all extra height to the message pane, so resizing the bean keeps
        // the command field's height.
        split.setResizeWeight(1.0);
        add(split, BorderLayout.CENTER);
        // HTML content type, because appendMessage, loadStyleSheet and applyFontSizeDelta cast the
        // pane's document to HTMLDocument.
        messageField = new CJEditorPane("text/html", null);
        messageField.addMouseListener(new MouseAdapter()
        {
            /** {@inheritDoc} */
            @Override
            public void mousePressed(MouseEvent e)
            {
                // Both press and release are checked, since platforms differ in which of the two
                // is the popup trigger.
                handlePopup(e);
            }

            /** {@inheritDoc} */
            @Override
            public void mouseReleased(MouseEvent e)
            {
                handlePopup(e);
            }

            private void handlePopup(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
        mapCommandKey(messageField);
        popupMenu = new JPopupMenu();
        JMenuItem mi = new JMenuItem(i18n.getString(StringsProperties.ACTIVITYBEAN_MAKETEXTBIGGERITEM));
        mi.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Each step is one point; applyFontSizeDelta rewrites the body rule with the new
                // total.
                fontSizeDelta++;
                applyFontSizeDelta();
            }
        });
        popupMenu.add(mi);
        mi = new JMenuItem(i18n.getString(StringsProperties.ACTIVITYBEAN_MAKETEXTSMALLERITEM));
        mi.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                fontSizeDelta--;
                applyFontSizeDelta();
            }
        });
        popupMenu.add(mi);
        mi = new JMenuItem(i18n.getString(StringsProperties.ACTIVITYBEAN_DEFAULTSIZEITEM));
        mi.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                fontSizeDelta = 0;
                applyFontSizeDelta();
            }
        });
        popupMenu.add(mi);
        messageField.addCaretListener(new CaretListener()
        {
            public void caretUpdate(CaretEvent e)
            {
                // Every caret move in the message pane goes through handleCaretUpdate, including
                // moves that handleCaretUpdate itself makes.
                handleCaretUpdate(e);
            }
        });

        messageField.addKeyListener(new KeyListener ()
        {
            public void keyTyped(final KeyEvent e)
            {
                //Unused
            }

            public void keyReleased(final KeyEvent e)
            {
                //Unused
            }

            public void keyPressed(final KeyEvent e)
            {
                // Any key other than a right arrow sets this to false, which makes the next
                // newline step go backwards.
                rightArrowLast = ((e.getKeyCode() == KeyEvent.VK_RIGHT) || (e.getKeyCode() == KeyEvent.VK_KP_RIGHT));
            }
        });


        messageField.setMargin(new Insets(0, 0, 0, 0));
        // Read-only, yet the pane keeps a caret, which handleCaretUpdate steers off newline
        // characters.
        messageField.setEditable(false);

        //Disable the default menu-shortcut-T binding in the message field.
        messageField.getInputMap().put(
                KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) ,
                "none");

        // Scrollbars appear only when needed; an empty border keeps the split's own line as the
        // only rule between the parts.
        JScrollPane sp = new JScrollPane(messageField, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBorder(BorderFactory.createEmptyBorder());
        split.setTopComponent(sp);
        commandField = new JTextArea()
        {
            /** An auto-generated icon for commands. */
            private Image icon;

            /** {@inheritDoc} */
            @Override
            public void updateUI()
            {
                // Font and keymap are reapplied here, because updateUI runs during construction
                // and again after each look-and-feel change.
                super.updateUI();
                setFont(UIManager.getFont("EditorPane.font"));
                // A child of the current keymap, so only Enter and Escape are replaced and every
                // other key keeps its default action.
                Keymap kmap = addKeymap(null, getKeymap());
                kmap.addActionForKeyStroke(
                        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                        new TextAction("process-command-action")
                        {
                            public void actionPerformed(ActionEvent e)
                            {
                                // Text that does not start with a slash stays as it is, and Enter
                                // adds no newline because this binding replaces the parent's.
                                String cmd = getText();
                                if (cmd.startsWith("/"))
                                {
                                    handleCommand(cmd);
                                    // Cleared after handleCommand returns; a field opened by
                                    // typing a slash then closes, while one opened from the
                                    // toolbar stays.
                                    setText("");
                                    if (!commandFieldShownPermanently)
                                    {
                                        setCommandFieldVisible(false);
                                    }
                                }
                            }
                        });
                kmap.addActionForKeyStroke(
                        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                        new TextAction("cancel-command-action")
                        {
                            public void actionPerformed(ActionEvent e)
                            {
                                // Hiding also deselects the toolbar button and clears the text.
                                setCommandFieldVisible(false);
                            }
                        });

                setKeymap(kmap);

            }

            /** {@inheritDoc} */
            @Override
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                // The 13-pixel glyph is drawn once and reused for later paints.
                if (icon == null)
                {
                    icon = new BufferedImage(13, 13, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2 = (Graphics2D)icon.getGraphics();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                        RenderingHints.VALUE_ANTIALIAS_ON);
                    int    size = 13;
                    FontMetrics fm;

                    g2.setColor(new Color(219, 219, 219));
                    g2.fillOval(0, 0, size, size);
                    g2.setColor(Color.WHITE);
                    g2.setFont(new Font("Helvetica", Font.BOLD, 13));
                    fm = g2.getFontMetrics();

                    String text = ">";
                    // Centers the glyph: with a string width of 7, x is (13 - 7 + 1) / 2 = 3, and
                    // the baseline puts the ascent-plus-descent box in the middle of the 13 rows.
                    g2.drawString(text,
                                  (size - fm.stringWidth(text) + 1) / 2,
                                  size - ((size - fm.getAscent() - fm.getDescent() + 1) / 2) - fm.getDescent());
                    g2.dispose();
                }
                // Drawn at (6, 2), inside the 24-pixel left margin set below, so typed text starts
                // clear of it.
                g.drawImage(icon, 6, 2, this);
            }
        };
        commandField.setLineWrap(true);
        commandField.setWrapStyleWord(true);
        commandField.setMargin(new Insets(0, 24, 0, 4));
        // The 36-pixel minimum also sets the default height restored by setCommandFieldVisible: 36
        // plus the 6-pixel divider gives 42.
        commandField.setPreferredSize(new Dimension(1, 36));
        commandField.setMinimumSize(new Dimension(1, 36));
        // A null set makes the field inherit its container's traversal keys instead of keeping its
        // own.
        commandField.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        commandField.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        split.setBottomComponent(commandField);
        try
        {
            // Loaded only after messageField exists, since loadStyleSheet edits that pane's style
            // sheet and sets baseFontSize.
            loadStyleSheet(getClass().getResource("css/default.css"));
        }
        catch (IOException ex)
        {
            //TODO: unlikely, but should probably log
        }
        // Starts hidden; this also records a height from the not yet sized split, and any value
        // under 20 is replaced the next time the field is shown.
        setCommandFieldVisible(false);

        // Registered under the key "Activity.eventOccurred"; its enabled state is saved and loaded
        // with the bean's preferences.
        eventOccurredAlert = AudioAlert.get("Activity.eventOccurred",
                                                  i18n.getString(StringsProperties.ACTIVITYBEAN_EVENTOCCURREDNAME),
                                                  null, this, i18n,
                                                  StringsProperties.ACTIVITYBEAN_EVENTOCCURREDSOUND,
                                                  null);

        //The event alert is off by default.
        eventOccurredAlert.setDefaultEnabled(false);
    }

    /**
     * If "/" is pressed while the component or one of its children has focus,
     * the command field is shown with "/" as its text.
     *
     * @param comp the component to augment with the command shortcut
     */
    private void mapCommandKey(JComponent comp)
    {
        String actionKey = "enter-command-action";
        // The binding is a typed "/", active while any descendant has focus; it takes the
        // typed character, which would otherwise reach the field that the "/" opens and show
        // there twice. The command field is not mapped, so "/" typed there is inserted normally.
        // A text component's own key map takes every typed key it has focus for, so the binding
        // stands in its focused map too.
        comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke('/'), actionKey);
        comp.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke('/'), actionKey);
        comp.getActionMap().put(actionKey, new TextAction(actionKey)
        {
            public void actionPerformed(ActionEvent e)
            {
                // Not permanent, so the field hides after one command; passing "/" leaves text
                // that already ends in a slash as it is instead of doubling it.
                setCommandFieldVisible(true, false, "/");
            }
        });
    }

    private void registerHideAction()
    {
        final String hideWindowAction = "hide-activity-window";
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(showActivityAccelerator, hideWindowAction);
        getActionMap().put(hideWindowAction, new AbstractAction(hideWindowAction)
        {
            public void actionPerformed(ActionEvent e)
            {
                // Hides only through the model; the model's visible flag also decides in
                // appendMessage whether the alert sound plays.
                model.setVisible(false);
            }
        });

    }

    /**
     * Keeps the caret off newline characters: if the mark lands on one, the caret is moved one
     * step, forward after a right arrow and back after any other key.
     */
    private void handleCaretUpdate (CaretEvent event)
    {
        final Document doc = messageField.getDocument();

        oldCaretPosition = currentCaretPosition;
        // With no selection the mark is the same as the caret position.
        currentCaretPosition = event.getMark();

        try
        {
            // A mark outside the text makes getText throw BadLocationException, which is only
            // logged and leaves the caret where it is.
            String text = doc.getText(currentCaretPosition, 1);

            if (text.equals("\n"))
            {
                // For example, a newline at offset 40 after a right arrow sends the caret to 41,
                // and after any other key to 39.
                final int newCaretPosition = rightArrowLast ? currentCaretPosition + 1 : currentCaretPosition - 1;
                // Runs on the event thread; the move itself fires another caret event, which is
                // checked the same way.
                swRunner.invokeOnEventThread(
                    new Runnable()
                    {
                        /** {@inheritDoc} */
                        public void run ()
                        {
                            int newPos = newCaretPosition;

                            // Clamped into 0 to length - 1: in a 10-character document, 10 becomes
                            // 9 and -1 becomes 0.
                            if (newPos >= doc.getLength())
                            {
                                newPos = (doc.getLength() - 1);
                            }

                            if (newPos < 0)
                            {
                                newPos = 0;
                            }

                            try
                            {
                                // moveCaretPosition moves the dot and keeps the mark, extending a
                                // selection rather than collapsing it.
                                messageField.moveCaretPosition(newPos);
                            }
                            catch (IllegalArgumentException e)
                            {
                                if (ActivityDebug.ERROR.show())
                                {
                                    log.error(this, "handleCaretUpdate", "Problems moving caret position: " + e.getMessage());
                                }

                                // On failure the tracked position goes back to the previous one,
                                // and the caret is moved there when that offset lies inside the
                                // text.
                                currentCaretPosition = oldCaretPosition;

                                if (oldCaretPosition >=0 && oldCaretPosition < doc.getLength())
                                {
                                    try
                                    {
                                        messageField.moveCaretPosition(oldCaretPosition);
                                    }
                                    catch (IllegalArgumentException ce)
                                    {
                                        //Do nothing if we fail.
                                    }
                                }
                            }
                        }
                    });
            }
        }
        catch ( BadLocationException e )
        {
            log.message("unable to determine character at cursor position.");
        }
    }

    /**
     * This sets up data to listen for events.
     */
    private void registerAgainstModel()
    {
        // newMessageAvailable passes an index that handleNewMessage reads back from the model;
        // clearMessages empties the pane and resets the timestamp and sound state.
        model.addDataListener(new ActivityDataListener()
        {
            public void newMessageAvailable(int idx)
            {
                handleNewMessage(idx);
            }

            public void clearMessages()
            {
                clear();
            }
        });
    }

    /**
     * Recording preferences that describe the state of this bean.
     * 
     * @param prefix prefix for the key to save the settings under
     * @param preferences preferences store 
     */
    public void savePreferences(String prefix, Preferences preferences)
    {
        // The alert saves its own settings into the same store under its own key.
        eventOccurredAlert.savePreferences(preferences);

        // A zero delta removes the key instead of storing 0, and loadPreferences reads a missing
        // key as 0, so both give the default size.
        if (fontSizeDelta != 0)
        {
            preferences.setSetting(prefix + FONT_SIZE_DELTA_PREF, fontSizeDelta);
        }
        else
        {
            preferences.clearSetting(prefix + FONT_SIZE_DELTA_PREF);
        }

    }

    /**
     * Reloading parameters that describe the state of this bean.
     * @param prefix prefix for the key to save the settings under
     * @param preferences  preferences store
     */
    public void loadPreferences(String prefix, Preferences preferences)
    {
        //Kept for the audio alert menu items.
        this.preferences = preferences;

        // The alert's enabled state is loaded before the presets are synced, so the preset
        // selection reflects the loaded value.
        eventOccurredAlert.loadPreferences(preferences);
        fontSizeDelta = preferences.getIntegerSetting(prefix + FONT_SIZE_DELTA_PREF, 0);
        // Applied on top of the baseFontSize that the constructor took from the style sheet.
        applyFontSizeDelta();

        // Synced before the listeners are added, so the menu shows the loaded state at once.
        syncAudioAlertSelectedSet();

        // listen for changes to the audio alert enabled settings and
        // update the menu items when a change happens
        PropertyChangeListener l = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                syncAudioAlertSelectedSet();
            }
        };

        // One listener is shared across every alert's enabled key, so any change works out the
        // whole preset selection again.
        for (AudioAlert alrt : AudioAlert.getAll())
        {
            preferences.addSettingChangeListener(alrt.getEnabledKey(), l);
        }
    }

    /**
     * Derives the preset: all alerts enabled selects All, exactly the legacy alerts enabled
     * selects Standard, and any other mix selects Custom; with no alerts at all the loop leaves
     * all true and All is selected.
     */
    private void syncAudioAlertSelectedSet()
    {
        boolean all = true;
        for (AudioAlert alrt : AudioAlert.getAll())
        {
            if (!alrt.isEnabled())
            {
                all = false;
                break;
            }
        }

        boolean legacy = false;
        if (!all)
        {
            legacy = true;
            for (AudioAlert alrt : AudioAlert.getAll())
            {
                // A mismatch is a non-legacy alert that is on or a legacy alert that is off; one
                // mismatch rules out Standard.
                if ((!alrt.isLegacy() && alrt.isEnabled()) || (alrt.isLegacy() && !alrt.isEnabled()))
                {
                    legacy = false;
                    break;
                }
            }
        }
        if (all)
        {
            allAlertsItem.setSelected(true);
        }
        else
        {
            if (legacy)
            {
                standardAlertsItem.setSelected(true);
            }
            else
            {
                customAlertsItem.setSelected(true);
            }
        }
    }

    /**
     * Shows or hides the command field. When shown this way, the field stays
     * visible after a command is entered.
     *
     * @param   visible true if the interactive command section is to be made
     *          visible.
     */
    public void setCommandFieldVisible(boolean visible)
    {
        // Passes permanent as true and no input, so any existing text is kept.
        setCommandFieldVisible(visible, true, null);
    }

    /**
     * Shows or hides the command field. If <code>visible</code> is
     * <code>true</code>:
     * <dl>
     * <dt>!commandButton.isSelected()</dt><dd>commandButton gets selected</dd>
     * <dt>!commandField.isVisible()</dt><dd>the command field is made visible
     * and the split pane is adjusted to give it the last height the command
     * field had while visible</dd>
     * <dt>commandField requests input focus</dt>
     * <dt><code>input</code> != <code>null</code>  &amp;&amp; !<code>commandField.getText().endsWith(</code><code>input</code><code>)</code></dt><dd>the
     * specified initial text is set for the component; otherwise, the
     * component retains the data it previously had</dd>
     * </dl>
     * If <code>visible</code> is <code>false</code>:
     * <dl>
     * <dt>commandButton.isSelected()</dt><dd>commandButton is deselected</dd>
     * <dt>commandField.isVisible()</dt><dd>the command is made hidden and its
     * last used height is recorded, then the split divider is adjusted to make
     * the command field have a height of zero</dd>
     * <dt>(commandField is now hidden)</dt><dd>the command field text is
     * cleared</dd>
     * </dl>
     *
     * @param visible true to make the command field visible; false to hide it
     * @param permanent true if the field should be permanently shown; false if
     * it should go away after input
     * @param input the initial text for the field; if null, existing text is
     * not modified
     */
    private void setCommandFieldVisible(boolean visible, boolean permanent,
                                        String input)
    {
        // Set on every call, hiding included, and read by the Enter action.
        commandFieldShownPermanently = permanent;

        if (visible)
        {
            if (!commandButton.isSelected())
            {
                commandButton.setSelected(true);
            }

            if (!commandField.isVisible())
            {
                // Heights under 20 pixels count as unset and become the minimum height plus the
                // divider: 36 + 6 = 42.
                if (lastSplitLocation < 20)
                {
                    lastSplitLocation = commandField.getMinimumSize().height + 6;
                }

                // The divider goes that many pixels above the bottom: a 350-pixel split and a
                // 42-pixel height put it at 308.
                split.setDividerLocation(split.getHeight() - lastSplitLocation);
                split.setDividerSize(6);
                commandField.setVisible(true);
            }

            // Focus comes before the text; a field whose text already ends with input keeps its
            // text, so the key that opened it is not entered twice.
            commandField.requestFocus();

            if ((input != null) && !commandField.getText().endsWith(input))
            {
                commandField.setText(input);
            }
        }
        else
        {
            if (commandButton.isSelected())
            {
                commandButton.setSelected(false);
            }

            if (commandField.isVisible())
            {
                // Measured before hiding: a 350-pixel split with the divider at 300 records 50.
                lastSplitLocation = split.getHeight() - split.getDividerLocation();
                commandField.setVisible(false);
                split.setDividerSize(0);
                // Location 1.0 moves the divider to the bottom, so the message pane takes the
                // whole height.
                split.setDividerLocation(1.0);
            }

            commandField.setText("");
        }
    }

    /**
     * Loads and initializes a JEditorPane style sheet from the given URL. The
     * body font is derived from the current editor pane UI font, and relative
     * <code>url(...)</code> references are resolved against the style sheet's
     * location.
     *
     * @param cssURL the URL of the style sheet source to load
     * @throws IOException if an I/O error occurs
     */
    public void loadStyleSheet(URL cssURL) throws IOException
    {
        // The base keeps its trailing slash: a URL ending in /css/default.css gives a base ending
        // in /css/, and relative url() paths are appended to it.
        String base = cssURL.toString();
        int pos = base.lastIndexOf("/");
        if (pos != -1)
        {
            base = base.substring(0, pos + 1);
        }
        String css = "";
        StringBuilder b = new StringBuilder();
        // Read in 1024-character chunks; an InputStreamReader with no charset decodes with the
        // platform default.
        Reader r = new InputStreamReader(cssURL.openStream());
        char[] buf = new char[1024];
        for (int charsRead; (charsRead = r.read(buf)) != -1;)
        {
            b.append(buf, 0, charsRead);
        }

        r.close();
        css = b.toString();

		// Rewrites each url(x) as url(base + x), so url(img/a.png) gains the css folder path in
		// front; the greedy group reaches the last closing parenthesis on its line.
		css = css.replaceAll("url\\((.*)\\)", "url\\(" + base + "$1\\)");

        // now do the formatting
        Font f = UIManager.getFont("EditorPane.font");
        // The body font comes from the UI font at eleven twelfths of its size, with integer
        // division: 12 gives 11pt and 13 also gives 11pt; this rule is added before the file's
        // rules.
        StyleSheet ss = ((HTMLDocument)messageField.getDocument()).getStyleSheet();
        ss.addRule("body { font: " + (f.getSize() * 11 / 12) + "pt \"" +
                f.getFamily() + "\"; }");

        r = new StringReader(css);
        ss.loadRules(r, null);
        r.close();

        //extract the background color and use it on the JEditorPane
        Pattern p = Pattern.compile("body[ \\t\\r\\n]*\\{[ \\t\\r\\n]*background-color:[ \\t]*((#[0-9A-Fa-f]{6})|(aqua)|" +
                "(black)|(blue)|(fuchsia)|(navy)|(olive)|(purple)|(red)|" +
                "(gray)|(green)|(lime)|(maroon)|(silver)|(teal)|(white)|" +
                "(yellow))\\b");
        Matcher m = p.matcher(css);
        if (m.find())
        {
            Color c = ss.stringToColor(m.group(1));
            if (c != null)
            {
                messageField.setBackground(c);
            }
        }

        // extract the body's font size
        baseFontSize = f.getSize() * 11 / 12;
        Style s = ss.getRule("body");
        if (s != null)
        {
            Object size = s.getAttribute(StyleConstants.FontSize);
            if (size instanceof Integer)
            {
                baseFontSize = (Integer)size;
            }
        }
    }

    /**
     * Applies the current value for <code>fontSizeDelta</code> to the
     * activity display.
     */
    private void applyFontSizeDelta()
    {
        // Adds another body rule on each call: a base of 11 with a delta of 2 writes font-size
        // 13pt.
        StyleSheet ss = ((HTMLDocument)messageField.getDocument()).getStyleSheet();
        ss.addRule("body { font-size: " + (baseFontSize + fontSizeDelta) + "pt; }");
    }

    /**
     * Handles a message being added to the model by displaying it.
     *
     * @param idx the index of the new message.
     */
    private void handleNewMessage(int idx)
    {
        // The index comes from the model's listener and is read back from the same model.
        appendMessage(model.getMessageAtIndex(idx));
    }

    /**
     * Clears the display and related state.
     */
    private void clear()
    {
        // A zero base makes the next message look up the session timer again, and a null
        // lastTimestamp gives that message a timestamp row.
        sessionTimeBase = 0;
        lastTimestamp = null;
        lastSound = 0;
        try
        {
            Document doc = messageField.getDocument();
            doc.remove(0, doc.getLength());
        }
        catch (BadLocationException ex)
        {
            //Do nothing
        }
    }

    /**
     * Main handler for what happens when events that need to be displayed are
     * presented.
     *
     * @param   message The activity event being processed.
     */
    private void appendMessage(ActivityMessage message)
    {
        if (ActivityDebug.NOTIFY.show())
        {
            log.log("New message: [" + message.getDisplayName() + "] " +
                    message.getTextDescription() + "\n");
        }

        // Resolved on the first message: an invalid session time leaves the base at zero, so the
        // lookup repeats on later messages and no timestamp is shown until it becomes valid.
        if (sessionTimeBase == 0L)
        {
            SessionTimeAPI sessionTime = impls.findBest(SessionTimeAPI.class);
            if (sessionTime != null)
            {
                if (sessionTime.isSessionTimeValid())
                {
                    sessionTimeBase = sessionTime.getSessionTimeBase();
                }
            }
            else
            {
                //Without a session timer, use system time and don't look it
                //up again
                sessionTimeBase = Long.MIN_VALUE;
            }
        }

        Calendar ts = null;

        // A timestamp needs both the config flag and a resolved base.
        if (configProvider.get().isTimestampsDisplayed()
            && (sessionTimeBase != 0))
        {
            ts = Calendar.getInstance();
            if (sessionTimeBase < 0)
            {
                ts.setTime(new Date(message.getSystemTimeOfMessageMillis()));
            }
            else
            {
                // The session base plus the message's session offset gives a wall-clock time in
                // milliseconds.
                long when = sessionTimeBase + message.getSessionTimeOfMessageMillis();
                Date stamp = new Date(when);
                ts.setTime(stamp);
            }

            // round it down
            int min = ts.get(Calendar.MINUTE);
            // Rounds down to the five-minute bucket: minute 47 becomes 45.
            min = (min / 5) * 5;
            ts.set(Calendar.MINUTE, min);
            ts.set(Calendar.SECOND, 0);
            if (lastTimestamp != null)
            {
                Calendar next = Calendar.getInstance();
                next.setTime(lastTimestamp);
                next.add(Calendar.MINUTE, 5);
                // Compared with five minutes past the last bucket that got a row; an earlier or
                // equal time drops the row by setting ts to null.
                if (ts.after(next))
                {
                    lastTimestamp = ts.getTime();
                }
                else
                {
                    ts = null;
                }
            }
            else
            {
                lastTimestamp = ts.getTime();
            }
        }

        try
        {
            HTMLDocument doc = (HTMLDocument)messageField.getDocument();
            if (ts != null)
            {
                // Inserted after the paragraph element at the document end, as its own block ahead
                // of the message.
                String html = "<div class=\"timestamp\">" + timestampFormat.format(ts.getTime()) + "</div>";
                int pos = doc.getLength();
                Element e;
                e = doc.getParagraphElement(pos);
                doc.insertAfterEnd(e, html);
            }

            StringBuilder html = new StringBuilder();

            // Volume 11 selects the notification classes; otherwise a header selects the message
            // class, and plain events keep the bare "event" class.
            boolean notification =
                message.getVolume() == 11;

            html.append("<div class=\"event");
            if (notification)
            {
                html.append("-notification");
            }
            else if (message.getHeader() != null)
            {
                html.append("-message");
            }

            html.append("\">");

            html.append("<div class=\"");
            // The module name, lowercased with blanks turned into dashes, becomes the inner class:
            // "Shared Notes" gives "shared-notes"; a message with no module gets "generic".
            String clss = message.getOrigModuleName();
            if (clss != null)
            {
                html.append(normalizeCSSName(clss.toLowerCase()));
            }
            else
            {
                html.append("generic");
            }

            html.append("\">");


            // Header and text are escaped by htmlize; a null part leaves out its paragraph.
            String hdr = htmlize(message.getHeader());
            if (hdr != null)
            {
                html.append("<p class=\"header\">");
                html.append(hdr);
                html.append("</p>");
            }

            String text = htmlize(message.getTextDescription());
            if (text != null)
            {
                html.append("<p class=\"text");
                if (notification)
                {
                    html.append("-notification");
                }
                else if (message.isFromMe())
                {
                    // Text from the local user gets the text-me class, unless the message is a
                    // notification.
                    html.append("-me");
                }

                html.append("\">");
                html.append(text);
                html.append("</p>");
            }
            html.append("</div></div>");

            int pos = doc.getLength();
            Element e;
            e = doc.getParagraphElement(pos);
            // Added after the paragraph at the end, so messages appear in the order they arrive.
            doc.insertAfterEnd(e, html.toString());

            // Dumps the whole document as HTML to the log after each message, only while this
            // debug flag is on.
            if (ActivityDebug.HTML.show())
            {
                StringWriter w = new StringWriter();
                messageField.getEditorKit().write(
                        w, doc, 0, doc.getLength());
                log.log(w.toString());
            }

            // Sound plays only while the model is visible and more than half a second after the
            // previous visible message; lastSound moves on every visible message, so a burst
            // spaced under 500 ms plays once, at its start.
            if (model.isVisible())
            {
                long now = System.currentTimeMillis();
                if ((now - lastSound) > 500)
                {
                    eventOccurredAlert.playCustomSound();
                }

                lastSound = now;
            }
        }
        catch (BadLocationException ex)
        {
        }
        catch (IOException ex)
        {
        }
    }

    /**
     * Determines the CSS class name to use for the origin module of a
     * message.
     *
     * @param name the origin module name
     * @return the name for the CSS class
     */
    private static String normalizeCSSName(String name)
    {
        //TODO: this currently only does blanks to dashes, but should contain
        //more rules later (for example, converting delimiters)
        return name.replace(' ', '-');
    }

    /**
     * Returns an "htmlized" form of the given message text. The returned string
     * is made suitable for inclusion in the HTML document of the text area by
     * the following translations:
     * <dl>
     * <dt>&lt; &gt; &quot; &amp;</dt><dd>the matching character entities</dd>
     * <dt>newline</dt><dd>&lt;br/&gt;</dd>
     * </dl>
     *
     * @param text the text to "htmlize"
     * @return the translated text, or null if <code>text</code> is null
     */
    private static String htmlize(String text)
    {
        // Escapes character by character, so an entity already in the text is escaped again and
        // shows literally: "a<b" then a newline then "c" becomes a&lt;b<br/>c.
        if (text == null)
        {
            return null;
        }

        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            switch (ch)
            {
                case '<':
                    b.append("&lt;");
                    break;
                case '>':
                    b.append("&gt;");
                    break;
                case '"':
                    b.append("&quot;");
                    break;
                case '&':
                    b.append("&amp;");
                    break;
                case '\n':
                    // Newlines become line breaks, since HTML would otherwise fold them into
                    // spaces.
                    b.append("<br/>");
                    break;
                default:
                    b.append(ch);
                    break;
            }
        }

        return b.toString();
    }

    /**
     * Evaluates the specified command string and performs the requested action.
     * If the command isn't recognized, an error message is broadcast, and if
     * the command causes an error, an message indicating that error is also
     * broadcast.
     *
     * @param commandLine the candidate command
     */
    private void handleCommand(String commandLine)
    {
        // With no interpreter found the command is dropped without a message, and the caller still
        // clears the field.
        AccessibilityCLIAPI api = impls.findBest(AccessibilityCLIAPI.class);

        if (api == null)
        {
            return;
        }

        try
        {
            // processCLICommand() returns false if the command is not
            // recognized
            if (!api.processCLICommand(commandLine))
            {
                // The unrecognized-command text is formatted with the full command line, leading
                // slash included, as its argument.
                publisher.sendCommandErrorMessage(i18n.getString(
                        StringsProperties.ACTIVITYBEAN_COMMANDUNRECOGNIZED, new Object[]{commandLine}));
            }
        }
        catch (AccessibilityCLIException ex)
        {
            // The exception's own display text is used when present; otherwise a generic error
            // naming the command is sent.
            String dmsg = ex.getDisplayMessage();
            if (dmsg == null)
            {
                dmsg = i18n.getString(StringsProperties.ACTIVITYBEAN_COMMANDERROR, new Object[]{commandLine});
            }
            publisher.sendCommandErrorMessage(dmsg);
        }
    }

    /**
     * A UI delegate for the split pane whose divider is painted as white
     * space with a gray line along its top edge.
     */
    private static class SplitterUI extends BasicSplitPaneUI
    {
        /** {@inheritDoc} */
        @Override
        public BasicSplitPaneDivider createDefaultDivider()
        {
            // Fills every row but the top one white and draws the gray line on row 0, so a 6-pixel
            // divider shows five white rows under one gray one.
            return new BasicSplitPaneDivider(this)
            {
                /** {@inheritDoc} */
                @Override
                public void paint(Graphics g)
                {
                    Dimension s = getSize();
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 1, s.width, s.height - 1);
                    g.setColor(Color.GRAY);
                    g.drawLine(0, 0, s.width, 0);
                }
            };
        }
    }

    /**
     * A menu item that enables or disables activity from one module.
     */
    private class ModuleItem extends CCheckBoxMenuItem implements ActionListener
    {
        /**
         * Compared with the module names in disabledModules events in configurationChanged to keep
         * the check mark in step with the config.
         */
        String moduleName;

        /**
         * Creates a <code>ModuleItem</code> object.
         *
         * @param moduleDisplayName the text of the item
         * @param moduleName the name of the module
         * @param moduleIcon the icon of the item
         */

        public ModuleItem(String moduleDisplayName, String moduleName, Icon moduleIcon)
        {
            super(moduleDisplayName, moduleIcon);
            this.moduleName = moduleName;
            // The item is its own listener, so each click writes straight to the config.
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e)
        {
            ActivityTypeConfig config = configProvider.get();
            // Called after the click has already toggled the check state, so isSelected gives the
            // new value.
            config.setModuleEnabled(moduleName, isSelected());
        }

    }

    /**
     * A menu item that sets a particular activity volume.
     */
    private class VolumeItem
        extends CCheckBoxMenuItem
        implements ActionListener
    {
        /** The minimum volume this item selects. */
        private int volume;

        /**
         * Creates a <code>VolumeItem</code> object.
         *
         * @param text the text of the item
         * @param volume the minimum volume to select
         */

        public VolumeItem(String text, int volume)
        {
            super(text);
            // One of 1, 4 or 7 as built in initializeUI.
            this.volume = volume;
            addActionListener(this);
        }

        /** {@inheritDoc} */

        public void actionPerformed(ActionEvent e)
        {
            ActivityTypeConfig config = configProvider.get();
            // Sets the threshold; the config's change event then lets configurationChanged select
            // the item whose range holds it.
            config.setMinimumVolume(volume);
        }
    }
}
