package com.dormelio.platform.macos;

import com.apple.mrj.macos.libraries.InterfaceLib;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class MacMemoryFunctions implements InterfaceLib
{
    /**
     * Static fields initialize in textual order, so these selectors are looked up before the
     * static block below. Each is null if the constants class or field is missing.
     */
    private static Integer kPhysicalRAM = getGestaltSelector("gestaltPhysicalRAMSize");
    private static Integer kLogicalRAM = getGestaltSelector("gestaltLogicalRAMSize");

    private static Method systemGestalt = null;

    static
    {
        try
        {
            // SystemGestalt stays null if this class or method is absent. The exception is
            // swallowed.
            Class c = Class.forName("com.apple.mrj.macos.generated.GestaltFunctions");
            systemGestalt = c.getMethod("Gestalt", new Class[] { int.class, int[].class });
        }
        catch (Exception x) { }
    }



    /**
     * The native int results are widened to Long.
     */
    public static Long getAvailHeapExpansion() { return new Long(TempFreeMem()); }

    public static Long getAppFree() { return new Long(FreeMem()); }

    public static Long getPhysicalRAM() { return new Long(getGestalt(kPhysicalRAM)); }

    public static Long getLogicalRAM() { return new Long(getGestalt(kLogicalRAM)); }


    private static native int TempFreeMem();

    private static native int FreeMem();


    private static Integer getGestaltSelector(String name)
    {
        Integer i = null;
        try
        {
            Class c = Class.forName("com.apple.mrj.macos.generated.GestaltConstants");
            Field f = c.getField(name);
            i = new Integer(f.getInt(null));
        }
        catch (Exception x) { }
        return i;
    }

    /**
     * Get the value of a gestalt() selector, or throw an exception if
     * Gestalt could not be invoked.
     *
     * @param    selector  The gestalt selector to query
     * @return   The integer result of gestalt() on the desired selector
     * @throws   RuntimeException If there was a Mac OS error retrieving the value
     */
    private static int getGestalt(Integer selector) {
        // The one-element array is the out parameter that Gestalt fills in.
        int[] val = new int[1];
        val[0] = 0;
        short err = -1;

        try
        {
            // The result is read as a Number and cut to a short. Only zero counts as success.
            err = ((Number)systemGestalt.invoke(null, new Object[] { selector, val } )).shortValue();
        }
        catch (Exception ex)
        {
            throw new RuntimeException("Error invoking Gestalt via '"+systemGestalt.toString()+"': "+ex.toString());
        }

        if (err != 0)
            throw new RuntimeException("Mac OS error "+err+" in Gestalt ("+selector+")");

        return val[0];
    }

}
