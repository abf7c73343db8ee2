package com.dormelio.groupware.whiteboard.module.imageloading;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.image.ImageSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Provides an image preview in a {@code JFileChooser}.
 */

public class ImagePreview extends JComponent
    implements ImageObserver, PropertyChangeListener, Runnable
{
    static I18n i18n = I18n.create(new Object(){});

    static final String BOLD_STYLE = "bold"; // NOI18N
    static final String ITALIC_STYLE = "italic"; // NOI18N
    static final String PLAIN_STYLE = "plain"; // NOI18N

    /**
     * Parsed once at class load; a non-numeric resource value throws NumberFormatException and the
     * class fails to initialise.
     */
    static final int TEXT_SIZE = Integer.parseInt(i18n.getString(StringsProperties.
            IMAGEPREVIEW_TEXTSIZE));
    static final int TEXT_STYLE = parseStyle(i18n.getString(StringsProperties.
            IMAGEPREVIEW_TEXTSTYLE));

    static final String BIG_MESSAGE =
        i18n.getString(StringsProperties.IMAGEPREVIEW_BIGMESSAGE);
    static final String ERROR_MESSAGE =
        i18n.getString(StringsProperties.IMAGEPREVIEW_ERRORMESSAGE);
    static final String IO_ERROR_MESSAGE =
        i18n.getString(StringsProperties.IMAGEPREVIEW_IOERRORMESSAGE);
    static final String NO_PREVIEW_MESSAGE =
        i18n.getString(StringsProperties.IMAGEPREVIEW_NOPREVIEWMESSAGE);
    static final String PREPARE_MESSAGE =
        i18n.getString(StringsProperties.IMAGEPREVIEW_PREPAREMESSAGE);
    static final String INTERRUPT_MESSAGE =
        i18n.getString(StringsProperties.IMAGEPREVIEW_INTERRUPTEDMESSAGE);

    static final int BORDER = 3;
    static final int TEXT_BORDER = 8;

    // We seize the poor man's mutex (i.e. synchronized(this))
    // to control access to these resources at all times
    Image previewImage = null; // guarded by synchronized(this)
    File previewFile = null; // guarded by synchronized(this)
    String message = null;
    Thread previewThread = null; // guarded by synchronized(this)

    /**
     * Parses the style string used to control the text size preference. Text may
     * be any combination of {@link #BOLD_STYLE}, {@link #ITALIC_STYLE}, or
     * {@link #PLAIN_STYLE}.
     *
     * @param styleString the style indicator
     * @return the style value suitable for use as an argument in the {@link Font#deriveFont Font.deriveFont}
     *         method.
     */

    public static int parseStyle(String styleString)
    {
        // Starts at 0 (Font.PLAIN), so an empty or entirely unrecognised style string yields plain
        // text.
        int result = 0;
        StringTokenizer parser = new StringTokenizer(styleString);

        while (parser.hasMoreTokens())
        {
            String token = parser.nextToken();

            if (token.equalsIgnoreCase(BOLD_STYLE))
            {
                result |= Font.BOLD;
            }
            else if (token.equalsIgnoreCase(ITALIC_STYLE))
            {
                result |= Font.ITALIC;
            }
            else if (token.equalsIgnoreCase(PLAIN_STYLE))
            {
                // "plain" discards any earlier bold or italic, but later tokens still add to it:
                // "bold plain italic" gives ITALIC only.
                result = Font.PLAIN;
            }
            else
            {
                // Unknown tokens are logged and skipped rather than rejecting the whole string.
                LogSupport.message(ImagePreview.class, "parseStyle",
                    "Invalid style token: " + token); // NOI18N
            }
        }

        return result;
    }

    /**
     * Creates a new preview component on the {@code JFileChooser} instance too
     * observe the file chooser when the user selects a file and display images
     * from that file in the preview area.
     *
     * @param chooser the {@code JFileChooser} whose events are to be observed
     * @param width the prefered width of the the preview component
     * @param height the prefered height of the the preview component
     */

    public ImagePreview(JFileChooser chooser, int width, int height)
    {
        // Only the preferred size; run() and paintComponent work from the actual size, which the
        // layout may change.
        setPreferredSize(new Dimension(width, height));
        chooser.addPropertyChangeListener(this);
    }

    /**
     * Monitors the {@link JFileChooser} for user changes that require a new
     * image to be displayed in the preview panel. Changes in the user's file
     * type selection cause the image display to be treated as if the image had
     * been disposed. A repaint is initiated to ensure that images irrelevant to
     * the image types currently of interest are flushed from view.
     * <P>
     * Whenever the user selects a file, an asyncronous process is started to
     * load a preview of the image file that the user has selected. This occurs
     * only if the image preview is currently showing.
     * <P>
     * In all cases the preview component is repainted.
     */

    public void propertyChange(PropertyChangeEvent e)
    {
        // dispose() also clears previewFile, so after a directory or filter change the same file
        // can be selected and loaded again.
        String prop = e.getPropertyName();

        //If the directory changed or a new file type filter was chosen, don't
        // show image.
        if (prop.equals(JFileChooser.FILE_VIEW_CHANGED_PROPERTY)
            || prop.equals(JFileChooser.CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY)
            || prop.equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY))
        {
            dispose();
        }

        // Selections made while the preview is not showing are ignored, and no load is started for
        // them later.
        if (isShowing()
            && (prop.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)
                || prop.equals(JFileChooser.SELECTED_FILES_CHANGED_PROPERTY)))
        {
            File[] selectedFiles = null;

            if (prop.equals(JFileChooser.SELECTED_FILES_CHANGED_PROPERTY))
            {
                // A selection of zero or several files leaves the current preview as it is.
                selectedFiles = (File[]) e.getNewValue();
            }
            else
            {
                File f = (File) e.getNewValue();

                // Requester is reporting a null file, if so ignore it
                if (f != null)
                {
                    // A null single selection leaves selectedFiles null, so only the repaint below
                    // happens.
                    selectedFiles = new File[] { f };
                }
            }

            // Leave the image alone if a multiple file selection has happened.
            if ((selectedFiles != null)
                 && (selectedFiles.length == 1)
                 && (selectedFiles[0] != previewFile))
            {
                // New selection - discard the old one (if any).
                dispose();

                // Begin the new image loading process (if image file)
                previewFile = selectedFiles[0];

                // The check above compares File references, so a different File object for the
                // same path counts as a new selection and reloads.
                synchronized (this)
                {
                    // Directories and missing paths start no worker.
                    if (previewFile != null
                        && previewFile.isFile())
                    {
                        // Shown by paintComponent while the worker runs, because dispose() has
                        // just cleared previewImage.
                        message = PREPARE_MESSAGE;

                        // A new thread is created for each preview.
                        previewThread = new WorkerThread(this, "Image Loading Preview"); // NOI18N
                        // Daemon, so an unfinished load cannot keep the JVM alive.
                        previewThread.setDaemon(true);
                        previewThread.start();
                    }
                }
            }
        }

        // Always repaints, so the prepare message or the cleared image appears at once.
        repaint();
    }

    /**
     * Handles state change requests for the image preview component. When a transition
     * to the invisible state is requested, image flushing occurs to avoid ill effects
     * of hiding and re-showing the preview component.
     */

    public void setVisible(boolean visible)
    {
        // Only hiding does anything here: it discards the preview. The call is not passed on to
        // the superclass, and showing requests are ignored.
        if (!visible)
        {
            dispose();
        }
    }

    /**
     * Discards the image currently held. If a preview is in progress at the
     * time of the call, that process is interrupted.
     */

    public void dispose()
    {
        // Performs an immediate preview interruption and discards content.
        // Does not restart.  Restart only occurs when a property change event occurs.
        synchronized (this)
        {
            if (previewThread != null)
            {
                // The interrupted worker no longer matches previewThread, so it flushes its result
                // instead of showing it.
                previewThread.interrupt();
                previewThread = null;
            }

            if (previewImage != null)
            {
                // flush releases the pixel resources the image holds; the image is not reused
                // afterwards.
                previewImage.flush();
                previewImage = null;
            }

            previewFile = null;
        }
    }

    /**
     * Loads a preview image for contemplation by the user. If the image size is deemed
     * too great then an error string is returned. If the image cannot be loaded, an
     * error string is returned. If the target file does not exist then a preview help
     * string is returned. On success the image is returned for presentation, but this
     * image is not scaled.
     *
     * @param file the image file to load
     * @param width the width available for the preview
     * @param height the height available for the preview
     * @return the loaded image, or an error string if any mishaps occur
     */

    private Object loadPreviewImage(File file, int width, int height)
    {
        Image image = null;
        FileInputStream fis = null;

        if (file != null
            && file.isFile())
        {
            // Files larger than 2 MB are not previewed.
            if (file.length() <= 2097152L)
            {
                try
                {
                    // GIFs go through Toolkit.createImage, which loads asynchronously;
                    // waitForImage below blocks until loading finishes. If getMimeType returns
                    // null, the NullPointerException is caught as a RuntimeException and
                    // ERROR_MESSAGE is returned.
                    if (Platform.getMimeType(file).equals("image/gif"))
                    {
                        image = Toolkit.getDefaultToolkit().createImage(file.getPath());
                    }
                    else
                    {
                        image = ImageSupport.loadImage(file);
                    }

                    if (image != null)
                    {
                        if (ImageSupport.waitForImage(image))
                        {
                            int w = image.getWidth(this);
                            int h = image.getHeight(this);

                            // Negative dimensions mean the size could not be determined, which is
                            // reported as "no preview".
                            if ((w >= 0)
                                && (h >= 0))
                            {
                                // The image decoded, but its pixel size exceeds the ImageSupport
                                // maximum; this gets the same text as an oversized file.
                                if ((w > ImageSupport.getMaxSize().width)
                                    || (h > ImageSupport.getMaxSize().height))
                                {
                                    return (BIG_MESSAGE);
                                }
                            }
                            else
                            {
                                return (NO_PREVIEW_MESSAGE);
                            }
                        }
                        else
                        {
                            image.flush();
                            return (NO_PREVIEW_MESSAGE);
                        }
                    }
                    else
                    {
                        return (ERROR_MESSAGE);
                    }
                }
                catch (ImageSupport.OversizeImageException ex)
                {
                    return (BIG_MESSAGE);
                }
                catch (OutOfMemoryError err)
                {
                    // Out-of-memory is turned into a text result so the worker still posts a
                    // message instead of dying.
                    System.gc();
                    LogSupport.message(this, "loadPreviewImage", // NOI18N
                        Debug.getStackTrace(err));

                    return (ERROR_MESSAGE);
                }
                catch (IOException ex)
                {
                    LogSupport.
                        message(this, "loadPreviewImage", "Error loading image: " + Debug.getStackTrace(ex)); // NOI18N
                    return (ERROR_MESSAGE);
                }
                catch (ImageSupport.UnsupportedImageDataTypeOrContentException ex)
                {
                    if (WhiteboardDebug.IMAGELOAD.show())
                    {
                        LogSupport.message(this, "loadPreviewImage", "Error loading image: " + Debug.getStackTrace(ex)); // NOI18N
                    }

                    return (ERROR_MESSAGE);
                }
                catch (RuntimeException ex)
                {
                    LogSupport.message(this, "loadPreviewImage", "Error loading image: " + Debug.getStackTrace(ex)); // NOI18N

                    return (ERROR_MESSAGE);
                }
                catch (Throwable t)
                {
                    // Catch-all: any other failure in the loader becomes ERROR_MESSAGE, so loader
                    // errors never reach the catch in run().
                    LogSupport.exception(this, "loadPreviewImage", t, true); // NOI18N
                    return (ERROR_MESSAGE);
                }
                finally
                {
                    if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (Throwable t2)
                        {
                        }
                    }
                }
            }
            else
            {
                // The limit is on file bytes before decoding: 2097152 bytes is accepted and
                // 2097153 is rejected.
                return (BIG_MESSAGE);
            }
        }
        else
        {
            return (NO_PREVIEW_MESSAGE);
        }

        // Only reached with a non-null image within the size limits; the Object return type lets
        // callers tell an Image apart from a message String.
        return (image);
    }

    /**
     * Perform an asyncronous preview load for the specified target file. If the user has navigated
     * away, or otherwise changed files since the preview request was issued, it will be immediately
     * terminated.
     */

    public void run()
    {
        try
        {
            File f = null;

            // Load the file reference controlled by the preview thread.
            synchronized (this)
            {
                // A worker superseded before it even starts exits without loading anything.
                if (Thread.currentThread() != previewThread)
                {
                    return;
                }

                f = previewFile;
            }

            // Decoding happens outside the lock, so painting and new selections are not blocked.
            // The size passed is the component size minus BORDER on each side: 200x150 gives
            // 194x144.
            Object result =
                loadPreviewImage(f, getSize().width - (2 * BORDER), getSize().height -
                    (2 * BORDER));

            // Now present the new information finalizing the image if the file
            // that is being previewed hasn't changed after the image is loaded.
            synchronized (this)
            {
                // Superseded during the load, so nothing will show this image and it is flushed
                // here.
                if (Thread.currentThread() != previewThread)
                {
                    if (result instanceof Image)
                    {
                        ((Image) result).flush();
                    }

                    return;
                }

                // Marks the load as finished, so a later dispose() does not interrupt a thread
                // that has completed.
                previewThread = null;

                // (Tell Java to discard any previous images that might still be
                // floating around in the VM)
                if (previewImage != null)
                {
                    previewImage.flush();
                    previewImage = null;
                }

                // Handle a successful or uncessessful load.
                if (result == null)
                {
                    // A null result clears the text. An Image result leaves message set;
                    // paintComponent clears it once the image draws successfully.
                    message = null;
                }
                else if (result instanceof Image)
                {
                    // Display the image and retain a reference to it so we can
                    // properly dispose of it later
                    previewImage = (Image) result;
                }
                else
                {
                    // All error and status conditions are textual.
                    message = result.toString();
                }
            }
        }
        catch (Throwable t)
        {
            synchronized (this)
            {
                // Errors from a superseded worker are dropped so they cannot overwrite the state
                // of a newer load.
                if (Thread.currentThread() != previewThread)
                {
                    // Only care about errors fired from the real preview thread.
                    return;
                }

                // The monitor is reentrant, so calling dispose() while holding this lock is
                // allowed. It also nulls previewThread.
                dispose();
                message = ERROR_MESSAGE;
            }
        }

        // Repaint the component only after this thread has given up control.
        SwingRunnerSupport.invokeLater(new Runnable()
        {
            public void run()
            {
                // Posted to the event thread after all locks here are released.
                repaint();
            }
        });
    }

    /**
     * Paints the image preview, or the background and overlay text (if any), into the preview
     * panel.
     * <P>
     * Text overlay will only print when there is no image available.
     */

    public void paintComponent(Graphics g)
    {
        // Holding the lock prevents the worker from swapping previewImage mid-paint. Because
        // loading runs unlocked, painting only waits for brief state updates.
        synchronized (this)
        {
            Insets ins = getInsets();
            int componentWidth = getWidth() - ins.left - ins.right;
            int componentHeight = getHeight() - ins.top - ins.bottom;

            // -1 stands for "no image". getWidth also returns -1 while dimensions are unknown, and
            // both cases fall through to the message path.
            int imageWidth = -1;
            int imageHeight = -1;

            if (previewImage != null)
            {
                // Get the original image dimensions.
                imageWidth = previewImage.getWidth(this);
                imageHeight = previewImage.getHeight(this);
            }

            if ((imageWidth > 0)
                && (imageHeight > 0))
            {
                int paintWidth = imageWidth;
                int paintHeight = imageHeight;
                // Centred: a 120-wide image in a 200-wide area gives imageX 40.
                int imageX = (componentWidth - paintWidth) / 2;
                int imageY = (componentHeight - paintHeight) / 2;

                boolean displayGood = false;

                // Drawn at natural size only if at least BORDER pixels of margin remain on both
                // axes; otherwise the image is only ever scaled down.
                if ((imageX >= BORDER)
                    && (imageY >= BORDER))
                {    // no scaling
                    displayGood =
                        g.drawImage(previewImage, ins.left + imageX, ins.top + imageY, this);
                }
                else
                {    // here's where we have to scale the image
                    // Get the dimensions available
                    int targetWidth = componentWidth - BORDER - BORDER;
                    int targetHeight = componentHeight - BORDER - BORDER;

                    // Create a scaling transform to fit to the available area.
                    double scaleWidth = ((double) targetWidth) / imageWidth;
                    double scaleHeight = ((double) targetHeight) / imageHeight;

                    // Taking the smaller factor keeps the aspect ratio. A 400x200 image in a
                    // 194x144 target gives factors 0.485 and 0.72, so it paints at 194x97.
                    if (scaleWidth < scaleHeight)
                    {
                        paintWidth = (int) (scaleWidth * imageWidth);
                        paintHeight = (int) (scaleWidth * imageHeight);
                    }
                    else
                    {
                        paintWidth = (int) (scaleHeight * imageWidth);
                        paintHeight = (int) (scaleHeight * imageHeight);
                    }

                    imageX = (componentWidth - paintWidth) / 2;
                    imageY = (componentHeight - paintHeight) / 2;

                    displayGood =
                        g.drawImage(previewImage, ins.left + imageX, ins.top + imageY,
                            paintWidth, paintHeight, this);

                    // The black frame around the content area is drawn only when the image was
                    // scaled.
                    g.setColor(Color.black);
                    g.drawRect(ins.left, ins.top, componentWidth - 1, componentHeight - 1);
                }

                // drawImage returns false while pixels are still arriving; imageUpdate repaints
                // later, and the tooltip stays cleared until then.
                if (displayGood)
                {
                    message = null;
                    // The annotation reports the original image size, not the painted size.
                    String anno =
                        i18n.getString(StringsProperties.IMAGEPREVIEW_SIZEANNOTATION, // NOI18N
                            new Object[] { new Integer(imageWidth),
                                new Integer(imageHeight) });

                    // Set only on change, so the tooltip is not reset on every repaint.
                    if (!anno.equals(getToolTipText()))
                    {
                        setToolTipText(anno);
                    }
                }
                else
                {
                    setToolTipText(null);
                }
            }
            else
            {
                setToolTipText(null);
                g.setColor(getBackground());
                g.fillRect(ins.left, ins.top, componentWidth, componentHeight);

                if (message != null)
                {
                    // The int size widens to float, selecting deriveFont(int style, float size).
                    Font f = getFont().deriveFont(TEXT_STYLE, TEXT_SIZE);
                    paintMessage(g, f, message, ins.left, ins.top, componentWidth, componentHeight);
                }
            }
        }
    }

    /**
     * Renders the selected message to the screen in black, using the given font. The message
     * is centered both horizontally and vertically. Lines that do not fit within the display
     * height are not drawn.
     *
     * @param g graphic instance to be used in rendering process
     * @param font the font used to draw the message
     * @param message the message text to display (may be multiple lines separated by newline
     *            characters)
     * @param x the left edge of the message display area
     * @param y the top edge of the message display area
     * @param w the width of the message display area
     * @param h the height of the message display area
     */

    private void paintMessage(Graphics g, Font font, String message, int x, int y, int w,
                              int h)
    {
        // Extract strings from message line by line separated by newline characters.
        FontMetrics fm = g.getFontMetrics(font);
        // Wrapping leaves TEXT_BORDER on each side: a width of 200 wraps at 184.
        String[] lines = breakLines(message, fm, w - TEXT_BORDER - TEXT_BORDER);

        g.setFont(font);
        g.setColor(Color.black);

        // Paint each line centered in the available space.
        int vIndent = (h - (lines.length * fm.getHeight())) / 2;

        // If the text is taller than the area, it starts at the top instead of a negative offset.
        if (vIndent < 0)
        {
            vIndent = 0;
        }

        // The first baseline sits one ascent below the top indent.
        int dY = vIndent + fm.getAscent();

        // Stops once a baseline reaches h, so lines that do not fit are dropped, not drawn outside
        // the area.
        for (int ix = 0; (ix < lines.length) && (dY < h); ix++,
            dY += fm.getHeight())
        {    // Paint each line centered horizontally
            int hIndent = (w - fm.stringWidth(lines[ix])) / 2;

            if (hIndent < 0)
            {
                // A line wider than the area is left-aligned and clipped on the right instead of
                // being shifted left.
                hIndent = 0;
            }

            g.drawString(lines[ix], x + hIndent, y + dY);
        }
    }

    /**
     * Helper method that breaks a display text into optimal lines spanning a specified width.
     * Initially text is broken at newline characters. When any given line of
     * text is wider than the specified measure, then word wrapping is performed.
     *
     * @param message the text to render
     * @param fm font info describing the font (size and style) to be used for rendering
     * @param width the width of the rendering area
     * @return an array of strings, one text entry per line to be rendered
     */

    private String[] breakLines(String message, FontMetrics fm, int width)
    {
        // Lists entries.
        ArrayList lines = new ArrayList();

        // Break message at newline characters.
        StringTokenizer parser = new StringTokenizer(message, "\n"); // NOI18N

        // StringTokenizer skips empty tokens, so blank lines disappear, and an empty message
        // yields an empty array.
        while (parser.hasMoreTokens())
        {
            String text = parser.nextToken().trim();

            // Break each textual entry to fit the alloted space.
            int strWidth = fm.stringWidth(text);

            if (strWidth <= width)
            {
                lines.add(text);
            }
            else
            {
                int breakPos = -1;
                int contPos = -1;
                int startPos = 0;
                char[] chars = text.toCharArray();

                // Greedy wrap: the text from startPos through pos is measured. On overflow, the
                // line is cut at the last whitespace run, or just before pos if no whitespace has
                // been seen.
                for (int pos = 0; pos < chars.length; pos++)
                {
                    if (!Character.isWhitespace(chars[pos])
                        || (pos == 0))
                    {
                        // Not whitespace or at the beginning of the string.

                        // Length up to and including this position.
                        int posWidth = fm.charsWidth(chars, startPos, pos - startPos + 1);

                        if (posWidth > width)
                        {
                            // The substring up to and including this character isn't fitting
                            // the alloted space.  Break the string at the last whitespace
                            // character (if any) observed.

                            if (breakPos > 0)
                            {
                                // The line ends before the whitespace run and the next line
                                // resumes at its first non-whitespace character, so no line starts
                                // with a space.
                                lines.add(new String(chars, startPos, breakPos - startPos));
                                startPos = contPos;
                                breakPos = contPos = -1;
                            }
                            else
                            {
                                // No whitespace is available, so this is a hard break in mid-word.
                                lines.add(new String(chars, startPos, pos - startPos));
                                startPos = pos;
                            }
                        }
                    }
                    else
                    {
                        // This is whitespace, so track the break and continuation positions.
                        // Mark all successive whitespace characters as a single place to
                        // restart the string (if the preceeding words fit the alloted
                        // space).  This will eliminate the white space at the beginning of
                        // the continuation text.
                        breakPos = pos++;

                        while (pos < chars.length
                               && Character.isWhitespace(chars[pos]))
                        {
                            pos++;
                        }

                        // The first index after the whitespace run, or chars.length if the run
                        // ends the text.
                        contPos = pos;
                    }
                }

                // Append the last string to the entry list.
                if (startPos < chars.length)
                {
                    lines.add(new String(chars, startPos, chars.length - startPos));
                }
            }
        }

        return ((String[]) lines.toArray(new String[lines.size()]));
    }

    /**
     * Flushes updates for images other than the current preview image. For the preview
     * image, a repaint is made once a complete frame or the whole image is available;
     * further updates are requested until the whole image has been loaded.
     */

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h)
    {
        synchronized (this)
        {
            // Callbacks for any other image, such as a superseded load, flush that image and stop
            // its updates. While previewImage is null, nothing is flushed.
            if ((previewImage != null)
                && (img != previewImage))
            {
                img.flush();
                return (false);
            }

            // Repaints only on a complete frame or the complete image; partial pixel updates are
            // ignored.
            if (((infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
                && (previewImage != null))
            {
                repaint();
            }

            // Keeps receiving updates until the whole image is loaded.
            return ((infoflags & ImageObserver.ALLBITS) == 0);
        }
    }
}
