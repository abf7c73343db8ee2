package com.teamdev.jxbrowser.mac.cocoa.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the embedded Cocoa components of each window, so that their native views can be stacked
 * in the order of the Swing components.
 */
public class MyCocoaComponentManager {

    private static final MyCocoaComponentManager instance = new MyCocoaComponentManager();

    private final Map<Window, List<MyCocoaComponent>> components =
            new HashMap<Window, List<MyCocoaComponent>>();

    public static MyCocoaComponentManager getInstance() {
        return instance;
    }

    public synchronized void add(Window window, MyCocoaComponent component) {
        List<MyCocoaComponent> list = components.get(window);
        if (list == null) {
            list = new ArrayList<MyCocoaComponent>();
            components.put(window, list);
        }
        if (!list.contains(component)) {
            list.add(component);
        }
    }

    public synchronized void remove(Window window, MyCocoaComponent component) {
        List<MyCocoaComponent> list = components.get(window);
        if (list != null) {
            list.remove(component);
            if (list.isEmpty()) {
                components.remove(window);
            }
        }
    }

    /**
     * Returns a new list of the window's components, the top-most first: of two siblings the one
     * with the lower z-order index is drawn on top, and a component on top of its ancestors.
     */
    public synchronized List<MyCocoaComponent> sortComponentsByZOrder(Window window) {
        List<MyCocoaComponent> sorted = new ArrayList<MyCocoaComponent>();
        if (components.containsKey(window)) {
            sorted.addAll(components.get(window));
        }
        sorted.sort((a, b) -> compareZOrder(pathFromRoot(a), pathFromRoot(b)));
        return sorted;
    }

    private static int compareZOrder(List<Component> a, List<Component> b) {
        int i = 0;
        while (i < a.size() && i < b.size() && a.get(i) == b.get(i)) {
            i++;
        }
        if (i == 0) {
            return 0;
        }
        if (i == a.size() || i == b.size()) {
            return b.size() - a.size();
        }
        Container parent = (Container) a.get(i - 1);
        return parent.getComponentZOrder(a.get(i)) - parent.getComponentZOrder(b.get(i));
    }

    private static List<Component> pathFromRoot(Component component) {
        List<Component> path = new ArrayList<Component>();
        for (Component c = component; c != null; c = c.getParent()) {
            path.add(0, c);
        }
        return path;
    }
}
