package com.dormelio.groupware.agenda;

/**
 * An AgendaItem represents a component of an Agenda.
 * 
 */
public abstract class AgendaItem extends AgendaObject implements Cloneable {

    /**
     * @return Returns the parent <code>Agenda</code> or <code>null</code>.
     */
    public abstract Agenda getParentAgenda();

    /**
     * Removes <code>this</code> node from its parent AgendaObject.
     */
    public abstract void removeFromParent();

    /**
     * @return whether the item can be moved up in its agenda (before the node preceding it).
     */
    public boolean canMoveUp() {
        return false;
    }

    /**
     * @return whether the item can be moved down in its agenda (after the node following it).
     */
    public boolean canMoveDown() {
        return false;
    }

    /**
     * @return whether the item can be moved left in its agenda (out of its parent).
     */
    public boolean canMoveLeft() {
        return false;
    }

    /**
     * @return whether the item can be moved right in its agenda (into the sibling preceding it).
     */
    public boolean canMoveRight() {
        return false;
    }

    /**
     * Notifies the container that an item has been added to the agenda.
     * 
     * @param item the item that was added.
     * @param index the item's new index position.
     * @see com.dormelio.groupware.agenda.AgendaObject#addItemNotify
     */
    void addItemNotify(AgendaItem item, int index) {

        // Events bubble up through each parent in turn. A detached item (null parent) notifies no
        // one.
        if (parent != null) {
            parent.addItemNotify(item, index);
        }

    }

    /**
     * Notifies the container that an item attribute has changed.
     * 
     * @param item the item that was changed.
     * @param property the item attribute that changed.
     * @see com.dormelio.groupware.agenda.AgendaObject#changeItemNotify
     */
    void changeItemNotify(AgendaItem item, String property) {

        if (parent != null) {
            parent.changeItemNotify(item, property);
        }

    }

    /**
     * Notifies the container that an item has been removed from the agenda.
     * 
     * @param item the item that was removed.
     * @see com.dormelio.groupware.agenda.AgendaObject#removeItemNotify
     */
    void removeItemNotify(AgendaItem item) {

        if (parent != null) {
            parent.removeItemNotify(item);
        }

    }

    /*
     * (non-Javadoc)
     * @see com.dormelio.groupware.agenda.AgendaObject#clone()
     */
    public Object clone() throws CloneNotSupportedException {

        AgendaItem cl = (AgendaItem) super.clone();
        // The copy starts detached, with id -1 marking it as unassigned until it is placed
        // somewhere.
        cl.parent = null;
        cl.id = -1;

        return cl;

    }

}
