package com.dormelio.groupware.video;

/**
 * Shared arbitrary constants.
 */
public class VideoConstants
{
  /**
   * Set the larger video size to 320x240.
   */
  public static final int FINE_FRAME_WIDTH = 320;
  /**
   * With FINE_FRAME_WIDTH this gives a 4:3 frame of 76,800 pixels. At 8x8 pixels per block that is
   * 40 by 30, or 1200 blocks.
   */
  public static final int FINE_FRAME_HEIGHT = 240;

  /** Default number of filmers we allow to send video. */
  public static final int DEFAULT_MAX_FILMERS = 1;

  /** Default maximum filmers limit. */
  public static final int DEFAULT_MAX_FILMERS_LIMIT = 6;

  /** Factor accounting for Jinx TCP/IP overhead on top of our measurement. */
  public static final double JINX_TCP_IP_OVERHEAD_FACTOR = 1.0566666666666666;

  /** Maximum limit for MAX_FILMERS_LIMIT_PROPERTY. */
  public static final int MAX_FILMERS_LIMIT = 9;

  /** The maximum limit on frame rate. */
  public static final int MAX_FRAME_RATE_LIMIT = 30;

  /** The maximum quality level. */
  public static final int MAX_QUALITY = 5;

  /** Max bytes of data in a single message to send to another client. */
  public static final int MAX_MSG_LEN = 500;
  
  /** The number of quality levels. */
  public static final int NUM_QUALITY_LEVELS = 6;

  /** Broadcast frame count burst size (# of frames). */
  public static final int SEND_BURST_FRAME_LIM = 4;

  /** Broadcast frame rate burst time length (ms). */
  public static final int SEND_BURST_MILLIS = 750;

  /** Flag indicating if CRC's are used/expected. */
  public static final boolean USE_CRC = true;

  /** The factor for automatically allocating a portion of the total bandwidth to video. */
  public static final double VIDEO_BANDWIDTH_SHARE_FACTOR = 0.75;
}
