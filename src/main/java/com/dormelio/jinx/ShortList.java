package com.dormelio.jinx;

/**
 * The cache of <tt>Short</tt> instances that {@link com.dormelio.util.ShortList}
 * holds, under the name some callers import it by.
 */
public class ShortList extends com.dormelio.util.ShortList
{
}
