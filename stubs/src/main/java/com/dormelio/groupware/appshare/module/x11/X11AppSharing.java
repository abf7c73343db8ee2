/*
 * Stand-in for the native X11AppSharing library (libX11AppSharing), which is
 * not in the repository: the native methods of X11AppSharingHost hand on to
 * it. It captures the shared region with java.awt.Robot, encodes the changed
 * 16x16 tiles with the project's own AppShareTileAssembler, and calls back the
 * host's fire* methods by name, as the library does through JNI. Remote input
 * goes through the Robot too. The applications and their windows are read
 * from the X server with the xwininfo and xprop tools (x11-utils); where they
 * are missing, no application is listed.
 */
package com.dormelio.groupware.appshare.module.x11;

import com.dormelio.groupware.appshare.AppShareTile;
import com.dormelio.groupware.appshare.AppShareTileAssembler;
import com.dormelio.groupware.appshare.AppShareTileDefn;
import com.dormelio.groupware.appshare.module.ApplicationInformation;
import com.dormelio.util.Debug;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The capture and input side of one X11AppSharingHost.
 */
public class X11AppSharing
{
    /** The version reported for the stand-in: 1.0.0. */
    static final int VERSION = 0x00010000;

    /** Pause between two scans of the shared region, in milliseconds. */
    static final long SCAN_INTERVAL = 150L;

    /** Bits of an X resource id that a client numbers its own resources with. */
    private static int clientMask = 0x001FFFFF;

    /** Per reduction level, the bits kept of each 5-bit colour channel. */
    private static final int[] REDUCE_MASKS = { 0x1F, 0x1F, 0x1E, 0x1C, 0x18 };

    /** One line of "xwininfo -root -children": id, name, class, size and absolute position. */
    private static final Pattern WINDOW_LINE = Pattern.compile(
        "\\s*(0x[0-9a-fA-F]+) (\"((?:[^\"\\\\]|\\\\.)*)\"|\\(has no name\\)):?\\s*(\\(\"([^\"]*)\" \"[^\"]*\"\\))?\\s*"
        + "(\\d+)x(\\d+)[+-]-?\\d+[+-]-?\\d+\\s+\\+(-?\\d+)\\+(-?\\d+)");

    private final X11AppSharingHost host;
    private Robot robot;
    private AppShareTileAssembler assembler;
    private short bkgCol;
    private int reduceMask = 0x1F;

    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean flushRequested;
    private volatile Rectangle resendArea;

    /**
     * Makes the library's side of a host.
     *
     * @param host the host the library calls back
     */
    public X11AppSharing(X11AppSharingHost host)
    {
        this.host = host;
    }

    // ----  Library-wide calls  ----

    /**
     * Stands in for loading the library: sharing needs a display that a
     * Robot can read.
     *
     * @throws UnsatisfiedLinkError without a display
     */
    public static void loadLibrary()
    {
        if (GraphicsEnvironment.isHeadless())
            throw new UnsatisfiedLinkError("X11AppSharing: no display");
    }

    public static int getLibraryVersion()
    {
        return VERSION;
    }

    /**
     * The extension libraries are the native library's own concern; the
     * stand-in needs none.
     */
    public static void initializeLibrary(String[] searchPath)
    {
    }

    public static void setClientMask(int mask)
    {
        clientMask = mask;
    }

    /**
     * @throws IllegalStateException if the display cannot be captured
     */
    public static void checkDisplay()
    {
        try
        {
            new Robot();
        }
        catch (AWTException ex)
        {
            throw new IllegalStateException("X display cannot be captured: " + ex.getMessage());
        }
    }

    // ----  Windows and applications  ----

    /**
     * @return the bounds of the mapped top-level windows, topmost first
     */
    public Rectangle[] getWindowRects()
    {
        List<Rectangle> rects = new ArrayList<Rectangle>();
        for (String[] w : listWindows())
            rects.add(0, bounds(w));
        return rects.toArray(new Rectangle[rects.size()]);
    }

    /**
     * Lists the applications, one per X client, with the titles of their
     * mapped top-level windows.
     *
     * @param prevList the list made before (unused; a new one is made)
     * @param me       the title of this program's frame, which marks it
     * @param frameID  the X window of this program's frame, or 0
     * @return the applications
     */
    public ApplicationInformation[] getAppList(ApplicationInformation[] prevList, String me, int frameID)
    {
        Map<Integer, X11AppInfo> apps = new LinkedHashMap<Integer, X11AppInfo>();
        for (String[] w : listWindows())
        {
            int id = Integer.decode(w[0]).intValue();
            int clientID = id & ~clientMask;
            X11AppInfo app = apps.get(Integer.valueOf(clientID));
            if (app == null)
            {
                boolean isMe = (frameID != 0 && (frameID & ~clientMask) == clientID)
                    || (me != null && me.equals(w[1]));
                app = new X11AppInfo(clientID, isMe, w[0], w[2], execName(w[0]));
                apps.put(Integer.valueOf(clientID), app);
            }
            app.addWindow(w[1] == null ? "" : w[1]);
        }
        return apps.values().toArray(new ApplicationInformation[apps.size()]);
    }

    /**
     * Sets the bounds to the union of the shared applications' windows.
     */
    public void getAppBounds(Object[] appList, Rectangle bounds)
    {
        Rectangle union = null;
        for (Rectangle r : appWindows(appList))
            union = union == null ? new Rectangle(r) : union.union(r);
        bounds.setBounds(union == null ? new Rectangle() : union);
    }

    /**
     * @return the X window of the frame, found by its title, or 0
     */
    public int getFrameID(Frame frame)
    {
        String title = frame.getTitle();
        for (String[] w : listWindows())
        {
            if (title != null && title.equals(w[1]))
                return Integer.decode(w[0]).intValue();
        }
        return 0;
    }

    // ----  Sharing  ----

    public void initialize(short bkgCol, int cacheLen, int colReduceMode)
    {
        this.bkgCol = bkgCol;
        this.reduceMask = REDUCE_MASKS[Math.max(0, Math.min(REDUCE_MASKS.length - 1, colReduceMode))];
        this.assembler = new AppShareTileAssembler(-1, cacheLen);
        try
        {
            robot = new Robot();
        }
        catch (AWTException ex)
        {
            throw new IllegalStateException("X display cannot be captured: " + ex.getMessage());
        }
    }

    public void terminate()
    {
        assembler = null;
    }

    /**
     * Shares a region of the screen; returns once sharing stops.
     */
    public void startRegion(int x, int y, int width, int height)
    {
        scan(new Rectangle(x, y, width, height), null);
    }

    /**
     * Shares the windows of applications; returns once sharing stops.
     */
    public void startApp(Object[] appList, boolean raiseApp)
    {
        Rectangle bounds = new Rectangle();
        getAppBounds(appList, bounds);
        if (raiseApp)
        {
            for (String id : appWindowIds(appList))
                run(new String[] { "xdotool", "windowraise", id });
        }
        scan(bounds, appList);
    }

    public void stop()
    {
        running = false;
    }

    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
        resendArea = new Rectangle(0, 0, 0xFFFF, 0xFFFF);
    }

    public void resend(int x, int y, int width, int height)
    {
        Rectangle r = new Rectangle(x, y, width, height);
        Rectangle prev = resendArea;
        resendArea = prev == null ? r : prev.union(r);
    }

    public void flushCache()
    {
        flushRequested = true;
    }

    // ----  Remote input  ----

    public void movePointer(int x, int y)
    {
        if (robot != null)
            robot.mouseMove(x, y);
    }

    public void setButton(int button, boolean down)
    {
        if (robot == null)
            return;
        int mask = InputEvent.getMaskForButton(button);
        if (down)
            robot.mousePress(mask);
        else
            robot.mouseRelease(mask);
    }

    public void keyInput(int keyCode, char keyChar, boolean down)
    {
        if (robot == null)
            return;
        try
        {
            if (down)
                robot.keyPress(keyCode);
            else
                robot.keyRelease(keyCode);
        }
        catch (IllegalArgumentException ex)
        {
            Debug.message(this, "keyInput", "No key for code " + keyCode + " '" + keyChar + "'");
        }
    }

    public void scrollWheel(int amount)
    {
        if (robot != null)
            robot.mouseWheel(amount);
    }

    // ----  The scan  ----

    /**
     * Captures the area over and over, and sends the tiles that changed (all
     * of them at first, after a flush and where a resend asks) until
     * stopped. For applications, the area follows their windows and what
     * lies outside them is sent as background.
     */
    private void scan(Rectangle area, Object[] appList)
    {
        running = true;
        flushRequested = false;
        resendArea = null;
        Map<Long, short[]> sent = new java.util.HashMap<Long, short[]>();
        Point lastPointer = null;
        long lastAppCheck = 0;
        List<Rectangle> windows = appList == null ? null : appWindows(appList);
        Rectangle shared = new Rectangle(area);
        byte[] buf = new byte[AppShareTileDefn.MAX_ENCODING_SIZE + 16];
        int[] argb = new int[AppShareTile.SIZE * AppShareTile.SIZE];

        while (running)
        {
            if (appList != null && System.currentTimeMillis() - lastAppCheck > 1000L)
            {
                lastAppCheck = System.currentTimeMillis();
                windows = appWindows(appList);
                Rectangle now = new Rectangle();
                for (Rectangle r : windows)
                    now = now.isEmpty() ? new Rectangle(r) : now.union(r);
                if (windows.isEmpty())
                {
                    call("fireShutDown", new Class[] { int.class }, new Object[] { Integer.valueOf(2) });
                    break;
                }
                if (!now.equals(shared))
                {
                    shared = now;
                    call("fireAOIChanged", new Class[] { Rectangle.class }, new Object[] { new Rectangle(shared) });
                }
            }

            if (flushRequested)
            {
                flushRequested = false;
                assembler.flush();
                sent.clear();
            }

            if (!paused)
            {
                Rectangle resend = resendArea;
                resendArea = null;
                Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
                Rectangle grab = shared.intersection(screen);
                if (!grab.isEmpty())
                {
                    BufferedImage img = robot.createScreenCapture(grab);
                    int col0 = shared.x / AppShareTile.SIZE;
                    int row0 = shared.y / AppShareTile.SIZE;
                    int col1 = (shared.x + shared.width - 1) / AppShareTile.SIZE;
                    int row1 = (shared.y + shared.height - 1) / AppShareTile.SIZE;
                    for (int row = row0; row <= row1 && running; row++)
                    {
                        for (int col = col0; col <= col1 && running; col++)
                        {
                            Rectangle tile = new Rectangle(col * AppShareTile.SIZE, row * AppShareTile.SIZE,
                                AppShareTile.SIZE, AppShareTile.SIZE);
                            short[] pixels = tilePixels(img, grab, tile, windows, argb);
                            Long key = Long.valueOf(((long) row << 32) | col);
                            short[] before = sent.get(key);
                            boolean again = resend != null && resend.intersects(tile);
                            if (before != null && !again && Arrays.equals(before, pixels))
                                continue;
                            int len = assembler.encode(defineTile(pixels), row, col, buf, 0, buf.length);
                            if (len <= 0)
                                continue;
                            sent.put(key, pixels);
                            call("fireTilesEncoding",
                                new Class[] { byte[].class, int.class, int.class, int.class, int.class,
                                    int.class, int.class, short[].class },
                                new Object[] { buf, Integer.valueOf(0), Integer.valueOf(len),
                                    Integer.valueOf(tile.x), Integer.valueOf(tile.y),
                                    Integer.valueOf(tile.width), Integer.valueOf(tile.height), pixels });
                        }
                    }
                }

                PointerInfo pointer = MouseInfo.getPointerInfo();
                Point at = pointer == null ? null : pointer.getLocation();
                if (at != null && !at.equals(lastPointer) && at.x >= 0 && at.y >= 0
                    && at.x <= 4095 && at.y <= 4095)
                {
                    lastPointer = at;
                    call("fireCursorMove", new Class[] { int.class, int.class },
                        new Object[] { Integer.valueOf(at.x), Integer.valueOf(at.y) });
                }
            }

            try
            {
                Thread.sleep(SCAN_INTERVAL);
            }
            catch (InterruptedException ex)
            {
                break;
            }
        }
        running = false;
    }

    /**
     * Reads one tile's pixels as reduced 15-bit colours; pixels off the
     * screen or outside the shared windows are background.
     */
    private short[] tilePixels(BufferedImage img, Rectangle grab, Rectangle tile,
        List<Rectangle> windows, int[] argb)
    {
        short[] pixels = new short[AppShareTile.SIZE * AppShareTile.SIZE];
        Arrays.fill(pixels, bkgCol);
        Rectangle in = tile.intersection(grab);
        if (in.isEmpty())
            return pixels;
        img.getRGB(in.x - grab.x, in.y - grab.y, in.width, in.height, argb, 0, in.width);
        for (int y = 0; y < in.height; y++)
        {
            for (int x = 0; x < in.width; x++)
            {
                int px = in.x + x;
                int py = in.y + y;
                if (windows != null && !inside(windows, px, py))
                    continue;
                int c = argb[y * in.width + x];
                int r = ((c >> 19) & 0x1F) & reduceMask;
                int g = ((c >> 11) & 0x1F) & reduceMask;
                int b = ((c >> 3) & 0x1F) & reduceMask;
                pixels[(py - tile.y) * AppShareTile.SIZE + (px - tile.x)] = (short) ((r << 10) | (g << 5) | b);
            }
        }
        return pixels;
    }

    private static boolean inside(List<Rectangle> windows, int x, int y)
    {
        for (Rectangle r : windows)
        {
            if (r.contains(x, y))
                return true;
        }
        return false;
    }

    /**
     * Makes the definition of a tile: one colour, a 1, 2, 4 or 8 bit map
     * over its colour table, or raw pixels where a map would not be
     * smaller, in the forms AppShareTileDecoder reads.
     *
     * @param pixels the tile's 15-bit pixels, row-major
     * @return the tile definition
     */
    static AppShareTileDefn defineTile(short[] pixels)
    {
        List<Short> table = new ArrayList<Short>();
        for (short p : pixels)
        {
            if (!table.contains(Short.valueOf(p)))
            {
                table.add(Short.valueOf(p));
                if (table.size() > 256)
                    break;
            }
        }
        int n = table.size();
        if (n == 1)
            return AppShareTileDefn.getUnicolorTileDefn(pixels[0]);
        if (n > 120)
            return rawTile(pixels);

        int bits = n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8;
        int type = n <= 2 ? AppShareTileDefn.ENCODE_2COLOR_1MAP_TILE
            : n <= 4 ? AppShareTileDefn.ENCODE_4COLOR_1MAP_TILE
            : n <= 16 ? AppShareTileDefn.ENCODE_16COLOR_1MAP_TILE
            : AppShareTileDefn.ENCODE_256COLOR_1MAP_TILE;
        short[] colors = new short[n];
        for (int i = 0; i < n; i++)
            colors[i] = table.get(i).shortValue();
        int perByte = 8 / bits;
        byte[] map = new byte[pixels.length / perByte];
        for (int i = 0; i < pixels.length; i++)
        {
            int index = table.indexOf(Short.valueOf(pixels[i]));
            map[i / perByte] |= (byte) (index << ((i % perByte) * bits));
        }
        return new AppShareTileDefn((byte) type, colors, map);
    }

    private static AppShareTileDefn rawTile(short[] pixels)
    {
        byte[] raw = new byte[pixels.length * 2];
        for (int i = 0; i < pixels.length; i++)
        {
            raw[2 * i] = (byte) ((pixels[i] >> 8) & 0x7F);
            raw[2 * i + 1] = (byte) pixels[i];
        }
        return new AppShareTileDefn((byte) AppShareTileDefn.ENCODE_RAW_OR_DUP_TILE, null, raw);
    }

    /**
     * Calls a method of the host by name, as the native library does.
     */
    private void call(String name, Class[] types, Object[] args)
    {
        try
        {
            Method m = com.dormelio.groupware.appshare.module.AppSharingHost.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(host, args);
        }
        catch (Exception ex)
        {
            Debug.exception(this, name, ex, true);
        }
    }

    // ----  The X server, through xwininfo and xprop  ----

    /**
     * @return the mapped top-level windows, bottom first: id, name, resource name, w, h, x, y
     */
    static List<String[]> listWindows()
    {
        List<String[]> windows = new ArrayList<String[]>();
        for (String line : run(new String[] { "xwininfo", "-root", "-children" }))
        {
            Matcher m = WINDOW_LINE.matcher(line);
            if (!m.lookingAt())
                continue;
            String[] w = { m.group(1), m.group(3), m.group(5), m.group(6), m.group(7), m.group(8), m.group(9) };
            if (w[1] == null || w[2] == null)
                continue;
            if (!String.join("\n", run(new String[] { "xwininfo", "-id", w[0] })).contains("IsViewable"))
                continue;
            windows.add(0, w);
        }
        return windows;
    }

    private static Rectangle bounds(String[] w)
    {
        return new Rectangle(Integer.parseInt(w[5]), Integer.parseInt(w[6]),
            Integer.parseInt(w[3]), Integer.parseInt(w[4]));
    }

    private List<Rectangle> appWindows(Object[] appList)
    {
        List<Rectangle> rects = new ArrayList<Rectangle>();
        List<Integer> clients = clientIDs(appList);
        for (String[] w : listWindows())
        {
            if (clients.contains(Integer.valueOf(Integer.decode(w[0]).intValue() & ~clientMask)))
                rects.add(bounds(w));
        }
        return rects;
    }

    private List<String> appWindowIds(Object[] appList)
    {
        List<String> ids = new ArrayList<String>();
        List<Integer> clients = clientIDs(appList);
        for (String[] w : listWindows())
        {
            if (clients.contains(Integer.valueOf(Integer.decode(w[0]).intValue() & ~clientMask)))
                ids.add(w[0]);
        }
        return ids;
    }

    private static List<Integer> clientIDs(Object[] appList)
    {
        List<Integer> ids = new ArrayList<Integer>();
        for (Object o : appList)
        {
            if (o instanceof X11AppInfo)
                ids.add(Integer.valueOf(((X11AppInfo) o).getClientID()));
        }
        return ids;
    }

    /**
     * @return the program of a window's process (by _NET_WM_PID), or null
     */
    private static String execName(String windowID)
    {
        for (String line : run(new String[] { "xprop", "-id", windowID, "_NET_WM_PID" }))
        {
            int eq = line.indexOf("= ");
            if (eq < 0)
                continue;
            try
            {
                return new File("/proc/" + line.substring(eq + 2).trim() + "/exe").getCanonicalPath();
            }
            catch (Exception ex)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Runs a tool and returns its output lines; none if it cannot be run.
     */
    static List<String> run(String[] command)
    {
        List<String> lines = new ArrayList<String>();
        try
        {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line = in.readLine(); line != null; line = in.readLine())
                lines.add(line);
            p.waitFor();
        }
        catch (Exception ex)
        {
            // The tool is missing: nothing is listed.
        }
        return lines;
    }
}
