package com.dormelio.groupware.video.module;

import com.dormelio.classroom.client.AudioVideoPrefsOwner;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.AccessibleTextSlider;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class implements a GUI control panel that allows the user to set the
 * preferred camera device and preferred camera settings.
 */
@Singleton
public class VideoCameraSettingsPrefsPanel extends AbstractPreferencesPanel {

    private static final long serialVersionUID = 1L;

    private I18n i18n;

    /** This is a reference to the video module. */
    private VideoModule module = null;

    /** This is a reference to the video bean. */
    private VideoBean bean = null;

    /** The JComboBox that selects the camera. */
    private JComboBox cameraMenu = null;

    /** The JSlider that selects the maximum frame rate. */
    private JSlider maximumFrameRateSlider = null;

    /** The JCheckBox that selects whether the frame rate is displayed. */
    private JCheckBox displayFrameRateCheckbox = null;

    /**
     * The JCheckBox that selects whether the user name is displayed under the
     * video.
     */
    private JCheckBox displayUserNameCheckbox = null;

    /**
     * The JCheckBox that selects whether the video should be disconnected when
     * the video window is closed.
     */
    private JCheckBox disconnectOnCloseCheckbox = null;

    /**
     * Stores the last value of the maximum frame rate slider. This allows
     * detecting changes in the slider value even if the change in the GUI is
     * invisible to the user (such as the slider being already at zero and
     * moving down to zero, or already at maximum and moving up to maximum).
     */
    private int lastMaximumFrameRate = -1;

    /**
     * Creates the preferences panel.
     * 
     * @param prefsOwner
     *            this will be used to set the parent window.
     * @param i18n
     *            the localization used for the panel texts.
     * @param module
     *            the reference to the video module.
     */
    @Inject
    public VideoCameraSettingsPrefsPanel(AudioVideoPrefsOwner prefsOwner, I18n i18n, VideoModule module)
    {
        super(prefsOwner, i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_TITLE));
        this.i18n = i18n;
        this.module = module;
        // The bean is fetched once here; all later reads and writes go through this reference.
        this.bean = module.getBean();
        prefsOwner.mentionVideo();
    }

    /**
     * Builds the controls once; populate fills them from preferences. Each section is a flush-left
     * label followed by controls indented 24 pixels, all in one column.
     */
    @Override
    protected void createContent()
    {
        setLayout(new BorderLayout());

        JPanel p = new JPanel(new GridBagLayout());
        // Adding the grid at NORTH keeps its rows at preferred height, so extra vertical space
        // stays empty below the controls.
        add(p, BorderLayout.NORTH);

        // One constraints object is reused for every add, so each section must set both insets
        // before adding. With gridx fixed at 0 and gridy left relative, each component goes in the
        // next row down.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0;

        // This is the select camera section.
        gbc.gridx = 0;
        gbc.insets.top = 0;
        gbc.insets.left = 0;
        MultilineLabel selectCameraLabel = new MultilineLabel(
                i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_SELECTCAMERA_DESCRIPTION));
        selectCameraLabel.setLabelFor(cameraMenu);
        p.add(selectCameraLabel, gbc);

        gbc.insets.top = 0;
        gbc.insets.left = 24;
        String[] cameraList = bean.getCameraList();
        // Filled from the camera list at build time; populate replaces the items with the list the
        // bean returns then.
        cameraMenu = new JComboBox<String>(cameraList);
        // A JComboBox also fires action events for selections made in code, so any selection
        // change marks the panel modified.
        cameraMenu.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            { setModified(true); }
        });
        p.add(cameraMenu, gbc);

        // This is the video maximum frame rate section.
        gbc.insets.top = 24;
        gbc.insets.left = 0;
        MultilineLabel maximumFrameRateLabel = new MultilineLabel(
                i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_MAXIMUMFRAMERATE_DESCRIPTION));
        maximumFrameRateLabel.setLabelFor(maximumFrameRateSlider);
        p.add(maximumFrameRateLabel, gbc);

        gbc.insets.top = 0;
        gbc.insets.left = 24;
        // The model allows 0 up to the bean's limit, but the listener below never leaves the value
        // at 0. Snapping to ticks one unit apart keeps values whole, with labels every 5.
        maximumFrameRateSlider = new AccessibleTextSlider(0, bean.getMaximumFrameRateLimit());
        maximumFrameRateSlider.setMajorTickSpacing(5);
        maximumFrameRateSlider.setMinorTickSpacing(1);
        maximumFrameRateSlider.setPaintLabels(true);
        maximumFrameRateSlider.setPaintTicks(true);
        maximumFrameRateSlider.setPaintTrack(true);
        maximumFrameRateSlider.setSnapToTicks(true);
        maximumFrameRateSlider.getAccessibleContext()
                .setAccessibleDescription(i18n.getString(StringsProperties.FRAMERATE_MAXFRAMERATESLIDERTIP));
        maximumFrameRateSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // This ignores duplicate change events and keeps the
                // slider from going below one.
                if (maximumFrameRateSlider.getValue() == lastMaximumFrameRate)
                    return;

                // Zero is raised to 1. setValue re-enters this listener with 1, which records it
                // and marks the panel modified; back here lastMaximumFrameRate is then 1 and this
                // call returns. Example: last 5, drag to 0, ends at 1 with one modification; last
                // 1, drag to 0, nothing changes.
                if (maximumFrameRateSlider.getValue() == 0) {
                    maximumFrameRateSlider.setValue(1);
                    if (lastMaximumFrameRate == 1)
                        return;
                }

                // Recording the value lets the duplicate check above skip repeated events for it.
                lastMaximumFrameRate = maximumFrameRateSlider.getValue();
                setModified(true);
            }
        });
        p.add(maximumFrameRateSlider, gbc);

        gbc.insets.top = 0;
        gbc.insets.left = 24;
        displayFrameRateCheckbox = new JCheckBox(
                i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_DISPLAYFRAMERATE_CHECKBOXTEXT));
        // JCheckBox sends action events only for user clicks or doClick, not for setSelected, so
        // populate does not mark the panel modified through these boxes.
        displayFrameRateCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            { setModified(true); }
        });
        p.add(displayFrameRateCheckbox, gbc);

        // This is the display username section.
        gbc.insets.top = 24;
        gbc.insets.left = 0;
        MultilineLabel displayUserNameLabel = new MultilineLabel(
                i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_DISPLAYUSERNAME_DESCRIPTION));
        displayUserNameLabel.setLabelFor(displayUserNameCheckbox);
        p.add(displayUserNameLabel, gbc);

        gbc.insets.top = 0;
        gbc.insets.left = 24;
        displayUserNameCheckbox = new JCheckBox(
                i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_DISPLAYUSERNAME_CHECKBOXTEXT));
        displayUserNameCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            { setModified(true); }
        });
        p.add(displayUserNameCheckbox, gbc);

        // This is the disconnect when window closed section.
        gbc.insets.top = 24;
        gbc.insets.left = 0;
        MultilineLabel disconnectOnCloseLabel = new MultilineLabel(
                i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_DISCONNECTONCLOSE_DESCRIPTION));
        disconnectOnCloseLabel.setLabelFor(disconnectOnCloseCheckbox);
        p.add(disconnectOnCloseLabel, gbc);

        gbc.insets.top = 0;
        gbc.insets.left = 24;
        disconnectOnCloseCheckbox = new JCheckBox(
                i18n.getString(StringsProperties.VIDEOCAMERASETTINGSPREFS_DISCONNECTONCLOSE_CHECKBOXTEXT));
        disconnectOnCloseCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            { setModified(true); }
        });
        p.add(disconnectOnCloseCheckbox, gbc);
    }

    /**
     * Copies the stored preferences, read under the module's key prefix, into the controls.
     */
    @Override
    protected void populate(Preferences preferences)
    {
        String prefix = module.getPrefix();

        // Set select camera
        String[] cameraList = bean.getCameraList();
        // The items are rebuilt each time, so the menu matches the list the bean returns now.
        cameraMenu.removeAllItems();
        // With no cameras nothing is selected and the index stays -1, which apply skips.
        if (cameraList.length > 0) {
            for (int i = 0; i < cameraList.length; i++)
                cameraMenu.addItem(cameraList[i]);
            // The index must be between -1 and the item count minus one, or setSelectedIndex
            // throws IllegalArgumentException.
            cameraMenu.setSelectedIndex(bean.getPreferredCameraIndex(prefix, preferences));
        }

        // Set the maximum frame rate preference.
        maximumFrameRateSlider.setValue(bean.getPreferredMaximumFrameRate(prefix, preferences));

        // Set the display frame rate preference.
        displayFrameRateCheckbox.setSelected(bean.getPreferredDisplayFrameRate(prefix, preferences));

        // Set the display user name preference.
        displayUserNameCheckbox.setSelected(bean.getPreferredDisplayUserName(prefix, preferences));

        // Set the disconnect on close preference.
        disconnectOnCloseCheckbox.setSelected(bean.getPreferredDisconnectOnClose(prefix, preferences));
    }

    /**
     * Writes each control's state into preferences under the module's prefix.
     */
    @Override
    protected void apply(Preferences preferences)
    {
        // An empty camera menu reports index -1; the stored camera preference is then left
        // unchanged.
        String prefix = module.getPrefix();

        // Set the camera selected.
        if (cameraMenu.getSelectedIndex() >= 0)
            bean.setPreferredCameraIndex(prefix, preferences, cameraMenu.getSelectedIndex());

        // Set the maximum frame rate given by the slider.
        bean.setPreferredMaximumFrameRate(prefix, preferences, maximumFrameRateSlider.getValue());

        // Set the display frame rate given by the check box.
        bean.setPreferredDisplayFrameRate(prefix, preferences, displayFrameRateCheckbox.isSelected());


        // Set the display user name given by the checkbox.
        bean.setPreferredDisplayUserName(prefix, preferences, displayUserNameCheckbox.isSelected());

        // Set the disconnect on close according to the checkbox.
        bean.setPreferredDisconnectOnClose(prefix, preferences, disconnectOnCloseCheckbox.isSelected());
    }

    /**
     * Writes the bean's defaults straight into preferences without touching the controls; the
     * camera default is stored even when no camera is listed.
     */
    @Override
    protected void reset(Preferences preferences)
    {
        String prefix = module.getPrefix();

        // Reset select camera
        bean.setPreferredCameraIndex(prefix, preferences, bean.getDefaultCameraIndex());

        // Reset the maximum frame rate.
        bean.setPreferredMaximumFrameRate(prefix, preferences, bean.getDefaultMaximumFrameRate());

        // Reset the "Display frame rate" checkbox.
        bean.setPreferredDisplayFrameRate(prefix, preferences, bean.getDefaultDisplayFrameRate());

        // Reset the "Display user name" checkbox state.
        bean.setPreferredDisplayUserName(prefix, preferences, bean.getDefaultDisplayUserName());

        // Reset the "Disconnect on close" checkbox state.
        bean.setPreferredDisconnectOnClose(prefix, preferences, bean.getDefaultDisconnectOnClose());
    }
}
