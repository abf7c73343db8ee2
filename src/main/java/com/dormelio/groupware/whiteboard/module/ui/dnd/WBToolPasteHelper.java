/*
 * Accepts drops of the whiteboard XML stream offered as WBNodeSelection.wbXMLFlavor and pastes the
 * tools it describes onto a target screen. isDataValid checks that a transferable yields that
 * stream for that flavor. objectDropped then parses the stream with WhiteboardDataFile into a
 * WhiteboardModel, gathers the tools of every screen in it, and hands them to
 * ActionUtilities.pasteTools with the drop point. The context given at construction is shared by
 * the parser and the paste.
 */
package com.dormelio.groupware.whiteboard.module.ui.dnd;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DPoint;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.tools.NoUIProgress;
import com.dormelio.groupware.whiteboard.xml.WhiteboardDataFile;
import com.dormelio.gui.dnd.DropHelperInterface;
import com.dormelio.util.Debug;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetContext;
import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.List;

public class WBToolPasteHelper implements DropHelperInterface
{

   /**
    * Passed to each WhiteboardDataFile and to pasteTools.
    */
   WhiteboardContext context = null;
   
   public WBToolPasteHelper(WhiteboardContext _c)
   {
      context = _c;
   }
   
   public boolean isDataValid(Transferable _t, DataFlavor _df, int dropAction, Point location)
   {
      if(_t == null || _df == null)
      {
         return false;
      }

      Object data = null;
      try
      {
         // This fetches the data just to check its type; with WBNodeSelection each call wraps the
         // XML in a new stream. Any exception, such as an unsupported flavor, makes the drop
         // invalid.
         data = _t.getTransferData(_df);
      }
      catch(Exception e)
      {
         // unsupported data flavor, just return
         return false;
      }

      // only the whiteboard XML stream is accepted
      if(_df.equals(WBNodeSelection.wbXMLFlavor) && (data instanceof BufferedInputStream))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Pasting shows no drag feedback.
    */
   public void updateUI(int dragEvent, DropTargetContext dtc, DataFlavor chosen, int dropAction, Point location)
   {
   }

   /**
    * Reads the dropped whiteboard XML and pastes its tools onto the target screen.
    *
    * @param _t -- Transferable that was dropped
    * @param _chosenFlavor -- What kind of representation to extract
    * @param _location -- drop location, may be null
    * @param _feedback - the target screen
    */
   public boolean objectDropped(Transferable _t, DataFlavor _chosenFlavor, Point _location, Object _feedback)
   {
      // The cast runs before the null checks and outside the try, so _feedback must be a
      // ScreenModel or null.
      ScreenModel screen = (ScreenModel)_feedback;
      if(_t == null || _chosenFlavor == null)
      {
         return false;
      }
      Object data = null;

      try
      {
         data = _t.getTransferData(_chosenFlavor);

         if (WhiteboardDebug.DATAFLAVORS.show())
         {
            // The class object is looked up by name on first use and cached in pasteHelperClass
            // for later messages.
            Debug.message(pasteHelperClass
                  != null ? pasteHelperClass
                     : (pasteHelperClass = classForName("com.dormelio.groupware.whiteboard.module.ui.dnd.WBToolPasteHelper")), 
                     "objectDropped()", "Pasting, \nflavor: "+_chosenFlavor+"\ndata: "+data);
         }
         
         // build the expected WhiteboardModel model from the data stream
         NoUIProgress progress = new NoUIProgress();
         WhiteboardDataFile jdom = new WhiteboardDataFile(context);
         // A stream that fails to read stops the paste before any model is built.
         if(!jdom.readDataStream((BufferedInputStream)data))
         {
            return false;
         }
         WhiteboardModel model = jdom.processJDOM(jdom, context, progress);
         if(model != null)
         {
            List nodes = new ArrayList();
            // Tools from every screen in the parsed model are merged, in screen order, into one
            // list.
            for(int i = 0; i < model.getChildCount(); i++)
            {
               ScreenModel screenPlayer = (ScreenModel)model.getChildAt(i);
               nodes.addAll(screenPlayer.getTools());
            }
            if(!nodes.isEmpty())
            {
               WBNode[] nodeArray = new WBNode[nodes.size()];
               DPoint drop = null;
               // With no location, drop stays null and is passed to pasteTools as null.
               if(_location != null)
               {
                  drop = new DPoint(_location);
               }
               nodes.toArray(nodeArray);
               ActionUtilities.pasteTools(screen, context, drop, nodeArray);
            }
            return false;
         }
         else
         {
            return false;
         }
      }
      catch(Exception e)
      {
         // Failures while reading, parsing or pasting are logged and reported as false.
         Debug.exception(this, "Can't read data from the transferable", e, true);
         return false;
      }
   }

   /**
    * Turns ClassNotFoundException into NoClassDefFoundError; being an Error, it passes through the
    * catch of Exception in objectDropped.
    */
   static Class classForName(String _name)
   {
      try
      {
         return Class.forName(_name);
      }
      catch (ClassNotFoundException _e)
      {
         throw new NoClassDefFoundError(_e.getMessage());
      }
   }
   
   /**
    * Null until the first debug message in objectDropped.
    */
   static Class pasteHelperClass;
   
}
