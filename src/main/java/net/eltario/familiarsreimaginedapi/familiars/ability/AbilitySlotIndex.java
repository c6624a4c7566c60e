/*
 * Maps the category names "slot1" to "slot3" to zero-based slot indexes 0 to 2, and any other name
 * to -1.
 */
package net.eltario.familiarsreimaginedapi.familiars.ability;

public class AbilitySlotIndex {
    /**
     * Matching is exact and case-sensitive, so "Slot1" gives -1, and a null category throws
     * NullPointerException.
     */
    public static int getSlotIndex(String category) {
        return switch (category) {
            case "slot1" -> 0;
            case "slot2" -> 1;
            case "slot3" -> 2;
            default -> -1;
        };
    }
}
