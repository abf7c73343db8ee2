package com.dormelio.groupware.agenda;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * An AgendaAction executes a command or sequence of commands.
 * 
 */
public class AgendaAction extends AgendaNode implements AgendaExecutable {

    private String description;
    private String commandName = "";
    private HashMap commandParameters = new HashMap();
    private String note = "";
    private ArrayList actions = new ArrayList();

    /*
     * (non-Javadoc)
     * @see com.dormelio.groupware.agenda.AgendaNode#isCovered()
     */
    @Override
    public boolean isCovered() {
        return covered;
    }

    /*
     * (non-Javadoc)
     * @see com.dormelio.groupware.agenda.AgendaNode#setCovered(boolean)
     */
    @Override
    public void setCovered(boolean covered) {
        // Children are updated before this action. Each child's change climbs into this action's
        // changeItemNotify, which recomputes coverage from the children. The last call then sets
        // this action's own state and notifies even if that recompute already matched it.
        if (this.covered != covered) {
            // The children list stays locked while each child's notification climbs the parent
            // chain.
            synchronized (actions) {
                Iterator itr = actions.iterator();
                while (itr.hasNext()) {
                    AgendaAction act = (AgendaAction) itr.next();
                    if (act.isCovered() != covered) {
                        act.setCovered(covered);
                    }
                }
            }
            // Uses the internal setter so the change is not pushed down to the children a second
            // time.
            setCoveredInternal(covered);
        }
    }

    /**
     * Sets the coverage state for <code>this</code> action without recursing to
     * the child actions.
     * 
     * @param covered the new coverage state
     */
    private void setCoveredInternal(boolean covered) {

        // Writes the field directly and never touches the children. This is what lets a
        // child-driven recompute update the parent without recursing back down.
        this.covered = covered;
        changeItemNotify(this, "covered");

    }

    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description The description to set.
     */
    public void setDescription(String description) {
        // This is a null-safe equality test, and a notification is sent only on a real change. For
        // example, null to "x" notifies, while null to null does nothing.
        if ((this.description == null && this.description != description) ||
                (this.description != null && !this.description.equals(description))) {
            this.description = description;
            changeItemNotify(this, "description");
        }
    }

    /**
     * @return Returns the commandName.
     */
    public String getCommandName() {
        return commandName;
    }

    /**
     * @param commandName The commandName to set. A parameter-less command is
     *            set, or a compound action if this parameter is
     *            <code>null</code> or empty.
     */
    public void setCommandName(String commandName) {
        // Any real change of command drops all parameters, because they belong to the old command.
        // Changing "" to "" does nothing and keeps the parameters.
        if ((this.commandName == null && this.commandName != commandName) ||
                (this.commandName != null && !this.commandName.equals(commandName))) {
            this.commandName = commandName;
            // Clearing sends no per-parameter notifications, only the single "command" change
            // below.
            clearCommandParameters();
            changeItemNotify(this, "command");
        }
    }

    /**
     * Gets the names of the parameters associated with the action.
     * 
     * @return The array of parameter names.
     */
    public String[] getCommandParameterNames() {

        // Returns a snapshot array, so callers may keep it while the map changes. HashMap gives no
        // defined order.
        return (String[]) commandParameters.keySet().toArray(new String[0]);

    }

    /**
     * Gets the value of a parameter as a string value.
     * 
     * @param name The name of the parameter.
     * @return The value of the parametere specified by name, or
     *         <code>null</code> if it does not exist.
     */
    public String getCommandParameter(String name) {

        return (String) commandParameters.get(name);

    }

    /**
     * Sets the parameter to a name-value pair. The name and value are both
     * stored as strings.
     * 
     * @param name The name of the parameter.
     * @param value The new value of the parameter.
     */
    public void setCommandParameter(String name, String value) {

        // A null value deletes the parameter instead of storing null.
        if (value != null) {
            commandParameters.put(name, value);
        } else {
            commandParameters.remove(name);
        }
        // Fires even when the value did not change or a removed name was absent.
        changeItemNotify(this, AgendaProtocol.formatParameterName(
                "parameter", name));

    }

    /**
     * Clears the parameters stored with the command name.
     */
    public void clearCommandParameters() {
        commandParameters.clear();
    }

    /**
     * Retrieves the command parameter specified by <code>name</code>.
     * 
     * @param name the name of the parameter to look up.
     * 
     * @return The value of the parameter (a String) or <code>null</code> if the
     *         parameter does not exist.
     */
    public String getStringParameter(String name) {

        return getCommandParameter(name);

    }

    /**
     * Retrieves the command parameter specified by <code>name</code>.
     * 
     * @param name the name of the parameter to look up.
     * 
     * @return The value of the parameter (an Integer) or <code>null</code> if
     *         the parameter does not exist or if the parameter value is not a
     *         decimal integer number.
     */
    public Integer getIntegerParameter(String name) {

        Integer i = null;
        String value = getCommandParameter(name);

        if (value != null) {
            try {
                // Surrounding spaces make parseInt throw, so " 5" yields null rather than 5.
                i = new Integer(Integer.parseInt(value));
            } catch (NumberFormatException ex) {
                i = null;
            }
        }

        return i;

    }

    /**
     * Retrieves the command parameter specified by <code>name</code>.
     * 
     * @param name the name of the parameter to look up.
     * 
     * @return The value of the parameter (a Boolean) or <code>null</code> if the
     *         parameter does not exist.
     */
    public Boolean getBooleanParameter(String name) {

        Boolean b = null;
        String value = getCommandParameter(name);

        if (value != null) {
            // Any present value other than "true" (any case) yields FALSE, not null; for example
            // "yes" gives FALSE.
            b = new Boolean(value.equalsIgnoreCase("true"));
        }

        return b;

    }

    /**
     * Retrieves the command parameter specified by <code>name</code>.
     * 
     * @param name the name of the parameter to look up.
     * 
     * @return The value of the parameter (a Rectangle) or <code>null</code> if
     *         the parameter does not exist or if the parameter is not formatted
     *         <code>xorigin,yorigin,width,height</code>.
     */
    public Rectangle getRectangleParameter(String name) {

        Rectangle r = null;
        String value = getCommandParameter(name);

        if (value != null) {
            // StringTokenizer skips empty fields, so "1,,2,3,4" still counts four tokens.
            // "10,20,300,200" gives origin (10,20) and size 300x200. A space after a comma makes
            // parseInt fail, giving null.
            StringTokenizer st = new StringTokenizer(value, ",");
            if (st.countTokens() == 4) {
                try {
                    int x = Integer.parseInt(st.nextToken());
                    int y = Integer.parseInt(st.nextToken());
                    int w = Integer.parseInt(st.nextToken());
                    int h = Integer.parseInt(st.nextToken());
                    r = new Rectangle(x, y, w, h);
                } catch (NumberFormatException ex) {
                    r = null;
                }
            }
        }

        return r;

    }

    /**
     * @return Returns the note.
     */
    public String getNote() {
        return note;
    }

    /**
     * @param note The note to set.
     */
    public void setNote(String note) {
        if ((this.note == null && this.note != note) ||
                (this.note != null && !this.note.equals(note))) {
            this.note = note;
            changeItemNotify(this, "note");
        }
    }

    /**
     * Adds a new action to the set of action steps for this compound action.
     * 
     * @param action the new action to be added to the sequential set.
     */
    public void addAction(AgendaAction action) {
        addAction(action, -1);
    }

    /**
     * Adds a new action to the set of action steps for this compound action.
     * 
     * @param action the new action to be added to the sequential set.
     * @param index the index to place the action at.
     */
    public void addAction(AgendaAction action, int index) {

        // Detaching first keeps an action out of two lists. If the old parent is this action, the
        // action is removed before re-adding, so index refers to the shortened list.
        if (action.parent != null) {
            action.removeFromParent();
        }

        // The parent is set before the insert and notification, so the add event climbs through
        // this action.
        action.parent = this;
        if (index >= 0) {
            actions.add(index, action);
        } else {
            actions.add(action);
        }
        // Any step turns this into a compound action. A non-empty command name and its parameters
        // are cleared here.
        setCommandName("");
        // Listeners receive -1 for an append, not the final position.
        addItemNotify(action, index);

    }

    /**
     * Removes an action from the set of action steps for this compound action.
     * 
     * @param action the new action to be removed from the sequential set of
     *            steps.
     */
    public void removeAction(AgendaAction action) {

        // A notification is sent only when the action was actually in the list.
        if (actions.remove(action)) {
            removeItemNotify(action);
        }

    }

    /**
     * Removes <code>this</code> node from its parent.
     */
    @Override
    public void removeFromParent() {

        AgendaObject p = parent;
        // Steps inside a compound action are removed through removeAction. Other parent types go
        // through the AgendaNode handling.
        if (p instanceof AgendaAction) {
            ((AgendaAction) p).removeAction(this);
        } else {
            super.removeFromParent();
        }

    }

    /**
     * Retrieves the number of actions stored as part of this compound action.
     * If no compound action steps are stored, this will return zero.
     * 
     * @return The number of actions in this compound action.
     */
    public int getActionCount() {
        return actions.size();
    }

    /**
     * Retrieves the specified action associated with this compound action.
     * 
     * @param index the location of the action to retrieve.
     * 
     * @return the action indexed as specified.
     */
    public AgendaAction getAction(int index) {
        return (AgendaAction) actions.get(index);
    }

    /**
     * Get the index of the specified action.
     * 
     * @param action the action that you want to find the index of.
     * @return the index of the specified action, or -1 if the action could not
     *         be found.
     */
    public int getActionIndex(AgendaAction action) {
        return actions.indexOf(action);
    }

    /**
     * Retrieves the sequential set of actions stored as part of this compound
     * action. If no compound action steps are stored, this will return an empty
     * array (zero elements long).
     * 
     * @return A copy of the set of compound action steps. Changes to the steps
     *         array should be made through the
     *         {@link #addAction(AgendaAction)} and
     *         {@link #removeAction(AgendaAction)} calls.
     */
    public synchronized AgendaAction[] getActions() {

        // Copies into a fresh array, so changes to the result never reach the step list.
        ArrayList list = new ArrayList();

        Iterator itr = actions.iterator();
        while (itr.hasNext()) {

            AgendaAction act = (AgendaAction) itr.next();
            list.add(act);

        }

        return (AgendaAction[]) list.toArray(new AgendaAction[0]);

    }

    /**
     * Determines if <code>this</code> is a compound action or a parameter-less
     * command.
     * 
     * @return <code>true</code> if this is a compound action or
     *         <code>false</code> if it contains a parameter-less command.
     */
    public boolean isCompoundAction() {
        // A new action, with an empty name and no steps, counts as compound. A command name is
        // ignored once any step exists.
        return getActionCount() != 0 ||
                commandName == null || commandName.length() == 0;
    }

    /*
     * (non-Javadoc)
     * @see com.dormelio.groupware.agenda.AgendaItem#changeItemNotify
     */
    void changeItemNotify(AgendaItem item, String property) {

        // The change is passed up first, so ancestors see the child's event before this action's
        // own coverage event.
        super.changeItemNotify(item, property);

        // Reacts only to coverage changes from below. The action's own changes (item == this) are
        // skipped to avoid a loop.
        if (item != this && property.equals("covered")) {

            // Covered only if every direct child is covered. A single uncovered child clears it.
            boolean covered = true;
            synchronized (actions) {
                Iterator itr = actions.iterator();
                while (itr.hasNext()) {
                    AgendaAction act = (AgendaAction) itr.next();
                    if (!act.isCovered()) {
                        covered = false;
                        break;
                    }
                }
            }

            if (this.covered != covered) {
                setCoveredInternal(covered);
            }

        }

    }

    /*
     * (non-Javadoc)
     * @see com.dormelio.groupware.agenda.AgendaItem#paramString()
     */
    protected String paramString() {

        StringBuffer b = new StringBuffer();
        b.append(super.paramString());
        b.append(",description=");
        b.append(description);
        b.append(",commandName=");
        b.append(commandName);

        return b.toString();

    }

    /*
     * (non-Javadoc)
     * @see com.dormelio.groupware.agenda.AgendaItem#clone()
     */
    public Object clone() throws CloneNotSupportedException {

        AgendaAction cl = (AgendaAction) super.clone();
        // The parameter map is copied so clone edits stay separate. The String values are shared.
        cl.commandParameters = (HashMap) commandParameters.clone();
        // super.clone shares the list reference, so a new list is needed. Each step is cloned and
        // added so its parent is the clone. The clone's parent is null, so these adds notify no
        // one.
        cl.actions = new ArrayList();
        synchronized (actions) {
            Iterator itr = actions.iterator();
            while (itr.hasNext()) {
                AgendaAction act = (AgendaAction) itr.next();
                cl.addAction((AgendaAction) act.clone());
            }
        }

        return cl;

    }

}
