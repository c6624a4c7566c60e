package net.eltario.familiarsreimaginedapi.familiars.forged;

/**
 * How a forged familiar moves, each paired with a label for display. The order is relied on: the
 * creation screen cycles by ordinal and the network codec writes the ordinal.
 */
public enum MovementType {
    /**
     * Append new constants at the end; inserting or reordering changes which constant a sent
     * ordinal decodes to.
     */
    WALKING("Walking"),
    FLYING("Flying"),
    SWIMMING("Swimming");

    private final String displayName;

    MovementType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
