package com.dormelio.groupware.agenda.module.action;

/**
 * <code>ActionDependency</code> documents a dependency relationship between two
 * command interfaces, such that the status of one is affected by the status of
 * the other.
 * 
 */
public class ActionDependency {
    //############################################################################
    //# Constants
    //############################################################################

    /**
     * Indicates no dependency between the actions.
     */
    public static final int IGNORES = 0;

    /**
     * Indicates that this action is activated by the other.
     */
    public static final int ACTIVATED_BY = 1;

    /**
     * Indicates that this action is deactivated by the other.
     */
    public static final int DEACTIVATED_BY = 2;

    /**
     * Indicates that this action is enabled by the other.
     */
    public static final int ENABLED_BY = 3;

    /**
     * Indicates that this action is disabled by the other.
     */
    public static final int DISABLED_BY = 4;

    //############################################################################
    //# Instance variables
    //############################################################################

    /**
     * Relationship of this action to the other command.
     */
    private int relationship;

    /**
     * The other command interface, with which this is made dependent.
     */
    private Class otherCommand;

    /**
     * The parameter which triggers the relationship (if any).
     */
    private String parameter;

    /**
     * The parameter which is triggered in the other action (if any).
     */
    private String otherParameter;

    //############################################################################
    //# Construction
    //############################################################################

    /**
     * Constructs a new <code>ActionDependency</code> for the specified command
     * interface.
     * 
     * @param relationship indicates the relationship of this action to the other.
     * @param otherCommand the command interface on which this is dependent.
     */
    public ActionDependency(int relationship, Class otherCommand) {
        // Both parameter names are null, so the dependency is not tied to any particular
        // parameter.
        this(relationship, otherCommand, null, null);
    }

    /**
     * Constructs a new <code>ActionDependency</code> for the specified command
     * interface, possibly involving specific parameters of each.
     * 
     * @param relationship indicates the relationship of this action to the other.
     * @param otherCommand the command interface on which this is dependent.
     * @param parameter the parameter on this interface which triggers the dependency
     *          relationship.
     * @param otherParameter the parameter on the other interface which is triggered
     *          by this dependency.
     */
    public ActionDependency(int relationship, Class otherCommand, String parameter,
            String otherParameter) {
        // relationship is stored without checking it against the constants.
        // ActionInfo.addDependency sets a flag only for ACTIVATED_BY through DISABLED_BY, so
        // IGNORES or any other value sets none.
        this.relationship = relationship;
        this.otherCommand = otherCommand;
        this.parameter = parameter;
        this.otherParameter = otherParameter;
    }

    //############################################################################
    //# Accessors
    //############################################################################

    /**
     * Queries the relationship of this action with its other.
     * 
     * @return one of the relationship constants.
     */
    public int getRelationship() {
        // This may be a value outside the constants, since the constructor accepts any int.
        return relationship;
    }

    /**
     * Queries the command interface of the other action with which this is
     * correlated.
     * 
     * @return the other command interface.
     */
    public Class getOtherCommand() {
        // ActionInfo uses this as its map key, so a second dependency on the same command replaces
        // the first.
        return otherCommand;
    }

    /**
     * Queries the parameter for this action which is involved in the dependency
     * relationship.
     * 
     * @return the parameter name.
     */
    public String getParameter() {
        // This is null when the two-argument constructor was used.
        return parameter;
    }

    /**
     * Queries the parameter on the other action which is triggered by this
     * dependency (if any).
     * 
     * @return the parameter name.
     */
    public String getOtherParameter() {
        // This is null when the two-argument constructor was used.
        return otherParameter;
    }
}
