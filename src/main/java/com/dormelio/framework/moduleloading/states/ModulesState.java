package com.dormelio.framework.moduleloading.states;

/**
 * An enabled module can go through the following states: <ol> <li>Setup Startup Runtime Shutdown</li> </ol> These
 * groups of the enum may be considered group of work that should happen when entering that group of states and exiting
 * that group of states. The only exception is the Runtime group which doesn't have any work associated with entering or
 * exiting that group.
 */
public class ModulesState implements Comparable<ModulesState> {
    private String name;
    private Grouping grouping;
    private int order;
    private Status status;

    /**
     * Represent whether the state of the module is entering/exiting. or not
     */
    public enum Status {ENTERING, EXITING}

    /**
     * The grouping in which this would live under
     */
    public enum Grouping {INIT, STARTUP, RUNTIME, SHUTDOWN}

    ModulesState(String name, Status status, Grouping grouping,
                 int order) {
        this.name = name;
        this.status = status;
        this.grouping = grouping;
        this.order = order;
    }

    /**
     * First compares by grouping then by order in the grouping
     *
     * @param other The non-null instance to compare
     * @return as definied by Comparable.compareTo
     */
    @Override
    public int compareTo(ModulesState other) {
        // Groupings sort in enum declaration order, INIT, STARTUP, RUNTIME, SHUTDOWN, and then by
        // ascending order within a grouping.
        if (other.grouping != grouping) {
            return grouping.compareTo(other.grouping);
        }

        return order - other.order;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        if (!(obj instanceof ModulesState)) { return false; }
        final ModulesState other = (ModulesState) obj;
        // Equality uses only name and status, so grouping and order do not affect it.
        return name.equals(other.name) && status.equals(other.status);
    }

    @Override
    public int hashCode() {
        // Hashing on the name alone stays consistent with equals, because equal states always
        // share a name.
        return name.hashCode();
    }

    /**
     * This rejects adding a state to a grouping other than the one it was built with.
     */
    void throwExceptionIfInvalidGrouping(Grouping grouping) {
        if (this.grouping != grouping) {
            throw new IllegalStateException("Can not add " + name + " to " + grouping + " it exists in " + this.grouping);
        }
    }

    @Override
    public String toString() {
        return name + ":" + status;
    }
}
