package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public interface FileConversionAPI extends ImpsAPI
{
    /**
     * Reports whether a document with this name can be converted; convert() takes the same name
     * alongside the source file.
     */
    public boolean canConvert(String name);

    /**
     * Converts the designated document to a file in a format suitable for
     * presentation.
     *
     * @param srcDoc source document to convert.
     * @param options conversion options (may be <code>null</code>)
     *
     * @return a file containing the converted document, or <code>null</code>
     * if the conversion didn't complete but didn't throw an exception either.
     *
     * @throws IOException if unable to convert the document. The reason
     * for the failure will be held in the exception.
     */
    public File convert(File srcDoc, String name, Map options) throws IOException;
}
