package com.dormelio.groupware.video.module;

import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Displays a video frame with an optional string overlay.
 */
public class VideoDisplayPanel
    extends JComponent
{
    /**
     * Read on the painting thread; set by setText and cleared by clear.
     */
    private String    frameText = null;
    private Image     frameImage;
    /**
     * Shared buffer behind frameSource; locked while being written or drawn.
     */
    private int []    framePix;
    MemoryImageSource frameSource;
    /**
     * Package-visible for the repaint task.
     */
    int               frameWidth;
    private int       frameHeight;


    /**
     * Creates a <code>VideoDisplayPanel</code> instance for the specified
     * frame size.
     *
     * @param width the frame width.
     * @param height the frame height.
     */
    public VideoDisplayPanel(int width, int height)
    {
        frameWidth = width;
        frameHeight = height;
        // Holds width times height pixels, e.g. 320 by 240 gives 76800 entries.
        framePix = new int[frameWidth * frameHeight];
        frameSource = new MemoryImageSource(frameWidth, frameHeight, framePix, 0, frameWidth);
        // Without the animated flag newPixels does nothing, and later frames would never show.
        frameSource.setAnimated (true);
        frameImage = createImage (frameSource);
    }


    /**
     * Clears the video display by filling the frame with light gray pixels.
     */
    public void clear()
    {
        // clear the video frame to solid light gray
        final int LightGray = Color.lightGray.getRGB();
        // Holds the lock so a paint does not draw a half-cleared frame.
        synchronized (framePix)
        {
            int pixelIdx = 0;
            // Visits every pixel once, in row order.
            for (int y = 0; y < frameHeight; y ++)
            {
                for (int x = 0; x < frameWidth; x ++)
                {
                    framePix[pixelIdx] = LightGray;
                    pixelIdx ++;
                }
            }
        }

        // clear the frame text
        frameText = null;

        // force immediate consumption of pixels
        if (SwingUtilities.isEventDispatchThread())
        {
            // Consumers of frameSource are notified on the Swing thread only.
            frameSource.newPixels();
        }
        else
        {
            // not running in the AWT thread, so do all the work there
            Debug.swingInvokeLater(new VideoDisplayPanelPixelsTask(this));
        }
    }


    /**
     * Displays a new video frame.
     *
     * @param rgb32Pix the RGB pixels (32 bits per pixel) of the new frame.
     */
    public void newFrame(int[] rgb32Pix)
    {
        // Holds the lock so a paint does not draw a half-copied frame.
        synchronized (framePix)
        {
            int pixelIdx = 0;
            for (int y = 0; y < frameHeight; y++)
            {
                // rgb32Pix must hold at least width times height entries, or the copy throws
                // partway.
                for (int x = 0; x < frameWidth; x++)
                {
                    // Forces the alpha byte to opaque, so any alpha in the input is ignored.
                    framePix[pixelIdx] = 0xff000000 | rgb32Pix[pixelIdx];
                    pixelIdx++;
                }
            }
        }

        // force immediate consumption of pixels
        if (SwingUtilities.isEventDispatchThread())
        {
            frameSource.newPixels();
        }
        else
        {
            // not running in the AWT thread, so do all the work there
            Debug.swingInvokeLater(new VideoDisplayPanelFrameTask(this));
        }
    }


    /**
     * Paints the video display.
     *
     * @param gc the <code>Graphics</code> context.
     */
    public void paintComponent(Graphics gc)
    {
        // Drawing under the same lock as the pixel copies keeps a frame from being drawn
        // mid-update.
        synchronized (framePix)
        {
            gc.drawImage(frameImage, 0, 0, this);
        }
        if (frameText != null)
        {
            // The overlay is drawn after the image, so it always sits on top of the frame.
            gc.drawString(frameText, 8, 16);
        }
    }


    /**
     * Sets the overlay text for the frame.
     *
     * @param text the overlay text.
     */
    public void setText(String text)
    {
        // Compared by reference; an equal string in a new object still causes a repaint.
        if (text != frameText)
        {
            frameText = text;
            if (SwingUtilities.isEventDispatchThread())
            {
                repaint(0, 0, frameWidth, 16);
            }
            else
            {
                // not running in the AWT thread, so do all the work there
                Debug.swingInvokeLater(new VideoDisplayPanelRepaintTask(this));
            }
        }
    }

}
