package com.dormelio.framework.location;

import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionParameterDescriptor;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.hints.HintImage;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.KeyBindingAdapter;
import com.dormelio.platform.PlatformIssues;
import com.dormelio.util.SwingRunnerSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * Adapts the GUI related attributes of an {@link ActionFeature} to an AbstractButton who's
 * GUI related attributes are base on the ActionFeature values.
 *
 */
public class ActionFeatureAdapter extends FeatureAdapter
                                  implements ActionListener, PropertyChangeListener
{
    /**
     * This property specifies an override icon descriptor or instance.
     */
    public static final String ICON_OVERRIDE_HINT = ".iconOverride";

    /**
     * Hint key whose value is the keystroke bound at application level to click this button.
     */
    private static final String APP_SHORTCUT = "application.shortcut";

    private Provider<KeyBindingAdapter> keyBinding;

    private ActionFeature feature;

    private AbstractButton button;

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
     * Icon override instance (if any).
     */
    private HintImage iconOverride = null;

    /**
     * Text override for the component text (if any).
     */
    private String nameOverride = null;

    /**
     * Text override for the component tooltip text (if any).
     */
    private String tipOverride = null;

    /**
     * Icon setter for the normal icon state.
     */
    private CachedImageIcon defaultIcon  = null;

    /**
     * Icon setter for the pressed icon state.
     */
    private CachedImageIcon pressedIcon  = null;

    /**
     * Icon setter for the disabled icon state.
     */
    private CachedImageIcon disabledIcon = null;

    /**
     * Icon setter for the rollover icon state.
     */
    private CachedImageIcon rolloverIcon = null;

    /**
     * The format to use when displaying the string for when the button is interactive.
     */
    private String interactiveSubstitution = null;

    /**
     * The parameter sources for this adapter indexed by type.
     */
    private Map<Class<?>,ParameterSource<?>> sources = new HashMap<Class<?>,ParameterSource<?>>();


    /**
     * Injects this adapter with the KeyBindingAdapter provider.
     */
    @Inject
    public void initKeyBindingAdapterProvider(Provider<KeyBindingAdapter> kbap){
        keyBinding = kbap;
    }




    /**
     * Initializes the button and connects it to the intended ActionFeature.
     *
     * @param loc      the property path prefix configured for this location
     * @param af       the feature that backs this button
     * @param btn      the button that will be bound to the feature
     * @param c        view configuration context
     */
    void init(String loc, ActionFeature af, AbstractButton btn, Container c) {
        // Base setup runs first; the hint prefix and override lookups below are inherited and run
        // after it.
        super.init(loc, af, btn, c);

        // Both fields must be set before checkEnabled and the icon setters below, which read them.
        this.button = btn;
        this.feature = af;

        // listen for action events raised by the button
        button.addActionListener(this);

        // and set the current state of the button based on the feature
        checkEnabled();

        // check for icon overrides
        iconOverride = feature.getHintValue(getHintPrefix()+ICON_OVERRIDE_HINT, HintImage.class);

        // check for text overrides
        nameOverride = getNameOverride();
        tipOverride  = getTooltipOverride();

        // Each cache feeds one icon slot of the button and skips repeat assignments of the same
        // image.
        defaultIcon  = new CachedImageIcon(new ImageSetter() {
            public void setIcon(Icon i) {
                button.setIcon(i);
            }
        });

        pressedIcon  = new CachedImageIcon(new ImageSetter() {
            public void setIcon(Icon i) {
                button.setPressedIcon(i);
            }
        });

        disabledIcon = new CachedImageIcon(new ImageSetter() {
            public void setIcon(Icon i) {
                button.setDisabledIcon(i);
            }
        });

        rolloverIcon = new CachedImageIcon(new ImageSetter() {
            public void setIcon(Icon i) {
                button.setRolloverIcon(i);
            }
        });

        // register to be notified when the feature changes
        feature.addMetaDataListener(this);

        // if this button has a shortcut hint, create an action for this feature
        // button and bind it as it applies to the application level
        if (feature.hasHint(APP_SHORTCUT)) {
            // The shortcut clicks the button, so it runs through the same listeners as a mouse
            // click.
            final AbstractAction absAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    button.doClick();
                }
            };

            String keystroke = feature.getHintValue(APP_SHORTCUT, String.class);
            // Slashes become dots, e.g. path "tools/share" gives "tools.share".
            String path = feature.getPath().replaceAll("/", ".");

            // The button hash code keeps names apart when one feature backs several buttons, e.g.
            // "tools.share_button.action.12345".
            String actionName = path + "_button.action." + button.hashCode();

            keyBinding.get()
                      .bind(actionName,
                      absAction,
                      keystroke);
        }

        // Runs after the sources map is filled; throws IllegalArgumentException if a parameter
        // type has no source.
        checkParameters();

        // whenever the component is assigned a name, it should have
        // accessible name and description defined.
        setAccessibilityInfo();
    }

    /**
     * Adds the accessible name and description to the button.
     */
    private void setAccessibilityInfo() {

        // The accessible name falls back to the plain name, and the accessible description to the
        // plain description.
        final String name = feature.getAccessibleName() != null? feature.getAccessibleName() : feature.getName();
        final String description = feature.getAccessibleDescription() != null? feature.getAccessibleDescription() : feature.getDescription();

        AccessibilityUtils.setAccessibleInfo(button, name, description);
    }

    /**
     * Initializes the button and connects it to the intended ActionFeature.
     *
     * @param loc      the property path prefix configured for this location
     * @param srcList  list of sources for this feature
     * @param af       the feature that backs this button
     * @param btn      the button that will be bound to the feature
     * @param c        view configuration context
     */
    void init(String loc, Collection<ParameterSource<?>> srcList, ActionFeature af, AbstractButton btn, Container c) {
        // Sources are keyed by parameter type, so a later source of the same type replaces an
        // earlier one. The map must be filled before init, which reads it.
        for (ParameterSource<?> src : srcList) {
            sources.put(src.getParameterType(), src);
        }

        init(loc, af, btn, c);
    }


    /**
     * Checks the action parameters (if any) for this feature against the set of available
     * parameter sources.  If a required source is not available, an exception will be
     * thrown.  If a source is available, sources that are interested in their state will
     * connect to them.
     *
     * @throws IllegalArgumentException if a required source is not available
     */
    private void checkParameters() {
        if (!feature.hasParameters()) {
            return;
        }

        for (ActionParameterDescriptor desc : feature.getParameterList()) {
            // Lookup is by exact Class key; a source registered under a supertype does not match.
            ParameterSource<?> src = sources.get(desc.getImplementationType());

            if (src == null) {
                throw new IllegalArgumentException("Feature " + feature.getPath()
                        + " requires parameters that are not available.");
            }

            // Source changes re-run checkEnabled through propertyChange.
            src.addPropertyChangeListener(this);
        }
    }


    /**
     * Removes feature listeners
     */
    @Override
    public void dispose() {
        // Detaches from the button, the feature and every parameter source registered in
        // checkParameters.
        getButton().removeActionListener(this);
        getActionFeature().removeMetaDataListener(this);
        for (ParameterSource<?> src : sources.values()) {
            src.removePropertyChangeListener(this);
        }
    }


    /**
     * Getter for the configured ActionFeature.
     *
     * @return the configured ActionFeature.
     */
    public ActionFeature getActionFeature() {
        return(feature);
    }


    /**
     * Getter for the configured AbstractButton.
     *
     * @return the configured AbstractButton.
     */
    public AbstractButton getButton() {
        return(button);
    }


    /**
     * {@inheritDoc}
     *
     * This method ends up firing the action listeners of the feature.
     */
    public void actionPerformed(ActionEvent e) {
        // With this platform flag set, the work is posted to the event thread; otherwise it runs
        // on the calling thread.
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
        if (feature.hasParameters()) {
            Map<String,Object> parameters = new HashMap<String,Object>();

            for (String key : feature.getParameterKeys()) {
                ActionParameterDescriptor desc = feature.getParameterDescriptor(key);
                // A non-null source here relies on checkParameters having passed during init.
                ParameterSource<?> src = sources.get(desc.getImplementationType());

                // Singular descriptors receive one value; the others receive the source's full
                // set.
                if (desc.isSingular()) {
                    parameters.put(key, src.getParameter());
                } else {
                    parameters.put(key, src.getParameters());
                }
            }

            feature.fireActionFeatureListeners(parameters);

        } else {
            feature.fireActionFeatureListeners();
        }
    }


    /**
     * Enable or disable the use of a text label.
     *
     * @param value true to enable a text label
     */
    public void setHasText(boolean value) {
        // No-op when unchanged, so repeated calls do not reapply the label.
        if (text == value) {
            return;
        }

        text = value;
        if (text) {
            setText();

        } else {
            button.setText(null);
        }
    }

    /**
     * Store the String formatting substitution for use with interactive actions. The
     * format will be used in a {@link MessageFormat#format(String, Object...)}.
     *
     * @param format The formatting string.
     */
    public void setInteractiveSubstitution(String format) {
        interactiveSubstitution = format;
    }

    /**
     * Enable or disable the use of an icon.
     *
     * @param value true to enable an icon
     */
    public void setHasIcon(boolean value) {
        if (icon == value) {
            return;
        }

        icon = value;
        if (icon) {
            setIcon();

        } else {
            // clear through the cache so that re-enabling restores the icon
            defaultIcon.set(null);
        }
    }

    /**
     * Enable or disable the use of a tooltip.
     *
     * @param value true to enable the use of a tooltip
     */
    public void setHasToolTip(boolean value) {
        if (tips == value) {
            return;
        }

        tips = value;
        if (tips) {
            setTip();

        } else {
            button.setToolTipText(null);
        }
    }

    /**
     * Update the button text based on the configuration of the feature.
     */
    public void setText() {
        String name = nameOverride;
        if (name == null) {
            name = getActionFeature().getName();
        }

        // If the feature is interactive, apply the interactive format.
        if (interactiveSubstitution != null && getActionFeature().isInteractive()) {
            // For example, format "{0}..." with name "Share" gives "Share..."; MessageFormat
            // treats single quotes and braces in the format specially.
            name = MessageFormat.format(interactiveSubstitution, name);
        }

        button.setText(name);

        // set the button accessible name.
        setAccessibleName();
    }

    /**
     * Update the button icons based on the configuration of the feature.
     */
    public void setIcon() {
        // An override replaces only the default icon; the pressed, disabled and rollover slots
        // keep whatever they held.
        if (iconOverride != null) {
            defaultIcon.set(iconOverride.get());

        } else {
            defaultIcon.set(feature.getDefaultIcon());
            pressedIcon.set(feature.getPressedIcon());
            disabledIcon.set(feature.getDisabledIcon());
            rolloverIcon.set(feature.getRolloverIcon());
        }
    }

    /**
     * Update the button tooltip based on the configuration of the feature.
     */
    public void setTip() {
        String tooltip = tipOverride;

        ActionFeature af = getActionFeature();
        if (tipOverride == null) {
            tooltip = af.getDescription();
        }

        String keystroke = af.getKeyStroke();
        if (keystroke != null) {
            if (tooltip != null) {
                // E.g. description "Open" and keystroke "Ctrl+O" give "Open (Ctrl+O)"; with both
                // null the tooltip is cleared.
                tooltip += " (" + keystroke + ")";

            } else {
                tooltip = keystroke;
            }
        }

        button.setToolTipText(tooltip);
    }


    /**
     * {@inheritDoc}
     *
     * This method correctly handles all update events from an ActionFeature instance
     * which has been registered to the button in our init method.
     */

    public void doMetaDataChanged(MetaDataEvent e) {
        String id = e.getID();

        // Event IDs are matched as exact strings; any ID not listed here is ignored.
        if (id.equals("Feature.enabled")) {
            checkEnabled();

        } else if (id.equals("Feature.name")) {
            // Name changes are dropped while text is hidden or an override text is in use.
            if (text && nameOverride == null) {
                setText();
            }
        }
        else if(id.equals("Feature.accessibleName")){
            setAccessibleName();
        }
        else if (id.equals("Action.dftIcon")) {
            if (icon && iconOverride == null) {
                setIcon();
            }

        } else if (id.equals("Action.pressedIcon")) {
            if (icon && iconOverride == null) {
                setIcon();
            }
        } else if (id.equals("Action.disabledIcon")) {
            if (icon && iconOverride == null) {
                setIcon();
            }
        } else if (id.equals("Action.rolloverIcon")) {
            if (icon && iconOverride == null) {
                setIcon();
            }

        } else if (id.equals("Feature.description")) {
            if (tips && tipOverride == null) {
                setTip();
            }
        }
        else if(id.equals("Feature.accessibileDescription")){
            setAccessibleDescription();
        }
        else if (id.equals("Action.keystroke")) {
            // The keystroke is appended even to an override tooltip, so this does not check
            // tipOverride.
            if (tips) {
                setTip();
            }
        }
    }

    /**
     * Sets the accessible name on the adapted component.
     */
    private void setAccessibleName(){
        // Unlike setAccessibilityInfo, this does not fall back to the plain name.
        button.getAccessibleContext().setAccessibleName(feature.getAccessibleName());
    }

    /**
     * Sets the accessible description on the adapted component.
     */
    private void setAccessibleDescription(){
        button.getAccessibleContext().setAccessibleDescription(feature.getAccessibleDescription());
    }

    /**
     * Sets an enabled state to the button by evaluating the enabled state of the feature
     * and performing additional checks imposed by action parameter sources.
     */
    private void checkEnabled() {
        boolean enabled = feature.isEnabled();

        // Each source's count must lie within the descriptor's min and max, inclusive; e.g. min 1
        // and max 1 disable the button with 0 or 2 items. This is skipped when the feature itself
        // is disabled.
        if (enabled && feature.hasParameters()) {
            for (ActionParameterDescriptor desc : feature.getParameterList()) {
                ParameterSource<?> src = sources.get(desc.getImplementationType());
                int count = src.getParameterCount();

                if (count < desc.getMinCount()) {
                    enabled = false;

                } else if (count > desc.getMaxCount()) {
                    enabled = false;
                }
            }
        }

        button.setEnabled(enabled);
    }


    /**
     * Receives property change events from associated source implementations.
     *
     * @param evt  source event
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Any property change from any source triggers a full re-check; the event content is not
        // used.
        checkEnabled();
    }
}
