/*
 * Connects framework features to a caption window and its panels, placing each feature by its
 * window-area hint. Invisible-area features drive window persistence and enabled state; content
 * features switch the caption panel between read-only display of incoming list messages and
 * editable input sent out through an action feature. Toolbar and options-menu features get Swing
 * adapters, kept in a map so removal can dispose them. Features with no area hint are fired or
 * switched off when the window closes. Injection fills the panels, window, preferences and
 * providers before initializeLocationHandler builds listeners, lays out the window and loads
 * caption colour and font settings.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.caption.CaptionBGToolPanel;
import com.dormelio.classroom.swing.caption.CaptionFGToolPanel;
import com.dormelio.classroom.swing.caption.CaptionPanel;
import com.dormelio.classroom.swing.caption.CaptionPanelControls;
import com.dormelio.classroom.swing.caption.CaptionSourcePanel;
import com.dormelio.classroom.swing.caption.CaptionWindow;
import com.dormelio.classroom.swing.caption.CaptionWindowModel;
import com.dormelio.framework.feature.AbstractFeature;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.ListElementChangeEvent;
import com.dormelio.framework.feature.ListElementChangeListener;
import com.dormelio.framework.feature.ListFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.hints.HintEnum;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.framework.location.ActionFeatureAdapter;
import com.dormelio.framework.location.ActionFeatureAdapterProvider;
import com.dormelio.framework.location.BooleanFeatureAdapter;
import com.dormelio.framework.location.BooleanFeatureAdapterProvider;
import com.dormelio.framework.location.EnumFeatureAdapter;
import com.dormelio.framework.location.EnumFeatureAdapterProvider;
import com.dormelio.framework.location.FeatureAdapter;
import com.dormelio.gui.FontUtils;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

/**
 * The caption window is a passive combination of many features with no logic
 * layer in-between.
 */
public class CaptionWindowLocationHandler extends AbstractSwingLocationHandler
{
    /**
     * The backspace control code (value 8). It is compared byte by byte against UTF-8 text, which
     * is sound because every byte inside a multi-byte UTF-8 sequence is 0x80 or higher, so a byte
     * equal to 8 can only be a real backspace.
     */
    private static final byte BACKSPACE = 0x008;

    public static final String CAPTION_INPUT_FEATURE = "/caption/input";

    public static final String CLOSE_FOR_HINT = "window.closeFor";

    public static final String LOCATION = "window.caption";
	public static final String WINDOW_AREA = "window.area";
	public static final String AREA_TOOLBAR = "toolbar";
	public static final String AREA_OPTIONS_MENU = "optionsMenu";
	public static final String AREA_CONTENT = "content";
    public static final String AREA_INVISIBLE = "invisible";
	public static final String SECTION = "section";

	private static final String ORDER = "order";
    /**
     * Shared fallback passed to the close-for hint lookup; it is never filled.
     */
    private static final Set<String> EMPTY_CLOSE_FOR = new HashSet<String>();

    private static I18n i18n = I18n.create(CaptionWindowLocationHandler.class);

    private ActionFeatureAdapterProvider actionAdapterProvider;
    private BooleanFeatureAdapterProvider booleanAdapterProvider;
    private EnumFeatureAdapterProvider enumAdapterProvider;
    /**
     * Holds the adapter for each toolbar and options-menu feature so that removal can find its
     * component and dispose it. Other feature kinds are never stored here.
     */
    private Map<Feature, FeatureAdapter> adapters = new HashMap<Feature, FeatureAdapter>();
    /**
     * Set only when the caption input action arrives in the content area; outbound caption text is
     * fired through it.
     */
    private ActionFeature captionInputFeature;
    /**
     * The list feature whose added elements are shown as captions; kept so the listener can be
     * detached when input mode takes over.
     */
    private ListFeature<String> captionMessageFeature;
    private CaptionPanel.OutboundCaptionMessageListener outboundCaptionMessageListener;
    private ListElementChangeListener captionMessageListener;

    private Preferences prefs;
    private String prefPrefix; // captioning settings, like size, color, etc.
    private String fontSizePref; // font size setting
    private String fontFamilyPref; // font family setting
    private String bgColorPref; // background color setting
    private String fgColorPref; // font color setting

    private CaptionWindowModel windowModel;
    /**
     * Created lazily on the first close feature; add and remove lock on the set itself.
     */
    private Set<Feature> closeFeatures;
    private CaptionWindow captionWindow;
    private CaptionBGToolPanel bgToolPanel;
    private CaptionFGToolPanel fgToolPanel;
    private CaptionPanel captionPanel;
    private CaptionSourcePanel sourcePanel;
    private CaptionPanelControls panelControls;


    /**
     * Only fills fields; the injected init methods must also run before initializeLocationHandler,
     * which uses the panels, window and preferences they set.
     */
    @Inject
    public CaptionWindowLocationHandler(CaptionWindowModel cwm)
    {
        super();
        // Preference keys share the class name as a prefix. For example, the font size key is
        // "com.dormelio.classroom.swing.location.CaptionWindowLocationHandler.fontsize".
        this.prefPrefix = CaptionWindowLocationHandler.class.getName();
        this.fontSizePref = prefPrefix + ".fontsize";
        this.fontFamilyPref = prefPrefix + ".fontfamily";
        this.bgColorPref = prefPrefix + ".bgcolor";
        this.fgColorPref = prefPrefix + ".fgcolor";
        this.windowModel = cwm;
    }

    @Inject
    public void initChildWindow(CaptionWindow cw)
    {
        captionWindow = cw;
    }

    @Inject
    public void initPreferences(Preferences p)
    {
        prefs = p;
    }

    @Inject
    public void initAdapterProviders(ActionFeatureAdapterProvider actionAdapterProvider,
            BooleanFeatureAdapterProvider booleanAdapterProvider,
            EnumFeatureAdapterProvider enumAdapterProvider)
    {
        this.actionAdapterProvider = actionAdapterProvider;
        this.booleanAdapterProvider = booleanAdapterProvider;
        this.enumAdapterProvider = enumAdapterProvider;
    }

    @Inject
    public void initPanels(CaptionPanel cp, CaptionBGToolPanel cbg,
            CaptionFGToolPanel cfg, CaptionSourcePanel csp, CaptionPanelControls cpc)
    {
        this.bgToolPanel = cbg;
        this.fgToolPanel = cfg;
        this.captionPanel = cp;
        this.sourcePanel = csp;
        this.panelControls = cpc;
    }

    @Override
    public void initializeLocationHandler()
    {
        // Both listeners are built before any feature can reach setContentArea, which registers
        // them with the panel and list feature; building them later would hand null listeners
        // over.
        setupOutboundMessageListener();
        setupCaptionMessageListener();
        setupChildWindow();
    }

    private void setupCaptionMessageListener()
    {
        this.captionMessageListener = new ListElementChangeListener()
        {
            @Override
            public void elementsBatchUpdated(ListElementChangeEvent event)
            {
            }

            @Override
            public void elementRemoved(ListElementChangeEvent event)
            {
            }

            @Override
            public void allElementsCleared(ListElementChangeEvent event)
            {
            }

            @Override
            public void elementAdded(ListElementChangeEvent event)
            {
                // Each added list element is treated as a String. Text with any backspace goes
                // through byte-wise handling so the panel deletes characters instead of inserting
                // the control code.
                String text = (String)event.getElement();
                if(text.contains("\b"))
                    handleTextWithBackspaces(text);
                else
                    captionPanel.insertText(text);
            }
        };
    }

    /**
     * Splits the text into runs between backspaces: each run is decoded and inserted, then each
     * backspace deletes one character from the panel. For example "ab\bc" inserts "ab", deletes
     * one character (leaving "a"), then inserts "c". Null or empty text does nothing.
     */
    protected void handleTextWithBackspaces(String text)
    {
        if(text == null || text.equals(""))
            return;

        byte[] toSend = new byte[0];
        byte[] breakdown = text.getBytes(StandardCharsets.UTF_8);
        // Bytes are used rather than chars so a run is only decoded once it is complete; a run
        // never ends mid-character because backspace cannot occur inside a multi-byte sequence.
        for(byte b: breakdown)
        {
            if(b == BACKSPACE)
            {
                // Pending text is flushed before the delete so the backspace removes the last
                // character of that text, not one that came earlier.
                if(toSend.length > 0)
                {
                    try
                    {
                        String sendText = new String(toSend, "UTF8");
                        toSend = new byte[0];
                        captionPanel.insertText(sendText);
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Runs even when nothing is pending, so consecutive backspaces each delete one
                // more character already in the panel.
                captionPanel.deleteCharacter();
            }
            else
            {
                // Grows the pending buffer by one byte per character byte, copying the earlier
                // bytes across each time.
                byte[] temp = new byte[toSend.length + 1];
                System.arraycopy(toSend, 0, temp, 0, toSend.length);
                toSend = temp;
                toSend[toSend.length - 1] = b;
            }
        }
        // clean up and inserts of any remaining characters
        if(toSend.length > 0)
        {
            try
            {
                String sendText = new String(toSend, "UTF8");
                toSend = new byte[0];
                captionPanel.insertText(sendText);
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void setupOutboundMessageListener()
    {
        // The panel hands typed caption bytes to this listener once it is registered in input
        // mode; they are forwarded through the input action feature.
        outboundCaptionMessageListener = new CaptionPanel.OutboundCaptionMessageListener()
        {
            @Override
            public void sendMessage(byte[] msg)
            {
                fireMessageThroughFeature(msg);
            }
        };
    }

    private void setupChildWindow()
    {
        // setup toolbar children
        bgToolPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        captionWindow.addToToolbar(bgToolPanel, BorderLayout.WEST);
        fgToolPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        captionWindow.addToToolbar(fgToolPanel, BorderLayout.CENTER);
        sourcePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        captionWindow.addToToolbar(sourcePanel, BorderLayout.EAST);

        // setup content area
        captionPanel.setBorder(BorderFactory
                .createLineBorder(UIManager.getColor("ShadeWindow.background")));
        captionPanel.setOpaque(true);
        captionWindow.setContentArea(captionPanel);

        captionWindow.setTitle(i18n.getString(StringsProperties.CAPTIONWINDOW_TITLE));
        // Both closing and closed call closeFeatures, so a single close of the window may fire the
        // close features twice.
        captionWindow.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                super.windowClosing(e);
                closeFeatures();
            }

            @Override
            public void windowClosed(WindowEvent e)
            {
                super.windowClosed(e);
                closeFeatures();
            }
        });
        // Preferences load last, after the menu options exist, so their values are applied to a
        // fully built window model.
        setupSaveOption();
        setupInvertOption();
        loadPreferences();
    }

    private void setupSaveOption()
    {
        JMenuItem mi = panelControls.createSaveControl();
        mi.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The panel's save handler is reused with a null event.
                captionPanel.saveBtn_actionPerformed(null);
            }
        });
        // Placed in the "file" section with order 1.
        captionWindow.addToOptionsMenu(mi, String.valueOf("file"), 1);
    }

    private void setupInvertOption()
    {
        JMenuItem mi = panelControls.createInvertControl();
        mi.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                invertCaptionColors();
            }
        });
        captionWindow.addToOptionsMenu(mi, String.valueOf("panel"), 2);
    }

    /**
     * Swaps the model's background and foreground colours; a second inversion restores the
     * original pair.
     */
    private void invertCaptionColors()
    {
        Color bg = windowModel.getBgColor();
        Color fg = windowModel.getFgColor();
        windowModel.setBgColor(fg);
        windowModel.setFgColor(bg);
    }

    private void loadPreferences()
    {
        // Listeners are attached first, so the loaded values set below are written back to
        // preferences as well, provided the model reports them as property changes.
        registerPrefListeners();
        windowModel.setBgColor(prefs.getColorSetting(bgColorPref, Color.WHITE));
        windowModel.setFgColor(prefs.getColorSetting(fgColorPref, Color.BLACK));
        // Defaults are white background, black text, the first name in FontUtils.getFontNames()
        // and size 24 when no setting is stored.
        windowModel.setFontFamily(prefs.getSetting(fontFamilyPref, FontUtils.getFontNames()[0]));
        windowModel.setFontSize(prefs.getIntegerSetting(fontSizePref, 24));
    }

    @Override
    protected void addFeatureSwing(Feature f)
    {
        // A feature with a window-area hint is placed in that area; any other feature is a
        // candidate for firing on close.
        HintEnum enumArea = f.getHintValue(WINDOW_AREA, HintEnum.class);
        if(enumArea == null)
            handleCloseFor(f);
        else
            handleWindowAreaPlacement(f, enumArea.getName());
    }

    private void handleCloseFor(Feature f)
    {
        // The shared empty set is the default for a missing hint, so a non-null result registers
        // the feature as a close feature.
        Set<String> targets = f.getHintValue(CLOSE_FOR_HINT, EMPTY_CLOSE_FOR);
        if(targets != null)
            addCloseFeature(f);
    }

    private void addCloseFeature(Feature f)
    {
        if(closeFeatures == null)
            closeFeatures = new HashSet<Feature>();
        synchronized(closeFeatures)
        {
            closeFeatures.add(f);
        }
    }

    public void removeCloseFeature(Feature f)
    {
        if(closeFeatures != null)
        {
            synchronized(closeFeatures)
            {
                closeFeatures.remove(f);
            }
        }
    }

    /**
     * Action features are fired and boolean features are set false; any other feature type in the
     * set is skipped. Nothing happens when no close feature was ever added.
     */
    private void closeFeatures()
    {
        if(closeFeatures == null || closeFeatures.isEmpty())
            return;
        for(Feature closeFeature: closeFeatures)
        {
            if(closeFeature instanceof ActionFeature)
            {
                ActionFeature action = (ActionFeature)closeFeature;
                action.fireActionFeatureListeners();
            }
            else if(closeFeature instanceof BooleanFeature)
            {
                BooleanFeature toggle = (BooleanFeature)closeFeature;
                toggle.setValue(false);
            }
        }
    }

    private void handleWindowAreaPlacement(Feature f, String area)
    {
		// Area names are matched ignoring case here. Toolbar features that are not enumerated, and
		// any unknown area, are ignored.
		if(area != null && area.equalsIgnoreCase(AREA_INVISIBLE))
            addToInvisibleArea((AbstractFeature)f);
		else if(area != null && area.equalsIgnoreCase(AREA_CONTENT))
            setContentArea((AbstractFeature)f);
		else if(area != null && area.equalsIgnoreCase(AREA_OPTIONS_MENU))
			addOption(f, getSection(f), LOCATION);
		else if(area != null && area.equalsIgnoreCase(AREA_TOOLBAR))
		{
            if(f instanceof EnumeratedFeature)
                addToToolbar((EnumeratedFeature)f);
		}
	}

    private void addToToolbar(EnumeratedFeature f)
    {
        // Only an enumerated feature whose path contains "captionSource" becomes the source combo
        // box; other toolbar features get no component.
        if(f.getPath().contains("captionSource"))
        {
            JComboBox cbo = new JComboBox();
            // The prototype value fixes the combo's preferred width at fifteen characters,
            // whatever the entries are.
            cbo.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");
            EnumFeatureAdapter ea = enumAdapterProvider.get(LOCATION, f, cbo, null);
            ea.setHasIcon(false);
            ea.setHasText(true);
            // Every value of the enumeration is added as an item, shown as text without icons.
            for(Object val: f.getEnumerationSet())
                ea.addItem(val);
            ((Map)adapters).put(f, ea);
            sourcePanel.setSourceComponent(cbo);
        }
    }

    /**
     * Decides the panel mode. The caption input action turns on editable input mode; a list
     * feature turns on read-only display mode. Any other feature is ignored.
     */
    private void setContentArea(AbstractFeature f)
    {
        if(f instanceof ActionFeature)
        {
            if((((ActionFeature)f).getPath().contains(CAPTION_INPUT_FEATURE)))
            {
                captionInputFeature = (ActionFeature)f;
                // Incoming captions are detached first so they cannot be written into the panel
                // while the user is typing.
                if(captionMessageFeature != null)
                    captionMessageFeature.removeListElementListener(captionMessageListener);
                // The displayed captions are backed up before clearing, so display mode can
                // restore them later.
                captionPanel.backupDocument();
                captionPanel.clearDocument();
                captionPanel.insertText(i18n.getString(StringsProperties.CAPTIONINPUT_ENTER_TEXT)
                        + "\n");
                captionPanel.registerOutboundCaptionMessageListener(outboundCaptionMessageListener);
                captionPanel.setEditable(true);
                captionPanel.requestFocus();
            }
        }
        else if(f instanceof ListFeature)
        {
            // Display mode reverses input mode: the prompt and typed text are cleared, the
            // backed-up captions return, and outbound sending stops.
            captionMessageFeature = (ListFeature)f;
            captionMessageFeature.addListElementListener(captionMessageListener);
            captionPanel.deregisterOutboundCaptionMessageListener(outboundCaptionMessageListener);
            captionPanel.clearDocument();
            captionPanel.restoreDocument();
            captionPanel.setEditable(false);
            captionPanel.requestFocus();
        }
    }

    /**
     * Applies window persistence for the feature, then keeps the window's enabled state and
     * contents in step with the feature's enabled metadata; the current state is applied at once
     * as well.
     */
    private void addToInvisibleArea(AbstractFeature f)
    {
        setPrefs(f);
        f.addMetaDataListener("Feature.enabled", new MetaDataListener()
        {
            @Override
            public void metaDataChanged(MetaDataEvent ev)
            {
                Object newVal = ev.getNewValue();
                // Only Boolean values are acted on; any other metadata value leaves the window
                // unchanged.
                if(newVal != null && newVal instanceof Boolean)
                {
                    captionWindow.setEnabled((Boolean)newVal);
                    backupContents((Boolean)newVal);
                }
            }
        });
        captionWindow.setEnabled(f.isEnabled());
	}

    /**
     * True restores the last backed-up document; false backs up and then clears it, so a disabled
     * window shows nothing but keeps its captions for re-enabling. The Boolean is unboxed, so null
     * would throw.
     */
    protected void backupContents(Boolean newVal)
    {
        if(captionPanel != null)
        {
            if(newVal)
                captionPanel.restoreDocument();
            else
            {
                captionPanel.backupDocument();
                captionPanel.clearDocument();
            }
        }
    }

    private void addOption(Feature feature, String section, String location)
    {
        JComponent c = null;
        Object o = null;
        // Action features become menu items and boolean features become check-box items; for any
        // other type c stays null and nothing is added or stored.
        if(feature instanceof ActionFeature)
        {
            ActionFeature af = (ActionFeature)feature;
            CMenuItem mi = new CMenuItem();
			ActionFeatureAdapter aa = actionAdapterProvider.get(location, af, mi, null);
            aa.setInteractiveSubstitution(i18n.getString(StringsProperties.MENUHANDLER_INTERACTIVEITEM));
			aa.setHasText(true);
            c = mi;
			o = aa;
		}
        else if(feature instanceof BooleanFeature)
        {
			BooleanFeature bf = (BooleanFeature)feature;
			CCheckBoxMenuItem cbmi = new CCheckBoxMenuItem();
			BooleanFeatureAdapter ba = booleanAdapterProvider.get(location, bf, cbmi, null);
			ba.setHasText(true);
            c = cbmi;
			o = ba;
		}
        if(c != null)
        {
			((Map)adapters).put(feature, o);
            // A missing order hint sorts the item at 0.
            Float orderHint = feature.getHintValue(ORDER, Float.class);
            float order = orderHint != null ? orderHint : 0f;
            // When the feature has no section hint, section is null and String.valueOf turns it
            // into the text "null".
            captionWindow.addToOptionsMenu(c, String.valueOf(section), order);
        }
	}

	private void removeOption(Feature feature)
    {
        // Only features that addOption or addToToolbar stored have an adapter; the rest are left
        // alone. The component is removed from the menu before its adapter is disposed.
        if(adapters.containsKey(feature))
        {
            FeatureAdapter adapter = adapters.remove(feature);
            captionWindow.removeOption((JComponent)adapter.getComponent());
			adapter.dispose();
		}
	}

	/**
	 * Undoes input mode for the caption input action by stopping outbound sending and making the
	 * panel read-only. For a list feature only its listener is detached; the panel text stays.
	 */
	private void removeContent(Feature feature)
    {
        if(feature != null && feature instanceof ActionFeature)
        {
            ActionFeature af = (ActionFeature)feature;
            if(af.getPath().contains(CAPTION_INPUT_FEATURE))
            {
                captionPanel.deregisterOutboundCaptionMessageListener(outboundCaptionMessageListener);
                captionPanel.setEditable(false);
            }
        }
        else if(feature != null && feature instanceof ListFeature)
        {
            ((ListFeature)feature).removeListElementListener(captionMessageListener);
        }
    }

    private String getSection(Feature f)
    {
        // Any hint value is turned into text; no hint gives null.
        Object sect = f.getHintValue(SECTION);
        if(sect != null)
            return String.valueOf(sect);
        return null;
	}

	@Override
	protected void removeFeatureSwing(Feature f)
    {
        // Area names are matched exactly here, with case. Removing an invisible-area feature fires
        // the close features; a feature with no area hint is dropped from the close set.
        HintEnum enumArea = f.getHintValue(WINDOW_AREA, HintEnum.class);
        if(enumArea != null)
        {
            String area = enumArea.getName();
            if(area.equals(AREA_CONTENT))
                removeContent(f);
            else if(area.equals(AREA_TOOLBAR))
                removeFromToolbar(f);
            else if(area.equals(AREA_OPTIONS_MENU))
                removeOption(f);
            else if(area.equals(AREA_INVISIBLE))
                closeFeatures();
        }
        else
            removeCloseFeature(f);
	}

    private void removeFromToolbar(Feature feature)
    {
        // Matches addToToolbar: only a "captionSource" feature with a stored adapter loses its
        // component, and the adapter is disposed afterwards.
        if(feature.getPath().contains("captionSource") && adapters.containsKey(feature))
        {
            FeatureAdapter adapter = adapters.remove(feature);
            sourcePanel.removeSourceComponent();
            adapter.dispose();
        }
    }

    // preference saving and loading ==========================================

    /**
     * Sets the position and/or size preferences of the window based on the
     * feature's path and its persistence hint.
     *
     * @param f
     *            feature for which persistence preferences are required.
     */
    private void setPrefs(Feature f)
    {
        String path = f.getPath();
        // The persistence hint selects which bounds are saved: BOUNDS gives both position and
        // size, POSITION and SIZE one each, and anything else neither.
        WindowInfo.Persistence save = WindowInfo.Persistence.fromHint(f);
        boolean posn = false;
        boolean size = false;
        switch(save)
        {
            case BOUNDS:
                posn = true;
                size = true;
                break;
            case POSITION:
                posn = true;
                break;
            case SIZE:
                size = true;
                break;
            default:
                break;
        }

        if(path == null)
        {
            throw new IllegalStateException("path must be set using \"setPath(String)\"");
        }

        // The key comes from the path with slashes turned into dots. For example path
        // "/caption/window" gives "window.caption.window.posn". A null key turns off that kind of
        // persistence.
        if(posn)
            captionWindow.setPositionPreference("window" + path.replace('/', '.') + ".posn");
        else
            captionWindow.setPositionPreference(null);

        if(size)
            captionWindow.setSizePreference("window" + path.replace('/', '.') + ".size");
        else
            captionWindow.setSizePreference(null);
    }

    private void registerPrefListeners()
    {
        // Each listener writes one model property to its preference key, ignoring values of the
        // wrong type or null, so later user changes to colour and font persist.
        windowModel.addPropertyChangeListener("Caption.bgcolor",
                new PropertyChangeListener()
                {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        if(evt.getNewValue() != null && evt.getNewValue() instanceof Color)
                            prefs.setSetting(bgColorPref, (Color)evt.getNewValue());
                    }
                });
        windowModel.addPropertyChangeListener("Caption.fgcolor",
                new PropertyChangeListener()
                {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        if(evt.getNewValue() != null && evt.getNewValue() instanceof Color)
                            prefs.setSetting(fgColorPref, (Color)evt.getNewValue());
                    }
                });
        windowModel.addPropertyChangeListener("Caption.fontsize",
                new PropertyChangeListener()
                {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        if(evt.getNewValue() != null && evt.getNewValue() instanceof Integer)
                            prefs.setSetting(fontSizePref, ((Integer)evt.getNewValue()).intValue());
                    }
                });
        windowModel.addPropertyChangeListener("Caption.fontfamily", new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                if(evt.getNewValue() != null && evt.getNewValue() instanceof String)
                    prefs.setSetting(fontFamilyPref, (String)evt.getNewValue());
            }
        });
    }

    private void fireMessageThroughFeature(byte[] msg)
    {
        // Null or empty messages are dropped. The outbound listener is only registered after
        // captionInputFeature is set, so the field is filled whenever text arrives this way.
        if(msg == null || msg.length <= 0)
            return;
        Map<String, Object> params = new HashMap<String, Object>();
        try
        {
            // The typed bytes are decoded as UTF-8 and passed under the "text" key; if decoding
            // fails the action still fires, but without that key.
            params.put("text", new String(msg, "UTF8"));
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        captionInputFeature.fireActionFeatureListeners(params);
    }
}
