package com.dormelio.groupware.directmsg;

import com.dormelio.groupware.chat.ChatDebug;

/**
 * Debug flags for direct messaging, which is the chat under its older name: the flags are the
 * chat's (ChatDebug.FONT, ChatDebug.SCROLL ...).
 */
public class DirectMsgDebug extends ChatDebug
{
}
