package com.dormelio.util.gifProcessing;

import com.dormelio.util.TimedExecution;

import java.util.Date;

public abstract class AnimationInstance
{
    
    private static final TimedExecution timedExecution = new TimedExecution();
    
    //
    //  Dimensions of the animation cycle.
    //
    private int                         frameCount;
    private int                         width;
    private int                         height;
    
    private long                        baseTime           = 0;
    
    private int                         lastImageIndex     = 0;
    private long                        lastImageEnd       = 0;
    
    private boolean                     waiting            = false;
    
    //
    //  The index of the currently displayed animation frame. Increment for
    //  each display. When it exceeds the number of frames, it rotates back
    //  to 0.
    //
    private int                         frameNumber        = 0;
    private AnimateRunnable             animateRunnable    = null;
    
    private Date                        frameUpdateTime    = new Date(0);
    
    protected abstract boolean canAnimate();
    
    protected abstract void animate(int frameLeft, int frameTop, int frameWidth, int frameHeight);
    
    protected abstract AnimationFrame getFrame();
    
    protected AnimationInstance(ImageObject imageObject) {
        this.frameCount = imageObject.getFrameCount();
        this.width = imageObject.getWidth();
        this.height = imageObject.getHeight();
        baseTime = System.currentTimeMillis();
        frameNumber = 0;
    }
    
    /**
     * Get the currently rendered animation frame.
     *
     * @param imageObject the parent image of the animation frame.
     * @return the animation frame, or null if there is no image.
     */
    public AnimationFrame getAnimationFrame(ImageObject imageObject) {
        AnimationFrame frame = null;
        if(imageObject != null) {
            frame = imageObject.getAnimationFrame(frameNumber);
        }
        return frame;
    }
    
    /**
     * Return the width of the animation.
     *
     * @return the width of the animation.
     */
    
    public int getWidth() {
        return width;
    }
    
    /**
     * Return the height of the animation.
     *
     * @return the hight of the animation.
     */
    public int getHeight() {
        return height;
    }
    
    /**
     * Return current frame number.
     *
     * @return the frame number.
     */
    public int getFrameNumber() {
        return frameNumber;
    }
    
    /**
     * Return number of frames.
     *
     * @return the frame count.
     */
    public int getFrameCount() {
        return frameCount;
    }
    
    /**
     * Method called to notify AnimationInstance that an image has been
     * rendered in the source object. Schedules the next frame unless the
     * animation has a single frame, the next frame is not yet due, or a
     * frame is already scheduled.
     *
     * @param imageObject the image that was rendered.
     * @return true if the next frame was scheduled.
     */
    
    public boolean imageRendered(ImageObject imageObject) {
        synchronized(this) {
            if(frameCount <= 1 || System.currentTimeMillis() < frameUpdateTime.getTime() || waiting) {
                return false;
            }
            if(animateRunnable == null) {
                animateRunnable = new AnimateRunnable();
            }
            
            animateRunnable.scheduleFrame(imageObject.getAnimationFrame(frameNumber));
            return true;
        }
    }
    
    /**
     * This AnimationInstance should stop animating.
     */
    
    public void stopAnimation() {
        synchronized(this) {
            frameNumber = 0;
            frameCount = 0;
            if(animateRunnable != null) {
                animateRunnable.stop();
            }
            animateRunnable = null;
            frameUpdateTime = new Date(0);
            waiting = false;
        }
    }
    
    class AnimateRunnable implements Runnable
    {
        
        //
        //  Advance to the next frame and render it.
        //
        public void run() {
            waiting = false;
            AnimationFrame curFrame = null;
            if(!canAnimate()) {
                return;
            }
            synchronized(this) {
                if(frameNumber + 1 >= frameCount) {
                    frameNumber = 0;
                }
                else {
                    frameNumber++;
                }
                
                curFrame = getFrame();
            }
            if(curFrame != null) {
                animate(curFrame.getLeftOffset(), curFrame.getTopOffset(),
                        curFrame.getWidth(), curFrame.getHeight());
            }
        }
        
        public void stop() {
            timedExecution.removeRunnable(this);
            waiting = false;
        }
        
        public void scheduleFrame(AnimationFrame frame) {
            waiting = true;
            long now = System.currentTimeMillis();
            frameUpdateTime = new Date(now
                    + frame.getAnimationTime());
            timedExecution.addRunnable(frameUpdateTime, this, this);
        }
    }
    
}
