/*
 * Carries a ForgedFamiliarMetadata from client to server as one NBT compound and registers it on
 * the server as a new forged familiar. The queued handler first rejects senders who fail
 * ModNetworking.mayChangeServerSettings, unknown entity types and invalid metadata. It then sets
 * up player data, registers the familiar in both registries, gives it three empty ability slots
 * and saves the TOML config. Finally it broadcasts a SyncForgedFamiliarPacket so every client
 * learns of it.
 */
package net.eltario.familiarsreimaginedapi.network.server.forged;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.config.TomlConfigHandler;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;

public class CreateForgedFamiliarPacket {
    
    private final ForgedFamiliarMetadata metadata;
    
    public CreateForgedFamiliarPacket(ForgedFamiliarMetadata metadata) {
        this.metadata = metadata;
    }
    
    public void encode(FriendlyByteBuf buf) {
        // The whole metadata travels as a single compound tag, so decode must read exactly one tag
        // back through ForgedFamiliarMetadata.fromNBT.
        CompoundTag tag = metadata.toNBT();
        buf.m_130079_(tag);
    }
    
    public static CreateForgedFamiliarPacket decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        ForgedFamiliarMetadata metadata = ForgedFamiliarMetadata.fromNBT(tag);
        return new CreateForgedFamiliarPacket(metadata);
    }
    
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || !ModNetworking.mayChangeServerSettings(player)) return;
            
            // The entity type is checked before isValid, so an unknown type is logged under its
            // own message even if other fields are also invalid.
            EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(metadata.getEntityTypeId());
            if (entityType == null) {
                FamiliarsModLogger.logWarning("[CreateForgedFamiliar] Invalid entity type: " + metadata.getEntityTypeId());
                return;
            }
            
            if (!metadata.isValid()) {
                FamiliarsModLogger.logWarning("[CreateForgedFamiliar] Invalid metadata for: " + metadata.getFamiliarId());
                return;
            }
            
            // Initialize player data for the all-zeros sentinel UUID (global space)
            UUID serverTemplateUUID = new UUID(0, 0);
            FamiliarRegistryAPI.initializePlayerFamiliarData(serverTemplateUUID);
            
            // Also initialize the creating player's data
            FamiliarRegistryAPI.initializePlayerFamiliarData(player.m_142081_());
            
            // Register the forged familiar with its creator
            ForgedFamiliarRegistry.registerForgedFamiliar(metadata, player.m_142081_());
            
            // Register with FamiliarRegistryAPI
            FamiliarRegistryAPI.registerForgedFamiliar(metadata);
            
            // Each of slot1 to slot3 maps to an empty string, giving the new familiar the full set
            // of slot keys with no ability assigned.
            Map<String, String> emptyAbilities = new HashMap<>();
            emptyAbilities.put("slot1", "");
            emptyAbilities.put("slot2", "");
            emptyAbilities.put("slot3", "");
            AbilityActionManager.getInstance().setAbilitiesForFamiliar(
                metadata.getFamiliarId(),
                emptyAbilities
            );
            
            // The familiar is marked dirty before the save, and the save is called before the
            // broadcast, so clients are told only after the TOML write has run.
            TomlConfigHandler.markDirty(metadata.getFamiliarId());
            TomlConfigHandler.saveCustomizationsToToml((ServerLevel)player.f_19853_, false);
            
            ModNetworking.sendToAllClients(new SyncForgedFamiliarPacket(metadata));
            
            FamiliarsModLogger.logInfo("[CreateForgedFamiliar] Created forged familiar: " 
                + metadata.getFamiliarId() + " for player " + player.m_7755_().getString());
        });
        // The packet is marked handled at once; the queued work runs later on the server thread.
        ctx.get().setPacketHandled(true);
    }
}
