package com.dormelio.framework.location;

import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.gui.AccessibilityUtils;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;

/**
 * Adapter class for attaching string features and enums and the corresponding combo box.
 */

public class EnumStringFeatureAdapter extends FeatureAdapter implements ActionListener, FocusListener
{
    /**
     * eFeature supplies the list entries and chosen value; sFeature holds the text shown, typed or
     * selected.
     */
    private EnumeratedFeature   eFeature = null;
    private StringFeature       sFeature = null;
    private JComboBox           comboBox = null;
    private boolean             hideWhenDisabled = true;
    /**
     * Taken from the combo box only after it is made editable.
     */
    private ComboBoxEditor      editor = null;

    /**
     * Display text of the combo box items mapped to the enum values they
     * represent.
     */
    private Map<Object,Object> enumMap  = new HashMap<Object,Object>();

    /**
     * Initializes an adapter object, and wires in a feature with controller
     * GUI elements.
     *
     * @param hintPrefix  the prefix string to be used for any overriding
     *                    hint names.
     * @param ef          the enum feature.
     * @param sf          the string  feature.
     * @param item        if non-{@code null}, the menu item to adapt.
     * @param container   the parent of this object.
     */
    void init(String hintPrefix, EnumeratedFeature ef, StringFeature sf, JComboBox item, Container container)
    {
        // The base init throws IllegalArgumentException for a null item, so comboBox is non-null
        // in everything below.
        super.init(hintPrefix, ef, item, container);

        eFeature = ef;
        sFeature = sf;
        comboBox = item;

        // Attach listeners to combo box and combo-box editor.

        comboBox.addActionListener(this);
        // Always editable, so text matching no list entry can be typed; the editor is fetched
        // after this.
        comboBox.setEditable(true);
        editor = comboBox.getEditor();
        editor.addActionListener(this);
        editor.getEditorComponent().addFocusListener(this);

        // sFeature is followed for value and enabled changes, eFeature for all metadata changes.
        sFeature.addValueChangeListener(this);
        sFeature.addMetaDataListener("Feature.enabled", this);
        eFeature.addMetaDataListener(this);

        hideWhenDisabled = true;

        if (item != null)
        {
            item.setEnabled(eFeature.isEnabled());
            if (hideWhenDisabled)
                item.setVisible(eFeature.isEnabled());
        }

        setContainerAccessibilityInfo();
    }

    /**
     * Set the accessible name and description for the container.  If the
     * accessible name or description for this feature has been set, it will
     * be used; otherwise the feature name and description will be used.
     */
    private void setContainerAccessibilityInfo()
    {
        String accName = eFeature.getAccessibleName() != null ? eFeature.getAccessibleName() : eFeature.getName();
        String description = eFeature.getAccessibleDescription() != null ?  eFeature.getAccessibleDescription() : eFeature.getDescription();
        AccessibilityUtils.setAccessibleInfo(comboBox, accName, description);
    }

    /**
     * This class does not care about availability of text.
     */
    public void setHasText(boolean hasText)
    {
    }

    /**
     * This class does not care about availability of tool tip text.
     */
    public void setHasToolTip(boolean hasToolTip)
    {
    }

    /**
     * Adds a new item to the combo box attached to the adapter.  The display
     * string of the value is added to the combo box.
     *
     * @param enumValue  the enum value associated with the key.
     */

    public void addItem(Object enumValue)
    {
        if (enumValue == null)
            throw new IllegalArgumentException("associated enum value is NULL: " + eFeature);

        String item = eFeature.getValueText(enumValue);

        // Keyed by display text, so a typed string equal to an entry's text maps to that entry's
        // value.
        enumMap.put(item, enumValue);

        // Detached because JComboBox.addItem selects the first item put into an empty box and
        // fires an action event.
        comboBox.removeActionListener(this);
        comboBox.addItem(item);
        comboBox.addActionListener(this);

        // Set current selection.

        if (enumValue.equals(eFeature.getValue()))
            comboBox.setSelectedItem(item);
    }

    /**
     * Special handling for action events. This method handles both events
     * that arise from a user selecting an item in the combo box, and from the
     * user typing into the combo box editable portion.
     *
     * @param ev  combo box action that occurred.
     */
    public void actionPerformed(ActionEvent ev)
    {
        // Only the JComboBox commands "comboBoxEdited" and "comboBoxChanged" are handled; events
        // with any other command are ignored.
        if (ev.getActionCommand().equals("comboBoxEdited"))
        {
            // User edited the string.
            String str = (String) editor.getItem();

            // Detached around setValue so this adapter does not react to the change it makes
            // itself.
            sFeature.removeMetaDataListener(this);
            sFeature.setValue(str);
            sFeature.addMetaDataListener("Feature.enabled", this);
        }
        else if (ev.getActionCommand().equals("comboBoxChanged"))
        {
            // A value has been selected from the list; ignore it if it
            // does not map to an enum value.

            Object val = enumMap.get(comboBox.getSelectedItem());

            // Text that matches no entry's display text maps to null and leaves both features
            // unchanged.
            if (val == null)
                return;

            // Set new value.
            eFeature.removeMetaDataListener(this);
            sFeature.removeMetaDataListener(this);
            // The enum is set first, then the string gets the selected display text, so both
            // features describe the same choice.
            eFeature.setValue(val);
            sFeature.setValue((String) comboBox.getSelectedItem());
            eFeature.addMetaDataListener(this);
            sFeature.addMetaDataListener("Feature.enabled", this);
        }
    }

    public void doMetaDataChanged(MetaDataEvent ev)
    {
        // Detached so the selection changes below do not fire actionPerformed and write back into
        // the features.
        comboBox.removeActionListener(this);
        // Events from eFeature pass through here without effect; only sFeature events change the
        // box.
        if (ev.getSource() == sFeature)
        {
            if (ev.getID().equals("Feature.enabled"))
            {
                // Enabled state controls only editability; picking from the list stays possible.
                boolean isEnabled = ((Boolean) ev.getNewValue()).booleanValue();
                comboBox.setEditable(isEnabled);
            }
            else
            {
                String str = (String) ev.getNewValue();
                // Selects only when different, so an equal value causes no selection change.
                if (!str.equals(comboBox.getSelectedItem()))
                    comboBox.setSelectedItem(str);
            }
        }
        comboBox.addActionListener(this);
    }

    /**
     * Kills an adapter and detaches it from the owning enum feature and the
     * combo box.
     */

    public void dispose()
    {
        eFeature.removeMetaDataListener(this);
        sFeature.removeMetaDataListener("Feature.enabled", this);
        sFeature.removeValueChangeListener(this);
        editor.removeActionListener(this);
        editor.getEditorComponent().removeFocusListener(this);

        comboBox.removeActionListener(this);
        enumMap.clear();
    }

    // FocusListener interface

    public void focusLost(FocusEvent event)
    {
    }

    public void focusGained(FocusEvent event)
    {
        // Selecting all on focus lets typed text replace the current entry.
        editor.selectAll();
    }
}
