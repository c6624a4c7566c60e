/*
 * Sends an item stack to the client, which passes it to m_109113_ on the client Minecraft
 * instance's f_91063_ field. Encoding writes the stack, and the buffer constructor reads it back.
 * The client call sits in a nested class reached only through DistExecutor with Dist.CLIENT, so it
 * runs only on the client dist.
 */
package net.eltario.familiarsreimaginedapi.network.server.general;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ItemActivationPacket {
	
	private final ItemStack itemStack;
	
	public ItemActivationPacket(ItemStack itemStack) {
		this.itemStack = itemStack;
	}
	
	public ItemActivationPacket(FriendlyByteBuf buffer) {
		this.itemStack = buffer.m_130267_();
	}
	
	public void encode(FriendlyByteBuf buffer) {
		buffer.m_130055_(itemStack);
	}
	
	public void handle(Supplier<NetworkEvent.Context> ctx) {
		// Unlike the other handlers, this one does not check the reception side; it relies on
		// DistExecutor to skip the call outside the client dist.
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleItemActivation(itemStack)));
		ctx.get().setPacketHandled(true);
	}
	
	private static class ClientPacketHandler {
		
		public static void handleItemActivation(ItemStack itemStack) {
			Minecraft mc = Minecraft.m_91087_();
			// When f_91063_ is not yet set, the stack is dropped without effect.
			if (mc.f_91063_ != null) {
				mc.f_91063_.m_109113_(itemStack);
			}
		}
	}
	
}
