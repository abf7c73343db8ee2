/*
 * Draws a level as a row of small segments: paintComponent splits the inner width into segments,
 * lights a share of them equal to value over range, and colours lit segments green, then yellow,
 * then red by position. When peak hold is on, a thin marker stays at the highest lit segment for a
 * while. setValue limits repaints to one per MIN_REPAINT_DELTA and keeps the highest value offered
 * within that window. An optional slider is laid over the meter with a transparent background and
 * no track.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.gui.MediaBorder;
import com.dormelio.platform.Platform;
import com.dormelio.util.LightweightTimer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * VU Meter component. Intended for showing audio levels for local mic capture and speakers.
 */
public class VUMeter
        extends JPanel {
    // dimensional constants
    final static int BAR_WIDTH = 3;
    final static int PEAK_BAR_WIDTH = 2;
    final static int GAP_WIDTH = 1;
    /**
     * Each segment takes 4 pixels: a 3-pixel bar plus a 1-pixel gap.
     */
    final static int BAR_INTERVAL = BAR_WIDTH + GAP_WIDTH;
    final static int BAR_OFFSET = 1;
    final static int MARGIN = 1;
    final static long PEAK_HOLD_TIME = 750; // milliseconds
    final static long MIN_REPAINT_DELTA = 250;  // don't waste time repainting
    // at a faster rate

    JSlider level = null;
    /**
     * peakX is the x pixel of the peak marker's segment; 0 means no marker is drawn.
     */
    int value = 0, range = 100, peakX = 0;
    Color peakColor;
    long peakTime = 0;
    boolean peakHoldOn;
    MediaBorder mborder = new MediaBorder();
    int delta = 0;
    LightweightTimer peakTimer = new LightweightTimer(new Runnable() {
        public void run() {
            repaint();
        }
    });
    /**
     * Fractions of the segment count above which lit segments turn yellow and then red.
     */
    float yThreshold = 0.6f, rThreshold = 0.85f;

    long lastRepaintTime = 0;
    int maxValueSinceLastRepaint = 0;

    // colors
    private static final Color backColor = Color.black;
    private static final Color unlitColor = new Color(0x20, 0x20, 0x20);
    private static final Color goodColor = new Color(0x28, 0xA9, 0x40);
    private static final Color thresholdColor = new Color(0xFF, 0xCD, 0x00);
    private static final Color loudColor = new Color(0xFF, 0x28, 0x00);

    public VUMeter() {
        this(true);
    }

    public VUMeter(JSlider level) {
        this(level, true);
    }

    public VUMeter(boolean peakHoldOn) {
        this(null, peakHoldOn);
    }

    public VUMeter(JSlider level, boolean peakHoldOn) {
        // A null layout manager leaves the slider placed only by doLayout.
        super(null);

        this.level = level;
        this.peakHoldOn = peakHoldOn;

        setBorder(new MediaBorder());
        setPreferredSize(new Dimension(100, 18));
        if (level != null) {
            level.setOpaque(false);
            level.setBackground(new Color(0, 0, 0, 0));
            level.setPaintTrack(false);
            add(level, null);
        }
    }

    public void setDelta(int d) {
        delta = d;
    }

    public void doLayout() {
        super.doLayout();
        if (level != null) {
            int w = getWidth(), h = level.getPreferredSize().height;
            // The slider spans the full width at its preferred height, centred vertically.
            int y = (getHeight() - h) / 2;

            level.setBounds(0, y, w, h);
        }
    }

    public void paintComponent(Graphics g) {
        int x, y, barHeight, nLit, nSegments, yLimit, rLimit, lastX = 0;
        Color color, lastColor = null;

        super.paintComponent(g);

        Dimension s = getSize();
        Insets ins = mborder.getBorderInsets(this);

        g.setColor(getBackground());
        g.fillRect(0, 0, s.width, s.height);

        // delta insets the drawn meter by the same amount on every side.
        Rectangle bar = new Rectangle(delta, delta, s.width - (2 * delta),
                                      s.height - (2 * delta));

        mborder.paintBorder(this, g, bar.x, bar.y,
                            bar.width, bar.height);
        g.setColor(backColor);
        g.fillRect(bar.x + ins.left, bar.y + ins.top,
                   bar.width - ins.left - ins.right,
                   bar.height - ins.top - ins.bottom);

        nSegments = bar.width / BAR_INTERVAL;

        // Example: a width of 100 gives 25 segments; value 50 with range 100 lights 50*25/100 =
        // 12. range must not be zero here.
        nLit = (value * nSegments) / range;
        // With the default thresholds and 25 segments, yLimit is 15 and rLimit is 21. The tests
        // below use a strict greater-than, so indexes 16 to 21 are yellow and 22 to 24 are red.
        yLimit = (int) (yThreshold * nSegments);
        rLimit = (int) (rThreshold * nSegments);

        x = bar.x + ins.left + BAR_OFFSET;
        y = bar.y + ins.top + BAR_OFFSET;
        barHeight = bar.height - ins.top - ins.bottom - (2 * BAR_OFFSET);

        color = unlitColor;

        for (int i = 0; i < nSegments; i++) {
            if (i >= nLit) {
                color = unlitColor;
            } else {
                if (i > rLimit) {
                    color = loudColor;
                } else if (i > yLimit) {
                    color = thresholdColor;
                } else {
                    color = goodColor;
                }

                // Remembers the colour and position of the last lit segment for the peak marker.
                lastColor = color;
                lastX = x;
            }

            int barWidth = BAR_WIDTH;
            // Narrows the final bar so it does not cross the right border inset.
            if (x + barWidth > bar.width - ins.right - 1) {
                barWidth = bar.width - ins.right - 1 - x;
            }
            g.setColor(color);
            g.fillRect(x, y, barWidth, barHeight);
            x += BAR_INTERVAL;
        }

        if (peakHoldOn) {
            // The marker jumps up at once to a higher lit segment. Once its hold time has passed,
            // it moves to the current top, which is 0 and hidden when nothing is lit.
            if (lastX > peakX || peakTime <= System.currentTimeMillis()) {
                peakTime = System.currentTimeMillis() + PEAK_HOLD_TIME;
                peakX = lastX;
                peakColor = lastColor;
            }

            if (peakX > 0) {
                g.setColor(peakColor);
                g.fillRect(peakX + BAR_WIDTH - PEAK_BAR_WIDTH, y,
                           PEAK_BAR_WIDTH, barHeight);
            }

            // This scheduled repaint lets an expired marker drop even when no new value arrives.
            peakTimer.scheduleAt(peakTime + PEAK_HOLD_TIME);
        }
    }

    public void paintBorder(Graphics g) {
        super.paintBorder(g);
    }

    public void setValue(int newValue) {
        long now = Platform.currentTimeMillis();
        // Within one repaint window only a higher value replaces the stored maximum. Once the
        // window has passed, the new value starts a fresh maximum.
        if (maxValueSinceLastRepaint < newValue ||
                now - lastRepaintTime > MIN_REPAINT_DELTA
                ) {
            maxValueSinceLastRepaint = newValue;
        }

        // Calls inside the window only record their value; the next call after the window displays
        // it.
        if ((now - lastRepaintTime) < MIN_REPAINT_DELTA
                ) {
            return;
        }

        if (value != maxValueSinceLastRepaint) {
            value = maxValueSinceLastRepaint;
            repaint();
        }

        lastRepaintTime = now;
        maxValueSinceLastRepaint = 0;
    }

    public void clearValue() {
        // Clears the value and the marker at once, without the repaint throttle in setValue.
        peakX = 0;
        value = 0;
        repaint();
    }

    public int getValue() {
        return value;
    }

    public void setRange(int newRange) {
        range = newRange;
        // Keeps the value within the new range, so no more segments than exist are lit.
        if (value > range) value = range;
        repaint();
    }

    public int getRange() {
        return range;
    }

    public void setYellowPercent(int percent) {
        // Stores the percentage as a fraction, for example 60 becomes 0.6; the getter truncates it
        // back to an int.
        yThreshold = (float) percent / 100;
    }

    public int getYellowPercent() {
        return (int) (yThreshold * 100);
    }

    public void setRedPercent(int red) {
        rThreshold = (float) red / 100;
    }

    public int getRedPercent() {
        return (int) (rThreshold * 100);
    }

}
