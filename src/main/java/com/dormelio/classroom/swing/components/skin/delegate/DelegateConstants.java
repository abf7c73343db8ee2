package com.dormelio.classroom.swing.components.skin.delegate;

/**
 * Defines constants that are used by the various Delegate UI classes.
 */
public interface DelegateConstants
{
    /**
     * The key of the client property to set so that calls to
     * <code>UIManager.getUIClass(JComponent)</code> will return <code>null</code>.
     * The value of this property must be of type <code>Boolean</code> and will
     * cause <code>UIManager.getUIClass(JComponent)</code> to return
     * <code>null</code> if it is set to <code>TRUE</code>.
     */
    static final String BYPASS_GET_UI_CLASS_ID = "Delegate.bypassGetUIClassID";
}
