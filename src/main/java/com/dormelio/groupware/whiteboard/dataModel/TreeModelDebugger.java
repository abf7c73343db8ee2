/*
 * Prints each tree model event it receives to standard output, to trace what a model dispatches.
 * All four listener callbacks pass the event to displayTreeModelEvent along with their own name.
 * The output is labelled with the title given at construction. Nothing is printed while
 * Validator.logging is false.
 */
package com.dormelio.groupware.whiteboard.dataModel;

/**
 * This is a convenience class for debugging models that implement the
 * javax.swing.tree.TreeModel as well as the javax.swing.event.TreeModelListener
 * interface. It displays the events that are dispatched to the model.
 */
public class TreeModelDebugger implements javax.swing.event.TreeModelListener {
    /**
     * Label for the watched tree, printed at the head of every event block.
     */
    String listenerTitle;

    public TreeModelDebugger(String listenerTitle) {
        this.listenerTitle = listenerTitle;
    }
    
    
    public void displayTreeModelEvent(String title, javax.swing.event.TreeModelEvent e) {
        // This is the global Validator flag, so turning data model logging off also silences this
        // listener.
        if (!Validator.logging)
            return;
        
        try {
            System.out.println("\nTreeModelEvent for tree: " + listenerTitle + ", Method: " + title);
            System.out.println("  Event: " + e.getSource().getClass().getName());            
            // A null path is printed as the word null instead of being iterated.
            if (e.getPath() == null)
                System.out.println("   Path: null");
            else {
                System.out.println("   Paths(" + e.getPath().length + "): ");
                for (int i = 0; i < e.getPath().length; i++)
                    System.out.println("      " + e.getPath()[i]);
            }

            System.out.print("   Child Indicies(" + e.getChildIndices().length + "): ");
            if (e.getChildIndices() == null)
                System.out.print(" null");
            else {
                for (int i = 0; i < e.getChildIndices().length; i++)
                    System.out.print("       " + e.getChildIndices()[i]);
            }
            
            // Children are printed one per line, after a newline that ends the child index line.
            if (e.getChildren() == null)
                System.out.println("\n   Children: null");
            else {
                System.out.println("\n   Children(" + e.getChildren().length + "): ");
                for (int i = 0; i < e.getChildren().length; i++)
                    System.out.println("       " + e.getChildren()[i]);
            }
        } catch (Exception ex) {
            // Any exception raised while reading the event is printed as one line and is not
            // passed back to the model that fired the event.
            System.out.println("\n Exception decoding TreeModelEvent: " + ex.getMessage());
        }
    }
    
    
    /**
     * The callbacks differ only in the method name they pass, which appears as Method in the
     * output.
     */
    public void treeNodesChanged(javax.swing.event.TreeModelEvent e) {
        displayTreeModelEvent("treeNodesChanged", e);
    }
    
    
    public void treeNodesInserted(javax.swing.event.TreeModelEvent e) {
        displayTreeModelEvent("treeNodesInserted", e);
    }
    
    
    public void treeNodesRemoved(javax.swing.event.TreeModelEvent e) {
        displayTreeModelEvent("treeNodesRemoved", e);
    }
    
    
    public void treeStructureChanged(javax.swing.event.TreeModelEvent e) {
        displayTreeModelEvent("treeStructureChanged", e);
    }
    
}
