package com.dormelio.groupware.module;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binding annotations shared by the modules and the applications that host them.
 */
public class CommonGuiceAnnotations
{
    /**
     * Marks the application's main frame.
     */
    @BindingAnnotation
    @Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface AppFrame
    {
    }

    private CommonGuiceAnnotations()
    {
    }
}
