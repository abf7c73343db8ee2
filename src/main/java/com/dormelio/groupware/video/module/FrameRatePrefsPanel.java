/*
 * Lets the user pick a maximum sending frame rate from 0 to 30 and whether to show the frame rate,
 * storing both through VideoBean under the prefix from getOwnerPrefix. createContent builds an
 * instruction label, a captioned slider and a checkbox, and must run before populate or apply
 * because they use the fields it assigns. populate copies stored values into the widgets and apply
 * writes the widgets back, raising a rate of 0 to 1. reset writes fixed defaults straight to
 * preferences.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel to let the user choose the sending frame rate.
 *
 * <p>
 * Title: FrameRatePrefsPanel
 * </p>
 *
 * <p>
 * Description: FrameRatePrefsPanel is responsible for choosing the video
 * sending frame rate.
 * </p>
 */
class FrameRatePrefsPanel extends AbstractPreferencesPanel
{
    private I18n i18n;
    private JSlider frameRateSlider;
    private JCheckBox showRateCheckBox;

    /**
     * Constructor.
     *
     * @param owner the preferences panel owner
     * @param i18n the string manager
     */
    public FrameRatePrefsPanel(PreferencesPanelOwner owner, I18n i18n)
    {
        super(owner, i18n.getString(StringsProperties.FRAMERATE_TITLE));
        this.i18n = i18n;
    }

    @Override
    protected void createContent()
    {
        setLayout(new BorderLayout());
        JPanel p = new JPanel(new BorderLayout(0, 20));
        add(p, BorderLayout.NORTH);

        // Add a short instructions line.
        p.add(new MultilineLabel(i18n.getString(
                                     StringsProperties.FRAMERATE_USAGEMSG)), BorderLayout.NORTH);

        JPanel center = new JPanel(new BorderLayout());
        p.add(center, BorderLayout.CENTER);

        JLabel l = new JLabel(i18n.getString(
                                  StringsProperties.FRAMERATE_MAXFRAMERATESLIDERTITLE));
        l.setToolTipText(i18n.getString(
                             StringsProperties.FRAMERATE_MAXFRAMERATESLIDERTIP));
        center.add(l, BorderLayout.NORTH);

        // Build the slider.
        frameRateSlider = new JSlider(0, 30);
        frameRateSlider.setMajorTickSpacing(5);
        frameRateSlider.setMinorTickSpacing(1);
        frameRateSlider.setPaintLabels(true);
        frameRateSlider.setPaintTicks(true);
        frameRateSlider.setPaintTrack(true);
        // With a minor spacing of 1, snapping still lets every integer from 0 to 30 be chosen,
        // while labels are painted every 5.
        frameRateSlider.setSnapToTicks(true);
        frameRateSlider.setToolTipText(i18n.getString(
            StringsProperties.FRAMERATE_MAXFRAMERATESLIDERTIP));
        frameRateSlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // Fires on every value change, including each step while dragging, so the panel is
                // flagged modified as soon as the knob moves.
                setModified(true);
            }
        });
        center.add(frameRateSlider, BorderLayout.CENTER);

        showRateCheckBox = new JCheckBox(i18n.getString(
                                             StringsProperties.FRAMERATE_SHOWFRAMERATECHKBOXTITLE));
        showRateCheckBox.setToolTipText(i18n.getString(
                                            StringsProperties.FRAMERATE_SHOWFRAMERATETIP));
        showRateCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setModified(true);
            }
        });
        center.add(showRateCheckBox, BorderLayout.SOUTH);
    }

    @Override
    protected void populate(Preferences preferences)
    {
        String prefix = getOwnerPrefix();
        int rate = VideoBean.getPreferredMaxFrameRate(prefix, preferences);
        // JSlider clamps values outside 0 to 30 to the nearest end. When the new value differs
        // from the current one, the change listener fires and calls setModified(true).
        frameRateSlider.setValue(rate);
        boolean show = VideoBean.getPreferredShowFrameRate(prefix, preferences);
        // Unlike the slider, setSelected raises no action event, so the checkbox does not flag the
        // panel here.
        showRateCheckBox.setSelected(show);
    }


    @Override
    protected void apply(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        // Don't allow a value of 0.
        int rate = frameRateSlider.getValue();
        // The slider offers 0 but the stored rate is at least 1: a slider at 0 saves 1, while a
        // slider at 12 saves 12.
        if (rate == 0) rate = 1;
        VideoBean.setPreferredMaxFrameRate(prefix, preferences, rate);

        boolean show = showRateCheckBox.isSelected();
        VideoBean.setPreferredShowFrameRate(prefix, preferences, show);
    }

    @Override
    protected void reset(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        // The defaults are a rate of 10 and the show flag off. The slider and checkbox keep their
        // current values.
        VideoBean.setPreferredMaxFrameRate(prefix, preferences, 10);
        VideoBean.setPreferredShowFrameRate(prefix, preferences, false);
    }

}
