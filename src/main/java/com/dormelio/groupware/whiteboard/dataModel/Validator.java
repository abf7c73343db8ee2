/*
 * Checks the whiteboard data model for consistency and writes its state to the debug log. validate
 * holds the data model's monitor while it checks each screen root, the data exporter and any
 * display model. It then logs a state report built from the context and its managers. The static
 * logging flag gates log(), the screen checks and TreeModelDebugger output. The report is logged
 * even when logging is off, because validate turns the flag on while writing it.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.util.Debug;

import java.util.Iterator;

/**
 * The Validator performs run-time checks against the Whiteboard Data Model.
 * The validate() method walks through the tree model structure, checking
 * proper linking, and logs the state of the model.
 */
public class Validator {
    /**
     * Static, so every caller shares it, including enableLogging on any instance; true by default.
     */
    public static boolean logging = true;
    
    
    /**
     * Checks for proper linking and reference identity.
     */
    public static boolean validate(String prefixArg, WhiteboardContext context) {
        boolean valid = true;
        String prefix = prefixArg;
        boolean prefixEmitted = false;
        
        // The enter and leave calls are paired around the monitor so lock tracing shows the data
        // model as held for the whole check.
        Debug.lockEnter(null, "Validator.validate", "DataModel", context.getDataModel());
        try {
            synchronized (context.getDataModel()) {
                // Validate screens and nodes.
                if (logging) {
                    // Screen roots are checked only while logging is on; because & does not
                    // short-circuit, each validate call still runs after an earlier one has
                    // failed.
                    Iterator iter = context.getDataModel().getRoot().iterateScreens();
                    while (iter.hasNext()) {
                        Object obj = iter.next();
                        if (obj instanceof ScreenRoot)
                            valid &= ((ScreenRoot)obj).validate();
                        else {
                            log("ScreenGroup child is not a ScreenRoot: " + WBUtils.objectName(obj));
                            valid = Validator.setValid(valid, false);
                        }
                    }
                }

                // Validate the DataExporter model.
                valid &= context.getDataExporter().validate(); 

                // Validate the DisplayModel (if one exists).
                if (context.getDataModel().getDisplayModel() != null)
                  valid &= context.getDataModel().getDisplayModel().validate(); // sub-tree.

                // The report is built and logged with logging forced on, and the previous setting
                // is put back afterwards.
                boolean oldLogging = logging;
                logging= true;
                StringBuffer buf = new StringBuffer();
                buf.append(context.toString());                
                Iterator iter = context.getDataModel().getRoot().iterateScreens();
                while (iter.hasNext()) {
                    Object obj = iter.next();
                    if (obj instanceof ScreenRoot)
                        buf.append(((ScreenRoot)obj).display(getParticipant(context) + " - "));
                }
                buf.append(context.getDataExporter().exportStatus());
                buf.append(context.getMediaCache().toString());
                buf.append(context.getACLManager().toString());
                buf.append(context.getIDProcessor().toString());
                buf.append("\n ObjectMap: \n" + context.getObjectManager().toString());      

                if (buf.length() > 0)
                    log(buf.toString());
                logging= oldLogging;
            }
        } catch (Exception ex) {
            // An exception ends validation early and is logged; the result then reflects only the
            // checks done before it.
            Debug.exception(Validator.class, "validate", ex, true);
        }
        Debug.lockLeave(null, "Validator.validate", "DataModel", context.getDataModel());
        
        // A failed check dumps the stack to show which caller asked for validation.
        if (valid == false)
            Thread.dumpStack();
        
        return valid;
    }
    
    
    /**
     * Control logging of DataModel sequences.
     */    
    public void enableLogging(boolean loggingArg) {
        logging = loggingArg;
    }
    
    
    /**
     *  Compounding validation checker.
     */
    public static boolean setValid(boolean valid, boolean newValid) {
        // Every false result dumps the stack at once, so the trace points at the failing check;
        // the return value is the AND of both results, so true with false gives false.
        if (newValid == false)
            Thread.dumpStack();

        return (valid & newValid);
    }
    

    public static void logAlways(String msg) {
        Debug.message(msg);
    }
    
    
    /**
     * Dropped when logging is off; logAlways is for messages that must appear regardless.
     */
    public static void log(String msg) {
        if (!logging)
            return;
        
        logAlways(msg);
    }
    
    
    public static String getParticipant(WhiteboardContext context) {
        // Falls back to Offline when there is no context or no client list.
        return ((context != null) && (context.getClientList() != null)) ?
          context.getClientList().getMyName() :
          "Offline";
    }
}
