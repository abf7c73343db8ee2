/*
 * Stand-in for QuickTime for Java (quicktime.*), the macOS media framework, which no
 * registry serves and which this machine does not have: a session never opens, so callers
 * take their path for a missing QuickTime.
 */
package quicktime.app.view;

import java.awt.Dimension;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

import quicktime.QTException;

public class QTImageProducer implements ImageProducer
{
    public QTImageProducer(GraphicsImporterDrawer drawer, Dimension size) throws QTException
    {
        throw new QTException("QuickTime is not available on this platform");
    }

    public void addConsumer(ImageConsumer ic)
    {
    }

    public boolean isConsumer(ImageConsumer ic)
    {
        return false;
    }

    public void removeConsumer(ImageConsumer ic)
    {
    }

    public void startProduction(ImageConsumer ic)
    {
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic)
    {
    }
}
