package com.dormelio.util;

/**
 * The tunable parameters of the util package ("util.Name" for
 * {@link TuningParam#get(String)}).
 */
public class UtilTuning
{
    private UtilTuning()
    {
    }

    /**
     * How objects are pooled: 0 not at all, 1 in chain heads that share one
     * entry pool, 2 in chain heads of their own.
     */
    public static TuningParam ObjectPoolMode =
        new TuningParam.IntTuningParam("util.ObjectPoolMode", 2, 0, 2);

    /** Number of entries of an object pool's chain head. */
    public static TuningParam ObjectPoolSize =
        new TuningParam.IntTuningParam("util.ObjectPoolSize", 1024, 16, 1024 * 1024);

    /** Milliseconds between the scavenge passes of an object pool. */
    public static TuningParam ObjectPoolScavengeInterval =
        new TuningParam.IntTuningParam("util.ObjectPoolScavengeInterval", 60000, 1000, 3600000);
}
