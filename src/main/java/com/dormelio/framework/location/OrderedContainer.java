package com.dormelio.framework.location;

import com.google.inject.Provider;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The <code>OrderedContainer</code> keeps track of the position and order of its children components.
 * The container must be set before additions are performed. Components at integral positions are
 * shifted by {@link #INTEGER_DELTA}, so a separator at the same integer position is placed before them.
 * 
 * If a separator factory is set, a separator is inserted between neighbouring components whose
 * positions have different integer parts. When a component is removed, duplicate separators and
 * separators left at either end are removed as well.
 */
public class OrderedContainer<C extends Container, T extends Component>
{
    /** This is the value we add to position to get it to differ from an integer */

    public static final float                        INTEGER_DELTA = 0.001f;

    /**
     * Must be set before doAdd or doRemove, because add and remove call it directly.
     */
    private C                                        container;
    private Provider<Component>               separatorFactory = null;

    /** The children in the order they are in the container */
    private List<ChildInfo>                          children = new ArrayList<ChildInfo>();
    private Comparator<T>                            sorted = null;

    /** Holds data about a child component. */
    class ChildInfo
        implements Comparable<ChildInfo>
    {
        float     position;
        T         component;
        Component separator;

        public ChildInfo(T comp, float posn)
        {
            // Integral positions are nudged up. For example, 2.0 becomes 2.001 while a separator
            // for 2 keeps 2.0, so the separator sorts before the component. A position of 2.5
            // stays as it is.
            if (posn == (int)posn) {
                position = posn + INTEGER_DELTA;
            } else {
                position = posn;
            }
            component = comp;
            separator = null;
        }

        public ChildInfo(float posn, Component sep)
        {
            position = posn;
            component = null;
            separator = sep;
        }

        public float getPosition()
        {
            return position;
        }

        public boolean isSeparator()
        {
            return separator != null;
        }

        public T getComponent()
        {
            return component;
        }

        @Override
        public int compareTo(ChildInfo o)
        {
            // Exact float comparison, so two equal positions compare as 0.
            if (position == o.position) {
                return 0;
            } else if (position < o.position) {
                return -1;
            } else {
                return 1;
            }
        }

        /**
         * Indicates whether a separtor needs to be insterted between this feature and
         * a feature with last near position.
         * @param last the last feature near this position.
         * @return true if a separtor needs to be added.
         */
        public boolean needsSeparator(ChildInfo last)
        {
            // A null factory turns separators off.
            if (separatorFactory == null) {
                return false;
            }

            if (last == null) {
                return false;
            }

            if ((separator != null) || (last.separator != null)) {
                return false;
            }

            // A separator is needed only between integer groups. For example, 1.5 next to 2.001
            // needs one, but 2.001 next to 2.7 does not.
            return (int)position != (int)last.position;
        }

        /**
         * @return the separator for this feature.
         */
        public ChildInfo getSeparator()
        {
            Component separator = separatorFactory.get();
            // The separator takes the integer part of this child's position. For example, 3.25
            // gives a separator at 3.0.
            return new ChildInfo((int)position, separator);
        }

        /**
         * @return the separator <code>Component</code>
         */
        public Component getSeparatorComponent()
        {
            return separator;
        }
    }

    /**
     * Sets the container managed by this adapter.
     * @param container the container.
     */
    public void setContainer(C container)
    {
        this.container = container;
    }

    /**
     * @return the container managed by this adapter.
     */
    public C getContainer()
    {
        return container;
    }

    /**
     * @return Indicates whether the is this ordered container is empty.
     */
    public boolean isEmpty()
    {
        return children.isEmpty();
    }

    /**
     * Sets the factory for creating separators.
     * @param factory the separator creator or null to indicate separators are not needed.
     */
    public void setSeparatorFactory(Provider<Component> factory)
    {
        this.separatorFactory = factory;
    }

    /**
     * Sets a comparator ot use for sorting contained components. If
     * this is set, the positionHint will be ingored!
     */
    public void setSorter(Comparator<T> sorter)
    {
        this.sorted = sorter;
    }

    /**
     * Adds component c.
     * @param component the component to add.
     * @param position the component's position.
     */
    public void doAdd(T component, float position)
    {
        if (component == null) {
            throw new IllegalArgumentException("Attempt to add null component");
        }

        if (sorted != null) {
            addSorted(component);
        } else {
            addOrdered(component, position);
        }
    }

    /**
     * Adds a component at a given position. The component is inserted before the first child
     * with a greater position.
     * @param component the component to add.
     * @param position the component's position.
     */
    private void addOrdered(T component, float position)
    {
        ChildInfo next, info, prev = null;

        info = new ChildInfo(component, position);
        synchronized (children) {
            for (int i = 0; i < children.size(); i++) {
                next = children.get(i);
                // Strict less-than means a new child with a position equal to an existing one is
                // placed after it.
                if (info.getPosition() < next.getPosition()) {
                    add(i, info, component);
                    // The separator toward next goes in first, at i + 1. Inserting the one at i
                    // afterwards shifts both info and that separator right. In the reverse order,
                    // i + 1 would land before info.
                    if (info.needsSeparator(next)) {
                        addSeparator(i + 1, next.getSeparator());
                    }
                    if (info.needsSeparator(prev)) {
                        addSeparator(i, info.getSeparator());
                    }
                    return;
                }
                prev = next;
            }
            // No greater position was found, so the child is appended at the end.
            int i = children.size();
            add(i, info, component);
            if (info.needsSeparator(prev)) {
                addSeparator(i, info.getSeparator());
            }
        }
    }


    /**
     * Adds a component to use the custom sorter.
     * @param component the component to add
     */
    private void addSorted(T component)
    {
        // -1 means no child compared equal.
        float posn = -1;
        synchronized (children) {
            int min = 0;
            int max = children.size() - 1;
            // Sorted positions stay strictly between 0 and 1. The search narrows the bounds to the
            // neighbours' positions, and the new position is their midpoint; for example,
            // neighbours at 0.25 and 0.5 give about 0.375. All such positions share integer part
            // 0, so no separators appear between sorted children.
            float min_posn = 0.00000000001f;
            float max_posn = 1;

            while (min <= max) {
                int mid = (min + max) / 2;
                ChildInfo info = children.get(mid);
                int comp = sorted.compare(component, info.getComponent());
                // An equal child lends its position, and addOrdered then places the new child
                // right after it.
                if (comp == 0) {
                    posn = info.getPosition();
                    break;
                } else if (comp < 0) {
                    max = mid - 1;
                    max_posn = info.getPosition() - 0.00000000001f;
                } else {
                    min = mid + 1;
                    min_posn = info.getPosition() + 0.00000000001f;
                }
            }
            if (posn < 0) {
                posn = (min_posn + max_posn) / 2;
                // Keep the midpoint below 1 when float precision runs out near the upper bound.
                if (posn >= 1) {
                    posn = Math.nextAfter(1f, 0);
                }
            }
        }
        addOrdered(component, posn);
    }

    /**
     * Actually adds child into the container at index pos.
     */
    private void add(int pos, ChildInfo info, Component c)
    {
        // The list index and the container index are kept identical, so separators also count as
        // container children.
        children.add(pos, info);
        container.add(c, pos);
    }

    /**
     * Adds seperator into position pos.
     */
    private void addSeparator(int pos, ChildInfo sep)
    {
        add(pos, sep, sep.getSeparatorComponent());
    }

    /**
     * Removes component from the container. Also removes duplicate separators and
     * separators left at either end.
     * @param component the component to remove.
     */
    public void doRemove(T component)
    {
        ChildInfo next, info, prev = null;

        synchronized (children) {
            for (int i = 0; i < children.size(); i++) {
                info = children.get(i);
                if (info.component == component) {
                    // After the removal, index i points at the former next element.
                    remove(i);
                    next = null;
                    if (i < children.size()) {
                        next = children.get(i);
                    }
                    ChildInfo trim = dupSeparator(prev, next);
                    if (trim != null) {
                        // If prev is trimmed it sits at i - 1; if next is trimmed it sits at i.
                        if (trim == prev) {
                            remove(i - 1);
                        } else if (trim == next) {
                            remove(i);
                        }
                    }
                    break;
                }
                prev = info;
            }
        }
    }

    /**
     * Actually removes position pos from the container.
     * @param pos the position to remove.
     */
    private void remove(int pos)
    {
        container.remove(pos);
        children.remove(pos);
    }

    /**
     * Returns a separtor to remove if one or more of the specified locations is a separator, and
     * the location of the one to remove.
     *
     * @param p the previous feature location.
     * @param n the next feature location.
     * @return the feature location <code>ChildInfo</code> of the separator to remove or null.
     */
    protected ChildInfo dupSeparator(ChildInfo p, ChildInfo n)
    {
        // With no previous child, a leading separator is dropped. With no next child, a trailing
        // one is dropped. With separators on both sides, only one is dropped.
        if (p == null) {
            if ((n != null) && n.isSeparator()) {
                return n;
            }
        } else if (n == null) {
            if (p.isSeparator()) {
                return p;
            }
        } else if (p.isSeparator() && n.isSeparator()) {
            return p;
        }

        return null;
    }
}
