package com.dormelio.framework.location;

import javax.swing.Icon;

/**
 * Methods for changing image content of a GUI element directly (rather than through a
 * feature).
 */

public interface ImageSetter
{
    /**
     * Changes the icon that is displayed to the implementing entity.
     *
     * @param icon   the new image.
     */

    public void setIcon(Icon icon);

}
