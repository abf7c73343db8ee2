/*
 * Converts PICT data into AWT images through QuickTime for Java. The constructor opens a QuickTime
 * session only to read the installed version, and isAvailable uses that version to report whether
 * this helper can be used. The File overloads read the bytes with PICTImporter.readFileData and
 * pass them to the matching byte-array overloads. Each byte-array conversion opens its own session
 * and closes it in a finally block.
 */
package com.dormelio.gui.imageLoading;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.QTImageProducer;
import quicktime.qd.QDRect;
import quicktime.std.image.GraphicsImporter;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

/**
 * A {@link PICTHelper} implementation that uses QuickTime for Java to perform
 * the PICT-to-image conversion.
 */
class QT4JHelper extends PICTHelper {

    /**
     * Set once by the constructor; after that, isAvailable and toString only read these.
     */
    private int version = 0;
    private int major = 0;
    private int minor = 0;


    /**
     * Main constructor.
     *
     * @throws quicktime.QTException QT initialization error
     */
    QT4JHelper() throws QTException {
        // The session stays open only while the version is read, and the finally block closes it
        // even if a getter throws.
        QTSession.open();
        try {
            version = QTSession.getQTVersion();
            major = QTSession.getMajorVersion();
            minor = QTSession.getMinorVersion();
        }
        finally {
            QTSession.close();
        }
    }


    /** {@inheritDoc} */
    public boolean isAvailable() {
        // Requires QuickTime 6.2 or later: for example 6.1 gives false, while 6.2 and 7.0 give
        // true.
        return major > 6 || (major == 6 && minor >= 2);
    }


    /** {@inheritDoc} */
    public Image convertToImage(File f) throws Throwable {
        byte[] data = PICTImporter.readFileData(f);
        return convertToImage(data);
    }


    /** {@inheritDoc} */
    public Image convertToImage(File f, Dimension size) throws Throwable {
        byte[] data = PICTImporter.readFileData(f);
        return convertToImage(data, size);
    }


    /** {@inheritDoc} */
    public Image convertToImage(byte[] data) throws Throwable {

        QTSession.open();
        try {
            QTHandle h = new QTHandle(data);
            GraphicsImporter imp = new GraphicsImporter(QTUtils.toOSType("PICT"));

            imp.setDataHandle(h);

            GraphicsImporterDrawer drawer = new GraphicsImporterDrawer(imp);
            // The natural bounds are the picture's own unscaled size, which sets the size of the
            // image produced.
            QDRect r = imp.getNaturalBounds();

            Dimension dim = new Dimension(r.getWidth(), r.getHeight());
            QTImageProducer prod = new QTImageProducer(drawer, dim);

            Image img = Toolkit.getDefaultToolkit().createImage(prod);

            return img;
        }
        finally {
            QTSession.close();
        }
    }


    /** {@inheritDoc} */
    public Image convertToImage(byte[] data, Dimension size) throws Throwable {
        // A null size means no target size, so the picture keeps its natural size.
        if (size == null) {
            return convertToImage(data);
        }

        QTSession.open();
        try {
            QTHandle h = new QTHandle(data);
            GraphicsImporter imp = new GraphicsImporter(QTUtils.toOSType("PICT"));

            imp.setDataHandle(h);

            GraphicsImporterDrawer drawer = new GraphicsImporterDrawer(imp);
            QDRect r = imp.getNaturalBounds();

            Dimension dim = new Dimension(r.getWidth(), r.getHeight());
            // If either size is zero or negative, scaling is skipped and the natural size is used.
            if (dim.width > 0 && dim.height > 0 && size.width > 0 && size.height > 0) {
                // Taking the smaller ratio keeps the aspect ratio inside the target, and the +0.5
                // rounds to the nearest pixel. For example, 400x200 into 100x100 gives min(0.25,
                // 0.5) = 0.25, so the image is 100x50.
                double scale = Math.min((double)size.width / (double)dim.width,
                                        (double)size.height / (double)dim.height);

                dim.width = (int)(dim.width * scale + 0.5);
                dim.height = (int)(dim.height * scale + 0.5);
            }

            QTImageProducer prod = new QTImageProducer(drawer, dim);

            Image img = Toolkit.getDefaultToolkit().createImage(prod);

            return img;
        }
        finally {
            QTSession.close();
        }
    }


    /** {@inheritDoc} */
    public String toString() {
        // The full version number is shown in hex, after the major and minor parts.
        return super.toString() + " QT "  + major + "." + minor +
                " (" + Integer.toHexString(version) + ")";
    }
}
