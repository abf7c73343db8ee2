/*
 * Named debug flags for the chat code, looked up through DebugFlag.
 */
package com.dormelio.groupware.chat;

import com.dormelio.util.DebugFlag;

public class ChatDebug
{
    public static final DebugFlag CHAT = DebugFlag.get("chat");
    public static final DebugFlag FONT = DebugFlag.get("chat.font");
    public static final DebugFlag SCROLL = DebugFlag.get("chat.scroll");
}
