/*
 * Picks the icon to show for one JList entry from its index and value.
 */
package com.dormelio.groupware.quiz.module;

import javax.swing.Icon;
import javax.swing.JList;

public interface IconSelector
{
   public abstract Icon getIcon(JList list, int idx, Object obj);
}
