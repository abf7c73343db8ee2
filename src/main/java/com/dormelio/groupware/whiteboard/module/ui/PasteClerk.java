package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.dataModel.DPoint;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.gui.dnd.UriListDataFlavor;
import com.dormelio.gui.dnd.XJavaSerializedObjectDataFlavor;
import com.dormelio.gui.imageLoading.ImageFileFilter;
import com.dormelio.gui.imageLoading.PICTImporter;
import com.dormelio.util.Debug;
import com.dormelio.util.ExternalDataBean;
import com.dormelio.util.MimeUtils;

import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * PasteClerk is responsible for converting all the content that the Whiteboard
 * tools can handle to the ToolModels.
 */

public class PasteClerk {
  /** Context for this PasteClerk */
  private PasteClerkContext context;

  /**
   * Create a new PasteClerk.
   *
   * @param  context  the PasteClerk context for this instance
   */
  public PasteClerk(PasteClerkContext context) {
    this.context = context;
  }

  /**
   * Process the data that was paste or dropped onto the screen.
   *
   * @param  transferable  paste/drop data
   * @param  flavor        selected data flavor
   * @param  location      where the event 'landed'
   * @param  extra         the current Screen
   * @return whether the event was handled correctly or not
   */
  public boolean objectDropped(Transferable transferable, DataFlavor flavor,
                               Point location, Object extra) {
    // extra must be a ScreenModel or null; null is replaced by the context's current screen
    // further down.
    ScreenModel screen = (ScreenModel) extra;

           // read the data from the transferable
    Object data = null;

    try {
      // If the data cannot be read, the method returns false and leaves the tool mode unchanged.
      data = transferable.getTransferData(flavor);
    } catch (Exception ex) {
      Debug.exception(this,
                      "Can't read data from the transferable", ex, true);

      return false;
    }

    if (WhiteboardDebug.DATAFLAVORS.show()) {
      // The ToolSlip class is looked up once, on the first debug message, and cached in
      // toolSlipClass. Messages are logged under ToolSlip, not PasteClerk.
      Debug.message(toolSlipClass == null ? (toolSlipClass =
        classForName(
            "com.dormelio.groupware.whiteboard.module.ui.ToolSlip")) :
          toolSlipClass, "objectDropped()",
                    "flavor: " + flavor + " data: " + data + " type: " +
                    (data == null ? "" : data.getClass().getName()));
    }

           // fall back to the context's current screen
    if (screen == null) {
      screen = context.getScreen();
    }

           // the AbstractToolModel for the selected Tool
    ExternalDataBean toolData = new ExternalDataBean(flavor.getMimeType(),
                                                     null);
    List allTools = new ArrayList();
    AbstractToolModel realTool = null;

           // transferring a file list, i.e. for images
    if (data instanceof AbstractList) {
      AbstractList trList = (AbstractList) data;

      // Each file becomes one image tool. A file that is neither PICT nor a valid image file ends
      // the whole drop with false. Tools already built for earlier files are then never pasted.
      for (int ix = 0; ix < trList.size(); ix++) {
        File file = null;

        try {
          file = (File) trList.get(ix);
        } catch (Exception ex) {
          Debug.exception(this, "Can't read the file", ex, true);
        }

        String mimeType = MimeUtils.getMimeType(file.getName());

        if (PICTImporter.isPICT(mimeType)) {
          try {
            Image pictImage = PICTImporter.loadPICT(file);

            // PICT files are decoded to an Image here, so the image tool receives an Image rather
            // than the File.
            toolData.setData(pictImage);
          } catch (Exception ex) {
            Debug.exception(this,
                            "Can't process the PICT image", ex, true);
          }
        } else if (ImageFileFilter.isValidFile(file)) {
          toolData.setData(file);
        } else {
          return false;
        }

        realTool = context.getToolByName(
                           "imagetool", screen, toolData);

        if (realTool != null) {
          allTools.add(realTool);
        }
      }
    } else if (data instanceof Image) {
      toolData.setData(data);

      realTool = context.getToolByName(
                         "imagetool", screen, toolData);

      if (realTool != null) {
        allTools.add(realTool);
      }
    } else if ((data instanceof Reader) || (data instanceof InputStream) ||
               (data instanceof String)) {
      boolean toolCreated = false;

      toolData.setData(data);

      List realToolList = new ArrayList();

      try {
        // The checks run in a fixed order and the first match wins: a PICT MIME type, then a URI
        // list, then serialized Java objects.
        if (PICTImporter.isPICT(flavor.getMimeType())) {
          realTool = context.getToolByName(
                             "imagetool", screen, toolData);
          realToolList.add(realTool);
          toolCreated = true;
        } else if (transferable.isDataFlavorSupported(
                       new UriListDataFlavor())) {
          UriListDataFlavor df = new UriListDataFlavor();
          List              transferFiles = df.getTransferFiles(transferable);
          // toolCreated stays false when no listed file is a valid image, so the content falls
          // through to the text tool.
          toolCreated = addToolsFromFileList(transferFiles, realToolList);
        } else if (transferable.isDataFlavorSupported(
                       new XJavaSerializedObjectDataFlavor())) {
          XJavaSerializedObjectDataFlavor df =
            new XJavaSerializedObjectDataFlavor();
          List transferFiles = df.getTransferFiles(transferable);
          toolCreated = addToolsFromFileList(transferFiles, realToolList);
        }
      } catch (ClassNotFoundException cnfe) {
        // don't do anything here
        toolCreated = false;
      } catch (IOException ioe) {
        // don't do anything here
        toolCreated = false;
      } catch (UnsupportedFlavorException ufe) {
        // don't do anything here
        toolCreated = false;
      }

      // Any reader, stream or string that did not yield image tools is pasted as text, using the
      // same toolData.
      if (!toolCreated) {
        realTool = context.getToolByName(
                           "texteditortool", screen, toolData);
        realToolList.add(realTool);
      }

      Iterator i = realToolList.iterator();

      while (i.hasNext()) {
        realTool = (AbstractToolModel) i.next();
        allTools.add(realTool);
      }
    } else {
      // Unsupported data types return false before select mode is reset.
      return false;
    }

           // insert the items we got into the ScreenModel
    if (!allTools.isEmpty()) {
      try {
        DPoint dloc = null;

        // A null location is passed to pasteTools as a null DPoint.
        if (location != null) {
          dloc = new DPoint(location);
        }

        WBNode[] nodes = new WBNode[allTools.size()];
        allTools.toArray(nodes);

        // Paste failures are only logged. The method still returns true.
        context.pasteTools(screen, dloc, nodes);
      } catch (Exception ex) {
        Debug.exception(getClass(), "objectDropped()", ex, true);
      }
    }

           // reset back to Select mode
    context.setLocalSelectMode();

    // True whenever the data type was handled, even if no tool was created.
    return true;
  } // objectDropped()

  /**
   * Transfer image files to the Image display list. Non supported files will be
   * ignored.
   *
   * @param  transferFiles  the list of files to transfer
   * @param  realToolList   the list of ImageTools to add image files to
   * @return <code>true</code> if at least one image has been transfered
   */
  private boolean addToolsFromFileList(List transferFiles, List realToolList) {
    // Tools are always created against the context's current screen, not the drop screen. Files
    // that fail the image filter are skipped silently, unlike in objectDropped.
    boolean toolAdded = false;

    ExternalDataBean toolData = new ExternalDataBean();
    AbstractToolModel tool = null;
    Iterator it = transferFiles.iterator();

    while (it.hasNext()) {
      File file = (File) it.next();
      toolData.setData(file);
      tool = null;

      if (ImageFileFilter.isValidFile(file)) {
        tool = context.getToolByName("imagetool",
                                                              context.getScreen(),
                                                              toolData);
      }

      if (tool != null) {
        realToolList.add(tool);
        toolAdded = true;
      }
    }

    return toolAdded;
  } // addToolsFromFileList()

  /**
   * Reflexive version of <code>Class.forName()</code>.
   *
   * @param   className  class name to create a <code>Class</code> for
   * @return  the <code>Class</code> instance
   */
  static Class classForName(String className) {
    try {
      // The checked exception is rethrown as an Error so this can be called inside an expression
      // without a try block.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /** <code>Class</code> instance for ToolSlip. */
  static Class toolSlipClass;
} // PasteClerk
