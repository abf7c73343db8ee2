package com.dormelio.groupware.agenda;

/**
 * The base of an agenda and the items in it: an object with an ID, unique within its agenda
 * (-1 until one is assigned), and a parent that is told of the items added to, changed in and
 * removed from the hierarchy below it.
 */
public abstract class AgendaObject
{
    /** The containing object, or null while detached. */
    AgendaObject parent;

    /** The ID within the agenda, or -1 when none is assigned. */
    int id = -1;

    /**
     * @return the ID of this object within its agenda, or -1 when none is assigned
     */
    public int getID()
    {
        return id;
    }

    /**
     * @param id the ID of this object within its agenda
     */
    public void setID(int id)
    {
        this.id = id;
    }

    /**
     * Notifies the container that an item has been added to the agenda.
     *
     * @param item the item that was added.
     * @param index the item's new index position.
     */
    abstract void addItemNotify(AgendaItem item, int index);

    /**
     * Notifies the container that an item attribute has changed.
     *
     * @param item the item that was changed.
     * @param property the item attribute that changed.
     */
    abstract void changeItemNotify(AgendaItem item, String property);

    /**
     * Notifies the container that an item has been removed from the agenda.
     *
     * @param item the item that was removed.
     */
    abstract void removeItemNotify(AgendaItem item);

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * @return the object's parameters, as "name=value" pairs separated by commas
     */
    protected String paramString()
    {
        return "id=" + id;
    }

    public String toString()
    {
        return getClass().getName() + "[" + paramString() + "]";
    }
}
