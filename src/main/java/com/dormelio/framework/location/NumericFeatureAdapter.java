package com.dormelio.framework.location;

import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.gui.AccessibilityUtils;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An adapter between a <code>JSlider</code> or <code>JProgressBar</code> and a {@link NumericFeature} (Integer).
 */
public class NumericFeatureAdapter
    extends FeatureAdapter
    implements PropertyChangeListener, ChangeListener
{
    private NumericFeature<Integer> feature;
    private JSlider slider;
    private JProgressBar progressBar;
    private Integer value;
    /**
     * Keyed by parameter type, so when two sources report the same type only the last one in the
     * list is kept.
     */
    private Map<Class<?>, ParameterSource<?>> sources = new HashMap<Class<?>, ParameterSource<?>>();

    /**
     * @param cref the {@link Feature#getClientReference()} key
     * @param nf the feature.
     * @param s the component.
     * @param c the location overall container.
     */
    void init(String cref, NumericFeature<Integer> nf, JSlider s, Container c)
    {
        super.init(cref, nf, s, c);

        slider = s;
        feature = nf;

        // The last value pushed to the component. It is set to the feature's value once that
        // value is known, below.
        value = 0;
        // Runs after the component field is assigned, because checkEnabled skips components that
        // are still null.
        checkEnabled();
        // A missing feature value becomes 0, so the feature and the cached value agree before any
        // listener is attached.
        if (feature.getValue() == null) {
            feature.setValue(0);
        }
        slider.setValue(feature.getValue());
        value = feature.getValue();

        // Attached only after the feature has a value. From here on, every slider change is
        // written back to the feature.
        slider.addChangeListener(this);

        feature.addMetaDataListener(this);
        setDescription();

        setAccessibilityInfo();
    }

    /**
     * @param cref the {@link Feature#getClientReference()} key
     * @param nf the feature.
     * @param pb the component.
     * @param c the location overall container.
     */
    void init(String cref, NumericFeature<Integer> nf, JProgressBar pb, Container c)
    {
        super.init(cref, nf, pb, c);

        progressBar = pb;
        feature = nf;

        value = 0;
        checkEnabled();
        if (feature.getValue() == null) {
            feature.setValue(0);
        }
        progressBar.setValue(feature.getValue());
        value = feature.getValue();

        progressBar.addChangeListener(this);

        feature.addMetaDataListener(this);
        setDescription();

        setAccessibilityInfo();
    }

    /**
     * @param cref the {@link Feature#getClientReference()} key
     * @param srcList the set of {@link ParameterSource}s for the feature.
     * @param nf the feature.
     * @param sl the component.
     * @param c the location overall container.
     */
    void init(String cref, Collection<ParameterSource<?>> srcList, NumericFeature<Integer> nf, JSlider sl,
        Container c)
    {
        // Sources are recorded before the shared init runs. A duplicate parameter type replaces
        // the earlier entry.
        for (ParameterSource<?> src : srcList) {
            sources.put(src.getParameterType(), src);
        }

        init(cref, nf, sl, c);
    }

    /**
     * @param cref the {@link Feature#getClientReference()} key
     * @param srcList the set of {@link ParameterSource}s for the feature.
     * @param nf the feature.
     * @param bar the component.
     * @param c the location overall container.
     */
    void init(String cref, Collection<ParameterSource<?>> srcList, NumericFeature<Integer> nf, JProgressBar bar,
        Container c)
    {
        for (ParameterSource<?> src : srcList) {
            sources.put(src.getParameterType(), src);
        }

        init(cref, nf, bar, c);
    }

    /*===========================================================================*
     * ACCESSIBILITY SUPPORT
     */

    /**
     * Use the accessiblity name or description set on the feature, or use the feature name or description if the
     * accessibility ones are null.
     */
    private void setAccessibilityInfo()
    {
        String name = (feature.getAccessibleName() != null) ? feature.getAccessibleName() : feature.getName();
        String description =
            (feature.getAccessibleDescription() != null) ? feature.getAccessibleDescription() : feature
                .getDescription();
        AccessibilityUtils.setAccessibleInfo(slider != null ? slider : progressBar, name, description);
    }

    /*=======================================================================*
     * FeatureAdapter implementation
     */

    /** Overrides {@link FeatureAdapter#setHasText(boolean)}: Does nothing. */
    @Override
    public void setHasText(boolean hasText)
    {
        /* nothing */
    }

    /** Overrides {@link FeatureAdapter#setHasToolTip(boolean)}: Does nothing. */
    @Override
    public void setHasToolTip(boolean hasTip)
    {
        /* nothing */
    }

    /** @see FeatureAdapter#dispose(). */
    @Override
    public void dispose()
    {
        getNumericFeature().removeMetaDataListener(this);
        // Every recorded parameter source is detached from this adapter, whatever its type.
        for (ParameterSource<?> src : sources.values()) {
            src.removePropertyChangeListener(this);
        }
    }

    /** @see FeatureAdapter#doMetaDataChanged(MetaDataEvent). */
    @Override
    public void doMetaDataChanged(MetaDataEvent evt)
    {
        String id = evt.getID();
        // Event IDs are matched as literal strings. Any other ID is ignored.
        if (id.equals("Feature.enabled")) {
            checkEnabled();
        } else if (id.equals("ValueFeature.value")) {
            setValue();
        } else if (id.equals("Feature.description")) {
            setDescription();
        }
    }

    /** @see ChangeListener#stateChanged(ChangeEvent) */
    @Override
    public void stateChanged(ChangeEvent e)
    {
        // Only a slider writes back. A progress bar change never alters the feature, so it only
        // displays the value.
        if (slider != null) {
            feature.setValue(slider.getValue());
        }
    }

    /** Handles <code>ParameterSource</code> property change events. */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Any property of any source, such as COUNT_PROPERTY, triggers a re-read of the enabled
        // state. The event contents are not used.
        checkEnabled();
    }

    /*=======================================================================*
     * Member Access
     */

    /**
     * Returns our feature.
     *
     * @return {@link NumericFeature} for this adapter.
     */
    public NumericFeature<Integer> getNumericFeature()
    {
        return feature;
    }

    /**
     * @return the slider.
     */
    public JSlider getSlider()
    {
        return slider;
    }

    /**
     * @return the progress bar.
     */
    public JProgressBar getProgressBar()
    {
        return progressBar;
    }

    /*=======================================================================*
     * Property Upadate
     */

    /** Sets the progress bar or slider value to the feature value if it changed. */
    private void setValue()
    {
        // Skipped when the feature value equals the cached one. This also ends the round trip from
        // a slider move: the slider is set to the value it already holds, which fires no further
        // change.
        if (!value.equals(feature.getValue())) {
            if (progressBar != null) {
                progressBar.setValue(feature.getValue());
            } else if (slider != null) {
                slider.setValue(feature.getValue());
            }
            // The cache is updated after the component, so the next event with the same value does
            // nothing.
            value = feature.getValue();
        }
    }

    /** Sets the component tool-tip to the feature description. */
    private void setDescription()
    {
        String desc = feature.getDescription();
        // Only one of slider and progressBar is set by init, so the order of these checks does not
        // matter.
        if (slider != null) {
            slider.setToolTipText(desc);
        } else if (progressBar != null) {
            progressBar.setToolTipText(desc);
        }
    }

    /** Enables or disables the component to match its feature. */
    private void checkEnabled()
    {
        boolean enabled = feature.isEnabled();
        if (slider != null) {
            slider.setEnabled(enabled);
        } else if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
    }
}
