package com.dormelio.framework.location;

import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.awt.Container;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A <code>JLabel</code> adapter for a {@link NumericFeature}. The label shows the feature value as text and
 * the feature's default icon.
 */
public class NumericLabelFeatureAdapter
    extends FeatureAdapter
{
    private NumericFeature         feature;
    private JLabel                 label;

    /**
     * Set by method injection after construction, not by the constructor.
     */
    private Logger                 log;

    /**
     * @param lgr Injected logger.
     */
    @Inject
    public void initLogger(Logger lgr)
    {
        log = lgr;
    }

    /**
     * @param cref the {@link Feature#getClientReference()} key.
     * @param nf the feature.
     * @param lbl the label.
     * @param c the location overall container.
     */
    public void initAdapter(String cref, NumericFeature nf, JLabel lbl, Container c)
    {
        // Unlike NumericFeatureAdapter, no default is substituted here. The feature must already
        // have a non-null value, because toString is called on it below.
        super.init(cref, nf, lbl, c);

        label = lbl;
        feature = nf;

        // The listener is attached before the first render, so value changes from this point on
        // reach the label.
        feature.addMetaDataListener(this);
        updateValue(nf.getValue().toString());
        // A null default icon leaves the label's current icon in place.
        if (nf.getDefaultIcon() != null){
            updateIcon(nf.getDefaultIcon());
        }
    }

    /** @see FeatureAdapter#dispose(). */
    @Override
    public void dispose()
    {
        getNumericFeature().removeMetaDataListener(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dormelio.framework.location.FeatureAdapter#setHasText(boolean)
     */
    @Override
    public void setHasText(boolean hasText)
    {
        //We always have text
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dormelio.framework.location.FeatureAdapter#setHasToolTip(boolean)
     */
    @Override
    public void setHasToolTip(boolean hasTip)
    {
        //We always have a tooltip
    }

    /**
     * @return the numeric feature
     */
    public NumericFeature getNumericFeature()
    {
        return feature;
    }

    /*=====================================================================*
     * FeatureAdapter Overrides
     */

    @Override
    public void doMetaDataChanged(MetaDataEvent evt)
    {
        String id = evt.getID();
        if (id.equals("Feature.name")) {
            // Name changes don't affect the label.
        } else if (id.equals("NumericFeature.defaultIcon")) {
                // Only an Image value is applied. A null or non-Image value keeps the previous
                // icon.
                updateIcon(evt.getNewValue());
        } else if (id.equals("ValueFeature.value")) {
            // The event's new value must be non-null, because it is converted with toString.
            updateValue(evt.getNewValue().toString());
        } else if (id.equals("Feature.description")) {
            updateToolTip();
        } else if (id.equals("Feature.enabled")) {
            // The enabled flag controls visibility, not the label's enabled state.
            label.setVisible(feature.isEnabled());

        }
    }


    /**
     * Updates the label text when the <code>Feature</code> value changes.
     * @param newVal - Updated value text.
     */
    private void updateValue(String newVal)
    {
           if (label != null){
                label.setText(newVal);
           }
    }

    /**
     * Updates the component tool-tip when the feature description changes.
     */
    private void updateToolTip()
    {
        if (label != null){
            label.setToolTipText(feature.getDescription());
        }

    }

    private void updateIcon(Object image)
    {
        Icon icon = null;

        // instanceof is already false for null, so the null check adds nothing.
        if (image != null && image instanceof Image){
            if ( label != null ) {
                icon = new ImageIcon((Image) image);
                label.setIcon(icon);
            }
        }
    }

}
