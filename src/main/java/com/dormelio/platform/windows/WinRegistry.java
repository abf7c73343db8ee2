package com.dormelio.platform.windows;

/**
 * Provides Windows registry support through native calls.
 */
public class WinRegistry
{
    private static final String LIB_NAME = "WinPlatform";

    /**
     * The native library must be loaded before any lookup; if loading fails, every method of this
     * class is unusable.
     */
    static
    {
        System.loadLibrary(LIB_NAME);
    }

    /**
     * Native read of a registry DWORD value.
     */
    private static native Integer nativeGetRegKeyDWORDValue(String root,
                                                            String key,
                                                            String name);

    /**
     * Native read of a registry EXPAND_SZ value.
     */
    private static native String nativeGetRegKeyExpandSZValue(String root,
                                                              String key,
                                                              String name,
                                                              boolean expand);

    /**
     * Native read of a registry SZ value.
     */
    private static native String nativeGetRegKeySZValue(String root,
                                                        String key,
                                                        String name);

    /**
     * This class provides only static interfaces.
     */
    private WinRegistry()
    {
    }

    /**
     * Get a registry DWORD value.<p>
     *
     * @param root Root of the tree to search
     * @param key  Key to search for in the tree
     * @param name Name of the value to look up
     * @return An integer wrapper object with the value, or null
     */
    public static Integer getRegKeyDWORDValue(String root, String key, String name)
    {
        // The root is given by name, as in "HKEY_LOCAL_MACHINE". Null means the value could not be
        // read as a DWORD.
        return nativeGetRegKeyDWORDValue(root, key, name);
    }

    /**
     * Get a registry EXPAND_SZ value.<p>
     *
     * @param root   Root of the tree to search
     * @param key    Key to search for in the tree
     * @param name   Name of the value to look up
     * @param expand Whether path parameters should be expanded
     * @return A string value or null if unable to lookup the value
     */
    public static String getRegKeyExpandSZValue(String root, String key, String name,
                                                boolean expand)
    {
        // Same lookup as the SZ variant, except the value is read as EXPAND_SZ. The expand flag
        // chooses whether embedded parameters are substituted before returning.
        return nativeGetRegKeyExpandSZValue(root, key, name, expand);
    }

    /**
     * Get a registry SZ value.<p>
     *
     * @param root Root of the tree to search
     * @param key  Key to search for in the tree
     * @param name Name of the value to look up
     * @return A string value or null if unable to lookup the value
     */
    public static String getRegKeySZValue(String root, String key, String name)
    {
        // Returns null when the value is missing or cannot be read as SZ, letting callers fall
        // back to another form.
        return nativeGetRegKeySZValue(root, key, name);
    }
}
