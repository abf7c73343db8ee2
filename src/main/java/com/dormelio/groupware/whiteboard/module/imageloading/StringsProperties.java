/*
 * Gives each piece of user-interface text in the image-loading module a constant that holds the
 * key of its entry in a resource properties file. The texts cover screen capture, image preview,
 * the file filter, the image input dialog, the area-selection frame, the palette dialogs and
 * panes, palette entries and a property table model. Each constant passes its key string to the
 * constructor, which stores it in a private field. propName() returns that stored key, or the
 * constant's own name() if no key was stored. Implementing PropertiesEnum lets code written
 * against that interface ask any of these constants for its key.
 */
package com.dormelio.groupware.whiteboard.module.imageloading;

import com.dormelio.util.PropertiesEnum;

/**
 * <p>Description: This is an enumerated list of strings. Each element names the
 * resource properties file entry that holds its text.</p>
 */
public enum StringsProperties
   implements PropertiesEnum
   {
   /**
    * Constants here are named by upper-casing the key and turning each dot into an underscore. For
    * example, IMAGEPREVIEW_TEXTSIZE carries "ImagePreview.textSize". Keeping to that pattern makes
    * it easy to find the constant for a key in the properties file.
    */
   IMAGEPREVIEW_TEXTSIZE("ImagePreview.textSize"),
   IMAGEPREVIEW_TEXTSTYLE("ImagePreview.textStyle"),
   /**
    * The keys ending in ButtonIcon are separate from the ButtonToolTip keys declared further down
    * for the same buttons. An icon and its tooltip therefore come from two different entries, and
    * changing one does not affect the other.
    */
   PALETTEEDITDIALOG_NEWBUTTONICON("PaletteEditDialog.newButtonIcon"),
   PALETTEEDITDIALOG_LOADBUTTONICON("PaletteEditDialog.loadButtonIcon"),
   PALETTEEDITDIALOG_REMOVEBUTTONICON("PaletteEditDialog.removeButtonIcon"),
   PALETTEEDITDIALOG_EDITBUTTONICON("PaletteEditDialog.editButtonIcon"),
   /**
    * The builder dialog declares its own icon keys rather than reusing the PaletteEditDialog ones.
    * The New and Load buttons of the two dialogs can therefore get different entries even though
    * their key suffixes match.
    */
   PALETTEBUILDERDIALOG_NEWBUTTONICON("PaletteBuilderDialog.newButtonIcon"),
   PALETTEBUILDERDIALOG_LOADBUTTONICON("PaletteBuilderDialog.loadButtonIcon"),
   PALETTEBUILDERDIALOG_ADDBUTTONICON("PaletteBuilderDialog.addButtonIcon"),
   PALETTEBUILDERDIALOG_SAVEBUTTONICON("PaletteBuilderDialog.saveButtonIcon"),
   PALETTEBUILDERDIALOG_SAVEASBUTTONICON("PaletteBuilderDialog.saveAsButtonIcon"),
   PALETTEBUILDERDIALOG_DELETEBUTTONICON("PaletteBuilderDialog.deleteButtonIcon"),
   /**
    * These four keys name single entries per button, with no Text or Icon suffix. Their tooltip
    * keys are the separate Tip entries declared near PALETTEBUILDERPANE_UPTIP.
    */
   PALETTEBUILDERPANE_ADDBUTTON("PaletteBuilderPane.addButton"),
   PALETTEBUILDERPANE_UPBUTTON("PaletteBuilderPane.upButton"),
   PALETTEBUILDERPANE_DOWNBUTTON("PaletteBuilderPane.downButton"),
   PALETTEBUILDERPANE_REMOVEBUTTON("PaletteBuilderPane.removeButton"),
   /**
    * Keys for this panel mostly end in a segment that tells what the entry fills: Title, Text or
    * ToolTipText. A checkbox or button with both a label and a tooltip needs two constants, as the
    * HIDEAPPLICATIONCHECKBOX pair shows.
    */
   IMAGECAPTUREPANEL_SELECTTYPETITLE_TITLE("ImageCapturePanel.selectTypeTitle.Title"),
   IMAGECAPTUREPANEL_CAPTURE("ImageCapturePanel.Capture"),
   IMAGECAPTUREPANEL_HIDEAPPLICATIONCHECKBOX_TOOLTIPTEXT("ImageCapturePanel.hideApplicationCheckbox.ToolTipText"),
   IMAGECAPTUREPANEL_HIGHQUALITYBUTTON_TEXT("ImageCapturePanel.highQualityButton.Text"),
   IMAGECAPTUREPANEL_PNGDEFAULTCOMPRESSION_TEXT("ImageCapturePanel.pngDefaultCompression.Text"),
   IMAGECAPTUREPANEL_HIDEAPPLICATIONCHECKBOX_TEXT("ImageCapturePanel.hideApplicationCheckbox.Text"),
   IMAGECAPTUREPANEL_SNAPIMAGE_TEXT("ImageCapturePanel.snapImage.Text"),
   IMAGECAPTUREPANEL_CAPTURECANCEL_TEXT("ImageCapturePanel.captureCancel.Text"),
   IMAGECAPTUREPANEL_SELECTEDAREABUTTON_TEXT("ImageCapturePanel.selectedAreaButton.Text"),
   IMAGECAPTUREPANEL_PNGFASTCOMPRESSION_TEXT("ImageCapturePanel.pngFastCompression.Text"),
   IMAGECAPTUREPANEL_MEDIUMQUALITYBUTTON_TEXT("ImageCapturePanel.mediumQualityButton.Text"),
   IMAGECAPTUREPANEL_PNGNOCOMPRESSION_TEXT("ImageCapturePanel.pngNoCompression.Text"),
   IMAGECAPTUREPANEL_LOWQUALITYBUTTON_TEXT("ImageCapturePanel.lowQualityButton.Text"),
   IMAGECAPTUREPANEL_ENCODEASPNG_TEXT("ImageCapturePanel.encodeAsPNG.Text"),
   IMAGECAPTUREPANEL_SNAPIMAGE_TOOLTIPTEXT("ImageCapturePanel.snapImage.ToolTipText"),
   IMAGECAPTUREPANEL_PNGMAXCOMPRESSION_TEXT("ImageCapturePanel.pngMaxCompression.Text"),
   IMAGECAPTUREPANEL_AREATITLE_TITLE("ImageCapturePanel.areaTitle.Title"),
   IMAGECAPTUREPANEL_ENCODEASJPEG_TEXT("ImageCapturePanel.encodeAsJPEG.Text"),
   IMAGECAPTUREPANEL_ENTIREBUTTON_TEXT("ImageCapturePanel.entireButton.Text"),
   IMAGECAPTUREPANEL_ENTIREDELAYEDBUTTON_TEXT("ImageCapturePanel.entireDelayedButton.Text"),
   IMAGECAPTUREPANEL_JPEGENCODESETTINGS_TITLE("ImageCapturePanel.jpegEncodeSettings.Title"),
   IMAGECAPTUREPANEL_PNGPANELTITLE_TITLE("ImageCapturePanel.pngPanelTitle.Title"),
   IMAGECAPTUREPANEL_SCALEUPTOFIT_TOOLTIPTEXT("ImageCapturePanel.scaleUpToFit.ToolTipText"),
   IMAGECAPTUREPANEL_SCALEUPTOFIT_TEXT("ImageCapturePanel.scaleUpToFit.Text"),
   IMAGECAPTUREPANEL_SCALEDOWNTOFIT_TOOLTIPTEXT("ImageCapturePanel.scaleDownToFit.ToolTipText"),
   IMAGECAPTUREPANEL_SCALEDOWNTOFIT_TEXT("ImageCapturePanel.scaleDownToFit.Text"),
   /**
    * The three EncodeProgress keys after the Title share one prefix and differ only in the last
    * segment. Each is its own constant, so adding another step means adding a new constant with a
    * new properties entry.
    */
   IMAGECAPTUREPANEL_ENCODEPROGRESS_TITLE("ImageCapturePanel.EncodeProgress.Title"),
   IMAGECAPTUREPANEL_ENCODEPROGRESS_IMAGING("ImageCapturePanel.EncodeProgress.Imaging"),
   IMAGECAPTUREPANEL_ENCODEPROGRESS_SCALING("ImageCapturePanel.EncodeProgress.Scaling"),
   IMAGECAPTUREPANEL_ENCODEPROGRESS_ENCODING("ImageCapturePanel.EncodeProgress.Encoding"),
   /**
    * The ErrorTitle and MemoryErrorMsg pair here has the same key suffixes as the SelectFrame pair
    * below. The full keys differ in their prefix, so the two need separate entries in the
    * properties file.
    */
   IMAGECAPTUREPANEL_ERRORTITLE("ImageCapturePanel.ErrorTitle"),
   IMAGECAPTUREPANEL_MEMORYERRORMSG("ImageCapturePanel.MemoryErrorMsg"),
   IMAGECAPTUREPANEL_DELAYTITLE("ImageCapturePanel.DelayTitle"),
   IMAGECAPTUREPANEL_DELAYCOUNTDOWN("ImageCapturePanel.DelayCountdown"),
   IMAGECAPTUREPANEL_CANCELCOUNTDOWNBUTTON("ImageCapturePanel.CancelCountdownButton"),
   /**
    * The first segment of every key is the component name, followed by a dot. Keys such as
    * "ImageFileFilter.description" and "PaletteEditDialog.filterDescription" therefore stay
    * distinct even when their last parts look alike.
    */
   IMAGEFILEFILTER_DESCRIPTION("ImageFileFilter.description"),
   IMAGEFILEFILTER_ORDERINGTITLE("ImageFileFilter.orderingTitle"),
   IMAGEFILEFILTER_SELECTEDORDER("ImageFileFilter.selectedOrder"),
   IMAGEFILEFILTER_ALPHAORDER("ImageFileFilter.alphaOrder"),
   IMAGEFILEFILTER_NUMERICORDER("ImageFileFilter.numericOrder"),
   /**
    * Several entries here come in pairs, a label key and the same key with Tip appended, as in
    * blankImage and blankImageTip. Each half resolves independently through propName().
    */
   IMAGEINPUTDIALOG_BLANKIMAGE("ImageInputDialog.blankImage"),
   IMAGEINPUTDIALOG_BLANKIMAGETIP("ImageInputDialog.blankImageTip"),
   IMAGEINPUTDIALOG_CANCELPALETTE("ImageInputDialog.cancelPalette"),
   IMAGEINPUTDIALOG_CANCELPALETTETIP("ImageInputDialog.cancelPaletteTip"),
   IMAGEINPUTDIALOG_OKPALETTE("ImageInputDialog.okPalette"),
   IMAGEINPUTDIALOG_OKPALETTETIP("ImageInputDialog.okPaletteTip"),
   IMAGEINPUTDIALOG_CHOOSERDIALOGTITLE("ImageInputDialog.chooserDialogTitle"),
   IMAGEINPUTDIALOG_IMAGE_FILE_SELECTION("ImageInputDialog.Image_File_Selection"),
   IMAGEINPUTDIALOG_IMAGE_PALLETTE("ImageInputDialog.Image_Pallette"),
   IMAGEINPUTDIALOG_SCREEN_IMAGE_CAPTURE("ImageInputDialog.Screen_Image_Capture"),
   IMAGEINPUTDIALOG_UNABLETOLOADTITLE("ImageInputDialog.unableToLoadTitle"),
   IMAGEINPUTDIALOG_UNABLETOLOADIMAGE("ImageInputDialog.unableToLoadImage"),
   IMAGEINPUTDIALOG_QUERYSIZE("ImageInputDialog.querySize"),
   IMAGEINPUTDIALOG_QUERYSIZETITLE("ImageInputDialog.querySizeTitle"),
   IMAGEINPUTDIALOG_NOFILE("ImageInputDialog.noFile"),
   IMAGEINPUTDIALOG_NOFILETITLE("ImageInputDialog.noFileTitle"),
   /**
    * These preview message keys sit apart from the IMAGEPREVIEW_TEXTSIZE and
    * IMAGEPREVIEW_TEXTSTYLE constants at the top. Declaration order has no effect on which key a
    * constant returns.
    */
   IMAGEPREVIEW_BIGMESSAGE("ImagePreview.bigMessage"),
   IMAGEPREVIEW_ERRORMESSAGE("ImagePreview.errorMessage"),
   IMAGEPREVIEW_IOERRORMESSAGE("ImagePreview.ioErrorMessage"),
   IMAGEPREVIEW_NOPREVIEWMESSAGE("ImagePreview.noPreviewMessage"),
   IMAGEPREVIEW_PREPAREMESSAGE("ImagePreview.prepareMessage"),
   IMAGEPREVIEW_INTERRUPTEDMESSAGE("ImagePreview.interruptedMessage"),
   IMAGEPREVIEW_SIZEANNOTATION("ImagePreview.sizeAnnotation"),
   /**
    * Keys for this frame use capitalised last segments such as Select_Area and Cancel. The key
    * text is returned exactly as written, so the properties file must spell and capitalise it the
    * same way.
    */
   SELECTFRAME_SELECT_AREA("SelectFrame.Select_Area"),
   SELECTFRAME_ERRORTITLE("SelectFrame.ErrorTitle"),
   SELECTFRAME_MEMORYERRORMSG("SelectFrame.MemoryErrorMsg"),
   SELECTFRAME_CANCEL("SelectFrame.Cancel"),
   SELECTFRAME_CANCELTIP("SelectFrame.CancelTip"),
   SELECTFRAME_REFRESH("SelectFrame.Refresh"),
   SELECTFRAME_REFRESHTIP("SelectFrame.RefreshTip"),
   SELECTFRAME_SNAP("SelectFrame.Snap"),
   SELECTFRAME_SNAPTIP("SelectFrame.SnapTip"),
   SELECTFRAME_DELAYEDSNAP("SelectFrame.DelayedSnap"),
   SELECTFRAME_DELAYEDSNAPTIP("SelectFrame.DelayedSnapTip"),
   /**
    * These eleven keys differ only in the trailing number, from 0 through 10. They are declared in
    * ascending order, so their ordinals are consecutive, and inserting a constant among them would
    * break that run.
    */
   SELECTFRAME_DELAY0("SelectFrame.Delay0"),
   SELECTFRAME_DELAY1("SelectFrame.Delay1"),
   SELECTFRAME_DELAY2("SelectFrame.Delay2"),
   SELECTFRAME_DELAY3("SelectFrame.Delay3"),
   SELECTFRAME_DELAY4("SelectFrame.Delay4"),
   SELECTFRAME_DELAY5("SelectFrame.Delay5"),
   SELECTFRAME_DELAY6("SelectFrame.Delay6"),
   SELECTFRAME_DELAY7("SelectFrame.Delay7"),
   SELECTFRAME_DELAY8("SelectFrame.Delay8"),
   SELECTFRAME_DELAY9("SelectFrame.Delay9"),
   SELECTFRAME_DELAY10("SelectFrame.Delay10"),
   /**
    * The palette edit dialog follows a pattern for its buttons. Each button has a Text key and a
    * ToolTip key, and the icon keys are declared near the top of the list.
    */
   PALETTEEDITDIALOG_PALETTES("PaletteEditDialog.palettes"),
   PALETTEEDITDIALOG_NOFILESADDED("PaletteEditDialog.noFilesAdded"),
   PALETTEEDITDIALOG_NOFILESADDEDTITLE("PaletteEditDialog.noFilesAddedTitle"),
   PALETTEEDITDIALOG_FILTERDESCRIPTION("PaletteEditDialog.filterDescription"),
   PALETTEEDITDIALOG_BROWSETITLE("PaletteEditDialog.browseTitle"),
   PALETTEEDITDIALOG_CONFIRM("PaletteEditDialog.confirm"),
   PALETTEEDITDIALOG_CONFIRMTITLE("PaletteEditDialog.confirmTitle"),
   PALETTEEDITDIALOG_CREATETITLE("PaletteEditDialog.createTitle"),
   PALETTEEDITDIALOG_PALETTEPANELTIP("PaletteEditDialog.palettePanelTip"),
   PALETTEEDITDIALOG_FILEPANELTIP("PaletteEditDialog.filePanelTip"),
   PALETTEEDITDIALOG_CANNOTEDIT("PaletteEditDialog.cannotEdit"),
   PALETTEEDITDIALOG_CANNOTEDITTITLE("PaletteEditDialog.cannotEditTitle"),
   PALETTEEDITDIALOG_NEWBUTTONTOOLTIP("PaletteEditDialog.newButtonToolTip"),
   PALETTEEDITDIALOG_LOADBUTTONTOOLTIP("PaletteEditDialog.loadButtonToolTip"),
   PALETTEEDITDIALOG_REMOVEBUTTONTOOLTIP("PaletteEditDialog.removeButtonToolTip"),
   PALETTEEDITDIALOG_EDITBUTTONTOOLTIP("PaletteEditDialog.editButtonToolTip"),
   PALETTEEDITDIALOG_OKBUTTONTEXT("PaletteEditDialog.okButtonText"),
   PALETTEEDITDIALOG_OKBUTTONTOOLTIP("PaletteEditDialog.okButtonToolTip"),
   PALETTEEDITDIALOG_CANCELBUTTONTEXT("PaletteEditDialog.cancelButtonText"),
   PALETTEEDITDIALOG_CANCELBUTTONTOOLTIP("PaletteEditDialog.cancelButtonToolTip"),
   /**
    * The builder dialog keys often come as a message with a matching Title key, as in noFilesAdded
    * and noFilesAddedTitle. Keep the two in step when adding a new message.
    */
   PALETTEBUILDERDIALOG_NOFILESADDED("PaletteBuilderDialog.noFilesAdded"),
   PALETTEBUILDERDIALOG_NOFILESADDEDTITLE("PaletteBuilderDialog.noFilesAddedTitle"),
   PALETTEBUILDERDIALOG_SAVEAS("PaletteBuilderDialog.saveAs"),
   PALETTEBUILDERDIALOG_SAVEASTIP("PaletteBuilderDialog.saveAsTip"),
   PALETTEBUILDERDIALOG_CANCEL("PaletteBuilderDialog.cancel"),
   PALETTEBUILDERDIALOG_CANCELTIP("PaletteBuilderDialog.cancelTip"),
   PALETTEBUILDERDIALOG_MODIFIEDDATA("PaletteBuilderDialog.modifiedData"),
   PALETTEBUILDERDIALOG_MODIFIEDTITLE("PaletteBuilderDialog.modifiedTitle"),
   PALETTEBUILDERDIALOG_SAVETITLE("PaletteBuilderDialog.saveTitle"),
   PALETTEBUILDERDIALOG_LOADTITLE("PaletteBuilderDialog.loadTitle"),
   PALETTEBUILDERDIALOG_EXISTSMESSAGE("PaletteBuilderDialog.existsMessage"),
   PALETTEBUILDERDIALOG_EXISTSTITLE("PaletteBuilderDialog.existsTitle"),
   PALETTEBUILDERDIALOG_CONFIRM("PaletteBuilderDialog.confirm"),
   PALETTEBUILDERDIALOG_CONFIRMTITLE("PaletteBuilderDialog.confirmTitle"),
   PALETTEBUILDERDIALOG_PALETTESTIP("PaletteBuilderDialog.palettesTip"),
   PALETTEBUILDERPANE_TITLETIP("PaletteBuilderPane.titleTip"),
   PALETTEBUILDERDIALOG_DUPLICATE("PaletteBuilderDialog.duplicate"),
   PALETTEBUILDERDIALOG_DUPLICATETITLE("PaletteBuilderDialog.duplicateTitle"),
   PALETTEBUILDERDIALOG_FILEPATHLABEL("PaletteBuilderDialog.filePathLabel"),
   PALETTEBUILDERDIALOG_NOPALETTES("PaletteBuilderDialog.noPalettes"),
   PALETTEBUILDERDIALOG_EMPTYTITLE("PaletteBuilderDialog.emptyTitle"),
   PALETTEBUILDERDIALOG_EMPTYTITLETITLE("PaletteBuilderDialog.emptyTitleTitle"),
   PALETTEBUILDERDIALOG_NOSAVEPATH("PaletteBuilderDialog.noSavepath"),
   PALETTEBUILDERDIALOG_NOSAVEPATHTITLE("PaletteBuilderDialog.noSavePathTitle"),
   PALETTEBUILDERDIALOG_CANNOTWRITE("PaletteBuilderDialog.cannotWrite"),
   PALETTEBUILDERDIALOG_CANNOTCREATE("PaletteBuilderDialog.cannotCreate"),
   PALETTEBUILDERDIALOG_NOPARENTFOLDER("PaletteBuilderDialog.noParentFolder"),
   PALETTEBUILDERDIALOG_SAVEASERROR("PaletteBuilderDialog.saveAsError"),
   PALETTEBUILDERDIALOG_NEWBUTTONTOOLTIP("PaletteBuilderDialog.newButtonToolTip"),
   PALETTEBUILDERDIALOG_LOADBUTTONTOOLTIP("PaletteBuilderDialog.loadButtonToolTip"),
   PALETTEBUILDERDIALOG_ADDBUTTONTOOLTIP("PaletteBuilderDialog.addButtonToolTip"),
   PALETTEBUILDERDIALOG_SAVEBUTTONTOOLTIP("PaletteBuilderDialog.saveButtonToolTip"),
   PALETTEBUILDERDIALOG_SAVEASBUTTONTOOLTIP("PaletteBuilderDialog.saveAsButtonToolTip"),
   PALETTEBUILDERDIALOG_DELETEBUTTONTOOLTIP("PaletteBuilderDialog.deleteButtonToolTip"),
   PALETTEBUILDERDIALOG_OKBUTTONTEXT("PaletteBuilderDialog.okButtonText"),
   PALETTEBUILDERDIALOG_OKBUTTONTOOLTIP("PaletteBuilderDialog.okButtonToolTip"),
   PALETTEBUILDERDIALOG_CANCELBUTTONTEXT("PaletteBuilderDialog.cancelButtonText"),
   PALETTEBUILDERDIALOG_CANCELBUTTONTOOLTIP("PaletteBuilderDialog.cancelButtonToolTip"),
   PALETTEBUILDERDIALOG_CLOSEBUTTONTEXT("PaletteBuilderDialog.closeButtonText"),
   PALETTEBUILDERDIALOG_CLOSEBUTTONTOOLTIP("PaletteBuilderDialog.closeButtonToolTip"),
   PALETTEBUILDERDIALOG_WILLOVERWRITE("PaletteBuilderDialog.willOverwrite"),
   PALETTEBUILDERDIALOG_WILLOVERWRITETITLE("PaletteBuilderDialog.willOverwriteTitle"),
   PALETTEBUILDERPANE_BROWSETITLE("PaletteBuilderPane.browseTitle"),
   PALETTEBUILDERPANE_TITLE("PaletteBuilderPane.title"),
   PALETTEBUILDERPANE_CONFIRM("PaletteBuilderPane.confirm"),
   PALETTEBUILDERPANE_CONFIRMTITLE("PaletteBuilderPane.confirmTitle"),
   PALETTEBUILDERPANE_PALETTESTIP("PaletteBuilderPane.palettesTip"),
   PALETTEBUILDERPANE_ADDTIP("PaletteBuilderPane.addTip"),
   PALETTEBUILDERPANE_REMOVETIP("PaletteBuilderPane.removeTip"),
   /**
    * The keys on this line and the next start with "PalleteBuilderPane", and the one for
    * PALLETTEBUILDERPANE_TOOBIGTITLE starts with "PalletteBuilderPane". propName() returns each
    * key letter for letter, so the properties file must carry these exact spellings.
    */
   PALLETEBUILDERPANE_MANYSELECTION("PalleteBuilderPane.manySelection"),
   PALLETEBUILDERPANE_NOSELECTION("PalleteBuilderPane.noSelection"),
   PALETTEBUILDERPANE_BLANKTITLE("PaletteBuilderPane.blankTitle"),
   PALETTEBUILDERPANE_TOOBIGMESSAGE("PaletteBuilderPane.tooBigMessage"),
   PALLETTEBUILDERPANE_TOOBIGTITLE("PalletteBuilderPane.tooBigTitle"),
   PALETTEBUILDERPANE_UPTIP("PaletteBuilderPane.upTip"),
   PALETTEBUILDERPANE_DOWNTIP("PaletteBuilderPane.downTip"),
   PALETTEBUILDERPANE_IMAGELOADER("PaletteBuilderPane.ImageLoader"),
   PALETTEBUILDERPANE_LOADINGDIALOG("PaletteBuilderPane.loadingDialog"),
   /**
    * The PaletteEntry keys also use the message-plus-Title pairing, except cannotTranslate, which
    * has no Title counterpart in this list.
    */
   PALETTEENTRY_ADDIMAGEEXCEEDS("PaletteEntry.addImageExceeds"),
   PALETTEENTRY_ADDIMAGEEXCEEDSTITLE("PaletteEntry.addImageExceedsTitle"),
   PALETTEENTRY_CANNOTTRANSLATE("PaletteEntry.cannotTranslate"),
   PALETTEENTRY_DUPLICATEENTRY("PaletteEntry.duplicateEntry"),
   PALETTEENTRY_DUPLICATEENTRYTITLE("PaletteEntry.duplicateEntryTitle"),
   /**
    * The PropertyTableModel keys are the last group. They have no Title or Tip companions, so each
    * is a single standalone entry.
    */
   PROPERTYTABLEMODEL_FILE("PropertyTableModel.file"),
   PROPERTYTABLEMODEL_TEXT("PropertyTableModel.text"),
   PROPERTYTABLEMODEL_UNKNOWN("PropertyTableModel.unknown"),
   PROPERTYTABLEMODEL_DUPLICATE("PropertyTableModel.duplicate"),
   /**
    * The last constant has no trailing comma. A constant added after it needs a comma placed
    * before it, and the semicolon on the next line must stay to end the constant list before the
    * field and constructors.
    */
   PROPERTYTABLEMODEL_NOENTRY("PropertyTableModel.noEntry")
   ;
   /** The name of the Properties entry for this enumerated element */
   private String propertyName;
   /**
    * Creates a new <code>StringsProperties</code> instance for each enumerated element.
    */
   private StringsProperties()
      {
      }
   /**
    * Creates a new <code>StringsProperties</code> instance for each enumerated element.
    *
    * @param propName the name of the Properties file entry to be used for this
    * enumerated element
    */
   private StringsProperties(String propName)
      {
      // The argument is stored without any check. A null argument leaves the field null, and
      // propName() then falls back to the constant's name(). Each constant runs this constructor
      // once, when the enum class is initialised.
      propertyName = propName;
      }
   /**
    * Gets the name of the properties file entry for this enumerated element.
    *
    * @return the property name if one was given, otherwise the enumerated name.
    */
   @Override
   public String propName()
      {
      // For SELECTFRAME_DELAY3 this returns "SelectFrame.Delay3", the string given in its
      // declaration. If the field were null, it would return "SELECTFRAME_DELAY3" instead, since
      // name() gives the constant's identifier. The field is assigned only in the constructor, so
      // the result stays fixed for each constant.
      return propertyName == null ? name() : propertyName;
      }
   }
