package com.dormelio.groupware.whiteboard.module.pdf;

import com.dormelio.groupware.whiteboard.compatibility.module.PDFWriterGraphics;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.util.image.PngEncoder;
import com.dormelio.util.Debug;
import com.lowagie.text.Document;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Watermark;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Image;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.Format;
import java.util.Date;

/**
 * This class writes out image data for PDF creation.
 *
 */
public class PDFWhiteboardWriter
{
  private OutputStream oStream;
  private Document whiteboardDocument;
  private boolean disposed = true;
  private boolean opened = false;
  private String date;

  int depthLimit;
  private int imageWidth, imageHeight;
  private float pageWidth, pageHeight;
  private boolean continueOperation = true;
  private Rectangle imageSize;

  public static final String pdfSuffixString = "pdf";

  public PDFWhiteboardWriter(String filename) throws Exception
  {
    init(filename);
  }

  public PDFWhiteboardWriter(OutputStream oStream) throws Exception
  {
    init(oStream);
  }

  private void init(String filename) throws Exception
  {
    init(new FileOutputStream(filename));
  }

  private void init(OutputStream oStream) throws Exception
  {
    this.oStream = oStream;

    // Create the PDF document using the default page size.
    // NOTE: This has no effect on the image placement.
    whiteboardDocument = new Document(PageSize.LETTER);
    PdfWriter.getInstance(whiteboardDocument, this.oStream);

    // Add some meta-information to PDF file

    // Document Info
    whiteboardDocument.addAuthor("vendor.example");
    whiteboardDocument.addSubject("Whiteboard Screens");

    // Title
    whiteboardDocument.resetFooter();
    whiteboardDocument.resetHeader();
    HeaderFooter header = new HeaderFooter(new Phrase(
        "Sample Virtual Classroom Screens"), false);
    // The page number is placed between the two phrases, giving "Page N.".
    HeaderFooter footer = new HeaderFooter(new Phrase("Page "), new Phrase("."));
    // Center each footer, otherwise default is left justified
    footer.setAlignment(HeaderFooter.ALIGN_CENTER);
    whiteboardDocument.setHeader(header);
    whiteboardDocument.setFooter(footer);

    opened = false;
    disposed = false;

    Format fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
        DateFormat.MEDIUM);
    // The timestamp is taken once here and repeated in every title set later.
    date = fmt.format(new Date());
  }

  /**
   * Grabs the size of the screen and scales it to fit nicely on an 8.5 by 11
   * sheet of paper.
   * @param width int units on screen that screen contains
   * @param height int units on screen that screen contains
   */
  public void setWBSize(int width, int height)
  {

    // The usable area is the LETTER page minus the document's margins, so changing the page size
    // or margins changes every image's scale.
    pageWidth = whiteboardDocument.right() - whiteboardDocument.left();
    pageHeight = whiteboardDocument.top() - whiteboardDocument.bottom();

    // This reserves 100 points for the header and footer lines. Only the height is reduced.
    pageHeight -= 100; // Allow room for 2 lines of header + one of footer!

    float floatWidth = width;
    float floatHeight = height;

    imageWidth = (int) pageWidth;
    // This fits the screen to the page width while keeping its aspect ratio. For example, a
    // pageWidth of 500 and an 800x600 screen give 500x375.
    imageHeight = (int) (pageWidth * floatHeight / floatWidth);
    // If the result is too tall, fit to the height instead. For example, a pageHeight of 300 and
    // an 800x600 screen give 400x300.
    if (imageHeight > pageHeight) {
      imageWidth = (int) (pageHeight * floatWidth / floatHeight);
      imageHeight = (int) pageHeight;
    }
  }

  /**
   * Sets the title of the document to be created.
   * @param title String title for the document
   */
  public void setTitle(String title)
  {
    if (whiteboardDocument != null) {
      HeaderFooter header = new HeaderFooter(new Phrase(title + "        " +
          date), false);
      header.setAlignment(HeaderFooter.ALIGN_CENTER);
      whiteboardDocument.setHeader(header);
    }
  }

  /**
   * Adds the passed in image to the whiteboardDocument Objects as well as
   * places the title text over the image and below the the older images
   * contained within the whiteboardDocument
   * @param image Image the screen being added to the document
   * @param name String name of the screen being added to the document
   */
  public void addImage(Image image, String name)
  {

    // Scaling uses the size from the most recent setWBSize call, so that call must come before
    // each screen is added.
    byte[] imageBytes = encodePNG(image.getScaledInstance(imageWidth,
        imageHeight, Image.SCALE_SMOOTH));
    // If encoding fails (null bytes) or endOperation was called, the screen is skipped without a
    // caption.
    if (imageBytes != null && continueOperation) {
      try {
        Paragraph figure = new Paragraph(name);
        figure.setAlignment(Paragraph.ALIGN_CENTER);

        // The document is opened only on the first image or watermark. If neither is ever added,
        // it is never opened and closePDF skips close().
        if (!opened) {
          whiteboardDocument.open();
          opened = true;
        }

        whiteboardDocument.add(figure);

        com.lowagie.text.Png png = new com.lowagie.text.Png(imageBytes);
        png.setAlignment(com.lowagie.text.Png.ALIGN_CENTER);
        whiteboardDocument.add(png);
      }
      catch (Exception ex) {
        Debug.exception(this, "addImage", ex, true);
      }
    }
  }

  /**
   * Places a watermark on the entire document.  Repeats on each page.
   * @param image Image watermark
   * @param name String file name of watermark
   */
  public void setWatermark(com.lowagie.text.Image image, String name)
  {

    if (!opened) {
      whiteboardDocument.open();
      opened = true;
    }

    final int offsetX = 0;
    final int offsetY = 0;

    try {
      Watermark waterMark = new Watermark(image, offsetX, offsetY);
      waterMark.setAlignment(Watermark.ALIGN_MIDDLE);
      whiteboardDocument.add(waterMark);
    }
    catch (Exception ex) {
      Debug.exception(this, "setWatermark", ex, true);
    }

  }

  /**
   * Starts a new page in the document, if the document is open.
   * @param title String name of the new screen to be created
   */
  public void newPage(String title)
  {

    try {
      // Before the first image the document is not open, so this does nothing.
      if (opened) {
        whiteboardDocument.newPage();
      }
    }
    catch (Exception ex) {
      Debug.exception(this, "newpage", ex, true);
    }
  }

  /**
   * Closes the PDF document thereby completing all write operations to disk
   */
  public void closePDF()
  {

    // This closes at most once, and only a document that was actually opened.
    if (!disposed && opened) {
      whiteboardDocument.close();
    }
    // This is set even when nothing was opened, so any later call does nothing.
    disposed = true;
  }

  private byte[] encodePNG(Image bi)
  {

    int compressionLevel = 9; //default 0-9

    byte[] bytes = null;

    try {
      PngEncoder encoder = new PngEncoder(bi, false, 0, compressionLevel);
      bytes = encoder.pngEncode(false);
    }
    catch (Exception ex) {
      Debug.exception(this, "encodePNG", ex, true);
    }

    // This returns null on failure, and addImage treats null as a skipped image.
    return bytes;
  }

  public void writePdf(final ScreenModel[] screens, final int depthLimit,
      ProgressUpdate progress)
  {

    // Set up the progress range from the total tool count.
    int toolCount = 0;
    int i;
    for (i = 0; i < screens.length; i++) {
      // The progress maximum counts tools in every screen, including screens later skipped by
      // canSave or the depth limit.
      toolCount += ScreenModel.toolCount(screens[i]);
    }
    progress.setValue(0);
    progress.setMaximum(toolCount);

    // Process Screens
    for (i = 0; i < screens.length && continueOperation; i++) {
      // add first level to depth limit (don't count root nodes)
      if (screens[i] instanceof ScreenRoot) {
        // A root has no tools of its own, so its whole subtree is written with no depth limit.
        this.depthLimit = Integer.MAX_VALUE;
      }
      else {
        // For a non-root screen, only that screen itself is written, because depth starts at 1 and
        // children need depth < 1.
        this.depthLimit = 1;
      }

      pushPdfScreen(screens[i].getScreenName(), screens[i], 1, progress);
    } // end -- for
  }

  private void pushPdfScreen(String title, ScreenModel screen, int depth,
      ProgressUpdate progress)
  {

    // If the screen can't be saved, don't add to PDF
    if (screen.canSave() && depth <= depthLimit && continueOperation) {

      // Handle blank title case
      String newTitle = "";

      setWBSize(screen.getScreenSize().width, screen.getScreenSize().height);

      // don't process tooling on Root Node ... no tooling exists there.
      if (!(screen instanceof ScreenRoot)) {

        progress.setFilename(title);
        PDFWriterGraphics.processToolToImage(this, title, screen.iterateTools(),
            screen.getScreenSize().width, screen.getScreenSize().height,
            progress);
        // Child titles are prefixed with the parent's title, for example "Intro || Slide 2". Under
        // a root the prefix is empty.
        newTitle = title + " || ";
      }

      // only push children if the depth is not at the limit.
      if (depth < depthLimit && continueOperation) {
        ScreenModel child;
        for (int i = 0; i < screen.getChildCount() && continueOperation; ++i) {
          child = (ScreenModel) screen.getChildAt(i);
          pushPdfScreen(newTitle + child.getScreenName(), child, depth + 1,
              progress);
        }
      }
    }
  }

  public void endOperation()
  {
    // This flag is never reset. Once it is set, no further screens or images are added.
    continueOperation = false;
  }
}
