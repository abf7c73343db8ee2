/*
 * Provides the static helpers that move whiteboard content between files and the in-memory model:
 * choosing and loading a file, importing presentations or images, saving, and merging a loaded
 * model into the open document. getLoadModel builds a file chooser whose combined readable-files
 * filter wraps the concrete presentation, image, WBP and WBD filters, restores the last filter
 * from module preferences, and hands the approved file to a presentation importer, an image load
 * dialog or a WBD load dialog, each producing a WhiteboardModel. importPresentation and the
 * createScreen, createBackground and createImageTool chain build screens whose background tool
 * holds one image tool per picture, registering each new object with the context's object manager.
 * loadWBD and loadWhiteboardFile paste the screens of a loaded model into the document tree and
 * then delete the temporary model, while getSaveFile and saveThisFile cover saving.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.module.presentations.PowerPointImport;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationImage;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationImport;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationInterface;
import com.dormelio.groupware.whiteboard.module.presentations.StarOfficeImport;
import com.dormelio.groupware.whiteboard.module.ui.DisplayUtilities;
import com.dormelio.groupware.whiteboard.module.ui.FileChoice;
import com.dormelio.groupware.whiteboard.module.ui.IMGLoadDialog;
import com.dormelio.groupware.whiteboard.module.ui.WBDLoadDialog;
import com.dormelio.groupware.whiteboard.module.ui.WBDSaveDialog;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.CFileChooser;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.image.ImageSupport;
import com.dormelio.util.io.FileSysUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

/**
 * Holder of static methods only; the one shared field is the i18n bundle below, while per-load
 * state travels through the WhiteboardContext, notably its fileToLoad field, which getLoadModel
 * writes and loadWBD reads.
 */
public class FileUtils
{
   /**
    * Message source for the dialog titles and texts below, created once for the class from an
    * anonymous object and shared by all the static methods.
    */
   private static I18n i18n = I18n.create(new Object()
   {
   });


   public static final int WBD = 1;
   public static final int PPT = 2;
   public static final int IMG = 3;

   // return codes for loadWhiteboardFile
   //
   public static final int LOAD_FAILED = 0;
   /**
    * LOAD_WBD is returned for a successfully pasted file whose name does not end in .wbp (compared
    * in lower case); LOAD_WBP when it does.
    */
   public static final int LOAD_WBD = 1;
   public static final int LOAD_WBP = 2;

   /**
    * Appended to the module's preference prefix; the stored value is the fully qualified class
    * name of the filter the user last approved, so filters are matched by class rather than by
    * instance.
    */
   private static final String LAST_FILTER_PREF = ".lastLoadFilter";

   /**
    * Private so the class is used only through its static methods.
    */
   private FileUtils()
   {
   }

   /**
    * Shows or, with queryUser false, silently uses a file chooser positioned on defaultFile, then
    * loads the approved file into a new WhiteboardModel. Returns null when the user cancels, a
    * file is missing or empty, no filter recognises the file, or loading fails; otherwise the
    * model built by a presentation importer, IMGLoadDialog or WBDLoadDialog. On the paths that
    * reach the end, cancel included, the final default file is recorded in context.fileToLoad.
    */
   public static WhiteboardModel getLoadModel(WhiteboardContext context, File defaultFile, boolean queryUser, int width, int height)
   {
      JFileChooser chooser = null;
      File[] filesToLoad = null;
      WhiteboardModel modelRead = null;

      // Support is probed before the chooser is built; an unsupported import, or an exception
      // while registering its filter, leaves pptFilter null so the ordering and default-selection
      // code below skips it. The StarOffice block follows the same pattern.
      boolean ppt = PresentationImport.isSupported("powerpoint");
      boolean pptFailure = !ppt;

      StarOfficeInformation.instance().validateApp();
      boolean starOffice = PresentationImport.isSupported("staroffice");
      boolean starOfficeFailure = !starOffice;

      chooser = new CFileChooser(defaultFile);
      chooser.setMultiSelectionEnabled(false);
      chooser.setDialogTitle(i18n.getString(StringsProperties.FILEUTILS_LOADDIALOGTITLE));
      chooser.resetChoosableFileFilters();
      chooser.setAcceptAllFileFilterUsed(false);

      // The combined filter is registered before every concrete filter, so it sits at index 0 of
      // the chooser's filter array; the loops that search for a concrete filter start at index 1
      // to skip it.
      ReadableFileFilter allFilesFilter = new ReadableFileFilter(i18n.getString(StringsProperties.FILEUTILS_ALLREADABLEFILESFILTER));
      allFilesFilter.addChoosableFileFilter(chooser);

      FileFilter pptFilter = null;
      if (ppt)
      {
         try
         {
            // The PowerPoint filter is picked up as the last entry of the chooser's filter array
            // right after registration, so nothing may be registered between the import call and
            // this lookup.
            PresentationImport.addChoosableFileFilter(chooser, "powerpoint");
            FileFilter[] filters = chooser.getChoosableFileFilters();
            if (filters.length > 0)
            {
               pptFilter = filters[filters.length - 1];
            }
         }
         catch (Exception e)
         {
            pptFailure = true;
         }
      }

      FileFilter soFilter = null;
      if (starOffice)
      {
         try
         {
            PresentationImport.addChoosableFileFilter(chooser, "staroffice");
            FileFilter[] filters = chooser.getChoosableFileFilters();
            if (filters.length > 0)
            {
               soFilter = filters[filters.length - 1];
            }
         }
         catch (Exception e)
         {
            starOfficeFailure = true;
         }
      }

      // The image, WBP and WBD filters are registered after the presentation filters, so the
      // index-1 searches below try presentation types first, then images, then WBP, then WBD.
      ImageFileFilter imgFilter = new ImageFileFilter();
      imgFilter.addChoosableFileFilter(chooser);

      WhiteboardWBPFileFilter wbpFilter = new WhiteboardWBPFileFilter();
      wbpFilter.addChoosableFileFilter(chooser);


      WhiteboardWBDFileFilter wbdFilter = new WhiteboardWBDFileFilter();
      wbdFilter.addChoosableFileFilter(chooser);


      // Adds the presentation filters to the combined filter in a platform-dependent order: for OS
      // code 202 StarOffice goes before PowerPoint, otherwise PowerPoint goes first. A null
      // filter, from an unsupported or failed import, is left out.
      switch (Platform.getOS())
      {
         // On this OS we prefer Staroffice and then PowerPoint
         //
         case 202:
            if (soFilter != null)
            {
               allFilesFilter.addChoosableFileFilter(soFilter);
            }
            if (pptFilter != null)
            {
               allFilesFilter.addChoosableFileFilter(pptFilter);
            }
            break;

         // For all other systems PowerPoint comes first, followed by
         //   Staroffice if applicable.
         default:
            if (pptFilter != null)
            {
               allFilesFilter.addChoosableFileFilter(pptFilter);
            }
            if (soFilter != null)
            {
               allFilesFilter.addChoosableFileFilter(soFilter);
            }
            break;
      }
      allFilesFilter.addChoosableFileFilter(imgFilter);
      allFilesFilter.addChoosableFileFilter(wbpFilter);
      allFilesFilter.addChoosableFileFilter(wbdFilter);

      // Snapshot of all registered filters in registration order; it is reused for the default
      // selection and, after approval, for resolving the combined filter to a concrete one.
      FileFilter[] filters = chooser.getChoosableFileFilters();
      boolean defaultFilterSet = false;

      WhiteboardModule mod = ((WhiteboardBean) context.getBean()).getModule();
      String prefix = mod.getPrefix();
      Preferences prefs = mod.getPreferences();


      // Null when no filter has been saved yet, which sends the code straight to the platform
      // default below.
      String filter = prefs.getSetting(prefix + LAST_FILTER_PREF);

      if (defaultFile != null && defaultFile.isFile())
      {
         // The default file has priority, so first try the filter
         // used last time if it accepts the default file.
         if (filter != null)
         {
            // Only the first filter whose class name matches is considered; if it rejects the
            // default file the loop still stops, and the search over concrete filters below
            // decides instead.
            for (int ix = 0; ix < filters.length; ix++)
            {
               if (filters[ix] != null && filter.equals(filters[ix].getClass().getName()))
               {
                  // use the last filter only if it accepts the default file
                  //
                  if (filters[ix].accept(defaultFile))
                  {
                     chooser.setFileFilter(filters[ix]);
                     defaultFilterSet = true;
                  }
                  break;
               }
            }
         }

         if (!defaultFilterSet)
         {
            // Selects the first concrete filter that accepts the default file. Example: if the
            // saved class name is the image filter's but that filter rejects defaultFile, this
            // loop picks the earliest registered filter after index 0 that accepts it.
            for (int ix = 1; ix < filters.length; ix++)
            {
               if (filters[ix] != null && filters[ix].accept(defaultFile))
               {
                  chooser.setFileFilter(filters[ix]);
                  defaultFilterSet = true;
                  break;
               }
            }
         }
      }
      else
      {
         // no default file. We'll just use the previous filter
         if (filter != null)
         {
            // Without an existing default file the saved filter is applied unconditionally, since
            // there is no file to check it against.
            for (int ix = 0; ix < filters.length; ix++)
            {
               if (filters[ix] != null && filter.equals(filters[ix].getClass().getName()))
               {
                  chooser.setFileFilter(filters[ix]);
                  defaultFilterSet = true;
                  break;
               }
            }
         }
      }

      // if no filter selected yet
      //
      if (!defaultFilterSet)
      {
         // select a different default based on the platform
         int plat = Platform.getPlatform();
         int os = Platform.getOS();

         // Fallback when neither the saved filter nor the default file selected one. Platform code
         // 1 prefers PowerPoint, then StarOffice, then images; on other platforms OS codes 202,
         // 250 and 300 prefer StarOffice, then images, and every other OS code defaults to the WBD
         // filter. Only a class name is chosen here; the loop below applies it.
         if (plat == 1)
         {
            // no better idea
            if (ppt && pptFilter != null)
            {
               filter = pptFilter.getClass().getName();
            }
            else if (starOffice && soFilter != null)
            {
               filter = soFilter.getClass().getName();
            }
            else
            {
               filter = imgFilter.getClass().getName();
            }
         }
         else
         {
            switch (os)
            {
               case 202:
               case 250:
               case 300:
                  if (starOffice && soFilter != null)
                  {
                     filter = soFilter.getClass().getName();
                  }
                  else
                  {
                     filter = imgFilter.getClass().getName();
                  }
                  break;

               default:
                  filter = wbdFilter.getClass().getName();
                  break;
            }
         }

         // set the filter
         for (int ix = 0; ix < filters.length; ix++)
         {
            // filter is non-null here because every branch above assigns a class name; if no
            // registered filter has that class, the chooser keeps whatever filter it already had.
            if (filters[ix] != null && filter.equals(filters[ix].getClass().getName()))
            {
               chooser.setFileFilter(filters[ix]);
               defaultFilterSet = true;
               break;
            }
         }
      }

      // For a file the chooser opens on its parent directory and preselects it; for a directory it
      // opens there; without a default it opens on the platform default directory.
      if (defaultFile != null)
      {
         if (defaultFile.isDirectory())
         {
            chooser.setCurrentDirectory(defaultFile);
         }
         else
         {
            chooser.setCurrentDirectory(new File(defaultFile.getParent()));
         }

         if (defaultFile.isFile())
         {
            chooser.setSelectedFile(defaultFile);
            chooser.ensureFileIsVisible(defaultFile);
         }
      }
      else
      {
         chooser.setCurrentDirectory(Platform.getDefaultDir());
      }

      // Defaults to approval so a non-interactive call behaves as if the user accepted the
      // preselected file.
      int result = JFileChooser.APPROVE_OPTION;
      if (queryUser)
      {
         result = chooser.showOpenDialog(context.getDialogParentFrame());
      }
      imgFilter.dispose();
      if (result == JFileChooser.APPROVE_OPTION)
      {
         FileFilter chosenFilter = chooser.getFileFilter();
         // Any chosen filter that the combined filter does not contain is replaced by the combined
         // filter, so only known filters are remembered and applied.
         if (!allFilesFilter.containsFileFilter(chosenFilter))
         {
            chosenFilter = allFilesFilter;
         }
         // The choice is remembered only for interactive loads; a silent load always auto-detects
         // the type through the combined filter and leaves the stored preference untouched.
         if (queryUser)
         {
            prefs.setSetting(prefix + LAST_FILTER_PREF, chosenFilter.getClass().getName());
         }
         else
         {
            chosenFilter = allFilesFilter;
         }

         // Sometimes getSelectedFiles returns an empty array, so as backup
         //  we check getSelectedFile (which is a single-file version
         //  for multiselect cases
         filesToLoad = chooser.getSelectedFiles();
         if ((filesToLoad == null || filesToLoad.length == 0) && chooser.getSelectedFile() != null)
         {
            filesToLoad = new File[1];
            filesToLoad[0] = chooser.getSelectedFile();
         }
         if (filesToLoad == null || filesToLoad.length == 0)
         {
            return null;
         }

         // From here defaultFile is the first selected file; it drives type detection and is what
         // ends up in context.fileToLoad.
         defaultFile = filesToLoad[0];

         // If the selected filter rejects the chosen name, fall back to automatic detection
         // instead of failing.
         if (!chosenFilter.accept(defaultFile))
         {
            chosenFilter = allFilesFilter;
         }

         // make sure all files exist and are not empty.
         //
         for (int index = 0; index < filesToLoad.length; index++)
         {
            // A missing or zero-length file aborts the whole load with an error dialog and a null
            // result, before any importer or load dialog is created.
            if (filesToLoad[index] == null || !filesToLoad[index].exists())
            {
               ModalDialog.showMessageDialog(context.getDialogParentFrame(),
                     i18n.getString(StringsProperties.FILEUTILS_CANTFINDFILE, new Object[] { filesToLoad[index].getPath() }),
                     i18n.getString(StringsProperties.FILEUTILS_CANTFINDFILETITLE),
                     JOptionPane.ERROR_MESSAGE);
               return null;
            }

            if (filesToLoad[index].length() == 0)
            {
               ModalDialog.showMessageDialog(context.getDialogParentFrame(),
                     i18n.getString(StringsProperties.FILEUTILS_EMPTYFILE, new Object[] { filesToLoad[index].getPath() }),
                     i18n.getString(StringsProperties.FILEUTILS_EMPTYFILETITLE),
                     JOptionPane.ERROR_MESSAGE);
               return null;
            }
         }

         FileFilter effectiveFilter = chosenFilter;
         if (effectiveFilter == allFilesFilter)
         {
            // the automatic filter was chosen, we have to find out which filter to apply
            boolean found = false;
            // The first concrete filter in registration order that accepts the file wins, so an
            // earlier filter that also accepts a name shadows later ones; if none accepts it, the
            // user is told the file type is unknown.
            for (int ix = 1; ix < filters.length; ix++)
            {
               if (filters[ix] != null && filters[ix].accept(defaultFile))
               {
                  effectiveFilter = filters[ix];
                  found = true;
                  break;
               }
            }

            if (!found)
            {
               ModalDialog.showMessageDialog(context.getDialogParentFrame(),
                     i18n.getString(StringsProperties.FILEUTILS_UNKNOWNFILE, new Object[] { defaultFile.getPath() }),
                     i18n.getString(StringsProperties.FILEUTILS_UNKNOWNFILETITLE),
                     JOptionPane.ERROR_MESSAGE);
               return null;
            }
         }

         // Presentation filters are themselves the importers: the filter object is cast to
         // PresentationInterface and imports only the first selected file.
         if (effectiveFilter instanceof PresentationInterface)
         {
            PresentationInterface pptI = null;
            try
            {
               pptI = (PresentationInterface) effectiveFilter;
               // Registered as a shutdown listener only for the duration of the import; the
               // finally block unregisters and disposes the importer on each outcome, including
               // exceptions and a zero-slide result.
               context.addShutdownListener(pptI);

               String ownerPrefix = context.getBean().getOwnerPrefix();
               Preferences preferences = context.getBean().getPreferences();

               // Presentation screens are sized from the owner's import preferences, defaulting to
               // 1014 by 835, and the same size goes to importPresentation, which rejects areas
               // above 4,000,000 pixels.
               int screenWidth = preferences.getIntegerSetting(ownerPrefix + ".importScreenSizeWidth", 1014);
               int screenHeight = preferences.getIntegerSetting(ownerPrefix + ".importScreenSizeHeight", 835);

               pptI.importFromFile(filesToLoad[0], context, screenWidth, screenHeight);

               int screenCount = pptI.screenCount(pptI.getDesiredSlideType());
               // A zero slide count means the import produced nothing usable; the importer's fail
               // reason is shown and modelRead stays null.
               if (screenCount > 0)
               {
                  // Silent loads always keep presenter notes; interactive loads follow the
                  // importer's isNotesIncluded setting.
                  boolean withNotes = true;
                  if (queryUser)
                  {
                     withNotes = pptI.isNotesIncluded();
                  }

                  modelRead = importPresentation(context, pptI, new Dimension(screenWidth, screenHeight), withNotes);
               }
               else
               {
                  ModalDialog.showMessageDialog(context.getDialogParentFrame(),
                        i18n.getString(StringsProperties.FILEUTILS_IMPORTPRESENTATIONERROR, new Object[] { pptI.getFailReason() }),
                        i18n.getString(StringsProperties.FILEUTILS_IMPORTPRESENTATION),
                        JOptionPane.ERROR_MESSAGE);
               }
            }
            catch (Exception e)
            {
               e.printStackTrace();
               ModalDialog.showMessageDialog(context.getDialogParentFrame(), e.getMessage(),
                     i18n.getString(StringsProperties.FILEUTILS_IMPORTPRESENTATION),
                     JOptionPane.ERROR_MESSAGE);
            }
            finally
            {
               context.removeShutdownListener(pptI);
               pptI.dispose();
            }
         }
         else if (effectiveFilter == null)
         {
            ModalDialog.showMessageDialog(context.getDialogParentFrame(),
                  i18n.getString(StringsProperties.FILEUTILS_WRONGTYPE),
                  defaultFile.getAbsolutePath(),
                  JOptionPane.ERROR_MESSAGE);
            return null;
         }
         else if (effectiveFilter instanceof ImageFileFilter)
         {
            IMGLoadDialog loadImg = null;
            try
            {
               // The image filter supplies its own file list, which replaces the chooser's
               // selection for the image dialog.
               filesToLoad = ((ImageFileFilter) effectiveFilter).getFiles();
               loadImg = new IMGLoadDialog(context,
                  context.getDialogParentFrame(),
                  i18n.getString(StringsProperties.FILEUTILS_LOADIMG),
                  filesToLoad,
                  true);
               // processFile(true) performs the load and the model is read afterwards; on an
               // exception the dialog is disposed and modelRead stays null.
               loadImg.processFile(true);
               modelRead = loadImg.getModel();
            }
            catch (Exception ex)
            {
               ex.printStackTrace();
               if (loadImg != null)
               {
                  loadImg.dispose();
               }
            }
         }
         else
         {
            // Remaining filters, such as the WBP and WBD ones, go through WBDLoadDialog with the
            // first selected file; the dialog is disposed in finally whether or not loading
            // succeeds.
            WBDLoadDialog loadWBD = null;
            try
            {

               loadWBD = new WBDLoadDialog(context, context.getDialogParentFrame(),
                  i18n.getString(StringsProperties.FILEUTILS_LOADDIALOG), filesToLoad[0], true);

               loadWBD.processFile(true);
               modelRead = loadWBD.getModel();
            }
            catch (Exception ex)
            {
               ex.printStackTrace();
            }
            finally
            {
               if (loadWBD != null)
               {
                  loadWBD.dispose();
               }
            }
         }
      }

      // Store the fileToLoad for default file
      context.fileToLoad = defaultFile;

      return modelRead;
   }


   /**
    * Non-interactive PowerPoint import of one file at the given screen size, following the
    * presentation branch of getLoadModel but with a fresh PowerPointImport and the caller's notes
    * choice. Returns null after an error dialog when no slides were produced or the import throws;
    * the importer is unregistered and disposed in finally.
    */
   public static WhiteboardModel getPowerpointLoadModel(WhiteboardContext context, File fileToUpload, int width, int height, int quality, boolean withNotes)
   {
      WhiteboardModel modelRead = null;
      PowerPointImport pptI = null;
      try
      {
         pptI = new PowerPointImport();
         context.addShutdownListener(pptI);

         pptI.importFromFile(fileToUpload, context, width, height);

         int screenCount = pptI.screenCount(pptI.getDesiredSlideType());
         if (screenCount > 0)
         {
            modelRead = importPresentation(context, pptI, new Dimension(width, height), withNotes);
         }
         else
         {
            ModalDialog.showMessageDialog(context.getDialogParentFrame(),
                  i18n.getString(StringsProperties.FILEUTILS_IMPORTPRESENTATIONERROR, new Object[] { pptI.getFailReason() }),
                  i18n.getString(StringsProperties.FILEUTILS_IMPORTPRESENTATION),
                  JOptionPane.ERROR_MESSAGE);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         ModalDialog.showMessageDialog(context.getDialogParentFrame(), e.getMessage(),
               i18n.getString(StringsProperties.FILEUTILS_IMPORTPRESENTATION),
               JOptionPane.ERROR_MESSAGE);
      }
      finally
      {
         context.removeShutdownListener(pptI);
         pptI.dispose();
      }
      return modelRead;
   }


   /**
    * Same flow as getPowerpointLoadModel, using a StarOfficeImport for the file.
    */
   public static WhiteboardModel getOpenOfficeLoadModel(WhiteboardContext context, File fileToUpload,
                           int width, int height, boolean withNotes)
   {
      WhiteboardModel modelRead = null;
      StarOfficeImport ooI = null;
      try
      {
         ooI = new StarOfficeImport();
         context.addShutdownListener(ooI);

         ooI.importFromFile(fileToUpload, context, width, height);

         int screenCount = ooI.screenCount(ooI.getDesiredSlideType());
         if (screenCount > 0)
         {
            modelRead = importPresentation(context, ooI, new Dimension(width, height), withNotes);
         }
         else
         {
            ModalDialog.showMessageDialog(context.getDialogParentFrame(),
                  i18n.getString(StringsProperties.FILEUTILS_IMPORTPRESENTATIONERROR, new Object[] { ooI.getFailReason() }),
                  i18n.getString(StringsProperties.FILEUTILS_IMPORTPRESENTATION),
                  JOptionPane.ERROR_MESSAGE);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         ModalDialog.showMessageDialog(context.getDialogParentFrame(), e.getMessage(),
               i18n.getString(StringsProperties.FILEUTILS_IMPORTPRESENTATION),
               JOptionPane.ERROR_MESSAGE);
      }
      finally
      {
         context.removeShutdownListener(ooI);
         ooI.dispose();
      }
      return modelRead;
   }


   /**
    * Builds a model from the given image files through IMGLoadDialog without showing a chooser; on
    * an exception the trace is printed, the dialog disposed and null returned.
    */
   public static WhiteboardModel getImageLoadModel(WhiteboardContext context, File[] filesToLoad, int width, int height, int quality, boolean withNotes)
   {
      WhiteboardModel modelRead = null;
      IMGLoadDialog loadImg = null;
      try
      {
         loadImg = new IMGLoadDialog(context,
               context.getDialogParentFrame(),
               i18n.getString(StringsProperties.FILEUTILS_LOADIMG),
               filesToLoad,
               true);
               loadImg.processFile(true);
               modelRead = loadImg.getModel();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         if (loadImg != null)
         {
            loadImg.dispose();
         }
      }
      return  modelRead;
   }

   /**
    * Loads a WBD or WBP file through WBDLoadDialog without a chooser; the dialog is disposed in
    * finally and null is returned if processing throws.
    */
   public static WhiteboardModel getWhiteboardLoadModel(WhiteboardContext context, File fileToLoad, int width, int height, int quality, boolean withNotes)
   {
      WhiteboardModel modelRead = null;
      WBDLoadDialog loadWBD = null;
      try
      {
         loadWBD = new WBDLoadDialog(context, context.getDialogParentFrame(),
               i18n.getString(StringsProperties.FILEUTILS_LOADDIALOG),
               fileToLoad, true);

         loadWBD.processFile(true);
         modelRead = loadWBD.getModel();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      finally
      {
         if (loadWBD != null)
         {
            loadWBD.dispose();
         }
      }
      return modelRead;
   }

   // Returns a file and selected filter for saving
   public static FileChoice getSaveFile(WhiteboardContext context, File fileToSave, AbstractWBFileFilter[] filterSet)
   {
      // Opens the save chooser on the directory of fileToSave, limited to filterSet, and returns
      // the file together with the filter active at approval. Returns null on cancel, when a
      // directory is selected, or when an existing file is not to be overwritten. The cast of the
      // chooser's filter back to AbstractWBFileFilter relies on the accept-all filter being
      // disabled, so only filterSet entries can be active.
      AbstractWBFileFilter chosenFilter = null;
      JFileChooser chooser = new CFileChooser();
      chooser.setCurrentDirectory(selectSaveDirectory(fileToSave));
      chooser.resetChoosableFileFilters();
      chooser.setAcceptAllFileFilterUsed(false);
      for (int i = 0; i < filterSet.length; i++)
      {
         chooser.addChoosableFileFilter(filterSet[i]);
      }
      // Preselects the filter accepting fileToSave, or else the first WBD or WBP filter; with
      // neither, the chooser's own default stays.
      chosenFilter = selectFilter(fileToSave, filterSet);
      if (chosenFilter != null)
      {
         chooser.setFileFilter(chosenFilter);
      }

      // The proposed name is shown without its known extension so the chosen filter's suffix can
      // be added afterwards. Example: with fileToSave /docs/plan.wbd and a WBD filter in the set,
      // the chooser shows plan in /docs.
      if (fileToSave != null && fileToSave.isFile())
      {
         chooser.setSelectedFile(removeKnownExtension(fileToSave, filterSet));
         chooser.ensureFileIsVisible(fileToSave);
      }
      chooser.setDialogTitle(i18n.getString(StringsProperties.FILEUTILS_SAVEDIALOGTITLE));

      if (chooser.showSaveDialog(context.getDialogParentFrame()) != JFileChooser.APPROVE_OPTION)
      {
         return null;
      }

      File chosenFile = new File(chooser.getSelectedFile().getAbsolutePath());

      if (chosenFile == null || chosenFile.isDirectory())
      {
         return null;
      }

      chosenFilter = (AbstractWBFileFilter) chooser.getFileFilter();
      // When the original file's extension matches none of the filters, that extension is passed
      // to setExtensionDefault first, and only then the chosen filter's suffix. Example: for
      // notes.txt the txt extension is offered before the WBD suffix.
      if (fileToSave != null && findFilterMatch(fileToSave, filterSet) == null)
      {
         chosenFile = FileSysUtils.setExtensionDefault(chosenFile, FileSysUtils.getExtension(fileToSave));
      }
      chosenFile = FileSysUtils.setExtensionDefault(chosenFile, chosenFilter.getSuffix());

      // An existing target needs a Yes confirmation and must be writable; declining, or a
      // read-only file, returns null, the latter after an error message.
      if (chosenFile.exists())
      {
         if (confirmFileOverwrite(context, chosenFile) != JOptionPane.YES_OPTION)
         {
            return null;
         }
         else if (!chosenFile.canWrite())
         {
            showCanNotOverwriteMsg(context.getDialogParentFrame(), chosenFile.getName());
            return null;
         }
      }

      return new FileChoice(chosenFile, chosenFilter);
   }

   /**
    * Error dialog naming a file that exists but cannot be written.
    */
   private static void showCanNotOverwriteMsg(Frame frame, String fileName)
   {
      ModalDialog.showMessageDialog(frame,
            i18n.getString(StringsProperties.FILEUTILS_CANTSAVEMSG, new Object[] { fileName }),
            i18n.getString(StringsProperties.FILEUTILS_CANTSAVETITLE),
            JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Returns the JOptionPane option picked; getSaveFile proceeds only on YES_OPTION, so closing
    * the dialog counts as No.
    */
   private static int confirmFileOverwrite(WhiteboardContext context, File chosenFile)
   {
      return ModalDialog.showConfirmDialog(context.getDialogParentFrame(),
            i18n.getString(StringsProperties.FILEUTILS_FILEEXISTSMSG, new Object[] { chosenFile.getName() }),
            i18n.getString(StringsProperties.FILEUTILS_FILEEXISTSTITLE),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);

   }

   /**
    * Directory for the save chooser: the platform default for null, the file itself for a
    * directory, and otherwise its parent.
    */
   private static File selectSaveDirectory(File fileToSave)
   {
      if (fileToSave == null)
      {
         return Platform.getDefaultDir();
      }
      else if (fileToSave.isDirectory())
      {
         return fileToSave;
      }
      else
      {
         return new File(fileToSave.getParent());
      }
   }


   /**
    * Runs the save synchronously through a WBDSaveDialog, handing the SaveProcessor to
    * processFile, then disposes the dialog.
    */
   public static void saveThisFile(WhiteboardContext context, String fileName, SaveProcessor saveProcessor)
   {
      WBDSaveDialog save = new WBDSaveDialog(context,
         context.getDialogParentFrame(),
         i18n.getString(StringsProperties.FILEUTILS_SAVEDIALOG),
         fileName,
         true);
      save.processFile(true, saveProcessor);
      save.dispose();
   }


   /**
    * Converts an imported presentation into a whiteboard model with one screen
    * of background ImageTools per slide
    */
   public static WhiteboardModel importPresentation(WhiteboardContext context, PresentationInterface pptI,
                                                    Dimension screenSize, boolean includeNotes) throws Exception
   {
      // dim is reused across slides and reset to zero before each slide's extent is computed.
      Dimension dim = new Dimension();

      // Guards the pixel area of the requested screen. Example: 1014 by 835 is 846,690 and passes,
      // while 2500 by 1700 is 4,250,000 and throws before any model object is created.
      if (screenSize.width * screenSize.height > 4000000)
      {
         throw new RuntimeException("Requested Presentation Screen Size exceeeds maximum image size of: 4000000");
      }

      WhiteboardModel whiteboardModel = new WhiteboardModel(context);
      whiteboardModel.setTemplate(context);

      // Slides are numbered from 1 up to the count for the importer's desired slide type; a slide
      // whose image array is null gets no screen, so the model may hold fewer screens than slides.
      int nImportedScreens = pptI.screenCount(pptI.getDesiredSlideType());
      for (int screenId = 1; screenId <= nImportedScreens; screenId++)
      {
         PresentationImage[] images = pptI.getScreenImages(screenId, pptI.getDesiredSlideType());
         if (images != null)
         {
            // Presenter notes are attached only when includeNotes is set, keyed by the screen's
            // name; alt text only when the importer returns some.
            ScreenModel screen = new ScreenModel(pptI.getSlideTitle(screenId - 1), context);
            if (includeNotes)
            {
               screen.setPresentersNotes(pptI.getSlideNotes(screenId), screen.getScreenName());
            }

            String altText = pptI.getSlideAltText(screenId);
            if (altText != null)
            {
               screen.setAltTextText(altText);
            }
            screen.setScreenSize(screenSize);
            screen.setTemplate(context);
            screen.setOriginator();
            // Each new screen, background and image tool is given the context template and an
            // originator and entered in the object manager's map.
            context.getObjectManager().setObjectInMap(screen);

            BackgroundTool background = new BackgroundTool(context);
            background.setTemplate(context);
            background.setOriginator();
            context.getObjectManager().setObjectInMap(background);

            // The screen joins the model and receives its single background tool, which will hold
            // every image of the slide.
            whiteboardModel.add(screen);
            screen.add(background);

            // The screen size becomes the bounding extent of all image areas measured from the
            // origin. Example: areas (0,0,1024,768) and (10,700,300,80) give 1024 by 780, which
            // differs from a requested 1014 by 835, so the screen is resized to 1024 by 780.
            dim.width = 0;
            dim.height = 0;
            for (int i = 0; i < images.length; i++)
            {
               Rectangle area = images[i].getArea();
               if (area.x + area.width > dim.width)
               {
                  dim.width = area.x + area.width;
               }
               if (area.y + area.height > dim.height)
               {
                  dim.height = area.y + area.height;
               }
            }
            // if we come out differently, reset
            if (dim.width != screen.getScreenSize().width
                  || dim.height != screen.getScreenSize().height)
            {
               screen.setScreenSize(dim);
            }

            // Null entries are skipped here; each remaining image becomes a frameless
            // ImageToolModel at its own area, with its image name used for both name arguments.
            for (int i = 0; i < images.length; i++)
            {
               if (images[i] != null)
               {
                  Rectangle area = images[i].getArea();
                  ImageToolModel imageTool = new ImageToolModel(context,
                     images[i].getImageData(),
                     images[i].getImageName(),
                     images[i].getImageName(), area);
                  context.getObjectManager().setObjectInMap(imageTool);
                  imageTool.setOriginator();
                  imageTool.setFrameVisible(false);
                  // Only the first image of a slide with more than one image is flagged as
                  // background; a single-image slide leaves the flag unset.
                  if (i == 0)
                  {
                     if (images.length > 1)
                     {
                        imageTool.setAsBackground(true);
                     }
                  }
                  background.add(imageTool);
               }
            }
         }
      }

      return whiteboardModel;
   }

   /**
    * Returns an array of the savable screen models at the ends of the given tree paths.
    */
   public static ScreenModel[] createScreensFromPaths(TreePath[] paths)
   {
      // A null path array yields an empty array rather than null.
      if (paths == null)
      {
         return new ScreenModel[0];
      }

      LinkedList screenList = new LinkedList();
      for (int i = 0; i < paths.length; i++)
      {
         // Paths ending in anything other than a DisplayNode are ignored; for the rest the node's
         // whiteboard peer is cast to ScreenModel and kept only when non-null and canSave() allows
         // it, preserving path order.
         if (paths[i].getLastPathComponent() instanceof DisplayNode)
         {
            DisplayNode proxy = (DisplayNode)paths[i].getLastPathComponent();
            if (proxy != null)
            {
               ScreenModel screen = (ScreenModel)proxy.whiteboardPeer();
               if (screen != null && screen.canSave())
               {
                  screenList.add(screen);
               }
            }
         }
      }

      ScreenModel[] screens = new ScreenModel[screenList.size()];
      screens = (ScreenModel[])(ScreenModel[])screenList.toArray(screens);
      return screens;
   }

   /**
    * Wraps one screen from createScreen in a fresh model that carries the context template.
    */
   private static WhiteboardModel createWhiteboardModel(WhiteboardContext context, Image[] images, String[] names, String title)
   {
      WhiteboardModel whiteboardModel = new WhiteboardModel(context);
      whiteboardModel.setTemplate(context);

      whiteboardModel.add(createScreen(context, images, names, title));

      return whiteboardModel;
   }

   /**
    * Builds a titled screen whose background holds one image tool per non-null image, registered
    * with the object manager like the presentation screens.
    */
   public static ScreenModel createScreen(WhiteboardContext context, Image[] images, String[] names, String title)
   {
      ScreenModel screen = new ScreenModel(title, context);
      screen.setTemplate(context);
      screen.setOriginator();
      context.getObjectManager().setObjectInMap(screen);

      BackgroundTool background = createBackground(context, images, names);

      // resize
      Dimension dim = new Dimension(background.getIntSize().width, background.getIntSize().height);
      // The screen adopts the background's size when it is larger in either dimension, taking both
      // values from the background. Example: an 800 by 600 screen with a 1024 by 500 background
      // becomes 1024 by 500.
      if (dim.width > screen.getScreenSize().width
            || dim.height > screen.getScreenSize().height)
      {
         screen.setScreenSize(dim);
      }

      screen.add(background);

      return screen;
   }

   /**
    * images and names are parallel arrays: names[i] labels images[i], and a null image is skipped
    * together with its name.
    */
   public static BackgroundTool createBackground(WhiteboardContext context, Image[] images, String[] names)
   {
      BackgroundTool background = new BackgroundTool(context);
      background.setTemplate(context);
      background.setOriginator();
      context.getObjectManager().setObjectInMap(background);

      for (int i = 0; i < images.length; i++)
      {
         if (images[i] != null)
         {
            background.add(createImageTool(context, images[i], names[i]));
         }
      }

      return background;
   }

   /**
    * The tool's area starts at the origin with the image's own width and height; the image is
    * stored as PNG data and its name gains a .png suffix.
    */
   public static ImageToolModel createImageTool(WhiteboardContext context, Image image, String name)
   {
      Rectangle area = new Rectangle(0, 0, image.getWidth(null), image.getHeight(null));

      ImageToolModel imageTool = new ImageToolModel(context, ImageSupport.encodeAsPNG(image),
         name + ".png", name + ".png", area);
      context.getObjectManager().setObjectInMap(imageTool);
      imageTool.setOriginator();
      imageTool.setFrameVisible(false);

      return imageTool;
   }


   /**
    * Replaces the content of the given roots with the screens of preloadFile without any chooser.
    * The file is loaded, the roots' screens are deleted, the loaded screens are pasted with
    * relationship 1, and the return code tells whether a WBP or WBD name was loaded. An exception
    * returns the code reached so far, LOAD_FAILED unless the paste finished; the dialog and the
    * loaded model are released in finally.
    */
   public static int loadWhiteboardFile(File preloadFile, ScreenRoot[] roots, WhiteboardContext context)
   {
      WBDLoadDialog loadWBD = null;
      int sucess = LOAD_FAILED;
      WhiteboardModel whiteboardModel = null;
      try
      {
         loadWBD = new WBDLoadDialog(context, context.getDialogParentFrame(),
               i18n.getString(StringsProperties.FILEUTILS_LOADDIALOG), preloadFile, true);

         loadWBD.processFile(true);
         whiteboardModel = loadWBD.getModel();


         // remove the current content of the given roots
         ActionUtilities.deleteScreens(roots, context);
         // After the deletion, an empty public root, or an empty private root when no public root
         // exists, means the whole document was replaced, and the document-changed flag is then
         // cleared once the paste is done.
         boolean allRootsReplaced = false;
         if (context.getDataModel().getPublicScreens() == null)
         {
            if (context.getDataModel().getPrivateScreens() != null)
            {
               allRootsReplaced = (context.getDataModel().getPrivateScreens().getScreenCount() == 0);
            }
         }
         else
         {
            allRootsReplaced = (context.getDataModel().getPublicScreens().getScreenCount() == 0);
         }

         // Screens are copied out of the model by index so they keep their file order when pasted.
         ScreenModel[] screens = new ScreenModel[whiteboardModel.getScreenCount()];
         for (int i = 0; i < screens.length; i++)
         {
            screens[i] = (ScreenModel)whiteboardModel.getScreenAt(i);
         }

         ActionUtilities.pasteScreens(roots, context, 1, screens);

         if (preloadFile.getName().toLowerCase().endsWith(".wbp"))
         {
            sucess = LOAD_WBP;
         }
         else
         {
            sucess = LOAD_WBD;
         }

         if (allRootsReplaced)
         {
            ((WhiteboardBean)context.getBean()).setDocumentChanged(false);
         }
      }
      catch (Exception ex)
      {
         return sucess;
      }
      finally
      {
         if (loadWBD != null)
         {
            loadWBD.dispose();
         }
         // The loaded model is deleted on each outcome, after its screens have been pasted.
         if (whiteboardModel != null)
         {
            whiteboardModel.delete();
         }
      }
      return sucess;
   }

   // Loads a model through getLoadModel() and merges it into the current document.
   public static boolean loadWBD(WhiteboardContext context,
                                 File defaultFile,
                                 boolean queryUser,
                                 int insertRelationship,
                                 ScreenModel watchingScreen,
                                 TreePath[] pathsToProcess)
   {
      // The chooser starts from context.fileToLoad, and the watching screen's size supplies width
      // and height, so watchingScreen must be non-null here.
      WhiteboardModel model = getLoadModel(context,
            context.fileToLoad,
            queryUser,
            watchingScreen.getScreenSize().width,
            watchingScreen.getScreenSize().height);

      return loadWBD(context, insertRelationship, watchingScreen, pathsToProcess, model);
   }


   /**
    * Merges model into the document at the selected tree paths according to insertRelationship and
    * reports whether it did. Returns false for a null model, a full media cache, or a watching
    * screen that is null or detached. The model is deleted on every path past the null check, and
    * the codec block taken before pasting is released exactly once.
    */
   public static boolean loadWBD(WhiteboardContext context,
                                 int insertRelationship,
                                 ScreenModel watchingScreen,
                                 TreePath[] pathsToProcess,
                                 WhiteboardModel model)
   {
      ScreenModel target = null;
      ScreenModel[] fixedScreens = null;

      if (model == null)
      {
         return false;
      }
      // A .wbp name on context.fileToLoad marks the content as proprietary; the flag is published
      // to the client list after a successful merge.
      boolean proprietary = context.fileToLoad.getName().toLowerCase().endsWith(".wbp");

      // make certain the media cache has room, report an error if not.
      if (context.getMediaCache().isCacheFull() && context.getController() != null)
      {
         // The overage is rounded to the nearest whole unit by adding half a unit before dividing.
         // Example: a 3,758,096,384-byte cache with a 2,147,483,648-byte limit is over by
         // 1,610,612,736, giving (1,610,612,736 + 536,870,912) / 1,073,741,824 = 2 with the
         // tooBigGB message; an overage of 1,500 bytes becomes 1 KB.
         final long GB = 1073741824L;
         final long MB = 1048576L;
         final long KB = 1024L;

         long overSize = context.getMediaCache().getCacheSize() - context.getMediaCache().getMaxImageCache();
         Long maxSize = new Long(context.getMediaCache().getMaxImageCache());
         String maxSizeString = NumberFormat.getIntegerInstance().format(maxSize);
         String msgKey;

         if (overSize >= GB)
         {
            overSize = (overSize + (GB / 2)) / GB;
            msgKey = "FileUtils.tooBigGB";
         }
         else if (overSize >= MB)
         {
            overSize = (overSize + (MB / 2)) / MB;
            msgKey = "FileUtils.tooBigMB";
         }
         else if (overSize >= KB)
         {
            overSize = (overSize + (KB / 2)) / KB;
            msgKey = "FileUtils.tooBigKB";
         }
         else
         {
            msgKey = "FileUtils.tooBig";
         }

         // The model is deleted here because this path returns before the try whose finally would
         // otherwise delete it.
         model.delete();
         model = null;
         ModalDialog.showMessageDialog(context.getDialogParentFrame(),
            i18n.getStringLegacy(msgKey, new Object[] { maxSizeString, overSize }),
            i18n.getString(StringsProperties.FILEUTILS_TOOBIGTITLE),
            JOptionPane.ERROR_MESSAGE);
         return false;
      }
      boolean replace = (insertRelationship == 2);

      ScreenModel[] screens = new ScreenModel[model.getChildCount()];
      LinkedList pasteTargets = null;
      // Codecs stay blocked while screens are pasted; codecsBlocked records whether the finally
      // block still owes the unblock, so the early return below, which unblocks on its own, does
      // not unblock twice.
      context.getDataExporter().blockCodecs();
      boolean codecsBlocked = true;
      boolean allRootsReplaced = false;
      try
      {
         // A replace is carried out as an insert with relationship 4 on pruned paths, and the
         // replaced screens are deleted after the paste.
         if (replace)
         {
            insertRelationship = 4;
            pathsToProcess = ActionUtilities.pruneRootChildren(pathsToProcess);
         }
         // partition the selection into empty roots and all other nodes
         //
         LinkedList emptyRootList = new LinkedList();
         LinkedList nonEmptyRootList = new LinkedList();
         // Paths are split into roots with no real screens and every other node; empty roots
         // receive the pasted screens separately with relationship 8, while the others become the
         // main paste targets.
         for (int i = 0; i < pathsToProcess.length; i++)
         {
            if (pathsToProcess[i].getLastPathComponent() instanceof DisplayNode)
            {
               WBNode node = ((DisplayNode)pathsToProcess[i].getLastPathComponent()).whiteboardPeer();
               if ((node instanceof ScreenRoot) && node.getRealScreenCount() == 0)
               {
                  emptyRootList.add(node);
               }
               else
               {
                  nonEmptyRootList.add(node);
               }
            }
         }

         ScreenModel[] emptyRootScreens = new ScreenModel[emptyRootList.size()];
         emptyRootScreens = (ScreenModel[]) (ScreenModel[]) emptyRootList.toArray(emptyRootScreens);

         ScreenModel[] nonEmptyRootScreens = new ScreenModel[nonEmptyRootList.size()];
         nonEmptyRootScreens = (ScreenModel[]) (ScreenModel[]) nonEmptyRootList.toArray(nonEmptyRootScreens);
         // Relationship 8 uses the non-empty selections as they are; replace strips screen roots
         // and checks whether everything will be replaced; otherwise a selected root stands for
         // its last screen under relationship 1 or its first screen under relationship 4, and
         // other values leave it as it is.
         if (insertRelationship == 8)
         {
            fixedScreens = nonEmptyRootScreens;
         }
         else if (replace)
         {
            fixedScreens = ActionUtilities.removeScreenRoots(nonEmptyRootScreens, replace, context);
            allRootsReplaced = willReplaceAll(fixedScreens, context);
         }
         else
         {
            fixedScreens = nonEmptyRootScreens;
            for (int i = 0; i < fixedScreens.length; i++)
            {
               if (fixedScreens[i] instanceof ScreenRoot)
               {
                  switch (insertRelationship)
                  {
                     case 1:
                        fixedScreens[i] = (ScreenModel)fixedScreens[i].getLastScreen();
                        break;

                     case 4:
                        fixedScreens[i] = (ScreenModel)fixedScreens[i].getFirstScreen();
                        break;
                  }
               }
            }
         }

         // collect the screens of the loaded model
         for (int j = 0; j < model.getChildCount(); j++)
         {
            // The model's children are taken as screens, and their presenter notes are published
            // before pasting.
            screens[j] = (ScreenModel)model.getChildAt(j);
            screens[j].publishPresentersNotes();
         }

         // Checked after the screens are prepared but before anything is pasted, so this abort
         // leaves the document untouched; finally still deletes the model.
         if ((watchingScreen == null) || (watchingScreen.getParent() == null))
         {
            context.getDataExporter().unblockCodecs();
            codecsBlocked = false;
            ModalDialog.showMessageDialog(context.getDialogParentFrame(),
                  i18n.getString(StringsProperties.FILEUTILS_CANNOTREPLACE, new Object[] { watchingScreen.getScreenName() }),
                  i18n.getString(StringsProperties.FILEUTILS_CANNOTREPLACETITLE),
                  JOptionPane.ERROR_MESSAGE);
            return false;
         }
         // Empty roots are filled only when the first paste returns a list; their targets are
         // appended to it so the view can move to the first pasted screen at the end.
         pasteTargets = ActionUtilities.pasteScreens(fixedScreens,
            context,
            insertRelationship,
            screens);
         if (pasteTargets != null)
         {
            pasteTargets.addAll(ActionUtilities.pasteScreens(emptyRootScreens,
               context,
               8,
               screens));
         }
         // After a replace, if the watching screen is among those about to be removed, the UI
         // first moves to a pasted screen under the same root; only then are the replaced screens
         // deleted.
         if (replace && fixedScreens != null && fixedScreens.length > 0 && pasteTargets != null && !pasteTargets.isEmpty())
         {
            if (watchingScreen != null)
            {
               Long uid = watchingScreen.getObjectID();
               if (ActionUtilities.isUIDInScreens(uid, fixedScreens) != null)
               {
                  Iterator iter = pasteTargets.iterator();
                  while (iter.hasNext())
                  {
                     target = (ScreenModel)iter.next();
                     if ((watchingScreen.getRoot() == target.getRoot()))
                     {
                        context.getController().gotoUIScreen(target.getObjectID(), false);
                        break;
                     }
                  }
               }
            }

            DisplayUtilities.deleteScreens(fixedScreens, context);
         }

         // If we replaced all roots, go back to unchanged.  If the replace
         //    only replaced one or more roots, insert will have made the
         //    document changed (which the default state
         ((WhiteboardBean)context.getBean()).setDocumentChanged(!allRootsReplaced);
      }
      finally
      {
         if (codecsBlocked)
         {
            context.getDataExporter().unblockCodecs();
         }
         model.delete();
      }

      if ((context.getController() != null) && proprietary)
      {
         context.getClientList().setProperty("whitebordProprietaryContent", true);
      }

      // When a controller exists and something was pasted, the view ends on the first entry of
      // pasteTargets.
      if (pasteTargets != null && pasteTargets.size() > 0 && context.getController() != null)
      {
         Long gotoID = ((ScreenModel)pasteTargets.getFirst()).getObjectID();
         context.getController().gotoUIScreen(gotoID, false);
      }
      return true;
   }

   // This takes a File check the extension and report the new name with no extension
   public static final File removeKnownExtension(File file, AbstractWBFileFilter[] filterSet)
   {
      // Only names accepted by one of the filters lose their extension, and everything from the
      // last dot on is dropped. Example: plan.wbd becomes plan in the same directory, while .wbd,
      // whose only dot is at index 0, is returned unchanged.
      if (findFilterMatch(file, filterSet) == null)
      {
         return file;
      }

      String s = file.getName();
      int lastDotIndex = s.lastIndexOf('.');
      if ((lastDotIndex - 1) < 0)
      {
         return file;
      }

      return new File(file.getParent(), s.substring(0, lastDotIndex));
   }

   /**
    * Returns the first filter in array order that accepts the file, or null for a null file or
    * when none accepts it, so the order of filterSet decides between filters accepting the same
    * name.
    */
   public static AbstractWBFileFilter findFilterMatch(File fileToMatch, AbstractWBFileFilter[] filterSet)
   {
      if (fileToMatch != null)
      {
         for (int i = 0; i < filterSet.length; i++)
         {
            if (filterSet[i].accept(fileToMatch))
            {
               return filterSet[i];
            }
         }
      }
      return null;
   }

    // Test to see if all root contents are to be replaced
   private static boolean willReplaceAll(ScreenModel[] screens, WhiteboardContext context)
   {
      // Counts the given screens that sit directly under a root, per public and private category.
      // Returns true when, for an affected category whose root exists, that count equals the
      // root's screen count.
      boolean publicScreensAffected = false;
      boolean privateScreensAffected = false;
      int publicRootChildren = 0;
      int privateRootChildren = 0;
      // check each screen to see what roots were affected.
      // If all root children for a branch gone, all  roots for
      // that category was replaced
      for (int i = 0; i < screens.length; i++)
      {
         // Example: a public root with three screens and a replace that selected those three
         // directly under it gives publicRootChildren 3, equal to the root's count, so the result
         // is true; screens whose parent is not a ScreenRoot mark the category but add nothing to
         // its count.
         if (screens[i].isPrivate())
         {
            privateScreensAffected |= true;
            if (screens[i].getScreenParent() instanceof ScreenRoot)
            {
               ++privateRootChildren;
            }
         }
         else
         {
            publicScreensAffected |= true;
            if (screens[i].getScreenParent() instanceof ScreenRoot)
            {
               ++publicRootChildren;
            }
         }
      }

      boolean allRootsReplaced = false;
      if (publicScreensAffected)
      {
         if (context.getDataModel().getPublicScreens() != null)
         {
            allRootsReplaced |= (context.getDataModel().getPublicScreens().getScreenCount() == publicRootChildren);
         }
      }
      if (privateScreensAffected)
      {
         if (context.getDataModel().getPrivateScreens() != null)
         {
            allRootsReplaced |= (context.getDataModel().getPrivateScreens().getScreenCount() == privateRootChildren);
         }
      }
      return allRootsReplaced;
   }

   /**
    * Filter to preselect in the save chooser: the one accepting fileToMatch if any, else the first
    * WBD or WBP filter in array order, else null.
    */
   private static AbstractWBFileFilter selectFilter(File fileToMatch, AbstractWBFileFilter[] filterSet)
   {
      AbstractWBFileFilter filter = findFilterMatch(fileToMatch, filterSet);
      if (filter != null)
      {
         return filter;
      }

      // No match: the file may not have been chosen or may have an unusual
      // name, so fall back to the first WBD or WBP filter
      for (int i = 0; i < filterSet.length; i++)
      {
         if (filterSet[i] instanceof WhiteboardWBDFileFilter
               || filterSet[i] instanceof WhiteboardWBPFileFilter)
         {
            return filterSet[i];
         }
      }
      return null;
   }
}
