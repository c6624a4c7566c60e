/*
 * Draws the forged familiar inventory window from the layout its ForgedFamiliarInventoryMenu
 * computed. The base texture fills a fixed 174 by 164 area. One 18-pixel slot tile is then drawn
 * for each familiar slot, using the same per-row centering the menu uses, so tiles and slots line
 * up. The title is the familiar's display name from ForgedFamiliarRegistry metadata, or "Forged
 * Familiar" when there is none, centered across the top.
 */
package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarinventorymenu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;

/** Dynamic screen for Forged Familiar inventories that adapts to slot count */
public class ForgedFamiliarInventoryScreen extends AbstractContainerScreen<ForgedFamiliarInventoryMenu> {
    private static final ResourceLocation BASE_TEXTURE =
        new ResourceLocation("familiarsreimaginedapi", "textures/gui/dynamic_inventory_base.png");
    private static final ResourceLocation SLOT_TEXTURE =
        new ResourceLocation("familiarsreimaginedapi", "textures/gui/dynamic_inventory_slot.png");
    
    /**
     * Taken from the menu rather than recomputed, so tile drawing and slot placement share one set
     * of numbers.
     */
    private final InventoryLayoutCalculator.LayoutDimensions layout;
    private final Component familiarName;
    
    public ForgedFamiliarInventoryScreen(ForgedFamiliarInventoryMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.layout = menu.getLayout();
        
        // Set screen dimensions
        this.f_97726_ = 174;
        // 174 by 164 is the same base size InventoryLayoutCalculator starts from before adding
        // extra height.
        this.f_97727_ = 164;
        
        // Get familiar display name from metadata
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(menu.getFamiliarId());
        if (metadata != null) {
            this.familiarName = new TextComponent(metadata.getDisplayName());
        } else {
            this.familiarName = new TextComponent("Forged Familiar");
        }
    }
    
    @Override
    protected void m_7856_() {
        super.m_7856_();
    }
    
    @Override
    protected void m_7286_(PoseStack poseStack, float partialTicks, int mouseX, int mouseY) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        // Bound before the base image is drawn; drawFamiliarInventorySlots rebinds to
        // SLOT_TEXTURE, so this bind has to come first on each pass.
        RenderSystem.m_157456_(0, BASE_TEXTURE);
        
        // Draw base GUI
        this.m_93228_(poseStack, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        
        // Draw Familiar inventory slots dynamically with per-row centering
        drawFamiliarInventorySlots(poseStack, 
            this.f_97735_ + layout.inventoryStartX, 
            this.f_97736_ + layout.inventoryStartY, 
            layout.rows, layout.columns);
    }
    
    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float delta) {
        // m_7333_ runs before the superclass render and m_7025_ after it, so whatever m_7025_
        // draws lands over the slots and items.
        this.m_7333_(poseStack);
        super.m_6305_(poseStack, mouseX, mouseY, delta);
        this.m_7025_(poseStack, mouseX, mouseY);
    }
    
    /**
     * Unlike the background pass, these positions use layout values without adding f_97735_ and
     * f_97736_. The name is centered as (174 - text width) / 2, and the player label sits 10
     * pixels above the first player row.
     */
    @Override
    protected void m_7027_(PoseStack poseStack, int mouseX, int mouseY) {
        // Draw Familiar name
        this.f_96547_.m_92889_(poseStack, familiarName, 
            (this.f_97726_ - this.f_96547_.m_92852_(familiarName)) / 2, 
            6.0F, 4210752);
        
        // Draw player inventory label
        this.f_96547_.m_92889_(poseStack, this.f_169604_, 
            layout.playerInventoryStartX, 
            layout.playerInventoryStartY - 10, 
            4210752);
    }
    
    private void drawFamiliarInventorySlots(PoseStack poseStack, int startX, int startY, int rows, int cols) {
        RenderSystem.m_157456_(0, SLOT_TEXTURE);
        
        // The count comes from the menu rather than rows * cols, so a short last row draws only
        // its real tiles.
        int slotCount = this.f_97732_.getInventorySlotCount();
        
        // Draw slots with per-row centering to match the menu's slot positions
        for (int row = 0; row < rows; row++) {
            // Calculate how many slots in this specific row (matches layout calculation)
            int remainingSlots = slotCount - (row * cols);
            // For 10 slots in 4 columns the last row has 2 slots and shifts right by 18 pixels;
            // this formula has to stay identical to the menu's, or tiles and slots drift apart.
            int slotsInThisRow = Math.min(remainingSlots, cols);
            
            // Calculate centering offset for this row (matches layout calculation)
            int xOffset = ((cols - slotsInThisRow) * 18) / 2;
            
            for (int col = 0; col < cols; col++) {
                int slotIndex = col + row * cols;
                if (slotIndex < slotCount) {
                    // There is no +1 here, because the menu places each slot one pixel inside this
                    // tile.
                    int slotX = startX + col * 18 + xOffset;
                    int slotY = startY + row * 18;
                    this.m_93133_(poseStack, slotX, slotY, 0, 0, 18, 18, 18, 18);
                }
            }
        }
    }
}
