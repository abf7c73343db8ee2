package com.lowagie.text;

import java.io.IOException;

/**
 * Stand-in for a PNG image element of the PDF library (no version of the served library has this
 * class): it hands on to the library's own PNG reading, {@link Image#getInstance(byte[])}, and is
 * the image it reads.
 */
public class Png extends Image
{
    /**
     * @param imageBytes the bytes of a PNG image
     */
    public Png(byte[] imageBytes) throws BadElementException, IOException
    {
        super(Image.getInstance(imageBytes));
    }
}
