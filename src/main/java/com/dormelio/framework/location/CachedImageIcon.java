package com.dormelio.framework.location;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Conduit for applying icons to implementations with the same value cached to prevent
 * redundant assignment.
 * 
 */

public class CachedImageIcon
{
    private ImageSetter setter;
    private Image image;


    /**
     * Builds an icon that can be assigned to the given implementation.
     * 
     * @param setter provides icon assignment
     */
    public CachedImageIcon(ImageSetter setter) {
        this.setter = setter;
    }

    /**
     * Assigns an image to the icon implementation, if the given image does not match the
     * currently cached value.
     * 
     * @param img new icon image
     */
    public void set(Image img) {
        // Compares by reference, so an equal but distinct Image is reapplied. The cache starts at
        // null, so an initial set(null) never reaches the setter.
        if (image != img) {
            image = img;
            if (image == null) {
                setter.setIcon(null);

            } else {
                // A new ImageIcon wraps the image on each change.
                setter.setIcon(new ImageIcon(image));
            }
        }
    }
}
