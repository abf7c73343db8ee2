package com.dormelio.framework.location;

import com.dormelio.framework.feature.ActionFeature;

/**
 * A class that screens a pair of related <code>ActionFeature</code> objects, one
 * on and one off, in terms of whether a selection should be made in one or the
 * other.
 */

public class FeaturePair
{
    // Instance Attributes : --------------------------------------------------------------

    /**
     * Primary feature for selecting a pair of items - a simple on/off toggle.
     */

    ActionFeature on  = null;

    /**
     * Alternate feature for selecting a pair of items - a reverse toggle.
     */

    ActionFeature off = null;

    String        other = null;

    /**
     * Flag indicating the pair items are valid.
     */

    boolean       valid = false;

    // Public Instance Methods : ----------------------------------------------------------

    /**
     * Associates the first member of a pair, which will be the on-side.
     *
     * @param f1     the first member of the pair.
     */

    public FeaturePair(ActionFeature f1)
    {
        this.on = f1;
    }

    /**
     * Finishes construction of a pair of related <code>ActionFeature</code> objects,
     * or declares the pair as invalid.
     *
     * @param f2     the second feature of the pair.
     */

    public void finish(ActionFeature f2)
    {
        // Needs at least one actionIsOn hint. A missing hint lets the other decide; two equal
        // hints leave the pair invalid. E.g. f1 no hint, f2 false: on=f1, off=f2.
        valid = false;
        ActionFeature f1 = on;
        Boolean on1 = f1.getHintValue("actionIsOn", Boolean.class);
        Boolean on2 = f2.getHintValue("actionIsOn", Boolean.class);
        // Cleared first, so an invalid pair returns null from getOn.
        this.on = null;

        // Neither feature hinted, so the pair stays invalid.
        if (on1 == null && on2 == null)
            return;

        if (on1 == null)
        {
            if (on2)
            {
                this.on = f2;
                this.off = f1;
            }
            else
            {
                this.on = f1;
                this.off = f2;
            }
            valid = true;
        }
        else if (on2 == null)
        {
            if (on1)
            {
                this.on = f1;
                this.off = f2;
            }
            else
            {
                this.on = f2;
                this.off = f1;
            }
            valid = true;
        }
        else if (on1.booleanValue() == on2.booleanValue())
        {
            // Both hints agree, so the pair stays invalid.
        }
        else
        {
            if (on1)
            {
                this.on = f1;
                this.off = f2;
            }
            else
            {
                this.on = f2;
                this.off = f1;
            }
            valid = true;
        }
    }

    /**
     * Returns whether the pair of items is valid.
     *
     * @return true if the pair of items is valid.
     */

    public boolean isValid()
    {
        return valid;
    }

    /**
     * Returns the 'on' feature.
     *
     * @return the value feature associated with a true selection.
     */

    public ActionFeature getOn()
    {
        return on;
    }

    /**
     * Returns the 'off' feature.
     *
     * @return the value feature associated with an unselected condition.
     */

    public ActionFeature getOff()
    {
        return off;
    }

    /**
     * Returns the enabled state of the feature set.
     *
     * @return true if either feature is enabled.
     */

    public boolean isEnabled()
    {
        // Assumes a valid pair; on an invalid one, on or off is null.
        return on.isEnabled() || off.isEnabled();
    }

    /**
     * Returns the current selection state of the <code>FeaturePair</code> object.
     *
     * @return true if the second feature is enabled for action, implying that the
     * first value feature should be set.
     */

    public boolean isSelected()
    {
        // Selected means the off action is available, i.e. the on side has taken effect.
        return off.isEnabled();
    }

    /**
     * Changes the selected state of the <code>FeaturePair</code> object.
     *
     * @param value   the new value for the feature set.
     */

    public void setSelected(boolean value)
    {
        // Fires the matching action only when that feature is enabled; otherwise nothing happens.
        if (value)
        {
            if (on.isEnabled())
                on.fireActionFeatureListeners();
        }
        else
        {
            if (off.isEnabled())
                off.fireActionFeatureListeners();
        }
    }
}
