/*
 * Accepts a client's report of quest progress and passes it to QuestProgressTracker only after a
 * chain of checks on the server thread. The checks run in order: a sender must exist, and the
 * packet's player UUID must be the sender's own. Progress must be non-negative and at most twice
 * the quest's target. For familiar quests the familiar must be unlocked, and for ability slot
 * quests it must also be the sender's active familiar. Each failed check returns without updating,
 * and every failure after the sender check except the last one logs a warning naming the player.
 */
package net.eltario.familiarsreimaginedapi.network.server.general;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestProgressTracker;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

public class ClientToServerQuestProgressUpdatePacket {
	private final UUID playerId;
	private final ResourceLocation familiarId;
	private final String questId;
	private final int progress;
	
	public ClientToServerQuestProgressUpdatePacket(UUID playerId, ResourceLocation familiarId, String questId, int progress) {
		this.playerId = playerId;
		this.familiarId = familiarId;
		this.questId = questId;
		this.progress = progress;
	}
	
	/**
	 * Fields go out as UUID, resource location, string, int; decode reads them back in exactly
	 * this order.
	 */
	public static void encode(ClientToServerQuestProgressUpdatePacket msg, FriendlyByteBuf buffer) {
		buffer.m_130077_(msg.playerId);
		buffer.m_130085_(msg.familiarId);
		buffer.m_130070_(msg.questId);
		buffer.writeInt(msg.progress);
	}
	
	public static ClientToServerQuestProgressUpdatePacket decode(FriendlyByteBuf buffer) {
		return new ClientToServerQuestProgressUpdatePacket(
			buffer.m_130259_(),
			buffer.m_130281_(),
			buffer.m_130277_(),
			buffer.readInt()
		);
	}
	
	public static void handle(ClientToServerQuestProgressUpdatePacket msg, Supplier<NetworkEvent.Context> context) {
		context.get().enqueueWork(() -> {
			ServerPlayer player = context.get().getSender();
			if (player == null) {
				return;
			}
			
			// Validate that the player is updating their own progress
			if (!player.m_142081_().equals(msg.playerId)) {
				FamiliarsModLogger.logWarning(
					String.format("[ANTI-CHEAT] Player %s (UUID: %s) attempted to update quest progress for different player (UUID: %s)",
						player.m_7755_().getString(), player.m_142081_(), msg.playerId)
				);
				return;
			}
			
			// Basic validation of progress value
			if (msg.progress < 0) {
				FamiliarsModLogger.logWarning(
					String.format("[ANTI-CHEAT] Player %s sent negative progress value: %d for quest: %s",
						player.m_7755_().getString(), msg.progress, msg.questId)
				);
				return;
			}
			
			// Upper bound check: progress may not exceed twice the quest target
			int targetProgress = QuestActionManager.getInstance().getTargetProgress(msg.questId);
			// A target of zero or less skips this bound, so such quests accept any non-negative
			// value; with a target of 10, a value of 20 passes and 21 is rejected.
			if (targetProgress > 0 && msg.progress > targetProgress * 2) {
				FamiliarsModLogger.logWarning(
					String.format("[ANTI-CHEAT] Player %s sent excessive progress value: %d (target: %d) for quest: %s",
						player.m_7755_().getString(), msg.progress, targetProgress, msg.questId)
				);
				return;
			}
			
			// Additional validation for familiar-specific quests
			if (msg.familiarId != null) {
				// Verify the player actually has this familiar unlocked
				if (!FamiliarRegistryAPI.isFamiliarUnlocked(msg.playerId, msg.familiarId)) {
					FamiliarsModLogger.logWarning(
						String.format("[ANTI-CHEAT] Player %s attempted quest progress for locked familiar: %s",
							player.m_7755_().getString(), msg.familiarId)
					);
					return;
				}
				
				// For ability slot quests, verify the familiar is currently active
				boolean isAbilitySlotQuest = AbilitySlotUnlockManager.getInstance()
					.isAbilitySlotQuestForFamiliar(msg.playerId, msg.familiarId, msg.questId);
					
				// For ability slot quests progress counts only while this familiar is the sender's
				// active one; a player with no active familiar is also rejected, without a log
				// entry.
				if (isAbilitySlotQuest) {
					ResourceLocation activeFamiliar = FamiliarEventHandler.getActiveFamiliarId(player);
					if (activeFamiliar == null || !activeFamiliar.equals(msg.familiarId)) {
						// Silently reject without logging
						return;
					}
				}
			}
			
			// All validations passed - update the quest progress
			QuestProgressTracker.getInstance().updateQuestProgress(player, msg.questId, msg.progress);
		});
		context.get().setPacketHandled(true);
	}
}
