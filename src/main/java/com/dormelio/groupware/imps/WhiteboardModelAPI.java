package com.dormelio.groupware.imps;

import com.dormelio.groupware.imps.whiteboard.WhiteboardScreenNode;
import com.dormelio.imps.ImpsAPI;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * A component that implements this interface provides a means for other
 * entities such as the split group to parse a whiteboard file and
 * generate an internal model representing the whiteboard's contents.
 */
public interface WhiteboardModelAPI extends ImpsAPI
{
    /**
     * Reads whiteboard data from the given file, and generates an internal
     * model of the whiteboard's contents.  The whiteboard will have a new,
     * unique set of UIDs, regardless of the UIDs contained in the original
     * whiteboard data file.
     *
     * @param src the file to read whiteboard data from.
     * @return a reference to the generated whiteboard model.
     * @throws IOException if an error occurs while reading.
     */
    public WhiteboardScreenNode readWhiteboard(File src) throws IOException;
    /**
     * URL overload of readWhiteboard with the same rule: the returned model gets fresh UIDs
     * whatever the source contains, and read errors raise IOException.
     */
    public WhiteboardScreenNode readWhiteboard(URL src) throws IOException;
}
