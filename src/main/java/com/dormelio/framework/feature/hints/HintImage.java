package com.dormelio.framework.feature.hints;

import com.dormelio.util.Resource;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The value of an image hint: the image is read from its resource on first use.
 */
public class HintImage
{
    private final Resource resource;
    private Image image;

    public HintImage(Resource resource)
    {
        this.resource = resource;
    }

    /**
     * @return The image, or null if the resource cannot be read as one
     */
    public synchronized Image get()
    {
        if (image == null && resource.exists())
        {
            try
            {
                image = ImageIO.read(new ByteArrayInputStream(resource.load()));
            }
            catch (IOException unreadable)
            {
                image = null;
            }
        }
        return image;
    }

    @Override
    public String toString()
    {
        return resource.getPath();
    }
}
