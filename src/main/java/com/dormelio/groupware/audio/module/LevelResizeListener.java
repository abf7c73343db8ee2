/*
 * Keeps a slider laid over a meter whenever the listened-to component is resized: the slider takes
 * the meter's current width and its own preferred height, and sits at x zero, centred vertically.
 */
package com.dormelio.groupware.audio.module;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JSlider;

class LevelResizeListener extends ComponentAdapter
{
    private final VUMeter vu;
    private final JSlider level;

    private final AudioBean audioBean;

    LevelResizeListener( AudioBean audioBean, VUMeter vu, JSlider level )
    {
        this.audioBean = audioBean;
        this.vu = vu;
        this.level = level;
    }

    public void componentResized( ComponentEvent ev )
    {
        int y;

        int w = vu.getWidth();
        int h = level.getPreferredSize().height;
        // Center the slider vertically over the meter.
        y = (vu.getHeight() - h) / 2;
        // For example, an 18-pixel meter and a 12-pixel slider give y = 3, while a slider taller
        // than the meter gets a negative y and overhangs both edges.
        level.setBounds( 0, y, w, h );
    }
}
