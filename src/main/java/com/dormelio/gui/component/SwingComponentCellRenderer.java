/*
 * Renders list rows whose values are JLabel objects by copying each label's text onto the renderer
 * component and giving that label the list's selection or normal colours.
 */
package com.dormelio.gui.component;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class SwingComponentCellRenderer extends ComboBoxCellRenderer
{
  public SwingComponentCellRenderer(ListCellRenderer defaultRenderer)
  {
    super(defaultRenderer);
  }

  @Override
  protected void prepareComponent(Component cmp, JList list, Object value,
      int index, boolean selected, boolean focused)
  {
    // Null and non-label values get no changes here, and cmp must be a JLabel for the final cast
    // to succeed.
    if (value != null && value instanceof JLabel)
    {
      JLabel jCmp = (JLabel)value;
      jCmp.setOpaque(true);
      jCmp.setBackground(selected ? list.getSelectionBackground() :
        list.getBackground());
      jCmp.setForeground(selected ? list.getSelectionForeground() :
        list.getForeground());
      ((JLabel)cmp).setText(jCmp.getText());
    }
  }
}
