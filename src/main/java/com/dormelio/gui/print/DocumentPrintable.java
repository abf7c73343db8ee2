package com.dormelio.gui.print;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.View;

/**
 * An implementation of the {@link Printable} interface that prints the
 * contents of a Document using the "print to fit" paradigm. That is, a
 * page is split between higher-level document elements. Wherever a horizontal
 * page split occurs, the split must occur on the boundaries between
 * higher-level document elements (like plain text paragraphs, lists or list
 * items) and never across them. Table cells are printed atomically and
 * therefore may cross several pages.
 * <p>
 * To use this class, create a content type that can be used to obtain a
 * {@link javax.swing.text.EditorKit editor kit}, a document that holds
 * the content to print and pass them to the constructor. Once instantiated,
 * the underlying editor pane can have additional attributes added (if needed),
 * then this object can be passed to any of the
 * {@link java.awt.print.PrinterJob#setPrintable(Printable) printer}
 * methods to have its content printed.
 * <p>
 * Note that this class is not reentrant. Simultaneous execution of a single
 * object in the <code>Printable</code> interface may yield unpredictable
 * results.
 */
public class DocumentPrintable
   implements Printable
{
   /**
    * This object's Swing view is constructed here so that this
    * class can use this element to generate print output.
    */
   private JEditorPane editorPane;

   /**
    * Whether or not the printable will autoscale the original file to
    * fit the available page width.
    */
   private boolean scaleToFit = false;

   /**
    * The current page number being output. If one page earlier then
    * the index currently requested then the controlling UI element
    * has (re)set the print dialog. Anything else indicates that sequential
    * printing is in progress.
    */
   private volatile int currentPage = -1;

   /**
    * The upper bounds of the current page.
    */
   private volatile int top = 0;

   /**
    * The lower bounds of the current page.
    */
   private volatile int bottom = 0;

   /**
    * Construct the page friendly editor around the passed document.
    *
    * @param document the document to print
    * @param contentType the mime type for the document that associates
    * it with an editor kit that can handle it
    */
   public DocumentPrintable(Document document, String contentType)
   {
      editorPane = new JEditorPane();
      // The content type is set first because setContentType may install a new editor kit and,
      // with it, a fresh default document. Setting the document afterwards keeps the one passed
      // in.
      editorPane.setContentType(contentType);
      editorPane.setDocument(document);
   }

   /**
    * Sets whether or not the printable will scale to fit the page.
    *
    * @param scaleToFit <code>true</code> to activate the auto-scale
    * characteristic
    */
   public void setScaleToFit(boolean scaleToFit)
   {
      this.scaleToFit = scaleToFit;
   }

   /**
    * Returns whether or not the current printable will scale to fit the
    * paper size.
    *
    * @return <code>true</code> if the auto-scale characteristic is
    * activated
    */
   public boolean isScaleToFit()
   {
      return(scaleToFit);
   }

   /**
    * Resets the internal state of this printable.
    */
   public void reset()
   {
      // With currentPage at -1, the next print() call for page 0 counts as an advance and starts
      // from the document top.
      currentPage = -1;
      top = 0;
      bottom = 0;
   }

   /**
    * Sets the page bounds when somebody other than this code (The
    * derived <code>DocumentPageable</code>) needs to force the print
    * engine to a different position in the document.
    *
    * @param pageIndex the page index to print
    * @param b the bounds of the page to print
    */
   protected void setPageBounds(int pageIndex, Rectangle b)
   {
      // print() adds bottom to top when it advances, so storing the page's y and height makes the
      // following page start at b.y + b.height.
      currentPage = pageIndex;
      top = b.y;
      bottom = b.height;
   }

   /**
    * Returns the current page.
    *
    * @return the current page
    */
   protected int getCurrentPage()
   {
      return(currentPage);
   }

   /**
    * Do the rendering work needed to generate the desired page. This method
    * will scale the original document down if it fails to fit on a single
    * page and the scaleToFit flag has been set to true. The resulting
    * output is rendered incrementally to allow the caller to resubmit an
    * earlier page. To make this work, each page request must be treated
    * as a sequential request for the <i>next</i> page unless the requested
    * page index has not changed since the previous request. In that case
    * the current instance will treat the request as a restart from the
    * earlier requested page.
    * <p>
    * The implication of this implementation is that multiple simultaneous
    * calls to this method may result in undetected print errors or other
    * unpredictable results. When no further page exists, the internal
    * state of this instance is reset.
    *
    * @param graphics the graphics context for the output device
    * @param pageFormat the page format to adopt
    * @param pageIndex the index of the page to print
    *
    * @return the results of processing this print request
    */
   public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
   {
      int pageX = (int)pageFormat.getImageableX();
      int pageY = (int)pageFormat.getImageableY();
      int pageWidth = (int)pageFormat.getImageableWidth();
      int pageHeight = (int)pageFormat.getImageableHeight();
      int wrapWidth = pageWidth;

      Graphics2D g2 = (Graphics2D)graphics;
      double scale = 1.0;
      int minWidth = (int)editorPane.getMinimumSize().getWidth();

      // Scaling applies only when scale-to-fit is on and the content's minimum width exceeds the
      // page. Layout then uses the wider minimum width and the graphics are shrunk, e.g. 800 on
      // 600 gives 0.75.
      if (scaleToFit && minWidth > pageWidth)
      {
         wrapWidth = minWidth;
         scale = (double)pageWidth / (double)minWidth;
         g2.scale(scale, scale);
      }

      editorPane.setSize(wrapWidth, Integer.MAX_VALUE);
      editorPane.validate();

      // The areas might change when scaling is applied

      double aX = pageX / scale;
      // The graphics are already scaled, so the imageable area is divided by the scale to express
      // it in document units, e.g. x 72 at 0.75 becomes 96.
      double aY = pageY / scale;
      double aW = pageWidth / scale;
      double aH = pageHeight / scale;

      g2.setClip((int)aX, (int)aY, (int)aW, (int)aH);

      // This process is being optimized to reduce the amount of work needed
      // to find the current page. The basic idea behind the following code
      // is that you need only restart the print job if the page being output
      // is earlier than the page just printed. Once that condition occurs,
      // the process starts over and gets faster as pages increment

      g2.translate(g2.getClipBounds().getX(), g2.getClipBounds().getY());

      // After the translate above, the clip starts at 0,0, so page-relative coordinates apply from
      // here on. Only a higher page index advances: top moves down by the height used on the
      // previous page, and bottom is reset to a full page for printView() to lower. A repeated
      // request for the same index, as print systems may make, re-renders the same slice.
      if (pageIndex > currentPage)
      {
         currentPage = pageIndex;
         top += bottom;
         bottom = (int)g2.getClipBounds().getHeight();
      }

      int prefHeight = (int)editorPane.getPreferredSize().getHeight();
      // The root view is placed at -top so that document position top lands on the first line of
      // the page.
      Rectangle allocation = new Rectangle(0, -top, minWidth, prefHeight);
      View root = editorPane.getUI().getRootView(editorPane);

      // A page exists while some leaf reaches down to the page top. Once none does, the state is
      // reset so this instance can print again from page 0.
      if (printView(g2, root, allocation))
      {
         return(Printable.PAGE_EXISTS);
      }

      reset();
      return(Printable.NO_SUCH_PAGE);
   }

   /**
    * Returns the editor pane used to render the output.
    *
    * @see JEditorPane
    */
   protected JEditorPane getEditorPane()
   {
      return(editorPane);
   }

   /**
    * This method is similar in spirit to the
    * <code>javax.swing.text.FlowView</code> render paradigm. It breaks
    * the incoming view into a set of discrete items and then outputs each
    * item into the provided graphics context. This rendering process is
    * heirarchical.
    * <p>
    * This particular implementation will print each rectangle as a single
    * page without splitting it. If the rectangle exceeds the page limits,
    * only the top of the rectangle that fits on the page will be printed.
    * <p>
    * Views that are defined by the
    * {@link View#getElement() HTML element}
    * <em>td</em> will be treated specially in that they will never
    * be split across pages, even if they exceed the page height.
    *
    * @param g2 the graphics object to which the rectangle is printed
    * @param view the source of the rectangles to print
    * @param allocation the Shape that defines the area assigned to the
    * view to render (in pixels)
    *
    * @return whether or not this instance renders on a different page
    * (for indicating to the caller whether or not this printing operation
    * has completed)
    */
   protected boolean printView(Graphics2D g2, View view, Shape allocation)
   {
      boolean pageExists = false;

      // This first-level test is looking to assure that the current element
      // hasn't reached the bottom of the page. And, if it has we silently
      // move down the view stack looking for one that still fits on the page

      if (view.getViewCount() > 0 &&
          !view.getElement().getName().equalsIgnoreCase("td"))
      {
         // Containers are descended into so that breaks fall between their children. td views are
         // treated as leaves and are never split.
         for (int i = 0; i < view.getViewCount(); i++)
         {
            Shape childAllocation = view.getChildAllocation(i, allocation);

            // Children without an allocation are skipped.
            if (childAllocation != null)
            {
               View childView = view.getView(i);

               if (printView(g2, childView, childAllocation))
               {
                  pageExists = true;
               }
            }
         }
      }
      else
      {
         // The clip is in page-relative coordinates, so its y is 0 after the translate in print().
         Rectangle clip = g2.getClipBounds();

         // This is where we begin to do the actual printing work

         if (allocation.getBounds().getMaxY() >= clip.getY())
         {
            // Any leaf not wholly above the page counts, including leaves below it, so
            // NO_SUCH_PAGE only comes once top has passed every leaf.
            pageExists = true;

            // A view taller than the page is painted only in part, and the clip cuts off the rest.
            if (allocation.getBounds().getHeight() > clip.getHeight() &&
                allocation.intersects(clip))
            {
               // The allocated area is taller than the page and part of it
               // is visible. Stuff what we can into the current page

               view.paint(g2, allocation);
            }
            else if (allocation.getBounds().getY() >= clip.getY())
            {
               // The top of the allocated area fits on the current page

               if (allocation.getBounds().getMaxY() <= clip.getMaxY())
               {
                  // The complete allocation fits, so we just print it and
                  // let the calling loop pick the next view

                  view.paint(g2, allocation);
               }
               else
               {
                  // This entire allocation doesn't fit on this page. So we
                  // adjust the bottom of the page to be at the top of this
                  // view. This will allow the next page to pick up at
                  // the correct place

                  if (allocation.getBounds().getY() < bottom)
                  {
                     // bottom only moves up, so it ends at the top of the highest view that did
                     // not fit. For example, page height 700 and a paragraph at y 650 with height
                     // 100 give bottom 650, and the next page starts with that paragraph.
                     bottom = (int)allocation.getBounds().getY();
                  }
               }
            }
         }
      }

      return(pageExists);
   }
}
