package com.dormelio.groupware.whiteboard.dataModel;

/**
 * Told when a node is added to or removed from the whiteboard's data model.
 */
public interface DataModelListener
{
    void nodeAdded(WBNode addedNode, WBNode parentNode);

    /**
     * @param removedIndex the index the node had under its parent
     */
    void nodeRemoved(WBNode removedNode, int removedIndex, WBNode parentNode);
}
