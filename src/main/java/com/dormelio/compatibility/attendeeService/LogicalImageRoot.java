/*
 * Turns repaints of one Swing container into image tiles for an AttendeeService feed.
 * setDirtyUnion gathers dirty rectangles in root coordinates; paintDirtyComponents paints that
 * area into an offscreen buffer and hands it to processTiles. That method either rebuilds the
 * full-frame copy when it is missing or too small and emits every tile of the area, or diffs the
 * area pixel by pixel against the stored frame and emits a tile for each changed region. Emitted
 * tiles go into a TileCache and then to the feed, and replayTiles serves a new subscription from
 * that cache.
 */
package com.dormelio.compatibility.attendeeService;

import com.dormelio.mediastream.imageprocessing.ImageUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LogicalImageRoot {

    private final static boolean SHOW_REPAINT = true;
    private final static boolean DEBUG_DISPLAY = true;
    /**
     * Returned by getSize while no positive size has been reported yet.
     */
    private final static Dimension MIN_DIMENSION = new Dimension(1,1);
    private final static Color CLEAR = new Color(0, true);

    /**
     * Receives the dirty area painted with its top-left at (0,0); allocated at the root's size and
     * reallocated only when the root outgrows it.
     */
    private BufferedImage updateImage = null;
    /**
     * Full copy of the last frame sent; once currentPixels is loaded, diffs go only to that array,
     * so this image lags until processTiles writes the array back before a rebuild.
     */
    private BufferedImage currentImage = null;
    private int [] currentPixels = null;
    /**
     * Scratch buffer as wide as updateImage; set to null whenever updateImage is replaced or
     * currentPixels is reloaded, so it is reallocated to match.
     */
    private int [] updatePixels = null;

    /**
     * Debug viewer that shows an image, outlines the clip of each repaint one pixel outside it,
     * and labels it with the root's dirty state.
     */
    static class ImageDialog extends JDialog {
        Image img;
        JPanel displayPanel;
        JLabel label;
        private final LogicalImageRoot imageRoot;

        public ImageDialog(final LogicalImageRoot imageRoot, Frame frame, String title) {
            super(frame,title);
            this.imageRoot = imageRoot;
            img = null;
            displayPanel = new JPanel() {
                public void paint(Graphics g) {
                    if (img != null) {
                        g.drawImage(img,0,0,null);
                        Rectangle clip = g.getClipBounds();
                        // The clip is widened to the whole panel so the outline, drawn just
                        // outside the repainted region, is not clipped away.
                        g.setClip(0,0,getWidth(),getHeight());
                        g.drawRect(clip.x - 1,clip.y -1, clip.width +2, clip.height +2);
                    }
                }
            };

            label = new JLabel();
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(displayPanel,BorderLayout.SOUTH);
            getContentPane().add(label,BorderLayout.NORTH);
        }

        public void repaintImg(int x, int y, int w, int h) {
            displayPanel.repaint(x,y,w,h);
        }

        public Container getDisplay() {
            return displayPanel;
        }

        public void setImg(int width, int height, int [] pixels) {
            BufferedImage debugImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
            // pixels must hold width*height RGB values in rows, with a scan width equal to width.
            debugImage.setRGB(0,0,width,height,pixels,0,width);
            this.setImg(debugImage);
        }

        public void setImg(Image img) {
            this.img = img;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The text reads the root's public dirty fields when this task runs, not when
                    // setImg was called.
                    label.setText("Dirty Component: " + imageRoot.dirtyContainer + "    " +
                            "Dirty Region: " + imageRoot.dirtyArea + "  " +
                            "Dirty Level: " + imageRoot.dirtyLevel);
                    // A MAX_VALUE width and height asks for the whole panel to be repainted.
                    ImageDialog.this.repaintImg(0,0,Integer.MAX_VALUE,Integer.MAX_VALUE);
                }
            });
        }
    }

    /**
     * Container that reported the highest level; it is not cleared after a paint.
     */
    public Container dirtyContainer;
    /**
     * Union of dirty rectangles in logicalRoot coordinates, or null when nothing awaits painting.
     */
    public Rectangle dirtyArea = null;
    /**
     * MIN_VALUE means no level yet, so any reported level replaces it.
     */
    public int dirtyLevel = Integer.MIN_VALUE;
    private Container logicalRoot;
    private Container commonRoot;
    private AttendeeService feed;

    /**
     * Guards tileCache and tile generation, apart from the monitor on this that guards the dirty
     * fields.
     */
    private Object lock = new Object() {};
    private TileCache tileCache = new TileCache();
    /**
     * Last size sent to the feed by setNewSize; read by getSize and replayTiles.
     */
    private int width = 0;
    private int height = 0;

    public LogicalImageRoot(Container logicalRoot, AttendeeService feed) {
		this.logicalRoot = logicalRoot;
		commonRoot = null;
		this.feed = feed;
    }

	public void dispose() {
	}

    /**
     * Resolved once and cached; a null result is looked up again on the next call.
     */
    public Container getCommonRoot() {
		if (commonRoot == null)
			commonRoot = ComponentRepaintManager.returnRoot(logicalRoot);

	    return commonRoot;
    }

    public Container getLogicalRoot() {
	return logicalRoot;
    }

    /**
     * Converts the rectangle from container coordinates into logicalRoot's, clips it to the root's
     * bounds and unions it into dirtyArea. For example, a container at (10,20) in the root
     * reporting (0,0,5,5) adds (10,20,5,5).
     */
    public void setDirtyUnion(int x, int y, int w, int h, Container container, int level) {
        synchronized(this) {
			Rectangle rect = new Rectangle(x,y,w,h);
			SwingUtilities.convertRectangle(container,rect,logicalRoot);
			SwingUtilities.computeIntersection(0,0,logicalRoot.getWidth(),logicalRoot.getHeight(),rect);

			// The first rectangle becomes dirtyArea itself; later ones are merged into it in
			// place.
			if (dirtyArea == null)
                dirtyArea = rect;
			else
			    SwingUtilities.computeUnion(rect.x,rect.y,rect.width, rect.height, dirtyArea);

			// Strictly greater, so on a tie the earlier container is kept.
			if (level > dirtyLevel) {
	            dirtyContainer = container;
                dirtyLevel = level;
			}
        }
    }

    public void paintDirtyComponents() {
        synchronized(this) {
            // Nothing to do when no region is pending or the union has a negative size.
            if (dirtyArea == null || dirtyArea.width < 0 || dirtyArea.height < 0)
                return;

            int width = logicalRoot.getWidth();
            int height = logicalRoot.getHeight();
            // Dropping updatePixels forces a buffer matching the new image to be allocated later.
            if (updateImage == null || width > updateImage.getWidth() || height > updateImage.getHeight()) {
                updateImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
                updatePixels = null;
            }

            Graphics paneGraphics = updateImage.createGraphics();
            // The clip is the dirty size and the translate moves the dirty corner to the origin,
            // so only that block is painted, at (0,0). With dirtyArea (100,50,30,20), root pixel
            // (100,50) lands at (0,0) and a 30x20 block is drawn.
            paneGraphics.setClip(0,0,dirtyArea.width,dirtyArea.height);
            paneGraphics.setFont(logicalRoot.getFont());
            paneGraphics.translate(-dirtyArea.x,-dirtyArea.y);
            logicalRoot.paint(paneGraphics);
            paneGraphics.dispose();

            processTiles(updateImage,dirtyArea);
            // Clearing both means the next setDirtyUnion starts a new union and any level wins.
            dirtyArea = null;
            dirtyLevel = Integer.MIN_VALUE;
         }
    }

    private void processTiles(BufferedImage updateImage, Rectangle rect) {
        //  Rebuild the current image when it is missing or smaller than the root.
        if (currentImage == null || currentImage.getWidth() < logicalRoot.getWidth() || currentImage.getHeight() < logicalRoot.getHeight()) {
            // currentPixels may hold diffs newer than currentImage, so they are written back
            // before the image is copied.
            if (currentPixels != null && currentImage != null)
                currentImage.setRGB(0,0,currentImage.getWidth(),currentImage.getHeight(),currentPixels,0,currentImage.getWidth());
            // Forces the generate methods to reload pixels from the rebuilt image.
            currentPixels = null;
            if (currentImage == null) {
                currentImage = new BufferedImage(logicalRoot.getWidth(),logicalRoot.getHeight(),BufferedImage.TYPE_INT_RGB);
                Graphics paneGraphics = currentImage.createGraphics();
                paneGraphics.setClip(0,0,logicalRoot.getWidth(),logicalRoot.getHeight());
                // Copies the rect-sized block at the origin of updateImage to rect's place in the
                // frame.
                paneGraphics.drawImage(updateImage,rect.x,rect.y,rect.x + rect.width,rect.y + rect.height,0,0,rect.width,rect.height,null);
                paneGraphics.dispose();
            } else {
                BufferedImage newImage = new BufferedImage(logicalRoot.getWidth(),logicalRoot.getHeight(),BufferedImage.TYPE_INT_RGB);
                Graphics paneGraphics = newImage.createGraphics();
                paneGraphics.setClip(0,0,logicalRoot.getWidth(),logicalRoot.getHeight());
                // The old frame is kept at its old size; newly exposed area stays black unless the
                // update block covers it.
                paneGraphics.drawImage(currentImage,0,0,currentImage.getWidth(),currentImage.getHeight(),null);
                paneGraphics.drawImage(updateImage,rect.x,rect.y,rect.x + rect.width,rect.y + rect.height,0,0,rect.width,rect.height,null);
                paneGraphics.dispose();
                currentImage = newImage;
            }
            // A rebuild always reports the size and resends every tile of the area, since the diff
            // base changed.
            setNewSize(true);
            generateAllTileArray(currentImage,rect);
        } else {
            setNewSize(false);
            // The size is reported only if the root changed since last time, and only changed
            // pixels become tiles.
            generateChangedTileArray(currentImage,updateImage,rect);
        }
    }

    private void generateChangedTileArray(BufferedImage current, BufferedImage update, Rectangle rect) {
        HashSet tileNumberMap = new HashSet();
        LinkedList changedTiles = new LinkedList();

        // Loaded once after each rebuild; afterwards the array, not currentImage, is kept current.
        if (currentPixels == null) {
            currentPixels = new int[current.getWidth() * current.getHeight()];
            current.getRGB(0,0,current.getWidth(),current.getHeight(),currentPixels,0,current.getWidth());
            updatePixels = null;
        }

        if (updatePixels == null)
             updatePixels = new int[update.getWidth() * update.getHeight()];

        // Read the freshly painted dirty region into the update pixel buffer.
        update.getRGB(0,0,Math.min(rect.width, update.getWidth()),Math.min(rect.height, update.getHeight()),updatePixels,0,update.getWidth());

        Tile [] tileArray;

        synchronized (lock) {
            for (int x = 0; x < rect.width && x < current.getWidth(); x++) {
                for (int y = 0; y < rect.height && y < current.getHeight(); y++) {
                    // d indexes the full frame, u the update block. With frame width 200, rect at
                    // (100,50), x=3 and y=2: d = 103 + 52*200 = 10503, u = 3 + 2*update width.
                    int d =  rect.x + x + ((rect.y + y) * current.getWidth());
                    int u = x + (y * update.getWidth());
                    // Unchanged pixels produce nothing.
                    if (y >= rect.height || x >= rect.width || currentPixels[d] == updatePixels[u])
                        continue;

                    // The stored frame takes the new value so the next diff compares against what
                    // was sent.
                    currentPixels[d] = updatePixels[u];
                    Integer tileNumber = new Integer(ImageUtilities.getTileNumberFromPixel(x + rect.x, y + rect.y));

                    // One Tile per tile number, built at the first changed pixel found in it, with
                    // that pixel's coordinates and the current time.
                    if (!tileNumberMap.contains(tileNumber)) {
                        tileNumberMap.add(tileNumber);
                        changedTiles.add(new Tile(x + rect.x, y + rect.y, System.currentTimeMillis()));
                    }
                }
            }

            tileArray = new Tile[changedTiles.size()];
            tileArray = (Tile[]) changedTiles.toArray(tileArray);
        }

        // Called outside lock; processTileArray takes lock itself and reads tile data from the
        // full frame.
        processTileArray(tileArray,currentPixels,current.getWidth(),current.getHeight());
    }

    private void generateAllTileArray(BufferedImage current, Rectangle rect) {
        LinkedList changedTiles = new LinkedList();

        if (currentPixels == null) {
            currentPixels = new int[current.getWidth() * current.getHeight()];
            current.getRGB(0,0,current.getWidth(),current.getHeight(),currentPixels,0,current.getWidth());
            updatePixels = null;
        }

        synchronized (lock) {
            // One Tile per 16-pixel step across rect, anchored at rect's top-left, with no pixel
            // comparison.
            for (int y = 0; y < rect.height; y+=16) {
                for (int x = 0; x < rect.width; x+=16) {
                    changedTiles.add(new Tile(x + rect.x,y + rect.y, System.currentTimeMillis()));
                }
            }

            Tile [] tileArray = new Tile[changedTiles.size()];
            tileArray = (Tile[]) changedTiles.toArray(tileArray);
            processTileArray(tileArray,currentPixels,current.getWidth(),current.getHeight());
        }
        changedTiles.clear();
    }

    /**
     * Each tile copies its data from the full frame and enters the cache under lock, then all go
     * to the feed together. An IOException is printed and dropped, leaving the tiles cached.
     */
    private void processTileArray(Tile[] changedTiles, int[] pixels,
                                  int width, int height) {
        try {
            synchronized(lock) {
                for (int i = 0; i < changedTiles.length; i++) {
                    changedTiles[i].setTileData(pixels,width, height);
                    tileCache.addTile(changedTiles[i]);
                }
            }
            feed.sendImageTiles(changedTiles);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Gives a new subscription the current size and every cached tile reached by walking 16-pixel
     * columns from x=0 to width inclusive, each down until its first missing tile; a column with
     * no tile at its top ends the walk. With width 40 the columns are x=0, 16 and 32.
     */
    public void replayTiles(FeedSubscription subscription) {
        LinkedList tileList = new LinkedList();

        synchronized(lock) {
            subscription.setSizeChanged(new Dimension(width,height));
            for (int x = 0; x <= width; x+=16) {
                boolean emitted = false;
                for (int y = 0; y <= height; y+=16) {
                    Integer tileNumber = new Integer(ImageUtilities.getTileNumberFromPixel(x,y));
                    if (tileCache.contains(tileNumber)) {
                        tileList.add(tileNumber);
                        emitted = true;
                    } else
                        break;
                }
                if (!emitted)
                    break;
            }
        }

        // Tiles are sent outside lock; a failed send is printed, and the repaint request and
        // output start still follow.
        try {
            Iterator iter = tileList.iterator();
            while (iter.hasNext())
                subscription.setTile((Integer) iter.next());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        subscription.requestRepaint(true);
        subscription.startOutput();
    }

    public Tile getTile(Integer tileNumber) {
        Tile newTile;

        synchronized(lock) {
            // Built under lock from the cached tile for that number.
            newTile = new Tile(tileCache.getTile(tileNumber),tileNumber);
        }

        return newTile;
    }

    public java.util.Set getTileSet(Integer crc) {
        // Reads the cache without taking lock.
        return tileCache.getTileSet(crc);
    }

    public Dimension getSize() {
       if (width <= 0 || height <= 0)
            return MIN_DIMENSION;

       return new Dimension(width,height);
    }

    /**
     * Notifies the feed when forced or when the root size differs from the last size sent.
     */
    private void setNewSize(boolean force) {
        if (force || currentImage == null || (logicalRoot.getWidth() != width || logicalRoot.getHeight() != height)) {
            width = logicalRoot.getWidth();
            height = logicalRoot.getHeight();
            feed.setSizeChanged(new Dimension(width,height));
        }
    }

}
