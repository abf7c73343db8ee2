package com.dormelio.classroom.swing;

import com.dormelio.classroom.swing.components.ButtonFocusDisplayer;
import com.dormelio.classroom.swing.components.SNavigationPanel;
import com.dormelio.classroom.swing.location.NavigationLocationHandler;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Panel with a bar of four fixed columns (previous buttons, next buttons, selectors, options)
 * above a content area that holds the content list. initI18n must run before selectors or content
 * lists are added, and initFeatureBroker before addContentList.
 */
public class NavigationPanel extends SNavigationPanel
{
    /**
     * A private identity key, so no other code can read or overwrite the Float order stored on
     * each option component.
     */
    private static final Object ORDER_KEY = new Object();

    private I18n i18n;
    private FeatureBroker featureBroker;
    private ActionFeature dockFeature;
    private GridBagConstraints previousConstraints;
    private GridBagConstraints nextConstraints;
    private JPanel selectorPanel;
    private GridBagConstraints selectorConstraints;
    private JPanel optionPanel;
    private Font font;
    private GridBagConstraints optionConstraints;
    private JPanel listPanel;

    public NavigationPanel()
    {
        this.addPropertyChangeListener(
            "docked", new PropertyChangeListener()
            {
                public void propertyChange(
                    PropertyChangeEvent e)
                {
                    // The dock feature exists only after the first addContentList, so dock changes
                    // before that leave no name to update.
                    if (dockFeature != null) {
                        // The "docked" new value must be a non-null Boolean, or unboxing throws.
                        boolean docked = (Boolean)e.getNewValue();

                        // The action name follows the dock state: the "show explorer" text while
                        // docked, the "hide explorer" text while undocked.
                        if (docked) {
                            dockFeature.setName(i18n.getString(StringsProperties.NAVIGATIONPANEL_SHOW_EXPLORER));
                        } else {
                            dockFeature.setName(i18n.getString(StringsProperties.NAVIGATIONPANEL_HIDE_EXPLORER));
                        }
                    }
                }
            });
        ArrowNavigation.install(this.topBar);

        // Undocking is allowed only while a content list is present; addContentList and
        // removeContentList switch it on and off.
        this.setCanUndock(false);

        // The look and feel must define "Button.font", or the next line throws on null.
        Font f = UIManager.getFont("Button.font");

        // The font is 11/12 of the button size, e.g. 12 pt becomes 11 pt.
        this.font = f.deriveFont(f.getSize() * 11f / 12f);

        JPanel p = (JPanel)this.getBarPane();

        // Fixed columns keep the bar order independent of call order: 0 previous, 1 next, 2
        // selectors, 3 options.
        p.setLayout(new GridBagLayout());

        this.previousConstraints = new GridBagConstraints();
        this.previousConstraints.gridx = 0;
        this.previousConstraints.weightx = 0;

        this.nextConstraints = new GridBagConstraints();
        this.nextConstraints.gridx = 1;
        this.nextConstraints.weightx = 0;

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 2;
        // Only the selector column takes spare width, which pushes the options to the right edge.
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.left = 6;
        this.selectorPanel = new JPanel(new GridBagLayout());
        this.selectorPanel.setOpaque(false);
        p.add(this.selectorPanel, gbc);

        // This is only a template; addSelectorComponent clones it, so insets set for one selector
        // do not carry over to later ones.
        this.selectorConstraints = new GridBagConstraints();
        this.selectorConstraints.weightx = 1;
        this.selectorConstraints.anchor = GridBagConstraints.WEST;

        gbc = new GridBagConstraints();
        gbc.gridx = 3;
        gbc.weightx = 0;
        this.optionPanel = new JPanel(new GridBagLayout());
        this.optionPanel.setOpaque(false);
        p.add(this.optionPanel, gbc);

        // Shared by every option. GridBagLayout keeps its own copy when a component is added, so
        // the same instance can be passed each time.
        this.optionConstraints = new GridBagConstraints();
        this.optionConstraints.insets.left = 6;

        JPanel c = (JPanel)this.getContentPane();

        c.setLayout(new BorderLayout());
        // The panel is not opaque, so this fill is its only background. It uses the first child's
        // colour inside a 1 pixel margin, e.g. a 200x100 panel is filled from (1,1) for 198x98.
        // With no child, nothing is filled.
        this.listPanel = new JPanel(new BorderLayout())
        {
            protected void paintComponent(
                Graphics g)
            {
                super.paintComponent( g);

                Component[] cs = this.getComponents();

                if (cs != null && cs.length != 0) {
                    g.setColor(
                        cs[0].getBackground());
                    g.fillRect(1, 1, this.getWidth() - 2, this.getHeight() - 2);
                }
            }
        };

        this.listPanel.setBorder(
            UIManager.getBorder("Navigation.contentBorder"));
        this.listPanel.setOpaque(false);
        c.add(this.listPanel, BorderLayout.CENTER);
    }

    /**
     * This method is called by the injection framework to set the location
     * handler.
     *
     * @param  locationHandler  Location handler
     */
    @Inject
    public void initLocationHandler(
        NavigationLocationHandler locationHandler)
    {
        locationHandler.setNavigationPanel(this);
    }

    /**
     * This method is called by the injection framework to set internationalized
     * text.
     *
     * @param  provider  Text provider
     */
    @Inject
    public void initI18n(
        I18nProvider provider)
    {
        // Must run before addSelectorComponent gets a combo box and before addContentList, since
        // both read i18n.
        this.i18n = provider.get(this);
        this.setTitle(i18n.getString(StringsProperties.NAVIGATIONPANEL_NAME));
        this.optionsButton.setToolTipText(i18n.getString(StringsProperties.NAVIGATIONPANEL_OPTIONSTIP));
        this.optionsButton.getAccessibleContext().setAccessibleName(i18n.getString(StringsProperties.NAVIGATIONPANEL_OPTIONS));
        this.optionsButton.getAccessibleContext().setAccessibleDescription(i18n.getString(StringsProperties.NAVIGATIONPANEL_OPTIONS));
    }

    /**
     * This method is called by the injection framework to set the feature
     * broker.
     *
     * @param  featureBroker  Feature broker
     */
    @Inject
    public void initFeatureBroker(
        FeatureBroker featureBroker)
    {
        this.featureBroker = featureBroker;
    }

    /**
     * Convert a float order to an integer index for a container.  Locate the
     * first component in the container whose floating order is greater than
     * the given order and return its index.
     *
     * @param  order      order to convert
     * @param  container  index to convert relative to
     *
     * @return  index of the first component in container whose floating order
     *          is greater than the given order, or -1 if there is none
     */
    public static int orderToIndex(
        float     order,
        Container container)
    {
        // The index counts every component, not only JComponents, so it matches the child index
        // that Container.add expects.
        int index = 0;

        for (Component c : container.getComponents()) {
            if (c instanceof JComponent) {
                JComponent jc = (JComponent)c;
                // Every JComponent in the container must carry a Float under ORDER_KEY, or
                // unboxing null throws. addOption sets it on every option it adds.
                float      o  = (Float)jc.getClientProperty(ORDER_KEY);

                // The test is strictly greater, so a new option goes after existing ones with an
                // equal order. Example: orders 1, 2, 3 plus a new 2 gives index 2, before the 3.
                if (o > order) {
                    return index;
                }
            }

            index++;
        }

        // An index of -1 makes Container.add append at the end.
        return -1;
    }

    /**
     * Add a button for navigating to the previous content.
     *
     * @param  button  button to add
     */
    public void addPreviousButton(
        AbstractButton button)
    {
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setContentAreaFilled(false);
        button.addFocusListener(new ButtonFocusDisplayer());

        JPanel p = (JPanel)this.getBarPane();

        p.add(button, this.previousConstraints);
        p.revalidate();
    }

    /**
     * Remove a button previously added for navigating to the previous content.
     *
     * @param  button  button to remove
     */
    public void removePreviousButton(
        AbstractButton button)
    {
        JPanel p = (JPanel)this.getBarPane();

        p.remove(button);
        p.revalidate();
    }

    /**
     * Add a button for navigating to the next content.
     *
     * @param  button  button to add
     */
    public void addNextButton(
        AbstractButton button)
    {
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setContentAreaFilled(false);
        button.addFocusListener(new ButtonFocusDisplayer());

        JPanel p = (JPanel)this.getBarPane();

        p.add(button, this.nextConstraints);
        p.revalidate();
    }

    /**
     * Remove a button previously added for navigating to the next content.
     *
     * @param  button  button to remove
     */
    public void removeNextButton(
        AbstractButton button)
    {
        JPanel p = (JPanel)this.getBarPane();

        p.remove(button);
        p.revalidate();
    }

    /**
     * Add a component used to select among different pieces of content.
     *
     * @param  selector  component to add
     */
    public void addSelectorComponent(
        JComponent selector)
    {
        // Cloned so that the insets set below apply to this selector only.
        GridBagConstraints gbc = (GridBagConstraints)this.selectorConstraints.clone();

        // Under look and feel code 502 the selector asks for the small size variant through the
        // "JComponent.sizeVariant" client property.
        if (Platform.getLAF() == Platform.LAF_AQUA) {
            selector.putClientProperty("JComponent.sizeVariant", "small");
        }

        selector.setFont(this.font);

        if (selector instanceof JComboBox) {
            ((JComboBox)selector).setMaximumRowCount(35);

            // Negative insets let the combo box extend 1 pixel above and 2 below its cell.
            if (Platform.getLAF() == Platform.LAF_AQUA) {
                gbc.insets.top    = -1;
                gbc.insets.bottom = -2;
            }

            selector.getAccessibleContext().setAccessibleName(i18n.getString(StringsProperties.NAVIGATIONPANEL_SCREENSELECTOR));
            selector.getAccessibleContext().setAccessibleDescription(i18n.getString(StringsProperties.NAVIGATIONPANEL_SCREENSELECTOR));
            selector.setToolTipText(i18n.getString(StringsProperties.NAVIGATIONPANEL_SCREENSELECTOR));
        } else if ((selector instanceof JLabel) || (selector instanceof JTextComponent)) {
            // A fixed width of 250 pixels with the natural height keeps the bar from shifting as
            // the text changes.
            selector.setPreferredSize(new Dimension(250,
                                                    selector.getPreferredSize().height));
            selector.setForeground(UIManager.getColor("NavigationPanel.textColor"));
            gbc.insets.top    = 4;
            gbc.insets.left   = 6;
            gbc.insets.bottom = 4;
            gbc.insets.right  = 6;
        }

        this.selectorPanel.add(selector, gbc);
        this.selectorPanel.revalidate();
    }

    /**
     * Remove a component previously used to select among different pieces of
     * content.
     *
     * @param  selector  component to remove
     */
    public void removeSelectorComponent(
        JComponent selector)
    {
        this.selectorPanel.remove(selector);
        this.selectorPanel.revalidate();
    }

    /**
     * Add an option component.  Where the option component is placed in the
     * navigation panel depends on the floating point order given.
     *
     * @param  option  component to add
     * @param  order   floating point order index for the component
     */
    public void addOption(
        JComponent option,
        float      order)
    {
        if (Platform.getLAF() == Platform.LAF_AQUA) {
            option.putClientProperty("JComponent.sizeVariant", "small");
        }

        option.setFont(this.font);
        if (option instanceof AbstractButton) {
            AbstractButton b = (AbstractButton)option;

            b.setBorder(BorderFactory.createEmptyBorder());
            b.setContentAreaFilled(false);
            b.addFocusListener(new ButtonFocusDisplayer());
        } else if ((option instanceof JLabel) || (option instanceof JTextComponent)) {
            option.setForeground(UIManager.getColor("NavigationPanel.textColor"));
        }

        // Set before the index lookup, because orderToIndex reads this key from every option
        // already in the panel.
        option.putClientProperty(ORDER_KEY, order);

        int index = orderToIndex(order, this.optionPanel);

        this.optionPanel.add(option, this.optionConstraints, index);
        this.optionPanel.revalidate();
    }

    /**
     * Remove an option component previously added.
     *
     * @param  option  component to remove
     */
    public void removeOption(
        JComponent option)
    {
        // Cleared so a removed option carries no stale order. addOption sets a fresh one if it is
        // added again.
        option.putClientProperty(ORDER_KEY, null);
        this.optionPanel.remove(option);
        this.optionPanel.revalidate();
    }

    /**
     * Add a component containing a list of navigable content.
     *
     * @param  contentList  component to add
     */
    public void addContentList(
        Component contentList)
    {
        this.listPanel.add(contentList, BorderLayout.CENTER);
        this.listPanel.revalidate();

        // The feature is created once and kept; later calls only republish it.
        if (this.dockFeature == null) {
            this.dockFeature = this.featureBroker.createActionFeature(this,
                                                                      "/ui/navigation/dock",
                                                                      i18n.getString(StringsProperties.NAVIGATIONPANEL_SHOW_EXPLORER),
                                                                      null);
            this.dockFeature.addActionFeatureListener(
                new ActionFeatureListener()
                {
                    public void actionPerformed(
                        ActionFeatureEvent e)
                    {
                        setDocked(!isDocked());
                    }
                });
        }

        // Published on every add and unpublished by removeContentList, so it shows only while a
        // content list is present.
        this.featureBroker.setFeaturePublished(this.dockFeature, true);
        this.setCanUndock(true);
    }

    /**
     * Remove a previously added component containing a list of navigable
     * content.
     *
     * @param  contentList  component to remove
     */
    public void removeContentList(
        Component contentList)
    {
        this.listPanel.remove(contentList);
        this.listPanel.revalidate();

        // Null when addContentList was never called.
        if (this.dockFeature != null) {
            this.featureBroker.setFeaturePublished(this.dockFeature, false);
        }

        this.setCanUndock(false);
    }
}
