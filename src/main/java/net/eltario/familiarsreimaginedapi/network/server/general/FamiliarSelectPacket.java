/*
 * Sends the id of the familiar a player picked to the server, which switches that player to it
 * through FamiliarEventHandler.switchFamiliar. The id is the only field; encode writes it, and
 * decode reads it back through the buffer constructor.
 */
package net.eltario.familiarsreimaginedapi.network.server.general;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;

public class FamiliarSelectPacket {
	public final ResourceLocation familiarId;
	// Constructor takes a ResourceLocation
	public FamiliarSelectPacket(ResourceLocation familiarId) {
		this.familiarId = familiarId;
	}
	
	// Reads the familiar id from the buffer
	public FamiliarSelectPacket(FriendlyByteBuf buffer) {
		// The buffer constructor is what decode delegates to, so it must read exactly what encode
		// writes: one resource location.
		this.familiarId = buffer.m_130281_();
	}
	
	public void encode(FriendlyByteBuf buffer) {
		buffer.m_130085_(this.familiarId);
	}
	
	public static FamiliarSelectPacket decode(FriendlyByteBuf buffer) {
		return new FamiliarSelectPacket(buffer);
	}
	
	// Returns the familiar to switch to
	public ResourceLocation getFamiliarResourceLocation() {
		return familiarId;
	}
	
	public static void handle(FamiliarSelectPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		// The switch is queued onto the main server thread, and the packet is marked handled
		// without waiting for it.
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			// A packet with no sending player is ignored.
			if (player != null) {
				ResourceLocation familiarId = message.getFamiliarResourceLocation();
				FamiliarEventHandler.switchFamiliar(player, familiarId);
			}
		});
		context.setPacketHandled(true);
	}
	
}
