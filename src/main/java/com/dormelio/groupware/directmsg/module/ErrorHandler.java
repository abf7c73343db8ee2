/*
 * Callback that shows an error message with a title to the user.
 */
package com.dormelio.groupware.directmsg.module;

import com.google.inject.ImplementedBy;

@ImplementedBy(ErrorHandlerGuiImpl.class)
public interface ErrorHandler
{
    public void reportError(String msg, String title);
}
