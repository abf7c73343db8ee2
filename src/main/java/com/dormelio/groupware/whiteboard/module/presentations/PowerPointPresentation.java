/*
 * Builds a whiteboard presentation from a PowerPoint export held in a temporary directory. The
 * constructor reads a meta data file whose first line is the slide count and whose later lines
 * each describe one slide, and creates one PresentationSlide per line. It then processes each
 * slide's images while updating an optional progress dialog. Every slide shares one FileEntry
 * factory, which for any slide type other than FASTER reuses identical image files across slides.
 * A load succeeds only if at least one output image results; otherwise everything is disposed and
 * slideCount holds a status. Images are then fetched by 1-based slide number, titles by 0-based
 * index.
 */
package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class PowerPointPresentation
{
   /**
    *  Name of the meta data file
    */
   public static final String TEMP_FILE_NAME  = "imageDat.tmp";

   /**
    *  Minimum number of characters in a slide meta info line
    */
   public static final int MIN_TITLE_CHARS = 5;

   /**
    * One entry per slide, indexed by slide number minus one; stays null when the count line is
    * missing or invalid.
    */
   private PresentationSlide [] slides       = null;
   private I18n                 i18n         = I18n.create(this);

   /**
    * Slide count after a successful load; otherwise a status: -1 for an unparsable count, the
    * parsed value when it is below 1, 0 on a read failure or an empty file, and -6 when no slide
    * produced an image.
    */
   int slideCount = 0;
   
   /**
    *  Creates a new instance, reads the PowerPoint output meta data, then converts and
    *  compresses the images.
    *  @param tempDirectoryName  The temporary directory name.
    *  @param typeOfSlide the slide type (FASTER or BETTER) of slide to create.
    *  @param progress  The progress dialog
    *  @param wbWidth  The width of the whiteboard to scale down to.
    *  @param wbHeight The height of the whiteboard to scale down to.
    */
   public PowerPointPresentation(String tempDirectoryName, int typeOfSlide, 
   		PowerPointImport.PowerPointLoadDialog progress, int wbWidth, int wbHeight)
   {
   	File    metaData   = new File(tempDirectoryName, TEMP_FILE_NAME);
   	String  [] titleList = null;
   	// 1-based number of the next slide to create; it advances only for lines long enough to be a
   	// slide entry, so blank lines do not use up a slide number.
   	int     slideIndex = 1;
   	// Read by the finally block: any exit short of a full success, including early returns and
   	// exceptions, disposes the slides made so far.
   	boolean success    = false;
   	FileEntry.Factory factory = null;

      if (WhiteboardDebug.POWERPOINT.show())
         Debug.message(this, "<init>", "Processing meta data: " + metaData);

      if (progress != null)
         progress.setString(i18n.getString("PowerPointImport.loading"));

      long start = System.currentTimeMillis();
      FileInputStream fh = null;
      BufferedReader reader = null;

      try
      {
      	fh = new FileInputStream(metaData);
      	reader = new BufferedReader(new InputStreamReader(fh));

         String line = reader.readLine();
         if (line != null)
         {
            line = line.trim();

            try
            {
            	slideCount = Integer.valueOf(line).intValue();
            }
            catch (NumberFormatException x)
            {
            	slideCount = -1;
            	if (!WhiteboardDebug.POWERPOINT.show())
            		Debug.message(this, "<init>", Debug.getStackTrace(x));
            }

            if (slideCount < 1)
            {
               if (!WhiteboardDebug.POWERPOINT.show())
                  Debug.message(this, "<init>", "Status from meta data: " +
                     slideCount);

               // Returning here still runs the finally block, which closes the streams and
               // disposes.
               return;
            }

            // Slide number is the index in the array + 1
         	slides    = new PresentationSlide [slideCount];
         	titleList = new String [slideCount];
         }

         if (progress != null)
         {
            progress.setMinimum(0);
            progress.setMaximum(slideCount);
         }

         if (typeOfSlide == PresentationImport.FASTER)
         {
         	factory = new FileEntry.Factory();
         }
         else
         {
         	// Sized from the slide count so identical images from different slides can be matched
         	// through one list.
         	factory = new CommonBackgroundFactory(slideCount);
         }
         
         // Each non-blank line starts one slide, and a long title may continue onto the following
         // lines.
         while ((line = reader.readLine()) != null)
         {
         	if (progress != null)
         		progress.checkCancelled();
         	
            if (WhiteboardDebug.POWERPOINT.show())
               Debug.message(this, "<init>", "Processing meta info: " +
                  slideIndex + " '" + line + "'");

            if (line.length() >= MIN_TITLE_CHARS)
            {
            	char   slideType     = line.charAt(0);
            	String titleLenStr   = line.substring(2, MIN_TITLE_CHARS);
               // A non-numeric length field throws NumberFormatException, which the IOException
               // handler below does not catch, so it leaves the constructor after the finally
               // block has run.
               int    titleLength   = Integer.valueOf(titleLenStr);
               String title;

               // A line of 5 or 6 chars holds a length field but no title text.
               if (line.length() < (MIN_TITLE_CHARS + 2))
                  title = "";
               else
               {
                  StringBuffer titleBuffer = new StringBuffer(line);

                  // The buffer also holds the 6-char header, so lines are joined without line
                  // breaks until it is at least titleLength long, and the substring then takes at
                  // most titleLength chars after the header; e.g. 'T 005 Intro' has length 11,
                  // needs no join, and yields indices 6 to 11, 'Intro'.
                  while (titleBuffer.length() < titleLength)
                     titleBuffer.append(reader.readLine());

                  title = trimTitle(titleBuffer.toString().substring(MIN_TITLE_CHARS+1,
                  	Math.min(titleBuffer.length(), titleLength + (MIN_TITLE_CHARS + 1))).trim());
               }

               if ("".equals(title))
                  title = i18n.getString("PowerPointImport.defaultSlideTitle",
               	  new Integer(slideIndex));

               titleList[slideIndex-1] = title;
               slides[slideIndex-1] =
               	new PresentationSlide(slideIndex, slideType, title,
               	  tempDirectoryName, typeOfSlide, wbWidth, wbHeight, progress, factory);
               ++slideIndex;
            }
            else if (line.length() > 0)
               throw new RuntimeException("missing title for slide " + slideIndex);
         }

         // slides is null when the file was empty, so nothing is processed and success stays
         // false.
         if (slides != null)
         {
         	int outputCount = 0;
            for (int ix = 0; ix < slides.length; ++ix)
            {
            	if (progress != null)
            	{
            		progress.checkCancelled();

            		progress.setString(i18n.getString("PowerPointImport.processingSlide",
               		new Integer(ix + 1), new Integer(slides.length), titleList[ix]));
               	progress.setValue(ix + 1);
            	}

            	slides[ix].processSlide(progress);
            	// A slide with no images is still accepted; only a total of zero fails the load.
            	outputCount += slides[ix].getOutputImageCount();
            }
            if (progress != null)
               progress.setValue(slides.length + 1);

            success     = outputCount > 0;
            if (outputCount == 0)
            {
            	slideCount = -6;
            	Debug.message(this, "<init>", "ERROR: All slide images are missing");
            }
         }
      }
      catch (IOException x)
      {
         // Marks a read failure; success stays false, so the finally block disposes.
         slideCount = 0;
         Debug.exception(this, "<init>", x, true, "Processing PowerPoint meta data " +
            "file: " + metaData);
      }
      finally
      {
         if (reader != null)
            try {reader.close();} catch (IOException x) {}
         if (fh != null)
            try {fh.close();} catch (IOException x) {}
         if (!success)
            dispose();
      }

      if (WhiteboardDebug.POWERPOINT.show())
         Debug.message(this, "<init>", "Elapsed time: " +
            ((System.currentTimeMillis() - start) / 1000.0));
   }

   /**
    *  Gets the images of the 1 based slide number of a loaded PowerPoint presentation
    */
   public PresentationImage [] getImages(int slideNumber)
   {
      // Returns null for a number outside 1 to the slide count, or when no slides were allocated.
      return (slides != null) && (slideNumber >= 1) && (slideNumber <= slides.length) ?
         slides[slideNumber-1].getOutputImages() : null;
   }

	public int getSlideCount()
	{
		return slideCount;
	}
	
   /**
    *  Gets the title of the 0 based slide index.
    */
   public String getSlideTitle(int slideNumber)
   {
      // Unlike getImages this takes a 0-based index, and it returns a placeholder string instead
      // of null when the index or the slide is missing.
      return ((slides != null) && (slideNumber >= 0) && (slideNumber < slides.length) &&
         (slides[slideNumber] != null)) ?
         slides[slideNumber].getSlideTitle() :
         " ****** ";
   }

   /**
    *  Frees all resources
    */
   public void dispose()
   {
      // Skips null entries, which remain when loading stopped before every slide was created.
      if (slides != null)
         for (int ix = 0; ix < slides.length; ++ix)
            if (slides[ix] != null)
               slides[ix].dispose();
   }

   /**
    *  Cleans up a slide title:
    *  1) Replace sequences of 1 or more whitespace characters with a single space
    *  2) Strips out invisible Unicode characters
    */
   private String trimTitle(String title)
   {
   	boolean lastWhiteSpace = false;
   	StringBuffer result = new StringBuffer(title.length());

   	// Example: 'A', a tab, a newline, ' B' gives 'A B'; an ignorable char inside a run of spaces
   	// is dropped without ending the run, so the spaces still collapse to one.
   	for (int ix = 0; ix < title.length(); ++ix)
   	{
   		char ch = title.charAt(ix);
   		if (Character.isWhitespace(ch))
   		{
   			if (!lastWhiteSpace)
   			{
   				result.append(' ');
   				lastWhiteSpace = true;
   			}
   		}
   		else if (!Character.isIdentifierIgnorable(ch))
   		{
   			result.append(ch);
   			lastWhiteSpace = false;
   		}
   	}

   	return result.toString();
   }

   /**
    * Factory that returns one shared FileEntry for image files that match in length and encoding
    * checksum, so slides with the same image reuse a single entry.
    */
   static class CommonBackgroundFactory extends FileEntry.Factory
   {
   	private ArrayList list = null;

   	CommonBackgroundFactory(int nSlides)
   	{
   		// The capacity is only a starting size of two images per slide; the list grows as needed.
   		list = new ArrayList(nSlides*2);
   	}

      FileEntry make(int fileLength, String tempDirectoryName, String fileName,
         String contentType, PowerPointImport.PowerPointLoadDialog progress)
      {
      	String outputExt = contentType.equals("image/png") ? ".png" : ".jpg";
         FileEntry fe = super.make(fileLength, tempDirectoryName, fileName,
            contentType, progress);

         // Empty entries skip the search but are still added to the list below.
         if (!fe.isEmpty())
         {
            for (Iterator it = list.iterator(); it.hasNext();)
            {
               FileEntry fe2 = (FileEntry)it.next();

               // Lengths are compared first, so checksums are only taken for candidates of equal
               // size.
               if (fe2.fileLength == fe.fileLength)
               {
                  Long fe1_csum = fe.getEncodingChecksum();
                  Long fe2_csum = fe2.getEncodingChecksum();

                  // Avoid attempts to read the data if the checksums are computed
                  fe.forgetData();
                  fe2.forgetData();

                  // Compare the checksums since the images could be different.
                  if (fe2_csum.equals(fe1_csum))
                  {
                     // The new duplicate is disposed and the earlier entry takes one more
                     // reference for this caller.
                     fe.dispose();
                     fe2.addRef();

                     return fe2;
                  }
               }
            }
         }

         // Only entries without a match join the list, so each distinct image is kept once.
         list.add(fe);

         return fe;
      }
   }
}
