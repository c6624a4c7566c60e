/*
 * Turns an inventory button position index (0 default, 1 top left, 2 bottom left, 3 bottom right,
 * 4 hidden) into pixel offsets and display labels. The chosen index is kept in the server world's
 * ServerConfigSavedData, and clientPosition holds a separate in-memory copy. The getters and
 * setters reach the saved data through getServerLevel.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.config;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.server.ServerLifecycleHooks;

public class InventoryButtonConfig {
    public static int DEFAULT_X = 66;
    public static int DEFAULT_Y = 9;

    public static int TOP_LEFT_X = 27;
    public static int TOP_LEFT_Y = 9;

    public static int BOTTOM_LEFT_X = 27;
    public static int BOTTOM_LEFT_Y = 69;

    public static int BOTTOM_RIGHT_X = 66;
    public static int BOTTOM_RIGHT_Y = 69;

    /**
     * Held only in memory and changed only through setClientButtonPosition; nothing here links it
     * to the server-side value.
     */
    private static int clientPosition = 0;

    /**
     * Returns 0 (Default) whenever getServerLevel finds no running server.
     */
    public static int getButtonPosition() {
        ServerLevel level = getServerLevel();
        if (level != null) {
            ServerConfigSavedData data = ServerConfigSavedData.get(level);
            return data.getInventoryButtonPosition();
        }
        return 0;
    }

    /**
     * Does nothing without a running server, so the value is neither stored nor remembered then.
     */
    public static void setButtonPosition(int position) {
        ServerLevel level = getServerLevel();
        if (level != null) {
            ServerConfigSavedData data = ServerConfigSavedData.get(level);
            data.setInventoryButtonPosition(position);
        }
    }

    public static int getClientButtonPosition() {
        return clientPosition;
    }

    public static void setClientButtonPosition(int position) {
        clientPosition = position;
    }

    public static void resetToDefault() {
        setButtonPosition(0);
    }

    /**
     * Uses the level returned by m_129783_ on the current server, so every caller shares one
     * ServerConfigSavedData.
     */
    private static ServerLevel getServerLevel() {
        if (ServerLifecycleHooks.getCurrentServer() != null) {
            return ServerLifecycleHooks.getCurrentServer().m_129783_();
        }
        return null;
    }

    /**
     * Any index outside 0–4 falls back to the default offsets. Index 4 uses -1000 on both axes to
     * place the button off screen.
     */
    public static int getOffsetX(int position) {
        return switch (position) {
            case 0 -> DEFAULT_X;
            case 1 -> TOP_LEFT_X;
            case 2 -> BOTTOM_LEFT_X;
            case 3 -> BOTTOM_RIGHT_X;
            case 4 -> -1000; // Hidden - moved off screen
            default -> DEFAULT_X;
        };
    }

    public static int getOffsetY(int position) {
        return switch (position) {
            case 0 -> DEFAULT_Y;
            case 1 -> TOP_LEFT_Y;
            case 2 -> BOTTOM_LEFT_Y;
            case 3 -> BOTTOM_RIGHT_Y;
            case 4 -> -1000; // Hidden - moved off screen
            default -> DEFAULT_Y;
        };
    }

    public static String getDisplayName(int position) {
        return switch (position) {
            case 0 -> "Default";
            case 1 -> "Top Left";
            case 2 -> "Bottom Left";
            case 3 -> "Bottom Right";
            case 4 -> "No Button";
            default -> "Default";
        };
    }

    /**
     * Only 4 counts as hidden; other out-of-range values are shown at the default spot.
     */
    public static boolean isHidden(int position) {
        return position == 4;
    }

    /**
     * Cycles 0→1→2→3→4→0; e.g. current 4 gives (4+1)%5 = 0.
     */
    public static int nextPosition(int current) {
        return (current + 1) % 5;
    }
}
