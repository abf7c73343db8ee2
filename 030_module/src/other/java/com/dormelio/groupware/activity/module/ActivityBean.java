/*
 * Builds and runs the Swing panel that shows activity messages as an HTML feed, with a toolbar of
 * filter, audio-alert and option menus and a hidden command line below a split pane. Messages
 * arrive from ActivityDisplayStateModel through a data listener, are turned into HTML by
 * appendMessage and inserted at the end of the editor pane's document, and can raise an alert
 * notification through the FeatureBroker. Menu items write to ActivityTypeConfig, and a property
 * listener on that config writes back into the menu items, so the config stays the single source
 * of the options shown. Guice builds the UI in the constructor and then supplies the logger,
 * publisher, providers and Imps through the @Inject methods. Session time state, the last
 * timestamp and the last alert time are shared between appendMessage and clear.
 */
package com.dormelio.groupware.activity.module;

import com.dormelio.classroom.client.messaging.Message;
import com.dormelio.classroom.client.messaging.MessageListener;
import com.dormelio.classroom.client.messaging.MessagePublisherMetadata;
import com.dormelio.classroom.client.messaging.MessageRouter;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.activity.ActivityDebug;
import com.dormelio.groupware.activity.module.listener.ActivityDataListener;
import com.dormelio.groupware.activity.module.model.ActivityDisplayStateModel;
import com.dormelio.groupware.activity.module.model.ActivityTypeConfig;
import com.dormelio.groupware.imps.AccessibilityCLIAPI;
import com.dormelio.groupware.imps.AccessibilityCLIException;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.gui.component.AccessibleToolBar;
import com.dormelio.gui.component.CMenuButton;
import com.dormelio.gui.component.CToolBarToggleButton;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.StringUtils;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.log.LogSupport;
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
import java.util.Locale;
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
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.TextAction;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * The Activity Module's UI.
 */
@Singleton
public class ActivityBean extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Suffix appended to the host module's prefix to form the preference key for the font size
	 * delta.
	 */
	private static final String FONT_SIZE_DELTA_PREF = ".fontSizeDelta";

	/**
	 * Notification path announced at the end of initializeUI and sent when a visible message
	 * raises an alert.
	 */
	private static final String EVENT_NOTICE = "/activity/notice/event";
	private static final String ALL_ALERTS_PATH = "/activity/notice/enableAllEvents";
	private static final String BASIC_ALERTS_PATH = "/activity/notice/enableBasicEvents";
	/**
	 * Path of the enumerated feature whose value is one of the three alert-set constants below.
	 */
	private static final String ENABLED_ALERT_SET = "/activity/enabledAlertSet";
	/**
	 * Values of the enabledAlerts feature; applyAlertSet maps each one to the menu item it
	 * selects.
	 */
	private static final int CUSTOM_ENABLED = 0;
	private static final int BASIC_ENABLED = 1;
	private static final int ALL_ENABLED = 2;

	private ActivityDisplayStateModel model;
	private Logger log;
	private SwingRunner swRunner;
	private ActivityPublisher publisher;
	/**
	 * Height of the command area measured from the bottom of the split pane, kept while the field
	 * is hidden so reopening restores it.
	 */
	private int lastSplitLocation;
	/**
	 * Wall-clock millis of the last visible message, used to throttle alert notifications to one
	 * per 500 ms burst.
	 */
	private long lastSound;
	/**
	 * When false, the command field hides itself after a command is processed by Enter.
	 */
	private boolean commandFieldShownPermanently;

	/**
	 * Timestamp formatter formats the time appropriate for current locale. 
	 */
	private DateFormat timestampFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

	/**
	 * The current value of SessionTime. Time for messages is derived from their SessionTime offset by this value. If
	 * zero, no value has been determined yet, if less than zero, display system time instead of adjusted SessionTime
	 * value.
	 */
	private volatile long sessionTimeBase = 0;
	/**
	 * Time stamp for most recently posted activity. A new timestamp will be shown in the activity display at most
	 * once every 5 minutes.
	 */
	private volatile Date lastTimestamp = null;

	/** Base font size from loaded stylesheet */
	private volatile int baseFontSize;

	/** Current difference between base font size and display size */
	private volatile int fontSizeDelta = 0;

	private FeatureBroker broker;
	private EnumeratedFeature<Integer> enabledAlerts;

	private I18n i18n = I18n.create(this);

	private CToolBarToggleButton commandButton;
	private CCheckBoxMenuItem allAlertsItem;
	private CCheckBoxMenuItem standardAlertsItem;
	private CCheckBoxMenuItem customAlertsItem;
	private CMenuButton filterButton;
	private CMenuButton audioAlertsButton;
	private CMenuButton optionButton;
	private CMenuItem notificationsItem;
	private CMenuItem myMessagesItem;
	private CCheckBoxMenuItem allMessagesItem;
	private CCheckBoxMenuItem normalMessagesItem;
	private CCheckBoxMenuItem importantMessagesItem;
	private CMenuItem timesItem;

	private JSplitPane split;
	private JEditorPane messageField;
	private JPopupMenu popupMenu;
	private JTextArea commandField;
	/**
	 * Caret mark before the latest caret update; used to restore the caret if moving it past a
	 * line break fails.
	 */
	private int oldCaretPosition = -1;
	private int currentCaretPosition = -1;
	/**
	 * True when the most recent key pressed in the message pane was a right arrow, so caret
	 * skipping moves forward instead of back.
	 */
	private boolean rightArrowLast = false;

	private Provider<ActivityTypeConfig> configProvider;
	private Imps impls;
	private ClientProvider clientProvider;

	/**
	 * The Singleton constructor.
	 */
	@Inject
	public ActivityBean(ActivityDisplayStateModel model, FeatureBroker broker, SwingRunner sr)
	{
		// The fields set by the @Inject methods below are still null here, because Guice calls
		// those methods after the constructor, so initializeUI only touches them inside listeners
		// that run later.
		this.model = model;
		this.broker = broker;
		this.swRunner = sr;

		initializeUI();
		registerAgainstModel();
	}

	@Inject
	public void initLogger(Logger logger)
	{
		this.log = logger;
	}

	@Inject
	public void initActivityPublisher(ActivityPublisher pub)
	{
		this.publisher = pub;
	}

	@Inject
	public void initClientProvider(ClientProvider prov)
	{
		this.clientProvider = prov;
	}

	@Inject
	public void initTypeConfigAndMessageRouter(Provider<ActivityTypeConfig> cp, MessageRouter router)
	{
		// The provider is queried each time the config is needed rather than holding one instance.
		this.configProvider = cp;

		// Listen to the message router so we'll be notified
		// whenever a new publisher is added or an existing publisher changes
		router.registerListener(new MessageListener() {
			@Override
			public void receiveMessage(Message message)
			{	// we do not receive messages
			}

			@Override
			public void newPublisherAvailable(MessagePublisherMetadata publisherInfo)
			{
				// Called for every new or changed publisher; the receiving side of the listener is
				// left empty because this bean only needs the filter menu entries.
				handleNewPublisherInfo(publisherInfo);
			}

		});
	}

	@Inject
	public void initImpls(Imps i)
	{
		this.impls = i;
	}

	/**
	 * Update the filter button with the new publisher
	 * @param publisherInfo new publisher
	 */
	private void handleNewPublisherInfo(MessagePublisherMetadata publisherInfo)
	{
		// The item is built on the calling thread with its initial selection taken from the
		// config, and only the menu insertion is handed to the Swing thread.
		String modName = publisherInfo.getModuleName();
		final ModuleItem mi = new ModuleItem(publisherInfo.getModuleDisplayName(),
				modName, publisherInfo.getPublisherIcon());
		ActivityTypeConfig config = configProvider.get();
		mi.setSelected(config.isModuleEnabled(modName));
		swRunner.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				// Assume we have to insert the module into the proper position
				// based on lexographic ordering
				Component[] comps = filterButton.getMenuComponents();
				// Inserts before the first existing entry whose text sorts after the new one; for
				// entries "Chat" and "Poll" a new "Notes" goes at index 1. Each menu component is
				// cast to ModuleItem, so the filter menu is expected to hold only module items.
				for (int i = 0; i < comps.length; i++)
				{
					final ModuleItem mit = (ModuleItem)comps[i];
					if (mit.getText().compareTo(mi.getText()) > 0)
					{
						filterButton.add(mi, i);
						return;
					}
				}
				// fall through, the module sorts last
				filterButton.add(mi);
			}
		});
	}

	@Override
	public void addNotify()
	{
		super.addNotify();

		// Registers the config listener and then copies the current config into the menu items,
		// because the items were created with default texts before the config was reachable.
		ActivityTypeConfig config = configProvider.get();
		config.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent e)
			{
				configurationChanged(e);
			}

		});

		// Update the menu items to match the current configuration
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

		// Volume thresholds mirror the VolumeItem values 1, 4 and 7: a volume of 5 is below 7 but
		// not below 4, so the normal item is selected.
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

	/**
	 * @param e the configuration property change
	 */
	private void configurationChanged(PropertyChangeEvent e)
	{
		// Synchronize the UI to match the new configuration
		String prop = e.getPropertyName();
		// Each branch mirrors one config property into its menu item so that changes made
		// anywhere, not just through these menus, show up here.
		if (prop == "minimumVolume")
		{
			int vol = (Integer)e.getNewValue();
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
			// For this property the new value names a module that became disabled and the old
			// value a module that became enabled; either may be null, and each is matched against
			// the filter items by module name.
			String disabledModule = (String)e.getNewValue();
			if (disabledModule != null)
			{
				// Toggle off the module selection
				for (Component comp : filterButton.getMenuComponents())
				{
					if (comp instanceof ModuleItem)
					{
						if (((ModuleItem)comp).moduleName.equals(disabledModule))
						{
							((ModuleItem)comp).setSelected(false);
						}
					}
				}
			}
			String enabledModule = (String)e.getOldValue();
			if (enabledModule != null)
			{
				// Toggle on the module selection
				for (Component comp : filterButton.getMenuComponents())
				{
					if (comp instanceof ModuleItem)
					{
						if (((ModuleItem)comp).moduleName.equals(enabledModule))
						{
							((ModuleItem)comp).setSelected(true);
						}
					}
				}
			}
		}
		else if (prop == "myMessagesEnabled")
		{
			// The item text offers the opposite action: when the setting is on, the item reads as
			// the hide choice.
			if (((Boolean)e.getNewValue()).booleanValue())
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
			if (((Boolean)e.getNewValue()).booleanValue())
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
			if (((Boolean)e.getNewValue()).booleanValue())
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
	 * Create and layout the GUI components.
	 */
	private void initializeUI()
	{
		// Bound before anything else so the accelerator works as soon as the panel sits in a
		// focused window.
		registerHideAction();

		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(500, 350));

		AccessibleToolBar tb = new AccessibleToolBar();
		// The toolbar and the message pane both map the plain slash key, so typing slash with
		// focus in either opens the command field prefilled with "/".
		mapCommandKey(tb);
		tb.setFloatable(false);
		tb.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
				tb.getBorder()));
		add(tb, BorderLayout.NORTH);

		// Starts selected, but setCommandFieldVisible(false) at the end of initializeUI deselects
		// it and hides the field.
		commandButton = new CToolBarToggleButton(i18n.getIcon(StringsProperties.ACTIVITYBEAN_COMMANDICON));
		commandButton.setToolTipText(i18n.getString(StringsProperties.ACTIVITYBEAN_COMMANDTIP));
		commandButton.setSelected(true);
		commandButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setCommandFieldVisible(commandButton.isSelected());
			}
		});
		tb.add(commandButton);

		tb.add(Box.createHorizontalGlue());

		audioAlertsButton = new CMenuButton(i18n.getIcon(StringsProperties.ACTIVITYBEAN_AUDIOALERTSICON));
		audioAlertsButton.setToolTipText(i18n.getString(StringsProperties.ACTIVITYBEAN_AUDIOALERTSTIP));
		tb.add(audioAlertsButton);

		ButtonGroup grp = new ButtonGroup();
		allAlertsItem = new CCheckBoxMenuItem(i18n.getString(StringsProperties.ACTIVITYBEAN_ALLAUDIOALERTSITEM));
		allAlertsItem.setSelected(true);
		allAlertsItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Reapplies the current feature value to the menu group before announcing the
				// user's choice on the all-alerts path.
				applyAlertSet();

				broker.sendNotification(this, ALL_ALERTS_PATH, "",
						clientProvider.get().getSessionTime());
			}
		});
		grp.add(allAlertsItem);
		audioAlertsButton.add(allAlertsItem);

		standardAlertsItem = new CCheckBoxMenuItem(i18n.getString(StringsProperties.ACTIVITYBEAN_STANDARDAUDIOALERTSITEM));
		standardAlertsItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				applyAlertSet();

				broker.sendNotification(this, BASIC_ALERTS_PATH, "",
						clientProvider.get().getSessionTime());
			}
		});
		grp.add(standardAlertsItem);
		audioAlertsButton.add(standardAlertsItem);

		customAlertsItem = new CCheckBoxMenuItem(i18n.getString(StringsProperties.ACTIVITYBEAN_CUSTOMAUDIOALERTSITEM));
		// The custom item cannot be chosen from the menu; it only becomes selected when the
		// enabledAlerts feature holds CUSTOM_ENABLED.
		customAlertsItem.setEnabled(false);
		grp.add(customAlertsItem);
		audioAlertsButton.add(customAlertsItem);

		// Set up the feature to track the alerted event state
		enabledAlerts = broker.createEnumeratedFeature(this, ENABLED_ALERT_SET, Integer.class, true,
				ALL_ENABLED, new Integer[] {
					CUSTOM_ENABLED, BASIC_ENABLED, ALL_ENABLED
				}, "EnabledAlerts", null);
		enabledAlerts.addValueChangeListener(new MetaDataListener() {

			public void metaDataChanged(MetaDataEvent e)
			{
				applyAlertSet();
			}

		});
		broker.addFeature(enabledAlerts);

		filterButton = new CMenuButton(i18n.getIcon(StringsProperties.ACTIVITYBEAN_FILTERICON));
		filterButton.setToolTipText(i18n.getString(StringsProperties.ACTIVITYBEAN_FILTERTIP));
		tb.add(filterButton);

		optionButton = new CMenuButton(i18n.getIcon(StringsProperties.ACTIVITYBEAN_OPTIONSICON));
		optionButton.setToolTipText(i18n.getString(StringsProperties.ACTIVITYBEAN_OPTIONSTIP));
		tb.add(optionButton);

		notificationsItem = new CMenuItem(i18n.getString(StringsProperties.ACTIVITYBEAN_SHOWNOTIFICATIONSITEM));
		notificationsItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ActivityTypeConfig config = configProvider.get();
				config.setNotificationsEnabled(!config.isNotificationsEnabled());
			}
		});
		optionButton.add(notificationsItem);

		myMessagesItem = new CMenuItem(i18n.getString(StringsProperties.ACTIVITYBEAN_SHOWMYEVENTSITEM));
		myMessagesItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ActivityTypeConfig config = configProvider.get();
				config.setMyMessagesEnabled(!config.isMyMessagesEnabled());
			}
		});
		optionButton.add(myMessagesItem);

		optionButton.addSeparator();
		// A separate button group makes the three volume items mutually exclusive without
		// affecting the alert items.
		grp = new ButtonGroup();
		// ALL sets the minimum volume to 1 (so all events)
		allMessagesItem = new VolumeItem(i18n.getString(StringsProperties.ACTIVITYBEAN_ALLEVENTSITEM), 1);
		grp.add(allMessagesItem);
		optionButton.add(allMessagesItem);

		// NORMAL sets the minimum volume to 4
		normalMessagesItem = new VolumeItem(i18n.getString(StringsProperties.ACTIVITYBEAN_NORMALEVENTSITEM), 4);
		grp.add(normalMessagesItem);
		optionButton.add(normalMessagesItem);

		importantMessagesItem = new VolumeItem(i18n.getString(StringsProperties.ACTIVITYBEAN_IMPORTANTEVENTSITEM), 7);
		grp.add(importantMessagesItem);
		optionButton.add(importantMessagesItem);

		optionButton.addSeparator();
		timesItem = new CMenuItem(i18n.getString(StringsProperties.ACTIVITYBEAN_SHOWTIMESITEM));
		timesItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ActivityTypeConfig config = configProvider.get();
				config.setTimestampsDisplayed(!config.isTimestampsDisplayed());
			}
		});
		optionButton.add(timesItem);

		// Installing SplitterUI after super.updateUI keeps the custom divider even when the look
		// and feel is changed.
		split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true)
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void updateUI()
			{
				super.updateUI();
				setUI(new SplitterUI());
			}
		};
		split.setBorder(BorderFactory.createEmptyBorder());
		split.setDividerSize(6);
		// A resize weight of 1 gives all extra height to the message pane, so the command area
		// keeps its size when the panel grows.
		split.setResizeWeight(1);
		add(split, BorderLayout.CENTER);

		messageField = new CJEditorPane("text/html", null);
		messageField.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e)
			{
				handlePopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				handlePopup(e);
			}

			private void handlePopup(MouseEvent e)
			{
				// Checked on both press and release because platforms differ in which event is the
				// popup trigger.
				if (e.isPopupTrigger())
				{
					popupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}

		});

		mapCommandKey(messageField);

		popupMenu = new JPopupMenu();
		JMenuItem mi = new JMenuItem(i18n.getString(StringsProperties.ACTIVITYBEAN_MAKETEXTBIGGERITEM));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The size menu items only change fontSizeDelta; applyFontSizeDelta turns it into
				// a body font-size rule.
				fontSizeDelta++;
				applyFontSizeDelta();
			}
		});
		popupMenu.add(mi);

		mi = new JMenuItem(i18n.getString(StringsProperties.ACTIVITYBEAN_MAKETEXTSMALLERITEM));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				fontSizeDelta--;
				applyFontSizeDelta();
			}
		});
		popupMenu.add(mi);

		mi = new JMenuItem(i18n.getString(StringsProperties.ACTIVITYBEAN_DEFAULTSIZEITEM));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				fontSizeDelta = 0;
				applyFontSizeDelta();
			}
		});
		popupMenu.add(mi);

		messageField.addCaretListener(new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent e)
			{
				handleCaretUpdate(e);
			}
		});
		messageField.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e)
			{
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
			}

			@Override
			public void keyPressed(KeyEvent e)
			{
				// Only key presses are tracked, so a mouse click leaves the last arrow direction
				// in place for the caret-skipping logic.
				rightArrowLast = (e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_KP_RIGHT);
			}
		});
		messageField.setMargin(new Insets(0, 0, 0, 0));
		messageField.setEditable(false);
		// Binds the menu-shortcut T keystroke to the action name "none" so the editor pane
		// performs nothing for it.
		messageField.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "none");

		JScrollPane sp = new JScrollPane(messageField, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setBorder(BorderFactory.createEmptyBorder());
		split.setTopComponent(sp);

		// The command field is an anonymous JTextArea that rebuilds its keymap and font in
		// updateUI, so the Enter and Escape bindings survive look-and-feel changes.
		commandField = new JTextArea()
		{
			private static final long serialVersionUID = 1L;
			private Image icon;

			@Override
			public void updateUI()
			{
				super.updateUI();
				setFont(UIManager.getFont("EditorPane.font"));
				// A child keymap of the current one is created so that only Enter and Escape are
				// overridden and all other editing keys keep their bindings.
				Keymap kmap = JTextComponent.addKeymap(null, getKeymap());
				kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
						new TextAction("process-command-action")
						{

							private static final long serialVersionUID = 1L;

							@Override
							public void actionPerformed(ActionEvent e)
							{
								String cmd = getText();
								// Text that does not start with "/" is left in the field and Enter
								// does nothing with it.
								if (cmd.startsWith("/"))
								{
									handleCommand(cmd);
									setText("");
									if (!commandFieldShownPermanently)
									{
										setCommandFieldVisible(false);
									}
								}
							}
						});
				kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
						new TextAction("cancel-command-action")
						{

							private static final long serialVersionUID = 1L;

							@Override
							public void actionPerformed(ActionEvent e)
							{
								setCommandFieldVisible(false);
							}
						});
				setKeymap(kmap);
			}

			@Override
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				// The 13 by 13 prompt image is drawn once and cached; the 24 pixel left margin set
				// below leaves room for it at x = 6.
				if (icon == null)
				{
					icon = new BufferedImage(13, 13, BufferedImage.TYPE_INT_ARGB);

					Graphics2D g2 = (Graphics2D)icon.getGraphics();
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

					int size = 13;
					g2.setColor(new Color(0xdb, 0xdb, 0xdb));
					g2.fillOval(0, 0, size, size);

					g2.setColor(Color.WHITE);
					g2.setFont(new Font("Helvetica", Font.BOLD, 13));
					FontMetrics fm = g2.getFontMetrics();
					String text = ">";
					// Centers the glyph: x is half the spare width, and y places the baseline so
					// the ascent plus descent sits in the middle of the 13 pixel circle.
					g2.drawString(text, (size - fm.stringWidth(text) + 1) / 2,
							size - ((size - fm.getAscent() - fm.getDescent() + 1) / 2) - fm.getDescent());
					g2.dispose();
				}
				g.drawImage(icon, 6, 2, this);
			}
		};
		commandField.setLineWrap(true);
		commandField.setWrapStyleWord(true);
		commandField.setMargin(new Insets(0, 24, 0, 4));

		// A 36 pixel preferred and minimum height give the command area one usable line;
		// setCommandFieldVisible adds the 6 pixel divider to this when no earlier size is known.
		commandField.setPreferredSize(new Dimension(1, 36));
		commandField.setMinimumSize(new Dimension(1, 36));
		// Passing null makes both traversal key sets inherited from the ancestors instead of the
		// text area's own settings.
		commandField.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		commandField.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		split.setBottomComponent(commandField);

		try
		{
			// The bundled stylesheet is resolved relative to this class; if it cannot be read, the
			// pane keeps its default styles and baseFontSize stays 0.
			loadStyleSheet(getClass().getResource("css/default.css"));
		}
		catch (IOException ex)
		{
			//ignore
		}

		setCommandFieldVisible(false);
		broker.announceNotification(this, EVENT_NOTICE);
	}

	/**
	 * Update the UI to match the active alert set
	 */
	private void applyAlertSet()
	{
		// Values other than the three constants select nothing and leave the menu as it was.
		switch (((Integer)(enabledAlerts.getValue())).intValue())
		{
			case CUSTOM_ENABLED:
				customAlertsItem.setSelected(true);
				break;
			case BASIC_ENABLED:
				standardAlertsItem.setSelected(true);
				break;
			case ALL_ENABLED:
				allAlertsItem.setSelected(true);
				break;
		}
	}

	private void mapCommandKey(JComponent comp)
	{
		final String actionKey = "enter-command-action";
		// The binding applies when focus is anywhere inside the given component, not only when the
		// component itself has focus.
		comp.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, 0), actionKey);
		comp.getActionMap().put(actionKey, new TextAction(actionKey)
		{

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Opens the field non-permanently with "/" as input, so it closes again after the
				// command runs.
				setCommandFieldVisible(true, false, "/");
			}
		});
	}

	private void registerHideAction()
	{
		final String hideWindowAction = "hide-activity-window";
		// Uses the menu-shortcut slash accelerator, which differs from the plain slash mapped by
		// mapCommandKey, and hides the display through the model.
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(showActivityAccelerator, hideWindowAction);
		getActionMap().put(hideWindowAction, new AbstractAction(hideWindowAction)
		{

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				model.setVisible(false);
			}
		});
	}

	/**
	 * Monitor movement of the caret so it skips over line breaks in the display.
	 * 
	 * @param event Caret update event provided by Swing.
	 */
	private void handleCaretUpdate(CaretEvent event)
	{
		// Skips the caret over newline characters: when the mark lands on a "\n", the caret is
		// moved one place forward if the last key was a right arrow and one place back otherwise.
		final Document doc = messageField.getDocument();
		oldCaretPosition = currentCaretPosition;
		currentCaretPosition = event.getMark();
		try
		{
			// If one character cannot be read at the mark, the BadLocationException is caught
			// below and only a message is logged.
			final String text = doc.getText(currentCaretPosition, 1);
			if (text.equals("\n"))
			{
				final int newCaretPosition = rightArrowLast ? currentCaretPosition + 1 : currentCaretPosition - 1;
				// The move is scheduled rather than done inline, because it changes the caret
				// while a caret event is being handled.
				swRunner.invokeOnEventThread(new Runnable() {

					@Override
					public void run()
					{
						int newPos = newCaretPosition;
						// Clamps the target into 0 to length minus 1; with a 10 character
						// document, a forward move to 10 becomes 9.
						if (newPos >= doc.getLength())
						{
							newPos = doc.getLength() - 1;
						}
						if (newPos < 0)
						{
							newPos = 0;
						}
						try
						{
							messageField.moveCaretPosition(newPos);
						}
						catch (IllegalArgumentException e)
						{
							if (ActivityDebug.ERROR.show())
							{
								log.error(this, "handleCaretUpdate", "Problems moving caret position: " + e.getMessage());
							}
							// Fall back to a known good state
							currentCaretPosition = oldCaretPosition;
							if (oldCaretPosition >= 0 && oldCaretPosition < doc.getLength())
							{
								try
								{
									messageField.moveCaretPosition(oldCaretPosition);
								}
								catch (IllegalArgumentException ignored)
								{
									// ignore
								}
							}
						}
					}
				});
			}
		}
		catch (BadLocationException e)
		{
			log.message("unable to determine character at cursor position.");
		}
	}

	/**
	 * Create the listener for reading activity data from the model.
	 */
	private void registerAgainstModel()
	{
		// The data listener is the only path by which messages reach the display, and a clear from
		// the model resets the display state as well as the document.
		model.addDataListener(new ActivityDataListener() {
			@Override
			public void newMessageAvailable(int idx)
			{
				handleNewMessage(idx);
			}

			@Override
			public void clearMessages()
			{
				clear();
			}
		});
	}

	/**
	 * Save fontSizeDelta.
	 * 
	 * @param prefix the prefix the host module uses when this instance is parsing preferences
	 * @param preferences the Preferences object that contains all basic setting values
	 */
	public void savePreferences(String prefix, Preferences preferences)
	{
		// A zero delta removes the stored setting instead of writing 0, so loadPreferences falls
		// back to its default of 0.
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
	 * Load fontSizeDelta.
	 * 
	 * @param prefix the prefix the host module uses when this instance is parsing preferences
	 * @param preferences the Preferences object that contains all basic setting values
	 */
	public void loadPreferences(String prefix, Preferences preferences)
	{
		// A missing setting yields 0, which restores the stylesheet's base size.
		fontSizeDelta = preferences.getIntegerSetting(prefix + FONT_SIZE_DELTA_PREF, 0);
		applyFontSizeDelta();
	}

	/**
	 * Show or hide the text field used for toolbar commands. Used by the tool bar button to toggle visibility.
	 * The field is marked as shown permanently, so it stays visible after a command is processed.
	 * 
	 * @param visible Show or hide the command field.
	 */
	public void setCommandFieldVisible(boolean visible)
	{
		setCommandFieldVisible(visible, true, null);
	}

	// When not shown permanently, the field hides again after a command has been processed
	private void setCommandFieldVisible(boolean visible, boolean permanently, String input)
	{
		// The flag is written on every call, including hides, so the next Enter uses the mode of
		// the most recent show or hide.
		commandFieldShownPermanently = permanently;
		if (visible)
		{
			if (!commandButton.isSelected())
			{
				commandButton.setSelected(true);
			}
			if (!commandField.isVisible())
			{
				// A remembered height below 20 pixels counts as unset and is replaced by the
				// field's minimum height plus the 6 pixel divider: 36 + 6 = 42, so the divider
				// sits 42 pixels above the bottom.
				if (lastSplitLocation < 20)
				{
					lastSplitLocation = commandField.getMinimumSize().height + 6;
				}
				split.setDividerLocation(split.getHeight() - lastSplitLocation);
				split.setDividerSize(6);

				commandField.setVisible(true);
			}
			commandField.requestFocus();
			if (input != null)
			{
				// Input is written only when the current text does not already end with it, so
				// pressing slash while "/" is already in the field does not reset it.
				if (!commandField.getText().endsWith(input))
				{
					commandField.setText(input);
				}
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
				// Records the command area's height before hiding it, then removes the divider and
				// pushes it to the bottom so the message pane fills the panel.
				lastSplitLocation = split.getHeight() - split.getDividerLocation();
				commandField.setVisible(false);
				split.setDividerSize(0);
				split.setDividerLocation(1.0);
			}
			commandField.setText("");
		}
	}

	/**
	 * Load an external CSS style sheet reference to bootstrap the display.
	 * 
	 * @param cssURL Location of the stylesheet to parse.
	 * @throws IOException File could not be accessed for some reason.
	 */
	public void loadStyleSheet(URL cssURL) throws IOException
	{
		// Read the CSS file, resolving relative URL's along the way
		String base = cssURL.toString();
		// The base keeps everything up to and including the last "/", so relative url() references
		// resolve against the stylesheet's folder.
		int pos = base.lastIndexOf("/");
		if (pos != -1)
		{
			base = base.substring(0, pos + 1);
		}
		String css = "";
		StringBuilder b = new StringBuilder();
		Reader r = new InputStreamReader(cssURL.openStream());
		char[] buf = new char[1024];
		int charsRead;
		while ((charsRead = r.read(buf)) != -1)
		{
			b.append(buf, 0, charsRead);
		}
		r.close();
		css = b.toString();

		// replace URL references
		css = css.replaceAll("url\\((.*)\\)", "url\\(" + base + "$1\\)");

		// adjust the base style to match the user's chosen font
		Font f = UIManager.getFont("EditorPane.font");
		StyleSheet ss = ((HTMLDocument)messageField.getDocument()).getStyleSheet();
		// Sets the body font to eleven twelfths of the editor font before the CSS is loaded, so
		// rules in the stylesheet override it; a 12 pt editor font gives (12 * 11) / 12 = 11 pt
		// and 13 pt gives 143 / 12 = 11 pt.
		ss.addRule("body { font: " + ((f.getSize() * 11) / 12) + "pt \"" + f.getFamily() + "\"; }");

		// read in the CSS
		r = new StringReader(css);
		ss.loadRules(r, null);
		r.close();

		// Try to get the background color out of the stylesheet
		Pattern p = Pattern.compile("body[ \\t\\r\\n]*\\{[ \\t\\r\\n]*background-color:"
				+ "[ \\t]*((#[0-9A-Fa-f]{6})|(aqua)|(black)|(blue)|(fuchsia)|(navy)|(olive)|(purple)|(red)|(gray)|(green)|(lime)|(maroon)|(silver)|(teal)|(white)|(yellow))\\b");
		Matcher m = p.matcher(css);
		if (m.find())
		{
			Color c = ss.stringToColor(m.group(1));
			if (c != null)
			{
				messageField.setBackground(c);
			}
		}

		// Determine the base font size from the CSS
		baseFontSize = (f.getSize() * 11) / 12;
		Style s = ss.getRule("body");
		if (s != null)
		{
			Object size = s.getAttribute(StyleConstants.FontSize);
			if (size instanceof Integer)
			{
				baseFontSize = ((Integer)size).intValue();
			}
		}
	}

	/**
	 * Apply the new font size change to the body of the document.
	 */
	private void applyFontSizeDelta()
	{
		// edit the body style to change the font size
		StyleSheet ss = ((HTMLDocument)messageField.getDocument()).getStyleSheet();
		// Adds a body rule with the summed size; for a base of 11 and a delta of 2 the body
		// becomes 13 pt, and a negative delta shrinks it the same way.
		ss.addRule("body { font-size: " + (baseFontSize + fontSizeDelta) + "pt; }");
	}

	/**
	 * Receives ActivityDataEvent from the model
	 * 
	 * @param index the Index of the Message reflected by this event.
	 */
	private void handleNewMessage(int index)
	{
		appendMessage(model.getMessageAtIndex(index));
	}

	/**
	 * Display has been asked to remove all content. This is equivelant to asking for a new page in an html display.
	 */
	private void clear()
	{
		// Resetting these makes the next message look up the session time base again, print a
		// fresh timestamp and be allowed to raise an alert.
		sessionTimeBase = 0;
		lastTimestamp = null;
		lastSound = 0L;
		try
		{
			Document doc = messageField.getDocument();
			doc.remove(0, doc.getLength());
		}
		catch (BadLocationException ex)
		{
		}
	}

	/**
	 * Format the current activity, and append to the current HTML document.
	 * 
	 * @param message ActivityMessage to be formatted for display.
	 */
	private void appendMessage(ActivityMessage message)
	{
		if (ActivityDebug.NOTIFY.show())
		{
			log.log("New message: [" + message.getDisplayName() + "] " + message.getTextDescription() + "\n");
		}

		// A zero base means undetermined: with no SessionTimeAPI the base becomes Long.MIN_VALUE
		// so system time is used, and with an API whose time is not yet valid it stays 0 and the
		// lookup is repeated on the next message.
		if (sessionTimeBase == 0)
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
				sessionTimeBase = Long.MIN_VALUE;
			}
		}

		Calendar ts = null;
		// No timestamp is produced while the base is still 0, even if timestamps are enabled.
		if (configProvider.get().isTimestampsDisplayed() && sessionTimeBase != 0)
		{
			// work out the timestamp to use for the message
			ts = Calendar.getInstance();
			if (sessionTimeBase < 0)
			{
				ts.setTime(new Date(message.getSystemTimeOfMessageMillis()));
			}
			else
			{
				long when = sessionTimeBase + message.getSessionTimeOfMessageMillis();
				Date stamp = new Date(when);
				ts.setTime(stamp);
			}

			// A new timestamp is shown only when the message time is later than the last shown
			// timestamp plus 5 minutes, and the shown time is rounded down to a 5 minute block:
			// after 10:05 was shown, a message at 10:09 gets none, while one at 10:11 shows 10:10.
			if (lastTimestamp != null)
			{
				Calendar next = Calendar.getInstance();
				next.setTime(lastTimestamp);
				next.add(Calendar.MINUTE, 5);
				if (ts.after(next))
				{
					// round down to nearest 5 minute block
					int min = ts.get(Calendar.MINUTE);
					min = (min / 5) * 5;
					ts.set(Calendar.MINUTE, min);
					ts.set(Calendar.SECOND, 0);
					lastTimestamp = ts.getTime();
				}
				else
				{
					// not after next, so no need to show timestamps
					ts = null;
				}
			}
			else
			{
				// round down to nearest 5 minute block
				int min = ts.get(Calendar.MINUTE);
				min = (min / 5) * 5;
				ts.set(Calendar.MINUTE, min);
				ts.set(Calendar.SECOND, 0);
				lastTimestamp = ts.getTime();
			}
		}

		try
		{
			HTMLDocument doc = (HTMLDocument)messageField.getDocument();

			// if a new timestamp is due, insert it into the document
			if (ts != null)
			{
				String html = "<div class=\"timestamp\">" + timestampFormat.format(ts.getTime()) + "</div>";
				int pos = doc.getLength();
				// New HTML goes after the paragraph element at the end of the document, so the
				// timestamp lands before the event inserted next.
				Element e = doc.getParagraphElement(pos);
				doc.insertAfterEnd(e, html);
			}

			// create the event information for the new event
			StringBuilder html = new StringBuilder();

			// Messages with volume 11 use the notification classes on both the outer div and the
			// text paragraph; otherwise a header gives the outer div the message class.
			final boolean notification = (message.getVolume() == 11);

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
			// The inner div's class is the originating module name lowercased in the English
			// locale and made CSS-safe, or "generic" when the message has no module name.
			String clss = message.getOrigModuleName();
			if (clss != null)
			{
				html.append(normalizeCSSName(clss.toLowerCase(Locale.ENGLISH)));
			}
			else
			{
				html.append("generic");
			}
			html.append("\">");

			// Header and text are HTML-escaped before insertion, and a null result skips the
			// paragraph.
			String hdr = StringUtils.htmlEscape(message.getHeader());
			if (hdr != null)
			{
				html.append("<p class=\"header\">");
				html.append(hdr);
				html.append("</p>");
			}

			String text = StringUtils.htmlEscape(message.getTextDescription());
			if (text != null)
			{
				// The text paragraph gets the notification class, the class for the user's own
				// messages, or the plain text class, in that order of precedence.
				html.append("<p class=\"text");
				if (notification)
				{
					html.append("-notification");
				}
				else if (message.isFromMe())
				{
					html.append("-me");
				}
				html.append("\">");
				html.append(text);
				html.append("</p>");
			}

			html.append("</div></div>");

			// insert the html for the new event into the document
			int pos = doc.getLength();
			Element e = doc.getParagraphElement(pos);
			doc.insertAfterEnd(e, html.toString());

			if (ActivityDebug.HTML.show())
			{
				StringWriter w = new StringWriter();
				// With HTML debugging on, the whole document is written out and logged after every
				// insert.
				messageField.getEditorKit().write(w, doc, 0, doc.getLength());
				log.log(w.toString());
			}

			// If the display is visible, do alerts
			if (model.isVisible())
			{
				long now = System.currentTimeMillis();
				// lastSound is updated for every visible message, so alerts fire only when more
				// than 500 ms passed since the previous visible message: messages at 0, 300 and
				// 700 ms after a quiet period raise one alert.
				if (now - lastSound > 500)
				{
					broker.sendNotification(this, EVENT_NOTICE, message.getTextDescription(),
							message.getSessionTimeOfMessageMillis());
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
	 * Normalize the given name for use as a CSS entry.
	 * 
	 * @param name a name
	 * @return <var>name</var> with spaces replaced by '-' and '&' characters removed
	 */
	private static String normalizeCSSName(String name)
	{
		// Spaces become dashes and ampersands are dropped, so "hand raise & poll" becomes
		// "hand-raise--poll".
		return name.replace(' ', '-').replaceAll("&", "");
	}

	/**
	 * Interpret an accessibility cli-command
	 * @param commandLine the command text entered by the user
	 */
	private void handleCommand(String commandLine)
	{
		// The CLI implementation is looked up on every command; when none is registered the
		// command is only logged and no error message is published.
		AccessibilityCLIAPI api = impls.findBest(AccessibilityCLIAPI.class);
		if (api == null)
		{
			LogSupport.message("Accessibility CLI API not Available");
			return;
		}
		try
		{
			// A false result means the command was not recognized and produces an error message
			// that includes the command text.
			if (!api.processCLICommand(commandLine))
			{
				publisher.sendCommandErrorMessage(i18n.getString(StringsProperties.ACTIVITYBEAN_COMMANDUNRECOGNIZED, commandLine));
			}
		}
		catch (AccessibilityCLIException ex)
		{
			// The exception's own display message is preferred, falling back to a generic error
			// text that includes the command.
			String dmsg = ex.getDisplayMessage();
			if (dmsg == null)
			{
				dmsg = i18n.getString(StringsProperties.ACTIVITYBEAN_COMMANDERROR, commandLine);
			}
			publisher.sendCommandErrorMessage(dmsg);
		}
	}

	private static class SplitterUI extends BasicSplitPaneUI
	{
		@Override
		public BasicSplitPaneDivider createDefaultDivider()
		{
			return new BasicSplitPaneDivider(this)
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void paint(Graphics g)
				{
					// Fills the divider white below a one pixel gray line at its top edge.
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
	 * The volume preference choice
	 */
	private class VolumeItem extends CCheckBoxMenuItem implements ActionListener
	{
		private static final long serialVersionUID = 1L;

		private int volume;

		public VolumeItem(String text, int volume)
		{
			super(text);
			this.volume = volume;
			addActionListener(this);
		}

		/**
		 * Selecting the item only writes the threshold into the config; the radio state is then
		 * kept in step by configurationChanged.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			ActivityTypeConfig config = configProvider.get();
			config.setMinimumVolume(volume);
		}
	}

	/**
	 * The module on/off choice
	 */
	private class ModuleItem extends CCheckBoxMenuItem implements ActionListener
	{
		private static final long serialVersionUID = 1L;
		String moduleName;

		public ModuleItem(String moduleDisplayName, String moduleName, Icon moduleIcon)
		{
			super(moduleDisplayName, moduleIcon);
			this.moduleName = moduleName;
			addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			ActivityTypeConfig config = configProvider.get();
			// Writes the checkbox state into the config by module name; configurationChanged
			// reports the change back to the matching items.
			config.setModuleEnabled(moduleName, isSelected());
		}

	}

	/** Keystroke to activate the activity bean */
	public static final KeyStroke showActivityAccelerator = KeyStroke.getKeyStroke(KeyEvent.VK_SLASH,
			Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

}
