package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.awt.Image;

/**
 * This interface describes methods that will allow a streaming media feed to
 * offer streaming media from different clients.
 *
 * An item seeking to become a streaming data source using this interface should
 * register as a controller using {@link com.dormelio.groupware.video.VideoMgrAPI}
 * using the name of the feed.
 *
 * Data will be distributed to implementers of this interface according to the
 * granularity specified by streaming data sources' implementation of
 * {@link StreamingMediaAPI}.
 */

public interface StreamingDataAPI extends ImpsAPI
{
    /**
     * Updates the image to be sent to the clients on the next cycle.  The object
     * passed by this method must be non-null and should not have either a width or
     * a height of 0.
     *
     * Streaming feeds should cache the component passed to this method for the next
     * streaming cycle.  It should call <code>component.paintUnscaled()</code> at the
     * time it is ready to stream, shortly after it has received an
     * <code>imageUpdated(boolean)</code> call.
     *
     * This method may choose not to act (and return false) if either its visibility
     * flag is set to <code>false</code> or if <code>canAcceptData()</code> returns
     * false.
     *
     * @param component the component to be at stream time.
     * @return whether or not the image was used.
     */

    public boolean updateImage(ScalableComponent component);

    /**
     * Updates the image to be sent to the clients on the next cycle.  The image as
     * passed by this method must be non-null and should not have either a width or
     * a height of 0.
     *
     * This method may choose not to act (and return false) if either its visibility
     * flag is set to <code>false</code> or if <code>canAcceptData()</code> returns
     * false.
     *
     * @param image the image to be sent.
     * @return whether or not the image was used.
     */

    public boolean updateImage(Image image);

    /**
     * Updates the text to be sent to clients on the next cycle.  It is valid for the
     * text passed by this method to be <code>null</code> meaning that there should be
     * no text to send.
     *
     * This method may choose not to act (and return false) if either its visibility
     * flag is set to <code>false</code> or if <code>canAcceptData()</code> returns
     * false.
     *
     * @param text the text to be sent.
     * @return whether or not the text was used.
     */

    public boolean updateText(String text);

    /**
     * Updates the audio to be sent to the clients on the next cycle.  This method
     * will reject (return false) any data not in the same format as the original
     * call (presumed to mean that the source has shifted its data somehow).  It
     * should also reject data that causes the buffer to grow too large for the given
     * stream.
     *
     * This method may choose not to act (and return false) if either its visibility
     * flag is set to <code>false</code> or if <code>canAcceptData()</code> returns
     * false.
     *
     * @param audio the audio samples to be sent.
     * @param streamID the ID of the stream the samples belong to.
     * @param sampleRate the sample rate in Hz.
     * @return whether or not the audio was used.
     */

    public boolean updateWavAudio(short[] audio, int streamID, int sampleRate);

    /**
     * Set the visibility status of this client.  This allows clients to set themselves
     * invisible to avoid unnecessary broadcasts.
     */

    public void setVisible(boolean visible);

    /**
     * Returns the visibility of this streaming client.
     */

    public boolean isVisible();

    /**
     * Set whether this streaming client accepts data updates.  This is usually set to
     * true and is consulted by the AV system to determine whether a source is errored
     * and eligible for shutdown/restart.  A setting of false may signal the need for
     * resource freeing.
     */

    public void setAccepting(boolean accept);

    /**
     * Returns whether this streaming client is capable of accepting data.  Data will
     * only ever be passed to source clients that return true.
     */

    public boolean canAcceptData();

    /**
     * Sets whether the name of this feed.  This should match the feed's tag.
     */

    public void setSourceName(String sourceName);

    /**
     * Returns the source name of this feed.  This should match the feed's tag.
     */

    public String getSourceName();

    /**
     * Sets the channel name of this feed.  This should match the feed's channel.
     */

    public void setTrackName(String channelName);

    /**
     * Returns the channel name of this feed.  This should match the feed's channel.
     */

    public String getTrackName();

    /**
     * Sets the description of this feed.  Note that this is the User ID for video
     * feeds currently generated out of this system.
     */

    public void setDescription(String description);

    /**
     * Returns the description of this feed.
     */

    public String getDescription();

    /**
     * Allows a streammed media source to signal a reason that it can not accept data.
     *
     * @param error the error that caused the source to become errored.
     */

    public void noteError(Throwable error);
}
