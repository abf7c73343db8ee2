package com.dormelio.framework.location;

import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.KeyBindingAdapter;
import com.dormelio.gui.Mnemonic;
import com.dormelio.platform.PlatformIssues;
import com.dormelio.util.SwingRunnerSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * Adapts the GUI related attributes of a {@link BooleanFeature} to an AbstractButton who's
 * GUI related attributes are base on the BooleanFeature values.
 *
 */
public class BooleanFeatureAdapter extends FeatureAdapter
                                   implements ActionListener
{
    /**
     * Hint key whose value is the application-level keystroke that clicks this button.
     */
    private static final String APP_SHORTCUT = "application.shortcut";

    private Provider<KeyBindingAdapter> keyBinding;

    /**
     * This flag indicates if the Component is configured to show the Text or not.
     */
    private boolean text = false;

    /**
     * This flag indicates if the Component is configured to show the Icon or not.
     */
    private boolean icon = false;

    /**
     * This flag indicates if the Component is configured to show the Tooltip or not.
     */
    private boolean tips = false;

    /**
     * The feature which is adapted by the {@link AbstractButton}.
     */
    private BooleanFeature feature;

    /**
     * The {@link AbstractButton} onto which the values of the
     * {@link BooleanFeature} are applied.
     */
    private AbstractButton button;

    /**
     * Cached icon applied as the selected icon of the {@link AbstractButton}.
     */
    private CachedImageIcon trueIcon;

    /**
     * Cached icon applied as the default icon of the {@link AbstractButton}.
     */
    private CachedImageIcon falseIcon;

    /**
     * Cached icon applied as the pressed icon of the {@link AbstractButton}.
     */
    private CachedImageIcon pressedIcon;

    /**
     * Cached icon applied as the disabled selected icon of the {@link AbstractButton}.
     */
    private CachedImageIcon disabledTrueIcon;

    /**
     * Cached icon applied as the disabled icon of the {@link AbstractButton}.
     */
    private CachedImageIcon disabledFalseIcon;

    /**
     * Cached icon applied as the rollover selected icon of the {@link AbstractButton}.
     */
    private CachedImageIcon rolloverTrueIcon;

    /**
     * Cached icon applied as the rollover icon of the {@link AbstractButton}.
     */
    private CachedImageIcon rolloverFalseIcon;


    /**
     * Constructs a new adapter.
     */
    protected BooleanFeatureAdapter() {
    }


    /**
     * Injects this adapter with the KeyBindingAdapter provider.
     *
     * @param kbap The KeyBindingAdapter Provider to use for keyStroke evaluations.
     */
    @Inject
    public void initKeyBindingAdapterProvider(Provider<KeyBindingAdapter> kbap){
        keyBinding = kbap;
    }

    /**
     * Initializes the button and connects it to the intended BooleanFeature.
     *
     * @param loc      the property path prefix configured for this location
     * @param feature  the BooleanFeature that backs this AbstractButton
     * @param btn      the button that will be bound to the feature
     * @param parent   view configuration context
     */
    void init(String loc, BooleanFeature feature, AbstractButton btn, Container parent) {
        // Base setup runs before the fields below are assigned.
        super.init(loc, feature, btn, parent);

        // save instance references
        this.button = btn;
        // The icon setters and listeners below read these fields, so they are set first.
        this.feature = feature;

        // assign the cached image icon setters that will be used by the meta data
        // event processing.
        trueIcon = new CachedImageIcon(new ImageSetter() {
            public void setIcon(Icon i) {
                button.setSelectedIcon(i);
            }
        });

        falseIcon = new CachedImageIcon(new ImageSetter() {
            public void setIcon(Icon i) {
                button.setIcon(i);
            }
        });

        pressedIcon = new CachedImageIcon(new ImageSetter() {
            public void setIcon(Icon i) {
                button.setPressedIcon(i);
            }
        });

        disabledTrueIcon = new CachedImageIcon(new ImageSetter() {
            public void setIcon(Icon i) {
                button.setDisabledSelectedIcon(i);
            }
        });

        disabledFalseIcon = new CachedImageIcon(new ImageSetter() {
            public void setIcon(Icon i) {
                button.setDisabledIcon(i);
            }
        });

        rolloverTrueIcon = new CachedImageIcon(new ImageSetter() {
            public void setIcon(Icon i) {
                button.setRolloverSelectedIcon(i);
            }
        });

        rolloverFalseIcon = new CachedImageIcon(new ImageSetter() {
            public void setIcon(Icon i) {
                button.setRolloverIcon(i);
            }
        });

        // configure the button as indicated by the feature current state
        button.setSelected(feature.getValue().booleanValue());
        // The button is enabled only when the feature is both mutable and enabled;
        // doMetaDataChanged repeats this rule.
        button.setEnabled(feature.isMutable() && feature.isEnabled());
        button.addActionListener(this);

        // if this button has a shortcut hint, create an action for this feature
        // button and bind it as it applies to the application level
        if (feature.hasHint(APP_SHORTCUT)) {
            final AbstractAction absAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    button.doClick();
                }
            };

            String keystroke = feature.getHintValue(APP_SHORTCUT, String.class);
            String path = feature.getPath().replaceAll("/", ".");

            // Same naming scheme as the action adapter, a dotted path plus the button hash code,
            // e.g. "view.mute_button.action.12345".
            String actionName = path + "_button.action." + button.hashCode();

            keyBinding.get().bind(actionName, absAction, keystroke);
        }

        // activate listening for feature changes so changing values of the feature
        // will be reflected by this button.
        feature.addMetaDataListener(this);

        // set the accessibility information
        setAccessibilityInfo();
    }

    /**
     * Helper method to set accessible name, and description. The accessible name has the
     * following fallback order: AccessibleName -> Name. The accessible description
     * follows this: AccessibleDescription -> Description.
     */
    private void setAccessibilityInfo() {

        final String name = feature.getAccessibleName() != null? feature.getAccessibleName() : feature.getName();
        final String description = (feature.getAccessibleDescription() != null)? feature.getAccessibleDescription() : feature.getDescription();

        AccessibilityUtils.setAccessibleInfo(button, name, description);
    }



    /**
     * Set if the label should be shown.
     *
     * @param value true to show label, false to hide label
     */
    public void setHasText(boolean value) {

        // No-op when unchanged.
        if (text == value) {
            return;
        }

        text = value;
        if (text) {
            updateText();
        } else {
            getButton().setText(null);
        }
    }

    /**
     * Set if Icons should be shown.
     *
     * @param value true to show Icons, false to hide Icons
     */
    public void setHasIcon(boolean value) {
        if (icon == value) {
            return;
        }

        icon = value;
        if (icon) {
            updateIcons();
        } else {
            // set all states to null value.
            falseIcon.set(null);
            // Every slot is cleared through its cache, so turning icons back on reapplies all
            // seven images.
            trueIcon.set(null);
            pressedIcon.set(null);
            disabledTrueIcon.set(null);
            disabledFalseIcon.set(null);
            rolloverTrueIcon.set(null);
            rolloverFalseIcon.set(null);

        }
    }

    /**
     * Set if the tooltip should be shown.
     *
     * @param value true to show tooltip, false to hide tooltip
     */
    public void setHasToolTip(boolean value) {
        if (tips == value) {
            return;
        }

        tips = value;
        if (tips) {
            updateTip();
        } else {
            button.setToolTipText(null);
        }
    }

    /**
     * Getter for the configured AbstractButton.
     *
     * @return the configured AbstractButton
     */
    public AbstractButton getButton() {
        return(button);
    }

    /**
     * Getter for the configured BooleanFeature.
     *
     * @return the configured BooleanFeature
     */
    public BooleanFeature getBooleanFeature() {
        return(feature);
    }


    /**
     * Prevents further processing of this adapter and removes listeners.
     */
    @Override
    public void dispose() {
        // Detaches from the button and the feature only; this adapter has no parameter sources.
        button.removeActionListener(this);
        feature.removeMetaDataListener(this);
    }


    /**
     * {@inheritDoc}
     *
     * This method changes the value of the {@link BooleanFeature} based on its current
     * value or requests a change to the value (if configured).
     */
    public void actionPerformed(ActionEvent e) {
        // With this platform flag set, the toggle is posted to the event thread; otherwise it runs
        // inline.
        if (PlatformIssues.JWS_HAS_MULTIPLE_CONTEXTS) {
                SwingRunnerSupport.invokeOnEventThread(new Runnable() {
                    public void run() {
                        doPerformAction();
                }});

        } else {
            doPerformAction();
        }
    }

    private void doPerformAction() {
        // When change requests are supported, the feature decides the new value rather than the
        // click; otherwise the value is flipped at once.
        if (feature.isChangeRequestSupported())
        {
            // reset the button state to match the feature value until the change
            // notification comes back
            button.setSelected(feature.getValue().booleanValue());
            // Requests the opposite of the current value; the button follows only when the value
            // event arrives.
            feature.requestValue(!(feature.getValue().booleanValue()));
        }
        else
        {
            feature.setValue(!(feature.getValue().booleanValue()));
        }
    }


    private void updateText() {
        // Metadata handlers call this too, so hidden text is never written back.
        if (!text) {
            return;
        }

        String label = null;
        // The label follows the current value: true text or false text, then the feature name; if
        // all are null the text is cleared.
        if (feature.getValue().booleanValue()) {
            label = feature.getTrueText();
        } else {
            label = feature.getFalseText();
        }

        // if there is no update text to use, then we need to
        // backup to plan "B".
        if (label == null) {
            label = feature.getName();
        }

        if (label == null) {
            // Only touched when text is present, avoiding redundant updates.
            if (button.getText() != null) {
                button.setText(null);
                button.getAccessibleContext().setAccessibleName(null);
            }

        } else if (!Mnemonic.getText(label).equals(button.getText())) {
            Mnemonic.setTextAndMnemonic(button, label);
            // The accessible name tracks the displayed text here, not the feature's accessible
            // name.
            button.getAccessibleContext().setAccessibleName(Mnemonic.getText(label));
        }
    }


    private void updateIcons() {
        if (!icon) {
            return;
        }

        falseIcon.set(feature.getFalseIcon());
        trueIcon.set(feature.getTrueIcon());
        pressedIcon.set(feature.getPressedIcon());
        disabledTrueIcon.set(feature.getDisabledTrueIcon());
        disabledFalseIcon.set(feature.getDisabledFalseIcon());
        rolloverTrueIcon.set(feature.getRolloverTrueIcon());
        rolloverFalseIcon.set(feature.getRolloverFalseIcon());
    }


    private void updateTip() {
        if (!tips) {
            return;
        }

        // The tooltip override is read on every call rather than cached.
        String tooltip = getTooltipOverride();
        if (tooltip == null) {
            tooltip = feature.getDescription();
        }

        String keystroke = getBooleanFeature().getKeyStroke();
        // E.g. description "Mute" and keystroke "M" give "Mute (M)"; with neither, the tooltip is
        // cleared.
        if (keystroke != null) {
            if (tooltip != null) {
                tooltip += " (" + keystroke + ")";

            } else {
                tooltip = keystroke;
            }
        }

        button.setToolTipText(tooltip);
    }

    /**
     * This method correctly handles all update events from a BooleanFeature instance
     * which has been registered to the button in our init method.
     */
    public void doMetaDataChanged(MetaDataEvent e) {
        String id = e.getID();

        // Value changes are always applied, whatever the text, icon or tooltip settings.
        if (id.equals("ValueFeature.value")) {
            Boolean value = feature.getValue();
            button.setSelected(value.booleanValue());
            if (value.booleanValue()) {
                // On each change the matching true or false hint, if present, is fired as an
                // accessible description change so assistive tools announce the new state.
                if (feature.hasHint("JAWSTrue")) {
                    String trueHintValue = feature.getHintValue("JAWSTrue", String.class);
                    button.getAccessibleContext().firePropertyChange(AccessibleContext.ACCESSIBLE_DESCRIPTION_PROPERTY, "", trueHintValue);
                }
            } else {
                if (feature.hasHint("JAWSFalse")) {
                    String falseHintValue = feature.getHintValue("JAWSFalse", String.class);
                    button.getAccessibleContext().firePropertyChange(AccessibleContext.ACCESSIBLE_DESCRIPTION_PROPERTY, "", falseHintValue);
                }
            }
            updateText();

        } else if (id.equals("Feature.enabled")) {
            // Same rule as in init: mutable and enabled.
            button.setEnabled(feature.isMutable() && feature.isEnabled());

        } else if (icon && id.equals("BooleanFeature.falseIconImage")) {
            // Any icon event refreshes all seven slots; the caches skip the unchanged ones.
            updateIcons();

        } else if (icon && id.equals("BooleanFeature.trueIconImage")) {
            updateIcons();

        } else if (icon && id.equals("BooleanFeature.pressedIconImage")) {
            updateIcons();

        } else if (icon && id.equals("BooleanFeature.disabledFalseIconImage")) {
            updateIcons();

        } else if (icon && id.equals("BooleanFeature.disabledTrueIconImage")) {
            updateIcons();

        } else if (icon && id.equals("BooleanFeature.rolloverFalseIconImage")) {
            updateIcons();

        } else if (icon && id.equals("BooleanFeature.rolloverTrueIconImage")) {
            updateIcons();

        } else if (text && id.equals("BooleanFeature.falseText")) {
            updateText();

        } else if (text && id.equals("BooleanFeature.trueText")) {
            updateText();

        } else if (text && id.equals("Feature.name")) {
            updateText();
        }
        else if (text && id.equals("Feature.accessibleName")){
            // Accessible name updates are applied only while text is shown.
            button.getAccessibleContext().setAccessibleName(feature.getAccessibleName());
        }

        else if (tips && id.equals("Feature.description")) {
            updateTip();
        }
        else if(id.equals("Feature.accessibileDescription")){
            button.getAccessibleContext().setAccessibleDescription(feature.getAccessibleDescription());
        }
        else if (id.equals("BooleanFeature.keystroke")) {

            // The tips check is left to updateTip, which returns early when tooltips are off.
            updateTip();
        }
    }
}
