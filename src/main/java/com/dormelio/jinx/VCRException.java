package com.dormelio.jinx;

/**
 * Thrown when a file is not a recording, or not one of a version that can be
 * read.
 */
public class VCRException
    extends JinxException
{
    public VCRException(String msg)
    {
        super(msg);
    }
}
