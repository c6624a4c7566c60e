package net.eltario.familiarsreimaginedapi.familiars.data;

import java.io.File;
import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

/**
 * Client-side handler for saving and loading Command Menu state.
 */
@OnlyIn(Dist.CLIENT)
public class ClientMenuStateHandler {
    
    // Directory and file configuration
    private static final String SAVE_FOLDER = "familiarsreimaginedapi";
    private static final String CLIENT_SUBFOLDER = "client";
    
    /**
     * Gets the file to save menu state to (player-specific)
     * @return The menu state file
     */
    private static File getStateFile() {
        // Get the game directory
        File gameDir = Minecraft.m_91087_().f_91069_;
        
        // Create the directory structure
        File apiFolder = new File(gameDir, SAVE_FOLDER);
        File clientFolder = new File(apiFolder, CLIENT_SUBFOLDER);
        // mkdirs is called on every lookup so that a save still finds its folder if the folder was
        // deleted while the game was running; its false return when the folder already exists is
        // ignored.
        clientFolder.mkdirs();
        
        // Use player UUID for the filename
        String playerUUID = Minecraft.m_91087_().f_91074_.m_20149_();
        // The file name is keyed by the local player's UUID, so each account on the same game
        // directory keeps separate menu state. This needs a player to be present, so callers must
        // run only while in a world.
        return new File(clientFolder, playerUUID + "_menu_state.dat");
    }
    
    /**
     * Saves the complete menu state to disk
     * 
     * @param stateTag The CompoundTag containing all UI state data
     */
    public static void saveMenuState(CompoundTag stateTag) {
        try {
            File stateFile = getStateFile();
            // The write runs inside the try so that a failed save is logged and dropped; it never
            // reaches the menu code that asked for it.
            NbtIo.m_128944_(stateTag, stateFile);
        } catch (IOException e) {
            FamiliarsModLogger.logError("[ClientMenuStateHandler] Failed to save menu state", e);
        }
    }
    
    /**
     * Loads the menu state from disk
     * 
     * @return The saved menu state CompoundTag, or a new empty tag if not found or unreadable
     */
    public static CompoundTag loadMenuState() {
        try {
            File stateFile = getStateFile();
            if (stateFile.exists()) {
                // When the file is missing, nothing is logged and the empty tag below is returned.
                // A file that exists but fails to read is logged, and it also falls through to the
                // empty tag.
                return NbtIo.m_128937_(stateFile);
            }
        } catch (IOException e) {
            FamiliarsModLogger.logError("[ClientMenuStateHandler] Failed to load menu state", e);
        }
        
        // Return a new empty tag if file doesn't exist or is unreadable
        return new CompoundTag();
    }
    
    /**
     * Creates a CompoundTag with all menu state information
     *
     * @param lastSortState Current sort state of the player grid
     * @param lastSelectedPack Currently selected pack name
     * @param lastScrollOffset Current scroll offset in the grid
     * @param useGeckoLibRender Whether to use 3D rendering
     * @param currentOverlayPosition Current position of the overlay
     * @param currentGridPreset Current active grid preset name
     * @param lastSelectedFamiliarId ID of the last selected familiar
     * @param lastSelectedFamiliarIndex Index of the last selected familiar
     * @param serverLastScrollOffset Server's last scroll offset
     * @param serverLastStatusSortState Server's last status sort state
     * @param serverLastSelectedPack Server's last selected pack
     * @param serverCurrentGridPreset Server's current grid preset
     * @param serverLastSelectedFamiliarId Server's last selected familiar ID
     * @param serverLastSelectedFamiliarIndex Server's last selected familiar index
     * @param currentForgedGridPreset Current active forged grid preset name
     * @param hudButtonPosition Current position of the HUD button
     * @return CompoundTag containing all menu state information
     */
    public static CompoundTag createStateTag(
        String lastSortState,
        String lastSelectedPack,
        int lastScrollOffset,
        boolean useGeckoLibRender,
        String currentOverlayPosition,
        String currentGridPreset,
        String lastSelectedFamiliarId,
        int lastSelectedFamiliarIndex,
        int serverLastScrollOffset,
        String serverLastStatusSortState,
        String serverLastSelectedPack,
        String serverCurrentGridPreset,
        String serverLastSelectedFamiliarId,
        int serverLastSelectedFamiliarIndex,
        String currentForgedGridPreset,
        int hudButtonPosition
    ) {
        CompoundTag tag = new CompoundTag();
        
        // GridPageManager state
        tag.m_128359_("lastSortState", lastSortState);
        // The other string fields are written without a null check, so callers must pass non-null
        // values for them.
        tag.m_128359_("lastSelectedPack", lastSelectedPack);
        tag.m_128405_("lastScrollOffset", lastScrollOffset);
        
        // Rendering preferences
        tag.m_128379_("useGeckoLibRender", useGeckoLibRender);
        
        // Overlay position
        tag.m_128359_("currentOverlayPosition", currentOverlayPosition);
        
        // Grid preset (client-side)
        tag.m_128359_("currentGridPreset", currentGridPreset);
        
        // Familiar selection
        if (lastSelectedFamiliarId != null) {
            // A null ID is skipped here because a CompoundTag cannot hold a null string. On load,
            // a missing key means "nothing selected".
            tag.m_128359_("lastSelectedFamiliarId", lastSelectedFamiliarId);
        }
        // The index is always written, even when the ID is null, so readers should check the ID
        // before trusting the index.
        tag.m_128405_("lastSelectedFamiliarIndex", lastSelectedFamiliarIndex);
        
        // Server state
        tag.m_128405_("serverLastScrollOffset", serverLastScrollOffset);
        tag.m_128359_("serverLastStatusSortState", serverLastStatusSortState);
        tag.m_128359_("serverLastSelectedPack", serverLastSelectedPack);
        tag.m_128359_("serverCurrentGridPreset", serverCurrentGridPreset);
        
        // Server familiar selection
        if (serverLastSelectedFamiliarId != null) {
            // This uses the same null rule as the client selection: the key is left out instead of
            // storing a null.
            tag.m_128359_("serverLastSelectedFamiliarId", serverLastSelectedFamiliarId);
        }
        tag.m_128405_("serverLastSelectedFamiliarIndex", serverLastSelectedFamiliarIndex);
        
        // Forged grid preset (client-side only, no server counterpart)
        tag.m_128359_("currentForgedGridPreset", currentForgedGridPreset);
        
        // HUD button position
        tag.m_128405_("hudButtonPosition", hudButtonPosition);
        
        return tag;
    }
}
