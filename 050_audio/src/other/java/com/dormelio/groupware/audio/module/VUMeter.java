package com.dormelio.groupware.audio.module;

import com.dormelio.gui.MediaBorder;
import com.dormelio.util.LightweightTimer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * A simple meter consisting of a JPanel with a number of vertical bars of
 * LED colors.  These LED-like bars are arranged in a row and colored differently
 * depending on their position.  The color is green from zero up to a percentage
 * specified by a yellowPercent property.  After that the bars are colored yellow
 * up to a percentage specified by a redPercent property whereafter the bars
 * are colored red.  The bars are lit only up to a value between 0 and a range,
 * which is set with the setValue and setRange methods.<br>
 * Optionally, an existing JSlider can be written over the bar display.
 */
public class VUMeter extends JPanel
{
    /** The width of a meter bar known as the LED, in pixels. */
    static final int BAR_WIDTH = 3;
    /** The width of a peak marker, in pixels. */
    static final int PEAK_BAR_WIDTH = 2;
    /** The width of the gap between LEDs, in pixels */
    static final int GAP_WIDTH = 1;
    /** The conceptual extent of an LED, including its gap */
    static final int BAR_INTERVAL = BAR_WIDTH + GAP_WIDTH;
    /**
     * The number of complete gaps at the start of each LED row.  All extra unused
     * space will be split and used for this offset.
     */
    static final int BAR_OFFSET = 1;
    /** The size of the margin around the bars, inside the border, in pixels */
    static final int MARGIN = 1;
    /** The length of time in milliseconds that a peak value is held */
    static final long PEAK_HOLD_TIME = 750;

    /** The slider for VU that's written over the LEDs. May be null */
    JSlider level = null;

    /**
     * The current value to which the meter bars are set.  Varies from zero
     * to the range.
     */
    int value = 0;
    /** The maximum range of the VU meter bar values */
    int range = 100;
    /** The left X of the peak bar currently showing */
    int peakX = 0;
    /** The color of the peak bar currently showing */
    Color peakColor;
    /** The time at which the currently held peak expires */
    long peakTime = 0;
    /** If true, then peaks are held briefly and shown in the display */
    boolean peakHoldOn;
    /** The border put around the whole meter */
    MediaBorder mborder = new MediaBorder();
    /** The width of the margin around this meter, in pixels */
    int delta = 0;
    /** Repaints us to erase the stale peak bar */
    LightweightTimer peakTimer = new LightweightTimer(new Runnable()
                                                      {
                                                          public void run()
                                                          {
                                                              repaint();
                                                          }
                                                      });

    /**
     * The level below which the LEDs are green.  Defaults to 60 percent of the
     * full range.
     */
    float yThreshold = 0.60f;
    /**
     * The level below which the LEDs are yellow, but above which they are red.
     * Defaults to 85 percent of the full range.
     */
    float rThreshold = 0.85f;

    private static final Color backColor = Color.black;
    private static final Color unlitColor = new Color(0x20, 0x20, 0x20);
    private static final Color goodColor = new Color(0x28, 0xa9, 0x40);
    private static final Color thresholdColor = new Color(0xff, 0xcd, 0x00);
    private static final Color loudColor = new Color(0xff, 0x28, 0x00);

    /**
     * Creates a new Java Swing VUMeter with peak holding enabled.
     */
    public VUMeter()
    {
        this(true);
    }

    /**
     * Creates a new Java Swing VUMeter with peak holding enabled.
     *
     * @param  level the JSlider for which the bars are shown behind it
     */
    public VUMeter(JSlider level)
    {
        this(level, true);
    }

    /**
     * Creates a new Java Swing VUMeter with the given peak holding setting.
     *
     * @param  holdPeaks if true, a brief "hold" will be applied when
     *                   the maximum value is reached. The maximum value
     *                   will be "held" in the GUI for a time.
     */
    public VUMeter(boolean holdPeaks)
    {
        this(null, holdPeaks);
    }

    /**
     * Creates a new Java Swing VUMeter with the given peak holding setting.
     *
     * @param level the JSlider for which the bars are shown behind it
     * @param holdPeaks if true, a brief "hold" will be applied when
     *                   the maximum value is reached. The maximum value
     *                   will be "held" in the GUI for a time.
     */
    public VUMeter(JSlider level, boolean holdPeaks)
    {
        // Null layout manager, so the optional slider is placed by hand in doLayout rather than by
        // a layout.
        super(null);

        this.level = level;

        peakHoldOn = holdPeaks;
        setBorder(new MediaBorder());
        setPreferredSize(new Dimension(100, 18));

        // Paint the slider to be transparent so we can see the meter
        if (level != null)
        {
            level.setOpaque(false);
            level.setBackground(new Color(0, 0, 0, 0));
            level.setPaintTrack(false);
            // The slider is the only child; it is drawn after paintComponent, so it appears over
            // the LEDs.
            add(level,null);
        }
    }

    /** See {@link #delta} */
    public void setDelta(int d) { delta = d; }

    public void doLayout()
    {
        super.doLayout();

        if (level != null)
        {
            int w = getWidth();
            int h = level.getPreferredSize().height;
            // The slider keeps its preferred height, spans the full width, and is centred
            // vertically. For example, a panel 18 high with a slider 16 high gives y = 1.
            int y = (getHeight() - h) / 2;

            level.setBounds(0,y,w,h);
        }
    }

    /**
     * Draws the VU display within the interior of its border, using the
     * current value, range, and threshold properties.
     *
     * @param g the standard Java graphics object
     */
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        Dimension s = getSize();
        Insets ins = mborder.getBorderInsets(this);

        // Fill the whole panel first, because the delta margin outside the border is not covered
        // by anything else.
        g.setColor(getBackground());
        g.fillRect(0, 0, s.width, s.height);

        // Offset by delta to take into account the fill
        Rectangle bar = new Rectangle(delta,delta,s.width - 2*delta,s.height - 2*delta);

        // Border insets come from mborder, not from the border set on the panel, so both must
        // agree for the bars to sit inside.
        mborder.paintBorder(this, g, bar.x, bar.y, bar.width, bar.height);

        g.setColor(backColor);
        g.fillRect(bar.x + ins.left, bar.y + ins.top,
            bar.width - ins.left - ins.right, bar.height - ins.top - ins.bottom);

        // Whole LEDs that fit the width. For example, width 100 with delta 0 gives 25 segments.
        // Multiplying before dividing keeps precision: value 50 of range 100 lights 12. A range of
        // zero makes this division throw.
        int nSegments = bar.width / BAR_INTERVAL;
        int nLit = value * nSegments / range;

        // Limits are segment indices. At 25 segments, yLimit = 15 and rLimit = 21.
        int yLimit = (int)(yThreshold * nSegments);
        int rLimit = (int)(rThreshold * nSegments);

        int x = bar.x + ins.left + MARGIN;
        int y = bar.y + ins.top + MARGIN;
        int barHeight = bar.height - ins.top - ins.bottom - 2 * MARGIN;

        Color color = unlitColor;
        int lastX = 0;
        Color lastColor = null;

        for (int i = 0; i < nSegments; ++i)
        {
            if (i >= nLit)
                color = unlitColor;
            else
            {
                // Strict comparisons: the segment at exactly a limit keeps the lower colour. With
                // 25 segments, yellow is 16..21 and red starts at 22.
                if (i > rLimit)
                    color = loudColor;
                else if (i > yLimit)
                    color = thresholdColor;
                else
                    color = goodColor;

                // Remember the last bar we drew
                lastColor = color;
                // lastX stays 0 when nothing is lit. x always starts past the left inset plus
                // MARGIN, so 0 can mean "no peak" below.
                lastX = x;
            }

            int barWidth = BAR_WIDTH;

            // Clip the last LED against the right border, shrinking it instead of drawing into the
            // inset.
            if (x + barWidth > bar.width - ins.right - 1)
                /*
                 * If the bar is partially off the meter itself, a BAR_INTERVAL
                 * could not be added for this partial bar and therefore we need
                 * to explicitly make it narrower so as to avoid drawing in the
                 * border.
                 */
                barWidth = bar.width - ins.right - 1 - x;

            g.setColor(color);
            g.fillRect(x, y, barWidth, barHeight);
            x += BAR_INTERVAL;
        }

        // Paint the peak hold marker
        if (peakHoldOn)
        {
            // Take a new peak when the lit edge passes the held one or the hold has run out. On
            // expiry the peak drops to the current level, which may be 0 and hides the marker.
            if (lastX > peakX ||
                peakTime <= System.currentTimeMillis())
            {
                peakTime = System.currentTimeMillis() + PEAK_HOLD_TIME;
                peakX = lastX;
                peakColor = lastColor;
            }

            if (peakX > 0)
            {
                g.setColor(peakColor);
                // The marker is the rightmost PEAK_BAR_WIDTH pixels of the held LED: x from
                // peakX+1, 2 pixels wide.
                g.fillRect(peakX + BAR_WIDTH - PEAK_BAR_WIDTH, y, PEAK_BAR_WIDTH,
                    barHeight);
            }

            // A later repaint is forced so an expired marker is erased even when setValue is never
            // called again.
            peakTimer.scheduleAt(peakTime+PEAK_HOLD_TIME);
        }
    }

    /**
     * Paints the border for this VU display.  This is a convenience function
     * that simply passes through to the superclass JPanel version.
     *
     * @param g the standard Java graphics object
     */
    public void paintBorder(Graphics g)
    {
        super.paintBorder(g);
    }

    /**
     * Sets the current value of the VU display and updates whatever color and
     * state property values are appropriate.
     *
     * @param newValue the new current value to set for the VU display
     */
    public void setValue(int newValue)
    {
        // Repaint only on change. The value is not clamped here: above range lights every segment,
        // and negative lights none.
        if (value != newValue)
        {
            value = newValue;
            repaint();
        }
    }

    /** Returns the most recently set value  for this VU meter. */
    public int getValue()
    {
        return value;
    }

    /**
     * Sets the range value of the VU display, which sets the number of segments
     * of color levels with which this display will indicate values.  If the new
     * range is less than the current value the value will be reduced to it.
     *
     * @param newRange the new range of values represented by this display
     */
    public void setRange(int newRange)
    {
        // Range is the divisor in paintComponent and must not be zero.
        range = newRange;
        if (value > range)
            value = range;
        repaint();
    }

    /** Returns the most recently set range for values displayable by this VU meter. */
    public int getRange()
    {
        return range;
    }

    /**
     * Sets the color yellowPercent, which is the range value beyond which
     * the indicator bars turn yellow instead of green.
     *
     * @param percent the new yellowPercent for this VUMeter
     */
    public void setYellowPercent(int percent)
    {
        // Percent becomes a fraction of the segment count. For example, 60 gives 0.60.
        yThreshold = (float)percent/100f;
    }

    /** Returns the yellowPercent for this VU meter */
    public int getYellowPercent()
    {
        return (int)(yThreshold * 100f);
    }

    /**
     * Sets the color redPercent, which is the range value beyond which the
     * indicator bars turn red instead of green or yellow.
     *
     * @param percent the new redPercent for this VUMeter
     */
    public void setRedPercent(int percent)
    {
        rThreshold = (float)percent/100f;
    }

    /** Returns the redPercent for this VU meter */
    public int getRedPercent()
    {
        return (int)(rThreshold * 100f);
    }
}
