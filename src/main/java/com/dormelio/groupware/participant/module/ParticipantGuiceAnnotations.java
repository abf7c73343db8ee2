package com.dormelio.groupware.participant.module;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binding annotations of the participant module.
 */
public class ParticipantGuiceAnnotations
{
    /**
     * Marks the participant list's bean, the component its popups are placed over.
     */
    @BindingAnnotation
    @Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface PiBean
    {
    }

    private ParticipantGuiceAnnotations()
    {
    }
}
