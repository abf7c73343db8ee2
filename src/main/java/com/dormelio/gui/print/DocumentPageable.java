package com.dormelio.gui.print;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.ArrayList;

import javax.swing.JEditorPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * A <code>Pageable</code> implementation that presents the content of an
 * associated {@link Document} as printable pages. It re-paginates itself
 * whenever it is notified of document content changes as a
 * {@link javax.swing.text.DocumentListener document listener}.
 */
public class DocumentPageable
   extends DocumentPrintable
   implements Pageable, DocumentListener
{
   /**
    * The page format that is used for all pages.
    */
   private PageFormat pageFormat = null;

   /**
    * The pre-calculated number of printable pages (or <code>-1</code>
    * if the pagination has not yet been run.
    */
   private int pageCount = -1;

   /**
    * A set of rectangles describing the boundaries of pages once pagination
    * has run.
    */
   private ArrayList<Rectangle> pageBounds = new ArrayList<Rectangle>();

   /**
    * Create the <code>Pageable</code> object and immediately paginate
    * the data.
    *
    * @param doc the document to display
    * @param contentType the content type of the document
    * @param fmt the page size and orientation
    */
   public DocumentPageable(Document doc, String contentType, PageFormat fmt)
   {
      super(doc, contentType);
      this.pageFormat = fmt;

      // Pagination runs during construction, so fmt must be non-null with a positive imageable
      // width and height, or paginate() throws.
      paginate();
   }

   /**
    * Sets whether or not the pages scale to fit and repaginates, so the
    * page count and bounds match the scale used in printing.
    *
    * @param scaleToFit <code>true</code> to activate the auto-scale
    * characteristic
    */
   public void setScaleToFit(boolean scaleToFit)
   {
      super.setScaleToFit(scaleToFit);
      paginate();
   }

   /**
    * Repaginate when document structure changes.
    *
    * @param ev the causative document event
    */
   public void changedUpdate(DocumentEvent ev)
   {
      // Every document change reruns the full pagination.
      paginate();
   }

   /**
    * Repaginate when document characters are added.
    *
    * @param ev the causative document event
    */
   public void insertUpdate(DocumentEvent ev)
   {
      paginate();
   }

   /**
    * Repaginate when document characters are deleted.
    *
    * @param ev the causative document event
    */
   public void removeUpdate(DocumentEvent ev)
   {
      paginate();
   }

   /**
    * Returns the number of pages that are printable using the original
    * page size and orientation.
    *
    * @return the number of pages calculated by the paginate method
    */
   public int getNumberOfPages()
   {
      return(pageCount);
   }

   /**
    * Returns the original page size and orientation.
    *
    * @param pageIdx a requested page index (ignored)
    *
    * @return the original page size and orientation.
    */
   public PageFormat getPageFormat(int pageIdx)
   {
      return(pageFormat);
   }

   /**
    * This implementation returns <code>this</code> regardless of the
    * page number requested. It does set the page boundaries appropriately
    * for out-of-sequence printable requests.
    *
    * @param pageIdx the requested page index
    *
    * @return <code>this</code> regardless of the page index
    */
   public Printable getPrintable(int pageIdx)
   {
      // print() advances only when asked for the page after the last one it printed, so any other
      // index repositions the state first. Index 0 starts over. Any other index loads the bounds
      // of the previous page, e.g. request 3 with page 2 at y 1500, height 960 starts the next
      // page at 2460. pageIdx - 1 must be a valid index into pageBounds.
      if (super.getCurrentPage() != pageIdx - 1)
      {
         if (pageIdx == 0)
         {
            super.reset();
         }
         else
         {
            Rectangle b = pageBounds.get(pageIdx - 1);
            super.setPageBounds(pageIdx - 1, b);
         }
      }

      return(this);
   }

   /**
    * Calculate the page boundaries required to paginate the display. This
    * code calculates the number of pages required
    */
   public void paginate()
   {
      pageCount = -1;
      pageBounds.clear();
      JEditorPane editorPane = super.getEditorPane();

      int pageX = (int)pageFormat.getImageableX();
      int pageY = (int)pageFormat.getImageableY();
      int pageWidth = (int)pageFormat.getImageableWidth();
      int pageHeight = (int)pageFormat.getImageableHeight();
      int wrapWidth = pageWidth;

      if (pageHeight < 1 || pageWidth < 1)
      {
         throw new RuntimeException("Invalid page size: " + pageWidth +
               "x" + pageHeight);
      }

      double scale = 1.0;
      int minWidth = (int)editorPane.getMinimumSize().getWidth();

      // This is the same scaling rule as DocumentPrintable.print(), so page breaks line up with
      // printing. For example, minWidth 800 on a 600-wide page gives scale 0.75 and layout at
      // width 800.
      if (isScaleToFit() && minWidth > pageWidth)
      {
         scale = (double)pageWidth / minWidth;
         wrapWidth = minWidth;
      }

      // The height is left unbounded so the pane lays out the whole document at the wrap width.
      editorPane.setSize(wrapWidth, Integer.MAX_VALUE);
      editorPane.validate();

      int docLen = editorPane.getDocument().getLength();
      // This is the page height in unscaled document units, rounded, e.g. 720 / 0.75 gives 960.
      int dy = (int)(pageHeight / scale + 0.5);

      Point pt = new Point(0, 0);

      int pos;
      do
      {
         Rectangle bounds = new Rectangle(pt.x, pt.y, wrapWidth, 0);
         pt.y += dy;

         // The model position at the tentative page bottom is found, and pt.y moves up to the top
         // of its line, so a line cut by the page edge starts the next page instead. If the lookup
         // throws, or that line starts this page, pt.y keeps the full step.
         pos = editorPane.viewToModel(pt);
         Rectangle r = null;

         try
         {
            r = editorPane.modelToView(pos);
            if (r.y > bounds.y)
            {
               pt.y = r.y;
            }
         }
         catch(Throwable t)
         {
            t.printStackTrace();
         }

         // The zero-height bounds are extended down to the page bottom, so their height is the
         // page's height in document units.
         bounds.add(pt);

         pageBounds.add(bounds);
      }
      while(pos < docLen);

      // The loop runs at least once, so even an empty document yields one page.
      pageCount = pageBounds.size();
   }
}
