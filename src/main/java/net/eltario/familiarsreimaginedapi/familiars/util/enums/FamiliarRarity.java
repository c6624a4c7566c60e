/*
 * Fixed set of rarity tiers, each pairing a display label with an RGB colour packed as 0xRRGGBB.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.enums;

public enum FamiliarRarity {
    COMMON("Common", 0xFFFFFF),          // White
    UNCOMMON("Uncommon", 0x00FF00),      // Green
    RARE("Rare", 0x00FFF6),              // Cyan
    EPIC("Epic", 0xF600FF),              // Purple
    LEGENDARY("Legendary", 0xFFA500),    // Orange
    UNIQUE("Unique", 0xFF69B4),          // Pink
    MYTHIC("Mythic", 0xFF0000);          // Red

    private final String displayName;
    /**
     * No alpha byte is packed in, so the top eight bits are zero for every tier.
     */
    private final int color;

    FamiliarRarity(final String displayName, final int color) {
        this.displayName = displayName;
        this.color = color;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getColor() {
        return color;
    }
}
