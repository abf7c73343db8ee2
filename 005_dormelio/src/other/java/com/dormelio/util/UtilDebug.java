package com.dormelio.util;

/**
 * This class contains various Debug flags for the "com.dormelio.util.*"
 * packages.
 *
 */
public class UtilDebug
{
    /** Trace calls to ResourceLoader.ScreenInfo */
    public static final DebugFlag SCREENS = Debug.getDebugFlag("util.screens");
    /** Enable warnings that catch improper attempts to modify shared resources */
    public static final DebugFlag RESOURCE = Debug.getDebugFlag("util.resource");
    /** Enable AppButton window snapshots */
    public static final DebugFlag APP_SNAP = Debug.getDebugFlag("util.appSnap");
    /** Enable hiding the application for AppButton window snapshots */
    public static final DebugFlag APP_SNAP_HIDE =
            Debug.getDebugFlag("util.appSnap.enableHideApp");
    /** PlatformVersion hackery debugging -- turns on tracing/detailed information */
    public static final DebugFlag VERSION = Debug.getDebugFlag("util.version");
    /** Enable displays about palette loading features */
    public static final DebugFlag PALETTE_LOAD = Debug.getDebugFlag("util.palette.load");
    /** Enable simple mouse patch work around */
    public static final DebugFlag MOUSE_PATCH = Debug.getDebugFlag("util.mousePatch");
    /** Enable ObjectPool messages */
    public static final DebugFlag OBJECT_POOL = Debug.getDebugFlag("util.objectPool");
    /** Enable RepaintContext messages */
    public static final DebugFlag REPAINT_SHOW = Debug.getDebugFlag("util.repaintShowing");
    /** Log repaint's being scheduled on non-event dispatch thread */
    public static final DebugFlag REPAINT_THREAD =
            Debug.getDebugFlag("util.repaintThread", false);

    /**
     * Holds only static flags, which are created when this class is first loaded.
     */
    private UtilDebug()
    {
    }
}
