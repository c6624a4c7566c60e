/*
 * Moves a player's quick swap selection one step and switches to the familiar it lands on. The
 * single boolean is passed as the direction flag to QuickSwapManager.cycleFamiliar. A riding
 * player is flagged with ForceDismount and dismounted first, and the switch is then put off to a
 * TickTask; otherwise it happens at once. Both paths play the same sound at volume 0.5 and pitch
 * 0.5, and nothing is switched when cycleFamiliar returns null.
 */
package net.eltario.familiarsreimaginedapi.network.server.general;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.quickswap.QuickSwapManager;

public class QuickSwapCyclePacket {
	private final boolean next;

	public QuickSwapCyclePacket(boolean next) {
		this.next = next;
	}

	public static void encode(QuickSwapCyclePacket packet, FriendlyByteBuf buffer) {
		buffer.writeBoolean(packet.next);
	}

	public static QuickSwapCyclePacket decode(FriendlyByteBuf buffer) {
		return new QuickSwapCyclePacket(buffer.readBoolean());
	}

	public static void handle(QuickSwapCyclePacket packet, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			ServerPlayer player = ctx.get().getSender();
			if (player != null) {
				boolean wasRiding = player.m_20159_();
				
				if (wasRiding) {
					// The flag is written before m_8127_ is called, so it is already in the
					// player's persistent data during that call.
					player.getPersistentData().m_128379_("ForceDismount", true);
					player.m_8127_();
				}
				
				// The cycle is worked out now even for a riding player; only the switch and sound
				// wait for the task.
				ResourceLocation newFamiliar = QuickSwapManager.getInstance().cycleFamiliar(player.m_142081_(), packet.next);
				
				if (newFamiliar != null) {
					if (wasRiding) {
						// Delay the switch by a couple of ticks so the dismount completes first
						UUID playerId = player.m_142081_();
						// The task is built with 2 and runs on the server's task queue, so the
						// switch comes after the dismount rather than in the same step.
						player.m_20194_().m_6937_(new TickTask(2, () -> {
							// The player is looked up again by UUID when the task runs; if no
							// player with that UUID is online by then, the switch and sound are
							// skipped.
							ServerPlayer refreshedPlayer = player.m_20194_().m_6846_().m_11259_(playerId);
							if (refreshedPlayer != null) {
								FamiliarEventHandler.switchFamiliar(refreshedPlayer, newFamiliar);
								refreshedPlayer.m_5496_(SoundEvents.f_12019_, 0.5f, 0.5f);
							}
						}));
					} else {
						FamiliarEventHandler.switchFamiliar(player, newFamiliar);
						player.m_5496_(SoundEvents.f_12019_, 0.5f, 0.5f);
					}
				}
			}
		});
		ctx.get().setPacketHandled(true);
	}
}
