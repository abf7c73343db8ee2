package com.dormelio.gui.imageLoading;

import com.dormelio.util.TimedExecution;
import com.dormelio.util.image.gif.AnimationFrame;
import com.dormelio.util.image.gif.AnimationInstance;
import com.dormelio.util.image.gif.GifFile;
import com.dormelio.util.image.gif.ImageObject;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JToggleButton;

/** Helper class that creates a single toggle button which paints an image. */
public class ImageSelectionButton extends JToggleButton {
   private static final TimedExecution timer = new TimedExecution();

   private ImageData data = null;
   private ImageObject imageObject;
   private int width;
   private int height;
   private int x;
   private int y;
   private int frameIndex;
   private boolean animate;
   private AnimationInstance animationInstance = null;

   /**
    * Constructs a new button for the ImageData object with the specified width
    * and height.
    *
    * @param data The ImageData object to construct the button with.
    * @param width The desired width.
    * @param height The desired height.
    * @param name The name associated with the button.
    */
   public ImageSelectionButton(ImageData data, int width, int height, String name) {
      setToolTipText(data.getToolTipString());

      this.data = data;
      setIcon(null);
      setPreferredSize(new Dimension(width, height));

      // The drawn area is the button size minus 10 px, and never larger than the image. It is
      // centred. For example, a 60x60 button and a 100x40 image draw at 50x40 with x=5, y=10.
      this.width = Math.min(width-10, data.getWidth());
      this.height = Math.min(height-10, data.getHeight());
      this.x = (width - this.width)/2;
      this.y = (height - this.height)/2;
      this.frameIndex = 0;

      try {
         // GIFs are decoded from their raw bytes so that all frames are available. Animation runs
         // only when there is more than one frame.
         if (data.getMimeType().equals("image/gif")) {
            imageObject = new ImageObject(new GifFile(data.getImageBytes(), name), name);
            animate = imageObject.getFrameCount() > 1;
         }
         else {
            imageObject = new ImageObject(data.getImage(), name);
            animate = false;
         }

         // If construction is interrupted, animationInstance stays null and paint() draws only the
         // plain button.
         animationInstance = new Animation(imageObject);
      }
      catch (InterruptedException ie) { ie.printStackTrace(); }

   }

   /** Returns the data associated with this button. */
   public ImageData getData() {
      return data;
   }

   /**
    * Flushes the ImageObject associated with this button so its memory
    * can be garbage collected.
    */
   public void flush() {
      imageObject.flush();
   }

   public void paint(Graphics g) {
      super.paint(g);

      if (animationInstance != null) {
         g.drawImage(animationInstance.getAnimationFrame(imageObject).getImage(), x, y, width, height, this);
         // Tells the animation that this frame was shown.
         animationInstance.imageRendered(imageObject);
      }
   }

   /**
    * Each animation step repaints the whole button.
    */
   class Animation extends AnimationInstance {

      Animation(ImageObject imageObject) { super(imageObject); }

      protected boolean canAnimate() { return animate; }

      protected void animate(int xOffset, int yOffset, int width, int height) { repaint(); }

      protected AnimationFrame getFrame() { return animationInstance.getAnimationFrame(imageObject); }
   }

}
