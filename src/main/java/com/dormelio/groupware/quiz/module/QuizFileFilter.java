package com.dormelio.groupware.quiz.module;

import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter accepting quiz files and traversable directories.
 */
public class QuizFileFilter extends FileFilter
{
    private static I18n i18n = new I18n(QuizFileFilter.class);
    private String ext = "vcq";
    private String description = i18n.getString("QuizFileFilter.description");

/**
 * Whether a given file is accepted by the filter.
 *
 * @param f the file to check
 * @return true for traversable directories and quiz files
 */
    public boolean accept(File f)
    {
        // A null file is rejected, not passed on to the directory or extension checks.
        if (f == null) {
            return false;
        }

        // Directories are accepted so the chooser can browse into them. The extension match
        // ignores case, so both "a.vcq" and "A.VCQ" pass.
        return Platform.isTraversableDirectory(f) ||
        ext.equalsIgnoreCase(Utils.getExtension(f));
    }

/**
 * Gets the suffix attribute of the QuizFileFilter object
 *
 * @return The suffix value
 */
    public String getSuffix()
    {
        return ext;
    }

/**
 * Gets the description attribute of the QuizFileFilter object
 *
 * @return The description value
 */
    public String getDescription()
    {
        return description;
    }
}
