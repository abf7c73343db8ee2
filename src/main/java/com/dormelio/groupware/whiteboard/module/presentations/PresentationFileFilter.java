package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;

/**
 * The file filter of a presentation importer: it offers the importer's files in the whiteboard's
 * open dialog, described by the importer's "&lt;class&gt;.description" string.
 */
public abstract class PresentationFileFilter extends AbstractWBFileFilter
{
    /**
     * @param fileExtension the extension of the presentation files
     */
    public PresentationFileFilter(String fileExtension)
    {
        super(fileExtension);
    }
}
