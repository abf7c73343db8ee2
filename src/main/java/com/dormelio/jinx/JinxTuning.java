package com.dormelio.jinx;

import com.dormelio.util.TuningParam;

/**
 * Present a list of tunable parameters for jinx. This manages the valid ranges for the parameters.
 *
 */
public class JinxTuning
{
    /** Constructor hidden. */
    private JinxTuning()
    {
    }

    /**
     * Whether to use async I/O for non-blocking sockets.
     */
    public static TuningParam UseAsyncIO =
        new TuningParam.BoolTuningParam("jinx.UseAsyncIO", false);

    /**
     * Length of the idle I/O queues used by async I/O.
     */
    public static TuningParam AsyncIdleQueueLength =
        new TuningParam.IntTuningParam("jinx.AsyncIdleQueueLength", 256, 64, 1024 * 1024);
    static {
        // Overrides the default for selectors 1 and 3. Both 64 and 4096 lie inside the declared
        // range of 64 to 1048576.
        AsyncIdleQueueLength.setDefault(1, 64);
        AsyncIdleQueueLength.setDefault(3, 1024 * 4);

    }

    /**
     * Number of reader/writer threads to create waiting on idle I/O queues.
     */
    public static TuningParam AsyncIdlePoolSize =
        new TuningParam.IntTuningParam("jinx.AsyncIdlePoolSize", 16, 1, 1024);
    static {
        // Overrides the default for selectors 1 and 3. Both 1 and 64 lie inside the declared range
        // of 1 to 1024.
        AsyncIdlePoolSize   .setDefault(1, 1);
        AsyncIdlePoolSize.setDefault(3, 64);
    }

    /**
     * Default transceiver stack size. This is the actual stack size, not the number of kilobytes.
     */
    public static TuningParam TransceiverStack =
        new TuningParam.IntTuningParam("jinx.TransceiverStack", 90000, 0, 1024 * 1024 * 1);

    /**
     * Maximum number of worker threads to spin up for network I/O.
     */
    public static TuningParam IOSchedulerDispatchPoolSize =
        new TuningParam.IntTuningParam("jinx.IOSchedulerDispatchPoolSize", 32, 2, 1024);
}

/* end of source file */
