/*
 * Part of the sound device's stand-in (see SoundDeviceProvider): what its mixer
 * and lines share as Java Sound lines, which have no controls and send no line
 * events.
 */
package com.dormelio.stub.sound;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;

/**
 * A line without controls or events.
 */
abstract class PlainLine implements Line
{
    public Control[] getControls()
    {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control)
    {
        return false;
    }

    public Control getControl(Control.Type control)
    {
        throw new IllegalArgumentException("No controls: " + control);
    }

    public void addLineListener(LineListener listener)
    {
    }

    public void removeLineListener(LineListener listener)
    {
    }
}
