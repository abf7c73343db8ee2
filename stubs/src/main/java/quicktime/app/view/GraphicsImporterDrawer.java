/*
 * Stand-in for QuickTime for Java (quicktime.*), the macOS media framework, which no
 * registry serves and which this machine does not have: a session never opens, so callers
 * take their path for a missing QuickTime.
 */
package quicktime.app.view;

import quicktime.QTException;
import quicktime.std.image.GraphicsImporter;

public class GraphicsImporterDrawer
{
    private final GraphicsImporter importer;

    public GraphicsImporterDrawer(GraphicsImporter importer) throws QTException
    {
        this.importer = importer;
    }
}
