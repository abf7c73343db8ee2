package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

/**
 * An editor of attributes of the selected tools: a tab of the tool properties dialog or a
 * quick editor. It also follows the attributes of the text under the text editor's caret.
 */
public interface AttributeEditorInterface extends AttributeSetListener
{
    /**
     * @return the name of the editor's tab
     */
    String getTabName();

    /**
     * @return the editor's name as shown to the user
     */
    String getDisplayName();

    /**
     * @return whether the values entered may be applied
     */
    boolean isApplyValid();

    /**
     * Shows the values of the attributes edited.
     */
    void evaluateAttributes();

    /**
     * Applies the values entered to the attributes edited.
     */
    void applyChanges();

    /**
     * @return whether the attribute was edited here
     */
    boolean removeAttribute(AbstractAttribute attribute);

    void addAttribute(AbstractAttribute attribute);

    /**
     * @return a new editor of the same kind
     */
    AttributeEditorInterface newInstance();

    void setContext(WhiteboardContext context);

    /**
     * @param listener told when the editor's tab properties change; taken only if it is a
     *            {@link com.dormelio.groupware.whiteboard.module.ui.attributeEditors.TabPropertiesChangeListener}
     */
    void addTabPropertiesChangeListener(Object listener);

    /**
     * @return the border of the editor's component
     */
    javax.swing.border.Border getBorder();
}
