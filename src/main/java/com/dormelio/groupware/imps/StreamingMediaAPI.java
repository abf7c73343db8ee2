package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

/**
 * The StreamingMediaAPI plugin and API enables distribution and display of streaming text, audio,
 * video and images.
 */
public interface StreamingMediaAPI
        extends ImpsAPI {

  /**
   * Media type codes returned by getMediaType; distinct values 0 to 2.
   */
  public static final int TYPE_AUDIO = 0;
  public static final int TYPE_TEXT = 1;
  public static final int TYPE_VIDEO = 2;
  public final static String DEFAULT_TRACK = "";

  public void addStreamingMediaListener(StreamingMediaListener l);

  public int getMediaType();

  public String getProvider();

  public String getSourceName();

  public String getTrackName();

  public byte getTier();

  public void removeStreamingMediaListener(StreamingMediaListener l);

}
