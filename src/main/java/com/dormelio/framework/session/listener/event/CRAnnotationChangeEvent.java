package com.dormelio.framework.session.listener.event;

import com.dormelio.framework.session.CRAnnotation;

import java.util.EventObject;

/**
 * A change of an annotation's value: the annotation is the source.
 */
public class CRAnnotationChangeEvent extends EventObject
{
    public CRAnnotationChangeEvent(CRAnnotation annotation)
    {
        super(annotation);
    }

    public CRAnnotation getNewAnnotation()
    {
        return (CRAnnotation) getSource();
    }

    @Override
    public String toString()
    {
        return "changed " + getNewAnnotation();
    }
}
