package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.tools.PointerToolModel;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.image.gif.AnimationFrame;
import com.dormelio.util.image.gif.AnimationInstance;
import com.dormelio.util.image.gif.GifFile;
import com.dormelio.util.image.gif.ImageObject;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

/**
 * PointerImageAttribute is used to contain the name of an image to be used as a cursor
 */
public class PointerImageAttribute extends AbstractAttribute implements Cloneable {
  /** The name of the image */
  private String imageName = "";

  /** The image object */
  private PointerImageData pointerImageData = null;

  /** The image last tried */
  private String triedImage = "";

  /** True if the image should be animated */
  private boolean animate = false;

  /** The animation instance object for this image */
  private AnimationInstance animationInstance = null;

  /**
   * Create a new pointer image attribute.
   *
   * @param context the whiteboard context
   */
  public PointerImageAttribute(WhiteboardContext context) {
    super(context, "PointerImageAttribute");
    setOptional(true);
    editorUIName =
      "com.dormelio.groupware.whiteboard.module.ui.attributeEditors.PointerImageEditorUI";
    imageName = i18n.getString("PointerImageAttribute.defaultName");
  }

  /**
   * Construct this object from the XML stream provided.
   *
   * @param context the whiteboard context
   * @param elem the XML element
   * @param progress the progress bar
   */
  public PointerImageAttribute(WhiteboardContext context, WBElement elem, ProgressUpdate progress) {
    this(context);
  }

  /**
   * Construct this object from the whiteboard input stream
   * provided.
   *
   * @param context the whiteboard context
   * @param istr the whiteboard input stream
   */
  public PointerImageAttribute(WhiteboardContext context, DataInputStream istr) {
    this(context);
  }

  public Object clone() throws CloneNotSupportedException {
    PointerImageAttribute attribute = (PointerImageAttribute)super.clone();
    // super.clone shares these references, so the copy drops them and reloads its own image on
    // first use; deleting the copy then never flushes the image the original still shows.
    attribute.pointerImageData = null;
    attribute.animationInstance = null;
    return attribute;
  }

  public void delete() {
    super.delete();
    // Only flushed once loaded; an attribute whose image was never fetched has nothing to release.
    if (pointerImageData != null) {
      pointerImageData.flush();
    }
  }

  public boolean usesHeader() {
    return true;
  }

  public boolean isVisible() {
    return false;
  }

  /**
   * Only the originator and the image name are copied; image data is reloaded for the new name by
   * setPointerImageName.
   */
  public void merge(AbstractAttribute newAttribute) {
    if (newAttribute instanceof PointerImageAttribute) {
      setAttributeNotificationSuppression();
      PointerImageAttribute newPointerImage = (PointerImageAttribute)newAttribute;
      setOriginator(newAttribute.getOriginator());
      setPointerImageName(newPointerImage.getImageName());
      clearAttributeNotificationSuppression(true);
    }
  }

  /**
   * Get the name of the pointer image from this attribute.
   *
   * @return a String containing the pointer name.
   */
  public String getImageName() {
    return imageName;
  }

  /**
   * Set the pointer image name.
   *
   * @param name the pointer image name
   */
  public void setPointerImageName(String name) {
    setPointerImageName(name, true);
  }

  /**
   * Get the data associated with this image.
   *
   * @return the data associated with this image.
   */
  public PointerImageData getPointerImage() {
    // Images are only loaded while a controller exists; without one, whatever data is already
    // held, possibly null, is returned unchanged.
    if (context.getController() != null) {
      // Cached data is reused only while the name matches the one last loaded, so any rename
      // forces a reload on the next call.
      if (pointerImageData != null && imageName.equals(triedImage)) {
        return pointerImageData;
      } else {
        pointerImageData = getPointerImage(imageName);
        if (pointerImageData != null && pointerImageData.getImage() != null) {
        // Only images with more than one frame animate; for a single frame, imageRendered does
        // nothing and Animation.canAnimate returns false.
        animate = (pointerImageData.getImage().getFrameCount() > 1);
        // A new Animation is built on every reload, so frame state never carries over from the
        // previous image.
        animationInstance = new Animation(this,
                                          pointerImageData.getImage());
        } else {
          animate = false;
          animationInstance = null;
        }
      }
    }
    triedImage = imageName;
    return pointerImageData;
  }

  /**
   * Return the current image for this pointer.
   *
   * @return the current image for this pointer.
   */
  public Image getImage() {
    // Needs a prior getPointerImage call made with a controller present; until then
    // animationInstance and pointerImageData are null.
    return animationInstance.getAnimationFrame(pointerImageData.getImage()).getImage();
  }

  /**
   * Handle the animation call if necessary.
   */
  public void imageRendered() {
    if (animationInstance != null && animate) {
      animationInstance.imageRendered(pointerImageData.getImage());
    }
  }

  /**
   * Get the names of the pointers supported by this application, as
   * listed under the key 'PointerImageAttribute.imageNames'.
   *
   * @return StringTokenizer of the the list of names of the supported
   * pointers.
   */
  public static StringTokenizer getPointerNames() {
    // Entries are split on commas only, so any spaces around a name stay part of it.
    StringTokenizer tokens =
      new StringTokenizer(i18n.getString("PointerImageAttribute.imageNames"), ",");
    return tokens;
  }

  /**
   * Get the data associated with an image name.
   *
   * @param imageName a String containing an image name
   *
   * @return the data associated with this image, or null if its hot spot
   * cannot be read.
   */
  public static PointerImageData getPointerImage(String imageName) {
    PointerImageData data = null;
    ImageObject pointerImageObject = null;
    ImageObject buttonImageObject = null;
    ImageIcon buttonImage = null;
    /* If the pointer image cannot be loaded, it stays null. */
           try {
         pointerImageObject =
         getImageObject("PointerImageAttribute." + imageName);
          } catch (Exception ex) {
		System.out.println();
         Debug.exception(i18n,
                        "Constructor: Cannot find image for: PointerImageAttribute." + imageName,
                        ex,
                        false);
          }

    /* If the animated version of the pointer cannot be loaded, use the
     * static pointer image instead. */
           try {
         buttonImageObject =
         getImageObject("PointerImageAttribute.Animated" + imageName +
                        "Button");
          } catch (Exception ex) {
				buttonImageObject = pointerImageObject;
				Debug.exception(i18n,
                        "Constructor: Cannot find image for: PointerImageAttribute.Animated" + imageName,
                        ex,
                        false);
          }

           try {
         /* Get the icon for the static pointer button; it stays null
          * if it cannot be found. */
         buttonImage = i18n.getIcon("PointerImageAttribute." + imageName +
                                                 "Button");
          } catch (Exception ex) {
		buttonImage = null;
		 Debug.exception(i18n, 
		"Constructor: Cannot find image for: PointerImageAttribute." + 
		imageName,
		ex,
		false);
          }

    try {
      // For a name N the keys used are "PointerImageAttribute.N",
      // "PointerImageAttribute.AnimatedNButton", "PointerImageAttribute.NButton" and
      // "PointerImageAttribute.NHotSpot".
      String hotspotString = i18n.getString("PointerImageAttribute." + imageName + "HotSpot");
      StringTokenizer tokenizer = new StringTokenizer(hotspotString);
      // The hot spot resource must read "x,y" with no spaces, e.g. "3,5" gives x=3, y=5; " 5" or a
      // missing y throws and is caught below.
      int x = Integer.parseInt(tokenizer.nextToken(","));
      int y = Integer.parseInt(tokenizer.nextToken());

      data = new PointerImageData(pointerImageObject,
                                  buttonImage,
                                  buttonImageObject,
                                  x,
                                  y);
    } catch (Exception ex) {
		 System.out.println("Cannot find hotSpot for: PointerImageAttribute." + 
		  imageName + "HotSpot");
		ex.printStackTrace();
    }
    // Null whenever the hot spot is missing or malformed, even if all three images loaded.
    return data;
  }

  /**
   * Get the image object for the image reference and create the AnimationObject from it if necessary.
   *
   * @param imageName a String containing the image reference
   *
   * @return the ImageObject for the image
   */
  private static ImageObject getImageObject(String imageName) {
    try {
      byte[] imageData = i18n.getBytes(imageName);
      String imageFile = i18n.getString(imageName);
      ImageObject imageObject;
      // The choice rests on the MIME type of the resource's file name; GIFs go through GifFile so
      // their frames are kept, everything else becomes one still image.
      if (Platform.getMimeType(imageFile).equals("image/gif")) {
        try {
          imageObject = new ImageObject(new GifFile(imageData, imageName), imageName);
        } catch (InterruptedException ie) {
          // An interrupted GIF load yields null rather than an exception.
          imageObject = null;
        }
      } else {
        imageObject = new ImageObject(new ImageIcon(imageData).getImage(), imageName);
      }
      return imageObject;
    } catch (Exception ioe) {
      // Every failure is logged here and reported to callers as null, never as an exception.
      Debug.exception(null, "getImageObject: " + imageName, ioe, true);
    }
    return null;
  }

  /**
   * Process a change in the pointer's image name.
   *
   * @param pointerImageName the new pointer image name.
   * @param notify true if we should notify of changes
   */
  private void setPointerImageName(String pointerImageName, boolean notify) {
    // An empty name falls back to the localized default name.
    if ("".equals(pointerImageName)) {
      imageName = i18n.getString("PointerImageAttribute.defaultName");
    } else {
      imageName = pointerImageName;
    }
    // The image for the new name is loaded before any listener is told of the change.
    getPointerImage();
    setAttributeChanged();
    if (notify) {
      notifyVisibleChange();
    }
    if (notify) {
      notifyAttributeChange();
    } else {
      // Without notification the changed flag is cleared again, so the update is not reported
      // later.
      clearAttributeChanged();
    }
  }

  public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception {
    super.streamToObject(istr);
    String screenName = WBUtils.readUTF(istr, "PointerImageAttribute");
    // The stream carries only the name; the image itself comes from local resources.
    setPointerImageName(screenName);
    return null;
  }

  public void objectToStream(WBOutputStream ostr) throws Exception {
    super.objectToStream(ostr);
    // Written after the superclass header, in the order streamToObject reads it back.
    ostr.writeUTF(imageName);
  }

  public String streamToString(WBInputStream istr) {
    try {
      // The name is appended directly, with no separator.
      return getName() +
      WBUtils.readUTF(istr, "PointerImageAttribute");
    } catch (IOException ioe) {
      return getName() + " IOException: " + ioe.getMessage();
    }
  }

  public RegisteredTemplate elementToObject(WBElement elem, ProgressUpdate progress)
  throws Exception {
    // Nothing is read from XML, so the name keeps its constructor default.
    return null;
  }

  public WBElement objectToElement(WBElement parent, ProgressUpdate progress){
    return null;
  }

  public String toString() {
    return super.toString() + ": " + getImageName();
  }

  //---------------------------------------------------------------------------

  static class Animation extends AnimationInstance {
    private final PointerImageAttribute owner;

    Animation(PointerImageAttribute owner, ImageObject imageObject) {
      super(imageObject);
      this.owner = owner;
    }

    protected boolean canAnimate() {
      // Read on every check, so reloading a single-frame image stops an animation already running.
      return owner.animate;
    }

    protected void animate(int xOffset, int yOffset, int width, int height) {
      // The cast assumes the parent is a PointerToolModel.
      PointerToolModel pointerTool = (PointerToolModel)owner.getParent();
      // Repaints unless the owning tool is deleted; with no parent the repaint is still requested,
      // for null.
      if (pointerTool == null || !pointerTool.isDeleted()) {
        owner.context.getController().repaint(pointerTool);
      }
    }

    protected AnimationFrame getFrame() {
      // Uses the owner's current instance and image, which are replaced on every reload.
      return owner.animationInstance.getAnimationFrame(owner.pointerImageData.getImage());
    }
  }
}
