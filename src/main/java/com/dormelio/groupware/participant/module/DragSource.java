/*
 * Exposes AWT's static drag-image support check as an instance method.
 */
package com.dormelio.groupware.participant.module;

public class DragSource extends java.awt.dnd.DragSource
{
   public boolean hasDragImageSupport()
   {
      return java.awt.dnd.DragSource.isDragImageSupported();
   }
}
