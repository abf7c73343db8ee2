/*
 * Maps the stored host-start settings onto Swing controls and back again. The settings are an int
 * of action flags, an image-quality index and a layout name, read and written through
 * AppShareHostActions under the owner's prefix. createContent builds the controls, looks up the
 * optional layout and auxiliary-controller services through Imps.findBest, and then wires each
 * control to a do… handler that keeps the enable states consistent and marks the panel modified.
 * populate and apply read the controls and layoutNames, so both need createContent to have run
 * first; reset writes defaults to the preferences without touching any control.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.imps.AuxiliaryControllerAPI;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.swing.CLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.gui.component.SwingComponentCellRenderer;
import com.dormelio.imps.Imps;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Class HostingOptionsPrefsPanel implements a preferences panel in which users
 * make choices about the actions taken when they begin hosting sharing.
 *
 * The available choices cover:
 * <p><ul>
 * <li> whether to switch to the mini controller window or to remain in the
 *      main window when hosting starts.
 * <li> when remaining in the main window, whether the layout should be changed
 *      and whether (and where) the main window should be moved.
 * <li> secondary characteristics associated with hosting sharing:  whether or not
 *      the window should be raised to the front, whether or not a notification
 *      should be shown, and the image quality used for sharing.
 * </ul><p>
 */
class HostingOptionsPrefsPanel extends AbstractPreferencesPanel
{
    /**
     * Kept for createContent, which builds every label and tooltip; the constructor only uses it
     * for the title.
     */
    private I18n i18n;
    /**
     * Computed once per instance during field initialization, before the constructor body runs; it
     * gates the alternate-screen radio in createContent, in every handler that re-enables it, in
     * populate, and indirectly in apply.
     */
    private boolean multiHeaded = checkScreens();
    /**
     * Set in createContent; stays null when no layout service is found, in which case the layout
     * controls are hidden.
     */
    private LayoutAPI layoutAPI;
    /**
     * Layout identifiers in the same order as the items of changeLayoutPopup, so popup index i
     * stands for layoutNames[i]; a null value is used throughout as "no layout support".
     */
    private String[] layoutNames;

    // Auxiliary controller components:
    private JRadioButton switchToMiniControllerRadio;
    /**
     * Shares a ButtonGroup with the mini-controller radio, so exactly one of the two start choices
     * is selected once populate has run.
     */
    private JRadioButton remainInMainWindowRadio;

    // Layout change components:
    private JCheckBox changeLayoutBox;
    /**
     * Holds CLabel components (display name, icon and tooltip) rather than strings; only the index
     * links a selection back to a layout identifier.
     */
    private JComboBox changeLayoutPopup;

    // Move main window components:
    private JCheckBox moveMainWindowBox;
    private JRadioButton moveToLocationRadio;
    /**
     * The item order fixes the index codes used by populate and apply: 0 top left, 1 top, 2 top
     * right, 3 right, 4 bottom right, 5 bottom, 6 bottom left, 7 left.
     */
    private JComboBox moveToLocationPopup;
    private JRadioButton moveToPreviousRadio;
    private JRadioButton moveToAlternateRadio;

    // Other action components:
    private JCheckBox raiseToFrontBox;
    private JCheckBox notifyWithPopupBox;
    /**
     * The selected index is stored directly as the quality value.
     */
    private JComboBox qualityPopup;

    private ArrayList hotKeys = new ArrayList();

    /**
     * Constructor which creates a HostingOptionsPrefsPanel and associates
     * it with its owning pane and its label.
     *
     * @param owner - parent PreferencesPanelOwner
     * @param i18n - the internationalization support
     */
    @Inject
    public HostingOptionsPrefsPanel(PreferencesPanelOwner owner, I18n i18n)
    {
        // Only the title is set here; the controls are built later in createContent.
        super(owner, i18n.getString("HostingOptions.title"));
        this.i18n = i18n;
    }

    /**
     * Method which creates and assembles the components of the panel.  The
     * layout and auxiliary controller services are looked up to decide which
     * of the options are shown.
     */
    protected void createContent()
    {
        // The content goes in the NORTH slot so it keeps its preferred height and any spare space
        // is left below it.
        setLayout(new BorderLayout());
        // The 14-pixel vertical gap separates the hosting-start group in the centre from the
        // other-actions group in the south.
        JPanel p = new JPanel(new BorderLayout(0,14));
        add(p,BorderLayout.NORTH);
        JPanel top = new JPanel(new GridBagLayout());
        p.add(top,BorderLayout.CENTER);
        // Nesting depth is shown by multiples of this indent: the start radios sit at 20 pixels,
        // the layout and move boxes at 40, and the layout popup and move options at 60.
        int kIndent = 20;
        GridBagConstraints gbc = new GridBagConstraints();
        // With gridx fixed at 0 and gridy left relative, each add goes on a new row below the
        // previous one in a single column.
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        // The 6-pixel gap applies only below the heading label; it is reset to 0 right after.
        gbc.insets.bottom = 6;

        JLabel l = new JLabel(i18n.getString("HostingOptions.hostingStartTitle"));
        top.add(l,gbc);

        gbc.insets.bottom = 0;
        gbc.insets.left = kIndent;
        switchToMiniControllerRadio = new JRadioButton(i18n.getString("HostingOptions.miniBtn"));
        switchToMiniControllerRadio.setToolTipText(i18n.getString("HostingOptions.miniTip"));
        top.add(switchToMiniControllerRadio,gbc);

        gbc.insets.left = kIndent;
        remainInMainWindowRadio = new JRadioButton(i18n.getString("HostingOptions.mainBtn"));
        remainInMainWindowRadio.setToolTipText(i18n.getString("HostingOptions.mainTip"));
        top.add(remainInMainWindowRadio,gbc);

        gbc.insets.left = 2 * kIndent;
        changeLayoutBox = new JCheckBox(i18n.getString("HostingOptions.layoutBtn"));
        changeLayoutBox.setToolTipText(i18n.getString("HostingOptions.layoutTip"));
        top.add(changeLayoutBox,gbc);

        gbc.insets.left = 3 * kIndent;
        // Overriding setSelectedIndex means every index change made through this method, including
        // the ones in populate, re-applies the lock rule: a layout whose position is locked
        // disables the move box, and an out-of-range index such as -1 re-enables it. The
        // layoutNames guard makes the override do nothing while the popup is still being filled.
        changeLayoutPopup = new JComboBox()
        {
            public void setSelectedIndex(int i)
            {
                super.setSelectedIndex(i);

                if (layoutNames != null)
                {
                    if (i >= 0 && i < layoutNames.length && layoutAPI != null)
                        moveMainWindowBox.setEnabled(!layoutAPI.isPositionLocked(layoutNames[i]));
                    else
                        moveMainWindowBox.setEnabled(true);
                }
            }
        };
        changeLayoutPopup.setEditable(false);
        // The items are JLabel components with icons, not strings, so the default renderer is
        // wrapped in SwingComponentCellRenderer.
        changeLayoutPopup.setRenderer(new SwingComponentCellRenderer(changeLayoutPopup.getRenderer()));
        changeLayoutPopup.setToolTipText(i18n.getString("HostingOptions.layoutSelectTip"));
        top.add(changeLayoutPopup,gbc);

        gbc.insets.left = 2 * kIndent;
        moveMainWindowBox = new JCheckBox(i18n.getString("HostingOptions.moveBtn"));
        moveMainWindowBox.setToolTipText(i18n.getString("HostingOptions.moveTip"));
        top.add(moveMainWindowBox,gbc);

        gbc.insets.left = 3 * kIndent;
        // A single column with any number of equal-height rows: the location row, then the
        // previous-location radio, then the alternate-screen radio.
        JPanel moveOptionPanel = new JPanel(new GridLayout(0,1));
        top.add(moveOptionPanel,gbc);
        // A nested grid keeps the location radio and its popup together on one row.
        JPanel p2 = new JPanel(new GridBagLayout());
        moveOptionPanel.add(p2);
        GridBagConstraints gbc2 = new GridBagConstraints();
        moveToLocationRadio = new JRadioButton(i18n.getString("HostingOptions.locationBtn"));
        moveToLocationRadio.setToolTipText(i18n.getString("HostingOptions.locTip"));
        p2.add(moveToLocationRadio,gbc2);

        gbc2.insets.left = 6;
        moveToLocationPopup = new JComboBox();
        moveToLocationPopup.setEditable(false);
        moveToLocationPopup.setToolTipText(i18n.getString("HostingOptions.locationTip"));
        // Changing the order of these items means changing the decoding in populate and the switch
        // in apply as well.
        moveToLocationPopup.addItem(i18n.getString("HostingOptions.topLeft"));
        moveToLocationPopup.addItem(i18n.getString("HostingOptions.top"));
        moveToLocationPopup.addItem(i18n.getString("HostingOptions.topRight"));
        moveToLocationPopup.addItem(i18n.getString("HostingOptions.right"));
        moveToLocationPopup.addItem(i18n.getString("HostingOptions.bottomRight"));
        moveToLocationPopup.addItem(i18n.getString("HostingOptions.bottom"));
        moveToLocationPopup.addItem(i18n.getString("HostingOptions.bottomLeft"));
        moveToLocationPopup.addItem(i18n.getString("HostingOptions.left"));
        p2.add(moveToLocationPopup,gbc2);

        // The trailing glue takes all extra width, so the radio and popup stay packed on the left.
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.weightx = 1;
        gbc2.insets.left = 0;
        p2.add(Box.createHorizontalGlue(),gbc2);

        moveToPreviousRadio = new JRadioButton(i18n.getString("HostingOptions.prevBtn"));
        moveToPreviousRadio.setToolTipText(i18n.getString("HostingOptions.prevTip"));
        moveOptionPanel.add(moveToPreviousRadio);

        moveToAlternateRadio = new JRadioButton(i18n.getString("HostingOptions.screenBtn"));
        moveToAlternateRadio.setToolTipText(i18n.getString("HostingOptions.screenTip"));
        moveOptionPanel.add(moveToAlternateRadio);

        // A last glue row with weightx 1 stretches the column to the full width, while the WEST
        // anchor keeps each control on the left.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        top.add(Box.createHorizontalGlue(),gbc);

        JPanel bottom = new JPanel(new GridBagLayout());
        p.add(bottom,BorderLayout.SOUTH);
        // Fresh constraints, so the fill and weight set for the glue above do not leak into the
        // bottom group.
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.insets.bottom = 6;

        l = new JLabel(i18n.getString("HostingOptions.otherTitle"));
        bottom.add(l,gbc);

        gbc.insets.bottom = 0;
        gbc.insets.left = kIndent;
        raiseToFrontBox = new JCheckBox(i18n.getString("HostingOptions.raiseBtn"));
        raiseToFrontBox.setToolTipText(i18n.getString("HostingOptions.raiseTip"));
        bottom.add(raiseToFrontBox,gbc);

        // Reuses the kIndent left inset that is still set in gbc, so it lines up with the raise
        // box.
        notifyWithPopupBox = new JCheckBox(i18n.getString("HostingOptions.notifyBtn"));
        notifyWithPopupBox.setToolTipText(i18n.getString("HostingOptions.notifyTip"));
        bottom.add(notifyWithPopupBox,gbc);

        p2 = new JPanel(new GridBagLayout());
        gbc2 = new GridBagConstraints();
        p2.add(new JLabel(i18n.getString("HostingOptions.optLabel")),gbc2);

        gbc2.insets.left = 6;
        qualityPopup = new JComboBox();
        qualityPopup.setToolTipText(i18n.getString("HostingOptions.optTip"));
        qualityPopup.setEditable(false);
        // Five levels with indexes 0 to 4; populate falls back to index 2 when the stored value is
        // outside this range.
        qualityPopup.addItem(i18n.getString("HostingOptions.optQuality0"));
        qualityPopup.addItem(i18n.getString("HostingOptions.optQuality1"));
        qualityPopup.addItem(i18n.getString("HostingOptions.optQuality2"));
        qualityPopup.addItem(i18n.getString("HostingOptions.optQuality3"));
        qualityPopup.addItem(i18n.getString("HostingOptions.optQuality4"));
        p2.add(qualityPopup,gbc2);

        gbc2.weightx = 1;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.insets.left = 0;
        p2.add(Box.createHorizontalGlue(),gbc2);
        bottom.add(p2,gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        bottom.add(Box.createHorizontalGlue(),gbc);

        // Two separate groups, so the start choice and the move target are each exclusive but
        // independent of one another.
        ButtonGroup grp = new ButtonGroup();
        grp.add(switchToMiniControllerRadio);
        grp.add(remainInMainWindowRadio);

        grp = new ButtonGroup();
        grp.add(moveToLocationRadio);
        grp.add(moveToPreviousRadio);
        grp.add(moveToAlternateRadio);

        // The Class object is looked up by name on first use and cached in a static field shared
        // by all instances; a null result from Imps.findBest means no layout service, and the
        // layout controls are hidden below.
        layoutAPI = (LayoutAPI)Imps.findBest(layoutAPIClass == null ? (layoutAPIClass = classForName("com.dormelio.groupware.imps.LayoutAPI")): layoutAPIClass);
        if (layoutAPI != null)
        {
            // Each layout becomes one CLabel in the popup, added in the same order as layoutNames
            // so the indexes line up.
            layoutNames = layoutAPI.getLayouts();
            for (int i = 0; i < layoutNames.length; i++)
            {
                JLabel item = new CLabel(layoutAPI.getDisplayName(layoutNames[i]));
                // Empty border of 1 pixel above, 6 on the left and 2 below, with none on the
                // right.
                item.setBorder(BorderFactory.createEmptyBorder(1,6,2,0));
                Icon icn = layoutAPI.getLayoutIcon(layoutNames[i],16);
                // A 16-pixel blank icon is used when a layout has none, so every item reserves the
                // same icon space.
                if (icn == null)
                    icn = new BlankIcon(16);
                item.setIcon(icn);
                String tip = null;
                // Any Throwable from getToolTip is treated as "no tooltip", so one failing layout
                // cannot stop the popup from being built.
                try
                {
                    tip = layoutAPI.getToolTip(layoutNames[i]);
                }
                catch (Throwable t)
                {
                    tip = null;
                }
                if (tip != null)
                    item.setToolTipText(tip);
                changeLayoutPopup.addItem(item);
            }
            changeLayoutBox.setEnabled(true);
            changeLayoutPopup.setEnabled(true);
        }
        else
        {
            // Without a layout service the layout options are hidden rather than only disabled.
            changeLayoutBox.setVisible(false);
            changeLayoutPopup.setVisible(false);
        }

        // Same cached lookup as above; without an auxiliary-controller service the mini-controller
        // choice is hidden.
        AuxiliaryControllerAPI auxAPI = (AuxiliaryControllerAPI)Imps.findBest(auxiliaryControllerAPIClass == null ? (auxiliaryControllerAPIClass = classForName("com.dormelio.groupware.imps.AuxiliaryControllerAPI")) : auxiliaryControllerAPIClass);
        if (auxAPI == null)
            switchToMiniControllerRadio.setVisible(false);

        moveToAlternateRadio.setEnabled(multiHeaded);

        // Listeners are added only after the popups are filled and layoutNames is set, so building
        // the content triggers no handler calls or setModified.
        switchToMiniControllerRadio.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doSwitchToMiniControllerRadio();
            }
        });
        remainInMainWindowRadio.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doRemainInMainWindowRadio();
            }
        });
        changeLayoutBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doChangeLayoutBox();
            }
        });
        // An ItemListener receives both the DESELECTED and the SELECTED event of each change;
        // doChangeLayoutPopup keeps only the SELECTED one.
        changeLayoutPopup.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                doChangeLayoutPopup(e);
            }
        });
        moveMainWindowBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doMoveMainWindowBox();
            }
        });
        moveToLocationRadio.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doMoveToLocationRadio();
            }
        });
        moveToLocationPopup.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doMoveToLocationPopup();
            }
        });
        moveToPreviousRadio.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doMoveToPreviousRadio();
            }
        });
        moveToAlternateRadio.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doMoveToAlternateRadio();
            }
        });
        raiseToFrontBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doBringToFrontBox();
            }
        });
        notifyWithPopupBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doShowNotificationBox();
            }
        });
        qualityPopup.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doImageQualityPopup();
            }
        });
    }


    /**
     * Method invoked when the user makes the mini-gui selection.
     */
    private void doSwitchToMiniControllerRadio()
    {
        // Only selection matters here; the main-window controls are disabled but keep their
        // checked and selected states, so choosing the main window again restores them.
        if (switchToMiniControllerRadio.isSelected())
        {
            changeLayoutBox.setEnabled(false);
            changeLayoutPopup.setEnabled(false);
            moveMainWindowBox.setEnabled(false);
            moveToLocationRadio.setEnabled(false);
            moveToLocationPopup.setEnabled(false);
            moveToPreviousRadio.setEnabled(false);
            moveToAlternateRadio.setEnabled(false);
            setModified(true);
        }
    }

    /**
     * Method invoked when the user selects to stay in the main window
     * after sharing starts.
     */
    private void doRemainInMainWindowRadio()
    {
        // Re-derives every main-window enable state from the current selections, undoing the
        // blanket disabling done by the mini-controller choice.
        if (remainInMainWindowRadio.isSelected())

        {
            // The layout box is enabled only when layouts exist, and its popup only when the box
            // is also checked.
            changeLayoutBox.setEnabled(layoutNames != null);
            changeLayoutPopup.setEnabled(layoutNames != null && changeLayoutBox.isSelected());

            if (layoutNames != null)
            {
                // With a layout change selected, the move box follows the lock rule for the chosen
                // layout; in every other case it is enabled.
                int which = changeLayoutPopup.getSelectedIndex();
                if (changeLayoutBox.isSelected() && which >= 0 && which < layoutNames.length && layoutAPI != null)
                    moveMainWindowBox.setEnabled(!layoutAPI.isPositionLocked(layoutNames[which]));
                else
                    moveMainWindowBox.setEnabled(true);
            }
            else
                moveMainWindowBox.setEnabled(true);

            // The move sub-options are re-enabled only when the move box is both enabled and
            // checked; otherwise they stay disabled. For example, with a locked layout chosen the
            // move box is disabled, so they remain off.
            if (moveMainWindowBox.isEnabled() && moveMainWindowBox.isSelected())
            {
                moveToLocationRadio.setEnabled(true);
                moveToLocationPopup.setEnabled(moveToLocationRadio.isSelected());
                moveToPreviousRadio.setEnabled(true);
                moveToAlternateRadio.setEnabled(multiHeaded);
            }

            setModified(true);
        }
    }

    /**
     * Method invoked from the hosting options panel when the user toggles the
     * checkbox governing whether or not the user wishes to
     * change layouts when hosting starts.
     */
    private void doChangeLayoutBox()
    {
        // Checking the box applies the lock rule for the layout already shown in the popup;
        // unchecking it lifts the restriction by re-enabling the move box.
        if (changeLayoutBox.isSelected())
        {
            changeLayoutPopup.setEnabled(true);
            int which = changeLayoutPopup.getSelectedIndex();
            if (which >= 0 && which < layoutNames.length && layoutAPI != null)
                moveMainWindowBox.setEnabled(!layoutAPI.isPositionLocked(layoutNames[which]));
            else
                moveMainWindowBox.setEnabled(true);
        }
        else
        {
            changeLayoutPopup.setEnabled(false);
            moveMainWindowBox.setEnabled(true);
        }

        setModified(true);
    }

    /**
     * Method invoked when the user changes a selection in the hosting options
     * layout pop-up button.
     *
     * @param  e  information about this ItemEvent.
     */
    private void doChangeLayoutPopup(ItemEvent e)
    {
        // Guards: ignore the event when there are no layouts, when it comes from another source,
        // or when it is the DESELECTED half of a change, so the work runs once per selection.
        if (layoutNames == null)
            return;
        if (e.getItemSelectable() != changeLayoutPopup)
            return;
        if (e.getStateChange() != ItemEvent.SELECTED)
            return;

        // Repeats the lock check also made in the overridden setSelectedIndex, so the move box
        // follows the selection however that selection was changed.
        int which = changeLayoutPopup.getSelectedIndex();
        if (which >= 0 && which < layoutNames.length && layoutAPI != null)
            moveMainWindowBox.setEnabled(!layoutAPI.isPositionLocked(layoutNames[which]));
        else
            moveMainWindowBox.setEnabled(true);

        setModified(true);
    }

    /**
     * Method invoked from the hosting options panel when the user toggles the
     * checkbox governing whether or not the start-up "host" action includes
     * moving the AppShare main window.
     */
    private void doMoveMainWindowBox()
    {
        // For example, checking the box while the previous-location radio is selected enables the
        // location and previous radios, leaves the location popup disabled, and enables the
        // alternate radio only when more than one screen exists.
        boolean en = moveMainWindowBox.isSelected();
        moveToLocationRadio.setEnabled(en);
        moveToLocationPopup.setEnabled(en && moveToLocationRadio.isSelected());
        moveToPreviousRadio.setEnabled(en);
        moveToAlternateRadio.setEnabled(multiHeaded && en);

        setModified(true);
    }

    /**
     * Method invoked when the user toggles the radio button for moving the
     * main window to the location chosen in the location popup.
     */
    private void doMoveToLocationRadio()
    {
        // The ButtonGroup deselects the other two radios, so the popup is active only while this
        // radio is the selected one.
        moveToLocationPopup.setEnabled(moveToLocationRadio.isSelected());
        setModified(true);
    }

    /**
     * Method invoked when the user chooses a location in the location popup.
     */
    private void doMoveToLocationPopup()
    {
        setModified(true);
    }

    /**
     * Method invoked from the "Previous Location" radio button option.
     */
    private void doMoveToPreviousRadio()
    {
        // Only disables the location popup; selecting the location radio again re-enables it
        // through doMoveToLocationRadio.
        if (moveToPreviousRadio.isSelected())
            moveToLocationPopup.setEnabled(false);
        setModified(true);
    }

    /**
     * Method invoked from the "Alternate Screen" radio button option.
     */
    private void doMoveToAlternateRadio()
    {
        if (moveToAlternateRadio.isSelected())
            moveToLocationPopup.setEnabled(false);
        setModified(true);
    }

    /**
     * Method invoked when the user toggles the option to raise the window
     * to the front when hosting starts.
     */
    private void doBringToFrontBox()
    {
        // None of these three handlers changes other controls; apply reads the box, check box and
        // popup states directly.
        setModified(true);
    }

    /**
     * Method invoked when the user toggles the notification option.
     */
    private void doShowNotificationBox()
    {
        setModified(true);
    }

    /**
     * Method invoked when user changes the desired quality image characteristics.
     */
    private void doImageQualityPopup()
    {
        setModified(true);
    }

    /**
     * This method extracts information from the supplied preferences instance and fills in
     * controls on the panel.
     *
     * @param preferences        the object containing the preferences settings for the application
     */
    protected void populate(Preferences preferences)
    {
        // The same owner prefix is passed to every AppShareHostActions call, so populate reads
        // what apply and reset write.
        String prefix = getOwnerPrefix();

        // An int of flags, queried with the is…Enabled helpers and built in apply with the
        // matching set…Enabled helpers.
        int actions = AppShareHostActions.getActions(prefix,preferences);
        int quality = AppShareHostActions.getQuality(prefix,preferences);
        String layout = AppShareHostActions.getLayout(prefix,preferences);

        // First every control is put into a baseline state: mini selected, all main-window options
        // unchecked and disabled, and the popups at their first item. The branch below then turns
        // on only what the stored flags ask for, so no state from an earlier populate survives.
        switchToMiniControllerRadio.setSelected(true);
        changeLayoutBox.setSelected(false);
        moveMainWindowBox.setSelected(false);
        moveToLocationRadio.setSelected(true);
        changeLayoutBox.setEnabled(false);
        changeLayoutPopup.setEnabled(false);
        // setSelectedIndex(0) on an empty JComboBox throws IllegalArgumentException, hence the
        // count check; because the override can re-enable the move box, the disable on the next
        // line must come after this call.
        if (changeLayoutPopup.getItemCount() > 0)
            changeLayoutPopup.setSelectedIndex(0);
        moveMainWindowBox.setEnabled(false);
        moveToLocationRadio.setEnabled(false);
        moveToLocationPopup.setEnabled(false);
        moveToLocationPopup.setSelectedIndex(0);
        moveToPreviousRadio.setEnabled(false);
        moveToAlternateRadio.setEnabled(false);
        raiseToFrontBox.setSelected(AppShareHostActions.isRaiseActionEnabled(actions));
        notifyWithPopupBox.setSelected(AppShareHostActions.isNotifyActionEnabled(actions));
        // For example, a stored quality of 7 or -1 falls back to index 2, the middle of the five
        // levels.
        if (quality >= 0 && quality < qualityPopup.getItemCount())
            qualityPopup.setSelectedIndex(quality);
        else
            qualityPopup.setSelectedIndex(2);

        // The mini flag takes precedence: when it is set, the stored layout and move flags are not
        // shown at all.
        if (AppShareHostActions.isMiniActionEnabled(actions))
        {
            switchToMiniControllerRadio.setSelected(true);
        }
        else
        {
            remainInMainWindowRadio.setSelected(true);
            changeLayoutBox.setEnabled(layoutNames != null);
            // The layout flag is honoured only when layouts exist. The search keeps the last
            // matching identifier; if the stored name is not found, the box stays checked and the
            // popup stays at index 0.
            if (layoutNames != null && AppShareHostActions.isLayoutActionEnabled(actions))
            {
                changeLayoutBox.setSelected(true);
                changeLayoutPopup.setEnabled(true);
                int cur = -1;
                for (int i = 0; i < layoutNames.length; i++)
                {
                    if (layoutNames[i].equals(layout))
                        cur = i;
                }
                if (cur >= 0)
                    changeLayoutPopup.setSelectedIndex(cur);
            }

            // layoutNames.length is safe here: when layoutNames is null the layout box was never
            // checked, so the condition stops before reaching it.
            int which = changeLayoutPopup.getSelectedIndex();
            if (changeLayoutBox.isSelected() && which >= 0 && which < layoutNames.length && layoutAPI != null)
                moveMainWindowBox.setEnabled(!layoutAPI.isPositionLocked(layoutNames[which]));
            else
                moveMainWindowBox.setEnabled(true);

            if (AppShareHostActions.isMoveActionEnabled(actions))
            {
                moveMainWindowBox.setSelected(true);

                moveToLocationRadio.setEnabled(true);
                moveToPreviousRadio.setEnabled(true);
                moveToAlternateRadio.setEnabled(multiHeaded);

                // Precedence is alternate screen (only with more than one screen), then previous
                // location, then a fixed location. For example, a stored alternate flag on a
                // single screen falls through to previous or location.
                if (multiHeaded && AppShareHostActions.isAlternateActionEnabled(actions))
                {
                    moveToAlternateRadio.setSelected(true);
                }
                else if (AppShareHostActions.isPreviousActionEnabled(actions))
                {
                    moveToPreviousRadio.setSelected(true);
                }
                else
                {
                    moveToLocationRadio.setSelected(true);
                    moveToLocationPopup.setEnabled(true);

                    // Decodes the edge flags into popup indexes, mirroring the switch in apply.
                    // Top with right gives 2, top with left 0, top alone 1; bottom with right 4,
                    // bottom with left 6, bottom alone 5. Otherwise left gives 7 and right gives
                    // 3, and no edge flag keeps index 0 (top left) from the baseline.
                    if (AppShareHostActions.isTopActionEnabled(actions))
                    {
                        if (AppShareHostActions.isRightActionEnabled(actions))
                            moveToLocationPopup.setSelectedIndex(2);
                        else
                        if (AppShareHostActions.isLeftActionEnabled(actions))
                            moveToLocationPopup.setSelectedIndex(0);
                        else
                            moveToLocationPopup.setSelectedIndex(1);
                    }
                    else
                    if (AppShareHostActions.isBottomActionEnabled(actions))
                    {
                        if (AppShareHostActions.isRightActionEnabled(actions))
                            moveToLocationPopup.setSelectedIndex(4);
                        else
                        if (AppShareHostActions.isLeftActionEnabled(actions))
                            moveToLocationPopup.setSelectedIndex(6);
                        else
                            moveToLocationPopup.setSelectedIndex(5);
                    }
                    else
                    {
                        if (AppShareHostActions.isLeftActionEnabled(actions))
                            moveToLocationPopup.setSelectedIndex(7);
                        else
                        if (AppShareHostActions.isRightActionEnabled(actions))
                            moveToLocationPopup.setSelectedIndex(3);
                    }
                }
            }
        }
    }

    /**
     * Applies preferences set by the user on this panel to the supplied
     * preferences instance.  The owner's prefix is used when applying
     * these values.
     *
     * @param preferences   - the object in which prefs values should be saved
     */
    protected void apply(Preferences preferences)
    {
        // The flags are built from zero, so every action not set below is stored as off.
        int actions = 0;
        int quality = 0;
        String layout = null;

        if (raiseToFrontBox.isSelected())
            actions = AppShareHostActions.setRaiseActionEnabled(actions,true);

        if (notifyWithPopupBox.isSelected())
            actions = AppShareHostActions.setNotifyActionEnabled(actions,true);

        quality = qualityPopup.getSelectedIndex();

        // With the mini controller chosen, no layout or move flags are written.
        if (switchToMiniControllerRadio.isSelected())
            actions = AppShareHostActions.setMiniActionEnabled(actions,true);
        else
        {
            // The layout is recorded only for a valid selection; otherwise layout stays null and
            // the stored layout name is left as it was.
            if (changeLayoutBox.isSelected() && layoutNames != null)
            {
                int which = changeLayoutPopup.getSelectedIndex();
                if (which >= 0 && which < layoutNames.length)
                {
                    actions = AppShareHostActions.setLayoutActionEnabled(actions,true);
                    layout = layoutNames[which];
                }
            }

            // Every move branch requires the move box to be enabled and checked, so a checked but
            // disabled box (for example under a locked layout) writes no move flag. The alternate
            // branch also requires its radio to be enabled, which never happens on a single
            // screen; the precedence matches populate.
            if (moveMainWindowBox.isEnabled() && moveMainWindowBox.isSelected() && moveToAlternateRadio.isEnabled() && moveToAlternateRadio.isSelected())
                actions = AppShareHostActions.setAlternateActionEnabled(actions,true);
            else
            if (moveMainWindowBox.isEnabled() && moveMainWindowBox.isSelected() && moveToPreviousRadio.isEnabled() && moveToPreviousRadio.isSelected())
                actions = AppShareHostActions.setPreviousActionEnabled(actions,true);
            else
            if (moveMainWindowBox.isEnabled() && moveMainWindowBox.isSelected())
            {
                // Both index 0 and -1 (no selection) reach the default case and store top-left.
                // For example, index 6 stores bottom and left, which populate maps back to 6.
                switch (moveToLocationPopup.getSelectedIndex())
                {
                case 1:     // top
                    actions = AppShareHostActions.setTopActionEnabled(actions,true);
                    break;

                case 2:     // top right
                    actions = AppShareHostActions.setTopActionEnabled(actions,true);
                    actions = AppShareHostActions.setRightActionEnabled(actions,true);
                    break;

                case 3:     // right
                    actions = AppShareHostActions.setRightActionEnabled(actions,true);
                    break;

                case 4:     // bottom right
                    actions = AppShareHostActions.setBottomActionEnabled(actions,true);
                    actions = AppShareHostActions.setRightActionEnabled(actions,true);
                    break;

                case 5:     // bottom
                    actions = AppShareHostActions.setBottomActionEnabled(actions,true);
                    break;

                case 6:     // bottom left
                    actions = AppShareHostActions.setBottomActionEnabled(actions,true);
                    actions = AppShareHostActions.setLeftActionEnabled(actions,true);
                    break;

                case 7:     // left
                    actions = AppShareHostActions.setLeftActionEnabled(actions,true);
                    break;

                default:    // top left
                    actions = AppShareHostActions.setTopActionEnabled(actions,true);
                    actions = AppShareHostActions.setLeftActionEnabled(actions,true);
                    break;
                }
            }
        }

        String prefix = getOwnerPrefix();
        AppShareHostActions.setActions(prefix,preferences,actions);
        AppShareHostActions.setQuality(prefix,preferences,quality);
        if (layout != null)
            AppShareHostActions.setLayout(prefix,preferences,layout);
    }

    /**
     * Resets the preferences to their default values.
     *
     * @param preferences  the object containing preferences values for this panel
     */
    protected void reset(Preferences preferences)
    {
        // Writes the defaults straight to the preferences; the controls are not changed here.
        String prefix = getOwnerPrefix();

        AppShareHostActions.setActions(prefix,preferences,AppShareHostActions.getDefaultActions());
        AppShareHostActions.setQuality(prefix,preferences,AppShareHostActions.getDefaultQuality());
        AppShareHostActions.setLayout(prefix,preferences,AppShareHostActions.getDefaultLayout());
    }

    /**
     * A square icon of the given size that paints nothing; it only reserves space in the layout
     * popup.
     */
    private class BlankIcon implements Icon
    {
        private int size;

        public BlankIcon(int size)
        {
            this.size = size;
        }

        public int getIconWidth()
        {
            return size;
        }

        public int getIconHeight()
        {
            return size;
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
        }
    }

    /**
     * Runs once per panel instance, during field initialization; more than one screen bounds
     * rectangle counts as multi-headed, so screens added later are not reflected until a new panel
     * is built.
     */
    private static boolean checkScreens()
    {
        Rectangle[] bounds = Compatibility.getScreenBounds(null);
        return bounds.length > 1;
    }

    /**
     * The returned manager scans items from index 0 and returns the first one whose key character
     * matches, ignoring case. For a JLabel or AbstractButton that character is the mnemonic if one
     * is set, otherwise the first letter of its text; any other item is matched on the first
     * character of its toString. Because the scan always restarts at 0, pressing the same key
     * again selects the same item.
     */
    private static JComboBox.KeySelectionManager createKeySelectionManager()
    {
        return new JComboBox.KeySelectionManager()
        {
            public int selectionForKey(char aKey, ComboBoxModel model)
            {
                for (int ix = 0; ix < model.getSize(); ix++)
                {
                    Object cur = model.getElementAt(ix);

                    // Exceptions from the items are ignored; the next check is tried instead.
                    if (cur instanceof JLabel)
                    {
                        try
                        {
                            JLabel item = (JLabel)cur;
                            int meme = item.getDisplayedMnemonic();
                            if (meme <= 0 || meme == 0)
                            {
                                String text = item.getText();
                                if (text != null && text.length() > 0)
                                {
                                    if (charEqualsIgnoreCase(aKey,text.charAt(0)))
                                        return ix;
                                    // A label with text or a mnemonic is decided here; continue
                                    // skips the later checks for it.
                                    continue;
                                }
                            }
                            else
                            {
                                if (charEqualsIgnoreCase(aKey,(char)meme))
                                    return ix;
                                continue;
                            }
                        }
                        catch (Throwable t)
                        {
                        }
                    }

                    // A JLabel reaches this check only when it has neither a mnemonic nor text,
                    // and it is never an AbstractButton, so it falls through to the toString
                    // check.
                    if (cur instanceof AbstractButton)
                    {
                        try
                        {
                            AbstractButton item = (AbstractButton)cur;
                            int meme = item.getMnemonic();
                            if (meme <= 0 || meme == 0)
                            {
                                String text = item.getText();
                                if (text != null && text.length() > 0)
                                {
                                    if (charEqualsIgnoreCase(aKey,text.charAt(0)))
                                        return ix;
                                    continue;
                                }
                            }
                            else
                            {
                                if (charEqualsIgnoreCase(aKey,(char)meme))
                                    return ix;
                                continue;
                            }
                        }
                        catch (Throwable t)
                        {
                        }
                    }

                    // Last check, used for plain objects such as strings and for components that
                    // are not matched above; any Throwable simply moves the scan on to the next
                    // item.
                    try
                    {
                        String text = cur.toString();
                        if (text != null && text.length() > 0)
                        {
                            if (charEqualsIgnoreCase(aKey,text.charAt(0)))
                                return ix;
                        }
                    }
                    catch (Throwable t)
                    {
                    }
                }
                return -1;
            }

            private boolean charEqualsIgnoreCase(char a, char b)
            {
                // A mnemonic key code cast to char gives the uppercase letter for letter keys, so
                // key 'a' matches mnemonic VK_A through this lowercase comparison.
                return Character.toLowerCase(a) == Character.toLowerCase(b);
            }
        };
    }

    /**
     * Cached Class objects, filled on first use by createContent and shared by all instances.
     */
    static Class layoutAPIClass;
    static Class auxiliaryControllerAPIClass;

    /**
     * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so the
     * lookups in createContent need no try block; a missing interface aborts createContent.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
