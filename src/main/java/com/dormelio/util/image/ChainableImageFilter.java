package com.dormelio.util.image;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageFilter;

/**
 * ChainableImageFilter extends ImageFilter so that filters can be
 * "chained" together.  Each filter may hold a link to a previous
 * ImageFilter; when a filter instance is requested for a consumer,
 * this filter's own instance is created first and the previous link
 * is then asked for a filter instance wrapped around it, so the
 * whole chain is instanced in one call.
 * <p>
 * A filter can only be linked into one chain at a time; attempting
 * to link an already linked filter to a different previous link
 * throws a RuntimeException.  Setting the link to <code>null</code>
 * unlinks the filter.
 */

public class ChainableImageFilter extends ImageFilter
{
    /**
     * null means unlinked. getFilterInstance reads this field once, so a single call uses one
     * consistent link.
     */
    private ImageFilter link = null;

    /**
     * Creates a ImageFilter instance which can be later slotted into
     * another chain of ImageFilters.
     */
    public ChainableImageFilter()
    {
        // empty
    }

    /**
     * Creates a ChainableImageFilter instance which can have
     * ImageProducer data fed through or other filters chained to it.
     * 
     * @param prevLink the previous link <em>instance</em> in the chain.
     */
    public ChainableImageFilter(ImageFilter prevLink)
    {
        // Passing null leaves the filter unlinked.
        setPreviousLink(prevLink);
    }

    /**
     * Looks upstream in the filter chain, and returns the previous
     * link or <code>null</code> if not available.
     *  
     * @return the previous ImageFilter instance or 
     *         <code>null</code> if not available.
     */
    public ImageFilter getPreviousLink()
    {
        return link;
    }

    /**
     * Indicates whether this filter is currently chained and returns 
     * <code>true</code> only if the chain is not <code>null</code>.
     *  
     * @return <code>true</code> only if the chain is not <code>null</code>
     */
    public boolean isLinked()
    {
        /* Return whether the chain has a preceding link or not.  */
        return (link != null);
    }

    /**
     * Sets the previous link in the chain (potentially in the process
     * of unlinking the current preceding link).  This throws a
     * runtime exception in the case that both the current preceding
     * link and the new link are not <code>null</code> and differ.
     * 
     * @param prevLink the new instance representing the next previous
     *            link in the chain.
     */
    public synchronized void setPreviousLink(ImageFilter prevLink)
    {
        // Re-setting the current link, including null over null, is a no-op and never throws. A
        // new non-null link over a different existing one throws. To move a filter to another
        // chain, set null first and then the new link.
        if (link == prevLink)
            return;  // no change, nothing to do!
        
        /* Don't allow a chain link to be changed if it's already an
         * active filter.  */
        if ((prevLink != null) && (link != null))
            throw new RuntimeException("Already threaded into a chain");
        
        /* Merely set the link, it will be noted on the next 
         * 'getFilterInstance' operation that goes through this.  */
        link = prevLink;
    }

    /**
     * Gets a filter instance that filters the specified consumer, and
     * chains the filter back to the implemented filter by instancing
     * the upstream link.
     * 
     * @param ic the {@link ImageConsumer} to filter the pixel
     *            production through
     * @return the instanced filter for this instance, wrapped around
     *         the specified consumer <var>ic</var>
     */
    @Override
    public ImageFilter getFilterInstance(ImageConsumer ic)
    {
        /* Check on the link and instantiate it to a filter instance.  */
        ImageFilter prevLink = link;
        // This filter's own instance is built first around ic, and the previous link then wraps
        // that instance. The returned object is therefore the upstream end of the chain: pixels
        // pass through the previous link, then this filter, then ic. Swapping the two steps would
        // reverse the filtering order.
        ImageFilter instance = super.getFilterInstance(ic);
        
        /* Create a filter instance that preserves the link chain back
         * to the supplied consumer and this specific instance.  */
        if (prevLink != null)
            instance = prevLink.getFilterInstance(instance);
        
        return instance;
    }
}
