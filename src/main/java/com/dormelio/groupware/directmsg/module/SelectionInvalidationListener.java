/*
 * Callback interface whose single method receives a SelectionInvalidationEvent from whichever
 * object calls it.
 */
package com.dormelio.groupware.directmsg.module;

/**
 * The SelectionInvalidationListener interface
 */
public interface SelectionInvalidationListener
{
   public void selectionInvalidated(SelectionInvalidationEvent evt);
}
