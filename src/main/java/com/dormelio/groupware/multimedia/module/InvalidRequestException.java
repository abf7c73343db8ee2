package com.dormelio.groupware.multimedia.module;

/**
 * Exception raised by the media request processor if the request was
 * invalid.
 */
class InvalidRequestException extends Exception
{
    /** Processor that threw the exception. */
    private final MediaRequestProcessor processor;



    /**
     * Construct a new object.
     *
     * @param processor processor that encountered the invalid request.
     * @param msg message returned to the browser.
     */
    public InvalidRequestException(MediaRequestProcessor processor, String msg)
    {
        // The message is sent to the browser as the status text of the 403 reply.
        super(msg);
        this.processor = processor;
    }
}
