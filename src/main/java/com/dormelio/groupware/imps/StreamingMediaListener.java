package com.dormelio.groupware.imps;

import java.awt.Image;
import java.awt.Rectangle;

/**
 * This interface describes methods that will be used to provide streaming media
 * from this application to other participants.  Note that implementers of this
 * interface should be considered System-critical.
 */
public interface StreamingMediaListener
{
    /**
     * Receives the name of the feed from the StreamingMediaAPI.  This name
     * will be used to uniquely associate a given media source with its
     * streaming media providers.
     *
     * @return the name associated with the current media.
     */
    public String getFeedName();

    /**
     * Returns the name of the module whose content is actually being streamed.
     * May be <code>null</code> if the source is not a single module.
     *
     * @return the module name of the current media.
     */
    public String getModuleName();

    /**
     * Called to update audio on the presented media.  This operation should
     * be used infrequently, as it should only fire on disconnects from audio.
     *
     * @param data the PCM audio data to stream.
     * @param streamID the stream ID of the stream to stream.
     * @param time the time of the audio sampling in long-format UTC.
     */
    public void audioData(byte[] data, short streamID, long time);

    /**
     * Notifies whether or not the audio stream should actually use this audio
     * sample.  This is determined out-of-band of the stream itself and will
     * generally reject audio from users whose network cannot handle the
     * quantity.
     *
     * @param environment the environment associated with the current media.
     * @param mic the streammed source with the highest current energy level.
     * @param energy the energy level of the source.
     */
    public void audioGrant(short environment, boolean mic, long energy);

    /**
     * Called within the EDT to receive an updated image to broadcast some time
     * in the near future (no later than around 125ms).  Implementations of this
     * method should return w/in a timely manner as they block processing of the
     * image.  They are provided with the image and its source bounds.
     *
     * @param component the component to be rendered.
     * @param time the time of the rendering in long-format UTC.
     */
    public void imageUpdate(ScalableComponent component, Rectangle bounds, long time);

    /**
     * Called within the EDT to receive an updated image to broadcast some time
     * in the near future (no later than around 125ms).  Implementations of this
     * method should return w/in a timely manner as they block processing of the
     * image.  They are provided with the image and its source bounds.
     *
     * @param image the image to be used.
     * @param time the time of the rendering.
     */
    public void imageUpdate(Image image, Rectangle bounds, long time);

    /**
     * Called to receive a remote text broadcast some time near in the future.  The
     * text in the given string should be sent as a 7-bit ASCII data set using UTF-8
     * encoding with high-bit characters themselves consuming two bytes.
     *
     * @param text the text to be delivered.
     * @param time the time of the text delivery.
     */
    public void textUpdate(String text, long time);

    /**
     * Called when a the original StreamingMediaAPI sets its visibility setting.  It is
     * likely (and preferred) that implementers of this interface key off of this report
     * to determine whether to start or stop streaming data to this listener.
     *
     * @param visible the new visibility setting.
     * @param time the time of this event.
     */
    public void setVisible(boolean visible, long time);
}
