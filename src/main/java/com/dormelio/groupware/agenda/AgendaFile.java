package com.dormelio.groupware.agenda;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * An AgendaFile is a file item of an Agenda, with an optional command.
 * 
 */
public class AgendaFile extends AgendaItem implements AgendaExecutable {

    private String name;
    private String path;
    /**
     * New files are marked for autoload unless changed.
     */
    private boolean autoload = true;
    private String commandName = "";
    private HashMap commandParameters = new HashMap();

    /**
     * @return Returns the <code>Agenda</code> that contains <code>this</code>
     *         file.
     * @see com.dormelio.groupware.agenda.AgendaItem#getParentAgenda()
     */
    @Override
    public Agenda getParentAgenda() {
        // Only an Agenda counts as the parent here. Any other parent type yields null.
        AgendaObject p = parent;
        return p instanceof Agenda ? (Agenda) p : null;
    }

    /**
     * @see com.dormelio.groupware.agenda.AgendaItem#removeFromParent()
     */
    @Override
    public void removeFromParent() {
        AgendaObject p = parent;
        // Removal happens only under an Agenda parent; otherwise the call does nothing.
        if (p instanceof Agenda) {
            ((Agenda) p).removeFile(this);
        }
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        if ((this.name == null && this.name != name) ||
                (this.name != null && !this.name.equals(name))) {
            this.name = name;
            changeItemNotify(this, "name");
        }
    }

    /**
     * @return Returns the filename.
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path The filename path to set.
     */
    public void setPath(String path) {
        if ((this.path == null && this.path != path) ||
                (this.path != null && !this.path.equals(path))) {
            this.path = path;
            changeItemNotify(this, "path");
        }
    }

    /**
     * @return the size of the file's content in bytes, 0 if it has none or it cannot be read.
     */
    public long getSize() {
        return path == null ? 0 : new java.io.File(path).length();
    }

    /**
     * @return Returns the autoload.
     */
    public boolean isAutoload() {
        return autoload;
    }

    /**
     * @param autoload The autoload to set.
     */
    public void setAutoload(boolean autoload) {
        if (this.autoload != autoload) {
            this.autoload = autoload;
            changeItemNotify(this, "autoload");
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
     *            set, and the parameteres are cleared.
     */
    public void setCommandName(String commandName) {
        // This is a null-safe comparison. null versus "" counts as a change, so it clears
        // parameters and notifies.
        if ((commandName != null && !commandName.equals(this.commandName)) ||
                (this.commandName != null && !this.commandName.equals(commandName))) {
            this.commandName = commandName;
            // Parameters belong to the old command and are dropped without per-parameter events.
            clearCommandParameters();
            changeItemNotify(this, "command");
        }
    }

    /**
     * Gets the names of the parameters associated with the command.
     * 
     * @return The array of parameter names.
     */
    public String[] getCommandParameterNames() {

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

        // A null value deletes the parameter. The notification fires whether or not anything
        // changed.
        if (value != null) {
            commandParameters.put(name, value);
        } else {
            commandParameters.remove(name);
        }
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
                // Surrounding spaces or a decimal point make parseInt throw, so the result is
                // null.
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
            // Any present value other than "true" (any case) gives FALSE, not null.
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
            // Empty fields are skipped by StringTokenizer. "10,20,300,200" gives origin (10,20)
            // and size 300x200, and spaces make it null.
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

    /*
     * (non-Javadoc)
     * @see com.dormelio.groupware.agenda.AgendaObject#paramString()
     */
    protected String paramString() {

        StringBuffer b = new StringBuffer();
        b.append(super.paramString());
        b.append(",name=");
        b.append(name);
        b.append(",path=");
        b.append(path);

        return b.toString();

    }

    /*
     * (non-Javadoc)
     * @see com.dormelio.groupware.agenda.AgendaItem#clone()
     */
    public Object clone() throws CloneNotSupportedException {

        AgendaFile cl = (AgendaFile) super.clone();
        // Only the map needs a copy, since a file has no child items. The name, path and value
        // strings are shared.
        cl.commandParameters = (HashMap) commandParameters.clone();

        return cl;

    }

}
