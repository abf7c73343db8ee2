package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

/**
 * Told when an attribute editor changes its tab's properties, or shows its attributes again.
 */
public interface TabPropertiesChangeListener
{
    void onTabPropertiesChange(AbstractToolEditorUI ui);

    void onEvaluate(AbstractToolEditorUI ui);
}
