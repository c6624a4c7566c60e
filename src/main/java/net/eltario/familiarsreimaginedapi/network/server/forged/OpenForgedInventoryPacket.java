/*
 * Lets a client ask the server to open a forged familiar's storage. Unlike the other packets here,
 * encode and handle are static and take the packet as an argument. On the server thread the
 * handler looks up the metadata and stops if the familiar is unknown or hasInventory is false. It
 * then fetches or creates the SimpleContainer kept per player UUID and familiar id, and opens a
 * ForgedFamiliarInventoryMenu through NetworkHooks.openGui, titled with the familiar's display
 * name.
 */
package net.eltario.familiarsreimaginedapi.network.server.forged;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarInventoryHandler;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.screen.forgedfamiliarinventorymenu.ForgedFamiliarInventoryMenu;

public class OpenForgedInventoryPacket {
    
    private final ResourceLocation familiarId;
    
    public OpenForgedInventoryPacket(ResourceLocation familiarId) {
        this.familiarId = familiarId;
    }
    
    public static void encode(OpenForgedInventoryPacket packet, FriendlyByteBuf buf) {
        buf.m_130085_(packet.familiarId);
    }
    
    public static OpenForgedInventoryPacket decode(FriendlyByteBuf buf) {
        return new OpenForgedInventoryPacket(buf.m_130281_());
    }
    
    public static void handle(OpenForgedInventoryPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null || player.f_19853_.f_46443_) return;
            
            ForgedFamiliarMetadata metadata = 
                ForgedFamiliarRegistry.getMetadata(packet.familiarId);
            if (metadata == null || !metadata.hasInventory()) return;
            
            SimpleContainer inventory = 
                ForgedFamiliarInventoryHandler.getOrCreateInventory(player.m_142081_(), packet.familiarId);
            if (inventory == null) return;
            
            // The extra-data writer appends the familiar id, the same value encode writes, so the
            // client side receives which familiar the opened menu belongs to.
            NetworkHooks.openGui(player, new MenuProvider() {
                @Override
                public AbstractContainerMenu m_7208_(int containerId, 
                        Inventory inv, Player p) {
                    // The menu is built around the same container object fetched above, not a copy
                    // of it.
                    return new ForgedFamiliarInventoryMenu(
                        containerId, inv, packet.familiarId, inventory);
                }
                
                @Override
                public Component m_5446_() {
                    // The title is a plain TextComponent of the display name, not a translation
                    // key.
                    return new TextComponent(metadata.getDisplayName());
                }
            }, buf -> {
                buf.m_130085_(packet.familiarId);
            });
        });
        context.get().setPacketHandled(true);
    }
}
