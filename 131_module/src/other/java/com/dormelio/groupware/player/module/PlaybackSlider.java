package com.dormelio.groupware.player.module;

import com.dormelio.gui.MediaBorder;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Horizontal playback slider. The channel is filled up to the buffered time, and the thumb sits at
 * the desired time. A delta line runs from the playing time to the thumb when playback is behind
 * it.
 */
@SuppressWarnings("serial")
public class PlaybackSlider
        extends JComponent
        implements ChangeListener {
    private static final int MIN_HEIGHT = 14;
    private static final int MIN_WIDTH = 48;

    private I18n i18n = new I18n(this);
    private PlaybackSliderModel model = null;

    private Color chnlFilled = new Color(40, 40, 200);
    private Color chnlEmpty = new Color(180, 180, 180);
    private MediaBorder chnlBorder = new MediaBorder();

    private Icon thumbIcon;
    private Color thmbColor = new Color(110, 110, 110);
    private Color thmbShadow = new Color(20, 20, 20);
    private Color thmbHilite = new Color(235, 235, 235);
    private Color deltaColor = new Color(255, 205, 0);

    private DragHandler dragHandler = null;

    /**
     * Pixel positions recorded at the last paint, -1 before any paint. stateChanged compares
     * against them to skip repaints when nothing visible moved.
     */
    private long lastPlayingX = -1;
    private long lastBufferX = -1;
    private long lastThumbX = -1;

    public PlaybackSlider() {
        model = new DefaultPlaybackSliderModel();
        model.addChangeListener(this);

        addMouseListener(new MouseHandler(this));

        thumbIcon = i18n.getIcon("PlaybackSlider.thumbIcon");

        // Wide enough for four thumbs and never under 48 px. With the 12 px fallback thumb this
        // gives max(48, 48) = 48.
        setMinimumSize(new Dimension((int)Math.max(4 * getThumbWidth(),
                MIN_WIDTH), MIN_HEIGHT));
    }

    public int getThumbWidth() {
        return (thumbIcon != null) ? thumbIcon.getIconWidth() : 12;
    }

    public int getThumbHeight() {
        return (thumbIcon != null) ? thumbIcon.getIconHeight() : 12;
    }

    /**
     * m must be non-null. Only the current model carries this listener. No repaint happens here;
     * the display follows the next change from m.
     */
    public void setModel(PlaybackSliderModel m) {
        model.removeChangeListener(this);
        model = m;
        model.addChangeListener(this);
    }

    public PlaybackSliderModel getModel() {
        return model;
    }

    /**
     * Repaints only when a model change moves a position by at least one pixel, so time updates
     * within the same pixel cost nothing.
     */
    public void stateChanged(ChangeEvent e) {
        boolean draw = false;

        draw = timeToCoord(model.getPlayingTime()) != lastPlayingX;
        draw |= timeToCoord(model.getDesiredTime()) != lastThumbX;
        draw |= timeToCoord(model.getBufferedTime()) != lastBufferX;

        if (draw) {
            repaint();
        }
    }

    protected void paintComponent(Graphics g) {
        Rectangle rect = computeChannelRect();
        int buf = timeToCoord(model.getBufferedTime());
        int play = timeToCoord(model.getPlayingTime());
        int want = timeToCoord(model.getDesiredTime());

        drawChannel(g, rect, buf);

        // The delta line is drawn only while the playing position is left of the thumb.
        if (play < want) {
            g.setColor(deltaColor);
            g.drawLine(play, rect.y + 3, want, rect.y + 3);
        }

        // Drawn last so the thumb covers the channel and the delta line.
        drawThumb(g);

        lastPlayingX = play;
        lastThumbX = want;
        lastBufferX = buf;
    }

    private Rectangle computeChannelRect() {
        int l = 0;
        int w = 0;
        int t = 0;
        int h = 0;

        // Compute base length of the channel (full slide range)
        Rectangle bounds = getBounds();
        l = 0;
        w = bounds.width;
        t = 0;
        h = bounds.height;

        // The slider channel must start and end in the middle of the
        // leftmost and rightmost thumb positions
        l += getThumbWidth() / 2 - 1;
        w -= getThumbWidth() - 2;

        // Shortcut if channel too narrow to display
        if (w <= 0) {
            // A zero-size rectangle contains no point, so clicks on a too-narrow slider never
            // reposition the thumb.
            return new Rectangle(0, 0);
        }

        // Add another few pixels so channel is centered in area
        t = t + h / 2 - 3;
        h = 7;

        return new Rectangle(l, t, w, h);
    }

    private Rectangle computeThumbRect() {
        Rectangle bounds = getBounds();

        int x = timeToCoord(model.getDesiredTime()) - getThumbWidth() / 2;
        int y = bounds.height / 2 - getThumbHeight() / 2;

        return new Rectangle(x, y, getThumbWidth(), getThumbHeight());
    }

    /**
     * Returns the x of the thumb centre. Times are clipped to [0, duration], and a duration of 0
     * or less maps every time to half a thumb. Width 100, thumb 12, duration 60000, t 30000:
     * 30000*86/60000 + 6 = 49.
     */
    private int timeToCoord(long t) {
        int x = 0;
        long tMax = model.getDuration();

        Rectangle bounds = getBounds();

        if (tMax > 0) {
            int xMax = bounds.width - getThumbWidth() - 2;

            // Clip into valid range for coordinate conversion
            if (t < 0) {
                t = 0;
            } else if (t > tMax) {
                t = tMax;
            }

            // Compute point along slide range (in coordinates)
            x += (int)(t * xMax / tMax);
        }

        // Move by half slider width so that center of slider is what's being
        // indicated and so that full-left and full-right can be reached
        x += getThumbWidth() / 2;

        return x;
    }

    /**
     * Shifts by half a thumb and clips to [0, width - thumbWidth]. Width 100, thumb 12, duration
     * 60000, x 50: 44*60000/88 = 30000. Returns 0 when the slider is no wider than the thumb.
     */
    private long coordToTime(int x) {
        long t = 0;
        long tMax = model.getDuration();

        Rectangle bounds = getBounds();
        int xMax = bounds.width - getThumbWidth();

        if (xMax > 0) {
            // Line up with timeToCoord() result
            x -= getThumbWidth() / 2;

            // Clip into valid range for coordinate conversion
            if (x < 0) {
                x = 0;
            } else if (x > xMax) {
                x = xMax;
            }

            // Compute point along time range (in milliseconds)
            t = x * tMax / xMax;
        }

        return t;
    }

    /**
     * Fills the channel interior, inset 2 px from the border. Grey runs right of bufTo and blue
     * runs left of it; the border is painted over both.
     */
    private void drawChannel(Graphics g, Rectangle chnl, int bufTo) {
        int x2 = chnl.x + chnl.width - 1;

        if (bufTo < (x2 - 1)) {
            g.setColor(chnlEmpty);
            fillRect(g, (chnl.x + 2), (x2 - 2), (chnl.y + 2),
                    bufTo, x2, (chnl.height - 4));
        }

        // Both fills include column bufTo; this one is painted second, so that column ends up
        // blue.
        if (bufTo > chnl.x) {
            g.setColor(chnlFilled);
            fillRect(g, (chnl.x + 2), (x2 - 2), (chnl.y + 2),
                    chnl.x, bufTo, (chnl.height - 4));
        }

        chnlBorder.paintBorder(this, g, chnl.x, chnl.y, chnl.width, chnl.height);
    }

    private void drawThumb(Graphics g) {
        Rectangle thumb = computeThumbRect();

        if (thumbIcon != null) {
            thumbIcon.paintIcon(this, g, thumb.x, thumb.y);
        } else {
            int x1 = thumb.x;
            int x2 = x1 + thumb.width - 1;
            int y1 = thumb.y;
            int y2 = y1 + thumb.height - 1;

            g.setColor(thmbHilite);
            g.drawLine(x1, y1, x2, y1);
            g.drawLine(x1, y1, x1, y2);
            g.drawLine(x1 + 4, y2 - 2, x1 + 7, y2 - 2);
            g.drawLine(x1 + 7, y1 + 3, x1 + 7, y2 - 2);
            g.drawLine(x1 + 9, y2 - 2, x2 - 3, y2 - 2);
            g.drawLine(x2 - 3, y1 + 3, x2 - 3, y2 - 2);

            g.setColor(thmbShadow);
            g.drawLine(x1 + 3, y1 + 2, x2 - 3, y1 + 2);
            g.drawLine(x1 + 3, y1 + 2, x1 + 3, y2 - 2);
            g.drawLine(x1 + 8, y1 + 2, x1 + 8, y2 - 2);
            g.drawLine(x1 + 1, y2, x2, y2);
            g.drawLine(x2, y1 + 1, x2, y2);

            g.setColor(thmbColor);
            g.drawLine(x1 + 1, y1 + 1, x2 - 1, y1 + 1);
            g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2 - 2);
            g.drawLine(x1 + 2, y1 + 1, x1 + 2, y2 - 2);
            g.drawLine(x2 - 2, y1 + 1, x2 - 2, y2 - 1);
            g.drawLine(x2 - 1, y1 + 1, x2 - 1, y2 - 1);
            g.drawLine(x1 + 1, y2 - 1, x2 - 1, y2 - 1);
        }
    }

    /**
     * Fills columns x1..x2 inclusive after narrowing them to clipLo..clipHi. Nothing is drawn when
     * the narrowed range is empty.
     */
    private void fillRect(Graphics g, int x1, int x2, int y,
            int clipLo, int clipHi, int height) {

        // First, we clip the given range of coordinates to ensure that none
        // of them are outside of the min/max region
        if (x1 < clipLo) {
            x1 = clipLo;
        }
        if (x2 > clipHi) {
            x2 = clipHi;
        }

        if (x1 > x2) {
            return;
        }

        g.fillRect(x1, y, ((x2 - x1) + 1), height);
    }

    /**
     * A press on the thumb starts a drag. A release ends it, and a release over the channel also
     * jumps the thumb there.
     */
    private static class MouseHandler extends MouseAdapter {
        private final PlaybackSlider slider;

        private MouseHandler(PlaybackSlider slider) {
            this.slider = slider;
        }

        public void mousePressed(MouseEvent e) {
            Rectangle thumb = slider.computeThumbRect();

            if (thumb.contains(e.getPoint())) {
                // Mouse button on thumb. We track the mouse position relative
                // to the center of the thumb (which is where all coordinate
                // conversions are centered)
                slider.dragHandler = new DragHandler(slider,
                        e.getX() - slider.timeToCoord(slider.model.getDesiredTime()));
                // Motion events are only listened to between a thumb press and the following
                // release.
                slider.addMouseMotionListener(slider.dragHandler);

                // Adjusting...
                slider.model.setAdjusting(true);
            }
        }

        public void mouseReleased(MouseEvent e) {
            // If in the middle of a drag, stop running that now and leave
            // thumb at drop position
            if (slider.dragHandler != null) {
                slider.removeMouseMotionListener(slider.dragHandler);
                slider.dragHandler = null;

                // Adjusting is finished...
                slider.model.setAdjusting(false);
                return;
            }

            // Runs on a release that does not end a drag, whenever the pointer is over the
            // channel.
            Rectangle chnl = slider.computeChannelRect();

            if (chnl.contains(e.getPoint())) {
                // Positioning the thumb by clicking in slide channel is a short-cut
                // to avoid having to drag it to the desired location all the way
                slider.model.setDesiredTime(slider.coordToTime(e.getX()));
            }
        }
    }

    private static class DragHandler extends MouseMotionAdapter {
        // Adjustment in x-coordinate for moving the thumb--at the start of the
        // drag, the thumb center may not be exactly under the cursor.
        private int delta = 0;
        private final PlaybackSlider slider;

        public DragHandler(PlaybackSlider slider, int offset) {
            this.slider = slider;
            delta = offset;
        }

        public void mouseDragged(MouseEvent e) {
            // Getting here means the user is dragging the mouse. The only thing
            // really needed to do is to move the thumb--all other state will
            // automatically follow because of listeners on the model that will
            // respond to the desired time changing
            int x = e.getX() - delta;
            // Removing the start offset keeps the thumb centre at the same distance from the
            // cursor throughout the drag.
            long t = slider.coordToTime(x);

            slider.model.setDesiredTime(t);
        }
    }
}
