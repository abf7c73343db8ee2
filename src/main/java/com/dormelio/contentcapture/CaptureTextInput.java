package com.dormelio.contentcapture;

/**
 * Receives the text that subscribers of a text feed type in.
 */
public interface CaptureTextInput
{
    void textInput(String text);
}
