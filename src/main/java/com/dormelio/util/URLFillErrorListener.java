package com.dormelio.util;

import java.util.EventListener;

/**
 * This interface is used by a {@link RandomAccessURL} to report
 * problems with the attempt to automatically update an URL into
 * the local cache.
 * 
 * It is up to the maintainer(s) of this class to keep the front-end
 * capabilities in sync with the underlying RandomAccessURL. A checklist
 * to help insure a complete implementation follows:
 * <ul>
 * <li/> if you add a new error type, remember to add it to the {@link URLFillErrorEvent#getTypeName} method 
 * <li/> if you add a new disposition, remember to check it for each disposition
 *    in the {@link URLFillErrorEvent#getDispositionName} method 
 * </ul> 
 */
public interface URLFillErrorListener extends EventListener
{
 
   /**
    * Process the reported error.
    * @param event                 the event to dispose of.
    */
   void fillError(URLFillErrorEvent event); 
      
}
