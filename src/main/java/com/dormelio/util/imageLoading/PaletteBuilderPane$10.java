/*
 * Loads the file chosen in a load dialog as an image and adds it to the palette being built. It
 * reads the whole file into a byte array, decodes it, and rejects it if it does not decode or
 * exceeds Jimi's pixel limit. It then re-encodes the pixels as PNG and keeps whichever byte array
 * is smaller. The result is wrapped in ImageData and added to the pane's table model unless an
 * entry with the same suffixed name exists.
 */
package com.dormelio.util.imageLoading;

import com.dormelio.util.Debug;
import com.sun.jimi.core.Jimi;

import java.awt.Image;
import java.awt.Rectangle;
import java.io.FileInputStream;

import javax.swing.JOptionPane;

class PaletteBuilderPane$10 implements Runnable
    {
        /**
         * Supplies the file, URL and owning pane, and receives the hasRun flag once loading
         * finishes.
         */
        private final PaletteBuilderPane.LoadDialog loadDialog;

        PaletteBuilderPane$10(PaletteBuilderPane.LoadDialog loadDialog)
        {
            this.loadDialog = loadDialog;
        }

        public void run()
        {
            try {

                // Get the picture or clip.
                byte [] buffer = new byte [(int)loadDialog.file.length()];
                FileInputStream in = new FileInputStream(loadDialog.file);
                in.read(buffer);
                in.close();

                Image image = ImageUtilities.makeImage(buffer, loadDialog.file.getName());
                // Width times height is compared with the limit. For example, 2000x1500 gives
                // 3,000,000 pixels; above the limit, the early return still runs the outer
                // finally, which closes the dialog.
                if ( image == null ||
                     image.getWidth(loadDialog) * image.getHeight(loadDialog) > Jimi.MAX_IMAGE_PIXELS )
                {
                    JOptionPane.showMessageDialog(loadDialog.paletteBuilderPane,
                                                  PaletteBuilderPane.i18n.getString("PaletteBuilderPane.tooBigMessage",
                                                                  loadDialog.file.getName()),
                                                  PaletteBuilderPane.i18n.getString("PalletteBuilderPane.tooBigTitle"),
                                                  JOptionPane.ERROR_MESSAGE);
                    // Pause for a tad so paint has been processed
                    try { Thread.sleep(50); } catch (InterruptedException e) { }
                                    
                    return;
                }

                // Copy the whole image through its pixel array.
                Rectangle trimmedArea =
                    new Rectangle( 0, 0, image.getWidth(loadDialog), image.getHeight(loadDialog) );
                // The rectangle spans the full image, so clipping yields a pixel-for-pixel copy
                // rather than a crop.
                int [] imageArray = ImageUtilities.getImageArray(image);
                image = ImageUtilities.clipImage(imageArray, trimmedArea);

                ImageData data = null;

                byte[] newBuffer = ImageUtilities.createPNGImage(image, 9);
                String outFileString = loadDialog.file.getName();
                // If "photo.jpg" is 40,000 bytes and its PNG is 30,000, the entry becomes
                // "photo.png" with the PNG bytes; at 50,000 the original name and bytes stay. A
                // name without a dot makes lastIndexOf return -1, so substring throws and the
                // outer catch logs it.
                if ( newBuffer.length <= buffer.length )
                {
                    outFileString = outFileString.substring(0, outFileString.lastIndexOf("."))
                        + ".png";

                    // save some space by converting to png. If the converted
                    // version is larger, then keep the original file bytes.
                    buffer = newBuffer;
                }

                // The stored bytes and name may differ from the file on disk, but the path still
                // points at the original file.
                data = new ImageData(buffer, outFileString,
                                     loadDialog.file.getPath(), loadDialog.url,
                                     image);
                image.flush();
                image = null;

                // Make sure the thing hasn't already been read, if so then
                // tell the user and don't add it.
                try {
                    // Duplicates are detected by the suffixed name after any PNG rename, so
                    // "a.gif" and "a.png" can collide.
                    if ( loadDialog.paletteBuilderPane.propertyTableModel.contains(data.getSuffixedFileName()) )
                    {
                        JOptionPane.showMessageDialog(loadDialog,
                            PaletteBuilderPane.i18n.getString("PaletteEntry.duplicateEntry",
                                data.getPathname()),
                            PaletteBuilderPane.i18n.getString("PaletteEntry.duplicateEntryTitle"),
                                JOptionPane.ERROR_MESSAGE);

                        // Pause for a tad so paint has been processed
                        try { Thread.sleep(50); } catch (InterruptedException e) { }

                    }
                    else if ( loadDialog.paletteBuilderPane.propertyTableModel.addEntry(data, loadDialog) )
                        loadDialog.paletteBuilderPane.titleListener.paletteChanged();
                }
                catch (RuntimeException re) {

                    // A RuntimeException from contains or addEntry is shown to the user rather
                    // than logged.
                    JOptionPane.showMessageDialog(loadDialog, re.getMessage());

                    // Pause for a tad so paint has been processed
                    try { Thread.sleep(50); } catch (InterruptedException e) { }
                }
                finally {

                    // Release the buffers for garbage collection.
                    data = null;
                    buffer = newBuffer = null;
                    System.gc();
                }
            }
            catch(Exception e) {
                // Catches read, decode and encode failures that occur before the table update.
                Debug.exception(this, "loadImage", e, true);
            }
            finally {
                // Runs on every path, including the early return, so the dialog always closes and
                // hasRun is set.
                loadDialog.hide();
                loadDialog.hasRun = true;
            }
        }
    }
