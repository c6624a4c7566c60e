/*
 * Sets one quick swap slot for the sending player to a familiar, or clears it when the id is null,
 * then persists the change. The id is optional on the wire: a boolean presence flag, the id only
 * when that flag is true, then the slot int. On the server thread the change goes to
 * QuickSwapManager, and FamiliarSaveLoadHandler.savePlayerData saves it. A QuickSwapSlotSyncPacket
 * built from getAllQuickSwapFamiliars then goes back to the sender.
 */
package net.eltario.familiarsreimaginedapi.network.server.general;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.data.FamiliarSaveLoadHandler;
import net.eltario.familiarsreimaginedapi.familiars.quickswap.QuickSwapManager;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.sync.QuickSwapSlotSyncPacket;

/**
 * Packet to set a specific slot in quick swap.
 * The server answers with the full updated list to keep the client in sync.
 */
public class QuickSwapSetSlotPacket {
	private final ResourceLocation familiarId; // Nullable
	private final int slot;
	
	public QuickSwapSetSlotPacket(ResourceLocation familiarId, int slot) {
		this.familiarId = familiarId;
		this.slot = slot;
	}
	
	public static void encode(QuickSwapSetSlotPacket packet, FriendlyByteBuf buffer) {
		// Handle nullable ResourceLocation
		boolean hasFamiliar = packet.familiarId != null;
		// The presence flag is what lets a slot be cleared: with no familiar only the flag and the
		// slot int are written, and decode reads back null.
		buffer.writeBoolean(hasFamiliar);
		if (hasFamiliar) {
			buffer.m_130085_(packet.familiarId);
		}
		buffer.writeInt(packet.slot);
	}
	
	public static QuickSwapSetSlotPacket decode(FriendlyByteBuf buffer) {
		boolean hasFamiliar = buffer.readBoolean();
		ResourceLocation id = hasFamiliar ? buffer.m_130281_() : null;
		int slot = buffer.readInt();
		return new QuickSwapSetSlotPacket(id, slot);
	}
	
	public static void handle(QuickSwapSetSlotPacket packet, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			ServerPlayer player = ctx.get().getSender();
			if (player != null) {
				UUID playerId = player.m_142081_();
				
				QuickSwapManager.getInstance().setQuickSwapFamiliar(playerId, packet.slot, packet.familiarId, false);
				
				// Saving comes before the reply is built, so the list sent back reflects the
				// stored state.
				FamiliarSaveLoadHandler.savePlayerData(player);
				
				// Send updated list back to client to confirm and sync UI
				List<ResourceLocation> updatedList = QuickSwapManager.getInstance().getAllQuickSwapFamiliars(playerId);
				QuickSwapSlotSyncPacket syncPacket = new QuickSwapSlotSyncPacket(playerId, updatedList);
				// The reply travels only over the sender's own connection; other players get no
				// update from this packet.
				ModNetworking.INSTANCE.sendTo(syncPacket, player.f_8906_.m_6198_(), NetworkDirection.PLAY_TO_CLIENT);
			}
		});
		ctx.get().setPacketHandled(true);
	}
}
