/*
 * Places broker features into a NavigationPanel according to each feature's navigationArea hint,
 * building a Swing control and a framework adapter for each one and removing both when the feature
 * goes. The add and remove paths dispatch on the same area values. For the menu, button, option
 * and selector areas, the adapters map records which adapter was created, and through it which
 * component, so that removal can find that component and dispose of the adapter. In the selector
 * area, a list, a goto action and a selected-screen value all share one injected
 * ScreenListFeatureAdapter, and the panel switches between a combo box and a label. Notifications
 * that carry the docking hint dock or undock the panel, and all others are logged and dropped.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.NavigationPanel;
import com.dormelio.classroom.swing.components.SButton;
import com.dormelio.classroom.swing.components.SCheckBox;
import com.dormelio.classroom.swing.components.SToggleButton;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.BrokerAdapter;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.ListFeature;
import com.dormelio.framework.feature.Notification;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.framework.feature.ValueFeature;
import com.dormelio.framework.feature.whiteboard.ScreenInfo;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.framework.location.ActionFeatureAdapter;
import com.dormelio.framework.location.ActionFeatureAdapterProvider;
import com.dormelio.framework.location.BooleanFeatureAdapter;
import com.dormelio.framework.location.BooleanFeatureAdapterProvider;
import com.dormelio.framework.location.FeatureAdapter;
import com.dormelio.framework.location.StringFeatureAdapter;
import com.dormelio.framework.location.StringFeatureAdapterProvider;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * This handler looks at hints to determine what area in a navigation panel
 * to place a feature.
 */
public class NavigationLocationHandler extends AbstractSwingLocationHandler
{
    private static final String LOCATION = "navigation";
    /**
     * Hint key whose value picks the target area; the constants that follow are the area values it
     * recognises.
     */
    private static final String AREA = "navigationArea";
    private static final String OPTIONS_MENU_AREA = "optionsMenu";
    private static final String PREVIOUS_ACTION_AREA = "previousAction";
    private static final String NEXT_ACTION_AREA = "nextAction";
    private static final String SELECTOR_AREA = "selector";
    private static final String OPTION_AREA = "optionArea";
    private static final String CONTENT_LIST = "contentList";

    /**
     * Hint key that names an options-menu section; PANEL_SECTION is the section this handler
     * creates itself when the panel is set.
     */
    private static final String MENU_SECTION = "navigationMenuSection";
    private static final String PANEL_SECTION = "panelSection";

    /**
     * Hint holding a float sort position for menu items and panel options.
     */
    private static final String ORDER = "order";
    /**
     * Notification hint whose boolean value docks the panel when true and undocks it when false.
     */
    private static final String NAV_DOCKED = "navigation.docked";
    private static final String COMPONENT_TYPE = "componentType";

    /**
     * Maps each feature to the adapter made for it; removal takes the component to pull out of the
     * panel from that adapter. Every selector feature maps to the same screenListAdapter.
     */
    private Map<Feature, FeatureAdapter> adapters
            = new HashMap<Feature, FeatureAdapter>();

    private MenuSectionSupport menuSupport = new MenuSectionSupport();

    private NavigationPanel navigationPanel;
    private ActionFeatureAdapterProvider actionAdapterProvider;
    private BooleanFeatureAdapterProvider booleanAdapterProvider;
    private StringFeatureAdapterProvider stringAdapterProvider;
    private ScreenListFeatureAdapter screenListAdapter;

    /**
     * Guice calls this after construction, which registers the handler under the navigation
     * location.
     */
    @Inject
    public void initBrokerAdapter(BrokerAdapter brokerAdapter)
    {
        brokerAdapter.addLocationHandler(LOCATION, this);
    }

    @Inject
    public void initAdapterProviders(
            ActionFeatureAdapterProvider actionAdapterProvider,
            BooleanFeatureAdapterProvider booleanAdapterProvider,
            StringFeatureAdapterProvider stringAdapterProvider)
    {
        this.actionAdapterProvider = actionAdapterProvider;
        this.booleanAdapterProvider = booleanAdapterProvider;
        this.stringAdapterProvider = stringAdapterProvider;
    }

    @Inject
    public void initScreenListAdapter(ScreenListFeatureAdapter adapter)
    {
        this.screenListAdapter = adapter;
    }

    /**
     * Must be called before any feature or notification arrives, since those paths use the panel
     * directly. It also hands the panel's options menu to menuSupport and adds this handler's own
     * section.
     */
    public void setNavigationPanel(NavigationPanel navigationPanel)
    {
        this.navigationPanel = navigationPanel;

        menuSupport.setMenu(navigationPanel.getOptionsMenu());
        menuSupport.addSection(PANEL_SECTION);
    }

    @Override
    protected void addFeatureSwing(Feature feature)
    {
        // A feature whose area matches none of these is ignored. removeFeatureSwing repeats the
        // same comparisons, and the two chains have to stay matched so that a feature is removed
        // from the place it was added.
        Object area = feature.getHintValue(AREA);
        if (area.equals(OPTIONS_MENU_AREA))
        {
            addMenuOption(feature);
        }
        else if (area.equals(PREVIOUS_ACTION_AREA))
        {
            addPreviousAction(feature);
        }
        else if (area.equals(NEXT_ACTION_AREA))
        {
            addNextAction(feature);
        }
        else if (area.equals(SELECTOR_AREA))
        {
            addSelector(feature);
        }
        else if (area.equals(OPTION_AREA))
        {
            addPanelOption(feature);
        }
        else if (area.equals(CONTENT_LIST))
        {
            addContentList(feature);
        }
    }

    @Override
    protected void removeFeatureSwing(Feature feature)
    {
        Object area = feature.getHintValue(AREA);
        if (area.equals(NavigationLocationHandler.OPTIONS_MENU_AREA))
        {
            removeMenuOption(feature);
        }
        else if (area.equals(PREVIOUS_ACTION_AREA))
        {
            removePreviousAction(feature);
        }
        else if (area.equals(NEXT_ACTION_AREA))
        {
            removeNextAction(feature);
        }
        else if (area.equals(SELECTOR_AREA))
        {
            removeSelector(feature);
        }
        else if (area.equals(OPTION_AREA))
        {
            removePanelOption(feature);
        }
        else if (area.equals(CONTENT_LIST))
        {
            removeContentList(feature);
        }
    }

    @Override
    protected void deliverNotificationSwing(Notification n)
    {
        // The presence of the hint selects this branch. Its value is then read with a default of
        // false, so a hint that does not resolve to true undocks the panel.
        if (n.hasHint(NAV_DOCKED))
        {
            boolean dock = n.getHintValue(NAV_DOCKED, false);
            navigationPanel.setDocked(dock);
        }
        else
        {
            logger.message(this, "deliverNotificationSwing",
                    "Ignoring notification: " + n);
        }
    }

    @Override
    protected void abortNotificationSwing(Notification n)
    {
        // Aborted notifications are only logged, whatever hints they carry.
        logger.message(this, "abortNotificationSwing",
                "Ignoring notification: " + n);
    }

    @Override
    protected void announceNotificationSwing(Notification n)
    {
        // currently no features to announce
    }

    /**
     * Action features become menu items and boolean features become check-box menu items, and in
     * both cases the adapter shows the feature's text. Any other feature type gets no control and
     * is not recorded.
     */
    private void addMenuOption(Feature feature)
    {
        JComponent c = null;
        Object o = null;

        if (feature instanceof ActionFeature)
        {
            ActionFeature af = (ActionFeature)feature;
            CMenuItem mi = new CMenuItem();
            ActionFeatureAdapter aa = actionAdapterProvider.get(LOCATION, af,
                    mi, null);
            aa.setHasText(true);
            c = mi;
            o = aa;
        }
        else if (feature instanceof BooleanFeature)
        {
            BooleanFeature bf = (BooleanFeature)feature;
            CCheckBoxMenuItem cbmi = new CCheckBoxMenuItem();
            BooleanFeatureAdapter ba = booleanAdapterProvider.get(LOCATION, bf,
                    cbmi, null);
            ba.setHasText(true);
            c = cbmi;
            o = ba;
        }

        if (c != null)
        {
            adapters.put(feature, (FeatureAdapter)o);

            // String.valueOf turns a missing section hint into the text "null" instead of
            // throwing.
            Object section = feature.getHintValue(MENU_SECTION);
            // A missing order hint places the item at order 0.
            Float orderHint = feature.getHintValue(ORDER, Float.class);
            float order = orderHint != null ? orderHint : 0f;

            menuSupport.add(c, String.valueOf(section), order);
        }
    }

    private void removeMenuOption(Feature feature)
    {
        // Features never recorded in adapters, for example a type that got no control, are
        // ignored. The component is read from the adapter before the adapter is disposed.
        if (adapters.containsKey(feature))
        {
            FeatureAdapter a = adapters.remove(feature);
            menuSupport.remove((JComponent)a.getComponent());
            a.dispose();
        }
    }

    /**
     * Only action features get a previous button, an SButton showing the icon and a tooltip but no
     * text. Other types are neither shown nor recorded.
     */
    private void addPreviousAction(Feature feature)
    {
        AbstractButton c = null;
        ActionFeatureAdapter adapter = null;

        if (feature instanceof ActionFeature)
        {
            ActionFeature af = (ActionFeature)feature;
            SButton b = new SButton();
            ActionFeatureAdapter aa = actionAdapterProvider.get(LOCATION, af,
                    b, null);
            aa.setHasIcon(true);
            aa.setHasToolTip(true);
            c = b;
            adapter = aa;
        }

        if (c != null)
        {
            adapters.put(feature, adapter);
            navigationPanel.addPreviousButton(c);
        }
    }

    private void removePreviousAction(Feature feature)
    {
        if (adapters.containsKey(feature))
        {
            FeatureAdapter a = adapters.remove(feature);
            navigationPanel.removePreviousButton(
                    (AbstractButton)a.getComponent());
            a.dispose();
        }

    }

    /**
     * Mirrors addPreviousAction, but places the button in the panel's next slot.
     */
    private void addNextAction(Feature feature)
    {
        AbstractButton c = null;
        ActionFeatureAdapter adapter = null;

        if (feature instanceof ActionFeature)
        {
            ActionFeature af = (ActionFeature)feature;
            SButton b = new SButton();
            ActionFeatureAdapter aa = actionAdapterProvider.get(LOCATION, af,
                    b, null);
            aa.setHasIcon(true);
            aa.setHasToolTip(true);
            c = b;
            adapter = aa;
        }

        if (c != null)
        {
            this.adapters.put(feature, adapter);
            navigationPanel.addNextButton(c);
        }
    }

    private void removeNextAction(Feature feature)
    {
        if (adapters.containsKey(feature))
        {
            FeatureAdapter a = adapters.remove(feature);
            navigationPanel.removeNextButton((AbstractButton)a.getComponent());
            a.dispose();
        }
    }

    /**
     * The shared screenListAdapter holds at most one list feature and one selected-screen value
     * feature. Adding the same one again returns early, and adding a different one while one is
     * held throws IllegalStateException.
     */
    private void addSelector(Feature feature)
    {
        if (feature instanceof ListFeature)
        {
            ListFeature<ScreenInfo> lf = screenListAdapter.getListFeature();
            if (lf == feature)
            {
                // already added
                return;
            }
            else
            {
                if (lf != null)
                {
                    throw new IllegalStateException(
                            "Already have a list feature");
                }
                lf = (ListFeature<ScreenInfo>)feature;
            }

            // A combo the adapter still has is reused; otherwise a new one is created.
            JComboBox cb = screenListAdapter.getCombo();
            if (cb == null)
            {
                cb = new JComboBox();
            }

            screenListAdapter.init(cb, lf);

            adapters.put(lf, screenListAdapter);

            // When a list arrives, its combo takes the place of any selected-screen label already
            // in the panel.
            JLabel label = screenListAdapter.getAlternateLabel();
            if (label != null)
            {
                navigationPanel.removeSelectorComponent(label);
            }

            navigationPanel.addSelectorComponent(cb);

        }
        else if (feature instanceof ActionFeature)
        {
            // A goto action has no control of its own here; it is handed to the shared adapter and
            // recorded so that removal can find it.
            screenListAdapter.initGotoAction((ActionFeature)feature);
            adapters.put(feature, screenListAdapter);
        }
        else if (feature instanceof ValueFeature)
        {
            ValueFeature<ScreenInfo> vf
                    = screenListAdapter.getSelectedScreenFeature();
            if (vf == feature)
            {
                // already added
                return;
            }
            else
            {
                if (vf != null)
                {
                    throw new IllegalStateException(
                            "Already have a value feature");
                }
            }

            JLabel label = screenListAdapter.getAlternateLabel();

            if (label == null)
            {
                // A newly made label copies every text it is given into its tooltip, so the full
                // text can also be read on hover.
                label = new JLabel()
                {
                    @Override
                    public void setText(String text)
                    {
                        super.setText(text);
                        setToolTipText(text);
                    }
                };
            }

            screenListAdapter.initSelectedFeature(label,
                    (ValueFeature)feature);

            adapters.put(feature, screenListAdapter);

            // The label is added only while no combo is active; while a list is present, the combo
            // shows the selection instead.
            if (!screenListAdapter.isComboActive())
            {
                navigationPanel.addSelectorComponent(label);
            }
        }
    }

    private void removeSelector(Feature feature)
    {
        // Only features recorded against the shared adapter are handled. Each role checks that the
        // adapter still holds this very feature, and throws IllegalArgumentException if it does
        // not.
        if (adapters.get(feature) == screenListAdapter)
        {
            adapters.remove(feature);

            if (feature instanceof ListFeature)
            {
                if (screenListAdapter.getListFeature() != feature)
                {
                    throw new IllegalArgumentException("wrong list feature");
                }
                JComboBox cb = screenListAdapter.getCombo();
                if (cb != null)
                {
                    navigationPanel.removeSelectorComponent(cb);
                }

                screenListAdapter.removeListFeature();

                // Undoes the swap made in addSelector: once the combo is gone, the label comes
                // back if a selected-screen feature remains.
                if (screenListAdapter.getSelectedScreenFeature() != null)
                {
                    JLabel label = screenListAdapter.getAlternateLabel();
                    if (label != null)
                    {
                        navigationPanel.addSelectorComponent(label);
                    }
                }
            }
            else if (feature instanceof ActionFeature)
            {
                if (screenListAdapter.getGotoAction() != feature)
                {
                    throw new IllegalArgumentException("wrong action feature");
                }
                screenListAdapter.removeGotoAction();
            }
            else if (feature instanceof ValueFeature)
            {
                if (screenListAdapter.getSelectedScreenFeature() != feature)
                {
                    throw new IllegalArgumentException("wrong value feature");
                }

                JLabel label = screenListAdapter.getAlternateLabel();
                if (label != null)
                {
                    navigationPanel.removeSelectorComponent(label);
                }

                screenListAdapter.removeSelectedScreenFeature();

                // In the same way, the combo comes back when the value feature goes and a list
                // feature is still present.
                if (screenListAdapter.getListFeature() != null)
                {
                    JComboBox cb = screenListAdapter.getCombo();
                    if (cb != null)
                    {
                        navigationPanel.addSelectorComponent(cb);
                    }
                }
            }

            // The shared adapter is disposed only when it holds nothing at all, so removing one
            // role leaves the others working.
            if (screenListAdapter.isEmpty())
            {
                screenListAdapter.dispose();
            }
        }
    }

    /**
     * Boolean features become a check box with white text when componentType is "checkBox", and an
     * icon-only toggle button otherwise. String features become an editable text field when
     * mutable and a read-only label when not. Every control shows a tooltip.
     */
    private void addPanelOption(Feature feature)
    {
        JComponent c = null;
        Object o = null;

        if (feature instanceof BooleanFeature)
        {
            BooleanFeature bf = (BooleanFeature)feature;
            BooleanFeatureAdapter ba = null;

            boolean isCheckBox = false;
            // hasHint is checked first, so a feature without a componentType hint falls through to
            // the toggle button.
            if (bf.hasHint(COMPONENT_TYPE)
                    && bf.getHintValue(
                    COMPONENT_TYPE).equals("checkBox"))
            {
                isCheckBox = true;
            }

            if (isCheckBox)
            {
                SCheckBox cb = new SCheckBox();
                cb.setForeground(Color.WHITE);
                ba = booleanAdapterProvider.get(LOCATION, bf, cb, null);
                ba.setHasText(true);
                ba.setHasIcon(false);
                ba.setHasToolTip(true);
                c = cb;
            }
            else
            {
                SToggleButton tb = new SToggleButton();
                ba = booleanAdapterProvider.get(LOCATION, bf, tb, null);
                ba.setHasText(false);
                ba.setHasIcon(true);
                ba.setHasToolTip(true);
                c = tb;
            }

            o = ba;
        }
        else if (feature instanceof StringFeature)
        {
            StringFeature sf = (StringFeature)feature;

            StringFeatureAdapter adapt;
            if (sf.isMutable())
            {
                JTextField fld = new JTextField();
                adapt = stringAdapterProvider.get(LOCATION, sf, fld, null);
                c = fld;
                o = adapt;
            }
            else
            {
                JLabel lbl = new JLabel();
                adapt = stringAdapterProvider.get(LOCATION, sf, lbl, null);
                c = lbl;
                o = adapt;
            }
            adapt.setHasText(true);
            adapt.setHasToolTip(true);
        }

        if (c != null)
        {
            adapters.put(feature, (FeatureAdapter)o);
            // As in the options menu, an absent order hint sorts the option at 0.
            Float orderHint = feature.getHintValue(ORDER, Float.class);
            float order = orderHint != null ? orderHint : 0f;
            navigationPanel.addOption(c, order);
        }
    }

    private void removePanelOption(Feature feature)
    {
        if (adapters.containsKey(feature))
        {
            FeatureAdapter a = adapters.remove(feature);
            navigationPanel.removeOption((JComponent)a.getComponent());
            a.dispose();
        }
    }

    /**
     * The feature supplies its own component, so no adapter is made and nothing is recorded in
     * adapters.
     */
    private void addContentList(Feature feature)
    {
        if (feature instanceof ComponentFeature)
        {
            ComponentFeature cf = (ComponentFeature)feature;
            Component c = cf.getComponent();
            navigationPanel.addContentList(c);
        }
    }

    private void removeContentList(Feature feature)
    {
        if (feature instanceof ComponentFeature)
        {
            ComponentFeature cf = (ComponentFeature)feature;
            // Removal uses the component the feature returns at this point, so it has to be the
            // same instance that was returned when the feature was added.
            navigationPanel.removeContentList(cf.getComponent());

            // re-dock the navigation panel if it is currently undocked
            if (!navigationPanel.isDocked())
            {
                navigationPanel.setDocked(true);
            }
        }
    }
}
