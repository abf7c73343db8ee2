package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

/**
 * ViewedScreen is the class used to organize information that represents
 * the current public or private screen that someone may want to display.
 * 
 *
 */
// Class implemented to allow calculating the span of ViewedScreens
class ViewedScreen implements com.sun.java.util.collections.Comparable
{
    /**
     * Negative spans mean not computed, and compareTo recalculates whenever its own span is below
     * zero.
     */
    static final float NO_SPAN_CHANGE = -2;
    static final float NO_TARGET = -1;
    float span = NO_TARGET;
    ScreenModel screen = null;
    Long screenUID;
    AvailableScreenEntry target = null;
    ViewedScreens.ScreenViewerList viewedScreensViewers = null; // For dynamic comparison key
    
    public ViewedScreen(Long screenUID, ViewedScreens.ScreenViewerList viewedScreensViewers)
    {
        this.screenUID = screenUID;
        screen = null;
        this.viewedScreensViewers = viewedScreensViewers;
    }
    

    // -Comparable method-----------------------------------------------------
    /**
     * Instances that compare equal are equivalent and only one is needed 
     * in a sorted set.
     *
     * @param other instance of the ViewedScreen object to compare
     */
    public int compareTo(Object other)
    {
        // Only this instance's span is refreshed, and the other's stored span is used as is, so
        // compareTo changes state.
        if (span < 0) {
            span = calculateSpan(screen, span, viewedScreensViewers.size());
        }
        // Equal spans compare as equal, so a sorted set keeps only one of them.
        return(WBUtils.comparison(span - ((ViewedScreen)other).span));
    }
    
    
    /**
     * Method to calculate where this screen falls in the ordering of other
     * ViewedScreen entries.  Span can be one of:
     * <UL>
     * <LI>  Distance to target screen, if viewed screen is sequentially before
     * <LI>  Distance to target screen, if viewed screen is sequentially after
     * <LI>  -1 if no target
     * </UL>
     *
     * <P>If there is a target, the distance is the number of pages before or after in
     * the sequential screen order.  It is divided by number of students 
     * viewing it to arrive at a "span".
     *
     * <P> The end result is that closer screens are always first, and more
     * target screen views cause the screen to be earlier also. The weight
     * causes more viewed screens to "jump" ahead of secondary viewers.
     * If this is the target screen, then it always stays first.
     *
     * <P> This calculation is done when requested for the first time, and is 
     * set to -2 (NO_SPAN_CHANGE) if altered. Calculation is again
     * requested later if either condition above is false.
     *
     * @return float describing position in sequence - higher means later
     */
    private float calculateSpan(ScreenModel screen, float oldSpan, float externalWeight)
    {
        final float STUDENT_WEIGHT = 1;
        final float STAFF_WEIGHT = 2;
        
        float span = Float.MAX_VALUE;
        
        // A missing target or screen, screens under different parents, or zero weight gives
        // NO_TARGET. The zero check also keeps externalWeight out of the divisor below.
        if (target == null || screen == null ||
            target.screen.getParent() != screen.getParent() ||
            externalWeight == 0) {
            span = NO_TARGET;
        } else {
            if (target != null) {
                // Screens before the target count at weight 1, and screens after it count double.
                // Example: with target 5, screen 3 gives 2 and screen 7 gives 4. If both spans are
                // negative, span stays Float.MAX_VALUE.
                float fwdSpan = 
                    (target.screen.getIndex() - screen.getIndex()) * STUDENT_WEIGHT;
                float bkwdSpan = NO_TARGET;
                if (target.prev != null) {
                    bkwdSpan = (screen.getIndex() - 
                               target.screen.getIndex()) * STAFF_WEIGHT;
                }
                
                if (fwdSpan >= 0) {
                    if (bkwdSpan >= 0) {
                        if (fwdSpan > bkwdSpan) {
                            span = bkwdSpan;
                        } else {
                            span = fwdSpan;
                        }
                    } else {
                        span = fwdSpan;
                    }
                } else if (bkwdSpan >= 0) {
                    span = bkwdSpan;
                }
            }
            
            // We have a span.  Reduce the span by the number of students viewing the screen
            span /= target.screen.getContext().getDataExporter().getViewedScreens()
                .screenViewerCount(target.screen.getObjectID());
            span /= externalWeight;
        
            // A result that differs from a previously computed oldSpan is stored as NO_SPAN_CHANGE,
            // so it stays negative and is recalculated on the next compareTo.
            if (oldSpan >= 0 && span != oldSpan) {
                span = NO_SPAN_CHANGE;
            }
        }
        return span;
    }
    
    /**
     * After dispose, a compareTo that needs recalculation has no viewer list to read, so disposed
     * instances must not be compared.
     */
    public void dispose()
    {
        screen = null;
        target = null;
        viewedScreensViewers = null;
    }
}
