/*
 * Reports errors by throwing an unchecked exception that holds both the title and the message.
 */
package com.dormelio.groupware.chat.module;

public class ErrorHandlerThrowExceptionImpl implements ErrorHandler {
    @Override
    public void reportError(String msg, String title) {
        throw new ChatModuleException("Title: " + title + " Message: " + msg);
    }

    /**
     * An inner class, so each instance is tied to an instance of the handler.
     */
    public class ChatModuleException extends RuntimeException {
        public ChatModuleException(String s) {
            super(s);
        }
    }
}
