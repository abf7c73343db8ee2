package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.gui.imageLoading.ImageUtilities;
import com.dormelio.util.Debug;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;

/**
 * This class manages the PowerPoint slides that are converted by PowerPointLoad.
 * The PowerPoint exporter produces PNG and JPEG images for the foreground and
 * the background of each slide.
 * <p>
 * There are two categories of input images: one representing the entire
 * slide, and one representing the background of the slide.
 *
 * FG image     Slide<i>x</i> PNG or JPG, the whole slide.
 * BG image     SlideBG<i>x</i> PNG or JPG (or Slide<i>x</i> inside a BG
 *              directory), the background of the slide.
 * diff image   a PNG holding the clipped area in which the FG image differs
 *              from the BG image.
 *
 * For any given slide, some or all of these images may be present.  This
 * class picks the combination (a whole image, or a background plus a
 * difference image) with the smallest weighted data size, and scales the
 * result to fit within the whiteboard.
 * </p>
 */
public class PresentationSlide {
    /** support for PNG images */
    public static final String PNG_MIME_TYPE = "image/png";
    /** support for PNG images */
    public static final String PNG_FILE_SUFFIX = ".png";
    /** support for JPEG images */
    public static final String JPEG_MIME_TYPE = "image/jpeg";
    /** support for JPEG images */
    public static final String JPEG_FILE_SUFFIX = ".jpg";
    /** name part for background data */
    private static final String BKGND_NAME = "BG";
    /** prefix for slide data */
    private static final String ROOT_NAME  = "Slide";
    
    /** JPEG encoding quality */
    static final int JPEG_COMPRESSION = 75;
    /** PNG compression level */
    static final int PNG_COMPRESSION  =  9;
    /** images larger than the whiteboard by more than this factor are re-encoded at the target size */
    static final float SCALE_THRESHOLD = 1.2f;
    
    /** pick none */
    static final int PICK_NONE     = 0;
    /** pick JPG image */
    static final int PICK_JPG      = 1;
    /** pick PNG image */
    static final int PICK_PNG      = 2;
    /** pick JPG background plus diff image */
    static final int PICK_JPG_DIFF = 3;
    /** pick PNG background plus diff image */
    static final int PICK_PNG_DIFF = 4;
    
    /** scaling algorithm for image resizing */
    static final int SCALE_MODE = Image.SCALE_AREA_AVERAGING;
    /** anti-aliasing mode */
    static final int ALIAS_MODE = 4;
    
    /** heuristic used to test byte-size of images */
    static final int PNG_THRESHOLD = 32 * 1024;
    
    /** one-based index */
    private int slideIndex;
    /** title of the PowerPoint slide */
    private String title;
    /** slide type; type 1 always uses a whole-slide image */
    private int typeOfSlide;
    /** maximum width of whiteboard image */
    private int maxWidth;
    /** maximum height of whiteboard image */
    private int maxHeight;
    /** master background slide visibility */
    private boolean followMasterBackground;
    
    /** a JPEG file representation of the slide background */
    FileEntry jpegBkgnd;
    /** a PNG file representation of the slide background */
    FileEntry pngBkgnd;
    /** a JPEG file representation of the whole slide */
    FileEntry jpegFg;
    /** a PNG file representation of the whole slide */
    FileEntry pngFg;
    
    /** derived set of slide image data; indexed [0..1] */
    PresentationImage[] outputImages = null;
    
    /** location of import files */
    String containingDirectory;
    
    
    /**
     * Construct a slide data handler and set up the file entries for the
     * foreground and background images of the slide.
     *
     * @param   slideIndex  one-based slide number
     * @param   masterVisible   'T' if the slide follows the master background
     * @param   title       title (if any)
     */
    public PresentationSlide(
            final int slideIndex,
            final char masterVisible,
            final String title,
            final String containingDirectory,
            final int typeOfSlide,
            final int wbWidth, final int wbHeight,
            final PowerPointImport.PowerPointLoadDialog progress,
            final FileEntry.Factory fef) {
        this.slideIndex  = slideIndex;
        // Only an uppercase 'T' counts as following the master background.
        this.followMasterBackground = 'T' == masterVisible;
        this.title       = title;
        this.containingDirectory = containingDirectory;
        this.typeOfSlide = typeOfSlide;
        this.maxWidth    = wbWidth;
        this.maxHeight   = wbHeight;
        if (WhiteboardDebug.POWERPOINT.show()) {
            Debug.message(this, "<init>", "Slide: " + slideIndex + " '" + title + "'");
        }
    
        this.pngFg  = new FileEntry(slideIndex, containingDirectory, ROOT_NAME, PNG_MIME_TYPE, progress);
        this.jpegFg = new FileEntry(slideIndex, containingDirectory, ROOT_NAME, JPEG_MIME_TYPE, progress);
        
        // When a BG directory exists, backgrounds are read from there under the plain Slide name
        // through the factory. Otherwise they are SlideBG files beside the foreground images.
        final File  bgDir = new File(containingDirectory, BKGND_NAME);
        if (bgDir.isDirectory()) {
            this.pngBkgnd  = fef.make(slideIndex, bgDir.toString(), ROOT_NAME, PNG_MIME_TYPE, progress);
            this.jpegBkgnd = fef.make(slideIndex, bgDir.toString(), ROOT_NAME, JPEG_MIME_TYPE, progress);
        }
        else {
            this.pngBkgnd  = new FileEntry(slideIndex, containingDirectory, ROOT_NAME+BKGND_NAME, PNG_MIME_TYPE, progress);
            this.jpegBkgnd = new FileEntry(slideIndex, containingDirectory, ROOT_NAME+BKGND_NAME, JPEG_MIME_TYPE, progress);
        }
    
        if (WhiteboardDebug.POWERPOINT.show()) {
            Debug.message(this, "<init>", "  JPG: "+this.jpegBkgnd+" / "+this.jpegFg);
            Debug.message(this, "<init>", "  PNG: "+this.pngBkgnd+" / "+this.pngFg);
        }
    }
    
    
    /** Return size in KB of argument */
    private static double toKB(long n) {
        return (((n * 10) + 1024) / 1024) / 10.0;
    }
    
    
    /**
     * Choose the images for this slide from existing local (encoded) binary data.
     */
    void processSlide(PowerPointImport.PowerPointLoadDialog progress) {
        final boolean   haveForeground = this.jpegFg.fileLength >= 0 || this.pngFg.fileLength >= 0;
        final boolean   haveBackground = this.jpegBkgnd.fileLength >= 0 || this.pngBkgnd.fileLength >= 0;
        // The difference path reads pixels from both pngFg and pngBkgnd, so both PNGs must be
        // present before it is tried.
        final boolean   havePNGs = ! this.pngFg.isEmpty() && ! pngBkgnd.isEmpty();
        int  outputCount = 0;
        if (haveBackground)  ++outputCount;
        if (haveForeground)  ++outputCount;
        if (WhiteboardDebug.POWERPOINT.show()) {
            Debug.message(this, "processSlide", "*****\n***** Slide " + slideIndex + " fg=" + haveForeground + " bg=" + haveBackground);
        }
        
        // The four file entries are disposed on every exit from this block, including exceptions.
        try {
            //  no image data found
            if (outputCount < 1) {
                Debug.message(this, "processSlide", "No image data for slide " + slideIndex + ": " + title);
            }
            else if (this.typeOfSlide == 1 || ! haveBackground || ! havePNGs) {
                //  just use a whole image
                if (! haveForeground) {
                    //  nothing to emit
                }
                else if (! pngFg.isEmpty() && jpegFg.fileLength + PNG_THRESHOLD > pngFg.fileLength) {
                    // PNG wins unless it is more than PNG_THRESHOLD bytes larger than the JPEG.
                    // For example, a 40000-byte JPEG against a 60000-byte PNG keeps the PNG,
                    // because 40000 + 32768 > 60000.
                    if (WhiteboardDebug.POWERPOINT.show())
                        Debug.message(this, "processSlide", "Slide " + slideIndex + ": PNG " + pngFg.getWidth() + "x" + pngFg.getHeight() + " " + toKB(pngFg.fileLength) + "K");
                    generateOutputSlide(1,1,slideIndex,pngFg);
                }
                else if (! jpegFg.isEmpty()) {
                    if (WhiteboardDebug.POWERPOINT.show())
                        Debug.message(this, "processSlide", "Slide " + slideIndex + ": JPEG " + jpegFg.getWidth() + "x" + jpegFg.getHeight() + " " + toKB(jpegFg.fileLength) + "K");
                    generateOutputSlide(1,1,slideIndex,jpegFg);
                }
            }
            else {
                //  create a differenced image for this slide
                PresentationImage diff = generateDifference(2, pngFg, pngBkgnd, progress);
                long  diffLen = 0;
                if (diff!=null) {
                    diffLen = diff.getImageData().length;
                }
                if (WhiteboardDebug.POWERPOINT.show()) {
                    Debug.message(this, "processSlide", "Slide "+slideIndex+" diff="+diffLen+" bytes");
                }
                if (progress != null) progress.checkCancelled();
                
                int   which = PICK_NONE;
                long  curLen = Long.MAX_VALUE;
                long  trueLen = 0;
                
                // Candidates are tried in a fixed order, and a later one replaces the current pick
                // only if its weighted cost is strictly lower. A tie therefore keeps the earlier
                // pick, so PNG background plus diff beats a whole PNG of equal cost. A background
                // whose weighted length is zero adds no cost, and its trueLen counts only the diff
                // bytes.
                if (!pngBkgnd.isEmpty()   &&
                    pngBkgnd.getWeightedLength() + diffLen < curLen &&
                    diff != null) {
                    which = PICK_PNG_DIFF;
                    curLen = pngBkgnd.getWeightedLength() + diffLen;
                    if (pngBkgnd.getWeightedLength() == 0) {
                        trueLen = diffLen;
                    }
                    else {
                        trueLen = pngBkgnd.fileLength + diffLen;
                    }
                }
                if (!pngFg.isEmpty() &&
                    pngFg.fileLength < curLen) {
                    which = PICK_PNG;
                    curLen = pngFg.fileLength;
                    trueLen = pngFg.fileLength;
                }
                
                //  we don't wanna test the jpeg sizes if the smallish png is good
                if (trueLen > PNG_THRESHOLD) {
                    // JPEG options are only weighed when the current pick really exceeds
                    // PNG_THRESHOLD bytes. JPEG background plus diff carries a PNG_THRESHOLD/2
                    // (16384) penalty, and a whole JPEG carries a full PNG_THRESHOLD (32768)
                    // penalty. For example, a 40000-byte JPEG only replaces a PNG pick costing
                    // more than 72768.
                    if (!jpegBkgnd.isEmpty() &&
                        jpegBkgnd.getWeightedLength() + diffLen + (PNG_THRESHOLD/2) < curLen &&
                        diff != null) {
                        which = PICK_JPG_DIFF;
                        curLen = jpegBkgnd.getWeightedLength() + diffLen + (PNG_THRESHOLD/2);
                        if (jpegBkgnd.getWeightedLength() == 0) {
                            trueLen = diffLen;
                        }
                        else {
                            trueLen = jpegBkgnd.fileLength + diffLen;
                        }
                    }
                    if (!jpegFg.isEmpty() &&
                        jpegFg.fileLength + PNG_THRESHOLD < curLen) {
                        which = PICK_JPG;
                        curLen = jpegFg.fileLength + PNG_THRESHOLD;
                        trueLen = jpegFg.fileLength;
                    }
                }
                
                //  nothing picked yet: fall back to any whole image
                if (which == PICK_NONE) {
                    if (!jpegFg.isEmpty()) {
                        which = PICK_JPG;
                        curLen = jpegFg.fileLength + PNG_THRESHOLD;
                        trueLen = jpegFg.fileLength;
                    }
                    else if (!pngFg.isEmpty()) {
                        which = PICK_PNG;
                        curLen = pngFg.fileLength;
                        trueLen = pngFg.fileLength;
                    }
                }
                
                String  slideStats = null;
                if (WhiteboardDebug.POWERPOINT.show()) {
                    slideStats = pngBkgnd.getWidth()+"x"+pngBkgnd.getHeight()+" "+
                            toKB(trueLen)+"K "+
                            "JPEG: "+ toKB(this.jpegFg.fileLength)+"K,"+toKB(this.jpegBkgnd.fileLength)+"K,"+this.jpegBkgnd.getEncodingChecksum()+"#"+this.jpegBkgnd.getNumRefs()+
                            (this.jpegBkgnd.getWeightedLength()==0 ? "*":"")+" "+
                            "PNG: "+ toKB(this.pngFg.fileLength)+"K,"+toKB(this.pngBkgnd.fileLength)+"K "+
                            "Diff: "+toKB(diffLen)+"K,"+pngBkgnd.getEncodingChecksum()+"#"+pngBkgnd.getNumRefs()+(this.pngBkgnd.getWeightedLength()==0 ? "*":"");
                }
                switch (which) {
                    case PICK_JPG:
                        if (WhiteboardDebug.POWERPOINT.show()) {
                            Debug.message(this, "processSlide", "Slide "+slideIndex+": JPG      "+slideStats);
                        }
                        generateOutputSlide(1,1,slideIndex,jpegFg); 
                        // The diff is not used by a whole-image pick, so its data is released
                        // here.
                        if (diff!=null) {
                            diff.dispose();
                        }
                        diff = null; 
                        break;
                    case PICK_JPG_DIFF:
                        if (WhiteboardDebug.POWERPOINT.show()) {
                            Debug.message(this, "processSlide", "Slide "+slideIndex+": JPG+diff "+slideStats);
                        }
                        generateOutputSlide(2,1,slideIndex,jpegBkgnd);
                        // Ownership of diff moves into outputImages[1], and dispose() releases it
                        // from there. The background went into slot 0 through index 1.
                        outputImages[1] = diff;  break;
                    case PICK_PNG:
                        if (WhiteboardDebug.POWERPOINT.show()) {
                            Debug.message(this, "processSlide", "Slide "+slideIndex+": PNG      "+slideStats);
                        }
                        generateOutputSlide(1,1,slideIndex,pngFg); 
                        if (diff!=null) {
                            diff.dispose();
                        } 
                        diff = null; 
                        break;
                    case PICK_PNG_DIFF:
                        if (WhiteboardDebug.POWERPOINT.show()) {
                            Debug.message(this, "processSlide", "Slide "+slideIndex+": PNG+diff "+slideStats);
                        }
                        generateOutputSlide(2,1,slideIndex,pngBkgnd);
                        outputImages[1] = diff;
                        break;
                    default:
                        Debug.message(this, "processSlide", "Slide "+slideIndex+" no image data available.");
                }
            }
        }
        finally {
            if (this.pngFg!=null) this.pngFg.dispose();
            if (this.pngBkgnd!=null) this.pngBkgnd.dispose();
            if (this.jpegFg!=null) this.jpegFg.dispose();
            if (this.jpegBkgnd!=null) this.jpegBkgnd.dispose();
        }
    }
    
    
    /** construct an individual image including its scaling and its metadata */
    void generateOutputSlide(final int count, final int index, final int slideIndex, FileEntry fe) {
        if (outputImages==null) {
            // The array is sized only by the first call, and later calls ignore count. Callers
            // must request the full size first, as the diff picks do with count 2.
            outputImages = new PresentationImage[count]; 
        }
        // index is one-based and selects slot index-1.
        final String    imageName = "pptSlide."+slideIndex+"."+index+fe.suffix;
        {
            int tgtWidth = fe.getWidth(), tgtHeight = fe.getHeight();
            double  xDiv = (double)tgtWidth/maxWidth;
            double  yDiv = (double)tgtHeight/maxHeight;
            double  largestDiv = (xDiv > yDiv ? xDiv : yDiv);
            if (tgtWidth > maxWidth || tgtHeight > maxHeight) {
                // Both sides are divided by the larger ratio, which keeps the aspect ratio. The
                // compound assignment truncates to int. For example, 1000x500 on an 800x600
                // whiteboard gives 800x400.
                tgtWidth /= largestDiv;  tgtHeight /= largestDiv;
            }
            
            if (tgtWidth==fe.getWidth() && tgtHeight==fe.getHeight()) {
                // The image already fits, so the file entry is wrapped as it stands.
                outputImages[index-1] = new PresentationImage(imageName, fe);
            }
            else {
                final Rectangle   area = new Rectangle(0, 0, tgtWidth, tgtHeight);
                // Only images more than 20% oversized are re-encoded at the target size. Smaller
                // overshoots keep their original bytes but carry the reduced target area. For
                // example, 900x600 on 800x600 stays 900x600 in data with an 800x533 area.
                if (fe.getWidth() > maxWidth*SCALE_THRESHOLD || fe.getHeight() > maxHeight*SCALE_THRESHOLD) {
                    final byte[]    scaledImage = fe.getScaledImage(tgtWidth, tgtHeight);
                    outputImages[index-1] = new PresentationImage(imageName, fe.mimeType, scaledImage, area);
                }
                else {
                    outputImages[index-1] = new PresentationImage(imageName, fe.mimeType, fe.getData(), area);
                }
            }
        }
        // This is set only after the output image for this entry has been stored.
        fe.emitted = true;
    }
    
    
    /**
     * Acquire the foreground image bitmap, acquire the background image bitmap
     * and compute a difference image.  Marshall the result into a
     * PresentationImage, or return null if no useful difference exists.
     */
    PresentationImage generateDifference(final int index, final FileEntry fg, final FileEntry bg,
            PowerPointImport.PowerPointLoadDialog  progress) {
        final String  imageBaseName  = "pptSlide."+slideIndex+"."+index;

        // Pixel arrays are compared position by position, so the sizes must match. Otherwise no
        // difference is produced and processSlide falls back to a whole image.
        if (! (fg.getWidth()==bg.getWidth() && fg.getHeight()==bg.getHeight())) {
            Debug.message(this, "generateDifference", "Foreground and background areas do not match for slide: " + imageBaseName);
            return null;
        }
        
        final int[] fgImage = fg.getImageArray();
        final int[] bgImage = bg.getImageArray();
        boolean[] opaque = new boolean[1];
        Rectangle   area = new Rectangle(0, 0, bg.getWidth(), bg.getHeight());
        final Rectangle   origArea = new Rectangle(area);
        // clipImage narrows area in place to the region where the two images differ and sets
        // opaque[0]. The checks below rely on both results.
        Image   clippedImage = ImageUtilities.clipImage(fgImage, bgImage, area, opaque);
        Image   outputImage = clippedImage;
        if (progress != null) progress.checkCancelled();
        
        //  an opaque difference covering the whole slide saves nothing
        if (opaque[0] && area.equals(origArea)) {
            // An opaque diff covering the whole slide is as large as the whole image, so the
            // background plus diff could never win.
            return null;
        }
        //  no differing area
        if (area.width<=0 || area.height<=0) {
            return null;
        }

        //  pick a final scale that is appropriate for the application
        int tgtWidth = fg.getWidth(), tgtHeight = fg.getHeight();
        double  largestDiv;
        {
            double  xDiv = (double)tgtWidth/maxWidth;
            double  yDiv = (double)tgtHeight/maxHeight;
            largestDiv = (xDiv > yDiv ? xDiv : yDiv);
            if (tgtWidth > maxWidth || tgtHeight > maxHeight) {
                // This uses the same ratio as generateOutputSlide, so the diff lines up with the
                // scaled background it is drawn over.
                tgtWidth /= largestDiv;  tgtHeight /= largestDiv;
            }
        }

        //  if the slide gets scaled down, scale the difference image the same way
        if (! (tgtWidth == fg.getWidth() && tgtHeight == fg.getHeight())) {
            final Rectangle   scaledArea = new Rectangle();
            // Each edge is divided and truncated on its own, so the scaled rectangle may be a
            // pixel short of the exact scaled region.
            scaledArea.x = (int) (area.x / largestDiv);
            scaledArea.y = (int) (area.y / largestDiv);
            scaledArea.width = Math.max(1, (int) (area.width / largestDiv));
            scaledArea.height = Math.max(1, (int) (area.height / largestDiv));
            
            outputImage = clippedImage.getScaledInstance(scaledArea.width, scaledArea.height, SCALE_MODE);
            clippedImage.flush();
            // Cleared so that the final flush below does not touch the released clipped image.
            clippedImage = null;
            area = scaledArea;
            if (progress != null) progress.checkCancelled();
        }

        final byte[]    imageBytes = ImageUtilities.createPNGImage(outputImage, PNG_COMPRESSION);
        final String    imageName = imageBaseName+PNG_FILE_SUFFIX;
        if (WhiteboardDebug.POWERPOINT.show()) {
            // This debug copy is written beside the foreground file, and any write failure is
            // ignored.
            final File  f = new File(fg.getContainingDir(), "SlideDiff"+slideIndex+".png");
            Debug.message(this, "generateDifference", "  storing diff image as "+f);
            FileOutputStream    fos = null;
            try {
                fos = new FileOutputStream(f);
                fos.write(imageBytes);
                fos.flush();
            }
            catch (Throwable t) { }
            finally {
                if (fos != null) try { fos.close(); } catch (Throwable ignored) { }
            }
        }
        outputImage.flush();
        // When no scaling happened, outputImage and clippedImage are the same object and have
        // already been flushed.
        if (clippedImage != null && clippedImage != outputImage)  clippedImage.flush();
        return new PresentationImage(imageName, PNG_MIME_TYPE, imageBytes, area);
    }
    
    
    /** The number of output images, zero if none were generated */
    public int getOutputImageCount() {
        if (outputImages == null) {
            return 0;
        }
        int result = 0;
        // A slot can still be null, so only filled slots are counted.
        for (int ix = 0; ix < outputImages.length; ix++) {
            if (outputImages[ix] != null)  ++result;
        }
        return result;
    }
    
    
    /** The output image data indexed [0..n] */
    public PresentationImage[] getOutputImages() {
        return outputImages;
    }
    
    
    /** One-based slide index */
    public int getSlideIndex() {
        return this.slideIndex;
    }
    
    
    public String getSlideTitle() {
        return this.title;
    }


    /** release all slide image data */
    public void dispose() {
        if (this.pngFg!=null) this.pngFg.dispose();
        if (this.pngBkgnd!=null) this.pngBkgnd.dispose();
        if (this.jpegFg!=null) this.jpegFg.dispose();
        if (this.jpegBkgnd!=null) this.jpegBkgnd.dispose();
        // Output images are released too, including a diff handed over by processSlide.
        if (this.outputImages != null) {
            for (int i = 0; i < this.outputImages.length; ++i) {
                if (this.outputImages[i] != null) {
                    this.outputImages[i].dispose();
                }
            }
        }
    }
}
