package com.dormelio.groupware.directmsg.module;

/**
 * <pre>
 * Behavior expected of a panel displaying a resizeable display field element.
 * </pre>
 */
interface ResizeableText
{
    public void setTextSize(String newSize);

    public void setDefaultTextSize();

    public int getTextSize();
}
