package com.dormelio.groupware.agenda;

/**
 * An AgendaNode represents a component of an Agenda that may potentially have a
 * parent.
 * 
 */
public abstract class AgendaNode extends AgendaItem {

    /**
     * Protected so AgendaAction can update it directly without going through setCovered's
     * notification.
     */
    protected boolean covered = false;
    private int duration = 0;

    /**
     * @return Returns the parent <code>AgendaNode</code> or <code>null</code>.
     */
    public AgendaNode getParent() {

        if (parent instanceof AgendaNode) {
            return (AgendaNode) parent;
        }
        return null;

    }

    /**
     * @return Returns the parent <code>Agenda</code> or <code>null</code>.
     * @see AgendaItem#getParentAgenda
     */
    public Agenda getParentAgenda() {

        // Climbs through parent nodes until an Agenda is found. If the chain ends on anything
        // else, the result is null.
        AgendaObject p = parent;

        if (p instanceof Agenda) {
            return (Agenda) p;
        } else if (p instanceof AgendaNode) {
            return ((AgendaNode) p).getParentAgenda();
        }

        return null;

    }

    /**
     * Determines if <code>this</code> node is an ancestor of the child node
     * <code>node</code> by walking up its parent chain.
     * 
     * @param node the node to check.
     * 
     * @return true if <code>this</code> node is an ancestor of <code>node</code>
     *         .
     */
    public boolean isAncestorOf(AgendaNode node) {

        // Starts at the node's parent, so a node is never its own ancestor. node must not be null.
        AgendaNode p = node.getParent();
        while (p != null) {
            if (p == this) {
                return true;
            }
            p = p.getParent();
        }

        return false;

    }

    /**
     * Removes <code>this</code> node from its parent.
     */
    public void removeFromParent() {

        AgendaObject p = parent;
        // Handles only Agenda and AgendaTopic parents. Any other parent leaves the node attached.
        if (p instanceof Agenda) {
            ((Agenda) p).removeNode(this);
        } else if (p instanceof AgendaTopic) {
            ((AgendaTopic) p).removeNode(this);
        }

    }

    public boolean canMoveUp() {

        Agenda agenda = getParentAgenda();
        return agenda != null && agenda.getNodeBefore(this, this instanceof AgendaAction) != null;

    }

    public boolean canMoveDown() {

        // The nodes below this one's own descendants are skipped, as the move skips them.
        Agenda agenda = getParentAgenda();
        if (agenda == null) {
            return false;
        }
        boolean intoCompound = this instanceof AgendaAction;
        AgendaNode next = agenda.getNodeAfter(this, intoCompound);
        while (next != null && isAncestorOf(next)) {
            next = agenda.getNodeAfter(next, intoCompound);
        }
        return next != null;

    }

    public boolean canMoveLeft() {
        return getParent() != null;
    }

    public boolean canMoveRight() {

        // The preceding sibling takes the node: a topic, or a compound action for an action.
        AgendaObject p = parent;
        AgendaNode sibling = null;
        if (p instanceof Agenda) {
            int idx = ((Agenda) p).getNodeIndex(this);
            sibling = idx > 0 ? ((Agenda) p).getNode(idx - 1) : null;
        } else if (p instanceof AgendaTopic) {
            int idx = ((AgendaTopic) p).getNodeIndex(this);
            sibling = idx > 0 ? ((AgendaTopic) p).getNode(idx - 1) : null;
        } else if (p instanceof AgendaAction && this instanceof AgendaAction) {
            int idx = ((AgendaAction) p).getActionIndex((AgendaAction) this);
            sibling = idx > 0 ? ((AgendaAction) p).getAction(idx - 1) : null;
        }
        if (sibling instanceof AgendaAction) {
            return this instanceof AgendaAction && ((AgendaAction) sibling).isCompoundAction();
        }
        return sibling instanceof AgendaTopic;

    }

    /**
     * @return Returns the covered state.
     */
    public boolean isCovered() {
        return covered;
    }

    /**
     * @param covered The covered state to set.
     */
    public void setCovered(boolean covered) {
        // A notification is sent only on an actual change.
        if (this.covered != covered) {
            this.covered = covered;
            changeItemNotify(this, "covered");
        }
    }

    /**
     * @return The estimated duration of this node.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Sets the estimated duration of this node.
     * 
     * @param duration the new duration to set.
     */
    public void setDuration(int duration) {

        if (this.duration != duration) {
            this.duration = duration;
            changeItemNotify(this, "duration");
        }

    }

    /*
     * (non-Javadoc)
     * @see com.dormelio.groupware.agenda.AgendaItem#paramString()
     */
    protected String paramString() {

        StringBuffer b = new StringBuffer();
        b.append(super.paramString());
        b.append(",covered=");
        b.append(covered);
        b.append(",duration=");
        b.append(duration);

        return b.toString();

    }

}
