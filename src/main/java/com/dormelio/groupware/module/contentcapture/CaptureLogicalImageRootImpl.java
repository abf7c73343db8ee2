/*
 * Renders a Swing container into an off-screen buffer, scales it to the output size the capture
 * asks for, and publishes the result as fixed-size pixel tiles. setDirtyUnion gathers repaint
 * regions under a shared lock, and paintDirtyComponents (also run on resize) paints the gathered
 * area into componentBuffer, then scales that into outputImage. manageCurrentImage then either
 * rebuilds captureImage and resends every tile, or diffs only the dirty pixels against
 * capturePixels and sends just the tiles that changed. Every tile sent is kept in tileCache, so
 * replayTiles can bring a new subscription up to date. Setting system properties opens debug
 * dialogs that show each image stage.
 */
package com.dormelio.groupware.module.contentcapture;

import com.dormelio.contentcapture.CaptureFeedSubscription;
import com.dormelio.contentcapture.CaptureLogicalImageRoot;
import com.dormelio.contentcapture.CaptureTile;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.groupware.imps.ScalableComponent;
import com.dormelio.mediastream.imageprocessing.ImageUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CaptureLogicalImageRootImpl implements CaptureLogicalImageRoot {
	/**
	 * True when the "showrepaint" system property exists with any value; the debug panels then
	 * outline each repaint's clip.
	 */
	private static final boolean SHOW_REPAINT = System.getProperty("showrepaint", null) != null;
	
	/**
	 * True when the "debugdisplay" system property exists; the three debug dialogs are only
	 * created under this flag, so every use of them is guarded by it too.
	 */
	private static final boolean DEBUG_DISPLAY = System.getProperty("debugdisplay", null) != null;
	
	// Use this 1 pixel dimension to avoid some possible division by zero errors
	private static final Dimension MIN_DIMENSION = new Dimension(1,1);

	// Empty background color
	private static final Color CLEAR = Color.white;

	// Common root for logical root and it's containers
	private Container commonRoot;

	// Cache of the image tiles generated so far
	private CaptureTileCache tileCache;

	// Root container whose contents are captured
	private Container logicalRoot;

	// Size of the logical root
	private Dimension logicalRootSize = new Dimension();
	
	// Backing component buffer image
	private BufferedImage componentBuffer = null;
	
	// Scaled output image that the tiles hash were generated from
	private BufferedImage outputImage = null;
	
	// Committed image, this is the previous version of the outputImage that the 
	// client has received tiles. This will be used to generate the tiles' hashes
	// when a new image is generated.
	private BufferedImage captureImage = null;
	
	// Current rectangle representing a unioned dirty area of paint
	public Rectangle dirtyArea = null;

	// Lossless tile encoding
	private byte encoding = 1;
	
	/**
	 * Guards the dirty state, the pixel arrays and tile generation; getLock hands it out so
	 * callers can synchronize with painting, and Java monitors are reentrant, so the nested
	 * synchronized blocks in the paint path don't block themselves.
	 */
	private Object lock = new Object() { };
	
	// Container that was the source of the highest priority dirty paint operation
	public Container dirtyContainer;
	
	// Priority of dirty operation
	public int dirtyLevel = Integer.MIN_VALUE;
	
	/**
	 * Output size last reported through capture.setSizeChanged; setNewSize compares against it.
	 */
	private Dimension lastSize = new Dimension();
	
	/**
	 * Size read at the start of each paint: the unscaled size for a ScalableComponent, otherwise
	 * the same object as logicalRootSize.
	 */
	private Dimension componentSize = new Dimension();
	
	// ComponentListener object to track window resize
	private ComponentAdapter componentListener = new ComponentAdapter() {
		// A resize only causes output if a dirty area is pending, since paintDirtyComponents
		// returns early when dirtyArea is null or empty.
		public void componentResized(ComponentEvent e) {
			CaptureLogicalImageRootImpl.this.resized(e);
		}
	};
	
	/**
	 * Supplies the target image size, session time and upscale policy, and receives size changes
	 * and tiles.
	 */
	private ContentCapture capture;

	/**
	 * Debug dialogs for the capture, output and component images; they stay null unless
	 * DEBUG_DISPLAY is set.
	 */
	private ImageDialog currentDialog;

	private ImageDialog componentImageDialog;

	private ImageDialog outputImageDialog;
	
	/**
	 * Row-major pixels of captureImage; the diff loop writes changed pixels back so it stays equal
	 * to what was last sent, and it is nulled whenever captureImage is rebuilt so it is read
	 * again.
	 */
	private int[] capturePixels = null;
	
	/**
	 * Scratch buffer for the dirty rectangle of the output image, laid out with the output image's
	 * width as row stride; nulled when that width may change.
	 */
	private int[] updatePixels = null;
	
	/**
	 * Registers the resize listener at once; commonRoot is resolved lazily in getCommonRoot.
	 */
	public CaptureLogicalImageRootImpl(Container logicalRoot, ContentCapture capture) {
		tileCache = new CaptureTileCache();
		this.logicalRoot = logicalRoot;
		logicalRoot.addComponentListener(componentListener);
		commonRoot = null;
		this.capture = capture;
		
		if(DEBUG_DISPLAY) {
			currentDialog = new ImageDialog(logicalRoot, "Current - " + capture.getFeedName());
			currentDialog.setVisible(true);
			
			outputImageDialog = new ImageDialog(logicalRoot, "Output - " + capture.getFeedName());
			outputImageDialog.setVisible(true);
			
			componentImageDialog = new ImageDialog(logicalRoot, "Component - " + capture.getFeedName());
			componentImageDialog.setVisible(true);
		}
	}
	
	public void dispose() {
		
	}
	
	/**
	 * Resolved on first call through ComponentRepaintManager.returnRoot and cached.
	 */
	public Container getCommonRoot() {
		if (commonRoot == null) {
			commonRoot = ComponentRepaintManager.returnRoot(logicalRoot); 
		}
		return commonRoot;
	}

	public Object getLock() {
		return lock;
	}
	
	/**
	 * For a non-scalable root this returns logicalRootSize, which only paintDirtyComponents
	 * refreshes, so before the first paint it is 0x0.
	 */
	public Dimension getComponentSize() {
		boolean componentIsScalable = logicalRoot instanceof ScalableComponent;
		Dimension componentSize;
		if(componentIsScalable) {
			ScalableComponent scalableComponent = (ScalableComponent) logicalRoot;
			componentSize = scalableComponent.getUnscaledSize(); 
		}
		else {
			componentSize = logicalRootSize; 
		}
		return componentSize;
	}	
	
	public Dimension getOutputSize() {
		Dimension outputSize = new Dimension(capture.getImageSize());
		
		if(capture.isImageSizeSet()) {
			if(capture.getImageSize().width < outputSize.width) {
				double scaleWidth = capture.getImageSize().width / (double) outputSize.width;
				outputSize.width = capture.getImageSize().width;
				outputSize.height = (int) (outputSize.height * scaleWidth);
			}
			
			if(capture.getImageSize().height < outputSize.height) {
				double scaleHeight = capture.getImageSize().height / (double) outputSize.height;
				outputSize.height = capture.getImageSize().height;
				outputSize.width = (int) (outputSize.width * scaleHeight);
			}
		}
		
		// A zero component size would make the scale ratios divide by zero, so the unfitted
		// capture size is returned instead.
		Dimension componentSize = getComponentSize();
		// Need a valid component size to continue.
		if(componentSize.width <= 0 || componentSize.height <= 0) {
			return outputSize;
		}

		double scaleX = outputSize.getWidth() / componentSize.getWidth();
		double scaleY = outputSize.getHeight() / componentSize.getHeight();
		
		// Takes the smaller ratio so both sides fit; e.g. output 640x480 and component 800x400
		// give 0.8 and 1.2, so 0.8 and a 640x320 result.
		double scale = scaleX > scaleY ? scaleY : scaleX;
		
		Dimension restrictedOutputSize = new Dimension(
				(int)(componentSize.getWidth() * scale),
				(int)(componentSize.getHeight() * scale)
				);
		
		// Scale is 0 when an output side is 0; the raw size is returned and paintDirtyComponents
		// then drops the frame.
		return scale == 0 ? outputSize : restrictedOutputSize; 
	}
	
	public Container getLogicalRoot() {
		return logicalRoot;
	}

	/**
	 * Converts the rectangle from the container's coordinates into the logical root's and clips it
	 * to the root's bounds, both in place. It then grows dirtyArea in place to the bounding box,
	 * e.g. (0,0,10,10) then (20,20,5,5) give (0,0,25,25). The container with the highest level
	 * seen since the last paint is remembered.
	 */
	public void setDirtyUnion(int x, int y, int w, int h, Container container, int level) {
	      synchronized (lock) {
			Rectangle rect = new Rectangle(x, y, w, h);
			SwingUtilities.convertRectangle(container, rect, logicalRoot);
	        SwingUtilities.computeIntersection(0, 0, logicalRoot.getWidth(), logicalRoot.getHeight(), rect);
	        if (dirtyArea == null) {
	           dirtyArea = rect;
	        } else {
	          SwingUtilities.computeUnion(rect.x, rect.y, rect.width, rect.height, dirtyArea);
	        }
	        
	        if (level > dirtyLevel) {
	            dirtyContainer = container;
	            dirtyLevel = level;
	         }
	      }
	}

	/**
	 * All tiles from one pass share the session time read here.
	 */
	public void paintDirtyComponents() {
		synchronized (lock) {
			long frameTime = capture.sessionTime();
			
			// Nothing pending means nothing is painted and no tiles are sent.
			if(dirtyArea == null || dirtyArea.width <= 0 || dirtyArea.height <= 0 ) {
				return; 
			}
			
			boolean fullImage = false;

			// Refreshed first because getOutputSize and getComponentSize read it for a
			// non-scalable root.
			logicalRootSize = logicalRoot.getSize();
			
			Dimension frameSize = getOutputSize();
			
			componentSize = getComponentSize();
			
			// BufferedImage rejects zero sizes, so the pending area is dropped instead of painted.
			if(componentSize.width == 0 || componentSize.height == 0) {
				dirtyArea = null;
				return;
			}
			
			// An output side of zero would have the same effect on outputImage, so the area is
			// dropped here too.
			if(frameSize.width <= 0 || frameSize.height <= 0) {
				// Frame size must be something other than zero.
				dirtyArea = null;
				return;
			}
			
			Rectangle dirtyClip = new Rectangle();
			
			boolean componentIsScalable = logicalRoot instanceof ScalableComponent;
			
			ScalableComponent scalableComponent = null;
			
			Graphics2D g2d;
			
			// Size of the image painted into the component buffer
			Dimension imageSize;
			
			double scaleGraphics = 1.0;
			double scaleGraphicsX = 1.0;
			double scaleGraphicsY = 1.0;
			double scaleDirtyRectX;
			double scaleDirtyRectY;
			
			/*
			 * Allocate a temporary component buffer image if it isn't ready for the current component size
			 */
			if(componentBuffer == null || componentBuffer.getWidth() != componentSize.width || componentBuffer.getHeight() != componentSize.height) {
				// A new buffer starts white and sets fullImage, which later forces a fresh output
				// image and a full resend of tiles.
				componentBuffer = new BufferedImage(componentSize.width, componentSize.height, 
						BufferedImage.TYPE_INT_RGB
						);
				
				g2d = componentBuffer.createGraphics(); 

				g2d.setColor(CLEAR);
				g2d.fillRect(0, 0, componentSize.width, componentSize.height);
				fullImage = true;
			}
			else {
				/*
				 * The buffer image exists and is the same size as the component.
				 */
				g2d = componentBuffer.createGraphics();
			}
			
			// dirtyArea is in the root's on-screen (scaled) coordinates; scaling by the reciprocal
			// of the component's scale factors maps it into the unscaled buffer.
			if(componentIsScalable) {
				scalableComponent = (ScalableComponent) logicalRoot;
				
				scaleDirtyRectX = 1.0 / scalableComponent.getScaleFactorX();
				scaleDirtyRectY = 1.0 / scalableComponent.getScaleFactorY();

				dirtyClip = ImageUtilities.getScaledRect(dirtyArea, scaleDirtyRectX, scaleDirtyRectY); 
								
				// Painting is clipped to the dirty part, but the rectangle carried on to the
				// output stage is widened to the whole unscaled component.
				if(!fullImage) {
					g2d.setClip(dirtyClip);	
					dirtyClip.setBounds(0, 0, componentSize.width, componentSize.height);
				}
				else {
					g2d.setClip(new Rectangle(0, 0, componentSize.width, componentSize.height));
				}
				
				g2d.setFont(logicalRoot.getFont());

				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
						RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
						RenderingHints.VALUE_INTERPOLATION_BICUBIC);

				// Paints at unscaled size, so componentBuffer holds the full-detail image that is
				// scaled down afterwards.
				scalableComponent.paintUnscaled(g2d);
				
				imageSize = componentSize;
				
				if(DEBUG_DISPLAY) {
					componentImageDialog.setImg(componentBuffer);
					componentImageDialog.repaintImg(dirtyClip);
				}
			}
			else {
				// dirtyClip is the same object as dirtyArea here, so setBounds below also changes
				// dirtyArea; it is cleared at the end of the pass anyway.
				dirtyClip = dirtyArea;
				imageSize = logicalRootSize;
				// With a fresh buffer no clip is set, so the whole root paints.
				if(fullImage) {
					dirtyClip.setBounds(0, 0, logicalRootSize.width, logicalRootSize.height);
				}
				else {
					g2d.setClip(dirtyClip);
				}
				
				g2d.setFont(logicalRoot.getFont());
				logicalRoot.paint(g2d);
				
				if(DEBUG_DISPLAY) {
					componentImageDialog.setImg(componentBuffer);
					componentImageDialog.repaintImg(dirtyArea);
				}
			}

			// Released before g2d is reused for the output image.
			g2d.dispose();
			
			/*
			 * Source image size
			 */
			double componentHeight = imageSize.getHeight();
			// imageSize is componentSize in both branches, so the source size equals the buffer
			// size.
			double componentWidth = imageSize.getWidth();
			
			/*
			 * Target frame size
			 */
			double frameHeight = frameSize.getHeight();
			double frameWidth = frameSize.getWidth();
			
			/*
			 * Determine vertical and horizontal scaling values
			 */
			scaleDirtyRectX = frameWidth / componentWidth;
			scaleDirtyRectY = frameHeight / componentHeight;
			
			// Because imageSize equals componentSize, each factor reduces to frame over component
			// size; e.g. frame 640x320 and component 800x400 give 0.8 on both axes. When both are
			// exactly 1.0 the buffer is copied unscaled.
			scaleGraphicsX = (frameWidth * componentSize.getWidth()) / (componentWidth * componentWidth);
			scaleGraphicsY = (frameHeight * componentSize.getHeight()) / (componentHeight * componentHeight);
			
			/*
			 * Set the scaling values and dirty rectangle to appropriate values if no scaling effect is needed. 
			 */
			if(scaleGraphicsX == 1.0 && scaleGraphicsY == 1.0) {
				// Don't scale anything, what is being painted is already the correct size
				scaleGraphics = 1.0;
				scaleDirtyRectX = 1.0;
				scaleDirtyRectY = 1.0;
			}
			else {
				/*
				 * Use the smaller scaling value so the image is scaled proportionally
				 */
				if(scaleGraphicsX > scaleGraphicsY) {
					// Takes the smaller factor so the aspect ratio is kept; integer truncation in
					// getOutputSize can make the two differ slightly.
					scaleGraphics = scaleGraphicsY;
				}
				else {
					scaleGraphics = scaleGraphicsX;
				}
				
				if(componentIsScalable) {
					/*
					 * If the component is scalable then we can scale down as much as we wish without losing detail. So we need
					 * to scale to the component scale as well.
					 */
					double dirtyScaleX = scalableComponent.getScaleFactorX();
					double dirtyScaleY = scalableComponent.getScaleFactorY();
					
					scaleDirtyRectX = (scaleGraphics) / (dirtyScaleX);
					scaleDirtyRectY = (scaleGraphics) / (dirtyScaleY);
				}
			}
			
			// Without upscale permission the content is drawn at native size and the clip stays
			// unscaled. Otherwise the clip is mapped into output coordinates, e.g.
			// (100,50,200,100) at 0.8 becomes about (80,40,160,80).
			if(scaleGraphics > 1.0 && capture.allowUpscale() == false) {
				/*
				 * Don't allow zoom in beyond the original content size.
				 */
				scaleGraphics = 1.0;
				scaleDirtyRectX = 1.0;
				scaleDirtyRectY = 1.0;
			}
			else {
				/*
				 * Apply scale to the clipping bounds
				 */
				dirtyClip = ImageUtilities.getScaledRect(dirtyClip, scaleGraphics, scaleGraphics);
			}
			
			// A new output image is made only when none exists, on a full repaint, or when the
			// frame grows; a smaller frame reuses the larger image.
			if(outputImage == null || fullImage || 
				 frameSize.width > outputImage.getWidth() ||
				 frameSize.height > outputImage.getHeight()
					) {
				/*
				 * Allocate a new image if the output image is not available, the dirty clip is a full image 
				 * or the target image is too small
				 */
				outputImage = new BufferedImage(frameSize.width, frameSize.height, BufferedImage.TYPE_INT_RGB);
				/*
				 * Ensure that the whole image is painted
				 */
				Graphics2D paneGraphics = outputImage.createGraphics();
				paneGraphics.setColor(CLEAR);
				paneGraphics.fillRect(0, 0, frameSize.width, frameSize.height);
				paneGraphics.dispose();
				// The output width, which is updatePixels' row stride, may have changed.
				updatePixels = null;
				dirtyClip.setBounds(0, 0, frameSize.width, frameSize.height);
			}
			
			// Only the origin and the size are clamped here; generateChangedTilesLossless
			// intersects the rectangle with the image bounds as well.
			if(dirtyClip.x < 0)
				dirtyClip.x = 0;
			if(dirtyClip.y < 0)
				dirtyClip.y = 0;
			if(dirtyClip.height > outputImage.getHeight()) 
				dirtyClip.height = outputImage.getHeight();
			if(dirtyClip.width > outputImage.getWidth()) 
				dirtyClip.width = outputImage.getWidth();
			
			g2d = outputImage.createGraphics();
			
			// The clip is set before scaling, so it stays in output pixels, and only the dirty
			// part of outputImage is overwritten.
			g2d.setClip(dirtyClip);

			if(scaleGraphics != 1.0) {
				g2d.scale(scaleGraphics, scaleGraphics);
			}
			
			g2d.setFont(logicalRoot.getFont());

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			
			// Draws the whole buffer through the scale transform; the clip limits which output
			// pixels change.
			g2d.drawImage(componentBuffer, 0, 0, null);
			
			if(DEBUG_DISPLAY) {
				outputImageDialog.setImg(outputImage);
			}
			
			// Reentrant, since the enclosing block already holds this lock.
			synchronized(lock) {
				manageCurrentImage(outputImage, dirtyClip, frameTime, frameSize, fullImage);
			}

			// Resets the accumulated state so the next setDirtyUnion starts a new area.
			dirtyArea = null; dirtyLevel = Integer.MIN_VALUE;
		}
	}

	/**
	 * Rebuilds captureImage and resends all tiles when it is missing, a full repaint was flagged,
	 * or its size differs from the output size. Otherwise it diffs only the given rectangle. The
	 * output image can be larger than outputSize, because it is not shrunk; the first branch
	 * stretches it to w x h, while the second copies it unscaled and crops it to w x h.
	 */
	private void manageCurrentImage(BufferedImage updateImage, Rectangle rect, long frameTime, Dimension outputSize,
			boolean flushCache) {
		int h = outputSize.height; 
		int w = outputSize.width; 
		int captureImageHeight = outputSize.height;
		int captureImageWidth = outputSize.width;
		
		if( captureImage == null || flushCache 
				|| captureImage.getWidth() != w || captureImage.getHeight() != h ) 
		{
			// Flush and reallocate the pixel cache
			capturePixels = null;
			
			Graphics2D g2d;
			if(captureImage == null) {
				/*
				 * The current image is unavailable, so we need to generate one.
				 */
				captureImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				g2d = captureImage.createGraphics();  
				g2d.setColor(CLEAR);
				g2d.fillRect(0, 0, w, h);
				
				g2d.setClip(0, 0, w, h);
				
				// Stretches the entire update image into w x h.
				g2d.drawImage(updateImage, 0, 0, captureImageWidth, captureImageHeight, null);
			}
			else {
				BufferedImage newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				g2d = newImage.createGraphics();
				g2d.setColor(CLEAR);
				g2d.fillRect(0, 0, w, h);
				
				g2d.setClip(0, 0, w, h);
				
				/*
				 * Draw the update image into the new image and store it as our new current image
				 */
				g2d.drawImage(updateImage, 0, 0, null);
				// The new image replaces the old one only after it is fully drawn.
				captureImage = newImage;
			}

			g2d.dispose();
			
			// Forces a size notification so receivers learn the new size before the full tile set
			// arrives.
			setNewSize(true);
			
			if(DEBUG_DISPLAY) {
				currentDialog.setImg(captureImage);
			}

			/*
			 * Generate the current image tiles
			 */
			switch (encoding) {
			// Encoding 1 is the lossless mode; any other value produces no tiles.
			case 1:
				regenerateAllTilesLossless(captureImage, frameTime);
				break;
			default:
				break;
			}
			return;
		}
		else {
			/*
			 * We have a valid current image so we do tile manipulations here.
			 * Size has remained constant
			 */
			setNewSize(false);
			// setNewSize(false) above only notifies if the output size no longer matches lastSize.
			switch (encoding) {
			case 1:
				generateChangedTilesLossless(captureImage, updateImage, rect, frameTime);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Updates capturePixels only where the update differs inside rect, and builds one tile for
	 * each distinct tile number touched. Those tiles are then filled from the whole capturePixels
	 * array and sent.
	 */
	private void generateChangedTilesLossless(BufferedImage current, BufferedImage update, Rectangle rect, long time) {
		int currentHeight = current.getHeight();
		int currentWidth = current.getWidth();
		int currentPixelCount = currentHeight * currentWidth;
		
		int updateHeight = update.getHeight();
		int updateWidth = update.getWidth();
		int updatePixelCount = updateHeight * updateWidth;
		
		// Tile numbers already recorded in this pass, so each tile is sent once however many of
		// its pixels changed.
		HashSet<Integer> tileNumberMap = new HashSet<Integer>();
		
		LinkedList<CaptureTile> changedTiles = new LinkedList<CaptureTile>();
		
		// Allocate a current image pixel array.
		if(capturePixels == null || capturePixels.length < currentPixelCount) {
			// Rereads the whole current image when the cache is missing or too small, and drops
			// updatePixels with it.
			capturePixels = new int[currentPixelCount];
			current.getRGB(0, 0, currentWidth, currentHeight, capturePixels, 0, currentWidth);
			updatePixels = null;
		}
		
		// Sized to the whole update image because the read below uses its width as the row stride.
		if(updatePixels == null || updatePixels.length < updatePixelCount) {
			updatePixels = new int[update.getWidth() * update.getHeight()];
		}
		
		// Keeps the read inside the update image, since the clip can extend past its right or
		// bottom edge.
		rect = rect.intersection(new Rectangle(0, 0, updateWidth, updateHeight));
		// Read the update pixels, do not diff the whole image.
		update.getRGB(rect.x, rect.y, rect.width, rect.height, updatePixels, 
				0, update.getWidth());

		CaptureTile tileArray[];
		synchronized(lock) {
			// Scans column by column within rect; x and y are offsets from the rectangle's corner.
			for(int x = 0; x < rect.width && x < currentWidth; x++) {
				for(int y = 0; y < rect.height && y < currentHeight; y++) {
					// Maps offset (x,y) to the absolute pixel; e.g. rect at (20,10) and offset
					// (3,2) give pixel (23,12), index 23 + 12*currentWidth.
					int currentIndex = (rect.x + x + (rect.y + y) * (currentWidth));
					// The same offset in updatePixels, whose rows are update.getWidth() apart;
					// e.g. (3,2) gives 3 + 2*updateWidth.
					int updateIndex = (x + (y * update.getWidth()));

					if(currentIndex >= capturePixels.length || updateIndex >= updatePixels.length) {
						System.err.println("index range: " + 
								"cur: "  + currentIndex + ", len: " + capturePixels.length + ", " +
								"update: "  + updateIndex + ", len: " + updatePixels.length
								);
					}

					if(y >= rect.height || x >= rect.width || capturePixels[currentIndex] == updatePixels[updateIndex]) {
						continue;
					}

					// Writes the new value back so the next diff compares against what has now
					// been sent.
					capturePixels[currentIndex] = updatePixels[updateIndex];

					Integer tileNumber =  new Integer(ImageUtilities.getTileNumberFromPixel(x + rect.x, y + rect.y));

					// The tile is created at the first changed pixel found in it; later changes in
					// the same tile reuse that entry.
					if(!tileNumberMap.contains(tileNumber)) {
						tileNumberMap.add(tileNumber);

						CaptureTile newTile = new CaptureTile(x + rect.x, y + rect.y, time);
						changedTiles.add(newTile);
					}
				}
			}

			tileArray = new CaptureTile[changedTiles.size()];
			tileArray = changedTiles.toArray(tileArray);
		}

		if(DEBUG_DISPLAY) {
			currentDialog.setImg(currentWidth, currentHeight, capturePixels);
		}
		
		// Receives the whole pixel array with its dimensions rather than the dirty rectangle.
		fillTilePixels(tileArray, capturePixels, currentWidth, currentHeight);
	}
	
	/**
	 * Clears the cache and builds a tile at every 16-pixel step, which covers the whole image.
	 */
	private void regenerateAllTilesLossless(BufferedImage current, long time ) {
		tileCache.clear();

		int width = current.getWidth();
		int height = current.getHeight();

		// The only caller nulls capturePixels just before calling, so the pixels are reread from
		// the new image.
		if(capturePixels == null) {
			capturePixels = new int[width * height];

			current.getRGB(0, 0, width, height, capturePixels, 
					0, width);
			
			updatePixels = null;
			
			if(DEBUG_DISPLAY) {
				currentDialog.setImg(current);
			}
		}

		// Ceiling division on each axis: a 100x50 image gives 7 * 4 = 28 tiles, matching exactly
		// the loop below.
		CaptureTile tileArray[] = new CaptureTile[((16 - 1) + width) / 16 * (((16 - 1) + height) / 16)];
		int tileIndex = 0;

		synchronized (lock) {
			// Column-major order: all tiles for x = 0 come first, then x = 16, and so on.
			for(int x = 0; x < width; x = x + 16) {
				for(int y = 0; y < height; y = y + 16) {
					tileArray[tileIndex++] = new CaptureTile(x, y, time);
				}
			}

			fillTilePixels(tileArray, capturePixels, width, height);
		}
	}

	/**
	 * Fills each tile's data, adds it to the cache, then sends the whole array. An IOException
	 * from sending is printed and swallowed, so the tiles stay cached even when they were not
	 * sent.
	 */
	private void fillTilePixels(CaptureTile changedTiles[], int[] pixels, int width, int height) {
		try {
			synchronized (lock) {
				// Set tile pixel data from the current image buffer.
				for(int i = 0; i < changedTiles.length; i++) {
					// Each tile takes its data from the shared pixel array using the given width
					// and height.
					changedTiles[i].setTileData(pixels, width, height);
					
					// tileCache has its own monitor, shared with getCaptureTile and
					// getCaptureTileSet, so lookups need not take the paint lock.
					synchronized (tileCache) {
						// Add the new tile to the cache.
						tileCache.addCaptureTile(changedTiles[i]);
					}
				}
			}

			// Called even when the array is empty.
			capture.sendImageTiles(changedTiles);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Reports the current size to the subscription, then resends cached tiles at 16-pixel steps
	 * from 0 up to and including each edge. Each column stops at its first missing tile, and the
	 * walk ends at the first column that yields none. Output 32x16, for example, probes x in
	 * {0,16,32} and y in {0,16}. The repaint request and startOutput run after the lock is
	 * released.
	 */
	public void replayTiles(CaptureFeedSubscription subscription) {
		synchronized (lock) {
			Dimension outputSize = getOutputSize();
			
			// Flush the replaying subscription
			subscription.setSizeChanged(outputSize);
			
			// Resend all cached image tiles to the subscription.
			outter:
			for(int x = 0; x <= outputSize.width; x = x + 16) {
				// Records whether this column sent anything; a column that sent nothing ends the
				// whole walk.
				boolean emitted = false;
				
				for(int y = 0; y <= outputSize.height; y = y + 16) {
					Integer tileNumber = new Integer(ImageUtilities.getTileNumberFromPixel(x, y));
					
					synchronized(tileCache) {
						if(tileCache.contains(tileNumber)) {
							subscription.setTile(tileCache.getCaptureTile(tileNumber));
							emitted = true;
						}
						else {
							break;
						}
					}
				}
				
				if(emitted == false) {
					break outter;
				}
			}
		}
		
		// Send repaint request to all components. 
		subscription.requestRepaint(true);

		// Called only after the cached tiles and the repaint request.
		subscription.startOutput();
	}

	/**
	 * Paints any pending area at once instead of waiting for the next paint call.
	 */
	private void resized(ComponentEvent e) {
		paintDirtyComponents();
	}
	
	public byte getEncoding() {
		return encoding;
	}
	
	public CaptureTile getCaptureTile(Integer tileNumber) {
		CaptureTile captureTile;
		synchronized (tileCache) {
			captureTile = tileCache.getCaptureTile(tileNumber);
		}
		return captureTile;
	}

	public Set getCaptureTileSet(Integer crc) {
		Set captureTileSet;
		synchronized (tileCache) {
			captureTileSet = tileCache.getCaptureTileSet(crc);
		}
		return captureTileSet;
	}

	/**
	 * Returns a copy of the output size, or the shared 1x1 MIN_DIMENSION when either side is not
	 * positive.
	 */
	public Dimension getSize() {
		Dimension outputSize = getOutputSize();
		
		if(outputSize.width > 0 && outputSize.height > 0) {
			return new Dimension(outputSize);
		}
		
		return MIN_DIMENSION;
	}
	
	/**
	 * componentBuffer is first allocated by paintDirtyComponents, so the encoding can only change
	 * before the first paint that gets past its early returns; after that the call throws.
	 */
	public void setEncoding(byte encoding) {
		//If componentBuffer is not available we can modify encoding.
		if (componentBuffer == null) {
			this.encoding = encoding;
		}
		else {
			throw new RuntimeException("Cannot set image encoding after LogicalImageRoot has started.");
		}
	}
	
	/**
	 * Notifies the capture when forced, when there is no captureImage, or when the output size
	 * differs from the last one reported.
	 */
	private void setNewSize(boolean force) {
		Dimension outputSize = getOutputSize();
		
		if(force || captureImage == null || outputSize.getWidth() != lastSize.width || outputSize.getHeight() != lastSize.height) {
			lastSize = new Dimension(outputSize);
			capture.setSizeChanged(lastSize);
		}
	}
	
	/**
	 * Walks up the parent chain to the nearest Frame; returns null if there is none.
	 */
	private static Frame getFrame(Container container) {
		if (container instanceof Frame) {
			return (Frame)container;
		} 
		else if(container != null) {
			return getFrame(container.getParent());
		}
		return null;
	}

	/**
	 * Debug window that shows one image under a label giving its size.
	 */
	class ImageDialog extends JDialog {

		private static final long serialVersionUID = 4519139519717332987L;
		
		Image img = null;
		JPanel displayPanel = new JPanel() {
			private static final long serialVersionUID = -3133356348121157909L;

			// Draws the image at the origin; with SHOW_REPAINT it widens the clip to the whole
			// panel and outlines the old clip one pixel outside, so each partial repaint is
			// visible.
			public void paint(Graphics g) {
				if (img != null) {
					g.drawImage(img, 0, 0, null);
					if (SHOW_REPAINT) {
						Rectangle clip = g.getClipBounds();
						g.setClip(0,0,getWidth(),getHeight());
						g.drawRect(clip.x - 1, clip.y - 1, clip.width + 2, clip.height + 2);
					}
				}
			}
		};
		JLabel label = new JLabel();
		
		public ImageDialog(Frame c, String title) {
			super(c, title);
			
			getContentPane().setLayout(new BorderLayout());

			// The image panel sits south and the size label north.
			getContentPane().add(displayPanel, BorderLayout.SOUTH);
			getContentPane().add(label, BorderLayout.NORTH);
		}
		
		public ImageDialog(Container container, String title) {
			this(getFrame(container), title);
		}
		
		public void repaintImg(int x, int y, int w, int h) {
			displayPanel.repaint(x, y, w, h);
		}
		
		public void repaintImg(Rectangle rect) {
			displayPanel.repaint(rect.x, rect.y, rect.width, rect.height);
		}
		
		public Container getDisplay() {
			return displayPanel;
		}
		
		/**
		 * setRGB copies the array into a new image, so the dialog shows a snapshot rather than the
		 * live pixel cache.
		 */
		public void setImg(int width, int height, int[] pixels) {
			BufferedImage debugImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			debugImage.setRGB(0, 0, width, height, pixels, 0, width);
			setImg(debugImage);
		}
		
		/**
		 * Stores the image at once from any thread, and leaves the label, preferred size and pack
		 * to the event dispatch thread; a null image is stored without any layout update.
		 */
		public void setImg(Image img) {
			this.img = img;
			
			if(img != null) {
				// The task reads img when it runs, so if images are set quickly it shows the
				// newest one.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Dimension newSize = new Dimension(
								ImageDialog.this.img.getWidth(null),
								ImageDialog.this.img.getHeight(null)
								);
						
						if(ImageDialog.this.img != null) {
							label.setText("Image: (" + 
									ImageDialog.this.img.getWidth(null) + ", " + 
									ImageDialog.this.img.getHeight(null) + ")");
						}
						else {
							label.setText("Null Image");
						}
						
						displayPanel.setPreferredSize(newSize);
						pack();
						repaint();
					}
				});
			}
		}
	}
}
