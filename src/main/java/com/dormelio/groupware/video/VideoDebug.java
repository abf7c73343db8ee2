/*
 * Defines named debug flags for the video subsystem, each looked up from Debug by a dotted key
 * when the class initializes, plus a static helper that computes a bitwise CRC-16 over a byte
 * range.
 */
package com.dormelio.groupware.video;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * A mapping of video subsystem debugging flags.
 */
public class VideoDebug {

  /**
   * Each flag is fetched once, during class initialization, and shared through these constants;
   * all keys start with "video." except GENERAL, which uses the bare "video" key.
   */
  public static final DebugFlag ADJUST_DELTA_FILTER = Debug.getDebugFlag("video.adjustDeltaFilter");
  public static final DebugFlag DELAY_FLOOR_RELEASE = Debug.getDebugFlag("video.delayFloorRelease");
  public static final DebugFlag DELAY_FLOOR_REQUEST = Debug.getDebugFlag("video.delayFloorRequest");
  public static final DebugFlag DENY_FLOOR_REQUEST = Debug.getDebugFlag("video.denyFloorRequest");
  public static final DebugFlag GENERAL = Debug.getDebugFlag("video");
  public static final DebugFlag IGNORE_FLOOR_GRANT = Debug.getDebugFlag("video.ignoreFloorGrant");
  public static final DebugFlag IGNORE_FLOOR_REVOKE = Debug.getDebugFlag("video.ignoreFloorRevoke");
  public static final DebugFlag IGNORE_STATUS_MSGS = Debug.getDebugFlag("video.ignoreStatusMsgs");
  public static final DebugFlag LOG_STATS = Debug.getDebugFlag("video.logStats");
  public static final DebugFlag NATIVE = Debug.getDebugFlag("video.native");
  public static final DebugFlag NO_AVERAGE_FILTER = Debug.getDebugFlag("video.noAverageFilter");
  public static final DebugFlag NO_DEBLOCKING_FILTER = Debug.getDebugFlag("video.noDeblockingFilter");
  public static final DebugFlag NO_DELTA_FILTER = Debug.getDebugFlag("video.noDeltaFilter");
  public static final DebugFlag NO_WINDOW_SEPARATION = Debug.getDebugFlag("video.noWindowSeparation");
  public static final DebugFlag QUALITY = Debug.getDebugFlag("video.quality");
  public static final DebugFlag RAW_PREVIEW = Debug.getDebugFlag("video.rawPreview");
  public static final DebugFlag STATE = Debug.getDebugFlag("video.state");
  public static final DebugFlag STALL_FLOOR_RELEASE = Debug.getDebugFlag("video.stallFloorRelease");
  public static final DebugFlag STALL_FLOOR_REQUEST = Debug.getDebugFlag("video.stallFloorRequest");
  public static final DebugFlag SUPPRESS_FLOOR_RELEASE = Debug.getDebugFlag(
      "video.suppressFloorRelease");
  public static final DebugFlag SUPPRESS_FLOOR_REQUEST = Debug.getDebugFlag(
      "video.suppressFloorRequest");
  public static final DebugFlag TEST_PATTERN = Debug.getDebugFlag("video.testPattern");
  public static final DebugFlag USE_AVERAGE_FILTER = Debug.getDebugFlag("video.useAverageFilter");
  public static final DebugFlag USE_CRC = Debug.getDebugFlag("video.useCRC");
  public static final DebugFlag USE_DELTA_FILTER = Debug.getDebugFlag("video.useDeltaFilter");
  public static final DebugFlag YIELD = Debug.getDebugFlag("video.yield");

  /**
   * The private constructor leaves the class usable only through its static members.
   */
  private VideoDebug() {
  }

  /**
   * Computes the CRC-16 (CCITT polynomial 0x1021, initial value 0xFFFF) of a byte range; the video
   * bean appends it to each message while USE_CRC is on and checks it on receipt.
   *
   * @param buf the bytes
   * @param off the first byte
   * @param len the number of bytes
   * @return the CRC in the low 16 bits
   */
  public static int crc16(byte[] buf, int off, int len) {
    int crc = 0xFFFF;
    // This covers indices off through off+len-1. With len zero, the loop is skipped and the result
    // is 0xFFFF. A range past the array end throws ArrayIndexOutOfBoundsException.
    for (int i = off; i < off + len; i++) {
      // The mask stops sign extension: byte -1 becomes 0xFF, not 0xFFFFFFFF. It is then XORed into
      // the high byte of the 16-bit register.
      crc ^= (buf[i] & 0xFF) << 8;
      // Each pass shifts one bit out of the top. If bit 15 was set, the polynomial is XORed in.
      // For example, from 0xFFFF the first pass gives 0x1FFFE ^ 0x1021, whose low 16 bits are
      // 0xEFDF.
      for (int bit = 0; bit < 8; bit++)
        crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
    }
    // Bits shifted above bit 15 never reach the low 16 bits, so masking them off yields the 16-bit
    // CRC.
    return crc & 0xFFFF;
  }

}
