/*
 * Exports a presentation's slides on Mac OS X by running a bundled AppleScript against the
 * presentation application, then rebuilds each slide image from the pieces the script writes.
 * Class loading finds the application, first from the elive.pptPath property and then by creator
 * code, and records whether it also opens .pptx files; when osascript cannot take arguments it
 * loads a native library that runs the script instead. load() checks the export directory, runs
 * the script through osascript or the native call and, on exit code 0, reads the shape-data text
 * file. At each EndSlide line the background is scaled to fit the whiteboard, the shapes are drawn
 * over it in Z order, and the result is saved as SlideN.png or SlideN.jpg.
 */
package com.dormelio.groupware.whiteboard.module.presentations.macos;

import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.module.presentations.PowerPointLoader;
import com.dormelio.gui.imageLoading.ImageUtilities;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.Resource;
import com.dormelio.util.StringUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

/**
 * MacPPTLoader is responsible for loading a powerpoint file on a mac
 */
public class MacPPTLoader
   implements PowerPointLoader
{
   /**
    * Indexed by slideType-1, so slideType must be 1 or 2 or an ArrayIndexOutOfBoundsException
    * follows; the chosen word goes to the script as its encoding argument.
    */
   private static final String[] EXPORT_IMAGE_TYPE = { "faster", "better" };
   private static final String PPT_CREATOR_CODE = "PPT3";
   private static final String IMPORT_SCRIPT = "PPTImporter.scpt";
   /**
    * Script chosen instead of IMPORT_SCRIPT when IS_JAGUAR is true.
    */
   private static final String IMPORT_SCRIPT_vX = "PPTvXImporter.scpt";
   /**
    * The script writes this file into the export directory; load() post-processes it only when the
    * script returns 0.
    */
   private static final String SHAPE_DATA = "shapeData.txt";
   /**
    * True when the 10.3+ version check fails; it only selects which script resource is run.
    */
   private static final boolean IS_JAGUAR = !Platform.checkOSVersion(202, "10.3+");
   /**
    * When true the script runs through osascript with arguments, and the native library is neither
    * loaded nor needed.
    */
   private static final boolean HAS_OSA_ARGS = Platform.checkOSVersion(202, "10.4+");

   /**
    * Set only when the native library loads; isAvailable needs it whenever HAS_OSA_ARGS is false.
    */
   private static boolean  loadedOK = false;
   /**
    * True once an existing application file was found; isAvailable and load both depend on it
    * through isAvailable.
    */
   private static boolean  hasPPT = false;
   private static boolean  has2007Support = false;
   /**
    * Native path of the application, passed as the first script argument; stays null when none was
    * found.
    */
   private static String   pptAppNative = null;

   /**
    * Values for ShapeInfo.src; a source token that is neither master nor slide leaves UNKNOWN,
    * which the master-hiding test treats like a slide shape.
    */
   private static final int SHAPE_SOURCE_UNKNOWN = 0;
   private static final int SHAPE_SOURCE_SLIDE = 1;
   private static final int SHAPE_SOURCE_MASTER = 2;

   /**
    * Values for ShapeInfo.type, which parseShape leaves at SHAPE_TYPE_INVALID.
    */
   private static final int SHAPE_TYPE_INVALID = 0;
   private static final int SHAPE_TYPE_TEXT = 0;
   private static final int SHAPE_TYPE_PICTURE = 0;
   private static final int SHAPE_TYPE_OTHER = 0;

   /**
    * Runs once at class load; on any OS other than Mac OS X every flag keeps its false or null
    * default, so isAvailable returns false.
    */
   static
   {
      if (Platform.getOS() == Platform.OS_MAC_OS_X)
      {
         if (!HAS_OSA_ARGS)
         {
            try
            {
               // Needed only without osascript argument support, where nativeHasAppleScript and
               // nativeExportPPT do the work.
               System.loadLibrary("pptexportmac");
               loadedOK = true;
            }
            catch (Throwable t)
            {
               // Catching Throwable also covers UnsatisfiedLinkError, so a missing library leaves
               // the class loadable and simply reports itself unavailable.
               loadedOK = false;
               if (WhiteboardDebug.POWERPOINT.show())
               {
                  Debug.message(MacPPTLoader.class, "<clinit>",
                                "Failed to load native library: "+t);
               }
            }
         }

         File pptApp = null;

         // Allow the PowerPoint application to be located using an explicitly
         // set property. Otherwise, try to find it by creator code.

         String appPath = System.getProperty("elive.pptPath");
         if (appPath != null)
         {
            File f = new File(appPath);
            // A property naming a file that does not exist is ignored and the creator-code lookup
            // runs instead.
            if (f.exists()) pptApp = f;
         }
         if (pptApp == null)
         {
            pptApp = MacCommonBase.findAppByCreator(PPT_CREATOR_CODE);
         }

         hasPPT = (pptApp != null && pptApp.exists());
         if (hasPPT)
         {
            // The 2007 XML format is supported if the PowerPoint application
            // found is also the one that opens .pptx files.

            File ppt2008 = Platform.findAppByExtension("pptx");
            // File.equals compares path names, so a different application registered for .pptx, or
            // none at all, leaves this false.
            has2007Support = pptApp.equals(ppt2008);
            // Computed only when the application exists, so pptAppNative is null exactly when
            // hasPPT is false.
            pptAppNative = Platform.getNativePath(pptApp);

            if (WhiteboardDebug.POWERPOINT.show())
            {
               Debug.message(MacPPTLoader.class, "<clinit>",
                             "PPT path: "+pptApp+" "+pptAppNative);
            }
         }
      }
   }

   /**
    * Rejects non-Mac platforms, versions below 10.2 (version 10 with release 0 or 1 fails the
    * third test), and a missing application; then needs either osascript arguments or a loaded
    * native library that reports AppleScript.
    */
   public boolean isAvailable()
   {
      if (Platform.getPlatform() != Platform.PLATFORM_MACINTOSH) return false;
      if (Platform.getVersion() < 10) return false;
      if (Platform.getVersion() == 10 && Platform.getRelease() < 2) return false;
      if (!hasPPT) return false;
      // The || and && short-circuit, so the native method is never called when the library failed
      // to load.
      return HAS_OSA_ARGS || (loadedOK && nativeHasAppleScript());
   }

   // ===== PowerPoint Loader Interface Methods ===============================
   public boolean isXMLSupported()
   {
      // XML (.pptx) support needs both a working export path and the application that owns the
      // .pptx extension.
      return has2007Support && isAvailable();
   }

   /**
    * Blocks until the script ends, then writes slide images into exportPath; failures leave as
    * unchecked IllegalArgumentException or RuntimeException, never as checked exceptions.
    */
   public void load(File exportPath, File pptFile, File metaData, int slideType,
                    int wbWidth, int wbHeight)
   {
      // First up, make sure the export directory exists and is in fact a
      // directory before attempting any import.

      if (!exportPath.exists()) exportPath.mkdirs();
      // Reached both when mkdirs fails and when the path already names a plain file.
      if (!exportPath.isDirectory())
      {
         throw new IllegalArgumentException("Invalid export directory: "+exportPath);
      }

      long t0 = System.currentTimeMillis();

      if (Platform.getOS() == Platform.OS_MAC_OS_X)
      {
         // Stays -1 if an exception escapes before the script runs, and that -1 is what the
         // finally block logs as the exit code.
         int err = -1;
         String scriptName = (IS_JAGUAR) ? IMPORT_SCRIPT_vX : IMPORT_SCRIPT;

         Resource scriptRsrc = new Resource(this, scriptName);
         try
         {
            // A null result means the resource was not found, which is reported as a
            // RuntimeException rather than run as an empty script.
            byte[] scriptData = scriptRsrc.load();
            if (scriptData == null)
            {
               throw new RuntimeException("Missing resource, PPT import AppleScript: "+scriptRsrc.getPath());
            }

            String presNative = Platform.getNativePath(pptFile.getAbsolutePath());
            String expNative = Platform.getNativePath(exportPath.getAbsolutePath());
            String metaNative = Platform.getNativePath(metaData.getAbsolutePath());

            if (WhiteboardDebug.POWERPOINT.show())
            {
               Debug.message(this, "load", "PPT Import ("+
                               scriptName+"): "+
                               pptAppNative+"\n\t"+
                               presNative+"\n\t"+
                               expNative+"\n\t"+
                               metaNative+"\n\t"+
                               EXPORT_IMAGE_TYPE[(slideType-1)]+" "+
                               wbWidth+" "+wbHeight);
            }

            // Both branches pass the same seven values in the same order; only the way the script
            // is launched differs.
            if (HAS_OSA_ARGS)
            {
               err = doExportPPT(scriptData, exportPath, pptAppNative,
                                 presNative, expNative, metaNative,
                                 EXPORT_IMAGE_TYPE[(slideType-1)],
                                 wbWidth+"", wbHeight+"");
            }
            else
            {
               // Reaching here requires the native library, which isAvailable checks through
               // loadedOK.
               err = nativeExportPPT(scriptData, pptAppNative,
                                     presNative, expNative, metaNative,
                                     EXPORT_IMAGE_TYPE[(slideType-1)],
                                     wbWidth+"", wbHeight+"");
            }
         }
         catch(IOException iox)
         {
            throw new RuntimeException("Error loading AppleScript resource "+
                  scriptRsrc.getPath()+":\n"+Debug.getStackTrace(iox));
         }
         finally
         {
            // Runs on success and on failure, so timing, exit code and the script's exportlog.txt
            // reach the debug log before any exception propagates.
            long dt = System.currentTimeMillis() - t0;

            if (WhiteboardDebug.POWERPOINT.show())
            {
               Debug.message(this, "load", "AppleScript elapsed time: "+(dt/1000.0)+" seconds");
               Debug.message(this, "load", "AppleScript exit code: "+err);

               File exportLog = new File(exportPath, "exportlog.txt");
               if (exportLog.exists())
               {
                  Debug.message(this, "load", "Contents of "+exportLog);

                  FileReader fr = null;
                  BufferedReader br = null;
                  try
                  {
                     fr = new FileReader(exportLog);
                     br = new BufferedReader(fr);
                     // readLine returns null at end of file; the EOFException catch is a second
                     // exit, and any other read error ends the dump through the outer catch.
                     for (;;)
                     {
                        String text = null;
                        try
                        {
                           text = br.readLine();
                        }
                        catch(EOFException eofx)
                        {
                           break;
                        }
                        if (text == null) break;
                        Debug.message(text);
                     }
                  }
                  catch(Throwable t)
                  {
                     Debug.message("Error processing export log: "+Debug.getStackTrace(t));
                  }
                  finally
                  {
                     if (br != null) try { br.close(); } catch(Throwable t) {}
                     if (fr != null) try { fr.close(); } catch(Throwable t) {}
                  }

                  Debug.message(this, "load", "End of "+exportLog);
               }
            }
         }

         // Only exit code 0 continues; with 0 but no shape file, load returns normally without
         // producing slide images.
         if (err == 0)
         {
            // Now handle the post-processing of the exported shape data.

            File shapeFile = new File(exportPath, SHAPE_DATA);
            if (shapeFile.isFile())
            {
               // The shape file is dumped to the log only in debug mode; it is reopened and parsed
               // independently below.
               if (WhiteboardDebug.POWERPOINT.show())
               {
                  Debug.message(this, "load", "Contents of "+shapeFile);

                  FileReader fr = null;
                  BufferedReader br = null;
                  try
                  {
                     fr = new FileReader(shapeFile);
                     br = new BufferedReader(fr);
                     for (;;)
                     {
                        String text = null;
                        try
                        {
                           text = br.readLine();
                        }
                        catch(EOFException eofx)
                        {
                           break;
                        }
                        if (text == null) break;
                        Debug.message(text);
                     }
                  }
                  catch(Throwable t)
                  {
                     Debug.message("Error processing export log: "+Debug.getStackTrace(t));
                  }
                  finally
                  {
                     if (br != null) try { br.close(); } catch(Throwable t) {}
                     if (fr != null) try { fr.close(); } catch(Throwable t) {}
                  }

                  Debug.message(this, "load", "End of "+shapeFile);
               }

               long t1 = System.currentTimeMillis();

               try
               {
                  // slideType is passed as quality: 2 produces PNG files and any other value JPEG.
                  postProcessShapes(exportPath, shapeFile, slideType, wbWidth, wbHeight);

                  if (WhiteboardDebug.POWERPOINT.show())
                  {
                     long dt = System.currentTimeMillis() - t1;
                     Debug.message(this, "load", "Shape post-processing elapsed time: "+(dt/1000.0)+" seconds");

                     dt = System.currentTimeMillis() - t0;
                     Debug.message(this, "load", "Total elapsed time: "+(dt/1000.0)+" seconds");
                  }
               }
               catch(IOException iox)
               {
                  Debug.exception(this, "load", iox, true);
                  // The IOException is logged with its stack and rethrown unchecked, matching the
                  // other failures in load.
                  throw new RuntimeException("Error post-processing shape file: "+iox);
               }
            }
         }
         else
         {
            throw new RuntimeException("Error calling AppleScript "+
                  scriptRsrc.getPath()+": "+err);
         }
      }
      else if (Platform.getOS() == Platform.OS_MAC_CLASSIC)
      {
         throw new RuntimeException("Unsupported Mac OS: "+Platform.getInfo());
      }
      else
      {
         throw new RuntimeException("Unrecognized Mac platform: "+Platform.getInfo());
      }
   }
   // ===== PowerPoint Loader Interface Methods ===============================

   /**
    * Store a script from a byte array in a file.
    */
   private static void saveScriptFile(byte[] data, File scriptFile)
      throws IOException
   {
      // Overwrites any existing file; an error from write propagates, while errors from flush and
      // close are ignored.
      FileOutputStream fis = new FileOutputStream(scriptFile);
      try
      {
         fis.write(data);
      }
      finally
      {
         try { fis.flush(); } catch(Throwable ignored) {}
         try { fis.close(); } catch(Throwable ignored) {}
      }
   }

   /**
    * Post-process the shape data, compositing the images together to produce
    * the slide images.
    */
   private void postProcessShapes(File exportPath, File shapeFile, int quality,
                                  int wbWidth, int wbHeight)
      throws IOException
   {
      FileReader fr = null;
      BufferedReader br = null;
      String text = null;

      ArrayList shapeList = new ArrayList();
      SlideInfo slide = null;

      String   outputType;
      String   suffix;

      // quality 2 matches the second EXPORT_IMAGE_TYPE entry; every other value gives JPEG.
      if (quality == 2)
      {
         outputType = "PNG";
         suffix = ".png";
      }
      else
      {
         outputType = "JPEG";
         suffix = ".jpg";
      }

      try
      {
         fr = new FileReader(shapeFile);
         br = new BufferedReader(fr);

         // First line of file is the shape count; don't use it...

         br.readLine();

         // Each line begins with slide, shape, EndSlide or end, matched without regard to case;
         // blank lines are skipped, and the shape-count line above was consumed unread.
         for (;;)
         {
            text = null;
            try
            {
               text = br.readLine();
            }
            catch(EOFException eofx)
            {
               break;
            }
            if (text == null) break;

            if (text.trim().equals("")) continue;
            StringTokenizer parser = new StringTokenizer(text);

            if (!parser.hasMoreTokens()) continue;

            String cmd = parser.nextToken();
            if (cmd.equalsIgnoreCase("slide"))
            {
               // Start of a new slide, parse the slide line and clear
               // existing shape entries...

               slide = parseSlide(parser);
               // Clearing here also drops shapes left over from a slide whose EndSlide line never
               // arrived.
               shapeList.clear();
            }
            else if (cmd.equalsIgnoreCase("shape"))
            {
               // New shape to be added, parse the line into the proper objects
               // and add to the shape list in the proper position (it's
               // sorted by their on-slide Z-ordering).

               ShapeInfo si = parseShape(parser, exportPath);
               // Insertion keeps the list ascending by z, placing a new shape before the first
               // with a larger z, so equal z values keep file order. Example: with z 1,3,3 a new z
               // 3 goes to index 3 and a new z 2 to index 1.
               if (si != null)
               {
                  int pos = shapeList.size();
                  for (int ix=0;ix<shapeList.size();ix++)
                  {
                     ShapeInfo s2 = (ShapeInfo)shapeList.get(ix);
                     if (si.z < s2.z)
                     {
                        pos = ix;
                        break;
                     }
                  }
                  shapeList.add(pos, si);
               }
            }
            else if (cmd.equalsIgnoreCase("EndSlide"))
            {
               // Finish off the slide, reading in the background images,
               // compositing the shape images, and creating the final
               // slide image.

               BufferedImage slideImage = null;
               try
               {
                  // Uses the most recent slide line, so an EndSlide line needs a slide line before
                  // it.
                  slideImage = compositeSlide(exportPath, slide, shapeList, wbWidth, wbHeight);
                  // Output names repeat the slide number, for example Slide3.png; an existing file
                  // is overwritten.
                  File f = new File(exportPath, "Slide"+slide.slideNo+suffix);
                  saveSlideImage(slideImage, outputType, f);
               }
               finally
               {
                  // Frees the composited pixels after saving, or when compositing or saving
                  // throws.
                  if (slideImage != null) slideImage.flush();
               }

               // Now lose the shape objects for this round...

               shapeList.clear();
            }
            else if (cmd.equalsIgnoreCase("end"))
            {
               // The end marker is accepted silently; parsing stops only at end of file.
               continue;
            }
            else
            {
               // Unknown commands are logged and skipped instead of aborting the file.
               Debug.message(this, "postProcessShapes", "Invalid command '"+cmd+"' found in '"+text+"'");
            }
         }
      }
      finally
      {
         if (br != null) try { br.close(); } catch(Throwable t) {}
         if (fr != null) try { fr.close(); } catch(Throwable t) {}
      }
   }

   /**
    * Parse a slide command, filling in the SlideInfo structure as we go along.
    */
   private SlideInfo parseSlide(StringTokenizer parser)
   {
      // Expects slide number, width and height, then an r,g,b colour. Passing delimiters to
      // nextToken changes them for later calls too, so the final whitespace-only call reads the
      // colour as one token with its commas. Example: "3 720,540 255,255,255" gives slide 3,
      // 720x540, white.
      SlideInfo info = new SlideInfo();

      info.slideNo = Integer.parseInt(parser.nextToken());
      double w = Double.parseDouble(parser.nextToken(" \t\n\r,"));
      double h = Double.parseDouble(parser.nextToken(" \t\n\r,"));
      info.bg = convertColor(parser.nextToken(" \t\n\r"));
      // Rounded to whole slide units; these become the divisors for scaling shape coordinates in
      // compositeSlide.
      info.width = (int) Math.round(w);
      info.height = (int) Math.round(h);

      return info;
   }

   /**
    * Expects exactly "r,g,b" with values 0 to 255; a bad number throws NumberFormatException and
    * an out-of-range value IllegalArgumentException from Color.
    */
   private Color convertColor(String s)
   {
      StringTokenizer parser = new StringTokenizer(s, ",", false);
      int r = Integer.parseInt(parser.nextToken());
      int g = Integer.parseInt(parser.nextToken());
      int b = Integer.parseInt(parser.nextToken());
      return new Color(r, g, b);
   }

   /**
    * Parse a shape line, filling in the ShapeInfo structure as we go.
    */
   private ShapeInfo parseShape(StringTokenizer parser, File exportPath)
   {
      // Token order: slide number, index, source, one skipped token, image file name, z, then x,
      // y, w, h, crop top, left, bottom, right and rotation. Returns null when the image file is
      // missing or the box is under one unit wide or high, and parseShape's caller then drops the
      // shape.
      ShapeInfo info = new ShapeInfo();

      info.slideNo = Integer.parseInt(parser.nextToken(" \t\n\r,"));
      info.idx = Integer.parseInt(parser.nextToken());

      String src = parser.nextToken();
      if (src.equalsIgnoreCase("master"))
      {
         info.src = SHAPE_SOURCE_MASTER;
      }
      else if (src.equalsIgnoreCase("slide"))
      {
         info.src = SHAPE_SOURCE_SLIDE;
      }

      parser.nextToken();
      // Delimiters switch to whitespace only here, so a comma may appear inside the file name,
      // while the name and z must be separated by whitespace.
      info.imgFile = new File(exportPath, parser.nextToken(" \t\n\r"));
      info.z = Integer.parseInt(parser.nextToken());

      // Bounds box, crop insets and rotation angle.

      double x = Double.parseDouble(parser.nextToken(" \t\n\r,"));
      // Commas become delimiters again from x onward, so the box, crops and rotation may be
      // separated by commas or whitespace.
      double y = Double.parseDouble(parser.nextToken());
      double w = Double.parseDouble(parser.nextToken());
      double h = Double.parseDouble(parser.nextToken());
      // Crop values are rounded to whole units here and later clamped to zero or more.
      int cropTop = (int) Math.round(Double.parseDouble(parser.nextToken()));
      int cropLeft = (int) Math.round(Double.parseDouble(parser.nextToken()));
      int cropBottom = (int) Math.round(Double.parseDouble(parser.nextToken()));
      int cropRight = (int) Math.round(Double.parseDouble(parser.nextToken()));
      info.rotation = Double.parseDouble(parser.nextToken());

      // If there's no shape image, then don't bother...

      if (!info.imgFile.isFile()) return null;

      // Skip this shape if it's very small...

      if (Math.abs(w) < 1.0 || Math.abs(h) < 1.0)
      {
         // Math.abs means negative sizes are judged by magnitude, so -0.5 is skipped just like
         // 0.5.
         return null;
      }

      // Rotation is measured in degrees...

      if (Math.abs(info.rotation) > 1.0)
      {
         // Rotations within one degree either way are ignored. Otherwise the four corners are
         // rotated about the box centre and the upright box enclosing them replaces x, y, w, h.
         // Example: 100x50 at 0,0 rotated 90 has centre 50,25 and becomes 50x100 at 25,-25.
         double rads = info.rotation * Math.PI / 180.0;
         double kSine = Math.sin(rads);
         double kCosine = Math.cos(rads);

         double xCentre = x + w/2.0;
         double yCentre = y + h/2.0;

         double[] x1 = { x-xCentre, (x+w)-xCentre, (x+w)-xCentre, x-xCentre };
         double[] y1 = { y-yCentre, y-yCentre, (y+h)-yCentre, (y+h)-yCentre };

         double[] x2 = new double[4];
         double[] y2 = new double[4];

         for (int ix=0;ix<4;ix++)
         {
            // Rotating a rectangle about its own centre by +θ or -θ gives the same enclosing box,
            // so the direction of this rotation does not change the result.
            x2[ix] = x1[ix] * kCosine + y1[ix] * kSine;
            y2[ix] = y1[ix] * kCosine - x1[ix] * kSine;
         }

         // Find the bounding rectangle...

         double minX, maxX, minY, maxY;
         minX = Double.MAX_VALUE;
         maxX = Double.MIN_VALUE;
         minY = Double.MAX_VALUE;
         maxY = Double.MIN_VALUE;

         for (int ix=0;ix<4;ix++)
         {
            if (x2[ix] > maxX)
            {
               maxX = x2[ix];
            }
            if (x2[ix] < minX)
            {
               minX = x2[ix];
            }
            if (y2[ix] > maxY)
            {
               maxY = y2[ix];
            }
            if (y2[ix] < minY)
            {
               minY = y2[ix];
            }
         }

         // Adding the centre back turns the centre-relative extremes into slide coordinates again.
         x = minX + xCentre;
         y = minY + yCentre;
         w = (maxX + xCentre) - x;
         h = (maxY + yCentre) - y;
      }

      // Floor and ceil widen the box to whole units so it covers the fractional one. Example: x
      // 10.4 and w 5.2 give x0 10, x1 16 and width 6.
      int x0 = (int) Math.floor(x);
      int y0 = (int) Math.floor(y);
      int x1 = (int) Math.ceil(x + w);
      int y1 = (int) Math.ceil(y + h);

      info.bounds = new Rectangle(x0, y0, x1-x0, y1-y0);
      // Negative crops become 0, and crop stays null unless at least one side is positive.
      cropTop = Math.max(0, cropTop);
      cropLeft = Math.max(0, cropLeft);
      cropBottom = Math.max(0, cropBottom);
      cropRight = Math.max(0, cropRight);
      if (cropTop > 0 || cropLeft > 0 || cropBottom > 0 || cropRight > 0)
      {
         info.crop = new Insets(cropTop, cropLeft, cropBottom, cropRight);
      }

      return info;
   }

   /**
    * Composite the slide from its background and its shape images.
    */
   private BufferedImage compositeSlide(File exportPath, SlideInfo slide, ArrayList shapeList,
                                        int wbWidth, int wbHeight)
   {
      // The graphics are scaled from slide units to the background's pixel size, so shape bounds
      // given in slide units land in place. Example: a 720x540 slide on a 1440x1080 background
      // draws at scale 2.
      Graphics2D g = null;
      BufferedImage slideImage = loadBackground(exportPath, slide, wbWidth, wbHeight);

      try
      {
         g = slideImage.createGraphics();

         double scaleX = (double) slideImage.getWidth() / (double) slide.width;
         double scaleY = (double) slideImage.getHeight() / (double) slide.height;
         AffineTransform scaler = AffineTransform.getScaleInstance(scaleX, scaleY);
         g.transform(scaler);
         g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
         g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

         compositeShapes(shapeList, g);
      }
      finally
      {
         // The graphics object is released even if compositing throws.
         if (g != null) g.dispose();
         if (slideImage != null) slideImage.flush();
      }

      return slideImage;
   }

   /**
    * Load the slide background, scaled down to fit the whiteboard; without a
    * background image the slide's background colour is used.
    */
   BufferedImage loadBackground(File exportPath, SlideInfo slide, int wbWidth, int wbHeight)
   {
      // Looks for SlideBGn.png, then SlideBGn.jpg; without either, the slide's size and fill
      // colour are used. The size is only ever reduced: if the smaller of the two
      // whiteboard-to-image ratios exceeds 0.9999 the natural size stays. Example: 1600x1200 into
      // 800x800 gives scale 0.5 and 800x600.
      Image img = null;
      File f = new File(exportPath, "SlideBG"+slide.slideNo+".png");
      if (!f.isFile()) f = new File(exportPath, "SlideBG"+slide.slideNo+".jpg");
      if (f.isFile())
      {
         Toolkit tk = Toolkit.getDefaultToolkit();
         img = tk.createImage(f.getPath());
         Utils.waitForImage(img);
      }

      int w = (img != null) ? img.getWidth(null) : slide.width;
      int h = (img != null) ? img.getHeight(null) : slide.height;

      double scale = Math.min((double)wbWidth / (double)w, (double)wbHeight / (double)h);
      if (scale <= 0.9999)
      {
         int oldWidth = w;
         int oldHeight = h;

         w = (int) Math.round(w * scale);
         h = (int) Math.round(h * scale);
      }

      // TYPE_INT_RGB has no alpha channel, so the slide stays opaque and shape images composite
      // onto a solid base.
      BufferedImage bgImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = null;

      try
      {
         g = bgImage.createGraphics();

         if (img == null)
         {
            g.setColor(slide.bg);
            g.fillRect(0, 0, w, h);
         }
         else
         {
            g.drawImage(img, 0, 0, w, h, null);
         }
      }
      finally
      {
         if (g != null) g.dispose();
      }

      return bgImage;
   }

   /**
    * Two passes: the first loads each image and enlarges bounds to match its aspect ratio, the
    * second draws in list order, so higher z paints over lower.
    */
   private void compositeShapes(ArrayList shapeList, Graphics2D g)
   {
      try
      {
         // First up, load up the shape images and adjust the shape bounds to
         // match the aspect ratio of the images.

         for (int ix=0;ix<shapeList.size();ix++)
         {
            ShapeInfo info = (ShapeInfo)shapeList.get(ix);
            // Shapes with empty bounds are never loaded, keep img null, and are skipped when
            // drawing.
            if (!info.bounds.isEmpty())
            {
               Toolkit tk = Toolkit.getDefaultToolkit();
               info.img = tk.createImage(info.imgFile.getPath());
               Utils.waitForImage(info.img);

               int imgWidth = info.img.getWidth(null);
               int imgHeight = info.img.getHeight(null);

               if (imgWidth > 0 && imgHeight > 0)
               {
                  // Aspect is height over width. Only differences above 0.02 adjust the bounds,
                  // and always by growing one side from the top-left corner. Example: bounds
                  // 100x100 (1.0) with a 200x100 image (0.5) become 200x100.
                  double imgAspect = (double) imgHeight / (double) imgWidth;
                  double bndAspect = (double) info.bounds.height / (double) info.bounds.width;

                  if (Math.abs(imgAspect - bndAspect) > 0.02)
                  {
                     int oldWidth = info.bounds.width;
                     int oldHeight = info.bounds.height;

                     if (imgAspect > bndAspect)
                     {
                        info.bounds.height = (int) Math.round(info.bounds.width * imgAspect);
                     }
                     else // imgAspect < bndAspect
                     {
                        info.bounds.width = (int) Math.round(info.bounds.height / imgAspect);
                     }

                     if (WhiteboardDebug.POWERPOINT.show())
                     {
                        Debug.message(this, "compositeShapes", "Aspect ratio mismatch, adjusting bounds of "+info.imgFile.getName()+
                                      " from "+oldWidth+"x"+oldHeight+" to "+info.bounds.width+"x"+info.bounds.height);
                     }
                  }
               }
            }
         }

         // Second, draw them in Z-order, skipping master shapes that are
         // mostly covered by slide shapes.

         for (int ix=0;ix<shapeList.size();ix++)
         {
            ShapeInfo info = (ShapeInfo)shapeList.get(ix);
            // Shapes not loaded in the first pass have nothing to draw.
            if (info.img == null) continue;

            if (info.src == SHAPE_SOURCE_MASTER)
            {
               // If a master shape is largely overlapped by a slide shape,
               // it is discarded.

               int area = info.bounds.width * info.bounds.height;
               // A master shape is skipped when any non-master shape with non-empty bounds covers
               // more than three quarters of its area, whatever their z order.
               boolean hidden = false;
               for (int jx=0;jx<shapeList.size();jx++)
               {
                  if (ix == jx) continue;
                  ShapeInfo si = (ShapeInfo)shapeList.get(jx);
                  // Only the other shape's source and bounds are checked, not whether its own
                  // image was loaded.
                  if (si.src != SHAPE_SOURCE_MASTER &&
                      !si.bounds.isEmpty() &&
                      si.bounds.intersects(info.bounds))
                  {
                     Rectangle r = si.bounds.intersection(info.bounds);
                     // Integer arithmetic. Example: with an area of 10000, an overlap of 7600
                     // gives 7600*4/3 = 10133, which is above 10000, so the shape is hidden; 7500
                     // gives exactly 10000 and it is drawn.
                     if (r.width*r.height*4/3 > area)
                     {
                        hidden = true;
                        break;
                     }
                  }
               }
               if (hidden)
               {
                  continue;
               }
            }

            // The image is not a master shape (or it is, but it's not
            // being overwhelmed at display time), so we draw it.

            g.drawImage(info.img, info.bounds.x, info.bounds.y,
                  info.bounds.width, info.bounds.height, null);
         }
      }
      finally
      {
         // Every loaded shape image is flushed, even if drawing threw, since the list is discarded
         // after each slide.
         for (int ix=0;ix<shapeList.size();ix++)
         {
            ShapeInfo info = (ShapeInfo)shapeList.get(ix);
            if (info.img != null) info.img.flush();
         }
      }
   }

   /**
    * ImageIO.write returns false when it has no writer for the format; only then is the
    * ImageUtilities encoder used and its bytes written directly.
    */
   private void saveSlideImage(BufferedImage img, String outputType, File f)
      throws IOException
   {
      if (f.exists())
      {
         Debug.message(this, "postProcessShapes", "WARNING: "+f+" already exists, it will be overwritten.");
      }

      if (ImageIO.write(img, outputType, f))
      {
         return;
      }

      byte[] imgData = null;
      if ("PNG".equals(outputType))
      {
         imgData = ImageUtilities.createPNGImage(img, 9);
      }
      else
      {
         imgData = ImageUtilities.createJPEGImage(img, 80);
      }

      FileOutputStream fs = null;
      BufferedOutputStream bos = null;

      try
      {
         fs = new FileOutputStream(f);
         bos = new BufferedOutputStream(fs, 4096);
         bos.write(imgData);
         bos.flush();
      }
      finally
      {
         // Closing the buffered stream also closes fs, so fs is closed directly only when the
         // buffered stream was never created.
         if (bos != null) try { bos.close(); } catch(Throwable ignored) {}
         else
         if (fs != null) try { fs.close(); } catch(Throwable ignored) {}
      }
   }

   /**
    * Run the script by writing it out to disk, and then running the
    * osascript utility.
    */
   private int doExportPPT(byte[] script, File exportPath, String pptPath,
                           String presPath, String outputDirPath, String metaFilePath,
                           String encodingType, String scaleWidth, String scaleHeight)
      throws IOException
   {
      // Writes the script to pptexport.scpt in the export directory and runs osascript on it with
      // the seven string arguments in the order the script reads them; returns the status from
      // getProcessOutput, called with a 900000 ms limit.
      File scriptFile = new File(exportPath, "pptexport.scpt");
      Runtime rt = Runtime.getRuntime();
      String[] osaCommand = new String[] { "osascript",
         scriptFile.getPath(),
         pptPath,
         presPath,
         outputDirPath,
         metaFilePath,
         encodingType,
         scaleWidth,
         scaleHeight
      };

      if (WhiteboardDebug.POWERPOINT.show())
      {
         Debug.message(this, "doExportPPT",
                       "Exporting using command: "+
                       StringUtils.getStringValue(osaCommand));
      }

      // Saved before exec, so a write failure throws IOException before any process starts, and
      // load wraps it.
      saveScriptFile(script, scriptFile);
      int status = 0;
      try
      {
         Process p = rt.exec(osaCommand);
         StringBuffer out = new StringBuffer();
         StringBuffer err = new StringBuffer();
         status = ProcessUtils.getProcessOutput(p, out, err, 900000L);

         // Any stdout or stderr is logged whether or not debug output is enabled.
         if (out.length() > 0 || err.length() > 0)
         {
            Debug.message(this, "doExportPPT", "OSA output while processing "+pptPath);
            if (out.length() > 0) Debug.message("  stdout: "+out);
            if (err.length() > 0) Debug.message("\n==========\n  stderr: "+err);
            Debug.message(this, "doExportPPT", "========== end OSA output ==========");
         }
      }
      finally
      {
         // The temporary script is deleted unless debug output is enabled, in which case it stays
         // in the export directory.
         if (!WhiteboardDebug.POWERPOINT.show())
         {
            try { scriptFile.delete(); } catch( Throwable ignored ) {}
         }
      }

      return status;
   }

   /**
    * Called to determine if the current Mac OS X installation has AppleScript.
    *
    * @return  True if has AppleScript.
    */
   private static native boolean nativeHasAppleScript();

   /**
    * Runs the export AppleScript natively.
    */
   private static native int nativeExportPPT(byte[] scriptData, String pptPath,
                                             String presPath, String outputDirPath,
                                             String metaFilePath, String encodingType,
                                             String scaleWidth, String scaleHeight);

   /**
    * Holds one shape line; parseShape fills it, and compositeShapes may enlarge bounds and sets
    * img.
    */
   private static class ShapeInfo
   {
      int slideNo = -1;
      int idx = -1;
      int z = -1;
      int src = SHAPE_SOURCE_UNKNOWN;
      int type = SHAPE_TYPE_INVALID;
      File imgFile = null;
      /**
       * In slide units, not pixels; compositeSlide's transform maps it to the slide image.
       */
      Rectangle bounds = null;
      Insets crop = null;
      double rotation = 0.0;
      Image img = null;
   }

   /**
    * Holds one slide line; width and height are slide units used to scale shape coordinates, and
    * parseSlide does not set nShapes.
    */
   private static class SlideInfo
   {
      int slideNo = -1;
      int width = -1;
      int height = -1;
      Color bg = null;
      int nShapes = -1;
   }
}
