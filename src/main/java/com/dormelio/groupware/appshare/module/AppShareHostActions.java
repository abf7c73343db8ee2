/*
 * Moves and restores a shared host's main window according to a bit set of actions read from
 * preferences, and keeps the settings that drive it. apply reads the action bits and layout name
 * for a configuration and records the frame's bounds, frame state and layout in a SavedState. It
 * then either switches to the auxiliary controller, or applies a layout and moves the frame to
 * another screen, to remembered bounds or against a desktop edge. revert undoes that SavedState at
 * most once: it copies the frame's bounds into prevBounds, restores layout, frame state and
 * bounds, and raises the frame. prevBounds is the only instance state, shared by both paths and
 * persisted by savePreferences and loadPreferences, while the static helpers pack, test and store
 * the action bits, layout name and a 0..4 quality under keys built from the configuration name.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.imps.AuxiliaryControllerAPI;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.imps.Imps;
import com.dormelio.util.Debug;
import com.dormelio.util.Preferences;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * Utility class that implements various host behavior actions.
 */
public class AppShareHostActions {
    /**
     * Action bits packed into one int: the low four place the frame against desktop edges, and the
     * higher ones choose screens, layouts and other host behaviour. Preference values store them
     * as hexadecimal.
     */
    private static final int ACTION_NONE = 0x000;
    private static final int ACTION_TOP = 0x001;
    private static final int ACTION_BOTTOM = 0x002;
    private static final int ACTION_LEFT = 0x004;
    private static final int ACTION_RIGHT = 0x008;
    private static final int ACTION_SCREEN = 0x010;
    private static final int ACTION_PREV = 0x020;
    private static final int ACTION_AUXCON = 0x100;
    private static final int ACTION_LAYOUT = 0x200;
    private static final int ACTION_RAISE = 0x400;
    private static final int ACTION_NOTIFY = 0x800;

    /**
     * Set by apply when the frame's current bounds differ from the recorded ones. As the sign bit
     * it makes the int negative.
     */
    private static final int ACTION_MOVE_BACK = 0x80000000;
    private static final int ACTION_POS_MASK = ACTION_TOP | ACTION_BOTTOM | ACTION_LEFT | ACTION_RIGHT;
    private static final int ACTION_MOVE_MASK = ACTION_POS_MASK | ACTION_SCREEN | ACTION_PREV;
    /**
     * isRestoreBoundsActionEnabled tests this mask: any move bit or MOVE_BACK means revert should
     * put the recorded bounds back.
     */
    private static final int ACTION_RESTORE_BOUNDS_MASK = ACTION_MOVE_BACK | ACTION_MOVE_MASK;

    /**
     * getDefaultActions and getDefaultLayout scan these in order, and the first entry whose layout
     * is null or valid for the found LayoutAPI wins. The last entry, with a null layout, therefore
     * matches whenever a LayoutAPI exists.
     */
    private static final DefaultValue[] DEFAULT_VALUES =
    {
        new DefaultValue(ACTION_LAYOUT | ACTION_RAISE | ACTION_NOTIFY, "dockLeft"),
        new DefaultValue(ACTION_LAYOUT | ACTION_LEFT | ACTION_TOP | ACTION_RAISE | ACTION_NOTIFY, "min"),
        new DefaultValue(ACTION_RAISE | ACTION_NOTIFY, null)
    };

    /**
     * Preference keys are confname + ".hostActions" + one of the suffixes, e.g.
     * "conf.hostActions.action".
     */
    private static final String HOST_ACTIONS_PREFIX = ".hostActions";
    private static final String ACTION_PREF = ".action";
    private static final String LAYOUT_PREF = ".layout";
    private static final String PREV_BOUNDS_PREF = ".prevBounds";

    /**
     * Bounds the main frame had when revert last ran; the ACTION_PREV path of apply moves back to
     * them. An empty rectangle means none is known.
     */
    private Rectangle prevBounds = new Rectangle();

    /**
     * Class objects looked up by classForName on first use and then reused.
     */
    static Class layoutApiClass;
    static Class auxiliaryControllerApiClass;

    /**
     * Builds a debug description in which each enabled bit adds a label, joined by "+" in fixed
     * order. E.g. ACTION_LEFT|ACTION_TOP|ACTION_RAISE gives "Up+Left+RaiseApps". The Prev label
     * shows this instance's prevBounds, not a value passed in.
     */
    public String toString(int actions, String layout)
    {
        StringBuffer buffer = new StringBuffer(256);

        // "None" is written only when no bit is set, so it never shares the buffer with other
        // labels.
        if (actions == ACTION_NONE)
            buffer.append("None");
        if (isTopActionEnabled(actions))
            buffer.append(((buffer.length() > 0) ? "+" : "") + "Up");
        if (isBottomActionEnabled(actions))
            buffer.append(((buffer.length() > 0) ? "+" : "") + "Down");
        if (isLeftActionEnabled(actions))
            buffer.append(((buffer.length() > 0) ? "+" : "") + "Left");
        if (isRightActionEnabled(actions))
            buffer.append(((buffer.length() > 0) ? "+" : "") + "Right");
        if (isAlternateActionEnabled(actions))
            buffer.append(((buffer.length() > 0) ? "+" : "") + "AltScreen");
        if (isPreviousActionEnabled(actions))
            buffer.append(((buffer.length() > 0) ? "+" : "") + "Prev=" + prevBounds);
        if (isMiniActionEnabled(actions))
            buffer.append(((buffer.length() > 0) ? "+" : "") + "Mini-controller");
        if (isLayoutActionEnabled(actions))
            buffer.append(((buffer.length() > 0) ? "+" : "") + "Layout(" + layout + ")");
        if (isRaiseActionEnabled(actions))
            buffer.append(((buffer.length() > 0) ? "+" : "") + "RaiseApps");
        if (isNotifyActionEnabled(actions))
            buffer.append(((buffer.length() > 0) ? "+" : "") + "Notify");

        return (getClass() + "#" + hashCode() + " actions=" + buffer.toString());
    }

    /**
     * Applies the configured actions to frame top and returns a SavedState for revert. Its actions
     * field holds only the bits that were actually carried out, plus ACTION_MOVE_BACK, so revert
     * undoes only what happened.
     */
    public Object apply(Frame top, String confname, Preferences prefs)
    {
        int actions = AppShareHostActions.getActions(confname, prefs);
        String layout = AppShareHostActions.getLayout(confname, prefs);
        if (AppShareDebug.HOST_ACTION.show())
            Debug.message(this, "apply", "Applying actions: " + toString(actions, layout));

        // Records the frame's bounds and frame state before anything changes; the current layout
        // is added next, also before any action runs.
        SavedState savedState = new SavedState(ACTION_NONE, top);

        // Imps.findBest looks up an implementation of LayoutAPI; when it returns null every layout
        // step below is skipped.
        LayoutAPI layoutAPI =
            (LayoutAPI)Imps.findBest(((layoutApiClass != null) ? layoutApiClass
                                      : (layoutApiClass = classForName("com.dormelio.groupware.imps.LayoutAPI"))));
        if (layoutAPI != null)
            savedState.layout = layoutAPI.getCurrentLayout();

        // With no actions configured the state still carries the original layout, and revert will
        // only clear it.
        if (actions == ACTION_NONE)
            return savedState;

        // Desktop area with insets removed, e.g. bounds 0,0 1920x1080 with a 40-pixel bottom inset
        // gives 0,0 1920x1040. Edge placement uses this, while screens lists the separate screen
        // rectangles.
        Rectangle dtBounds = new Rectangle();
        Insets dtInsets = new Insets(0, 0, 0, 0);
        Rectangle[] screens = Compatibility.getScreenBounds(dtBounds, dtInsets);
        dtBounds.x += dtInsets.left;
        dtBounds.y += dtInsets.top;
        dtBounds.width -= (dtInsets.left + dtInsets.right);
        dtBounds.height -= (dtInsets.top + dtInsets.bottom);
        if (AppShareDebug.HOST_ACTION.show())
            Debug.message(this, "apply",
                          "Desktop:  bounds(inset)=" + dtBounds + " insets=" + dtInsets);

        // The mini-controller takes precedence: once it is shown no layout or move action runs,
        // and revert only switches back to the primary controller.
        if (isMiniActionEnabled(actions))
        {
            // The bit is recorded before the lookup, so revert still tries showPrimary even if no
            // controller was found here.
            savedState.actions = setMiniActionEnabled(savedState.actions, true);
            if (AppShareDebug.HOST_ACTION.show())
                Debug.message(this, "apply", "Switching to mini-controller.");
            AuxiliaryControllerAPI auxiliaryControllerAPI =
                (AuxiliaryControllerAPI)Imps.findBest(((auxiliaryControllerApiClass != null) ? auxiliaryControllerApiClass
                                                       : (auxiliaryControllerApiClass = classForName("com.dormelio.groupware.imps.AuxiliaryControllerAPI"))));
            if (auxiliaryControllerAPI != null)
                auxiliaryControllerAPI.showAuxiliary();

            return savedState;
        }

        // A layout is applied only when a LayoutAPI exists, the layout bit is set and the name is
        // non-null and valid. The bit is recorded even when that layout is already current, so
        // revert still checks it.
        if ((layoutAPI != null) && isLayoutActionEnabled(actions) && (layout != null))
        {
            if (layoutAPI.isLayoutValid(layout))
            {
                savedState.actions = setLayoutActionEnabled(savedState.actions, true);
                // An already-current layout is not applied again.
                if (!layout.equals(savedState.layout))
                {
                    if (AppShareDebug.HOST_ACTION.show())
                        Debug.message(this, "apply", "Changing layout: " + savedState.layout + " => " + layout);
                    layoutAPI.applyLayout(layout);
                }
            }
            else
            {
                if (AppShareDebug.HOST_ACTION.show())
                    Debug.message(this, "apply", "Invalid layout '" + layout + "'.");
            }
        }

        // Read after any layout change, so the lock reflects the layout now in force; a locked
        // position skips every move.
        boolean immobile = false;
        if (layoutAPI != null)
            immobile = layoutAPI.isPositionLocked(layoutAPI.getCurrentLayout());

        // Working copy of the bounds, edited by the placement code before setBounds applies it.
        Rectangle r = new Rectangle(top.getBounds());

        // The bounds may already differ from the recorded ones because applying the layout moved
        // or resized the frame; the flag lets revert restore them even if no move follows.
        if (!r.equals(savedState.bounds))
            savedState.actions = setMoveBackActionEnabled(savedState.actions, true);

        // Only one kind of move runs, checked in this order: alternate screen, previous bounds,
        // then edge placement.
        if (!immobile)
        {
            // With more than one screen, the alternate-screen move happens only while the frame
            // overlaps screen 0; otherwise nothing moves and the later branches are not tried.
            if (isAlternateActionEnabled(actions) && (screens.length > 1))
            {
                if (r.intersects(screens[0]))
                {
                    // Excluding screen 0, picks the screen with the largest overlap, else the
                    // nearest; an index out of range falls back to screen 1. E.g. with three
                    // screens and the frame only on screen 0, nothing else overlaps, so the nearer
                    // of screens 1 and 2 is chosen.
                    int scrnNo = findClosestScreen(r, screens, 0);
                    if ((scrnNo <= 0) || (scrnNo >= screens.length))
                        scrnNo = 1;
                    placeWinOnScreen(r, screens[scrnNo]);
                    if (AppShareDebug.HOST_ACTION.show())
                    {
                        Debug.message(this, "apply", "Positioning frame " + top.getTitle() +
                                      " to screen " + scrnNo + " @ " + screens[scrnNo].x + "," + screens[scrnNo].y +
                                      ": " + r.x + "," + r.y + " " + r.width + "x" + r.height);
                    }
                    top.setBounds(r);
                    savedState.actions = setAlternateActionEnabled(savedState.actions, true);
                }
            }
            else
            if (isPreviousActionEnabled(actions))
            {
                // An empty prevBounds, as when loadPreferences found no setting, leaves the frame
                // where it is.
                if (!prevBounds.isEmpty())
                {
                    // The remembered bounds are used only if they still overlap one of the listed
                    // screens, e.g. not when the screen they were on is no longer listed.
                    int scrnNo = findClosestScreen(prevBounds, screens, -1);
                    if (prevBounds.intersects(screens[scrnNo]))
                    {
                        if (AppShareDebug.HOST_ACTION.show())
                        {
                            Debug.message(this, "apply", "Positioning frame " + top.getTitle() +
                                          " to previous location: " + prevBounds.x + "," + prevBounds.y +
                                          " " + prevBounds.width + "x" + prevBounds.height);
                        }
                        top.setBounds(prevBounds);
                        savedState.actions = setPreviousActionEnabled(savedState.actions, true);
                    }
                }
            }
            else if (isPositionActionEnabled(actions))
            {
                // Horizontal and vertical edges are set independently with a 4-pixel margin inside
                // the inset desktop; left wins over right and top over bottom. E.g. desktop x 0,
                // width 1920 and frame width 800 with ACTION_RIGHT gives x = 1920 - 800 - 4 =
                // 1116.
                if (isLeftActionEnabled(actions))
                {
                    r.x = dtBounds.x + 4;
                    savedState.actions = setLeftActionEnabled(savedState.actions, true);
                }
                else if (isRightActionEnabled(actions))
                {
                    r.x = dtBounds.x + dtBounds.width - r.width - 4;
                    savedState.actions = setRightActionEnabled(savedState.actions, true);
                }
                if (isTopActionEnabled(actions))
                {
                    r.y = dtBounds.y + 4;
                    savedState.actions = setTopActionEnabled(savedState.actions, true);
                }
                else if (isBottomActionEnabled(actions))
                {
                    r.y = dtBounds.y + dtBounds.height - r.height - 4;
                    savedState.actions = setBottomActionEnabled(savedState.actions, true);
                }

                // The desktop rectangle can span several screens, so the edge position is then
                // checked against the single screen the frame overlaps most.
                int scrnNo = 0;
                if (screens.length > 1)
                {
                    scrnNo = findClosestScreen(r, screens, -1);
                }
                // The intersection equals r only when r lies wholly inside that screen; otherwise
                // placeWinOnScreen shrinks and shifts it.
                if (!r.intersection(screens[scrnNo]).equals(r))
                    placeWinOnScreen(r, screens[scrnNo]);

                if (AppShareDebug.HOST_ACTION.show())
                {
                    Debug.message(this, "apply", "Positioning frame " + top.getTitle() +
                                  " to screen " + scrnNo + " @ " + screens[scrnNo].x + "," + screens[scrnNo].y +
                                  ": " + r.x + "," + r.y + " " + r.width + "x" + r.height);
                }
                top.setBounds(r);
            }
        }
        return savedState;
    }

    /**
     * Changes win in place so it fits scrn: a frame too big is shrunk to the screen size less 16
     * pixels in width or 24 in height, then shifted so both corners lie inside. E.g. win 100,50
     * 2000x600 on scrn 0,0 1920x1080: width becomes 1904, then x is pulled back to 1920 - 1904 =
     * 16.
     */
    private static void placeWinOnScreen(Rectangle win, Rectangle scrn)
    {
        if (win.width > scrn.width)
            win.width = scrn.width - 16;
        if (win.height > scrn.height)
            win.height = scrn.height - 24;
        if (win.x < scrn.x)
            win.x = scrn.x;
        if (win.y < scrn.y)
            win.y = scrn.y;
        if (win.x + win.width > scrn.x + scrn.width)
            win.x = scrn.x + scrn.width - win.width;
        if (win.y + win.height > scrn.y + scrn.height)
            win.y = scrn.y + scrn.height - win.height;
    }

    /**
     * Squared gap between two rectangles using inclusive pixel edges: 0 when they intersect,
     * otherwise dx and dy are signed distances between the nearest edges. E.g. r1 0,0 10x10 and r2
     * 20,0 10x10: dx = 9 - 20 = -11, dy = 0, result 121.
     */
    private static int rectDist2(Rectangle r1, Rectangle r2)
    {
        if (r1.intersects(r2))
            return 0;

        int dx = 0;
        int dy = 0;
        if (r1.x + r1.width - 1 < r2.x)
        {
            dx = r1.x + r1.width - 1 - r2.x;
            if (r1.y + r1.height - 1 < r2.y)
            {
                dy = (r1.y + r1.height - 1) - r2.y;
            }
            else
            if (r1.y > r2.y + r2.height - 1)
            {
                dy = r1.y - (r2.y + r2.height - 1);
            }
            else dy = 0;
        }
        else if (r1.x > r2.x + r2.width - 1)
        {
            dx = r1.x - (r2.x + r2.width - 1);
            if (r1.y + r1.height - 1 < r2.y)
            {
                dy = (r1.y + r1.height - 1) - r2.y;
            }
            else
            if (r1.y > r2.y + r2.height - 1)
            {
                dy = r1.y - (r2.y + r2.height - 1);
            }
            else dy = 0;
        }
        else
        {
            dx = 0;
            if (r1.y + r1.height - 1 < r2.y)
            {
                dy = (r1.y + r1.height - 1) - r2.y;
            }
            else
            if (r1.y > r2.y + r2.height - 1)
            {
                dy = r1.y - (r2.y + r2.height - 1);
            }
            else dy = 0;
        }
        return dx * dx + dy * dy;
    }

    /**
     * Returns the index of the screen with the largest overlap with r, skipping index exclude (-1
     * skips none). When nothing overlaps it falls back to the smallest rectDist2. It stays -1 when
     * no index is considered, e.g. for an empty array.
     */
    private int findClosestScreen(Rectangle r, Rectangle[] scrns, int exclude)
    {
        int scrnNo = -1;
        int area = 0;
        for (int ix = 0; ix < scrns.length; ix++)
        {
            if (ix != exclude)
            {
                Rectangle overlap = r.intersection(scrns[ix]);
                if (!overlap.isEmpty())
                {
                    // Overlap area is width times height; the strict greater-than keeps the first
                    // screen seen when two tie.
                    int curArea = overlap.width * overlap.height;
                    if (curArea > area)
                    {
                        area = curArea;
                        scrnNo = ix;
                    }
                }
            }
        }
        if (scrnNo < 0)
        {
            // No intersection area was found, so find the closest screen.
            int d2 = Integer.MAX_VALUE;
            for (int ix = 0; ix < scrns.length; ix++)
            {
                if (ix != exclude)
                {
                    int curDist = rectDist2(r, scrns[ix]);
                    if (curDist < d2)
                    {
                        scrnNo = ix;
                        d2 = curDist;
                    }
                }
            }
        }
        return scrnNo;
    }

    private boolean intersectsAnyScreen(Rectangle r, Rectangle[] scrns, int exclude, int minSize)
    {
        for (int ix = 0; ix < scrns.length; ix++)
        {
            if (ix != exclude)
            {
                Rectangle overlap = r.intersection(scrns[ix]);
                if ((overlap.width >= minSize) && (overlap.height >= minSize))
                    return true;
            }
        }
        return false;
    }

    /**
     * Undoes what apply recorded; null or any object that is not a SavedState is ignored. The
     * reverted flag is tested and set under the state's own lock, so a second call on the same
     * state, even from another thread, returns at once.
     */
    public void revert(Object state)
    {
        if (state == null)
            return;
        if (!(state instanceof SavedState))
            return;
        SavedState savedState = (SavedState)state;

        Debug.lockEnter(this, "revert", null, savedState);
        try
        {
            synchronized (savedState)
            {
                if (savedState.reverted)
                    return;
                savedState.reverted = true;
            }
        }
        finally
        {
            Debug.lockLeave(this, "revert", null, savedState);
        }

        if (AppShareDebug.HOST_ACTION.show())
            Debug.message(this, "revert", savedState.toString());

        // clear drops the frame and bounds, so the state cannot be used again afterwards.
        if (savedState.actions == ACTION_NONE)
        {
            savedState.clear();
            return;
        }

        // Mirrors apply: the mini-controller path changed nothing else, so only the primary
        // controller is shown again.
        if (isMiniActionEnabled(savedState.actions))
        {
            if (AppShareDebug.HOST_ACTION.show())
                Debug.message(this, "revert", "Switching back to primary.");

            AuxiliaryControllerAPI auxiliaryControllerAPI =
                (AuxiliaryControllerAPI)Imps.findBest(((auxiliaryControllerApiClass != null) ? auxiliaryControllerApiClass
                                                       : (auxiliaryControllerApiClass = classForName("com.dormelio.groupware.imps.AuxiliaryControllerAPI"))));

            if (auxiliaryControllerAPI != null)
                auxiliaryControllerAPI.showPrimary();

            savedState.clear();
            return;
        }

        // The frame's bounds at the moment of reverting become prevBounds, the place an
        // ACTION_PREV apply moves back to next time.
        prevBounds.setBounds(savedState.main.getBounds());

        LayoutAPI layoutAPI =
            (LayoutAPI)Imps.findBest(((layoutApiClass != null) ? layoutApiClass
                                      : (layoutApiClass = classForName("com.dormelio.groupware.imps.LayoutAPI"))));
        // The saved layout is restored only if apply recorded the layout bit and the name is still
        // valid.
        if ((layoutAPI != null) &&
            isLayoutActionEnabled(savedState.actions) &&
            (savedState.layout != null) &&
            layoutAPI.isLayoutValid(savedState.layout))
        {
            String current = layoutAPI.getCurrentLayout();
            if (!current.equals(savedState.layout))
            {
                if (AppShareDebug.HOST_ACTION.show())
                    Debug.message(this, "revert", "Restoring layout: " + savedState.layout);
                layoutAPI.applyLayout(savedState.layout);
            }
        }

        // Frame state, such as maximized, is restored before the bounds; the updated value then
        // decides whether the bounds are set.
        int curFrameState = Compatibility.getFrameState(savedState.main);
        if (curFrameState != savedState.frameState)
        {
            if (AppShareDebug.HOST_ACTION.show())
                Debug.message(this, "revert", "Restoring main window state: " + savedState.frameState);
            Compatibility.setFrameState(savedState.main, savedState.frameState);
            curFrameState = savedState.frameState;
        }

        // Bounds are restored only when some move happened or MOVE_BACK was recorded, and are
        // skipped while the frame is maximized in both directions.
        if (isRestoreBoundsActionEnabled(savedState.actions) &&
            ((curFrameState & Compatibility.FRAME_MAXIMIZED_BOTH_STATE) == 0))
        {
            // If the layout now differs from the saved one, only the position is restored and the
            // frame keeps its current size.
            if (layoutAPI != null)
                if (!layoutAPI.getCurrentLayout().equals(savedState.layout))
                {
                    // Layout has changed, so keep the main window's current size.
                    if (AppShareDebug.HOST_ACTION.show())
                        Debug.message(this, "revert",
                                      "not restoring main window size, layout changed: " +
                                      layoutAPI.getCurrentLayout() + " expecting " +
                                      savedState.layout);

                    // Set the width/height to be the current w/h.
                    Dimension dim = savedState.main.getSize();
                    savedState.bounds.width = dim.width;
                    savedState.bounds.height = dim.height;
                }

            // Make sure we don't position the window off-screen
            Rectangle dtBounds = new Rectangle();
            Insets dtInsets = new Insets(0, 0, 0, 0);
            Compatibility.getScreenBounds(dtBounds, dtInsets);
            dtBounds.x += dtInsets.left;
            dtBounds.y += dtInsets.top;
            dtBounds.width -= (dtInsets.left + dtInsets.right);
            dtBounds.height -= (dtInsets.top + dtInsets.bottom);
            // Clamps to the inset desktop as a whole rather than to one screen, with the same
            // shrink margins as apply uses.
            placeWinOnScreen(savedState.bounds, dtBounds);

            savedState.main.setBounds(savedState.bounds);

            if (AppShareDebug.HOST_ACTION.show())
                Debug.message(this, "revert", "Restoring main window bounds: " + savedState.bounds);
        }

        if (AppShareDebug.HOST_ACTION.show())
            Debug.message(this, "revert", "Raising main window: " + savedState.main.getTitle());
        // Every revert that reaches here raises the frame, even when nothing was moved.
        savedState.main.toFront();

        savedState.clear();
    }

    /**
     * Stores only prevBounds; action bits and layout are stored through setActions and setLayout.
     */
    public void savePreferences(String confname, Preferences disk)
    {
        disk.setSetting(confname + HOST_ACTIONS_PREFIX + PREV_BOUNDS_PREF, prevBounds);
    }

    /**
     * A missing setting gives an empty 0,0 0x0 rectangle, which turns off the previous-bounds move
     * until the next revert.
     */
    public void loadPreferences(String confname, Preferences disk)
    {
        prevBounds = disk.getRectangleSetting(confname + HOST_ACTIONS_PREFIX + PREV_BOUNDS_PREF,
                                              new Rectangle(0, 0, 0, 0));
    }

    /**
     * Returns the default host actions, depending on the imps layout api's available.
     */
    static int getDefaultActions()
    {
        LayoutAPI layoutAPI =
            (LayoutAPI)Imps.findBest(((layoutApiClass != null) ? layoutApiClass
                                      : (layoutApiClass = classForName("com.dormelio.groupware.imps.LayoutAPI"))));
        // Without a LayoutAPI no action is a default, so apply returns early.
        if (layoutAPI != null)
        {
            for (int ix = 0; ix < DEFAULT_VALUES.length; ix++)
            {
                if ((DEFAULT_VALUES[ix].layout == null) ||
                    layoutAPI.isLayoutValid(DEFAULT_VALUES[ix].layout))
                {
                    return DEFAULT_VALUES[ix].actions;
                }
            }
        }
        return ACTION_NONE;
    }

    /**
     * Returns the default layout name, depending on the imps layout api's available.
     */
    static String getDefaultLayout()
    {
        // Uses the same scan as getDefaultActions, so both defaults come from the same entry; null
        // without a LayoutAPI or when the last entry matches.
        LayoutAPI layoutAPI =
            (LayoutAPI)Imps.findBest(((layoutApiClass != null) ? layoutApiClass
                                      : (layoutApiClass = classForName("com.dormelio.groupware.imps.LayoutAPI"))));
        if (layoutAPI != null)
        {
            for (int ix = 0; ix < DEFAULT_VALUES.length; ix++)
            {
                if ((DEFAULT_VALUES[ix].layout == null) ||
                    layoutAPI.isLayoutValid(DEFAULT_VALUES[ix].layout))
                {
                    return DEFAULT_VALUES[ix].layout;
                }
            }
        }
        return null;
    }


    /**
     * Returns the default color transmission quality.
     *
     * @return  transmission quality, 0..4.
     */
    static int getDefaultQuality()
    {
        // The middle of the 0..4 range that getQuality and setQuality clamp to.
        return (2);
    }

    /** Parse a host actions property string */
    private static int parseActions(String value)
    {
        try
        {
            // Values are hexadecimal, as formatActions writes them; e.g. "e00" parses to
            // ACTION_LAYOUT|ACTION_RAISE|ACTION_NOTIFY. Text that does not parse falls back to the
            // defaults.
            return Integer.parseInt(value.trim(), 16);
        }
        catch (NumberFormatException ex)
        {
            return getDefaultActions();
        }
    }

    /** Format a host actions property string */
    private static String formatActions(int actions)
    {
        // Lower-case hex without leading zeros, e.g. ACTION_LAYOUT|ACTION_LEFT|ACTION_TOP (0x205)
        // becomes "205", the form parseActions reads back.
        return (Integer.toHexString(actions));
    }

    /** Set a bitwise flag */
    private static int setActionEnabled(int actions, int flag, boolean enable)
    {
        // Returns the new value; callers must store it, as the int passed in is not changed.
        int acts = actions;
        if (enable)
            acts |= flag;
        else
            acts &= ~flag;
        return acts;
    }

    /** Get a bitwise flag */
    private static boolean isActionEnabled(int actions, int flag)
    {
        // With a mask of several bits this is true when any one of them is set, which the mask
        // tests below rely on.
        return ((actions & flag) != ACTION_NONE);
    }

    /** Set the notify action    */
    static int setNotifyActionEnabled(int actions, boolean enable)
    {
        return (setActionEnabled(actions, ACTION_NOTIFY, enable));
    }

    /** Get the notify action    */
    static boolean isNotifyActionEnabled(int actions)
    {
        return (isActionEnabled(actions, ACTION_NOTIFY));
    }

    /** Set the raise action    */
    static int setRaiseActionEnabled(int actions, boolean enable)
    {
        return (setActionEnabled(actions, ACTION_RAISE, enable));
    }

    /** Get the raise action    */
    static boolean isRaiseActionEnabled(int actions)
    {
        return (isActionEnabled(actions, ACTION_RAISE));
    }

    /** Set the mini-controller action */
    static int setMiniActionEnabled(int actions, boolean enable)
    {
        return (setActionEnabled(actions, ACTION_AUXCON, enable));
    }

    /** Get the mini-controller action */
    static boolean isMiniActionEnabled(int actions)
    {
        return (isActionEnabled(actions, ACTION_AUXCON));
    }

    /** Set the layout action */
    static int setLayoutActionEnabled(int actions, boolean enable)
    {
        return (setActionEnabled(actions, ACTION_LAYOUT, enable));
    }

    /** Get the layout action */
    static boolean isLayoutActionEnabled(int actions)
    {
        return (isActionEnabled(actions, ACTION_LAYOUT));
    }

    /** Set the alternate screen action */
    static int setAlternateActionEnabled(int actions, boolean enable)
    {
        return (setActionEnabled(actions, ACTION_SCREEN, enable));
    }

    /** Get the alternate screen action */
    static boolean isAlternateActionEnabled(int actions)
    {
        return (isActionEnabled(actions, ACTION_SCREEN));
    }

    /** Set the previous screen action */
    static int setPreviousActionEnabled(int actions, boolean enable)
    {
        return (setActionEnabled(actions, ACTION_PREV, enable));
    }

    /** Get the previous screen action */
    static boolean isPreviousActionEnabled(int actions)
    {
        return (isActionEnabled(actions, ACTION_PREV));
    }

    /** Set the "move back to original position" action */
    static int setMoveBackActionEnabled(int actions, boolean enable)
    {
        return (setActionEnabled(actions, ACTION_MOVE_BACK, enable));
    }

    /** Get whether any move action is set */
    static boolean isMoveActionEnabled(int actions)
    {
        return (isActionEnabled(actions, ACTION_MOVE_MASK));
    }

    /** Get the "align to some side of the screen" action */
    static boolean isPositionActionEnabled(int actions)
    {
        return (isActionEnabled(actions, ACTION_POS_MASK));
    }

    /** Get whether the original bounds should be restored */
    static boolean isRestoreBoundsActionEnabled(int actions)
    {
        return (isActionEnabled(actions, ACTION_RESTORE_BOUNDS_MASK));
    }

    /** Set the "move frame to left edge" action */
    static int setLeftActionEnabled(int actions, boolean enable)
    {
        return (setActionEnabled(actions, ACTION_LEFT, enable));
    }

    /** Get the "move frame to left edge" action */
    static boolean isLeftActionEnabled(int actions)
    {
        return (isActionEnabled(actions, ACTION_LEFT));
    }

    /** Set the "move frame to right edge" action */
    static int setRightActionEnabled(int actions, boolean enable)
    {
        return (setActionEnabled(actions, ACTION_RIGHT, enable));
    }

    /** Get the "move frame to right edge" action */
    static boolean isRightActionEnabled(int actions)
    {
        return (isActionEnabled(actions, ACTION_RIGHT));
    }

    /** Set the "move frame to top edge" action */
    static int setTopActionEnabled(int actions, boolean enable)
    {
        return (setActionEnabled(actions, ACTION_TOP, enable));
    }

    /** Get the "move frame to top edge" action */
    static boolean isTopActionEnabled(int actions)
    {
        return (isActionEnabled(actions, ACTION_TOP));
    }

    /** Set the "move frame to bottom edge" action */
    static int setBottomActionEnabled(int actions, boolean enable)
    {
        return (setActionEnabled(actions, ACTION_BOTTOM, enable));
    }

    /** Get the "move frame to bottom edge" action */
    static boolean isBottomActionEnabled(int actions)
    {
        return (isActionEnabled(actions, ACTION_BOTTOM));
    }

    /** Get the host actions from a preferences set. */
    static int getActions(String confname, Preferences prefs)
    {
        // A missing setting yields the defaults for whatever LayoutAPI is found at call time.
        String value = prefs.getSetting(confname + HOST_ACTIONS_PREFIX + ACTION_PREF);
        if (value != null)
            return parseActions(value);
        else
            return getDefaultActions();
    }

    /** Set the host actions from a preferences set */
    static void setActions(String confname, Preferences prefs, int actions)
    {
        prefs.setSetting(confname + HOST_ACTIONS_PREFIX + ACTION_PREF, formatActions(actions));
    }

    /** Get the host layout from a preferences set. */
    static String getLayout(String confname, Preferences prefs)
    {
        // The default layout is worked out on every call and used only when the setting is
        // missing.
        return (prefs.getSetting(confname + HOST_ACTIONS_PREFIX + LAYOUT_PREF, getDefaultLayout()));
    }

    /** Set the host layout from a preferences set */
    static void setLayout(String confname, Preferences prefs, String layout)
    {
        prefs.setSetting(confname + HOST_ACTIONS_PREFIX + LAYOUT_PREF, layout);
    }

    /** Get color transmission quality from a preferences set */
    static int getQuality(String confname, Preferences prefs)
    {
        // Stored outside the .hostActions keys, under confname + ".colorCompression"; out-of-range
        // values are clamped, e.g. 7 reads as 4 and -1 as 0.
        int q = prefs.getIntegerSetting(confname + ".colorCompression",
                                        getDefaultQuality());
        q = Math.min(q, 4);
        q = Math.max(q, 0);
        return (q);
    }

    /** Set color transmission quality from a preferences set */
    static void setQuality(String confname, Preferences prefs, int quality)
    {
        // Clamped the same way before storing, so stored values stay in 0..4.
        int q = quality;
        q = Math.min(q, 4);
        q = Math.max(q, 0);
        prefs.setSetting(confname + ".colorCompression",
                         q);
    }

    /**
     * Finds the <code>Class</code> object for a class specified by a fully qualified name.
     *
     * @param classname  fully qualified class name
     *
     * @return the <code>Class</code> object for the class with the specified fully qualified name.
     */
    static Class classForName(String classname)
    {
        try
        {
            // A missing class becomes NoClassDefFoundError, an Error, so callers handle no checked
            // exception.
            return (Class.forName(classname));
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * One row of DEFAULT_VALUES pairing action bits with the layout they need; a null layout
     * matches whenever a LayoutAPI exists.
     */
    private static class DefaultValue
    {
        int actions;
        String layout;

        DefaultValue(int actions, String layout)
        {
            this.actions = actions;
            this.layout = layout;
        }
    }

    /**
     * Passed from apply to revert. actions holds only the bits apply carried out, while bounds,
     * frameState and layout are the values from before apply changed anything.
     */
    private static class SavedState
    {
        boolean reverted = false;
        int actions;
        Frame main;
        Rectangle bounds;
        int frameState;
        String layout;

        SavedState(int actions, Frame main)
        {
            this.actions = actions;
            this.main = main;
            // Component.getBounds returns a new Rectangle, so revert can edit bounds in place
            // without moving the frame.
            bounds = main.getBounds();
            frameState = Compatibility.getFrameState(main);
            layout = null;
        }

        /**
         * Leaves layout and reverted as they are.
         */
        void clear()
        {
            main = null;
            bounds = null;
            frameState = Frame.NORMAL;
            actions = ACTION_NONE;
        }

        public String toString()
        {
            return ("" + actions +
                    " main=" + main.getTitle() +
                    " state=" + frameState +
                    " bounds=" + bounds +
                    " layout=" + layout);
        }
    }
}
