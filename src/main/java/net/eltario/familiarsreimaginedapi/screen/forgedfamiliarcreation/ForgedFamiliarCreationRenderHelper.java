/*
 * Draws the layers of a familiar-creation screen: a darkened tiled backdrop, fixed 256-pixel
 * window textures, four searchable scrolling dropdowns (entity types, sounds, attack-goal class
 * names and items), entity previews and rarity borders. Every method is static, and each one that
 * pushes onto the caller's PoseStack pops it again before returning. The dropdowns share one
 * layout: 139 pixels wide, a 20-pixel search bar and at most 10 rows, scrolled by a pixel offset
 * that the caller keeps. Three of them return the entry under the mouse. The preview methods share
 * one static wrapper entity, cached under a ResourceLocation, which the getters and
 * clearEntityCache expose.
 */
package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LerpingModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.entity.ModEntityTypes;
import net.eltario.familiarsreimaginedapi.entity.custom.SimpleFamiliarEntity;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.ForgedSoundLibrary;

public class ForgedFamiliarCreationRenderHelper {
    
    /**
     * Each public window texture is drawn by one method below as a single image centred on a given
     * point, with 256 passed as both the drawn size and the texture size.
     */
    public static final ResourceLocation FAMILIAR_WINDOW_BACKGROUND_TEXTURE = 
        new ResourceLocation("familiarsreimaginedapi", "textures/gui/familiar_window_background.png");
    public static final ResourceLocation FAMILIAR_SELECT_WINDOW_TEXTURE = 
        new ResourceLocation("familiarsreimaginedapi", "textures/gui/scrollable_window_ui.png");
    public static final ResourceLocation FAMILIAR_WINDOW_FOREGROUND_TEXTURE = 
        new ResourceLocation("familiarsreimaginedapi", "textures/gui/familiar_window_foreground.png");
    public static final ResourceLocation UNLOCK_UI_TEXTURE = 
        new ResourceLocation("familiarsreimaginedapi", "textures/gui/unlock_ui_forged.png");
    
    /**
     * Used only by renderTiledBackground, which repeats it in 16-pixel squares across the screen.
     */
    private static final ResourceLocation BACKGROUND_TEXTURE = 
        new ResourceLocation("minecraft", "textures/block/obsidian.png");
    
    /**
     * Tiles from the top-left corner in 16-pixel steps until both screen dimensions are covered,
     * so the last column or row may run past the edge: a 100-pixel-wide screen gets tiles at x =
     * 0, 16, ..., 96, and the last one ends at 112.
     */
    public static void renderTiledBackground(
            PoseStack poseStack,
            int screenWidth,
            int screenHeight) {
        
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, BACKGROUND_TEXTURE);
        // The 0.3 values apply to every tile drawn below; the closing call with 1.0 values keeps
        // this setting from carrying over to whatever the caller draws next.
        RenderSystem.m_157429_(0.3F, 0.3F, 0.3F, 1.0F);
        
        int textureSize = 16;
        // Columns are the outer loop and rows the inner one; a width or height of zero or less
        // draws no tiles at all.
        for (int x = 0; x < screenWidth; x += textureSize) {
            for (int y = 0; y < screenHeight; y += textureSize) {
                GuiComponent.m_93133_(poseStack, x, y, 0, 0, textureSize, textureSize, textureSize, textureSize);
            }
        }
        
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
    }
    
    /**
     * Puts the 256-pixel image's top-left corner 128 pixels up and left of (centerX, centerY), so
     * that point is its centre.
     */
    public static void renderBackgroundWindow(
            PoseStack poseStack,
            int centerX,
            int centerY) {
        
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, FAMILIAR_WINDOW_BACKGROUND_TEXTURE);
        
        GuiComponent.m_93133_(poseStack, centerX - 128, centerY - 128, 0, 0, 256, 256, 256, 256);
    }
    
    /**
     * Centres the selection window on (windowCenterX, windowCenterY) inside its own push, with 10
     * as the third argument to m_85837_; the pop at the end keeps that offset from reaching later
     * draws.
     */
    public static void renderScrollableWindow(
            PoseStack poseStack,
            int windowCenterX,
            int windowCenterY) {
        
        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, 10);
        
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, FAMILIAR_SELECT_WINDOW_TEXTURE);
        
        // These two RenderSystem calls bracket only this one texture draw, so whatever they switch
        // affects the scrollable window alone.
        RenderSystem.m_69478_();
        GuiComponent.m_93133_(poseStack, windowCenterX - 128, windowCenterY - 128, 0, 0, 256, 256, 256, 256);
        RenderSystem.m_69461_();
        
        poseStack.m_85849_();
    }
    
    /**
     * Centres the unlock texture horizontally on unlockWindowX and vertically on selectionWindowY;
     * the push and pop around it pass 0 to m_85837_, so the stack's transform is left as the
     * caller had it.
     */
    public static void renderUnlockUIWindow(
            PoseStack poseStack,
            int unlockWindowX,
            int selectionWindowY) {
            
        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, 0);

        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, UNLOCK_UI_TEXTURE);
        
        GuiComponent.m_93133_(poseStack, unlockWindowX - 128, selectionWindowY - 128, 0, 0, 256, 256, 256, 256);
        
        poseStack.m_85849_();
    }
    
    /**
     * Placed like renderBackgroundWindow but drawn inside a push with 50 passed to m_85837_;
     * renderAllBackgroundLayers does not call it, so the caller draws it on its own.
     */
    public static void renderForegroundWindow(
            PoseStack poseStack,
            int centerX,
            int centerY) {
        
        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, 50);
        
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, FAMILIAR_WINDOW_FOREGROUND_TEXTURE);
        
        GuiComponent.m_93133_(poseStack, centerX - 128, centerY - 128, 0, 0, 256, 256, 256, 256);
        
        poseStack.m_85849_();
    }
    
    /**
     * Draws the tiled backdrop, the background window, the scrollable window and the unlock window
     * in that order, each over the previous ones. The unlock window gets centerY rather than
     * windowCenterY, so it lines up vertically with the main window.
     */
    public static void renderAllBackgroundLayers(
            PoseStack poseStack,
            int screenWidth,
            int screenHeight,
            int centerX,
            int centerY,
            int windowCenterX,
            int windowCenterY,
            int unlockWindowX) {
        
        renderTiledBackground(poseStack, screenWidth, screenHeight);
        renderBackgroundWindow(poseStack, centerX, centerY);
        renderScrollableWindow(poseStack, windowCenterX, windowCenterY);
        renderUnlockUIWindow(poseStack, unlockWindowX, centerY);
    }
    
    /**
     * Draws a searchable list of entity types and returns the type whose row is under the mouse,
     * or null. The box starts at windowCenterX - 69 and is 139 wide, with a 20-pixel search bar
     * above 20-pixel rows, so it is 20 + 20 × min(size, 10) pixels tall. dropdownScrollOffset
     * counts pixels from the top of the full list, not rows.
     */
    public static EntityType<?> renderEntityDropdown(
            PoseStack poseStack,
            int windowCenterX,
            int windowCenterY,
            int mouseX,
            int mouseY,
            List<EntityType<?>> dropdownEntityList,
            int dropdownScrollOffset,
            Font font,
            String searchText,
            boolean searchBarFocused) {
        
        int dropdownX = windowCenterX - 69;
        int dropdownY = windowCenterY - 100;
        int dropdownWidth = 139;
        int searchBarHeight = 20;
        int itemHeight = 20;
        int maxVisibleItems = 10;
        // With an empty list both heights are zero, so the box shrinks to the search bar, no
        // scrollbar is drawn and, for an offset of zero or more, the row loop never runs and null
        // is returned.
        int visibleItems = Math.min(dropdownEntityList.size(), maxVisibleItems);
        int scrollbarWidth = 6;
        
        int contentHeight = dropdownEntityList.size() * itemHeight;
        int visibleHeight = visibleItems * itemHeight;
        int totalHeight = visibleHeight + searchBarHeight;
        
        // The translucent fill covers the whole box first; the white frame, the search bar and its
        // frame are then drawn over it, so this order matters.
        GuiComponent.m_93172_(poseStack, dropdownX, dropdownY, dropdownX + dropdownWidth, dropdownY + totalHeight, 0xE0000000);
        drawDropdownBorder(poseStack, dropdownX, dropdownY, dropdownWidth, totalHeight, 0xFFFFFFFF);
        
        // The search bar is inset one pixel inside the outer frame, so its fill spans 18 pixels of
        // the 20-pixel bar.
        GuiComponent.m_93172_(poseStack, dropdownX + 1, dropdownY + 1, 
            dropdownX + dropdownWidth - 1, dropdownY + searchBarHeight - 1, 0xFF333333);
        drawDropdownBorder(poseStack, dropdownX + 1, dropdownY + 1, 
            dropdownWidth - 2, searchBarHeight - 2, searchBarFocused ? 0xFF5555FF : 0xFF666666);
        
        // An empty search string shows the grey placeholder; typed text is shown in white.
        String displayText = searchText.isEmpty() ? "Search..." : searchText;
        int textColor = searchText.isEmpty() ? 0x808080 : 0xFFFFFF;
        font.m_92883_(poseStack, displayText, dropdownX + 5, dropdownY + 6, textColor);
        
        // currentTimeMillis / 500 is even for 0–499 ms, odd for 500–999 ms and so on, so the
        // cursor shows for alternating half-seconds. It sits right after the typed text, at that
        // text's measured width from the text start.
        if (searchBarFocused && (System.currentTimeMillis() / 500) % 2 == 0) {
            int cursorX = dropdownX + 5 + font.m_92895_(searchText);
            GuiComponent.m_93172_(poseStack, cursorX, dropdownY + 5, cursorX + 1, dropdownY + 15, 0xFFFFFFFF);
        }
        
        // The scrollbar appears only when the list is taller than the visible area; for example,
        // 25 entries give contentHeight 500, visibleHeight 200 and maxScroll 300.
        int maxScroll = Math.max(0, contentHeight - visibleHeight);
        if (maxScroll > 0) {
            int scrollbarX = dropdownX + dropdownWidth - scrollbarWidth - 2;
            
            GuiComponent.m_93172_(poseStack, scrollbarX, dropdownY + searchBarHeight, 
                scrollbarX + scrollbarWidth, dropdownY + totalHeight, 0x20FFFFFF);
            GuiComponent.m_93172_(poseStack, scrollbarX - 2, dropdownY + searchBarHeight, 
                scrollbarX - 1, dropdownY + totalHeight, 0x40FFFFFF);
            
            // The thumb matches the visible share of the track, with a 20-pixel minimum: 200 × 200
            // / 500 = 80 in the example. contentHeight is above zero whenever this runs, so the
            // division is safe.
            int thumbHeight = Math.max((visibleHeight * visibleHeight) / contentHeight, 20);
            int thumbY;
            if (maxScroll > 0) {
                // The thumb travels the track height minus its own height in proportion to the
                // offset: at offset 150 of 300 it sits (200 − 80) × 0.5 = 60 pixels below the list
                // top.
                thumbY = dropdownY + searchBarHeight + (int)((float)(visibleHeight - thumbHeight) * dropdownScrollOffset / maxScroll);
            } else {
                thumbY = dropdownY + searchBarHeight;
            }
            
            GuiComponent.m_93172_(poseStack, scrollbarX, thumbY, 
                scrollbarX + scrollbarWidth, thumbY + thumbHeight, 0x80FFFFFF);
        }
        
        // Only the rows are drawn inside this push, with 300 passed to m_85837_; the box, search
        // bar and scrollbar above were drawn outside it, and the push is popped once the rows are
        // done.
        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, 300);
        
        int listStartY = dropdownY + searchBarHeight;
        EntityType<?> hoveredEntity = null;
        
        // Visits at most 10 screen rows; for screen row i, the pixel i × 20 + offset picks the
        // list index, so with offset 150 row 0 shows index 7 and row 9 shows index 16.
        for (int i = 0; i < maxVisibleItems && (i * itemHeight + dropdownScrollOffset) < contentHeight; i++) {
            int dataIndex = (i * itemHeight + dropdownScrollOffset) / itemHeight;
            if (dataIndex >= dropdownEntityList.size()) break;
            
            EntityType<?> entityType = dropdownEntityList.get(dataIndex);
            ResourceLocation entityId = ForgeRegistries.ENTITIES.getKey(entityType);
            // The leftover part of the offset shifts every row up: offset 150 leaves 10, so row 0
            // starts 10 pixels above the list top and row 9 ends 10 pixels above the list bottom.
            int itemY = listStartY + i * itemHeight - (dropdownScrollOffset % itemHeight);
            
            // A row is kept if any part of it reaches the list area; in the example, row 0 passes
            // because its bottom edge is 10 pixels inside.
            if (itemY + itemHeight >= listStartY && itemY < listStartY + visibleHeight) {
                // The hover area stops 10 pixels short of the right edge (scrollbar width 6 plus
                // 4), so the mouse over the scrollbar matches no row. Rows are 20 pixels apart
                // with half-open bounds, so at most one row matches a given mouseY.
                boolean isHovered = mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth - scrollbarWidth - 4 
                    && mouseY >= itemY && mouseY < itemY + itemHeight;
                
                if (isHovered) {
                    GuiComponent.m_93172_(poseStack, dropdownX + 1, itemY, 
                        dropdownX + dropdownWidth - scrollbarWidth - 4, itemY + itemHeight, 0x30FFFFFF);
                    hoveredEntity = entityType;
                }
                
                // Rows show the registry path in title case through formatEntityName; the
                // namespace is left out, so types with the same path in different namespaces look
                // alike.
                String displayName = formatEntityName(entityId);
                font.m_92883_(poseStack, displayName, dropdownX + 5, itemY + 6, 0xFFFFFF);
            }
        }
        
        poseStack.m_85849_();
        return hoveredEntity;
    }
    
    /**
     * Draws the sound list with the same geometry, scroll arithmetic, cursor and hover rules as
     * renderEntityDropdown, and returns the hovered entry or null.
     */
    public static ForgedSoundLibrary.SoundEntry renderSoundDropdown(
            PoseStack poseStack,
            int windowCenterX,
            int windowCenterY,
            int mouseX,
            int mouseY,
            List<ForgedSoundLibrary.SoundEntry> dropdownSoundList,
            int dropdownScrollOffset,
            Font font,
            String searchText,
            boolean searchBarFocused,
            ForgedFamiliarCreationScreen screen) {
        
        int dropdownX = windowCenterX - 69;
        int dropdownY = windowCenterY - 100;
        int dropdownWidth = 139;
        int searchBarHeight = 20;
        int itemHeight = 20;
        int maxVisibleItems = 10;
        int visibleItems = Math.min(dropdownSoundList.size(), maxVisibleItems);
        int scrollbarWidth = 6;
        
        int contentHeight = dropdownSoundList.size() * itemHeight;
        int visibleHeight = visibleItems * itemHeight;
        int totalHeight = visibleHeight + searchBarHeight;
        
        GuiComponent.m_93172_(poseStack, dropdownX, dropdownY, dropdownX + dropdownWidth, dropdownY + totalHeight, 0xE0000000);
        drawDropdownBorder(poseStack, dropdownX, dropdownY, dropdownWidth, totalHeight, 0xFFFFFFFF);
        
        GuiComponent.m_93172_(poseStack, dropdownX + 1, dropdownY + 1, 
            dropdownX + dropdownWidth - 1, dropdownY + searchBarHeight - 1, 0xFF333333);
        drawDropdownBorder(poseStack, dropdownX + 1, dropdownY + 1, 
            dropdownWidth - 2, searchBarHeight - 2, searchBarFocused ? 0xFF5555FF : 0xFF666666);
        
        String displayText = searchText.isEmpty() ? "Search sounds..." : searchText;
        int textColor = searchText.isEmpty() ? 0x808080 : 0xFFFFFF;
        font.m_92883_(poseStack, displayText, dropdownX + 5, dropdownY + 6, textColor);
        
        if (searchBarFocused && (System.currentTimeMillis() / 500) % 2 == 0) {
            int cursorX = dropdownX + 5 + font.m_92895_(searchText);
            GuiComponent.m_93172_(poseStack, cursorX, dropdownY + 5, cursorX + 1, dropdownY + 15, 0xFFFFFFFF);
        }
        
        int maxScroll = Math.max(0, contentHeight - visibleHeight);
        if (maxScroll > 0) {
            int scrollbarX = dropdownX + dropdownWidth - scrollbarWidth - 2;
            
            GuiComponent.m_93172_(poseStack, scrollbarX, dropdownY + searchBarHeight, 
                scrollbarX + scrollbarWidth, dropdownY + totalHeight, 0x20FFFFFF);
            GuiComponent.m_93172_(poseStack, scrollbarX - 2, dropdownY + searchBarHeight, 
                scrollbarX - 1, dropdownY + totalHeight, 0x40FFFFFF);
            
            int thumbHeight = Math.max((visibleHeight * visibleHeight) / contentHeight, 20);
            int thumbY;
            if (maxScroll > 0) {
                thumbY = dropdownY + searchBarHeight + (int)((float)(visibleHeight - thumbHeight) * dropdownScrollOffset / maxScroll);
            } else {
                thumbY = dropdownY + searchBarHeight;
            }
            
            GuiComponent.m_93172_(poseStack, scrollbarX, thumbY, 
                scrollbarX + scrollbarWidth, thumbY + thumbHeight, 0x80FFFFFF);
        }
        
        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, 300);
        
        int listStartY = dropdownY + searchBarHeight;
        ForgedSoundLibrary.SoundEntry hoveredSound = null;
        
        for (int i = 0; i < maxVisibleItems && (i * itemHeight + dropdownScrollOffset) < contentHeight; i++) {
            int dataIndex = (i * itemHeight + dropdownScrollOffset) / itemHeight;
            if (dataIndex >= dropdownSoundList.size()) break;
            
            ForgedSoundLibrary.SoundEntry soundEntry = dropdownSoundList.get(dataIndex);
            int itemY = listStartY + i * itemHeight - (dropdownScrollOffset % itemHeight);
            
            if (itemY + itemHeight >= listStartY && itemY < listStartY + visibleHeight) {
                boolean isHovered = mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth - scrollbarWidth - 4 
                    && mouseY >= itemY && mouseY < itemY + itemHeight;
                
                if (isHovered) {
                    GuiComponent.m_93172_(poseStack, dropdownX + 1, itemY, 
                        dropdownX + dropdownWidth - scrollbarWidth - 4, itemY + itemHeight, 0x30FFFFFF);
                    hoveredSound = soundEntry;
                }
                
                // Rows show the entry's full id. A name wider than 123 pixels (139 − 6 − 10) is
                // cut to fit 118 pixels and "..." is appended, so it stays inside the row.
                String displayName = soundEntry.id.toString();
                
                if (font.m_92895_(displayName) > dropdownWidth - scrollbarWidth - 10) {
                    displayName = font.m_92834_(displayName, dropdownWidth - scrollbarWidth - 15) + "...";
                }
                
                int color = 0xFFFFFF;
                // The colour depends only on list position: the entry at index 0 is green and
                // every other entry is white, whatever the scroll position, search text or hover.
                if (dataIndex == 0) {
                    color = 0x00FF00;
                }
                
                font.m_92883_(poseStack, displayName, dropdownX + 5, itemY + 6, color);
            }
        }
        
        poseStack.m_85849_();
        return hoveredSound;
    }
    
    /**
     * Draws a list of class-name strings and returns the hovered one or null. Rows are 16 pixels
     * high rather than 20, and here the push with 300 passed to m_85837_ wraps the whole box, not
     * just the rows. The entry equal to currentSelectedGoal is drawn green.
     */
    public static String renderAttackGoalDropdown(
            PoseStack poseStack,
            int windowCenterX,
            int windowCenterY,
            int mouseX,
            int mouseY,
            List<String> attackGoalList,
            int dropdownScrollOffset,
            Font font,
            String searchText,
            boolean searchBarFocused,
            String currentSelectedGoal) {
        
        int dropdownX = windowCenterX - 69;
        int dropdownY = windowCenterY - 100;
        int dropdownWidth = 139;
        int searchBarHeight = 20;
        int itemHeight = 16;
        int maxVisibleItems = 10;
        
        int totalItems = Math.min(attackGoalList.size(), maxVisibleItems);
        int contentHeight = attackGoalList.size() * itemHeight;
        // The list area is the content height capped at 10 rows: 12 goals give contentHeight 192
        // and visibleHeight 160, while 3 goals give 48 for both.
        int visibleHeight = Math.min(contentHeight, maxVisibleItems * itemHeight);
        int totalHeight = searchBarHeight + visibleHeight;
        
        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, 300);
        
        GuiComponent.m_93172_(poseStack, dropdownX, dropdownY, dropdownX + dropdownWidth, dropdownY + totalHeight, 0xE0000000);
        drawDropdownBorder(poseStack, dropdownX, dropdownY, dropdownWidth, totalHeight, 0xFFFFFFFF);
        
        GuiComponent.m_93172_(poseStack, dropdownX + 1, dropdownY + 1, 
            dropdownX + dropdownWidth - 1, dropdownY + searchBarHeight - 1, 0xFF333333);
        drawDropdownBorder(poseStack, dropdownX + 1, dropdownY + 1, 
            dropdownWidth - 2, searchBarHeight - 2, searchBarFocused ? 0xFFFFFFFF : 0xFF666666);
        
        String displayText = searchText.isEmpty() ? "Search goals..." : searchText;
        int textColor = searchText.isEmpty() ? 0x88888888 : 0xFFFFFFFF;
        font.m_92883_(poseStack, displayText, dropdownX + 5, dropdownY + 6, textColor);
        
        // Millis mod 1000 below 500 gives the same timing as the divide-by-500 test in the other
        // lists: the cursor shows for the first 500 ms of each second.
        if (searchBarFocused && (System.currentTimeMillis() % 1000) < 500) {
            int cursorX = dropdownX + 5 + font.m_92895_(searchText);
            GuiComponent.m_93172_(poseStack, cursorX, dropdownY + 5, 
                cursorX + 1, dropdownY + 15, 0xFFFFFFFF);
        }
        
        // With 12 goals, maxScroll is 32 and the thumb is max(20, 160 × 160 / 192) = 133 pixels,
        // so at offset 32 it sits 160 − 133 = 27 pixels below the list top.
        if (contentHeight > visibleHeight) {
            int scrollbarWidth = 4;
            int scrollbarX = dropdownX + dropdownWidth - scrollbarWidth - 2;
            
            GuiComponent.m_93172_(poseStack, scrollbarX, dropdownY + searchBarHeight, 
                scrollbarX + scrollbarWidth, dropdownY + totalHeight, 0x20FFFFFF);
            GuiComponent.m_93172_(poseStack, scrollbarX - 2, dropdownY + searchBarHeight, 
                scrollbarX - 1, dropdownY + totalHeight, 0x40FFFFFF);
            
            int maxScroll = contentHeight - visibleHeight;
            int thumbHeight = Math.max(20, (visibleHeight * visibleHeight) / contentHeight);
            int thumbY;
            if (maxScroll > 0) {
                thumbY = dropdownY + searchBarHeight + (int)((float)(visibleHeight - thumbHeight) * dropdownScrollOffset / maxScroll);
            } else {
                thumbY = dropdownY + searchBarHeight;
            }
            
            GuiComponent.m_93172_(poseStack, scrollbarX, thumbY, 
                scrollbarX + scrollbarWidth, thumbY + thumbHeight, 0x80FFFFFF);
        }
        
        // The scrollbar width is set again outside the block: 4 when the list overflows, 0
        // otherwise. Without a scrollbar, rows can be hovered up to 135 pixels from the left edge
        // instead of 131.
        int scrollbarWidth = contentHeight > visibleHeight ? 4 : 0;
        int listStartY = dropdownY + searchBarHeight;
        String hoveredGoal = null;
        
        for (int i = 0; i < maxVisibleItems && (i * itemHeight + dropdownScrollOffset) < contentHeight; i++) {
            int dataIndex = (i * itemHeight + dropdownScrollOffset) / itemHeight;
            if (dataIndex >= attackGoalList.size()) break;
            
            String goalClassName = attackGoalList.get(dataIndex);
            int itemY = listStartY + i * itemHeight - (dropdownScrollOffset % itemHeight);
            
            // The lower bound here is the box's bottom edge, inclusive, rather than the list-area
            // bound the first two lists use.
            if (itemY + itemHeight >= listStartY && itemY <= dropdownY + totalHeight) {
                boolean isHovered = mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth - scrollbarWidth - 4 
                    && mouseY >= itemY && mouseY < itemY + itemHeight;
                
                if (isHovered) {
                    GuiComponent.m_93172_(poseStack, dropdownX + 1, itemY, 
                        dropdownX + dropdownWidth - scrollbarWidth - 4, itemY + itemHeight, 0x30FFFFFF);
                    hoveredGoal = goalClassName;
                }
                
                // The part after the last dot is shown, so "a.b.Example" becomes "Example"; a name
                // with no dot is shown whole, because lastIndexOf returns −1 and the substring
                // then starts at 0.
                String displayName = goalClassName.substring(goalClassName.lastIndexOf('.') + 1);
                if (font.m_92895_(displayName) > dropdownWidth - scrollbarWidth - 10) {
                    displayName = font.m_92834_(displayName, dropdownWidth - scrollbarWidth - 15) + "...";
                }
                
                // equals with a null currentSelectedGoal is false, so nothing is green when no
                // goal is selected. Text sits 4 pixels down in these 16-pixel rows, where the
                // 20-pixel rows use 6.
                int color = goalClassName.equals(currentSelectedGoal) ? 0xFF00FF00 : 0xFFFFFFFF;
                font.m_92883_(poseStack, displayName, dropdownX + 5, itemY + 4, color);
            }
        }
        
        poseStack.m_85849_();
        return hoveredGoal;
    }
    
    /**
     * Draws the item list with an icon in each row and a tooltip for the hovered item, and returns
     * nothing. Rows are 20 pixels high, the whole box is inside a push with 300 passed to
     * m_85837_, and the row holding currentSelectedItem's item is drawn green.
     */
    public static void renderCustomEquipmentDropdown(
            PoseStack poseStack,
            int windowCenterX,
            int windowCenterY,
            int mouseX,
            int mouseY,
            List<Item> itemList,
            int dropdownScrollOffset,
            Font font,
            String searchText,
            boolean searchBarFocused,
            ItemStack currentSelectedItem,
            Minecraft minecraft) {
        
        int dropdownX = windowCenterX - 69;
        int dropdownY = windowCenterY - 100;
        int dropdownWidth = 139;
        int searchBarHeight = 20;
        int itemHeight = 20;
        int maxVisibleItems = 10;
        
        int totalItems = Math.min(itemList.size(), maxVisibleItems);
        int contentHeight = itemList.size() * itemHeight;
        int visibleHeight = Math.min(contentHeight, maxVisibleItems * itemHeight);
        int totalHeight = searchBarHeight + visibleHeight;
        
        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, 300);
        
        GuiComponent.m_93172_(poseStack, dropdownX, dropdownY, dropdownX + dropdownWidth, dropdownY + totalHeight, 0xE0000000);
        drawDropdownBorder(poseStack, dropdownX, dropdownY, dropdownWidth, totalHeight, 0xFFFFFFFF);
        
        GuiComponent.m_93172_(poseStack, dropdownX + 1, dropdownY + 1, 
            dropdownX + dropdownWidth - 1, dropdownY + searchBarHeight - 1, 0xFF333333);
        drawDropdownBorder(poseStack, dropdownX + 1, dropdownY + 1, 
            dropdownWidth - 2, searchBarHeight - 2, searchBarFocused ? 0xFFFFFFFF : 0xFF666666);
        
        String displayText = searchText.isEmpty() ? "Search items..." : searchText;
        int textColor = searchText.isEmpty() ? 0x88888888 : 0xFFFFFFFF;
        font.m_92883_(poseStack, displayText, dropdownX + 5, dropdownY + 6, textColor);
        
        if (searchBarFocused && (System.currentTimeMillis() % 1000) < 500) {
            int cursorX = dropdownX + 5 + font.m_92895_(searchText);
            GuiComponent.m_93172_(poseStack, cursorX, dropdownY + 5, 
                cursorX + 1, dropdownY + 15, 0xFFFFFFFF);
        }
        
        // Same scrollbar arithmetic as the attack-goal list, but 6 pixels wide: 25 items give
        // maxScroll 300 and a thumb of max(20, 200 × 200 / 500) = 80 pixels.
        if (contentHeight > visibleHeight) {
            int scrollbarWidth = 6;
            int scrollbarX = dropdownX + dropdownWidth - scrollbarWidth - 2;
            
            GuiComponent.m_93172_(poseStack, scrollbarX, dropdownY + searchBarHeight, 
                scrollbarX + scrollbarWidth, dropdownY + totalHeight, 0x20FFFFFF);
            GuiComponent.m_93172_(poseStack, scrollbarX - 2, dropdownY + searchBarHeight, 
                scrollbarX - 1, dropdownY + totalHeight, 0x40FFFFFF);
            
            int maxScroll = contentHeight - visibleHeight;
            int thumbHeight = Math.max(20, (visibleHeight * visibleHeight) / contentHeight);
            int thumbY;
            if (maxScroll > 0) {
                thumbY = dropdownY + searchBarHeight + (int)((float)(visibleHeight - thumbHeight) * dropdownScrollOffset / maxScroll);
            } else {
                thumbY = dropdownY + searchBarHeight;
            }
            
            GuiComponent.m_93172_(poseStack, scrollbarX, thumbY, 
                scrollbarX + scrollbarWidth, thumbY + thumbHeight, 0x80FFFFFF);
        }
        
        // Set again as 6 or 0 for the row loop, because the variable declared in the block above
        // is out of scope here.
        int scrollbarWidth = contentHeight > visibleHeight ? 6 : 0;
        int listStartY = dropdownY + searchBarHeight;
        
        for (int i = 0; i < maxVisibleItems && (i * itemHeight + dropdownScrollOffset) < contentHeight; i++) {
            int dataIndex = (i * itemHeight + dropdownScrollOffset) / itemHeight;
            if (dataIndex >= itemList.size()) break;
            
            Item item = itemList.get(dataIndex);
            // Each row visited on each call builds a new one-item ItemStack, which serves both the
            // icon and the tooltip's name.
            ItemStack itemStack = new ItemStack(item);
            int itemY = listStartY + i * itemHeight - (dropdownScrollOffset % itemHeight);
            
            if (itemY + itemHeight >= listStartY && itemY <= dropdownY + totalHeight) {
                boolean isHovered = mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth - scrollbarWidth - 4 
                    && mouseY >= itemY && mouseY < itemY + itemHeight;
                
                if (isHovered) {
                    GuiComponent.m_93172_(poseStack, dropdownX + 1, itemY, 
                        dropdownX + dropdownWidth - scrollbarWidth - 4, itemY + itemHeight, 0x30FFFFFF);
                }
                
                // The icon goes 3 pixels in and 2 pixels down; the name starts at dropdownX + 23,
                // to its right.
                minecraft.m_91291_().m_115123_(itemStack, dropdownX + 3, itemY + 2);
                
                ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
                // The name is the registry path with underscores turned into spaces, so
                // "iron_sword" becomes "iron sword"; an item with no registry key shows its
                // toString instead.
                String displayName = itemId != null ? itemId.m_135815_().replace('_', ' ') : item.toString();
                
                // The width limit leaves 20 more pixels than the text-only lists, for the icon:
                // with a scrollbar, names over 103 pixels are cut to 98 pixels plus "...".
                if (font.m_92895_(displayName) > dropdownWidth - scrollbarWidth - 30) {
                    displayName = font.m_92834_(displayName, dropdownWidth - scrollbarWidth - 35) + "...";
                }
                
                // A row is green only when currentSelectedItem is non-null, the negated m_41619_
                // check passes, and its m_41720_ is the very same Item instance; a null stack
                // marks no row.
                boolean isSelected = currentSelectedItem != null && !currentSelectedItem.m_41619_() && 
                                    currentSelectedItem.m_41720_() == item;
                int color = isSelected ? 0xFF00FF00 : 0xFFFFFFFF;
                
                font.m_92883_(poseStack, displayName, dropdownX + 23, itemY + 6, color);
                
                // The tooltip is drawn during the loop inside a nested push with 200 passed to
                // m_85837_, and that push is popped at once, so the outer push stays balanced.
                if (isHovered) {
                    poseStack.m_85836_();
                    poseStack.m_85837_(0, 0, 200);
                    
                    // The tooltip holds the stack's display name and, for registered items, the
                    // full id in grey; it is drawn only when Minecraft's f_91080_ holds a screen.
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(itemStack.m_41786_());
                    if (itemId != null) {
                        tooltip.add(new TextComponent(itemId.toString())
                            .m_130940_(ChatFormatting.GRAY));
                    }
                    
                    Screen currentScreen = minecraft.f_91080_;
                    if (currentScreen != null) {
                        currentScreen.m_96597_(poseStack, tooltip, mouseX, mouseY);
                    }
                    
                    poseStack.m_85849_();
                }
            }
        }
        
        // Pops the push made before the box was drawn; every hovered row has already popped its
        // own nested push.
        poseStack.m_85849_();
    }
    
    /**
     * Draws a one-pixel frame as four filled strips along the top, bottom, left and right edges,
     * all inside the x..x+width by y..y+height rectangle; for a box 220 tall, the bottom strip
     * covers y + 219 to y + 220, and corner pixels are covered by two strips.
     */
    private static void drawDropdownBorder(PoseStack poseStack, int x, int y, int width, int height, int color) {
        GuiComponent.m_93172_(poseStack, x, y, x + width, y + 1, color);
        GuiComponent.m_93172_(poseStack, x, y + height - 1, x + width, y + height, color);
        GuiComponent.m_93172_(poseStack, x, y, x + 1, y + height, color);
        GuiComponent.m_93172_(poseStack, x + width - 1, y, x + width, y + height, color);
    }
    
    /**
     * Title-cases the id's path and ignores its namespace, so "zombie_villager" becomes "Zombie
     * Villager". Each underscore becomes one space: "a__b" splits into "a", "" and "b" and gives
     * "A  B" with two spaces, while trailing underscores vanish because String.split drops
     * trailing empty strings.
     */
    public static String formatEntityName(ResourceLocation entityId) {
        String path = entityId.m_135815_();
        String[] words = path.split("_");
        StringBuilder formatted = new StringBuilder();
        
        for (int i = 0; i < words.length; i++) {
            if (i > 0) formatted.append(" ");
            String word = words[i];
            if (!word.isEmpty()) {
                formatted.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    formatted.append(word.substring(1));
                }
            }
        }
        
        return formatted.toString();
    }
    
    /**
     * Cache shared by all three preview methods: the wrapper entity built last and the id it was
     * built for. The two familiar methods store a familiar id and renderSelectedEntityType stores
     * an entity type id, so switching between them rebuilds the wrapper unless the two ids happen
     * to be equal.
     */
    private static SimpleFamiliarEntity cachedDynamicEntity = null;
    private static ResourceLocation cachedEntityId = null;
    
    /**
     * Draws the preview of a registered forged familiar at (centerX, centerY). It needs a non-null
     * id, a non-null f_91073_ on the Minecraft instance and metadata from ForgedFamiliarRegistry;
     * if any is missing, nothing is drawn. The wrapper is reused while the same id is asked for,
     * and the useGeckoLibRender setting picks whether the wrapper or the entity it wraps is drawn.
     */
    public static void renderForgedFamiliarEntity(
            PoseStack poseStack,
            ResourceLocation familiarId,
            int centerX,
            int centerY,
            float mouseX,
            float mouseY) {
        
        if (familiarId == null || Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
        if (metadata == null) {
            return;
        }
        
        SimpleFamiliarEntity dynamicEntity;
        
        // Rebuilds when the id changed or nothing is cached. The entity slot is cleared first, so
        // a failed build leaves it empty and the next call tries again rather than reusing a
        // wrapper built for another familiar.
        if (!familiarId.equals(cachedEntityId) || cachedDynamicEntity == null) {
            cachedDynamicEntity = null;
            
            try {
                Entity rawEntity = ModEntityTypes.SIMPLE_FAMILIAR.get().m_20615_(Minecraft.m_91087_().f_91073_);
                
                // The call ends without drawing when the factory yields no SimpleFamiliarEntity.
                if (rawEntity == null || !(rawEntity instanceof SimpleFamiliarEntity)) {
                    return;
                }
                
                dynamicEntity = (SimpleFamiliarEntity) rawEntity;
                
                // The wrapped type is looked up from the metadata's entity type id; if that id is
                // not registered, setWrappedEntityType is skipped but the wrapper is still cached.
                @SuppressWarnings({"unchecked","rawtypes"})
                EntityType<?> wrappedType = (EntityType) ForgeRegistries.ENTITIES.getValue(metadata.getEntityTypeId());
                if (wrappedType != null) {
                    dynamicEntity.setWrappedEntityType(wrappedType);
                }
                
                cachedDynamicEntity = dynamicEntity;
                cachedEntityId = familiarId;
                
            } catch (Exception e) {
                return;
            }
        } else {
            dynamicEntity = cachedDynamicEntity;
        }
        
        // The menu scale is multiplied by 12 and truncated: 2.5 gives 30, and 0.05 gives 0.
        int scale = (int)(metadata.getMenuScale() * 12.0F);
        boolean useGeckoLibRender = ClientMenuSettings.getInstance().useGeckoLibRender;
        
        poseStack.m_85836_();
        
        // With the setting on, the wrapper itself is drawn with inventory mode false and 0f for
        // both offset arguments, so the mouse position plays no part.
        if (useGeckoLibRender) {
            dynamicEntity.setInInventoryMode(false);
            
            LivingEntity wrappedEntity = dynamicEntity.getRenderReference();
            if (wrappedEntity != null) {
                // The same fixed values are written on every call, 180 through m_146922_ and into
                // f_19859_ and f_20883_ to f_20886_, and 0 through m_146926_ and into f_19860_, so
                // whatever the entity held since the last frame is replaced before drawing.
                wrappedEntity.m_146922_(180.0F);
                wrappedEntity.m_146926_(0.0F);
                wrappedEntity.f_19859_ = 180.0F;
                wrappedEntity.f_19860_ = 0.0F;
                wrappedEntity.f_20883_ = 180.0F;
                wrappedEntity.f_20884_ = 180.0F;
                wrappedEntity.f_20885_ = 180.0F;
                wrappedEntity.f_20886_ = 180.0F;
                
                // For LerpingModel entities, the collection returned by m_142115_ is emptied on
                // every call as well.
                if (wrappedEntity instanceof LerpingModel) {
                    ((LerpingModel) wrappedEntity).m_142115_().clear();
                }
            }
            
            // The height comes from the wrapped entity when there is one, otherwise from the
            // wrapper. Half of height × scale is added to centerY along with the metadata y
            // offset: a height of 1.8 at scale 30 moves the draw point down 27 pixels.
            float entityHeight = wrappedEntity != null ? wrappedEntity.m_20206_() : dynamicEntity.m_20206_();
            int autoCenterYOffset = (int)(entityHeight * scale * 0.5F);
            
            InventoryScreen.m_98850_(centerX, centerY + autoCenterYOffset + metadata.getYOffset(), scale,
                0f, 0f, dynamicEntity);
        } else {
            // With the setting off, the wrapped entity itself is drawn, with inventory mode set
            // true on the wrapper and the centre-minus-mouse offsets passed in; if
            // getRenderReference gives null, nothing is drawn.
            dynamicEntity.setInInventoryMode(true);
            
            LivingEntity wrappedEntity = dynamicEntity.getRenderReference();
            if (wrappedEntity != null) {
                wrappedEntity.m_146922_(180.0F);
                wrappedEntity.m_146926_(0.0F);
                wrappedEntity.f_19859_ = 180.0F;
                wrappedEntity.f_19860_ = 0.0F;
                wrappedEntity.f_20883_ = 180.0F;
                wrappedEntity.f_20884_ = 180.0F;
                wrappedEntity.f_20885_ = 180.0F;
                wrappedEntity.f_20886_ = 180.0F;
                
                if (wrappedEntity instanceof LerpingModel) {
                    ((LerpingModel) wrappedEntity).m_142115_().clear();
                }
                
                float entityHeight = wrappedEntity.m_20206_();
                int autoCenterYOffset = (int)(entityHeight * scale * 0.5F);
                
                InventoryScreen.m_98850_(centerX, centerY + autoCenterYOffset + metadata.getYOffset(), scale,
                    centerX - mouseX, centerY - mouseY, wrappedEntity);
            }
        }
        
        poseStack.m_85849_();
    }
    
    /**
     * Uses the same guards, cache and two drawing branches as renderForgedFamiliarEntity, but
     * scale and y offset come from the arguments; the metadata is still required because it
     * supplies the wrapped type. A height of 2.0 with overrideScale 40 moves the draw point down
     * 40 pixels before overrideYOffset is added.
     */
    public static void renderForgedFamiliarEntityWithOverrides(
            PoseStack poseStack,
            ResourceLocation familiarId,
            int centerX,
            int centerY,
            int overrideScale,
            int overrideYOffset,
            float mouseX,
            float mouseY) {
        
        if (familiarId == null || Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
        if (metadata == null) {
            return;
        }
        
        SimpleFamiliarEntity dynamicEntity;
        
        if (!familiarId.equals(cachedEntityId) || cachedDynamicEntity == null) {
            cachedDynamicEntity = null;
            
            try {
                Entity rawEntity = ModEntityTypes.SIMPLE_FAMILIAR.get().m_20615_(Minecraft.m_91087_().f_91073_);
                
                if (rawEntity == null || !(rawEntity instanceof SimpleFamiliarEntity)) {
                    return;
                }
                
                dynamicEntity = (SimpleFamiliarEntity) rawEntity;
                
                @SuppressWarnings({"unchecked","rawtypes"})
                EntityType<?> wrappedType = (EntityType) ForgeRegistries.ENTITIES.getValue(metadata.getEntityTypeId());
                if (wrappedType != null) {
                    dynamicEntity.setWrappedEntityType(wrappedType);
                }
                
                cachedDynamicEntity = dynamicEntity;
                cachedEntityId = familiarId;
                
            } catch (Exception e) {
                return;
            }
        } else {
            dynamicEntity = cachedDynamicEntity;
        }
        
        boolean useGeckoLibRender = ClientMenuSettings.getInstance().useGeckoLibRender;
        
        poseStack.m_85836_();
        
        if (useGeckoLibRender) {
            dynamicEntity.setInInventoryMode(false);
            
            LivingEntity wrappedEntity = dynamicEntity.getRenderReference();
            if (wrappedEntity != null) {
                wrappedEntity.m_146922_(180.0F);
                wrappedEntity.m_146926_(0.0F);
                wrappedEntity.f_19859_ = 180.0F;
                wrappedEntity.f_19860_ = 0.0F;
                wrappedEntity.f_20883_ = 180.0F;
                wrappedEntity.f_20884_ = 180.0F;
                wrappedEntity.f_20885_ = 180.0F;
                wrappedEntity.f_20886_ = 180.0F;
                
                if (wrappedEntity instanceof LerpingModel) {
                    ((LerpingModel) wrappedEntity).m_142115_().clear();
                }
            }
            
            wrappedEntity = dynamicEntity.getRenderReference();
            float entityHeight = wrappedEntity != null ? wrappedEntity.m_20206_() : dynamicEntity.m_20206_();
            int autoCenterYOffset = (int)(entityHeight * overrideScale * 0.5F);
            
            InventoryScreen.m_98850_(centerX, centerY + autoCenterYOffset + overrideYOffset, overrideScale,
                0f, 0f, dynamicEntity);
        } else {
            dynamicEntity.setInInventoryMode(true);
            
            LivingEntity wrappedEntity = dynamicEntity.getRenderReference();
            if (wrappedEntity != null) {
                wrappedEntity.m_146922_(180.0F);
                wrappedEntity.m_146926_(0.0F);
                wrappedEntity.f_19859_ = 180.0F;
                wrappedEntity.f_19860_ = 0.0F;
                wrappedEntity.f_20883_ = 180.0F;
                wrappedEntity.f_20884_ = 180.0F;
                wrappedEntity.f_20885_ = 180.0F;
                wrappedEntity.f_20886_ = 180.0F;
                
                if (wrappedEntity instanceof LerpingModel) {
                    ((LerpingModel) wrappedEntity).m_142115_().clear();
                }
                
                float entityHeight = wrappedEntity.m_20206_();
                int autoCenterYOffset = (int)(entityHeight * overrideScale * 0.5F);
                
                InventoryScreen.m_98850_(centerX, centerY + autoCenterYOffset + overrideYOffset, overrideScale,
                    centerX - mouseX, centerY - mouseY, wrappedEntity);
            }
        }
        
        poseStack.m_85849_();
    }
    
    /**
     * Returns the wrapper cached by the last successful build, whether keyed by a familiar id or
     * by an entity type id; null before any build, after a failed rebuild or after
     * clearEntityCache.
     */
    @Nullable
    public static SimpleFamiliarEntity getCachedPreviewEntity() {
        return cachedDynamicEntity;
    }
    
    /**
     * A failed rebuild empties the entity slot but leaves the id of the last successful build
     * here; only clearEntityCache resets both.
     */
    @Nullable
    public static ResourceLocation getCachedEntityId() {
        return cachedEntityId;
    }
    
    /**
     * Empties both cache fields, so the next preview call builds a fresh wrapper whatever id it is
     * given.
     */
    public static void clearEntityCache() {
        cachedDynamicEntity = null;
        cachedEntityId = null;
    }
    
    /**
     * Previews any registered entity type. With useGeckoLibRender on, it draws a cached wrapper
     * keyed by the type's registry id. If the setting is off, no wrapper could be built or drawing
     * it threw, it falls back to a plain new instance of the type, drawn with the mouse offsets
     * and then given m_146870_. Caught failures are printed to standard output.
     */
    @SuppressWarnings("all")
    public static void renderSelectedEntityType(
            PoseStack poseStack,
            EntityType<?> entityType,
            int centerX,
            int centerY,
            int scale,
            int yOffset,
            float mouseX,
            float mouseY) {
        
        if (entityType == null || Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        
        ResourceLocation entityTypeId = ForgeRegistries.ENTITIES.getKey(entityType);
        if (entityTypeId == null) {
            return;
        }
        
        SimpleFamiliarEntity dynamicEntity = null;
        
        // The wrapper is built and cached even when the setting is off, though only the setting-on
        // branch draws it.
        if (entityTypeId.equals(cachedEntityId) && cachedDynamicEntity != null) {
            dynamicEntity = cachedDynamicEntity;
        } else {
            cachedDynamicEntity = null;
            try {
                Entity rawEntity = ModEntityTypes.SIMPLE_FAMILIAR.get().m_20615_(Minecraft.m_91087_().f_91073_);
                if (rawEntity instanceof SimpleFamiliarEntity) {
                    dynamicEntity = (SimpleFamiliarEntity) rawEntity;
                    dynamicEntity.setWrappedEntityType(entityType);
                    cachedDynamicEntity = dynamicEntity;
                    cachedEntityId = entityTypeId;
                }
            } catch (Exception e) {
                // After a failed build only the message is printed; dynamicEntity stays null,
                // which sends drawing to the fallback below.
                System.out.println("[ForgedFamiliarCreationRenderHelper] SimpleFamiliarEntity wrapper failed, using fallback: " + e.getMessage());
            }
        }
        
        boolean useGeckoLibRender = ClientMenuSettings.getInstance().useGeckoLibRender;
        
        poseStack.m_85836_();
        
        // On success this branch pops and returns. If anything in it throws, the push made above
        // stays open until the pop at the end of the fallback path.
        if (useGeckoLibRender && dynamicEntity != null) {
            try {
                dynamicEntity.setInInventoryMode(false);
                
                LivingEntity wrappedEntity = dynamicEntity.getRenderReference();
                if (wrappedEntity != null) {
                    wrappedEntity.m_146922_(180.0F);
                    wrappedEntity.m_146926_(0.0F);
                    wrappedEntity.f_19859_ = 180.0F;
                    wrappedEntity.f_19860_ = 0.0F;
                    wrappedEntity.f_20883_ = 180.0F;
                    wrappedEntity.f_20884_ = 180.0F;
                    wrappedEntity.f_20885_ = 180.0F;
                    wrappedEntity.f_20886_ = 180.0F;
                    
                    if (wrappedEntity instanceof LerpingModel) {
                        ((LerpingModel) wrappedEntity).m_142115_().clear();
                    }
                }
                
                float entityHeight = wrappedEntity != null ? wrappedEntity.m_20206_() : dynamicEntity.m_20206_();
                int autoCenterYOffset = (int)(entityHeight * scale * 0.5F);
                
                InventoryScreen.m_98850_(centerX, centerY + autoCenterYOffset + yOffset, scale,
                    0f, 0f, dynamicEntity);
                
                poseStack.m_85849_();
                return;
            } catch (Exception e) {
                System.out.println("[ForgedFamiliarCreationRenderHelper] SimpleFamiliarEntity render failed, using fallback: " + e.getMessage());
            }
        }
        
        // The fallback builds a new entity on every call and never caches it; creation is skipped,
        // with a log line, when the level's f_46443_ flag is false.
        LivingEntity directEntity = null;
        Minecraft mc = Minecraft.m_91087_();
        
        if (mc.f_91073_ != null && !mc.f_91073_.f_46443_) {
            System.out.println("[ForgedFamiliarCreationRenderHelper] Skipping entity creation - not on client level");
        } else if (mc.f_91073_ != null) {
            try {
                Entity entity = entityType.m_20615_(mc.f_91073_);
                if (entity == null) {
                    System.out.println("[ForgedFamiliarCreationRenderHelper] Entity creation returned null for " + 
                        ForgeRegistries.ENTITIES.getKey(entityType) + " - entity may require server-side initialization or custom factory parameters");
                } else if (entity instanceof LivingEntity) {
                    directEntity = (LivingEntity) entity;
                    
                    // Only Mob instances get the m_6518_ setup with spawn type COMMAND; other
                    // LivingEntity types are drawn as created.
                    if (directEntity instanceof Mob) {
                        Mob mob = (Mob) directEntity;
                        try {
                            mob.m_6518_(
                                (ServerLevelAccessor) mob.f_19853_,
                                mob.f_19853_.m_6436_(mob.m_142538_()),
                                MobSpawnType.COMMAND,
                                null,
                                null
                            );
                        } catch (ClassCastException e) {
                            // The client level cannot act as a ServerLevelAccessor; spawn setup is skipped
                        }
                    }
                }
            } catch (Exception e) {
                // A creation failure prints the type id, the exception class and message, and the
                // stack trace; directEntity stays null, so nothing is drawn.
                System.out.println("[ForgedFamiliarCreationRenderHelper] Exception creating entity " + 
                    ForgeRegistries.ENTITIES.getKey(entityType) + ": " + 
                    e.getClass().getSimpleName() + " - " + e.getMessage());
                e.printStackTrace();
            }
        }
        
        // Same fixed pose and height shift as the wrapper paths: an entity 0.7 tall at scale 40
        // moves down (int) 14.0 = 14 pixels before yOffset is added.
        if (directEntity != null) {
            try {
                directEntity.m_146922_(180.0F);
                directEntity.m_146926_(0.0F);
                directEntity.f_19859_ = 180.0F;
                directEntity.f_19860_ = 0.0F;
                directEntity.f_20883_ = 180.0F;
                directEntity.f_20884_ = 180.0F;
                directEntity.f_20885_ = 180.0F;
                directEntity.f_20886_ = 180.0F;
                
                if (directEntity instanceof LerpingModel) {
                    ((LerpingModel) directEntity).m_142115_().clear();
                }
                
                float entityHeight = directEntity.m_20206_();
                int autoCenterYOffset = (int)(entityHeight * scale * 0.5F);
                
                InventoryScreen.m_98850_(centerX, centerY + autoCenterYOffset + yOffset, scale,
                    centerX - mouseX, centerY - mouseY, directEntity);
                
                // The temporary entity gets m_146870_ right after it is drawn; if drawing throws,
                // this call is skipped and only the message is printed.
                directEntity.m_146870_();
            } catch (Exception e) {
                System.out.println("[ForgedFamiliarCreationRenderHelper] Failed to render raw entity: " + e.getMessage());
            }
        }
        
        poseStack.m_85849_();
    }
    
    /**
     * Draws a rarity border of the given size around (centerX, centerY). A null rarity counts as
     * COMMON, and the path is built from the lower-cased enum name, so COMMON gives
     * textures/familiars/borders/large_common_border.png; if the resource check rejects that path,
     * common_border.png (without the large_ prefix) is used instead.
     */
    public static void renderRarityBorder(
            PoseStack poseStack,
            int centerX,
            int centerY,
            int borderWidth,
            int borderHeight,
            @Nullable FamiliarRarity rarity
    ) {
        if (rarity == null) {
            rarity = FamiliarRarity.COMMON;
        }
        
        ResourceLocation borderTexture = new ResourceLocation(
            "familiarsreimaginedapi",
            "textures/familiars/borders/large_" + rarity.name().toLowerCase() + "_border.png"
        );
        
        // The check runs on every call, and the fallback path itself is not checked.
        if (!Minecraft.m_91087_().m_91098_().m_7165_(borderTexture)) {
            borderTexture = new ResourceLocation(
                "familiarsreimaginedapi",
                "textures/familiars/borders/common_border.png"
            );
        }
        
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, borderTexture);
        
        // Integer halves of the size centre the image, and 4 moves it down: a 100 by 120 border
        // centred on (200, 150) starts at (150, 94).
        int x = centerX - borderWidth / 2;
        int y = centerY - borderHeight / 2 + 4;
        
        poseStack.m_85836_();
        // As in renderScrollableWindow, these two RenderSystem calls wrap only this one draw.
        RenderSystem.m_69478_();
        
        // borderWidth and borderHeight are passed as both the drawn size and the texture size, so
        // the whole image is drawn once at that size.
        GuiComponent.m_93133_(poseStack, x, y, 0, 0, borderWidth, borderHeight, borderWidth, borderHeight);
        
        RenderSystem.m_69461_();
        poseStack.m_85849_();
    }
}
