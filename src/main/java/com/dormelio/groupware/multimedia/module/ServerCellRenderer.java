/*
 * Shows a Progress object's server status as colored, localized text. A negative status marks an
 * incomplete entry and gives red "partial" text, exactly 100 gives green "complete", and any other
 * value gives orange "loading".
 */
package com.dormelio.groupware.multimedia.module;

import com.dormelio.util.I18n;

import java.awt.Color;

import javax.swing.table.DefaultTableCellRenderer;

class ServerCellRenderer extends DefaultTableCellRenderer
{
   static Color warn = new Color(255, 102, 0);
   static Color ok = new Color(0, 102, 0);

   private I18n i18n = new I18n(this);

   public void setValue(Object o)
   {
      // Unlike ProgressCellRenderer, a value that is not a Progress makes this cast throw.
      Progress p = (Progress) o;
      int pct = p.getServerStatus();

      Integer percent = new Integer(Math.abs(pct));
      if (pct < 0)
      {
         setForeground(Color.red);
         setText(i18n.getString("LibraryDialog.partial", percent));
      }
      else if (pct == 100)
      {
         setForeground(ok);
         setText(i18n.getString("LibraryDialog.complete", percent));
      }
      else
      {
         setForeground(warn);
         setText(i18n.getString("LibraryDialog.loading", percent));
      }
   }
}
