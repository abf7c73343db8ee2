package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;

/**
 * A quick editor of the tool properties panel: it edits one kind of attribute of all selected
 * tools at once, and shows itself only while that kind is selected.
 */
public interface QuickEditorInterface
{
    /**
     * Counts the selected attributes of one name that a quick editor edits.
     */
    public static class RefCount
    {
        private int count = 0;

        public void addRef()
        {
            count++;
        }

        public void removeRef()
        {
            count--;
        }

        /**
         * @return whether no attribute of the name is left
         */
        public boolean isEmpty()
        {
            return count <= 0;
        }
    }

    /**
     * @param panel the properties panel the attribute was selected in
     */
    void addQuickAttribute(AbstractAttribute attribute, ToolPropertiesPanel panel);

    void removeQuickAttribute(AbstractAttribute attribute);

    /**
     * Shows the editor when it edits exactly one kind of attribute, hides it otherwise.
     */
    void validateQuickVisibility();
}
