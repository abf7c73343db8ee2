/*
 * Declares two DataFlavor constants for WBNode drag and drop: one built from the loaded WBNode
 * class, one from a JVM-local object-reference MIME type.
 */
package com.dormelio.groupware.whiteboard.module.ui.dnd;

import java.awt.datatransfer.DataFlavor;

public class WBNodeDataFlavor extends DataFlavor
{

   public static final DataFlavor localWbNodeFlavor = new DataFlavor(WBNodeDataFlavor.wbNodeClass
         != null ? WBNodeDataFlavor.wbNodeClass
            : (WBNodeDataFlavor.wbNodeClass = classForName("com.dormelio.groupware.whiteboard.dataModel.WBNode")), 
            "Serialized WBNode");

   
   static Class classForName(String _name)
   {
      try
      {
         return Class.forName(_name);
      }
      catch (ClassNotFoundException _e)
      {
         // A missing class surfaces as an Error, which fails initialization of this class.
         throw new NoClassDefFoundError(_e.getMessage());
      }
   }
   
   public static final DataFlavor remoteWbNodeFlavor = new DataFlavor(
         "application/x-java-jvm-local-objectref; class=com.dormelio.groupware.whiteboard.dataModel.WBNode", 
         "Local WBNode");
   
   /**
    * Has no initializer, so the value cached during the earlier flavor setup is not reset.
    */
   static Class wbNodeClass;
}
