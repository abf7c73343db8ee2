package com.dormelio.framework.moduleloading;

/**
 * Reports that one more step of a {@link ProgressSrc} has been done.
 */
public class ProgressEvent
{
    private final int progress;
    private final ProgressSrc src;

    public ProgressEvent(int progress, ProgressSrc src)
    {
        this.progress = progress;
        this.src = src;
    }

    /**
     * @return The number of steps done so far
     */
    public int getProgress()
    {
        return progress;
    }

    public ProgressSrc getProgressSrc()
    {
        return src;
    }

    /**
     * @return The name of the work in progress, or null if there is no source
     */
    public String getProgressDescription()
    {
        return src == null ? null : src.getName();
    }
}
