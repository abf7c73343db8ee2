package com.dormelio.classroom.swing;

import com.dormelio.classroom.swing.components.ButtonFocusDisplayer;
import com.dormelio.classroom.swing.components.SButton;
import com.dormelio.classroom.swing.components.SLevelIndicator;
import com.dormelio.classroom.swing.components.SSideBarPanel;
import com.dormelio.classroom.swing.location.AudioVideoLocationHandler;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;

/**
 * A panel that contains components representing audio and video streams.  This panel provides
 * level indicators, volume sliders, and toggles to provide interfaces to audio and video streams.
 * This class is a start at providing generic components while allowing choice of whether to use
 * sliders or indicators.  The speaker components are always positioned right of the microphone
 * components.
 */
public class AudioVideoPanel extends SSideBarPanel implements TopFocusReceiver {

    private static final int TOP_BOTTOM_BORDER = 2;

    private JPanel videoPanel;
    private JPanel videoDisplayPanel;
    private JPanel levelPanel;
    private JLabel speakerLabel;
    private JLabel microphoneLabel;
    private JPanel togglePanel;
    private VideoControl videoControl;
    private SButton videoToggle;
    private AbstractButton previewToggle;
    private Icon[] toggleResources;
    private Icon[] toggleSelectedResources;
    private Icon[] toggleRolloverResources;
    private JPanel telephonyPanel;
    private Font telephonyFont;
    private I18n i18n;
    private FeatureBroker featureBroker;
    private ActionFeature dockFeature;
    private boolean videoComponentAdded = false;
    private boolean expansionSetting;

    /**
     * Creates a new AudioVideoPanel instance.
     */
    public AudioVideoPanel() {

        // Keeps the dock action's label in step with the docked state: a docked panel offers
        // "detach", a floating one offers "attach". It uses dockFeature and i18n, which are set up
        // after construction.
        addPropertyChangeListener("docked", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                // Unboxing here means the "docked" property must always carry a non-null Boolean.
                boolean docked = (Boolean)e.getNewValue();
                if (docked) {
                    dockFeature.setName(i18n.getString(StringsProperties.SIDEBARPANEL_DETACH_PANEL));
                } else {
                    dockFeature.setName(i18n.getString(StringsProperties.SIDEBARPANEL_ATTACH_PANEL));
                }
            }
        });

        JPanel c = (JPanel)getContentPane();
        c.setLayout(new BorderLayout());

        videoPanel = new JPanel(new BorderLayout());
        videoPanel.setOpaque(false);
        videoPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        // A floor of 32 x 72 pixels so the video area keeps a usable size when the side bar is
        // squeezed.
        videoPanel.setMinimumSize(new Dimension(32, 72));
        c.add(videoPanel, BorderLayout.CENTER);

        // Fills a round rectangle 1 pixel inside the bounds with arc 4. The panel is non-opaque,
        // so the corners outside the rounding show the parent.
        videoDisplayPanel = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(getBackground());
                g.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 4, 4);
            }
        };
        videoDisplayPanel.setOpaque(false);
        videoDisplayPanel.setBackground(Color.BLACK);
        // The -1 empty border cancels one pixel of the content border's insets on each side. For
        // example, content border insets of 3 leave a net inset of 2, so the video reaches one
        // pixel further into the border.
        videoDisplayPanel.setBorder(BorderFactory.createCompoundBorder(
                UIManager.getBorder("SideBar.contentBorder"), BorderFactory.createEmptyBorder(-1, -1, -1, -1)));

        JPanel south = new JPanel(new BorderLayout());
        south.setOpaque(false);
        c.add(south, BorderLayout.SOUTH);

        // Paints the content background as a rounded block with arc 6 behind the level row. It is
        // non-opaque, so the corners stay transparent.
        levelPanel = new JPanel(new GridBagLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(getBackground());
                g.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
            }
        };
        levelPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 8));
        levelPanel.setOpaque(false);
        levelPanel.setBackground(UIManager.getColor("SideBar.contentBackground"));
        south.add(levelPanel, java.awt.BorderLayout.NORTH);

        // Create the icon labels for the microphone and speaker level rows.
        GridBagConstraints gbc = new GridBagConstraints();
        // Level row columns: 0 is the mic icon, 1 holds mic components, 2 is the speaker icon, 3
        // holds speaker components.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;

        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.insets.left = 0;
        microphoneLabel = new JLabel(UIManager.getIcon("Audio.microphoneLevelIcon"));
        levelPanel.add(microphoneLabel, gbc);

        // Skips column 1 so the microphone components can sit between the two icons.
        gbc.gridx += 2;
        gbc.weightx = 0;
        gbc.insets.left = 8;
        speakerLabel = new JLabel(UIManager.getIcon("Audio.speakerLevelIcon"));
        levelPanel.add(speakerLabel, gbc);

        // One row with any number of columns and a 6 pixel gap, so toggles share the width
        // equally.
        togglePanel = new JPanel(new GridLayout(1, 0, 6, 0));
        togglePanel.setOpaque(false);
        // Stays hidden until the first toggle is added.
        togglePanel.setVisible(false);
        togglePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        south.add(togglePanel, java.awt.BorderLayout.CENTER);

        videoControl = new VideoControl();

        // Each icon array is ordered left, center, right. updateVideoToggleResources depends on
        // indexes 0 and 1 being the left and center pieces.
        toggleResources = new Icon[] { UIManager.getIcon("AudioVideoButton.leftIcon"),
                UIManager.getIcon("AudioVideoButton.centerIcon"), UIManager.getIcon("AudioVideoButton.rightIcon") };
        toggleSelectedResources = new Icon[] { UIManager.getIcon("AudioVideoButton.leftSelectedIcon"),
                UIManager.getIcon("AudioVideoButton.centerSelectedIcon"),
                UIManager.getIcon("AudioVideoButton.rightSelectedIcon") };
        toggleRolloverResources = new Icon[] { UIManager.getIcon("AudioVideoButton.leftRolloverIcon"),
                UIManager.getIcon("AudioVideoButton.centerRolloverIcon"),
                UIManager.getIcon("AudioVideoButton.rightRolloverIcon") };

        telephonyPanel = new JPanel(new GridBagLayout());
        telephonyPanel.setOpaque(false);
        // Stays hidden until a telephony component is added.
        telephonyPanel.setVisible(false);
        south.add(telephonyPanel, java.awt.BorderLayout.SOUTH);
        Font f = UIManager.getFont("Label.font");
        // The arithmetic is done in int before the cast, so the result truncates. A 13 pt label
        // font gives 143 / 12 = 11 pt.
        telephonyFont = f.deriveFont((float)(f.getSize() * 11 / 12));
    }

    /**
     * Sets up our location handler.
     *
     * @param locationHandler an instance of the audio video location handler
     */
    @Inject
    public void initLocationHandler(AudioVideoLocationHandler locationHandler) {
        locationHandler.setAudioVideoPanel(this);
    }

    /**
     * Provides our I18n access.
     *
     * @param provider the I18nProvider instance used to generate I18n instances
     */
    @Inject
    public void initI18n(I18nProvider provider) {
        i18n = provider.get(this);
    }

    /**
     * Provides access to the feature broker.
     *
     * @param featureBroker the feature broker
     */
    @Inject
    public void initFeatureBroker(FeatureBroker featureBroker) {
        this.featureBroker = featureBroker;
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // Created only on the first addNotify, so the feature is not registered twice when the
        // panel is re-added to a hierarchy. featureBroker and i18n must already be injected.
        if (dockFeature == null) {
            dockFeature = featureBroker.createActionFeature(this, "/ui/audioVideo/dock",
                    i18n.getString(StringsProperties.SIDEBARPANEL_DETACH_PANEL), null);
            dockFeature.addActionFeatureListener(new ActionFeatureListener() {
                @Override
                public void actionPerformed(ActionFeatureEvent e) {
                    // Flips the docked state; the "docked" listener then renames this feature.
                    setDocked(!isDocked());
                }

            });

            featureBroker.addFeature(dockFeature);
            featureBroker.setFeaturePublished(dockFeature, true);
        }
    }

    // Shows or hides the main content area of this panel.
    @Override
    protected void setContentVisible(boolean contentVisible) {
        videoPanel.setVisible(contentVisible);
    }

    /**
     * Requests focus for the top-most focusable control in this panel.
     *
     * @return <code>true</code> if focus was set to a control, otherwise <code>false</code>
     */
    @Override
    public boolean requestTopFocus() {
        // Only direct AbstractButton children qualify. The video toggles sit inside VideoControl,
        // so an enabled audio toggle, which is always inserted at index 0, is the one that gets
        // focus.
        for (Component child : togglePanel.getComponents()) {
            if (child instanceof AbstractButton && child.isFocusable() && child.isEnabled()) {
                child.requestFocus();
                return true;
            }
        }

        return false;
    }

    /**
     * Title, expand button and expansion are decided here. Once any video item has arrived, later
     * calls return at once, so audio additions can no longer collapse the panel.
     */
    private void handleLayout(boolean videoAddedJustNow, boolean audioAddedJustNow) {
        if (videoComponentAdded) {
            return;
        }

        // Remember the expansion settings of the panel so we don't expand if
        // we don't want to when we add audio instead of video.
        expansionSetting |= super.isExpanded();

        // Video makes the panel expandable and restores any expansion seen earlier. The OR above
        // keeps expansionSetting true once it has been set.
        if (videoAddedJustNow) {
            setTitle(i18n.getString(StringsProperties.AUDIOVIDEOPANEL_NAME));
            videoComponentAdded = true;
            addExpandButton();
            // force it to our previous setting.
            super.setExpanded(expansionSetting);
        }

        // With audio only, the panel is titled for audio, collapsed, and offered no expand button.
        if (audioAddedJustNow && !videoComponentAdded) {
            setTitle(i18n.getString(StringsProperties.AUDIOPANEL_NAME));
            super.setExpanded(false);
            removeExpandButton();
        }
    }

    /**
     * Adds a <code>Component</code> representing a video display.
     *
     * @param component component representing a video display
     */
    public void addVideoDisplay(Component component) {
        // Adding the display panel again on every call is harmless, because Swing first removes a
        // component from its current parent.
        videoPanel.add(videoDisplayPanel, BorderLayout.CENTER);
        setVisible(true);
        // BorderLayout lays out only the most recently added center component, so a second display
        // takes the place of the first.
        videoDisplayPanel.add(component, BorderLayout.CENTER);
        boolean addedVideo = true;
        boolean addedAudio = false;
        handleLayout(addedVideo, addedAudio);
        videoDisplayPanel.revalidate();
    }

    /**
     * Removes a <code>Component</code> representing a video display.
     *
     * @param component component representing a video display
     */
    public void removeVideoDisplay(Component component) {
        // This does not undo handleLayout: the title and expand button stay as they were set for
        // video.
        videoDisplayPanel.remove(component);
        videoDisplayPanel.revalidate();
    }

    /**
     * Adds a <code>SLevelIndicator</code> component representing a speaker to the panel.  The
     * speaker indicator component will reside right of the microphone components.
     *
     * @param indicator speaker level indicator
     */
    public void addSpeakerIndicator(SLevelIndicator indicator) {
        // An index of -1 appends. The grid cell comes from gridx, so the index only affects child
        // order.
        addSpeakerComponent(indicator, -1);
    }

    /**
     * Removes a <code>SLevelIndicator</code> component representing a speaker to the panel.
     *
     * @param indicator speaker level indicator
     */
    public void removeSpeakerIndicator(SLevelIndicator indicator) {
        removeSpeakerComponent(indicator);
    }

    /**
     * Adds a <code>JSlider</code> component representing a speaker to the panel.  The speaker
     * slider component will reside right of the microphone components.
     *
     * @param slider speaker slider
     */
    public void addSpeakerSlider(JSlider slider) {
        slider.getAccessibleContext().setAccessibleName(i18n.getString(StringsProperties.AUDIOVIDEOPANEL_SPEAKERSLIDERNAME));
        slider.setPaintTrack(false);
        slider.setPaintLabels(false);
        slider.setPaintTicks(false);
        slider.setOpaque(false);
        // Only under the look and feel that Platform reports as 502 is the small slider size
        // variant requested.
        if (Platform.getLAF() == Platform.LAF_AQUA) {
            slider.putClientProperty("JComponent.sizeVariant", "small");
        }
        // The result is never positive. It trims a slider taller than its icon plus 4 pixels back
        // to that height. For example, icon 16 and slider 24 give min(-4, 0) / 2 = -2, so 2 pixels
        // come off the top and bottom. A shorter slider gets 0.
        int v = Math.min(speakerLabel.getPreferredSize().height + 4 - slider.getPreferredSize().height, 0) / 2;
        // Wraps the slider's existing border, so its own insets are kept inside the adjustment.
        slider.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(v, 0, v, 0), slider.getBorder()));
        addSpeakerComponent(slider, 0);
    }

    /**
     * Removes a <code>JSlider</code> component representing a speaker to the panel.
     *
     * @param slider speaker slider
     */
    public void removeSpeakerSlider(JSlider slider) {
        removeSpeakerComponent(slider);
    }

    // Adds a generic component to the area reserved for the speaker.
    // Makes sure the component can stretch enough to line up vertically with
    // the microphone component or indicator that it is aligned to the right of.
    private void addSpeakerComponent(JComponent component, int index) {
        // Keeps the component's own minimum height but enforces a 32 pixel minimum width, so
        // GridBagLayout cannot squeeze it away.
        component.setMinimumSize(new Dimension(32, component.getMinimumSize().height));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;
        // Column 3 is right of the speaker icon. A weightx of 1 here and in column 1 splits extra
        // width evenly between mic and speaker.
        gbc.gridx = 3;
        gbc.weightx = 1;
        gbc.insets.left = 2;
        levelPanel.add(component, gbc, index);
        levelPanel.revalidate();
        boolean addedVideo = false;
        boolean addedAudio = true;
        handleLayout(addedVideo, addedAudio);
    }

    // See the add methods for details.
    private void removeSpeakerComponent(JComponent component) {
        levelPanel.remove(component);
        levelPanel.revalidate();
    }

    /**
     * Adds a <code>SLevelIndicator</code> component representing a microphone to the panel.  The
     * microphone indicator component will reside left of the speaker components.
     *
     * @param indicator microphone level indicator
     */
    public void addMicrophoneIndicator(SLevelIndicator indicator) {
        addMicrophoneComponent(indicator, -1);
    }

    /**
     * Removes a <code>SLevelIndicator</code> component representing a microphone to the panel.
     *
     * @param indicator microphone level indicator
     */
    public void removeMicrophoneIndicator(SLevelIndicator indicator) {
        removeMicrophoneComponent(indicator);
    }

    /**
     * Adds a <code>JSlider</code> component representing a microphone to the panel.  The microphone
     * slider component will reside left of the speaker components.
     *
     * @param slider microphone slider
     */
    public void addMicrophoneSlider(JSlider slider) {
        slider.getAccessibleContext().setAccessibleName(i18n.getString(StringsProperties.AUDIOVIDEOPANEL_MICSLIDERNAME));
        slider.setPaintTrack(false);
        slider.setPaintLabels(false);
        slider.setPaintTicks(false);
        slider.setOpaque(false);
        if (Platform.getLAF() == Platform.LAF_AQUA) {
            slider.putClientProperty("JComponent.sizeVariant", "small");
        }
        int v = Math.min(microphoneLabel.getPreferredSize().height + 4 - slider.getPreferredSize().height, 0) / 2;
        slider.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(v, 0, v, 0), slider.getBorder()));

        addMicrophoneComponent(slider, 0);
    }

    /**
     * Removes a <code>JSlider</code> component representing a microphone to the panel.
     *
     * @param slider microphone slider
     */
    public void removeMicrophoneSlider(JSlider slider) {
        removeMicrophoneComponent(slider);
    }

    // See the addSpeakerComponent for details.
    private void addMicrophoneComponent(JComponent component, int index) {
        component.setMinimumSize(new Dimension(32, component.getMinimumSize().height));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;
        // Column 1 lies between the microphone icon and the speaker icon.
        gbc.gridx = 1;
        gbc.weightx = 1;
        gbc.insets.left = 2;
        levelPanel.add(component, gbc, index);
        levelPanel.revalidate();
        boolean addedVideo = false;
        boolean addedAudio = true;
        handleLayout(addedVideo, addedAudio);
    }

    // See the add methods for details.
    private void removeMicrophoneComponent(JComponent component) {
        levelPanel.remove(component);
        levelPanel.revalidate();
    }

    /**
     * Adds a <code>SButton</code> component representing an audio transmission toggle.
     *
     * @param button audio toggle
     */
    public void addAudioToggle(SButton button) {
        setVisible(true);
        button.setHorizontalTextPosition(SButton.LEADING);
        button.setIconTextGap(8);
        button.addFocusListener(new ButtonFocusDisplayer());
        button.setResources(toggleResources);
        button.setSelectedResources(toggleSelectedResources);
        button.setRolloverResources(toggleRolloverResources);
        // Index 0 keeps audio toggles left of the video control, which is always appended.
        togglePanel.add(button, 0);
        togglePanel.setVisible(true);
        togglePanel.revalidate();
        boolean addedVideo = false;
        boolean addedAudio = true;
        handleLayout(addedVideo, addedAudio);
    }

    /**
     * Removes a <code>SButton</code> component representing an audio transmission toggle.
     *
     * @param button audio toggle
     */
    public void removeAudioToggle(SButton button) {
        togglePanel.remove(button);
        // Hides the toggle row once it is empty.
        togglePanel.setVisible(togglePanel.getComponentCount() != 0);
        togglePanel.revalidate();
    }

    /**
     * Adds a <code>SButton</code> representing a video transmission toggle.
     *
     * @param button video toggle
     */
    public void addVideoToggle(SButton button) {
        setVisible(true);
        // Only the first video toggle is tracked for restyling; any later one is added without
        // updated resources.
        if (videoToggle == null) {
            videoToggle = button;
        }

        button.setHorizontalTextPosition(SButton.LEADING);
        button.setIconTextGap(8);

        button.addFocusListener(new ButtonFocusDisplayer());
        updateVideoToggleResources();
        // The transmit toggle takes the CENTER slot, so another transmit toggle would take its
        // place in the layout.
        videoControl.addTransmitToggle(button);

        // The shared video control is added to the toggle row once, for either the transmit or the
        // preview button.
        if (!togglePanel.isAncestorOf(videoControl)) {
            togglePanel.add(videoControl);
            togglePanel.setVisible(true);
            togglePanel.revalidate();
        }

        boolean addedVideo = true;
        boolean addedAudio = false;
        handleLayout(addedVideo, addedAudio);
    }

    /**
     * Removes a <code>SButton</code> component representing a video transmission toggle.
     *
     * @param button video toggle
     */
    public void removeVideoToggle(SButton button) {
        // Compared by identity, so only the tracked button clears the field.
        if (videoToggle == button) {
            videoToggle = null;
        }

        videoControl.removeTransmitToggle(button);

        // The video control leaves the toggle row only after both its transmit and preview buttons
        // are gone.
        if (videoControl.getComponentCount() == 0) {
            togglePanel.remove(videoControl);
            togglePanel.setVisible(togglePanel.getComponentCount() != 0);
            togglePanel.revalidate();
        }
    }

    /**
     * Adds a <code>SButton</code> representing a video preview toggle.
     *
     * @param button preview toggle
     */
    public void addPreviewToggle(SButton button) {
        if (previewToggle == null) {
            previewToggle = button;
        }

        button.setBorder(BorderFactory.createEmptyBorder());
        button.setContentAreaFilled(false);
        button.addFocusListener(new ButtonFocusDisplayer());
        // Once a preview button exists, the video button gives up its right-end piece.
        updateVideoToggleResources();
        videoControl.addPreviewToggle(button);

        if (!togglePanel.isAncestorOf(videoControl)) {
            togglePanel.add(videoControl);
            togglePanel.setVisible(true);
            togglePanel.revalidate();
        }

        boolean addedVideo = true;
        boolean addedAudio = false;
        handleLayout(addedVideo, addedAudio);
    }

    /**
     * Removes a <code>SButton</code> component representing a video preview toggle.
     *
     * @param button preview toggle
     */
    public void removePreviewToggle(SButton button) {
        if (previewToggle == button) {
            previewToggle = null;
        }

        // previewToggle is already cleared when this runs, so the video button gets its full
        // three-piece look back.
        updateVideoToggleResources();
        videoControl.removePreviewToggle(button);

        if (videoControl.getComponentCount() == 0) {
            togglePanel.remove(videoControl);
            togglePanel.setVisible(togglePanel.getComponentCount() != 0);
            togglePanel.revalidate();
        }
    }

    // Updates the look of the video button.  If there is a preview button, then the
    // video button uses only the left and center pieces instead of all three, leaving
    // the right end for the preview button.
    private void updateVideoToggleResources() {
        // Does nothing without a video toggle. addVideoToggle calls it again, so the look is right
        // whichever button arrives first.
        if (videoToggle != null) {
            Icon[] rsrcs = toggleResources;
            Icon[] sRsrcs = toggleSelectedResources;
            Icon[] rRsrcs = toggleRolloverResources;

            if (previewToggle != null) {
                // A null right piece leaves the right end of the video button to the preview
                // button on its east side.
                rsrcs = new Icon[] { toggleResources[0], toggleResources[1], null };
                sRsrcs = new Icon[] { toggleSelectedResources[0], toggleSelectedResources[1], null };
                rRsrcs = new Icon[] { toggleRolloverResources[0], toggleRolloverResources[1], null };
            }

            videoToggle.setResources(rsrcs);
            videoToggle.setSelectedResources(sRsrcs);
            videoToggle.setRolloverResources(rRsrcs);
        }
    }

    /**
     * Adds a telephony component to the panel.
     *
     * @param component telephony component
     */
    public void addTelephonyComponent(JComponent component) {
        component.setFont(telephonyFont);
        // Default constraints place each component in the next column of a single row, centered
        // and not stretched.
        GridBagConstraints gbc = new GridBagConstraints();
        telephonyPanel.add(component, gbc);
        telephonyPanel.setVisible(true);
        telephonyPanel.revalidate();
    }

    /**
     * Removes a telephony component from the panel.
     *
     * @param component telephony component
     */
    public void removeTelephonyComponent(JComponent component) {
        telephonyPanel.remove(component);
        // Hides the telephony row once its last component is removed.
        if (telephonyPanel.getComponentCount() == 0) {
            telephonyPanel.setVisible(false);
        }
        telephonyPanel.revalidate();
    }

    /**
     * Holds the transmit toggle in the center and the preview toggle on the east edge, and reports
     * itself to accessibility as a panel.
     */
    private static class VideoControl extends JComponent implements Accessible {

        public VideoControl() {
            setLayout(new BorderLayout());
        }

        public void addTransmitToggle(AbstractButton transmitToggle) {
            add(transmitToggle, BorderLayout.CENTER);
            revalidate();
        }

        public void removeTransmitToggle(AbstractButton transmitToggle) {
            remove(transmitToggle);
            revalidate();
        }

        public void addPreviewToggle(AbstractButton previewToggle) {
            add(previewToggle, BorderLayout.EAST);
            revalidate();
        }

        public void removePreviewToggle(AbstractButton previewToggle) {
            remove(previewToggle);
            revalidate();
        }

        @Override
        public AccessibleContext getAccessibleContext() {
            // Created lazily on first request and cached in JComponent's accessibleContext field.
            if (accessibleContext == null) {
                accessibleContext = new AccessibleVideoControl();
            }
            return accessibleContext;
        }


        //==========================================================================================
        // Nested Class:  AccessibleVideoControl
        //==========================================================================================

        /**
         * Implementation of AccessibleContext for VideoControl.  This override reports the
         * video control as a panel.
         */
        class AccessibleVideoControl extends AccessibleJComponent {

            AccessibleVideoControl() {
                super();
            }

            @Override
            public AccessibleRole getAccessibleRole() {
                return AccessibleRole.PANEL;
            }

        }

    }

}
