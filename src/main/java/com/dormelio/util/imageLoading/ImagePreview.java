/*
 * Shows a thumbnail of the file selected in a JFileChooser, or a short text message when no image
 * can be shown. The constructor registers the component as a property listener on the chooser.
 * propertyChange cancels any pending load and, for a newly selected regular file, starts a
 * background thread running run, which calls loadImage to decode the image and shrink it to fit
 * inside the border. The shared fields thumbnail, scaled, file, message and previewThread are used
 * under the component's own lock, and a loader publishes its result only while it is still the
 * current previewThread. paintComponent draws either the centred thumbnail or the word-wrapped
 * message, and imageUpdate repaints as image data arrives.
 */
package com.dormelio.util.imageLoading;

import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.sun.jimi.core.Jimi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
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

public class ImagePreview extends JComponent
        implements ImageObserver, PropertyChangeListener, Runnable {

    /**
     * The String resources for ImagePreview.
     */
    static I18n i18n = new I18n(new Object() {
    });

    /**
     * Tokens accepted by parseStyle, matched without regard to case.
     */
    static final String
            BOLD_STYLE = "bold",
            ITALIC_STYLE = "italic",
            PLAIN_STYLE = "plain";

    /**
     * Read once at class load; a non-numeric resource value makes Integer.parseInt throw during
     * class initialization.
     */
    static final int TEXT_SIZE = Integer.parseInt(i18n.getString("ImagePreview.textSize"));

    static final int TEXT_STYLE = parseStyle(i18n.getString("ImagePreview.textStyle"));

    static final String
            BIG_MESSAGE = i18n.getString("ImagePreview.bigMessage"),
            ERROR_MESSAGE = i18n.getString("ImagePreview.errorMessage"),
            IO_ERROR_MESSAGE = i18n.getString("ImagePreview.ioErrorMessage"),
            NO_PREVIEW_MESSAGE = i18n.getString("ImagePreview.noPreviewMessage"),
            PREPARE_MESSAGE = i18n.getString("ImagePreview.prepareMessage");

    static final boolean SUPPORT_ANIMATION = false;

    /**
     * BORDER is the pixel gap kept around the thumbnail, both when fitting it and when placing it;
     * TEXT_BORDER is the margin on each side of wrapped message text.
     */
    static final int
            BORDER = 3,
            TEXT_BORDER = 8;

    /**
     * ORs the Font flags of the whitespace-separated tokens together. "plain" resets the result,
     * so "bold plain italic" yields only ITALIC. Unknown tokens are logged and skipped, and an
     * empty string yields 0, which is Font.PLAIN.
     */
    public static int parseStyle(String text) {
        int result = 0;
        StringTokenizer parser = new StringTokenizer(text);
        while (parser.hasMoreTokens()) {
            String token = parser.nextToken();
            if (token.equalsIgnoreCase(BOLD_STYLE)) {
                result |= Font.BOLD;
            } else if (token.equalsIgnoreCase(ITALIC_STYLE)) {
                result |= Font.ITALIC;
            } else if (token.equalsIgnoreCase(PLAIN_STYLE)) {
                result = Font.PLAIN;
            } else {
                Debug.message(ImagePreview.class, "parseStyle",
                        "Invalid style token: " + token);
            }
        }
        return result;
    }

    /**
     * Current decoded preview, or null; flushed whenever it is replaced or cleared.
     */
    Image thumbnail = null;

    /**
     * True when the thumbnail was shrunk to fit, which makes paintComponent draw a frame around
     * the component.
     */
    boolean scaled = false;

    File file = null;

    /**
     * Text drawn when there is no drawable thumbnail; paintComponent clears it once the thumbnail
     * draws completely.
     */
    String message = null;

    /**
     * The one loader whose result is still wanted; nulling or replacing it makes a running loader
     * drop its result.
     */
    Thread previewThread = null;

    /**
     * w and h only set the preferred size; run fits images to the component's actual size minus
     * BORDER on each side.
     */
    public ImagePreview(JFileChooser fc, int w, int h) {
        setPreferredSize(new Dimension(w, h));

        fc.addPropertyChangeListener(this);
    }

    /**
     * Returns either a fitted Image or one of the message strings, so run can tell the two apart
     * by type.
     */
    private Object loadImage(File file, int width, int height) {
        Image image = null;
        boolean setObserver = true;

        if (file != null && file.isFile()) {
            // 1024 * 2048 is 2,097,152 bytes; larger files are refused before any decoding.
            if (file.length() > 1024 * 2048)
                return BIG_MESSAGE;

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                if (Platform.getMimeType(file).equals("image/gif")) {
                }

                image = Jimi.getImage(fis, Platform.getMimeType(file));

                // The image is flushed before returning so its partial data can be reclaimed.
                if (!Utils.waitForImage(image)) {
                    image.flush();
                    return NO_PREVIEW_MESSAGE;
                }

                int w = image.getWidth(null);
                int h = image.getHeight(null);

                // A negative size means the decoder could not report dimensions.
                if (w < 0 || h < 0)
                    return NO_PREVIEW_MESSAGE;

                if (w * h > Jimi.MAX_IMAGE_PIXELS)
                    return BIG_MESSAGE;

                // Shrinks by the larger ratio so both sides fit. For example, 400x200 into 100x100
                // gives ratios 4 and 2, factor 0.25, result 100x50. Smaller images are never
                // enlarged.
                double scaleFactor = 1.0;
                double scaleWidth = (double) w / width;
                double scaleHeight = (double) h / height;

                if (scaleWidth > 1.0 || scaleHeight > 1.0) {
                    if (scaleWidth > scaleHeight)
                        scaleFactor = 1.0 / scaleWidth;
                    else
                        scaleFactor = 1.0 / scaleHeight;

                    // Adding 0.5 before truncating rounds to the nearest pixel.
                    w = (int) (w * scaleFactor + 0.5);
                    h = (int) (h * scaleFactor + 0.5);

                    image = image.getScaledInstance(w, h, Image.SCALE_SMOOTH);
                    if (!Utils.waitForImage(image)) {
                        image.flush();
                        return NO_PREVIEW_MESSAGE;
                    }

                    // Set under the lock because paintComponent reads it on the Swing thread.
                    synchronized (this) {
                        scaled = true;
                    }
                }

                return image;
            } catch (java.lang.RuntimeException re) {
                return BIG_MESSAGE;
            } catch (Exception e) {
                Debug.exception(this, "loadImage", e, true);

                return ERROR_MESSAGE;
            } finally {
                // Close failures are ignored so they cannot replace the result already chosen.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        }

        // Reached for a null file or one that is not a regular file.
        return NO_PREVIEW_MESSAGE;
    }

    public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();

        // Any view, filter, directory or selection change cancels the running loader and drops the
        // current thumbnail.
        if (prop.equals(JFileChooser.FILE_VIEW_CHANGED_PROPERTY)
                || prop.equals(JFileChooser.CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY)
                || prop.equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY)
                || prop.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
            synchronized (this) {
                if (previewThread != null) {
                    previewThread.interrupt();
                    previewThread = null;
                }

                if (thumbnail != null) {
                    thumbnail.flush();
                    thumbnail = null;
                }

                scaled = false;
            }
        }

        // Also runs for any event whose new value is a File, not only selection changes.
        if (prop.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)
                || e.getNewValue() instanceof File) {
            synchronized (this) {
                // The new value may be null when the selection is cleared, which leaves nothing to
                // load.
                file = (File) e.getNewValue();

                if (previewThread != null) {
                    previewThread.interrupt();
                    previewThread = null;
                }

                if (thumbnail != null) {
                    thumbnail.flush();
                    thumbnail = null;
                }

                scaled = false;

                // A loader starts only while the component is on screen and the file is a regular
                // file; otherwise the old message stays.
                if (isShowing() && file != null && file.isFile()) {
                    message = PREPARE_MESSAGE;
                    previewThread = new Thread(this, "Image Loading Preview");
                    previewThread.start();
                }
            }
        }

        // Repaints on every event so cleared thumbnails disappear at once.
        repaint();
    }

    public void run() {
        try {
            File f = null;

            synchronized (this) {
                // A loader that was replaced before it got the lock exits without work.
                if (Thread.currentThread() != previewThread)
                    return;

                f = file;
            }

            // Decoding runs outside the lock so the Swing thread is not blocked while painting or
            // handling events.
            Object result = loadImage(f, getSize().width - BORDER * 2, getSize().height
                    - BORDER * 2);

            synchronized (this) {
                // Only the still-current loader publishes; a superseded one returns without
                // touching the shared state.
                if (Thread.currentThread() == previewThread) {
                    previewThread = null;

                    if (thumbnail != null) {
                        thumbnail.flush();
                        thumbnail = null;
                    }

                    if (result == null) {
                        message = null;
                        scaled = false;
                    } else if (result instanceof Image) {
                        // message keeps the prepare text until paintComponent draws the thumbnail
                        // completely.
                        thumbnail = (Image) result;
                    } else {
                        message = result.toString();
                        scaled = false;
                    }
                } else {
                    return;
                }
            }
        } catch (Throwable t) {
            // Any error, including Errors, becomes the error message, but again only for the
            // current loader.
            synchronized (this) {
                if (Thread.currentThread() == previewThread) {
                    previewThread = null;
                    message = ERROR_MESSAGE;
                    thumbnail = null;
                    scaled = false;
                } else {
                    return;
                }
            }
        }

        // The repaint is passed to Debug.swingInvokeLater as a Runnable instead of being called on
        // the loader thread.
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                repaint();
            }
        });
    }

    /**
     * Holds the lock for the whole paint so a loader cannot swap the thumbnail midway.
     */
    public void paintComponent(Graphics g) {
        synchronized (this) {
            int w = -1;
            int h = -1;

            if (thumbnail != null) {
                w = thumbnail.getWidth(this);
                h = thumbnail.getHeight(this);
            }

            if (w > 0 && h > 0) {
                // Centres the image, clamped to at least BORDER. For example, a 194x50 thumbnail
                // in a 200x150 component gives x=3 and y=50.
                int x = (getWidth() - w) / 2;
                int y = (getHeight() - h) / 2;

                y = (y < BORDER) ? BORDER : y;
                x = (x < BORDER) ? BORDER : x;

                if (scaled) {
                    g.setColor(Color.black);
                    g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                }

                boolean complete = g.drawImage(thumbnail, x, y,
                        (ImageObserver) this);

                // Once drawImage reports the image fully drawn, the prepare message is no longer
                // needed.
                if (complete)
                    message = null;
            } else {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());

                if (message != null) {
                    Font f = new Font(g.getFont().getName(), TEXT_STYLE, TEXT_SIZE);

                    FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(f);

                    String[] lines = breakLines(message, fm, getWidth() - TEXT_BORDER * 2);

                    g.setFont(f);
                    g.setColor(Color.black);

                    // Centres the text block vertically. For example, 3 lines of 15 pixels in a
                    // 150-pixel component give vIndent (150-45)/2 = 52, and the first baseline
                    // sits at the font ascent plus 52.
                    int vIndent = (getHeight() - (lines.length * fm.getHeight())) / 2;

                    if (vIndent < 0)
                        vIndent = 0;

                    int y = fm.getAscent() + vIndent;
                    for (int ix = 0; ix < lines.length; ix++) {
                        int hIndent = (getWidth() - fm.stringWidth(lines[ix])) / 2;
                        if (hIndent < 0)
                            hIndent = 0;

                        g.drawString(lines[ix], hIndent, y + (ix * fm.getHeight()));
                    }
                }
            }
        }
    }

    /**
     * Splits message at newlines, skipping empty lines and trimming each one, then wraps any line
     * wider than width. It breaks at the last whitespace run seen since the line start, or before
     * the current character when there is none.
     */
    private String[] breakLines(String message, FontMetrics fm, int width) {
        ArrayList lines = new ArrayList();

        StringTokenizer parser = new StringTokenizer(message, "\n");
        while (parser.hasMoreTokens()) {
            String text = parser.nextToken().trim();

            int strWidth = fm.stringWidth(text);
            if (strWidth <= width) {
                lines.add(text);
            } else {
                int breakPos = -1, contPos = -1;
                int startPos = 0;

                char[] chars = text.toCharArray();
                for (int pos = 0; pos < chars.length; pos++) {
                    // Records where the whitespace run starts (the break point) and the first
                    // non-space after it (where the next line resumes). pos is left on that
                    // character, so the for loop's increment skips measuring it.
                    if (Character.isWhitespace(chars[pos]) && pos > 0) {
                        breakPos = pos++;
                        while (pos < chars.length && Character.isWhitespace(chars[pos]))
                            pos++;
                        contPos = pos;
                    } else {
                        // Measures the text from the line start through the current character.
                        strWidth = fm.charsWidth(chars, startPos, pos - startPos + 1);

                        if (strWidth > width) {
                            if (breakPos > 0) {
                                lines.add(new String(chars, startPos, breakPos - startPos));

                                startPos = contPos;
                                breakPos = contPos = -1;
                            } else {
                                // A single word wider than the line is cut before the character
                                // that overflowed.
                                lines.add(new String(chars, startPos, pos - startPos));
                                startPos = pos;
                            }
                        }
                    }
                }

                // Whatever remains after the last break becomes the final line.
                if (startPos < chars.length) {
                    lines.add(new String(chars, startPos, chars.length - startPos));
                }
            }
        }

        return (String[]) lines.toArray(new String[lines.size()]);
    }

    /**
     * Returning false for a stale image stops its updates. For the current thumbnail it returns
     * true until ALLBITS arrives, so updates keep coming while it loads.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
        synchronized (this) {
            // Images other than the current thumbnail are stale and are released
            if (img != thumbnail) {
                img.flush();
                return false;
            }
        }

        // Repaints when a frame or the whole image is ready, not on every partial update.
        if ((infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
            repaint();
        }

        return (infoflags & ImageObserver.ALLBITS) == 0;
    }

}
