package com.dormelio.framework.feature;

/**
 * <tt>ActionFeatureListener</tt> specifies an API for objects which
 * want to receive standardized action notification from a
 * {@link ActionFeature} object. The listener must be
 * registered with the feature directly.
 * 
 * @see ActionFeature
 * @see ActionFeatureEvent
 */
public interface ActionFeatureListener
{
   /**
    * Invoked when the requested action has been performed.
    * 
    * @param ev the event describing the action that occurred
    */
   public void actionPerformed(ActionFeatureEvent ev);
}
