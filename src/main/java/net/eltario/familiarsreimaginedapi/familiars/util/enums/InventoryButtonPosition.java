/*
 * Lists placements for an inventory button as x/y offsets plus a label, with HIDDEN parking the
 * button far off at -1000, -1000 and next cycling through the placements.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.enums;

public enum InventoryButtonPosition {
    DEFAULT(66, 9, "Default"),
    TOP_LEFT(50, 8, "Top Left"),
    BOTTOM_LEFT(8, 60, "Bottom Left"),
    BOTTOM_RIGHT(152, 60, "Bottom Right"),
    HIDDEN(-1000, -1000, "No Button");
    
    private final int offsetX;
    private final int offsetY;
    private final String displayName;
    
    InventoryButtonPosition(final int offsetX, final int offsetY, final String displayName) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.displayName = displayName;
    }
    
    public int getOffsetX() {
        return offsetX;
    }
    
    public int getOffsetY() {
        return offsetY;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public boolean isHidden() {
        return this == HIDDEN;
    }
    
    // Get next position in order for easy toggling
    public InventoryButtonPosition next() {
        // Wraps in declaration order, so HIDDEN at ordinal 4 gives (4 + 1) % 5 = 0, which is
        // DEFAULT; reordering the constants changes the cycle.
        final InventoryButtonPosition[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
