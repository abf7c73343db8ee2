package com.dormelio.groupware.directmsg.module;

import java.util.EventObject;

/**
 * Tells a SelectionInvalidationListener that a send-to model has reset its selection, for
 * example because the chosen recipient left; the source is the model.
 */
public class SelectionInvalidationEvent extends EventObject
{
    /**
     * @param source the model whose selection was reset
     * @param selected the item selected when the selection was reset
     */
    public SelectionInvalidationEvent(Object source, String selected)
    {
        super(source);
    }
}
