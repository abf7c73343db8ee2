package com.dormelio.util;

/**
 * <P>Hold 65536 instances of java.lang.Short in an array and serve
 *    them out as requested by a lookup into the array.  To conserve
 *    memory, the instances are not added to the array unless asked
 *    for.</P>
 *
 *<P>The sole method in here is {@link #get}.  It is a singleton accessor:
 *   the instance of Short returned for a given input value is always the same
 *   each time.</P>
 */
public class ShortList
{
    static Short[] shorts;
    
    static {
        shorts = new Short[65536];
    }

    /**
     * Return the Short associated with the given <code>v</code>.
     *
     * @param v the primitive value to associate with a java.lang.Short
     * @return the java.lang.Short associated with <code>v</code>.
     */
    
    public static Short get (short v) {
        // Offsets the signed range -32768..32767 onto indexes 0..65535. For example, -1 maps to
        // 32767.
        int idx = (int)v + 32768;
        
        Short s = shorts[idx];
        if (s != null) {
            return s;
        } else {
            // The first request for a value creates its Short and caches it for later calls.
            s = new Short (v);
            shorts[idx] = s;
            return s;
        }
    }
}
