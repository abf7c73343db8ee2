package com.dormelio.groupware.agenda.module;

import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filter to only display files that can be launched.
 */
class ApplicationFilter extends javax.swing.filechooser.FileFilter {
    private String description;

    /**
     * Initializes the localized message.
     */
    public ApplicationFilter(I18n i18n) {
        // The description is fixed when the filter is built, while accept checks the platform
        // again on every call.
        switch (Platform.getPlatform()) {
            case 1: // Windows
                description = i18n.getString("ExecutableTask.windowsApplicationFilterDescription");
                break;

            case 2: // Mac OS
                description = i18n.getString("ExecutableTask.macApplicationFilterDescription");
                break;

            default:
                description = i18n.getString("ExecutableTask.unixApplicationFilterDescription");
                break;
        }
    }

    /**
     * Returns true if and only if the file looks like an application or
     * script on this platform, or is a traversable directory.
     *
     * @param f not null file to check
     * @return true if application is likely on this platform
     */
    public boolean accept(File f) {
        // Directories are accepted before any name test so the user can still navigate into them.
        if (Platform.isTraversableDirectory(f)) {
            // allows navigation
            return true;
        }
        // Lower-casing makes the tests case-insensitive. For example, "Run.SH" becomes "run.sh"
        // and passes on the default platform.
        String name = f.getName().toLowerCase();

        switch (com.dormelio.platform.Platform.getPlatform()) {
            case 1: // Windows
                return name.endsWith(".exe") || name.endsWith(".com");

            case 2: // Mac OS
                // A name with no dot at all, or one ending in ".app", counts as launchable here.
                return name.indexOf('.') == -1 || name.endsWith(".app");

            default:
                // Extensionless names and common shell-script suffixes are accepted. File
                // permissions are not checked.
                return (name.indexOf('.') == -1 || name.endsWith(".sh") ||
                        name.endsWith(".csh") || name.endsWith(".ksh") ||
                        name.endsWith(".tcsh"));
        }
    }

    /**
     * Returns the localized message describing the files this filter
     * accepts.
     */
    public String getDescription() {
        return description;
    }
}
