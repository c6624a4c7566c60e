package net.eltario.familiarsreimaginedapi.screen.familiarsmenu;

/**
 * Layout values are mutable statics, and those built from MASTER_Y_OFFSET read it once at class
 * initialisation, so changing MASTER_Y_OFFSET later does not move them.
 */
public class FamiliarsServerMenuConfig {

    // Master offset for all Y coordinates to shift everything up/down
    public static int MASTER_Y_OFFSET = 0;

    // Window positioning and dimensions
    public static int WINDOW_OFFSET_X = -203 + 1; // Left side positioning
    /**
     * Same x shift as the selection window in the static layer (screenWidth / 2 - 203 + 1); keep
     * the two in step.
     */
    public static int WINDOW_OFFSET_Y = MASTER_Y_OFFSET;

    // Scroll panel configurations
    public static int SCROLL_PANEL_WIDTH = 148 - 10; // 138
    public static int SCROLL_PANEL_HEIGHT = 200;
    public static int SCROLL_PANEL_OFFSET_X = 2;
    public static int SCROLL_PANEL_OFFSET_Y = 10 + MASTER_Y_OFFSET;

    // Button grid configuration
    public static int BUTTON_SIZE = 32 + 4;
    public static int BUTTON_PADDING = 4; // Space between buttons
    public static int BUTTONS_PER_ROW = 3;
    public static int BUTTON_GRID_OFFSET_X = 8;
    public static int BUTTON_GRID_OFFSET_Y = MASTER_Y_OFFSET;

    // Status filter button configuration
    public static int STATUS_FILTER_BUTTON_SIZE = 22;
    /**
     * Status and pack filter buttons share the y of -120, so they sit on one row, 116 px apart
     * horizontally.
     */
    public static int STATUS_FILTER_BUTTON_X = -68;
    // Place filter button on the stats row
    public static int STATUS_FILTER_BUTTON_Y = -120 + MASTER_Y_OFFSET;

    // Pack filter button
    public static int PACK_FILTER_BUTTON_SIZE = 22;
    public static int PACK_FILTER_BUTTON_X = 48;
    // Pack filter button sits on the same row as status filter
    public static int PACK_FILTER_BUTTON_Y = -120 + MASTER_Y_OFFSET;

    // Enable all button configuration
    public static int ENABLE_ALL_BUTTON_WIDTH = 60;
    public static int ENABLE_ALL_BUTTON_HEIGHT = 20;
    /**
     * Enable All spans -61 to -1 at width 60, so Disable All at -1 starts exactly at its right
     * edge; widen one and they overlap.
     */
    public static int ENABLE_ALL_BUTTON_X = -61;
    public static int ENABLE_ALL_BUTTON_Y = 128 + MASTER_Y_OFFSET;

    // Disable all button configuration
    public static int DISABLE_ALL_BUTTON_WIDTH = 60;
    public static int DISABLE_ALL_BUTTON_HEIGHT = 20;
    public static int DISABLE_ALL_BUTTON_X = -1; // To the right of Enable All
    public static int DISABLE_ALL_BUTTON_Y = 128 + MASTER_Y_OFFSET;

    // Toggle button size
    public static int TOGGLE_SIZE = 16;

    // Element positioning offsets
    public static int TOGGLE_OFFSET_X = -18;
    public static int TOGGLE_OFFSET_Y = 2;

    // Scroll bar configuration
    public static int SCROLLBAR_WIDTH = 4;
    public static int SCROLLBAR_RIGHT_OFFSET = 6; // Offset from right edge of scroll panel

    // Title and header elements
    public static int TITLE_OFFSET_Y = -115 + MASTER_Y_OFFSET;

    // Stats display configuration
    public static int STATS_BOX_Y = -150 + MASTER_Y_OFFSET;
    public static int STATS_BOX_HEIGHT = 20;
    public static int STATS_BOX_PADDING = 4;
    /**
     * Colours with a nonzero top byte carry alpha; the text colours below have no alpha byte.
     */
    public static int STATS_BOX_BG_COLOR = 0x80000000; // Semi-transparent black
    public static int STATS_BOX_BORDER_COLOR = 0x40FFFFFF; // Semi-transparent white
    public static int STATS_TEXT_COLOR = 0xFFFFFF; // White for readability
    public static int ENABLED_TEXT_COLOR = 0x55FF55; // Green for enabled
    public static int DISABLED_TEXT_COLOR = 0xFF5555; // Red for disabled
    public static int FILTERED_TEXT_COLOR = 0xFFFF55; // Yellow for filtered

    // Status filter text and constants
    public static String ALL_FILTER_TEXT = "Show All";
    public static String ENABLED_FILTER_TEXT = "Show Enabled";
    public static String DISABLED_FILTER_TEXT = "Show Disabled";

    // Pack filter text and constants
    public static String PACK_FILTER_PREFIX = "Pack: ";
    /**
     * Sentinel for the pack filter meaning no pack restriction; it must not collide with a real
     * pack name.
     */
    public static String ALL_PACKS_VALUE = "ALL";

    // Filter button short labels (single characters for button display)
    public static String STATUS_ALL = "A";
    public static String STATUS_ENABLED = "E";
    public static String STATUS_DISABLED = "D";

    // Button text
    public static String ENABLE_ALL_TEXT = "Enable All";
    public static String DISABLE_ALL_TEXT = "Disable All";

    // Back button configuration
    public static int BACK_BUTTON_WIDTH = 43 + 9;
    public static int BACK_BUTTON_HEIGHT = 20;
    public static int BACK_BUTTON_OFFSET_Y = 98 + MASTER_Y_OFFSET;
    public static int BACK_BUTTON_OFFSET_X = 230 - 25; // 205

    // Button text
    public static String BACK_BUTTON_TEXT = "Back";

    // Button highlight and tooltip layering
    public static int BUTTON_HIGHLIGHT_COLOR = 0x80FFFFFF; // Semi-transparent white for highlighting
    /**
     * Above the 500 z shift used for the title and XP bar in the static layer, so tooltips draw
     * over them.
     */
    public static int TOOLTIP_Z_LEVEL = 400; // Z-level for tooltip rendering

    // Button text colors for consistency
    public static int ENABLE_ALL_TEXT_COLOR = 0x55FF55; // Green
    public static int DISABLE_ALL_TEXT_COLOR = 0xFF5555; // Red
    public static int BACK_BUTTON_TEXT_COLOR = 0xFFD700; // Gold
    public static int TITLE_TEXT_COLOR = 0xFFD700; // Gold for title

    // Ability configuration button positions (Y offsets from center), spaced by ~53 px
    public static int ABILITY_SLOT1_Y = -63 + MASTER_Y_OFFSET;
    public static int ABILITY_SLOT2_Y = -10 + MASTER_Y_OFFSET;
    public static int ABILITY_SLOT3_Y = 43 + MASTER_Y_OFFSET;
}
