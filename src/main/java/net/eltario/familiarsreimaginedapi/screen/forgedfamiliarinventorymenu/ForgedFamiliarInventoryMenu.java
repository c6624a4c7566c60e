/*
 * Builds the forged familiar's inventory menu: the slot count comes from ForgedFamiliarRegistry
 * metadata, InventoryLayoutCalculator turns it into a grid, and slots are added in a fixed order
 * of familiar slots, then 27 main player slots, then 9 hotbar slots. Shift-click transfer relies
 * on that order. On the client the menu reads the familiar id from the buffer and creates an empty
 * SimpleContainer of matching size. On the server the caller passes the real container, which is
 * saved through ForgedFamiliarInventoryHandler when the menu closes.
 */
package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarinventorymenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarInventoryHandler;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.screen.ModMenuTypes;

/** Dynamic inventory menu for Forged Familiars */
public class ForgedFamiliarInventoryMenu extends AbstractContainerMenu {
    /**
     * Backs every familiar Slot; on the server it must be a SimpleContainer because the close
     * handler casts it for saving.
     */
    private final Container familiarInventory;
    private final ResourceLocation familiarId;
    /**
     * Also the boundary index: menu slots below this value are familiar slots, and the rest are
     * player slots.
     */
    private final int inventorySlotCount;
    private final InventoryLayoutCalculator.LayoutDimensions layout;
    
    // Client constructor - container will be populated from server
    public ForgedFamiliarInventoryMenu(int id, Inventory playerInventory, FriendlyByteBuf extraData) {
        this(id, playerInventory, createClientData(extraData));
    }
    
    // Helper class for client-side data
    private static class ClientData {
        final ResourceLocation familiarId;
        final Container container;
        
        ClientData(ResourceLocation familiarId, Container container) {
            this.familiarId = familiarId;
            this.container = container;
        }
    }
    
    // Client-side data parser
    private static ClientData createClientData(FriendlyByteBuf extraData) {
        ResourceLocation familiarId = extraData.m_130281_();
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
        // Uses the same lookup and the same fallback of 15 as the main constructor, so the client
        // container has exactly as many slots as the menu adds.
        int slotCount = (metadata != null && metadata.hasInventory()) ? 
            metadata.getInventorySize() : 15;
        return new ClientData(familiarId, new SimpleContainer(slotCount));
    }
    
    // Client constructor using parsed data
    public ForgedFamiliarInventoryMenu(int id, Inventory playerInventory, ClientData clientData) {
        this(id, playerInventory, clientData.familiarId, clientData.container);
    }
    
    // Main constructor - uses the given familiar inventory
    public ForgedFamiliarInventoryMenu(int id, Inventory playerInventory, 
                                      ResourceLocation familiarId, Container familiarInventory) {
        super((MenuType) ModMenuTypes.FORGED_FAMILIAR_INVENTORY_MENU.get(), id);
        this.familiarId = familiarId;
        
        // Get inventory size from metadata
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
        if (metadata != null && metadata.hasInventory()) {
            this.inventorySlotCount = metadata.getInventorySize();
        } else {
            this.inventorySlotCount = 15; // Default fallback
        }
        
        // Calculate layout
        this.layout = InventoryLayoutCalculator.calculate(inventorySlotCount);
        
        this.familiarInventory = familiarInventory;
        
        m_38869_(this.familiarInventory, inventorySlotCount);
        
        // Add Familiar inventory slots - with per-row centering for flexible layouts
        for (int row = 0; row < layout.rows; ++row) {
            // Calculate how many slots in this specific row
            int remainingSlots = inventorySlotCount - (row * layout.columns);
            // With 10 slots the layout gives 4 columns and 3 rows, so row 2 has 10 - 8 = 2 slots
            // and xOffset = (4 - 2) * 18 / 2 = 18, which centers the short last row; full rows get
            // 0.
            int slotsInThisRow = Math.min(remainingSlots, layout.columns);
            
            // Calculate centering offset for this row
            int xOffset = ((layout.columns - slotsInThisRow) * 18) / 2;
            for (int col = 0; col < layout.columns; ++col) {
                int slotIndex = col + row * layout.columns;
                // Only the last row can be short, and this check skips its trailing columns.
                if (slotIndex < inventorySlotCount) {
                    // The +1 puts the slot one pixel inside the 18-pixel tile the screen draws at
                    // the same coordinates without it.
                    int xPos = layout.inventoryStartX + col * 18 + xOffset + 1;
                    int yPos = layout.inventoryStartY + row * 18 + 1;
                    
                    this.m_38897_(new Slot(this.familiarInventory, slotIndex, xPos, yPos));
                }
            }
        }
        
        // Add player inventory slots (3 rows)
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Player indices 9 to 35 form the three main rows and the hotbar's 0 to 8 is added
                // after them, so the 36 player slots run from inventorySlotCount to
                // inventorySlotCount + 35 in this menu.
                int x = col + row * 9 + 9;
                int xPos = layout.playerInventoryStartX + col * 18;
                int yPos = layout.playerInventoryStartY + row * 18;
                this.m_38897_(new Slot(playerInventory, x, xPos, yPos));
            }
        }
        
        // Add hotbar slots
        for (int col = 0; col < 9; ++col) {
            int xPos = layout.playerInventoryStartX + col * 18;
            int yPos = layout.playerHotbarY;
            this.m_38897_(new Slot(playerInventory, col, xPos, yPos));
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        return this.familiarInventory.m_6542_(player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack itemStack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        
        if (slot != null && slot.m_6657_()) {
            ItemStack stackInSlot = slot.m_7993_();
            itemStack = stackInSlot.m_41777_();
            
            // If from Familiar slots, try to move to player inventory
            if (index < inventorySlotCount) {
                // Familiar stacks are sent to the 36 player slots, with true passed only in this
                // direction; a false result returns an empty stack.
                if (!this.m_38903_(stackInSlot, inventorySlotCount, inventorySlotCount + 36, true)) {
                    return ItemStack.f_41583_;
                }
            } 
            // If from player inventory, try to move to Familiar slots
            else if (!this.m_38903_(stackInSlot, 0, inventorySlotCount, false)) {
                return ItemStack.f_41583_;
            }
            
            // stackInSlot was changed in place by the move, so what is left of it decides which
            // slot update runs; the caller receives the copy taken beforehand.
            if (stackInSlot.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }
        
        // Mark container as dirty for save
        this.familiarInventory.m_6596_();
        return itemStack;
    }
    
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Save inventory when GUI is closed
        this.familiarInventory.m_6596_();
        // Saving happens only for a ServerPlayer whose level flag is false, and the cast means the
        // server-side caller must have supplied a SimpleContainer.
        if (!player.f_19853_.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            // Save the inventory to persistent storage
            ForgedFamiliarInventoryHandler.saveMenuData(serverPlayer, familiarId, (SimpleContainer) familiarInventory);
        }
    }
    
    // Getters for layout info
    public InventoryLayoutCalculator.LayoutDimensions getLayout() {
        // The screen reads this layout and the slot count so that its drawn tiles line up with the
        // Slot positions set here.
        return layout;
    }
    
    public int getInventorySlotCount() {
        return inventorySlotCount;
    }

    public ResourceLocation getFamiliarId() {
        return familiarId;
    }
}
