/*
 * Tracks viewed screens as a list of ViewedScreen entries, re-sorted by their natural order after
 * every add, so getBestScreen only reads the head of the list. Removing or clearing disposes each
 * entry it drops, and clear also disposes the chains kept in parentMap.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class ScreenViewing
{
    public static final float FORWARD_FACTOR = 1.0f;
    public static final float BACKWARD_FACTOR = 2.0f;

    private HashMap parentMap = new HashMap();

    /**
     * Created on the first add and never reset to null; clear only empties it.
     */
    private LinkedList viewedScreens = null;

    /**
     * Each insert triggers a full sort by ViewedScreen's compareTo; nothing stops the same screen
     * ID from being added twice.
     */
    public void addViewedScreen(Long screenUID,
        ViewedScreens.ScreenViewerList viewedScreensViewers)
    {
        if (viewedScreens == null)
            viewedScreens = new LinkedList();

        viewedScreens.add(new ViewedScreen(screenUID, viewedScreensViewers));

        Collections.sort(viewedScreens);
    }

    /**
     * Disposes and removes only the first entry with a matching ID. It throws if nothing was ever
     * added or the ID is absent, so each remove must follow a matching add.
     */
    public void removeViewedScreen(Long screenUID)
    {
        if (viewedScreens == null)
            throw new RuntimeException(
                "attempt to remove viewed screen when no screens being viewed");

        Iterator iter = viewedScreens.iterator();

        while (iter.hasNext())
        {
            ViewedScreen viewedScreen = (ViewedScreen)iter.next();
            if (viewedScreen.screenUID.equals(screenUID))
            {
                viewedScreen.dispose();

                iter.remove();

                return;
            }
        }

        throw new RuntimeException("screen: " +
            WBUtils.uniqueIDAsHex(screenUID) +
            ", to be removed from viewed screen set, is not in the set");
    }

    public void clear()
    {
        if (viewedScreens != null)
        {
            Iterator iter = viewedScreens.iterator();

            while (iter.hasNext())
            {
                ViewedScreen viewedScreen = (ViewedScreen)iter.next();

                viewedScreen.dispose();

                iter.remove();
            }
        }

        AvailableScreenEntry entry = null;

        Iterator iter = parentMap.entrySet().iterator();

        while (iter.hasNext())
        {
            entry = (AvailableScreenEntry) iter.next();

            // Each successor is unlinked from the head before it is disposed; then the head itself
            // is disposed and removed from the map.
            AvailableScreenEntry nextEntry = entry.next;
            while (nextEntry != null)
            {
                entry.next = nextEntry.next;

                nextEntry.dispose();
                nextEntry = entry.next;
            }

            entry.dispose();

            iter.remove();
        }
    }

    /**
     * Returns the head after sorting, which is the lowest entry by compareTo, or null when that
     * entry has no target; later entries are not checked.
     */
    public ScreenModel getBestScreen()
    {
        if (viewedScreens == null || viewedScreens.isEmpty())
            return null;

        ViewedScreen bestScreen = (ViewedScreen)viewedScreens.getFirst();
        if (bestScreen.target == null)
            return null;

        return bestScreen.screen;
    }

    public void addAvailableScreen(ScreenModel screen)
    {
    }

    public void removeAvailableScreen(ScreenModel screen)
    {
    }
}
