/*
 * Gathers the app-share diagnostic switches as constants, each fetched once from
 * Debug.getDebugFlag under a key beginning "appShare." when the class is initialized. Code tests a
 * switch with show() before emitting a message. AppShareHistoryCache, for example, checks
 * CACHE_FILL before reporting fill and rollover changes, and CACHE before dumping its statistics.
 * The class keeps no other state, and nothing creates an instance of it.
 */
package com.dormelio.groupware.appshare;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

public class AppShareDebug
{
    /**
     * Field names and their keys do not always match, so the flag is looked up by the quoted
     * string, not by the constant name; here the key is appShare.AOI, while AOI_BUTTONS below uses
     * appShare.AOIButtons.
     */
    public static final DebugFlag AOI                  = Debug.getDebugFlag("appShare.AOI");
    public static final DebugFlag AOI_BUTTONS          = Debug.getDebugFlag("appShare.AOIButtons");
    public static final DebugFlag AOI_DISPLAY          = Debug.getDebugFlag("appShare.AOIDisplay");
    public static final DebugFlag ADORN_CURSOR         = Debug.getDebugFlag("appShare.adornCursor");
    /**
     * The key is plural, appShare.buttons, though the constant name is singular.
     */
    public static final DebugFlag BUTTON               = Debug.getDebugFlag("appShare.buttons");
    /**
     * AppShareHistoryCache shows its toString summary under this switch after every 500th inserted
     * tile, and at the start of purge before the lock is taken.
     */
    public static final DebugFlag CACHE                = Debug.getDebugFlag("appShare.cache");
    /**
     * AppShareHistoryCache logs under this switch when setCapacity makes it full or no longer
     * full, when insert fills it, and when insert wraps head back to slot zero.
     */
    public static final DebugFlag CACHE_FILL           = Debug.getDebugFlag("appShare.cacheFill");
    public static final DebugFlag CLIENT               = Debug.getDebugFlag("appShare.client");
    public static final DebugFlag CLIP                 = Debug.getDebugFlag("appShare.clip");
    public static final DebugFlag CONTROL              = Debug.getDebugFlag("appShare.control");
    public static final DebugFlag CURSOR               = Debug.getDebugFlag("appShare.cursor");
    public static final DebugFlag DEBUG                = Debug.getDebugFlag("appShare.debug");
    /**
     * Looked up as appShare.tileDecode; ENCODE below likewise uses appShare.tileEncode.
     */
    public static final DebugFlag DECODE               = Debug.getDebugFlag("appShare.tileDecode");
    public static final DebugFlag DOCK                 = Debug.getDebugFlag("appShare.dock");
    public static final DebugFlag DUPLICATES           = Debug.getDebugFlag("appShare.duplicates");
    public static final DebugFlag ENCODE               = Debug.getDebugFlag("appShare.tileEncode");
    public static final DebugFlag HOST_WIN             = Debug.getDebugFlag("appShare.hostwin");
    public static final DebugFlag HOST                 = Debug.getDebugFlag("appShare.host");
    /**
     * Looked up as appShare.hostOptions, a key not built from the name HOST_ACTION.
     */
    public static final DebugFlag HOST_ACTION          = Debug.getDebugFlag("appShare.hostOptions");
    public static final DebugFlag HOST_NOTIFY          = Debug.getDebugFlag("appShare.hostNotify");
    public static final DebugFlag KEYS                 = Debug.getDebugFlag("appShare.keys");
    /**
     * Paired with OUT_TILES; the keys are appShare.inboundTiles and appShare.outboundTiles.
     */
    public static final DebugFlag IN_TILES             = Debug.getDebugFlag("appShare.inboundTiles");
    public static final DebugFlag MEMBERSHIP           = Debug.getDebugFlag("appShare.membership");
    public static final DebugFlag NATIVE               = Debug.getDebugFlag("appShare.native");
    public static final DebugFlag NO_COLOR_COMP        = Debug.getDebugFlag("appShare.noColorCompression");
    public static final DebugFlag NO_HOST              = Debug.getDebugFlag("appShare.noHost");
    public static final DebugFlag OUTBOUND             = Debug.getDebugFlag("appShare.outbound");
    public static final DebugFlag OUT_TILES            = Debug.getDebugFlag("appShare.outboundTiles");
    public static final DebugFlag PAUSE                = Debug.getDebugFlag("appShare.pause");
    public static final DebugFlag PRESENT              = Debug.getDebugFlag("appShare.present");
    public static final DebugFlag PREVIEW              = Debug.getDebugFlag("appShare.preview");
    public static final DebugFlag PROPERTIES           = Debug.getDebugFlag("appShare.properties");
    public static final DebugFlag RECORDING            = Debug.getDebugFlag("appShare.recording");
    public static final DebugFlag REASON               = Debug.getDebugFlag("appShare.reason");
    /**
     * REGION_SCALE and REGION_SNAP map to appShare.regionFastScale and appShare.regionShowSnap, so
     * their keys carry words that the constant names drop.
     */
    public static final DebugFlag REGION_SCALE         = Debug.getDebugFlag("appShare.regionFastScale");
    public static final DebugFlag REGION_SNAP          = Debug.getDebugFlag("appShare.regionShowSnap");
    public static final DebugFlag REGION_DRAG          = Debug.getDebugFlag("appShare.regionDrag");
    public static final DebugFlag SCAN                 = Debug.getDebugFlag("appShare.scan");
    public static final DebugFlag SCALE                = Debug.getDebugFlag("appShare.scale");
    public static final DebugFlag SCROLL               = Debug.getDebugFlag("appShare.scroll");
    public static final DebugFlag SHOW_GRID            = Debug.getDebugFlag("appShare.showGrid");
    public static final DebugFlag SIZE                 = Debug.getDebugFlag("appShare.size");
    public static final DebugFlag START                = Debug.getDebugFlag("appShare.start");
    public static final DebugFlag STATE                = Debug.getDebugFlag("appShare.state");
    public static final DebugFlag STATS                = Debug.getDebugFlag("appShare.stats");
    public static final DebugFlag STATUS               = Debug.getDebugFlag("appShare.status");
    public static final DebugFlag SUBSCRIBE            = Debug.getDebugFlag("appShare.subscribe");
    public static final DebugFlag TERMINATION          = Debug.getDebugFlag("appShare.termination");
    public static final DebugFlag THREAD_POOL          = Debug.getDebugFlag("appShare.threadPool");
    public static final DebugFlag TILE_INFO            = Debug.getDebugFlag("appShare.tileInfo");
    public static final DebugFlag UI                   = Debug.getDebugFlag("appShare.ui");
    public static final DebugFlag VERBOSE              = Debug.getDebugFlag("appShare.verbose");
    public static final DebugFlag WATERMARK            = Debug.getDebugFlag("appShare.watermark");
    public static final DebugFlag WINDOW               = Debug.getDebugFlag("appShare.window");

    /**
     * Private, so the class can only hold its static flags; no code in the class calls this
     * constructor.
     */
    private AppShareDebug()
    {
    }
}
