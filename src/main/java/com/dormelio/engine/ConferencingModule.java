/*
 * Exposes a loaded module to the engine's callers: its names, document operations, main component,
 * registered file actions, menu items, and listeners told when menu items are added.
 */
package com.dormelio.engine;

import com.dormelio.engine.event.ModuleListener;

import java.awt.Component;
import java.io.File;

import javax.swing.Action;
import javax.swing.JComponent;

public interface ConferencingModule {
    //~ Methods ----------------------------------------------------------------

    public String getName();

    public String getDisplayName();

    public void newDocument();

    public boolean openDocument(File file);

    /**
     * The engine's implementation returns true when the module offers no document-handling API.
     */
    public boolean closeDocuments();

    public Component getComponent();

    /**
     * The engine's implementation returns the first registered action, or null if none.
     */
    public Action getNewAction();

    public Action getOpenAction();

    public Action getSaveAction();

    public Action getSaveAsAction();

    public Action getPrintAction();

    public int getModuleMenuItemCount();

    public JComponent getModuleMenuItem(int index);

    public int getWindowMenuItemCount();

    public JComponent getWindowMenuItem(int index);

    public void addModuleListener(ModuleListener l);

    public void removeModuleListener(ModuleListener l);
}
