package com.dormelio.platform;

/**
 * Captures OS and Java platform-specific bugs and issues.
 */
public class PlatformIssues
{
    /** Is this the Mac OS X platform? (platform id 2) */
    private static final boolean IS_MAC = Platform.getPlatform() == Platform.PLATFORM_MACINTOSH;

    /*
     * Menu children of Mac screen menu bar menus may not fire on affected Java
     * versions. The Java version in which this is fixed can be given with the
     * system property below.
     */
    private static final String MAC_SCREEN_MENU_BAR_FIX_PROP = "com.blackboard.collaborate.screenMenuBarFixedIn";
    /**
     * The system property replaces the default "1.7+" pattern, so the version treated as fixed can
     * be set without a rebuild.
     */
    private static final String MAC_SCREEN_MENU_BAR_FIX_VERS =
        System.getProperty(MAC_SCREEN_MENU_BAR_FIX_PROP, "1.7+");
    /**
     * This is evaluated once when the class loads, so the property must be set before this class
     * is first used.
     */
    private static final boolean MAC_SCREEN_MENU_BAR_FIXED =
        Platform.checkJavaVersion(MAC_SCREEN_MENU_BAR_FIX_VERS);
    /** Is the menu children screen menu bar issue present? */
    public static final boolean MAC_SCREEN_MENU_ITEMS_DO_NOT_FIRE =
        IS_MAC && Platform.checkJavaVersion("1.6.0_51+") &&
            !MAC_SCREEN_MENU_BAR_FIXED;

    /*
     * On affected Java versions, Java Web Start programs in one JVM may share
     * the same Swing context, so running more than one of them can fail. The
     * Java version in which this is fixed can be given with the system
     * property below.
     */
    private static final String JWS_HAS_MULTIPLE_CONTEXTS_FIX_PROP =  "com.blackboard.collaborate.swingContextFixedIn";
    /**
     * The default "99+" names a version beyond any current runtime, so the issue counts as unfixed
     * unless the property says otherwise.
     */
    private static final String JWS_HAS_MULTIPLE_CONTEXTS_FIX_VERS =
        System.getProperty(JWS_HAS_MULTIPLE_CONTEXTS_FIX_PROP,  "99+");
    /**
     * In the flag below, && binds tighter than ||, so this fix flag only clears the 1.7.0_25+
     * branch; a matching 1.6 runtime is reported whatever the property says.
     */
    private static final boolean JWS_HAS_MULTIPLE_CONTEXTS_FIXED =
        Platform.checkJavaVersion(JWS_HAS_MULTIPLE_CONTEXTS_FIX_VERS);
    /** Is the JWS launch conflict present? */
    public static final boolean JWS_HAS_MULTIPLE_CONTEXTS =
        Platform.checkJavaVersion("1.6.0_51+") &&
            Platform.checkJavaVersion("1.6*") ||
            Platform.checkJavaVersion("1.7.0_25+") &&
                !JWS_HAS_MULTIPLE_CONTEXTS_FIXED;
}
