package com.dormelio.framework.session.listener;

import com.dormelio.framework.session.listener.event.CRAnnotationChangeEvent;

/**
 * Told when the value of an annotation changes for a participant.
 */
public interface CRAnnotationChangeListener
{
    void onAnnotationValueChange(CRAnnotationChangeEvent event);
}
