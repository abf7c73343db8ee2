package com.dormelio.groupware.agenda.module.action;

import java.util.ArrayList;

import javax.swing.Icon;

/**
 * Describes one action: the command interface it runs, its display data, the file extensions it
 * handles and its parameters.
 */
public class ActionInfo
{
    private Class commandInterface;
    private Icon icon;
    private String displayName;
    private String defaultDescription;
    private String tokenDescription;
    private ArrayList extensions;
    private ArrayList parameters;
    /**
     * Shared by all instances. It is resolved by name on the first isLoadAction call and reused
     * after that.
     */
    static Class loadCommandClass;

    /**
     * Creates a new ActionInfo instance.
     *
     * @param commandInterface command interface
     * @param icon the icon
     * @param displayName display name
     */
    public ActionInfo(Class commandInterface, Icon icon, String displayName)
    {
        this.commandInterface = commandInterface;
        this.icon = icon;
        this.displayName = displayName;
    }

    /**
     * Gets the commandInterface.
     *
     * @return Returns a Class
     */
    public Class getCommandInterface()
    {
        return commandInterface;
    }

    /**
     * Gets the icon.
     *
     * @return Returns a Icon
     */
    public Icon getIcon()
    {
        return icon;
    }

    /**
     * Gets the displayName.
     *
     * @return Returns a String
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Tells whether the command interface is a load command.
     *
     * @return a boolean
     */
    public boolean isLoadAction()
    {
        // True when commandInterface is LoadCommand or a subtype of it. If the class cannot be
        // found, this throws NoClassDefFoundError. A null commandInterface makes isAssignableFrom
        // throw NullPointerException.
        return ((loadCommandClass == null) ? (loadCommandClass =
                forName("com.dormelio.engine.command.LoadCommand")) : loadCommandClass)
                        .isAssignableFrom(commandInterface);
    }

    /**
     * Sets the defaultDescription.
     *
     * @param defaultDescription The defaultDescription to set
     */
    public void setDefaultDescription(String defaultDescription)
    {
        this.defaultDescription = defaultDescription;
    }

    /**
     * Gets the defaultDescription.
     *
     * @return Returns a String
     */
    public String getDefaultDescription()
    {
        // Falls back to the display name while no default description is set, so this returns null
        // only when both are null.
        return (defaultDescription != null) ? defaultDescription : getDisplayName();
    }

    /**
     * Sets the tokenDescription.
     *
     * @param tokenDescription The tokenDescription to set
     */
    public void setTokenDescription(String tokenDescription)
    {
        this.tokenDescription = tokenDescription;
    }

    /**
     * Gets the tokenDescription.
     *
     * @return Returns a String
     */
    public String getTokenDescription()
    {
        return tokenDescription;
    }

    /**
     * Adds a file extension handled by this action.
     *
     * @param extension an extension
     */
    public void addExtension(String extension)
    {
        synchronized (this) {
            if (extensions == null) {
                extensions = new ArrayList();
            }
        }

        extensions.add(extension);
    }

    /**
     * Tells whether the given extension has been added.
     *
     * @param extension an extension
     *
     * @return a boolean
     */
    public boolean containsExtension(String extension)
    {
        // Matching uses String.equals, so case counts: "PDF" does not match "pdf". An action with
        // no extensions added matches nothing.
        return (extensions != null) ? extensions.contains(extension) : false;
    }

    /**
     * Adds a parameter to this action.
     *
     * @param parameter a parameter to add
     */
    public void addParameter(ActionParameter parameter)
    {
        synchronized (this) {
            if (parameters == null) {
                parameters = new ArrayList();
            }
        }

        parameters.add(parameter);
    }

    /**
     * Gets the parameters of this action.
     *
     * @return an array of parameters
     */
    public synchronized ActionParameter[] getParameters()
    {
        // Parameters come back in the order they were added. The result is a zero-length array,
        // not null, when none were added.
        return (parameters != null)
                ? (ActionParameter[]) parameters.toArray(new ActionParameter[0])
                : new ActionParameter[0];
    }

    /**
     * Gets the parameter with the given name.
     *
     * @param name the parameter's name
     * @return the parameter, or null if the action has none of that name
     */
    public synchronized ActionParameter getParameter(String name)
    {
        for (int i = 0; parameters != null && i < parameters.size(); i++)
        {
            ActionParameter p = (ActionParameter) parameters.get(i);
            if (p.getName().equals(name))
            {
                return p;
            }
        }
        return null;
    }

    /**
     * Gets the dependencies of this action on others of one relationship. No action of the
     * agenda declares dependencies, so there are none.
     *
     * @param relationship one of the ActionDependency relationship constants
     * @return the dependencies, possibly empty but not null
     */
    public ActionDependency[] getDependencies(int relationship)
    {
        return new ActionDependency[0];
    }

    /**
     * Loads a class by name.
     *
     * @param className a class name
     *
     * @return a class
     */
    static Class forName(String className)
    {
        try {
            // The checked ClassNotFoundException is rethrown as an Error so callers need not
            // declare it. Only the message is carried over, not the cause.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
