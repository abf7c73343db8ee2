package com.dormelio.groupware.video;

import com.dormelio.util.TuningParam;

/**
 * Container for dynamic tuning constants.
 */
public class VideoTuning
{
  // private constructor to prevent instantiation
  private VideoTuning()
  {
  }


  /** Priority of the server video data. */
  public static TuningParam.IntTuningParam serverDataPriority = new TuningParam.IntTuningParam("video.serverPriority", VideoProtocol.PRIORITY + 1, 1,
                                                                                               4);
}
