package com.dormelio.util.image.gif;

import com.dormelio.util.TimedExecution;

import java.util.Date;

/**
 * An animation instance that handles automatic state changes and updating of an individual animation
 * object. A class that manages this object must properly queue and render this object as required
 * in order for animations to work.
 */
public abstract class AnimationInstance
{
    // Class Data //

    /** Precise time event control */
    private static final TimedExecution timedExecution = new TimedExecution();

    // Animation Data //

    /** The number of frames in the animation */
    private int frameCount;
    /** Original pixel width of the animation */
    private int width;
    /** Original pixel height of the animation */
    private int height;
    /** Indicates that an animation is being waited on by the animation timer */
    private boolean waiting = false;
    /** The current frame of animation this instance will render (usually next frame to render) */
    private int frameNumber = 0;
    /** The animation render and timed execution runnable controller */
    private AnimateRunnable animateRunnable = null;
    /** Tracking of image update times */
    private long frameUpdateTime = 0L;

    /**
     * Create a new animation instance using the required data.
     * 
     * @param imageObject the object that generates frames for the animation
     */
    protected AnimationInstance(ImageObject imageObject)
    {
        this.frameCount = imageObject.getFrameCount();
        this.width = imageObject.getWidth();
        this.height = imageObject.getHeight();
        this.frameNumber = 0; // Start with the first frame
    }

    /**
     * Get the animation frame that corresponds to the next frame to be drawn from the provided
     * image object.
     * 
     * @param imageObject the object to get the frame from
     * @return the frame view of the image object, null if no image object
     */
    public AnimationFrame getAnimationFrame(ImageObject imageObject)
    {
        // frameNumber is the frame to be drawn next, not the one most recently shown.
        return (imageObject == null) ? null : imageObject.getAnimationFrame(frameNumber);
    }

    /**
     * Get the current pixel width of the animation instance.
     * 
     * @return the animation instance width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Get the current pixel height of the animation instance.
     * 
     * @return the animation instance height
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * Get the current frame number for this animation instance.
     * 
     * @return the frame number
     */
    public int getFrameNumber()
    {
        return frameNumber;
    }

    /**
     * Get the frame count for the object that this animation instance represents.
     * 
     * @return the frame count
     */
    public int getFrameCount()
    {
        return frameCount;
    }

    /**
     * Get the remaining time (in millis) until the next frame update would occur. If there is
     * no update currently scheduled, will return zero.
     * 
     * @return the remaining time in millis, zero if there is no update scheduled.
     */
    public long getTimeRemaining()
    {
        // A past or cleared update time yields 0, e.g. after stopAnimation sets frameUpdateTime to
        // 0.
        long dT = frameUpdateTime - System.currentTimeMillis();
        if (dT < 0)
            dT = 0;
        return dT;
    }

    /**
     * When an image has been painted, we need to initiate the move for the next frame in its
     * animation. This method returns true if a frame change was scheduled.
     * <p>
     * If an animation update is currently pending, or there is only one frame, nothing is
     * scheduled.
     * </p>
     * 
     * @param imageObject the image object that was rendered
     * @return true if a frame change was scheduled, false otherwise
     */
    public boolean imageRendered(ImageObject imageObject)
    {
        synchronized (this)
        {
            // Skips scheduling for still images, while a timer is pending, or before the current
            // frame's display time has passed.
            if (frameCount <= 1 || waiting || System.currentTimeMillis() < frameUpdateTime)
                return false;
            else
            {
                // Created once and reused, so stop removes the same runnable that was scheduled.
                if (animateRunnable == null)
                    animateRunnable = new AnimateRunnable();
                // The delay comes from the frame currently shown, so the next frame appears after
                // it has been displayed.
                animateRunnable.scheduleFrame(imageObject.getAnimationFrame(frameNumber));
                return true;
            }
        }
    }

    /**
     * Completely stop the animation of this instance.
     */
    public void stopAnimation()
    {
        synchronized (this)
        {
            frameNumber = 0;
            // frameCount is only set again by the constructor, so after this every imageRendered
            // call returns false.
            frameCount = 0;
            if (animateRunnable != null)
                animateRunnable.stop();
            animateRunnable = null;
            frameUpdateTime = 0;
            waiting = false;
        }
    }

    // OVERRIDES /////////////////////////////////////////////////////////////////////

    /**
     * Verifies that the animation object to which this instance is associated is in a state where
     * its animation can be updated. If this method returns true the animation update will be
     * processed.
     * 
     * @return true if the instance can be animated
     */
    protected abstract boolean canAnimate();

    /**
     * This method actually updates the animation instance to the new image specified relative to
     * the animation instance.
     * 
     * @param leftOffset the left offset of the frame
     * @param topOffset the top offset of the frame
     * @param width the pixel width of the frame
     * @param height the pixel height of the frame
     */
    protected abstract void animate(int leftOffset, int topOffset, int width, int height);

    /**
     * Get the animation frame for the current frame of the animation.
     * 
     * @return the animation frame to draw
     */
    protected abstract AnimationFrame getFrame();

    /**
     * Advances the animation to its next frame when the scheduled time is reached.
     */
    class AnimateRunnable implements Runnable
    {
        /**
         * Moves to the next frame and asks for it to be drawn.
         */
        public void run()
        {
            // Mark the timer as non-active, this is set true when new animations are pushed to the
            // timer.
            waiting = false;

            // waiting is already cleared, so a skipped update still lets the next imageRendered
            // call schedule again.
            if (!canAnimate())
                return;

            AnimationFrame currentFrame = null;

            // Advance to the next frame, wrapping around to the first
            synchronized (this)
            {
                // Wraps around, e.g. with 3 frames the sequence is 0, 1, 2, 0.
                frameNumber++;
                if (frameNumber >= frameCount)
                    frameNumber = 0;
                // Called after the increment so getFrame sees the new frame number.
                currentFrame = getFrame();
            }

            // Nothing to draw without a frame
            if (currentFrame != null)
                animate(currentFrame.getLeftOffset(), currentFrame.getTopOffset(), currentFrame
                                .getWidth(), currentFrame.getHeight());
        }

        /**
         * Stop the animation instance, removing this runnable from the timed execution.
         */
        public void stop()
        {
            // Removing the runnable cancels any pending frame change.
            timedExecution.removeRunnable(this); // Remove the repaint timer
            waiting = false;
        }

        /**
         * Schedule the time to render a new frame after the display time of the given frame.
         * 
         * @param animationImage the currently active animation frame to render
         */
        public void scheduleFrame(AnimationFrame animationImage)
        {
            // Set before the runnable is queued so imageRendered cannot schedule a second update
            // meanwhile.
            waiting = true;

            // First determine animation timing
            long time = System.currentTimeMillis();

            // Absolute time of the next change, e.g. now 1000 ms and a 100 ms frame give 1100 ms.
            frameUpdateTime = time + animationImage.getAnimationTime();

            timedExecution.addRunnable(new Date(frameUpdateTime), this, this);
        }
    }
}
