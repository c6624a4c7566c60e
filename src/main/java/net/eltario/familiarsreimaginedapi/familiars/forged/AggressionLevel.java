/*
 * Four aggression levels, each paired with a fixed short label string that getDisplayName returns
 * unchanged.
 */
package net.eltario.familiarsreimaginedapi.familiars.forged;

public enum AggressionLevel {
    AGGRESSIVE("Agg"),
    GUARDING("Grd"),
    SELF_DEFENSE("S-Def"),
    PASSIVE("Pass");

    private final String displayName;

    AggressionLevel(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
