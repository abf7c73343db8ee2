package com.dormelio.groupware.online.module;

import com.dormelio.gui.MediaBorder;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.util.log.LogSupport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.Border;

/**
 * A small graphical connection status indicator based on the time since a
 * client message was received. It displays red, amber or green depending on
 * this interval.
 */
public class ConnectionMonitor extends JPanel
{
    //-------------------------------------------------------------------------
    // Constants
    //

    /**
     * Monitor default width.
     */
    public static final int WIDTH = 59;

    /**
     * Monitor default height.
     */
    public static final int HEIGHT = 16;

    /**
     * Connection timeout in milliseconds.
     */
    private static final long TIMEOUT = 45000L; // 45 seconds

    /**
     * Green connection.
     */
    public static final long GREEN = 22500L;

    /**
     * Yellow/Amber connection.
     */
    public static final long YELLOW = 33750L;

    /**
     * Red connection.
     */
    public static final long RED = 42750L;

    /**
     * Timer firing interval in ms.
     */
    public static final int UPDATE_INTERVAL = 2000;

    /**
     * Sine values (block of 16 for one full wavelength).
     */
    private static final float SIN[] = { 0f, 0.3827f, 0.7071f, 0.9239f, 1f,
                                         0.9239f, 0.7071f, 0.3827f, 0f,
                                         -0.3827f, -0.7071f, -0.9239f, -1f,
                                         -0.9239f, -0.7071f, -0.3829f };

    /**
     * Color management: background.
     */
    private static final Color backColor = Color.black;

    /**
     * Color management: inactive/unlit.
     */
    private static final Color unlitColor = new Color(32, 32, 32);

    /**
     * Color management: shades of green.
     */
    private static final Color greenColor = new Color(40, 169, 64);

    /**
     * Color management: shades of yellow/amber.
     */
    private static final Color yellowColor = new Color(255, 205, 0);

    /**
     * Color management: shades of red.
     */
    private static final Color redColor = new Color(255, 40, 0);

    //-------------------------------------------------------------------------
    // Variables: private instance
    //

    /**
     * The owning client.
     */
    private OnlineClient client = null;

    /**
     * The update timer.
     */
    private Timer timer = null;

    /**
     * Backing image.
     */
    private Image image;

    /**
     * The action allocated for the update timer.
     */
    private AbstractAction action;

    /**
     * The current dot starting pixel for plotting.
     */
    private int stripe = 0;

    /**
     * The shape of the plotted sine curve.
     */
    private int sin[] = null;

    //-------------------------------------------------------------------------
    // Construction
    //

    /**
     * Create a monitor panel monitoring the specified client with default
     * size and a media border.
     *
     * @param client the {@link OnlineClient} to monitor
     */
    public ConnectionMonitor(OnlineClient client)
    {
        // Queried on every timer tick, so it must be non-null before start is called.
        this.client = client;

        try
        {
            jbInit();
        }

        catch (Exception e)
        {
            // Setup failures are logged rather than thrown, so construction always returns a
            // panel.
            LogSupport.exception(this, "ConnectionMonitor", e, true);
        }
    }

    //-------------------------------------------------------------------------
    // Initialization
    //

    private void jbInit() throws Exception
    {
        setBorder(new MediaBorder());
        // Minimum, preferred and maximum are all 59 by 16, so layouts never stretch it; the border
        // insets come out of this area.
        setMaximumSize(new Dimension(WIDTH, HEIGHT));
        setMinimumSize(new Dimension(WIDTH, HEIGHT));
        setPreferredSize(new Dimension(WIDTH, HEIGHT));
    }

    //-------------------------------------------------------------------------
    // Overridden methods: javax.swing.JPanel
    //

    /**
     * Paint the monitor.
     *
     * @param g The graphics context to use.
     */
    public void paintComponent(Graphics g)
    {
        // If we are not visible, do nothing
        if (getWidth() <= 0 || getHeight() <= 0)
        {
            return;
        }

        // Clear the background first, since the image may be null or smaller than the panel.
        super.paintComponent(g);

        // If we have no backing image, one can be generated based on current
        // panel size
        if (image == null)
        {
            // Covers a paint before the first tick; later size changes are picked up by the timer.
            sizeCheck();
        }

        // Plot the backing image. Repaints are ONLY done from the timer firing
        Insets insets = getInsets();

        // Drawn inside the border; sizeCheck sizes the image to the area within the insets.
        g.drawImage(image, insets.left, insets.top, null);
    }

    //-------------------------------------------------------------------------
    // Operations: public
    //

    /**
     * Start the update timer that does all plotting and repainting for the
     * connection monitor.
     */
    public void start()
    {
        // A second start is ignored while running. The image and wave position carry over a stop
        // and restart.
        if (timer != null)
        {
            return;
        }

        // Action to do the updates
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Make sure the backing image matches the current size
                sizeCheck();

                // sizeCheck leaves image null while the panel has no usable size or cannot create
                // images yet; the tick is skipped.
                if (image == null)
                {
                    return;
                }

                Graphics g = image.getGraphics();
                int w = image.getWidth(null);
                int h = image.getHeight(null);
                long delta = client.getLastMessageInterval();

                // Bail conditions
                if (h < 1 || w < 4)
                {
                    // Three new columns are drawn at w-3 to w-1, so narrower images are left
                    // unchanged.
                    return;
                }

                // Scroll the trace left by 3 pixels. Each tick then redraws the three rightmost
                // columns, so the trace moves 3 pixels per 2000 ms tick.
                g.copyArea(3, 0, w - 3, h, -3, 0);
                g.setColor(backColor);
                // Blank the leftmost column over its full height after the scroll.
                g.drawLine(0, 0, 0, h - 1);

                Color color;

                // Being disconnected overrides the interval: the bar is drawn unlit whatever delta
                // is.
                if (!client.isConnected())
                {
                    color = unlitColor;
                }
                else if (delta < GREEN)
                {
                    color = greenColor;
                }
                else if (delta < YELLOW)
                {
                    // Blend across the band. Example: delta 28125 gives (28125-22500)/11250 = 0.5,
                    // so red 40+107=147, green 169+18=187, blue 64-32=32.
                    double variation = (delta - GREEN) / (double) (YELLOW -
                                                                   GREEN);
                    color = getIntermediateColor(greenColor, yellowColor,
                                                 variation);
                }
                else if (delta < RED)
                {
                    // Same blend from amber to red. The thresholds are 50%, 75% and 95% of TIMEOUT
                    // (45000 ms), and from RED upward the color is pure red.
                    double variation = (delta - YELLOW) / (double) (RED -
                                                                    YELLOW);
                    color = getIntermediateColor(yellowColor, redColor,
                                                 variation);
                }
                else
                {
                    color = redColor;
                }

                // Two stripes per tick, one for each lit column, so the 16-entry table covers a
                // full wave every 8 ticks, which is 16 seconds.
                int stripe1 = getStripe();
                int stripe2 = getStripe();

                g.setColor(color);
                // Lit columns cover rows 1 to h-2 only, so rows 0 and h-1 stay background as a
                // one-pixel frame.
                g.drawLine(w - 3, 1, w - 3, h - 2);

                g.setColor(unlitColor);
                // One unlit pixel on the lit column; successive dots trace the sine curve across
                // the bar.
                g.fillRect(w - 3, stripe1, 1, 1);

                g.setColor(color);
                g.drawLine(w - 2, 1, w - 2, h - 2);

                g.setColor(unlitColor);
                g.fillRect(w - 2, stripe2, 1, 1);

                g.setColor(backColor);
                g.drawLine(w - 1, 1, w - 1, h - 2);
                g.dispose();
                // Only the timer repaints; paintComponent just copies the finished image.
                repaint();
            }
        };

        // Start the update timer
        timer = new Timer(UPDATE_INTERVAL, action);
        // javax.swing.Timer runs the action on the event dispatch thread, so image updates do not
        // race with paintComponent.
        timer.start();
    }

    /**
     * Stop the update timer.
     */
    public void stop()
    {
        if (timer != null)
        {
            timer.stop();
            timer = null;
        }
    }

    //-------------------------------------------------------------------------
    // Operations: public
    //

    /**
     * Check if the component size has changed to know when to resize the
     * backing image and compute criticals for sine values to plot. This also
     * respects the border insets if applicable and computes the sine curve
     * stripe values.
     */
    public void sizeCheck()
    {
        Border border = getBorder();
        int oldW = 0, oldH = 0;
        int h = getHeight();
        int w = getWidth();

        // Get image size if available
        if (image != null)
        {
            oldW = image.getWidth(null);
            oldH = image.getHeight(null);
        }

        // Correct for borders
        if (border != null)
        {
            Insets insets = getBorder().getBorderInsets(this);

            h -= insets.top + insets.bottom;
            w -= insets.left + insets.right;
        }

        // If we have no stripes, compute them
        if (sin == null)
        {
            // Computed before the early returns, so sin is non-null after any sizeCheck call. The
            // action calls sizeCheck before getStripe reads sin.
            computeStripe(h);
        }

        // Nothing to do if the size did not change
        if (h == oldH && w == oldW)
        {
            return;
        }

        if (h < 1 || w < 1)
        {
            return;
        }

        // Produce the backing image
        Image newImage = createImage(w, h);
        // createImage returns null while the component is not displayable; the old image is kept
        // and the next tick retries.
        if (newImage == null)
        {
            return;
        }

        Graphics g = newImage.getGraphics();
        g.setColor(backColor);
        g.fillRect(0, 0, w, h);
        g.dispose();
        // A resize starts a fresh blank trace rather than scaling the old one.
        image = newImage;
        // Refit the wave to the new height, reusing the array.
        computeStripe(h);
    }

    /**
     * Compute the stripes for the oscilloscope trace.
     */
    private void computeStripe(int h)
    {
        // Example: h = 12 gives range 2.5 and offset 6, so the dots fall on rows 3 to 8, inside
        // lit rows 1 to 10.
        float range = ((h & 1) != 0 ? h - 6 : h - 7) / 2f;
        float offset = h / 2f;

        if (sin == null)
        {
            sin = new int[SIN.length];
        }

        for (int i = 0; i < SIN.length; i++)
        {
            float dist = SIN[i] * range;

            sin[i] = (int)(dist + offset);
        }
    }

    /**
     * Get the stripe based on contained references.
     *
     * @return stripe value
     */
    private int getStripe()
    {
        // Returns the current entry, then wraps the index to 0 after the last one.
        int s = sin[stripe++];

        if (stripe >= sin.length)
        {
            stripe = 0;
        }

        return s;
    }

    /**
     * Get intermediate color for the specified range using a higher precision
     * double value.
     *
     * @param color1    color one.
     * @param color2    color two.
     * @param variation double representation of the color variation between
     *                  <tt>color1</tt> and <tt>color2</tt>.
     * @return the intermediate color
     */
    private Color getIntermediateColor(Color color1, Color color2,
                                       double variation)
    {
        int r1, r2, r;

        r1 = color1.getRed();
        r2 = color2.getRed();

        // The int cast truncates toward zero, so for variation from 0 to 1 each channel stays
        // between the two endpoints and within 0 to 255.
        r = r1 + (int)((r2 - r1) * variation);

        int g1, g2, g;

        g1 = color1.getGreen();
        g2 = color2.getGreen();

        g = g1 + (int)((g2 - g1) * variation);

        int b1, b2, b;

        b1 = color1.getBlue();
        b2 = color2.getBlue();

        b = b1 + (int)((b2 - b1) * variation);

        return new Color(r, g, b);
    }
}
