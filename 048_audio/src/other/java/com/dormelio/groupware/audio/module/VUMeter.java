package com.dormelio.groupware.audio.module;

import com.dormelio.gui.MediaBorder;
import com.dormelio.util.LightweightTimer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class VUMeter extends JPanel
{


    //-------------------------------------------------------------------------
    // Constants

    /**
     * Bar width, in pixels.
     */
    static final int BAR_WIDTH = 3;

    /**
     * Peak bar width, in pixels.
     */
    static final int PEAK_BAR_WIDTH = 2;

    /**
     * Gap width between bars in the meter.
     */
    static final int GAP_WIDTH = 1;

    /**
     * The bar interval is the bar width summed with its gap width.
     */
    static final int BAR_INTERVAL = BAR_WIDTH + GAP_WIDTH;

    /**
     * The bar offset is used to offset bars from the inside of the border.
     */
    static final int BAR_OFFSET = 1;

    /**
     * The margin around the bar pane, in pixels.
     */
    static final int MARGIN = 1;

    /**
     * Time to hold the invidual peak marks, in milliseconds.
     */
    @SuppressWarnings( "WeakerAccess" )
    static final long PEAK_HOLD_TIME = 750;

    // -------------------------------------------------------------------------
    // state variables

    /**
     * The current meter value.
     */
    int value = 0;

    /**
     * The range of the meter value.
     */
    int range = 100;

    /**
     * The peak X value for the current scaling size and value range.
     */
    int peakX = 0;

    /**
     * The color of the livining peak mark.
     */
    Color peakColor;

    /**
     * The timeout of the limit for the current peak.
     */
    long peakTime = 0;

    /**
     * Peak hold on/off.
     */
    boolean peakHoldOn;

    /**
     * Meter border.
     */
    MediaBorder mborder;

    /**
     * Delta width/height.
     */
    int delta = 0;

    /**
     * Timer used to repaint the meter once the peak hold expires.
     */
    LightweightTimer peakTimer;

    /**
     * The yellow threshold (yellowish colors) as a fraction of the segments.
     */
    float yThreshold = 0.6F;

    /**
     * The red threshold (reds and over) as a fraction of the segments.
     */
    float rThreshold = 0.85F;

    /**
     * The meter's background color, which is limited to the area enclosed by the
     * media border.
     */
    private static final Color backColor = Color.black;

    /**
     * The color of inactive meter bars.
     */
    private static final Color unlitColor = new Color( 32, 32, 32 );

    /**
     * The color of active meter bars when they have good values.
     */
    private static final Color goodColor = new Color( 40, 169, 64 );

    /**
     * The color of active meter bars that have values that exceed the
     * threshold.
     */
    private static final Color thresholdColor = new Color( 255, 205, 0 );

    /**
     * The color of active meter bars that have values that exceed the loud
     * threshold.
     */
    private static final Color loudColor = new Color( 255, 40, 0 );

    // -------------------------------------------------------------------------
    // initialization

    /**
     * Creates a new instance of VUMeter.
     */
    public VUMeter()
    {
        // Peak hold is on by default.
        this( true );
    }

    /**
     * Creates a new instance of VUMeter.
     */
    public VUMeter( boolean peakHoldOn )
    {
        this.peakHoldOn = peakHoldOn;
        // The timer only repaints, so an expired peak mark is cleared even when no new value
        // arrives.
        peakTimer = new LightweightTimer( new Runnable()
        {
            public void run()
            {
                repaint();
            }
        } );
        // This border is painted inside the delta-inset rectangle in paintComponent and is a
        // separate instance from the component border set next.
        mborder = new MediaBorder();
        setBorder( new MediaBorder() );
        setPreferredSize( new Dimension( 100, 18 ) );
    }

    /**
     * Set the delta used to adjust the initial bar dimensions.
     *
     * @param d the dimension delta.
     */
    public void setDelta( int d )
    {
        delta = d;
    }

    /**
     * Paints the VU Meter.
     *
     * @param g Graphics
     */
    @SuppressWarnings( "IntegerDivisionInFloatingPointContext" )
    public void paintComponent( Graphics g )
    {
        int i, x, y;
        int barWidth;
        Color color = null;
        int lastX = 0;
        Color lastColor = null;

        super.paintComponent( g );

        Dimension s = getSize();
        Insets ins = mborder.getBorderInsets( this );

        /*
           Paint the full area of the component the background color...this will be
           the background color of the component and its border.
         */
        g.setColor( getBackground() );
        // Covers the delta margin outside the meter rectangle, which nothing else paints.
        g.fillRect( 0, 0, s.width, s.height );

        /*
           Create the dimensions of the bar display pane, making room for the
           delta inset.
         */
        Rectangle bar =
            new Rectangle( delta, delta, s.width - (delta * 2),
                           s.height - (delta * 2) );

        /*
           Paint the media border, which for this implementation is
           inset in the bar.
         */
        mborder.paintBorder( this, g, bar.x, bar.y, bar.width, bar.height );

        /*
           Paint the black backdrop of all the meter bars, sized to the inside
           of the media border.
         */
        g.setColor( VUMeter.backColor );
        g.fillRect( (bar.x + ins.left), (bar.y + ins.top),
                    (bar.width - ins.left - ins.right),
                    (bar.height - ins.top - ins.bottom) );

        /*
           Calculate the quantity of segments that go on the backdrop.
         */
        int nSegments = (bar.width / VUMeter.BAR_INTERVAL);

        // Range must not be zero, or this integer division throws. At the preferred width of 100
        // with delta 0, nSegments is 100 / 4 = 25, so value 50 of range 100 lights 12 bars. A
        // negative value lights none. A value above range lights all of them, since the loop stops
        // at nSegments.
        int nLit = (value * nSegments) / range;
        // Truncated to whole segments: at 25 segments, yLimit = 15 and rLimit = 21. Bars 16 to 21
        // are yellow and 22 to 24 are red, because the tests are strictly greater.
        int yLimit = (int) (nSegments * yThreshold);
        int rLimit = (int) (nSegments * rThreshold);

        x = bar.x + ins.left + BAR_OFFSET;
        y = bar.y + ins.top + BAR_OFFSET;
        int barHeight = bar.height - ins.top - ins.bottom - (BAR_OFFSET * 2);

        color = unlitColor;
        for ( i = 0; i < nSegments; i++ )
        {
            // Unlit bars never update lastX, so lastX stays 0 when nothing is lit. A lit bar
            // always has x of at least BAR_OFFSET, so it is above 0.
            if ( i >= nLit )
            {
                color = unlitColor;
            }
            else
            {
                if ( i > rLimit )
                {
                    color = loudColor;
                }
                else
                {
                    if ( i > yLimit )
                    {
                        color = thresholdColor;
                    }
                    else
                    {
                        color = goodColor;
                    }
                }

                //
                // This is always the last active bar, so track it for
                // reaching past.
                //
                lastColor = color;
                lastX = x;
            }

            barWidth = BAR_WIDTH;
            //
            // Clip the bar at the right edge.
            //
            if ( x + barWidth > (bar.width - ins.right - BAR_OFFSET) )
            {
                // Narrows the last bar so it stops at the right inset and offset instead of
                // spilling into the border.
                barWidth = (bar.width - ins.right - BAR_OFFSET - x);
            }

            g.setColor( color );
            g.fillRect( x, y, barWidth, barHeight );

            x += BAR_INTERVAL;
        }

        /*
           Paint the peak, if enabled.
         */
        if ( peakHoldOn )
        {
            /*
               Check to see if we have reached past the peak....if so, then reset
               the peak parameters. Otherwise, let the indicator live for at least
               750 milliseconds.
             */
            if ( (lastX > peakX) || (peakTime <= System.currentTimeMillis()) )
            {
                // The mark jumps forward at once when the level rises past it. Once the hold time
                // runs out, it drops to the current level, which may be 0.
                peakTime = System.currentTimeMillis() + PEAK_HOLD_TIME;
                peakX = lastX;
                peakColor = lastColor;
            }

            /*
               Only paint the peak if we have something to paint...we shouldn't
               paint a peak at zero.
             */
            if ( peakX > 0 )
            {
                // Draws the mark on the rightmost PEAK_BAR_WIDTH pixels of the peak bar, starting
                // at peakX + 1.
                g.setColor( peakColor );
                g.fillRect( peakX + BAR_WIDTH - PEAK_BAR_WIDTH, y, PEAK_BAR_WIDTH,
                            barHeight );
            }

            /*
               Launch another repaint to eliminate the peak if necessary.
             */
            peakTimer.scheduleAt( peakTime + PEAK_HOLD_TIME );
        }
    }

    /**
     * Paints the border of VUMeter.
     *
     * @param g graphics
     */
    public void paintBorder( Graphics g )
    {
        super.paintBorder( g );
    }

    /**
     * Sets the value indicator for the VU meter.
     *
     * @param newValue Indicator value
     */
    @SuppressWarnings( "WeakerAccess" )
    public void setValue( int newValue )
    {
        // An unchanged value triggers no repaint. The value is not clamped here, unlike in
        // setRange.
        if ( value != newValue )
        {
            value = newValue;
            repaint();
        }
    }

    /**
     * Retrieves the value indicator for the VU Meter.
     *
     * @return value Indicator value
     */
    @SuppressWarnings( "WeakerAccess" )
    public int getValue()
    {
        return value;
    }

    /**
     * Sets the range for the meter region of the VUMeter
     *
     * @param newRange range of values for meter indicator
     */
    @SuppressWarnings( "WeakerAccess" )
    public void setRange( int newRange )
    {
        // A zero range makes the next paint fail in the nLit division.
        range = newRange;

        /*
           Make sure that the current value is within the range.
         */
        if ( value > range )
        {
            value = range;
        }
        repaint();
    }

    /**
     * Retrieves the range of the VU Meter
     *
     * @return range
     */
    @SuppressWarnings( "WeakerAccess" )
    public int getRange()
    {
        return range;
    }

    /**
     * Sets the yellow percentage; should be no more than red percentage
     *
     * @param percent the yellow percentage value
     */
    @SuppressWarnings( "WeakerAccess" )
    public void setYellowPercent( int percent )
    {
        // Stored as a fraction, so 60 becomes 0.6. Each segment is compared against the truncated
        // product of this fraction and the segment count.
        yThreshold = ((float) percent / 100);
    }

    /**
     * Retrieves the yellow percentage
     *
     * @return int yellow percentage
     */
    @SuppressWarnings( "WeakerAccess" )
    public int getYellowPercent()
    {
        // The cast truncates rather than rounds.
        return (int) (yThreshold * 100);
    }

    /**
     * Sets the red percentage
     *
     * @param red int red percentage
     */
    @SuppressWarnings( "WeakerAccess" )
    public void setRedPercent( int red )
    {
        // Stored as a fraction, so 85 becomes 0.85. If it is set below the yellow fraction, the
        // red test is checked first and wins.
        rThreshold = (float) red / 100;
    }

    /**
     * Retrieves the red threshold
     *
     * @return int red percentage
     */
    @SuppressWarnings( "WeakerAccess" )
    public int getRedPercent()
    {
        return (int) (rThreshold * 100);
    }
}
