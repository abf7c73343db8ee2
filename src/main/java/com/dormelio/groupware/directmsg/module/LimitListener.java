package com.dormelio.groupware.directmsg.module;

/**
 * Callback to signal that too many characters were passed beyond the <code>FixedDocument</code>'s limit.
 *
 */
public interface LimitListener
{
    /**
     * The <code>Document</code> is over the character limit and trailing characters will be ignored.
     */
    public void overLimit();
}
