package com.dormelio.util;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The program's arguments: each "-name" with the values that follow it. The
 * one instance is shared by all that Guice builds; it remembers which names
 * nobody has asked for, so that the application can report them.
 */
@Singleton
public class ApplicationProperties
{
    private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

    private final Set<String> unread = new LinkedHashSet<String>();

    /**
     * Sets the values of a name.
     *
     * @param key    the argument name, without its dash
     * @param values the values
     */
    public synchronized void put(String key, List<String> values)
    {
        this.values.put(key, values);
        unread.add(key);
    }

    /**
     * Adds a value to a name, which gets it if it had none.
     *
     * @param key   the argument name, without its dash
     * @param value the value
     */
    public synchronized void addValue(String key, String value)
    {
        if (!values.containsKey(key))
        {
            put(key, new ArrayList<String>());
        }
        values.get(key).add(value);
    }

    /**
     * Tells whether the name was given; that counts as reading it.
     *
     * @param key the argument name, without its dash
     * @return true if the name was given
     */
    public synchronized boolean containsKey(String key)
    {
        unread.remove(key);
        return values.containsKey(key);
    }

    /**
     * Returns the values of a name, and marks it read.
     *
     * @param key the argument name, without its dash
     * @return the values, or null if the name was not given
     */
    public synchronized List<String> get(String key)
    {
        unread.remove(key);
        return values.get(key);
    }

    /**
     * Returns the values of a name without marking it read.
     *
     * @param key the argument name, without its dash
     * @return the values, or null if the name was not given
     */
    public synchronized List<String> peek(String key)
    {
        return values.get(key);
    }

    /**
     * Returns the names given that nobody has asked for.
     *
     * @return the unread names
     */
    public synchronized Set<String> getUnreadKeys()
    {
        return new LinkedHashSet<String>(unread);
    }
}
