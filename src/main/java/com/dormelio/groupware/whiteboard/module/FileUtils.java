/*
 * Runs the whiteboard's load, import and save file flows on top of Swing file choosers, and turns
 * imported content into whiteboard screen trees. getLoadModel builds a chooser with an aggregate
 * "all readable files" filter plus presentation, image, WBP and WBD filters. It picks a starting
 * filter from a saved preference, the default file or the platform, and hands the chosen file to a
 * presentation importer, an image load dialog or a WBD load dialog. loadWBD and loadWhiteboardFile
 * paste the screens of a loaded model into the current tree. importPresentation and the create*
 * helpers build ScreenModel, BackgroundTool and ImageToolModel objects and register each with the
 * context's object manager. getSaveFile works with selectFilter, findFilterMatch and
 * removeKnownExtension to prefill and check a save target.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationImage;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationImport;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationInterface;
import com.dormelio.groupware.whiteboard.module.ui.DisplayUtilities;
import com.dormelio.groupware.whiteboard.module.ui.FileChoice;
import com.dormelio.groupware.whiteboard.module.ui.IMGLoadDialog;
import com.dormelio.groupware.whiteboard.module.ui.WBDLoadDialog;
import com.dormelio.groupware.whiteboard.module.ui.WBDSaveDialog;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.imageLoading.ImageUtilities;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

public class FileUtils {
    /**
     * Shared localized string source for every dialog title and message shown by these static
     * helpers.
     */
    private static I18n i18n = I18n.create(new Object(){});

    private FileUtils() { }

    static public final int WBD = 1;
    static public final int PPT = 2;
    static public final int IMG = 3;

    /**
     * Result codes of loadWhiteboardFile: LOAD_FAILED stays in place unless the paste completes,
     * LOAD_WBP is used when the file name ends in .wbp in any letter case, and LOAD_WBD is used
     * otherwise.
     */
    public static final int LOAD_FAILED = 0;
    public static final int LOAD_WBD = 1;
    public static final int LOAD_WBP = 2;
    /**
     * Appended to the module prefix to form the preference key. The key stores the class name of
     * the filter last chosen in the load dialog; it is read before the dialog opens and written
     * after an interactive approval.
     */
    private static final String LAST_FILTER_PREF = ".lastLoadFilter";

    /**
     * Returns null when the user cancels, a selected file is missing or empty, no filter
     * recognizes the file, or the import or load fails. width and height only seed the size dialog
     * for presentation imports. context.fileToLoad is updated only when the method runs to its
     * end, not on the early returns.
     */
    public static WhiteboardModel getLoadModel(WhiteboardContext context, File defaultFile, boolean queryUser, int width, int height) {
        JFileChooser chooser = null;
        File[] filesToLoad = null;
        boolean multiFile = false;
        WhiteboardModel modelRead = null;
        
        // pptFailure and starOfficeFailure start as the inverse of support and are also set when
        // registering the importer's filter throws.
        boolean ppt = PresentationImport.isSupported("powerpoint");
        boolean pptFailure = !ppt;
 
        /* attempt to find OpenOffice and validate */
        StarOfficeInformation.instance().validateApp();
        boolean starOffice = PresentationImport.isSupported("staroffice");
        boolean starOfficeFailure = !starOffice;

        // Single selection means getSelectedFiles may come back empty, which is why the approval
        // path later falls back to getSelectedFile.
        chooser = new CFileChooser(defaultFile);
        chooser.setMultiSelectionEnabled(false);
        chooser.setDialogTitle(i18n.getString("FileUtils.loadDialogTitle"));

        // With the list reset and the accept-all filter off, only the filters added below are
        // offered. The aggregate filter is added first and so sits at index 0, which the loops
        // that start at index 1 depend on.
        chooser.resetChoosableFileFilters();
        chooser.setAcceptAllFileFilterUsed(false);

        // Define and add the 'all readable files' filter.  This filter will be
        // governed by other filters in this set - meaning its accept method will
        // return true if any other filter in this set accepts the given pathname.
        ReadableFileFilter allFilesFilter = new ReadableFileFilter(i18n.getString("FileUtils.allReadableFilesFilter"));
        allFilesFilter.addChoosableFileFilter(chooser);

        // Add presentation import filters.
        FileFilter pptFilter  = null;
        // The importer's filter is recovered by taking the last entry of the chooser's list right
        // after registration. This only identifies it correctly if that call appends exactly one
        // filter at the end.
        if (ppt) {
            try {
                PresentationImport.addChoosableFileFilter(chooser, "powerpoint");
                
                FileFilter[] filters = chooser.getChoosableFileFilters();
                if (filters.length > 0) {
                    pptFilter = filters[filters.length - 1];
                }
            } catch (Exception e) {
                pptFailure = true;
            }
        }

        FileFilter soFilter = null;
        if (starOffice) {
            try {
                PresentationImport.addChoosableFileFilter(chooser, "staroffice");
                
                FileFilter[] filters = chooser.getChoosableFileFilters();
                if (filters.length > 0) {
                    soFilter = filters[filters.length - 1];
                }
            } catch (Exception e) {
                starOfficeFailure = true;
            }
        }

        // Add the import image filter.
        ImageFileFilter imgFilter = new ImageFileFilter();
        imgFilter.addChoosableFileFilter(chooser);
        
        // Add the WBP filter.
        WhiteboardWBPFileFilter wbpFilter = new WhiteboardWBPFileFilter();
        wbpFilter.addChoosableFileFilter(chooser);

        // Add the WBD filter.
        WhiteboardWBDFileFilter wbdFilter = new WhiteboardWBDFileFilter();
        wbdFilter.addChoosableFileFilter(chooser);

        // add the individual subfilters to the any file filter
        // This is performed in OS dependent order
        switch (Platform.getOS()) {
            case Platform.OS_MAC_OS_X:
                 if (soFilter != null) {
                     allFilesFilter.addChoosableFileFilter(soFilter);
                 }

                 if (pptFilter != null) {
                     allFilesFilter.addChoosableFileFilter(pptFilter);
                 }
                 break;
            default:
                 if (pptFilter != null) {
                     allFilesFilter.addChoosableFileFilter(pptFilter);
                 }
               
                 if (soFilter != null) {
                     allFilesFilter.addChoosableFileFilter(soFilter);
                 }
                 break;
        }

        // The image, WBP and WBD filters are always added to the aggregate, after whichever
        // presentation filters were registered.
        allFilesFilter.addChoosableFileFilter(imgFilter);
        allFilesFilter.addChoosableFileFilter(wbpFilter);
        allFilesFilter.addChoosableFileFilter(wbdFilter);

        // Snapshot of the chooser's filters in registration order. It is used for preference
        // matching, default-file matching and, after approval, for detecting the type of a file
        // taken through the aggregate filter.
        FileFilter[] filters = chooser.getChoosableFileFilters();
        boolean defaultFilterSet = false;

        // The preference key includes the module prefix, so each module keeps its own last-used
        // filter.
        WhiteboardModule mod = ((WhiteboardBean) context.getBean()).getModule();
        String prefix        = mod.getPrefix();
        Preferences prefs    = mod.getPreferences();
        String filter        = prefs.getSetting(prefix + LAST_FILTER_PREF);

        // With an existing default file, the saved filter is used only if it accepts that file.
        // The first loop stops at the first class-name match even when that filter rejects the
        // file. The second loop then takes the first specific filter that accepts it. For example,
        // with the image filter saved and a default file that only the WBD filter accepts, the
        // image filter is matched and rejected, and the WBD filter is selected.
        if ((defaultFile != null) && defaultFile.isFile()) {
            if (filter != null) {
                for (int ix = 0; ix < filters.length; ix++) {
                    if (filters[ix] != null && filter.equals(filters[ix].getClass().getName())) {
                        if (filters[ix].accept(defaultFile)) {
                            chooser.setFileFilter(filters[ix]);
                            defaultFilterSet = true;
                        }

                        break;
                    }
                }
            }

            if (!defaultFilterSet) {
                // start at index 1 to skip the used 'All Readable Files' filter
                for (int ix = 1; ix < filters.length; ix++) {
                    if (filters[ix] != null && filters[ix].accept(defaultFile)) {
                        chooser.setFileFilter(filters[ix]);
                        defaultFilterSet = true;
                        break;
                    }
                }
            }
        } else if (filter != null) {
            for (int ix = 0; ix < filters.length; ix++) {
                if (filters[ix] != null && filter.equals(filters[ix].getClass().getName())) {
                    chooser.setFileFilter(filters[ix]);
                    defaultFilterSet = true;
                    break;
                }
            }
        }

        // The platform default is expressed as a class name and then resolved against the filter
        // snapshot by the same name lookup used for the preference.
        if (!defaultFilterSet) {
            int plat = Platform.getPlatform();
            int os   = Platform.getOS();

            // On Windows the preference order is the PowerPoint filter, then the StarOffice
            // filter, then the image filter.
            if (plat == Platform.PLATFORM_WINDOWS) { // default order: ppt, so, png
                if (ppt && (pptFilter != null)) {
                    filter = pptFilter.getClass().getName();
                } else if (starOffice && (soFilter != null)) {
                    filter = soFilter.getClass().getName();
                } else {
                    filter = imgFilter.getClass().getName();
                }
            } else if ((os == Platform.OS_MAC_OS_X) || (os == Platform.OS_LINUX) || (os == 211)) { // default order: so, png
                if (starOffice && (soFilter != null)) {
                    filter = soFilter.getClass().getName();
                } else {
                    filter = imgFilter.getClass().getName();
                }
            } else {
                filter = wbdFilter.getClass().getName();
            }

            // The name lookup selects the first filter of the matching class in registration
            // order.
            for (int ix = 0; ix < filters.length; ix++) {
                if (filters[ix] != null && filter.equals(filters[ix].getClass().getName())) {
                    chooser.setFileFilter(filters[ix]);
                    defaultFilterSet = true;
                    break;
                }
            }
        }

        // A directory default opens the chooser in that directory; a file default opens it in the
        // file's parent directory and preselects the file.
        if (defaultFile != null) {
            if (defaultFile.isDirectory()) {
                chooser.setCurrentDirectory(defaultFile);
            } else {
                chooser.setCurrentDirectory(new File(defaultFile.getParent()));
            }

            if (defaultFile.isFile()) {
                chooser.setSelectedFile(defaultFile);
                chooser.ensureFileIsVisible(defaultFile);
            }
        } else {
            chooser.setCurrentDirectory(com.dormelio.platform.Platform.getDefaultDir());
        }

        // Prompt user for file if requested.
        int result = JFileChooser.APPROVE_OPTION;

        if (queryUser) {
            result = chooser.showOpenDialog(context.getBean().getAppFrame());
        }

        // The image filter is disposed whether the dialog was approved or cancelled.
        imgFilter.dispose();

        if (result == JFileChooser.APPROVE_OPTION) {
            FileFilter chosenFilter = chooser.getFileFilter();

            // Only an interactive choice is remembered. A non-interactive load forces the
            // aggregate filter so the type is detected from the file itself.
            if (queryUser) {
                prefs.setSetting(prefix + LAST_FILTER_PREF, chosenFilter.getClass().getName());
            } else {
                chosenFilter = allFilesFilter;
            }

            filesToLoad = chooser.getSelectedFiles();

            if (((filesToLoad == null) || (filesToLoad.length == 0)) && (chooser.getSelectedFile() != null)) {
                filesToLoad = new File[1];
                filesToLoad[0] = chooser.getSelectedFile();
            }
            if ((filesToLoad == null) || (filesToLoad.length == 0)) {
                return null;
            }

            // From here defaultFile refers to the first selected file, and it becomes
            // context.fileToLoad at the end.
            defaultFile = filesToLoad[0];

            // If the chooser's current filter rejects the selected file, for example a typed name
            // of another type, type detection falls back to the aggregate filter.
            if (!chosenFilter.accept(defaultFile)) {
                chosenFilter = allFilesFilter;
            }

            // Every selected file must exist and be non-empty. The first one that fails produces
            // an error dialog and a null result without loading anything.
            for (int index = 0; index < filesToLoad.length; index++) {
                if ((filesToLoad[index] == null) || !filesToLoad[index].exists()) {
                    ModalDialog.showMessageDialog(context.getBean().getAppFrame(),
                        i18n.getString("FileUtils.cantFindFile", filesToLoad[index].getPath()),
                        i18n.getString("FileUtils.cantFindFileTitle"), JOptionPane.ERROR_MESSAGE);

                    return null;
                }

                if (filesToLoad[index].length() == 0) {
                    ModalDialog.showMessageDialog(context.getBean().getAppFrame(),
                        i18n.getString("FileUtils.emptyFile", filesToLoad[index].getPath()),
                        i18n.getString("FileUtils.emptyFileTitle"), JOptionPane.ERROR_MESSAGE);

                    return null;
                }
            }

            // test for unknown input filter.
            FileFilter effectiveFilter = chosenFilter;

            // Detection takes the first specific filter that accepts the file, in registration
            // order: presentation filters, then image, WBP and WBD. For example, if only the WBD
            // filter accepts the file, it becomes the effective filter.
            if (effectiveFilter == allFilesFilter) {
                boolean found = false;

                // start at index 1 to skip the used 'All Readable Files' filter
                for (int ix = 1; ix < filters.length; ix++) {
                    if (filters[ix] != null && filters[ix].accept(defaultFile)) {
                        effectiveFilter = filters[ix];
                        found           = true;
                        break;
                    }
                }

                if (!found) {
                    ModalDialog.showMessageDialog(context.getBean().getAppFrame(),
                        i18n.getString("FileUtils.unknownFile", defaultFile.getPath()),
                        i18n.getString("FileUtils.unknownFileTitle"), JOptionPane.ERROR_MESSAGE);
                    return null;
                }
            }

            // finally, load the file.
            if (effectiveFilter instanceof PresentationInterface) {
                PresentationInterface pptI = null;

                try {
                    pptI = (PresentationInterface) effectiveFilter;

                    // add shutdown listener to the presentation importer.
                    context.addShutdownListener(pptI);

                    // open the size dialog in order to determine the chosen screen
                    // size for the import.
                    SizeDialog sizeDialog = new SizeDialog(context, i18n.getString("FileUtils.sizeDialogTitle"), true, width, height, 2000, 2000);
                    sizeDialog.show();

                    // Cancelling the size dialog returns null, and the finally block still runs
                    // its cleanup.
                    if (sizeDialog.isCancelled()) {
                        // import was cancelled
                        return null;
                    }

                    pptI.importFromFile(filesToLoad[0], context, sizeDialog.getScreenWidth(), sizeDialog.getScreenHeight());

                    // A screen count of zero means the import produced nothing, and the importer's
                    // fail reason is shown instead of building a model.
                    int screenCount = pptI.screenCount(pptI.getDesiredSlideType());

                    if (screenCount > 0) {
                        // importPresentation also rejects screen sizes above 4,000,000 pixels by
                        // throwing. That exception reaches the catch below and is shown as a
                        // message dialog.
                        modelRead = importPresentation(context, pptI, new Dimension(sizeDialog.getScreenWidth(), sizeDialog.getScreenHeight()));
                    } else {
                        ModalDialog.showMessageDialog(context.getBean().getAppFrame(),
                            i18n.getString("FileUtils.importPresentationError", pptI.getFailReason()),
                            i18n.getString("FileUtils.importPresentation"), JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception e) {
                    ModalDialog.showMessageDialog(context.getBean().getAppFrame(), e.getMessage(), i18n.getString("FileUtils.importPresentation"),
                        JOptionPane.ERROR_MESSAGE);
                } finally {
                    context.removeShutdownListener(pptI);
                    pptI.dispose();
                }
            } else if (effectiveFilter == null) {
                ModalDialog.showMessageDialog(context.getBean().getAppFrame(), i18n.getString("FileUtils.wrongType"), defaultFile.getAbsolutePath(),
                    JOptionPane.ERROR_MESSAGE);

                return null;
            } else if (effectiveFilter instanceof ImageFileFilter) {
                IMGLoadDialog loadImg = null;

                try {
                    filesToLoad = ((ImageFileFilter) effectiveFilter).getFiles();
                    loadImg     = new IMGLoadDialog(context, context.getBean().getAppFrame(), i18n.getString("FileUtils.loadImg"), filesToLoad, true);
                    loadImg.processFile(true);
                    modelRead = loadImg.getModel();
                } catch (Exception ex) {
                    ex.printStackTrace();

                    if (loadImg != null) {
                        loadImg.dispose();
                    }
                }
            } else {
                WBDLoadDialog loadWBD = null;

                try {
                    // WBD load dialog will do actual reading process.
                    loadWBD = new WBDLoadDialog(context, context.getBean().getAppFrame(), i18n.getString("FileUtils.loadDialog"), filesToLoad[0], true);
                    loadWBD.processFile(true);

                    modelRead = loadWBD.getModel();
                } catch (Exception ex) {
                    // ignored, modelRead stays null.
                } finally {
                    loadWBD.dispose();
                }
            }
        }

        // loadWBD reads the file name from this field to tell whether a proprietary .wbp file was
        // loaded.
        context.fileToLoad = defaultFile;

        // if modelRead is null, load was canceled, or there was a problem
        // processing files.  Nothing more to do.
        return modelRead;
    }

    /**
     * Returns null when the user cancels, picks a directory, declines to overwrite, or the
     * existing file is not writable. Otherwise it returns the file together with the filter that
     * was active when the dialog closed.
     */
    public static FileChoice getSaveFile(WhiteboardContext context, File fileToSave, AbstractWBFileFilter[] filterSet) {
        AbstractWBFileFilter chosenFilter = null;

        // prompt user for the desired file to save to
        JFileChooser chooser = new CFileChooser();
        chooser.setCurrentDirectory(selectSaveDirectory(fileToSave));
        chooser.resetChoosableFileFilters();
        chooser.setAcceptAllFileFilterUsed(false);

        // add all of the given filters to the file chooser
        for (int i = 0; i < filterSet.length; i++) {
            chooser.addChoosableFileFilter(filterSet[i]);
        }

        // find the filter that should be selected to prompt
        // if none is found, let the user figure it out from the full 
        // list.
        chosenFilter = selectFilter(fileToSave, filterSet);

        if (chosenFilter != null) {
            chooser.setFileFilter(chosenFilter);
        }

        // The preselected name has any extension known to the filter set stripped, so the user
        // edits a base name and the filter suffix is applied after approval.
        if ((fileToSave != null) && fileToSave.isFile()) {
            chooser.setSelectedFile(FileUtils.removeKnownExtension(fileToSave, filterSet));
            chooser.ensureFileIsVisible(fileToSave);
        }

        chooser.setDialogTitle(i18n.getString("FileUtils.saveDialogTitle"));

        if (chooser.showSaveDialog(context.getBean().getAppFrame()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File chosenFile = null;
        chosenFile = new File(chooser.getSelectedFile().getAbsolutePath());

        if ((chosenFile == null) || chosenFile.isDirectory()) {
            return null;
        }

        // The cast holds because only the given AbstractWBFileFilter instances were added and the
        // accept-all filter is turned off.
        chosenFilter = (AbstractWBFileFilter) chooser.getFileFilter();
        if(fileToSave != null && FileUtils.findFilterMatch(fileToSave, filterSet) == null)
        {
            // The filter doesn't know this extension, because the original file had
            // the extension changed.  Set the default extension of the new file to
            // match that used on the original, causing our extension to be 
            // changed.
            chosenFile = Utils.setExtensionDefault(chosenFile, Utils.getExtension(fileToSave));
        }

        chosenFile = Utils.setExtensionDefault(chosenFile, chosenFilter.getSuffix());

        // An existing target needs the user's confirmation first and then write permission;
        // failing either check returns null.
        if (chosenFile.exists()) {
            if (confirmFileOverwrite(context, chosenFile) != JOptionPane.YES_OPTION) {
                return null;
            } else if (!chosenFile.canWrite()) {
                showCanNotOverwriteMsg(context.getBean().getAppFrame(), chosenFile.getName());

                return null;
            }
        }

        return new FileChoice(chosenFile, chosenFilter);
    }

    private static void showCanNotOverwriteMsg(Frame frame, String fileName) {
        ModalDialog.showMessageDialog(frame, i18n.getString("FileUtils.cantSaveMsg", fileName), i18n.getString("FileUtils.cantSaveTitle"),
            JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Returns the JOptionPane option chosen; the caller treats only YES_OPTION as permission to
     * overwrite.
     */
    private static int confirmFileOverwrite(WhiteboardContext context, File chosenFile) {
        int overwriteConfirmationResult = ModalDialog.showConfirmDialog(context.getBean().getAppFrame(),
                i18n.getString("FileUtils.fileExistsMsg", chosenFile.getName()),
                i18n.getString("FileUtils.fileExistsTitle"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);

        return overwriteConfirmationResult;
    }

    /**
     * A null input gives the platform default directory, a directory is used as is, and a file
     * gives its parent directory.
     */
    private static File selectSaveDirectory(File fileToSave) {
        if (fileToSave == null) {
            return com.dormelio.platform.Platform.getDefaultDir();
        } else if (fileToSave.isDirectory()) {
            return fileToSave;
        } else {
            return new File(fileToSave.getParent());
        }
    }

    /**
     * The save dialog does the writing through the given SaveProcessor and is disposed as soon as
     * processFile returns.
     */
    public static void saveThisFile(WhiteboardContext context, String fileName, SaveProcessor saveProcessor) {
        WBDSaveDialog save = new WBDSaveDialog(context, context.getBean().getAppFrame(),
                i18n.getString("FileUtils.saveDialog"), fileName, true);

        save.processFile(true, saveProcessor);
        save.dispose();
    }

    /**
     * Builds a new model with one screen for each presentation slide that has images. Each screen
     * holds one background containing an image tool per image. Slides whose image array is null
     * are skipped entirely.
     */
    public static WhiteboardModel importPresentation(WhiteboardContext context, PresentationInterface pptI, Dimension screenSize) throws Exception {

        Dimension dim = new Dimension();
        // The limit is on pixel area. For example, 2000 by 2000 is exactly 4,000,000 and passes,
        // while 2001 by 2000 throws.
        if (screenSize.width*screenSize.height > 4000000){
            throw new RuntimeException("Requested Presentation Screen Size exceeeds maximum image size of: 4000000");
        }
        
        WhiteboardModel whiteboardModel = new WhiteboardModel(context);
        whiteboardModel.setTemplate(context);
        int nImportedScreens = pptI.screenCount(pptI.getDesiredSlideType());

        // Screen images are requested with 1-based ids, while slide titles below use the 0-based
        // index screenId - 1.
        for (int screenId = 1; screenId <= nImportedScreens; screenId++) {
            PresentationImage[] images = pptI.getScreenImages(screenId, pptI.getDesiredSlideType());

            if (images != null) {
                ScreenModel screen = new ScreenModel(pptI.getSlideTitle(screenId - 1), context);

                screen.setScreenSize(screenSize);
                screen.setTemplate(context);
                screen.setOriginator();

                // Each screen, background and image tool is registered with the object manager as
                // it is created, before it is attached to its parent.
                context.getObjectManager().setObjectInMap(screen);

                BackgroundTool background = new BackgroundTool(context);
                background.setTemplate(context);
                background.setOriginator();

                context.getObjectManager().setObjectInMap(background);
                whiteboardModel.add(screen);
                screen.add(background);

                //find out the maximal dimensions of the images in this screen to
                //be used as the size of the screen whose size was set to the
                //screenSize value in SizeDialog
                dim.width = 0;
                dim.height = 0;

                for (int i = 0; i < images.length; i++) {
                    Rectangle area = images[i].getArea();
                    if (area.x + area.width > dim.width)
                        dim.width = area.x + area.width;
                    if (area.y + area.height > dim.height)
                        dim.height = area.y + area.height;
                }

                // The screen takes the image extent whenever it differs from the requested size,
                // so the requested size survives only if the images cover exactly that area.
                if (dim.width != screen.getScreenSize().width || dim.height != screen.getScreenSize().height) {
                    screen.setScreenSize(dim);
                }

                // A null image entry is skipped here, and the remaining images keep their imported
                // areas.
                for (int i = 0; i < images.length; i++) {
                    if (images[i] != null) {
                        Rectangle area = images[i].getArea();
                        ImageToolModel imageTool = new ImageToolModel(context, images[i].getImageData(), images[i].getImageName(), area);
                        context.getObjectManager().setObjectInMap(imageTool);
                        imageTool.setOriginator();
                        imageTool.setFrameVisible(false);
                        background.add(imageTool);
                    }
                }
            }
        }

        return (whiteboardModel);
    }

    /**
     * Returns an empty array for null input. Otherwise it keeps, in path order, the peer of each
     * DisplayNode leaf whose screen is non-null and reports canSave.
     */
    public static ScreenModel[] createScreensFromPaths(TreePath[] paths) {
        if (paths == null) {
            return new ScreenModel[0];
        }

        LinkedList screenList = new LinkedList();
        DisplayNode proxy = null;

        for (int i = 0; i < paths.length; i++) {
            if (paths[i].getLastPathComponent() instanceof DisplayNode) {
                proxy = (DisplayNode) paths[i].getLastPathComponent();

                if (proxy != null) {
                    ScreenModel screen = (ScreenModel) proxy.whiteboardPeer();

                    if ((screen != null) && screen.canSave()) {
                        screenList.add(screen);
                    }
                }
            }
        }

        // The array is presized to the list's length, so toArray fills and returns that same typed
        // array.
        ScreenModel[] screens = new ScreenModel[screenList.size()];
        screens = (ScreenModel[]) screenList.toArray(screens);

        return screens;
    }

    /**
     * Wraps a single screen built by createScreen in a new templated model.
     */
    private static WhiteboardModel createWhiteboardModel(WhiteboardContext context, Image[] images, String[] names, String title) {
        WhiteboardModel whiteboardModel = new WhiteboardModel(context);
        whiteboardModel.setTemplate(context);
        whiteboardModel.add(createScreen(context, images, names, title));

        return (whiteboardModel);
    }

    /**
     * Builds a registered screen with a background made from the images. If the background exceeds
     * the screen in either dimension, the screen takes the background's size in both. For example,
     * a 1024 by 500 background on an 800 by 600 screen makes the screen 1024 by 500.
     */
    public static ScreenModel createScreen(WhiteboardContext context, Image[] images, String[] names, String title) {
        ScreenModel screen = new ScreenModel(title, context);

        screen.setTemplate(context);
        screen.setOriginator();

        context.getObjectManager().setObjectInMap(screen);

        BackgroundTool background = createBackground(context, images, names);

        // determine if the screen size needs to be bigger than the default 
        // based on image size of the background capture.
        Dimension dim = new Dimension(background.getIntSize().width, background.getIntSize().height);

        if ((dim.width > screen.getScreenSize().width) || (dim.height > screen.getScreenSize().height)) {
            screen.setScreenSize(dim);
        }

        screen.add(background);

        return (screen);
    }

    /**
     * names is indexed in parallel with images, so names needs at least as many entries as images.
     * Null images are skipped along with their names.
     */
    public static BackgroundTool createBackground(WhiteboardContext context, Image[] images, String[] names) {
        BackgroundTool background = new BackgroundTool(context);
        background.setTemplate(context);
        background.setOriginator();

        context.getObjectManager().setObjectInMap(background);

        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                background.add(createImageTool(context, images[i], names[i]));
            }
        }

        return (background);
    }

    /**
     * The image keeps its natural size at origin 0,0. Image.getWidth(null) and getHeight(null)
     * return -1 while the size is unknown, so the image should already be loaded. The data is
     * stored as PNG and the name gets a .png suffix.
     */
    public static ImageToolModel createImageTool(WhiteboardContext context, Image image, String name) {
        Rectangle area = new Rectangle(0, 0, image.getWidth(null), image.getHeight(null));
        ImageToolModel imageTool = new ImageToolModel(context, ImageUtilities.createPNGImage(image, 9), name + ".png", area);
        context.getObjectManager().setObjectInMap(imageTool);
        imageTool.setOriginator();
        imageTool.setFrameVisible(false);

        return (imageTool);
    }

    /**
     * Reads the file through the WBD load dialog, deletes the screens under the given roots, and
     * pastes the loaded screens into those roots with relationship 1. Any exception leaves the
     * result at LOAD_FAILED.
     */
    public static int loadWhiteboardFile(File preloadFile, ScreenRoot[] roots, WhiteboardContext context) {
        WBDLoadDialog loadWBD = null;
        int sucess = LOAD_FAILED;

        try {
            // WBD load dialog will do actual reading process.
            loadWBD = new WBDLoadDialog(context, context.getBean().getAppFrame(),
                    i18n.getString("FileUtils.loadDialog"),
                    preloadFile, true);

            loadWBD.processFile(true);

            WhiteboardModel modelRead = loadWBD.getModel();
            context.getController().getScreen();

            ActionUtilities.deleteScreens(roots, context);

            //if we're replacing all screens in all roots, we'll have to mark the
            //document as unmodified. Otherwise, for a public replacement, don't
            //mark this document as modified until the user has actually modified
            //some screens
            boolean allRootsReplaced = false;

            // The check runs after the deletion. If a public root exists, it counts as fully
            // replaced when it is now empty; otherwise the private root is checked the same way. A
            // full replacement marks the document unchanged.
            if (context.getDataModel().getPublicScreens() == null) {
                if (context.getDataModel().getPrivateScreens() != null) {
                    allRootsReplaced = context.getDataModel().getPrivateScreens().getScreenCount() == 0;
                }
            } else {
                allRootsReplaced = context.getDataModel().getPublicScreens().getScreenCount() == 0;
            }

            // The loaded model's screens are copied out by index so they can be pasted as an
            // array.
            ScreenModel[] screens = new ScreenModel[modelRead.getScreenCount()];

            for (int i = 0; i < screens.length; i++) {
                screens[i] = (ScreenModel) modelRead.getScreenAt(i);
            }

            ActionUtilities.pasteScreens(roots, context, 1, screens);

            // The suffix test ignores case, so a name ending in .WBP also reports LOAD_WBP.
            if (preloadFile.getName().toLowerCase().endsWith(".wbp")) {
                sucess = LOAD_WBP;
            } else {
                sucess = LOAD_WBD;
            }

            if (allRootsReplaced) {
                ((WhiteboardBean) context.getBean()).setDocumentChanged(false);
            }
        } catch (Exception ex) {
            //exception was handled, do nothing.
        } finally {
            loadWBD.dispose();
        }

        return sucess;
    }

    /**
     * Loads through getLoadModel, passing context.fileToLoad as the default file and the watched
     * screen's size for presentation imports. Returns true once the paste path finishes. Returns
     * false if nothing was loaded, the media cache is full, or the watched screen is detached.
     */
    public static boolean loadWBD(WhiteboardContext context, File defaultFile, boolean queryUser, int insertRelationship, ScreenModel watchingScreen, TreePath[] pathsToProcess) {
        ScreenModel target = null;
        ScreenModel[] fixedScreens = null;
        TreePath[] emptyRoots = null;

        // given the selected paths, then, it becomes useful to define some
        // of the context for these paths here - selected screen target
        // and insertRelationship.
        WhiteboardModel model = getLoadModel(context, context.fileToLoad, queryUser, watchingScreen.getScreenSize().width, watchingScreen.getScreenSize().height);

        if (model != null) {
            // context.fileToLoad has just been updated by getLoadModel, so this tests the name of
            // the file actually loaded.
            boolean proprietary = context.fileToLoad.getName().toLowerCase().endsWith(".wbp");
         
            // When the media cache is full the loaded model is deleted and the overflow is
            // reported. For example, a cache size of 120 against a maximum of 100 reports 20.
            if(context.getMediaCache().isCacheFull() && context.getController()!=null){
                long overSize =  context.getMediaCache().getCacheSize() - context.getMediaCache().getMaxImageCache(); 
                
                model.delete();
                model = null;
                ModalDialog.showMessageDialog(context.getBean().getAppFrame(), i18n.getString("FileUtils.tooBig", new Long(overSize)), i18n.getString("FileUtils.tooBigTitle"),    
                            JOptionPane.ERROR_MESSAGE);
      
                return false;
            }        
            // Relationship 2 is handled as relationship 4 applied to pruned paths, with the old
            // screens deleted after the paste.
            boolean replace = (insertRelationship == 2);
            ScreenModel[] screens = new ScreenModel[model.getChildCount()];
            LinkedList pasteTargets = null;
            // codecsBlocked records whether the finally block still has to unblock the codecs,
            // because the detached-screen branch unblocks them itself before returning.
            context.getDataExporter().blockCodecs();

            boolean codecsBlocked = true;
            boolean allRootsReplaced = false;

            try {
                //if this is a root replacement, we'll handle it as an insertion
                //performed on the current list of roots (i.e. and deleting all
                //current roots) in order to reuse existing paste functionality
                if (replace) {
                    insertRelationship = 4;
                    pathsToProcess = ActionUtilities.pruneRootChildren(pathsToProcess);
                }

                // We don't want to do screen removals when replacing a ScreenRoot with no children
                
                //loop through paths and get an array from all root references
                //because if the same root has multiple tree paths, the screen
                //gets replaced twice and bad things happen.
                LinkedList emptyRootList = new LinkedList();
                LinkedList nonEmptyRootList = new LinkedList();
                // Paths ending in a root with no screens are kept apart and later pasted with
                // relationship 8. This way an empty root is filled rather than having nothing to
                // replace.
                for(int i=0;i<pathsToProcess.length;i++)
                {
                    if (pathsToProcess[i].getLastPathComponent() instanceof DisplayNode) {
                        WBNode node = ((DisplayNode) pathsToProcess[i].getLastPathComponent()).whiteboardPeer();
                        if(node instanceof ScreenRoot && node.getScreenCount() == 0)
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
                emptyRootScreens = (ScreenModel[]) emptyRootList.toArray(emptyRootScreens);
                ScreenModel[] nonEmptyRootScreens = new ScreenModel[nonEmptyRootList.size()];
                nonEmptyRootScreens = (ScreenModel[]) nonEmptyRootList.toArray(nonEmptyRootScreens);

                // With relationship 8 the non-empty targets are used as they are.
                if(insertRelationship == 8)
                {
                    //we always want to replace empty ScreenRoots when
                    //pasting to the root
                    fixedScreens = nonEmptyRootScreens;
                }
                else if (replace) {
                    fixedScreens = ActionUtilities.removeScreenRoots(nonEmptyRootScreens, replace, context);
                    allRootsReplaced = willReplaceAll(fixedScreens, context);
                } 
                else
                {
                    fixedScreens = nonEmptyRootScreens;
                    // For any other relationship, a root target is swapped for its last screen
                    // under relationship 1 or its first screen under relationship 4.
                    for(int i=0;i<fixedScreens.length;i++)
                    {
                        if (fixedScreens[i] instanceof ScreenRoot) {
                            switch (insertRelationship) {
                                case 1:
                                    fixedScreens[i] = fixedScreens[i].getLastScreen();

                                    break;

                                case 4:
                                    fixedScreens[i] = fixedScreens[i].getFirstScreen();

                                    break;

                                case 2:
                                    //included for the sake of completeness, but
                                    //this option has been handled elsewhere
                                    break;
                            }
                        }
                    }
                }


                for (int j = 0; j < model.getChildCount(); j++) {
                    screens[j] = (ScreenModel) model.getChildAt(j);
                }

                // The watched screen must still be attached to a parent. If it is not, the codecs
                // are unblocked and an error is shown, while the finally block still deletes the
                // loaded model.
                if ((watchingScreen == null) || (watchingScreen.getParent() == null)) {
                    context.getDataExporter().unblockCodecs();

                    codecsBlocked = false;

                    ModalDialog.showMessageDialog(context.getBean().getAppFrame(), i18n.getString("FileUtils.cannotReplace",
                    watchingScreen.getScreenName()), i18n.getString("FileUtils.cannotReplaceTitle"), JOptionPane.ERROR_MESSAGE);

                    return false;
                }

                // The empty-root paste runs only if the main paste returned a target list, and its
                // targets are appended to that list.
                pasteTargets = ActionUtilities.pasteScreens(fixedScreens, context, insertRelationship, screens);
                if(pasteTargets != null) {
                    pasteTargets.addAll(ActionUtilities.pasteScreens(emptyRootScreens, context, 8, screens));
                }

                // When the watched screen is among the replaced screens, the view moves to the
                // first pasted target in the same root. The replaced screens are deleted only
                // after that.
                if (replace && (fixedScreens != null) && (fixedScreens.length > 0) && (pasteTargets != null) &&
                    !pasteTargets.isEmpty()) {
                    if (watchingScreen != null) {
                        Long uid = watchingScreen.getObjectID();

                        if (ActionUtilities.isUIDInScreens(uid, fixedScreens) != null) {
                            for (Iterator iter = pasteTargets.iterator();
                                iter.hasNext();) {
                                target = (ScreenModel) iter.next();

                                if (watchingScreen.getRoot() == target.getRoot()) {
                                    context.getController().gotoUIScreen(target.getObjectID(), false);

                                    break;
                                }
                            }
                        }
                    }

                    DisplayUtilities.deleteScreens(fixedScreens, context);
                }

                ((WhiteboardBean) context.getBean()).setDocumentChanged(!allRootsReplaced);
            } finally {
                // The loaded model is deleted on every exit from the try block, including the
                // early return.
                if (codecsBlocked) {
                    context.getDataExporter().unblockCodecs();
                }

                model.delete();
            }
            // The proprietary-content property is set only when a controller exists and the loaded
            // file ends in .wbp.
            if(context.getController()!=null &&  proprietary ){
                context.getClientList().setProperty("whitebordProprietaryContent", true);
            }
            return true;
        }

        return false;
    }

    /**
     * Strips the last extension only when some filter in the set accepts the file. The check on
     * lastDotIndex - 1 keeps names with no dot (index -1) or a leading dot (index 0) unchanged.
     * For example, notes.wbd becomes notes and .wbd stays .wbd.
     */
    public static final File removeKnownExtension(File file, AbstractWBFileFilter[] filterSet) {
        if (FileUtils.findFilterMatch(file, filterSet) == null) {
            return file;
        }
        
        String s           = file.getName();
        int    lastDotIndex = s.lastIndexOf('.');

        if ((lastDotIndex - 1) < 0) {
            return file;
        }
        
        return new File(file.getParent(), s.substring(0, lastDotIndex));
    }

    /**
     * Returns the first accepting filter in array order, or null for a null file or when none
     * accepts. filterSet itself must be non-null.
     */
    public static AbstractWBFileFilter findFilterMatch(File fileToMatch, AbstractWBFileFilter[] filterSet) {
        if (fileToMatch != null) {
            for (int i = 0; i < filterSet.length; i++) {
                if (filterSet[i].accept(fileToMatch)) {
                    return filterSet[i];
                }
            }
        }

        return null;
    }

    /**
     * Counts the direct children of a root separately for private and public screens. An affected
     * group yields true when its root's screen count equals that number. For example, a
     * public root with 3 screens gives true for 3 such children and false for 2.
     */
    private static boolean willReplaceAll(ScreenModel[] screens, WhiteboardContext context) {
        boolean		       allRootsReplaced	= false;

        //did we replace all screens in all roots?
        boolean publicScreensAffected = false;
        boolean privateScreensAffected = false;
        int publicRootChildren = 0;
        int privateRootChildren = 0;
        
        for(int i=0;i<screens.length;i++){
            if(screens[i].isPrivate() ){
            
                privateScreensAffected |= true;
                if(screens[i].getScreenParent() instanceof ScreenRoot){
                    privateRootChildren++;
                }
            }
            else{
                publicScreensAffected |= true;
                if(screens[i].getScreenParent() instanceof ScreenRoot){
                    publicRootChildren++;
                }
            }
        }
   
        // A missing root skips its group. Either group matching is enough, so a fully replaced
        // private root returns true even if the public root is only partly replaced.
        if (publicScreensAffected && (context.getDataModel().getPublicScreens() != null)) {
            allRootsReplaced |= (context.getDataModel().getPublicScreens().getScreenCount() == publicRootChildren);
        }
        if (privateScreensAffected  && (context.getDataModel().getPrivateScreens() != null)) {
            allRootsReplaced |= (context.getDataModel().getPrivateScreens().getScreenCount() == privateRootChildren);
        }
        return allRootsReplaced;
    }

    /**
     * Prefers the filter that accepts the file, then the first WBD or WBP filter in array order. A
     * null result leaves the chooser's own default filter selected.
     */
    private static AbstractWBFileFilter selectFilter(File fileToMatch, AbstractWBFileFilter[] filterSet) {
        AbstractWBFileFilter filter = findFilterMatch(fileToMatch, filterSet);

        if (filter != null) {
            return filter;
        } else {
            for (int i = 0; i < filterSet.length; i++) {
                if ((filterSet[i] instanceof WhiteboardWBDFileFilter) ||
                    (filterSet[i] instanceof WhiteboardWBPFileFilter)) {
                    return filterSet[i];
                }
            }
        }

        return null;
    }
}
