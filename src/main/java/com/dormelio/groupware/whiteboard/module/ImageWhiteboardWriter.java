package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.compatibility.module.ImageWriterGraphics;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.util.image.PngEncoder;

import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

/**
 * Writes a whiteboard to image files. The first image
 * goes to the given file; each further image gets the next
 * numbered filename that does not exist yet, so existing
 * files are not overwritten.
 */
public class ImageWhiteboardWriter {

    File file;
    private String lastFilename;
    /**
     * After this many names in a row that already exist, numbering restarts from the base name
     * plus "_0".
     */
    private int RECURSION_LIMIT = 10;
    /**
     * Reset only when it reaches the limit, so it counts skipped names across all images of this
     * writer.
     */
    private int recursionCount = 0;
    int depthLimit;
    private boolean continueOperation = true;

    /**
     * Construct the writer
     * @param file for output.
     */
    public ImageWhiteboardWriter(File file) {
        this.file = file;
    }

    /**
     * Save the <code>ScreenModel</code>s to image files.
     * Calls pushImageScreen() for each ScreenModel
     *
     * @param screens an array of ScreenModels to write
     * out to files.
     *
     * @param depthLimit not used; the depth is derived from each screen.
     * @param progress a callback for progress bar updates
     * and cancellation status.
     * @throws Exception if there is an error writing data
     * to the output file
     */
    public void writeImages(ScreenModel[] screens, int depthLimit, ProgressUpdate progress) throws Exception {
        // pre-scan the number of tools
        int toolCount = 0;
        int i;

        // The tool count sizes the progress bar. The scan stops early if the operation has already
        // ended.
        for (i = 0; i < screens.length && continueOperation; i++) {
            toolCount += ScreenModel.toolCount(screens[i]);
        }

        progress.setMaximum(toolCount);
        progress.setValue(0);

        for (i = 0; i < screens.length && continueOperation; i++) {
            if (screens[i] instanceof ScreenModel) {
                // A ScreenRoot is written with all its descendants. Any other screen is written
                // alone, with no children.
                if (screens[i] instanceof ScreenRoot)
                {
                    this.depthLimit = Integer.MAX_VALUE;
                }
                else
                {
                    this.depthLimit = 1;
                }

                pushImageScreen(
                    screens[i].getScreenName(),
                    screens[i],
                    1,
                    progress);
            }
        }
    }

    /**
     * Write the <code>ScreenModel</code>s to image files.
     * Used internally.
     * @param title of the <code>ScreenModel</code>
     * @param screen to get tools from
     * @param depth recursion depth in the tree.
     * @param progress a callback for progress bar updates
     * and cancellation status.
     * @throws Exception if there is an error writing data
     * to the output file
     */
    private void pushImageScreen(String title, ScreenModel screen, int depth,
            	ProgressUpdate progress)
			throws Exception {

        // Unsaveable screens, screens below the depth limit, and any screen after cancellation are
        // skipped along with their children.
        if (!screen.canSave() || depth > depthLimit || !continueOperation) {
            return;
        }

        String newTitle = "";
        // A root yields no image, and its children's titles get no prefix. Below it, child "B" of
        // "A" is titled "A || B".
        if (!(screen instanceof ScreenRoot)) {
            // Process the tools to an image
            Image image = ImageWriterGraphics.processToolToImage(
				title, screen.iterateTools(),
                screen.getScreenSize().width, screen.getScreenSize().height,
                progress);

            writeImageToFile(image, title, progress);

            image.flush();
            image = null;
            newTitle = title + " || ";
        }

        if (depth < depthLimit) {
            Iterator iter = screen.iterateScreens();

            while (iter.hasNext() && continueOperation) {
                ScreenModel child = (ScreenModel) iter.next();

                pushImageScreen(newTitle + child.getScreenName(), child,
					depth + 1, progress);
            }
        }
    }

    /**
     * Write the image to a file.
     * The first image goes to the base file; later ones
     * use the next numbered filename until a
     * non-existent filename is reached. The files
     * are written out in PNG format.
     *
     * @param image the image to be written
     * @param title the title of the image
     * @param progress receives the name of the file being written
     * @throws Exception if an error occurs
     */
    private void writeImageToFile(Image image, String title,
			ProgressUpdate progress)
			throws Exception {
        File output = null;
        boolean override = false;

        // The first image always goes to the given file, replacing it if it exists.
        if (lastFilename == null) {
            lastFilename = file.getAbsolutePath();
            output = new File(lastFilename);
            override = true;
        } else {
            String newFilename =
				WhiteboardFileUtilities.getNextFilenameFromPrevious(lastFilename);
            output = new File(newFilename);
            lastFilename = newFilename;
        }

        // Later names that already exist as files or directories are skipped.
        if (!override && (output.exists() || output.isDirectory())) {
            // this file exists, try again
            recursionCount++;

            if (recursionCount >= RECURSION_LIMIT) {
                // after too many attempts, continue numbering from
                // the filename base with an "_0" suffix
                String alteredFilename =
					WhiteboardFileUtilities.getFilenameBase(lastFilename);
                String extension =
					WhiteboardFileUtilities.getFilenameExtension(lastFilename);
                lastFilename = alteredFilename + "_0" + extension;
                recursionCount = 0;
            }

            // Tries again with the next name derived from the one just rejected.
            writeImageToFile(image, title, progress);
            return;
        } 

        progress.setFilename(output.getPath());        

        // The file is created before encoding, so a cancel during encoding leaves it empty.
        FileOutputStream imageOutputStream = new FileOutputStream(output);

        PngEncoder encoder = new PngEncoder(image, false,
				0, 9);

        byte[] bytes = encoder.pngEncode(false);

        if (bytes != null && continueOperation) {
            imageOutputStream.write(bytes, 0, bytes.length);
        }

        imageOutputStream.close();
    }

    /**
     * Only sets a flag. Work stops at the next screen, child or file write that checks it.
     */
    public void endOperation() {
        continueOperation = false;
    }
}
