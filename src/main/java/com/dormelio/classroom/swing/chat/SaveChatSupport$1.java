/*
 * Declares an empty package-private class that has no fields, constructors or methods.
 */
package com.dormelio.classroom.swing.chat;

class SaveChatSupport$1
{
}
