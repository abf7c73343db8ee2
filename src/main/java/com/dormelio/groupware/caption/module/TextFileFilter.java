package com.dormelio.groupware.caption.module;

import com.dormelio.platform.Platform;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Encapsulates the FileFilter used to show only text and directories in the file open/save dialog.
 */
class TextFileFilter
    extends FileFilter
{
    /** The bean for this component */
    private final CaptionBean bean;

    /**
     * Constructs an instance of the file filter.
     *
     * @param bean the bean for this component.
     */
    TextFileFilter(CaptionBean bean)
    {
        this.bean = bean;
    }

    /** Implementation of FileFilter interface */
    public String getDescription()
    {
        return CaptionBean.i18n.getString("CaptionBean.txtFilterDesc");
    }

    /**
     * Implementation the the FileFilter interface that determines
     * if the specified file should be accepted by the filter as
     * traversible or to be opened.
     *
     * @param   f The specified file.
     * @return  true if the file is accepted, false otherwise.
     */
    public boolean accept(File f)
    {
        // Directories are accepted so the user can navigate the dialog to the file.
        if (Platform.isTraversableDirectory(f))
        {
            return true;
        }
        else if (f.isFile())
        {
            String nm = f.getName();
            int ln = nm.length();

            // The shortest acceptable name is five characters, such as "a.txt"; a bare ".txt" has
            // no base name and is rejected.
            if (ln < 5)
            {
                return false;
            }
            else if (nm.substring(ln - 4).equalsIgnoreCase(".txt"))
            {
                // The suffix check ignores case, so "NOTES.TXT" is accepted as well.
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            // Anything that is neither a traversable directory nor a regular file is rejected.
            return false;
        }

    } // end accept()

} // end class TextFileFilter
