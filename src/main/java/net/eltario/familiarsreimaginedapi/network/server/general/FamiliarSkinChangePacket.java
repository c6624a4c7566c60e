/*
 * Stores a player's chosen skin index for one familiar and applies it to that familiar in the
 * world. The id and index travel as a resource location followed by an int. On the server thread
 * the index is first saved via FamiliarRegistryAPI.setSkinIndex under the sender's UUID. It is
 * then passed to FamiliarEventHandler.updateFamiliarSkinIndex for the live familiar.
 */
package net.eltario.familiarsreimaginedapi.network.server.general;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;

public class FamiliarSkinChangePacket {
	private final ResourceLocation familiarId;
	private final int skinIndex;
	
	public FamiliarSkinChangePacket(ResourceLocation familiarId, int skinIndex) {
		this.familiarId = familiarId;
		this.skinIndex = skinIndex;
	}
	
	public FamiliarSkinChangePacket(FriendlyByteBuf buffer) {
		this.familiarId = buffer.m_130281_();
		// Reads in the same order encode writes: resource location first, then the int index.
		this.skinIndex = buffer.readInt();
	}
	
	public void encode(FriendlyByteBuf buffer) {
		buffer.m_130085_(this.familiarId);
		buffer.writeInt(this.skinIndex);
	}
	
	public static FamiliarSkinChangePacket decode(FriendlyByteBuf buffer) {
		return new FamiliarSkinChangePacket(buffer);
	}
	
	public static void handle(FamiliarSkinChangePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			UUID playerId = context.getSender().m_142081_();
			// The index is stored for the player before the live familiar is updated.
			FamiliarRegistryAPI.setSkinIndex(playerId, message.familiarId, message.skinIndex);
			// Update the active familiar's skin if it's currently summoned
			FamiliarEventHandler.updateFamiliarSkinIndex(context.getSender(), message.familiarId, message.skinIndex);
		});
		context.setPacketHandled(true);
	}
}
