/*
 * Keeps the familiar menu's remembered UI state as a single lazily built instance: sort state,
 * pack filter, scroll offset, selected familiar, grid presets, overlay position and HUD button
 * position, plus a second set of fields prefixed "server". getInstance builds the instance once
 * from the tag that ClientMenuStateHandler.loadMenuState returns. After that, callers change
 * values through the setters or the public fields. Nothing is written back until save() passes all
 * sixteen values to ClientMenuStateHandler.createStateTag and saveMenuState. resetToDefaults is
 * the only method that saves by itself.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.config;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.eltario.familiarsreimaginedapi.familiars.data.ClientMenuStateHandler;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.OverlayPosition;

@OnlyIn(Dist.CLIENT)
public class ClientMenuSettings {
    /**
     * Assigned only inside getInstance, so the stored tag is read at most once while this class
     * stays loaded.
     */
    private static ClientMenuSettings instance;

    /**
     * Public and writable from outside; direct writes and setter calls both stay in memory until
     * save() runs.
     */
    public String lastSortState;
    public String lastSelectedPack;
    public int lastScrollOffset;
    public boolean useGeckoLibRender;
    /**
     * Holds an OverlayPosition constant name; getOverlayPositionEnum turns it back into the enum.
     */
    public String currentOverlayPosition;
    public String currentGridPreset;
    /**
     * Null means no familiar is remembered; load keeps null unless the tag passes the m_128441_
     * check for this key.
     */
    public String lastSelectedFamiliarId;
    public int lastSelectedFamiliarIndex;
    public int serverLastScrollOffset;
    public String serverLastStatusSortState;
    public String serverLastSelectedPack;
    public String serverCurrentGridPreset;
    public String serverLastSelectedFamiliarId;
    public int serverLastSelectedFamiliarIndex;
    public String currentForgedGridPreset;
    public int hudButtonPosition;

    /**
     * These defaults are repeated in resetToDefaults, so a changed default has to be edited in
     * both places.
     */
    private ClientMenuSettings() {
        this.lastSortState = "A";
        this.lastSelectedPack = "ALL";
        this.lastScrollOffset = 0;
        this.useGeckoLibRender = true;
        this.currentOverlayPosition = "DEFAULT";
        this.currentGridPreset = "DEFAULT";
        this.lastSelectedFamiliarId = null;
        this.lastSelectedFamiliarIndex = 0;
        this.serverLastScrollOffset = 0;
        this.serverLastStatusSortState = "A";
        this.serverLastSelectedPack = "ALL";
        this.serverCurrentGridPreset = "DEFAULT";
        this.serverLastSelectedFamiliarId = null;
        this.serverLastSelectedFamiliarIndex = 0;
        this.currentForgedGridPreset = "DEFAULT";
        this.hudButtonPosition = 0;
    }

    /**
     * Loads on the first call only; later calls return the same object with any unsaved changes it
     * holds.
     */
    public static ClientMenuSettings getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    /**
     * Starts from constructor defaults and only overwrites them when the loaded tag passes the
     * m_128456_ check.
     */
    private static ClientMenuSettings load() {
        CompoundTag stateTag = ClientMenuStateHandler.loadMenuState();
        ClientMenuSettings settings = new ClientMenuSettings();

        // Once this branch runs, every key is read without a presence check, except the two
        // familiar IDs. So a tag missing a key replaces that default with whatever the tag returns
        // for it. The forged preset is the only value given a fallback afterwards.
        if (!stateTag.m_128456_()) {
            settings.lastSortState = stateTag.m_128461_("lastSortState");
            settings.lastSelectedPack = stateTag.m_128461_("lastSelectedPack");
            settings.lastScrollOffset = stateTag.m_128451_("lastScrollOffset");
            settings.useGeckoLibRender = stateTag.m_128471_("useGeckoLibRender");
            settings.currentOverlayPosition = stateTag.m_128461_("currentOverlayPosition");
            settings.currentGridPreset = stateTag.m_128461_("currentGridPreset");
            if (stateTag.m_128441_("lastSelectedFamiliarId")) {
                settings.lastSelectedFamiliarId = stateTag.m_128461_("lastSelectedFamiliarId");
            }
            settings.lastSelectedFamiliarIndex = stateTag.m_128451_("lastSelectedFamiliarIndex");
            settings.serverLastScrollOffset = stateTag.m_128451_("serverLastScrollOffset");
            settings.serverLastStatusSortState = stateTag.m_128461_("serverLastStatusSortState");
            settings.serverLastSelectedPack = stateTag.m_128461_("serverLastSelectedPack");
            settings.serverCurrentGridPreset = stateTag.m_128461_("serverCurrentGridPreset");
            if (stateTag.m_128441_("serverLastSelectedFamiliarId")) {
                settings.serverLastSelectedFamiliarId = stateTag.m_128461_("serverLastSelectedFamiliarId");
            }
            settings.serverLastSelectedFamiliarIndex = stateTag.m_128451_("serverLastSelectedFamiliarIndex");
            settings.currentForgedGridPreset = stateTag.m_128461_("currentForgedGridPreset");
            // A null or empty stored preset becomes "DEFAULT", e.g. "" → "DEFAULT"; the other grid
            // presets get no such repair.
            if (settings.currentForgedGridPreset == null || settings.currentForgedGridPreset.isEmpty()) {
                settings.currentForgedGridPreset = "DEFAULT";
            }
            settings.hudButtonPosition = stateTag.m_128451_("hudButtonPosition");
        }

        return settings;
    }

    /**
     * The argument order must match createStateTag's parameters. A new setting needs matching
     * edits here, in the constructor, in load and in resetToDefaults.
     */
    public void save() {
        CompoundTag stateTag = ClientMenuStateHandler.createStateTag(
                lastSortState, lastSelectedPack, lastScrollOffset, useGeckoLibRender,
                currentOverlayPosition, currentGridPreset, lastSelectedFamiliarId, lastSelectedFamiliarIndex,
                serverLastScrollOffset, serverLastStatusSortState, serverLastSelectedPack, serverCurrentGridPreset,
                serverLastSelectedFamiliarId, serverLastSelectedFamiliarIndex, currentForgedGridPreset, hudButtonPosition
        );
        ClientMenuStateHandler.saveMenuState(stateTag);
    }

    /**
     * valueOf throws IllegalArgumentException for a name that is not a constant, e.g.
     * "CENTER_LEFT" if no such constant exists. The catch then repairs the field to "DEFAULT" in
     * memory only; it is not saved.
     */
    public OverlayPosition getOverlayPositionEnum() {
        try {
            return OverlayPosition.valueOf(currentOverlayPosition);
        } catch (IllegalArgumentException e) {
            currentOverlayPosition = "DEFAULT";
            return OverlayPosition.DEFAULT;
        }
    }

    public void setOverlayPosition(OverlayPosition position) {
        // Stores name() so that the valueOf call in getOverlayPositionEnum round-trips the same
        // constant.
        this.currentOverlayPosition = position.name();
    }

    public void setLastSortState(String sortState) {
        this.lastSortState = sortState;
    }

    public void setLastSelectedPack(String pack) {
        this.lastSelectedPack = pack;
    }

    public void setLastScrollOffset(int offset) {
        this.lastScrollOffset = offset;
    }

    public void setUseGeckoLibRender(boolean use) {
        this.useGeckoLibRender = use;
    }

    public void setCurrentGridPreset(String preset) {
        this.currentGridPreset = preset;
    }

    public void setLastSelectedFamiliarId(String familiarId) {
        this.lastSelectedFamiliarId = familiarId;
    }

    public void setLastSelectedFamiliarIndex(int index) {
        this.lastSelectedFamiliarIndex = index;
    }

    public void setServerLastScrollOffset(int offset) {
        this.serverLastScrollOffset = offset;
    }

    public void setServerLastStatusSortState(String state) {
        this.serverLastStatusSortState = state;
    }

    public void setServerLastSelectedPack(String pack) {
        this.serverLastSelectedPack = pack;
    }

    public void setServerCurrentGridPreset(String preset) {
        this.serverCurrentGridPreset = preset;
    }

    public void setServerLastSelectedFamiliarId(String familiarId) {
        this.serverLastSelectedFamiliarId = familiarId;
    }

    public void setServerLastSelectedFamiliarIndex(int index) {
        this.serverLastSelectedFamiliarIndex = index;
    }

    public void setCurrentForgedGridPreset(String preset) {
        this.currentForgedGridPreset = preset;
    }

    public void setHudButtonPosition(int position) {
        this.hudButtonPosition = position;
    }

    /**
     * Unlike the setters, this writes the defaults to storage at once through save().
     */
    public void resetToDefaults() {
        this.lastSortState = "A";
        this.lastSelectedPack = "ALL";
        this.lastScrollOffset = 0;
        this.useGeckoLibRender = true;
        this.currentOverlayPosition = "DEFAULT";
        this.currentGridPreset = "DEFAULT";
        this.lastSelectedFamiliarId = null;
        this.lastSelectedFamiliarIndex = 0;
        this.serverLastScrollOffset = 0;
        this.serverLastStatusSortState = "A";
        this.serverLastSelectedPack = "ALL";
        this.serverCurrentGridPreset = "DEFAULT";
        this.serverLastSelectedFamiliarId = null;
        this.serverLastSelectedFamiliarIndex = 0;
        this.currentForgedGridPreset = "DEFAULT";
        this.hudButtonPosition = 0;
        save();
    }
}
