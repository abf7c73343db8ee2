package com.dormelio.framework.moduleloading;

/**
 * A fixed {@link ProgressSrc}.
 */
public class ProgressSrcImpl implements ProgressSrc
{
    private final String name;
    private final int max;

    /**
     * @param min The step the work starts at
     */
    public ProgressSrcImpl(String name, int min, int max)
    {
        this.name = name;
        this.max = max;
    }

    public String getName()
    {
        return name;
    }

    public int getMax()
    {
        return max;
    }
}
