package com.dormelio.groupware.chat.module;

import com.google.inject.ImplementedBy;

/**
 * Reports a chat error to the user: why a message could not be sent, under a title. Guice uses
 * ErrorHandlerGuiImpl unless an explicit binding overrides it.
 */
@ImplementedBy(ErrorHandlerGuiImpl.class)
public interface ErrorHandler
{
    public void reportError(String msg, String title);
}
