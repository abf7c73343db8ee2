package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * This interface describes methods that will allow a streaming media broadcaster
 * to listen for media coming from streaming media providers.  Each streaming
 * media source will identify itself with a name and a type so clients can filter
 * client messages accordingly.  If a source intends to distribute multitrack media
 * (such as the VideoMgrAPI), it can elect to use a channel-type tag to uniquely
 * identify separate channels.
 *
 * It is acceptable for any provider to deliver data during
 * {@link #addStreamingMediaListener(StreamingMediaListener)}
 * or {@link #removeStreamingMediaListener(StreamingMediaListener)} so implementing
 * media listeners should take note of the domain (that is, the concurrency
 * requirements of the method they are operating under.
 *
 * Implementers should be careful to not deploy this immediately in the module they
 * are updating.  This module may be deployed before content generators are set up
 * to take advantage of this and failing to do so may cause two media streams to be
 * sent for the same media selection.
 */
public interface StreamingMediaAPI extends ImpsAPI
{
    /** The media type of an audio-only media feed. */
    public static final int TYPE_AUDIO = 0;
    /** The media type of an text-only media feed. */
    public static final int TYPE_TEXT  = 1;
    /** The media type of an video-only media feed. */
    public static final int TYPE_VIDEO = 2;

    /** The default track name (used if no track name is assigned). */
    public static final String DEFAULT_TRACK = "";

    /**
     * Returns the source name of this media that will be used to register this
     * provider with listeners.  This string must match the Source-Name field in
     * the DeploymentParameters launch file.
     */
    public String getSourceName();

    /**
     * Returns the optional track name assigned to this instance of the given media.
     * This is used in cases where a single streaming media program needs to provide
     * more than one stream of a given media type.
     */
    public String getTrackName();

    /**
     * Returns the type of this media's content
     */
    public int getMediaType();

    /**
     * Returns the containing module's provider name, generally the fully-qualified
     * name of its primary class.
     */
    public String getProvider();

    /**
     * Returns the tier that module C is resident on, expressed as an integer
     * in the range 0..{@link com.dormelio.framework.ClientModule#CLIENT_TIER}.
     *
     *  @see ClientModule#CLIENT_TIER
     */
    public byte getTier();

    /**
     * Registers a StreamingMediaListener to provide streaming media for the provided
     * media type.
     *
     *  @param listener the listener to add.
     */
    public void addStreamingMediaListener(StreamingMediaListener listener);

    /**
     * Unregisters a StreamingMediaListener so it will no longer receive streaming
     * media feeds through this provider.
     *
     *  @param listener the listener to remove.
     */
    public void removeStreamingMediaListener(StreamingMediaListener listener);
}
