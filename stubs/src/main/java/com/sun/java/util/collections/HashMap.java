/*
 * Stand-in for the old collections backport (com.sun.java.util.collections), which no
 * registry serves: only the members the project calls, handing on to java.util.
 */
package com.sun.java.util.collections;

public class HashMap
{
    private final java.util.HashMap<Object, Object> map = new java.util.HashMap<Object, Object>();

    public int size()
    {
        return map.size();
    }

    public boolean isEmpty()
    {
        return map.isEmpty();
    }

    public boolean containsKey(Object key)
    {
        return map.containsKey(key);
    }

    public Object get(Object key)
    {
        return map.get(key);
    }

    public Object put(Object key, Object value)
    {
        return map.put(key, value);
    }

    public Object remove(Object key)
    {
        return map.remove(key);
    }

    public void clear()
    {
        map.clear();
    }

    public Set keySet()
    {
        return new HashSet(map.keySet());
    }

    public Collection values()
    {
        return new CollectionView(map.values());
    }

    public String toString()
    {
        return map.toString();
    }

    /** A shallow copy: the same keys and values in a new map. */
    public Object clone()
    {
        HashMap copy = new HashMap();
        copy.map.putAll(map);
        return copy;
    }
}
