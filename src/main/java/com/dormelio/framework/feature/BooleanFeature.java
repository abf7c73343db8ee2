package com.dormelio.framework.feature;

import java.awt.Image;

/**
 * A BooleanFeature is a binary-choice feature with associated icon
 * images and text labels for the two values.
 */
public class BooleanFeature extends ValueFeature<Boolean>
{
    /**
     * Hint used to indicate that the feature represents JAWS true state.
     */
    public static final String HINT_JAWS_TRUE = "JAWSTrue";

    /**
     * Hint used to indicate that the feature represents JAWS false state.
     */
    public static final String HINT_JAWS_FALSE = "JAWSFalse";

    /**
     * Key for icon image used when boolean value is true.
     */
    public static final String TRUE_ICON = "BooleanFeature.trueIconImage";

    /**
     * Key for label text describing boolean true.
     */
    public static final String TRUE_TEXT = "BooleanFeature.trueText";

    /**
     * Key for icon image used when boolean value is false.
     */
    public static final String FALSE_ICON = "BooleanFeature.falseIconImage";

    /**
     * Key for label text describing boolean false.
     */
    public static final String FALSE_TEXT = "BooleanFeature.falseText";

    /**
     * Key for icon image used when pressing the feature
     * (e.g. when the mouse press is down on a button press feature
     * or when a toggle feature is pressed and being held for a change
     * to "rollover" mode).
     */
    public static final String PRESSED_ICON = "BooleanFeature.pressedIconImage";

    /**
     * Key for an image used for the feature when disabled
     * and representing the true boolean state.
     */
    public static final String DISABLED_TRUE_ICON =
                    "BooleanFeature.disabledTrueIconImage";

    /**
     * Key for an image used for the feature when disabled
     * and representing the false boolean state.
     */
    public static final String DISABLED_FALSE_ICON =
                    "BooleanFeature.disabledFalseIconImage";

    /**
     * Key for an image used for the feature when mouse rolls over
     * and representing the true boolean state.
     */
    public static final String ROLLOVER_TRUE_ICON =
                    "BooleanFeature.rolloverTrueIconImage";

    /**
     * Key for an image used for the feature when mouse rolls over
     * and representing the false boolean state.
     */
    public static final String ROLLOVER_FALSE_ICON =
                    "BooleanFeature.rolloverFalseIconImage";

    /**
     * Key for the keystroke used to invoke the feature.
     */
    public static final String KEYSTROKE = "BooleanFeature.keystroke";

    /**
     * Creates a new BooleanFeature object.
     */
    public BooleanFeature()
    {
        // The value type is fixed before the first value is stored. The value starts as false
        // rather than null, because validateMetaDatumAssignment below rejects a null value.
        super.initType(Boolean.class);
        super.setValue(false);
        
        // Each key is registered with the type its value must have. Icon keys take java.awt.Image,
        // and the text keys and KEYSTROKE take String. The getters below read each key back as
        // that same type, so a key and its registered type must change together.
        initMetaDatumType(TRUE_ICON, Image.class);
        initMetaDatumType(TRUE_TEXT, String.class);
        initMetaDatumType(FALSE_ICON, Image.class);
        initMetaDatumType(FALSE_TEXT, String.class);
        initMetaDatumType(PRESSED_ICON, Image.class);
        initMetaDatumType(DISABLED_TRUE_ICON, Image.class);
        initMetaDatumType(DISABLED_FALSE_ICON, Image.class);
        initMetaDatumType(ROLLOVER_TRUE_ICON, Image.class);
        initMetaDatumType(ROLLOVER_FALSE_ICON, Image.class);
        // String<keystroke>
        initMetaDatumType(KEYSTROKE, String.class);
    }

    /**
     * Gets the icon image used when boolean value is true.
     *
     * @return icon image, null otherwise
     */
    public Image getTrueIcon()
    {
        return getMetaDatumAs(Image.class, TRUE_ICON);
    }

    /**
     * Sets the icon image used when boolean value is true.
     *
     * @param icon true icon image
     */
    public void setTrueIcon(Image icon)
    {
        super.setMetaDatum(TRUE_ICON, icon);
    }

    /**
     * Gets the text describing when boolean value is true.
     *
     * @return text describing when boolean value is true,
     *  null otherwise
     */
    public String getTrueText()
    {
        return getMetaDatumAs(String.class, TRUE_TEXT);
    }

    /**
     * Sets the text describing when boolean value is true.
     *
     * @param text describing when boolean value is true
     */
    public void setTrueText(String text)
    {
        super.setMetaDatum(TRUE_TEXT, text);
    }

    /**
     * Gets the false icon image.
     *
     * @return false icon image, null otherwise
     */
    public Image getFalseIcon()
    {
        return getMetaDatumAs(Image.class, FALSE_ICON);
    }

    /**
     * Sets the icon image used when boolean value is false.
     *
     * @param icon false icon image
     */
    public void setFalseIcon(Image icon)
    {
        super.setMetaDatum(FALSE_ICON, icon);
    }

    /**
     * Gets the text describing when boolean value is false.
     *
     * @return text describing when boolean value is false,
     *  null otherwise
     */
    public String getFalseText()
    {
        return getMetaDatumAs(String.class, FALSE_TEXT);
    }

    /**
     * Sets the text describing when boolean value is false.
     *
     * @param text describing when boolean value is false
     */
    public void setFalseText(String text)
    {
        super.setMetaDatum(FALSE_TEXT, text);
    }

    /**
     * Gets the image icon used when pressing a feature.
     *
     * @return press feature icon image, null otherwise
     */
    public Image getPressedIcon()
    {
        return getMetaDatumAs(Image.class, PRESSED_ICON);
    }

    /**
     * Sets the icon image used when pressing a feature.
     *
     * @param icon press feature icon image
     */
    public void setPressedIcon(Image icon)
    {
        super.setMetaDatum(PRESSED_ICON, icon);
    }

    /**
     * Gets the icon image used when this feature is disabled
     * and representing the "true" state.
     *
     * @return "disabled" true icon image, null otherwise
     */
    public Image getDisabledTrueIcon()
    {
        return getMetaDatumAs(Image.class, DISABLED_TRUE_ICON);
    }

    /**
     * Sets the icon image used when this feature is disabled
     * and representing the "true" state.
     *
     * @param icon "disabled" true icon image
     */
    public void setDisabledTrueIcon(Image icon)
    {
        super.setMetaDatum(DISABLED_TRUE_ICON, icon);
    }

    /**
     * Gets the icon image used when this feature is disabled
     * and representing the "false" state.
     *
     * @return "disabled" false icon image
     */
    public Image getDisabledFalseIcon()
    {
        return getMetaDatumAs(Image.class, DISABLED_FALSE_ICON);
    }

    /**
     * Sets the icon image used when this feature is disabled
     * and representing the "false" state.
     *
     * @param icon "disabled" false icon image
     */
    public void setDisabledFalseIcon(Image icon)
    {
        super.setMetaDatum(DISABLED_FALSE_ICON, icon);
    }

    /**
     * Gets the icon image used when this feature is rolled over
     * and representing the "true" state.
     *
     * @return "rollover" true icon image
     */
    public Image getRolloverTrueIcon()
    {
        return getMetaDatumAs(Image.class, ROLLOVER_TRUE_ICON);
    }

    /**
     * Sets the icon image used when this feature is rolled over
     * and representing the "true" state.
     *
     * @param icon "rollover" true icon image
     */
    public void setRolloverTrueIcon(Image icon)
    {
        super.setMetaDatum(ROLLOVER_TRUE_ICON, icon);
    }

    /**
     * Gets the icon image used when this feature is rolled over
     * and representing the "false" state.
     *
     * @return "rollover" false icon image
     */
    public Image getRolloverFalseIcon()
    {
        return getMetaDatumAs(Image.class, ROLLOVER_FALSE_ICON);
    }

    /**
     * Sets the icon image used when this feature is rolled over
     * and representing the "false" state.
     *
     * @param icon "rollover" false icon image
     */
    public void setRolloverFalseIcon(Image icon)
    {
        super.setMetaDatum(ROLLOVER_FALSE_ICON, icon);
    }

    /**
     * Gets the key stroke used by the feature.
     *
     * @return feature key stroke
     */
    public String getKeyStroke()
    {
        // Returns null when no keystroke has been set. The string is stored as given and is not
        // parsed here.
        return super.getMetaDatumAs(String.class, KEYSTROKE);
    }

    /**
     * Sets the key stroke used by the feature.
     *
     * @param keystroke string describing feature key stroke
     */
    public void setKeyStroke(String keystroke)
    {
        super.setMetaDatum(KEYSTROKE, keystroke);
    }

    /**
     * Performs value null check.
     */
    @Override
    protected void validateMetaDatumAssignment(String key, Object value)
    {
        // The superclass checks run first. Null is then refused only for the feature value. This
        // class adds no null check for the icon, text or keystroke keys.
        super.validateMetaDatumAssignment(key, value);

        // This literal must stay in step with the key under which ValueFeature stores the value.
        // If the two differ, this null check silently never fires. EnumeratedFeature relies on the
        // same literal.
        if (("ValueFeature.value".equals(key)) && (value == null))
        {
            throw new IllegalArgumentException("Null value not allowed");
        }
    }
}
