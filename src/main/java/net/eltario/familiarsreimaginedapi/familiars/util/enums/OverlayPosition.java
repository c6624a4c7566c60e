package net.eltario.familiarsreimaginedapi.familiars.util.enums;

/**
 * Where the HUD overlays sit, as an offset from the screen centre: the quick-swap row at (x, y),
 * the cooldown bars 30 and the quest progress 140 below it.
 */
public enum OverlayPosition {
    TOP_LEFT(-250, -170, "Top Left"),
    DEFAULT(-250, -60, "Default"),
    TOP_RIGHT(250, -170, "Top Right"),
    BOTTOM_RIGHT(250, 20, "Bottom Right"),
    HOTBAR(0, 70, "Above Hotbar"),
    /**
     * The overlays treat (0, 0) as switched off, so every other position must keep a non-zero
     * offset.
     */
    DISABLED(0, 0, "Disabled"),
    /**
     * Legacy value from older settings files; the menu shows it as DEFAULT and skips it when
     * cycling.
     */
    BOTTOM_LEFT(-250, 20, "Bottom Left");

    /**
     * Offsets from the screen centre, where negative means left or up, as in TOP_LEFT (-250,
     * -170). Only DISABLED may sit at (0, 0).
     */
    private final int x;
    private final int y;
    private final String description;

    OverlayPosition(final int x, final int y, final String description) {
        this.x = x;
        this.y = y;
        this.description = description;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * The readable name kept with each position; it is separate from the constant's name.
     */
    public String getDescription() {
        return description;
    }
}
