package com.dormelio.groupware.player.module;

import com.dormelio.platform.Platform;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter for the VCR chooser dialog: accepts traversable directories
 * and non-empty ".vcr" files.
 */
class VcrFileFilter extends FileFilter {
    private final PlayerModule.ChooseVCR dialog;

    VcrFileFilter(PlayerModule.ChooseVCR dialog) {
        this.dialog = dialog;
    }

    public boolean accept(File file) {
        // The && binds tighter than ||, so the non-empty test applies to files only. The suffix
        // test ignores case.
        return Platform.isTraversableDirectory(file) ||
                file.getName().toLowerCase().endsWith(".vcr") && file.length() > 0;
    }

    public String getDescription() {
        return dialog.module.i18n.getString("PlayerModule.vcrFileDescription");
    }
}
