/*
 * Defines the mod's single Forge SimpleChannel, gives every packet class a numeric id on it, and
 * offers small helpers for sending on that channel plus a permission check for server settings.
 * register() must run on both client and server before any packet is sent. The channel turns each
 * message class into the id assigned here, and each side decodes incoming ids with its own table.
 * The send helpers only wrap INSTANCE, so any message passed to them has to be one of the classes
 * registered below.
 */
package net.eltario.familiarsreimaginedapi.network;

import net.eltario.familiarsreimaginedapi.network.client.RequestFamiliarListPacket;
import net.eltario.familiarsreimaginedapi.network.packet.ParticleGroupPacket;
import net.eltario.familiarsreimaginedapi.network.packet.ParticleGroupRemovePacket;
import net.eltario.familiarsreimaginedapi.network.packet.ParticleGroupUpdatePacket;
import net.eltario.familiarsreimaginedapi.network.server.FamiliarListResponsePacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.HotkeyAbilityPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.UltimateAbilityPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.UnlockAbilitySlotPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.BlockCrackEffectPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.EntityStepHeightSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.FastDescentPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.FreezePlayerPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.JumpBoostPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.RidingJumpInputPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.SlowFallPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.StepHeightSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.CreateForgedFamiliarPacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.DeleteForgedFamiliarPacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.OpenForgedInventoryPacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.SyncAllForgedFamiliarsPacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.SyncForgedFamiliarDeletePacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.SyncForgedFamiliarPacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.SyncForgedMetadataUpdatePacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.SyncForgedSummonPacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.UpdateForgedFamiliarPacket;
import net.eltario.familiarsreimaginedapi.network.server.general.FamiliarSelectPacket;
import net.eltario.familiarsreimaginedapi.network.server.general.FamiliarSkinChangePacket;
import net.eltario.familiarsreimaginedapi.network.server.general.FamiliarUnequipPacket;
import net.eltario.familiarsreimaginedapi.network.server.general.ItemActivationPacket;
import net.eltario.familiarsreimaginedapi.network.server.general.QuickSwapCyclePacket;
import net.eltario.familiarsreimaginedapi.network.server.general.QuickSwapSetSlotPacket;
import net.eltario.familiarsreimaginedapi.network.server.general.RefreshClientDataPacket;
import net.eltario.familiarsreimaginedapi.network.server.general.SoundTogglePacket;
import net.eltario.familiarsreimaginedapi.network.server.quest.QuestCompletionSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.save.SavePlayerDataPacket;
import net.eltario.familiarsreimaginedapi.network.server.save.SaveServerCustomizationsPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.AbilityMetadataSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.AbilitySlotXpSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.ActiveFamiliarSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.BatchedFamiliarDisableSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.BatchedQuestCompletionSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.BatchedQuestProgressSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.CooldownSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.FamiliarDisableSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.FamiliarUnlockSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.FamiliarXpSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.InventoryButtonPositionSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.QuestDataSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.QuestMetadataSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.QuestProgressSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.QuickSwapSlotSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.RequestFamiliarDataSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.RequestFamiliarXpSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.SyncAbilitySlotStatePacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.SyncAbilityUnlocksPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.SyncFamiliarAbilitiesPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.SyncFamiliarAbilitySettingsPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.SyncFamiliarUnlockStatePacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.SyncPlayerFamiliarDataPacket;

public class ModNetworking {
    /**
     * Both version predicates below compare against this exact string, so a peer reporting any
     * other value is refused when it connects. Builds with different values here will not connect
     * to each other.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * The channel is named familiarsreimaginedapi:network. The first lambda supplies this side's
     * version, and the two predicates accept the other side's version (one for clients, one for
     * servers) only when it equals PROTOCOL_VERSION.
     */
    public static final net.minecraftforge.network.simple.SimpleChannel INSTANCE = net.minecraftforge.network.NetworkRegistry.newSimpleChannel(
        new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "network"),
        () -> PROTOCOL_VERSION,
        version -> PROTOCOL_VERSION.equals(version),
        version -> PROTOCOL_VERSION.equals(version)
    );

    public static void register() {
        // Ids come from id++ in call order, starting at 0, so FamiliarSelectPacket gets 0,
        // FamiliarSkinChangePacket 1, and so on. Both sides must run the same calls in the same
        // order. Inserting, removing or reordering a line shifts the id of every later packet, so
        // a new packet is appended at the end.
        int id = 0;
        // Each call pairs a class with an encoder that writes it into the buffer, a decoder that
        // rebuilds it from the buffer, and a handler run on the receiving side. With no direction
        // argument, the message may travel either way.
        INSTANCE.registerMessage(id++, FamiliarSelectPacket.class, FamiliarSelectPacket::encode, FamiliarSelectPacket::decode, FamiliarSelectPacket::handle);
        INSTANCE.registerMessage(id++, FamiliarSkinChangePacket.class, FamiliarSkinChangePacket::encode, FamiliarSkinChangePacket::decode, FamiliarSkinChangePacket::handle);
        // FamiliarUnequipPacket writes itself with toBytes and is rebuilt by its constructor, so
        // that constructor must read fields in the same order toBytes writes them.
        INSTANCE.registerMessage(id++, FamiliarUnequipPacket.class, FamiliarUnequipPacket::toBytes, FamiliarUnequipPacket::new, FamiliarUnequipPacket::handle);
        INSTANCE.registerMessage(id++, ActiveFamiliarSyncPacket.class, ActiveFamiliarSyncPacket::encode, ActiveFamiliarSyncPacket::decode, ActiveFamiliarSyncPacket::handle);
        // Player data packets
        INSTANCE.registerMessage(id++, SavePlayerDataPacket.class, SavePlayerDataPacket::encode, SavePlayerDataPacket::decode, SavePlayerDataPacket::handle);
        INSTANCE.registerMessage(id++, SyncPlayerFamiliarDataPacket.class, SyncPlayerFamiliarDataPacket::encode, SyncPlayerFamiliarDataPacket::decode, SyncPlayerFamiliarDataPacket::handle);
        INSTANCE.registerMessage(id++, FamiliarUnlockSyncPacket.class, FamiliarUnlockSyncPacket::encode, FamiliarUnlockSyncPacket::decode, FamiliarUnlockSyncPacket::handle);
        // As with the other ::new entries in this list, UnlockAbilitySlotPacket is decoded through
        // a constructor rather than a static decode method. Either form only has to take the
        // buffer and return the packet.
        INSTANCE.registerMessage(id++, UnlockAbilitySlotPacket.class, UnlockAbilitySlotPacket::encode, UnlockAbilitySlotPacket::new, UnlockAbilitySlotPacket::handle);
        INSTANCE.registerMessage(id++, SyncAbilityUnlocksPacket.class, SyncAbilityUnlocksPacket::encode, SyncAbilityUnlocksPacket::decode, SyncAbilityUnlocksPacket::handle);
        INSTANCE.registerMessage(id++, SyncFamiliarAbilitiesPacket.class, SyncFamiliarAbilitiesPacket::encode, SyncFamiliarAbilitiesPacket::decode, SyncFamiliarAbilitiesPacket::handle);
        INSTANCE.registerMessage(id++, QuestCompletionSyncPacket.class, QuestCompletionSyncPacket::encode, QuestCompletionSyncPacket::decode, QuestCompletionSyncPacket::handle);
        // The Optional direction limits this message to server-to-client traffic, so a copy
        // arriving the other way is not handled. The three quest packets here carry that limit,
        // while the quest completion packet just above does not.
        INSTANCE.registerMessage(id++, QuestProgressSyncPacket.class, QuestProgressSyncPacket::encode, QuestProgressSyncPacket::new, QuestProgressSyncPacket::handle, java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, QuestDataSyncPacket.class, QuestDataSyncPacket::encode, QuestDataSyncPacket::decode, QuestDataSyncPacket::handle, java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, QuestMetadataSyncPacket.class, QuestMetadataSyncPacket::encode, QuestMetadataSyncPacket::decode, QuestMetadataSyncPacket::handle, java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, AbilityMetadataSyncPacket.class, AbilityMetadataSyncPacket::encode, AbilityMetadataSyncPacket::decode, AbilityMetadataSyncPacket::handle);
        INSTANCE.registerMessage(id++, QuickSwapCyclePacket.class, QuickSwapCyclePacket::encode, QuickSwapCyclePacket::decode, QuickSwapCyclePacket::handle);
        INSTANCE.registerMessage(id++, QuickSwapSetSlotPacket.class, QuickSwapSetSlotPacket::encode, QuickSwapSetSlotPacket::decode, QuickSwapSetSlotPacket::handle);
        // QuickSwapSlotSyncPacket is limited to server-to-client, unlike QuickSwapCyclePacket and
        // QuickSwapSetSlotPacket just before it, which have no direction set.
        INSTANCE.registerMessage(id++, QuickSwapSlotSyncPacket.class, QuickSwapSlotSyncPacket::encode, QuickSwapSlotSyncPacket::decode, QuickSwapSlotSyncPacket::handle, java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, FamiliarDisableSyncPacket.class, FamiliarDisableSyncPacket::encode, FamiliarDisableSyncPacket::decode, FamiliarDisableSyncPacket::handle);
        INSTANCE.registerMessage(id++, AbilitySlotXpSyncPacket.class, AbilitySlotXpSyncPacket::encode, AbilitySlotXpSyncPacket::decode, AbilitySlotXpSyncPacket::handle);
        INSTANCE.registerMessage(id++, FamiliarXpSyncPacket.class, FamiliarXpSyncPacket::encode, FamiliarXpSyncPacket::decode, FamiliarXpSyncPacket::handle);
        INSTANCE.registerMessage(id++, RequestFamiliarXpSyncPacket.class, RequestFamiliarXpSyncPacket::encode, RequestFamiliarXpSyncPacket::decode, RequestFamiliarXpSyncPacket::handle);
        INSTANCE.registerMessage(id++, RequestFamiliarDataSyncPacket.class, RequestFamiliarDataSyncPacket::encode, RequestFamiliarDataSyncPacket::decode, RequestFamiliarDataSyncPacket::handle);
        INSTANCE.registerMessage(id++, SaveServerCustomizationsPacket.class, SaveServerCustomizationsPacket::encode, SaveServerCustomizationsPacket::decode, SaveServerCustomizationsPacket::handle);
        INSTANCE.registerMessage(id++, RefreshClientDataPacket.class, RefreshClientDataPacket::encode, RefreshClientDataPacket::decode, RefreshClientDataPacket::handle);
        INSTANCE.registerMessage(id++, SyncFamiliarUnlockStatePacket.class, SyncFamiliarUnlockStatePacket::encode, SyncFamiliarUnlockStatePacket::decode, SyncFamiliarUnlockStatePacket::handle);
        INSTANCE.registerMessage(id++, SyncAbilitySlotStatePacket.class, SyncAbilitySlotStatePacket::encode, SyncAbilitySlotStatePacket::decode, SyncAbilitySlotStatePacket::handle);
        INSTANCE.registerMessage(id++, SyncFamiliarAbilitySettingsPacket.class, SyncFamiliarAbilitySettingsPacket::encode, SyncFamiliarAbilitySettingsPacket::decode, SyncFamiliarAbilitySettingsPacket::handle);
        
        // Call order alone fixes the ids. The blank lines and group comments in this method do not
        // affect the numbering.
        INSTANCE.registerMessage(id++, SoundTogglePacket.class, SoundTogglePacket::encode, SoundTogglePacket::decode, SoundTogglePacket::handle);
        INSTANCE.registerMessage(id++, ItemActivationPacket.class, ItemActivationPacket::encode, ItemActivationPacket::new, ItemActivationPacket::handle);
        // The batched disable, quest completion and quest progress packets have no direction
        // limit, unlike the single QuestProgressSyncPacket, which is server-to-client only.
        INSTANCE.registerMessage(id++, BatchedFamiliarDisableSyncPacket.class, BatchedFamiliarDisableSyncPacket::encode, BatchedFamiliarDisableSyncPacket::decode, BatchedFamiliarDisableSyncPacket::handle);
        INSTANCE.registerMessage(id++, BatchedQuestCompletionSyncPacket.class, BatchedQuestCompletionSyncPacket::encode, BatchedQuestCompletionSyncPacket::decode, BatchedQuestCompletionSyncPacket::handle);
        INSTANCE.registerMessage(id++, BatchedQuestProgressSyncPacket.class, BatchedQuestProgressSyncPacket::encode, BatchedQuestProgressSyncPacket::decode, BatchedQuestProgressSyncPacket::handle);
        INSTANCE.registerMessage(id++, InventoryButtonPositionSyncPacket.class, InventoryButtonPositionSyncPacket::encode, InventoryButtonPositionSyncPacket::decode, InventoryButtonPositionSyncPacket::handle);
        
        // RequestFamiliarListPacket is the only registration here limited to client-to-server.
        // FamiliarListResponsePacket on the next line is limited to server-to-client, and both are
        // decoded through constructors.
        INSTANCE.registerMessage(id++, RequestFamiliarListPacket.class, RequestFamiliarListPacket::encode, RequestFamiliarListPacket::new, RequestFamiliarListPacket::handle, java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER));
        INSTANCE.registerMessage(id++, FamiliarListResponsePacket.class, FamiliarListResponsePacket::encode, FamiliarListResponsePacket::new, FamiliarListResponsePacket::handle, java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, CooldownSyncPacket.class, CooldownSyncPacket::encode, CooldownSyncPacket::decode, CooldownSyncPacket::handle);
        // HotkeyAbilityPacket uses a static decode, while UltimateAbilityPacket on the next line
        // uses its constructor. Both forms work here as long as each builds the packet from the
        // buffer.
        INSTANCE.registerMessage(id++, HotkeyAbilityPacket.class, HotkeyAbilityPacket::encode, HotkeyAbilityPacket::decode, HotkeyAbilityPacket::handle);
        INSTANCE.registerMessage(id++, UltimateAbilityPacket.class, UltimateAbilityPacket::encode, UltimateAbilityPacket::new, UltimateAbilityPacket::handle);
        
        // Freeze player packet
        INSTANCE.registerMessage(id++, FreezePlayerPacket.class, FreezePlayerPacket::encode, FreezePlayerPacket::decode, FreezePlayerPacket::handle);
        
        // Block crack effect packet
        INSTANCE.registerMessage(id++, BlockCrackEffectPacket.class, BlockCrackEffectPacket::encode, BlockCrackEffectPacket::decode, BlockCrackEffectPacket::handle);
        
        // Step height sync packets
        INSTANCE.registerMessage(id++, StepHeightSyncPacket.class, StepHeightSyncPacket::encode, StepHeightSyncPacket::decode, StepHeightSyncPacket::handle);
        INSTANCE.registerMessage(id++, EntityStepHeightSyncPacket.class, EntityStepHeightSyncPacket::encode, EntityStepHeightSyncPacket::decode, EntityStepHeightSyncPacket::handle);
        
        // Riding jump input and mobility packets
        INSTANCE.registerMessage(id++, RidingJumpInputPacket.class, RidingJumpInputPacket::encode, RidingJumpInputPacket::decode, RidingJumpInputPacket::handle);
        // JumpBoostPacket, SlowFallPacket and FastDescentPacket are registered without a
        // direction, so the channel carries them either way.
        INSTANCE.registerMessage(id++, JumpBoostPacket.class, JumpBoostPacket::encode, JumpBoostPacket::decode, JumpBoostPacket::handle);
        INSTANCE.registerMessage(id++, SlowFallPacket.class, SlowFallPacket::encode, SlowFallPacket::decode, SlowFallPacket::handle);
        INSTANCE.registerMessage(id++, FastDescentPacket.class, FastDescentPacket::encode, FastDescentPacket::decode, FastDescentPacket::handle);
        // The three particle group packets are all decoded through constructors and have no
        // direction limit.
        INSTANCE.registerMessage(id++, ParticleGroupPacket.class, ParticleGroupPacket::encode, ParticleGroupPacket::new, ParticleGroupPacket::handle);
        INSTANCE.registerMessage(id++, ParticleGroupUpdatePacket.class, ParticleGroupUpdatePacket::encode, ParticleGroupUpdatePacket::new, ParticleGroupUpdatePacket::handle);
        INSTANCE.registerMessage(id++, ParticleGroupRemovePacket.class, ParticleGroupRemovePacket::encode, ParticleGroupRemovePacket::new, ParticleGroupRemovePacket::handle);
        // The forged familiar packets follow. Of these, only SyncAllForgedFamiliarsPacket,
        // SyncForgedSummonPacket and SyncForgedMetadataUpdatePacket are limited to
        // server-to-client.
        INSTANCE.registerMessage(id++, CreateForgedFamiliarPacket.class, CreateForgedFamiliarPacket::encode, CreateForgedFamiliarPacket::decode, CreateForgedFamiliarPacket::handle);
        INSTANCE.registerMessage(id++, UpdateForgedFamiliarPacket.class, UpdateForgedFamiliarPacket::encode, UpdateForgedFamiliarPacket::decode, UpdateForgedFamiliarPacket::handle);
        INSTANCE.registerMessage(id++, SyncForgedFamiliarPacket.class, SyncForgedFamiliarPacket::encode, SyncForgedFamiliarPacket::decode, SyncForgedFamiliarPacket::handle);
        INSTANCE.registerMessage(id++, SyncAllForgedFamiliarsPacket.class, SyncAllForgedFamiliarsPacket::encode, SyncAllForgedFamiliarsPacket::decode, SyncAllForgedFamiliarsPacket::handle, java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, DeleteForgedFamiliarPacket.class, DeleteForgedFamiliarPacket::encode, DeleteForgedFamiliarPacket::decode, DeleteForgedFamiliarPacket::handle);
        INSTANCE.registerMessage(id++, SyncForgedFamiliarDeletePacket.class, SyncForgedFamiliarDeletePacket::encode, SyncForgedFamiliarDeletePacket::decode, SyncForgedFamiliarDeletePacket::handle);
        INSTANCE.registerMessage(id++, SyncForgedSummonPacket.class, SyncForgedSummonPacket::encode, SyncForgedSummonPacket::decode, SyncForgedSummonPacket::handle, java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, SyncForgedMetadataUpdatePacket.class, SyncForgedMetadataUpdatePacket::encode, SyncForgedMetadataUpdatePacket::decode, SyncForgedMetadataUpdatePacket::handle, java.util.Optional.of(net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT));
        // This is the 59th and last registration, so the ids run from 0 to 58 and
        // OpenForgedInventoryPacket gets 58. A packet appended after it would take 59.
        INSTANCE.registerMessage(id++, OpenForgedInventoryPacket.class, OpenForgedInventoryPacket::encode, OpenForgedInventoryPacket::decode, OpenForgedInventoryPacket::handle);
    }

    /**
     * Operators and the single-player world's owner may change the server's familiar settings, as
     * with the cheat commands.
     */
    public static boolean mayChangeServerSettings(net.minecraft.server.level.ServerPlayer player) {
        // Evaluation short-circuits: the second check, which goes through the player's m_20194_()
        // server, runs only when m_20310_(2) returns false.
        return player.m_20310_(2) || player.m_20194_().m_7779_(player.m_36316_());
    }

    /**
     * Thin wrapper over SimpleChannel.sendToServer, which sends through the client's connection to
     * the server, so callers are client-side code. The message class must be registered above, or
     * the channel cannot find its id.
     */
    public static <MSG> void sendToServer(MSG message) {
        INSTANCE.sendToServer(message);
    }

    /**
     * Sends the message with PLAY_TO_CLIENT to each player returned by the current server's
     * m_6846_().m_11314_(). The server from ServerLifecycleHooks is used without a check, so this
     * is for server-side calls while a server is running. With no players online, nothing is sent.
     */
    public static <MSG> void sendToAllClients(MSG message) {
        // The same message object is passed to every send, so encode runs once per player on that
        // one object, each time onto the player's f_8906_.f_9742_ connection.
        net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_().forEach(player -> 
            INSTANCE.sendTo(message, player.f_8906_.f_9742_, net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT)
        );
    }
}
