package com.dormelio.framework.session.listener;

import com.dormelio.framework.session.CRSessionDebug;
import com.dormelio.framework.session.listener.event.CRAnnotationChangeEvent;
import com.dormelio.util.log.LogSupport;

/**
 * Listens for changes in the value(s) of annotations.
 */
public class CRAnnotationChangeListenerImpl implements CRAnnotationChangeListener
{
   /**
    * An annotation table entry was added, updated, or removed.
    *
    * @param event   the annotation change event
    */
   public void onAnnotationValueChange(CRAnnotationChangeEvent event)
   {
      // The trace flag is checked first, so the event is only turned into a string when annotation
      // tracing is on.
      if (CRSessionDebug.ANNOTATION_TRACE.isEnabled())
         LogSupport.message(this, "onAnnotationValueChange", "Annotation Value Changed: "+event);
   }
}
