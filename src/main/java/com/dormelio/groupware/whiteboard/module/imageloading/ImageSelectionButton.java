package com.dormelio.groupware.whiteboard.module.imageloading;

import com.dormelio.groupware.whiteboard.tools.MarkableImage;
import com.dormelio.platform.Platform;
import com.dormelio.util.TimedExecution;
import com.dormelio.util.image.gif.AnimationFrame;
import com.dormelio.util.image.gif.AnimationInstance;
import com.dormelio.util.image.gif.GifFile;
import com.dormelio.util.image.gif.ImageObject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/**
 * This is the base class used for the image buttons on the tool palettes.
 * The button shows the image that the button is linked to.
 */

public class ImageSelectionButton extends JToggleButton implements MarkableImage
{
    // 202 is the platform identifier for Mac OS.
    private static final boolean IS_MAC = (Platform.getOS() == Platform.OS_MAC_OS_X);
    private static final boolean MARGINS_OK =
        !IS_MAC || Platform.checkJavaVersion("1.6+");  // NOI18N

    private static final TimedExecution timer = new TimedExecution();

    private ImageData data;
    private ImageObject imageObject;

    private int width;
    private int height;
    private int x;
    private int y;
    private int frameIndex;
    private boolean animate;

    private AnimationInstance animationInstance;
    private Object marker;
    private ImageIcon buttonIcon;

    /**
     * Default constructor
     */

    ImageSelectionButton()
    {
        // Used by ImageTable only to read margins. With no data, paint draws just the plain button
        // and flush does nothing.
        data = null;
        imageObject = null;
        animationInstance = null;
        marker = null;
        buttonIcon = null;

        y = x = height = width = 0;
        frameIndex = -1;
        animate = false;
    }

    /**
     * Constructor of an ImageSelectionButton is given the data to display, the width
     * and height of the button to be drawn and the name of the image. The name is
     * used when building the image object for GIF data.
     */

    public ImageSelectionButton(ImageData data, int width, int height, String name)
    {
        // The button paints no icon of its own; the image is drawn in paint().
        setIcon(null);

        setPreferredSize(new Dimension(width, height));
        setToolTipText(data.getToolTipString());
        this.data = data;
        frameIndex = 0;

        boolean scaled = false;
        Insets marge = getCorrectedMargin();
        int insetW = width - (marge.left + marge.right);
        int insetH = height - (marge.top + marge.bottom);
        // Leaves 3 px padding on each side inside the margins and never scales up. For width 66
        // with 5 px margins, insetW is 56, so maxWidth is min(50, image width).
        int maxWidth = Math.min(insetW - 6, data.getWidth());
        int maxHeight = Math.min(insetH - 6, data.getHeight());
        int w = data.getWidth();
        int h = data.getHeight();

        // Scale the image to fit the button if necessary
        if ((w > maxWidth)
            || (h > maxHeight))
        {
            // The smaller factor keeps the aspect ratio: a 100x50 image with a 50x50 maximum
            // scales by 0.5 to 50x25. The +0.1 keeps a product like 49.9999 from truncating to 49.
            double scalingFactor = Math.min((double) maxWidth / w, (double) maxHeight / h);

            w = (int) (w * scalingFactor + 0.1);
            h = (int) (h * scalingFactor + 0.1);

            scaled = true;
        }

        // Centred within the area inside the margins.
        x = marge.left + ((insetW - w) / 2);
        y = marge.top + ((insetH - h) / 2);

        this.width = w;
        this.height = h;

        try
        {
            // GIF data goes through GifFile and ImageObject so multi-frame images can animate.
            // Other types use an icon requested at the full button size and drawn at the scaled
            // size.
            if (data.getMimeType().equals("image/gif"))
            {
                imageObject = new ImageObject(new GifFile(data.getImageBytes(), name), name);
                animate = imageObject.getFrameCount() > 1;
                animationInstance = new Animation(imageObject);
                buttonIcon = null;
            }
            else
            {
                buttonIcon = data.getImageIcon(width, height);
                animate = false;
            }
        }
        catch (InterruptedException ie)
        {
            // On interruption the button keeps no image and paints as a plain button.
            ie.printStackTrace();
        }
    }

    /**
     * Return the human description of the image object.
     *
     * @return a string describing this button
     */
    public String toString()
    {
        return "ImageSelectionButton#" + hashCode() + ": " + width +
        "x" + height +
        " @ " + x + "," + y +
        (animate ? " animated" : "") +
        " data=" + data;
    }

    /**
     * Returns the button margin if it is reasonable: every side between 0 and 12
     * and at least one side greater than 0. Otherwise a default margin is returned.
     *
     * @return the Insets to use for margin
     */
    public Insets getCorrectedMargin()
    {
        Insets margin = getMargin();

        // The margin is accepted only if every side is between 0 and 12 and at least one side is
        // positive; otherwise the defaults below apply.
        if ((margin != null)
            && (margin.left >= 0)
            && (margin.right >= 0)
            && (margin.top >= 0)
            && (margin.bottom >= 0)
            && (margin.left <= 12)
            && (margin.right <= 12)
            && (margin.top <= 12)
            && (margin.bottom <= 12)
            && (margin.left > 0
                || margin.right > 0
                || margin.top > 0
                || margin.bottom > 0))
        {
            return margin;
        }

        if (IS_MAC)
        {
            margin = new Insets(8, 5, 5, 5);
        }
        else
        {
            margin = new Insets(5, 5, 5, 5);
        }

        return margin;
    }

    /**
     * Retrieves the image data which is the underlying data being displayed
     *
     * @return The basic image data 
     */

    public ImageData getData()
    {
        return data;
    }

    /**
     * Flushes the image resources if any.
     */

    public void flush()
    {
        if (imageObject != null)
        {
            imageObject.flush();
        }

        if (data != null)
        {
            data.flushImageData();
        }
    }

    /**
     * Place a text mark on this button
     *
     * @param markerText The text to place. Generally a number.
     */

    public void mark(String markerText)
    {
        this.marker = markerText;
    }

    /**
     * Place an image mark on this button
     *
     * @param marker The image to use. Must have same dimensions as the button image.
     */

    public void mark(Image marker)
    {
        this.marker = marker;
    }

    /**
     * Clears the current mark and repaints the button
     */

    public void clearMark()
    {
        marker = null;
        repaint();
    }

    /**
     * Overrides default JComponent paint to draw the image and the mark (if any)
     *
     * @param g The graphics object to use to draw
     */
    public void paint(Graphics g)
    {
        super.paint(g);

        if ((animationInstance != null)
            || (buttonIcon != null))
        {
            if ((animationInstance != null)
                && (imageObject != null))
            {
                // A missing frame returns early, before the marker is drawn.
                if (animationInstance.getAnimationFrame(imageObject) == null)
                {
                    return;
                }

                Image img = animationInstance.getAnimationFrame(imageObject).getImage();

                g.drawImage(img, x, y, width, height, this);
                animationInstance.imageRendered(imageObject);
            }
            else if (buttonIcon != null)
            {
                g.drawImage(buttonIcon.getImage(), x, y, width, height, this);
            }
        }

        if (marker != null)
        {
            if (marker instanceof String)
            {
                g.setColor(new Color(16, 128, 16));
                // A text marker is a green 12 px disc at the top-left with white text; an image
                // marker is drawn unscaled at the origin.
                g.fillOval(3, 3, 12, 12);
                g.setColor(Color.WHITE);
                g.drawString((String) marker, 4, 13);
            }
            else
            {
                g.drawImage((Image) marker, 0, 0, null);
            }
        }
    }

    /**
     * Updates the display of the button
     *
     * @param img The image being updated
     * @param infoflags The update information for the images
     * @param x The x location of the image
     * @param y The y location of the image
     * @param w The width of the image
     * @param h The height of the image
     *
     * @return false if the infoflags indicate an abort or if
     *              all the image information is available
     */

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h)
    {
        long delay = -1;

        // Only used for SOMEBITS updates; without an animation it defaults to 100 ms.
        long remaining =
            (animationInstance != null) ? Math.max(0, animationInstance.getTimeRemaining()) : 100;

        // If a frame or the whole image is available then draw immediately
        if ((infoflags & (FRAMEBITS | ALLBITS)) != 0)
        {
            delay = 0;
        }
        // Somewhere in between so if it's time to repaint, do it
        else if ((infoflags & SOMEBITS) != 0)
        {
            // Wait for the time remaining, at most 100 ms
            delay = Math.min(100, remaining);
        }

        // Delay stays -1 when none of the relevant bits are set, so no repaint is scheduled.
        if (delay >= 0)
        {
            this.repaint(delay, 0, 0, this.getWidth(), this.getHeight());
        }

        // Stops updates when the image is complete or loading was aborted.
        boolean needsMoreUpdates = ((infoflags & (ALLBITS | ABORT)) == 0);

        return needsMoreUpdates;
    }

    //--------------------- Inner Classes ----------------------------

    class Animation extends AnimationInstance
    {
        Animation(ImageObject imageObject)
        {
            super(imageObject);
        }

        // Animation is turned off when the image has only one frame
        protected boolean canAnimate()
        {
            // The flag is set in the constructor from the frame count, so single-frame GIFs never
            // animate.
            return ImageSelectionButton.this.animate;
        }

        // What to do when it is time to refresh the image. The entire button
        // is repainted, which will refresh the image.
        protected void animate(int xOffset, int yOffset, int width, int height)
        {
            ImageSelectionButton.this.repaint();
        }

        // Get the current animation frame to display
        protected AnimationFrame getFrame()
        {
            return ImageSelectionButton.this.animationInstance.getAnimationFrame(ImageSelectionButton.this.imageObject);
        }
    } // end of class Animation
}
