package com.dormelio.util;

/**
 * Specifies supporting infrastructure for objects that can be pooled through
 * simple ChainHead-managed linked lists. For pooled objects, the <code>poNext
 * </code> field is used as the next pointer while the object is in the
 * pool.<p>
 */
public class Chained
{
    /**
     * The next Chained object in a ChainHead list.
     */
    protected volatile Chained poNext;
}
