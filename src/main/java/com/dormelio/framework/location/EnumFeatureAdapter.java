package com.dormelio.framework.location;

import com.dormelio.framework.feature.AbstractFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.platform.PlatformIssues;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;

/**
 * An adapter class devoted to connecting an {@link EnumeratedFeature} object to
 * GUI elements.
 *
 * @see EnumeratedFeature
 */

public class EnumFeatureAdapter extends FeatureAdapter implements ActionListener
{
    /**
     * Same object that super.init stores, kept typed as EnumeratedFeature so value text, icons and
     * value requests need no cast.
     */
    private EnumeratedFeature feature   = null;
    /**
     * The menu item when one is given, else the parent container. Added buttons go into it, and
     * whether it is a JComboBox decides how selections are read and applied.
     */
    private Container         enumContainer = null;
    /**
     * Reset to true in init. While true, a disabled feature also hides the item and every added
     * button.
     */
    private boolean           hideWhenDisabled = true;

    /**
     * Both flags start false. addItem sets a button's text and icon only if the flag was already
     * on when the button was added; later value text and icon events refresh only the buttons
     * already present.
     */
    private boolean           wantsText = false;
    private boolean           wantsIcons = false;

    private Logger            logger;

    /**
     * GUI item objects mapped to the enum values they represent.  The item
     * objects are either the display text of an item in a JComboBox or a button
     * added through {@link #addItem(AbstractButton, Object)}.
     */
    private Map<Object,Object> enumMap  = new HashMap<Object,Object>();

    /**
     * Created by Guice. init must run before any other call, as EnumFeatureAdapterProvider.get
     * does.
     */
    @Inject
    public EnumFeatureAdapter(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Initializes an adapter object, and wires in a feature with controller
     * GUI elements.
     *
     * @param hintPrefix  the prefix string to be used for any overriding
     *                    hint names.
     * @param feature     the feature containing the default values.
     * @param item        if non-{@code null}, the menu item to adapt.
     * @param container   the parent of this object.
     */
    void init(String hintPrefix, EnumeratedFeature feature, Container item, Container container)
    {
        // The base init throws IllegalArgumentException for a null item and reads the name and
        // tooltip override hints.
        super.init(hintPrefix, feature, item, container);

        this.feature = feature;

        if (item == null)
            enumContainer = container;
        else
            enumContainer = item;

        // A combo box is listened to as a whole; buttons get this listener one by one in addItem.
        if (enumContainer instanceof JComboBox)
            ((JComboBox) enumContainer).addActionListener(this);

        hideWhenDisabled = true;

        if (item != null)
        {
            item.setEnabled(feature.isEnabled());
            if (hideWhenDisabled)
                item.setVisible(feature.isEnabled());
        }
        // Events reach doMetaDataChanged through FeatureAdapter.metaDataChanged, which queues them
        // rather than handling them inline.
        feature.addMetaDataListener(this);

        // Must follow the enumContainer assignment, because that container receives the accessible
        // name and description.
        setContainerAccessibilityInfo();
    }
    /**
     * Set the accessible name and description for the container.  If the
     * accessible name or description for this feature has been set, it will
     * be used; otherwise the feature name and description will be used.
     */
    private void setContainerAccessibilityInfo()
    {
        // A null accessible name or description falls back to the plain feature name or
        // description.
        String accName = feature.getAccessibleName() != null ? feature.getAccessibleName() : feature.getName();
        String description = feature.getAccessibleDescription() != null ?  feature.getAccessibleDescription() : feature.getDescription();
        AccessibilityUtils.setAccessibleInfo(enumContainer, accName, description);
    }
    /**
     * Set the accessible name for the button, with no accessible description.
     *
     * @param button the control where the accessible name is set
     * @param accessibleName the accessible name (for non-visual UI)
     */
    private void setItemAccessibilityInfo(AbstractButton button, String accessibleName)
    {
        AccessibilityUtils.setAccessibleInfo(button, accessibleName , null);
    }

    public void setHasToolTip(boolean hasToolTip)
    {
        // tooltips are not handled by this adapter
    }

    public void setHasText(boolean hasText)
    {
        // An unchanged flag returns early, so repeated calls do not reset text set elsewhere.
        if (wantsText == hasText)
            return;

        wantsText = hasText;

        // Turning text off clears only the container's own text; text already set on added buttons
        // stays.
        if (wantsText)
            setText();
        else if (enumContainer instanceof AbstractButton)
        {
            AbstractButton button = (AbstractButton) enumContainer;
             button.setText(null);
        }
    }

    /**
     * Only a button container shows the feature name; combo boxes and other containers are left as
     * they are.
     */
    public void setText()
    {
        if (enumContainer instanceof AbstractButton)
        {
            AbstractButton button = (AbstractButton) enumContainer;
            button.setText(feature.getName());
        }
    }
    
    public void setHasIcon(boolean hasIcon)
    {
        if (wantsIcons == hasIcon)
            return;

        wantsIcons = hasIcon;

        if (wantsIcons)
            setIcon();
        else if (enumContainer instanceof AbstractButton)
        {
            AbstractButton button = (AbstractButton) enumContainer;
            button.setIcon(null);
        }
    }

    /**
     * A null default icon clears any icon shown before.
     */
    public void setIcon()
    {
        if (enumContainer instanceof AbstractButton)
        {
            AbstractButton button = (AbstractButton) enumContainer;
            Image image = feature.getDefaultIcon();
            if (image != null)
                button.setIcon(new ImageIcon(image));
            else
                button.setIcon(null);
        }
    }
    /**
     * Adds a new button to the adapter's container.  The text
     * and icon image will be set if {@link #setHasText(boolean)} and possibly
     * {@link #setHasIcon(boolean)} have been set to true for this adapter.
     *
     * @param button     the button to handle GUI actions.
     * @param enumValue  the enum value associated with the key.
     */

    public void addItem(AbstractButton button, Object enumValue)
    {
        // Null is rejected because doPerformAction treats a null lookup as an unmapped button and
        // logs an error.
        if (enumValue == null)
            throw new IllegalArgumentException("associated enum value is NULL: " + feature);
        // Keyed by the button itself. Adding the same button again replaces its value and
        // registers this listener a second time.
        enumMap.put(button, enumValue);
        button.addActionListener(this);
        if (wantsText)
        {
            // With no per-value text, the value's toString is shown and also becomes the
            // accessible name.
            String text = feature.getValueText(enumValue);
            if (text == null && enumValue != null)
            {
                text = enumValue.toString();
            }
            button.setText(text);
            setItemAccessibilityInfo(button, text);
        }
        if (wantsIcons)
        {
            Image iconImage = feature.getValueIconImage(enumValue);
            Icon  icon = iconImage == null ? null : new ImageIcon(iconImage);
            button.setIcon(icon);
        }

        // Reflects the value at add time; later changes arrive as ValueFeature.value events.
        button.setSelected(enumValue.equals(feature.getValue()));

        if (hideWhenDisabled)
            button.setVisible(feature.isEnabled());

        // The button stays usable if the feature can be set directly or a change can be requested.
        if (!feature.isMutable() && !feature.isChangeRequestSupported())
            button.setEnabled(false);

        // Added to the container last, once text, icon, selection and state are set.
        enumContainer.add(button);
    }

    /**
     * Adds a new item to the combo box attached to the adapter.  The display
     * string of the value is added to the combo box.
     *
     * @param enumValue  the enum value associated with the key.
     */

    public void addItem(Object enumValue)
    {
        if (!(enumContainer instanceof JComboBox))
            throw new IllegalArgumentException("incompatible enum container type: " + enumContainer.getClass().getName());
        if (enumValue == null)
            throw new IllegalArgumentException("associated enum value is NULL: " + feature);

        // Combo entries are keyed by display text, so two values with equal text share one key and
        // the later value wins the lookup.
        String item = feature.getValueText(enumValue);

        enumMap.put(item, enumValue);
        
        JComboBox cb = (JComboBox) enumContainer;
        // Detached because JComboBox.addItem selects the first item put into an empty box and
        // fires an action event, which would push that value into the feature.
        cb.removeActionListener(this);
        cb.addItem(item);
        // Reattached before the current value is selected; that event maps to the value the
        // feature already holds, so doPerformAction changes nothing.
        cb.addActionListener(this);

        // Set current selection.

        if (enumValue.equals(feature.getValue()))
            cb.setSelectedItem(item);
    }

    /**
     * Special handling for action events. This routine is used to manage enum
     * feature actions on both Swing combo boxes and dropdown menu items (since
     * they've been turned into button groups).
     *
     * @param ev  combo box action that occurred.
     */

    public void actionPerformed(ActionEvent ev)
    {
        // Captured as final so the Runnable below can use it.
        final Object src = ev.getSource();
        // When this platform flag is set, handling goes through
        // SwingRunnerSupport.invokeOnEventThread instead of running inside the listener call.
        if (PlatformIssues.JWS_HAS_MULTIPLE_CONTEXTS)
        {
            SwingRunnerSupport.invokeOnEventThread(new Runnable()
                {
                    public void run()
                    {
                        doPerformAction(src);
                    }
                });
        }
        else
        {
            doPerformAction(src);
        }
    }

    /**
     * Applies the selection made on the combo box or button to the feature.
     *
     * @param src              the combo box or button that generated the event
     */
    private void doPerformAction(Object src)
    {
        // An unmapped combo selection logs an error and clears the selection.
        if (src instanceof JComboBox)
        {
            JComboBox cb = (JComboBox) enumContainer;
            Object    val = enumMap.get(cb.getSelectedItem());

            if (val == null)
            {
                logger.error("Enumerated feature " + feature.getPath() + ": action event maps to null value");
                cb.setSelectedItem(null);
                return;
            }

            // Set new value.

            if (!val.equals(feature.getValue()))
            {
                // With change requests, the GUI is first put back to the current value and the new
                // one only requested; the selection moves when a ValueFeature.value event confirms
                // it.
                if (feature.isChangeRequestSupported())
                {
                    applySelection(feature.getValue());
                    feature.requestValue(val);
                }
                else
                {
                    // A direct set; the resulting value event updates the GUI through
                    // applySelection.
                    feature.setValue(val);
                }
            }
        }
        else
        {
            AbstractButton button = (AbstractButton) src;
            Object         val = enumMap.get(button);

            // An unmapped button is deselected so it does not show as chosen.
            if (val == null)
            {
                logger.error("Enumerated feature " + feature.getPath() + ": action event maps to null value");
                button.setSelected(false);
                return;
            }

            // Set new value.

            if (!val.equals(feature.getValue()))
            {
                // Same request flow as the combo box: revert the buttons, then ask for the new
                // value.
                if (feature.isChangeRequestSupported())
                {
                    applySelection(feature.getValue());
                    feature.requestValue(val);
                }
                else
                {
                    feature.setValue(val);
                }
            }
            else
            {
                // If they have clicked on the current selection, make
                // sure it stays selected.
                button.setSelected(true);
            }
        }
    }

    /**
     * Changes the selected value attached to the feature represented by this
     * adapter.  If the container is a combo box, it will select the value,
     * otherwise it will select the corresponding button and unselect the others.
     *
     * @param value   the enum feature value to select.
     */

    private void applySelection(Object value)
    {
        if (enumContainer instanceof JComboBox)
        {
            // A combo box is selected by display text, the same key used in addItem.
            String item = feature.getValueText(value);
            JComboBox cb = (JComboBox) enumContainer;
            cb.setSelectedItem(item);
        }
        else
        {
            // Each button is selected only if its mapped value equals value; a null value
            // deselects them all.
            for (Object obj : enumMap.keySet())
            {
                AbstractButton fe = (AbstractButton)obj;
                if (fe == null)
                    continue;
                fe.setSelected(value != null && value.equals(enumMap.get(fe)));
            }
        }
    }

    /**
     * Responds to metadata modifications on a feature. If the value feature or
     * its underlying data have been changed, these changes are reflected in the
     * GUI object represented by the adapter.
     *
     * @param ev    metadata change event to respond to.
     */

    public void doMetaDataChanged(MetaDataEvent ev)
    {
        String id = ev.getID();
        // A value change updates the selection, then announces the new value text to screen
        // readers.
        if (id.equals("ValueFeature.value"))
        {
            Object value = ev.getNewValue();
            applySelection(value);

            if (enumContainer != null)
            {
                String valueText = feature.getValueText(value);
                // Every '&' is removed before announcing, e.g. "Sa&ve" is read as "Save".
                if (valueText != null)
                {
                    // Filter out the '&' character before passing the text
                    // on for screen reader output.

                    valueText = valueText.replace("&", "");

                    // Fire a property change to trigger the screen reader to
                    // render the value.
                    enumContainer.getAccessibleContext().firePropertyChange("AccessibleDescription", "", valueText);
                }
            }
        }
        else if (id.equals("Feature.enabled"))
        {
            // The enabled state goes to the main component and, for a non-combo container, to
            // every added button as well.
            Component component = getComponent();
            if (component != null)
            {
                component.setEnabled(feature.isEnabled());
                if (hideWhenDisabled)
                    component.setVisible(feature.isEnabled());
            }

             if (!(component instanceof JComboBox))
             {
                for (Object obj : enumMap.keySet())
                {
                    AbstractButton b = (AbstractButton) obj;
                    if (b == null)
                        continue;
                    b.setEnabled(feature.isEnabled());
                    if (hideWhenDisabled)
                        b.setVisible(feature.isEnabled());
                }
             }
        }
        else if (id.equals("Feature.name"))
        {
            // Only the main component's text changes, using the name override when one exists.
            if (wantsText)
            {
                Component component = getComponent();
                if (component != null && component instanceof AbstractButton)
                    setButtonText((AbstractButton)component, feature);
            }
        }
        else if ("EnumeratedFeature.valueText" == id)
        {
            // Refreshes the text of every added button; a value without text logs a message each
            // time and shows its toString.
            if (wantsText)
            {
                if (!(enumContainer instanceof JComboBox))
                {
                    // combo box items are not updated here
                    for (Object obj : enumMap.keySet())
                    {
                        AbstractButton button = (AbstractButton)obj;
                        Object enumValue = enumMap.get(button);
                        if (enumValue != null)
                        {
                            String text = feature.getValueText(enumValue);
                            if (text == null && enumValue != null)
                            {
                                logger.message(this, "addItem", "Feature item " + feature
                                        + " has no per-value display text for " + enumValue
                                        + ", using toString text.");
                                text = enumValue.toString();
                            }
                            button.setText(text);
                        }
                    }
                }
            }
        }
        else if ("EnumeratedFeature.valueIconImage" == id)
        {
            // Refreshes each added button's icon; a null image clears it.
            if (wantsIcons)
            {
                if (!(enumContainer instanceof JComboBox))
                {
                    // combo box items are not updated here
                    for (Object obj : enumMap.keySet())
                    {
                        AbstractButton button = (AbstractButton)obj;
                        Object enumValue = enumMap.get(button);
                        if (enumValue != null)
                        {
                            Image iconImage = feature.getValueIconImage(enumValue);
                            Icon  icon = iconImage == null ? null : new ImageIcon(iconImage);
                            button.setIcon(icon);
                        }
                    }
                }
            }
        }
        else if ("EnumeratedFeature.defaultIcon" == id)
        {
            // The default icon belongs to the container only, not to the added buttons.
            if (wantsIcons)
                setIcon();
        }
    }

    /**
     * Kills an adapter and detaches it from the owning feature, removing the
     * listeners and any buttons that were added to the container.
     */

    public void dispose()
    {
        // Detaching stops new metadata events, but one already queued by metaDataChanged can still
        // reach doMetaDataChanged afterwards.
        feature.removeMetaDataListener(this);

        if (enumContainer instanceof JComboBox)
            ((JComboBox) enumContainer).removeActionListener(this);
        else
        {
            for (Object obj : enumMap.keySet())
            {
                AbstractButton button = (AbstractButton)obj;
                if (button != null)
                {
                    button.removeActionListener(this);
                    enumContainer.remove(button);
                }
            }
        }
        // After clearing, a late action event finds no mapping and takes the logged null-value
        // path.
        enumMap.clear();
    }

    /**
     * Sets the text for a button using the label override if it exists
     *
     * @param button     the button displaying the text
     * @param feature    the feature from which to pick up the override
     */

    private void setButtonText(AbstractButton button, AbstractFeature feature)
    {
        // Does nothing unless text display is on.
        if (!wantsText)
            return;

        String text = getNameOverride();
        if (text == null)
            text = feature.getName();
        button.setText(text);
    }
}
