/*
 * Acts as an extensible enumeration of browser engines. Each public constant is built by loading a
 * named engine class by reflection, and falls back to UnsupportedBrowserType when that class
 * cannot be loaded or instantiated. Platform checks from PlatformContext pick a default type.
 * valueOf and values imitate enum lookup by reflecting over the class's declared fields, so they
 * rely on every declared field being a static BrowserType.
 */
package com.teamdev.jxbrowser;

import com.jniwrapper.PlatformContext;

import java.lang.reflect.Field;

public abstract class BrowserType {

    // Defines Browsers for different platforms
    public static final BrowserType IE = create("com.teamdev.jxbrowser.ie.IEBrowserType");

    public static final BrowserType Mozilla = create("com.teamdev.jxbrowser.mozilla.MozillaBrowserType");

    public static final BrowserType Mozilla15 = create("com.teamdev.jxbrowser.mozilla15.MozillaBrowserType");

    public static final BrowserType Safari = create("com.teamdev.jxbrowser.safari.SafariBrowserType");


    protected BrowserType() {
    }

    public abstract boolean isSupported();

    public abstract String getName();

    /**
     * Checks Windows, then Linux, then macOS. Any other platform gets getCrossPlatformBrowser(),
     * which returns the same constant used for Linux.
     */
    public static BrowserType getPlatformSpecificBrowser() {
        BrowserType browser;
        if (PlatformContext.isWindows()) {
            browser = IE;
        } else if (PlatformContext.isLinux()) {
            browser = Mozilla;
        } else if (PlatformContext.isMacOS()) {
            browser = Safari;
        } else {
            browser = getCrossPlatformBrowser();
        }

        return browser;
    }

    public static BrowserType getCrossPlatformBrowser() {
        return Mozilla;
    }

    /**
     * Any failure, such as a missing class, a class that is not a BrowserType, or one without a
     * usable no-argument constructor, yields a new UnsupportedBrowserType. So this never returns
     * null, and an unavailable engine shows up only as isSupported() returning false.
     */
    public static BrowserType create(String typeClass) {

        try {
            return Class.forName(typeClass).asSubclass(BrowserType.class).newInstance();
        } catch (Exception ex) {
            return new UnsupportedBrowserType();
        }
    }

    public String toString() {
        return getName();
    }

    /**
     * Field names are matched exactly and case-sensitively. For example, "Mozilla15" returns that
     * constant, while "mozilla15" falls through to IllegalArgumentException.
     */
    public static BrowserType valueOf(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null.");
        }
        Field[] fields = BrowserType.class.getDeclaredFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            if (fieldName.equals(name)) {
                try {
                    return (BrowserType) field.get(null);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("No constant with the '" + name + "' name");
    }

    /**
     * Returns one entry per declared field, four for the constants above, in the order
     * getDeclaredFields reports them; the JVM does not promise that this is declaration order.
     */
    public static BrowserType[] values() {
        Field[] fields = BrowserType.class.getDeclaredFields();
        BrowserType[] values = new BrowserType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            try {
                values[i] = (BrowserType) field.get(null);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return values;
    }
}
