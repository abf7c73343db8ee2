package com.dormelio.gui.component;

import com.dormelio.gui.MultilineLabel;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * A panel for displaying a message dialogue for a mode switch event.
 */
public class ModeSwitchMessagePane
        extends JPanel
        implements DropShadowBorder.ShadowShape
{
    /** background colour for this component */
    private static final Color BACKGROUND_COLOUR = new Color(0x383636);

    /** width of black border outline */
    private static final int BORDER_WIDTH = 3;

    /** corner arc diameter of border outline */
    private static final int BORDER_ARC = 17;

    /** colour for outline around drop shadow, giving frosted dialogue effect */
    private static final Color BORDER_COLOUR = Color.BLACK;

    /** width of border keyline */
    private static final int KEYLINE_WIDTH = 1;

    /** corner arc diameter of border keyline */
    private static final int KEYLINE_ARC = 13;

    /** colour for outline around drop shadow, giving frosted dialogue effect */
    private static final Color KEYLINE_COLOUR = new Color(0x989695);

    /** translucency applied to drop shadow */
    private static final float SHADOW_ALPHA = 0.60f;

    /** tilt angle for drop shadow (degrees: 0/360=right, 90=top etc) */
    private static final double SHADOW_ANGLE = 60;

    /** drop shadow distance (px) */
    private static final int SHADOW_DISTANCE = 5;

    /** base colour for drop shadow */
    private static final Color SHADOW_COLOUR = Color.BLACK;

    /** message text size */
    private static final float MESSAGE_TEXT_SIZE = 18f;

    /** fully-transparent colour */
    private static final Color TRANSPARENT_COLOUR =
            new Color(0x00, 0x00, 0x00, 0x00);

    /** animation icon size (px) */
    private static final int ANIMATION_ICON_SIZE = 47;

    /** number of circular cells in busy animation icon */
    private static final int ANIMATION_CELL_COUNT = 8;

    /** total number of frames to cycle through to spin the cells */
    private static final int ANIMATION_FRAME_COUNT =
            ANIMATION_CELL_COUNT * 2;

    /** maximum internal cell diameter (px) */
    private static final int ANIMATION_INNER_DIAMETER = 10;

    /** external thickness adjustment for outer shading ring (px) */
    private static final int ANIMATION_OUTER_THICKNESS = 2;

    /** main internal cell colour */
    private static final int ANIMATION_INNER_RGB = 0xeac151;

    /** gradient outer shading colour */
    private static final int ANIMATION_OUTER_RGB = 0x636363;

    /** colour used to draw outline around cell */
    private static final int ANIMATION_LINE_RGB = 0x535353;

    /** animation icon X co-ordinate of centre */
    private static final int ANIMATION_CENTRE_X = ANIMATION_ICON_SIZE / 2;

    /** animation icon Y co-ordinate of centre */
    private static final int ANIMATION_CENTRE_Y = ANIMATION_ICON_SIZE / 2;

    /** distance from animation icon centre to middle of animated cells (px) */
    private static final double ANIMATION_CELL_RADIUS = ANIMATION_CENTRE_X - 7;

    /** geometric factor for gradually fading away older cells */
    private static final double ANIMATION_ALPHA_DECAY =
            1 / Math.sqrt(1.666667);

    /** localisation support */
    private I18n i18n = I18n.create(this);

    /** label used for icon */
    private JLabel iconLabel;

    /** text label for the message */
    private MultilineLabel messageLabel;

    /** icon used during animation */
    private AnimationIcon messageIcon;

    /** timer used during animation */
    private LightweightTimer animationTimer = null;

    /**
     * Creates a new <code>ModeSwitchMessagePane</code> instance showing a given message.
     *
     * @param  msgText            initial message text
     */
    public ModeSwitchMessagePane(String msgText)
    {
        this();
        setText(msgText);
    }

    /**
     * Creates a new <code>ModeSwitchMessagePane</code> instance.
     */
    public ModeSwitchMessagePane()
    {
        super(new BorderLayout());

        messageIcon = new AnimationIcon();
        iconLabel = new JLabel(messageIcon);
        iconLabel.setBackground(BACKGROUND_COLOUR);

        messageLabel = new MultilineLabel("", 315);
        messageLabel.setFont(messageLabel.getFont().deriveFont(MESSAGE_TEXT_SIZE));
        messageLabel.setForeground(Color.WHITE);
        messageLabel.setBackground(BACKGROUND_COLOUR);
        messageLabel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));

        JPanel messagePanel = new JPanel(new GridBagLayout());
        messagePanel.setBackground(BACKGROUND_COLOUR);
        messagePanel.setBorder(BorderFactory.createEmptyBorder(16, 24, 16, 24));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.LINE_START;
        messagePanel.add(iconLabel, gbc);
        // Only the text column takes extra width. The icon stays at its 47 px size.
        gbc.weightx = 1;
        messagePanel.add(messageLabel, gbc);

        add(messagePanel, BorderLayout.NORTH);
        // This fixed 413 px strut sets the pane's minimum width, whatever the message length.
        add(Box.createHorizontalStrut(413), BorderLayout.SOUTH);

        RoundRectBorder keylineBorder = new RoundRectBorder(
                KEYLINE_COLOUR,
                KEYLINE_WIDTH,
                KEYLINE_ARC,
                true);

        RoundRectBorder outlineBorder = new RoundRectBorder(
                BORDER_COLOUR,
                BORDER_WIDTH,
                BORDER_ARC,
                true,
                true);

        outlineBorder.setFillColor(BORDER_COLOUR);
        Border inner = BorderFactory.createCompoundBorder(outlineBorder, keylineBorder);

        DropShadowBorder shadow = new DropShadowBorder(
                SHADOW_COLOUR,
                SHADOW_ALPHA,
                SHADOW_ANGLE,
                SHADOW_DISTANCE);

        setBorder(BorderFactory.createCompoundBorder(
                shadow,
                inner));
        setBackground(BACKGROUND_COLOUR);
        // This must be non-opaque because the border paints a rounded, translucent shadow outside
        // the rectangular background.
        setOpaque(false);

        AncestorListener ancestorListener = new AncestorListener() {
            public void ancestorAdded(AncestorEvent ev)
            {
                startAnimationTimer();
            }

            public void ancestorMoved(AncestorEvent ev) {}

            public void ancestorRemoved(AncestorEvent ev)
            {
                // The parent is captured before the ancestor is detached. The deferred repaint
                // clears the area the pane, including its shadow, used to cover.
                final Container parent = ev.getAncestorParent();
                stopAnimationTimer();
                if (parent != null)
                {
                    Runnable r = new Runnable() {
                        public void run()
                        {
                            parent.repaint();
                        }
                    };
                    SwingRunnerSupport.invokeLater(r);
                }
            }
        };
        addAncestorListener(ancestorListener);
    }

    /**
     * Sets the message text.
     *
     * @param  text               message text to show
     */
    public void setText(String text)
    {
        messageLabel.setText(text);
        // The new text can change the label's wrapped height, so layout is redone.
        messageLabel.revalidate();
    }

    /**
     * Calculates a drop shadow shape to match the message pane background.
     *
     * @param  x                  left edge of border
     * @param  y                  top edge of border
     * @param  w                  width
     * @param  h                  height
     *
     * @return the calculated background shape
     */
    public Shape getShadowShape(
            int x, int y, int w, int h)
    {
        // This uses the outline's arc so that the shadow follows the same rounded corners as the
        // outer border.
        return new RoundRectangle2D.Double(x, y, w, h, BORDER_ARC, BORDER_ARC);
    }

    /**
     * Paints the pane on to a given graphics context using the specified area.
     *
     * @param  g                  graphics context
     */
    protected void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        Color origColour = g.getColor();

        // Paint the background area.
        Insets ins = getInsets();
        // Fills only the area inside the insets, so the rounded corners and drop shadow drawn by
        // the border stay transparent over whatever lies behind the non-opaque pane.
        int w = getWidth() - ins.left - ins.right;
        int h = getHeight() - ins.top - ins.bottom;

        g2.setColor(getBackground());
        g2.fillRect(ins.left, ins.top, w, h);

        g2.setColor(origColour);
    }

    /**
     * Creates a new container panel.
     *
     * @return   new panel for placing message within
     */
    public JPanel createContainer()
    {
        GridBagConstraints gbc = new GridBagConstraints();

        JPanel panel = new JPanel(new GridBagLayout());

        // This sets an 18 px top gap. The side struts share the extra width equally (0.5 each) to
        // centre the pane, and the vertical glue takes all the extra height to keep the pane at
        // the top.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 0;
        gbc.weighty = 0;
        panel.add(Box.createVerticalStrut(18), gbc);

        gbc.gridwidth = 1;
        gbc.weightx = 0.5;
        panel.add(Box.createHorizontalStrut(8), gbc);
        gbc.weightx = 0;
        // A component has only one parent, so calling this again moves the pane out of any earlier
        // container.
        panel.add(this, gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 0.5;
        panel.add(Box.createHorizontalStrut(8), gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 0;
        gbc.weighty = 1;
        panel.add(Box.createVerticalGlue(), gbc);

        panel.setOpaque(false);

        return panel;
    }

    /**
     * Starts the controlling timer for time-based icon updates.
     */
    private void startAnimationTimer()
    {
        if (animationTimer == null)
        {
            Runnable r = new Runnable() {
                // Reused on each tick so that getInsets fills it without a new allocation.
                private Insets ins = new Insets(0,0,0,0);
                public void run()
                {
                    // Ticks that are still queued after cancel() return here without painting.
                    if (!animationTimer.isScheduled())
                    {
                        return;
                    }
                    Graphics g = null;

                    try
                    {
                        // Paints the label straight through its own Graphics instead of calling
                        // repaint(), which redraws just the icon area on each tick.
                        g = iconLabel.getGraphics();
                        if (g != null)
                        {
                            iconLabel.getInsets(ins);
                            g.setClip(
                                    ins.left,
                                    ins.top,
                                    iconLabel.getWidth()  -ins.left - ins.right,
                                    iconLabel.getHeight() - ins.top  - ins.bottom);
                            // The frames are translucent, so the previous frame has to be cleared
                            // with the background first. Otherwise the old frames would build up
                            // underneath.
                            g.setColor(getBackground());
                            g.fillRect(ins.left,
                                    ins.top,
                                    iconLabel.getWidth()  -ins.left - ins.right,
                                    iconLabel.getHeight() - ins.top  - ins.bottom);
                            iconLabel.paint(g);
                        }
                    }
                    finally
                    {
                        if (g != null)
                        {
                            g.dispose();
                        }
                    }
                }
            };
            animationTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, r);
        }
        // Resets the start time on every add, so the animation restarts at frame 0.
        messageIcon.start();

        animationTimer.scheduleEvery(messageIcon.getInterval());
    }

    /**
     * Stops the controlling timer for time-based icon updates.
     */
    private void stopAnimationTimer()
    {
        animationTimer.cancel();
        messageIcon.stop();
        repaint();
    }

    /** cache for frame buffers */
    private static BufferedImage[] frameBuffer = null;

    /**
     * Animation icon class that draws rotating cells on demand.
     */
    private static class AnimationIcon
            implements Icon
    {
        /** start-of-sequence time */
        private long startTime = -1L;

        /** interval between successive frames (ms) */
        private long interval = 999 / 16;

        public void setTime(long millis)
        {
            // The millis argument is the length of one full 16-frame cycle; for example, 1600
            // gives 100 ms per frame. Values under 16 make the interval 0, and paintIcon then
            // divides by it.
            this.interval = millis / ANIMATION_FRAME_COUNT;
        }

        /**
         * Returns the interval used between each successive frame.
         *
         * @return   frame interval (ms)
         */
        public long getInterval()
        {
            return interval;
        }

        /**
         * Starts the animation sequence.
         */
        public void start()
        {
            startTime = System.currentTimeMillis();
        }

        /**
         * Stops the animation sequence.
         */
        public void stop()
        {
            startTime = -1L;
            // The frame cache is static and shared by every instance. Flushing releases the
            // images' cached resources, but the array entries stay in place and are reused by
            // getFrame.
            if (frameBuffer != null)
            {
                for (BufferedImage frm : frameBuffer)
                {
                    if (frm != null)
                    {
                        frm.flush();
                    }
                }
            }
        }

        /**
         * Returns the width for this icon.
         *
         * @return   width of the icon (px)
         */
        public int getIconWidth()
        {
            return ANIMATION_ICON_SIZE;
        }

        /**
         * Returns the height for this icon.
         *
         * @return   height of the icon (px)
         */
        public int getIconHeight()
        {
            return ANIMATION_ICON_SIZE;
        }

        /**
         * Renders the icon on a graphics context and automatically starts the
         * sequence if not already running.
         *
         * @param  c                  component being painted
         * @param  g                  graphics context
         * @param  x                  left edge of drawing area
         * @param  y                  top edge of drawing area
         */
        public void paintIcon(
                Component c, Graphics g, int x, int y)
        {
            if (startTime < 0L)
            {
                start();
            }

            // The elapsed time divided by the interval gives a frame count that keeps growing. The
            // modulo below wraps it to 0..15.
            int frameIndex = (int)((System.currentTimeMillis() - startTime) / interval);

            BufferedImage frm = getFrame(frameIndex % ANIMATION_FRAME_COUNT);
            g.drawImage(frm, x, y, null);
        }

        /**
         * Retrieves an appropriate frame image, caching if necessary to
         * reduce rendering overhead.
         *
         * @param  frameOrdinal       required frame number
         *
         * @return a composed frame image
         */
        private BufferedImage getFrame(int frameOrdinal)
        {
            // Frames are rendered lazily, each one the first time it is needed. After that, all
            // instances reuse them.
            if (frameBuffer == null)
            {
                frameBuffer = new BufferedImage[ANIMATION_FRAME_COUNT];
            }

            BufferedImage frm = frameBuffer[frameOrdinal];
            if (frm == null)
            {
                frm = new BufferedImage(
                        ANIMATION_ICON_SIZE,
                        ANIMATION_ICON_SIZE,
                        BufferedImage.TYPE_INT_ARGB);

                renderFrame(frameOrdinal, frm);
                frameBuffer[frameOrdinal] = frm;
            }

            return frm;
        }

        /**
         * Renders a single frame, using the appropriate parameters.
         *
         * @param  frameOrdinal       required frame number
         * @param  frm                frame image to render on
         */
        private void renderFrame(int frameOrdinal, BufferedImage frm)
        {
            Graphics2D g2 = null;
            int w = getIconWidth();
            int h = getIconHeight();

            try {
                g2 = frm.createGraphics();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                // Src is needed because filling with a fully transparent colour under the default
                // SrcOver would leave the pixels unchanged. Src replaces them outright and clears
                // the frame.
                g2.setComposite(AlphaComposite.Src);
                g2.setColor(TRANSPARENT_COLOUR);
                g2.fillRect(0, 0, w, h);

                // The 16 frames are split as 8 head positions times 2 half-step ages. Odd frames
                // keep the head still while shifting every cell one decay step older, so the fade
                // looks smoother between moves.
                int pos = frameOrdinal / 2;
                int age = frameOrdinal % 2;

                // With the screen's y axis pointing down, -90 degrees is the top of the circle.
                // Each head step adds 45 degrees, which moves clockwise.
                double theta0 = Math.toRadians(-90);

                theta0 += pos * 2 * Math.PI / ANIMATION_CELL_COUNT;
                // Only 7 of the 8 positions get a cell, leaving a gap ahead of the head. The cells
                // trail behind the head at rising ages: 0, 2, ..., 12 on even frames and 1, 3,
                // ..., 13 on odd ones.
                for (int ix = 0; ix < ANIMATION_CELL_COUNT - 1; ix++)
                {
                    double theta = theta0 - ix * 2 * Math.PI / ANIMATION_CELL_COUNT;

                    double dX = Math.cos(theta) * ANIMATION_CELL_RADIUS;
                    double dY = Math.sin(theta) * ANIMATION_CELL_RADIUS;

                    // With centre 23 and radius 16, cell centres lie between 7 and 39, which keeps
                    // each 14 px shaded cell inside the 47 px icon.
                    int x = (int) Math.round(ANIMATION_CENTRE_X + dX);
                    int y = (int) Math.round(ANIMATION_CENTRE_Y + dY);

                    paintCell(g2, x, y, age);

                    age += 2;
                }
            }
            finally
            {
                if (g2 != null)
                {
                    g2.dispose();
                }
            }
        }

        /**
         * Paints an individual cell image at a given location.
         *
         * @param  g2                 graphics context to use
         * @param  x                  cell centre X co-ordinate
         * @param  y                  cell centre Y co-ordinate
         * @param  age                position in decay sequence (0 = newest)
         */
        private void paintCell(Graphics2D g2, int x, int y, int age)
        {
            double alpha = Math.pow(ANIMATION_ALPHA_DECAY, age);
            // Alpha is packed into the top byte of an ARGB int. For example, age 0 gives 255, age
            // 2 gives 0.6 * 255 = 153, and age 12 gives about 0.047 * 255 = 12.
            int alphaBits = (((int) Math.round(alpha * 255)) & 0xff) << 24;
            g2.setComposite(AlphaComposite.Src);

            x -= ANIMATION_INNER_DIAMETER / 2;
            y -= ANIMATION_INNER_DIAMETER / 2;
            g2.setColor(new Color(alphaBits | ANIMATION_INNER_RGB, true));
            // The fill is one pixel larger because drawOval covers width + 1 pixels. This makes
            // the fill reach the outline.
            g2.fillOval(x, y, ANIMATION_INNER_DIAMETER + 1, ANIMATION_INNER_DIAMETER + 1);
            g2.setColor(new Color(alphaBits | ANIMATION_LINE_RGB, true));
            g2.setStroke(new BasicStroke(1.50f));
            g2.drawOval(x, y, ANIMATION_INNER_DIAMETER, ANIMATION_INNER_DIAMETER);

            int outerX = x - ANIMATION_OUTER_THICKNESS;
            int outerY = y - ANIMATION_OUTER_THICKNESS;
            int outerDiameter = ANIMATION_INNER_DIAMETER + (2 * ANIMATION_OUTER_THICKNESS);

            // DstOver puts the shading ring behind the cell just drawn, so only the outer 2 px
            // band shows around it and the cell's own alpha is kept.
            g2.setComposite(AlphaComposite.DstOver);
            g2.setColor(new Color(alphaBits | ANIMATION_OUTER_RGB, true));
            g2.fillOval(outerX, outerY, outerDiameter + 1, outerDiameter + 1);
        }
    }
}
