/*
 * Records a browser's main URL and the latest URL for each named frame, guarded by a private lock,
 * and reports differences from another state through BrowserStateListener callbacks. Navigating
 * the main window clears all frames. update copies both states, each under its own lock, and calls
 * the listener after both locks are released.
 */
package com.dormelio.groupware.web;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class BrowserState {

    /**
     * Mutable, so a frame's URL is rewritten in place when it changes.
     */
    static class Pair {

        public String frm;
        public String url;

        public Pair(String f, String u) {
            frm = f;
            url = u;
        }
    }

    /**
     * Null means stopped; isStopped and get read it without taking the lock.
     */
    private String main = null;
    /**
     * oFrames keeps frames in the order they last changed, with the newest last, and iFrames maps
     * each frame name to its URL; navigate keeps the two in step.
     */
    private LinkedList oFrames = new LinkedList();
    private HashMap iFrames = new HashMap();
    private Object lock = new Object();

    public void navigate(String url) {
        synchronized (lock) {
            main = url;
            oFrames.clear();
            iFrames.clear();
        }
    }

    /**
     * Example: with frames a then b, navigating a moves it to the end with its new URL, giving b
     * then a.
     */
    public void navigate(String frame, String url) {
        if (frame == null || frame.equals("")) {
            navigate(url);
        } else {
            synchronized (lock) {
                boolean found = false;

                if (iFrames.containsKey(frame)) {
                    for (Iterator i = oFrames.iterator(); i.hasNext();) {
                        Pair p = (Pair) i.next();

                        if (p.frm.equals(frame)) {
                            p.url = url;

                            i.remove();
                            oFrames.addLast(p);
                            break;
                        }
                    }
                } else {
                    oFrames.addLast(new Pair(frame, url));
                }

                iFrames.put(frame, url);
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            main = null;
            iFrames.clear();
            oFrames.clear();
        }
    }

    public boolean isStopped() {
        return main == null;
    }

    public String get() {
        return main;
    }

    public String get(String frm) {
        if (frm == null) {
            return get();
        } else {
            return (String) iFrames.get(frm);
        }
    }

    /**
     * This state is the target and from is the one being brought up to date.
     */
    public void update(BrowserState from, BrowserStateListener lst) {
        if (from == null) {
            // A null from compares against an empty state, so every URL in this state is reported.
            from = EMPTY;
        }

        String curMain;
        LinkedList frames = new LinkedList();
        synchronized (lock) {
            curMain = main;
            for (Iterator i = oFrames.iterator(); i.hasNext();) {
                Pair p = (Pair) i.next();
                frames.addLast(new Pair(p.frm, p.url));
            }
        }

        String fromMain;
        HashMap fromFrames;
        // The two locks are taken one after the other, never nested.
        synchronized (from.lock) {
            fromMain = from.main;
            fromFrames = new HashMap(from.iFrames);
        }

        if (curMain == null) {
            if (fromMain != null) {
                lst.onStop();
            }
        } else if (curMain.equals(fromMain)) {
            for (Iterator i = frames.iterator(); i.hasNext();) {
                Pair p = (Pair) i.next();
                String prev = (String) fromFrames.get(p.frm);

                // A frame missing from from gives null here and is therefore reported.
                if (!p.url.equals(prev)) {
                    lst.onFrameNavigate(p.frm, p.url);
                }
            }
        } else {
            lst.onNavigate(curMain);

            for (Iterator i = frames.iterator(); i.hasNext();) {
                Pair p = (Pair) i.next();
                lst.onFrameNavigate(p.frm, p.url);
            }
        }
    }

    private static BrowserState EMPTY = new BrowserState();
}
