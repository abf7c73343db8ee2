/*
 * Shows a preview of the file selected in a JFileChooser, loading it on a background thread and
 * then painting either the image or a wrapped text message. Property-change events from the
 * chooser reset the state and start a daemon worker that runs this object's run method. The worker
 * decodes the file through loadPreviewImage and hands the result back under the component's
 * monitor. previewImage, previewFile, message and previewThread are shared between the Swing
 * thread and the worker and are read and written only while holding that monitor. A worker whose
 * thread is no longer previewThread has been superseded, and its result is dropped.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.WorkerThread;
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
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * This image preview loads the selected file through Jimi, or through the AWT
 * toolkit for GIF files.  The image is loaded in the background, and files or
 * images that are too large are not shown.
 */
public class ImagePreview extends JComponent implements ImageObserver, PropertyChangeListener, Runnable {
   static I18n i18n = I18n.create(new Object(){});

   static final String BOLD_STYLE = "bold";
   static final String ITALIC_STYLE = "italic";
   static final String PLAIN_STYLE = "plain";

   /**
    * Read during class initialisation, so a resource value that is not an integer makes
    * Integer.parseInt throw and the class fails to load.
    */
   static final int TEXT_SIZE = Integer.parseInt(i18n.getString("ImagePreview.textSize"));
   /**
    * parseStyle can run here because the three style tokens are compile-time constants, already
    * set before this initialiser executes.
    */
   static final int TEXT_STYLE = parseStyle(i18n.getString("ImagePreview.textStyle"));
   static final String BIG_MESSAGE = i18n.getString("ImagePreview.bigMessage");
   static final String ERROR_MESSAGE = i18n.getString("ImagePreview.errorMessage");
   static final String IO_ERROR_MESSAGE = i18n.getString("ImagePreview.ioErrorMessage");
   static final String NO_PREVIEW_MESSAGE = i18n.getString("ImagePreview.noPreviewMessage");
   static final String PREPARE_MESSAGE = i18n.getString("ImagePreview.prepareMessage");
   static final String INTERRUPT_MESSAGE = i18n.getString("ImagePreview.interruptedMessage");

   public static final boolean SUPPORT_ANIMATION = true;
   static final int BORDER = 3;
   static final int TEXT_BORDER = 8;

   Image previewImage = null;
   File previewFile = null;
   String message = null;
   Thread previewThread = null;

   /**
    * The constructor registers the preview with the chooser, which then drives every load through
    * propertyChange.
    */
   public ImagePreview(JFileChooser fileChooser, int width, int height) {
      setPreferredSize(new Dimension(width, height));
      fileChooser.addPropertyChangeListener(this);
   }

   public void propertyChange(PropertyChangeEvent e) {
      final String prop = e.getPropertyName();

      // If the file view, the directory or the shown file filter changed, don't show an image.
      if (prop.equals(JFileChooser.FILE_VIEW_CHANGED_PROPERTY) ||
            prop.equals(JFileChooser.CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY) ||
            prop.equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY)) {
         dispose();
      }

      // If the selected file changed, update the preview image.
      if (isShowing() &&
            (prop.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY) ||
                  prop.equals(JFileChooser.SELECTED_FILES_CHANGED_PROPERTY))) {
         // Stays null when the single-file event carries no file, and no new load starts.
         File[] files = null;

         if (prop.equals(JFileChooser.SELECTED_FILES_CHANGED_PROPERTY)) {
            files = (File[])e.getNewValue();
         }
         else {
            File f = (File)e.getNewValue();
            if (f != null) {
               files = new File[] { f };
            }
         }

         // Only a selection of exactly one file starts a load. Selecting the same File object
         // again is skipped by the identity check, unless dispose has cleared previewFile.
         if (files != null && files.length == 1 && files[0] != previewFile) {
            dispose();
            previewFile = files[0];

            // The thread is created and started while holding the monitor. run's first
            // synchronized block therefore waits until previewThread has been assigned, and its
            // identity check sees the new thread.
            synchronized (this) {
               if (previewFile != null && previewFile.isFile()) {
                  message = PREPARE_MESSAGE;
                  previewThread = new WorkerThread(this, "Image Loading Preview");
                  previewThread.setDaemon(true);
                  previewThread.start();
               }
            }
         }
      }

      // Ensure that something gets drawn.
      repaint();
   }

   /**
    * Hiding the component discards the current load and image, and nothing else is changed here.
    */
   public void setVisible(boolean visible) {
      if (!visible) {
         dispose();
      }
   }

   /**
    * Clearing previewThread makes a running worker fail its identity checks in run, so a load
    * already in progress is thrown away rather than shown.
    */
   public void dispose() {
      synchronized (this) {
         if (previewThread != null) {
            previewThread.interrupt();
            previewThread = null;
         }

         if (previewImage != null) {
            previewImage.flush();
            previewImage = null;
         }

         previewFile = null;
      }
   }

   /**
    * Returns the decoded Image on success, otherwise one of the message strings, which run then
    * stores for painting.
    */
   private Object loadPreviewImage(final File file, final int width, final int height) {
      Image image = null;

      if (file != null && file.isFile()) {
         // Files larger than 2,097,152 bytes (2 × 1024 × 1024) are rejected before any decoding.
         if (file.length() > 2097152L) {
            return BIG_MESSAGE;
         }

         FileInputStream fis = null;
         try {
            fis = new FileInputStream(file);

            if (!Platform.getMimeType(file).equals("image/gif")) {
               image = Jimi.getImage(fis, Platform.getMimeType(file));
            }
            else {
               // The GIF path sizes its buffer from available() and treats a short read as an I/O
               // error. Only this path closes the stream early; the finally block closes it again.
               byte[] bytes = new byte[fis.available()];

               if (fis.read(bytes) != bytes.length) {
                  fis.close();
                  return IO_ERROR_MESSAGE;
               }

               fis.close();
               image = Toolkit.getDefaultToolkit().createImage(bytes);
            }

            if (!Utils.waitForImage(image)) {
               image.flush();
               return NO_PREVIEW_MESSAGE;
            }

            final int w = image.getWidth(this);
            final int h = image.getHeight(this);

            // A negative size means the dimensions are still unknown after waiting.
            if (w < 0 || h < 0) {
               return NO_PREVIEW_MESSAGE;
            }
            else if (w * h > Jimi.MAX_IMAGE_PIXELS) {
               return BIG_MESSAGE;
            }
            else {
               return image;
            }
         }
         catch (RuntimeException e) {
            return BIG_MESSAGE;
         }
         catch (InterruptedIOException e) {
            return INTERRUPT_MESSAGE;
         }
         catch (Exception e) {
            Debug.exception(this, "loadImage", e, true);
            return ERROR_MESSAGE;
         }
         finally {
            if (fis != null) {
               try {
                  fis.close();
               }
               catch (IOException ioe) {
               }
            }
         }
      }
      else {
         return NO_PREVIEW_MESSAGE;
      }
   }

   public void run() {
      try {
         File f = null;

         // The file is read under the lock, and the slow load below runs outside it so painting
         // and selection events are not blocked.
         synchronized (this) {
            if (Thread.currentThread() != previewThread) {
               return;
            }

            f = previewFile;
         }

         final Object result = loadPreviewImage(f, getSize().width - 2 * BORDER, getSize().height
               - 2 * BORDER);

         synchronized (this) {
            // A newer selection or dispose replaced this thread while it was loading. Its image is
            // flushed to release memory, and the shared state is left to the newer load.
            if (Thread.currentThread() != previewThread) {
               if (result instanceof Image) {
                  ((Image)result).flush();
               }
               return;
            }

            previewThread = null;
            if (previewImage != null) {
               previewImage.flush();
               previewImage = null;
            }

            if (result == null) {
               message = null;
            }
            else if (result instanceof Image) {
               previewImage = (Image)result;
            }
            else {
               // A message result is kept for paintComponent, while the image field has already
               // been cleared above.
               message = result.toString();
            }
         }
      }
      catch (Throwable t) {
         // An unexpected failure is shown as the error message only if this worker is still
         // current. A superseded worker returns without requesting a repaint.
         synchronized (this) {
            if (Thread.currentThread() == previewThread) {
               dispose();
               message = ERROR_MESSAGE;
            }
            else {
               return;
            }
         }
      }

      // The repaint is passed to Debug.swingInvokeLater, since this method runs on the worker
      // thread.
      Debug.swingInvokeLater(new Runnable() {
         public void run() {
            repaint();
         }
      });
   }

   public void paintComponent(Graphics g) {
      synchronized (this) {
         int componentWidth = getWidth(), componentHeight = getHeight();
         int imageWidth = -1, imageHeight = -1;

         if (previewImage != null) {
            imageWidth = previewImage.getWidth(this);
            imageHeight = previewImage.getHeight(this);
         }

         // An image that fits is centred at its natural size. Otherwise it is scaled by the
         // smaller ratio to fit inside BORDER. For example, with a 200×150 component and a 400×100
         // image, the inner area is 194×144 and the ratios are 0.485 and 1.44. The image is drawn
         // at 194×48 at position (1, 49) with a black outline.
         if (imageWidth > 0 && imageHeight > 0) {
            int imageX = (getWidth() - imageWidth) / 2;
            int imageY = (getHeight() - imageHeight) / 2;
            boolean displayGood;

            if (imageX >= 0 && imageY >= 0) {
               displayGood = g.drawImage(previewImage, imageX, imageY, this);
            }
            else {
               imageX = imageX < BORDER ? BORDER : imageX;
               imageY = imageY < BORDER ? BORDER : imageY;
               componentWidth -= 2 * BORDER;
               componentHeight -= 2 * BORDER;
               double scaleWidth = ((double)componentWidth) / ((double)imageWidth);
               double scaleHeight = ((double)componentHeight) / ((double)imageHeight);

               if (scaleWidth < scaleHeight) {
                  imageWidth = (int)(scaleWidth * imageWidth);
                  imageHeight = (int)(scaleWidth * imageHeight);
               }
               else {
                  imageWidth = (int)(scaleHeight * imageWidth);
                  imageHeight = (int)(scaleHeight * imageHeight);
               }

               imageX = (getWidth() - BORDER - imageWidth) / 2;
               imageY = (getHeight() - BORDER - imageHeight) / 2;
               displayGood = g.drawImage(previewImage, imageX, imageY, imageWidth, imageHeight, this);

               g.setColor(Color.black);
               g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            }

            // Once drawImage reports the image complete, the pending message is cleared so it is
            // not painted again later.
            if (displayGood) {
               message = null;
            }
         }

         else {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());

            if (message != null) {
               final Font f = new Font(g.getFont().getName(), TEXT_STYLE, TEXT_SIZE);
               final FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(f);
               final String[] lines = breakLines(message, fm, getWidth() - 2 * TEXT_BORDER);

               g.setFont(f);
               g.setColor(Color.black);

               // Centres the block of lines vertically, clamping at 0 so the first line stays
               // visible when the text is taller than the component.
               int vIndent = (getHeight() - lines.length * fm.getHeight()) / 2;

               if (vIndent < 0) {
                  vIndent = 0;
               }

               int y = fm.getAscent() + vIndent;

               for (int ix = 0; ix < lines.length; ix++) {
                  int hIndent = (getWidth() - fm.stringWidth(lines[ix])) / 2;

                  if (hIndent < 0) {
                     hIndent = 0;
                  }

                  g.drawString(lines[ix], hIndent, y + ix * fm.getHeight());
               }
            }
         }
      }
   }

   /**
    * Splits the message on newlines, and StringTokenizer drops empty tokens, so blank lines
    * vanish. Each trimmed piece wider than width is wrapped at the last whitespace run that fit. A
    * word with no earlier break point is cut before the character that overflows.
    */
   private String[] breakLines(final String message, final FontMetrics fm, final int width) {
      final java.util.ArrayList lines = new java.util.ArrayList();
      final java.util.StringTokenizer parser = new java.util.StringTokenizer(message, "\n");

      while (parser.hasMoreTokens()) {
         final String text = parser.nextToken().trim();
         final int strWidth = fm.stringWidth(text);

         if (strWidth <= width) {
            lines.add(text);
         }
         else {
            int breakPos = -1;
            int contPos = -1;
            int startPos = 0;
            final char[] chars = text.toCharArray();

            for (int pos = 0; pos < chars.length; pos++) {
               // breakPos marks where the whitespace run starts and contPos the first character
               // after it, which is where the next line resumes.
               if (Character.isWhitespace(chars[pos]) && pos > 0) {
                  breakPos = pos++;

                  while (pos < chars.length && Character.isWhitespace(chars[pos])) {
                     pos++;
                  }

                  contPos = pos;
               }

               else {
                  // Measures the text from the current line start through pos inclusive.
                  final int posWidth = fm.charsWidth(chars, startPos, pos - startPos + 1);

                  if (posWidth > width) {
                     if (breakPos > 0) {
                        lines.add(new String(chars, startPos, breakPos - startPos));
                        startPos = contPos;
                        breakPos = contPos = -1;
                     }
                     else {
                        lines.add(new String(chars, startPos, pos - startPos));
                        startPos = pos;
                     }
                  }
               }
            }

            // Whatever follows the last break becomes the final line.
            if (startPos < chars.length) {
               lines.add(new String(chars, startPos, chars.length - startPos));
            }
         }
      }

      return (String[])lines.toArray(new String[lines.size()]);
   }

   /**
    * Returns true to keep receiving updates until ALLBITS arrives, so each FRAMEBITS of an
    * animated image triggers a repaint. Images other than the current preview are flushed and
    * their updates stopped by returning false.
    */
   public boolean imageUpdate(final Image img, final int infoflags, final int x, final int y, final int w, final int h) {
      synchronized (this) {
         if (previewImage != null && img != previewImage) {
            img.flush();
            return false;
         }

         if ((infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
            if (previewImage != null) {
               repaint();
            }
         }
         return (infoflags & ImageObserver.ALLBITS) == 0;
      }
   }

   /**
    * Tokens are split on whitespace and matched without regard to case. Bold and italic are OR'd
    * together, and plain resets whatever came before, so "bold plain italic" yields Font.ITALIC.
    * Unknown tokens are logged and ignored.
    */
   public static int parseStyle(final String text) {
      int result = Font.PLAIN;
      final StringTokenizer parser = new StringTokenizer(text);

      while (parser.hasMoreTokens()) {
         final String token = parser.nextToken();

         if (token.equalsIgnoreCase(BOLD_STYLE)) {
            result |= Font.BOLD;
         }
         else if (token.equalsIgnoreCase(ITALIC_STYLE)) {
            result |= Font.ITALIC;
         }
         else if (token.equalsIgnoreCase(PLAIN_STYLE)) {
            result = Font.PLAIN;
         }
         else {
            // The Class object is looked up once and cached in imagePreviewClass for later log
            // calls.
            Debug.message(imagePreviewClass == null
                  ? (imagePreviewClass = classForName("com.dormelio.gui.imageLoading.ImagePreview"))
                  : imagePreviewClass, "parseStyle", "Invalid style token: " + token);
         }
      }

      return result;
   }

   static Class imagePreviewClass;

   /**
    * Turns the checked ClassNotFoundException into a NoClassDefFoundError so it can be used inside
    * expressions without a try block.
    */
   static Class classForName(final String className) {
      try {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
