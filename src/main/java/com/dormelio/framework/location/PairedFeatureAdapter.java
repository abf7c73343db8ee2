package com.dormelio.framework.location;

import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.platform.PlatformIssues;
import com.dormelio.util.SwingRunnerSupport;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * A {@link FeatureAdapter} for {@link FeaturePair}s backed by menuitems, checkboxes, radiobuttons or other
 * buttons.
 */
public class PairedFeatureAdapter
    extends FeatureAdapter
    implements ActionListener, MetaDataListener
{
    /** Indicates whether we support text. */
    private boolean text = false;

    /** Indicates whether we support icons. */
    private boolean icon = false;

    /** Indicates whether we support tooltips. */
    private boolean tips = false;

    /** The {@link FeaturePair} that we adapt. */
    private FeaturePair pair;

    /** The {@link AbstractButton} that we adapt. */
    private AbstractButton button;

    /** Hold on the name override, if present. */
    private String nameOverride = null;

    /** Hold on to the tooltip override, if present. */
    private String tipOverride = null;

    /** True icon. */
    private CachedImageIcon trueIcon;

    /** False icon. */
    private CachedImageIcon falseIcon;

    /**
     * @param cref the {@link Feature#getClientReference()} key
     * @param pair the feature.
     * @param btn the component.
     * @param c the location overall container.
     */
    public void init(String cref, FeaturePair pair, AbstractButton btn, Container c)
    {
        // The base adapter is bound to the "on" feature. getFeature is overridden to return
        // whichever feature is currently active.
        super.init(cref, pair.getOn(), btn, c);

        this.pair = pair;
        this.button = btn;
        // trueIcon sets the selected icon and falseIcon the normal icon.
        trueIcon = new CachedImageIcon(new ImageSetter() {
            @Override
            public void setIcon(Icon icon)
            {
                button.setSelectedIcon(icon);
            }
        });
        falseIcon = new CachedImageIcon(new ImageSetter() {
            @Override
            public void setIcon(Icon icon)
            {
                button.setIcon(icon);
            }
        });

        // Overrides come from the "on" feature first and fall back to "off". These hint names
        // carry no prefix.
        nameOverride = pair.getOn().getHintValue(".nameOverride", String.class);
        if (nameOverride == null) {
            nameOverride = pair.getOff().getHintValue(".nameOverride", String.class);
        }
        tipOverride = pair.getOn().getHintValue(".tooltipOverride", String.class);
        if (tipOverride == null) {
            tipOverride = pair.getOff().getHintValue(".tooltipOverride", String.class);
        }
        pair.getOn().addMetaDataListener(this);
        pair.getOff().addMetaDataListener(this);

        // The initial state is copied before the action listener is attached.
        button.setEnabled(pair.isEnabled());
        button.setSelected(pair.isSelected());
        button.addActionListener(this);

        // Both features are applied to the same button in turn, with "off" last.
        setAccessibilityInfo(pair.getOn());
        setAccessibilityInfo(pair.getOff());
    }

    /**
     * Use the accessiblity name or description set on the feature, or use the feature name or description if the
     * accessibility ones are null.
     */
    private void setAccessibilityInfo(ActionFeature f)
    {
        String name = (f.getAccessibleName() != null) ? f.getAccessibleName() : f.getName();
        String description =
            (f.getAccessibleDescription() != null) ? f.getAccessibleDescription() : f.getDescription();
        AccessibilityUtils.setAccessibleInfo(button, name, description);
    }

    /**
     * Overrides {@link FeatureAdapter#setHasText(boolean)}
     *
     * @param hasText indicates whether text should be used for the button.
     */
    @Override
    public void setHasText(boolean hasText)
    {
        if (text == hasText)
            return;

        text = hasText;
        if (text) {
            // When text is switched on, the override is re-read using the current hint prefix,
            // from the "on" feature only. This replaces the value read in init.
            nameOverride = pair.getOn().getHintValue(getHintName(".nameOverride"), String.class);
            String txt = nameOverride;
            // While selected, the button shows the "off" name, because a click will then trigger
            // "off".
            if (pair.isSelected()){
                if (txt == null){
                    txt = pair.getOff().getName();
                }
                button.setText(txt);
            } else {
                if (txt == null) {
                    txt = pair.getOn().getName();
                }
                button.setText(txt);
            }
        } else {
            getButton().setText(null);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dormelio.framework.location.FeatureAdapter#setHasIcon(boolean)
     */
    public void setHasIcon(boolean hasIcon)
    {
        if (icon == hasIcon)
            return;

        icon = hasIcon;
        if (icon) {
            // The icons are crossed: the "on" icon shows while unselected, and the "off" icon
            // shows while selected.
            falseIcon.set(pair.getOn().getDefaultIcon());
            trueIcon.set(pair.getOff().getDefaultIcon());
        } else {
            getButton().setSelectedIcon(null);
            getButton().setIcon(null);
        }
    }

    /**
     * Overrides {@link FeatureAdapter#setHasToolTip(boolean)}
     *
     * @param hasTip indicates whether a tool-tip is needed for the button.
     */
    @Override
    public void setHasToolTip(boolean hasTip)
    {
        if (tips == hasTip)
            return;

        tips = hasTip;
        if (tips) {
            updateTip();
        } else {
            getButton().setToolTipText(null);
        }

    }

    /**
     * Returns our button.
     *
     * @return <code>AbstractButton</code> for this adapter.
     */
    public AbstractButton getButton()
    {
        return button;
    }

    /**
     * Overrides {@link FeatureAdapter#getFeature()}: Returns the "off" feature of the pair when the pair is
     * selected, otherwise the "on" feature.
     *
     * @return the feature that the button currently triggers.
     */
    @Override
    public Feature getFeature()
    {
        // Returns the feature that the next click will trigger.
        return pair.isSelected() ? pair.getOff() : pair.getOn();
    }

    /**
     * @see FeatureAdapter#dispose().
     */
    @Override
    public void dispose()
    {
        button.removeActionListener(this);
        pair.getOn().removeMetaDataListener(this);
        pair.getOff().removeMetaDataListener(this);
    }

    /**
     * Toggles the pair's selection when the button is activated.
     *
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // When there are multiple contexts, the toggle is handed to the event thread through
        // SwingRunnerSupport. Otherwise it runs in the calling thread.
        if (PlatformIssues.JWS_HAS_MULTIPLE_CONTEXTS) {
            SwingRunnerSupport.invokeOnEventThread(new Runnable() {
                @Override
                public void run()
                {
                    doPerformAction();
                }
            });
        } else {
            doPerformAction();
        }
    }

    private void doPerformAction()
    {
        // Make sure button state matches feature pair state toggle, in case button
        // is in multiple menus.
        updateState();

        // A disabled pair still has its button refreshed, but its selection is not toggled.
        if (pair.isEnabled()) {
            pair.setSelected(!pair.isSelected());
        }
    }

    /**
     * Updates the button text.
     */
    private void updateText()
    {
        if (!text)
            return;

        String label = nameOverride;
        if ( label == null ) {
            if (pair.isSelected()){
                label = pair.getOff().getName();
            } else {
                label = pair.getOn().getName();
            }
        }
        // A null label clears the text only if some text is currently shown. Unchanged text is not
        // set again.
        if (label == null) {
            if (button.getText() != null){
                button.setText(label);
            }
        } else if (!label.equals(button.getText())) {
            button.setText(label);
        }
    }

    /**
     * Updates the button's tooltip.
     */
    private void updateTip()
    {
        if (!tips)
            return;

        String tooltip = tipOverride;
        if ( tooltip == null ) {
            if (pair.isSelected()) {
                tooltip = pair.getOff().getDescription();
            } else {
                tooltip = pair.getOn().getDescription();
            }
        }
        button.setToolTipText(tooltip);
    }

    /**
     * Listens for enabled, icon and name changes in the features.
     *
     * @see MetaDataListener#metaDataChanged(MetaDataEvent)
     */
    @Override
    public void doMetaDataChanged(MetaDataEvent e)
    {
        String id = e.getID();
        if (id.equals("Feature.enabled")) {
            updateState();
        } else if (icon && id.equals("Action.dftIcon")) {
            if (e.getSourceFeature() == pair.getOn()) {
                falseIcon.set(pair.getOn().getDefaultIcon());
            } else {
                trueIcon.set(pair.getOff().getDefaultIcon());
            }
        } else if (text && id.equals("Feature.name")) {
            updateText();
        }
    }

    /**
     * Also runs on enabled-state events, so selection, text and tooltip are re-read from the pair
     * at that point.
     */
    private void updateState()
    {
        button.setEnabled(pair.isEnabled());
        button.setSelected(pair.isSelected());
        updateText();
        updateTip();
    }

    /**
     * @param hint
     *            the base hint.
     * @return returns a location hint based on the current hint prefix and the specified base hint.
     */
    private String getHintName(String hint)
    {
        // The prefix comes from the base adapter. For example, ".nameOverride" is prefixed with
        // it.
        return getHintPrefix() + hint;
    }
}
