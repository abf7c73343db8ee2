package com.dormelio.gui.component;

import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.CFileChooser;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.StringUtils;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.LogSupport;

import java.io.File;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * Extension of {@link CFileChooser} that is better suited for file save dialogs
 * than the file chooser from which it is derived. This implementation adds a
 * number of features:
 *
 * <ul>
 * <li>validates that the user specified a file rather than a directory;</li>
 * <li>optionally queries for the user's permission to overwrite an existing
 * file;</li>
 * <li>checks that there is write permission for the specified file; and
 * optionally applies a specific (or default) file name extension if none was
 * specified;</li>
 * <li>supports the concept of a "default" extension, which is applied when an
 * extension cannot be determined based on the currently selected file name
 * filter (see {@link javax.swing.filechooser.FileFilter}) or in all cases if
 * the file chooser is not using any file name filter;</li>
 * </ul>
 *
 */
public class FileSaveDialog extends CFileChooser {

  // On this platform canWrite() is not reliable for directories, so the
  // parent directory write check in approveSelectedFile() is skipped.
  private static final boolean DIR_CANWRITE_BUG =
    (Platform.getPlatform() == Platform.PLATFORM_WINDOWS);

  // Internationalization support
  protected I18n i18n = I18n.create(this);

  /**
   * Type used to set the file overwrite mode for the dialog result (i.e.
   * already existing files).
   */
  public enum OverwriteMode {
    /**
     * Overwriting of existing files is permitted.
     */
    PERMIT_OVERWRITE,

    /**
     * Overwriting of existing files must be confirmed by the user.
     */
    QUERY_ON_OVERWRITE,

    /**
     * Overwriting of existing files is not permitted.
     */
    FORBID_OVERWRITE
  }

  /**
   * New dialogs ask the user before overwriting an existing file unless another mode is set.
   */
  private OverwriteMode overwriteMode = OverwriteMode.QUERY_ON_OVERWRITE;
  private String defaultSuffix = null;
  private HashMap<FileFilter, String> filterSuffixMap = null;
  private boolean silentlyApplyExtension = false;

  /**
   * Constructs a <code>FileSaveDialog</code> pointing to the user's
   * default directory. <i>This should not be used if your file chooser is
   * within an applet as you will not be allowed to read any of the user's
   * file system.</i>
   */
  public FileSaveDialog() {
    super();
    // Every constructor sets SAVE_DIALOG, so each instance acts as a save chooser whichever
    // superclass constructor ran.
    super.setDialogType(SAVE_DIALOG);
  }

  /**
   * Constructs a <code>FileSaveDialog</code> using the given <code>File</code>
   * as the path. Passing in a <code>null</code> string causes the file
   * chooser to point to the user's default directory.  This default depends
   * on the operating system. It is typically the user's home directory,
   * for example: "<code>/home/jSmith</code>".
   *
   * @param  currentDirectory a <code>File</code> object specifying the path
   *          to a file or directory
   */
  public FileSaveDialog(File currentDirectory) {
    super(currentDirectory);
    super.setDialogType(SAVE_DIALOG);
  }

  /**
   * Constructs a <code>FileSaveDialog</code> using the given
   * <code>File</code> as the path. Passing in a <code>null</code> string
   * causes the file chooser to point to the user's default directory.
   * This default depends on the operating system. It is
   * typically the user's home directory, for example:
   * "<code>/home/jSmith</code>".
   *
   * @param  currentDirectoryPath  a <code>String</code> specifying
   *                 a file path
   */
  public FileSaveDialog(String currentDirectoryPath) {
    super(currentDirectoryPath);
    super.setDialogType(SAVE_DIALOG);
  }

  /**
   * Constructs a <code>FileSaveDialog</code> using the given
   * <code>FileSystemView</code>.
   */
  public FileSaveDialog(FileSystemView fsv) {
    super(fsv);
    super.setDialogType(SAVE_DIALOG);
  }

  /**
   * Constructs a <code>FileSaveDialog</code> using the given
   * <code>File</code> as the path and a <code>FileSystemView</code>.
   */
  public FileSaveDialog(File currentDirectory, FileSystemView fsv) {
    super(currentDirectory, fsv);
    super.setDialogType(SAVE_DIALOG);
  }

  /**
   * Constructs a <code>FileSaveDialog</code> using the given
   * <code>File</code> as the path and a <code>FileSystemView</code>.
   */
  public FileSaveDialog(String currentDirectoryPath, FileSystemView fsv) {
    super(currentDirectoryPath, fsv);
    super.setDialogType(SAVE_DIALOG);
  }

  /**
   * Sets the default name extension to be applied to selected files when no
   * required extension is defined for the current file filter.
   * A <code>null</code> value (the default) disables the applying of default
   * extensions. Leading period ("<code>.</code>") characters are ignored.
   *
   * @param  suffix (potentially <code>null</code>) extension string
   */
  public void setDefaultRequiredSuffix (String suffix) {
    // Stored without leading periods, so "..pdf" and "pdf" both keep "pdf"; approveSelection adds
    // its own "." when building messages.
    this.defaultSuffix = StringUtils.ltrim(suffix, ".");
  }

  /**
   * Returns the default name extension to be applied to selected files when
   * no required extension is defined for the current file filter.
   * <code>null</code> is returned if no default extension has been set.
   *
   * @return potentially <code>null</code> extension string
   */
  public String getDefaultRequiredSuffix () {
    return (this.defaultSuffix);
  }

  /**
   * Sets the required name extension for files selected while the indicated
   * file filter is active. Setting the <code>requiredSuffix</code> to
   * <code>null</code> makes the default extension apply for that filter.
   * Leading period ("<code>.</code>") characters are ignored.
   *
   * @param  fileFilter target file filter to which required extension applies
   * @param  requiredSuffix (potentially <code>null</code>) extension string
   */
  public void setRequiredSuffix(FileFilter fileFilter, String requiredSuffix) {
    // The map is created on first use; until then getRequiredSuffix uses only the default suffix.
    if (filterSuffixMap == null) {
      filterSuffixMap = new HashMap<FileFilter, String>();
    }
    // Keys are filter instances as the HashMap matches them. A null suffix stored here makes that
    // filter fall back to the default suffix.
    filterSuffixMap.put(fileFilter, StringUtils.ltrim(requiredSuffix, "."));
  }

  /**
   * Returns the required name extension for the currently selected file
   * filter. If no required extension is defined for the current filter, then
   * the default extension is returned (which itself may be <code>null</code>).
   *
   * @return potentially <code>null</code> extension string
   */
  public String getRequiredSuffix() {
    String result;
    if (filterSuffixMap == null) {
      result = defaultSuffix;
    } else {
      // The lookup uses whichever filter is active now, so changing the filter changes the
      // required suffix. No entry and a null entry both fall back to the default.
      result = filterSuffixMap.get(getFileFilter());
      if (result == null) {
        result = defaultSuffix;
      }
    }
    return (result);
  }

  /**
   * Sets the user overwrite permission query mode.
   *
   * @param  overwriteMode overwrite mode setting
   */
  public void setOverwriteMode(OverwriteMode overwriteMode) {
    this.overwriteMode = overwriteMode;
  }

  /**
   * Returns the user overwrite permission query mode.
   *
   * @return overwrite mode setting
   */
  public OverwriteMode getOverwriteMode() {
    return (overwriteMode);
  }

  /**
   * Sets whether the file chooser should silently apply the required
   * extension to a selected file name that lacks it, instead of asking the
   * user first.
   *
   * @param silentlyApplyExtension <code>true</code> if the required
   * extension should be applied without asking, <code>false</code> if the
   * user should be queried before applying it
   */
  public void applyExtensionSilently(boolean silentlyApplyExtension) {
    this.silentlyApplyExtension = silentlyApplyExtension;
  }

  /**
   * Applies the required extension to the selected file (asking the user
   * unless extensions are applied silently), validates the result with
   * {@link #approveSelectedFile(File)} and, if it is accepted, calls
   * <code>super.approveSelection()</code>. Otherwise the file chooser
   * remains "open".
   */
  @Override
  public void approveSelection() {
    File lastSelected = getSelectedFile();
    // With no file chosen, an error is shown and the chooser stays open.
    if (lastSelected == null) {
      String message = i18n.getString(
        StringsProperties.FILESAVEDIALOG_NOFILEMSG);
      String title = i18n.getString(
        StringsProperties.FILESAVEDIALOG_INVALIDFILETITLE);
      ModalDialog.showMessageDialog(this, message, title,
                                    JOptionPane.ERROR_MESSAGE);
    } else {
      String requiredSuffix = getRequiredSuffix();
      if (requiredSuffix != null) {
        String lastSuffix = FileSysUtils.getExtension(lastSelected);
        // Case is ignored, so "Report.PDF" satisfies "pdf". A name with no extension gives a null
        // lastSuffix, which never equals the required suffix, so it always enters this branch.
        if (!requiredSuffix.equalsIgnoreCase(lastSuffix)) {
          // Built before the silent or query branch so its name can appear in the prompts. It is
          // used as is unless extensions are applied silently and the name already has a different
          // extension.
          File fixSelected = FileSysUtils.setExtensionDefault(lastSelected,
                                                              requiredSuffix);
          if (silentlyApplyExtension) {
            if (lastSuffix != null) {
              String newFile = FileSysUtils.replaceExtension(
                lastSelected.getName(), requiredSuffix);
              // Keeps the selected file's directory. A null parent makes this File hold just the
              // new name.
              fixSelected = new File(lastSelected.getParent(), newFile);
            }
          } else {
            if (lastSuffix == null) {
              String message = i18n.getString(
                StringsProperties.FILESAVEDIALOG_NOSUFFIXMSG,
                lastSelected.getName(), "." + requiredSuffix,
                fixSelected.getName());
              String title = i18n.getString(
                StringsProperties.FILESAVEDIALOG_INVALIDFILETITLE);
              int n = ModalDialog.showConfirmDialog(
                this, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
              // Declining leaves the chooser open with the typed name unchanged.
              if (n != JOptionPane.YES_OPTION) return;
            } else {
              String message = i18n.getString(
                StringsProperties.FILESAVEDIALOG_BADSUFFIXMSG,
                lastSelected.getName(),
                "." + lastSuffix, "." + requiredSuffix, fixSelected.getName());
              String title = i18n.getString(
                StringsProperties.FILESAVEDIALOG_INVALIDFILETITLE);
              int n = ModalDialog.showConfirmDialog(
                this, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
              if (n != JOptionPane.YES_OPTION) return;
            }
          }
          // The chooser shows the corrected name, and all later checks and the final approval use
          // it.
          setSelectedFile(fixSelected);
          lastSelected = fixSelected;
        }
      }
      // A rejected file clears the selection and keeps the chooser open. super.approveSelection()
      // runs only after every check passes.
      if (!approveSelectedFile(lastSelected)) {
        setSelectedFile(null);
        return;
      }
      super.approveSelection();
    }
  }

  /**
   * Called by {@link #approveSelection()} to determine if the selected file
   * should be accepted. A return value of <code>false</code> should be
   * accompanied by some mechanism informing the user why their file selection
   * was not accepted.
   *
   * @param file target file selected by the user
   *
   * @return <code>true</code> if the selection should be approved
   */
  protected boolean approveSelectedFile(File file) {
    // For an existing file the order is: overwrite rule first, then the file or directory type
    // against the selection mode, then write permission. PERMIT_OVERWRITE goes straight to the
    // later checks without asking.
    if (file.exists()) {
      if (overwriteMode == OverwriteMode.FORBID_OVERWRITE) {
        String message = i18n.getString(
          StringsProperties.FILESAVEDIALOG_FILEEXISTSMSG, file.getName());
        String title = i18n.getString(
          StringsProperties.FILESAVEDIALOG_FILEEXISTSTITLE);
        ModalDialog.showMessageDialog(this, message, title,
                                      JOptionPane.ERROR_MESSAGE);
        return (false);
      } else if (overwriteMode == OverwriteMode.QUERY_ON_OVERWRITE) {
        String message = i18n.getString(
          StringsProperties.FILESAVEDIALOG_FILEEXISTSOVERWRITEMSG, 
          file.getName());
        String title = i18n.getString(
          StringsProperties.FILESAVEDIALOG_FILEEXISTSTITLE);
        int n = ModalDialog.showConfirmDialog(this, message, title,
                                              JOptionPane.YES_NO_OPTION,
                                              JOptionPane.WARNING_MESSAGE);
        if (n != JOptionPane.YES_OPTION)
          return (false);
      }
      // An existing directory is refused only in FILES_ONLY mode. Other modes accept it, and its
      // write permission is checked next.
      if (file.isDirectory()) {
        int mode = getFileSelectionMode();
        if (mode == FILES_ONLY) {
          String message = i18n.getString(
            StringsProperties.FILESAVEDIALOG_SELECTEDDIRMSG, file.getName());
          String title = i18n.getString(
            StringsProperties.FILESAVEDIALOG_INVALIDFILETITLE);
          ModalDialog.showMessageDialog(this, message, title,
                                        JOptionPane.ERROR_MESSAGE);
          return (false);
        }
      } else if (file.isFile()) {
        // must be a file
        int mode = getFileSelectionMode();
        if (mode == DIRECTORIES_ONLY) {
          String message = i18n.getString(
            StringsProperties.FILESAVEDIALOG_SELECTEDNONDIRMSG, 
            file.getName());
          String title = i18n.getString(
            StringsProperties.FILESAVEDIALOG_INVALIDFILETITLE);
          ModalDialog.showMessageDialog(this, message, title,
                                        JOptionPane.ERROR_MESSAGE);
          return (false);
        }
      }
      // Reached only after the user has allowed the overwrite.
      if (!file.canWrite()) {
        String message = i18n.getString(
          StringsProperties.FILESAVEDIALOG_FILENOTWRITABLEMSG, file.getName());
        String title = i18n.getString(
          StringsProperties.FILESAVEDIALOG_INVALIDFILETITLE);
        ModalDialog.showMessageDialog(this, message, title,
                                      JOptionPane.ERROR_MESSAGE);
        return (false);
      }
    } else {
      // For a file that does not exist yet, only its parent directory is checked. A bare name with
      // no parent skips these checks and is accepted.
      File parentDir = file.getParentFile();
      if (parentDir != null) {
        if (!parentDir.exists()) {
          String message = i18n.getString(
            StringsProperties.FILESAVEDIALOG_NOPARENTDIRMSG,
            parentDir.getPath());
          String title = i18n.getString(
            StringsProperties.FILESAVEDIALOG_INVALIDFILETITLE);
          // The user may create the missing directories. Declining rejects the selection.
          int n = ModalDialog.showConfirmDialog(this, message, title,
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.WARNING_MESSAGE);
          if (n != JOptionPane.YES_OPTION)
            return (false);
          boolean result = false;
          try {
            result = parentDir.mkdirs();
          } catch (Throwable ex) {
            result = false;
            LogSupport.message(this, "approveSelectedFile",
                               "Error creating directory "
                               + parentDir + ": " + ex);
          }
          // Both must hold: mkdirs() reported success and the path is now a directory. The message
          // and title variables from above are reused.
          if (!result || !parentDir.isDirectory()) {
            message = i18n.getString(
              StringsProperties.FILESAVEDIALOG_DIRCREATEFAILEDMSG,
              parentDir.getPath());
            title = i18n.getString(
              StringsProperties.FILESAVEDIALOG_DIRCREATEFAILEDTITLE);
            ModalDialog.showMessageDialog(this, message, title,
                                          JOptionPane.ERROR_MESSAGE);
            return (false);
          }
        } else if (!parentDir.isDirectory()) {
          String message = i18n.getString(
            StringsProperties.FILESAVEDIALOG_PARENTNOTDIRMSG, 
            parentDir.getPath());
          String title = i18n.getString(
            StringsProperties.FILESAVEDIALOG_INVALIDFILETITLE);
          ModalDialog.showMessageDialog(this, message, title,
                                        JOptionPane.ERROR_MESSAGE);
          return (false);
        }

        // A parent that is not writable only triggers a warning, and the user may go on anyway.
        // The check is skipped entirely when DIR_CANWRITE_BUG is set.
        if (!DIR_CANWRITE_BUG && !parentDir.canWrite()) {
          String message = i18n.getString(
            StringsProperties.FILESAVEDIALOG_PARENTNOTWRITABLEMSG, 
            parentDir.getPath());
          String title = i18n.getString(
            StringsProperties.FILESAVEDIALOG_PARENTNOTWRITABLETITLE);
          int n = ModalDialog.showConfirmDialog(this, message, title,
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.WARNING_MESSAGE);
          if (n != JOptionPane.YES_OPTION)
            return (false);
        }
      }
    }
    return (true);
  }

}
