package com.dormelio.gui;

import com.dormelio.platform.Platform;

import javax.swing.plaf.TableHeaderUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * A table header with some extensions
 */
public class CTableHeader extends JTableHeader
{
   /**
    * Creates a TableHeader with <code>null</code> as its column model.
    * 
    */
   public CTableHeader()
   {
      this(null);
   }

   /**
    * Creates a TableHeader that passes columnModel to the superclass
    * constructor.
    * 
    * @param columnModel the columnModel that defines this
    *           TableHeader.columnModel . If this argument is null it is
    *           auto-initialized with a default column model.
    */
   public CTableHeader(TableColumnModel columnModel)
   {
      super(columnModel);
   }

   /**
    * Reset the UI. By default we thwart the protection of
    * BasicTableHeaderUI.uninstallUI() to restore the saved default renderer.
    * 
    * @param ui the new UI to install
    */
   public void setUI(TableHeaderUI ui)
   {
      // Acts only when the UI actually changes. A fresh default renderer goes in before the old UI
      // is uninstalled, and the renderer left afterwards is wrapped once. Passing the same UI
      // again skips the wrapping, so wrappers never nest.
      if (this.ui != ui && Platform.checkJavaVersion("1.2+"))
      {
         // Install a fresh default renderer before the old UI is uninstalled.

         setDefaultRenderer(createDefaultRenderer());
         super.setUI(ui);

         setDefaultRenderer(new IconHeaderRenderer(getDefaultRenderer()));
      }
      else
         super.setUI(ui);
   }

   /**
    * An internal object for storing the value and a tooltip for the value.
    */
   public class CTableHeaderValue
   {
      /***** FIELDS *****/
      private Object headerValue;

      private String tooltip;

      /***** ACCESSOR METHODS *****/

      /**
       * Creates a new CTableHeaderValue object.
       *
       * @param headerValue the value to use for the Object
       * @param tooltip the tooltip to use for the Object
       */
      public CTableHeaderValue(Object headerValue, String tooltip)
      {
         // A non-static inner class, so instances are created through a header, as header.new
         // CTableHeaderValue(value, tip). Either argument may be null; nothing checks them.
         this.headerValue = headerValue;
         this.tooltip = tooltip;
      }

      /**
       * Set the Object that is represented
       *
       * @param headerValue the Object to represent
       */
      public void setHeaderValue(Object headerValue)
      {
         this.headerValue = headerValue;
      }

      /**
       * Return the Object that is currently represented
       *
       * @return the Object that is currently represented
       */
      public Object getHeaderValue()
      {
         return headerValue;
      }

      /**
       * Set the tooltip
       *
       * @param tooltip the tooltip to set
       */
      public void setTooltip(String tooltip)
      {
         this.tooltip = tooltip;
      }

      /**
       * Return the tooltip
       *
       * @return the tooltip
       */
      public String getTooltip()
      {
         return tooltip;
      }
   }
}
