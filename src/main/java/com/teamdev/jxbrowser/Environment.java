/*
 * Builds a one-line description of the operating system, CPU architecture and Java runtime from
 * system properties, for use in browser creation error messages. It sits behind a lazily created
 * singleton.
 */
package com.teamdev.jxbrowser;

import com.jniwrapper.PlatformContext;

public class Environment {

    private static Environment instance;

    public static Environment getInstance() {
        if (instance == null) {
            instance = new Environment();
        }
        return instance;
    }

    private Environment() {
    }

    /**
     * The result has the shape "<os.name>, <os.version>, CPU arch: <os.arch>, Java <vendor>
     * <version>, <data model>-bit". On Windows the patch level is inserted after the version. A
     * property that is absent appears as the text null.
     */
    public String getInfo() {
        StringBuilder builder = new StringBuilder();

        builder.append(System.getProperty("os.name"));
        builder.append(", ").append(System.getProperty("os.version"));

        if (PlatformContext.isWindows()) {
            builder.append(", ").append(System.getProperty("sun.os.patch.level"));
        }

        builder.append(", CPU arch: ").append(System.getProperty("os.arch"));
        builder.append(", Java ").append(System.getProperty("java.vm.vendor")).append(" ");
        builder.append(System.getProperty("java.version"));
        builder.append(", ").append(System.getProperty("sun.arch.data.model")).append("-bit");

        return builder.toString();
    }

}
