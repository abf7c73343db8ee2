package com.dormelio.compatibility.attendeeService;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import sun.awt.ConstrainableGraphics;

/**
 * This JFrame replaces point-to-point drawing behavior with
 * drawing only regions of a virtual component image that have
 * changed between two images.
 *
 */
public class MiningFrame extends JFrame
{
    private static final boolean MAJOR_ECHO = true;
    private BufferedImage paneImage = null;
    private Graphics paneGraphics = null;
    private ImageDialog display = new ImageDialog(this, this);
    private ImageDialog monitor = new ImageDialog(this, this);
    private ImageDialog monitorDiffs = new ImageDialog(this, this);
    private MyRootPane root;
    private JRootPane oldRootPane;
    private MyRepaintManager myRepaintManager;
    public boolean ghost = true;
    private Rectangle dirtyRegion = new Rectangle();
    private Rectangle newDirtyRegion = new Rectangle();
    private boolean noRegionDirty = true;
    private int[] oldImage = null;
    private int[] newImage = null;
    private int width;
    private int height;

    /**
     * Constructs a MiningFrame.
     */
    public MiningFrame()
    {
        // Replaces the current RepaintManager, so every Swing repaint in this context passes
        // through this frame's manager.
        myRepaintManager = new MyRepaintManager(this);
        javax.swing.RepaintManager.setCurrentManager(myRepaintManager);
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        oldRootPane = getRootPane();
        // The custom root pane redirects getGraphics while ghosting. oldRootPane keeps the one
        // JFrame created.
        root = new MyRootPane(this);
        root.setName(getName());
        setRootPane(root);
        display.setVisible(true);
        monitor.setVisible(true);
        monitorDiffs.setVisible(true);
        this.repaint();
        // Resizes rebuild the offscreen image only while ghosting.
        addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                paneResized(e.getComponent(), false);
            }
        });
    }

    /**
     * Constructs a MiningFrame with the specified title.
     *
     * @param title The frame title
     */
    public MiningFrame(String title)
    {
        super(title);
        myRepaintManager = new MyRepaintManager(this);
        javax.swing.RepaintManager.setCurrentManager(myRepaintManager);
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        oldRootPane = getRootPane();
        root = new MyRootPane(this);
        setRootPane(root);
        root.setName(getName() + "." + title);
        display.setVisible(true);
        monitor.setVisible(true);
        this.repaint();
        addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                paneResized(e.getComponent(), false);
            }
        });
    }

    /**
     * Toggle ghost behavior on or off; default is on.  When ghost behavior
     * is off, this component behaves like its parent JFrame.
     * When ghost behavior is on, then changes are filtered to contain only
     * changed regions.
     *
     * @param enable enables or disables ghost behavior.
     */
    public void enableGhost(boolean enable)
    {
        ghost = enable;
        this.repaint();
        display.displayPanel.repaint();
    }

    /**
     * Sets drawing behavior to point-to-point unless ghost behavior switched
     * on, then the drawing behavior is redirected to internal graphics context.
     *
     * @return the current graphics to draw upon
     */
    public Graphics getGraphics()
    {
        if (!ghost)
        {
            return super.getGraphics();
        } else
        {
            return getMyGraphics(this);
        }
    }

    /**
     * Get graphics to use for painting operations
     * @param c Component for dimension & font information
     * @return the current graphics to draw upon
     */
    public Graphics getMyGraphics(Component c)
    {
        // The offscreen image is created on first use even when ghosting is off.
        if (paneImage == null)
        {
            paneResized(c, true);
        }
        // Each call creates a new Graphics. Only the latest is kept in paneGraphics and disposed
        // on the next resize.
        paneGraphics = paneImage.createGraphics();
        // c's position is relative to its parent. Translating and clipping lets c draw at that
        // offset inside the frame-sized image.
        if (paneGraphics instanceof ConstrainableGraphics)
        {
            ((ConstrainableGraphics) paneGraphics).constrain(c.getX(), c.getY(),
                                                             c.getWidth(), c.getHeight());
        } else
        {
            paneGraphics.translate(c.getX(), c.getY());
            paneGraphics.setClip(0, 0, c.getWidth(), c.getHeight());
        }
        paneGraphics.setFont(c.getFont());
        return paneGraphics;
    }

    /**
     * When the frame is resized, a new virtual drawing context must be
     * created to support the new size.  When ghost behavior is on, the
     * change is immediate; when it is off, nothing is created unless forced.
     *
     * @param force if true, forces creation of the virtual drawing context
     *              even when ghost behavior is off
     */
    final void paneResized(Component comp, boolean force)
    {
        // A resize discards the old contents: the new image is blank and fully marked dirty, so
        // the next paintDirtyRegions sends it whole. For example, a 400x300 frame gives 120000
        // ARGB ints.
        if (ghost || force)
        {
            if (paneGraphics != null)
            {
                paneGraphics.dispose();
            }
            width = comp.getSize().width;
            height = comp.getSize().height;
            paneImage = new BufferedImage(width, height,
                                          BufferedImage.TYPE_INT_ARGB);
            noRegionDirty = false;
            oldImage = null;
            dirtyRegion.setBounds(0, 0, width, height);
            display.setImg(paneImage);
        }
    }

    /**
     * Paints the frame.  While ghosting, creates the virtual drawing
     * context if necessary and paints through the frame's own graphics.
     *
     * @param g the system default graphics context
     */
    public void paint(Graphics g)
    {
        if (ghost)
        {
            if (paneImage == null)
            {
                paneResized(this, true);
            }
            // super.getGraphics() bypasses this class's override, so while ghosting the frame
            // paints to its real surface and g is ignored.
            Graphics g1 = super.getGraphics();
            super.paint(g1);
            g1.dispose();
        } else
        {
            super.paint(g);
        }
    }

    /**
     * Diffs area against the last sent pixels, encodes the changes, decodes them back into
     * paneImage and updates the monitors. area is clipped in place.
     */
    private void sendChanges(Rectangle area, boolean reset)
    {
        int[] outputInts;

        //If no old image then this is first paint to canvas.
        if (oldImage == null)
        {
            // First call: the whole image becomes the baseline and is sent in full, and area is
            // widened to the full canvas.
            if (paneImage == null)
            {
                return; //nothing to paint on
            }
            oldImage = new int[width * height];
            oldImage = paneImage.getRGB(0, 0, width, height, oldImage, 0,
                                        width);
            outputInts = oldImage;
            //Invalidate the current dirty region coordinates.
            area.x = 0;
            area.y = 0;
            area.width = width;
            area.height = height;
        } else
        {//normal display operation:
            //we have a previous image to compare
            //Clip the area to the canvas
            if (area.x < 0)
            {
                // Clips area to the canvas, e.g. x=-10, width=50 becomes x=0, width=40. A negative
                // size means the area lies outside; zero size passes on.
                area.width += area.x;
                area.x = 0;
            }
            if (area.y < 0)
            {
                area.height += area.y;
                area.y = 0;
            }
            if (area.width + area.x > width)
            {
                area.width = width - area.x;
            }
            if (area.height + area.y > height)
            {
                area.height = height - area.y;
            }
            if (area.width < 0 || area.height < 0)
            {
                return; //outside of canvas
            }

            //Copy the current area of interest out of the image
            int[] aoi = new int[area.width * area.height];
            try
            {
                aoi = paneImage.getRGB(area.x, area.y, area.width, area.height,
                                       aoi, 0, area.width);
            } catch (Exception e)
            {
                System.out.println(e.getMessage() + "\n" +
                                   "    area: " + area.x + ", " + area.y + ", " +
                                   area.width + ", " + area.height + "\n" +
                                   "  Canvas: " + width + ", " + height);
                return;
            }

            //Compare AOI with Old AOI and reduce to delta array
            int newIndex = 0;
            int oldIndex = 0;
            int byteCount = 0;
            //Create the output array
            outputInts = new int[aoi.length];
            // Unchanged pixels become 0 in the output. Changed ones are copied out and into
            // oldImage, so the baseline always holds what was last sent.
            for (int newY = 0; newY < area.height; newY++)
            {
                for (int newX = 0; newX < area.width; newX++)
                {
                    //calculate indices for new and old arrays
                    newIndex = newX + area.width * newY;
                    // oldImage is full width. With area at (10,5) and width 400, the area's first
                    // pixel is 10 + 400*5 = 2010.
                    oldIndex = area.x + newX + width * (area.y + newY);
                    //Compare colors

                    long oldPixel;
                    long newPixel;
                    try
                    {
                        oldPixel = ((long) oldImage[oldIndex] & 0xFFFFFFFF);
                        newPixel = ((long) aoi[newIndex] & 0xFFFFFFFF);
                    } catch (Exception e)
                    {
                        System.out.println(e.getMessage());
                        return;
                    }
                    if (oldPixel != newPixel)
                    {
                        byteCount++;
                        oldImage[oldIndex] = (int) ((long) newPixel &
                                                    0xFFFFFFFF);
                        outputInts[newIndex] = (int) ((long) newPixel &
                                                      0xFFFFFFFF);
                    } else
                    {
                        outputInts[newIndex] = 0;
                    }
                }
            }

            // byteCount counts pixels, not bytes; the log multiplies by 4 for ARGB bytes. With no
            // change nothing is encoded or shown.
            if (byteCount <= 0)
            {
                return;
            } //no change
            System.out.print(
                    "Area: " + (aoi.length * 4) + ", Pixels changed: " +
                    (byteCount * 4));
        }

        try
        {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

            //Compress the changes
            sendCompressedImage(area.x, area.y,
                                area.width, area.height, outputInts, bytesOut,
                                reset);
            byte[] bytes = bytesOut.toByteArray();
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);

            System.out.println(", Compressed length: " + bytesIn.available());

            //Buffer the changes to the virtual image
            paneImage = receiveCompressedImage(bytesIn, paneImage, true);

            // monitor shows only the changed pixels; monitorDiffs shows the area after merging.
            int[] aoi = new int[outputInts.length];
            aoi = paneImage.getRGB(area.x, area.y, area.width, area.height,
                                   aoi, 0, area.width);
            BufferedImage newi = new BufferedImage(area.width, area.height,
                    BufferedImage.TYPE_INT_ARGB);
            BufferedImage newaoi = new BufferedImage(area.width, area.height,
                    BufferedImage.TYPE_INT_ARGB);
            newaoi.setRGB(0, 0, area.width,
                          area.height, aoi, 0, area.width);
            newi.setRGB(0, 0, area.width,
                        area.height, outputInts, 0, area.width);

            monitor.setImg(newi);
            monitor.repaint();
            monitorDiffs.setImg(newaoi);
            monitorDiffs.repaint();

            //draw new image
            display.displayPanel.repaint(area);
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }


    /**
     * Stream layout: deflated big-endian ints x, y, w (negated for reset), h, then w*h pixels row
     * by row. Empty data writes nothing. A reset with zero width cannot be signalled, since -0 is
     * 0.
     */
    public void sendCompressedImage(int x, int y, int w, int h,
                                    int[] data, OutputStream dataOut, boolean reset)
            throws IOException
    {
        if (data.length > 0)
        {
            OutputStream dOut = new DeflaterOutputStream(dataOut);
            sendInt(dOut, x);
            sendInt(dOut, y);
            sendInt(dOut, reset ? -w : w);
            sendInt(dOut, h);
            sendInts(dOut, data);
            // Closing finishes the deflate stream and also closes dataOut.
            dOut.close();
        }
    }

    /**
     * Big-endian, the same order as DataOutputStream.writeInt: 0x01020304 is written as 01 02 03
     * 04.
     */
    private void sendInt(OutputStream dOut, int value)
            throws IOException
    {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (0xFF & (value >> 24));
        bytes[1] = (byte) (0xFF & (value >> 16));
        bytes[2] = (byte) (0xFF & (value >> 8));
        bytes[3] = (byte) (0xFF & (value >> 0));
        dOut.write(bytes);
    }

    private void sendInts(OutputStream dOut, int[] values)
            throws IOException
    {
        byte[] bytes = new byte[values.length * 4];
        int index = 0;
        for (int i = 0; i < values.length; i++)
        {
            int value = values[i];
            bytes[index++] = (byte) (0xFF & (value >> 24));
            bytes[index++] = (byte) (0xFF & (value >> 16));
            bytes[index++] = (byte) (0xFF & (value >> 8));
            bytes[index++] = (byte) (0xFF & (value >> 0));
        }
        dOut.write(bytes);
    }

    private int readInt(InputStream dIn)
            throws IOException
    {
        byte[] inBytes = new byte[4];
        dIn.read(inBytes);
        // Masking each byte with 0xFF stops sign extension. Without it, byte 0x80 would become
        // 0xFFFFFF80 and corrupt the higher bytes.
        int result = ((0xFF & inBytes[0]) << 24) |
                     ((0xFF & inBytes[1]) << 16) |
                     ((0xFF & inBytes[2]) << 8) |
                     (0xFF & inBytes[3]);
        return result;
    }

    private int[] readInts(InputStream dIn, int valueCount)
            throws IOException
    {
        int[] values = new int[valueCount];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = readInt(dIn);
        }
        return values;
    }

    /**
     * Decodes one patch. A negative width means reset: the patch replaces original instead of
     * being drawn onto it, and x and y are ignored. A zero-sized patch returns original unchanged.
     */
    public BufferedImage receiveCompressedImage(InputStream dataIn,
                                                BufferedImage original,
                                                boolean flushOriginal)
            throws IOException
    {
        InputStream dIn = new BufferedInputStream(
                new InflaterInputStream(dataIn));
        int x = readInt(dIn);
        int y = readInt(dIn);
        int w = readInt(dIn);
        boolean reset = (w < 0);
        if (reset)
        {
            w = -w;
        }
        int h = readInt(dIn);
        if (w > 0 && h > 0)
        {
            int[] data = readInts(dIn, w * h);
            BufferedImage newImage = new BufferedImage(w, h,
                    BufferedImage.TYPE_INT_ARGB);
            newImage.setRGB(0, 0, w, h,
                            data, 0, w);
            if (reset || original == null)
            {
                // Flushing releases the replaced image's cached resources. The caller must not go
                // on using original after a reset.
                if (flushOriginal && original != null)
                {
                    original.flush();
                }
                return newImage;
            }
            // The default SrcOver composite blends the patch, so its transparent pixels keep
            // original's pixels.
            Graphics2D g2 = original.createGraphics();
            g2.drawImage(newImage, x, y, null);
            g2.dispose();
            return original;
        } else
        {
            return original;
        }
    }


    /**
     * Root pane whose graphics are redirected to the frame's virtual
     * drawing context while ghost behavior is on.
     */
    public static class MyRootPane extends JRootPane
    {
        private final MiningFrame frame;

        public MyRootPane(MiningFrame frame)
        {
            this.frame = frame;
        }

        /**
         * Sets drawing behavior to point-to-point unless ghost behavior switched
         * on, then the drawing behavior is redirected to internal graphics context.
         *
         * @return the current graphics to draw upon
         */
        public Graphics getGraphics()
        {
            if (!frame.ghost)
            {
                return super.getGraphics();
            } else
            {
                return frame.getMyGraphics(this);
            }
        }
    }

    /**
     * This dialog is used to monitor the images produced
     * in the ghost paint operations.
     */
    static class ImageDialog extends JDialog
    {
        BufferedImage img;
        JPanel displayPanel;
        JLabel label;
        private final MiningFrame frame;

        public ImageDialog(MiningFrame frame, Frame owner)
        {
            super(owner);
            this.frame = frame;
            img = null;
            displayPanel = new JPanel()
            {
                // Replaces painting entirely: no background or children, only img at the origin.
                public void paint(Graphics g)
                {
                    if (img != null)
                    {
                        g.drawImage(img, 0, 0, null);
                    }
                }
            };
            label = new JLabel();
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(displayPanel, BorderLayout.SOUTH);
            getContentPane().add(label, BorderLayout.NORTH);
        }

        public Container getDisplay()
        {
            return displayPanel;
        }

        public void setImg(BufferedImage img)
        {
            // The label and size update run later on the event thread and read img at that time,
            // so the latest setImg wins.
            this.img = img;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    Dimension newSize = new Dimension(ImageDialog.this.img.getWidth(),
                                                      ImageDialog.this.img.getHeight());
                    if (ImageDialog.this.img != null)
                    {
                        label.setText("Image: (" + ImageDialog.this.img.getWidth() + ", " +
                                      ImageDialog.this.img.getHeight() + ")");
                    } else
                    {
                        label.setText("Null Image");
                    }
                    displayPanel.setPreferredSize(newSize);
                    pack();
                }
            });
        }
    }

    /**
     * Class MyRepaintManager manages regions to repaint on the container
     * Mining Frame.
     */
    public static class MyRepaintManager extends javax.swing.RepaintManager
    {
        private final MiningFrame frame;

        public MyRepaintManager(MiningFrame frame)
        {
            this.frame = frame;
        }

        /**
         * Paints the dirty regions, then sends the frame's accumulated
         * dirty region if there is one.
         */
        public void paintDirtyRegions()
        {
            // Swing paints first, so paneImage already holds the new pixels when they are diffed
            // and sent.
            super.paintDirtyRegions();
            if (frame.isVisible())
            {
                if (!frame.noRegionDirty)
                {
                    frame.sendChanges(frame.dirtyRegion, false);
                }
                // The accumulated region is cleared only while the frame is visible. Otherwise it
                // keeps growing until the frame is shown.
                frame.noRegionDirty = true;
            }
        }

        /**
         * Called when a JComponent object is expected to update;
         * also accumulates the region into the frame's dirty region.
         */
        public void addDirtyRegion(JComponent c, int x, int y,
                                   int width, int height)
        {
            // Invisible components are dropped before Swing sees them, so they are never queued
            // for repaint.
            if (!c.isVisible())
            {
                return;
            }
            super.addDirtyRegion(c, x, y, width, height);
            Container rootContainer = returnRoot(c);
            // Only regions under this frame accumulate. Each is converted to frame coordinates and
            // unioned into one bounding box, e.g. (0,0,10,10) and (50,50,10,10) give (0,0,60,60).
            if (width > 0 && height > 0 && frame.isVisible() &&
                rootContainer == (Container) frame)
            {
                frame.newDirtyRegion.setBounds(x, y, width, height);
                // convertRectangle returns a new Rectangle, so the field is reassigned rather than
                // updated.
                frame.newDirtyRegion = SwingUtilities.convertRectangle(c,
                        frame.newDirtyRegion, frame);
                //If no dirtyRegion is currently rectangle then set the dirtyRegion
                //to the newDirtyRegion
                if (frame.noRegionDirty)
                {
                    frame.dirtyRegion.setBounds(frame.newDirtyRegion.x,
                                                frame.newDirtyRegion.y, frame.newDirtyRegion.width,
                                                frame.newDirtyRegion.height);
                } else
                {
                    //region is already dirty: add region to dirtyregion
                    frame.dirtyRegion = ((java.awt.Rectangle) frame.dirtyRegion).union(
                            (java.awt.Rectangle) frame.newDirtyRegion);
                }
                frame.noRegionDirty = false;
            }
        }

        /**
         * Prints each JComponent ancestor and returns the same root that returnRoot finds.
         */
        private Container displayComponentTree(JComponent c)
        {
            System.out.println("JComponent: " +
                               (c.getName() == null ? c.getClass().getName()
                                                    : c.getName()) +
                               ", " + "bounds: " + c.getBounds());
            if (c.getParent() instanceof JComponent)
            {
                return displayComponentTree((JComponent) c.getParent());
            } else if (c.getParent() == null)
            {
                System.out.println("JComponent with null parent: " +
                                   c.getClass().getName());
                return c;
            } else
            {
                System.out.println("Component parent: " +
                                   c.getParent().getClass().getName());
                return c.getParent();
            }
        }

        /**
         * Climbs while parents are JComponents. It returns the first non-JComponent parent, which
         * is the frame for contents of its root pane, or the topmost component when detached.
         */
        private Container returnRoot(JComponent c)
        {
            if (c.getParent() instanceof JComponent)
            {
                return returnRoot((JComponent) c.getParent());
            } else if (c.getParent() == null)
            {
                return c;
            } else
            {
                return c.getParent();
            }
        }
    }
}
