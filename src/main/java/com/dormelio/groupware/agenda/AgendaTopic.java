package com.dormelio.groupware.agenda;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <b>AgendaTopic</b> is an {@link AgendaNode} implementation for an agenda 
 * topic.
 * <p>
 * This item contains a name, a note and a collection of support nodes.
 */
public class AgendaTopic
    extends AgendaNode
{
  	/** The topic name. */
    private String name;

    /** The note for this topic. */
	private String note = "";    

    /** The collection of support nodes. */
    private ArrayList nodes = new ArrayList();

    /**
     * Default constructor.
     */
    public AgendaTopic()
    {
    }

    /**
     * Mark the topic as being covered or pending. Override to change all the
     * support nodes too.
     * 
     * @param covered
     *                    <tt>true</tt> to mark the topic and all its support
     *                    nodes covered; <tt>false</tt> to mark them pending.
     */
    public void setCovered(boolean covered)
    {
        // Nothing happens, not even a notification, when the topic is already in the requested
        // state.
        if (this.covered != covered)
        {
            // Support nodes are set before the topic's own flag. Only nodes whose state differs
            // are touched.
            synchronized (nodes)
            {
                Iterator itr = nodes.iterator();

                while (itr.hasNext())
                {
                    AgendaNode node = (AgendaNode) itr.next();

                    if (node.isCovered() != covered)
                        node.setCovered(covered);
                }
            }

            setCoveredInternal(covered);
        }
    }

    /**
     * Internally set the covered field.
     * 
     * @param covered
     *                    <tt>true</tt> to mark the topic covered;
     *                    <tt>false</tt> if not.
     */
    private void setCoveredInternal(boolean covered)
    {
        // changeItemNotify also uses this method rather than setCovered. A state derived from the
        // nodes is therefore never pushed back down onto them.
        this.covered = covered;

        changeItemNotify(this, "covered");
    }

    /**
     * Get the topic name.
     * 
     * @return The topic name.
     */
    public String getName()
    {
        return name;
    }


    /**
     * Set the topic name.
     * 
     * @param name
     *                The topic name.
     */
    public void setName(String name)
    {
        // Null-safe change test. Example: null to "Intro", "Intro" to "Outro" and "Intro" to null
        // each notify. Null to null and "Intro" to "Intro" do not.
        if ((this.name == null && this.name != name) ||
             this.name != name && !this.name.equals(name))
        {
            this.name = name;
            
            changeItemNotify(this, "name");
        }
    }


	/**
	 * Get the topic note.
	 * 
	 * @return The topic note.
	*/
	public String getNote() 
	{
	    return note;
	}


    /**
	 * Set the topic note.
	 * 
	 * @param note
	 *                The topic note.
	 */
	public void setNote(String note) 
	{
	    // Same null-safe change test as setName.
	    if ((this.note == null && this.note != note) ||
	            this.note != note && !this.note.equals(note))
        {
	        this.note = note;
            
	        changeItemNotify(this, "note");
        }
	}

    
    /**
     * Add a support node to the collection. The node is set to end of the 
     * collection.
     * 
     * @param node
     *                    the node to add.
     */
    public void addNode(AgendaNode node)
    {
        addNode(node, -1);
    }

    /**
     * Add a support node to the collection. If the index is negative, the
     * node is added to the end.
     * 
     * @param node
     *                    the node to add.
     */
    public void addNode(AgendaNode node, int index)
    {
        // A node that already has a parent is detached first, so it is never listed under two
        // parents.
        if (node.parent != null)
            node.removeFromParent();

        node.parent = this;
        
        // A non-negative index must not exceed getNodeCount(), or ArrayList.add throws
        // IndexOutOfBoundsException. Listeners receive the index as given, which is -1 for an
        // append.
        if (index >= 0)
            nodes.add(index, node);
        else
            nodes.add(node);

        addItemNotify(node, index);
    }

    /**
     * Remove a support node from the collection.
     * 
     * @param node
     *                    the node to remove.
     */
    public void removeNode(AgendaNode node)
    {
        // Only a node that was actually in the list triggers a notification.
        if (nodes.remove(node))
            removeItemNotify(node);
    }

    /**
     * Get the number of support nodes in the collection.
     * 
     * @return The number of support nodes in the collection.
     */
    public int getNodeCount()
    {
        return nodes.size();
    }

    /**
     * Get the support node for the given index.
     * 
     * @param index
     *                    the support node index.
     * 
     * @return The support node at the given index.
     * 
     * @exception IndexOutOfBoundsException
     *                                      if the index is invalid.
     */
    public AgendaNode getNode(int index)
    {
        return (AgendaNode)nodes.get(index);
    }

    /**
     * Get the the index of the given support node.
     * 
     * @param node
     *                    the node to get the index for.
     * 
     * @return The index, or <tt>-1</tt> if node not in collection.
     */
    public int getNodeIndex(AgendaNode node)
    {
        return nodes.indexOf(node);
    }

    /**
     * Get all the support nodes in the collection.
     * 
     * @return An array with the collection of support nodes, possibly
     *         emtpy but not <tt>null</tt>.
     */
    public synchronized AgendaNode[] getNodes()
    {
        // Returns a new array, so changing it does not change this topic's nodes.
        ArrayList list = new ArrayList();
        Iterator itr = nodes.iterator();

        while (itr.hasNext())
        {
            AgendaNode node = (AgendaNode) itr.next();

            list.add(node);
        }

        return (AgendaNode[])list.toArray(new AgendaNode[0]);
    }

    /**
     * Handle a change notification from one of nodes in the hierarchy. If the
     * covered state change, then mark this topic covered if all of the nodes
     * are covered and the topic is pending, or mark the topic pending if one
     * of the nodes is pending.
     * 
     * @param item
     *                    the item that changed.
     * @param property
     *                    the property that changed.
     */
    void changeItemNotify(AgendaItem item, String property)
    {
        super.changeItemNotify(item, property);

        // Changes reported by the topic itself are skipped, so its own covered notification does
        // not cause a recount. The topic is covered only when every support node is covered; one
        // pending node makes it pending.
        if (item != this && property.equals("covered"))
        {
            boolean covered = true;

            synchronized (nodes)
            {
                Iterator itr = nodes.iterator();

                while (itr.hasNext())
                {
                    AgendaNode node = (AgendaNode) itr.next();

                    if (!node.isCovered())
                    {
                        covered = false;
                        break;
                    }
                }
            }

            if (this.covered != covered)
                setCoveredInternal(covered);
        }
    }

    /**
     * Get a string representation of constructor parameters.
     * 
     * @return A string listing the constructor parameter values.
     */
    protected String paramString()
    {
        return 
            new StringBuffer()
                .append(super.paramString())
                .append(",name=")
                .append(name)
                .toString();
    }

    /**
     * Get a clone of this topic.
     * 
     * @return A clone of this item.
     * 
     * @exception CloneNotSupportedException
     *                                        if clone fails.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        AgendaTopic copy = (AgendaTopic)super.clone();

        // super.clone() leaves the copy sharing this list. A fresh list of cloned nodes keeps the
        // two topics independent, and addNode makes the copy the parent of each clone.
        copy.nodes = new ArrayList();
        
        synchronized (nodes)
        {
            Iterator itr = nodes.iterator();

            while (itr.hasNext())
            {
                AgendaNode node = (AgendaNode) itr.next();

                copy.addNode((AgendaNode)node.clone());
            }
        }
        
        return copy;
    }
}
