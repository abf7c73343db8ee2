package com.dormelio.compatibility.attendeeService;

import com.dormelio.util.LightweightTimer;

import java.awt.Container;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimerTask;

import javax.swing.JComponent;

public class ComponentRepaintManager {
    public static final long SEND_DELAY = 200l;
    private java.util.Hashtable registeredContainer = new java.util.Hashtable();
    private LightweightTimer sendTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new SendTimer(this));
    private boolean componentsDirty = false;
    private static ComponentRepaintManager instance = null;

    private ComponentRepaintManager() {
    }

    public static ComponentRepaintManager getInstance() {
        if (instance == null) {
            instance = new ComponentRepaintManager();
        }
        return instance;
    }

    /**
     * Register a container with the repaint manager. 
     * @param container to add to the registered list
     * @param feed associated with the container
     */
    public void registerContainer(java.awt.Container container, AttendeeService feed) {
        LogicalImageRoot logicalRoot = new LogicalImageRoot(container, feed);

        //
        // Register the root container and all the local data for it
        //	
        synchronized (this) {
            registeredContainer.put(container, logicalRoot);
        }
    }

    /**
     * Remove a container from the repaint manager.
     * Disposes of the allocated image root
     * @param container to remove from the registered list
     */
    public void unregisterContainer(java.awt.Container container) {
        synchronized (this) {
            LogicalImageRoot root = (LogicalImageRoot) registeredContainer.remove(container);
            if (root != null) {
                root.dispose();
            }
        }
    }

    /**
     * Marks a region of a component as dirty in every registered container
     * that contains it or is contained by it.
     */
    public synchronized void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0 || c == null || c.getWidth() <= 0 || c.getHeight() <= 0) {
            return;
        }

        boolean isInferior = false;
        boolean isSuperior = false;
        synchronized (this) {
            int relativeLevel = 0;
            Container p = c;
            Container logicalRoot;
            //
            // Walk up the parent chain looking for registered containers.
            //
            while (p != null) {
                if (!p.isVisible() || !p.isDisplayable()) {
                    return; // Don't send invisible containers
                }

                LogicalImageRoot imageRoot = (LogicalImageRoot) registeredContainer.get(p);
                if (imageRoot != null && (logicalRoot = imageRoot.getLogicalRoot()) != null) {
                    isInferior = true;
                    imageRoot.setDirtyUnion(x, y, w, h, c, relativeLevel);
                }
                relativeLevel--;
                p = p.getParent();
            }
            //
            // This component is not a child of any known container. Check if it 
            // is a parent of one. 
            //
            if (!isInferior) {
                java.util.Iterator iter = registeredContainer.values().iterator();
                while (iter.hasNext()) {
                    relativeLevel = 0;
                    boolean found = false;
                    LogicalImageRoot imageRoot = (LogicalImageRoot) iter.next();
                    p = imageRoot.getLogicalRoot();
                    while (p != null) {
                        if (p == c) {
                            found = true;
                            isSuperior = true;
                            break;
                        }
                        relativeLevel++;
                        p = p.getParent();
                    }
                    if (found) {
                        imageRoot.setDirtyUnion(x, y, w, h, c, relativeLevel);
                    }
                }
            }
            componentsDirty |= isInferior || isSuperior;
            if (!sendTimer.isScheduled()) {
                sendTimer.scheduleIn(SEND_DELAY);
            }
        }
    }

    /**
     * Timer task to periodically send data
     */
    static class SendTimer extends java.util.TimerTask {

        private final ComponentRepaintManager repaintManager;

        SendTimer(ComponentRepaintManager repaintManager) {
            this.repaintManager = repaintManager;
        }

        @Override
        public void run() {
            if (AttendeeService.isCapturingData() && repaintManager.componentsDirty) {
                try {
                    repaintManager.sendDirtyRegions();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Paint the dirty components of all the registered containers.
     */
    public void sendDirtyRegions() {
        synchronized (this) {
            LogicalImageRoot[] roots = new LogicalImageRoot[registeredContainer.size()];
            roots = (LogicalImageRoot[]) registeredContainer.values().toArray(roots);
            for (int i = 0; i < roots.length; i++) {
                roots[i].paintDirtyComponents();
            }
            componentsDirty = false;
        }
    }

    /**
     * Return the image root registered for a container.
     * @return the image root, or null if the container is not registered.
     */
    public LogicalImageRoot getImageRoot(java.awt.Container container) {
        return (LogicalImageRoot) registeredContainer.get(container);
    }

    /**
     * Display the hierarchy of a JComponent
     */
    private Container displayComponentTree(JComponent c) {
        System.out.println("JComponent: " + (c.getName() == null ? c.getClass().getName() : c.getName()) + ", bounds: " + c.getBounds());

        if (c.getParent() instanceof JComponent) {
            return displayComponentTree((JComponent) c.getParent());
        }
        else if (c.getParent() == null) {
            System.out.println("JComponent with null parent: " + c.getClass().getName());
            return c;
        }
        else {
            System.out.println("Component parent: " + c.getParent().getClass().getName());
            return c.getParent();
        }
    }

    /**
     * Return the root of a component.
     */
    public static java.awt.Container returnRoot(java.awt.Container c) {
        if (c.getParent() instanceof JComponent) {
            return returnRoot((JComponent) c.getParent());
        }
        else if (c.getParent() == null) {
            return c;
        }
        else {
            return c.getParent();
        }
    }
}
