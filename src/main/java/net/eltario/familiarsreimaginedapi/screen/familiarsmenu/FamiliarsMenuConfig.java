/*
 * Groups fixed sizes, offsets, colors, scales, a message key and a few switches read by the
 * familiars menu code. Most fields are static final compile-time constants, which Java inlines
 * into the classes that read them, so changing one requires recompiling those classes. Six fields
 * are not final: FAMILIAR_MODEL_SCALE_MULTIPLIER, FAMILIAR_MODEL_CENTER_Y,
 * TURNTABLE_ROTATION_SPEED, ENABLE_TURNTABLE_ROTATION, VANILLA_MOUSE_TRACKING and
 * ROTATION_PERIOD_MS. Any code may change these at run time, and every later reader sees the new
 * value.
 */
package net.eltario.familiarsreimaginedapi.screen.familiarsmenu;

/**
 * Consolidated configuration constants for the Familiars Menu system.
 */
public class FamiliarsMenuConfig {
    public static final int GLOBAL_MENU_Y_OFFSET = 4;
    public static float FAMILIAR_MODEL_SCALE_MULTIPLIER = 12.0f;
    public static final int SETTINGS_BUTTON_SIZE = 16;
    public static final int SETTINGS_BUTTON_X_OFFSET = 278;
    public static final int SETTINGS_BUTTON_Y_OFFSET = -118;
    public static final int UNEQUIPBUTTON_SIZE = 16;
    public static final int UNEQUIP_BUTTON_X_OFFSET = 89;
    public static final int UNEQUIP_BUTTON_Y_OFFSET = -110;
    public static final int SOUND_BUTTON_WIDTH = 88;
    public static final int SOUND_BUTTON_HEIGHT = 20;
    public static final int SOUND_BUTTON_X_OFFSET = -74;
    public static final int SOUND_BUTTON_Y_OFFSET = -110;
    public static final int RENDER_BUTTON_WIDTH = 16;
    public static final int RENDER_BUTTON_HEIGHT = 16;
    public static final int RENDER_BUTTON_X_OFFSET = -89;
    public static final int RENDER_BUTTON_Y_OFFSET = -110;
    public static final int PICKABLE_BUTTON_WIDTH = 16;
    public static final int PICKABLE_BUTTON_HEIGHT = 16;
    public static final int PICKABLE_BUTTON_X_OFFSET = -104;
    public static final int PICKABLE_BUTTON_Y_OFFSET = -110;
    public static final int HUD_BUTTON_WIDTH = 74;
    public static final int HUD_BUTTON_HEIGHT = 20;
    public static final int HUD_BUTTON_X_OFFSET = 103;
    public static final int HUD_BUTTON_Y_OFFSET = -108;
    public static final int QUEST_PROGRESS_OVERLAY_CONSTANT = 140;
    public static final int FAMILIAR_SELECT_WINDOW_OFFSET_X = -202;
    public static final int FAMILIAR_SELECT_WINDOW_OFFSET_Y = -4;
    public static final int FAMILIAR_MODEL_CENTER_X = 0;
    public static int FAMILIAR_MODEL_CENTER_Y = 0;
    public static final int SORT_BUTTON_WIDTH = 22;
    public static final int SORT_BUTTON_HEIGHT = 18;
    public static final int SORT_BUTTON_OFFSET_X = -68;
    public static final int SORT_BUTTON_OFFSET_Y = -120;
    public static final int PACK_BUTTON_WIDTH = 22;
    public static final int PACK_BUTTON_HEIGHT = 18;
    public static final int PACK_BUTTON_OFFSET_X = 48;
    public static final int PACK_BUTTON_OFFSET_Y = -120;
    public static final int XP_BUTTON_WIDTH = 17;
    public static final int XP_BUTTON_HEIGHT = 17;
    public static final int XP_BUTTON_FAMILIAR_Y = -114;
    /**
     * These Y values match ABILITY_SLOT1_Y to ABILITY_SLOT3_Y (-67, -14, 39) and step by 53, which
     * is ABILITY_SLOT_HEIGHT 49 plus a gap of 4, so moving a row means updating both sets.
     */
    public static final int XP_BUTTON_SLOT1_Y = -67;
    public static final int XP_BUTTON_SLOT2_Y = -14;
    public static final int XP_BUTTON_SLOT3_Y = 39;
    /**
     * 250 + XP_BUTTON_WIDTH 17 = 267, the same as ABILITY_SLOT_X 138 + ABILITY_SLOT_WIDTH 129.
     */
    public static final int XP_BUTTON_SHARED_X = 250;
    public static final int XP_TEXT_OFFSET_X = 1;
    public static final int XP_TEXT_OFFSET_Y = -2;
    public static final float XP_TEXT_SCALE = 0.75f;
    public static final int ABILITY_SLOT_X = 138;
    public static final int ABILITY_SLOT1_Y = -67;
    public static final int ABILITY_SLOT2_Y = -14;
    public static final int ABILITY_SLOT3_Y = 39;
    public static final int ABILITY_SLOT_WIDTH = 129;
    public static final int ABILITY_SLOT_HEIGHT = 49;
    public static final int ABILITY_QUEST_TITLE_X = 4;
    public static final int ABILITY_QUEST_TITLE1_Y = 4;
    public static final int ABILITY_QUEST_DESCRIPTION_X = 4;
    public static final int ABILITY_QUEST_DESCRIPTION1_Y = 14;
    /**
     * Locked-familiar text uses the same coordinates as the ability quest text, with the title at
     * (4, 4) and the description 10 lower at (4, 14).
     */
    public static final int LOCKED_FAMILIAR_QUEST_TITLE_X = 4;
    public static final int LOCKED_FAMILIAR_QUEST_TITLE_Y = 4;
    public static final int LOCKED_FAMILIAR_QUEST_DESCRIPTION_X = 4;
    public static final int LOCKED_FAMILIAR_QUEST_DESCRIPTION_Y = 14;
    public static final int LOCKED_FAMILIAR_BOX_HEIGHT = 47;
    public static final int XP_BAR_OFFSET_X = 209;
    public static final int XP_BAR_OFFSET_Y = 100;
    public static final int XP_BAR_WIDTH = 200;
    public static final float XP_BAR_SCALE = 0.76f;
    /**
     * All three color values use only the low 24 bits, with no alpha byte set.
     */
    public static final int XP_BAR_NUMBER_COLOR = 0xA0D86D;
    public static final int ABILITY_TITLE_COLOR = 0xFFAA00;
    public static final int ABILITY_QUEST_DESCRIPTION_COLOR = 0xFFFFFF;
    public static final int DESC_TEXT_WRAP_WIDTH = 22;
    public static final int ABILITY_TYPE_ICON_SIZE = 17;
    public static final int ABILITY_TYPE_ICON_OFFSET_Y = 18;
    public static final int QUICKSWAP_SLOT_BUTTON_SIZE = 16;
    public static final int QUICKSWAP_SLOT_BUTTON_SPACING = 0;
    /**
     * Slot X offsets step by 16, which equals QUICKSWAP_SLOT_BUTTON_SIZE plus
     * QUICKSWAP_SLOT_BUTTON_SPACING (16 + 0); the offsets are written out as literals, so changing
     * either constant does not move the slots.
     */
    public static final int QUICKSWAP_SLOT1_X_OFFSET = -81;
    public static final int QUICKSWAP_SLOT2_X_OFFSET = -65;
    public static final int QUICKSWAP_SLOT3_X_OFFSET = -49;
    public static final int QUICKSWAP_SLOT_Y_OFFSET = 95;
    public static final String NOT_ENOUGH_XP_MESSAGE_KEY = "screen.familiarsmod.xp_button.not_enough_xp";
    public static float TURNTABLE_ROTATION_SPEED = 10.0f;
    public static boolean ENABLE_TURNTABLE_ROTATION = true;
    public static boolean VANILLA_MOUSE_TRACKING = false;
    public static long ROTATION_PERIOD_MS = 3600L;
}
