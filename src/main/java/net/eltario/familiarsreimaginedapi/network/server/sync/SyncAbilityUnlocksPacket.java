package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;

/**
 * Server-to-client snapshot of which ability slot indices are unlocked for each familiar of one
 * player.
 */
public class SyncAbilityUnlocksPacket {
    private final UUID playerId;
    private final Map<ResourceLocation, Set<Integer>> unlockedSlots;

    /**
     * Constructor for the packet.
     *
     * @param playerId The UUID of the player whose unlock data is being synchronized
     * @param unlockedSlots The map of familiar IDs to unlocked ability slots
     */
    public SyncAbilityUnlocksPacket(UUID playerId, Map<ResourceLocation, Set<Integer>> unlockedSlots) {
        this.playerId = playerId;
        this.unlockedSlots = unlockedSlots;
    }

    /**
     * Encodes the packet to a network buffer.
     *
     * @param packet The packet to encode
     * @param buffer The buffer to write to
     */
    public static void encode(SyncAbilityUnlocksPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.playerId);
        // Wire format: UUID, entry count, then for each familiar its id, slot count and every slot
        // index as an int. Decode reads in exactly this order.
        buffer.writeInt(packet.unlockedSlots.size());

        packet.unlockedSlots.forEach((familiarId, slots) -> {
            buffer.m_130085_(familiarId);
            buffer.writeInt(slots.size());
            slots.forEach(buffer::writeInt);
        });
    }

    /**
     * Decodes the packet from a network buffer.
     *
     * @param buffer The buffer to read from
     * @return The decoded packet
     */
    public static SyncAbilityUnlocksPacket decode(FriendlyByteBuf buffer) {
        UUID playerId = buffer.m_130259_();
        int mapSize = buffer.readInt();
        Map<ResourceLocation, Set<Integer>> unlockedSlots = new HashMap<>();

        for (int i = 0; i < mapSize; i++) {
            ResourceLocation familiarId = buffer.m_130281_();
            int setSize = buffer.readInt();
            // A HashSet keeps no order and merges duplicate indices.
            Set<Integer> slots = new HashSet<>();

            for (int j = 0; j < setSize; j++) {
                slots.add(buffer.readInt());
            }

            unlockedSlots.put(familiarId, slots);
        }

        return new SyncAbilityUnlocksPacket(playerId, unlockedSlots);
    }

    /**
     * Handles the received packet on the client side.
     *
     * @param packet The received packet
     * @param context The network context
     */
    public static void handle(SyncAbilityUnlocksPacket packet, Supplier<NetworkEvent.Context> context) {
        // This uses client classes, so it runs on the client. The manager is updated before the
        // screen refresh so the buttons read the new data.
        context.get().enqueueWork(() -> {
            // Update the unlock data
            AbilitySlotUnlockManager.getInstance().syncUnlockData(packet.playerId, packet.unlockedSlots);

            // Refresh the UI if needed
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            // Only an open FamiliarsMenu is refreshed here.
            if (currentScreen instanceof FamiliarsMenu menu) {
                // Call a method to refresh the UI to show updated unlock status
                menu.refreshXpButtons();
            }
        });
        context.get().setPacketHandled(true);
    }
}
