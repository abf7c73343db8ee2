package com.dormelio.jinx;

import com.dormelio.util.TuningParam;

/***********************************************************************************************************************
 * Uniform access for all of the values used to control Jinx. Convenient static
 * access to otherwise reclusive parameters makes it easier to tune Jinx for
 * speed.
 */
public class JinxTuning
  {
    private JinxTuning()
      {
      }

    /**
     * The logical size in bytes for arrays allocated by the I/O transceiver's
     * main communication stack.
     */
    public static TuningParam TransceiverStack =
      new TuningParam.IntTuningParam( "jinx.TransceiverStack", 128000, 0, 1024 * 1024 );

    /**
     * Whether asynchronous I/O is used.
     */
    public static TuningParam UseAsyncIO =
      new TuningParam.BoolTuningParam( "jinx.UseAsyncIO", false );

    /**
     * The divisor of message size for determining allowed backlog.
     */
    public static TuningParam BundlingSizeFraction =
      new TuningParam.IntTuningParam( "jinx.BundlingSizeFraction", 10, 1, 100 );

    /**
     * The time limit for buffered output.
     */
    public static TuningParam BundlingTimeLimit =
      new TuningParam.IntTuningParam( "jinx.BundlingTimeLimit", 250, 0, 60000 );

    /**
     * The size of the scheduler client dispatch pool
     */
    public static TuningParam IOSchedulerDispatchPoolSize =
      new TuningParam.IntTuningParam( "jinx.IOSchedulerDispatchPoolSize", 32, 2, 1024 );

    /**
     * The maximum number of entries to queue for all available schedulers on a
     * Transceiver.
     */
    public static TuningParam AsyncIdleQueueLength;

    /**
     * The maximum number of schedulers pooled on a Transceiver
     */
    public static TuningParam AsyncIdlePoolSize;

    static
      {
        AsyncIdleQueueLength =
          new TuningParam.IntTuningParam( "jinx.AsyncIdleQueueLength", 256, 64, 1024 * 1024 );
        AsyncIdleQueueLength.setDefault( 1, 64 );
        AsyncIdleQueueLength.setDefault( 3, 4096 );

        AsyncIdlePoolSize =
          new TuningParam.IntTuningParam( "jinx.AsyncIdlePoolSize", 16, 1, 1024 );
        AsyncIdlePoolSize.setDefault( 1, 1 );
        AsyncIdlePoolSize.setDefault( 3, 64 );
      }
  }
