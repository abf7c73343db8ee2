package com.dormelio.groupware.activity.module;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleText;
import javax.swing.JEditorPane;
import javax.swing.text.html.HTMLEditorKit;

/**
 * An editor pane whose AccessibleContext, for HTML content, hands out a single
 * cached JEditorPaneAccessibleHypertextSupport as its AccessibleText.
 *
 */
public class CJEditorPane extends JEditorPane 
{
    /**
     * Creates an instance of CJEditorPane
     */
    public CJEditorPane(String mediaType, String contents) {
        super(mediaType, contents);
    }
    
    /**
     * Creates the AccessibleContext on first use and returns it.
     */
    public AccessibleContext getAccessibleContext() 
    {
        // The editor kit is checked only on the first call. If the kit changes later, the cached
        // context is still returned.
        if (accessibleContext == null) 
        {
            if (getEditorKit() instanceof HTMLEditorKit) 
            {
                // This is an inner (non-static) class, so it is tied to this pane.
                accessibleContext = new ModifiedAccessibleJEditorPaneHTML();
            } 
            else
            {
                accessibleContext = super.getAccessibleContext();
            }
        }
        
        return accessibleContext;
    }
    
    /**
     * Extends the existing AccessibleJEditorPaneHTML class, caching the
     * AccessibleText it returns.
     */
    class ModifiedAccessibleJEditorPaneHTML extends AccessibleJEditorPaneHTML
    {
        private JEditorPaneAccessibleHypertextSupport textSupport = null;

        ModifiedAccessibleJEditorPaneHTML()
        {
            super();
        }
        
        /**
         * Gets the AccessibleText, here replaced with an instance of
         * JEditorPaneAccessibleHypertextSupport. 
         */
        public AccessibleText getAccessibleText() 
        {
            // The text support is made once and reused, so every caller gets the same object
            // rather than a new one on each call.
            if (textSupport != null)
            {
                return textSupport;
            }
            else
            {
                textSupport = new JEditorPaneAccessibleHypertextSupport();
                return textSupport;
            }
        }
    }    
}
