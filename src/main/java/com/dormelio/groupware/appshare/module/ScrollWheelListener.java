package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * The ScrollWheelListener interface allows application components to register
 * to receive notification of scroll wheel movements.
 */
public interface ScrollWheelListener extends EventListener
{
   /**
    * Report a scroll wheel movement.
    * 
    * @param evt an event encapsulating the scroll wheel information.
    */
   public void scrollWheelMoved(ScrollWheelEvent evt);
}
