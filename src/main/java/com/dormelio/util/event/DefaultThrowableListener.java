/*
 * Passes exceptions and errors thrown by listeners to the injected Logger, labelled "exception" or
 * "error", with this object as the source and the flag true.
 */
package com.dormelio.util.event;

import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

public class DefaultThrowableListener
   implements ThrowableListener
{
   private Logger logger;

   @Inject
   public DefaultThrowableListener(Logger l)
   {
      logger = l;
   }
   
   @Override
   public void exceptionThrown(Exception e)
   {
      logger.exception(this, "exception", e, true);
   }

   @Override
   public void errorThrown(Error e)
   {
      logger.exception(this, "error", e, true);
   }
}
